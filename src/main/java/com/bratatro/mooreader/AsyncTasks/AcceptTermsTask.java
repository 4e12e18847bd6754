package com.bratatro.mooreader.AsyncTasks;

import android.app.Activity;

import com.bratatro.mooreader.Classes.BratatroApi;

import org.json.JSONObject;

/**
 * Tells the server whether the Facebook user accepts the terms of the given version; accepted,
 * the listener gets the access token, as LoginTask's does.
 */
public class AcceptTermsTask extends LoginTask {

    public interface OnLoginDoneListener extends LoginTask.OnLoginDoneListener {
    }

    private final String fbAccessToken;
    private final String agreementVersion;
    private final boolean accepted;

    public AcceptTermsTask(Activity activity, String fbAccessToken, String agreementVersion, boolean accepted) {
        super(activity, null, null);
        this.fbAccessToken = fbAccessToken;
        this.agreementVersion = agreementVersion;
        this.accepted = accepted;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        return LoginTask.postForm(BratatroApi.API_POST_ACCEPT_TERMS, "fb_token", fbAccessToken,
                "version", agreementVersion, "accepted", String.valueOf(accepted));
    }
}
