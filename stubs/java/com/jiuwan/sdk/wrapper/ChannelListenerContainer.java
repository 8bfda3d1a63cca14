package com.jiuwan.sdk.wrapper;

import com.jiuwan.sdk.callback.ChannelListener;

/**
 * Stand-in for the channel SDK's listener holder (stubs/): keeps the game's ChannelListener and
 * passes the channel codes on to it.
 */
public class ChannelListenerContainer {
    /** Code of a logout, sent by the plugin. */
    public static final int LOGOUT = 7;

    private static final ChannelListenerContainer INSTANCE = new ChannelListenerContainer();

    private volatile ChannelListener listener;

    public static ChannelListenerContainer getInstance() {
        return INSTANCE;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    /** Without a listener the result is dropped. */
    public void onResult(int code, String msg, Object data) {
        ChannelListener l = listener;
        if (l != null) {
            l.onResult(code, msg, data);
        }
    }
}
