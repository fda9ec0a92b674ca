/*
 * Drives the online music window against the server directory through a search, paging, loading
 * more results, playing a result and a result the server refuses. NAME_ASCENDING makes a_ run
 * before b_. Each test calls startWithSongs, which writes only the song files that are missing, so
 * repeated calls reuse them. The static helpers steer with key codes and read the window's
 * PlaylistScreen, found by walking the current view's component tree. Other tests in the document
 * call search and choose.
 */
import java.io.File;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8: online music in the MusicWin window against the server stand-in: a keyword search
 * (SearchThread2 + LoadThread2) shows pages of 5, Next pages in place and then loads the next 15
 * (LoadMoreThread), a result opens its info list (SearchThread) and Play downloads it to
 * data/_MEDIA_TEMP_OUTPUT and plays it (DownloadThread4).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineMusicTest {

    @Test
    public void a_searchShowsPagesNextLoadsTheNext15AndAResultPlays() throws Exception {
        // With 20 songs at 5 a page there are 4 pages. Row 0 is the "Results for" header, rows 1
        // to 5 are songs and row 6 is the page counter.
        startWithSongs(20);
        search("band");
        Assert.assertEquals("Band - Song A", online().getItem(1).getText());
        Assert.assertEquals("    (1 / 4)", ((MediaItem) online().getItem(6)).getFileName());
        int y = highlightY();
        Assert.assertTrue("the selected song row is drawn highlighted", y > 0);
        // Key -2 moves the selection down one row, so the highlighted line must lie further down
        // the screen.
        Emulator.key(-2);
        Assert.assertTrue("the highlight follows the selection down", highlightY() > y);

        // Two Nexts reach page 3, whose first row is song index 10, K, while 15 rows are loaded.
        choose("Next ");
        choose("Next ");
        Assert.assertEquals("Band - Song K", online().getItem(1).getText());
        Assert.assertEquals("the first 15 are loaded", 15, PlaylistScreen.currentPageOf(online()).size());
        // Page 4 needs rows past 15, so Next loads more; only 5 are left, making 20, and its first
        // row is index 15, P.
        choose("Next ");
        waitRow(1, "Band - Song P");
        Assert.assertEquals("the next 15 (5 left) are appended", 20, PlaylistScreen.currentPageOf(online()).size());

        choose("Band - Song P");
        waitRow(4, "Play");
        choose("Play");
        Emulator.waitUntil("the song plays", new Emulator.Check() {
            public boolean ok() {
                return AppCore.getInstance().getPlayState() == Player.STARTED;
            }
        });
        // The temp file's length matching the server file's shows the whole song was downloaded.
        Assert.assertEquals(new File(Emulator.serverData, "Band - Song P.wav").length(),
                new File(Emulator.card, "player/data/_MEDIA_TEMP_OUTPUT.wav").length());

        // The online song is the current track: the player takes its tags.
        Emulator.write(new File(Emulator.serverData, "Blue Harbor - Morning Light.mp3"), TagsTest.mp3(true, "Morning Light", "Blue Harbor"));
        // The mp3 carries an ID3 title, and the later check reads it back from the current track's
        // tags[2].
        search("morning");
        choose("Blue Harbor - Morning Light");
        waitRow(4, "Play");
        choose("Play");
        Emulator.waitUntil("the online song is the current track", () -> "Morning Light".equals(AppCore.getInstance().getCurrentTrack().tags[2]));
    }

    @Test
    public void b_aResultTheServerRefusesShowsConnectionFailed() throws Exception {
        startWithSongs(20);
        search("song c");
        // The file is deleted after the search has listed it, so opening the result fails on the
        // server side.
        Assert.assertTrue(new File(Emulator.serverData, "Band - Song C.wav").delete());
        choose("Band - Song C");
        Emulator.waitUntil("the failure dialog shows", new Emulator.Check() {
            public boolean ok() {
                Object popup = AppCore.getInstance().getActivePopup();
                return popup instanceof UiComponent && "SEARCHFAILED".equals(((UiComponent) popup).getDescription());
            }
        });
        Assert.assertEquals(-1, LoadThread2.state);
    }

    // ---- shared with DownloadTest

    static void startWithSongs(int n) throws Exception {
        Emulator.start();
        for (int i = 0; i < n; i++) {
            // The letter comes from 'A' plus i, so n = 20 gives songs A to T; beyond 26 the names
            // stop being letters.
            File f = new File(Emulator.serverData, "Band - Song " + (char) ('A' + i) + ".wav");
            if (!f.exists()) {
                Emulator.writeWav(f, 2000);
            }
        }
    }

    /** MAIN menu, Windows, MusicWin; then the search row, the keyword and OK. */
    static void search(final String keyword) throws Exception {
        // online() is null unless MusicWin is the current view, so the window is opened and the
        // search row awaited first.
        if (online() == null) {
            Emulator.menu(0, 9); // Windows, MusicWin
            Emulator.waitUntil("the search row shows", new Emulator.Check() {
                public boolean ok() {
                    return online() != null && online().getItemCount() > 0 && online().getItem(0) instanceof ImageItem;
                }
            });
        }
        // Up to five OK presses dismiss any popups left open.
        for (int i = 0; i < 5 && AppCore.getInstance().getActivePopup() != null; i++) {
            Emulator.key(-5); // the messages about queued and finished downloads
        }
        // Up to six backs return from an info or result list until row 0 is the search row again.
        for (int i = 0; i < 6 && !(online().getItem(0) instanceof ImageItem); i++) {
            Emulator.key(-7); // back
        }
        // Key -1 moves up, at most 30 times, until the search row is selected; fire then opens the
        // keyword box.
        for (int i = 0; i < 30 && !(online().getSelectedItem() instanceof ImageItem); i++) {
            Emulator.key(-1);
        }
        Emulator.key(-5);
        Emulator.waitUntil("the keyword box shows", new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) Emulator.current();
        box.setString(keyword);
        // The OK command, labelled with string 308, is delivered straight to commandAction on the
        // UI thread instead of by a soft key.
        final Command ok = new Command(StringTable.strings[308], Command.OK, 0);
        Emulator.onUi(new Runnable() {
            public void run() {
                online().commandAction(ok, box);
            }
        });
        waitRow(0, "Results for " + keyword);
    }

    /** The first screen line with a pixel in the colour of a selected media row (ListBox), or -1. */
    static int highlightY() {
        Image screen = Display2.getInstance().getBackBuffer();
        int[] line = new int[screen.getWidth()];
        for (int y = 0; y < screen.getHeight(); y++) {
            screen.getRGB(line, 0, line.length, 0, y, line.length, 1);
            for (int x = 0; x < line.length; x++) {
                // The alpha byte is masked off before comparing, and the first row holding that
                // colour anywhere across it is returned.
                if ((line[x] & 0xFFFFFF) == 0x019bd5) {
                    return y;
                }
            }
        }
        return -1;
    }

    static PlaylistScreen online() {
        // The first PlaylistScreen found in the view tree is the one returned.
        return "MusicWin".equals(AppCore.getInstance().getCurrentView().getDescription()) ? (PlaylistScreen) find(AppCore.getInstance().getCurrentView(), PlaylistScreen.class) : null;
    }

    /**
     * A pre-order, depth-first search that returns c itself if it matches, otherwise the first
     * match among its children in enumeration order, or null.
     */
    static Object find(UiComponent c, Class<?> type) {
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof ViewGroup) {
            for (Enumeration e = ((ViewGroup) c).getChildren(); e.hasMoreElements();) {
                Object f = find((UiComponent) e.nextElement(), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static void waitRow(final int index, final String text) throws Exception {
        Emulator.waitUntil("row " + index + " is " + text, new Emulator.Check() {
            public boolean ok() {
                return online().getItemCount() > index && text.equals(online().getItem(index).getText());
            }
        });
        // After the row appears, this waits for the emulator to go idle before the caller's next
        // key.
        Emulator.idle();
    }

    /** Moves down to the row with this text and presses fire on it. */
    static void choose(String text) throws Exception {
        // Up to 20 presses down and then up to 20 up, so a row above the start is reached on the
        // second pass; if neither finds it, the assertion fails.
        for (int k = 0; k < 40 && !text.equals(online().getSelectedItem().getText()); k++) {
            Emulator.key(k < 20 ? -2 : -1);
        }
        Assert.assertEquals(text, online().getSelectedItem().getText());
        Emulator.key(-5);
    }
}
