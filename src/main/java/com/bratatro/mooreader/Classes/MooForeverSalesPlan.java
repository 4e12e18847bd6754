package com.bratatro.mooreader.Classes;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MooForeverSalesPlan {

    private String title = "";
    private String setId = "";
    private String saleId = "";
    private String days = "";
    private int price = 0;

    /**
     * Builds one plan per array element. An exception stops the loop, and the plans read before it
     * are still returned.
     */
    public static ArrayList<MooForeverSalesPlan> parseSalesPlan(JSONArray array) {

        ArrayList foreverSalesPlanList = new ArrayList<>();
        try {

            MooForeverSalesPlan foreverSalesPlan = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // title and setId are not read from the JSON here, so they keep their empty
                // defaults unless set later.
                foreverSalesPlan = new MooForeverSalesPlan();
                // A missing bratatro_id, days or sell_price key throws and ends the loop at this
                // element.
                foreverSalesPlan.saleId = object.getString("bratatro_id");
                foreverSalesPlan.days = object.getString("days");
                foreverSalesPlan.price = object.getInt("sell_price");
                foreverSalesPlanList.add(foreverSalesPlan);
            }

        } catch (Exception e) {
            Log.e("main", e.getLocalizedMessage());
        }
        return foreverSalesPlanList;
    }

    /**
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return The setId
     */
    public String getSetId() {
        return setId;
    }

    /**
     * @param setId The set_id
     */
    public void setSetId(String setId) {
        this.setId = setId;
    }

    /**
     * @return The saleId
     */
    public String getSaleId() {
        return saleId;
    }

    /**
     * @param saleId The sale_id
     */
    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    /**
     * @return The days
     */
    public String getDays() {
        return days;
    }

    /**
     * @param days The days
     */
    public void setDays(String days) {
        this.days = days;
    }

    /**
     * @return The price
     */
    public int getPrice() {
        return price;
    }

    /**
     * @param price The price
     */
    public void setPrice(int price) {
        this.price = price;
    }
}
