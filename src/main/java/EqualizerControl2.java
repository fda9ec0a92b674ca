/*
 * Draws each band of the shared static equalizer as a vertical slider, side by side, and changes
 * the levels from keys and the pointer. confirm reads the slider width from the style. When an
 * equalizer exists and the parent is a CoverScreen, confirm also shows the EQ menu and takes key
 * focus. paint, keyPressed and pointTo all read the same static equalizer and the current band.
 * Each level change goes through setLevel, which clamps the level, sets it on the equalizer and
 * copies every band's level into Settings.
 */
import javax.microedition.amms.control.audioeffect.EqualizerControl;

/**
 * Skin equalizer (Equalizer element): one vertical slider per band of the AMMS equalizer. Left and
 * right choose a band, up and down set its level. indices are {SlideWidth}; altFrames are
 * {SlideSelectBackground, SlideBackground, Slide, SlideHandle}; offsets are {SlideBackground,
 * SlideBorder, Slide, SlideHandle, SlideSelectBackground}.
 */
public final class EqualizerControl2 extends ChildNode implements ScreenHandler {
    /**
     * Shared by every instance. While it is null, paint draws only the base node, keys and the
     * pointer change nothing, and confirm shows no menu.
     */
    public static EqualizerControl equalizer = null;
    private SpriteData source;
    /**
     * Index of the chosen band, kept in 0..bands-1 by the wrap in keyPressed and the clamp in
     * pointTo.
     */
    private int band = 0;
    /**
     * Width in pixels of each slider track, also used as the knob height. It stays 10 until
     * confirm copies indices[0].
     */
    private int slideWidth = 10;

    public EqualizerControl2(String id) {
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
            this.slideWidth = this.source.indices[0];
        }
        // The EQ menu is the view's menu while the panel shows (CoverScreen.showMenu), as LyricScreen does with LYRC.
        if (equalizer != null && this.getParent() instanceof CoverScreen) {
            ActionItem menu = MenuRegistry.getMenu("EQ");
            menu.addListener(AppCore.getInstance());
            menu.setParent(null);
            ((CoverScreen) this.getParent()).showMenu(menu);
            // Keys reach only the window's selected child: the panel takes them.
            ((CoverScreen) this.getParent()).selectChild(this);
        }
    }

    public final void cancel() {
        this.setImage(null);
    }

    protected final void paint(GraphicsWrapper g) {
        super.paint(g);
        EqualizerControl eq = equalizer;
        if (eq == null || this.source == null || this.source.offsets == null) {
            return;
        }
        int bands = eq.getNumberOfBands();
        int min = eq.getMinBandLevel();
        // The level span is at least 1, so the division below never divides by zero when the
        // minimum equals the maximum.
        int range = Math.max(1, eq.getMaxBandLevel() - min);
        int h = this.getHeight();
        int column = this.getWidth() / Math.max(1, bands);
        int knob = this.slideWidth;
        BitmapRef[] bitmaps = this.source.altFrames;
        int[][] colors = this.source.offsets;
        for (int i = 0; i < bands; i++) {
            // Each band gets an equal column with its track centred in it. For example, width 100
            // and 5 bands give 20-pixel columns, and slideWidth 10 starts track i at 20*i + 5.
            int x = column * i + ((column - this.slideWidth) >> 1);
            if (i == this.band) {
                // Only the chosen band gets the selection background across its whole column. It
                // is drawn first, so the track lies over it.
                SlideControl.drawPart(g, bitmaps[0], colors[4], column * i, 0, column, h, 0, 0);
            }
            SlideControl.drawPart(g, bitmaps[1], colors[0], x, 0, this.slideWidth, h, 0, 0);
            // Knob offset from the bottom, from 0 at the minimum level to h - knob at the maximum.
            // For example, h 100, knob 10, levels -1200..1200 and level 0 give 1200*90/2400 = 45,
            // so the knob top is at y 45.
            int pos = (eq.getBandLevel(i) - min) * (h - knob) / range;
            // The fill starts at the knob's middle, h - pos - knob/2, and its height pos + knob/2
            // makes it end at the bottom edge.
            SlideControl.drawPart(g, bitmaps[2], colors[2], x, h - pos - knob / 2, this.slideWidth, pos + knob / 2, 0, h - pos - knob / 2);
            // A border colour whose top byte is 0xff draws no outline.
            if (colors[1][0] >>> 24 != 255) {
                g.setColor(colors[1][0]);
                g.drawRoundRect(x, 0, this.slideWidth - 1, h - 1, 0, 0);
            }
            // The knob is drawn last, over the fill and the outline.
            SlideControl.drawPart(g, bitmaps[3], colors[3], x, h - pos - knob, this.slideWidth, knob, 0, 0);
        }
    }

    /**
     * Sets the level of the chosen band within the band range and keeps it in Settings as the
     * applied levels (eqPreset 0, eqBandLevels[0]), as TTPod.initEqualizer reads them.
     */
    private void setLevel(int level) {
        EqualizerControl eq = equalizer;
        int bands = eq.getNumberOfBands();
        eq.setBandLevel(Math.max(eq.getMinBandLevel(), Math.min(eq.getMaxBandLevel(), level)), this.band);
        // The stored array is replaced when it is missing or shorter than the band count, then
        // refilled with every band's current level, not only the changed one.
        if (Settings.eqBandLevels[0] == null || Settings.eqBandLevels[0].length < bands) {
            Settings.eqBandLevels[0] = new int[bands];
        }
        for (int i = 0; i < bands; i++) {
            Settings.eqBandLevels[0][i] = eq.getBandLevel(i);
        }
        Settings.eqPreset = 0;
        this.remove();
    }

    public final void keyPressed(int keyCode) {
        EqualizerControl eq = equalizer;
        if (eq != null && eq.getNumberOfBands() > 0) {
            int bands = eq.getNumberOfBands();
            // One step is a twentieth of the level range, at least 1. For example, -1200..1200
            // gives 120.
            int step = Math.max(1, (eq.getMaxBandLevel() - eq.getMinBandLevel()) / 20);
            if (keyCode == -203) {
                // Wraps backwards: with 5 bands, band 0 becomes 4. The -204 branch wraps forward
                // from 4 to 0.
                this.band = (this.band + bands - 1) % bands;
                this.remove();
            } else if (keyCode == -204) {
                this.band = (this.band + 1) % bands;
                this.remove();
            } else if (keyCode == -201) {
                this.setLevel(eq.getBandLevel(this.band) + step);
            } else if (keyCode == -202) {
                this.setLevel(eq.getBandLevel(this.band) - step);
            }
        }
        // The key always goes on to the base node, after any change above.
        super.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        // A held key repeats the same band move or level step.
        this.keyPressed(keyCode);
    }

    public final void pointerPressed(int x, int y) {
        this.pointTo(x, y);
        super.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y) {
        this.pointTo(x, y);
        super.pointerDragged(x, y);
    }

    private void pointTo(int x, int y) {
        EqualizerControl eq = equalizer;
        int bands;
        int length = this.getHeight() - this.slideWidth;
        // The track length must be positive because the level below is divided by it.
        if (eq != null && (bands = eq.getNumberOfBands()) > 0 && length > 0) {
            // Picks the column under x, clamped to a real band. For example, width 100, 5 bands
            // and x 57 give 285/100 = 2.
            this.band = Math.max(0, Math.min(bands - 1, x * bands / Math.max(1, this.getWidth())));
            int pos = this.getHeight() - y - this.slideWidth / 2;
            // Reverses paint's knob position. With height 100 and slideWidth 10 the track length
            // is 90. With levels -1200..1200, y 50 gives pos 45 and level -1200 + 45*2400/90 = 0.
            // Points outside the track are clamped by setLevel.
            this.setLevel(eq.getMinBandLevel() + pos * (eq.getMaxBandLevel() - eq.getMinBandLevel()) / length);
        }
    }
}
