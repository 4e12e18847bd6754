package com.bratatro.mooreader.AsyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncDelegate.ImageTaskResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != 200)
                return null;

            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
                in.close();
            }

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
