package com.lanrivel.gimbal;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application as Robolectric creates it for every test in one process: the default
 * EventBus that MyApplicationLike installs is process-wide, so the previous test's is cleared.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        super.onCreate();
    }
}
