/*
 * Turns a navigation section's array into pairs of title and target page. An entry missing either
 * key ends parsing, and entries read before it are returned.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreNav {
    public String title;

    public StorePage page;

    public static ArrayList<StoreNav> parseJson(JSONArray jsonArray) {
        ArrayList<StoreNav> navList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                StoreNav nav = new StoreNav();

                nav.title = jsonObject.getString("title");

                nav.page = StorePage.parseJson(jsonObject.getJSONObject("page"));

                navList.add(nav);
            }
        } catch (Exception e) {
            Log.e("json", e.getLocalizedMessage());
        }

        return navList;
    }
}
