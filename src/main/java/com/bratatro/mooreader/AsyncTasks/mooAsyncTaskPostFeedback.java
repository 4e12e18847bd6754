package com.bratatro.mooreader.AsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePostFeedback;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POSTs a reader's feedback as a form and hands the reply body (JSON with "status") to the
 * delegate, or null when the server could not be reached.
 */
public class mooAsyncTaskPostFeedback extends AsyncTask<Object, Integer, String> {
    mooAsyncResponsePostFeedback delegate = null;
    protected static final String TAG = "mooAsyncTaskPostFeedback";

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

            HttpURLConnection conn = (HttpURLConnection) new URL(apiURL).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(body.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();
            if (MooDefine.DEBUG) Log.d(TAG, "[Post Feedback Response] " + responseCode);

            InputStream stream = (responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
            if (stream != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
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
        delegate.onTaskComplete(result);
    }
}
