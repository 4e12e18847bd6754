/*
 * Binds each highlight to one expandable group whose header text comes from listDataHeader and
 * whose child strings come from listDataChild under that same header key. The record in list at
 * the group's index supplies the date and is the item handed over for deletion, so list must
 * follow the same order as the headers. Group rows draw the header on a yellow background, show a
 * local date and expose comment and delete controls. The adapter changes no data itself:
 * expanding, collapsing and removing are all forwarded to the ReaderActivity, which owns the list
 * state. Because headers are HashMap keys, two highlights with identical text share one child
 * list.
 */
package com.bratatro.mooreader.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.ReaderActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ExpandableListHighlightAdapter extends BaseExpandableListAdapter {
    protected static final String TAG = "MainActivity";
    private Context context;

    private ArrayList<MooHighLights> list;

    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;

    private ReaderActivity mainActivity;

    private MooStringManager mooString = MooStringManager.getInstance();

    private MooReaderManager readerManager;
    private MooDefine define;

    /**
     * The same ReaderActivity is kept twice: as a Context for inflation, assets and resources, and
     * as the receiver of expand, collapse and remove requests. The string manager is initialised
     * with it before getGroupView reads labels from it.
     */
    public ExpandableListHighlightAdapter(ReaderActivity context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData,
                                          ArrayList<MooHighLights> list) {
        this.context = context;
        mainActivity = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.list = list;
        mooString.initMoo(context);
        readerManager = MooReaderManager.getInstance();
        define = MooDefine.getInstance();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are found through the header text, so every header needs an entry in
        // listDataChild; a header with no entry gives a null list and the chained get throws.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which is why hasStableIds reports false below.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row is reused as is, so every view inside it is set again below rather than
        // only on first inflation.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandablelistview_highlight_child, null);
        }

        TextView comment = (TextView) convertView.findViewById(R.id.textView_explist_highlight_comment);
        TextView commentIcon = (TextView) convertView.findViewById(R.id.textView_explist_highlight_comment_icon);

        // The asset font supplies the icon glyph, and the comment text uses the same font.
        Typeface iconFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/bratatro-rs.ttf");
        commentIcon.setTypeface(iconFont);
        comment.setTypeface(iconFont);
        commentIcon.setText("\ue628");
        comment.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Needs the same header-to-list mapping as getChild; it drives both the expandable
        // children and the count shown on the comment button.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandablelistview_highlight_parent, null);
        }

        TextView highlightContent = (TextView) convertView.findViewById(R.id.textView_explist_highlight_content);
        TextView highlightTime = (TextView) convertView.findViewById(R.id.textView_explist_highlight_time);
        TextView commentIcon = (TextView) convertView.findViewById(R.id.textView_explist_highlight_comment);
        TextView deleteIcon = (TextView) convertView.findViewById(R.id.textView_explist_highlight_delete);
        Button commentButton = (Button) convertView.findViewById(R.id.button_explist_highlight_comment);
        Button deleteButton = (Button) convertView.findViewById(R.id.button_explist_highlight_delete);

        Typeface iconFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/bratatro-rs.ttf");
        commentIcon.setTypeface(iconFont);
        deleteIcon.setTypeface(iconFont);
        commentIcon.setText("\ue62c");
        deleteIcon.setText("\ue610");
        // The label is the ICON_COMMENT string followed by the child count, so a group with three
        // comments shows that string plus "(3)".
        commentButton.setText(mooString.str(R.string.ICON_COMMENT) + "(" + Integer.toString(getChildrenCount(groupPosition)) + ")");
        deleteButton.setText(mooString.str(R.string.ICON_DELETE));

        // The span covers the whole header, from 0 to its length; an empty header gives an empty
        // 0..0 span and no visible colour.
        SpannableStringBuilder style = new SpannableStringBuilder(headerTitle);
        style.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.yellow_highlight)),
                0, headerTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlightContent.setText(style);

        // If HIGHLIGHTED_AT is null or off-pattern, the time view is cleared, so a recycled row
        // does not show the previous group's date.
        try {
            // Convert the UTC timestamp to a local date
            String time = list.get(groupPosition).HIGHLIGHTED_AT;

            // The quoted 'Z' is matched as a literal character, so the text must end in Z; an
            // offset such as +01:00 fails to parse and ends in the catch below.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = sourceFormat.parse(time);

            TimeZone tz = TimeZone.getDefault();
            // Only the day is kept, in the device zone, so the shown date can differ from the UTC
            // one. For example, 23:30 UTC shows the next day's date on a device one hour or more
            // ahead of UTC.
            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy/MM/dd");
            destFormat.setTimeZone(tz);

            String result = destFormat.format(parsed);
            highlightTime.setText(result);

        } catch (Exception e) {
            highlightTime.setText("");

        }

        // isExpanded is the state at the time this row was bound, so a click asks the activity for
        // the opposite state; the icon and the comment button below behave the same.
        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    mainActivity.collapseHighlight(groupPosition);
                } else {
                    mainActivity.expandHighlight(groupPosition);
                }
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    mainActivity.collapseHighlight(groupPosition);
                } else {
                    mainActivity.expandHighlight(groupPosition);
                }
            }
        });
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so only its two buttons close it. OK removes the
                // record at this group's index in list, resolved when OK is pressed rather than
                // when the row was bound.
                AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                dialog.setMessage(mooString.str(R.string.READER_DELETE_HIGHLIGHT_HINT));
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setCancelable(false);
                dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mainActivity.removeHighlight(list.get(groupPosition));
                    }
                });
                dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only lets the dialog close; nothing is removed.
                        return;
                    }
                });
                dialog.show();
            }
        });
        // Same confirmation flow as the delete icon, so both controls lead to one removeHighlight
        // call.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                dialog.setMessage(mooString.str(R.string.READER_DELETE_HIGHLIGHT_HINT));
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setCancelable(false);
                dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mainActivity.removeHighlight(list.get(groupPosition));
                    }
                });
                dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
                dialog.show();
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets comment rows receive click events from the list.
        return true;
    }

}
