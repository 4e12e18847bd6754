/*
 * Holds one spine chapter's title, page count, double-column layout mode and the current column
 * count.
 */
package com.bratatro.mooreader.Classes;

public class MooColumnCount {

    // 章節編號
    public int spine ;
    // 章節名稱
    public String spineTitle;
    // 章節中總共有幾頁
    public int pageCount ;
    // 該章節的雙欄顯示模式模式
    public int readerLayout;
    // 現在這頁的欄數(如：0,2,4,6或者......)
    public int columnCount ;

}
