/*
 * Exercises the Wi-Fi camera flow under Robolectric. DeviceDiscoveryActivity lists DIRECT-
 * networks from the shadow WifiManager and joins one by password, saved entry or QR code. Once on
 * the camera's network, it finds a WifiCameraStandIn and opens SampleCameraActivity, which must
 * take a picture. Scan and network changes are fed in as shadow settings and broadcasts, with the
 * main looper idled so receivers run before the assertions.
 */
package com.lanrivel.gimbal.sonycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrivel.gimbal.MyApplicationLike;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.TestHost;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.WifiCameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {

    private WifiCameraStandIn camera;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        camera = new WifiCameraStandIn();
        System.setProperty("gimbal.ssdp.host", "127.0.0.1");
        System.setProperty("gimbal.ssdp.port", String.valueOf(camera.getSsdpPort()));
        wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // mTargetDevice is static, so it is cleared here; otherwise a device left by an earlier
        // test could satisfy the assertions made on it.
        MyApplicationLike.mTargetDevice = null;
    }

    @After
    public void tearDown() {
        camera.close();
    }

    @Test
    public void discoveryJoinsCameraNetworkAndCameraScreenTakesPicture() throws Exception {
        // Wi-Fi starts off so that the next assertion checks discovery turning it on; this first
        // scan holds a duplicate DIRECT-cam and a network not named DIRECT-.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(scan("DIRECT-cam", "Home", "DIRECT-cam"));
        DeviceDiscoveryActivity discovery = Robolectric.setupActivity(DeviceDiscoveryActivity.class);
        assertTrue(wifi.isWifiEnabled());
        // The enabled broadcast and the later scan are handled only when the main looper is idled,
        // which is why each is followed by idle().
        discovery.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(wifi).setScanResults(scan("DIRECT-other", "DIRECT-cam"));
        wifi.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = discovery.findViewById(R.id.list_wifi);
        // After the second scan the list has two entries with DIRECT-other at position 1, so
        // position 0, clicked next, is the network the join assertions expect to be DIRECT-cam.
        assertEquals(2, list.getCount());
        assertEquals("DIRECT-other", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.R.id.title);
        assertTrue(title != null && title.isShown() && title.getText().toString().equals(discovery.getString(R.string.wifi_title)));
        ((EditText) dialog.findViewById(R.id.edit_passwd)).setText("secret");
        dialog.findViewById(R.id.wifiDialogCertain).performClick();
        // WifiConfiguration keeps SSID and key wrapped in double quotes, hence the quoted expected
        // strings; get(0) assumes the join added the only configured network.
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DIRECT-cam\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(joined.networkId));

        // The connected Wi-Fi broadcast is what moves discovery on to the camera screen, whose
        // intent awaitStarted waits for.
        discovery.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        Intent next = awaitStarted(discovery);
        assertEquals(SampleCameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WifiCameraStandIn.FRIENDLY_NAME, MyApplicationLike.mTargetDevice.getFriendlyName());

        ActivityController<SampleCameraActivity> controller = Robolectric.buildActivity(SampleCameraActivity.class, next).setup();
        SampleCameraActivity screen = controller.get();
        TextView status = screen.findViewById(R.id.text_camera_status);
        TestHost.waitFor("the camera", () -> "IDLE".equals(status.getText().toString()) && screen.findViewById(R.id.button_take_picture).isEnabled());
        assertTrue(MyApplicationLike.mSupportedApiSet.contains("actTakePicture"));
        screen.findViewById(R.id.button_take_picture).performClick();
        // The toast carries the picture's URL: fetching it must give a JPEG content type, and the
        // status must have returned to IDLE.
        TestHost.waitFor("the camera", () -> ShadowToast.getTextOfLatestToast() != null && "IDLE".equals(status.getText().toString()));
        assertEquals("image/jpeg", new URL(ShadowToast.getTextOfLatestToast()).openConnection().getContentType());
        controller.pause().stop().destroy();
    }

    @Test
    public void tapOnSavedNetworkEnablesItWithoutAskingPassword() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"DIRECT-cam\"";
        // The network is saved before discovery starts, so tapping it must enable that saved id
        // and open no password dialog.
        int id = wifi.addNetwork(saved);
        shadowOf(wifi).setScanResults(scan("DIRECT-cam"));
        DeviceDiscoveryActivity discovery = Robolectric.setupActivity(DeviceDiscoveryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) discovery.findViewById(R.id.list_wifi)).performItemClick(0);
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void qrCodeFieldsMakeTheNetworkItJoins() {
        DeviceDiscoveryActivity discovery = Robolectric.setupActivity(DeviceDiscoveryActivity.class);
        discovery.findViewById(R.id.bt_qrc).performClick();
        ShadowActivity shadow = shadowOf(discovery);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());

        // A result of type 2 must add no network. For type 1, the fields of
        // W01:S:cam;P:secret;C:1234; combine as follows: S cam gains a DIRECT- prefix and C is
        // appended after a colon, giving DIRECT-cam:1234, while P becomes the key.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result_type", 1)
                .putExtra("result_string", "W01:S:cam;P:secret;C:1234;"));
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DIRECT-cam:1234\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(joined.networkId));
    }

    @Test
    public void searchFindsCameraOnJoinedNetwork() throws Exception {
        // The phone already reports DIRECT-cam as its connection, so discovery must find the
        // camera and start its screen with no tap or broadcast.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DIRECT-cam");
        shadowOf(wifi).setConnectionInfo(info);
        DeviceDiscoveryActivity discovery = Robolectric.setupActivity(DeviceDiscoveryActivity.class);
        assertEquals(SampleCameraActivity.class.getName(), awaitStarted(discovery).getComponent().getClassName());
        assertTrue(MyApplicationLike.mTargetDevice.getActionListUrl("camera").startsWith("http://127.0.0.1:"));
    }

    private static List<ScanResult> scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        return results;
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in a
        // one-element array rather than fetching it again after the wait.
        Intent[] next = new Intent[1];
        TestHost.waitFor("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
