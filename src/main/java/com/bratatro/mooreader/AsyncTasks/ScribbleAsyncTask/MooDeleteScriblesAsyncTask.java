/*
 * Sends an HTTP DELETE for one scribble on a background thread and hands the resulting HTTP status
 * code to the callback on the UI thread. doInBackground builds the URL and stores the status in a
 * field. onPostExecute then reads that field rather than the string that doInBackground returns.
 */
package com.bratatro.mooreader.AsyncTasks.ScribbleAsyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.bratatro.mooreader.AsyncTasks.ScribbleAsyncTask.Responese.MooAstncResponseDeleteScribbles;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooScribbles;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MooDeleteScriblesAsyncTask extends AsyncTask<Object, Integer, String>{
	MooAstncResponseDeleteScribbles mooAstncResponseDeleteScribbles;
    protected static final String TAG = "MooDeleteScriblesAsyncTask";
    private MooDefine define = MooDefine.getInstance();
	/**
	 * Written on the background thread and read in onPostExecute; it stays 0 when the request
	 * throws, so the callback then receives 0.
	 */
	int responseCode;
    int position;

	public MooDeleteScriblesAsyncTask(MooAstncResponseDeleteScribbles mooAstncResponseDeleteScribbles) {
		this.mooAstncResponseDeleteScribbles = mooAstncResponseDeleteScribbles;
	}

	@Override
	protected String doInBackground(Object... param) {
		String apiFormat = (String) (param[0]);
		MooScribbles mooScribbles = (MooScribbles) (param[1]);
		String clientID = (String) (param[2]);
		String Token = (String) (param[3]);
		String result = null;

        String ResponseURL= String.format(
                apiFormat, mooScribbles.SCRIBBLE_ID, clientID, Token);

        if(MooDefine.DEBUG) Log.d(TAG, "Delete Highlight:"+mooScribbles.SCRIBBLE_ID);

		HttpURLConnection httpConnection = null;
		try {
			URL url = new URL(ResponseURL);
			httpConnection = (HttpURLConnection) url.openConnection();
			// Both limits are 30 seconds, given in milliseconds.
			httpConnection.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConnection.setRequestMethod("DELETE");
			httpConnection.connect();
			responseCode = httpConnection.getResponseCode();
			if(MooDefine.DEBUG) Log.d(TAG, "[Delete Highlight Response] "+responseCode);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpConnection != null) httpConnection.disconnect();
		}
		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mooAstncResponseDeleteScribbles.onTaskComplete(responseCode);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


}
