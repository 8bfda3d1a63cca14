/*
 * Registers the device with a backend and caches the returned id and key in private
 * SharedPreferences so later starts can skip the request. initDevice either reuses the cached pair
 * or posts the device parameters. On both paths it puts the id into a request header and the key
 * into the shared NetworkClient before reporting code 0 to the listener. clearInitCache empties
 * both stored values, which makes the next initDevice post again.
 */
package com.netease.yofun.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.yofun.device.DeviceParams;
import com.netease.yofun.external.Api;
import com.netease.yofun.network.NetworkClient;
import com.netease.yofun.network.data.DeviceResponse;
import com.netease.yofun.network.request.Fail;
import com.netease.yofun.network.request.Post;
import com.netease.yofun.network.request.Success;

public class DeviceRegistrar {
    /**
     * Writes empty strings rather than removing the keys; initDevice treats empty values as
     * absent, so this is enough to force a new registration.
     */
    public static void clearInitCache() {
        SharedPreferences sharedPreferences = Api.getInstance().getApplication().getSharedPreferences("netease_yofun_init", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("netease_yofun_init_id", "").apply();
        sharedPreferences.edit().putString("netease_yofun_init_key", "").apply();
    }

    static void initDevice(final boolean forceRefresh, final boolean testMode, final DeviceListener listener) {
        SharedPreferences sharedPreferences = Api.getInstance().getApplication().getSharedPreferences("netease_yofun_init", Context.MODE_PRIVATE);
        String id = sharedPreferences.getString("netease_yofun_init_id", "");
        String key = sharedPreferences.getString("netease_yofun_init_key", "");
        // The cache is used only when refresh is not forced and both values are non-empty; a
        // single missing value is enough to send the request.
        if (!forceRefresh && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(key)) {
            NetworkClient.getInstance().addHeader("X-Param-device-id", id);
            NetworkClient.getInstance().setDeviceKey(key);
            if (listener != null) {
                listener.onResult(0, "");
            }
        } else {
            new Post<DeviceResponse>("https://yofun.163.com/api/v1/device_init") {
                {
                    this.mContent = DeviceParams.build(testMode);
                    this.mSuccess = new Success() {
                        @Override
                        public void onSuccess(Object object) {
                            onDeviceResponse((DeviceResponse) object);
                        }

                        public void onDeviceResponse(DeviceResponse response) {
                            SharedPreferences sharedPreferences = Api.getInstance().getApplication().getSharedPreferences("netease_yofun_init", Context.MODE_PRIVATE);
                            // The pair is saved before it is applied to the client, so the next
                            // start can reuse it without a request.
                            sharedPreferences.edit().putString("netease_yofun_init_id", response.getDeviceId()).apply();
                            sharedPreferences.edit().putString("netease_yofun_init_key", response.getDeviceKey()).apply();
                            NetworkClient.getInstance().addHeader("X-Param-device-id", response.getDeviceId());
                            NetworkClient.getInstance().setDeviceKey(response.getDeviceKey());
                            if (listener != null) {
                                listener.onResult(0, "");
                            }
                        }
                    };
                    this.mFail = new Fail() {
                        @Override
                        public void onFail(int errorCode, String msg) {
                            if (listener != null) {
                                listener.onResult(errorCode, msg);
                            }
                            // A failed forced refresh drops the stored pair and resets InitState,
                            // after the listener has already been told the error code.
                            if (forceRefresh) {
                                clearInitCache();
                                InitState.reset();
                            }
                        }
                    };
                }
            }.send();
        }
    }
}
