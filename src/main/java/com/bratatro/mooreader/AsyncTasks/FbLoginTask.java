/*
 * Posts the Facebook token in the background, parses the JSON reply into FBLoginData with Gson,
 * and on the UI thread routes the result to one of the three listener methods.
 * setLoginCallBackListener must be called before execute, because onPostExecute calls the listener
 * without a null check.
 */
package com.bratatro.mooreader.AsyncTasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Data.FBLoginData;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Logs in with a Facebook access token. A user who hasn't accepted the current terms gets them
 * back (onAcceptTrems) instead of a token.
 */
public class FbLoginTask extends AsyncTask<Void, Void, FBLoginData> {

    public interface OnLoginDoneListener {
        void onLoginDone(String accessToken);

        void onLoginFail(String errorMessage);

        void onAcceptTrems(String agreementVersion, String message);
    }

    private final String fbAccessToken;
    private OnLoginDoneListener listener;

    public FbLoginTask(Activity activity, String fbAccessToken) {
        this.fbAccessToken = fbAccessToken;
    }

    public void setLoginCallBackListener(OnLoginDoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected FBLoginData doInBackground(Void... voids) {
        JSONObject reply = LoginTask.postForm(BratatroApi.API_POST_FB_LOGIN, "fb_token", fbAccessToken);
        // When postForm returns null, because the server can't be reached or the reply isn't JSON,
        // the result is null and onPostExecute calls onLoginFail(null).
        return reply == null ? null : new Gson().fromJson(reply.toString(), FBLoginData.class);
    }

    @Override
    protected void onPostExecute(FBLoginData result) {
        if (result == null) {
            listener.onLoginFail(null);
        } else if (result.access_token != null) {
            listener.onLoginDone(result.access_token);
        } else if (result.agreements != null) {
            listener.onAcceptTrems(result.agreements.version,
                    result.agreements.service.content + "\n\n" + result.agreements.privacy.content);
        } else {
            listener.onLoginFail(result.error_description);
        }
    }
}
