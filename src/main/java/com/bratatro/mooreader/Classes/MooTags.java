package com.bratatro.mooreader.Classes;

import java.util.ArrayList;

/**
 * A library tag of the user (a row of USER_TAGS) and the ids of its books.
 */
public class MooTags {
    public String USER_ID = "";
    public String TAG_ID = "";
    public String NAME = "";
    public String CREATED_TIME = "";
    public int COUNT = 0;
    public int DATA_STATE = 0;
    public ArrayList<String> BOOKS_LIST = new ArrayList<String>();
}
