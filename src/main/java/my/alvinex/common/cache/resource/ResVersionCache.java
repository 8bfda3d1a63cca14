/*
 * Loads the stored resource version from a JSON file in the version directory. If the file or its
 * "resVersion" key is missing, it falls back to AppConfig.defaultResVersion. The base constructor
 * calls load(), so resVersion is set while the object is being constructed.
 */
package my.alvinex.common.cache.resource;

import android.content.Context;

import my.alvinex.common.cache.resource.model.LocalFileCache;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.util.file.JsonFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源版本缓存
 */
public class ResVersionCache extends LocalFileCache {

    // No initializer: it would run after LocalFileCache's constructor has called load().
    public String resVersion;

    public ResVersionCache(Context context){
        super(context, "Version.txt", AppUtils.getVersionDir(context));
    }

    @Override
    public void load(){
        if(!file.exists()){
            resVersion = AppConfig.defaultResVersion;
        }else {
            JSONObject res = JsonFileUtils.readJson(file);
            try {
                if (res.has("resVersion")) {
                    resVersion = res.getString("resVersion");
                } else {
                    resVersion = AppConfig.defaultResVersion;
                }
            }catch (JSONException e){
                // On this path resVersion is not assigned, so during construction it stays null
                // rather than taking the default.
                LogUtil.exception("本地配置解析失败", e);
            }
        }

    }

}
