/*
 * Generated view binding for the header row holder of the subscription adapter. The constructor
 * looks up four views in the inflated row and writes them into the holder's fields. unbind nulls
 * those fields and drops the target, so it may run only once after construction.
 */
package com.bratatro.mooreader.Adapter.Store;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.R;

public class ForeverSubscribeAdapter$SubscribeHeaderViewHolder_ViewBinding<T extends ForeverSubscribeAdapter.SubscribeHeaderViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ForeverSubscribeAdapter$SubscribeHeaderViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type; the quoted field name
    // goes into that message.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.textView_forever_subscribe_header_title, "field 'mTitleTextView'", TextView.class);
    target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.textView_forever_subscribe_header_date, "field 'mDateTextView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView_forever_subscribe_header, "field 'mImageView'", FunkyImageView.class);
    target.mCheckedImageView = Utils.findRequiredViewAsType(source, R.id.imageView_forever_subscribe_header_icon, "field 'mCheckedImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleTextView = null;
    target.mDateTextView = null;
    target.mImageView = null;
    target.mCheckedImageView = null;

    this.target = null;
  }
}
