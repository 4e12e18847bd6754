/*
 * Records a per-book weight, source, pagination percentage and preview flag, all as public fields.
 */
package com.bratatro.mooreader.Classes;

public class MooBookWeights {
    public String BOOK_ID;

    public int WEIGHT;
    public String SOURCE;
    // 分頁百分比
    public int PERCENTAGE;
    // 預覽本
    public Boolean IS_PREVIEW;

}
