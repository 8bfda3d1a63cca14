package com.netease.yofun.core;

import com.netease.yofun.network.data.ConfigResponse;
import com.netease.yofun.network.data.ForbiddenResponse;

/**
 * Stand-in for the hub SDK's init state (stubs/): what the last init (ConfigFlow) ended with.
 */
final class InitState {
    /** True once an init ended with code 0. */
    static volatile boolean initialized;
    /** Code of the last finished init, -1 before any. */
    static volatile int lastCode = -1;
    static volatile String lastMessage;
    static volatile ConfigResponse config;
    static volatile ForbiddenResponse forbidden;

    private InitState() {
    }

    static void finish(int code, String msg) {
        lastCode = code;
        lastMessage = msg;
        initialized = code == 0;
    }

    /** Back to "never initialised"; DeviceRegistrar calls it after a failed forced registration. */
    static void reset() {
        initialized = false;
        lastCode = -1;
        lastMessage = null;
        config = null;
        forbidden = null;
    }
}
