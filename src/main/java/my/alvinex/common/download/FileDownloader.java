/*
 * Downloads one URL into a file on external storage on its own thread, resuming from a byte offset
 * when downloaded is set before start. run opens the connection with a Range header and streams
 * the body into the file while reporting progress. It records the outcome in resultCode,
 * responseCode and exception, then closes everything and makes at most one listener call matching
 * that outcome. All listener calls run on this thread, not the caller's.
 */
package my.alvinex.common.download;

import android.os.Environment;

import my.alvinex.common.define.DefineConstants.Mode;
import my.alvinex.common.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader extends Thread {
	public int resultCode;
	public URL url;
	public File file;
	public int responseCode = 0;
	public Exception exception = null;
	public DownloadListener listener;
	HttpURLConnection connection;
	InputStream inputStream;
	OutputStream outputStream;
	private boolean cancelled = false;

	/**
	 * Bytes already in the file; set it above 0 before start to resume, and run raises it as
	 * chunks arrive.
	 */
	public int downloaded;

	/**
	 * A URL that fails to parse is logged and leaves url null; the file path is not checked here.
	 */
	public FileDownloader(String url, String filePath, DownloadListener listener) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			LogUtil.exception("url格式错误" + url, e);
		}
		this.file = new File(filePath);
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			// 首先判断有SD卡读写权限
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// An earlier file is removed unless the download resumes (downloaded above 0); only
				// a 206 answer, the rest of the file, is appended to it.
				if (file.exists() && downloaded == 0) {
					file.delete();
				}
				File dir = new File(file.getParent());
				if (!dir.exists()) {
					dir.mkdirs();
				}
				connection = (HttpURLConnection) url.openConnection();
				// 定义超时时长
				connection.setConnectTimeout(120000);
				connection.setReadTimeout(30000);
				// 设置是否使用缓存
				connection.setUseCaches(true);
				connection.setRequestProperty("Connection", "Keep-Alive");
				
				connection.addRequestProperty("If-Range", "( entity-tag | HTTP-date )");
				// Asks for bytes from the current offset onward, e.g. bytes=1000- when 1000 bytes
				// are already held; with 0 it asks for the whole body.
				connection.addRequestProperty("range", "bytes=" + downloaded + "-");

				// 连接网址
				connection.connect();
				responseCode = connection.getResponseCode();

				// A 206 means the server honoured the range; a 200 sends the whole body, which
				// then overwrites the file instead of appending.
				if (responseCode == 206 || responseCode == 200) {
					long count = 0;
					// For a 206 the content length covers only the remainder, so the offset is
					// added back: 1000 held plus 4000 sent gives a total of 5000 for progress.
					if (downloaded != 0) {
						count = connection.getContentLength() + downloaded;
					} else {
						count = connection.getContentLength();
					}
					inputStream = connection.getInputStream();
					int len = 0;
					outputStream = new BufferedOutputStream(
							new FileOutputStream(file, responseCode == 206));
					byte[] bytes = new byte[2048];
					
					
					// Each chunk of up to 2048 bytes is written and then reported, so progress
					// counts bytes handed to the buffered stream, not bytes already flushed to
					// disk.
					while (!cancelled && (len = inputStream.read(bytes)) != -1) {
						outputStream.write(bytes, 0, len);
						downloaded = downloaded + len;
						if (listener != null) {
							listener.onProgress(downloaded,count);
						}
					}
					outputStream.close();
					inputStream.close();
					// Only a read that reached end of stream marks completion; a loop stopped by
					// cancelled leaves resultCode unchanged.
					if (len == -1) {
						resultCode = Mode.complete;
					}
				} else {
					resultCode = Mode.responseError;
				}
			} else {
				LogUtil.warn("没有SD卡读取权限");
				// Thrown so that unavailable storage is reported through the same error path as a
				// network failure.
				throw new IOException("没有SD卡读取权限");
			}
		} catch (Exception e) {
			resultCode = Mode.error;
			exception = e;
			LogUtil.error(url + " HttpDownload下载失败:" + e.getMessage());
		} finally {
			// The streams may already be closed on the success path; closing them here covers the
			// paths that end in an exception.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtil.exception("关闭HTTP输入流异常" + url, e);
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LogUtil.exception("关闭HTTP输出流异常" + url, e);
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		// Callbacks fire only after the streams and connection are released, so the file is closed
		// when onComplete receives it.
		if (listener != null) {
			if (resultCode==Mode.complete) {
				listener.onComplete(file);
			}
			if (resultCode==Mode.responseError) {
				listener.onResponseError(responseCode);
			}
			if (resultCode==Mode.error) {
				if (exception != null) {
					listener.onError(exception);
				}
			}
		}
	}
}
