/*
 * Names the APP_MESSAGE table and its columns as string constants, each value spelled like its
 * constant, with _ID and _COUNT inherited from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_APP_MESSAGE extends BaseColumns {


    /**
     * Interface fields are implicitly public, static and final, so these strings are compile-time
     * constants that the compiler copies into every class using them; changing a value means
     * rebuilding those classes.
     */
    public static final String TABLE_NAME = "APP_MESSAGE";

    public static final String USER_ID = "USER_ID";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String MESSAGE_CONTENT = "MESSAGE_CONTENT";
    public static final String MESSAGE_TITLE = "MESSAGE_TITLE";
    public static final String MESSAGE_DESC = "MESSAGE_DESC";
    public static final String MESSAGE_DATE = "MESSAGE_DATE";
    public static final String READ_FLAG = "READ_FLAG";
    public static final String MESSAGE_LINK = "MESSAGE_LINK";
    public static final String BUTTON_TITLE = "BUTTON_TITLE";



}
