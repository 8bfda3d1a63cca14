/*
 * Holds a server version manifest: version strings, download URLs and update flags. The JSON
 * constructor reads the version fields first, because buildUrls appends cdnVersion to every URL it
 * builds. It then reads settings and the unzip count. parseSettings writes several values straight
 * into static AppConfig fields, so building an instance changes global configuration. resolveWith
 * later reconciles the patch and unity resource versions against UpdateBootstrap.config.assetsInfo
 * and a local config, and takes effect once per instance.
 */
package my.alvinex.common.cache.resource.model;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息
 */
public class VersionInfo {

    public String newVersion = "";
    public String resUrl = "";

    public String newApkUrl = "";
    public String apkVersion = "";
    public String resVersion = "";// 主要控制资源版本
    public String hotApkVersion = "";
    public String hotApkUrl = "";
    public String md5MapUrl = "";

    public int unzipCount = 0;

    public String cdnVersion = "";// 追加在各下载地址末尾

    public boolean originalApkUnziped = false;
    public boolean openAndroidUpdateTip = false;// 是否开启更新提示
    public boolean apkAssest = false;// 首包使用apk assest模式
    public boolean il2cpp = false;// il2cpp模式

    public String libVersion = "";// 原生动态库版本号
    public String libSoUrl = "";

    public String patchAssestVersion = ""; // 补丁包版本
    public String patchAssestUrl = ""; // 补丁包Url

    public String dmVersion = ""; // dm补丁包版本
    public String dmVersionUrl = "";// dm补丁包Url
    public String unityNecessaryResVersion = "";// unity必要资源版本
    public String unityNecessaryResUrl = "";// unity必要资源下载路径

    public String ungVersion = "";// 游戏必要资源版本
    public String ungrpUrl = "";// 游戏必要资源下载路径
    public boolean patchAssestUsable = true;// 补丁包是否有效
    public boolean unityEnabled = true;// unity逻辑是否生效

    public String dexVersion = ""; // dex热更版本号
    public String dexUrl = ""; // dex热更zip下载路径
    public boolean openAndroidUpdate = true;// 是否开启Android更新

    public String resListUrl = "";// 资源列表下载路径

    public String newApkName = "new.apk";
    public boolean merged = false;
    public boolean needRestart = false;

    private String unityNecessaryResZipName = "unityNecessaryRes.zip";// 游戏必要资源下载包
    private String necessaryGameResZipName = "necessaryGameResName.zip";
    private String assetsZipName = "assets.zip";
    private String dmZipName = "dm.zip";
    private String hotDexZipName = "hotdex.zip";
    private String resourceListName = "ResourceList.txt";

    /**
     * Leaves every field at its declared default, which makes a usable empty manifest to compare
     * against.
     */
    public VersionInfo(){
        super();
    }

    public VersionInfo(JSONObject json) throws JSONException{


        // With null input nothing is parsed and no AppConfig value is touched; every field keeps
        // its default.
        if (json == null){
            LogUtil.error("版本信息传入为空");
            return;
        }

        // Order matters: buildUrls reads cdnVersion, which is set in parseVersionFields. A
        // JSONException from any step ends construction and reaches the caller.
        this.parseVersionFields(json);
        this.buildUrls(json);
        this.parseSettings(json);
        this.parseUnzipCount(json);
    }

    /**
     * Picks the native-library zip by AppConfig.cpuAbi; only "x86" and "arm64" get their own
     * names, and every other value falls back to hotLib.zip.
     */
    private String hotLibFileName(){
        if (AppConfig.cpuAbi.equals("x86")){
            return "hotLib_x86.zip";
        }else if (AppConfig.cpuAbi.equals("arm64")){
            return "hotLib_x64.zip";
        }else{
            return "hotLib.zip";

        }
    }

    private void parseVersionFields(JSONObject json) throws JSONException {
        //-------版本相关------------------

        if(json.has("apkVersion")){
            // Most keys here are copied only when present and non-empty, so an empty string keeps
            // the default "". getString coerces non-string values, so a numeric 3 becomes "3".
            if (!json.getString("apkVersion").isEmpty()) {
                apkVersion = json.getString("apkVersion");
            }
        }
        if(json.has("resVersion")){
            if (!json.getString("resVersion").isEmpty()){
                resVersion = json.getString("resVersion");
            }
        }

        //new 版本
        if(json.has("newVersion"))
        {
            if (!json.getString("newVersion").isEmpty())
            {
                newVersion = json.getString("newVersion");
            }
        }


        //热更版本
        if(json.has("hotapk_version"))       {
            if (!json.getString("hotapk_version").isEmpty())
            {
                hotApkVersion = json.getString("hotapk_version");
            }
        }

        //dex热更版本
        if(json.has("dex_version"))
        {
            // Unlike its neighbours, dex_version is copied even when empty.
            dexVersion = json.getString("dex_version");
        }

        //补丁包版本
        if(json.has("patchAssest_version"))
        {
            if (!json.getString("patchAssest_version").isEmpty())
            {
                patchAssestVersion = json.getString("patchAssest_version");
            }
        }

        //dm版本号
        if(json.has("dmVersion"))
        {
            if (!json.getString("dmVersion").isEmpty())
            {
                dmVersion = json.getString("dmVersion");
            }
        }

        if(json.has("cdnVersion"))
        {
            if (!json.getString("cdnVersion").isEmpty())
            {
                cdnVersion = json.getString("cdnVersion");
            }
        }

        if(json.has("unityNecessaryResVersion"))
        {
            if (!json.getString("unityNecessaryResVersion").isEmpty())
            {
                unityNecessaryResVersion = json.getString("unityNecessaryResVersion");
            }
        }
        if(json.has("ungv"))// 游戏必要资源版本
        {
            if (!json.getString("ungv").isEmpty())
            {
                ungVersion = json.getString("ungv");
            }
        }

        if(json.has("libVersion"))// 原生动态库版本号
        {
            if (!json.getString("libVersion").isEmpty())
            {
                libVersion = json.getString("libVersion");
            }
        }

        if(json.has("patchAssest_version"))// 补丁包版本号
        {
            if (!json.getString("patchAssest_version").isEmpty())
            {
                patchAssestVersion = json.getString("patchAssest_version");
            }
        }

        if(json.has("ApkAssest"))// 首包是否apkAssest模式
        {
            if(!json.getString("ApkAssest").isEmpty())
            {
                // Only the exact text "true" sets the flag; "1" or "True" leave it false.
                apkAssest = json.getString("ApkAssest").equals("true");
            }
        }
    }

    /**
     * 构造url
     */
    private void buildUrls(JSONObject json) throws JSONException {

        // resUrl prefixes most URLs below; without it they stay relative, such as "hotdex.zip?v=3"
        // for an empty resUrl and a cdnVersion of "?v=3".
        if(json.has("resUrl")) resUrl = json.getString("resUrl");

        // Each URL is resUrl + (JSON path or default file name) + cdnVersion; with resUrl "base/"
        // and no dex_url, dexUrl becomes "base/hotdex.zip" followed by cdnVersion.
        if(json.has("dex_url") && !json.getString("dex_url").isEmpty())
        {
            dexUrl = resUrl + json.getString("dex_url") + cdnVersion;
        }
        else
        {
            dexUrl = resUrl + hotDexZipName + cdnVersion;
        }


        if(json.has("libSoUrl") && !json.getString("libSoUrl").isEmpty())
        {
            // Here the JSON value is a directory prefix: "lib/" on arm64 gives resUrl +
            // "lib/hotLib_x64.zip" + cdnVersion. hotApkUrl uses the same ABI zip name, so without
            // either key both URLs are identical.
            libSoUrl = resUrl + json.getString("libSoUrl") + hotLibFileName() + cdnVersion;
        }
        else
        {
            libSoUrl = resUrl + hotLibFileName() + cdnVersion;
        }

        if(json.has("hotAPKUrl") && !json.getString("hotAPKUrl").isEmpty())
        {
            hotApkUrl = resUrl + json.getString("hotAPKUrl") + hotLibFileName() + cdnVersion;
        }
        else
        {
            hotApkUrl = resUrl + hotLibFileName() + cdnVersion;
        }

        if(json.has("resList") && !json.getString("resList").isEmpty())
        {
            resListUrl = resUrl + json.getString("resList") + cdnVersion;
        }
        else
        {
            resListUrl = resUrl + resourceListName + cdnVersion;
        }

        if(json.has("unityNecessaryResPath") && !json.getString("unityNecessaryResPath").isEmpty())
        {
            unityNecessaryResUrl = resUrl + json.getString("unityNecessaryResPath") + cdnVersion;
        }
        else
        {
            unityNecessaryResUrl = resUrl + unityNecessaryResZipName + cdnVersion;
        }

        if(json.has("ungrp") && !json.getString("ungrp").isEmpty())// 游戏必要资源下载路径
        {
            ungrpUrl = resUrl + json.getString("ungrp") + cdnVersion;
        }
        else
        {
            ungrpUrl = resUrl + necessaryGameResZipName + cdnVersion;
        }
        //补丁包更新地址
        if(json.has("patchAssest_url") && !json.getString("patchAssest_url").isEmpty())
        {
            patchAssestUrl = resUrl + json.getString("patchAssest_url")+ cdnVersion;
        }
        else
        {
            patchAssestUrl = resUrl + assetsZipName+ cdnVersion;
        }

        if(json.has("dmVersion_url") && !json.getString("dmVersion_url").isEmpty())
        {
            dmVersionUrl = resUrl + json.getString("dmVersion_url") + cdnVersion;
        }
        else
        {
            dmVersionUrl = resUrl + dmZipName + cdnVersion;
        }

        if(json.has("md5map"))
        {
            // md5MapUrl and newApkUrl are not prefixed with resUrl. md5map is taken even when
            // empty, which leaves just cdnVersion; when the key is absent md5MapUrl stays "".
            md5MapUrl = json.getString("md5map") + cdnVersion;
        }

        if(json.has("newApk") && !json.getString("newApk").isEmpty())
        {
            newApkUrl = json.getString("newApk")+ cdnVersion;
        }
        else
        {
            // The fallback is the bare name "new.apk" followed by cdnVersion.
            newApkUrl = newApkName + cdnVersion;
        }

    }

    /**
     * 配置选项
     */
    private void parseSettings(JSONObject json) throws JSONException {

        if(json.has("restartAfterUpdate"))
        {
            if (!json.getString("restartAfterUpdate").isEmpty())
            {
                // getInt accepts numbers and numeric strings; any other text throws JSONException,
                // which ends construction after the URLs are already set.
                AppConfig.restartAfterUpdate = json.getInt("restartAfterUpdate");
            }
        }

        // A missing or empty dexLimitLevel writes 99999 into AppConfig, so every manifest
        // overwrites the value left by an earlier one.
        if(json.has("dexLimitLevel"))
        {
            if (!json.getString("dexLimitLevel").isEmpty())
            {
                AppConfig.dexLimitLevel = json.getInt("dexLimitLevel");
            }
            else
            {
                AppConfig.dexLimitLevel = 99999;
            }
        }
        else
        {
            AppConfig.dexLimitLevel = 99999;
        }

        // Unlike the two settings above, these four are each guarded; a non-integer value is
        // ignored and leaves that AppConfig field unchanged.
        try
        {
            if (json.has("showUpdateWndSize"))
            {
                if (!json.getString("showUpdateWndSize").isEmpty()) {
                    AppConfig.tipThreshold = json.getInt("showUpdateWndSize");
                }
            }
        }catch (Exception e){

        }


        try{
            if (json.has("PlatformID"))
            {
                if (!json.getString("PlatformID").isEmpty()) {
                    AppConfig.platformId = json.getInt("PlatformID");
                }
            }
        }catch (Exception e){

        }


        try{
            if (json.has("splashSpeed"))
            {
                if (!json.getString("splashSpeed").isEmpty()) {
                    AppConfig.splashSpeed = json.getInt("splashSpeed");
                }
            }
        }catch (Exception e){

        }
        try{
            if (json.has("updateSpeed"))
            {
                if (!json.getString("updateSpeed").isEmpty()) {
                    AppConfig.updateSpeed = json.getInt("updateSpeed");
                }
            }
        }catch (Exception e){

        }

        if(json.has("isOriginalAPKUnziped"))
        {
            // getBoolean takes a boolean or the text "true"/"false"; anything else throws and ends
            // construction.
            originalApkUnziped = json.getBoolean("isOriginalAPKUnziped");
        }

        if (json.has("IsOpenAndroidUpdateTip")) {
            if (!json.getString("IsOpenAndroidUpdateTip").isEmpty()) {
                // Any non-empty value other than "0" turns the flag on, so "1", "2" and even
                // "false" all give true.
                openAndroidUpdateTip = !json.getString("IsOpenAndroidUpdateTip").equals("0");
            }
        }

        if (json.has("isOpenAndroidUpdate")) {
            if (!json.getString("isOpenAndroidUpdate").isEmpty()) {
                openAndroidUpdate = !json.getString("isOpenAndroidUpdate").equals("0");
            }
        }


        if(json.has("isOpenPush"))
        {
            if (!json.getString("isOpenPush").isEmpty())
            {
                AppConfig.openPush = !json.getString("isOpenPush").equals("0");
            }
        }


        if(json.has("IL2CPP"))
        {
            if (!json.getString("IL2CPP").isEmpty())
            {
                il2cpp = !json.getString("IL2CPP").equals("0");// 0为mono模式  1为il2cpp模式
            }
        }
    }

    /**
     * 解压数量
     */
    private void parseUnzipCount(JSONObject json) throws JSONException {

        if(json.has("unzipcount")) {
            if (!json.getString("unzipcount").isEmpty()) {
                // A non-numeric unzipcount throws JSONException out of the constructor.
                unzipCount = json.getInt("unzipcount");
            }
        }
    }

    /**
     * 整合资源版本信息
     */
    public void resolveWith(VersionInfo localConfig)
    {
        // 已整合过则直接返回
        if (merged)
        {
            return;
        }
        // merged is set before any comparison, so a second call does nothing, even with a
        // different localConfig.
        merged = true;
        // The branches test for exactly -1 and 1, so they depend on compareVersion returning those
        // values rather than any negative or positive number.
        int latestCompare = AppUtils.compareVersion(UpdateBootstrap.config.assetsInfo.newVersion, patchAssestVersion);
        // If the stored assets version is older than the patch, the patch stays usable and its
        // version rises to dmVersion when that is newer, while the URL stays the patch URL. For
        // example, stored 1.0, patch 1.2 and dm 1.3 give version 1.3 with the patch URL. If
        // instead stored 1.2 equals the patch and dm is 1.3, the else-if switches version and URL
        // to dm and marks the patch unusable. When neither branch applies, nothing changes.
        if (latestCompare == -1)
        {
            patchAssestUsable = true;
            if (AppUtils.compareVersion(dmVersion, patchAssestVersion) == 1)
            {
                patchAssestVersion = dmVersion;
            }
        }
        else if (AppUtils.compareVersion(UpdateBootstrap.config.assetsInfo.newVersion, dmVersion) == -1)
        {
            patchAssestUsable = false;
            patchAssestVersion = dmVersion;
            patchAssestUrl = dmVersionUrl;
        }
        // 尝试unity逻辑更新
        if (AppUtils.compareVersion(localConfig.unityNecessaryResVersion, ungVersion) == -1)
        {
            // When localConfig's unity version is older than ungVersion, the URL always switches to
            // ungrpUrl and the version becomes the larger of the two.
            if (AppUtils.compareVersion(ungVersion, unityNecessaryResVersion) == 1)// 以较大的版本为准
            {
                unityNecessaryResVersion = ungVersion;
            }

            unityNecessaryResUrl = ungrpUrl;
        }
        else
        {
            // 需要弱更的版本, 大于unity必要资源版本  unity必要资源才会更新
            if (AppUtils.compareVersion(ungVersion, unityNecessaryResVersion) == 1)
            {
                // Example: a manifest unity version of 2 with ungVersion 3 switches both version
                // and URL, while ungVersion 2 leaves both unchanged.
                unityNecessaryResVersion = ungVersion;

                unityNecessaryResUrl = ungrpUrl;
            }
        }
    }
}
