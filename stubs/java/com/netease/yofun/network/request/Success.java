package com.netease.yofun.network.request;

/**
 * Stand-in for the hub SDK's success callback (stubs/): gets the response object of a request.
 */
public interface Success {
    void onSuccess(Object object);
}
