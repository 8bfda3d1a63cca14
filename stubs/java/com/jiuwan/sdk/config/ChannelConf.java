package com.jiuwan.sdk.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's configuration (stubs/): the values of the asset
 * channel_config.json, read by ChannelSdk.init.
 */
public class ChannelConf {
    private final JSONObject values;

    public ChannelConf(JSONObject values) {
        this.values = values != null ? values : new JSONObject();
    }

    /** Throws JSONException when the key is absent, as JSONObject.get does. */
    public Object getValue(String key) throws JSONException {
        return values.get(key);
    }
}
