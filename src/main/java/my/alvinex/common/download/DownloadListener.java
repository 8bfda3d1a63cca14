/*
 * Receives a file download's byte progress, HTTP error code, finished file or failure.
 */
package my.alvinex.common.download;

import java.io.File;

public interface DownloadListener {
	public void onProgress(float downloaded, float count);

	public void onResponseError(int code);

	public void onComplete(File file);

	public void onError(Exception exception);
}
