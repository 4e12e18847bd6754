/*
 * Names the USER_BOOKS table and its columns, with _ID and _COUNT from BaseColumns; FOREVER_BOOKS
 * repeats each of these column strings.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_BOOKS extends BaseColumns {


    public static final String TABLE_NAME = "USER_BOOKS";

    public static final String USER_ID = "USER_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String BOOK_TITLE = "BOOK_TITLE";
    public static final String BOOK_AUTHOR = "BOOK_AUTHOR";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String PERMA_LINK_URL = "PERMA_LINK_URL";

    public static final String COVER_URL = "COVER_URL";
    public static final String FILE_SIZE = "FILE_SIZE";

    public static final String BOOK_TAGS = "BOOK_TAGS";
    public static final String BOOK_ACTION = "BOOK_ACTION";

    /**
     * IS_18X is shared only with FOREVER_BOOKS.
     */
    public static final String IS_18X = "IS_18X";


    public static final String BOOK_PUBLISHER = "BOOK_PUBLISHER";

    /**
     * PERMA_LINK_ID is the same string that BOOK_LIBRARY and FOREVER_BOOKS use.
     */
    public static final String PERMA_LINK_ID = "PERMA_LINK_ID";
}
