/*
 * Parses one '#'-separated resource-list line into name, size, pre-update flag and tag, keeping
 * the original text in raw.
 */
package my.alvinex.common.cache.resource.model;

import my.alvinex.common.util.LogUtil;

/**
 * 资源信息
 */
public class ResourceInfo {

    public String raw = "";
    public String name = "";
    public long fileSize = 0L;
    public long preUpdateFlag = 0;
    public String tag = "";

    public ResourceInfo(String line){
        this.parse(line);
    }

    /**
     * 解析文本信息
     */
    public void parse(String line){
        raw = line;
        // Six or more fields are required, otherwise only raw changes. split drops trailing empty
        // strings, so a line ending in an empty tag counts as five fields. Example:
        // "a.bundle#1024#x#y#1#ui" gives name a.bundle, fileSize 1024, preUpdateFlag 1, tag ui,
        // and fields 2 and 3 are ignored.
        String[] segs = line.split("#");
        if(segs.length > 5){
            name = segs[0];
            try{
                // A non-numeric size is logged and leaves fileSize at 0, or at its previous value
                // if parse is called again on the same object.
                fileSize = Long.parseLong(segs[1]);
            }catch (Exception e){
                LogUtil.error(name + ":fileSize解析异常");
            }

            try{
                preUpdateFlag = Long.parseLong(segs[4]);
            }catch (Exception e){
                LogUtil.error(name + ":isNeedPreUpdate解析异常");
            }

            tag = segs[5];
        }
    }
}
