/*
 * Fetches a zip over HTTP on its own thread and pipes the response body straight into UnzipTask,
 * so the archive is never stored whole. A wrapping stream reports progress on each read, and the
 * unzip's outcome comes back through one-element arrays. The result is one listener call,
 * onSuccess, onFailed or onError, except when the unzip is interrupted: it then sets neither array
 * and the listener hears nothing.
 */
package my.alvinex.common.download;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a zip on its own thread and unpacks it into the given folder as it arrives.
 */
public class DownloadTask extends Thread {
    private final String url;
    private final String folder;
    private final DownloadListener2 listener;

    public DownloadTask(String url, String folder, DownloadListener2 listener) {
        this.url = url;
        this.folder = folder;
        this.listener = listener;
    }

    public DownloadTask(String url, File folder, DownloadListener2 listener) {
        this(url, folder.getAbsolutePath(), listener);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(30000);
            // Any code but 200, 206 included, ends the task through onFailed without reading the
            // body.
            int code = connection.getResponseCode();
            if (code != 200) {
                listener.onFailed(code);
                return;
            }
            // -1 when the server sends no length; onProgress then gets -1 as its total.
            final int total = connection.getContentLength();
            // Counts bytes as UnzipTask pulls them, so progress follows the unpacking, not the
            // network alone.
            InputStream body = new FilterInputStream(connection.getInputStream()) {
                int done = 0;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        done += n;
                        listener.onProgress(done, total);
                    }
                    return n;
                }
            };
            // One-element arrays, because the anonymous listener can only capture effectively
            // final locals.
            final Exception[] failure = {null};
            final boolean[] unpacked = {false};
            // Unpacked on this thread: run() of the unzip, not start()
            new UnzipTask(body, folder, new UnzipListener() {
                @Override
                public void onComplete() {
                    unpacked[0] = true;
                }

                @Override
                public void onFailed() {
                    failure[0] = new IOException("no zip: " + url);
                }

                @Override
                public void onProgress(int progress, int maxProgress) {
                }

                @Override
                public void onError(Exception e) {
                    failure[0] = e;
                }
            }).run();
            if (failure[0] != null) {
                listener.onError(failure[0]);
            } else if (unpacked[0]) {
                listener.onSuccess();
            }
        } catch (IOException e) {
            listener.onError(e);
        } finally {
            // Runs on every path, including the early return after onFailed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
