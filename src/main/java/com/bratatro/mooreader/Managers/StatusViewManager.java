/*
 * Shows and hides full-size loading and error overlays on top of a given ViewGroup. Each overlay
 * is inflated from a layout, tagged "loadingView" or "errorView" and added with match-parent
 * sizes. Passing false looks up the first view with that tag and fades it out over 300 ms before
 * removing it. After a loading overlay fades, the views tagged "loadingView" found under the group
 * are removed as well, so overlays stacked by repeated calls clear together.
 */
package com.bratatro.mooreader.Managers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bratatro.mooreader.Interface.ReloadClickListener;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

public class StatusViewManager {

    private final Context context;
    private final ViewGroup viewGroup;

    public StatusViewManager(Context context,ViewGroup viewGroup){
        this.context = context;
        this.viewGroup = viewGroup;
    }

    /**
     * Each true call adds a new overlay even if one is already shown. Nothing happens when the
     * manager was built with a null context or group.
     */
    public void showLoading(Boolean b){
        if(this.context!=null&&this.viewGroup!=null){
            if(b){
                ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                View loadingView = LayoutInflater.from(this.context).inflate(R.layout.status_loading_logo, null);

                loadingView.setTag("loadingView");

                final ProgressBar mProgressBar = (ProgressBar)loadingView.findViewById(R.id.progressBar_loading_view);
                // SRC_IN tints the spinner drawable with the loading colour while keeping its
                // shape.
                mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.loading), PorterDuff.Mode.SRC_IN);
                this.viewGroup.addView(loadingView,params);

            }else{
                View loadingViews = viewGroup.findViewWithTag("loadingView");
                this.animateOut(loadingViews);
            }
        }
    }

    /**
     * The listener is only read when the reload button is clicked, and must not be null by then.
     * Unlike the loading case, hiding removes only the first error overlay found.
     */
    public void showError(final ReloadClickListener mListener, Boolean b){
        if(this.context!=null&&this.viewGroup!=null){
            if(b){
                ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                View loadingView = LayoutInflater.from(this.context).inflate(R.layout.status_reload, null);
                loadingView.setTag("errorView");

                Button mButton = (Button)loadingView.findViewById(R.id.button_status_reload);

                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onReloadClick();
                    }
                });

                this.viewGroup.addView(loadingView,params);

            }else{
                View errViews = viewGroup.findViewWithTag("errorView");
                this.animateOut(errViews);
            }
        }
    }

    /**
     * Fades out over 300 ms, then removes the view and, when the faded view was a loading
     * overlay, every "loadingView" overlay.
     */
    private void animateOut(final View targetView){
        // When no view carries the tag, the lookup returns null and nothing is animated.
        if(targetView!=null){
            targetView.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    viewGroup.removeView(targetView);
                    if("loadingView".equals(targetView.getTag())){
                        removeViews("loadingView");
                    }
                }
            }).start();
        }
    }

    //get all views by tags
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }

    //remove views by tag
    private void removeViews(String tag) {
        ArrayList<View> views = getViewsByTag(this.viewGroup,tag);
        for (View view : views) {
            if(view.getTag().equals(tag)){
                viewGroup.removeView(view);
            }
        }

    }

}
