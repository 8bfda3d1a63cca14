/*
 * Holds a module's local and new version strings plus a backdown flag, built from and written back
 * to JSON, with isUpToDate comparing the two versions.
 */
package my.alvinex.common.cache;

import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleVersionInfo {
    public String localVersion = "";
    public String newVersion = "";
    public boolean useBackdown = false;

    public ModuleVersionInfo() {
        localVersion="";
        newVersion="";
        useBackdown = false;
    }

    /**
     * Missing keys keep their defaults. useBackdownFile is stored as text, so only the exact
     * string "true" sets the flag. A parse error is logged and keeps whatever fields were read
     * before it.
     */
    public ModuleVersionInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if(obj.has("localVersion")) {
                localVersion = obj.getString("localVersion");
            }
            if(obj.has("newVersion")) {
                newVersion = obj.getString("newVersion");
            }
            if(obj.has("useBackdownFile")&&!obj.getString("useBackdownFile").isEmpty()) {
                useBackdown = obj.getString("useBackdownFile").equals("true");
            }
        } catch (JSONException e) {
            LogUtil.error( "加载json异常\n"+json , e);
        }
    }

    /**
     * useBackdown is written as the string "true" or "false", the form the JSON constructor reads
     * back.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("localVersion", localVersion);
            obj.put("newVersion", newVersion);
            obj.put("useBackdownFile", useBackdown?"true":"false");
        } catch (JSONException e) {
            LogUtil.error("json转string异常", e);
        }

        return obj.toString();
    }

    public void setVersion(String version)
    {
        localVersion = version;
        newVersion = version;
        useBackdown = false;
    }

    @Override
    public String toString() {
        return "localVersion:" + localVersion +
                " newVersion" + newVersion;
    }
    /**
     * Any result other than -1 from compareVersion counts as up to date, including a local version
     * ahead of the new one.
     */
    public boolean isUpToDate()
    {
        return AppUtils.compareVersion(this.localVersion, this.newVersion) != -1;
    }
}
