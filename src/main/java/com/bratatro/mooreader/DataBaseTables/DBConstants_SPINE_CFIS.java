/*
 * Names the SPINE_CFIS table and the strings for its node and CFI columns, with _ID and _COUNT
 * inherited from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_SPINE_CFIS extends BaseColumns {

    public static final String TABLE_NAME = "SPINE_CFIS";

    public static final String NODE_PAGE = "BOOK_ID";
    public static final String NODE_COLUMN = "USER_ID";
    public static final String NODE_LEFT = "NODE_LEFT";
    public static final String NODE_RIGHT = "USER_ID";
    public static final String CFI_UID = "CFI_UID";
    public static final String NODE_CFI = "NODE_CFI";
}
