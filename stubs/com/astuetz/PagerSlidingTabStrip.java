// Stand-in for the PagerSlidingTabStrip view (com.astuetz): the served 1.0.1 lacks IconTitleProvider and
// setIconSize, which the app calls. A row of tabs, one per page of a ViewPager: an icon (state drawable, the current
// page's tab selected) when the adapter is an IconTitleProvider, else the page title; tapping a tab opens its page.
package com.astuetz;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends LinearLayout {

    public interface IconTitleProvider {
        int getPageIconResId(int position);

        CharSequence getPageTitle(int position);
    }

    private ViewPager pager;
    private int iconWidth = LayoutParams.WRAP_CONTENT;
    private int iconHeight = LayoutParams.WRAP_CONTENT;
    private int tabPadding = 0;
    private int textColor = 0xFF666666;
    private boolean shouldExpand = false;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View tab;
            if (pager.getAdapter() instanceof IconTitleProvider) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(((IconTitleProvider) pager.getAdapter()).getPageIconResId(i));
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setText(pager.getAdapter().getPageTitle(i));
                title.setTextColor(textColor);
                tab = title;
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            LayoutParams params = shouldExpand ? new LayoutParams(0, iconHeight, 1f) : new LayoutParams(iconWidth, iconHeight);
            addView(tab, params);
        }
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public void setIconSize(int width, int height) {
        iconWidth = width;
        iconHeight = height;
    }

    public void setTabPaddingLeftRight(int padding) {
        tabPadding = padding;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    // This strip draws no indicator, underline or divider: the selected tab shows the current page.
    public void setIndicatorHeight(int height) {
    }

    public void setUnderlineHeight(int height) {
    }

    public void setDividerColor(int color) {
    }
}
