/*
 * Describes where a store item leads: a type and id that MooStoreDetail turns into a listing
 * request, plus an optional title, image and book. A page is built from JSON, from a category or
 * from a book.
 */
package com.bratatro.mooreader.Classes.Store;

import android.util.Log;

import com.bratatro.mooreader.Classes.MooBookV2;

import java.io.Serializable;

import org.json.JSONObject;

public class StorePage implements Serializable {

    public String type;
    public String id;
    public MooBookV2 book;

    public String title;

    public String image;

    public String tempImagePath;

    public StorePage() {

    }

    public StorePage(StoreCategory category) {
        // "category" matches MooStoreDetail.Type.category, so such a page can open a category
        // listing.
        type = "category";
        id = category.id;
        title = category.title;
    }

    public StorePage(MooBookV2 book) {
        type = "books";
        id = book.id;
        this.book = book;
    }

    public void setImageResource(String url, String tempPath){
        this.image = url;
        this.tempImagePath = tempPath;
    }

    /**
     * When type or id is missing, the error is logged and the page is returned with whatever
     * fields were read.
     */
    public static StorePage parseJson(JSONObject jsonData) {
        StorePage page = new StorePage();

        try {
            page.type = jsonData.getString("type");
            page.id = jsonData.getString("id");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("json", e.getLocalizedMessage());
        }

        return page;
    }
}
