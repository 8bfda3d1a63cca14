/*
 * Produces an updated asset package for the app and installs it on a later call to tryInstall. In
 * the foreground, startUpdate and prepareUpdate either download a file straight to the extract
 * path, or download resources into the res directory and zip that directory into the extract path.
 * onUpdateComplete then moves the package to the temp path, records versions and posts message 20.
 * The background path from startBackgroundUpdate runs the same download and zip, hands off to
 * SoUpdater, and that step's completion calls back into onUpdateComplete, with the package left at
 * the extract path. tryInstall moves whichever file applies into the apk path and loads it through
 * PatchLoader.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.AppPaths;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.DownloadListener2;
import my.alvinex.common.download.DownloadTask;
import my.alvinex.common.download.FileDownloader;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.download.UnzipListener;
import my.alvinex.common.download.UnzipTask;
import my.alvinex.common.download.ZipArchiver;
import my.alvinex.common.download.ZipListener;
import my.alvinex.common.util.file.JsonFileUtils;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.loader.PatchLoader;
import my.alvinex.common.update.manager.base.BaseEngine;

public class UpdateManager extends BaseEngine {
    private boolean showProgress = false;
    /**
     * Set only by startBackgroundUpdate; it switches unzipOriginalApk, zipResources and
     * onUpdateComplete to the silent path, and nothing in this class clears it.
     */
    private boolean background = false;

    public String downloadUrl;

    /**
     * Library URL kept for the background chain and passed to SoUpdater once zipping finishes.
     */
    private String soUrl = "";

    DownloadTask resDownloader;

    public void setContext(Context context) {
        this.context = context;
    }

    public void tryInstall() {
        // Installs when the app's version name is older than the recorded assets version, or when
        // isPreUpdateNeeded reports true.
        if (AppUtils.compareVersion(AppUtils.getAppVersionName(this.context), UpdateBootstrap.config.assetsInfo.localVersion) == -1 || UpdateBootstrap.config.isPreUpdateNeeded()) {
            installPendingApk();
        }
    }

    private void installPendingApk() {
        File apkTarget;
        // A pre-update reads the file left at the extract path by a background run; otherwise it
        // reads the temp file made by renameToTemp.
        String path = UpdateBootstrap.config.isPreUpdateNeeded() ? AppPaths.getExtractApkPath(this.context) : AppPaths.getTempApkPath(this.context);
        String targetPath = AppPaths.getApkPath(this.context);
        File patch = new File(path);
        if (patch.exists()) {
            apkTarget = new File(targetPath);
            if (apkTarget.exists()) {
                apkTarget.delete();
            }
            patch.renameTo(apkTarget);
        }
        // The apk path is loaded even when no new file was moved in, so a package installed
        // earlier is loaded again on each call; load failures are only logged.
        apkTarget = new File(targetPath);
        if (apkTarget.exists()) {
            try {
                PatchLoader.clean(this.context);
                PatchLoader.load(this.context, apkTarget.getAbsolutePath());
            } catch (Throwable e) {
                LogUtil.warn(e.getMessage());
            }
        }
    }

    public void unzipOriginalApk(final boolean showProgress) {
        // In the background, an original apk that is already unpacked goes straight to downloading
        // unless debug mode is on; in the foreground, when needsPatch is false, message 22 is
        // posted and nothing else runs.
        if (this.background) {
            if (!AppConfig.debugMode && UpdateController.getInstance().updater.localConfig.originalApkUnziped) {
                downloadZips(null);
                return;
            }
        } else if (!UpdateController.getInstance().updater.needsPatch()) {
            UpdateController.getInstance().postWhat(22);
            return;
        }
        // The showProgress parameter shadows the field, so the listener below follows the caller's
        // flag and not the one set by startUpdate.
        try {
            if (showProgress) {
                UpdateOverlay.getInstance().showUpdateLoading();
            }
            File apkFile=new File(UpdateBootstrap.apkPath);
            FileInputStream inputStream = new FileInputStream(apkFile);
            UnzipTask task = new UnzipTask(inputStream, AppPaths.getResPath(this.context), new UnzipListener() {
                @Override
                public void onComplete() {
                    if (showProgress) {
                        AppUtils.sendProgressMessage(UpdateManager.this.context, 50, 1l, 1l, "soft_update_unzipapkfinish");
                    }
                    // Recording this lets later background runs skip the extraction; the flow then
                    // continues with the download or with message 22.
                    UpdateController.getInstance().updater.localConfig.originalApkUnziped = true;
                    UpdateController.getInstance().updater.saveLocalConfig();
                    if (UpdateManager.this.background) {
                        downloadZips(null);
                    } else {
                        UpdateController.getInstance().postWhat(22);
                    }
                }

                @Override
                public void onFailed() {
                    AppConfig.updateState = CSUpdateState.UpdateState.sourceAPK_Unzip_Failed;
                    AppUtils.sendMessage(2001, null);
                    // onFailed sends 2001 and also posts 23, while onError below sends 2001 on its
                    // own.
                    UpdateController.getInstance().postWhat(23);
                }

                @Override
                public void onProgress(int progress, int maxProgress) {
                    if (showProgress) {
                        AppUtils.sendProgressMessage(UpdateManager.this.context, 50, progress, maxProgress, "soft_update_unzipapk");
                    }
                }

                @Override
                public void onError(Exception e) {
                    AppConfig.updateState = CSUpdateState.UpdateState.sourceAPK_Unzip_Failed;
                    AppUtils.sendMessage(2001, null);
                }
            });
            List<String> list = new ArrayList();
            list.add("First.zip");
            list.add("Second.zip");
            list.add("SpecialRes.zip");
            list.add("arm.zip");
            list.add("x86.zip");
            list.add("arm64.zip");
            // Six archive names are passed to the task through setZipNames before it is submitted.
            task.setZipNames(list);
            TaskRunner.submit(task);
            task.start();
        } catch (FileNotFoundException e) {
            AppUtils.sendMessage(2002, null);
            LogUtil.info("完成原始apk未找到", e);
        }
    }

    public void startUpdate(String url, String version, boolean showProgress) {
        this.downloadUrl = url;
        AppConfig.targetVersion = version;
        this.showProgress = showProgress;
        prepareUpdate();
    }

    public void prepareUpdate() {
        // An up-to-date version posts message 20 at once; local 1.3 with target 1.3 compares as 0,
        // not -1, so no download starts.
        if (AppUtils.compareVersion(UpdateBootstrap.config.assetsInfo.localVersion, AppConfig.targetVersion) != -1) {
            UpdateController.getInstance().postWhat(20);
        } else if (UpdateController.getInstance().updater.serverConfig.apkAssest) {
            downloadRes();
        } else {
            if (UpdateController.getInstance().updater.serverConfig.patchAssestUsable) {
                JsonFileUtils.deleteFile(new File(AppPaths.getPatchDir(this.context)), true);
            }
            downloadZips(null);
        }
    }

    private void downloadRes() {
        FileDownloader downloader = new FileDownloader(this.downloadUrl, AppPaths.getExtractApkPath(this.context), new DownloadListener() {
            @Override
            public void onProgress(float downSize, float totalSize) {
                if (UpdateManager.this.showProgress) {
                    // The listener reports float sizes, which are cast to int for the progress
                    // message; failures use the same 3001000 offset and 3005/3002 split as
                    // downloadZips.
                    AppUtils.sendProgressMessage(UpdateManager.this.context, 40, (int) downSize, (int) totalSize, "soft_update_res");
                }
            }

            @Override
            public void onComplete(File file) {
                UpdateManager.this.onUpdateComplete();
            }

            @Override
            public void onResponseError(int errorCode) {
                AppConfig.updateState = CSUpdateState.UpdateState.androidAssest_failed;
                AppUtils.sendMessage(3001000 + errorCode, null);
            }

            @Override
            public void onError(Exception error) {
                AppConfig.updateState = CSUpdateState.UpdateState.androidAssest_failed;
                if ((error instanceof SocketException) || (error instanceof UnknownHostException) || (error instanceof ProtocolException)) {
                    AppUtils.sendMessage(3005, null);
                } else {
                    AppUtils.sendMessage(3002, null);
                }
            }
        });
        TaskRunner.submit(downloader);
        downloader.start();
    }


    void downloadZips(List<String> list) {
        String savePath = AppPaths.getResPath(this.context);
        if (this.showProgress) {
            UpdateOverlay.getInstance().showUpdateLoading();
        }
        if (this.showProgress) {
            AppUtils.sendProgressMessage(this.context, 40, 0, 1, "soft_update_res");
        }
        if (this.resDownloader != null) {
            this.resDownloader = null;
        }
        // Each call replaces resDownloader with a new task; on success the res directory is zipped
        // into the extract path.
        this.resDownloader = new DownloadTask(this.downloadUrl, savePath, new DownloadListener2() {
            @Override
            public void onSuccess() {
                if (UpdateManager.this.showProgress) {
                    AppUtils.sendProgressMessage(UpdateManager.this.context, 40, 1, 1, "soft_update_res");
                }
                zipResources();
            }

            @Override
            public void onFailed(int errorCode) {
                AppConfig.updateState = CSUpdateState.UpdateState.androidAssest_failed;
                // Failure codes are offset into the 3001000 range, so 7 becomes 3001007.
                AppUtils.sendMessage(3001000 + errorCode, null);
            }

            @Override
            public void onProgress(int downByte, int totalByte) {
                if (UpdateManager.this.showProgress) {
                    AppUtils.sendProgressMessage(UpdateManager.this.context, 40, downByte, totalByte, "soft_update_res");
                }
            }

            @Override
            public void onError(Exception e) {
                AppConfig.updateState = CSUpdateState.UpdateState.androidAssest_failed;
                LogUtil.error(UpdateManager.this.downloadUrl + "   " + e.getMessage());
                if ((e instanceof SocketException)  || (e instanceof UnknownHostException) || (e instanceof ProtocolException)) {
                    AppUtils.sendMessage(3005, null);
                }  else {
                    AppUtils.sendMessage(3002, null);
                }
            }
        });
        TaskRunner.submit(this.resDownloader);
        this.resDownloader.start();
    }

    void zipResources() {
        // Writes to the same extract path that downloadRes uses, so either route ends with the
        // package there.
        final String savePath = AppPaths.getExtractApkPath(this.context);
        ZipArchiver zipper = new ZipArchiver(new File(AppPaths.getResPath(this.context)), savePath, new ZipListener() {
            @Override
            public void onZipDone() {
                // The foreground finishes here; the background first fetches the libraries, and
                // SoUpdater's completion then calls onUpdateComplete.
                if (!UpdateManager.this.background) {
                    UpdateManager.this.onUpdateComplete();
                } else {
                    BaseEngine.getInstance(SoUpdater.class).startBackgroundSoUpdate(UpdateManager.this.context, UpdateManager.this.soUrl);
                }
            }

            @Override
            public void onZipFailed() {
                AppUtils.sendMessage(3004, null);
            }

            @Override
            public void onZipProgress(long progress, long maxProgress) {
                if (UpdateManager.this.showProgress) {
                    AppUtils.sendProgressMessage(UpdateManager.this.context, 60, progress, maxProgress, "soft_update_zipapk");
                }
            }
        });
        zipper.skipNativeLibs = true;
        TaskRunner.submit(zipper);
        zipper.start();
    }

    public void onUpdateComplete() {
        // The zip-finished message belongs to the zip route only, so the apkAssest route skips it.
        if (this.showProgress && !UpdateController.getInstance().updater.serverConfig.apkAssest) {
            AppUtils.sendProgressMessage(this.context, 60, 1, 1, "soft_update_zipapkfinish");
        }
        // Only the foreground moves the package to the temp path; a background run leaves it at
        // the extract path, which installPendingApk reads when isPreUpdateNeeded is true.
        if (!this.background) {
            renameToTemp();
        }
        UpdateController.getInstance().updater.localConfig.patchAssestVersion = AppConfig.targetVersion;
        UpdateController.getInstance().updater.saveLocalConfig();
        // Only raises the recorded version: local 2.0 with target 1.9 compares as 1 and is kept,
        // while patchAssestVersion above is always set to the target.
        if (AppUtils.compareVersion(UpdateBootstrap.config.assetsInfo.localVersion, AppConfig.targetVersion) != 1) {
            UpdateBootstrap.config.assetsInfo.localVersion = AppConfig.targetVersion;
        }
        // Records whether this package came from the background run.
        UpdateBootstrap.config.assetsInfo.useBackdown = this.background;
        UpdateBootstrap.config.save();
        UpdateController.getInstance().postWhat(20);
    }

    public void renameToTemp() {
        File extractAPK = new File(AppPaths.getExtractApkPath(this.context));
        if (extractAPK.exists()) {
            File tempAPK = new File(AppPaths.getTempApkPath(this.context));
            // An existing temp file is deleted first so the extracted file can take its name.
            if (tempAPK.exists()) {
                tempAPK.delete();
            }
            extractAPK.renameTo(tempAPK);
        }
    }

    /**
     * Skips prepareUpdate's version check and goes straight to the zip route; the so URL is kept
     * for the step after zipping.
     */
    public void startBackgroundUpdate(Context context, String downloadUrl, String soUrl) {
        this.downloadUrl = downloadUrl;
        this.soUrl = soUrl;
        this.context = context;
        this.showProgress = false;
        this.background = true;
        LogUtil.info("开始后台下载APK文件:" + this.downloadUrl);
        downloadZips(null);
    }
}
