/*
 * Parses a rank section into rankings, each with a title, a target page and its books;
 * tempImagePath is not set here. An entry missing a required key ends parsing, and earlier entries
 * are kept.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import com.bratatro.mooreader.Classes.MooBookV2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreRank {
    private static final String TAG = "StoreRank";
    public String title;

    public StorePage page;

    public ArrayList<MooBookV2> bookList;

    public String tempImagePath;

    public static ArrayList<StoreRank> parseJson(JSONArray jsonArray) {
        // Logs the whole section array at debug level.
        Log.d(TAG, "parseJson: " + jsonArray);
        ArrayList<StoreRank> rankList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                StoreRank rank = new StoreRank();

                rank.title = jsonObject.getString("title");
                rank.page = StorePage.parseJson(jsonObject.getJSONObject("page"));
                // A missing "books" array ends the loop at this entry.
                rank.bookList = MooBookV2.parseJson(jsonObject.getJSONArray("books"));

                rankList.add(rank);
            }
        } catch (Exception e) {
            Log.e("json", e.getLocalizedMessage());
        }

        return rankList;
    }
}
