/*
 * Only declares the methods a channel plugin implements and has no bodies, so nothing here shows
 * what any call does; that comes from the implementing plugin.
 */
package com.jiuwan.sdk.plugin;

import android.content.Context;

import com.jiuwan.sdk.callback.ExitListener;
import com.jiuwan.sdk.callback.OnSplashFinishListener;
import com.jiuwan.sdk.callback.RealNameCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's plugin interface (stubs/): the methods a channel plugin
 * (here com.privevia.sdk.AllPlugin) implements; ChannelSdk and SdkFunction call them.
 */
public interface PluginProtocol {
    void splashAction(Context context, OnSplashFinishListener onSplashFinishListener);

    void splashAction(Context context);

    void initActivity(Context context);

    void initApplication(Context context);

    void login(Context context);

    void login(Context context, int type);

    boolean isLogined();

    void ownLogined(JSONObject jsonObject);

    void pay(JSONObject jsonObject) throws JSONException;

    void passPayInfo(Map map);

    HashMap<String, Object> geyPayResult();

    HashMap<String, Object> getPayExt();

    void loginDataCallback(JSONObject jsonObject);

    JSONObject getPayData();

    void uploadRole(Map passedInfo);

    HashMap<String, Object> getLoginExt();

    HashMap<String, Object> getLoginResult();

    JSONObject getLoginData();

    void onDestory(Context context);

    void logout();

    boolean isSupportLogout();

    boolean isSupportLogoutCallback();

    void accountSwitch(Context context);

    void onExit(ExitListener exitListener);

    Map<String, Object> getIdentityInfo();

    void verifyRealName(RealNameCallBack realNameCallBack);
}
