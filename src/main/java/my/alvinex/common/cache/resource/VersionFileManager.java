/*
 * Keeps the local update record in VersionFile.json, fetches the server's version config, and
 * answers which updates are needed. loadFromUrl stores the URL and runs loadLocalConfig, which
 * reads or resets the local record, clears the cache after an apk upgrade, rebuilds
 * UpdateBootstrap.config and starts the download. parseServerConfig decodes the response, picks
 * the VersionList entry for this apk, merges it with localConfig and computes downloadSize. It
 * posts 2 to UpdateController on success, and every failure path posts 3. The needs* checks read
 * both configs, so they require a successful parse first.
 */
package my.alvinex.common.cache.resource;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import my.alvinex.common.codec.ConfigCodec;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.ProgressCalculator;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.download.HttpLoader;
import my.alvinex.common.download.LoadListener;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.util.file.JsonFileUtils;
import my.alvinex.common.cache.resource.model.LocalFileCache;
import my.alvinex.common.cache.resource.model.VersionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionFileManager extends LocalFileCache {

    public VersionInfo localConfig;
    /**
     * Stays null until parseServerConfig succeeds.
     */
    public VersionInfo serverConfig;
    public int downloadSize = 0;
    /**
     * Filled from the server's AvoidSo value. Entries are only appended, so each reload adds them
     * again.
     */
    public ArrayList<String> avoidSoList = new ArrayList();
    String configUrl;

    public VersionFileManager(Context ctx) {
        super(ctx, "VersionFile.json", AppUtils.getVersionDir(ctx));
    }

    @Override
    public void load() {
    }

    /**
     * Reruns the whole local-then-server sequence with the URL from the last loadFromUrl call.
     */
    public void reload() {
        loadFromUrl(configUrl);
    }

    public void loadFromUrl(final String url) {
        configUrl = url;
        loadLocalConfig();
    }

    /**
     * file comes from LocalFileCache as VersionFile.json in the version directory. A missing or
     * unparsable file resets to defaults, which also deletes the cached resource lists.
     */
    public void loadLocalConfig() {
        //加载本地配置
        if (file.exists()) {
            //查看本地配置是否存在  [VersionFile.json]
            JSONObject localObj = JsonFileUtils.readJson(this.file);
            try {
                localConfig = new VersionInfo(localObj);
            } catch (JSONException e) {
                LogUtil.error(file.getAbsolutePath() + "转换json异常", e);
                resetLocalConfig();
            }

            // Keeps the patch version from trailing the installed app: an installed 1.3.0 with a
            // stored 1.2.5 raises it to 1.3.0, in memory only.
            String curVersion = AppUtils.getAppVersionName(context);
            if (AppUtils.compareVersion(curVersion, localConfig.patchAssestVersion) == 1) {
                localConfig.patchAssestVersion = curVersion;
            }

        } else {
            resetLocalConfig();
        }
        // Runs after localConfig has been read or reset, since it reads localConfig.apkVersion.
        checkLocalVersion();
        // Rebuilt before the download, so the module versions are ready when needsReinstall and
        // the activity later read UpdateBootstrap.config.
        UpdateBootstrap.config = new WBVersionCache(context);

        download(this.configUrl);
    }

    /**
     * A null URL shows the missing-config dialog and sends no request.
     */
    void download(final String url) {
        if (url == null){
            UpdateOverlay.getInstance().showConfigMissingDialog();
            return;
        }
        HttpLoader httpLoader = new HttpLoader(url, new LoadListener() {

            @Override
            public void onStream(InputStream stream) {
                parseServerConfig(stream);
            }

            @Override
            public void onHttpError(int returnCode) {
                // Without error messaging, the HTTP code is kept in ProgressCalculator. With it,
                // the code is sent offset by 1001000, so 404 becomes 1001404.
                AppConfig.updateState = CSUpdateState.UpdateState.Versoin_Download_Failed;
                // 服务器连接失败不能正常返回
                if (!AppConfig.sendErrorMessages) {
                    ProgressCalculator.downloadErrorCode = returnCode;
                } else {
                    AppUtils.sendMessage(1001000 + returnCode, null);
                }
                UpdateController.getInstance().postWhat(3);
            }

            @Override
            public void onError(Exception e) { // 服务器加载配置文件失败
                AppConfig.updateState = CSUpdateState.UpdateState.Versoin_Download_Failed;
                LogUtil.info("Versoin_Download_Failed   " + e.getMessage());
                // Socket, unknown-host and protocol exceptions are reported as 1003, and anything
                // else as 1001.
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    AppUtils.sendMessage(1003, null);
                } else {
                    AppUtils.sendMessage(1001, null);
                }
                UpdateController.getInstance().postWhat(3);
            }
        });
        TaskRunner.submit(httpLoader);
        httpLoader.start();
    }


    public void parseServerConfig(InputStream in) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            // The body is decoded by ConfigCodec before JSON parsing. The decoded text stays in
            // AppConfig.serverConfigData, which the activity's GetServerConfigData returns.
            AppConfig.serverConfigData = ConfigCodec.decode(JsonFileUtils.readAll(bufferedReader));
            try {
                JSONObject serverJson = new JSONObject(AppConfig.serverConfigData);// 获取服务器VersionFile的内容信息
                // AvoidSo and BackUrl are optional. VersionList is required, and if it is absent a
                // JSONException sends control to the parse-failed branch.
                if (serverJson.has("AvoidSo") && !serverJson.getString("AvoidSo").isEmpty())
                    addAvoidSo(serverJson.getString("AvoidSo"));
                if(serverJson.has("BackUrl") &&!serverJson.getString("BackUrl").isEmpty())
                    AppConfig.backUrl = serverJson.getString("BackUrl");
                JSONArray array = serverJson.getJSONArray("VersionList");
                // Picks the entry for this apk version and merges it with the local config, then
                // derives downloadSize from it.
                serverConfig = new VersionInfo(findVersionConfig(AppConfig.apkVersion, array));
                serverConfig.resolveWith(localConfig);
                this.downloadSize = UpdateBootstrap.getDownloadSize(serverConfig);
                UpdateController.getInstance().postWhat(2); // 获取服务器配置成功
            } catch (JSONException e) {
                LogUtil.error("服务器配置文件加载错误,请检查配置文件格式与内容", e);
                // Without error messaging, only the state becomes parse-failed. With it, 1002 is
                // sent and the state is left unchanged.
                if (!AppConfig.sendErrorMessages) { // 服务器返回相应码成功，但是解析内容异常
                    AppConfig.updateState = CSUpdateState.UpdateState.Versoin_Parse_Failed;
                } else {
                    AppUtils.sendMessage(1002, null);
                }
                UpdateController.getInstance().postWhat(3);
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtil.error("加载服务器配置文件，关闭缓冲区异常", e);
                }
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.error("加载服务器配置文件，关闭输入流常", e);
                }
            }
        } catch (Exception e) {
            // Read and decode failures, and any other non-JSON exception, end here and are
            // reported as a download failure with 1001.
            LogUtil.error("加载服务器配置文件异常", e);
            AppConfig.updateState = CSUpdateState.UpdateState.Versoin_Download_Failed;
            AppUtils.sendMessage(1001, null);
            UpdateController.getInstance().postWhat(3);
        }

    }

    void addAvoidSo(String soName) {
        if (soName == null && soName.isEmpty())
            return;
        // Names are separated by ';', so "a.so;b.so" adds a.so and b.so.
        String soItem[] = soName.split("\\;");
        if (soItem == null)
            return;
        for (int i = 0; i < soItem.length; ++i) {
            avoidSoList.add(soItem[i]);
        }
    }

    /**
     * Indexes entries by their version field, so when a version repeats, the last entry wins.
     * Lookup tries the exact version, then its truncateVersion form, then "default". If none
     * match, it logs and returns null.
     */
    public JSONObject findVersionConfig(String version, JSONArray array) throws JSONException {
        if (array == null)
            return null;
        HashMap<String, String> hashMap = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject data = array.getJSONObject(i);
            hashMap.put(data.getString("version"), data.toString());
        }
        String truncatedVersion = AppUtils.truncateVersion(version);
        JSONObject result = null;
        if (hashMap.containsKey(version)) {
            result = new JSONObject(hashMap.get(version));
        } else if (hashMap.containsKey(truncatedVersion)) {
            result = new JSONObject(hashMap.get(truncatedVersion));
        } else if (hashMap.containsKey("default")) {
            result = new JSONObject(hashMap.get("default"));
        } else {
            Log.e("错误", "未找到对应配置信息");
        }
        return result;
    }

    public void checkLocalVersion() {
        // When the running apk is newer than the recorded one, isApkUpgraded is set and all cached
        // update data is cleared.
        if (AppUtils.compareVersion(AppConfig.apkVersion, localConfig.apkVersion) == 1) { // 版本升级,重置本地资源
            AppConfig.isApkUpgraded = true;
            clearCache();
        }
    }

    /**
     * A patch is needed only when the local patch version is behind the server's and either the
     * apk was just upgraded or the original apk has not been unzipped.
     */
    public boolean needsPatch() // 判断是否需要更新差分文件
    {
        return (AppUtils.compareVersion(localConfig.patchAssestVersion, serverConfig.patchAssestVersion) == -1) &&
                (AppConfig.isApkUpgraded || localConfig.originalApkUnziped==false);
    }

    public int compareUnityVersion() {
        return AppUtils.compareVersion(localConfig.unityNecessaryResVersion, serverConfig.unityNecessaryResVersion);
    }

    public boolean needsApkUpdate() {
        return AppUtils.compareVersion(
                AppUtils.truncateVersion(AppConfig.apkVersion),
                serverConfig.newVersion) == -1;
    }

    public boolean needsReinstall() {
        String curVersion = AppConfig.apkVersion;
        String version[] = AppConfig.apkVersion.split("\\.");
        if (version.length > 3)
            curVersion = version[0] + "." + version[1] + "." + version[2];
        boolean shouldOpenAndroidUpdate = AppUtils.compareVersion(UpdateBootstrap.config.dexInfo.newVersion, serverConfig.dexVersion) == -1 && Build.VERSION.SDK_INT >= AppConfig.minAndroidUpdateSdk && serverConfig.openAndroidUpdate;
        return AppUtils.compareVersion(curVersion, serverConfig.hotApkVersion) == -1 || shouldOpenAndroidUpdate;
    }

    public void reportAssetVersion() {
        // resUrl and newApkUrl are joined directly, then '#' and newVersion are added;
        // reportUnityVersion uses the same url#version form.
        String config = serverConfig.resUrl + serverConfig.newApkUrl + "#" + serverConfig.newVersion;
        BaseEngine.getInstance(ApkDownloadManager.class).checkUpdate(config);

    }

    public void reportUnityVersion() {
        String config = serverConfig.hotApkUrl + "#" + serverConfig.hotApkVersion;
        BaseEngine.getInstance(ApkDownloadManager.class).checkUpdate(config);
    }

    /**
     * apkVersion is taken from the running app, not from localConfig. If a put fails, the error is
     * logged and the keys added so far are still written.
     */
    public void saveLocalConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("apkVersion", AppConfig.apkVersion);
            config.put("patchAssest_version", localConfig.patchAssestVersion);
            config.put("unityNecessaryResVersion", localConfig.unityNecessaryResVersion);
            config.put("unzipcount", localConfig.unzipCount);
            // 更新本地资源配置文件中是否解压原始APK
            config.put("isOriginalAPKUnziped", localConfig.originalApkUnziped);
        } catch (JSONException e) {
            LogUtil.error("本地资源版本配置存储失败", e);
        }
        JsonFileUtils.writeString(config.toString(), file);
    }

    // 重置本地资源
    public void resetLocalConfig() {
        AppConfig.isLocalReset = true;
        clearCache();
    }

    public void clearCache()
    {
        deleteCachedFiles();
    }

    /**
     * Deletes the three list files in the files directory and the whole version directory that
     * holds VersionFile.json. It then saves a fresh record whose patch version equals the apk
     * version and whose unity resource version is "0".
     */
    private void deleteCachedFiles() {// 清除文件缓冲数据
        File versionfile = new File(AppUtils.getFilesDir(context), "VersionFile.json");
        if (versionfile.exists()) {
            JsonFileUtils.deleteFile(versionfile, true);
        }

        File resourcesfile = new File(AppUtils.getFilesDir(context), "ResourceList.txt");
        if (resourcesfile.exists()) {
            JsonFileUtils.deleteFile(resourcesfile, true);
        }

        File cachefile = new File(AppUtils.getFilesDir(context), "CacheList.txt");
        if (cachefile.exists()) {
            JsonFileUtils.deleteFile(cachefile, true);
        }
        File versionPathDir = new File(AppUtils.getVersionDir(context));
        if (versionPathDir.exists())
            JsonFileUtils.deleteFile(versionPathDir, true);

        localConfig= new VersionInfo();
        localConfig.apkVersion = AppConfig.apkVersion;
        localConfig.patchAssestVersion = AppConfig.apkVersion;
        localConfig.unityNecessaryResVersion = "0";
        saveLocalConfig();
    }
}
