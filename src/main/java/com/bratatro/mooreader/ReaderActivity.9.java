package com.bratatro.mooreader;

import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Firebase.mFirebaeCrashReport;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity
                            implements AppTipsFragment.OnFragmentInteractionListener,
                                       TipsContentFragment.OnFragmentInteractionListener {

    // Hook ============================================================================
    private ObservableWebView mWebViewFixedLayoutScroll;
    private SeekBar mSeekBarPagination;
    private ProgressBar mProgressBarLoading;
    private View mViewOverScrollEnd;
    // Hook End --------------------------------------------------------------------------


    // MooBookItem ========
    private MooBookItem currentBook = new MooBookItem();


    // MooLab Manager ========
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();


    // Fixed Layout Reflow Side ========
    private float d = 0;
    // Fixed Layout Break Point
    private ArrayList<MooPagination> paginationList = new ArrayList<>();
    private int currentSpine = 0;
    private int currentPage = 0;
    private int bookmarkVisiblPosition = 0;


    // WebView Zoom ========
    private float fixedLayoutWebviewScale = 1;
    private float fixedLayoutWebviewInitScale;
    private Boolean fixedLayoutWebviewScaling;


    // Gesture
    private int currentX;
    private int currentY;


    // Handler
    private Handler scrollHandler;
    private Runnable scrollCFIRunnable;


    // Utils ========================
    private float density;
    private Boolean changeSpineLoading = false;
    private Boolean pageChanged = false;
    private Boolean webViewOnClick = false;
    private Boolean pageChangedInDuration = false;
    private Boolean bookmarkVisible = false;
    private Boolean scrollByFinger = false;
    private Boolean fixedLayoutWebViewReload = false;
    private Boolean fixedLayoutWebViewRelease = false;
    private int fixedLayoutScrollOrientation = 0;
    private int fixedLayoutScrollFitType = 0;


    private boolean mSrollBoolean = false;
    private void initView_fixedLayout_scroll() {
        fixedLayoutScrollOrientation = systemManager.getOrientation();
        fixedLayoutScrollFitType = readerManager.readerFitType;
        mWebViewFixedLayoutScroll = (ObservableWebView) findViewById(R.id.webView_fixed_layout_scroll);
        // Fixes text zoom at 100 so the system font size does not alter fixed-layout pages.
        mWebViewFixedLayoutScroll.getSettings().setTextZoom(100);

        // Zoom
        mWebViewFixedLayoutScroll.getSettings().setBuiltInZoomControls(true);
        mWebViewFixedLayoutScroll.getSettings().setDisplayZoomControls(false);

        // JS enable
        mWebViewFixedLayoutScroll.getSettings().setJavaScriptEnabled(true);

        // Java Scipt Interface
        mWebViewFixedLayoutScroll.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Character Set
        mWebViewFixedLayoutScroll.getSettings().setDefaultTextEncodingName("utf-8");

        // Debug Mode
        if(MooDefine.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ObservableWebView.setWebContentsDebuggingEnabled(true);

        // Picture Listener
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebViewFixedLayoutScroll.setPictureListener(new WebView.PictureListener() {
                @Override
                public void onNewPicture(WebView webView, Picture picture) {
                    if (readerManager.webviewNeedScroll) {
                        mWebViewFixedLayoutScroll.loadUrl("javascript:window.scrollTo(0,"+readerManager.webviewScrollPositionJS+")");
                        readerManager.webviewNeedScroll = false;
                        readerManager.webviewScrollPosition = 0;
                        readerManager.webviewScrollPositionJS = 0;
                    }
                }
            });
        }

        // WebChrome
        mWebViewFixedLayoutScroll.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                mFirebaeCrashReport.setFirebaseLog(3, "ReaderActivity", consoleMessage.toString());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // WebViewClient
        mWebViewFixedLayoutScroll.setWebViewClient(new WebViewClient() {
            Boolean init = true;
            String newString = "";

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("ReaderActivity", "shouldInterceptRequest: "+url);
                // Local server URLs are stripped to a relative path before the checks below.
                if(url.contains(serverManager.localHostURL())){
                    url = url.replace(serverManager.localHostURL(),"");
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", "[Fixlayout URL ALTERED]"+url);
                    newString = url;
                    Log.d("ReaderActivity", "shouldInterceptRequest_old_1: "+url);
                    Log.d("ReaderActivity", "shouldInterceptRequest_new_1: "+url);
                } else {
                    newString = url;
                    Log.d("ReaderActivity", "shouldInterceptRequest_old_2: "+url);
                    Log.d("ReaderActivity", "shouldInterceptRequest_new_2: "+url);
                }
                Log.d("ReaderActivity", "shouldInterceptRequest_old_3: "+url);
                Log.d("ReaderActivity", "shouldInterceptRequest_new_3: "+url);


                WebResourceResponse response = null;
                // jQuery CDN requests and non-https URLs go to the default handler. Any other
                // https URL triggers openUrlAlert and returns null, so the WebView loads it
                // itself.
                if(!newString.contains("https://code.jquery.com/")) {
                    if (newString.contains("https")) {
                        // shouldInterceptRequest runs off the main thread, so the alert is posted
                        // to the UI thread.
                        ReaderActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openUrlAlert(newString);
                            }
                        });
                    } else {
                        response = super.shouldInterceptRequest(view, url);
                    }
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(MooDefine.DEBUG) Log.d("ReaderActivity", "Fixed Layout WebView Page Finished-" + url);
                mWebViewFixedLayoutScroll.setVisibility(View.VISIBLE);
                mProgressBarLoading.setVisibility(View.GONE);

                if(Build.VERSION.SDK_INT > 18){
                    // In double scroll several spines can share one page, so the spine is mapped
                    // to a page index. Otherwise page and spine are equal.
                    if(readerManager.isDoubleScroll) currentPage = fixedLayout_currentSpineToPageIndex();
                    else currentPage = currentSpine;
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            changeSpineLoading = false;
                            Log.d("ReaderActivity", "run: in");
                            // Restores the position one second after load. The JS offset is page
                            // times frame height with no density factor, while onScroll divides
                            // the native offset by density.
                            mWebViewFixedLayoutScroll.loadUrl("javascript:window.scrollTo(0,"+currentPage*readerManager.fixedLayoutFrameHeight+")");
                        }
                    };
                    handler.postDelayed(runnable,1000);
                } else {
                    changeSpineLoading = false;
                    // Spine 0 starts at the top, so no pending scroll is queued for it.
                    if(currentSpine > 0){
                        if(readerManager.isDoubleScroll) currentPage = fixedLayout_currentSpineToPageIndex();
                        else currentPage = currentSpine;
                        // On older releases the scroll is not run here; the flag makes the picture
                        // listener run it once content is drawn.
                        readerManager.webviewNeedScroll = true;
                        readerManager.webviewScrollPositionJS = currentPage*readerManager.fixedLayoutFrameHeight;
                    }
                }

                mSeekBarPagination.setProgress(currentPage);

                fixedLayout_scrollAppendTimer();
                fixedLayout_checkBookmarkVisible(currentPage);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // The first scale change records the old scale as the baseline.
                // fixedLayoutWebviewScale is relative to it. Example: baseline 2.0 and new scale
                // 3.0 give 1.5; returning to 2.0 resets it to 1.
                if(init){ fixedLayoutWebviewInitScale = oldScale; init = false; }

                if(newScale != fixedLayoutWebviewInitScale) {
                    fixedLayoutWebviewScaling = true;
                    fixedLayoutWebviewScale = newScale/fixedLayoutWebviewInitScale;
                } else {
                    fixedLayoutWebviewScaling = false;
                    fixedLayoutWebviewScale = 1;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ReaderActivity", "URL__"+url);

                if(url.contains(serverManager.localHostURL())){
                    url = url.replace(serverManager.localHostURL(),"");
                }

                webViewOnClick = true;

                // Any link containing "http" goes to openUrlAlert.
                if(url.contains("http")) openUrlAlert(url);

                // Always returns true, so the WebView never navigates on its own.
                return true;
            }

        });

        // WebView OnScroll
        mWebViewFixedLayoutScroll.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            int page;
            int range = 3;
            int maxPageSize = 0;
            Boolean init = true;
            @Override
            public void onScroll(int direction, int scrollY) {

                // Skips the first callback and the one caused by a reload, so they don't move the
                // page or the loaded range. Only the reload flag is cleared here; the release flag
                // stays set and keeps suppressing callbacks.
                if(init || fixedLayoutWebViewReload || fixedLayoutWebViewRelease) {
                    init = false;
                    fixedLayoutWebViewReload = false;
                    return;
                }

                pageChangedInDuration = true;
                pageChanged = true;
                scrollByFinger = true;

                // Converts the scroll offset to a page index. Dividing by the zoom factor gives
                // the unzoomed offset, and dividing by the frame height in pixels gives the page.
                // Example: scrollY 3000 at scale 1.5 is 2000; a frame height of 500 at density 2
                // is 1000 px, so the page is 2.
                page = (int) (((int) (scrollY/fixedLayoutWebviewScale)) / (readerManager.fixedLayoutFrameHeight*density));
                currentPage = page;

                if(readerManager.isDoubleScroll){
                    // In double scroll, the page indexes paginationList rather than spines. The
                    // spine is taken from centre, then left, then right, where -1 means that slot
                    // is empty.
                    MooPagination pagination = paginationList.get(page);

                    if(pagination.centerSpine != -1) currentSpine = pagination.centerSpine;
                    else if(pagination.leftSpine != -1) currentSpine = pagination.leftSpine;
                    else currentSpine = pagination.rightSpine;

                } else {
                    currentSpine = page;
                }

                mSeekBarPagination.setProgress(page);

                if(readerManager.isDoubleScroll){
                    maxPageSize = paginationList.size();
                } else {
                    maxPageSize = currentBook.bookContentList.size();
                }

                if(direction == 0){
                    //TOP

                    mSrollBoolean = true;

                    // Scrolling up: when the loaded range reaches more than `range` pages below
                    // the current page, the last spine is blanked and the end shrinks by one. The
                    // range never shrinks while its start is 0.
                    if(readerManager.fixedLayoutScrollRangeStart != 0 && (readerManager.fixedLayoutScrollRangeEnd-page) > range) {
                        fixedLayout_appendBlankForScroll(readerManager.fixedLayoutScrollRangeEnd);
                        readerManager.fixedLayoutScrollRangeEnd--;
                    }
                    // Extends the loaded range upward once the page is within `range` of its
                    // start. Example: with range 3, page 10 and start 8, the gap is 2, so start
                    // becomes 7 and spine 7 is appended.
                    if((readerManager.fixedLayoutScrollRangeStart-1) >= 0 && (page - readerManager.fixedLayoutScrollRangeStart) < range){
                        readerManager.fixedLayoutScrollRangeStart--;
                        fixedLayout_appendSpineForScroll(readerManager.fixedLayoutScrollRangeStart);
                    }

                } else {
                    //BOTTOM

                    mSrollBoolean = true;

                    // Scrolling down mirrors the upward case. The first spine is blanked once the
                    // page is more than `range` past the start, unless the end is already the last
                    // page.
                    if(readerManager.fixedLayoutScrollRangeEnd != (maxPageSize-1) && (page-readerManager.fixedLayoutScrollRangeStart) > range) {

                        fixedLayout_appendBlankForScroll(readerManager.fixedLayoutScrollRangeStart);
                        readerManager.fixedLayoutScrollRangeStart++;
                    }
                    // The end grows by one while it stays below maxPageSize, so the appended index
                    // is at most maxPageSize - 1.
                    if((readerManager.fixedLayoutScrollRangeEnd+1) < maxPageSize && (readerManager.fixedLayoutScrollRangeEnd - page) < range){
                        readerManager.fixedLayoutScrollRangeEnd++;
                        fixedLayout_appendSpineForScroll(readerManager.fixedLayoutScrollRangeEnd);
                    }
                }

                // Get CFI
                if(scrollHandler != null) scrollHandler.removeCallbacks(scrollCFIRunnable);
                scrollHandler = new Handler();
                scrollCFIRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(scrollByFinger){
                            scrollByFinger = false;
                            readerManager.getCurrentCFI("", currentSpine, currentBook.bookContentList.get(currentSpine).title);
                            fixedLayout_checkBookmarkVisible(currentPage);
                        }
                    }
                };
                scrollHandler.postDelayed(scrollCFIRunnable,500);

                // Leaving the page the bookmark was shown for hides the bookmark.
                if(bookmarkVisible && bookmarkVisiblPosition != currentPage) {
                    setBookmark(false);
                }
            }

            @Override
            public void onOverScroll(int scrollUp, Boolean clampedY) {

                // Over-scroll hints apply only to readerLayout 2 and never to preview books.
                if(readerManager.readerLayout != 2) return;
                if(currentBook.isPreviewBook) return;

                // With alwaysActive, once the end hint is triggered further over-scroll events are
                // ignored.
                if(overScrollManager.alwaysActive && overScrollManager.endTrigger) {
                    overScrollManager.topTrigger = false;
                    return;
                }

                if(clampedY) {
                    // End
                    if(scrollUp > 10) {
                        mViewOverScrollEnd.setVisibility(View.VISIBLE);
                        overScrollManager.endTrigger = true;
                        final Handler handler = new Handler();
                        final Runnable cancel  = new Runnable() {
                            public void run() {
                                if(!overScrollManager.endActive) {
                                    overScrollManager.endTrigger = false;
                                }
                            }

                        };

                        if(!overScrollManager.endActive){
                            overScrollManager.showScrollEndHint();
                            // If the user has not started dragging the end hint within 20 ms, the
                            // trigger is cleared.
                            handler.postDelayed(cancel, 20);
                        } else {
                            handler.removeCallbacks(cancel);
                        }
                    }

                } else {
                    // Top
                    overScrollManager.topTrigger = false;
                    overScrollManager.endTrigger = false;
                }

            }
        });

        mWebViewFixedLayoutScroll.setOnTouchListener(new View.OnTouchListener() {
            int y1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                scrollByFinger = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch coordinates are kept in density-independent units, like the scroll
                        // maths.
                        currentX = (int) (event.getX()/density);
                        currentY = (int) (event.getY()/density);
                        y1 = (int) (event.getY()/density);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentX = (int) (event.getX()/density);
                        currentY = (int) (event.getY()/density);
                        if(overScrollManager.topTrigger) {
                            overScrollManager.topActive = true;
                            overScrollManager.dragOverScrollTopHint(event.getRawY());
                        } else if (overScrollManager.endTrigger) {
                            overScrollManager.endActive = true;
                            overScrollManager.dragOverScrollEndHint(event.getRawY());
                        }

                        // With alwaysActive, an upward finger drag (y below the down position)
                        // shows the end hint directly.
                        if(overScrollManager.alwaysActive && (currentY-y1<0)){
                            mViewOverScrollEnd.setVisibility(View.VISIBLE);
                            overScrollManager.endTrigger = true;
                        }

                        break;
                    // Releasing an active end hint may switch to reading-finished mode. Either
                    // hint resets the manager state on release.
                    case MotionEvent.ACTION_UP:
                        if(overScrollManager.topActive) {
                            overScrollManager.hideOverScrollTopHint();
                            if(overScrollManager.enableSwitchSpine) { }
                            overScrollManager.reset();
                        } else if (overScrollManager.endActive) {
                            overScrollManager.hideOverScrollEndHint();
                            if(overScrollManager.enableSwitchSpine) // Over Scroll End Switch Spine
                                startReadingFinishedMode();
                            overScrollManager.reset();
                        }
                        break;
                    default:
                        break;
                }


                // In layout 2 with no hint active, returning false leaves scrolling to the
                // WebView.
                if((readerManager.readerLayout == 2)  && !(overScrollManager.topActive || overScrollManager.endActive)){
                    return false;
                }

                // Otherwise only move events are consumed.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }
}
