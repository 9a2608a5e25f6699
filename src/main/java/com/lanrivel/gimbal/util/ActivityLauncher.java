/*
 * Starts the given intent from the given activity and adds no further handling.
 */
package com.lanrivel.gimbal.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
