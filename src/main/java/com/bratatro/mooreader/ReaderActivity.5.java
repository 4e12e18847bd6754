package com.bratatro.mooreader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import java.util.Timer;

/**
 * Hosts the reader's WebViews. mWebView1 and mWebView2 accept long-press highlighting, and
 * webViewFocus records which of the two (1 or 2) owns the current highlight, so a tap on the other
 * view cancels it.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {
    private Timer highlightTimer;
    private Handler scrollHandler;
    private Runnable scrollCFIRunnable;

    private WebView mWebViewScreen, mWebViewTemp, mWebViewPage, mWebView2;
    private ObservableWebView mWebView1;
    private TextView mTextViewTitle, mTextViewLoading, mTextViewPagination, mTextViewSeekChapter, mTextViewSeekPercent, mTextViewSeekPage;
    private ProgressBar mProgressBarLoading, mProgressBarPagination;
    private Button mButtonHighlight, mButtonScribbles, mButtonBookmark, mButtonFitType;
    private SeekBar mSeekBarPagination;
    private ImageView shadow;
    private View seekWindow;
    private View functionBarHeader, functionBarFooter, functionBarScribbles;
    private View mViewOverScrollTop, mViewOverScrollEnd;

    private MooBookItem currentBook = new MooBookItem();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private int screenHeight;
    /**
     * Last touch position in dp, not pixels. For example, with density 2.0 a touch at 300 px is
     * stored as 150.
     */
    private int currentX, currentY;
    private float density, d = 0;
    private int bookmarkVisiblPosition = 0;
    private Boolean paginationDone = false, forceStopPagination = false, pageChanged = false, functionOnClick = false, isHighlighting = false;
    private Boolean pageChangedInDuration = false, bookmarkVisible = false, scrollByFinger = false;
    /**
     * Set only by the long-press listeners: 1 for mWebView1, 2 for mWebView2. Touch handlers
     * compare it to decide whether to continue or cancel a highlight.
     */
    private int webViewFocus = 1;
    private int webViewTap = 1;
    private DrawerLayout mDrawerLayout;
    private Typeface iconFont, thin;

    private void initView_webView() {
        mWebViewScreen = (WebView) findViewById(R.id.webView_screen);
        // Fixing text zoom at 100 percent keeps every reader view rendering text at the same size.
        mWebViewScreen.getSettings().setTextZoom(100);
        mWebViewScreen.getSettings().setJavaScriptEnabled(true);
        mWebViewScreen.setWebChromeClient(new WebChromeClient());
        // Each view gets its own WebAppInterface under the same "Android" name, so scripts call
        // the bridge the same way in every view.
        mWebViewScreen.addJavascriptInterface(new WebAppInterface(this), "Android");
        // Remote debugging only in debug builds. The static call needs API 19 (KitKat) or later.
        if (MooDefine.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView1 = (ObservableWebView) findViewById(R.id.webView_main);
        mWebView1.getSettings().setTextZoom(100);
        mWebView1.getSettings().setJavaScriptEnabled(true);
        mWebView1.setWebChromeClient(new WebChromeClient());
        mWebView1.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                webViewFocus = 1;

                //長按觸發高亮流程
                if (!isHighlighting && !overScrollManager.topActive && !overScrollManager.endActive) {
                    mWebView1.setHapticFeedbackEnabled(true);
                    // Preview books never start a highlight from mWebView1.
                    if (!currentBook.isPreviewBook) startHighlight();
                } else {
                    mWebView1.setHapticFeedbackEnabled(false);
                }
                return true;
            }
        });
        mWebView1.setLongClickable(true);

        mWebView1.setHorizontalScrollBarEnabled(true);
        mWebView1.setOnTouchListener(new View.OnTouchListener() {
            int y1 = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Never set to true, so in scroll mode the listener always returns false and the
                // WebView keeps its own scrolling.
                boolean a = false;
                // Raised on every touch event. The delayed scroll runnable acts only while this is
                // true and then clears it, so one CFI report follows each finger scroll.
                scrollByFinger = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        webViewTap = 1;
                        // density must be set before the first touch. Dividing by 0f gives
                        // Infinity, which the int cast turns into Integer.MAX_VALUE.
                        currentX = (int) (event.getX() / density);
                        currentY = (int) (event.getY() / density);
                        y1 = (int) (event.getY() / density);

                        if (isHighlighting) {
                            //若點擊的 web view 為執行畫線流程者則繼續畫線，否則取消畫線流程
                            if (webViewFocus == 1) continueHighlight();
                            else {
                                cancelHighlight();
                                functionOnClick = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentX = (int) (event.getX() / density);
                        currentY = (int) (event.getY() / density);

                        //觸發上下頁切換
                        if (overScrollManager.topTrigger) {
                            overScrollManager.topActive = true;
                            overScrollManager.dragOverScrollTopHint(event.getRawY());
                        } else if (overScrollManager.endTrigger) {
                            overScrollManager.endActive = true;
                            overScrollManager.dragOverScrollEndHint(event.getRawY());
                        }

                        // In always-active mode, dragging the finger upward from the down point
                        // (currentY below y1) arms the end hint even without an overscroll.
                        if (overScrollManager.alwaysActive && currentY - y1 < 0) {
                            mViewOverScrollEnd.setVisibility(View.VISIBLE);
                            overScrollManager.endTrigger = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("ReaderActivity", "onTouch: webview1ACTION_UP");
                        if (isHighlighting) {
                            mWebView1.loadUrl("javascript:mooHighLight.highlightActionUp()");

                            //結束畫線
                            try {
                                highlightTimer.cancel();
                                highlightTimer = null;
                            } catch (Exception e) {
                            }
                        } else {
                            //觸發上下頁切換
                            if (overScrollManager.topActive) {
                                overScrollManager.hideOverScrollTopHint();
                                if (overScrollManager.enableSwitchSpine) previousSpine();
                                // Reset runs whether or not enableSwitchSpine allowed the spine
                                // change, so the next gesture starts with the triggers cleared.
                                overScrollManager.reset();
                            } else if (overScrollManager.endActive) {
                                overScrollManager.hideOverScrollEndHint();
                                if (overScrollManager.enableSwitchSpine) nextSpine();
                                overScrollManager.reset();
                            }
                        }
                        break;
                    default:
                        break;
                }

                //捲動模式下未畫線且未觸發上下頁切換時，不攔截觸控事件
                if (!isHighlighting && readerManager.readerLayout == 2 && !overScrollManager.topActive && !overScrollManager.endActive) {
                    return a;
                }

                // Consuming only MOVE stops the WebView from scrolling while highlighting or
                // outside scroll mode. DOWN and UP still pass through, so taps and long presses
                // keep working.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        //mWebView1 OnScrollChanged
        mWebView1.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int directionY, final int y) {
                if (readerManager.readerLayout == 2) {
                    pageChangedInDuration = true;
                    pageChanged = true;
                    // Debounce. Each scroll event cancels the pending runnable and posts a new
                    // one, so the CFI query runs once scrolling has paused for 500 ms. It uses the
                    // y of the last event.
                    if (scrollHandler != null) {
                        scrollHandler.removeCallbacks(scrollCFIRunnable);
                    }
                    scrollHandler = new Handler();
                    scrollCFIRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (scrollByFinger) {
                                scrollByFinger = false;
                                mWebView1.loadUrl("javascript:moo.getScrollCFI();");
                                setReadingProgressForScroll();
                                checkBookmarkVisible(y);
                            }
                        }
                    };
                    scrollHandler.postDelayed(scrollCFIRunnable, 500);

                    //當書籤出現時，若將閱讀器向下捲動回書籤出現位置的上方或向上捲動至書籤出現位置的下方，都會使書籤消失
                    if (bookmarkVisible && (y < (bookmarkVisiblPosition - screenHeight) || y > bookmarkVisiblPosition)) {
                        // For example, with bookmarkVisiblPosition 3000 and screenHeight 1920, the
                        // bookmark stays only while y is between 1080 and 3000.
                        setBookmark(false);
                    }
                }
            }

            @Override
            public void onOverScroll(int y, Boolean clampedY) {
                if (readerManager.readerLayout == 2) {
                    //已觸發底部提示時，不讓捲動觸發上一頁切換
                    if (overScrollManager.alwaysActive && overScrollManager.endTrigger) {
                        overScrollManager.topTrigger = false;
                        return;
                    }

                    if (clampedY) {
                        // A clamped overscroll at y of 10 or less counts as the top edge. Any
                        // larger y counts as the bottom edge.
                        if (y <= 10) {
                            mViewOverScrollTop.setVisibility(View.VISIBLE);
                            overScrollManager.topTrigger = true;

                            Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    // Top trigger lapses after 20 ms unless an ACTION_MOVE has
                                    // already turned it into topActive. So the drag must follow
                                    // the overscroll closely.
                                    if (!overScrollManager.topActive) overScrollManager.topTrigger = false;
                                }
                            };

                            if (!overScrollManager.topActive) {
                                overScrollManager.showScrollTopHint();
                                handler.postDelayed(r, 20);
                            } else {
                                handler.removeCallbacks(r);
                            }
                        } else {
                            mViewOverScrollEnd.setVisibility(View.VISIBLE);
                            overScrollManager.endTrigger = true;

                            Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    // Same 20 ms window for the end trigger and endActive.
                                    if (!overScrollManager.endActive) overScrollManager.endTrigger = false;
                                }
                            };

                            if (!overScrollManager.endActive) {
                                overScrollManager.showScrollEndHint();
                                handler.postDelayed(r, 20);
                            } else {
                                handler.removeCallbacks(r);
                            }
                        }
                    } else {
                        // An unclamped overscroll drops both triggers, so a later move will not
                        // activate a hint.
                        overScrollManager.topTrigger = false;
                        overScrollManager.endTrigger = false;
                    }
                }
            }
        });
        mWebView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //將 WebView 設定為原始比例
        mWebView1.getSettings().setLoadWithOverviewMode(true);
        mWebView1.getSettings().setUseWideViewPort(false);
        mWebView1.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        if (MooDefine.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ObservableWebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView2 = (WebView) findViewById(R.id.webView_second);
        mWebView2.getSettings().setTextZoom(100);
        mWebView2.getSettings().setJavaScriptEnabled(true);
        mWebView2.setWebChromeClient(new WebChromeClient());
        mWebView2.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                webViewFocus = 2;
                // A long press while pagination is still running raises forceStopPagination before
                // highlighting starts.
                if (!paginationDone) forceStopPagination = true;

                //長按觸發高亮流程
                if (!isHighlighting) {
                    mWebView2.setHapticFeedbackEnabled(true);
                    startHighlight();
                } else {
                    mWebView2.setHapticFeedbackEnabled(false);
                }
                return true;
            }
        });
        mWebView2.setLongClickable(true);

        mWebView2.setHorizontalScrollBarEnabled(false);
        mWebView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        webViewTap = 2;
                        currentX = (int) (event.getX() / density);
                        currentY = (int) (event.getY() / density);

                        if (isHighlighting) {
                            //若點擊的 web view 為執行畫線流程者則繼續畫線，否則取消畫線流程
                            if (webViewFocus == 2) continueHighlight();
                            else {
                                cancelHighlight();
                                functionOnClick = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // mWebView2 tracks finger position during a move only while highlighting.
                        // It has no overscroll page switching.
                        if (isHighlighting) {
                            currentX = (int) (event.getX() / density);
                            currentY = (int) (event.getY() / density);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isHighlighting) {
                            mWebView2.loadUrl("javascript:mooHighLight.highlightActionUp()");

                            //結束畫線
                            try {
                                highlightTimer.cancel();
                                highlightTimer = null;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    default:
                        break;
                }

                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        mWebView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebViewPage = (WebView) findViewById(R.id.webView_page);
        mWebViewPage.getSettings().setTextZoom(100);
        mWebViewPage.getSettings().setJavaScriptEnabled(true);
        mWebViewPage.setWebChromeClient(new WebChromeClient());
        mWebViewPage.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebViewPage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebViewPage.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebViewTemp = (WebView) findViewById(R.id.webView_temp);
        mWebViewTemp.getSettings().setTextZoom(100);
        mWebViewTemp.getSettings().setJavaScriptEnabled(true);
        mWebViewTemp.setWebChromeClient(new WebChromeClient());
        mWebViewTemp.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebViewTemp.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebViewTemp.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void initView_readerControl() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_reader);
        // Locked closed, so swiping cannot open the drawer. It can only be opened from code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        functionBarHeader = (View) findViewById(R.id.include_reader_function_header);
        functionBarFooter = (View) findViewById(R.id.include_reader_function_footer);
        functionBarScribbles = (View) findViewById(R.id.include_reader_functionbar_suribbles);

        TextView mTextViewLibrary = (TextView) findViewById(R.id.textView_library);
        mTextViewTitle = (TextView) findViewById(R.id.textView_reader_title);
        shadow = (ImageView) findViewById(R.id.imageView_shadow);
        shadow.setVisibility(View.INVISIBLE);

        Button mButtonA = (Button) findViewById(R.id.button_a);
        Button mButtonB = (Button) findViewById(R.id.button_b);
        Button mButtonC = (Button) findViewById(R.id.button_c);
        Button mButtonD = (Button) findViewById(R.id.button_d);
        Button mButtonE = (Button) findViewById(R.id.button_e);
        mButtonHighlight = (Button) findViewById(R.id.button_f);
        mButtonScribbles = (Button) findViewById(R.id.button_scribbles);
        // Hidden, but still wired to mainButtonClick, so making it visible is enough to enable it.
        mButtonScribbles.setVisibility(View.GONE);
        mButtonScribbles.setOnClickListener(mainButtonClick);
        mButtonBookmark = (Button) findViewById(R.id.button_bookmark);
        mButtonFitType = (Button) findViewById(R.id.button_fit);

        // Tablets get a 60 dp wide bookmark button with a larger glyph.
        if (systemManager.isTablet()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButtonBookmark.getLayoutParams();
            params.width = systemManager.dpToPx(60);
            mButtonBookmark.setLayoutParams(params);
            mButtonBookmark.setTextSize(65);
        }
        // Zero-duration animations apply the offset at once. Offsets of -7 dp in Y and 4 dp in X
        // are relative (By), so calling this method again would shift the button further.
        mButtonBookmark.animate().translationYBy(-systemManager.dpToPx(7)).setDuration(0).start();
        mButtonBookmark.animate().translationXBy(systemManager.dpToPx(4)).setDuration(0).start();

        // iconFont must be loaded before this method runs. The button labels set below are meant
        // to be drawn in that font.
        mButtonA.setTypeface(iconFont);
        mButtonB.setTypeface(iconFont);
        mButtonC.setTypeface(iconFont);
        mButtonD.setTypeface(iconFont);
        mButtonE.setTypeface(iconFont);
        mButtonHighlight.setTypeface(iconFont);
        mButtonBookmark.setTypeface(iconFont);

        mButtonA.setText("\ue600");
        mButtonB.setText("\ue601");
        mButtonC.setText("\ue602");
        mButtonD.setText("\ue604");
        mButtonE.setText("\ue605");
        mButtonHighlight.setText("\ue606");
        mButtonBookmark.setText("\ue616");
        mTextViewLibrary.setTypeface(thin);
        mTextViewLibrary.setText("書櫃");

        mButtonA.setOnClickListener(mainButtonClick);
        mButtonC.setOnClickListener(mainButtonClick);
        mButtonD.setOnClickListener(mainButtonClick);
        mButtonE.setOnClickListener(mainButtonClick);
        mButtonHighlight.setOnClickListener(mainButtonClick);
        mTextViewLibrary.setOnClickListener(mainButtonClick);
        mButtonBookmark.setOnClickListener(mainButtonClick);
        mButtonFitType.setOnClickListener(mainButtonClick);

        mProgressBarLoading = (ProgressBar) findViewById(R.id.progressBar_loading);
        mTextViewLoading = (TextView) findViewById(R.id.textView_loading);

        //全書排版狀態
        mProgressBarPagination = (ProgressBar) findViewById(R.id.progressBar_pagination);
        mSeekBarPagination = (SeekBar) findViewById(R.id.seekBar_pagination);
        mTextViewPagination = (TextView) findViewById(R.id.textView_pagination);

        //拖動目錄
        seekWindow = (View) findViewById(R.id.include_seek_window);
        mTextViewSeekChapter = (TextView) findViewById(R.id.textView_seek_chapter);
        mTextViewSeekPercent = (TextView) findViewById(R.id.textView_seek_percent);
        mTextViewSeekPage = (TextView) findViewById(R.id.textView_seek_page);
    }
}
