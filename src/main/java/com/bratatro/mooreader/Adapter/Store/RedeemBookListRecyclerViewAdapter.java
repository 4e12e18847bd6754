/*
 * Lists redeemable books, one row per book, and reports row taps by position and redeem-button
 * taps by book id. Each bind fills the text fields and loads the cover. A cached cover file is
 * decoded on a plain thread and applied on the UI thread only if the image view still carries that
 * file's path as its tag. Otherwise a default cover is shown and an ImageAsyncTask fetches the
 * cover, reporting the bitmap back through the fragment by row position.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Fragment.Redeem.RedeemFragment;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

public class RedeemBookListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ViewListener viewListener;

//============================================================
// region - Variables
//============================================================

    private final Context context;
    private ArrayList<MooBookV2> redeemBookList;
    /**
     * Supplies the files dir, the activity for UI-thread posting and the target for downloaded
     * covers.
     */
    private final RedeemFragment fragment;

//============================================================
// endregion
//============================================================

//============================================================
// region - Constructor
//============================================================

    public RedeemBookListRecyclerViewAdapter(RedeemFragment fragment, ArrayList<MooBookV2> bookList, ViewListener viewListener) {
        this.context = fragment.getContext();
        this.redeemBookList = bookList;
        this.fragment = fragment;
        this.viewListener = viewListener;
    }

//============================================================
// endregion
//============================================================

//============================================================
// region - RecyclerView Methods
//============================================================

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses the same row layout even though each has its own view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_book_item, parent, false);
        return new BookViewHolder(view);
    }

    /**
     * 讀取封面圖資料
     * 1. Check File exists or not
     * 2. If(File exists), Display this image.
     * 3. If(File not exit), Display Default cover, and run a ImageAsyncTask.
     * 4. Get image from server and save in the file.
     */

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // tag image key with view tag
        ((BookViewHolder) holder).mView.setTag(position);
        ((BookViewHolder) holder).setView(redeemBookList.get(position));
        // book view on click.
        ((BookViewHolder) holder).mView.setOnClickListener(new View.OnClickListener() {
            // Position is captured as final at bind time, so the click reports the index this row
            // was bound with.
            @Override
            public void onClick(View view) {
                viewListener.recyclerViewOnClick(position);
            }
        });
    }

    /**
     * overwrite for ensure item position and its view unchanged when items updated.
     * ensure recyclerView holder never changes.
     */
    @Override
    public int getItemViewType(int position) {
        // RecyclerView pools holders by view type, so a holder made for one position is only ever
        // rebound at that same position.
        return position;
    }

    @Override
    public int getItemCount() {
        return redeemBookList.size();
    }

//============================================================
// endregion
//============================================================

//============================================================
// region - Custom Inner class - ViewHolder
//============================================================

    private class BookViewHolder extends RecyclerView.ViewHolder {
        //============================================================
        // region - BookViewHolder's Variables
        //============================================================

        public final View mView;
        /**
         * Looked up once per holder in the constructor instead of on every bind.
         */
        public final TextView mTitleView;
        public final TextView mAuthorView;
        public final TextView mPublisherView;
        public final ImageView mCoverImageView;
        Button mButtonView;

        //============================================================
        // endregion
        //============================================================

//============================================================
// region - BookViewHolde Methods
//============================================================

        public BookViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.textView_search_book_title);
            mAuthorView = (TextView) view.findViewById(R.id.textView_search_book_author);
            mPublisherView = (TextView) view.findViewById(R.id.textView_search_book_publisher);
            mCoverImageView = (ImageView) view.findViewById(R.id.imageView_search_book_cover);
            mButtonView = (Button) view.findViewById(R.id.button_redeem_exchange);
        }

        /**
         * A new click listener is installed on each bind, so the button always redeems the book
         * bound last.
         */
        public void setView(final MooBookV2 book) {
            mTitleView.setText(book.title);
            mAuthorView.setText(book.author);
            mPublisherView.setText(book.publisher);
            mButtonView.setVisibility(View.VISIBLE);
            mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewListener.buttonOnClick(book.id);
                }
            });

            // Built by string concatenation, so tempCoverPath must begin with its own separator,
            // e.g. files dir plus "/covers/x.jpg".
            final File cover = new File(fragment.getContext().getFilesDir() + book.tempCoverPath);
            if (cover.exists()) {
                // Tag records which file this view expects, so a decode that finishes after a
                // rebind can tell it is stale.
                mCoverImageView.setTag(cover.getAbsolutePath());
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Decoding runs off the UI thread; only setImageBitmap is posted back.
                        final Bitmap bitmap = BitmapFactory.decodeFile(cover.getAbsolutePath());
                        Activity activity = fragment.getActivity();
                        // No activity means the fragment is detached, so there is nowhere to post
                        // the result and the decoded bitmap is dropped.
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the bitmap only if the view's tag still names this file;
                                // a later bind that changed or cleared the tag wins.
                                if (cover.getAbsolutePath().equals(mCoverImageView.getTag())) {
                                    mCoverImageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }.start();
            } else {
                //this task runs when file not exit
                mCoverImageView.setTag(null);
                // The tag was just cleared, so a still-running decode from an earlier bind fails
                // its check and cannot replace this default cover.
                mCoverImageView.setImageResource(R.drawable.default_cover);
                // The result goes to the fragment by position rather than straight into this view,
                // so the fragment decides which row to update.
                ImageAsyncTask imageAsyncTask = new ImageAsyncTask(new ImageTaskResponse() {
                    @Override
                    public void onTaskComplete(int position, Bitmap targetBitmap) {
                        if (targetBitmap != null) {
                            //update recyclerView here
                            fragment.updateMainRecyclerView(position, targetBitmap);
                        }
                    }
                });
                try {
                    // Arguments are the row position stored in mView's tag by onBindViewHolder,
                    // the cover URL and the local save path; the thread-pool executor lets several
                    // covers download in parallel.
                    imageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mView.getTag(), book.coverUrl, cover.getAbsolutePath());
                } catch (Exception e) {
                }
            }
        }

//============================================================
// endregion
//============================================================
    }

//============================================================
// endregion
//============================================================

    public interface ViewListener {
        /**
         * Row tap, given the position captured when the row was bound.
         */
        void recyclerViewOnClick(int position);
        /**
         * Redeem button tap, given the bound book's id.
         */
        void buttonOnClick(String bookId);
    }

}
