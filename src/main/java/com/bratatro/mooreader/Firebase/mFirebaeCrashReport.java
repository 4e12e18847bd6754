/*
 * Sends error and OAuth details to Firebase Analytics as custom events. setCrashReportLog logs the
 * user_error_check event with the status code under errorcode and the URL under errormsg.
 * setUserOAuthLog logs the user_OAuth_check event with the given string under OAuth.
 */
package com.bratatro.mooreader.Firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class mFirebaeCrashReport {

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void setFirebaseLog(int level, String tag, String message){
        return;
    }

    public static void setCrashReport(String message){
        return;
    }

    public static void setCrashReportLog(Context context, int status, String url) {
        // The analytics instance is looked up from the passed context on each call and kept in the
        // shared static field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putInt("errorcode",status);
        bundle.putString("errormsg", url);
        mFirebaseAnalytics.logEvent("user_error_check",bundle);
    }

    public static void setUserOAuthLog(Context context, String OAuthString) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("OAuth", OAuthString);
        mFirebaseAnalytics.logEvent("user_OAuth_check",bundle);
    }
}
