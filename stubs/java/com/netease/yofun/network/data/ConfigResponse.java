package com.netease.yofun.network.data;

import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's configuration answer (stubs/): keys app_id and, only when the game
 * is closed, forbidden (an object).
 */
public class ConfigResponse {
    private final String appId;
    private final ForbiddenResponse forbidden;

    public ConfigResponse(JSONObject data) {
        appId = data.optString("app_id", "");
        JSONObject block = data.optJSONObject("forbidden");
        forbidden = block != null ? new ForbiddenResponse(block) : null;
    }

    public String getAppId() {
        return appId;
    }

    /** Null when the answer has no forbidden object. */
    public ForbiddenResponse getForbidden() {
        return forbidden;
    }
}
