/*
 * Checks the loading overlay that sits on the UnityPlayer while the game starts, the unpacking of
 * the bundled zips, the error shown when a zip keeps failing, and the splash activities. The
 * overlay is removed only after both the progress bar is full and EnterUnity(0) has been called,
 * or at once through ForceAndroidLoadingPanel. Zip tests replace AppConfig.zipNames and count
 * unpacked zips with CheckAssestUnZiping.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.example.commonlib.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import my.alvinex.common.SplashActivityBase;
import my.alvinex.common.UnitySplashActivity;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class UnityHostTest extends AppTestBase {
    /**
     * Used where the bar is meant to fill before the game enters.
     */
    static final String FAST_SPLASH = "{'VersionList':[{'version':'default','splashSpeed':'2000'}]}";

    boolean overlayShown() {
        // The overlay counts as shown while the loading view is still a child of the UnityPlayer.
        return UpdateController.loadingView.getParent() instanceof UnityPlayer;
    }

    File files() {
        return new File(AppUtils.getFilesDir(driver.app));
    }

    @Test
    public void overlayGoesOnceTheBarIsFullAndTheGameHasEntered() throws Exception {
        MainActivity main = startGame();
        assertTrue(overlayShown());
        assertTrue(UpdateOverlay.getInstance().downProgressLabel.getText().toString().startsWith("正在初始化"));
        main.EnterUnity(1);
        // EnterUnity(1) does not count as entering; after EnterUnity(0) the overlay still waits
        // for the bar.
        main.EnterUnity(0);
        assertTrue(overlayShown());
        // the bar reaches 100 and posts 93
        assertTrue(driver.runUntil(() -> !overlayShown(), 8000));
        // The bar's range is a hundred times the shown percentage, so 100 is stored as 10000.
        assertEquals(10000, UpdateOverlay.getInstance().downProgressBar.getProgress());
    }

    @Test
    public void overlayWaitsForTheGameWhenTheBarIsFullFirst() throws Exception {
        versionFile(FAST_SPLASH);
        MainActivity main = startGame();
        driver.run(1500);
        assertTrue(overlayShown());
        // The bar is already full, so entering removes the overlay at once.
        main.EnterUnity(0);
        assertFalse(overlayShown());
    }

    @Test
    public void forcedPanelRemovesTheOverlayAtOnce() throws Exception {
        MainActivity main = startGame();
        main.ExcuteVoid("ForceAndroidLoadingPanel");
        assertFalse(overlayShown());
    }

    @Test
    public void hotUpdateShowsTheGamesDownloadOnTheBar() throws Exception {
        // With hot update on, the label shows download text from the start.
        AppConfig.HOT_UPDATE_ENABLED = true;
        MainActivity main = startGame();
        assertTrue(UpdateOverlay.getInstance().downProgressLabel.getText().toString().startsWith("下载中..."));
        main.hotUpdateSchedule(50);
        String label = UpdateOverlay.getInstance().downProgressLabel.getText().toString();
        assertTrue(label, label.startsWith("下载中..."));
        // The game's value 50 appears as at least 5000 on the bar, using the same hundredfold
        // scale.
        assertTrue(UpdateOverlay.getInstance().downProgressBar.getProgress() >= 5000);
        main.EnterUnity(0);
        assertFalse(overlayShown());
    }

    @Test
    public void bundledZipsUnpackOneAfterTheOtherAndAreCounted() throws Exception {
        MainActivity main = startGame();
        // Only the first zip unpacks before the game enters; the second waits for EnterUnity(0).
        assertTrue(driver.runUntil(() -> main.CheckAssestUnZiping() == 1, 5000));
        assertTrue(new File(files(), "First/readme.txt").exists());
        assertFalse(new File(files(), "Second/readme.txt").exists());
        main.EnterUnity(0);
        assertTrue(driver.runUntil(() -> main.CheckAssestUnZiping() == 2, 5000));
        assertTrue(new File(files(), "Second/readme.txt").exists());
        assertTrue(unityMessages(), unityMessages().contains(".UnzipCount(2)"));
    }

    @Test
    public void aMissingZipIsSkipped() throws Exception {
        // None.zip does not exist and is skipped, so the count still reaches 1 through Second.zip
        // alone.
        AppConfig.zipNames = new String[]{"/assets/None.zip", "/assets/Second.zip"};
        MainActivity main = startGame();
        assertTrue(driver.runUntil(() -> main.CheckAssestUnZiping() == 1, 5000));
        assertFalse(new File(files(), "First").exists());
    }

    @Test
    public void aZipThatFailsThreeTimesShowsItsError() throws Exception {
        // the launcher unpacks the bundled zips before a hot apk
        AppConfig.zipNames = new String[]{"/assets/Broken.zip", "/assets/Second.zip"};
        // hotapk_version makes the launcher take the path that unpacks the bundled zips itself.
        versionFile("{'VersionList':[{'version':'default','hotapk_version':'1.0.1'}]}");
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        driver.launch();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> overlay.errorTipWnd.getVisibility() == View.VISIBLE, 15000));
        // After three failed tries the error window shows code 8001.
        assertTrue(overlay.errorTipCode.getText().toString().endsWith("(8001)"));
    }

    @Test
    public void aFileThatIsNoZipIsTriedThreeTimesThenShowsItsError() throws Exception {
        // A JSON file in place of a zip cannot be unpacked and fails the same way.
        AppConfig.zipNames = new String[]{"/assets/channel_config.json", "/assets/Second.zip"};
        // Logging is enabled so the launcher's retry messages can be counted.
        LogUtil.enabled = true;
        versionFile("{'VersionList':[{'version':'default','hotapk_version':'1.0.1'}]}");
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        driver.launch();
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        assertTrue(driver.runUntil(() -> overlay.errorTipWnd.getVisibility() == View.VISIBLE, 15000));
        assertTrue(overlay.errorTipCode.getText().toString().endsWith("(8001)"));
        // The extra 500 ms makes sure no fourth attempt follows the error.
        driver.run(500);
        assertEquals(3, ShadowLog.getLogsForTag("Launcher").stream().filter(l -> l.msg.equals("没有拿到压缩资源")).count());
    }

    @Test
    public void unitySplashShowsItsLayout() {
        Activity splash = Robolectric.buildActivity(UnitySplashActivity.class).setup().get();
        assertTrue(AppDriver.textsOf(splash).contains("正在加载…"));
    }

    public static class Splash extends SplashActivityBase {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shows the unitysplash layout, then starts UnitySplashActivity after 500 ms.
            startSplash(this, R.layout.unitysplash, UnitySplashActivity.class, 500);
        }
    }

    @Test
    public void splashShowsItsViewThenStartsTheTarget() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(AppDriver.textsOf(splash).contains("正在加载…"));
        // At 300 ms the splash is still open; by 700 ms it has finished and the target is on top.
        driver().run(300);
        assertFalse(splash.isFinishing());
        driver.run(400);
        assertTrue(splash.isFinishing());
        assertTrue(driver.top() instanceof UnitySplashActivity);
        assertNull(driver.find(Splash.class));
    }
}
