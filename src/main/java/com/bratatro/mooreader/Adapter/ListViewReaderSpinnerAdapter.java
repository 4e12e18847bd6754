/*
 * Fills a drop-down list with rows built from string maps. getView reuses the row view it is
 * handed, or inflates a new one, then sets the image and text from the map at that position.
 * getCount, getItem and getItemId all read the same list object the constructor received, which is
 * kept as given and not copied.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.mooreader.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the reader's drop-down lists: each map gives "icon", the name of a drawable, and "title".
 */
public class ListViewReaderSpinnerAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> list;
    private LayoutInflater myInflater;
    private Context context;

    /**
     * Keeps the context for the resource lookup in getView and creates the inflater once, not on
     * every row.
     */
    public ListViewReaderSpinnerAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_reader_spinner, parent, false);
        }
        HashMap<String, String> item = list.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageView_listview_spinner_icon);
        TextView title = (TextView) convertView.findViewById(R.id.textView_listview_spinner_title);
        // getIdentifier turns the drawable name into a resource id and returns 0 when no drawable
        // has that name.
        icon.setImageResource(context.getResources().getIdentifier(item.get("icon"), "drawable", context.getPackageName()));
        title.setText(item.get("title"));
        return convertView;
    }
}
