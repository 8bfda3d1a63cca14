/*
 * Adapts the hub Api to PluginProtocol. Game-side calls for login, pay, role events, logout and
 * exit become Api calls on a stored Activity. The HubAction listener turns Api callbacks back into
 * ChannelSdkManager or ChannelListenerContainer results, using 1 for success, 2 for failure and 3
 * for cancel. initActivity must run first, because it stores the Activity and registers the
 * listener. login is gated by the static isInit flag, which is set by the init callbacks here and
 * in both splash activities. uid and token from a successful login are kept for getLoginData, and
 * the ExitListener given to onExit is kept for the quit callback.
 */
package com.privevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jiuwan.sdk.callback.ExitListener;
import com.jiuwan.sdk.callback.OnSplashFinishListener;
import com.jiuwan.sdk.callback.RealNameCallBack;
import com.jiuwan.sdk.config.Configurationer;
import com.jiuwan.sdk.manager.ChannelSdkManager;
import com.jiuwan.sdk.plugin.PluginProtocol;
import com.jiuwan.sdk.wrapper.ChannelListenerContainer;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.GameEventInfo;
import com.netease.yofun.external.GameEventType;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllPlugin implements PluginProtocol {
    private String uid;
    private String token;
    private Activity activity;
    /**
     * This flag is static, so it is shared by every instance and by the splash activities. It
     * stays false until some onInit callback arrives.
     */
    public static boolean isInit = false;
    private ExitListener exitListener;
    /**
     * Registered in initActivity and unregistered in onDestory.
     */
    private HubAction mAction = new HubAction() {
        @Override
        public void onSplash() {

        }

        @Override
        public void onInit(int code, String msg) {
            showLog("onInit code:" + code + ",msg:" + msg);
            isInit = true;
        }

        @Override
        public void onIsShowingSdkUi(boolean isShowing) {

        }

        @Override
        public void onLogin(int code, String msg, UserInfo userInfo) {
            // Only code 0 reads userInfo and stores uid and token. Code 9002 reports 3 (cancel).
            // Any other code, for example 5, reports 2 with the message "login fail:5".
            switch (code) {
                case 0:
                    uid = userInfo.getUid();
                    token = userInfo.getToken();
                    showLog("login syccess code");
                    ChannelSdkManager.getInstance().onChannelLogined(1, "login success", null);
                    break;
                case 9002:
                    showLog("login cancel code");
                    ChannelSdkManager.getInstance().onChannelLogined(3, "login canel", null);
                    break;
                default:
                    showLog("login failed");
                    ChannelSdkManager.getInstance().onChannelLogined(2, "login fail:" + code, null);
                    break;
            }
        }

        @Override
        public void onPay(int Code, String msg, PayInfo payInfo) {
            // Hub pay codes map as 0 to 1, 9002 to 3, and 9000 and any other failure to 2.
            switch (Code) {
                case 0:
                    ChannelSdkManager.getInstance().onChannelPay(1, "pay success", null);
                    break;
                case 9002:
                    ChannelSdkManager.getInstance().onChannelPay(3, "pay cancel", null);
                    break;
                case 9000:
                default:
                    showLog("code:" + Code + ",msg:" + msg);
                    ChannelSdkManager.getInstance().onChannelPay(2, "pay fail:" + Code, null);
                    break;
            }
        }

        @Override
        public void onLogout() {
            showLog("logout callback");
            ChannelListenerContainer.getInstance().onResult(7, null, null);
        }

        @Override
        public void onQuit(boolean quit) {
            showLog("onQuit callback");
            // The no-argument Handler posts to the calling thread's Looper. After 1000 ms it
            // passes the choice to exitListener, which onExit must already have set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (quit) {
                        exitListener.onConfirm();
                    } else {
                        exitListener.onCancel();
                    }
                }
            }, 1 * 1000);
        }
    };

    @Override
    public void splashAction(Context context, OnSplashFinishListener onSplashFinishListener) {

    }

    @Override
    public void splashAction(Context context) {
        Intent intent = new Intent();
        // The context must be an Activity, or the cast throws.
        intent.setClass((Activity) context, SplashActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initActivity(Context context) {
        // This must run before login, pay, uploadRole, logout, onExit or onDestory, because they
        // all use this Activity.
        activity = (Activity) context;
        Api.getInstance().register(mAction);
    }

    @Override
    public void initApplication(Context context) {

    }

    @Override
    public void login(Context context) {
        activity = (Activity) context;
        // Without init, failure code 2 is reported at once and the Api is never called.
        if (isInit) {
            login(context, 0);
        } else {
            ChannelSdkManager.getInstance().onChannelLogined(2, "init fail", null);
        }
    }

    @Override
    public void login(Context context, int type) {
        // The type argument and the context are ignored; the Activity stored earlier is used.
        Api.getInstance().login(activity);
    }

    @Override
    public boolean isLogined() {
        return false;
    }

    @Override
    public void ownLogined(JSONObject jsonObject) {

    }

    @Override
    public void pay(JSONObject jsonObject) throws JSONException {
        PayInfo info = new PayInfo();
        // JSONObject.get throws JSONException for a missing key, and String.valueOf turns numeric
        // values into strings.
        info.setGameOrderId(String.valueOf(jsonObject.get("order"))); //游戏内订单ID
        info.setGoodsId(String.valueOf(jsonObject.get("product_id"))); //购买物品ID
        info.setGoodsName(String.valueOf(jsonObject.get("product_name"))); //购买物品名字
        // The count is fixed at 1, so the unit price, order total and actual price all carry the
        // same amount.
        info.setGoodsCount(1); //购买物品数量
        // The amount must be an integer string. For example, "600" sets all three prices to 600,
        // while "6.00" makes parseInt throw NumberFormatException.
        String passedAmount=String.valueOf(jsonObject.get("amount")); //金额
        info.setGoodsPrice(Integer.parseInt(passedAmount)); //单价
        info.setOrderPrice(Integer.parseInt(passedAmount)); //总价
        info.setActualPrice(Integer.parseInt(passedAmount)); // 实际支付
        info.setCurrency("CNY");
        info.setNotifyUrl(String.valueOf(jsonObject.get("notify_url"))); // 通知地址
        info.setReserved(String.valueOf(jsonObject.get("extend")));
        Api.getInstance().pay(activity, info);
    }

    @Override
    public void passPayInfo(Map map) {

    }

    @Override
    public HashMap<String, Object> geyPayResult() {
        return null;
    }

    @Override
    public HashMap<String, Object> getPayExt() {
        HashMap<String, Object> extMap = new HashMap();
        try {
            // Only a JSONException is caught; the map is returned even if it stays empty.
            extMap.put("channel_sdk_version", Configurationer.getChannelConf().getValue("channel_sdk_version").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extMap;
    }

    @Override
    public void loginDataCallback(JSONObject jsonObject) {

    }

    @Override
    public JSONObject getPayData() {
        return null;
    }

    @Override
    public void uploadRole(Map passedInfo) {
        // Only "start", "create" and "upgrade" are reported. A missing type becomes "unknown", and
        // any other type returns without uploading.
        String type = safelyGet(passedInfo, "type", "unknown").trim();
        GameEventType eventType = null;
        if (type.equals("start")) {
            eventType = GameEventType.LOGIN_SUCCESS;
        } else if (type.equals("create")) {
            eventType = GameEventType.ROLE_CREATE_SUCCESS;
        } else if (type.equals("upgrade")) {
            eventType = GameEventType.ROLE_UPGRADE;
        } else {
            return;
        }
        // Missing numeric fields fall back to "0" and parse to 0. A non-numeric value such as
        // "12a" makes parseInt throw out of uploadRole.
        GameEventInfo dataInfo = new GameEventInfo.GameEventInfoBuilder()
                .eventType(eventType)
                .roleId(safelyGet(passedInfo, "role_id", "0"))
                .roleName(safelyGet(passedInfo, "role_name", "unknown"))
                .roleLevel(Integer.parseInt(safelyGet(passedInfo, "level", "0")))
                .serverId(safelyGet(passedInfo, "server_id", "0"))
                .serverName(safelyGet(passedInfo, "server_name", "unknown"))
                .roleType(safelyGet(passedInfo, "profession", "unknown"))
                .partyName(safelyGet(passedInfo, "partyname", "unknown"))
                .powerNum(Integer.parseInt(safelyGet(passedInfo, "power", "0")))
                .gameVipLevel(Integer.parseInt(safelyGet(passedInfo, "vip", "0")))
                .gameMoney(Integer.parseInt(safelyGet(passedInfo, "balancenum", "0")))
                .build();
        Api.getInstance().uploadGameEventInfo(activity, dataInfo);
    }

    @Override
    public HashMap<String, Object> getLoginExt() {
        HashMap<String, Object> extMap = new HashMap();
        try {
            extMap.put("channel_sdk_version", Configurationer.getChannelConf().getValue("channel_sdk_version").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extMap;
    }

    @Override
    public HashMap<String, Object> getLoginResult() {
        return null;
    }

    @Override
    public JSONObject getLoginData() {
        // Before a successful login, uid and token are null. org.json's put removes a key whose
        // value is null, so the object is then empty.
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public void onDestory(Context context) {
        if (mAction != null) {
            Api.getInstance().unregister(mAction);
        }
        // This requires the Activity stored by initActivity or login.
        activity.finish();
    }

    @Override
    public void logout() {
        Api.getInstance().logout(activity);
    }

    @Override
    public boolean isSupportLogout() {
        return false;
    }

    @Override
    public boolean isSupportLogoutCallback() {
        return false;
    }

    @Override
    public void accountSwitch(Context context) {

    }

    @Override
    public void onExit(ExitListener exitListener) {
        // The listener is stored before quit, so the delayed quit callback can reach it.
        this.exitListener = exitListener;
        Api.getInstance().quit(activity);
    }

    @Override
    public Map<String, Object> getIdentityInfo() {
        return null;
    }

    @Override
    public void verifyRealName(RealNameCallBack realNameCallBack) {
        // This always reports code 1 with a fixed message and never queries the Api.
        realNameCallBack.onResult(1, "未获得实名信息");
    }

    private void showLog(String msg) {
        Log.d("sdkiiiii", msg);
    }


    /**
     * String.valueOf turns a missing key or a null value into "null", so that case, like "",
     * yields the default. For example, {"level": ""} gives "0". Any exception, such as from a null
     * map, also yields the default.
     */
    private String safelyGet(Map map, String key, String defaultValue) {
        try {
            String value = String.valueOf(map.get(key));
            if (!value.equals("") && !value.equals("null")) {
                return value;
            }
        } catch (Exception e) {

        }
        return defaultValue;
    }

}
