package com.jw.sdk;

import android.app.Application;

/**
 * Stand-in for the channel SDK's application base class (stubs/): the game's application extends
 * it; the stand-in adds nothing to android.app.Application.
 */
public class JiuWanApplication extends Application {
}
