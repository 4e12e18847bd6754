/*
 * Lets a grid show full-width header rows above the items of another adapter. addHeaderView wraps
 * each view in a FullWidthFrame and stores it. When headers exist, setAdapter wraps the given
 * adapter in a HeaderAdapter that reserves headers.size() times columns() leading positions. The
 * first cell of each reserved row is the header and the rest are invisible fillers; every later
 * position is shifted by that count and passed to the wrapped adapter. Headers must be added
 * before setAdapter, because the wrapper is chosen only there, and the header count is recomputed
 * from the column count on every call.
 */
package com.bratatro.mooreader.CustomViews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header rows: each header takes a whole row, that is getNumColumns() adapter
 * positions (the header, then empty fillers), before the items of the given adapter.
 * addHeaderView is called before setAdapter.
 */
public class HeaderGridView extends GridView {

    /**
     * One header row: the wrapping frame, the object getItem returns for its first cell, and
     * whether isEnabled lets that cell be clicked.
     */
    private static class Header {
        View view;
        Object data;
        boolean isSelectable;
    }

    /**
     * Ordered header rows; header i takes adapter positions i*columns() up to
     * i*columns()+columns()-1.
     */
    private final ArrayList<Header> headers = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header();
        // The header is wrapped in a row-wide frame, so it spans the grid's width.
        FrameLayout row = new FullWidthFrame(getContext());
        row.addView(v);
        header.view = row;
        header.data = data;
        header.isSelectable = isSelectable;
        headers.add(header);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers the adapter goes in unwrapped, so headers added after this call take
        // effect only once setAdapter is called again.
        super.setAdapter(headers.isEmpty() ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        // Any value below 1 is treated as 1, so the divisions and modulos in HeaderAdapter never
        // divide by zero.
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /** A frame as wide as the whole grid, whatever cell width it is measured with. */
    private class FullWidthFrame extends FrameLayout {
        FullWidthFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the grid's own measured width less its horizontal padding in place of the cell
            // width in widthMeasureSpec; e.g. a 1080-pixel grid with 24 pixels of padding on each
            // side gives a 1032-pixel frame, and max with 0 keeps the spec non-negative before the
            // grid is measured.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Each header uses a whole row of positions: with 2 headers and 3 columns, positions 0 to
         * 5 belong to headers and item 0 of the wrapped adapter sits at position 6.
         */
        private int headerCount() {
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            // A null wrapped adapter adds no items, which leaves only the header rows.
            return headerCount() + (adapter == null ? 0 : adapter.getCount());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCount()) {
                // Only the first cell of a header row carries data; with 3 columns, position 3
                // returns header 1's data and positions 4 and 5 return null.
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            }
            return adapter.getItem(position - headerCount());
        }

        @Override
        public long getItemId(int position) {
            // Header and filler cells all report id -1.
            return position < headerCount() ? -1 : adapter.getItemId(position - headerCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCount()) {
                if (position % columns() == 0) {
                    return headers.get(position / columns()).view;
                }
                // Fillers after a header: invisible, as high as the header.
                View filler = convertView != null ? convertView : new View(parent.getContext());
                filler.setVisibility(INVISIBLE);
                // The filler takes the header's current height so the row stays as tall as the
                // header; before the header is laid out that height is 0.
                filler.setMinimumHeight(headers.get(position / columns()).view.getHeight());
                return filler;
            }
            return adapter.getView(position - headerCount(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCount()) {
                // Header cells use IGNORE_ITEM_VIEW_TYPE so the grid does not recycle them;
                // fillers take the last type, the extra one getViewTypeCount adds after the
                // wrapped adapter's types, so a recycled view comes back as a filler only to a
                // filler.
                return position % columns() == 0 ? IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
            }
            return adapter.getItemViewType(position - headerCount());
        }

        @Override
        public int getViewTypeCount() {
            // The adapter's own types, plus one for fillers.
            return (adapter == null ? 1 : adapter.getViewTypeCount()) + 1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because fillers are never enabled, which makes the grid ask isEnabled for each
            // position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCount()) {
                // A filler is never clickable, and a header is clickable only when it was added as
                // selectable.
                return position % columns() == 0 && headers.get(position / columns()).isSelectable;
            }
            return adapter.isEnabled(position - headerCount());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered only with the wrapped adapter; the header list sends no
            // notifications of its own.
            if (adapter != null) adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (adapter != null) adapter.unregisterDataSetObserver(observer);
        }
    }
}
