/*
 * Names the USER_BASE table and its columns as string constants, with _ID and _COUNT inherited
 * from BaseColumns, and each value is spelled like its constant.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.provider.BaseColumns;

public interface DBConstants_USER_BASE extends BaseColumns {


    public static final String TABLE_NAME = "USER_BASE";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String NICK_NAME = "NICK_NAME";
    public static final String USER_COUNTRY = "USER_COUNTRY";
    public static final String USER_CITY = "USER_CITY";
    public static final String USER_DESC = "USER_DESC";
    public static final String AVATAR_IMAGE = "AVATAR_IMAGE";
    /**
     * PERMALINK_URL has no underscore inside PERMALINK, unlike PERMA_LINK_URL in the book tables,
     * so the two strings differ.
     */
    public static final String PERMALINK_URL = "PERMALINK_URL";
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    public static final String WEB_SITE = "WEB_SITE";
    public static final String ADOBE_TOKEN = "ADOBE_TOKEN";

    /**
     * LOGIN_MARK, AT_VALUE, AC_VALUE and LAST_LOGIN_TIME are plain column names; nothing in this
     * interface sets or checks what they hold.
     */
    public static final String LOGIN_MARK = "LOGIN_MARK";
    public static final String AT_VALUE = "AT_VALUE";
    public static final String AC_VALUE = "AC_VALUE";
    public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
    /**
     * The seven columns from READING_COUNT to ABANDONED_COUNT are table columns of their own, and
     * none of them is the _COUNT name that BaseColumns supplies.
     */
    public static final String READING_COUNT = "READING_COUNT";
    public static final String FOLLOWERS_COUNT = "FOLLOWERS_COUNT";
    public static final String INTERESTING_COUNT = "INTERESTING_COUNT";
    public static final String FOLLOWINGS_COUNT = "FOLLOWINGS_COUNT";
    public static final String OPEN_COUNT = "OPEN_COUNT";
    public static final String FINISHED_COUNT = "FINISHED_COUNT";
    public static final String ABANDONED_COUNT = "ABANDONED_COUNT";



}
