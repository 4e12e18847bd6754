/*
 * Background POST that redeems one book. It takes the URL, token, code and book id in that order
 * and sends the code and id as a URL-encoded form with a bearer token. It maps the HTTP status to
 * a MooResponse carrying a status and a message. onPostExecute hands that response to the delegate
 * on the main thread.
 */
package com.bratatro.mooreader.Fragment.Redeem;

import android.os.AsyncTask;

import com.bratatro.mooreader.Classes.MooResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

class RedeemGetBookAsyncTask extends AsyncTask<String, Integer, MooResponse> {
	public RedeemGetBookAsyncCallBack delegate;

	public RedeemGetBookAsyncTask(RedeemGetBookAsyncCallBack delegate) {
		this.delegate = delegate;
	}

	@Override
	protected MooResponse doInBackground(String... strings) {
		String api = strings[0];
		String accessToken = strings[1];
		String redeemCode = strings[2];
		String bookID = strings[3];
		MooResponse result = new MooResponse();
		HttpURLConnection connection = null;
		try {
			URL url = new URL(api);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// the form below is written to the connection, which URLConnection allows only after this
			connection.setDoOutput(true);
			// 20 seconds each; a timeout raises SocketTimeoutException, which is reported as
			// status 408.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.addRequestProperty("Authorization", "Bearer " + accessToken);
			// A space is encoded as "+", so the code "AB 12" is sent as "redeem=AB+12".
			String urlParameters =
					"redeem=" + URLEncoder.encode(redeemCode, "UTF-8") +
							"&bratatro_id=" + URLEncoder.encode(bookID, "UTF-8");
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough here because
			// URLEncoder output is ASCII.
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			int status = connection.getResponseCode();
			// 200, 404 and 401 are told apart. Any other code is reported with the network
			// message.
			if (status == 200) {
				result.setStatus(status);
			} else if (status == 404) {
				result.setStatus(status);
				// For error codes the body comes from the error stream; the server's description
				// is taken from its JSON.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				reader.close();
				String response = stringBuilder.toString();
				JSONObject jsonObject = new JSONObject(response);
				result.setDescription(jsonObject.getString("description"));
				// Returns early, but the finally block still disconnects.
				return result;
			} else if (status == 401) {
				result.setStatus(status);
				result.setDescription("登入逾時，請重新登入");
			} else {
				result.setStatus(status);
				result.setDescription("目前網路不穩，請稍候再試");
			}
		} catch (SocketTimeoutException e) {
			result.setStatus(408);
			result.setDescription("連線逾時，請稍候再試");
		} catch (Exception e) {
			e.printStackTrace();
			result.setDescription("目前網路不穩，請稍候再試");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(MooResponse result) {
		super.onPostExecute(result);
		// Runs on the main thread, so the delegate may touch views.
		delegate.onTaskComplete(result);
	}
}
