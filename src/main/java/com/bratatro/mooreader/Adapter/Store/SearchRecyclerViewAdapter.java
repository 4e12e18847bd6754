/*
 * Feeds one search result list, where a single adapter instance shows only one kind of row, fixed
 * at construction by its SearchType: books for KEYWORD (also the constructor's fallback), top
 * keywords, suggestions or history entries. The constructor casts the untyped list argument into
 * the matching field, and onCreateViewHolder, onBindViewHolder and getItemCount all switch on the
 * same mType, so they read that one list. Each bound row stores its adapter position as its view
 * tag, and the adapter itself is the click listener that turns that tag back into a position for
 * the fragment. A book cover is decoded on a background thread when its cached file exists,
 * otherwise an ImageAsyncTask is started whose result goes back to the fragment by position.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.MooSearch;
import com.bratatro.mooreader.Fragment.Store.SearchFragment;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The adapter is registered as the click listener on every row, so one instance serves all rows
 * and relies on each row's view tag to know which position was tapped.
 */
public class SearchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    /**
     * Only the list matching mType is assigned by the constructor; the other three stay null.
     */
    private ArrayList<MooSearch.Suggest> suggestList;
    private ArrayList<MooSearch.History> historyList;
    private ArrayList<MooSearch.TopKeyword> topKeywordList;
    private ArrayList<MooBookV2> bookList;
    private final MooSearch.SearchType mType;
    /**
     * Holds the fragment itself, so passing it here requires SearchFragment to implement
     * SearchRecyclerViewListener.
     */
    private final SearchRecyclerViewListener mListener;
    private final SearchFragment fragment;

    public interface SearchRecyclerViewListener {
        void recyclerViewOnClick(MooSearch.SearchType mType, int position);
    }

    /**
     * The object argument must be the list type that matches the given SearchType, because it is
     * cast without checks and a mismatch only surfaces as a ClassCastException when an element is
     * later read.
     */
    public SearchRecyclerViewAdapter(SearchFragment fragment, MooSearch.SearchType type, Object object) {
        this.mType = type;
        this.mListener = fragment;
        this.fragment = fragment;

        switch (mType) {
            case KEYWORD:
            default:
                this.bookList = (ArrayList<MooBookV2>) object;
                break;
            case TOP_KEYWORD:
                this.topKeywordList = (ArrayList<MooSearch.TopKeyword>) object;
                break;
            case SUGGEST:
                this.suggestList = (ArrayList<MooSearch.Suggest>) object;
                break;
            case HISTORY:
                this.historyList = (ArrayList<MooSearch.History>) object;
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        // Layout choice mirrors the constructor: TOP_KEYWORD and HISTORY share the plain item
        // layout and SimpleViewHolder, differing only in which field supplies the text.
        switch (mType) {
            case KEYWORD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_book_item, parent, false);
                holder = new BookViewHolder(view);
                break;
            case TOP_KEYWORD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_simple_item, parent, false);
                holder = new SimpleViewHolder(view);
                break;
            case SUGGEST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_suggest_item, parent, false);
                holder = new SuggestViewHolder(view);
                break;
            case HISTORY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_simple_item, parent, false);
                holder = new SimpleViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // For every type the tag is set before the row content, because BookViewHolder.setView
        // reads mView.getTag() as the position it hands to the cover task.
        switch (mType) {
            case KEYWORD:
                ((BookViewHolder) holder).mView.setOnClickListener(this);
                ((BookViewHolder) holder).mView.setTag(position);
                ((BookViewHolder) holder).setView(bookList.get(position));
                break;
            case TOP_KEYWORD:
                ((SimpleViewHolder) holder).mView.setOnClickListener(this);
                ((SimpleViewHolder) holder).mView.setTag(position);
                ((SimpleViewHolder) holder).setTitle(topKeywordList.get(position).word);
                break;
            case SUGGEST:
                ((SuggestViewHolder) holder).mView.setOnClickListener(this);
                ((SuggestViewHolder) holder).mView.setTag(position);
                ((SuggestViewHolder) holder).setView(suggestList.get(position));
                break;
            case HISTORY:
                ((SimpleViewHolder) holder).mView.setOnClickListener(this);
                ((SimpleViewHolder) holder).mView.setTag(position);
                ((SimpleViewHolder) holder).setTitle(historyList.get(position).value);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the same list the constructor stored for mType, including its fallback to the
        // book list.
        int count = 0;
        switch (mType) {
            case KEYWORD:
            default:
                count = bookList.size();
                break;
            case TOP_KEYWORD:
                count = topKeywordList.size();
                break;
            case SUGGEST:
                count = suggestList.size();
                break;
            case HISTORY:
                count = historyList.size();
                break;
        }
        return count;
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer stored in onBindViewHolder, unboxed back to the row position as
        // it was at bind time.
        mListener.recyclerViewOnClick(mType, (int)view.getTag());
    }

    /**
     * Row with a single title text, used for both top keywords and history entries.
     */
    private class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;

        public SimpleViewHolder(final View view) {
            super(view);
            mView = view;

            mTitleView = (TextView) view.findViewById(R.id.textView_search_simple_item_title);
        }

        public void setTitle(String title) {
            mTitleView.setText(title);
        }
    }

    private class BookViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mAuthorView;
        public final TextView mPublisherView;
        public final ImageView mCoverImageView;

        public BookViewHolder(final View view) {
            super(view);
            mView = view;

            this.mTitleView = (TextView)view.findViewById(R.id.textView_search_book_title);
            this.mAuthorView = (TextView)view.findViewById(R.id.textView_search_book_author);
            this.mPublisherView = (TextView)view.findViewById(R.id.textView_search_book_publisher);
            this.mCoverImageView = (ImageView)view.findViewById(R.id.imageView_search_book_cover);
        }

        public void setView(MooBookV2 book) {
            this.mTitleView.setText(book.title);
            this.mAuthorView.setText(book.author);
            this.mPublisherView.setText(book.publisher);

            // The cache path is the app's private files directory concatenated directly with
            // book.tempCoverPath, so a tempCoverPath of /covers/1.jpg yields that file under the
            // files directory; without a leading separator the name would be glued onto the
            // directory name.
            final File cover = new File(fragment.getContext().getFilesDir() + book.tempCoverPath);
            if (cover.exists()) {
                // The image view is tagged with the file it is waiting for; since holders are
                // recycled, a later bind may change this tag before decoding finishes.
                this.mCoverImageView.setTag(cover.getAbsolutePath());
                Thread thread  = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Decoding runs off the UI thread; only the setImageBitmap call is posted
                        // back to it.
                        final Bitmap bitmap = BitmapFactory.decodeFile(cover.getAbsolutePath());
                        Activity activity = fragment.getActivity();
                        // When the fragment is no longer attached there is no activity to post to,
                        // so the decoded bitmap is dropped.
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the bitmap only if the view still wants this file; if
                                // the holder was rebound to another book meanwhile, the tag
                                // differs and the stale cover is ignored.
                                if (cover.getAbsolutePath().equals(mCoverImageView.getTag())) {
                                    mCoverImageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                };
                thread.start();
            } else {
                // Clearing the tag makes any pending decode from an earlier bind of this holder
                // fail its path check, and the default cover shows until the task reports back.
                this.mCoverImageView.setTag(null);
                this.mCoverImageView.setImageResource(R.drawable.default_cover);

                // The task's result is not applied to this holder directly: the fragment receives
                // the position and bitmap and updates whichever row is at that position, and a
                // null bitmap leaves the default cover in place.
                ImageAsyncTask task = new ImageAsyncTask(new ImageTaskResponse() {
                    public void onTaskComplete(int position, Bitmap bitmap) {
                        if (bitmap != null) {
                            fragment.updateMainRecyclerView(position, bitmap);
                        }
                    }
                });
                try {
                    // Arguments are the row position from the view tag, the remote cover URL and
                    // the local cache file path; starting the task can throw, for example when the
                    // thread pool rejects it, and that case is only logged, leaving the default
                    // cover.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.mView.getTag(), book.coverUrl, cover.getAbsolutePath());
                } catch (Exception e) {
                    Log.d(TAG, "Out of task:" + e.getLocalizedMessage());
                }
            }
        }
    }

    private class SuggestViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIconView;
        public final TextView mTitleView;

        public SuggestViewHolder(final View view) {
            super(view);
            mView = view;

            this.mIconView = (TextView)view.findViewById(R.id.textView_search_suggest_item_icon);
            this.mTitleView = (TextView) view.findViewById(R.id.textView_search_suggest_item_title);
        }

        public void setView(MooSearch.Suggest suggest) {
            // The icon font from assets supplies the glyphs written into mIconView below.
            Typeface iconFont = Typeface.createFromAsset(fragment.getContext().getAssets(), "fonts/rm-app-icon.ttf");
            String inputText = suggest.input;
            // Only the suggestion value is lowercased before searching for the input, so for value
            // Harry Potter and input pot the index is 6 and characters 6 to 8 (Pot) get colored;
            // an input that contains uppercase letters finds no match here and the plain text is
            // shown.
            int index = suggest.value.toLowerCase().indexOf(inputText);

            if (index >=0) {
                SpannableString s = new SpannableString(suggest.value);
                // The span end is exclusive, so exactly inputText.length() characters starting at
                // index are colored.
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#00a0e8")), index, index + inputText.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.mTitleView.setText(s);
            } else {
                this.mTitleView.setText(suggest.value);
            }
            this.mIconView.setTypeface(iconFont);
            // suggest.type picks the glyph, and an unrecognised type clears the icon text rather
            // than leaving the glyph from the row this holder showed before.
            switch (suggest.type) {
                case "book":
                    this.mIconView.setText("\uea01");
                    break;
                case "contributor":
                    this.mIconView.setText("\uea0b");
                    break;
                case "publisher":
                    this.mIconView.setText("\uea09");
                    break;
                default:
                    this.mIconView.setText("");
            }
        }
    }
}
