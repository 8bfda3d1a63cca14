package com.jiuwan.sdk.manager;

import com.jiuwan.sdk.wrapper.ChannelListenerContainer;

/**
 * Stand-in for the channel SDK's result manager (stubs/): turns a plugin's results (1 success,
 * 2 fail, 3 cancel) into the codes the game's ChannelListener receives.
 */
public class ChannelSdkManager {
    /** Plugin results. */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_CANCEL = 3;

    /** Listener codes. */
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_FAIL = 1;
    public static final int LOGIN_CANCEL = 2;
    public static final int PAY_SUCCESS = 3;
    public static final int PAY_FAIL = 4;
    public static final int PAY_CANCEL = 5;
    public static final int LOGOUT = ChannelListenerContainer.LOGOUT;

    private static final ChannelSdkManager INSTANCE = new ChannelSdkManager();

    public static ChannelSdkManager getInstance() {
        return INSTANCE;
    }

    /** An unknown result counts as a failure. */
    public void onChannelLogined(int result, String msg, Object data) {
        int code;
        if (result == RESULT_SUCCESS) {
            code = LOGIN_SUCCESS;
        } else if (result == RESULT_CANCEL) {
            code = LOGIN_CANCEL;
        } else {
            code = LOGIN_FAIL;
        }
        ChannelListenerContainer.getInstance().onResult(code, msg, data);
    }

    /** An unknown result counts as a failure. */
    public void onChannelPay(int result, String msg, Object data) {
        int code;
        if (result == RESULT_SUCCESS) {
            code = PAY_SUCCESS;
        } else if (result == RESULT_CANCEL) {
            code = PAY_CANCEL;
        } else {
            code = PAY_FAIL;
        }
        ChannelListenerContainer.getInstance().onResult(code, msg, data);
    }
}
