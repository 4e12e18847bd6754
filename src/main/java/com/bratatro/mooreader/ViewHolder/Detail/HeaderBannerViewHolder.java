/*
 * Shows the header banner image of a store detail page. When the page has no image URL the view is
 * hidden; otherwise the image is loaded from a cached file in the files directory or, when that
 * file is absent, from the URL.
 */
package com.bratatro.mooreader.ViewHolder.Detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreDetailFragment;
import com.bratatro.mooreader.R;

import java.io.File;

public class HeaderBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final FunkyImageView mCoverImageView;

    private Context context;

    public HeaderBannerViewHolder(StoreDetailFragment fragment, View view) {
        super(view);

        context = fragment.getContext();
        mCoverImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_detail_banner_header);
    }

    public void setViewHolder(StorePage page) {
        if (page.image == null) {
            mCoverImageView.setVisibility(View.GONE);
        } else {
            File imageFile = new File(context.getFilesDir() + page.tempImagePath);
            if (imageFile.exists()) {
                mCoverImageView.loadImage(imageFile.getAbsolutePath());
            } else {
                // The default cover is set first so the view shows a placeholder, rather than an
                // empty or earlier image, while the image is fetched from the URL.
                mCoverImageView.setImageResource(R.drawable.default_cover2);
                mCoverImageView.loadImageFromUrl(page.image, imageFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void onClick(View v) {
    }
}
