/*
 * Table and column names for the user tags table; BaseColumns adds the _ID and _COUNT column
 * names.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_TAGS extends BaseColumns {
    String TABLE_NAME = "USER_TAGS";

    String NAME = "NAME";
    String COUNT = "COUNT";
    String BOOKS = "BOOKS";
    String USER_ID = "USER_ID";
    String TAG_ID = "TAG_ID";
    String CREATED_TIME = "CREATED_TIME";
    String DATA_STATE = "DATA_STATE";
}
