/*
 * Fetches the store front page on a background thread and fills partialList with its parsed
 * sections. getContent starts a task bound to this instance. The task builds the store API
 * address, reads the body when the status is 200 and passes it to StorePartial.parseJson. It
 * writes the result back into the owning MooStore, and onTaskComplete then runs on the main
 * thread. The listener gets no result or error flag, so callers read partialList afterwards to see
 * what arrived.
 */
package com.bratatro.mooreader.Classes.Store;

import android.os.AsyncTask;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Utils.Tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MooStore {

    public interface StoreTaskResponse {
        void onTaskComplete();
    }

    public ArrayList<StorePartial> partialList;

    private static final String TAG = "MooStore";


    /**
     * Keeps a reference to the owning store because the parsed list is written into that object;
     * the value returned from doInBackground is only passed along to onPostExecute.
     */
    private class StoreAsyncTask extends AsyncTask<String, Integer, MooStore> {
        MooStore store;
        StoreTaskResponse listener;

        StoreAsyncTask(MooStore store, StoreTaskResponse listener) {
            this.store = store;
            this.listener = listener;
        }

        @Override
        protected MooStore doInBackground(String... params) {
            MooSystemManager systemManager = MooSystemManager.getInstance();
            // The second format argument is empty on tablets and "mobile" on other devices, so
            // each device kind requests its own store layout.
            String api = String.format(BratatroApi.API_GET_STORE, "YOUR_APP_KEY", systemManager.isTablet() ? "" : "mobile");

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(api);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.connect();

                // Returning early skips parsing, so partialList keeps its previous value (null
                // before the first successful load), yet onPostExecute still calls the listener.
                if (connection.getResponseCode() != 200)
                    return null;

                inputStream = connection.getInputStream();
                String jsonString = Tools.streamToString(inputStream);

                // Replaces the whole list; earlier content is not merged.
                this.store.partialList = StorePartial.parseJson(jsonString);
            } catch (Exception e) {
                // partialList is left unchanged, and the listener is notified as on a non-200
                // status, so the caller can show its error view.
            } finally {
                // Runs on success, on a non-200 status and on exceptions, so inputStream may still
                // be null here.
                Tools.closeQuietly(inputStream);
                if (connection != null)
                    connection.disconnect();
            }

            return store;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(MooStore result) {
            super.onPostExecute(result);

            this.listener.onTaskComplete();
        }
    }

    public MooStore() {

    }

    /**
     * Each call starts an independent task on the shared pool, so two calls can overlap and
     * whichever finishes last sets partialList.
     */
    public void getContent(StoreTaskResponse mTaskListener) {
        final StoreAsyncTask storeAsyncTask = new StoreAsyncTask(this, mTaskListener);
        storeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
