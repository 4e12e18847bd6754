package com.bratatro.mooreader.AsyncTasks;

import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePostFeedback;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooHighLights;

import org.json.JSONObject;

/**
 * POSTs a reader's feedback as a form and hands the reply body (JSON with "status") to the
 * delegate, or null when the server could not be reached.
 */
public class mooAsyncTaskPostFeedback extends AsyncTask<Object, Integer, String> {
    mooAsyncResponsePostFeedback delegate = null;

    public mooAsyncTaskPostFeedback(mooAsyncResponsePostFeedback delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(Object... param) {
        // Parameters are positional: url, token, client id, type, email, subject, content,
        // device info, phone, book, highlight (null unless a misprint is reported).
        MooBookItem book = (MooBookItem) param[9];
        MooHighLights highlight = (MooHighLights) param[10];
        String[] names = {"access_token", "client_id", "type", "email", "subject", "content", "device_info", "phone", "book_id", "highlight"};
        Object[] values = {param[1], param[2], param[3], param[4], param[5], param[6], param[7], param[8],
                book.BookID, highlight == null ? "" : highlight.MARK_CFI};
        String[] pairs = new String[2 * names.length];
        for (int i = 0; i < names.length; i++) {
            pairs[2 * i] = names[i];
            pairs[2 * i + 1] = String.valueOf(values[i]);
        }
        JSONObject reply = LoginTask.postForm((String) param[0], pairs);
        return reply == null ? null : reply.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        delegate.onTaskComplete(result);
    }
}
