package com.netease.yofun.device;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.netease.yofun.external.Api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's device description (stubs/): the parameters sent with a device
 * registration; keys android_id, model, brand, os_version, test_mode.
 */
public class DeviceParams {
    public static JSONObject build(boolean testMode) {
        Application app = Api.getInstance().getApplication();
        String androidId = app != null
                ? Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)
                : null;
        JSONObject params = new JSONObject();
        try {
            params.put("android_id", text(androidId));
            params.put("model", text(Build.MODEL));
            params.put("brand", text(Build.BRAND));
            params.put("os_version", text(Build.VERSION.RELEASE));
            params.put("test_mode", testMode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    /** JSONObject.put drops a null value, so a missing one is sent as "". */
    private static String text(String value) {
        return value != null ? value : "";
    }
}
