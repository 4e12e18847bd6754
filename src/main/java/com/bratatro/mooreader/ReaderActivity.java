package com.bratatro.mooreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.internal.libs.utils.CipherUtils;
import com.bratatro.mooreader.Adapter.ExpandableListHighlightAdapter;
import com.bratatro.mooreader.Adapter.ExpandableListNavPointsAdapter;
import com.bratatro.mooreader.Adapter.ListViewBookmarkAdapter;
import com.bratatro.mooreader.Adapter.ListViewReaderMoreAdapter;
import com.bratatro.mooreader.Adapter.ListViewReaderSpinnerAdapter;
import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseGetNavPoint;
import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePostFeedback;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskGetNavPoint;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskPostFeedback;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookWeights;
import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.Classes.MooScribbles;
import com.bratatro.mooreader.Classes.MooSharedPreferences;
import com.bratatro.mooreader.Classes.MooSpine;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Firebase.mFirebaeCrashReport;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.CLManager;
import com.bratatro.mooreader.Managers.MooAppTipsManager;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooDecryptManager;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooFixedLayoutLoader;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSyncManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Utils.MyFloatView;
import com.bratatro.mooreader.Utils.ToastUtils;
import com.bratatro.mooreader.Utils.myFloatViewListener;
import com.bratatro.mooreader.widget.CircleImageView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Reading screen for one book. Besides its own lifecycle it is the listener for both the app-tips
 * fragment and the tips-content fragment, so those fragments report their interactions back here.
 *
 * Reading screen. It receives callbacks from the app-tips and tips-content fragments and wires the
 * popups, tooltips, drawers and scribble bar to the reader WebViews.
 *
 * Reader screen; also receives callbacks from both the app-tips and tips-content fragments.
 *
 * Hosts the reader's WebViews. mWebView1 and mWebView2 accept long-press highlighting, and
 * webViewFocus records which of the two (1 or 2) owns the current highlight, so a tap on the other
 * view cancels it.
 *
 * Reader screen that hosts the "more" menu (book info, feedback, tips, version panels) and the
 * fit-type spinner for fixed layouts; it reports to both tip fragments through their interaction
 * listeners.
 *
 * Reading screen. It also receives callbacks from the app-tips and tips-content fragments.
 *
 * Reader screen for fixed-layout books. Pages are shown in a view pager, with a footnote panel and
 * a three-step finish sequence; the activity also receives callbacks from the tips fragments.
 *
 * Reader screen. It also receives interaction callbacks from both tips fragments.
 *
 * Reader screen. Until the full pagination finishes, paging uses a temporary pagination covering
 * spines tempMinSpine to tempMaxSpine. Changes made meanwhile are also kept in the append and
 * remove lists. webViewFocus picks which of the two WebViews receives highlight commands.
 *
 * Reader screen that draws pages in WebViews and holds the scribble pen settings (color,
 * transparency, thickness). It also implements the listeners for the two tips fragments.
 *
 * Layout modes as this class reads them: readerManager.readerLayout 1 puts two columns on a page,
 * 2 is the scrolling mode with a percentage seek bar, and any other value puts one column on a
 * page.
 *
 * Reading activity that drives several WebViews: the main page view, a second view, a pagination
 * view and a temp view. Each loader builds a JSON settings object, loads the spine through
 * readerManager and, once the page finishes, passes that JSON to moo.paginationManager.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    protected static final String TAG = "ReaderActivity";
    // MARK: - Instance Variables
    /**
     * Kept as a field so anonymous listeners can pass this activity as a Context without
     * qualifying `ReaderActivity.this`.
     */
    private Context context = this;
    /**
     * These three values are the states stored in `imageMode`, which starts at NONE.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    public static final String PROPERTY_ID = "UA-00000000-0";
    public GoogleAnalytics analytics;

    /**
     * Static, so this flag is shared by every instance of the activity and survives the activity
     * being recreated.
     *
     * Static, so the bar state carries over to the next ReaderActivity instance.
     * Static, so the value is shared by every ReaderActivity instance and outlives any one of
     * them.
     */
    private static Boolean isFunctionBarAppear = false;
    /**
     * Public and static, so other classes can read or change it without a reference to this
     * activity.
     */
    public static Boolean isPreviewButtonClickable = true;
    private Timer highlightTimer;
    ///< triger畫線的Timer
    private Timer fixedLayoutAppendTimer;
    //UI
    private Timer screenTimer;
    private Timer readerSyncTimer;
    // Handler
    private Handler scrollHandler;
    private Runnable scrollCFIRunnable;
    private TimerTask fixedLayoutAppendTimerTask;
    private TouchAction touchAction = TouchAction.Default;

    private DBHelper dbhelper = null;
    //#=========================================================
    //# Fields
    //#=========================================================
    /**
     * These managers are shared singletons, so initClasses binds each one to whichever
     * ReaderActivity was created last.
     */
    private MooStringManager mooString = MooStringManager.getInstance();
    private GestureDetectorCompat mDetector;

    private DrawerLayout mDrawerLayout;
    private View mViewSpinnerFit;
    private ExpandableListView mExpandListViewNavPoints;
    private ListView mListViewBookmark;
    ///< 浮出目錄內的目前書籤
    private ExpandableListView mExpandListViewHighlight;
    ///< 浮出目錄內的目前畫線
    // Drawer 主目錄
    private View drawerNavPointsAndBookmark;
    private View drawerHighlight;
    private RelativeLayout mRelativeSettingTheme;
    private RelativeLayout mRelativeSettingFont;
    //Intro and direction hint views
    private View readerIntro;
    private View readerTips;
    private ImageView mImageViewTips;
    private View mViewDirectionHintLTR;
    private View mViewDirectionHintRTL;
    private Button mButtonChapB;
    private Button mButtonChapC;
    private TextView mTextViewChapT2;
    private TextView mTextViewChapT3;
    private Button mButtonTipsNext;
    private Button mButtonTipsCancel;

    private TextView mTextViewTitle;

    private Button mButtonPopD;
    private Button mButtonPopE;
    private Button mButtonPopF;
    private Button mButtonPopJ;

    private ImageView mImageViewSettingBackground;
    private ProgressBar mProgressBarPagination;
    //Pagination
    private SeekBar mSeekBarPagination;
    private TextView mTextViewPagination;
    private TextView mTextViewDrawerAlert;
    private TextView mTextViewDuration;
    private TextView mTextViewStartTime;
    private TextView mTextViewEndTime;

    private SeekBar mSeekBarBrightness;

    // 懸浮選單A
    private View popupSetting;
    private TextView mTextViewPopSizeUp;
    // Rendering
    //EPUB HTML5
    //View
    private ObservableWebView mWebView1;
    ///< Webview1
    //EPUB HTML5
    private WebView mWebView2;
    ///< Webview2
    // Hook ============================================================================
    private ObservableWebView mWebViewFixedLayoutScroll;
    private WebView mWebViewPage;
    private WebView mWebViewScreen;
    private WebView mWebViewPopSizeExample;
    private WebView mWebViewTemp;
    private FrameLayout webViewDemoFrame;

    // Fixed Layout Reader Parameters
    private View seekWindow;
    private TextView mTextViewSeekPercent;
    private TextView mTextViewSeekPage;
    private TextView mTextViewSeekChapter;

    private View popupAnnotation;
    private View popupMore;
    //Tips
    private View tooltip;
    ///< 目前的tooltip Layout
    private View tooltip2;
    private TextView mTextViewAnnotation;
    private EditText mEditTextAnnotation;

    /**
     * Android Stuff
     */
    private ImageView shadow;

    private Button mButtonHighlight;
    private Button mButtonBookmark;
    private Button mButtonFitType;

    //Image
    private ImageView mImageViewZoom;
    private Bitmap mZoomBitmap;

    private LinearLayout mScribblesImagView;

    // MooBookItem ========
    //Book and Position
    // Current Book
    //Objects
    //CFI path manager
    /**
     * Starts as an empty book, so menu tracking uses its default BookID and BookTitle until
     * another item is assigned.
     */
    private MooBookItem currentBook = new MooBookItem();
    ///< 目前書本的基本資料
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    ///< MooEpubManager的instance
    // MooLab Manager ========
    /**
     * Managers
     */
    /**
     * Both managers are process-wide singletons, fetched when the activity is constructed.
     */
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    ///< MooReaderManager的instance
    private MooDecryptManager decryptManager = MooDecryptManager.getInstance();
    private MooSyncManager syncManager = MooSyncManager.getInstance();
    private MooDataManager dataManager = MooDataManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private BratatroApi bratatroAPI = BratatroApi.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    /**
     * Unlike the managers above, each activity creates its own tips manager rather than sharing a
     * singleton.
     */
    private MooAppTipsManager appTips = new MooAppTipsManager();
    private CLManager clManager = new CLManager();

    /**
     * Touch
     */
    // 用來放大縮小圖片的Matrix
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Together with `Scribble_B`, `Scribble_R` and `Scribble_G`, these start unset. `Scribble_A`
     * is a boxed Double and is null until something assigns it.
     */
    private Double Scribble_A;
    private int Scribble_B;
    /**
     * These hold the last persisted cursor color. setSharedPreferences refreshes them after each
     * save. The transparency and thickness dialogs reuse R, G and B when they only change the
     * alpha.
     */
    private int Scribble_R;
    private int Scribble_G;
    private String scribbleList;
    // 放大縮小圖片的模式: 0 = 無, 1 = 拖曳, 2 = 縮放
    private int imageMode = NONE;

    // 負責縮放圖片
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Starts at 1 rather than 0, so anything that divides by this value does not divide by zero
     * before a real measurement replaces it.
     */
    private float oldDist = 1f;
    // Fixed Layout Reflow Side ========
    //UI
    // 負責圖片旋轉
    private float d = 0f;
    private float newRot = 0f;
    // 多點觸控
    private float[] lastEvent = null;

    private int screenWidth;
    ///< 目前螢幕的寬
    private int screenHeight;
    ///< 目前螢幕的高
    private int tooltipWidth;
    ///< 目前的tooltip寬
    private int tooltipHeight;
    ///< 目前的tooltip高度
    private int spinePercentage;
    private int nextSpinePercentage;
    // Gesture
    /**
     * Last touch position in dp, not pixels. For example, with density 2.0 a touch at 300 px is
     * stored as 150.
     */
    private int currentX;
    ///< 目前X座標
    private int currentY;
    ///< 目前Y座標
    // Utils ========================
    //Screen Size
    //prepare
    /**
     * Must be set before initView_spinnerMore runs, because the menu background height is computed
     * from it.
     */
    private float density;

    /**
     * Null until addBookmarkToPositionListForScroll or checkBookmarkVisible sets it; the scroll
     * delete path in bookmarkClick reads its CFI_ID.
     */
    private MooCFI currentBookmark;
    private MooHighLights currentHighlight;
    ///< 目前的畫線資料

    // Fixed Layout Break Point
    //Pagination
    // Variables
    //Variables
    //PaginationManager
    // 雙頁
    /**
     * paginationList is built from columnList for the whole book, while tempPaginationList grows
     * one spine at a time from the last entry of tempColumnList.
     */
    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    ///< 完整的pagination資料
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    ///< 暫存的pagination資料
    /**
     * One entry per spine in spine order, filled by the spineInfo chain.
     */
    private ArrayList<MooColumnCount> columnList = new ArrayList<MooColumnCount>();
    /**
     * Temporary List
     */
    /**
     * Covers spines tempMinSpine through tempMaxSpine. insertTempSpineInfo prepends to it and
     * appendTempSpineInfo appends.
     */
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList<MooColumnCount>();
    ///< 暫存各spine的column數

    //Bookmark
    private ArrayList<MooCFI> bookmarkPositionListTemp = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkAppendList = new ArrayList<MooCFI>();
    ///< 暫存新增的書籤
    private ArrayList<MooCFI> bookmarkRemoveList = new ArrayList<MooCFI>();
    ///< 暫存刪除的書籤

    private ArrayList<MooCFI> highlightAppendList = new ArrayList<MooCFI>();
    ///< 暫存pagination完成前新增的畫線
    private ArrayList<MooCFI> highlightPositionListTemp = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListPage = new ArrayList<MooCFI>();
    private ArrayList<MooScribbles> mooScribblesArrayList = new ArrayList<>();

    //#=========================================================
    //# Views
    //#=========================================================
    private CustomTouchViewPager mViewPagerFixedLayout;
    private View mViewOverScrollTop;
    private View mViewOverScrollEnd;
    // Hook End --------------------------------------------------------------------------
    private TextView mTextViewOverScrollEnd;
    /**
     * Layout params of the state button and the preview circle, cached so changeScribbleSize can
     * resize both views in place.
     */
    ViewGroup.LayoutParams iv_params_b;
    ViewGroup.LayoutParams iv_params_c;

    ImageView selectRed;
    ImageView selectYellow;
    ImageView selectGreen;
    ImageView selectPurple;
    private AppTipsFragment appTipsFragment;

    //Base Pagination Setting
    // All
    /**
     * Book Info
     */
    /**
     * currentSpine and currentPage index the full pagination. tempPage indexes tempPaginationList.
     */
    private int currentSpine = 0;
    ///< 目前spine的index no.
    private int currentPage = 0;
    ///< 目前頁碼
    private int spineCountForPagination = 0;
    private int spineCountForTemp = 0;
    /**
     * These are inclusive bounds of the spines that tempPaginationList covers, set by
     * setTempPaginationRange.
     * Inclusive spine range covered by tempPaginationList.
     */
    private int tempMinSpine = 0;
    ///< temp pagination的起始spine index
    private int tempMaxSpine = 0;
    ///< temp pagination的結束spine index
    /**
     * Index into tempPaginationList; currentPage indexes paginationList.
     */
    private int tempPage = 0;
    ///< temp pagination的目前頁碼
    private int leftColumnPosition = 0;

    private String CFIPath = "";
    private String IdPath = "";
    /**
     * Both jump positions start at -1, which no list index can equal, unlike 0.
     *
     * -1 means no jump target has been reported. Otherwise these hold 0-based positions set by
     * tempSpineInfo.
     */
    private int CFIJumpPosition = -1;
    private int IDJumpPosition = -1;
    private String jumpByBookmarkID = "";
    private String jumpByHighlightID = "";

    // Feedback
    private String feedbackType = "ERROR";

    private int progressInterval;
    //Zooming Image Parameters
    private View zoomingImage;

    private int highlightDelayTime = 0;
    ///< triger畫線的延遲時間
    private int tipsCount = 0;

    private FixedLayoutPagerAdapter fixedLayoutPagerAdapter;

    /**
     * This height is stored in device pixels, converted with density the same way as scroll
     * positions.
     */
    private int webViewContentHeight = 0;
    /**
     * Status
     */
    private int pageStartPosition = 0;
    private int bookmarkVisiblPosition = 0;

    private float fixedLayoutWebviewInitScale;
    // WebView Zoom ========
    private float fixedLayoutWebviewScale = 1.0f;
    private int highlightNodePosition = 0;
    ///< 決定tooltip顯示方式的節點位置
    private int readingProgress = 0;

    private   ImageView footer;
    private   ImageView header;

    ImageView mStateButton;
    CircleImageView mCircleImageView;

    private   TextView  mTextViewBookInfoBookName;
    private   TextView  mTextViewBookInfoBookAuthor;
    private   TextView  mTextViewBookInfoBookPublisher;
    private   ImageView mImageViewBookInfoCover;

    private View readerBookInfo;
    //View
    private View readerFootnote;

    private  TextView mTextViewLoading;
    private  ProgressBar mProgressBarLoading;

    private int viewPagerLimitCount = 1;

    //Finished pages
    //** 閱讀結束後顯示 **
    private View finishPage1;
    private View finishPage2;
    private View finishPage3;

    private Button mButtonClosingRemark;
    private EditText mEditTextClosingRemark;
    private Button mButtonStar1;
    private Button mButtonStar2;
    private Button mButtonStar3;
    private Button mButtonStar4;
    private Button mButtonStar5;
    private TextView mTextViewStar1;
    private TextView mTextViewStar2;
    private TextView mTextViewStar3;
    private TextView mTextViewStar4;
    private TextView mTextViewStar5;

    //Parameters related to ReaderTips
    private FrameLayout mFrameLayoutAppTips;

    private View readerBookVersion;

    private View popupFeedback;
    private EditText mEditTextFeedback;
    private TextView mTextViewFeedback;
    private Button mButtonFeedA;
    private Button mButtonFeedB;
    private Button mButtonFeedC;
    private Button mButtonFeedD;
    private Button mButtonFeedE;
    private Button mButtonFeedF;
    private Button mButtonFeedSend;
    private Button mButtonFeedCancel;

    private EditText mEditTextFeedEmail;
    private EditText mEditTextFeedPhoneNum;
    private EditText mEditTextFeedSubject;
    private EditText mEditTextFeedContent;

    private TextView mTextViewFootnoteContent;

    private View feedbackWindow;

    private TextView  mTextViewPopSizeDown;

    private RelativeLayout mainLayout;

    //#=========================================================
    //# Objects
    //#=========================================================
    private Typeface iconFont;
    private Typeface iconFont2;
    private Typeface thin;

    private Boolean changeSpineLoading = false;

    private Boolean mSeeking = false;
    //Reader Flow && State
    private Boolean bookIsOpened = false;

    /**
     * These flags are boxed Booleans that are tested directly in if statements, which unboxes
     * them. They must never be set to null.
     */
    private Boolean paginationDone = false;
    ///< 完整pagination是否已完成
    private Boolean tempPaginationDone = false;
    /**
     * When true, single-page reflowable books use tempPaginationList instead of paginationList.
     * onRestart checks whichever one this selects.
     * Starts true, so the temporary pagination list and tempPage drive the bookmark state until
     * this is switched off.
     */
    private Boolean useTempPagination = true;
    ///< 目前使用temp or completed pagination資料
    private Boolean needPagination = true;
    /**
     * These flags are boxed Booleans read with booleanValue(). They start as false rather than
     * null, so the reads below never unbox null.
     */
    private Boolean forceStopPagination = false;
    ///< 暫停背景的pagination動作
    private Boolean forceStopTemp = false;
    private Boolean orientation = false;
    private Boolean isJumpByPagination = false;
    private Boolean pageChanged =false;
    private Boolean jumpTo = false;
    private Boolean fontSizeUpdate = false;
    private Boolean firstTimeOnCreate = true;
    private Boolean firstStartByPagination = false;
    private Boolean firstStartByTemp = false;
    private Boolean insertTempSpine = false;
    private Boolean appendTempSpine = false;
    private Boolean bookmarkOnClick = false;
    private Boolean webViewOnClick = false;
    private Boolean tooltipOnClick = false;
    //#=========================================================
    //# Flags
    //#=========================================================
    private Boolean functionOnClick = false;
    private Boolean longPress =false;
    private Boolean isHighlighting = false;
    ///< 目前是否正在畫線中
    private Boolean pageChangedInDuration = false;
    private Boolean scrollBySeekBar = false;
    private Boolean createTimerAtFirst = true;
    private Boolean forceShutDown = false;
    private Boolean restartReader = false;
    private Boolean bookmarkVisible = false;
    private Boolean scrollByFinger = false;
    private Boolean webViewReload = false;
    private Boolean fixedLayoutWebViewReload = false;
    private Boolean fixedLayoutWebViewRelease = false;
    private Boolean fixedLayoutViewPagerRelease = false;
    /**
     * Unlike the flags around it, this has no initial value and is null. It must be assigned
     * before it is read as a plain boolean, or unboxing throws.
     */
    private Boolean fixedLayoutWebviewScaling;
    /**
     * Set only when a fit choice differs from the current type; this method never clears it.
     */
    private Boolean fixedLayoutFitChanged = false;
    private Boolean readingFinishedMode = false;
    private Boolean readerIntroVisible = false;
    private Boolean needPostMisprint = false;

    private int fixedLayoutPagerInitLayout = 0;
    private int fixedLayoutScrollOrientation = 0;
    private int fixedLayoutScrollFitType = 0;
    private int fixedLayoutPagerFitType = 0;
    /**
     * Both focus and tap start at 1, not 0.
     *
     * 1 or 2, naming which of mWebView1 and mWebView2 a selection action targets.
     * Set only by the long-press listeners: 1 for mWebView1, 2 for mWebView2. Touch handlers
     * compare it to decide whether to continue or cancel a highlight.
     */
    private int webViewFocus = 1;
    ///< 目前的主webview,1 -> mwebview1 2 -> mwebview2
    /**
     * 1 or 2, the WebView that last took a tap. Double-tap image checks go to it.
     */
    private int webViewTap = 1;

    private boolean mSrollBoolean = false;
    //** Background Service Settings
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;
    private MyFloatView myFV = null;

    // ## Scribbles

    MooScribbles mScribblesList = new MooScribbles();

    private View functionBarHeader;
    private View functionBarFooter;
    private View functionBarScribbles;

    private View currentViewPage;

    private boolean openScribblLayout=false;
    private boolean closeScribblLayout=true;
    private Button mButtonScribbles;
    /**
     * Starts as Default (see `touchAction`). Down, Up and Move name the touch phases it can be set
     * to.
     */
    private enum TouchAction {
        Default, Down, Up, Move
    }

    /**
     * Shared click handler for the function bar buttons; `paramView`'s id picks the action. Ids it
     * does not know fall through to the default case and do nothing.
     */
    private View.OnClickListener mainButtonClick = new View.OnClickListener() {
        public void onClick(View paramView) {

            // Set before the switch, so it is true after every click, including clicks on unknown
            // ids.
            functionOnClick = true;

            // Both animations are loaded fresh on each click. The dismiss listeners below capture
            // `animation2`, so each popup fades out with the instance from the click that opened
            // it.
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);


            switch (paramView.getId()) {

                case R.id.button_a:
                {
                    // Closing the reader: this case and `textView_library` both end the activity
                    // the same way.
                    finish();
                    break;
                }
                case R.id.button_bookmark:
                {
                    // Bookmarking is ignored for preview books and while a spine change is still
                    // loading.
                    if ((currentBook.isPreviewBook == false) && (changeSpineLoading == false)) {
                        bookmarkOnClick = true;
                        bookmarkClick();
                    }
                    break;
                }
                case R.id.button_c:
                {

                    popupMore.setAnimation(animation);
                    shadow.setAnimation(animation);
                    popupMore.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);

                    // The shadow's click listener is replaced each time a popup opens. Tapping the
                    // shadow therefore always closes whichever popup was opened last.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            functionOnClick = true;
                            shadow.setAnimation(animation2);
                            popupMore.setAnimation(animation2);
                            shadow.setVisibility(View.GONE);
                            // `popupMore` is hidden with INVISIBLE here and keeps its layout
                            // space. The setting popup below uses GONE instead.
                            popupMore.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                }
                case R.id.button_fit: {
                    mViewSpinnerFit.setAnimation(animation);
                    shadow.setAnimation(animation);
                    mViewSpinnerFit.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);

                    // This replaces the listener set by any earlier popup, so tapping the shadow
                    // now hides only the fit spinner.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            functionOnClick = true;
                            shadow.setAnimation(animation2);
                            mViewSpinnerFit.setAnimation(animation2);
                            shadow.setVisibility(View.GONE);
                            mViewSpinnerFit.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                }
                case R.id.button_d:
                {
                    // A new tracker is built from `analytics` on every tap, so `analytics` must
                    // already be set before this button can be clicked. The screen name includes
                    // the book id and title, plus a suffix when the book is a preview.
                    Tracker mTracker = analytics.newTracker(PROPERTY_ID);
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.setScreenName("Reader - 目錄: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                    mTracker.setAppVersion("1.12.18");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    // The table of contents and the highlight list share one left drawer. Exactly
                    // one of the two panels is made visible before the drawer opens.
                    drawerNavPointsAndBookmark.setVisibility(View.VISIBLE);
                    drawerHighlight.setVisibility(View.GONE);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    // Runs after the drawer has started opening, so any alert it shows appears
                    // over the opened drawer.
                    navPointsLostAlert();

                    break;
                }
                case R.id.button_e:
                {
                    // This tracker works like the one above, but its screen name is for the
                    // settings screen.
                    Tracker mTracker2 = analytics.newTracker(PROPERTY_ID);
                    mTracker2.enableAdvertisingIdCollection(true);
                    mTracker2.setScreenName("Reader - 設定: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                    mTracker2.setAppVersion("1.12.18");
                    mTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                    popupSetting.setAnimation(animation);
                    shadow.setAnimation(animation);
                    popupSetting.setVisibility(View.VISIBLE);
                    // The current font size and theme are pushed into the sample web view every
                    // time the popup opens, so the sample matches the reader's present settings.
                    // The values go straight into the JavaScript call, so they must be valid
                    // JavaScript literals.
                    mWebViewPopSizeExample.loadUrl("javascript:setFontSizeFromAndroid(" + readerManager.readerFontSize + ")");
                    mWebViewPopSizeExample.loadUrl("javascript:setThemeFromAndroid(" + readerManager.readerTheme + ")");

                    shadow.setVisibility(View.VISIBLE);

                    // Only this dismissal restores the function bar and checks the layout. Closing
                    // the settings popup is where font or theme changes are applied to the page.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            functionOnClick = true;
                            popupSetting.setAnimation(animation2);
                            shadow.setAnimation(animation2);
                            shadow.setVisibility(View.GONE);
                            popupSetting.setVisibility(View.GONE);
                            callFunctionBar();
                            // Runs after `callFunctionBar()`, once the popup and shadow are
                            // already GONE.
                            reloadIfLayoutChanged();
                        }
                    });
                    break;
                }
                case R.id.button_f:
                {
                    Tracker mTracker = analytics.newTracker(PROPERTY_ID);
                    mTracker.enableAdvertisingIdCollection(true);
                    // Same tracking as above, for the highlight and notes list.
                    mTracker.setScreenName("Reader - 劃線註記: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                    mTracker.setAppVersion("1.12.18");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    // The mirror image of `button_d`: the highlight panel is shown and the
                    // navigation panel is hidden, in the same shared drawer.
                    drawerHighlight.setVisibility(View.VISIBLE);
                    drawerNavPointsAndBookmark.setVisibility(View.GONE);
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    break;
                }
                case R.id.textView_library:
                {
                    finish();
                    break;
                }
                case R.id.button_scribbles:
                {
                    // Entering scribble mode replaces both the header and the footer bar with the
                    // scribbles bar.
                    functionBarFooter.setVisibility(View.GONE);
                    functionBarScribbles.setVisibility(View.VISIBLE);
                    functionBarHeader.setVisibility(View.GONE);
                    openScribblLayout=true;
                    // The value passed is always true at this point, because `openScribblLayout`
                    // is set just above.
                    mViewPagerFixedLayout.setCanScroll(openScribblLayout);
                    // `currentViewPage` must already be the current fixed-layout page and must
                    // contain this web view. If it is null, or the id is missing, this line
                    // throws.
                    WebView mWebView= (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);
                    // The drawing surface is created in the page before `getSharedPreferences`
                    // receives the same web view.
                    mWebView.loadUrl("javascript:createSvgDraw();");
                    getSharedPreferences(mWebView);

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    };

    private View.OnClickListener scribblesBtoonClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // This looks up the WebView inside the page currently shown in the pager, so
            // currentViewPage must already be set before any scribble button is pressed.
            WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);
            switch (v.getId()){
                //check
                case R.id.button_scribbles_check:
                    functionBarFooter.setVisibility(View.VISIBLE);
                    functionBarScribbles.setVisibility(View.GONE);
                    functionBarHeader.setVisibility(View.VISIBLE);
                    openScribblLayout = false;
                    closeScribblLayout = false;
                    // Leaving scribble mode locks paging of the fixed-layout pager. Both scribble
                    // layout flags are cleared above, so neither open nor close is pending.
                    mViewPagerFixedLayout.setCanScroll(false);
                    // saveSVG must be queued before destroySvgDraw. Scripts loaded into one
                    // WebView run in order, so the drawing is saved while it still exists.
                    mWebView.loadUrl("javascript:saveSVG(true);");
                    mWebView.loadUrl("javascript:destroySvgDraw();");
                    break;
                //undo_arrow
                case R.id.button_scribbles_undoarrow:
                    mWebView.loadUrl("javascript:undo();");
                    break;
                //clear
                case R.id.button_scribbles_clear:
                    mWebView.loadUrl("javascript:clearAllGroup();");
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener colorChangeListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // A fresh drawable is built on every click, even for an id no case handles. No case
            // means no visible change.
            ShapeDrawable sw = dymanticShap();
            int pixel;
            // The lookup again depends on currentViewPage. The color applies to the page on
            // screen, not to every page.
            WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);
            switch (v.getId()) {
                //yellow
                case R.id.yello_imageView:
                    pixel = getResources().getColor(R.color.scribbles_color_yellow);
                    sw.getPaint().setColor(pixel);
                    mStateButton.setBackground(sw);
                    // The three integers and 0.5 are handed to setCursorColor along with the
                    // swatch color. They are kept next to the resource color in each case, so
                    // change both together.
                    setCursorColor(mWebView, 233, 219, 129, 0.5);
                    // The saved index 0 to 3 follows the order of the cases: yellow, red, green,
                    // purple. Keep it in step with whatever reads the saved color back.
                    MooSharedPreferences.saveScribbleColor(context, 0);
                    // Exactly one of the four selection marks is shown, the one for the color just
                    // picked.
                    selectYellow.setVisibility(View.VISIBLE);
                    selectGreen.setVisibility(View.GONE);
                    selectRed.setVisibility(View.GONE);
                    selectPurple.setVisibility(View.GONE);
                    break;
                //red
                case R.id.red_imageView:
                    pixel = getResources().getColor(R.color.scribbles_color_red);
                    sw.getPaint().setColor(pixel);
                    mStateButton.setBackground(sw);
                    setCursorColor(mWebView, 233, 129, 146, 0.5);
                    MooSharedPreferences.saveScribbleColor(context, 1);
                    selectYellow.setVisibility(View.GONE);
                    selectGreen.setVisibility(View.GONE);
                    selectRed.setVisibility(View.VISIBLE);
                    selectPurple.setVisibility(View.GONE);
                    break;
                //green
                case R.id.green_imageView:
                    pixel = getResources().getColor(R.color.scribbles_color_green);
                    sw.getPaint().setColor(pixel);
                    mStateButton.setBackground(sw);
                    setCursorColor(mWebView, 129, 233, 206, 0.5);
                    MooSharedPreferences.saveScribbleColor(context, 2);
                    selectYellow.setVisibility(View.GONE);
                    selectGreen.setVisibility(View.VISIBLE);
                    selectRed.setVisibility(View.GONE);
                    selectPurple.setVisibility(View.GONE);
                    break;
                //purple
                case R.id.purple_imageView:
                    pixel = getResources().getColor(R.color.scribbles_color_purple);
                    sw.getPaint().setColor(pixel);
                    mStateButton.setBackground(sw);
                    setCursorColor(mWebView, 183, 129, 232, 0.5);
                    MooSharedPreferences.saveScribbleColor(context, 3);
                    selectYellow.setVisibility(View.GONE);
                    selectGreen.setVisibility(View.GONE);
                    selectRed.setVisibility(View.GONE);
                    selectPurple.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private View.OnClickListener popupSettingButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is set for every popup button before the switch, whichever one was pressed.
            functionOnClick = true;
            switch (v.getId()) {
                //size down
                case R.id.button_pop_i:
                case R.id.textView_pop_size_down:
                    // Each press moves the size by 10, for example 110 to 100. Only the sample
                    // WebView is redrawn here, not the book pages.
                    readerManager.readerFontSizeChanged -= 10;
                    mWebViewPopSizeExample.loadUrl("javascript:setFontSizeFromAndroid(" +
                            readerManager.readerFontSizeChanged + ")");
                    break;
                //size up
                case R.id.button_pop_k:
                // The text label beside the size-up button acts the same as the button.
                case R.id.textView_pop_size_up:
                    readerManager.readerFontSizeChanged += 10;
                    mWebViewPopSizeExample.loadUrl("javascript:setFontSizeFromAndroid(" +
                            readerManager.readerFontSizeChanged + ")");
                    break;
                //reset text size
                case R.id.button_pop_j:
                    // 110 is the size the reset button restores. The compare skips reloading the
                    // sample page when the size is already 110.
                    if (readerManager.readerFontSizeChanged != MooDefine.DEFAULT_FONT_SIZE) {
                        readerManager.readerFontSizeChanged = MooDefine.DEFAULT_FONT_SIZE;
                        mWebViewPopSizeExample.loadUrl("javascript:setFontSizeFromAndroid(" +
                                readerManager.readerFontSizeChanged + ")");
                    }
                    break;
                //theme 0
                case R.id.button_pop_a:
                    // readerTheme must be set before setTheme and setColumnButtonTheme run,
                    // because both read it. updateReaderTheme runs last so it sees the new value.
                    readerManager.readerTheme = MooDefine.THEME_DEFAULT;
                    setTheme();
                    // Theme buttons pass the applied readerLayout, while layout buttons pass the
                    // pending readerLayoutChanged. So a theme change made after picking a new
                    // layout but before closing the popup redraws the column buttons for the old
                    // layout.
                    setColumnButtonTheme(readerManager.readerLayout);
                    readerManager.updateReaderTheme();
                    break;
                //theme 1
                case R.id.button_pop_b:
                    readerManager.readerTheme = MooDefine.THEME_SEPIA;
                    setTheme();
                    setColumnButtonTheme(readerManager.readerLayout);
                    readerManager.updateReaderTheme();
                    break;
                //theme 2
                case R.id.button_pop_c:
                    readerManager.readerTheme = MooDefine.THEME_NIGHT;
                    setTheme();
                    setColumnButtonTheme(readerManager.readerLayout);
                    readerManager.updateReaderTheme();
                    break;
                //layout single column
                case R.id.button_pop_d:
                    Log.d("ReaderActivity", "onClick: LAYOUT_SINGLE_COLUMN");
                    // Layout buttons only change readerLayoutChanged. The applied readerLayout
                    // stays as it is until the function-bar button calls reloadIfLayoutChanged,
                    // which compares the two.
                    readerManager.readerLayoutChanged = MooDefine.LAYOUT_SINGLE_COLUMN;
                    setColumnButtonTheme(readerManager.readerLayoutChanged);
                    break;
                //layout double column
                case R.id.button_pop_e:
                    Log.d("ReaderActivity", "onClick: LAYOUT_DOUBLE_COLUMN");
                    readerManager.readerLayoutChanged = MooDefine.LAYOUT_DOUBLE_COLUMN;
                    setColumnButtonTheme(readerManager.readerLayoutChanged);
                    break;
                //layout scroll
                case R.id.button_pop_f:
                    Log.d("ReaderActivity", "onClick: LAYOUT_SCROLL");
                    readerManager.readerLayoutChanged = MooDefine.LAYOUT_SCROLL;
                    setColumnButtonTheme(readerManager.readerLayoutChanged);
                    break;
                //call function bar
                case R.id.button_pop_h:
                    shadow.setVisibility(View.INVISIBLE);
                    popupSetting.setVisibility(View.INVISIBLE);
                    // The popup and shadow are hidden before the layout check. A reload then
                    // starts with the settings popup already closed.
                    callFunctionBar();
                    //比較reader layout前後不同
                    reloadIfLayoutChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener chapterButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //close drawer
                case R.id.button_chapter_a:
                // Each drawer tab has both a button and a label wired to this listener, so either
                // one triggers the same case.
                case R.id.textView_chapter_t1:
                    mDrawerLayout.closeDrawers();
                    break;
                //call navigation
                case R.id.button_chapter_b:
                case R.id.textView_chapter_t2:
                    mListViewBookmark.setVisibility(View.GONE);
                    mExpandListViewNavPoints.setVisibility(View.VISIBLE);
                    mButtonChapB.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.mooblue));
                    mTextViewChapT2.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.mooblue));
                    mButtonChapC.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.gray_4C4C4C));
                    mTextViewChapT3.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.gray_4C4C4C));
                    // The nav list is made visible first, so the lost-nav-points alert applies to
                    // the list now on screen.
                    navPointsLostAlert();
                    break;
                //call bookmark
                case R.id.button_chapter_c:
                case R.id.textView_chapter_t3:
                    // The drawer alert belongs to the navigation tab, so it is hidden when
                    // switching to bookmarks.
                    mTextViewDrawerAlert.setVisibility(View.GONE);

                    // A new tracker is created every time the bookmark tab is opened. The screen
                    // name combines book ID and title, plus "(試讀)" for preview books.
                    Tracker mTracker = analytics.newTracker("UA-XXXXXXXX-X");
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.setScreenName("Reader - 書籤: " + currentBook.BookID +
                            " / " + currentBook.BookTitle +
                            (currentBook.isPreviewBook ? "(試讀)":""));
                    mTracker.setAppVersion("1.12.18");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    mListViewBookmark.setVisibility(View.VISIBLE);
                    mExpandListViewNavPoints.setVisibility(View.GONE);
                    mButtonChapC.setTextColor(ContextCompat.getColor(ReaderActivity.this, R.color.mooblue));
                    mTextViewChapT3.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.mooblue));
                    mButtonChapB.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.gray_4C4C4C));
                    mTextViewChapT2.setTextColor(ContextCompat.getColor(ReaderActivity.this,R.color.gray_4C4C4C));
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener highlightButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //close drawer
                case R.id.button_highlight_a:
                    // The button and its label both only close the drawer.
                    mDrawerLayout.closeDrawers();
                    break;
                case R.id.textView_highlight_t1:
                    mDrawerLayout.closeDrawers();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener tooltipButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is set for every button in the tooltip, including ids no case handles.
            tooltipOnClick = true;
            switch (v.getId()) {
                //highlight
                case R.id.button_tooltip_a:
                    // webViewFocus picks which of the two WebViews holds the selection. Any value
                    // other than 1 or 2 makes this button do nothing.
                    if (webViewFocus == 1) {
                        mWebView1.loadUrl("javascript:mooHighLight.ConvertSelectionToHighLight();");
                    } else if (webViewFocus == 2){
                        mWebView2.loadUrl("javascript:mooHighLight.ConvertSelectionToHighLight();");
                    }
                    break;
                //call anno popup
                case R.id.button_tooltip_b:
                    // currentHighlight must be non-null here and in every case below that reads
                    // MARK_TEXT.
                    mTextViewAnnotation.setText(currentHighlight.MARK_TEXT);
                    popupAnnotation.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    // The shadow's click listener is replaced each time a popup opens. Tapping the
                    // shadow therefore closes whichever popup opened last and hides the keyboard.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tooltipOnClick = true;
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(shadow.getWindowToken(), 0);
                            shadow.setVisibility(View.INVISIBLE);
                            popupAnnotation.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                case R.id.button_tooltip_c:
                    tooltip2.setVisibility(View.VISIBLE);
                    break;
                //call feedback popup
                case R.id.button_tooltip_d:
                    mTextViewFeedback.setText(currentHighlight.MARK_TEXT);
                    popupFeedback.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    // This replaces the annotation popup's shadow listener, so a shadow tap now
                    // closes the feedback popup.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tooltipOnClick = true;
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(shadow.getWindowToken(), 0);
                            shadow.setVisibility(View.INVISIBLE);
                            popupFeedback.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                case R.id.button_tooltip_cancel:
                case R.id.button_tooltip_cancel2:
                    cancelHighlight();
                    break;
                case R.id.button_tooltip_e:
                    tooltip2.setVisibility(View.INVISIBLE);
                    break;
                case R.id.button_tooltip_f:
                    // The selected text is placed as-is into the URL path. The Google and
                    // Wikipedia cases below put it in the query and the path in the same way.
                    String dictionary = String.format("https://www.moedict.tw/%s",
                            currentHighlight.MARK_TEXT);
                    openUrlAlert(dictionary);
                    break;
                case R.id.button_tooltip_g:
                    String google = String.format("https://www.google.com.tw/search?q=%s",
                            currentHighlight.MARK_TEXT);
                    openUrlAlert(google);
                    break;
                case R.id.button_tooltip_h:
                    String wiki = String.format("https://zh.m.wikipedia.org/wiki/%s",
                            currentHighlight.MARK_TEXT);
                    openUrlAlert(wiki);
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener popupAnnotationButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String annotation;
            tooltipOnClick = true;
            switch (v.getId()) {
                //send annotation
                case R.id.button_anno_send:
                    annotation = mEditTextAnnotation.getText().toString();
                    if (!annotation.equals("")) {
                        currentHighlight.ANNOTATION = annotation;
                    } else {
                        // An empty annotation is stored as the four-character string "null", not
                        // as Java null. Code reading ANNOTATION has to check for that text.
                        currentHighlight.ANNOTATION = "null";
                    }
                    // The annotation only takes effect through the highlight conversion run in the
                    // focused WebView. Any other webViewFocus value stores ANNOTATION but converts
                    // nothing.
                    if (webViewFocus == 1) {
                        mWebView1.loadUrl("javascript:mooHighLight.ConvertSelectionToHighLight();");
                    } else if (webViewFocus == 2){
                        mWebView2.loadUrl("javascript:mooHighLight.ConvertSelectionToHighLight();");
                    }
                    break;
                //cancel annotation
                case R.id.button_anno_cancel:
                case R.id.button_anno_quit:
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(shadow.getWindowToken(), 0);
                    shadow.setVisibility(View.INVISIBLE);
                    popupAnnotation.setVisibility(View.INVISIBLE);
                    // Cancel and quit both clear the typed text, so reopening starts empty. The
                    // text is not cleared after sending.
                    mEditTextAnnotation.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener popupFeedbackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tooltipOnClick = true;
            switch (v.getId()) {
                //send misprint feedback
                case R.id.button_feedback_wrong_send:
                    // The flags are set before the conversion script is queued. A javascript: URL
                    // runs later on the page, so anything it calls back into already sees misprint
                    // mode rather than a plain highlight.
                    isHighlighting = false;
                    needPostMisprint = true;
                    // Both tooltips are hidden before the conversion script runs, and the keyboard
                    // and popup are closed before pagination continues.
                    tooltip.setVisibility(View.INVISIBLE);
                    tooltip2.setVisibility(View.INVISIBLE);
                    if (webViewFocus == 1) {
                        mWebView1.loadUrl("javascript:mooHighLight.ConvertSelectionToHighLight();");
                    } else if (webViewFocus == 2){
                        mWebView2.loadUrl("javascript:mooHighLight.ConvertSelectionToHighLight();");
                    }
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(shadow.getWindowToken(), 0);
                    shadow.setVisibility(View.INVISIBLE);
                    popupFeedback.setVisibility(View.INVISIBLE);
                    continuePaginationIfNeed();
                    break;
                //cancel feedback
                case R.id.button_feedback_wrong_cancel:
                case R.id.button_feedback_wrong_quit:
                    InputMethodManager imm2 = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm2.hideSoftInputFromWindow(shadow.getWindowToken(), 0);
                    shadow.setVisibility(View.INVISIBLE);
                    popupFeedback.setVisibility(View.INVISIBLE);
                    // Cancel and quit clear the typed feedback. A sent feedback keeps the text.
                    mEditTextFeedback.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_main_drawer);

        openDatabase();
        initClasses();
        initView();
        prepareBookItem();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onRestart");

        // 確認 currentBook & paginationList 的內容正常
        boolean isReflowable = false, isFixedLayout = false;
        if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_REFLOWABLE) {
            // reflowable
            isReflowable = true;
        }
        if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT)  {
            // fix-layout
            isFixedLayout = true;
        }

        boolean isDoubleLayout = false;
        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) isDoubleLayout = true;

        // The book is reloaded if it is empty, or if the page list used by the current mode is
        // empty. Single-page reflowable books check the temp list or the main list depending on
        // useTempPagination. Fixed layout checks the main list for single page, or for double page
        // only when isDoubleScroll is set. Double-page reflowable books never force a reload here.
        if (currentBook == null || currentBook.bookContentList.size() == 0
                || (isReflowable && !isDoubleLayout && useTempPagination && tempPaginationList.size() == 0)
                || (isReflowable && !isDoubleLayout && !useTempPagination && paginationList.size() == 0)
                || (isFixedLayout && !isDoubleLayout && paginationList.size() == 0)
                || (isFixedLayout && isDoubleLayout && readerManager.isDoubleScroll && paginationList.size() == 0)) {
            prepareBookItem();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onStart");

        ///////////////////////////////////////////////////////////
        // 使用 GA 送出閱讀紀錄
        ///////////////////////////////////////////////////////////
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);
        analytics = GoogleAnalytics.getInstance(this);

        // A new tracker is made on every start, so each return to the activity sends one more
        // screen view. Preview books get a suffix on the screen name.
        Tracker mTracker = analytics.newTracker("UA-00000000-0");
        mTracker.setScreenName("Reading: " + currentBook.BookID + " / " + currentBook.BookTitle
                + (currentBook.isPreviewBook ? "(試讀)" : ""));
        mTracker.setAppVersion("1.12.18");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * 關閉語音
     */
    @Override
    protected void onPause() {
        super.onPause();

        /*********** 停止播放有聲書 ***************/
        if (myFV != null) {
            myFV.colseMediaPlayer();
            if (wm != null) {
                wm.removeView(myFV);
            }
            myFV = null;
            // The player is closed before its floating view is removed. isPlaying is cleared even
            // when there is no window manager to remove the view from.
            isPlaying = false;
		}
        /*******************************/

        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onPause");
        // This static flag is false from pause until stop. It is shared by every ReaderActivity
        // instance, not just this one.
        isPreviewButtonClickable = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onStop");
        isPreviewButtonClickable = true;
    }

    /////////////////////
    // Click Functions //
    /////////////////////

    ///////////////////////
    // Reading Finished //
    ///////////////////////
    private View.OnClickListener readingFinishedOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_finish1_a:
                case R.id.textView_finish1_t1:
                case R.id.button_finish2_a:
                case R.id.textView_finish2_t1:
                case R.id.button_finish3_a:
                case R.id.textView_finish3_t1:
                    // 離開閱讀結束
                finishPage1.setVisibility(View.GONE);
                finishPage2.setVisibility(View.GONE);
                finishPage3.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(finishPage2.getWindowToken(), 0);

                readingFinishedMode = false;
                functionOnClick = true;

                if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT && readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
                    if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_LTR) {
                        // This jump only applies to single-page fixed layout. Direction 0 goes to
                        // the second-to-last item, e.g. with 10 pages it goes to item 8; any other
                        // direction goes to item 1.
                        mViewPagerFixedLayout.setCurrentItem(paginationList.size() - 2);
                    } else {
                        mViewPagerFixedLayout.setCurrentItem(1);
                    }
                }
                break;

            case R.id.button_finish:
                if (readerManager.haveNetworkConnection()) {

                    finishPage1.setVisibility(View.GONE);
                    finishPage2.setVisibility(View.VISIBLE);
                    // Three stars is the starting rating sent with the first putReading call (mode
                    // 0). The star buttons later overwrite it, and send uses mode 1.
                    currentBook.RATING = 3;
                    syncManager.putReading(currentBook, 0);
                } else {
                    alertDialog("抱歉！本功能需要連上網路方能使用。");
                }
                break;
            case R.id.button_finish2_send:
                finishPage2.setVisibility(View.GONE);
                currentBook.CLOSING_REMARK = mEditTextClosingRemark.getText().toString();


                syncManager.putReading(currentBook, 1);
                showReadingFinalPage();

                InputMethodManager imm2 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(mEditTextClosingRemark.getWindowToken(), 0);

                break;
            case R.id.button_star1:
                currentBook.RATING = 1;
                setButtonStar(1);
                break;
            case R.id.button_star2:
                currentBook.RATING = 2;
                setButtonStar(2);
                break;
            case R.id.button_star3:
                currentBook.RATING = 3;
                setButtonStar(3);
                break;
            case R.id.button_star4:
                currentBook.RATING = 4;
                setButtonStar(4);
                break;
            case R.id.button_star5:
                currentBook.RATING = 5;
                setButtonStar(5);
                break;
            case R.id.button_closing_remark:
                if (mEditTextClosingRemark.getVisibility() == View.GONE) {

                    mEditTextClosingRemark.setVisibility(View.VISIBLE);
                    mButtonClosingRemark.setTextColor(ContextCompat.getColor(ReaderActivity.this, R.color.mooblue));
                    mButtonClosingRemark.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.button_blue_border));
                } else {
                    // Hiding the remark box also clears its text, so a remark the user backed out
                    // of is not picked up when sending.
                    mEditTextClosingRemark.setVisibility(View.GONE);
                    mEditTextClosingRemark.setText("");
                    mButtonClosingRemark.setTextColor(ContextCompat.getColor(ReaderActivity.this, R.color.gray_9b9b9b));
                    mButtonClosingRemark.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.button_gray_border));
                    InputMethodManager imm3 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm3.hideSoftInputFromWindow(mEditTextClosingRemark.getWindowToken(), 0);
                }
                break;
            case R.id.button_rewrite_closing_remark:
                setButtonStar(currentBook.RATING);
                if (readerManager.haveNetworkConnection()) {
                    // A stored remark of the literal text "null" is treated the same as no remark,
                    // so the box is not filled with it.
                    if (currentBook.CLOSING_REMARK != null && !currentBook.CLOSING_REMARK.equals("null")) {
                        mButtonClosingRemark.setVisibility(View.INVISIBLE);
                        mEditTextClosingRemark.setVisibility(View.VISIBLE);
                        mEditTextClosingRemark.setText(currentBook.CLOSING_REMARK);
                    }
                    finishPage3.setVisibility(View.GONE);
                    finishPage2.setVisibility(View.VISIBLE);
                } else {
                    alertDialog("抱歉！本功能需要連上網路方能使用。");
                }
                break;
                default:
                    break;
            }   // End of switch()
        }
    }; // End of readingFinishedOnClick
    /////////////////////////////
    // Popup - 書籍資訊, 版權 //
    /////////////////////////////

    private View.OnClickListener popupMoreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            functionOnClick = true;

            switch (v.getId()) {
                case R.id.button_bookinfo_cancel:
                    readerBookInfo.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.GONE);
                    break;

                case R.id.button_version_cancel:
                    readerBookVersion.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.GONE);
                    break;

                case R.id.button_tips_cancel:
                case R.id.button_tips_quit:
                    tipsCount = 0;
                    mButtonTipsCancel.setVisibility(View.VISIBLE);
                    mButtonTipsNext.setText("下一則");
                    mImageViewTips.setBackgroundResource(R.drawable.t1);
                    readerTips.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.GONE);
                    break;

                case R.id.button_tips_next:
                    // tipsCount runs from 0 to 7. While t1 is shown it is 0, so tipPic[tipsCount]
                    // picks the next image t2…t8. At 7 the last tip is showing, and the next press
                    // takes the else branch, which resets to t1 and closes.
                    if (tipsCount < 7) {
                        String tipPic[] = {"t2", "t3", "t4", "t5", "t6", "t7", "t8"};
                        int drawableID = getResources().getIdentifier(tipPic[tipsCount],
                                "drawable", getPackageName());
                        mImageViewTips.setBackgroundResource(drawableID);
                        tipsCount++;
                        // On the last tip the cancel button is hidden and the next button
                        // finishes. The only way out is the reset branch below.
                        if (tipsCount == 7) {
                            mButtonTipsCancel.setVisibility(View.INVISIBLE);
                            mButtonTipsNext.setText("完成");
                        }
                    } else {
                        tipsCount = 0;
                        mButtonTipsCancel.setVisibility(View.VISIBLE);
                        mButtonTipsNext.setText("下一則");
                        mImageViewTips.setBackgroundResource(R.drawable.t1);
                        readerTips.setVisibility(View.INVISIBLE);
                        shadow.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
    //////////////
    // Feedback //
    //////////////

    private View.OnClickListener feedbackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            functionOnClick = true;

            switch (v.getId()) {

                case R.id.button_feedback_a:
                    feedbackButtonClick(mButtonFeedA, 0);
                    feedbackType = "ERROR";
                    // Buttons a and f both send the "ERROR" type. ERROR is also the value used
                    // when no type button was pressed.
                    break;
                case R.id.button_feedback_b:
                    feedbackButtonClick(mButtonFeedB, 1);
                    feedbackType = "FLOW";
                    break;
                case R.id.button_feedback_c:
                    feedbackButtonClick(mButtonFeedC, 2);
                    feedbackType = "FUNCTION_ERROR";
                    break;
                case R.id.button_feedback_d:
                    feedbackButtonClick(mButtonFeedD, 3);
                    feedbackType = "QUESTION";
                    break;
                case R.id.button_feedback_e:
                    feedbackButtonClick(mButtonFeedE, 4);
                    feedbackType = "404";
                    break;
                case R.id.button_feedback_f:
                    feedbackButtonClick(mButtonFeedF, 5);
                    feedbackType = "ERROR";
                    break;
                case R.id.button_feedback_send:
                    // 欄位檢查未通過時保留回饋視窗
                    if (readerManager.haveNetworkConnection()) {
                        if (mEditTextFeedSubject.getText().toString().equals("")) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_EMPTY_SUBJECT));
                            break;
                        } else if (mEditTextFeedEmail.getText().toString().equals("")) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_EMPTY_EMAIL));
                            break;
                        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEditTextFeedEmail.getText().toString()).matches()) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_WRONG_EMAIL));
                            break;
                        } else if (mEditTextFeedContent.getText().toString().equals("")) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_EMPTY_COMMENT));
                            break;
                        } else {
                            postFeedback(feedbackType, currentBook, currentHighlight);
                        }
                    } else {
                        alertDialog("抱歉！本功能需要連上網路方能使用。");
                    }
                    shadow.setVisibility(View.GONE);
                    feedbackWindow.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mButtonFeedSend.getWindowToken(), 0);
                    break;
                case R.id.button_feedback_cancel:
                    shadow.setVisibility(View.GONE);
                    feedbackWindow.setVisibility(View.GONE);
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(mButtonFeedCancel.getWindowToken(), 0);
                    break;
            }
        }
    }; // End of feedbackButtonClick
    //////////////
    // Footnote //
    //////////////
    private View.OnClickListener footnoteOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_footnote_cancel:
                    functionOnClick = true;
                    readerFootnote.setVisibility(View.GONE);
                    shadow.setVisibility(View.GONE);
                    break;
            }
        }
    };

    // 圖片的 OnTouchListener
    private View.OnTouchListener imageTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView ivFixedLayout = (ImageView) v;
            // Masking strips the pointer-index bits, so a second finger's down or up event matches
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP whatever its index.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts from a snapshot of the current matrix. Later moves
                    // rebuild from this snapshot instead of adding to the last frame, so small
                    // errors never pile up.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    imageMode = DRAG;
                    lastEvent = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch only starts when the two fingers are more than 10 px apart. This
                    // keeps the later newDist / oldDist ratio from blowing up near zero.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        imageMode = ZOOM;
                    }
                    // The finger positions are stored even when the pinch threshold was not met. A
                    // non-null lastEvent is one of the conditions for rotation.
                    lastEvent = new float[4];
                    lastEvent[0] = event.getX(0);
                    lastEvent[1] = event.getX(1);
                    lastEvent[2] = event.getY(0);
                    lastEvent[3] = event.getY(1);
                    d = rotation(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends both drag and zoom. The remaining finger does
                    // nothing until a new ACTION_DOWN takes a fresh snapshot.
                    imageMode = NONE;
                    lastEvent = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (imageMode == DRAG) {
                        // A drag offset is measured from the touch-down point, e.g. down at
                        // (100,200) and now at (130,180) gives a shift of (30,-20) from the
                        // snapshot.
                        matrix.set(savedMatrix);
                        float dx = event.getX() - start.x;
                        float dy = event.getY() - start.y;
                        matrix.postTranslate(dx, dy);
                    } else if (imageMode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // The scale is relative to the pinch start, not the previous move,
                            // e.g. oldDist 100 and newDist 150 give 1.5 times the snapshot,
                            // centred on the midpoint.
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                        // Rotation runs only while exactly three pointers are down. It is applied
                        // after the scale, so the scale values read below already include this
                        // move's zoom.
                        if (lastEvent != null && event.getPointerCount() == 3) {
                            newRot = rotation(event);
                            float r = newRot - d;
                            float[] values = new float[9];
                            matrix.getValues(values);
                            float tx = values[2];
                            float ty = values[5];
                            float sx = values[0];
                            // The pivot is the view centre under the current scale and
                            // translation, e.g. width 400 and sx 1.5 give xc = 300 past tx. The
                            // integer halving drops the odd pixel, so 401 gives 200. The height is
                            // also multiplied by sx.
                            float xc = (ivFixedLayout.getWidth() / 2) * sx;
                            float yc = (ivFixedLayout.getHeight() / 2) * sx;
                            matrix.postRotate(r, tx + xc, ty + yc);
                        }
                    }
                    break;
            }

            // The matrix is reapplied on every event, and returning true consumes the event.
            // Consuming ACTION_DOWN is what lets the view receive the moves that follow.
            ivFixedLayout.setImageMatrix(matrix);
            return true;
        }
    };

    //////////////////
    // Test Mp3 //
        //////////////////
        private boolean isPlay = false;
        private boolean isPlaying = false;



    @Override
    protected void onResume() {
        super.onResume();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onResume");
    }



    /**
     * Passes this activity to every manager; the managers need this before they are used through
     * the activity.
     */
    private void initClasses() {
        this.libraryManager.initMooLibraryManager(this);
        this.currentUser.initMooUserManager(this);
        this.mooString.initMoo(this);
        this.decryptManager.init(this);
        this.epubManager.init(this);
        this.readerManager.initMooReaderManager(this);


        this.syncManager.initReaderActivity(this);


        this.systemManager.initMooSystemManager(this);
        this.overScrollManager.init(this);
        this.serverManager.init(this);
        this.appTips.init(this);
    }

    /**
     * 初始化Reader所有view
     */
    private void initView() {
        this.iconFont = Typeface.createFromAsset(getAssets(), "fonts/bratatro.ttf");
        this.iconFont2 = Typeface.createFromAsset(getAssets(), "fonts/bratatro-rs2.ttf");
        this.thin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        this.density = getApplicationContext().getResources().getDisplayMetrics().density;
        this.mainLayout = (RelativeLayout) findViewById(R.id.relative_main);
        this.webViewDemoFrame = (FrameLayout) findViewById(R.id.webView_size_example);


        // get screen size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;

        // Detect the gesture using Custom GestureListener
        this.mDetector = new GestureDetectorCompat(this,new MyGestureListener());


        // Order matters: the zoom cancel button needs iconFont, and the over-scroll layout needs
        // screenHeight, both set above.
        this.initView_introPage();
        this.initView_zoomImage();
        this.initView_overScrollAnimation();
        this.initView_webView();
        this.initView_readerControl();
        this.initView_spinnerMore();
        this.initView_spinnerFixedLayoutFitType();
        this.initView_setting();
        this.initView_drawer();
        this.initView_highlightTooltip();
        this.initView_finishPage();
        this.initView_footNote();

        this.setSeribblesLayout();


        this.mFrameLayoutAppTips = (FrameLayout) findViewById(R.id.frameLayout_app_tips);
        header = (ImageView)findViewById(R.id.imageView_header);
        footer = (ImageView)findViewById(R.id.imageView_footer);
        this.mScribblesImagView = (LinearLayout)findViewById(R.id.imageView_scribbles);


        // setStatusBarColor exists only from API 21. It takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent status cleared.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.moodarkblue));
            // mProgressBarLoading must already be assigned by one of the initView_ calls above.
            // Otherwise this line, and the branch below, throw a NullPointerException.
            mProgressBarLoading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.mooblue), PorterDuff.Mode.SRC_IN);
        } else {
            // Older versions get a replacement drawable instead of a colour filter on the default
            // spinner.
            mProgressBarLoading.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.progressbar_rotate_blue));
        }
        // The spinner starts visible, so the reader opens in a loading state.
        mProgressBarLoading.setVisibility(View.VISIBLE);
    }

    private void initView_introPage() {
        this.readerIntro = findViewById(R.id.include_reader_tips);
        this.mViewDirectionHintRTL = findViewById(R.id.include_direction_hint_rtl);
        this.mViewDirectionHintLTR = findViewById(R.id.include_direction_hint_ltr);
    }

    private void initView_zoomImage() {
        this.zoomingImage = findViewById(R.id.include_image_zoom);
        this.mImageViewZoom = (ImageView) findViewById(R.id.imageView_zoom);
        this.mImageViewZoom.setOnTouchListener(imageTouch);

        Button mButtonZoomCancel = (Button) findViewById(R.id.button_zoom_cancel);
        mButtonZoomCancel.setTypeface(iconFont);
        // A glyph code that only renders as an icon with iconFont, which is set on the line above.
        mButtonZoomCancel.setText("\ue60c");
        mButtonZoomCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functionOnClick = true;
                // mZoomBitmap must be non-null here, so this button is only usable after a zoomed
                // image has been shown. After recycle() the bitmap can no longer be drawn.
                mZoomBitmap.recycle();
                zoomingImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 連續滑動轉場Layout
     */
    private void initView_overScrollAnimation() {
        this.mViewOverScrollTop = findViewById(R.id.include_overScroll_top);
        this.mViewOverScrollEnd = findViewById(R.id.include_overScroll_end);

        ImageView mImageViewOverScrollTop = (ImageView) findViewById(R.id.imageView_overScroll_top),
                mImageViewOverScrollIconTop = (ImageView) findViewById(R.id.imageView_scroll_down),
                mImageViewOverScrollIconEnd = (ImageView) findViewById(R.id.imageView_scroll_up),
                mImageViewOverScrollEnd = (ImageView) findViewById(R.id.imageView_overScroll_end);


        TextView mTextViewOverScrollTop = (TextView) findViewById(R.id.textView_overScroll_top);
        this.mTextViewOverScrollEnd = (TextView) findViewById(R.id.textView_overScroll_end);

        // Runs with zero duration so the view jumps at once: the top panel sits 120 dp above the
        // screen, hidden until an over-scroll pulls it in.
        this.mViewOverScrollTop.animate().y(-systemManager.dpToPx(120)).setDuration(0).start();
        // Puts the end panel's top edge at screenHeight, just below the visible area. This needs
        // screenHeight, so initView must read the display size before calling this method.
        this.mViewOverScrollEnd.animate().y(this.screenHeight).setDuration(0).start();

        overScrollManager.initTopView(mViewOverScrollTop, mImageViewOverScrollTop, mTextViewOverScrollTop,mImageViewOverScrollIconTop);
        overScrollManager.initEndView(mViewOverScrollEnd, mImageViewOverScrollEnd, mTextViewOverScrollEnd,mImageViewOverScrollIconEnd);
    }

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
                if (!isHighlighting && readerManager.readerLayout == MooDefine.LAYOUT_SCROLL && !overScrollManager.topActive && !overScrollManager.endActive) {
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
                if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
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
                if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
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

        functionBarHeader = findViewById(R.id.include_reader_function_header);
        functionBarFooter = findViewById(R.id.include_reader_function_footer);
        functionBarScribbles = findViewById(R.id.include_reader_functionbar_suribbles);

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
        seekWindow = findViewById(R.id.include_seek_window);
        mTextViewSeekChapter = (TextView) findViewById(R.id.textView_seek_chapter);
        mTextViewSeekPercent = (TextView) findViewById(R.id.textView_seek_percent);
        mTextViewSeekPage = (TextView) findViewById(R.id.textView_seek_page);
    }

    //#=========================================================
    //# Initialization views
    //#=========================================================

    private void initView_spinnerMore() {
        // Needs density, iconFont, analytics and shadow assigned before it runs; the list click
        // handlers use all of them.
        popupMore = findViewById(R.id.include_popup_more);
        readerBookInfo = findViewById(R.id.include_reader_book_info);
        readerBookVersion = findViewById(R.id.include_reader_version);
        readerTips = findViewById(R.id.include_tips);

        //-------------------------------------------------
        // ReaderMenu => Background height
        //-------------------------------------------------
        ImageView mImageViewMore = (ImageView) findViewById(R.id.imageView_more_background);
        // The same params object is changed below, so the new height applies to the instance
        // already attached to the view.
        ViewGroup.LayoutParams params = mImageViewMore.getLayoutParams();
        mImageViewMore.setLayoutParams(params);

        // The +0.5f rounds dp to the nearest pixel: 155dp at density 2.0 gives 310.5, which
        // becomes 310; 205dp at 1.5 gives 308. Non-default users get a taller panel and also get
        // the extra feedback entry in the list built below.
        if(currentUser.isDefaultUser()) {
            params.height = (int) (155 * density + 0.5f);
        }else{
            params.height = (int) (205 * density + 0.5f);
        }

        //-------------------------------------------------
        // ReaderMenu => Tips / Book Info
        //-------------------------------------------------

        mButtonTipsNext = (Button) findViewById(R.id.button_tips_next);
        mButtonTipsCancel = (Button) findViewById(R.id.button_tips_cancel);
        Button mButtonTipsQuit = (Button) findViewById(R.id.button_tips_quit);
        mImageViewTips = (ImageView) findViewById(R.id.imageView_tips);

        // Tips always open on the first tip image.
        mImageViewTips.setBackgroundResource(R.drawable.t1);

        mButtonTipsNext.setText("下一則");
        mButtonTipsCancel.setText("略過");
        mButtonTipsQuit.setTypeface(iconFont);
        // This glyph only renders in iconFont, so the typeface is set first; the book info and
        // version close buttons below use the same pairing.
        mButtonTipsQuit.setText("\ue60c");

        mButtonTipsNext.setOnClickListener(popupMoreOnClick);
        mButtonTipsQuit.setOnClickListener(popupMoreOnClick);
        mButtonTipsCancel.setOnClickListener(popupMoreOnClick);

        mImageViewBookInfoCover = (ImageView) findViewById(R.id.imageView_bookimg_background);

        mTextViewBookInfoBookName = (TextView) findViewById(R.id.textView_bookinfo_bookname);
        mTextViewBookInfoBookAuthor = (TextView) findViewById(R.id.textView_bookinfo_author);
        mTextViewBookInfoBookPublisher = (TextView) findViewById(R.id.textView_bookinfo_publisher);
        Button mButtonBookInfoCancel = (Button) findViewById(R.id.button_bookinfo_cancel);
        Button mButtonBookVersionCancel = (Button) findViewById(R.id.button_version_cancel);

        TextView mTextViewBookVersion = (TextView) findViewById(R.id.textView_version_version);
        TextView mTextViewBookUpdate = (TextView) findViewById(R.id.textView_version_update);

        // Keep this text in step with the setAppVersion value sent with every tracked screen
        // below.
        mTextViewBookVersion.setText("目前版本：1.12.18");
        mTextViewBookUpdate.setText("修正無法登入問題Android 版本與機型眾多，如果您在使用上有任何問題，請登入後使用『意見回饋』。\n亦可透過E-MAIL與我們聯絡：contact@mail.example，我們會盡力處理您的問題。");


        mButtonBookInfoCancel.setTypeface(iconFont);
        mButtonBookVersionCancel.setTypeface(iconFont);

        mButtonBookInfoCancel.setText("\ue60c");
        mButtonBookVersionCancel.setText("\ue60c");


        //-------------------------------------------------
        // ReaderMenu => Feedback
        //-------------------------------------------------
        feedbackWindow = findViewById(R.id.include_feedback);

        TextView mTextViewFeedbackTitle = (TextView) findViewById(R.id.textView_feedback_title);
        TextView mTextViewFeedbackEmail = (TextView) findViewById(R.id.textView_feedback_email);

        mButtonFeedA = (Button) findViewById(R.id.button_feedback_a);
        mButtonFeedB = (Button) findViewById(R.id.button_feedback_b);
        mButtonFeedC = (Button) findViewById(R.id.button_feedback_c);
        mButtonFeedD = (Button) findViewById(R.id.button_feedback_d);
        mButtonFeedE = (Button) findViewById(R.id.button_feedback_e);
        mButtonFeedF = (Button) findViewById(R.id.button_feedback_f);
        // G and H are submit and cancel, not feedback types; all eight share one click listener.
        mButtonFeedSend = (Button) findViewById(R.id.button_feedback_send);
        mButtonFeedCancel = (Button) findViewById(R.id.button_feedback_cancel);

        mButtonFeedA.setOnClickListener(feedbackButtonClick);
        mButtonFeedB.setOnClickListener(feedbackButtonClick);
        mButtonFeedC.setOnClickListener(feedbackButtonClick);
        mButtonFeedD.setOnClickListener(feedbackButtonClick);
        mButtonFeedE.setOnClickListener(feedbackButtonClick);
        mButtonFeedF.setOnClickListener(feedbackButtonClick);
        mButtonFeedSend.setOnClickListener(feedbackButtonClick);
        mButtonFeedCancel.setOnClickListener(feedbackButtonClick);

        mButtonFeedA.setText(mooString.str(R.string.FEEDBACK_TYPE_ERROR));
        mButtonFeedB.setText(mooString.str(R.string.FEEDBACK_TYPE_FLOW));
        mButtonFeedC.setText(mooString.str(R.string.FEEDBACK_TYPE_FUNCTION));
        mButtonFeedD.setText(mooString.str(R.string.FEEDBACK_TYPE_QUESTION));
        mButtonFeedE.setText(mooString.str(R.string.FEEDBACK_TYPE_LINK));
        mButtonFeedF.setText(mooString.str(R.string.FEEDBACK_TYPE_MISC));
        mButtonFeedSend.setText(mooString.str(R.string.DIALOG_SUBMIT_BUTTON));
        mButtonFeedCancel.setText(mooString.str(R.string.DIALOG_CANCEL_BUTTON));

        mTextViewFeedbackTitle.setText(mooString.str(R.string.FEEDBACK_LABEL_SUBJECT));
        mTextViewFeedbackEmail.setText(mooString.str(R.string.FEEDBACK_LABEL_EMAIL));

        mEditTextFeedSubject = (EditText) findViewById(R.id.editText_feedback_title);
        mEditTextFeedEmail = (EditText) findViewById(R.id.editText_feedback_email);
        mEditTextFeedContent = (EditText) findViewById(R.id.editText_feedback_content);
        mEditTextFeedPhoneNum = (EditText) findViewById(R.id.editText_feedback_phone_num);

        // Type A (error) starts highlighted, matching the error title prefilled in the subject
        // below.
        mButtonFeedA.setBackground(ContextCompat.getDrawable(this, R.drawable.button_pure_blue));
        mButtonFeedA.setTextColor(ContextCompat.getColor(this, R.color.white));

        // Subject is the error title in brackets, e.g. "[<error title>]".
        mEditTextFeedSubject.setText("[" + mooString.str(R.string.FEEDBACK_TITLE_ERROR) + "]");
        mEditTextFeedEmail.setText(MooUserManager.EmailAdress);
        ScrollView mScrollViewFeedbackPopup = (ScrollView) findViewById(R.id.scrollView_feedback);
        // A touch on the outer scroll view gives interception back to the parent. Returning false
        // leaves normal scrolling in place.
        mScrollViewFeedbackPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.editText_feedback_content).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Stops the enclosing ScrollView from taking the drag, so the content field can scroll its
        // own text. Returning false keeps the field's default touch handling.
        mEditTextFeedContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        mButtonBookInfoCancel.setOnClickListener(popupMoreOnClick);
        mButtonBookVersionCancel.setOnClickListener(popupMoreOnClick);

        //-------------------------------------------------
        // ReaderMenu
        //-------------------------------------------------
        ListView mListViewPopupMore = (ListView) findViewById(R.id.listView_more);
        // Positions differ by user type. A default user sees three entries (info, tips, version),
        // so position 1 is tips and 2 is version. Others see four, where 1 is feedback, 2 is tips
        // and 3 is version. The switch below depends on this order.
        String[] more = {"書籍資訊","意見回饋","使用秘訣","版本資訊"};
        String[] more_default = {"書籍資訊","使用秘訣","版本資訊"};

        ArrayList<String> moreList = new ArrayList<String>();
        // Default users never get the feedback entry.
        if(currentUser.isDefaultUser()){
            for(String  s:more_default){
                moreList.add(s);
            }
        }else{
            for(String  s:more){
                moreList.add(s);
            }
        }

        // The adapter gets the application context, not the activity.
        mListViewPopupMore.setAdapter(new ListViewReaderMoreAdapter(getApplicationContext(), moreList));
        mListViewPopupMore.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Each case hides the menu and sets functionOnClick before it opens a panel.
                switch (position) {
                    case 0:
                        //--------- 書籍資訊 -----------//
                        Tracker mTracker = analytics.newTracker("UA-XXXXXXXX-X");
                        mTracker.enableAdvertisingIdCollection(true);
                        // Screen name example: "Reader - 書籍資訊: <BookID> / <BookTitle>(試讀)". The
                        // suffix is added only for preview books.
                        mTracker.setScreenName("Reader - 書籍資訊: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                        mTracker.setAppVersion("1.12.18");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);

                        // The shadow is hidden and then shown again. Its click listener is
                        // replaced each time, so a tap on it closes only the panel opened last.
                        shadow.setVisibility(View.GONE);
                        readerBookInfo.setVisibility(View.VISIBLE);

                        shadow.setVisibility(View.VISIBLE);
                        shadow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                functionOnClick = true;
                                shadow.setVisibility(View.INVISIBLE);
                                readerBookInfo.setVisibility(View.INVISIBLE);

                            }
                        });
                        break;
                    // Position 1 means tips for default users and feedback for everyone else.
                    case 1:
                        //--------- 意見回饋 / 使用秘訣 -----------//
                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);

                        shadow.setVisibility(View.GONE);

                        // Tips open through showAppTips, which shows no shadow and adds no shadow
                        // listener here.
                        if (currentUser.isDefaultUser()) {
                            //--------- 使用秘訣 -----------//
                            Tracker mTracker2 = analytics.newTracker("UA-XXXXXXXX-X");
                            mTracker2.enableAdvertisingIdCollection(true);
                            mTracker2.setScreenName("Reader - 使用秘訣: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            mTracker2.setAppVersion("1.12.18");
                            mTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                            showAppTips(false);

                        } else {
                            //--------- 意見回饋 -----------//
                            Tracker nTracker2 = analytics.newTracker("UA-XXXXXXXX-X");
                            nTracker2.enableAdvertisingIdCollection(true);
                            nTracker2.setScreenName("Reader - 意見回饋: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            nTracker2.setAppVersion("1.12.18");
                            nTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                            // 意見回饋
                            feedbackWindow.setVisibility(View.VISIBLE);
                            shadow.setVisibility(View.VISIBLE);
                            shadow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    functionOnClick = true;
                                    shadow.setVisibility(View.INVISIBLE);
                                    feedbackWindow.setVisibility(View.INVISIBLE);
                                }
                            });


                        }
                        break;
                    // Position 2 means version for default users and tips for everyone else.
                    case 2:
                        //--------- 版本資訊 / 使用秘訣 -----------//
                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);
                        shadow.setVisibility(View.GONE);

                        // This branch matches case 3, because a default user's list has no fourth
                        // entry.
                        if (currentUser.isDefaultUser()) {

                            //--------- 版本資訊 -----------//
                            Tracker nTracker = analytics.newTracker("UA-XXXXXXXX-X");
                            nTracker.enableAdvertisingIdCollection(true);
                            nTracker.setScreenName("Reader - 版本資訊: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            nTracker.setAppVersion("1.12.18");
                            nTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            // 版本資訊
                            readerBookVersion.setVisibility(View.VISIBLE);
                            shadow.setVisibility(View.VISIBLE);
                            shadow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    functionOnClick = true;
                                    shadow.setVisibility(View.INVISIBLE);
                                    readerBookVersion.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {

                            //--------- 使用秘訣 -----------//
                            Tracker nTracker = analytics.newTracker("UA-XXXXXXXX-X");
                            nTracker.enableAdvertisingIdCollection(true);
                            nTracker.setScreenName("Reader - 使用秘訣: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            nTracker.setAppVersion("1.12.18");
                            nTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            showAppTips(false);

                        }
                        break;
                    // Reached only by non-default users, whose list has four entries.
                    case 3:
                        //--------- 版本資訊 -----------//
                        Tracker nTracker2 = analytics.newTracker("UA-XXXXXXXX-X");
                        nTracker2.enableAdvertisingIdCollection(true);
                        nTracker2.setScreenName("Reader - 版本資訊: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                        nTracker2.setAppVersion("1.12.18");
                        nTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);
                        shadow.setVisibility(View.GONE);

                        // 版本資訊
                        readerBookVersion.setVisibility(View.VISIBLE);
                        shadow.setVisibility(View.VISIBLE);
                        shadow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                functionOnClick = true;
                                shadow.setVisibility(View.INVISIBLE);
                                readerBookVersion.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    default:
                        break;
                }

            }
        });


    }

    /**
     * Builds the two-entry fit spinner. Choosing a different fit hides the current page view and
     * rebuilds the reader.
     */
    private void initView_spinnerFixedLayoutFitType() {
        mViewSpinnerFit = findViewById(R.id.include_spinner_fit);
        ListView mListViewSpinnerFit = (ListView) findViewById(R.id.listView_spinner_fit);

        // Parallel arrays: icon[i] pairs with more[i], so both must keep the same length and
        // order. Icons are drawable names held as strings.
        String[] icon = {"icon_fit_height_gray", "icon_fit_width_gray"};
        String[] more = {"對齊高度", "對齊寬度"};

        ArrayList<HashMap<String, String>> result = new ArrayList<>();

        for (int index = 0; index < more.length; index++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("icon", icon[index]);
            item.put("title", more[index]);
            result.add(item);
        }



        // Each row is a map keyed "icon" and "title", the keys the adapter reads.
        ListViewReaderSpinnerAdapter spinnerAdapter = new ListViewReaderSpinnerAdapter(this, result);

        mListViewSpinnerFit.setAdapter(spinnerAdapter);

        mListViewSpinnerFit.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // Row 0 (fit height) maps to readerFitType 2, and row 1 (fit width) maps to 1.
                switch (position) {
                    case 0:
                        // The flag and icon change only when the type actually differs.
                        if (readerManager.readerFitType != MooDefine.FIXEDLAYOUT_FIT_HEIGHT) {
                            fixedLayoutFitChanged = true;
                            readerManager.readerFitType = MooDefine.FIXEDLAYOUT_FIT_HEIGHT;
                            mButtonFitType.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.icon_fit_height_blue));
                        }
                        break;
                    case 1:
                        if (readerManager.readerFitType != MooDefine.FIXEDLAYOUT_FIT_WIDTH) {
                            fixedLayoutFitChanged = true;
                            readerManager.readerFitType = MooDefine.FIXEDLAYOUT_FIT_WIDTH;
                            mButtonFitType.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.icon_fit_width_blue));
                        }
                        break;
                    default:
                        break;
                }

                // The spinner and shadow close only on this path. If the flag is still false,
                // choosing the current type leaves the spinner open.
                if (fixedLayoutFitChanged) {

                    mViewSpinnerFit.setVisibility(View.GONE);
                    shadow.setVisibility(View.GONE);

                    // readerLayout 2 uses the scrolling web view; any other value uses the view
                    // pager. Either may be null, so each is checked before hiding.
                    if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                        if (mWebViewFixedLayoutScroll != null)
                            mWebViewFixedLayoutScroll.setVisibility(View.GONE);

                    } else {
                        if (mViewPagerFixedLayout != null)
                            mViewPagerFixedLayout.setVisibility(View.GONE);
                    }

                    // The function bar is handled before startReader rebuilds the page with the
                    // new readerFitType.
                    callFunctionBar();
                    // 重新渲染
                    startReader();

                }

            }
        });
    }

    /**
     * Builds the settings popup. It needs the content view set first, or findViewById returns
     * null. iconFont and iconFont2 must be assigned first, or the private-use glyph strings show
     * in the default font.
     */
    private void initView_setting() {
        popupSetting = this.findViewById(R.id.include_reader_setting);
        // INVISIBLE keeps the panel laid out while hidden, unlike GONE, so its views can be
        // measured before it is first shown.
        popupSetting.setVisibility(View.INVISIBLE);

        mRelativeSettingFont = (RelativeLayout) this.findViewById(R.id.relative_setting_font);
        mRelativeSettingTheme = (RelativeLayout) this.findViewById(R.id.relative_setting_theme);
        mImageViewSettingBackground = (ImageView) this.findViewById(R.id.imageView_pop_background);

        Button mButtonPopA = (Button) this.findViewById(R.id.button_pop_a);
        Button mButtonPopB = (Button) this.findViewById(R.id.button_pop_b);
        Button mButtonPopC = (Button) this.findViewById(R.id.button_pop_c);
        mButtonPopD = (Button) this.findViewById(R.id.button_pop_d);
        mButtonPopE = (Button) this.findViewById(R.id.button_pop_e);
        mButtonPopF = (Button) this.findViewById(R.id.button_pop_f);

        Button mButtonPopG = (Button) this.findViewById(R.id.button_pop_g);
        Button mButtonPopH = (Button) this.findViewById(R.id.button_pop_h);
        Button mButtonPopI = (Button) this.findViewById(R.id.button_pop_i);
        mButtonPopJ = (Button) this.findViewById(R.id.button_pop_j);
        Button mButtonPopK = (Button) this.findViewById(R.id.button_pop_k);

        // Only buttons whose text is an icon glyph get iconFont. D, E, F and G carry plain Chinese
        // labels.
        mButtonPopA.setTypeface(iconFont);
        mButtonPopB.setTypeface(iconFont);
        mButtonPopC.setTypeface(iconFont);

        mButtonPopH.setTypeface(iconFont);
        mButtonPopI.setTypeface(iconFont);
        mButtonPopJ.setTypeface(iconFont);
        mButtonPopK.setTypeface(iconFont);

        mButtonPopA.setText("\ue605");
        mButtonPopB.setText("\ue605");
        mButtonPopC.setText("\ue605");

        // Tablets label D as single column beside the two-column E. Phones relabel D as page turn
        // and hide E.
        if (systemManager.isTablet()) {
            mButtonPopD.setText("單 欄");
        } else {
            mButtonPopD.setText("翻 頁");

            // On phones E is shrunk to 30dp and made INVISIBLE, not GONE, so it still holds a slot
            // and views positioned against it keep their place.
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mButtonPopE.getLayoutParams();
            params3.width = systemManager.dpToPx(30);
            mButtonPopE.setLayoutParams(params3);
            mButtonPopE.setVisibility(View.INVISIBLE);
        }

        mButtonPopE.setText("雙 欄");
        mButtonPopF.setText("捲 動");
        mButtonPopG.setText("預 設");
        mButtonPopH.setText("\ue60c");
        mButtonPopI.setText("\ue605");
        mButtonPopJ.setText("預設");
        mButtonPopK.setText("\ue605");

        mButtonPopH.setOnClickListener(popupSettingButtonClick);
        mButtonPopA.setOnClickListener(popupSettingButtonClick);
        mButtonPopB.setOnClickListener(popupSettingButtonClick);
        mButtonPopC.setOnClickListener(popupSettingButtonClick);
        mButtonPopD.setOnClickListener(popupSettingButtonClick);
        mButtonPopE.setOnClickListener(popupSettingButtonClick);
        mButtonPopF.setOnClickListener(popupSettingButtonClick);
        mButtonPopI.setOnClickListener(popupSettingButtonClick);
        mButtonPopJ.setOnClickListener(popupSettingButtonClick);
        mButtonPopK.setOnClickListener(popupSettingButtonClick);

        TextView mTextViewPopTheme1 = (TextView) findViewById(R.id.textView_pop_general);
        TextView mTextViewPopTheme2 = (TextView) findViewById(R.id.textView_pop_classic);
        TextView mTextViewPopTheme3 = (TextView) findViewById(R.id.textView_pop_night);
        TextView mTextViewPopLightLess = (TextView) findViewById(R.id.textView_pop_light_less);
        TextView mTextViewPopLightMore = (TextView) findViewById(R.id.textView_pop_light_more);

        mTextViewPopSizeUp = (TextView) this.findViewById(R.id.textView_pop_size_up);
        mTextViewPopSizeDown = (TextView) this.findViewById(R.id.textView_pop_size_down);
        mWebViewPopSizeExample = (WebView) this.findViewById(R.id.webView_size);

        // Fixing zoom at 100 keeps the size sample from being scaled again by the system font size
        // setting.
        mWebViewPopSizeExample.getSettings().setTextZoom(100);
        mWebViewPopSizeExample.getSettings().setJavaScriptEnabled(true);
        mWebViewPopSizeExample.setWebChromeClient(new WebChromeClient());

        // The page sees this object as window.Android. It is registered before loadUrl so the
        // object exists when hello.html loads.
        mWebViewPopSizeExample.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebViewPopSizeExample.loadUrl("file:///android_asset/hello.html");

        // 除錯版才開啟Chrome DebugView
        if (MooDefine.DEBUG && Build.VERSION.SDK_INT >= 19)
            WebView.setWebContentsDebuggingEnabled(true);

        mTextViewPopLightLess.setTypeface(iconFont);
        mTextViewPopLightMore.setTypeface(iconFont);
        // The size controls take their glyphs from the second icon font, not iconFont.
        mTextViewPopSizeUp.setTypeface(iconFont2);
        mTextViewPopSizeDown.setTypeface(iconFont2);

        // The size controls share the buttons' click listener, so that handler must tell every
        // caller apart by its view.
        mTextViewPopSizeUp.setOnClickListener(popupSettingButtonClick);
        mTextViewPopSizeDown.setOnClickListener(popupSettingButtonClick);

        mTextViewPopTheme1.setText("一般");
        mTextViewPopTheme2.setText("復古");
        mTextViewPopTheme3.setText("夜間");
        mTextViewPopLightLess.setText("\ue62b");
        mTextViewPopLightMore.setText("\ue62b");
        mTextViewPopSizeUp.setText("\ue61a");
        mTextViewPopSizeDown.setText("\ue619");

        mSeekBarBrightness = (SeekBar) findViewById(R.id.seekBar_pop_light);

        // Android 系統調整亮度數值範圍是0～255, SeekBar我們設定為0~100
        mSeekBarBrightness.setMax(100);

        // Stays 0 when the system setting is not found, which puts the slider at its minimum.
        int currentBrightness = 0;

        try {
            currentBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException ignored) {
        }

        // Multiply before dividing so integer math keeps precision. The system value 0–255 maps
        // onto the 0–100 slider, e.g. 128 * 100 / 255 = 50, while 128 / 255 * 100 would truncate
        // to 0.
        currentBrightness = currentBrightness * 100 / 255;
        // This runs before the listener below is attached, so setting the initial position does
        // not write a window brightness or call updateReaderBrightness.
        mSeekBarBrightness.setProgress(currentBrightness);

        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value from onProgressChanged so onStopTrackingTouch can report it. It
            // stays 0.0f until the first progress change in this listener.
            float brightness = 0.0f;

            @Override
            // SeekBar數值改變
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Slider 0–100 becomes the window's 0.0–1.0 brightness, e.g. 50 -> 0.5. It changes
                // only this window's attributes, not the system brightness setting.
                brightness = (float) progresValue / 100.0f;
                lp.screenBrightness = brightness;
                getWindow().setAttributes(lp);
            }

            @Override
            // 開始滑動SeekBar
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            // 停止滑動SeekBar
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is passed on once, when the drag ends, not for every intermediate
                // step.
                readerManager.updateReaderBrightness(brightness);
            }
        });
    }

    /**
     * Builds the contents/bookmark drawer and the highlight drawer. It has the same preconditions
     * as initView_setting: layout set and iconFont assigned.
     */
    private void initView_drawer() {
        // 主目錄
        drawerNavPointsAndBookmark = this.findViewById(R.id.include_reader_navpoints_bookmark);

        Button mButtonChapA = (Button) this.findViewById(R.id.button_chapter_a);
        mButtonChapB = (Button) this.findViewById(R.id.button_chapter_b);
        mButtonChapC = (Button) this.findViewById(R.id.button_chapter_c);

        TextView mTextViewChapT1 = (TextView) this.findViewById(R.id.textView_chapter_t1);
        mTextViewChapT2 = (TextView) this.findViewById(R.id.textView_chapter_t2);
        mTextViewChapT3 = (TextView) this.findViewById(R.id.textView_chapter_t3);
        mTextViewDrawerAlert = (TextView) this.findViewById(R.id.textView_reader_drawer_alert);

        mButtonChapA.setTypeface(iconFont);
        mButtonChapB.setTypeface(iconFont);
        mButtonChapC.setTypeface(iconFont);

        mButtonChapA.setText("\ue600");
        mButtonChapB.setText("\ue604");
        mButtonChapC.setText("\ue616");

        mTextViewChapT1.setText("返回");
        mTextViewChapT2.setText("目錄");
        mTextViewChapT3.setText("書籤");

        // Each icon button and its caption share one listener, so a tap on either one triggers the
        // same action, and the handler must accept both ids.
        mButtonChapA.setOnClickListener(chapterButtonClick);
        mButtonChapB.setOnClickListener(chapterButtonClick);
        mButtonChapC.setOnClickListener(chapterButtonClick);
        mTextViewChapT1.setOnClickListener(chapterButtonClick);
        mTextViewChapT2.setOnClickListener(chapterButtonClick);
        mTextViewChapT3.setOnClickListener(chapterButtonClick);

        mExpandListViewNavPoints = (ExpandableListView) findViewById(R.id.expandablelist_navpoints);

        mListViewBookmark = (ListView) this.findViewById(R.id.listview_bookmark);

        // 劃線列表
        drawerHighlight = this.findViewById(R.id.include_reader_highlight);

        Button mButtonHighlightA = (Button) this.findViewById(R.id.button_highlight_a);
        Button mButtonHighlightB = (Button) this.findViewById(R.id.button_highlight_b);
        Button mButtonHighlightC = (Button) this.findViewById(R.id.button_highlight_c);

        TextView mTextViewHighlightT1 = (TextView) this.findViewById(R.id.textView_highlight_t1);
        TextView mTextViewHighlightT2 = (TextView) this.findViewById(R.id.textView_highlight_t2);
        TextView mTextViewHighlightT3 = (TextView) this.findViewById(R.id.textView_highlight_t3);

        mButtonHighlightA.setTypeface(iconFont);
        mButtonHighlightB.setTypeface(iconFont);
        mButtonHighlightC.setTypeface(iconFont);

        mButtonHighlightA.setText("\ue600");
        mButtonHighlightB.setText("\ue614");
        mButtonHighlightC.setText("\ue613");

        mTextViewHighlightT1.setText("返回");
        mTextViewHighlightT2.setText("個人");
        mTextViewHighlightT3.setText("社群");

        // As in the contents drawer, icon buttons and captions share highlightButtonClick.
        mButtonHighlightA.setOnClickListener(highlightButtonClick);
        mButtonHighlightB.setOnClickListener(highlightButtonClick);
        mButtonHighlightC.setOnClickListener(highlightButtonClick);
        mTextViewHighlightT1.setOnClickListener(highlightButtonClick);
        mTextViewHighlightT2.setOnClickListener(highlightButtonClick);
        mTextViewHighlightT3.setOnClickListener(highlightButtonClick);

        mExpandListViewHighlight = (ExpandableListView) findViewById(R.id.expandablelist_highlight);
    }

    /**
     * Wires the highlight tooltips and the annotation and feedback windows. It needs the layout
     * and iconFont as the other initView_ methods do.
     */
    private void initView_highlightTooltip() {
        // 懸浮選單B
        tooltip = this.findViewById(R.id.include_toolbar);
        tooltip2 = this.findViewById(R.id.tooltip2);

        TextView mTextViewAnnotationIcon = (TextView) this.findViewById(R.id.textView_anno_title_icon);
        mTextViewAnnotationIcon.setTypeface(iconFont);
        mTextViewAnnotationIcon.setText("\ue628");

        Button mButtonTooltipA = (Button) this.findViewById(R.id.button_tooltip_a);
        Button mButtonTooltipB = (Button) this.findViewById(R.id.button_tooltip_b);
        Button mButtonTooltipC = (Button) this.findViewById(R.id.button_tooltip_c);
        Button mButtonTooltipD = (Button) this.findViewById(R.id.button_tooltip_d);
        Button mButtonTooltipE = (Button) this.findViewById(R.id.button_tooltip_e);
        Button mButtonTooltipF = (Button) this.findViewById(R.id.button_tooltip_f);
        Button mButtonTooltipG = (Button) this.findViewById(R.id.button_tooltip_g);
        Button mButtonTooltipH = (Button) this.findViewById(R.id.button_tooltip_h);
        Button mButtonTooltipCancel = (Button) this.findViewById(R.id.button_tooltip_cancel);
        Button mButtonTooltipCancel2 = (Button) this.findViewById(R.id.button_tooltip_cancel2);

        // Only E and the two cancel buttons show icon glyphs, so only they need iconFont.
        mButtonTooltipE.setTypeface(iconFont);
        mButtonTooltipCancel.setTypeface(iconFont);
        mButtonTooltipCancel2.setTypeface(iconFont);

        mButtonTooltipE.setText("\ue600");

        mButtonTooltipCancel.setText("\ue60c");
        mButtonTooltipCancel2.setText("\ue60c");

        mButtonTooltipA.setOnClickListener(tooltipButtonClick);
        mButtonTooltipB.setOnClickListener(tooltipButtonClick);
        mButtonTooltipC.setOnClickListener(tooltipButtonClick);
        mButtonTooltipD.setOnClickListener(tooltipButtonClick);
        mButtonTooltipE.setOnClickListener(tooltipButtonClick);
        mButtonTooltipF.setOnClickListener(tooltipButtonClick);
        mButtonTooltipG.setOnClickListener(tooltipButtonClick);
        mButtonTooltipH.setOnClickListener(tooltipButtonClick);
        mButtonTooltipCancel.setOnClickListener(tooltipButtonClick);
        mButtonTooltipCancel2.setOnClickListener(tooltipButtonClick);

        // 懸浮視窗
        popupAnnotation = findViewById(R.id.include_annotation);
        mEditTextAnnotation = (EditText) this.findViewById(R.id.editText_annotation);
        mTextViewAnnotation = (TextView) this.findViewById(R.id.textView_anno_content);
        Button mButtonAnnotationSend = (Button) this.findViewById(R.id.button_anno_send);
        Button mButtonAnnotationCancel = (Button) this.findViewById(R.id.button_anno_cancel);
        Button mButtonAnnotationQuit = (Button) this.findViewById(R.id.button_anno_quit);

        mButtonAnnotationQuit.setTypeface(iconFont);
        mButtonAnnotationQuit.setText("\ue60c");

        mButtonAnnotationSend.setOnClickListener(popupAnnotationButtonClick);
        mButtonAnnotationCancel.setOnClickListener(popupAnnotationButtonClick);
        mButtonAnnotationQuit.setOnClickListener(popupAnnotationButtonClick);

        final ScrollView mScrollViewAnnotation = (ScrollView) findViewById(R.id.scrollView_anno_window);
        final ScrollView mScrollViewAnnotationContent = (ScrollView) findViewById(R.id.scrollView_anno_content);

        // Touching the outer annotation window hands interception back to the outer scroll. This
        // undoes the block set by the inner content view or the EditText during an earlier
        // gesture.
        mScrollViewAnnotation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.scrollView_anno_content).getParent().requestDisallowInterceptTouchEvent(false);
                findViewById(R.id.editText_annotation).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // While the inner content is touched, its parent may not intercept, so the content scrolls
        // instead of the outer window. Returning false keeps the normal touch handling.
        mScrollViewAnnotationContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Same as the content view: the EditText's own scrolling and cursor placement win over the
        // enclosing scroll view.
        mEditTextAnnotation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        popupFeedback = findViewById(R.id.include_reader_feedback);
        mEditTextFeedback = (EditText) this.findViewById(R.id.editText_feedback_wrong);
        mTextViewFeedback = (TextView) this.findViewById(R.id.textView_feedback_wrong_content);
        Button mButtonFeedbackSend = (Button) this.findViewById(R.id.button_feedback_wrong_send);
        Button mButtonFeedbackCancel = (Button) this.findViewById(R.id.button_feedback_wrong_cancel);
        Button mButtonFeedbackQuit = (Button) this.findViewById(R.id.button_feedback_wrong_quit);

        mButtonFeedbackQuit.setTypeface(iconFont);
        mButtonFeedbackQuit.setText("\ue60c");

        mButtonFeedbackSend.setOnClickListener(popupFeedbackButtonClick);
        mButtonFeedbackCancel.setOnClickListener(popupFeedbackButtonClick);
        mButtonFeedbackQuit.setOnClickListener(popupFeedbackButtonClick);

        final ScrollView mScrollViewFeedback = (ScrollView) findViewById(R.id.scrollView_feedback_wrong_window);
        final ScrollView mScrollViewFeedBackContent = (ScrollView) findViewById(R.id.scrollView_feedback_wrong_content);

        // Feedback window mirrors the annotation window: the outer scroll re-enables interception,
        // and the inner views block it below.
        mScrollViewFeedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.editText_feedback_wrong).getParent().requestDisallowInterceptTouchEvent(false);
                findViewById(R.id.scrollView_feedback_wrong_content).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        mScrollViewFeedBackContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mEditTextFeedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Wires the three finish pages. Only the two go-to-book and finish buttons close the activity
     * directly; every other control goes through readingFinishedOnClick.
     */
    private void initView_finishPage(){
        finishPage1 = findViewById(R.id.include_reader_finish);
        finishPage2 = findViewById(R.id.include_reader_finish2);
        finishPage3 = findViewById(R.id.include_reader_finish3);

        mButtonStar1 = (Button) findViewById(R.id.button_star1);
        mButtonStar2 = (Button) findViewById(R.id.button_star2);
        mButtonStar3 = (Button) findViewById(R.id.button_star3);
        mButtonStar4 = (Button) findViewById(R.id.button_star4);
        mButtonStar5 = (Button) findViewById(R.id.button_star5);

        Button goLibraryActivityButton = (Button) findViewById(R.id.button_goto_book);
        goLibraryActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mButtonClosingRemark = (Button) findViewById(R.id.button_closing_remark);
        Button mButtonFinishReading = (Button) findViewById(R.id.button_finish);
        Button mButtonRewriteRemark = (Button) findViewById(R.id.button_rewrite_closing_remark);
        Button mButtonFinishSend = (Button) findViewById(R.id.button_finish2_send);
        Button mButtonFinishCancel1 = (Button) findViewById(R.id.button_finish1_a);
        Button mButtonFinishCancel2 = (Button) findViewById(R.id.button_finish2_a);
        Button mButtonFinishCancel3 = (Button) findViewById(R.id.button_finish3_a);

        Button mFinlishButton = ( Button) findViewById(R.id.button_finish3);
        mFinlishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTextViewStar1 = (TextView) findViewById(R.id.textView_star1);
        mTextViewStar2 = (TextView) findViewById(R.id.textView_star2);
        mTextViewStar3 = (TextView) findViewById(R.id.textView_star3);
        mTextViewStar4 = (TextView) findViewById(R.id.textView_star4);
        mTextViewStar5 = (TextView) findViewById(R.id.textView_star5);
        mTextViewStartTime = (TextView) findViewById(R.id.textView_finish_start_time);
        mTextViewEndTime = (TextView) findViewById(R.id.textView_finish_end_time);
        mTextViewDuration = (TextView) findViewById(R.id.textView_finish_duration);
        TextView mTextViewFinishCancel3 = (TextView) findViewById(R.id.textView_finish3_t1);

        mEditTextClosingRemark = (EditText) findViewById(R.id.editText_closing_remark);

        ScrollView mScrollViewFinish2 = (ScrollView)findViewById(R.id.scrollView_finish2);
          mScrollViewFinish2.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    findViewById(R.id.editText_closing_remark).getParent().requestDisallowInterceptTouchEvent(false);
                    findViewById(R.id.scrollView_finish2).getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
        });

        // Stops the ancestors, such as the page pager, from stealing the gesture, so the remark
        // area scrolls vertically. Returning false still lets the view handle the event itself.
        mScrollViewFinish2.setOnTouchListener(
                new View.OnTouchListener()
                {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

        // Same as for the scroll view, so that dragging inside the text field scrolls it instead
        // of turning pages.
        mEditTextClosingRemark.setOnTouchListener(
            new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

        // iconFont must already be loaded here, because these labels are icon glyphs rather than
        // text.
        mButtonStar1.setTypeface(iconFont);
        mButtonStar2.setTypeface(iconFont);
        mButtonStar3.setTypeface(iconFont);
        mButtonStar4.setTypeface(iconFont);
        mButtonStar5.setTypeface(iconFont);
        goLibraryActivityButton.setTypeface(iconFont);
        mTextViewStar1.setTypeface(iconFont);
        mTextViewStar2.setTypeface(iconFont);
        mTextViewStar3.setTypeface(iconFont);
        mTextViewStar4.setTypeface(iconFont);
        mTextViewStar5.setTypeface(iconFont);
        mButtonFinishCancel1.setTypeface(iconFont);
        mButtonFinishCancel2.setTypeface(iconFont);
        mButtonFinishCancel3.setTypeface(iconFont);
        mButtonStar1.setText("\uf005");
        mButtonStar2.setText("\uf005");
        mButtonStar3.setText("\uf005");
        mButtonStar4.setText("\uf006");
        mButtonStar5.setText("\uf006");
        mTextViewStar1.setText("\uf006");
        mTextViewStar2.setText("\uf006");
        mTextViewStar3.setText("\uf006");
        mTextViewStar4.setText("\uf006");
        mTextViewStar5.setText("\uf006");
        mButtonFinishCancel1.setText("\ue600");
        mButtonFinishCancel2.setText("\ue600");
        mButtonFinishCancel3.setText("\ue600");

        mButtonFinishReading.setText("\u95b1\u8b80\u5b8c\u7562");
        mButtonClosingRemark.setText("\u6211\u8981\u5beb\u66f8\u8a55");
        mButtonRewriteRemark.setText("\u6211\u8981\u5beb\u66f8\u8a55");
        mEditTextClosingRemark.setHint("\u8aaa\u8aaa\u4f60\u5c0d\u9019\u672c\u66f8\u7684\u60f3\u6cd5");
        mButtonFinishSend.setText("\u9001\u51fa");
        mTextViewFinishCancel3.setText("\u53d6\u6d88");

        // All these controls share one listener, so a control added here must also be handled in
        // readingFinishedOnClick.
        mButtonFinishReading.setOnClickListener(readingFinishedOnClick);
        mButtonClosingRemark.setOnClickListener(readingFinishedOnClick);
        mButtonRewriteRemark.setOnClickListener(readingFinishedOnClick);
        mButtonFinishSend.setOnClickListener(readingFinishedOnClick);
        mButtonStar1.setOnClickListener(readingFinishedOnClick);
        mButtonStar2.setOnClickListener(readingFinishedOnClick);
        mButtonStar3.setOnClickListener(readingFinishedOnClick);
        mButtonStar4.setOnClickListener(readingFinishedOnClick);
        mButtonStar5.setOnClickListener(readingFinishedOnClick);
        mButtonFinishCancel1.setOnClickListener(readingFinishedOnClick);
        mButtonFinishCancel2.setOnClickListener(readingFinishedOnClick);
        mButtonFinishCancel3.setOnClickListener(readingFinishedOnClick);
        mTextViewFinishCancel3.setOnClickListener(readingFinishedOnClick);

    }

    /**
     * Footnote panel. Its close button is an icon glyph handled by footnoteOnClick.
     */
    private void initView_footNote(){
        readerFootnote = findViewById(R.id.include_footnote);
        mTextViewFootnoteContent = (TextView) findViewById(R.id.textView_footnote_content);
        Button mButtonFootnoteCancel = (Button) findViewById(R.id.button_footnote_cancel);
        mButtonFootnoteCancel.setTypeface(iconFont);
        mButtonFootnoteCancel.setText("\ue60c");
        mButtonFootnoteCancel.setOnClickListener(footnoteOnClick);
    }

    private void initView_fixedLayout_pager() {
        // Records the layout and fit type that this pager instance was built for.
        viewPagerLimitCount = 1;
        fixedLayoutPagerInitLayout = readerManager.readerLayout;
        fixedLayoutPagerFitType = readerManager.readerFitType;

        mViewPagerFixedLayout = (CustomTouchViewPager) findViewById(R.id.viewPager_fixed_layout);
        // Detaches any previous adapter before a new one is created, so a rebuild starts from an
        // empty pager.
        mViewPagerFixedLayout.setAdapter(null);
        // Keeps one page on each side of the current page alive.
        mViewPagerFixedLayout.setOffscreenPageLimit(1);

        fixedLayoutPagerAdapter = new FixedLayoutPagerAdapter(this);
        mViewPagerFixedLayout.setAdapter(fixedLayoutPagerAdapter);
        mViewPagerFixedLayout.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // One flag per listener instance, so each listener ignores only the first selection it
            // receives.
            Boolean init = true;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Set before the scribble check so it always follows the pager, even when the rest
                // of the handler is skipped.
                currentPage = position;

                Log.d("ReaderActivity","onPageSelected: "+currentPage);
                // While the scribble layout is open, or not yet closed, page selections only move
                // currentPage. Progress, finish mode, spine and bookmark are left as they were.
                if (!openScribblLayout && closeScribblLayout ){
                    // The first selection comes from the initial jump and is not a user page turn
                    if (init) {
                        init = false;
                    } else {
                        // Both flags are set only for real user page turns, never for the initial
                        // jump.
                        pageChangedInDuration = true;
                        pageChanged = true;


                        // The first user page turn dismisses whichever direction hint is still
                        // showing.
                        if (mViewDirectionHintLTR.getVisibility() == View.VISIBLE || mViewDirectionHintRTL.getVisibility() == View.VISIBLE) {
                            fixedLayout_showDirectionHint(false);
                        }
                        if (viewPagerLimitCount < 2 ){

                        }
                    }
                    // Direction 1 lays the pages out reversed, so the book's last page is pager
                    // index 0. Reaching the last page opens finish mode, except for preview books.
                    // The early return skips the progress, spine and bookmark updates.
                    if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) {
                        if (currentPage == 0 && !currentBook.isPreviewBook) {
                            startReadingFinishedMode();
                            return;
                        }
                        // Example with 10 pages: index 9 (the first page) gives 1/10 and seek bar
                        // 1, and index 1 gives 9/10 and seek bar 9.
                        readerManager.readerProgress = (float) (paginationList.size() - currentPage) / paginationList.size();
                        mSeekBarPagination.setProgress(paginationList.size() - currentPage);
                    } else {
                        if (currentPage == (paginationList.size() - 1) && !currentBook.isPreviewBook) {
                            startReadingFinishedMode();
                            return;
                        }
                        // Example with 10 pages: index 0 gives 1/10 and index 8 gives 9/10, while
                        // the seek bar gets the 0-based index.
                        readerManager.readerProgress = (float) (currentPage + 1) / paginationList.size();
                        mSeekBarPagination.setProgress(currentPage);
                    }

                    MooPagination page = paginationList.get(position);
                    // Layout 0 always takes the center spine. Layout 1 tries center, then left,
                    // then right, with -1 meaning that slot is empty. Any other layout keeps the
                    // previous currentSpine.
                    if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                        currentSpine = page.centerSpine;
                    } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                        if (page.centerSpine != -1) {
                            currentSpine = page.centerSpine;
                        } else if (page.leftSpine != -1) {
                            currentSpine = page.leftSpine;
                        } else {
                            currentSpine = page.rightSpine;
                        }
                    }
                    readerManager.getCurrentCFI("", currentSpine, MooBookItem.bookContentList.get(currentSpine).title);
                    setBookmark(paginationList.get(currentPage).hasBookmark);
                }
           }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs after the adapter and listener are attached. The selection it causes, if any, is
        // the one the init flag swallows.
        fixedLayout_jumpToCurrentSpine();
    }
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
                if(readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) return;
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
                if((readerManager.readerLayout == MooDefine.LAYOUT_SCROLL)  && !(overScrollManager.topActive || overScrollManager.endActive)){
                    return false;
                }

                // Otherwise only move events are consumed.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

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
                returnIntent.putExtra("message", MooDefine.MESSAGE_KEYPAIR_LOST);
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
        MooReaderManager.scrollMethod = MooDefine.SCROLL_METHOD_JAVASCRIPT;

        if (MooDefine.DEBUG) Log.d("ReaderActivity", "shift:" + screenShift + "/mode:" + MooReaderManager.scrollMethod);

        // bookType 1 takes the fixed-layout path; the frame size is set before that reader starts.
        if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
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
        if (!systemManager.isTablet() && readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
            readerManager.readerLayout = MooDefine.LAYOUT_SINGLE_COLUMN;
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
        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
            mWebView1.setLayerType(View.LAYER_TYPE_NONE, null);
            mTextViewTitle.setVisibility(View.INVISIBLE);
            scrollWebView(currentSpine, MooDefine.SCROLL_TO_CFI, CFIPath);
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
                if (readerManager.readerLayout != MooDefine.LAYOUT_SINGLE_COLUMN) {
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
                    mainWebView(currentSpine, MooDefine.JUMP_TO_CFI, CFIPath);
                } else {
                    // With no CFI, layout 0 opens the spine with 602 and 0 instead of 600 and the
                    // path.
                    if (CFIPath.equals("")) {
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, 0);
                    } else {
                        mainWebView(currentSpine, MooDefine.JUMP_TO_CFI, CFIPath);
                    }
                }
            } else {
                // Without stored pagination, layout 0 shows the current spine at once and
                // paginates the temp range. Other layouts paginate from tempMinSpine first.
                forceStopTemp = false;
                if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    firstStartByTemp = true;
                    initTempPaginationRange();
                    // An element id path takes precedence over the CFI and is used once, then
                    // cleared.
                    if (!IdPath.equals("")) {
                        mainWebView(currentSpine, MooDefine.TEMP_JUMP_TO_ID, IdPath);
                        IdPath = "";
                    } else {
                        mainWebView(currentSpine, MooDefine.TEMP_JUMP_TO_CFI, CFIPath);
                    }
                } else {
                    setTempPaginationRange();
                    tempPaginationWebView(tempMinSpine, MooDefine.CALCULATING_MODE_TEMP, 0);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void startFixedLayoutReader() {
        // Entry point for fixed-layout books. It resets reading state, restores the saved position
        // and then builds either the vertical scroll WebView (layout 2) or the paged ViewPager
        // (layouts 0 and 1). Existing views are reused when nothing relevant changed.
        if (MooDefine.DEBUG)
            Log.d("ReaderActivity", ":::::::::START READER FIXED LAYOUT:::::::::");

        readerManager.loadReaderInfo();
        setColumnButtonTheme(readerManager.readerLayout);
        adjustUISize();

        tooltip.setVisibility(View.INVISIBLE);
        mProgressBarLoading.setVisibility(View.VISIBLE);
        mSeekBarPagination.setVisibility(View.INVISIBLE);
        mSeekBarPagination.setProgress(0);
        mProgressBarPagination.setVisibility(View.VISIBLE);
        // While pagination runs, this bar counts spines, so its max is the spine count rather than
        // the page count.
        mProgressBarPagination.setMax(MooBookItem.bookContentList.size());
        mProgressBarPagination.setProgress(0);
        setBookmark(false);

        mTextViewTitle.setVisibility(View.INVISIBLE);
        initAllList();

        changeSpineLoading = true;
        paginationDone = false;
        tempPaginationDone = false;
        useTempPagination = false;
        needPagination = true;
        isHighlighting = false;
        MooOverScrollManager.alwaysActive = false;

        currentSpine = 0;
        currentPage = 0;
        tempPage = 0;

        initView_fixedLayoutSetting();

        // A saved reading position replaces the spine-0 default set above. It must come before
        // either branch, because both jump to currentSpine.
        if (readerManager.loadReadingInfo()) {
            currentSpine = readerManager.currentCFI.spine;
            CFIPath = readerManager.currentCFI.CFI;

            if (MooDefine.DEBUG)
                Log.d("ReaderActivity", "[Last Position]current spine:" + currentSpine + "/cfi path:" + CFIPath);
        }

        // Scroll Reader
        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {

            // Leaving paged mode detaches the adapter and flags the pager as released. The next
            // paged start then takes the rebuild branch instead of only jumping.
            if (mViewPagerFixedLayout != null) {
                fixedLayoutViewPagerRelease = true;
                mViewPagerFixedLayout.setVisibility(View.GONE);
                mViewPagerFixedLayout.setAdapter(null);
                viewPagerLimitCount = 1;
                mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);
                fixedLayout_showDirectionHint(false);
            }

            // Orientation 1 switches to double scroll, where each scroll row is a pagination entry
            // holding one or two spines. Otherwise each row is one spine.
            if (systemManager.getOrientation() == MooDefine.ORIENTATION_LANDSCAPE) {
                readerManager.isDoubleScroll = true;
                paginationList = readerManager.fixedLayout_generateScrollDoublePagination();
            } else {
                readerManager.isDoubleScroll = false;
            }

            fixedLayout_initSeekBar();
            appendBookmarkToFixedLayoutScroll();

            Boolean fixedLayoutWebViewTimerDone = false;
            if (mWebViewFixedLayoutScroll == null) {
                initView_fixedLayout_scroll();
                readerManager.loadFixedLayoutStructure(mWebViewFixedLayoutScroll, currentSpine);
            } else if (fixedLayoutScrollOrientation == systemManager.getOrientation() &&
                    orientation == false &&
                    fixedLayoutWebViewRelease == false &&
                    fixedLayoutFitChanged == false &&
                    fixedLayoutWebViewTimerDone) {
                fixedLayout_scrollToCurrentSpine();
            } else {
                // Record the orientation and fit type this WebView was built for, so later starts
                // can tell whether it still matches.
                fixedLayoutWebViewRelease = false;
                fixedLayoutWebViewReload = true;
                fixedLayoutScrollOrientation = systemManager.getOrientation();
                fixedLayoutScrollFitType = readerManager.readerFitType;

                mWebViewFixedLayoutScroll.clearHistory();
                mWebViewFixedLayoutScroll.clearCache(true);

                // Cancel any pending append timer before the structure reloads.
                if (fixedLayoutAppendTimer != null) fixedLayoutAppendTimer.cancel();
                readerManager.loadFixedLayoutStructure(mWebViewFixedLayoutScroll, currentSpine);
            }

            fixedLayout_hideFitButton();

        } else {

            // Leaving scroll mode marks the WebView as released. The next scroll start then
            // reloads it rather than reusing it.
            if (mWebViewFixedLayoutScroll != null) {
                readerManager.isDoubleScroll = false;
                fixedLayoutWebViewRelease = true;
                mWebViewFixedLayoutScroll.setVisibility(View.GONE);
                mWebViewFixedLayoutScroll.clearHistory();
                mWebViewFixedLayoutScroll.clearCache(true);
            }

            // Paged pagination is computed synchronously, so it is complete here.
            paginationList = readerManager.fixedLayout_generatePagination();
            paginationDone = true;

            fixedLayout_initSeekBar();
            appendBookmarkToFixedLayoutPaginationList();

            if (mViewPagerFixedLayout == null) {
                initView_fixedLayout_pager();

                mViewPagerFixedLayout.setVisibility(View.VISIBLE);
                // The direction hint is shown only on the first start of this activity, not after
                // orientation or layout changes.
                if (firstTimeOnCreate) {
                    fixedLayout_showDirectionHint(true);
                }
            } else if (fixedLayoutPagerInitLayout == readerManager.readerLayout &&
                    orientation == false && fixedLayoutViewPagerRelease == false &&
                    fixedLayoutFitChanged == false) {
                fixedLayout_jumpToCurrentSpine();
            } else {
                fixedLayoutViewPagerRelease = false;
                fixedLayoutPagerInitLayout = readerManager.readerLayout;
                fixedLayoutPagerFitType = readerManager.readerFitType;

                // Clearing the adapter before setting it again forces every page to be recreated
                // for the new layout or fit.
                mViewPagerFixedLayout.setAdapter(null);
                viewPagerLimitCount = 1;
                mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);

                mViewPagerFixedLayout.setAdapter(fixedLayoutPagerAdapter);
                fixedLayout_jumpToCurrentSpine();
                mViewPagerFixedLayout.setVisibility(View.VISIBLE);
            }

            fixedLayout_hideFitButton();
        }

        // timer
        if (!currentBook.isPreviewBook && createTimerAtFirst) {
            startReaderSyncTimer();
            createTimerAtFirst = false;
        }

        // tips
        boolean tipsFlag = false;
        // The intro is shown only on the first start, for preview books or books with no stored
        // location. A location of null and the literal string "null" are both treated as none.
        if (firstTimeOnCreate) {
            firstTimeOnCreate = false;
            if (currentBook.isPreviewBook) tipsFlag = true;
            else if (currentBook.LOCATION_CFI == null ||
                    currentBook.LOCATION_CFI.equals("null")) tipsFlag = true;

            if (tipsFlag) showReadeIntro();
        }

        // reset
        orientation = false;
        fixedLayoutFitChanged = false;
    }

    /**
     * Maps currentSpine to a pager index and jumps there without animation.
     */
    private void fixedLayout_jumpToCurrentSpine() {
        changeSpineLoading = true;
        loadingTimer();

        // Horizontal Reader
        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
            mSeeking = true;

            if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) {
                // Right-to-left books use reversed pager indices. With 10 entries, spine 2 sits at
                // index 7 and spine 0 at index 9.
                currentPage = paginationList.size() - 1 - currentSpine;
            } else {
                currentPage = currentSpine;
            }

            // Double Reader
        } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
            // Searching from the end means the last entry containing the spine wins. If no entry
            // matches, currentPage keeps its previous value.
            for (int i = paginationList.size() - 1; i >= 0; i--) {
                MooPagination p = paginationList.get(i);

                if (p.leftSpine == currentSpine ||
                        p.rightSpine == currentSpine ||
                        p.centerSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }
        }

        viewPagerLimitCount = 1;
        mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);
        mViewPagerFixedLayout.setCurrentItem(currentPage, false);
    }

    private void fixedLayout_scrollToCurrentSpine() {
        if (readerManager.isDoubleScroll) {
            // In double scroll a row can hold two spines, so the spine has to be converted to a
            // row index.
            currentPage = fixedLayout_currentSpineToPageIndex();
        } else {
            currentPage = currentSpine;
        }

        Log.d("ReaderActivity", "fixedLayout_scrollToCurrentSpine: " + currentPage);
        // Each row is one frame high. Row 3 with a frame height of 800 scrolls to y = 2400.
        mWebViewFixedLayoutScroll.loadUrl("javascript:window.scrollTo(0," +
                currentPage * MooReaderManager.fixedLayoutFrameHeight + ")");

        // Rows inside the loaded range only need the scroll. Rows outside it have their iframe
        // content rebuilt around currentSpine.
        if (currentPage >= MooReaderManager.fixedLayoutScrollRangeStart &&
                currentPage <= MooReaderManager.fixedLayoutScrollRangeEnd) {
            // already inside the loaded range
        } else {
            fixedLayout_recreateIFrameContent();
            fixedLayout_scrollAppendTimer();
        }

        mProgressBarLoading.setVisibility(View.GONE);
        changeSpineLoading = false;
    }

    private void fixedLayout_recreateIFrameContent() {
        String content = "";

        // The old range is cleared in the page before the new content for the same range arguments
        // is appended.
        mWebViewFixedLayoutScroll.loadUrl("javascript:clearIFrameByRange(" +
                MooReaderManager.fixedLayoutScrollRangeStart + "," +
                MooReaderManager.fixedLayoutScrollRangeEnd + ");");

        if (readerManager.isDoubleScroll) {
            content = readerManager.fixedLayout_getIFrameDoubleContentByRange(currentSpine);
        } else {
            content = readerManager.fixedLayout_getIFrameContentByRange(currentSpine);
        }

        mWebViewFixedLayoutScroll.loadUrl("javascript:appendSpineByRange(" +
                MooReaderManager.fixedLayoutScrollRangeStart + "," +
                MooReaderManager.fixedLayoutScrollRangeEnd + "," +
                content + ");");
    }

    private void fixedLayout_scrollAppendTimer() {
    }

    private void fixedLayout_checkBookmarkVisible(int page) {
        Boolean visible = false;

        // Pages past the end of paginationList leave the bookmark state untouched.
        if (page <= paginationList.size() - 1) {

            if (readerManager.isDoubleScroll) {
                MooPagination p = paginationList.get(page);

                for (MooCFI c : bookmarkPositionListForScroll) {
                    if (p.centerSpine == c.spine || p.leftSpine == c.spine || p.rightSpine == c.spine) {
                        visible = true;
                        currentBookmark = c;
                        break;
                    }
                }
            } else {
                for (MooCFI c : bookmarkPositionListForScroll) {
                    // In single scroll a page index is the spine index, so it is compared with the
                    // bookmark spine directly.
                    if (page == c.spine) {
                        visible = true;
                        currentBookmark = c;
                        break;
                    }
                }
            }

            // Only a hit updates these fields. On a miss, bookmarkVisiblPosition and
            // currentBookmark keep their last values.
            if (visible)
                bookmarkVisiblPosition = page;

            setBookmark(visible);

        }

    }

    private void fixedLayout_initSeekBar() {
        // Right-to-left books flip the bar so it fills from the right. The vertical scroll layout
        // is never flipped.
        if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL && readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
            mSeekBarPagination.setRotation(180);
        } else {
            mSeekBarPagination.setRotation(0);
        }

        // Single-column pages map one to one with spines. Double layouts count pagination entries,
        // which can pair two spines.
        int bookLength;
        if ((readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) ||
                (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL)) {
            // Horizontal Reader & Scroll Reader
            if (readerManager.isDoubleScroll) {
                bookLength = paginationList.size();
            } else {
                bookLength = MooBookItem.bookContentList.size();
            }
        } else {
            // Double Reader
            bookLength = paginationList.size();
        }

        setChapterTitle(currentSpine);
        mProgressBarPagination.setVisibility(View.INVISIBLE);
        mSeekBarPagination.setVisibility(View.VISIBLE);
        mSeekBarPagination.setMax(bookLength);
        mSeekBarPagination.setProgress(currentPage);
        // Whole percent, truncated. Page 5 of 40 gives 12, stored as 0.12.
        readingProgress = currentPage * 100 / bookLength;
        readerManager.readerProgress = (float) readingProgress / 100;

        final int finalBookLength = bookLength;

        mSeekBarPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int page = 0;
            int spineIndex = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                mSeeking = true;
                page = value;

                // Guards the percentage division against a book length of 0.
                if (finalBookLength > 0) {
                    readingProgress = page * 100 / finalBookLength;
                    readerManager.readerProgress = (float) readingProgress / 100;
                    mTextViewSeekPage.setText("\u7b2c " + page + " / " + finalBookLength + " \u9801");
                    mTextViewSeekPercent.setText("[ " + readingProgress + " % ]");
                }

                if ((readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) ||
                        (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL)) {
                    // Horizontal Reader & Scroll Reader
                    if (readerManager.isDoubleScroll) {
                        spineIndex = fixedLayout_currentPageToSpineIndex(page);
                    } else {
                        spineIndex = page;
                    }

                    setChapterTitle(spineIndex);
                } else {
                    // Double Reader
                    if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) {
                        // Converts the flipped bar position back to a pagination index for
                        // right-to-left books. With length 10, 0 maps to 9, 3 maps to 7, and 10
                        // maps to 0, which is raised to 1.
                        if (value == 0) {
                            value = finalBookLength - 1;
                        } else {
                            value = finalBookLength - value;
                            if (value <= 0) value = 1;
                        }
                    }

                    spineIndex = fixedLayout_getDoubleColumnPageSpine(value);
                    setChapterTitle(spineIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekWindow.setVisibility(View.VISIBLE);
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekWindow.setVisibility(View.GONE);
                mSeeking = false;

                // The bar's max equals finalBookLength, so page is capped at that value.
                if (page >= finalBookLength) page = finalBookLength;

                if (MooDefine.DEBUG)
                    Log.d("ReaderActivity", "fixedLayout_initSeekBar SEEK:" + page + "/" + finalBookLength + "/" + spineIndex);

                pageChanged = true;
                pageChangedInDuration = true;

                if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    // For layout 0 the bar value is the spine. fixedLayout_jumpToCurrentSpine
                    // applies the right-to-left reversal itself.
                    currentSpine = page;
                    fixedLayout_jumpToCurrentSpine();
                } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                    currentSpine = spineIndex;
                    fixedLayout_jumpToCurrentSpine();
                } else if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                    if (readerManager.isDoubleScroll) {
                        currentSpine = fixedLayout_currentPageToSpineIndex(page);
                    } else {
                        currentSpine = page;
                    }
                    fixedLayout_scrollToCurrentSpine();
                }
            }
        });
    }

    private int fixedLayout_getDoubleColumnPageSpine(int value) {
        int spineIndex;

        // An index past the last entry maps to the last spine of the book.
        if (value > paginationList.size() - 1) {

            spineIndex = epubManager.bookContentList.size() - 1;

        } else if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) {

            // A value of -1 marks an empty side, and an entry with both sides empty is a single
            // centered page. Right-to-left reading prefers the right spine.
            MooPagination p = paginationList.get(value);
            if (p.rightSpine == -1 && p.leftSpine == -1) {
                spineIndex = p.centerSpine;
            } else if (p.rightSpine != -1) {
                spineIndex = p.rightSpine;
            } else {
                spineIndex = p.leftSpine;
            }

        } else {

            MooPagination p = paginationList.get(value);
            if (p.rightSpine == -1 && p.leftSpine == -1) {
                spineIndex = p.centerSpine;
            } else if (p.leftSpine != -1) {
                spineIndex = p.leftSpine;
            } else {
                spineIndex = p.rightSpine;
            }

        }

        return spineIndex;

    }

    /**
     * Builds the JSON for one scroll row and passes it to the page's appendSpine. Double rows send
     * either one centered page or a left/right pair, loaded with side 0 and side 1.
     */
    private void fixedLayout_appendSpineForScroll(int position) {
        MooFixedLayoutLoader loader = new MooFixedLayoutLoader(context, currentBook);
        JSONObject json = new JSONObject();

        try {

            if (readerManager.isDoubleScroll) {

                MooPagination p = paginationList.get(position);
                json.put("position", position);

                if (p.centerSpine != -1) {
                    json.put("content_center", loader.fixedLayout_loadScrollContent(p.centerSpine));

                } else {
                    json.put("content_left", loader.fixedLayout_loadDoubleContent(p.leftSpine, 0));
                    json.put("content_right", loader.fixedLayout_loadDoubleContent(p.rightSpine, 1));

                }

            } else {
                json.put("position", position);
                json.put("content_center", loader.fixedLayout_loadScrollContent(position));

            }

        } catch (JSONException e) {

        }

        mWebViewFixedLayoutScroll.loadUrl("javascript:appendSpine(" + json.toString() + ")");
        if (MooDefine.DEBUG)
            Log.e("ReaderActivity", "Append Spine:" + position);
    }

    /**
     * Same JSON shape as fixedLayout_appendSpineForScroll but with empty content, so the row
     * position is filled without loading the page.
     */
    private void fixedLayout_appendBlankForScroll(int position) {
        JSONObject json = new JSONObject();

        try {

            if (readerManager.isDoubleScroll) {

                MooPagination p = paginationList.get(position);
                json.put("position", position);

                if (p.centerSpine != -1) {
                    json.put("content_center", "");

                } else {
                    json.put("content_left", "");
                    json.put("content_right", "");

                }

            } else {
                json.put("position", position);
                json.put("content_center", "");

            }

        } catch (JSONException e) {

        }

        mWebViewFixedLayoutScroll.loadUrl("javascript:appendSpine(" + json.toString() + ")");
        if (MooDefine.DEBUG)
            Log.e("ReaderActivity", "Append Blank:" + position);

    }

    private void fixedLayout_showDirectionHint(Boolean pShow) {
        if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) {

            if (pShow) {
                // The hint jumps 100dp off to the left instantly (duration 0), then slides back
                // over 700 ms. Hiding slides it out the same way.
                mViewDirectionHintRTL.animate().translationX(-systemManager.dpToPx(100)).setDuration(0).start();
                mViewDirectionHintRTL.animate().translationX(0).setDuration(700).start();
                mViewDirectionHintRTL.setVisibility(View.VISIBLE);
            } else {
                mViewDirectionHintRTL.animate().translationX(-systemManager.dpToPx(100)).setDuration(700).start();

                // GONE is applied after the same 700 ms as the slide-out, so the view disappears
                // only once the animation ends.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        mViewDirectionHintRTL.setVisibility(View.GONE);
                    }
                };
                handler.postDelayed(r, 700);
            }

        } else if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_LTR) {

            if (pShow) {
                // The left-to-right hint uses a positive offset, entering from the right. A
                // bookDirection other than 0 or 1 shows no hint.
                mViewDirectionHintLTR.animate().translationX(systemManager.dpToPx(100)).setDuration(0).start();
                mViewDirectionHintLTR.animate().translationX(0).setDuration(700).start();
                mViewDirectionHintLTR.setVisibility(View.VISIBLE);
            } else {
                mViewDirectionHintLTR.animate().translationX(systemManager.dpToPx(100)).setDuration(700).start();

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        mViewDirectionHintLTR.setVisibility(View.GONE);
                    }
                };
                handler.postDelayed(r, 700);
            }

        }
    }

    private void fixedLayout_showFitButton() {
        // readerFitType 1 shows the fit-width icon. Every other value shows the fit-height icon.
        if (readerManager.readerFitType == MooDefine.FIXEDLAYOUT_FIT_WIDTH) {
            mButtonFitType.setBackground(ContextCompat.getDrawable(this, R.drawable.icon_fit_width_white));
        } else {
            mButtonFitType.setBackground(ContextCompat.getDrawable(this, R.drawable.icon_fit_height_white));
        }
        mButtonFitType.setVisibility(View.VISIBLE);
        mViewSpinnerFit.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    private void fixedLayout_hideFitButton() {
        mButtonFitType.setVisibility(View.GONE);
        mViewSpinnerFit.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    /**
     * With orientation 0, the fit button shows only when readerFitType is 2 and readerLayout is 2.
     * With any other orientation, readerLayout 2 alone is enough.
     */
    private void fixedLayout_checkFitTypeWhileOrientationChanged() {
        if (systemManager.getOrientation() == MooDefine.ORIENTATION_PORTRAIT) {
            if (readerManager.readerFitType == MooDefine.FIXEDLAYOUT_FIT_HEIGHT && readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                fixedLayout_showFitButton();
            } else {
                fixedLayout_hideFitButton();
            }
        } else {
            if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                fixedLayout_showFitButton();
            } else {
                fixedLayout_hideFitButton();
            }
        }
    }

    /**
     * Returns the index of the first page whose left, right or center spine equals currentSpine.
     * Example: pages {L0,R1} and {L2,R3} with currentSpine 3 give 1. An empty list, or no match,
     * gives 0.
     */
    private int fixedLayout_currentSpineToPageIndex() {
        int finalPage = 0;
        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination onePage = paginationList.get(i);
            if (onePage.leftSpine == currentSpine || onePage.rightSpine == currentSpine || onePage.centerSpine == currentSpine) {
                finalPage = i;
                break;
            }
        }

        return finalPage;
    }

    /**
     * Only the upper bound is clamped, so an index past the end maps to the last page. The list
     * must be non-empty and the index non-negative, otherwise get throws.
     */
    private int fixedLayout_currentPageToSpineIndex(int currentPageIndex) {
        if (currentPageIndex > paginationList.size() - 1) {
            currentPageIndex = paginationList.size() - 1;
        }

        MooPagination currentPagination = paginationList.get(currentPageIndex);
        // A value of -1 marks an unused slot. The center spine wins, then the left, then the
        // right. The right spine is returned even if it is also -1.
        if (currentPagination.centerSpine != -1) {
            return currentPagination.centerSpine;
        }
        else if (currentPagination.leftSpine != -1) {
            return currentPagination.leftSpine;
        }
        else {
            return currentPagination.rightSpine;
        }
    }

    // Method: Start Timer
    private void startReaderSyncTimer() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", ":::::::::::::: Start Sync Timer :::::::::::::::");
        }

        // Background sync unless the reader is being restarted
        if (readerManager.haveNetworkConnection() && !this.restartReader) {
            syncManager.backgroundSync(2);
        }

        this.restartReader = false;

        // The TimerTask runs on the Timer's own background thread. The work is posted to the main
        // thread, so pageChangedInDuration and readerManager are touched on the same thread as the
        // UI code.
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                // execute in UI / Main thread
                runOnUiThread(new Runnable() {
                    public void run() {

                        // A ping is sent only if the page changed since the last tick. Clearing
                        // the flag afterwards stops an idle reader from pinging again.
                        if (pageChangedInDuration) {
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "<Send Ping>");
                            }
                            readerManager.updateLocalReadingPing(readerManager.readerProgress);
                            pageChangedInDuration = false;
                        } else {
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "<Not Sending Ping>");
                            }
                        }
                    }
                });
            }
        };

        readerSyncTimer = new Timer();
        // 1000 * 60 * 5 = 300000 ms, so the first ping check runs five minutes after start and
        // then every five minutes. Each call creates a new Timer and overwrites readerSyncTimer
        // without cancelling the one it held.
        readerSyncTimer.schedule(doAsynchronousTask, 1000 * 60 * 5, 1000 * 60 * 5);
    }

    // Method: Set Theme
    private void setTheme () {
        // Books with bookType 1 always render with theme 0, whatever readerManager.readerTheme
        // holds. Any other theme value matches no case below, so the views keep their current
        // look.
        final int theme = (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) ? MooDefine.THEME_DEFAULT : readerManager.readerTheme;
        switch (theme) {
            case MooDefine.THEME_DEFAULT:
                mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                webViewDemoFrame.setBackground(ContextCompat.getDrawable(this, R.drawable.textview_white));
                mTextViewTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                mWebView1.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                mWebView2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                // The size-example page exposes a global setThemeFromAndroid, while the reader
                // pages expose it under moo. Each page must define its function, and the index
                // passed must match this case.
                mWebViewPopSizeExample.loadUrl("javascript:setThemeFromAndroid(0)");
                mWebView1.loadUrl("javascript:moo.setThemeFromAndroid(0);");
                mWebView2.loadUrl("javascript:moo.setThemeFromAndroid(0);");
                header.setBackground((ContextCompat.getDrawable(this, R.drawable.bar_blue)));
                footer.setBackground((ContextCompat.getDrawable(this, R.drawable.bar_blue)));
                mButtonPopJ.setBackground(ContextCompat.getDrawable(this, R.drawable.button_size_bule));
                mTextViewPopSizeUp.setTextColor(ContextCompat.getColor(this, R.color.mooblue));
                mTextViewPopSizeDown.setTextColor(ContextCompat.getColor(this, R.color.mooblue));
                mSeekBarPagination.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb));
                mSeekBarBrightness.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb2));
                mProgressBarPagination.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progressbar_progress));

                overScrollManager.setTheme(MooDefine.THEME_DEFAULT);

                // Status bar color
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.moodarkblue));
                }
                break;
            case MooDefine.THEME_SEPIA:
                mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.sepia_background));
                webViewDemoFrame.setBackground(ContextCompat.getDrawable(this, R.drawable.textview_sepia));
                mTextViewTitle.setTextColor(ContextCompat.getColor(this, R.color.sepia_text));
                mWebView1.setBackgroundColor(ContextCompat.getColor(this, R.color.sepia_background));
                mWebView2.setBackgroundColor(ContextCompat.getColor(this, R.color.sepia_background));
                mWebViewPopSizeExample.loadUrl("javascript:setThemeFromAndroid(1)");
                mWebView1.loadUrl("javascript:moo.setThemeFromAndroid(1);");
                mWebView2.loadUrl("javascript:moo.setThemeFromAndroid(1);");
                header.setBackground((ContextCompat.getDrawable(this, R.drawable.bar_sepia)));
                footer.setBackground((ContextCompat.getDrawable(this, R.drawable.bar_sepia)));
                mButtonPopJ.setBackground(ContextCompat.getDrawable(this, R.drawable.button_size_sepia));
                mTextViewPopSizeUp.setTextColor(ContextCompat.getColor(this, R.color.sepia_bar));
                mTextViewPopSizeDown.setTextColor(ContextCompat.getColor(this, R.color.sepia_bar));
                mSeekBarPagination.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb_sepia));
                mSeekBarBrightness.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb2_sepia));
                mProgressBarPagination.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progressbar_progress_sepia));

                overScrollManager.setTheme(MooDefine.THEME_SEPIA);

                // Status bar color
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.sepia_dark_bar));
                }
                break;
            case MooDefine.THEME_NIGHT:
                mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.night_background));
                webViewDemoFrame.setBackground(ContextCompat.getDrawable(this, R.drawable.textview_night));
                mTextViewTitle.setTextColor(ContextCompat.getColor(this, R.color.night_text));
                mWebView1.setBackgroundColor(ContextCompat.getColor(this, R.color.night_background));
                mWebView2.setBackgroundColor(ContextCompat.getColor(this, R.color.night_background));
                mWebViewPopSizeExample.loadUrl("javascript:setThemeFromAndroid(2)");
                mWebView1.loadUrl("javascript:moo.setThemeFromAndroid(2);");
                mWebView2.loadUrl("javascript:moo.setThemeFromAndroid(2);");
                header.setBackground((ContextCompat.getDrawable(this, R.drawable.bar_night)));
                footer.setBackground((ContextCompat.getDrawable(this, R.drawable.bar_night)));
                mButtonPopJ.setBackground(ContextCompat.getDrawable(this, R.drawable.button_size_night));
                mTextViewPopSizeUp.setTextColor(ContextCompat.getColor(this, R.color.night_bar));
                mTextViewPopSizeDown.setTextColor(ContextCompat.getColor(this, R.color.night_bar));
                mSeekBarPagination.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb_night));
                mSeekBarBrightness.setThumb(ContextCompat.getDrawable(this, R.drawable.seekbar_thumb2_night));
                mProgressBarPagination.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progressbar_progress_night));

                overScrollManager.setTheme(MooDefine.THEME_NIGHT);

                // Status bar color
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.night_dark_bar));
                }
                break;
        }

        // The bookmark state comes only from the list that is currently in use, and only once that
        // list is done. tempPage or currentPage must be a valid index into that list, or get
        // throws.
        if (useTempPagination && tempPaginationDone) {
            setBookmark(tempPaginationList.get(tempPage).hasBookmark);
        } else if (!useTempPagination && paginationDone) {
            setBookmark(paginationList.get(currentPage).hasBookmark);
        }
    }

    // Method: Set Column Button Theme
    private void setColumnButtonTheme (int layout) {
        Log.d("ReaderActivity", "setColumnButtonTheme: " + MooEpubManager.bookType);
        // Same bookType override as setTheme, so the column buttons always match the main theme.
        // For bookType 1 that is always 0.
        final int theme = (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) ? MooDefine.THEME_DEFAULT : readerManager.readerTheme;
        // Layout 0, 1 and 2 highlight button D, E or F respectively, and the other two are set to
        // gray. Only the highlight background depends on the theme. Any other layout value changes
        // nothing.
        switch (layout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                switch (theme) {
                    case MooDefine.THEME_DEFAULT:
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case MooDefine.THEME_SEPIA:
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_sepia));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case MooDefine.THEME_NIGHT:
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_night));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                }
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                switch (theme) {
                    case MooDefine.THEME_DEFAULT:
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case MooDefine.THEME_SEPIA:
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_sepia));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case MooDefine.THEME_NIGHT:
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_night));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                }
                break;
            case MooDefine.LAYOUT_SCROLL:
                switch (theme) {
                    case MooDefine.THEME_DEFAULT:
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case MooDefine.THEME_SEPIA:
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_sepia));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case MooDefine.THEME_NIGHT:
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_night));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                }
                break;
        }
    }

    // Method: Set Bookmark Visible
    private void setBookmark (Boolean status) {
        bookmarkVisible = status;
        // Bookmark color switches on readerManager.readerTheme directly, not on the
        // bookType-adjusted theme. Themes 0 and 2 share the blue "on" color. For any other value
        // the text color is left as it was, but bookmarkVisible is still updated.
        switch (readerManager.readerTheme) {
            case MooDefine.THEME_DEFAULT:
            case MooDefine.THEME_NIGHT:
                if (status) {
                    mButtonBookmark.setTextColor(ContextCompat.getColor(this, R.color.mooblue));
                } else {
                    mButtonBookmark.setTextColor(ContextCompat.getColor(this, R.color.gray_40));
                }
                break;
            case MooDefine.THEME_SEPIA:
                if (status) {
                    mButtonBookmark.setTextColor(ContextCompat.getColor(this, R.color.sepia_bar));
                } else {
                    mButtonBookmark.setTextColor(ContextCompat.getColor(this, R.color.gray_40));
                }
                break;
        }
    }

    // Method: Show Reade Intro
    private void showReadeIntro() {
        TextView mTextViewTapLeft = (TextView) findViewById(R.id.textView_tips_left_tap);
        TextView mTextViewTapRight = (TextView) findViewById(R.id.textView_tips_right_tap);
        TextView mTextViewScrollToLeft = (TextView) findViewById(R.id.textView_tips_scroll_to_left);
        ImageView mImageViewScrollToLeft = (ImageView) findViewById(R.id.imageView_tips_scroll_to_left);
        TextView mTextViewScrollToRight = (TextView) findViewById(R.id.textView_tips_scroll_to_right);
        ImageView mImageViewScrollToRight = (ImageView) findViewById(R.id.imageView_tips_scroll_to_right);
        // readerLayout 2 hides every tap and scroll tip. The tips stay hidden until the layout is
        // inflated again, because nothing here turns them back to visible.
        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
            mTextViewTapLeft.setVisibility(View.INVISIBLE);
            mTextViewTapRight.setVisibility(View.INVISIBLE);
            mTextViewScrollToLeft.setVisibility(View.INVISIBLE);
            mImageViewScrollToLeft.setVisibility(View.INVISIBLE);
            mTextViewScrollToRight.setVisibility(View.INVISIBLE);
            mImageViewScrollToRight.setVisibility(View.INVISIBLE);
        } else {
            // For bookType 1 with bookDirection 1 the sides swap. Tapping left means next page and
            // tapping right means previous page, and only the scroll-to-right hint stays visible.
            if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) {
                    mTextViewScrollToLeft.setVisibility(View.INVISIBLE);
                    mImageViewScrollToLeft.setVisibility(View.INVISIBLE);
                    mTextViewTapLeft.setText("下一頁");
                    mTextViewTapRight.setText("上一頁");
                } else {
                    mTextViewScrollToRight.setVisibility(View.INVISIBLE);
                    mImageViewScrollToRight.setVisibility(View.INVISIBLE);
                    mTextViewTapLeft.setText("上一頁");
                    mTextViewTapRight.setText("下一頁");
                }
            } else {
                // All other books use the default direction: left is previous page, right is next
                // page, and only the scroll-to-left hint is shown.
                mTextViewScrollToRight.setVisibility(View.INVISIBLE);
                mImageViewScrollToRight.setVisibility(View.INVISIBLE);
                mTextViewTapLeft.setText("上一頁");
                mTextViewTapRight.setText("下一頁");
            }
        }
        readerIntro.setVisibility(View.VISIBLE);
        readerIntroVisible = true;
        // Tapping the overlay hides it and sets functionOnClick. readerIntroVisible is kept in
        // step with the overlay's visibility in both places.
        readerIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functionOnClick = true;
                readerIntro.setVisibility(View.INVISIBLE);
                readerIntroVisible = false;
            }
        });
    }

    // Method: Temp Pagination Min/Max Spine
    private void initTempPaginationRange() {
        // The temporary spine range starts collapsed to the current spine, with min equal to max.
        this.tempMinSpine = currentSpine;
        this.tempMaxSpine = currentSpine;
    }

    // Temp pagination covers the current spine and its neighbours, at most three spines.
    private void setTempPaginationRange() {
        // With 10 spines the window is 0–2 at spine 0, 4–6 at spine 5 and 7–9 at spine 9. With 3
        // or fewer spines it covers the whole book.
        if (currentSpine == 0) {
            tempMinSpine = 0;
            // An empty spine list makes tempMaxSpine -1 here, so the window then holds no spine.
            if (currentBook.bookContentList.size() <= 3) {
                tempMaxSpine = currentBook.bookContentList.size() - 1;
            } else {
                tempMaxSpine = 2;
            }
        } else if (currentSpine == (currentBook.bookContentList.size() - 1)) {
            tempMaxSpine = currentSpine;

            if (currentBook.bookContentList.size() <= 3) {
                tempMinSpine = 0;
            } else {
                tempMinSpine = currentSpine - 2;
            }
        } else {
            if ((currentSpine + 1) > (currentBook.bookContentList.size() - 1)) {
                tempMaxSpine = currentBook.bookContentList.size() - 1;
            } else {
                tempMaxSpine = currentSpine + 1;
            }

            if ((currentSpine - 1) < 0) {
                tempMinSpine = 0;
            } else {
                tempMinSpine = currentSpine - 1;
            }
        }

        // The spine counter for temp pagination restarts at the first spine of the window.
        spineCountForTemp = tempMinSpine;

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Current Spine]" + currentSpine + "[TempPagination] MinSpine : " + tempMinSpine + " MaxSpine : " + tempMaxSpine);
        }
    }

    private void adjustUISize() {
        // These are pixel sizes. The web view widths in adjustReflowWebView are taken from
        // screenWidth.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Density is the display's pixels per dp, used to turn dp values into pixels.
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Screen" + screenWidth + "/" + screenHeight);
        }
    }

    private void adjustReflowWebView() {
        int padding = 0;

        if (isTablet(getApplicationContext())) {
            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                padding = 40;
            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                padding = 80;
            } else {
                padding = 40;
            }
        } else {
            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                padding = 20;
            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                padding = 40;
            } else {
                padding = 20;
            }
        }


        padding = (int)(padding * density + 0.5f);

        // Layout 0 gives every listed view the full screen width. Layout 1 keeps mWebView1 at full
        // width and gives the other views half the width each. Any other layout leaves the widths
        // unchanged.
        switch (readerManager.readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                ViewGroup.LayoutParams webView1Params = mWebView1.getLayoutParams();
                mWebView1.setLayoutParams(webView1Params);

                // getLayoutParams returns the view's own params object, so setting width after
                // setLayoutParams still changes that view's params.
                webView1Params.width = screenWidth;

                ViewGroup.LayoutParams webViewPageParams = mWebViewPage.getLayoutParams();
                mWebViewPage.setLayoutParams(webViewPageParams);

                webViewPageParams.width = screenWidth;

                ViewGroup.LayoutParams webViewTempParams = mWebViewTemp.getLayoutParams();
                mWebViewTemp.setLayoutParams(webViewTempParams);

                webViewTempParams.width = screenWidth;
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                ViewGroup.LayoutParams webView1Params2 = mWebView1.getLayoutParams();
                mWebView1.setLayoutParams(webView1Params2);

                webView1Params2.width = screenWidth;

                ViewGroup.LayoutParams webView2Params = mWebView2.getLayoutParams();
                mWebView2.setLayoutParams(webView2Params);

                webView2Params.width = screenWidth/2;

                ViewGroup.LayoutParams webViewPageParams2 = mWebViewPage.getLayoutParams();
                mWebViewPage.setLayoutParams(webViewPageParams2);

                webViewPageParams2.width = screenWidth/2;

                ViewGroup.LayoutParams webViewTempParams2 = mWebViewTemp.getLayoutParams();
                mWebViewTemp.setLayoutParams(webViewTempParams2);

                webViewTempParams2.width = screenWidth/2;
                break;
        }
    }

    private void resetReaderView() {
        // 重設Menu資訊
        mTextViewTitle.setText(currentBook.BookTitle);
        mTextViewBookInfoBookName.setText(currentBook.BookTitle);
        mTextViewBookInfoBookAuthor.setText(currentBook.BookAuthor);
        mTextViewBookInfoBookPublisher.setText(currentBook.BookPublisher);
        mEditTextFeedSubject.setText("[書名]" + currentBook.BookTitle + (currentBook.isPreviewBook? "(試讀)" : ""));

        // The cover file name is relative to the app's files directory. A missing file falls back
        // to the default cover.
        File coverPath = new File(getApplicationContext().getFilesDir() + "/" + currentBook.CoverFile);
        if (coverPath.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(coverPath.getAbsolutePath());
            mImageViewBookInfoCover.setImageBitmap(myBitmap);
        } else {
            mImageViewBookInfoCover.setImageResource(R.drawable.default_cover2);
        }

        mExpandListViewNavPoints.setAdapter(new ExpandableListNavPointsAdapter(this, currentBook.navPointsList));
        mExpandListViewNavPoints.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(
                    ExpandableListView parent, View v, int groupPosition, long id) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                // A jump only happens once some pagination has finished, or in layout 2. Before
                // that, a tap only closes the drawer and calls the function bar.
                if(tempPaginationDone || paginationDone || readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                    String spineFile = currentBook.navPointsList.get(groupPosition).NAVPOINT_SOURCE;
                    String spineTitle = currentBook.navPointsList.get(groupPosition).NAVPOINT_TITLE;
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", spineTitle);
                    }
                    jumpToSpine(spineFile);
                }

                // Returning true consumes the click, so the list does not expand or collapse the
                // group on its own.
                return true;
            }
        });

        mExpandListViewNavPoints.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(
                    ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                if(tempPaginationDone || paginationDone || readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                    String spineFile = currentBook.navPointsList.get(groupPosition).navPointsList.get(childPosition).NAVPOINT_SOURCE;
                    jumpToSpine(spineFile);
                }

                return false;
            }
        });

        // 設定書籤
        mListViewBookmark.setAdapter(new ListViewBookmarkAdapter(this, currentBook.bookmarkList));
        mListViewBookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                if(tempPaginationDone || paginationDone || readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                    jumpToBookmark(arg2);
                }
            }
        });

        mExpandListViewHighlight.setAdapter(new ExpandableListHighlightAdapter(this, epubManager.highlightParentList, epubManager.hightlightGroupList, currentBook.highLightsList));
        mExpandListViewHighlight.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(
                    ExpandableListView parent, View v, int groupPosition, long id) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                if(tempPaginationDone || paginationDone || readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                    jumpToHighlight(groupPosition);
                }

                return true;
            }
        });

        mExpandListViewHighlight.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Highlight children trigger no jump. Returning false leaves the click to default
                // handling.
                return false;
            }
        });
    }

    public void expandNavPoints(int id){
        mExpandListViewNavPoints.expandGroup(id);
    }

    public void collapseNavPoints(int id){
        mExpandListViewNavPoints.collapseGroup(id);
    }

    public void expandHighlight(int id){
        mExpandListViewHighlight.expandGroup(id);
    }

    public void collapseHighlight(int id){
        mExpandListViewHighlight.collapseGroup(id);
    }

    private void jumpToSpine(String param) {
        int page = 0;
        int spineIndex = -1;

        String itemSource = "";

        IdPath = "";

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Spine File]" + param);
        }

        // Only the first '#' splits the target. For example "ch2.xhtml#sec3" gives the spine file
        // "ch2.xhtml" and the DOM id "sec3".
        if (param.contains("#")) {
            itemSource = param.substring(param.indexOf("#") + 1, param.length());
            param = param.substring(0, param.indexOf("#"));
        }

        for (int i = 0; i < currentBook.bookContentList.size(); i++) {
            String SpineTarget = currentBook.bookContentList.get(i).href;
            // This is a substring match, so the first spine whose href contains the file name
            // wins. spineIndex stays -1 when none does.
            if (SpineTarget.contains(param)) {
                spineIndex = i;
                break;
            }
        }

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[spine]" + param + "[toc]" + itemSource + "[index]" + spineIndex);
        }

        // Layout 2 scrolls a single web view instead of paging, so no pagination list is consulted
        // here.
        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
            // For bookType 1 the spine is shown directly, with no page or fragment lookup.
            if(MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                currentSpine = spineIndex;
                fixedLayout_scrollToCurrentSpine();
            } else {
                if (spineIndex >= 0) {
                    changeSpineLoading = true;
                    loadingTimer();

                    if (itemSource.equals("")) {
                        currentSpine = spineIndex;
                        scrollWebView(currentSpine, MooDefine.SCROLL_TO_TOP, "");
                    } else {
                        IdPath = itemSource;
                        currentSpine = spineIndex;
                        scrollWebView(currentSpine, MooDefine.SCROLL_TO_ID, IdPath);
                    }
                }
            }
        } else {

            if (paginationDone) {
                if(MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                    currentSpine = spineIndex;
                    fixedLayout_jumpToCurrentSpine();
                } else {
                    if(itemSource.equals("")) {
                        // page stays 0 when no page matches the spine, so the jump then lands on
                        // the first page.
                        for (int i = 0; i < paginationList.size(); i++) {
                            MooPagination getPage = paginationList.get(i);

                            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                if (getPage.leftSpine == spineIndex) {
                                    page = i;
                                    break;
                                }
                            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                                // In layout 1 a spread matches if either its left or its right
                                // side shows the spine.
                                if (getPage.rightSpine == spineIndex || getPage.leftSpine == spineIndex) {
                                    page = i;
                                    break;
                                }
                            }
                        }

                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[PAGE]" + page);
                        }

                        if (spineIndex != -1) {
                            jumpByPaginationList(page);
                        } else if(currentBook.isPreviewBook) {
                            jumpByPaginationList(paginationList.size() - 1);
                        }
                    } else {
                        IdPath = itemSource;
                        currentSpine = spineIndex;

                        // A fragment target needs the element's position, so the spine is reloaded
                        // in the main web view with temp pagination turned off.
                        useTempPagination = false;
                        changeSpineLoading = true;
                        loadingTimer();

                        mainWebView(currentSpine, MooDefine.JUMP_TO_ID, itemSource);
                    }
                }
                } else {
                    // Temp pagination only knows the spines in tempMinSpine..tempMaxSpine. A
                    // target outside that range restarts the reader at the target spine with
                    // jumpTo set.
                    if (spineIndex >= tempMinSpine && spineIndex <= tempMaxSpine) {
                        if (itemSource.equals("")) {
                            for (int i = 0; i < tempPaginationList.size(); i++) {
                                MooPagination getTemp = tempPaginationList.get(i);

                                if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                    if (getTemp.leftSpine == spineIndex) {
                                        page = i;
                                        break;
                                    }
                                } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                                    if (getTemp.rightSpine == spineIndex || getTemp.leftSpine == spineIndex) {
                                        page = i;
                                        break;
                                    }
                                }
                            }
                            jumpByTempPaginationList(page);
                        } else {
                            IdPath = itemSource;
                            currentSpine = spineIndex;

                            // Layout 0 restarts the reader to reach the id. Layout 1 first locates
                            // the id in the temp web view.
                            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                jumpTo = true;
                                startReader();
                            } else {
                                tempWebViewForFindingDomId(currentSpine, MooDefine.CALCULATING_MODE_GET_ID_POSITION, 0);
                            }
                        }
                    } else {
                        // An unknown spine (-1) outside the window leaves the reader where it is.
                        if (spineIndex >= 0) {
                            currentSpine = spineIndex;
                            if (!itemSource.equals("")) {
                                IdPath = itemSource;
                            }
                            jumpTo = true;
                            startReader();
                        }
                    }
                }
        }
    }

    private void jumpToBookmark(int position) {
        // position indexes bookmarkList in the same order the bookmark adapter shows it.
        MooBookmark getBookmark = currentBook.bookmarkList.get(position);

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Jump To:" + getBookmark.BOOKMARK_ID);
        }

        if(readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
            MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);

            if(MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                currentSpine = CFIObj.spine;
                fixedLayout_scrollToCurrentSpine();
            } else {
                if(CFIObj.spine == currentSpine) {
                    // For the spine already on screen, the stored scroll offset for this bookmark
                    // ID is used. If no offset matches, the view does not move.
                    for (MooCFI bookmark: bookmarkPositionListForScroll) {
                        if (bookmark.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                            mWebView1.scrollTo(0, bookmark.position);
                            break;
                        }
                    }
                } else {
                    // A different spine is loaded with the bookmark's CFI so the position can be
                    // found once it is shown.
                    currentSpine = CFIObj.spine;
                    CFIPath = CFIObj.CFI;

                    changeSpineLoading = true;
                    loadingTimer();

                    scrollWebView(currentSpine, MooDefine.SCROLL_TO_CFI, CFIPath);
                }
            }
        } else {
            if (paginationDone) {
                if(MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                    MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
                    currentSpine = CFIObj.spine;
                    fixedLayout_jumpToCurrentSpine();
                } else {
                    int page = -1;
                    for (int i = 0; i < paginationList.size(); i++) {
                        MooPagination getPage = paginationList.get(i);
                        // Only pages flagged hasBookmark are searched for the bookmark's ID.
                        if (getPage.hasBookmark) {
                            for (MooCFI getCFI : getPage.bookmarkCFIList) {
                                if (getCFI.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                                    page = i;
                                    jumpByPaginationList(page);
                                    break;
                                }
                            }
                        }
                    }

                    // If no page holds the bookmark, the reader restarts at the CFI's spine and
                    // carries the bookmark ID and CFI along for the lookup.
                    if (page == -1) {
                        MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
                        currentSpine = CFIObj.spine;
                        CFIPath = CFIObj.CFI;

                        jumpByBookmarkID = getBookmark.BOOKMARK_ID;
                        jumpTo = true;
                        isJumpByPagination = true;

                        startReader();
                    }
                }
            } else {
                MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
                // Inside the temp window the bookmark is searched in tempPaginationList. If no
                // temp page holds its ID, the view does not move.
                if (CFIObj.spine >= tempMinSpine && CFIObj.spine <= tempMaxSpine) {
                    for (int i = 0; i < tempPaginationList.size(); i++) {
                        MooPagination getTemp = tempPaginationList.get(i);
                        if (getTemp.hasBookmark) {
                            for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                                if (getCFI.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                                    int page = i;
                                    jumpByTempPaginationList(page);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    currentSpine = CFIObj.spine;
                    jumpByBookmarkID = getBookmark.BOOKMARK_ID;
                    jumpTo = true;

                    // CFIPath is only set in layout 0. Layout 1 carries just the bookmark ID and
                    // spine.
                    if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                        isJumpByPagination = true;
                        CFIPath = CFIObj.CFI;
                    }

                    startReader();
                }
            }
        }
    }

    /**
     * Jump page / spine by highlight
     *
     * @param index highlight index
     */
    private void jumpToHighlight(int index) {
        MooBookItem highlightBookID = currentBook;
        MooHighLights getHighlight = MooBookItem.highLightsList.get(index);

        if (MooDefine.DEBUG)
            Log.d("ReaderActivity", "Jump To Highlight " + getHighlight.HILITE_ID);

        // readerLayout 2 is the scroll mode; 0 and 1 are paginated.
        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
            // Scroll
            String[] path = getHighlight.MARK_CFI.split(",");
            // MARK_CFI is a comma-separated CFI range; joining the first two parts gives the start
            // point of the range. It needs at least one comma, or path[1] throws.
            String CFIString = path[0] + path[1];
            MooCFI highlightCFI = readerManager.parseCFI(CFIString);

            currentSpine = highlightCFI.spine;
            CFIPath = highlightCFI.CFI;

            // The loading flag is set before the timer starts.
            changeSpineLoading = true;
            loadingTimer();

            scrollWebView(currentSpine, MooDefine.SCROLL_TO_CFI, CFIPath);
        } else {
            if (paginationDone) {
                int findPosition = -1;

                // The break leaves only the inner loop, so the scan goes on through later pages,
                // and every page holding this highlight calls jumpByPaginationList. findPosition
                // ends as the last matching page.
                for (int i = 0; i < paginationList.size(); i++) {
                    MooPagination getPagination = paginationList.get(i);

                    if (getPagination.hasHighlight) {
                        for (MooCFI getCFI : getPagination.highlightCFIList) {
                            if (getCFI.CFI_ID.equals(getHighlight.HILITE_ID)) {
                                findPosition = i;
                                jumpByPaginationList(findPosition);
                                break;
                            }
                        }
                    }
                }

                // No page held the highlight, so the target is stored in fields and the reader
                // restarts with jumpTo set.
                if (findPosition == -1) {
                    String[] path = getHighlight.MARK_CFI.split(",");
                    String CFIString = path[0] + path[1];
                    MooCFI CFIObj = readerManager.parseCFI(CFIString);

                    currentSpine = CFIObj.spine;
                    CFIPath = CFIObj.CFI;
                    jumpByHighlightID = getHighlight.HILITE_ID;

                    jumpTo = true;
                    isJumpByPagination = true;
                    startReader();
                }

            } else {

                String[] path = getHighlight.MARK_CFI.split(",");
                String CFIString = path[0] + path[1];
                MooCFI CFIObj = readerManager.parseCFI(CFIString);

                // tempPaginationList covers only spines tempMinSpine through tempMaxSpine, both
                // inclusive. Inside that range a highlight that is not found causes no jump.
                // Outside it, the reader restarts at the highlight's spine.
                if (CFIObj.spine >= tempMinSpine
                        && CFIObj.spine <= tempMaxSpine) {
                    for (int i = 0; i < tempPaginationList.size(); i++) {
                        MooPagination getTemp = tempPaginationList.get(i);

                        if (getTemp.hasHighlight) {
                            for (MooCFI getCFI : getTemp.highlightCFIList) {
                                if (getCFI.CFI_ID
                                        .equals(getHighlight.HILITE_ID)) {
                                    int position = i;
                                    jumpByTempPaginationList(position);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    currentSpine = CFIObj.spine;
                    jumpByHighlightID = getHighlight.HILITE_ID;

                    jumpTo = true;
                    // Only layout 0 carries the CFI path and the pagination jump flag; other
                    // layouts restart with just the spine and highlight ID.
                    if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN){
                        isJumpByPagination = true;
                        CFIPath = CFIObj.CFI;
                    }
                    startReader();
                }
            }
        }
    }

    /**
     * if Layout modify, need reloading content.
     */
    private void reloadIfLayoutChanged() {
        Log.d("ReaderActivity", "reloadIfLayoutChanged: in");

        Boolean layoutUpdate = false;

        // Reset on every call so the field shows only whether this call changed the font size.
        fontSizeUpdate = false;

        Log.e("ReaderActivity", "readerinfo:" + readerManager.readerLayout + "/"
                + readerManager.readerLayoutChanged);

        // Pending values are copied into the applied ones before updateReaderInfo and startReader,
        // so the restart sees the new layout and font size.
        if (readerManager.readerLayout != readerManager.readerLayoutChanged) {
            readerManager.readerLayout = readerManager.readerLayoutChanged;
            layoutUpdate = true;
        }
        if (readerManager.readerFontSize != readerManager.readerFontSizeChanged) {
            readerManager.readerFontSize = readerManager.readerFontSizeChanged;
            fontSizeUpdate = true;
        }

        if (layoutUpdate || fontSizeUpdate) {
            readerManager.updateReaderInfo();
            startReader();
        }
    }

    /**
     * 設置書籤
     */
    private void bookmarkClick() {

        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
            // Scroll

            if (bookmarkVisible) {
                setBookmark(false);
                readerManager.deleteCurrentBookmark(currentBookmark.CFI_ID);
                removeBookmarkFromPositionListForScroll(currentBookmark.CFI_ID);
            } else {
                // The indicator and position list change only when the bookmark was actually
                // added.
                if (readerManager.addCurrentBookmark()) {
                    setBookmark(true);
                    addBookmarkToPositionListForScroll();
                }
            }
            // The DB is reloaded after the in-memory change, so the adapter shows current data.
            epubManager.loadBookmarkFromDB();
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();

        } else {

            if (useTempPagination && tempPaginationDone) {
                MooPagination getTemp = tempPaginationList.get(tempPage);

                if (getTemp.hasBookmark) {
                    setBookmark(false);
                    getTemp.hasBookmark = false;

                    // A page may hold several bookmarks; each one is deleted, and the list is
                    // reloaded from the DB after every delete.
                    for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                        readerManager.deleteCurrentBookmark(getCFI.CFI_ID);
                        epubManager.loadBookmarkFromDB();
                    }

                    // The removal is applied to the full pagination if it exists, otherwise to the
                    // pending temp removals.
                    if (paginationDone) {
                        for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                            removeBookmarkFromPaginationList(getCFI);
                        }
                    } else {
                        for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                            bookmarkTempRemove(getCFI);
                        }
                    }

                    // Clear only after both loops above have gone through every bookmark of this
                    // page; clearing earlier would leave them nothing to remove.
                    getTemp.bookmarkCFIList.clear();
                    tempPaginationList.set(tempPage, getTemp);
                } else {
                    if (readerManager.addCurrentBookmark()) {
                        epubManager.loadBookmarkFromDB();
                        getTemp.hasBookmark = true;

                        MooCFI currentCFI = readerManager
                                .getCurrentBookmarkCFI();
                        // Store the page's left column as the bookmark position, so
                        // appendBookmarkToPaginationList can match it; layout 0 matches on exact
                        // equality with leftColumnPosition.
                        currentCFI.position = getTemp.leftColumnPosition;
                        getTemp.bookmarkCFIList.add(currentCFI);
                        tempPaginationList.set(tempPage, getTemp);
                        setBookmark(true);

                        // The same split applies for adding: full pagination if done, otherwise
                        // the pending temp append.
                        if (paginationDone) {
                            appendBookmarkToPaginationList(currentCFI);
                        } else {
                            bookmarkTempAppend(currentCFI);
                        }
                    }
                }
            } else {

                // With no usable pagination, the click only refreshes the list.
                if (paginationDone) {
                    MooPagination getPagination = paginationList.get(currentPage);

                    if (getPagination.hasBookmark) {
                        getPagination.hasBookmark = false;
                        for (MooCFI getCFI : getPagination.bookmarkCFIList) {
                            readerManager.deleteCurrentBookmark(getCFI.CFI_ID);
                            epubManager.loadBookmarkFromDB();
                        }
                        getPagination.bookmarkCFIList.clear();
                        paginationList.set(currentPage, getPagination);

                        setBookmark(false);

                    } else {
                        if (readerManager.addCurrentBookmark()) {
                            epubManager.loadBookmarkFromDB();
                            getPagination.hasBookmark = true;
                            getPagination.bookmarkCFIList.add(readerManager
                                    .getCurrentBookmarkCFI());
                            paginationList.set(currentPage, getPagination);

                            setBookmark(true);
                        }
                    }
                }
            }

            // 更新書籤列表
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 加入書籤至位置列表
     */
    private void addBookmarkToPositionListForScroll() {
        MooCFI getCFI = new MooCFI();
        // Called only after addCurrentBookmark returned true, and takes the last CFIList entry as
        // the new bookmark's ID, so CFIList must not be empty here.
        getCFI.CFI_ID = readerManager.CFIList
                .get(readerManager.CFIList.size() - 1).localCFI;
        // Position is the vertical scroll offset at the moment of adding; checkBookmarkVisible
        // compares scroll offsets against it.
        getCFI.position = mWebView1.getScrollY();
        getCFI.spine = currentSpine;
        getCFI.title = MooBookItem.bookContentList.get(currentSpine).title;

        bookmarkPositionListForScroll.add(getCFI);
        currentBookmark = getCFI;
    }

    /**
     * 從位置陣列中移除書籤
     *
     * @param CFIID bookmark id
     */
    private void removeBookmarkFromPositionListForScroll(String CFIID) {
        for (MooCFI getCFI : bookmarkPositionListForScroll) {
            if (getCFI.CFI_ID.equals(CFIID)) {
                // Remove and then break at once: going on with the for-each after removing from
                // the same ArrayList would throw ConcurrentModificationException. Only the first
                // entry with this ID is removed.
                bookmarkPositionListForScroll.remove(getCFI);
                break;
            }
        }
    }

    /**
     * 檢查書籤元件是否出現,依據顯示時會更換書籤元件.
     *
     * @param position current webView position
     */
    private void checkBookmarkVisible(int position) {

        Boolean isBookmarkVisible = false;

        for (MooCFI getCFI : bookmarkPositionListForScroll) {
            // A bookmark counts as visible from one screen above its offset down to the offset
            // itself. With screenHeight 1920 and a bookmark at 5000, it shows for scroll offsets
            // 3080 to 5000. The first match wins; when none matches, currentBookmark keeps its old
            // value.
            if (position >= getCFI.position - screenHeight
                    && position <= getCFI.position) {
                isBookmarkVisible = true;
                currentBookmark = getCFI;
                bookmarkVisiblPosition = getCFI.position;
                break;
            }
        }

        setBookmark(isBookmarkVisible);

    }

    /**
     * 從分頁中移除書籤
     *
     * @param getRemoveBookmark bookmark to remove
     */
    private void removeBookmarkFromPaginationList(
            MooCFI getRemoveBookmark) {

        if (MooDefine.DEBUG)
            Log.d("ReaderActivity", "[Remove]" + getRemoveBookmark.CFI_ID);

        for (int i = 0; i < paginationList.size(); i++) {
            Boolean removeBookmark = false;
            MooPagination getPage = paginationList.get(i);

            if (getPage.hasBookmark) {
                for (MooCFI getCFI : getPage.bookmarkCFIList) {
                    if (getCFI.CFI_ID.equals(getRemoveBookmark.CFI_ID)) {
                        removeBookmark = true;
                    }
                }
            }

            // Any page holding this ID loses all its bookmarks, not just the matching one, and
            // every page with a match is cleared.
            if (removeBookmark) {
                getPage.hasBookmark = false;
                getPage.bookmarkCFIList.clear();
                paginationList.set(i, getPage);

            }
        }

        // 更新書籤列表
        ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                .getAdapter();
        aAdapter.notifyDataSetChanged();
    }

    /**
     * 將書籤加入至分頁列表
     *
     * @param getAppendBookmark bookmark to append
     */
    private void appendBookmarkToPaginationList(MooCFI getAppendBookmark) {
        // Only the first matching page gets the bookmark. With no match, or a layout other than 0
        // or 1, no page is changed, but the list is still refreshed.
        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination getPage = paginationList.get(i);

            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                if (getPage.leftSpine == getAppendBookmark.spine
                        && getPage.leftColumnPosition == getAppendBookmark.position) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(getAppendBookmark);
                    paginationList.set(i, getPage);

                    break;
                }
            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                // Layout 1 first tries a page whose right side starts the bookmark's spine (a
                // second web view or no left spine) for a bookmark at position 0. Otherwise the
                // left side matches either of its two columns: leftColumnPosition 4 accepts
                // positions 4 and 5.
                if (((getPage.secondWebView) || getPage.leftSpine == -1)
                        && getPage.rightSpine == getAppendBookmark.spine
                        && getAppendBookmark.position == 0) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(getAppendBookmark);
                    paginationList.set(i, getPage);
                    break;
                } else if (getPage.leftSpine == getAppendBookmark.spine
                        && (getAppendBookmark.position == getPage.leftColumnPosition || getAppendBookmark.position == getPage.leftColumnPosition + 1)) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(getAppendBookmark);
                    paginationList.set(i, getPage);
                    break;
                }
            }

        }

        // 更新書籤列表
        ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                .getAdapter();
        aAdapter.notifyDataSetChanged();
    }

    /**
     * Add bookmark to fixed layout pagination list by bookmark list.
     */
    private void appendBookmarkToFixedLayoutPaginationList() {
        MooBookItem updateBook = currentBook;
        for (MooBookmark getBookmark : MooBookItem.bookmarkList) {
            MooCFI CFI = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
            CFI.CFI_ID = getBookmark.BOOKMARK_ID;

            // No break: a bookmark is added to every page showing its spine in any slot. Pages are
            // not cleared first, so each call adds the entries again.
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);

                if (getPage.centerSpine == CFI.spine
                        || getPage.leftSpine == CFI.spine
                        || getPage.rightSpine == CFI.spine) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(CFI);
                    paginationList.set(i, getPage);
                }
            }
        }
    }

    private void appendBookmarkToFixedLayoutScroll() {
        // Rebuilt from scratch from MooBookItem.bookmarkList on every call.
        bookmarkPositionListForScroll.clear();

        MooBookItem updateBook = currentBook;
        
        for (MooBookmark getBookmark : MooBookItem.bookmarkList) {
            MooCFI CFI = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
            CFI.CFI_ID = getBookmark.BOOKMARK_ID;

            bookmarkPositionListForScroll.add(CFI);
        }

    }

    /**
     * 從書籤列表移除書籤
     *
     * @param getBookmark 欲移除的書籤
     */
    public void deleteBookmarkFromBookmarkList(MooBookmark getBookmark) {
        // The bookmark is deleted from storage first in every layout; the branches below only
        // update the in-memory lists.
        readerManager.deleteCurrentBookmark(getBookmark.BOOKMARK_ID);

        if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {

            removeBookmarkFromPositionListForScroll(getBookmark.BOOKMARK_ID);
            epubManager.loadBookmarkFromDB();

            // 更新書籤列表
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();

            // bookType 1 checks visibility by currentPage; other types check by scroll offset.
            if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                fixedLayout_checkBookmarkVisible(currentPage);
            } else {
                checkBookmarkVisible(mWebView1.getScrollY());
            }
        } else {

            if (useTempPagination) {

                if (getBookmark.LOCATOR_SPINE >= tempMinSpine
                        && getBookmark.LOCATOR_SPINE <= tempMaxSpine) {

                    for (int i = 0; i < tempPaginationList.size(); i++) {
                        MooPagination getTemp = tempPaginationList.get(i);

                        if (getTemp.hasBookmark) {
                            for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                                if (getCFI.CFI_ID
                                        .equals(getBookmark.BOOKMARK_ID)) {

                                    getTemp.bookmarkCFIList.remove(getCFI);

                                    // A page keeps hasBookmark while any bookmark remains on it.
                                    if (getTemp.bookmarkCFIList.size() == 0) {
                                        getTemp.hasBookmark = false;
                                        tempPaginationList.set(i, getTemp);

                                        // The bookmark indicator is cleared only when the emptied
                                        // page is the one shown, and only once its last bookmark
                                        // is gone.
                                        if (i == tempPage) {
                                            setBookmark(false);
                                        }
                                    }
                                    // stop iterating the list that was just modified
                                    break;
                                }
                            }
                        }
                    }
                }

                // The full list is updated without touching the indicator; the temp branch above
                // handles that.
                if (paginationDone) {

                    for (int i = 0; i < paginationList.size(); i++) {
                        MooPagination getPagination = paginationList.get(i);

                        if (getPagination.hasBookmark) {
                            for (MooCFI getCFI : getPagination.bookmarkCFIList) {
                                if (getCFI.CFI_ID
                                        .equals(getBookmark.BOOKMARK_ID)) {
                                    getPagination.bookmarkCFIList
                                            .remove(getCFI);
                                    if (getPagination.bookmarkCFIList.size() == 0) {
                                        getPagination.hasBookmark = false;
                                        paginationList.set(i, getPagination);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Pagination is still running, so the removal is queued. Only CFI_ID is filled
                    // in.
                    MooCFI aCFI = new MooCFI();
                    aCFI.CFI_ID = getBookmark.BOOKMARK_ID;
                    bookmarkTempRemove(aCFI);
                }

            } else {

                for (int i = 0; i < paginationList.size(); i++) {
                    MooPagination getPagination = paginationList.get(i);

                    if (getPagination.hasBookmark) {
                        for (MooCFI getCFI : getPagination.bookmarkCFIList) {
                            if (getCFI.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                                getPagination.bookmarkCFIList.remove(getCFI);
                                if (getPagination.bookmarkCFIList.size() == 0) {
                                    getPagination.hasBookmark = false;
                                    paginationList.set(i, getPagination);

                                    if (i == currentPage) {
                                        setBookmark(false);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

            }

            epubManager.loadBookmarkFromDB();

            // 更新書籤列表
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Behavior when bookmark update.
     *
     * @param readingID   reading ID of the book
     * @param spine       current spine
     * @param oldBookmark old bookmark ID
     * @param newBookmark new bookmark ID
     */
    public void updateBookmarkID(String readingID, int spine,
                                 String oldBookmark, String newBookmark) {

        // Updates for any other book are ignored.
        if (readingID.equals(currentBook.READING_ID)) {
            if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                // Scroll.

                for (int i = 0; i < bookmarkPositionListForScroll.size(); i++) {
                    MooCFI getCFI = bookmarkPositionListForScroll.get(i);
                    if (getCFI.CFI_ID.equals(oldBookmark)) {
                        getCFI.CFI_ID = newBookmark;
                        bookmarkPositionListForScroll.set(i, getCFI);
                        break;
                    }
                }

                epubManager.loadBookmarkFromDB();

                // 更新書籤列表
                ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                        .getAdapter();
                aAdapter.notifyDataSetChanged();

            } else {
                // Paginated.

                if (useTempPagination) {
                    // Unlike the scroll branch, every entry with the old ID is renamed, not just
                    // the first.
                    if (spine >= tempMinSpine && spine <= tempMaxSpine) {
                        for (MooPagination getTemp : tempPaginationList) {
                            if (getTemp.hasBookmark) {
                                for (int i = 0; i < getTemp.bookmarkCFIList
                                        .size(); i++) {
                                    MooCFI getCFI = getTemp.bookmarkCFIList
                                            .get(i);
                                    if (getCFI.CFI_ID.equals(oldBookmark)) {
                                        getCFI.CFI_ID = newBookmark;
                                        getTemp.bookmarkCFIList.set(i, getCFI);
                                    }
                                }
                            }
                        }
                    }

                    if (paginationDone) {
                        for (MooPagination getPagination : paginationList) {
                            // This path matches pages only by left or right spine. The path
                            // without temp pagination also checks centerSpine.
                            if (getPagination.rightSpine == spine
                                    || getPagination.leftSpine == spine) {
                                if (getPagination.hasBookmark) {
                                    for (int i = 0; i < getPagination.bookmarkCFIList
                                            .size(); i++) {
                                        MooCFI getCFI = getPagination.bookmarkCFIList
                                                .get(i);
                                        if (getCFI.CFI_ID.equals(oldBookmark)) {
                                            getCFI.CFI_ID = newBookmark;
                                            getPagination.bookmarkCFIList.set(i,
                                                    getCFI);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // While full pagination is not done, the ID is changed in
                        // bookmarkAppendList instead.
                        for (int i = 0; i < bookmarkAppendList.size(); i++) {
                            MooCFI getCFI = bookmarkAppendList.get(i);
                            if (getCFI.CFI_ID.equals(oldBookmark)) {
                                getCFI.CFI_ID = newBookmark;
                                bookmarkAppendList.set(i, getCFI);
                            }
                        }
                    }

                } else {
                    for (MooPagination getPagination : paginationList) {
                        if (getPagination.rightSpine == spine
                                || getPagination.leftSpine == spine
                                || getPagination.centerSpine == spine) {
                            if (getPagination.hasBookmark) {
                                for (int i = 0; i < getPagination.bookmarkCFIList
                                        .size(); i++) {
                                    MooCFI getCFI = getPagination.bookmarkCFIList
                                            .get(i);
                                    if (getCFI.CFI_ID.equals(oldBookmark)) {
                                        getCFI.CFI_ID = newBookmark;
                                        getPagination.bookmarkCFIList
                                                .set(i, getCFI);
                                    }
                                }
                            }
                        }
                    }
                }

                epubManager.loadBookmarkFromDB();

                // 更新書籤列表
                ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                        .getAdapter();
                aAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing unless readingID is the open book. Renames the highlight from oldID to newID in
     * every pagination list that may hold it, then in the visible pages and the list view.
     */
    public void updateHighlightID(String readingID, int spine, String oldID, String newID){
        if (readingID.equals(currentBook.READING_ID)){

            if (useTempPagination) {
                //修改tempPaginationList內的highlight ID
                if (spine >= tempMinSpine && spine <= tempMaxSpine) {
                    for (MooPagination getTemp : tempPaginationList) {
                        if (getTemp.hasHighlight) {
                            for (int i = 0; i < getTemp.highlightCFIList.size(); i++) {
                                MooCFI getCFI = getTemp.highlightCFIList.get(i);
                                if (getCFI.CFI_ID.equals(oldID)) {
                                    getCFI.CFI_ID = newID;
                                    getTemp.highlightCFIList.set(i, getCFI);
                                }
                            }
                        }
                    }
                }

                // Once the full pagination exists it also holds the highlight, so it is renamed
                // there too. Before that, the highlight is still in the pending append queue and
                // is renamed there.
                if (paginationDone){
                    for (MooPagination getPage : paginationList) {
                        // A page can show two spines, so it matches if either side is the spine.
                        if (getPage.rightSpine == spine|| getPage.leftSpine == spine) {
                            if (getPage.hasHighlight) {
                                for (int i = 0; i < getPage.highlightCFIList.size(); i++) {
                                    MooCFI getCFI = getPage.highlightCFIList.get(i);
                                    if (getCFI.CFI_ID.equals(oldID)) {
                                        getCFI.CFI_ID = newID;
                                        getPage.highlightCFIList.set(i, getCFI);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //修改highlightAppendList
                    for (int i = 0; i < highlightAppendList.size(); i++) {
                        MooCFI getCFI = highlightAppendList.get(i);
                        if (getCFI.CFI_ID.equals(oldID)) {
                            getCFI.CFI_ID = newID;
                            highlightAppendList.set(i, getCFI);
                        }
                    }
                }
            } else {
                //修改paginationlist highlight
                for (MooPagination getPage : paginationList) {
                    if (getPage.rightSpine == spine|| getPage.leftSpine == spine) {
                        if (getPage.hasHighlight) {
                            for (int i = 0; i < getPage.highlightCFIList.size(); i++) {
                                MooCFI getCFI = getPage.highlightCFIList.get(i);
                                if (getCFI.CFI_ID.equals(oldID)) {
                                    getCFI.CFI_ID = newID;
                                    getPage.highlightCFIList.set(i, getCFI);
                                }
                            }
                        }
                    }
                }
            }
            //修改畫面highlight
            if (spine == currentSpine){
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity","ChangeI:"+oldID+"-->"+newID);
                }
                mWebView1.loadUrl("javascript:mooHighLight.renameSpanId('"+oldID+"','"+newID+"')");
                mWebView2.loadUrl("javascript:mooHighLight.renameSpanId('"+oldID+"','"+newID+"')");
            }

            //ReLoad DB
            epubManager.loadHighlightFromDB();
            //將highlight資料整理到ListView Group用來更新View
            epubManager.loadHightlightInGroup();
            //更新highlight ListView
            ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
            update.notifyDataSetChanged();
        }
    }



    private void startHighlight(){

        // Background pagination is stopped while the user selects text, and only when it has not
        // already finished.
        if (!paginationDone){
            forceStopPagination = true;
        }
        isHighlighting = true;
        currentHighlight = new MooHighLights();
        // 目前章節 column 數
        int column_count = 0;
        if (useTempPagination){
            // With temp pagination the count comes from the per-spine column list. If a spine
            // appears more than once, the last entry wins; if none matches, the count stays 0.
            for (MooColumnCount getColumn : tempColumnList){
                if (getColumn.spine == currentSpine) {
                    column_count = getColumn.columnCount;
                }
            }
        }else{
            // With full pagination the column count is the number of matching pages. Layout 0
            // counts pages whose left spine is the current spine; layout 1 also counts pages where
            // it is on the right. Any other layout leaves the count at 0, so the delay is 50 ms.
            for (int i = 0 ; i <= paginationList.size() - 1 ; i++) {
                MooPagination getPage = paginationList.get(i);
                if(readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    if (getPage.leftSpine == currentSpine){
                        column_count +=1;
                    }
                }else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN){
                    if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine){
                        column_count +=1;
                    }
                }
            }
        }

        // 依 column 數決定延遲時間
        if (column_count >= 20){
            if (column_count >= 100){
                highlightDelayTime = 200;
            }else{
                highlightDelayTime = 100;
            }
        }else{
            highlightDelayTime = 50;
        }
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Highlight Delay] " + highlightDelayTime + " / " +column_count);
        }

        MooCFI currentCFI = new MooCFI() ;
        MooCFI nextCFI = new MooCFI() ;
        // Empty CFI lists leave a default MooCFI in place, so the script still receives both
        // arguments.
        if (readerManager.CFIList.size() >0){
            currentCFI = readerManager.CFIList.get(readerManager.CFIList.size() -1);
        }
        if (readerManager.nextCFIList.size() > 0) {
            nextCFI = readerManager.nextCFIList.get(readerManager.nextCFIList.size() -1);
        }

        // Each node is wrapped in single quotes so it reaches the script as a string literal.
        String startNode = "'"+ currentCFI.parentCFI + "'";
        String endNode = "'"+ nextCFI.CFI + "'";
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Start] " + startNode + " [END] " + endNode);
        }

        if (webViewFocus == 1){
            mWebView1.loadUrl("javascript:mooHighLight.androidStartHighlight("+ startNode + "," + endNode + "," + currentX+","+currentY+");");
        }else if (webViewFocus == 2){
            // The second WebView gets the literal string 'null' for both nodes; only the first
            // WebView passes real start and end nodes.
            mWebView2.loadUrl("javascript:mooHighLight.androidStartHighlight('null','null',"+currentX+","+currentY+");");
        }

        TimerTask task = new TimerTask() {
            public void run(){
                // Timer runs its task on its own background thread, and WebView calls must be made
                // on the UI thread, so each tick is posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (checkHighlightPositionEnable()){
                            if (webViewFocus == 1){
                                mWebView1.loadUrl("javascript:mooHighLight.androidMoveSelection(" + currentX+","+currentY+")");
                            }else if (webViewFocus == 2){
                                mWebView2.loadUrl("javascript:mooHighLight.androidMoveSelection("+currentX+","+currentY+")");
                            }
                        }
                    }
                });
            }

        };
        highlightTimer = new Timer();
        // Fixed-delay schedule starting at once: every highlightDelayTime ms the selection is
        // moved to the latest currentX/currentY, so touch updates between ticks are picked up
        // without restarting the timer.
        highlightTimer.schedule(task,0,highlightDelayTime);
    }

    private void continueHighlight(){

        if (checkHighlightPositionEnable()){
            if (webViewFocus == 1){
                mWebView1.loadUrl("javascript:mooHighLight.androidContinueHighlight(" + currentX+","+currentY+")");
            }else if (webViewFocus == 2){
                mWebView2.loadUrl("javascript:mooHighLight.androidContinueHighlight("+currentX+","+currentY+")");
            }
        }
    }

    // 檢查current x 是否在可畫線的區域
    private boolean checkHighlightPositionEnable(){
        boolean returnValue = true;
        int gap = readerManager.readerColumnGap ;
        // X must lie strictly inside the column gap on both sides. With gap 40 and screenWidthJS
        // 1080, only x from 41 to 1039 is accepted; anything else skips the move or continue call.
        if (currentX <= gap || currentX >= ( MooReaderManager.screenWidthJS - gap )){
            returnValue = false;
        }

        return returnValue;
    }

    private void addHighlight(){

        currentHighlight.USER_ID = MooUserManager.UserId;
        currentHighlight.BOOK_ID = currentBook.BookID;
        currentHighlight.READING_ID = currentBook.READING_ID;

        readerManager.addCurrentHighlight(currentHighlight);
        //ReLoad DB
        epubManager.loadHighlightFromDB();
        //將highlight資料整理到ListView Group用來更新View
        epubManager.loadHightlightInGroup();
        MooCFI highlightCFI;
        // Layout 2 keeps no per-page highlight data; only the DB and the highlight list are
        // updated.
        if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
            highlightCFI = new MooCFI();
            highlightCFI.CFI = currentHighlight.MARK_CFI;
            highlightCFI.CFI_ID = currentHighlight.HILITE_ID;
            highlightCFI.spine = currentSpine;

            // Under temp pagination, tempPage must index tempPaginationList. The highlight is
            // copied into the full list at once if pagination has finished; otherwise it is queued
            // in highlightAppendList.
            if (useTempPagination) {
                MooPagination getTemp = tempPaginationList.get(tempPage);
                getTemp.hasHighlight = true;

                // The highlight's position is the left column of the page it was made on.
                // appendHightlightToPaginationList later matches on this value.
                highlightCFI.position = getTemp.leftColumnPosition;
                getTemp.highlightCFIList.add(highlightCFI);
                tempPaginationList.set(tempPage, getTemp);

                // 利用paginationDone 來判斷要如何更新paginationlist
                if (paginationDone) {
                    appendHightlightToPaginationList(highlightCFI);
                } else {
                    highlightAppendList.add(highlightCFI);
                }
            } else {
                MooPagination getPage = paginationList.get(currentPage);
                getPage.hasHighlight = true;

                highlightCFI.position = getPage.leftColumnPosition;
                getPage.highlightCFIList.add(highlightCFI);
                paginationList.set(currentPage, getPage);
            }
        }

        for (MooCFI getCFI : highlightAppendList) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity","[Highlight Append List]" + getCFI.CFI_ID + "/" + getCFI.position);
            }
        }
        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();

        continuePaginationIfNeed();
    }

    public void removeHighlight(MooHighLights highlight){

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Remove Highlight " + highlight.HILITE_ID);
        }
        readerManager.deleteCurrentHighlight(highlight);

        // MARK_CFI must contain at least one comma. The first two comma-separated parts are joined
        // and parsed to find the spine; for example "P,S,E" parses "PS".
        String[] path = highlight.MARK_CFI.split(",");
        MooCFI highlightCFIOBJ = readerManager.parseCFI(path[0] + path[1]);

        // 如果正在顯示這個spine,也需要移除畫面上的畫線
        if (highlightCFIOBJ.spine == currentSpine) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity","Remove Highlight" + highlight.HILITE_ID);
            }
            mWebView1.loadUrl("javascript:mooHighLight.removeSpanById('" + highlight.HILITE_ID + "')");
            // The second WebView is only updated when it is visible.
            if (mWebView2.getVisibility() == View.VISIBLE) {
                mWebView2.loadUrl("javascript:mooHighLight.removeSpanById('" + highlight.HILITE_ID + "')");
            }
        }

        //ReLoad DB
        epubManager.loadHighlightFromDB();
        //將highlight資料整理到ListView Group用來更新View
        epubManager.loadHightlightInGroup();
        //更新目錄的畫線資料
        MooBookItem.highlightCFIList = epubManager.highlightCFIList;
        //更新highlight ListView
        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();

    }

    // paginationDone 後動態更新 PaginationList
    private void appendHightlightToPaginationList(MooCFI highlightAppend){
        for (int i = 0 ; i< paginationList.size() ; i++) {
            MooPagination getPage = paginationList.get(i);
            // Single-column layout 0: the page must have the same left spine and exactly the same
            // column position.
            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN && getPage.leftSpine == highlightAppend.spine && getPage.leftColumnPosition == highlightAppend.position) {
                getPage.hasHighlight = true;
                getPage.highlightCFIList.add(highlightAppend);
                paginationList.set(i, getPage);
                break;
            }
            if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {

                // Two-column layout 1: position 0 of a spine belongs to the page that starts that
                // spine on the right, either in the second WebView or with no left spine (-1).
                if((getPage.secondWebView || getPage.leftSpine == -1) && getPage.rightSpine == highlightAppend.spine && highlightAppend.position == 0){
                    getPage.hasHighlight = true;
                    getPage.highlightCFIList.add(highlightAppend);
                    paginationList.set(i, getPage);
                    break;
                }
                // Otherwise a page holds its left column and the one after it. For example,
                // leftColumnPosition 4 covers positions 4 and 5.
                if (getPage.leftSpine == highlightAppend.spine && (highlightAppend.position == getPage.leftColumnPosition || highlightAppend.position == (getPage.leftColumnPosition + 1))) {
                    getPage.hasHighlight = true;
                    getPage.highlightCFIList.add(highlightAppend);
                    paginationList.set(i, getPage);
                    break;
                }
            }
        }

        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();
    }

    // 暫存刪除的書籤; 若在暫存新增清單中則直接移除
    private void bookmarkTempRemove(MooCFI bookmark){
        Boolean removeFromAppendList = false;
        MooCFI removeCFI = null;

        for (MooCFI getBookmarkCFI : bookmarkAppendList){
            if (getBookmarkCFI.CFI_ID.equals(bookmark.CFI_ID)){
                removeFromAppendList = true;
                removeCFI = getBookmarkCFI;
                break;
            }
        }
        if (removeFromAppendList){
            bookmarkAppendList.remove(removeCFI);
        }else{
            bookmarkRemoveList.add(bookmark);
        }
    }

    /**
     * Mirror of bookmarkTempRemove: re-adding a bookmark that is pending removal cancels that
     * removal instead. The append list is not checked, so appending the same ID twice stores it
     * twice.
     */
    private void bookmarkTempAppend(MooCFI bookmark){

        Boolean removeFromRemoveList = false;
        MooCFI removeCFI = null;

        for (MooCFI getBookmarkCFI : bookmarkRemoveList){
            if (getBookmarkCFI.CFI_ID.equals(bookmark.CFI_ID)){
                removeFromRemoveList = true;
                removeCFI = getBookmarkCFI;
                break;
            }
        }
        if (removeFromRemoveList){
            bookmarkRemoveList.remove(removeCFI);
        }else{
            bookmarkAppendList.add(bookmark);
        }
    }

    private void highlightTempAppend(MooCFI highlight){

    }

    private void highlightTempRemove(MooCFI highlight){

    }

    private void showTooltip(){

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Tooltip Position]" + highlightNodePosition);
        }
        // The screen is split into fifths. x < 2*gap is the left zone, 2*gap < x < 3*gap is the
        // centre, and everything else, including x exactly 2*gap, is the right zone. For example,
        // width 1080 gives gap 216: left below 432, centre 433 to 647.
        int gap = screenWidth / 5;

        ImageView toolbarArrowUp    = (ImageView) findViewById(R.id.imageView_tooltip_up);
        ImageView toolbarArrowUpLeft    = (ImageView) findViewById(R.id.imageView_tooltip_up_left);
        ImageView toolbarArrowUpRight    = (ImageView) findViewById(R.id.imageView_tooltip_up_right);
        ImageView toolbarArrowDown  = (ImageView) findViewById(R.id.imageView_tooltip_down);
        ImageView toolbarArrowDownLeft  = (ImageView) findViewById(R.id.imageView_tooltip_down_left);
        ImageView toolbarArrowDownRight  = (ImageView) findViewById(R.id.imageView_tooltip_down_right);

        // All arrows are hidden first so that exactly one arrow is shown for node position 0 or 1.
        // Any other value leaves the tooltip where it was with no arrow.
        toolbarArrowUp.setVisibility(View.INVISIBLE);
        toolbarArrowUpLeft.setVisibility(View.INVISIBLE);
        toolbarArrowUpRight.setVisibility(View.INVISIBLE);
        toolbarArrowDown.setVisibility(View.INVISIBLE);
        toolbarArrowDownLeft.setVisibility(View.INVISIBLE);
        toolbarArrowDownRight.setVisibility(View.INVISIBLE);

        if(highlightNodePosition == 1){
            int tool_x,tool_y;
            //向上
            if ((currentY - tooltipHeight - 100) < 0){
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity","[Up]");
                }
                if(currentX < (gap * 2)){
                    toolbarArrowUpLeft.setVisibility(View.VISIBLE);
                    // In the left zone the tooltip's left edge is a quarter of its width left of
                    // x; for example, x 200 and width 400 give 100. If that falls under 10 or past
                    // screenWidth - 50 on the right, it snaps to 10.
                    tool_x = currentX - (tooltipWidth / 4 );
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY + (tooltipHeight / 2);
                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowUp.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY + (tooltipHeight / 2);
                }else{
                    toolbarArrowUpRight.setVisibility(View.VISIBLE);
                    // In the right zone the tooltip ends a quarter of its width right of x. The
                    // fallback offset from the right edge is 100 in the up-arrow branches and 10
                    // in the down-arrow branches.
                    tool_x = currentX - tooltipWidth + (tooltipWidth/4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 100;
                    }
                    tool_y = currentY + (tooltipHeight / 2);
                }

            }else{
                if(currentX < (gap * 2)){
                    toolbarArrowDownLeft.setVisibility(View.VISIBLE);
                    tool_x = currentX - (tooltipWidth / 4 ) ;
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY - tooltipHeight;
                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowDown.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY - tooltipHeight;
                }else{
                    toolbarArrowDownRight.setVisibility(View.VISIBLE);
                    tool_x = currentX - tooltipWidth + (tooltipWidth / 4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 10;
                    }
                    tool_y = currentY - tooltipHeight;
                }
            }
            // The cast requires the tooltip to sit in a RelativeLayout; its position is set
            // through the top and left margins.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
            params.setMargins(tool_x,tool_y,0,0);
            tooltip.setLayoutParams(params);
            tooltip.setVisibility(View.VISIBLE);
        }else if(highlightNodePosition == 0){
            int tool_x,tool_y;

            //向下
            if ((currentY + tooltipHeight) > screenHeight){
                if(currentX < (gap * 2)){
                    toolbarArrowDownLeft.setVisibility(View.VISIBLE);
                    tool_x = currentX - (tooltipWidth / 4 ) ;
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY - tooltipHeight - 100;

                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowDown.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY - tooltipHeight - 100;
                }else{
                    toolbarArrowDownRight.setVisibility(View.VISIBLE);
                    tool_x = currentX - tooltipWidth + (tooltipWidth / 4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 10;
                    }
                    tool_y = currentY - tooltipHeight - 100;
                }
            }else{
                if(currentX < (gap * 2)){
                    toolbarArrowUpLeft.setVisibility(View.VISIBLE);
                    tool_x = currentX - (tooltipWidth / 4 );
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY + 20;
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity","Position"+tool_x+"/"+screenWidth+"/"+(tool_x + tooltipWidth));
                    }

                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowUp.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY + 20;
                }else{
                    toolbarArrowUpRight.setVisibility(View.VISIBLE);
                    tool_x = currentX - tooltipWidth + (tooltipWidth / 4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 100;
                    }
                    tool_y = currentY + 20;
                }
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
            params.setMargins(tool_x,tool_y,0,0);
            tooltip.setLayoutParams(params);
            tooltip.setVisibility(View.VISIBLE);
        }
    }

    // 使server與local資料同步
    public void updateUserHighlight(){
        //ReLoad DB
        epubManager.loadHighlightFromDB();
        //將highlight資料整理到ListView Group用來更新View
        epubManager.loadHightlightInGroup();

        //更新highlight ListView
        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","此書劃線註記已與Server同步");
        }
    }

    // 使server與local資料同步
    public void updateUserBookmark(){
        //ReLoad DB
        epubManager.loadBookmarkFromDB();
        //更新書籤ListView
        ListViewBookmarkAdapter updateAdapterList    = (ListViewBookmarkAdapter) mListViewBookmark.getAdapter();

        updateAdapterList.notifyDataSetChanged();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","此書書籤已與Server同步");
        }

        checkNavPointExist();
    }


    private void ______OnClickListener_____() {}

    /**
     * Wires the scribble toolbar. The layout params must be captured before getImageViewState
     * runs, because it calls changeScribbleSize, which writes into them.
     */
    private void setSeribblesLayout() {
        Button mCheckButton = (Button) findViewById(R.id.button_scribbles_check);
        Button mUndoarrowButton = (Button) findViewById(R.id.button_scribbles_undoarrow);

        mStateButton = (ImageView) findViewById(R.id.button_scribbles_state);
        mCircleImageView = (CircleImageView) findViewById(R.id.button_scribbles_transparency);
        Button mClearButton = (Button) findViewById(R.id.button_scribbles_clear);

        mCheckButton.setOnClickListener(scribblesBtoonClick);
        mUndoarrowButton.setOnClickListener(scribblesBtoonClick);

        iv_params_b = mStateButton.getLayoutParams();
        iv_params_c = mCircleImageView.getLayoutParams();

        mClearButton.setOnClickListener(scribblesBtoonClick);

        getImageViewState();

        mStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScribblesChangeStateLayout();
            }
        });

    }

    /**
     * Returns an oval drawable with no color set. The caller sets its paint color and alpha.
     */
    private ShapeDrawable dymanticShap() {
        ShapeDrawable footerBackground = new ShapeDrawable();
        new OvalShape();
        footerBackground.setShape(new OvalShape());
        return footerBackground;
    }

    /**
     * Opens the bottom-sheet dialog for pen color, transparency and thickness. currentViewPage
     * must already hold a page containing webView_fixed_layout_pager, or the WebView lookups fail.
     */
    private void setScribblesChangeStateLayout() {
        Dialog dialog = new Dialog(this, R.style.myDialogTheme);

        dialog.setContentView(R.layout.scribbleschangestate_layout);
        Window dialogWindow = dialog.getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();

        // The dialog is full width and 32% of the display height. For example, on a 1920 px tall
        // display the height is (int)(1920 * 0.32) = 614 px.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //設置寬度
        lp.height = (int) (d.getHeight() * 0.32); //設置高度
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        TextView color = (TextView) dialog.findViewById(R.id.colortextview);
        TextView transprent = (TextView) dialog.findViewById(R.id.transparenttextview);
        TextView thickness = (TextView) dialog.findViewById(R.id.thicknesstextview);
        final TextView transprent_extent = (TextView) dialog.findViewById(R.id.transparent_extent_textview);
        final TextView thickness_extent = (TextView) dialog.findViewById(R.id.thickness_extent_textview);
        SeekBar transparentseekbar = (SeekBar) dialog.findViewById(R.id.transparentseekbar);
        SeekBar thicknessseekbar = (SeekBar) dialog.findViewById(R.id.thicknessseekbar);

        ImageView yellowImageView = (ImageView) dialog.findViewById(R.id.yello_imageView);
        ImageView redImageView = (ImageView) dialog.findViewById(R.id.red_imageView);
        ImageView greenImageView = (ImageView) dialog.findViewById(R.id.green_imageView);
        ImageView purpleImageView = (ImageView) dialog.findViewById(R.id.purple_imageView);
        selectYellow = (ImageView) dialog.findViewById(R.id.select_yellow);
        selectRed = (ImageView) dialog.findViewById(R.id.select_red);
        selectGreen = (ImageView) dialog.findViewById(R.id.select_green);
        selectPurple = (ImageView) dialog.findViewById(R.id.select_purple);

        //init
        selectYellow.setVisibility(View.GONE);
        selectRed.setVisibility(View.GONE);
        selectGreen.setVisibility(View.GONE);
        selectPurple.setVisibility(View.GONE);

        int selectColor = MooSharedPreferences.getScribbleColor(context);
        switch(selectColor){
            case 0:
                selectYellow.setVisibility(View.VISIBLE);
                break;
            case 1:
                selectRed.setVisibility(View.VISIBLE);
                break;
            case 2:
                selectGreen.setVisibility(View.VISIBLE);
                break;
            case 3:
                selectPurple.setVisibility(View.VISIBLE);
                break;
        }

        yellowImageView.setOnClickListener(colorChangeListener);
        redImageView.setOnClickListener(colorChangeListener);
        greenImageView.setOnClickListener(colorChangeListener);
        purpleImageView.setOnClickListener(colorChangeListener);

        //Global Settings
        color.setText("顏色");
        color.setTextColor(Color.BLACK);
        color.setTextSize(16);
        color.setGravity(Gravity.CENTER);
        transprent.setText("透明");
        transprent.setTextColor(Color.BLACK);
        transprent.setTextSize(16);
        transprent.setGravity(Gravity.CENTER);
        transprent_extent.setTextColor(Color.BLACK);
        transprent_extent.setTextSize(16);
        transprent_extent.setGravity(Gravity.CENTER);
        thickness.setText("粗細");
        thickness.setTextColor(Color.BLACK);
        thickness.setTextSize(16);
        thickness.setGravity(Gravity.CENTER);
        thickness_extent.setTextColor(Color.BLACK);
        thickness_extent.setTextSize(16);
        thickness_extent.setGravity(Gravity.CENTER);

        transparentseekbar.setMax(100);


        WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);

        // An empty stored transparency means it was never set, so the dialog shows the 50%
        // default. Otherwise the stored string must be an integer, or Integer.parseInt throws
        // NumberFormatException.
        if (MooSharedPreferences.getScribbleTransparency(context).equals("")) {
            transparentseekbar.setProgress(25);
            transprent_extent.setText("50%");
            mStateButton.getBackground().setAlpha(55);
        } else {
            String transparent = MooSharedPreferences.getScribbleTransparency(context);
            int seekProgress = Integer.parseInt(transparent);
            // The stored value falls into one of four buckets: up to 24 is 25%, 25–49 is 50%,
            // 50–74 is 75%, and 75–100 is 100%. Each bucket sets the button alpha (25, 55, 155,
            // 255 out of 255) and the cursor alpha (0.25, 0.5, 0.75, 1). A value above 100 matches
            // no branch and changes nothing. setCursorColor also persists R, G, B and A, so
            // opening the dialog rewrites the stored color.
            if (seekProgress <= 24) {
                transprent_extent.setText("25%");
                mStateButton.getBackground().setAlpha(25);
                transparentseekbar.setProgress(25);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.25);
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                transprent_extent.setText("50%");
                mStateButton.getBackground().setAlpha(55);
                transparentseekbar.setProgress(50);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.5);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                mStateButton.getBackground().setAlpha(155);
                transparentseekbar.setProgress(75);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.75);
                transprent_extent.setText("75%");
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                transprent_extent.setText("100%");
                mStateButton.getBackground().setAlpha(255);
                transparentseekbar.setProgress(100);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 1);
            }

        }

        // Each change snaps the bar to its bucket's position. Because SeekBar reports programmatic
        // setProgress calls to this same listener, the snap re-enters onProgressChanged; the loop
        // ends once the progress no longer changes. The saved strings "24", "25", "50" and "100"
        // each land in the matching bucket when read back above. For example, "50" reopens as 75%.
        transparentseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int seekProgress = seekBar.getProgress();
                WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);

                if (seekProgress <= 24) {
                    seekBar.setProgress(0);
                    transprent_extent.setText("25%");
                    mStateButton.getBackground().setAlpha(25);
                    MooSharedPreferences.saveScribbleTransparency(context, "24");
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.25);
                } else if (seekProgress > 25 && seekProgress <= 49) {
                    seekBar.setProgress(25);
                    transprent_extent.setText("50%");
                    mStateButton.getBackground().setAlpha(55);
                    MooSharedPreferences.saveScribbleTransparency(context, "25");
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.5);
                } else if (seekProgress > 50 && seekProgress <= 74) {
                    seekBar.setProgress(75);
                    transprent_extent.setText("75%");
                    mStateButton.getBackground().setAlpha(155);
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.75);
                    MooSharedPreferences.saveScribbleTransparency(context, "50");
                } else if (seekProgress > 75 && seekProgress <= 100) {
                    seekBar.setProgress(100);
                    transprent_extent.setText("100%");
                    mStateButton.getBackground().setAlpha(255);
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 1);
                    MooSharedPreferences.saveScribbleTransparency(context, "100");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        thicknessseekbar.setMax(100);

        // Thickness uses the same bucket scheme. The labels 8, 12, 16 and 20 pair with stroke
        // widths of 2, 3, 4 and 5 dp. The width is converted to pixels before it is handed to the
        // page script, so strokes look the same across screen densities.
        if (MooSharedPreferences.getScribbleSize(context).equals("")) {
            thicknessseekbar.setProgress(25);
            thickness_extent.setText("12");
            /*轉換dp pixel*/
            Float px = convertDpToPixel(3, this);
            // The float becomes a quoted string in the script call. For example, at density 2.0, 3
            // dp becomes "6.0".
            mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
        } else {
            String size = MooSharedPreferences.getScribbleSize(context);
            int seekProgress = Integer.parseInt(size);
            Log.d("ReaderActivity", "setScribblesChangeStateLayout: " + seekProgress);
            Float px;
            if (seekProgress <= 24) {
                thickness_extent.setText("8");
                thicknessseekbar.setProgress(25);
                px = convertDpToPixel(2, this);
                mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                thickness_extent.setText("12");
                px = convertDpToPixel(3, this);
                mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                thicknessseekbar.setProgress(50);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                thickness_extent.setText("16");
                px = convertDpToPixel(4, this);
                MooSharedPreferences.saveScribbleSize(context, "50");
                thicknessseekbar.setProgress(75);
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                thickness_extent.setText("20");
                px = convertDpToPixel(5, this);
                thicknessseekbar.setProgress(100);
                mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
            }
        }
        // Besides setting the stroke width, each bucket resizes the toolbar preview to 24, 48, 64
        // or 80 px. It then saves the bucket string that restores the same label on reopen.
        thicknessseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int seekProgress = seekBar.getProgress();
                WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);
                if (seekProgress <= 24) {
                    seekBar.setProgress(0);
                    thickness_extent.setText("8");
                    changeScribbleSize(24);
                    Float px = convertDpToPixel(2, ReaderActivity.this);
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                    MooSharedPreferences.saveScribbleSize(context, "24");
                } else if (seekProgress > 25 && seekProgress <= 49) {
                    seekBar.setProgress(25);
                    thickness_extent.setText("12");
                    changeScribbleSize(48);
                    Float px = convertDpToPixel(3, ReaderActivity.this);
                    MooSharedPreferences.saveScribbleSize(context, "25");
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                } else if (seekProgress > 50 && seekProgress <= 74) {
                    seekBar.setProgress(75);
                    thickness_extent.setText("16");
                    changeScribbleSize(64);
                    Float px = convertDpToPixel(4, ReaderActivity.this);
                    MooSharedPreferences.saveScribbleSize(context, "50");
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                } else if (seekProgress > 75 && seekProgress <= 100) {
                    seekBar.setProgress(100);
                    thickness_extent.setText("20");
                    changeScribbleSize(80);
                    Float px = convertDpToPixel(5, ReaderActivity.this);
                    MooSharedPreferences.saveScribbleSize(context, "100");
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.show();

    }

    /*轉換dp pixel*/
    public static float convertDpToPixel(float dp, Context context) {
        return dp * getDensity(context);
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Makes both preview views a square of the given size in pixels. setLayoutParams is called so
     * the new size takes effect in layout.
     */
    private void changeScribbleSize(int size) {
        iv_params_b.height = size;
        iv_params_b.width = size;
        iv_params_c.height = size;
        iv_params_c.width = size;
        mStateButton.setLayoutParams(iv_params_b);
        mCircleImageView.setLayoutParams(iv_params_c);
    }

    /**
     * Restores the toolbar preview from stored settings. An empty size defaults to a 48 px square.
     * Otherwise the stored bucket string is used directly as the pixel size, so "25" gives a 25 px
     * preview.
     */
    private void getImageViewState() {
        if (MooSharedPreferences.getScribbleSize(context).equals("")) {
            changeScribbleSize(48);
        } else {
            changeScribbleSize(Integer.parseInt(MooSharedPreferences.getScribbleSize(context)));
        }

        int state = MooSharedPreferences.getScribbleColor(context);
        ShapeDrawable sw = dymanticShap();
        int pixel;

        // Only indices 0–3 give the button a colored oval. For any other index the background is
        // left as it was, and the alpha step below then applies to that background.
        switch (state) {
            case 0:
                pixel = getResources().getColor(R.color.scribbles_color_yellow);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;

            case 1:
                pixel = getResources().getColor(R.color.scribbles_color_red);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;

            case 2:
                pixel = getResources().getColor(R.color.scribbles_color_green);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;

            case 3:
                pixel = getResources().getColor(R.color.scribbles_color_purple);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;
        }

        // Uses the same alpha buckets as the dialog. An empty value falls back to alpha 55, the
        // 50% default.
        if (MooSharedPreferences.getScribbleTransparency(context).equals("")) {
            mStateButton.getBackground().setAlpha(55);
        } else {
            String transparent = MooSharedPreferences.getScribbleTransparency(context);
            int seekProgress = Integer.parseInt(transparent);
            if (seekProgress <= 24) {
                mStateButton.getBackground().setAlpha(25);
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                mStateButton.getBackground().setAlpha(55);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                mStateButton.getBackground().setAlpha(155);
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                mStateButton.getBackground().setAlpha(255);
            }
        }

        if (MooSharedPreferences.getScribbleSize(context).equals("")) {
            Float px = convertDpToPixel(3, this);
        } else {
            String size = MooSharedPreferences.getScribbleSize(context);
            int seekProgress = Integer.parseInt(size);
            Log.d("ReaderActivity", "setScribblesChangeStateLayout: " + seekProgress);
            Float px;
            if (seekProgress <= 24) {
                px = convertDpToPixel(2, this);
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                px = convertDpToPixel(3, this);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                px = convertDpToPixel(4, this);
                MooSharedPreferences.saveScribbleSize(context, "50");
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                px = convertDpToPixel(5, this);
            }
        }
    }

    /**
     * Persists the color before injecting it, so the stored values match what the page receives.
     * The page gets a CSS rgba string. For example, 233, 219, 129, 0.5 becomes
     * "rgba(233,219,129,0.5)". An int alpha of 1 is widened to double and prints as "1.0".
     */
    private void setCursorColor(WebView webView, int R, int G, int B, double A) {
        // Save to SharePreference
        setSharedPreferences(R, G, B, A);

        webView.loadUrl("javascript:setCursorColor('rgba(" + R + "," + G + "," + B + "," + A + ")');");
    }

    /**
     * Writes R, G, B and A, then reads them back into the fields. A is stored as a string via
     * String.valueOf and parsed back with Double.parseDouble.
     */
    private void setSharedPreferences(int R, int G, int B, double A) {
        MooSharedPreferences.saveScribble_R(context, R);
        MooSharedPreferences.saveScribble_G(context, G);
        MooSharedPreferences.saveScribble_B(context, B);
        MooSharedPreferences.saveScribble_A(context, String.valueOf(A));
        Scribble_R = MooSharedPreferences.getScribble_R(context);
        Scribble_G = MooSharedPreferences.getScribble_G(context);
        Scribble_B = MooSharedPreferences.getScribble_B(context);
        Scribble_A = Double.parseDouble(MooSharedPreferences.getScribble_A(context));
    }

    /**
     * A stored red of 0 is taken to mean no color was ever saved. The cursor then gets the default
     * 233, 219, 129 at 0.5. As a result, a saved color whose red component is 0 is replaced by
     * that default.
     */
    private void getSharedPreferences(WebView webView) {
        if (MooSharedPreferences.getScribble_R(context) == 0) {
            setCursorColor(webView, 233, 219, 129, 0.5);
        } else {
            Scribble_R = MooSharedPreferences.getScribble_R(context);
            Scribble_G = MooSharedPreferences.getScribble_G(context);
            Scribble_B = MooSharedPreferences.getScribble_B(context);
            Scribble_A = Double.valueOf(MooSharedPreferences.getScribble_A(context));
            setCursorColor(webView, Scribble_R, Scribble_G, Scribble_B, Scribble_A);
        }
    }

    /**
     * needPostMisprint picks which text field supplies the content. Only that field is cleared
     * after reading; subject, email and phone stay filled.
     */
    private void postFeedback(String feedbackType, MooBookItem thisBook, MooHighLights highlight) {
        String subject = mEditTextFeedSubject.getText().toString();
        String email = mEditTextFeedEmail.getText().toString();
        String phoneNum = mEditTextFeedPhoneNum.getText().toString();
        String content;
        if (needPostMisprint) {
            content = mEditTextFeedback.getText().toString();
            mEditTextFeedback.setText("");
        } else {
            content = mEditTextFeedContent.getText().toString();
            mEditTextFeedContent.setText("");
        }
        String userInfo = readerManager.getAndroidDeviceInfo();

        mooAsyncTaskPostFeedback postFeedback = new mooAsyncTaskPostFeedback(
                new mooAsyncResponsePostFeedback() {
                    @Override
                    public void onTaskComplete(String output) {
                        // A toast appears only when the response JSON has status 201
                        // (HTTP_CREATED). Any other status, non-JSON output or a missing key ends
                        // here with no message to the user.
                        try {
                            JSONObject objResult = new JSONObject(output);
                            if (objResult.getInt("status") == HttpURLConnection.HTTP_CREATED) {
                                ToastUtils.showToast(getApplicationContext(), mooString.str(R.string.HINT_FEEDBACK_SUBMITTED));
                            }
                        } catch (Exception e) {

                        }


                    }
                });

        postFeedback.execute(BratatroApi.API_POST_FEEDBACK,
                MooUserManager.AccessToken, "YOUR_CLIENT_ID",
                feedbackType, email, subject, content, userInfo, phoneNum, thisBook, highlight);

    }


    /**
     * Repaints all six feedback buttons gray before marking the clicked one blue, so only one
     * button looks selected at a time.
     */
    private void feedbackButtonClick(Button buttonClicked, int position) {
        Button[] buttonList = {mButtonFeedA, mButtonFeedB, mButtonFeedC, mButtonFeedD, mButtonFeedE, mButtonFeedF};
        String[] ss = {"FEEDBACK_TITLE_ERROR", "FEEDBACK_TITLE_FLOW","FEEDBACK_TITLE_FUNCTION","FEEDBACK_TITLE_QUESTION","FEEDBACK_TITLE_LINK","FEEDBACK_TITLE_MISC"};
        for (Button mb : buttonList) {
            mb.setBackground(ContextCompat.getDrawable(this, R.drawable.button_pure_gray));
            mb.setTextColor(ContextCompat.getColor(this, R.color.gray_7E7E7E));
        }
        buttonClicked.setBackground(ContextCompat.getDrawable(this, R.drawable.button_pure_blue));
        buttonClicked.setTextColor(ContextCompat.getColor(this, R.color.white));

        String title = mEditTextFeedSubject.getText().toString();
        int index = title.indexOf("]");
        int length = title.length();
        title.substring(index+1,length);
        // Overwrites the subject field with the book-title prefix and the current book's title,
        // replacing whatever text it held.
        mEditTextFeedSubject.setText("[書名]" +currentBook.BookTitle);
    }

    /**
     * Clears the flag before resuming pagination, so the resume call runs with highlighting
     * already off.
     */
    private void cancelHighlight() {
        isHighlighting = false;
        tooltip.setVisibility(View.INVISIBLE);
        tooltip2.setVisibility(View.INVISIBLE);
        // Only the WebView that has focus gets the cancel script; a webViewFocus other than 1 or 2
        // sends nothing.
        if (webViewFocus == 1) {
            mWebView1.loadUrl("javascript:mooHighLight.cancelHighlight();");
        } else if (webViewFocus == 2) {
            mWebView2.loadUrl("javascript:mooHighLight.cancelHighlight();");
        }
        continuePaginationIfNeed();
    }

    private void ______JavaScript_____() {}

    /**
     * Waits 500 ms on the calling thread's looper, then asks mWebView1 for the current bookmark
     * CFI and then the next one, in that order.
     */
    public void getWebViewCFI() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView1.loadUrl("javascript:moo.GetBookmarkCFI();");
                mWebView1.loadUrl("javascript:moo.GetNextBookmarkCFI();");
            }
        }, 500);
    }

    /**
     * Builds tempPaginationList from tempColumnList, starting at the entry for currentSpine, or
     * index 0 if none matches. Pages are appended going forward and prepended going backward.
     * Needs a non-empty tempColumnList, since tempPaginationList.get(tempPage) below throws on an
     * empty list.
     */
    private void generateTempPagination() {

        int targetSpine = 0;
        for (int i = 0; i < tempColumnList.size(); i++) {
            MooColumnCount getColumn = tempColumnList.get(i);
            if (getColumn.spine == currentSpine) {
                targetSpine = i;
                break;
            }
        }

        // tempPage stays 0 through the forward pass; the backward pass raises it once per
        // prepended page, so it keeps pointing at the first page of currentSpine.
        tempPage = 0;

        for (int i = targetSpine; i <= tempColumnList.size() - 1; i++) {
            ArrayList<MooCFI> currentBookmarkList = new ArrayList<MooCFI>();
            ArrayList<MooCFI> currentHighlightList = new ArrayList<MooCFI>();
            int pageCount = tempPaginationList.size();
            MooPagination pagination;
            int position = 0;
            MooColumnCount getColumnInfo = tempColumnList.get(i);
            int columnCount = getColumnInfo.columnCount;

            if (bookmarkPositionListTemp.size() > 0) {
                for (MooCFI getBookmark : bookmarkPositionListTemp) {
                    if (getBookmark.spine == getColumnInfo.spine) {
                        currentBookmarkList.add(getBookmark);
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine + "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" +getBookmark.position);
                        }
                    }
                }
            }

            if (highlightPositionListTemp.size() > 0) {
                for (MooCFI getHighlight : highlightPositionListTemp) {
                    if (getHighlight.spine == getColumnInfo.spine) {
                        currentHighlightList.add(getHighlight);
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine + "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" +getHighlight.position);
                        }
                    }
                }
            }

            // Layout 1 puts two columns on a page, layout 0 puts one. Example in layout 1 with 5
            // columns and an open right slot on the last page: column 0 fills that slot, then
            // pages (1,2) and (3,4) are added.
            while (columnCount > 0) {
                if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                    // A right slot of -1 on the last page means the previous spine ended on a half
                    // page. pageCount is taken before this spine adds pages, so this spine fills
                    // at most one such slot.
                    if ((pageCount > 0) && (tempPaginationList.get(pageCount - 1).rightSpine == -1)) {
                        MooPagination prePage = tempPaginationList.get(pageCount - 1);
                        prePage.rightSpine = getColumnInfo.spine;
                        prePage.secondWebView = true;

                        prePage = addBookmarkHighlightToPage(position,prePage,currentBookmarkList,currentHighlightList);

                        tempPaginationList.set(pageCount - 1, prePage);
                        columnCount--;
                        position++;
                    }
                }

                // In layout 1, an odd column left over here makes a page with only its left slot
                // set, which the next spine can fill.
                if (columnCount > 0) {
                    pagination = new MooPagination();
                    pagination.leftSpine = getColumnInfo.spine;
                    pagination.leftColumnPosition = position;
                    pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);
                    columnCount--;
                    position++;

                    if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                        if (columnCount > 0) {
                            pagination.rightSpine = getColumnInfo.spine;
                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);
                            columnCount--;
                            position++;
                        }
                    }
                    tempPaginationList.add(pagination);
                }
            }
        }

        if (targetSpine > 0) {
            for (int i = targetSpine - 1; i >= 0; i--) {
                ArrayList<MooCFI> currentBookmarkList = new ArrayList<MooCFI>();
                ArrayList<MooCFI> currentHighlightList = new ArrayList<MooCFI>();
                int pageCount = tempPaginationList.size();
                MooPagination pagination;
                MooColumnCount getColumnInfo = tempColumnList.get(i);
                int columnCount = getColumnInfo.columnCount;
                // Going backward, columns are taken from the last one down, so position counts
                // down from columnCount - 1.
                int position = columnCount - 1;

                if (bookmarkPositionListTemp.size() > 0) {
                    for (MooCFI getBookmark : bookmarkPositionListTemp) {
                        if (getBookmark.spine == getColumnInfo.spine) {
                            currentBookmarkList.add(getBookmark);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine + "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" +getBookmark.position);
                            }
                        }
                    }
                }

                if (highlightPositionListTemp.size() > 0) {
                    for (MooCFI getHighlight : highlightPositionListTemp) {
                        if (getHighlight.spine == getColumnInfo.spine) {
                            currentHighlightList.add(getHighlight);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine + "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" +getHighlight.position);
                            }
                        }
                    }
                }

                while (columnCount > 0) {
                    if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                        // Fills an open left slot on the current first page with this spine's last
                        // column before any new page is made.
                        if ((pageCount > 0) && (tempPaginationList.get(0).leftSpine == -1)) {
                            MooPagination prePage = tempPaginationList.get(0);
                            prePage.leftSpine = getColumnInfo.spine;
                            prePage.leftColumnPosition = position;
                            prePage.secondWebView = true;
                            prePage = addBookmarkHighlightToPage(position,prePage,currentBookmarkList,currentHighlightList);

                            tempPaginationList.set(0, prePage);
                            columnCount--;
                            position--;
                        }
                    }

                    if (columnCount > 0) {
                        pagination = new MooPagination();

                        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                            pagination.leftSpine = getColumnInfo.spine;
                            pagination.secondWebView = false;
                            pagination.leftColumnPosition = position;

                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                            columnCount--;
                            position--;
                        } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                            pagination.rightSpine = getColumnInfo.spine;
                            pagination.secondWebView = true;

                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                            columnCount--;
                            position--;

                            if (columnCount > 0) {
                                pagination.leftSpine = getColumnInfo.spine;
                                pagination.leftColumnPosition = position;
                                pagination.secondWebView = false;

                                pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                                columnCount--;
                                position--;
                            }
                        }
                        // Prepending moves every page up by one, so tempPage is incremented to
                        // keep its target.
                        tempPaginationList.add(0,pagination);
                        tempPage++;
                    }
                }
            }
        }

        for (MooPagination getPage : tempPaginationList) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition + "[Bookmark]" + getPage.hasBookmark);
            }
        }

        // In layout 0 the jump column must be the page's left column. In layout 1, column 0 can
        // sit on the right of a page shared with the previous spine. Otherwise the column is
        // either the left column or the one just right of it (leftColumnPosition ==
        // CFIJumpPosition - 1).
        if (CFIJumpPosition != -1) {
            for (int i = 0; i < tempPaginationList.size(); i++) {
                MooPagination getTemp = tempPaginationList.get(i);
                if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    if ((getTemp.leftSpine == currentSpine) && (getTemp.leftColumnPosition == CFIJumpPosition)) {
                        tempPage = i;
                        break;
                    }
                } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                    if ((getTemp.rightSpine == currentSpine) && getTemp.secondWebView && (CFIJumpPosition == 0)) {
                        tempPage = i;
                        break;
                    } else if ((getTemp.leftSpine == currentSpine) && ((getTemp.leftColumnPosition == CFIJumpPosition) || (getTemp.leftColumnPosition == CFIJumpPosition - 1))) {
                        tempPage = i;
                        break;
                    }
                }
            }
        }

        if (IDJumpPosition != -1) {
            for (int i = 0; i < tempPaginationList.size(); i++) {
                MooPagination getTemp = tempPaginationList.get(i);
                // Matches a page whose left column is the target or directly precedes it.
                if ((getTemp.leftSpine == currentSpine) && ((getTemp.leftColumnPosition == IDJumpPosition) || ((getTemp.leftColumnPosition+1) == IDJumpPosition))) {
                    tempPage = i;
                    break;
                }
            }
        }

        // The ID searches scan every page. When both IDs are set, the highlight search runs last,
        // so its match decides tempPage.
        if (!firstStartByTemp) {
            if (!jumpByBookmarkID.equals("")) {
                for (int i = 0; i < tempPaginationList.size(); i++) {
                    MooPagination getTemp = tempPaginationList.get(i);
                    if (getTemp.hasBookmark) {
                        for (MooCFI getBookmarkCFI : getTemp.bookmarkCFIList) {
                            if (getBookmarkCFI.CFI_ID.equals(jumpByBookmarkID)) {
                                tempPage = i;
                                break;
                            }
                        }
                    }
                }
            }
            if (!jumpByHighlightID.equals("")) {
                for (int i = 0; i < tempPaginationList.size(); i++) {
                    MooPagination getTemp = tempPaginationList.get(i);
                    if (getTemp.hasHighlight) {
                        for (MooCFI getHighlightCFI : getTemp.highlightCFIList) {
                            if (getHighlightCFI.CFI_ID.equals(jumpByHighlightID)) {
                                tempPage = i;
                                break;
                            }
                        }
                    }
                }
            }

            MooPagination temp = tempPaginationList.get(tempPage);
            mainWebView(currentSpine,MooDefine.JUMP_TO_COLUMN_OFFSET,temp.leftColumnPosition);
            setBookmark(temp.hasBookmark);
            if (temp.secondWebView) {
                secondWebView(temp.rightSpine,0,0);
            }

            // After showing the page, loads more temp pages from neighbouring spines. Earlier
            // spines are tried first, when the first entry has at most 6 columns; otherwise later
            // spines, when the last entry has at most 6 columns.
            MooColumnCount getMin = tempColumnList.get(0);
            if (getMin.columnCount <= 6) {
                insertTempPagination();
            } else {
                MooColumnCount getMax = tempColumnList.get(tempColumnList.size()-1);
                if (getMax.columnCount <= 6) {
                    appendTempPagination();
                }
            }
        }

        // Jump targets and temp CFI lists are one-shot. They are reset here so a later rebuild
        // does not jump again or re-attach the same bookmarks and highlights.
        setBookmark(tempPaginationList.get(tempPage).hasBookmark);
        jumpByBookmarkID = "";
        jumpByHighlightID = "";
        CFIJumpPosition = -1;
        IDJumpPosition = -1;
        bookmarkPositionListTemp.clear();
        highlightPositionListTemp.clear();
        forceStopPagination = false;
        tempPaginationDone = true;

        // Full pagination starts only after tempPaginationDone is set.
        if (needPagination) {
            paginationWebView(0,MooDefine.CALCULATING_MODE,0);
        }
    }

    private void insertTempPagination() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","tempMin : " + tempMinSpine );
        }
        // tempMinSpine never goes below 0. At the first spine it tries later spines instead, under
        // the same last-entry column limit.
        if ((tempMinSpine-1) >= 0) {
            tempMinSpine--;
            tempPaginationWebView(tempMinSpine,MooDefine.CALCULATING_MODE_TEMP_INSERT,0);
        } else {
            MooColumnCount getMax = tempColumnList.get(tempColumnList.size()-1);
            if (getMax.columnCount <= 6) {
                appendTempPagination();
            }
        }
    }

    private void appendTempPagination() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","tempMax:" + tempMaxSpine);
        }
        // tempMaxSpine stops at the last index of MooBookItem.bookContentList; past that, no load
        // is requested.
        if (tempMaxSpine + 1 <= MooBookItem.bookContentList.size()-1) {
            tempMaxSpine++;
            tempPaginationWebView(tempMaxSpine, MooDefine.CALCULATING_MODE_TEMP_APPEND, 0);
        }
    }

    /**
     * Builds pages for the entry at index 0 of tempColumnList and prepends them, using the same
     * right-to-left filling as the backward pass above.
     */
    private void insertOneTempPagination(){
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","[INSERT]");
        }

        int pageCount = tempPaginationList.size();
        ArrayList<MooCFI> currentBookmarkList = new ArrayList<MooCFI>();
        ArrayList<MooCFI> currentHighlightList = new ArrayList<MooCFI>();
        MooPagination pagination;

        MooColumnCount getColumnInfo = tempColumnList.get(0);
        int columnCount = getColumnInfo.columnCount;
        int position = columnCount -1;

        if (bookmarkPositionListTemp.size() > 0) {
            for (MooCFI getBookmark : bookmarkPositionListTemp) {
                if (getBookmark.spine == getColumnInfo.spine) {
                    currentBookmarkList.add(getBookmark);
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine + "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" +getBookmark.position);
                    }
                }
            }
        }

        if (highlightPositionListTemp.size() > 0) {
            for (MooCFI getHighlight : highlightPositionListTemp) {
                if (getHighlight.spine == getColumnInfo.spine) {
                    currentHighlightList.add(getHighlight);
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine + "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" +getHighlight.position);
                    }
                }
            }
        }

        // The next neighbouring spine is requested before this spine's pages are prepended. Here
        // the earlier-spine branch is taken only when the first entry has exactly one column.
        if (!insertTempSpine) {
            MooColumnCount getMin = tempColumnList.get(0);
            if (getMin.columnCount == 1) {
                insertTempPagination();
            } else {
                MooColumnCount getMax = tempColumnList.get(tempColumnList.size()-1);
                if (getMax.columnCount <= 6) {
                    appendTempPagination();
                }
            }
        }
        while (columnCount > 0) {
            if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                // Filling the open left slot also sets leftColumnPosition, so the shared page
                // shows this spine's last column and position-based jumps can find it.
                if ((pageCount > 0) && (tempPaginationList.get(0).leftSpine == -1)) {
                    MooPagination prePage = tempPaginationList.get(0);

                    prePage.leftSpine = getColumnInfo.spine;
                    prePage.secondWebView = true;
                    prePage.leftColumnPosition = position;
                    prePage = addBookmarkHighlightToPage(position,prePage,currentBookmarkList,currentHighlightList);
                    tempPaginationList.set(0, prePage);
                    columnCount--;
                    position--;
                }
            }

            if (columnCount > 0) {
                pagination = new MooPagination();

                if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    pagination.leftSpine = getColumnInfo.spine;
                    pagination.secondWebView = false;
                    pagination.leftColumnPosition = position;

                    pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                    columnCount--;
                    position--;
                } else {
                    pagination.rightSpine = getColumnInfo.spine;
                    pagination.secondWebView = true;

                    pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                    columnCount--;
                    position--;

                    if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                        if (columnCount > 0) {
                            pagination.leftSpine = getColumnInfo.spine;
                            pagination.leftColumnPosition = position;
                            pagination.secondWebView = false;

                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                            columnCount--;
                            position--;
                        }
                    }
                }
                tempPaginationList.add(0,pagination);
                // Keeps tempPage on the same page after the list shifts by one.
                tempPage++;
            }
        }
        // Clears the temp bookmark and highlight lists so the next inserted spine does not attach
        // them again.
        bookmarkPositionListTemp.clear();
        highlightPositionListTemp.clear();

        for (MooPagination getPage : tempPaginationList) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
            }
        }
    }

    /**
     * Turns the newest tempColumnList entry into pages. Bookmarks and highlights are matched by
     * spine and then by column position, which counts from 0 within the spine.
     */
    private void appendOneTempPagination() {
        if(MooDefine.DEBUG) Log.d("ReaderActivity", "[APPEND]");
        int pageCount = tempPaginationList.size();
        int position = 0;
        ArrayList<MooCFI> currentBookmarkList = new ArrayList<>();
        ArrayList<MooCFI> currentHighlightList = new ArrayList<>();
        // Only the last column entry is used, so call this once after each spine's column count is
        // appended.
        MooColumnCount getColumnInfo = tempColumnList.get(tempColumnList.size() - 1);
        int columnCount = getColumnInfo.columnCount;

        if(bookmarkPositionListTemp.size() > 0) {
            for (MooCFI getBookmark : bookmarkPositionListTemp) {
                if (getBookmark.spine == getColumnInfo.spine) {
                    currentBookmarkList.add(getBookmark);
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine +
                                "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" + getBookmark.position);
                    }
                }
            }
        }

        if(highlightPositionListTemp.size() > 0) {
            for(MooCFI getHighlight : highlightPositionListTemp) {
                if(getHighlight.spine == getColumnInfo.spine) {
                    currentHighlightList.add(getHighlight);
                    if(MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine +
                                "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" + getHighlight.position);
                    }
                }
            }
        }

        if(!appendTempSpine) {
            MooColumnCount getMax = tempColumnList.get(tempColumnList.size() - 1);
            // getMax is the same entry as getColumnInfo, so this fires only for a one-column spine
            // while appendTempSpine is false.
            if (getMax.columnCount == 1) {
                appendTempPagination();
            }
        }


        // Example with two columns per page, the previous page's right half empty, and 4 columns:
        // column 0 fills that right half, a new page gets 1 and 2, and a last page gets 3 with its
        // right half left empty.
        while (columnCount > 0) {
            // pageCount is read once before the loop. After the first fill, that page's rightSpine
            // is no longer -1, so this branch runs at most once per spine.
            if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0
                    && tempPaginationList.get(pageCount - 1).rightSpine == -1) {
                // Append right webview
                MooPagination prePage = tempPaginationList.get(pageCount - 1);
                prePage.rightSpine = getColumnInfo.spine;
                // The right half now shows a different spine from the left, so it is flagged for
                // the second web view.
                prePage.secondWebView = true;
                prePage = addBookmarkHighlightToPage(position, prePage, currentBookmarkList, currentHighlightList);
                tempPaginationList.set(pageCount - 1, prePage);
                columnCount--;
                position++;
            }
            if (columnCount > 0) {
                MooPagination pagination = new MooPagination();
                pagination.leftSpine = getColumnInfo.spine;
                pagination.leftColumnPosition = position;
                pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                columnCount--;
                position++;
                if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                    if(columnCount > 0) {
                        pagination.rightSpine = getColumnInfo.spine;
                        pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                        columnCount--;
                        position++;
                    }
                }
                tempPaginationList.add(pagination);
            }
        }
        // The marks for this spine have been placed, so they are cleared and the next spine starts
        // with an empty list.
        bookmarkPositionListTemp.clear();
        highlightPositionListTemp.clear();
        if(MooDefine.DEBUG) {
            for(MooPagination getPage: tempPaginationList) {
                Log.d("ReaderActivity", "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
            }
        }
    }

    /**
     * Builds every page from columnList using the same column-to-page rules as
     * appendOneTempPagination, then applies the queued bookmark and highlight edits.
     */
    private void generatePagination() {
        for (int index = 0; index < columnList.size(); index++) {
            ArrayList<MooCFI> currentBookmarkList = new ArrayList<>();
            ArrayList<MooCFI> currentHighlightList = new ArrayList<>();
            // Read per spine, so a spine can fill the right half left empty by the spine before
            // it.
            int pageCount = paginationList.size();
            int position = 0;
            MooColumnCount getColumnInfo = columnList.get(index);
            int columnCount = getColumnInfo.columnCount;

            if(bookmarkPositionListPage.size() > 0) {
                for (MooCFI getBookmark : bookmarkPositionListPage) {
                    if (getBookmark.spine == getColumnInfo.spine) {
                        currentBookmarkList.add(getBookmark);
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine +
                                    "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" + getBookmark.position);
                        }
                    }
                }
            }

            if(highlightPositionListPage.size() > 0) {
                for(MooCFI getHighlight : highlightPositionListPage) {
                    if(getHighlight.spine == getColumnInfo.spine) {
                        currentHighlightList.add(getHighlight);
                        if(MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine +
                                    "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" + getHighlight.position);
                        }
                    }
                }
            }

            while (columnCount > 0) {
                if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0
                        && paginationList.get(pageCount - 1).rightSpine == -1) {
                    MooPagination prePage = paginationList.get(pageCount - 1);
                    prePage.rightSpine = getColumnInfo.spine;
                    prePage.secondWebView = true;
                    prePage = addBookmarkHighlightToPage(position, prePage, currentBookmarkList, currentHighlightList);
                    paginationList.set(pageCount - 1, prePage);
                    columnCount--;
                    position++;
                }

                if (columnCount > 0) {
                    MooPagination pagination = new MooPagination();
                    pagination.leftSpine = getColumnInfo.spine;
                    pagination.leftColumnPosition = position;
                    pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                    columnCount--;
                    position++;
                    if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                        if(columnCount > 0)
                        {
                            pagination.rightSpine = getColumnInfo.spine;
                            pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                            columnCount--;
                            position++;
                        }
                    }
                    paginationList.add(pagination);
                }
            }
        }

        // Bookmark append
        if(bookmarkAppendList.size() > 0)
        {
            for(MooCFI getBookmarkCFI : bookmarkAppendList)
            {
                appendBookmarkToPaginationList(getBookmarkCFI);
            }
        }

        // Bookmark remove
        if(bookmarkRemoveList.size() > 0)
        {
            for(MooCFI getBookmarkCFI : bookmarkRemoveList)
            {
                removeBookmarkFromPaginationList(getBookmarkCFI);
            }
        }
        bookmarkAppendList.clear();
        bookmarkRemoveList.clear();

        // Highlight append
        if(highlightAppendList.size() > 0)
        {
            for(MooCFI getHighlightCFI : highlightAppendList)
            {
                appendHightlightToPaginationList(getHighlightCFI);
            }
        }
        highlightAppendList.clear();

        //get init pages
        for(int index = 0; index < paginationList.size(); index++)
        {
            MooPagination getPage = paginationList.get(index);
            if(readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                if(getPage.leftSpine == currentSpine)
                {
                    currentPage = index;
                    break;
                }
            }
            else if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN){
                if(getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine)
                {
                    currentPage = index;
                    break;
                }
            }
        }
        paginationReady();
        // Set only after paginationReady has run.
        paginationDone = true;

        // Preview books are never stored through insertReaderPagination.
        if(!currentBook.isPreviewBook) {
            readerManager.insertReaderPagination(paginationList);
        }
    }

    /**
     * Mutates and returns the same page object. In two-column mode it is called once for each
     * half, so one page gathers the marks of both of its columns.
     */
    private MooPagination addBookmarkHighlightToPage(int position, MooPagination pagination, ArrayList<MooCFI> bookmarksInCurrentSpine, ArrayList<MooCFI> highlightsInCurrentSpine)
    {
        if(bookmarksInCurrentSpine.size() > 0) {
            for(MooCFI getBookmark : bookmarksInCurrentSpine) {
                if(getBookmark.position == position) {
                    pagination.hasBookmark = true;
                    pagination.bookmarkCFIList.add(getBookmark);
                }
            }

        }

        if(highlightsInCurrentSpine.size() > 0) {
            for(MooCFI getHighlight : highlightsInCurrentSpine) {
                if(getHighlight.position == position) {
                    pagination.hasHighlight = true;
                    pagination.highlightCFIList.add(getHighlight);
                }
            }
        }

        return pagination;
    }

    private void initScrollSeekBar()
    {
        Log.d("ReaderActivity", "initScrollSeekBar: in");
        // Without spine weights the bar cannot map percentages. The weights are fetched once, and
        // only with a network connection; the download callback calls this method again.
        if(currentBook.bookWeightsList.size() == 0 && !currentBook.isPreviewBook)
        {
            if(systemManager.haveNetworkConnection())
            {
                if(MooDefine.DEBUG) Log.d("ReaderActivity", "Download Book Weight");
                downloadNavPoint(0);
            }
        }
        else
        {
            spinePercentage = 0;
            nextSpinePercentage = 0;
            progressInterval = 0;
            // A spine's range runs from its own PERCENTAGE to the next spine's. There is no next
            // spine for the last one, so its interval is fixed at 1.
            spinePercentage = currentBook.bookWeightsList.get(currentSpine).PERCENTAGE;

            if((currentSpine + 1) < currentBook.bookWeightsList.size())
            {
                nextSpinePercentage = currentBook.bookWeightsList.get(currentSpine + 1).PERCENTAGE;
                progressInterval = nextSpinePercentage - spinePercentage;
            }
            else
            {
                progressInterval = 1;
            }

            // Multiply before dividing so integer division does not cut the fraction to 0.
            // Example: spine at 20, next at 30, scrollY 500 of 2000 gives 20 + 10*500/2000 = 22.
            readingProgress = spinePercentage + (progressInterval * mWebView1.getScrollY() / webViewContentHeight);
            // Stored as a fraction, so 22 becomes 0.22.
            readerManager.readerProgress = (float)readingProgress / 100;

            setChapterTitleForScroll(currentSpine);

            mProgressBarPagination.setVisibility(View.INVISIBLE);
            mSeekBarPagination.setVisibility(View.VISIBLE);
            mSeekBarPagination.setMax(100);
            mSeekBarPagination.setProgress(readingProgress);
            mSeekBarPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                Boolean percentageMatch = false;
                // Both fields outlive a single drag. onStopTrackingTouch uses the values left by
                // the last onProgressChanged.
                int spineIndex = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                        readingProgress = progress;
                        readerManager.readerProgress = (float)readingProgress / 100;
                        mTextViewSeekPage.setText("");
                        mTextViewSeekPercent.setText("[ " + Integer.toString(readingProgress) + " % ]");
                        Log.d("ReaderActivity", "onProgressChanged: [ " + Integer.toString(readingProgress) + " % ]");

                        // Find the spine whose weight range holds the selected percentage
                        percentageMatch = false;
                        spineIndex = 0;
                        // Assumes the weights are in ascending order. Example with weights 0, 12,
                        // 30: progress 12 matches at index 1, and progress 20 stops at 30 with
                        // spineIndex 2, which is then stepped back to 1.
                        for (MooBookWeights weight : currentBook.bookWeightsList) {
                            if (weight.PERCENTAGE == progress) {
                                percentageMatch = true;
                                break;
                            } else if (weight.PERCENTAGE > progress) {
                                percentageMatch = false;
                                break;
                            }  else
                            {
                                spineIndex++;
                            }
                        }

                        // With no exact match the selected point lies inside the spine before the
                        // stopping one. Progress above every weight leaves spineIndex at the list
                        // size, which becomes the last spine.
                        if (percentageMatch == false && spineIndex > 0) {
                            spineIndex = spineIndex - 1;
                        }
                        setChapterTitleForScroll(spineIndex);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekWindow.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekWindow.setVisibility(View.GONE);
                    currentSpine = spineIndex;
                    pageChanged = true;
                    pageChangedInDuration = true;
                    // Makes the next setReadingProgressForScroll skip one recompute, so the value
                    // chosen on the bar is not overwritten by the scroll it triggers.
                    scrollBySeekBar = true;

                    if(percentageMatch) {
                        scrollWebView(currentSpine, MooDefine.SCROLL_TO_TOP, "");
                    } else {
                        spinePercentage = currentBook.bookWeightsList.get(currentSpine).PERCENTAGE;
                        if((currentSpine + 1) < currentBook.bookWeightsList.size())
                        {
                            nextSpinePercentage = currentBook.bookWeightsList.get(currentSpine + 1).PERCENTAGE;
                            progressInterval = nextSpinePercentage - spinePercentage;
                        }
                        else
                        {
                            progressInterval = 1;
                        }

                        // The cast comes before the division so the result keeps its fraction.
                        // Example: progress 20 in a spine spanning 12 to 30 gives 8 / 18 ≈ 0.44.
                        float scrollPercentage = (float) (readingProgress - spinePercentage) / (progressInterval);

                        changeSpineLoading = true;
                        loadingTimer();
                        scrollWebView(currentSpine, MooDefine.SCROLL_TO_PERCENTAGE, scrollPercentage);
                    }
                }
            });
        }
    }

    private void setReadingProgressForScroll()
    {
        // Skipped until the content height is known, which also avoids dividing by zero. The seek
        // bar flag is reset either way, so it covers exactly one call.
        if (webViewContentHeight > 0 && scrollBySeekBar == false) {
            readingProgress = spinePercentage + (progressInterval * mWebView1.getScrollY() / webViewContentHeight);
            readerManager.readerProgress = (float)readingProgress / 100;
            mSeekBarPagination.setProgress(readingProgress);
        }
        scrollBySeekBar = false;
    }
    private void setChapterTitleForScroll(int spineIndex)
    {
        // Any failure, such as an index past the end of bookContentList, leaves both titles
        // unchanged.
        try {
            mTextViewSeekChapter.setText(currentBook.bookContentList.get(spineIndex).title);
            mTextViewPagination.setText(currentBook.bookContentList.get(spineIndex).title);
        }catch (Exception e){}
    }

    /**
     * Requests the navigation points only when none are loaded.
     */
    public void checkNavPointExist() {
        if (currentBook.navPointsList.size() == 0) {
            if(MooDefine.DEBUG) Log.e("ReaderActivity", "目錄遺失，重新取得目錄");
            downloadNavPoint(1);
        }
    }

    public void navPointsLostAlert() {
        if (currentBook.navPointsList.size() == 0 && !currentBook.isPreviewBook)
        {

            mTextViewDrawerAlert.setVisibility(View.VISIBLE);
            mTextViewDrawerAlert.setText(R.string.HINT_NO_NAVPOINTS);
            mTextViewDrawerAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection a tap does nothing, and the alert stays visible for
                    // another try.
                    if (systemManager.haveNetworkConnection()) {
                        mTextViewDrawerAlert.setVisibility(View.GONE);
                        downloadNavPoint(1);
                    }
                }
            });
        }
        else
        {
            mTextViewDrawerAlert.setVisibility(View.GONE);
        }
    }

    // action 0 loads the book weights, action 1 reloads the navigation points
    private void downloadNavPoint(final int action) {
        /* Async NavPoint Response */
        mooAsyncTaskGetNavPoint getNavPoint = new mooAsyncTaskGetNavPoint(new mooAsyncResponseGetNavPoint() {
            @Override
            public void onTaskComplete(String output, int position, MooBookItem thisBook) {
                if(MooDefine.DEBUG){Log.d("ReaderActivity", "Nav:" + output);}
                // A null response is dropped with no retry.
                if (output != null) {
                    if (action == 0) {
                        libraryManager.parseSpineWeight(thisBook, output);
                        currentBook.bookWeightsList = readerManager.loadBookWeights();
                        // With weights now loaded, this call takes the branch that sets up the
                        // seek bar.
                        initScrollSeekBar();
                    } else if (action == 1) {
                        libraryManager.parseGetNavPoints(thisBook, output);
                        epubManager.reloadNavPoint();
                        ExpandableListNavPointsAdapter adapter = (ExpandableListNavPointsAdapter) mExpandListViewNavPoints.getExpandableListAdapter();
                        adapter.notifyDataSetChanged();

                        // Scrolling mode updates both title views; the other modes use
                        // setChapterTitle.
                        if(readerManager.readerLayout == MooDefine.LAYOUT_SCROLL)
                            setChapterTitleForScroll(currentSpine);
                        else
                            setChapterTitle(currentSpine);

                        mTextViewDrawerAlert.setVisibility(View.GONE);
                    }
                }
            }
        });

        getNavPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://reader.ebooks.example/book/toc/full/%s.json", currentBook, 0);
    }

    /**
     * Hides the progress bar once the pages exist, then sets up the page seek bar.
     */
    private void paginationReady()
    {
        mProgressBarPagination.setProgress(currentBook.bookContentList.size());
        mProgressBarPagination.setVisibility(View.INVISIBLE);

        // Init SeekBar
        initPaginationSeekBar();
    }

    private void initPaginationSeekBar() {

        setChapterTitle(currentSpine);
        mSeekBarPagination.setVisibility(View.VISIBLE);
        mSeekBarPagination.setMax(paginationList.size());
        mSeekBarPagination.setProgress(currentPage);
        // Expects a non-empty paginationList. Progress is whole-percent integer math: page 37 of
        // 150 gives 3700 / 150 = 24, stored as 0.24f.
        readingProgress = currentPage * 100 / paginationList.size();
        readerManager.readerProgress = readingProgress / 100.000f;


        mSeekBarPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept across callbacks so onStopTrackingTouch jumps to the last value
            // onProgressChanged saw.
            int page = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {


                // Layout 2 gets no label or chapter updates while dragging.
                if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
                    page = progressValue;
                    Log.d("ReaderActivity", "onProgressChanged: in");

                    if (paginationList.size() > 0) {
                        readingProgress = page * 100 / paginationList.size();
                        readerManager.readerProgress = readingProgress / 100.000f;
                        mTextViewSeekPage.setText("第 " + Integer.toString(page) + " / " + Integer.toString(paginationList.size()) + " 頁");
                        mTextViewSeekPercent.setText("[ " + Integer.toString(readingProgress) + " % ]");
                        Log.d("ReaderActivity", "onProgressChanged: 第 " + Integer.toString(page) + " / " + Integer.toString(paginationList.size()) + " 頁");
                    }
                    // The seek bar max equals the list size, so progress can be one past the last
                    // index. With 150 pages, progress 150 is clamped to index 149.
                    if (page >= paginationList.size() - 1) {
                        page = paginationList.size() - 1;
                    }
                    MooPagination getPage = paginationList.get(page);

                    setChapterTitle(getPage.leftSpine);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // The seek preview window is shown only while the thumb is being dragged.
                seekWindow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekWindow.setVisibility(View.GONE);

                if (page >= paginationList.size() - 1) {
                    page = paginationList.size() - 1;
                }
                // These flags are set before the jump so they are already in place while the jump
                // runs.
                pageChanged = true;
                pageChangedInDuration = true;
                jumpByPaginationList(page);
            }
        });
    }

    /**
     * Any exception is swallowed, including an out-of-range or -1 spine index, which leaves both
     * titles unchanged.
     */
    private void setChapterTitle(int spineIndex) {
        try {
            mTextViewSeekChapter.setText(MooBookItem.bookContentList.get(spineIndex).title);
            mTextViewPagination.setText(MooBookItem.bookContentList.get(spineIndex).title);
        } catch (Exception e) {
        }
    }

    private void jumpByPaginationList(int page) {

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Jump To Page]" + page);
        }
        // An explicit page jump switches off the temporary list for later navigation.
        useTempPagination = false;
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if (page >= paginationList.size() - 1) {
            page = paginationList.size() - 1;
        }
        MooPagination getPage = paginationList.get(page);
        currentPage = page;
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Jump To Page]" + getPage.leftSpine + "/" + getPage.rightSpine + "/" + getPage.leftColumnPosition);
        }

        switch (readerManager.readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                // A leftSpine of -1 means the page has no left content. In single layout nothing
                // is loaded and the spinner is hidden again.
                if (getPage.leftSpine != -1) {
                    currentSpine = getPage.leftSpine;
                    leftColumnPosition = getPage.leftColumnPosition;
                    mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, leftColumnPosition);

                } else {
                    mProgressBarLoading.setVisibility(View.INVISIBLE);
                }
                break;

            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                if (!getPage.secondWebView) {
                    currentSpine = getPage.leftSpine;
                    mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, getPage.leftColumnPosition);
                    mWebView2.setVisibility(View.GONE);

                } else {
                    // A spread whose left side is empty shows only the right spine, and the main
                    // view is hidden.
                    if (getPage.leftSpine == -1) {
                        mWebView1.setVisibility(View.INVISIBLE);
                        currentSpine = getPage.rightSpine;
                        secondWebView(currentSpine, 0, 0);
                    } else {
                        currentSpine = getPage.leftSpine;
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, getPage.leftColumnPosition);
                        // The right page always shows the next spine from its start, at offset 0.
                        secondWebView(currentSpine + 1, 0, 0);
                    }
                }
                break;
            default:
                break;
        }

        setBookmark(getPage.hasBookmark);

        // Under Android's SeekBar contract, a changed value also fires onProgressChanged with
        // fromUser false, which refreshes the labels.
        mSeekBarPagination.setProgress(currentPage);


    }

    /**
     * Same as jumpByPaginationList but uses tempPaginationList and tempPage. It leaves the seek
     * bar, currentPage and useTempPagination unchanged.
     */
    private void jumpByTempPaginationList(int page) {
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if (page >= tempPaginationList.size() - 1) {
            page = tempPaginationList.size() - 1;
        }
        MooPagination getTemp = tempPaginationList.get(page);
        tempPage = page;

        switch (readerManager.readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                if (getTemp.leftSpine != -1) {
                    currentSpine = getTemp.leftSpine;
                    leftColumnPosition = getTemp.leftColumnPosition;
                    mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, leftColumnPosition);

                }
                break;

            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                if (!getTemp.secondWebView) {
                    currentSpine = getTemp.leftSpine;
                    mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, getTemp.leftColumnPosition);
                    mWebView2.setVisibility(View.GONE);
                } else {
                    if (getTemp.leftSpine == -1) {
                        mWebView1.setVisibility(View.INVISIBLE);
                        currentSpine = getTemp.rightSpine;
                        secondWebView(currentSpine, 0, 0);
                    } else {
                        currentSpine = getTemp.leftSpine;
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, getTemp.leftColumnPosition);
                        secondWebView(currentSpine + 1, 0, 0);
                    }
                }
                break;
            default:
                break;
        }
        setBookmark(getTemp.hasBookmark);
    }

    /**
     * Runs once both lists are complete. It merges pending bookmarks and picks the page for
     * currentSpine and CFIJumpPosition, where -1 means no target column.
     */
    private void startByPagination() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "---------Start By Pagination--------");
        }
        paginationDone = true;
        tempPaginationDone = true;
        useTempPagination = false;

        for (MooCFI bookmarkCFI : bookmarkPositionListPage) {
            appendBookmarkToPaginationList(bookmarkCFI);
        }

        if (CFIJumpPosition != -1) {
            Boolean check = false;
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == CFIJumpPosition) {
                        currentPage = i;
                        check = true;
                        break;

                    }
                } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {

                    // A right-hand match counts only when the target is the start of the spine,
                    // column 0.
                    if (getPage.rightSpine == currentSpine && getPage.secondWebView && CFIJumpPosition == 0) {
                        currentPage = i;
                        check = true;
                        break;

                    }
                    // In two-page layout a spread is keyed by its left column, so a target column
                    // of 5 matches a spread starting at column 4 or 5.
                    if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == CFIJumpPosition || getPage.leftColumnPosition == CFIJumpPosition - 1)) {
                        currentPage = i;
                        check = true;
                        break;

                    }
                }
            }

            // With no exact column match, the fallback is the first page showing currentSpine on
            // either side. If none exists, currentPage keeps its previous value.
            if (!check) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "No such cfi position");
                }
                for (int i = 0; i < paginationList.size(); i++) {
                    MooPagination getPage = paginationList.get(i);
                    if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                        currentPage = i;
                        break;
                    }
                }


            }
        } else {
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }
        }
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", ":::::PAGE:::::" + currentPage);
        }

        // An empty list falls back to startReader instead of indexing into the list.
        if (paginationList.size() == 0) {
            startReader();
        } else {
            MooPagination page = paginationList.get(currentPage);
            mainWebView(page.leftSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, page.leftColumnPosition);
            setBookmark(page.hasBookmark);
            if (page.secondWebView) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "::::SECOND WEBVIEW:::::");
                }
                secondWebView(page.rightSpine, 0, 0);
                // currentSpine is stepped back by one, never below 0, when a right-hand view is
                // shown.
                if (currentSpine > 0) {
                    currentSpine--;
                }
            } else {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "::::NO SECOND WEBVIEW:::::");
                }
                mWebView2.setVisibility(View.GONE);
            }
            paginationReady();
        }

    }

    /**
     * Re-syncs currentPage after a spine reports its column and refreshes the second view. An
     * empty list leaves everything unchanged.
     */
    private void checkCurrentPage(int columnPosition) {
        if (paginationList.size() == 0) {
            return;
        }
        Boolean check = false;

        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination getPage = paginationList.get(i);
            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == columnPosition) {
                    currentPage = i;
                    check = true;
                    break;

                }
            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {

                if (getPage.rightSpine == currentSpine && getPage.secondWebView && columnPosition == 0) {
                    currentPage = i;
                    check = true;
                    break;

                }
                if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == columnPosition || getPage.leftColumnPosition == columnPosition - 1)) {
                    currentPage = i;
                    check = true;
                    break;

                }
            }


        }

        if (!check) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "No such cfi position");
            }
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }


        }

        MooPagination page = paginationList.get(currentPage);
        if (page.secondWebView) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "-----SECOND WEBVIEW-----");
            }
            secondWebView(page.rightSpine, 0, 0);
            // The main view is reloaded with the spread's left spine only on the first start by
            // pagination, when the page starts at position 1 and the reported column is 0.
            if (pageStartPosition == 1 && columnPosition == 0 && firstStartByPagination) {
                currentSpine = page.leftSpine;
                mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, page.leftColumnPosition);
            }

        } else {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "::::NO SECOND WEBVIEW:::::");
            }
            mWebView2.setVisibility(View.GONE);
        }

    }

    /**
     * Same lookup as checkCurrentPage, but it only updates currentPage and touches no view.
     */
    private void checkCurrentPagePosition(int columnPosition) {

        Boolean check = false;

        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination getPage = paginationList.get(i);
            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == columnPosition) {
                    currentPage = i;
                    check = true;
                    break;
                }
            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {

                if (getPage.rightSpine == currentSpine && getPage.secondWebView && columnPosition == 0) {
                    currentPage = i;
                    check = true;
                    break;
                }
                if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == columnPosition || getPage.leftColumnPosition == columnPosition - 1)) {
                    currentPage = i;
                    check = true;

                    break;
                }
            }


        }

        if (!check) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "No such cfi position");
            }
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }


        }


    }

    /**
     * Loads one spine into the main view. When the page finishes loading, the settings, bookmarks
     * and highlights for that spine are handed to the page script.
     */
    public void mainWebView(int spine, int mode, final Object param) {
        //UI Web display

        mWebView1.setWebViewClient(null);
        if (Build.VERSION.SDK_INT < 21) {
            mWebView1.loadUrl("about:blank");
        }


        // The view is hidden and reset to the top-left, both natively and in script, before the
        // new spine loads.
        mWebView1.setVisibility(View.INVISIBLE);
        mWebView1.scrollTo(0, 0);
        mWebView1.loadUrl("javascript:window.scrollTo(0,0)");

        //Prepare JSON
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonHighlightArray = new JSONArray();
        JSONArray jsonBookmarkArray = new JSONArray();

        try {
            jsonObject.put("device", device(this));
            jsonObject.put("page_start_position", pageStartPosition);
            jsonObject.put("font_size", readerManager.readerFontSize);
            jsonObject.put("reader_layout", readerManager.readerLayout);
            jsonObject.put("function_mode", mode);
            // The same param is sent as offset, jump_cfi and jump_id.
            jsonObject.put("offset", param);


            jsonObject.put("theme", readerManager.readerTheme);
            jsonObject.put("get_cfi", true);
            jsonObject.put("jump_cfi", param);
            jsonObject.put("jump_id", param);


            //Put Bookmark CFI
            for (MooCFI getCFI : MooBookItem.bookmarkCFIList) {
                if (getCFI.spine == spine) {
                    JSONObject bookmarkObject = new JSONObject();
                    bookmarkObject.put("id", getCFI.CFI_ID);
                    bookmarkObject.put("cfi", getCFI.CFI);
                    jsonBookmarkArray.put(bookmarkObject);
                }
            }
            jsonObject.put("bookmarks", jsonBookmarkArray);

            for (MooCFI getCFI : MooBookItem.highlightCFIList) {
                if (getCFI.spine == spine) {
                    JSONObject highlightObject = new JSONObject();
                    highlightObject.put("id", getCFI.CFI_ID);
                    highlightObject.put("cfi", getCFI.CFI);
                    highlightObject.put("parent_cfi", getCFI.highlightParent);
                    highlightObject.put("start_cfi", getCFI.highlightStart);
                    highlightObject.put("end_cfi", getCFI.highlightEnd);

                    jsonHighlightArray.put(highlightObject);
                }
            }
            jsonObject.put("highlights", jsonHighlightArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObject.toString();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Main JSON][" + spine + "]" + jsonString);
        }


        // WebView.PictureListener is used only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            mWebView1.setPictureListener(new WebView.PictureListener() {
                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    // This consumes a one-shot scroll request shared through MooReaderManager
                    // statics. scrollMethod 0 scrolls natively, 1 scrolls through script, and
                    // other values only clear the request.
                    if (MooReaderManager.webviewNeedScroll) {
                        if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_NATIVE) {
                            mWebView1.scrollTo(MooReaderManager.webviewScrollPosition, 0);
                        } else if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_JAVASCRIPT) {

                            mWebView1.loadUrl("javascript:window.scrollTo(" + MooReaderManager.webviewScrollPositionJS + ",0)");

                        }

                        // The request is cleared so later redraws do not scroll again.
                        MooReaderManager.webviewNeedScroll = false;
                        MooReaderManager.webviewScrollPosition = 0;
                        MooReaderManager.webviewScrollPositionJS = 0;

                    }
                }
            });

        }
        // Set before loadBookSpine so onPageFinished fires for this spine's load.
        mWebView1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("ReaderActivity", "[URL]_" + url);
                //strip the local host prefix from the url
                if (url.contains(serverManager.localHostURL())) {
                    url = url.replace(serverManager.localHostURL(), "");
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Main WebView URL ALTERED]" + url);
                    }
                }

                webViewOnClick = true;
                // Any remaining URL containing "http" goes to openUrlAlert. Other URLs lead to
                // jumpToSpine only when they name an html, xhtml or xml file.
                if (url.contains("http")) {
                    openUrlAlert(url);
                } else {
                    if (url.contains(".xhtml") || url.contains(".html") || url.contains(".xml") || url.contains(".htm")) {
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Spine File]" + url);
                        }
                        jumpToSpine(url);
                    }
                }

                // Returning true keeps the WebView from navigating on its own for every
                // intercepted link, including ones that are ignored.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("ReaderActivity", "[Href]" + url);
                Log.d("ReaderActivity", "START!!!!");

                // The config JSON is passed as a script string to moo.paginationManager each time a
                // page finishes loading.
                mWebView1.loadUrl("javascript:moo.paginationManager(" + jsStringLiteral(jsonString) + ");");


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "<a>" + url);
                }
            }
        });

        readerManager.loadBookSpine(mWebView1, spine);
    }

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
            jsonObj2.put("reader_layout", MooDefine.LAYOUT_SINGLE_COLUMN_HALF);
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

    /**
     * Bookmarks and highlights here are filtered by spineCountForPagination, not by the spine
     * argument. continuePaginationIfNeed passes that same field, so on that path the two agree.
     * Highlights carry only id and cfi.
     */
    public void paginationWebView(int spine, int functionMode, int offset) {

        // on a phone with orientation 0, layout 1 falls back to layout 0
        if (!isTablet(getApplicationContext()) && getOrientation() == MooDefine.ORIENTATION_PORTRAIT)
            if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
                readerManager.readerLayout = MooDefine.LAYOUT_SINGLE_COLUMN;

        JSONObject jsonObj = new JSONObject();

        JSONArray jsonArrayBookmarks = new JSONArray();
        JSONArray jsonArrayHighlights = new JSONArray();

        // Layout 0 maps to code 0 and layout 1 to code 3. Any other value falls back to 0.
        int layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN)
            layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
        else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
            layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN_HALF;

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

    /**
     * Unlike paginationWebView, this skips the phone orientation fallback and reads
     * readerManager.readerLayout as it stands. Bookmarks and highlights are filtered by
     * spineCountForTemp.
     */
    public void tempPaginationWebView(final int spine, int functionMode, int offset) {

        JSONObject jsonObj = new JSONObject();

        JSONArray jsonArrayBookmarks = new JSONArray();

        JSONArray jsonArrayHighlights = new JSONArray();

        int layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN)
            layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
        else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
            layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN_HALF;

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
        if (!isTablet(getApplicationContext()) && getOrientation() == MooDefine.ORIENTATION_PORTRAIT)
            if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
                readerManager.readerLayout = MooDefine.LAYOUT_SINGLE_COLUMN;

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

            int layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN)
                layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
            else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
                layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN_HALF;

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
        if (!isTablet(getApplicationContext()) && getOrientation() == MooDefine.ORIENTATION_PORTRAIT)
            if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
                readerManager.readerLayout = MooDefine.LAYOUT_SINGLE_COLUMN;

        JSONArray jsonArrayBookmarksEmpty = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        int layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN)
            layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN;
        else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN)
            layout_switch = MooDefine.LAYOUT_SINGLE_COLUMN_HALF;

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

    /**
     * Resumes pagination from spineCountForPagination with function mode 1 and offset 0. Once
     * paginationDone is true, it does nothing.
     */
    private void continuePaginationIfNeed() {

        if (paginationDone == false) {
            forceStopPagination = false;
            paginationWebView(spineCountForPagination, MooDefine.CALCULATING_MODE, 0);
        }
    }

    private static String jsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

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
        if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_REFLOWABLE) {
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
                    if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_NATIVE) {
                        mWebView1.scrollBy(MooReaderManager.pageWidth, 0);

                        if(MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "Native ScrollBy");
                        }

                    } else if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_JAVASCRIPT) {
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
                            case MooDefine.LAYOUT_SINGLE_COLUMN://Single layout
                                // A page whose leftSpine differs from currentSpine belongs to the
                                // next spine, which has to be loaded before it can show.
                                if (temp.leftSpine != currentSpine) {
                                    checkNextPagePagination();
                                }

                                break;

                            case MooDefine.LAYOUT_DOUBLE_COLUMN://double layout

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
                        case MooDefine.LAYOUT_SINGLE_COLUMN://Single layout
                        if (page.leftSpine != currentSpine) {
                            checkNextPagePagination();
                        }
                        break;

                        case MooDefine.LAYOUT_DOUBLE_COLUMN://double layout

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
                if (currentSpine < MooBookItem.bookContentList.size() - 1 && readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {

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
                        mainWebView(currentSpine, MooDefine.TEMP_JUMP_TO_COLUMN_OFFSET, 0);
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

    private void previousPage(){
        // Page turns are ignored until at least one of the two paginations has finished.
        if ( (paginationDone || tempPaginationDone) == false ){
            return;
        }

        // useTempPagination decides which list and which index are checked: tempPage for
        // tempPaginationList, currentPage for paginationList. Both indexes move together below.
        if (  (useTempPagination && (tempPage-1)>=0) || (!useTempPagination && (currentPage-1)>=0) ) { //a previous page exists

            pageChanged = true;
            pageChangedInDuration = true;

            // Scrolling is native by pageWidth for method 0 and through JavaScript by pageWidthJS
            // for method 1. Any other value skips the scroll but still moves the page indexes.
            if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_NATIVE) { //WebView.scrollBy
                mWebView1.scrollBy(-MooReaderManager.pageWidth, 0);
            } else if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_JAVASCRIPT) { //JavaScript
                mWebView1.loadUrl("javascript:window.scrollBy(-" + MooReaderManager.pageWidthJS + ",0)");
            }

            // Both indexes are decremented whichever list is active, so either can be used after a
            // switch between lists.
            currentPage = currentPage - 1;
            tempPage = tempPage -1;

            if(useTempPagination){
                // Check 87 already rules out a negative index. This guard only skips the spine
                // check when the index is past the end of the list.
                if(tempPage < tempPaginationList.size()) {
                    MooPagination tempPagePage = tempPaginationList.get(tempPage);
                    switch (readerManager.readerLayout) {
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
                            // The page before starts in another spine, so that spine has to be
                            // loaded instead of just scrolling.
                            if(tempPagePage.leftSpine != currentSpine) {
                                checkPreviousPagePagination();
                            }
                            break;
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
                            // In the two-pane layout the right pane is hidden when the page before
                            // has no second web view.
                            if(!tempPagePage.secondWebView){
                                mWebView2.setVisibility(View.INVISIBLE);
                            }
                            if(tempPagePage.rightSpine != currentSpine || tempPagePage.secondWebView) {
                                checkPreviousPagePagination();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            else
            {
                if(currentPage < paginationList.size()) {
                    MooPagination pagePage = paginationList.get(currentPage);
                    switch (readerManager.readerLayout) {
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
                            if(pagePage.leftSpine != currentSpine) {
                                checkPreviousPagePagination();
                            }
                            break;
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
                            if(!pagePage.secondWebView){
                                mWebView2.setVisibility(View.INVISIBLE);
                            }
                            if(pagePage.leftSpine != currentSpine || pagePage.secondWebView) {
                                Log.e("ReaderActivity","1");
                                checkPreviousPagePagination();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // set the Bookmark button click status
            if( useTempPagination )
            {
                setBookmark(tempPaginationList.get(tempPage).hasBookmark);
            }
            else
            {
                setBookmark(paginationList.get(currentPage).hasBookmark);
            }

            // The seek bar tracks currentPage and is only updated once full pagination exists.
            if (paginationDone) {
                mSeekBarPagination.setProgress(currentPage);
            }
        }
         else { //Top of the Spine
            // At the first page of a spine, going back to the previous spine only happens in
            // layout 0 and only when a spine before it exists.
            if(currentSpine-1 >= 0 && readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN){

                if(useTempPagination && paginationDone){

                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "Switch To Pagination");
                    }

                    // findIndex ends as the index of the first full-pagination page of
                    // currentSpine, or the list size if none matches. Example: leftSpines
                    // [0,0,1,1,2] with currentSpine 2 give findIndex 4, so currentPage becomes 3,
                    // the last page of spine 1.
                    int findIndex = 0;

                    for (MooPagination page : paginationList) {
                        if (page.leftSpine == currentSpine) {
                            break;
                        }

                        findIndex++;
                    }

                    useTempPagination = false;
                    // When findIndex is 0 there is no earlier page, so only the list switch
                    // happens.
                    if(findIndex > 0){
                        currentPage = findIndex - 1;
                        checkPreviousPagePagination();
                    }

                }else if(useTempPagination && !paginationDone){

                    insertTempSpine = true;
                    tempMinSpine = tempMinSpine -1;
                    currentSpine = currentSpine - 1;

                    // Non-linear spines are not paged directly. The nearest linear spine found
                    // going back is opened by its href. If none is found, nothing is loaded.
                    if(!MooBookItem.bookContentList.get(currentSpine).linear){
                        for(int i = currentSpine ; i >= 0 ; i--){

                            if(MooBookItem.bookContentList.get(i).linear){

                                currentSpine = i;
                                String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;
                                jumpToSpine(spineFileName);
                                return;
                            }else{
                                tempMinSpine = tempMinSpine + 1;
                                currentSpine = currentSpine + 1;
                            }
                        }
                        return;
                    }

                    tempPage = tempPage - 1;
                    // The loading flag and timer are set before mainWebView starts loading the
                    // previous spine.
                    changeSpineLoading = true;
                    loadingTimer();
                    mainWebView(currentSpine, MooDefine.TEMP_JUMP_TO_END, 0);
                }
            }
        }
    }

    public void previousSpine() {
        Log.d("ReaderActivity", "previousSpine: ");
        if (currentSpine - 1 >= 0) {

            // Steps back to the nearest linear spine, skipping non-linear ones. If there is none,
            // currentSpine is left unchanged.
            for(int i = currentSpine-1 ; i >= 0 ; i--){

                if(MooBookItem.bookContentList.get(i).linear){
                    currentSpine = i;
                    scrollWebView(currentSpine, MooDefine.SCROLL_TO_END, "");
                    return;
                }
            }
        }
    }

    public void nextSpine() {
        Log.d("ReaderActivity", "nextSpine: nextSpine");
        // The finished mode is only reached from the last spine index. If later spines exist but
        // all are non-linear, nothing happens.
        if (currentSpine+1 <= MooBookItem.bookContentList.size()-1) {
            for(int i = currentSpine+1 ; i < MooBookItem.bookContentList.size() ; i++){

                if(MooBookItem.bookContentList.get(i).linear){
                    currentSpine = i;
                    scrollWebView(currentSpine, MooDefine.SCROLL_TO_TOP, "");
                    return;
                }
            }
        } else {

            // Preview books never record full progress and never show the finished page.
            if( !currentBook.isPreviewBook ){
                readerManager.updateLocalReadingPing(1.0f);
                startReadingFinishedMode();
            }
        }
    }

    /**
     * Loads the page at the active index, which is currentPage for full pagination and tempPage
     * otherwise, opening its spine at leftColumnPosition.
     */
    public void checkNextPagePagination() {

        Log.d("ReaderActivity", "checkNextPagePagination: ");

        if (paginationDone && !useTempPagination)
        {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Pagination Next");
            }

            // An index past the end clears the loading flag and loads nothing.
            if(currentPage <= paginationList.size()-1) {
                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = paginationList.get(currentPage);

                // Pages with leftSpine -1 load nothing in this method.
                if( nextPage.leftSpine != -1 ){
                    currentSpine = nextPage.leftSpine;

                    // A non-linear spine is skipped forward to the next linear one, opened by
                    // href. If every later spine is non-linear, both indexes step back one and the
                    // loading flag is cleared.
                    if( !MooBookItem.bookContentList.get(currentSpine).linear ){

                        for (int i = currentSpine + 1; i < MooBookItem.bookContentList.size(); i++) {

                            if (MooBookItem.bookContentList.get(i).linear) {
                                currentSpine = i;
                                String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                                jumpToSpine(spineFileName);

                                return;
                            }else{
                                if( !MooBookItem.bookContentList.get(i).linear && (i == MooBookItem.bookContentList.size()-1)){
                                    changeSpineLoading = false;
                                    currentPage = currentPage - 1;
                                    tempPage = tempPage - 1;
                                    return;
                                }
                            }
                        }
                        return;
                    }

                    if(readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN){
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                    }else if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN){

                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                        // The right pane shows rightSpine from its start only for pages marked
                        // secondWebView. Otherwise it is removed from the layout.
                        if( nextPage.secondWebView){
                            secondWebView(nextPage.rightSpine, 0, 0);
                        }else{
                            mWebView2.setVisibility(View.GONE);
                        }
                    }

                    setBookmark(nextPage.hasBookmark);
                }
            }else{
                changeSpineLoading = false;
            }
        } else {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination Next");
            }

            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination : " + tempPage);
            }

            if(tempPage <= tempPaginationList.size()-1) {
                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = tempPaginationList.get(tempPage);

                if( nextPage.leftSpine != -1 ){
                    currentSpine = nextPage.leftSpine;

                    if( !MooBookItem.bookContentList.get(currentSpine).linear ){

                        for (int i = currentSpine + 1; i < MooBookItem.bookContentList.size(); i++) {

                            if (MooBookItem.bookContentList.get(i).linear) {
                                currentSpine = i;
                                String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                                jumpToSpine(spineFileName);

                                return;
                            }else{
                                if( !MooBookItem.bookContentList.get(i).linear && (i == MooBookItem.bookContentList.size()-1)){
                                    changeSpineLoading = false;
                                    currentPage = currentPage - 1;
                                    tempPage = tempPage - 1;
                                    return;
                                }
                            }
                        }
                        return;
                    }

                    if(readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN){
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                    }else if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN){
                        // In the two-pane layout the temp pagination is extended before the page
                        // is loaded.
                        appendTempPagination();
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                        if( nextPage.secondWebView){
                            secondWebView(nextPage.rightSpine, 0, 0);
                        }else{
                            mWebView2.setVisibility(View.GONE);
                        }
                    }

                    setBookmark(nextPage.hasBookmark);
                }
            }else{
                changeSpineLoading = false;
            }
        }
    }

    public void checkPreviousPagePagination() {

        Log.d("ReaderActivity", "checkPreviousPagePagination: ");

        // The full list is used only when it is complete and not bypassed by useTempPagination.
        if (paginationDone && !useTempPagination)
        {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Pagination Pre");
            }

            if(currentPage >= 0) {
                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = paginationList.get(currentPage);

                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "[Page]" + currentSpine + " / " + currentPage + " / " + nextPage.leftColumnPosition);
                }

                // currentSpine must be at least 1 here, since the spine before it is read.
                Log.d("ReaderActivity", "checkPreviousPagePagination: " + MooBookItem.bookContentList.get(currentSpine-1).linear);

                // If the spine before is non-linear, the nearest earlier linear spine is opened by
                // href. If every spine down to 0 is non-linear, both indexes step forward one and
                // the loading flag is cleared.
                if( !MooBookItem.bookContentList.get(currentSpine-1).linear ){

                    for (int i = currentSpine-1 ; i >= 0 ; i--) {

                        if (MooBookItem.bookContentList.get(i).linear) {

                            currentSpine = i;
                            String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                            jumpToSpine(spineFileName);

                            return;
                        }else{
                            if( !MooBookItem.bookContentList.get(i).linear && i == 0){
                                changeSpineLoading = false;
                                currentPage = currentPage + 1;
                                tempPage = tempPage + 1;
                                return;
                            }
                        }
                    }

                    return;
                }

                if(readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN){

                    currentSpine = nextPage.leftSpine;

                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Page]" + currentSpine + " / " + nextPage.leftColumnPosition);
                    }

                    mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                }else if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN){
                    if( nextPage.secondWebView == false ){
                        currentSpine = nextPage.leftSpine;
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                        mWebView2.setVisibility(View.GONE);
                    }else{
                        // A page with only a right spine hides the left pane and makes rightSpine
                        // the current spine.
                        if( nextPage.leftSpine == -1 ){
                            mWebView1.setVisibility(View.INVISIBLE);
                            currentSpine = nextPage.rightSpine;
                            secondWebView(currentSpine, 0, 0);
                        }else{
                            currentSpine = nextPage.leftSpine;
                            mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                            secondWebView(nextPage.rightSpine, 0, 0);
                        }
                    }
                }

                setBookmark(nextPage.hasBookmark);
            }else{
                changeSpineLoading = false;
            }
        } else {

            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination Pre");
            }

            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination : " + tempPage);
            }

            if(tempPage >= 0) {

                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = tempPaginationList.get(tempPage);

                if( !MooBookItem.bookContentList.get(currentSpine-1).linear ){

                    for (int i = currentSpine-1 ; i >= 0 ; i--) {

                        if (MooBookItem.bookContentList.get(i).linear) {

                            currentSpine = i;
                            String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                            jumpToSpine(spineFileName);

                            return;
                        }else{
                            if( !MooBookItem.bookContentList.get(i).linear && i == 0){
                                changeSpineLoading = false;
                                currentPage = currentPage + 1;
                                tempPage = tempPage + 1;
                                return;
                            }
                        }
                    }


                    return;
                }

                if(readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN){

                    currentSpine = nextPage.leftSpine;
                    mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                }else if(readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN){
                    // In the two-pane layout the temp pagination is extended at the front before
                    // loading.
                    insertTempPagination();
                    if( nextPage.secondWebView == false){
                        currentSpine = nextPage.leftSpine;
                        mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                        mWebView2.setVisibility(View.GONE);
                    }else{
                        if( nextPage.leftSpine == -1 ){
                            mWebView1.setVisibility(View.INVISIBLE);
                            currentSpine = nextPage.rightSpine;
                            secondWebView(currentSpine, 0, 0);
                        }else{
                            currentSpine = nextPage.leftSpine;
                            mainWebView(currentSpine, MooDefine.JUMP_TO_COLUMN_OFFSET, nextPage.leftColumnPosition);
                            secondWebView(currentSpine+1, 0, 0);
                        }
                    }
                }

                setBookmark(nextPage.hasBookmark);
            }else{
                changeSpineLoading = false;
            }
        }
    }

    /** Calculate the distance between the first two fingers */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers in the event. Example: (0,0) and (3,4) give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        // Example: (0,0) and (4,2) give the point (2,1).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /*
     * --------------------------------------------------------------------------
     * Method: rotation Description: calculate the degree to be rotated by.
     *
     * @param event
     *
     * @return Degrees
     */

    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 returns -180 to 180 degrees for the line from pointer 1 to pointer 0. Example: dx
        // 1 and dy 1 give 45.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Sets a fresh identity matrix on the image view and puts every pinch, drag and rotate field
     * back to its start value.
     */
    private void resetImageZoom() {
        matrix = new Matrix();
        mImageViewZoom.setImageMatrix(matrix);
        savedMatrix = new Matrix();
        imageMode = NONE;
        start = new PointF();
        mid = new PointF();
        oldDist = 1f;
        d = 0f;
        newRot = 0f;
        lastEvent = null;
    }

    private void startReadingFinishedMode(){
        // Show Finished page
        readingFinishedMode = true;
        ImageView mImageView = null;
        // STATE must be non-null. Only "reading" shows finishPage1 with the cover; any other state
        // shows the final page with reading times and rating.
        if( currentBook.STATE.equals("reading") ){
            mImageView = (ImageView) findViewById(R.id.imageView_finish_cover);
            // The cover path is relative to the app's files directory. A missing file falls back
            // to default_cover2.
            File imgFile = new  File(getApplicationContext().getFilesDir() + "/" + currentBook.CoverFile);
            if(imgFile.exists()){
                final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mImageView.setImageBitmap(myBitmap);
            }else {
                mImageView.setImageResource(R.drawable.default_cover2);
            }

            finishPage1.setVisibility(View.VISIBLE);
        }else{
            showReadingFinalPage();
        }
    }

    private void showReadingFinalPage()
    {
        // Show Finished page
        ImageView mImageView = (ImageView) findViewById(R.id.imageView_finish_cover2);
        File imgFile = new  File(getApplicationContext().getFilesDir() + "/" + currentBook.CoverFile);
        if(imgFile.exists()){
            final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mImageView.setImageBitmap(myBitmap);
        }else {
            mImageView.setImageResource(R.drawable.default_cover2);
        }

        mTextViewStartTime.setText(readerManager.parseTimeString(currentBook.STARTED_AT));
        mTextViewEndTime.setText(readerManager.parseTimeString(currentBook.ENDED_AT));
        // DURATION is unboxed here, so it must be non-null.
        mTextViewDuration.setText(readerManager.parseTimeDuration(currentBook.DURATION.intValue()));
        setTextViewStar( currentBook.RATING );

        finishPage3.setVisibility(View.VISIBLE);
    }

    /**
     * nNumbers is expected to be at most 5, the array length. Zero or a negative value leaves
     * every star unfilled.
     */
    private void setTextViewStar( int nNumbers ){
        int nCounts = nNumbers;
        TextView[] textViewArray = new TextView[]{ mTextViewStar1 ,   mTextViewStar2 ,   mTextViewStar3 ,   mTextViewStar4 ,   mTextViewStar5};
        String star = "\uF006";
        String starSolid = "\uF005";
        // All five are reset first, so a lower rating than before clears the stars above it.
        for( TextView mTextView : textViewArray ){
            mTextView.setText(star);
            mTextView.setTextColor( ContextCompat.getColor( this, R.color.gray_cccccc ) );
        }
        // Example: nNumbers 3 fills stars 1 to 3 with starSolid in yellow and leaves 4 and 5 gray.
        for( int i = 0 ; i <= nCounts-1 ; i++ ){
            textViewArray[i].setText(starSolid);
            textViewArray[i].setTextColor( ContextCompat.getColor( this, R.color.yellow_star ));
        }
    }
    /**
     * Values 1 to 5 fill that many stars with the first glyph in yellow and leave the rest as the
     * outline glyph in gray. Any other value leaves all buttons unchanged.
     */
    private void setButtonStar(int starCount) {
        switch (starCount) {
            case 1:
                mButtonStar1.setText("\uf005");
                mButtonStar2.setText("\uf006");
                mButtonStar3.setText("\uf006");
                mButtonStar4.setText("\uf006");
                mButtonStar5.setText("\uf006");
                mButtonStar1.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar2.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                mButtonStar3.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                mButtonStar4.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                mButtonStar5.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                break;
            case 2:
                mButtonStar1.setText("\uf005");
                mButtonStar2.setText("\uf005");
                mButtonStar3.setText("\uf006");
                mButtonStar4.setText("\uf006");
                mButtonStar5.setText("\uf006");
                mButtonStar1.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar2.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar3.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                mButtonStar4.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                mButtonStar5.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                break;
            case 3:
                mButtonStar1.setText("\uf005");
                mButtonStar2.setText("\uf005");
                mButtonStar3.setText("\uf005");
                mButtonStar4.setText("\uf006");
                mButtonStar5.setText("\uf006");
                mButtonStar1.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar2.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar3.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar4.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                mButtonStar5.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                break;
            case 4:
                mButtonStar1.setText("\uf005");
                mButtonStar2.setText("\uf005");
                mButtonStar3.setText("\uf005");
                mButtonStar4.setText("\uf005");
                mButtonStar5.setText("\uf006");
                mButtonStar1.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar2.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar3.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar4.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar5.setTextColor(ContextCompat.getColor(this, R.color.gray_cccccc));
                break;
            case 5:
                mButtonStar1.setText("\uf005");
                mButtonStar2.setText("\uf005");
                mButtonStar3.setText("\uf005");
                mButtonStar4.setText("\uf005");
                mButtonStar5.setText("\uf005");
                mButtonStar1.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar2.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar3.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar4.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                mButtonStar5.setTextColor(ContextCompat.getColor(this, R.color.yellow_star));
                break;
        }
    }
    /**
     * Marks the current book finished with the given end time and duration. Nothing is sent from
     * here.
     */
    public void updateBookReading(String endTime, int duration) {
        currentBook.ENDED_AT = endTime;
        currentBook.DURATION = duration;
        currentBook.STATE = "finished";
    }
    /**
     * Returns 1 for tablets and 0 otherwise.
     */
    public int device(Context context) {
        return isTablet(context) ? 1 : 0;
    }
    /**
     * Large and extra-large screen layouts both count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Returns 0 for portrait. Landscape and undefined both return 1.
     */
    public int getOrientation() {
        int screenOrientation;
        if (getApplicationContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            screenOrientation = MooDefine.ORIENTATION_PORTRAIT;
        } else {
            screenOrientation = MooDefine.ORIENTATION_LANDSCAPE;
        }
        return screenOrientation;
    }
    /**
     * This runs when focus is gained and when it is lost, after layout, so the tooltip has
     * measured sizes to read.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        tooltipWidth = tooltip.getMeasuredWidth();
        tooltipHeight = tooltip.getMeasuredHeight();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        orientation = true;
        Boolean needRestart = true;
        if(readerIntro.getVisibility() == View.VISIBLE){
            readerIntro.setVisibility(View.GONE);
        }
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if(MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
            // The progress bar shown above is hidden again here, because nothing reloads in this
            // branch.
            if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL && readerManager.afterLollipop) {
                needRestart = false;
                orientation = false;
                mProgressBarLoading.setVisibility(View.INVISIBLE);
                adjustUISize();
                viewPagerLimitCount = 1;
                mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);
            } else if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                mWebViewFixedLayoutScroll.setVisibility(View.INVISIBLE);
                // Scroll layout drops history and cache so the restart does not bring back pages
                // laid out for the old size.
                mWebViewFixedLayoutScroll.clearHistory();
                mWebViewFixedLayoutScroll.clearCache(true);
            } else {
                mViewPagerFixedLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            mWebView1.setVisibility(View.INVISIBLE);
            mWebView2.setVisibility(View.INVISIBLE);
        }
        if(MooDefine.DEBUG) Log.d("ReaderActivity","::::::R:::::::");
        if (needRestart) {
            Handler handler = new Handler();
            Runnable restart = new Runnable() {
                @Override
                public void run() {
                    startReader();
                }
            };
            // The reader restarts 1000 ms after the change, not at once. The hidden views and the
            // visible progress bar cover that gap.
            handler.postDelayed(restart, 1000);
        }
    }
    /**
     * Adds the floating view as a window over other apps. It uses TYPE_PHONE, which needs the
     * overlay permission.
     */
    private void createView(String pathTitle,String imagePath){

        Log.d("ReaderActivity", "createView: "+pathTitle);
        myFV = new MyFloatView(getApplicationContext(), pathTitle,imagePath, new myFloatViewListener() {
            @Override
            public void onTaskComplete(boolean isPlay) {
                // The view reports playback state through this callback. isPlay is written only
                // here.
                ReaderActivity.this.isPlay = isPlay;
            }

        });
        wm= (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // The layout params come from the application object, so these settings change the one
        // shared instance.
        wmParams =((MyApplication)getApplication()).getmWParams();
        wmParams.type= WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format= PixelFormat.RGBA_8888;
        // Not touch-modal and not focusable let touches outside the view and key events reach this
        // activity.
        wmParams.flags= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity= Gravity.LEFT | Gravity.TOP;
        Display display =  wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // Offsets are in pixels. On a 1080x1920 display this gives x 410 and y 1590, that is 330
        // above the bottom edge.
        wmParams.x=screenWidth/2-130;
        wmParams.y=screenHeight-130-200;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wm.addView(myFV,wmParams);
    }
    /**
     * Volume keys turn pages only while isPlaying is false. Otherwise they return false,
     * unconsumed. Scroll fixed layout (readerLayout 2) takes the key but does not move.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean usedKeyEvent = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!isPlaying) {
                    if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                        if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
                            // ViewPager clamps the index, so pressing back on the first page stays
                            // on page 0.
                            mViewPagerFixedLayout.setCurrentItem(mViewPagerFixedLayout.getCurrentItem() - 1, false);
                        }
                    } else {
                        previousPage();
                    }
                    usedKeyEvent = true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isPlaying) {
                    if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                        if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
                            mViewPagerFixedLayout.setCurrentItem(mViewPagerFixedLayout.getCurrentItem() + 1, false);
                        }
                    } else {
                        nextPage();
                    }
                    usedKeyEvent = true;
                }
                break;
            // Mute is always taken, whatever the playback state.
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                usedKeyEvent=true;
                break;

            default:
                usedKeyEvent = super.onKeyDown(keyCode, event);
        }
        return usedKeyEvent;
    }


    public class FixedLayoutPagerAdapter extends PagerAdapter{
        private Context context;
        public FixedLayoutPagerAdapter(Activity context){ this.context = context;}
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            ReaderActivity.this.currentViewPage = (View)object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout;
            // Inflated without a parent, then added to the container below. The layout itself is
            // the key that isViewFromObject compares.
            layout = LayoutInflater.from(context).inflate(R.layout.reader_fixed_layout_pager, null);
            final WebView mWebView = (WebView)layout.findViewById(R.id.webView_fixed_layout_pager);
            // Tagged by position, e.g. "WebView3" for page 3.
            mWebView.setTag("WebView" + position);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setTextZoom(100);
            // Page scripts reach WebAppInterface under the name "Android", which needs the
            // JavaScript enabled above.
            mWebView.addJavascriptInterface(new WebAppInterface(ReaderActivity.this), "Android");
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            if(MooDefine.DEBUG) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
            // This listener goes on the shared pager, so each instantiated page adds one, and
            // destroyItem removes it again. Each stops audio only in its own WebView, and only
            // while mSeeking is true.
            ViewPager.OnPageChangeListener stopAudiosListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    if(mSeeking)
                        mWebView.loadUrl("javascript:fixedLayout.stopAudios();");

                }
                @Override
                public void onPageSelected(int i) {
                    if(mSeeking)
                        mWebView.loadUrl("javascript:fixedLayout.stopAudios();");
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    if(mSeeking)
                        mWebView.loadUrl("javascript:fixedLayout.stopAudios();");
                }
            };
            mViewPagerFixedLayout.addOnPageChangeListener(stopAudiosListener);
            layout.setTag(stopAudiosListener);
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchAction = TouchAction.Down;
                            Log.d("ReaderActivity","onTouch: Down");
                            Log.d("ReaderActivity","onTouch: "+isFunctionBarAppear);
                            break;
                        case MotionEvent.ACTION_UP:
                            touchAction = TouchAction.Up;
                            Log.d("ReaderActivity", "Unlock paging");
                            mWebView.loadUrl("javascript:fixedLayout.stopAudios();");
                            Log.d("ReaderActivity","onTouch: "+isFunctionBarAppear);
                            mViewPagerFixedLayout.setPagingEnabled(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Log.d("ReaderActivity", "onTouch: ACTION_MOVE");
                            break;
                    }
                    // Returning false leaves the WebView free to handle the touch, including zoom
                    // and links.
                    return false;
                }
            });
            mWebView.setWebViewClient(new WebViewClient(){
                float defaultScale;
                Boolean init = true;
                String newString = "";
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("ReaderActivity", "url" + url);
                    Log.d("ReaderActivity", "shouldOverrideUrlLoading: in");
                    // The local server prefix is stripped before the tests below, so it can never
                    // itself set off the http branch. Only what follows it is matched.
                    if(url.contains(serverManager.localHostURL())){
                        url = url.replace(serverManager.localHostURL(),"");
                        if(MooDefine.DEBUG) Log.d("ReaderActivity","[Fixlayout URL ALTERED]" + url);
                    }
                    webViewOnClick = true;
                    if (url.contains("audio-")){
                        // Lock paging while an audio control is being dragged
                        if(touchAction == TouchAction.Down && url.contains("seeking")){
                            mViewPagerFixedLayout.setPagingEnabled(false);
                        }

                        // Returning false lets the WebView handle audio URLs itself.
                        return false;
                    }else if(url.contains("http")){
                        // External links open the alert, and true keeps the page WebView from
                        // navigating away.
                        openUrlAlert(url);
                        return true;
                    }else{
                        return false;
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                    // Only the first scale change is kept, so defaultScale holds the scale the
                    // page started at.
                    if(init) {
                        defaultScale = oldScale;
                        init = false;
                    }
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d("ReaderActivity", "onPageFinished: " + url);
                     Log.d("ReaderActivity", "onPageFinished: " + this.newString);
                    mProgressBarLoading.setVisibility(View.GONE);
                    changeSpineLoading = false;
                    try{
                        // The position is the one captured when the page was created. If
                        // paginationList has shrunk since then, get() throws and the failure is
                        // logged as index/size, e.g. 12/10.
                        MooPagination page = paginationList.get(position);
                            // Layout 0 always shows one centred spine. Layout 1 treats centerSpine
                            // -1 as a left/right spread. Any other layout loads nothing.
                            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                readerManager.loadFixedLayoutCenterContent(view, page.centerSpine);
                            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                                if (page.centerSpine != -1) {
                                    readerManager.loadFixedLayoutCenterContent(view, page.centerSpine);
                                } else {
                                    readerManager.loadFixedLayoutLeftRightContent(view, page.leftSpine, page.rightSpine);
                                }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.log(
                                String.format("mooLoadBookSpineTask/Out of bounds:%s(%s/%s)",
                                        currentBook.BookID,
                                        position,
                                        paginationList.size()));

                    }
                }
            });
            // Content is loaded after the client is set, so onPageFinished always sees this page's
            // position.
            readerManager.loadFixedLayoutStructure(mWebView, position);
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            // The page count follows paginationList. Changing the list needs notifyDataSetChanged
            // on this adapter.
            return paginationList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
            mViewPagerFixedLayout.removeOnPageChangeListener((ViewPager.OnPageChangeListener) ((View) view).getTag());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View)object;
        }

    }


    /**
     * Android Interface
     */
    //*****************************WebViewInterface*****************************
    // Callbacks invoked from the reader's JavaScript in the web views.
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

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
                    ReaderActivity.this.myFV = null;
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
                            case MooDefine.LAYOUT_SINGLE_COLUMN:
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
                                    ReaderActivity.this.paginationWebView(ReaderActivity.this.spineCountForPagination, MooDefine.CALCULATING_MODE, 0);
                                    return;
                                } else {
                                    ReaderActivity.this.generatePagination();
                                    return;
                                }
                            case MooDefine.LAYOUT_DOUBLE_COLUMN:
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
                                    ReaderActivity.this.paginationWebView(ReaderActivity.this.spineCountForPagination, MooDefine.CALCULATING_MODE, 0);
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
                            if (ReaderActivity.this.readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                ReaderActivity.this.CFIJumpPosition = CFIPosition - 1;
                            } else if (ReaderActivity.this.readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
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
                            case MooDefine.LAYOUT_SINGLE_COLUMN:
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
                                    ReaderActivity.this.tempPaginationWebView(ReaderActivity.this.spineCountForTemp, MooDefine.CALCULATING_MODE_TEMP, 0);
                                    return;
                                } else {
                                    ReaderActivity.this.generateTempPagination();
                                    return;
                                }
                            case MooDefine.LAYOUT_DOUBLE_COLUMN:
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
                                    ReaderActivity.this.tempPaginationWebView(ReaderActivity.this.spineCountForTemp, MooDefine.CALCULATING_MODE_TEMP, 0);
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
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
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
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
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
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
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
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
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
                            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                CFIJumpPosition = CFIPosition - 1;
                            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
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
                        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                            IDJumpPosition = IdPoition - 1;
                        } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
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
                            if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                                if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == IDJumpPosition) {
                                    jumpByPaginationList(i);
                                    break;
                                }
                            } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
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

        /**
         * JavaScript bridge calls arrive on a WebView worker thread. Every handler that touches
         * views or reader state therefore goes through runOnUiThread.
         */
        @JavascriptInterface
        public void getImageSource(final String imgPath) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String imagePath = imgPath;
                    Log.d("ReaderActivity", "run: " + imagePath);
                    try {
                        // Decoding comes before the "../" strip, so percent-encoded sequences are
                        // already plain text when they are removed. If decoding fails, the raw
                        // string is used as is.
                        imagePath = URLDecoder.decode(imagePath, "UTF-8");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (imagePath.contains("../")) {
                        imagePath = imagePath.replace("../", "");

                    }
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", readerManager.bookRootURL + imagePath);
                    File imgFile = new File(readerManager.bookRootURL + imagePath);
                    // The zoom overlay only opens when the file exists, its canonical path lies
                    // under the book root and it decodes. Otherwise the call does nothing visible.
                    if (imgFile.exists() && isInsideBookRoot(imgFile)) {
                        resetImageZoom();
                        // Encrypted entries are decrypted as a stream with serverManager.KEY.
                        // Other entries are decoded straight from the file.
                        if (serverManager.checkEncryption(imagePath)) {
                            Log.e("ReaderActivity", "需要解密喔");
                            mZoomBitmap = null;
                            try {
                                InputStream decryptedStream = CipherUtils.decryptToInputStream(imgFile, serverManager.KEY, true, false);
                                try {
                                    mZoomBitmap = BitmapFactory.decodeStream(decryptedStream);
                                } finally {
                                    decryptedStream.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("ReaderActivity", "run: " + e.getMessage());
                            }
                        } else {
                            mZoomBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        }
                        if (mZoomBitmap == null) return;
                        float x = 0, y = 150;
                        mImageViewZoom.setImageBitmap(Bitmap.createScaledBitmap(mZoomBitmap, mZoomBitmap.getWidth(), mZoomBitmap.getHeight(), true));
                        float imgWidth = mImageViewZoom.getDrawable().getIntrinsicWidth();
                        float imgHeight = mImageViewZoom.getDrawable().getIntrinsicHeight();
                        float imgRatio = imgWidth / imgHeight;
                        float imgRatio2 = imgHeight / imgWidth;
                        if (imgHeight >= screenHeight - 300) {
                            Log.d("ReaderActivity", "run: 1");
                            // The scale makes the height exactly screenHeight - 300 and keeps the
                            // aspect ratio. With screen 1080x1920 and image 1000x2000, both
                            // factors are 0.81, giving 810x1620.
                            matrix.postScale(((screenHeight - 300) * imgRatio / imgWidth), (screenHeight - 300) / imgHeight);
                            mImageViewZoom.setImageMatrix(matrix);
                            int widthNew = (int) ((screenHeight - 300) * imgRatio);
                            int heightNew = screenHeight - 300;
                            // This is integer division because both operands are int. With the
                            // numbers above, x = (1080 - 810) / 2 = 135, and y stays at 150.
                            x = (screenWidth - widthNew) / 2;
                        } else if (imgWidth >= screenWidth - 100) {
                            Log.d("ReaderActivity", "run: 2");
                            // The scale makes the width screenWidth - 100 and keeps the aspect
                            // ratio. With screen 1080x1920 and image 1200x600, the factor is
                            // 980/1200, giving about 980x490.
                            matrix.postScale((screenWidth - 100) / imgWidth, ((screenWidth - 100) * imgRatio2) / imgHeight);
                            mImageViewZoom.setImageMatrix(matrix);
                            int widthNew = screenWidth - 100;
                            int heightNew = (int) ((screenWidth - 100) * imgRatio2);
                            Log.d("ReaderActivity", "run: " + widthNew);
                            Log.d("ReaderActivity", "run: " + heightNew);
                            x = 50;
                            // The image is centred vertically with integer division. With the
                            // numbers above, y = (1920 - 490) / 2 = 715, and x is the fixed 50 px
                            // margin.
                            y = (screenHeight - heightNew) / 2;
                            Log.d("ReaderActivity", "run: " + y);
                        } else {
                            Log.d("ReaderActivity", "run: 3");
                            // This branch is reached only when the image is smaller than
                            // screenWidth - 100 and screenHeight - 300. So both tests hold and the
                            // unscaled image is centred on both axes.
                            if (imgWidth < screenWidth) x = (screenWidth - imgWidth) / 2;
                            if (imgHeight < (screenHeight - 150)) y = (screenHeight - imgHeight) / 2;
                        }
                        // postTranslate is applied after the scale, so x and y are in screen
                        // pixels, not in scaled image pixels.
                        matrix.postTranslate(x, y);
                        mImageViewZoom.setImageMatrix(matrix);
                        zoomingImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void popupFootnote(final String content) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    functionOnClick = true;
                    mTextViewFootnoteContent.setText(content);
                    readerFootnote.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    // Each popup replaces the shadow's click listener. A tap on the shadow hides
                    // both the footnote and the shadow.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            functionOnClick = true;
                            readerFootnote.setVisibility(View.GONE);
                            shadow.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void jumpToFootnoteId(final String footnoteID) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", ":::Footnote Jump:::" + footnoteID);
                    // In scroll layout the jump happens right away. In the other layouts it is
                    // ignored until pagination is done.
                    if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                        pageChanged = true;
                        pageChangedInDuration = true;
                        functionOnClick = true;
                        IdPath = footnoteID;
                        scrollWebView(currentSpine, MooDefine.SCROLL_TO_ID, IdPath);
                    } else {
                        if (paginationDone) {
                            pageChanged = true;
                            pageChangedInDuration = true;
                            functionOnClick = true;
                            IdPath = footnoteID;
                            useTempPagination = false;
                            changeSpineLoading = true;
                            loadingTimer();
                            mainWebView(currentSpine, MooDefine.JUMP_TO_ID, IdPath);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void jumpToOffset(final int offset) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", "Jump To ------->" + offset);
                    // A reload is flagged only on the first pagination-driven start, when the page
                    // start position is 1 and the page sent is 0.
                    if (firstStartByPagination && pageStartPosition == 1 && offset == 0) {
                        webViewReload = true;
                    }
                    if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_NATIVE) {
                        int realOffset = 0;
                        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                            // The offset is a page index. With pageWidth 1080 and offset 3, the
                            // scroll is 3240 px.
                            realOffset = offset * MooReaderManager.pageWidth;
                        } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                            // Multiplication happens before the integer division by 2. With offset
                            // 3 and pageWidth 1081, this gives 3243 / 2 = 1621. Layouts other than
                            // 0 and 1 leave the offset at 0.
                            realOffset = offset * MooReaderManager.pageWidth/2;
                        }
                        if (realOffset < 0) realOffset = 0;
                        // Above API 18 the scroll happens at once. Otherwise it is stored for
                        // later, and an offset of 0 is not stored at all.
                        if (Build.VERSION.SDK_INT > 18) {
                            mWebView1.scrollTo(realOffset, 0);
                        } else {
                            if (offset > 0) {
                                MooReaderManager.webviewNeedScroll = true;
                                MooReaderManager.webviewScrollPosition = realOffset;
                            }
                        }
                        if (MooDefine.DEBUG)
                            Log.e("ReaderActivity", "Scroll To Native:" + realOffset + "/" + MooReaderManager.pageWidth);
                    } else if (MooReaderManager.scrollMethod == MooDefine.SCROLL_METHOD_JAVASCRIPT) {
                        int realOffsetJS = 0;
                        if (readerManager.readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                            realOffsetJS = offset * MooReaderManager.pageWidthJS;
                        } else if (readerManager.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                            realOffsetJS = offset * MooReaderManager.pageWidthJS/2;
                        }
                        if (realOffsetJS < 0) realOffsetJS = 0;
                        if (Build.VERSION.SDK_INT > 18) {
                            mWebView1.loadUrl("javascript:window.scrollTo(" + realOffsetJS + "," + 0 + ")");
                        } else {
                            if (offset > 0) {
                                MooReaderManager.webviewNeedScroll = true;
                                MooReaderManager.webviewScrollPositionJS = realOffsetJS;
                            }
                        }
                        if (MooDefine.DEBUG) {
                            Log.e("ReaderActivity", "Scroll To JS:" + realOffsetJS + "/" + MooReaderManager.pageWidthJS );
                        }
                    }
                    // Only the first set flag is handled, and that flag is cleared after its step
                    // runs. The page counter and seek bar are updated only when none is set and
                    // full pagination is in use.
                    if (firstStartByPagination) {
                        checkCurrentPage(offset);
                        paginationReady();
                        firstStartByPagination = false;
                    } else if (firstStartByTemp) {
                        CFIJumpPosition = offset;
                        generateTempPagination();
                        firstStartByTemp = false;
                    } else if (insertTempSpine) {
                        insertOneTempPagination();
                        insertTempSpine = false;
                    } else if (appendTempSpine) {
                        appendOneTempPagination();
                        appendTempSpine = false;
                    } else {
                        if (!useTempPagination) {
                            checkCurrentPagePosition(offset);
                            mSeekBarPagination.setProgress(currentPage);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void scrollToPosition(final int position, final int contentHeight) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MooDefine.DEBUG)
                        Log.d("ReaderActivity", "Scroll To ------->" + position + "/" + contentHeight);
                    // CSS pixels become device pixels, rounded half up. Position 100 at density
                    // 2.625 gives 262.5 + 0.5, truncated to 263.
                    final int realOffset = (int) ((position * density) + .5f);
                    if (Build.VERSION.SDK_INT > 18) {
                        mWebView1.scrollTo(0, realOffset);
                    } else {
                        if (realOffset > 0) {
                            mWebView1.setVisibility(View.VISIBLE);
                            MooReaderManager.webviewNeedScroll = true;
                            MooReaderManager.webviewScrollPosition = realOffset;
                        }
                    }
                    webViewContentHeight = (int) ((contentHeight * density) + .5f);
                    // The scroll seek bar and bookmark icon are refreshed only in scroll layout.
                    if (readerManager.readerLayout == MooDefine.LAYOUT_SCROLL) {
                        initScrollSeekBar();
                        checkBookmarkVisible(mWebView1.getScrollY());
                    }
                }
            });
        }

        @JavascriptInterface
        public void bookmarkPositionForScroll(final String bookmarkPositionJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The list is cleared before parsing. Malformed JSON leaves it empty, or
                    // holding the entries parsed before the error.
                    bookmarkPositionListForScroll.clear();
                    try {
                        JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                        for (int index = 0; index <= bookmarkArray.length() - 1; index++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject positionObject = bookmarkArray.getJSONObject(index);
                            getPosition.CFI_ID = positionObject.getString("id");
                            // Positions here are stored in device pixels, unlike the page-based
                            // lists, whose positions are stored one lower than sent.
                            getPosition.position = (int) ((positionObject.getInt("position") * density) + .5f);
                            getPosition.spine = currentSpine;
                            bookmarkPositionListForScroll.add(getPosition);
                            if (MooDefine.DEBUG)
                                Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @JavascriptInterface
        public void overScrollSwitch(final boolean active) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This stores a static flag, so it affects every user of MooOverScrollManager,
                    // not just this activity.
                    MooOverScrollManager.alwaysActive = active;
                }
            });
        }

        @JavascriptInterface
        public void bookmarkPosition(final String bookmarkPositionJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Bookmark positions are ignored while temporary pagination is active.
                    if (!useTempPagination) {
                        bookmarkPositionListPage.clear();
                        try {
                            JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                            for (int index = 0; index <= bookmarkArray.length() - 1; index++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject positionObject = bookmarkArray.getJSONObject(index);
                                getPosition.CFI_ID = positionObject.getString("id");
                                // The position is stored one lower than sent, so a sent position
                                // of 1 becomes 0.
                                getPosition.position = positionObject.getInt("position") - 1;
                                getPosition.spine = currentSpine;
                                bookmarkPositionListPage.add(getPosition);
                            }
                            for (MooCFI bookmarkCFI : bookmarkPositionListPage) {
                                appendBookmarkToPaginationList(bookmarkCFI);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void currentSpineInfoForTemp(final int columnCount, final String bookmarkPositionJson, final String highlightPositionJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MooColumnCount temp = new MooColumnCount();
                    // A layout other than 0 or 1 adds the object with its default fields. Layout 1
                    // always records a page count of 0.
                    switch (readerManager.readerLayout) {
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
                            temp.spineTitle = "title";
                            temp.spine = currentSpine;
                            temp.readerLayout = readerManager.readerLayout;
                            temp.pageCount = columnCount;
                            temp.columnCount = columnCount;
                            break;
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
                            temp.spineTitle = "title";
                            temp.spine = currentSpine;
                            temp.readerLayout = readerManager.readerLayout;
                            temp.pageCount = 0;
                            temp.columnCount = columnCount;
                            break;
                    }
                    // If none of the three flags is set, the column entry is dropped. The
                    // bookmarks and highlights below are still appended.
                    if (firstStartByTemp) {
                        tempColumnList.add(temp);
                    } else if (appendTempSpine) {
                        tempColumnList.add(temp);
                    } else if (insertTempSpine) {
                        // An inserted spine goes to the front, so tempColumnList stays in spine
                        // order when earlier spines load later.
                        tempColumnList.add(0, temp);
                    }
                    try {
                        // These temporary lists are appended to and never cleared here, so every
                        // spine reported adds its entries.
                        JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                        for (int index = 0; index <= bookmarkArray.length() - 1; index++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject positionObject = bookmarkArray.getJSONObject(index);
                            getPosition.CFI_ID = positionObject.getString("id");
                            getPosition.position = positionObject.getInt("position") - 1;
                            getPosition.spine = currentSpine;
                            bookmarkPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG)
                                Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                        }
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                    }
                    try {
                        // A highlight parse failure is swallowed. Entries added before the error
                        // are kept.
                        JSONArray highlightArray = new JSONObject(highlightPositionJson).getJSONArray("highlights");
                        for (int index = 0; index <= highlightArray.length() - 1; index++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject positionObject = highlightArray.getJSONObject(index);
                            getPosition.CFI_ID = positionObject.getString("id");
                            getPosition.position = positionObject.getInt("position") - 1;
                            getPosition.spine = currentSpine;
                            highlightPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG)
                                Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }

        @JavascriptInterface
        public void fixedLayoutScrollTo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void audio() {
            // This runs on the bridge thread and only logs, so it must not touch views.
            Log.d("ReaderActivity", "Audio:");
        }

    }


    public class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
        /**
         * Every touch down restarts the screen timer. Returning false does not stop tap,
         * double-tap or fling detection.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            initScreenTimer();
            return false;
        }
        /**
         * Double tap is ignored while a footnote is shown. If a zoomed image is open it closes it,
         * otherwise it asks the tapped WebView for an image at currentX, currentY.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(readerFootnote.getVisibility() != View.VISIBLE){
                if(zoomingImage.getVisibility() == View.VISIBLE){
                    zoomingImage.setVisibility(View.GONE);
                }else {
                    // webViewTap picks the target WebView. Values other than 1 and 2 do nothing.
                    if (webViewTap == 1) {
                        if(MooDefine.DEBUG) Log.d("ReaderActivity", "Double Tap WebView 1");
                        mWebView1.loadUrl("javascript:moo.checkImage(" + currentX + "," + currentY + ")");
                    } else if (webViewTap == 2) {
                        if(MooDefine.DEBUG) Log.d("ReaderActivity", "Double Tap WebView 2");
                        mWebView2.loadUrl("javascript:moo.checkImage(" + currentX + "," + currentY + ")");
                    }
                }
            }
            return true;
        }
        /**
         * Taps do nothing while app tips or the scribble layout is open. The first tap after the
         * scribble layout closes is used up only to reset closeScribblLayout.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            onTouchEvent(event);
            // Left third turns back, right third turns forward, middle opens the function bar
            int screenDivideIn3 = screenWidth / 3;
            if (mFrameLayoutAppTips.getVisibility() != View.VISIBLE && !openScribblLayout) {
                if (!closeScribblLayout) {
                    closeScribblLayout = true;
                }else {
                    if (!eventCondition()) {
                        // While a spine is loading, side taps fail both tests and open the
                        // function bar instead of turning the page.
                        if (event.getX() <= screenDivideIn3 && !changeSpineLoading) {
                            if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                                if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
                                    mViewPagerFixedLayout.setCurrentItem(mViewPagerFixedLayout.getCurrentItem() - 1, false);
                                }
                            } else {
                                previousPage();
                            }
                        } else if (event.getX() >= screenDivideIn3 * 2 && !changeSpineLoading) {
                            if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_FIXED_LAYOUT) {
                                if (readerManager.readerLayout != MooDefine.LAYOUT_SCROLL) {
                                    mViewPagerFixedLayout.setCurrentItem(mViewPagerFixedLayout.getCurrentItem() + 1, false);
                                }
                            } else {
                                nextPage();
                            }
                        } else {
                            callFunctionBar();
                        }
                    } else {
                        resetCondition();
                    }
                }
            }
            return true;
        }
        /**
         * Only reflowable books (bookType 0) page on fling. Fixed layout leaves swiping to the
         * ViewPager.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            final int FLING_MIN_DISTANCE = 20, FLING_MIN_VELOCITY = 0;

            if(mFrameLayoutAppTips.getVisibility() == View.VISIBLE) return true;
            if (MooEpubManager.bookType == MooDefine.BOOK_TYPE_REFLOWABLE) {
                // A swipe must move more than 20 px, e.g. from x 300 to 250 goes forward. A
                // minimum velocity of 0 accepts any nonzero horizontal speed.
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE &&
                        Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (!changeSpineLoading && !eventCondition()) {
                        nextPage();
                    } else {
                        resetCondition();
                    }
                } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE &&
                        Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (!changeSpineLoading && !eventCondition()) {
                        previousPage();
                    } else {
                        resetCondition();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Both paths are made canonical, so "..", "." and symbolic links are resolved before
     * comparing. Any IOException returns false, and the image is then not shown.
     */
    private boolean isInsideBookRoot(File file) {
        try {
            String root = new File(readerManager.bookRootURL).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps a sibling folder from matching. With root "/books/a",
            // "/books/ab/x.png" is rejected and "/books/a/x.png" is accepted.
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(rootPrefix);
        } catch (IOException e) {
            return false;
        }
    }
}
