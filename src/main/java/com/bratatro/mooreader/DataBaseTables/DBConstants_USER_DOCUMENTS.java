/*
 * Maps library documents between DocumentAllData.ItemsBean objects and rows of the USER_DOCUMENTS
 * table, grouped by user. Writes go through getContentValues, which flattens the nested
 * library_item and book fields into column values, and then the caller's user id is added. get
 * reverses the mapping by reading each selected column back into a fresh bean. Deletes and the
 * existence check match rows on USER_ID and, where a book is involved, BOOK_ID, so the same user
 * id string must be used for writing and for lookup.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bratatro.mooreader.Data.DocumentAllData;
import com.bratatro.mooreader.Utils.DBUtils;

import java.util.ArrayList;

public class DBConstants_USER_DOCUMENTS {

    /**
     * The column constants are the literal SQL identifiers. The insert, query and delete strings
     * below join them in directly, so any rename here must match the table's real column names.
     */
    public static final String TABLE_NAME = "USER_DOCUMENTS";

    public static final String USER_ID = "USER_ID";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String BOOK_AUTHOR = "BOOK_AUTHOR";
    public static final String BOOK_TITLE = "BOOK_TITLE";
    public static final String BOOK_PUBLISHER = "BOOK_PUBLISHER";
    public static final String BOOK_TAGS = "BOOK_TAGS";
    public static final String COVER_URL = "COVER_URL";
    public static final String PERMA_LINK_ID = "PERMA_LINK_ID";
    public static final String PERMA_LINK_URL = "PERMA_LINK_URL";
    public static final String BOOK_ACTION = "BOOK_ACTION";
    public static final String FILE_SIZE = "FILE_SIZE";
    public static final String IS_18X = "IS_18X";
    public static final String IS_FIXED_LAYOUT = "IS_FIXED_LAYOUT";


    /**
     * insertOrThrow raises SQLException instead of returning -1 when SQLite rejects the row, so a
     * failed insert reaches the caller as an exception.
     */
    public static void insert(SQLiteDatabase db, String userID, DocumentAllData.ItemsBean document) throws SQLException {
        ContentValues cv = getContentValues(document);
        // USER_ID is put after the bean values, which ties every stored row to the caller's user;
        // delete, get and isBookExist all filter on that column.
        cv.put(USER_ID, userID);
        db.insertOrThrow(TABLE_NAME, null, cv);
    }

    /**
     * Reads straight through item.library_item.book, so item, library_item and book must all be
     * non-null, or this throws NullPointerException before anything is written. USER_ID is not set
     * here.
     */
    private static ContentValues getContentValues(DocumentAllData.ItemsBean item) {
        ContentValues cv = new ContentValues();

        cv.put(ITEM_ID, item.library_item.id);
        cv.put(BOOK_ID, item.library_item.book.id);
        cv.put(BOOK_AUTHOR, item.library_item.book.author);
        cv.put(BOOK_TITLE, item.library_item.book.title);
        cv.put(BOOK_PUBLISHER, item.library_item.book.publisher);
        cv.put(BOOK_TAGS, item.tags);
        cv.put(COVER_URL, item.library_item.book.cover_url);
        cv.put(PERMA_LINK_ID, item.library_item.book.permalink);
        cv.put(PERMA_LINK_URL, item.library_item.book.permalink_url);
        cv.put(BOOK_ACTION, item.action);
        cv.put(FILE_SIZE, Double.valueOf(item.library_item.file_size));
        cv.put(IS_18X, item.library_item.book.is_$18x());

        return cv;
    }

    /**
     * Removes only the row for this user and the document's book id, so the same book stored under
     * another user stays.
     */
    public static void delete(SQLiteDatabase db, String userID, DocumentAllData.ItemsBean document) {
        db.delete(
                TABLE_NAME,
                USER_ID + " = ? " + "and " + BOOK_ID + " = ?",
                new String[]{userID, document.getBooKId()}
        );
    }

    public static void deleteByUser(SQLiteDatabase db, String userID) throws SQLException{
        String where = USER_ID + " = ?";
        // String.valueOf turns a null userID into the four-letter text "null", which is then bound
        // as an ordinary string instead of a null argument.
        db.delete(TABLE_NAME, where, new String[]{String.valueOf(userID)});
    }

    /**
     * Returns one bean per row for the user, in whatever order SQLite yields them, since no ORDER
     * BY is given. If no rows match, the result is an empty list, never null.
     */
    public static ArrayList<DocumentAllData.ItemsBean> get(SQLiteDatabase db, String userID) {
        Cursor c = db.query(
                TABLE_NAME,
                new String[]{
                        ITEM_ID,
                        BOOK_ID,
                        BOOK_AUTHOR,
                        BOOK_TITLE,
                        BOOK_PUBLISHER,
                        BOOK_TAGS,
                        COVER_URL,
                        PERMA_LINK_ID,
                        PERMA_LINK_URL,
                        BOOK_ACTION,
                        FILE_SIZE,
                        IS_18X
                },
                "USER_ID = ?",
                new String[]{
                        userID
                },
                null,
                null,
                null
        );

        ArrayList<DocumentAllData.ItemsBean> documents = new ArrayList<>();
        while (c.moveToNext()) {
            // Fields are assigned straight onto library_item and book, so a newly constructed
            // ItemsBean must already hold those nested objects.
            DocumentAllData.ItemsBean document = new DocumentAllData.ItemsBean();
            document.library_item.id = DBUtils.getInt(c, ITEM_ID);
            document.library_item.book.id = DBUtils.getString(c, BOOK_ID);
            document.library_item.book.author = DBUtils.getString(c, BOOK_AUTHOR);
            document.library_item.book.title = DBUtils.getString(c, BOOK_TITLE);
            document.library_item.book.publisher = DBUtils.getString(c, BOOK_PUBLISHER);
            document.tags = DBUtils.getString(c, BOOK_TAGS);
            document.library_item.book.cover_url = DBUtils.getString(c, COVER_URL);
            document.library_item.book.permalink = DBUtils.getString(c, PERMA_LINK_ID);
            document.library_item.book.permalink_url = DBUtils.getString(c, PERMA_LINK_URL);
            document.action = DBUtils.getString(c, BOOK_ACTION);
            document.library_item.file_size = DBUtils.getLong(c, FILE_SIZE);
            document.library_item.book._$18x = DBUtils.getBoolean(c, IS_18X);

            documents.add(document);
        }

        c.close();
        return documents;
    }
    
    /**
     * Runs a query for rows matching both user and book and reports whether at least one exists;
     * createTable holds that result.
     */
    public static boolean isBookExist(SQLiteDatabase db, String userID, String bookID) {

        String SQLCommand = "SELECT %s FROM `%s` WHERE USER_ID = ? and BOOK_ID = ?";
        // Only the column and table names are formatted into the SQL text, and the table name is
        // backtick-quoted. The user and book ids stay as bound ? parameters.
        SQLCommand = String.format(SQLCommand, BOOK_ID, TABLE_NAME);
        Cursor c = db.rawQuery(SQLCommand, new String[]{String.valueOf(userID), String.valueOf(bookID)});
        boolean createTable = false;
        if (c.getCount() > 0) {
            createTable = true;
        }
        c.close();
        return createTable;
    }
}
