/*
 * Names the USER_OPTION table and its columns as interface constants, plus _ID and _COUNT from
 * BaseColumns. Alongside USER_ID, the columns hold FIRST_SYNC and LAST_SYNC, the reader's font
 * size, theme, view layout and brightness, the library order, the library filter split into
 * filter, row, section and tag, and FOREVER_SET_ID with IS_FOREVER.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_OPTION extends BaseColumns {

    public static final String TABLE_NAME = "USER_OPTION";

    public static final String USER_ID = "USER_ID";
    public static final String FIRST_SYNC = "FIRST_SYNC";
    public static final String LAST_SYNC = "LAST_SYNC";
    public static final String READER_FONT_SIZE = "READER_FONT_SIZE";
    public static final String READER_THEME = "READER_THEME";
    public static final String READER_VIEW_LAYOUT = "READER_VIEW_LAYOUT";
    public static final String READER_BRIGHTNESS = "READER_BRIGHTNESS";
    public static final String LIBRARY_ORDER = "LIBRARY_ORDER";
    public static final String LIBRARY_FILTER = "LIBRARY_FILTER";
    public static final String LIBRARY_FILTER_ROW = "LIBRARY_FILTER_ROW";
    public static final String LIBRARY_FILTER_SECTION = "LIBRARY_FILTER_SECTION";
    public static final String LIBRARY_FILTER_TAG = "LIBRARY_FILTER_TAG";
    public static final String FOREVER_SET_ID = "FOREVER_SET_ID";
    public static final String IS_FOREVER = "IS_FOREVER";
}
