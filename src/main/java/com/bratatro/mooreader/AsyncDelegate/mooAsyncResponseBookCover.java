/*
 * Receives a downloaded cover bitmap, null on failure, with its book id.
 */
package com.bratatro.mooreader.AsyncDelegate;

import android.graphics.Bitmap;

public interface mooAsyncResponseBookCover {
    void onTaskComplete(Bitmap result, String bookID);
}
