/*
 * Names the READER_PAGES table with just USER_ID and BOOK_ID besides the inherited _ID and _COUNT.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_READER_PAGES extends BaseColumns {

    public static final String TABLE_NAME = "READER_PAGES";

    public static final String USER_ID = "USER_ID";
    public static final String BOOK_ID = "BOOK_ID";
}
