package com.bratatro.mooreader.AsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseGetNavPoint;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a book's table of contents (URL format filled with the book id) and hands the JSON, the
 * given position and the book to the delegate. The JSON is null unless the reply was 200.
 */
public class mooAsyncTaskGetNavPoint extends AsyncTask<Object, Integer, String> {
    mooAsyncResponseGetNavPoint delegate = null;
    protected static final String TAG = "mooAsyncTaskGetNavPoint";
    private MooBookItem book;
    private int position;

    public mooAsyncTaskGetNavPoint(mooAsyncResponseGetNavPoint delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(Object... param) {
        // Parameters are positional: URL format, book, position.
        String apiFormat = (String) param[0];
        book = (MooBookItem) param[1];
        position = (Integer) param[2];
        String result = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(String.format(apiFormat, book.BookID)).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if (MooDefine.DEBUG) Log.d(TAG, "[Get NavPoint Response] " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                }
                in.close();
                result = stringBuilder.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        delegate.onTaskComplete(result, position, book);
    }
}
