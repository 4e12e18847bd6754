/*
 * Loads one store listing, such as a collection, rank or category, and can load further pages on
 * demand. The constructor derives type from the page. getContent fetches the first page from the
 * navigation API, and getNextContent fetches nextUrl. Both run DetailAsyncTask, which writes
 * title, total, nextUrl, bookList and relativeCategory straight into this object before calling
 * the listener. For the all-categories listing it fills categoryList instead. getNextContent
 * relies on an earlier successful load, because it appends to bookList and requests nextUrl.
 */
package com.bratatro.mooreader.Classes.Store;

import android.os.AsyncTask;
import android.util.Log;

import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Utils.Tools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MooStoreDetail {
    /**
     * value is added as the sort query parameter, and only category listings use it.
     */
    public enum Sort {
        NEW("new"),
        HOT("hot");

        public final String value;

        Sort(String value) {
            this.value = value;
        }
    }

    /**
     * Constant names are lower case so that Type.valueOf can map page.type strings to them
     * directly.
     */
    public enum Type {
        collection,
        block,
        ranks,
        publisher,
        contributor,
        category_all,
        category,
        web
    }

    public interface DetailTaskResponse {
        void onTaskComplete();
    }

    public StoreCategory relativeCategory;
    public ArrayList<StoreCategory> categoryList;
    public ArrayList<MooBookV2> bookList;
    public StorePage page;
    public String title;
    public String nextUrl;
    public Type type;
    /**
     * Read only when the first-page URL is built, so change it before calling getContent.
     */
    public Sort sort = Sort.NEW;
    /**
     * Taken from the response's "total" field, not from bookList's size, which only counts pages
     * loaded so far.
     */
    public int total;

    private static final String TAG = "MooStoreDetail";

    private class DetailAsyncTask extends AsyncTask<Object, Integer, MooStoreDetail> {
        private final MooStoreDetail detail;
        private static final String TAG = "DetailAsyncTask";
        private final DetailTaskResponse listener;
        /**
         * Set when a URL is passed in, which only getNextContent does. It decides whether books
         * are appended or replace the list, and whether a cancellation still notifies the
         * listener.
         */
        private Boolean appentData = false;

        DetailAsyncTask(DetailTaskResponse listener, MooStoreDetail detail) {
            this.listener = listener;
            this.detail = detail;
        }

        @Override
        protected MooStoreDetail doInBackground(Object... params) {
            String api;
            // getNextContent passes nextUrl as the single parameter; getContent passes none and
            // falls back to the navigation address.
            if (params.length > 0) {
                this.appentData = true;
                api = (String) params[0];
            } else {
                api = getNavigationApi();
            }


            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "doInBackground: " + api);
                URL url = new URL(api);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.connect();

                // On a non-200 status the fields stay unchanged, but onPostExecute still runs and
                // calls the listener.
                if (connection.getResponseCode() != 200)
                    return null;

                String jsonString = Tools.streamToString(connection.getInputStream());
                Log.d(TAG, "doInBackground: " + jsonString);

                // The all-categories response is a bare array of categories; every other type is
                // an object with title, total, pagination and data.
                if (detail.type == Type.category_all) {
                    parseCategoryJson(jsonString);
                } else {
                    parseJson(jsonString);
                }

            } catch (Exception e) {
                // Marks the task cancelled, so AsyncTask calls onCancelled instead of
                // onPostExecute after doInBackground returns.
                cancel(true);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            return detail;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(MooStoreDetail result) {
            super.onPostExecute(result);
            this.listener.onTaskComplete();
        }

        @Override
        protected void onCancelled(MooStoreDetail result) {
            super.onCancelled(result);
            // Only a next page: a failed first load has no list for the fragment to show.
            if (appentData)
                this.listener.onTaskComplete();
        }

        private String getNavigationApi() {
            // Built from the outer page's type and id; first loads always take this path.
            String api = String.format(BratatroApi.API_GET_NAVIGATION, page.type, page.id, "YOUR_APP_KEY");
            Log.d(TAG, "getNavigationApi: " + api);

            if (detail.type == Type.category) {
                // With sort HOT the address gains "&sort=hot"; other types ignore sort.
                api = String.format("%s&sort=%s", api, detail.sort.value);
            }

            return api;
        }

        private void parseJson(String json) {
            Log.d(TAG, "parseJson: " + json);
            try {
                JSONObject jsonObject = new JSONObject(json);

                detail.title = jsonObject.getString("title");
                detail.total = jsonObject.getInt("total");

                // The last page has no next: nextUrl goes back to null, which ends the loading on scroll.
                JSONObject pagination = jsonObject.getJSONObject("pagination");
                detail.nextUrl = pagination.has("next") ? pagination.getString("next") : null;

                ArrayList<MooBookV2> books = MooBookV2.parseJson(jsonObject.getJSONArray("data"));

                // Appending needs bookList already set by an earlier load.
                if (appentData)
                    detail.bookList.addAll(books);
                else
                    detail.bookList = books;

                // Set only when the key is present; otherwise relativeCategory keeps its previous
                // value.
                if (jsonObject.has("relateive_categorys"))
                    detail.relativeCategory = StoreCategory.parseRelative(jsonObject.getJSONObject("relateive_categorys"));
            } catch (Exception e) {
                // Fields assigned before the failing key stay updated. If "data" is missing,
                // title, total and nextUrl have already changed while bookList has not.
                Log.e("json", "MooStoreDetail:parseJson");
            }
        }

        private void parseCategoryJson(String json) {
            try {
                JSONArray jsonArray = new JSONArray(json);

                detail.type = Type.category_all;
                detail.categoryList = StoreCategory.parseJson(jsonArray);
            } catch (Exception e) {
                Log.e("json", "MooStoreDetail:parseCategoryJson");
            }
        }
    }

    public MooStoreDetail(StorePage page) {
        this.page = page;
        // Type.valueOf throws for a type string that matches no constant exactly, and for a null
        // one.
        this.type = Type.valueOf(page.type);

        // A page of type "category" with id "all" becomes category_all, so its response is parsed
        // as a list of categories.
        if (this.type == Type.category && page.id.equals("all"))
            this.type = Type.category_all;
    }

    public void getContent(DetailTaskResponse mTaskListener) {
        final DetailAsyncTask detailAsyncTask = new DetailAsyncTask(mTaskListener, this);
        detailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests whatever nextUrl the last parsed page left. The new task appends its books to
     * bookList.
     */
    public void getNextContent(DetailTaskResponse mTaskListener) {
        Log.d(TAG, "getNextContent: " + nextUrl);
        final DetailAsyncTask detailAsyncTask = new DetailAsyncTask(mTaskListener, this);
        detailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.nextUrl);
    }
}
