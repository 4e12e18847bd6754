/*
 * Plain record for one book in a set, with public fields only. Every field has a default: strings
 * empty, ints zero, flags false and FILE_SIZE 0.0, so no field starts null.
 */
package com.bratatro.mooreader.Classes;

public class MooForeverBooks {
    public String USER_ID = "";
    public String BOOK_ACTION = "";
    public String SET_ID = "";
    public String BOOK_TAGS = "";
    public int ITEM_ID = 0;
    public int SORT = 0;
    public String TAG = "";
    public Boolean NEW_ARRIVE = false;
    public Boolean POPULAR = false;
    public String STRAT_TIME = "";
    public String END_TIME = "";
    public Double FILE_SIZE = 0.0;
    public String BOOK_ID = "";
    public String BOOK_TITLE = "";
    public String BOOK_AUTHOR = "";
    public String BOOK_PUBLISHER = "";
    public String PERMALINK = "";
    public String PERMALINK_URL = "";
    public String COVER_URL = "";
    public Boolean IS_18X = false;
    public Boolean SUBSCRIBED = false;

}
