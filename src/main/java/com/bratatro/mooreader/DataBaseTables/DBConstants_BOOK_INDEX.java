/*
 * Names the BOOK_INDEX table and its columns, with _ID and _COUNT from BaseColumns; it has no
 * USER_ID column, only BOOK_ID alongside the spine and layout columns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_INDEX extends BaseColumns {

    public static final String TABLE_NAME = "BOOK_INDEX";

    public static final String BOOK_ID = "BOOK_ID";
    public static final String SPINE_INDEX = "SPINE_INDEX";
    public static final String SINGLE_VIEW = "SINGLE_VIEW";
    public static final String RIGHT_SPINE = "RIGHT_SPINE";
    /**
     * The LEFT_ and RIGHT_ constants come in five pairs with matching suffixes (SPINE, IS_SINGLE,
     * IS_LAST, SIZE, OFFSET), so a new column on one side has a counterpart name to add on the
     * other.
     */
    public static final String LEFT_SPINE = "LEFT_SPINE";
    public static final String LEFT_IS_SINGLE = "LEFT_IS_SINGLE";
    public static final String RIGHT_IS_SINGLE = "RIGHT_IS_SINGLE";
    public static final String LEFT_IS_LAST = "LEFT_IS_LAST";
    public static final String RIGHT_IS_LAST = "RIGHT_IS_LAST";
    public static final String LEFT_SIZE = "LEFT_SIZE";
    public static final String RIGHT_SIZE = "RIGHT_SIZE";
    public static final String LEFT_OFFSET = "LEFT_OFFSET";
    public static final String RIGHT_OFFSET = "RIGHT_OFFSET";
    public static final String IS_PHONE = "IS_PHONE";
    public static final String IS_LANDSCAPE = "IS_LANDSCAPE";
    /**
     * FONT_SIZE is the same string as in BOOK_LIBRARY and BOOK_LIBRARY_S.
     */
    public static final String FONT_SIZE = "FONT_SIZE";

}
