/*
 * Base widget holding bounds, colors, an optional image, state flags and a table of named
 * properties, and turning raw key and pointer input into Selection events for its listener group.
 * paint draws background, image, border and focus mark in local coordinates; subclasses extend
 * paint and the empty hooks onAdded, onRemoved, onFocusGained and onFocusLost. Components form a
 * tree through parent, which getAbsoluteX and getAbsoluteY walk to sum offsets and notifyChild
 * walks to pass a remove or repaint upward. onShow and onHide switch active and call the hooks in
 * a fixed order.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class UiComponent {
    private boolean enabled = true;
    private boolean focusable = true;
    private boolean pressed = false;
    private boolean selected = false;
    private boolean dirty = false;
    private boolean clipEnabled = true;
    /**
     * Set to true by setText, setStyle, setWidth, setHeight and setBounds(Rect); cleared by
     * markClean or setNeedsRepaint(false).
     */
    private boolean needsRepaint = true;
    private boolean active = false;
    private boolean hidden = false;

    private String text;
    private String description;

    private UiComponent parent;
    private UiComponent popup;
    /**
     * getBounds returns this same object, so edits made through it do not set needsRepaint.
     */
    private Rect bounds = new Rect();
    private Rect clipArea = null;

    private Image image;
    private Rect imageRegion = null;
    private int imageMode = 0; // 0=normal 1=centered 2=tiled
    private Rect clipRegion = null;
    private Hashtable properties;
    private ListenerGroup listeners;

    private int foregroundColor = 0;
    private int backgroundColor = 0xFFFFFF;
    /**
     * In paintBackground a top alpha byte of 255 switches that layer off, so by default no border
     * and no focus mark are drawn, while the white background, whose top byte is 0, is filled.
     */
    private int borderColor = 0xFF000000;
    private int focusColor = 0xFF000000;
    private int highlightColor = 0xD4D0C8;
    private Font2 style;
    private int borderStyle = 0;
    private int arcWidth = 0;
    private int arcHeight = 0;
    private GameObject skin;
    /**
     * The last point passed to pointerPressed or pointerDragged. pointerDragged sends it as the previous point, so it must
     * never be null.
     */
    private int[] lastPoint = new int[2];

    public final GameObject getSkin() {
        return this.skin;
    }

    /**
     * Any value other than 0 or GraphicsWrapper.ANCHOR_HCENTER is stored as 0; the kept value goes
     * to setStrokeStyle when the border is drawn.
     */
    public final void setBorderStyle(final int style) {
        this.borderStyle = style;
        if (style != 0 && style != GraphicsWrapper.ANCHOR_HCENTER) {
            this.borderStyle = 0;
        }
    }

    public final int getArcWidth() {
        return this.arcWidth;
    }

    public final void setArcWidth(final int arcWidth) {
        this.arcWidth = arcWidth;
    }

    public final int getArcHeight() {
        return this.arcHeight;
    }

    public final void setArcHeight(final int arcHeight) {
        this.arcHeight = arcHeight;
    }

    public final int getImageMode() {
        return this.imageMode;
    }

    public final void setImageMode(final int imageMode) {
        this.imageMode = imageMode;
    }

    public final int getFocusColor() {
        return this.focusColor;
    }

    public final void setFocusColor(final int focusColor) {
        this.focusColor = focusColor;
    }

    public final Rect getImageRegion() {
        return this.imageRegion;
    }

    public final void setImageRegion(final Rect imageRegion) {
        this.imageRegion = imageRegion;
    }

    public final void setSkin(final GameObject skin) {
        this.skin = skin;
    }

    public final void setClipRegion(final Rect clipRegion) {
        this.clipRegion = clipRegion;
    }

    public final int getHighlightColor() {
        return this.highlightColor;
    }

    public final Rect getClipRegion() {
        return this.clipRegion;
    }

    /**
     * Called on each tick; true asks for a repaint, which is always the case here.
     */
    public boolean update() {
        return true;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Unlike setDescription, changing the text marks the component for repaint.
     */
    public void setText(final String text) {
        this.text = text;
        this.needsRepaint = true;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    public final int getBorderColor() {
        return this.borderColor;
    }

    public final void setBorderColor(final int borderColor) {
        this.borderColor = borderColor;
    }

    public final int getForegroundColor() {
        return this.foregroundColor;
    }

    public final void setForegroundColor(final int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final Image getImage() {
        return this.image;
    }

    public void setImage(final Image image) {
        this.image = image;
    }

    /**
     * Until setStyle gives one, callers of this and getFont get Font2.getDefault().
     */
    public final Font2 getStyle() {
        if (this.style != null) {
            return this.style;
        }
        return Font2.getDefault();
    }

    public final Font2 getFont() {
        return this.getStyle();
    }

    public void setStyle(final Font2 style) {
        this.style = style;
        this.needsRepaint = true;
    }

    public final Rect getClip() {
        return this.clipArea;
    }

    public final void clearClip(final Rect clipArea) {
        this.clipArea = null;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isFocusable() {
        return this.focusable;
    }

    public final void setFocusable(final boolean focusable) {
        this.focusable = focusable;
    }

    public final boolean isPressed() {
        return this.pressed;
    }

    public final void setPressed(final boolean pressed) {
        this.pressed = pressed;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public UiComponent getParent() {
        return this.parent;
    }

    public void setParent(final UiComponent parent) {
        this.parent = parent;
    }

    protected UiComponent getPopup() {
        return this.popup;
    }

    protected final void setPopup(final UiComponent popup) {
        this.popup = popup;
    }

    public final boolean isNeedsRepaint() {
        return this.needsRepaint;
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    /**
     * A null argument changes nothing; otherwise the four values are copied, so later edits to the
     * caller's Rect do not move this component.
     */
    public final void setBounds(final Rect bounds) {
        if (bounds != null) {
            this.bounds.setX(bounds.getX());
            this.bounds.setY(bounds.getY());
            this.bounds.setWidth(bounds.getWidth());
            this.bounds.setHeight(bounds.getHeight());
            this.needsRepaint = true;
        }
    }

    public final Hashtable getProperties() {
        return this.properties;
    }

    public final void clearProperties(final Hashtable properties) {
        this.properties = null;
    }

    public final int getX() {
        return this.bounds.getX();
    }

    public final int getY() {
        return this.bounds.getY();
    }

    public final int getWidth() {
        return this.bounds.getWidth();
    }

    public final int getHeight() {
        return this.bounds.getHeight();
    }

    public final void setBoundsX(final int x) {
        this.bounds.setX(x);
    }

    public final void setBoundsY(final int y) {
        this.bounds.setY(y);
    }

    /**
     * Adds x offsets up the parent chain: a child at x 5 inside a root at x 10 reports 15.
     * getAbsoluteY does the same for y.
     */
    public int getAbsoluteX() {
        if (this.parent == null) {
            return this.bounds.getX();
        }
        return this.parent.getAbsoluteX() + this.bounds.getX();
    }

    public int getAbsoluteY() {
        if (this.parent == null) {
            return this.bounds.getY();
        }
        return this.parent.getAbsoluteY() + this.bounds.getY();
    }

    public final void setWidth(final int width) {
        this.bounds.setWidth(width);
        this.needsRepaint = true;
    }

    public final void setHeight(final int height) {
        this.bounds.setHeight(height);
        this.needsRepaint = true;
    }

    /**
     * Unlike setWidth and setHeight, this, setLocation, setBoundsX, setBoundsY and the four-int
     * setBounds leave needsRepaint unchanged.
     */
    public final void setSize(final int width, final int height) {
        this.bounds.setWidth(width);
        this.bounds.setHeight(height);
    }

    public final void setLocation(final int x, final int y) {
        this.bounds.setX(x);
        this.bounds.setY(y);
    }

    public final void setBounds(final int x, final int y, final int width, final int height) {
        this.bounds.setX(x);
        this.bounds.setY(y);
        this.bounds.setWidth(width);
        this.bounds.setHeight(height);
    }

    protected void markClean() {
        this.needsRepaint = false;
    }

    public void setNeedsRepaint(final boolean needsRepaint) {
        this.needsRepaint = needsRepaint;
    }

    /**
     * Hashtable rejects null keys, so s must not be null once the table exists.
     */
    public final Object getProperty(final String s) {
        if (this.properties == null) {
            return null;
        }
        return this.properties.get(s);
    }

    /**
     * The table is made on the first non-null value; a null value removes the key and drops the
     * table once it is empty, so getProperties returns null while no property is set.
     */
    public void putProperty(final String s, final Object o) {
        if (this.properties == null) {
            if (o == null) {
                return;
            }
            this.properties = new Hashtable();
        }
        if (o == null) {
            this.properties.remove(s);
            if (this.properties.size() == 0) {
                this.properties = null;
            }
        } else {
            this.properties.put(s, o);
        }
    }

    /**
     * Paints in local coordinates from 0,0. arcWidth and arcHeight serve as the corner arc sizes.
     */
    protected void paintBackground(final GraphicsWrapper graphics) {
        // Alpha 255 means no background at all. With an image and alpha 0 the color is filled
        // first and the image drawn on top; with alpha between 1 and 254 only the image is drawn;
        // without an image the color is filled.
        if ((this.backgroundColor >>> 24 != 255)) {
            if (this.image != null) {
                if (this.backgroundColor >>> 24 == 0) {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRoundRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight(), this.arcWidth, this.arcHeight);
                }
                switch (this.imageMode) {
                    case 1: {
                        // Centered mode anchors the image's middle at half the size: bounds of 100
                        // by 40 put it at 50, 20.
                        final int x = this.bounds.getWidth() >> 1;
                        final int y = this.bounds.getHeight() >> 1;
                        final int anchor = GraphicsWrapper.ALIGN_HCENTER | GraphicsWrapper.ALIGN_VCENTER;
                        if (this.imageRegion == null) {
                            graphics.drawImage(this.image, x, y, anchor);
                            break;
                        }
                        graphics.drawImageRegion(this.image, this.imageRegion.getX(), this.imageRegion.getY(), this.imageRegion.getWidth(), this.imageRegion.getHeight(), 0, x, y, anchor);
                        break;
                    }
                    case 2: {
                        final Image image = this.image;
                        if (image == null) {
                            break;
                        }
                        if (this.imageRegion == null) {
                            final int width = image.getWidth();
                            final int imageHeight = image.getHeight();
                            // Tiles from the top-left in whole image steps: bounds 100 wide and an
                            // image 32 wide draw columns at 0, 32, 64 and 96, the last extending
                            // past the edge.
                            for (int i = 0; i < this.bounds.getWidth(); i += width) {
                                for (int j = 0; j < this.bounds.getHeight(); j += imageHeight) {
                                    graphics.drawImage(image, i, j, 0);
                                }
                            }
                            break;
                        }
                        final int regionWidth = this.imageRegion.getWidth();
                        final int regionHeight = this.imageRegion.getHeight();
                        final int regionX = this.imageRegion.getX();
                        final int regionY = this.imageRegion.getY();
                        // The region tiles the same way, stepping by the region's width and
                        // height.
                        for (int k = 0; k < this.bounds.getWidth(); k += regionWidth) {
                            for (int l = 0; l < this.bounds.getHeight(); l += regionHeight) {
                                graphics.drawImageRegion(image, regionX, regionY, regionWidth, regionHeight, 0, k, l, 0);
                            }
                        }
                        break;
                    }
                    default: {
                        if (this.imageRegion == null) {
                            graphics.drawImage(this.image, 0, 0, 0);
                            break;
                        }
                        graphics.drawImageRegion(this.image, this.imageRegion.getX(), this.imageRegion.getY(), this.imageRegion.getWidth(), this.imageRegion.getHeight(), 0, 0, 0, 0);
                        break;
                    }
                }
            } else {
                graphics.setColor(this.backgroundColor);
                graphics.fillRoundRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight(), this.arcWidth, this.arcHeight);
            }
        }
        if ((this.borderColor >>> 24 != 255)) {
            graphics.setColor(this.borderColor);
            graphics.setStrokeStyle(this.borderStyle);
            // Width and height minus one keep the right and bottom edges inside the bounds, and
            // positive arcs shrink by one to match; the stroke style goes back to 0 afterward for
            // later drawing.
            graphics.drawRoundRect(0, 0, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1, (this.arcWidth > 0) ? (this.arcWidth - 1) : 0, (this.arcHeight > 0) ? (this.arcHeight - 1) : 0);
            graphics.setStrokeStyle(0);
        }
        if ((this.focusColor >>> 24 != 255)) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // The clip is widened by 3 pixels right and down so the two 2-pixel strips drawn just
            // past the right and bottom edges show, then restored.
            graphics.setClip(clipX, clipY, clipWidth + 3, clipHeight + 3);
            graphics.setColor(this.focusColor);
            graphics.fillRect(this.bounds.getWidth(), 4, 2, this.bounds.getHeight() - 2);
            graphics.fillRect(4, this.bounds.getHeight(), this.bounds.getWidth() - 2, 2);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * The base version draws only the background layers; render and renderWithContext both come
     * here, so overriding paint changes both.
     */
    protected void paint(final GraphicsWrapper graphics) {
        this.paintBackground(graphics);
    }

    public void render(final GraphicsWrapper graphics) {
        this.paint(graphics);
    }

    public void renderWithContext(final GraphicsWrapper graphics, final ScreenInfo screenInfo) {
        this.paint(graphics);
    }

    /**
     * Codes 0, 1 and 2 tell listeners whether the key was pressed, released or repeated.
     */
    public void keyPressed(final int n) {
        this.sendKey(n, 0);
    }

    public void keyReleased(final int n) {
        this.sendKey(n, 1);
    }

    public void keyRepeated(final int n) {
        this.sendKey(n, 2);
    }


    /**
     * Code 3 marks a press, 4 a release and 5 a drag. A press at 10, 20 then a drag to 15, 22
     * sends 15, 22, 10, 20, and a next drag to 18, 25 sends 18, 25, 15, 22; a release does not
     * change the stored point.
     */
    public void pointerPressed(final int cursorx, final int cursory) {
        // Remembered so a later pointerDragged can report it as the starting point.
        this.lastPoint = new int[]{ cursorx, cursory };
        this.sendInput(this.lastPoint, 3);
    }

    public void pointerReleased(final int n, final int n2) {
        this.sendInput(new int[] {
                n,
                n2
        }, 4);
    }

    public void pointerDragged(final int n, final int n2) {
        this.sendInput(new int[] {
                n,
                n2,
                this.lastPoint[0],
                this.lastPoint[1]
        }, 5);
        // A new array is made instead of writing into the old one, because pointerPressed sent the
        // old array itself to listeners.
        this.lastPoint = new int[] {
                n,
                n2
        };
    }

    /**
     * active is set before the hooks run, so onFocusGained and onAdded see isActive() true.
     */
    protected void onShow() {
        this.active = true;
        this.onFocusGained();
        // The lists register their listeners here (PlaylistScreen, DownloadListScreen).
        this.onAdded();
    }

    /**
     * parent is cleared before onFocusLost and onRemoved run, so overrides of those hooks see
     * getParent() as null; the image is also dropped, so a later paint draws no image.
     */
    protected void onHide() {
        this.parent = null;
        this.image = null;
        this.active = false;
        this.onFocusLost();
        this.onRemoved();
    }

    /**
     * Passes this component up through notifyChild; in this class each level only forwards to its
     * parent, so unless an override on the chain handles it, the call ends at the root with no
     * effect. repaint does the same.
     */
    public void remove() {
        this.notifyChild(this);
    }

    public void repaint() {
        this.remove();
    }

    protected void notifyChild(final UiComponent uiComponent) {
        final UiComponent getParent;
        if ((getParent = this.getParent()) != null) {
            getParent.notifyChild(uiComponent);
        }
    }

    protected void onAdded() {
    }

    protected void onRemoved() {
    }

    protected void onFocusGained() {
    }

    protected void onFocusLost() {
    }

    /**
     * Events go only to an existing listener group; with no listener added, dispatched events and
     * key and pointer input are dropped.
     */
    protected final void dispatchEvent(final UiComponent uiComponent) {
        if (this.listeners != null) {
            this.listeners.dispatch(new Selection(uiComponent));
        }
    }

    private void sendKey(final int n, final int n2) {
        if (this.listeners != null) {
            this.listeners.dispatch(new Selection(this, n, n2));
        }
    }

    private void sendInput(final int[] array, final int n) {
        if (this.listeners != null) {
            this.listeners.dispatch(new Selection(this, array, n));
        }
    }

    /**
     * The group is created on the first addListener; removeListener before that does nothing.
     */
    public void addListener(final ResultListener resultListener) {
        if (this.listeners == null) {
            this.listeners = new ListenerGroup();
        }
        this.listeners.add(resultListener);
    }

    public void removeListener(final ResultListener resultListener) {
        if (this.listeners != null) {
            this.listeners.remove(resultListener);
        }
    }

    public final ListenerGroup getListeners() {
        return this.listeners;
    }

    /**
     * Stores the given group itself, so one group set on several components receives all their
     * events.
     */
    public final void setListeners(final ListenerGroup listeners) {
        this.listeners = listeners;
    }

    public final boolean isClipEnabled() {
        return this.clipEnabled;
    }

    public final void setClipEnabled(final boolean clipEnabled) {
        this.clipEnabled = clipEnabled;
    }
}
