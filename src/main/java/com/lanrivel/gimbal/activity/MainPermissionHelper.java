/*
 * Requests external storage write and phone state access for MainActivity. requestPermissions
 * grants immediately, shows MainActivity's rationale with a MainPermissionCallback, or asks the
 * system; the system answer must be routed back through handlePermissionResult, which calls
 * onPermissionGranted or closeActivity. Every refusal path, including the callback's
 * onPermissionDenied, ends in closeActivity.
 */
package com.lanrivel.gimbal.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permission.util.PermissionCallback;
import permission.util.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * 存储和电话状态权限的帮助类
 */

final class MainPermissionHelper {

  private static final String[] permissions = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE,
  };

  /**
   * Code 2; results carrying 0 or 1 belong to the other helpers and are skipped by the switch
   * below.
   */
  private static final int PERMISSIONS_REQUEST_CODE = 2;

  static void requestPermissions(final MainActivity activity) {
    if (PermissionUtils.hasPermissions(activity, permissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRationale(activity, permissions)) {
      // No request is made here; it happens only if the user confirms and onRationaleConfirmed
      // runs.
      activity.showPermissionRationale(new MainPermissionCallback(activity));
    } else {
      ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }
  }

  static void handlePermissionResult(final MainActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_CODE:
        // Example: on API 22 with storage held but phone state not, the first branch closes the
        // activity whatever grantResults says.
        if (PermissionUtils.getSdkVersion(activity) < Build.VERSION_CODES.M
            && !PermissionUtils.hasPermissions(activity, permissions)) {
          activity.closeActivity();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          activity.closeActivity();
        }
    }
  }

  private static final class MainPermissionCallback implements PermissionCallback {

    private final WeakReference<MainActivity> activityRef;

    private MainPermissionCallback(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onRationaleConfirmed() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
      }
    }

    @Override
    public void onPermissionDenied() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.closeActivity();
      }
    }
  }
}
