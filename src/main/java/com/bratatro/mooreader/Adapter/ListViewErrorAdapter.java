package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooError;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

/**
 * Shows MooError entries in the notification row layout.
 */
public class ListViewErrorAdapter extends BaseAdapter {
    
    private LayoutInflater myInflater;
    
    ArrayList<MooError> list = null;
    Context context;

    public ListViewErrorAdapter(Context context, ArrayList<MooError> list) {
        myInflater = LayoutInflater.from(context);
        
        this.list = list;
        this.context = context;
    }
    
    public int getCount() {
        return list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * text1 gets the message and text4 the time. text3 gets "code/location" but is then set to
     * GONE.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewTag viewTag;

        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_notification, null);
            viewTag = new ViewTag((TextView) convertView.findViewById(R.id.textView_listview_noti_title),
            					  (TextView) convertView.findViewById(R.id.textView_listview_noti_title2),
            					  (TextView) convertView.findViewById(R.id.textView_listview_noti_message),
                                  (TextView) convertView.findViewById(R.id.textView_listview_noti_time));
            convertView.setTag(viewTag);
        }
        else {
            viewTag = (ViewTag) convertView.getTag();
        }
        viewTag.text1.setText(list.get(position).ERROR_MESSAGE);
        viewTag.text3.setText(list.get(position).ERROR_CODE + "/" + list.get(position).ERROR_LOCATION);
        viewTag.text4.setText(list.get(position).ERROR_DATETIME);
      
        // The unread marker from the shared layout is always hidden for errors.
        ImageView m2  = (ImageView)convertView.findViewById(R.id.imageView_noti_unread);
        m2.setVisibility(View.INVISIBLE);
        
        // Colour and size are set on every bind. setTextSize with a plain number is in sp, so 18
        // means 18sp.
        viewTag.text1.setTextColor(context.getResources().getColor(R.color.gray_4C4C4C));
        viewTag.text3.setTextColor(context.getResources().getColor(R.color.gray_dfdfdfdf));
        viewTag.text1.setTextSize(18);
        viewTag.text3.setVisibility(View.GONE);

        return convertView;
        
    }
    
    /**
     * Caches the four text views of one inflated row; arguments follow the lookup order in
     * getView.
     */
    public class ViewTag {
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;
        
        public ViewTag(TextView textview1, TextView textview2, TextView textview3, TextView textview4) {
            this.text1 = textview1;
            this.text2 = textview2;
            this.text3 = textview3;
            this.text4 = textview4;
        }
    }
    
}
