/*
 * Shows a titled, time-limited store collection as a paged strip of books, with a dot row marking
 * the current page and a more button for the whole collection. setViewHolder first checks the
 * partial's time window and hides the section outside it. Otherwise it reads the layout type from
 * the partial's name, sets how many books fit on one page and the pager height, then builds a
 * CollectionPagerAdapter and the dots. Page changes move the selected dot, and the first one may
 * schedule a full adapter refresh so that covers deferred on later pages get loaded. Book taps and
 * the more button both reach the fragment as StorePage objects.
 */
package com.bratatro.mooreader.ViewHolder;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.Store.StoreData;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

/**
 纵向和横向的pager
 */
public class CollectionViewHolder extends RecyclerView.ViewHolder implements StoreRecyclerViewAdapter.ViewHolderSetting,
        View.OnClickListener {
    private final Context context;
    private final View view;
    private final StoreRecyclerViewAdapter.ViewListener mListener;

    private final ViewPager mViewPager;
    private final TextView mTitleTextView;
    private final Button mMoreButton;
    private final TabLayout mTab;
    private final LinearLayout mDotView;

    /**
     * Page of the whole collection, opened by the more button. It is replaced on each bind inside
     * the time window.
     */
    private StorePage page;
    private CollectionPagerAdapter mAdapter;

    /**
     * Number of books on one pager page. The adapter reads it both for the page count and for the
     * index math in instantiateItem.
     */
    private int itemCount = 1;

    /**
     * Tag formats for cover images and dots. Both are looked up with findViewWithTag inside this
     * holder's item view, so the distinct prefixes keep them apart.
     */
    private static final String IMAGE_TAG = "i_%s";
    private static final String DOT_IMAGE_TAG = "d_i_%s";

    /**
     * Constant names must match partial.name exactly. Type.valueOf throws IllegalArgumentException
     * for any other value.
     */
    enum Type {
        data_row, data_column
    }

    public CollectionViewHolder(StoreFragment fragment, View itemView) {
        super(itemView);
        this.context = fragment.getContext();
        this.view = itemView;
        this.mListener = fragment;
        mViewPager = (ViewPager) itemView.findViewById(R.id.viewPager_store_collection);
        mTitleTextView = (TextView) itemView.findViewById(R.id.textView_store_collection_title);
        mMoreButton = (Button) itemView.findViewById(R.id.button_store_collection_more);
        mTab = (TabLayout) itemView.findViewById(R.id.tabs_store_collection);
        mDotView = (LinearLayout) itemView.findViewById(R.id.linearLayout_store_collection_dot);
    }

    @Override
    public void setViewHolder(StorePartial partial) {
        // Outside the partial's start and end times only the views are hidden. The holder keeps
        // the adapter and page from any earlier bind.
        if (!MooSystemManager.isAvailableInTime(partial.startTime, partial.endTime)) {
            this.setViewVisibility(View.GONE);
        } else {
            this.setViewVisibility(View.VISIBLE);
            StoreData data = partial.data;
            Type type = Type.valueOf(partial.name);

            ArrayList<MooBookV2> bookList = data.bookList;
            this.page = data.page;

            // itemCount has to be set before the adapter is created, because getCount divides by
            // it and instantiateItem multiplies by it.
            this.initItemCount(type);
            this.initViewPagerSize(type);

            mTitleTextView.setText(data.title);
            // Page 1 is instantiated next to page 0 while firstAppeared is still true. Its
            // uncached covers therefore get the default image until the delayed refresh.
            mViewPager.setOffscreenPageLimit(1);

            mAdapter = new CollectionPagerAdapter(context, bookList, type);
            mViewPager.setAdapter(mAdapter);
            // Removing before adding keeps a single registration when the same holder is bound
            // again.
            mViewPager.removeOnPageChangeListener(this.onPageChangeListener);
            mViewPager.addOnPageChangeListener(this.onPageChangeListener);
            mTab.setupWithViewPager(mViewPager);
            mMoreButton.setOnClickListener(this);
            // Dots are built after the adapter is set, because their count comes from
            // mAdapter.getCount().
            this.addDots();
        }
    }

    /**
     * A single listener instance per holder, which is what lets the remove-then-add in
     * setViewHolder find the earlier registration.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        int position = 0;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            this.position = position;
        }

        @Override
        public void onPageSelected(int position) {
            selectDotAt(position);
            resetAdapterIfNeeded();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void setViewVisibility(int visibility) {
        mViewPager.setVisibility(visibility);
        mTitleTextView.setVisibility(visibility);
        mMoreButton.setVisibility(visibility);
        mDotView.setVisibility(visibility);
    }

    private void addDots() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Clears the dots from a previous bind so the row matches the new page count.
        mDotView.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View dotView = inflater.inflate(R.layout.tab_icon, null);
            ImageView imageView = (ImageView) dotView.findViewById(R.id.imageView_tab_icon);
            // Dot i gets the tag d_i_i, for example d_i_0, which selectDotAt later searches for.
            imageView.setTag(String.format(DOT_IMAGE_TAG, i));
            imageView.setSelected(i == 0);
            mDotView.addView(dotView);
        }
        this.selectDotAt(0);
    }

    private void selectDotAt(int position) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Dots are found by their string tag rather than by child index, and any tag that is
            // not found is skipped.
            ImageView imageView = (ImageView) view.findViewWithTag(String.format(DOT_IMAGE_TAG, i));
            if (imageView != null) {
                imageView.setSelected(i == position);
            }
        }
    }

    /**
     * 根据布局设置显示的item count
     */
    private void initItemCount(Type type) {
        switch (type) {
            case data_column:
                // Column layout puts 5 books on a page on tablets and 3 on phones.
                itemCount = (MooSystemManager.isTablet(this.context)) ? 5 : 3;
                break;
            case data_row:
                // Row layout puts 2 books on a page on tablets and 1 on phones.
                itemCount = (MooSystemManager.isTablet(this.context)) ? 2 : 1;
                break;
        }
    }

    /**
     * 根据布局设置显示的size
     */
    private void initViewPagerSize(Type type) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        MooSystemManager systemManager = MooSystemManager.getInstance();
        switch (type) {
            case data_column:
                // Heights are given in dp and converted to pixels: 260 dp for column cards and 180
                // dp for row cards.
                layoutParams.height = systemManager.dpToPx(260);
                break;
            case data_row:
                layoutParams.height = systemManager.dpToPx(180);
                break;
        }
        mViewPager.setLayoutParams(layoutParams);
    }

    /**
     * 第一次翻页时，如有页面先显示预设封面，延迟刷新adapter以重新加载图片
     */
    private void resetAdapterIfNeeded() {
        // Runs once per adapter. firstAppeared is cleared on the first page selection whether or
        // not a refresh follows.
        if (mAdapter.firstAppeared) {
            mAdapter.firstAppeared = false;
            Handler handler = new Handler();
            Runnable runable = new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            };
            // This happens only when some item fell back to the default cover. After 600 ms,
            // notifyDataSetChanged makes every page be rebuilt because getItemPosition returns
            // POSITION_NONE. With firstAppeared now false, those items load their covers from
            // coverUrl.
            if (mAdapter.needRefreshItemView) {
                handler.postDelayed(runable, 600);
                mAdapter.needRefreshItemView = false;
            }
        }
    }

    private class CollectionPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private final Context context;
        private final ArrayList<MooBookV2> bookList;
        private final Type type;
        /**
         * True until the first page selection. While it is true, items beyond the first page that
         * have no cached cover get the default image.
         */
        private Boolean firstAppeared = true;
        private Boolean needRefreshItemView = false;  // 有页面先显示预设封面，翻页后需要刷新

        public CollectionPagerAdapter(Context context, ArrayList<MooBookV2> bookList, Type type) {
            this.context = context;
            this.bookList = bookList;
            this.type = type;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout linearLayout = new LinearLayout(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // Page position holds book indices itemCount*position through itemCount*position +
            // itemCount - 1. For example, with 3 per page, page 2 holds 6, 7 and 8. Each slot has
            // weight 1, so the slots share the page width equally.
            for (int i = 0; i < itemCount; i++) {
                int index = itemCount * position + i;
                View itemView = this.createItemLayout(index);
                linearLayout.addView(itemView, params);
            }
            container.addView(linearLayout);
            return linearLayout;
        }

        private View createItemLayout(int index) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView;
            if (type == Type.data_column) {
                itemView = inflater.inflate(R.layout.store_collection_item_column, null);
            } else {
                itemView = inflater.inflate(R.layout.store_collection_item_row, null);
            }

            TextView mTitleTextView = (TextView) itemView.findViewById(R.id.textView_store_collection_item_title);
            TextView mAuthorTextView = (TextView) itemView.findViewById(R.id.textView_store_collection_item_author);
            TextView mDescriptionTextView = (TextView) itemView.findViewById(R.id.textView_store_collection_item_description);
            FunkyImageView mCoverImageView = (FunkyImageView) itemView.findViewById(R.id.imageView_store_collection_item_cover);
            mCoverImageView.setTag(String.format(IMAGE_TAG, index));

            // Indices past the end of the list, such as 7 and 8 when there are 7 books, keep their
            // space but show nothing and get no click listener, so the last page stays aligned.
            if (index >= bookList.size()) {
                mTitleTextView.setVisibility(View.INVISIBLE);
                mAuthorTextView.setVisibility(View.INVISIBLE);
                mCoverImageView.setVisibility(View.INVISIBLE);
                mDescriptionTextView.setVisibility(View.INVISIBLE);
            } else {
                MooBookV2 book = bookList.get(index);
                mTitleTextView.setText(book.title);
                mAuthorTextView.setText(book.author);
                // The description is filled only if its view is visible in the inflated layout.
                if (mDescriptionTextView.getVisibility() == View.VISIBLE) {
                    mDescriptionTextView.setText(book.shortDescription);
                }

                // The cached cover path is relative to the app's files directory. When the file
                // exists, the cover is loaded from disk with no download.
                File image = new File(context.getFilesDir() + book.tempCoverPath);
                if (image.exists()) {
                    mCoverImageView.loadImage(image.getAbsolutePath());
                } else { // 首页以外的封面先显示预设图，待刷新adapter后再加载
                    // index >= itemCount means the item is not on the first page.
                    if ((index >= itemCount) && firstAppeared) {
                        needRefreshItemView = true;
                        mCoverImageView.setImageResource(R.drawable.default_cover2);
                    } else {
                        // First-page items, and every item once firstAppeared is false, get
                        // loadImageFromUrl with both the remote coverUrl and the local cache path.
                        mCoverImageView.loadImageFromUrl(book.coverUrl, image.getAbsolutePath());
                    }
                }

                // The book index stored here is the tag read back by the adapter's onClick.
                itemView.setTag(index);
                itemView.setOnClickListener(this);
            }

            return itemView;
        }

        @Override
        public int getCount() {
            // Rounds up so a partly filled last page counts. For example, 7 books at 3 per page
            // gives ceil(7/3.0) = 3 pages. An empty bookList gives 0 pages.
            return (int) Math.ceil((double) bookList.size() / itemCount);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // re-instantiate all pages instead of keeping them.
            return POSITION_NONE;
        }

        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            // Wraps the tapped book in a StorePage for the fragment.
            StorePage page = new StorePage(bookList.get(index));
            mListener.recyclerViewOnClick(page);
        }
    }

    @Override
    public void onClick(View v) {
        // The more button opens the collection's own page from the latest bind inside the time
        // window.
        mListener.recyclerViewOnClick(this.page);
    }
}
