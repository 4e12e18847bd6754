package com.bratatro.mooreader;
import android.content.Context;
import android.graphics.PointF;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.Classes.MooSpine;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {


    //prepare
    private float density;
    private int screenWidth;


    //View
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private TextView mTextViewPagination;
    private ProgressBar mProgressBarLoading;
    private ImageView shadow;
    private View tooltip;
    private View tooltip2;


    //CFI path manager
    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();

    //highlight
    private EditText mEditTextAnnotation;
    private View popupAnnotation;
    private Timer highlightTimer;
    private int currentX;
    private int currentY;
    private PointF start = new PointF();
    private float d = 0;


    //PaginationManager
    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListPage = new ArrayList<MooCFI>();
    private int currentSpine = 0;
    private int currentPage = 0;
    private int spineCountForTemp = 0;
    private int tempPage = 0;
    private int leftColumnPosition = 0;
    private int CFIJumpPosition = -1;
    private int IDJumpPosition = -1;
    private int highlightDelayTime = 0;
    private int highlightNodePosition = 0;

    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean forceStopTemp = false;
    private Boolean webViewOnClick = false;
    private Boolean isHighlighting = false;
    private Boolean createTimerAtFirst = true;
    private Boolean needPostMisprint = false;
    private Boolean firstTimeOnCreate = true;
    private Boolean webViewReload = false;
    private int webViewFocus = 1;
    private MooHighLights currentHighlight;


    //*****************************WebViewInterface*****************************

    // Callbacks invoked from the reader's JavaScript in the web views.
    public class WebAppInterface {

        private String toJsStringLiteral(String value) {
            StringBuilder sb = new StringBuilder("'");
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                        sb.append(c);
                    } else {
                        // A char is at most 0xFFFF, so %04x always gives exactly four hex digits.
                        // Surrogate pairs are escaped one unit at a time.
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                }
            }
            sb.append('\'');
            return sb.toString();
        }

        @JavascriptInterface
        public void webView1Done() {

            // JavascriptInterface methods are called on a background thread, so all view and field
            // work is posted to the UI thread.
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // A done callback that follows a reload only clears the flag. It skips the
                    // fade-in, the sync timer and the intro.
                    if (!webViewReload) {
                        mProgressBarLoading.setVisibility(View.GONE);
                        changeSpineLoading = false;
                        mWebView1.setVisibility(View.VISIBLE);
                        // Alpha is reset to 0 at once and then animated to 1 over 400 ms, so the
                        // page fades in rather than popping.
                        mWebView1.animate().alpha((float) 0.0).setDuration(0).start();
                        mWebView1.animate().alpha((float) 1.0).setDuration(400).start();
                        if (!currentBook.isPreviewBook) {
                            // The sync timer is started once per activity. The intro is shown only
                            // on that first load, and only when there is no saved location: null
                            // or the literal string "null".
                            if (createTimerAtFirst) {
                                ReaderActivity.this.startReaderSyncTimer();
                                createTimerAtFirst = false;
                                if (currentBook.LOCATION_CFI == null || currentBook.LOCATION_CFI.equals("null")) {
                                    showReadeIntro();
                                }
                            }
                        } else {
                            // Preview books have no sync timer, so the intro is tied to the first
                            // load alone.
                            if (firstTimeOnCreate) {
                                firstTimeOnCreate = false;
                                showReadeIntro();
                            }
                        }

                        // The first spine entry whose index matches wins. An empty or null title
                        // leaves the previous text in place.
                        for (MooSpine getSpine : epubManager.spineIndexList) {
                            if (getSpine.index == currentSpine) {
                                mTextViewPagination.setVisibility(View.VISIBLE);
                                if (getSpine.title != null && !getSpine.title.equals("")) {
                                    mTextViewPagination.setText(getSpine.title);
                                }
                                break;
                            }
                        }

                        if (!useTempPagination) {
                            // With full pagination, currentPage must be a valid index into
                            // paginationList.
                            setBookmark(paginationList.get(currentPage).hasBookmark);
                        }

                    } else {
                        webViewReload = false;
                    }
                }
            });
        }

        @JavascriptInterface
        public void webView2Done() {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "::::WebView2 Done::::");
                    }
                    changeSpineLoading = false;
                    mWebView2.setVisibility(View.VISIBLE);
                    mWebView2.animate().alpha((float) 0.0).setDuration(0).start();
                    mWebView2.animate().alpha((float) 1.0).setDuration(400).start();
                    mProgressBarLoading.setVisibility(View.GONE);

                    // Once temp pagination is done, the second view's visibility follows the
                    // current temp page. This overrides the VISIBLE set above.
                    if (useTempPagination && tempPaginationDone) {
                        MooPagination getTemp = tempPaginationList.get(tempPage);
                        if (getTemp.secondWebView) {
                            mWebView2.setVisibility(View.VISIBLE);
                        } else {
                            mWebView2.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void getCurrentCFI(final String jsonCFI) {
            Log.d("ReaderActivity", "getCurrentCFI: " + jsonCFI);
            Log.d("ReaderActivity", "getCurrentCFI: " + currentSpine);
            // These reads run on the JavaScript thread, not the UI thread. currentSpine must index
            // bookContentList.
            Log.d("ReaderActivity", "getCurrentCFI: " + MooBookItem.bookContentList.get(currentSpine).title);
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (MooDefine.DEBUG) {
                        Log.d("CFI:::Current", jsonCFI);
                    }
                    // The title of the current spine is passed along with the CFI.
                    readerManager.getCurrentCFI(jsonCFI, currentSpine, MooBookItem.bookContentList.get(currentSpine).title);
                }
            });
        }

        @JavascriptInterface
        public void getNextCFI(final String jsonCFI) {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (MooDefine.DEBUG) {
                        Log.d("CFI:::Next", jsonCFI);
                    }
                    readerManager.getNextCFI(jsonCFI);
                }
            });
        }

        @JavascriptInterface
        public void getCFIInfo(final String bookmarkPositionJson, final String highlightPositionJson, final int CFIPosition) {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    // After forceStopTemp is set, late results are dropped. They add no positions
                    // and do not advance the pass.
                    if (!forceStopTemp) {

                        // Positions from JavaScript are 1-based, and -1 means no jump target. Both
                        // layouts store the 0-based column, so 3 becomes 2.
                        if (CFIPosition != -1) {
                            if (readerManager.readerLayout == 0) {
                                CFIJumpPosition = CFIPosition - 1;
                            } else if (readerManager.readerLayout == 1) {
                                CFIJumpPosition = CFIPosition - 1;
                            }
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Jump CFI Position]" + CFIJumpPosition);
                            }
                        }

                        //Bookmark Position
                        try {
                            JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                            // An empty array adds nothing. A parse error keeps the entries already
                            // added, skips the rest, and pagination still continues below.
                            for (int i = 0; i <= bookmarkArray.length() - 1; i++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject obj = bookmarkArray.getJSONObject(i);
                                getPosition.CFI_ID = obj.getString("id");
                                getPosition.position = obj.getInt("position") - 1;
                                // Bookmark positions are tagged with currentSpine.
                                getPosition.spine = currentSpine;
                                bookmarkPositionListPage.add(getPosition);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                                }
                            }
                        } catch (JSONException e) {
                        }

                        //Highlight Position
                        try {
                            JSONArray highlightArray = new JSONObject(highlightPositionJson).getJSONArray("highlights");
                            for (int i = 0; i <= highlightArray.length() - 1; i++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject obj = highlightArray.getJSONObject(i);
                                getPosition.CFI_ID = obj.getString("id");
                                getPosition.position = obj.getInt("position") - 1;
                                // Highlight positions are tagged with the counter of the
                                // pagination pass.
                                getPosition.spine = spineCountForTemp;
                                highlightPositionListPage.add(getPosition);
                                if (MooDefine.DEBUG) {
                                    Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                                }
                            }
                        } catch (JSONException e) {
                        }

                        // The counter is raised before the next step, so the following spine's
                        // results are tagged with the next index.
                        spineCountForTemp++;
                        startByPagination();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getIdInfo(final int IdPoition) {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    //Jump to ID
                    if (IdPoition != -1) {
                        if (readerManager.readerLayout == 0) {
                            IDJumpPosition = IdPoition - 1;
                        } else if (readerManager.readerLayout == 1) {
                            IDJumpPosition = IdPoition - 1;
                        }
                        // A reported position of 0 would give -1, which clamps to the first
                        // column.
                        if (IDJumpPosition == -1) {
                            IDJumpPosition = 0;
                        }

                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", ":::ID position:::" + IDJumpPosition);
                        }
                        // The first matching page wins. When nothing matches, no jump is made.
                        for (int i = 0; i < paginationList.size(); i++) {
                            MooPagination getPage = paginationList.get(i);
                            if (readerManager.readerLayout == 0) {
                                if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == IDJumpPosition) {
                                    jumpByPaginationList(i);
                                    break;
                                }
                            } else if (readerManager.readerLayout == 1) {
                                // In the two-page layout, a target at column 0 also matches a page
                                // whose right half shows currentSpine in the second view.
                                if (getPage.rightSpine == currentSpine && getPage.secondWebView && IDJumpPosition == 0) {
                                    jumpByPaginationList(i);
                                    break;
                                }
                                // A two-page spread covers two columns, so the left column may
                                // equal the target or sit one before it. Example: target 5 matches
                                // leftColumnPosition 5 or 4.
                                if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == IDJumpPosition || getPage.leftColumnPosition == (IDJumpPosition - 1))) {
                                    jumpByPaginationList(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }

        //*****************HighLight*****************

        @JavascriptInterface
        public void getHighlightBasicInfo(final String jsonHighlight) {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Highlight Info]" + jsonHighlight);
                    }
                    try {
                        JSONObject obj = new JSONObject(jsonHighlight);
                        currentHighlight.HILITE_ID = obj.getString("id");
                        currentHighlight.MARK_TEXT = obj.getString("text");
                        highlightNodePosition = obj.getInt("node");
                        // JavaScript reports CSS pixels, and these are scaled by density to screen
                        // pixels. Example: density 2, x 100, screenWidth 1080 on the second view
                        // gives 200 + 540 = 740.
                        currentX = (int) (obj.getInt("position_x") * density);
                        currentY = (int) (obj.getInt("position_y") * density);
                        //the second WebView occupies the right half of the screen
                        if (webViewFocus == 2) {
                            currentX = currentX + screenWidth / 2;
                        }
                        // An empty selection shows no tooltip.
                        if (!currentHighlight.MARK_TEXT.equals("")) showTooltip();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getHighlightCFI(final String CFIString) {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (webViewFocus == 1) {
                        // EPUB CFI numbers element children with even steps, so spine index i is
                        // step (i + 1) * 2. Example: spineCFI 6 and currentSpine 2 give "/6/6!".
                        String parentCFI = "/" + Integer.toString(epubManager.spineCFI) + "/" + Integer.toString((currentSpine + 1) * 2) + "!";
                        currentHighlight.MARK_CFI = parentCFI + CFIString;
                        currentHighlight.MARK_SPINE = currentSpine;
                    } else if (webViewFocus == 2) {
                        // The second view shows the spine right after currentSpine, so the CFI and
                        // MARK_SPINE use currentSpine + 1.
                        int spine = currentSpine + 1;
                        String parentCFI = "/" + Integer.toString(epubManager.spineCFI) + "/" + Integer.toString((spine + 1) * 2) + "!";
                        currentHighlight.MARK_CFI = parentCFI + CFIString;
                        currentHighlight.MARK_SPINE = spine;
                    }
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Highlight CFI]" + CFIString);
                    }

                    isHighlighting = false;
                    // The keyboard is hidden while the shadow still has a window token, before the
                    // popup views are hidden.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(shadow.getWindowToken(), 0);

                    shadow.setVisibility(View.INVISIBLE);
                    popupAnnotation.setVisibility(View.INVISIBLE);
                    tooltip.setVisibility(View.INVISIBLE);
                    tooltip2.setVisibility(View.INVISIBLE);

                    mEditTextAnnotation.setText("");
                    // A selection made for a misprint report is posted as feedback and its span is
                    // removed, instead of being saved as a highlight. Clearing the flag makes the
                    // next selection a normal highlight.
                    if (needPostMisprint) {
                        postFeedback("MISPRINT", currentBook, currentHighlight);
                        if (webViewFocus == 1) {
                            mWebView1.loadUrl("javascript:mooHighLight.removeSpanById(" + toJsStringLiteral(currentHighlight.HILITE_ID) + ")");
                        } else if (webViewFocus == 2) {
                            mWebView2.loadUrl("javascript:mooHighLight.removeSpanById(" + toJsStringLiteral(currentHighlight.HILITE_ID) + ")");
                        }
                        needPostMisprint = false;
                    } else {
                        addHighlight();
                    }
                }
            });
        }

        @JavascriptInterface
        public void isHighlighting() {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    tooltip.setVisibility(View.INVISIBLE);
                    tooltip2.setVisibility(View.INVISIBLE);

                    // Each tick hops from the timer thread to the UI thread before touching the
                    // web view. The selection is moved only while checkHighlightPositionEnable
                    // allows it.
                    TimerTask task = new TimerTask() {
                        public void run() {
                            ReaderActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (checkHighlightPositionEnable()) {
                                        if (webViewFocus == 1) {
                                            mWebView1.loadUrl("javascript:mooHighLight.androidContinueMoveSelection(" + currentX + "," + currentY + ")");
                                        } else if (webViewFocus == 2) {
                                            mWebView2.loadUrl("javascript:mooHighLight.androidContinueMoveSelection(" + currentX + "," + currentY + ")");
                                        }
                                    }
                                }
                            });
                        }
                    };
                    // A new Timer is created on every call. highlightDelayTime must be positive
                    // here, because Timer.schedule throws IllegalArgumentException for a
                    // non-positive period.
                    highlightTimer = new Timer();
                    // The task runs immediately, then repeats every highlightDelayTime ms until
                    // the timer is cancelled.
                    highlightTimer.schedule(task, 0, highlightDelayTime);
                }
            });
        }

        @JavascriptInterface
        public void cancelHighlight() {
            ReaderActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    isHighlighting = false;
                    tooltip.setVisibility(View.INVISIBLE);
                    tooltip2.setVisibility(View.INVISIBLE);
                    // Cancelling a selection resumes any pagination held back during highlighting,
                    // and then marks the web view as clicked.
                    continuePaginationIfNeed();
                    webViewOnClick = true;
                }
            });
        }
    }


}
