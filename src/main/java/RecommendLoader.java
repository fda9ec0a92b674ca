/*
 * Downloads a gzip-compressed recommendation list over HTTP into a cache file and reads that file
 * back into a tree of TagNode objects. load runs on this thread or is called directly; the shared
 * static status is 1 while a load is in progress, 2 after it ends normally and -1 after a failure,
 * and a second caller waits while it is 1. readCached decrypts the cached bytes and parses the XML
 * into a root node whose children are groups and whose grandchildren are items. The version taken
 * from the server or the file goes into Settings.recommendVersion and is sent with the next
 * request.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RecommendLoader extends Thread {
    /**
     * Set to null by load once a new cache file has been written.
     */
    public static TagNode current = null;
    public static int status = 0;
    /**
     * Settings.networkMode as it was when load began, put back after a successful reload.
     */
    private int savedMode;

    public RecommendLoader() {
        this.savedMode = 0;
    }

    public final void run() {
        // A string comparison, not a numeric one: an appFlag of "3999" and also "10000" sort
        // before "4000" and trigger a load, while "4000" or "5" do not.
        if ("4000".compareTo(TTPod.appFlag) > 0) {
            this.load(false);
        }
    }

    /**
     * A reload leaves the stored version out of the ggv parameter; otherwise the version is
     * URL-encoded into it.
     */
    public final void load(final boolean reload) {
        if (RecommendLoader.status != 1) {
            RecommendLoader.status = 1;
            this.savedMode = Settings.networkMode;
            final StringBuffer sb = new StringBuffer();
            final String host = TextUtils.intsToString(EncodedData.encodedBlobA);
            sb.append("Recomment/go.do?ggv=");
            if (!reload && Settings.recommendVersion != null) {
                sb.append(TextUtils.urlEncode(Settings.recommendVersion));
            }
            sb.append(TTPod.buildUserQuery());
            HttpConnection connection = null;
            InputStream stream = null;
            AppCore.getInstance().setBusy(true, true);
            try {
                connection = HttpUtil.openSimpleConnection(sb.toString(), host);
                try {
                    final String file;
                    if ((file = connection.getFile()) != null) {
                        // The version is the text between the last '_' and the last '.' of the
                        // URL's file part: "/tj/list_25.xml" gives "25". With no '_' the start is
                        // 0, with no '.' the end is the length, and a '_' after the last '.' also
                        // resets the start to 0.
                        int versionStart = file.lastIndexOf('_') + 1;
                        int versionEnd;
                        if ((versionEnd = file.lastIndexOf('.')) < 0) {
                            versionEnd = file.length();
                        }
                        if (versionStart < 0 || versionStart > versionEnd) {
                            versionStart = 0;
                        }
                        Settings.recommendVersion = file.substring(versionStart, versionEnd);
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
                    // The cache is replaced only when the first decompressed read yields more than
                    // 40 bytes; a shorter body leaves the old file in place but still sets status
                    // 2.
                    if ((read = gzip.read(array)) > 40) {
                        FileConnection cacheFile;
                        // Deleting first means the new file holds only the bytes written below.
                        if ((cacheFile = (FileConnection)Connector.open(Settings.rootPath + "data/" + "Recomm.dat")).exists()) {
                            cacheFile.delete();
                        }
                        cacheFile.create();
                        final OutputStream out = cacheFile.openOutputStream();
                        do {
                            out.write(array, 0, read);
                        } while ((read = gzip.read(array)) > 0);
                        out.close();
                        cacheFile.close();
                        String message = StringTable.strings[289];
                        int keyCode;
                        // The notice gets a second part naming a key only when keyCodes[19] is set
                        // and has bits above its low byte; KeyItem.keyLabel supplies the label.
                        if ((keyCode = Settings.keyCodes[19]) != 0 && keyCode >> 8 != 0) {
                            message = message + "," + StringTable.strings[290] + KeyItem.keyLabel(keyCode, true);
                        }
                        AppCore.getInstance().showMessage(message);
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
                    stream.close();
                }
            }
            catch (Exception ex6) {
                // A failure to open the connection, or an exception escaping the inner block, ends
                // here with status -1.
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
            // Polls every 200 ms, so the wait ends after 25 polls or as soon as status leaves 1;
            // this caller returns without loading even if the other load failed.
            while (RecommendLoader.status == 1) {
                try {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ex8) {
                    ex8.printStackTrace();
                }
                if ((timeCounter -= 200) <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns null when less than 100 KB (102400 bytes) is free after a garbage collection, when
     * decryption reports failure, or when anything is thrown, errors such as running out of memory
     * included.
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
            final TagNode listNode = new TagNode();
            TagNode typeNode = null;
            Vector groups = new Vector();
            Vector groupItems = null;
            try {
                final KXmlParser xmlParser;
                (xmlParser = new KXmlParser()).setInput(bufferedInput);
                xmlParser.nextTag();
                // If the root is not ttpod_tj_list, require throws an XmlPullParserException,
                // which the catch below takes, and an empty root node is returned.
                xmlParser.require(XmlPullParser.START_TAG, null, "ttpod_tj_list");
                // A ttpod_type or search start tag opens a group with a fresh item list; ttpod_tj
                // and item tags add items to the current list; other tags, the root included, are
                // skipped. Items before the first group are dropped because groupItems is still
                // null.
                for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        final String tagName = xmlParser.getName();
                        if ("ttpod_tjversion".equals(tagName)) {
                            listNode.value = xmlParser.getAttributeValue(null, "value");
                            // The file's version replaces the stored one, so load sends the
                            // version of the cached data next time.
                            if (Settings.recommendVersion == null || !Settings.recommendVersion.equals(listNode.value)) {
                                Settings.recommendVersion = listNode.value;
                            }
                        }
                        else if (!"ttpod_type".equals(tagName) && !"search".equals(tagName)) {
                            if (("ttpod_tj".equals(tagName) || "item".equals(tagName)) && groupItems != null) {
                                final TagNode element = new TagNode();
                                // ttpod_tj items take name, intro as value, url as label and type
                                // as style; item tags carry no intro, so their value is not set
                                // here.
                                if ("ttpod_tj".equals(tagName)) {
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
                                groupItems.addElement(element);
                            }
                        }
                        else {
                            (typeNode = new TagNode()).value = xmlParser.getAttributeValue(null, "value");
                            if ("search".equals(tagName)) {
                                typeNode.style = "search";
                            }
                            groupItems = new Vector();
                        }
                    }
                    else if (eventType == XmlPullParser.END_TAG) {
                        final String endTagName = xmlParser.getName();
                        // A group is kept only when it closes, with its items copied into children
                        // in document order. An item after a group closes but before the next
                        // opens goes into the old list and is not kept.
                        if (("ttpod_type".equals(endTagName) || "search".equals(endTagName)) && typeNode != null && groupItems != null) {
                            typeNode.children = new TagNode[groupItems.size()];
                            groupItems.copyInto(typeNode.children);
                            groups.addElement(typeNode);
                        }
                    }
                }
            }
            catch (XmlPullParserException ex5) {}
            bufferedInput.close();
            listNode.children = new TagNode[groups.size()];
            groups.copyInto(listNode.children);
            return listNode;
        }
        catch (Throwable t) {
            Logger.log("RECOMM>" + t.getMessage(), false);
            return null;
        }
    }

    public static void fetch(final String host, final String path) {
        // HttpFetchThread takes the path first and the host second.
        new HttpFetchThread(path, host).start();
    }
}
