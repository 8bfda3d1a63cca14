package com.jiuwan.sdk.callback;

/**
 * Stand-in for the channel SDK's result listener (stubs/): receives the channel codes, e.g. 0 for
 * a login success and 7 for a logout (see ChannelSdkManager).
 */
public interface ChannelListener {
    void onResult(int code, String msg, Object data);
}
