/*
 * Names the BOOK_NAVPOINTS table and its NAVPOINT_ columns; like BOOK_INDEX and BOOK_INDEXES it
 * carries BOOK_ID but no USER_ID.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_NAVPOINTS extends BaseColumns {

    public static final String TABLE_NAME = "BOOK_NAVPOINTS";

    public static final String BOOK_ID = "BOOK_ID";
    public static final String NAVPOINT_ID = "NAVPOINT_ID";
    public static final String NAVPOINT_TITLE = "NAVPOINT_TITLE";
    public static final String NAVPOINT_ORDER = "NAVPOINT_ORDER";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String SPINE_INDEX = "SPINE_INDEX";
    /**
     * NAVPOINT_SOURCE and NAVPOINT_FILE parallel NAV_SOURCE and NAV_FILE in BOOK_INDEXES but are
     * different strings.
     */
    public static final String NAVPOINT_SOURCE = "NAVPOINT_SOURCE";
    public static final String NAVPOINT_FILE = "NAVPOINT_FILE";

}
