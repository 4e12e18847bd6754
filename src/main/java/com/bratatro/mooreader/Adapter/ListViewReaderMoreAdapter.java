/*
 * Fills a ListView with one row per string in the given list, showing the string as the row title
 * next to a glyph from a bundled icon font. The glyph depends on the row position and on whether
 * the MooUserManager user is a default user. getView inflates listview_more only when no recycled
 * row is offered. It caches the row's two TextViews in a ViewTag so recycled rows skip the
 * findViewById lookups.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

public class ListViewReaderMoreAdapter extends BaseAdapter  {
    /**
     * The singleton is fetched once when the adapter is built, but isDefaultUser is asked again on
     * every getView, so a change of user kind shows at the next redraw.
     */
    private MooUserManager currentUser = MooUserManager.getInstance();
    ArrayList<String> list = null;
    private LayoutInflater myInflater ;
    Context context;

    public ListViewReaderMoreAdapter(Context context , ArrayList<String> list) {
        myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The caller's list is kept by reference, not copied, so rows always reflect that list; a
        // null list makes this throw.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;

        if(convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_more, null);  //設置自定義的layout
            viewTag = new ViewTag(//取得要回覆給app端的view
                    (TextView)convertView.findViewById(R.id.textView_listview_more_title),
                    (TextView)convertView.findViewById(R.id.textView_listview_more_icon)
            );
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag)convertView.getTag();
        }

        //獲取Lv元件 從這裡注入資料
        viewTag.titleText.setText(list.get(position));

        // The font is loaded from the app's assets on every bind, recycled rows included, so that
        // the private-use code points set below render as icons instead of plain characters.
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/bratatro.ttf");
        viewTag.iconText.setTypeface(iconFont);

        // The icon column depends on the user kind. A default user gets three rows (positions 0–2)
        // and any other user gets four (0–3). Positions past those cases leave iconText as it was,
        // so a recycled row keeps its previous glyph.
        if(currentUser.isDefaultUser()) {
            switch(position) {
                case 0:
                    viewTag.iconText.setText("\ue607");
                    break;
                case 1:
                    viewTag.iconText.setText("\ue60a");
                    break;
                case 2:
                    viewTag.iconText.setText("\ue60b");
                    break;
            }
        } else {
            switch(position) {
                case 0:
                    viewTag.iconText.setText("\ue607");
                    break;
                case 1:
                    viewTag.iconText.setText("\ue609");
                    break;
                case 2:
                    viewTag.iconText.setText("\ue60a");
                    break;
                case 3:
                    viewTag.iconText.setText("\ue60b");
                    break;
            }
        }
        return convertView;
    }
    //設置元件Tag
    public class ViewTag {
        TextView titleText;
        TextView iconText;

        public ViewTag(TextView titleText , TextView iconText) {
            this.titleText = titleText;
            this.iconText = iconText;
        }
    }
}
