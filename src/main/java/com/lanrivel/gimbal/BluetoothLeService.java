/*
 * Runs a bound Android service that finds supported gimbals through Bluetooth LE scanning and
 * classic discovery, connects over GATT, and then talks to the device in three ways: 7-byte
 * commands matched to 7-byte replies, a framed firmware transfer, and an OTA mode in which
 * notifications and write results are passed to otaHelper. After connecting, notification
 * descriptors are written one at a time, then the manufacturer, model and version characteristics
 * are read in that order before onConnected fires. Three timers started in onCreate, plus one
 * timer per firmware transfer, all poll the shared mode and connectionState fields, so changing
 * either field switches which task writes to the device. Notification bytes collect in
 * receiveBuffer and are parsed by processCommandBuffer or processFirmwareBuffer depending on mode,
 * and each parsed reply advances the calibration, speed-test or transfer state machine by one
 * step.
 */
package com.lanrivel.gimbal;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.b.a.c;
import com.lanrivel.gimbal.download.CameraMessage;
import com.lanrivel.gimbal.util.Checksum;
import com.lanrivel.gimbal.model.GimbalCommand;
import com.lanrivel.gimbal.model.Pose;
import com.lanrivel.gimbal.model.Settings;
import com.lanrivel.gimbal.update.BleDataListener;
import com.lanrivel.gimbal.update.BleStateListener;
import com.lanrivel.gimbal.update.ButtonEventListener;
import com.lanrivel.gimbal.update.CalibrationListener;
import com.lanrivel.gimbal.update.OtaListener;
import com.lanrivel.gimbal.update.RssiListener;
import com.lanrivel.gimbal.update.ScanListener;
import com.lanrivel.gimbal.update.UpdateListener2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One service object serves all clients: it is published through the static instance field, and
 * the timers, GATT callbacks and broadcast receiver below all read and write the same fields from
 * their own threads.
 */
@TargetApi(Build.VERSION_CODES.M)
public class BluetoothLeService extends Service {

    /**
     * Set by the LocalBinder constructor, which runs while the binder field below is initialised,
     * so getInstance returns this service from construction on and null before any service object
     * exists.
     */
    private static BluetoothLeService instance = null;

    private final IBinder binder = new LocalBinder(this);

    /**
     * Commands stay at the head of this list until processCommandBuffer matches a reply to them.
     * Until then, sendQueuedCommand resends the first one or two. It is touched by the command
     * timer thread and by GATT callbacks, hence a copy-on-write list.
     */
    private List<GimbalCommand> commandQueue = new CopyOnWriteArrayList<>();
    /**
     * Raw notification bytes in arrival order. Both parsers consume them from index 0 and leave an
     * incomplete trailing frame in place for the next notification.
     */
    private List<Byte> receiveBuffer = new CopyOnWriteArrayList<>();
    /**
     * Counts 10 ms command-timer ticks since the last send. Zero means the next tick may send.
     */
    private int queueTicks = 0;
    /**
     * Bytes written by the last send that still await a reply: 7 or 14 when sent, minus 7 for each
     * matched reply. When it reaches 0, CommandSendTask sends again without waiting for the resend
     * timeout.
     */
    private int pendingLength;
    private c otaHelper = new c();

    /**
     * SEND_ENABLE is set for models other than ZW-B01 once the model name is read, SEND_DISABLE
     * for ZW-B01, and DISCONNECT when the link drops. isConnected counts both send states as
     * connected.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECT;
    /**
     * Selects how replies are parsed and which timer task is active. It is set back to NORMAL by
     * every finishing or failing path.
     */
    private WorkMode mode = WorkMode.NORMAL;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private BluetoothGatt gatt;

    /**
     * Read from the model characteristic on connect. A later 0x0102 reply may overwrite it through
     * setModelFromId.
     */
    private String modelName;
    private String firmwareVersion;
    /**
     * Holds the value of the last 0x0104 reply. The same reply also triggers
     * NetworkService.checkUpdates.
     */
    private int deviceStatus;

    /**
     * State of handlePacket during a firmware transfer: 0 collects the gimbal's block
     * descriptions, 1 verifies them, 2 handles segment-header replies, 3 sends data packets, and 4
     * waits for the end-of-block reply.
     */
    private int transferStep;
    /**
     * One-based index into expectedBlocks and gimbalBlocks (accessed as blockIndex - 1). It is
     * also placed in the high nibble of each frame's type byte.
     */
    private int blockIndex;
    /**
     * Row of CameraMessage.calibrationTable that the current axis reading is compared against. It
     * counts from 0 up to 6 during calibrateAxis.
     */
    private int axisIndex;
    /**
     * Step of handleCalibrationPacket, 0 to 14. Each reply advances it by one, repeats the step,
     * or steps it back.
     */
    private int calibrationStep;
    /**
     * Sub-step shared by calibrateAxis and calibrateTilt. It is reset to 0 between the two.
     */
    private int sensorStep;

    /**
     * Latest readings: the three axis values are raw / 4096 and tiltValue is raw / 100. Their
     * products are checked against tolerances before each axis is confirmed.
     */
    private float accelX, accelY, accelZ, tiltValue;

    /**
     * Speed-test timing: testElapsed sums the reply round trips, and lastTestTime marks when the
     * last probe was queued.
     */
    private long testElapsed, lastTestTime;
    /**
     * testPeriod is the number of firmware-timer ticks between repeats of the same frame, computed
     * in handleTestTick as 500 / testInterval.
     */
    private int testSampleCount, testPeriod;
    /**
     * Period in milliseconds of the firmware timer, derived from the speed test.
     */
    private long testInterval;

    private FirmwareSendTask firmwareTask;
    private Timer firmwareTimer;
    private Timer commandTimer, rssiTimer, otaTimer;
    /**
     * Tick counter of FirmwareSendTask. Each frame builder resets it to 0 so that the newly built
     * frame goes out on the next tick.
     */
    private int sendTick;

    /**
     * Client-configuration descriptors still to be written. Each next write is started only from
     * onDescriptorWrite of the previous one, and the head entry stays queued after a failure so
     * that it can be retried once bonding completes.
     */
    private ArrayList<BluetoothGattDescriptor> descriptorQueue = new ArrayList<>();

    /**
     * Frame that FirmwareSendTask keeps sending. Its byte 4 (index << 4 | type) is what
     * handlePacket requires a reply to echo.
     */
    private byte[] currentPacket = new byte[7];
    /**
     * Per-block limits reported by the gimbal during transferStep 0: packet size, maximum packet
     * count, delay and mode.
     */
    private ArrayList<Pose> gimbalBlocks = new ArrayList<>();
    /**
     * Blocks described in the .ptz header. These are compared one by one with gimbalBlocks before
     * any data is sent.
     */
    private ArrayList<Settings> expectedBlocks = new ArrayList<>();
    private byte[] firmwareData;
    /**
     * Number of the next packet within the current block. The byte position in firmwareData is the
     * block offset plus packetSize times this value.
     */
    private int blockOffset;
    /**
     * False while handshake and segment-header frames are sent whole. From the first
     * updateFirmwareBlock call onward, every frame is split into 20-byte writes.
     */
    private boolean transferring = false;
    /**
     * Byte position in currentPacket of the next 20-byte chunk. It returns to 0 after the last
     * chunk and whenever a new data packet is built.
     */
    private int pendingOffset;
    /**
     * Progress counters in full packets, so onProgress reports sentPackets * 100 / totalPackets.
     * Short trailing packets are not counted.
     */
    private int totalPackets, sentPackets;

    private ScanCallback scanCallback;
    private UpdateListener2 updateListener = null;
    private OtaListener otaListener = null;
    private CalibrationListener calibrationListener = null;
    private ScanListener scanListener = null;
    private RssiListener rssiListener = null;
    private BleStateListener connectionListener = null;
    private BleDataListener rawDataListener = null;
    private ButtonEventListener keyListener = null;

    /**
     * Carries no methods of its own. Clients reach the service through getInstance, which the
     * constructor makes valid by storing the service.
     */
    public class LocalBinder extends Binder {
        public LocalBinder(BluetoothLeService bluetoothLeService) { instance = bluetoothLeService; }
    }

    private enum WorkMode {
        NORMAL, CALIBRATION, UPDATE_OTA, UPDATE_TEST, UPDATE_FIRM
    }

    private enum ConnectionState {
        DISCONNECT, SEND_DISABLE, SEND_ENABLE
    }

    /**
     * Fields taken from one advertisement by parseScanRecord. The name and company id are left at
     * their initial values when the record lacks the matching structure.
     */
    private class ScanRecordInfo {
        private int companyId;
        private String name;
        private int reserved;
        public ScanRecordInfo(int companyId, String name, int reserved) { this.companyId=companyId; this.name=name; this.reserved=reserved; }
        public int getCompanyId() { return companyId; }
        public String getName() { return name; }
    }

    // Sends the queued commands, resending them after tickLimit ticks without a reply.
    private class CommandSendTask extends TimerTask {
        /**
         * With the 10 ms period set in onCreate, 50 ticks give roughly 500 ms before an unanswered
         * batch is resent.
         */
        int tickLimit = 50;
        @Override
        public void run() {
            // Command traffic pauses during firmware and OTA updates, where other code owns the
            // write characteristic, and on SEND_DISABLE links.
            if (connectionState == ConnectionState.SEND_ENABLE && mode != WorkMode.UPDATE_FIRM
                    && mode != WorkMode.UPDATE_OTA) {
                if (queueTicks != 0 && pendingLength != 0) {
                    // Counts toward the resend. After a send queueTicks is 1, the following ticks
                    // raise it to 49, then 50 % 50 gives 0 and the next tick sends again, unless
                    // matched replies have already brought pendingLength to 0.
                    queueTicks = ++queueTicks % tickLimit;
                } else {
                    sendQueuedCommand();
                    // Starting at 1 rather than 0 makes the next tick wait for the reply instead
                    // of sending again at once.
                    queueTicks = 1;
                }
            }
        }
    }

    /**
     * Polls the link RSSI once a second, and only while a listener is set, commands are enabled
     * and no special mode runs. The value arrives in onReadRemoteRssi.
     */
    private class RssiPollTask extends TimerTask {
        @Override
        public void run() {
            if (rssiListener != null && connectionState == ConnectionState.SEND_ENABLE && mode == WorkMode.NORMAL) {
                gatt.readRemoteRssi();
            }
        }
    }

    private class OtaProgressTask extends TimerTask {
        /**
         * After each poll, otaStatus[0] is what this task reports as progress, and the value 100
         * there ends the OTA mode.
         */
        int[] otaStatus = new int[8];
        com.b.a.b_2.b_3 otaResult;

        @Override
        public void run() {
            if (connectionState == ConnectionState.SEND_DISABLE && mode == WorkMode.UPDATE_OTA) {
                otaResult = otaHelper.a(otaStatus);
                // On success with 100, onOtaFinished is delivered before the final
                // onOtaProgress(100). Setting NORMAL stops further polling because the task acts
                // only in UPDATE_OTA.
                if (com.b.a.b_2.b_3.OTA_RESULT_SUCCESS == otaResult)  {
                    if (100 == otaStatus[0]) {
                        mode = WorkMode.NORMAL;
                        if (otaListener != null) {
                            otaListener.onOtaFinished();
                        }
                    }
                    if (otaListener != null) {
                        otaListener.onOtaProgress(otaStatus[0]);
                    }
                } else {
                    // Any result other than success ends OTA mode, and the result is turned into
                    // text by describeOtaError.
                    otaHelper.b();
                    mode = WorkMode.NORMAL;
                    if (otaListener != null) {
                        otaListener.onOtaError(describeOtaError(otaResult));
                    }
                }
            }
        }
    }

    // Repeats the handshake packet until the transfer starts, then sends the current packet in 20-byte chunks.
    private class FirmwareSendTask extends TimerTask {

        /**
         * Scratch for the current write. A new array is allocated for each chunk handed to
         * writeCharacteristic.
         */
        byte[] chunk;
        int chunkLength;

        @Override
        public void run() {
            // Runs at the firmware-timer period chosen by the speed test, and only during
            // UPDATE_FIRM on a command-enabled link.
            if (connectionState == ConnectionState.SEND_ENABLE && mode == WorkMode.UPDATE_FIRM) {
                if (!transferring) {
                    if (sendTick == 0) {
                        writeCharacteristic(currentPacket);
                    }
                    // Wraps from testPeriod - 1 to 0, so a handshake frame repeats every
                    // testPeriod ticks. For example, with testInterval 20 ms, testPeriod is 25,
                    // and a frame is rewritten about every 500 ms until a reply replaces
                    // currentPacket.
                    sendTick = ++sendTick % testPeriod;
                    // A type-1 block query still in place after a whole period means no reply
                    // replaced it, so the handshake moves on to a type-7 frame for index 1. A
                    // type-7 frame left unanswered for a period is followed by the block-1 segment
                    // header and transferStep 1.
                    if (sendTick == 0 && (currentPacket[4] & 0x0F) == 0x01) {
                        currentPacket = buildCommand8(1, 7);
                    } else if (sendTick == 0 && (currentPacket[4] & 0x0F) == 0x07) {
                        sendSegmentHeader(1);
                        transferStep = 1;
                    }
                } else {
                    if (sendTick == 0) {
                        // Example: a data packet with a 128-byte chunk is 138 bytes long and goes
                        // out as six 20-byte writes on consecutive ticks, followed by an 18-byte
                        // write.
                        chunkLength = currentPacket.length - pendingOffset;
                        if (chunkLength > 20) {
                            chunk = new byte[20];
                            System.arraycopy(currentPacket, pendingOffset, chunk, 0, 20);
                            writeCharacteristic(chunk);
                            // sendTick stays 0 here, so the next chunk is written on the very next
                            // tick.
                            pendingOffset += 20;
                        } else if (chunkLength > 0) {
                            chunk = new byte[chunkLength];
                            System.arraycopy(currentPacket, pendingOffset, chunk, 0, chunkLength);
                            writeCharacteristic(chunk);
                            pendingOffset = 0;
                            // Moving off 0 after the last chunk makes the else branch count a full
                            // period. If no reply has replaced currentPacket by then, the whole
                            // packet is sent again from its first byte.
                            ++sendTick;
                        }
                    } else {
                        sendTick = ++sendTick % testPeriod;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is fetched once and used by every scan, connect and enable call.
        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();

        commandTimer = new Timer();
        // All three timers run from creation until onDestroy. Each checks mode and state on every
        // tick, so they do nothing while idle.
        commandTimer.schedule(new CommandSendTask(), 0, 10);
        rssiTimer = new Timer();
        rssiTimer.schedule(new RssiPollTask(), 0, 1000);
        otaTimer = new Timer();
        otaTimer.schedule(new OtaProgressTask(), 0, 500);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // Adapter on/off changes reach the scan listener, completed bonding retries the pending
        // descriptor write, and classic discovery results are filtered here as well.
        this.registerReceiver(stateReceiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Android the LE scanner can be null while Bluetooth is off, which is why scan()
            // checks it before use.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    // Results without advertising data are dropped, since filtering needs the
                    // parsed name or company id.
                    if (result.getScanRecord() == null) { return; }
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    ScanRecordInfo scanRecordInfo = parseScanRecord(scanRecord);
                    // A device is reported when its advertised short name matches isSupportedName
                    // or its manufacturer data carries company id 0x0509.
                    if (isSupportedName(scanRecordInfo.getName()) || scanRecordInfo.getCompanyId() == 0x0509) {
                        if (scanListener != null) {
                            scanListener.onDeviceFound(result.getDevice(), result.getRssi());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) { super.onBatchScanResults(results); }

                @Override
                public void onScanFailed(int errorCode) { super.onScanFailed(errorCode); }
            };
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receiver and timers are released. The firmware timer is stopped only through
        // resetFirmwareUpdate.
        unregisterReceiver(stateReceiver);
        commandTimer.cancel();
        rssiTimer.cancel();
        otaTimer.cancel();
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Intermediate states such as turning on or turning off match neither branch
                    // and are not reported.
                    if (BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                        if (scanListener != null) {
                            scanListener.onBluetoothStateChanged(true);
                        }
                    } else if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                        if (scanListener != null) {
                            scanListener.onBluetoothStateChanged(false);
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    // Completes the retry started in onDescriptorWrite: once bonding finishes, the
                    // head descriptor, which failed and was kept, is written again, restarting the
                    // write chain.
                    if (state == BluetoothDevice.BOND_BONDED && descriptorQueue.size() != 0) {
                        gatt.writeDescriptor(descriptorQueue.get(0));
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // RSSI comes as a short extra for classic discovery results.
                    short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    // Only devices that are not yet bonded and carry a supported name are
                    // reported. A device without a name fails isSupportedName.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED && isSupportedName(device.getName())) {
                        if (scanListener != null) {
                            scanListener.onDeviceFound(device, rssi);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static BluetoothLeService getInstance() { return instance; }

    public void setScanListener(ScanListener listener) {
        this.scanListener = listener;
    }

    public void setConnectionListener(BleStateListener listener) {
        this.connectionListener = listener;
    }

    public void setRawDataListener(BleDataListener listener) {
        this.rawDataListener = listener;
    }

    public void setKeyListener(ButtonEventListener listener) {
        this.keyListener = listener;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        bluetoothAdapter.enable();
    }

    public void disableBluetooth() {
        bluetoothAdapter.disable();
    }

    /**
     * LE scanning and classic discovery are started and stopped together, so results can arrive
     * through three paths. Nothing happens while the adapter is disabled.
     */
    public void scan(boolean enable) {
        if (bluetoothAdapter.isEnabled()) {
            if (enable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.startLeScan(leScanCallback);
                } else {
                    ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                    if (leScanner != null) {
                        // A null filter list means every advertisement reaches scanCallback, which
                        // then filters by name and company id.
                        leScanner.startScan(null, settings, scanCallback);
                    }
                }
                bluetoothAdapter.startDiscovery();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                }
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    // Walks the advertising data: type 0x08 carries the short name, 0xFF the manufacturer data.
    private ScanRecordInfo parseScanRecord(byte[] scanRecord) {
        String name = "";
        int reserved = 0;
        int companyId = 0;
        int i = 0;
        // Each structure is a length byte followed by that many bytes: a type byte and its data. A
        // zero length ends the record early.
        while (i < scanRecord.length && scanRecord[i] != 0x00) {
            int length = scanRecord[i] & 0xFF;
            // Skips a structure whose declared length would run past the array.
            if (i + length >= scanRecord.length) { break; }
            switch (scanRecord[i + 1]) {
                case (byte) 0x08:
                    if (i + 2 + length < scanRecord.length) {
                        // The name takes length - 1 bytes, because the type byte is counted in
                        // length. For example, 05 08 'R' 'i' 'd' 'e' yields the 4-byte name
                        // "Ride".
                        byte[] nameBytes = new byte[length - 1];
                        System.arraycopy(scanRecord, i + 2, nameBytes, 0, nameBytes.length);
                        try {
                            name = new String(nameBytes, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case (byte) 0xFF:
                    // Only manufacturer structures with exactly four data bytes are read. Those
                    // hold two 16-bit values, low byte first.
                    if (length == 0x05) {
                        // Example: data bytes 34 12 at i + 2 and i + 3 give companyId 0x1234.
                        companyId = ((scanRecord[i + 3] & 0xFF) << 8) | scanRecord[i + 2];
                        reserved = ((scanRecord[i + 5] & 0xFF) << 8) | scanRecord[i + 4];
                    }
                    break;
            }
            // Advances past the length byte plus the length bytes it declares, landing on the next
            // structure's length byte.
            i += length + 1;
            if (i >= scanRecord.length) { break; }
        }
        return new ScanRecordInfo(companyId, name, reserved);
    }

    /**
     * Substring match, so a name containing "Crane-M" already matches "Crane", and a longer name
     * such as a model plus a suffix also passes. Null returns false.
     */
    private boolean isSupportedName(String name) {
        return name != null && (name.contains("Rider-M")
                || name.contains("Crane") || name.contains("Crane-M")
                || name.contains("Shining") || name.contains("Smooth")
                || name.contains("ZW-B01"));
    }

    /**
     * Pre-Lollipop scan path. It applies the same name and company-id filter as scanCallback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanRecordInfo scanRecordInfo = parseScanRecord(scanRecord);
            if (isSupportedName(scanRecordInfo.getName()) || scanRecordInfo.getCompanyId() == 0x0509) {
                if (scanListener != null) {
                    scanListener.onDeviceFound(device, rssi);
                }
            }
        }
    };

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * autoConnect false makes a direct connection attempt. The result arrives in gattCallback, and
     * the new BluetoothGatt replaces the field even if an earlier one was still held.
     */
    public void connect(String address, int connectType) {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            gatt = device.connectGatt(this, false, gattCallback);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    // Service discovery continues the setup chain in onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    // Each special mode is ended before listeners hear of the disconnect, so the
                    // timer tasks stop acting for it.
                    if (mode == WorkMode.UPDATE_OTA) {
                        mode = WorkMode.NORMAL;
                        otaHelper.b();
                    } else if (mode == WorkMode.CALIBRATION) {
                        finishCalibration();
                    } else if (mode == WorkMode.UPDATE_FIRM) {
                        resetFirmwareUpdate();
                    } else if (mode == WorkMode.UPDATE_TEST) {
                        setModeNormal();
                    }
                    if (connectionListener != null) {
                        connectionListener.onDisconnected(gatt.getDevice().getAddress());
                    }
                    // The field is cleared through the outer class because the callback parameter
                    // shadows it. From here, writeCharacteristic throws on the null field and only
                    // prints the exception.
                    BluetoothLeService.this.gatt = null;
                    connectionState = ConnectionState.DISCONNECT;
                    gatt.close();
                    // Pending descriptor writes belong to the closed connection and must not be
                    // retried by the bond receiver.
                    descriptorQueue.clear();
                    NetworkService.getInstance().resetVersions();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Exact equality: only characteristics whose property mask is PROPERTY_NOTIFY
                    // and nothing else get notifications enabled. A characteristic that is also
                    // readable or writable is skipped.
                    if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        // The first descriptor of each such characteristic receives the enable
                        // value before it is queued.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        descriptorQueue.add(descriptor);
                    }
                }
            }
            // Starts the write chain. onDescriptorWrite issues the rest one by one.
            if (descriptorQueue.size() > 0) {
                gatt.writeDescriptor(descriptorQueue.get(0));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // On a failed write to an unbonded device, bonding is started and the descriptor stays
            // at the head. The bond receiver rewrites it once the bond state becomes BONDED. If
            // the device is already bonding or bonded, nothing retries here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        createBond(gatt.getDevice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The successful write is dropped from the head. When the queue empties, the
                // device-information reads begin.
                descriptorQueue.remove(0);
                if (descriptorQueue.size() > 0) {
                    gatt.writeDescriptor(descriptorQueue.get(0));
                } else {
                    readManufacturer();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Key events come on their own characteristic and are handled in any mode. All other
            // notifications go to otaHelper during OTA, or into receiveBuffer for the active
            // parser.
            if (characteristic.getUuid().equals(CameraMessage.notifyCharUuid)) {
                handleKeyEvent(characteristic.getValue());
            } else if (mode == WorkMode.UPDATE_OTA) {
                otaHelper.a(characteristic.getValue());
            } else {
                for (byte data: characteristic.getValue()) {
                    receiveBuffer.add(data);
                }
                if (mode == WorkMode.UPDATE_FIRM) {
                    processFirmwareBuffer();
                } else {
                    processCommandBuffer();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The chain continues only when the manufacturer string equals "ExampleVendor". For
            // any other value, the model and version are never read and onConnected is not
            // delivered.
            if (characteristic.getUuid().equals(CameraMessage.manufacturerCharUuid) && characteristic.getStringValue(0).equals("ExampleVendor")) {
                readModelName();
            } else if (characteristic.getUuid().equals(CameraMessage.modelCharUuid)) {
                modelName = characteristic.getStringValue(0);
                // ZW-B01 gets SEND_DISABLE, which keeps CommandSendTask and RssiPollTask idle. It
                // is also the state that OtaProgressTask requires.
                if (!modelName.equals("ZW-B01")) {
                    connectionState = ConnectionState.SEND_ENABLE;
                    // Queued now but sent only by the command timer, which needs the SEND_ENABLE
                    // set just above.
                    enqueueCommand(1, 2, 0);
                } else {
                    connectionState = ConnectionState.SEND_DISABLE;
                }
                readVersion();
            } else if (characteristic.getUuid().equals(CameraMessage.versionCharUuid)) {
                firmwareVersion = characteristic.getStringValue(0);
                // modelName was set by the model read that precedes this read, so the comparison
                // applies to the current device.
                if (!modelName.equals("ZW-B01")) {
                    enqueueCommand(1, 4, 0);
                }
                if (connectionListener != null) {
                    // Delivered for every model, after all three reads have completed.
                    connectionListener.onConnected();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Write results matter only in OTA mode, where each success is passed to otaHelper and
            // a failure ends the mode with an error string that includes the GATT status.
            if (mode == WorkMode.UPDATE_OTA) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    otaHelper.a();
                } else {
                    mode = WorkMode.NORMAL;
                    String errStr = "Gatt write fail,errCode:" + status;
                    if (otaListener != null) {
                        otaListener.onOtaError(errStr);
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Failed RSSI reads are dropped without notice, and the next poll comes a second
            // later.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (rssiListener != null) {
                    rssiListener.onRssiRead(rssi);
                }
            }
        }
    };

    /**
     * Invokes BluetoothDevice.createBond by reflection. Lookup or invocation failures propagate to
     * the caller, which in onDescriptorWrite only prints them.
     */
    private void createBond(BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = BluetoothDevice.class.getMethod("createBond");
        method.invoke(device);
    }

    /**
     * Only appends. Nothing is written until CommandSendTask's next send, and the entry remains
     * until processCommandBuffer matches a reply to it.
     */
    public void enqueueCommand(int type, int param, int value) {
        commandQueue.add(new GimbalCommand(type, param, value));
    }

    private void sendQueuedCommand() {
        byte[] packet;
        // At most the two oldest commands go out in one write, 7 bytes each. For example, with
        // three queued, 14 bytes are sent and pendingLength becomes 14. The third waits until both
        // replies bring pendingLength to 0 or the resend timeout sends the same two again.
        if (commandQueue.size() >= 2) {
            packet = new byte[14];
            System.arraycopy(commandQueue.get(0).toBytes(), 0, packet, 0, 7);
            System.arraycopy(commandQueue.get(1).toBytes(), 0, packet, 7, 7);
            pendingLength = packet.length;
            writeCharacteristic(packet);
        } else if (commandQueue.size() > 0) {
            packet = new byte[7];
            System.arraycopy(commandQueue.get(0).toBytes(), 0, packet, 0, 7);
            pendingLength = packet.length;
            writeCharacteristic(packet);
        }
    }

    /**
     * True when at most two commands are queued, which is everything the next send can carry.
     */
    public boolean isQueueShort() {
        return commandQueue.size() <= 2;
    }

    public void writeCharacteristic(byte[] data) {
        try {
            // The write characteristic is looked up on every call. A missing connection, service
            // or characteristic raises an exception that is printed, and the data is dropped.
            gatt.getService(CameraMessage.writeServiceUuid).getCharacteristic(CameraMessage.writeCharUuid).setValue(data);
            gatt.writeCharacteristic(gatt.getService(CameraMessage.writeServiceUuid).getCharacteristic(CameraMessage.writeCharUuid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return connectionState != ConnectionState.DISCONNECT;
    }

    /**
     * Zeroing pendingLength along with the queue lets the next command tick send at once instead
     * of waiting out the resend timeout.
     */
    public void clearCommandQueue() { commandQueue.clear(); pendingLength = 0; }

    /**
     * Stops the transfer timer and returns to command mode. transferStep is set back to 0 by
     * handleTestTick before the next transfer begins.
     */
    private void resetFirmwareUpdate() {
        mode = WorkMode.NORMAL;
        transferring = false;
        if (firmwareTimer != null) {
            firmwareTimer.cancel();
            // firmwareTask is created together with firmwareTimer in handleCommand, so a non-null
            // timer implies a task.
            firmwareTask.cancel();
        }
    }

    public BluetoothDevice getConnectedDevice() { return gatt == null ? null : gatt.getDevice(); }

    private void readManufacturer() {
        // Each read here is issued only from the previous read's result in onCharacteristicRead,
        // because one read must finish before the next starts.
        gatt.readCharacteristic(gatt.getService(CameraMessage.readServiceUuid).getCharacteristic(CameraMessage.manufacturerCharUuid));
    }

    private void readModelName() {
        gatt.readCharacteristic(gatt.getService(CameraMessage.readServiceUuid).getCharacteristic(CameraMessage.modelCharUuid));
    }

    private void readVersion() {
        gatt.readCharacteristic(gatt.getService(CameraMessage.readServiceUuid).getCharacteristic(CameraMessage.versionCharUuid));
    }

    /**
     * Unknown ids leave modelName as read from the model characteristic.
     */
    private void setModelFromId(int id) {
        switch (id) {
            case 0x220: modelName = "Smooth";
                break;
            case 0x400: modelName = "Rider-M";
                break;
            case 0x500: modelName = "Crane";
                break;
            case 0x510: modelName = "Crane-M";
                break;
            case 0x1000: modelName = "Shining";
                break;
            default:
                break;
        }
    }

    public String getModelName() { return modelName; }

    public void startCalibration(CalibrationListener listener) {
        // Ignored unless commands are enabled and no other mode is active. The listener is stored
        // only when calibration actually starts.
        if (connectionState == ConnectionState.SEND_ENABLE && mode == WorkMode.NORMAL) {
            mode = WorkMode.CALIBRATION;
            calibrationStep = 0;
            sensorStep = 0;
            axisIndex = 0;
            // Step 0 polls param 0x0011 until its reply shows bit 0x4000. See
            // handleCalibrationPacket.
            enqueueCommand(1, 0x0011, 0);
            calibrationListener = listener;
        }
    }

    // .ptz layout, all int32 little-endian: the block count, then per block its mode, size,
    // checksum, delay and the offset of its data in the file; the data follows.
    public void startFirmwareUpdate(File ptzFile, UpdateListener2 listener) {
        // Same precondition as calibration: a command-enabled link in NORMAL mode. Otherwise the
        // call does nothing and the listener is not stored.
        if (connectionState == ConnectionState.SEND_ENABLE && mode == WorkMode.NORMAL) {
            updateListener = listener;
            try (DataInputStream in = new DataInputStream(new FileInputStream(ptzFile))) {
                // The whole file is held in memory because data packets are later copied from it
                // at each block's offset.
                firmwareData = new byte[(int) ptzFile.length()];
                in.readFully(firmwareData);
                ByteBuffer header = ByteBuffer.wrap(firmwareData).order(ByteOrder.LITTLE_ENDIAN);
                expectedBlocks.clear();
                // Example: a count of 2 consumes 4 + 2 * 20 = 44 header bytes. A truncated header
                // raises BufferUnderflowException, which reports UPDATE_NO_MATCH with mode still
                // NORMAL.
                for (int i = header.getInt(); i > 0; i--) {
                    Settings block = new Settings();
                    block.mode = header.getInt();
                    block.size = header.getInt();
                    block.checksum = header.getInt();
                    block.delay = header.getInt();
                    block.offset = header.getInt();
                    expectedBlocks.add(block);
                }
            } catch (IOException | BufferUnderflowException e) {
                listener.onUpdateError(CameraMessage.UpdateResult.UPDATE_NO_MATCH);
                return;
            }
            // The speed test starts with the first probe. Every reply to it is routed to
            // handleTestTick while mode is UPDATE_TEST.
            mode = WorkMode.UPDATE_TEST;
            testSampleCount = 0;
            testElapsed = 0;
            lastTestTime = System.currentTimeMillis();
            enqueueCommand(1, 6, 0);
        }
    }

    public void finishCalibration() {
        // Acts only in calibration mode, so a repeated call or a disconnect outside calibration
        // queues nothing.
        if (mode == WorkMode.CALIBRATION) {
            mode = WorkMode.NORMAL;
            enqueueCommand(1, 0x8009, 0);
        }
    }

    // Matches 7-byte replies against the two oldest queued commands and verifies their checksum.
    private void processCommandBuffer() {
        // With nothing awaiting a reply, every received byte is unsolicited and discarded.
        if (commandQueue.size() == 0) {
            receiveBuffer.clear();
        }
        while (receiveBuffer.size() >= 7 && commandQueue.size() > 0) {
            // Reply layout: byte 0 type, bytes 1-2 param and bytes 3-4 value (both big-endian),
            // and bytes 5-6 a checksum over the first five. Example: 01 01 02 00 05 followed by
            // the checksum gives param 0x0102 and value 5.
            int param = (receiveBuffer.get(1).intValue() & 0xFF) << 8 | (receiveBuffer.get(2).intValue() & 0xFF);
            int checksum = (receiveBuffer.get(5).intValue() & 0xFF) << 8 | (receiveBuffer.get(6).intValue() & 0xFF);
            byte[] packet = new byte[5];
            // The second queued command is checked as well, because sendQueuedCommand may have
            // sent two commands in one write and their replies can come in either order.
            if (receiveBuffer.get(0).byteValue() == commandQueue.get(0).getType() && param == commandQueue.get(0).getParam()) {
                for (int i = 0; i < 5; i++) {
                    packet[i] = receiveBuffer.get(i);
                }
                // On a bad checksum only the first byte is dropped, and matching restarts one byte
                // later to resynchronise on a shifted stream.
                if (checksum != Checksum.calculate(packet)) {
                    receiveBuffer.remove(0);
                    continue;
                }
                for (int i = 0; i < 7; i++) {
                    receiveBuffer.remove(0);
                }
                // A matched command leaves the queue for good. When pendingLength reaches 0, the
                // command timer sends the next batch on its next tick.
                commandQueue.remove(0);
                pendingLength -= 7;
                handleCommand(packet);
            } else if (commandQueue.size() >= 2 && receiveBuffer.get(0).byteValue() == commandQueue.get(1).getType() && param == commandQueue.get(1).getParam()) {
                    for (int i = 0; i < 5; i++) {
                        packet[i] = receiveBuffer.get(i);
                    }
                    if (checksum != Checksum.calculate(packet)) {
                        receiveBuffer.remove(0);
                        continue;
                    }
                    for (int i = 0; i < 7; i++) {
                        receiveBuffer.remove(0);
                    }
                    commandQueue.remove(1);
                    pendingLength -= 7;
                    handleCommand(packet);
            } else {
                // Bytes that start no reply for the first two commands are skipped one at a time.
                // The loop ends when fewer than 7 bytes remain or the queue is empty.
                receiveBuffer.remove(0);
            }
        }
    }

    private void handleCommand(byte[] packet) {
        // In calibration and speed-test modes, every reply goes to the state machine, and the
        // param switch below is not consulted.
        if (mode == WorkMode.CALIBRATION) {
            handleCalibrationPacket(packet);
        } else if (mode == WorkMode.UPDATE_TEST) {
            // In the speed test, only the arrival time counts. The reply content is not examined.
            handleTestTick();
        } else {
            int param = (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF);
            int value = (packet[3] & 0xFF) << 8 | (packet[4] & 0xFF);
            switch (param) {
                case 0x0102:
                    // The value is a model id. Only the ids listed in setModelFromId change the
                    // name.
                    setModelFromId(value);
                    break;
                case 0x0104:
                    deviceStatus = value;
                    NetworkService.getInstance().checkUpdates();
                    break;
                case 0xC107:
                    // Switching to the firmware transfer: pending commands are dropped, the block
                    // query for index 1 is prepared, and the firmware timer starts after 500 ms at
                    // the period measured by the speed test.
                    clearCommandQueue();
                    mode = WorkMode.UPDATE_FIRM;
                    transferring = false;
                    blockIndex = 1;
                    currentPacket = buildCommand8(blockIndex, 1);
                    gimbalBlocks.clear();
                    firmwareTimer = new Timer();
                    firmwareTask = new FirmwareSendTask();
                    firmwareTimer.schedule(firmwareTask, 500, testInterval);
                    break;
                default:
                    // Replies with any other param are passed on unparsed, in their 5-byte form
                    // without checksum.
                    if (rawDataListener != null) {
                        rawDataListener.onDataReceived(packet);
                    }
                    break;
            }
        }
    }

    private void handleKeyEvent(byte[] value) {
        if (keyListener != null && value != null && value.length >= 4) {
            // Key notifications need at least four bytes, with 0xC020 in the first two
            // (big-endian). Byte 3 selects the event, and unlisted codes are ignored.
            if (((value[0] & 0xFF) << 8 | (value[1] & 0xFF)) == 0xC020) {
                switch (value[3]) {
                    case 0x00:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.NONE);
                        break;
                    case 0x36:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.BUTTON);
                        break;
                    case 0x37:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.SLIDER_DOWN);
                        break;
                    case 0x38:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.SLIDER_UP);
                        break;
                    case 0x47:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.SLIDER_DOWN_1S);
                        break;
                    case 0x48:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.SLIDER_UP_1S);
                        break;
                    case 0x57:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.SLIDER_DOWN_3S);
                        break;
                    case 0x58:
                        keyListener.onButtonEvent(ButtonEventListener.ButtonEvent.SLIDER_UP_3S);
                        break;
                }
            }
        }
    }

    // Calibration state machine; some steps fall through on purpose to the next one.
    private void handleCalibrationPacket(byte[] packet) {
        // Value field as a signed 16-bit number. Example: bytes FF 38 give -200. The signed form
        // matters for the axis readings that the helpers divide by 4096.
        short status = (short)(((packet[3] & 0xFF) << 8) | (packet[4] & 0xFF));
        switch (calibrationStep) {
            case 0:
                int param = (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF);
                // Step 0 waits for a reply to the 0x0011 poll and keeps polling until bit 0x4000
                // is set.
                if (param == 0x0111) {
                    if ((status & 0x4000) > 0) {
                        enqueueCommand(1, 0x8009, 2);
                        calibrationStep++;
                    } else {
                        enqueueCommand(1, 0x0011, 0);
                    }
                }
                break;
            case 1:
                enqueueCommand(1, 9, 0);
                calibrationStep++;
                break;
            case 2:
                // Steps 1 and 2 form a check loop: step 1 queues param 9, and step 2 expects
                // status 2. Otherwise it resends 0x8009 with 2 and drops back to step 1.
                if (status != 2) {
                    enqueueCommand(1, 0x8009, 2);
                    calibrationStep--;
                } else {
                    enqueueCommand(1, 0xC004, 21930);
                    calibrationStep++;
                }
                break;
            case 3:
                // Keeps resending 0xC004 with 21930 until a reply echoes 21930.
                if (status != 21930) {
                    enqueueCommand(1, 0xC004, 21930);
                } else {
                    enqueueCommand(1, 0x8010, 0);
                    calibrationStep++;
                }
                break;
            case 4:
                enqueueCommand(1, 0x0011, 0);
                calibrationStep++;
                break;
            case 5:
                // A nonzero low byte repeats steps 4 and 5. A zero low byte advances to 6 and
                // falls through, so the same reply starts calibrateAxis, whose sensorStep 0
                // ignores the status.
                if ((status & 0xFF) != 0) {
                    enqueueCommand(1, 0x8010, 0);
                    calibrationStep--;
                    break;
                }
                calibrationStep++;
            case 6:
                // True only after the sixth axis is confirmed. sensorStep is cleared so that
                // calibrateTilt starts from its first read.
                if (calibrateAxis(status)) {
                    enqueueCommand(1, 0x8010, 7);
                    calibrationStep++;
                    sensorStep = 0;
                }
                break;
            case 7:
                enqueueCommand(1, 0x0011, 0);
                calibrationStep++;
                break;
            case 8:
                // Bit 0x80 sends the step back to 7 for another 0x0011 poll. Bit 0x40 advances to
                // 9. With neither bit, the code falls into step 9 without advancing, so the
                // following reply is examined at step 8 again.
                if ((status & 0x80) > 0) {
                    enqueueCommand(1, 0x8010, 7);
                    calibrationStep--;
                    break;
                }
                if ((status & 0x40) > 0) {
                    calibrationStep++;
                }
            case 9:
                // True once the device confirms the tilt result. 0x8010 with 0 is then queued, and
                // steps 10 and 11 poll until the status low byte is 0.
                if (calibrateTilt(status)) {
                    enqueueCommand(1, 0x8010, 0);
                    calibrationStep++;
                }
                break;
            case 10:
                enqueueCommand(1, 0x0011, 0);
                calibrationStep++;
                break;
            case 11:
                if ((status & 0xFF) == 0) {
                    enqueueCommand(1, 0x8009, 0);
                    calibrationStep++;
                } else {
                    enqueueCommand(1, 0x8010, 0);
                    calibrationStep--;
                }
                break;
            case 12:
                enqueueCommand(1, 9, 0);
                calibrationStep++;
                break;
            case 13:
                // The final check after param 9 must return 0 before 0xC005 with 41297 is queued.
                // Otherwise 0x8009 with 0 is resent from step 12.
                if (status == 0) {
                    enqueueCommand(1, 0xC005, 41297);
                    calibrationStep++;
                } else {
                    enqueueCommand(1, 0x8009, 0);
                    calibrationStep--;
                }
                break;
            case 14:
                // Any reply at step 14 ends calibration. Because the mode is then NORMAL, later
                // replies go to the param switch instead.
                finishCalibration();
                if (calibrationListener != null) {
                    calibrationListener.onCalibrationFinished();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads three values through params 28, 29 and 30 (scaled by 1/4096) and one through param 18
     * (scaled by 1/100). Each reply carries the answer to the command queued on the previous
     * sub-step.
     */
    private boolean calibrateTilt(short status) {
        switch (sensorStep) {
            case 0:
                enqueueCommand(1, 28, 0);
                sensorStep++;
                break;
            case 1:
                accelX = status / 4096.0F;
                enqueueCommand(1, 29, 0);
                sensorStep++;
                break;
            case 2:
                accelY = status / 4096.0F;
                enqueueCommand(1, 30, 0);
                sensorStep++;
                break;
            case 3:
                accelZ = status / 4096.0F;
                enqueueCommand(1, 18, 0);
                sensorStep++;
                if (calibrationListener != null) {
                    calibrationListener.onAccelerationRead(accelX, accelY, accelZ);
                }
                break;
            case 4:
                tiltValue = status / 100.0F;
                float total = (float)Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
                // Accepted when |tiltValue| <= 0.3 and the length of the three-value vector is
                // within 0.25 of 1. Example: raw 0, 0, 4096 gives length 1.0, and a raw 20 from
                // param 18 gives 0.2, so both tests pass. Otherwise all four values are read
                // again.
                if (Math.abs(tiltValue) <= 0.3F && Math.abs(total - 1.0F) <= 0.25F) {
                    enqueueCommand(1, 0x8010, 8);
                    sensorStep++;
                } else {
                    enqueueCommand(1,28, 0);
                    sensorStep = 1;
                }
                break;
            case 5:
                enqueueCommand(1, 0x0011, 0);
                sensorStep++;
                break;
            case 6:
                // Bit 0x0100 in the 0x0011 reply confirms the result. Otherwise 0x8010 with 8 is
                // resent and sub-steps 5 and 6 repeat.
                if ((status & 0x0100) > 0) {
                    return true;
                }
                enqueueCommand(1, 0x8010, 8);
                sensorStep--;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Same read cycle as calibrateTilt, except that each accepted reading is committed for the
     * current axisIndex and the cycle repeats for all six table rows.
     */
    private boolean calibrateAxis(short status) {
        switch (sensorStep) {
            case 0:
                enqueueCommand(1, 28, 0);
                sensorStep++;
                break;
            case 1:
                accelX = status / 4096.0F;
                enqueueCommand(1,29, 0);
                sensorStep++;
                break;
            case 2:
                accelY = status / 4096.0F;
                enqueueCommand(1,30, 0);
                sensorStep++;
                break;
            case 3:
                accelZ = status / 4096.0F;
                enqueueCommand(1,18, 0);
                sensorStep++;
                if (calibrationListener != null) {
                    calibrationListener.onAccelerationRead(accelX, accelY, accelZ);
                }
                break;
            case 4:
                tiltValue = status / 100.0F;
                float total = (float)Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
                // Besides the tilt and length tests, each value must lie within 0.3 of the table
                // row for this axis, so the device must be held in that row's orientation.
                if (Math.abs(tiltValue) <= 0.3F && Math.abs(total - 1.0F) <= 0.25F &&
                        Math.abs(accelX - CameraMessage.calibrationTable[axisIndex][0]) <= 0.3F &&
                        Math.abs(accelY - CameraMessage.calibrationTable[axisIndex][1]) <= 0.3F &&
                        Math.abs(accelZ - CameraMessage.calibrationTable[axisIndex][2]) <= 0.3F) {
                    enqueueCommand(1,0x8010, axisIndex);
                    axisIndex++;
                    sensorStep++;
                } else {
                    enqueueCommand(1,28, 0);
                    sensorStep = 1;
                }
                break;
            case 5:
                enqueueCommand(1,0x0011, 0);
                sensorStep++;
                break;
            case 6:
                // After axis n is sent, axisIndex is n + 1, and bit n of the status confirms it.
                // Example: axisIndex 3 tests 0x04. The sixth axis tests 0x20 and ends the cycle.
                if (((1 << (axisIndex - 1)) & status) > 0) {
                    if (axisIndex == 6) {
                        return true;
                    }
                    enqueueCommand(1,28, 0);
                    // Jumps straight to sub-step 1 because param 28 was just queued, skipping case
                    // 0.
                    sensorStep = 1;
                    if (calibrationListener != null) {
                        // Receives the count of axes confirmed so far, 1 to 5. The sixth is
                        // reported only through the true result.
                        calibrationListener.onAxisCalibrated(axisIndex);
                    }
                } else {
                    enqueueCommand(1,0x8010, axisIndex);
                    sensorStep--;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private int getUint16Le(byte[] data, int offset) {
        // Low byte first. Example: 34 12 gives 0x1234. The mask drops the sign bits that a
        // negative high byte gets when shifted.
        return (data[offset] & 0xFF) | (0xFF00 & (data[offset + 1] << 8));
    }

    /**
     * Frame layout: '$' '<', a 16-bit little-endian payload length, the payload, then a 16-bit
     * little-endian checksum over the payload. Here the payload is the type byte and a zero byte.
     */
    private byte[] buildCommand8(int index, int type) {
        byte[] packet = new byte[8];
        byte[] data = new byte[2];
        packet[0] = '$';
        packet[1] = '<';
        packet[2] = 2;
        packet[3] = 0;
        // Index sits in the high nibble and type in the low one. Example: index 1, type 7 gives
        // 0x17. handlePacket requires replies to echo this byte.
        data[0] = packet[4] = (byte)(index << 4 | type);
        packet[5] = 0;
        data[1] = packet[5];
        int checksum = Checksum.calculate(data);
        packet[6] = (byte)(checksum & 0xFF);
        packet[7] = (byte)(checksum >> 8);
        // Resetting sendTick makes FirmwareSendTask write the new frame on its next tick instead
        // of waiting out the current period.
        sendTick = 0;
        return packet;
    }

    private byte[] buildDataPacket(int index, int type, int offset, byte[] chunk) {
        // The payload is the type byte, a zero byte, the 16-bit offset and the data. Example: a
        // 128-byte chunk gives length 132 (84 00) and a 138-byte frame.
        int length = chunk.length + 4;
        byte[] body = new byte[length];
        byte[] packet = new byte[chunk.length + 10];
        packet[0] = '$';
        packet[1] = '<';
        packet[2] = (byte)length;
        packet[3] = (byte)(length >> 8);
        body[0] = packet[4] = (byte)(index << 4 | type);
        packet[5] = 0;
        body[1] = packet[5];
        // Only the low 16 bits of the offset fit. Callers pass the packet number within the block,
        // not a byte position.
        body[2] = packet[6] = (byte)offset;
        body[3] = packet[7] = (byte)(offset >> 8);
        System.arraycopy(chunk, 0, packet, 8, chunk.length);
        System.arraycopy(chunk, 0, body, 4, chunk.length);
        int checksum = Checksum.calculate(body);
        packet[chunk.length + 8] = (byte)(checksum & 0xFF);
        packet[chunk.length + 9] = (byte)(checksum >> 8);
        // Chunking restarts at byte 0 of the new frame.
        pendingOffset = 0;
        sendTick = 0;
        return packet;
    }

    /**
     * Segment-header frame whose payload carries a 32-bit little-endian size. Example: 70000 is
     * 0x00011170 and goes out as 70 11 01 00.
     */
    private byte[] buildCommand12(int index, int type, int expectedSize) {
        byte[] packet = new byte[12];
        byte[] data = new byte[6];
        packet[0] = '$';
        packet[1] = '<';
        packet[2] = 6;
        packet[3] = 0;
        data[0] = packet[4] = (byte)(index << 4 | type);
        packet[5] = 0;
        data[1] = packet[5];
        data[2] = packet[6] = (byte)expectedSize;
        data[3] = packet[7] = (byte)(expectedSize >> 8);
        data[4] = packet[8] = (byte)(expectedSize >> 16);
        data[5] = packet[9] = (byte)(expectedSize >> 24);
        int checksum = Checksum.calculate(data);
        packet[10] = (byte)(checksum & 0xFF);
        packet[11] = (byte)(checksum >> 8);
        sendTick = 0;
        return packet;
    }

    // Firmware replies start with '$>', followed by a little-endian length, the payload and a checksum.
    private void processFirmwareBuffer() {
        // Eight bytes is the smallest frame: four header bytes, a two-byte payload and a two-byte
        // checksum.
        while (receiveBuffer.size() >= 8) {
            // Bytes before a '$' '>' start are discarded one by one to resynchronise.
            if (receiveBuffer.get(0).byteValue() != '$' || receiveBuffer.get(1).byteValue() != '>') {
                receiveBuffer.remove(0);
            } else {
                int packetLength = (receiveBuffer.get(2).byteValue() & 0xFF) | (receiveBuffer.get(3).byteValue() << 8 & 0xFF00);
                // A frame takes length + 6 bytes in total. If it is incomplete, the method returns
                // and waits for more notifications without dropping anything.
                if (packetLength > receiveBuffer.size() - 6) {
                    return;
                }
                byte[] packet = new byte[packetLength];
                for (int i = 0; i < packetLength; i++) {
                    packet[i] = receiveBuffer.get(i + 4);
                }
                int checksum = (receiveBuffer.get(packetLength + 4).byteValue() & 0xFF) | (receiveBuffer.get(packetLength + 5).byteValue() << 8 & 0xFF00);
                // On a bad checksum only the '$' is dropped, so a real frame starting inside the
                // rejected one can still be found.
                if (checksum != Checksum.calculate(packet)) {
                    receiveBuffer.remove(0);
                } else {
                    for (int i = 0; i < packetLength + 6; i++) {
                        receiveBuffer.remove(0);
                    }
                    // Only the payload, without header and checksum, is passed on.
                    handlePacket(packet);
                }
            }
        }
    }

    /**
     * Any result without its own case keeps "Unknown error".
     */
    private String describeOtaError(com.b.a.b_2.b_3 result) {
        String msg = "Unknown error";
        switch (result) {
            case OTA_RESULT_SUCCESS:
                msg = "SUCCESS";
                break;
            case OTA_RESULT_PKT_LEN_ERROR:
                msg = "Transmission is failed,packet length error";
                break;
            case OTA_RESULT_PKT_CHECKSUM_ERROR:
                msg = "Transmission is failed,firmware checksum error";
                break;
            case OTA_RESULT_FW_VERIFY_ERROR:
                msg = "Transmission is failed,verify failed";
                break;
            case OTA_RESULT_FW_SIZE_ERROR:
                msg = "Transmission is failed,firmware file size error";
                break;
            case OTA_RESULT_SEND_META_ERROR:
                msg = "Send meta data error";
                break;
            case OTA_RESULT_META_RESPONSE_TIMEOUT:
                msg = "Wait meta packet response timeout";
                break;
            case OTA_RESULT_DATA_RESPONSE_TIMEOUT:
                msg = "Wait data packet response timeout";
                break;
            case OTA_RESULT_RECEIVED_INVALID_PACKET:
                msg = "Transmission is failed,received invalid packet";
                break;
            case OTA_RESULT_OPEN_FIRMWAREFILE_ERROR:
                msg = "Open firmware file failed";
                break;
            case OTA_RESULT_DEVICE_NOT_SUPPORT_OTA:
                msg = "The OTA function is disabled by the server";
                break;
            default: break;
        }
        return msg;
    }

    private void handlePacket(byte[] packet) {
        // Payloads shorter than four bytes, or replies whose first byte does not echo the type
        // byte of the frame now being sent, are ignored. This discards late replies to superseded
        // frames.
        if (packet.length < 4 || packet[0] != currentPacket[4]) { return; }

        // Status is the low nibble of byte 1. The value is bytes 2-3 little-endian, compared
        // against block checksums in advanceFirmwareIndex.
        int status = packet[1] & 0x0F;
        int value = getUint16Le(packet, 2);
        switch (transferStep) {
            case 0:
                if (status == 0) {
                    // During step 0, every reply with status 0 moves the query sequence forward,
                    // whether or not a block description was recorded.
                    recordFirmwareBlock(packet);
                }
                break;
            case 1:
                if (status == 0) {
                    // The reply to the block-1 segment header triggers verification. Transfer then
                    // begins with the header for block 1.
                    verifyFirmwareBlocks();
                    blockIndex = 1;
                    sendSegmentHeader(blockIndex);
                    transferStep++;
                }
                break;
            case 2:
                // A false result from advanceFirmwareIndex means the block's data must be sent, so
                // the step moves to 3 and the first data packet is built at once.
                if (status == 0 && !advanceFirmwareIndex(packet, value)) {
                    transferStep++;
                    updateFirmwareBlock(status);
                }
                break;
            case 4:
                // An end-of-block reply returns to step 2 for the next header on success. On
                // failure it goes to step 3, resending the block from packet 0.
                if (handleFirmwareAck(status)) {
                    transferStep = 2;
                } else {
                    transferStep = 3;
                }
                break;
            case 3:
                updateFirmwareBlock(status);
                break;
            default: break;
        }
    }

    private void recordFirmwareBlock(byte[] packet) {
        // A description is recorded only from type-1 replies of at least 16 bytes with a nonzero
        // packet size at bytes 6-7. The packet size, maximum packets, delay and mode are read from
        // fixed offsets, each 16-bit little-endian.
        if (packet.length > 15 && (packet[0] & 0x0F) == 1 && getUint16Le(packet, 6) > 0) {
            Pose block = new Pose();
            block.packetSize = getUint16Le(packet, 6);
            block.maxPackets = getUint16Le(packet, 8);
            block.delay = getUint16Le(packet, 12);
            block.mode = getUint16Le(packet, 14);
            gimbalBlocks.add(block);
        }
        // The query order is index 1 type 1, index 1 type 4, then type 1 for index 2, 3 and so on,
        // each sent after the previous reply.
        if (blockIndex == 1) {
            currentPacket = buildCommand8(blockIndex, 4);
        } else {
            currentPacket = buildCommand8(blockIndex, 1);
        }
        blockIndex++;
    }

    private void verifyFirmwareBlocks() {
        blockIndex -= 2;
        // The file and the gimbal must list the same number of blocks. Otherwise the end frame (1,
        // 6) is written directly, bypassing the timer, and the update fails with UPDATE_NO_MATCH.
        if (expectedBlocks.size() != gimbalBlocks.size()) {
            writeCharacteristic(buildCommand8(1, 6));
            resetFirmwareUpdate();
            if (updateListener != null) {
                updateListener.onUpdateError(CameraMessage.UpdateResult.UPDATE_NO_MATCH);
            }
            return;
        }
        totalPackets = 0;
        sentPackets = 0;
        // The loop bound is blockIndex after subtracting 2, capped by the size of gimbalBlocks.
        for (int i = 0; i < blockIndex && i < gimbalBlocks.size(); i++) {
            if (expectedBlocks.get(i).mode != gimbalBlocks.get(i).mode ||
                    expectedBlocks.get(i).delay != gimbalBlocks.get(i).delay ||
                    expectedBlocks.get(i).size > gimbalBlocks.get(i).packetSize * gimbalBlocks.get(i).maxPackets) {
                writeCharacteristic(buildCommand8(1, 6));
                resetFirmwareUpdate();
                if (updateListener != null) {
                    updateListener.onUpdateError(CameraMessage.UpdateResult.UPDATE_NO_MATCH);
                }
                break;
            } else {
                // Counts full packets only. Example: 1000 bytes in 128-byte packets adds 7, and
                // the remaining 104-byte packet is not counted.
                totalPackets += expectedBlocks.get(i).size / gimbalBlocks.get(i).packetSize;
            }
        }
    }

    private void updateFirmwareBlock(int status) {
        if (status != 0) {
            // A nonzero status rewinds progress by the packets already sent for this block and
            // restarts it from packet 0.
            sentPackets -= blockOffset;
            blockOffset = 0;
        }
        // From here on, FirmwareSendTask splits every frame into 20-byte writes.
        transferring = true;
        int fullPackets = expectedBlocks.get(blockIndex - 1).size / gimbalBlocks.get(blockIndex - 1).packetSize;
        if (updateListener != null) {
            // Progress is reported before the next packet is built, so it shows the packets sent
            // up to the previous reply.
            updateListener.onProgress((int)(sentPackets * 100.0 / totalPackets));
        }
        if (blockOffset < fullPackets) {
            byte[] chunk = new byte[gimbalBlocks.get(blockIndex - 1).packetSize];
            System.arraycopy(firmwareData, expectedBlocks.get(blockIndex - 1).offset + gimbalBlocks.get(blockIndex - 1).packetSize * blockOffset, chunk, 0, chunk.length);
            currentPacket = buildDataPacket(blockIndex, 2, blockOffset, chunk);
            blockOffset++;
            sentPackets++;
            // Example: a 300-byte block with 128-byte packets sends two full packets and then a
            // 44-byte one from the else branch. A 256-byte block has no remainder, so building its
            // second packet already moves to step 4.
            if (blockOffset == fullPackets && expectedBlocks.get(blockIndex - 1).size % gimbalBlocks.get(blockIndex - 1).packetSize == 0) {
                transferStep++;
            }
        } else {
            // The short last packet holds size % packetSize bytes, starting right after the last
            // full packet.
            byte[] chunk = new byte[expectedBlocks.get(blockIndex - 1).size % gimbalBlocks.get(blockIndex - 1).packetSize];
            System.arraycopy(firmwareData, expectedBlocks.get(blockIndex - 1).offset + gimbalBlocks.get(blockIndex - 1).packetSize * blockOffset, chunk, 0, chunk.length);
            currentPacket = buildDataPacket(blockIndex, 2, blockOffset, chunk);
            transferStep++;
        }
    }

    private boolean handleFirmwareAck(int status) {
        if (status != 0) {
            // On failure, progress is rewound by the block's full-packet count and the block's
            // segment header is sent again.
            blockOffset = 0;
            sendSegmentHeader(blockIndex);
            sentPackets -= expectedBlocks.get(blockIndex - 1).size / gimbalBlocks.get(blockIndex - 1).packetSize;
            return false;
        }

        // Block 1 is followed by the index-1 type-4 frame again instead of the next header.
        if (blockIndex == 1) {
            currentPacket = buildCommand8(1, 4);
        } else if (blockIndex == expectedBlocks.size()) {
            // After the last block, the end frame is written directly and the update is reported
            // finished.
            writeCharacteristic(buildCommand8(1, 6));
            resetFirmwareUpdate();
            if (updateListener != null) {
                updateListener.onUpdateFinished();
            }
        } else {
            blockIndex++;
            sendSegmentHeader(blockIndex);
        }
        return true;
    }

    private boolean advanceFirmwareIndex(byte[] packet, int value) {
        // A type-3 reply whose value differs from the file checksum leaves blockOffset at 0 and
        // returns false, so the caller sends the block's data.
        if ((packet[0] & 0x0F) == 3 && value != expectedBlocks.get(blockIndex - 1).checksum) {
            blockOffset = 0;
            return false;
        } else if ((packet[0] & 0x0F) == 4) {
            blockIndex++;
            sendSegmentHeader(blockIndex);
        } else {
            // Any other reply, such as a type-3 reply whose checksum matches, treats the block as
            // present. The block's full packets are added to progress and the transfer continues
            // with the next header, or finishes after the last block.
            if (blockIndex == expectedBlocks.size()) {
                writeCharacteristic(buildCommand8(1, 6));
                resetFirmwareUpdate();
                if (updateListener != null) {
                    updateListener.onUpdateFinished();
                }
                return true;
            }
            sentPackets += (expectedBlocks.get(blockIndex - 1).size / gimbalBlocks.get(blockIndex - 1).packetSize);
            blockIndex++;
            sendSegmentHeader(blockIndex);
        }
        return true;
    }

    private void sendSegmentHeader(int index) {
        // Example: a block of 70000 bytes at index 2 gives the type byte 0x23 and the size bytes
        // 70 11 01 00.
        currentPacket = buildCommand12(index, 3, expectedBlocks.get(index - 1).size);
    }

    // Times 50 command round trips to choose the send interval for the firmware transfer.
    private void handleTestTick() {
        // Wraps at 50, so each 50th reply ends the test. The other replies each add one round-trip
        // time.
        testSampleCount = ++testSampleCount % 50;
        if (testSampleCount == 0) {
            // Example: 2000 ms summed over the samples gives testInterval 20 ms and testPeriod 500
            // / 20 = 25 ticks, so the firmware timer fires every 20 ms and each frame repeats
            // about every 500 ms.
            testInterval = testElapsed / 100L;
            testPeriod = 500 / (int) testInterval;

            // Below 50 ms the transfer proceeds: NORMAL mode lets the reply to this 0xC007 command
            // reach the 0xC107 case in handleCommand, which starts the transfer. At 50 ms or more,
            // UPDATE_TEST_ERR is reported.
            if (testInterval < 50L) {
                setModeNormal();
                transferStep = 0;
                enqueueCommand(1, 0xC007, 0xA153);
            } else {
                if (updateListener != null) {
                    updateListener.onUpdateError(CameraMessage.UpdateResult.UPDATE_TEST_ERR);
                }
                setModeNormal();
            }
        } else {
            long elapsed = System.currentTimeMillis() - lastTestTime;
            // A single round trip of 500 ms or more fails the test at once with UPDATE_TEST_ERR.
            if (elapsed >= 500L) {
                if (updateListener != null) {
                    updateListener.onUpdateError(CameraMessage.UpdateResult.UPDATE_TEST_ERR);
                }
                setModeNormal();
            } else {
                testElapsed += elapsed;
            }
            enqueueCommand(1, 6, 0);
            // The timestamp is taken after queuing, so each sample includes the wait for the 10 ms
            // command timer to send the probe.
            lastTestTime = System.currentTimeMillis();
        }
    }

    private void setModeNormal() {
        // Leaving UPDATE_TEST or CALIBRATION this way sends replies back to the param switch in
        // handleCommand.
        mode = WorkMode.NORMAL;
    }
}
