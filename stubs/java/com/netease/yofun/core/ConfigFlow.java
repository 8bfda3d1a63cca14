package com.netease.yofun.core;

import android.content.Context;

import com.netease.yofun.external.Lgs;
import com.netease.yofun.network.data.ConfigResponse;
import com.netease.yofun.network.data.ForbiddenResponse;
import com.netease.yofun.network.request.Fail;
import com.netease.yofun.network.request.Post;
import com.netease.yofun.network.request.Success;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the hub SDK's init flow (stubs/): registers the device (DeviceRegistrar), then
 * asks the hub for its configuration (answered through ConfigCallback) and reports the result
 * code to the listener once.
 */
public class ConfigFlow {
    static final String CONFIG_URL = "https://yofun.163.com/api/v1/config";
    /** The asset holding the hub's application id (key "app_id"). */
    static final String APP_ID_ASSET = "channel_config.json";

    final Request request;
    private final Context context;

    public ConfigFlow(Context context, final ResultListener listener) {
        this.context = context;
        this.request = new Request(new ResponseHandler(), new ResultListener() {
            @Override
            public void onResult(int code, String msg, Object data) {
                InitState.finish(code, msg);
                if (listener != null) {
                    listener.onResult(code, msg, data);
                }
            }
        });
    }

    /** Runs the flow; the listener hears its one result on the main thread. */
    public void start() {
        DeviceRegistrar.initDevice(false, false, new DeviceListener() {
            @Override
            public void onResult(int code, String msg) {
                if (code != 0) {
                    request.listener.onResult(code, msg, null);
                } else {
                    requestConfig();
                }
            }
        });
    }

    private void requestConfig() {
        final JSONObject content = new JSONObject();
        try {
            content.put("app_id", readAppId(context));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final Success callback = new ConfigCallback(this);
        new Post<ConfigResponse>(CONFIG_URL) {
            {
                this.mContent = content;
                this.mSuccess = new Success() {
                    @Override
                    public void onSuccess(Object object) {
                        InitState.config = (ConfigResponse) object;
                        callback.onSuccess(object);
                    }
                };
                this.mFail = new Fail() {
                    @Override
                    public void onFail(int errorCode, String msg) {
                        request.listener.onResult(errorCode, msg, null);
                    }
                };
            }
        }.send();
    }

    /** The hub's own application id, from the app's assets; "" when it can't be read. */
    public static String readAppId(Context context) {
        try {
            InputStream in = context.getAssets().open(APP_ID_ASSET);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString("UTF-8")).optString("app_id", "");
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Lgs.e("can't read app_id from assets/" + APP_ID_ASSET + ": " + e);
            return "";
        }
    }

    /** The config request's parts that ConfigCallback uses. */
    static class Request {
        final ResponseHandler responseHandler;
        final ResultListener listener;

        Request(ResponseHandler responseHandler, ResultListener listener) {
            this.responseHandler = responseHandler;
            this.listener = listener;
        }
    }

    /** Keeps a forbidden block of the configuration (the stand-in only logs and stores it). */
    static class ResponseHandler {
        private volatile ForbiddenResponse forbidden;

        void handle(ConfigResponse response) {
            ForbiddenResponse block = response.getForbidden();
            forbidden = block;
            InitState.forbidden = block;
            if (block != null) {
                Lgs.e("hub config forbidden: " + block.getMessage());
            }
        }

        ForbiddenResponse getForbidden() {
            return forbidden;
        }
    }
}
