/*
 * Names the READING_PINGS table and its columns as string constants, with _ID and _COUNT inherited
 * from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_READING_PINGS extends BaseColumns {


    public static final String TABLE_NAME = "READING_PINGS";

    public static final String USER_ID = "USER_ID";
    /**
     * READING_ID is the same string as in BOOK_READING_S.
     */
    public static final String READING_ID = "READING_ID";
    public static final String PING_ID = "PING_ID";
    public static final String PING_DURATION = "PING_DURATION";
    public static final String PING_LATITUDE = "PING_LATITUDE";
    public static final String PING_LONGITUDE = "PING_LONGITUDE";

    public static final String PING_PROGRESS = "PING_PROGRESS";
    public static final String PING_CFI = "PING_CFI";
    public static final String USER_AGENT = "USER_AGENT";
    public static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    /**
     * DATA_STATE and LAST_SYNC_TIME share their strings with other tables here, such as
     * USER_COMMENTS and FOREVER_SETS.
     */
    public static final String DATA_STATE = "DATA_STATE";
    public static final String SET_ID = "SET_ID";
    public static final String START_UTC_TIME = "START_UTC_TIME";
    public static final String OCCURRED_AT = "OCCURRED_AT";

}
