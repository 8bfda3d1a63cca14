package my.alvinex.common.def;

import android.content.Context;

import my.alvinex.common.util.AppUtils;

/**
 * Folder of the native libs bundled for a CPU (arm.zip, x86.zip, arm64.zip).
 */
public class NativeLibPaths {
    public static String getLibDir(Context context, String cpuAbi) {
        return AppUtils.getFilesDir(context) + "nativeLib/" + cpuAbi + "/";
    }
}
