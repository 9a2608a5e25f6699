/*
 * Exercises BluetoothLeService's protocol under Robolectric with the GimbalGatt shadow: frame
 * bytes and checksum, matching of notified replies to queued commands, timer shutdown on destroy,
 * button codes turned into ButtonEvents, and the power value shown on MainActivity's ring per
 * model. Replies are built by reply() and pushed straight into the service's private GATT
 * callback, or come from a GimbalStandIn after a real connect. Private state (gattCallback,
 * commandQueue, rawDataListener, modelName, a view's progress) is read and written through
 * ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.lanrivel.gimbal;

import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;

import com.lanrivel.gimbal.activity.MainActivity;
import com.lanrivel.gimbal.model.GimbalCommand;
import com.lanrivel.gimbal.update.BleDataListener;
import com.lanrivel.gimbal.update.ButtonEventListener;
import com.lanrivel.gimbal.util.Checksum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.GimbalGatt;
import standin.GimbalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GimbalGatt.class)
public class GimbalProtocolTest {

    /**
     * Builds a 7-byte frame for the register and value, cloning it before the edit so the flip
     * touches only this copy. When intact is false, the lowest bit of the last byte is flipped, so
     * the frame's checksum no longer matches its contents.
     */
    private static byte[] reply(int param, int value, boolean intact) {
        byte[] frame = new GimbalCommand(0, param, value).toBytes().clone();
        frame[6] ^= intact ? 0 : 1;
        return frame;
    }

    @Test
    public void framesCarryTheCrc16OfTheirPayloadAndRepliesMatchQueuedCommandsByRegister() {
        // "123456789" is the usual CRC check input, and 0x31C3 is the check value of the
        // CRC-16/XMODEM variant, which fixes the algorithm Checksum must keep.
        assertEquals(0x31C3, Checksum.calculate("123456789".getBytes()));
        // The value 2 appears big-endian as 0, 2, and the last two bytes carry the checksum.
        assertArrayEquals(new byte[]{6, (byte) 0x81, 0x27, 0, 2, 0x45, 0x1D},
                new GimbalCommand(1, 0x8027, 2).toBytes());

        Set<Thread> before = TestHost.timers();
        TestHost.startServices();
        Set<Thread> timers = TestHost.timers();
        timers.removeAll(before);
        BluetoothLeService service = BluetoothLeService.getInstance();
        List<Integer> received = new ArrayList<>();
        // Records the 16-bit register read big-endian from bytes 1 and 2, masked with 0xFF because
        // Java bytes are signed.
        service.setRawDataListener(data -> received.add((data[1] & 0xFF) << 8 | (data[2] & 0xFF)));
        service.enqueueCommand(1, 0x22, 0);
        service.enqueueCommand(1, 0x23, 0);
        // A null gatt is passed to the callback, so the path from notification to listener must
        // not use it.
        BluetoothGattCallback callback = ReflectionHelpers.getField(service, "gattCallback");
        BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(GimbalStandIn.REPLY_CHAR, 0, 0);
        // In order: a corrupted 0x0123 is dropped, an intact 0x0199 with no queued command is
        // dropped, then 0x0123 and 0x0122 are delivered. They arrive in reply order rather than
        // queue order, which shows replies are matched by register.
        for (byte[] frame : new byte[][]{reply(0x0123, 5, false), reply(0x0199, 5, true), reply(0x0123, 5, true),
                reply(0x0122, 7, true)}) {
            replies.setValue(frame);
            callback.onCharacteristicChanged((BluetoothGatt) null, replies);
        }
        assertEquals(List.of(0x0123, 0x0122), received);
        // one notification holding the last queued command's reply and a stray reply after it
        service.enqueueCommand(1, 0x24, 0);
        // Two frames are joined into one 14-byte value: 0x0124 answers the queued 0x24, and 0x0125
        // matches nothing, so only 0x0124 is added.
        byte[] both = Arrays.copyOf(reply(0x0124, 1, true), 14);
        System.arraycopy(reply(0x0125, 1, true), 0, both, 7, 7);
        replies.setValue(both);
        callback.onCharacteristicChanged((BluetoothGatt) null, replies);
        assertEquals(List.of(0x0123, 0x0122, 0x0124), received);
        // All three queued commands were removed as they were answered.
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(service, "commandQueue")).size());

        // unbound, the service stops its timers
        assertEquals(3, timers.size());
        service.onDestroy();
        // The threads end asynchronously after onDestroy, so the test polls until none of the
        // three is alive.
        waitFor("the service's timers to stop", () -> timers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void powerRingScalesPerModelAndButtonsBecomeEvents() {
        TestHost.startServices();
        GimbalStandIn gimbal = new GimbalStandIn("00:11:22:33:44:55", "Crane-2", "Crane", "1.0", TestHost.BLOCKS);
        gimbal.advertise(-50);
        BluetoothLeService service = BluetoothLeService.getInstance();
        service.connect("00:11:22:33:44:55", 0);
        waitFor("the connection", () -> "Crane".equals(service.getModelName()));
        List<ButtonEventListener.ButtonEvent> events = new ArrayList<>();
        service.setKeyListener(events::add);
        // Traced by the assertion below: 0x36 gives BUTTON, 0x37 gives SLIDER_DOWN, 0x58 gives
        // SLIDER_UP_3S and 0x00 gives NONE, one event per press.
        for (int code : new int[]{0x36, 0x37, 0x58, 0x00}) {
            gimbal.pressButton(code);
        }
        assertEquals(List.of(ButtonEventListener.ButtonEvent.BUTTON, ButtonEventListener.ButtonEvent.SLIDER_DOWN,
                ButtonEventListener.ButtonEvent.SLIDER_UP_3S, ButtonEventListener.ButtonEvent.NONE), events);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the listener in place once MainActivity is set up; feeding it directly lets
        // modelName be swapped without reconnecting, so only the scaling changes between rows.
        BleDataListener home = ReflectionHelpers.getField(service, "rawDataListener");
        // Each row pairs a model, a 0x0106 value and the expected ring. Smooth 200 and Crane-M 400
        // both give 50, Shining 1000 gives 62 and 3200 gives 100, and the unlisted model "Other"
        // gives 0.
        String[] models = {"Smooth", "Crane-M", "Shining", "Shining", "Other"};
        int[] values = {200, 400, 1000, 3200, 400};
        int[] rings = {50, 50, 62, 100, 0};
        for (int i = 0; i < models.length; i++) {
            ReflectionHelpers.setField(service, "modelName", models[i]);
            home.onDataReceived(reply(0x0106, values[i], true));
            assertEquals(models[i], rings[i], (int) ReflectionHelpers.getField(main.findViewById(R.id.progress_power), "progress"));
        }
    }

    @Test
    public void eachGimbalIsNamedByItsModelIdAndItsPowerReadOnItsScale() {
        TestHost.startServices();
        BluetoothLeService service = BluetoothLeService.getInstance();
        String[] models = {"Smooth", "Shining"};
        int[] rings = {50, 12};
        for (int i = 0; i < models.length; i++) {
            String address = "00:11:22:33:44:6" + i;
            // The advertised name carries a "-2" suffix, while getModelName must return the bare
            // model, so the name comes from the model-id reply and not from the advertisement.
            GimbalStandIn gimbal = new GimbalStandIn(address, models[i] + "-2", models[i], "1.0", TestHost.BLOCKS);
            // Register 0x06 holds 200 on each gimbal, which gives 50 on Smooth's scale and 12 on
            // Shining's.
            gimbal.registers.put(0x06, 200);
            gimbal.advertise(-50);
            service.connect(address, 0);
            // the status request follows the model id's, so its arrival means the id was answered
            waitFor("the model id", () -> gimbal.commands.stream().anyMatch(c -> c[0] == 0x0104));
            View ring = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.progress_power);
            // A fresh MainActivity is built for each gimbal, and the test polls until the power
            // reply has moved its ring off zero.
            waitFor("the power", () -> (int) ReflectionHelpers.getField(ring, "progress") > 0);
            assertEquals(models[i], service.getModelName());
            assertEquals(models[i], rings[i], (int) ReflectionHelpers.getField(ring, "progress"));
            // The test disconnects and waits, so the next connect starts from a disconnected
            // service.
            gimbal.disconnect();
            waitFor("the disconnection", () -> !service.isConnected());
        }
    }
}
