/*
 * Launches the app from SplashActivity under Robolectric, after creating NetworkService and
 * BluetoothLeService as the host would, and follows it to the home screen. The main looper is
 * advanced two simulated seconds so that work the splash posted can run. The next started intent
 * must name MainActivity, and that same intent builds MainActivity, whose class name and visible
 * texts are then printed through texts().
 */
package com.lanrivel.gimbal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrivel.gimbal.activity.MainActivity;
import com.lanrivel.gimbal.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app from its launcher activity, as the README's start command does. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherMovesOnToMainActivity() {
        // Robolectric, the host, creates the services that MyApplicationLike binds.
        Robolectric.setupService(NetworkService.class);
        Robolectric.setupService(BluetoothLeService.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // This is null if the splash started nothing, and the next line would then fail with a
        // NullPointerException rather than an assertion message.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Screen reached: " + main.getClass().getSimpleName());
        System.out.println("It shows: " + texts(main.getWindow().getDecorView()));
    }

    /**
     * Walks the tree depth-first in child order. A shown, non-empty TextView yields "[text] ", a
     * ViewGroup yields its children's output, and any other view yields nothing. isShown also
     * checks ancestors, so text under a hidden parent is skipped; a layout holding "OK" and an
     * empty label gives "[OK] ".
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
