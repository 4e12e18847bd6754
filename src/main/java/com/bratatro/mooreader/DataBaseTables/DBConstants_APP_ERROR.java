/*
 * Names the APP_ERROR table and its columns as string constants, and extending BaseColumns adds
 * the inherited _ID and _COUNT names.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_APP_ERROR extends BaseColumns {

    public static final String TABLE_NAME = "APP_ERROR";

    public static final String USER_ID = "USER_ID";
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String ERROR_DATETIME = "ERROR_DATETIME";
    public static final String ERROR_TYPE = "ERROR_TYPE";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    /**
     * DATA_STATE uses the same column string as READING_PINGS, USER_BOOKMARKS and USER_COMMENTS.
     */
    public static final String DATA_STATE = "DATA_STATE";
    public static final String ERROR_LOCATION = "ERROR_LOCATION";
}
