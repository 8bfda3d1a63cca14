/*
 * Shows a splash layout and runs the SDK splash, then hands control to a subclass. onCreate looks
 * up the layout by name, registers a HubAction listener with the Api singleton and calls
 * splashCreate. When the splash ends, the listener calls the abstract onJHSplashFinish. Its init
 * callback sets the shared AllPlugin.isInit flag, which AllPlugin.login checks, and its quit
 * callback ends the whole process. onDestroy unregisters the listener.
 */
package com.privevia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.privevia.sdk.AllPlugin;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public abstract class JHSplashActivity extends Activity {
    private HubAction mAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is found by name at runtime, and getIdentifier returns 0 when the package has
        // no layout of that name.
        setContentView(getResources().getIdentifier("netease_yofun_splash_activity_layout", "layout", getPackageName()));

        // The listener must be registered before splashCreate so that callbacks raised by the
        // splash reach it.
        mAction = new HubAction() {
            @Override
            public void onSplash() {
                Log.d("sdkiiiii", "onSplash");
                JHSplashActivity.this.onJHSplashFinish();
            }

            @Override
            public void onInit(int code, String msg) {
                Log.d("sdkiiiii", "code:" + code + ",msg:" + msg);
                // The flag is set for any code, including a failing one.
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
                // System.exit end the app, so nothing after them is expected to run.
                Api.getInstance().unregister(mAction);
                JHSplashActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        };
        Api.getInstance().register(mAction);
        Api.getInstance().splashCreate(this);
    }

    public abstract void onJHSplashFinish();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAction != null) {
            Api.getInstance().unregister(mAction);
        }
        Log.d("sdkiiiii", "splash onDestroy");
    }
}
