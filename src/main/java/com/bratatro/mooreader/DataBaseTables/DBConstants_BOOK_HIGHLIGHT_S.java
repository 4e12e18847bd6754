/*
 * Names the BOOK_HIGHLIGHT_S table and its columns as string constants, with _ID and _COUNT
 * inherited from BaseColumns, and each value equals its constant's name.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_HIGHLIGHT_S extends BaseColumns {

    public static final String TABLE_NAME = "BOOK_HIGHLIGHT_S";

    public static final String USER_ID = "USER_ID";
    public static final String READING_ID = "READING_ID";
    /**
     * PERMALINK_ID has no underscore inside PERMALINK, unlike PERMA_LINK_ID in BOOK_LIBRARY, so
     * the two are different column strings.
     */
    public static final String PERMALINK_ID = "PERMALINK_ID";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String HIGHLIGHT_ID = "HIGHLIGHT_ID";
    /**
     * SPINE_INDEX is the same string as in BOOK_INDEX, BOOK_INDEXES and BOOK_NAVPOINTS.
     */
    public static final String SPINE_INDEX = "SPINE_INDEX";
    public static final String POSITION = "POSITION";
    public static final String LIKES_COUNT = "LIKES_COUNT";
    public static final String COMMENTS_COUNT = "COMMENTS_COUNT";
    public static final String CONTENT = "CONTENT";
    public static final String HIGHLIGHTED_AT = "HIGHLIGHTED_AT";
    public static final String PERMALINK_URL = "PERMALINK_URL";
    public static final String ANNOTATION = "ANNOTATION";
    /**
     * LOCATOR_CFI and LOCATOR_TEXT reuse the strings of USER_BOOKMARKS, while LOCATOR_TEXT_BEFORE
     * and LOCATOR_TEXT_AFTER occur only in this table.
     */
    public static final String LOCATOR_CFI = "LOCATOR_CFI";
    public static final String LOCATOR_TEXT = "LOCATOR_TEXT";
    public static final String LOCATOR_TEXT_BEFORE = "LOCATOR_TEXT_BEFORE";
    public static final String LOCATOR_TEXT_AFTER = "LOCATOR_TEXT_AFTER";

}
