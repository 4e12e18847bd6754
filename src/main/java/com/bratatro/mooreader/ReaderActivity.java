package com.bratatro.mooreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.Classes.MooScribbles;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.CLManager;
import com.bratatro.mooreader.Managers.MooAppTipsManager;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooDecryptManager;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSyncManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Utils.MyFloatView;
import com.bratatro.mooreader.widget.CircleImageView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reading screen for one book. Besides its own lifecycle it is the listener for both the app-tips
 * fragment and the tips-content fragment, so those fragments report their interactions back here.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    protected static final String TAG = "ReaderActivity";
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
     */
    private static Boolean isFunctionBarAppear = false;
    /**
     * Public and static, so other classes can read or change it without a reference to this
     * activity.
     */
    public static Boolean isPreviewButtonClickable = true;
    private Timer highlightTimer;
    private Timer fixedLayoutAppendTimer;
    private Timer screenTimer;
    private Timer readerSyncTimer;
    private Handler scrollHandler;
    private Runnable scrollCFIRunnable;
    private TimerTask fixedLayoutAppendTimerTask;
    private TouchAction touchAction = TouchAction.Default;

    private DBHelper dbhelper = null;
    private MooStringManager mooString = MooStringManager.getInstance();
    private GestureDetectorCompat mDetector;

    private DrawerLayout mDrawerLayout;
    private View mViewSpinnerFit;
    private ExpandableListView mExpandListViewNavPoints;
    private ListView mListViewBookmark;
    private ExpandableListView mExpandListViewHighlight;
    private View drawerNavPointsAndBookmark;
    private View drawerHighlight;
    private RelativeLayout mRelativeSettingTheme;
    private RelativeLayout mRelativeSettingFont;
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
    private SeekBar mSeekBarPagination;
    private TextView mTextViewPagination;
    private TextView mTextViewDrawerAlert;
    private TextView mTextViewDuration;
    private TextView mTextViewStartTime;
    private TextView mTextViewEndTime;

    private SeekBar mSeekBarBrightness;

    private View popupSetting;
    private TextView mTextViewPopSizeUp;
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private ObservableWebView mWebViewFixedLayoutScroll;
    private WebView mWebViewPage;
    private WebView mWebViewScreen;
    private WebView mWebViewPopSizeExample;
    private WebView mWebViewTemp;
    private FrameLayout webViewDemoFrame;

    private View seekWindow;
    private TextView mTextViewSeekPercent;
    private TextView mTextViewSeekPage;
    private TextView mTextViewSeekChapter;

    private View popupAnnotation;
    private View popupMore;
    private View tooltip;
    private View tooltip2;
    private TextView mTextViewAnnotation;
    private EditText mEditTextAnnotation;

    private ImageView shadow;

    private Button mButtonHighlight;
    private Button mButtonBookmark;
    private Button mButtonFitType;

    private ImageView mImageViewZoom;
    private Bitmap mZoomBitmap;

    private LinearLayout mScribblesImagView;

    private MooBookItem currentBook = new MooBookItem();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooDecryptManager decryptManager = MooDecryptManager.getInstance();
    private MooSyncManager syncManager = MooSyncManager.getInstance();
    private MooDataManager dataManager = MooDataManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private BratatroApi bratatroAPI = BratatroApi.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    private MooAppTipsManager appTips = new MooAppTipsManager();
    private CLManager clManager = new CLManager();

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Together with `Scribble_B`, `Scribble_R` and `Scribble_G`, these start unset. `Scribble_A`
     * is a boxed Double and is null until something assigns it.
     */
    private Double Scribble_A;
    private int Scribble_B;
    private int Scribble_R;
    private int Scribble_G;
    private String scribbleList;
    private int imageMode = NONE;

    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Starts at 1 rather than 0, so anything that divides by this value does not divide by zero
     * before a real measurement replaces it.
     */
    private float oldDist = 1f;
    private float d = 0f;
    private float newRot = 0f;
    private float[] lastEvent = null;

    private int screenWidth;
    private int screenHeight;
    private int tooltipWidth;
    private int tooltipHeight;
    private int spinePercentage;
    private int nextSpinePercentage;
    private int currentX;
    private int currentY;
    private float density;

    private MooCFI currentBookmark;
    private MooHighLights currentHighlight;

    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    private ArrayList<MooColumnCount> columnList = new ArrayList<MooColumnCount>();
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList<MooColumnCount>();

    private ArrayList<MooCFI> bookmarkPositionListTemp = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkAppendList = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkRemoveList = new ArrayList<MooCFI>();

    private ArrayList<MooCFI> highlightAppendList = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListTemp = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListPage = new ArrayList<MooCFI>();
    private ArrayList<MooScribbles> mooScribblesArrayList = new ArrayList<>();

    private CustomTouchViewPager mViewPagerFixedLayout;
    private View mViewOverScrollTop;
    private View mViewOverScrollEnd;
    private TextView mTextViewOverScrollEnd;
    ViewGroup.LayoutParams iv_params_b;
    ViewGroup.LayoutParams iv_params_c;

    ImageView selectRed;
    ImageView selectYellow;
    ImageView selectGreen;
    ImageView selectPurple;
    private AppTipsFragment appTipsFragment;

    private int currentSpine = 0;
    private int currentPage = 0;
    private int spineCountForPagination = 0;
    private int spineCountForTemp = 0;
    private int tempMinSpine = 0;
    private int tempMaxSpine = 0;
    private int tempPage = 0;
    private int leftColumnPosition = 0;

    private String CFIPath = "";
    private String IdPath = "";
    /**
     * Both jump positions start at -1, which no list index can equal, unlike 0.
     */
    private int CFIJumpPosition = -1;
    private int IDJumpPosition = -1;
    private String jumpByBookmarkID = "";
    private String jumpByHighlightID = "";

    private String feedbackType = "ERROR";

    private int progressInterval;
    private View zoomingImage;

    private int highlightDelayTime = 0;
    private int tipsCount = 0;

    private FixedLayoutPagerAdapter fixedLayoutPagerAdapter;

    private int webViewContentHeight = 0;
    private int pageStartPosition = 0;
    private int bookmarkVisiblPosition = 0;

    private float fixedLayoutWebviewInitScale;
    private float fixedLayoutWebviewScale = 1.0f;
    private int highlightNodePosition = 0;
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
    private View readerFootnote;

    private  TextView mTextViewLoading;
    private  ProgressBar mProgressBarLoading;

    private int viewPagerLimitCount = 1;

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
    private Button mButtonFeedG;
    private Button mButtonFeedH;

    private EditText mEditTextFeedEmail;
    private EditText mEditTextFeedPhoneNum;
    private EditText mEditTextFeedSubject;
    private EditText mEditTextFeedContent;

    private TextView mTextViewFootnoteContent;

    private View feedbackWindow;

    private TextView  mTextViewPopSizeDown;

    private RelativeLayout mainLayout;

    private Typeface iconFont;
    private Typeface iconFont2;
    private Typeface thin;

    private Boolean changeSpineLoading = false;

    private Boolean mSeekBarBoolean = false;
    private Boolean bookIsOpened = false;

    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean useTempPagination = true;
    private Boolean needPagination = true;
    private Boolean forceStopPagination = false;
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
    private Boolean functionOnClick = false;
    private Boolean longPress =false;
    private Boolean isHighlighting = false;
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
     */
    private int webViewFocus = 1;
    private int webViewTap = 1;

    private boolean mSrollBoolean = false;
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

}
