package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.base.BaseEngine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class ApkUpdateTest extends AppTestBase {
    /**
     * The tests expect the download at resUrl plus newApk and its file under apkFile/1.0.1/.
     */
    static final String NEW_APK = "{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','newVersion':'1.0.1','newApk':'game.apk'}]}";

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // The system ends the download, so that the app's polling thread ends too
    @After
    public void endDownload() {
        // Only ids 0 to 9 are checked; marking each request successful lets the app's
        // status-polling thread stop before the next test.
        for (long id = 0; id < 10; id++) {
            if (downloads().getRequest(id) != null) shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    // The app's one download
    ShadowDownloadManager.ShadowRequest request() {
        // No upper bound: callers first wait until a request exists, since without one this loop
        // never ends.
        for (long id = 0; ; id++) {
            if (downloads().getRequest(id) != null) return shadowOf(downloads().getRequest(id));
        }
    }

    Activity launchAgreed() {
        // commit, unlike apply, writes the preference before launch can read it.
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        return driver.launch();
    }

    // The system's part: the download runs, ends with the file in place and says so
    void systemDownloads(String apk, byte[] content) throws Exception {
        ShadowDownloadManager.ShadowRequest request = request();
        // RUNNING, then a short sleep, gives the app's polling thread a chance to see the download
        // in progress before it succeeds.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Thread.sleep(5);
        // The file is written before the status turns successful, so the app never sees success
        // with no file in place.
        File file = new File(BaseEngine.getInstance(ApkDownloadManager.class).apkPath, apk);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Looper time lets the polling thread's progress updates reach the UI before the
        // completion broadcast arrives.
        driver.run(200);
        driver.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        driver.run(100);
    }

    Intent started(String action) {
        for (Intent intent : driver.otherIntents) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    byte[] apk() throws Exception {
        // The running app's own apk is a real archive and serves as the valid download.
        return Files.readAllBytes(new File(driver.app.getApplicationInfo().sourceDir).toPath());
    }

    @Test
    public void newVersionDownloadsAndInstallsOnceUnknownSourcesAreAllowed() throws Exception {
        versionFile(NEW_APK);
        Activity first = launchAgreed();
        // With installs from unknown sources denied, the app has to send the user to the system
        // settings first.
        shadowOf(driver.app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(driver.runUntil(() -> downloads().getRequestCount() == 1, 20000));
        ShadowDownloadManager.ShadowRequest request = request();
        assertEquals("http://127.0.0.1:18765/game.apk", request.getUri().toString());
        assertTrue(request.getDestination().toString(), request.getDestination().toString().endsWith("apkFile/1.0.1/game.apk"));
        systemDownloads("game.apk", apk());
        assertEquals(10000, UpdateOverlay.getInstance().downProgressBar.getProgress());

        // The settings intent names this package, so the permission asked for applies to this app
        // alone.
        Intent settings = started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.tencent.tmgp.longchengjue", settings.getData().toString());
        shadowOf(driver.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission now granted, returning RESULT_OK from settings lets the first
        // activity go on to install.
        shadowOf(first).receiveResult(settings, Activity.RESULT_OK, null);
        driver.run(50);
        Intent install = started(Intent.ACTION_INSTALL_PACKAGE);
        // The install uses the FileProvider content URI, which maps the downloaded path to
        // apk/1.0.1/game.apk, along with the package-archive MIME type.
        assertEquals("content://com.tencent.tmgp.longchengjue.fileProvider/apk/1.0.1/game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aFailedDownloadStartsAgainAndItsProgressShows() throws Exception {
        versionFile(NEW_APK);
        launchAgreed();
        assertTrue(driver.runUntil(() -> downloads().getRequestCount() == 1, 20000));
        long failed = 0;
        while (downloads().getRequest(failed) == null) failed++;
        shadowOf(downloads().getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        Thread.sleep(100);
        // the system's running downloads leave the failed one out
        ((DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(failed);
        assertTrue(driver.runUntil(() -> downloads().getRequestCount() == 1, 5000));
        // The retried content is no archive, yet progress still reaches 10000, so the bar follows
        // the download and not the install.
        systemDownloads("game.apk", "not an apk".getBytes());
        assertEquals(10000, UpdateOverlay.getInstance().downProgressBar.getProgress());
    }

    @Test
    public void anInvalidFileIsNotInstalled() throws Exception {
        versionFile(NEW_APK);
        launchAgreed();
        shadowOf(driver.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(driver.runUntil(() -> downloads().getRequestCount() == 1, 20000));
        systemDownloads("game.apk", "not an apk".getBytes());
        // Even with installs allowed, the non-zip download starts no install intent.
        assertEquals(null, started(Intent.ACTION_INSTALL_PACKAGE));
    }

    @Test
    public void hotApkIsDownloadedAfterTheBundledZipsAndNecessaryResources() throws Exception {
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','hotapk_version':'1.0.1','hotAPKUrl':'apk/'}]}");
        launchAgreed();
        assertTrue(driver.runUntil(() -> downloads().getRequestCount() == 1, 20000));
        // hotLib.zip is requested under hotAPKUrl, and Second/readme.txt already exists, so the
        // bundled zips were unpacked before it.
        assertEquals("http://127.0.0.1:18765/apk/hotLib.zip", request().getUri().toString());
        assertTrue(new File(my.alvinex.common.util.AppUtils.getFilesDir(driver.app), "Second/readme.txt").exists());
    }

    @Test
    public void inGameUpdateClickStartsTheSameDownload() throws Exception {
        versionFile("{'VersionList':[{'version':'default'}]}");
        launchAgreed();
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        // The game's update click with a URL and version starts the same DownloadManager download,
        // with no newApk entry in the version file.
        driver.find(MainActivity.class).onUpdateClick("http://127.0.0.1:18765/game.apk", "1.0.2");
        assertTrue(driver.runUntil(() -> downloads().getRequestCount() == 1, 5000));
        assertEquals("http://127.0.0.1:18765/game.apk", request().getUri().toString());
    }
}
