package my.alvinex.common.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import my.alvinex.common.track.Tracker;

/**
 * The way back to the game (UnitySendMessage on UNITY_OBJECT_NAME) and the launch of the game's
 * activity after the update.
 */
public class RestartLauncher {
    public static final String UNITY_OBJECT_NAME = "AndroidSDKListener";

    public static final String INIT_CALLBACK = "OnInitCallback";
    public static final String LOGIN_CALLBACK = "OnLoginCallback";
    public static final String PAY_CALLBACK = "OnPayCallback";
    public static final String LOGOUT_CALLBACK = "OnLogoutCallback";
    public static final String OPEN_QUIT_WND_CALLBACK = "OnOpenQuitWndCallback";
    public static final String FILE_SIZE_CALLBACK = "OnFileSizeCallback";
    public static final String PERCENT_CALLBACK = "OnPercentCallback";
    public static final String DOWNLOADING_APK_CALLBACK = "OnDownloadingApkCallback";
    public static final String BATTERY_CALLBACK = "OnBatteryCallback";
    public static final String voicePermissionCallback = "OnVoicePermissionCallback";
    public static final String unzipCountEvent = "UnzipCount";

    public static boolean isUnityReady = false;
    // Set once the game's activity is launched; UpdateController then only relaunches on 18.
    public static boolean restarting = false;

    public static void sendMessage(String method, String msg) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, method, msg == null ? "" : msg);
    }

    /**
     * Tracks the event and tells the game, under the event's name.
     */
    public static void reportEvent(String event, String value) {
        Tracker.getInstance().track(event, value);
        sendMessage(event, value);
    }

    /**
     * Starts the game's activity in place of the launcher's.
     */
    public static void restart(Context context, Class<?> activityClass) {
        restarting = true;
        context.startActivity(new Intent(context, activityClass));
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
