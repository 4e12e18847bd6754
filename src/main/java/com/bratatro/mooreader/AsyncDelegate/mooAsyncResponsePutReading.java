/*
 * Receives the result string of a reading update request.
 */
package com.bratatro.mooreader.AsyncDelegate;

public interface mooAsyncResponsePutReading {
    void onTaskComplete(String result);
}
