/*
 * Binds one book row in the store detail list, filling title, author, short description and cover
 * from a MooBookV2, and sends a StorePage built from that book to the detail fragment when the
 * included book cell is tapped. The cover comes from a file in the app's files directory when it
 * exists, otherwise from the book's cover URL along with that file's path.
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

public class BookRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final StoreDetailRecyclerViewAdapter.ViewListener mListener;
    private final TextView mTitleTextView;
    private final TextView mAuthorTextView;
    private final TextView mDescriptionTextView;
    private final FunkyImageView mCoverImageView;

    private MooBookV2 book;

    private Context context;
    private final View view;

    /**
     * Only the included book cell gets the click listener, so taps on other parts of the row are
     * not routed to onClick.
     */
    public BookRowViewHolder(StoreDetailFragment fragment, View view) {
        super(view);

        this.view = view;
        context = fragment.getContext();
        mListener = fragment;

        mTitleTextView = (TextView) view.findViewById(R.id.textView_store_collection_item_title);
        mAuthorTextView = (TextView) view.findViewById(R.id.textView_store_collection_item_author);
        mDescriptionTextView = (TextView) view.findViewById(R.id.textView_store_collection_item_description);
        mCoverImageView = (FunkyImageView) view.findViewById(R.id.imageView_store_collection_item_cover);

        View includerBookCell = view.findViewById(R.id.include_book_cell);
        includerBookCell.setOnClickListener(this);
    }

    public void setViewHolder(MooBookV2 book) {
        this.book = book;

        mTitleTextView.setText(book.title);
        mAuthorTextView.setText(book.author);
        mDescriptionTextView.setText(book.shortDescription);
        // tempCoverPath is appended to the files directory path as a plain string, and the same
        // absolute path is both checked for existence and handed to loadImageFromUrl.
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
