package com.bratatro.mooreader.Classes;

import java.util.ArrayList;

/**
 * Process-wide holder of a book list shared between screens.
 */
public class MooTempBook {

    private static final MooTempBook instance = new MooTempBook();

    public ArrayList<MooBookItem> tempBookItemList = new ArrayList<>();

    private MooTempBook() {
    }

    public static MooTempBook getInstance() {
        return instance;
    }
}
