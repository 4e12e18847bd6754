/*
 * Fetches the signed-in user's point balance and buys an item with points, each request running on
 * AsyncTask's thread pool with the parsed JSON handed to the listener in onPostExecute. Both
 * requests fill MooUserManager.AccessToken into a BratatroApi URL, and buyResult turns the
 * purchase answer into a ServerResult.
 */
package com.bratatro.mooreader.Managers;

import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncTasks.LoginTask;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Utils.Tools;

import org.json.JSONObject;

/**
 * The signed-in user's points (犢幣): the balance, and buying an item with points. Both answer
 * the listener on the UI thread.
 */
public class MooPointManager {

    public interface MooPointListener {
        void updateMooPointView(int total);

        void updateBuyStatus(ServerResult result);
    }

    /**
     * ERROR is any other answer, or none.
     */
    public enum ServerResult {
        SUCCESS, ERROR_MOO_POINT, ERROR_PRICE, ERROR_OWNED_BOOK, ERROR
    }

    private final MooPointListener listener;

    public MooPointManager(MooPointListener listener) {
        this.listener = listener;
    }

    /**
     * A balance that cannot be read is reported as ServerResult.ERROR.
     */
    public void getUserMooPoint() {
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queueing behind
        // them on the serial executor.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return Tools.requestJson(String.format(BratatroApi.API_GET_MOO_POINT, MooUserManager.AccessToken), null);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // has("total") is checked because optInt would give 0 for a missing key, which
                // would show a false zero balance.
                if (json != null && json.optInt("status") == 200 && json.has("total")) {
                    listener.updateMooPointView(json.optInt("total"));
                } else {
                    listener.updateBuyStatus(ServerResult.ERROR);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void buyItemByPoint(final String bratatroId) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // The item id goes as the form field bratatro_id; a null answer becomes
                // ServerResult.ERROR in buyResult.
                return LoginTask.postForm(String.format(BratatroApi.API_POST_BUY, MooUserManager.AccessToken), "bratatro_id", bratatroId);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                listener.updateBuyStatus(buyResult(json));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Status 200 wins over any error field; otherwise optString gives "" for a missing "error",
     * falling to ERROR, e.g. {"status":400,"error":"price"} gives ERROR_PRICE.
     */
    private static ServerResult buyResult(JSONObject json) {
        if (json == null)
            return ServerResult.ERROR;
        if (json.optInt("status") == 200)
            return ServerResult.SUCCESS;

        String error = json.optString("error");
        if (error.equals("moo_point"))
            return ServerResult.ERROR_MOO_POINT;
        if (error.equals("price"))
            return ServerResult.ERROR_PRICE;
        if (error.equals("owned_book"))
            return ServerResult.ERROR_OWNED_BOOK;
        return ServerResult.ERROR;
    }

}
