package com.bratatro.mooreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooAppTipsManager;
import com.bratatro.mooreader.Managers.MooDecryptManager;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSyncManager;
import com.bratatro.mooreader.Utils.MyFloatView;
import java.util.ArrayList;
import java.util.Timer;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {

    private Bitmap mZoomBitmap;
    private boolean isPlaying = false;

    private GestureDetectorCompat mDetector;
    /**
     * Static, so the bar state carries over to the next ReaderActivity instance.
     */
    private static Boolean isFunctionBarAppear = false;
    private Boolean webViewOnClick = false;
    private Boolean tooltipOnClick = false;
    private Boolean functionOnClick = false;
    private Boolean longPress = false;
    private Boolean forceStopTemp = false;
    private Boolean forceShutDown = false;
    private DrawerLayout mDrawerLayout;
    private AppTipsFragment appTipsFragment;

    private View feedbackWindow;
    private View functionBarFooter;
    private View functionBarHeader;
    private View functionBarScribbles;
    private Button mButtonTipsCancel;
    private Button mButtonTipsNext;
    private EditText mEditTextFeedback;
    private FrameLayout mFrameLayoutAppTips;
    private ImageView mImageViewTips;
    private SeekBar mSeekBarPagination;
    private CustomTouchViewPager mViewPagerFixedLayout;
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private ObservableWebView mWebViewFixedLayoutScroll;
    private View popupAnnotation;
    private View popupFeedback;
    private View popupMore;
    private View popupSetting;
    private View readerBookInfo;
    private View readerBookVersion;
    private View readerFootnote;
    private Timer readerSyncTimer;
    private View readerTips;
    private Timer screenTimer;
    private ImageView shadow;
    private View tooltip;
    private View zoomingImage;
    private DBHelper dbhelper = null;
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooDecryptManager decryptManager = MooDecryptManager.getInstance();
    private MooSyncManager syncManager = MooSyncManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    private MooAppTipsManager appTips = new MooAppTipsManager();
    private ArrayList<MooPagination> paginationList = new ArrayList<>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<>();
    private int currentSpine = 0;
    private int currentPage = 0;
    private int tempMaxSpine = 0;
    private int tempPage = 0;
    private int tipsCount = 0;
    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean forceStopPagination = false;
    private Boolean pageChanged = false;
    private Boolean bookmarkOnClick = false;
    private Boolean isHighlighting = false;
    private Boolean pageChangedInDuration = false;
    private Boolean createTimerAtFirst = true;
    private Boolean readingFinishedMode = false;
    private Boolean readerIntroVisible = false;
    private Boolean appendTempSpine = false;
    private MyFloatView myFV = null;

    /**
     * Asks for confirmation before the URL is opened outside the app; Cancel does nothing.
     */
    private void openUrlAlert(final String url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("您即將連到外部網站，繼續前往？");
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

            }
        });
        dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    private void backAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("確定要回到書櫃嗎？");
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // flowType is set back to 0 before the activity finishes.
                MooEpubManager.flowType = 0;
                finish();
            }
        });
        dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    //強制關閉
    public void forceCloseForeverBookAlert() {
        // Any exception while building or showing the dialog is swallowed, so the activity stays
        // open without it.
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("暢讀久久的書籍需每 24 小時認證一次，請先同步書櫃後再繼續閱讀，謝謝。");
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Not cancelable and with a single button, so the only way out is closing the
                    // reader.
                    finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }


    @Override
    public void onBackPressed() {

        // Only the first visible overlay in this order is closed, one per press. Case 0, the
        // leave-the-book prompt, applies only when nothing is open.
        int backButtonCase = 0;

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            backButtonCase = 1;
        } else if (zoomingImage.getVisibility() == View.VISIBLE) {
            backButtonCase = 2;
        } else if (popupSetting.getVisibility() == View.VISIBLE) {
            backButtonCase = 3;
        } else if (popupMore.getVisibility() == View.VISIBLE) {
            backButtonCase = 4;
        } else if (readerBookInfo.getVisibility() == View.VISIBLE) {
            backButtonCase = 5;
        } else if (readerBookVersion.getVisibility() == View.VISIBLE) {
            backButtonCase = 6;
        } else if (readerTips.getVisibility() == View.VISIBLE) {
            backButtonCase = 7;
        } else if (popupFeedback.getVisibility() == View.VISIBLE) {
            backButtonCase = 8;
        } else if (popupAnnotation.getVisibility() == View.VISIBLE) {
            backButtonCase = 9;
        } else if (feedbackWindow.getVisibility() == View.VISIBLE) {
            backButtonCase = 10;
        } else if (mFrameLayoutAppTips.getVisibility() == View.VISIBLE) {
            // App tips are showing: back does nothing
            backButtonCase = 11;
        }

        switch (backButtonCase) {
            case 0:
                // The dialog does not block, so the media player is closed whether or not the user
                // then confirms.
                backAlert();
                if (myFV != null) {
                    myFV.colseMediaPlayer();
                    isPlaying = false;
                }
                break;
            case 1:
                mDrawerLayout.closeDrawers();
                break;
            case 2:// 關閉高解圖
                mZoomBitmap.recycle();
                zoomingImage.setVisibility(View.GONE);
                break;
            case 3:// 關閉偏好設定
                shadow.setVisibility(View.INVISIBLE);
                popupSetting.setVisibility(View.INVISIBLE);

                // Closing settings also toggles the function bar, then reloads if the layout
                // setting changed.
                callFunctionBar();

                reloadIfLayoutChanged();
                break;
            case 4:// 關閉更多
                shadow.setVisibility(View.INVISIBLE);
                popupMore.setVisibility(View.INVISIBLE);
                break;
            case 5:// 關閉書籍資訊
                shadow.setVisibility(View.INVISIBLE);
                readerBookInfo.setVisibility(View.INVISIBLE);
                break;
            case 6:// 關閉書籍版本資訊
                shadow.setVisibility(View.INVISIBLE);
                readerBookVersion.setVisibility(View.INVISIBLE);
                break;
            case 7:// 關閉App使用教學
                // Reset the tips to the first one, so the next opening starts from the beginning.
                tipsCount = 0;
                mButtonTipsCancel.setVisibility(View.VISIBLE);
                mButtonTipsNext.setText("下一則");
                mImageViewTips.setBackgroundResource(R.drawable.t1);

                readerTips.setVisibility(View.INVISIBLE);
                shadow.setVisibility(View.GONE);

                break;
            case 8:// 關閉意見回覆
                // Hide the keyboard first, then close the feedback popup and discard its text.
                InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                imm2.hideSoftInputFromWindow(shadow.getWindowToken(), 0);
                shadow.setVisibility(View.INVISIBLE);
                popupFeedback.setVisibility(View.INVISIBLE);
                mEditTextFeedback.setText("");
                break;
            case 9:// 關閉彈出標註選單
                shadow.setVisibility(View.INVISIBLE);
                popupAnnotation.setVisibility(View.INVISIBLE);
                break;
            case 10:// 關閉經驗回報詳細選單
                shadow.setVisibility(View.INVISIBLE);
                feedbackWindow.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void alertDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    // App 使用教學
    private void showAppTips(Boolean automatic) {
        int type;
        // bookType 0 maps to tips type 1, every other book type to 2.
        if (MooEpubManager.bookType == 0) {
            type = 1;
        } else {
            type = 2;
        }
        Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        mFrameLayoutAppTips.setAnimation(fade_in);
        mFrameLayoutAppTips.setVisibility(View.VISIBLE);

        appTipsFragment = AppTipsFragment.newInstance(type, automatic);
        // Added to the back stack under "AppTips" so onFragmentInteraction can remove it with
        // popBackStack.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_app_tips,
                appTipsFragment, "AppTipsFragment").addToBackStack("AppTips").commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Sets a click flag that makes eventCondition report busy until resetCondition clears it.
        functionOnClick = true;
        // Requires appTipsFragment, set in showAppTips.
        if (appTipsFragment.mCheckBox.isChecked()) {
            appTips.doNotShowTipsAgain(1);
        }
        Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        mFrameLayoutAppTips.setAnimation(fade_out);
        getSupportFragmentManager().popBackStack();

        mFrameLayoutAppTips.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(MooDefine.DEBUG) {
            Log.d("ReaderActivity", "onDestroy");
        }

        // The stop flags are raised first, before any web view below is destroyed.
        forceStopPagination = true;
        forceStopTemp = true;

        // Forced shutdowns and preview books skip the sync timer and the progress save.
        if (!forceShutDown) {
            if (!currentBook.isPreviewBook) {
                // The sync timer exists only once createTimerAtFirst is false.
                if (!createTimerAtFirst) {
                    readerSyncTimer.cancel();
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", ":::Sync Timer Stop:::");
                    }

                    // Progress is saved only if the page changed during this period and CFIList
                    // has entries.
                    if (pageChangedInDuration && readerManager.CFIList.size() > 0) {
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "Progress" + readerManager.readerProgress);
                        }
                        readerManager.updateLocalReadingPing(readerManager.readerProgress);
                    }
                }
            }
        } else {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "強制結束");
            }
        }


        if (screenTimer != null) {
            screenTimer.cancel();
        }

        if (mViewPagerFixedLayout != null) {
            // Fixed-layout pages are found by the tag "WebView" plus their index, one per
            // pagination entry; pages not found are skipped.
            for (int index = 0; index < paginationList.size(); index++) {
                WebView mWebView = (WebView) mViewPagerFixedLayout.findViewWithTag("WebView" + index);
                if (mWebView != null) {
                    mWebView.onPause();
                    mWebView.destroy();
                }
            }
        }

        //Fixed Layout 合併一頁
        if (mWebViewFixedLayoutScroll != null) {
            mWebViewFixedLayoutScroll.onPause();
            mWebViewFixedLayoutScroll.destroy();
        }

        //Reflowable Layout
        mWebView1.onPause();
        mWebView1.destroy();

        // The server is stopped before the managers are cleared. An exception in any step skips
        // the remaining clears without notice.
        try {
            serverManager.stopServer();
            epubManager.clear();
            currentBook.clear();
            readerManager.clear();
            decryptManager.clear();
            syncManager.clear();
        } catch (Exception e) {
        }

        closeDatabase();

        System.gc();
        Runtime.getRuntime().gc();


    }


    private void openDatabase() {
        dbhelper = new DBHelper(this);
    }

    private void closeDatabase() {
        dbhelper.close();
    }


    private void ______GestureDetector_____() {
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every touch first; its result is ignored and normal dispatch still
        // runs.
        this.mDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * True while any overlay is visible (0 is View.VISIBLE) or a click, highlight, intro or
     * finished mode is active.
     */
    private Boolean eventCondition() {

        return readerIntroVisible ||
                readingFinishedMode ||
                webViewOnClick ||
                isHighlighting ||
                functionOnClick ||
                bookmarkOnClick ||
                tooltipOnClick ||
                mDrawerLayout.isDrawerOpen(Gravity.LEFT) ||
                popupSetting.getVisibility() == 0 ||
                tooltip.getVisibility() == 0 ||
                popupAnnotation.getVisibility() == 0 ||
                popupFeedback.getVisibility() == 0 ||
                readerBookInfo.getVisibility() == 0 ||
                readerBookVersion.getVisibility() == 0 ||
                zoomingImage.getVisibility() == 0 ||
                readerTips.getVisibility() == 0 ||
                readerFootnote.getVisibility() == 0 ;
    }

    /**
     * Clears only the per-touch click flags; isHighlighting and the modes stay as they are.
     */
    private void resetCondition() {
        bookmarkOnClick = false;
        tooltipOnClick = false;
        webViewOnClick = false;
        functionOnClick = false;
        longPress = false;
    }


    private void callFunctionBar() {
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_slide_down);
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_slide_up);
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.footer_slide_down);
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.footer_slide_up);
        Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        if (!isFunctionBarAppear) {

            // While the scribbles bar is visible, the header and footer stay hidden instead of
            // appearing.
            if (functionBarScribbles.getVisibility() == View.VISIBLE) {
                functionBarHeader.setAnimation(fade_out);
                functionBarHeader.setVisibility(View.GONE);
                functionBarFooter.setAnimation(fade_out);
                functionBarFooter.setVisibility(View.GONE);
                isFunctionBarAppear = false;
            } else {
                functionBarHeader.setAnimation(fade_in);
                functionBarHeader.setVisibility(View.VISIBLE);
                functionBarFooter.setAnimation(fade_in);
                functionBarFooter.setVisibility(View.VISIBLE);
                isFunctionBarAppear = true;
            }

        } else {

            functionBarHeader.setAnimation(fade_out);
            functionBarHeader.setVisibility(View.GONE);
            functionBarFooter.setAnimation(fade_out);
            functionBarFooter.setVisibility(View.GONE);
            isFunctionBarAppear = false;

        }
    }

    private void nextPage() {
        // Nothing happens until at least one pagination, temporary or full, has finished.
        if (tempPaginationDone || paginationDone) {
            // Advance within the active list only while a next entry exists. With 5 entries the
            // last index is 4, so this holds for page 0 to 3. tempPage indexes tempPaginationList
            // and currentPage indexes paginationList, chosen by useTempPagination.
            if ((useTempPagination && tempPage + 1 <= tempPaginationList.size() - 1) ||
                    (!useTempPagination && currentPage + 1 <= paginationList.size() - 1)) {

                pageChanged = true;
                pageChangedInDuration = true;

                    // scrollMethod 0 scrolls natively by pageWidth; 1 scrolls through JavaScript
                    // by pageWidthJS. Any other value moves no content, but the counters below
                    // still advance.
                    if (MooReaderManager.scrollMethod == 0) {
                        mWebView1.scrollBy(MooReaderManager.pageWidth, 0);

                        if(MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "Native ScrollBy");
                        }

                    } else if (MooReaderManager.scrollMethod == 1) {
                        mWebView1.loadUrl("javascript:window.scrollBy(" + MooReaderManager.pageWidthJS + ",0)");

                        if(MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "Window ScrollBy");
                        }

                    }

                // Both counters always move together, so either list can be used afterwards
                // without resyncing.
                currentPage += 1;
                tempPage += 1;

                if (useTempPagination) {

                    if(tempPage < tempPaginationList.size()) {

                        MooPagination temp = tempPaginationList.get(tempPage);

                        switch (readerManager.readerLayout) {
                            case 0://Single layout
                                // A page whose leftSpine differs from currentSpine belongs to the
                                // next spine, which has to be loaded before it can show.
                                if (temp.leftSpine != currentSpine) {
                                    checkNextPagePagination();
                                }

                                break;

                            case 1://double layout

                                // Pages without a second web view hide mWebView2, so the previous
                                // right-hand page does not stay visible.
                                if (!temp.secondWebView) {
                                    mWebView2.setVisibility(View.INVISIBLE);
                                }

                                if (temp.leftSpine != currentSpine) {
                                    checkNextPagePagination();
                                } else {
                                    //Second Page
                                    if (temp.secondWebView) {
                                        secondWebView(temp.rightSpine, 0, 0);
                                    }
                                }
                                break;

                        }
                    }
                } else {

                    if (currentPage < paginationList.size()) {

                        MooPagination page = paginationList.get(currentPage);
                    switch (readerManager.readerLayout) {
                        case 0://Single layout
                        if (page.leftSpine != currentSpine) {
                            checkNextPagePagination();
                        }
                        break;

                        case 1://double layout

                        if (!page.secondWebView) {
                            mWebView2.setVisibility(View.INVISIBLE);
                        }

                        if (page.leftSpine != currentSpine) {
                            checkNextPagePagination();
                        } else {
                            //Second Page
                            if (page.secondWebView) {
                                secondWebView(page.rightSpine, 0, 0);
                            }
                        }
                        break;

                }

                    }
                }

                // The bookmark icon follows the entry now shown, read from whichever list is
                // active.
                if (useTempPagination) {
                    setBookmark(tempPaginationList.get(tempPage).hasBookmark);
                } else {
                    setBookmark(paginationList.get(currentPage).hasBookmark);
                }

                // The seek bar indexes paginationList, so it moves only once full pagination is
                // done.
                if (paginationDone) {
                    mSeekBarPagination.setProgress(currentPage);
                }
            } else {

                // Moving on to another spine from here happens only in single layout. On the last
                // spine, or in any other layout, reaching this point counts as finishing the book.
                if (currentSpine < MooBookItem.bookContentList.size() - 1 && readerManager.readerLayout == 0) {

                    if (useTempPagination && paginationDone) {
                        //Switch to Pagination
                        if(MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "Switch To Pagination");
                        }

                        // Scan for the first page whose leftSpine is the next spine. With
                        // leftSpine values [0,0,1,1,2] and currentSpine 1, pageIndex ends at 4. If
                        // no page matches, it ends at paginationList.size().
                        int pageIndex = 0;
                        for (MooPagination page : paginationList) {
                            if (page.leftSpine == currentSpine + 1) {
                                break;
                            }
                            pageIndex++;
                        }

                        useTempPagination = false;
                        currentPage = pageIndex;
                        checkNextPagePagination();

                    } else if (useTempPagination && !paginationDone) {
                        //Append tempSpine
                        appendTempSpine = true;
                        tempMaxSpine += 1;
                        currentSpine += 1;
                        tempPage += 1;
                        changeSpineLoading = true;

                        loadingTimer();
                        mainWebView(currentSpine, 607, 0);
                    }

                } else {

                    if(MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "完讀啦！！！！！！");
                    }

                    // Preview books are never marked finished and get no progress ping.
                    if (!currentBook.isPreviewBook) {
                        readerManager.updateLocalReadingPing(1.0f);

                        startReadingFinishedMode();
                    }
                }
            }
        }
    }

}
