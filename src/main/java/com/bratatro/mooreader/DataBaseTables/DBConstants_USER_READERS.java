/*
 * Names the USER_READERS table and its columns as interface constants, with _ID and _COUNT
 * inherited from BaseColumns. Rows carry USER_ID and BOOK_ID together with paired H_ and V_ spine
 * index, page index and spine offset columns. They also hold a plain SPINE_INDEX and SPINE_OFFSET,
 * START_TIME, CLOSE_TIME, ELAPSED_SECONDS, UPDATE_FLAG, and pagination data: PAGINATION,
 * FONT_SIZE, READER_LAYOUT, IS_LANDSCAPE, PAGE_VERSION and PAGE_INDEX.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_READERS extends BaseColumns {

    public static final String TABLE_NAME = "USER_READERS";

    public static final String USER_ID = "USER_ID";
    public static final String H_SPINE_INDEX = "H_SPINE_INDEX";
    public static final String H_PAGE_INDEX = "H_PAGE_INDEX";
    public static final String H_SPINE_OFFSET = "H_SPINE_OFFSET";
    public static final String V_SPINE_INDEX = "V_SPINE_INDEX";
    public static final String V_PAGE_INDEX = "V_PAGE_INDEX";
    public static final String V_SPINE_OFFSET = "V_SPINE_OFFSET";
    public static final String UPDATE_FLAG = "UPDATE_FLAG";
    public static final String SPINE_INDEX = "SPINE_INDEX";
    public static final String SPINE_OFFSET = "SPINE_OFFSET";
    public static final String START_TIME = "START_TIME";
    public static final String CLOSE_TIME = "CLOSE_TIME";
    public static final String ELAPSED_SECONDS = "ELAPSED_SECONDS";
    public static final String PAGINATION = "PAGINATION";
    public static final String FONT_SIZE = "FONT_SIZE";
    public static final String READER_LAYOUT = "READER_LAYOUT";
    public static final String IS_LANDSCAPE = "IS_LANDSCAPE";
    public static final String PAGE_VERSION = "PAGE_VERSION";
    public static final String PAGE_INDEX = "PAGE_INDEX";
    public static final String BOOK_ID = "BOOK_ID";
}
