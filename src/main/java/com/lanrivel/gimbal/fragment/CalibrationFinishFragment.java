/*
 * Last calibration screen: inflates its layout and wires the done button to finish the hosting
 * activity.
 */
package com.lanrivel.gimbal.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrivel.gimbal.R;

/** Last calibration step: tells that the calibration is done and closes the screen. */
public class CalibrationFinishFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration_finish, container, false);
        view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity, rather than removing this fragment, closes all
                // calibration steps at once.
                getActivity().finish();
            }
        });
        return view;
    }
}
