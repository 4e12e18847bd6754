/*
 * Binds a store category row in the detail list: setViewHolder shows the category title and its
 * preview images in three image views, and a tap anywhere on the row sends a StorePage built from
 * the bound category to the detail fragment. Each image is read from a cached file under the app's
 * files directory when that file exists; otherwise it is requested from its URL together with the
 * same local path.
 */
package com.bratatro.mooreader.ViewHolder.Detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.StoreDetailRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.Store.StoreCategory;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreDetailFragment;
import com.bratatro.mooreader.R;

import java.io.File;

public class AllCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final StoreDetailRecyclerViewAdapter.ViewListener mListener;
    private final TextView mTitleTextView;
    private final FunkyImageView mCenterImageView;
    private final FunkyImageView mLeftImageView;
    private final FunkyImageView mRightImageView;

    private StoreCategory category;

    private Context context;

    /**
     * The fragment is both the Context used to find the files directory and the click listener, so
     * StoreDetailFragment must implement the adapter's ViewListener for this assignment to
     * compile.
     */
    public AllCategoryViewHolder(StoreDetailFragment fragment, View view) {
        super(view);

        context = fragment.getContext();
        mListener = fragment;

        view.setOnClickListener(this);
        mTitleTextView = (TextView) view.findViewById(R.id.textView_store_detail_category_all_title);
        mCenterImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_detail_category_center);
        mLeftImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_detail_category_left);
        mRightImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_detail_category_right);
    }

    public void setViewHolder(StoreCategory category) {
        this.category = category;

        mTitleTextView.setText(category.title);

        // Images are matched to views by list index: the first goes to the center view, the second
        // to the left and the third to the right.
        FunkyImageView views[] = new FunkyImageView[]{
                mCenterImageView,
                mLeftImageView,
                mRightImageView,
        };

        for (int i = 0; i < category.imageList.size(); i++) {
            StoreCategory.ImageSet imageSet = category.imageList.get(i);
            // tempUrl is appended to the files directory by plain string concatenation, so no
            // separator is inserted between the two parts.
            File imageFile = new File(context.getFilesDir() + imageSet.tempUrl);
            if (imageFile.exists()) {
                views[i].loadImage(imageFile.getAbsolutePath());
            } else {
                views[i].loadImageFromUrl(imageSet.url, imageFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void onClick(View v) {
        mListener.recyclerViewOnClick(new StorePage(category));
    }
}
