/*
 * Displays up to three store rankings side by side, each with a title, the cover of its first book
 * and a Top 100 button. The constructor inflates the three slots once and tags their views by slot
 * index. setViewHolder later finds those views with findViewWithTag and fills them from the
 * partial's rankList. A button tap opens the rank's own page, and a cover tap opens the rank's
 * first book; both go to the fragment acting as the ViewListener.
 */
package com.bratatro.mooreader.ViewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.Classes.Store.StoreRank;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

/*
   排行榜
 */
public class RankViewHolder extends RecyclerView.ViewHolder implements StoreRecyclerViewAdapter.ViewHolderSetting, View.OnClickListener {
    private final Context context;
    private final View view;
    private final StoreRecyclerViewAdapter.ViewListener mListener;
    /**
     * Set by setViewHolder and read by onClick, so taps are only meaningful after a bind.
     */
    private ArrayList<StoreRank> rankList;
    /**
     * Slot tags are i_0 to i_2 for covers and t_0 to t_2 for titles. onClick parses the number
     * back out of the cover tag.
     */
    private static final String IMAGE_TAG = "i_%s";
    private static final String TEXT_TAG = "t_%s";

    public RankViewHolder(StoreFragment fragment, View itemView) {
        super(itemView);
        this.context = fragment.getContext();
        this.view = itemView;
        this.mListener = fragment;
        final int ITEM_QUANTITY = 3;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        LinearLayout root = (LinearLayout) itemView.findViewById(R.id.linear_store_rank);
        MooSystemManager systemManager = MooSystemManager.getInstance();
        int screenWidth = systemManager.getScreenWidth();
        int margin = (screenWidth / ITEM_QUANTITY - systemManager.dpToPx(110) / 2) / 2;
        for (int i = 0; i < ITEM_QUANTITY; i++) {
            View subView = inflater.inflate(R.layout.store_rank_item, null);
            subView.setTag(i);
            subView.setOnClickListener(this);

            Button mButton   = (Button) subView.findViewById(R.id.button_store_rank_1);
            // Buttons carry the slot index as an integer, while covers carry a string tag. onClick
            // reads each tag according to the view's type.
            mButton.setTag(i);
            mButton.setText("Top 100");
            mButton.setOnClickListener(this);

            TextView mTextView = (TextView) subView.findViewById(R.id.textView_store_rank);
            mTextView.setTag(String.format(TEXT_TAG, i));

            FunkyImageView mImageView = (FunkyImageView) subView.findViewById(R.id.imageView_store_rank_1);
            mImageView.setTag(String.format(IMAGE_TAG, i));
            mImageView.setOnClickListener(this);

            // Weight 1 on each slot makes the three slots share the row width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            root.addView(subView, params);
        }
    }

    @Override
    public void setViewHolder(StorePartial partial) {
        rankList = partial.rankList;
        // Slots past the end of rankList are left unfilled. The loop stops at the first rank with
        // no books, so that slot and every later one keep whatever they showed before.
        for (int i = 0; i < 3 && i < rankList.size(); i++) {
            StoreRank rank = rankList.get(i);
            if (rank.bookList.size() == 0) {
                break;
            }
            // Only the rank's first book is shown, as its cover.
            MooBookV2 book = rank.bookList.get(0);

            TextView mTextView = (TextView) view.findViewWithTag(String.format(TEXT_TAG, i));
            mTextView.setText(rank.title);

            FunkyImageView mImageView = (FunkyImageView) view.findViewWithTag(String.format(IMAGE_TAG, i));
            // Cached covers live under the app's files directory. A missing file leads to a load
            // from coverUrl, given that same local path.
            File image = new File(this.context.getFilesDir() + book.tempCoverPath);
            if (image.exists()) {
                mImageView.loadImage(image.getAbsolutePath());
            } else {
                mImageView.loadImageFromUrl(book.coverUrl, image.getAbsolutePath());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof Button) {
            int index = (int) v.getTag();
            // Slots beyond the size of rankList have no rank, so taps there do nothing.
            if (index >= rankList.size()) {
                return;
            }
            this.mListener.recyclerViewOnClick(rankList.get(index).page);
        } else if (v instanceof ImageView){
            String tag = (String) v.getTag();
            // The prefix is stripped from the cover tag, so for example i_2 gives 2.
            int index = Integer.parseInt(tag.replace("i_", ""));
            // A missing rank, or a rank with no books, gives nothing to open.
            if (index >= rankList.size() || rankList.get(index).bookList.isEmpty()) {
                return;
            }
            StorePage page = new StorePage(rankList.get(index).bookList.get(0));
            this.mListener.recyclerViewOnClick(page);
        }
    }
}
