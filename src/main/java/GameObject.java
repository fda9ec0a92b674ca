/**
 * Base for drawable objects that take their position and size from source and target ScreenInfos.
 * Subclasses supply update and paint.
 */
public abstract class GameObject {

    /**
     * Set by initialize or the setters, and cleared by reset.
     */
    protected UiComponent frontComponent;
    protected UiComponent backComponent;

    /**
     * Stored by setFrames and cleared by reset.
     */
    protected ScreenInfo frame, hitFrame;
    /**
     * The update methods copy position, scroll offset and size from these frames; each of them
     * leaves its fields untouched while its frame is null.
     */
    protected ScreenInfo sourceFrame, targetFrame;

    protected UiComponent overlay;

    /**
     * Each value is either set directly (initialize, setSourcePosition, setSourceOffset) or
     * refreshed from a frame by an update method, and whichever ran last wins.
     */
    protected int targetX, targetY,
                targetOffsetX, targetOffsetY,
                sourceX, sourceY,
                sourceOffsetX, sourceOffsetY;

    protected int width = 50, height = 50;

    /**
     * Changed only by updateBounds, which needs both frames.
     */
    protected int sourceWidth = 50, sourceHeight = 50;

    protected int targetWidth = 50, targetHeight = 50;

    protected boolean mirrored = false;
    /**
     * shown and hidden are independent flags, and only reset clears them, so an object can be both
     * shown and hidden.
     */
    protected boolean shown;

    private boolean hidden;

    protected UiComponent listener = null;

    /** Performs the update logic of this object. */
    public abstract boolean update();

    public final boolean isShown() { return shown; }

    /** Draws this object.
     * @param g where to draw the image
     */
    public abstract void paint(GraphicsWrapper g);

    public void setBackComponent(UiComponent src) {
        this.backComponent = src;
    }

    public void setFrontComponent(UiComponent src) {
        this.frontComponent = src;
    }

    public final boolean isHidden() { return hidden; }

    /**
     * Fills in components, positions, offsets and size while holding g's monitor. It then queues g
     * with Display2 as the last step, so it is queued only after those fields are set; frames,
     * flags and the source and target sizes are left as they were.
     */
    public static final void initialize(
            GameObject g,
            UiComponent frontComponent,
            int sourceX, int sourceY,
            int sourceOffsetX, int sourceOffsetY,
            UiComponent backComponent,
            int targetX, int targetY,
            int targetOffsetX, int targetOffsetY,
            int width,
            int height)
    {
        synchronized (g) {
            g.frontComponent = frontComponent;
            g.backComponent = backComponent;

            g.setSourcePosition(sourceX, sourceY);
            g.setSourceOffset(sourceOffsetX, sourceOffsetY);

            g.targetX = targetX;
            g.targetY = targetY;
            g.targetOffsetX = targetOffsetX;
            g.targetOffsetY = targetOffsetY;
            g.setSize(width, height);
            Display2.getInstance().addPendingOverlay(g);
        }
    }

    /** Clears the images, frames, listener and flags of this object. */
    public void reset() {
        // Positions, offsets and sizes are not reset and keep their previous values.
        backComponent = frontComponent = null;
        hitFrame = frame = targetFrame = sourceFrame = null;

        overlay = null;

        listener = null;
        hidden = shown = mirrored = false;
    }

    public final void updateBounds() {
        // If either frame is null, none of the four sizes change. Otherwise a frame width of -30
        // becomes 30, and 0 becomes 1.
        if (sourceFrame != null && targetFrame != null) {
            sourceWidth = Math.max(1, Math.abs(sourceFrame.getWidth()));
            sourceHeight = Math.max(1, Math.abs(sourceFrame.getHeight()));
            targetWidth = Math.max(1, Math.abs(targetFrame.getWidth()));
            targetHeight = Math.max(1, Math.abs(targetFrame.getHeight()));
        }
    }

    /** Sets the width and height in pixels for this GameObject.
     * Negative values are made positive and values below 1 become 1.
     */
    public void setSize(int width, int height) {
        // For example, setSize(-20, 0) gives a width of 20 and a height of 1.
        this.width = Math.max(1, Math.abs(width));
        this.height = Math.max(1, Math.abs(height));
    }

    /**
     * Only stores references; coordinates, offsets and sizes change later, when the update methods
     * are called.
     */
    public final void setFrames(ScreenInfo source, ScreenInfo target, ScreenInfo frame, ScreenInfo hitFrame, UiComponent overlay, boolean mirror) {
        sourceFrame = source;
        targetFrame = target;
        this.frame = frame;
        this.hitFrame = hitFrame;
        this.overlay = overlay;
        mirrored = mirror;
    }

    public void show() { this.shown = true; }
    public void hide() { this.hidden = true; }

    /**
     * Takes targetX and targetY from the frame's left and top.
     */
    public final void updateTarget() {
        if (targetFrame != null) {
            targetX = targetFrame.getLeft();
            targetY = targetFrame.getTop();
        }
    }

    public final void setSourcePosition(int x, int y) {
        sourceX = x;
        sourceY = y;
    }

    public final void updateSource() {
        if (sourceFrame != null) {
            sourceX = sourceFrame.getLeft();
            sourceY = sourceFrame.getTop();
        }
    }

    public final void setSourceOffset(int x, int y) {
        this.sourceOffsetX = x;
        this.sourceOffsetY = y;
    }

    public final void updateSourceOffset() {
        if (sourceFrame != null) {
            // Reads the frame's scroll position, whereas updateSource reads its left and top.
            sourceOffsetX = sourceFrame.getScrollLeft();
            sourceOffsetY = sourceFrame.getScrollTop();
        }
    }

    public final void updateTargetOffset() {
        if (targetFrame != null) {
            targetOffsetX = targetFrame.getScrollLeft();
            targetOffsetY = targetFrame.getScrollTop();
        }
    }

    public final void setListener(UiComponent listener) {
        this.listener = listener;
    }
}
