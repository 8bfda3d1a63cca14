/*
 * Unpacks an ordered list of zip archives (AppConfig.zipNames), read as class resources, into the
 * app's files directory one archive at a time. localConfig.unzipCount is the index of the next
 * archive and is saved through the shared updater after each step. setContext must run first,
 * because it binds the manager and the configs that every other method reads. startUnzip or resume
 * starts the chain; each UnzipTask reports back through the handler with message 6 or 8, which
 * calls onUnzipped or onUnzipFailed, and onUnzipped moves on to the next archive only when
 * notifyUser is set.
 */
package my.alvinex.common.update.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import my.alvinex.common.cache.resource.VersionFileManager;
import my.alvinex.common.cache.resource.model.VersionInfo;
import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.download.UnzipListener;
import my.alvinex.common.download.UnzipTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.base.BaseEngine;

public class ResUpdater extends BaseEngine {
    /**
     * Counts consecutive failures of the current archive; it is reset on success and at each start
     * or resume.
     */
    int failCount = 0;
    boolean notifyUser = false;

    VersionFileManager manager;
    VersionInfo localConfig;
    VersionInfo serverConfig;

    /**
     * Re-entry guards for startUnzip and resume respectively; no method here sets them back to
     * false.
     */
    public boolean started = false;
    public boolean resuming = false;

    UnzipTask unzipTask;

    public int getProgress() {
        // Reports the full count before setContext has bound the configs, so hasMore is false
        // then; with five names and unzipCount 3, hasMore is true.
        return (manager == null || localConfig == null) ? AppConfig.zipNames.length : localConfig.unzipCount;
    }

    public boolean hasMore() {
        return getProgress() < AppConfig.zipNames.length;
    }

    public void setContext(Context context) {
        this.context = context;
        manager = UpdateController.getInstance().updater;
        localConfig = manager.localConfig;
        serverConfig = manager.serverConfig;
    }

    public void restart() {
        startUnzip(this.notifyUser);
    }

    public void resume(boolean notifyUser) {
        if (resuming) return;
        resuming = true;
        this.notifyUser = notifyUser;
        failCount = 0;
        // Message 30 is posted when exactly two archives are done, the same point at which
        // onUnzipped posts it.
        if (notifyUser && localConfig.unzipCount == 2) {
            UpdateController.getInstance().postWhat(30);
        }
        manager.saveLocalConfig();
        RestartLauncher.reportEvent(RestartLauncher.unzipCountEvent,String.valueOf(localConfig.unzipCount));
        // A negative count stops unpacking; a count at or past the end is clamped to the list
        // length instead of starting a task.
        if (localConfig.unzipCount < 0) return;
        if (localConfig.unzipCount < AppConfig.zipNames.length) {
            unzipCurrent();
        } else {
            localConfig.unzipCount = AppConfig.zipNames.length;
        }
    }

    public void startUnzip(boolean needNotify) {
        if (started) return;
        started = true;
        this.notifyUser = needNotify;
        failCount = 0;
        // With skipUnzip, or when every archive is already done, message 19 goes to the handler,
        // which calls the empty onReady; debug or test mode resets the index to 0 so every archive
        // is unpacked again.
        if (AppConfig.skipUnzip) {
            handler.sendEmptyMessage(19);
            if (this.notifyUser) {
                UpdateController.getInstance().postWhat(30);
            }
        } else if (this.isDebugMode()) {
            localConfig.unzipCount = 0;
            unzipCurrent();
        } else if (localConfig.unzipCount < AppConfig.zipNames.length) {
            unzipCurrent();
        } else {
            handler.sendEmptyMessage(19);
            if (this.notifyUser) {
                UpdateController.getInstance().postWhat(30);
            }
        }
    }

    public void onUnzipped() {
        failCount = 0;
        localConfig.unzipCount++;
        // This fires once, as the count goes from 1 to 2, which is when the second archive
        // finishes.
        if (notifyUser && localConfig.unzipCount == 2) {
            UpdateController.getInstance().postWhat(30);
        }

        manager.saveLocalConfig();
        RestartLauncher.reportEvent(RestartLauncher.unzipCountEvent,String.valueOf(localConfig.unzipCount));
        if (localConfig.unzipCount < 0) return;
        if (localConfig.unzipCount >= AppConfig.zipNames.length) {
            localConfig.unzipCount = AppConfig.zipNames.length;
        }
        // The launcher waits for all of them; in the game the next one waits for EnterUnity.
        if (notifyUser) {
            unzipCurrent();
        }
    }

    public void onUnzipFailed() {
        failCount++;
        if (failCount >= 3) {
            // The same archive is retried until the third consecutive failure; then the code is
            // 8002 if at least one archive was already unpacked, and 8001 otherwise.
            int errorCode = localConfig.unzipCount > 0 ? 8002 : 8001;
            AppConfig.updateState = CSUpdateState.UpdateState.unzip_reszip_failed;
            AppUtils.sendMessage(errorCode, null);
            return;
        }
        unzipCurrent();
    }


    public void unzipCurrent() {
        // Indexes outside 0 to length minus one start nothing, so the chain ends after the last
        // archive.
        if (localConfig.unzipCount < 0) return;
        if (localConfig.unzipCount > AppConfig.zipNames.length) return;
        if (localConfig.unzipCount >= AppConfig.zipNames.length) return;
        unzipFile(AppConfig.zipNames[localConfig.unzipCount]);
    }

    public void unzipFile(String zipName) {
        cancelUnzip();
        InputStream resAssets = getClass().getResourceAsStream(zipName);
        // A missing resource sends message 6, the success message, so the index moves past it
        // instead of counting as a failure.
        if (resAssets == null) {
            LogUtil.warn("没有获取到文件，跳过解压" + zipName);
            handler.sendEmptyMessage(6);
            return;
        }

        LogUtil.info("开始解压:" + zipName);

        // Both errors and failures send message 8, which goes through the retry logic in
        // onUnzipFailed.
        unzipTask = new UnzipTask(resAssets, AppUtils.getFilesDir(context), new UnzipListener() {
            @Override
            public void onError(Exception e) {
                handler.sendEmptyMessage(8);
                LogUtil.error("解压GameRes失败" + e.getMessage());
            }

            @Override
            public void onComplete() {
                handler.sendEmptyMessage(6);
                LogUtil.info("解压完成:");
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(8);
                LogUtil.warn("没有拿到压缩资源");
            }

            @Override
            public void onProgress(final int progress, final int maxProgress) {
            }
        });
        TaskRunner.submit(unzipTask);
        unzipTask.start();
    }

    public void cancelUnzip() {
        if (unzipTask != null) {
            unzipTask.interrupt();
        }
    }

    public int getCurrentIndex() {
        return localConfig.unzipCount;
    }

    // 6: zip unpacked, 8: unpack failed, 19: nothing left to unpack
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Handler() with no arguments binds to the Looper of the thread that builds this
            // object, so these cases run on that thread, one message at a time.
            switch (message.what) {
                case 6:
                    ResUpdater.this.onUnzipped();
                    break;
                case 19:
                    ResUpdater.this.onReady();
                    break;
                case 8:
                    ResUpdater.this.onUnzipFailed();
                    break;
            }
        }
    };

    public boolean isDebugMode() {
        return AppConfig.testMode || AppConfig.debugMode;
    }

    public void onReady() {

    }

}
