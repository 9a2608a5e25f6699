// Stand-in for the BLE gimbal, reached through Robolectric's Bluetooth shadows (tests use @Config(shadows = GimbalGatt.class)).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.lanrivel.gimbal.download.CameraMessage;
import com.lanrivel.gimbal.util.Checksum;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Answers each 7-byte command frame with a frame for the same command carrying the register's
 * value, keeps what writes (0x8xxx, 0xCxxx, 0xAxxx) set, walks the six-position calibration, takes
 * firmware over '$<' packets and sends button events. Registers are keyed by their low byte, the
 * stick frames (0x1001-0x1003) by their code; a test may hold the acceleration (28-30) in registers.
 */
public class GimbalStandIn {

    public static final UUID REPLY_CHAR = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int STATUS = 0x11, MODE = 0x09, POWER = 0x07, CALIBRATE = 0x10;

    /** Each connection's gimbal: an earlier test's services keep writing to their own. */
    private static final Map<BluetoothGatt, GimbalStandIn> connections = new HashMap<>();

    public final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    /** Every command frame received, in order: its full parameter and its value. */
    public final List<int[]> commands = new CopyOnWriteArrayList<>();
    /** The firmware blocks the gimbal holds: chunk size, chunk count, id and kind of each. */
    public final int[][] blocks;
    public final byte[][] flash;
    private final String address, name, model, version;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic reply, button;
    private final ByteArrayOutputStream firmwareBuffer = new ByteArrayOutputStream();
    private boolean measured;
    /** The company id in the advertisement's manufacturer data. */
    public int companyId = 0x0509;

    public GimbalStandIn(String address, String name, String model, String version, int[][] blocks) {
        this.address = address;
        this.name = name;
        this.model = model;
        this.version = version;
        this.blocks = blocks;
        this.flash = new byte[blocks.length][];
        registers.put(STATUS, 0x4000);
        registers.put(POWER, 1);
        registers.put(0x02, switch (model) {
            case "Smooth" -> 0x220;
            case "Rider-M" -> 0x400;
            case "Crane-M" -> 0x510;
            case "Shining" -> 0x1000;
            default -> 0x500;
        });
    }

    static synchronized GimbalStandIn of(BluetoothGatt gatt) {
        return connections.get(gatt);
    }

    /** Makes the gimbal known to the adapter and puts its advertisement into the scanner's results. */
    public BluetoothDevice advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x08);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(new byte[]{5, (byte) 0xFF, (byte) companyId, (byte) (companyId >> 8), 0, 0, 0}, 0, 7);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
        return device;
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        synchronized (GimbalStandIn.class) {
            connections.put(gatt, this);
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService info = new BluetoothGattService(CameraMessage.readServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(CameraMessage.manufacturerCharUuid, "ExampleVendor"));
        info.addCharacteristic(readable(CameraMessage.modelCharUuid, model));
        info.addCharacteristic(readable(CameraMessage.versionCharUuid, version));
        BluetoothGattService commands = new BluetoothGattService(CameraMessage.writeServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        commands.addCharacteristic(new BluetoothGattCharacteristic(CameraMessage.writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        reply = notifying(REPLY_CHAR);
        button = notifying(CameraMessage.notifyCharUuid);
        commands.addCharacteristic(reply);
        commands.addCharacteristic(button);
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(commands);
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Sends a button event (0x36 button, 0x37/0x38 slider down/up, 0x00 released). */
    public void pressButton(int code) {
        button.setValue(new byte[]{(byte) 0xC0, 0x20, 0, (byte) code});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
    }

    public void disconnect() {
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    synchronized void onWrite(byte[] data) {
        if (firmwareBuffer.size() > 0 || (data.length >= 2 && data[0] == '$' && data[1] == '<')) {
            firmwareBuffer.write(data, 0, data.length);
            byte[] buffered = firmwareBuffer.toByteArray();
            int length = buffered.length >= 4 ? (buffered[2] & 0xFF) | (buffered[3] & 0xFF) << 8 : Integer.MAX_VALUE - 6;
            if (buffered.length >= length + 6) {
                firmwareBuffer.reset();
                byte[] payload = new byte[length];
                System.arraycopy(buffered, 4, payload, 0, length);
                int checksum = (buffered[length + 4] & 0xFF) | (buffered[length + 5] & 0xFF) << 8;
                onFirmwarePacket(payload, checksum == Checksum.calculate(payload));
            }
            return;
        }
        for (int i = 0; i + 7 <= data.length; i += 7) {
            byte[] frame = new byte[5];
            System.arraycopy(data, i, frame, 0, 5);
            if (((data[i + 5] & 0xFF) << 8 | (data[i + 6] & 0xFF)) == Checksum.calculate(frame)) {
                onCommand((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF), (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF));
            }
        }
    }

    private void onCommand(int param, int value) {
        commands.add(new int[]{param, value});
        int register = param & 0xFF;
        if ((param & 0xFF00) == 0x0100) {
            value = read(register);
        } else if ((param & 0x8000) != 0) {
            write(param, register, value);
        } else if ((param & 0xF000) == 0x1000) {
            registers.put(param, value);
        }
        byte[] frame = {0x06, (byte) (param >> 8), (byte) param, (byte) (value >> 8), (byte) value};
        int checksum = Checksum.calculate(frame);
        send(new byte[]{frame[0], frame[1], frame[2], frame[3], frame[4], (byte) (checksum >> 8), (byte) checksum});
    }

    private int read(int register) {
        int recorded = Integer.bitCount(registers.get(STATUS) & 0x3F);
        if (register >= 28 && register <= 30) {
            // the acceleration of the position the user has turned the gimbal to, in 1/4096 g
            measured = true;
            float[] position = recorded < 6 ? CameraMessage.calibrationTable[recorded] : new float[]{0f, 0f, 1f};
            return registers.getOrDefault(register, (int) (position[register - 28] * 4096) & 0xFFFF);
        }
        return registers.getOrDefault(register, 0);
    }

    private void write(int param, int register, int value) {
        if (param == 0xC103 || param == 0xC104) {
            registers.put(POWER, param == 0xC103 ? 1 : 0);
        }
        if (param == 0x8100 + CALIBRATE) {
            int status = registers.get(STATUS);
            if (value == 7) {
                status |= 0x40;
            } else if (measured) {
                status |= 1 << value;
            } else {
                status &= 0xFF00 & ~0x0100;
            }
            measured = false;
            registers.put(STATUS, status);
        }
        registers.put(register, value);
    }

    private void onFirmwarePacket(byte[] payload, boolean intact) {
        int index = (payload[0] & 0xF0) >> 4, type = payload[0] & 0x0F;
        if (type == 1 && index >= 1 && index <= blocks.length) {
            int[] block = blocks[index - 1];
            byte[] info = new byte[16];
            info[0] = payload[0];
            putUint16(info, 6, block[0]);
            putUint16(info, 8, block[1]);
            putUint16(info, 12, block[2]);
            putUint16(info, 14, block[3]);
            sendFirmware(info);
        } else if (type == 4) {
            sendFirmware(new byte[]{payload[0], 0, 0, 0});
        } else if (type == 3 && index >= 1 && index <= blocks.length) {
            int size = (payload[2] & 0xFF) | (payload[3] & 0xFF) << 8 | (payload[4] & 0xFF) << 16 | (payload[5] & 0xFF) << 24;
            if (flash[index - 1] == null || flash[index - 1].length != size) {
                flash[index - 1] = new byte[size];
            }
            byte[] answer = {payload[0], 0, 0, 0};
            putUint16(answer, 2, Checksum.calculate(flash[index - 1]));
            sendFirmware(answer);
        } else if (type == 2 && index >= 1 && index <= blocks.length) {
            int offset = (payload[2] & 0xFF) | (payload[3] & 0xFF) << 8;
            if (intact) {
                System.arraycopy(payload, 4, flash[index - 1], offset * blocks[index - 1][0], payload.length - 4);
            }
            sendFirmware(new byte[]{payload[0], (byte) (intact ? 0 : 1), 0, 0});
        }
    }

    private static void putUint16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    private void sendFirmware(byte[] payload) {
        int checksum = Checksum.calculate(payload);
        byte[] packet = new byte[payload.length + 6];
        packet[0] = '$';
        packet[1] = '>';
        putUint16(packet, 2, payload.length);
        System.arraycopy(payload, 0, packet, 4, payload.length);
        putUint16(packet, payload.length + 4, checksum);
        // the reply comes as a notification after the write, not within it
        new Handler(Looper.getMainLooper()).post(() -> send(packet));
    }

    private void send(byte[] data) {
        reply.setValue(data);
        // This stub notifies the app's callback whether or not the app has written the 0x2902
        // descriptor to enable notifications, unlike a BLE peripheral, which sends notifications
        // only after that descriptor is set.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reply);
    }
}
