package com.lanrivel.gimbal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the Android host does for the app in these tests: services, permissions, waiting. */
public final class TestHost {

    public static final int[][] BLOCKS = {{16, 8, 1, 0x21}, {16, 8, 2, 0x22}};

    private TestHost() {
    }

    /** Creates the services that MyApplicationLike binds, as Android would on bindService. */
    public static void startServices(String... grantedPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.setupService(NetworkService.class);
        Robolectric.setupService(BluetoothLeService.class);
    }

    /** The timer threads alive now. */
    public static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return timers;
    }

    /**
     * Runs the main looper, its clock 10 ms ahead each turn, until the condition holds; the BLE
     * timers and HTTP calls run on their own threads.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
