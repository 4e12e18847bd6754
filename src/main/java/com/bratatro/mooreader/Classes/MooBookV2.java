/*
 * Parses book records from JSON into MooBookV2 objects. parseBookItemV2 reads a response object
 * that has a "data" array and an optional "pagination" object. parseJson reads a bare array and
 * also takes the short description. parseBook fills a single object. Each catches any exception,
 * logs it and returns whatever it had built up to that point, so a bad record ends the parse
 * rather than reaching the caller. Fields no parser reads, such as isbn, description or the price
 * types, stay null or 0.
 */
package com.bratatro.mooreader.Classes;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MooBookV2 implements Serializable {

    private static final String TAG = "MainActivity";
    public String id;
    public Boolean own;
    public String type;
    public String title;
    public String subtitle;
    public String publicationDate;
    public String isbn;
    public String description;
    public String shortDescription;
    public String language;
    public String author;
    public String publisher;
    public String publisherId;
    public String coverUrl;
    public String renditionLayout;
    public String tempCoverPath;
    public String nextUrl;
    public int priceType02;
    public int priceType04;
    public int priceType99;
    public String priceCode;

    public MooBookV2() { }

    public MooBookV2(String id) {
        this.id = id;
    }

    /**
     * If there is no "data" array, optJSONArray gives null and the loop's length() call throws
     * into the catch, so the result is an empty list.
     */
    public static ArrayList<MooBookV2> parseBookItemV2(String itemDatas) {

        ArrayList<MooBookV2> temp = new ArrayList<MooBookV2>();
        try {
            JSONObject dataToJsonObj = new JSONObject(itemDatas);
            JSONArray jsonArray = dataToJsonObj.optJSONArray("data");

            String nextUrl = null;
            // has() guards the optional object. optString gives "" when "next" is missing, so
            // nextUrl stays null only when "pagination" itself is absent.
            if (dataToJsonObj.has("pagination")) {
                JSONObject pagination = dataToJsonObj.getJSONObject("pagination");
                nextUrl = pagination.optString("next");
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MooBookV2 mooBook = new MooBookV2();
                // Copied onto each book of the page, so the returned list carries the page link
                // without a separate field.
                mooBook.nextUrl = nextUrl;
                mooBook.own = jsonObject.optBoolean("own");
                mooBook.type = jsonObject.optString("type");
                mooBook.id = jsonObject.optString("id");
                mooBook.title = jsonObject.optString("title");
                mooBook.author = jsonObject.optString("author");
                mooBook.publisher = jsonObject.optString("publisher");
                mooBook.publicationDate = jsonObject.optString("publication_date");
                // optJSONObject returns null when "covers" is missing, so the next line throws and
                // the loop ends, keeping only the books already added.
                JSONObject covers = jsonObject.optJSONObject("covers");
                mooBook.coverUrl = covers.optString("medium");
                // With TEMP_PATH "temp" and id "123" this gives "/temp/123.jpg", with a leading
                // slash.
                mooBook.tempCoverPath = String.format("/%s/%s.jpg", MooDefine.TEMP_PATH, mooBook.id);
                temp.add(mooBook);
            }
        } catch (Exception e) {
            // Logs and swallows the failure; the caller gets the books parsed before it, possibly
            // none.
            Log.e(TAG, e.getLocalizedMessage());
        }

        return temp;
    }

    /**
     * Unlike parseBookItemV2, it takes the array directly and reads "short_description", but
     * leaves own and nextUrl unset. It uses getJSONObject for "covers", so a missing key throws
     * JSONException and stops at that record.
     */
    public static ArrayList<MooBookV2> parseJson(JSONArray jsonArray) {

        ArrayList<MooBookV2> temp = new ArrayList<MooBookV2>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MooBookV2 mooBook = new MooBookV2();

                mooBook.type = jsonObject.optString("type");
                mooBook.id = jsonObject.optString("id");
                mooBook.title = jsonObject.optString("title");
                mooBook.author = jsonObject.optString("author");
                mooBook.publisher = jsonObject.optString("publisher");
                mooBook.publicationDate = jsonObject.optString("publication_date");
                JSONObject covers = jsonObject.getJSONObject("covers");
                mooBook.coverUrl = covers.optString("medium");
                mooBook.tempCoverPath = String.format("/%s/%s.jpg", MooDefine.TEMP_PATH, mooBook.id);
                mooBook.shortDescription = jsonObject.optString("short_description");
                temp.add(mooBook);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        return temp;
    }

    /**
     * Always returns an object. On failure, fields set before the exception keep their values and
     * the rest stay null, so a missing "covers" leaves coverUrl, tempCoverPath and
     * shortDescription null.
     */
    public static MooBookV2 parseBook(JSONObject jsonData) {

        MooBookV2 mooBook = new MooBookV2();
        try {
            mooBook.type = jsonData.optString("type");
            mooBook.id = jsonData.optString("id");
            mooBook.title = jsonData.optString("title");
            mooBook.author = jsonData.optString("author");
            mooBook.publisher = jsonData.optString("publisher");
            mooBook.publicationDate = jsonData.optString("publication_date");
            JSONObject covers = jsonData.getJSONObject("covers");
            mooBook.coverUrl = covers.optString("medium");
            mooBook.tempCoverPath = String.format("/%s/%s.jpg", MooDefine.TEMP_PATH, mooBook.id);
            mooBook.shortDescription = jsonData.optString("short_description");
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        return mooBook;
    }

    /**
     * Each constant carries its text form in value: REFLOWABLE.value is "reflowable" and
     * FIXED_LAYOUT.value is "pre-paginated".
     */
    public enum Rendition {
        REFLOWABLE("reflowable"),
        FIXED_LAYOUT("pre-paginated");

        public String value ;

        Rendition(String value) {
            this.value = value;
        }
    }


}
