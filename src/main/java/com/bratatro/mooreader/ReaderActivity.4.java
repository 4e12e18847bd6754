package com.bratatro.mooreader;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooAppTipsManager;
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

/**
 * Reader screen; also receives callbacks from both the app-tips and tips-content fragments.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,TipsContentFragment.OnFragmentInteractionListener {
    private float density;
    //Parameters related to ReaderTips
    private FrameLayout mFrameLayoutAppTips;
    private ImageView header,footer;

    private LinearLayout mScribblesImagView;

    private Typeface iconFont,iconFont2,thin;
    private RelativeLayout mainLayout;
    private FrameLayout webViewDemoFrame;

    /**
     * These managers are shared singletons, so initClasses binds each one to whichever
     * ReaderActivity was created last.
     */
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooDecryptManager decryptManager = MooDecryptManager.getInstance();
    private MooSyncManager syncManager = MooSyncManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();

    private GestureDetectorCompat mDetector;

    private int screenWidth, screenHeight;

    //Intro and direction hint views
    private View readerIntro;
    private View mViewDirectionHintRTL, mViewDirectionHintLTR;

    //Zooming Image Parameters
    private View zoomingImage;
    private Bitmap mZoomBitmap;
    private ImageView mImageViewZoom;
    /**
     * Unlike the managers above, each activity creates its own tips manager rather than sharing a
     * singleton.
     */
    private MooAppTipsManager appTips = new MooAppTipsManager();
    private Boolean functionOnClick = false;

    private ProgressBar mProgressBarLoading;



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

    private TextView


            mTextViewOverScrollEnd
            ;


    private View
            mViewOverScrollTop, mViewOverScrollEnd;

    /**
     * 連續滑動轉場Layout
     */
    private void initView_overScrollAnimation() {
        this.mViewOverScrollTop = (View) findViewById(R.id.include_overScroll_top);
        this.mViewOverScrollEnd = (View) findViewById(R.id.include_overScroll_end);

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

}
