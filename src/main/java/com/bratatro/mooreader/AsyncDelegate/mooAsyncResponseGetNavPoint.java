/*
 * Receives a table-of-contents reply with its list position and book.
 */
package com.bratatro.mooreader.AsyncDelegate;

import com.bratatro.mooreader.Classes.MooBookItem;

public interface mooAsyncResponseGetNavPoint {
    void onTaskComplete(String output, int position, MooBookItem book);
}
