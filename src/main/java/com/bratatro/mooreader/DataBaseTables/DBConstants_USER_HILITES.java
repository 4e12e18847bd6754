/*
 * Declares the USER_HILITES table name and its column names as implicitly public static final
 * interface constants, with _ID and _COUNT inherited from BaseColumns. The set parallels
 * DBConstants_USER_HIGHLIGHT but names its id HILITE_ID, has UPDATE_MARK where that one has
 * UPLOAD_ACTION, and has no KEY_ID column. Code should therefore use the interface that matches
 * the table it queries.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_HILITES extends BaseColumns {
    public static final String TABLE_NAME = "USER_HILITES";

    public static final String USER_ID = "USER_ID";
    public static final String HILITE_ID = "HILITE_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String POSITION = "POSITION";
    public static final String HIGHLIGHTED_AT = "HIGHLIGHTED_AT";
    public static final String CONTENT = "CONTENT";
    public static final String COMMENTS_COUNT = "COMMENTS_COUNT";
    public static final String LIKES_COUNT = "LIKES_COUNT";
    public static final String PERMALINK_ID = "PERMALINK_ID";
    public static final String PERMALINK_URL = "PERMALINK_URL";
    public static final String READING_ID = "READING_ID";
    public static final String MARK_SPINE = "MARK_SPINE";
    public static final String MARK_TEXT_BEFORE = "MARK_TEXT_BEFORE";
    public static final String MARK_TEXT_AFTER = "MARK_TEXT_AFTER";
    public static final String MARK_TEXT = "MARK_TEXT";
    public static final String MARK_CFI = "MARK_CFI";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String ANNOTATION = "ANNOTATION";
    public static final String UPDATE_MARK = "UPDATE_MARK";
}
