/*
 * Connects ControlActivity's layout to its fields and click handler in the form ButterKnife's bind
 * expects. The constructor looks up each view by id and casts it into the activity's field. Clicks
 * on the seven clickable views go through debouncing listeners to the single onClick switch.
 * Clickable views are also kept in private fields so unbind can detach their listeners; unbind
 * then clears every field and the target, and throws on a second call.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.MyJoyStick;

public class ControlActivity_ViewBinding<T extends ControlActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as its already-cleared marker.
   */
  protected T target;

  /**
   * Kept so unbind can remove the listener. Views that the activity also holds as fields are
   * stored here too, because unbind nulls those fields first.
   */
  private View powerButtonView;

  private View backView;

  private View restoreView;

  private View backwardView;

  private View radioFullView;

  private View radioFollowView;

  private View radioLockView;

  public ControlActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field and method in its message, when the id is absent
    // from the inflated layout. A renamed id therefore fails when the activity binds, not on first
    // use.
    view = Utils.findRequiredView(source, R.id.button_power, "field 'mButtonPower' and method 'onClick'");
    target.mButtonPower = Utils.castView(view, R.id.button_power, "field 'mButtonPower'", ImageButton.class);
    powerButtonView = view;
    // All seven listeners call target.onClick with the clicked view, and its id selects the branch
    // in ControlActivity's switch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Views without a click handler are looked up and cast in one step and need no private field.
    target.mTextPower = Utils.findRequiredViewAsType(source, R.id.txt_power, "field 'mTextPower'", TextView.class);
    target.mJoystickPan = Utils.findRequiredViewAsType(source, R.id.joystick_pan, "field 'mJoystickPan'", MyJoyStick.class);
    target.mJoystick = Utils.findRequiredViewAsType(source, R.id.joystick, "field 'mJoystick'", MyJoyStick.class);
    view = Utils.findRequiredView(source, R.id.radio_follow, "field 'mRadioFollow' and method 'onClick'");
    target.mRadioFollow = Utils.castView(view, R.id.radio_follow, "field 'mRadioFollow'", RadioButton.class);
    radioFollowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_lock, "field 'mRadioLock' and method 'onClick'");
    target.mRadioLock = Utils.castView(view, R.id.radio_lock, "field 'mRadioLock'", RadioButton.class);
    radioLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_full, "field 'mRadioFull' and method 'onClick'");
    target.mRadioFull = Utils.castView(view, R.id.radio_full, "field 'mRadioFull'", RadioButton.class);
    radioFullView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The back, restore and backward views have no activity field, so this binding holds the only
    // reference to them.
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_restore, "method 'onClick'");
    restoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_backward, "method 'onClick'");
    backwardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call throws because the first one ended by setting target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After this the activity's view fields are null, so any later access from the activity sees
    // null.
    target.mButtonPower = null;
    target.mTextPower = null;
    target.mJoystickPan = null;
    target.mJoystick = null;
    target.mRadioFollow = null;
    target.mRadioLock = null;
    target.mRadioFull = null;

    // Each stored view gets a null listener so its clicks no longer reach the activity.
    powerButtonView.setOnClickListener(null);
    powerButtonView = null;
    radioFollowView.setOnClickListener(null);
    radioFollowView = null;
    radioLockView.setOnClickListener(null);
    radioLockView = null;
    radioFullView.setOnClickListener(null);
    radioFullView = null;
    backView.setOnClickListener(null);
    backView = null;
    restoreView.setOnClickListener(null);
    restoreView = null;
    backwardView.setOnClickListener(null);
    backwardView = null;

    this.target = null;
  }
}
