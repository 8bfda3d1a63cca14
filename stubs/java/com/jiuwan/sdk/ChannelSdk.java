package com.jiuwan.sdk;

import android.app.Activity;
import android.app.Application;

import com.jiuwan.sdk.config.ChannelConf;
import com.jiuwan.sdk.config.Configurationer;
import com.jiuwan.sdk.plugin.PluginProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the channel SDK's entry point (stubs/): reads the asset channel_config.json,
 * creates the plugin it names and hands it the application and the main activity.
 */
public class ChannelSdk {
    /** The channel configuration the app ships in its assets. */
    public static final String CONFIG_ASSET = "channel_config.json";

    private static final ChannelSdk INSTANCE = new ChannelSdk();

    private static volatile PluginProtocol plugin;

    public static ChannelSdk getInstance() {
        return INSTANCE;
    }

    /** The plugin created by init, or null before it. */
    public static PluginProtocol getPlugin() {
        return plugin;
    }

    /** Without a readable configuration or plugin class the channel can't work, so this throws. */
    public void init(Application app) {
        JSONObject config;
        try {
            config = new JSONObject(readAsset(app, CONFIG_ASSET));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("channel SDK: can't read assets/" + CONFIG_ASSET, e);
        }
        Configurationer.setChannelConf(new ChannelConf(config));
        String className = config.optString("plugin", "");
        PluginProtocol created;
        try {
            created = (PluginProtocol) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("channel SDK: can't create plugin '" + className + "'", e);
        }
        plugin = created;
        created.initApplication(app);
    }

    /** Hands the activity to the plugin, then lets it show its splash. */
    public void initMainActivity(Activity activity) {
        PluginProtocol p = requirePlugin();
        p.initActivity(activity);
        p.splashAction(activity);
    }

    static PluginProtocol requirePlugin() {
        PluginProtocol p = plugin;
        if (p == null) {
            throw new IllegalStateException("channel SDK: ChannelSdk.init has not run");
        }
        return p;
    }

    private static String readAsset(Application app, String name) throws IOException {
        InputStream in = app.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
