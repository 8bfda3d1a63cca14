package com.netease.yofun.external;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

/**
 * Stand-in for the hub SDK's callback interface (stubs/): Api delivers its results to every
 * registered HubAction, on the main thread.
 */
public interface HubAction {
    void onSplash();

    void onInit(int code, String msg);

    void onIsShowingSdkUi(boolean isShowing);

    void onLogin(int code, String msg, UserInfo user);

    void onPay(int code, String msg, PayInfo info);

    void onLogout();

    void onQuit(boolean quit);
}
