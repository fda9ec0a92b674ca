import java.util.Random;

import javax.microedition.media.Player;

/**
 * Skin spectrum analyzer (Analyzer element). MIDP gives no samples, so while the player is started
 * the bars rise to random heights and fall back, each with a falling peak cap FadeSize high; when
 * it is not, the bars sink to rest. indices are {SlideNum, SlideWidth, Style, FadeSize}; offsets and
 * altFrames are {SlideBackground, SlideForeground, SlideFade}.
 */
public final class AnalyzerControl extends ChildNode implements ScreenHandler {
    /**
     * One generator is shared by every analyzer.
     */
    private static final Random random = new Random();
    private SpriteData source;
    private int[] levels = new int[18];
    private int[] peaks = new int[18];
    private int barWidth = 5;
    private int fadeSize = 0;
    private long lastTick = 0;

    public AnalyzerControl(String id) {
        this.setDescription(id);
    }

    public final SpriteData getSelection() {
        return this.source;
    }

    public final void setSelection(SpriteData spriteData) {
        this.source = spriteData;
    }

    public final void confirm() {
        if (this.source != null && this.source.indices != null) {
            // SlideNum 0 or less still gives one bar, so paint never divides by a zero count.
            this.levels = new int[Math.max(1, this.source.indices[0])];
            this.peaks = new int[this.levels.length];
            this.barWidth = this.source.indices[1];
            this.fadeSize = this.source.indices[3];
        }
        ContainerScreen screen = this.findContainer();
        if (screen != null) {
            screen.addObserver(this);
        }
    }

    public final void cancel() {
        this.setImage(null);
    }

    /**
     * Per-frame step: returns true when the bars moved and must be repainted.
     */
    public final boolean update() {
        long now = System.currentTimeMillis();
        // At most one step every 80 ms, about 12 a second. Calls in between report no change.
        if (now - this.lastTick < 80) {
            return false;
        }
        this.lastTick = now;
        boolean playing = AppCore.getInstance().getPlayState() == Player.STARTED;
        int h = this.getHeight();
        // Bars fall an eighth of the height per step, at least 1 pixel. A height of 40 falls 5 per
        // step.
        int fall = Math.max(1, h >> 3);
        boolean changed = false;
        for (int i = 0; i < this.levels.length; i++) {
            int level = Math.max(0, this.levels[i] - fall);
            if (playing) {
                // The >>> 1 clears the sign bit so the remainder lies in 0..h.
                level = Math.max(level, (random.nextInt() >>> 1) % (h + 1));
            }
            // The peak sinks one pixel per step and never below its bar.
            int peak = Math.max(level, this.peaks[i] - 1);
            if (level != this.levels[i] || peak != this.peaks[i]) {
                this.levels[i] = level;
                this.peaks[i] = peak;
                changed = true;
            }
        }
        return changed;
    }

    protected final void paint(GraphicsWrapper g) {
        super.paint(g);
        if (this.source == null || this.source.offsets == null) {
            return;
        }
        int h = this.getHeight();
        int count = this.levels.length;
        BitmapRef[] bitmaps = this.source.altFrames;
        int[][] colors = this.source.offsets;
        for (int i = 0; i < count; i++) {
            // Bars are spread evenly over the width. Width 90 and 18 bars put them at x = 0, 5, 10
            // and so on.
            int x = i * this.getWidth() / count;
            // A level kept from a taller size is clamped to the current height.
            int level = Math.min(this.levels[i], h);
            SlideControl.drawPart(g, bitmaps[0], colors[0], x, 0, this.barWidth, h - level, 0, 0);
            SlideControl.drawPart(g, bitmaps[1], colors[1], x, h - level, this.barWidth, level, 0, h - level);
            if (this.fadeSize > 0) {
                // The cap sits fadeSize above the peak, held inside the top edge.
                int y = Math.max(0, h - Math.min(this.peaks[i], h) - this.fadeSize);
                SlideControl.drawPart(g, bitmaps[2], colors[2], x, y, this.barWidth, this.fadeSize, 0, y);
            }
        }
    }
}
