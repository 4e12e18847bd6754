/*
 * Builds store categories from JSON in two forms. One is a flat list where each category carries
 * preview image URLs with local cache paths. The other is a relative view where one object holds a
 * parent category and its children. parseJsonObject reads the title and id that both forms share.
 * Parse errors are logged, and whatever was built up to that point is returned.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreCategory implements Serializable {
    /**
     * Both stay null when parseJsonObject fails.
     */
    public String title, id;

    /**
     * Set only by parseJson; categories built by parseRelative leave it null.
     */
    public ArrayList<ImageSet> imageList;
    /**
     * Set only by parseRelative, on a container object whose own title and id stay null.
     */
    public StoreCategory parent;
    public ArrayList<StoreCategory> child;

    public StoreCategory() {
        super();
    }

    public static ArrayList<StoreCategory> parseJson(JSONArray jsonArray) {
        ArrayList<StoreCategory> categoryList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // parseJsonObject never throws, so a category missing title or id is still added
                // if its "data" array parses.
                StoreCategory category = parseJsonObject(jsonObject);

                // A missing "data" array ends the loop; categories added before it are kept.
                JSONArray data = jsonObject.getJSONArray("data");

                category.imageList = new ArrayList<>();
                for (int j = 0; j< data.length();j++){
                    // ImageSet is a non-static inner class, so it is created through an enclosing
                    // category.
                    ImageSet imageSet = category.new ImageSet();
                    imageSet.url = data.getString(j);
                    // An image URL of "a/b.png" becomes "/temp/a%2Fb.png.jpg"; the extension is
                    // added even when the URL already has one.
                    imageSet.tempUrl= String.format("/%s/%s.jpg", "temp", URLEncoder.encode(imageSet.url, "UTF-8"));
                    category.imageList.add(imageSet);
                }

                categoryList.add(category);

            }
        } catch (Exception e) {
            Log.e("json", "StoreCategory:parseJsonObject:" + e.getLocalizedMessage());
        }

        return categoryList;
    }

    public static StoreCategory parseJsonObject(JSONObject jsonObject) {
        StoreCategory category = new StoreCategory();

        try {
            category.title = jsonObject.getString("title");
            category.id = jsonObject.getString("id");
        } catch (Exception e) {
            Log.e("json", "StoreCategory:parseJsonObject");
        }

        return category;
    }

    public static StoreCategory parseRelative(JSONObject relateJson) {
        StoreCategory category = new StoreCategory();

        try {
            // Without a "parent" object the result has both parent and child null.
            JSONObject parentJson = relateJson.getJSONObject("parent");

            category.parent = parseJsonObject(parentJson);

            JSONArray childJson = relateJson.getJSONArray("child");
            // The child list is created only after the parent parses. A bad child ends the loop
            // but keeps the children already added.
            category.child = new ArrayList<>();
            for (int i = 0;i<childJson.length();i++){
                JSONObject child = childJson.getJSONObject(i);
                StoreCategory relative = parseJsonObject(child);
                category.child.add(relative);
            }
        } catch (Exception e) {
            Log.e("json", "StoreCategory:parseRelative");
        }

        return category;
    }

    /**
     * As an inner class each instance holds its enclosing category, which is serialized along with
     * it.
     */
    public class ImageSet implements Serializable {
        public String url;
        public String tempUrl;
    }
}
