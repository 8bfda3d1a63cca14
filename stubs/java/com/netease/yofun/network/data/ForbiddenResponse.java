package com.netease.yofun.network.data;

import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's forbidden block (stubs/): a notice that the game is closed; key message.
 */
public class ForbiddenResponse {
    private final String message;

    public ForbiddenResponse(JSONObject data) {
        message = data.optString("message", "");
    }

    public String getMessage() {
        return message;
    }
}
