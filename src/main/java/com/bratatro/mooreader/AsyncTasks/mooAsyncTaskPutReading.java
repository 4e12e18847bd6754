/*
 * Updates a reading on the server with an HTTP PUT of a form-encoded body, running off the UI
 * thread, and passes the response body to the delegate. doInBackground picks the body by mode,
 * writes it, and reads the reply only when the status is 200. onPostExecute then forwards whatever
 * string was produced.
 */
package com.bratatro.mooreader.AsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePutReading;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class mooAsyncTaskPutReading extends AsyncTask<Object, Integer, String>{
	mooAsyncResponsePutReading delegate = null;
    protected static final String TAG = "MainActivity";
    private MooDefine define = MooDefine.getInstance();
	int responseCode;
    int position;

	public mooAsyncTaskPutReading(mooAsyncResponsePutReading delegate) {
		this.delegate = delegate;
	}

	@Override
	protected String doInBackground(Object... param) {
		// Params in order: URL format string, the MooBookItem, client ID, token, finish time, and
		// an Integer mode. The format is filled with reading ID, client ID and token.
		String apiFormat = (String) (param[0]);
        MooBookItem currentBook = (MooBookItem) (param[1]);
        String clientID = (String) (param[2]);
        String Token = (String) (param[3]);
        String Time = (String) (param[4]);
		// Unboxing a null mode throws here. A mode other than 0 or 1 leaves the body empty, but
		// the request is still sent.
		int mode = (Integer)(param[5]);
		String result = null;

        String ResponseURL= String.format(
                apiFormat, currentBook.READING_ID, clientID, Token);

		HttpURLConnection conn = null;
		try {
			URL url = new URL(ResponseURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String urlParameters ="";

            // mode 0 marks the reading finished, mode 1 sends the rating and optional closing remark
            if(mode==0)
                urlParameters = "reading[state]="+ URLEncoder.encode("finished", "UTF-8") + "&"
                                + "reading[finished_at]="+ URLEncoder.encode(Time, "UTF-8");
            else if(mode==1)
            {
                // An empty remark is left out of the body entirely; for rating 4 and remark
                // "Great" the body becomes reading[rating]=4&reading[closing_remark]=Great.
                if(currentBook.CLOSING_REMARK.equals(""))
                    urlParameters = "reading[rating]="+ URLEncoder.encode(Integer.toString(currentBook.RATING), "UTF-8");
                else
                    urlParameters = "reading[rating]="+ URLEncoder.encode(Integer.toString(currentBook.RATING), "UTF-8") + "&"
                            + "reading[closing_remark]="+ URLEncoder.encode(currentBook.CLOSING_REMARK, "UTF-8");
            }


            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();


            int responseCode = conn.getResponseCode();

			if(MooDefine.DEBUG) Log.d(TAG, "[Put Reading Response]"+responseCode);

			// Any status other than 200 leaves result null, so the delegate receives null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					stringBuilder.append(line);
				}
				in.close();
                result = stringBuilder.toString();
                if(MooDefine.DEBUG) Log.d(TAG, result);
			}
			if(MooDefine.DEBUG) Log.d(TAG, "[Put Reading Response] "+responseCode);
			
		} catch (IOException e) {
			e.printStackTrace();
			// Cancelling makes AsyncTask skip onPostExecute, so after a network failure the
			// delegate is not called at all.
			cancel(true);
		} finally {
			if (conn != null) conn.disconnect();
		}
		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		delegate.onTaskComplete(result);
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
