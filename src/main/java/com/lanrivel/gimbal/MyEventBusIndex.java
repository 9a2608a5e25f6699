/*
 * Precomputed EventBus subscriber table, so the bus need not scan subscriber classes by
 * reflection. A static map from subscriber class to its method descriptions is filled once when
 * the class loads, and EventBus asks getSubscriberInfo for each registered class. The method
 * names, event types and thread modes here must match the annotated methods in the activities
 * exactly.
 */
package com.lanrivel.gimbal;

import com.lanrivel.gimbal.activity.CameraActivity;
import com.lanrivel.gimbal.activity.SplashActivity;
import com.lanrivel.gimbal.event.BleConnectEvent;
import com.lanrivel.gimbal.event.FaceTrackResult;
import com.lanrivel.gimbal.event.NetworkConnectEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {

    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();
        // The true flag tells EventBus to also check superclasses of CameraActivity for subscriber
        // info.
        putSubscriberInfo(new SimpleSubscriberInfo(CameraActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("trackResultEvent", FaceTrackResult.class, ThreadMode.MAIN),
        }));
        putSubscriberInfo(new SimpleSubscriberInfo(SplashActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("bleConnectEvent", BleConnectEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("netWorkConnectEvent", NetworkConnectEvent.class, ThreadMode.MAIN),
        }));
    }

    private static void putSubscriberInfo(SubscriberInfo subscriberInfo) {
        SUBSCRIBER_INDEX.put(subscriberInfo.getSubscriberClass(), subscriberInfo);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A null result for a class not in the map makes EventBus fall back to reflection for that
        // subscriber.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
