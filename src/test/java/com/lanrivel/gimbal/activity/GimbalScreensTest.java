package com.lanrivel.gimbal.activity;

import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.TestHost;
import com.lanrivel.gimbal.download.CameraMessage.MessageType;
import com.lanrivel.gimbal.update.CalibrationListener;
import com.lanrivel.gimbal.view.MyJoyStick;
import com.lanrivel.gimbal.widget.ValuePickerPopup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.GimbalGatt;
import standin.GimbalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GimbalGatt.class)
public class GimbalScreensTest {

    private static final String ADDRESS = "00:11:22:33:44:66";
    private GimbalStandIn gimbal;
    private Activity screen;

    @Before
    public void setUp() {
        TestHost.startServices();
        gimbal = new GimbalStandIn(ADDRESS, "Crane-2", "Crane", "1.0", TestHost.BLOCKS);
        gimbal.advertise(-60);
        // Every test here needs an established link; screens built before it would show their
        // disconnected state instead.
        BluetoothLeService.getInstance().connect(ADDRESS, 0);
        waitFor("the connection", () -> BluetoothLeService.getInstance().isConnected());
    }

    @After
    public void tearDown() {
        // Only a still-connected test needs cleanup, and waiting for the service to notice keeps
        // the next test from starting mid-disconnect.
        if (BluetoothLeService.getInstance().isConnected()) {
            gimbal.disconnect();
            waitFor("the disconnection", () -> !BluetoothLeService.getInstance().isConnected());
        }
    }

    private boolean has(int register, int value) {
        // A register the gimbal never held counts as 0, so has(r, 0) also passes for registers
        // never written.
        return gimbal.registers.getOrDefault(register, 0) == value;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String texts(int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            // Joins the views' texts with single spaces, matching the strings the tests compare
            // against.
            out.append(out.length() > 0 ? " " : "").append(((TextView) screen.findViewById(id)).getText());
        }
        return out.toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Clicks are followed by draining the main looper so posted UI work and outgoing writes
        // are queued before the test checks anything.
        idle();
    }

    /** The activity takes a pick only a second after the tap. */
    private void tapAndWait(int row) throws InterruptedException {
        click(row);
        // A real sleep, not looper time, so the activity's own clock sees the second pass.
        Thread.sleep(1000);
    }

    private static void touch(View view, float x, float y) {
        // x and y are shares of the view's size: (1, 0) is the top-right corner and (0.5, 0.5) the
        // centre.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0));
    }

    private static SweetAlertDialog dialog(int title) {
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must carry the expected title; the test fails here otherwise, before
        // using the dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(title), dialog.getTitleText());
        return dialog;
    }

    @Test
    public void controlSendsSticksModesPowerAndRestore() {
        // Mode 2 is held before the screen opens, so the first reply checks the full-mode radio
        // button.
        gimbal.registers.put(0x27, 2);
        screen = Robolectric.buildActivity(ControlActivity.class).setup().get();
        String on = screen.getString(R.string.control_run);
        waitFor("the replies", () -> checked(R.id.radio_full) && texts(R.id.txt_power).equals(on));
        // With both sticks released, all three axes rest at 2048, the midpoint of the 0–4096 range
        // the modes below reach.
        waitFor("the sticks at rest", () -> has(0x1001, 2048) && has(0x1002, 2048) && has(0x1003, 2048));

        // each mode: its code, then tilt, roll and pan for both sticks pushed right (and up)
        int[][] modes = {{R.id.radio_follow, 0, 0, 2048, 2048}, {R.id.radio_lock, 1, 0, 2048, 4096},
                {R.id.radio_full, 2, 2048, 4096, 2048}};
        for (int[] m : modes) {
            click(m[0]);
            touch(screen.findViewById(R.id.joystick), 1, 0);
            touch(screen.findViewById(R.id.joystick_pan), 1, 0.5f);
            // Both sticks push the same way each time, but the axis values differ by mode. Follow
            // moves tilt to 0 and leaves roll and pan centred, lock moves tilt to 0 and pan to
            // 4096, and full moves roll to 4096 with tilt and pan centred.
            waitFor("mode " + m[1], () -> has(0x27, m[1]) && has(0x1001, m[2]) && has(0x1002, m[3]) && has(0x1003, m[4]));
        }
        gimbal.registers.put(0x27, 1);
        // A mode changed on the gimbal side is reflected back into the radio buttons.
        waitFor("the gimbal's mode", () -> checked(R.id.radio_lock));

        click(R.id.button_power);
        waitFor("the motors off", () -> texts(R.id.txt_power).equals(screen.getString(R.string.control_stop)));
        assertEquals(R.mipmap.control_power_off,
                shadowOf(screen.findViewById(R.id.button_power).getBackground()).getCreatedFromResId());
        click(R.id.button_power);
        waitFor("the motors on", () -> texts(R.id.txt_power).equals(on));

        click(R.id.button_backward);
        waitFor("backward", () -> has(0x21, 1));
        click(R.id.button_restore);
        // Restore clears the register that backward set.
        waitFor("restore", () -> has(0x21, 0));
    }

    @Test
    public void joystickReportsWithinRangeOnItsEnabledAxes() {
        MyJoyStick stick = new MyJoyStick(RuntimeEnvironment.getApplication());
        // A 300 × 200 view, so its centre is at (150, 100).
        stick.layout(0, 0, 300, 200);
        float[] moved = new float[2];
        stick.setMyJoyStickListener((x, y) -> {
            moved[0] = x;
            moved[1] = y;
        });
        // touch x, y (share of the view), then onMove's x, y; last three: horizontal, both, vertical off
        float[][] touches = {{1, 0.5f, 1, 0}, {0.5f, 1, 0, -1}, {0.6f, 0.5f, 0.45f, 0}, {1, 0, 0.83205f, 0.5547f},
                {1, 0, 0, 1}, {1, 0, 0, 0}, {1, 0, 1, 0}};
        for (int i = 0; i < touches.length; i++) {
            // Cases 0–3 have both axes on, case 4 only vertical, case 5 neither, and case 6 only
            // horizontal.
            stick.setHorizontalEnable(i != 4 && i != 5);
            stick.setVerticalEnable(i < 5);
            touch(stick, touches[i][0], touches[i][1]);
            assertEquals(touches[i][2], moved[0], 1e-4);
            assertEquals(touches[i][3], moved[1], 1e-4);
        }
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lifting the finger reports the stick back at zero.
        assertEquals(0, moved[0], 0);
    }

    @Test
    public void stabilizerSettingsShowPickWriteSaveResetAndLeave() throws InterruptedException {
        // The fine-trim registers hold 16-bit two's complement hundredths: 0xFF83 is -125, shown
        // as -1.25, and 0xFFD8 is -40, shown as -0.40. 0x5B holds the dead zone ×100, so 250 shows
        // as 2.5. Flags 5 set the pitch (0x01) and pan (0x04) bits but not roll (0x02).
        int[][] held = {{0x5B, 250}, {0x5D, 505}, {0x5E, 8050}, {0x61, 100}, {0x25, 0xFF83}, {0x26, 0xFFD8}, {0x67, 5},
                {0x68, 2}, {0x69, 1}};
        for (int[] r : held) {
            gimbal.registers.put(r[0], r[1]);
        }
        StabilizerSettingActivity settings = Robolectric.buildActivity(StabilizerSettingActivity.class).setup().get();
        screen = settings;
        waitFor("the registers", () -> texts(R.id.intensity).equals("Medium"));
        assertEquals("2.5 80 100 -1.25 -0.40 Canon", texts(R.id.dead_zone_pitch, R.id.follow_speed_pitch,
                R.id.smooth_pitch, R.id.fine_pitch, R.id.fine_roll, R.id.camera_manufacturer));
        assertTrue(checked(R.id.switch_pitch) && !checked(R.id.switch_roll) && checked(R.id.switch_pan));

        tapAndWait(R.id.r_dead_zone_pitch);
        ValuePickerPopup picker = ReflectionHelpers.getField(settings, "valuePicker");
        assertTrue(picker.isShowing());
        // The popup's child 1 holds the wheels (whole part, then fraction) and child 2 the confirm
        // button.
        ViewGroup content = (ViewGroup) picker.getContentView(), wheels = (ViewGroup) content.getChildAt(1);
        NumberPicker whole = (NumberPicker) wheels.getChildAt(0);
        assertEquals("2 5", whole.getValue() + " " + ((NumberPicker) wheels.getChildAt(1)).getValue());
        whole.setValue(12);
        content.getChildAt(2).performClick();
        idle();
        // Whole 12 with fraction 5 becomes 12.5, written as 1250; an edited value turns orange and
        // brings up the save icon.
        assertEquals("12.5", texts(R.id.dead_zone_pitch));
        assertEquals(settings.getColor(R.color.orange), ((TextView) settings.findViewById(R.id.dead_zone_pitch)).getCurrentTextColor());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.image_save).getVisibility());
        ((CompoundButton) settings.findViewById(R.id.switch_roll)).setChecked(true);
        // Switching roll on adds bit 0x02 to flags 5, giving 7.
        waitFor("the writes", () -> has(0x5B, 1250) && has(0x67, 7));

        click(R.id.image_save);
        // Saving writes 0xA151 to register 0x05 and hides the save icon again.
        waitFor("the save", () -> has(0x05, 0xA151));
        assertEquals(View.GONE, settings.findViewById(R.id.image_save).getVisibility());

        click(R.id.button_reset);
        dialog(R.string.setting_reset);
        assertEquals("2.0", texts(R.id.dead_zone_pitch));
        assertFalse(checked(R.id.switch_pitch));
        // Reset writes defaults to dead zone, flags, camera and 0x69, but leaves 0x5D and 0x5E as
        // they were. It also counts as an unsaved change, so the save icon returns.
        waitFor("the defaults", () -> has(0x5B, 200) && has(0x67, 0) && has(0x68, 0) && has(0x69, 0));
        assertTrue(has(0x5E, 8050) && has(0x5D, 505));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.image_save).getVisibility());
        // Runs main-looper tasks posted up to two seconds ahead before the disconnect is staged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        gimbal.disconnect();
        waitFor("the disconnect dialog", () -> settings.getString(R.string.ble_disconnected).equals(
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        dialog(R.string.ble_disconnected).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming the disconnect dialog sends the user back to the connect screen.
        assertEquals(ConnectActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // the prompt dismissed with back asks again at the next back press
        SweetAlertDialog dismissed = dialog(R.string.setting_save);
        dismissed.onBackPressed();
        // Half a second of looper time lets the dismissal finish before the next back press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dismissed.isShowing());
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(dialog(R.string.setting_save).isShowing());
        dialog(R.string.setting_save).findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        // Cancel on the save prompt leaves without saving; the screen finishes once 300 ms of
        // looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pickedTextsAreParsedAndRangeChecked() throws InterruptedException {
        screen = Robolectric.buildActivity(StabilizerSettingActivity.class).setup().get();
        waitFor("the registers", () -> texts(R.id.intensity).length() > 0);
        // Posting SELECT_VALUE with a text to the activity's handler stands in for a pick from the
        // popup; the preceding tap chooses which row it applies to.
        Handler handler = ReflectionHelpers.getField(screen, "handler");
        // row, picked text, register, the value it holds after (out of range: unchanged)
        // the picked value, not the float product truncated: "-1.05" is -105 and "4.2" is 420
        Object[][] picks = {{R.id.r_fine_pitch, "-1.05", 0x25, 0xFF97}, {R.id.r_fine_roll, "-5.50", 0x26, 0},
                {R.id.r_dead_zone_pitch, "4.2", 0x5B, 420},
                {R.id.r_dead_zone_roll, "30.5", 0x5C, 0}, {R.id.r_follow_speed_roll, "121", 0x5F, 0},
                {R.id.r_smooth_roll, "49", 0x62, 0}, {R.id.r_smooth_pan, "200", 0x63, 200},
                {R.id.r_control_speed_pan, "100", 0x66, 10000}, {R.id.r_camera_expand, "Sony", 0x68, 3}};
        for (Object[] p : picks) {
            tapAndWait((int) p[0]);
            handler.obtainMessage(MessageType.SELECT_VALUE.ordinal(), p[1]).sendToTarget();
            idle();
        }
        // The camera pick is the last in the table, so its write is awaited before every register
        // is checked.
        waitFor("the last write", () -> has(0x68, 3));
        for (Object[] p : picks) {
            assertEquals((String) p[1], p[3], gimbal.registers.getOrDefault((int) p[2], 0));
        }
        // a pick within a second of the tap is dropped
        click(R.id.r_camera_expand);
        handler.obtainMessage(MessageType.SELECT_VALUE.ordinal(), "Canon").sendToTarget();
        idle();
        // Rejected picks also leave their texts at the zero values they started with.
        assertEquals("-1.05 0.00 4.2 0.0 0 0 200 100 Sony", texts(R.id.fine_pitch, R.id.fine_roll, R.id.dead_zone_pitch,
                R.id.dead_zone_roll, R.id.follow_speed_roll, R.id.smooth_roll, R.id.smooth_pan, R.id.control_speed_pan,
                R.id.camera_manufacturer));
    }

    @Test
    public void switchesSetAndClearTheirOwnBits() {
        // 0x0B holds pitch (0x01), roll (0x02) and the 0x08 bit, with pan (0x04) clear.
        gimbal.registers.put(0x67, 0x0B);
        screen = Robolectric.buildActivity(StabilizerSettingActivity.class).setup().get();
        waitFor("the switches", () -> checked(R.id.switch_roll));
        // the switches set from the register write nothing back
        assertTrue(has(0x67, 0x0B) && !checked(R.id.switch_pan));
        // Each step flips only its own bit and keeps 0x08: pan on gives 0x0F, roll off 0x0D, pitch
        // off 0x0C, pan off 0x08, and roll on 0x0A.
        int[][] steps = {{R.id.switch_pan, 1, 0x0F}, {R.id.switch_roll, 0, 0x0D}, {R.id.switch_pitch, 0, 0x0C},
                {R.id.switch_pan, 0, 0x08}, {R.id.switch_roll, 1, 0x0A}};
        for (int[] s : steps) {
            ((CompoundButton) screen.findViewById(s[0])).setChecked(s[1] == 1);
            waitFor("flags " + s[2], () -> has(0x67, s[2]));
        }
    }

    @Test
    public void calibrationStepsFromIntroToFinish() {
        // turned before starting: the recreated screen shows its intro once
        screen = Robolectric.buildActivity(CalibrationActivity.class).setup().recreate().get();
        idle();
        // A single child means the recreated screen did not add a second intro on top of the
        // restored one.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.content)).getChildCount());
        click(R.id.button_start);
        TextView reading = screen.findViewById(R.id.text_acceleration), axis = screen.findViewById(R.id.text_axis);
        // Starting shows axis 0 at once.
        assertEquals(screen.getString(R.string.calib_axis, 0), axis.getText().toString());
        waitFor("the finish step", () -> screen.findViewById(R.id.button_done) != null);
        // the fragment's views as the run left them: the level reading of the tilt step and the last axis reported
        assertEquals(screen.getString(R.string.calib_acceleration, 0f, 0f, 1f), reading.getText().toString());
        assertEquals(screen.getString(R.string.calib_axis, 5), axis.getText().toString());
        // Finishing writes 41297 (0xA151) to 0x05, the same value the settings save writes.
        assertTrue(has(0x05, 41297));
        click(R.id.button_done);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void calibrationWaitsForTheGimbalAndRereadsAWrongSide() {
        // 0x11 at 0 keeps the calibration waiting for the gimbal.
        gimbal.registers.put(0x11, 0);
        // held on side 2 (x = 1 g) while the app asks for side 0
        gimbal.registers.put(28, 4096);
        gimbal.registers.put(30, 0);
        List<String> events = new CopyOnWriteArrayList<>();
        BluetoothLeService.getInstance().startCalibration(new CalibrationListener() {
            @Override
            public void onAccelerationRead(float x, float y, float z) {
                events.add(x + "," + y + "," + z);
            }

            @Override
            public void onAxisCalibrated(int axisIndex) {
                events.add("axis " + axisIndex);
            }

            @Override
            public void onCalibrationFinished() {
                events.add("finished");
            }
        });
        // Waits for at least 300 ms of uptime, long enough for the calibration to have started if
        // it were not holding back.
        long busy = SystemClock.uptimeMillis() + 300;
        waitFor("a while", () -> SystemClock.uptimeMillis() > busy);
        // Nothing is read or reported, and 0x09 is never written, while 0x11 stays 0.
        assertTrue(events.isEmpty() && !gimbal.registers.containsKey(0x09));

        // Once 0x11 reads 0x4000, readings begin.
        gimbal.registers.put(0x11, 0x4000);
        waitFor("readings", () -> events.size() >= 3);
        // The gimbal stays on the wrong side, so the same (1, 0, 0) reading is reported again and
        // again instead of an axis being marked done.
        assertEquals("[1.0,0.0,0.0, 1.0,0.0,0.0, 1.0,0.0,0.0]", events.subList(0, 3).toString());
        // The low six bits of 0x11 are expected clear while the wrong side is being reread.
        assertEquals(0, gimbal.registers.get(0x11) & 0x3F);
        // Dropping the held x and z readings lets the run go on through the remaining axes.
        gimbal.registers.remove(28);
        gimbal.registers.remove(30);
        waitFor("the finish", () -> events.contains("finished"));
        events.removeIf(e -> e.contains(","));
        // With the readings filtered out, axes 1 to 5 are each reported once, in order, followed
        // by a single finish.
        assertEquals("[axis 1, axis 2, axis 3, axis 4, axis 5, finished]", events.toString());
    }
}
