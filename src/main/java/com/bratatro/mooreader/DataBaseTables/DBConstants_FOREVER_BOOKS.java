/*
 * Names the FOREVER_BOOKS table and its columns as string constants, with _ID and _COUNT inherited
 * from BaseColumns; every column of USER_BOOKS appears here with the same string, plus extra ones.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_FOREVER_BOOKS extends BaseColumns {


    public static final String TABLE_NAME = "FOREVER_BOOKS";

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

    public static final String IS_18X = "IS_18X";
    /**
     * START_TIME, SORT, POPULAR, NEW_ARRIVE, SUBSCRIBED, END_TIME, TAG and SET_ID are the columns
     * that USER_BOOKS lacks.
     */
    public static final String START_TIME = "START_TIME";
    public static final String SORT = "SORT";
    public static final String BOOK_PUBLISHER = "BOOK_PUBLISHER";
    public static final String POPULAR = "POPULAR";
    public static final String NEW_ARRIVE = "NEW_ARRIVE";
    public static final String SUBSCRIBED = "SUBSCRIBED";
    public static final String PERMA_LINK_ID = "PERMA_LINK_ID";
    public static final String END_TIME = "END_TIME";
    /**
     * TAG is a separate column string from BOOK_TAGS.
     */
    public static final String TAG = "TAG";
    /**
     * SET_ID matches the SET_ID string in FOREVER_SETS and READING_PINGS.
     */
    public static final String SET_ID = "SET_ID";

}
