/*
 * Names the BOOK_READING_S table and its columns as string constants, with _ID and _COUNT
 * inherited from BaseColumns, and each value is spelled like its constant.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_READING_S extends BaseColumns {

    public static final String TABLE_NAME = "BOOK_READING_S";

    public static final String USER_ID = "USER_ID";
    /**
     * READING_ID is the same string that BOOKMARK_EXTRA, BOOK_HIGHLIGHT_S, READING_PINGS,
     * USER_BOOKMARKS and USER_COMMENTS declare.
     */
    public static final String READING_ID = "READING_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String STATE = "STATE";
    public static final String POSITION = "POSITION";
    public static final String PROGRESS = "PROGRESS";
    /**
     * PRIVATE is a legal identifier because Java is case-sensitive and only the lower-case private
     * is a reserved word.
     */
    public static final String PRIVATE = "PRIVATE";
    public static final String RECOMMENDED = "RECOMMENDED";
    public static final String HIGHLIGHTS_COUNT = "HIGHLIGHTS_COUNT";
    /**
     * COMMENTS_COUNT and POSITION reuse the strings of BOOK_HIGHLIGHT_S.
     */
    public static final String COMMENTS_COUNT = "COMMENTS_COUNT";
    public static final String DURATION = "DURATION";
    public static final String AVERAGE_PERIOD_TIME = "AVERAGE_PERIOD_TIME";
    public static final String ESTIMATED_TIME_LEFT = "ESTIMATED_TIME_LEFT";
    public static final String TOUCHED_AT = "TOUCHED_AT";
    public static final String ENDED_AT = "ENDED_AT";
    public static final String CLOSING_REMARK = "CLOSING_REMARK";
    public static final String PERMA_LINK_URL = "PERMA_LINK_URL";
    public static final String POSITION_UPDATED_AT = "POSITION_UPDATED_AT";
    public static final String STARTED_AT = "STARTED_AT";


}
