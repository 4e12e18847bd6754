/*
 * Binds a single-banner entry of the store front. setViewHolder shows the first banner of a
 * StorePartial only while its time window is open and keeps that banner's StorePage, and taps on
 * the row or the image pass the page to the store fragment. The image is resized on each global
 * layout pass of the image view, with the width capped at 800 dp and the height kept at one third
 * of the width.
 */
package com.bratatro.mooreader.ViewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.Store.StoreBanner;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;

public class SingleBannerViewHolder extends RecyclerView.ViewHolder
        implements StoreRecyclerViewAdapter.ViewHolderSetting, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private StoreRecyclerViewAdapter.ViewListener mListener;
    private FunkyImageView mImageView;
    private TextView mTitleTextView;

    private StorePage page;

    private Context context;
    private final View view;

    /**
     * The fragment supplies the Context and acts as the ViewListener. The layout listener
     * registered on the image's ViewTreeObserver is what calls setBannerSize.
     */
    public SingleBannerViewHolder(StoreFragment fragment, View view) {
        super(view);

        this.view = view;
        context = fragment.getContext();
        mListener = fragment;

        mTitleTextView = (TextView) view.findViewById(R.id.textView_store_single_banner_title);
        mImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_single_banner);

        view.setOnClickListener(this);
        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

    }

    /**
     * The width is the screen width capped at dpToPx(800), and the height is one third of it,
     * truncated to an int. If 800 dp converts to 1600 px, a 1080 px screen gives 1080 by 360 and a
     * 2000 px screen gives 1600 by 533. The cast requires the image's parent to be a
     * RelativeLayout.
     */
    public void setBannerSize() {
        int screenWidth = MooSystemManager.getInstance().getScreenWidth();
        int max = screenWidth;
        if (screenWidth > MooSystemManager.getInstance().dpToPx(800)) {
            max = MooSystemManager.getInstance().dpToPx(800);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
        params.width = max;
        params.height = (int) ((double) params.width / 3.0);
        mImageView.setLayoutParams(params);
    }

    @Override
    public void setViewHolder(StorePartial partial) {
        // Outside the partial's time window the image is hidden, and the title and the stored
        // page are cleared.
        boolean available = MooSystemManager.isAvailableInTime(partial.startTime, partial.endTime);
        if (!available) {
            mImageView.setVisibility(View.GONE);
            mTitleTextView.setText("");
            page = null;
        } else {
            mImageView.setVisibility(View.VISIBLE);

            // Only the first banner is used, so the list must hold at least one entry or get(0)
            // throws.
            final StoreBanner banner = partial.bannerList.get(0);

            page = banner.page;
            page.setImageResource(banner.image, banner.tempImagePath);

            mTitleTextView.setText(banner.title);
            // Resetting the image to white before loading keeps a recycled holder from showing the
            // previous banner while the new image loads.
            mImageView.setImageResource(R.color.white);
            File imageFile = new File(context.getFilesDir() + banner.tempImagePath);
            if (imageFile.exists()) {
                mImageView.loadImage(imageFile.getAbsolutePath());
            } else {
                mImageView.loadImageFromUrl(banner.image, imageFile.getAbsolutePath());
            }

            mImageView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // page is null when the partial is outside its time window or before any binding, so those
        // taps are ignored.
        if (page == null) {
            return;
        }
        mListener.recyclerViewOnClick(page);
    }

    @Override
    public void onGlobalLayout() {
        setBannerSize();
    }
}
