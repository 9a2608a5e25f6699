/*
 * Edits the capture settings of one camera, chosen by the camera_index extra, plus four switches
 * shared by both cameras. onCreate takes the photo, video and ISO lists from the intent, reads the
 * saved choices from PreferenceHelper and shows them. Tapping a setting row opens ListActivity
 * with a title, the list and the current position. onActivityResult then applies the position it
 * returns, matched by request code. Changes live only in this activity's fields until the back
 * button or back key calls saveSettings, which writes them all and sets RESULT_OK.
 */
package com.lanrivel.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.download.PreferenceHelper;
import com.lanrivel.gimbal.view.RippleView;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Locale;

public class CameraSettingActivity extends AppCompatActivity{

    @BindView(R.id.photo_resolution)
    TextView mTextPhotoSize;
    @BindView(R.id.video_resolution)
    TextView mTextVideoSize;
    @BindView(R.id.photo_iso)
    TextView mTextIso;
    @BindView(R.id.photo_white_balance)
    TextView mTextWb;
    @BindView(R.id.photo_exposure)
    TextView mTextExp;
    @BindView(R.id.switch_gps)
    SwitchButton mSwitchGPS;
    @BindView(R.id.switch_stab)
    SwitchButton mSwitchStab;
    @BindView(R.id.switch_audio)
    SwitchButton mSwitchMute;
    @BindView(R.id.switch_light)
    SwitchButton mSwitchLight;

    /**
     * These arrays are taken from the intent as sent. photoIndex and videoIndex are positions in
     * them, so saved indexes only fit while the caller passes lists of the same order and length.
     */
    private String[] photoSizes;
    private String[] videoSizes;

    /**
     * isoValues is read from the intent only when isoSupported is true; otherwise it stays null,
     * and every path that reads it is reached only when that flag is set.
     */
    private String[] isoValues;
    private boolean isoSupported;

    /**
     * wbIndex is a position 0..4 in the white balance labels, which are listed in the same order
     * in updateWbText and in the row listener.
     */
    private int photoIndex;
    private int videoIndex;
    private int isoIndex;
    private int wbIndex;
    private int exposureValue;

    /**
     * 0 selects the back_ preference keys, and any other value selects the front_ ones.
     */
    private int cameraIndex = 0;

    /**
     * These are saved under keys without a camera prefix, so both cameras share them.
     */
    private boolean gpsOn;
    private boolean muteOn;
    private boolean stabilizerOn;
    private boolean lightOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_camera);
        ButterKnife.bind(this);

        StatusBarHelper.setColor(this, getResources().getColor(R.color.blue));

        photoSizes = getIntent().getStringArrayExtra("photo_sizes");
        videoSizes = getIntent().getStringArrayExtra("video_sizes");

        cameraIndex = getIntent().getIntExtra("camera_index", 0);

        isoSupported = getIntent().getBooleanExtra("iso_support", false);
        if (isoSupported){
            isoValues = getIntent().getStringArrayExtra("iso_values");
            // Position 0 is shown with the auto white balance label, replacing whatever text the
            // caller put there.
            isoValues[0] = getString(R.string.menu_photo_wb_auto);
        }

        if (cameraIndex == 0){
            photoIndex = PreferenceHelper.getInt(this, "back_photo_index", 0);
            videoIndex = PreferenceHelper.getInt(this, "back_video_index", 0);
            if (isoSupported){
                isoIndex = PreferenceHelper.getInt(this, "back_iso_index", 0);
            }
            // The exposure value itself (-3..3), not a list position.
            exposureValue = PreferenceHelper.getInt(this, "back_exposure", 0);
            wbIndex = PreferenceHelper.getInt(this, "back_wb", 0);
        }else {
            photoIndex = PreferenceHelper.getInt(this, "front_photo_index", 0);
            videoIndex = PreferenceHelper.getInt(this, "front_video_index", 0);
            if (isoSupported){
                isoIndex = PreferenceHelper.getInt(this, "front_iso_index", 0);
            }
            exposureValue = PreferenceHelper.getInt(this, "front_exposure", 0);
            wbIndex = PreferenceHelper.getInt(this, "front_wb", 0);
        }

        gpsOn = PreferenceHelper.getBoolean(this, "gps",false);
        muteOn = PreferenceHelper.getBoolean(this, "mute", false);
        // With nothing saved yet, stabilizer and light start on while GPS and mute start off.
        stabilizerOn = PreferenceHelper.getBoolean(this, "stable", true);
        lightOn = PreferenceHelper.getBoolean(this, "light", true);

        mTextPhotoSize.setText(photoSizes[photoIndex]);
        mTextVideoSize.setText(videoSizes[videoIndex]);
        mSwitchGPS.setChecked(gpsOn);
        mSwitchStab.setChecked(stabilizerOn);
        mSwitchMute.setChecked(muteOn);
        mSwitchLight.setChecked(lightOn);
        if (isoSupported){
            mTextIso.setText(isoValues[isoIndex]);
        }
        // The number is shown with its sign, so exposure -2 reads "-2".
        mTextExp.setText(String.format(Locale.getDefault(), "%d", exposureValue));
        updateWbText();

        RippleView photoRatio = findViewById(R.id.re_photo_ratio);
        RippleView videoRatio = findViewById(R.id.re_video_ratio);
        RippleView photoIso = findViewById(R.id.re_photo_iso);
        RippleView photoWb = findViewById(R.id.re_photo_wb);
        RippleView photoExp = findViewById(R.id.re_photo_exp);

        // Each row gets its own listener, and so its own Intent.
        photoRatio.setOnRippleCompleteListener(new SettingItemClickListener());
        videoRatio.setOnRippleCompleteListener(new SettingItemClickListener());
        photoIso.setOnRippleCompleteListener(new SettingItemClickListener());
        photoWb.setOnRippleCompleteListener(new SettingItemClickListener());
        photoExp.setOnRippleCompleteListener(new SettingItemClickListener());
    }

    /**
     * Handles a finished ripple on a setting row by launching ListActivity for a result. The
     * Intent is created once per listener and reused, so repeat taps on the same row overwrite the
     * same extras.
     */
    class SettingItemClickListener implements RippleView.OnRippleCompleteListener{

        Intent intent = new Intent(CameraSettingActivity.this, ListActivity.class);
        String[] items;

        @Override
        public void onRippleComplete(RippleView rippleView) {
            switch (rippleView.getId()){
                // Request codes 0 to 4 here are the ones onActivityResult switches on.
                case R.id.re_photo_ratio:
                    intent.putExtra("title", getString(R.string.menu_photo_ratio));
                    intent.putExtra("list", photoSizes);
                    intent.putExtra("index", photoIndex);
                    startActivityForResult(intent, 0);
                    break;
                case R.id.re_video_ratio:
                    intent.putExtra("title", getString(R.string.menu_video_ratio));
                    intent.putExtra("list", videoSizes);
                    intent.putExtra("index", videoIndex);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.re_photo_iso:
                    // Without ISO support a tap on this row does nothing.
                    if (isoSupported){
                        intent.putExtra("title", getString(R.string.menu_photo_iso));
                        intent.putExtra("list", isoValues);
                        intent.putExtra("index", isoIndex);
                        startActivityForResult(intent, 2);
                    }
                    break;
                case R.id.re_photo_wb:
                    intent.putExtra("title", getString(R.string.menu_photo_wb));
                    // The label order must match updateWbText, because the position ListActivity
                    // returns becomes wbIndex directly.
                    items = new String[5];
                    items[0] = getString(R.string.menu_photo_wb_auto);
                    items[1] = getString(R.string.menu_photo_wb_incandescent);
                    items[2] = getString(R.string.menu_photo_wb_daylight);
                    items[3] = getString(R.string.menu_photo_wb_fluorescent);
                    items[4] = getString(R.string.menu_photo_wb_cloudy_daylight);
                    intent.putExtra("list", items);
                    intent.putExtra("index", wbIndex);
                    startActivityForResult(intent, 3);
                    break;
                case R.id.re_photo_exp:
                    intent.putExtra("title", getString(R.string.menu_photo_exp));
                    // list positions 0..6 stand for exposure values -3..3
                    items = new String[7];
                    for (int i = -3;i <= 3; ++i){
                        items[i + 3] = String.format(Locale.getDefault(), "%d", i);
                    }
                    intent.putExtra("list", items);
                    // The current value is shifted into a list position; for example, exposure -1
                    // preselects position 2.
                    intent.putExtra("index", exposureValue + 3);
                    startActivityForResult(intent, 4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Back saves everything and returns RESULT_OK. Reset only changes what is on screen and in the
     * fields, and its changes are saved only when back follows.
     */
    @OnClick({R.id.linear_back, R.id.reset})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.linear_back:
                saveSettings();
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.reset:
                if (cameraIndex == 0){
                    // Reset takes the photo and video positions stored under the _reset keys,
                    // keeping the current choice when no such key exists.
                    photoIndex = PreferenceHelper.getInt(getApplicationContext(), "back_photo_reset", photoIndex);
                    videoIndex = PreferenceHelper.getInt(getApplicationContext(), "back_video_reset", videoIndex);
                }else {
                    photoIndex = PreferenceHelper.getInt(getApplicationContext(), "front_photo_reset", photoIndex);
                    videoIndex = PreferenceHelper.getInt(getApplicationContext(), "front_video_reset", videoIndex);
                }
                mTextPhotoSize.setText(photoSizes[photoIndex]);
                mTextVideoSize.setText(videoSizes[videoIndex]);

                // ISO, white balance and exposure return to 0, which is the auto entry for ISO and
                // white balance and the value 0 for exposure.
                isoIndex = 0;
                if (isoSupported){
                    mTextIso.setText(isoValues[isoIndex]);
                }
                wbIndex = 0;
                updateWbText();
                exposureValue = 0;
                mTextExp.setText(String.format(Locale.getDefault(), "%d", exposureValue));
                // The switches are set rather than their fields; the fields follow only when a
                // switch reports the change to onCheckedChanged.
                mSwitchGPS.setChecked(false);
                mSwitchStab.setChecked(true);
                mSwitchMute.setChecked(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only records the new state in memory; saveSettings persists it.
     */
    @OnCheckedChanged({R.id.switch_stab, R.id.switch_gps, R.id.switch_light, R.id.switch_audio})
    public void onCheckedChanged(CompoundButton view, boolean checked){

        switch (view.getId()){
            case R.id.switch_stab:
                stabilizerOn = checked;
                break;
            case R.id.switch_gps:
                gpsOn = checked;
                break;
            case R.id.switch_light:
                lightOn = checked;
                break;
            case R.id.switch_audio:
                // The audio switch drives muteOn, which is saved under the mute key.
                muteOn = checked;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code says which setting ListActivity was opened for. "index" is the chosen
        // position in the list sent, and the current value is used when the extra is absent.
        switch (requestCode){
            case 0:
                photoIndex = data.getIntExtra("index", photoIndex);
                mTextPhotoSize.setText(photoSizes[photoIndex]);
                break;
            case 1:
                videoIndex = data.getIntExtra("index", videoIndex);
                mTextVideoSize.setText(videoSizes[videoIndex]);
                break;
            case 2:
                isoIndex = data.getIntExtra("index", isoIndex);
                mTextIso.setText(isoValues[isoIndex]);
                break;
            case 3:
                wbIndex = data.getIntExtra("index", wbIndex);
                updateWbText();
                break;
            case 4:
                // The list position is turned back into a value: choosing position 5 gives
                // exposure 5 - 3 = 2.
                exposureValue = data.getIntExtra("index", exposureValue) - 3;
                mTextExp.setText(String.format(Locale.getDefault(), "%d", exposureValue));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                saveSettings();
                setResult(RESULT_OK, new Intent());
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns wbIndex 0..4 into its label; any other value leaves the text as it was.
     */
    private void updateWbText(){
        switch (wbIndex){
            case 0:
                mTextWb.setText(getString(R.string.menu_photo_wb_auto));
                break;
            case 1:
                mTextWb.setText(getString(R.string.menu_photo_wb_incandescent));
                break;
            case 2:
                mTextWb.setText(getString(R.string.menu_photo_wb_daylight));
                break;
            case 3:
                mTextWb.setText(getString(R.string.menu_photo_wb_fluorescent));
                break;
            case 4:
                mTextWb.setText(getString(R.string.menu_photo_wb_cloudy_daylight));
                break;
            default:
                break;
        }
    }

    private void saveSettings(){
        // Per-camera values go under the back_ or front_ prefix picked by cameraIndex, and the
        // four switch states go under shared keys.
        if (cameraIndex == 0){
            PreferenceHelper.putInt(getApplicationContext(),"back_photo_index", photoIndex);
            PreferenceHelper.putInt(getApplicationContext(),"back_video_index", videoIndex);
            // When ISO is unsupported, the stored ISO index is left untouched.
            if (isoSupported){
                PreferenceHelper.putInt(getApplicationContext(),"back_iso_index", isoIndex);
            }
            PreferenceHelper.putInt(getApplicationContext(),"back_wb", wbIndex);
            PreferenceHelper.putInt(getApplicationContext(),"back_exposure", exposureValue);
        }else {
            PreferenceHelper.putInt(getApplicationContext(),"front_photo_index", photoIndex);
            PreferenceHelper.putInt(getApplicationContext(),"front_video_index", videoIndex);
            if (isoSupported){
                PreferenceHelper.putInt(getApplicationContext(),"front_iso_index", isoIndex);
            }
            PreferenceHelper.putInt(getApplicationContext(),"front_wb", wbIndex);
            PreferenceHelper.putInt(getApplicationContext(),"front_exposure", exposureValue);
        }
        PreferenceHelper.putBoolean(getApplicationContext(),"gps", gpsOn);
        PreferenceHelper.putBoolean(getApplicationContext(),"mute", muteOn);
        PreferenceHelper.putBoolean(getApplicationContext(),"stable", stabilizerOn);
        PreferenceHelper.putBoolean(getApplicationContext(), "light", lightOn);
    }
}
