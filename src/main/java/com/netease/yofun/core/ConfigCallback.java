/*
 * Turns a config response into a listener result. When the response carries a forbidden block, the
 * request's response handler gets the response first, and an empty AppId makes the reported code
 * 9100 instead of 0.
 */
package com.netease.yofun.core;

import android.text.TextUtils;

import com.netease.yofun.external.Lgs;
import com.netease.yofun.network.data.ConfigResponse;
import com.netease.yofun.network.data.ForbiddenResponse;
import com.netease.yofun.network.request.Success;

class ConfigCallback implements Success {
    final ConfigFlow flow;

    ConfigCallback(ConfigFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onSuccess(Object object) {
        onConfigResponse((ConfigResponse) object);
    }

    public void onConfigResponse(ConfigResponse response) {
        ForbiddenResponse forbidden = response.getForbidden();
        int errorCode = 0;
        if (forbidden != null) {
            flow.request.responseHandler.handle(response);
            if (TextUtils.isEmpty(response.getAppId())) {
                Lgs.e("Please check your AppId!");
                errorCode = 9100;
            }
            if (flow.request.listener != null) {
                flow.request.listener.onResult(errorCode, "", flow.request.responseHandler);
            }
            return;
        }
        // Without a forbidden block the handler is not invoked and the listener always receives
        // code 0.
        if (flow.request.listener != null) {
            flow.request.listener.onResult(errorCode, "", flow.request.responseHandler);
        }
    }

}
