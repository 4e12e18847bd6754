/*
 * Turns a banner section's array into StoreBanner objects. Each gets a title, image URL, target
 * page, optional start and end times, and a local cache path derived from the title. The first
 * entry missing a required key ends the loop; banners parsed before it are returned and the rest
 * are dropped.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreBanner {
    public String title;
    public String image;
    public String startTime;
    public String endTime;
    /**
     * parseJson never sets this, so it stays false.
     */
    public Boolean infinite = false;

    public StorePage page;

    public String tempImagePath;

    public static ArrayList<StoreBanner> parseJson(JSONArray jsonArray) {
        ArrayList<StoreBanner> bannerList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                StoreBanner banner = new StoreBanner();

                banner.title = jsonObject.getString("title");
                banner.image = jsonObject.getString("image");
                banner.page = StorePage.parseJson(jsonObject.getJSONObject("page"));
                // URL-encoding turns the title into a file-name-safe string. "New & Hot" becomes
                // "New+%26+Hot", giving "/temp/New+%26+Hot.jpg". Banners with the same title share
                // one path.
                String fileName = URLEncoder.encode(banner.title, "UTF-8");
                banner.tempImagePath = String.format("/%s/%s.jpg", "temp", fileName);
                // optString yields an empty string when the key is absent.
                banner.startTime = jsonObject.optString("start_time");
                banner.endTime = jsonObject.optString("end_time");

                bannerList.add(banner);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("json", e.getLocalizedMessage());
        }

        return bannerList;
    }
}
