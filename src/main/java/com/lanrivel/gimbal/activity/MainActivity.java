/*
 * Runs the home screen. It shows a power progress ring, live pitch, roll and pan angles and the
 * current mode, all filled from packets the shared BLE service passes to the receiver registered
 * while the activity is resumed. Requests are paced by replies: onResume sends the first power and
 * mode requests, and each reply, handled on the UI thread, queues the next round of angle and
 * status requests when the queue is short. It also hosts a one-page ViewPager and registers an
 * update listener that offers an APK download. Runtime permission handling is passed to
 * MainPermissionHelper, and a second back press disconnects and exits.
 */
package com.lanrivel.gimbal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import permission.util.PermissionCallback;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.NetworkService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.update.ApkUpdateListener;
import com.lanrivel.gimbal.update.BleDataListener;
import com.lanrivel.gimbal.util.ActivityLauncher;
import com.lanrivel.gimbal.fragment.ContentFragment;
import com.lanrivel.gimbal.view.MyCircleProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    @BindView(R.id.progress_power)
    MyCircleProgressBar mCircleProgressPower;
    @BindView(R.id.text_pitch)
    TextView mTextPitch;
    @BindView(R.id.text_roll)
    TextView mTextRoll;
    @BindView(R.id.text_pan)
    TextView mTextPan;
    @BindView(R.id.text_name)
    TextView mTextName;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;

    /**
     * Backing list for the pager adapter. getItem and getCount both read it, so the page count
     * follows its size.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Time of the back press that last showed the exit toast. Starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0;
    /**
     * Advances once per poll round and cycles 0 to 59.
     */
    private int tickCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarHelper.setColor(MainActivity.this, getResources().getColor(R.color.blue));
        ButterKnife.bind(this);

        fragments.add(new ContentFragment());

        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // Registered here and removed only in onDestroy, so update results are handled for the
        // activity's whole lifetime, not just while it is resumed.
        NetworkService.getInstance().setApkListener(new ApkListener());
        MainPermissionHelper.requestPermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again in onPause, so packet handling and the reply-driven poll run only while
        // this screen is resumed.
        BluetoothLeService.getInstance().setRawDataListener(new PacketReceiver());

        if (BluetoothLeService.getInstance().isConnected()) {
            // Only two model names map to a display name. Any other model, including a null name,
            // shows an empty title, because the literal is on the left of equals.
            String modelName = "";

            if ("Rider-M".equals(BluetoothLeService.getInstance().getModelName())) {
                modelName = "EVO-SS";
            } else if ("Crane".equals(BluetoothLeService.getInstance().getModelName())) {
                modelName = "EVO_Rage";
            }

            mTextName.setText(modelName);

            // Requests 6 and 39 start the reply-driven poll in onPacketReceived. When disconnected
            // nothing is sent, and the displays keep their previous values.
            BluetoothLeService.getInstance().enqueueCommand(1, 6, 0);
            BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothLeService.getInstance().setRawDataListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove APK listener
        NetworkService.getInstance().setApkListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press, or any press more than 1000 ms after the last toast, only warns. A
            // second press within 1000 ms exits.
            if ((System.currentTimeMillis() - lastBackPressTime) > 1000) {
                Toast.makeText(MainActivity.this, getString(R.string.exit_main_info), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // The connection listener is cleared first, then the service is told to
                // disconnect, and the activity finishes 300 ms later.
                BluetoothLeService.getInstance().setConnectionListener(null);
                BluetoothLeService.getInstance().disconnect();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
            // Returning true consumes every back press, so the default handling never closes this
            // screen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void onPacketReceived(byte[] data) {
        // Unlike the control screen, the value is read as a signed short, so angles can be
        // negative. Bytes FF 38 give -200, shown as -2.0°, and 1234 is shown as 12.3°. data must
        // hold at least five bytes.
        short value = (short) ((data[3] & 0xff) << 8 | data[4] & 0xff);

        switch ((data[1] & 0xff) << 8 | data[2] & 0xff) {
            case 0x106:
                updatePowerForModel(value);
                break;
            case 0x122:
                // Angles arrive in hundredths of a degree. The default locale decides the decimal
                // separator.
                mTextPitch.setText(String.format(Locale.getDefault(), "%2.1f°", (value / 100.0)));
                break;
            case 0x123:
                mTextRoll.setText(String.format(Locale.getDefault(), "%2.1f°", (value / 100.0)));
                break;
            case 0x124:
                mTextPan.setText(String.format(Locale.getDefault(), "%2.1f°", (value / 100.0)));
                break;
            case 0x127:
                // Values outside 0 to 2 leave the mode text unchanged.
                if (value == 0) {
                    mCircleProgressPower.setProgressTitleModeText(getString(R.string.control_follow));
                } else if (value == 1) {
                    mCircleProgressPower.setProgressTitleModeText(getString(R.string.control_lock));
                } else if (value == 2) {
                    mCircleProgressPower.setProgressTitleModeText(getString(R.string.control_full));
                }
                break;
        }

        // Poll the angles, then power on every 60th poll and mode on the others
        if (BluetoothLeService.getInstance().isQueueShort()) {
            BluetoothLeService.getInstance().enqueueCommand(1, 0x22, 0);
            BluetoothLeService.getInstance().enqueueCommand(1, 0x23, 0);
            BluetoothLeService.getInstance().enqueueCommand(1, 0x24, 0);

            // tickCounter is tested before it advances, so request 6 goes out in the very first
            // round and then every 60th. For example, rounds 1, 61 and 121 send 6, and rounds 2 to
            // 60 send 39.
            if (tickCounter == 0) {
                BluetoothLeService.getInstance().enqueueCommand(1, 6, 0);
            } else {
                BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
            }

            tickCounter = ++tickCounter % 60;
        }
    }

    private void updatePowerForModel(short value) {
        // With no model name the ring keeps its current value. A name not listed below resets it
        // to 0.
        if (BluetoothLeService.getInstance().getModelName() == null) {
            return;
        }

        // element sets full scale: the reading that fills the ring is element times 400, which is
        // 400, 800 or 1600.
        switch (BluetoothLeService.getInstance().getModelName()) {
            case "Smooth":
                setPowerProgress(value, 1);
                break;
            case "Crane":
            case "Crane-M":
            case "Rider-M":
                setPowerProgress(value, 2);
                break;
            case "Shining":
                setPowerProgress(value, 4);
                break;
            default:
                mCircleProgressPower.setProgress(0);
                break;
        }
    }

    private void setPowerProgress(short value, int element) {
        // Readings at or above full scale show 100. Below that, integer division gives the
        // percentage; for example, element 2 and value 600 give 600*100/800 = 75. The
        // multiplication stays in int range for any short.
        if (value >= element * 400) {
            mCircleProgressPower.setProgress(100);
        } else {
            mCircleProgressPower.setProgress(value * 100 / (element * 400));
        }
    }

    @OnClick(R.id.linear_connect)
    public void onClickConnect() {
        ActivityLauncher.start(MainActivity.this, new Intent(MainActivity.this, ConnectActivity.class));
    }

    void onPermissionGranted() {
    }

    void showPermissionRationale(PermissionCallback callback) {
        showPermissionDialog(R.string.permission_rationale, callback);
    }

    void closeActivity() {
        MainActivity.this.finish();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission outcomes are decided in MainPermissionHelper. This only passes the request
        // code and grant results on with this activity.
        MainPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}

    /**
     * Allow runs callback.onRationaleConfirmed() and deny runs callback.onPermissionDenied().
     */
    private void showPermissionDialog(int messageId, final PermissionCallback callback) {
        // Not cancelable, so back and outside taps do not close it; it ends only through allow or
        // deny.
        new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
            .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onRationaleConfirmed();
                }
            })
            .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onPermissionDenied();
                }
            })
            .setCancelable(false)
            .setMessage(messageId)
            .show();
    }

    private class ApkListener implements ApkUpdateListener {

        @Override
        public void onCheckFailed() {
        }

        @Override
        public void onLatestVersion() {
        }

        @Override
        public void onNewVersion(final String title, final String message) {

            // Builds the dialog on the UI thread, so this callback may be invoked from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText(title);
                    pDialog.setContentText(message);
                    pDialog.setConfirmText(getString(R.string.exit_yes));
                    pDialog.setCancelText(getString(R.string.exit_cancel));
                    pDialog.setCancelable(true);
                    pDialog.show();
                    // Only the confirm button triggers downloadApk, after cancelling the dialog.
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();

                            NetworkService.getInstance().downloadApk();
                        }
                    });
                }
            });
        }
    }

    private class PacketReceiver implements BleDataListener {

        @Override
        public void onDataReceived(final byte[] data) {
            // Posts to the UI thread because onPacketReceived updates views and the poll counter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPacketReceived(data);
                }
            });
        }
    }
}
