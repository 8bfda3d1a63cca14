package com.netease.yofun.core;

/**
 * Stand-in for the hub SDK's device registration listener (stubs/): told by
 * DeviceRegistrar.initDevice whether the device is registered (code 0) or why not.
 */
interface DeviceListener {
    void onResult(int code, String msg);
}
