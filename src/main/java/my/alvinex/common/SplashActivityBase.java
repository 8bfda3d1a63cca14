/*
 * Shows a splash layout and, after a delay, opens a target activity and finishes the splash;
 * fullscreen mode is reapplied whenever the window regains focus.
 */
package my.alvinex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import my.alvinex.common.util.AppUtils;

public class SplashActivityBase extends Activity {
    /**
     * context must be an Activity, since it is cast to one to be finished; delayTime is in
     * milliseconds, as Handler.postDelayed takes it.
     */
    public void startSplash(final Context context, int viewId, final Class<?> targetClass, long delayTime) {
        this.setContentView(viewId);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, targetClass);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        }, delayTime);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            AppUtils.setImmersiveFullscreen(this);
        }
    }

}
