/*
 * Handles a successful login response: the returned uid is stored both in the shared Api info and
 * on the request's user object, then the listener receives code 0 with that user.
 */
package com.netease.yofun.core;

import com.netease.yofun.external.Api;
import com.netease.yofun.network.data.UserResponse;
import com.netease.yofun.network.request.Success;

class UserLoginCallback implements Success {
    final LoginRequest request;

    UserLoginCallback(LoginRequest request) {
        this.request = request;
    }

    @Override
    public void onSuccess(Object object) {
        onUserResponse((UserResponse) object);
    }

    public void onUserResponse(UserResponse response) {
        String hubUid = response.getUid();
        Api.getInstance().getInfo().setHubUid(hubUid);
        request.user.setUid(hubUid);
        if (request.listener != null) {
            request.listener.onResult(0, "", request.user);
        }
    }
}
