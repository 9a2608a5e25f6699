/*
 * Butter Knife binding for CalibrationActivity: the constructor finds the required linear_back
 * view and sends its debounced clicks to onClickBack, keeping the view so unbind can remove the
 * listener.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;

public class CalibrationActivity_ViewBinding<T extends CalibrationActivity> implements Unbinder {
  protected T target;

  private View viewLinearBack;

  public CalibrationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Because target is cleared at the end, a second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
