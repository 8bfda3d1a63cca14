/*
 * Activity layer with helper calls the game makes: a device hash built from hardware fields, a
 * hand-off of update settings to ApkDownloadManager on the main thread, a file copy that reports
 * the copied size, and progress values sent as text. Results go back through RestartLauncher or
 * UnityPlayer.UnitySendMessage under fixed object and method names. init is left empty here so
 * that subclasses can call super.init.
 */
package my.alvinex.common.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.util.file.JsonFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏保留的方法
 */
public class OldMethod extends BaseMethod {

    @Override
    public void init() {
    }

    //获取安卓ID
    public String getAndroidID() {
        // Stays empty when any step throws, including the case where no MD5 digest is available
        // and m stays null.
        String uuid = "";
        try {
            //获取设备ID
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String _telephonyId = "";
            // Without READ_PHONE_STATE the telephony part is empty, and only the build digits and
            // ANDROID_ID feed the hash.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                _telephonyId = tm.getDeviceId();
            }
            StringBuilder sbDeviceID = new StringBuilder();
            sbDeviceID.append("35");
            // Each build field adds one digit, its length mod 10; a 7-character brand adds 7, and
            // a 12-character model adds 2.
            sbDeviceID.append(Build.BOARD.length() % 10);
            sbDeviceID.append(Build.BRAND.length() % 10);
            sbDeviceID.append(Build.CPU_ABI.length() % 10);
            sbDeviceID.append(Build.DEVICE.length() % 10);
            sbDeviceID.append(Build.DISPLAY.length() % 10);
            sbDeviceID.append(Build.HOST.length() % 10);
            sbDeviceID.append(Build.ID.length() % 10);
            sbDeviceID.append(Build.MANUFACTURER.length() % 10);
            sbDeviceID.append(Build.MODEL.length() % 10);
            sbDeviceID.append(Build.PRODUCT.length() % 10);
            sbDeviceID.append(Build.TAGS.length() % 10);
            sbDeviceID.append(Build.TYPE.length() % 10);
            sbDeviceID.append(Build.USER.length() % 10);

            String m_szLongID = _telephonyId + sbDeviceID.toString() + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest m = null;
            try {
                m = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                LogUtil.error("没有转换md5方法异常",e);
            }
            m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
            byte p_md5Data[] = m.digest();
            String m_szUniqueID = new String();
            for (int i = 0; i < p_md5Data.length; i++) {
                int b = (0xFF & p_md5Data[i]);
                // Bytes at or below 0xF get a leading zero so each byte takes two hex digits: 0x0a
                // becomes "0a" and 0xc3 becomes "c3", which gives 32 characters that are
                // uppercased below.
                if (b <= 0xF)
                    m_szUniqueID += "0";
                m_szUniqueID += Integer.toHexString(b);

            }
            m_szUniqueID = m_szUniqueID.toUpperCase();
            uuid = m_szUniqueID;
        } catch (Exception e) {

        }
        return uuid;
    }


    // 在主线程中将两个参数以"#"拼接后交给 ApkDownloadManager 处理
    public void onUpdateClick(final String hotUpdateEnabled, final String hotUpdateType) {
        // The handler is bound to the main looper, so checkUpdate runs on the UI thread even when
        // this method is called from another thread.
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseEngine.getInstance(ApkDownloadManager.class).checkUpdate(msg.obj.toString());
                super.handleMessage(msg);
            }
        };
        Message msg = new Message();
        // For example, "true" and "patch" arrive as "true#patch".
        msg.obj = hotUpdateEnabled + "#" + hotUpdateType;
        handler.sendMessage(msg);
    }

    /**
     * 拷贝数据
     * @param jsonData
     *  json格式化数据，实例：
     *  {
     *      "SourcePath":"文件路径",
     *      "TargetPath":"文件存储路径"
     *  }
     */
    public void copyFile(String jsonData) {
        try {
            // Malformed JSON or a missing key is only logged and sends no callback, so the game
            // gets no size for that request.
            JSONObject json = new JSONObject(jsonData);
            final String SourcePath = json.getString("SourcePath");
            final String TargetPath = json.getString("TargetPath");

            JsonFileUtils.getInstance(this).copyFile(SourcePath, TargetPath)
                    .setCallback(new JsonFileUtils.FileCopyCallback() {
                        @Override
                        public void onComplete() {
                            // Reports the target file's size in bytes as text, which is "0" when
                            // GetFileSize cannot read the file.
                            long len = GetFileSize(TargetPath);
                            UnityPlayer.UnitySendMessage(RestartLauncher.UNITY_OBJECT_NAME, RestartLauncher.FILE_SIZE_CALLBACK, String.valueOf(len));
                        }

                        @Override
                        public void onError(String msg) {
                            // Failure reports "0", the same value an empty or unreadable target
                            // gives, so the game cannot tell the two apart.
                            UnityPlayer.UnitySendMessage(RestartLauncher.UNITY_OBJECT_NAME, RestartLauncher.FILE_SIZE_CALLBACK, "0");
                        }
                    });
        } catch (JSONException e) {
            Log.e("ActivityZ", "++++++++++++++++++++++进入游戏exception+++++++++++++++++++++++++++" + e.getMessage());
        }
    }

    /**
     * 获取文件大小
     *
     * @param filePath 文件路径
     * @return 返回 0 说明文件出错或者不存在
     */
    public long GetFileSize(String filePath) {
        long nFileLen = 0;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                FileInputStream fs = new FileInputStream(file);
                // The size is taken from available() on a freshly opened stream, which is the
                // count of bytes it can read without blocking.
                nFileLen = fs.available();
                fs.close();
            } catch (FileNotFoundException e) {
                LogUtil.error(filePath + "未找到",e);
            } catch (IOException e) {
                LogUtil.error("获取文件大小异常" + filePath,e);
            }
        }
        return nFileLen;
    }

    /**
     * 更新进度
     *
     * @param value 下载百分比
     */
    public static void SendPercentCallback(float value) {
        // The float is sent as text, so 0.5f arrives as "0.5" and 100f arrives as "100.0".
        RestartLauncher.sendMessage(RestartLauncher.PERCENT_CALLBACK, String.valueOf(value));
    }

    /**
     * 下载进度
     *
     * @param value 下载百分比
     */
    public static void DownLoadingAPK(float value) {
        // Uses the same text form as SendPercentCallback, under the DOWNLOADING_APK callback name.
        RestartLauncher.sendMessage(RestartLauncher.DOWNLOADING_APK_CALLBACK, String.valueOf(value));
    }
}
