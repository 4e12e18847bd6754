/*
 * Receives the feedback reply body, or null when unreachable.
 */
package com.bratatro.mooreader.AsyncDelegate;

public interface mooAsyncResponsePostFeedback {
    void onTaskComplete(String output);
}
