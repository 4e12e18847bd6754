/*
 * Names the FOREVER_SETS table and its columns, with _ID and _COUNT from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_FOREVER_SETS extends BaseColumns{

    public static final String TABLE_NAME = "FOREVER_SETS";

    public static final String USER_ID = "USER_ID";
    /**
     * SET_ID and SUBSCRIBED carry the same strings as in FOREVER_BOOKS.
     */
    public static final String SET_ID = "SET_ID";
    public static final String SET_TITLE = "SET_TITLE";
    public static final String BANNER = "BANNER";
    public static final String SET_CONTENT = "SET_CONTENT";

    public static final String SET_END_TIME = "SET_END_TIME";
    /**
     * LAST_SYNC_TIME is also a column string of READING_PINGS.
     */
    public static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    public static final String SUBSCRIBED = "SUBSCRIBED";

}
