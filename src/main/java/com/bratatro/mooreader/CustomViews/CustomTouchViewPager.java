package com.bratatro.mooreader.CustomViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off: while scribbling (setCanScroll) and while a page is
 * zoomed (setPagingEnabled). Swiping works only when both allow it.
 */
public class CustomTouchViewPager extends ViewPager {

    private boolean canScroll = true;
    private boolean pagingEnabled = true;

    public CustomTouchViewPager(Context context) {
        super(context);
    }

    public CustomTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canScroll && pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canScroll && pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
