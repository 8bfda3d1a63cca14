package com.jiuwan.sdk.callback;

/**
 * Stand-in for the channel SDK's exit listener (stubs/): answers the channel's exit dialog.
 */
public interface ExitListener {
    void onConfirm();

    void onCancel();
}
