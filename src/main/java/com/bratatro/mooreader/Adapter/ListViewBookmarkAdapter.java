/*
 * Binds a ReaderActivity's bookmarks to rows showing the locator title, the text excerpt, the day
 * the bookmark was made, a progress percent and a device glyph. A ViewTag cached as each row's tag
 * holds the row's views, so the lookups happen once per inflated row. The delete icon and the
 * delete button both open the same confirmation dialog. Confirming passes the bookmark at that
 * position to the activity's deleteBookmarkFromBookmarkList.
 */
package com.bratatro.mooreader.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.ReaderActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ListViewBookmarkAdapter extends BaseAdapter {

    private LayoutInflater myInflater;
    
    /**
     * Kept by reference and read live by getCount, getItem and getView.
     */
    private ArrayList<MooBookmark> list = null;
    private Context context;
    private ReaderActivity mainActivity;
    private MooStringManager mooString;
    private MooReaderManager readerManager;
    private MooDefine define;
    
    /**
     * initMoo runs on the shared string manager here, so the str lookups in getView and in the
     * dialogs work.
     */
    public ListViewBookmarkAdapter(ReaderActivity context, ArrayList<MooBookmark> list) {
        myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        this.mainActivity = context;
        mooString = MooStringManager.getInstance();
        mooString.initMoo(context);
        readerManager = MooReaderManager.getInstance();
        define = MooDefine.getInstance();
    }
    
    public int getCount() {
        return list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    /**
     * The row id is the position itself, so ids shift when bookmarks are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call reads list.get(position) again for every field and sets new listeners, so a
     * recycled row shows only this bookmark's data.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewTag viewTag;

        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_bookmark, null);
            viewTag = new ViewTag((TextView)  convertView.findViewById(R.id.textView_listview_bookmark_title),
                    (TextView)  convertView.findViewById(R.id.textView_listview_bookmark_content),
                    (TextView)  convertView.findViewById(R.id.textView_listview_bookmark_time),
                    (TextView)  convertView.findViewById(R.id.textView_listview_bookmark_delete),
                    (TextView)  convertView.findViewById(R.id.textView_listView_bookmark_progress),
                    (TextView)  convertView.findViewById(R.id.textView_listView_bookmark_device),
                    (Button)  convertView.findViewById(R.id.button_listview_bookmark_delete));
            convertView.setTag(viewTag);
        }
        else {
            viewTag = (ViewTag) convertView.getTag();
        }
        
        String title = list.get(position).LOCATOR_TITLE;
        if(title != null){
            title = title.trim();
        }
        // Missing, blank or literal "null" titles are replaced with a placeholder. Trimming first
        // makes whitespace-only titles count as blank.
        if(title == null || title.equals("null") || title.equals("")){
            title = "沒有標題";
        }
        
        viewTag.title.setText(title);        
        viewTag.content.setText(list.get(position).LOCATOR_TEXT);        
        // BOOKMARKED_AT is parsed as UTC with a literal trailing Z, converted to the device zone
        // and shown as the day only. The shown day can differ from the UTC day. If parsing fails,
        // the time view is cleared.
        try{
            String bookmarkTime = list.get(position).BOOKMARKED_AT;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(bookmarkTime);
            // For example, a bookmark made at 23:30 UTC shows the next day on a device set to
            // UTC+8.
            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy/MM/dd");
            destFormat.setTimeZone(tz);

            String result = destFormat.format(date);
            
            viewTag.time.setText(result);
        }catch(Exception e){
            viewTag.time.setText("");
        }
        
        // The icon font is loaded from assets on every bind and is also applied to the device
        // glyph below.
        Typeface fontface = Typeface.createFromAsset(context.getAssets(), "fonts/bratatro.ttf");
        viewTag.deleteIcon.setTypeface(fontface);
        // deleteIcon shows a glyph from that font, while the delete button shows localized text.
        viewTag.deleteIcon.setText("\ue610");
        
        viewTag.delete.setText(mooString.str(R.string.ICON_DELETE));
        
        viewTag.deleteIcon.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so only OK or Cancel closes it, and Cancel does
                // nothing.
                AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                dialog.setMessage(mooString.str(R.string.READER_DELETE_BOOKMARK_HINT)); 
                dialog.setIcon(android.R.drawable.ic_dialog_alert); 
                dialog.setCancelable(false);
                
                dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // list.get(position) runs at click time, using the position from this
                        // bind.
                        mainActivity.deleteBookmarkFromBookmarkList(list.get(position));
                    }
                });
                dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int which) { 
                        
                    }
                });
                dialog.show();
                
            }
        });
        
        // The button opens the same confirmation dialog as the icon.
        viewTag.delete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                dialog.setMessage(mooString.str(R.string.READER_DELETE_BOOKMARK_HINT)); 
                dialog.setIcon(android.R.drawable.ic_dialog_alert); 
                dialog.setCancelable(false);
                
                dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainActivity.deleteBookmarkFromBookmarkList(list.get(position));
                    }
                });
                dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int which) { 
                        
                    }
                });
                dialog.show();
            }
        });
        
        String string;
        // The value is truncated, not rounded. For example, 0.456 gives 45.6, which casts to 45
        // and shows as 45%.
        int progress = (int) (list.get(position).LOCATOR_POSITION*100);
        string = Integer.toString(progress) + "%";
        viewTag.progress.setText(string);
        
        String device = list.get(position).DEVICE;
        string = "";
        // Only desktop, mobile and tablet map to a glyph; null or any other value clears the view.
        if(device != null){
            if(device.equals("desktop")){
                string = "\ue076";
            }else if(device.equals("mobile")){
                string = "\ue073";
            }else if(device.equals("tablet")){
                string = "\ue074";
            }else{
                string = "";
            }
        }
        viewTag.device.setTypeface(fontface);
        viewTag.device.setText(string);
        
        
        return convertView;
    }
    
    /**
     * Constructor order matters: the view with the bookmark_delete id becomes deleteIcon, and the
     * Button becomes delete.
     */
    public class ViewTag {
        TextView title;     // 顯示標題的控制項
        TextView content;     // 顯示內容的控制項
        TextView time;     // 顯示時間的控制項
        TextView deleteIcon;     // 顯示刪除Icon的控制項
        TextView progress;
        TextView device;
        Button delete;
        
        public ViewTag(TextView title, TextView content, TextView time, TextView deleteIcon, TextView progress, TextView device, Button delete) {
            this.title = title;
            this.content = content;
            this.time = time;
            this.deleteIcon = deleteIcon;
            this.progress = progress;
            this.device = device;
            this.delete = delete;
        }
    }
}
