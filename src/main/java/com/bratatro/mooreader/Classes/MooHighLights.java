/*
 * Plain record of one highlight with public fields only. POSITION starts at 0 and ANNOTATION at
 * the text "null"; the other object fields start null and the int counters at zero.
 */
package com.bratatro.mooreader.Classes;

public class
MooHighLights
{
    public String HILITE_ID;
    public String USER_ID;
    public String BOOK_ID;
    public String READING_ID;
    public Float POSITION = 0f;
    public String ANNOTATION = "null";
    public String MARK_TEXT_BEFORE;
    public String MARK_TEXT_AFTER;
    public String MARK_TEXT;
    public String MARK_CFI;
    public String DATA_TYPE;
    public int UPDATE_MARK;
    public int MARK_SPINE;
    public String PERMALINK_ID;
    public String HIGHLIGHTED_AT;
    public String CONTENT;
    public String PERMALINK_URL;
    public int COMMENTS_COUNT;
    public int LIKES_COUNT;
}
