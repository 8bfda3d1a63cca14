package com.netease.yofun.external;

import android.util.Log;

/**
 * Stand-in for the hub SDK's log helper (stubs/): writes to android.util.Log.
 */
public class Lgs {
    public static final String TAG = "YofunHub";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
