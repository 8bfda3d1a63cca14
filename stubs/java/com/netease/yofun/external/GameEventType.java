package com.netease.yofun.external;

/**
 * Stand-in for the hub SDK's game event types (stubs/): the role events the game reports.
 */
public enum GameEventType {
    LOGIN_SUCCESS,
    ROLE_CREATE_SUCCESS,
    ROLE_UPGRADE
}
