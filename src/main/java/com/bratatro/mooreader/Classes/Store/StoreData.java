/*
 * Reads a data row or data column section into a title, total count, target page and the books to
 * show. On failure, fields read before the error stay set and the rest remain null or zero.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import com.bratatro.mooreader.Classes.MooBookV2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreData {
    public String title;
    public StorePage page;
    public ArrayList<MooBookV2> bookList;
    public String startTime;
    public String endTime;
    public int total;

    public static StoreData parseJson(JSONArray jsonData){
        StoreData data = new StoreData();

        try {
            // Only the first element is read. An empty array throws here and leaves every field
            // unset.
            JSONObject jsonObject = jsonData.getJSONObject(0);
            data.title = jsonObject.getString("title");
            data.total = jsonObject.getInt("total");
            data.page = StorePage.parseJson(jsonObject.getJSONObject("page"));

            data.bookList = MooBookV2.parseJson(jsonObject.getJSONArray("books"));


        } catch (Exception e) {
            Log.e("json", e.getLocalizedMessage());
        }

        return data;

    }
}
