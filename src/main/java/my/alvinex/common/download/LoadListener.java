/*
 * Receives a successful response body stream, a failure, or a non-200 HTTP code.
 */
package my.alvinex.common.download;

import java.io.InputStream;

public interface LoadListener {

	public void onStream(InputStream inputStream);
	
	public void onError(Exception exception);
	
	public void onHttpError(int errorCode);
 }
