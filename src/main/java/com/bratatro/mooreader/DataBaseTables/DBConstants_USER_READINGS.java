/*
 * Holds column name constants for the USER_READING table as an interface, and extending
 * BaseColumns adds _ID and _COUNT. TABLE_NAME is the same as in DBConstants_USER_READING, yet some
 * names differ. This interface has POSITION_UPDATE_AT where that class has POSITION_UPDATED_AT,
 * and UPDATE_ACTION where that class has UPLOAD_ACTION. CREATED_AT, LOCATION_CFI, RATING and
 * LOCATION appear only in that class, so constants from the two sets cannot be swapped one for
 * one.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_READINGS extends BaseColumns {

    public static final String TABLE_NAME = "USER_READING";

    public static final String USER_ID = "USER_ID";
    public static final String READING_ID = "READING_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String STATE = "STATE";
    public static final String PRIVATE = "PRIVATE";
    public static final String STARTED_AT = "STARTED_AT";
    public static final String TOUCHED_AT = "TOUCHED_AT";
    public static final String ENDED_AT = "ENDED_AT";
    public static final String DURATION = "DURATION";
    public static final String PROGRESS = "PROGRESS";
    public static final String PERMALINK_URL = "PERMALINK_URL";
    public static final String COMMENTS_COUNT = "COMMENTS_COUNT";
    public static final String HIGHLIGHTS_COUNT = "HIGHLIGHTS_COUNT";
    public static final String POSITION = "POSITION";
    public static final String POSITION_UPDATE_AT = "POSITION_UPDATE_AT";
    public static final String AVERAGE_PERIOD_TIME = "AVERAGE_PERIOD_TIME";
    public static final String ESTIMATED_TIME_LEFT = "ESTIMATED_TIME_LEFT";
    public static final String CLOSING_REMARK = "CLOSING_REMARK";
    public static final String RECOMMENDED = "RECOMMENDED";

    public static final String KEY_ID = "KEY_ID";
    public static final String UPDATE_ACTION = "UPDATE_ACTION";
}
