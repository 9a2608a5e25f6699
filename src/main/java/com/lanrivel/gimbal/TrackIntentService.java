/*
 * Runs one KCF tracker update per intent on the IntentService worker thread and posts the
 * resulting rectangle over EventBus for the main-thread subscriber.
 */
package com.lanrivel.gimbal;

import android.app.IntentService;
import android.content.Intent;

import com.lanrivel.gimbal.event.FaceTrackResult;
import com.lanrivel.gimbal.view.CameraPreview;

import org.greenrobot.eventbus.EventBus;

public class TrackIntentService extends IntentService {

    public TrackIntentService() {
        super("TrackIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing "mat" extra yields address 0, which is passed to native code unchanged.
        long addrRgb = intent.getLongExtra("mat", 0);
        int[] rect = OpenCvLoad.KcfTrackerUpdate(addrRgb);
        CameraPreview.trackingEnabled = true;
        EventBus.getDefault().post(new FaceTrackResult(rect));
    }

}
