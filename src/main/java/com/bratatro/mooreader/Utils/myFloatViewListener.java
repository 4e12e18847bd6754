/*
 * Callback interface that reports through one boolean whether a task finished successfully.
 */
package com.bratatro.mooreader.Utils;

public interface myFloatViewListener {
    void onTaskComplete(boolean result);
}
