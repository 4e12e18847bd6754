/*
 * Builds a fixed row of navigation buttons in the constructor, five on tablets and four otherwise,
 * and on each bind fills them with titles and icons from the partial's navList. Icons are looked
 * up by exact title in a fixed map and fall back to the drawable the button was inflated with.
 * Each button's child views are found by string tags built from its index. The button row's own
 * tag holds the integer index that click handling uses.
 */
package com.bratatro.mooreader.ViewHolder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.Store.StorePartial;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class ButtonBarViewHolder extends RecyclerView.ViewHolder
        implements StoreRecyclerViewAdapter.ViewHolderSetting, View.OnClickListener {

    private final StoreRecyclerViewAdapter.ViewListener mListener;
    private final View view;
    private StorePartial partial;
    private int buttonCount;
    private Map<String, Integer> iconMap = new LinkedHashMap<>();
    private Drawable[] defaultIcons;

    /**
     * Formatted with the button index, so the third button's icon is tagged "i_2" and its label
     * "t_2".
     */
    private String IMAGE_TAG = "i_%s";
    private String TEXT_TAG = "t_%s";

    public ButtonBarViewHolder(StoreFragment fragment, View v) {
        super(v);
        this.view = v;
        mListener = fragment;
        Context context = fragment.getContext();

        if (MooSystemManager.isTablet(context)) {
            buttonCount = 5;
        } else {
            buttonCount = 4;
        }

        defaultIcons = new Drawable[buttonCount];
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linear_layout_button_bar);
        for (int i = 0; i < buttonCount; i++) {
            // Inflated without a parent; its layout params come from addView, where weight 1.0
            // shares the row's spare width equally among the buttons.
            View listRowView = layoutInflater.inflate(R.layout.store_button_bar_content, null);
            listRowView.setTag(i);
            listRowView.setOnClickListener(this);
            ImageView imageView = (ImageView) listRowView.findViewById(R.id.imageView_store_button_bar);
            // Kept so that a later bind with an unmapped title restores the original icon after a
            // mapped one replaced it.
            defaultIcons[i] = imageView.getDrawable();
            TextView textView = (TextView) listRowView.findViewById(R.id.textView_store_button_bar_title);
            imageView.setTag(String.format(IMAGE_TAG, i));
            textView.setTag(String.format(TEXT_TAG, i));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
            );
            linearLayout.addView(listRowView, layoutParams);
        }
        // Keys must equal navList titles exactly; lookups use only the key, so insertion order
        // does not matter.
        iconMap.put("所有分類", R.drawable.nav_category);
        iconMap.put("全球暢銷", R.drawable.nav_global);
        iconMap.put("免費書籍", R.drawable.nav_pig);
        iconMap.put("最新上架", R.drawable.nav_speaker);
        iconMap.put("圖文漫畫", R.drawable.nav_mag);
    }

    @Override
    public void setViewHolder(StorePartial data) {
        this.partial = data;

        // Buttons past the end of navList are left unfilled.
        for (int i = 0; i < buttonCount && i < data.navList.size(); i++) {
            String title = data.navList.get(i).title;
            ImageView imageView = (ImageView) view.findViewWithTag(String.format(IMAGE_TAG, i));
            if (iconMap.get(title) != null) imageView.setImageResource(iconMap.get(title));
            else imageView.setImageDrawable(defaultIcons[i]);
            TextView textView = (TextView) view.findViewWithTag(String.format(TEXT_TAG, i));
            textView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        // The Integer index set in the constructor, which is also the navList index.
        int position = (int) v.getTag();
        // Clicks on buttons that have no navList entry are ignored.
        if (position >= partial.navList.size()) return;
        mListener.recyclerViewOnClick(partial.navList.get(position).page);
    }
}
