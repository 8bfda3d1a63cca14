/*
 * Receives each stage of the update, from init and the version file through downloads, unzip,
 * native libs, dex and assets, with a method per outcome; onProgress carries an index, a total and
 * an extra object.
 */
package my.alvinex.common.update.callback;

import android.os.Message;

/**
 * UpdateController's handler turns its messages into these calls (see UpdateController.initHandler).
 */
public interface UpdateCallback {
    void onInitialized();

    void onVersionLoaded();

    void onDownloadComplete();

    void onResListReady();

    void onDownloadStart();

    void onMessage(Object msg);

    void onNecessaryResLoaded();

    void onProgress(int index, int total, Object obj);

    void onNecessaryResFailed();

    void onResReady();

    void onUnzipSuccess();

    void onUnzipFailed();

    void onSoLoaded();

    void onSoCopied();

    void onDexLoaded();

    void onAssetsLoaded();

    void onAssetsFailed();

    void onError(Message msg);
}
