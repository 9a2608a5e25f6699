/*
 * Runs the live control screen for a connected device over the shared BLE service. Two custom
 * joysticks write tilt, roll and pan values into fields, the mode radios and buttons queue one-off
 * commands, and packets from the device update the power label and the mode selection. Sending is
 * paced by incoming packets: each packet is handled on the UI thread and, while the service queue
 * is short, queues the three current axis values plus an occasional status request. The status
 * requests sent from onResume therefore start the cycle. The packet receiver is registered in
 * onResume and cleared in onPause.
 */
package com.lanrivel.gimbal.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.update.BleDataListener;
import com.lanrivel.gimbal.view.MyJoyStick;

public class ControlActivity extends AppCompatActivity {
    @BindView(R.id.button_power)
    ImageButton mButtonPower;
    @BindView(R.id.txt_power)
    TextView mTextPower;
    @BindView(R.id.joystick_pan)
    MyJoyStick mJoystickPan;
    @BindView(R.id.joystick)
    MyJoyStick mJoystick;
    @BindView(R.id.radio_follow)
    RadioButton mRadioFollow;
    @BindView(R.id.radio_lock)
    RadioButton mRadioLock;
    @BindView(R.id.radio_full)
    RadioButton mRadioFull;

    /**
     * Local copy of the power state. The power button flips it only while connected, and every
     * 0x107 reply overwrites it, so the button's next command follows the last state the device
     * reported.
     */
    private boolean powerOn = false;

    /**
     * Axis values sent as 16-bit command values, centred at 2048. They are read on each
     * packet-driven frame, not when a stick moves, so each frame resends whatever the joystick
     * listeners last wrote.
     */
    private int tiltValue = 2048;
    private int rollValue = 2048;
    private int panValue = 2048;

    /**
     * Counts sent frames modulo 11 to space out the two status polls at the end of
     * onPacketReceived.
     */
    private int frameCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        ButterKnife.bind(this);

        StatusBarHelper.setColor(ControlActivity.this, getResources().getColor(R.color.white));

        mJoystick.setMyJoyStickListener(new MainJoystickListener());
        mJoystickPan.setMyJoyStickListener(new PanJoystickListener());

        if ("Shining".equals(BluetoothLeService.getInstance().getModelName())) {
            // Follow mode is hidden for the Shining model
            mRadioFollow.setVisibility(View.GONE);
            // With follow hidden, lock is the first visible radio, so it takes the left background
            // selector instead of its usual one.
            mRadioLock.setBackgroundResource(R.drawable.radio_left_bg_selector);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so this screen's handler runs only while it is
        // in the foreground. A fresh receiver each time is harmless because it holds no state.
        BluetoothLeService.getInstance().setRawDataListener(new PacketReceiver());
        // With no incoming packet no frame is ever sent, so these requests prime the packet-driven
        // send loop.
        requestStatus();
    }

    public void requestStatus() {
        // Does nothing when disconnected. Otherwise it queues the same two status requests, 7 and
        // 39, that the loop in onPacketReceived repeats.
        if (BluetoothLeService.getInstance().isConnected()) {
            BluetoothLeService.getInstance().enqueueCommand(1, 7, 0);
            BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
        }
    }

    @OnClick({R.id.linear_back, R.id.radio_follow, R.id.radio_lock, R.id.radio_full,
            R.id.button_power, R.id.button_backward, R.id.button_restore})
    public void onClick(View view) {
        // Every command here is queued only while connected. When disconnected, the mode radios
        // still change which joystick axes are enabled, but nothing is sent.
        switch (view.getId()) {
            case R.id.linear_back:
                finish();
                break;
            // Each mode radio enables a different set of joystick axes. 0x8027 sets the mode, and
            // the argument 0, 1 or 2 is the same mode number the device reports back under 0x127.
            case R.id.radio_follow:
                mJoystickPan.setHorizontalEnable(false);
                mJoystick.setHorizontalEnable(false);
                mJoystick.setVerticalEnable(true);
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 0);
                }
                break;
            case R.id.radio_lock:
                mJoystickPan.setHorizontalEnable(true);
                mJoystick.setHorizontalEnable(false);
                mJoystick.setVerticalEnable(true);
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 1);
                }
                break;
            case R.id.radio_full:
                mJoystickPan.setHorizontalEnable(false);
                mJoystick.setHorizontalEnable(true);
                mJoystick.setVerticalEnable(false);
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 2);
                }
                break;
            case R.id.button_power:
                if (BluetoothLeService.getInstance().isConnected()) {
                    // powerOn picks the command. When off, it sends 0xc003 with 0xAA55 plus a 39
                    // request; when on, it sends 0xc004 with 0x55AA. The flag flips at once, and
                    // the next 0x107 reply may set it again.
                    if (!powerOn) {
                        BluetoothLeService.getInstance().enqueueCommand(1, 0xc003, 0xAA55);
                        BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
                        powerOn = true;
                    } else {
                        BluetoothLeService.getInstance().enqueueCommand(1, 0xc004, 0x55AA);
                        powerOn = false;
                    }
                }
                break;
            // Restore and backward share command 0xc021 and differ only in the value, 0 or 1.
            case R.id.button_restore:
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0xc021, 0);
                }
                break;
            case R.id.button_backward:
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0xc021, 1);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothLeService.getInstance().setRawDataListener(null);
    }

    /**
     * Reads bytes 1 and 2 as a big-endian command key and bytes 3 and 4 as an unsigned 16-bit
     * value, so data must hold at least five bytes or indexing throws.
     */
    private void onPacketReceived(byte[] data) {

        // Example: bytes xx 01 27 00 02 give key 0x127 and value 2, which checks the full radio.
        // The int keeps the value unsigned, from 0 to 65535.
        int value = (data[3] & 0xff) << 8 | data[4] & 0xff;

        switch ((data[1] & 0xff) << 8 | data[2] & 0xff) {
            case 0x107:
                // Any nonzero value counts as running.
                if (value == 0) {
                    mTextPower.setText(R.string.control_stop);
                    mButtonPower.setBackgroundResource(R.mipmap.control_power_off);
                    powerOn = false;
                } else {
                    mTextPower.setText(R.string.control_run);
                    mButtonPower.setBackgroundResource(R.mipmap.control_power_on);
                    powerOn = true;
                }
                break;
            case 0x127:
                // Repeats the radio handlers' axis enabling, so a mode changed on the device also
                // changes the joysticks. setChecked does not fire the click handler, so no 0x8027
                // is sent back. Values other than 0 to 2 leave the screen unchanged.
                if (value == 0) {
                    mRadioFollow.setChecked(true);
                    mJoystickPan.setHorizontalEnable(false);
                    mJoystick.setHorizontalEnable(false);
                    mJoystick.setVerticalEnable(true);
                } else if (value == 1) {
                    mRadioLock.setChecked(true);
                    mJoystickPan.setHorizontalEnable(true);
                    mJoystick.setHorizontalEnable(false);
                    mJoystick.setVerticalEnable(true);
                } else if (value == 2) {
                    mRadioFull.setChecked(true);
                    mJoystickPan.setHorizontalEnable(false);
                    mJoystick.setHorizontalEnable(true);
                    mJoystick.setVerticalEnable(false);
                }
                break;
        }

        // Send joystick positions and poll the status every few frames
        if (BluetoothLeService.getInstance().isQueueShort()) {
            // Command group 0 carries the axis values, which go out on every frame even when the
            // sticks have not moved.
            BluetoothLeService.getInstance().enqueueCommand(0, 0x1001, tiltValue);
            BluetoothLeService.getInstance().enqueueCommand(0, 0x1002, rollValue);
            BluetoothLeService.getInstance().enqueueCommand(0, 0x1003, panValue);

            // Pre-increment then modulo 11 cycles 1, 2, ..., 10, 0. So in every eleven frames,
            // command 7 goes out once on the fifth and 39 once on the tenth.
            frameCounter = ++frameCounter % 11;

            if (frameCounter == 5) {
                BluetoothLeService.getInstance().enqueueCommand(1, 7, 0);
            } else if (frameCounter == 10) {
                BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
            }
        }
    }

    private class PacketReceiver implements BleDataListener {

        @Override
        public void onDataReceived(final byte[] data) {
            // Posts to the UI thread because onPacketReceived changes views, the frame counter and
            // powerOn.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPacketReceived(data);
                }
            });
        }
    }

    private class MainJoystickListener implements MyJoyStick.JoyStickListener {

        @Override
        public void onMove(float x, float y) {
            // y is inverted for tilt: y = 0.5 gives tilt 1024 and y = -0.5 gives 3072. For roll, x
            // = 0.25 gives 2560. The int cast truncates toward zero.
            tiltValue = (int) (2048 - y * 2048);
            rollValue = (int) (2048 + x * 2048);
        }
    }

    private class PanJoystickListener implements MyJoyStick.JoyStickListener {

        @Override
        public void onMove(float x, float y) {
            // Only x is used; y is ignored. For example, x = -1 gives pan 0 and x = 0.5 gives
            // 3072.
            panValue = (int) (2048 + x * 2048);
        }
    }
}
