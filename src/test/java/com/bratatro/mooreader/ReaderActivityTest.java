package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.bratatro.mooreader.AsyncTasks.LoginTask;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Managers.MooUserManager;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import stubserver.BookstoreServer;

@RunWith(MooTestRunner.class)
public class ReaderActivityTest {

    static LibraryActivity library;
    static ActivityController<ReaderActivity> readerController;

    /** Launches the library, signed in as the stand-in bookstore's reader when asked, after its sync. */
    static LibraryActivity launchLibrary(boolean signedIn) throws Exception {
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (signedIn) {
            String token = LoginTask.postForm(BratatroApi.API_POST_LOGIN, "email", "reader@example.com", "password", "moo-pass-1").getString("access_token");
            library.findViewById(R.id.button_library_login).performClick();
            shadowOf(library).receiveResult(shadowOf(library).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("accessToken", token));
            Async.until(() -> shelfPosition("The Quiet River") >= 0);
        }
        return library;
    }

    static int shelfPosition(String title) {
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        for (int i = 0; shelf.getAdapter() != null && i < shelf.getAdapter().getCount(); i++) {
            if (((MooBookItem) shelf.getAdapter().getItem(i)).BookTitle.equals(title)) return i;
        }
        return -1;
    }

    /**
     * Taps a book on the shelf (a book still in the cloud is downloaded by the first tap) and starts the
     * reader with the intent the tap sent; the screen page then reports its size through the bridge.
     */
    static ReaderActivity openFromShelf(String title) throws Exception {
        ReaderActivity reader = tapBook(title);
        // the book opens on a worker thread, which then asks the screen page for its size
        final WebView screen = (WebView) reader.findViewById(R.id.webView_screen);
        Async.until(() -> shadowOf(screen).getLastLoadDataWithBaseURL() != null);
        bridge(screen).getScreen(400, 700, 0);
        ShadowLooper.idleMainLooper();
        return reader;
    }

    static Intent started;

    static ReaderActivity tapBook(String title) throws Exception {
        final GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        final int position = title == null ? 0 : shelfPosition(title);
        final MooBookItem book = (MooBookItem) shelf.getAdapter().getItem(position);
        if (title != null && !new File(library.getFilesDir(), book.EpubFile).exists()) {
            shelf.performItemClick(null, position, 0);
            Async.until(() -> new File(library.getFilesDir(), book.EpubFile).exists() && !book.isDownloading);
        }
        shelf.performItemClick(null, position, 0);
        Async.until(() -> (started = shadowOf(library).getNextStartedActivity()) != null);
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        readerController = Robolectric.buildActivity(ReaderActivity.class, started).setup();
        return readerController.get();
    }

    static ReaderActivity.WebAppInterface bridge(WebView view) {
        return (ReaderActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
    }

    static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** The chapter page reports its columns and where it starts, as its pagination script does. */
    static void paginateOpenedChapter(ReaderActivity reader) {
        WebView main = (WebView) reader.findViewById(R.id.webView_main);
        bridge(main).currentSpineInfoForTemp(2, "{\"bookmarks\":[]}", "{\"highlights\":[]}");
        bridge(main).jumpToOffset(0);
        ShadowLooper.idleMainLooper();
    }

    static String lastPageBase(ReaderActivity reader) {
        return shadowOf((WebView) reader.findViewById(R.id.webView_main)).getLastLoadDataWithBaseURL().baseUrl;
    }

    @Test
    public void tableOfContentsIsFetchedListsTheChaptersAndATapLoadsOne() throws Exception {
        launchLibrary(true);
        final ReaderActivity reader = openFromShelf("The Quiet River");
        // the page has drawn: the reader's sync starts, and a book without a table of contents fetches it
        bridge((WebView) reader.findViewById(R.id.webView_main)).webView1Done();
        final ExpandableListView toc = (ExpandableListView) reader.findViewById(R.id.expandablelist_navpoints);
        Async.until(() -> toc.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(MooEpubManager.getInstance().spineSourceList.size(), toc.getExpandableListAdapter().getGroupCount());
        paginateOpenedChapter(reader);

        toc.performItemClick(null, toc.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        ShadowLooper.idleMainLooper();
        // a chapter outside the paginated range restarts the reader there, which asks the screen again
        bridge((WebView) reader.findViewById(R.id.webView_screen)).getScreen(400, 700, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(lastPageBase(reader), lastPageBase(reader).endsWith("Text/ch1.xhtml"));

        // a link to an id in another chapter restarts the reader there; the page is given the id whole, quote and all
        WebView main = (WebView) reader.findViewById(R.id.webView_main);
        shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, MooServerManager.getInstance().localHostURL() + "Text/ch2.xhtml#it's");
        bridge((WebView) reader.findViewById(R.id.webView_screen)).getScreen(400, 700, 0);
        ShadowLooper.idleMainLooper();
        shadowOf(main).getWebViewClient().onPageFinished(main, lastPageBase(reader));
        String call = shadowOf(main).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:moo.paginationManager(") && call.endsWith(");"));
        Object options = new JSONTokener(call.substring("javascript:moo.paginationManager(".length(), call.length() - 2)).nextValue();
        assertEquals("it's", new JSONObject((String) options).getString("jump_id"));
    }

    @Test
    public void bookmarkIsAddedAndRemovedOnThePageShown() throws Exception {
        launchLibrary(false);
        ReaderActivity reader = openFromShelf(null);
        WebView main = (WebView) reader.findViewById(R.id.webView_main);
        paginateOpenedChapter(reader);
        bridge(main).webView1Done();
        bridge(main).getCurrentCFI("{\"cfi\":\"/4/2/1:0\",\"parent_cfi\":\"/4/2\",\"text\":\"歡迎使用\"}");
        ShadowLooper.idleMainLooper();
        ListView bookmarks = (ListView) reader.findViewById(R.id.listview_bookmark);

        reader.findViewById(R.id.button_bookmark).performClick();
        assertEquals(1, bookmarks.getAdapter().getCount());
        MooBookmark bookmark = (MooBookmark) bookmarks.getAdapter().getItem(0);
        assertEquals("/" + MooEpubManager.getInstance().spineCFI + "/2!/4/2/1:0", bookmark.LOCATOR_CFI);
        assertEquals(0, bookmark.LOCATOR_SPINE);

        reader.findViewById(R.id.button_bookmark).performClick();
        assertEquals(0, bookmarks.getAdapter().getCount());
    }

    @Test
    public void highlightReportedByThePageIsStoredListedAndSynced() throws Exception {
        launchLibrary(true);
        final ReaderActivity reader = openFromShelf("The Quiet River");
        WebView main = (WebView) reader.findViewById(R.id.webView_main);
        paginateOpenedChapter(reader);

        // a long press selects; the page reports the selection, the tooltip's highlight button converts it
        // (WebView hands a long press to its engine, so the reader's listener is called as the view would)
        shadowOf(main).getOnLongClickListener().onLongClick(main);
        bridge(main).getHighlightBasicInfo("{\"id\":\"moo-h1\",\"text\":\"the reeds\",\"node\":1,\"position_x\":20,\"position_y\":40}");
        ShadowLooper.idleMainLooper();
        reader.findViewById(R.id.button_tooltip_a).performClick();
        bridge(main).getHighlightCFI("/4/2,/1:0,/1:9");
        ShadowLooper.idleMainLooper();
        final ExpandableListView list = (ExpandableListView) reader.findViewById(R.id.expandablelist_highlight);
        assertTrue(MooEpubManager.getInstance().highlightParentList.contains("the reeds"));
        final int listed = list.getExpandableListAdapter().getGroupCount();

        // the page has drawn: the sync uploads the highlight, and it comes back with the bookstore's id
        bridge(main).webView1Done();
        final String url = String.format(BratatroApi.API_GET_HIGHLIGHTS, "8001", MooUserManager.AccessToken);
        Async.until(() -> get(url).contains("/6/4!/4/2,/1:0,/1:9"));
        Async.until(() -> {
            for (MooHighLights h : MooEpubManager.getInstance().highLightList)
                if (h.CONTENT.equals("the reeds") && !h.HILITE_ID.equals("moo-h1") && h.UPDATE_MARK == 0) return true;
            return false;
        });
        // the list shows it and the highlight the bookstore had for this reading; the page is given both
        assertEquals(listed + 1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(MooEpubManager.getInstance().highLightList.size(), MooEpubManager.getInstance().highlightCFIList.size());
        // it had no note, none was sent, and none comes back
        assertTrue(get(url), !get(url).contains("\"annotation\":\"null\""));
        for (MooHighLights h : MooEpubManager.getInstance().highLightList)
            if (h.CONTENT.equals("the reeds")) assertEquals("null", h.ANNOTATION);
    }

    @Test
    public void settingsPersistAcrossAReopen() throws Exception {
        launchLibrary(false);
        ReaderActivity reader = openFromShelf(null);
        MooReaderManager settings = MooReaderManager.getInstance();
        int fontSize = settings.readerFontSize;
        reader.findViewById(R.id.button_e).performClick();
        reader.findViewById(R.id.button_pop_c).performClick();
        reader.findViewById(R.id.button_pop_k).performClick();
        reader.findViewById(R.id.button_pop_k).performClick();
        reader.findViewById(R.id.textView_pop_size_down).performClick();
        reader.findViewById(R.id.button_pop_f).performClick();
        reader.findViewById(R.id.button_pop_h).performClick();
        readerController.pause().stop().destroy();

        // a new process would start from nothing: only what the reader stored comes back
        settings.readerTheme = 0;
        settings.readerFontSize = 0;
        settings.readerLayout = 0;
        openFromShelf(null);
        assertEquals(MooDefine.THEME_NIGHT, settings.readerTheme);
        assertEquals(fontSize + 10, settings.readerFontSize);
        assertEquals(MooDefine.LAYOUT_SCROLL, settings.readerLayout);
    }

    @Test
    public void finishingAndRatingTheBookReachesTheBookstore() throws Exception {
        launchLibrary(true);
        ReaderActivity reader = openFromShelf("The Quiet River");
        // the finish pages: finished, four stars and a closing remark, sent
        reader.findViewById(R.id.button_finish).performClick();
        reader.findViewById(R.id.button_star4).performClick();
        ((EditText) reader.findViewById(R.id.editText_closing_remark)).setText("A calm read");
        reader.findViewById(R.id.button_finish2_send).performClick();
        // the user's first reading (8001) is this book's
        final String url = String.format(BratatroApi.API_GET_READINGS, MooUserManager.AccessToken);
        Async.until(() -> {
            JSONObject reading = new JSONObject(get(url)).getJSONArray("items").getJSONObject(0).getJSONObject("reading");
            return reading.getString("state").equals("finished") && reading.getInt("rating") == 4
                    && reading.getString("closing_remark").equals("A calm read") && !reading.getString("ended_at").isEmpty();
        });
    }

    @Test
    public void feedbackWithoutContentIsRefusedThenSent() throws Exception {
        launchLibrary(false);
        ReaderActivity reader = openFromShelf(null);
        ((EditText) reader.findViewById(R.id.editText_feedback_title)).setText("Page turn");
        ((EditText) reader.findViewById(R.id.editText_feedback_email)).setText("reader@example.com");
        reader.findViewById(R.id.button_feedback_b).performClick();
        reader.findViewById(R.id.button_feedback_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(reader.getString(R.string.HINT_FEEDBACK_EMPTY_COMMENT),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Thread.sleep(200);
        assertTrue(BookstoreServer.feedback().isEmpty());

        ((EditText) reader.findViewById(R.id.editText_feedback_content)).setText("Pages turn twice");
        reader.findViewById(R.id.button_feedback_send).performClick();
        Async.until(() -> reader.getString(R.string.HINT_FEEDBACK_SUBMITTED).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = BookstoreServer.feedback().get(0);
        assertEquals("FLOW", sent.get("type"));
        assertEquals("Pages turn twice", sent.get("content"));
        assertEquals(MooDefine.DEFAULT_BOOK_ID, sent.get("book_id"));
    }

    @Test
    public void bookWhoseKeyWasLostReturnsMessageOneToTheLibrary() throws Exception {
        launchLibrary(true);
        final MooBookItem book = (MooBookItem) ((GridView) library.findViewById(R.id.gridView_library)).getAdapter().getItem(shelfPosition("The Quiet River"));
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        shelf.performItemClick(null, shelfPosition("The Quiet River"), 0);
        Async.until(() -> new File(library.getFilesDir(), book.EpubFile).exists() && !book.isDownloading);
        // the device's key pair is lost: the book's key, wrapped for it, can't be opened
        library.getSharedPreferences("com.bratatro." + MooUserManager.UserId, 0).edit().clear().commit();

        final ReaderActivity reader = tapBook("The Quiet River");
        Async.until(reader::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(MooDefine.MESSAGE_KEYPAIR_LOST, shadowOf(reader).getResultIntent().getIntExtra("message", 0));
        shadowOf(library).receiveResult(started, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertTrue(!new File(library.getFilesDir(), book.EpubFile).exists());
    }

    @Test
    public void downloadedBookOpensDecryptedAndItsFirstChapterIsServed() throws Exception {
        launchLibrary(true);
        ReaderActivity reader = openFromShelf("The Quiet River");
        String server = MooServerManager.getInstance().localHostURL();
        // it opens where the reading was left, epubcfi(/6/4!...): the second chapter
        assertEquals(server + "Text/ch2.xhtml", lastPageBase(reader));
        String page = shadowOf((WebView) reader.findViewById(R.id.webView_main)).getLastLoadDataWithBaseURL().data;
        String served = get(server + "Text/ch2.xhtml");
        assertTrue(served, served.contains("<h1>") && served.contains("</html>"));
        assertTrue(page.contains(served.substring(served.indexOf("<h1>"), served.indexOf("</body>"))));

        // the local server's memory cache gives back what it keeps, and a chapter that doesn't decrypt hands its task nothing
        MooServerManager localServer = MooServerManager.getInstance();
        localServer.addToMemoryCache("Text/ch2.xhtml", new ByteArrayInputStream(served.getBytes("UTF-8")));
        assertEquals(served, new String(localServer.readBytes(localServer.getFromMemCache("Text/ch2.xhtml")), "UTF-8"));
        final InputStream[] decrypted = {new ByteArrayInputStream(new byte[0])};
        localServer.new mooSimpleServerDecryptTask((stream, mediaType) -> decrypted[0] = stream)
                .execute(new ByteArrayInputStream(new byte[40]), "application/xhtml+xml");
        Async.until(() -> decrypted[0] == null);
    }

    @Test
    public void fixedLayoutBookOpensInThePagerWithItsPagesServed() throws Exception {
        launchLibrary(true);
        ReaderActivity reader = openFromShelf("Star Picture Book");
        CustomTouchViewPager pager = (CustomTouchViewPager) reader.findViewById(R.id.viewPager_fixed_layout);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // a page per spine and the finish page
        assertEquals(MooEpubManager.getInstance().spineSourceList.size() + 1, pager.getAdapter().getCount());
        String served = get(MooServerManager.getInstance().localHostURL() + MooEpubManager.getInstance().spineSourceList.get(0).href);
        assertTrue(served, served.contains("<body>") && served.contains("viewport"));
        // the pager's page holds the page scripts; once it has loaded, the reader fills it with its spine, decrypted
        WebView page = (WebView) pager.findViewWithTag("WebView" + pager.getCurrentItem());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(MooDefine.JAVASCRIPT));
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        String title = served.substring(served.indexOf("<title>") + 7, served.indexOf("</title>"));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:appendSpine("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains(title));

        // the page's script opens an audio clip and closes it; the reader is left, then left again while one plays
        bridge(page).getUrl("Audio/clip.mp3", "Clip");
        bridge(page).getUrl("Audio/clip.mp3", "Clip");
        ShadowLooper.idleMainLooper();
        readerController.pause().resume();
        bridge(page).getUrl("Audio/clip.mp3", "Clip");
        readerController.pause();
        ShadowLooper.idleMainLooper();
        readerController.resume().pause();

        // pages turned to the end and back: the pages let go take their listeners off the pager
        java.util.List<?> listeners = ReflectionHelpers.getField(pager, "mOnPageChangeListeners");
        int listening = listeners.size();
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        pager.setCurrentItem(0, false);
        assertEquals(listening, listeners.size());
    }

    @Test
    public void bundledBookOpensFromTheLibraryAndItsFirstChapterIsServed() throws Exception {
        launchLibrary(false);
        ReaderActivity reader = openFromShelf(null);
        WebView main = (WebView) reader.findViewById(R.id.webView_main);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(main).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        String server = MooServerManager.getInstance().localHostURL();
        assertEquals(server + "Text/chapter1.xhtml", page.baseUrl);
        assertTrue(page.data.contains(MooDefine.JAVASCRIPT));
        String served = get(server + "Text/chapter1.xhtml");
        assertTrue(served, served.contains("</html>"));
        assertTrue(page.data.contains(served.substring(served.indexOf("<body"), served.indexOf("</body>"))));

        // the bars stand as rows: the header's buttons side by side at the top, the footer's at the bottom,
        // under the seek bar across the footer's width
        int[] a = new int[2], c = new int[2], d = new int[2], f = new int[2];
        reader.findViewById(R.id.button_a).getLocationInWindow(a);
        reader.findViewById(R.id.button_c).getLocationInWindow(c);
        reader.findViewById(R.id.button_d).getLocationInWindow(d);
        reader.findViewById(R.id.button_f).getLocationInWindow(f);
        assertTrue(a[1] == c[1] && a[0] < c[0] && d[1] == f[1] && d[0] < f[0] && a[1] < d[1] - main.getHeight() / 2);
        assertEquals(reader.findViewById(R.id.include_reader_function_footer).getWidth(), reader.findViewById(R.id.seekBar_pagination).getWidth());

        // the page has drawn: its contents are fetched, the three chapters its toc.ncx lists
        bridge(main).webView1Done();
        final ExpandableListView toc = (ExpandableListView) reader.findViewById(R.id.expandablelist_navpoints);
        Async.until(() -> toc.getExpandableListAdapter().getGroupCount() == 3);
    }
}
