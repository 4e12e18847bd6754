package com.bratatro.mooreader.Adapter.Store;

import android.graphics.Bitmap;

import com.bratatro.mooreader.AsyncTasks.ImageDownloadTask;

/**
 * A cover download for a list row: params are (row position, url, save path); the position comes
 * back with the bitmap.
 */
class ImageAsyncTask extends ImageDownloadTask {

    ImageAsyncTask(ImageTaskResponse delegate) {
        super(delegate);
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        position = (Integer) params[0];
        return super.doInBackground(params[1], params[2]);
    }
}
