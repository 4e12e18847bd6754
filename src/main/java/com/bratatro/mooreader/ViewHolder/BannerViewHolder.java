/*
 * Drives an auto-rotating, wrap-around banner carousel inside a store RecyclerView row. On bind it
 * keeps only banners inside their display window, puts a copy of the last banner in front and a
 * copy of the first at the end, and gives this list to the inner pager adapter. When scrolling
 * stops on a copy, the page listener jumps without animation to the matching real page, so swiping
 * seems endless. A Timer moves to the next page every 5 seconds on the UI thread; dragging
 * restarts it and detaching the row cancels it. Layout passes size the pager to a third of its
 * width.
 */
package com.bratatro.mooreader.ViewHolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.Store.StoreBanner;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BannerViewHolder extends RecyclerView.ViewHolder
        implements StoreRecyclerViewAdapter.ViewHolderSetting, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Rebuilt on each bind. The timer, the page listener and the attach listener all read it, and
     * it holds the same list object as bannerList.
     */
    private BannerPagerAdapter mAdapter;
    /**
     * Non-null only while rotation is scheduled; initTimer cancels any previous timer so only one
     * runs.
     */
    private Timer mTimer;
    private final ViewPager mBannerViewPager;
    private final Context context;
    private final StoreRecyclerViewAdapter.ViewListener mListener;
    private ArrayList<StoreBanner> bannerList = new ArrayList();

    public BannerViewHolder(StoreFragment fragment, View v) {
        super(v);
        context = fragment.getContext();
        mListener = fragment;

        mBannerViewPager = (ViewPager) v.findViewById(R.id.viewPager_store_banner);
        mBannerViewPager.setClipChildren(false);

        // Touches anywhere on the row are forwarded to the pager, so a swipe outside its bounds
        // still turns pages.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mBannerViewPager.dispatchTouchEvent(event);
            }
        });
        // The carousel timer runs only while the row is attached to a window.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Resumes rotation only if a bind has already built a carousel with banners.
                if (mAdapter != null && bannerList.size() != 0) initTimer();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        });
        // setBannerSize runs on every global layout pass, not only once.
        mBannerViewPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * 設定ViewPager的寬、高與左右邊距，高度為寬度的三分之一
     */
    private void setBannerSize() {
        MooSystemManager instance = MooSystemManager.getInstance();
        int screenWidth = instance.getScreenWidth();
        int width = screenWidth;
        int height;
        int margin = 0;
        if (instance.isTablet()) {
            // Example: a tablet 2000 px wide where 800 dp is 1600 px gets width 1600 and height
            // 533; a phone 1080 px wide gets height 360.
            if (screenWidth > instance.dpToPx(800)) width = instance.dpToPx(800);
            height = (int) (width / 3.0);
            margin = 0;
            // Tablets keep three pages on each side of the current one alive; phones keep one.
            mBannerViewPager.setOffscreenPageLimit(3);
        } else {
            height = (int) (width / 3.0);
            margin = 0;
            mBannerViewPager.setOffscreenPageLimit(1);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBannerViewPager.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        mBannerViewPager.setLayoutParams(layoutParams);
    }

    @Override
    public void setViewHolder(StorePartial data) {
        filterByTime(data);
        if (bannerList.size() != 0) {
            //photo carousel
            StoreBanner firstBanner = bannerList.get(0);
            StoreBanner lastBanner = bannerList.get(bannerList.size() - 1);
            // The infinite flag on the list's last object marks the list as already padded.
            // Example: [A,B,C] becomes [C,A,B,C,A], and the real banners sit at positions 1 to 3.
            if (!lastBanner.infinite) {
                firstBanner.infinite = true;
                bannerList.add(firstBanner);
                bannerList.add(0, lastBanner);
            }

            mAdapter = new BannerPagerAdapter(context, bannerList);
            mBannerViewPager.setAdapter(mAdapter);
            // Removing before adding keeps a single registration when the holder is bound again.
            mBannerViewPager.removeOnPageChangeListener(onPageChangeListener);
            mBannerViewPager.addOnPageChangeListener(onPageChangeListener);
            //從第一個實際的banner開始顯示
            mBannerViewPager.setCurrentItem(1, false);
            initTimer();
        }
    }

    /**
     * @param data 只保留在目前時間內可顯示的banner
     */
    private void filterByTime(StorePartial data) {
        // Rebuilt from scratch on each bind, in the same order as data.bannerList.
        bannerList.clear();
        for (int i = 0; i < data.bannerList.size(); i++) {
            StoreBanner temp = data.bannerList.get(i);
            boolean result = MooSystemManager.isAvailableInTime(temp.startTime, temp.endTime);
            if (result) {
                bannerList.add(temp);
            }
        }
    }

    private void resetAdapterIfNeeded() {
        // Does its work at most once per adapter. If instantiateItem gave some pages a
        // placeholder, it rebuilds every page 600 ms later; by then firstAppeared is false, so
        // those pages load their images. Its callers run on the UI thread, so the Handler posts
        // there.
        if (mAdapter.firstAppeared) {
            mAdapter.firstAppeared = false;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            };
            if (mAdapter.needRefreshItemView) {
                handler.postDelayed(runnable, 600);
                mAdapter.needRefreshItemView = false;
            }
        }
    }

    private void initTimer() {
        // Views cannot be touched from the Timer thread, so each tick is posted through the
        // Activity; the context must be an Activity. Any exception, including a failed cast, is
        // swallowed and only that tick is lost.
        final Runnable checkCarouselPosition = new Runnable() {
            @Override
            public void run() {
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetAdapterIfNeeded();
                            int position = mBannerViewPager.getCurrentItem();
                            // Going past the end copy is undone by the idle jump in
                            // onPageScrollStateChanged.
                            mBannerViewPager.setCurrentItem(position + 1, true);
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        TimerTask task = new TimerTask() {
            public void run() {
                checkCarouselPosition.run();
            }
        };
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        long delay = 5000;//輪播間隔為5s
        long intevalPeriod = 5000;
        // schedules the task to be run in an interval
        mTimer.schedule(task, delay, intevalPeriod);
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Last position reported by onPageScrolled, which is the page to the left during a scroll;
        // it is read once scrolling settles.
        int position = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            this.position = position;
        }

        @Override
        public void onPageSelected(int position) {
            resetAdapterIfNeeded();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    //停在頭尾複製的頁面時，跳到對應的實際頁面以達成無限輪播
                    if (position == 0) {
                        // Example with [C,A,B,C,A]: settling at 0 (copy of C) jumps to size-2 = 3,
                        // the real C; settling at 4 (copy of A) jumps to 1, the real A.
                        mBannerViewPager.setCurrentItem(bannerList.size() - 2, false);
                    } else if (position == (bannerList.size() - 1)) {
                        mBannerViewPager.setCurrentItem(1, false);
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    //使用者拖曳時重新計時
                    initTimer();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onGlobalLayout() {
        setBannerSize();
    }

    private class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private final Context context;
        private final ArrayList<StoreBanner> bannerList;
        /**
         * Page shown first by setViewHolder; it always loads its real image.
         */
        private int startPosition = 1;
        /**
         * firstAppeared stays true until resetAdapterIfNeeded first runs; needRefreshItemView
         * records that a placeholder was shown.
         */
        private Boolean firstAppeared = true;
        private Boolean needRefreshItemView = false;

        public BannerPagerAdapter(Context context, ArrayList<StoreBanner> bannerList) {
            this.context = context;
            this.bannerList = bannerList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StoreBanner item = bannerList.get(position);
            // A cached file under the app's files directory is decoded directly; otherwise
            // FunkyImageView downloads the image to that path.
            File image = new File(context.getFilesDir() + item.tempImagePath);
            FunkyImageView mImageView = new FunkyImageView(context);
            // The tag is the page position, which destroyItem and onClick use to find the item.
            mImageView.setTag(position);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setOnClickListener(this);
            mImageView.setTag(position);
            if (image.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                mImageView.setImageBitmap(bitmap);
            } else {
                //第一次顯示時，非起始頁先放預設圖，之後再刷新
                boolean needIndividualItemRefresh = (position!=startPosition);
                // On phones, during the first pass, pages other than the start page show the
                // default image and download nothing until the delayed rebuild.
                if (firstAppeared && needIndividualItemRefresh && !MooSystemManager.isTablet(context)) {
                    needRefreshItemView = true;
                    mImageView.setImageResource(R.drawable.img_banner_default);
                }else{
                    mImageView.loadImageFromUrl(item.image, image.getAbsolutePath(), R.drawable.img_banner_default);
                }
            }

            container.addView(mImageView);
            return mImageView;
        }

        @Override
        public int getCount() {
            return bannerList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // 讓notifyDataSetChanged時重新建立所有頁面
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Looked up by its position tag. Its bitmap is recycled unless it is the shared
            // placeholder, so any other bitmap must not be shown by any other view.
            FunkyImageView imageView = (FunkyImageView) container.findViewWithTag(position);
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (!isPlaceholder(bitmap)) {
                        bitmap.recycle();
                        System.gc();
                    }
                }
                container.removeView((View) view);
            }
        }

        private boolean isPlaceholder(Bitmap bitmap) {
            // Compares bitmap identity with the bitmap held by the placeholder drawable from
            // resources.
            Drawable placeholder = context.getResources().getDrawable(R.drawable.img_banner_default);
            return placeholder instanceof BitmapDrawable && ((BitmapDrawable) placeholder).getBitmap() == bitmap;
        }

        @Override
        public void onClick(View v) {
            // The tag is the position in the padded list, so a copy page opens the same page as
            // the banner it copies.
            int position = (int) v.getTag();
            mListener.recyclerViewOnClick(bannerList.get(position).page);

        }
    }

}
