/*
 * Names the BOOK_INDEXES table and its NAV_ columns, with BOOK_ID and SPINE_INDEX spelled as in
 * BOOK_INDEX and _ID and _COUNT inherited from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_INDEXES extends BaseColumns {

    public static final String TABLE_NAME = "BOOK_INDEXES";

    public static final String BOOK_ID = "BOOK_ID";
    public static final String NAV_TITLE = "NAV_TITLE";
    public static final String SPINE_INDEX = "SPINE_INDEX";
    public static final String NAV_LEVEL = "NAV_LEVEL";
    public static final String NAV_SOURCE = "NAV_SOURCE";
    public static final String NAV_FILE = "NAV_FILE";

}
