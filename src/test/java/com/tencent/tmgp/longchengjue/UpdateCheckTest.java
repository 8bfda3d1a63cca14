/*
 * Drives the app through the version-file check and checks the outcome on screen: the game's
 * MainActivity on success, or the error window with a numeric code when the file can't be reached,
 * is missing, doesn't parse or holds a version that doesn't compare. Each launch goes through
 * launchAgreed, and errorShown and errorCode read the UpdateOverlay singleton that the app fills
 * in. Other tests call the update classes directly, covering version lookup, version comparison
 * and the text and button chosen for an error code.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import my.alvinex.common.cache.resource.VersionFileManager;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.JsonFileUtils;

import com.example.commonlib.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import updateserver.StubServer;

public class UpdateCheckTest extends AppTestBase {
    /**
     * Written with single quotes; the first test expects the game to receive it in its
     * double-quoted form.
     */
    static final String VERSION_FILE = "{'BackUrl':'','VersionList':[{'version':'default'}]}";

    void launchAgreed() {
        // Stores the agreement as accepted before the launch; commit writes synchronously, so the
        // value is in place when the app starts.
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        driver.launch();
    }

    boolean errorShown() {
        return UpdateOverlay.getInstance().errorTipWnd.getVisibility() == View.VISIBLE;
    }

    String errorCode() {
        return UpdateOverlay.getInstance().errorTipCode.getText().toString();
    }

    @Test
    public void versionFileIsFetchedDecodedAndTheGameStarts() throws Exception {
        versionFile(VERSION_FILE);
        launchAgreed();
        // Checked right after launch, before any waiting, so the logo is up from the start.
        assertEquals(View.VISIBLE, UpdateOverlay.getInstance().logo.getVisibility());
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        assertEquals(VERSION_FILE.replace('\'', '"'), driver.find(MainActivity.class).GetServerConfigData().trim());
    }

    @Test
    public void withoutServerTheErrorIs1003AndRetryFetchesAgain() throws Exception {
        versionFile(VERSION_FILE);
        stopServer();
        try {
            launchAgreed();
            assertTrue(driver.runUntil(this::errorShown, 20000));
            // Passing the code as the message makes a failure print the code that was shown.
            assertTrue(errorCode(), errorCode().endsWith("(1003)"));
            assertTrue(UpdateOverlay.getInstance().errorTipDesc.getText().toString().startsWith("网络"));
        } finally {
            // Restarted in finally so that a failed assertion still leaves a server for the retry
            // tap below.
            server = StubServer.start(folder);
        }
        assertTrue(driver.tap("重试"));
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
    }

    @Test
    public void missingFileShowsTheHttpCode() {
        launchAgreed();
        assertTrue(driver.runUntil(this::errorShown, 20000));
        // The code is 1001 followed by the HTTP status, so a 404 for the missing file gives
        // (1001404).
        assertTrue(errorCode(), errorCode().endsWith("(1001404)"));
    }

    @Test
    public void fileThatDoesNotParseShows1002() throws Exception {
        // Cut off after the key, so the JSON can't parse and the code is 1002.
        versionFile("{'VersionList':");
        launchAgreed();
        assertTrue(driver.runUntil(this::errorShown, 20000));
        assertTrue(errorCode(), errorCode().endsWith("(1002)"));
    }

    @Test
    public void noUrlShowsTheExitDialog() throws Exception {
        versionFile(VERSION_FILE);
        launchAgreed();
        // Calling the loader with no URL skips the fetch; a short run then lets the exit dialog
        // appear, with its 确定 button and the config_file_no_exit text.
        UpdateController.getInstance().updater.loadFromUrl(null);
        driver.run(50);
        assertTrue(driver.texts().toString(), driver.texts().contains("确定"));
        assertTrue(driver.texts().contains(driver.app.getString(R.string.config_file_no_exit)));
    }

    @Test
    public void findVersionConfigTriesExactThenTruncatedThenDefault() throws Exception {
        VersionFileManager manager = new VersionFileManager(driver().app);
        JSONArray list = new JSONArray("[{'version':'1.2.3.4','n':'exact'},{'version':'1.2.3','n':'short'},{'version':'default','n':'default'}]");
        assertEquals("exact", manager.findVersionConfig("1.2.3.4", list).getString("n"));
        assertEquals("short", manager.findVersionConfig("1.2.3.9", list).getString("n"));
        assertEquals("default", manager.findVersionConfig("2.0.0", list).getString("n"));
        assertNull(manager.findVersionConfig("2.0.0", new JSONArray("[{'version':'1.0'}]")));
        assertNull(manager.findVersionConfig("2.0.0", null));
    }

    @Test
    public void compareVersionComparesNumberByNumber() {
        // Parts compare as numbers, not text, so 2 < 10 gives -1; a missing part counts as 0, so
        // 1.2 equals 1.2.0; an empty version is lower than 1.0.
        assertEquals(-1, AppUtils.compareVersion("1.2", "1.10"));
        assertEquals(0, AppUtils.compareVersion("1.2", "1.2.0"));
        assertEquals(1, AppUtils.compareVersion("2.0.1", "2.0"));
        assertEquals(1, AppUtils.compareVersion("1.0", ""));
        assertEquals(-1, AppUtils.compareVersion("", "1.0"));
    }

    @Test
    public void errorCodesPickTheirTextAndButton() {
        launchAgreed();
        assertTrue(AppUtils.getErrorMessage(driver.app, 5005, null).startsWith("网络"));
        assertEquals(driver.app.getString(R.string.NEWAPK_INVALID), AppUtils.getErrorMessage(driver.app, 7002, null));
        // With detail text, the message for 3006 ends with a newline and that text.
        assertTrue(AppUtils.getErrorMessage(driver.app, 3006, "detail").endsWith("\ndetail"));
        UpdateOverlay overlay = UpdateOverlay.getInstance();
        // setErrorButton returns 1 for 7003, 2 for 9002 and 0 for 3004; the last call, for 3004,
        // leaves the retry label with its spaces.
        assertEquals(1, overlay.setErrorButton(7003));
        assertEquals(2, overlay.setErrorButton(9002));
        assertEquals(0, overlay.setErrorButton(3004));
        assertEquals("重   试", overlay.errorTipBtn.getText().toString());
    }

    @Test
    public void localVersionFilesThatDoNotReadAreStartedAfresh() throws Exception {
        versionFile(VERSION_FILE);
        File dir = new File(AppUtils.getVersionDir(driver().app));
        // unzipcount 'x' is not a number; the launch must still reach the game rather than fail on
        // this local file.
        JsonFileUtils.writeString("{'apkVersion':'1.0.0','unzipcount':'x'}".replace('\'', '"'), new File(dir, "VersionFile.json"));
        launchAgreed();
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        // WBVersion.txt of a release without the native libs' entry
        driver = driver.kill();
        String module = "{'localVersion':'1.0.0','newVersion':'1.0.0'}";
        JsonFileUtils.writeString(new JSONObject().put("AssetsVersionInfo", module).put("DexVersionInfo", module).toString(),
                new File(dir, "WBVersion.txt"));
        launchAgreed();
        assertTrue(driver.runUntil(() -> driver.find(MainActivity.class) != null, 20000));
        // Although WBVersion.txt has no library entry, the second launch leaves libSoInfo with
        // local version 1.0.0.
        assertEquals("1.0.0", UpdateBootstrap.config.libSoInfo.localVersion);
    }

    @Test
    public void versionThatDoesNotCompareShowsAnError() throws Exception {
        // 1.0.1b has a letter in its last part, so the comparison fails and the code is 1001.
        versionFile("{'VersionList':[{'version':'default','dmVersion':'1.0.1b'}]}");
        launchAgreed();
        assertTrue(driver.runUntil(this::errorShown, 20000));
        assertTrue(errorCode(), errorCode().endsWith("(1001)"));
    }
}
