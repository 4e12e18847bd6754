/*
 * Names the USER_BOOK_OPTION table and its columns, with _ID and _COUNT from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_BOOK_OPTION extends BaseColumns {


    public static final String TABLE_NAME = "USER_BOOK_OPTION";

    public static final String USER_ID = "USER_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String START_AT = "START_AT";
    public static final String CLOSE_AT = "CLOSE_AT";
    /**
     * READING_PROGRESS is not the READ_PROGRESS string of USER_ACTIONS, though START_AT, CLOSE_AT,
     * LAST_SPINE and CURRENT_AT match that table.
     */
    public static final String READING_PROGRESS = "READING_PROGRESS";
    public static final String LAST_SPINE = "LAST_SPINE";
    public static final String LAST_CFI = "LAST_CFI";
    public static final String EXISTS_MARK = "EXISTS_MARK";
    public static final String DOWNLOAD_STATE = "DOWNLOAD_STATE";
    public static final String CURRENT_AT = "CURRENT_AT";

}
