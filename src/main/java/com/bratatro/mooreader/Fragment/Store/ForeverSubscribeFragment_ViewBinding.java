/*
 * Binds and releases the two views that ForeverSubscribeFragment declares with @BindView. The
 * constructor looks up the toolbar and the list in source by id; unbind sets both fields and
 * target to null, and a second unbind throws IllegalStateException.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bratatro.mooreader.R;

public class ForeverSubscribeFragment_ViewBinding<T extends ForeverSubscribeFragment> implements Unbinder {

    protected T target;

    @UiThread
    public ForeverSubscribeFragment_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type, and
        // the quoted field name appears in the message.
        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar_forever_subscribe,
                "field 'mToolBar'", Toolbar.class);

        target.mMainRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView_forever_subscribe,
                "field 'mMainRecyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // target is null only after an earlier unbind, so a repeated call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mToolBar = null;
        target.mMainRecyclerView = null;

        this.target = null;
    }
}
