/*
 * Game activity that bridges the base class's account, payment, exit and role-report calls to the
 * channel SDK. onCreate registers one callback: SDK login success becomes a LOGIN_CALLBACK
 * carrying the uid and token, and code 7 becomes a LOGOUT_CALLBACK. Lifecycle, activity-start,
 * configuration, focus and touch events are passed on to ChannelSdkContext after the base class
 * handles them, except touch, which reaches the SDK first.
 */
package com.tencent.tmgp.longchengjue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.jiuwan.sdk.ChannelSdk;
import com.jiuwan.sdk.ChannelSdkContext;
import com.jiuwan.sdk.SdkFunction;
import com.jiuwan.sdk.callback.ExitListener;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.MainActivityBase;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.version.RoleInfo;
import my.alvinex.common.version.PayInfo;
import my.alvinex.common.callback.RestartLauncher;

import org.json.JSONObject;

public class MainActivity extends MainActivityBase {
    @Override
    public void initOnCreate() {
        // Creates a WebView that is not kept; only its construction takes effect.
        WebView webView = new WebView(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered before initMainActivity runs; codes other than 0 and 7 are
        // ignored.
        ChannelSdkContext.init(MainActivity.this, (code, s, o) -> {
            if (code == 0) {
                // Reads the uid and token from the content object of the SDK's login data. A
                // missing uid or token throws a JSONException inside the try, which is swallowed,
                // so no login callback is sent.
                JSONObject data = (JSONObject) SdkFunction.getLoginData().get("content");
                JSONObject js = new JSONObject();
                try {
                    js.put("userid", data.getString("uid"));
                    js.put("token", data.getString("token"));
                    Log.e("sdkiiiii", "login success");
                    sendCallback(RestartLauncher.LOGIN_CALLBACK, js.toString());
                } catch (Exception e) {
                    // ignore
                }

            } else if (code == 7) {
                sendCallback(RestartLauncher.LOGOUT_CALLBACK, null);
            }
        });
        ChannelSdk.getInstance().initMainActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ChannelSdkContext.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelSdkContext.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelSdkContext.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelSdkContext.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelSdkContext.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChannelSdkContext.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChannelSdkContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelSdkContext.onNewIntent(this, intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        ChannelSdkContext.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        ChannelSdkContext.startActivityForResult(this, intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        ChannelSdkContext.startActivity(this, intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        ChannelSdkContext.startActivity(this, intent, options);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChannelSdkContext.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ChannelSdkContext.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The SDK sees the event before the base dispatch but cannot consume it, because the
        // returned value always comes from super.
        ChannelSdkContext.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getApkPlatformID() {
        // Returns the static platform id that HTApplication sets during attach.
        return AppConfig.platformId;
    }

    /**
     * Login with data does nothing; only the no-argument login starts the SDK login, whose result
     * arrives through the callback registered in onCreate.
     */
    @Override
    public void login(String data) {

    }

    @Override
    public void login() {
        Log.e("sdkiiiii", "start login");
        SdkFunction.login(this);
    }

    @Override
    public void pay(String json) {
        // Copies the parsed payment fields under the SDK's key names; any exception while building
        // the request or paying is printed and the payment is dropped.
        PayInfo data = PayInfo.parse(json);
        JSONObject js = new JSONObject();
        try {
            js.put("role_id", data.roleId);
            js.put("server_id", data.serverId);
            js.put("order", data.orderId);
            // Appends two zero characters to the amount's text, so an amount of 6 is sent as the
            // string 600.
            js.put("amount", data.amount + "00");
            js.put("product_id", data.productId);
            js.put("role_name", data.roleName);
            js.put("server_name", data.serverName);
            js.put("product_name", data.productName);
            js.put("extend", data.extend);
            js.put("notify_url", data.notifyUrl);
            SdkFunction.pay(js);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void changeAccount() {
        // Both account switch and logout only log out through the SDK; the onCreate callback maps
        // SDK code 7 to LOGOUT_CALLBACK.
        SdkFunction.logout();
    }

    @Override
    public void logoutAccount() {
        SdkFunction.logout();
    }

    @Override
    public void logout() {
        // When the channel provides its own exit dialog, confirming it ends the process and
        // cancelling does nothing; otherwise the game's own quit window is requested.
        if (SdkFunction.isChannelExit()) {
            SdkFunction.exit(new ExitListener() {

                @Override
                public void onConfirm() {
                    System.exit(0);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            sendOpenQuitWndCallback();
        }
    }

    @Override
    public void submitExtendData(String json) {
        RoleInfo role = RoleInfo.parse(json);
        Map map = new HashMap<>();
        map.put("server_id", role.serverId);
        map.put("server_name", role.serverName);
        map.put("role_id", role.roleId);
        map.put("role_name", role.roleName);
        map.put("level", role.level);
        // The balance entries and turn_level are fixed to the string 0.
        map.put("balanceid", "0");
        map.put("balancename", "0");
        map.put("balancenum", "0");
        map.put("vip", role.vip);
        map.put("power", role.power);
        map.put("gender", role.gender);
        map.put("professionid", role.professionId);
        map.put("profession", role.profession);
        map.put("turn_level", "0");

        // Maps the numeric role event type to the SDK's names: 1 is create, 2 and 3 are start, 4
        // is upgrade, and any other value is passed through as the number itself.
        if (role.type == 1) {
            map.put("type", "create");
        } else if (role.type == 2 || role.type == 3) {
            map.put("type", "start");
        } else if (role.type == 4) {
            map.put("type", "upgrade");
        } else {
            map.put("type", role.type);
        }

        map.put("partyid", role.partyId);
        map.put("partyname", role.partyName);
        SdkFunction.uploadRole(map);
    }
}
