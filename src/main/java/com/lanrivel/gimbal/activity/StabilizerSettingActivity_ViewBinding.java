/*
 * Connects StabilizerSettingActivity's fields and handlers to the views of its layout. The
 * constructor looks up each required view under source, casts it and stores it in a target field,
 * and attaches listeners that forward to target.onClickBack, target.onClick or
 * target.onCheckedChanged. Views that receive a listener are also kept in fields of this class so
 * unbind can detach them later. unbind must be called at most once after construction; it clears
 * the target's view fields, removes every listener and drops the target.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * T lets a subclass of StabilizerSettingActivity be bound under its own type; only fields and
 * methods declared on StabilizerSettingActivity are touched.
 */
public class StabilizerSettingActivity_ViewBinding<T extends StabilizerSettingActivity> implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; once it is null the binding counts as released,
   * and a second unbind throws.
   */
  protected T target;

  /**
   * Each view field below holds a view that was given a listener, kept only so unbind can detach
   * it.
   */
  private View viewImageSave;

  /**
   * The three switch views are kept so their change listeners can be cleared through
   * CompoundButton in unbind.
   */
  private View viewSwitchPitch;

  private View viewSwitchPan;

  private View viewSwitchRoll;

  private View viewLinearBack;

  /**
   * The r_ row views are not stored in target fields; only their click listener ties them to the
   * activity.
   */
  private View viewRDeadZonePitch;

  private View viewRDeadZoneRoll;

  private View viewRDeadZonePan;

  private View viewRFollowSpeedPitch;

  private View viewRFollowSpeedRoll;

  private View viewRFollowSpeedPan;

  private View viewRControlSpeedPitch;

  private View viewRControlSpeedRoll;

  private View viewRControlSpeedPan;

  private View viewRSmoothPitch;

  private View viewRSmoothRoll;

  private View viewRSmoothPan;

  private View viewRFinePitch;

  private View viewRFineRoll;

  /**
   * The expand rows and the reset button follow the same rule: a listener only, no target field.
   */
  private View viewRCameraExpand;

  private View viewRIntensityExpand;

  private View viewButtonReset;

  /**
   * target is final because each anonymous listener captures it; through those listeners the views
   * keep the activity reachable until unbind removes them.
   */
  public StabilizerSettingActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // image_save serves both as the mImageSave field and as a back button; the description names
    // both, so a missing-view failure points at the field and the method.
    view = Utils.findRequiredView(source, R.id.image_save, "field 'mImageSave' and method 'onClickBack'");
    target.mImageSave = Utils.castView(view, R.id.image_save, "field 'mImageSave'", ImageView.class);
    viewImageSave = view;
    // DebouncingOnClickListener ignores clicks that follow one it has just passed on until the
    // next main-thread pass, so a double tap reaches onClickBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is forwarded; this onClickBack takes a View, unlike the no-argument
        // onClickBack in the other two bindings.
        target.onClickBack(v);
      }
    });
    // Display-only text views: findRequiredViewAsType fails if the id is absent or the view is not
    // a TextView, and no listener is attached.
    target.mDeadZonePitch = Utils.findRequiredViewAsType(source, R.id.dead_zone_pitch, "field 'mDeadZonePitch'", TextView.class);
    target.mDeadZoneRoll = Utils.findRequiredViewAsType(source, R.id.dead_zone_roll, "field 'mDeadZoneRoll'", TextView.class);
    target.mDeadZonePan = Utils.findRequiredViewAsType(source, R.id.dead_zone_pan, "field 'mDeadZonePan'", TextView.class);
    target.mFollowSpeedPitch = Utils.findRequiredViewAsType(source, R.id.follow_speed_pitch, "field 'mFollowSpeedPitch'", TextView.class);
    target.mFollowSpeedRoll = Utils.findRequiredViewAsType(source, R.id.follow_speed_roll, "field 'mFollowSpeedRoll'", TextView.class);
    target.mFollowSpeedPan = Utils.findRequiredViewAsType(source, R.id.follow_speed_pan, "field 'mFollowSpeedPan'", TextView.class);
    target.mControlSpeedPitch = Utils.findRequiredViewAsType(source, R.id.control_speed_pitch, "field 'mControlSpeedPitch'", TextView.class);
    target.mControlSpeedRoll = Utils.findRequiredViewAsType(source, R.id.control_speed_roll, "field 'mControlSpeedRoll'", TextView.class);
    target.mControlSpeedPan = Utils.findRequiredViewAsType(source, R.id.control_speed_pan, "field 'mControlSpeedPan'", TextView.class);
    target.mSmoothPitch = Utils.findRequiredViewAsType(source, R.id.smooth_pitch, "field 'mSmoothPitch'", TextView.class);
    target.mSmoothRoll = Utils.findRequiredViewAsType(source, R.id.smooth_roll, "field 'mSmoothRoll'", TextView.class);
    target.mSmoothPan = Utils.findRequiredViewAsType(source, R.id.smooth_pan, "field 'mSmoothPan'", TextView.class);
    target.mFinePitch = Utils.findRequiredViewAsType(source, R.id.fine_pitch, "field 'mFinePitch'", TextView.class);
    target.mFineRoll = Utils.findRequiredViewAsType(source, R.id.fine_roll, "field 'mFineRoll'", TextView.class);
    // Each switch is cast to SwitchButton for the field and to CompoundButton for the listener, so
    // the view must satisfy both types or a cast fails.
    view = Utils.findRequiredView(source, R.id.switch_pitch, "field 'mSwitchPitch' and method 'onCheckedChanged'");
    target.mSwitchPitch = Utils.castView(view, R.id.switch_pitch, "field 'mSwitchPitch'", SwitchButton.class);
    viewSwitchPitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All three switches share target.onCheckedChanged, which must tell them apart by
        // buttonView.
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    // Same pattern as pitch: the field is assigned before the listener is attached.
    view = Utils.findRequiredView(source, R.id.switch_pan, "field 'mSwitchPan' and method 'onCheckedChanged'");
    target.mSwitchPan = Utils.castView(view, R.id.switch_pan, "field 'mSwitchPan'", SwitchButton.class);
    viewSwitchPan = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_roll, "field 'mSwitchRoll' and method 'onCheckedChanged'");
    target.mSwitchRoll = Utils.castView(view, R.id.switch_roll, "field 'mSwitchRoll'", SwitchButton.class);
    viewSwitchRoll = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    // The camera manufacturer and intensity text views are bound as fields only.
    target.mCameraManufacturer = Utils.findRequiredViewAsType(source, R.id.camera_manufacturer, "field 'mCameraManufacturer'", TextView.class);
    target.mIntensity = Utils.findRequiredViewAsType(source, R.id.intensity, "field 'mIntensity'", TextView.class);
    // linear_back has no field; it only routes taps to the same onClickBack as image_save.
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack(v);
      }
    });
    // From here on, every row, the two expand rows and the reset button share target.onClick,
    // which must branch on the id of v; adding a row means adding both its view field and its
    // cleanup in unbind.
    view = Utils.findRequiredView(source, R.id.r_dead_zone_pitch, "method 'onClick'");
    viewRDeadZonePitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_dead_zone_roll, "method 'onClick'");
    viewRDeadZoneRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_dead_zone_pan, "method 'onClick'");
    viewRDeadZonePan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_follow_speed_pitch, "method 'onClick'");
    viewRFollowSpeedPitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_follow_speed_roll, "method 'onClick'");
    viewRFollowSpeedRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_follow_speed_pan, "method 'onClick'");
    viewRFollowSpeedPan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_control_speed_pitch, "method 'onClick'");
    viewRControlSpeedPitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_control_speed_roll, "method 'onClick'");
    viewRControlSpeedRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_control_speed_pan, "method 'onClick'");
    viewRControlSpeedPan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_smooth_pitch, "method 'onClick'");
    viewRSmoothPitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_smooth_roll, "method 'onClick'");
    viewRSmoothRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_smooth_pan, "method 'onClick'");
    viewRSmoothPan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_fine_pitch, "method 'onClick'");
    viewRFinePitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_fine_roll, "method 'onClick'");
    viewRFineRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_camera_expand, "method 'onClick'");
    viewRCameraExpand = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_intensity_expand, "method 'onClick'");
    viewRIntensityExpand = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // button_reset is the last binding; if any earlier lookup throws, the constructor stops and
    // the listeners already set stay on their views.
    view = Utils.findRequiredView(source, R.id.button_reset, "method 'onClick'");
    viewButtonReset = view;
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
    // A second call throws here instead of dereferencing view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the target's fields first means the activity holds no views after unbind, so later
    // access to mImageSave and the rest sees null.
    target.mImageSave = null;
    target.mDeadZonePitch = null;
    target.mDeadZoneRoll = null;
    target.mDeadZonePan = null;
    target.mFollowSpeedPitch = null;
    target.mFollowSpeedRoll = null;
    target.mFollowSpeedPan = null;
    target.mControlSpeedPitch = null;
    target.mControlSpeedRoll = null;
    target.mControlSpeedPan = null;
    target.mSmoothPitch = null;
    target.mSmoothRoll = null;
    target.mSmoothPan = null;
    target.mFinePitch = null;
    target.mFineRoll = null;
    target.mSwitchPitch = null;
    target.mSwitchPan = null;
    target.mSwitchRoll = null;
    target.mCameraManufacturer = null;
    target.mIntensity = null;

    // Detaching each listener breaks the chain from view to listener to target, and the view is
    // then forgotten so this binding holds no views either; switches are detached through the
    // CompoundButton cast, where the change listener lives.
    viewImageSave.setOnClickListener(null);
    viewImageSave = null;
    ((CompoundButton) viewSwitchPitch).setOnCheckedChangeListener(null);
    viewSwitchPitch = null;
    ((CompoundButton) viewSwitchPan).setOnCheckedChangeListener(null);
    viewSwitchPan = null;
    ((CompoundButton) viewSwitchRoll).setOnCheckedChangeListener(null);
    viewSwitchRoll = null;
    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;
    viewRDeadZonePitch.setOnClickListener(null);
    viewRDeadZonePitch = null;
    viewRDeadZoneRoll.setOnClickListener(null);
    viewRDeadZoneRoll = null;
    viewRDeadZonePan.setOnClickListener(null);
    viewRDeadZonePan = null;
    viewRFollowSpeedPitch.setOnClickListener(null);
    viewRFollowSpeedPitch = null;
    viewRFollowSpeedRoll.setOnClickListener(null);
    viewRFollowSpeedRoll = null;
    viewRFollowSpeedPan.setOnClickListener(null);
    viewRFollowSpeedPan = null;
    viewRControlSpeedPitch.setOnClickListener(null);
    viewRControlSpeedPitch = null;
    viewRControlSpeedRoll.setOnClickListener(null);
    viewRControlSpeedRoll = null;
    viewRControlSpeedPan.setOnClickListener(null);
    viewRControlSpeedPan = null;
    viewRSmoothPitch.setOnClickListener(null);
    viewRSmoothPitch = null;
    viewRSmoothRoll.setOnClickListener(null);
    viewRSmoothRoll = null;
    viewRSmoothPan.setOnClickListener(null);
    viewRSmoothPan = null;
    viewRFinePitch.setOnClickListener(null);
    viewRFinePitch = null;
    viewRFineRoll.setOnClickListener(null);
    viewRFineRoll = null;
    viewRCameraExpand.setOnClickListener(null);
    viewRCameraExpand = null;
    viewRIntensityExpand.setOnClickListener(null);
    viewRIntensityExpand = null;
    viewButtonReset.setOnClickListener(null);
    viewButtonReset = null;

    // Dropping target last marks the binding as released for the check at the top.
    this.target = null;
  }
}
