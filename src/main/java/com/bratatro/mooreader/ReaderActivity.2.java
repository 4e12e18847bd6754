package com.bratatro.mooreader;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooSharedPreferences;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;

/**
 * Reading screen. It receives callbacks from the app-tips and tips-content fragments and wires the
 * popups, tooltips, drawers and scribble bar to the reader WebViews.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,
                                                                 TipsContentFragment.OnFragmentInteractionListener{

    // MARK: - Instance Variables

    private Context                     context     = this;
    private MooBookItem                 currentBook = new MooBookItem();
    private MooReaderManager            readerManager  = MooReaderManager.getInstance();

    public  GoogleAnalytics             analytics;
    private View                        currentViewPage;
    private ObservableWebView           mWebView1;
    private WebView                     mWebView2;
    private WebView                     mWebViewPopSizeExample;
    private DrawerLayout                mDrawerLayout;
    private ExpandableListView          mExpandListViewNavPoints;
    private ListView                    mListViewBookmark;
    private Button                      mButtonChapB;
    private Button                      mButtonChapC;
    private TextView                    mTextViewChapT2;
    private TextView                    mTextViewChapT3;
    private TextView                    mTextViewDrawerAlert;
    private View                        tooltip;
    private View                        tooltip2;
    private View                        popupSetting;
    private View                        popupAnnotation;
    private View                        popupFeedback;
    private View                        functionBarHeader;
    private View                        functionBarScribbles;
    private View                        functionBarFooter;
    private ImageView                   shadow;
    private EditText                    mEditTextAnnotation;
    private TextView                    mTextViewAnnotation;
    private EditText                    mEditTextFeedback;
    private TextView                    mTextViewFeedback;
    private float                       d       = 0;
    private MooHighLights               currentHighlight;
    private Boolean                     tooltipOnClick      = false;
    private Boolean                     functionOnClick     = false;
    private Boolean                     isHighlighting      = false;
    private Boolean                     needPostMisprint    = false;
    /**
     * 1 or 2, naming which of mWebView1 and mWebView2 a selection action targets.
     */
    private int                         webViewFocus    = 1;
    private boolean                     openScribblLayout = false;
    private boolean                     closeScribblLayout = true;
    ImageView                           mStateButton;
    ImageView                           selectYellow;
    ImageView                           selectRed;
    ImageView                           selectGreen;
    ImageView                           selectPurple;

    private CustomTouchViewPager                mViewPagerFixedLayout;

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
                    if (readerManager.readerFontSizeChanged != 110) {
                        readerManager.readerFontSizeChanged = 110;
                        mWebViewPopSizeExample.loadUrl("javascript:setFontSizeFromAndroid(" +
                                readerManager.readerFontSizeChanged + ")");
                    }
                    break;
                //theme 0
                case R.id.button_pop_a:
                    // readerTheme must be set before setTheme and setColumnButtonTheme run,
                    // because both read it. updateReaderTheme runs last so it sees the new value.
                    readerManager.readerTheme = 0;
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
                    readerManager.readerTheme = 1;
                    setTheme();
                    setColumnButtonTheme(readerManager.readerLayout);
                    readerManager.updateReaderTheme();
                    break;
                //theme 2
                case R.id.button_pop_c:
                    readerManager.readerTheme = 2;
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
                    readerManager.readerLayoutChanged = 0;
                    setColumnButtonTheme(readerManager.readerLayoutChanged);
                    break;
                //layout double column
                case R.id.button_pop_e:
                    Log.d("ReaderActivity", "onClick: LAYOUT_DOUBLE_COLUMN");
                    readerManager.readerLayoutChanged = 1;
                    setColumnButtonTheme(readerManager.readerLayoutChanged);
                    break;
                //layout scroll
                case R.id.button_pop_f:
                    Log.d("ReaderActivity", "onClick: LAYOUT_SCROLL");
                    readerManager.readerLayoutChanged = 2;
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
}
