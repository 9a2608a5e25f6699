/*
 * Binds UpdateActivity's pager field and routes taps on linear_back to onClickBack; unbind,
 * callable once, clears the field, removes the listener and releases the target.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.NoScrollViewPager;

public class UpdateActivity_ViewBinding<T extends UpdateActivity> implements Unbinder {
  protected T target;

  private View viewLinearBack;

  public UpdateActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Construction fails here if view_pager is missing or is not a NoScrollViewPager, before any
    // listener is set.
    target.mNoScrollViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mNoScrollViewPager'", NoScrollViewPager.class);
    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onClickBack takes no arguments here, so the clicked view is dropped.
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, since target is set to null at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNoScrollViewPager = null;

    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
