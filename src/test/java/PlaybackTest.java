import java.lang.reflect.Field;
import java.util.Properties;

import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 3: a track chosen in the list plays through AppCore and MediaPlayerThread, the next follows
 * at its end per the play mode, the skin's buttons pause, resume and skip, a held key seeks, and
 * the last track plays again at the next start with "Resume at start".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackTest {

    /**
     * Shared by all tests, which run in name order (so d before e) and depend on the list, play
     * mode and keys left by the ones before.
     */
    private static AppCore core;

    @BeforeClass
    public static void startWithTwoTracks() throws Exception {
        Emulator.start();
        core = AppCore.getInstance();
    }

    @Test
    public void a_aTrackChosenInTheListPlaysThenTheNextAtItsEnd() throws Exception {
        Emulator.waitUntil("the first-run scan ends", new Emulator.Check() {
            public boolean ok() {
                return core.getLibrary().size() == 2;
            }
        });
        Emulator.menu(0, 12); // Windows, Playlist
        Emulator.key(-2); // Media library
        Emulator.key(-5);
        Emulator.key(-2); // All tracks
        Emulator.key(-5);
        Emulator.key(-2); // the first track
        Emulator.key(-5);
        Assert.assertEquals(Player.STARTED, core.getPlayState());
        // Playing from the library makes the library itself the playing list.
        Assert.assertSame(core.getLibrary(), core.getPlayingList());
        Assert.assertEquals("Artist A - First Song.wav", core.getCurrentTrack().tags[1]);
        Assert.assertSame("the playing row", LibraryTest.listView().getItem(1), playingRow());

        waitForTrack(1);
        Emulator.waitUntil("the playing row follows", () -> LibraryTest.listView().getItem(2) == playingRow());
        // Sequential (m23, mode 0) stops after the last track.
        Emulator.waitUntil("stopped at the end", new Emulator.Check() {
            public boolean ok() {
                return core.getPlayState() == 0;
            }
        });
        // The index stays on the last track after playback stops.
        Assert.assertEquals(1, core.getPlayingIndex());
    }

    @Test
    public void b_repeatOnePlaysTheTrackAgainAndRepeatAllWraps() throws Exception {
        Emulator.menu(2, 25); // Play mode, Repeat one
        Assert.assertEquals(2, Settings.playMode);
        core.play(0);
        // Repeat one is seen as a new Player for the same index.
        final Player first = AppCore.getPlayer(core);
        Emulator.waitUntil("the same track again", new Emulator.Check() {
            public boolean ok() {
                return AppCore.getPlayer(core) != first && AppCore.getPlayer(core) != null;
            }
        });
        Assert.assertEquals(0, core.getPlayingIndex());

        Emulator.menu(2, 24); // Repeat all
        core.play(1);
        // Repeat all from the last track (1) wraps to track 0.
        waitForTrack(0);
        Assert.assertEquals(Player.STARTED, core.getPlayState());
    }

    @Test
    public void c_theSkinButtonsPauseResumeAndSkip() throws Exception {
        Emulator.menu(2, 25); // Repeat one: a track that ends does not move the index here
        Emulator.menu(0, 11); // Windows, Player
        core.play(0);
        Emulator.waitUntil("the track runs", new Emulator.Check() {
            public boolean ok() {
                // Media time is in microseconds, so 300000 is 0.3 s.
                return core.getMediaTime() > 300000;
            }
        });
        long before = core.getMediaTime();
        tap(core.getCurrentView().getProperty("Play"));
        Assert.assertEquals(300, core.getPlayState());
        // The pause must hold for 1.5 s without the track being treated as ended.
        Thread.sleep(1500);
        Assert.assertEquals("paused, not ended", 300, core.getPlayState());
        tap(core.getCurrentView().getProperty("Play"));
        Assert.assertEquals(Player.STARTED, core.getPlayState());
        Assert.assertEquals(0, core.getPlayingIndex());
        Assert.assertTrue("resumed where it paused", core.getMediaTime() >= before);

        tap(core.getCurrentView().getProperty("Next"));
        waitForTrack(1);
        tap(core.getCurrentView().getProperty("Prev"));
        waitForTrack(0);
        tap(core.getCurrentView().getProperty("Prev"));
        waitForTrack(1); // previous from the first wraps to the last

        // An MP3 added unread (as a download is) has its tags read as it starts; MicroEmulator's Player
        // tells no length, so the one from its header (200 frames, 5 s) is shown and moves the bar.
        byte[] mp3 = TagsTest.mp3(true, "Morning Light", "Blue Harbor");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(mp3);
        // Appends 180 copies of the last 417-byte frame, making 200 frames with the 20 already
        // there.
        for (int i = 20; i < 200; i++) {
            out.write(mp3, mp3.length - 417, 417);
        }
        Emulator.write(new java.io.File(Emulator.card, "music/Morning.mp3"), out.toByteArray());
        core.getPlayingList().add(FileUtil.trackOf("file:///c/music/Morning.mp3"));
        core.play(core.getPlayingList().size() - 1);
        Emulator.waitUntil("its length shows", () -> ((UiComponent) core.getCurrentView().getProperty("Time")).getText().endsWith(" / 00:05")
                && ((SlideControl) core.getCurrentView().getProperty("Progress")).getMaxValue() == 5);
        Assert.assertEquals("Morning Light", ((UiComponent) core.getCurrentView().getProperty("Title")).getText());
        Assert.assertEquals("Blue Harbor", ((UiComponent) core.getCurrentView().getProperty("Artist")).getText());
    }

    @Test
    public void e_resumeAtStartPlaysTheLastTrackAgain() throws Exception {
        Emulator.menu(4, 38); // Settings, Resume at start
        Assert.assertTrue(Settings.autoResume);
        core.play(1);
        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.lastListIndex", "Settings.mediaMode");
        Assert.assertEquals("2", next.getProperty("Settings.lastListIndex"));
        Assert.assertEquals("a player was opened", "1", next.getProperty("Settings.mediaMode"));
    }

    @Test
    public void d_aHeldNextKeySeeksAndItsReleaseResumesWithoutSkipping() throws Exception {
        Emulator.writeWav(new java.io.File(Emulator.card, "music/Long.wav"), 90000);
        // The size before adding, so the first added track lands at this index.
        final int index = core.getPlayingList().size();
        // A text file and a second Long.wav are not added; gone.wav (no such file) is.
        core.enqueueUrls(new String[] { "file:///c/music/Long.wav", "file:///c/readme.txt", "file:///c/music/Long.wav", "file:///c/music/gone.wav" }, true);
        Emulator.waitUntil("the track is added", new Emulator.Check() {
            public boolean ok() {
                return core.getPlayingList().size() > index;
            }
        });
        // Settings is global: key 3 stays as Next for the later tests.
        Settings.keyCodes[3] = '3'; // Next on 3; held, it fast-forwards (m17)
        core.play(index);
        Emulator.waitUntil("the track runs", new Emulator.Check() {
            public boolean ok() {
                return core.getMediaTime() > 1000000L;
            }
        });
        Emulator.onUi(new Runnable() {
            public void run() {
                Display2.getInstance().keyPressed('3');
            }
        });
        // Held for 1.5 s so it counts as a held key, not a press.
        Thread.sleep(1500);
        Emulator.onUi(new Runnable() {
            public void run() {
                Display2.getInstance().keyReleased('3');
            }
        });
        Emulator.idle();
        // Waits up to 40 × 50 ms = 2 s for the position to pass 5 s.
        for (int i = 0; i < 40 && core.getMediaTime() <= 5000000L; i++) {
            Thread.sleep(50);
        }
        long t = core.getMediaTime();
        Assert.assertTrue("sought forward: " + t, t > 5000000L);
        Assert.assertEquals("the release does not skip", index, core.getPlayingIndex());
        Thread.sleep(1000);
        // At most 3 s gained in 1 s, so fast-forward has stopped.
        Assert.assertTrue("plays on at normal speed", core.getMediaTime() - t < 3000000L);

        // Next reaches gone.wav, which gives no Player: playback goes on past it, round to the first track.
        Assert.assertEquals(index + 2, core.getPlayingList().size());
        Emulator.menu(1, 19);
        Emulator.waitUntil("a track from the list's start plays", new Emulator.Check() {
            public boolean ok() {
                return core.getPlayingIndex() < index && core.getPlayState() == Player.STARTED;
            }
        });

        // Playback, Fast forward from the menu, on an MP3 of 21 s: one step of 5 s in the same track, then normal speed.
        java.io.ByteArrayOutputStream mp3 = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 40; i++) {
            mp3.write(TagsTest.mp3(false, null, null));
        }
        Emulator.write(new java.io.File(Emulator.card, "music/Long.mp3"), mp3.toByteArray());
        core.getPlayingList().add(FileUtil.trackOf("file:///c/music/Long.mp3"));
        core.play(index + 2);
        Emulator.waitUntil("the MP3 runs", () -> core.getMediaTime() > 1000000L);
        t = core.getMediaTime();
        Emulator.menu(1, 17);
        // The reopened line may tell its position only a while after it starts.
        for (int i = 0; i < 80 && core.getMediaTime() - t <= 5000000L; i++) {
            Thread.sleep(50);
        }
        long stepped = core.getMediaTime();
        // One step adds a little over 5 s, so the gain must lie between 5 and 10 s.
        Assert.assertTrue("one step: " + (stepped - t), stepped - t > 5000000L && stepped - t < 10000000L);
        Thread.sleep(2000);
        Assert.assertEquals("the same track plays on", index + 2, core.getPlayingIndex());
        Assert.assertEquals(Player.STARTED, core.getPlayState());
        Assert.assertTrue("no more steps", core.getMediaTime() - stepped < 3000000L);
        // A step past the end (in its last 5 s) ends the track: with Repeat all, the list's first track follows.
        Emulator.menu(2, 24);
        // 17 s into the 21 s track is within its last 5 s.
        Emulator.waitUntil("the last 5 s", () -> core.getMediaTime() > 17000000L);
        Emulator.menu(1, 17);
        waitForTrack(0);
    }

    private static void waitForTrack(final int index) throws Exception {
        Emulator.waitUntil("track " + index + " plays", new Emulator.Check() {
            public boolean ok() {
                return core.getPlayingIndex() == index && core.getPlayState() == Player.STARTED;
            }
        });
    }

    private static Object playingRow() throws Exception {
        // Reads the private field playingItem by name. Renaming it breaks this test.
        Field f = PlaylistScreen.class.getDeclaredField("playingItem");
        f.setAccessible(true);
        return f.get(LibraryTest.listView());
    }

    /** A pointer press and release on the middle of a skin control. */
    private static void tap(Object control) throws Exception {
        final UiComponent c = (UiComponent) control;
        // Transitions must end first, or the control's position may still be moving.
        LibraryTest.afterTransitions();
        Emulator.onUi(new Runnable() {
            public void run() {
                // The middle of the control, in absolute screen coordinates.
                int x = c.getAbsoluteX() + c.getWidth() / 2;
                int y = c.getAbsoluteY() + c.getHeight() / 2;
                Display2.getInstance().pointerPressed(x, y);
                Display2.getInstance().pointerReleased(x, y);
            }
        });
        Emulator.idle();
    }

    /**
     * The player view's skin widgets: a play-mode Icon with no picture shows its comma-separated
     * labels, one per frame, even with more labels than frames; its title Text takes an empty list
     * of lines.
     */
    @Test
    public void f_aModeIconWithMoreLabelsThanFramesAndATitleWithNoLines() throws Exception {
        FrameIcon icon = new FrameIcon("Mode");
        icon.setText("Order, Repeat, Shuffle");
        SpriteData frames = new SpriteData();
        frames.indices = new int[] { 0, 2 };
        icon.setSelection(frames);
        icon.confirm();
        // Two frames (indices 0 and 2) keep two labels, trimmed of the space after each comma:
        // "Order" and "Repeat"; "Shuffle" is dropped.
        Assert.assertArrayEquals(new String[] { "Order", "Repeat" }, (String[]) LyricsTest.field(icon, "labels"));

        ScrollText title = new ScrollText("Title", "A title");
        title.setParent(new CoverScreen());
        title.setLines(new String[0]);
        // An empty list of lines must not count as finished.
        Assert.assertFalse(title.isFinished());
    }
}
