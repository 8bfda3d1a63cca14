package com.netease.yofun.network.data;

import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's device registration answer (stubs/): keys device_id, device_key.
 */
public class DeviceResponse {
    private final String deviceId;
    private final String deviceKey;

    public DeviceResponse(JSONObject data) {
        deviceId = data.optString("device_id", "");
        deviceKey = data.optString("device_key", "");
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }
}
