package com.bratatro.mooreader;

import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooSystemManager;

/**
 * Reading screen. It also receives callbacks from the app-tips and tips-content fragments.
 */
public class ReaderActivity extends AppCompatActivity
        implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {

    /**
     * Both managers are process-wide singletons, fetched when the activity is constructed.
     */
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    private Typeface iconFont, iconFont2;

    // Drawer 主目錄
    private View drawerNavPointsAndBookmark, drawerHighlight;
    private ExpandableListView mExpandListViewNavPoints, mExpandListViewHighlight;
    private ListView mListViewBookmark;
    private Button mButtonChapB, mButtonChapC;
    private TextView mTextViewChapT2, mTextViewChapT3, mTextViewDrawerAlert;

    // 懸浮選單A
    private View popupSetting;
    private Button mButtonPopD, mButtonPopE, mButtonPopF, mButtonPopJ;
    private RelativeLayout mRelativeSettingFont, mRelativeSettingTheme;
    private ImageView mImageViewSettingBackground;
    private TextView mTextViewPopSizeUp, mTextViewPopSizeDown;
    private WebView mWebViewPopSizeExample;
    private SeekBar mSeekBarBrightness;

    // 懸浮選單B
    private View tooltip, tooltip2;

    // 懸浮視窗
    private View popupAnnotation, popupFeedback;
    private EditText mEditTextAnnotation, mEditTextFeedback;
    private TextView mTextViewAnnotation, mTextViewFeedback;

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

        // 此行開啟Chrome DebugView
        if (Build.VERSION.SDK_INT >= 19)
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
        currentBrightness = (int) (currentBrightness * 100 / 255);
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

}
