/*
 * Binds MoreActivity to its layout. The constructor stores three ripple rows and the version text
 * in the activity's fields. It also sends taps on the logo, back, tutorial and problem views to
 * the activity's single onClick, which tells them apart by view id. unbind removes all of this and
 * may be called only once.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.RippleView;

public class MoreActivity_ViewBinding<T extends MoreActivity> implements Unbinder {
  protected T target;

  /**
   * These four references exist only so unbind can detach the listeners attached below.
   */
  private View logoView;
  private View backView;
  private View tutorialView;
  private View problemView;

  public MoreActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mRippleAddr = Utils.findRequiredViewAsType(source, R.id.addr, "field 'mRippleAddr'", RippleView.class);
    target.mRippleFeedBack = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'mRippleFeedBack'", RippleView.class);
    target.mRippleCheckVersion = Utils.findRequiredViewAsType(source, R.id.check_version, "field 'mRippleCheckVersion'", RippleView.class);
    target.mTextVersion = Utils.findRequiredViewAsType(source, R.id.version, "field 'mTextVersion'", TextView.class);
    // Every listener passes on the tapped view itself, because onClick switches on its getId to
    // choose the action.
    view = Utils.findRequiredView(source, R.id.logo, "method 'onClick'");
    logoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.re_tutorial, "method 'onClick'");
    tutorialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.re_problem, "method 'onClick'");
    problemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Throws on a repeated unbind, because target and the listener views were already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRippleAddr = null;
    target.mRippleFeedBack = null;
    target.mRippleCheckVersion = null;
    target.mTextVersion = null;

    // Each listener is removed before its reference is dropped, so later taps cannot call into an
    // activity whose view fields are now null.
    logoView.setOnClickListener(null);
    logoView = null;
    backView.setOnClickListener(null);
    backView = null;
    tutorialView.setOnClickListener(null);
    tutorialView = null;
    problemView.setOnClickListener(null);
    problemView = null;

    this.target = null;
  }
}
