package com.netease.yofun.network.data;

import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's forbidden block (stubs/): a notice that the game is closed; keys
 * title, message.
 */
public class ForbiddenResponse {
    private final String title;
    private final String message;

    public ForbiddenResponse(JSONObject data) {
        title = data.optString("title", "");
        message = data.optString("message", "");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
