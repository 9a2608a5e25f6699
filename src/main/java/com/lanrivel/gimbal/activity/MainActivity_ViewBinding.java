/*
 * Binds MainActivity to its layout. The constructor finds six views in the source view and stores
 * them in the activity's fields, then sends taps on the connect area to onClickConnect. unbind
 * clears those fields and the listener, and it may be called only once.
 */
package com.lanrivel.gimbal.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.MyCircleProgressBar;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener it set.
   */
  private View connectView;

  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A required lookup throws, naming the quoted field, if the id is missing or the view has
    // another class, so a layout mismatch fails at bind time.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mTextName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'mTextName'", TextView.class);
    target.mCircleProgressPower = Utils.findRequiredViewAsType(source, R.id.progress_power, "field 'mCircleProgressPower'", MyCircleProgressBar.class);
    target.mTextPitch = Utils.findRequiredViewAsType(source, R.id.text_pitch, "field 'mTextPitch'", TextView.class);
    target.mTextRoll = Utils.findRequiredViewAsType(source, R.id.text_roll, "field 'mTextRoll'", TextView.class);
    target.mTextPan = Utils.findRequiredViewAsType(source, R.id.text_pan, "field 'mTextPan'", TextView.class);
    view = Utils.findRequiredView(source, R.id.linear_connect, "method 'onClickConnect'");
    connectView = view;
    // The debouncing listener ignores repeat taps that come before the previous tap's handling has
    // finished.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickConnect();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;
    target.mTextName = null;
    target.mCircleProgressPower = null;
    target.mTextPitch = null;
    target.mTextRoll = null;
    target.mTextPan = null;

    connectView.setOnClickListener(null);
    connectView = null;

    this.target = null;
  }
}
