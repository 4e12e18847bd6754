/*
 * Holds one bookmark's owner, time, locator parts (spine, text, title, CFI, position), link,
 * device, content, like count, reading id and DATA_STATE code; there is no logic.
 */
package com.bratatro.mooreader.Classes;

public class MooBookmark {
    public String USER_ID ;
    public String BOOKMARKED_AT ;
    public int LOCATOR_SPINE;
    public String LOCATOR_TEXT;
    public String LOCATOR_TITLE;
    public String LOCATOR_CFI;
    public float LOCATOR_POSITION;
    public float POSITION;
    public String PERMA_LINK ;
    public String DEVICE ;
    public String BOOKMARK_ID;
    public String CONTENT ;
    public int LIKES_COUNT ;
    public String READING_ID;
    public int DATA_STATE;

}
