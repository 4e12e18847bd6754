/*
 * Decides whether the library tips or the reader tips should appear. It uses a USER_OPTION row
 * with a fixed user id, which stores a shown version and an off flag for each tip type.
 * needToShowAppTips compares the stored version with the version constant in this class and writes
 * the new version whenever it returns true. doNotShowTipsAgain sets the flag. init must run first
 * to create the database helper.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.DBHelper;

public class MooAppTipsManager {
    private DBHelper dbHelper;
    private MooDefine define = MooDefine.getInstance();

    // when need to show tips update this number
    private int TIPS_LIBRARY_VERSION = 1320;
    private int TIPS_READER_VERSION = 1320;
    public void init(Context context) {
        dbHelper = new DBHelper(context);
    }
    /**
     * Type 0 selects the library tips and any other value the reader tips. Example: a stored
     * version of 1300 with flag 1 gives true and writes 1320; a stored 1320 with flag 1 gives
     * false. With no matching row, both stored values stay 0, so the result is true. Any query
     * error returns false.
     */
    public Boolean needToShowAppTips(int type){
        Boolean needToShow = false;
        String columnName = "";
        String state = "";
        int defaultVersion = 0;
        int defaultState = 0;
        int newVersionNumber = 0;
        if(type == 0){
            columnName = "TIPS_LIBRARY_VERSION";
            newVersionNumber = TIPS_LIBRARY_VERSION;
            state = "TIPS_LIBRARY_STATE";
        }else{
            columnName = "TIPS_READER_VERSION";
            newVersionNumber = TIPS_READER_VERSION;
            state = "TIPS_READER_STATE";
        }

        String qureyString = String.format("select %s,%s from USER_OPTION where USER_ID = '%s'",columnName,state,"bratatro");
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(qureyString,null);
            // If several rows match, the values from the last row win.
            while (cursor.moveToNext()) {
                defaultVersion = cursor.getInt(0);
                defaultState = cursor.getInt(1);
            }

            // show when the tips version is newer or the user has not turned the tips off
            if(newVersionNumber > defaultVersion || defaultState == 0){
                updateTipsVersion(columnName,newVersionNumber);
                needToShow = true;
            }
        }catch (Exception ignore){
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return needToShow;
    }

    public void updateTipsVersion(String columnName,int version){
        String queryStr = String.format("update USER_OPTION set %s = %s where USER_ID = '%s'", columnName,version,"bratatro");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(queryStr);
        } catch (SQLiteConstraintException ignore) {
        }

    }

    /**
     * After this call the flag is 1, so the tips return only when the version constant is raised
     * above the stored version.
     */
    public void doNotShowTipsAgain(int tipType) {
        MooUserManager.getInstance();
        String columnName;
        if(tipType == 0){
            columnName = "TIPS_LIBRARY_STATE";
        }else{
            columnName = "TIPS_READER_STATE";
        }
        String queryStr = String.format("update USER_OPTION set %s = 1 where USER_ID = '%s'", columnName,"bratatro");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(queryStr);
        } catch (SQLiteConstraintException ignore) {
        }
    }
}
