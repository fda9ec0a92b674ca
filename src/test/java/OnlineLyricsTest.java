/*
 * Drives the emulated player through fetching lyrics from a server directory and through sending
 * quality reports. The shared start() builds one temporary home on first use and starts the
 * emulator, so both tests run against the same state whichever runs first. The first test walks
 * three tracks in turn: one server hit that is shown and saved, two hits resolved through a choice
 * list, and no hit at all. The helpers shows and saved wait for the lyric screen's first line and
 * then check the file written to the card.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Assert;
import org.junit.Test;

/** Job 7: lyrics from the server stand-in (one hit, then a choice among several), saved as .lrc; the quality reports. */
public class OnlineLyricsTest {

    /**
     * The null check on Emulator.home lets a later caller reuse the running emulator, and
     * synchronized keeps two callers from building the home at once.
     */
    private static synchronized void start() throws Exception {
        if (Emulator.home == null) {
            File home = Files.createTempDirectory("player-home").toFile();
            File card = new File(home, ".microemulator/filesystem/c");
            Emulator.writeWav(new File(card, "music/Alpha.wav"), 6000);
            Emulator.writeWav(new File(card, "music/Beta.wav"), 8000);
            Emulator.writeWav(new File(card, "music/Gamma.wav"), 30000);
            new File(card, "player/lyric").mkdirs();
            // The server holds one .lrc for Alpha, two for Beta (live and studio) and none for
            // Gamma, which matches the three cases the first test walks through. Alpha's line
            // carries non-ASCII characters encoded as UTF-8, so saved() checks that they survive
            // the rewrite to UTF-16LE.
            Emulator.write(new File(home, "server/Alpha.lrc"), "[ar:Ann]\n[00:00.50]Alpha \u00e9t\u00e9\n".getBytes("UTF-8"));
            Emulator.write(new File(home, "server/Beta live.lrc"), "[ti:Beta]\n[ar:Live Band]\n[00:01.00]Live\n".getBytes("UTF-8"));
            Emulator.write(new File(home, "server/Beta.lrc"), "[ti:Beta]\n[ar:Studio Band]\n[00:01.00]Studio\n".getBytes("UTF-8"));
            Emulator.start(home);
        }
    }

    @Test
    public void aTrackWithoutLyricsGetsThemFromTheServerAndSavesThem() throws Exception {
        start();
        Emulator.menu(1, 15);
        Emulator.menu(0, 13);
        final LyricScreen view = AppCore.getInstance().getLyricsView();
        Emulator.waitUntil("none on the card, online search off: the notice offers it", new Emulator.Check() {
            public boolean ok() {
                return view.getState() == -1 && AppCore.getInstance().getActivePopup() instanceof ChoiceDialog;
            }
        });
        // The check presses OK itself, so waitUntil repeats the key on each poll until
        // Settings.extendedSearch turns true.
        Emulator.waitUntil("OK turns online search on", new Emulator.Check() {
            public boolean ok() throws Exception {
                // OK pressed again while the notice still shows (a key during its slide-in is lost).
                if (!Settings.extendedSearch && AppCore.getInstance().getActivePopup() instanceof ChoiceDialog) {
                    Emulator.key(-5);
                }
                return Settings.extendedSearch;
            }
        });
        shows(view, "Alpha \u00e9t\u00e9");
        // Finding uids.txt in the server data shows a user id was requested before the lyrics were
        // fetched.
        Assert.assertTrue("a user id was asked for", new File(Emulator.serverData, "uids.txt").isFile());
        Assert.assertTrue("the lyric's id is kept", AppCore.getInstance().getCurrentTrack().tags[6].matches("[0-9]+"));
        saved("Alpha.lrc", "Alpha \u00e9t\u00e9");

        // The next track has two hits: the user picks the second.
        Emulator.waitUntil("the choice of lyrics", new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof List;
            }
        });
        final List list = (List) Emulator.current();
        Assert.assertEquals(2, list.size());
        Assert.assertEquals("Beta-Studio Band", list.getString(1));
        // The selection is made on the UI thread, and choose must find a command labelled with
        // string 1 or the assertion fails.
        Emulator.onUi(new Runnable() {
            public void run() {
                list.setSelectedIndex(1, true);
            }
        });
        Assert.assertTrue(Emulator.choose(StringTable.strings[1]));
        shows(view, "Studio");
        // Once the choice is made, the List is gone and the player screen is current again.
        Assert.assertSame(Display2.getInstance(), Emulator.current());
        saved("Beta.lrc", "Studio");

        // None on the server: not found, and the status line says so.
        Emulator.waitUntil("nothing found for the third track", new Emulator.Check() {
            public boolean ok() {
                UiComponent status = (UiComponent) AppCore.getInstance().getCurrentView().getProperty("Status");
                return view.getState() == -1 && StringTable.strings[287].equals(status.getText());
            }
        });
        Assert.assertEquals("Gamma.wav", AppCore.getInstance().getCurrentTrack().tags[1]);
        // With no hit, nothing is written to the lyric folder for Gamma.
        Assert.assertFalse(new File(Emulator.card, "player/lyric/Gamma.lrc").exists());
    }

    @Test
    public void qualityReportsReachTheServer() throws Exception {
        start();
        Track t = new Track();
        t.tags[1] = "Alpha.wav";
        t.tags[2] = "Alpha";
        t.tags[6] = "123";
        t.tags[7] = "77";
        t.tags[8] = "Ann B";
        t.duration = 6;
        // The constructor's "2" and "1" become the two levels, and "Alpha" and "Ann" become ti and
        // ar. The track gives lrcid=123 (tags[6]), title=Alpha (tags[2]), filename and mediatype
        // from tags[1], duration=6, and arpic=77 (tags[7]); tags[3] is unset, so artist= is empty.
        ReportThread report = new ReportThread(t, "2", "1", "Alpha", "Ann");
        report.start();
        // The join waits at most ten seconds, and the file is read after that whether or not the
        // thread has ended.
        report.join(10000);
        String sent = new String(Files.readAllBytes(new File(Emulator.serverData, "reports.txt").toPath()), "UTF-8");
        Assert.assertTrue(sent, sent.startsWith("report?lrcid=123&level=2&ti=Alpha&ar=Ann&title=Alpha&artist=&filename=Alpha.wav&mediatype=wav&duration=6&"));
        Assert.assertTrue(sent, sent.contains("\npicreport?arpic=77&level=1&ar=Ann"));
        // A value cut to the report's limit keeps to it and drops a cut escape whole.
        Assert.assertEquals("Alph", TextUtils.urlEncodeTruncated("Alpha", 4));
        // Encoded, "é" becomes a percent escape at least three characters long, so a cut at 4
        // after "Al" would split it; the whole escape is dropped, leaving "Al".
        Assert.assertEquals("Al", TextUtils.urlEncodeTruncated("Al\u00e9", 4));
    }

    private static void shows(final LyricScreen view, final String line) throws Exception {
        Emulator.waitUntil("the downloaded lyrics show: " + line, new Emulator.Check() {
            public boolean ok() {
                // This waits both for view state 5 and for the first loaded line to equal the
                // expected text.
                return view.getState() == 5 && line.equals(view.lyrics.getLine(0));
            }
        });
    }

    private static void saved(String name, String line) throws Exception {
        byte[] b = Files.readAllBytes(new File(Emulator.card, "player/lyric/" + name).toPath());
        // 0xFF is the first byte of the UTF-16LE byte-order mark FF FE.
        Assert.assertEquals("UTF-16LE mark", 0xFF, b[0] & 0xFF);
        LyricsFile f = new LyricsFile();
        f.load("file:///c/player/lyric/" + name);
        Assert.assertEquals(line, f.getLine(0));
    }
}
