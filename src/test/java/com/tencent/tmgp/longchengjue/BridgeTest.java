/*
 * Checks the bridge that MainActivity offers the game: commands called by name through ExcuteInt,
 * ExcuteString and ExcuteVoid, and login data, version values, file copy and size, clipboard,
 * permissions, the back key, restart, device and memory queries, battery, orientation and the
 * background download. Each test starts the game through AppTestBase.startGame and then calls the
 * activity's methods directly. The checks use return values, the Android shadows, and callback
 * calls found in the "Unity" log.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import my.alvinex.common.base.OldMethod;
import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTestBase {
    @Test
    public void commandsAnswerAsTheGameAsks() throws Exception {
        MainActivity main = startGame();
        // An unknown command answers 0, the same value GetUseFrame gives here.
        assertEquals(0, main.ExcuteInt("GetUseFrame"));
        assertEquals(0, main.ExcuteInt("Unknown"));
        assertEquals("游戏", main.ExcuteString("GetAppName"));
        assertTrue(main.ExcuteString("getAndroidID").matches("[0-9A-F]{32}"));
        // phone state not granted: the device id is not read; granted: it is
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        String withoutId = main.ExcuteString("getAndroidID");
        assertTrue(withoutId.matches("[0-9A-F]{32}"));
        assertTrue(AppUtils.getDeviceUniqueId(main).matches("[0-9A-F]{32}"));
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(true);
        // Granting both the app permission and the telephony flag changes the id, so the device id
        // set in newProcess becomes part of it once it can be read.
        assertFalse(withoutId.equals(main.ExcuteString("getAndroidID")));
        assertTrue(AppUtils.getDeviceUniqueId(main).matches("[0-9A-F]{32}"));
        // An unknown string command gives an empty string.
        assertEquals("", main.ExcuteString("Unknown"));
        // The empty command and RunningIL2CPPBackdown without a '#' version are only required to
        // return without throwing.
        main.ExcuteVoid("");
        main.ExcuteVoid("RunningIL2CPPBackdown");

        // A login callback both stores its data for GetLastLoginData and forwards it to
        // AndroidSDKListener.OnLoginCallback.
        main.sendCallback(RestartLauncher.LOGIN_CALLBACK, "{\"userid\":\"u\"}");
        assertEquals("{\"userid\":\"u\"}", main.ExcuteString("GetLastLoginData"));
        assertTrue(unityMessages().contains("AndroidSDKListener.OnLoginCallback({\"userid\":\"u\"})"));
        // A distinct String object with the same content as the callback name; only the clear that
        // follows is checked.
        main.sendCallback(new String(RestartLauncher.LOGIN_CALLBACK), "other");
        main.ExcuteVoid("ClearLastLoginData");
        assertEquals("", main.GetLastLoginData());

        assertEquals("1.0.0", main.getVersionCode());
        assertEquals("1.0.0", main.getCurAPKVersion());
        assertEquals("com.tencent.tmgp.longchengjue", main.getApplicationName());
        assertEquals(3, main.getCommonLibVersion());
        assertEquals(120, main.getApkPlatformID());
        assertEquals(AppConfig.cpuAbi, main.getCurABI());
        assertEquals(AppConfig.VOICE_VERSION, main.getVoiceVersion());

        // Values reach the game formatted as floats, so 42f is sent as "42.0".
        OldMethod.SendPercentCallback(42f);
        OldMethod.DownLoadingAPK(7f);
        assertTrue(unityMessages().contains(".OnPercentCallback(42.0)"));
        assertTrue(unityMessages().contains(".OnDownloadingApkCallback(7.0)"));
    }

    @Test
    public void filesCopyAndReportTheirSize() throws Exception {
        MainActivity main = startGame();
        File source = new File(driver.app.getFilesDir(), "save.dat");
        // 1234 zero bytes give a known size to trace through the copy.
        Files.write(source.toPath(), new byte[1234]);
        File target = new File(driver.app.getFilesDir(), "copy/save.dat");
        // copyFile takes JSON with SourcePath and TargetPath; the target sits in a "copy" folder
        // that does not exist yet, so the copy creates it, as the size check below shows.
        main.copyFile("{\"SourcePath\":\"" + source + "\",\"TargetPath\":\"" + target + "\"}");
        assertEquals(1234, target.length());
        assertEquals(1234, main.GetFileSize(target.getPath()));
        assertTrue(unityMessages().contains(".OnFileSizeCallback(1234)"));
        // A missing source reports size 0 to the game and leaves no target, so GetFileSize also
        // answers 0.
        main.copyFile("{\"SourcePath\":\"" + source + ".missing\",\"TargetPath\":\"" + target + "2\"}");
        assertTrue(unityMessages().contains(".OnFileSizeCallback(0)"));
        assertEquals(0, main.GetFileSize(target + "2"));

        main.copyToClipBoard("邀请码 8848");
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 8848", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文本成功复制到粘贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsBackKeyAndRestart() throws Exception {
        MainActivity main = startGame();
        // Without RECORD_AUDIO, checkVoicePermission(true) returns false and asks for it.
        assertFalse(main.checkVoicePermission(true));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 321 with result 0 (PERMISSION_GRANTED) reports 0 to the game; the empty
        // result arrays below report -1.
        main.onRequestPermissionsResult(321, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(unityMessages().contains(".OnVoicePermissionCallback(0)"));
        main.onRequestPermissionsResult(321, new String[0], new int[0]);
        assertTrue(unityMessages().contains(".OnVoicePermissionCallback(-1)"));
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(main.checkVoicePermission(false));
        assertEquals(0, main.checkSHSelfPermission(Manifest.permission.RECORD_AUDIO));

        // back while the overlay shows: the quit window
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, UpdateOverlay.getInstance().quitGameWnd.getVisibility());
        // once both sides are done: the channel's exit
        main.ForceAndroidLoadingPanel();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.run(50);
        assertTrue(driver.texts().contains("确定要退出游戏吗？"));

        main.restartApplication();
        AlarmManager alarms = (AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE);
        // restartApplication schedules an alarm whose intent opens FirstActivity with
        // REBOOT=reboot, then kills its own process.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("reboot", relaunch.getStringExtra("REBOOT"));
        assertEquals(FirstActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deviceAndSystemCalls() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.processName = "com.example.other";
        // Installed before startGame so CheckProgress below finds it.
        shadowOf(driver().app.getPackageManager()).installPackage(other);
        SensorManager sensors = (SensorManager) driver.app.getSystemService(Context.SENSOR_SERVICE);
        // Added before startGame so MainActivity can register the temperature listener that is
        // checked at the end.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        MainActivity main = startGame();
        // 1 for the package installed above, 0 for one that is absent.
        assertEquals(1, main.CheckProgress("com.example.other"));
        assertEquals(0, main.CheckProgress("com.example.none"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), main.getSystemLanguage());
        assertEquals(android.os.Build.MODEL, main.getSystemModel());
        assertEquals(android.os.Build.BRAND, main.getDeviceBrand());
        assertEquals(android.os.Build.VERSION.RELEASE, main.getSystemVersion());
        assertEquals(35, main.getSelfAPI());
        assertTrue(main.GetSystemeMemoryTotalSize() >= main.SystemAvaialbeMemorySize());
        assertTrue(main.getMemoryLimitResidue() > 0);
        assertFalse(main.isLowMemory());
        assertEquals(0, main.IsSupportGLES3());
        assertFalse(main.DisplayCutout());
        // Any permission request uses code 321, the same code the voice request answers to.
        main.requestSHPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(321, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Level 80 of scale 100 and temperature 315; the callback below carries these extras
        // unchanged, so the temperature stays 315 rather than a converted value.
        driver.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra("temperature", 315));
        driver.run(50);
        assertEquals(80, main.getBattery());
        assertEquals(315, main.getTemperature());
        assertTrue(unityMessages(), unityMessages().contains(".OnBatteryCallback({\"intLevel\":80,\"intScale\":100,\"temperature\":315})"));

        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        main.InitPhoneOrientation();
        // The second call with the same orientation sends nothing more.
        main.InitPhoneOrientation();
        assertTrue(unityMessages().contains(".onOrientationChanged(2)"));
        // split with limit -1 keeps trailing pieces, so pieces minus one equals the number of
        // occurrences, which must be exactly one.
        assertEquals(1, unityMessages().split("onOrientationChanged\\(2\\)", -1).length - 1);

        // destroyed: the battery receiver and the temperature listener are gone
        assertTrue(shadowOf(driver.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Finishing destroys the activity, which must unregister both the battery receiver and the
        // sensor listener.
        main.finish();
        driver.run(50);
        assertTrue(main.isDestroyed());
        assertFalse(shadowOf(driver.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void backdownDownloadsTheAssetsThenTheLibsInTheBackground() throws Exception {
        // resUrl gives the base URL that the zips below are downloaded from.
        versionFile("{'VersionList':[{'version':'default','resUrl':'http://127.0.0.1:18765/'}]}");
        serveZip("assets.zip", "assets/patch.txt", "patched");
        serveZip("hotLib.zip", "libgame.so", "not a real lib");
        MainActivity main = startGame();
        // The text after '#' is the version to download, which both the assets and the libs must
        // end up recording.
        main.ExcuteVoid("RunningIL2CPPBackdown#1.0.1");
        assertTrue(driver.runUntil(() -> unityMessages().contains(".IL2CPPDownloaded()"), 10000));
        assertEquals("1.0.1", UpdateBootstrap.config.libSoInfo.localVersion);
        assertEquals("1.0.1", UpdateBootstrap.config.assetsInfo.localVersion);
        assertTrue(UpdateBootstrap.config.isPreUpdateNeeded());
        // The lib is placed in the pending so folder rather than loaded, which isPreUpdateNeeded
        // above reports.
        assertTrue(new File(my.alvinex.common.def.AppPaths.getPendingSoDir(driver.app, AppConfig.soFolderName), "libgame.so").exists());
        assertTrue(new File(my.alvinex.common.def.AppPaths.getExtractApkPath(driver.app)).exists());
        assertEquals("1.0.1", UpdateController.getInstance().updater.localConfig.patchAssestVersion);
        // nothing newer than what is there
        main.ExcuteVoid("RunningIL2CPPBackdown#1.0.0");
    }
}
