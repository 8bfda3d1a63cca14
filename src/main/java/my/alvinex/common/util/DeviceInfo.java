package my.alvinex.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

import java.util.Locale;

/**
 * The device facts the game asks for.
 */
public class DeviceInfo {
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    // 0 when the system has no such dimension
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Whether the screen has a cutout (API 28 on), known once the window is attached.
     */
    public static boolean hasDisplayCutout(Activity activity) {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
