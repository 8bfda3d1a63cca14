package com.netease.yofun.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the hub SDK's HTTP client settings (stubs/): the headers and the device key sent
 * with every hub request, and the rewrite of the hub host to the local stand-in server (setting
 * hub_url of the class-path resource /assets/server.properties), so no request leaves this
 * machine.
 */
public class NetworkClient {
    /** The hub host prefix that requests are written with. */
    public static final String HUB_HOST = "https://yofun.163.com/";
    public static final String DEVICE_KEY_HEADER = "X-Param-device-key";
    static final String SETTINGS_RESOURCE = "/assets/server.properties";
    static final String HUB_URL_SETTING = "hub_url";

    private static final NetworkClient INSTANCE = new NetworkClient();

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String deviceKey;
    private String hubUrl;

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    /** A header of the same name is replaced. */
    public synchronized void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public synchronized void setDeviceKey(String key) {
        deviceKey = key;
    }

    public synchronized String getDeviceKey() {
        return deviceKey;
    }

    /** The headers of the next request, the device key included (as X-Param-device-key). */
    public synchronized Map<String, String> getHeaders() {
        Map<String, String> all = new LinkedHashMap<String, String>(headers);
        if (deviceKey != null && deviceKey.length() > 0) {
            all.put(DEVICE_KEY_HEADER, deviceKey);
        }
        return all;
    }

    /** Forgets the headers and the key (for tests). */
    public synchronized void clear() {
        headers.clear();
        deviceKey = null;
    }

    /**
     * The URL to really use: the hub host is replaced by hub_url. Without a hub_url setting a hub
     * request is refused rather than sent off this machine.
     */
    public String resolveUrl(String url) throws IOException {
        if (url == null || !url.startsWith(HUB_HOST)) {
            return url;
        }
        String base = hubUrl();
        if (base == null) {
            throw new IOException("no " + HUB_URL_SETTING + " in " + SETTINGS_RESOURCE);
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + url.substring(HUB_HOST.length());
    }

    private synchronized String hubUrl() throws IOException {
        if (hubUrl == null) {
            InputStream in = NetworkClient.class.getResourceAsStream(SETTINGS_RESOURCE);
            if (in == null) {
                return null;
            }
            Properties settings = new Properties();
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            String value = settings.getProperty(HUB_URL_SETTING);
            if (value != null && value.trim().length() > 0) {
                hubUrl = value.trim();
            }
        }
        return hubUrl;
    }
}
