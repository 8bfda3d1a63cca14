/*
 * Prepares the required native resources, then checks the server for a newer package. In il2Cpp or
 * hot-update mode, start first unzips the bundled resources, then the ABI-specific library zip,
 * then calls checkNecessaryResUpdate. Any other mode goes straight to the version check. Each
 * stage reports to UpdateController through postWhat: 14 when resources are current or newly
 * downloaded, 15 on failure. setContext must run before start, because it sets updateInfo.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.cache.resource.VersionFileManager;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.NativeLibPaths;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.download.DownloadListener2;
import my.alvinex.common.download.DownloadTask;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.download.UnzipListener;
import my.alvinex.common.download.UnzipTask;

public class NecessaryResManager extends BaseEngine {
    /**
     * The shared updater from UpdateController. Its localConfig is written and saved after each
     * step, and its serverConfig supplies the download URL and version.
     */
    VersionFileManager updateInfo;
    DownloadTask checkThread;
    UnzipTask unzipThread = null;

    public void setContext(Context context) {
        this.context = context;
        updateInfo = UpdateController.getInstance().updater;
    }

    /**
     * Runs start again with the showProgress flag from the last call.
     */
    public void retry() {
        start(showProgress);
    }

    boolean showProgress;
    boolean started = false;

    /**
     * il2Cpp mode is checked first. Both it and hot-update mode unzip the bundled resources before
     * the version check; any other mode only checks online.
     */
    public void start(boolean showProgress) {
        this.started = true;
        this.showProgress = showProgress;
        if (AppConfig.il2CppMode) {
            loadNecessaryRes();
            return;
        }
        if (AppConfig.hotUpdateMode == true) {
            //热更新
            loadNecessaryRes();
            return;
        }
        //检查在线版本，并下载
        checkNecessaryResUpdate();
    }

    //加载资源
    public void loadNecessaryRes() {
        //复制图标和加载背景图片
        Values.copyAsset(context, "logo.png", "Picture/apk_logo.png", true);
        Values.copyAsset(context, "loading_bg.jpg", "Picture/apk_loading_bg.jpg", true);

        //读取assets目录下的依赖资源
        InputStream inputStream = getClass().getResourceAsStream(AppConfig.resourcePath);
        // The archive is read from the classpath at AppConfig.resourcePath; if it is absent, the
        // unzip is skipped and only the version check runs.
        if (inputStream == null) {
            //检测更新版本，并静默更新
            checkNecessaryResUpdate();
            return;
        }
        //解压缩使用的配置
        UpdateBootstrap.unzipConfig.skipExisting.enabled = false;
        UpdateBootstrap.unzipConfig.reportProgress.enabled = false;
        UpdateBootstrap.unzipConfig.apply();
        TaskRunner.submit(unzipThread = new UnzipTask(inputStream, AppUtils.getFilesDir(context),
                new UnzipListener() {
                    @Override
                    public void onComplete() {
                        // Resources unzip first, and the native libraries follow only after that
                        // succeeds.
                        moveLocalSoFile();
                    }

                    @Override
                    public void onFailed() {
                        AppConfig.updateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
                        AppUtils.sendMessage(6003, null);
                        UpdateController.getInstance().postWhat(15);
                    }

                    @Override
                    public void onProgress(int progress, int maxProgress) {
                        // The showProgress flag from start controls only these unzip progress
                        // messages.
                        if (showProgress) {
                            AppUtils.sendProgressMessage(context, 3, progress, maxProgress, "Unzip_SpecialRes");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        AppConfig.updateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
                        LogUtil.error("首次安装/覆盖安装重新解压unity必要资源   " + e.getMessage());
                        AppUtils.sendMessage(6003, null);
                        UpdateController.getInstance().postWhat(15);
                    }

                }));
        unzipThread.start();
    }

    //移动本地的so 文件
    private void moveLocalSoFile() {
        String assetsFileName;
        String cpuAbi = AppConfig.cpuAbi;
        // Only "x86" and "arm64" have their own zip; any other ABI value uses arm.zip.
        if (cpuAbi.equals("x86")) {
            assetsFileName = "/assets/x86.zip";
        } else if (cpuAbi.equals("arm64")) {
            assetsFileName = "/assets/arm64.zip";
        } else {
            assetsFileName = "/assets/arm.zip";
        }
        //读取assets目录下的依赖资源
        InputStream inputStream = getClass().getResourceAsStream(assetsFileName);
        if (inputStream == null) {
            // With no bundled library zip, AppConfig.localVersion is still recorded, so the
            // version check compares the server against it.
            updateInfo.localConfig.unityNecessaryResVersion = AppConfig.localVersion;
            updateInfo.saveLocalConfig();
            //检测更新版本，并静默更新
            checkNecessaryResUpdate();
            return;
        }
        // The finished resource unzip is interrupted before the field is reused for the library
        // unzip.
        if (unzipThread != null)
            unzipThread.interrupt();
        // The libraries are unzipped into the lib directory for the current ABI.
        TaskRunner.submit(unzipThread = new UnzipTask(inputStream, NativeLibPaths.getLibDir(context, AppConfig.cpuAbi),
                new UnzipListener() {
                    @Override
                    public void onComplete() {
                        // The bundled version is saved before the check, so only a newer server
                        // version leads to a download.
                        updateInfo.localConfig.unityNecessaryResVersion = AppConfig.localVersion;
                        updateInfo.saveLocalConfig();
                        unzipThread.interrupt();
                        //检测更新版本，并静默更新
                        checkNecessaryResUpdate();

                    }

                    @Override
                    public void onFailed() {
                        AppConfig.updateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
                        AppUtils.sendMessage(6003, null);
                        UpdateController.getInstance().postWhat(15);
                    }

                    @Override
                    public void onProgress(int progress, int maxProgress) {

                    }

                    @Override
                    public void onError(Exception e) {
                        AppConfig.updateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
                        LogUtil.error("MoveLocalSoFile   " + AppConfig.cpuAbi + "   " + e.getMessage());
                        AppUtils.sendMessage(6003, null);
                        UpdateController.getInstance().postWhat(15);
                    }

                }));
        unzipThread.start();
    }

    //检测更新版本，并静默更新
    public void checkNecessaryResUpdate() {
        // Only -1 from compareUnityVersion starts a download; any other result reports 14 at once.
        int compareVersion = updateInfo.compareUnityVersion();
        if (compareVersion != -1) {
            UpdateController.getInstance().postWhat(14);
            return;
        }
        if (unzipThread != null)
            unzipThread.interrupt();

        // Downloads the server's package URL into the files folder of the external app directory.
        TaskRunner.submit(checkThread = new DownloadTask(updateInfo.serverConfig.unityNecessaryResUrl,
                AppUtils.getExternalAppDir(context) + "files/",
                new DownloadListener2() {
                    @Override
                    public void onProgress(int downByte, int totalByte) {
                        boolean needRestart = updateInfo.localConfig.needRestart;
                    }

                    @Override
                    public void onSuccess() {
                        checkThread.interrupt();
                        //保存新版本号
                        updateInfo.localConfig.unityNecessaryResVersion = updateInfo.serverConfig.unityNecessaryResVersion;
                        updateInfo.saveLocalConfig();
                        AppConfig.updateState = CSUpdateState.UpdateState.NecessaryRes_Load_Success;
                        UpdateController.getInstance().postWhat(14);
                    }

                    @Override
                    public void onFailed(int statusCode) {
                        UpdateController.getInstance().postWhat(15);
                        // The failure code is offset, so HTTP 404 is reported as 6001404.
                        AppUtils.sendMessage(statusCode + 6001000, null);
                    }

                    @Override
                    public void onError(Exception e) {
                        AppConfig.updateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
                        LogUtil.error("checkNecessaryResUpdate  loadError    " + e.getMessage());
                        // Socket, unknown-host and protocol errors are reported as 6004, and any
                        // other exception as 6002.
                        if ((e instanceof SocketException) ||
                                (e instanceof UnknownHostException) ||
                                (e instanceof ProtocolException)) {
                            AppUtils.sendMessage(6004, null);
                        } else {
                            AppUtils.sendMessage(6002, null);
                        }
                        UpdateController.getInstance().postWhat(15);
                    }
                }));
        checkThread.start();
    }

}
