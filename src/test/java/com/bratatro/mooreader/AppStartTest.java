/*
 * Checks what starting the app leaves behind and how the user managers then pick up a user. The
 * migrated database file must already exist. After the system and library managers are initialized
 * in that order, the default user is loaded, with an option row whose font size is 100. Once an
 * access token is set and a profile is parsed, loading the current user again switches to the
 * parsed id and keeps the token.
 */
package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MooTestRunner.class)
public class AppStartTest {

    @Test
    public void startMigratesDatabaseAndLibraryStoresTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MyApplication);
        // This runs before any manager is initialized, so the application start alone must have
        // created this file under the runner's data directory.
        assertTrue(new File(MooTestRunner.DATA_DIR, "databases/mooReaderDBv1.db").exists());

        MooSystemManager.getInstance().initMooSystemManager(context);
        MooLibraryManager library = MooLibraryManager.getInstance();
        library.initMooLibraryManager(context);
        // Before any login, loading the current user leaves the default user selected, whose
        // option row is keyed by the fixed id queried below.
        library.loadCurrentUser();
        MooUserManager user = MooUserManager.getInstance();
        assertTrue(user.isDefaultUser());

        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor option = db.rawQuery("select READER_FONT_SIZE from USER_OPTION where USER_ID = ?", new String[]{"bratatro"});
        assertTrue(option.moveToFirst());
        assertEquals(100, option.getInt(0));

        MooUserManager.setAccessToken("token-1");
        user.parseMeFromJSON("{\"status\":200,\"user\":{\"id\":\"u1\",\"username\":\"reader\",\"email\":\"r@example.com\"}}");
        // A second load, after the parse, is what moves the shared MooUserManager instance onto
        // the parsed id "u1".
        library.loadCurrentUser();
        assertEquals("u1", user.UserId);
        assertEquals("token-1", MooUserManager.getAccessToken());
    }
}
