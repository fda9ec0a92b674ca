/*
 * Wraps each lyric line and each tag to the screen width on a background thread and measures every
 * wrapped row, then hands the arrays to LyricScreen and polls AppCore every 80 ms, passing the
 * media time divided by 1000 while the player is started. The thread ends when stopRequested is
 * set or the screen's state moves off 5.
 */
import javax.microedition.media.Player;

/**
 * Lays out the loaded lyrics for the lyric screen, then keeps its position in step with the
 * player's media time until stopped.
 */
final class TickerThread extends Thread {
    volatile boolean stopRequested = false;
    private LyricScreen screen;

    TickerThread(LyricScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        LyricsFile lyrics = screen.lyrics;
        // When the screen has no lyrics, the sync thread's store is used; with neither, the thread
        // returns before it changes the screen's state.
        if (lyrics == null && LyricScreen.syncThread != null) {
            lyrics = LyricScreen.syncThread.lyricStore;
        }
        if (lyrics == null) {
            return;
        }
        screen.setState(4);
        screen.lyrics = lyrics;
        Font2 font = screen.getFont();
        if (font == null) {
            font = Font2.getDefault();
        }
        int width = screen.getWidth();
        int count = lyrics.getLineCount();
        String[][] synced = new String[count][];
        int[][] widths = new int[count][];
        for (int i = 0; i < count; i++) {
            synced[i] = TextUtils.wrapText(lyrics.getLine(i), font, width);
            widths[i] = new int[synced[i].length];
            for (int j = 0; j < synced[i].length; j++) {
                widths[i][j] = TextUtils.measureWidth(synced[i][j], font);
            }
        }
        String[][] plain = new String[lyrics.getTagCount()][];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = TextUtils.wrapText(lyrics.getTag(i), font, width);
        }
        // A stop requested during layout drops the arrays, so the screen never receives rows from
        // a cancelled run.
        if (this.stopRequested) {
            return;
        }
        screen.plainLyrics = plain;
        screen.syncedLyrics = synced;
        screen.rowWidths = widths;
        screen.setState(5);
        screen.remove();
        // Any other state set on the screen ends this loop, just as stopRequested does.
        while (!this.stopRequested && screen.getState() == 5) {
            AppCore core = AppCore.getInstance();
            if (core.getPlayState() == Player.STARTED) {
                screen.updatePosition((int) (core.getMediaTime() / 1000));
            }
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }
}
