package com.bratatro.mooreader.Classes;

/**
 * A spine item of the open book with the title the reader shows for it.
 */
public class MooSpine {
    public int index = 0;
    public String title = "";
}
