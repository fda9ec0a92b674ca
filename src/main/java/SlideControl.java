/*
 * Draws a slider from a SpriteData and keeps an integer value from 0 to maxValue in step with keys
 * and the pointer. Frame 0 (or colour 0) fills the track from the start up to the handle's centre,
 * and frame 1 draws the handle. The value is scaled into the track length that is left after the
 * handle. Call confirm after setSelection: it sets the orientation and handle size, and paint, the
 * key handlers and the pointer handlers all read those fields. Every change of value goes through
 * setValue, which calls remove only when the value really differs.
 */
import javax.microedition.lcdui.Image;

/**
 * Skin slider (Slide element): a track filled up to the value and a handle, moved by keys or the
 * pointer. indices are {Style, HandlePix}; Style 1 runs vertically, from the bottom up.
 */
public final class SlideControl extends ChildNode implements ScreenHandler {
    /**
     * Holds the track and handle frames (altFrames), the fallback colours (offsets) and the two
     * indices. While it is null, paint draws only what super.paint draws.
     */
    private SpriteData source;
    private int value = 0;
    private int maxValue = 0;
    private boolean vertical = false;
    /**
     * Handle length along the track, in pixels. It stays 0 until confirm runs, so until then the
     * whole length serves as track.
     */
    private int handleSize = 0;

    public SlideControl(String id) {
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
            // Only Style 1 is vertical; any other value gives a horizontal slider.
            this.vertical = this.source.indices[0] == 1;
            this.handleSize = this.source.indices[1];
            Image image;
            // A HandlePix that is not positive is replaced by the handle image's height when
            // vertical or its width when horizontal. With no handle image the size stays as given.
            if (this.handleSize <= 0 && this.source.altFrames[1] != null && (image = this.source.altFrames[1].getImage()) != null) {
                this.handleSize = this.vertical ? image.getHeight() : image.getWidth();
            }
        }
    }

    public final void cancel() {
        this.setImage(null);
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        // An equal value skips remove, so key repeats and pointer drags at either end trigger
        // nothing.
        if (value != this.value) {
            this.value = value;
            this.remove();
        }
    }

    public final int getMaxValue() {
        return this.maxValue;
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    protected final void paint(GraphicsWrapper g) {
        super.paint(g);
        if (this.source == null || this.source.offsets == null) {
            return;
        }
        int w = this.getWidth();
        int h = this.getHeight();
        int length = this.vertical ? h : w;
        int pos = 0;
        if (this.maxValue > 0) {
            // Clamps value into 0..maxValue and scales it to the span left after the handle.
            // Example: width 100, handle 10, value 5 of max 10 gives pos 90*5/10 = 45. A maximum
            // of 0 or less keeps pos at 0 and avoids dividing by zero.
            pos = (length - this.handleSize) * Math.max(0, Math.min(this.value, this.maxValue)) / this.maxValue;
        }
        if (this.vertical) {
            // The vertical fill runs from the handle's centre down to the bottom edge. It takes
            // the same bottom strip of the track bitmap (source y = h - pos - handleSize/2), so
            // the image stays in place while more of it shows.
            drawPart(g, this.source.altFrames[0], this.source.offsets[0], 0, h - pos - this.handleSize / 2, w, pos + this.handleSize / 2, 0, h - pos - this.handleSize / 2);
            // The handle's top is at h - pos - handleSize, so pos 0 puts the handle flush with the
            // bottom.
            drawPart(g, this.source.altFrames[1], this.source.offsets[1], 0, h - pos - this.handleSize, w, this.handleSize, 0, 0);
        } else {
            // The horizontal fill runs from the left edge to the handle's centre, taken from the
            // left of the track bitmap.
            drawPart(g, this.source.altFrames[0], this.source.offsets[0], 0, 0, pos + this.handleSize / 2, h, 0, 0);
            drawPart(g, this.source.altFrames[1], this.source.offsets[1], pos, 0, this.handleSize, h, 0, 0);
        }
    }

    /**
     * Draws the part (sx, sy, w, h) of the bitmap at (x, y), or fills the rectangle with the first
     * colour when there is no bitmap. A colour whose top byte is 0xFF is not drawn.
     */
    static void drawPart(GraphicsWrapper g, BitmapRef bitmap, int[] colors, int x, int y, int w, int h, int sx, int sy) {
        Image image;
        if (bitmap != null && (image = bitmap.getImage()) != null) {
            Rect region = bitmap.getRegion();
            int iw = image.getWidth();
            int ih = image.getHeight();
            // A region turns sx and sy into absolute image coordinates and makes iw and ih the
            // region's right and bottom edges, so the clipping below stays inside the region.
            if (region != null) {
                iw = region.getWidth();
                ih = region.getHeight();
                sx += region.getX();
                sy += region.getY();
                iw += region.getX();
                ih += region.getY();
            }
            // Clips the request to what the image holds past sx and sy. A width or height that is
            // not positive, or a negative source point, skips the draw.
            w = Math.min(w, iw - sx);
            h = Math.min(h, ih - sy);
            if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
                g.drawImageRegion(image, sx, sy, w, h, 0, x, y, 0);
            }
        } else if (colors != null && colors[0] >>> 24 != 255 && w > 0 && h > 0) {
            g.setColor(colors[0]);
            g.fillRect(x, y, w, h);
        }
    }

    public final void keyPressed(int keyCode) {
        // The step is a twentieth of the maximum and at least 1: maxValue 50 gives 2, maxValue 10
        // gives 1.
        int step = Math.max(1, this.maxValue / 20);
        // Vertical and horizontal sliders each listen to their own pair of key codes. The result
        // is clamped to 0..maxValue.
        if (keyCode == (this.vertical ? -201 : -204)) {
            this.setValue(Math.min(this.maxValue, this.value + step));
        } else if (keyCode == (this.vertical ? -202 : -203)) {
            this.setValue(Math.max(0, this.value - step));
        }
        // The key is passed on to the base node even when it moved the slider.
        super.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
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
        // The handle's centre follows the pointer, measured up from the bottom when vertical.
        // Example: width 110, handle 10, max 100, x 55 gives pos 50 and length 100, so the value
        // is 50. A track no longer than the handle leaves the value unchanged.
        int length = (this.vertical ? this.getHeight() : this.getWidth()) - this.handleSize;
        int pos = (this.vertical ? this.getHeight() - y : x) - this.handleSize / 2;
        if (length > 0) {
            this.setValue(Math.max(0, Math.min(this.maxValue, pos * this.maxValue / length)));
        }
    }
}
