package my.alvinex.common.download;

/**
 * Called on the UnzipTask thread.
 */
public interface UnzipListener {
    void onComplete();

    // The stream held no entry
    void onFailed();

    void onProgress(int progress, int maxProgress);

    void onError(Exception e);
}
