/*
 * Names the USER_BOOKMARKS table and its columns, with _ID and _COUNT inherited from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_BOOKMARKS extends BaseColumns {

    public static final String TABLE_NAME = "USER_BOOKMARKS";

    public static final String USER_ID = "USER_ID";
    public static final String READING_ID = "READING_ID";
    public static final String BOOKMARK_ID = "BOOKMARK_ID";
    public static final String CONTENT = "CONTENT";
    public static final String POSITION = "POSITION";
    /**
     * The five LOCATOR_ columns are separate from POSITION, and LOCATOR_CFI and LOCATOR_TEXT reuse
     * the strings of BOOK_HIGHLIGHT_S.
     */
    public static final String LOCATOR_POSITION = "LOCATOR_POSITION";
    public static final String LOCATOR_SPINE = "LOCATOR_SPINE";
    public static final String LOCATOR_CFI = "LOCATOR_CFI";
    public static final String LOCATOR_TITLE = "LOCATOR_TITLE";
    public static final String LOCATOR_TEXT = "LOCATOR_TEXT";

    public static final String LIKES_COUNT = "LIKES_COUNT";
    public static final String BOOKMARKED_AT = "BOOKMARKED_AT";
    public static final String DEVICE = "DEVICE";
    /**
     * PERMA_LINK is its own string, not the PERMA_LINK_URL used by the book tables.
     */
    public static final String PERMA_LINK = "PERMA_LINK";
    public static final String DATA_STATE = "DATA_STATE";

}
