/*
 * Reads typed values from the cursor's current row by column name and returns a fallback when the
 * column is absent: an empty string for text, -1 for numbers, and false for booleans. The cursor
 * must already be on a row. A stored -1 cannot be told apart from a missing column.
 */
package com.bratatro.mooreader.Utils;

import android.database.Cursor;

public class DBUtils {
    public static String getString(Cursor cursor, String id) {
        int idx = cursor.getColumnIndex(id);
        if (idx == -1)
            return "";
        return cursor.getString(idx);
    }

    public static int getInt(Cursor cursor, String id) {
        int idx = cursor.getColumnIndex(id);
        if (idx != -1) {
            return cursor.getInt(idx);
        } else {
            return -1;
        }
    }
    public static long getLong(Cursor cursor, String id) {
        int idx = cursor.getColumnIndex(id);
        if (idx == -1)
            return -1;
        return cursor.getLong(idx);
    }
    public static boolean getBoolean(Cursor cursor, String id) {
        // Only an exact stored 1 is true, so a missing column, which yields -1, reads as false.
        return getInt(cursor, id) == 1;
    }
    public static double getDouble(Cursor cursor, String id) {
        int idx = cursor.getColumnIndex(id);
        if (idx == -1)
            return -1;
        return cursor.getDouble(idx);
    }

}
