/*
 * Gives each test a freshly started app process on a device with mounted external storage and a
 * fixed phone device id, plus a local HTTP server that serves the files in one temporary folder
 * for the whole test class. Subclasses write what the server returns with versionFile, serve and
 * serveZip before launching, then drive activities through driver(). startGame skips the consent
 * dialog and waits for MainActivity. The folder is emptied before every test so a launch only sees
 * that test's files. unityMessages joins what the app logged under the "Unity" tag so tests can
 * search it for callback calls.
 */
package com.tencent.tmgp.longchengjue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import updateserver.StubServer;

/**
 * A new process of the app on a device with mounted storage, and the stand-in update server on a
 * folder of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Document root of the server, created once per class and shared by every test in it.
     */
    protected static File folder;
    protected static HttpServer server;
    /**
     * Created lazily by driver(); JUnit makes a new instance per test, so each test gets its own
     * driver.
     */
    protected AppDriver driver;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("update-files").toFile();
        server = StubServer.start(folder);
    }

    @AfterClass
    public static void stopServer() {
        // Guarded because startServer may have thrown before assigning; resetting to null makes a
        // repeated call do nothing.
        if (server != null) server.stop(0);
        server = null;
    }

    @AfterClass
    public static void removeFolder() {
        // Files go first because File.delete removes a directory only when it is empty.
        for (File f : folder.listFiles()) f.delete();
        folder.delete();
    }

    @Before
    public void newProcess() throws Exception {
        // Cleared before the new process starts, so a version file or zip written by an earlier
        // test cannot be read, and startGame's existence check sees only this test's files.
        for (File f : folder.listFiles()) f.delete();
        AppDriver.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // driver() creates this test's driver here, so the device id is set on the new process's
        // application.
        shadowOf((TelephonyManager) driver().app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    // What the test started ends before the next one
    @After
    public void stopTasks() {
        AppDriver.stopTasks();
        // Runs the main loop 300 ms after stopping so work already posted finishes inside this
        // test rather than the next.
        driver().run(300);
    }

    protected AppDriver driver() {
        if (driver == null) driver = new AppDriver();
        return driver;
    }

    // The player has agreed before; the update runs to the game's activity
    MainActivity startGame() throws Exception {
        // A version file served earlier by the test wins; the default is written only when none
        // exists.
        if (!new File(folder, "yinghe_mumu.json").exists()) versionFile("{'VersionList':[{'version':'default'}]}");
        // Storing "1" under ProtectionAgreement in the "conf" preferences makes the launch skip
        // the consent dialog; commit writes it before launch reads it.
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        driver.launch();
        // On timeout the failure message lists the visible texts, showing which screen the launch
        // stopped on.
        if (!driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000)) throw new AssertionError(driver.texts());
        driver.run(300);
        return driver.find(MainActivity.class);
    }

    // The version file the server sends for FirstActivity's config name
    static void versionFile(String json) throws Exception {
        // Single quotes become double quotes so JSON fits in Java literals without escapes:
        // {'version':'default'} is served as {"version":"default"}. A JSON value therefore cannot
        // contain a single quote.
        serve("yinghe_mumu.json", json.replace('\'', '"'));
    }

    static void serve(String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // A zip on the server holding the given name / text pairs
    static void serveZip(String name, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
            // Entries alternate name and text, e.g. ("assets/patch.txt", "patched") makes one
            // entry; an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String unityMessages() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.append(item.msg).append('\n');
        return messages.toString();
    }
}
