/*
 * Names the USER_COMMENTS table and its columns, with _ID and _COUNT inherited from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_COMMENTS extends BaseColumns {

    public static final String TABLE_NAME = "USER_COMMENTS";

    public static final String USER_ID = "USER_ID";
    public static final String READING_ID = "READING_ID";
    /**
     * HILITE_ID is a different string from HIGHLIGHT_ID in BOOK_HIGHLIGHT_S.
     */
    public static final String HILITE_ID = "HILITE_ID";
    public static final String COMMENT_ID = "COMMENT_ID";
    public static final String COMMENT_TEXT = "COMMENT_TEXT";
    public static final String COMMENT_TYPE = "COMMENT_TYPE";
    public static final String POSTED_AT = "POSTED_AT";
    public static final String DATA_STATE = "DATA_STATE";
}
