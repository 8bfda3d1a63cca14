/*
 * Application wrapper that sets the platform id, installs MultiDex, silences logging and has
 * UpdateBootstrap create the application named in realApplicationName while its base context
 * attaches. In onCreate it initialises the channel SDK, releases the bootstrap and then forwards
 * onCreate to that created application, if there is one.
 */
package com.tencent.tmgp.longchengjue;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.webkit.WebSettings;

import com.jiuwan.sdk.ChannelSdk;
import com.jw.sdk.JiuWanApplication;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.update.UpdateBootstrap;

public class HTApplication extends JiuWanApplication {
    public String realApplicationName = "com.tencent.tmgp.longchengjue.MYApplication";
    Application realApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppConfig.platformId = 120;
        MultiDex.install(this);
        LogUtil.enabled = false;
        UpdateBootstrap.init(this, realApplicationName);
        realApplication = UpdateBootstrap.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ChannelSdk.getInstance().init(this);
        UpdateBootstrap.release();
        if (realApplication != null)
            realApplication.onCreate();

        // Called only for its side effect; the returned user agent string is discarded.
        WebSettings.getDefaultUserAgent(this);

    }
}
