package com.jiuwan.sdk.config;

import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's configuration holder (stubs/): keeps the channel configuration
 * that ChannelSdk.init read from the app's assets.
 */
public class Configurationer {
    private static volatile ChannelConf channelConf = new ChannelConf(new JSONObject());

    /** Before ChannelSdk.init this is an empty configuration, so every getValue throws. */
    public static ChannelConf getChannelConf() {
        return channelConf;
    }

    public static void setChannelConf(ChannelConf conf) {
        channelConf = conf != null ? conf : new ChannelConf(new JSONObject());
    }
}
