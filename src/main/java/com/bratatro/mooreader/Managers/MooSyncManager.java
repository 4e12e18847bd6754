package com.bratatro.mooreader.Managers;

import android.content.Context;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.Data.DocumentAllData;
import com.bratatro.mooreader.DataBaseTables.DBConstants_USER_DOCUMENTS;
import com.bratatro.mooreader.Utils.Tools;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Brings the user's library from the bookstore into the local database: books, tags, readings,
 * documents and forever sets. The parsing and storing are MooLibraryManager's.
 */
public class MooSyncManager {

    private static final MooSyncManager instance = new MooSyncManager();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();

    public static MooSyncManager getInstance() {
        return instance;
    }

    /**
     * The first sync takes the whole library, the later ones what changed since the last. Runs
     * the requests on the calling thread: call it off the UI thread. False when the bookstore
     * can't be reached; what was stored before stays.
     */
    public boolean syncLibrary(Context context) {
        String token = MooUserManager.getAccessToken();
        try {
            if (!libraryManager.checkUserLibraryItemsSynchronized()) {
                libraryManager.parseUserLibraryItemFromJSON(get(String.format(BratatroApi.API_GET_LIBRARY, token)));
                libraryManager.updateUserFirstSyncInfo();
            } else {
                String since = URLEncoder.encode(MooLibraryManager.lastSyncTime, "UTF-8");
                libraryManager.parseLastSyncLibraryItems(get(String.format(BratatroApi.API_GET_LIBRARY_SINCE, since, token)));
                libraryManager.updateSyncTime();
            }
            libraryManager.parseLibraryTags(get(String.format(BratatroApi.API_GET_TAGS, token)));
            String next = String.format(BratatroApi.API_GET_READINGS, token);
            while (!next.equals("")) {
                next = libraryManager.parseReading(get(next));
            }
            DocumentAllData documents = new Gson().fromJson(get(String.format(BratatroApi.API_GET_DOCUMENTS, token)), DocumentAllData.class);
            if (documents.status == 200) {
                DBHelper dbHelper = new DBHelper(context);
                DBConstants_USER_DOCUMENTS.deleteByUser(dbHelper.getWritableDatabase(), MooUserManager.getInstance().UserId);
                for (DocumentAllData.ItemsBean item : documents.getItems()) {
                    DBConstants_USER_DOCUMENTS.insert(dbHelper.getWritableDatabase(), MooUserManager.getInstance().UserId, item);
                }
            }
            if (libraryManager.checkForeverShouldUpdate()) {
                // parseForever adds to the list it stores, so the sets loaded before go first
                MooLibraryManager.foreverSetsList.clear();
                libraryManager.parseForever(get(String.format(BratatroApi.API_GET_FOREVER_FULL, token)));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // the body of a GET that answers 200
    static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered " + conn.getResponseCode());
        }
        return Tools.streamToString(conn.getInputStream());
    }
}
