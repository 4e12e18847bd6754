package com.bratatro.mooreader.AsyncTasks;

import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePostFeedback;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Utils.Tools;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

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
        String apiURL = (String) param[0];
        String[] names = {"access_token", "client_id", "type", "email", "subject", "content", "device_info", "phone"};
        MooBookItem book = (MooBookItem) param[9];
        MooHighLights highlight = (MooHighLights) param[10];
        String result = null;

        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                body.append(names[i]).append("=").append(URLEncoder.encode(String.valueOf(param[i + 1]), "UTF-8")).append("&");
            }
            body.append("book_id=").append(URLEncoder.encode(book.BookID, "UTF-8")).append("&");
            body.append("highlight=").append(URLEncoder.encode(highlight == null ? "" : String.valueOf(highlight.MARK_CFI), "UTF-8"));

            JSONObject reply = Tools.requestJson(apiURL, body.toString());
            result = reply == null ? null : reply.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        delegate.onTaskComplete(result);
    }
}
