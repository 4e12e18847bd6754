/*
 * Holds one banner's title, link, image URL and path, decoded bitmap and position as public
 * mutable fields.
 */
package com.bratatro.mooreader.Classes;

import android.graphics.Bitmap;

public class MooBanner {
    public String TITLE = "";
    public String LINK = "";
    public String IMAGE_URL = "";
    public String IMAGE_PATH = "";
    public Bitmap BITMAP;
    public int INDEX = 0;
}
