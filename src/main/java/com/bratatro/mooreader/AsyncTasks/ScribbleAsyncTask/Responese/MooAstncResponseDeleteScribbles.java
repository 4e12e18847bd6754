/*
 * Callback contract that delivers an int status code when a task completes.
 */
package com.bratatro.mooreader.AsyncTasks.ScribbleAsyncTask.Responese;

public interface MooAstncResponseDeleteScribbles {
	void onTaskComplete(int response);
}
