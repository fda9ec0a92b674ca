/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.CustomItem; like the SMS stand-in it
 * stands before the emulator jar's class on the class path. The jar's CustomItem leaves
 * Item.isFocusable() false, so a Form never gives it focus, its key presses or its default command,
 * and its getGameAction answers 0. This one is focusable (framed while it has focus), so the Form
 * hands it key presses and its default command, and it answers the key's game action, as MIDP 2.0
 * specifies. It holds only the members that KeyItem and the jar's Form (through Item) call.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {

    protected CustomItem(String label) {
        super(label);
    }

    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected abstract void paint(Graphics g, int w, int h);

    protected final void repaint() {
        super.repaint();
    }

    protected void showNotify() {
    }

    protected void keyPressed(int keyCode) {
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    boolean isFocusable() {
        return true;
    }

    int getHeight() {
        return super.getHeight() + getPrefContentHeight(-1);
    }

    int paint(Graphics g) {
        int w = getPrefContentWidth(-1), h = getPrefContentHeight(-1);
        super.paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, w, h);
        if (hasFocus()) {
            g.setColor(0);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    /** The form's scroll step in the item, as the jar's focusable items (TextField, Gauge) answer it. */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        if (gameKeyCode == Canvas.UP) {
            return top > 0 ? -top : OUTOFITEM;
        }
        if (gameKeyCode == Canvas.DOWN) {
            return getHeight() > bottom ? getHeight() - bottom : OUTOFITEM;
        }
        return 0;
    }
}
