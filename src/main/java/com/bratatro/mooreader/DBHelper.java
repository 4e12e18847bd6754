package com.bratatro.mooreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database that MyApplication migrates with Flyway (databases/mooReaderDBv1.db under the
 * app's data folder). The schema is Flyway's: creating and upgrading are left to the migrations.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_FILE = "mooReaderDBv1.db";

    public DBHelper(Context context) {
        super(context, "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_FILE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
