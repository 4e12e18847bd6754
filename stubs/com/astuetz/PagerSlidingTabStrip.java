package com.astuetz;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for the customised PagerSlidingTabStrip (a fork of com.astuetz:pagerslidingtabstrip,
 * not served by any registry) that the app was built with: a row of tabs for a ViewPager's pages,
 * an icon each when the adapter gives icons, else the page title; a tap selects the page.
 * Only the members the app calls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    public interface IconTitleProvider {
        int getPageIconResId(int position);
    }

    private final LinearLayout tabs;
    private ViewPager pager;
    private boolean shouldExpand = false;
    private int textColor = 0xFF666666;
    private int iconWidth = LinearLayout.LayoutParams.WRAP_CONTENT, iconHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
    private int tabPadding = 24;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    public void setIndicatorHeight(int height) {
    }

    public void setUnderlineHeight(int height) {
    }

    public void setDividerColor(int color) {
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setIconSize(int width, int height) {
        iconWidth = width;
        iconHeight = height;
    }

    public void setTabPaddingLeftRight(int padding) {
        tabPadding = padding;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        tabs.removeAllViews();
        Object adapter = pager.getAdapter();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            View tab;
            if (adapter instanceof IconTabProvider || adapter instanceof IconTitleProvider) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(adapter instanceof IconTabProvider
                        ? ((IconTabProvider) adapter).getPageIconResId(i) : ((IconTitleProvider) adapter).getPageIconResId(i));
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setText(pager.getAdapter().getPageTitle(i));
                title.setTextColor(textColor);
                tab = title;
            }
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams params = shouldExpand
                    ? new LinearLayout.LayoutParams(0, iconHeight, 1f) : new LinearLayout.LayoutParams(iconWidth, iconHeight);
            tabs.addView(tab, params);
        }
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setSelected(i == position);
    }
}
