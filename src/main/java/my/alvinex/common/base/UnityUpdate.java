/*
 * Splash and update overlay shown over the Unity view until both sides report ready. onCreate
 * marks Unity ready, builds the handler and adds the loading view. EnterUnity sets IsFinishUnity,
 * while handler message 93, the first nonzero hotUpdateSchedule value and ForceAndroidLoadingPanel
 * set IsFinishAndroid. EnterUnity and message 93 each remove relativeLayout when the other flag is
 * already set, and ForceAndroidLoadingPanel sets both flags and removes it at once. After removal
 * relativeLayout is null, so later removals do nothing.
 */
package my.alvinex.common.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.layout.DownloadProgress;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.ResUpdater;
import my.alvinex.common.update.manager.base.BaseEngine;

public class UnityUpdate extends SystemMethod {
    protected boolean IsFinishAndroid = false;
    protected boolean IsFinishUnity = false;
    protected boolean IsStartUnzipSecond = false;

    RelativeLayout relativeLayout;
    public static Handler mHandler;
    boolean isCancel = true;
    boolean isCheck = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RestartLauncher.isUnityReady = true;
        // initHandler must run first because showSplash hands mHandler to the overlay. A Handler
        // built with no looper binds to the current thread's looper, which is the main one in
        // onCreate.
        initHandler();
        showSplash();
    }

    public void EnterUnity(int result)
    {
        // A nonzero result, or a splash that was already removed or never shown, makes this call a
        // no-op.
        if(mUnityPlayer == null || relativeLayout == null || result != 0 )
            return;

        // Resumes ResUpdater with false only on the first accepted call.
        if(IsStartUnzipSecond == false)
        {
            IsStartUnzipSecond = true;
            BaseEngine.getInstance(ResUpdater.class).resume(false);
        }
        IsFinishUnity = true;
        if( IsFinishAndroid == true )
        {
            mUnityPlayer.removeView(relativeLayout);
            relativeLayout = null;
        }
        else
        {
            // 先将进度置为100，等IsFinishAndroid为true时再移除界面
            UpdateOverlay.getInstance().progressStep = 100;
        }
    }

    // 强制android启动面板
    public void ForceAndroidLoadingPanel()
    {
        IsFinishUnity = true;
        IsFinishAndroid = true;
        if(mUnityPlayer == null || relativeLayout == null )
            return;
        mUnityPlayer.removeView(relativeLayout);
        relativeLayout = null;
    }

    /**
     * 更新进度
     *
     * @param value 下载百分比
     */
    public void hotUpdateSchedule(int value) {
        DownloadProgress.percent = value;
        if (AppConfig.HOT_UPDATE_ENABLED) {
            // A value of 0 jumps the overlay to 100 and does not mark the Android side finished.
            if (DownloadProgress.percent == 0) {
                UpdateOverlay.getInstance().progressStep = 100;
            } else {
                // isCancel makes the cancel a one-time step on the first nonzero value.
                if (isCancel == true) {
                    IsFinishAndroid = true;
                    UpdateOverlay.getInstance().cancelProgress();
                    isCancel = false;
                }
                // The int is scaled before the cast, so 45 becomes 4500.0f.
                UpdateOverlay.getInstance().showStageProgress(92, (float) (value * 100), "下载中...");
            }
        }
    }

    public void showSplash() {
        // With no loading view nothing is added, and later removals find relativeLayout null.
        if((relativeLayout = UpdateController.loadingView) == null)
            return;
        mUnityPlayer.addView(relativeLayout);
        if(AppConfig.HOT_UPDATE_ENABLED){
            UpdateOverlay.getInstance().show(this, mHandler, CSUpdateState.UpdateState.UnityUpdate);
            UpdateOverlay.getInstance().showStageProgress(80, 0, "下载中...");
        }else{
            UpdateOverlay.getInstance().show(this, mHandler, CSUpdateState.UpdateState.UnitySplash);
            UpdateOverlay.getInstance().showStageProgress(81, 0, "正在初始化");
        }
    }
    void initHandler(){
        mHandler= new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // Message 93 marks the Android side finished and removes the splash if Unity has
                // already finished.
                if(msg.what == 93) {
                    IsFinishAndroid = true;
                    if(IsFinishUnity == true && mUnityPlayer != null && relativeLayout != null) {
                        mUnityPlayer.removeView(relativeLayout);
                        relativeLayout = null;
                    }
                }
            }
        };
    }

    // ignore the parameter
    public void startBackdownIL2CPP(String strurl)
    {

    }
}
