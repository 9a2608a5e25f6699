package com.lanrivel.gimbal.activity;

import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.TestHost;
import com.lanrivel.gimbal.update.ScanListener;

import java.util.Map;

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
public class ConnectScreenTest {

    /**
     * Two gimbal addresses: the connect test joins CRANE first and then switches to RIDER.
     */
    private static final String CRANE = "00:11:22:33:44:55", RIDER = "00:11:22:33:44:66";

    /**
     * Each adapter item is a map from column keys ("ItemAddr", "ItemName", "ItemState",
     * "ItemStrength") to that row's value; the cast is unchecked because the adapter hands items
     * back as Object.
     */
    @SuppressWarnings("unchecked")
    private static Object cell(ListView list, int position, String key) {
        return ((Map<String, Object>) list.getAdapter().getItem(position)).get(key);
    }

    /**
     * Finds a row by address rather than position, since rows are ranked by signal and move when a
     * rescan adds devices; a missing address fails the test with that address in the message.
     */
    private static int rowOf(ListView list, String address) {
        for (int i = 0; i < list.getCount(); i++) {
            if (address.equals(cell(list, i, "ItemAddr"))) {
                return i;
            }
        }
        throw new AssertionError(address + " not listed");
    }

    /**
     * Each call builds a new activity, so its scan starts afresh; the wait ends only when exactly
     * `rows` devices are listed, not merely at least that many.
     */
    private static ConnectActivity scanned(int rows) {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_disconnected);
        waitFor("the scan", () -> list.getCount() == rows);
        return activity;
    }

    @Test
    public void tapsConnectSwitchAndDisconnectRefreshRescansAndTheSwitchTurnsBluetoothOff() {
        // Coarse location is granted here so the scan can run without the permission prompt that
        // the last test exercises.
        TestHost.startServices(Manifest.permission.ACCESS_COARSE_LOCATION);
        // CRANE advertises at -50 and RIDER at -90, so CRANE's row ranks above RIDER's.
        new GimbalStandIn(CRANE, "Crane-2", "Crane", "1.0", TestHost.BLOCKS).advertise(-50);
        new GimbalStandIn(RIDER, "Rider-M 1", "Rider-M", "1.0", TestHost.BLOCKS).advertise(-90);
        BluetoothLeService service = BluetoothLeService.getInstance();

        ConnectActivity first = scanned(2);
        ListView list = first.findViewById(R.id.list_disconnected);
        // The device advertised as "Rider-M 1" is expected to be listed as "EVO-SS 1", so the
        // shown name is not simply the advertised one.
        assertEquals("EVO-SS 1", cell(list, rowOf(list, RIDER), "ItemName"));
        list.performItemClick(null, rowOf(list, CRANE), 0);
        // Tapping an unconnected row starts a connection, and the screen closes once it succeeds.
        waitFor("the connection", first::isFinishing);

        ConnectActivity second = scanned(2);
        ListView rows = second.findViewById(R.id.list_disconnected);
        // The reopened screen marks the already joined gimbal with the connected state text.
        assertEquals(second.getString(R.string.connect_connected), cell(rows, rowOf(rows, CRANE), "ItemState"));
        new GimbalStandIn("00:11:22:33:44:77", "Crane-M 3", "Crane-M", "1.0", TestHost.BLOCKS).advertise(-70);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                second.findViewById(R.id.refresh), "mListener")).onRefresh();
        // The rescan must pick up the Crane-M advertised after the second screen's first scan,
        // raising the list from two rows to three.
        waitFor("the rescan", () -> rows.getCount() == 3);
        rows.performItemClick(null, rowOf(rows, RIDER), 0);
        // Bluetooth reported on within the switch's 500 ms empties the list; the tapped gimbal is still the one joined
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Tapping RIDER while CRANE is joined is a switch: the wait ends only when the service's
        // connected device is RIDER and the screen is closing.
        waitFor("the switch", () -> second.isFinishing() && service.isConnected()
                && RIDER.equals(service.getConnectedDevice().getAddress()));

        ConnectActivity third = scanned(3);
        ListView last = third.findViewById(R.id.list_disconnected);
        // Tapping the row of the gimbal already joined disconnects it instead of switching.
        last.performItemClick(null, rowOf(last, RIDER), 0);
        waitFor("the disconnection", () -> !service.isConnected());
        // A row whose gimbal is not joined has an empty state text.
        assertEquals("", cell(last, rowOf(last, RIDER), "ItemState"));

        // A bare ACTION_UP on the switch button is enough to turn the adapter off at once; the
        // label change waits for the broadcast that follows.
        third.findViewById(R.id.button_switch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor("the switch label", () -> third.getString(R.string.connect_state_off)
                .equals(((TextView) third.findViewById(R.id.bluetooth_state)).getText().toString()));
        // Once Bluetooth is reported off, the list is emptied.
        assertEquals(0, last.getCount());
    }

    @Test
    public void advertisementsAreKeptByNameOrCompanyIdAndRankedByRssi() {
        TestHost.startServices(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Lamp advertises at -40, the strongest signal here, yet it is left out because its
        // company id is changed; Tripod, with the default id, is kept under its advertised name.
        GimbalStandIn other = new GimbalStandIn("00:11:22:33:44:01", "Lamp", "Lamp", "1.0", TestHost.BLOCKS);
        other.companyId = 0x0102;
        other.advertise(-40);
        new GimbalStandIn("00:11:22:33:44:02", "Tripod", "Crane", "1.0", TestHost.BLOCKS).advertise(-60);
        ConnectActivity activity = scanned(1);
        ListView list = activity.findViewById(R.id.list_disconnected);
        assertEquals("Tripod", cell(list, 0, "ItemName"));
        // -60 dBm maps to the strongest icon.
        assertEquals(R.mipmap.listview_strength4, cell(list, 0, "ItemStrength"));

        // Scan results are fed straight into the service's listener, skipping advertisements, so
        // exact RSSI values can be placed on both sides of each icon threshold.
        ScanListener listener = ReflectionHelpers.getField(BluetoothLeService.getInstance(), "scanListener");
        int[] rssi = {-61, -70, -71, -80, -81};
        int[] icons = {R.mipmap.listview_strength3, R.mipmap.listview_strength3, R.mipmap.listview_strength2,
                R.mipmap.listview_strength2, R.mipmap.listview_strength1};
        for (int i = 0; i < rssi.length; i++) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:45:0" + i);
            listener.onDeviceFound(device, rssi[i]);
            // Each device is reported twice; the row count below shows duplicates are merged, not
            // listed again.
            listener.onDeviceFound(device, rssi[i]);
        }
        // Six rows: Tripod plus the five devices fed in, none of them doubled.
        waitFor("the rows", () -> list.getCount() == 6);
        for (int i = 0; i < rssi.length; i++) {
            // Rows are ranked by RSSI, strongest first, so device i sits at row i + 1 below
            // Tripod. The icon steps down past -60, -70 and -80: -61 and -70 get icon 3, -71 and
            // -80 icon 2, -81 icon 1.
            assertEquals("rssi " + rssi[i], icons[i], cell(list, i + 1, "ItemStrength"));
        }
    }

    @Test
    public void permissionPromptsExplainAndADeniedHomeScreenCloses() {
        // No permission is granted, so both screens below must ask.
        TestHost.startServices();
        // With the rationale flag set, the connect screen explains itself in a dialog before
        // requesting location.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(connect).getLastRequestedPermission().requestedPermissions[0]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen makes its own request, with request code 2.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(main.isFinishing());
        // A grant (0) for storage but a denial (-1) for phone state is enough to close the home
        // screen.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE}, new int[]{0, -1});
        assertTrue(main.isFinishing());
    }
}
