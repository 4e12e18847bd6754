/*
 * Links views from the activity's layout to LoginActivity's fields and click methods, and unbind
 * removes those links again. The constructor must run after the layout is set, because
 * findRequiredView throws when an id is missing. unbind may be called only once; a second call
 * throws.
 */
package com.bratatro.mooreader;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the forget-password click listener.
   */
  private View view2131558576;

  private View view2131558574;

  @UiThread
  public LoginActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.forgetpasswordbtn, "field 'forgetpasswordbtn' and method 'onViewClicked'");
    target.forgetpasswordbtn = Utils.castView(view, R.id.forgetpasswordbtn, "field 'forgetpasswordbtn'", Button.class);
    view2131558576 = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a double
    // tap opens only one activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.editText2 = Utils.findRequiredViewAsType(source, R.id.editext2, "field 'editText2'", EditText.class);
    view = Utils.findRequiredView(source, R.id.passwordImg, "method 'showPassword'");
    view2131558574 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.forgetpasswordbtn = null;
    target.editText2 = null;

    // Clearing the listeners drops the anonymous classes' references to target, so the views no
    // longer keep the activity alive.
    view2131558576.setOnClickListener(null);
    view2131558576 = null;
    view2131558574.setOnClickListener(null);
    view2131558574 = null;

    this.target = null;
  }
}
