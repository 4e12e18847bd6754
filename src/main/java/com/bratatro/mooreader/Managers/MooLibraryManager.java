/*
 * Keeps one shared library state for the app and moves it between server JSON, the SQLite tables
 * reached through DBHelper, and static in-memory lists. Parsers fill the lists with books,
 * readings, tags, forever sets and books, highlights, bookmarks, nav points and spine weights.
 * Update methods then delete the old rows for the user, book or reading and insert the new ones,
 * mostly inside one transaction, and load methods rebuild the display lists from the tables. Every
 * query is keyed on currentUser.UserId, so initMooLibraryManager and then loadCurrentUser must run
 * first. Paged parsers append across calls and write only when the returned next URL is empty.
 */
package com.bratatro.mooreader.Managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookWeights;
import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooForeverBooks;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooLibraryItem;
import com.bratatro.mooreader.Classes.MooNavPoints;
import com.bratatro.mooreader.Classes.MooReading;
import com.bratatro.mooreader.Classes.MooTags;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.DataBaseTables.DBConstants_USER_READING;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton: the one instance is built when the class loads and is reached through
 * getInstance. The lists, the preview paths and the filter indexes are static, so any code that
 * reads them directly sees the same values this class writes.
 */
public class MooLibraryManager {

    /*------ Manager ------*/
    private Context context;
    /**
     * Set in initMooLibraryManager and null until then.
     */
    private MooStringManager mooString;
    /**
     * The signed-in or default user. Its UserId scopes every query here, and its path fields build
     * the cover, epub and book file names. It is set in initMooLibraryManager and filled by
     * loadCurrentUser.
     */
    private MooUserManager currentUser;
    /**
     * Shared singleton, read through getInstance when this manager is built.
     */
    private MooDefine define = MooDefine.getInstance();
    /**
     * Supplies the Android ID, the current time, the time checks used for forever books, and
     * recursive folder deletion for the preview tree.
     */
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    /**
     * Used only by deleteBookFile, for the recursive removal of a book folder.
     */
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    /*------ Database ------*/
    private DBHelper dbHelper;
    private static final String TAG = "MooLibraryManager";
    /*-------- Preview Path ----------*/
    public static String PreviewRootPath;
    /**
     * These preview paths, like PreviewRootPath above, are relative to context.getFilesDir(). They
     * stay null until createTempAndPreviewFiles, or the matching single create method, assigns
     * them.
     */
    public static String PreviewBookPath;
    public static String PreviewBookCoverPath;
    public static String PreviewEpubPath;

    /*-------- Book Library ----------*/
    public static ArrayList<MooLibraryItem> bookLibraryItemList = new ArrayList<MooLibraryItem>();
    /**
     * Readings parsed from the server wait here until they are written. parseReading and
     * parseForever append across pages, while parseUserLibraryItemFromJSON, parsePostReading and
     * parseGetReading clear the list first, so these flows must not overlap.
     */
    public static ArrayList<MooReading> readingInfoList = new ArrayList<MooReading>();
    /**
     * Filled by parseLastSyncLibraryItems: update and download items go to the update pair of
     * lists, archive items to the delete pair. Each item adds one entry to both lists of its pair,
     * so the lists of a pair stay the same length.
     */
    public static ArrayList<MooLibraryItem> updateBookLibraryItemList = new ArrayList<MooLibraryItem>();
    public static ArrayList<MooReading> updateReadingInfoList = new ArrayList<MooReading>();
    public static ArrayList<MooLibraryItem> deleteBookLibraryItemList = new ArrayList<MooLibraryItem>();
    public static ArrayList<MooReading> deleteReadingInfoList = new ArrayList<MooReading>();
    /**
     * Bookmarks gathered page by page by parseGetBookmark. They are cleared only after a
     * successful write, so entries from a failed run stay here.
     */
    public static ArrayList<MooBookmark> bookmarkList = new ArrayList<MooBookmark>();
    /**
     * Highlights gathered page by page by parseGetHighLights. They are cleared only after a
     * successful write, by insertHighLights and again by its caller.
     */
    public static ArrayList<MooHighLights> highLightsList = new ArrayList<MooHighLights>();
    /**
     * Cleared by initLibraryAllList. parseGetNavPoints builds its own local list instead of
     * filling this one.
     */
    public static ArrayList<MooNavPoints> navPointsList = new ArrayList<MooNavPoints>();
    /**
     * Distinct BOOK_IDs of the user's USER_BOOKS rows, rebuilt by loadAllBookID.
     */
    public static ArrayList<String> bookIDList = new ArrayList<String>();
    /**
     * Distinct BOOK_TAGS of the current forever set, with the two fixed labels from
     * loadForeverBookTags at the front.
     */
    public static ArrayList<String> bookForeverTagList = new ArrayList<String>();
    /**
     * Rows shown in the library, rebuilt on every call of loadUserLibraryItems. In forever mode
     * books are filtered there by subscription and time before they are added.
     */
    public static ArrayList<MooBookItem> bookItemList = new ArrayList<MooBookItem>();
    public static ArrayList<MooBookItem> documentbookItemList = new ArrayList<MooBookItem>();
    /**
     * User tags. filterTagIndex and getTagAllPosition index into this list, so loadBookTags must
     * run before loadLibraryOption or getFilterTagSQLCommand.
     */
    public static ArrayList<MooTags> bookTagsList = new ArrayList<MooTags>();
    /**
     * Forever sets. foreverSetIndex indexes into this list, and loadUserLibraryItems reads that
     * entry for every row in forever mode.
     */
    public static ArrayList<MooForeverSets> foreverSetsList = new ArrayList<MooForeverSets>();
    /**
     * Each map holds the keys tag and private for one distinct pair found by
     * loadUserBookTagsFromDB.
     */
    public static ArrayList<HashMap<String, String>> bookTagHashMap = new ArrayList<HashMap<String, String>>();
    public static ArrayList<MooBookWeights> bookWeightsList = new ArrayList<MooBookWeights>();
    public static ArrayList<MooBookItem> documentAllData = new ArrayList<MooBookItem>();
    /**
     * Chooses the ORDER BY clause in getOrderColumnNameByIndex: 1 sorts by the last position
     * update, and any other value sorts by SORT or ITEM_ID descending.
     */
    public static int orderIndex = 0;
    /**
     * Loaded from USER_OPTION by loadLibraryOption and saved by updateUserLibraryOption, together
     * with filterRowIndex.
     */
    public static int filterSectionIndex = 0;
    public static int filterRowIndex = 0;
    /**
     * TAG_ID of the chosen tag. loadLibraryOption turns it into filterTagIndex, falling back to
     * the position of the tag whose TAG_ID is all.
     */
    public static String filterTag = "";
    /**
     * Index into bookTagsList used by getFilterTagSQLCommand. It must stay below the list size.
     */
    public static int filterTagIndex = 0;
    /**
     * Last sync time from USER_OPTION. loadLibraryOption turns a null column into an empty string,
     * but loadLastSyncTime and checkUserLibraryItemsSynchronized assign the column as read, so it
     * can be null after them.
     */
    public static String lastSyncTime = "";
    public static int gridOrList = 0;
    /**
     * COUNT of the tag whose TAG_ID is all, set by parseLibraryTags.
     */
    public static int tagAllCount = 0;
    /**
     * Switches the library between FOREVER_BOOKS and USER_BOOKS. It changes the SQL that is built,
     * the cursor column indexes that are read, and the default sort column. It is persisted as
     * IS_FOREVER.
     */
    public Boolean isForeverLibrary = false;
    /**
     * Set by loadForeverSet from the LAST_SYNC_TIME column.
     */
    public String foreverLastSyncTime = "";
    /**
     * SET_ID of the chosen forever set. loadLibraryOption turns it into foreverSetIndex, and
     * loadForeverBookTags filters by it.
     */
    public String foreverSetID;
    /**
     * Keeps its previous value, which is 0 at start, when loadLibraryOption finds no set whose
     * SET_ID equals foreverSetID.
     */
    public int foreverSetIndex;
    /**
     * Both flags are set only by synchronizeLibraryItemsIfNeed, and librarySynchronized is false
     * after every call of it.
     */
    public Boolean firstSynchronization;
    public Boolean librarySynchronized;

    /*-------- Library Instance --------*/
    private static MooLibraryManager instance = new MooLibraryManager();

    /*
       Func：
          Constructor
       Input：
          null
       Output：
          null
    */
    private MooLibraryManager(){};

    /*
       Func：
          Escape a value for use inside a single-quoted SQL literal
       Input：
          String
       Output：
          String
    */
    private static String escapeSqlValue(String value) {
        // Doubling each single quote keeps the value inside one SQL literal, so a'b becomes a''b.
        // String.valueOf turns null into the text null, so a null ID is matched as that word
        // instead of failing.
        return String.valueOf(value).replace("'", "''");
    }

    /*
       Func：
         get MooLibraryManager's Instance
       Input：
         null
       Output：
         MooLibraryManager
    */
    public static MooLibraryManager getInstance(){
        // The instance exists from class load, but it cannot do any database work until
        // initMooLibraryManager has run.
        return instance;
    }

    /*
       Func：
          Init MooLibraryManager
       Input：
          Context
       Output：
          null
    */
    public void initMooLibraryManager(Context context){
        // Must run before any other method: dbHelper and currentUser are null until this method
        // sets them.
        this.context = context;
        mooString = MooStringManager.getInstance();
        // The string and user managers are initialised with the same context as this manager.
        mooString.initMoo(context);
        currentUser = MooUserManager.getInstance();
        currentUser.initMooUserManager(context);
        // A new DBHelper is made on each call. All later reads and writes go through it, and its
        // writable database carries the transactions begun in this class.
        dbHelper = new DBHelper(context);
    }

    /*
     Func：
        Init Library All List
     Input：
        null
     Output：
        null
    */
    public void initLibraryAllList(){
        // Empties the working lists. bookForeverTagList, bookWeightsList, documentAllData, the
        // filter fields and the forever fields keep their contents.
        bookLibraryItemList.clear();
        readingInfoList.clear();
        updateBookLibraryItemList.clear();
        updateReadingInfoList.clear();
        deleteBookLibraryItemList.clear();
        deleteReadingInfoList.clear();
        bookmarkList.clear();
        highLightsList.clear();
        navPointsList.clear();
        bookIDList.clear();
        bookItemList.clear();
        bookTagHashMap.clear();
        bookTagsList.clear();
        foreverSetsList.clear();
        documentbookItemList.clear();
    }

    /*
      Func：
        Load Current User
      Input:
        null
      Output：
        null
    */
    public void loadCurrentUser(){
        // There is no WHERE clause, so every USER_BASE row is read and the user fields end up
        // holding the last row.
        String SQLCommand = "SELECT USER_ID, USER_NAME, AT_VALUE, AC_VALUE, FULL_NAME, NICK_NAME, EMAIL_ADDRESS from USER_BASE ";
        // Set before the query, so the device ID is filled even when reading the table fails.
        currentUser.DeviceID = systemManager.getAndroidID();
        try{
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, null);
            // Reset before reading so that an empty table leaves the default user in place; the
            // isDefaultUser check below relies on that.
            currentUser.resetToDefaultUser();
            while (cusor.moveToNext()){
                currentUser.UserId = cusor.getString(0);
                currentUser.UserName = cusor.getString(1);
                currentUser.AccessToken = cusor.getString(2);
                currentUser.AuthCode = cusor.getString(3);
                currentUser.FullName = cusor.getString(4);
                currentUser.NickName = cusor.getString(5);
                currentUser.EmailAdress = cusor.getString(6);
            }
            cusor.close();

            // if not logged in yet, copy the default user resources
            if (currentUser.isDefaultUser()) {
                // Only a default user, meaning no USER_BASE row was read, gets the default
                // resources copied.
                currentUser.copyDefaultResources();
            }

            // create user files path
            currentUser.createUserFolder();

            // insert default user option if necessary
            currentUser.insertDefaultUserOptionIfNeeded();

        }catch (Exception ex) {
            // A failure in any step, including the folder and option steps after the query, is
            // reported through CLManager with the SQLite message, and the stack trace is printed.
            CLManager clManager = new CLManager();
            clManager.message(
              "Moo: [Database Error] Error on loading USER_BASE----" +  String.format("SQLite/%s", ex.getLocalizedMessage()));
            ex.printStackTrace();
            if(MooDefine.DEBUG) {
                Log.e(TAG, "[Database Error] Error on loading USER_BASE");
            }

        }
    }

    /*
       Func：
           Create Temp And Preview Folder
       Input：
           null
       Output：
           null
    */
    public void createTempAndPreviewFiles() {

        // Order matters: createPreviewRootPath deletes the whole preview tree, so it must run
        // before the book, cover and epub folders are created.
        createTempFile();
        createPreviewRootPath();
        createPreviewBookPath();
        createPreviewBookCoverPath();
        createPreviewEpubPath();
    }

    /*
       Func：
           Create Temp File in File Path
       Input：
           null
       Output：
           null
    */
    public void createTempFile() {
        // Empties the temp folder under the app's files directory and makes sure it exists
        // afterwards.
        File rootFolder = context.getFilesDir();
        String tempPath = "temp";
        File mainPath = new File(rootFolder, tempPath);
        if (mainPath.exists()) {
            // Only direct children are deleted. File.delete fails on a non-empty subfolder, so
            // such a folder stays.
            String[] filesPath = mainPath.list();
            for (int index = 0; index < filesPath.length; index ++) {
                String fileName = filesPath[index];
                File file = new File(mainPath, fileName);
                file.delete();
            }
        }
        // mkdirs does nothing when the folder already exists, so this line is needed only when the
        // folder was absent.
        mainPath.mkdirs();
    }

    /*
        Func：
            Create Preview Root Folder
        Input：
            null
        Output：
            null
    */
    public void createPreviewRootPath() {
        // The path is relative and resolved against getFilesDir, here and in the sibling methods.
        PreviewRootPath = "preview";
        File mainPath = new File(context.getFilesDir(), PreviewRootPath);

        // delete all preview folders from last time
        systemManager.deleteRecursive(mainPath);

        // make root directory
        if (!mainPath.exists()) {
            mainPath.mkdirs();
        }
    }

    /*
       Func：
           Create Preview Book Folder
       Input：
           null
       Output：
           null
    */
    public void createPreviewBookPath() {
        // preview/book sits under the root that was just recreated. mkdirs also builds any missing
        // parent folders.
        PreviewBookPath = "preview/book";
        File mainPath = new File(context.getFilesDir(), PreviewBookPath);
        if (!mainPath.exists()) {
            mainPath.mkdirs();
        }
    }

    /*
        Func：
            Create Preview Book Cover Folder
        Input：
            null
        Output：
            null
    */
    public void createPreviewBookCoverPath() {
        // The cover folder is nested in preview/book, and mkdirs creates both levels if the book
        // folder is missing.
        PreviewBookCoverPath = "preview/book/cover";
        File coverPath = new File(context.getFilesDir(), PreviewBookCoverPath);
        if (!coverPath.exists()) {
            coverPath.mkdirs();
        }
    }

    /*

      Func：
            Create Preview Book Epub Folder
      Input：
            null
      Output：
            null
    */
    public void createPreviewEpubPath() {
        // The epub folder is a sibling of preview/book under the same root.
        PreviewEpubPath = "preview/epub";
        File mainPath = new File(context.getFilesDir(), PreviewEpubPath);
        if (!mainPath.exists()) {
            mainPath.mkdirs();
        }
    }

    /*
       Func：
           get Central User Library Items From Server
       Input：
           String：
               Central User Library JSON
       Output：
           null
    */
    public void parseUserLibraryItemFromJSON(String JSON) {

        // A null JSON does nothing, and the lists and tables stay as they were.
        if (JSON != null) {
            try {
                JSONObject jobj = new JSONObject(JSON);
                JSONArray jsonArray = jobj.getJSONArray("items");

                // Clearing here makes the lists hold only this response, which
                // synchronizeUserLibraryItems then writes as the user's whole library.
                bookLibraryItemList.clear();
                readingInfoList.clear();

                // loop book items and insert as records into MooLibrary
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jobjItem = jsonArray.getJSONObject(i);

                    MooLibraryItem mooGetLibraryClass = new MooLibraryItem();

                    // action and tags are read for every item, so an item missing either key
                    // aborts the whole parse in the outer catch.
                    mooGetLibraryClass.Action = jobjItem.getString("action");
                    mooGetLibraryClass.Tags = jobjItem.getString("tags");

                    // Action = archive : skipped
                    // Action = download or update : added to the library list

                    if (!mooGetLibraryClass.Action.equals("archive")) {

                        // A missing library or book key throws JSONException. The loop then ends
                        // in the outer catch with the lists half filled and nothing written.
                        JSONObject jobjLibrary = jobjItem.getJSONObject("library_item");
                        mooGetLibraryClass.ID = jobjLibrary.getInt("id");
                        // file_size is read with getInt and then widened to double, so any
                        // fraction in the JSON is lost before storage.
                        mooGetLibraryClass.FileSize = new Integer(jobjLibrary.getInt("file_size")).doubleValue();
                        JSONObject jobjBook = jobjLibrary.getJSONObject("book");
                        mooGetLibraryClass.BookID = jobjBook.getString("id");
                        mooGetLibraryClass.BookTitle = jobjBook.getString("title");
                        mooGetLibraryClass.BookAuthor = jobjBook.getString("author");
                        mooGetLibraryClass.BookPublisher = jobjBook.getString("publisher");
                        mooGetLibraryClass.BookPermalink = jobjBook.getString("permalink");
                        mooGetLibraryClass.BookPermalinkURL = jobjBook.getString("permalink_url");
                        mooGetLibraryClass.BookCoverURL = jobjBook.getString("cover_url");
                        // The 18x flag is required: a book without it aborts the parse like any
                        // other missing book key.
                        mooGetLibraryClass.IS_18X = jobjBook.getBoolean("18x");

                        // load reading info to library item if data exists
                        try {

                            // retrieve reading info
                            JSONObject jobjReading = jobjLibrary.getJSONObject("reading");
                            // The reading is optional. If it or any of its keys is missing, the
                            // inner catch skips only the reading, and the book is still added
                            // below.
                            MooReading mooGetReading = new MooReading();
                            mooGetReading.BOOK_ID = mooGetLibraryClass.BookID;
                            // The numeric id is kept as text, the same string form that the delete
                            // and insert helpers bind as READING_ID.
                            mooGetReading.READING_ID = Integer.toString(jobjReading.getInt("id"));
                            mooGetReading.STATE = jobjReading.getString("state");
                            // PRIVATE is stored as the text true or false, not as a number.
                            mooGetReading.PRIVATE = Boolean.toString(jobjReading.getBoolean("private"));
                            mooGetReading.STARTED_AT = jobjReading.getString("started_at");
                            mooGetReading.TOUCHED_AT = jobjReading.getString("touched_at");
                            mooGetReading.ENDED_AT = jobjReading.getString("ended_at");
                            mooGetReading.DURATION = jobjReading.getInt("duration");
                            // progress and position arrive as doubles and are narrowed to float.
                            mooGetReading.PROGRESS = new Double(jobjReading.getDouble("progress")).floatValue();
                            mooGetReading.PERMALINK_URL = jobjReading.getString("permalink_url");
                            mooGetReading.COMMENTS_COUNT = jobjReading.getInt("comments_count");
                            mooGetReading.HIGHLIGHTS_COUNT = jobjReading.getInt("highlights_count");
                            mooGetReading.POSITION = new Double(jobjReading.getDouble("position")).floatValue();
                            mooGetReading.POSITION_UPDATE_AT = jobjReading.getString("position_updated_at");
                            mooGetReading.LOCATION_CFI = jobjReading.getString("location");
                            mooGetReading.RATING = jobjReading.getInt("rating");

                            // Readings are tied to books only through BOOK_ID, so readingInfoList
                            // can hold fewer entries than bookLibraryItemList.
                            readingInfoList.add(mooGetReading);
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                            if(MooDefine.DEBUG) {
                                Log.d(TAG, "No Reding Info for " + mooGetLibraryClass.BookTitle);
                            }
                        }

                        if(MooDefine.DEBUG) {
                            Log.d(TAG, "[Book Sync] Download Book : " + mooGetLibraryClass.BookTitle);
                        }

                        // add library item to list
                        bookLibraryItemList.add(mooGetLibraryClass);
                    }
                }

                if(MooDefine.DEBUG) {
                    Log.d(TAG, "[Book Sync] Reading Size: " + readingInfoList.size());
                }

                if(MooDefine.DEBUG) {
                    Log.d(TAG, "[Book Sync] Book Size: " + bookLibraryItemList.size());
                }

                // The status is checked after parsing. Any status other than 200 leaves the parsed
                // lists in memory but writes nothing to the tables.
                if (jobj.getInt("status") == 200) {
                    // write the parsed items and readings to database
                    if (synchronizeUserLibraryItems()) {

                        if(MooDefine.DEBUG) {
                            Log.d(TAG, "[Synchronize] Synchronize 1st Done");
                        }
                    }
                    else {

                        if(MooDefine.DEBUG) {
                            Log.e(TAG, "[Synchronize Error] Synchronize 1st Error");
                        }
                    }
                }
                else {
                    if(MooDefine.DEBUG) {
                        Log.e(TAG, "[Download User Library Error] Didn't get full libtrary item JSON");
                    }
                }

            }
            catch (JSONException ex) {
                ex.printStackTrace();;

                if(MooDefine.DEBUG) {
                    Log.e(TAG, "[Download User Library Error] Didn't get full libtrary item JSON");
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /*
       Func：
           Parse The different reading information and insert into reading info list.
       Input：
           String :
               The book need update reading information
       Output：
           String: Reading Next URL
    */
    public String parseReading(String JSON){

        // Empty means the last page. A paging caller keeps requesting the returned URL until it
        // gets an empty string back.
        String nextURL = "";

        try {
            JSONObject jobj = new JSONObject(JSON);

            // A missing items array throws straight to the catch and returns an empty string,
            // which a paging caller treats as the end.
            JSONArray jsonArray = jobj.getJSONArray("items");

            // Check has next url
            try {
                // If pagination or its next key is missing, nextURL stays empty and this page
                // counts as the last one.
                JSONObject jobjPagination = jobj.getJSONObject("pagination");
                nextURL = jobjPagination.getString("next");
            }
            catch (JSONException ex) {
            }

            // loop book items and insert as records into MooLibrary
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jobjItem = jsonArray.getJSONObject(i);
                // Unlike the library parser, every reading key is required here. One missing field
                // aborts the rest of the page, and the readings appended before it stay in the
                // list.
                JSONObject jobjReading = jobjItem.getJSONObject("reading");
                MooReading mooGetReading = new MooReading();
                JSONObject jobjBook = jobjReading.getJSONObject("book");
                // BOOK_ID comes from the book object nested inside the reading, not from an outer
                // library item.
                mooGetReading.BOOK_ID = jobjBook.getString("id");
                mooGetReading.READING_ID = Integer.toString(jobjReading.getInt("id"));
                mooGetReading.STATE = jobjReading.getString("state");
                mooGetReading.PRIVATE = Boolean.toString(jobjReading.getBoolean("private"));
                mooGetReading.STARTED_AT = jobjReading.getString("started_at");
                mooGetReading.TOUCHED_AT = jobjReading.getString("touched_at");
                mooGetReading.ENDED_AT = jobjReading.getString("ended_at");
                mooGetReading.DURATION = jobjReading.getInt("duration");
                mooGetReading.PROGRESS = new Double(jobjReading.getDouble("progress")).floatValue();
                mooGetReading.PERMALINK_URL = jobjReading.getString("permalink_url");
                mooGetReading.COMMENTS_COUNT = jobjReading.getInt("comments_count");
                mooGetReading.HIGHLIGHTS_COUNT = jobjReading.getInt("highlights_count");
                mooGetReading.POSITION = new Double(jobjReading.getDouble("position")).floatValue();
                mooGetReading.POSITION_UPDATE_AT = jobjReading.getString("position_updated_at");
                mooGetReading.LOCATION_CFI = jobjReading.getString("location");
                mooGetReading.RATING = jobjReading.getInt("rating");

                // Appends without clearing, so readings from earlier pages are kept until the
                // final write.
                readingInfoList.add(mooGetReading);
            }

            // Writes only on the last page and only with status 200. If updateReading fails, the
            // list is kept and a later call appends to it.
            if ((jobj.getInt("status") == 200) && (nextURL.equals(""))){
                if (updateReading(readingInfoList)){
                    if(MooDefine.DEBUG) {
                        Log.d(TAG, "Reading Parsing Done");
                    }
                    readingInfoList.clear();
                }
            }

        }
        catch (JSONException ex) {
            ;
        }

        return nextURL;
    }

    /*
      Func：
          Parse the library tags and store them in database
      Input：
          String :
             The Book Tag List JSON
      Output：
          null
   */
    public void parseLibraryTags(String JSON) {

        // Cleared before parsing. A failed parse leaves the list holding what was read before the
        // failure, and loadBookTags does not run.
        bookTagsList.clear();
        try {

            JSONObject jobj = new JSONObject(JSON);
            JSONArray jsonArray = jobj.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobjItem = jsonArray.getJSONObject(i);
                JSONObject jobjTag = jobjItem.getJSONObject("tag");
                MooTags mooTags = new MooTags();
                mooTags.TAG_ID = jobjTag.getString("id");
                mooTags.NAME = jobjTag.getString("name");
                mooTags.CREATED_TIME = jobjTag.getString("create_time");
                mooTags.COUNT = jobjTag.getInt("count");

                // The tag whose TAG_ID is all carries the total book count, which is copied to
                // tagAllCount.
                if (mooTags.TAG_ID != null) {
                    if (mooTags.TAG_ID.equals("all")) {
                        tagAllCount = mooTags.COUNT;
                        if (MooDefine.DEBUG) Log.d(TAG, "Tag所有書籍數量:" + tagAllCount);
                    }
                }
                // Entries that are not strings fail the cast and are skipped one at a time by the
                // inner catch, so one bad entry does not drop the tag.
                JSONArray booksArray = jobjTag.getJSONArray("books");
                for (int index = 0 ; index < booksArray.length() ; index++) {
                    try {
                        String bookId = (String) booksArray.get(index);
                        mooTags.BOOKS_LIST.add(bookId);
                    }
                    catch (Exception ex) {
                        ;
                    }
                }
                bookTagsList.add(mooTags);
            }

            // An empty tag list writes nothing, so the stored tags survive a response with no
            // items.
            if ((jobj.getInt("status") == 200) && (bookTagsList.size() > 0)){
                if (updateBookTags()) {
                    if(MooDefine.DEBUG) Log.d(TAG, "update TAG complete");
                    // Reloads the list from the table so that bookTagsList matches what was
                    // stored, minus the archive tag that loadBookTags leaves out.
                    loadBookTags();
                }
            }
        }
        catch (JSONException ex) {
            ;
        }
    }

    /*
       Func：
          Update Book Tags
       Input：
          null
       Output：
          Boolean :
              Delete Book Tags And Insert Book Tags result
    */
    public Boolean updateBookTags(){

        // The delete and the insert run in one transaction. If either fails, the transaction is
        // not marked successful and endTransaction rolls it back, so the old tags remain.
        boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The helper hands the same open database to the nested delete and insert calls, so their
        // writes belong to this transaction.
        db.beginTransaction();

        try {
            if (deleteBookTags()){
                if (insertBookTags()){
                    result = true;
                }
            }

            if (result){
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /*
       Func：
          Insert Book Tag Into Database
       Input：
          null
       Output：
          Boolean :
              insert Book Tags result
    */
    public Boolean insertBookTags() {

        // Starts false, so an empty bookTagsList returns false. A constraint failure stops the
        // loop at that tag and also returns false.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One ContentValues object is reused, but every key is overwritten on each pass, so no
        // value carries over from the previous tag.
        ContentValues values = new ContentValues();

        for (MooTags mooTags : bookTagsList) {
            values.put("USER_ID", currentUser.UserId);
            values.put("TAG_ID", mooTags.TAG_ID);
            values.put("NAME", mooTags.NAME);
            values.put("CREATED_TIME", mooTags.CREATED_TIME);
            // BOOKS holds the book IDs as JSON built by bookIdListToJson, which loadBookTags reads
            // back with parseJsonBookIdList.
            values.put("BOOKS", bookIdListToJson(mooTags.BOOKS_LIST));
            values.put("COUNT", mooTags.COUNT);
            // Every row written here gets DATA_STATE 0.
            values.put("DATA_STATE", 0);

            try {

                db.insertOrThrow("USER_TAGS", null, values);
                result = true;
            }
            catch(SQLiteConstraintException ex) {
                ex.printStackTrace();
                result = false;
                break;
            }
        }

        return result;
    }

    /*
      Func：
         delete Book Tags
      Input：
         null
      Output：
         Boolean :
             delete Book Tags List result
   */
    public Boolean deleteBookTags() {

        // Removes every USER_TAGS row of the current user, the archive tag included. It returns
        // true unless a constraint exception is thrown.
        Boolean result = false;

        try {

            // Delete Current Tags
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("USER_TAGS", "USER_ID = ?", new String[] {currentUser.UserId});

            result = true;

        }
        catch (SQLiteConstraintException ex) {
            ;
        }

        return result;
    }

    /*
      Func：
         Load Book Tags
      Input：
         null
      Output：
         null
    */
    public void loadBookTags() {

        bookTagsList.clear();

        // Rows with TAG_ID archive are left out. Columns are read by position from select *, so
        // index 0 is skipped and indexes 1 to 7 must match the table's column order.
        String SQLCommand = "select * from USER_TAGS where TAG_ID != 'archive' and USER_ID = ?";

        // get tag items from database
        try {
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()) {

                MooTags mooTags = new MooTags();
                mooTags.USER_ID = cusor.getString(1);
                mooTags.TAG_ID = cusor.getString(2);
                mooTags.NAME = cusor.getString(3);
                mooTags.CREATED_TIME = cusor.getString(4);
                // The stored JSON is turned back into IDs. Malformed JSON gives the IDs read so
                // far, possibly none, rather than an error.
                mooTags.BOOKS_LIST = parseJsonBookIdList(cusor.getString(5));
                mooTags.COUNT = cusor.getInt(6);
                mooTags.DATA_STATE = cusor.getInt(7);

                // add into list
                bookTagsList.add(mooTags);
            }
            cusor.close();

        }
        catch (Exception ex){
            // On failure the list keeps whatever rows were read before the exception.
            ex.printStackTrace();
        }

    }

    /*
       Func：
           Convert ArrayList Book IDs into Json String
       Input：
           ArrayList<String> :
             Book Id List
        Output：
        String :
             Book ID Convert to Json Format
    */
    public String bookIdListToJson(ArrayList<String> bookIDList) {

        // Wraps the IDs as objects: for IDs a and b the result is
        // {"books":[{"book_id":"a"},{"book_id":"b"}]}, and an empty list gives {"books":[]}.
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArr = new JSONArray();

        try {
            for (String id : bookIDList) {
                JSONObject bookIdObj = new JSONObject();
                bookIdObj.put("book_id", id);
                jsonArr.put(bookIdObj);
            }
            jsonObj.put("books", jsonArr);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonObj.toString();
    }

    /*
      Func：
           get ArrayList Book IDs From Parse Json String
      Input：
           String :
             Book Ids In Json Format
      Output：
           ArrayList<String> :
              Book ID List
   */
    public ArrayList<String> parseJsonBookIdList(String JSON) {

        // Reverse of bookIdListToJson. Malformed input returns the IDs read before the failure,
        // possibly none, and never throws.
        ArrayList<String> retBooks = new ArrayList<String>();

        try {
            JSONObject jobj = new JSONObject(JSON);
            JSONArray jsonArray = jobj.getJSONArray("books");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobjItem = jsonArray.getJSONObject(i);
                String bookId = jobjItem.getString("book_id");
                retBooks.add(bookId);
            }
        }
        catch(JSONException ex) {
            ;
        }

        return retBooks;
    }

    /*
     Func：
         Load Forever Sets
     Input：
         null
     Output：
         Boolean :
            Load Forever Sets result
   */
    public Boolean loadForeverSet(){
        // foreverLastSyncTime ends up holding the last row's LAST_SYNC_TIME. The books are not
        // read back. Returns true even with no rows.
        Boolean result = false;
        foreverSetsList.clear();

        // Columns are read by position from select *. Index 0 is skipped, so indexes 1 to 8 must
        // match the FOREVER_SETS column order.
        String SQLCommand = "select * from FOREVER_SETS where USER_ID = ?";
        try{
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()){
                MooForeverSets mooForeverSets = new MooForeverSets();
                mooForeverSets.USER_ID = cusor.getString(1);
                mooForeverSets.SET_ID = cusor.getString(2);
                mooForeverSets.SET_TITLE = cusor.getString(3);
                mooForeverSets.SET_CONTENT = cusor.getString(4);
                mooForeverSets.SET_END_TIME = cusor.getString(5);
                // SUBSCRIBED is stored as an integer, and any positive value counts as subscribed.
                mooForeverSets.SUBSCRIBED = cusor.getInt(6)>0;
                foreverLastSyncTime = cusor.getString(7);
                String banner = cusor.getString(8);
                // A non-empty banner gets a path with a leading slash and a forever_ prefix. For
                // example, BookCoverPath covers and SET_ID 7 give /covers/forever_7.jpg, replacing
                // the form parseForever set.
                if (banner != null && !banner.equals("")) {
                    mooForeverSets.BANNER = banner;
                    mooForeverSets.bannerPath = String.format("/%s/forever_%s.jpg", currentUser.BookCoverPath, mooForeverSets.SET_ID);
                }
                foreverSetsList.add(mooForeverSets);
            }
            cusor.close();

            result = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    /*
     Func：
         Parse Forever Input
     Input：
         String :
             Forever JSON
     Output：
         String :
            Forever nextURL
   */
    public String parseForever(String JSON){

        // Returned empty on every path, so the status check below alone decides whether a call
        // writes.
        String nextURL = "";

        try{
            JSONObject jobj = new JSONObject(JSON);
            // foreverSetsList is not cleared here. Parsed sets are appended to whatever it already
            // holds, and insertForever writes all of them.
            JSONArray jsonArray = jobj.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject jobjItem = jsonArray.getJSONObject(i);
                JSONObject jobjSet = jobjItem.getJSONObject("set");
                MooForeverSets mooForeverSets = new MooForeverSets();
                // Every set key except banner is required. A missing key aborts the parse with the
                // sets already appended left in the list and nothing written.
                mooForeverSets.SET_ID = jobjSet.getString("id");
                mooForeverSets.SET_TITLE = jobjSet.getString("title");
                mooForeverSets.SET_CONTENT = jobjSet.getString("content");
                mooForeverSets.SET_END_TIME = jobjSet.getString("end_time");
                mooForeverSets.SUBSCRIBED = jobjSet.getBoolean("subscribed");
                if (jobjSet.has("banner")){
                    // A banner whose text is null is treated as absent, so BANNER and bannerPath
                    // keep their defaults.
                    if (!jobjSet.getString("banner").equals("null")){
                        mooForeverSets.BANNER = jobjSet.getString("banner");
                        // This path has no leading slash and no prefix, for example covers/7.jpg.
                        // loadForeverSet replaces it with the forever_ form after a successful
                        // write.
                        mooForeverSets.bannerPath = String.format("%s/%s.jpg",currentUser.BookCoverPath,mooForeverSets.SET_ID);
                    }
                }

                // Each set's items array is required. A set without it aborts the parse in the
                // catch.
                JSONArray jsonArray0 = jobjSet.getJSONArray("items");

                ArrayList<MooForeverBooks> foreverBooksList = new ArrayList<MooForeverBooks>();

                for (int j = 0; j < jsonArray0.length(); j++){
                    MooForeverBooks mooForeverBooks = new MooForeverBooks();

                    // parse items
                    JSONObject jobjItems = jsonArray0.getJSONObject(j);
                    mooForeverBooks.BOOK_ACTION = jobjItems.getString("action");
                    mooForeverBooks.BOOK_TAGS = jobjItems.getString("tags");
                    // The set_item object holds the item fields and the nested book, and it may
                    // hold a reading.
                    JSONObject jobj2 = jobjItems.getJSONObject("set_item");
                    mooForeverBooks.ITEM_ID = jobj2.getInt("id");
                    mooForeverBooks.SORT = jobj2.getInt("sort");
                    mooForeverBooks.TAG = jobj2.getString("tag");
                    mooForeverBooks.NEW_ARRIVE = jobj2.getBoolean("new_arrive");
                    mooForeverBooks.POPULAR = jobj2.getBoolean("popular");
                    mooForeverBooks.STRAT_TIME = jobj2.getString("start_time");
                    mooForeverBooks.END_TIME = jobj2.getString("end_time");
                    mooForeverBooks.FILE_SIZE = jobj2.getDouble("file_size");
                    JSONObject jobjbook = jobj2.getJSONObject("book");
                    // SET_ID is copied from the enclosing set so that each stored book row can be
                    // joined back to its set.
                    mooForeverBooks.SET_ID = mooForeverSets.SET_ID;
                    mooForeverBooks.BOOK_ID = jobjbook.getString("id");
                    mooForeverBooks.BOOK_TITLE = jobjbook.getString("title");
                    mooForeverBooks.BOOK_AUTHOR = jobjbook.getString("author");
                    mooForeverBooks.BOOK_PUBLISHER = jobjbook.getString("publisher");
                    mooForeverBooks.PERMALINK = jobjbook.getString("permalink");
                    mooForeverBooks.PERMALINK_URL = jobjbook.getString("permalink_url");
                    mooForeverBooks.COVER_URL = jobjbook.getString("cover_url");
                    mooForeverBooks.IS_18X = jobjbook.getBoolean("18x");
                    // SUBSCRIBED is copied from the set so that every book row carries it.
                    // loadUserLibraryItems reads it per row.
                    mooForeverBooks.SUBSCRIBED = mooForeverSets.SUBSCRIBED;

                    // The book is added before its reading is parsed, so a missing reading never
                    // drops the book.
                    foreverBooksList.add(mooForeverBooks);

                    // load reading info to library item if data exists
                    try {

                        // retrieve reading info
                        JSONObject jobjReading = jobj2.getJSONObject("reading");
                        // Optional, as in the library parser: any missing reading key skips only
                        // this reading.
                        MooReading mooGetReading = new MooReading();
                        mooGetReading.BOOK_ID = mooForeverBooks.BOOK_ID ;
                        mooGetReading.READING_ID = Integer.toString(jobjReading.getInt("id"));
                        mooGetReading.STATE = jobjReading.getString("state");
                        mooGetReading.PRIVATE = Boolean.toString(jobjReading.getBoolean("private"));
                        mooGetReading.STARTED_AT = jobjReading.getString("started_at");
                        mooGetReading.TOUCHED_AT = jobjReading.getString("touched_at");
                        mooGetReading.ENDED_AT = jobjReading.getString("ended_at");
                        mooGetReading.DURATION = jobjReading.getInt("duration");
                        mooGetReading.PROGRESS = new Double(jobjReading.getDouble("progress")).floatValue();
                        mooGetReading.PERMALINK_URL = jobjReading.getString("permalink_url");
                        mooGetReading.COMMENTS_COUNT = jobjReading.getInt("comments_count");
                        mooGetReading.HIGHLIGHTS_COUNT = jobjReading.getInt("highlights_count");
                        mooGetReading.POSITION = new Double(jobjReading.getDouble("position")).floatValue();
                        mooGetReading.POSITION_UPDATE_AT = jobjReading.getString("position_updated_at");
                        mooGetReading.LOCATION_CFI = jobjReading.getString("location");
                        mooGetReading.RATING = jobjReading.getInt("rating");

                        // Shares readingInfoList with parseReading. The readings are written by
                        // updateReading after the sets are stored.
                        readingInfoList.add(mooGetReading);
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                // The books list lives only in memory on the set object. loadForeverSet does not
                // read it back.
                mooForeverSets.foreverBooksList = foreverBooksList;
                foreverSetsList.add(mooForeverSets);
            }

            int webResponse = jobj.getInt("status");

            // Order of writes: replace the stored sets and books, then the readings, then reload
            // foreverSetsList from the table. The reload runs even when the reading write fails,
            // and the reading list is kept in that case.
            if ((webResponse == 200) && (nextURL.equals("")) ){
                if (updateForever()){
                    if (updateReading(readingInfoList)){
                        if(MooDefine.DEBUG) {
                            Log.d(TAG, "Reading Parsing Done");
                        }
                        readingInfoList.clear();
                    }
                    // Rebuilds foreverSetsList from FOREVER_SETS. Each set's in-memory books list
                    // is dropped, and bannerPath switches to the forever_ form.
                    loadForeverSet();
                }
            }

        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        return nextURL;
    }

    /*
     Func：
         Update Forever
     Input：
         null
     Output：
         Boolean: Update Forever result
    */
    public Boolean updateForever(){
        // Deletes the user's sets and books and inserts the parsed ones in one transaction. Unless
        // both succeed, the end call rolls back and the old rows stay.
        Boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        if (deleteForever())
            if (insertForever()){
                Log.d(TAG, "Forever Done");
                result = true;
            }

        if (result)
            db.setTransactionSuccessful();

        db.endTransaction();

        return result;
    }

    /*
    Func：
        Delete Forever
    Input：
        null
    Output：
        Boolean: delete Forever result
   */
    public Boolean deleteForever(){

        // Clears both FOREVER_SETS and FOREVER_BOOKS for the user. Any exception gives false,
        // which makes updateForever roll back.
        Boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("FOREVER_SETS", "USER_ID = ?", new String[] {currentUser.UserId});
            db.delete("FOREVER_BOOKS", "USER_ID = ?", new String[] {currentUser.UserId});
            result = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /*
    Func：
        Insert Forever
    Input：
        null
    Output：
        Boolean: Insert Forever result
   */
    public Boolean insertForever() {

        // An empty foreverSetsList returns false, so updateForever rolls back and the stored sets
        // are kept.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Reused for every set. Every key is overwritten on each pass, BANNER included, even when
        // it is null.
        ContentValues values = new ContentValues();

        for (MooForeverSets mooForeverSets : foreverSetsList) {
            values.put("USER_ID", currentUser.UserId);
            values.put("SET_ID", mooForeverSets.SET_ID);
            values.put("SET_TITLE", mooForeverSets.SET_TITLE);
            values.put("SET_CONTENT", mooForeverSets.SET_CONTENT);
            values.put("SET_END_TIME", mooForeverSets.SET_END_TIME);
            values.put("SUBSCRIBED", mooForeverSets.SUBSCRIBED);
            values.put("BANNER", mooForeverSets.BANNER);
            // Each set gets the sync stamp current at its write. checkForeverShouldUpdate later
            // reads the smallest of them.
            values.put("LAST_SYNC_TIME", systemManager.currentTime());

            try {
                db.insertOrThrow("FOREVER_SETS", null, values);
                // result becomes true once any set's books insert fully. A set whose books insert
                // returns false, including one with no books, leaves result unchanged. Only an
                // exception resets result to false and ends the loop.
                if (insertForeverBooks(mooForeverSets.foreverBooksList))
                    result = true;
            }
            catch(Exception ex) {
                ex.printStackTrace();
                result = false;
                break;
            }
        }
        return result;
    }

    /*
    Func：
        Insert Forever Books
    Input：
        ArrayList<MooForeverBooks> : Forever Books List
    Output：
        Boolean: Insert Forever Books result
   */
    public Boolean insertForeverBooks(ArrayList<MooForeverBooks> mooForeverBooksList) {

        // Returns false for an empty list and stops with false at the first constraint failure.
        // Other exceptions reach the catch in insertForever.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (MooForeverBooks mooForeverBooks : mooForeverBooksList) {
            values.put("USER_ID", currentUser.UserId);
            values.put("ITEM_ID", mooForeverBooks.ITEM_ID);
            values.put("BOOK_ID", mooForeverBooks.BOOK_ID);
            values.put("BOOK_AUTHOR", mooForeverBooks.BOOK_AUTHOR);
            values.put("BOOK_TITLE", mooForeverBooks.BOOK_TITLE);
            values.put("BOOK_PUBLISHER", mooForeverBooks.BOOK_PUBLISHER);
            values.put("BOOK_TAGS", mooForeverBooks.BOOK_TAGS);
            values.put("COVER_URL", mooForeverBooks.COVER_URL);
            values.put("PERMA_LINK_ID", mooForeverBooks.PERMALINK);
            values.put("PERMA_LINK_URL", mooForeverBooks.PERMALINK_URL);
            values.put("BOOK_ACTION", mooForeverBooks.BOOK_ACTION);
            values.put("FILE_SIZE", mooForeverBooks.FILE_SIZE);
            values.put("SET_ID", mooForeverBooks.SET_ID);
            values.put("SORT", mooForeverBooks.SORT);
            values.put("TAG", mooForeverBooks.TAG);
            values.put("NEW_ARRIVE", mooForeverBooks.NEW_ARRIVE);
            values.put("POPULAR", mooForeverBooks.POPULAR);
            // The STRAT_TIME field fills the START_TIME column, which loadUserLibraryItems reads
            // back at index 17.
            values.put("START_TIME", mooForeverBooks.STRAT_TIME);
            values.put("END_TIME", mooForeverBooks.END_TIME);
            values.put("IS_18X", mooForeverBooks.IS_18X);
            values.put("SUBSCRIBED", mooForeverBooks.SUBSCRIBED);

            try {
                db.insertOrThrow("FOREVER_BOOKS", null, values);
                result = true;
            }
            catch(SQLiteConstraintException ex) {
                ex.printStackTrace();
                result = false;
                break;
            }
        }

        return result;
    }

    /*
      Func：
          Check Forever Should Update
      Input：
          Null
      Output：
          Boolean: Check Forever Should Update Result
     */
    public Boolean checkForeverShouldUpdate(){

        // True when the oldest set sync is at least one day old, or when the user has no set rows
        // at all.
        Boolean check = false;
        String myLasySyncTime = "";

        // min() always yields one row. With no FOREVER_SETS rows for the user it is NULL, so
        // getString returns null and the check below answers true.
        String SQLCommand = "select min(LAST_SYNC_TIME) from FOREVER_SETS where USER_ID = ?";

        try {
            Cursor cursor = dbHelper.getWritableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});

            while (cursor.moveToNext()) {
                myLasySyncTime = cursor.getString(0);
            }
            cursor.close();
        }
        catch (Exception ex) {;}

        // A failed query leaves the value empty rather than null, so the duration branch runs with
        // an empty string.
        if (myLasySyncTime == null) {
            check = true;}
        else {
            // Example: a duration of 90000 reaches the threshold and asks for an update, while
            // 3600 does not.
            int diffTime = systemManager.getTimeDurationFromNow(myLasySyncTime);
            // 86400: one day
            if (diffTime >= 86400)
                check = true;
        }

        return check;
    }

    /*

       Func：
          Load Library Option
       Input：
          null
       Output：
          null

    */
    public void loadLibraryOption() {
        // Columns are read in this select's order. With several rows for the user the last one
        // wins, and with none the fields keep their current values.
        String SQLCommand = "select LIBRARY_FILTER_SECTION, LIBRARY_FILTER_ROW, LIBRARY_FILTER_TAG, LIBRARY_ORDER, IS_FOREVER, FOREVER_SET_ID, LAST_SYNC from %s where USER_ID=? ";
        SQLCommand = String.format(SQLCommand, "USER_OPTION");
        // get record from database
        try {
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()) {
                filterSectionIndex = cusor.getInt(0);
                filterRowIndex = cusor.getInt(1);
                filterTag = cusor.getString(2);
                orderIndex = cusor.getInt(3);
                isForeverLibrary = cusor.getInt(4)>0;
                foreverSetID = cusor.getString(5);
                lastSyncTime = cusor.getString(6);
            }
            cusor.close();

            // Turns a NULL column into an empty string, so callers can compare lastSyncTime
            // without a null check.
            if (lastSyncTime == null) {
                lastSyncTime = "";
            }

            Boolean find = false;

            // bookTagsList must already be loaded. The match is by TAG_ID, and a tag that is
            // missing from the list, or a null filterTag, falls back to the position of the all
            // tag.
            if (filterTag != null) {
                // check filter tag is exist or not

                for (int index = 0; index < bookTagsList.size(); index++) {

                    MooTags tags = bookTagsList.get(index);
                    String tag = tags.TAG_ID;

                    if (filterTag.equals(tag)) {
                        // set filter tag index
                        filterTagIndex = index;
                        find = true;
                        break;
                    }

                }

                if (!find)
                    filterTagIndex = getTagAllPosition();
            }
            else {
                filterTagIndex = getTagAllPosition();
            }

            //用string去比對判斷是哪個set
            if (isForeverLibrary){
                // foreverSetsList must be loaded first. Without a match, foreverSetIndex keeps its
                // previous value.
                for (int index = 0; index < foreverSetsList.size(); index++){
                    if (foreverSetsList.get(index).SET_ID
                            .equals(foreverSetID)) {
                        foreverSetIndex = index;
                        break;
                    }
                }
            }

            if(MooDefine.DEBUG) Log.d(TAG, "Load User Option :" + " Filter_Row = " + filterRowIndex + " Filter Tag = " +
                    filterTag + " Order Index = " + orderIndex + " Forever Library = " + isForeverLibrary
                    + " Set id = " + foreverSetID
            );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if(MooDefine.DEBUG) {
                Log.e(TAG, "[Database Error] Error on loading USER_OPTION");
            }
        }
    }

    /*

      Func：
          get Tag All Position
      Input：
          null
      Output：
          int : tag all position

    */
    public int getTagAllPosition() {

        // Returns the last index whose TAG_ID is all. With no match or an empty list it returns 0,
        // which is also the index of the first tag.
        int retPos = 0;
        for (int index = 0; index < bookTagsList.size(); index++) {
            MooTags tags = bookTagsList.get(index);
            if (tags.TAG_ID.equals("all")) {
                retPos = index;
            }
        }
        return retPos;
    }

    /*

    Func：
        InsertUserLibraryOption
    Input：
        null
    Output：
        Boolean：insert User Library Option Result

    */
    public Boolean insertUserLibraryOption(){

        // Creates the user's USER_OPTION row with the defaults below. A constraint failure returns
        // false and writes nothing. Columns not put here take the table's defaults.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("USER_ID", currentUser.UserId);
        values.put("LIBRARY_ORDER", 0);
        values.put("LIBRARY_FILTER_SECTION", 0);
        values.put("LIBRARY_FILTER_ROW", 0);
        values.put("LIBRARY_FILTER_TAG", "");
        values.put("READER_FONT_SIZE", 110);
        values.put("READER_THEME", 0);
        values.put("READER_VIEW_LAYOUT", 0);

        try {
            db.insertOrThrow("USER_OPTION", null, values);
            result = true;
        }
        catch(SQLiteConstraintException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;

    }

    /*
       Func：
           Update User LibraryOption
       Input：
           null
       Output：
           Boolean：update User Library Option Result

     */
    public Boolean updateUserLibraryOption() {

        // Writes the in-memory filter, order and forever choice back to the user's row, leaving
        // LAST_SYNC and FIRST_SYNC alone. db.update raises no error when no row matches, so true
        // does not prove that a row changed.
        Boolean result = false;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("LIBRARY_FILTER_SECTION", filterSectionIndex);
            values.put("LIBRARY_FILTER_ROW", filterRowIndex);
            values.put("LIBRARY_ORDER", orderIndex);
            values.put("LIBRARY_FILTER_TAG", filterTag);
            // The Boolean isForeverLibrary is stored as IS_FOREVER, and loadLibraryOption reads it
            // back as an integer greater than 0.
            values.put("IS_FOREVER", isForeverLibrary);
            values.put("FOREVER_SET_ID", foreverSetID);

            db.update("USER_OPTION", values, "USER_ID = ?", new String[] {currentUser.UserId});

            result = true;

            if(MooDefine.DEBUG) {
                Log.d(TAG, "Update User Option :" + " Filter_Row = " + filterRowIndex + " Filter Tag = " +
                        filterTag + " Order Index = " + orderIndex + "Forever Library = " + isForeverLibrary + "Set id"
                                + foreverSetID

                );}
        }
        catch (SQLiteConstraintException ex) {
            result = false;
        }

        return result;
    }


    /*
       Func：
           load Forever Book Tags
       Input：
           null
       Output：
           Boolean：load Forever Book Tags Result

     */
    public Boolean loadForeverBookTags(){

        bookForeverTagList.clear();
        Boolean result = false;
        // Empty BOOK_TAGS values are filtered in SQL and the text null is filtered below. DISTINCT
        // keeps one entry per tag string within the set.
        String SQLCommand = "select DISTINCT BOOK_TAGS from FOREVER_BOOKS  where BOOK_TAGS != '' and SET_ID = ? and USER_ID = ?";
        String addTag[] = {"所有類別", "簡介"};
        // get record from database
        try {
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand,
                    new String[] {String.valueOf(foreverSetID), String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()) {
                String foreverTag = cusor.getString(0);
                if (!foreverTag.equals("null"))
                    bookForeverTagList.add(foreverTag);
            }
            cusor.close();

            // Each label is inserted at index 0, so the second label ends up first. The list reads
            // addTag[1], addTag[0], then the tags from the table.
            for (String tag : addTag) {
                bookForeverTagList.add(0,tag);
            }

            result = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if(MooDefine.DEBUG) {
                Log.e(TAG, "[Database Error] Error on loading USER_BASE");
            }
        }
        return result;
    }

    /*
       Func：
           load Last Sync Time
       Input：
           null
       Output：
           null

     */
    public void loadLastSyncTime() {
        //拿出上次更新時間
        String SQLCommand = "select LAST_SYNC from %s where USER_ID=? ";
        // Assigns the column as read, so lastSyncTime can become null. With no row it keeps its
        // value.
        SQLCommand = String.format(SQLCommand, "USER_OPTION");
        // get record from database
        try {
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()) {
                lastSyncTime = cusor.getString(0);
            }
            cusor.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if(MooDefine.DEBUG) {
                Log.e(TAG, "[Database Error] Error on loading USER_OPTION");
            }
        }
    }

    /*
       Func：
           Update User First Sync Info
       Input：
           null
       Output：
           Boolean：update user first sync info Result

    */
    public Boolean updateUserFirstSyncInfo() {

        // The UTC time yyyy-MM-dd HH:mm:ss is rebuilt as yyyy-MM-ddTHH:mm:ssZ. Characters 0 to 9
        // are the date, the space at index 10 becomes T, and characters 11 to 18 are the time.
        String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted in UTC because of the time zone set on the line above, not in the device's
        // zone.
        String currentTime = sdf.format(new Date());
        // Formatting time string as YYYY-MM-DDTHH:mm:SSZ
        String timeFormat = currentTime.substring(0, 10) + "T"
                + currentTime.substring(11, 19) + "Z";

        Boolean result = false;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FIRST_SYNC".trim(), 1);
            values.put("LAST_SYNC".trim(), timeFormat);

            // Marks the first sync as done and stores the stamp. updateSyncTime writes the same
            // two columns, but takes its time from systemManager.currentTime.
            db.update("USER_OPTION", values, "USER_ID = ?", new String[] {currentUser.UserId});

            result = true;

            if(MooDefine.DEBUG) {Log.d(TAG, "Update User Option :" + " Filter_Row = " + filterRowIndex + " Filter Tag = " +
                    filterTag + " Order Index = " + orderIndex)
            ;}
        }
        catch (SQLiteConstraintException ex) {
            result = false;
        }

        return result;
    }

    /*
       Func：
           synchronizeUserLibraryItems
       Input：
           null
       Output：
           Boolean： synchronizeUserLibraryItems Result

    */
    public Boolean synchronizeUserLibraryItems(){

        // An empty bookLibraryItemList returns true at once, so an empty server library never
        // clears the stored books.
        Boolean isSynchronize = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (bookLibraryItemList.size() == 0) {
            isSynchronize = true;
        }
        else {
            // Steps in order: delete the user's books, insert the parsed ones, delete the user's
            // readings, insert the parsed ones. The first failure skips the rest, and the
            // transaction rolls back.
            db.beginTransaction();

            try {
                if (!deleteUserLibraryItems()) {
                    isSynchronize = false;
                }
                else {
                    if (!insertUserLibraryItems()) {
                        isSynchronize = false;
                    }
                    else {

                        // delete user reading
                        if (!deleteUserReadingInfo()) {
                            isSynchronize = false;
                        }

                        // insert reading info
                        else if (!insertReadingInfo()) {
                            isSynchronize = false;
                        }
                        else  {

                            // clear reading info list
                            readingInfoList.clear();

                            isSynchronize = true;

                            // Reloads bookItemList inside the transaction from the rows just
                            // written, which the same connection sees before commit. The load
                            // follows isForeverLibrary, so in forever mode it reads FOREVER_BOOKS
                            // instead.
                            loadUserLibraryItems("", false);

                            // Marked successful only after the reload, so endTransaction in
                            // finally commits all four steps together.
                            db.setTransactionSuccessful();
                        }
                    }
                }
            } finally {
                db.endTransaction();
            }
        }

        return isSynchronize;

    }

    /*
       Func：
           insertUserLibraryItems
       Input：
           null
       Output：
           Boolean：insert user library items Result

    */
    public Boolean insertUserLibraryItems() {

        // An empty list returns true. Otherwise the loop stops at the first constraint failure and
        // returns false, which rolls back synchronizeUserLibraryItems.
        boolean result = false;

        if (bookLibraryItemList.size() == 0) {
            result = true;
        }
        else {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            for (int index = 0; index < bookLibraryItemList.size(); index++) {

                MooLibraryItem mooGetLibraryClass = bookLibraryItemList.get(index);

                values.put("USER_ID", currentUser.UserId);
                values.put("ITEM_ID", mooGetLibraryClass.ID);
                values.put("BOOK_ID", mooGetLibraryClass.BookID);
                values.put("BOOK_AUTHOR", mooGetLibraryClass.BookAuthor);
                values.put("BOOK_TITLE", mooGetLibraryClass.BookTitle);
                values.put("BOOK_PUBLISHER", mooGetLibraryClass.BookPublisher);
                values.put("BOOK_TAGS", mooGetLibraryClass.Tags);
                values.put("COVER_URL", mooGetLibraryClass.BookCoverURL);
                values.put("PERMA_LINK_ID", mooGetLibraryClass.BookPermalink);
                values.put("PERMA_LINK_URL", mooGetLibraryClass.BookPermalinkURL);
                values.put("BOOK_ACTION", mooGetLibraryClass.Action);
                values.put("FILE_SIZE", mooGetLibraryClass.FileSize);
                values.put("IS_18X", mooGetLibraryClass.IS_18X);

                try {

                    db.insertOrThrow("USER_BOOKS", null, values);
                    result = true;

                } catch (SQLiteConstraintException ex) {
                    ex.printStackTrace();

                    if (MooDefine.DEBUG) {
                        Log.e(TAG, "[Database Error] Error on writing user library items to database[" + Integer.toString(index) + "]");
                    }

                    result = false;
                    break;
                }
            }

        }

        return result;
    }

    /*
       Func：
           Delete User LibraryItems
       Input：
           null
       Output：
           Boolean：Delete User LibraryItems Result

    */
    public Boolean deleteUserLibraryItems() {

        // Removes all USER_BOOKS rows of the user. String.valueOf turns a null UserId into the
        // text null instead of binding null.
        Boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("USER_BOOKS", "USER_ID = ?", new String[] {String.valueOf(currentUser.UserId)});

            result = true;
        }
        catch (SQLiteConstraintException ex) {
            ;
        }

        return result;
    }

    /*
       Func：
           insert Reading Info
       Input：
           null
       Output：
           Boolean：insert Reading Info Result

    */
    public Boolean insertReadingInfo(){

        // An empty list returns true. Entries with a null READING_ID are skipped, and if every
        // entry is skipped the result stays false and the sync rolls back.
        boolean result = false;

        if (readingInfoList.size() == 0){
            result = true;
        }
        else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            for (int index = 0; index < readingInfoList.size(); index++) {

                MooReading mooGetReading = readingInfoList.get(index);

                // Unlike insertReadingInfoByList, this method does not write CLOSING_REMARK.
                if (mooGetReading.READING_ID != null) {
                    values.put("USER_ID", currentUser.UserId);
                    values.put("BOOK_ID", mooGetReading.BOOK_ID);
                    values.put("READING_ID", mooGetReading.READING_ID);
                    values.put("COMMENTS_COUNT", mooGetReading.COMMENTS_COUNT);
                    values.put("DURATION", mooGetReading.DURATION);
                    values.put("ENDED_AT", mooGetReading.ENDED_AT);
                    values.put("HIGHLIGHTS_COUNT", mooGetReading.HIGHLIGHTS_COUNT);
                    values.put("PERMALINK_URL", mooGetReading.PERMALINK_URL);
                    values.put("POSITION", mooGetReading.POSITION);
                    values.put("POSITION_UPDATED_AT", mooGetReading.POSITION_UPDATE_AT);
                    values.put("PRIVATE", mooGetReading.PRIVATE);
                    values.put("PROGRESS", mooGetReading.PROGRESS);
                    values.put("STARTED_AT", mooGetReading.STARTED_AT);
                    values.put("STATE", mooGetReading.STATE);
                    values.put("TOUCHED_AT", mooGetReading.TOUCHED_AT);
                    values.put("LOCATION_CFI", mooGetReading.LOCATION_CFI);
                    values.put("RATING", mooGetReading.RATING);

                    try {

                        db.insertOrThrow("USER_READING", null, values);
                        result = true;

                    } catch (SQLiteConstraintException ex) {
                        ex.printStackTrace();

                        if (MooDefine.DEBUG) {
                            Log.e(TAG, "[Database Error] Error on writing user reading info to database[" + Integer.toString(index) + "]");
                        }

                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /*
       Func：
           deleteUserReadingInfo
       Input：
           null
       Output：
           Boolean：delete User Reading Info Result

    */
    public Boolean deleteUserReadingInfo() {

        // Removes every USER_READING row of the user, for all books, before insertReadingInfo
        // writes the new set.
        Boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("USER_READING", "USER_ID = ?", new String[] {String.valueOf(currentUser.UserId)});

            result = true;
        }
        catch (SQLiteConstraintException ex) {
            ;
        }

        return result;
    }

    /**
     * Same as the three-argument form with no bound arguments, so any value in SQLCommand must
     * already be inlined.
     */
    public Boolean loadUserLibraryItems(String SQLCommand, boolean isDocument) {
        return loadUserLibraryItems(SQLCommand, null, isDocument);
    }

    /*
       Func：
           loaduserlibraryitems
       Input：
           String：SQL command (empty for the default query)
           String[]：values for the ? of the SQL command, or null
           boolean：load documents instead of books
       Output：
           Boolean：load user library items Result

    */
    public Boolean loadUserLibraryItems(String SQLCommand, String[] selectionArgs, boolean isDocument) {

        // true only if at least one row was read. An empty result, or an exception before the
        // first row, returns false.
        Boolean result = false;
        String sqlDefaultCommand = SQLCommand;

        // SQLCommand must not be null, because this check runs before the try. An empty command
        // builds the default query: the user's books joined with their option and reading rows,
        // ordered by orderIndex. A custom command must produce the same column layout, since
        // columns are read by index below.
        if (sqlDefaultCommand.equals("")) {
            String whereCommand = "where A.USER_ID='%s' %s";
            whereCommand = String.format(whereCommand, escapeSqlValue(currentUser.UserId), getOrderColumnNameByIndex(orderIndex));
            sqlDefaultCommand = getBookItemSelectCommand(whereCommand, isDocument);
        }

        if(MooDefine.DEBUG) Log.d(TAG, "SQLCommand = " + sqlDefaultCommand);

        // Cleared before the query, so a failed query leaves the list empty or partly filled.
        bookItemList.clear();

        Cursor cusor = null;
        try {
            cusor = dbHelper.getReadableDatabase().rawQuery(sqlDefaultCommand, selectionArgs);

            while (cusor.moveToNext()) {

                MooBookItem mooGetBookItem = new MooBookItem();
                // Forever column indexes: 0 to 20 come from FOREVER_BOOKS, 21 to 30 from
                // USER_BOOK_OPTION (30 is EXISTS_MARK), and 31 to 52 from USER_READING (33 is
                // READING_ID).
                if (isForeverLibrary) {
                        mooGetBookItem.isForeverBook = true;
                        mooGetBookItem.ItemID = cusor.getString(1);
                        mooGetBookItem.BookID = cusor.getString(2);
                        mooGetBookItem.Tags = cusor.getString(3);
                        mooGetBookItem.Action = cusor.getString(4);
                        mooGetBookItem.BookAuthor = cusor.getString(5);
                        mooGetBookItem.BookTitle = cusor.getString(6);
                        mooGetBookItem.BookPublisher = cusor.getString(7);
                        mooGetBookItem.FileSize = cusor.getDouble(8);
                        mooGetBookItem.BookCoverURL = cusor.getString(9);
                        mooGetBookItem.BookPermalink = cusor.getString(10);
                        mooGetBookItem.BookPermalinkURL = cusor.getString(11);
                        mooGetBookItem.SET_ID = cusor.getString(12);
                        mooGetBookItem.SORT = cusor.getInt(13);
                        mooGetBookItem.TAG = cusor.getString(14);
                        mooGetBookItem.NEW_ARRIVE = cusor.getInt(15)>0;
                        mooGetBookItem.POPULAR = cusor.getInt(16)>0;
                        mooGetBookItem.START_TIME = cusor.getString(17);
                        mooGetBookItem.END_TIME = cusor.getString(18);
                        mooGetBookItem.SUBSCRIBED = cusor.getInt(19)>0;
                        mooGetBookItem.IS_18X = cusor.getInt(20)>0;
                        mooGetBookItem.EXISTS_MARK = cusor.getInt(30);
                        // File names are derived from BookID and the user's paths, not read from
                        // the table.
                        mooGetBookItem.CoverFile = getBookCoverFileName(mooGetBookItem.BookID);
                        mooGetBookItem.EpubFile = getEpubFileName(mooGetBookItem.BookID);
                        mooGetBookItem.BookFile = getBookFilePath(mooGetBookItem.BookID);
                        mooGetBookItem.READING_ID = cusor.getString(33);
                        mooGetBookItem.AVERAGE_PERIOD_TIME = cusor.getFloat(34);
                        mooGetBookItem.CLOSING_REMARK = cusor.getString(35);
                        mooGetBookItem.COMMENTS_COUNT = cusor.getInt(36);
                        mooGetBookItem.DURATION = cusor.getInt(37);
                        mooGetBookItem.ENDED_AT = cusor.getString(38);
                        mooGetBookItem.ESTIMATED_TIME_LEFT = cusor.getFloat(39);
                        mooGetBookItem.HIGHLIGHTS_COUNT = cusor.getInt(40);
                        mooGetBookItem.PERMALINK_URL = cusor.getString(41);
                        mooGetBookItem.POSITION = cusor.getFloat(42);
                        mooGetBookItem.POSITION_UPDATE_AT = cusor.getString(43);
                        mooGetBookItem.PRIVATE = cusor.getString(44);
                        mooGetBookItem.PROGRESS = cusor.getFloat(45);
                        mooGetBookItem.RECOMMENDED = cusor.getInt(46);
                        mooGetBookItem.STARTED_AT = cusor.getString(47);
                        mooGetBookItem.STATE = cusor.getString(48);
                        mooGetBookItem.TOUCHED_AT = cusor.getString(49);
                        mooGetBookItem.UPLOAD_ACTION = cusor.getInt(50);
                        mooGetBookItem.LOCATION_CFI = cusor.getString(51);
                        mooGetBookItem.RATING = cusor.getInt(52);
                        mooGetBookItem.isDownloading = false;

                        // foreverSetsList must contain foreverSetIndex. Otherwise the exception
                        // ends the load in the catch, with the rows added so far kept.
                        MooForeverSets mooForeverSets = foreverSetsList.get(foreverSetIndex);
                        // Subscribed and the set's end time not expired: status 1, or 2 if the
                        // book's own END_TIME has passed, and the book is listed only when
                        // START_TIME is the text null or has passed. Subscribed with an expired
                        // set, or not subscribed: status 0 and always listed.
                        if (mooGetBookItem.SUBSCRIBED) {
                            if (!systemManager.isTimeExpired(mooForeverSets.SET_END_TIME)) {
                                mooGetBookItem.FOREVER_BOOK_STATUS = 1;
                                mooGetBookItem.BOOK_SET_END_TIME = mooForeverSets.SET_END_TIME;
                                if (!mooGetBookItem.END_TIME.equals("null")) {

                                    if (systemManager.isTimeExpired(mooGetBookItem.END_TIME)) {//資源過期 book item END_TIME
                                        mooGetBookItem.FOREVER_BOOK_STATUS = 2;
                                    }
                                    else {//但是訂閱沒期限
                                        mooGetBookItem.FOREVER_BOOK_STATUS = 1;
                                        mooGetBookItem.isGoingToExpire = systemManager.isTimeGoingToExpire(mooGetBookItem.END_TIME);

                                    }
                                }
                                // A START_TIME that isTimeExpired does not yet report as passed
                                // keeps the book out of bookItemList, even though result still
                                // becomes true.
                                if (!mooGetBookItem.START_TIME.equals("null")) {
                                    if (systemManager.isTimeExpired(mooGetBookItem.START_TIME)) {
                                        bookItemList.add(mooGetBookItem);
                                    }
                                }
                                else {//沒有上架時間
                                    bookItemList.add(mooGetBookItem);
                                }
                            }
                            else
                            {
                                mooGetBookItem.FOREVER_BOOK_STATUS = 0;
                                bookItemList.add(mooGetBookItem);
                            }
                        }
                        else//沒訂閱
                        {
                            mooGetBookItem.FOREVER_BOOK_STATUS = 0;
                            bookItemList.add(mooGetBookItem);
                        }

                }
                else {

                    // Book column indexes: 0 to 11 come from the books table, 12 to 21 from
                    // USER_BOOK_OPTION (21 is EXISTS_MARK), and 22 to 43 from USER_READING (24 is
                    // READING_ID).
                    mooGetBookItem.isForeverBook = false;
                    mooGetBookItem.ItemID = cusor.getString(1);
                    mooGetBookItem.BookID = cusor.getString(2);
                    mooGetBookItem.Tags = cusor.getString(3);
                    mooGetBookItem.Action = cusor.getString(4);
                    mooGetBookItem.BookAuthor = cusor.getString(5);
                    mooGetBookItem.BookTitle = cusor.getString(6);
                    mooGetBookItem.BookPublisher = cusor.getString(7);
                    mooGetBookItem.FileSize = cusor.getDouble(8);
                    mooGetBookItem.BookCoverURL = cusor.getString(9);
                    mooGetBookItem.BookPermalink = cusor.getString(10);
                    mooGetBookItem.BookPermalinkURL = cusor.getString(11);

                    //USER BOOK OPTIONS
                    mooGetBookItem.EXISTS_MARK = cusor.getInt(21);
                    // As in forever mode, file paths are built from BookID rather than read from
                    // columns.
                    mooGetBookItem.CoverFile = getBookCoverFileName(mooGetBookItem.BookID);
                    mooGetBookItem.EpubFile = getEpubFileName(mooGetBookItem.BookID);
                    mooGetBookItem.BookFile = getBookFilePath(mooGetBookItem.BookID);

                    //USER READING
                    mooGetBookItem.READING_ID = cusor.getString(24);
                    mooGetBookItem.AVERAGE_PERIOD_TIME = cusor.getFloat(25);
                    mooGetBookItem.CLOSING_REMARK = cusor.getString(26);
                    mooGetBookItem.COMMENTS_COUNT = cusor.getInt(27);
                    mooGetBookItem.DURATION = cusor.getInt(28);
                    mooGetBookItem.ENDED_AT = cusor.getString(29);
                    mooGetBookItem.ESTIMATED_TIME_LEFT = cusor.getFloat(30);
                    mooGetBookItem.HIGHLIGHTS_COUNT = cusor.getInt(31);
                    mooGetBookItem.PERMALINK_URL = cusor.getString(32);
                    mooGetBookItem.POSITION = cusor.getFloat(33);
                    mooGetBookItem.POSITION_UPDATE_AT = cusor.getString(34);
                    mooGetBookItem.PRIVATE = cusor.getString(35);
                    mooGetBookItem.PROGRESS = cusor.getFloat(36);
                    mooGetBookItem.RECOMMENDED = cusor.getInt(37);
                    mooGetBookItem.STARTED_AT = cusor.getString(38);
                    mooGetBookItem.STATE = cusor.getString(39);
                    mooGetBookItem.TOUCHED_AT = cusor.getString(40);
                    mooGetBookItem.UPLOAD_ACTION = cusor.getInt(41);
                    mooGetBookItem.LOCATION_CFI = cusor.getString(42);
                    mooGetBookItem.RATING = cusor.getInt(43);
                    mooGetBookItem.isDownloading = false;

                    bookItemList.add(mooGetBookItem);

                }
                result = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The cursor is closed in finally, so it is released on every path, including a failed
            // column read.
            if (cusor != null) cusor.close();
        }
        return result;
    }

    /*
      Func：
          loadAllBookID
      Input：
          null
      Output：
          Boolean：check load All Book ID Result

    */
    public Boolean loadAllBookID(){

        Boolean result = false;

        bookIDList.clear();

        // DISTINCT keeps one entry per book even if the user has several USER_BOOKS rows for it.
        String SQLCommand = "select distinct BOOK_ID from USER_BOOKS where USER_ID = ?";

        try {
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()) {
                String BookId = cusor.getString(0);
                bookIDList.add(BookId);
            }
            cusor.close();

            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (MooDefine.DEBUG) Log.d(TAG, "BOOK_ID Count:" + bookIDList.size());

        return result;
    }

    /*
      Func：
          loadUserBookTagsFromDB

      Input：
          null
      Output：
          Boolean：check load User Book Tags From DB Result

    */
    public Boolean loadUserBookTagsFromDB() {
        bookTagHashMap.clear();

        Boolean result = false;

        // The join conditions sit in the WHERE clause, so only books with a matching USER_READING
        // row contribute. DISTINCT applies to the pair of tag and PRIVATE, so one tag can appear
        // once per PRIVATE value.
        String SQLCommand = "select DISTINCT USER_BOOKS.BOOK_TAGS , USER_READING.PRIVATE from USER_BOOKS" +
                " left join USER_READING" +
                " where USER_BOOKS.BOOK_ID = USER_READING.BOOK_ID" +
                " and USER_BOOKS.USER_ID = USER_READING.USER_ID" +
                " and USER_BOOKS.USER_ID = ?";

        // get record from database
        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cursor.moveToNext()) {
                String tag = cursor.getString(0);
                // Tags stored as the text null are skipped, so they never appear in
                // bookTagHashMap.
                if (!tag.equals("null")) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("tag", tag);
                    hashMap.put("private", cursor.getString(1));
                    if (MooDefine.DEBUG) Log.d(TAG, "Book Tag : " + tag);
                    bookTagHashMap.add(hashMap);
                }
            }
            cursor.close();

            result = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if(MooDefine.DEBUG) {
                Log.e(TAG, "[Database Error] Error on loading USER_BASE");
            }
        }

        return result;
    }

    /*
      Func：
          get Filter Tag SQL Command
      Input：
          null
      Output：
          String：Filter Tag SQL Command

    */
    public String getFilterTagSQLCommand() {

        // Builds an SQL IN list from the selected tag's book IDs, each one quoted and escaped. IDs
        // x and y give 'x','y', and cutting the trailing comma yields ('x','y'). No tags, or a tag
        // with no books, gives an empty string.
        String retStr = "";

        if (bookTagsList.size() == 0) {
            retStr = "";
        }
        else {

            // filterTagIndex must be a valid index into bookTagsList, which loadLibraryOption
            // ensures when it runs after loadBookTags.
            MooTags mooTags = bookTagsList.get(filterTagIndex);

            if (mooTags.BOOKS_LIST.size() <= 0) {
                retStr = "";
            }
            else {

                for (String id : mooTags.BOOKS_LIST)
                    retStr += "'" + escapeSqlValue(id) + "',";

                retStr = "(" + retStr.substring(0, retStr.length() - 1) + ")";
            }

            if (MooDefine.DEBUG) Log.e(TAG, retStr);
        }

        return retStr;
    }

    // filter and order by functions
    /*
      Func：
          get Order Column Name ByIndex
      Input：
          Integer： order Index
      Output：
          String ：order by clause

    */
    public String getOrderColumnNameByIndex(Integer orderIndex) {

        String retStr = "";

        switch (orderIndex) {
            case 0:

                // The default order follows the library kind: SORT for FOREVER_BOOKS rows, ITEM_ID
                // for the user's own books.
                if (isForeverLibrary)
                    retStr = "order by SORT desc";
                else
                    retStr = "order by ITEM_ID desc";

                break;
            case 1:
                // Case 1 puts real timestamps first (group 0), then SQL NULL (group 1), then the
                // text null (group 2), and sorts each group newest first.
                retStr = "order by case when POSITION_UPDATED_AT is null then 1 " +
                        "when POSITION_UPDATED_AT = 'null' then 2 else 0 end, " +
                        "POSITION_UPDATED_AT desc";

                break;
            default:
                if (isForeverLibrary)
                    retStr = "order by SORT desc";
                else
                    retStr = "order by ITEM_ID desc";
                break;
        }

        return retStr;
    }

    /*
      Func：
          get Book Item Select Command
      Input：
          String ：Where Cause
          Boolean：IsDocument
      Output：
          String ：BookItemSelectCommand

    */
    public String getBookItemSelectCommand(String WhereCause, boolean isDocument) {

        // The inner query joins the books table D with USER_BOOK_OPTION B for the user, and the
        // outer query left-joins USER_READING C on user and book. WhereCause is appended last, so
        // it must bring its own where or order clause, for example where A.USER_ID='u' order by
        // ITEM_ID desc.
        String SQLCommand = "";

        if(isForeverLibrary) {
            String SQL = "select distinct A.*," +
                    "\t\tC.USER_ID as CUSER_ID, C.BOOK_ID as CBOOK_ID, C.READING_ID, C.AVERAGE_PERIOD_TIME, C.CLOSING_REMARK, C.COMMENTS_COUNT, C.DURATION, C.ENDED_AT, C.ESTIMATED_TIME_LEFT, C.HIGHLIGHTS_COUNT, C.PERMALINK_URL, C.POSITION, C.POSITION_UPDATED_AT, C.PRIVATE, C.PROGRESS, C.RECOMMENDED, C.STARTED_AT, C.STATE, C.TOUCHED_AT, C.UPLOAD_ACTION, C.LOCATION_CFI, C.RATING" +
                    " from (" +
                    " select D.USER_ID, D.ITEM_ID, D.BOOK_ID, D.BOOK_TAGS, D.BOOK_ACTION,D.BOOK_AUTHOR, D.BOOK_TITLE, D.BOOK_PUBLISHER, D.FILE_SIZE, D.COVER_URL, D.PERMA_LINK_ID, D.PERMA_LINK_URL, D.SET_ID, D.SORT, D.TAG, D.NEW_ARRIVE, D.POPULAR, D.START_TIME, D.END_TIME, D.SUBSCRIBED, D.IS_18X, B.USER_ID as BUSER_ID, B.BOOK_ID as BBOOK_ID, B.START_AT, B.CURRENT_AT, B.CLOSE_AT, B.READING_PROGRESS, B.LAST_SPINE, B.LAST_CFI, B.DOWNLOAD_STATE, B.EXISTS_MARK" +
                    " from %s D" +
                    " left join %s B on D.USER_ID=B.USER_ID and D.BOOK_ID=B.BOOK_ID where D.USER_ID='%s'" +
                    " ) A" +
                    " left join %s C  on A.USER_ID=C.USER_ID and A.BOOK_ID=C.BOOK_ID ";

            // In forever mode isDocument is ignored and FOREVER_BOOKS is always read.
            SQLCommand = String.format(SQL, "FOREVER_BOOKS", "USER_BOOK_OPTION", escapeSqlValue(currentUser.UserId), "USER_READING");
        }
        else {
            String SQL = "select distinct A.*," +
                    "\t\tC.USER_ID as CUSER_ID, C.BOOK_ID as CBOOK_ID, C.READING_ID, C.AVERAGE_PERIOD_TIME, C.CLOSING_REMARK, C.COMMENTS_COUNT, C.DURATION, C.ENDED_AT, C.ESTIMATED_TIME_LEFT, C.HIGHLIGHTS_COUNT, C.PERMALINK_URL, C.POSITION, C.POSITION_UPDATED_AT, C.PRIVATE, C.PROGRESS, C.RECOMMENDED, C.STARTED_AT, C.STATE, C.TOUCHED_AT, C.UPLOAD_ACTION, C.LOCATION_CFI, C.RATING" +
                    " from (" +
                    " select D.USER_ID, D.ITEM_ID, D.BOOK_ID, D.BOOK_TAGS, D.BOOK_ACTION, D.BOOK_AUTHOR, D.BOOK_TITLE, D.BOOK_PUBLISHER, D.FILE_SIZE, D.COVER_URL, D.PERMA_LINK_ID, D.PERMA_LINK_URL, B.USER_ID as BUSER_ID, B.BOOK_ID as BBOOK_ID, B.START_AT, B.CURRENT_AT, B.CLOSE_AT, B.READING_PROGRESS, B.LAST_SPINE, B.LAST_CFI, B.DOWNLOAD_STATE, B.EXISTS_MARK" +
                    " from %s D" +
                    " left join %s B on D.USER_ID=B.USER_ID and D.BOOK_ID=B.BOOK_ID where D.USER_ID='%s'" +
                    " ) A" +
                    " left join %s C  on A.USER_ID=C.USER_ID and A.BOOK_ID=C.BOOK_ID ";

            // Documents are read from USER_DOCUMENTS with the same column layout, so the same
            // cursor indexes apply to them.
            if (!isDocument) {
                SQLCommand = String.format(SQL, "USER_BOOKS", "USER_BOOK_OPTION", escapeSqlValue(currentUser.UserId), "USER_READING");
            }
            else {
                SQLCommand = String.format(SQL, "USER_DOCUMENTS", "USER_BOOK_OPTION", escapeSqlValue(currentUser.UserId), "USER_READING");
            }
        }

        // Plain concatenation: the caller's text is added as given, with no escaping.
        SQLCommand += WhereCause;

        return SQLCommand;
    }

    /*

     Func：
         Load Current Book
     Input：
         MooBookItem：the reading book
     Output：
         MooBookItem：the current book

   */
    public MooBookItem loadCurrentBook(MooBookItem currentBook) {

        // retBook stays null, so each return through it gives null, marking a forever book that
        // cannot be opened.
        MooBookItem retBook = null;

        // The query needs a USER_READING row matching the book's BookID and READING_ID. With no
        // such row the loop never runs and currentBook comes back unchanged.
        String SQLCommand = getCurrentBookSelectCommand(currentBook);

        if(MooDefine.DEBUG) Log.d(TAG, "Select" + SQLCommand);

        Cursor cursor = null;
        try {

            cursor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, null);

            while (cursor.moveToNext()) {
                // Fills the passed object in place, using the same column indexes as
                // loadUserLibraryItems for each mode.
                if (currentBook.isForeverBook == true) {
                    currentBook.isForeverBook = true;
                    currentBook.ItemID = cursor.getString(1);
                    currentBook.BookID = cursor.getString(2);
                    currentBook.Tags = cursor.getString(3);
                    currentBook.Action = cursor.getString(4);
                    currentBook.BookAuthor = cursor.getString(5);
                    currentBook.BookTitle = cursor.getString(6);
                    currentBook.BookPublisher = cursor.getString(7);
                    currentBook.FileSize = cursor.getDouble(8);
                    currentBook.BookCoverURL = cursor.getString(9);
                    currentBook.BookPermalink = cursor.getString(10);
                    currentBook.BookPermalinkURL = cursor.getString(11);
                    currentBook.SET_ID = cursor.getString(12);
                    currentBook.SORT = cursor.getInt(13);
                    currentBook.TAG = cursor.getString(14);
                    currentBook.NEW_ARRIVE = cursor.getInt(15)>0;
                    currentBook.POPULAR = cursor.getInt(16)>0;
                    currentBook.START_TIME = cursor.getString(17);
                    currentBook.END_TIME = cursor.getString(18);
                    currentBook.SUBSCRIBED = cursor.getInt(19)>0;
                    currentBook.IS_18X = cursor.getInt(20)>0;
                    currentBook.EXISTS_MARK = cursor.getInt(30);
                    currentBook.CoverFile = getBookCoverFileName(currentBook.BookID);
                    currentBook.EpubFile = getEpubFileName(currentBook.BookID);
                    currentBook.BookFile = getBookFilePath(currentBook.BookID);
                    currentBook.READING_ID = cursor.getString(33);
                    currentBook.AVERAGE_PERIOD_TIME = cursor.getFloat(34);
                    currentBook.CLOSING_REMARK = cursor.getString(35);
                    currentBook.COMMENTS_COUNT = cursor.getInt(36);
                    currentBook.DURATION = cursor.getInt(37);
                    currentBook.ENDED_AT = cursor.getString(38);
                    currentBook.ESTIMATED_TIME_LEFT = cursor.getFloat(39);
                    currentBook.HIGHLIGHTS_COUNT = cursor.getInt(40);
                    currentBook.PERMALINK_URL = cursor.getString(41);
                    currentBook.POSITION = cursor.getFloat(42);
                    currentBook.POSITION_UPDATE_AT = cursor.getString(43);
                    currentBook.PRIVATE = cursor.getString(44);
                    currentBook.PROGRESS = cursor.getFloat(45);
                    currentBook.RECOMMENDED = cursor.getInt(46);
                    currentBook.STARTED_AT = cursor.getString(47);
                    currentBook.STATE = cursor.getString(48);
                    currentBook.TOUCHED_AT = cursor.getString(49);
                    currentBook.UPLOAD_ACTION = cursor.getInt(50);
                    currentBook.LOCATION_CFI = cursor.getString(51);
                    currentBook.RATING = cursor.getInt(52);
                    currentBook.isDownloading = false;

                    // The set end time is read from FOREVER_SETS. An empty string means the user
                    // has no such set.
                    currentBook.BOOK_SET_END_TIME = loadForeverSetEndTime(currentBook.SET_ID);

                    if(MooDefine.DEBUG) Log.d(TAG,"SET_END_TIME:"+currentBook.BOOK_SET_END_TIME);

                    // Returns null when the set is unknown, when its end time has passed, or when
                    // the book's own END_TIME, unless it is the text null, has passed.
                    if (currentBook.BOOK_SET_END_TIME.equals(""))
                        return retBook;

                    if (systemManager.isTimeExpired(currentBook.BOOK_SET_END_TIME))
                        return retBook;

                    if (!currentBook.END_TIME.equals("null")) {

                        if (systemManager.isTimeExpired(currentBook.END_TIME))
                            return retBook;
                    }
                }
                else {

                    currentBook.isForeverBook = false;
                    currentBook.ItemID = cursor.getString(1);
                    currentBook.BookID = cursor.getString(2);
                    currentBook.Tags = cursor.getString(3);
                    currentBook.Action = cursor.getString(4);
                    currentBook.BookAuthor = cursor.getString(5);
                    currentBook.BookTitle = cursor.getString(6);
                    currentBook.BookPublisher = cursor.getString(7);
                    currentBook.FileSize = cursor.getDouble(8);
                    currentBook.BookCoverURL = cursor.getString(9);
                    currentBook.BookPermalink = cursor.getString(10);
                    currentBook.BookPermalinkURL = cursor.getString(11);
                    currentBook.EXISTS_MARK = cursor.getInt(21);
                    currentBook.CoverFile = getBookCoverFileName(currentBook.BookID);
                    currentBook.EpubFile = getEpubFileName(currentBook.BookID);
                    currentBook.BookFile = getBookFilePath(currentBook.BookID);
                    currentBook.READING_ID = cursor.getString(24);
                    currentBook.AVERAGE_PERIOD_TIME = cursor.getFloat(25);
                    currentBook.CLOSING_REMARK = cursor.getString(26);
                    currentBook.COMMENTS_COUNT = cursor.getInt(27);
                    currentBook.DURATION = cursor.getInt(28);
                    currentBook.ENDED_AT = cursor.getString(29);
                    currentBook.ESTIMATED_TIME_LEFT = cursor.getFloat(30);
                    currentBook.HIGHLIGHTS_COUNT = cursor.getInt(31);
                    currentBook.PERMALINK_URL = cursor.getString(32);
                    currentBook.POSITION = cursor.getFloat(33);
                    currentBook.POSITION_UPDATE_AT = cursor.getString(34);
                    currentBook.PRIVATE = cursor.getString(35);
                    currentBook.PROGRESS = cursor.getFloat(36);
                    currentBook.RECOMMENDED = cursor.getInt(37);
                    currentBook.STARTED_AT = cursor.getString(38);
                    currentBook.STATE = cursor.getString(39);
                    currentBook.TOUCHED_AT = cursor.getString(40);
                    currentBook.UPLOAD_ACTION = cursor.getInt(41);
                    currentBook.LOCATION_CFI = cursor.getString(42);
                    currentBook.RATING = cursor.getInt(43);
                    currentBook.isDownloading = false;

                }
               Log.d(TAG, "Load Current Book Done !");
            }
        }
        catch(Exception ex) {
            // On any exception the method returns null and reports the SQLite message through
            // CLManager.
            currentBook = null;
            CLManager clManager = new CLManager();
            clManager.message(
                    "Moo: [Database Error] Error on loading CURRENTBOOK----" +  String.format("SQLite/%s", ex.getLocalizedMessage()));
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return currentBook;
    }

    /*

     Func：
         Get Current Book Select Command
     Input：
         MooBookItem：the reading book
     Output：
         String：Current Book SQL Command

    */
    public String getCurrentBookSelectCommand(MooBookItem currentBook) {

        // Filters on C, the reading side, so a book without a matching reading returns no row. All
        // three values are escaped and inlined.
        String whereCommand = "where A.USER_ID='%s' and C.BOOK_ID = '%s' and C.READING_ID = '%s'";
        whereCommand = String.format(whereCommand, escapeSqlValue(currentUser.UserId), escapeSqlValue(currentBook.BookID), escapeSqlValue(currentBook.READING_ID));

        String SQLCommand = "";

        // The table is chosen by the book's own isForeverBook flag, not by isForeverLibrary.
        if(currentBook.isForeverBook) {
            String SQL = "select distinct A.*," +
                    "\t\tC.USER_ID as CUSER_ID, C.BOOK_ID as CBOOK_ID, C.READING_ID, C.AVERAGE_PERIOD_TIME, C.CLOSING_REMARK, C.COMMENTS_COUNT, C.DURATION, C.ENDED_AT, C.ESTIMATED_TIME_LEFT, C.HIGHLIGHTS_COUNT, C.PERMALINK_URL, C.POSITION, C.POSITION_UPDATED_AT, C.PRIVATE, C.PROGRESS, C.RECOMMENDED, C.STARTED_AT, C.STATE, C.TOUCHED_AT, C.UPLOAD_ACTION, C.LOCATION_CFI, C.RATING" +
                    " from (" +
                    " select D.USER_ID, D.ITEM_ID, D.BOOK_ID, D.BOOK_TAGS, D.BOOK_ACTION,D.BOOK_AUTHOR, D.BOOK_TITLE, D.BOOK_PUBLISHER, D.FILE_SIZE, D.COVER_URL, D.PERMA_LINK_ID, D.PERMA_LINK_URL, D.SET_ID, D.SORT, D.TAG, D.NEW_ARRIVE, D.POPULAR, D.START_TIME, D.END_TIME, D.SUBSCRIBED, D.IS_18X, B.USER_ID as BUSER_ID, B.BOOK_ID as BBOOK_ID, B.START_AT, B.CURRENT_AT, B.CLOSE_AT, B.READING_PROGRESS, B.LAST_SPINE, B.LAST_CFI, B.DOWNLOAD_STATE, B.EXISTS_MARK" +
                    " from %s D" +
                    " left join %s B on D.USER_ID=B.USER_ID and D.BOOK_ID=B.BOOK_ID where D.USER_ID='%s'" +
                    " ) A" +
                    " left join %s C  on A.USER_ID=C.USER_ID and A.BOOK_ID=C.BOOK_ID ";

            SQLCommand = String.format(SQL, "FOREVER_BOOKS", "USER_BOOK_OPTION", escapeSqlValue(currentUser.UserId), "USER_READING");
        }
        else {
            String SQL = "select distinct A.*," +
                    "\t\tC.USER_ID as CUSER_ID, C.BOOK_ID as CBOOK_ID, C.READING_ID, C.AVERAGE_PERIOD_TIME, C.CLOSING_REMARK, C.COMMENTS_COUNT, C.DURATION, C.ENDED_AT, C.ESTIMATED_TIME_LEFT, C.HIGHLIGHTS_COUNT, C.PERMALINK_URL, C.POSITION, C.POSITION_UPDATED_AT, C.PRIVATE, C.PROGRESS, C.RECOMMENDED, C.STARTED_AT, C.STATE, C.TOUCHED_AT, C.UPLOAD_ACTION, C.LOCATION_CFI, C.RATING" +
                    " from (" +
                    " select D.USER_ID, D.ITEM_ID, D.BOOK_ID, D.BOOK_TAGS, D.BOOK_ACTION, D.BOOK_AUTHOR, D.BOOK_TITLE, D.BOOK_PUBLISHER, D.FILE_SIZE, D.COVER_URL, D.PERMA_LINK_ID, D.PERMA_LINK_URL, B.USER_ID as BUSER_ID, B.BOOK_ID as BBOOK_ID, B.START_AT, B.CURRENT_AT, B.CLOSE_AT, B.READING_PROGRESS, B.LAST_SPINE, B.LAST_CFI, B.DOWNLOAD_STATE, B.EXISTS_MARK" +
                    " from %s D" +
                    " left join %s B on D.USER_ID=B.USER_ID and D.BOOK_ID=B.BOOK_ID where D.USER_ID='%s'" +
                    " ) A" +
                    " left join %s C  on A.USER_ID=C.USER_ID and A.BOOK_ID=C.BOOK_ID ";

            SQLCommand = String.format(SQL, "USER_BOOKS", "USER_BOOK_OPTION", escapeSqlValue(currentUser.UserId), "USER_READING");

        }
        SQLCommand += whereCommand;

        return SQLCommand;

    }

    /*

     Func：
         loadForeverSetEndTime
     Input：
         String : the setID of foever set
     Output：
         String：forever set end time

    */
    public String loadForeverSetEndTime(String setID){

        // Returns an empty string when no row matches or on error. With several rows the last one
        // wins.
        String result = "";
        String SQLCommand = "select SET_END_TIME from FOREVER_SETS " +
                "where USER_ID = ? and SET_ID = ? ";
        try{
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand,
                    new String[] {String.valueOf(currentUser.UserId), String.valueOf(setID)});
            while (cusor.moveToNext()){
                result = cusor.getString(0);
            }
            cusor.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
    /*
     Func：
         Get Book Cover File Name
     Input：
         Strig: book id
     Output：
         String: book file cover path

   */
    public String getBookCoverFileName(String BookID){
        // Default-user covers carry a cover_ prefix. BookCoverPath covers and BookID 42 give
        // covers/cover_42.jpg, while a signed-in user gets covers/42.jpg.
        String retStr = "";
        if (currentUser.isDefaultUser()) {
            retStr = String.format("%s/cover_%s.jpg", currentUser.BookCoverPath, BookID);
        }
        else {
            retStr = String.format("%s/%s.jpg", currentUser.BookCoverPath, BookID);
        }
        return retStr;
    }

    /*
     Func：
         Get Epub File Name
     Input：
         Strig: book id
     Output：
         String: epub file Name

   */
    public String getEpubFileName(String BookID) {
        // EpubPath epubs and BookID 42 give epubs/42.epub.
        return String.format("%s/%s.epub", currentUser.EpubPath, BookID);
    }

    /*
      Func：
          Get Book File Path
      Input：
          Strig: book id
      Output：
          String: book file path

    */
    public String getBookFilePath(String BookID) {
        // BookPath books and BookID 42 give books/42; deleteBookFile treats that path as a folder.
        return String.format("%s/%s", currentUser.BookPath, BookID);
    }

    /*

     Func：
         Parse Post Status
     Input：
         Strig: Post Http Result
     Output：
         int: Post Http Status

    */
    public int parsePostStatus(String HttpResult){

        // Returns 0 for null input, invalid JSON or a missing status, so 0 means no status was
        // read.
        int result = 0;

        if (HttpResult != null){
            try{
                JSONObject jsonObject = new JSONObject(HttpResult);
                result = jsonObject.getInt("status");

            }catch (JSONException ex){
                ;
                if (MooDefine.DEBUG) Log.d(TAG, HttpResult);
            }
        }
        return result;
    }

    /*

       Func：
           Parse POST Reading
       Input：
           Strig:Http Result，MooBookItem: Current Book
       Output：
           MooBook：Current Book

    */
    public MooBookItem parsePostReading(String HttpResult, MooBookItem currentBook){

        // Returns currentBook once the reading is stored, otherwise null.
        MooBookItem retBook = null;

        if (HttpResult != null){
            try{
                // Clears the shared readingInfoList even though this method stores through its own
                // list, so a paged reading or forever parse still in progress loses its buffered
                // readings.
                readingInfoList.clear();

                JSONObject jsonObject = new JSONObject(HttpResult);
                // All reading keys are required. A missing key returns null before currentBook is
                // touched.
                JSONObject jsonObjectReading = jsonObject.getJSONObject("reading");
                MooReading mooReading = new MooReading();
                ArrayList<MooReading> mooReadings = new ArrayList<MooReading>();

                mooReading.BOOK_ID = currentBook.BookID;
                mooReading.READING_ID = Integer.toString(jsonObjectReading.getInt("id"));
                mooReading.STATE = jsonObjectReading.getString("state");
                mooReading.PRIVATE = Boolean.toString(jsonObjectReading.getBoolean("private"));
                mooReading.STARTED_AT = jsonObjectReading.getString("started_at");
                mooReading.TOUCHED_AT = jsonObjectReading.getString("touched_at");
                mooReading.ENDED_AT = jsonObjectReading.getString("ended_at");
                mooReading.DURATION = jsonObjectReading.getInt("duration");
                mooReading.PROGRESS = (float) jsonObjectReading.getDouble("progress");
                mooReading.PERMALINK_URL = jsonObjectReading.getString("permalink_url");
                mooReading.COMMENTS_COUNT = jsonObjectReading.getInt("comments_count");
                mooReading.HIGHLIGHTS_COUNT = jsonObjectReading.getInt("highlights_count");
                mooReading.POSITION = (float) jsonObjectReading.getDouble("position");
                mooReading.POSITION_UPDATE_AT = jsonObjectReading.getString("position_updated_at");
                mooReading.LOCATION_CFI = jsonObjectReading.getString("location");
                mooReading.RATING = jsonObjectReading.getInt("rating");

                // currentBook is updated before the insert, so it carries the new values even when
                // the insert fails and null is returned.
                currentBook.READING_ID = mooReading.READING_ID;
                currentBook.STATE = mooReading.STATE;
                currentBook.PRIVATE = mooReading.PRIVATE;
                currentBook.STARTED_AT = mooReading.STARTED_AT;
                currentBook.TOUCHED_AT = mooReading.TOUCHED_AT;
                currentBook.ENDED_AT = mooReading.ENDED_AT;
                currentBook.DURATION = mooReading.DURATION;
                currentBook.PROGRESS = mooReading.PROGRESS;
                currentBook.PERMALINK_URL = mooReading.PERMALINK_URL;
                currentBook.COMMENTS_COUNT = mooReading.COMMENTS_COUNT;
                currentBook.HIGHLIGHTS_COUNT = mooReading.HIGHLIGHTS_COUNT;
                currentBook.POSITION = mooReading.POSITION;
                currentBook.POSITION_UPDATE_AT = mooReading.POSITION_UPDATE_AT;
                currentBook.LOCATION_CFI = mooReading.LOCATION_CFI;
                currentBook.RATING = mooReading.RATING;

                mooReadings.add(mooReading);

                // Insert only: an existing row with the same READING_ID is not deleted first,
                // unlike the updateReading path that parseGetReading takes.
                if (insertReadingInfoByList(mooReadings))
                    retBook = currentBook;

            }catch (JSONException ex){
                retBook = null;
            }
        }
        return retBook;
    }
    /**

     * 刪除
     */
    private void deleteDocumentDB(MooBookItem currentBook) {
        // Deletes the book's reading rows for the user through DBConstants_USER_READING, logging
        // the size of what get returns for the book before and after.
        Log.d(TAG, "deleteDocumentDB: 刪除");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Log.d(TAG, "deleteDocumentDB: " + DBConstants_USER_READING.get(db, currentBook.BookID).size());
        DBConstants_USER_READING.delete(db, currentUser.UserId, currentBook);
        Log.d(TAG, "deleteDocumentDB: " + DBConstants_USER_READING.get(db, currentBook.BookID).size());
    }
    /*

        Func：
            Parse GET Reading
        Input：
            Strig:Http Result，MooBookItem: readingBook
        Output：
            MooBook：currentBook

     */
    public MooBookItem parseGetReading(String HttpResult, MooBookItem currentBook){

        // Returns currentBook after the reading replaces the stored one, otherwise null.
        MooBookItem retBook = null;

        if (HttpResult != null) {
            try {
                // Clears the shared readingInfoList, with the same effect on a paged parse as in
                // parsePostReading.
                readingInfoList.clear();
                JSONObject jsonObject = new JSONObject(HttpResult);
                // Only the first item is used. An empty items array throws and the method returns
                // null.
                JSONObject jsonObjectReading = jsonObject.getJSONArray("items").getJSONObject(0).getJSONObject("reading");
                Log.d(TAG, "parseGetReading: " + jsonObjectReading.toString());
                MooReading mooReading = new MooReading();
                ArrayList<MooReading> mooReadings = new ArrayList<MooReading>();

                mooReading.BOOK_ID = currentBook.BookID;
                // Only id is required, and get().toString() keeps it as text whatever its JSON
                // type. Every other field falls back to an empty string, 0 or false.
                mooReading.READING_ID = jsonObjectReading.get("id").toString();
                mooReading.STATE = jsonObjectReading.optString("state", "");
                mooReading.PRIVATE = Boolean.toString(jsonObjectReading.optBoolean("private", false));
                mooReading.STARTED_AT = jsonObjectReading.optString("started_at", "");
                mooReading.TOUCHED_AT = jsonObjectReading.optString("touched_at", "");
                mooReading.ENDED_AT = jsonObjectReading.optString("ended_at", "");
                mooReading.DURATION = jsonObjectReading.optInt("duration", 0);
                mooReading.PROGRESS = (float) jsonObjectReading.optDouble("progress", 0d);
                mooReading.PERMALINK_URL = jsonObjectReading.optString("permalink_url", "");
                mooReading.COMMENTS_COUNT = jsonObjectReading.optInt("comments_count", 0);
                mooReading.HIGHLIGHTS_COUNT = jsonObjectReading.optInt("highlights_count", 0);
                mooReading.POSITION = (float) jsonObjectReading.optDouble("position", 0d);
                mooReading.POSITION_UPDATE_AT = jsonObjectReading.optString("position_updated_at", "");
                mooReading.LOCATION_CFI = jsonObjectReading.optString("location", "");
                mooReading.RATING = jsonObjectReading.optInt("rating", 0);
                mooReading.CLOSING_REMARK = jsonObjectReading.optString("closing_remark", "");

                currentBook.READING_ID = mooReading.READING_ID;
                currentBook.STATE = mooReading.STATE;
                currentBook.PRIVATE = mooReading.PRIVATE;
                currentBook.STARTED_AT = mooReading.STARTED_AT;
                currentBook.TOUCHED_AT = mooReading.TOUCHED_AT;
                currentBook.ENDED_AT = mooReading.ENDED_AT;
                currentBook.DURATION = mooReading.DURATION;
                currentBook.PROGRESS = mooReading.PROGRESS;
                currentBook.PERMALINK_URL = mooReading.PERMALINK_URL;
                currentBook.COMMENTS_COUNT = mooReading.COMMENTS_COUNT;
                currentBook.HIGHLIGHTS_COUNT = mooReading.HIGHLIGHTS_COUNT;
                currentBook.POSITION = mooReading.POSITION;
                currentBook.POSITION_UPDATE_AT = mooReading.POSITION_UPDATE_AT;
                currentBook.LOCATION_CFI = mooReading.LOCATION_CFI;
                currentBook.RATING = mooReading.RATING;
                currentBook.CLOSING_REMARK = mooReading.CLOSING_REMARK;

                mooReadings.add(mooReading);

                // The status is read after currentBook is updated, so a non-200 answer returns
                // null with the book already changed.
                int webResponse = jsonObject.getInt("status");

                if (webResponse == 200){
                    // Replaces the stored reading, deleting by READING_ID and then inserting, in
                    // one transaction.
                    if (updateReading(mooReadings)){
                        retBook = currentBook;
                    }
                }
                else {

                    if(MooDefine.DEBUG) {
                        Log.e(TAG, "[Download User Library Error] Didn't get full libtrary item JSON");
                    }
                }


            } catch (JSONException ex) {
                ex.printStackTrace();;

                if(MooDefine.DEBUG) {
                    Log.e(TAG, "[Download User Library Error] Didn't get full libtrary item JSON");
                }
            }
        }
        return retBook;
    }

    /*

     Func：
         Update Reading
     Input：
         ArrayList<MooReading> mooReadingList: insert Reading Info List
     Output：
         Boolean：insert Result

   */
    public Boolean updateReading(ArrayList<MooReading> insertReadingList){

        // An empty list returns true without opening a transaction. Otherwise each reading's row
        // is deleted by READING_ID and the list is inserted, and a failure rolls back both steps.
        Boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (insertReadingList.size() == 0){
            result = true;
        }
        else{
            db.beginTransaction();
            try {
                if (deleteReadingInfoByList(insertReadingList))
                    if (insertReadingInfoByList(insertReadingList))
                        result = true;

                if (result)
                    db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return result;
    }

    /*

     Func：
         Delete Reading Info By List
     Input：
         ArrayList<MooReading>：Insert Reading Info List
     Output：
         Boolean：delete result

   */
    public Boolean deleteReadingInfoByList(ArrayList<MooReading> deleteReadingList) {

        // Returns true once any delete has run, and false for an empty list; updateReading never
        // passes an empty one.
        Boolean result = false;

        for (MooReading deleteReading : deleteReadingList) {
            try {

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Matches on READING_ID alone, so the row is removed whichever user it belongs to.
                db.delete("USER_READING", "READING_ID = ?", new String[]{deleteReading.READING_ID});
                result = true;

            } catch (SQLiteConstraintException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /*

      Func：
          Insert Reading Info By List
      Input：
          ArrayList<MooReading>：Insert Reading Info List
      Output：
          Boolean：insert result

    */
    public Boolean insertReadingInfoByList(ArrayList<MooReading> insertReadingList) {

        // Same as insertReadingInfo but works on the given list and also writes CLOSING_REMARK.
        // Null READING_IDs are skipped, and if all are skipped the result is false.
        Boolean result = false;

        if (insertReadingList.size() == 0) {
            result = true;
        }
        else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            for (int index = 0; index < insertReadingList.size(); index++) {

                MooReading mooGetReading = insertReadingList.get(index);

                if (mooGetReading.READING_ID != null) {
                    values.put("USER_ID", currentUser.UserId);
                    values.put("BOOK_ID", mooGetReading.BOOK_ID);
                    values.put("READING_ID", mooGetReading.READING_ID);
                    values.put("COMMENTS_COUNT", mooGetReading.COMMENTS_COUNT);
                    values.put("DURATION", mooGetReading.DURATION);
                    values.put("ENDED_AT", mooGetReading.ENDED_AT);
                    values.put("HIGHLIGHTS_COUNT", mooGetReading.HIGHLIGHTS_COUNT);
                    values.put("PERMALINK_URL", mooGetReading.PERMALINK_URL);
                    values.put("POSITION", mooGetReading.POSITION);
                    values.put("POSITION_UPDATED_AT", mooGetReading.POSITION_UPDATE_AT);
                    values.put("PRIVATE", mooGetReading.PRIVATE);
                    values.put("PROGRESS", mooGetReading.PROGRESS);
                    values.put("STARTED_AT", mooGetReading.STARTED_AT);
                    values.put("STATE", mooGetReading.STATE);
                    values.put("TOUCHED_AT", mooGetReading.TOUCHED_AT);
                    values.put("LOCATION_CFI", mooGetReading.LOCATION_CFI);
                    values.put("RATING", mooGetReading.RATING);
                    // parseGetReading fills CLOSING_REMARK. parsePostReading leaves it at the
                    // MooReading default.
                    values.put("CLOSING_REMARK", mooGetReading.CLOSING_REMARK);
                    try {

                        db.insertOrThrow("USER_READING", null, values);
                        result = true;
                    } catch (SQLiteConstraintException ex) {
                        ex.printStackTrace();

                        if (MooDefine.DEBUG) {
                            Log.e(TAG, "[Database Error] Error on writing user reading info to database[" + Integer.toString(index) + "]");
                        }

                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }


    /*

     Func：
         Parse GET Highlights
     Input：
         String：Http Update result，MooBookItem：currentBook
     Output：
         String：nextURL

   */
    public String parseGetHighLights(String HttpResult, MooBookItem currentBook){

        // Returns the next page URL. The result is empty on the last page, on error, and when
        // pagination is a boolean.
        String result = "";

        if (HttpResult != null){
            try{
                JSONObject jsonObject = new JSONObject(HttpResult);

                // a boolean pagination means there is nothing to parse
                try{
                    // Any boolean here ends the call with an empty string, and only false is
                    // logged.
                    Boolean pagination = jsonObject.getBoolean("pagination");

                    if (!pagination){
                        if(MooDefine.DEBUG){Log.d(TAG, "[Book Download] No Highlight");}
                    }
                    return result;
                }
                catch (JSONException ex){
                    ;
                }

                try{
                    JSONObject jsonObjectPagination = jsonObject.getJSONObject("pagination");
                    // A missing pagination object or next key leaves the result empty, and this
                    // page is then treated as the last.
                    result = jsonObjectPagination.getString("next");
                }
                catch (JSONException ex){
                    ;
                }

                // A missing items array falls to the catch, and the empty result is returned.
                JSONArray jsonArrayItems = jsonObject.getJSONArray("items");

                for (int i = 0; i < jsonArrayItems.length(); i++){
                    JSONObject jsonObjectItem = jsonArrayItems.getJSONObject(i);
                    JSONObject jsonObjectHighlight = jsonObjectItem.getJSONObject("highlight");
                    MooHighLights mooHighLights = new MooHighLights();
                    // USER_ID, BOOK_ID and READING_ID come from the caller's book, so
                    // currentBook.READING_ID must be set before paging starts.
                    mooHighLights.USER_ID = currentUser.UserId;
                    mooHighLights.BOOK_ID = currentBook.BookID;
                    mooHighLights.READING_ID = currentBook.READING_ID;
                    mooHighLights.HILITE_ID = Integer.toString(jsonObjectHighlight.getInt("id"));
                    mooHighLights.POSITION = (float) jsonObjectHighlight.getDouble("position");
                    mooHighLights.CONTENT = jsonObjectHighlight.getString("content");
                    mooHighLights.HIGHLIGHTED_AT = jsonObjectHighlight.getString("highlighted_at");
                    mooHighLights.PERMALINK_ID = jsonObjectHighlight.getString("permalink");
                    mooHighLights.PERMALINK_URL = jsonObjectHighlight.getString("permalink_url");
                    mooHighLights.DATA_TYPE = jsonObjectHighlight.getString("type");
                    mooHighLights.ANNOTATION = jsonObjectHighlight.getString("annotation");
                    mooHighLights.COMMENTS_COUNT = jsonObjectHighlight.getInt("comments_count");
                    mooHighLights.LIKES_COUNT = jsonObjectHighlight.getInt("likes_count");

                    // locators is required. A highlight without it aborts the page, and the
                    // highlights parsed earlier stay in the list.
                    JSONObject jsonObjectLoc = jsonObjectHighlight.getJSONObject("locators");
                    mooHighLights.MARK_TEXT = jsonObjectLoc.getString("mid");
                    mooHighLights.MARK_CFI  = jsonObjectLoc.getString("location");
                    mooHighLights.MARK_SPINE = jsonObjectLoc.getInt("spineItemIndex");

                    highLightsList.add(mooHighLights);
                }

                int webResponse = jsonObject.getInt("status");

                // Writes on the last page only. On a non-200 last page the list is kept and only a
                // debug log is written.
                if (webResponse == 200 && result.equals("")) {

                    if (updateHighlightFromSingleBook()) {

                        highLightsList.clear();
                    }
                }
                else if (webResponse != 200) {

                    if(MooDefine.DEBUG)
                        Log.e(TAG, "[Download User Library Error] Didn't get full highlights item JSON");
                }


            }catch (JSONException ex) {
                ex.printStackTrace();
                if(MooDefine.DEBUG)
                    Log.e(TAG, "[Download User Library Error] Didn't get full highlights item JSON");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if(MooDefine.DEBUG)
                    Log.e(TAG, "[Download User Library Error] Didn't get full highlights item JSON");
            }
        }
        return result;

    }

    /*

     Func：
       Update Highlight From Single Book
     Input：
         null
     Output：
         Boolean：update result

   */
    public Boolean updateHighlightFromSingleBook(){

        // An empty list returns true. Otherwise, in one transaction, the reading's highlights
        // whose UPDATE_MARK is 0 are deleted and the list is inserted.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (highLightsList.size() == 0){
            result = true;
        }
        else {
            db.beginTransaction();

            try {
                if (deleteHighlightsFromSingleBook())
                    if (insertHighLights())
                        result = true;

                if (result)
                    db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return result;
    }

    /*

     Func：
         Deelete Highlights From Single Book
     Input：
         null
     Output：
         Boolean：update result

   */
    public Boolean deleteHighlightsFromSingleBook(){

        // The list must not be empty. get(0) needs an entry, and updateHighlightFromSingleBook
        // checks for that first.
        Boolean result = false;


        try{

            MooHighLights mooHighLights = highLightsList.get(0);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Uses the first entry's READING_ID for the whole list. Rows whose UPDATE_MARK is not
            // 0 are kept.
            db.delete("USER_HILITES", "READING_ID = ? and UPDATE_MARK == 0", new String[]{mooHighLights.READING_ID});

            result = true;


        }catch (SQLiteConstraintException ex){
            ;
        }
        return result;
    }


    /*

    Func：
        Insert Highlights
    Input：
        null
    Output：
        Boolean：insert result

    */
    public boolean insertHighLights() {

        // Returns false at the first constraint failure and leaves the list as it is. The rows
        // inserted before that are rolled back by the caller's transaction.
        Boolean result = false;
        if (highLightsList.size() == 0) {
            return true;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (int index = 0; index < highLightsList.size(); index++) {

            MooHighLights mooGetHighLights = highLightsList.get(index);

            values.put("USER_ID", currentUser.UserId);
            values.put("BOOK_ID", mooGetHighLights.BOOK_ID);
            values.put("READING_ID", mooGetHighLights.READING_ID);
            values.put("HILITE_ID", mooGetHighLights.HILITE_ID);
            values.put("ANNOTATION", mooGetHighLights.ANNOTATION);
            values.put("CONTENT", mooGetHighLights.CONTENT);
            values.put("HIGHLIGHTED_AT", mooGetHighLights.HIGHLIGHTED_AT);
            values.put("LIKES_COUNT", mooGetHighLights.LIKES_COUNT);
            values.put("COMMENTS_COUNT", mooGetHighLights.COMMENTS_COUNT);
            values.put("MARK_CFI", mooGetHighLights.MARK_CFI);
            values.put("MARK_TEXT", mooGetHighLights.MARK_TEXT);
            values.put("MARK_SPINE", mooGetHighLights.MARK_SPINE);
            values.put("PERMALINK_ID", mooGetHighLights.PERMALINK_ID);
            values.put("PERMALINK_URL", mooGetHighLights.PERMALINK_URL);
            values.put("POSITION", mooGetHighLights.POSITION);

            try {

                db.insertOrThrow("USER_HILITES", null, values);
                result = true;
            }
            catch(SQLiteConstraintException ex) {
                ex.printStackTrace();

                if (MooDefine.DEBUG) {
                    Log.e(TAG, "[Database Error] Error on writing highlights to database[" + Integer.toString(index) + "]");
                }

                result = false;
                return result;
            }
        }

        // On full success this method clears highLightsList itself, before its caller does the
        // same.
        if (result) {
            highLightsList.clear();
        }

        return result;
    }

    /*

    Func：
        Parse Get Navpoints
    Input：
        MooBookItem：currentBook，String：HttpResult
    Output：
        null

    */
    public void parseGetNavPoints(MooBookItem currentBook, String HttpResult){

        if (HttpResult != null){
            try{
                JSONObject jsonObject = new JSONObject(HttpResult);
                // The empty list is filled in place by the recursion, which returns that same
                // list.
                ArrayList<MooNavPoints> mooNavPointsList = new ArrayList<MooNavPoints>();

                // Top-level entries get level 0 and PARENT_ID *.
                mooNavPointsList = parseNavByLevel(jsonObject, 0, currentBook, "*", mooNavPointsList);
                // An empty result makes updateNavPointsByList return false and leaves the stored
                // nav points alone. The spine weights are parsed either way.
                updateNavPointsByList(mooNavPointsList);

                /*------ Parse Book Spine Weights ------*/
                parseSpineWeight(currentBook, HttpResult);

            }catch (JSONException ex){
                ;
            }

            catch (Exception ex) {
            }
        }
    }

    /*

     Func：
         Parse Navigation Level
     Input：
         JSONObject，int level，MooBookItem，String，ArrayList<MooNavPoints>
     Output：
         ArrayList<MooNavPoints>：MooNavPointsList

   */
    public ArrayList<MooNavPoints> parseNavByLevel(JSONObject jObject, int level, MooBookItem currentBook, String parentID, ArrayList<MooNavPoints> mooNavPointsList){

        try{

            // With no navPoint array at this level, the outer catch returns the list unchanged,
            // which ends the recursion.
            JSONArray jsonArray = jObject.getJSONArray("navPoint");

            for (int i = 0; i < jsonArray.length(); i++){

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                MooNavPoints mooGetNavClass = new MooNavPoints();

                mooGetNavClass.BOOK_ID = currentBook.BookID;
                mooGetNavClass.PARENT_ID = parentID;
                // section becomes the ID that children store as PARENT_ID. label and playOrder are
                // required too, and a missing one stops this level with the earlier siblings kept.
                mooGetNavClass.NAVPOINT_ID = jsonObject.getString("section");
                mooGetNavClass.NAVPOINT_TITLE = jsonObject.getString("label");
                mooGetNavClass.NAVPOINT_ORDER = jsonObject.getString("playOrder");

                try{
                    // src is optional. Without it both the source and the file name become empty
                    // strings.
                    mooGetNavClass.NAVPOINT_SOURCE = jsonObject.getString("src");
                    mooGetNavClass.NAVPOINT_FILE = getNavSourceFileName(mooGetNavClass.NAVPOINT_SOURCE);
                }catch (JSONException ex){
                    mooGetNavClass.NAVPOINT_SOURCE = "";
                    mooGetNavClass.NAVPOINT_FILE = "";
                }

                // Example: for a top-level A with child A1, followed by B, A gets 0, A1 gets 0 and
                // B gets 1.
                mooGetNavClass.level = level;

                // Added before its children, so the list is in pre-order: the parent, then its
                // subtree, then the next sibling.
                mooNavPointsList.add(mooGetNavClass);

                try{
                    // Called only so that it throws when the entry has no children, which skips
                    // the recursion.
                    jsonObject.getJSONArray("navPoint");
                    // children get the current level, the following siblings the next one
                    mooNavPointsList = parseNavByLevel(jsonObject, level++, currentBook, mooGetNavClass.NAVPOINT_ID, mooNavPointsList);
                }catch (JSONException ex){
                    ;
                }

                catch (Exception ex) {
                }
            }

        }catch (JSONException ex){
            ;
        }

        return mooNavPointsList;
    }

    /*

     Func：
         Parse Spine Weight
     Input：
         MooBookItem：currentBook，String：JSON
     Output：

   */
    public void parseSpineWeight(final MooBookItem currentBook, String stringURL) {

        try {

            ArrayList<MooBookWeights> weightsList = new ArrayList<MooBookWeights>();
            // weights maps each spine source to an integer, for example {"ch2":30,"ch1":10}. Any
            // error, such as a missing object or a non-integer value, is ignored and nothing is
            // written.
            JSONObject jsonObject = new JSONObject(stringURL).getJSONObject("weights");
            Iterator<?> keys = jsonObject.keys();

            while( keys.hasNext() ){
                MooBookWeights mooBookWeight = new MooBookWeights();

                String key = String.valueOf(keys.next());

                mooBookWeight.BOOK_ID = currentBook.BookID;
                mooBookWeight.SOURCE = key;
                mooBookWeight.WEIGHT = jsonObject.getInt(key);
                // Copies the book's preview flag so that preview and full-book weights are stored
                // apart.
                mooBookWeight.IS_PREVIEW = currentBook.isPreviewBook;

                weightsList.add(mooBookWeight);
            }

            // The ascending sort puts the largest weight last, which insertBookWeights uses as its
            // divisor. For the example above the order is ch1 (10), then ch2 (30).
            Collections.sort(weightsList, new Comparator<MooBookWeights>() {
                @Override
                public int compare(MooBookWeights o1, MooBookWeights o2) {
                    return o1.WEIGHT-o2.WEIGHT;
                }
            });


            // An empty weights object gives an empty list, which updateBookWeights turns into
            // false without touching the table.
            updateBookWeights(weightsList);

        } catch (Exception ex) {
            ;
        }

    }

    /*

     Func：
         Update NavPoints
     Input：
         ArrayList<MooNavPoints>:current navPoints list
     Output：

   */
    public Boolean updateNavPointsByList(ArrayList<MooNavPoints> navPointsList){
        // An empty list returns false and writes nothing. Otherwise, in one transaction, the
        // book's nav points are deleted, with the book taken from the first entry, and the list is
        // inserted.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            if (navPointsList.size() != 0){
                if (deleteNavPointsByList(navPointsList))
                    if (insertNavPointsByList(navPointsList))
                        result = true;
            }
            else
            {
                if(MooDefine.DEBUG) {
                    Log.e(TAG, "navPointsList is null");
                }

                result = false;
            }

            if (result)
                db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /*

     Func：
         Insert NavPoints By List
     Input：
         ArrayList<MooNavPoints>:current navPoints list
     Output：
        Boolean：update result

   */
    public Boolean insertNavPointsByList(ArrayList<MooNavPoints> navPointsList){

        // An empty list returns true. The loop stops at the first constraint failure, and the
        // level field is not stored.
        Boolean result = false;

        if (navPointsList.size() != 0){
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            for (int index = 0; index < navPointsList.size(); index++){
                MooNavPoints insertNavPoints = navPointsList.get(index);

                values.put("BOOK_ID", insertNavPoints.BOOK_ID);
                values.put("PARENT_ID", insertNavPoints.PARENT_ID);
                values.put("NAVPOINT_ID", insertNavPoints.NAVPOINT_ID);
                values.put("NAVPOINT_TITLE", insertNavPoints.NAVPOINT_TITLE);
                values.put("NAVPOINT_ORDER", insertNavPoints.NAVPOINT_ORDER);
                values.put("NAVPOINT_SOURCE", insertNavPoints.NAVPOINT_SOURCE);
                values.put("NAVPOINT_FILE", insertNavPoints.NAVPOINT_FILE);

                try{
                    db.insertOrThrow("BOOK_NAVPOINTS", null, values);
                    result = true;

                } catch (SQLiteConstraintException ex) {
                    if (MooDefine.DEBUG) {
                        Log.e(TAG, "[Database Error] Error on writing navpoints to database[" + Integer.toString(index) + "]");
                    }
                    result = false;
                    break;
                }
            }
        }
        else result = true;

        return result;
    }

    /*

     Func：
         delete NavPoints By List
     Input：
         ArrayList<MooNavPoints>:current navPoints list
     Output：
         Boolean：update result

   */
    public Boolean deleteNavPointsByList(ArrayList<MooNavPoints> navPointsList) {

        Boolean result = false;

        try {
            // Only the first entry's BOOK_ID is used, so every stored row of that book is deleted
            // whatever the other entries hold.
            MooNavPoints deleteNavPoints = navPointsList.get(0);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.delete("BOOK_NAVPOINTS", "BOOK_ID = ?", new String[]{String.valueOf(deleteNavPoints.BOOK_ID)});

            result = true;
        }
        catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /*

     Func：
         Update Book Weights
     Input：
         ArrayList<MooBookWeights>:current weights list
     Output：
         Boolean：update result

   */
    public Boolean updateBookWeights(ArrayList<MooBookWeights> weightsList) {

        // An empty list returns false. Otherwise the book's weights with the same IS_PREVIEW flag
        // are deleted and the new ones inserted in one transaction.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            if (weightsList.size() > 0) {
                if (deleteBookWeight(weightsList)) {
                    if (insertBookWeights(weightsList)) {
                        result = true;
                    }
                }
            }
            else {
                result = false;
            }

            if (result)
                db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;


    }

    /*

     Func：
         Insert Book Weights
     Input：
         ArrayList<MooBookWeights>:current weights list
     Output：
         Boolean：update result

   */
    public Boolean insertBookWeights(ArrayList<MooBookWeights> weightsList) {

        Boolean result = false;

        // The divisor is the last weight, which after the ascending sort is the largest, not the
        // sum. Weights 10, 20 and 30 give PERCENTAGE 33, 66 and 100 by integer division. A largest
        // weight of 0 throws ArithmeticException.
        int totalWeight = weightsList.get(weightsList.size()-1).WEIGHT;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (MooBookWeights bookWeight : weightsList) {

            values.put("BOOK_ID", bookWeight.BOOK_ID);
            values.put("SOURCE", bookWeight.SOURCE);
            values.put("WEIGHT", bookWeight.WEIGHT);
            // Integer arithmetic: WEIGHT is multiplied by 100 before the division, so no fraction
            // is kept.
            values.put("PERCENTAGE", bookWeight.WEIGHT*100/totalWeight);
            values.put("IS_PREVIEW", bookWeight.IS_PREVIEW);

            // A constraint failure does not stop the loop, and the result reflects only the last
            // row's insert.
            try {
                db.insertOrThrow("BOOK_WEIGHTS", null, values);
                result = true;
            }
            catch (SQLiteConstraintException ex) {
                result = false;
            }
        }

        return result;
    }

    /*

     Func：
         Delete Book Weight
     Input：
         ArrayList<MooBookWeights>:current weights list
     Output：
         Boolean：update result

   */
    public Boolean deleteBookWeight(ArrayList<MooBookWeights> weightList) {

        Boolean result = false;

        try {
            MooBookWeights deleteBookWeight = weightList.get(0);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // IS_PREVIEW is matched as 1 or 0, so preview and full-book weights of the same book
            // are replaced separately.
            db.delete("BOOK_WEIGHTS", "BOOK_ID = ? and IS_PREVIEW = ?", new String[]{deleteBookWeight.BOOK_ID, Integer.toString(deleteBookWeight.IS_PREVIEW ? 1 : 0)});

            result = true;
            Log.e(TAG, deleteBookWeight.BOOK_ID);
        }
        catch (SQLiteConstraintException ex) {
            ;
        }

        return result;
    }

    /*

     Func：
         Get Nav Source File Name
     Input：
         String：source path
     Output：
         String：file name

   */
    public String getNavSourceFileName(String Source){

        // Keeps the last path segment: Text/ch01.xhtml gives ch01.xhtml, a name with no slash is
        // returned as it is, and a/b/ gives b because split drops trailing empty parts.
        String retFile = Source;

        if (retFile.contains("/")) {
            String[] segments = retFile.split("/");
            retFile = segments[segments.length - 1];
        }

        return retFile;
    }

    /*

     Func：
         Parse Get Bookmarks
     Input：
         String :http update result，MooBookItem：the current book
     Output：
         String：nextURL

   */
    public String parseGetBookmark(String HttpResult, MooBookItem currentBook){
        // Uses the same paging protocol as parseGetHighLights: it returns the next URL, or an
        // empty string on the last page, on error, or when pagination is a boolean.
        String result = "";

        if (HttpResult != null){
            try{
                JSONObject jsonObject = new JSONObject(HttpResult);

                // a boolean pagination means there is nothing to parse
                try{
                    // Any boolean here ends the call with an empty string, and only false is
                    // logged.
                    Boolean pagination = jsonObject.getBoolean("pagination");

                    if (!pagination){
                        if(MooDefine.DEBUG){Log.d(TAG, "[Book Download] No Bookmark");}
                    }
                    return result;
                }
                catch (JSONException ex){
                    ;
                }

                try{
                    JSONObject jsonObjectPagination = jsonObject.getJSONObject("pagination");
                    result = jsonObjectPagination.getString("next");
                }   catch (JSONException ex){
                    ;
                }

                // Item parsing has its own catch. A malformed item stops this page with the
                // earlier bookmarks kept in bookmarkList, and the next URL is still returned.
                try{
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("items");

                    for (int i = 0; i < jsonArrayItems.length(); i++){
                        JSONObject jsonObjectItem = jsonArrayItems.getJSONObject(i);
                        JSONObject jsonObjectBookmark = jsonObjectItem.getJSONObject("bookmark");
                        MooBookmark mooGetBookmarkClass = new MooBookmark();
                        // The user and reading come from the caller, so currentBook.READING_ID
                        // must be set before paging.
                        mooGetBookmarkClass.USER_ID = currentUser.UserId;
                        mooGetBookmarkClass.READING_ID = currentBook.READING_ID;
                        mooGetBookmarkClass.BOOKMARK_ID = Integer.toString(jsonObjectBookmark.getInt("id"));
                        mooGetBookmarkClass.POSITION = (float)jsonObjectBookmark.getDouble("position");
                        mooGetBookmarkClass.CONTENT = jsonObjectBookmark.getString("content");
                        mooGetBookmarkClass.BOOKMARKED_AT = jsonObjectBookmark.getString("bookmarked_at");
                        mooGetBookmarkClass.DEVICE = jsonObjectBookmark.getString("device");
                        mooGetBookmarkClass.PERMA_LINK = jsonObjectBookmark.getString("permalink");
                        mooGetBookmarkClass.LIKES_COUNT = jsonObjectBookmark.getInt("likes_count");
                        JSONObject jsonObjectLocators = jsonObjectBookmark.getJSONObject("locators");
                        mooGetBookmarkClass.LOCATOR_TITLE = jsonObjectLocators.getString("title");
                        mooGetBookmarkClass.LOCATOR_CFI = jsonObjectLocators.getString("location");
                        mooGetBookmarkClass.LOCATOR_TEXT = jsonObjectLocators.getString("mid");
                        mooGetBookmarkClass.LOCATOR_POSITION = (float)jsonObjectLocators.getDouble("position");
                        mooGetBookmarkClass.LOCATOR_SPINE = jsonObjectLocators.getInt("spineItemIndex");

                        bookmarkList.add(mooGetBookmarkClass);
                    }

                    int webResponse = jsonObject.getInt("status");

                    // Writes on the last page only, with status 200. A failed write keeps the list
                    // for the next attempt.
                    if (webResponse == 200 && result.equals("")){
                        if (updateBookMarksFromSingleBook()){
                            bookmarkList.clear();
                        }
                    }
                    else if (webResponse != 200) {
                        if(MooDefine.DEBUG) {
                            Log.e(TAG, "[Download User Library Error] Didn't get full bookmarks item JSON");
                        }
                    }
                }
                catch (JSONException ex){
                    ex.printStackTrace();

                    if(MooDefine.DEBUG) {
                        Log.e(TAG, "[Download User Library Error] Didn't get full bookmarks item JSON");
                    }
                }

            }catch (JSONException ex){
                ex.printStackTrace();

                if(MooDefine.DEBUG) {
                    Log.e(TAG, "[Download User Library Error] Didn't get full bookmark item JSON");
                }

            }

        }

        return result;
    }

    /*

     Func：
         Update Book Mark FromSingle Book
     Input：
        null
     Output：
         Boolean：update result

   */
    public Boolean updateBookMarksFromSingleBook(){

        // An empty list commits an empty transaction, because the delete and insert helpers both
        // return true without writing.
        Boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            if (deleteBookMarkFromSingleBook())
                if (insertBookMarks())
                    result = true;

            if (result)
                db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /*

     Func：
         Insert BookMarks
     Input：
         null
     Output：
       Boolean：insert result

   */
    public Boolean insertBookMarks(){

        // An empty list returns true. Otherwise the loop stops at the first constraint failure
        // with false, and the caller then rolls back.
        Boolean result = false;

        if (bookmarkList.size() == 0){
            result = true;
        }
        else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            for (int index = 0; index < bookmarkList.size(); index++) {

                MooBookmark mooGetBookmarkClass = bookmarkList.get(index);

                values.put("USER_ID", currentUser.UserId);
                values.put("READING_ID", mooGetBookmarkClass.READING_ID);
                values.put("BOOKMARK_ID", mooGetBookmarkClass.BOOKMARK_ID);
                values.put("POSITION", mooGetBookmarkClass.POSITION);
                values.put("CONTENT", mooGetBookmarkClass.CONTENT);
                values.put("BOOKMARKED_AT", mooGetBookmarkClass.BOOKMARKED_AT);
                values.put("DEVICE", mooGetBookmarkClass.DEVICE);
                values.put("PERMA_LINK", mooGetBookmarkClass.PERMA_LINK);
                values.put("LIKES_COUNT", mooGetBookmarkClass.LIKES_COUNT);
                values.put("LOCATOR_TITLE", mooGetBookmarkClass.LOCATOR_TITLE);
                values.put("LOCATOR_CFI", mooGetBookmarkClass.LOCATOR_CFI);
                values.put("LOCATOR_TEXT", mooGetBookmarkClass.LOCATOR_TEXT);
                values.put("LOCATOR_POSITION", mooGetBookmarkClass.LOCATOR_POSITION);
                values.put("LOCATOR_SPINE", mooGetBookmarkClass.LOCATOR_SPINE);

                try {

                    db.insertOrThrow("USER_BOOKMARKS", null, values);
                    result = true;

                } catch (SQLiteConstraintException ex) {
                    ex.printStackTrace();

                    if (MooDefine.DEBUG) {
                        Log.e(TAG, "[Database Error] Error on writing bookmarks to database[" + Integer.toString(index) + "]");
                    }

                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /*

     Func：
         Delete BookMark From Single BOok
     Input：
         null
     Output：
         Boolean：delete result
   */
    public Boolean deleteBookMarkFromSingleBook(){

        Boolean result = false;
        try{

            if (bookmarkList.size() == 0){
                result = true;
            }
            else {
                MooBookmark mooGetBookmarkClass = bookmarkList.get(0);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Only rows of the first entry's READING_ID with DATA_STATE 0 are removed. Rows in
                // other states stay.
                db.delete("USER_BOOKMARKS", "READING_ID = ? and DATA_STATE == 0", new String[]{mooGetBookmarkClass.READING_ID});
                result = true;
            }

        } catch (SQLiteConstraintException ex){
            ;
        }

        return result;
    }

    /*

    Func：
        總體更新 Library
    Input：
        null
    Output：
        Boolean：whether the first synchronization was done
    */
    public Boolean synchronizeLibraryItemsIfNeed() {
        Boolean result = false;
        Boolean isFirstSync = false;
        // Returns true and sets firstSynchronization only if USER_OPTION has FIRST_SYNC equal to
        // 1. librarySynchronized is reset to false in both cases.
        isFirstSync = checkUserLibraryItemsSynchronized();
        if (isFirstSync) {
            firstSynchronization = true;
            librarySynchronized = false;
            result = true;
        }
        else {
            firstSynchronization = false;
            librarySynchronized = false;
            result = false;
        }
        return result;
    }

    /*
    Func：
        load first sync info
    Input：
        null
    Output：
        Boolean：whether the first synchronization was done
    */
    public Boolean checkUserLibraryItemsSynchronized() {
        Boolean result = false;
        int firstSync = 0;

        // Also refreshes lastSyncTime from the same row. With several rows the last one wins, and
        // with none or on error the answer is false.
        String SQL = "select FIRST_SYNC, LAST_SYNC from %s where USER_ID=?";
        String SQLCommand = String.format(SQL, "USER_OPTION");

        try {
            Cursor cusor = dbHelper.getReadableDatabase().rawQuery(SQLCommand, new String[] {String.valueOf(currentUser.UserId)});
            while (cusor.moveToNext()) {
                firstSync = cusor.getInt(0);
                lastSyncTime = cusor.getString(1);
            }
            cusor.close();
            if (firstSync == 1) result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /*
        Func：
        更新同步時間
        Input：
        null
        Output：
        Boolean：update result
    */
    public Boolean updateSyncTime() {
        Boolean result = false;
        // lastSyncTime changes in memory before the write, so it changes even when the update
        // fails.
        lastSyncTime = systemManager.currentTime();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("LAST_SYNC", lastSyncTime);
            // Sets FIRST_SYNC too, so checkUserLibraryItemsSynchronized answers true afterwards.
            values.put("FIRST_SYNC", 1);
            db.update("USER_OPTION", values, "USER_ID = ?", new String[] {currentUser.UserId});
            result = true;
        }
        catch (SQLiteConstraintException ex) {
            result = false;
        }
        return result;
    }

    /*
       Func：
           get 最後一次同步的書
       Input：
           String JSON : 最後同步JSON
       Output：
           null
    */
    public void parseLastSyncLibraryItems(String JSON) {

        // A null JSON does nothing, and the four lists keep their previous contents.
        if (JSON != null) {
            try {
                JSONObject jobj = new JSONObject(JSON);
                JSONArray jsonArray = jobj.getJSONArray("items");

                // All four lists are cleared, so they describe only this response.
                updateBookLibraryItemList.clear();
                updateReadingInfoList.clear();
                deleteBookLibraryItemList.clear();
                deleteReadingInfoList.clear();

                // loop book items and sort them into delete and update lists
                for (int i = 0; i < jsonArray.length(); i++) {

                    MooLibraryItem mooGetLibraryClass = new MooLibraryItem();
                    // A new reading is made for each item and added even when the reading JSON is
                    // absent. It may then hold only the fields set before the missing key.
                    MooReading mooGetReading = new MooReading();

                    JSONObject jobjItem = jsonArray.getJSONObject(i);

                    mooGetLibraryClass.Action = jobjItem.getString("action");
                    mooGetLibraryClass.Tags = jobjItem.getString("tags");

                    // Action = archive : removed from the library
                    // Action = download or update : inserted into the library

                    if (mooGetLibraryClass.Action.equals("archive")) {

                        // For archived items the publisher is not read. deleteLastSyncBookItem
                        // uses only BookID and the reading's READING_ID.
                        JSONObject jobjLibrary = jobjItem.getJSONObject("library_item");
                        mooGetLibraryClass.ID = jobjLibrary.getInt("id");
                        mooGetLibraryClass.FileSize = new Integer(jobjLibrary.getInt("file_size")).doubleValue();
                        JSONObject jobjBook = jobjLibrary.getJSONObject("book");
                        mooGetLibraryClass.BookID = jobjBook.getString("id");
                        mooGetLibraryClass.BookTitle = jobjBook.getString("title");
                        mooGetLibraryClass.BookAuthor = jobjBook.getString("author");
                        mooGetLibraryClass.BookPermalink = jobjBook.getString("permalink");
                        mooGetLibraryClass.BookPermalinkURL = jobjBook.getString("permalink_url");
                        mooGetLibraryClass.BookCoverURL = jobjBook.getString("cover_url");
                        mooGetLibraryClass.IS_18X = jobjBook.getBoolean("18x");

                        // load reading info to library item if data exists
                        try {
                            // retrieve reading info
                            JSONObject jobjReading = jobjLibrary.getJSONObject("reading");
                            mooGetReading.BOOK_ID = mooGetLibraryClass.BookID;
                            mooGetReading.READING_ID = Integer.toString(jobjReading.getInt("id"));
                            mooGetReading.STATE = jobjReading.getString("state");
                            mooGetReading.PRIVATE = Boolean.toString(jobjReading.getBoolean("private"));
                            mooGetReading.STARTED_AT = jobjReading.getString("started_at");
                            mooGetReading.TOUCHED_AT = jobjReading.getString("touched_at");
                            mooGetReading.ENDED_AT = jobjReading.getString("ended_at");
                            mooGetReading.DURATION = jobjReading.getInt("duration");
                            mooGetReading.PROGRESS = new Double(jobjReading.getDouble("progress")).floatValue();
                            mooGetReading.PERMALINK_URL = jobjReading.getString("permalink_url");
                            mooGetReading.COMMENTS_COUNT = jobjReading.getInt("comments_count");
                            mooGetReading.HIGHLIGHTS_COUNT = jobjReading.getInt("highlights_count");
                            mooGetReading.POSITION = new Double(jobjReading.getDouble("position")).floatValue();
                            mooGetReading.POSITION_UPDATE_AT = jobjReading.getString("position_updated_at");
                            mooGetReading.LOCATION_CFI = jobjReading.getString("location");
                            mooGetReading.RATING = jobjReading.getInt("rating");

                        }catch (JSONException ex) {
                            if(MooDefine.DEBUG) {
                                Log.d(TAG, "JSON No Reding Info for " + mooGetLibraryClass.BookTitle);
                            }
                        }
                        // add to delete lists
                        deleteReadingInfoList.add(mooGetReading);
                        // The reading is added first, so the two delete lists keep matching
                        // positions.
                        deleteBookLibraryItemList.add(mooGetLibraryClass);
                    }
                    else if (mooGetLibraryClass.Action.equals("update") || mooGetLibraryClass.Action.equals("download")) {

                        // download and update are handled alike, and any other action is ignored.
                        JSONObject jobjLibrary = jobjItem.getJSONObject("library_item");
                        mooGetLibraryClass.ID = jobjLibrary.getInt("id");
                        mooGetLibraryClass.FileSize = new Integer(jobjLibrary.getInt("file_size")).doubleValue();
                        JSONObject jobjBook = jobjLibrary.getJSONObject("book");
                        mooGetLibraryClass.BookID = jobjBook.getString("id");
                        mooGetLibraryClass.BookTitle = jobjBook.getString("title");
                        mooGetLibraryClass.BookAuthor = jobjBook.getString("author");
                        mooGetLibraryClass.BookPublisher = jobjBook.getString("publisher");
                        mooGetLibraryClass.BookPermalink = jobjBook.getString("permalink");
                        mooGetLibraryClass.BookPermalinkURL = jobjBook.getString("permalink_url");
                        mooGetLibraryClass.BookCoverURL = jobjBook.getString("cover_url");
                        mooGetLibraryClass.IS_18X = jobjBook.getBoolean("18x");

                        // load reading info to library item if data exists
                        try {
                            // retrieve reading info
                            JSONObject jobjReading = jobjLibrary.getJSONObject("reading");
                            mooGetReading.BOOK_ID = mooGetLibraryClass.BookID;
                            mooGetReading.READING_ID = Integer.toString(jobjReading.getInt("id"));
                            mooGetReading.STATE = jobjReading.getString("state");
                            mooGetReading.PRIVATE = Boolean.toString(jobjReading.getBoolean("private"));
                            mooGetReading.STARTED_AT = jobjReading.getString("started_at");
                            mooGetReading.TOUCHED_AT = jobjReading.getString("touched_at");
                            mooGetReading.ENDED_AT = jobjReading.getString("ended_at");
                            mooGetReading.DURATION = jobjReading.getInt("duration");
                            mooGetReading.PROGRESS = new Double(jobjReading.getDouble("progress")).floatValue();
                            mooGetReading.PERMALINK_URL = jobjReading.getString("permalink_url");
                            mooGetReading.COMMENTS_COUNT = jobjReading.getInt("comments_count");
                            mooGetReading.HIGHLIGHTS_COUNT = jobjReading.getInt("highlights_count");
                            mooGetReading.POSITION = new Double(jobjReading.getDouble("position")).floatValue();
                            mooGetReading.POSITION_UPDATE_AT = jobjReading.getString("position_updated_at");
                            mooGetReading.LOCATION_CFI = jobjReading.getString("location");
                            mooGetReading.RATING = jobjReading.getInt("rating");

                        }catch (JSONException ex) {
                            if(MooDefine.DEBUG) {
                                Log.d(TAG, "JSON No Reding Info for " + mooGetLibraryClass.BookTitle);
                            }
                        }
                        // add to update lists
                        updateReadingInfoList.add(mooGetReading);
                        updateBookLibraryItemList.add(mooGetLibraryClass);
                    }

                }

                // Status 200 applies the archives first, then replaces each updated book: its old
                // book, reading and nav point rows are deleted, the book rows are inserted, then
                // the readings. Nothing here opens a transaction, so the steps done before a
                // failure stay written.
                if (jobj.getInt("status") == 200) {

                    if (deleteBookLibraryItemList.size() > 0) {
                        // remove archived books from database
                        if (deleteLastSyncBookItem()) {

                            if(MooDefine.DEBUG) {
                                Log.d(TAG, "[Book Sync] Delete Books Done!");
                            }
                        }
                    }

                    if (updateBookLibraryItemList.size() > 0) {
                        // Each step runs only when the one before it returned true.
                        if (deleteLastSyncOldBooksBeforeInsert()) {
                            if (insertLastSyncBookItem()) {
                                if (insertLastSyncReading()) {
                                }
                            }
                        }
                    }
                }
                else {
                    if(MooDefine.DEBUG) {
                        Log.e(TAG, "[Download User Library Error] Didn't get full libtrary item JSON");
                    }
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();;

                if(MooDefine.DEBUG) {
                    Log.e(TAG, "[Download User Library Error] Didn't get full libtrary item JSON");
                }
            }
        }
    }

    /*
       Func：
           get delete last sync book item
       Input：
           null
       Output：
           Boolean : get delete last sync book result
    */
    public Boolean deleteLastSyncBookItem(){

        // Deletes each archived book's USER_BOOKS and USER_READING rows, then the bookmarks and
        // highlights of each listed reading.
        Boolean result = false;

        Boolean deleteBook = false;
        Boolean deleteReading = false;

        for (MooLibraryItem deleteLibrary : deleteBookLibraryItemList) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("USER_BOOKS", "BOOK_ID = ? and USER_ID = ?", new String[]{deleteLibrary.BookID, currentUser.UserId});
                db.delete("USER_READING", "BOOK_ID = ? and USER_ID = ?", new String[]{deleteLibrary.BookID, currentUser.UserId});

                if(MooDefine.DEBUG) {
                    Log.d(TAG, "[Book Sync] Delete : " + deleteLibrary.BookTitle);
                }

                deleteBook = true;

            } catch (SQLiteConstraintException ex) {
                result = false;
            }
        }

        // The readings list has one entry per archived item, so this loop runs as many times as
        // the book loop.
        for (MooReading deleteReading0 : deleteReadingInfoList) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("USER_BOOKMARKS", "READING_ID = ? and USER_ID = ?", new String[]{deleteReading0.READING_ID, currentUser.UserId});
                db.delete("USER_HILITES", "READING_ID = ? and USER_ID = ?", new String[]{deleteReading0.READING_ID, currentUser.UserId});
                deleteReading = true;

            } catch (SQLiteConstraintException ex) {
                result = false;
            }
        }

        // true only when each loop completed at least one pass, so it is false for empty lists.
        if (deleteBook && deleteReading) result = true;

        return result;
    }

    /*
       Func：
           get delete last sync old book item before insert
       Input：
           null
       Output：
           Boolean : get delete last sync old book item result
    */
    public Boolean deleteLastSyncOldBooksBeforeInsert(){
        // Removes the user's USER_BOOKS and USER_READING rows for each updated book before the
        // inserts, and the result reflects the last book only.
        Boolean result = false;
        for (MooLibraryItem deleteLibrary : updateBookLibraryItemList) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("USER_BOOKS", "BOOK_ID = ? and USER_ID = ?", new String[]{deleteLibrary.BookID, currentUser.UserId});
                db.delete("USER_READING", "BOOK_ID = ? and USER_ID = ?", new String[]{deleteLibrary.BookID, currentUser.UserId});
                // BOOK_NAVPOINTS is cleared by BOOK_ID alone, for every user.
                db.delete("BOOK_NAVPOINTS", "BOOK_ID = ?", new String[]{deleteLibrary.BookID});

                if(MooDefine.DEBUG) {
                    Log.d(TAG, "[Book Sync] Delete before insert : " + deleteLibrary.BookTitle);
                }

                result = true;

            } catch (SQLiteConstraintException ex) {
                result = false;
            }
        }
        return result;
    }

    /*
       Func：
           get insert last sync Book item
       Input：
           null
       Output：
           Boolean : get insert book item result
    */
    public Boolean insertLastSyncBookItem(){

        // Starts false, so an empty list returns false. The loop stops at the first constraint
        // failure.
        Boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (int index = 0; index < updateBookLibraryItemList.size(); index++) {

            MooLibraryItem mooGetLibraryClass = updateBookLibraryItemList.get(index);

            values.put("USER_ID", currentUser.UserId);
            values.put("ITEM_ID", mooGetLibraryClass.ID);
            values.put("BOOK_ID", mooGetLibraryClass.BookID);
            values.put("BOOK_AUTHOR", mooGetLibraryClass.BookAuthor);
            values.put("BOOK_TITLE", mooGetLibraryClass.BookTitle);
            values.put("BOOK_PUBLISHER", mooGetLibraryClass.BookPublisher);
            values.put("BOOK_TAGS", mooGetLibraryClass.Tags);
            values.put("COVER_URL", mooGetLibraryClass.BookCoverURL);
            values.put("PERMA_LINK_ID", mooGetLibraryClass.BookPermalink);
            values.put("PERMA_LINK_URL", mooGetLibraryClass.BookPermalinkURL);
            values.put("BOOK_ACTION", mooGetLibraryClass.Action);
            values.put("FILE_SIZE", mooGetLibraryClass.FileSize);
            values.put("IS_18X", mooGetLibraryClass.IS_18X);

            try {

                db.insertOrThrow("USER_BOOKS", null, values);
                result = true;

                if(MooDefine.DEBUG) {
                    Log.d(TAG, "[Book Sync] Insert : " + mooGetLibraryClass.BookTitle);
                }

            } catch (SQLiteConstraintException ex) {
                ex.printStackTrace();

                if (MooDefine.DEBUG) {
                    Log.e(TAG, "[Database Error] Error on writing user library items to database[" + Integer.toString(index) + "]");
                }

                result = false;
                break;
            }
        }

        return result;
    }

    /*
       Func：
            insertLastSyncReading
       Input：
           null
       Output：
           Boolean : insert Last Sync Reading result
    */

    public Boolean insertLastSyncReading(){

        // Skips entries with a null READING_ID. It returns false when nothing was inserted or an
        // insert hit a constraint, and CLOSING_REMARK is not written.
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (int index = 0; index < updateReadingInfoList.size(); index++) {

            MooReading mooGetReading = updateReadingInfoList.get(index);

            if (mooGetReading.READING_ID != null) {
                values.put("USER_ID", currentUser.UserId);
                values.put("BOOK_ID", mooGetReading.BOOK_ID);
                values.put("READING_ID", mooGetReading.READING_ID);
                values.put("COMMENTS_COUNT", mooGetReading.COMMENTS_COUNT);
                values.put("DURATION", mooGetReading.DURATION);
                values.put("ENDED_AT", mooGetReading.ENDED_AT);
                values.put("HIGHLIGHTS_COUNT", mooGetReading.HIGHLIGHTS_COUNT);
                values.put("PERMALINK_URL", mooGetReading.PERMALINK_URL);
                values.put("POSITION", mooGetReading.POSITION);
                values.put("POSITION_UPDATED_AT", mooGetReading.POSITION_UPDATE_AT);
                values.put("PRIVATE", mooGetReading.PRIVATE);
                values.put("PROGRESS", mooGetReading.PROGRESS);
                values.put("STARTED_AT", mooGetReading.STARTED_AT);
                values.put("STATE", mooGetReading.STATE);
                values.put("TOUCHED_AT", mooGetReading.TOUCHED_AT);
                values.put("LOCATION_CFI", mooGetReading.LOCATION_CFI);
                values.put("RATING", mooGetReading.RATING);

                try {

                    db.insertOrThrow("USER_READING", null, values);
                    result = true;

                } catch (SQLiteConstraintException ex) {
                    ex.printStackTrace();

                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /*
       Func：
            delete Book Pagination
       Input：
           String : book id
       Output：
           Boolean : delete Book Pagination result
    */
    public Boolean deleteBookPagination(String bookID) {

        // Removes the USER_READERS rows of the book by BOOK_ID alone, for every user.
        Boolean result = false;
        try {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("USER_READERS", "BOOK_ID = ?", new String[]{bookID});

            result = true;

        } catch (SQLiteConstraintException ex) {
            ;
        }

        return result;
    }

    /*
       Func：
            delete Book File
       Input：
           MooBookItem : the book to delete
       Output：
           Boolean : delete Book File result
    */
    public Boolean deleteBookFile(MooBookItem currentBook) {

        boolean result = false;

        try {
            // EpubFile and BookFile are taken as paths relative to getFilesDir.
            File epubFile = new File(context.getFilesDir(), currentBook.EpubFile);
            File bookFile = new File(context.getFilesDir(), currentBook.BookFile);
            // bookFolder and bookFile name the same path. The folder is deleted recursively, and
            // bookFile then confirms that it is gone.
            File bookFolder = new File(context.getFilesDir(), currentBook.BookFile);
            epubManager.deleteRecursive(bookFolder);
            // The result of the epub deletion is not checked. The returned value depends only on
            // the book folder.
            epubFile.getCanonicalFile().delete();
            // The book's stored pagination is removed together with its files.
            deleteBookPagination(currentBook.BookID);
            if (!bookFile.exists())
                result = true;
        } catch (Exception ex) {
            ;
        }

        return result;
    }

    /*
      Func：
           delete Book records from Database
      Input：
           String : book id
      Output：
           null
    */
    public void deleteBookDB(String bookID) {

        // Removes the book's rows for the current user from USER_BOOKS, USER_READING and
        // USER_HILITES. Only constraint exceptions are caught here.
        try {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("USER_BOOKS", "USER_ID = ? and BOOK_ID = ?", new String[]{currentUser.UserId, bookID});
            db.delete("USER_READING", "USER_ID = ? and BOOK_ID = ?", new String[]{currentUser.UserId, bookID});
            db.delete("USER_HILITES", "USER_ID = ? and BOOK_ID = ?", new String[]{currentUser.UserId, bookID});

        } catch (SQLiteConstraintException ex) {
            ;
        }

    }


}
