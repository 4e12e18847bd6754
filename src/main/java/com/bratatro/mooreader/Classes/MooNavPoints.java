/*
 * One navigation point that can hold child points in navPointsList, forming a tree; that list
 * starts empty, never null.
 */
package com.bratatro.mooreader.Classes;

import java.util.ArrayList;

public class
MooNavPoints
{
    public String BOOK_ID;
    public String NAVPOINT_ID;
    public String NAVPOINT_ORDER;
    public String NAVPOINT_TITLE;
    public String NAVPOINT_SOURCE;
    public String NAVPOINT_FILE;
    public long NAVPOINT_WEIGHTS;
    public long NAVPOINT_WEIGHTS_SUM;
    public String PARENT_ID;
    public int SPINE_INDEX;

    public int level;

    public ArrayList<MooNavPoints> navPointsList = new ArrayList<>();

}
