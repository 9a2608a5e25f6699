/*
 * Binds CameraSettingActivity's views from a layout root onto the activity's fields, and routes
 * the four switch toggles to its onCheckedChanged and the back and reset taps to its onClick. The
 * constructor looks up each view by id, casts it, keeps each view that gets a listener in a
 * private field, and attaches a listener that forwards to the target. unbind later nulls the
 * target's fields, detaches those listeners through the kept views and drops the target. Call
 * unbind only once, because a second call finds target null and throws IllegalStateException.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CameraSettingActivity_ViewBinding<T extends CameraSettingActivity> implements Unbinder {
  /**
   * Activity that receives the views. unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  protected T target;

  /**
   * Kept so that unbind can detach the checked-change listener after the target's own mSwitchStab
   * field has already been cleared.
   */
  private View viewSwitchStab;

  private View viewSwitchGps;

  private View viewSwitchMute;

  private View viewSwitchLight;

  private View viewLinearBack;

  private View viewReset;

  public CameraSettingActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or the view has another type,
    // and the quoted text names the field in that error.
    target.mTextPhotoSize = Utils.findRequiredViewAsType(source, R.id.photo_resolution, "field 'mTextPhotoSize'", TextView.class);
    target.mTextVideoSize = Utils.findRequiredViewAsType(source, R.id.video_resolution, "field 'mTextVideoSize'", TextView.class);
    target.mTextIso = Utils.findRequiredViewAsType(source, R.id.photo_iso, "field 'mTextIso'", TextView.class);
    target.mTextWb = Utils.findRequiredViewAsType(source, R.id.photo_white_balance, "field 'mTextWb'", TextView.class);
    target.mTextExp = Utils.findRequiredViewAsType(source, R.id.photo_exposure, "field 'mTextExp'", TextView.class);
    // The view is fetched once as a plain View and then cast to SwitchButton for the field. The
    // CompoundButton cast on the next line needs the switch to be a CompoundButton, or it fails
    // with ClassCastException.
    view = Utils.findRequiredView(source, R.id.switch_stab, "field 'mSwitchStab' and method 'onCheckedChanged'");
    target.mSwitchStab = Utils.castView(view, R.id.switch_stab, "field 'mSwitchStab'", SwitchButton.class);
    viewSwitchStab = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // All four switches call the same target method, so the activity must tell them apart by
        // the button it is passed.
        target.onCheckedChanged(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_gps, "field 'mSwitchGPS' and method 'onCheckedChanged'");
    target.mSwitchGPS = Utils.castView(view, R.id.switch_gps, "field 'mSwitchGPS'", SwitchButton.class);
    viewSwitchGps = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCheckedChanged(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_audio, "field 'mSwitchMute' and method 'onCheckedChanged'");
    target.mSwitchMute = Utils.castView(view, R.id.switch_audio, "field 'mSwitchMute'", SwitchButton.class);
    viewSwitchMute = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCheckedChanged(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_light, "field 'mSwitchLight' and method 'onCheckedChanged'");
    target.mSwitchLight = Utils.castView(view, R.id.switch_light, "field 'mSwitchLight'", SwitchButton.class);
    viewSwitchLight = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCheckedChanged(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
    viewLinearBack = view;
    // The debouncing listener filters rapid repeat clicks before it calls doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Back and reset share one handler, which must switch on v's id.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.reset, "method 'onClick'");
    viewReset = view;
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
    // Guards against a second unbind, which would otherwise dereference the already-nulled view
    // fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After this, code in the activity that reads these fields gets null, so no view use is valid
    // once unbind has run.
    target.mTextPhotoSize = null;
    target.mTextVideoSize = null;
    target.mTextIso = null;
    target.mTextWb = null;
    target.mTextExp = null;
    target.mSwitchStab = null;
    target.mSwitchGPS = null;
    target.mSwitchMute = null;
    target.mSwitchLight = null;
    ((CompoundButton) viewSwitchStab).setOnCheckedChangeListener(null);
    viewSwitchStab = null;
    ((CompoundButton) viewSwitchGps).setOnCheckedChangeListener(null);
    viewSwitchGps = null;
    ((CompoundButton) viewSwitchMute).setOnCheckedChangeListener(null);
    viewSwitchMute = null;
    ((CompoundButton) viewSwitchLight).setOnCheckedChangeListener(null);
    viewSwitchLight = null;
    // Back and reset have no field on the target, so unbind only detaches their listeners.
    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;
    viewReset.setOnClickListener(null);
    viewReset = null;

    this.target = null;
  }
}
