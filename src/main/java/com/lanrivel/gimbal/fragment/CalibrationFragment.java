/*
 * Middle calibration screen: when its view is created, it starts BluetoothLeService's calibration
 * with a listener. The listener's callbacks update the acceleration readout and the axis counter,
 * and switch the host to the finish step when calibration ends. Each callback goes through a
 * guarded runOnUiThread, so views are only touched on the main thread while the fragment is
 * attached. Destroying the view calls finishCalibration, so every view that starts calibration
 * also ends it.
 */
package com.lanrivel.gimbal.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.activity.CalibrationActivity;
import com.lanrivel.gimbal.update.CalibrationListener;

/** Calibration step: runs BluetoothLeService's calibration and shows its readings. */
public class CalibrationFragment extends Fragment {

    private TextView mTextAcceleration;
    private TextView mTextAxis;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration, container, false);
        mTextAcceleration = view.findViewById(R.id.text_acceleration);
        mTextAxis = view.findViewById(R.id.text_axis);
        // Shows axis 0 until the first onAxisCalibrated callback arrives.
        mTextAxis.setText(getString(R.string.calib_axis, 0));

        // Starting calibration in onCreateView ties it to the view's lifetime, and onDestroyView
        // pairs it with finishCalibration.
        BluetoothLeService.getInstance().startCalibration(new CalibrationListener() {
            @Override
            public void onAccelerationRead(final float x, final float y, final float z) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextAcceleration.setText(getString(R.string.calib_acceleration, x, y, z));
                    }
                });
            }

            @Override
            public void onAxisCalibrated(final int axisIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextAxis.setText(getString(R.string.calib_axis, axisIndex));
                    }
                });
            }

            @Override
            public void onCalibrationFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((CalibrationActivity) getActivity()).showFinishStep();
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs on every view teardown, including the switch to the finish step and leaving
        // the screen early, so finishCalibration is called whatever the outcome.
        BluetoothLeService.getInstance().finishCalibration();
    }

    /**
     * Posts only when an activity is attached, and checks isAdded again when the action runs,
     * because the fragment may be detached in between; the callbacks call getString, which throws
     * on a detached fragment.
     */
    private void runOnUiThread(final Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        action.run();
                    }
                }
            });
        }
    }
}
