import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Banner with a title and an animated icon
 * 
 */
public final class AnimatedBanner extends ChildNode {

    /**
     * Number of animation frames
     */
    private static final int FRAME_COUNT = 8;
    /**
     * The length of one frame in paint calls
     */
    private static final int ANIMATION_SPEED = 3;
    /**
     * Banner title
     */
    private String title;
    /** Animation frames */
    private Image[] frames;
    /** Paint counter of the animation */
    private int frameIndex = 0;
    /** The text color */
    private int textColor;

    /**
     * default constructor
     * 
     * @see ChildNode
     * @param titleText
     *            style name of the node
     * @param texts
     *            not used
     * 
     */
    public AnimatedBanner(String titleText, String texts) {
        super.setDescription(titleText);
        this.title = null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ChildNode
     */
    protected void paint(GraphicsWrapper g) {
        super.paint(g);
        Font2 font = getFont();
        if (font == null) {
            font = Font2.getDefault();
        }
        g.setFont(font);
        g.setColor(this.textColor);
        if (this.title != null) {
            g
                    .drawString(this.title, 20, (getHeight() - font.getHeight())
                            / 2, g.ANCHOR_LEFT
                            | g.ANCHOR_TOP);
        }

        if (this.frames != null) {
            // animation
            if (this.frames[this.frameIndex / ANIMATION_SPEED] != null) {
                g.drawImage(this.frames[this.frameIndex / ANIMATION_SPEED], 8,
                        (getHeight() - this.frames[this.frameIndex
                                / ANIMATION_SPEED].getHeight()) / 2,
                        g.ANCHOR_LEFT | g.ANCHOR_TOP);
            }
            this.frameIndex++;
            // Each frame is shown for ANIMATION_SPEED paint calls
            if (this.frameIndex >= this.frames.length * ANIMATION_SPEED) {
                this.frameIndex = 0;
            }
        }
        remove();
    }

    /**
     * {@inheritDoc}
     */
    public void setBounds(int x, int y, int w, int h, int padding,
            boolean init) {
        super.setBounds(x, y, w, h);
        setEnabled(false);
        // The text color is fixed to white whenever bounds are set.
        textColor = 16777215;
    }

    /**
     * Release all loaded animation images from memory.
     */
    public void clearFrames() {
        setEnabled(false);
        // Assumes frames were loaded; the array is kept and only its entries are dropped.
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = null;
        }
    }

    /**
     * Loads all frame data to memory
     */
    public void loadFrames() {
        if (this.frames == null) {
            this.frames = new Image[FRAME_COUNT];
        }
        Image img;
        if ((img = ImageCache.getImage(
                "resource:///musicwin/dynamic.png",
                false)) != null) {
            // The strip image is split into equal frames side by side; any width remainder is
            // ignored.
            int frameW = img.getWidth() / this.frames.length;
            int frameH = img.getHeight();
            for (int currentSubW = 0, j = 0; j < this.frames.length; currentSubW += frameW, j++) {
                this.frames[j] = Image.createImage(img, currentSubW, 0, frameW,
                        frameH, Sprite.TRANS_NONE);
            }
        }
    }

    /**
     * Title getter
     * 
     * @return Title of banner
     */
    public String getTitle() {
        return title;
    }

    /**
     * Title setter
     * 
     * @param title
     *            of banner
     */
    public void setTitle(String title) {
        this.title = title;
    }

}
