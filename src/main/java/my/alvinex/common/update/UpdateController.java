/*
 * Runs the startup update flow of one activity through a single controller. openUpdate installs
 * the loading layout and overlay, builds the handler that turns message codes into UpdateCallback
 * calls, and starts version loading. Each callback records progress in static AppConfig flags and
 * calls onStateChanged, a chain of gates that returns at the first unfinished step and is re-run
 * by the next message. When every gate passes, code 18 is posted; its handler case loads native
 * libraries, tries the install, saves UpdateBootstrap.config and restarts the launcher activity.
 */
package my.alvinex.common.update;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import my.alvinex.common.boot.Bootstrap;
import my.alvinex.common.cache.resource.ResVersionCache;
import my.alvinex.common.cache.resource.ResourceListCache;
import my.alvinex.common.cache.resource.VersionFileManager;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.ProgressCalculator;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState.UpdateState;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.track.Tracker;
import my.alvinex.common.update.callback.UpdateCallback;
import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.ConfigDownloadManager;
import my.alvinex.common.update.manager.NecessaryResManager;
import my.alvinex.common.update.manager.ResUpdater;
import my.alvinex.common.update.manager.SoUpdater;
import my.alvinex.common.update.manager.UpdateManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

/**
 * Description: update 的单例对象
 */
public class UpdateController {
    /**
     * The first activity passed to openUpdate; a later open from a different activity counts as a
     * repeat.
     */
    private static Activity activity;
    public static int layoutId;
    /**
     * Replaced by each loadUpdate call; its server config and download size drive most of the
     * state checks.
     */
    public VersionFileManager updater;

    public ResVersionCache loader;

    public static RelativeLayout loadingView;
    private Context context;
    private static UpdateController instance;
    public View decorView = null;
    /**
     * One-shot guards: each lets its step in handleVersionUpdate or loadResources start its work
     * only once per controller.
     */
    boolean patchChecked = false, necessaryResRestarted = false,
            apkUnzipStarted = false;

    // 通知次数
    int callCount = 0;

    // 是否第一次收到需要更新的进度
    public boolean progressReported = false;

    /**
     * Set by setupCallbacks; until then postWhat and postMessage drop their messages.
     */
    public static Handler handler;

    /**
     * The launcher activity class handed to RestartLauncher whenever the flow restarts.
     */
    Class<?> activityClass;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static UpdateController getInstance() {
        if (instance == null) {
            instance = new UpdateController();
        }

        return instance;
    }

    public void open(Context context, Class<?> activityClass, String configUrl) {
        openUpdate(context, activityClass, configUrl, false);
    }

    /**
     * Returns at once when checkRepeatOpen has already restarted for another activity; context
     * must be an Activity, as it is cast for setContentView and the decor view.
     */
    public void openUpdate(Context context, Class<?> activityClass,
                           String configUrl, boolean direct2Launch) {
        if (checkRepeatOpen(context))
            return;

        this.context = context;
        this.activityClass = activityClass;
        AppConfig.packageName = context.getPackageName();
        // setupCallbacks runs first so the handler already exists when UpdateOverlay.show receives
        // it below.
        setupCallbacks();
        Bootstrap.start();
        AppUtils.setImmersiveFullscreen(context);

        // loading界面
        layoutId = Values.getResourceId(context, "loadingwnd", Values.ValueType.layout);

        // Inflation errors are swallowed and leave loadingView unchanged; only a null inflater
        // ends openUpdate before the layout is set.
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (inflater == null) {
                return;
            }
            loadingView = (RelativeLayout) inflater
                    .inflate(layoutId, null);
        } catch (Exception e) {
        }
        ((Activity) this.context).setContentView(layoutId);
        Tracker.getInstance().init(this.context);
        // 初始化框架
        UpdateOverlay.getInstance().show(this.context, handler);
        UpdateOverlay.getInstance().showLogo();
        AppConfig.updateState = UpdateState.Version_Loading;
        AppConfig.apkVersion = AppUtils.getAppVersionName(context);
        loadUpdate(configUrl, direct2Launch);

        decorView = ((Activity) this.context).getWindow().getDecorView();
    }

    boolean checkRepeatOpen(Context context) {
        // The first call stores the activity and the same activity passes again, while a different
        // one restarts the launcher using the context and class saved by the earlier open and
        // stops this open.
        if (activity != null && !activity.equals(context)) {
            LogUtil.warn("repeatOpenActivity 重复");
            RestartLauncher.restart(this.context, activityClass);
            return true;
        }

        activity = (Activity) context;
        return false;
    }

    void loadUpdate(String mVersionUrl, boolean direct2Launch) {
        // The URL passes through AppUtils.encodeString together with the direct2Launch flag before
        // loading.
        updater = new VersionFileManager(this.context);
        updater.loadFromUrl(AppUtils.encodeString(mVersionUrl, direct2Launch));
    }

    /**
     * Re-run after every event; each step below returns early until the flag it waits for is set,
     * so the next message resumes where this pass stopped. The order is pending count, APK update,
     * reinstall path, resource list, size tip, resource loading, config check, restart flag, and
     * finally posting 18.
     */
    public void onStateChanged() {
        // Counted even when the call returns before initialisation.
        callCount++;
        if (!AppConfig.initialized) {
            return;
        }
        UpdateOverlay.getInstance().handleRestartFlagTip();
        // Continues only once the version is loaded and either a tip is needed or the necessary
        // resources are loaded; versionLoaded true with both others false stops here.
        if (!AppConfig.versionLoaded ||
                (!AppConfig.tipNeeded && !AppConfig.necessaryResLoaded)) {
            return;
        }
        UpdateOverlay.getInstance().showLoadingRotate();

        if (ProgressCalculator.pendingCount > 0) return;
        if (tryPendingDownload()) return;
        if (handleVersionUpdate()) return;
        if (!AppConfig.resDownloaded) return;
        if (reportProgress()) return;
        if (!loadResources()) return;
        if (!UpdateBootstrap.isConfigReady()) return;
        handleRestartFlag();

        // sourceLoaded is set by handleRestartFlag, so once a restart prompt was shown the finish
        // message is never posted and the prompt is left to the player.
        if (!sourceLoaded) {
            if (!AppConfig.necessaryResLoaded) {
                return;
            }

            // Code 18 is handled by the handler's final case, which ends the flow with a restart.
            getInstance().postWhat(18);
        }
    }

    public boolean tryPendingDownload() {
        // A pending APK update stops the chain here on every pass, calling only
        // reportAssetVersion.
        if (updater.needsApkUpdate()) {
            updater.reportAssetVersion();
            return true;
        }
        return false;
    }

    public boolean handleVersionUpdate() {
        // While a reinstall is needed this always returns true, so the chain never gets past it;
        // it walks through unzip, necessary-resource reload and the Unity version report in turn.
        if (updater.needsReinstall()) {
            if (!patchChecked) {
                patchChecked = true;
                // On the first pass, pending ResUpdater work clears resReady and starts the unzip;
                // message code 30 later sets resReady and calls onStateChanged again.
                if (BaseEngine.getInstance(ResUpdater.class)
                        .hasMore()) {
                    AppConfig.resReady = false;
                    BaseEngine.getInstance(ResUpdater.class).startUnzip(true);
                    return true;
                }
            }
            if (!AppConfig.resReady)
                return true;

            // The necessary resources are restarted once; necessaryResLoaded is not cleared here,
            // so if it is still true from the first load the next pass goes straight on.
            if (!necessaryResRestarted) {
                necessaryResRestarted = true;
                BaseEngine.getInstance(NecessaryResManager.class)
                        .start(false);
                return true;
            }
            if (!AppConfig.necessaryResLoaded)
                return true;

            // Reached on every later pass, so reportUnityVersion runs again each time an event
            // arrives.
            updater.reportUnityVersion();
            return true;
        }
        return false;
    }

    // 首次得到下载量时判断是否需要提示更新
    public boolean reportProgress() {
        // Total in MB is the version download size plus the resource list size, e.g. 3.5 + 1.2 =
        // 4.7.
        float progress = updater.downloadSize
                + BaseEngine.getInstance(ConfigDownloadManager.class).configCache.resourceSizeMb;
        // Only the first positive total is examined; after that this step always returns false and
        // the chain moves on.
        if (!progressReported && progress > 0) {
            progressReported = true;
            Boolean isWifi = isWifiConnected();

            // A tiny positive total such as 0.004 is raised to 0.01.
            progress = progress > 0.01f ? progress : 0.01f;
            AppConfig.totalSizeMb = progress;
            AppConfig.downloadSizeMb = updater.downloadSize;
            AppConfig.resourceSizeMb = BaseEngine.getInstance(ConfigDownloadManager.class).configCache.resourceSizeMb;
            // Above tipThreshold a tip is needed, but the chain stops for it only if the server
            // enables the update tip or the device is not on Wi-Fi; with a threshold of 5 the 4.7
            // MB total passes straight on.
            if (progress > AppConfig.tipThreshold) {
                AppConfig.tipNeeded = true;
                if (updater.serverConfig.openAndroidUpdateTip || !isWifi) {
                    UpdateOverlay.getInstance().showUpdateTip(progress, isWifiConnected());
                    return true;
                }
            }
        }
        return false;
    }

    // 检查WiFi连接状态
    public boolean isWifiConnected() {
        // No context, or any failure such as missing Wi-Fi network info, counts as not connected,
        // which makes reportProgress show the tip whenever the threshold is exceeded.
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    // 如果AppConfig.restartPending==true，显示重启提示
    private void handleRestartFlag() {
        // The flag is consumed once; the tip is shown here only when restartAfterUpdate is 1.
        if (AppConfig.restartPending) {
            AppConfig.restartPending = false;
            if (AppConfig.restartAfterUpdate == 1) {
                UpdateOverlay.getInstance().showRestartTip(true);
            }
            // Either tip waits for the player: UpdateOverlay.handleRestartFlagTip showed the one
            // with "稍后".
            sourceLoaded = true;
        }
    }

    // 加载资源文件
    private boolean loadResources() {
        // false means wait for a later event; true lets onStateChanged go on to the config check,
        // and without an updater or server config there is nothing to load.
        if (!AppConfig.initialized) {
            return false;
        }
        if (updater == null) {
            return true;
        }
        if (updater.serverConfig == null) {
            return true;
        }
        // With Android updates enabled and no assets in the APK, the original APK is unzipped once
        // and the chain waits for message code 22; then so and hot resources are checked, each
        // waiting on its loaded flag.
        if (updater.serverConfig.openAndroidUpdate) {
            if (!updater.serverConfig.apkAssest) {
                if (!apkUnzipStarted) {
                    apkUnzipStarted = true;
                    BaseEngine.getInstance(UpdateManager.class).unzipOriginalApk(
                            updater.serverConfig.unityEnabled);
                }
                if (!AppConfig.unzipDone) {
                    return false;
                }
            }
            UpdateBootstrap.updateSoLib(updater.serverConfig);
            if (!AppConfig.soLoaded) {
                return false;
            }
            UpdateBootstrap.updateHotRes(updater.serverConfig);
            if (!AppConfig.assetsLoaded) {
                return false;
            }
            // The dex step is not waited on; a newer dex sets restartPending for handleRestartFlag
            // instead.
            UpdateBootstrap.updateDex(updater.serverConfig);
        }
        return true;
    }

    // 已提示重启时不再发送完成消息
    private boolean sourceLoaded = false;

    /**
     * Created in onVersionLoaded only when the resource list must be downloaded.
     */
    ResourceListCache cache = null;

    /**
     * Each success callback records its result in AppConfig and calls onStateChanged so the chain
     * can advance; the failure callbacks only set updateState and leave the chain where it
     * stopped.
     */
    public void setupCallbacks() {
        initHandler(new UpdateCallback() {
            // 初始化完
            @Override
            public void onInitialized() {
                AppConfig.initialized = true;
                UpdateOverlay.getInstance().hideLogo();
                onStateChanged();
                AppUtils.checkUpdateState();
            }

            // 1.版本信息加载成功
            @Override
            public void onVersionLoaded() {
                AppConfig.updateState = UpdateState.Version_Load_Success;
                AppConfig.versionLoaded = true;
                UpdateController.this.loader = new ResVersionCache(
                        UpdateController.this.context);
                // The four managers get the context before NecessaryResManager.start below uses
                // one of them.
                BaseEngine
                        .getInstance(ResUpdater.class)
                        .setContext(
                                UpdateController.this.context);
                BaseEngine
                        .getInstance(
                                ApkDownloadManager.class)
                        .setContext(
                                UpdateController.this.context);

                BaseEngine
                        .getInstance(
                                NecessaryResManager.class)
                        .setContext(
                                UpdateController.this.context);
                BaseEngine
                        .getInstance(
                                ConfigDownloadManager.class)
                        .setContext(
                                UpdateController.this.context);
                AppUtils.reportMobileData(context, "12");
                BaseEngine.getInstance(NecessaryResManager.class).start(false);
                // 是否需要先从网络下载List

                if (!BaseEngine.getInstance(ConfigDownloadManager.class).needsUpdate()) {
                    // When the resource list is current onResListReady runs directly; otherwise it
                    // runs only when the handler receives code 110.
                    onResListReady();
                } else {
                    if (cache == null) {
                        cache = new ResourceListCache(context);
                    }
                    BaseEngine.getInstance(ConfigDownloadManager.class).downloadConfig(updater.serverConfig.resListUrl);
                }
            }

            @Override
            public void onDownloadComplete() {
                AppConfig.downloadCompleted = true;
                onStateChanged();
            }

            @Override
            public void onResListReady() {
                AppConfig.resDownloaded = true;
                // Computes the same total as reportProgress and sets tipNeeded above the
                // threshold, which alone opens the onStateChanged gate even before the necessary
                // resources load; showing the tip is left to reportProgress.
                float progress = updater.downloadSize
                        + BaseEngine.getInstance(ConfigDownloadManager.class).configCache.resourceSizeMb;
                progress = progress > 0.01f ? progress : 0.01f;
                AppConfig.totalSizeMb = progress;
                AppConfig.downloadSizeMb = updater.downloadSize;
                AppConfig.resourceSizeMb = BaseEngine.getInstance(ConfigDownloadManager.class).configCache.resourceSizeMb;
                if (progress > AppConfig.tipThreshold) {
                    AppConfig.tipNeeded = true;
                }
                onStateChanged();
            }

            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onMessage(Object msg) {
            }

            @Override
            public void onNecessaryResLoaded() {
                AppConfig.updateState = UpdateState.NecessaryRes_Load_Success;
                AppConfig.necessaryResLoaded = true;
                onStateChanged();
            }

            @Override
            public void onProgress(int index, int total, Object obj) {
                // obj is turned into text, so a progress message must carry a non-null object.
                UpdateOverlay.getInstance().updateProgress(index, total,
                        obj.toString());

            }

            @Override
            public void onNecessaryResFailed() {
                AppConfig.updateState = UpdateState.NecessaryRes_Load_Failed;
            }

            @Override
            public void onResReady() {
                AppConfig.resReady = true;
                onStateChanged();
            }

            @Override
            public void onUnzipSuccess() {
                AppConfig.updateState = UpdateState.sourceAPK_Unzip_Success;
                AppConfig.unzipDone = true;
                onStateChanged();
            }

            // 解压失败
            @Override
            public void onUnzipFailed() {
                AppConfig.updateState = UpdateState.sourceAPK_Unzip_Failed;
            }

            @Override
            public void onSoLoaded() {
                AppConfig.soLoaded = true;
                AppConfig.updateState = UpdateState.so_Load_Success;
                onStateChanged();
            }

            @Override
            public void onSoCopied() {
            }

            @Override
            public void onDexLoaded() {
                AppConfig.updateState = UpdateState.dex_Load_Success;
                AppConfig.dexLoaded = true;
                onStateChanged();
            }

            @Override
            public void onAssetsLoaded() {
                AppConfig.updateState = UpdateState.androidAssest_Success;
                AppConfig.assetsLoaded = true;
                onStateChanged();
            }

            @Override
            public void onAssetsFailed() {
                AppConfig.updateState = UpdateState.androidAssest_failed;
            }

            @Override
            public void onError(Message msg) {
                LogUtil.warn("捕获到异常，错误码：" + msg.arg1);
                // arg1 carries the error code and obj is passed on to the overlay unchanged.
                UpdateOverlay.getInstance().showError(msg.arg1, msg.obj);
            }
        });
    }

    public void postWhat(int code) {
        // Dropped silently while the handler is null.
        if (handler != null)
            handler.sendEmptyMessage(code);
    }

    public void postMessage(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * @param callback
     *            void
     * @Description: 初始化Handler
     */
    void initHandler(final UpdateCallback callback) {
        // The no-argument Handler binds to the looper of the thread that runs setupCallbacks, so
        // every callback and onStateChanged runs there, one message at a time.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // While a restart is under way every message is dropped except 18, which then
                // restarts without loading the so or saving the config.
                if (RestartLauncher.restarting) {
                    if (msg.what == 18) {
                        RestartLauncher.restart(context, activityClass);
                    }
                    return;
                }
                switch (msg.what) {
                    case 1:
                        callback.onProgress(msg.arg1, msg.arg2, msg.obj);
                        break;
                    // 版本信息加载完
                    case 2:
                        callback.onVersionLoaded();
                        break;
                    case 3:
                        callback.onDownloadStart();
                        break;
                    case 12:
                        callback.onInitialized();
                        break;
                    case 14:
                        callback.onNecessaryResLoaded();
                        break;
                    case 15:
                        callback.onNecessaryResFailed();
                        break;
                    // 最后回调到这里
                    case 18:
                        // Final step: load the so, try the install, clear the backdown flags on
                        // the assets and so records, save the config, then restart the launcher
                        // activity.
                        BaseEngine.getInstance(SoUpdater.class).loadSo();
                        BaseEngine.getInstance(UpdateManager.class).tryInstall();

                        UpdateBootstrap.config.assetsInfo.useBackdown = false;
                        UpdateBootstrap.config.libSoInfo.useBackdown = false;
                        UpdateBootstrap.config.saveIfConsistent();

                        RestartLauncher.restart(context, activityClass);
                        break;
                    case 20:
                        callback.onAssetsLoaded();
                        break;
                    case 21:
                        callback.onAssetsFailed();
                        break;
                    case 22:
                        callback.onUnzipSuccess();
                        break;
                    case 23:
                        callback.onUnzipFailed();
                        break;
                    case 24:
                        callback.onSoLoaded();
                        break;
                    case 25:
                        callback.onSoCopied();
                        break;
                    case 26:
                        callback.onDexLoaded();
                        break;
                    case 27:
                        // Re-runs the state chain without changing any flag.
                        onStateChanged();
                        break;
                    case 28:
                        callback.onDownloadComplete();
                        break;
                    case 29:
                        callback.onMessage(msg.obj);
                        break;
                    case 30:
                        callback.onResReady();
                        break;
                    case 100:
                        callback.onError(msg);
                        break;
                    case 110:
                        callback.onResListReady();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Stops the running update tasks, so that none outlives the activity.
     */
    public void cancelTask() {
        TaskRunner.reset();
    }

    /**
     * @Description: 注销下载的接收器
     */
    public void unregisterReceiver() {
        if (BaseEngine.getInstance(ApkDownloadManager.class) != null)
            BaseEngine.getInstance(ApkDownloadManager.class)
                    .unregisterReceiver();

    }

}
