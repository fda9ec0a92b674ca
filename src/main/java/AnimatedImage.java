import javax.microedition.lcdui.Image;

/**
 * The Class AnimatedImage.
 */
public final class AnimatedImage extends ChildNode implements
        ScreenHandler {

    /**
     * The frame count.
     */
    private int frameCount;

    /**
     * The frame width.
     */
    private int frameWidth;

    /**
     * The frame height.
     */
    private int frameHeight;

    /**
     * The frame index.
     */
    private int frameIndex;

    /**
     * The last frame time.
     */
    private long lastFrameTime;

    /**
     * The sheet.
     */
    private Image sheet;

    /**
     * The frame offset.
     */
    private Rect frameOffset;

    /**
     * The frame delay.
     */
    private int frameDelay;

    /**
     * The looping.
     */
    private boolean looping = true;

    /**
     * The frames.
     */
    private SpriteData frames;

    /**
     * Instantiates a new animated image.
     */
    public AnimatedImage() {
    }

    /**
     * Instantiates a new animated image.
     *
     * @param fileName the file name
     */
    public AnimatedImage(String fileName) {
        setDescription(fileName);
    }

    public final SpriteData getSelection() {
        return frames;
    }

    /**
     * Applies the sprite data (frame index, count, looping, delay and frame
     * sheet) and starts the animation.
     */
    public final void confirm() {
        // Index 0 is the start frame, 1 the frame count, 2 frames per second; flags[0] is looping.
        // Without indices the previous values stay.
        if (frames.indices != null) {
            frameIndex = frames.indices[0];
            frameCount = frames.indices[1];
            looping = frames.flags[0];
            if (frames.indices[2] > 0) {
                // Frames per second to delay in ms with integer division: 12 fps gives 1000 / 12 =
                // 83 ms. Zero or less falls back to 30 ms.
                frameDelay = 1000 / (frames.indices[2]);
            } else {
                frameDelay = 30;
            }
        }
        if (frames.altFrames != null && frames.altFrames[0] != null) {
            sheet = frames.altFrames[0].getImage();
            if (sheet != null) {
                frameOffset = frames.altFrames[0].getRegion();
                if (frameOffset != null) {
                    frameWidth = frameOffset.getWidth();
                    frameHeight = frameOffset.getHeight();
                } else {
                    frameWidth = sheet.getWidth();
                    frameHeight = sheet.getHeight();
                }
                // The sheet is a horizontal strip: a 240 px wide region with 8 frames gives 30 px
                // per frame. A frame count of 0 throws ArithmeticException here.
                frameWidth /= frameCount;
            }
        }
        // Registration throws if the component is not yet on a screen, so confirm must follow
        // attachment.
        register();
    }

    /**
     * Clears the image.
     */
    public final void cancel() {
        setImage(null);
    }

    /**
     * Paints the background and the current frame.
     *
     * @param g the g
     */
    protected final void paint(GraphicsWrapper g) {
        super.paintBackground(g);
        // An index at or past the count draws nothing, which also covers a count of 0.
        if (sheet != null && frameIndex < frameCount) {
            int x = 0, y = 0;
            if (frameOffset != null) {
                x = frameOffset.getX();
                y = frameOffset.getY();
            }
            // The frame's x is offset by frameWidth * frameIndex within the strip.
            g.drawImageRegion(sheet, x + frameWidth * frameIndex, y, frameWidth,
                    frameHeight, 0, 0, 0, 0);
        }
    }

    public final void setSelection(SpriteData data) {
        this.frames = data;
    }

    /**
     * Registers for repainting this animation frame at timed intervals.
     */
    public final void register() {
        ContainerScreen screen;
        if ((screen = findContainer()) != null) {
            // The timer starts from now, so the first frame change waits one full delay.
            lastFrameTime = System.currentTimeMillis();
            screen.addObserver(this);
        } else {
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
        }
    }

    /**
     * Unregisters this frame to stop the animation.
     */
    public final void unregister() {
        ContainerScreen screen;
        if ((screen = findContainer()) != null) {
            lastFrameTime = System.currentTimeMillis();
            screen.removeObserver(this);
            // Stopping rewinds to frame 0, so a later register starts from the first frame.
            frameIndex = 0;
        } else {
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
        }
    }

    /**
     * Advances to the next frame once the frame delay has passed.
     *
     * @return true, if the frame changed and must be repainted
     */
    public final boolean update() {
        boolean result = false;

        // Called on each screen tick; returns true only when a repaint is needed.
        if (isFocusable()  && (lastFrameTime + frameDelay < System.currentTimeMillis())) {
            lastFrameTime = System.currentTimeMillis();
            frameIndex += 1;
            if (frameIndex < frameCount) {
                result = true;
            } else if (looping) {
                // With the index equal to the count, this wraps back to 0.
                frameIndex %= frameCount;
                result = true;
            } else {
                ContainerScreen screen;
                if ((screen = findContainer()) != null) {
                    // A non-looping animation removes itself after the last frame; the index stays
                    // past the last frame, so paint stops drawing it.
                    screen.removeObserver(this);
                }
            }
        }
        return result;
    }

    /**
     * Sets the looping field.
     *
     * @param looping The new looping
     */
    public final void setLooping(boolean looping) {
        this.looping = looping;
    }
}
