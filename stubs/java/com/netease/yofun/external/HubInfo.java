package com.netease.yofun.external;

/**
 * Stand-in for the hub SDK's session info (stubs/): holds the hub uid of the signed-in user.
 */
public class HubInfo {
    private volatile String hubUid;

    public String getHubUid() {
        return hubUid;
    }

    public void setHubUid(String hubUid) {
        this.hubUid = hubUid;
    }
}
