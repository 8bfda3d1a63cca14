/*
 * Downloads a native library archive and later loads the libraries from one of several
 * directories, keeping the recorded so version in UpdateBootstrap's config. On the foreground
 * path, startSoUpdate sets the URL and the global AppConfig.soVersion, and checkSoUpdate downloads
 * into the so directory only when the local version is older, posting message 24 otherwise. On the
 * background path, startBackgroundSoUpdate sets isIl2Cpp, so the file lands in the pending
 * directory and completion is handed to UpdateManager. loadSo runs at most once and decides which
 * directory to load from.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.AppPaths;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.download.DownloadListener2;
import my.alvinex.common.download.DownloadTask;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.util.file.JsonFileUtils;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.loader.LibLoader;
import my.alvinex.common.update.manager.base.BaseEngine;

public class SoUpdater extends BaseEngine {
    private boolean showProgress = false;
    public boolean loaded = false;

    public String downloadUrl;

    /**
     * Selects the pending directory as the download target and is stored as useBackdown after
     * success; only startBackgroundSoUpdate sets it in this class.
     */
    public boolean isIl2Cpp = false;

    public void setContext(Context context) {
        this.context = context;
    }

    public void startSoUpdate(String url, String version, boolean showProgress) {
        this.downloadUrl = url;
        // The version goes into shared AppConfig rather than a field, and checkSoUpdate and
        // onSoDownloaded read it from there.
        AppConfig.soVersion = version;
        this.showProgress = showProgress;
        checkSoUpdate();
    }

    public void checkSoUpdate() {
        if (AppUtils.compareVersion(UpdateBootstrap.config.libSoInfo.localVersion, AppConfig.soVersion) == -1) {
            AppConfig.updateState = CSUpdateState.UpdateState.so_Loading;
            downloadSo(null);
        } else {
            UpdateController.getInstance().postWhat(24);
        }
    }

    void downloadSo(List<String> list) {
        if (this.showProgress) {
            UpdateOverlay.getInstance().showUpdateLoading();
        }
        File savePath = isIl2Cpp ? new File(AppPaths.getPendingSoDir(context, AppConfig.soFolderName)) : new File(AppPaths.getSoDir(this.context, AppConfig.soFolderName));
        // This start message is sent even when showProgress is false; the later progress and
        // finish messages depend on the flag.
        AppUtils.sendProgressMessage(this.context, 10, 0, 1, "soft_update_libso");
        DownloadTask task = new DownloadTask(this.downloadUrl, savePath, new DownloadListener2() {
            @Override
            public void onSuccess() {
                if (SoUpdater.this.showProgress) {
                    AppUtils.sendProgressMessage(SoUpdater.this.context, 10, 1, 1, "soft_update_libso");
                }
                SoUpdater.this.onSoDownloaded();
            }

            @Override
            public void onFailed(int errorCode) {
                AppConfig.updateState = CSUpdateState.UpdateState.so_Load_Failed;
                // Listener failure codes are offset into the 5001000 range, so 3 becomes 5001003;
                // exceptions map to 5005 for socket, unknown-host and protocol errors and to 5002
                // otherwise.
                AppUtils.sendMessage(5001000 + errorCode, null);
            }

            @Override
            public void onProgress(int downByte, int totalByte) {
                if (SoUpdater.this.showProgress) {
                    AppUtils.sendProgressMessage(SoUpdater.this.context, 10, downByte, totalByte, "soft_update_libso");
                }
            }

            @Override
            public void onError(Exception e) {
                AppConfig.updateState = CSUpdateState.UpdateState.so_Load_Failed;
                LogUtil.error(SoUpdater.this.downloadUrl + "  startDownServerUpdate   " + e.getMessage());
                if ((e instanceof SocketException)  || (e instanceof UnknownHostException) || (e instanceof ProtocolException)) {
                    AppUtils.sendMessage(5005, null);
                } else {
                    AppUtils.sendMessage(5002, null);
                }
            }
        });
        TaskRunner.submit(task);
        task.start();
    }

    private void onSoDownloaded() {
        // Only raises the stored version: if the stored one is already newer (compareVersion
        // returns 1), such as local 2.1 against 2.0, it is kept.
        if (AppUtils.compareVersion(UpdateBootstrap.config.libSoInfo.localVersion, AppConfig.soVersion) != 1) {
            UpdateBootstrap.config.libSoInfo.localVersion = AppConfig.soVersion;
        }
        UpdateBootstrap.config.libSoInfo.useBackdown = this.isIl2Cpp;
        UpdateBootstrap.config.save();

        // Message 24 is skipped only when isIl2Cpp is set without showProgress; any isIl2Cpp
        // download also finishes the asset update through UpdateManager's onUpdateComplete and
        // reports IL2CPPDownloaded.
        if (this.showProgress || !this.isIl2Cpp) {
            UpdateController.getInstance().postWhat(24);
        }
        if (this.isIl2Cpp) {
            BaseEngine.getInstance(UpdateManager.class).onUpdateComplete();
            RestartLauncher.reportEvent("IL2CPPDownloaded", null);
        }
    }

    public void loadSo() {
        if (loaded) return;
        loaded = true;
        // This is the updater's own list, so entries added below stay in it after this call.
        ArrayList<String> avoidList = UpdateController.getInstance().updater.avoidSoList;
        // The local so directory is used when the app's version name is not older than the
        // recorded so version and no pre-update is needed; otherwise the downloaded so directory
        // is used.
        if (AppUtils.compareVersion(AppUtils.getAppVersionName(this.context), UpdateBootstrap.config.libSoInfo.localVersion) != -1 && !UpdateBootstrap.config.isPreUpdateNeeded()) {
            try {
                LibLoader.loadLibs(context, AppPaths.getLocalSoDir(context, AppConfig.soFolderName), avoidList);
            }catch (Throwable e){
                LogUtil.info("加载So异常",e);
            }
        } else {
            try {
                // Excludes the runtime that the server config does not use: mono for il2cpp builds
                // and libil2cpp otherwise.
                if (UpdateController.getInstance().updater.serverConfig.il2cpp) {
                    avoidList.add("mono");
                } else {
                    avoidList.add("libil2cpp");
                }
                String targetLibsPath = AppPaths.getSoDir(context, AppConfig.soFolderName);
                // A pending background download replaces the so directory: the old contents are
                // deleted and the pending folder is renamed into place before loading.
                if (UpdateBootstrap.config.isPreUpdateNeeded()) {
                    File sourceFolder = new File(AppPaths.getPendingSoDir(context, AppConfig.soFolderName));
                    if(sourceFolder.exists()){
                        File targetFolder = new File(targetLibsPath);
                        JsonFileUtils.deleteFile(targetFolder,true);
                        sourceFolder.renameTo(targetFolder);
                    }
                }
                LibLoader.loadLibs(context, AppPaths.getSoDir(context, AppConfig.soFolderName), avoidList);
            } catch (Throwable e) {
                LogUtil.info("加载So异常", e);
            }
        }
    }

    public void startBackgroundSoUpdate(Context context, String soUrl) {
        this.context = context;
        this.downloadUrl = soUrl;
        this.showProgress = false;
        this.isIl2Cpp = true;
        downloadSo(null);
    }
}
