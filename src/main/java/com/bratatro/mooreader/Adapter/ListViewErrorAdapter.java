/*
 * Lists MooError entries using the notification row layout, one error per row. A ViewTag kept as
 * the row's tag caches the four text views. Every bind also hides the unread icon and resets
 * colors and text size, so recycled rows look alike.
 */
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

public class ListViewErrorAdapter extends BaseAdapter {
    
    private LayoutInflater myInflater;
    
    /**
     * Kept by reference and read live by getCount, getItem and getView.
     */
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
    
    /**
     * The row id is the position itself, so ids shift when errors are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * titleText gets the message and timeText the time. messageText gets "code/location" but is
     * then set to GONE.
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
        // Each field is read with list.get(position) on every call, so a recycled row shows only
        // this error.
        viewTag.titleText.setText(list.get(position).ERROR_MESSAGE);
        viewTag.messageText.setText(list.get(position).ERROR_CODE + "/" + list.get(position).ERROR_LOCATION);
        viewTag.timeText.setText(list.get(position).ERROR_DATETIME);
      
        ImageView unreadIcon  = (ImageView)convertView.findViewById(R.id.imageView_noti_unread);
        // The unread icon is looked up on each bind instead of being cached in ViewTag, and it is
        // hidden every time.
        unreadIcon.setVisibility(View.INVISIBLE);
        
        viewTag.titleText.setTextColor(context.getResources().getColor(R.color.gray_4C4C4C));
        viewTag.messageText.setTextColor(context.getResources().getColor(R.color.gray_dfdfdfdf));
        // setTextSize with a bare number uses sp units, so 18 follows the user's font scale.
        viewTag.titleText.setTextSize(18);
        viewTag.messageText.setVisibility(View.GONE);

        return convertView;
        
    }
    
    /**
     * Constructor order matters: the second argument, the title2 view, becomes subtitleText, and
     * the message view becomes messageText.
     */
    public class ViewTag {
        TextView titleText;
        TextView subtitleText;
        TextView messageText;
        TextView timeText;
        
        public ViewTag(TextView titleText, TextView subtitleText, TextView messageText, TextView timeText) {
            this.titleText = titleText;
            this.subtitleText = subtitleText;
            this.messageText = messageText;
            this.timeText = timeText;
        }
    }
    
}
