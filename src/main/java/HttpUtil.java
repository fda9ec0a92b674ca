/*
 * Opens HTTP connections in one of two access modes: a direct URL made of host and path, or a
 * fixed proxy address that names the real host in an X-Online-Host header. The three public
 * methods differ only in which optional arguments they pass to connect. connect takes the mode
 * from Settings.networkMode and retries once in the other mode when a non-positive mode fails. It
 * also reopens once when the first reply is WML, and follows one redirect. A non-positive mode
 * that worked is written back to Settings.networkMode, and checkWapPage is cleared once connect
 * returns, so later calls skip the WML check.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil {
    // While set, a WML response is taken as a gateway page and the request is sent once more.
    private static boolean checkWapPage = true;

    private HttpUtil() {
    }

    /**
     * Used for requests with a body: postBuf is written as the request body, contentType and
     * length become headers, and no Range header is sent.
     */
    public static HttpConnection openConnection(String httpUrl, String hostUrl, String method, String postBuf, String contentType, String length) throws IOException {
        return connect(httpUrl, hostUrl, method, null, postBuf, contentType, length);
    }

    /**
     * The range string is sent unchanged as the Range header so a caller can ask for part of a
     * resource; no body is written.
     */
    public static HttpConnection openConnectionRanged(String httpUrl, String hostUrl, String method, String range) throws IOException {
        return connect(httpUrl, hostUrl, method, range, null, null, null);
    }

    /**
     * With method null no request method is set, so the connection keeps HttpConnection's default
     * of GET.
     */
    public static HttpConnection openSimpleConnection(String httpUrl, String hostUrl) throws IOException {
        return connect(httpUrl, hostUrl, null, null, null, null, null);
    }

    /**
     * Returns an open connection that the caller must close, or null when the final status is 400
     * or more or a redirect has no Location header. Fallback works in pairs: 0 or -1 fall back to
     * -2, and -2 falls back to -1. With networkMode 0, a failed direct open is retried through the
     * proxy, and a success stores -2 for the next call. Positive modes get no retry and are never
     * overwritten.
     */
    private static HttpConnection connect(String httpUrl, String hostUrl, String method, String range, String postBuf, String contentType, String length) throws IOException {
        String responseType = null;
        // A non-positive mode is not settled yet: on failure the other access mode is tried.
        int mode = Settings.networkMode;
        HttpConnection httpConn = null;
        if (mode <= 0) {
            try {
                httpConn = open(httpUrl, hostUrl, mode, method, range, postBuf, contentType, length);
                if (checkWapPage) {
                    // Reading a header makes the connection send the request and read the reply,
                    // so a failure while sending also lands in the catch and triggers the retry.
                    responseType = httpConn.getHeaderField("Content-Type");
                }
            } catch (Exception e) {
                Logger.log(new StringBuffer().append("getHttpConnection1:").append(e.getMessage()).toString(), false);
                // The failed connection is closed so it is not left open when the retry replaces
                // it.
                if (httpConn != null) {
                    httpConn.close();
                }
                mode = mode == -2 ? -1 : -2;
                httpConn = open(httpUrl, hostUrl, mode, method, range, postBuf, contentType, length);
                if (checkWapPage) {
                    responseType = httpConn.getHeaderField("Content-Type");
                }
            }
        } else {
            httpConn = open(httpUrl, hostUrl, mode, method, range, postBuf, contentType, length);
            if (checkWapPage) {
                responseType = httpConn.getHeaderField("Content-Type");
            }
        }
        // A WML content type is taken as the gateway's own page, and the request is sent again
        // with the same mode; the flag is cleared first, so this reopen can happen only once.
        if (checkWapPage && responseType != null && responseType.indexOf("text/vnd.wap.wml") != -1) {
            checkWapPage = false;
            httpConn.close();
            httpConn = open(httpUrl, hostUrl, mode, method, range, postBuf, contentType, length);
        }
        int responseCode;
        // Codes 307, 302 and 301 go to the redirect branch; any other code below 400, such as 200
        // or 206, falls through and the connection is returned as it is.
        if ((responseCode = httpConn.getResponseCode()) != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM) {
            if (responseCode >= 400) {
                // Remember the access mode that was used
                if (Settings.networkMode <= 0 && Settings.networkMode != mode) {
                    Settings.networkMode = mode;
                }
                checkWapPage = false;
                // The caller gets no connection to close, so it is closed here.
                httpConn.close();
                return null;
            }
        } else {
            String location = httpConn.getHeaderField("Location");
            httpConn.close();
            httpConn = null;
            if (location != null) {
                String target;
                if (location.toLowerCase().startsWith("http://")) {
                    int slashIndex;
                    if ((slashIndex = (target = location.substring(7)).indexOf('/')) >= 0) {
                        hostUrl = target.substring(0, slashIndex);
                        target = target.substring(slashIndex + 1);
                    }
                } else {
                    int slashIndex;
                    // A relative Location replaces the last path segment: httpUrl "lrc/search?q=1"
                    // with Location "down?id=2" gives "lrc/down?id=2".
                    if ((slashIndex = httpUrl.lastIndexOf('/')) >= 0) {
                        httpUrl = httpUrl.substring(0, slashIndex + 1);
                    }
                    target = new StringBuffer().append(httpUrl).append(location).toString();
                }
                // One hop is followed: the new connection is returned whatever its own status.
                HttpConnection redirectConn = open(target, hostUrl, mode, method, range, postBuf, contentType, length);
                if (Settings.networkMode <= 0 && Settings.networkMode != mode) {
                    Settings.networkMode = mode;
                }
                checkWapPage = false;
                return redirectConn;
            }
        }
        if (Settings.networkMode <= 0 && Settings.networkMode != mode) {
            Settings.networkMode = mode;
        }
        checkWapPage = false;
        return httpConn;
    }

    private static HttpConnection open(String httpUrl, String hostUrl, int mode, String method, String range, String postBuf, String contentType, String length) throws IOException {
        HttpConnection httpConn = null;
        int abs;
        // Modes 0, 1 and -1 connect straight to hostUrl, and modes 2 and -2 go through the proxy.
        // POST opens READ_WRITE so a body can be written, and other methods open READ. The third
        // argument asks for timeout exceptions.
        if ((abs = Math.abs(mode)) <= 1) {
            if (method != null && method.equals("POST")) {
                httpConn = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(hostUrl).append("/").append(httpUrl).toString(), Connector.READ_WRITE, true);
            } else {
                httpConn = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(hostUrl).append("/").append(httpUrl).toString(), Connector.READ, true);
            }
        } else if (abs == 2) {
            // Through the gateway proxy, naming the real host in a header
            if (method != null && method.equals("POST")) {
                httpConn = (HttpConnection) Connector.open(new StringBuffer().append("http://10.0.0.172:80/").append(httpUrl).toString(), Connector.READ_WRITE, true);
            } else {
                httpConn = (HttpConnection) Connector.open(new StringBuffer().append("http://10.0.0.172:80/").append(httpUrl).toString(), Connector.READ, true);
            }
            httpConn.setRequestProperty("X-Online-Host", hostUrl);
            httpConn.setRequestProperty("Accept", "*/*");
        }
        // Method and headers are set before the body is written, because HttpConnection accepts
        // request properties only while the request is still being set up.
        if (method != null) {
            httpConn.setRequestMethod(method);
        }
        if (range != null) {
            httpConn.setRequestProperty("Range", range);
        }
        if (contentType != null) {
            httpConn.setRequestProperty("Content-Type", contentType);
        }
        if (contentType != null) {
            httpConn.setRequestProperty("Content-Length", length);
        }
        if (postBuf != null) {
            // writeUTF puts a two-byte length before the modified UTF-8 text, so the body carries
            // that prefix.
            httpConn.openDataOutputStream().writeUTF(postBuf);
        }
        return httpConn;
    }
}
