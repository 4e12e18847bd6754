/*
 * Names the USER_ACTIONS table and its columns, with _ID and _COUNT from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_ACTIONS extends BaseColumns {

    public static final String TABLE_NAME = "USER_ACTIONS";

    /**
     * AUSER_ID and ABOOK_ID are different strings from the USER_ID and BOOK_ID used by the other
     * tables.
     */
    public static final String AUSER_ID = "AUSER_ID";
    public static final String ABOOK_ID = "ABOOK_ID";
    public static final String START_AT = "START_AT";
    public static final String CLOSE_AT = "CLOSE_AT";
    /**
     * READ_PROGRESS differs from READING_PROGRESS in USER_BOOK_OPTION, while START_AT, CLOSE_AT,
     * CURRENT_AT and LAST_SPINE share its strings.
     */
    public static final String READ_PROGRESS = "READ_PROGRESS";
    public static final String BOOK_TYPE = "BOOK_TYPE";
    public static final String CURRENT_AT = "CURRENT_AT";
    public static final String LAST_SPINE = "LAST_SPINE";
}
