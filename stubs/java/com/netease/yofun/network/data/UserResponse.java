package com.netease.yofun.network.data;

import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's login answer (stubs/): keys uid, token.
 */
public class UserResponse {
    private final String uid;
    private final String token;

    public UserResponse(JSONObject data) {
        uid = data.optString("uid", "");
        token = data.optString("token", "");
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
