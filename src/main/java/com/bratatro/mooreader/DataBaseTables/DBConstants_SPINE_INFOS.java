/*
 * Names the SPINE_INFOS table and its column constants, with _ID and _COUNT inherited from
 * BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_SPINE_INFOS extends BaseColumns {

    public static final String TABLE_NAME = "SPINE_INFOS";

    /**
     * USER_ID and BOOK_ID carry the same strings as in READER_PAGES and BOOK_LIBRARY.
     */
    public static final String USER_ID = "USER_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String SPINE_INDEX = "AVERAGE_PERIOD_TIME";
    public static final String PAGE_COUNT = "DURATION";
    public static final String COLUMN_WIDTH = "ESTIMATED_TIME_LEFT";
    public static final String IS_VERTICAL = "POSITION";
    public static final String IS_LANDSCAPE = "HIGHLIGHTS_COUNT";
    public static final String FONT_SIZE = "CLOSING_REMARK";
    public static final String CFI_UID = "PERMA_LINK_URL";
    public static final String SPINE_SIZE = "COMMENTS_COUNT";
    public static final String READER_LAYOUT = "ENDED_AT";

}
