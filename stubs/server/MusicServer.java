/*
 * Stand-in for the music service's servers (lyrics, catalogue, downloads, recommendations, update
 * check, feedback, reports and statistics). Plain Java SE on the JDK's HTTP server. It listens on
 * 127.0.0.1 and is reached by the MIDlet through the JVM's http.proxyHost/http.proxyPort, so it
 * answers on the request path alone, whatever host the client names.
 *
 * Its data folder holds audio files and .lrc files; version.txt (first line the newest version,
 * second line the update URL) drives the update check. What it records goes to files in the same
 * folder: uids.txt, reports.txt, feedback.txt, stats.txt, media.txt (each media request: file name and Range).
 * server.mediaDelay (ms, default 0) slows media answers down after each 8 KB, so a download can be paused midway.
 *
 * Settings (system properties): server.port (default 8765), server.data (default
 * target/server-data), server.midlet (the MIDlet class, whose lower-cased name prefixes some XML
 * element names), fee.numbers (the premium SMS numbers, shared with the SMS stand-in).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MusicServer implements HttpHandler {

    /** The premium SMS numbers, when the fee.numbers setting is not given. */
    public static final String FEE_NUMBERS = "10669001";

    /** Rows the server sends per catalogue request; the client asks for the next block by number. */
    static final int BLOCK = 15;

    /** Rows a search list shows per screen page on the client. */
    static final int SCREEN_ROWS = 5;

    private static final String[] AUDIO = { ".mp3", ".wav", ".aac", ".amr", ".wma", ".mid" };

    private final File data;

    private final String elementPrefix;

    private HttpServer http;

    public MusicServer(File data, String midletClass) {
        this.data = data;
        this.elementPrefix = midletClass.toLowerCase();
    }

    public static String feeNumbers() {
        return System.getProperty("fee.numbers", FEE_NUMBERS);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("server.port", "8765"));
        File data = new File(System.getProperty("server.data", "target/server-data"));
        new MusicServer(data, System.getProperty("server.midlet", "TTPod")).start(port);
        System.out.println("server stand-in on 127.0.0.1:" + port + ", data " + data.getAbsolutePath());
    }

    public void start(int port) throws IOException {
        data.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            if (ex.getRequestHeaders().getFirst("X-Online-Host") != null) {
                host = ex.getRequestHeaders().getFirst("X-Online-Host");
            }
            Map<String, String> q = query(uri.getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/media/")) {
                media(ex, new File(data, decode(name)));
            } else if (path.startsWith("/yyc/stat/")) {
                record("stats.txt", path.substring(10) + "?" + uri.getRawQuery());
                send(ex, 200, "text/plain", new byte[0]);
            } else if (name.equals("uid")) {
                String uid = "U" + Long.toHexString(System.nanoTime());
                record("uids.txt", uid + " " + q.get("mid"));
                xml(ex, "<uid_list uuid=\"" + uid + "\"/>");
            } else if (name.equals("search")) {
                searchLyrics(ex, q);
            } else if (name.equals("down")) {
                // The client's request code (two TEA-scrambled ints as 16 hex digits) is required.
                File lrc = q.get("code") == null || !q.get("code").matches("[0-9a-f]{16}") ? null : lyricById(q.get("lrcid"));
                if (lrc == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "text/plain; charset=utf-8", read(lrc));
                }
            } else if (name.equals("report") || name.equals("picreport")) {
                record("reports.txt", name + "?" + uri.getRawQuery());
                String root = name.equals("report") ? "lrc_report" : "pic_report";
                xml(ex, "<" + root + "><report result=\"Thank you for the report\"/></" + root + ">");
            } else if (name.equals("u")) {
                update(ex, q);
            } else if (name.equals("go.do")) {
                ex.getResponseHeaders().set("Location", "http://" + host + "/Recomment/list_" + recommendVersion() + ".gz");
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/Recomment/list_")) {
                send(ex, 200, "application/octet-stream", recommendations(host));
            } else if (name.equals("searchplay")) {
                // A recommendation search option: the first song whose name holds the keyword.
                File hit = null;
                for (File f : audioFiles()) {
                    if (hit == null && lower(f.getName()).contains(lower(q.get("q")))) {
                        hit = f;
                    }
                }
                media(ex, hit != null ? hit : new File(data, "-"));
            } else if (name.equals("m.do")) {
                byte[] body = readAll(ex.getRequestBody());
                // The client writes the form with writeUTF: a two-byte length, then the text.
                record("feedback.txt", new String(body, 2, Math.max(0, body.length - 2), "UTF-8"));
                send(ex, 200, "text/plain", new byte[0]);
            } else if (name.startsWith("client-data!essearch.action")) {
                search(ex, host, q);
            } else if (name.equals("info")) {
                info(ex, host, q.get("file"));
            } else if (name.equals("sources")) {
                sources(ex, host, q.get("file"));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void searchLyrics(HttpExchange ex, Map<String, String> q) throws IOException {
        String title = lower(q.get("title"));
        String artist = lower(q.get("artist"));
        String file = lower(q.get("filename"));
        StringBuilder sb = new StringBuilder("<lrc_list>");
        for (File lrc : files(".lrc")) {
            String[] titleArtist = lyricTitleArtist(lrc);
            String stem = lower(stem(lrc.getName()));
            boolean hit = title.length() > 0 && lower(titleArtist[0]).equals(title)
                    && (artist.length() == 0 || lower(titleArtist[1]).equals(artist));
            hit |= file.length() > 0 && stem.equals(file);
            if (hit) {
                sb.append("<lrc title=\"").append(attr(titleArtist[0])).append("\" artist=\"").append(attr(titleArtist[1]))
                        .append("\" lrcID=\"").append(id(lrc.getName())).append("\"/>");
            }
        }
        xml(ex, sb.append("</lrc_list>").toString());
    }

    private void update(HttpExchange ex, Map<String, String> q) throws IOException {
        File f = new File(data, "version.txt");
        String root = elementPrefix + "_update";
        if (!f.isFile()) {
            xml(ex, "<" + root + "/>");
            return;
        }
        String[] lines = new String(read(f), "UTF-8").trim().split("\\r?\\n");
        String client = q.get("v") == null ? "" : q.get("v");
        boolean newer = compareVersions(lines[0].trim(), client.startsWith("v") ? client.substring(1) : client) > 0;
        xml(ex, "<" + root + " needupdate=\"" + (newer ? 1 : 0) + "\"><updateurl url=\""
                + attr(lines.length > 1 ? lines[1].trim() : "") + "\"/></" + root + ">");
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    /** The version of the recommendation list: it changes whenever the audio files change. */
    private String recommendVersion() {
        long h = 17;
        for (File f : audioFiles()) {
            h = h * 31 + f.getName().hashCode() + f.length();
        }
        return Long.toString(h & 0xffffffL);
    }

    /** The gzip-compressed recommendation list: XML, then the 12-byte trailer that unscrambles it. */
    private byte[] recommendations(String host) throws IOException {
        StringBuilder sb = new StringBuilder("<").append(elementPrefix).append("_tj_list>");
        sb.append("<").append(elementPrefix).append("_tjversion value=\"").append(recommendVersion()).append("\"/>");
        sb.append("<search value=\"Search\"><item name=\"Play a song by name\" url=\"http://").append(host)
                .append("/yyc/searchplay?q=\" type=\"search\"/></search>");
        sb.append("<").append(elementPrefix).append("_type value=\"Songs\">");
        for (File f : audioFiles()) {
            sb.append("<").append(elementPrefix).append("_tj name=\"").append(attr(stem(f.getName())))
                    .append("\" intro=\"\" send=\"\" url=\"http://").append(host).append("/yyc/info?file=")
                    .append(enc(f.getName())).append("\" type=\"loadinfo\"/>");
            sb.append("<item name=\"Play ").append(attr(stem(f.getName()))).append("\" url=\"http://").append(host)
                    .append("/media/").append(enc(f.getName())).append("?p=1\" type=\"play\"/>");
        }
        sb.append("</").append(elementPrefix).append("_type></").append(elementPrefix).append("_tj_list>");
        byte[] xml = sb.toString().getBytes("UTF-8");
        int keyMask = 0xe4;
        byte[] key = { 0x13, 0x57, (byte) 0x9b, (byte) 0xdf };
        byte[] payload = Arrays.copyOf(xml, xml.length + 12);
        for (int i = 0; i < xml.length; i++) {
            payload[i] ^= key[(keyMask >> (2 * (i % 4))) & 3];
        }
        int t = xml.length;
        payload[t] = '!';
        payload[t + 1] = (byte) keyMask;
        payload[t + 4] = (byte) (xml.length >> 24);
        payload[t + 5] = (byte) (xml.length >> 16);
        payload[t + 6] = (byte) (xml.length >> 8);
        payload[t + 7] = (byte) xml.length;
        System.arraycopy(key, 0, payload, t + 8, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(payload);
        gz.close();
        return out.toByteArray();
    }

    /** A keyword search: blocks of 15 rows, each leading to the song's info list. */
    private void search(HttpExchange ex, String host, Map<String, String> q) throws IOException {
        String keyword = lower(q.get("q"));
        int block = q.get("page") == null ? 1 : Math.max(1, number(q.get("page")));
        List<File> hits = new ArrayList<File>();
        for (File f : audioFiles()) {
            if (lower(f.getName()).contains(keyword)) {
                hits.add(f);
            }
        }
        int pages = Math.max(1, (hits.size() + SCREEN_ROWS - 1) / SCREEN_ROWS);
        StringBuilder sb = new StringBuilder("<list pagecount=\"").append(pages).append("\" sourcetag=\"http://")
                .append(host).append("/yyc/client-data!essearch.action?q=").append(attr(enc(keyword)))
                .append("&amp;page=\"").append(fees()).append(">");
        sb.append("<page name=\"searchlist\" title=\"").append(attr("Results for " + keyword)).append("\">");
        for (int i = (block - 1) * BLOCK; i < Math.min(hits.size(), block * BLOCK); i++) {
            File f = hits.get(i);
            row(sb, "loadxml", stem(f.getName()), "http://" + host + "/yyc/info?file=" + enc(f.getName()), "", true);
        }
        xml(ex, sb.append("</page></list>").toString());
    }

    /** One song: its info rows, then play, free download and paid download rows. */
    private void info(HttpExchange ex, String host, String file) throws IOException {
        File f = file == null ? null : new File(data, file);
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String stem = stem(f.getName());
        int dash = stem.indexOf(" - ");
        String artist = dash > 0 ? stem.substring(0, dash) : "";
        String title = dash > 0 ? stem.substring(dash + 3) : stem;
        String media = "http://" + host + "/media/" + enc(f.getName());
        StringBuilder sb = new StringBuilder("<list pagecount=\"1\" channel=\"").append(id(f.getName()))
                .append("\" tracktitle=\"").append(attr(stem)).append("\"").append(fees()).append(">");
        sb.append("<page name=\"musicinfo\" title=\"Song\">");
        row(sb, "", "Title:" + title, "", "", true);
        row(sb, "", "Artist:" + artist, "", "", true);
        sb.append("</page><page name=\"freedownload\" title=\"Listen and download\">");
        row(sb, "common", "Play", media, "", true);
        row(sb, "openxml", "Free download", "http://" + host + "/yyc/sources?file=" + enc(f.getName()), "", true);
        row(sb, "zldown", "High quality download", media, "", true);
        xml(ex, sb.append("</page></list>").toString());
    }

    /** The download sources of one song: the regular rows are the choices. */
    private void sources(HttpExchange ex, String host, String file) throws IOException {
        File f = file == null ? null : new File(data, file);
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        StringBuilder sb = new StringBuilder("<list channel=\"").append(id(f.getName()))
                .append("\" referrer=\"Choose a download source\"><page name=\"sources\">");
        row(sb, "common", "Local server (" + (f.length() / 1024) + "K)", "http://" + host + "/media/" + enc(f.getName()),
                "http://" + host + "/yyc/info?file=" + enc(f.getName()), true);
        row(sb, "", "1 source found", "", "", false);
        xml(ex, sb.append("</page></list>").toString());
    }

    private String fees() {
        String number = feeNumbers().split("[ ;]")[0];
        return " smsfee=\"smsfee('This download costs 2 yuan by SMS'," + number + ",DL,'200')\"";
    }

    private static void row(StringBuilder sb, String key, String text, String url1, String url2, boolean regular) {
        sb.append("<row key=\"").append(attr(key)).append("\" text=\"").append(attr(text)).append("\" url1=\"")
                .append(attr(url1)).append("\" url2=\"").append(attr(url2)).append("\" regular=\"").append(regular)
                .append("\"/>");
    }

    /** Raw audio bytes, with Range support. */
    private void media(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long length = f.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.length() == 0 ? 0 : Math.min(Long.parseLong(start), length);
        }
        record("media.txt", f.getName() + " " + (range == null ? "-" : range));
        ex.getResponseHeaders().set("Content-Type", type(f.getName()));
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, length - from == 0 ? -1 : length - from);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        OutputStream out = ex.getResponseBody();
        try {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                pause(Integer.getInteger("server.mediaDelay", 0));
            }
        } catch (IOException e) {
            // the client stopped reading (a paused download)
        } finally {
            in.close();
            out.close();
        }
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream";
    }

    private List<File> files(String ext) {
        List<File> list = new ArrayList<File>();
        File[] all = data.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(ext)) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    private List<File> audioFiles() {
        List<File> list = new ArrayList<File>();
        for (String ext : AUDIO) {
            list.addAll(files(ext));
        }
        return list;
    }

    private File lyricById(String id) {
        for (File lrc : files(".lrc")) {
            if (String.valueOf(id(lrc.getName())).equals(id)) {
                return lrc;
            }
        }
        return null;
    }

    /** The [ti:] and [ar:] tags of a lyric file, else "Artist - Title" from its name. */
    private static String[] lyricTitleArtist(File lrc) throws IOException {
        String stem = stem(lrc.getName());
        int dash = stem.indexOf(" - ");
        String[] titleArtist = { dash > 0 ? stem.substring(dash + 3) : stem, dash > 0 ? stem.substring(0, dash) : "" };
        for (String line : new String(read(lrc), "UTF-8").split("\\r?\\n")) {
            if (line.startsWith("[ti:") && line.endsWith("]")) {
                titleArtist[0] = line.substring(4, line.length() - 1).trim();
            } else if (line.startsWith("[ar:") && line.endsWith("]")) {
                titleArtist[1] = line.substring(4, line.length() - 1).trim();
            }
        }
        return titleArtist;
    }

    /** A stable numeric id for a file of the data folder. */
    static int id(String name) {
        return (name.hashCode() & 0x7fffffff) % 100000000 + 1;
    }

    private synchronized void record(String file, String line) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(data, file), true);
        try {
            out.write((line + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static String stem(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
