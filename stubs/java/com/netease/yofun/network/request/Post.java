package com.netease.yofun.network.request;

import android.os.Handler;
import android.os.Looper;

import com.netease.yofun.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the hub SDK's POST request (stubs/): sends mContent as JSON on a background
 * thread, reads the answer {"code":0,"msg":"","data":{...}} and turns data into the response
 * type T of the anonymous subclass (a constructor taking a JSONObject). mSuccess or mFail is
 * called on the main thread.
 */
public abstract class Post<T> {
    /** Codes of failures that have no hub answer. */
    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_BAD_ANSWER = -2;

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    protected final String mUrl;
    protected Object mContent;
    protected Success mSuccess;
    protected Fail mFail;

    public Post(String url) {
        this.mUrl = url;
    }

    public void send() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }, "yofun-post");
        thread.setDaemon(true);
        thread.start();
    }

    private void execute() {
        String text;
        try {
            text = exchange();
        } catch (IOException e) {
            fail(ERROR_CONNECTION, String.valueOf(e));
            return;
        }
        JSONObject answer;
        try {
            answer = new JSONObject(text);
        } catch (JSONException e) {
            fail(ERROR_BAD_ANSWER, "bad answer: " + e.getMessage());
            return;
        }
        int code = answer.optInt("code", ERROR_BAD_ANSWER);
        if (code != 0) {
            fail(code, answer.optString("msg", ""));
            return;
        }
        JSONObject data = answer.optJSONObject("data");
        final Object response;
        try {
            response = responseType().getConstructor(JSONObject.class)
                    .newInstance(data != null ? data : new JSONObject());
        } catch (Exception e) {
            fail(ERROR_BAD_ANSWER, "can't build the response: " + e);
            return;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mSuccess != null) {
                    mSuccess.onSuccess(response);
                }
            }
        });
    }

    /** Posts the content and returns the answer's text, whatever the HTTP status. */
    private String exchange() throws IOException {
        NetworkClient client = NetworkClient.getInstance();
        String url = client.resolveUrl(mUrl);
        byte[] body = (mContent == null ? "{}" : mContent.toString()).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : client.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " without a body");
            }
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** T, from the generic superclass of the subclass that extends Post directly. */
    private Class<?> responseType() {
        Class<?> c = getClass();
        while (c != null && c.getSuperclass() != Post.class) {
            c = c.getSuperclass();
        }
        if (c != null) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
            }
        }
        throw new IllegalStateException("no response type on " + getClass());
    }

    private void fail(final int code, final String msg) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mFail != null) {
                    mFail.onFail(code, msg);
                }
            }
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
