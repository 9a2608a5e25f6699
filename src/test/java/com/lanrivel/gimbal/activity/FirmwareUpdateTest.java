package com.lanrivel.gimbal.activity;

import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.TestHost;
import com.lanrivel.gimbal.util.Checksum;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GimbalGatt;
import standin.GimbalStandIn;
import standin.VendorServerStandIn;

/** The firmware screen: versions from the server, the download and the transfer to the gimbal stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GimbalGatt.class)
public class FirmwareUpdateTest {

    /**
     * The image path carries the version served in the list below: 123 becomes "V1.23".
     */
    private static final String ADDRESS = "00:11:22:33:44:55", PTZ = "App/Crane/Crane_Firmware_V1.23.ptz";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VendorServerStandIn server;
    private GimbalStandIn gimbal;
    // 16-byte chunks: the first block's last packet (a 10-byte chunk) is 20 bytes, the others 26
    private final byte[][] data = {bytes(42, 1), bytes(32, 7)};

    @Before
    public void setUp() throws IOException {
        // The server answers from files under the temporary folder, so each test serves only what
        // it writes there.
        server = VendorServerStandIn.start(folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        TestHost.startServices();
        gimbal = new GimbalStandIn(ADDRESS, "Crane-2", "Crane", "1.0", TestHost.BLOCKS);
        gimbal.advertise(-50);
    }

    @After
    public void tearDown() {
        // The proxy settings are system-wide, so they are cleared before the server stops;
        // otherwise later tests in the same JVM would be sent to a dead port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * A fixed byte pattern, seed + 13·i cut to a byte: bytes(4, 7) is 7, 20, 33, 46.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + i * 13);
        }
        return b;
    }

    private void serve(String path, byte[] body) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates the nested folders of paths such as "App/Crane/…" before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    /** A .ptz of these blocks, each with its {mode id, delay id}. */
    private static byte[] ptz(int[][] ids, byte[]... blocks) {
        // Layout: a 4-byte block count, then a 20-byte header per block, then the blocks back to
        // back. For the 42- and 32-byte blocks the headers take 4 + 40 = 44 bytes, so the blocks
        // start at offsets 44 and 86 and the image is 118 bytes.
        int offset = 4 + 20 * blocks.length, size = offset;
        for (byte[] block : blocks) {
            size += block.length;
        }
        // Every field is a little-endian int, starting with the count.
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(blocks.length);
        for (int i = 0; i < blocks.length; i++) {
            // Each header holds mode id, length, checksum, delay id and offset, in that order; the
            // checksum uses the same `Checksum` class that the app uses.
            out.putInt(ids[i][0]).putInt(blocks[i].length).putInt(Checksum.calculate(blocks[i])).putInt(ids[i][1]).putInt(offset);
            offset += blocks[i].length;
        }
        for (byte[] block : blocks) {
            out.put(block);
        }
        return out.array();
    }

    private UpdateActivity connectedScreen() throws IOException {
        // The list holds entries for two models; the connected gimbal advertises as a Crane, and
        // its 123 entry is the one expected on screen.
        serve("App/ModelUpdate.json", ("[{\"device\":\"Rider-M\",\"version\":130,\"date\":\"2024-01-01\"},"
                + "{\"device\":\"Crane\",\"version\":123,\"date\":\"2024-05-01\"}]").getBytes(StandardCharsets.UTF_8));
        serve("App/Crane/changelog-en.txt", "steadier pan".getBytes(StandardCharsets.UTF_8));
        // Connecting before the screen is built makes it take the connected path and fetch
        // versions straight away.
        BluetoothLeService.getInstance().connect(ADDRESS, 0);
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The changelog is the text the wait checks, so the version list has also been loaded by
        // the time it returns.
        waitFor("the versions", () -> text(screen, R.id.text_fw_log).equals("steadier pan"));
        return screen;
    }

    private static String text(UpdateActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void start(UpdateActivity screen, int result) {
        screen.findViewById(R.id.button_start).performClick();
        // The expected result string is also the wait's label, so a timeout names the outcome that
        // never came.
        waitFor(screen.getString(result), () -> text(screen, R.id.text_update_state).equals(screen.getString(result)));
    }

    @Test
    public void startDownloadsTheFirmwareAndFlashesItsBlocks() throws IOException {
        serve(PTZ, ptz(new int[][]{{0x21, 1}, {0x22, 2}}, data));
        UpdateActivity screen = connectedScreen();
        assertEquals("Crane Firmware V1.23", text(screen, R.id.text_fw_version));
        // The not-connected tip stays hidden on a connected screen.
        assertEquals(View.GONE, screen.findViewById(R.id.text_fw_tip).getVisibility());
        start(screen, R.string.fw_update_finished);
        // Each flashed block must arrive at the gimbal intact and in table order.
        assertArrayEquals(data, gimbal.flash);
    }

    @Test
    public void startShowsDownloadFailureAndBlockTablesThatDoNotMatch() throws IOException {
        UpdateActivity screen = connectedScreen();
        // Nothing is served at the image path yet, so the download fails.
        start(screen, R.string.fw_download_failed);
        // A table with only the first block does not match the gimbal.
        serve(PTZ, ptz(new int[][]{{0x21, 1}}, data[0]));
        start(screen, R.string.fw_update_no_match);
        // This table differs from the passing one only in the second mode id, 0x23 instead of
        // 0x22, and is still rejected.
        serve(PTZ, ptz(new int[][]{{0x21, 1}, {0x23, 2}}, data));
        start(screen, R.string.fw_update_no_match);
    }

    @Test
    public void screenShowsTipsWhenNotConnectedAndLoadingUntilTheVersionsArrive() {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // With no gimbal connected the screen shows the tip, no loading indicator, and a disabled
        // start button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_fw_tip).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linear_loading).getVisibility());
        assertFalse(screen.findViewById(R.id.button_start).isEnabled());
        BluetoothLeService.getInstance().connect(ADDRESS, 0);
        waitFor("the connection", BluetoothLeService.getInstance()::isConnected);
        // A new screen is built after connecting. No version list is served in this test, so the
        // screen stays in the loading state with start disabled.
        screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_loading).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.text_fw_tip).getVisibility());
        assertFalse(screen.findViewById(R.id.button_start).isEnabled());
    }
}
