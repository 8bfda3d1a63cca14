package com.netease.yofun.external.data;

/**
 * Stand-in for the hub SDK's user (stubs/): the uid and token of a hub login.
 */
public class UserInfo {
    private String uid;
    private String token;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
