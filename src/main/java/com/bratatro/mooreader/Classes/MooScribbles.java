/*
 * Plain record of one scribble; its String fields start null, while KEY_ID, SCRIBBLE_POSITION,
 * SPINEITENINDEX and UPDATE_SCRIBBLES start at zero.
 */
package com.bratatro.mooreader.Classes;

public class MooScribbles {
    public long KEY_ID;
    public String SCRIBBLE_ID;
    public String USER_ID;
    public String READING_ID;
    public float SCRIBBLE_POSITION;
    public String LOCATION;
    public String SCRIBBLED_AT;
    public String SCRIBBLE_EMOJI;
    public String SCRIBBLE_CONTENT;
    public String SCRIBBLE_TITLE;
    public String SCRIBBLE_DETAIL;
    public String SCRIBBLE_TYPE;
    public int SPINEITENINDEX;
    public int UPDATE_SCRIBBLES;

}
