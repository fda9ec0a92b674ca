import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 11: the recommendation lists of the online window. RecommendLoader fetches the gzip list from
 * the server and caches data/Recomm.dat; FetchThread (or DownloadThread2 when nothing is cached)
 * reads it back into the groups PlaylistScreen shows; a group's "loadinfo" item opens its catalogue list.
 */
public class RecommendTest {

    static PlaylistScreen online() {
        return find(AppCore.getInstance().getCurrentView());
    }

    private static PlaylistScreen find(UiComponent c) {
        if (c instanceof PlaylistScreen) {
            return (PlaylistScreen) c;
        }
        // Depth first, returning the first PlaylistScreen found. A component that is not a
        // ViewGroup has no children, and the null Enumeration ends the loop.
        for (Enumeration e = c instanceof ViewGroup ? ((ViewGroup) c).getChildren() : null; e != null && e.hasMoreElements();) {
            PlaylistScreen p = find((UiComponent) e.nextElement());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    static String rows() {
        StringBuffer sb = new StringBuffer();
        PlaylistScreen list = online();
        for (int i = 0; list != null && i < list.getItemCount(); i++) {
            // Rows are joined with '|' and no trailing separator, the form that waitRows()
            // compares, e.g. "Back|Artist C - Third Song|...".
            sb.append(i == 0 ? "" : "|").append(list.getItem(i).getText());
        }
        return sb.toString();
    }

    static void waitRows(final String rows) throws Exception {
        Emulator.waitUntil(rows + " shown", new Emulator.Check() {
            public boolean ok() {
                return rows().equals(rows);
            }
        });
        Emulator.idle();
    }

    /** The online window from the MAIN menu (Windows > MusicWin). */
    static void openOnlineWindow() throws Exception {
        Emulator.menu(0, 9);
        Emulator.idle();
    }

    /** Waits for the loader to finish, then closes its "list updated" message (and any earlier one) with OK. */
    static void listUpdated() throws Exception {
        Emulator.waitUntil("the list is loaded", new Emulator.Check() {
            public boolean ok() {
                // Status 2 is what a finished load leaves, and -1 a failed one. The message popup
                // must also be up before it is closed.
                return RecommendLoader.status == 2 && AppCore.getInstance().getActivePopup() instanceof ChoiceDialog;
            }
        });
        // At most three popups are closed. Each must carry no description, so a question dialog
        // left open fails here rather than being answered.
        for (int i = 0; i < 3 && AppCore.getInstance().getActivePopup() != null; i++) {
            Assert.assertNull(((ChoiceDialog) AppCore.getInstance().getActivePopup()).getDescription());
            Emulator.key(-6);
        }
        Assert.assertNull(AppCore.getInstance().getActivePopup());
    }

    /** Waits for a Player other than the given one to start, and answers it. */
    static Player plays(final Player before) throws Exception {
        Emulator.waitUntil("the track plays", new Emulator.Check() {
            public boolean ok() {
                Player p = AppCore.getPlayer(AppCore.getInstance());
                // The play state must reach STARTED for a Player other than the given one, so a
                // Player left over from earlier does not count.
                return p != null && p != before && AppCore.getInstance().getPlayState() == Player.STARTED;
            }
        });
        return AppCore.getPlayer(AppCore.getInstance());
    }

    @Test
    public void fetchedListShowsItsGroupsAndAnItemOpens() throws Exception {
        Emulator.start();
        Emulator.writeWav(new File(Emulator.serverData, "Artist C - Third Song.wav"), 3000);
        File cache = new File(Emulator.card, "player/data/Recomm.dat");

        // Nothing cached: FetchThread finds no list and the window asks to download it; OK
        // fetches it from the server (DownloadThread2, RecommendLoader) and shows its groups.
        Assert.assertTrue(cache.delete());
        // The delete must succeed, so the cache existed before the window opened. The window then
        // finds nothing cached.
        openOnlineWindow();
        ChoiceDialog ask = (ChoiceDialog) AppCore.getInstance().getActivePopup();
        Assert.assertEquals("DL", ask.getDescription());
        Emulator.key(-6);
        waitRows("Enter keywords|Search|Songs");
        listUpdated();
        Assert.assertTrue(cache.length() > 40);
        // The version read from the fetched list is the message here, so a failure shows what was
        // read.
        Assert.assertTrue(Settings.recommendVersion, Settings.recommendVersion.matches("[0-9]+"));

        // The search group's option plays what the server finds for the keyword.
        Emulator.key(-2);
        // Down once (-2), then select (-5), opens the search group's keyword form.
        Emulator.key(-5);
        Form form = (Form) Emulator.current();
        ((TextField) form.get(0)).setString("third");
        Assert.assertTrue(Emulator.choose(StringTable.strings[1]));
        final File media = new File(Emulator.serverData, "media.txt");
        Emulator.waitUntil("the song is fetched to play", new Emulator.Check() {
            public boolean ok() throws Exception {
                // media.txt on the server side starts with the fetched file's name once the song
                // has been requested.
                return media.isFile() && new String(Files.readAllBytes(media.toPath()), "UTF-8").startsWith("Artist C - Third Song.wav");
            }
        });
        Assert.assertSame(Display2.getInstance(), Emulator.current());
        Player first = plays(null);

        Emulator.key(-2);
        Emulator.key(-5);
        waitRows("Back|Artist C - Third Song|Play Artist C - Third Song");
        // The group's Play row: its URL's query ("?p=1&ggv=...") follows the ".wav".
        Emulator.key(-2);
        // The temp file must be named from the path up to ".wav", not from the whole URL with its
        // query.
        Emulator.key(-5);
        plays(first);
        Assert.assertTrue("the temp file's name has no query", new File(Emulator.card, "player/data/_MEDIA_TEMP_OUTPUT.wav").isFile());
        // Up at most five rows to the "loadinfo" item, so a missing item fails the assertion below
        // instead of looping.
        for (int i = 0; i < 5 && !"loadinfo".equals(online().getSelectedItem().getType()); i++) {
            Emulator.key(-1);
        }
        Assert.assertEquals("loadinfo", online().getSelectedItem().getType());
        Emulator.key(-5);
        Emulator.waitUntil("the song's catalogue list", new Emulator.Check() {
            public boolean ok() {
                return rows().indexOf("Title:Third Song") >= 0;
            }
        });

        // A list that can't be written (a folder where the cache goes) ends the load as failed, and
        // the next load fetches it again.
        Assert.assertTrue(cache.delete());
        // Making the cache a non-empty folder stops the list from being written there.
        Assert.assertTrue(new File(cache, "keep").mkdirs());
        new RecommendLoader().load(true);
        Assert.assertEquals(-1, RecommendLoader.status);
        // The folder's child goes first, since File.delete does not remove a non-empty directory.
        Assert.assertTrue(new File(cache, "keep").delete() && cache.delete());
        new RecommendLoader().load(true);
        listUpdated();
        Assert.assertTrue(cache.length() > 40);
    }

    /** GzipInputStream inflates what a gzip writer makes: stored, fixed and dynamic blocks, a named header, long matches. */
    @Test
    public void gzipInputStreamInflatesEveryBlockKind() throws Exception {
        // A fixed seed makes the data, and so every compressed stream, the same on each run.
        Random random = new Random(7);
        byte[] text = new byte[200000];
        for (int i = 0; i < text.length; i++) {
            // 1500-byte runs of the 16-character "<item name="x"/>" (long repeated matches)
            // alternate with 1500 random letters.
            text[i] = (byte) (i % 3000 < 1500 ? "<item name=\"x\"/>".charAt(i % 16) : 'a' + random.nextInt(26));
        }
        int[] levels = { Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.DEFAULT_COMPRESSION,
                Deflater.HUFFMAN_ONLY };
        for (final int level : levels) {
            // 30 bytes fits in a single small block, and the full 200000 bytes spans many blocks.
            for (int size : new int[] { 30, text.length }) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped) {
                    {
                        // Def is the Deflater a DeflaterOutputStream keeps. Setting it in the
                        // initializer takes effect before the first write.
                        def.setLevel(level);
                        def.setStrategy(level == Deflater.HUFFMAN_ONLY ? Deflater.HUFFMAN_ONLY : Deflater.DEFAULT_STRATEGY);
                    }
                };
                gz.write(text, 0, size);
                gz.close();
                byte[] z = zipped.toByteArray();
                byte[][] headers = { new byte[0], { 'l', 'i', 's', 't', 0 } };
                for (byte[] name : headers) {
                    ByteArrayOutputStream in = new ByteArrayOutputStream();
                    // The name goes right after the 10-byte fixed gzip header.
                    in.write(z, 0, 10);
                    in.write(name);
                    in.write(z, 10, z.length - 10);
                    byte[] all = in.toByteArray();
                    // Byte 3 is the FLG byte: 8 (FNAME) when a name was inserted, otherwise 0. The
                    // trailer's CRC covers only the data, so it stays valid.
                    all[3] = (byte) (name.length > 0 ? 8 : 0);
                    GzipInputStream inflater = new GzipInputStream(new ByteArrayInputStream(all), 1, false);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    // Reading continues until read() returns 0 or -1, and the sum must equal the
                    // first size bytes of the text.
                    for (int n; (n = inflater.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    Assert.assertArrayEquals("level " + level + " size " + size, Arrays.copyOf(text, size), out.toByteArray());
                }
            }
        }
    }

    /** A list cut off inside the header's file name or comment ends instead of hanging. */
    @Test(timeout = 10000)
    public void gzipHeaderCutInsideTheNameOrCommentEnds() throws Exception {
        // 0x08 is FNAME and 0x10 is FCOMMENT. Each header stops after 'l' with no terminating
        // zero, and the timeout fails the test if construction hangs.
        for (int flag = 0x08; flag <= 0x10; flag += 0x08) {
            new GzipInputStream(new ByteArrayInputStream(new byte[] { 0x1f, (byte) 0x8b, 8, (byte) flag, 0, 0, 0, 0, 0, 0, 'l' }), 1, false);
        }
    }
}
