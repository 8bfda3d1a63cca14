package my.alvinex.common.def;

import android.content.Context;

import my.alvinex.common.util.AppUtils;

/**
 * Where the update keeps its files, all under the app's external files folder.
 */
public class AppPaths {
    // Hot dex and the loaded patch; cleared before a new dex or a new assets patch.
    public static String getPatchDir(Context context) {
        return AppUtils.getFilesDir(context) + "patch/";
    }

    public static String getDexPath(Context context) {
        return getPatchDir(context) + "dex/";
    }

    // The original apk's files with the hot assets over them
    public static String getResPath(Context context) {
        return AppUtils.getFilesDir(context) + "res/";
    }

    // The apk rebuilt from getResPath
    public static String getExtractApkPath(Context context) {
        return AppUtils.getFilesDir(context) + "apk/extract.apk";
    }

    // A rebuilt apk waiting for the next start
    public static String getTempApkPath(Context context) {
        return AppUtils.getFilesDir(context) + "apk/temp.apk";
    }

    // The apk that PatchLoader loads
    public static String getApkPath(Context context) {
        return AppUtils.getFilesDir(context) + "apk/patch.apk";
    }

    public static String getSoDir(Context context, String folderName) {
        return AppUtils.getFilesDir(context) + folderName + "/";
    }

    // Native libs of a background (backdown) download, moved to getSoDir at the next load
    public static String getPendingSoDir(Context context, String folderName) {
        return AppUtils.getFilesDir(context) + folderName + "_backdown/";
    }

    // The native libs bundled with the apk, unpacked for this CPU
    public static String getLocalSoDir(Context context, String folderName) {
        return NativeLibPaths.getLibDir(context, AppConfig.cpuAbi);
    }
}
