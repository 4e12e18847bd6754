/*
 * Renders a store section as a row of category buttons, one per entry in the bound partial's
 * navList. The constructor finds the inner RecyclerView, adds a zero-width decoration and picks
 * the layout manager once. Each later setViewHolder call swaps in a fresh adapter over the new
 * list. Tapping a button hands the StoreNav page at that position to the fragment, which serves as
 * the ViewListener.
 */
package com.bratatro.mooreader.ViewHolder;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.Store.StoreNav;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

/*
   分类
 */
public class CategoryViewHolder extends RecyclerView.ViewHolder implements StoreRecyclerViewAdapter.ViewHolderSetting {
    private final Context context;
    /**
     * The owning StoreFragment, used as the click sink for every category button.
     */
    private final StoreRecyclerViewAdapter.ViewListener mListener;

    private final RecyclerView mRecyclerView;
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    public CategoryViewHolder(StoreFragment fragment, View itemView) {
        super(itemView);
        this.context = fragment.getContext();
        this.mListener = fragment;
        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView_store_category);
        // A margin of 0 makes every offset set by CustomItemDecoration zero, so the buttons sit
        // edge to edge.
        int margin = 0;
        mRecyclerView.addItemDecoration(new CustomItemDecoration(margin));
        this.setLayoutManager();
    }

    @Override
    public void setViewHolder(StorePartial partial) {
        // A new adapter on every bind, so a recycled holder never shows the previous partial's
        // buttons. One button is shown per entry in partial.navList (see getItemCount).
        CategoryRecyclerViewAdapter adapter = new CategoryRecyclerViewAdapter(partial.navList);
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager() {
        RecyclerView.LayoutManager layoutManager;
        // Tablets get a six-column grid that wraps onto further rows. Phones get a single
        // horizontal strip that scrolls sideways.
        if (systemManager.isTablet()) {
            layoutManager = new GridLayoutManager(this.context, 6);
        } else {
            layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        }
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Adapter over one partial's navList. It is also the single click listener for all its
     * buttons, using each button's tag to find which entry was tapped.
     */
    private class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private final ArrayList<StoreNav> navList;
        private MooSystemManager systemManager = MooSystemManager.getInstance();

        CategoryRecyclerViewAdapter(ArrayList<StoreNav> navList) {
            this.navList = navList;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public Button mButton;

            public ViewHolder(View itemView) {
                super(itemView);
                mButton = (Button) itemView.findViewById(R.id.button_store_category);
                // Width is set once here, when the holder is created, and is not recomputed on
                // each bind.
                resetButtonSize();
            }

            private void resetButtonSize() {
                systemManager.getScreenWidth();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();

                // On a tablet the button fills its grid cell. On a phone it is 125 dp wide,
                // converted to pixels for the current screen density.
                if (systemManager.isTablet()) {
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParams.width = systemManager.dpToPx(125);
                }
                mButton.setLayoutParams(layoutParams);
            }
        }

        @Override
        public CategoryRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed so the root gets layout params from the RecyclerView, but it is
            // not attached because RecyclerView adds the view itself.
            View v = LayoutInflater.from(context).inflate(R.layout.store_category_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mButton.setText(this.navList.get(position).title);
            // The adapter position is stored on the button so the shared onClick can look up the
            // matching StoreNav. Rebinding a recycled button overwrites it.
            viewHolder.mButton.setTag(position);
            viewHolder.mButton.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            // One button per entry in navList.
            return navList.size();
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // The position comes back from the tag set in onBindViewHolder, and the StoreNav's
            // page goes to the fragment.
            mListener.recyclerViewOnClick(navList.get(position).page);
        }
    }

    /**
     * 自訂的item decoration
     */
    private class CustomItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Pixel gap for each item's sides. After the final assignment the top also gets it, so
         * with the 0 passed by this holder no gap is added anywhere.
         */
        private int space;
        public CustomItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space;
            } else {
                outRect.top = 0;
            }
            outRect.top = space;
        }
    }
}
