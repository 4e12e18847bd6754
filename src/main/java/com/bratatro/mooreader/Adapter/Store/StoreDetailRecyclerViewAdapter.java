/*
 * Builds the rows of a store detail list from one MooStoreDetail, with layouts chosen by
 * detail.type. Category-all and rank pages are uniform lists of category rows or ranked book rows,
 * while collection, block, publisher, contributor and category pages put a header banner at
 * position 0 followed by one book row per entry. Because getItemViewType returns the position
 * itself, onCreateViewHolder can recognise the header slot as viewType 0, and onBindViewHolder
 * then dispatches on the holder class it received.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatro.mooreader.Classes.Store.MooStoreDetail;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Fragment.Store.StoreDetailFragment;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.ViewHolder.Detail.AllCategoryViewHolder;
import com.bratatro.mooreader.ViewHolder.Detail.BookRowViewHolder;
import com.bratatro.mooreader.ViewHolder.Detail.HeaderBannerViewHolder;
import com.bratatro.mooreader.ViewHolder.Detail.RankBookRowViewHolder;

/**
 * viewholder factory for StoreDetailFragment
 */
public class StoreDetailRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final StoreDetailFragment fragment;
    private final MooStoreDetail detail;
    private final Context context;

    /**
     * the interface for view holder click event.
     */
    public interface ViewListener {
        void recyclerViewOnClick(StorePage page);
    }

    public StoreDetailRecyclerViewAdapter(StoreDetailFragment fragment, MooStoreDetail detail) {
        this.context = fragment.getContext();
        this.detail = detail;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        View view;
        // viewType is the adapter position, so 0 is the first row; for category_all and ranks
        // every row takes the type-specific holder, for the other types only row 0 does.
        if (viewType == 0 || detail.type == MooStoreDetail.Type.category_all || detail.type == MooStoreDetail.Type.ranks) {
            switch (detail.type) {
                case collection:
                case block:
                case publisher:
                case contributor:
                case category:
                    view = inflater.inflate(R.layout.viewholder_store_detail_banner, parent, false);
                    holder = new HeaderBannerViewHolder(fragment, view);
                    break;
                case category_all:
                    view = inflater.inflate(R.layout.viewholder_store_detail_category_all, parent, false);
                    holder = new AllCategoryViewHolder(fragment, view);
                    break;
                case ranks:
                    view = inflater.inflate(R.layout.viewholder_store_detail_rank, parent, false);
                    holder = new RankBookRowViewHolder(fragment, view);
                    break;
            }
        } else {
            view = inflater.inflate(R.layout.viewholder_store_detail_book, parent, false);
            holder = new BookRowViewHolder(fragment, view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book rows start at position 1 after the header, hence position - 1: with three books the
        // count is 4 and position 2 shows book index 1; rank rows have no header, so position 0
        // shows book 0 labelled rank 1.
        if (holder instanceof BookRowViewHolder) {
            ((BookRowViewHolder) holder).setViewHolder(this.detail.bookList.get(position - 1));
        } else if (holder instanceof HeaderBannerViewHolder) {
            ((HeaderBannerViewHolder) holder).setViewHolder(this.detail.page);
        } else if (holder instanceof AllCategoryViewHolder) {
            ((AllCategoryViewHolder) holder).setViewHolder(this.detail.categoryList.get(position));
        } else if (holder instanceof RankBookRowViewHolder) {
            ((RankBookRowViewHolder) holder).setViewHolder(position + 1, this.detail.bookList.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, which lets onCreateViewHolder see the position;
        // RecyclerView then reuses a holder only for the same position.
        return position;
    }

    @Override
    public int getItemCount() {
        int count;
        // The extra row in the last branch is the header banner at position 0.
        if (detail.type == MooStoreDetail.Type.category_all) {
            count = detail.categoryList.size();
        } else if (detail.type == MooStoreDetail.Type.ranks) {
            count = this.detail.bookList.size();
        } else {
            count = this.detail.bookList.size() + 1;
        }
        return count;
    }
}
