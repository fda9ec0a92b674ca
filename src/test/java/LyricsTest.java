/*
 * Starts one emulator, shared by the class, on a card with two WAV tracks, a lyric beside the
 * first and one in the player's lyric folder. The first test follows the lyric view through
 * playback, display settings, an offset written back when the track changes, delete, reload on
 * fire, and lookup by tags. The second checks each name and folder LoadThread accepts. The third
 * checks LyricsFile parsing and saving and LineReader's end of stream. Helpers read private fields
 * by reflection and walk menus by key presses.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/** Job 6: local lyrics found for the playing track, shown in step, the LYRC menu, offset and delete. */
public class LyricsTest {

    /**
     * Line three carries two stamps (7 s and 15 s), so the file yields five timed lines; loaded
     * back with offset 1000, the 15 s copy sits at index 3 with time 15000 + 1000 = 16000.
     */
    private static final String SONG = "[ti:Song]\n[ar:Singer]\n[00:01.00]Line one\n[00:05.00]Line two\n"
            + "[00:07.00][00:15.0]Line three\n[00:17.00]Line four\n";

    /**
     * Synchronized and guarded by Emulator.home, so every test shares one started emulator and the
     * card is written only once.
     */
    private static synchronized void start() throws Exception {
        if (Emulator.home == null) {
            File home = Files.createTempDirectory("player-home").toFile();
            File card = new File(home, ".microemulator/filesystem/c");
            Emulator.writeWav(new File(card, "music/Singer - Song.wav"), 22000);
            Emulator.write(new File(card, "music/Singer - Song.lrc"), SONG.getBytes("UTF-8"));
            Emulator.writeWav(new File(card, "music/Singer - Tune.wav"), 30000);
            // Tune's lyric sits only in player/lyric, so it is found by folder rather than next to
            // the track.
            Emulator.write(new File(card, "player/lyric/Singer - Tune.lrc"), "[00:00.50]Tune".getBytes("UTF-8"));
            Emulator.start(home);
        }
    }

    @Test
    public void lyricsBesideTheTrackShowInStepAndTheOffsetIsWrittenBack() throws Exception {
        start();
        Emulator.menu(1, 15);
        Assert.assertEquals("Singer - Song.wav", AppCore.getInstance().getCurrentTrack().tags[1]);
        Emulator.menu(0, 13);
        final LyricScreen view = AppCore.getInstance().getLyricsView();
        Emulator.waitUntil("the lyrics are laid out", new Emulator.Check() {
            public boolean ok() {
                return view.getState() == 5;
            }
        });
        lineAt(view, 1, "Line two", 5000);
        lineAt(view, 2, "Line three", 7000);

        lyricMenu(71, 76);
        Assert.assertTrue("karaoke highlight on", Settings.karaokeHighlight);
        lyricMenu(71, 78);
        Assert.assertEquals(GraphicsWrapper.ANCHOR_LEFT, Settings.lyricAlign);
        // Index 3 is the second copy of "Line three", stamped 15 s.
        lineAt(view, 3, "Line three", 15000);
        final int[] lit = (int[]) field(view, "highlightWidths");
        Emulator.waitUntil("the current line is highlighted as it plays", new Emulator.Check() {
            public boolean ok() {
                return lit[0] > 0 && lit[0] < view.rowWidths[3][0];
            }
        });
        lyricMenu(69);
        // Entry 69 adds 500 ms to the offset, and the up key below adds another 500, giving 1000.
        Assert.assertEquals(500, view.lyrics.getOffset());
        dismiss();
        Emulator.key(-1);
        Assert.assertEquals("the up key adds another 0.5 s", 1000, view.lyrics.getOffset());
        dismiss();

        // The next track drops the lyrics, stops their ticker and writes the changed offset to the file.
        TickerThread ticker = (TickerThread) field(view, "ticker");
        Emulator.waitUntil("the next track shows its lyrics from the lyric folder", new Emulator.Check() {
            public boolean ok() {
                return view.getState() == 5 && "Tune".equals(view.lyrics.getLine(0));
            }
        });
        Assert.assertTrue("the old ticker was told to stop", ticker.stopRequested);
        byte[] saved = Files.readAllBytes(new File(Emulator.card, "music/Singer - Song.lrc").toPath());
        // The saved file starts with byte 0xFF of the UTF-16LE byte-order mark, so the text is
        // decoded from byte 2.
        Assert.assertEquals("UTF-16LE mark", 0xFF, saved[0] & 0xFF);
        Assert.assertTrue(new String(saved, 2, saved.length - 2, "UTF-16LE").contains("[offset:1000]\r\n"));
        LyricsFile back = new LyricsFile();
        back.load("file:///c/music/Singer - Song.lrc");
        Assert.assertEquals(1000, back.getOffset());
        Assert.assertEquals("Singer", back.getArtist());
        Assert.assertEquals(5, back.getLineCount());
        Assert.assertEquals(16000, back.getTime(3));
        Assert.assertEquals("Line three", back.getLine(3));

        // Entry 73 deletes the current track's lyric file, Tune's copy in player/lyric.
        lyricMenu(73);
        Assert.assertFalse("deleted", new File(Emulator.card, "player/lyric/Singer - Tune.lrc").exists());
        Emulator.waitUntil("no lyrics now, and the one-time notice's Cancel keeps online search off", new Emulator.Check() {
            public boolean ok() throws Exception {
                // Every popup seen while polling, including the one-time notice, gets the right
                // soft key, until none is left.
                if (AppCore.getInstance().getActivePopup() != null) {
                    Emulator.key(-7);
                }
                return view.getState() == -1 && (Settings.shownNotices & 0x4) != 0 && AppCore.getInstance().getActivePopup() == null;
            }
        });

        // Fire on "not found" searches again and finds a lyric put in the lyric folder meanwhile.
        Emulator.write(new File(Emulator.card, "player/lyric/Singer - Tune.lrc"), "[00:00.50]Tune".getBytes("UTF-8"));
        Emulator.key(-5);
        Emulator.waitUntil("fire loads the lyric again", new Emulator.Check() {
            public boolean ok() {
                return view.getState() == 5 && "Tune".equals(view.lyrics.getLine(0));
            }
        });

        // A track's tags are read as it starts, so its lyric is found under the artist-title name.
        Emulator.write(new File(Emulator.card, "music/07.mp3"), TagsTest.mp3(true, "Morning Light", "Blue Harbor"));
        Emulator.write(new File(Emulator.card, "player/lyric/Blue Harbor-Morning Light.lrc"), "[00:00.10]Harbor".getBytes("UTF-8"));
        // Appends the MP3 to the playing list and plays that last index, so its tags are read as
        // playback starts.
        AppCore.getInstance().getPlayingList().add(FileUtil.trackOf("file:///c/music/07.mp3"));
        AppCore.getInstance().play(AppCore.getInstance().getPlayingList().size() - 1);
        Emulator.waitUntil("its lyric shows", new Emulator.Check() {
            public boolean ok() {
                return view.getState() == 5 && "Harbor".equals(view.lyrics.getLine(0));
            }
        });
    }

    /** The name patterns and folders LoadThread tries, in order. */
    @Test
    public void loadThreadFindsTheLyricUnderEachNameInEachFolder() throws Exception {
        start();
        Settings.lyricDir = "file:///c/lyrics/";
        // Each case gives a file path and the single line it holds. The file is written, looked up
        // with title Hello and artist Ann, then deleted, so each case can only match through its
        // own name. The names are artist-title in the lyricDir folder, title-artist in
        // player/lyric, the title alone in the track's folder, and finally the track's file name
        // without its extension.
        String[][] cases = { { "lyrics/Ann-Hello.lrc", "Ann-Hello" }, { "player/lyric/Hello-Ann.lrc", "Hello-Ann" },
                { "other/Hello.lrc", "Hello" }, { "other/track 7.lrc", "file name" } };
        for (int i = 0; i < cases.length; i++) {
            File f = new File(Emulator.card, cases[i][0]);
            Emulator.write(f, ("[00:01.00]" + cases[i][1]).getBytes("UTF-8"));
            Assert.assertEquals(cases[i][0], cases[i][1], find("Hello", "Ann"));
            if (i == 2) {
                // Here only other/Hello.lrc exists; a title ending in U+FF01 with no artist must
                // still find it.
                Assert.assertEquals("characters past the CJK range are blanked", "Hello", find("Hello\uFF01", null));
            }
            f.delete();
        }
        Assert.assertNull("nothing left", find("Hello", "Ann"));
        // Clears the folder setting again so later code searches only the default places.
        Settings.lyricDir = null;
    }

    @Test
    public void lyricsFileReadsSeveralTimesPerLineAndTheOffsetAndWritesBackWhatItRead() throws Exception {
        start();
        // Worked case: the BOM and a line without a time are skipped, [xx:10] is dropped, "01.05"
        // is 1050 ms and "03.5" is 3500 ms, and [01:02] is 62000 ms. With offset -300 the three
        // lines fall at 750, 3200 and 61700 ms.
        Emulator.write(new File(Emulator.card, "parse/a.lrc"), ("\uFEFF[ti:T\u00e9]\r\n[offset:-300]\r\nno time here\r\n"
                + "[00:03.5][00:01.05]Twice \u6b4c\r\n[xx:10]bad\r\n[01:02]Later\r\n").getBytes("UTF-8"));
        LyricsFile f = new LyricsFile();
        f.load("file:///c/parse/a.lrc");
        Assert.assertEquals(-300, f.getOffset());
        Assert.assertEquals("T\u00e9", f.getTitle());
        Assert.assertEquals(3, f.getLineCount());
        Assert.assertEquals(1050 - 300, f.getTime(0));
        Assert.assertEquals(3500 - 300, f.getTime(1));
        Assert.assertEquals("Twice \u6b4c", f.getLine(1));
        Assert.assertEquals("Later", f.getLine(2));
        // 3300 lies between 3200 and 61700, so it gives index 1; 700 comes before the first line
        // at 750, so it gives -1.
        Assert.assertEquals(1, f.findLineIndex(3300));
        Assert.assertEquals(-1, f.findLineIndex(700));

        f.setOffset(200);
        f.setPath("file:///c/parse/b.lrc");
        f.save();
        Assert.assertEquals("the saved offset stays in force", 200, f.getOffset());
        LyricsFile g = new LyricsFile();
        g.load("file:///c/parse/b.lrc");
        Assert.assertEquals(200, g.getOffset());
        Assert.assertEquals("T\u00e9", g.getTitle());
        for (int i = 0; i < 3; i++) {
            Assert.assertEquals(f.getLine(i), g.getLine(i));
            // Subtracting each object's own offset compares the raw stamps, which must survive the
            // save unchanged.
            Assert.assertEquals(f.getTime(i) - f.getOffset(), g.getTime(i) - g.getOffset());
        }

        g.setPath("file:///c/parse/c.lrc");
        g.save();
        Emulator.write(new File(Emulator.card, "parse/d.lrc"), "[00:01.00]No offset".getBytes("UTF-8"));
        // Loading into the same object shows that the offset is reset on each load instead of kept
        // from the last file.
        g.load("file:///c/parse/d.lrc");
        Assert.assertEquals("a file without an offset, loaded after one with it", 0, g.getOffset());
        g.load("file:///c/parse/c.lrc");
        Assert.assertEquals("an offset left as read is written back", 200, g.getOffset());
        // The folder does not exist, so save must throw an IOException.
        g.setPath("file:///c/no folder/e.lrc");
        try {
            g.save();
            Assert.fail("a save that cannot write says so");
        } catch (IOException expected) {
        }

        char[] cb = new char[8];
        // Reading "ab" into an 8-char buffer returns 2 characters, then -1; empty input returns -1
        // on the first read.
        LineReader r = new LineReader(new BufferedInput(new ByteArrayInputStream("ab".getBytes("UTF-8"))));
        Assert.assertEquals(2, r.read(cb, 0, 8));
        Assert.assertEquals("end of stream", -1, r.read(cb, 0, 8));
        Assert.assertEquals(-1, new LineReader(new BufferedInput(new ByteArrayInputStream(new byte[0]))).read(cb, 0, 8));
    }

    private static String find(String title, String artist) throws Exception {
        // Builds a track in c/other with the given title and artist, runs LoadThread, and waits up
        // to five seconds. It returns the lyric's first line only when status ends at 3, and null
        // otherwise, also when the thread has not finished.
        Track t = new Track();
        t.tags[0] = "file:///c/other/track 7.mp3";
        t.tags[1] = "track 7.mp3";
        t.tags[2] = title;
        t.tags[3] = artist;
        LoadThread loader = new LoadThread(t, false, false);
        loader.start();
        loader.join(5000);
        return loader.status == 3 ? loader.lyricStore.getLine(0) : null;
    }

    /** Waits for the view's current line and checks it came with the player's time. */
    private static void lineAt(final LyricScreen view, final int line, String text, int from) throws Exception {
        Emulator.waitUntil("line " + line + " comes", new Emulator.Check() {
            public boolean ok() throws Exception {
                return ((Integer) field(view, "currentLine")).intValue() == line;
            }
        });
        // The player's time is divided by 1000 to compare it with the millisecond stamps; the line
        // must come within 100 ms before, and under 1000 ms after, its stamp.
        long time = AppCore.getInstance().getMediaTime() / 1000;
        Assert.assertTrue("line " + line + " at " + time + " ms", time >= from - 100 && time < from + 1000);
        Assert.assertEquals(text, view.syncedLyrics[line][0]);
    }

    /** The lyric view's own entry of the MAIN menu (LYRC), then the entries given. */
    private static void lyricMenu(int... path) throws Exception {
        viewMenu(MenuRegistry.getMenu("LYRC"), path);
    }

    /** The view's own entry of the MAIN menu (its menu own), then the entries given. */
    static void viewMenu(ActionItem own, int... path) throws Exception {
        // Opens MAIN, steps down until the selected entry's submenu is own, and fires. Then, for
        // each id, it steps down to that entry, asserts it is selected, fires, and continues in
        // the entry's submenu. Each loop is bounded by the menu's count, so a missing entry fails
        // the assertion instead of looping.
        Emulator.key(-6);
        ActionItem m = MenuRegistry.getMenu("MAIN");
        for (int i = 0; i < m.getCount() && ((ButtonPanel) m.getSelectedChild()).getSubmenu() != own; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        m = own;
        for (int n : path) {
            for (int i = 0; i < m.getCount() && m.getSelectedChild() != MenuRegistry.menuItems[n]; i++) {
                Emulator.key(-2);
            }
            Assert.assertSame("menu entry " + n + " in " + m.getText() + " at " + ((ButtonPanel) m.getSelectedChild()).getText(), MenuRegistry.menuItems[n], m.getSelectedChild());
            Emulator.key(-5);
            m = MenuRegistry.menuItems[n].getButton();
        }
    }

    /** OK on the message shown, again if a key during its slide-in was lost. */
    private static void dismiss() throws Exception {
        Emulator.waitUntil("the message closes", new Emulator.Check() {
            public boolean ok() throws Exception {
                if (AppCore.getInstance().getActivePopup() != null) {
                    Emulator.key(-5);
                }
                return AppCore.getInstance().getActivePopup() == null;
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField on the object's runtime class finds only fields declared in that exact
        // class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
