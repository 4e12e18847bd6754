/*
 * Layout state for a page: the three spine indexes start at -1, the flags false, and the bookmark
 * and highlight MooCFI lists empty.
 */
package com.bratatro.mooreader.Classes;

import java.util.ArrayList;

public class MooPagination {

    public int leftSpine = -1;
    public int rightSpine = -1;
    public int centerSpine = -1;

    public int leftColumnPosition = 0;
    public Boolean secondWebView = false;
    public Boolean hasBookmark = false;
    public Boolean hasHighlight = false;
    public ArrayList<MooCFI> bookmarkCFIList = new ArrayList<>();
    public ArrayList<MooCFI> highlightCFIList = new ArrayList<>();
}
