/*
 * Checks how MainActivity's login, pay, logout, exit and role-data calls reach the hub Api and
 * come back as channel codes or game callbacks. A test starts the game, calls the activity, runs
 * the loop, then reads what the Api recorded, the ChannelSdk plugin state, or the "Unity" and
 * "sdkiiiii" logs. Static switches such as AllPlugin.isInit and Api.setPayResultForTest steer the
 * hub's answers.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jiuwan.sdk.ChannelSdk;
import com.jiuwan.sdk.ChannelSdkContext;
import com.jiuwan.sdk.plugin.PluginProtocol;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.GameEventInfo;
import com.netease.yofun.external.GameEventType;
import com.netease.yofun.external.data.PayInfo;
import com.privevia.JHSplashActivity;
import com.privevia.sdk.AllPlugin;
import com.privevia.sdk.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ChannelTest extends AppTestBase {
    boolean loginSent() {
        // True once an OnLoginCallback with a JSON object starting with a userid reached the game.
        return unityMessages().contains(".OnLoginCallback({\"userid\"");
    }

    @Test
    public void hubSplashOpensClosesAndInits() throws Exception {
        // Not yet initialised before launch; startGame passes through the hub's splash, which
        // initialises it and closes again.
        assertFalse(AllPlugin.isInit);
        startGame();
        assertNull(driver.find(SplashActivity.class));
        assertTrue(AllPlugin.isInit);
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void loginSendsTheHubUserToTheGame() throws Exception {
        MainActivity main = startGame();
        main.login();
        // Login answers asynchronously, so the loop runs until the callback appears or 5000 ms
        // pass.
        assertTrue(driver.runUntil(this::loginSent, 5000));
        String uid = Api.getInstance().getInfo().getHubUid();
        String data = main.GetLastLoginData();
        // The stored data starts with the hub's uid as userid, followed by a token.
        assertTrue(data, data.startsWith("{\"userid\":\"" + uid + "\",\"token\":\""));
        assertEquals(uid, ChannelSdk.getPlugin().getLoginData().getString("uid"));
    }

    @Test
    public void loginBeforeTheHubsInitFails() throws Exception {
        MainActivity main = startGame();
        // Clearing the flag after launch makes login behave as if the hub had not initialised: no
        // callback and no stored data.
        AllPlugin.isInit = false;
        main.login();
        driver.run(500);
        assertFalse(loginSent());
        assertEquals("", main.GetLastLoginData());
    }

    /**
     * amount is 6; the hub receives 600, a hundred times the amount.
     */
    static final String ORDER = "{\"roleId\":\"r1\",\"serverId\":\"s1\",\"orderId\":\"o1\",\"amount\":6,\"productId\":\"p1\","
            + "\"roleName\":\"n\",\"serverName\":\"sn\",\"productName\":\"60钻石\",\"extend\":\"e\",\"notifyUrl\":\"u\"}";

    @Test
    public void payGoesToTheHubInCentsAndIsUnpaid() throws Exception {
        MainActivity main = startGame();
        main.pay(ORDER);
        driver.run(100);
        PayInfo info = Api.getInstance().getLastPayInfo();
        assertEquals(600, info.getGoodsPrice());
        assertEquals(600, info.getActualPrice());
        boolean unpaid = false;
        // A 9000 code logged under "sdkiiiii" marks the order as unpaid.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sdkiiiii")) unpaid |= item.msg.startsWith("code:9000");
        assertTrue(unpaid);
    }

    @Test
    public void anOrderLackingAKeyReachesNoHub() throws Exception {
        MainActivity main = startGame();
        main.pay(ORDER);
        driver.run(100);
        PayInfo full = Api.getInstance().getLastPayInfo();
        // Orders without orderId or without amount reach no hub, so the last PayInfo stays the
        // same object as after the full order.
        main.pay(ORDER.replace("\"orderId\":\"o1\",", ""));
        main.pay(ORDER.replace("\"amount\":6,", ""));
        driver.run(100);
        assertSame(full, Api.getInstance().getLastPayInfo());
    }

    @Test
    public void hubResultsBecomeChannelCodes() throws Exception {
        MainActivity main = startGame();
        final List<Integer> codes = new ArrayList<>();
        // Every channel code the context reports is collected in order.
        ChannelSdkContext.init(main, (code, msg, data) -> codes.add(code));
        Api.setPayResultForTest(0);
        main.pay(ORDER);
        Api.setPayResultForTest(9002);
        main.pay(ORDER);
        Api.setPayResultForTest(9000);
        main.pay(ORDER);
        Api.setPayResultForTest(9001);
        main.pay(ORDER);
        driver.run(100);
        // Hub results 0, 9002, 9000 and 9001 map to channel codes 3, 5, 4 and 4.
        assertEquals("[3, 5, 4, 4]", codes.toString());
        // With the server stopped, login fails and reports code 1 as the fifth code.
        stopServer();
        try {
            main.login();
            assertTrue(driver.runUntil(() -> codes.size() == 5, 5000));
            assertEquals(1, (int) codes.get(4));
        } finally {
            // Restarted on the same folder so the class's teardown and later tests still find a
            // running server.
            server = updateserver.StubServer.start(folder);
        }
    }

    @Test
    public void logoutAndAccountSwitchTellTheGame() throws Exception {
        MainActivity main = startGame();
        main.logoutAccount();
        driver.run(100);
        // Each of logoutAccount and changeAccount sends exactly one OnLogoutCallback.
        assertEquals(1, unityMessages().split("OnLogoutCallback", -1).length - 1);
        main.changeAccount();
        driver.run(100);
        assertEquals(2, unityMessages().split("OnLogoutCallback", -1).length - 1);
    }

    @Test
    public void exitDialogCancelKeepsTheGame() throws Exception {
        MainActivity main = startGame();
        main.logout();
        driver.run(50);
        assertTrue(driver.texts().contains("确定要退出游戏吗？"));
        assertTrue(driver.tap("取消"));
        // After 1200 ms on cancel the activity is still alive and the dialog is gone.
        driver.run(1200);
        assertFalse(main.isFinishing());
        assertNull(driver.dialog());
    }

    @Test
    public void exitDialogConfirmEndsTheProcess() throws Exception {
        MainActivity main = startGame();
        main.logout();
        driver.run(50);
        assertTrue(driver.tap("确定"));
        SecurityManager manager = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying its status; checkPermission is empty
        // so every other check still passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            // The exit must come while these 1200 ms run; reaching the next line means none
            // happened.
            driver.run(1200);
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The earlier manager is restored whether or not the exit was caught.
            System.setSecurityManager(manager);
        }
    }

    @Test
    public void roleDataUploadsItsEvents() throws Exception {
        MainActivity main = startGame();
        for (int type = 1; type <= 5; type++) {
            // Role data types 1 to 5 with level "12".
            main.submitExtendData("{\"type\":" + type + ",\"roleId\":\"r1\",\"level\":\"12\",\"serverId\":\"s1\"}");
        }
        List<GameEventType> types = new ArrayList<>();
        for (GameEventInfo event : Api.getInstance().getGameEvents()) types.add(event.getEventType());
        // Five types give four events in this order, so one type uploads none; the level string
        // "12" arrives as the int 12.
        assertEquals("[ROLE_CREATE_SUCCESS, LOGIN_SUCCESS, LOGIN_SUCCESS, ROLE_UPGRADE]", types.toString());
        assertEquals(12, Api.getInstance().getGameEvents().get(0).getRoleLevel());
    }

    @Test
    public void pluginExtrasAndRealName() throws Exception {
        startGame();
        PluginProtocol plugin = ChannelSdk.getPlugin();
        assertEquals("1.0.0", plugin.getPayExt().get("channel_sdk_version"));
        assertEquals("1.0.0", plugin.getLoginExt().get("channel_sdk_version"));
        assertEquals(0, plugin.getLoginData().length());
        final List<String> answer = new ArrayList<>();
        // verifyRealName answers at once with code 1 and a message saying no real-name information
        // was received.
        plugin.verifyRealName((code, msg) -> answer.add(code + " " + msg));
        assertEquals("[1 未获得实名信息]", answer.toString());
    }

    /**
     * Records the finish call so the test can wait on it.
     */
    public static class Splash extends JHSplashActivity {
        boolean done;

        @Override
        public void onJHSplashFinish() {
            done = true;
        }
    }

    @Test
    public void jhSplashFinishesAfterTheHubsSplash() {
        // Built directly rather than launched, so only the hub's splash stands before the finish.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(driver().runUntil(() -> splash.done, 5000));
        assertTrue(AllPlugin.isInit);
    }
}
