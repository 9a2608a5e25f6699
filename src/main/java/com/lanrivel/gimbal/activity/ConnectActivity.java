/*
 * Lists nearby Bluetooth LE devices and lets the user connect to or disconnect one by tapping its
 * row, with each row held as a HashMap and shown through a SimpleAdapter. onCreate binds the
 * views, sets the switch image and, if Bluetooth is on, starts a delayed scan. It also registers
 * the pull-to-refresh, row-click and scan listeners on the shared BluetoothLeService instance.
 * onResume re-adds the connected device and installs a connection listener that finishes the
 * activity on connect and blanks a row's state on disconnect. onPause stops scanning, and
 * permission handling is passed to ConnectPermissionHelper.
 */
package com.lanrivel.gimbal.activity;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.update.BleStateListener;
import com.lanrivel.gimbal.update.ScanListener;

import permission.util.PermissionCallback;
import util.statusbar.StatusBarHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙连接界面
 */

public class ConnectActivity extends AppCompatActivity
{
    /**
     * 刷新控件
     */
    @BindView(R.id.refresh)
    SwipeRefreshLayout      mRefreshLayout;

    /**
     * ListView的Adapter
     */
    private SimpleAdapter mLvDevicesAdapter;
    /**
     * 设备列表
     */
    private List<HashMap<String, Object>> mListDevices = new CopyOnWriteArrayList<>();
    /**
     * 当前被点击的item的Index
     */
    private int mCurrentIndex = -1;
    /**
     * 蓝牙开关控件
     */
    @BindView(R.id.button_switch)
    ImageButton             mBluetoothSwitchButton;
    /**
     * 蓝牙状态文字控件
     */
    @BindView(R.id.bluetooth_state)
    TextView                mBluetoothState;
    //key values
    private final String KEY_ITEM_STRENGTH = "ItemStrength";
    /**
     * These keys name the columns of each row map. In this order they match the four view ids
     * given to the SimpleAdapter. KEY_ITEM_STRENGTH holds a mipmap resource id and the others hold
     * strings.
     */
    private final String KEY_ITEM_NAME     = "ItemName";
    private final String KEY_ITEM_ADDR     = "ItemAddr";
    private final String KEY_ITEM_STATE    = "ItemState";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be set before binding, otherwise the required views are not found.
        setContentView(R.layout.activity_connect);
        ButterKnife.bind(this);
        // 状态栏颜色
        StatusBarHelper.setColor(this, getResources().getColor(R.color.blue));
        // 设备列表控件
        ListView lvDevices = findViewById(R.id.list_disconnected);
        // 设备列表控件适配器
        mLvDevicesAdapter = new SimpleAdapter(ConnectActivity.this, mListDevices, R.layout.list_device_item, new
                String[]{KEY_ITEM_STRENGTH, KEY_ITEM_NAME, KEY_ITEM_ADDR, KEY_ITEM_STATE}, new int[]{R.id
                .bluetooth_strength, R.id.bluetooth_name, R.id.bluetooth_addr, R.id.bluetooth_state});
        // 设置适配器
        lvDevices.setAdapter(mLvDevicesAdapter);
        // 设置state开关显示
        if (BluetoothLeService.getInstance().isBluetoothEnabled())
        {
            mBluetoothSwitchButton.setImageResource(R.mipmap.switch_on_up);
            mBluetoothState.setText(R.string.connect_state_on);
            // The scan is only scheduled when Bluetooth is already on. Otherwise
            // onBluetoothStateChanged starts it once the adapter is enabled.
            scheduleScan();
        }
        else
        {
            mBluetoothSwitchButton.setImageResource(R.mipmap.switch_off_up);
            mBluetoothState.setText(R.string.connect_state_off);
        }
        // 刷新控件监听器
        mRefreshLayout.setColorSchemeResources(R.color.orange);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull-to-refresh scan runs for 10 seconds: the stop is posted first, then the
                // list is emptied and scanning starts. When Bluetooth is off, the spinner is
                // simply hidden again.
                if (BluetoothLeService.getInstance().isBluetoothEnabled())
                {
                    // 重新搜索
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BluetoothLeService.getInstance().scan(false);
                            mRefreshLayout.setRefreshing(false);
                        }
                    }, 10000);
                    // clear the list every time you refresh
                    mListDevices.clear();
                    mLvDevicesAdapter.notifyDataSetChanged();
                    // check if the connected device is also on the refreshed list
                    syncConnectedDevice();
                    // Scanning starts only after the list is emptied, so this scan's results fill
                    // a fresh list through onDeviceFound.
                    BluetoothLeService.getInstance().scan(true);
                }
                else
                    mRefreshLayout.setRefreshing(false);
            }
        });
        // 点击item事件
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // There are three cases. With nothing connected, the row connects. Tapping the
                // connected device's row disconnects it. Tapping another row disconnects first and
                // connects the new one 500 ms later. Example: A is connected at row 0
                // (mCurrentIndex 0) and row 2 is tapped. Row 0's state becomes empty, row 2 shows
                // connecting, and connect(row 2's address, 10000) runs after the delay.
                if (position >= 0 && position < mListDevices.size())
                {
                    // 停止scan
                    BluetoothLeService.getInstance().scan(false);
                    mRefreshLayout.setRefreshing(false);
                    // Scanning and the spinner are stopped before any case, so a connect is never
                    // started while a scan is running from this screen.
                    if (BluetoothLeService.getInstance().getConnectedDevice() == null)
                    {
                        // 记录选中为当前选中 <修改状态显示>
                        mCurrentIndex = position;
                        mListDevices.get(mCurrentIndex).put(KEY_ITEM_STATE, getString(R.string.connect_connecting));
                        mLvDevicesAdapter.notifyDataSetChanged();
                        // 连接设备
                        BluetoothLeService.getInstance().connect((String) mListDevices.get(mCurrentIndex)
                                .get(KEY_ITEM_ADDR), 10000);
                    }
                    else if (BluetoothLeService.getInstance().getConnectedDevice().getAddress().equals(mListDevices.get
                            (position).get(KEY_ITEM_ADDR)))
                    {
                        BluetoothLeService.getInstance().disconnect();
                        mCurrentIndex = position;
                        mListDevices.get(mCurrentIndex).put(KEY_ITEM_STATE, "");
                        mLvDevicesAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        BluetoothLeService.getInstance().disconnect();
                        // mCurrentIndex may point past a list that was cleared since the last tap,
                        // so it is range-checked before the old row is reset.
                        if (mCurrentIndex >= 0 && mCurrentIndex < mListDevices.size())
                            mListDevices.get(mCurrentIndex).put(KEY_ITEM_STATE, "");
                        // 记录选中为当前选中 <修改状态显示>
                        mCurrentIndex = position;
                        mListDevices.get(mCurrentIndex).put(KEY_ITEM_STATE, getString(R.string.connect_connecting));
                        // The connect is deferred 500 ms after the disconnect. The address is
                        // read when it is posted, so a list changed meanwhile does not matter.
                        mLvDevicesAdapter.notifyDataSetChanged();
                        final String address = (String) mListDevices.get(mCurrentIndex).get(KEY_ITEM_ADDR);
                        // 连接设备
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                BluetoothLeService.getInstance().connect(address, 10000);
                            }
                        }, 500);
                    }
                }
            }
        });
        // 设置Scan监听器
        BluetoothLeService.getInstance().setScanListener(new ScanListener()
        {
            @Override
            public void onBluetoothStateChanged(boolean state)
            {
                // The list is emptied on both transitions. Only turning Bluetooth on restarts the
                // timed scan, and the switch image and text follow the new state.
                if (state)
                {
                    mListDevices.clear();
                    mLvDevicesAdapter.notifyDataSetChanged();
                    mBluetoothSwitchButton.setImageResource(R.mipmap.switch_on_up);
                    mBluetoothState.setText(R.string.connect_state_on);
                    scheduleScan();
                }
                else
                {
                    mListDevices.clear();
                    mLvDevicesAdapter.notifyDataSetChanged();
                    mBluetoothSwitchButton.setImageResource(R.mipmap.switch_off_up);
                    mBluetoothState.setText(R.string.connect_state_off);
                }
            }

            @Override
            public void onDeviceFound(final BluetoothDevice device, final int rssi)
            {
                // Posted to the UI thread because addDevice changes the adapter's list and
                // notifies the ListView.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // getName() can return null, and addDevice stores a null name unchanged.
                        addDevice(device, device.getName(), rssi);
                    }
                });
            }
        });
        // 权限判断
        ConnectPermissionHelper.requestPermissions(ConnectActivity.this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // 判断是否需要更新connected device to the list
        syncConnectedDevice();
        // Set the listener for connection complete.
        BluetoothLeService.getInstance().setConnectionListener(new BleStateListener()
        {
            @Override
            public void onConnected()
            {
                finish();
            }

            @Override
            public void onDisconnected(final String deviceAddr)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Moved to the UI thread for the same reason as onDeviceFound, because the
                        // adapter is notified.
                        resetDeviceState(deviceAddr);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen stops any scan, whether it came from a refresh, the schedule or a
        // pending delayed start.
        BluetoothLeService.getInstance().scan(false); // stop the scanning
    }

    @OnClick(R.id.linear_back)
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.linear_back:
                finish();
                break;
            default:
                break;
        }
    }

    @OnTouch(R.id.button_switch)
    public boolean onTouch(MotionEvent event)
    {
        // ACTION_DOWN only shows the pressed image. ACTION_UP toggles Bluetooth, and the final
        // image and text are set later by onBluetoothStateChanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (BluetoothLeService.getInstance().isBluetoothEnabled())
                mBluetoothSwitchButton.setImageResource(R.mipmap.switch_on_down);
            else
                mBluetoothSwitchButton.setImageResource(R.mipmap.switch_off_down);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (BluetoothLeService.getInstance().isBluetoothEnabled())
            {
                // 停止扫描
                BluetoothLeService.getInstance().scan(false);
                // 关闭蓝牙
                BluetoothLeService.getInstance().disableBluetooth();
                if (mRefreshLayout.isRefreshing()) // when you shut down bluetooth, refresher will stop running
                    mRefreshLayout.setRefreshing(false);
            }
            else
                BluetoothLeService.getInstance().enableBluetooth();
        }
        // Returning false lets the ImageButton's own touch handling run as well.
        return false;
    }

    /**
     * disconnect -> reset its state
     *
     * @param addr
     */
    private void resetDeviceState(String addr)
    {
        // Stops at the first row whose address equals addr. If no row matches, nothing changes.
        for (int i = 0; i < mListDevices.size(); i++)
        {
            if (mListDevices.get(i).get(KEY_ITEM_ADDR).equals(addr))
            {
                mListDevices.get(i).put(KEY_ITEM_STATE, "");
                mLvDevicesAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * a common add device method
     *
     * @param device
     * @param deviceName
     */
    private void addDevice(BluetoothDevice device, String deviceName, int rssi)
    {
        // 如果已经扫描过
        for (HashMap<String, Object> deviceItem : mListDevices)
        {
            // containsValue compares the address against every value in the row, so a device
            // already listed is skipped and each address keeps a single row.
            if (deviceItem.containsValue(device.getAddress()))
                return;
        }
        HashMap<String, Object> itemMap = new HashMap<>();
        // 信号强度
        if (rssi >= -60)
        {
            itemMap.put(KEY_ITEM_STRENGTH, R.mipmap.listview_strength4);
        }
        else if (rssi < -60 && rssi >= -70)
        {
            itemMap.put(KEY_ITEM_STRENGTH, R.mipmap.listview_strength3);
        }
        else if (rssi < -70 && rssi >= -80)
        {
            itemMap.put(KEY_ITEM_STRENGTH, R.mipmap.listview_strength2);
        }
        else
        {
            itemMap.put(KEY_ITEM_STRENGTH, R.mipmap.listview_strength1);
        }
        // 将设备名从 Rider-M 修改为 EVO-SS, 将设备名从 Crane 修改为 EVO_Rage
        if (deviceName != null && deviceName.contains("Rider-M"))
            deviceName = deviceName.replace("Rider-M", "EVO-SS");
        else if (deviceName != null && deviceName.contains("Crane"))
            deviceName = deviceName.replace("Crane", "EVO_Rage");
        itemMap.put(KEY_ITEM_NAME, deviceName);
        itemMap.put(KEY_ITEM_ADDR, device.getAddress());
        itemMap.put(KEY_ITEM_STATE, "");
        mListDevices.add(itemMap);
        mLvDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * scan schedule
     */
    private void scheduleScan()
    {
        // The scan starts 2 seconds after the call and is stopped at 12 seconds, giving a
        // 10-second window that matches the refresh scan. The spinner shows during this window.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BluetoothLeService.getInstance().scan(true);
                mRefreshLayout.setRefreshing(true);
            }
        }, 2000);

        // 搜索时间
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BluetoothLeService.getInstance().scan(false);
                if (mRefreshLayout.isRefreshing())
                    mRefreshLayout.setRefreshing(false);
            }
        }, 12000);
    }

    /**
     * check if the device already connected successfully. If it is true, then make a synchronization.
     */
    private void syncConnectedDevice()
    {
        // When a device is connected but missing from the list, it is added marked as connected.
        // It gets the fixed strength2 icon because no signal level is known here.
        if (BluetoothLeService.getInstance() != null && BluetoothLeService.getInstance().isConnected())
        {
            // check if the connected device is on the list yet
            for (HashMap<String, Object> deviceItem : mListDevices)
            {
                if (deviceItem.containsValue(BluetoothLeService.getInstance().getConnectedDevice().getAddress()))
                    return;
            }
            // if you cannot discover it on list, then you need to add it.
            HashMap<String, Object> item = new HashMap<>();
            item.put(KEY_ITEM_STRENGTH, R.mipmap.listview_strength2);
            item.put(KEY_ITEM_NAME, BluetoothLeService.getInstance().getConnectedDevice().getName());
            item.put(KEY_ITEM_ADDR, BluetoothLeService.getInstance().getConnectedDevice().getAddress());
            item.put(KEY_ITEM_STATE, getString(R.string.connect_connected));
            mListDevices.add(item);
            mLvDevicesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Result handling is passed to the helper, which is given the result codes along with this
        // activity.
        ConnectPermissionHelper.handlePermissionResult(ConnectActivity.this, requestCode, grantResults);
    }

    void onPermissionGranted()
    {
    }

    /**
     * 展示权限说明
     */
    void showRationale(PermissionCallback callback)
    {
        // Shows the rationale through the shared dialog, which hands the user's choice back to
        // callback.
        showRationaleDialog(R.string.permission_rationale, callback);
    }

    void onPermissionDenied()
    {

    }

    /**
     * 显示权限说明界面
     *
     * @param messageResId
     * @param callback
     */
    private void showRationaleDialog(int messageResId, final PermissionCallback callback)
    {
        // The allow button calls callback.onRationaleConfirmed and the deny button calls callback.onPermissionDenied, so
        // callback must not be null.
        new AlertDialog.Builder(this).setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.onRationaleConfirmed();
            }
        }).setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.onPermissionDenied();
            }
        }).setCancelable(false).setMessage(messageResId).show();
    }
}
