/*
 * Generated view binding for the sales-plan row holder. The constructor fills the title, price and
 * hint text views from the row by id. unbind clears them and the target, and calling it again
 * throws.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bratatro.mooreader.R;

public class ForeverSubscribeAdapter$SubscribeViewHolder_ViewBinding<T extends ForeverSubscribeAdapter.SubscribeViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ForeverSubscribeAdapter$SubscribeViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Lookups throw when a view is missing or not a TextView, naming the field in the message.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.textView_forever_subscribe_1, "field 'mTitleTextView'", TextView.class);
    target.mPriceTextView = Utils.findRequiredViewAsType(source, R.id.textView_forever_subscribe_2, "field 'mPriceTextView'", TextView.class);
    target.mHintTextView = Utils.findRequiredViewAsType(source, R.id.textView_forever_subscribe_hint, "field 'mHintTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a repeated unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleTextView = null;
    target.mPriceTextView = null;
    target.mHintTextView = null;

    this.target = null;
  }
}
