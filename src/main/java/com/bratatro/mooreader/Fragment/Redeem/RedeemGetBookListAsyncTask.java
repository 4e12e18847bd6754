package com.bratatro.mooreader.Fragment.Redeem;

import android.os.AsyncTask;

import com.bratatro.mooreader.Utils.Tools;

import org.json.JSONObject;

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
			JSONObject reply = Tools.requestJson(String.format(strings[0], URLEncoder.encode(strings[1], "UTF-8")), null);
			if (reply != null)
				return reply.toString();
		} catch (Exception e) {
		}
		return "目前網路不穩，請稍候再試";
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.onTaskComplete(result);
	}
}
