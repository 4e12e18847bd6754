/*
 * Names the BOOK_WEIGHTS table and its five columns, with BOOK_ID but no USER_ID, plus
 * BaseColumns' _ID and _COUNT.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_BOOK_WEIGHTS extends BaseColumns {


    public static final String TABLE_NAME = "BOOK_WEIGHTS";

    public static final String BOOK_ID = "BOOK_ID";
    public static final String SOURCE = "SOURCE";
    public static final String PERCENTAGE = "PERCENTAGE";
    public static final String WEIGHT = "WEIGHT";
    public static final String IS_PREVIEW = "IS_PREVIEW";
}
