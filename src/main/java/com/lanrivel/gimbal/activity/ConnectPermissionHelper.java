/*
 * Asks for coarse location for ConnectActivity with the same three-way flow as the camera helper:
 * grant at once, show the activity's rationale with a ConnectPermissionCallback, or issue a system
 * request whose result the activity hands to handlePermissionResult. Refusal goes to the
 * activity's onPermissionDenied rather than to an exit or close method.
 */
package com.lanrivel.gimbal.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permission.util.PermissionCallback;
import permission.util.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * 定位权限的帮助类
 */

final class ConnectPermissionHelper {
  private static final String[] permissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Code 1 keeps this request's result apart from codes 0 and 2 used by the other helpers; a
   * result with any other code falls through the switch untouched.
   */
  private static final int PERMISSIONS_REQUEST_CODE = 1;

  static void requestPermissions(final ConnectActivity activity) {
    if (PermissionUtils.hasPermissions(activity, permissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRationale(activity, permissions)) {
      activity.showRationale(new ConnectPermissionCallback(activity));
    } else {
      ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }
  }

  static void handlePermissionResult(final ConnectActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_CODE:
        // On pre-M devices grantResults is not consulted when a listed permission is missing; the
        // denial is reported directly.
        if (PermissionUtils.getSdkVersion(activity) < Build.VERSION_CODES.M
            && !PermissionUtils.hasPermissions(activity, permissions)) {
          activity.onPermissionDenied();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          activity.onPermissionDenied();
        }
    }
  }

  private static final class ConnectPermissionCallback implements PermissionCallback {

    private final WeakReference<ConnectActivity> activityRef;

    private ConnectPermissionCallback(ConnectActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onRationaleConfirmed() {
      ConnectActivity activity = activityRef.get();
      if (activity != null) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
      }
    }

    @Override
    public void onPermissionDenied() {
      // The referent may be gone if the activity was destroyed while the rationale was showing;
      // the denial is then dropped.
      ConnectActivity activity = activityRef.get();
      if (activity != null) {
        activity.onPermissionDenied();
      }
    }
  }
}
