/*
 * Shows and edits per-axis tuning values of a device reached through BluetoothLeService, and
 * writes each change to it as soon as it is picked. On every resume while connected,
 * InitCommandTask queues one request per register; DataListener moves each reply to the UI thread,
 * where handleDeviceData formats it into a label or the switch states. Tapping a row opens a
 * ValuePickerPopup whose wheels start at the label's value; the chosen string comes back to
 * SettingHandler as SELECT_VALUE, and applyPickedValue range-checks it, rewrites the label in
 * orange and queues a write. Any write sets settingsChanged and shows the save icon, and leaving
 * with unsaved changes asks first. The disconnect, save and reset dialogs share the alertDialog
 * field.
 */
package com.lanrivel.gimbal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.update.BleDataListener;
import com.lanrivel.gimbal.update.BleStateListener;
import com.lanrivel.gimbal.util.ActivityLauncher;
import com.lanrivel.gimbal.download.CameraMessage.MessageType;
import com.lanrivel.gimbal.widget.ValuePickerPopup;
import com.kyleduo.switchbutton.SwitchButton;

import util.statusbar.StatusBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StabilizerSettingActivity extends AppCompatActivity {
	/**
	 * Milliseconds compared against lastClickTime in applyPickedValue; no other code reads it.
	 */
	private static final int MIN_CLICK_INTERVAL = 1000;
	/**
	 * Created with the activity, so it exists before onCreate; every ValuePickerPopup gets it to
	 * send back its result, and the exit paths post delayed MSG_EXIT messages through it.
	 */
	private SettingHandler handler = new SettingHandler(this);

	@BindView(R.id.fine_pitch) TextView mFinePitch;
	@BindView(R.id.fine_roll) TextView mFineRoll;
	@BindView(R.id.dead_zone_pitch) TextView mDeadZonePitch;
	@BindView(R.id.dead_zone_roll) TextView mDeadZoneRoll;
	@BindView(R.id.dead_zone_pan) TextView mDeadZonePan;
	@BindView(R.id.follow_speed_pitch) TextView mFollowSpeedPitch;
	@BindView(R.id.follow_speed_roll) TextView mFollowSpeedRoll;
	@BindView(R.id.follow_speed_pan) TextView mFollowSpeedPan;
	
	@BindView(R.id.smooth_pitch) TextView mSmoothPitch;
	@BindView(R.id.smooth_roll) TextView mSmoothRoll;
	@BindView(R.id.smooth_pan) TextView mSmoothPan;
	
	@BindView(R.id.control_speed_pitch) TextView mControlSpeedPitch;
	@BindView(R.id.control_speed_roll) TextView mControlSpeedRoll;
	@BindView(R.id.control_speed_pan) TextView mControlSpeedPan;
	@BindView(R.id.camera_manufacturer) TextView mCameraManufacturer;
	@BindView(R.id.intensity) TextView mIntensity;

	@BindView(R.id.switch_pitch) SwitchButton mSwitchPitch;
	@BindView(R.id.switch_roll) SwitchButton mSwitchRoll;
	@BindView(R.id.switch_pan) SwitchButton mSwitchPan;

	@BindView(R.id.image_save) ImageView mImageSave;

	/**
	 * A second, unattached inflation of the screen layout, used only as the view argument for
	 * showAtLocation when a picker is shown.
	 */
	private View anchorView;
	/**
	 * Non-null while a picker is open; onClick ignores all rows and the reset button until
	 * SettingHandler clears it on SELECT_VALUE.
	 */
	private ValuePickerPopup valuePicker;

	/**
	 * The row whose picker is open; applyPickedValue switches on it to find the label, range and
	 * register the result belongs to.
	 */
	private int lastClickedId;
	/**
	 * Wall-clock time of the last accepted row tap, set together with lastClickedId.
	 */
	private Long lastClickTime;
	/**
	 * Bit mask of the three switches, 0x01 pitch, 0x02 roll, 0x04 pan; loaded from register 0x167
	 * in handleDeviceData and written whole with 0x8067.
	 */
	private int switchFlags;
	/**
	 * The one dialog in use, or null when none is open; showSaveDialog only acts when it is null,
	 * and every dismiss path sets it back to null.
	 */
	private SweetAlertDialog alertDialog = null;

	/**
	 * True from the first write until the save icon is used; decides whether back asks before
	 * exiting and whether the save icon is shown.
	 */
	private boolean settingsChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_stabilizer);
		// Must follow setContentView so the @BindView fields and the @OnClick and
		// @OnCheckedChanged methods find their views in this layout.
		ButterKnife.bind(this);
		StatusBarHelper.setColor(this, getResources().getColor(R.color.blue));

		anchorView = View.inflate(this, R.layout.activity_setting_stabilizer, null);
		// Hidden until a change is written; onCheckedChanged, applyPickedValue and resetToDefaults
		// show it again.
		mImageSave.setVisibility(View.GONE);

		// The expand section with the camera and intensity rows stays visible only for two model
		// names; InitCommandTask and resetToDefaults touch those two registers for the same names.
		if (!"Crane".equals(BluetoothLeService.getInstance().getModelName()) && !"Crane-M".equals(BluetoothLeService.getInstance().getModelName())) {
			findViewById(R.id.linear_expand).setVisibility(View.GONE);
		}
		
		// Set once per creation rather than on each resume, so every raw packet received from then
		// on goes to handleDeviceData.
		BluetoothLeService.getInstance().setRawDataListener(new DataListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered again on each resume; a disconnect is turned into the error dialog, while
		// reconnecting needs no action here.
		BluetoothLeService.getInstance().setConnectionListener(new BleStateListener() {
			@Override
			public void onConnected() {

			}

			@Override
			public void onDisconnected(String error) {
				if (!isFinishing()) {
					// The dialog is created and changed on the UI thread, so the call is posted
					// there; the isFinishing check keeps it from opening while the screen is
					// closing.
					StabilizerSettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDisconnectedDialog();
						}
					});
				}
			}
		});

		// Refreshes every label on each resume, but only when connected and not for the one
		// excluded model, whose labels keep their layout text.
		if (BluetoothLeService.getInstance().isConnected() && !"ZW-B01".equals(BluetoothLeService.getInstance().getModelName())) {
			new InitCommandTask().execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so unsaved changes can be confirmed; showSaveDialog either exits
		// at once or asks.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showDisconnectedDialog() {
		// Reuses any dialog already open and switches it to the error type, so at most one exists.
		// Both buttons clear alertDialog so later dialogs can be created.
		if (alertDialog == null) {
			alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
			alertDialog.setTitleText(getString(R.string.ble_disconnected));
			alertDialog.setContentText(getString(R.string.ble_dis_content));
			alertDialog.show();
		} else {
			alertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
			alertDialog.setTitleText(getString(R.string.ble_disconnected));
			alertDialog.setContentText(getString(R.string.ble_dis_content));
		}
		// Buttons and listeners are set on every call, so a reused save or reset dialog takes on
		// these two actions.
		alertDialog.setConfirmText(getString(R.string.ble_dis_yes));
		alertDialog.setCancelText(getString(R.string.ble_dis_no));
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				if (alertDialog != null) {
					alertDialog.cancel();
					alertDialog = null;
				}
				// Confirm closes the dialog and opens ConnectActivity through ActivityLauncher;
				// cancel only closes it.
				Intent intent = new Intent(StabilizerSettingActivity.this, ConnectActivity.class);
				ActivityLauncher.start(StabilizerSettingActivity.this, intent);
			}
		});
		alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				if (alertDialog != null) {
					alertDialog.cancel();
					alertDialog = null;
				}
			}
		});
	}
	
	private void showSaveDialog() {
		// Nothing happens while any dialog is open, so back neither exits nor prompts then.
		if (alertDialog == null) {
			if (settingsChanged) {
				alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
				alertDialog.setTitleText(getString(R.string.setting_save));
				alertDialog.setContentText(getString(R.string.setting_save_question));
				alertDialog.setConfirmText(getString(R.string.ble_dis_yes));
				alertDialog.setCancelText(getString(R.string.ble_dis_no));
				alertDialog.setCancelable(true);
				// Back or a tap outside cancels the prompt without a button, so it is forgotten
				// here and the next back press asks again.
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (dialog == alertDialog) {
							alertDialog = null;
						}
					}
				});
				alertDialog.show();
				// The cancel listener only closes the dialog and exits. The confirm listener first
				// enqueues 0xC005/0xA151, the same command as the save icon. Both post MSG_EXIT
				// 300 ms after cancelling.
				alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						alertDialog.cancel();
						// The exit goes through the handler, so finish runs on a later pass of the
						// message queue and SettingHandler skips it if the activity is already
						// finishing.
						handler.sendEmptyMessageDelayed(MessageType.MSG_EXIT.ordinal(), 300);
					}
				});
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						BluetoothLeService.getInstance().enqueueCommand(1, 0xC005, 0xA151);
						alertDialog.cancel();
						handler.sendEmptyMessageDelayed(MessageType.MSG_EXIT.ordinal(), 300);
					}
				});
			} else {
				// No unsaved change, so the exit message is posted at once without a prompt.
				handler.sendEmptyMessage(MessageType.MSG_EXIT.ordinal());
			}
		}
	}

	@OnCheckedChanged({R.id.switch_pitch , R.id.switch_roll, R.id.switch_pan})
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Works on a copy so the comparison below can tell whether this toggle actually changes
		// the mask.
		int newFlags = switchFlags;
		switch (button.getId()) {
			case R.id.switch_pitch:
				if (checked) {
					newFlags = newFlags | 0x01;
				} else {
					// Each mask clears one bit of the low four and drops anything above: with
					// flags 0x07, unchecking pitch gives 0x07 & 0x0E = 0x06, and unchecking roll
					// then gives 0x06 & 0x0D = 0x04.
					newFlags = newFlags & 0x0E;
				}
				break;
			case R.id.switch_roll:
				if (checked) {
					newFlags = newFlags | 0x02;
				} else {
					newFlags = newFlags & 0x0D;
				}
				break;
			case R.id.switch_pan:
				if (checked) {
					newFlags = newFlags | 0x04;
				} else {
					newFlags = newFlags & 0x0B;
				}
				break;
		}

		// Written only when the mask changed and the link is up; while disconnected the switch
		// moves but switchFlags and the device keep the old value.
		if (newFlags != switchFlags && BluetoothLeService.getInstance().isConnected()) {
			switchFlags = newFlags;
			settingsChanged = true;
			// The full mask is sent each time, not just the bit that was toggled.
			BluetoothLeService.getInstance().enqueueCommand(1, 0x8067, switchFlags);
			mImageSave.setVisibility(View.VISIBLE);
		}
	}
	
	@OnClick({R.id.linear_back, R.id.image_save})
	public void onClickBack(View view) {
		switch(view.getId()) {
			case R.id.linear_back:
				showSaveDialog();
				break;
			case R.id.image_save:
				// Sends the save command without a dialog and clears settingsChanged, so a later
				// back press exits without asking; labels keep their orange color.
				BluetoothLeService.getInstance().enqueueCommand(1, 0xC005, 0xA151);
				settingsChanged = false;
				mImageSave.setVisibility(View.GONE);
				break;
		}
	}
	@OnClick({R.id.r_fine_pitch, R.id.r_fine_roll, R.id.r_dead_zone_pitch, R.id.r_dead_zone_roll, R.id.r_dead_zone_pan,
			R.id.r_follow_speed_pitch, R.id.r_follow_speed_roll, R.id.r_follow_speed_pan, R.id.r_smooth_pitch,
			R.id.r_smooth_roll, R.id.r_smooth_pan, R.id.r_control_speed_pitch, R.id.r_control_speed_roll,
			R.id.r_control_speed_pan, R.id.r_camera_expand, R.id.r_intensity_expand, R.id.button_reset})
	public void onClick(View view) {
		// Only one picker at a time; a tap while one is open is ignored.
		if (valuePicker == null) {
			// Recorded before the switch, so even the reset button updates them.
			lastClickedId = view.getId();
			lastClickTime = System.currentTimeMillis();

			String[] array;
			List<String> integers;
			List<String> values;
			List<String> fractions;
			String label;
			int[] position;
			switch (view.getId()) {
				case R.id.r_fine_pitch:
					label = mFinePitch.getText().toString();
					// An empty label is skipped, so a row opens no picker until the label holds
					// text.
					if (!label.isEmpty()) {
						integers = new ArrayList<>();
						// Ten integer entries, with "-0" added after -1, because hundredths()
						// writes values between -1 and 0 as "-0.xx" and the wheel needs an entry
						// for that sign.
						for (int i = -4; i <= 4; i++) {
							integers.add(i + "");
							if (i == -1) {
								integers.add("-0");
							}
						}

						values = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							values.add(i + "");
						}

						fractions = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							fractions.add(i + "");
						}

						// Three wheels: integer part, tenths digit and hundredths digit.
						position = new int[3];
						// Splits the label at the point: "-1.25" gives "-1" and "25".
						position[0] = Integer.parseInt(label.split("\\.")[0]);
						if (position[0] < -4 || position[0] > 4) {
							position[0] = 0;
						}

						if (position[1] < 0 || position[1] > 9) {
							position[1] = 0;
						}

						if (position[2] < 0 || position[1] > 9) {
							position[2] = 0;
						}

						// Maps the integer part onto the ten-entry integers list (-4, -3, -2, -1,
						// "-0", 0 … 4). Positive n sits at n + 5, a zero with a non-negative value
						// at 5, and negatives at n + 4. So "-2.35" gives index 2, and "-0.40"
						// gives index 4, the "-0" entry.
						if (position[0] > 0) {
							position[0] += 5;
						} else if (position[0] == 0 && Float.parseFloat(label) >= 0) {
							position[0] += 5;
						} else {
							position[0] += 4;
						}

						// The two fraction digits become the two digit wheels: "25" gives 2 and 5,
						// and "-0.05" gives 0 and 5. This relies on hundredths() always writing
						// two digits after the point.
						position[1] = Integer.parseInt(label.split("\\.")[1]);
						position[1] = position[1] / 10;

						position[2] = Integer.parseInt(label.split("\\.")[1]);
						position[2] = position[2] % 10;

						// The three-list constructor is used, with an empty title.
						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this,
								handler, "", position, integers, values, fractions);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_fine_roll:
					// Same wheel layout and index mapping as the fine pitch row.
					label = mFineRoll.getText().toString();
					if (!label.isEmpty()) {
						integers = new ArrayList<>();
						for (int i = -4; i <= 4; i++) {
							integers.add(i + "");
							if (i == -1) {
								integers.add("-0");
							}
						}

						values = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							values.add(i + "");
						}

						fractions = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							fractions.add(i + "");
						}

						position = new int[3];
						position[0] = Integer.parseInt(label.split("\\.")[0]);
						if (position[0] < -4 || position[0] > 4) {
							position[0] = 0;
						}

						if (position[1] < 0 || position[1] > 9) {
							position[1] = 0;
						}

						if (position[2] < 0 || position[1] > 9) {
							position[2] = 0;
						}

						if (position[0] > 0) {
							position[0] += 5;
						} else if (position[0] == 0 && Float.parseFloat(label) >= 0) {
							position[0] += 5;
						} else {
							position[0] += 4;
						}

						position[1] = Integer.parseInt(label.split("\\.")[1]);
						position[1] = position[1] / 10;

						position[2] = Integer.parseInt(label.split("\\.")[1]);
						position[2] = position[2] % 10;

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this,
								handler, "", position, integers, values, fractions);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_dead_zone_pitch:
					// Two wheels, whole part 0 to 30 and one tenths digit, matching the "%d.%d"
					// text written by handleDeviceData; "2.5" gives indexes 2 and 5.
					label = mDeadZonePitch.getText().toString();
					if (!label.isEmpty()) {

						values = new ArrayList<>();
						for (int i = 0; i <= 30; i++) {
							values.add(i + "");
						}

						fractions = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							fractions.add(i + "");
						}

						position = new int[2];
						// Both parts index their lists directly because the lists start at 0; a
						// label without a point would not parse here.
						position[0] = Integer.parseInt(label.split("\\.")[0]);
						position[1] = Integer.parseInt(label.split("\\.")[1]);
						if (position[0] < 0 || position[0] > 30) {
							position[0] = 0;
						}

						if (position[1] < 0 || position[1] > 9) {
							position[1] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_dead_zone), position, values, fractions);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_dead_zone_roll:
					// Same two-wheel layout as the pitch dead zone.
					label = mDeadZoneRoll.getText().toString();
					if (!label.isEmpty()) {

						values = new ArrayList<>();
						for (int i = 0; i <= 30; i++) {
							values.add(i + "");
						}

						fractions = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							fractions.add(i + "");
						}

						position = new int[2];
						position[0] = Integer.parseInt(label.split("\\.")[0]);
						position[1] = Integer.parseInt(label.split("\\.")[1]);
						if (position[0] < 0 || position[0] > 30) {
							position[0] = 0;
						}

						if (position[1] < 0 || position[1] > 9) {
							position[1] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_dead_zone), position, values, fractions);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_dead_zone_pan:
					// Same two-wheel layout as the pitch dead zone.
					label = mDeadZonePan.getText().toString();
					if (!label.isEmpty()) {

						values = new ArrayList<>();
						for (int i = 0; i <= 30; i++) {
							values.add(i + "");
						}

						fractions = new ArrayList<>();
						for (int i = 0; i <= 9; i++) {
							fractions.add(i + "");
						}

						position = new int[2];
						position[0] = Integer.parseInt(label.split("\\.")[0]);
						position[1] = Integer.parseInt(label.split("\\.")[1]);
						if (position[0] < 0 || position[0] > 30) {
							position[0] = 0;
						}

						if (position[1] < 0 || position[1] > 9) {
							position[1] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_dead_zone), position, values, fractions);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_follow_speed_pitch:
					// One wheel of whole numbers 0 to 120, so the index equals the value; "80"
					// selects index 80.
					label = mFollowSpeedPitch.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 0; i <= 120; i++) {
							values.add(i + "");
						}

						position = new int[1];
						// Values outside the wheel fall back to index 0.
						position[0] = Integer.parseInt(label);
						if (position[0] < 0 || position[0] > 120) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_follow_speed), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_follow_speed_roll:
					// Same single wheel as the pitch follow speed.
					label = mFollowSpeedRoll.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 0; i <= 120; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label);
						if (position[0] < 0 || position[0] > 120) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_follow_speed), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_follow_speed_pan:
					// Same single wheel as the pitch follow speed.
					label = mFollowSpeedPan.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 0; i <= 120; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label);
						if (position[0] < 0 || position[0] > 120) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_follow_speed), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_control_speed_pitch:
					// One wheel of whole numbers 0 to 100, index equal to the value.
					label = mControlSpeedPitch.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 0; i <= 100; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label);
						if (position[0] < 0 || position[0] > 100) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_control_speed), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_control_speed_roll:
					// Same single wheel as the pitch control speed.
					label = mControlSpeedRoll.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 0; i <= 100; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label);
						if (position[0] < 0 || position[0] > 100) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_control_speed), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_control_speed_pan:
					// Same single wheel as the pitch control speed.
					label = mControlSpeedPan.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 0; i <= 100; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label);
						if (position[0] < 0 || position[0] > 100) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_control_speed), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_smooth_pitch:
					// The list starts at 50, so the index is the value minus 50: "100" selects
					// index 50, and anything outside 50 to 200 opens at 50.
					label = mSmoothPitch.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 50; i <= 200; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label) - 50;
						if (position[0] < 0 || position[0] > 150) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_smooth), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_smooth_roll:
					// Same offset wheel as the pitch smoothing row.
					label = mSmoothRoll.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 50; i <= 200; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label) - 50;
						if (position[0] < 0 || position[0] > 150) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_smooth), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_smooth_pan:
					// Same offset wheel as the pitch smoothing row.
					label = mSmoothPan.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						for (int i = 50; i <= 200; i++) {
							values.add(i + "");
						}

						position = new int[1];
						position[0] = Integer.parseInt(label) - 50;
						if (position[0] < 0 || position[0] > 150) {
							position[0] = 0;
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_smooth), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_camera_expand:
					// Lists the camera string array and starts on the entry equal to the label, or
					// on the first if none matches; with duplicate entries the last match wins.
					label = mCameraManufacturer.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						position = new int[1];
						position[0] = 0;
						array = getResources().getStringArray(R.array.setting_camera_array);
						for (int i = 0; i < array.length; i++) {
							values.add(array[i]);
							if (label.equals(array[i])) {
								position[0] = i;
							}
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								getString(R.string.info_expand_support), position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.r_intensity_expand:
					// Same matching as the camera row, with an empty title.
					label = mIntensity.getText().toString();
					if (!label.isEmpty()) {
						values = new ArrayList<>();
						position = new int[1];
						position[0] = 0;
						array = getResources().getStringArray(R.array.setting_intensity_array);
						for (int i = 0; i < array.length; i++) {
							values.add(array[i]);
							if (label.equals(array[i])) {
								position[0] = i;
							}
						}

						valuePicker = new ValuePickerPopup(StabilizerSettingActivity.this, handler,
								"", position, values);
						valuePicker.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.button_reset:
					// Opens no picker; valuePicker stays null, so rows stay usable while the reset
					// dialog shows.
					resetToDefaults();
					break;
			}
		}
	}

	// Packet layout: bytes 1-2 hold the register, bytes 3-4 the signed value.
	private void handleDeviceData(byte[] in) {
		// Big-endian signed 16-bit value: bytes 0xFF and 0x38 give 0xFF38, which is -200 as a
		// short.
		short data = (short) (((in[3] & 0xFF) << 8) | (in[4] & 0xFF));
		// The register is read big-endian and unsigned; registers not listed below are ignored.
		switch (((in[1] & 0xFF) << 8) | (in[2] & 0xFF)) {
			case 0x15B:
				// Hundredths shown with one decimal, truncated: 250 and 255 both show as "2.5".
				mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.%d", data / 100, (data % 100) / 10));
				break;
			case 0x15C:
				mDeadZoneRoll.setText(String.format(Locale.getDefault(), "%d.%d", data / 100, (data % 100) / 10));
				break;
			case 0x15D:
				mDeadZonePan.setText(String.format(Locale.getDefault(), "%d.%d", data / 100, (data % 100) / 10));
				break;
			case 0x15E:
				// Stored times 100 and shown as whole numbers: 8000 shows as "80".
				mFollowSpeedPitch.setText(String.format(Locale.getDefault(), "%d", data / 100));
				break;
			case 0x15F:
				mFollowSpeedRoll.setText(String.format(Locale.getDefault(), "%d", data / 100));
				break;
			case 0x160:
				mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", data / 100));
				break;
			case 0x161:
				// Smoothing is shown unscaled.
				mSmoothPitch.setText(String.format(Locale.getDefault(), "%d", data));
				break;
			case 0x162:
				mSmoothRoll.setText(String.format(Locale.getDefault(), "%d", data));
				break;
			case 0x163:
				mSmoothPan.setText(String.format(Locale.getDefault(), "%d", data));
				break;
			case 0x164:
				// Same times-100 scaling as follow speed: 2500 shows as "25".
				mControlSpeedPitch.setText(String.format(Locale.getDefault(), "%d", data / 100));
				break;
			case 0x165:
				mControlSpeedRoll.setText(String.format(Locale.getDefault(), "%d", data / 100));
				break;
			case 0x166:
				mControlSpeedPan.setText(String.format(Locale.getDefault(), "%d", data / 100));
				break;
			case 0x167:
				// Stored before any setChecked so onCheckedChanged sees the new mask as unchanged
				// and sends no write.
				switchFlags = data;
				if ((data & 0x01) == 0x01) {
					mSwitchPitch.setChecked(true);
				} else {
					mSwitchPitch.setChecked(false);
				}
				if ((data & 0x04) == 0x04) {
					mSwitchPan.setChecked(true);
				} else {
					mSwitchPan.setChecked(false);
				}
				if ((data & 0x02) == 0x02) {
					mSwitchRoll.setChecked(true);
				} else {
					mSwitchRoll.setChecked(false);
				}
				break;
			case 0x125:
				// Signed hundredths: -125 shows as "-1.25".
				mFinePitch.setText(hundredths(data));
				break;
			case 0x126:
				mFineRoll.setText(hundredths(data));
				break;
			case 0x168:
				// Device codes 0, 2 and 3 map to array entries 0, 1 and 2, the inverse of the
				// writes in applyPickedValue; any other code leaves the label as it was.
				String[] array = getResources().getStringArray(R.array.setting_camera_array);
				if (data == 0) {
					mCameraManufacturer.setText(array[0]);
				} else if (data == 2) {
					mCameraManufacturer.setText(array[1]);
				} else if (data == 3) {
					mCameraManufacturer.setText(array[2]);
				}
				break;
			case 0x169:
				// Codes 0, 1 and 2 map straight to entries 0, 1 and 2; other codes leave the label
				// unchanged.
				array = getResources().getStringArray(R.array.setting_intensity_array);
				if (data == 0) {
					mIntensity.setText(array[0]);
				} else if (data == 1) {
					mIntensity.setText(array[1]);
				} else if (data == 2) {
					mIntensity.setText(array[2]);
				}
				break;
		}
	}
	
	/** Fine values are hundredths shown with their sign, so -125 shows as "-1.25" and -40 as "-0.40". */
	private static String hundredths(int value) {
		// The sign is written on its own because integer division drops it for small values: -40 /
		// 100 is 0, so "%d" alone would print "0.40".
		return String.format(Locale.getDefault(), "%s%d.%02d", value < 0 ? "-" : "", Math.abs(value) / 100, Math.abs(value) % 100);
	}

	/**
	 * Called by SettingHandler with the picker's string, after valuePicker is cleared;
	 * lastClickedId says which row it belongs to.
	 */
	private void applyPickedValue(String result) {
		int value;
		// A pick is applied only if at least MIN_CLICK_INTERVAL (1000 ms) has passed since the row
		// was tapped. An earlier result is dropped without touching the label or the device.
		if (System.currentTimeMillis() - lastClickTime >= MIN_CLICK_INTERVAL) {
			switch (lastClickedId) {
				case R.id.r_fine_pitch:
					if (!result.equals(mFinePitch.getText())) {
						// The decimal text is scaled to hundredths with rounding, so a float
						// product just under a whole number still gives the intended unit.
						value = Math.round(Float.parseFloat(result) * 100);
						// Allows up to ±500, i.e. ±5.00; the wheel reaches ±4.99 at most. Out of
						// range returns before the save icon check.
						if (Math.abs(value) <= 500) {
							settingsChanged = true;
							// The label is rebuilt from the rounded number, so it always has two
							// decimals and matches the reply format.
							result = hundredths(value);
							mFinePitch.setText(result);
							mFinePitch.setTextColor(getResources().getColor(R.color.orange));
							// The fine write sits between two 0x8009 writes, 0x0003 before and
							// 0x0000 after, in queue order; resetToDefaults queues the same three
							// steps.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0003);
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8025, value);
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0000);
						} else {
							return;
						}
					}
					break;
				case R.id.r_fine_roll:
					if (!result.equals(mFineRoll.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (Math.abs(value) <= 500) {
							settingsChanged = true;
							result = hundredths(value);
							mFineRoll.setText(result);
							mFineRoll.setTextColor(getResources().getColor(R.color.orange));
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0003);
							// Same three-step sequence as fine pitch, with register 0x8026.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8026, value);
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0000);
						} else {
							return;
						}
					}
					break;
				case R.id.r_dead_zone_pitch:
					if (!result.equals(mDeadZonePitch.getText())) {
						// Sent in hundredths, 0 to 3000: "2.5" becomes 250, the scale
						// handleDeviceData reads back.
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 3000) {
							settingsChanged = true;
							// Shown with one decimal; a wheel result has no hundredths digit, so
							// nothing is lost.
							result = String.format(Locale.getDefault() ,"%d.%d", value / 100, (value % 100) / 10);
							mDeadZonePitch.setText(result);
							mDeadZonePitch.setTextColor(getResources().getColor(R.color.orange));
							BluetoothLeService.getInstance().enqueueCommand(1, 0x805B, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_dead_zone_roll:
					if (!result.equals(mDeadZoneRoll.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 3000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d.%d", value / 100, (value % 100) / 10);
							mDeadZoneRoll.setText(result);
							mDeadZoneRoll.setTextColor(getResources().getColor(R.color.orange));
							// Same scaling and range as the pitch dead zone.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x805C, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_dead_zone_pan:
					if (!result.equals(mDeadZonePan.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 3000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d.%d", value / 100, (value % 100) / 10);
							mDeadZonePan.setText(result);
							mDeadZonePan.setTextColor(getResources().getColor(R.color.orange));
							// Same scaling and range as the pitch dead zone.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x805D, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_follow_speed_pitch:
					if (!result.equals(mFollowSpeedPitch.getText())) {
						// Times 100 again: "80" is sent as 8000, up to 12000 for 120.
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 12000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value / 100);
							mFollowSpeedPitch.setText(result);
							mFollowSpeedPitch.setTextColor(getResources().getColor(R.color.orange));
							BluetoothLeService.getInstance().enqueueCommand(1, 0x805E, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_follow_speed_roll:
					if (!result.equals(mFollowSpeedRoll.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 12000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value / 100);
							mFollowSpeedRoll.setText(result);
							mFollowSpeedRoll.setTextColor(getResources().getColor(R.color.orange));
							// Same scaling and range as the pitch follow speed.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x805F, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_follow_speed_pan:
					if (!result.equals(mFollowSpeedPan.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 12000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value / 100);
							mFollowSpeedPan.setText(result);
							mFollowSpeedPan.setTextColor(getResources().getColor(R.color.orange));
							// Same scaling and range as the pitch follow speed.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8060, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_smooth_pitch:
					if (!result.equals(mSmoothPitch.getText())) {
						// Smoothing is sent unscaled; the cast truncates any fraction, and only 50
						// to 200 passes.
						value = (int) Float.parseFloat(result);
						if (value >= 50 && value <= 200) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value);
							mSmoothPitch.setText(result);
							mSmoothPitch.setTextColor(getResources().getColor(R.color.orange));
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8061, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_smooth_roll:
					if (!result.equals(mSmoothRoll.getText())) {
						value = (int) Float.parseFloat(result);
						if (value >= 50 && value <= 200) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value);
							mSmoothRoll.setText(result);
							mSmoothRoll.setTextColor(getResources().getColor(R.color.orange));
							// Same range as the pitch smoothing.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8062, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_smooth_pan:
					if (!result.equals(mSmoothPan.getText())) {
						value = (int) Float.parseFloat(result);
						if (value >= 50 && value <= 200) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value);
							mSmoothPan.setText(result);
							mSmoothPan.setTextColor(getResources().getColor(R.color.orange));
							// Same range as the pitch smoothing.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8063, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_control_speed_pitch:
					if (!result.equals(mControlSpeedPitch.getText())) {
						// Sent times 100, 0 to 10000: "25" becomes 2500.
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 10000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value / 100);
							mControlSpeedPitch.setText(result);
							mControlSpeedPitch.setTextColor(getResources().getColor(R.color.orange));
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8064, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_control_speed_roll:
					if (!result.equals(mControlSpeedRoll.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 10000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value / 100);
							mControlSpeedRoll.setText(result);
							mControlSpeedRoll.setTextColor(getResources().getColor(R.color.orange));
							// Same scaling and range as the pitch control speed.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8065, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_control_speed_pan:
					if (!result.equals(mControlSpeedPan.getText())) {
						value = Math.round(Float.parseFloat(result) * 100);
						if (value >= 0 && value <= 10000) {
							settingsChanged = true;
							result = String.format(Locale.getDefault() ,"%d", value / 100);
							mControlSpeedPan.setText(result);
							mControlSpeedPan.setTextColor(getResources().getColor(R.color.orange));
							// Same scaling and range as the pitch control speed.
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8066, value);
						} else {
							return;
						}
					}
					break;
				case R.id.r_camera_expand:
					// A different entry marks the change and updates the label before the code is
					// chosen; a result matching no entry changes the label but queues nothing.
					if (!result.equals(mCameraManufacturer.getText())) {
						settingsChanged = true;
						mCameraManufacturer.setText(result);
						mCameraManufacturer.setTextColor(getResources().getColor(R.color.orange));
						String[] strings = getResources().getStringArray(R.array.setting_camera_array);
						// Entries 0, 1 and 2 are written as codes 0x0000, 0x0002 and 0x0003, the
						// codes handleDeviceData maps back.
						if (result.equals(strings[0])) {
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8068, 0x0000);
						} else if (result.equals(strings[1])) {
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8068, 0x0002);
						} else if (result.equals(strings[2])) {
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8068, 0x0003);
						}
					}
					break;
				case R.id.r_intensity_expand:
					if (!result.equals(mIntensity.getText())) {
						settingsChanged = true;
						mIntensity.setText(result);
						mIntensity.setTextColor(getResources().getColor(R.color.orange));
						String[] strings = getResources().getStringArray(R.array.setting_intensity_array);
						// Entries 0, 1 and 2 are written as codes 0, 1 and 2.
						if (result.equals(strings[0])) {
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8069, 0x0000);
						} else if (result.equals(strings[1])) {
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8069, 0x0001);
						} else if (result.equals(strings[2])) {
							BluetoothLeService.getInstance().enqueueCommand(1, 0x8069, 0x0002);
						}
					}
					break;
			}

			// Shown if anything is unsaved, including changes made before this pick.
			if (settingsChanged) {
				mImageSave.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetToDefaults() {
		// Runs only when a model name is known and is not the excluded one; otherwise no value
		// changes and no dialog appears.
		if (!"ZW-B01".equals(BluetoothLeService.getInstance().getModelName()) && BluetoothLeService.getInstance().getModelName() != null) {
			if (BluetoothLeService.getInstance().getModelName().equals("Shining")) {
				// Each field is written only if its label differs from the default text, compared
				// as the exact string the formatter produces, e.g. "2.0" or "80"; the default for
				// the pitch dead zone depends on the model name.
				if (!"3.0".equals(mDeadZonePitch.getText())) {
					settingsChanged = true;
					mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.0", 3));
					BluetoothLeService.getInstance().enqueueCommand(1, 0x805B, 300);
				}
			} else {
				if (!"2.0".equals(mDeadZonePitch.getText())) {
					settingsChanged = true;
					mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.0", 2));
					// Uses the same scaling as applyPickedValue: a 2.0 dead zone is sent as 200
					// hundredths.
					BluetoothLeService.getInstance().enqueueCommand(1, 0x805B, 200);
				}
			}
			// Colors return to black whether or not the value was written, clearing the orange
			// edited mark.
			mDeadZonePitch.setTextColor(getResources().getColor(R.color.black));
			if (!"5.0".equals(mDeadZoneRoll.getText())) {
				settingsChanged = true;
				mDeadZoneRoll.setText(String.format(Locale.getDefault(), "%d.0", 5));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x805C, 500);
			}
			mDeadZoneRoll.setTextColor(getResources().getColor(R.color.black));
			if (!"5.0".equals(mDeadZonePan.getText())) {
				settingsChanged = true;
				mDeadZonePan.setText(String.format(Locale.getDefault(), "%d.0", 5));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x805D, 500);
			}
			mDeadZonePan.setTextColor(getResources().getColor(R.color.black));

			if (!"80".equals(mFollowSpeedPitch.getText())) {
				settingsChanged = true;
				mFollowSpeedPitch.setText(String.format(Locale.getDefault(), "%d", 80));
				// Follow speed 80 is sent as 8000, following the times-100 rule.
				BluetoothLeService.getInstance().enqueueCommand(1, 0x805E, 8000);
			}
			mFollowSpeedPitch.setTextColor(getResources().getColor(R.color.black));
			if (!"80".equals(mFollowSpeedRoll.getText())) {
				settingsChanged = true;
				mFollowSpeedRoll.setText(String.format(Locale.getDefault(), "%d", 80));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x805F, 8000);
			}
			mFollowSpeedRoll.setTextColor(getResources().getColor(R.color.black));
			// The pan follow speed default, like the pitch dead zone, depends on the model name:
			// 100 for one name, 60 otherwise.
			if (BluetoothLeService.getInstance().getModelName().equals("Shining")) {
				if (!"100".equals(mFollowSpeedPan.getText())) {
					settingsChanged = true;
					mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", 100));
					BluetoothLeService.getInstance().enqueueCommand(1, 0x8060, 10000);
				}
			} else {
				if (!"60".equals(mFollowSpeedPan.getText())) {
					settingsChanged = true;
					mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", 60));
					BluetoothLeService.getInstance().enqueueCommand(1, 0x8060, 6000);
				}
			}
			mFollowSpeedPan.setTextColor(getResources().getColor(R.color.black));

			if (!"25".equals(mControlSpeedPitch.getText())) {
				settingsChanged = true;
				mControlSpeedPitch.setText(String.format(Locale.getDefault(), "%d", 25));
				// Control speed defaults go out times 100 as well: 25 becomes 2500.
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8064, 2500);
			}
			mControlSpeedPitch.setTextColor(getResources().getColor(R.color.black));
			if (!"25".equals(mControlSpeedRoll.getText())) {
				settingsChanged = true;
				mControlSpeedRoll.setText(String.format(Locale.getDefault(), "%d", 25));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8065, 2500);
			}
			mControlSpeedRoll.setTextColor(getResources().getColor(R.color.black));
			if (!"45".equals(mControlSpeedPan.getText())) {
				settingsChanged = true;
				mControlSpeedPan.setText(String.format(Locale.getDefault(), "%d", 45));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8066, 4500);
			}
			mControlSpeedPan.setTextColor(getResources().getColor(R.color.black));

			if (!"100".equals(mSmoothPitch.getText())) {
				settingsChanged = true;
				mSmoothPitch.setText(String.format(Locale.getDefault(), "%d", 100));
				// Smoothing defaults go out unscaled.
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8061, 100);
			}
			mSmoothPitch.setTextColor(getResources().getColor(R.color.black));
			if (!"100".equals(mSmoothRoll.getText())) {
				settingsChanged = true;
				mSmoothRoll.setText(String.format(Locale.getDefault(), "%d", 100));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8062, 100);
			}
			mSmoothRoll.setTextColor(getResources().getColor(R.color.black));
			if (!"100".equals(mSmoothPan.getText())) {
				settingsChanged = true;
				mSmoothPan.setText(String.format(Locale.getDefault(), "%d", 100));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8063, 100);
			}
			mSmoothPan.setTextColor(getResources().getColor(R.color.black));
			if (!"0.00".equals(mFinePitch.getText())) {
				settingsChanged = true;
				mFinePitch.setText(String.format(Locale.getDefault(), "%d.00", 0));
				// Same three-step fine write as applyPickedValue, with value 0.
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0003);
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8025, 0);
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0000);
			}
			mFinePitch.setTextColor(getResources().getColor(R.color.black));
			if (!"0.00".equals(mFineRoll.getText())) {
				settingsChanged = true;
				mFineRoll.setText(String.format(Locale.getDefault(), "%d.00", 0));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0003);
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8026, 0);
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8009, 0x0000);
			}
			mFineRoll.setTextColor(getResources().getColor(R.color.black));
			// switchFlags is not cleared first, so each switch turned off here passes the change
			// check in onCheckedChanged and sends its own 0x8067 write before the final 0x0000
			// one.
			if (switchFlags != 0) {
				settingsChanged = true;
				mSwitchPitch.setChecked(false);
				mSwitchPan.setChecked(false);
				mSwitchRoll.setChecked(false);
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8067, 0x0000);
			}
			
			// For the two models with the expand section, camera and intensity are reset to their
			// first entries and written every time, without comparing labels or setting
			// settingsChanged.
			if ("Crane-M".equals(BluetoothLeService.getInstance().getModelName()) || "Crane".equals(BluetoothLeService.getInstance().getModelName())) {
				String[] strings = getResources().getStringArray(R.array.setting_camera_array);
				mCameraManufacturer.setText(strings[0]);
				mCameraManufacturer.setTextColor(getResources().getColor(R.color.black));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8068, 0x0000);
				
				strings = getResources().getStringArray(R.array.setting_intensity_array);
				mIntensity.setText(strings[0]);
				mIntensity.setTextColor(getResources().getColor(R.color.black));
				BluetoothLeService.getInstance().enqueueCommand(1, 0x8069, 0x0000);
			}

			if (settingsChanged) {
				mImageSave.setVisibility(View.VISIBLE);
			}

			// Shows a progress dialog, reusing any open one, and closes it after 2000 ms unless it
			// has turned into another prompt, such as the disconnect one, meanwhile.
			if (alertDialog == null) {
				alertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
				alertDialog.setTitleText(getString(R.string.setting_reset));
				alertDialog.show();
			} else {
				alertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
				alertDialog.setTitleText(getString(R.string.setting_reset));
			}

			// Created on the UI thread, so the runnable runs there and may touch alertDialog.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (alertDialog != null && alertDialog.getAlerType() == SweetAlertDialog.PROGRESS_TYPE) {
						alertDialog.cancel();
						alertDialog = null;
					}
				}
			}, 2000);
		}
	}

	/**
	 * Queues one request per register with value 0, in the order dead zone, follow speed,
	 * smoothing, control speed, fine and switches, then camera and intensity for the two models
	 * with that section; replies come back through DataListener.
	 */
	private class InitCommandTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... strings) {
			BluetoothLeService.getInstance().enqueueCommand(1, 0x005B, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x005C, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x005D, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x005E, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x005F, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0060, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0061, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0062, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0063, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0064, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0065, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0066, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0025, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0026, 0);
			BluetoothLeService.getInstance().enqueueCommand(1, 0x0067, 0);
			if ("Crane-M".equals(BluetoothLeService.getInstance().getModelName()) || "Crane".equals(BluetoothLeService.getInstance().getModelName())) {
				BluetoothLeService.getInstance().enqueueCommand(1, 0x0068, 0);
				BluetoothLeService.getInstance().enqueueCommand(1, 0x0069, 0);
			}
			return null;
		}
	}

	/**
	 * Static and holding the activity weakly, so a pending delayed MSG_EXIT does not keep a closed
	 * activity in memory.
	 */
	private static class SettingHandler extends Handler {
		WeakReference<StabilizerSettingActivity> activityRef;

		SettingHandler(StabilizerSettingActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			StabilizerSettingActivity activity = activityRef.get();
			// msg.what is a MessageType ordinal, as every sender here uses ordinal().
			MessageType type = MessageType.values()[msg.what];
			// Messages that arrive once the activity is finishing are dropped, so a second exit or
			// a late pick does nothing.
			if (!activity.isFinishing()) {
				switch (type) {
					case SELECT_VALUE:
						// Cleared before applying, so the next tap opens a new picker even when
						// applyPickedValue returns early.
						activity.valuePicker = null;
						activity.applyPickedValue((String) msg.obj);
						break;
					case MSG_EXIT:
						activity.finish();
						break;
				}
			}
		}
	}

	private class DataListener implements BleDataListener {
		@Override
		public void onDataReceived(final byte[] data) {
			// Labels and switches must be changed on the UI thread, so each packet is posted there
			// and decoded by handleDeviceData in arrival order.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleDeviceData(data);
				}
			});
		}
	}

}
