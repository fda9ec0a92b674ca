/*
 * Opens an HTTP connection on a background thread to the given URL with the user query appended
 * and the given host, opens its input stream without reading it, then closes both and ignores
 * every failure.
 */
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * 后台线程执行，与UI线程分开，打开一个HTTP连接后关闭
 */
final class HttpFetchThread extends Thread {

	private final String url;
	private final String host;

	HttpFetchThread(String url, String host) {
		this.url = url;
		this.host = host;
	}

	public final void run() {
		HttpConnection connection = null;
		InputStream stream = null;
		try {
			connection = HttpUtil.openSimpleConnection(url + TTPod.buildUserQuery(), host);
			stream = connection.openInputStream();
		} catch (Exception ignored) {
		} finally {
			// Each close has its own catch, so a stream that failed to close or was never opened
			// still lets the connection close.
			try {
				stream.close();
			} catch (Exception ignored) {
			}
			try {
				connection.close();
			} catch (Exception ignored) {
			}
		}
	}
}
