/*
 * Unlike SdkFunction's calls, onDestroy does nothing instead of throwing when ChannelSdk.init has
 * not run, and dispatchTouchEvent always returns false.
 */
package com.jiuwan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.jiuwan.sdk.callback.ChannelListener;
import com.jiuwan.sdk.plugin.PluginProtocol;
import com.jiuwan.sdk.wrapper.ChannelListenerContainer;

/**
 * Stand-in for the channel SDK's activity hooks (stubs/): keeps the game's listener and forwards
 * the main activity's destruction to the plugin. The stand-in has nothing to forward for the
 * other hooks, so their bodies are empty.
 */
public class ChannelSdkContext {
    public static void init(Activity activity, ChannelListener listener) {
        ChannelListenerContainer.getInstance().setListener(listener);
    }

    public static void onDestroy(Activity activity) {
        PluginProtocol plugin = ChannelSdk.getPlugin();
        if (plugin != null) {
            plugin.onDestory(activity);
        }
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
    }

    public static void startActivity(Activity activity, Intent intent) {
    }

    public static void startActivity(Activity activity, Intent intent, Bundle options) {
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public static boolean dispatchTouchEvent(Activity activity, MotionEvent ev) {
        return false;
    }
}
