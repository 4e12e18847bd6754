package com.bratatro.mooreader.AsyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncDelegate.ImageTaskResponse;
import com.bratatro.mooreader.Utils.Tools;

import java.io.File;

/**
 * Downloads the image at params[0] into the file params[1] and decodes it. The delegate gets the
 * bitmap on the UI thread, or null when the download or decode failed.
 */
public class ImageDownloadTask extends AsyncTask<Object, Integer, Bitmap> {

    private final ImageTaskResponse delegate;
    protected int position = 0;

    public ImageDownloadTask(ImageTaskResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        String url = (String) params[0];
        File file = new File((String) params[1]);
        try {
            if (!Tools.download(url, file))
                return null;

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A file that is no image is not kept, so the next bind downloads again.
            if (bitmap == null)
                file.delete();
            return bitmap;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        delegate.onTaskComplete(position, bitmap);
    }
}
