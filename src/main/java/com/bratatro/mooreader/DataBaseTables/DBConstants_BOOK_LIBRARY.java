/*
 * Names the BOOK_LIBRARY table and its columns as string constants, with _ID and _COUNT from
 * BaseColumns; BOOK_LIBRARY_S declares the identical column list under another table name.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_LIBRARY extends BaseColumns {


    public static final String TABLE_NAME = "BOOK_LIBRARY";

    public static final String USER_ID = "USER_ID";
    /**
     * USER_ID, BOOK_ID, BOOK_TITLE, BOOK_AUTHOR, ITEM_ID, PERMA_LINK_URL, PERMA_LINK_ID,
     * COVER_URL, FILE_SIZE and BOOK_ACTION use the same strings as USER_BOOKS.
     */
    public static final String BOOK_ID = "BOOK_ID";
    public static final String BOOK_TITLE = "BOOK_TITLE";
    public static final String BOOK_AUTHOR = "BOOK_AUTHOR";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String PERMA_LINK_URL = "PERMA_LINK_URL";
    public static final String PERMA_LINK_ID = "PERMA_LINK_ID";
    public static final String COVER_URL = "COVER_URL";
    public static final String FILE_SIZE = "FILE_SIZE";
    public static final String BOOK_ACTION = "BOOK_ACTION";
    public static final String BOOK_DOWNLOADED = "BOOK_DOWNLOADED";
    public static final String BOOK_OPENED = "BOOK_OPENED";
    public static final String PAGE_INDEX_P = "PAGE_INDEX_P";
    public static final String PAGE_INDEX_L = "PAGE_INDEX_L";
    public static final String FONT_SIZE = "FONT_SIZE";
    public static final String LAST_LANDSCAPE = "LAST_LANDSCAPE";

}
