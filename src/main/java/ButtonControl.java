/*
 * Draws a multi-state skin button and turns key and pointer input into clicks. setSelection
 * supplies the SpriteData. confirm then copies the state count, the starting state and the
 * pressed-look flag from it. paint picks one cell of the bitmap strip from the state and the
 * pressed flag, or draws a per-state text label when there is no bitmap. Pointer handlers switch
 * the pressed look. A fire key press or a release inside the bounds calls click, which works only
 * when the enclosing screen is a CoverScreen.
 */
import javax.microedition.lcdui.Image;

/**
 * Skin button (Button element) with StateNum states. indices are {StateNum, CurrentState} and
 * flags[0] is Pressed: the bitmap is a horizontal strip of StateNum cells, or 2 * StateNum cells
 * with Pressed, each state followed by its pressed look. Without a bitmap the text shows, split at
 * commas into one label per state. A click runs the panel's Event_<id> actions; only the release
 * reaches the listeners, so a click acts once.
 */
public final class ButtonControl extends ChildNode implements ScreenHandler {
    private SpriteData source;
    private int state = 0;
    /**
     * Kept at 1 or more by confirm, so the cell width division in paint never divides by zero.
     */
    private int stateCount = 1;
    private boolean pressedFrames = false;
    private boolean pressed = false;

    public ButtonControl(String id, String text) {
        this.setDescription(id);
        if (text != null) {
            this.setText(text);
        }
    }

    public final SpriteData getSelection() {
        return this.source;
    }

    public final void setSelection(SpriteData spriteData) {
        this.source = spriteData;
    }

    public final void confirm() {
        if (this.source != null && this.source.indices != null) {
            this.stateCount = Math.max(1, this.source.indices[0]);
            // The starting state is taken as given; paint clamps it rather than confirm.
            this.state = this.source.indices[1];
            this.pressedFrames = this.source.flags != null && this.source.flags[0];
        }
    }

    public final void cancel() {
        this.setImage(null);
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        // Setting the state it already has does nothing; only a real change calls remove.
        if (state != this.state) {
            this.state = state;
            this.remove();
        }
    }

    protected final void paint(GraphicsWrapper g) {
        super.paint(g);
        // With 3 states, a state of 5 draws state 2 and -1 draws state 0.
        int state = Math.max(0, Math.min(this.state, this.stateCount - 1));
        Image image = null;
        if (this.source != null && this.source.altFrames != null && this.source.altFrames[0] != null) {
            image = this.source.altFrames[0].getImage();
        }
        if (image != null) {
            Rect region = this.source.altFrames[0].getRegion();
            // Example: StateNum 3 with Pressed gives 6 cells. State 1 while pressed is cell 3, so
            // a 120-pixel region gives 20-pixel cells and the source x is 60.
            int cells = this.pressedFrames ? this.stateCount << 1 : this.stateCount;
            int cell = this.pressedFrames ? (state << 1) + (this.pressed ? 1 : 0) : state;
            int x = region == null ? 0 : region.getX();
            int y = region == null ? 0 : region.getY();
            int w = (region == null ? image.getWidth() : region.getWidth()) / cells;
            int h = region == null ? image.getHeight() : region.getHeight();
            // The chosen cell is drawn at the control's own origin.
            g.drawImageRegion(image, x + w * cell, y, w, h, 0, 0, 0, 0);
        } else {
            String text = this.getText();
            if (text == null) {
                return;
            }
            // Text "Play,Pause" in state 1 shows "Pause". If the split gives null or too few
            // labels, the whole text is drawn.
            String[] labels = TextUtils.split(text, ",");
            if (labels != null && state < labels.length) {
                text = labels[state].trim();
            }
            // The pressed look moves the label one pixel right and down.
            int shift = this.pressed ? 1 : 0;
            g.setFont(this.getFont());
            g.setColor(this.getForegroundColor());
            g.drawString(text, (this.getWidth() >> 1) + shift, ((this.getHeight() - this.getFont().getHeight()) >> 1) + shift, GraphicsWrapper.ANCHOR_TOP | GraphicsWrapper.ANCHOR_HCENTER);
        }
    }

    private void showPressed(boolean pressed) {
        if (pressed != this.pressed) {
            this.pressed = pressed;
            this.remove();
        }
    }

    private void click() {
        ContainerScreen screen = this.findContainer();
        // On any other screen a click has no effect of its own.
        if (screen instanceof CoverScreen) {
            ((CoverScreen) screen).loadAnimation("Event_" + this.getDescription());
        }
    }

    public final void keyPressed(int keyCode) {
        // The fire key clicks on press, without showing the pressed look, and still goes on to the
        // base handling.
        if (keyCode == -205) {
            this.click();
        }
        super.keyPressed(keyCode);
    }

    public final void pointerPressed(int x, int y) {
        this.showPressed(true);
    }

    /**
     * Drags are swallowed here and never reach the base handler.
     */
    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        this.showPressed(false);
        // A release outside the bounds only clears the pressed look, so sliding off the button
        // cancels the click.
        if (x >= 0 && y >= 0 && x < this.getWidth() && y < this.getHeight()) {
            this.click();
            super.pointerReleased(x, y);
        }
    }
}
