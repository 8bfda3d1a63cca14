/*
 * Serves as an abstract base activity: on creation it fixes the common library version, runs the
 * inherited init, applies immersive fullscreen, calls the subclass hook initOnCreate, and 100 ms
 * later starts resource unzipping through the ResUpdater engine. Most other members are getters
 * over AppConfig and string-keyed dispatchers (ExcuteInt, ExcuteString, ExcuteVoid) that route
 * command names to methods. Subclasses must supply the account, payment and logout hooks. Voice
 * permission is requested with code 321, and the answer is returned through sendCallback.
 */
package my.alvinex.common;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import my.alvinex.common.base.UnityUpdate;
import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.ResUpdater;
import my.alvinex.common.update.manager.UpdateManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;

abstract public class MainActivityBase extends UnityUpdate {
    Toast toast;
    ImageView splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation, before the inherited init and the subclass hook run.
        AppConfig.commonLibVersion = 3;
        super.init();
        AppUtils.setImmersiveFullscreen(this);
        initOnCreate();
        // The handler is created on the thread running onCreate, so unzipping starts there 100 ms
        // later, after initOnCreate has run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseEngine.getInstance(ResUpdater.class).startUnzip(false);
            }
        }, 100);
    }

    // 正确的版本号
    public String getVersionCode() {
        return AppConfig.apkVersion;
    }

    // apk的当前版本号
    public String getCurAPKVersion() {
        return AppConfig.apkVersion;
    }

    // 这个字段传的是apk的包名
    public String getApplicationName() {
        return this.getPackageName();
    }
    // 这个字段是apk的默认包名
    public String getDefaultPackageName(){
        return AppConfig.defaultPackageName;
    }


    public int getCommonLibVersion() {
        return AppConfig.commonLibVersion;
    }

    @Override
    public int getVoiceVersion() {
        return AppConfig.VOICE_VERSION;
    }

    public String GetServerConfigData() {
        return AppConfig.serverConfigData;
    }

    /**
     * Reports the current index of the same ResUpdater that onCreate starts unzipping.
     */
    public int CheckAssestUnZiping() {
        return BaseEngine.getInstance(ResUpdater.class).getCurrentIndex();
    }

    public abstract void initOnCreate();

    /**
     * Schedules the app's launch intent, tagged with a REBOOT extra, to fire 10 ms later through
     * an RTC alarm, then kills the current process. The alarm must be set first because nothing
     * runs after killProcess.
     */
    public void restartApplication() {
        Intent mStartActivity = getBaseContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.putExtra("REBOOT", "reboot");
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(
                getApplicationContext(), mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public abstract void login();

    public abstract void changeAccount();

    public abstract void pay(String str);

    public abstract int getApkPlatformID();

    public abstract void logoutAccount();

    public abstract void logout();

    public abstract void submitExtendData(String data);

    public abstract void login(String data);

    /**
     * Null or empty text is ignored. The toast is created once and reused, so repeated copies show
     * the same toast again.
     */
    public void copyToClipBoard(String content) {
        if (content != null && !content.isEmpty()) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("text", content);
            cm.setPrimaryClip(mClipData);

            if (toast == null) {
                toast = Toast.makeText(this, "文本成功复制到粘贴板", Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it returns false, and if
     * request is true it also asks with code 321; the user's answer arrives later in
     * onRequestPermissionsResult, not in this return value.
     */
    public boolean checkVoicePermission(boolean request) {

        int ret = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        Log.e("Unity", "checkVoicePermission :" + ret);
        if (ret == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (request) {
                // 申请权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 321);
            }
        }
        return false;
    }

    public String getCurABI() {
        return AppConfig.cpuAbi;
    }



    /**
     * Ends the current process; any exception thrown here is swallowed.
     */
    public void killProcess()
    {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 321 must match the request code used in checkVoicePermission. The first grant result is
        // forwarded as text, for example "0" when granted; a cancelled request, with no result,
        // is forwarded as denied ("-1").
        if (requestCode == 321) {
            int ret = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;// You can just get the first one if you
                                        // request one at once.
            sendCallback(RestartLauncher.voicePermissionCallback, "" + ret);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event counts, so holding the key does not repeat the action.
        // When both finish flags are set the subclass logout runs; otherwise the quit window is
        // shown if it exists. The event goes to super in every case.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (IsFinishAndroid && IsFinishUnity) {
                logout();
            } else {
                if (UpdateOverlay.getInstance().quitGameWnd != null)
                    UpdateOverlay.getInstance().quitGameWnd.setVisibility(View.VISIBLE);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus.
        if(hasFocus) {
            AppUtils.setImmersiveFullscreen(this);
        }
    }

    public int GetUseFrame() {
        return AppConfig.useFrame;
    }

    /**
     * Only "GetUseFrame" is recognised; any other name returns 0.
     */
    public int ExcuteInt(String cmd) {// 执行获取int方法
        switch (cmd) {
            case "GetUseFrame":
                return GetUseFrame();
        }
        return 0;
    }

    /**
     * Does nothing until UpdateBootstrap.config exists. If compareVersion reports -1 for either
     * the so library or the assets local version against data, data becomes both soVersion and
     * targetVersion, and a background update starts with the patch and library URLs from the
     * current server config.
     */
    public void RunningIL2CPPBackdown(String data) {
        if(UpdateBootstrap.config==null)
            return;
        if(AppUtils.compareVersion(UpdateBootstrap.config.libSoInfo.localVersion,data) == -1
            || AppUtils.compareVersion(UpdateBootstrap.config.assetsInfo.localVersion,data) == -1
                )
        {
            AppConfig.soVersion = data;
            AppConfig.targetVersion = data;
            BaseEngine.getInstance(UpdateManager.class).startBackgroundUpdate(this,UpdateController.getInstance().updater.serverConfig.patchAssestUrl,UpdateController.getInstance().updater.serverConfig.libSoUrl);

        }
    }

    /**
     * Resolves the application label through its string resource; any failure, such as a label
     * with no resource id, yields the empty string.
     */
    public String GetAppName() {
        String name = "";
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getPackageManager();
            applicationInfo = packageManager.getPackageInfo(getPackageName(), 0).applicationInfo;
            int stringId = applicationInfo.labelRes;
            return this.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Unknown names return the empty string.
     */
    public String ExcuteString(String cmd) {
        switch (cmd) {
            case "GetLastLoginData":
                return GetLastLoginData();
            case "GetAppName":
                return GetAppName();
            case "getAndroidID":
                return getAndroidID();
        }
        return "";
    }

    /**
     * A command is a name and an optional argument separated by '#', e.g.
     * "RunningIL2CPPBackdown#1.2.3" passes "1.2.3". That command is ignored without an argument,
     * and unknown names are ignored too.
     */
    public void ExcuteVoid(String cmd) {
        String[] messages = cmd.split("\\#");
        if (cmd.length() == 0)
            return;
        String first = messages[0];
        switch (first) {
            case "ForceAndroidLoadingPanel":
                ForceAndroidLoadingPanel();
                break;
            case "ClearLastLoginData":
                ClearLastLoginData();
                break;
            case "RunningIL2CPPBackdown":
                if(messages.length>1)
                    RunningIL2CPPBackdown(messages[1]);
                break;

        }

    }
    public void Transferred()
    {

    }

}
