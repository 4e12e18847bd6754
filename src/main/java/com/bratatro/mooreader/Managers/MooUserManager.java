/*
 * Holds the signed-in user's profile in static fields shared by the whole process, and keeps the
 * matching database rows and per-user folders under the app's files directory in step with it.
 * initMooUserManager must run before anything else, since every other method reads the context,
 * database helper or string manager it sets. A profile arrives as JSON in parseMeFromJSON and is
 * written to USER_BASE. On success, the folder chain of root, Books, Cover and epubs is built from
 * UserId; the default user gets the same chain through resetToDefaultUser. copyDefaultResources
 * fills those folders from bundled assets, and userLogout removes both the folders and the user's
 * rows.
 */
package com.bratatro.mooreader.Managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.Data.UserInfoData;
import com.bratatro.mooreader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class MooUserManager {


    // Singleton Object
    private static MooUserManager instance = new MooUserManager();

    protected static final String TAG = "MooUserManager";

    private Context context;
    private DBHelper dbHelper;
    private MooDefine define;
    private MooStringManager mooString;

    private MooUserManager(){
        define = MooDefine.getInstance();
    }

    /**
     * The instance is created when the class loads, so this never returns null, but its context,
     * database helper and string manager stay null until initMooUserManager is called on it.
     */
    public static MooUserManager getInstance(){
        return instance;
    }

    /**
     * Must be called with a context before any path, copy or database method. It also initialises
     * the shared string manager with the same context, which setDefaultUser needs to look up the
     * nickname.
     */
    public void initMooUserManager(Context context){
        this.context = context;
        mooString = MooStringManager.getInstance();
        mooString.initMoo(context);
        dbHelper = new DBHelper(this.context);
    }

    /**
     * Resets only UserId, AccessToken, AuthCode, UserName and NickName. The other profile fields
     * and the folder paths keep whatever values they had until createUserFolder runs again.
     */
    public void setDefaultUser(){
        UserId = "bratatro";
        AccessToken = "";
        AuthCode = "";
        UserName = "bratatro";
        NickName = mooString.str(R.string.DEFAULT_NICK_NAME);
    }

    /**
     * Returns false while UserId is still null, so a manager that has not been given a user yet is
     * not treated as the default user.
     */
    public Boolean isDefaultUser(){
        Boolean result = false;
        if(UserId != null){
            if(UserId.equals("bratatro")){
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }

    public void resetToDefaultUser(){
        setDefaultUser();
        // Recomputes every path for the default UserId, so RootPath becomes "USER/bratatro".
        createUserFolder();
    }

    /**
     * The order matters: BookPath is built from RootPath and BookCoverPath from BookPath, so each
     * step reads the field the step before it set.
     */
    public void createUserFolder(){
        createUserRootPath();
        createUserBookPath();
        createUserBookCoverPath();
        createUserEpubPath();
    }

    public void createUserRootPath(){
        // Paths are relative to getFilesDir(); with UserId "bratatro" this gives "USER/bratatro" and
        // an AvatarPath of "USER/bratatro/avatar_bratatro.png".
        RootPath = "USER/" + UserId;
        File user = new File(context.getFilesDir(),RootPath);
        // mkdirs also creates the missing USER parent folder; an existing folder is left as it is.
        if (!user.exists()){
            user.mkdirs();
        }
        // Only the path is computed here; the avatar file itself is written later by
        // copyDefaultAvatar.
        AvatarPath = RootPath+"/"+"avatar_"+UserId+".png";
    }

    public void createUserBookPath(){
        BookPath = RootPath + "/Books";
        // The File is built from the absolute files directory, while BookPath stays relative so it
        // can be joined to getFilesDir() again later, for example "USER/bratatro/Books".
        File user = new File(context.getFilesDir() + "/" + RootPath, "Books");
        if (!user.exists()){
            user.mkdirs();
        }
    }

    public void createUserBookCoverPath(){
        BookCoverPath = BookPath + "/Cover";
        File user = new File(context.getFilesDir() + "/" + BookPath, "Cover");
        if (!user.exists()){
            user.mkdirs();
        }
    }

    public void createUserEpubPath(){
        // The epubs folder sits beside Books under the user root, not inside it.
        EpubPath = RootPath + "/epubs";
        File user = new File(context.getFilesDir() + "/" + RootPath, "epubs");
        if (!user.exists()){
            user.mkdirs();
        }
    }

    /**
     * Starts three independent threads and returns at once, without waiting for the copies to
     * finish; each writes a different file and logs its own failure. createUserFolder must have
     * set the paths and made the folders first; otherwise the destination cannot be opened and the
     * failure ends as a log line.
     */
    public void copyDefaultResources(){
        try{
            Thread t1 = new Thread(copyDefaultAvatar);
            Thread t2 = new Thread(copyDefaultBookCover);
            Thread t3 = new Thread(copyDefaultEpub);
            t1.start();
            t2.start();
            t3.start();
        }catch (Exception e){

        }
    }

    /**
     * Copies the bundled avatar asset to AvatarPath in 1024-byte chunks. read returns -1 at the
     * end of the stream, which ends the loop.
     */
    private Runnable copyDefaultAvatar = new Runnable() {
        @Override
        public void run() {
            try{
                AssetManager assetManager = context.getAssets();
                String destPath = context.getFilesDir()+"/"+AvatarPath;
                String assetName = "avatar_bratatro.png";
                InputStream is = assetManager.open(assetName);
                OutputStream outputStream = new FileOutputStream(destPath);
                byte buffer[] = new byte[1024];
                int length = 0;

                while ((length = is.read(buffer))>0){
                    outputStream.write(buffer, 0, length);
                }

                outputStream.flush();
                outputStream.close();
                is.close();
            }catch (Exception e){
                Log.e(TAG, "Error copying default avatar", e);
            }
        }
    };

    /**
     * Same chunked copy as the avatar, writing the bundled cover into the Cover folder under the
     * fixed name bratatro_cover.jpg.
     */
    private Runnable copyDefaultBookCover = new Runnable() {
        @Override
        public void run() {
            try{
                AssetManager assetManager = context.getAssets();
                String destPath = context.getFilesDir() + "/" + BookCoverPath + "/bratatro_cover.jpg";
                String assetName = "bratatro_cover.jpg";
                InputStream is = assetManager.open(assetName);
                OutputStream outputStream = new FileOutputStream(destPath);
                byte buffer[] = new byte[1024];
                int length = 0;

                while ((length = is.read(buffer))>0){
                    outputStream.write(buffer, 0, length );
                }

                outputStream.flush();
                outputStream.close();
                is.close();
            }catch (Exception e){
                Log.e(TAG, "Error copying default book cover", e);
            }
        }
    };

    /**
     * Same copy again for the bundled book, written as bratatro.epub inside the epubs folder.
     */
    private Runnable copyDefaultEpub = new Runnable() {
        @Override
        public void run() {
            try{
                AssetManager assetManager = context.getAssets();
                String destPath = context.getFilesDir() + "/" + EpubPath + "/bratatro.epub";
                String assetName = "bratatro.epub";
                InputStream is = assetManager.open(assetName);
                OutputStream outputStream = new FileOutputStream(destPath);
                byte buffer[] = new byte[1024];
                int length = 0;

                while ((length = is.read(buffer))>0){
                    outputStream.write(buffer, 0, length);
                }

                outputStream.flush();
                outputStream.close();
                is.close();
            }catch (Exception e){
                Log.e(TAG, "Error copying default epub", e);
            }
        }
    };

    /**
     * Gson maps the response onto UserInfoData. Its user object supplies every profile field, and
     * its status field decides what happens next.
     */
    public void parseMeFromJSON(String response){
        Gson gson = new Gson();
        UserInfoData userInfoData = gson.fromJson(response, UserInfoData.class);
        UserId = userInfoData.user.id;
        UserName = userInfoData.user.username;
        FirstName = userInfoData.user.firstname;
        LastName = userInfoData.user.lastname;
        FullName = userInfoData.user.fullname;
        NickName = userInfoData.user.nickname;
        UserCountry = userInfoData.user.country;
        UserCity = userInfoData.user.city;
        CreatedTime = userInfoData.user.created_at;
        AvatarUrl = userInfoData.user.avatar_url;
        EmailAdress = userInfoData.user.email;
        PermaLinkURL = userInfoData.user.permalink_url;
        BooksInterestingCount = userInfoData.user.books_interesting_count;
        BooksReadingCount = userInfoData.user.books_reading_count;
        BooksFinishedCount = userInfoData.user.books_finished_count;
        BooksAbandonedCount = userInfoData.user.books_abandoned_count;
        FollowersCount = userInfoData.user.followers_count;
        FollowingsCount = userInfoData.user.followings_count;
        BooksOpenCount = userInfoData.user.books_open_count;
        WebSite = userInfoData.user.website;
        WebResponse = userInfoData.status;

        // The fields above are assigned before this check, so even a non-200 response replaces the
        // in-memory profile; only a 200 leads to an insert. A failed insert, such as a constraint
        // violation, resets only the default identity fields, and the other parsed fields stay.
        if(WebResponse == 200){
            if(insertUserInfo()){
                createUserFolder();
            }else{
                setDefaultUser();
            }

        }else{
            if(define.DEBUG)Log.e("[Download User Error]", "Didn't get full JSON");
        }

    }

    /**
     * Writes the in-memory profile as one new USER_BASE row with LOGIN_MARK 1, the access token
     * under AT_VALUE and the current time as Date.toString text. Returns true only when the insert
     * succeeds. A constraint violation is caught, logged and reported as false, while other
     * database errors propagate to the caller.
     */
    public boolean insertUserInfo(){
        Boolean result = false;
        Calendar cal = Calendar.getInstance();
        String time = cal.getTime().toString();
        // set to database
        SQLiteDatabase db = dbHelper.getWritableDatabase();      // get database
        // set values for table USER_BASE
        ContentValues userItems = new ContentValues();
        userItems.put("USER_ID", UserId);
        userItems.put("USER_NAME", UserName);
        userItems.put("FIRST_NAME", FirstName);
        userItems.put("LAST_NAME", LastName);
        userItems.put("FULL_NAME", FullName);
        userItems.put("USER_COUNTRY", UserCountry);
        userItems.put("USER_CITY", UserCity);
        userItems.put("CREATED_TIME", CreatedTime);
        userItems.put("AVATAR_IMAGE", AvatarUrl);
        userItems.put("EMAIL_ADDRESS", EmailAdress);
        userItems.put("WEB_SITE", WebSite);
        userItems.put("PERMALINK_URL", PermaLinkURL);
        userItems.put("INTERESTING_COUNT", BooksInterestingCount);
        userItems.put("READING_COUNT", BooksReadingCount);
        userItems.put("FINISHED_COUNT", BooksFinishedCount);
        userItems.put("ABANDONED_COUNT", BooksAbandonedCount);
        userItems.put("OPEN_COUNT", BooksOpenCount);
        userItems.put("FOLLOWERS_COUNT", FollowersCount);
        userItems.put("FOLLOWINGS_COUNT", FollowingsCount);
        userItems.put("AT_VALUE", AccessToken);
        userItems.put("LAST_LOGIN_TIME", time);
        userItems.put("NICK_NAME",NickName);
        userItems.put("LOGIN_MARK", 1);

        try{
            db.insertOrThrow("USER_BASE", null, userItems);        // write to database
            result = true;
        }catch (SQLiteConstraintException e){
            e.printStackTrace();
            if(define.DEBUG)Log.e("[Database Error]", "Error on writing user info to database");
        }
        return result;
    }

    /**
     * Removes the user's folder first, then every row keyed by the current UserId in the user, app
     * and book tables, so UserId and RootPath must still hold the outgoing user when this is
     * called. Only constraint errors from the deletes are swallowed, and the static profile fields
     * are left unchanged.
     */
    public void userLogout(){

        // Delete user files
        deleteUserFiles();

        // Delete from database
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();		// get database

            // USER BASE
            db.delete("USER_BASE", "USER_ID = ?", new String[]{UserId});	// delete from user_base

            // APP
            db.delete("APP_ERROR", "USER_ID = ?",new String[]{UserId});       // delete from app_error
            db.delete("APP_MESSAGE","USER_ID = ?",new String[]{UserId});    // delete from app_message
            db.delete("USER_OPTION", "USER_ID = ?",new String[]{UserId});    // delete from user_option

            // USER Book information
            db.delete("USER_BOOKS","USER_ID = ?",new String[]{UserId});      // delete from user book
            db.delete("USER_BOOKMARKS","USER_ID = ?",new String[]{UserId});   // USER_BOOKMARKS
            db.delete("USER_READING","USER_ID = ?",new String[]{UserId});      // USER_READING
            db.delete("USER_COMMENTS","USER_ID = ?",new String[]{UserId});      // USER_COMMENTS
            db.delete("USER_HILITES","USER_ID = ?",new String[]{UserId});  // USER_HILITES
            db.delete("READING_PINGS","USER_ID = ?",new String[]{UserId});  // READING_PINGS
            db.delete("USER_READERS","USER_ID = ?",new String[]{UserId});  // USER_READERS
            db.delete("USER_TAGS","USER_ID = ?",new String[]{UserId});  // USER_TAGS
            db.delete("FOREVER_BOOKS","USER_ID = ?",new String[]{UserId});  // FOREVER_BOOKS
            db.delete("FOREVER_SETS","USER_ID = ?",new String[]{UserId});  // FOREVER_SETS
            db.delete("USER_DOCUMENTS","USER_ID = ?",new String[]{UserId});      // delete from user user_document
        }catch (SQLiteConstraintException e){}
    }

    /**
     * Adds the default user's options once, with font size 100, layout 0 and theme 0, only when no
     * row for 'bratatro' exists.
     */
    public void insertDefaultUserOptionIfNeeded(){
        String query = "select USER_ID from USER_OPTION where USER_ID = 'bratatro'";
        String item_data = "insert into USER_OPTION (USER_ID,READER_FONT_SIZE, READER_VIEW_LAYOUT, READER_THEME) values ('bratatro',100,0,0)";
        Boolean userOptionExist = false;

        try{
            // set to database
            SQLiteDatabase db = dbHelper.getWritableDatabase();	// get database
            Cursor c = db.rawQuery(query, null);
            // check if USER_OPTION exists
            try{
                // Any returned row sets the flag; the loop only tells whether at least one row
                // exists.
                while(c.moveToNext()){
                    userOptionExist = true;
                }
            }finally{
                c.close();
            }
            if(!userOptionExist){
                db.execSQL(item_data);
            }
        }catch (SQLiteConstraintException e){}
    }

    // Delete the User Files
    public void deleteUserFiles(){
        // Deletes the whole user root, including Books, Cover, epubs and the avatar file.
        File path = new File(context.getFilesDir(),RootPath);
        DeleteRecursive(path);
    }

    /**
     * Empties the epubs folder and everything in Books except Cover, and returns true when both
     * passes finish. If either folder is missing, listFiles returns null and the loop throws; that
     * is caught, reported through CLManager and gives false.
     */
    public Boolean deleteUserBooks(){
        Boolean result = false;

        try{
            File epub_path = new File(context.getFilesDir(),EpubPath);
            deleteEpubFiles(epub_path);

            File book_path = new File(context.getFilesDir(),BookPath);
            deleteBookFiles(book_path);
            result = true;

        }catch (Exception e){
            CLManager clm = new CLManager();
            clm.message("deleteUserBooks error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Deletes only direct children. A subfolder that still holds files is not removed, because
     * File.delete fails on a non-empty directory.
     */
    public void deleteEpubFiles(File fileOrDirectory){
        for (File child: fileOrDirectory.listFiles()){
            child.delete();
        }
    }

    /**
     * Keeps the Cover folder, and with it the covers, while removing every other entry under
     * Books, folders included.
     */
    public void deleteBookFiles(File fileOrDirectory){
        for (File child: fileOrDirectory.listFiles()){
            if(child.getName().equals("Cover")){
                // Don't delete Cover Folder
            }else{
                DeleteRecursive(child);
            }
        }
    }

    /**
     * The first delete on a child removes it when it is a file or an empty folder. A non-empty
     * folder survives that call, is emptied by the recursive call and is deleted at its end. The
     * final delete removes the starting file or folder itself.
     */
    public void DeleteRecursive(File fileOrDirectory){
        if (fileOrDirectory.isDirectory()){
            for (File child: fileOrDirectory.listFiles()){
                child.delete();
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static String DeviceID;

    /**
     * These profile fields are static, so every holder of the singleton, and any code that reads
     * them directly, sees the same current user.
     */
    public static String UserId;
    public static String UserName;
    public static String FirstName;
    public static String LastName;
    public static String FullName;
    public static String NickName;
    public static String UserCountry;
    public static String UserCity;
    public static String CreatedTime;
    public static String AvatarUrl;
    public static String EmailAdress;
    public static String PermaLinkURL;
    public static String WebSite;
    /**
     * Status code copied from the JSON status field by parseMeFromJSON; only 200 leads to a
     * database insert and folder creation.
     */
    public static int WebResponse;
    public static int BooksInterestingCount;
    public static int BooksReadingCount;
    public static int BooksFinishedCount;
    public static int BooksAbandonedCount;
    public static int BooksOpenCount;
    public static int FollowersCount;
    public static int FollowingsCount;
    public static String AccessToken;
    public static String AuthCode;

    /**
     * The folder paths are stored relative to getFilesDir(), so callers must prefix it before
     * opening a file.
     */
    public static String AvatarPath;
    public static String RootPath;
    public static String BookPath;

    public static void setAccessToken(String access_token){
        AccessToken = access_token;
    }

    public static String getAccessToken(){
        return AccessToken;
    }

    public static String BookCoverPath;
    public static String EpubPath;

    public static String Description;

}
