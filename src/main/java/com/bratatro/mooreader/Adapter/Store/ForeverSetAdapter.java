/*
 * Binds a list of forever sets to RecyclerView rows and reports taps to one listener.
 * onCreateViewHolder inflates a row, and the holder finds its views and registers itself as click
 * handler for both the row and its button. onBindViewHolder passes the set at that position to the
 * holder, which fills banner, texts and subscription state and remembers the set. A tap then
 * reaches the listener with that remembered set and VIEW or SUBSCRIBE, depending on which view was
 * touched.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per forever set: banner, title, content and subscription state. Tapping the row opens
 * the set (VIEW); its button opens the set's sales plans (SUBSCRIBE).
 */
public class ForeverSetAdapter extends RecyclerView.Adapter<ForeverSetAdapter.SetViewHolder> {

    public enum Action {
        VIEW, SUBSCRIBE
    }

    public interface ViewListener {
        void recyclerViewOnClick(Action action, MooForeverSets foreverSet);
    }

    private final Context context;
    private final ArrayList<MooForeverSets> setList;
    /**
     * Receives every tap from every row; it must not be null, because onClick calls it without a
     * check.
     */
    private final ViewListener mListener;

    public ForeverSetAdapter(Context context, ArrayList<MooForeverSets> setList, ViewListener listener) {
        this.context = context;
        this.setList = setList;
        this.mListener = listener;
    }

    @Override
    public SetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_forever_set, parent, false);
        return new SetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SetViewHolder holder, int position) {
        // Holders are recycled across positions, so every bind rewrites all of the holder's views.
        holder.setViewHolder(setList.get(position));
    }

    @Override
    public int getItemCount() {
        return setList.size();
    }

    class SetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final FunkyImageView mBannerView;
        final TextView mTitleTextView;
        final TextView mContentTextView;
        final TextView mStateTextView;
        final Button mSubscribeButton;
        /**
         * The set last bound to this holder, which onClick reports; it changes on each rebind, so
         * a tap always refers to the row's current content.
         */
        MooForeverSets currentSet;

        SetViewHolder(View itemView) {
            super(itemView);
            mBannerView = (FunkyImageView) itemView.findViewById(R.id.imageView_forever_set_banner);
            mTitleTextView = (TextView) itemView.findViewById(R.id.textView_forever_set_title);
            mContentTextView = (TextView) itemView.findViewById(R.id.textView_forever_set_content);
            mStateTextView = (TextView) itemView.findViewById(R.id.textView_forever_set_state);
            mSubscribeButton = (Button) itemView.findViewById(R.id.button_forever_set_subscribe);
            // Row and button share this one listener; onClick tells them apart by the view it
            // receives.
            itemView.setOnClickListener(this);
            mSubscribeButton.setOnClickListener(this);
        }

        void setViewHolder(MooForeverSets foreverSet) {
            currentSet = foreverSet;

            // Reset first because a recycled holder may still show the previous set's banner; the
            // default also stays when bannerPath is empty.
            mBannerView.setImageResource(R.drawable.img_banner_default);
            if (!foreverSet.bannerPath.equals("")) {
                // bannerPath is appended to the files directory as plain text, so it must begin
                // with a separator: "/banners/7.jpg" gives "<files dir>/banners/7.jpg".
                File banner = new File(context.getFilesDir() + foreverSet.bannerPath);
                if (banner.exists()) {
                    mBannerView.loadImage(banner.getAbsolutePath());
                } else {
                    // With no local file yet, the banner URL is passed together with the local
                    // path and the default image.
                    mBannerView.loadImageFromUrl(foreverSet.BANNER, banner.getAbsolutePath(), R.drawable.img_banner_default);
                }
            }

            mTitleTextView.setText(foreverSet.SET_TITLE);
            mContentTextView.setText(foreverSet.SET_CONTENT);

            // Not subscribed: "訂閱"; subscribed: the days left, or expired, and "續訂".
            if (!foreverSet.SUBSCRIBED) {
                mStateTextView.setText("");
                mSubscribeButton.setText("訂閱");
            } else if (MooSystemManager.isTimeExpired(foreverSet.SET_END_TIME)) {
                mStateTextView.setText("已到期");
                mStateTextView.setTextColor(ContextCompat.getColor(context, R.color.red_private));
                mSubscribeButton.setText("續訂");
            } else {
                mStateTextView.setText(String.format("剩餘%s", MooSystemManager.getExpireDay(foreverSet.SET_END_TIME)));
                mStateTextView.setTextColor(ContextCompat.getColor(context, R.color.green_subscribe));
                mSubscribeButton.setText("續訂");
            }
        }

        @Override
        public void onClick(View v) {
            // Any view other than the button, which here can only be the row itself, counts as
            // VIEW.
            mListener.recyclerViewOnClick(v == mSubscribeButton ? Action.SUBSCRIBE : Action.VIEW, currentSet);
        }
    }
}
