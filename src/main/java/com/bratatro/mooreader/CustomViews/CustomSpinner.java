package com.bratatro.mooreader.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports the user's pick only, once each, also when the item already selected is
 * picked again, so the item shown first can be chosen too. The selections the code makes
 * (setAdapter, setSelection(int, boolean)) reach no listener.
 */
public class CustomSpinner extends Spinner {

    private OnItemSelectedListener listener;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Kept here, not given to the AdapterView, which would report every selection. */
    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The pop-up's pick. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}
