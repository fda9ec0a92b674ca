/*
 * Builds a card holding WAV files in music and music/album, a text file, a MIDI header and a
 * tagged MP3, then runs tests in name order because each one works on the screen and library the
 * earlier one left behind. The tests cover the first-run scan and the tag pass shown in the
 * library list, a rescan with an excluded extension, Play on a folder in the file browser, the
 * MAIN menu redrawn over the list, and the row frames of a standalone ListBox. The helpers read
 * the list view's rows and the file names of a track list.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2: the first-run scan of the memory card into the library, the list view, and m95 on a folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {

    @BeforeClass
    public static void startOnACardMadeHere() throws Exception {
        File home = Files.createTempDirectory("player-home").toFile();
        File card = new File(home, ".microemulator/filesystem/c");
        Emulator.writeWav(new File(card, "music/Bravo.wav"), 300);
        Emulator.writeWav(new File(card, "music/album/Alpha.wav"), 300);
        Emulator.writeWav(new File(card, "music/album/Charlie.wav"), 300);
        Emulator.write(new File(card, "music/notes.txt"), "not music".getBytes("UTF-8"));
        Emulator.write(new File(card, "music/tune.mid"), new byte[] { 'M', 'T', 'h', 'd' });
        // Its title later replaces the file name in the list row ("Night Train"), and its artist
        // ends up in tags[3].
        Emulator.write(new File(card, "music/Delta.mp3"), TagsTest.mp3(true, "Night Train", "Red Valley"));
        Emulator.start(home);
    }

    @Test
    public void a_firstRunScanFillsTheLibraryAndTheListViewShowsIt() throws Exception {
        final AppCore core = AppCore.getInstance();
        // Five entries: the three WAV files, the MP3 and the .mid file, with notes.txt left out.
        Emulator.waitUntil("the first-run scan ends", new Emulator.Check() {
            public boolean ok() {
                return core.getLibrary().size() == 5;
            }
        });
        // Sub-folders are scanned, the list is sorted by file name, a text file is left out.
        Assert.assertEquals("[Alpha.wav, Bravo.wav, Charlie.wav, Delta.mp3, tune.mid]", names(core.getLibrary()).toString());
        // tags[0] holds the full file URL and tags[1] the bare name used by names(); Alpha sorts
        // first even though it sits in the sub-folder.
        Assert.assertEquals("file:///c/music/album/Alpha.wav", core.getLibrary().getAt(0).tags[0]);

        Emulator.menu(0, 12); // Windows, Playlist
        Emulator.key(-2); // Media library
        Emulator.key(-5);
        Emulator.key(-2); // All tracks
        Emulator.key(-5);
        // The scan is followed by a pass that reads the tracks' tags; the open list shows them.
        Emulator.waitUntil("the tags are read and shown", () -> "[Back, Alpha.wav, Bravo.wav, Charlie.wav, Night Train, tune.mid]".equals(rows().toString()));
        Assert.assertEquals("Red Valley", core.getLibrary().getAt(3).tags[3]);
    }

    @Test
    public void b_anExcludedExtensionIsLeftOutOfANewScan() throws Exception {
        final AppCore core = AppCore.getInstance();
        // The setting is a '|'-separated list; "|.mid|" bars MIDI files, and the finally block
        // puts back "|" so later tests scan everything.
        Settings.excludedExts = "|.mid|";
        try {
            Emulator.onUi(new Runnable() {
                public void run() {
                    core.buildMediaList();
                }
            });
            // The test takes the active popup going away as the end of the rescan started by
            // buildMediaList.
            Emulator.waitUntil("the scan ends", new Emulator.Check() {
                public boolean ok() {
                    return core.getActivePopup() == null;
                }
            });
            Assert.assertEquals("[Alpha.wav, Bravo.wav, Charlie.wav, Delta.mp3]", names(core.getLibrary()).toString());
            Emulator.waitUntil("the open list shows the new scan's tracks", () -> "[Back, Alpha.wav, Bravo.wav, Charlie.wav, Night Train]".equals(rows().toString()));
        } finally {
            Settings.excludedExts = "|";
        }
    }

    @Test
    public void c_playOnAFolderInTheFileBrowserQueuesItsTracks() throws Exception {
        final AppCore core = AppCore.getInstance();
        Emulator.menu(0, 12);
        // Climbs back to the list roots. Each pass moves the selection up to row 0 with at most
        // nine presses and fires it, until the first row reads "Now playing". The bounds keep a
        // wrong screen from looping forever; the later asserts catch it instead.
        for (int i = 0; i < 5 && !"Now playing".equals(rows().get(0)); i++) {
            for (int j = 0; j < 9 && listView().getSelectedIndex() > 0; j++) {
                Emulator.key(-1);
            }
            Emulator.key(-5); // Back, up to the list roots
        }
        // Back at the roots, the selection returns to row 0 so that three presses down land on the
        // File browser entry.
        for (int j = 0; j < 9 && listView().getSelectedIndex() > 0; j++) {
            Emulator.key(-1);
        }
        for (int i = 0; i < 3; i++) {
            Emulator.key(-2); // File browser
        }
        Emulator.key(-5);
        Emulator.key(-2); // c/
        Emulator.key(-5);
        Emulator.key(-2); // music/
        Emulator.key(-5);
        // Steps down, at most five times, until the album/ folder row is selected.
        for (int i = 0; i < 5 && !"album/".equals(listView().getSelectedItem().getText()); i++) {
            Emulator.key(-2);
        }
        // m95 (Play) of the list's menu, as its menu entry tells the list.
        Emulator.onUi(new Runnable() {
            public void run() {
                listView().onResult(new Selection(MenuRegistry.menuItems[95]));
            }
        });
        Emulator.waitUntil("the folder's tracks play", new Emulator.Check() {
            public boolean ok() {
                // Two tracks, because album holds only Alpha and Charlie; also waiting for a
                // current track shows that playback has begun.
                return core.getPlayingList().size() == 2 && core.getCurrentTrack() != null;
            }
        });
        List<String> queued = names(core.getPlayingList());
        // Sorting makes the check independent of the order the folder listing gave.
        java.util.Collections.sort(queued); // in the card's listing order
        Assert.assertEquals("[Alpha.wav, Charlie.wav]", queued.toString());
        Assert.assertSame("the first plays", core.getPlayingList().getAt(0), core.getCurrentTrack());
        Assert.assertTrue(core.getCurrentTrack().tags[0].startsWith("file:///c/music/album/"));
        Emulator.waitUntil("the wait dialog closes", new Emulator.Check() {
            public boolean ok() {
                return PlaylistScreen.dialogOf(listView()) == null;
            }
        });
        // After Play the browser still shows music/, the folder that contains the played entry.
        Assert.assertEquals("file:///c/music/", PlaylistScreen.currentUrlOf(listView()));
        Emulator.key(-7); // the right soft key's Back goes up one folder
        Emulator.waitUntil("the browser is one folder up", new Emulator.Check() {
            public boolean ok() {
                return "file:///c/".equals(PlaylistScreen.currentUrlOf(listView()));
            }
        });
    }

    /** The MAIN menu opened over the file browser with the left soft key follows down on the screen too. */
    @Test
    public void d_downMovesTheMainMenuOpenOverTheList() throws Exception {
        ActionItem m = MenuRegistry.getMenu("MAIN");
        afterTransitions();
        Emulator.key(-6);
        // Snapshot of the back buffer over the menu's bounds; after the down key the selection is
        // index 1 and the same area must hold different pixels.
        int[] before = menuPixels(m);
        Emulator.key(-2);
        Assert.assertEquals(1, m.getSelectedIndex());
        Assert.assertFalse("the menu is drawn again in its place", java.util.Arrays.equals(before, menuPixels(m)));
        Emulator.key(-7);
    }

    /** A list of picture rows (ImageItem) frames each row where it is, the selected one and the others. */
    @Test
    public void e_pictureRowsAreFramedInTheirOwnPlace() throws Exception {
        // A standalone 200×200 ListBox with three image rows without pictures, row 1 selected,
        // painted into an off-screen image.
        ListBox list = new ListBox();
        list.setBounds(0, 0, 200, 200);
        for (int i = 0; i < 3; i++) {
            list.appendItem(new ImageItem("row" + i, null));
        }
        list.getModel().setSelectedIndex(1);
        list.markClean();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(200, 200);
        list.paint(new GraphicsWrapper(image.getGraphics()));
        for (int i = 1; i < 3; i++) {
            UiComponent row = list.getItem(i);
            int[] rgb = new int[1];
            // Samples one pixel per row at x = (200 - 4) / 10 = 19, at the row's vertical middle.
            // Rows 1 (selected) and 2 (not selected) must both show the frame colour there, so
            // each frame is drawn at its own row's y.
            image.getRGB(rgb, 0, 1, (list.getWidth() - 4) / 10, row.getY() + row.getHeight() / 2, 1, 1);
            Assert.assertEquals("the frame's left edge on row " + i, 0x019bd5, rgb[0] & 0xFFFFFF);
        }
    }

    private static int[] menuPixels(ActionItem m) {
        // Copies the menu's rectangle from the display's back buffer, with a scan length equal to
        // its width so the rows lie end to end in the array.
        int[] rgb = new int[m.getWidth() * m.getHeight()];
        Display2.getInstance().getBackBuffer().getRGB(rgb, 0, m.getWidth(), m.getX(), m.getY(), m.getWidth(), m.getHeight());
        return rgb;
    }

    /** Keys pressed while a transition runs are dropped, as on the device. */
    static void afterTransitions() throws Exception {
        final java.lang.reflect.Field busy = Display2.class.getDeclaredField("busy");
        busy.setAccessible(true);
        Emulator.waitUntil("transitions end", new Emulator.Check() {
            public boolean ok() throws Exception {
                // Reads the private busy flag by reflection on each poll until it is false.
                return !busy.getBoolean(Display2.getInstance());
            }
        });
    }

    private static List<String> names(ItemList2 list) {
        List<String> names = new ArrayList<String>();
        for (Enumeration<?> e = list.getElements(); e.hasMoreElements();) {
            // tags[1] of each track in list order, which is the file name.
            names.add(((Track) e.nextElement()).tags[1]);
        }
        return names;
    }

    /** The rows of the list view's PlaylistScreen. */
    static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Each row's text in screen order, including the leading Back or "Now playing" row.
        for (Enumeration<?> e = listView().getItems(); e.hasMoreElements();) {
            rows.add(((UiComponent) e.nextElement()).getText());
        }
        return rows;
    }

    static PlaylistScreen listView() {
        // Returns the first PlaylistScreen child of the current view, or fails the test with an
        // AssertionError when there is none.
        for (Enumeration<?> e = AppCore.getInstance().getCurrentView().getChildren(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof PlaylistScreen) {
                return (PlaylistScreen) o;
            }
        }
        throw new AssertionError("no list on the view");
    }
}
