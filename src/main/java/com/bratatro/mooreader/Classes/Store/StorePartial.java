/*
 * Splits the store front page's JSON array into sections. Each section gets a name from "partial",
 * optional start and end times, and a "data" array that parseData sends to the parser for that
 * name. A malformed section ends the loop, and the sections before it are returned.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorePartial {
    public String name;

    public String startTime;

    public String endTime;

    public ArrayList<StoreBanner> bannerList;

    public ArrayList<StoreNav> navList;

    public ArrayList<StoreRank> rankList;

    public StoreData data;

    private static final String TAG = "MainActivity";

    public static ArrayList<StorePartial> parseJson(String jsonString) {
        ArrayList<StorePartial> partialList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                StorePartial partial = new StorePartial();

                partial.name = jsonObject.getString("partial");
                // optString yields an empty string when the key is absent.
                partial.startTime = jsonObject.optString("start_time");
                partial.endTime = jsonObject.optString("end_time");

                // parseData fills the same object and returns it.
                partial = parseData(partial, jsonObject.getJSONArray("data"));

                partialList.add(partial);
            }

        } catch (Exception e) {
            Log.e("json", e.getLocalizedMessage());
        }


        return partialList;
    }


    private static StorePartial parseData(StorePartial partial, JSONArray jsonArray) {

        // Each known name sets exactly one of bannerList, navList, data or rankList, so "footer"
        // sets only navList. An unknown name leaves all four null, and the section is still added
        // to the list.
        switch (partial.name) {
            case "banner":
            case "banner_set":
                partial.bannerList = StoreBanner.parseJson(jsonArray);
                break;
            case "nav_circle":
            case "nav_rectangle":
            case "footer":
                partial.navList = StoreNav.parseJson(jsonArray);
                break;
            case "data_row":
            case "data_column":
                partial.data = StoreData.parseJson(jsonArray);
                break;
            case "rank":
                partial.rankList = StoreRank.parseJson(jsonArray);
                break;
        }

        return partial;
    }
}
