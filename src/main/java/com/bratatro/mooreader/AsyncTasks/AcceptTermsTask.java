package com.bratatro.mooreader.AsyncTasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.bratatro.mooreader.Classes.BratatroApi;

import org.json.JSONObject;

/**
 * Tells the server whether the Facebook user accepts the terms of the given version; accepted,
 * the listener gets the access token.
 */
public class AcceptTermsTask extends AsyncTask<Void, Void, JSONObject> {

    public interface OnLoginDoneListener {
        void onLoginDone(String accessToken);

        void onLoginFail(String errorMessage);
    }

    private final String fbAccessToken;
    private final String agreementVersion;
    private final boolean accepted;
    private OnLoginDoneListener listener;

    public AcceptTermsTask(Activity activity, String fbAccessToken, String agreementVersion, boolean accepted) {
        this.fbAccessToken = fbAccessToken;
        this.agreementVersion = agreementVersion;
        this.accepted = accepted;
    }

    public void setLoginCallBackListener(OnLoginDoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        return LoginTask.postForm(BratatroApi.API_POST_ACCEPT_TERMS, "fb_token", fbAccessToken,
                "version", agreementVersion, "accepted", String.valueOf(accepted));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null && result.has("access_token")) {
            listener.onLoginDone(result.optString("access_token"));
        } else {
            listener.onLoginFail(result == null ? null : result.optString("error_description", null));
        }
    }
}
