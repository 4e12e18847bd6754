/*
 * Feeds a RecyclerView with one banner header followed by one row per sales plan of a single set.
 * The constructor inserts a blank plan at index 0 so list indexes match adapter positions.
 * getItemViewType marks position 0 as header and every other position as a plan row, and
 * onCreateViewHolder maps that ordinal back to a holder class. The header binds from the set
 * itself; each plan row stores its plan and hands it to the listener when tapped.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bratatro.mooreader.Classes.MooForeverSalesPlan;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

public class ForeverSubscribeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * The set whose banner, title and subscription state fill the header.
     */
    private MooForeverSets currentSet;

    /**
     * Index 0 holds a placeholder; real plans start at index 1.
     */
    private ArrayList<MooForeverSalesPlan> salesPlanList;

    private ViewListener mListener;

    enum Type {
        HEADER,
        FOOTER,
        DEFAULT
    }

    public interface ViewListener {
        void recyclerViewOnClick(MooForeverSalesPlan salesPlan);
    }

//============================================================
// region - Constructor
//============================================================

    public ForeverSubscribeAdapter (Context context, MooForeverSets set, ViewListener viewListener) {
        this.context = context;
        this.currentSet = set;
        this.mListener = viewListener;

        salesPlanList = currentSet.getForeverSalesPlan();
        // The placeholder is never shown, since the header binds from currentSet; it only keeps
        // position n mapped to plan n.
        salesPlanList.add(0, new MooForeverSalesPlan());    // add Header
    }

//============================================================
// endregion
//============================================================

//============================================================
// region - RecyclerView Methods
//============================================================

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder = null;

        // Works because getItemViewType returns Type ordinals, so values()[ordinal] gives back the
        // same constant.
        Type type = Type.values()[viewType];

        switch (type) {
            case HEADER:
                view = mInflater.inflate(R.layout.viewholder_forever_subscribe_header, parent, false);
                viewHolder = new SubscribeHeaderViewHolder(view);
                break;
            case DEFAULT:
                view = mInflater.inflate(R.layout.viewholder_forever_subscribe, parent, false);
                viewHolder = new SubscribeViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SubscribeViewHolder) {
            ((SubscribeViewHolder) holder).setViewHolder(salesPlanList.get(position));
        } else if (holder instanceof SubscribeHeaderViewHolder) {
            ((SubscribeHeaderViewHolder) holder).setViewHolder(currentSet);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three plans the positions are 0 header, then 1 to 3 as plan rows.
        return position == 0 ? Type.HEADER.ordinal() : Type.DEFAULT.ordinal();
    }

    @Override
    public int getItemCount() {
        // Counts the header too, because the placeholder is in the list.
        return salesPlanList.size();
    }

//============================================================
// endregion
//============================================================

//============================================================
// region - Custom Inner Class - SubscribeHeaderViewHolder
//============================================================

    public class SubscribeHeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.textView_forever_subscribe_header_title)
        TextView mTitleTextView;

        @BindView(R.id.textView_forever_subscribe_header_date)
        TextView mDateTextView;

        @BindView(R.id.imageView_forever_subscribe_header)
        FunkyImageView mImageView;

        @BindView(R.id.imageView_forever_subscribe_header_icon)
        ImageView mCheckedImageView;

        public SubscribeHeaderViewHolder(View itemView) {
            super(itemView);
            //binding
            ButterKnife.bind(this, itemView);
        }

        /**
         * Shows the set banner from a cached file under the app files dir when one exists,
         * otherwise loads it from BANNER with that file path. It then shows the remaining-time
         * label and check icon only for a subscribed set that has not expired.
         */
        public void setViewHolder(MooForeverSets foreverSet) {
            // image
            File banner = new File(context.getFilesDir() + foreverSet.bannerPath);
            // Clears to white first, so a recycled holder does not keep showing the previous image
            // while the new one loads.
            mImageView.setImageResource(R.color.white);
            if (banner.exists()) {
                mImageView.loadImage(banner.getAbsolutePath());
            } else {
                mImageView.loadImageFromUrl(foreverSet.BANNER, banner.getAbsolutePath(), R.color.white);
            }
            // text
            mTitleTextView.setText(foreverSet.SET_TITLE);
            // Hidden by default on every bind, so a reused holder does not keep the visibility
            // from an earlier set.
            mDateTextView.setVisibility(View.INVISIBLE);
            mCheckedImageView.setVisibility(View.INVISIBLE);
            // Both conditions must hold: subscribed, and its end time not yet passed.
            if (foreverSet.SUBSCRIBED && !MooSystemManager.isTimeExpired(foreverSet.SET_END_TIME)) {
                mDateTextView.setVisibility(View.VISIBLE);
                mCheckedImageView.setVisibility(View.VISIBLE);
                String duration = MooSystemManager.getExpireDay(foreverSet.SET_END_TIME);
                // Prefixes the remaining duration from getExpireDay with the word for "remaining".
                mDateTextView.setText(String.format("剩餘%s", duration));
                Drawable checked = ContextCompat.getDrawable(context, R.drawable.icon_checkbox_checked);
                checked.setColorFilter(ContextCompat.getColor(context, R.color.green_subscribe), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Sets the banner height to a third of its current width, e.g. width 900 px gives height
         * 297 px. getWidth is 0 until layout has run, and the cast requires a RelativeLayout
         * parent.
         */
        private void setImageView() {
            int width = mImageView.getWidth();
            double height = (double) width * 0.33;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
            layoutParams.height = (int) height;
            mImageView.setLayoutParams(layoutParams);
        }

    }

//============================================================
// endregion
//============================================================

//============================================================
// region - Custom Inner Class - SubscribeViewHolder
//============================================================

    public class SubscribeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.textView_forever_subscribe_1)
        TextView mTitleTextView;

        @BindView(R.id.textView_forever_subscribe_2)
        TextView mPriceTextView;

        @BindView(R.id.textView_forever_subscribe_hint)
        TextView mHintTextView;

        /**
         * Kept from the last bind so a click reports the plan now shown.
         */
        private MooForeverSalesPlan currentSalesPlan;

        public SubscribeViewHolder(View itemView) {
            super(itemView);
            // binding
            ButterKnife.bind(this, itemView);
            // click
            LinearLayout root = (LinearLayout)itemView.findViewById(R.id.linear_forever_subscribe);
            // The whole row container is the click target, not the individual text views.
            root.setOnClickListener(this);
        }

        public void setViewHolder(MooForeverSalesPlan salesPlan) {
            currentSalesPlan = salesPlan;
            MooSystemManager systemManager = MooSystemManager.getInstance();
            // Icon sizes in pixels for the price span (22 dp) and the per-month hint span (13 dp).
            int iconSize = systemManager.dpToPx(22);
            int iconSize2 = systemManager.dpToPx(13);

            // Title reads as unlimited reading for the plan's number of days.
            mTitleTextView.setText(String.format("暢讀 %s 天", salesPlan.getDays()));

            // The leading "M" is only a slot for the coin icon; the span set below draws the image
            // over that one character.
            SpannableString s = new SpannableString(String.format("M%s", salesPlan.getPrice()));
            Drawable image = ContextCompat.getDrawable(context, R.drawable.icon_coin);
            image.setBounds(0, 0, iconSize, iconSize);
            // Tints the coin icon white whatever its original colour.
            image.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
            ImageSpan imageSpan = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
            // Span covers just index 0 to 1, the "M", so the price digits stay as text.
            s.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPriceTextView.setText(s);

            // Whole months by integer division, e.g. 90 days at price 270 gives 3 months and 90
            // per month; 100 days also gives 3. Days must be at least 30, as the month count is
            // the divisor.
            int month = Integer.parseInt(salesPlan.getDays()) / 30;
            int pricePerMonth = salesPlan.getPrice() / month;
            // Same coin-icon pattern as the price, with a space after the "M" slot and a per-month
            // suffix.
            SpannableString s2 = new SpannableString(String.format("M %s/月", pricePerMonth));
            Drawable image2 = ContextCompat.getDrawable(context, R.drawable.icon_coin);
            image2.setBounds(0, 0, iconSize2, iconSize2);
            image2.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
            ImageSpan imageSpan2 = new ImageSpan(image2, DynamicDrawableSpan.ALIGN_BOTTOM);
            s2.setSpan(imageSpan2, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHintTextView.setText(s2);
        }

        @Override
        public void onClick(View view) {
            // Passes the stored plan, not the position, to the adapter's listener.
            mListener.recyclerViewOnClick(currentSalesPlan);
        }
    }

//============================================================
// endregion
//============================================================

}
