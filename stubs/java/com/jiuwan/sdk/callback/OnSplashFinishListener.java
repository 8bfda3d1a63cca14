package com.jiuwan.sdk.callback;

/**
 * Stand-in for the channel SDK's splash listener (stubs/): told when a channel splash is over.
 */
public interface OnSplashFinishListener {
    void onFinish();
}
