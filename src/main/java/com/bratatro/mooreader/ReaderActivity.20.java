package com.bratatro.mooreader;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading activity that drives several WebViews: the main page view, a second view, a pagination
 * view and a temp view. Each loader builds a JSON settings object, loads the spine through
 * readerManager and, once the page finishes, passes that JSON to moo.paginationManager.
 */
public class ReaderActivity extends AppCompatActivity
        implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {
    private ObservableWebView mWebView1;
    private MooBookItem currentBook = new MooBookItem();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    private int currentSpine = 0;
    private int spineCountForPagination = 0;
    private int spineCountForTemp = 0;
    private String CFIPath = "";
    private String IdPath = "";
    private int pageStartPosition = 0;
    private Boolean paginationDone = false;
    private Boolean forceStopPagination = false;
    private Boolean webViewOnClick = false;

    public void scrollWebView(int spine, int scrollMode, Object scrollPosition) {
        // The previous client holds the previous call's JSON, so it is detached before the page is
        // reset and the view hidden. The new client set further down takes over.
        mWebView1.setWebViewClient(null);
        // Only below API 21 is the page first cleared to about:blank. On 21 and up, the spine load
        // replaces the content directly.
        if (Build.VERSION.SDK_INT < 21) {
            mWebView1.loadUrl("about:blank");
        }
        // Nothing in this method makes the view visible again.
        mWebView1.setVisibility(View.INVISIBLE);
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArrayBookmarksEmpty = new JSONArray();
        JSONArray jsonArrayHighlights = new JSONArray();
        JSONArray jsonArrayBookmarks = new JSONArray();

        try {
            jsonObj.put("device", device(ReaderActivity.this));
            jsonObj.put("page_start_position", pageStartPosition);
            jsonObj.put("font_size", readerManager.readerFontSize);
            jsonObj.put("reader_layout", readerManager.readerLayout);
            jsonObj.put("function_mode", scrollMode);
            // The same scrollPosition goes out as offset, jump_cfi and jump_id. Because it is an
            // Object, it may be a number or a string. org.json's put with a null value removes the
            // key, so a null position leaves all three keys out.
            jsonObj.put("offset", scrollPosition);
            jsonObj.put("theme", readerManager.readerTheme);
            jsonObj.put("get_cfi", true);
            jsonObj.put("jump_cfi", scrollPosition);
            jsonObj.put("jump_id", scrollPosition);
            //add bookmark
            for (MooCFI tempItem : currentBook.bookmarkCFIList) {
                if (tempItem.spine == spine) {
                    {
                        //add Bookmark CFI
                        JSONObject jsonBookmarkObj = new JSONObject();
                        jsonBookmarkObj.put("id", tempItem.CFI_ID);
                        jsonBookmarkObj.put("cfi", tempItem.CFI);
                        jsonArrayBookmarks.put(jsonBookmarkObj);
                    }
                }
            }
            jsonObj.put("bookmarks", jsonArrayBookmarks);
            //add highlight
            for (MooCFI tempItem : currentBook.highlightCFIList) {
                if (tempItem.spine == spine) {
                    {
                        //add highlight CFI
                        JSONObject jsonHighlightObj = new JSONObject();
                        jsonHighlightObj.put("id", tempItem.CFI_ID);
                        jsonHighlightObj.put("cfi", tempItem.CFI);
                        jsonHighlightObj.put("parent_cfi", tempItem.highlightParent);
                        jsonHighlightObj.put("start_cfi", tempItem.highlightStart);
                        jsonHighlightObj.put("end_cfi", tempItem.highlightEnd);
                        jsonArrayHighlights.put(jsonHighlightObj);
                    }
                }
            }
            jsonObj.put("highlights", jsonArrayHighlights);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Below API 18, a scroll requested through readerManager is applied after the WebView
        // draws a new picture, not here.
        if (Build.VERSION.SDK_INT < 18) {
            mWebView1.setPictureListener(new WebView.PictureListener() {
                @Override
                public void onNewPicture(WebView webView, Picture picture) {
                    if (readerManager.webviewNeedScroll == true) {
                        Log.d("maina", "WebView Done:::Scroll To:::" + readerManager.webviewScrollPosition);
                        // Every new picture posts another runnable, and the flag is checked again
                        // when it runs 500 ms later. Only the first one to run scrolls. Resetting
                        // the position and the flag keeps later pictures from scrolling again.
                        final Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (readerManager.webviewNeedScroll == true) {
                                    mWebView1.scrollTo(0, readerManager.webviewScrollPosition);
                                    readerManager.webviewScrollPosition = 0;
                                    readerManager.webviewNeedScroll = false;
                                }
                            }
                        };
                        handler.postDelayed(r, 500);
                    }
                }
            });
        }
        // Built once per call and captured by the client below, so every page that finishes
        // through that client receives the same settings.
        final String jsonString = jsonObj.toString();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Main Scroll JSON][" + spine + "]" + jsonString);
        }

        //jsonString配合javascript的paginationManager來處理電子書內容的調整
        mWebView1.setWebViewClient(new WebViewClient() {
            //網頁載入中
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "[URL]" + url);
                }
                // The local server prefix is cut off first, so the tests below see only the
                // remaining path.
                if (url.contains(serverManager.localHostURL())) {
                    url = url.replace(serverManager.localHostURL(), "");
                }

                webViewOnClick = true;
                // contains("http") matches anywhere in the URL and is tested before the
                // extensions. Any such URL goes to openUrlAlert rather than jumpToSpine.
                if (url.contains("http")) {//external link
                    openUrlAlert(url);
                } else if (url.contains(".xhtml") || url.contains(".html") || url.contains(".xml") || url.contains(".htm")) {//spine
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Spine File]" + url);
                    }
                    jumpToSpine(url);
                }
                // Returning true for every URL means the WebView never navigates by itself. A URL
                // matching neither branch is dropped, yet webViewOnClick is still set.
                return true;
            }

            //網頁加載完成
            @Override
            public void onPageFinished(WebView view, String url) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "[Href]" + url);
                }
                Log.d("ReaderActivity", "START!!!!");
                mWebView1.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");
            }

            //網頁加載開始
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "<a>" + url);
                }
            }

        });

        readerManager.loadBookSpine(mWebView1, spine);
    }

    private WebView mWebView2;

    /**
     * Loads a spine into the second WebView with layout code 3 fixed, no bookmarks, no jump target
     * and get_cfi off. Only the spine's highlights are passed.
     */
    public void secondWebView(int spine, int scrollMode, Object scrollPosition) {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Second Webview");
        }

        // Same detach, reset and hide sequence as in scrollWebView.
        mWebView2.setWebViewClient(null);
        if (Build.VERSION.SDK_INT < 21) {
            mWebView2.loadUrl("about:blank");
        }
        mWebView2.setVisibility(View.INVISIBLE);
        JSONArray jsonArrayBookmarksEmpty = new JSONArray();
        JSONObject jsonObj2 = new JSONObject();
        JSONArray jsonArrayHighlights = new JSONArray();

        try {
            jsonObj2.put("device", device(ReaderActivity.this));
            jsonObj2.put("page_start_position", pageStartPosition);
            jsonObj2.put("font_size", readerManager.readerFontSize);
            jsonObj2.put("reader_layout", 3);
            jsonObj2.put("function_mode", scrollMode);
            jsonObj2.put("offset", scrollPosition);
            jsonObj2.put("theme", readerManager.readerTheme);
            jsonObj2.put("get_cfi", false);
            jsonObj2.put("bookmarks", jsonArrayBookmarksEmpty);
            jsonObj2.put("jump_cfi", "");
            jsonObj2.put("jump_id", "");

            //add highlight
            for (MooCFI tempItem : currentBook.highlightCFIList) {
                if (tempItem.spine == spine) {
                    {
                        //add highlight CFI
                        JSONObject jsonHighlightObj = new JSONObject();
                        jsonHighlightObj.put("id", tempItem.CFI_ID);
                        jsonHighlightObj.put("cfi", tempItem.CFI);
                        jsonHighlightObj.put("parent_cfi", tempItem.highlightParent);
                        jsonHighlightObj.put("start_cfi", tempItem.highlightStart);
                        jsonHighlightObj.put("end_cfi", tempItem.highlightEnd);
                        jsonArrayHighlights.put(jsonHighlightObj);
                    }
                }
            }
            jsonObj2.put("highlights", jsonArrayHighlights);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObj2.toString();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Second JSON][" + spine + "]" + jsonString);
        }

        mWebView2.setWebViewClient(new WebViewClient() {
            //網頁載入中
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "[URL2]" + url);
                }
                if (url.contains(serverManager.localHostURL())) {
                    url = url.replace(serverManager.localHostURL(), "");
                }

                webViewOnClick = true;
                if (url.contains("http")) {//external link
                    openUrlAlert(url);
                } else if (url.contains(".xhtml") || url.contains(".html") || url.contains(".xml") || url.contains(".htm")) {//spine
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Spine File]" + url);
                    }
                    jumpToSpine(url);
                }
                return true;
            }

            //網頁加載完成
            @Override
            public void onPageFinished(WebView view, String url) {

                mWebView2.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");

            }

            //網頁加載開始
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "[Href2]" + url);
                }
            }

        });

        readerManager.loadBookSpine(mWebView2, spine);
    }

    private WebView mWebViewPage;

    /**
     * Bookmarks and highlights here are filtered by spineCountForPagination, not by the spine
     * argument. continuePaginationIfNeed passes that same field, so on that path the two agree.
     * Highlights carry only id and cfi.
     */
    public void paginationWebView(int spine, int functionMode, int offset) {

        // on a phone with orientation 0, layout 1 falls back to layout 0
        if (!isTablet(getApplicationContext()) && getOrientation() == 0)
            if (readerManager.readerLayout == 1)
                readerManager.readerLayout = 0;

        JSONObject jsonObj = new JSONObject();

        JSONArray jsonArrayBookmarks = new JSONArray();
        JSONArray jsonArrayHighlights = new JSONArray();

        // Layout 0 maps to code 0 and layout 1 to code 3. Any other value falls back to 0.
        int layout_switch = 0;
        if (readerManager.readerLayout == 0)
            layout_switch = 0;
        else if (readerManager.readerLayout == 1)
            layout_switch = 3;

        try {
            jsonObj.put("device", device(ReaderActivity.this));
            jsonObj.put("page_start_position", pageStartPosition);
            jsonObj.put("font_size", readerManager.readerFontSize);
            jsonObj.put("reader_layout", layout_switch);
            jsonObj.put("function_mode", functionMode);
            jsonObj.put("offset", offset);
            jsonObj.put("theme", readerManager.readerTheme);
            jsonObj.put("get_cfi", false);
            jsonObj.put("jump_cfi", "");
            jsonObj.put("jump_id", "");

            //add bookmark
            for (MooCFI tempItem : currentBook.bookmarkCFIList) {
                if (tempItem.spine == spineCountForPagination) {
                    {
                        //add Bookmark CFI
                        JSONObject jsonBookmarkObj = new JSONObject();
                        jsonBookmarkObj.put("id", tempItem.CFI_ID);
                        jsonBookmarkObj.put("cfi", tempItem.CFI);
                        jsonArrayBookmarks.put(jsonBookmarkObj);
                    }
                }
            }
            jsonObj.put("bookmarks", jsonArrayBookmarks);

            //add highlight
            for (MooCFI tempItem : currentBook.highlightCFIList) {
                if (tempItem.spine == spineCountForPagination) {
                    //add highlight CFI
                    JSONObject jsonHighlightObj = new JSONObject();
                    jsonHighlightObj.put("id", tempItem.CFI_ID);
                    jsonHighlightObj.put("cfi", tempItem.CFI);
                    jsonArrayHighlights.put(jsonHighlightObj);
                }
            }

            jsonObj.put("highlights", jsonArrayHighlights);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObj.toString();

        mWebViewPage.setWebViewClient(
                new WebViewClient() {
                    //網頁加載完成
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        mWebViewPage.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");
                    }
                }
        );
        readerManager.loadBookSpine(mWebViewPage, spine);
    }

    private WebView mWebViewTemp;

    /**
     * Unlike paginationWebView, this skips the phone orientation fallback and reads
     * readerManager.readerLayout as it stands. Bookmarks and highlights are filtered by
     * spineCountForTemp.
     */
    public void tempPaginationWebView(final int spine, int functionMode, int offset) {

        JSONObject jsonObj = new JSONObject();

        JSONArray jsonArrayBookmarks = new JSONArray();

        JSONArray jsonArrayHighlights = new JSONArray();

        int layout_switch = 0;
        if (readerManager.readerLayout == 0)
            layout_switch = 0;
        else if (readerManager.readerLayout == 1)
            layout_switch = 3;

        try {
            jsonObj.put("device", device(ReaderActivity.this));
            jsonObj.put("page_start_position", pageStartPosition);
            jsonObj.put("font_size", readerManager.readerFontSize);
            jsonObj.put("reader_layout", layout_switch);
            jsonObj.put("function_mode", functionMode);
            jsonObj.put("offset", offset);
            jsonObj.put("theme", readerManager.readerTheme);
            jsonObj.put("get_cfi", false);

            //add bookmark
            for (MooCFI tempItem : currentBook.bookmarkCFIList) {
                if (tempItem.spine == spineCountForTemp) {
                    {
                        //add Bookmark CFI
                        JSONObject jsonBookmarkObj = new JSONObject();
                        jsonBookmarkObj.put("id", tempItem.CFI_ID);
                        jsonBookmarkObj.put("cfi", tempItem.CFI);
                        jsonArrayBookmarks.put(jsonBookmarkObj);
                    }
                }
            }
            jsonObj.put("bookmarks", jsonArrayBookmarks);

            //add highlight
            for (MooCFI tempItem : currentBook.highlightCFIList) {
                if (tempItem.spine == spineCountForTemp) {
                    //add highlight CFI
                    JSONObject jsonHighlightObj = new JSONObject();
                    jsonHighlightObj.put("id", tempItem.CFI_ID);
                    jsonHighlightObj.put("cfi", tempItem.CFI);
                    jsonArrayHighlights.put(jsonHighlightObj);
                }
            }
            jsonObj.put("highlights", jsonArrayHighlights);

            // A jump target is sent only when loading the current spine and the stored path is
            // non-empty. Because the check is equals(""), CFIPath and IdPath must never be null.
            if (spine == currentSpine) {
                if (!CFIPath.equals("")) {
                    jsonObj.put("jump_cfi", CFIPath);
                } else {
                    jsonObj.put("jump_cfi", "");
                }
            } else {
                jsonObj.put("jump_cfi", "");
            }

            if (spine == currentSpine) {
                if (!IdPath.equals("")) {
                    jsonObj.put("jump_id", IdPath);
                } else {
                    jsonObj.put("jump_id", "");
                }
            } else {
                jsonObj.put("jump_id", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObj.toString();

        mWebViewTemp.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        mWebViewTemp.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");
                    }
                }
        );

        readerManager.loadBookSpine(mWebViewTemp, spine);
    }

    /**
     * Loads the spine into the temp WebView only when there is something to locate on it: a
     * bookmark on this spine, or a stored CFIPath when it is the current spine. Otherwise it calls
     * startByPagination without loading anything.
     */
    public void tempWebViewForGettingAllCFI(final int spine, int functionMode, int offset) {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "->tempWebViewForGettingAllCFI()");
        }
        // on a phone with orientation 0, layout 1 falls back to layout 0
        if (!isTablet(getApplicationContext()) && getOrientation() == 0)
            if (readerManager.readerLayout == 1)
                readerManager.readerLayout = 0;

        Boolean hasBookmark = false;
        // hasHighlight is never set to true here. Highlights therefore always go out as an empty
        // array, and the branch below depends on bookmarks and CFIPath only.
        Boolean hasHighlight = false;
        Boolean hasCFIPath = false;
        //check if this spine has bookmark
        for (MooCFI tempItem : currentBook.bookmarkCFIList) {
            if (tempItem.spine == spine) {
                hasBookmark = true;
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "has bookmark/ " + tempItem.spine);
                }
                // One match is enough to decide. The full list is walked again below when building
                // the JSON.
                break;
            }
        }

        if (spine == currentSpine) {
            if (!CFIPath.equals("")) {
                hasCFIPath = true;
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "has cfi - " +CFIPath+" - "+currentSpine);
                }
            } else
                hasCFIPath = false;
        } else
            hasCFIPath = false;

        if (hasBookmark == false && hasCFIPath == false && hasHighlight == false) {
            startByPagination();
        } else {
            JSONObject jsonObj = new JSONObject();
            JSONArray jsonArrayBookmarks = new JSONArray();
            JSONArray jsonArrayHighlights = new JSONArray();

            int layout_switch = 0;
            if (readerManager.readerLayout == 0)
                layout_switch = 0;
            else if (readerManager.readerLayout == 1)
                layout_switch = 3;

            try {
                jsonObj.put("device", device(ReaderActivity.this));
                jsonObj.put("page_start_position", pageStartPosition);
                jsonObj.put("font_size", readerManager.readerFontSize);
                jsonObj.put("reader_layout", layout_switch);
                jsonObj.put("function_mode", functionMode);
                jsonObj.put("offset", offset);
                jsonObj.put("theme", readerManager.readerTheme);
                jsonObj.put("get_cfi", false);
                jsonObj.put("jump_id", "");
                //add bookmark
                if (hasBookmark) {
                    for (MooCFI tempItem : currentBook.bookmarkCFIList) {
                        if (tempItem.spine == spine) {
                            {
                                //add Bookmark CFI
                                JSONObject jsonBookmarkObj = new JSONObject();
                                jsonBookmarkObj.put("id", tempItem.CFI_ID);
                                jsonBookmarkObj.put("cfi", tempItem.CFI);
                                jsonArrayBookmarks.put(jsonBookmarkObj);
                            }
                        }
                    }
                }
                jsonObj.put("bookmarks", jsonArrayBookmarks);

                //add highlight
                if (hasHighlight) {
                    for (MooCFI tempItem : currentBook.highlightCFIList) {
                        if (tempItem.spine == spineCountForTemp) {
                            //add highlight CFI
                            JSONObject jsonHighlightObj = new JSONObject();
                            jsonHighlightObj.put("id", tempItem.CFI_ID);
                            jsonHighlightObj.put("cfi", tempItem.CFI);
                            jsonArrayHighlights.put(jsonHighlightObj);
                        }
                    }
                }
                jsonObj.put("highlights", jsonArrayHighlights);

                if (hasCFIPath) {
                    jsonObj.put("jump_cfi", CFIPath);
                } else {
                    jsonObj.put("jump_cfi", "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String jsonString = jsonObj.toString();
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "[TempCFI]" + jsonString);
            }

            mWebViewTemp.setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Log.d("ReaderActivity", "START!!!!");
                            mWebViewTemp.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");
                        }
                    }
            );
            readerManager.loadBookSpine(mWebViewTemp, spine);
        }
    }

    /**
     * Loads the spine into the temp WebView with jump_id set to IdPath whichever spine is loaded,
     * and with no bookmarks or highlights.
     */
    public void tempWebViewForFindingDomId(int spine, int functionMode, int offset) {

        // on a phone with orientation 0, layout 1 falls back to layout 0
        if (!isTablet(getApplicationContext()) && getOrientation() == 0)
            if (readerManager.readerLayout == 1)
                readerManager.readerLayout = 0;

        JSONArray jsonArrayBookmarksEmpty = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        int layout_switch = 0;
        if (readerManager.readerLayout == 0)
            layout_switch = 0;
        else if (readerManager.readerLayout == 1)
            layout_switch = 3;

        try {
            jsonObj.put("device", device(ReaderActivity.this));
            jsonObj.put("page_start_position", pageStartPosition);
            jsonObj.put("font_size", readerManager.readerFontSize);
            jsonObj.put("reader_layout", layout_switch);
            jsonObj.put("function_mode", functionMode);
            jsonObj.put("offset", offset);
            jsonObj.put("theme", readerManager.readerTheme);
            jsonObj.put("get_cfi", false);
            jsonObj.put("bookmarks", jsonArrayBookmarksEmpty);
            // The same empty array instance serves as both bookmarks and highlights. It is never
            // filled here.
            jsonObj.put("highlights", jsonArrayBookmarksEmpty);
            jsonObj.put("jump_cfi", "");
            jsonObj.put("jump_id", IdPath);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObj.toString();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[JSON]" + jsonString);
        }


        mWebViewTemp.setWebViewClient(
                new WebViewClient() {
                    //網頁加載完成
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        mWebViewTemp.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");
                    }
                }
        );
        readerManager.loadBookSpine(mWebViewTemp, spine);
    }

    /**
     * changeSpineLoading is read when the delay expires, not when this is scheduled, so the bar
     * reflects the state one second later. Each call posts its own runnable. new Handler() binds
     * to the calling thread's Looper, so call this from a thread that has one, such as the UI
     * thread.
     */
    private void loadingTimer() {
        // show the loading indicator if the spine is still loading after this delay
        long loading_ms = 1000;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (changeSpineLoading == true) {
                    mProgressBarLoading.setVisibility(View.VISIBLE);
                } else {
                    mProgressBarLoading.setVisibility(View.INVISIBLE);
                }
            }
        }, loading_ms);
    }

    private ProgressBar mProgressBarLoading;
    private Boolean changeSpineLoading = false;

    /**
     * Resumes pagination from spineCountForPagination with function mode 1 and offset 0. Once
     * paginationDone is true, it does nothing.
     */
    private void continuePaginationIfNeed() {

        if (paginationDone == false) {
            forceStopPagination = false;
            paginationWebView(spineCountForPagination, 1, 0);
        }
    }

    private float d = 0;

    private static String jsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
