package com.bratatro.mooreader;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooSyncManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reader screen. It also receives interaction callbacks from both tips fragments.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    private View readerIntro;
    private ProgressBar mProgressBarPagination;
    private FrameLayout webViewDemoFrame;
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private WebView mWebViewPopSizeExample;
    private Button mButtonFitType, mButtonBookmark;
    private View mViewSpinnerFit;
    private ImageView shadow;
    private TextView mTextViewTitle;
    private RelativeLayout mainLayout;
    private ImageView header;
    private ImageView footer;
    private Button mButtonPopJ, mButtonPopD, mButtonPopE, mButtonPopF;
    private TextView mTextViewPopSizeDown, mTextViewPopSizeUp;
    private SeekBar mSeekBarPagination, mSeekBarBrightness;

    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooSyncManager syncManager = MooSyncManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();

    private Timer readerSyncTimer;
    private float d = 0F;

    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    /**
     * currentSpine and currentPage index the full pagination. tempPage indexes tempPaginationList.
     */
    private int currentSpine = 0;
    private int currentPage = 0;
    private int tempMinSpine = 0;
    private int tempMaxSpine = 0;
    private int tempPage = 0;

    /**
     * These flags are boxed Booleans that are tested directly in if statements, which unboxes
     * them. They must never be set to null.
     */
    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    /**
     * Starts true, so the temporary pagination list and tempPage drive the bookmark state until
     * this is switched off.
     */
    private Boolean useTempPagination = true;
    private Boolean functionOnClick = false;
    private Boolean pageChangedInDuration = false;
    private Boolean readerIntroVisible = false;
    private Boolean restartReader = false;
    private Boolean bookmarkVisible = false;

    private void fixedLayout_showFitButton() {
        // readerFitType 1 shows the fit-width icon. Every other value shows the fit-height icon.
        if (readerManager.readerFitType == 1) {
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
        if (systemManager.getOrientation() == 0) {
            if (readerManager.readerFitType == 2 && readerManager.readerLayout == 2) {
                fixedLayout_showFitButton();
            } else {
                fixedLayout_hideFitButton();
            }
        } else {
            if (readerManager.readerLayout == 2) {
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
        final int theme = (MooEpubManager.bookType == 1) ? 0 : readerManager.readerTheme;
        switch (theme) {
            case 0:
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

                overScrollManager.setTheme(0);

                // Status bar color
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.moodarkblue));
                }
                break;
            case 1:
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

                overScrollManager.setTheme(1);

                // Status bar color
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.sepia_dark_bar));
                }
                break;
            case 2:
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

                overScrollManager.setTheme(2);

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
        final int theme = (MooEpubManager.bookType == 1) ? 0 : readerManager.readerTheme;
        // Layout 0, 1 and 2 highlight button D, E or F respectively, and the other two are set to
        // gray. Only the highlight background depends on the theme. Any other layout value changes
        // nothing.
        switch (layout) {
            case 0:
                switch (theme) {
                    case 0:
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case 1:
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_sepia));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case 2:
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_night));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                }
                break;
            case 1:
                switch (theme) {
                    case 0:
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case 1:
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_sepia));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case 2:
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_night));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                }
                break;
            case 2:
                switch (theme) {
                    case 0:
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case 1:
                        mButtonPopF.setTextColor(ContextCompat.getColor(this, R.color.white));
                        mButtonPopE.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopD.setTextColor(ContextCompat.getColor(this, R.color.gray_4C4C4C));
                        mButtonPopF.setBackground(ContextCompat.getDrawable(this, R.drawable.button_sepia));
                        mButtonPopE.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        mButtonPopD.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray));
                        break;
                    case 2:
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
            case 0:
            case 2:
                if (status) {
                    mButtonBookmark.setTextColor(ContextCompat.getColor(this, R.color.mooblue));
                } else {
                    mButtonBookmark.setTextColor(ContextCompat.getColor(this, R.color.gray_40));
                }
                break;
            case 1:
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
        if (readerManager.readerLayout == 2) {
            mTextViewTapLeft.setVisibility(View.INVISIBLE);
            mTextViewTapRight.setVisibility(View.INVISIBLE);
            mTextViewScrollToLeft.setVisibility(View.INVISIBLE);
            mImageViewScrollToLeft.setVisibility(View.INVISIBLE);
            mTextViewScrollToRight.setVisibility(View.INVISIBLE);
            mImageViewScrollToRight.setVisibility(View.INVISIBLE);
        } else {
            // For bookType 1 with bookDirection 1 the sides swap. Tapping left means next page and
            // tapping right means previous page, and only the scroll-to-right hint stays visible.
            if (MooEpubManager.bookType == 1) {
                if (epubManager.bookDirection == 1) {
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

}
