/*
 * Binds and releases the recycler view field of a ForeverIntroFragment. The constructor looks up
 * recyclerView_forever_set in the source view and stores it on the target, and unbind clears that
 * field and drops the target; a second unbind throws.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bratatro.mooreader.R;

public class ForeverIntroFragment_ViewBinding<T extends ForeverIntroFragment> implements Unbinder {

    protected T target;

    @UiThread
    public ForeverIntroFragment_ViewBinding(T target, View source) {
        this.target = target;

        // Throws with the quoted field name in its message when the view is missing or of another
        // type.
        target.mMainRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView_forever_set,
                "field 'mMainRecyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mMainRecyclerView = null;

        this.target = null;
    }
}
