/*
 * Checks the consent flow FirstActivity runs on launch: the agreement dialog and its links,
 * disagreeing and withdrawing, a stored agreement, the storage and device-information notices with
 * their permission requests under code 321, the results from app settings and the package
 * installer, and the quit window. Every test serves the default version file, and a test counts
 * the game as entered once UpdateController.loadingView has been set. Taps go through the driver
 * by visible text, so a test fails if a dialog with that text is missing.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import my.alvinex.common.FirstActivityBase;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateController;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ConsentTest extends AppTestBase {
    static final String NOTICE = "权限说明";

    @Override
    public void newProcess() throws Exception {
        // super clears the server folder first, so the version file has to be written after it.
        super.newProcess();
        versionFile("{'VersionList':[{'version':'default'}]}");
    }

    boolean enteredGame() {
        return UpdateController.loadingView != null;
    }

    String agreement() {
        // "0" when nothing has been stored, which is what a withdrawn consent leaves.
        return driver.app.getSharedPreferences("conf", 0).getString("ProtectionAgreement", "0");
    }

    @Test
    public void agreeShowsTheNoticeStoresTheAgreementAndEntersTheGame() {
        driver().launch();
        assertTrue(driver.texts().contains("用户协议与隐私政策"));
        assertTrue(driver.tap("同意"));
        assertTrue(driver.texts().contains(NOTICE));
        // Agreeing stores "1" at once, but the game only starts after the notice is acknowledged.
        assertEquals("1", agreement());
        assertFalse(enteredGame());
        assertTrue(driver.tap("我已了解"));
        assertTrue(enteredGame());
        assertEquals(View.VISIBLE, UpdateOverlay.getInstance().logo.getVisibility());
    }

    @Test
    public void eachLinkOpensItsText() {
        driver().launch();
        // Each pair is the link to tap and a title the opened text must contain; more than two
        // texts means a body is shown, and 确定 closes it.
        String[][] links = {{"《云帆用户协议》", "用户协议"}, {"《隐私政策》", "隐私政策"}, {"《儿童隐私保护指引》", "儿童隐私保护指引"}};
        for (String[] link : links) {
            assertTrue(driver.tap(link[0]));
            assertTrue(driver.texts().toString(), driver.texts().contains(link[1]));
            assertTrue(driver.texts().size() > 2);
            assertTrue(driver.tap("确定"));
        }
    }

    @Test
    public void disagreeThenThinkAgainReturnsAndWithdrawFinishesWithoutStoring() {
        Activity first = driver().launch();
        // Disagreeing opens a second prompt whose links work as in the first dialog; 我再想想 goes
        // back and 取消授权 finishes the activity.
        assertTrue(driver.tap("不同意"));
        assertTrue(driver.texts().contains("温馨提示"));
        assertTrue(driver.tap("《隐私政策》"));
        assertTrue(driver.texts().contains("隐私政策"));
        assertTrue(driver.tap("确定"));
        assertTrue(driver.tap("我再想想"));
        assertTrue(driver.texts().contains("用户协议与隐私政策"));
        assertTrue(driver.tap("不同意"));
        assertTrue(driver.tap("取消授权"));
        assertTrue(first.isFinishing());
        assertEquals("0", agreement());
        assertFalse(enteredGame());
    }

    @Test
    public void storedAgreementGoesStraightToTheGame() {
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        driver.launch();
        assertNull(driver.dialog());
        assertTrue(enteredGame());
    }

    @Test
    public void permissionNoticesAskUnder321AndEnterTheGame() {
        FirstActivity first = (FirstActivity) driver().launch();
        first.CheckPermissions2();
        assertTrue(driver.texts().contains("存储权限获取说明"));
        // Agreeing to the storage notice requests storage under code 321.
        assertTrue(driver.tap("同意"));
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Two granted results are returned for the storage request.
        first.onRequestPermissionsResult(321, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(driver.texts().contains("设备信息收集说明"));
        assertTrue(driver.tap("同意"));
        request = shadowOf(first).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertFalse(enteredGame());
        // A denied phone-state answer still enters the game.
        first.onRequestPermissionsResult(321, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(enteredGame());
    }

    @Test
    public void grantedPhoneStateEntersTheGameAfterTheStorageAnswer() {
        shadowOf(driver().app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FirstActivity first = (FirstActivity) driver.launch();
        first.CheckPermissions2();
        // With phone state already granted, the storage answer enters the game without the
        // device-information notice.
        assertTrue(driver.tap("同意"));
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        first.onRequestPermissionsResult(321, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(driver.texts().contains("设备信息收集说明"));
        assertTrue(enteredGame());
    }

    @Test
    public void refusingBothNoticesStillEntersTheGame() {
        FirstActivity first = (FirstActivity) driver().launch();
        first.CheckPermissions2();
        // Refusing a notice requests nothing, and refusing both still enters the game.
        assertTrue(driver.tap("拒绝"));
        assertTrue(driver.texts().contains("设备信息收集说明"));
        assertTrue(driver.tap("拒绝"));
        assertTrue(enteredGame());
    }

    @Test
    public void grantedPermissionsNeedNoNotice() {
        shadowOf(driver().app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        FirstActivity first = (FirstActivity) driver.launch();
        assertTrue(driver.tap("不同意"));
        // With all three permissions granted, CheckPermissions2 enters the game without a notice,
        // even while the disagree prompt is open.
        first.CheckPermissions2();
        assertTrue(enteredGame());
    }

    @Test
    public void settingsResultEntersTheGameAndAFailedInstallAsksToQuit() {
        FirstActivity first = (FirstActivity) driver().launch();
        // 123: back from the app's settings (AppUtils.openAppSettings)
        first.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS"), 123);
        // A cancelled result for code 123 still enters the game and opens no dialog.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        driver.run(50);
        assertNull(driver.dialog());
        assertTrue(enteredGame());

        // 101: back from the package installer without installing
        first.startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE), 101);
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Pausing and resuming the activity follows the cancelled install; the failure dialog must
        // not show within 100 ms but must show after a further 2100 ms.
        driver.activities.get(0).pause().resume();
        driver.run(100);
        assertNull(driver.dialog());
        driver.run(2100);
        assertTrue(driver.texts().contains("应用安装失败，请手动重启应用后再试"));
    }

    @Test
    public void backShowsTheQuitWindowAndCancelHidesIt() {
        driver().app.getSharedPreferences("conf", 0).edit().putString("ProtectionAgreement", "1").commit();
        FirstActivityBase first = (FirstActivityBase) driver.launch();
        first.onBackPressed();
        assertEquals(View.VISIBLE, UpdateOverlay.getInstance().quitGameWnd.getVisibility());
        assertTrue(driver.tap("取消"));
        // Cancel makes the window INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, UpdateOverlay.getInstance().quitGameWnd.getVisibility());
        assertNotNull(first);
    }
}
