/*
 * Shows a two-level table of contents from a list of MooNavPoints. Each top-level entry becomes a
 * group titled by its NAVPOINT_TITLE, and the entries in its own navPointsList become the
 * children, also shown by title. The children's nested lists are never read, so only two levels
 * appear. Group rows carry an expand button whose glyph follows the expanded state and which is
 * hidden for entries without children. Its clicks ask the ReaderActivity to expand or collapse the
 * group, so that activity decides the actual list state.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooNavPoints;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.ReaderActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListNavPointsAdapter extends BaseExpandableListAdapter {

    protected static final String TAG = "MainActivity";
    private Context context;

    private ArrayList<MooNavPoints> navPointsList;

    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;

    private ReaderActivity mainActivity;

    public ExpandableListNavPointsAdapter(ReaderActivity context, ArrayList<MooNavPoints> navPointsList) {
        this.context = context;
        mainActivity = context;
        this.navPointsList = navPointsList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The child at childPosititon in the group entry's nested navPointsList; only its title
        // string is returned, not the MooNavPoints object.
        return this.navPointsList.get(groupPosition).navPointsList.get(childPosititon).NAVPOINT_TITLE;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, matching hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // Rows are recycled, so the title is always set again below for whichever child is being
        // shown.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandablelistview_navpoints_child, null);
        }

        TextView chapterChild = (TextView) convertView.findViewById(R.id.textView_explist_navpoints_child);

        chapterChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group entry's own navPointsList size, so an entry with an empty nested list is a
        // leaf group.
        return this.navPointsList.get(groupPosition).navPointsList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.navPointsList.get(groupPosition).NAVPOINT_TITLE;
    }

    @Override
    public int getGroupCount() {
        return this.navPointsList.size();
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
            convertView = infalInflater.inflate(R.layout.expandablelistview_navpoints_parent, null);
        }

        TextView chapterHeader = (TextView) convertView.findViewById(R.id.textView_explist_navpoints_parent);

        chapterHeader.setText(headerTitle);

        Button expandIcon = (Button) convertView.findViewById(R.id.button_explist_navpoints_icon);

        Typeface iconFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/bratatro-rs.ttf");

        expandIcon.setTypeface(iconFont);

        // INVISIBLE rather than GONE keeps the button's space in the row, so leaf entries do not
        // shift the layout.
        if (getChildrenCount(groupPosition) == 0) {
            expandIcon.setVisibility(View.INVISIBLE);
        }
        else {
            // Visibility is set in both branches because a recycled row may have been hidden for a
            // leaf group.
            expandIcon.setVisibility(View.VISIBLE);
        }

        // The glyph follows the state passed in for this bind, and the row is rebound when the
        // group expands or collapses.
        if (isExpanded){
            expandIcon.setText("\ue60e");
        } else {
            expandIcon.setText("\ue60d");
        }

        expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the glyph, this uses the state captured at bind time, so each click asks
                // for the opposite of what was drawn.
                if (isExpanded) {
                    mainActivity.collapseNavPoints(groupPosition);
                } else {
                    mainActivity.expandNavPoints(groupPosition);
                }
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
        return true;
    }

}
