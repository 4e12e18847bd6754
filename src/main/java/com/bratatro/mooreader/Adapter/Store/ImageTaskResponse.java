/*
 * Callback that receives a loaded bitmap together with the list position it was requested for.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.graphics.Bitmap;

interface ImageTaskResponse extends com.bratatro.mooreader.AsyncDelegate.ImageTaskResponse {
    void onTaskComplete(int position, Bitmap targetBitmap);
}
