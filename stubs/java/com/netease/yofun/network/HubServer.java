/*
 * Routes a request by its path after cutting off any query string, then answers with JSON built
 * from that request alone. device_init derives device_id (the first 32 hex characters) and
 * device_key from SHA-256 digests of the body's key=value lines. config echoes app_id, and login
 * derives uid and token from the device headers. The keys pass through a TreeMap in sorted order,
 * so the same parameters sent in any order give the same ids.
 */
package com.netease.yofun.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the hub SDK's server (stubs/): the stand-in HTTP server passes it every POST under
 * /api/v1/. Each answer is computed from the request ({"code":0,"msg":"","data":{...}}, or a
 * non-zero code with a msg); nothing is stored between requests.
 */
public class HubServer {
    public static final String DEVICE_INIT_PATH = "/api/v1/device_init";
    public static final String CONFIG_PATH = "/api/v1/config";
    public static final String LOGIN_PATH = "/api/v1/login";

    public static final String DEVICE_ID_HEADER = "X-Param-device-id";
    public static final String DEVICE_KEY_HEADER = "X-Param-device-key";

    /** Refusal codes (none of them is a hub code the game treats specially, like 9002). */
    public static final int ERROR_BAD_BODY = 4001;
    public static final int ERROR_NO_DEVICE = 4002;
    public static final int ERROR_NO_APP_ID = 4003;
    public static final int ERROR_UNKNOWN_PATH = 4004;

    public static String answer(String path, Map<String, String> headers, String body) {
        String p = path == null ? "" : path;
        int query = p.indexOf('?');
        if (query >= 0) {
            p = p.substring(0, query);
        }
        if (DEVICE_INIT_PATH.equals(p)) {
            return deviceInit(body);
        } else if (CONFIG_PATH.equals(p)) {
            return config(body);
        } else if (LOGIN_PATH.equals(p)) {
            return login(headers);
        }
        return refuse(ERROR_UNKNOWN_PATH, "unknown path: " + p);
    }

    /** device_id and device_key are digests of the device parameters in the body. */
    private static String deviceInit(String body) {
        JSONObject params = parse(body);
        if (params == null || params.length() == 0) {
            return refuse(ERROR_BAD_BODY, "no device parameters");
        }
        StringBuilder canonical = new StringBuilder();
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sorted.put(key, String.valueOf(params.opt(key)));
        }
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            canonical.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        JSONObject data = new JSONObject();
        put(data, "device_id", sha256("device_id|" + canonical).substring(0, 32));
        put(data, "device_key", sha256("device_key|" + canonical));
        return success(data);
    }

    /** Echoes the app id the hub sent; no forbidden block. */
    private static String config(String body) {
        JSONObject request = parse(body);
        if (request == null) {
            return refuse(ERROR_BAD_BODY, "body is not a JSON object");
        }
        String appId = request.optString("app_id", "");
        if (appId.length() == 0) {
            return refuse(ERROR_NO_APP_ID, "no app_id");
        }
        JSONObject data = new JSONObject();
        put(data, "app_id", appId);
        return success(data);
    }

    /** uid from the device id header (required), token from the uid and the device key header. */
    private static String login(Map<String, String> headers) {
        String deviceId = header(headers, DEVICE_ID_HEADER);
        if (deviceId == null || deviceId.length() == 0) {
            return refuse(ERROR_NO_DEVICE, "device not registered");
        }
        String deviceKey = header(headers, DEVICE_KEY_HEADER);
        // The uid is the first 16 of 64 hex characters and depends on the device id only; a
        // missing key header changes the token but not the uid.
        String uid = sha256("uid|" + deviceId).substring(0, 16);
        JSONObject data = new JSONObject();
        put(data, "uid", uid);
        put(data, "token", sha256("token|" + uid + "|" + (deviceKey == null ? "" : deviceKey)));
        return success(data);
    }

    /** HTTP header names are case-insensitive (and servers may change their case). */
    private static String header(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static JSONObject parse(String body) {
        if (body == null || body.trim().length() == 0) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String success(JSONObject data) {
        JSONObject answer = new JSONObject();
        put(answer, "code", 0);
        put(answer, "msg", "");
        put(answer, "data", data);
        return answer.toString();
    }

    private static String refuse(int code, String msg) {
        JSONObject answer = new JSONObject();
        put(answer, "code", code);
        put(answer, "msg", msg);
        return answer.toString();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
