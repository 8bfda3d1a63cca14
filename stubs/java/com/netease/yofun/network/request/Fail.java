package com.netease.yofun.network.request;

/**
 * Stand-in for the hub SDK's failure callback (stubs/): the hub's error code, or -1 when the
 * server can't be reached, -2 when its answer can't be read.
 */
public interface Fail {
    void onFail(int code, String msg);
}
