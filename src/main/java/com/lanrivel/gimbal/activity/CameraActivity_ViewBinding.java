/*
 * Connects CameraActivity to its layout. The constructor looks up seventeen required views by id
 * and stores each in the activity's matching field. On ten of them it installs a debounced
 * listener that sends every click to the single target.onClick(v). Each clickable view is also
 * kept in a private field, because unbind has to detach those listeners after it has nulled the
 * activity's fields. unbind clears all seventeen fields, removes the ten listeners and drops
 * target, so it can run only once per binding.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.DragScaleView;
import com.lanrivel.gimbal.view.FaceView;
import com.lanrivel.gimbal.view.FocusView;
import com.lanrivel.gimbal.view.IconTextView;
import com.lanrivel.gimbal.view.StateTextView;

public class CameraActivity_ViewBinding<T extends CameraActivity> implements Unbinder {
  protected T target;

  /**
   * There is one of these per clickable view; they exist only so unbind can reach the views whose
   * listeners it must remove.
   */
  private View viewMenu;

  private View viewFace;

  private View viewTrack;

  private View viewTurn;

  private View viewFlash;

  private View viewHdr;

  private View viewAlbum;

  private View viewButtonTake;

  private View viewPlay;

  private View viewShot;

  public CameraActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType looks up and casts in one step, and throws if the id is missing or
    // the view is of another type; the quoted text names the field in that error.
    target.mCameraFrame = Utils.findRequiredViewAsType(source, R.id.frame_camera, "field 'mCameraFrame'", FrameLayout.class);
    target.mFocusView = Utils.findRequiredViewAsType(source, R.id.focus_view, "field 'mFocusView'", FocusView.class);
    target.mFaceView = Utils.findRequiredViewAsType(source, R.id.face_view, "field 'mFaceView'", FaceView.class);
    target.mWheelPicker = Utils.findRequiredViewAsType(source, R.id.wheel_picker, "field 'mWheelPicker'", WheelPicker.class);
    // The same View goes into the field and into viewMenu, so unbind can detach its listener
    // later.
    view = Utils.findRequiredView(source, R.id.menu, "field 'mIconMenu' and method 'onClick'");
    target.mIconMenu = Utils.castView(view, R.id.menu, "field 'mIconMenu'", IconTextView.class);
    viewMenu = view;
    // Butter Knife's debouncing ignores a click that arrives before the re-enable posted after the
    // previous click has run. That state is shared by all such listeners, so a quick double tap on
    // any of these controls reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All ten clickable views go to this one method, which has to tell them apart by v's id.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.face, "field 'mIconFace' and method 'onClick'");
    target.mIconFace = Utils.castView(view, R.id.face, "field 'mIconFace'", IconTextView.class);
    viewFace = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.track, "field 'mIconTrack' and method 'onClick'");
    target.mIconTrack = Utils.castView(view, R.id.track, "field 'mIconTrack'", IconTextView.class);
    viewTrack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.turn, "field 'mIconTurn' and method 'onClick'");
    target.mIconTurn = Utils.castView(view, R.id.turn, "field 'mIconTurn'", IconTextView.class);
    viewTurn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.flash, "field 'mIconFlash' and method 'onClick'");
    target.mIconFlash = Utils.castView(view, R.id.flash, "field 'mIconFlash'", IconTextView.class);
    viewFlash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.hdr, "field 'mIconHdr' and method 'onClick'");
    target.mIconHdr = Utils.castView(view, R.id.hdr, "field 'mIconHdr'", IconTextView.class);
    viewHdr = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.album, "field 'mImageAlbum' and method 'onClick'");
    // The album control is cast to ImageView and the take button below to Button, unlike the
    // IconTextView controls around them.
    target.mImageAlbum = Utils.castView(view, R.id.album, "field 'mImageAlbum'", ImageView.class);
    viewAlbum = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_take, "field 'mButtonTake' and method 'onClick'");
    target.mButtonTake = Utils.castView(view, R.id.button_take, "field 'mButtonTake'", Button.class);
    viewButtonTake = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The recording-time text only displays, so it gets no listener and no private view field.
    target.mRecTime = Utils.findRequiredViewAsType(source, R.id.rec_time, "field 'mRecTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.play, "field 'mIconPlay' and method 'onClick'");
    target.mIconPlay = Utils.castView(view, R.id.play, "field 'mIconPlay'", IconTextView.class);
    viewPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.shot, "field 'mIconShot' and method 'onClick'");
    target.mIconShot = Utils.castView(view, R.id.shot, "field 'mIconShot'", IconTextView.class);
    viewShot = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mTextState = Utils.findRequiredViewAsType(source, R.id.state, "field 'mTextState'", StateTextView.class);
    target.mDragScaleView = Utils.findRequiredViewAsType(source, R.id.track_view, "field 'mDragScaleView'", DragScaleView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after a previous unbind, which is what this check detects.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Each field nulled here matches one assignment in the constructor; a view added there needs a
    // line here too.
    target.mCameraFrame = null;
    target.mFocusView = null;
    target.mFaceView = null;
    target.mWheelPicker = null;
    target.mIconMenu = null;
    target.mIconFace = null;
    target.mIconTrack = null;
    target.mIconTurn = null;
    target.mIconFlash = null;
    target.mIconHdr = null;
    target.mImageAlbum = null;
    target.mButtonTake = null;
    target.mRecTime = null;
    target.mIconPlay = null;
    target.mIconShot = null;
    target.mTextState = null;
    target.mDragScaleView = null;

    // Detaching the listeners keeps a late click from calling onClick on an activity whose view
    // fields are already null.
    viewMenu.setOnClickListener(null);
    viewMenu = null;
    viewFace.setOnClickListener(null);
    viewFace = null;
    viewTrack.setOnClickListener(null);
    viewTrack = null;
    viewTurn.setOnClickListener(null);
    viewTurn = null;
    viewFlash.setOnClickListener(null);
    viewFlash = null;
    viewHdr.setOnClickListener(null);
    viewHdr = null;
    viewAlbum.setOnClickListener(null);
    viewAlbum = null;
    viewButtonTake.setOnClickListener(null);
    viewButtonTake = null;
    viewPlay.setOnClickListener(null);
    viewPlay = null;
    viewShot.setOnClickListener(null);
    viewShot = null;

    // Clearing target last lets the check above reject a second call.
    this.target = null;
  }
}
