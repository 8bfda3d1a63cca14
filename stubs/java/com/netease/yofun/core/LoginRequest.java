package com.netease.yofun.core;

import android.content.Context;

import com.netease.yofun.external.data.UserInfo;
import com.netease.yofun.network.data.UserResponse;
import com.netease.yofun.network.request.Fail;
import com.netease.yofun.network.request.Post;
import com.netease.yofun.network.request.Success;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the hub SDK's login request (stubs/): signs in with the registered device; the
 * answer fills user and goes through UserLoginCallback, a failure reaches the listener with
 * a null user.
 */
public class LoginRequest {
    static final String LOGIN_URL = "https://yofun.163.com/api/v1/login";

    public final UserInfo user = new UserInfo();
    public final ResultListener listener;
    private final Context context;

    public LoginRequest(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void send() {
        final JSONObject content = new JSONObject();
        try {
            content.put("app_id", ConfigFlow.readAppId(context));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final Success callback = new UserLoginCallback(this);
        new Post<UserResponse>(LOGIN_URL) {
            {
                this.mContent = content;
                this.mSuccess = new Success() {
                    @Override
                    public void onSuccess(Object object) {
                        // UserLoginCallback copies the uid; the token is copied here.
                        user.setToken(((UserResponse) object).getToken());
                        callback.onSuccess(object);
                    }
                };
                this.mFail = new Fail() {
                    @Override
                    public void onFail(int errorCode, String msg) {
                        if (listener != null) {
                            listener.onResult(errorCode, msg, null);
                        }
                    }
                };
            }
        }.send();
    }
}
