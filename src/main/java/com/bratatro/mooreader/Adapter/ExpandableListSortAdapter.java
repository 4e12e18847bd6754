/*
 * Backs an expandable sort and filter menu whose group titles come from sortTitleList and whose
 * rows come from sortFunctionList, looked up by each group's title, so every title needs an entry
 * in the map. Row rendering reads the selection indices on the shared MooLibraryManager singleton
 * (filterSectionIndex, filterRowIndex, orderIndex) and marks the current choice with an icon and
 * blue text. Group headers expand their own group whenever they are drawn, so the menu always
 * shows every row.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListSortAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<String> sortTitleList;
    /**
     * Maps each group title to its row labels. getChild, getChildView and getChildrenCount all
     * reach rows through a title lookup here, so a title with no entry in the map throws
     * NullPointerException.
     */
    private HashMap<String, ArrayList<String>> sortFunctionList;
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    protected static final String TAG = "MainActivity";

    public ExpandableListSortAdapter(Context context, ArrayList<String> listDataHeader,
                                     HashMap<String, ArrayList<String>> listChildData) {
        this.context = context;
        this.sortTitleList = listDataHeader;
        this.sortFunctionList = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.sortFunctionList.get(this.sortTitleList.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // A recycled row keeps its earlier icon and colour, so both are set again below on every
        // bind.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandablelistview_sort_child, null);
        }

        TextView mTextViewChild = (TextView) convertView.findViewById(R.id.textView_explist_sort_child);
        ImageView mImageViewSelect = (ImageView) convertView.findViewById(R.id.imageView_explist_sort_icon);
        mImageViewSelect.setVisibility(View.GONE);

        mTextViewChild.setText(sortFunctionList.get(sortTitleList.get(groupPosition)).get(childPosition));

        // The filter choice is one (section, row) pair. When it matches this row, the highlighted
        // view is returned at once so the grey reset below cannot undo it.
        if (groupPosition == libraryManager.filterSectionIndex) {
            if (childPosition == libraryManager.filterRowIndex) {
                mImageViewSelect.setVisibility(View.VISIBLE);
                mTextViewChild.setTextColor(context.getResources().getColor(R.color.mooblue));
                return convertView;
            }
        }
        // Rows that are not the filter choice are reset to the hidden icon and grey text before
        // the order check.
        mImageViewSelect.setVisibility(View.GONE);
        mTextViewChild.setTextColor(context.getResources().getColor(R.color.gray_4C4C4C));

        // Group 2 has its own selection, orderIndex, so one of its rows can be highlighted even
        // when the filter choice sits in another group.
        if(groupPosition == 2){
            if (childPosition == libraryManager.orderIndex){
                mImageViewSelect.setVisibility(View.VISIBLE);
                mTextViewChild.setTextColor(context.getResources().getColor(R.color.mooblue));
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The row count comes from the size of the list mapped to this group's title.
        return this.sortFunctionList.get(this.sortTitleList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.sortTitleList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.sortTitleList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Besides setting the title, this expands its own group on every draw, which requires
        // parent to be an ExpandableListView. Groups therefore cannot stay collapsed.
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandablelistview_sort_parent, null);
        }

        ((ExpandableListView) parent).expandGroup(groupPosition);

        TextView mTextViewParentTitle = (TextView) convertView
                .findViewById(R.id.textView_explist_sort_parent);
        mTextViewParentTitle.setText(headerTitle);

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
