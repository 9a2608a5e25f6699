package com.lanrivel.gimbal;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application as Robolectric creates it for every test in one process: the default
 * EventBus that MyApplicationLike installs and ButterKnife's click debouncing are process-wide,
 * so what the previous test left is cleared.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        super.onCreate();
    }
}
