package com.bratatro.mooreader.AsyncTasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Utils.Tools;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Logs in with email and password; the listener gets the access token, or the server's message.
 */
public class LoginTask extends AsyncTask<Void, Void, JSONObject> {

    public interface OnLoginDoneListener {
        void onLoginDone(String accessToken);

        void onLoginFail(String errorMessage);
    }

    private final String email;
    private final String password;
    private OnLoginDoneListener listener;

    public LoginTask(Activity activity, String email, String password) {
        this.email = email;
        this.password = password;
    }

    public void setLoginCallBackListener(OnLoginDoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        return postForm(BratatroApi.API_POST_LOGIN, "email", email, "password", password);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null && result.has("access_token")) {
            listener.onLoginDone(result.optString("access_token"));
        } else {
            listener.onLoginFail(result == null ? null : result.optString("error_description", null));
        }
    }

    /**
     * POSTs the name/value pairs as a form and returns the JSON reply, whatever its HTTP status;
     * null when the server can't be reached or the reply isn't JSON.
     */
    public static JSONObject postForm(String url, String... pairs) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                if (i > 0) body.append('&');
                body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            return Tools.requestJson(url, body.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
