package com.jiuwan.sdk;

import android.app.Activity;

import com.jiuwan.sdk.callback.ExitListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's game-facing functions (stubs/): each call goes to the plugin
 * that ChannelSdk.init created; results come back through the ChannelListener.
 */
public class SdkFunction {
    public static void login(Activity activity) {
        ChannelSdk.requirePlugin().login(activity);
    }

    public static void pay(JSONObject json) throws JSONException {
        ChannelSdk.requirePlugin().pay(json);
    }

    public static void logout() {
        ChannelSdk.requirePlugin().logout();
    }

    /** This channel shows its own exit dialog (the hub's quit). */
    public static boolean isChannelExit() {
        return true;
    }

    public static void exit(ExitListener listener) {
        ChannelSdk.requirePlugin().onExit(listener);
    }

    public static void uploadRole(Map map) {
        ChannelSdk.requirePlugin().uploadRole(map);
    }

    /** "content" holds the plugin's login data (a JSONObject with uid and token after a login). */
    public static HashMap<String, Object> getLoginData() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("content", ChannelSdk.requirePlugin().getLoginData());
        return data;
    }
}
