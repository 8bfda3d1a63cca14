package com.jiuwan.sdk.callback;

/**
 * Stand-in for the channel SDK's real-name callback (stubs/): answers a real-name check.
 */
public interface RealNameCallBack {
    void onResult(int code, String msg);
}
