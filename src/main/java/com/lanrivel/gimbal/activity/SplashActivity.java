/*
 * Shows a fullscreen splash image, then opens MainActivity. After 2 seconds a timer checks only
 * whether BluetoothLeService has an instance. If it has none, the timer just marks the delay as
 * over, and the two EventBus subscribers then navigate once a connect event comes while the other
 * service exists. Events that arrive before the timer fires are ignored.
 */
package com.lanrivel.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.NetworkService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.util.ActivityLauncher;
import com.lanrivel.gimbal.event.BleConnectEvent;
import com.lanrivel.gimbal.event.NetworkConnectEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends AppCompatActivity {

    @BindView(R.id.splash_image)
    ImageView mImageSplash;

    private boolean delayElapsed = false;
    /**
     * Set by the event handlers so that, if both connect events arrive, only the first starts
     * MainActivity.
     */
    private boolean navigated = false;
    /**
     * Created with the activity on the main thread, so the delayed check runs there. onDestroy
     * removes that check so a closed splash cannot open MainActivity.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去除标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去除状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before any content is added, so setContentView comes after
        // it.
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);

        mImageSplash.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);//Navigation导航栏
        EventBus.getDefault().register(this);
        //2S之后蓝牙服务已就绪则跳转到主界面，否则等待连接事件再跳转
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (BluetoothLeService.getInstance() != null) {
                    ActivityLauncher.start(SplashActivity.this, new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                }else {
                    delayElapsed = true;
                }

            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleConnectEvent(BleConnectEvent event) {
        // Example: the timer finds no Bluetooth service and sets delayElapsed. A
        // NetworkConnectEvent that comes while that service is still null is ignored. A later
        // BleConnectEvent then navigates here if NetworkService has an instance.
        if (delayElapsed && !navigated && NetworkService.getInstance() != null) {
            ActivityLauncher.start(this,new Intent(SplashActivity.this, MainActivity.class));
            SplashActivity.this.finish();
            navigated = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void netWorkConnectEvent(NetworkConnectEvent event) {
        if (delayElapsed && !navigated && BluetoothLeService.getInstance() != null) {
            ActivityLauncher.start(this,new Intent(SplashActivity.this, MainActivity.class));
            SplashActivity.this.finish();
            navigated = true;
        }
    }

}
