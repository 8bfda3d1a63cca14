package com.tencent.tmgp.longchengjue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import updateserver.StubServer;

/**
 * The app's start (see README): the stand-in update server, then the app as Android starts it.
 * Prints the texts on screen whenever they change, taps the labels of -Dlabels ('|' between
 * them) in turn, and saves the last screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppStart {
    AppDriver driver;
    String shown = "";

    @Test
    public void start() throws Exception {
        // The device's part: mounted storage and a device id
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        HttpServer server = StubServer.start(new File(System.getProperty("folder", "stubs/update-files")));
        try {
            driver = new AppDriver();
            driver.launch();
            watch();
            String labels = System.getProperty("labels", "");
            for (String label : labels.isEmpty() ? new String[0] : labels.split("\\|")) {
                System.out.println("== tap " + label + (driver.tap(label) ? "" : ": not on screen"));
                watch();
            }
            driver.screenshot(new File("target/screen.png"));
            System.out.println("== screenshot target/screen.png");
        } finally {
            server.stop(0);
        }
    }

    // Runs the app for a while, printing the screen when its texts change (numbers aside)
    void watch() {
        long end = System.currentTimeMillis() + Long.getLong("wait", 8000);
        while (System.currentTimeMillis() < end) {
            driver.run(100);
            List<String> texts = driver.texts();
            String screen = driver.top().getClass().getName() + texts.toString().replaceAll("[0-9.]+", "#");
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("== screen " + driver.top().getClass().getSimpleName()
                        + (driver.dialog() != null ? " + dialog" : ""));
                for (String text : texts) {
                    System.out.println("  " + text.replace("\n", "\n  "));
                }
            }
            while (!driver.otherIntents.isEmpty()) {
                System.out.println("== started " + driver.otherIntents.remove(0));
            }
        }
    }
}
