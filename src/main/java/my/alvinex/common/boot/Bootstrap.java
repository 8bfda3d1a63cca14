package my.alvinex.common.boot;

import java.io.InputStream;
import java.util.Properties;

import my.alvinex.common.util.LogUtil;

/**
 * The update server's address, the setting update_url of the bundled server.properties.
 */
public class Bootstrap {
    static String updateUrl;

    public static void start() {
        Properties settings = new Properties();
        try (InputStream in = Bootstrap.class.getResourceAsStream("/assets/server.properties")) {
            settings.load(in);
        } catch (Exception e) {
            LogUtil.error("server.properties 读取失败", e);
        }
        updateUrl = settings.getProperty("update_url");
    }

    /**
     * The version file's URL for a config name, null without an update server.
     */
    public static String encode(String configName) {
        if (updateUrl == null || updateUrl.isEmpty() || configName == null) {
            return null;
        }
        return updateUrl + configName + ".json";
    }
}
