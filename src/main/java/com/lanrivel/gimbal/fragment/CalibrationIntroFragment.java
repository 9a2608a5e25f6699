/*
 * First calibration screen: inflates the intro layout and, when start is tapped, asks the hosting
 * CalibrationActivity to show the calibration step. getActivity is cast to that class, so this
 * fragment must be hosted by it.
 */
package com.lanrivel.gimbal.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.activity.CalibrationActivity;

/** First calibration step: explains the calibration and starts it. */
public class CalibrationIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration_intro, container, false);
        view.findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CalibrationActivity) getActivity()).showCalibrationStep();
            }
        });
        return view;
    }
}
