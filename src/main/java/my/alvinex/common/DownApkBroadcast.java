package my.alvinex.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.base.BaseEngine;

/**
 * Hears the system download service about the new apk (registered by ApkDownloadManager).
 */
public class DownApkBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The service tells only the app that asked for the download; installApk checks the file.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            BaseEngine.getInstance(ApkDownloadManager.class).requestInstall();
        }
    }
}
