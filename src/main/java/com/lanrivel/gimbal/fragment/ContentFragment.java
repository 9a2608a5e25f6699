/*
 * Home page that maps each of seven buttons to an activity class. A click builds an explicit
 * intent for that class and passes it, with the hosting activity, to ActivityLauncher.start. No
 * state is kept; the listeners are created anew each time the view is created.
 */
package com.lanrivel.gimbal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.activity.CalibrationActivity;
import com.lanrivel.gimbal.activity.CameraActivity;
import com.lanrivel.gimbal.activity.ControlActivity;
import com.lanrivel.gimbal.activity.MoreActivity;
import com.lanrivel.gimbal.activity.StabilizerSettingActivity;
import com.lanrivel.gimbal.activity.UpdateActivity;
import com.lanrivel.gimbal.sonycamera.DeviceDiscoveryActivity;
import com.lanrivel.gimbal.util.ActivityLauncher;

/** Home page of MainActivity's pager: one button per screen of the app. */
public class ContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        // Each id must exist in fragment_content, since otherwise findViewById returns null and
        // setOnClickListener throws.
        setLauncher(view, R.id.button_control, ControlActivity.class);
        setLauncher(view, R.id.button_camera, CameraActivity.class);
        setLauncher(view, R.id.button_stabilizer, StabilizerSettingActivity.class);
        setLauncher(view, R.id.button_calibration, CalibrationActivity.class);
        setLauncher(view, R.id.button_update, UpdateActivity.class);
        setLauncher(view, R.id.button_wifi_camera, DeviceDiscoveryActivity.class);
        setLauncher(view, R.id.button_more, MoreActivity.class);
        return view;
    }

    /**
     * activityClass is final so the anonymous listener can capture it; getActivity is read when
     * the button is clicked, not when the listener is set, so the intent uses whichever activity
     * hosts the fragment at that moment.
     */
    private void setLauncher(View view, int id, final Class<?> activityClass) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.start(getActivity(), new Intent(getActivity(), activityClass));
            }
        });
    }
}
