package com.bratatro.mooreader;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Utils.MyFloatView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {
    private ProgressBar mProgressBarPagination;
    private WebView mWebViewScreen;
    private MooBookItem currentBook = new MooBookItem();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    private float d = 0.0f;
    /**
     * One entry per spine in spine order, filled by the spineInfo chain.
     */
    private ArrayList<MooColumnCount> columnList = new ArrayList();

    /**
     * Covers spines tempMinSpine through tempMaxSpine. insertTempSpineInfo prepends to it and
     * appendTempSpineInfo appends.
     */
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList();
    private ArrayList<MooCFI> bookmarkPositionListTemp = new ArrayList();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList();
    private ArrayList<MooCFI> highlightPositionListTemp = new ArrayList();
    private ArrayList<MooCFI> highlightPositionListPage = new ArrayList();
    private int spineCountForPagination = 0;
    private int spineCountForTemp = 0;
    private int tempMinSpine = 0;
    private int tempMaxSpine = 0;
    /**
     * -1 means no jump target has been reported. Otherwise these hold 0-based positions set by
     * tempSpineInfo.
     */
    private int CFIJumpPosition = -1;
    private int IDJumpPosition = -1;
    /**
     * These flags are boxed Booleans read with booleanValue(). They start as false rather than
     * null, so the reads below never unbox null.
     */
    private Boolean forceStopPagination = Boolean.valueOf(false);
    private Boolean forceStopTemp = Boolean.valueOf(false);
    private Boolean isHighlighting = Boolean.valueOf(false);
    private WindowManager wm = null;
    private MyFloatView myFV = null;
    private boolean isPlaying = false;

    public class WebAppInterface {

        public void javaScript() {
            getUrl("", "");
            getScreen(0, 0, 0);
            spineInfo(0, "", "");
            tempSpineInfo(0, "", "", 0, 0);
            insertTempSpineInfo(0, "", "");
            appendTempSpineInfo(0, "", "");
            webView1Done();
            webView2Done();
            getCurrentCFI("");
            getCFIInfo("", "", 0);
            getIdInfo(0);
            getNextCFI("");
            getHighlightBasicInfo("");
            getHighlightCFI("");
            isHighlighting();
            cancelHighlight();
            getImageSource("");
            popupFootnote("");
            jumpToFootnoteId("");
            jumpToOffset(0);
            scrollToPosition(0, 0);
            bookmarkPositionForScroll("");
            overScrollSwitch(false);
            bookmarkPosition("");
            currentSpineInfoForTemp(0, "", "");
            fixedLayoutScrollTo();
            getScribbleList("");
        }


        @JavascriptInterface
        public void getScribbleList(String jsonScribble) {
            Log.d("ReaderActivity", "getScribbleList: " + jsonScribble);
        }


        @JavascriptInterface
        public void getUrl(String src, String title) {
            Log.d("ReaderActivity", "getUrl: " + src);
            // src is appended to localHostURL() with no separator added, so src must carry any
            // leading slash it needs.
            String myUri = ReaderActivity.this.serverManager.localHostURL() + src;
            // Each call toggles. A call while nothing plays opens a view for the URL, and the next
            // call closes and removes it. If myFV is null while isPlaying is true, the flag stays
            // true.
            if (ReaderActivity.this.isPlaying) {
                if (ReaderActivity.this.myFV != null) {
                    ReaderActivity.this.myFV.colseMediaPlayer();
                    ReaderActivity.this.wm.removeView(ReaderActivity.this.myFV);
                    ReaderActivity.this.isPlaying = false;
                }
            } else {
                ReaderActivity.this.createView(myUri, title);
                ReaderActivity.this.isPlaying = true;
            }
        }

        @JavascriptInterface
        public void getScreen(final int width, final int height, final int orientation) {
            // Bridge methods run on a WebView background thread, not the main thread. View and
            // field updates are therefore posted to the UI thread.
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "Screen(From js)width:" + width + "/Height:" + height);
                    }
                    // Orientation 0 is stored as portrait. Every other value is stored as
                    // landscape.
                    if (orientation == 0) {
                        ReaderActivity.this.readerManager.screenWidthJSPortrait = width;
                        ReaderActivity.this.readerManager.screenHeightJSPortrait = height;
                    } else {
                        ReaderActivity.this.readerManager.screenWidthJSLandscape = width;
                        ReaderActivity.this.readerManager.screenHeightJSLandscape = height;
                    }
                    ReaderActivity.this.initScreenInfo(width, height);
                    // The WebViewClient is detached after measuring. Below API 21 the page is also
                    // replaced with about:blank, and from 21 on it stays loaded.
                    ReaderActivity.this.mWebViewScreen.setWebViewClient(null);
                    if (Build.VERSION.SDK_INT < 21) {
                        ReaderActivity.this.mWebViewScreen.loadUrl("about:blank");
                    }
                }
            });
        }

        @JavascriptInterface
        public void spineInfo(final int JSColumnCount, final String bookmarkPositionJson, final String highlightPositionJson) {
            // Pagination is a chain with one link per spine. Each callback records the spine
            // numbered by spineCountForPagination, advances the counter and asks paginationWebView
            // for the next spine. columnList therefore fills in spine order, one entry per
            // callback. If a callback never arrives, the chain stalls at that spine.
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Setting forceStopPagination to true ends the chain. Later callbacks are
                    // dropped before they record anything or request the next spine.
                    if (!ReaderActivity.this.forceStopPagination.booleanValue()) {
                        try {
                            JSONObject bookmarkObject = new JSONObject(bookmarkPositionJson);
                            JSONArray bookmarkArray = bookmarkObject.getJSONArray("bookmarks");
                            // Equivalent to i < length(). An empty array adds nothing.
                            for (int i = 0; i <= bookmarkArray.length() - 1; i++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject getJSONObj = bookmarkArray.getJSONObject(i);
                                getPosition.CFI_ID = getJSONObj.getString("id");
                                // JS positions are 1-based and are stored 0-based, so position 3
                                // becomes 2.
                                getPosition.position = getJSONObj.getInt("position") - 1;
                                // Entries take the counter before it is advanced below, so they
                                // belong to the spine just measured.
                                getPosition.spine = ReaderActivity.this.spineCountForPagination;
                                ReaderActivity.this.bookmarkPositionListPage.add(getPosition);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                                }
                            }
                        } catch (JSONException e) {
                        }
                        try {
                            JSONObject highlightObject = new JSONObject(highlightPositionJson);
                            JSONArray highlightArray = highlightObject.getJSONArray("highlights");
                            for (int i2 = 0; i2 <= highlightArray.length() - 1; i2++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject getJSONObj = highlightArray.getJSONObject(i2);
                                getPosition.CFI_ID = getJSONObj.getString("id");
                                getPosition.position = getJSONObj.getInt("position") - 1;
                                getPosition.spine = ReaderActivity.this.spineCountForPagination;
                                ReaderActivity.this.highlightPositionListPage.add(getPosition);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                                }
                            }
                        } catch (JSONException e2) {
                        }
                        MooColumnCount columnCount = new MooColumnCount();
                        // Progress is the index of the spine just measured. With 5 spines the last
                        // callback sets it to 4.
                        ReaderActivity.this.mProgressBarPagination.setProgress(ReaderActivity.this.spineCountForPagination);
                        switch (ReaderActivity.this.readerManager.readerLayout) {
                            case 0:
                                columnCount.spineTitle = "title";
                                columnCount.spine = ReaderActivity.this.spineCountForPagination;
                                columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                                columnCount.pageCount = JSColumnCount;
                                columnCount.columnCount = JSColumnCount;
                                ReaderActivity.this.columnList.add(columnCount);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Pagination][" + ReaderActivity.this.spineCountForPagination + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                }
                                ReaderActivity.this.spineCountForPagination = ReaderActivity.this.spineCountForPagination + 1;
                                // Ends the chain once the counter passes the last index. With 3
                                // spines, the callback for spine 2 raises the counter to 3, which
                                // is above 2, so generatePagination runs instead of loading
                                // another spine. An empty bookContentList gives a limit of -1, so
                                // the first callback goes straight to generatePagination.
                                if (ReaderActivity.this.spineCountForPagination <= ReaderActivity.this.currentBook.bookContentList.size() - 1) {
                                    ReaderActivity.this.paginationWebView(ReaderActivity.this.spineCountForPagination, 1, 0);
                                    return;
                                } else {
                                    ReaderActivity.this.generatePagination();
                                    return;
                                }
                            case 1:
                                columnCount.spineTitle = "title";
                                columnCount.spine = ReaderActivity.this.spineCountForPagination;
                                columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                                // In layout 1 pageCount is always 0 and only columnCount keeps the
                                // JS value. In layout 0 both hold the same value.
                                columnCount.pageCount = 0;
                                columnCount.columnCount = JSColumnCount;
                                ReaderActivity.this.columnList.add(columnCount);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Pagination][" + ReaderActivity.this.spineCountForPagination + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                }
                                ReaderActivity.this.spineCountForPagination = ReaderActivity.this.spineCountForPagination + 1;
                                if (ReaderActivity.this.spineCountForPagination <= ReaderActivity.this.currentBook.bookContentList.size() - 1) {
                                    ReaderActivity.this.paginationWebView(ReaderActivity.this.spineCountForPagination, 1, 0);
                                    return;
                                } else {
                                    ReaderActivity.this.generatePagination();
                                    return;
                                }
                            // Any other layout value keeps the bookmarks and highlights already
                            // added, but it adds no column entry and requests no further spine, so
                            // the chain ends here.
                            default:
                                return;
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void tempSpineInfo(final int JSColumnCount, final String bookmarkPositionJson, final String highlightPositionJson, final int CFIPosition, final int IdPosition) {
            // This is the temporary pagination chain. It mirrors spineInfo but uses
            // spineCountForTemp, tempColumnList and the Temp lists, and it stops after
            // tempMaxSpine rather than after the last spine of the book.
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // forceStopTemp drops the callback before any jump position or entry is
                    // stored, so the temporary chain ends.
                    if (!ReaderActivity.this.forceStopTemp.booleanValue()) {
                        // -1 from JavaScript means no jump target, so the stored jump positions
                        // keep their previous value.
                        if (CFIPosition != -1) {
                            if (ReaderActivity.this.readerManager.readerLayout == 0) {
                                ReaderActivity.this.CFIJumpPosition = CFIPosition - 1;
                            } else if (ReaderActivity.this.readerManager.readerLayout == 1) {
                                // In layout 1 the JS position is halved with integer division
                                // before the 1-based to 0-based shift. 7 and 6 both give 2, and 2
                                // gives 0. Under any other layout value CFIJumpPosition is left
                                // unchanged, though it is still logged.
                                ReaderActivity.this.CFIJumpPosition = (CFIPosition / 2) - 1;
                            }
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Jump CFI Position]" + ReaderActivity.this.CFIJumpPosition);
                            }
                        }
                        if (IdPosition != -1) {
                            // IdPosition is shifted from 1-based to 0-based under every layout,
                            // unlike the CFI position. An IdPosition of 4 becomes 3.
                            ReaderActivity.this.IDJumpPosition = IdPosition - 1;
                        }
                        try {
                            JSONObject bookmarkObject = new JSONObject(bookmarkPositionJson);
                            JSONArray bookmarkArray = bookmarkObject.getJSONArray("bookmarks");
                            for (int i = 0; i <= bookmarkArray.length() - 1; i++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject getJSONObj = bookmarkArray.getJSONObject(i);
                                getPosition.CFI_ID = getJSONObj.getString("id");
                                getPosition.position = getJSONObj.getInt("position") - 1;
                                getPosition.spine = ReaderActivity.this.spineCountForTemp;
                                ReaderActivity.this.bookmarkPositionListTemp.add(getPosition);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                                }
                            }
                        } catch (JSONException e) {
                        }
                        try {
                            JSONObject highlightObject = new JSONObject(highlightPositionJson);
                            JSONArray highlightArray = highlightObject.getJSONArray("highlights");
                            for (int i2 = 0; i2 <= highlightArray.length() - 1; i2++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject getJSONObj = highlightArray.getJSONObject(i2);
                                getPosition.CFI_ID = getJSONObj.getString("id");
                                getPosition.position = getJSONObj.getInt("position") - 1;
                                getPosition.spine = ReaderActivity.this.spineCountForTemp;
                                ReaderActivity.this.highlightPositionListTemp.add(getPosition);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                                }
                            }
                        } catch (JSONException e2) {
                        }
                        MooColumnCount columnCount = new MooColumnCount();
                        switch (ReaderActivity.this.readerManager.readerLayout) {
                            case 0:
                                columnCount.spineTitle = "title";
                                columnCount.spine = ReaderActivity.this.spineCountForTemp;
                                columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                                columnCount.pageCount = JSColumnCount;
                                columnCount.columnCount = JSColumnCount;
                                ReaderActivity.this.tempColumnList.add(columnCount);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[TempPagination][" + ReaderActivity.this.spineCountForTemp + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                }
                                ReaderActivity.this.spineCountForTemp = ReaderActivity.this.spineCountForTemp + 1;
                                // tempMaxSpine is inclusive. With tempMinSpine 2 and tempMaxSpine
                                // 4, spines 2, 3 and 4 are measured before generateTempPagination
                                // runs.
                                if (ReaderActivity.this.spineCountForTemp <= ReaderActivity.this.tempMaxSpine) {
                                    ReaderActivity.this.tempPaginationWebView(ReaderActivity.this.spineCountForTemp, 2, 0);
                                    return;
                                } else {
                                    ReaderActivity.this.generateTempPagination();
                                    return;
                                }
                            case 1:
                                columnCount.spineTitle = "title";
                                columnCount.spine = ReaderActivity.this.spineCountForTemp;
                                columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                                columnCount.pageCount = 0;
                                columnCount.columnCount = JSColumnCount;
                                ReaderActivity.this.tempColumnList.add(columnCount);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[TempPagination][" + ReaderActivity.this.spineCountForTemp + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                }
                                ReaderActivity.this.spineCountForTemp = ReaderActivity.this.spineCountForTemp + 1;
                                if (ReaderActivity.this.spineCountForTemp <= ReaderActivity.this.tempMaxSpine) {
                                    if (MooDefine.DEBUG) {
                                        Log.d("ReaderActivity", "Temp GOGO");
                                    }
                                    ReaderActivity.this.tempPaginationWebView(ReaderActivity.this.spineCountForTemp, 2, 0);
                                    return;
                                } else {
                                    ReaderActivity.this.generateTempPagination();
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void insertTempSpineInfo(final int JSColumnCount, final String bookmarkPositionJson, final String highlightPositionJson) {
            // Unlike tempSpineInfo, this ignores forceStopTemp and requests no further spine. It
            // always ends in insertOneTempPagination, even when the layout value adds no column
            // entry.
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    MooColumnCount columnCount = new MooColumnCount();
                    try {
                        JSONObject bookmarkObject = new JSONObject(bookmarkPositionJson);
                        JSONArray bookmarkArray = bookmarkObject.getJSONArray("bookmarks");
                        for (int i = 0; i <= bookmarkArray.length() - 1; i++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject getJSONObj = bookmarkArray.getJSONObject(i);
                            getPosition.CFI_ID = getJSONObj.getString("id");
                            getPosition.position = getJSONObj.getInt("position") - 1;
                            // Bookmark and highlight entries here are stamped with
                            // spineCountForTemp, while the column entry below takes tempMinSpine.
                            getPosition.spine = ReaderActivity.this.spineCountForTemp;
                            ReaderActivity.this.bookmarkPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    try {
                        JSONObject highlightObject = new JSONObject(highlightPositionJson);
                        JSONArray highlightArray = highlightObject.getJSONArray("highlights");
                        for (int i2 = 0; i2 <= highlightArray.length() - 1; i2++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject getJSONObj = highlightArray.getJSONObject(i2);
                            getPosition.CFI_ID = getJSONObj.getString("id");
                            getPosition.position = getJSONObj.getInt("position") - 1;
                            getPosition.spine = ReaderActivity.this.spineCountForTemp;
                            ReaderActivity.this.highlightPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                            }
                        }
                    } catch (JSONException e2) {
                    }
                    switch (ReaderActivity.this.readerManager.readerLayout) {
                        case 0:
                            columnCount.spineTitle = "title";
                            columnCount.spine = ReaderActivity.this.tempMinSpine;
                            columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                            columnCount.pageCount = JSColumnCount;
                            columnCount.columnCount = JSColumnCount;
                            // Inserting at index 0 puts the tempMinSpine entry ahead of entries
                            // already present, so an ascending spine order in tempColumnList is
                            // kept.
                            ReaderActivity.this.tempColumnList.add(0, columnCount);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[TempPagination][" + ReaderActivity.this.tempMinSpine + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                break;
                            }
                            break;
                        case 1:
                            columnCount.spineTitle = "title";
                            columnCount.spine = ReaderActivity.this.tempMinSpine;
                            columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                            columnCount.pageCount = 0;
                            columnCount.columnCount = JSColumnCount;
                            ReaderActivity.this.tempColumnList.add(0, columnCount);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[TempPagination][" + ReaderActivity.this.tempMinSpine + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                break;
                            }
                            break;
                    }
                    ReaderActivity.this.insertOneTempPagination();
                }
            });
        }

        @JavascriptInterface
        public void appendTempSpineInfo(final int JSColumnCount, final String bookmarkPositionJson, final String highlightPositionJson) {
            // Like insertTempSpineInfo, this ignores forceStopTemp and always ends in
            // appendOneTempPagination.
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    MooColumnCount columnCount = new MooColumnCount();
                    try {
                        JSONObject bookmarkObject = new JSONObject(bookmarkPositionJson);
                        JSONArray bookmarkArray = bookmarkObject.getJSONArray("bookmarks");
                        for (int i = 0; i <= bookmarkArray.length() - 1; i++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject getJSONObj = bookmarkArray.getJSONObject(i);
                            getPosition.CFI_ID = getJSONObj.getString("id");
                            getPosition.position = getJSONObj.getInt("position") - 1;
                            getPosition.spine = ReaderActivity.this.spineCountForTemp;
                            ReaderActivity.this.bookmarkPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    try {
                        JSONObject highlightObject = new JSONObject(highlightPositionJson);
                        JSONArray highlightArray = highlightObject.getJSONArray("highlights");
                        for (int i2 = 0; i2 <= highlightArray.length() - 1; i2++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject getJSONObj = highlightArray.getJSONObject(i2);
                            getPosition.CFI_ID = getJSONObj.getString("id");
                            getPosition.position = getJSONObj.getInt("position") - 1;
                            getPosition.spine = ReaderActivity.this.spineCountForTemp;
                            ReaderActivity.this.highlightPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                            }
                        }
                    } catch (JSONException e2) {
                    }
                    switch (ReaderActivity.this.readerManager.readerLayout) {
                        case 0:
                            columnCount.spineTitle = "title";
                            columnCount.spine = ReaderActivity.this.tempMaxSpine;
                            columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                            columnCount.pageCount = JSColumnCount;
                            columnCount.columnCount = JSColumnCount;
                            // The tempMaxSpine entry goes at the end of tempColumnList, the
                            // counterpart of the index-0 insert in insertTempSpineInfo.
                            ReaderActivity.this.tempColumnList.add(columnCount);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[TempPagination][" + ReaderActivity.this.tempMaxSpine + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                break;
                            }
                            break;
                        case 1:
                            columnCount.spineTitle = "title";
                            columnCount.spine = ReaderActivity.this.tempMaxSpine;
                            columnCount.readerLayout = ReaderActivity.this.readerManager.readerLayout;
                            columnCount.pageCount = 0;
                            columnCount.columnCount = JSColumnCount;
                            ReaderActivity.this.tempColumnList.add(columnCount);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[TempPagination][" + ReaderActivity.this.tempMaxSpine + "] page : " + columnCount.pageCount + " / column:" + columnCount.columnCount);
                                break;
                            }
                            break;
                    }
                    ReaderActivity.this.appendOneTempPagination();
                }
            });
        }

    }
}
