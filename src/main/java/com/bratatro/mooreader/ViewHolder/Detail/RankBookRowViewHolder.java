/*
 * Binds a ranked book row in the store detail list. The caller-supplied position is shown as the
 * rank, and the book's title, author, description and cover fill the row. A tap on the included
 * book cell sends a StorePage for the book to the detail fragment. The cover uses the cached file
 * under the files directory when it is present, otherwise the cover URL together with that cache
 * path.
 */
package com.bratatro.mooreader.ViewHolder.Detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.StoreDetailRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreDetailFragment;
import com.bratatro.mooreader.R;

import java.io.File;

public class RankBookRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final StoreDetailRecyclerViewAdapter.ViewListener mListener;
    private final TextView mRankTextView;
    private final TextView mTitleTextView;
    private final TextView mAuthorTextView;
    private final TextView mDescriptionTextView;
    private final FunkyImageView mCoverImageView;

    private MooBookV2 book;

    private Context context;

    public RankBookRowViewHolder(StoreDetailFragment fragment, View view) {
        super(view);

        context = fragment.getContext();
        mListener = fragment;

        mRankTextView = (TextView) view.findViewById(R.id.textView_store_detail_rank);
        mTitleTextView = (TextView) view.findViewById(R.id.textView_store_collection_item_title);
        mAuthorTextView = (TextView) view.findViewById(R.id.textView_store_collection_item_author);
        mDescriptionTextView = (TextView) view.findViewById(R.id.textView_store_collection_item_description);
        mCoverImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_collection_item_cover);

        View includerBookCell = view.findViewById(R.id.include_book_cell);
        includerBookCell.setOnClickListener(this);
    }

    public void setViewHolder(int position, MooBookV2 book) {
        this.book = book;

        // The position is printed as given, with no offset, so for the first row to read 1 the
        // caller must pass 1; %s on a position of 3 yields "3".
        mRankTextView.setText(String.format("%s", position));

        mTitleTextView.setText(book.title);
        mAuthorTextView.setText(book.author);
        mDescriptionTextView.setText(book.shortDescription);
        // The line limit is computed in a posted runnable, after layout, when the view has its
        // real height. Integer division drops a partial line, so a 100 px tall view with 24 px
        // lines gets 4 lines and no clipped fifth line.
        mDescriptionTextView.post(new Runnable() {
            @Override
            public void run() {
                int maxLines = mDescriptionTextView.getHeight() / mDescriptionTextView.getLineHeight();
                mDescriptionTextView.setMaxLines(maxLines);
            }
        });

        File imageFile = new File(context.getFilesDir() + book.tempCoverPath);
        if (imageFile.exists()) {
            mCoverImageView.loadImage(imageFile.getAbsolutePath());
        } else {
            mCoverImageView.loadImageFromUrl(book.coverUrl, imageFile.getAbsolutePath());
        }
    }

    @Override
    public void onClick(View v) {
        StorePage page = new StorePage(book);
        mListener.recyclerViewOnClick(page);
    }
}
