/*
 * Drives the app in Robolectric from its launcher activity through each screen it starts, against
 * the local account server. Each round clicks the accept text if it is shown, runs the main looper
 * for one second of its clock, and builds the next started activity from its intent. Rounds repeat
 * until no activity is started. texts then walks the final screen's view tree and the result is
 * printed. The closing assert only requires that the app left the splash screen.
 */
package com.tortarix.ipcam.android;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortarix.ipcam.android.mains.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command: with the replacement account server on loopback and the stand-in camera SDK,
 * starts the launcher activity, follows the screens it opens (accepting the terms) and prints the
 * screen it reaches with the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHosts.server();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next;
        do {
            View accept = screen.findViewById(R.id.accept_text);
            if (accept != null && accept.isShown()) {
                accept.performClick();
            }
            // Advancing the looper clock lets work posted with delays of up to a second run before
            // the check for a started activity.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // The activity is built with the same intent, so the new screen sees the extras
                // its caller put in.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } while (next != null);
        StringBuilder out = new StringBuilder("Screen reached: " + screen.getClass().getName() + "\n");
        texts(screen.getWindow().getDecorView(), out);
        System.out.println(out);
        assertNotEquals(SplashScreenActivity.class, screen.getClass());
    }

    /**
     * Walks the tree depth first and prints only shown, non-empty TextViews, so hidden views and
     * empty labels add nothing. Subclasses such as Button count as TextViews too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
