package com.bratatro.mooreader.Managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePutReading;
import com.bratatro.mooreader.AsyncTasks.LoginTask;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskPutReading;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooReadingPing;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.Data.DocumentAllData;
import com.bratatro.mooreader.DataBaseTables.DBConstants_USER_DOCUMENTS;
import com.bratatro.mooreader.ReaderActivity;
import com.bratatro.mooreader.Utils.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONObject;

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
     * Uploads the pending reading pings (MooDefine.UPLOAD_FROM_LIBRARY_SYNC), then brings the
     * library: the first sync takes all of it, the later ones what changed since the last. Runs
     * the requests on the calling thread: call it off the UI thread. False when the bookstore
     * can't be reached; what was stored before stays.
     */
    public boolean syncLibrary(Context context) {
        String token = MooUserManager.getAccessToken();
        dbHelper = new DBHelper(context);
        try {
            uploadPings(token);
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
                DBConstants_USER_DOCUMENTS.deleteByUser(dbHelper.getWritableDatabase(), MooUserManager.getInstance().UserId);
                for (DocumentAllData.ItemsBean item : documents.getItems()) {
                    DBConstants_USER_DOCUMENTS.insert(dbHelper.getWritableDatabase(), MooUserManager.getInstance().UserId, item);
                }
            }
            if (libraryManager.checkForeverShouldUpdate()) {
                String forever = get(String.format(BratatroApi.API_GET_FOREVER_FULL, token));
                // parseForever adds to the list it stores, so the sets loaded before go first
                MooLibraryManager.foreverSetsList.clear();
                libraryManager.parseForever(forever);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // the body of a GET the bookstore answered
    private static String get(String url) throws IOException {
        String body = Tools.get(url);
        if (body == null) throw new IOException(url);
        return body;
    }

    // ===== The reader: its open book's pings, bookmarks, highlights and reading state =====

    private ReaderActivity readerActivity;
    private DBHelper dbHelper;
    private static final String TAG = "MooSyncManager";
    // Kept by the reader: the client id sent with a reading's PUT.
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public void initReaderActivity(ReaderActivity activity) {
        readerActivity = activity;
        dbHelper = new DBHelper(activity);
    }

    /**
     * Uploads what the reader stored since the last sync (pings, new and deleted bookmarks and
     * highlights of the open book), then takes the book's bookmarks and highlights from the server
     * and shows them; a bookmark or highlight the server numbered gets its id in the open pages.
     */
    public void backgroundSync(int mode) {
        final MooBookItem book = MooDataManager.transBookItem;
        final ReaderActivity activity = readerActivity;
        if (book == null || activity == null || mode != MooDefine.BACKGROUND_SYNC) return;
        new Thread() {
            public void run() {
                final String token = MooUserManager.AccessToken;
                uploadPings(token);
                final ArrayList<String[]> bookmarkIds = uploadMarks(book, token, "USER_BOOKMARKS", "DATA_STATE", "BOOKMARK_ID", BratatroApi.API_GET_BOOKMARKS, "bookmark",
                        "LOCATOR_CFI, LOCATOR_TITLE, CONTENT, POSITION, LOCATOR_SPINE", new String[]{"location", "title", "content", "position", "spine_index"});
                final ArrayList<String[]> highlightIds = uploadMarks(book, token, "USER_HILITES", "UPDATE_MARK", "HILITE_ID", BratatroApi.API_GET_HIGHLIGHTS, "highlight",
                        "MARK_CFI, CONTENT, ANNOTATION, MARK_SPINE, POSITION", new String[]{"location", "content", "annotation", "spine_index", "position"});

                MooLibraryManager library = MooLibraryManager.getInstance();
                String next = String.format(BratatroApi.API_GET_HIGHLIGHTS, book.READING_ID, token);
                while (next != null && !next.equals("")) next = library.parseGetHighLights(Tools.get(next), book);
                next = String.format(BratatroApi.API_GET_BOOKMARKS, book.READING_ID, token);
                while (next != null && !next.equals("")) next = library.parseGetBookmark(Tools.get(next), book);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        for (String[] id : bookmarkIds) activity.updateBookmarkID(book.READING_ID, Integer.parseInt(id[0]), id[1], id[2]);
                        for (String[] id : highlightIds) activity.updateHighlightID(book.READING_ID, Integer.parseInt(id[0]), id[1], id[2]);
                        activity.updateUserBookmark();
                        activity.updateUserHighlight();
                    }
                });
            }
        }.start();
    }

    private void uploadPings(String token) {
        MooSystemManager system = MooSystemManager.getInstance();
        system.loadUserReadingPing();
        for (MooReadingPing ping : new ArrayList<MooReadingPing>(system.copyReadingPingList)) {
            JSONObject reply = LoginTask.postForm(String.format(BratatroApi.API_POST_PINGS, ping.READING_ID, token),
                    "ping[progress]", String.valueOf(ping.PING_PROGRESS), "ping[duration]", String.valueOf(ping.PING_DURATION),
                    "ping[location]", ping.PING_CFI, "ping[started_at]", ping.START_UTC_TIME, "ping[user_agent]", system.getUserAgent());
            if (libraryManager.parsePostStatus(String.valueOf(reply)) == HttpURLConnection.HTTP_CREATED) {
                ContentValues values = new ContentValues();
                values.put("DATA_STATE", MooDefine.DATA_STATE_NONE);
                dbHelper.getWritableDatabase().update("READING_PINGS", values, "PING_ID = ?", new String[]{ping.PING_ID});
            }
        }
        system.copyReadingPingList.clear();
    }

    /**
     * POSTs the book's rows marked DATA_STATE_APPEND (the server's id replaces the local one) and
     * DELETEs those marked DATA_STATE_REMOVE. Returns {spine, old id, new id} of each new row.
     */
    private ArrayList<String[]> uploadMarks(MooBookItem book, String token, String table, String state, String idColumn,
                                            String listURL, String name, String columns, String[] fields) {
        ArrayList<String[]> changed = new ArrayList<String[]>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] where = new String[]{String.valueOf(MooUserManager.UserId), book.READING_ID};
        Cursor cursor = db.rawQuery("select " + idColumn + ", " + state + ", " + columns + " from " + table
                + " where USER_ID = ? and READING_ID = ? and " + state + " in (" + MooDefine.DATA_STATE_APPEND + "," + MooDefine.DATA_STATE_REMOVE + ")", where);
        String url = String.format(listURL, book.READING_ID, token);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            if (cursor.getInt(1) == MooDefine.DATA_STATE_REMOVE) {
                // only rows the server numbered are marked for deletion
                JSONObject reply = Tools.requestJson("DELETE", url.replaceFirst("\\?", "/" + id + "?"), null);
                if (reply != null && reply.optInt("status") == HttpURLConnection.HTTP_OK) db.delete(table, idColumn + " = ?", new String[]{id});
                continue;
            }
            String[] pairs = new String[2 * fields.length];
            for (int i = 0; i < fields.length; i++) {
                pairs[2 * i] = name + "[" + fields[i] + "]";
                pairs[2 * i + 1] = String.valueOf(cursor.getString(i + 2));
                // a highlight saved without a note holds the text "null": it goes as no note
                if (fields[i].equals("annotation") && pairs[2 * i + 1].equals("null")) pairs[2 * i + 1] = "";
            }
            try {
                JSONObject reply = LoginTask.postForm(url, pairs);
                if (reply.getInt("status") != HttpURLConnection.HTTP_CREATED) continue;
                String newId = reply.getJSONObject(name).get("id").toString();
                ContentValues update = new ContentValues();
                update.put(idColumn, newId);
                update.put(state, MooDefine.DATA_STATE_NONE);
                db.update(table, update, idColumn + " = ?", new String[]{id});
                int spine = cursor.getInt(2 + java.util.Arrays.asList(fields).indexOf("spine_index"));
                changed.add(new String[]{String.valueOf(spine), id, newId});
            } catch (Exception e) {
                if (MooDefine.DEBUG) Log.e(TAG, "upload " + name + " failed: " + e.getMessage());
            }
        }
        cursor.close();
        return changed;
    }

    /**
     * Sends the reading's state: mode MooDefine.PUT_READING_FINISHED marks it finished now (the
     * reply's end time and duration go to the reader), PUT_READING_RATING sends rating and remark.
     */
    public void putReading(final MooBookItem book, final int mode) {
        mooAsyncTaskPutReading task = new mooAsyncTaskPutReading(new mooAsyncResponsePutReading() {
            @Override
            public void onTaskComplete(String result) {
                if (result == null || mode != MooDefine.PUT_READING_FINISHED || readerActivity == null) return;
                try {
                    JSONObject reading = new JSONObject(result).getJSONObject("reading");
                    readerActivity.updateBookReading(reading.optString("ended_at", ""), reading.optInt("duration", 0));
                } catch (Exception e) {
                    if (MooDefine.DEBUG) Log.e(TAG, "put reading reply: " + result);
                }
            }
        });
        task.execute(BratatroApi.API_PUT_READING, book, CLIENT_ID, MooUserManager.AccessToken, MooSystemManager.currentTime(), mode);
    }

    public void clear() {
        readerActivity = null;
    }

    // ===== end of the reader's part =====
}
