/*
 * Static helpers for an Android app's self-update flow. They build paths under the app's external
 * storage folder, read and compare dotted version strings, and find fields, methods and
 * constructors by walking the superclass chain and making them accessible. Update status reaches
 * UpdateController as Message objects: progress uses what 1, and errors use what 100 with a
 * numeric code, which getErrorMessage turns into user text. The remaining helpers switch an
 * Activity to fullscreen, check Wi-Fi, and build device identifiers that reportMobileData posts as
 * a URL-encoded query. The only shared state is the static sequence counter and the prefix and
 * suffix strings used by addPrefixSuffix.
 */
package my.alvinex.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.example.commonlib.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.alvinex.common.boot.Bootstrap;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.ProgressCalculator;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.util.file.JsonFileUtils;

public class AppUtils {
    /**
     * Package-private counter; within this class only resetSequence touches it, setting it back to
     * zero.
     */
    static int sequence;
    /**
     * Together with suffix, wrapped around names by addPrefixSuffix; both are private and assigned
     * only in the static block below.
     */
    private static String prefix;
    private static String suffix;

    static {
        AppUtils.prefix = "";
        AppUtils.suffix = "";
    }

    public static String getPackageName(final Context context) {
        return context.getPackageName();
    }

    /**
     * Joins the storage root, "/Android/data/", the package name and a trailing slash, so callers
     * and getFilesDir/getVersionDir can append relative names directly.
     */
    public static String getExternalAppDir(final Context context) {
        return JsonFileUtils.getStorageRoot(context) + "/Android/data/" + getPackageName(context) + "/";
    }

    public static String getFilesDir(final Context context) {
        return getExternalAppDir(context) + "files/";
    }

    public static String getVersionDir(final Context context) {
        return getExternalAppDir(context) + "files/Ver/";
    }

    /**
     * Looks up this package's own PackageInfo; if the lookup throws, the error is logged and an
     * empty string is returned instead of a version name.
     */
    public static String getAppVersionName(final Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtil.error("获取内置版本版本号异常", ex);
        }
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated parts as integers, not as text. A null or
     * empty first version always gives -1, even when the other is empty too; a non-empty version
     * against a null or empty one gives 1. The shorter list is padded with "0", so "1.2" equals
     * "1.2.0". Example: "1.10" vs "1.9" gives [1,10] and [1,9]; 10 > 9, so the result is 1.
     */
    public static int compareVersion(final String version, final String otherVersion) {
        if (version != null && !version.isEmpty()) {
            if (otherVersion == null || otherVersion.isEmpty()) {
                return 1;
            }
            final List<String> parts = splitVersion(version);
            final List<String> otherParts = splitVersion(otherVersion);
            if (parts.size() > otherParts.size()) {
                for (int size = parts.size() - otherParts.size(), i = 0; i < size; ++i) {
                    otherParts.add("0");
                }
            } else if (parts.size() < otherParts.size()) {
                for (int size2 = otherParts.size() - parts.size(), j = 0; j < size2; ++j) {
                    parts.add("0");
                }
            }
            int k = 0;
            while (k < parts.size()) {
                // Each part must be a plain integer; a part such as "0-beta" makes parseInt throw
                // NumberFormatException, which is not caught here.
                final int part = Integer.parseInt(parts.get(k));
                final int otherPart = Integer.parseInt(otherParts.get(k));
                if (part == otherPart) {
                    ++k;
                } else {
                    if (part < otherPart) {
                        return -1;
                    }
                    return 1;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Splits on a literal dot (escaped because split takes a regex) into a mutable ArrayList, so
     * compareVersion can append padding zeros; String.split drops trailing empty parts, so "1.2."
     * yields [1, 2].
     */
    static List<String> splitVersion(final String version) {
        final List<String> list = new ArrayList<String>();
        final String[] split = version.split("\\.");
        for (int i = 0; i < split.length; ++i) {
            list.add(split[i]);
        }
        return list;
    }

    /**
     * Searches from the instance's runtime class up through every superclass, so private fields
     * declared by ancestors are found. The first class declaring the name wins, so a subclass
     * field hides a same-named parent field. The field is made accessible before it is returned.
     * The exception names the starting class once the chain runs out.
     */
    public static Field findField(final Object instance, final String name) throws NoSuchFieldException {
        Class<?> clazz = instance.getClass();
        while (clazz != null) {
            try {
                final Field declaredField = clazz.getDeclaredField(name);
                if (declaredField.isAccessible()) {
                    return declaredField;
                }
                declaredField.setAccessible(true);
                return declaredField;
            } catch (NoSuchFieldException ex) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * Same upward search as the instance overload, but it starts from the given class instead of
     * an object's runtime class.
     */
    public static Field findField(final Class<?> clazz, final String name) throws NoSuchFieldException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                final Field declaredField = current.getDeclaredField(name);
                if (declaredField.isAccessible()) {
                    return declaredField;
                }
                declaredField.setAccessible(true);
                return declaredField;
            } catch (NoSuchFieldException ex) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + clazz);
    }

    /**
     * Parameter types must match the declaration exactly, as getDeclaredMethod requires; there is
     * no overload resolution or boxing. The nearest class in the chain that declares a match wins.
     */
    public static Method findMethod(final Object instance, final String name, final Class<?>... classes) throws NoSuchMethodException {
        Class<?> clazz = instance.getClass();
        while (clazz != null) {
            try {
                final Method declaredMethod = clazz.getDeclaredMethod(name, classes);
                if (declaredMethod.isAccessible()) {
                    return declaredMethod;
                }
                declaredMethod.setAccessible(true);
                return declaredMethod;
            } catch (NoSuchMethodException ex) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchMethodException("Method " + name + " with parameters " + Arrays.asList((Object[]) classes) + " not found in " + instance.getClass());
    }

    public static Method findMethod(final Class<?> clazz, final String name, final Class<?>... classes) throws NoSuchMethodException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                final Method declaredMethod = current.getDeclaredMethod(name, classes);
                if (declaredMethod.isAccessible()) {
                    return declaredMethod;
                }
                declaredMethod.setAccessible(true);
                return declaredMethod;
            } catch (NoSuchMethodException ex) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException("Method " + name + " with parameters " + Arrays.asList((Object[]) classes) + " not found in " + clazz);
    }

    /**
     * The search continues into superclasses, so the constructor returned may belong to an
     * ancestor; calling it then builds an ancestor object, not one of the instance's own class.
     */
    public static Constructor<?> findConstructor(final Object instance, final Class<?>... classes) throws NoSuchMethodException {
        Class<?> clazz = instance.getClass();
        while (clazz != null) {
            try {
                final Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(classes);
                if (declaredConstructor.isAccessible()) {
                    return declaredConstructor;
                }
                declaredConstructor.setAccessible(true);
                return declaredConstructor;
            } catch (NoSuchMethodException ex) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchMethodException("Constructor with parameters " + Arrays.asList((Object[]) classes) + " not found in " + instance.getClass());
    }

    /**
     * Uses threadClass when given, otherwise loads android.app.ActivityThread by name, then calls
     * its static currentActivityThread. If that yields null and a context is present, it reads
     * mLoadedApk declared directly on the context's concrete class (not its superclasses), then
     * that object's mActivityThread. Any Throwable along the way makes the result null, so callers
     * must handle null.
     */
    public static Object getActivityThread(final Context context, final Class<?> threadClass) {
        try {
            Class<?> activityThreadClass;
            if (threadClass == null) {
                activityThreadClass = Class.forName("android.app.ActivityThread");
            } else {
                activityThreadClass = threadClass;
            }
            final Method method = activityThreadClass.getMethod("currentActivityThread");
            method.setAccessible(true);
            Object activityThread = method.invoke(null, new Object[0]);
            if (activityThread == null && context != null) {
                final Field field = context.getClass().getDeclaredField("mLoadedApk");
                field.setAccessible(true);
                final Object loadedApk = field.get(context);
                final Field declaredField = loadedApk.getClass().getDeclaredField("mActivityThread");
                declaredField.setAccessible(true);
                activityThread = declaredField.get(loadedApk);
            }
            return activityThread;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The context must be an Activity; any other type throws ClassCastException, which the empty
     * catch swallows, so nothing changes. The screen is kept on and the decor view's flags are
     * replaced before the SDK 28 check, so older versions get those two steps only.
     */
    public static void setImmersiveFullscreen(final Context context) {
        if (context == null) {
            return;
        }
        try {
            final Activity activity = (Activity) context;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.getWindow().getDecorView().setSystemUiVisibility(5894);
            if (Build.VERSION.SDK_INT < 28) {
                return;
            }
            // Let the content extend into the display cutout area
            final WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
            // ORs extra bits into the current flags rather than replacing them, so the value set
            // above survives the attribute update.
            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | 0x6);
        } catch (Exception ex) {
        }
    }

    /**
     * Unless direct2Launch is set, the name is first wrapped by addPrefixSuffix; in both cases the
     * result goes through Bootstrap.encode.
     */
    public static String encodeString(String configName, final boolean direct2Launch) {
        if (!direct2Launch) {
            configName = addPrefixSuffix(configName);
        }
        return Bootstrap.encode(configName);
    }

    public static String addPrefixSuffix(final String name) {
        return (AppUtils.prefix + name + AppUtils.suffix).toString();
    }

    public static void resetSequence() {
        AppUtils.sequence = 0;
    }

    /**
     * Returns true unless updates are enabled and the state is download-failed or parse-failed; in
     * those two cases it posts a what-100 error message and returns false. Example:
     * downloadErrorCode 5 gives arg1 1001005, while a code of 0 or less gives 1001.
     */
    public static boolean checkUpdateState() {
        if (AppConfig.updateEnabled) {
            if (AppConfig.updateState == CSUpdateState.UpdateState.Versoin_Download_Failed) {
                final Message message = new Message();
                message.what = 100;
                message.arg1 = ((ProgressCalculator.downloadErrorCode > 0) ? (ProgressCalculator.downloadErrorCode + 1001000) : 1001);
                UpdateController.getInstance().postMessage(message);
                return false;
            }
            if (AppConfig.updateState == CSUpdateState.UpdateState.Versoin_Parse_Failed) {
                final Message message2 = new Message();
                message2.what = 100;
                message2.arg1 = 1002;
                UpdateController.getInstance().postMessage(message2);
                return false;
            }
        }
        return true;
    }

    /**
     * arg2 carries progress in hundredths of a percent, 0 to 10000. Example: done 512 of total
     * 2048 gives 512 * 10000 / 2048 = 2500, that is 25%. When done equals total, arg2 is forced to
     * exactly 10000, which also covers total 0, where 0/0 is NaN and casts to 0. The title is
     * looked up as a string resource by name; any failure posts an empty title instead.
     */
    public static void sendProgressMessage(final Context context, final int stage, final long done, final long total, final String titleName) {
        final Message message = new Message();
        message.what = 1;
        message.arg1 = stage;
        message.arg2 = (int) (done * 10000.0f / total);
        if (done == total) {
            message.arg2 = 10000;
        }
        try {
            message.obj = context.getResources().getString(Values.getResourceId(context, titleName, Values.ValueType.string));
        } catch (Exception ex) {
            message.obj = "";
        }
        UpdateController.getInstance().postMessage(message);
    }

    /**
     * Builds the same what-100 error message as checkUpdateState, but with a caller-chosen code in
     * arg1 and any object in obj.
     */
    public static void sendMessage(final int errorCode, final Object extra) {
        final Message message = new Message();
        message.what = 100;
        message.arg1 = errorCode;
        message.obj = extra;
        UpdateController.getInstance().postMessage(message);
    }

    /**
     * Maps groups of error codes to string resources, with error_tips for unlisted codes. For the
     * storage group, the text depends on whether getFreeSpace is below 10. Codes 7003 and 9001
     * return fixed literal text rather than resources, and 9002 returns an empty string.
     */
    public static String getErrorMessage(final Context context, final int error, final String detail) {
        int textId = R.string.error_tips;
        switch (error) {
            case 1003:
            case 3005:
            case 4004:
            case 5005:
            case 6004: {
                textId = R.string.COMMON_NET_ERROR;
                break;
            }
            case 2001:
            case 3002:
            case 3003:
            case 4002:
            case 4003:
            case 5002:
            case 5003:
            case 6002:
            case 6003: {
                // getFreeSpace is called twice, once for the log and once for the test, so the two
                // readings may differ.
                LogUtil.debug("" + JsonFileUtils.getFreeSpace(context));
                if (JsonFileUtils.getFreeSpace(context) < 10.0f) {
                    textId = R.string.LOW_MEMORY;
                    break;
                }
                textId = R.string.UNKNOWN_IO_ERROR;
                break;
            }
            case 3006:
            case 4005:
            case 5006:
            case 6005: {
                // Generic error text followed by the given detail
                return context.getResources().getString(textId) + "\n" + detail;
            }
            case 7001: {
                textId = R.string.NEWAPK_NONEXIST;
                break;
            }
            case 7002: {
                textId = R.string.NEWAPK_INVALID;
                break;
            }
            case 7003: {
                return "应用安装失败,请手动重启应用后再试";
            }
            case 9001: {
                return "储存权限不足,请开启存储权限";
            }
            case 9002: {
                return "";
            }
            default: {
                break;
            }
        }
        return context.getResources().getString(textId);
    }

    /**
     * Opens the system details page for this package. The context must be an Activity, and request
     * code 123 is delivered back to that Activity's onActivityResult.
     */
    public static void openAppSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        ((Activity) context).startActivityForResult(intent, 123);
    }

    // Checks the Wi-Fi network (type 1)
    public static boolean isNetworkConnected(final Context context) {
        // A null context or any exception, including a null NetworkInfo when the device has no
        // Wi-Fi network, gives false.
        if (context == null) {
            return false;
        }
        try {
            return ((ConnectivityManager) context.getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Keeps only the first three parts when there are more: "1.2.3.4.5" becomes "1.2.3", while
     * "1.2" or "1.2.3" come back unchanged.
     */
    public static String truncateVersion(final String version) {
        final String[] split = version.split("\\.");
        if (split.length > 3) {
            return split[0] + "." + split[1] + "." + split[2];
        }
        return version;
    }

    /**
     * A null context sends nothing. Values that cannot be read arrive as empty strings from the
     * helpers. Because the parameters sit in a HashMap, their order in the posted body is not
     * fixed.
     */
    public static void reportMobileData(final Context context, final String type) {
        if (context == null) {
            return;
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "mobileData");
        params.put("platform", "" + AppConfig.platformId);
        params.put("type", type);
        params.put("mobile", getDeviceId2(context));
        params.put("phoneId", getDeviceUniqueId(context));
        params.put("model", DeviceInfo.getVendor() + "-" + DeviceInfo.getModel());
        params.put("apkVerisonName", getAppVersionName(context));
        LogUtil.post(AppConfig.backUrl, buildQueryString(params, "utf-8").toString().getBytes());
    }

    /**
     * Builds key=value pairs joined by "&", encoding only the values (null becomes empty); keys
     * are appended raw. The loop leaves a trailing "&", which deleteCharAt removes. With an empty
     * map, deleteCharAt(-1) throws, the catch prints it, and an empty buffer is returned. An
     * unsupported charset throws mid-loop and leaves a partial buffer.
     */
    public static StringBuffer buildQueryString(final Map<String, String> params, final String charset) {
        final StringBuffer sb = new StringBuffer();
        try {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
                sb.append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb;
    }

    /**
     * Any exception, such as a SecurityException when the phone permission is missing, becomes an
     * empty string.
     */
    public static String getDeviceId2(final Context context) {
        try {
            return ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        } catch (Exception ex) {
            return "";
        }
    }

    // Hex digest of the device id, a build fingerprint and the Android id
    public static String getDeviceUniqueId(final Context context) {
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            String deviceId;
            // The device id is read only when READ_PHONE_STATE is granted; otherwise it
            // contributes nothing, and the hash rests on the build digits and ANDROID_ID.
            if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                deviceId = telephonyManager.getDeviceId();
            } else {
                deviceId = "";
            }
            // Because the bracket starts with the string "35", each term is appended as one
            // decimal digit, not summed. Thirteen Build strings each contribute their length mod
            // 10; BRAND "google" (length 6), for example, adds "6".
            final String source = deviceId + ("35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10) + Settings.Secure.getString(context.getContentResolver(), "android_id");
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex2) {
                LogUtil.error("", ex2);
            }
            md5.update(source.getBytes(), 0, source.length());
            final byte[] digest = md5.digest();
            String hex = new String();
            // Each byte is masked to 0..255, and values up to 15 get a leading zero, so every byte
            // becomes exactly two hex characters: 0x0A becomes "0a", then "0A" after uppercasing,
            // and 16 bytes give 32 characters.
            for (int i = 0; i < digest.length; ++i) {
                final int value = digest[i] & 0xFF;
                if (value <= 15) {
                    hex += "0";
                }
                hex += Integer.toHexString(value);
            }
            return hex.toUpperCase();
        } catch (Exception ex) {
            return "";
        }
    }
}
