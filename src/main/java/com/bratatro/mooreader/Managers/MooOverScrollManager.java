package com.bratatro.mooreader.Managers;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.ReaderActivity;

/**
 * The pull hints of the scrolling reader: pulling past the top of a chapter brings the top panel
 * down, pulling past its end brings the end panel up. A panel pulled out by its full height arms
 * enableSwitchSpine, and the reader then changes chapter when the finger is lifted.
 * The triggers are set by the reader when the page over-scrolls; a move then makes the panel active.
 */
public class MooOverScrollManager {

    private static MooOverScrollManager instance = new MooOverScrollManager();

    // Set by the reader: the end hint may be pulled at any time, not only after an over-scroll.
    public static boolean alwaysActive = false;

    public boolean topActive = false;
    public boolean endActive = false;
    public boolean topTrigger = false;
    public boolean endTrigger = false;
    public boolean enableSwitchSpine = false;

    private ReaderActivity activity;
    private View topView, endView;
    private ImageView topBackground, endBackground, topIcon, endIcon;
    private TextView topText, endText;
    private float startRawY = -1;

    private MooOverScrollManager() {
    }

    public static MooOverScrollManager getInstance() {
        return instance;
    }

    public void init(ReaderActivity activity) {
        this.activity = activity;
        reset();
    }

    public void initTopView(View view, ImageView background, TextView text, ImageView icon) {
        topView = view;
        topBackground = background;
        topText = text;
        topIcon = icon;
    }

    public void initEndView(View view, ImageView background, TextView text, ImageView icon) {
        endView = view;
        endBackground = background;
        endText = text;
        endIcon = icon;
    }

    private int panelHeight() {
        return MooSystemManager.dpTpPx(activity, 120);
    }

    private int screenHeight() {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** Follows the finger down from where the drag began, at most the panel's height. */
    public void dragOverScrollTopHint(float rawY) {
        if (startRawY < 0) startRawY = rawY;
        float pulled = Math.max(0, Math.min(rawY - startRawY, panelHeight()));
        topView.setY(pulled - panelHeight());
        enableSwitchSpine = pulled >= panelHeight();
        topIcon.setRotation(enableSwitchSpine ? 180 : 0);
    }

    /** Follows the finger up from where the drag began, at most the panel's height. */
    public void dragOverScrollEndHint(float rawY) {
        if (startRawY < 0) startRawY = rawY;
        float pulled = Math.max(0, Math.min(startRawY - rawY, panelHeight()));
        endView.setY(screenHeight() - pulled);
        enableSwitchSpine = pulled >= panelHeight();
        endIcon.setRotation(enableSwitchSpine ? 180 : 0);
    }

    public void showScrollTopHint() {
        topView.setVisibility(View.VISIBLE);
        topView.animate().y(-panelHeight() * 3 / 4).setDuration(100).start();
    }

    public void showScrollEndHint() {
        endView.setVisibility(View.VISIBLE);
        endView.animate().y(screenHeight() - panelHeight() / 4).setDuration(100).start();
    }

    public void hideOverScrollTopHint() {
        topView.animate().y(-panelHeight()).setDuration(200).start();
    }

    public void hideOverScrollEndHint() {
        endView.animate().y(screenHeight()).setDuration(200).start();
    }

    public void reset() {
        topActive = false;
        endActive = false;
        topTrigger = false;
        endTrigger = false;
        enableSwitchSpine = false;
        startRawY = -1;
    }

    /** 0 default, 1 sepia, 2 night, as MooDefine.THEME_*. */
    public void setTheme(int theme) {
        int background = (theme == MooDefine.THEME_NIGHT) ? Color.rgb(0x33, 0x33, 0x33) : (theme == MooDefine.THEME_SEPIA) ? Color.rgb(0xE8, 0xDC, 0xC0) : Color.rgb(0xEE, 0xEE, 0xEE);
        int text = (theme == MooDefine.THEME_NIGHT) ? Color.rgb(0xCC, 0xCC, 0xCC) : Color.rgb(0x4C, 0x4C, 0x4C);
        if (topBackground != null) topBackground.setBackgroundColor(background);
        if (endBackground != null) endBackground.setBackgroundColor(background);
        if (topText != null) topText.setTextColor(text);
        if (endText != null) endText.setTextColor(text);
    }
}
