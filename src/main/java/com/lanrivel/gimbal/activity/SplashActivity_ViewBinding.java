/*
 * Binds SplashActivity's single splash image field from the source view and clears it on unbind.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;

public class SplashActivity_ViewBinding<T extends SplashActivity> implements Unbinder {
  protected T target;

  public SplashActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mImageSplash = Utils.findRequiredViewAsType(source, R.id.splash_image, "field 'mImageSplash'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null after the first unbind, which is how a repeat call is detected and refused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageSplash = null;

    this.target = null;
  }
}
