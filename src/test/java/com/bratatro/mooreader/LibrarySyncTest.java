/*
 * Checks the library's sync with the stub bookstore for a user logged in through
 * LoginTest.logInFromLibrary. The tests cover the first full sync with tags and covers, and an
 * incremental sync driven by the stored last-sync time that also sends pending reading pings. They
 * also cover downloading and unpacking a book, a cancelled download, deletion from the long-press
 * menu, and a shelf kept while the bookstore is down. Books are found through the grid's adapter
 * by BookID, and several tests then watch fields on those same adapter objects change as
 * background work finishes.
 */
package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.MooTags;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.BookstoreServer;

@RunWith(MooTestRunner.class)
public class LibrarySyncTest {

    private static List<String> bookIds(GridView shelf) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
            ids.add(((MooBookItem) shelf.getAdapter().getItem(i)).BookID);
        }
        return ids;
    }

    private static MooBookItem book(GridView shelf, String id) {
        // Returns the adapter's own item for the id, so flags such as isDownloading read later
        // reflect the app's updates to that object.
        return (MooBookItem) shelf.getAdapter().getItem(bookIds(shelf).indexOf(id));
    }

    @Test
    public void firstSyncShowsTheBooksWithTagsAndCovers() throws Exception {
        final LibraryActivity library = LoginTest.logInFromLibrary();
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        assertTrue(bookIds(shelf).contains("9000101"));
        List<String> tags = new ArrayList<String>();
        for (MooTags tag : MooLibraryManager.bookTagsList) tags.add(tag.NAME);
        assertTrue(tags.contains("Favourites"));
        final File cover = new File(library.getFilesDir(), book(shelf, "9000101").CoverFile);
        // Covers are fetched after the shelf is filled, so the test polls until the file named by
        // CoverFile exists under the files directory.
        Async.until(cover::exists);
    }

    @Test
    public void incrementalSyncTakesArchivedAndUpdatedBooks() throws Exception {
        LoginTest.logInFromLibrary();
        // The activity is only built to serve as a Context for DBHelper; it is never set up.
        SQLiteDatabase db = new DBHelper(Robolectric.buildActivity(LibraryActivity.class).get()).getWritableDatabase();
        db.execSQL("update USER_BOOKS set BOOK_TITLE = ? where BOOK_ID = ?", new Object[]{"stale", "9000104"});
        db.execSQL("insert into USER_BOOKS (USER_ID, ITEM_ID, BOOK_ID, BOOK_TITLE) values (?, ?, ?, ?)", new Object[]{"5001", 7003, "9000103", "archived later"});
        // Rewinding LAST_SYNC, after staling one title and inserting a row for 9000103, makes the
        // next start run an incremental sync from that time.
        db.execSQL("update USER_OPTION set LAST_SYNC = ? where USER_ID = ?", new Object[]{"2023-04-01T00:00:00Z", "5001"});
        // a reading ping waiting for upload goes first
        db.execSQL("insert into READING_PINGS (USER_ID, READING_ID, PING_ID, PING_PROGRESS, PING_DURATION, PING_CFI, START_UTC_TIME, DATA_STATE)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"5001", "8001", "p1", 0.9, 60, "epubcfi(/6/6!/4/2/1:0)", "2023-07-01T00:00:00Z", 1});

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        // A freshly set up activity starts the sync; waiting until the inserted 9000103 row leaves
        // the shelf shows that the sync has applied its changes.
        Async.until(() -> !bookIds(shelf).contains("9000103"));
        // the first sync stored its time in the user's options: this one asked only for what changed since
        assertTrue(BookstoreServer.requests().stream().anyMatch(r -> r.startsWith("/me/library?since=2023-04-01T00%3A00%3A00Z&")));
        assertFalse("stale".equals(book(shelf, "9000104").BookTitle));
        // The stale title is replaced and the publisher is filled in from the bookstore's record
        // for 9000104.
        assertEquals("Northwind Books", book(shelf, "9000104").BookPublisher);
        assertTrue(bookIds(shelf).contains("9000101"));
        Cursor ping = db.rawQuery("select DATA_STATE from READING_PINGS where PING_ID = ?", new String[]{"p1"});
        assertTrue(ping.moveToFirst());
        // The ping inserted with DATA_STATE 1 is left at 0 once the sync has sent it.
        assertEquals(0, ping.getInt(0));
    }

    @Test
    public void downloadUnpacksTheBookAndACancelledOneLeavesNothing() throws Exception {
        final LibraryActivity library = LoginTest.logInFromLibrary();
        final GridView shelf = (GridView) library.findViewById(R.id.gridView_library);

        final MooBookItem cancelled = book(shelf, "9000104");
        shelf.performItemClick(null, bookIds(shelf).indexOf("9000104"), 0);
        // The tap starts the download and sets the flag at once, so the cancel below reaches a
        // download that is still running.
        assertTrue(cancelled.isDownloading);
        library.cancelDownloadingEpubByTouch(cancelled, 0);
        Async.until(() -> !cancelled.isDownloading);
        // Once the flag clears, no partial EPUB file is left under the files directory.
        assertFalse(new File(library.getFilesDir(), cancelled.EpubFile).exists());

        final MooBookItem book = book(shelf, "9000101");
        shelf.performItemClick(null, bookIds(shelf).indexOf("9000101"), 0);
        Async.until(() -> shadowOf(library).peekNextStartedActivity() != null);
        assertTrue(new File(library.getFilesDir(), book.EpubFile).exists());
        // A finished download keeps the EPUB file and also extracts it; encryption.xml under
        // BookFile shows the extraction happened.
        assertTrue(new File(library.getFilesDir(), book.BookFile + "/META-INF/encryption.xml").exists());

        // the store knows the book is the user's: its page offers 閱讀, not 購買
        FragmentController.showBookIntroFragment(library.getSupportFragmentManager(), new MooBookV2("9000101"));
        // Idling commits the fragment transaction, so BookIntro and its view exist before they are
        // looked up.
        ShadowLooper.idleMainLooper();
        View intro = library.getSupportFragmentManager().findFragmentByTag("BookIntro").getView();
        assertEquals(View.GONE, intro.findViewById(R.id.button_book_intro_buy).getVisibility());
        assertEquals("閱讀", ((Button) intro.findViewById(R.id.button_book_intro_read)).getText().toString());
    }

    @Test
    public void deleteRemovesTheBooksFilesAndRows() throws Exception {
        final LibraryActivity library = LoginTest.logInFromLibrary();
        final GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        final MooBookItem book = book(shelf, "9000101");
        shelf.performItemClick(null, bookIds(shelf).indexOf("9000101"), 0);
        // Waits for both the unpacked folder and the end of downloading, so the delete below acts
        // on a finished book rather than one still being written.
        Async.until(() -> new File(library.getFilesDir(), book.BookFile).exists() && !book.isDownloading);

        int position = bookIds(shelf).indexOf("9000101");
        shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, position, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the long-press menu is the delete action; idling then runs the main-thread work
        // that refreshes the shelf.
        menu.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertFalse(new File(library.getFilesDir(), book.EpubFile).exists());
        assertFalse(new File(library.getFilesDir(), book.BookFile).exists());
        assertFalse(bookIds(shelf).contains("9000101"));
    }

    @Test
    public void withTheBookstoreDownTheShelfStaysAndTheMessageShows() throws Exception {
        LoginTest.logInFromLibrary();
        // With every request failing, a new activity must show the connection toast, keep the two
        // books from the earlier sync, and keep the logged-in user instead of falling back to the
        // default user.
        BookstoreServer.setDown(true);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Async.until(() -> "目前網路不穩，請稍候再試".equals(ShadowToast.getTextOfLatestToast()));
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        assertEquals(2, shelf.getAdapter().getCount());
        assertFalse(MooUserManager.getInstance().isDefaultUser());
    }
}
