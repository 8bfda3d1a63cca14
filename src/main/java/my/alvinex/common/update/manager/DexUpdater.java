/*
 * Fetches a dex file into the app's dex path when the locally recorded dex version is older than a
 * requested one, then records that version in UpdateBootstrap's shared config. startDexUpdate
 * stores the URL, version and progress flag in fields, then checkDexUpdate deletes the patch
 * directory and hands off to downloadDex, which runs a DownloadTask through TaskRunner. All three
 * entry points return at once on devices whose SDK level is above AppConfig.dexLimitLevel.
 */
package my.alvinex.common.update.manager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.AppPaths;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.download.DownloadListener2;
import my.alvinex.common.download.DownloadTask;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.util.file.JsonFileUtils;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.base.BaseEngine;

public class DexUpdater extends BaseEngine {
    private boolean showProgress = false;

    /**
     * Set by startDexUpdate and read by checkDexUpdate; calling checkDexUpdate on its own reuses
     * whatever the last start stored.
     */
    public String downloadUrl;
    public String dexVersion;

    public void setContext(Context context) {
        this.context = context;
    }

    public void startDexUpdate(String url, String version, boolean showProgress) {
        if( Build.VERSION.SDK_INT > AppConfig.dexLimitLevel)return;
        this.downloadUrl = url;
        this.dexVersion = version;
        this.showProgress = showProgress;
        checkDexUpdate();
    }

    public void checkDexUpdate() {
        if( Build.VERSION.SDK_INT > AppConfig.dexLimitLevel)return;
        // Downloads only when compareVersion(local, requested) returns -1, deleting the patch
        // directory first; when the local copy is equal or newer nothing happens here and no
        // message is posted.
        if (AppUtils.compareVersion(UpdateBootstrap.config.dexInfo.localVersion, this.dexVersion) == -1) {
            JsonFileUtils.deleteFile(new File(AppPaths.getPatchDir(this.context)), true);
            downloadDex(this.downloadUrl, this.dexVersion, this.showProgress);
        }
    }

    void downloadDex(final String url, final String version, final boolean showProgress) {
        if( Build.VERSION.SDK_INT > AppConfig.dexLimitLevel)return;
        // Bad input or an already current version posts the same message 26 that a successful
        // download posts, so the caller gets that message either way.
        if (context == null || version == null || version.isEmpty() || url == null || url.isEmpty()) {
            UpdateController.getInstance().postWhat(26);
        } else  if (AppUtils.compareVersion(UpdateBootstrap.config.dexInfo.localVersion, version) != -1) {
            UpdateController.getInstance().postWhat(26);
        } else {
            String savePath = AppPaths.getDexPath(this.context);
            if (showProgress) {
                AppUtils.sendProgressMessage(this.context, 30, 0, 1, "soft_update_dex");
            }

            DownloadTask task = new DownloadTask(url, savePath, new DownloadListener2() {
                @Override
                public void onSuccess() {
                    if (showProgress) {
                        AppUtils.sendProgressMessage(DexUpdater.this.context, 30, 1, 1, "soft_update_dex");
                    }
                    // The version is stored only after the file arrives, so a failed download
                    // leaves the old version and the next check downloads again.
                    UpdateBootstrap.config.dexInfo.localVersion = version;
                    UpdateBootstrap.config.save();
                    UpdateController.getInstance().postWhat(26);
                }

                @Override
                public void onFailed(int errorCode) {
                    AppConfig.updateState = CSUpdateState.UpdateState.dex_Load_Failed;
                    // Listener failure codes are offset into the 4001000 range, so errorCode 5
                    // becomes 4001005; exceptions in onError instead map to 4004 for socket,
                    // unknown-host and protocol errors and to 4002 otherwise.
                    AppUtils.sendMessage(4001000 + errorCode, null);
                }

                @Override
                public void onProgress(int downByte, int totalByte) {

                }

                @Override
                public void onError(Exception e) {
                    AppConfig.updateState = CSUpdateState.UpdateState.dex_Load_Failed;
                    LogUtil.error("dex_Load_Failed   " + e.getMessage());
                    if ((e instanceof SocketException)  || (e instanceof UnknownHostException) || (e instanceof ProtocolException)) {
                        AppUtils.sendMessage(4004, null);
                    } else {
                        AppUtils.sendMessage(4002, null);
                    }
                }
            });
            TaskRunner.submit(task);
            task.start();
        }
    }
}
