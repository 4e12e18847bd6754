package com.bratatro.mooreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import com.bratatro.mooreader.Utils.MyFloatView;
import com.bratatro.mooreader.Utils.myFloatViewListener;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity
        implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {
    /**
     * Static, so the value is shared by every ReaderActivity instance and outlives any one of
     * them.
     */
    private static Boolean isFunctionBarAppear = false;
    private enum TouchAction {Default, Down, Up, Move}
    private int currentX;
    private int currentY;
    private TouchAction touchAction = TouchAction.Default;
    private Boolean changeSpineLoading = false;
    private Boolean webViewOnClick = false;
    private int viewPagerLimitCount = 1;
    private Button mButtonStar1;
    private Button mButtonStar2;
    private Button mButtonStar3;
    private Button mButtonStar4;
    private Button mButtonStar5;
    private FrameLayout mFrameLayoutAppTips;
    private View currentViewPage;
    private ProgressBar mProgressBarLoading;
    private CustomTouchViewPager mViewPagerFixedLayout;
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private ObservableWebView mWebViewFixedLayoutScroll;
    private View readerFootnote;
    private View readerIntro;
    private int screenWidth;
    private View tooltip;
    private int tooltipHeight;
    private int tooltipWidth;
    private View zoomingImage;
    private Context context = this;
    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    private float d = 0.0F;
    private ArrayList<MooPagination> paginationList = new ArrayList<>();
    private Boolean mSeekBarBoolean = false;
    /**
     * 1 or 2, the WebView that last took a tap. Double-tap image checks go to it.
     */
    private int webViewTap = 1;
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;
    private MyFloatView myFV = null;
    private boolean openScribblLayout = false;
    private boolean closeScribblLayout = true;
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
            screenOrientation = 0;
        } else {
            screenOrientation = 1;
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
    private Boolean orientation = false;
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        orientation = true;
        Boolean needRestart = true;
        if(readerIntro.getVisibility() == View.VISIBLE){
            readerIntro.setVisibility(View.GONE);
        }
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if(MooEpubManager.bookType == 1) {
            // The progress bar shown above is hidden again here, because nothing reloads in this
            // branch.
            if (readerManager.readerLayout != 2 && readerManager.afterLollipop) {
                needRestart = false;
                orientation = false;
                mProgressBarLoading.setVisibility(View.INVISIBLE);
                adjustUISize();
                viewPagerLimitCount = 1;
                mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);
            } else if (readerManager.readerLayout == 2) {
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

    private boolean isPlay=false;
    private boolean isPlaying=false;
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
                    if (MooEpubManager.bookType == 1) {
                        if (readerManager.readerLayout != 2) {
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
                    if (MooEpubManager.bookType == 1) {
                        if (readerManager.readerLayout != 2) {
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
            // This listener goes on the shared pager, so each instantiated page adds one. Each
            // stops audio only in its own WebView, and only while mSeekBarBoolean is true.
            mViewPagerFixedLayout.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    if(mSeekBarBoolean)
                        mWebView.loadUrl("javascript:fixedLayout.stopAudios();");

                }
                @Override
                public void onPageSelected(int i) {
                    if(mSeekBarBoolean)
                        mWebView.loadUrl("javascript:fixedLayout.stopAudios();");
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    if(mSeekBarBoolean)
                        mWebView.loadUrl("javascript:fixedLayout.stopAudios();");
                }
            });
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
                            mWebView.loadUrl("javascript:fixedLayoutdLayout.stopAudios();");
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
                            if (readerManager.readerLayout == 0) {
                                readerManager.loadFixedLayoutCenterContent(view, page.centerSpine);
                            } else if (readerManager.readerLayout == 1) {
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
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View)object;
        }

    }


    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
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
                            if (MooEpubManager.bookType == 1) {
                                if (readerManager.readerLayout != 2) {
                                    mViewPagerFixedLayout.setCurrentItem(mViewPagerFixedLayout.getCurrentItem() - 1, false);
                                }
                            } else {
                                previousPage();
                            }
                        } else if (event.getX() >= screenDivideIn3 * 2 && !changeSpineLoading) {
                            if (MooEpubManager.bookType == 1) {
                                if (readerManager.readerLayout != 2) {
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
            if (MooEpubManager.bookType == 0) {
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
}
