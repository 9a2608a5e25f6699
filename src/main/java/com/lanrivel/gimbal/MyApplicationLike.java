/*
 * Application delegate loaded through Tinker that sets up the rest of the app. It loads the native
 * libraries when the class initializes, then installs MultiDex and the Bugly Beta Tinker hook once
 * the base context is attached. In onCreate it installs the default EventBus with the generated
 * index, binds NetworkService and BluetoothLeService, and registers the download-complete
 * receiver. When a bound service connects, a marker event is posted on that bus, so any order
 * change must keep the bus installed before the services are bound.
 */
package com.lanrivel.gimbal;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.multidex.MultiDex;

import com.lanrivel.gimbal.download.DownloadCompleteReceiver;
import com.lanrivel.gimbal.event.BleConnectEvent;
import com.lanrivel.gimbal.event.NetworkConnectEvent;
import com.lanrivel.gimbal.sonycamera.CameraEventObserver;
import com.lanrivel.gimbal.sonycamera.RemoteApi;
import com.lanrivel.gimbal.sonycamera.TargetDevice;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MyApplicationLike extends DefaultApplicationLike {

    /**
     * Process-wide static slots for camera remote-control objects; nothing in this class assigns
     * them, so they stay null until other code does.
     */
    public static RemoteApi mRemoteApi;
    public static TargetDevice mTargetDevice;
    public static CameraEventObserver mCameraEventObserver;
    public static Set<String> mSupportedApiSet;

    static {
        // Runs when the class initializes, before any native method of the app is called, so the
        // methods bound to these libraries can be resolved.
        System.loadLibrary("native-lib");
        // OpenCV
        System.loadLibrary("opencv_java3");
    }

    public MyApplicationLike(android.app.Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // bugly
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);

        // install the default EventBus with the generated subscriber index
        EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();

        // Bind network and bluetooth services
        getApplication().bindService(new Intent(getApplication(), NetworkService.class), mNetworkServiceConnection, Context.BIND_AUTO_CREATE);
        // BIND_AUTO_CREATE creates each service if it is not running, so both exist once binding
        // completes; their connect callbacks then fire asynchronously on the main thread.
        getApplication().bindService(new Intent(getApplication(), BluetoothLeService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);

        // register file download receiver
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered on the real Application context and never unregistered here,
        // so it lives as long as the process.
        getApplication().registerReceiver(new DownloadCompleteReceiver(), filter);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Runs before onCreate; MultiDex is installed first so classes in secondary dex files are
        // loadable when the Tinker hook is installed.
        MultiDex.install(base);
        Beta.installTinker(this);
    }

    /**
     * This delegate is not itself an Application, so lifecycle callbacks must be forwarded to the
     * wrapped instance.
     */
    public void registerActivityLifecycleCallback(android.app.Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Only posts a BleConnectEvent; the binder is ignored, so subscribers reach the service
     * through its static getInstance instead.
     */
    private ServiceConnection mBleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            EventBus.getDefault().post(new BleConnectEvent());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

    };

    private ServiceConnection mNetworkServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EventBus.getDefault().post(new NetworkConnectEvent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

}
