/*
 * Checks that starting the app creates HTApplication, which attaches the real MYApplication to the
 * base context through UpdateBootstrap, and that the channel is set up with platform id 120 and
 * AllPlugin as its plugin.
 */
package com.tencent.tmgp.longchengjue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jiuwan.sdk.ChannelSdk;
import com.privevia.sdk.AllPlugin;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.update.UpdateBootstrap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {
    @Test
    public void startAttachesTheRealApplicationAndInitsTheChannel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HTApplication);
        Application real = UpdateBootstrap.getApplication();
        assertTrue(real instanceof MYApplication);
        // attached to the base context
        assertEquals("com.tencent.tmgp.longchengjue", real.getPackageName());
        assertEquals(120, AppConfig.platformId);
        assertTrue(ChannelSdk.getPlugin() instanceof AllPlugin);
    }
}
