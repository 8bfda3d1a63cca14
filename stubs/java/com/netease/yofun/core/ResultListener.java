package com.netease.yofun.core;

/**
 * Stand-in for the hub SDK's request listener (stubs/): the result of a config or login request;
 * code 0 is a success.
 */
public interface ResultListener {
    void onResult(int code, String msg, Object data);
}
