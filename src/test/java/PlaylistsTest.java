import java.io.File;
import java.util.Properties;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4: favourite lists created, filled, renamed and deleted, the marked files played as the
 * now-playing list, files deleted, sorting, and the lists after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaylistsTest {

    /**
     * Both tracks are found in the library by these file URLs, so a library track's key is its
     * URL. Start() waits for at least two tracks before anything looks them up.
     */
    private static final String A = "file:///c/music/Artist A - First Song.wav";
    private static final String B = "file:///c/music/Artist B - Second Song.wav";

    @Test
    public void favouriteListsAndTheNowPlayingListSurviveARestart() throws Exception {
        start();
        // The test reads the favourite files straight off the card under player/favorite. The app
        // reaches the same files as Settings.rootPath + "favorite/...", and entries() reads them
        // under "player/" the same way.
        File favourites = new File(Emulator.card, "player/favorite");

        // Library, all tracks: the first track into a new list, the second into the same list.
        open("library:///TITLE/", 1);
        menu(55);
        // Row 0 of the favourite picker starts a new list and asks for its name. Once Road exists,
        // row 1 is Road.
        choose(0);
        type("Road");
        Assert.assertEquals(java.util.Arrays.asList(A), entries("favorite/Road.m3u"));
        // The second track's title, artist and length, as its tags give them.
        Track second = AppCore.getInstance().getLibrary().getByKey(B);
        second.tags[2] = "Second Song";
        second.tags[3] = "Artist B";
        second.duration = 20;
        open("library:///TITLE/", 2);
        menu(55);
        choose(1);
        Assert.assertEquals(java.util.Arrays.asList(A, B), entries("favorite/Road.m3u"));

        // Favourites: the list opens with both tracks; renamed; a second list deleted.
        open("favourite:///", 1);
        Assert.assertEquals("Road", TagsTest.list().getSelectedItem().getText());
        menu(49);
        type("Trip");
        Assert.assertTrue(new File(favourites, "Trip.m3u").isFile());
        Assert.assertFalse(new File(favourites, "Road.m3u").exists());
        open("favourite:///|Trip/", 1);
        Assert.assertEquals(2, TagsTest.list().getPlaylist().size());
        // The list is written straight to the card, with the #EXTM3U header and CRLF endings the
        // app's own lists use. Reopening the favourites shows it at row 1, ahead of Trip.
        Emulator.write(new File(favourites, "Old.m3u"), ("#EXTM3U\r\n" + B + "\r\n").getBytes("UTF-8"));
        open("favourite:///", 1);
        Assert.assertEquals("Old", TagsTest.list().getSelectedItem().getText());
        // Renamed onto an existing list's name: refused, as a handset's FileConnection.rename does.
        menu(49);
        // Both files keep their entries afterwards, so the refused rename neither moved nor merged
        // either list.
        type("Trip");
        Assert.assertEquals(java.util.Arrays.asList(B), entries("favorite/Old.m3u"));
        Assert.assertEquals(java.util.Arrays.asList(A, B), entries("favorite/Trip.m3u"));
        Emulator.key(-7); // the error's Cancel
        menu(101);
        Assert.assertFalse(new File(favourites, "Old.m3u").exists());
        Assert.assertEquals("the row goes too", 2, TagsTest.list().getItemCount());
        // A list in a folder of the favourites is renamed and deleted there; the list of the same
        // name above it stays.
        Emulator.write(new File(favourites, "Box/Trip.m3u"), ("#EXTM3U\r\n" + B + "\r\n").getBytes("UTF-8"));
        // Both Box and Box/Trip.m3u exist only on the card here. Row 1 of the folder is its Trip
        // list, not the Trip list one level up.
        open("favourite:///Box/", 1);
        menu(49);
        type("Old");
        Assert.assertTrue(new File(favourites, "Box/Old.m3u").isFile());
        menu(101);
        Assert.assertFalse(new File(favourites, "Box/Old.m3u").exists());
        Assert.assertEquals(java.util.Arrays.asList(A, B), entries("favorite/Trip.m3u"));

        // The second file played from the library, then from the file browser (marked and played): it becomes the now-playing list.
        open("library:///TITLE/", 2);
        // Playing from the library first gives a Player that the file-browser play must replace.
        // That Player is kept so the wait below can tell the two apart.
        Emulator.key(-5);
        final Object fromLibrary = AppCore.getPlayer(AppCore.getInstance());
        open("file:///c/music/", 2);
        // Entry 64 marks the selected file and entry 95 plays the marked files.
        menu(64);
        menu(95);
        Emulator.waitUntil("the marked file plays", new Emulator.Check() {
            public boolean ok() {
                Player p = AppCore.getPlayer(AppCore.getInstance());
                // The wait passes only for a new Player that has left UNREALIZED while B is the
                // current track. The library's Player left over from the earlier play would
                // otherwise satisfy it at once.
                return p != null && p != fromLibrary && p.getState() != Player.UNREALIZED && B.equals(AppCore.getInstance().getCurrentTrack().tags[0]);
            }
        });
        Emulator.idle(); // play() puts the track in Recent once its Player is open

        // Exit comes before the restart so the settings and lists are saved. The restart hands
        // back only the named Settings fields.
        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.lastListName", "Settings.lastListIndex");
        Assert.assertEquals(Settings.rootPath + "data/Default.db", next.getProperty("Settings.lastListName"));
        Assert.assertEquals("1", next.getProperty("Settings.lastListIndex"));
        ItemList2 playing = new ItemList2(Settings.rootPath + "data/Default.db");
        Assert.assertEquals(1, playing.size());
        Assert.assertEquals(B, playing.getAt(0).tags[0]);
        // Recent is checked after B was played from both the library and the file browser, so a
        // second play must not add a duplicate row.
        Assert.assertEquals("played from two lists, Recent lists it once", 1, new ItemList2(Settings.rootPath + "data/Recent.db").size());
        Assert.assertEquals(java.util.Arrays.asList(A, B), entries("favorite/Trip.m3u"));
        // The list's #EXTINF lines are read back: B's length, artist and title; A, untagged, keeps its file name.
        ItemList2 trip = new ItemList2(Settings.rootPath + "favorite/Trip.m3u");
        Assert.assertNull(trip.getAt(0).tags[2]);
        second = trip.getAt(1);
        // The expected "Artist B - Second Song 20" is built from tags[3], tags[2] and duration,
        // the values set on B before it was added.
        Assert.assertEquals("Artist B - Second Song 20", second.tags[3] + " - " + second.tags[2] + " " + second.duration);
        // Another program's list with a decimal length: its whole seconds, and the rows after it are read too.
        Emulator.write(new File(Emulator.card, "player/favorite/Mix.m3u"), ("#EXTM3U\r\n#EXTINF:20.5,Artist B - Second Song\r\n" + B + "\r\n" + A + "\r\n").getBytes("UTF-8"));
        // The #EXTINF:20.5 length must give 20 whole seconds. A's line follows without an #EXTINF
        // line of its own and must still be read, so the size is 2.
        ItemList2 mix = new ItemList2(Settings.rootPath + "favorite/Mix.m3u");
        Assert.assertEquals(2, mix.size());
        Assert.assertEquals(20, mix.getAt(0).duration);
    }

    @Test
    public void deleteFilesAndSortTheNowPlayingList() throws Exception {
        start();
        Emulator.writeWav(new File(Emulator.card, "music/c.wav"), 200);
        Emulator.writeWav(new File(Emulator.card, "music/d.wav"), 200);
        ItemList2 list = new ItemList2(Settings.rootPath + "data/Sorted.m3u"); // registered, as lists read from files are
        String[] titles = { "Zulu", "Alpha", "Mike" };
        String[] urls = { A, "file:///c/music/d.wav", "file:///c/music/c.wav" };
        for (int i = 0; i < 3; i++) {
            Track t = new Track();
            t.tags[0] = urls[i];
            // The tag is the file name after the last '/', e.g. "d.wav". It is what entry 63 sorts
            // by.
            t.tags[1] = urls[i].substring(urls[i].lastIndexOf('/') + 1);
            t.tags[2] = titles[i];
            list.add(t);
        }
        // Only d.wav's track joins the library, so removing it from the library can be checked
        // after its delete.
        AppCore.getInstance().getLibrary().add(list.getAt(1));
        AppCore.getInstance().setPlaylist(list);

        // Sort by title (m61), then by file name (m63).
        open("playlist:///", 1);
        menu(61);
        Assert.assertEquals("Alpha", list.getAt(0).tags[2]);
        Assert.assertEquals("Mike", list.getAt(1).tags[2]);
        // Screen rows sit one past list entries. Zulu is entry 2 after the title sort, so it is
        // shown at row 3.
        Assert.assertEquals("Zulu", TagsTest.list().getItem(3).getText());
        menu(63);
        // The file-name sort gives "Artist A - First Song.wav" ('A' is 0x41) before "c.wav" and
        // "d.wav" ('c' is 0x63).
        Assert.assertEquals(A, list.getAt(0).tags[0]);
        Assert.assertEquals("file:///c/music/c.wav", list.getAt(1).tags[0]);

        // Delete files (m86): the file of the selected row goes, the row stays.
        open("playlist:///", 2);
        // Row 2 is entry 1, which is c.wav after the file-name sort.
        menu(86);
        Assert.assertFalse(new File(Emulator.card, "music/c.wav").exists());
        Assert.assertEquals(3, list.size());
        // The progress dialog must leave the screen before the next open, or the next menu entry
        // would reach it.
        Emulator.waitUntil("the progress dialog closes", new Emulator.Check() {
            public boolean ok() {
                return PlaylistScreen.dialogOf(TagsTest.list()).getParent() == null;
            }
        });

        // Delete with confirmation (m100): the marked file goes, from the list and the library too.
        open("playlist:///", 3);
        // Row 3 is entry 2, d.wav.
        menu(64);
        menu(100);
        final PlaylistScreen screen = TagsTest.list();
        // "DC" is the confirmation dialog, and -6 below answers it with the left soft key.
        Assert.assertEquals("DC", PlaylistScreen.dialogOf(screen).getDescription());
        Emulator.key(-6);
        Emulator.waitUntil("the file is deleted", new Emulator.Check() {
            public boolean ok() {
                return !new File(Emulator.card, "music/d.wav").exists();
            }
        });
        Emulator.waitUntil("the row is gone", new Emulator.Check() {
            public boolean ok() {
                // Three screen rows are two entries plus the row ahead of them.
                return screen.getItemCount() == 3;
            }
        });
        Assert.assertEquals(2, list.size());
        Assert.assertNull(AppCore.getInstance().getLibrary().getByKey("file:///c/music/d.wav"));
        Assert.assertEquals(2, AppCore.getInstance().getLibrary().size());

        // Marked rows past one whose file is gone (c.wav): that entry stays, the next marked row's file goes.
        for (String name : new String[] { "e.wav", "f.wav" }) {
            // The list becomes A, c.wav (its file already gone), e.wav and f.wav on screen rows 1
            // to 4.
            Emulator.writeWav(new File(Emulator.card, "music/" + name), 200);
            Track t = new Track();
            t.tags[0] = "file:///c/music/" + name;
            t.tags[1] = name;
            list.add(t);
        }
        // The earlier delete's dialog must be gone before the rows are marked again.
        Emulator.waitUntil("the delete ends", new Emulator.Check() {
            public boolean ok() {
                return PlaylistScreen.dialogOf(screen) == null;
            }
        });
        open("playlist:///", 2);
        menu(64);
        Emulator.onEdt(new Runnable() {
            public void run() {
                // Row 2 (c.wav) is already marked, and row 3 (e.wav) is marked next. f.wav at row
                // 4 stays unmarked.
                screen.setSelectedIndex(3);
            }
        });
        menu(64);
        menu(100);
        Emulator.key(-6);
        Emulator.waitUntil("the delete ends", new Emulator.Check() {
            public boolean ok() {
                return PlaylistScreen.dialogOf(screen) == null;
            }
        });
        Assert.assertFalse(new File(Emulator.card, "music/e.wav").exists());
        Assert.assertTrue(new File(Emulator.card, "music/f.wav").exists());
        // The entry whose file was already gone stays. Only e.wav's file and row go, so f.wav
        // moves up to entry 2.
        Assert.assertEquals("file:///c/music/c.wav", list.getAt(1).tags[0]);
        Assert.assertEquals("file:///c/music/f.wav", list.getAt(2).tags[0]);
    }

    private static void start() throws Exception {
        Emulator.start();
        Emulator.onUi(new Runnable() {
            public void run() {
                AppCore.getInstance().showView(1, false);
            }
        });
        // Every test needs A and B in the library, so it waits for at least two scanned tracks.
        Emulator.waitUntil("the library is scanned", new Emulator.Check() {
            public boolean ok() {
                return AppCore.getInstance().getLibrary().size() >= 2;
            }
        });
    }

    /** The list at url from the root, as a user walks there, with row n selected. */
    private static void open(final String url, final int row) throws Exception {
        Emulator.onEdt(new Runnable() {
            public void run() {
                // Loading "" first goes back to the root, so each open walks from the same place
                // whatever list was shown before.
                TagsTest.list().loadUrl("");
                TagsTest.list().loadUrl(url);
                TagsTest.list().setSelectedIndex(row);
            }
        });
    }

    private static void menu(final int entry) throws Exception {
        Emulator.onEdt(new Runnable() {
            public void run() {
                // The menu entry is handed over as if the user had picked it from the screen's
                // menu.
                TagsTest.list().onResult(new Selection(MenuRegistry.menuItems[entry]));
            }
        });
    }

    /** Row n of the favourite picker, then OK. */
    private static void choose(int n) throws Exception {
        ((List) Emulator.current()).setSelectedIndex(n, true);
        // The picker is the LCDUI List on the display. Its OK goes through the list screen's
        // commandAction, like the text box's.
        ok();
    }

    private static void type(String text) throws Exception {
        ((TextBox) Emulator.current()).setString(text);
        ok();
    }

    private static void ok() throws Exception {
        Emulator.onUi(new Runnable() {
            public void run() {
                TagsTest.list().commandAction(new Command("OK", Command.OK, 0), Emulator.current());
            }
        });
        // The OK's work has to finish before the caller checks files or the next screen.
        Emulator.idle();
    }

    private static java.util.List<String> entries(String name) throws Exception {
        java.util.List<String> urls = new java.util.ArrayList<String>();
        // Lines split on CRLF. Empty lines and lines starting with '#' (#EXTM3U, #EXTINF) are
        // skipped, so only URLs are compared.
        for (String line : new String(java.nio.file.Files.readAllBytes(new File(Emulator.card, "player/" + name).toPath()), "UTF-8").split("\r\n")) {
            if (line.length() > 0 && !line.startsWith("#")) {
                urls.add(line);
            }
        }
        return urls;
    }
}
