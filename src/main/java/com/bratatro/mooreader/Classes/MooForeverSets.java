/*
 * Turns a JSON listing of sets into MooForeverSets objects and stores them for the current user in
 * the FOREVER_SETS table. parseSimpleForever reads the response, fills each set's sales plans
 * through MooForeverSalesPlan.parseSalesPlan and derives a local banner path. updateForever then
 * replaces the user's stored rows in one transaction: deleteForeverSet clears them, insertForever
 * writes the new list, and the transaction commits only when both report success. The user comes
 * from MooUserManager.UserId, which must be set before updating.
 */
package com.bratatro.mooreader.Classes;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MooForeverSets {

    public String USER_ID = "";
    public String SET_ID = "";
    public String SET_TITLE = "";
    public String SET_CONTENT = "";
    public String SET_END_TIME = "";
    public Boolean SUBSCRIBED = false;
    public String LAST_SYNC_TIME = "";
    public String BANNER = "";
    public String bannerPath = "";
    public ArrayList<MooForeverBooks> foreverBooksList = new ArrayList<>();

    public ArrayList<MooForeverSalesPlan> foreverSalesPlan = new ArrayList<>();

    /**
     * Returns the sets parsed before any JSONException. A missing items array, or a set lacking
     * id, title, content, end_time, subscribed or sales_plans, stops parsing there, so the list
     * may be partial or empty.
     */
    public static ArrayList<MooForeverSets> parseSimpleForever(String forever) {

        ArrayList foreverList = new ArrayList<>();
        try {

            JSONObject foreverObject = new JSONObject(forever);
            MooForeverSets foreverSets = null;
            JSONArray foreverArray = foreverObject.getJSONArray("items");
            for (int i = 0; i < foreverArray.length(); i++) {

                JSONObject object = foreverArray.getJSONObject(i);
                JSONObject set = object.getJSONObject("set");
                foreverSets = new MooForeverSets();
                foreverSets.SET_ID = set.getString("id");
                foreverSets.SET_TITLE = set.getString("title");
                foreverSets.SET_CONTENT = set.getString("content");
                foreverSets.SET_END_TIME = set.getString("end_time");
                foreverSets.SUBSCRIBED = set.getBoolean("subscribed");

                JSONArray salesPlans = set.getJSONArray("sales_plans");
                foreverSets.foreverSalesPlan = MooForeverSalesPlan.parseSalesPlan(salesPlans);
                // Skips the banner when the key is absent or its value reads as the text null,
                // leaving BANNER and bannerPath empty. For SET_ID 42 the path is
                // /<BookCoverPath>/forever_42.jpg.
                if (set.has("banner") && !set.getString("banner").equals("null")) {
                    foreverSets.BANNER = set.getString("banner");
                    foreverSets.bannerPath = String.format("/%s/forever_%s.jpg", MooUserManager.BookCoverPath, foreverSets.SET_ID);
                }
                foreverList.add(foreverSets);
            }

        } catch (JSONException e) {
            Log.e("main", e.getLocalizedMessage());
        }
        return foreverList;
    }

    public ArrayList<MooForeverSalesPlan> getForeverSalesPlan() {
        // Returns the list itself, so changes made through it change this set.
        return foreverSalesPlan;
    }

    /**
     * Leaving the transaction without setTransactionSuccessful rolls it back, so a failed insert
     * also restores the deleted rows. An empty list makes insertForever return false, which keeps
     * the old rows. Both helpers must get this same database from dbHelper for the rollback to
     * cover their writes.
     */
    public static void updateForever(ArrayList<MooForeverSets> list, DBHelper dbHelper) {

        Boolean successful = false;
        // Get writable database
        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();

        // Start transaction
        writableDb.beginTransaction();
        try {
            if (deleteForeverSet(dbHelper)) {
                if (insertForever(list, dbHelper)) {
                    successful = true;
                }
            }

            if (successful) {
                writableDb.setTransactionSuccessful();
            }
        } finally {
            writableDb.endTransaction();
        }
    }

    /**
     * Returns false only when the delete throws SQLiteConstraintException; deleting zero rows
     * still counts as success.
     */
    private static Boolean deleteForeverSet(DBHelper dbHelper) {

        Boolean successful = false;
        try {
            SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
            writableDb.delete("FOREVER_SETS", "USER_ID = ?", new String[]{MooUserManager.UserId});
            successful = true;
        } catch (SQLiteConstraintException e) {
            Log.e("main", e.getLocalizedMessage());
        }
        return successful;
    }

    /**
     * Returns true when at least one row was inserted; rows that hit a constraint are logged and
     * skipped. With three sets and one failing, the result is true and two rows are written.
     */
    private static Boolean insertForever(ArrayList<MooForeverSets> list, DBHelper dbHelper) {

        Boolean successful = false;
        MooForeverSets foreverSets = null;

        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
        // Reused for every row; all eight keys are put again on each pass, so no value from the
        // previous set carries over.
        ContentValues contentValues = new ContentValues();

        for (Iterator<MooForeverSets> foreverSetsIterator = list.iterator(); foreverSetsIterator.hasNext(); ) {

            foreverSets = foreverSetsIterator.next();
            contentValues.put("USER_ID", MooUserManager.UserId);
            contentValues.put("SET_ID", foreverSets.SET_ID);
            contentValues.put("SET_TITLE", foreverSets.SET_TITLE);
            contentValues.put("SET_CONTENT", foreverSets.SET_CONTENT);
            contentValues.put("SET_END_TIME", foreverSets.SET_END_TIME);
            contentValues.put("SUBSCRIBED", foreverSets.SUBSCRIBED);
            contentValues.put("BANNER", foreverSets.BANNER);
            // Each row gets the time of its own insert, not one shared timestamp.
            contentValues.put("LAST_SYNC_TIME", MooSystemManager.currentTime());

            try {
                writableDb.insertOrThrow("FOREVER_SETS", null, contentValues);
                successful = true;
            } catch (SQLiteConstraintException e) {
                Log.e("main", e.getLocalizedMessage());
            }
        }
        return successful;
    }
}
