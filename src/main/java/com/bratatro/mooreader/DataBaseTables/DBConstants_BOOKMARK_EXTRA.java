/*
 * Names the BOOKMARK_EXTRA table and its four columns, plus the _ID and _COUNT inherited from
 * BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOKMARK_EXTRA extends BaseColumns {

    public static final String TABLE_NAME = "BOOKMARK_EXTRA";

    public static final String USER_ID = "USER_ID";
    /**
     * READING_ID is the same string that BOOK_READING_S declares.
     */
    public static final String READING_ID = "READING_ID";
    public static final String BOOKMARK_ID = "BOOKMARK_ID";
    public static final String BOOKMARK_CFI = "BOOKMARK_CFI";
}
