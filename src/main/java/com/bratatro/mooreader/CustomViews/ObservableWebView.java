package com.bratatro.mooreader.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.bratatro.mooreader.Classes.MooDefine;

/**
 * WebView that reports its vertical scrolling and over-scrolling to one callback.
 */
public class ObservableWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            int direction = (t > oldt) ? MooDefine.WEBVIEW_SCROLL_DOWN : MooDefine.WEBVIEW_SCROLL_UP;
            mOnScrollChangedCallback.onScroll(direction, t);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onOverScroll(scrollY, clampedY);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * direction is MooDefine.WEBVIEW_SCROLL_UP or WEBVIEW_SCROLL_DOWN; y is the new scroll position.
     * clampedY is true when the scroll hit the top or the end of the page.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int direction, int y);

        void onOverScroll(int y, Boolean clampedY);
    }
}
