/*
 * Wraps android.util.Log under one tag with a single switch, enabled, checked on every call;
 * exception is error under another name. post sends the data on a new thread for each call, so
 * callers never wait on the network, and a failure shows only as a warning in the log.
 */
package my.alvinex.common.util;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The launcher's log (tag "Launcher"), off when enabled is false, and the report posts.
 */
public class LogUtil {
    /**
     * A plain static read on each call; false also silences post's own result and failure lines.
     */
    public static boolean enabled = true;
    static final String TAG = "Launcher";

    public static void debug(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable e) {
        if (enabled) Log.i(TAG, msg, e);
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, msg);
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable e) {
        if (enabled) Log.e(TAG, msg, e);
    }

    public static void exception(String msg, Throwable e) {
        error(msg, e);
    }

    /**
     * Posts data (a form) to url on a thread of its own; the answer is not read. Nothing is sent
     * without a url.
     */
    public static void post(final String url, final byte[] data) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // A new thread for every post, with no pool; many events at once start as many threads.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(7000);
                    connection.setReadTimeout(7000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(data);
                    out.close();
                    // Reading the response code waits for the server, within the 7-second read
                    // timeout, and completes the exchange.
                    info("上报:" + url + " " + connection.getResponseCode());
                } catch (Exception e) {
                    warn("上报失败:" + url + " " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }
}
