/*
 * Fetches a URL with a GET on its own thread and hands a 200 response body to a LoadListener as a
 * stream. Any other status goes to onHttpError, and an IOException from connecting or reading,
 * including an unparseable URL, goes to onError. The connection and stream are released in finally
 * whichever way run ends.
 */
package my.alvinex.common.download;

import my.alvinex.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpLoader extends Thread{
	public URL url;
	public int responseCode=0;
	public Exception exception=null;
	public LoadListener listener;
	public HttpLoader(String url, LoadListener loadListener){
		try {
			this.url=new URL(url);
		} catch (MalformedURLException e) {
			LogUtil.exception("url格式异常"+url,e);
		}
		this.listener=loadListener;
	}
	
	@Override
	public void run() {
		HttpURLConnection connection = null;
		InputStream inputStream = null;	
		try {
			// The constructor leaves url null when parsing fails; throwing MalformedURLException,
			// an IOException, routes that case to onError.
			if (url == null) {
				throw new MalformedURLException("url格式异常");
			}
			connection=(HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// 设置所有的http标头和参数
			// 字符编码
			connection.setRequestProperty("Charset", "UTF-8");
			//连接延时
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);
			//设置是否使用缓存
			connection.setUseCaches(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			// 连接网址
			connection.connect();
	
			int code = connection.getResponseCode();
			if (code == 200) {
				inputStream = connection.getInputStream();
				if (listener!=null) {
					// The listener must read the stream inside onStream, since it is closed as
					// soon as the call returns.
					listener.onStream(inputStream);
				}
				inputStream.close();
				connection.disconnect();
			} else {
				if (listener!=null) {
					listener.onHttpError(code);
				}
				LogUtil.error(url + " HttpLoad失败  Code:" + code);
			}
		} catch (IOException ioe) {
			if (listener!=null) {
				listener.onError(ioe);
			}
			LogUtil.error(url + " HttpLoad失败  ioe:" + ioe.getMessage());
		}finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) { }
			}
			if (connection != null) {
				connection.disconnect();
			}
		}	
	}
}
