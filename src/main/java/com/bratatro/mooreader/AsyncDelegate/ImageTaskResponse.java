package com.bratatro.mooreader.AsyncDelegate;

import android.graphics.Bitmap;

/**
 * Reports a downloaded image, null when the download failed.
 */
public interface ImageTaskResponse {
    void onTaskComplete(int position, Bitmap bitmap);
}
