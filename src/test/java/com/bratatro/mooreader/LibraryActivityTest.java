/*
 * Exercises the library screen as the manifest's launcher intent starts it. The tests cover the
 * first start with the bundled book and the tips panel, the tips opt-out surviving a relaunch, and
 * switching between grid and list. They also cover sort and filter choices that survive a
 * relaunch, the documents shelf, and a tap that unpacks a book and starts the reader. Tests that
 * need a logged-in user with synced books take their activity from LoginTest.logInFromLibrary
 * instead of launch. The shelf layout and sort indices are static fields of MooLibraryManager and
 * outlive a single activity.
 */
package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(MooTestRunner.class)
public class LibraryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetShelfLayout() {
        // gridOrList is static and carries over between tests in the same process, so each test
        // starts in grid layout, which the gridView_library assertions assume.
        MooLibraryManager.gridOrList = MooDefine.LIBRARY_GRID;
    }

    /** Starts the activity that the launcher intent of the manifest names. */
    private LibraryActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher entry no longer names LibraryActivity.
        assertEquals(LibraryActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, launcher).setup();
        // setup drives the activity to resumed; idling the main looper then runs whatever it
        // posted while starting, before the test reads its views.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Reads titles from the adapter rather than the laid-out child views, so books outside the
     * visible area are counted too.
     */
    private static List<String> titles(AdapterView<?> shelf) {
        List<String> titles = new ArrayList<String>();
        Adapter adapter = shelf.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MooBookItem) adapter.getItem(i)).BookTitle);
        }
        return titles;
    }

    /** Taps a row of the sort and filter menu. */
    private static void pick(ExpandableListView menu, int group, int row) {
        // Expanding every group first puts each child row into the flat list, so the packed
        // position maps to a flat index that performItemClick can take.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            menu.expandGroup(i);
        }
        // For example, pick(sort, 2, 1) packs group 2, child 1 and converts it to that row's index
        // among all visible group and child rows.
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
        menu.performItemClick(null, flat, 0);
    }

    @Test
    public void firstStartShowsTheBundledBookAndTheTips() {
        LibraryActivity activity = launch();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        // On a fresh install the shelf holds exactly one book, the bundled default.
        assertEquals(1, grid.getAdapter().getCount());
        MooBookItem book = (MooBookItem) grid.getAdapter().getItem(0);
        assertEquals(MooDefine.DEFAULT_BOOK_ID, book.BookID);
        assertEquals(activity.getString(R.string.DEFAULT_BOOK_TITLE), book.BookTitle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout_app_tips).getVisibility());
        // each control of the row can be brought onto a phone's screen and tapped
        ViewGroup controls = (ViewGroup) activity.findViewById(R.id.linear_library_controls);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View button = controls.getChildAt(i);
            // With immediate set to true, any scrolling parent is asked to bring the button's full
            // rectangle into view; a GONE button has no visible rectangle and is exempt from the
            // check.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            assertTrue(button.getVisibility() == View.GONE || button.getGlobalVisibleRect(new Rect()));
        }
    }

    @Test
    public void tipsStayHiddenAfterDoNotShowAgain() {
        LibraryActivity activity = launch();
        AppTipsFragment tips = (AppTipsFragment) activity.getSupportFragmentManager().findFragmentByTag("AppTipsFragment");
        // The opt-out is ticked through the fragment's own field before Skip; the relaunch below
        // checks that the choice was stored, not merely applied to this activity's views.
        tips.mCheckBox.setChecked(true);
        activity.findViewById(R.id.button_app_tips_skip).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout_app_tips).getVisibility());

        // A second launch in the same process builds a new activity, so a hidden panel here comes
        // from stored state rather than from the first activity.
        LibraryActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.frameLayout_app_tips).getVisibility());
        Fragment shown = again.getSupportFragmentManager().findFragmentByTag("AppTipsFragment");
        assertNull(shown);
    }

    @Test
    public void gridAndListSwitch() {
        LibraryActivity activity = launch();
        activity.findViewById(R.id.button_library_layout).performClick();
        ListView list = (ListView) activity.findViewById(R.id.listView_library);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gridView_library).getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.button_library_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView_library).getVisibility());
    }

    @Test
    public void sortAndFilterChangeTheShelfAndAreRemembered() throws Exception {
        LibraryActivity activity = LoginTest.logInFromLibrary();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        // newest added first
        assertEquals("[Star Picture Book, The Quiet River]", titles(grid).toString());

        ExpandableListView sort = (ExpandableListView) activity.findViewById(R.id.expandableListView_library_sort);
        activity.findViewById(R.id.button_library_sort).performClick();
        // order: recently read
        pick(sort, 2, 1);
        // Recently read moves The Quiet River ahead of the book that was added more recently.
        assertEquals("[The Quiet River, Star Picture Book]", titles(grid).toString());
        // filter: finished
        pick(sort, 1, 2);
        assertEquals("[Star Picture Book]", titles(grid).toString());

        // a new start reads the user's choices back
        MooLibraryManager.orderIndex = 0;
        MooLibraryManager.filterSectionIndex = 0;
        MooLibraryManager.filterRowIndex = 0;
        LibraryActivity again = launch();
        assertEquals("[Star Picture Book]", titles((GridView) again.findViewById(R.id.gridView_library)).toString());
        assertEquals(1, MooLibraryManager.orderIndex);
    }

    @Test
    public void documentsShelfListsTheUsersDocuments() throws Exception {
        LibraryActivity activity = LoginTest.logInFromLibrary();
        // The documents button reuses the same grid, now filled with the user's documents instead
        // of books.
        activity.findViewById(R.id.button_library_documents).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        assertEquals("[Trip Plan]", titles(grid).toString());
    }

    @Test
    public void tappingABookStartsTheReaderWithIt() throws Exception {
        final LibraryActivity activity = launch();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        // A null view and position 0 run the grid's item click listener directly, without a touch.
        grid.performItemClick(null, 0, 0);
        // the bundled book is unpacked first, off the UI thread
        Async.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // container.xml under BookFile shows that the EPUB was extracted before the reader
        // started; transBookItem is the static item the library hands to the reader.
        assertTrue(new File(activity.getFilesDir(), MooDataManager.transBookItem.BookFile + "/META-INF/container.xml").exists());
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MooDefine.DEFAULT_BOOK_ID, MooDataManager.transBookItem.BookID);
        assertTrue(MooDataManager.transBookItem.EpubFile.endsWith(MooDefine.DEFAULT_BOOK_FILE));
    }
}
