/*
 * Connects RegisterWebViewActivity to its layout. It assigns the WebView found by R.id.webView to
 * mRegisterView and routes clicks on the back button to onBackButtonClick through a debouncing
 * listener. unbind reverses both steps.
 */
package com.bratatro.mooreader;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RegisterWebViewActivity_ViewBinding<T extends RegisterWebViewActivity> implements Unbinder {
  protected T target;

  /**
   * Holds the back button so unbind can detach its listener.
   */
  private View view2131559395;

  @UiThread
  public RegisterWebViewActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing view with this id throws at once, naming the field in the message.
    target.mRegisterView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mRegisterView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onBackButtonClick'");
    view2131559395 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRegisterView = null;

    view2131559395.setOnClickListener(null);
    view2131559395 = null;

    this.target = null;
  }
}
