/*
 * Runs whole update flows against the local HTTP server: each test serves a version file and the
 * zips or resource list it names, launches with the agreement accepted, and follows the
 * UpdateOverlay windows until MainActivity appears. In the full flow, the necessary resources come
 * first, then the size tip, then the apk assets, native library and dex packages, then a restart
 * window before the game runs. Other tests cover each package's error code and retry,
 * FileDownloader's storage check and resumed download, and calls the running game makes into the
 * update classes.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.AppPaths;
import my.alvinex.common.def.NativeLibPaths;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.FileDownloader;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.ConfigDownloadManager;
import my.alvinex.common.update.manager.SoUpdater;
import my.alvinex.common.update.manager.UpdateManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.JsonFileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class UpdateStepsTest extends AppTestBase {
    /**
     * Every version is 1.0.1, so each package is fetched from resUrl. showUpdateWndSize 5 sets the
     * size above which the tip is shown, and IsOpenAndroidUpdateTip turns the tip on.
     */
    static final String FULL = "{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/',"
            + "'resVersion':'1.0.1','unityNecessaryResVersion':'1.0.1','patchAssest_version':'1.0.1',"
            + "'libVersion':'1.0.1','dmVersion':'1.0.1','showUpdateWndSize':'5','IsOpenAndroidUpdateTip':'1'}]}";

    void serveAllZips() throws Exception {
        // The first line's size, 10485760 bytes, is 10 × 1048576 and gives the 10.00MB in the tip;
        // the 1 MB line is not part of that sum.
        serve("ResourceList.txt", "Android/Scene1.ab#10485760#m#0#1#t2\nAndroid/First.ab#1048576#m#0#1#v1\n");
        // Each zip holds one file that a test later looks for in the app's folders.
        serveZip("unityNecessaryRes.zip", "SpecialRes/new.txt", "necessary");
        serveZip("assets.zip", "assets/patch.txt", "patched");
        serveZip("hotLib.zip", "libgame.so", "not a real lib");
        serveZip("dm.zip", "classes.dex", "dex");
    }

    void launchAgreed() {
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        driver.launch();
    }

    boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The root for files unpacked outside the res folder, such as SpecialRes and Picture.
     */
    File files() {
        return new File(AppUtils.getFilesDir(driver.app));
    }

    @Test
    public void everyStepDownloadsAndUnpacksThenLaterStartsTheGame() throws Exception {
        versionFile(FULL);
        serveAllZips();
        launchAgreed();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        // 10 MB of new game resources is over 5 MB: the tip first
        assertTrue(driver.runUntil(() -> shown(overlay.updateTipWnd), 20000));
        String tip = overlay.updateDesc.getText().toString();
        assertTrue(tip, tip.startsWith("游戏版本已更新至1.0.1") && tip.contains("10.00MB"));
        // The necessary resources are unpacked and recorded before the tip waits for the player.
        assertTrue(new File(files(), "SpecialRes/new.txt").exists());
        assertEquals("1.0.1", UpdateController.getInstance().updater.localConfig.unityNecessaryResVersion);

        // 立即更新 accepts the tip; the remaining packages run and the restart window follows.
        assertTrue(driver.tap("立即更新"));
        assertTrue(driver.runUntil(() -> shown(overlay.restartTipWnd), 20000));
        assertTrue(shown(overlay.btnRestartLater));
        // AndroidManifest.xml in the res folder shows the apk was unpacked there with the patch
        // added, while assets/First.zip was left out.
        assertTrue(new File(AppPaths.getResPath(driver.app), "AndroidManifest.xml").exists());
        assertTrue(new File(AppPaths.getResPath(driver.app), "assets/patch.txt").exists());
        assertFalse(new File(AppPaths.getResPath(driver.app), "assets/First.zip").exists());
        assertTrue(new File(AppPaths.getTempApkPath(driver.app)).exists());
        assertTrue(new File(AppPaths.getSoDir(driver.app, AppConfig.soFolderName), "libgame.so").exists());
        assertTrue(new File(AppPaths.getDexPath(driver.app), "classes.dex").exists());
        assertEquals("1.0.1", UpdateBootstrap.config.dexInfo.localVersion);
        assertEquals(View.VISIBLE, overlay.downProgressBar.getVisibility());
        // The game must not start while the restart window is up.
        assertNull(driver.find(MainActivity.class));

        // 稍后 defers the restart, and the game starts from the rebuilt apk.
        assertTrue(driver.tap("稍后"));
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        // the rebuilt apk is in use: its assets are the app's
        assertTrue(new File(AppPaths.getApkPath(driver.app)).exists());
        assertEquals("patched", new java.util.Scanner(driver.app.getAssets().open("patch.txt")).next());

        // the game has fetched its resources: a new process finds nothing newer
        JsonFileUtils.writeString("{'resVersion':'1.0.1'}".replace('\'', '"'), new File(AppUtils.getVersionDir(driver.app), "Version.txt"));
        // kill and launch run the check again in a fresh process over the same files.
        driver = driver.kill();
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        assertFalse(shown(UpdateOverlay.getInstance().updateTipWnd));
    }

    @Test
    public void resourceListCountsEachLineOnceAndTheUpdateGoesOnWithoutIt() throws Exception {
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','resVersion':'1.0.1',"
                + "'showUpdateWndSize':'5','IsOpenAndroidUpdateTip':'1'}]}");
        // The second line has only a name; the total stays 10.00MB, so that line adds nothing to
        // the size.
        serve("ResourceList.txt", "Android/Scene1.ab#10485760#m#0#1#t2\nAndroid/Scene2.ab\n");
        launchAgreed();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> shown(overlay.updateTipWnd), 20000));
        assertTrue(overlay.updateDesc.getText().toString(), overlay.updateDesc.getText().toString().contains("10.00MB"));
        // without resUrl the list's address is no URL
        driver = driver.kill();
        versionFile("{'VersionList':[{'version':'default','resVersion':'1.0.1'}]}");
        launchAgreed();
        // The failed list fetch must not stop the launch.
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
    }

    @Test
    public void fileDownloaderReportsUnmountedStorageAndResumesItsPart() throws Exception {
        List<Object> heard = new ArrayList<>();
        // Records what the downloader reports, in order, so the test can check for one error first
        // and one completion later.
        DownloadListener listener = new DownloadListener() {
            public void onProgress(float downloaded, float count) { }
            public void onResponseError(int code) { heard.add(code); }
            public void onComplete(File file) { heard.add(file); }
            public void onError(Exception exception) { heard.add(exception); }
        };
        File part = new File(files(), "part.txt");
        // With storage unmounted, run reports exactly one exception and nothing else.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        new FileDownloader("http://127.0.0.1:18765/part.txt", part.getPath(), listener).run();
        assertTrue(heard.toString(), heard.size() == 1 && heard.get(0) instanceof Exception);
        // a server that sends the range asked for
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port.
        HttpServer ranged = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ranged.createContext("/", x -> {
            // The start offset is the digits of the Range header: a header such as bytes=3- gives
            // 3, so 'def' is sent with status 206.
            byte[] rest = "abcdef".substring(Integer.parseInt(x.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""))).getBytes();
            x.sendResponseHeaders(206, rest.length);
            x.getResponseBody().write(rest);
            x.close();
        });
        ranged.start();
        try {
            JsonFileUtils.writeString("abc", part);
            FileDownloader resumed = new FileDownloader("http://127.0.0.1:" + ranged.getAddress().getPort() + "/part.txt", part.getPath(), listener);
            // Setting downloaded to 3, the length of 'abc' already in the part file, makes the
            // downloader ask for the rest; the file ends as 'abc' plus 'def'.
            resumed.downloaded = 3;
            resumed.run();
        } finally {
            ranged.stop(0);
        }
        assertEquals("abcdef", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
        // Index 1, because the unmounted run already put one exception at index 0.
        assertEquals(part, heard.get(1));
    }

    @Test
    public void immediateRestartOffersOnlyTheRestart() throws Exception {
        // restartAfterUpdate '1' makes the restart compulsory: there is no later button, and the
        // game still isn't up 500 ms later.
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','dmVersion':'1.0.1','restartAfterUpdate':'1'}]}");
        serveZip("dm.zip", "classes.dex", "dex");
        launchAgreed();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> shown(overlay.restartTipWnd), 20000));
        assertFalse(shown(overlay.btnRestartLater));
        driver.run(500);
        assertNull(driver.find(MainActivity.class));
    }

    @Test
    public void missingZipShowsItsCodeAndRetryDownloadsIt() throws Exception {
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','libVersion':'1.0.1'}]}");
        launchAgreed();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> shown(overlay.errorTipWnd), 20000));
        // 5001 for the library package, followed by the HTTP 404.
        assertTrue(overlay.errorTipCode.getText().toString().endsWith("(5001404)"));
        serveZip("hotLib.zip", "libgame.so", "not a real lib");
        assertTrue(driver.tap("重试"));
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        assertTrue(new File(AppPaths.getSoDir(driver.app, AppConfig.soFolderName), "libgame.so").exists());
    }

    @Test
    public void failedNecessaryResourcesRetryUnpacksTheBundledOnesAndDownloadsAgain() throws Exception {
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','unityNecessaryResVersion':'1.0.1'}]}");
        launchAgreed();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> shown(overlay.errorTipWnd), 20000));
        // 6001 for the necessary resources, followed by the 404.
        assertTrue(overlay.errorTipCode.getText().toString().endsWith("(6001404)"));
        serveZip("unityNecessaryRes.zip", "SpecialRes/new.txt", "necessary");
        assertTrue(driver.tap("重试"));
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        // After the retry, the bundled readme, the library folder and the logo picture are
        // unpacked again, and new.txt comes from the download.
        assertTrue(new File(files(), "SpecialRes/readme.txt").exists());
        assertTrue(new File(NativeLibPaths.getLibDir(driver.app, AppConfig.cpuAbi)).isDirectory());
        assertTrue(new File(files(), "SpecialRes/new.txt").exists());
        assertTrue(new File(files(), "Picture/apk_logo.png").exists());
    }

    @Test
    public void libraryUpdateWithoutProgressAndFailedFullPackageGoOn() throws Exception {
        // the library update started without progress display ends its step
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','libVersion':'1.0.1'}]}");
        launchAgreed();
        assertTrue(driver.runUntil(() -> shown(UpdateOverlay.getInstance().errorTipWnd), 20000));
        serveZip("hotLib.zip", "libgame.so", "not a real lib");
        // The URL comes from the server config that was already read; called with false, the step
        // still ends and the game starts.
        BaseEngine.getInstance(SoUpdater.class).startSoUpdate(UpdateController.getInstance().updater.serverConfig.libSoUrl, "1.0.1", false);
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));

        // the full resource package of an apk-assets first package shows its failure
        driver = driver.kill();
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/','patchAssest_version':'1.0.1','ApkAssest':'true'}]}");
        launchAgreed();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> shown(overlay.errorTipWnd), 20000));
        // 3001 for the full assets package, followed by the 404.
        assertTrue(overlay.errorTipCode.getText().toString().endsWith("(3001404)"));
        serveZip("assets.zip", "assets/patch.txt", "patched");
        assertTrue(driver.tap("重试"));
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
    }

    @Test
    public void inTheGameTheListDownloadsAgainAndTheBackgroundUpdateUnpacksNothing() throws Exception {
        MainActivity main = startGame();
        ConfigDownloadManager lists = BaseEngine.getInstance(ConfigDownloadManager.class);
        // Sizes go from 10 MB to 1 MB; waiting for each in turn shows that a second download
        // replaces the cached size rather than keeping the first.
        for (long size : new long[]{10485760, 1048576}) {
            serve("ResourceList.txt", "Android/Scene1.ab#" + size + "#m#0#1#t2\n");
            lists.downloadConfig("http://127.0.0.1:18765/ResourceList.txt");
            assertTrue(driver.runUntil(() -> lists.configCache.resourceSizeMb == JsonFileUtils.toSize(size), 5000));
        }

        // the original apk unpacked before: the background update does not unpack it again
        main.RunningIL2CPPBackdown("1.0.1");
        // With the original apk marked as unpacked, unzipOriginalApk(false) must skip it; no
        // manifest after a second of running means nothing was unpacked.
        UpdateController.getInstance().updater.localConfig.originalApkUnziped = true;
        BaseEngine.getInstance(UpdateManager.class).unzipOriginalApk(false);
        driver.run(1000);
        assertFalse(new File(AppPaths.getResPath(driver.app), "AndroidManifest.xml").exists());
    }
}
