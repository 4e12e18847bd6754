/*
 * Renders the store front page as a vertical list of sections, one per StorePartial, each drawn by
 * a holder chosen from the section's name. getItemViewType maps that name to the ordinal of the
 * matching Partial constant, onCreateViewHolder turns the number back into the constant to pick a
 * layout and holder class, and onBindViewHolder hands the same StorePartial to whichever holder
 * was created. Names with no matching constant fall back to ordinal 0, which produces an empty
 * placeholder row with nothing bound. Holders receive the StoreFragment, and the fragment is also
 * kept as the click listener.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.ViewHolder.BannerViewHolder;
import com.bratatro.mooreader.ViewHolder.ButtonBarViewHolder;
import com.bratatro.mooreader.ViewHolder.CategoryViewHolder;
import com.bratatro.mooreader.ViewHolder.CollectionViewHolder;
import com.bratatro.mooreader.ViewHolder.FooterViewHolder;
import com.bratatro.mooreader.ViewHolder.RankViewHolder;
import com.bratatro.mooreader.ViewHolder.SingleBannerViewHolder;

import java.util.ArrayList;

public class StoreRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final StoreFragment parentFragment;
    private final ArrayList<StorePartial> partialList;
    /**
     * The fragment is stored as the listener, so StoreFragment has to implement ViewListener.
     */
    private final ViewListener mListener;

    /**
     * Constant names must equal the StorePartial.name strings exactly and their ordinals serve as
     * view type numbers; none stays first so that ordinal 0 means an unrecognised section.
     */
    enum Partial {none, banner_set, nav_circle, nav_rectangle, data_row, data_column, banner, rank, footer}

    public StoreRecyclerViewAdapter(StoreFragment fragment, ArrayList<StorePartial> partialList) {
        this.parentFragment = fragment;
        this.partialList = partialList;
        this.mListener = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        View view;
        // viewType always comes from getItemViewType, so it is a valid ordinal of Partial.
        Partial partial = Partial.values()[viewType];
        switch (partial) {
            case banner_set:
                view = inflater.inflate(R.layout.store_viewholder_banner, parent, false);
                holder = new BannerViewHolder(this.parentFragment, view);
                break;
            case nav_circle:
                view = inflater.inflate(R.layout.store_viewholder_button_bar, parent, false);
                holder = new ButtonBarViewHolder(this.parentFragment, view);
                break;
            case nav_rectangle:
                view = inflater.inflate(R.layout.store_viewholder_category, parent, false);
                holder = new CategoryViewHolder(this.parentFragment, view);
                break;
            // The footer reuses the category layout but with its own holder class.
            case footer:
                view = inflater.inflate(R.layout.store_viewholder_category, parent, false);
                holder = new FooterViewHolder(this.parentFragment, view);
                break;
            // data_row and data_column share the collection layout and holder, so any difference
            // between them comes only from the StorePartial bound later.
            case data_row:
                view= inflater.inflate(R.layout.store_viewholder_collection, parent, false);
                holder = new CollectionViewHolder(this.parentFragment, view);
                break;
            case data_column:
                view = inflater.inflate(R.layout.store_viewholder_collection, parent, false);
                holder = new CollectionViewHolder(this.parentFragment, view);
                break;
            case banner:
                view = inflater.inflate(R.layout.store_viewholder_single_banner, parent, false);
                holder = new SingleBannerViewHolder(this.parentFragment, view);
                break;
            case rank:
                view = inflater.inflate(R.layout.store_viewholder_rank, parent, false);
                holder = new RankViewHolder(this.parentFragment, view);
                break;
            // Reached for none, which is also where unrecognised names end up.
            default:
                view = inflater.inflate(R.layout.store_viewholder_empty, parent, false);
                holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StorePartial partial = partialList.get(position);
        // Dispatch is by holder class; an EmptyViewHolder matches no branch and is left unbound.
        if (holder instanceof BannerViewHolder) {
            ((BannerViewHolder) holder).setViewHolder(partial);
        } else if (holder instanceof ButtonBarViewHolder) {
            ((ButtonBarViewHolder) holder).setViewHolder(partial);
        } else if (holder instanceof CategoryViewHolder) {
            ((CategoryViewHolder) holder).setViewHolder(partial);
        } else if (holder instanceof CollectionViewHolder) {
            ((CollectionViewHolder) holder).setViewHolder(partial);
        } else if (holder instanceof RankViewHolder) {
            ((RankViewHolder) holder).setViewHolder(partial);
        } else if (holder instanceof SingleBannerViewHolder) {
            ((SingleBannerViewHolder) holder).setViewHolder(partial);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).setViewHolder(partial);
        }
    }


    @Override
    public int getItemViewType(int position) {
        int result = 0;
        String partialName = partialList.get(position).name;
        // The loop confirms a match before calling Partial.valueOf, which throws
        // IllegalArgumentException on an unknown name; a name of rank yields ordinal 7, while an
        // unlisted or null name keeps result at 0.
        for (Partial partial : Partial.values()) {
            if ( partial.name().equals(partialName) ) {
                result = Partial.valueOf(partialName).ordinal();
                break;
            }
        }
        return result;
    }


    @Override
    public int getItemCount() {
        return this.partialList.size();
    }

    /**
     * Holder for the placeholder layout; it keeps no fields and is never bound.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder{
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Interface which describes viewholder methods in StoreFragment
     */
    public interface ViewHolderSetting {
        /**
         * Binding signature taking the StorePartial of one section, matching the setViewHolder
         * calls made in onBindViewHolder.
         */
        public void setViewHolder(StorePartial partial);
    }

    public interface ViewListener {
        void recyclerViewOnClick(StorePage page);
    }

}
