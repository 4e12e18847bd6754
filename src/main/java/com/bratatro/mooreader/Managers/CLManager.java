/*
 * Forwards non-empty messages to Crashlytics as a log line plus a non-fatal exception; null or
 * empty messages are dropped without logging anything.
 */
package com.bratatro.mooreader.Managers;

import com.crashlytics.android.Crashlytics;

public class CLManager {

    public void log(int priority, String tag, String msg){
        try {
            if (msg != null && !msg.equals("")) {
                // Thrown only to reach the catch, so the logged exception carries this call's
                // stack trace.
                throw new Exception();
            }
        } catch (Exception e) {
            Crashlytics.log(priority, tag, msg);
            Crashlytics.logException(e);
        }
    }

    public void message(String msg){
        try {
            if (msg != null && !msg.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            Crashlytics.log(msg);
            Crashlytics.logException(e);
        }
    }
}
