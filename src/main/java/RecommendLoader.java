import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads the recommendation list to data/Recomm.dat and parses the cached copy. status is 0
 * idle, 1 loading, 2 done, -1 failed.
 */
public final class RecommendLoader extends Thread {
    public static TagNode current = null;
    public static int status = 0;
    private int savedMode;

    public RecommendLoader() {
        this.savedMode = 0;
    }

    public final void run() {
        // Loads only when appFlag sorts before "4000" as a string.
        if ("4000".compareTo(TTPod.appFlag) > 0) {
            this.load(false);
        }
    }

    public final void load(final boolean reload) {
        // Only one load runs at a time. A second caller waits on the running one instead.
        if (RecommendLoader.status != 1) {
            RecommendLoader.status = 1;
            this.savedMode = Settings.networkMode;
            final StringBuffer sb = new StringBuffer();
            final String urlEncode = TextUtils.intsToString(EncodedData.encodedBlobA);
            sb.append("Recomment/go.do?ggv=");
            // Sending the cached version lets the server know what is held. A reload omits it.
            if (!reload && Settings.recommendVersion != null) {
                sb.append(TextUtils.urlEncode(Settings.recommendVersion));
            }
            sb.append(TTPod.buildUserQuery());
            HttpConnection connection = null;
            InputStream stream = null;
            AppCore.getInstance().setBusy(true, true);
            try {
                connection = HttpUtil.openSimpleConnection(sb.toString(), urlEncode);
                try {
                    final String file;
                    if ((file = connection.getFile()) != null) {
                        // The version is the file-name part between the last '_' and the last '.'.
                        // For example, "list_123.gz" gives "123".
                        int lastIndex = file.lastIndexOf(95) + 1;
                        int n;
                        if ((n = file.lastIndexOf(46)) < 0) {
                            n = file.length();
                        }
                        if (lastIndex < 0 || lastIndex > n) {
                            lastIndex = 0;
                        }
                        Settings.recommendVersion = file.substring(lastIndex, n);
                    }
                }
                catch (Exception ex) {
                    Logger.log("YYC Download getFile Exception:" + ex.getMessage(), false);
                }
                try {
                    stream = connection.openInputStream();
                    final GzipInputStream gzip = new GzipInputStream(stream, 1, false);
                    final byte[] array = new byte[16384];
                    int read;
                    // The file is rewritten only if the first read returns more than 40 bytes, so
                    // a short reply leaves the old cache in place and still sets status 2.
                    if ((read = gzip.read(array)) > 40) {
                        FileConnection downloadTask;
                        if ((downloadTask = (FileConnection)Connector.open(Settings.rootPath + "data/" + "Recomm.dat")).exists()) {
                            downloadTask.delete();
                        }
                        downloadTask.create();
                        final OutputStream openOutputStream = downloadTask.openOutputStream();
                        do {
                            openOutputStream.write(array, 0, read);
                        } while ((read = gzip.read(array)) > 0);
                        openOutputStream.close();
                        downloadTask.close();
                        String s = StringTable.strings[289];
                        int n3;
                        if ((n3 = Settings.keyCodes[19]) != 0 && n3 >> 8 != 0) {
                            s = s + "," + StringTable.strings[290] + KeyItem.keyLabel(n3, true);
                        }
                        AppCore.getInstance().showMessage(s);
                        // Clears the parsed copy so the next read picks up the new file.
                        RecommendLoader.current = null;
                    }
                    RecommendLoader.status = 2;
                    if (reload) {
                        Settings.networkMode = this.savedMode;
                    }
                }
                catch (Exception ex3) {
                    // A failed read or write ends the load, so a later load runs again.
                    RecommendLoader.status = -1;
                }
                finally {
                    // If openInputStream threw, stream is null here. The NullPointerException then
                    // reaches the outer catch and sets status -1.
                    stream.close();
                }
            }
            catch (Exception ex6) {
                RecommendLoader.status = -1;
            }
            finally {
                try {
                    connection.close();
                }
                catch (Exception ex2) {}
            }
            AppCore.getInstance().setBusy(false, true);
        }
        else {
            // another load is running: wait for it, at most five seconds
            int timeCounter = 5000;
            while (RecommendLoader.status == 1) {
                try {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ex8) {
                    ex8.printStackTrace();
                }
                // Gives up after 25 sleeps of 200 ms, about 5 seconds, even if the other load is
                // still running.
                if ((timeCounter -= 200) <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns null when less than 100 KiB is free after a collection, when decryption fails, or on
     * any error.
     */
    public static TagNode readCached() {
        try {
            System.gc();
            if (Runtime.getRuntime().freeMemory() < 102400L) {
                return null;
            }
            Logger.log("loadTTRecomm:" + Settings.rootPath + "data/" + "Recomm.dat", false);
            InputStream in;
            int available = (in = Connector.openInputStream(Settings.rootPath + "data/" + "Recomm.dat")).available();
            FileConnection connection = null;
            // Some streams report 0 available, or less than the file holds, so the file size is used instead.
            if (available < (connection = (FileConnection)Connector.open(Settings.rootPath + "data/" + "Recomm.dat")).fileSize()) {
                in.close();
                available = (int) connection.fileSize();
                in = connection.openInputStream();
            }
            final byte[] array = new byte[available];
            // One read may return less than asked, so reads go on until the array is full.
            int offset = 0;
            int read;
            while (offset < available && (read = in.read(array, offset, available - offset)) > 0) {
                offset += read;
            }
            in.close();
            if (connection != null) {
                connection.close();
            }
            if (!TextUtils.decryptInPlace(array)) {
                return null;
            }
            final BufferedInput bufferedInput = new BufferedInput(new ByteArrayInputStream(array), 3);
            final TagNode tagNode = new TagNode();
            TagNode tagNode2 = null;
            Vector vector = new Vector();
            Vector vector2 = null;
            try {
                final KXmlParser xmlParser;
                (xmlParser = new KXmlParser()).setInput(bufferedInput);
                xmlParser.nextTag();
                // The root element must be ttpod_tj_list, or parsing fails into the outer catch.
                xmlParser.require(2, null, "ttpod_tj_list");
                for (int eventType = xmlParser.getEventType(); eventType != 1; eventType = xmlParser.next()) {
                    if (eventType == 2) {
                        final String b = xmlParser.getName();
                        if ("ttpod_tjversion".equals(b)) {
                            tagNode.value = xmlParser.getAttributeValue(null, "value");
                            if (Settings.recommendVersion == null || !Settings.recommendVersion.equals(tagNode.value)) {
                                Settings.recommendVersion = tagNode.value;
                            }
                        }
                        else if (!"ttpod_type".equals(b) && !"search".equals(b)) {
                            // Items are collected only inside a ttpod_type or search group; any
                            // before the first group are dropped.
                            if (("ttpod_tj".equals(b) || "item".equals(b)) && vector2 != null) {
                                final TagNode element = new TagNode();
                                if ("ttpod_tj".equals(b)) {
                                    element.name = xmlParser.getAttributeValue(null, "name");
                                    element.value = xmlParser.getAttributeValue(null, "intro");
                                    xmlParser.getAttributeValue(null, "send");
                                    element.label = xmlParser.getAttributeValue(null, "url");
                                    element.style = xmlParser.getAttributeValue(null, "type");
                                }
                                else {
                                    element.name = xmlParser.getAttributeValue(null, "name");
                                    element.label = xmlParser.getAttributeValue(null, "url");
                                    element.style = xmlParser.getAttributeValue(null, "type");
                                }
                                vector2.addElement(element);
                            }
                        }
                        else {
                            (tagNode2 = new TagNode()).value = xmlParser.getAttributeValue(null, "value");
                            if ("search".equals(b)) {
                                tagNode2.style = "search";
                            }
                            vector2 = new Vector();
                        }
                    }
                    else if (eventType == 3) {
                        final String b2 = xmlParser.getName();
                        // A group is kept only when its closing tag is seen. A parse error loses
                        // the open group but keeps the earlier ones.
                        if (("ttpod_type".equals(b2) || "search".equals(b2)) && tagNode2 != null && vector2 != null) {
                            tagNode2.children = new TagNode[vector2.size()];
                            vector2.copyInto(tagNode2.children);
                            vector.addElement(tagNode2);
                        }
                    }
                }
            }
            catch (XmlPullParserException ex5) {}
            bufferedInput.close();
            tagNode.children = new TagNode[vector.size()];
            vector.copyInto(tagNode.children);
            return tagNode;
        }
        catch (Throwable t) {
            Logger.log("RECOMM>" + t.getMessage(), false);
            return null;
        }
    }

    public static void fetch(final String s, final String s2) {
        new HttpFetchThread(s2, s).start();
    }
}
