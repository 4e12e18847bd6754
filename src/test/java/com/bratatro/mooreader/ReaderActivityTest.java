package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(MooTestRunner.class)
public class ReaderActivityTest {

    /** Taps the first book of the library's shelf and starts the reader with the intent the tap sent. */
    static ReaderActivity openFirstBookFromLibrary() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        shelf.performItemClick(null, 0, 0);
        // the library unpacks the book off the UI thread before it starts the reader
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            started = shadowOf(library).getNextStartedActivity();
        }
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, started).setup().get();
        // the book opens on a worker thread, which then posts bookDidOpen to the main thread
        long end = System.currentTimeMillis() + 20000;
        WebView screen = (WebView) reader.findViewById(R.id.webView_screen);
        while (shadowOf(screen).getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("the reader asks its screen page for the size", shadowOf(screen).getLastLoadDataWithBaseURL());
        // the screen page answers through the bridge, as its getScreen script does
        bridge(screen).getScreen(400, 700, 0);
        ShadowLooper.idleMainLooper();
        return reader;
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
    public void tableOfContentsListsTheChaptersAndATapLoadsOne() throws Exception {
        // the book's table of contents as the TOC download stores it
        MooBookItem book = new MooBookItem();
        book.BookID = MooDefine.DEFAULT_BOOK_ID;
        MooLibraryManager.getInstance().initMooLibraryManager(RuntimeEnvironment.getApplication());
        MooLibraryManager.getInstance().parseGetNavPoints(book, "{\"navPoint\":["
                + "{\"section\":\"n1\",\"label\":\"歡迎使用\",\"playOrder\":\"1\",\"src\":\"Text/chapter1.xhtml\"},"
                + "{\"section\":\"n2\",\"label\":\"翻頁\",\"playOrder\":\"2\",\"src\":\"Text/chapter2.xhtml\"},"
                + "{\"section\":\"n3\",\"label\":\"書籤與劃線\",\"playOrder\":\"3\",\"src\":\"Text/chapter3.xhtml\"}]}");
        ReaderActivity reader = openFirstBookFromLibrary();
        paginateOpenedChapter(reader);

        ExpandableListView toc = (ExpandableListView) reader.findViewById(R.id.expandablelist_navpoints);
        assertEquals(3, toc.getExpandableListAdapter().getGroupCount());
        assertEquals("翻頁", toc.getExpandableListAdapter().getGroup(1));
        toc.performItemClick(null, toc.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        ShadowLooper.idleMainLooper();
        // a chapter outside the paginated range restarts the reader there, which asks the screen again
        bridge((WebView) reader.findViewById(R.id.webView_screen)).getScreen(400, 700, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(lastPageBase(reader), lastPageBase(reader).endsWith("Text/chapter2.xhtml"));
    }

    @Test
    public void bundledBookOpensFromTheLibraryAndItsFirstChapterIsServed() throws Exception {
        ReaderActivity reader = openFirstBookFromLibrary();
        WebView main = (WebView) reader.findViewById(R.id.webView_main);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(main).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        String server = MooServerManager.getInstance().localHostURL();
        assertEquals(server + "Text/chapter1.xhtml", page.baseUrl);
        assertTrue(page.data.contains(MooDefine.JAVASCRIPT));
        String served = get(server + "Text/chapter1.xhtml");
        assertTrue(served, served.contains("</html>"));
        assertTrue(page.data.contains(served.substring(served.indexOf("<body"), served.indexOf("</body>"))));
    }
}
