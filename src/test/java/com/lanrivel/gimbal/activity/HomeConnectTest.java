package com.lanrivel.gimbal.activity;

import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.TestHost;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.GimbalGatt;
import standin.GimbalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GimbalGatt.class)
public class HomeConnectTest {

    private GimbalStandIn gimbal;

    @Before
    public void setUp() {
        TestHost.startServices(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        gimbal = new GimbalStandIn("00:11:22:33:44:55", "Crane-2", "Crane", "1.0", TestHost.BLOCKS);
        // These registers are answered to the app's reads: 1250 in 0x22 reads as 12.5 in
        // hundredths, and 0xF830 in 0x23 is -2000 as a signed 16-bit value, i.e. -20.0, which are
        // the pitch and roll the first test expects.
        gimbal.registers.put(0x06, 400);
        gimbal.registers.put(0x22, 1250);
        gimbal.registers.put(0x23, 0xF830);
        gimbal.registers.put(0x27, 1);
        // The -65 dBm given here is the signal strength the scan row must show as the third
        // strength icon.
        gimbal.advertise(-65);
    }

    /**
     * Rows of the device list are maps keyed by ItemName, ItemStrength and ItemState; the
     * unchecked cast holds only while the adapter keeps that item type.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(ListView list, int position) {
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    @Test
    public void scanConnectThenHomeShowsTheGimbal() {
        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class).setup();
        ListView list = connect.get().findViewById(R.id.list_disconnected);
        waitFor("the scan", () -> list.getCount() == 1);
        assertEquals("EVO_Rage-2", row(list, 0).get("ItemName"));
        assertEquals(R.mipmap.listview_strength3, row(list, 0).get("ItemStrength"));

        list.performItemClick(null, 0, 0);
        assertEquals(connect.get().getString(R.string.connect_connecting), row(list, 0).get("ItemState"));
        waitFor("the connection", () -> connect.get().isFinishing());
        assertEquals("Crane", BluetoothLeService.getInstance().getModelName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("EVO_Rage", ((TextView) main.findViewById(R.id.text_name)).getText().toString());
        // Only the roll field is awaited; the pitch assertion after it assumes the same round of
        // polling already filled it.
        waitFor("the polled angles", () -> ((TextView) main.findViewById(R.id.text_roll)).length() > 0);
        assertEquals("12.5°", ((TextView) main.findViewById(R.id.text_pitch)).getText().toString());
        assertEquals("-20.0°", ((TextView) main.findViewById(R.id.text_roll)).getText().toString());
        // The ring's progress and titleText are private fields read by reflection, so renaming
        // them breaks this test at run time rather than at compile time.
        waitFor("the power ring", () -> (int) ReflectionHelpers.getField(main.findViewById(R.id.progress_power), "progress") == 50);
        assertEquals(main.getString(R.string.control_lock),
                ReflectionHelpers.getField(main.findViewById(R.id.progress_power), "titleText"));

        // Back is sent twice before the exit is awaited, and the wait needs both the activity
        // finishing and the shared service no longer connected.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the exit", () -> main.isFinishing() && !BluetoothLeService.getInstance().isConnected());
    }

    @Test
    public void homeMenuOpensEachScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.button_control, R.id.button_camera, R.id.button_stabilizer, R.id.button_calibration,
                R.id.button_update, R.id.button_more, R.id.button_wifi_camera, R.id.linear_connect};
        String[] screens = {"ControlActivity", "CameraActivity", "StabilizerSettingActivity", "CalibrationActivity",
                "UpdateActivity", "MoreActivity", "DeviceDiscoveryActivity", "ConnectActivity"};
        // Buttons and screens are paired by index. getNextStartedActivity removes the intent it
        // returns, so each click is checked against its own intent, and a click that starts
        // nothing yields null and fails. Matching on the class-name suffix leaves each screen's
        // package unchecked.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertTrue(screens[i], started.getComponent().getClassName().endsWith("." + screens[i]));
        }
    }
}
