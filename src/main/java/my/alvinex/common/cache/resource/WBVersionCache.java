/*
 * Keeps one ModuleVersionInfo each for assets, dex and native libraries in WBVersion.txt, stored
 * as JSON strings under fixed keys. load() runs from the base constructor. On first run it creates
 * the file from the installed app version, then reads it back. If the installed app version is
 * ahead of any module's localVersion, it replaces all three records with fresh ones. save() always
 * writes all three records, while saveIfConsistent() writes only when every module is up to date.
 */
package my.alvinex.common.cache.resource;

import android.content.Context;

import my.alvinex.common.cache.ModuleVersionInfo;
import my.alvinex.common.cache.resource.model.LocalFileCache;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.util.file.JsonFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安卓版本控制缓存
 */
public class WBVersionCache extends LocalFileCache {

    public ModuleVersionInfo assetsInfo;
    public ModuleVersionInfo dexInfo;
    public ModuleVersionInfo libSoInfo;

    public WBVersionCache(Context context){
        super(context, "WBVersion.txt", AppUtils.getVersionDir(context));
    }

    @Override
    public void load(){

        // First run writes a file seeded with the app version, so the read below always finds a
        // file.
        if(!file.exists()){
            resetToAppVersion();
            save();
        }

        JSONObject res = JsonFileUtils.readJson(file);
        // A module the file lacks (one written by an older release) keeps the installed app
        // version, as on first run.
        resetToAppVersion();
        try {
            if(res.has("AssetsVersionInfo"))
                assetsInfo = new ModuleVersionInfo(res.getString("AssetsVersionInfo"));

            if(res.has("DexVersionInfo"))
                dexInfo = new ModuleVersionInfo(res.getString("DexVersionInfo"));

            if (res.has("LibSoVersionInfo"))
                libSoInfo = new ModuleVersionInfo(res.getString("LibSoVersionInfo"));
        } catch (JSONException e) {
            LogUtil.exception("本地配置解析失败",e);
        }

        String appVersion = getAppVersionName();
        // One stale module resets all three, even modules that are newer; for example, an app at
        // 2.1.0 against a dex localVersion of 2.0.5 triggers it. The reset stays in memory until
        // save() or saveIfConsistent() is called.
        if(AppUtils.compareVersion(appVersion, assetsInfo.localVersion) > 0 || AppUtils.compareVersion(appVersion, dexInfo.localVersion) > 0
                || AppUtils.compareVersion(appVersion, libSoInfo.localVersion) > 0){
            resetToAppVersion();
        }
    }

    public void saveIfConsistent(){
        // Writes only when all three modules report isUpToDate(); a single false skips the save.
        boolean shouldSave = true;
        if (!assetsInfo.isUpToDate()){
           shouldSave = false;
        }
        if (!dexInfo.isUpToDate()){
            shouldSave = false;
        }
        if (!libSoInfo.isUpToDate()){
            shouldSave = false;
        }

        if(shouldSave){
            save();
        }
    }

    /**
     * If a put fails, the exception is logged and whatever keys were added before it are still
     * written, so the file can lose modules.
     */
    public void save(){
        JSONObject res = new JSONObject();
        try {
            res.put("AssetsVersionInfo", assetsInfo.toJson());
            res.put("DexVersionInfo", dexInfo.toJson());
            res.put("LibSoVersionInfo", libSoInfo.toJson());
        } catch (JSONException e) {
            LogUtil.exception("本地配置存储失败", e);
        }
        context.getExternalCacheDir();
        JsonFileUtils.writeString(res.toString(),file);
    }

    /**
     * Each call builds new ModuleVersionInfo objects instead of editing the old ones, so any
     * references held elsewhere keep the previous state. All three take getAppVersionName(), which
     * is "" when the package lookup fails.
     */
    public void resetToAppVersion(){
        assetsInfo = new ModuleVersionInfo();
        assetsInfo.setVersion(getAppVersionName());

        dexInfo = new ModuleVersionInfo();
        dexInfo.setVersion(getAppVersionName());

        libSoInfo = new ModuleVersionInfo();
        libSoInfo.setVersion(getAppVersionName());
    }

    /**
     * True only when both assets and native libraries have useBackdown set; dex is not consulted.
     */
    public boolean isPreUpdateNeeded(){
        if (assetsInfo.useBackdown && libSoInfo.useBackdown){
            return true;
        }
       return false;
    }
}
