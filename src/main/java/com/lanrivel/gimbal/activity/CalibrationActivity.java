/*
 * Runs a three-step calibration screen, showing an intro, the calibration itself and a finish page
 * one at a time in the R.id.content container. onCreate opens the intro. showCalibrationStep and
 * showFinishStep are the public ways to move to the second and third steps, and each one funnels
 * into showStep. The three fragment fields remember which step is currently added, so showStep can
 * remove it before adding the next. The back view simply closes the activity.
 */
package com.lanrivel.gimbal.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.fragment.CalibrationFinishFragment;
import com.lanrivel.gimbal.fragment.CalibrationFragment;
import com.lanrivel.gimbal.fragment.CalibrationIntroFragment;

public class CalibrationActivity extends AppCompatActivity {

    private FragmentManager fragmentManager;

    /**
     * After any showStep call at most one of these holds a fragment, the one it just added, and
     * the other two are null.
     */
    private CalibrationIntroFragment introFragment = null;
    private CalibrationFragment calibrationFragment = null;
    private CalibrationFinishFragment finishFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        // Binding wires the linear_back view to onClickBack.
        ButterKnife.bind(this);

        StatusBarHelper.setColor(this, getResources().getColor(R.color.white));

        fragmentManager = getFragmentManager();

        // Step 0 is the intro; fragmentManager must already be set before this call.
        showStep(0);
    }

    @OnClick(R.id.linear_back)
    public void onClickBack(){
        finish();
    }

    /**
     * Removes whatever step is showing, one restored with the activity included, and adds the
     * requested one in a single transaction, so the container never holds two steps. A value
     * outside 0..2 leaves the container empty. commit() is asynchronous, so the change shows after
     * this returns.
     */
    private void showStep(int which){
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (introFragment != null){
            ft.remove(introFragment);
            introFragment = null;
        }

        if (calibrationFragment != null){
            ft.remove(calibrationFragment);
            calibrationFragment = null;
        }

        if (finishFragment != null){
            ft.remove(finishFragment);
            finishFragment = null;
        }

        switch (which){
            case 0:
                introFragment = new CalibrationIntroFragment();
                ft.replace(R.id.content, introFragment);
                break;
            case 1:
                calibrationFragment = new CalibrationFragment();
                ft.replace(R.id.content, calibrationFragment);
                break;
            case 2:
                finishFragment = new CalibrationFinishFragment();
                ft.replace(R.id.content, finishFragment);
                break;
            default:
                break;
        }

        ft.commit();
    }

    public void showCalibrationStep(){
        showStep(1);
    }

    public void showFinishStep(){
        showStep(2);
    }

}
