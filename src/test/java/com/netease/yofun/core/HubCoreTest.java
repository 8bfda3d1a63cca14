/*
 * Tests the hub's device registration, config result codes and login. Each callback's outcome goes
 * into results as a string, so the order of answers can be asserted. hubInit runs the splash init
 * and waits up to 5 s for InitState.lastCode to leave -1, while heard waits for results to reach a
 * given size. Tests that stop the stub server start it again in finally, so that later tests find
 * it running.
 */
package com.netease.yofun.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.netease.yofun.external.Api;
import com.netease.yofun.external.data.UserInfo;
import com.netease.yofun.network.NetworkClient;
import com.netease.yofun.network.data.ConfigResponse;
import com.netease.yofun.network.data.UserResponse;
import com.tencent.tmgp.longchengjue.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import updateserver.StubServer;

public class HubCoreTest extends AppTestBase {
    /**
     * Entries are appended in the order they arrive; index 0 is the init line in the tests that
     * call hubInit.
     */
    final List<String> results = new ArrayList<>();

    SharedPreferences cache() {
        return driver().app.getSharedPreferences("netease_yofun_init", 0);
    }

    // The hub's init, as SplashActivity runs it
    void hubInit() {
        InitState.reset();
        Api.getInstance().splashCreate(Robolectric.buildActivity(Activity.class).setup().get());
        // runUntil drives the main looper, so answers posted to it are delivered while the wait
        // runs.
        assertTrue(driver().runUntil(() -> InitState.lastCode != -1, 5000));
        results.add("init " + InitState.lastCode);
    }

    boolean heard(int count) {
        return driver().runUntil(() -> results.size() >= count, 5000);
    }

    @Test
    public void aNewDeviceRegistersAndALaterStartReusesIt() throws Exception {
        hubInit();
        assertEquals("[init 0]", results.toString());
        // The id is cached under netease_yofun_init_id, and the client must send the same value as
        // its device-id header.
        String id = cache().getString("netease_yofun_init_id", "");
        assertEquals(32, id.length());
        assertEquals(id, NetworkClient.getInstance().getHeaders().get("X-Param-device-id"));
        assertTrue(InitState.initialized);

        // With the server down, a second start can succeed only from the cache, which shows that
        // it reuses the stored id.
        stopServer();
        try {
            // After the clear, the header checked below has to be set again by initDevice itself.
            NetworkClient.getInstance().clear();
            DeviceRegistrar.initDevice(false, false, (code, msg) -> results.add("device " + code));
            assertTrue(heard(2));
            assertEquals("device 0", results.get(1));
            assertEquals(id, NetworkClient.getInstance().getHeaders().get("X-Param-device-id"));
        } finally {
            server = StubServer.start(folder);
        }
    }

    @Test
    public void aFailedRegistrationClearsTheCacheOnlyWhenForced() throws Exception {
        hubInit();
        stopServer();
        try {
            // With the cached key emptied and the server down, the unforced registration fails
            // with -1 yet keeps the cached id and the initialized flag.
            cache().edit().putString("netease_yofun_init_key", "").apply();
            DeviceRegistrar.initDevice(false, false, (code, msg) -> results.add("device " + code));
            assertTrue(heard(2));
            assertEquals("device -1", results.get(1));
            assertNotEquals("", cache().getString("netease_yofun_init_id", ""));
            assertTrue(InitState.initialized);

            // The same failure with the first argument true also wipes the cached id and resets
            // initialized.
            DeviceRegistrar.initDevice(true, false, (code, msg) -> results.add("forced " + code));
            assertTrue(heard(3));
            assertEquals("forced -1", results.get(2));
            assertEquals("", cache().getString("netease_yofun_init_id", "x"));
            assertFalse(InitState.initialized);
        } finally {
            server = StubServer.start(folder);
        }
    }

    @Test
    public void configResultCodes() throws Exception {
        ConfigFlow flow = new ConfigFlow(driver().app, (code, msg, data) -> results.add("config " + code));
        ConfigCallback callback = new ConfigCallback(flow);
        callback.onSuccess(new ConfigResponse(new JSONObject("{\"app_id\":\"a\"}")));
        // A response with no forbidden object leaves forbidden null.
        assertNull(flow.request.responseHandler.getForbidden());
        callback.onSuccess(new ConfigResponse(new JSONObject("{\"app_id\":\"a\",\"forbidden\":{\"message\":\"维护中\"}}")));
        assertEquals("维护中", flow.request.responseHandler.getForbidden().getMessage());
        // An empty app_id gives 9100, while a non-empty app_id still gives 0 even when forbidden
        // is present.
        callback.onSuccess(new ConfigResponse(new JSONObject("{\"app_id\":\"\",\"forbidden\":{\"message\":\"m\"}}")));
        assertEquals("[config 0, config 0, config 9100]", results.toString());
    }

    @Test
    public void loginKeepsTheHubUid() throws Exception {
        final List<Object> users = new ArrayList<>();
        LoginRequest request = new LoginRequest(driver().app, (code, msg, data) -> users.add(code + " " + ((UserInfo) data).getUid()));
        // The server's uid u42 must reach both the callback's UserInfo and the hub uid kept in
        // Api's info.
        new UserLoginCallback(request).onSuccess(new UserResponse(new JSONObject("{\"uid\":\"u42\",\"token\":\"t\"}")));
        assertEquals("[0 u42]", users.toString());
        assertEquals("u42", Api.getInstance().getInfo().getHubUid());
    }
}
