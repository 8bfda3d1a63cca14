/*
 * Downloads an update APK through the system DownloadManager and hands it to the package
 * installer. checkUpdate or restartDownload starts a DownloadThread, which runs downloadApk.
 * downloadApk adopts a running download of the same URL, installs an already finished one, or
 * enqueues a new request. Progress is polled on that same thread by DownloadProgressPoller, which
 * posts status codes to progressHandler to update the overlay. A failed download makes the handler
 * start a fresh thread. requestInstall checks the unknown-sources permission before installApk
 * opens the file at apkPath plus fileName, so downloadApk must have set both fields first.
 */
package my.alvinex.common.update.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

import my.alvinex.common.DownApkBroadcast;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.file.JsonFileUtils;

public class ApkDownloadManager extends BaseEngine {
    /**
     * Folder named apkName inside the app's external apkFile directory; installApk joins it with
     * fileName, which matches where the request saves the file.
     */
    public String apkPath;
    DownloadThread downloadThread;
    /**
     * Id of the download the poller follows, taken either from a running row with the same URL or
     * from enqueue.
     */
    private long downloadId;
    DownloadProgressPoller progressPoller;
    DownApkBroadcast downloadReceiver;
    private boolean loaded = false;
    private String updateUrl = "";
    private String fileName = "";
    private String apkName = "";
    /**
     * Local URI of the matched or finished download as DownloadManager reports it; written by
     * downloadApk and by the poller.
     */
    private String localUri = "";

    public void setContext(Context context) {
        this.context = context;
    }

    public void checkUpdate(String checkJson) {
        //检测更新
        String[] infos = checkJson.split("#");
        if (infos.length > 1) {
            this.updateUrl = infos[0];
            Log.d("checkUpdate", updateUrl);
            this.apkName = infos[1];
            if (downloadThread != null) {
                downloadThread.interrupt();
            }
            downloadThread = new DownloadThread();
            downloadThread.start();
        }
    }

    /**
     * Runs downloadApk again with the updateUrl and apkName kept from the last checkUpdate.
     */
    public void restartDownload() {
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        downloadThread = new DownloadThread();
        downloadThread.start();
    }

    /**
     * Runs on a DownloadThread, so the poll started from here blocks that thread and not the
     * caller.
     */
    private void downloadApk(String apkUrl) {
        String apkDir = "/apkFile";
        File path = context.getExternalFilesDir(apkDir);
        if (!path.exists()) {
            path.mkdir();
        }
        apkPath = path.getAbsolutePath() + "/" + apkName;
        fileName = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
        fileName = fileName.split("[?]")[0];
        // The request saves to <external files>/apkFile/apkName/fileName, which is the same file
        // installApk opens as new File(apkPath, fileName).
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        // apkPath is in the app's own external files: a public folder is refused from Android 10 on
        request.setDestinationInExternalFilesDir(context, apkDir, apkName + "/" + fileName);     //设置下载的apk文件保存的目录和名字
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension is taken from the full URL, and getMimeTypeFromExtension returns null for
        // an extension it does not know.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apkUrl));
        request.setMimeType(mimeString);    //设置mimeString的属性
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the download service, nothing is queued or polled.
        if (downloadManager == null) {
            return;
        }
        // A running download of the same URL is adopted instead of being enqueued twice: its id is
        // polled and its local URI is kept.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor runningDownloads = downloadManager.query(query);
        while (runningDownloads.moveToNext()) {
            String requestUrl = runningDownloads.getString(runningDownloads.getColumnIndex(DownloadManager.COLUMN_URI));
            String oldfile = runningDownloads.getString(runningDownloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (requestUrl.equals(apkUrl)) {
                downloadId = Integer.parseInt(runningDownloads.getString(runningDownloads.getColumnIndex(DownloadManager.COLUMN_ID)));
                // startProgressPolling runs the poll loop inline, so the localUri read and the
                // cursor close below happen only after that download has ended.
                startProgressPolling();
                this.localUri = runningDownloads.getString(runningDownloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                runningDownloads.close();
                return;
            }
        }
        runningDownloads.close();
        // A finished download counts only if its URL matches and a file named by the row's title
        // exists under apkPath. fileName then takes that title so that installApk opens it.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor finishedDownloads = downloadManager.query(query);
        while (finishedDownloads.moveToNext()) {
            String requestUrl = finishedDownloads.getString(finishedDownloads.getColumnIndex(DownloadManager.COLUMN_URI));
            String title = finishedDownloads.getString(finishedDownloads.getColumnIndex(DownloadManager.COLUMN_TITLE));
            File oldFile = new File(apkPath, title);
            if (requestUrl.equals(apkUrl) && oldFile.exists()) {
                fileName = title;
                this.localUri = finishedDownloads.getString(finishedDownloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                finishedDownloads.close();
                requestInstall();
                return;
            }
        }
        finishedDownloads.close();
        // A new request is queued only when neither check matched. A failed row is neither running
        // nor successful, so a failed URL ends up here again.
        downloadId = downloadManager.enqueue(request);
        completeHandler.sendEmptyMessage(1);
        startProgressPolling();
    }

    /**
     * Percent done, from 0 to 100. The poller writes it and progressHandler reads it when it draws
     * the overlay.
     */
    private float progress;

    /**
     * Built with the looper of the thread that constructs this object, so status codes posted from
     * the download thread are handled there. Message codes are DownloadManager status constants,
     * and STATUS_PAUSED is posted but has no case.
     */
    private Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadManager.STATUS_RUNNING:
                    UpdateOverlay.getInstance().showDownloadProgress(95, progress,
                            AppConfig.apkSize, "\u4e0b\u8f7d\u4e2d...");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    UpdateOverlay.getInstance().showDownloadProgress(95, 100.0F,
                            AppConfig.apkSize, "\u4e0b\u8f7d\u4e2d...");
                    break;
                case DownloadManager.STATUS_FAILED:
                    // the finished poll is let go, so that the new download is polled
                    progressPoller = null;
                    if (downloadThread != null) {
                        downloadThread.interrupt();
                    }
                    downloadThread = new DownloadThread();
                    downloadThread.start();
                    break;
            }
            return false;
        }
    });

    private Handler completeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
            }
            return false;
        }
    });

    /**
     * Registers the receiver only once, for completion and notification clicks, then runs the
     * poller inline on the calling thread. While progressPoller is still set, a later call starts
     * no polling.
     */
    private void startProgressPolling() {
        if (downloadReceiver == null) {
            downloadReceiver = new DownApkBroadcast();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            context.registerReceiver(downloadReceiver, intentFilter);
        }
        if (progressPoller == null) {
            progressPoller = new DownloadProgressPoller(context, progressHandler);
            progressPoller.run();
        }
    }

    /**
     * From API 26 the install needs the unknown-sources permission. Without it, the settings
     * screen opens with request code 100, and context must be an Activity or the cast throws.
     */
    public void requestInstall() {
        if (Build.VERSION.SDK_INT >= 26) {
            PackageManager packageManager = context.getPackageManager();
            boolean hasPermission = packageManager.canRequestPackageInstalls();
            if (hasPermission) {
                installApk();
            } else {
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                ((Activity) context).startActivityForResult(intent, 100);
            }
        } else {
            installApk();
        }
    }

    public void installApk() {
        try {
            // This is the same file the request saved to, apkPath plus fileName set in
            // downloadApk. A file that fails the validity check ends the call with no install.
            File apkFile = new File(apkPath, fileName);
            if (!JsonFileUtils.isFileValid(apkFile)) {
                return;
            }
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            ((Activity) context).startActivityForResult(intent, 101);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with the registration in startProgressPolling; clearing the field lets a later poll
     * register the receiver again.
     */
    public void unregisterReceiver() {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Polls the one row for downloadId until it succeeds or fails, and sends each status to the
     * handler as a message.
     */
    private class DownloadProgressPoller implements Runnable {
        private Context context;
        private Handler handler;
        private DownloadManager downloadManager;

        public DownloadProgressPoller(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            pollDownloadStatus();
        }

        private void pollDownloadStatus() {
            boolean isDownloading = true;
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // The id is read only once here, so the poller follows the download that was chosen
            // before it started.
            query.setFilterById(downloadId);
            // Each pass queries and closes a fresh cursor with no delay between passes. Pending
            // and paused rows keep the loop going.
            while (isDownloading) {
                Cursor cursor = null;
                try {
                    cursor = downloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                                this.handler.sendEmptyMessage(DownloadManager.STATUS_PAUSED);
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                long downloadedSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                // the total is -1 until the system knows it
                                if (totalSize > 0) {
                                    // For example, 5,000,000 of 20,000,000 bytes gives 25.0; while
                                    // the total is unknown, the previous value stays.
                                    progress = ((float) downloadedSize / (float) totalSize) * 100;
                                }
                                this.handler.sendEmptyMessage(DownloadManager.STATUS_RUNNING);
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                isDownloading = false;
                                this.handler.sendEmptyMessage(DownloadManager.STATUS_SUCCESSFUL);
                                break;
                            case DownloadManager.STATUS_FAILED:
                                isDownloading = false;
                                this.handler.sendEmptyMessage(DownloadManager.STATUS_FAILED);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A query error ends polling without any message to the handler.
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            downloadApk(updateUrl);
        }
    }
}
