/*
 * Lays out a store footer as a grid of navigation buttons, with three columns on phones and six on
 * tablets. The constructor adds a 2 dp spacing decoration and sets the grid manager once.
 * setViewHolder then attaches a new FooterRecyclerViewAdapter built over the partial's navList.
 * Each button shows a StoreNav title, and a tap sends that entry's page to the fragment acting as
 * the ViewListener.
 */
package com.bratatro.mooreader.ViewHolder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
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
   footer
 */
public class FooterViewHolder extends RecyclerView.ViewHolder implements StoreRecyclerViewAdapter.ViewHolderSetting {
    private final Context context;
    private final StoreRecyclerViewAdapter.ViewListener mListener;

    private final RecyclerView mRecyclerView;
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    public FooterViewHolder(StoreFragment fragment, View itemView) {
        super(itemView);
        this.context = fragment.getContext();
        // The fragment receives every footer button tap.
        this.mListener = fragment;
        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView_store_category);
        // 2 dp, converted to pixels, is the gap put on every side of each button.
        mRecyclerView.addItemDecoration(new CustomItemDecoration(systemManager.dpToPx(2)));
        this.setLayoutManager();
    }

    @Override
    public void setViewHolder(StorePartial partial) {
        // A fresh adapter is created on each bind, so a recycled footer never keeps an earlier
        // list.
        FooterRecyclerViewAdapter adapter = new FooterRecyclerViewAdapter(partial.navList);
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager() {
        RecyclerView.LayoutManager layoutManager;
        // Tablets fit all six buttons in one row. Phones split them into two rows of three.
        if (systemManager.isTablet()) {
            layoutManager = new GridLayoutManager(this.context, 6);
        } else {
            layoutManager = new GridLayoutManager(this.context, 3);
        }
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Adapter and shared click listener for the footer buttons. The position stored in each
     * button's tag identifies the tapped entry.
     */
    private class FooterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private final ArrayList<StoreNav> navList;
        private MooSystemManager systemManager = MooSystemManager.getInstance();

        FooterRecyclerViewAdapter(ArrayList<StoreNav> navList) {
            this.navList = navList;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public Button mButton;

            public ViewHolder(View itemView) {
                super(itemView);
                mButton = (Button) itemView.findViewById(R.id.button_store_footer);
                resetButtonSize();
            }

            private void resetButtonSize() {
                systemManager.getScreenWidth();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();

                if (systemManager.isTablet()) {
                }
                mButton.setLayoutParams(layoutParams);
            }
        }

        @Override
        public FooterRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed for layout params, but the view is not attached because
            // RecyclerView adds it itself.
            View v = LayoutInflater.from(context).inflate(R.layout.store_footer_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mButton.setText(this.navList.get(position).title);
            // The tag carries the adapter position that onClick reads back. Rebinding overwrites
            // it.
            viewHolder.mButton.setTag(position);
            viewHolder.mButton.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            // The count is fixed at six regardless of the size of navList. onBindViewHolder
            // therefore reads navList positions 0 through 5, so the list needs at least six
            // entries.
            return 6;
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Looks up the entry at the tagged position and forwards its page to the fragment.
            mListener.recyclerViewOnClick(navList.get(position).page);
        }
    }

    /**
     * 自訂的item decoration
     */
    private class CustomItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;
        private int space;
        public CustomItemDecoration(int space) {
            this.space = space;
            // The divider drawable is loaded through the holder's context when the decoration is
            // created.
            this.mDivider = ContextCompat.getDrawable(context, R.drawable.recycler_divider);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Left, right, bottom and, after the final assignment, top all get space, so
            // neighbouring buttons end up 2 * space apart.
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

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
        }
    }
}
