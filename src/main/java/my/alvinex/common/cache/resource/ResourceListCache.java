/*
 * On construction, feeds resource lists into the configCache of the shared ConfigDownloadManager
 * engine. The downloaded ResourceList.txt in the files directory is used when it exists; otherwise
 * the copy bundled at AppConfig.resourceListPath is used. CacheList.txt from the same directory is
 * then passed to the same loadFrom call when present, so its entries are applied after the
 * resource list.
 */
package my.alvinex.common.cache.resource;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import my.alvinex.common.cache.resource.model.LocalFileCache;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.update.manager.ConfigDownloadManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

//资源列表缓存
public class ResourceListCache extends LocalFileCache {

    public ResourceListCache(Context context){
        super(context, "ResourceList.txt",AppUtils.getFilesDir(context));
    }

    @Override
    public void load(){
        loadResourceList();
        loadCacheList();
    }

    private void loadResourceList(){
        try {
            if(!file.exists()){
                // getResourceAsStream resolves the path against the class loader of the context's
                // runtime class and yields null when nothing is found there.
                InputStream reader = context.getClass().getResourceAsStream(AppConfig.resourceListPath);
                BaseEngine.getInstance(ConfigDownloadManager.class).configCache.loadFrom(reader);
            }else {
                FileInputStream reader = new FileInputStream(file);
                BaseEngine.getInstance(ConfigDownloadManager.class).configCache.loadFrom(reader);
            }
        } catch (Exception e) {
            // Any failure is only logged, and load() still goes on to loadCacheList, so the cache
            // list can be loaded even when the resource list was not.
            LogUtil.error("文件加载失败:"+e.getMessage());
        }
    }

    private void loadCacheList(){
        try {
            File cacheFile = new File(AppUtils.getFilesDir(context),"CacheList.txt");
            // A missing cache list is a normal case and ends the method quietly.
            if(!cacheFile.exists()) return;
            // Errors from opening or reading this file are caught below without being logged.
            FileInputStream cacheStream = new FileInputStream(cacheFile);
            BaseEngine.getInstance(ConfigDownloadManager.class).configCache.loadFrom(cacheStream);
        } catch (Exception e) {}
    }
}
