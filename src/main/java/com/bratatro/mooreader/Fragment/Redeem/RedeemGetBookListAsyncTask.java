package com.bratatro.mooreader.Fragment.Redeem;

import android.os.AsyncTask;

import com.bratatro.mooreader.Utils.Tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks up the books of a redeem code: params are the URL template and the code. The body is
 * handed back as text whatever the HTTP status (the status is in the JSON), or
 * "目前網路不穩，請稍候再試" when no answer came.
 */
class RedeemGetBookListAsyncTask extends AsyncTask<String, Integer, String> {

	private final GetRedeemListAsyncCallBack delegate;

	RedeemGetBookListAsyncTask(GetRedeemListAsyncCallBack delegate) {
		this.delegate = delegate;
	}

	@Override
	protected String doInBackground(String... strings) {
		try {
			URL url = new URL(String.format(strings[0], URLEncoder.encode(strings[1], "UTF-8")));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			return Tools.streamToString(body);
		} catch (Exception e) {
			return "目前網路不穩，請稍候再試";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.onTaskComplete(result);
	}
}
