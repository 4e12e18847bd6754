/*
 * Runs search requests in the background and keeps a short search history. Each public request
 * method builds a new SearchAsyncTask on the shared AsyncTask thread pool; the task picks a URL
 * from its SearchType, sends a GET, parses the body by type and hands the result, with that type,
 * to the listener on the main thread. History lives in the search SharedPreferences under history
 * as a JSON array string, capped at five entries. It is reported newest first through the same
 * listener with SearchType.HISTORY, on the caller's thread. One listener receives every kind of
 * result, so it must switch on the type.
 */
package com.bratatro.mooreader.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bratatro.mooreader.Utils.Tools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MooSearch {

    private static final String TAG = "MainActivity";

    private Context context;
    /**
     * Shared by every task and by the history methods; tasks run in parallel on the pool, so
     * results of different requests can arrive in any order.
     */
    private SearchTaskResponse mTaskListener;

    /**
     * HISTORY is only used for history results; getSearchApi builds no URL for it.
     */
    public enum SearchType {
        SUGGEST,
        TOP_KEYWORD,
        KEYWORD,
        HISTORY,
        CONTRIBUTOR,
        PUBLISHER,
        PAGINATION,
    }

    /**
     * data is null when the server answers with a status other than 200; otherwise its type
     * depends on the SearchType, as chosen in parseJson.
     */
    public interface SearchTaskResponse {
        void onTaskComplete(SearchType type, Object data);
    }

    public MooSearch(Context context, SearchTaskResponse listener) {
        this.context = context;
        this.mTaskListener = listener;
    }

    public void getSuggest(String keyword) {
        SearchAsyncTask task = new SearchAsyncTask(this.mTaskListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.SUGGEST, keyword);
    }

    public void getTopKeyword() {
        SearchAsyncTask task = new SearchAsyncTask(this.mTaskListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.TOP_KEYWORD);
    }

    public void getBooksByKeyword(String keyword) {
        Log.d(TAG, "getBooksByKeyword: " + keyword);
        SearchAsyncTask task = new SearchAsyncTask(this.mTaskListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.KEYWORD, keyword);
    }

    /**
     * Types other than book, contributor and publisher start no task, so the listener gets no
     * call. book searches by the shown value, the other two by id.
     */
    public void getBooksBySuggest(Suggest suggest) {
        SearchAsyncTask task = new SearchAsyncTask(this.mTaskListener);
        Log.d(TAG, "getBooksBySuggest: "+ suggest.type);
        switch (suggest.type) {
            case "book":
                Log.d(TAG, "getBooksBySuggest: book");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.KEYWORD, suggest.value);
                break;
            case "contributor":
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.CONTRIBUTOR, suggest.id);
                break;
            case "publisher":
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.PUBLISHER, suggest.id);
                break;
        }
    }

    /**
     * url is requested exactly as passed, with no encoding or uid added.
     */
    public void getBooksByUrl(String url) {
        SearchAsyncTask task = new SearchAsyncTask(this.mTaskListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SearchType.PAGINATION, url);
    }

    /**
     * Any JSON error is logged and leaves the stored history unchanged, with no callback.
     */
    public void insertSearchHistory(History keyword) {
        SharedPreferences sp = context.getSharedPreferences("search", Context.MODE_PRIVATE);
        String historyStr = sp.getString("history", "[]");
        // Skips the insert when keyword.value already equals an entry's value.
        if (!containsHistoryValue(historyStr, keyword.value)) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", keyword.id);
                json.put("type", keyword.type);
                json.put("value", keyword.value);
                JSONArray historyJson = new JSONArray(historyStr);
                historyJson.put(json);
                // Keeps the five newest: with five stored, adding a sixth makes the length 6, and
                // index 0, the oldest, is dropped.
                if (historyJson.length() > 5) {
                    // JSONArray.remove needs API 19; older systems copy indexes 1 to 5 into a new
                    // array instead, which gives the same five.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        historyJson.remove(0);
                    } else {
                        JSONArray arr = new JSONArray();
                        for (int i = 1; i < 6; i++) {
                            arr.put(historyJson.get(i));
                        }
                        historyJson = arr;
                    }
                }
                sp.edit().putString("history", historyJson.toString()).apply();
                // Reports the updated list to the listener right away.
                getSearchHistory();
            } catch (Exception e) {
                Log.e(TAG, "insert history:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns false when the stored text doesn't parse; entries without a value read as the empty
     * string.
     */
    private boolean containsHistoryValue(String historyStr, String value) {
        try {
            JSONArray historyJson = new JSONArray(historyStr);
            for (int i = 0; i < historyJson.length(); i++) {
                if (historyJson.getJSONObject(i).optString("value").equals(value)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "check history:" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Calls the listener only when every entry has id, type and value; one bad entry means no
     * callback at all.
     */
    public void getSearchHistory() {
        SharedPreferences sp = context.getSharedPreferences("search", Context.MODE_PRIVATE);
        String historyStr = sp.getString("history", "[]");
        ArrayList<History> arr = new ArrayList<>();
        try {
            JSONArray historyJson = new JSONArray(historyStr);
            for (int i = 0; i < historyJson.length(); i++) {
                JSONObject object = historyJson.getJSONObject(i);
                History his = new History(object.getString("id"), object.getString("type"), object.getString("value"));
                arr.add(his);
            }
            // Stored oldest first, so reversing puts the newest entry at index 0.
            Collections.reverse(arr);
            mTaskListener.onTaskComplete(SearchType.HISTORY, arr);
        } catch (Exception e) {
            Log.e(TAG, "get history:" + e.getLocalizedMessage());
        }

    }

    /**
     * Reports an empty list to the listener at once.
     */
    public void clearSearchHistory() {
        SharedPreferences sp = context.getSharedPreferences("search", Context.MODE_PRIVATE);
        sp.edit().putString("history", "[]").apply();
        ArrayList<History> arr = new ArrayList<>();
        mTaskListener.onTaskComplete(SearchType.HISTORY, arr);
    }


    /**
     * One instance serves one request, since AsyncTask allows execute only once. Its params are a
     * SearchType and, for every type but TOP_KEYWORD, a single string.
     */
    public class SearchAsyncTask extends AsyncTask<Object, Integer, Object> {

        SearchTaskResponse delegate;

        SearchType searchType;
        /**
         * The string passed with the request, null for TOP_KEYWORD; parseSuggestion copies it into
         * each Suggest as its input.
         */
        String inputText;

        public SearchAsyncTask(SearchTaskResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Must be set first, since getSearchApi switches on it.
            searchType = (SearchType) params[0];
            Object resultArr = null;
            HttpURLConnection connection = null;
            try {
                String url;
                if (params.length > 1) {
                    url = getSearchApi(params[1]);
                } else {
                    url = getSearchApi();
                }

                if (params.length > 1) {
                    inputText = (String) params[1];
                }

                URL ticketURL = new URL(url);
                connection = (HttpURLConnection) ticketURL.openConnection();
                connection.setRequestMethod("GET");
                // Both limits are 20 seconds.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.connect();
                // A non-200 reply returns null, which onPostExecute passes to the listener.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                String jsonStr = Tools.streamToString(connection.getInputStream());
                resultArr = parseJson(jsonStr);

            } catch (Exception e) {
                // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so on an exception the listener gets no call.
                cancel(true);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return resultArr;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            delegate.onTaskComplete(this.searchType, result);
        }

        private Object parseJson(String jsonStr) {
            Object resultArr;
            switch (searchType) {
                case SUGGEST:
                    resultArr = parseSuggestion(jsonStr);
                    break;

                case TOP_KEYWORD:
                    resultArr = parseTopKeyword(jsonStr);
                    break;


                // KEYWORD, CONTRIBUTOR, PUBLISHER and PAGINATION all go to
                // MooBookV2.parseBookItemV2.
                default:
                    Log.d(TAG, jsonStr);
                    resultArr = MooBookV2.parseBookItemV2(jsonStr);
                    break;
            }
            return resultArr;
        }

        /**
         * Returns the empty string for HISTORY, which makes new URL fail in doInBackground.
         */
        public String getSearchApi(Object... params) throws Exception {
            String api = "";
            String suggest;
            if (params.length > 0) {
                suggest = (String) params[0];
            } else {
                suggest = "";
            }
            String uid;
            Log.d(TAG, "getSearchApi: " + this.searchType);
            switch (searchType) {
                // Only SUGGEST and KEYWORD URL-encode the text; CONTRIBUTOR and PUBLISHER put the
                // id in as passed.
                case SUGGEST:
                    suggest = URLEncoder.encode(suggest, "UTF-8");
                    uid = "YOUR_SEARCH_APP_ID";
                    api = String.format(BratatroApi.API_GET_SEARCH_SUGGEST, uid, suggest);
                    break;

                case TOP_KEYWORD:
                    uid = "YOUR_SEARCH_APP_ID";
                    api = String.format(BratatroApi.API_GET_SEARCH_TOP_KEYWORD, uid);
                    break;

                case KEYWORD:
                    suggest = URLEncoder.encode(suggest, "UTF-8");
                    uid = "YOUR_SEARCH_APP_ID";
                    api = String.format(BratatroApi.API_GET_SEARCH_KEYWORD, uid, suggest);
                    break;

                case CONTRIBUTOR:
                    uid = "YOUR_SEARCH_APP_ID";
                    // The id comes before uid here, the reverse of the SUGGEST and KEYWORD
                    // formats.
                    api = String.format(BratatroApi.API_GET_SEARCH_CONTRIBUTOR, suggest, uid);
                    break;

                case PUBLISHER:
                    uid = "YOUR_SEARCH_APP_ID";
                    api = String.format(BratatroApi.API_GET_SEARCH_PUBLISHER, suggest, uid);
                    break;

                case PAGINATION:
                    api = suggest;
                    break;
            }
            return api;
        }

        /**
         * Errors are swallowed, so the list holds the entries read before the first bad one, or is
         * empty if the body isn't a JSON array.
         */
        private ArrayList<Suggest> parseSuggestion(String jsonStr) {
            ArrayList<Suggest> arr = new ArrayList<>();
            try {
                JSONArray suggestJSON = new JSONArray(jsonStr);
                for (int i = 0; i < suggestJSON.length(); i++) {
                    JSONObject object = suggestJSON.getJSONObject(i);
                    Suggest suggest = new Suggest(inputText, object.getString("id"), object.getString("type"), object.getString("value"));
                    arr.add(suggest);
                }
            } catch (Exception e) {
            }
            return arr;
        }

        private ArrayList<TopKeyword> parseTopKeyword(String jsonStr) {
            ArrayList<TopKeyword> arr = new ArrayList<>();
            try {
                JSONArray topKeywordJSON = new JSONArray(jsonStr);
                // Reads at most five; with three entries, getString(3) throws and the three
                // already read are returned.
                for (int i = 0; i < 5; i++) {
                    TopKeyword topKeyword = new TopKeyword(topKeywordJSON.getString(i));
                    arr.add(topKeyword);
                }
            } catch (Exception e) {

            }
            Log.d(TAG, "parseTopKeyword: " + arr.size());
            return arr;
        }
    }

    /**
     * Inner, not static, so an instance needs an enclosing MooSearch; the same holds for History
     * and TopKeyword.
     */
    public class Suggest {
        public String input;
        public String id;
        public String type;
        public String value;

        public Suggest(String input, String id, String type, String value) {
            this.input = input;
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Mirrors one stored history entry's id, type and value.
     */
    public class History {
        public String id;
        public String type;
        public String value;

        public History(String id, String type, String value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    public class TopKeyword {
        public String word;

        public TopKeyword(String word) {
            this.word = word;
        }
    }
}
