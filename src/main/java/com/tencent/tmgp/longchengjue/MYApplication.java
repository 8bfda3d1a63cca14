package com.tencent.tmgp.longchengjue;

import android.app.Application;

/**
 * The game's real application: HTApplication creates it through UpdateBootstrap, attaches it to
 * the base context and runs its onCreate. The game adds nothing of its own here.
 */
public class MYApplication extends Application {
}
