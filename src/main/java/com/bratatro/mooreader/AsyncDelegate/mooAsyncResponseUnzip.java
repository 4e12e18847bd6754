/*
 * Receives the Boolean outcome of an unzip task.
 */
package com.bratatro.mooreader.AsyncDelegate;

public interface mooAsyncResponseUnzip {
    void onTaskComplete(Boolean result);
}
