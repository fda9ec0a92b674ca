/*
 * Fetches an online list as XML over HTTP and parses it with kXML into Page objects, each holding
 * MediaItem rows. Attributes on the root list element go straight to the PlaylistScreen. The
 * static state reports loading, success or failure. Another thread may call interrupt, which sets
 * cancelled, stops the parse loop and closes the connection. load's finally block also closes the
 * connection.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * 在线列表加载: 取回目录页面的 XML, 解析为 Page 列表, 并把响应中的值交给列表界面
 */
final class LoadThread2 {

    /** 1 加载中, 2 成功, -1 失败 */
    static int state = 0;

    /** 用户取消 */
    boolean cancelled = false;

    private final PlaylistScreen screen;

    private HttpConnection connection = null;

    private InputStream stream = null;

    LoadThread2(PlaylistScreen screen) {
        this.screen = screen;
    }

    /**
     * Loads an online list. Mode 1 is a list of pages, mode 2 the download sources of "openxml";
     * both give the rows of the first page at index 0.
     */
    final Vector load(String url, int mode) {
        // The state is static, so it is shared by every loader.
        state = 1;
        Vector pages = new Vector();
        try {
            String path = url.substring(url.indexOf("://") + 3);
            String host = path.substring(0, path.indexOf('/'));
            path = path.substring(host.length() + 1) + (path.indexOf('?') >= 0 ? TTPod.buildUserQuery() : "");
            if ((connection = HttpUtil.openSimpleConnection(path, host)) == null) {
                state = -1;
                return null;
            }
            stream = connection.openInputStream();
            KXmlParser parser = new KXmlParser();
            parser.setInput(new BufferedInput(stream, 3));
            parser.nextTag();
            // A root element other than list throws and ends in failure.
            parser.require(XmlPullParser.START_TAG, null, "list");
            if (parser.getAttributeValue(null, "pagecount") != null) {
                // A pagecount that isn't an integer throws and fails the whole load.
                screen.setPageCount(Integer.parseInt(parser.getAttributeValue(null, "pagecount")));
            }
            if (parser.getAttributeValue(null, "sourcetag") != null) {
                screen.setSourceTag(parser.getAttributeValue(null, "sourcetag"));
            }
            if (parser.getAttributeValue(null, "channel") != null) {
                screen.setChannel(parser.getAttributeValue(null, "channel"));
            }
            if (parser.getAttributeValue(null, "smsfee") != null) {
                screen.setSmsFeeText(parser.getAttributeValue(null, "smsfee"));
            }
            if (parser.getAttributeValue(null, "tracktitle") != null) {
                screen.setTrackTitle(parser.getAttributeValue(null, "tracktitle"));
            }
            if (parser.getAttributeValue(null, "referrer") != null) {
                screen.setReferrer(parser.getAttributeValue(null, "referrer"));
            }
            Page page = null;
            // cancelled is checked before each event, so an interrupt stops the parse early.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT && !cancelled; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("page".equals(parser.getName())) {
                    page = new Page(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "icon"));
                    pages.addElement(page);
                } else if ("row".equals(parser.getName()) && page != null) {
                    MediaItem row = new MediaItem(parser.getAttributeValue(null, "text"));
                    if (parser.getAttributeValue(null, "key") != null) {
                        row.setType(parser.getAttributeValue(null, "key"));
                    }
                    row.setArtist(parser.getAttributeValue(null, "url1"));
                    row.setUrl(parser.getAttributeValue(null, "url2"));
                    // 非常规条目 (如来源说明) 以 playing 标记
                    row.setPlaying("false".equals(parser.getAttributeValue(null, "regular")));
                    page.add(row);
                }
            }
            // A cancelled load counts as a failure and returns no pages.
            state = cancelled ? -1 : 2;
            return cancelled ? null : pages;
        } catch (Exception e) {
            state = -1;
            return null;
        } finally {
            // Runs on success, failure and cancel alike, so the connection is never left open by
            // load.
            closeStreams();
        }
    }

    /** 取消加载, 关闭连接 */
    public final void interrupt() {
        cancelled = true;
        // Closing the stream from here can make a blocked read in load throw, which the catch in
        // load turns into failure.
        closeStreams();
    }

    private void closeStreams() {
        try {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        // Close errors are ignored, and the fields are cleared so a second close does nothing.
        stream = null;
        connection = null;
    }
}
