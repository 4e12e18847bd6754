package com.bratatro.mooreader.AsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseGetNavPoint;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Utils.Tools;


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
        String result = Tools.get(String.format(apiFormat, book.BookID));
        if (MooDefine.DEBUG) Log.d(TAG, "[Get NavPoint] " + (result != null));
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        delegate.onTaskComplete(result, position, book);
    }
}
