/*
 * Fetches a cover over HttpURLConnection on a background thread and decodes it straight from the
 * stream, without writing a file. onPostExecute then passes the bitmap and the book id to the
 * delegate on the UI thread.
 */
package com.bratatro.mooreader.AsyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseBookCover;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a book cover. Parameters: cover URL, book id; the delegate gets the bitmap (null on
 * failure) with that book id.
 */
public class mooAsyncTaskBookCover extends AsyncTask<String, Integer, Bitmap> {
    mooAsyncResponseBookCover delegate = null;
    private String bookID;

    public mooAsyncTaskBookCover(mooAsyncResponseBookCover delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Stored before any network work, so the delegate gets the book id even when the download
        // fails.
        bookID = params[1];
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            // Ten seconds each for connecting and reading, so a stalled server ends in null
            // instead of blocking the task indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream is = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after every return path, so the connection is released on success, on a non-200
            // status and on an exception.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        delegate.onTaskComplete(result, bookID);
    }
}
