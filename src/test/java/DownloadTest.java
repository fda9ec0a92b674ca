/*
 * Drives the running MIDlet through Emulator to check free downloads end to end: a song found
 * online is queued from its info list, the saved bytes must match the served file, and a paused
 * task must resume with a Range request. The DownloadQueue lists are static, so tasks from earlier
 * tests can still be in them. For that reason queueFreeDownload counts both lists and finds its
 * task by URL. Helpers send key codes: -6 for the left soft key, -5 for fire or OK, -2 for down,
 * -1 for up and -7 for Back.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: free downloads from an online song's "Free download" sources (DownloadThread, the
 * source dialog, DownloadQueue, TransferController, DownloadTask with HTTP Range resume), the
 * finished list, the now-playing list, and both lists kept by ListStorage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

    @Test
    public void a_freeDownloadEndsInTheFinishedListAndTheNowPlayingList() throws Exception {
        OnlineMusicTest.startWithSongs(3);
        final DownloadTask task = queueFreeDownload("Band - Song A");
        Emulator.waitUntil("the download ends", new Emulator.Check() {
            public boolean ok() {
                // The task must have left the downloads list, which is asserted next, and must
                // hold status 2.
                return DownloadQueue.getCompleted().contains(task) && task.getStatus() == 2;
            }
        });
        Assert.assertFalse(DownloadQueue.getDownloads().contains(task));
        // The server's "Band - Song A.wav" is saved on the card as "Song A-Band.wav", with the
        // title before the artist.
        assertSameBytes("Band - Song A.wav", "Song A-Band.wav");
        Assert.assertTrue("in the now-playing list",
                AppCore.getInstance().getDefaultList().indexOfKey("file:///c/player/download/Song A-Band.wav") >= 0);
    }

    @Test
    public void b_aPausedDownloadResumesWithARangeRequestAndEndsWithTheWholeFile() throws Exception {
        OnlineMusicTest.startWithSongs(3);
        // 40000 ms at 8 kHz mono 16-bit is 320000 samples, or 640000 data bytes, long enough for
        // the delayed transfer to be paused part way.
        Emulator.writeWav(new File(Emulator.serverData, "Band - Long.wav"), 40000);
        // Raised here and set back to 0 before Start, so the transfer is still under way when the
        // pause arrives.
        System.setProperty("server.mediaDelay", "200");
        final DownloadTask task = queueFreeDownload("Band - Long");
        Emulator.waitUntil("the download runs", new Emulator.Check() {
            public boolean ok() {
                return task.getDownloaded() > 0;
            }
        });
        // Windows > Downloads from the main view: the download list has the focus and the soft
        // key its menu (Expand on the "Downloading" header); the task's row is below it.
        toMainView();
        Emulator.menu(0, 10);
        Assert.assertTrue("the download list has the focus", AppCore.getInstance().getCurrentView().getSelectedChild() instanceof DownloadListScreen);
        Emulator.key(-6);
        // Down moves from the header to the task's row, so the menu opened next acts on that task.
        Emulator.key(-2);
        downloadMenu("Pause");
        Emulator.waitUntil("the download stops", new Emulator.Check() {
            public boolean ok() {
                // A status of -1 with a dead worker means nothing more is written, so the count
                // read next is final.
                return task.getStatus() == -1 && !task.worker.isAlive();
            }
        });
        // done is both the resume point and the offset the Range request must carry.
        long done = task.getDownloaded();
        Assert.assertTrue(done > 0 && done < task.getSize());
        System.setProperty("server.mediaDelay", "0");
        downloadMenu("Start");
        Emulator.waitUntil("the download ends", new Emulator.Check() {
            public boolean ok() {
                return task.getStatus() == 2;
            }
        });
        // The last media request must be open-ended from done: done = 12000 needs "Band - Long.wav
        // bytes=12000-" as the log's final line.
        String media = new String(Files.readAllBytes(new File(Emulator.serverData, "media.txt").toPath()), "UTF-8");
        Assert.assertTrue(media, media.endsWith("Band - Long.wav bytes=" + done + "-\n"));
        // Matching bytes show that the part written before the pause and the resumed part join
        // into the whole file.
        assertSameBytes("Band - Long.wav", "Long-Band.wav");
        // Leaves the main view showing for the tests that follow.
        toMainView();
    }

    @Test
    public void c_listStorageWritesBothListsAndReadsThemBack() throws Exception {
        OnlineMusicTest.startWithSongs(3);
        Emulator.writeWav(new File(Emulator.serverData, "Band - Big.wav"), 40000);
        System.setProperty("server.mediaDelay", "20");
        // The stopped task stays in the downloads list part way done, giving the saved list an
        // unfinished entry.
        queueFreeDownload("Band - Big").getController().stop();
        System.setProperty("server.mediaDelay", "0");
        // The server has no such file, so this task ends with status -2 and stays in the downloads
        // list.
        DownloadQueue.enqueue(new DownloadTask("http://music.example/media/missing.wav", "Missing", null, "7", (byte) 0, null));
        Emulator.waitUntil("the missing file fails", new Emulator.Check() {
            public boolean ok() {
                return ((DownloadTask) DownloadQueue.getDownloads().lastElement()).getStatus() == -2;
            }
        });
        // These are taken before the queue's lists are replaced with empty vectors, so the
        // reloaded lists can be compared with them field by field.
        Vector unfinished = DownloadQueue.getDownloads();
        Vector finished = DownloadQueue.getCompleted();
        DownloadListScreen.startSync(true, true, true); // the save at exit

        DownloadQueue.setDownloads(new Vector());
        DownloadQueue.setCompleted(new Vector());
        // Loading into empty lists means every task read back comes from what ListStorage wrote.
        ListStorage.loadUnfinishedList();
        ListStorage.loadFinishedList();
        assertSameTasks(unfinished, DownloadQueue.getDownloads());
        assertSameTasks(finished, DownloadQueue.getCompleted());
        // Element 0 must read back as -1 and element 1 as -2, so each task's status comes back
        // from the save.
        Assert.assertEquals(-1, ((DownloadTask) DownloadQueue.getDownloads().elementAt(0)).getStatus());
        Assert.assertEquals(-2, ((DownloadTask) DownloadQueue.getDownloads().elementAt(1)).getStatus());
    }

    @Test
    public void d_cancellingAFinishedTaskLeavesTheRunningOneTheOnlyTransfer() throws Exception {
        OnlineMusicTest.startWithSongs(3);
        Emulator.writeWav(new File(Emulator.serverData, "Slow.wav"), 40000);
        System.setProperty("server.mediaDelay", "200");
        final DownloadTask running = new DownloadTask("http://music.example/media/Slow.wav", "Slow", null, "8", (byte) 0, null);
        Assert.assertTrue(DownloadQueue.enqueue(running));
        Emulator.waitUntil("the download runs", new Emulator.Check() {
            public boolean ok() {
                return running.getDownloaded() > 0;
            }
        });
        // A task that ended while its row still showed under "Downloading" is deleted there.
        DownloadTask finished = new DownloadTask("http://music.example/media/Done.wav", "Done", null, "9", (byte) 0, null);
        // A task already at status 2 but still in the downloads list, the case described above.
        finished.setStatus((byte) 2);
        DownloadQueue.getDownloads().addElement(finished);
        finished.getController().cancel(false);
        DownloadTask next = new DownloadTask("http://music.example/media/Next.wav", "Next", null, "10", (byte) 0, null);
        // Enqueued after the cancel, the next task must still wait at status 0 while running keeps
        // status 1.
        Assert.assertTrue(DownloadQueue.enqueue(next));
        Assert.assertEquals("the next task waits for the running one", 0, next.getStatus());
        Assert.assertEquals(1, running.getStatus());
        System.setProperty("server.mediaDelay", "0");
        // Stops the transfer so that it does not carry on into later tests.
        running.getController().stop();
    }

    /**
     * The source dialog (a SelectionDialog) with more sources than fit: scrolled down and back up,
     * a tap on its last shown row picks that row; a swipe on one without rows pages nothing; fire in
     * mode 5 answers its left key.
     */
    @Test
    public void d_theSourceDialogPicksTheTappedRowAndTakesASwipeWithoutRows() throws Exception {
        Emulator.start();
        String[] sources = new String[30];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = "Source " + i;
        }
        // Mode 3 with 30 sources, more than the dialog shows at once.
        SelectionDialog d = new SelectionDialog("CHOCIE", "Sources", sources, null, 3);
        d.confirm();
        GraphicsWrapper g = new GraphicsWrapper(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        d.render(g);
        // The first 30 presses scroll down and the next 30 scroll back up, rendering after each so
        // itemBounds follows the view.
        for (int i = 0; i < 2 * sources.length; i++) {
            d.keyPressed(i < sources.length ? -202 : -201);
            d.render(g);
        }
        int last = (Integer) LyricsTest.field(d, "visibleLines") - 1;
        // One pixel below the last shown row's y value, so the tap falls inside that row.
        int y = ((int[][]) LyricsTest.field(d, "itemBounds"))[last][1] + 1;
        d.pointerPressed(16, y);
        d.pointerReleased(16, y);
        Assert.assertEquals("the tapped row, not one scrolled out", last, d.getSelectedLine());

        // With null sources the dialog has no rows, so the upward drag from y 100 to 40 has
        // nothing to page.
        SelectionDialog none = new SelectionDialog("CHOCIE", "Sources", null, null, 5);
        none.pointerPressed(50, 100);
        none.pointerDragged(50, 40); // an upward swipe
        none.pointerReleased(50, 40);
        none.keyReleased(-205);
        Assert.assertEquals("fire answers the left key, the third button in mode 5", 3, none.getResult());
    }

    /** On the song's info list: "Free download", then OK on the first source. */
    static DownloadTask queueFreeDownload(String song) throws Exception {
        DownloadQueue.getInstance(); // the queue's lists are made on first use
        // Both lists are counted because a fast download can already have moved to the completed
        // list when the count is checked.
        int before = DownloadQueue.getDownloads().size() + DownloadQueue.getCompleted().size();
        // substring(7) drops "Band - ", so "Band - Song A" searches for "song a".
        OnlineMusicTest.search(song.substring(7).toLowerCase());
        OnlineMusicTest.choose(song);
        OnlineMusicTest.waitRow(5, "Free download");
        OnlineMusicTest.choose("Free download");
        Emulator.waitUntil("the source dialog shows", new Emulator.Check() {
            public boolean ok() {
                return AppCore.getInstance().getActivePopup() instanceof SelectionDialog;
            }
        });
        Emulator.key(-5);
        Assert.assertEquals("a task is queued", before + 1, DownloadQueue.getDownloads().size() + DownloadQueue.getCompleted().size());
        for (int i = 0; i < DownloadQueue.getDownloads().size(); i++) {
            DownloadTask t = (DownloadTask) DownloadQueue.getDownloads().elementAt(i);
            // Served URLs use + for spaces, so "Band - Song A" matches a URL ending in
            // "/media/Band+-+Song+A.wav".
            if (t.getUrl().endsWith("/media/" + song.replace(' ', '+') + ".wav")) {
                return t;
            }
        }
        // A task not found among the downloads has already ended, so the task counted above is the
        // last completed one.
        return (DownloadTask) DownloadQueue.getCompleted().lastElement();
    }

    /** OK on messages, Back until the main view shows. */
    static void toMainView() throws Exception {
        // At most 10 steps, stopping as soon as the current view's description is "Main".
        for (int i = 0; i < 10 && !"Main".equals(AppCore.getInstance().getCurrentView().getDescription()); i++) {
            Emulator.key(AppCore.getInstance().getActivePopup() != null ? -5 : -7);
        }
    }

    /** The download list's menu (left soft key): up or down to the entry with this label, then fire. */
    static void downloadMenu(String label) throws Exception {
        Emulator.key(-6);
        ActionItem menu = MenuRegistry.getMenu("DOWNLOADAMANAGE");
        // Eight presses down, then up, stopping once the label is selected; the assert below fails
        // if it never was.
        for (int i = 0; i < 16 && !label.equals(menu.getSelectedChild().getText()); i++) {
            Emulator.key(i < 8 ? -2 : -1);
        }
        Assert.assertEquals(label, menu.getSelectedChild().getText());
        Emulator.key(-5);
    }

    /**
     * Downloads are kept under player/download on the card with a name that differs from the
     * server's, so both names are given.
     */
    static void assertSameBytes(String serverName, String cardName) throws Exception {
        Assert.assertArrayEquals(Files.readAllBytes(new File(Emulator.serverData, serverName).toPath()),
                Files.readAllBytes(new File(Emulator.card, "player/download/" + cardName).toPath()));
    }

    /**
     * Compares, in list order, the fields each task must keep through a save and load; the caller
     * checks status separately.
     */
    static void assertSameTasks(Vector expected, Vector actual) {
        Assert.assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            DownloadTask e = (DownloadTask) expected.elementAt(i);
            DownloadTask a = (DownloadTask) actual.elementAt(i);
            Assert.assertEquals(e.getUrl(), a.getUrl());
            Assert.assertEquals(e.getFileName(), a.getFileName());
            Assert.assertEquals(e.getTitle(), a.getTitle());
            Assert.assertEquals(e.getId(), a.getId());
            Assert.assertEquals(e.getReferrer(), a.getReferrer());
            Assert.assertEquals(e.getSize(), a.getSize());
            Assert.assertEquals(e.getDownloaded(), a.getDownloaded());
        }
    }
}
