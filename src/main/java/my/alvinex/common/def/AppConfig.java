/*
 * Static fields grouped by the section headers: application facts, run modes, server settings,
 * bundled resource paths, update flags and sizes in MB. Any class reads and writes them directly,
 * with no locking and no reset method, so values last for the whole process and a second update
 * pass in the same process starts from what the first one left.
 */
package my.alvinex.common.def;

import my.alvinex.common.define.CSUpdateState.UpdateState;

/**
 * The launcher's settings and the update's shared state. The version file's entry overrides some
 * settings (see cache.resource.model.VersionInfo.parseSettings).
 */
public class AppConfig {
    // ---- 应用信息 ----
    public static String packageName = "";
    /**
     * Same as the package of the game's MYApplication class, while packageName starts empty.
     */
    public static String defaultPackageName = "com.tencent.tmgp.longchengjue";
    public static String apkVersion = "";
    public static String cpuAbi = "";
    public static int platformId = 0;
    public static int commonLibVersion = 0;
    public static int VOICE_VERSION = 1;
    public static int useFrame = 0;

    // ---- 运行模式 ----
    public static boolean debugMode = false;
    public static boolean testMode = false;
    public static boolean updateEnabled = true;
    // Whether download and parse errors are posted at once, or only kept in updateState (and
    // ProgressCalculator.downloadErrorCode) for AppUtils.checkUpdateState.
    public static boolean sendErrorMessages = true;
    public static boolean il2CppMode = false;
    public static boolean hotUpdateMode = false;
    public static boolean HOT_UPDATE_ENABLED = false;
    public static boolean loadingRotateEnabled = true;
    public static boolean skipUnzip = false;
    public static int minAndroidUpdateSdk = 21;

    // ---- 服务器配置 ----
    public static String serverConfigData = "";
    /**
     * Report URL that Tracker posts to; while it is null or empty, LogUtil.post returns at once,
     * so events are dropped until it is set.
     */
    public static String backUrl = null;
    public static int restartAfterUpdate = 0;
    public static int dexLimitLevel = 99999;
    public static float tipThreshold = 50;
    public static int updateSpeed = 30;
    public static int splashSpeed = 50;
    public static boolean openPush = false;

    // ---- 资源 ----
    public static String[] zipNames = {"/assets/First.zip", "/assets/Second.zip"};
    /**
     * Given in the same /assets/ form as the path Bootstrap reads with getResourceAsStream.
     */
    public static String resourcePath = "/assets/SpecialRes.zip";
    public static String resourceListPath = "/assets/ResourceList.txt";
    public static String defaultResVersion = "1.0.0";
    // Version of the unity necessary resources bundled in SpecialRes.zip
    public static String localVersion = "1.0.0";
    /**
     * Folder name handed to AppPaths: with this default, native libs go to the files folder's
     * hotLib/ and a background download to hotLib_backdown/.
     */
    public static String soFolderName = "hotLib";
    public static String soVersion = "";
    public static String targetVersion = "";

    // ---- 更新状态 ----
    public static UpdateState updateState = UpdateState.Normal;
    /**
     * These flags all start false, and nothing in this class clears one once it is set.
     */
    public static boolean initialized = false;
    public static boolean versionLoaded = false;
    public static boolean necessaryResLoaded = false;
    public static boolean resDownloaded = false;
    public static boolean downloadCompleted = false;
    public static boolean tipNeeded = false;
    public static boolean resReady = false;
    public static boolean unzipDone = false;
    public static boolean soLoaded = false;
    public static boolean assetsLoaded = false;
    public static boolean dexLoaded = false;
    public static boolean restartPending = false;
    public static boolean isApkUpgraded = false;
    public static boolean isLocalReset = false;

    // ---- 大小(MB) ----
    public static float totalSizeMb = 0;
    public static float extraSizeMb = 0;
    public static float downloadSizeMb = 0;
    public static float resourceSizeMb = 0;
    public static float apkSize = 0;
}
