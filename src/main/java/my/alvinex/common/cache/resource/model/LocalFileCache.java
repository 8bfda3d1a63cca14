/*
 * Base for caches backed by a single file at folderName/fileName, holding the context and the
 * File. The constructor calls the abstract load() last, so subclass code in load() runs before
 * subclass field initializers and constructor bodies. getAppVersionName() returns the installed
 * package's versionName, or "" when the lookup throws.
 */
package my.alvinex.common.cache.resource.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import my.alvinex.common.util.LogUtil;

/**
 * 本地配置文件缓存
 */
public abstract class LocalFileCache {

    protected Context context;

    protected File file;
    private String fileName = "versionFile";
    private String folderName = "version_folder";

    public LocalFileCache(Context context, String fileName, String folderName){
        this.context = context;
        this.fileName = fileName;
        // The folder is not created here; subclasses check file.exists() before reading.
        this.file = new File(folderName, this.fileName);
        this.load();
    }

    public abstract void load();

    public String getAppVersionName(){
        String appVersion = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.exception("应用内置版本号获取失败", e);
        }
        return appVersion;
    }

}
