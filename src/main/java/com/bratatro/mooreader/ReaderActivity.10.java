package com.bratatro.mooreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.CLManager;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    //Book and Position
    private MooBookItem currentBook = new MooBookItem();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooDataManager dataManager = MooDataManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private CLManager clManager = new CLManager();
    private PointF start = new PointF();
    private float d = 0f;

    //Pagination
    private ArrayList<MooPagination> paginationList  = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList  = new ArrayList<MooPagination>();
    private ArrayList<MooColumnCount> columnList  = new ArrayList<MooColumnCount>();
    private ArrayList<MooColumnCount> tempColumnList  = new ArrayList<MooColumnCount>();

    //Bookmark
    private ArrayList<MooCFI> bookmarkPositionListTemp  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListPage  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkAppendList  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkRemoveList  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightAppendList  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListTemp  = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListPage  = new ArrayList<MooCFI>();

    //Base Pagination Setting
    private int currentSpine = 0;
    private int currentPage = 0;
    private int spineCountForPagination = 0;
    private int spineCountForTemp = 0;
    private int tempMinSpine = 0;
    private int tempPage = 0;
    private String CFIPath = "";
    private String IdPath = "";
    private int pageStartPosition = 0;

    //Reader Flow && State
    private Boolean bookIsOpened = false;
    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean needPagination = true;
    private Boolean forceStopPagination = false;
    private Boolean forceStopTemp = false;
    private Boolean orientation = false;
    private Boolean pageChanged = false;
    private Boolean jumpTo = false;
    private Boolean fontSizeUpdate = false;
    private Boolean isHighlighting = false;
    private Boolean isJumpByPagination = false;
    private Boolean firstStartByPagination = false;
    private Boolean firstStartByTemp = false;
    private Boolean forceShutDown = false;
    private Boolean restartReader = false;

    //Tips
    private View tooltip;

    //Screen Size
    private float density;

    //UI

    private Timer screenTimer;

    private WebView mWebViewPage;
    private WebView mWebViewTemp;
    private WebView mWebViewScreen;
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private TextView mTextViewTitle;
    private SeekBar mSeekBarPagination;
    private ProgressBar mProgressBarPagination;
    private ProgressBar mProgressBarLoading;
    private RelativeLayout mRelativeSettingFont;
    private RelativeLayout mRelativeSettingTheme;
    private ImageView mImageViewSettingBackground;
    private SeekBar mSeekBarBrightness;
    private Button mButtonPopD;
    private Button mButtonPopE;
    private Button mButtonHighlight;
    private Button mButtonScribbles;
    private TextView mTextViewOverScrollEnd;

    /**
     * In fixed layout the two pop buttons become single and double page. Highlight is hidden but
     * keeps its space, while scribbles is removed from layout. The font and theme panels are
     * shrunk and hidden.
     */
    private void initView_fixedLayoutSetting() {
        mButtonPopD.setText("單 頁");
        RelativeLayout.LayoutParams popEParams = (RelativeLayout.LayoutParams) mButtonPopE.getLayoutParams();
        popEParams.width = systemManager.dpToPx(80);
        mButtonPopE.setLayoutParams(popEParams);
        mButtonPopE.setVisibility(View.VISIBLE);
        mButtonPopE.setText("雙 頁");
        mButtonHighlight.setVisibility(View.INVISIBLE);
        mButtonScribbles.setVisibility(View.GONE);
        mTextViewOverScrollEnd.setText("放開手指可前往完讀頁面");

        RelativeLayout.LayoutParams fontParams = (RelativeLayout.LayoutParams) mRelativeSettingFont.getLayoutParams();
        fontParams.height = systemManager.dpToPx(40);
        mRelativeSettingFont.setLayoutParams(fontParams);
        mRelativeSettingFont.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams themeParams = (RelativeLayout.LayoutParams) mRelativeSettingTheme.getLayoutParams();
        themeParams.height = systemManager.dpToPx(20);
        mRelativeSettingTheme.setLayoutParams(themeParams);
        mRelativeSettingTheme.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) mImageViewSettingBackground.getLayoutParams();
        backgroundParams.height = systemManager.dpToPx(200);
        mImageViewSettingBackground.setLayoutParams(backgroundParams);
    }

    /**
     * Clears every pagination, column, bookmark and highlight list, so a restart never mixes
     * entries from an earlier layout or size.
     */
    private void initAllList() {
        columnList.clear();
        paginationList.clear();
        tempColumnList.clear();
        tempPaginationList.clear();
        bookmarkPositionListPage.clear();
        bookmarkPositionListTemp.clear();
        bookmarkAppendList.clear();
        bookmarkRemoveList.clear();
        highlightPositionListPage.clear();
        highlightPositionListTemp.clear();
        highlightAppendList.clear();
        bookmarkPositionListForScroll.clear();
    }

    private void prepareBookItem() {

        currentBook = dataManager.transBookItem;
        // A null transBookItem is rebuilt from the "CurrentBook" preferences and the library.
        // restartReader marks that this fallback was taken.
        if (currentBook == null) {
            restartReader = true;
            bookItemLoading();
            if (currentBook == null) {
                clManager.message("Moo: Can't retrieve currentBook in the Second time");
                finish();
            }
        }

        // Opening runs on a worker thread. bookIsOpened is set there, then read in a runnable
        // posted to the UI thread afterwards, so bookDidOpen or bookFailed always sees the result
        // of prepareBook and touches views on the UI thread.
        Thread openBook = new Thread() {
            public void run() {
                super.run();
                if (readerManager.prepareBook(currentBook)) {
                    // The basic info is written only after prepareBook succeeds, so the fallback
                    // in prepareBookItem restores the last book that actually opened.
                    saveCurrentBookBasicInfo();
                    bookIsOpened = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bookIsOpened) {
                            bookDidOpen();
                        } else {
                            bookFailed();
                        }
                    }
                });
            }
        };
        openBook.start();

    }

    private void bookDidOpen() {
        loadAllReaderInfo();
        resetReaderView();
        startReader();
    }

    private void bookFailed() {
        forceShutDown = true;
        // keyPairLost is cleared before finishing so the next open does not see it. The caller
        // gets RESULT_OK with the extra "message" set to 1.
        if (readerManager.keyPairLost) {
            readerManager.keyPairLost = false;
            try {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("message", 1);
                setResult(RESULT_OK, returnIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }
    }

    private void bookItemLoading() {
        initUser();
        initCurrentBook();
    }

    private void initUser() {
        libraryManager.loadCurrentUser();
    }

    /**
     * Starts from a fresh item, fills the saved IDs, then lets the library complete it. The result
     * is stored back in transBookItem so later reads find it.
     */
    private void initCurrentBook() {
        currentBook = new MooBookItem();
        loadCurrentBookBasicInfo();
        currentBook = libraryManager.loadCurrentBook(currentBook);
        dataManager.transBookItem = currentBook;
    }

    private void saveCurrentBookBasicInfo() {
        SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("CurrentBook", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSharedPreferencesEdit = mSharedPreferences.edit();
        mSharedPreferencesEdit.putString("user", currentUser.UserId);
        mSharedPreferencesEdit.putString("book", currentBook .BookID);
        mSharedPreferencesEdit.putString("reading", currentBook .READING_ID);
        mSharedPreferencesEdit.putBoolean("preview", currentBook .isPreviewBook);
        mSharedPreferencesEdit.putBoolean("forever", currentBook .isForeverBook);
        mSharedPreferencesEdit.commit();
    }

    private void loadCurrentBookBasicInfo() {
        SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("CurrentBook", Context.MODE_PRIVATE);
        String userId = mSharedPreferences.getString("user", "");
        String bookId = "";
        String readingId = "";

        // Stored IDs are restored only when they belong to the current user. Otherwise the book
        // keeps the values a new MooBookItem starts with.
        if (currentUser.UserId.equals(userId)) {
            bookId = mSharedPreferences.getString("book", "");
            readingId = mSharedPreferences.getString("reading", "");
            currentBook .BookID = bookId;
            currentBook .READING_ID = readingId;
            currentBook .isPreviewBook = mSharedPreferences.getBoolean("preview", false);
            currentBook .isForeverBook = mSharedPreferences.getBoolean("forever", false);
        }
    }

    private void loadAllReaderInfo() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initScreenTimer();

        if (readerManager.loadReaderInfo()) {

            // The pending font size starts equal to the saved one.
            readerManager.readerFontSizeChanged = readerManager.readerFontSize;

            setBrightness();
            setTheme();

        }
        if (readerManager.loadReadingInfo()) {
            currentSpine = readerManager.currentCFI.spine;
            CFIPath = readerManager.currentCFI.CFI;
            Log.d("ReaderActivity", "loadAllReaderInfo: " + currentSpine);
            Log.d("ReaderActivity", "loadAllReaderInfo: " + CFIPath);
        }
    }

    /**
     * Any earlier timer is cancelled first, so only one clear is pending. Calling this again
     * restarts the 5 * 60 * 1000 = 300000 ms countdown.
     */
    private void initScreenTimer() {
        if (screenTimer != null) {
            screenTimer.cancel();
        }

        TimerTask mTimerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the timer thread, so the window flag change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        };
        screenTimer = new Timer();
        int SCREEN_TIMEOUT = 5 * 60 * 1000;
        screenTimer.schedule(mTimerTask, SCREEN_TIMEOUT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setBrightness() {
        // A stored brightness of 0 leaves the window brightness untouched. The seek bar shows the
        // value times 100, e.g. 0.45 gives 45.
        if (readerManager.readerBrightness != 0) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = readerManager.readerBrightness;
            getWindow().setAttributes(lp);
            mSeekBarBrightness.setProgress((int) (100 * readerManager.readerBrightness));
        }
    }

    public void startReader() {
        forceStopPagination = true;
        forceStopTemp = true;

        Boolean needScreenInfo = true;

        if (needScreenInfo) {
            if (MooDefine.DEBUG) Log.d("ReaderActivity", "Get screen by js");
            mWebViewScreen.loadDataWithBaseURL("", readerManager.screenInfoHtml(), "text/html", "utf-8", null);
            mWebViewScreen.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mWebViewScreen.loadUrl("javascript:getScreen(" + systemManager.getOrientation() + ");");
                        }
                    };
                    handler.postDelayed(runnable, 200);
                }
            });
        } else {
            if (MooDefine.DEBUG) Log.d("ReaderActivity", "Already has screen info , start reader directly");
            initScreenInfo(0, 0);
        }
    }

    private void initScreenInfo(int width, int height) {

        MooReaderManager.screenWidthJS = width;
        MooReaderManager.screenHeightJS = height;

        // Fractional part of the width in physical pixels, e.g. 411 * 2.625 = 1078.875 gives
        // 0.875. It appears only in the debug log below.
        float screenShift = MooReaderManager.screenWidthJS * density;
        screenShift = screenShift - (int) screenShift;
        MooReaderManager.scrollMethod = 1;

        if (MooDefine.DEBUG) Log.d("ReaderActivity", "shift:" + screenShift + "/mode:" + MooReaderManager.scrollMethod);

        // bookType 1 takes the fixed-layout path; the frame size is set before that reader starts.
        if (MooEpubManager.bookType == 1) {
            readerManager.fixedLayout_setFrameSize();

            startFixedLayoutReader();
        } else {
            startReflowReader();
        }
    }

    private void startReflowReader() {

        if (MooDefine.DEBUG) Log.d("ReaderActivity", ":::::::::START READER:::::::::");

        Log.d("ReaderActivity", "startReflowReader: " + MooEpubManager.flowType);
        Log.d("ReaderActivity", "startReflowReader: " + readerManager.readerLayout);

        epubManager.loadBookmarkFromDB();
        epubManager.loadHighlightFromDB();
        readerManager.loadReaderInfo();
        // Layout 1 is kept only on tablets. Phones are reset to 0 and the change is saved.
        if (!systemManager.isTablet() && readerManager.readerLayout == 1) {
            readerManager.readerLayout = 0;
            readerManager.updateReaderInfo();
        }
        setColumnButtonTheme(readerManager.readerLayout);
        adjustUISize();
        adjustReflowWebView();

        tooltip.setVisibility(View.INVISIBLE);
        mProgressBarLoading.setVisibility(View.VISIBLE);
        mSeekBarPagination.setVisibility(View.INVISIBLE);
        mSeekBarPagination.setProgress(0);
        mProgressBarPagination.setVisibility(View.VISIBLE);
        // Pagination progress counts spine items, one step per entry of bookContentList.
        mProgressBarPagination.setMax(currentBook.bookContentList.size());
        mProgressBarPagination.setProgress(0);
        mWebView1.stopLoading();
        mWebView2.stopLoading();
        mWebViewTemp.stopLoading();
        mWebViewPage.stopLoading();
        mWebView1.setVisibility(View.INVISIBLE);
        mWebView2.setVisibility(View.INVISIBLE);

        // Bookmark state is reset before the lists are emptied.
        setBookmark(false);
        initAllList();

        // Per-start pagination state is reset here; later branches change it again when stored
        // pagination is found.
        changeSpineLoading = true;
        paginationDone = false;
        tempPaginationDone = false;
        useTempPagination = true;
        needPagination = true;
        isHighlighting = false;
        spineCountForPagination = 0;
        spineCountForTemp = 0;
        currentPage = 0;
        tempPage = 0;

        if (!jumpTo) {
            // After a font size or orientation change with no page turn, the last entry of CFIList
            // is saved as the reading position and then loaded back. This way the reader returns
            // to where the text was, not to the earlier saved position.
            if ((fontSizeUpdate || orientation) && !pageChanged && readerManager.CFIList.size() > 0) {
                String preCFI;
                if (readerManager.CFIList.size() < 2) {
                    preCFI = readerManager.CFIList.get(readerManager.CFIList.size()-1).localCFI;
                } else {
                    preCFI = readerManager.CFIList.get(readerManager.CFIList.size()-1).localCFI;
                }
                if (MooDefine.DEBUG) Log.d("ReaderActivity", "::::::::轉向防呆::::::" + preCFI + "==//===" + readerManager.CFIList.get(readerManager.CFIList.size()-1).localCFI);
                readerManager.updateReadingInfo(preCFI);
                if (readerManager.loadReadingInfo()) {
                    currentSpine = readerManager.currentCFI.spine;
                    CFIPath = readerManager.currentCFI.CFI;
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", "Last Position " + currentSpine + " - " + CFIPath);
                }
            } else {
                if (MooDefine.DEBUG) Log.d("ReaderActivity", "::::::::讀最後位置::::::");
                if (readerManager.loadReadingInfo()) {
                    currentSpine = readerManager.currentCFI.spine;
                    CFIPath = readerManager.currentCFI.CFI;
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", "Last Position " + currentSpine + " - " + CFIPath);
                }
            }
        } else {
            // For a jump not made through pagination, the CFI is cleared so the target spine opens
            // without one.
            if (!isJumpByPagination) {
                CFIPath = "";
            }
        }

        // One-shot flags are cleared so the next restart falls back to the saved reading position.
        orientation = false;
        pageChanged = false;
        jumpTo = false;
        fontSizeUpdate = false;
        isJumpByPagination = false;
        firstStartByPagination = false;
        overScrollManager.alwaysActive = false;
        pageStartPosition = 0;

        // An out-of-range spine falls back to 0, e.g. spine 12 in a 10-item book.
        if (currentSpine > currentBook.bookContentList.size()-1) {
            currentSpine = 0;
        }

        // Start at the first linear spine item
        if (currentSpine == 0) {
            // Runs only when the spine is 0, so a saved non-linear spine further in is kept. If no
            // item is linear, the spine stays 0.
            for (int i = currentSpine; i < currentBook.bookContentList.size(); i++) {
                if (currentBook.bookContentList.get(i).linear) {
                    currentSpine = i;
                    break;
                }
            }
        }

        // Layout 2 scrolls in mWebView1 with no layer type and hides the title. Other layouts use
        // a software layer and show the title.
        if (readerManager.readerLayout == 2) {
            mWebView1.setLayerType(View.LAYER_TYPE_NONE, null);
            mTextViewTitle.setVisibility(View.INVISIBLE);
            scrollWebView(currentSpine, 700, CFIPath);
        } else {
            mWebView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mTextViewTitle.setVisibility(View.VISIBLE);
            // Preview books never reuse stored pagination. When stored pagination loads, both done
            // flags are set so no repagination runs.
            if (!currentBook.isPreviewBook && readerManager.loadReaderPagination()) {
                paginationList = readerManager.paginationFromDB;
                forceStopTemp = false;
                useTempPagination = false;
                firstStartByPagination = true;
                paginationDone = true;
                tempPaginationDone = true;
                useTempPagination = false;
                if (readerManager.readerLayout != 0) {
                    // The first page that mentions the spine decides the start side. It is 1 when
                    // the spine sits on the right in the second web view, and 0 when it sits on
                    // the left.
                    for (MooPagination getPage: paginationList) {
                        if (getPage.rightSpine == currentSpine && getPage.secondWebView) {
                            pageStartPosition = 1;
                            break;
                        } else if (getPage.leftSpine == currentSpine) {
                            pageStartPosition = 0;
                            break;
                        }
                    }
                    mainWebView(currentSpine, 600, CFIPath);
                } else {
                    // With no CFI, layout 0 opens the spine with 602 and 0 instead of 600 and the
                    // path.
                    if (CFIPath.equals("")) {
                        mainWebView(currentSpine, 602, 0);
                    } else {
                        mainWebView(currentSpine, 600, CFIPath);
                    }
                }
            } else {
                // Without stored pagination, layout 0 shows the current spine at once and
                // paginates the temp range. Other layouts paginate from tempMinSpine first.
                forceStopTemp = false;
                if (readerManager.readerLayout == 0) {
                    firstStartByTemp = true;
                    initTempPaginationRange();
                    // An element id path takes precedence over the CFI and is used once, then
                    // cleared.
                    if (!IdPath.equals("")) {
                        mainWebView(currentSpine, 606, IdPath);
                        IdPath = "";
                    } else {
                        mainWebView(currentSpine, 605, CFIPath);
                    }
                } else {
                    setTempPaginationRange();
                    tempPaginationWebView(tempMinSpine, 2, 0);
                }
            }
        }
    }
}
