/*
 * Runs the runtime request for camera, fine location and audio recording permissions for
 * CameraActivity. requestPermissions is called first and ends in one of three ways:
 * onPermissionGranted at once, a rationale shown by the activity with a CameraPermissionCallback,
 * or a system request dialog. The activity must pass its permission result to
 * handlePermissionResult, which either grants or calls exitActivity.
 */
package com.lanrivel.gimbal.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permission.util.PermissionCallback;
import permission.util.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * 相机、定位和录音权限的帮助类
 */

final class CameraPermissionHelper {

  private static final String[] permissions = new String[]{
      Manifest.permission.CAMERA,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.RECORD_AUDIO,
  };

  /**
   * Request code 0 ties the system result back to this helper; the other helpers use 1 and 2, and
   * handlePermissionResult ignores any other code.
   */
  private static final int PERMISSIONS_REQUEST_CODE = 0;

  static void requestPermissions(final CameraActivity activity) {
    if (PermissionUtils.hasPermissions(activity, permissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRationale(activity, permissions)) {
      activity.requestPermissionWithRationale(new CameraPermissionCallback(activity));
    } else {
      ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }
  }

  static void handlePermissionResult(final CameraActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_CODE:
        // Below API 23 a missing permission is found by checking again rather than by reading
        // grantResults; every other case relies on grantResults.
        if (PermissionUtils.getSdkVersion(activity) < Build.VERSION_CODES.M
            && !PermissionUtils.hasPermissions(activity, permissions)) {
          activity.exitActivity();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          activity.exitActivity();
        }
    }
  }

  private static final class CameraPermissionCallback implements PermissionCallback {

    /**
     * Held weakly so a pending rationale does not keep a finished activity alive; both callbacks
     * do nothing once it has been collected.
     */
    private final WeakReference<CameraActivity> activityRef;

    private CameraPermissionCallback(CameraActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onRationaleConfirmed() {
      CameraActivity activity = activityRef.get();
      if (activity != null) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
      }
    }

    @Override
    public void onPermissionDenied() {
      CameraActivity activity = activityRef.get();
      if (activity != null) {
        activity.exitActivity();
      }
    }
  }
}
