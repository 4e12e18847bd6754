package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.os.AsyncTask;

import com.bratatro.mooreader.AsyncTasks.LoginTask;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.Utils.Tools;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The forever (暢讀) subscription sets: the stored list, the sets with their sales plans, the sets
 * with their books, and claiming a free plan. Network answers come on the UI thread.
 */
public class MooForeverManager {

    public interface ForeverTaskResponse {
        void onTaskComplete(ArrayList<MooForeverSets> foreverSetsList);
    }

    public interface ForeverListener {
        enum Type {
            GET_FREE_SUCCESS, GET_FREE_ERROR
        }

        void onTaskComplete(Type type);
    }

    private final Context context;
    private final DBHelper dbHelper;
    private final ArrayList<MooForeverSets> foreverSetsList = new ArrayList<>();

    public MooForeverManager(Context context) {
        this.context = context;
        this.dbHelper = new DBHelper(context);
    }

    public ArrayList<MooForeverSets> getForeverSetsList() {
        return foreverSetsList;
    }

    /**
     * Reads the signed-in user's stored sets, banners included, into getForeverSetsList(): the
     * library's loadForeverSet.
     */
    public void loadForeverSet() {
        MooLibraryManager libraryManager = MooLibraryManager.getInstance();
        libraryManager.initMooLibraryManager(context.getApplicationContext());
        libraryManager.loadForeverSet();
        foreverSetsList.clear();
        foreverSetsList.addAll(MooLibraryManager.foreverSetsList);
    }

    /**
     * The sets with their sales plans; they also replace the stored sets. Null when the request
     * failed.
     */
    public void getSimpleForeverSet(final ForeverTaskResponse callback) {
        new AsyncTask<Void, Void, ArrayList<MooForeverSets>>() {
            @Override
            protected ArrayList<MooForeverSets> doInBackground(Void... voids) {
                String json = Tools.get(String.format(BratatroApi.API_GET_FOREVER_SIMPLE, MooUserManager.AccessToken));
                if (json == null)
                    return null;
                ArrayList<MooForeverSets> list = MooForeverSets.parseSimpleForever(json);
                MooForeverSets.updateForever(list, dbHelper);
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<MooForeverSets> list) {
                callback.onTaskComplete(list);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The sets with their books and readings, stored through the library; the callback gets the
     * stored sets, or null when the request failed.
     */
    public void getFullForeverSet(final ForeverTaskResponse callback) {
        new AsyncTask<Void, Void, ArrayList<MooForeverSets>>() {
            @Override
            protected ArrayList<MooForeverSets> doInBackground(Void... voids) {
                String json = Tools.get(String.format(BratatroApi.API_GET_FOREVER_FULL, MooUserManager.AccessToken));
                if (json == null)
                    return null;
                MooLibraryManager libraryManager = MooLibraryManager.getInstance();
                libraryManager.initMooLibraryManager(context.getApplicationContext());
                // parseForever adds to the list it stores, so the sets loaded before go first.
                MooLibraryManager.foreverSetsList.clear();
                libraryManager.parseForever(json);
                return new ArrayList<>(MooLibraryManager.foreverSetsList);
            }

            @Override
            protected void onPostExecute(ArrayList<MooForeverSets> list) {
                callback.onTaskComplete(list);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Claims the free sales plan saleId.
     */
    public void getFreeItem(final ForeverListener listener, final String saleId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                JSONObject json = LoginTask.postForm(String.format(BratatroApi.API_POST_FOREVER_FREE, MooUserManager.AccessToken), "bratatro_id", saleId);
                return json != null && json.optInt("status") == 200;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                listener.onTaskComplete(success ? ForeverListener.Type.GET_FREE_SUCCESS : ForeverListener.Type.GET_FREE_ERROR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
