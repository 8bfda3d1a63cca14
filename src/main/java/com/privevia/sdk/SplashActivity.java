/*
 * Splash screen started by AllPlugin.splashAction. It shows a layout looked up by name, registers
 * a HubAction listener and starts the SDK splash, then closes itself when the splash ends. Its
 * init callback sets AllPlugin.isInit, which gates AllPlugin.login, and its quit callback ends the
 * process.
 */
package com.privevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public class SplashActivity extends Activity {
    private HubAction mAction = new HubAction() {
        @Override
        public void onSplash() {

            // This only closes the screen and tells no other code that the splash finished.
            // onDestroy then unregisters the listener.
            SplashActivity.this.finish();
        }

        @Override
        public void onInit(int code, String msg) {
            Log.e("sdkiiiii", "code:" + code + ",msg:" + msg);
            // The flag is set whatever the code is, so later login calls go ahead.
            AllPlugin.isInit = true;
        }

        @Override
        public void onIsShowingSdkUi(boolean isShowing) {

        }

        @Override
        public void onLogin(int code, String msg, UserInfo userInfo) {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onPay(int code, String msg, PayInfo payInfo) {

        }

        @Override
        public void onQuit(boolean quit) {
            Log.d("sdkiiiii", "onQuit");
            // The listener is unregistered before the process is killed. killProcess and
            // System.exit end the app.
            Api.getInstance().unregister(mAction);
            SplashActivity.this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("netease_yofun_splash_activity_layout", "layout", getPackageName()));

        // Registration comes before splashCreate so that splash and init callbacks are delivered
        // here.
        Api.getInstance().register(mAction);
        Api.getInstance().splashCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAction != null) {
            Api.getInstance().unregister(mAction);
        }
        finish();
    }
}
