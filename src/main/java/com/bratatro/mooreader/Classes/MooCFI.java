/*
 * Holds one book location as CFI strings, with separate slots for the target, server and revised
 * local forms, plus spine, position, orientation, title and text. The same type also carries
 * bookmark ids, a table-of-contents number and highlight parent, start and end values.
 */
package com.bratatro.mooreader.Classes;

public class MooCFI {
    public String USER_ID = "";
    public int spine = 0;
    public int position = 0;
    public int orientation = 0;
    // Nav Title
    public String title = "";
    // 目標CFI
    public String CFI = "";
    // 伺服端CFI
    public String severCFI = "";
    // 修訂過的CFI
    public String localCFI = "";
    // CFI內容
    public String text = "";
    public String parentCFI = "";
    // For Bookmark
    public String CFI_ID = "";
    // 目錄編號（如1.2.3)
    public String toc = "";

    // Highlight
    public String highlightParent = "";
    public String highlightStart = "";
    public String highlightEnd = "";

}
