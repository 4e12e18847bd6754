package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.bratatro.mooreader.DataBaseTables.DBConstants_USER_DOCUMENTS;
import com.bratatro.mooreader.Data.DocumentAllData;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.google.gson.Gson;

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
        MooLibraryManager.gridOrList = MooDefine.LIBRARY_GRID;
    }

    /** Starts the activity that the launcher intent of the manifest names. */
    private LibraryActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LibraryActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static List<String> titles(AdapterView<?> shelf) {
        List<String> titles = new ArrayList<String>();
        Adapter adapter = shelf.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MooBookItem) adapter.getItem(i)).BookTitle);
        }
        return titles;
    }

    private static String book(String id, String title, String itemId, String state, String positionUpdatedAt) {
        return "{\"action\":\"download\",\"tags\":\"\",\"library_item\":{\"id\":" + itemId + ",\"file_size\":1000,"
                + "\"book\":{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"author\":\"A\",\"publisher\":\"P\","
                + "\"permalink\":\"p\",\"permalink_url\":\"u\",\"cover_url\":\"http://127.0.0.1:1/none.png\",\"18x\":false},"
                + "\"reading\":{\"id\":" + itemId + ",\"state\":\"" + state + "\",\"private\":false,\"started_at\":\"2026-01-01\","
                + "\"touched_at\":\"x\",\"ended_at\":\"x\",\"duration\":0,\"progress\":0.5,\"permalink_url\":\"r\","
                + "\"comments_count\":0,\"highlights_count\":0,\"position\":0,\"position_updated_at\":\"" + positionUpdatedAt + "\","
                + "\"location\":\"\",\"rating\":0}}}";
    }

    /** Taps a row of the sort and filter menu. */
    private static void pick(ExpandableListView menu, int group, int row) {
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            menu.expandGroup(i);
        }
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
        menu.performItemClick(null, flat, 0);
    }

    /** A logged-in user with three books, stored by the given parsers as a sync does. */
    private void logInWithThreeBooks() {
        MooSystemManager.getInstance().initMooSystemManager(context);
        MooLibraryManager library = MooLibraryManager.getInstance();
        library.initMooLibraryManager(context);
        MooUserManager.setAccessToken("token");
        MooUserManager.getInstance().parseMeFromJSON("{\"status\":200,\"user\":{\"id\":\"u1\",\"username\":\"reader\"}}");
        library.loadCurrentUser();
        library.insertUserLibraryOption();
        library.parseUserLibraryItemFromJSON("{\"status\":200,\"items\":["
                + book("b1", "Old finished", "1", "finished", "2026-01-03") + ","
                + book("b2", "Middle reading", "2", "reading", "2026-01-01") + ","
                + book("b3", "New reading", "3", "reading", "2026-01-02") + "]}");
    }

    @Test
    public void firstStartShowsTheBundledBookAndTheTips() {
        LibraryActivity activity = launch();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        assertEquals(1, grid.getAdapter().getCount());
        MooBookItem book = (MooBookItem) grid.getAdapter().getItem(0);
        assertEquals(MooDefine.DEFAULT_BOOK_ID, book.BookID);
        assertEquals(activity.getString(R.string.DEFAULT_BOOK_TITLE), book.BookTitle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout_app_tips).getVisibility());
        // each control of the row can be brought onto a phone's screen and tapped
        ViewGroup controls = (ViewGroup) activity.findViewById(R.id.linear_library_controls);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View button = controls.getChildAt(i);
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            assertTrue(button.getVisibility() == View.GONE || button.getGlobalVisibleRect(new Rect()));
        }
    }

    @Test
    public void tipsStayHiddenAfterDoNotShowAgain() {
        LibraryActivity activity = launch();
        AppTipsFragment tips = (AppTipsFragment) activity.getSupportFragmentManager().findFragmentByTag("AppTipsFragment");
        tips.mCheckBox.setChecked(true);
        activity.findViewById(R.id.button_app_tips_skip).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout_app_tips).getVisibility());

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
    public void sortAndFilterChangeTheShelfAndAreRemembered() {
        logInWithThreeBooks();
        LibraryActivity activity = launch();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        // newest added first
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("New reading", titles(grid).get(0));

        ExpandableListView sort = (ExpandableListView) activity.findViewById(R.id.expandableListView_library_sort);
        activity.findViewById(R.id.button_library_sort).performClick();
        // order: recently read
        pick(sort, 2, 1);
        assertEquals("Old finished", titles(grid).get(0));
        // filter: reading
        pick(sort, 1, 1);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("New reading", titles(grid).get(0));

        // a new start reads the choices back
        MooLibraryManager.orderIndex = 0;
        MooLibraryManager.filterSectionIndex = 0;
        MooLibraryManager.filterRowIndex = 0;
        LibraryActivity again = launch();
        List<String> shown = titles((GridView) again.findViewById(R.id.gridView_library));
        assertEquals(2, shown.size());
        assertEquals("New reading", shown.get(0));
        assertFalse(shown.contains("Old finished"));
    }

    @Test
    public void documentsShelfListsTheUsersDocuments() {
        logInWithThreeBooks();
        DocumentAllData documents = new Gson().fromJson("{\"status\":200,\"items\":[{\"tags\":\"\",\"action\":\"download\","
                + "\"library_item\":{\"id\":7,\"file_size\":10,\"book\":{\"id\":\"d1\",\"title\":\"My notes\",\"author\":\"me\"}}}]}",
                DocumentAllData.class);
        for (DocumentAllData.ItemsBean item : documents.getItems()) {
            DBConstants_USER_DOCUMENTS.insert(new DBHelper(context).getWritableDatabase(), "u1", item);
        }
        LibraryActivity activity = launch();
        activity.findViewById(R.id.button_library_documents).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("My notes", titles(grid).get(0));
    }

    @Test
    public void tappingABookStartsTheReaderWithIt() throws Exception {
        final LibraryActivity activity = launch();
        GridView grid = (GridView) activity.findViewById(R.id.gridView_library);
        grid.performItemClick(null, 0, 0);
        // the bundled book is unpacked first, off the UI thread
        Async.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(new File(activity.getFilesDir(), MooDataManager.transBookItem.BookFile + "/META-INF/container.xml").exists());
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MooDefine.DEFAULT_BOOK_ID, MooDataManager.transBookItem.BookID);
        assertTrue(MooDataManager.transBookItem.EpubFile.endsWith(MooDefine.DEFAULT_BOOK_FILE));
    }
}
