/*
 * Callback contract that delivers one String result when a task completes.
 */
package com.bratatro.mooreader.AsyncTasks.ScribbleAsyncTask.Responese;

public interface MooAstncResponseGetUserScribble {
	void onTaskComplete(String response);
}
