/*
 * Declares the USER_SCRIBBLES table name as a public constant but keeps its column names private,
 * so only code inside this class can refer to them; _ID and _COUNT come from BaseColumns.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

import com.bratatro.mooreader.Classes.MooDefine;

public class DBConstants_USER_SCRIBBLES implements BaseColumns {
    
    public static final String TABLE_NAME = "USER_SCRIBBLES";
    private static final String TAG = "DBConstants_USER_SCRIBB";
    /**
     * Fetched once from MooDefine.getInstance when the class is first initialized, then shared by
     * every use of the class.
     */
    private static MooDefine define = MooDefine.getInstance();
    
    private static final String USER_ID = "USER_ID";
    private static final String SCRIBBLE_ID = "SCRIBBLE_ID";
    private static final String READING_ID = "READING_ID";
    private static final String LOCATION_CFI = "LOCATION_CFI";
    private static final String SPINEITENINDEX = "SPINEITENINDEX";
    private static final String EMOJI = "EMOJI";
    private static final String TITLE = "TITLE";
    private static final String CONTENT = "CONTENT";
    private static final String DETAIL = "DETAIL";
    private static final String TYPE = "TYPE";
    private static final String CREATED_AT = "CREATED_AT";
    private static final String DATA_STATE = "DATA_STATE";
    private static final String PERCENTAGE = "PERCENTAGE";
    private static final String KEY_ID = "KEY_ID";
}
