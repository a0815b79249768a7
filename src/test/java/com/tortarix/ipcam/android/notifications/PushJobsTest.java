package com.tortarix.ipcam.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.util.CommUtils;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void splashRegistersTheBrandsPushProvider() throws Exception {
        TestHosts.server();
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String[][] brands = {{"meizu", "meizu", "5"}, {"HONOR", "HONOR", "9"}, {"HUAWEI", "huawei", "6"}, {"vivo", "vivo", "7"}, {"OPPO", "oppo", "8"}};
        for (String[] b : brands) {
            app.getSharedPreferences("comm", 0).edit().clear().commit();
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", b[0]);
            ReflectionHelpers.setStaticField(Build.class, "BRAND", b[1]);
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            waitFor(() -> b[2].equals(CommUtils.getPrefString(app, "os", "")));
            assertEquals(b[1], b[2], CommUtils.getPrefString(app, "os", ""));
        }
    }
}
