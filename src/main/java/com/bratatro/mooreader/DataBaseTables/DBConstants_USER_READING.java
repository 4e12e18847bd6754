/*
 * Stores per-user reading records in the USER_READING table and converts them to and from
 * DocumentAllData.ItemsBean, whose library_item.reading carries state, timestamps, progress,
 * counts, position, location and rating. getContentValues is shared by insert and insertOrReplace,
 * and each of those adds the user id before writing. get rebuilds beans from the same column list.
 * The other methods update or clear fields by READING_ID, look up a reading id for a user and
 * book, or delete rows by book, user, reading id or item object, each with a single SQL statement.
 */
package com.bratatro.mooreader.DataBaseTables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooReading;
import com.bratatro.mooreader.Data.DocumentAllData;
import com.bratatro.mooreader.Utils.DBUtils;

import java.util.ArrayList;

public class DBConstants_USER_READING implements BaseColumns {

    public static final String TABLE_NAME = "USER_READING";
    private static final String TAG = "DBConstants_USER_READIN";

    public static final String USER_ID = "USER_ID";
    public static final String READING_ID = "READING_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String STATE = "STATE";
    public static final String PRIVATE = "PRIVATE";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String STARTED_AT = "STARTED_AT";
    public static final String TOUCHED_AT = "TOUCHED_AT";
    public static final String ENDED_AT = "ENDED_AT";
    public static final String DURATION = "DURATION";
    public static final String PROGRESS = "PROGRESS";
    public static final String PERMALINK_URL = "PERMALINK_URL";
    public static final String COMMENTS_COUNT = "COMMENTS_COUNT";
    public static final String HIGHLIGHTS_COUNT = "HIGHLIGHTS_COUNT";
    public static final String POSITION = "POSITION";
    public static final String POSITION_UPDATED_AT = "POSITION_UPDATED_AT";
    public static final String LOCATION_CFI = "LOCATION_CFI";
    public static final String RATING = "RATING";
    public static final String AVERAGE_PERIOD_TIME = "AVERAGE_PERIOD_TIME";
    public static final String ESTIMATED_TIME_LEFT = "ESTIMATED_TIME_LEFT";
    public static final String CLOSING_REMARK = "CLOSING_REMARK";
    public static final String RECOMMENDED = "RECOMMENDED";
    public static final String LOCATION = "LOCATION";
    public static final String KEY_ID = "KEY_ID";
    public static final String UPLOAD_ACTION = "UPLOAD_ACTION";

    /**
     * insertOrThrow surfaces any SQLite rejection of the row as SQLException, unlike
     * insertOrReplace below.
     */
    public static void insert(SQLiteDatabase db, String userID, DocumentAllData.ItemsBean readingItem) throws SQLException {
        ContentValues cv = getContentValues(readingItem);
        cv.put(USER_ID, userID);
        db.insertOrThrow(TABLE_NAME, null, cv);
    }

    /**
     * Public so callers can build the values themselves. USER_ID is left out and must be added by
     * the caller, as insert and insertOrReplace do. Every value is read through
     * readingItem.library_item, so its book and reading objects must be non-null.
     */
    public static ContentValues getContentValues(DocumentAllData.ItemsBean readingItem) {
        ContentValues cv = new ContentValues();
        cv.put(BOOK_ID, readingItem.library_item.book.id);
        cv.put(READING_ID, readingItem.library_item.reading.id);
        cv.put(STATE, readingItem.library_item.reading.state);
        cv.put(PRIVATE, readingItem.library_item.reading.privateX);
        cv.put(CREATED_AT, readingItem.library_item.reading.created_at);
        cv.put(STARTED_AT, readingItem.library_item.reading.started_at);
        cv.put(TOUCHED_AT, readingItem.library_item.reading.touched_at);
        cv.put(ENDED_AT, readingItem.library_item.reading.ended_at);
        cv.put(DURATION, readingItem.library_item.reading.duration);
        cv.put(PROGRESS, readingItem.library_item.reading.progress);
        cv.put(PERMALINK_URL, readingItem.library_item.reading.permalink_url);
        cv.put(COMMENTS_COUNT, readingItem.library_item.reading.comments_count);
        cv.put(HIGHLIGHTS_COUNT, readingItem.library_item.reading.highlights_count);
        cv.put(POSITION, readingItem.library_item.reading.position);
        cv.put(POSITION_UPDATED_AT, readingItem.library_item.reading.position_updated_at);
        // The bean's location field is stored in the LOCATION_CFI column, not in LOCATION, and get
        // reads it back from LOCATION_CFI.
        cv.put(LOCATION_CFI, readingItem.library_item.reading.location);
        cv.put(RATING, readingItem.library_item.reading.rating);
        return cv;
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes with an existing one on a unique or primary key
     * causes the old row to be deleted and the new one inserted. Columns not set here therefore
     * revert to their defaults instead of keeping their old values.
     */
    public static void insertOrReplace(SQLiteDatabase db, String userID, DocumentAllData.ItemsBean readingItem) throws SQLException {
        ContentValues cv = getContentValues(readingItem);
        cv.put(USER_ID, userID);
        db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Filters on BOOK_ID alone, so rows for that book under every user are returned. A book with
     * no rows yields an empty list.
     */
    public static ArrayList<DocumentAllData.ItemsBean> get(SQLiteDatabase db, String bookID) {
        Cursor c = db.query(
                TABLE_NAME,
                new String[]{
                        BOOK_ID,
                        READING_ID,
                        STATE,
                        PRIVATE,
                        CREATED_AT,
                        STARTED_AT,
                        TOUCHED_AT,
                        ENDED_AT,
                        DURATION,
                        PROGRESS,
                        PERMALINK_URL,
                        COMMENTS_COUNT,
                        HIGHLIGHTS_COUNT,
                        POSITION,
                        POSITION_UPDATED_AT,
                        LOCATION_CFI,
                        RATING
                },
                "BOOK_ID = ?",
                new String[]{
                        bookID
                },
                null,
                null,
                null
        );

        ArrayList<DocumentAllData.ItemsBean> readings = new ArrayList<>();
        while (c.moveToNext()) {
            DocumentAllData.ItemsBean reading = new DocumentAllData.ItemsBean();
            reading.library_item.book.id = DBUtils.getString(c, BOOK_ID);
            reading.library_item.reading.id = DBUtils.getString(c, READING_ID);
            reading.library_item.reading.state = DBUtils.getString(c, STATE);
            reading.library_item.reading.privateX = DBUtils.getBoolean(c, PRIVATE);
            reading.library_item.reading.created_at = DBUtils.getString(c, CREATED_AT);
            reading.library_item.reading.started_at = DBUtils.getString(c, STARTED_AT);
            reading.library_item.reading.touched_at = DBUtils.getString(c, TOUCHED_AT);
            reading.library_item.reading.ended_at = DBUtils.getString(c, ENDED_AT);
            reading.library_item.reading.duration = DBUtils.getString(c, DURATION);
            reading.library_item.reading.progress = DBUtils.getDouble(c, PROGRESS);
            reading.library_item.reading.permalink_url = DBUtils.getString(c, PERMALINK_URL);
            reading.library_item.reading.comments_count = DBUtils.getInt(c, COMMENTS_COUNT);
            reading.library_item.reading.highlights_count = DBUtils.getInt(c, HIGHLIGHTS_COUNT);
            reading.library_item.reading.position = DBUtils.getInt(c, POSITION);
            reading.library_item.reading.position_updated_at = DBUtils.getString(c, POSITION_UPDATED_AT);
            reading.library_item.reading.location = DBUtils.getString(c, LOCATION_CFI);
            reading.library_item.reading.rating = DBUtils.getInt(c, RATING);

            readings.add(reading);
        }
        // The cursor is closed only after every row has been copied into plain beans, so the
        // returned list no longer depends on it.
        c.close();

        return readings;
    }

    /**
     * Applies the same existence check as the documents helper to USER_READING: it is true when at
     * least one row matches both the user and the book.
     */
    public static boolean isBookExist(SQLiteDatabase db, String userID, String bookID) {

        String SQLCommand = "SELECT %s FROM `%s` WHERE USER_ID = ? and BOOK_ID = ?";
        SQLCommand = String.format(SQLCommand, BOOK_ID, TABLE_NAME);
        Cursor c = db.rawQuery(SQLCommand, new String[]{String.valueOf(userID), String.valueOf(bookID)});
        boolean createTable = false;
        if (c.getCount() > 0) {
            createTable = true;
        }
        c.close();
        return createTable;
    }

    /**
     * Sets STATE and STARTED_AT on every row with this reading id, whatever its user, and leaves
     * all other columns untouched.
     */
    public static void updateState(SQLiteDatabase db, String readingID, String state, String startedAt) {

        ContentValues cv = new ContentValues();
        cv.put(STATE, state);
        cv.put(STARTED_AT, startedAt);

        db.update(TABLE_NAME, cv, READING_ID + " = ?", new String[]{readingID});
    }

    /**
     * PROGRESS becomes 0 and LOCATION_CFI the empty string, so the stored location is dropped.
     * POSITION and the other columns keep their values.
     */
    public static void clearCFI(SQLiteDatabase db, String readingID) {

        ContentValues cv = new ContentValues();
        cv.put(PROGRESS, 0);
        cv.put(LOCATION_CFI, "");

        db.update(TABLE_NAME, cv, READING_ID + " = ?", new String[]{readingID});
    }

    /**
     * Returns the READING_ID of the first matching row, or null when the user has no reading for
     * that book. With several matches, the row chosen depends on SQLite's order, since no ORDER BY
     * is given.
     */
    public static String getReadingID(SQLiteDatabase db, String userID, String bookID) {

        String SQLCommand = "SELECT %s FROM `%s` WHERE USER_ID = ? and BOOK_ID = ?";
        SQLCommand = String.format(SQLCommand, READING_ID, TABLE_NAME);
        Cursor c = db.rawQuery(SQLCommand, new String[]{String.valueOf(userID), String.valueOf(bookID)});

        // if the record is not exist
        if ((c.getCount() == 0) || !c.moveToNext() || (c.getColumnCount() == 0)) {
            c.close();
            return null;
        }

        // Index 0 is READING_ID, the only column selected; the moveToNext call in the check above
        // has already placed the cursor on the first row.
        String readingID = c.getString(0);
        c.close();
        return readingID;
    }

    // <-- delete function

    public static void deleteByBook(SQLiteDatabase db, String bookID, String userID) throws SQLException {
        // The arguments arrive as bookID then userID, the reverse of most methods here, and are
        // bound in that order to match the clause.
        db.delete(
                TABLE_NAME,
                BOOK_ID + " = ? " + "and " + USER_ID + " = ?",
                new String[]{bookID, userID}
        );
    }

    /**
     * Removes every reading row stored for the user; String.valueOf turns a null id into the text
     * "null" before binding.
     */
    public static void deleteByUser(SQLiteDatabase db, String userID) throws SQLException {
        String where = USER_ID + " = ?";
        db.delete(TABLE_NAME, where, new String[]{String.valueOf(userID)});
    }

    /**
     * Matches on READING_ID alone, so the row is removed whichever user it belongs to.
     */
    public static void delete(SQLiteDatabase db, String readingID) throws SQLException {
        String where = READING_ID + " = ?";
        db.delete(TABLE_NAME, where, new String[]{String.valueOf(readingID)});
    }

    /**
     * Takes the book id from the bean's getBooKId and removes all of this user's readings of that
     * book.
     */
    public static void delete(SQLiteDatabase db, String userID, DocumentAllData.ItemsBean readingItem) throws SQLException {
        db.delete(
                TABLE_NAME,
                BOOK_ID + " = ?" + " and " + USER_ID + " = ?",
                new String[]{readingItem.getBooKId(), userID}
        );
    }

    /**
     * Works like the bean overload, but takes the book id from MooBookItem.BookID.
     */
    public static void delete(SQLiteDatabase db, String userID, MooBookItem bookItem) throws SQLException {
        db.delete(
                TABLE_NAME,
                BOOK_ID + " = ?" + " and " + USER_ID + " = ?",
                new String[]{bookItem.BookID, userID}
        );
    }

    /**
     * Unlike the book-based overloads, this matches one reading id for the user rather than every
     * reading of a book, and it declares no SQLException.
     */
    public static void delete(SQLiteDatabase db, String userID, MooReading readingItem) {

        db.delete(
                TABLE_NAME,
                USER_ID + " = ?" + " AND " + READING_ID + " = ?",
                new String[]{userID, readingItem.READING_ID}
        );
    }
}
