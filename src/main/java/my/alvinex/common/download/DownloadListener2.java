package my.alvinex.common.download;

/**
 * Called on the DownloadTask thread.
 */
public interface DownloadListener2 {
    // Downloaded and unpacked
    void onSuccess();

    // The server answered with this HTTP code
    void onFailed(int errorCode);

    void onProgress(int downByte, int totalByte);

    void onError(Exception e);
}
