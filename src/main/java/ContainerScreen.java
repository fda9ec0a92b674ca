import java.util.Enumeration;
import java.util.Vector;

/**
 * A screen holding children, a soft key menu and a popup, repainted by
 * dirty regions.
 */
public class ContainerScreen extends ViewGroup {

    /**
     * The soft key menu of this screen.
     */
    private SoftKeyMenu softKeyMenu;

    /**
     * The active.
     */
    private boolean screenActive = true;

    /**
     * The dirty regions.
     */
    private Rect[] dirtyRegions = new Rect[10];

    /**
     * The spare regions.
     */
    private Rect[] spareRegions = new Rect[10];

    /**
     * The dirty count.
     */
    private int dirtyCount = 0;

    /**
     * The spare count.
     */
    private int spareCount = 0;

    /**
     * The observers.
     */
    private Vector observers;

    /**
     * Set when the whole screen is to be painted, not only the dirty regions.
     */
    private boolean paintAll = true;

    /**
     * Set to paint the background on the next context render.
     */
    public static boolean bottomPending = false;

    /**
     * The lock.
     */
    private Object lock = new Object();

    /**
     * The component receiving the current pointer events.
     */
    private UiComponent activeItem = null;

    /**
     * Does nothing by default.
     */
    public void onEnter() {
    }

    /**
     * Requests a repaint of this screen.
     */
    public final void requestRepaint() {
        // Repaints the whole screen, not a region.
        Display2.getInstance().requestRepaint(this);
    }

    /**
     * Returns the active flag.
     *
     * @return true, if is active
     */
    public final boolean isScreenActive() {
        return screenActive;
    }

    /**
     * Adds a component to the list of observers ticked by this screen.
     *
     * @param observer the observer
     */
    public final void addObserver(UiComponent observer) {
        if (observers == null) {
            observers = new Vector();
        }
        // An observer is held at most once, so repeated register calls do not tick it twice.
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    /**
     * Removes a component from the list of observers.
     *
     * @param screen the screen
     */
    public final void removeObserver(UiComponent screen) {
        if (observers != null) {
            observers.removeElement(screen);
        }
    }

    /**
     * Checks for observers.
     *
     * @return true, if successful
     */
    protected boolean hasObservers() {
        if (observers == null || observers.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Getter for the soft key menu of this screen.
     *
     * @return The softKeyMenu
     */
    public final SoftKeyMenu getSoftKeyMenu() {
        return softKeyMenu;
    }

    /**
     * Setter for the softkey menu.
     *
     * @param softKeyMenu The softKeyMenu to set
     */
    public final void setSoftKeyMenu(SoftKeyMenu softKeyMenu) {
        // Null detaches the current menu, as does a new one; a menu that already has a parent is
        // ignored and the current one is kept.
        if (softKeyMenu == null) {
            if (this.softKeyMenu != null) {
                this.softKeyMenu.setParent(null);
                this.softKeyMenu = null;
            }
            return;
        } else if (softKeyMenu.getParent() == null) {
            setSoftKeyMenu(null);
            softKeyMenu.setParent(this);
            this.softKeyMenu = softKeyMenu;
        }
    }

    /**
     * Flags the menu for repainting, then marks this screen clean.
     */
    protected final void markClean() {
        if (softKeyMenu != null) {
            softKeyMenu.setNeedsRepaint(true);
        }
        super.markClean();
    }

    /**
     * Paints the dirty regions, or the whole screen if it is marked dirty.
     *
     * @param g the g
     */
    protected final void paint(GraphicsWrapper g) {
        // Dirty regions are added from other threads; swapping the two arrays under the lock lets
        // painting read one set while new regions go into the other.
        synchronized (lock) {
            spareCount = dirtyCount;
            Rect[] temp = dirtyRegions;
            dirtyRegions = spareRegions;
            spareRegions = temp;
            dirtyCount = 0;
        }

        // A region repaint is used only when the screen is not fully dirty and some regions were
        // recorded; otherwise the whole screen is rendered.
        if (!paintAll && spareRegions != null && spareCount <= spareRegions.length
                && spareCount > 0) {
            int cx = g.getClipX(), cy = g.getClipY();
            int cw = g.getClipWidth(), ch = g.getClipHeight();
            // The background is cleared in each dirty region before anything is drawn over it.
            for (int i = 0; i < spareCount; i++) {
                g.clipRect(spareRegions[i].getX(), spareRegions[i].getY(),
                        spareRegions[i].getWidth(), spareRegions[i].getHeight());
                paintBackground(g);
                g.setClip(cx, cy, cw, ch);
            }

            if (softKeyMenu != null && (softKeyMenu.isSelected() || softKeyMenu.isEnabled())) {
                boolean enabled = softKeyMenu.isEnabled();
                // The menu is enabled just for this paint and its flag restored, so an open but
                // disabled menu still draws.
                softKeyMenu.setEnabled(true);
                paintRegions(g, softKeyMenu);
                softKeyMenu.setEnabled(enabled);
            }
            Enumeration one = getChildren();
            while (one.hasMoreElements()) {
                paintRegions(g, (ChildNode) one.nextElement());
            }

            // An open menu and then the popup are drawn last so they stay above the children.
            if (softKeyMenu != null && softKeyMenu.isSelected()) {

                ActionItem item = softKeyMenu.getActiveItem();
                // With one region, menu items are clipped to it; with several, each item is
                // painted whole.
                if (spareCount == 1) {
                    while (item != null) {
                        paintRegions(g, item);
                        item = item.getNext();
                    }
                } else {
                    while (item != null) {
                        g.translate(item.getX(), item.getY());
                        g.setClip(0, 0, item.getWidth(), item.getHeight());
                        item.paint(g);
                        g.translate(-item.getX(), -item.getY());
                        g.setClip(cx, cy, cw, ch);
                        item = item.getNext();
                    }
                }
            }

            UiComponent item;
            if ((item = getPopup()) != null) {
                g.translate(item.getX(), item.getY());
                g.setClip(0, 0, item.getWidth(), item.getHeight());
                item.paint(g);
                g.translate(-item.getX(), -item.getY());
                g.setClip(cx, cy, cw, ch);
            }
        } else {
            render(g);
            paintAll = false;
        }
        // Clearing the count keeps a later paintRegions call from reusing these regions.
        spareCount = 0;
    }

    /**
     * Paints the whole screen.
     *
     * @param g the g
     */
    public void render(GraphicsWrapper g) {
        paintBackground(g);
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        if (softKeyMenu != null && (softKeyMenu.isEnabled() || softKeyMenu.isSelected())) {
            if (softKeyMenu.isNeedsRepaint()) {
                softKeyMenu.markClean();
            }
            g.translate(softKeyMenu.getX(), softKeyMenu.getY());
            softKeyMenu.paint(g);
            g.translate(-softKeyMenu.getX(), -softKeyMenu.getY());
        }
        Enumeration one = getChildren();
        while (one.hasMoreElements()) {
            UiComponent item;
            if ((item = (ChildNode) one.nextElement()).getDescription() != null && item.isEnabled()) {
                if (item.isNeedsRepaint()) {
                    item.markClean();
                }
                g.translate(item.getX(), item.getY());
                // Each child is clipped to its own size at its offset; the clip is reset after
                // each so the next child starts from the full clip.
                g.clipRect(0, 0, item.getWidth(), item.getHeight());
                item.paint(g);
                g.translate(-item.getX(), -item.getY());
                g.setClip(cx, cy, cw, ch);
            }
        }

        if (softKeyMenu != null) {
            ActionItem item = softKeyMenu.getActiveItem(); 
            while (item != null && item.isEnabled()) {
                g.translate(item.getX(), item.getY());
                g.clipRect(0, 0, item.getWidth(), item.getHeight());
                item.paint(g);
                g.translate(-item.getX(), -item.getY());
                g.setClip(cx, cy, cw, ch);
                item = item.getNext();
            }
        }

        UiComponent item;
        if ((item = getPopup()) != null && item.isEnabled()) {
            g.translate(item.getX(), item.getY());
            g.clipRect(0, 0, item.getWidth(), item.getHeight());
            item.paint(g);
            g.translate(-item.getX(), -item.getY());
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Renders the context sensitive items for this screen, retrieved
     * by the passed in screen information object.
     *
     * @param g      the graphics object
     * @param screen the screen context information object
     */
    public final void renderWithContext(GraphicsWrapper g, ScreenInfo screen) {

        // Background is painted for the bottom context, or once after bottomPending is set, which
        // is cleared here.
        if (screen.getName().equals("CommonBottom") || bottomPending) {
            paintBackground(g);
            bottomPending = false;
        }
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        if (screen.getName().equals("CommonTop") && softKeyMenu != null && (softKeyMenu.isEnabled() || softKeyMenu.isSelected())) {
            if (softKeyMenu.isNeedsRepaint()) {
                softKeyMenu.markClean();
            }

            g.translate(softKeyMenu.getX(), softKeyMenu.getY());
            softKeyMenu.paint(g);
            g.translate(-softKeyMenu.getX(), -softKeyMenu.getY());
        }

        Enumeration one = screen.getItems().elements();
        while (one.hasMoreElements()) {
            UiComponent item;
            if ((item = (ChildNode) one.nextElement()).isEnabled() && item.getDescription() != null
                    && !item.getDescription().equals("Hint")) {
                if (item.isNeedsRepaint()) {
                    item.markClean();
                }

                g.translate(item.getX(), item.getY());
                g.clipRect(0, 0, item.getWidth(), item.getHeight());
                item.paint(g);
                g.translate(-item.getX(), -item.getY());
                g.setClip(cx, cy, cw, ch);
            }
        }
     }

    /**
     * Paints the given item inside each of the regions being repainted.
     *
     * @param g    the g
     * @param item the item
     */
    private void paintRegions(GraphicsWrapper g, UiComponent item) {
        if (item.isEnabled()) {
            if (item.isNeedsRepaint()) {
                item.markClean();
            }
            int cx = g.getClipX(), cy = g.getClipY();
            int cw = g.getClipWidth(), ch = g.getClipHeight();
            // This clip is this container's own width and height.
            g.clipRect(0, 0, getWidth(), getHeight());
            Rect region;
            int pcx = g.getClipX(), pcy = g.getClipY();
            int pcw = g.getClipWidth(), pch = g.getClipHeight();
            for (int i = 0; i < spareCount; i++) {
                // Only regions that meet the item's bounds are painted, each clipped to the
                // overlap.
                if ((region = Rect.intersect(spareRegions[i], item.getBounds())) != null) {
                    g.clipRect(region.getX(), region.getY(), region.getWidth(),
                            region.getHeight());
                    g.translate(item.getX(), item.getY());
                    item.paint(g);
                    g.translate(-item.getX(), -item.getY());
                    // The clip is restored from the container clip before the next region, since
                    // clipRect only narrows it.
                    g.setClip(pcx, pcy, pcw, pch);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Adds a LComponent to this container.
     *
     * @param item the item
     * @return true, if successful
     */
    public final boolean addItem(ChildNode item) {
        return addChild((UiComponent) item);
    }

    /**
     * Adds the items of the given screen information to this container.
     *
     * @param screen the screen
     */
    public final void addItems(ScreenInfo screen) {

        if (screen != null) {
            Enumeration one = screen.getItems().elements();
            UiComponent item;
            while (one.hasMoreElements()) {
                // Described items are also registered by their description before being added.
                if ((item = (ChildNode) one.nextElement()).getDescription() != null) {
                    putProperty(item.getDescription(), item);
                }
                addItem((ChildNode) item);
            }
        }
    }

    /**
     * Removes an item from this container.
     *
     * @param item the item
     * @return true, if successful
     */
    public final boolean removeItem(ChildNode item) {
        return removeChildAt(indexOfChild(item));
    }

    /**
     * Removes all items from this container.
     */
    public final void removeAllItems() {
        removeAllChildren();
    }

    /**
     * Forwards a key press to the popup, the menu or this screen and its
     * selected child.
     *
     * @param keyCode the key code
     */
    public void keyPressed(int keyCode) {
        // An open popup takes every key, ahead of the menu.
        if (getPopup() != null) {
            getPopup().keyPressed(keyCode);
            return;
        }
        // The soft keys always go to the menu
        if (softKeyMenu != null && (softKeyMenu.isFocusable() && softKeyMenu.isSelected()
                || keyCode == -6 || keyCode == -7)) {
            softKeyMenu.keyPressed(keyCode);
            return;
        }
        super.keyPressed(keyCode);
        if (getSelectedChild() != null && getSelectedChild().isFocusable()) {
            getSelectedChild().keyPressed(keyCode);
        }
    }

    /**
     * Forwards a repeated key to the popup, the open menu or this screen and
     * its selected child.
     *
     * @param keyCode the key code
     */
    public void keyRepeated(int keyCode) {
        if (getPopup() != null) {
            getPopup().keyRepeated(keyCode);
            return;
        }
        if (softKeyMenu != null && softKeyMenu.isFocusable() && softKeyMenu.isSelected()) {
            softKeyMenu.keyRepeated(keyCode);
            return;
        }
        super.keyRepeated(keyCode);
        if (getSelectedChild() != null && getSelectedChild().isFocusable()) {
            getSelectedChild().keyRepeated(keyCode);
        }
    }

    /**
     * Forwards a key event to the popup, the menu or this screen and its
     * selected child.
     *
     * @param keyCode the key code
     */
    public void keyReleased(int keyCode) {
        if (getPopup() != null) {
            getPopup().keyReleased(keyCode);
            return;
        }
        // Unlike keyPressed, the soft keys here need a focusable menu.
        if (softKeyMenu != null && softKeyMenu.isFocusable()
                && (softKeyMenu.isSelected() || keyCode == -6 || keyCode == -7)) {
            softKeyMenu.keyReleased(keyCode);
            return;
        }
        super.keyReleased(keyCode);
        if (getSelectedChild() != null && getSelectedChild().isFocusable()) {
            getSelectedChild().keyReleased(keyCode);
        }
    }

    /**
     * Handles a pointer press by forwarding it to the component under the
     * pointer.
     *
     * @param pointerX the x coordinate
     * @param pointerY the y coordinate
     */
    public void pointerPressed(int pointerX, int pointerY) {
        if (getPopup() != null) {
            activeItem = getPopup();
        } else {
            // A target an earlier press left unreleased takes no part in this one.
            activeItem = null;
            // If a menu is open, look for the menu item under the pointer
            if (softKeyMenu != null && softKeyMenu.isSelected()) {
                ActionItem item = softKeyMenu.getActiveItem(), target = null;
                while (item != null) {
                    // The last matching menu item wins when items overlap; bounds are exclusive at
                    // all edges.
                    if (pointerX > item.getX() && pointerY > item.getY()
                            && pointerX < (item.getX() + item.getWidth())
                            && pointerY < (item.getY() + item.getHeight())) {
                        target = item;
                    }
                    item = item.getNext();
                }
                // A press off every item and outside the menu closes it by sending soft key -7.
                if (target == null) {
                    if (softKeyMenu == null || !softKeyMenu.isEnabled()
                            || !softKeyMenu.isFocusable() || pointerX < softKeyMenu.getX()
                            || pointerY < softKeyMenu.getY()
                            || pointerX > (softKeyMenu.getX() + softKeyMenu.getWidth())
                            || pointerY > (softKeyMenu.getY() + softKeyMenu.getHeight())) {
                        keyReleased(-7);
                        return;
                    }
                } else {
                    activeItem = target;
                }
            } else {
                int size = 0;
                UiComponent item;
                if ((size = getChildCount()) > 0) {
                    // Children are searched last to first, so the top-most one wins.
                    for (int i = size - 1; i >= 0; i--) {
                        if ((item = (ChildNode) getChildAt(i)).isEnabled()
                                && item.isFocusable() && pointerX > item.getX()
                                && pointerY > item.getY()
                                && pointerX < (item.getX() + item.getWidth())
                                && pointerY < (item.getY() + item.getHeight())) {
                            activeItem = item;
                            break;
                        }
                    }
                }
            }
            if (activeItem == null && softKeyMenu != null 
                    && softKeyMenu.isEnabled() && softKeyMenu.isFocusable()) {
                if (pointerX > softKeyMenu.getX() && pointerY > softKeyMenu.getY()
                        && pointerX < (softKeyMenu.getX() + softKeyMenu.getWidth())
                        && pointerY < (softKeyMenu.getY() + softKeyMenu.getHeight())) {
                    activeItem = softKeyMenu;
                }
            }
        }
        // The pressed component gets coordinates relative to itself and is kept for the following
        // scroll and drag events.
        if (activeItem != null) {
            activeItem.pointerPressed(pointerX - activeItem.getX(), pointerY
                    - activeItem.getY());
        } else {
            super.pointerPressed(pointerX, pointerY);
        }
    }

    /**
     * Forwards the pointer event to the pressed component.
     *
     * @param pointerX the mouse x
     * @param pointerY the mouse y
     */
    public void pointerDragged(int pointerX, int pointerY) {
        if (activeItem != null && activeItem.isFocusable() && activeItem.isEnabled()) {
            activeItem.pointerDragged(pointerX - activeItem.getX(), pointerY
                    - activeItem.getY());
        } else {
            super.pointerDragged(pointerX, pointerY);
        }
    }

    /**
     * Forwards the pointer event to the pressed component and releases it.
     *
     * @param pointerX the mouse x
     * @param pointerY the mouse y
     */
    public void pointerReleased(int pointerX, int pointerY) {
        if (activeItem != null && activeItem.isFocusable() && activeItem.isEnabled()) {
            activeItem.pointerReleased(pointerX - activeItem.getX(), pointerY - activeItem.getY());
            // Drag ends the pointer sequence, so the target is released here.
            activeItem = null;
        } else {
            super.pointerReleased(pointerX, pointerY);
        }
    }

    /**
     * Ticks the popup or the observers and repaints those that changed.
     */
    protected void tick() {
        if (getPopup() != null) {
            // An open popup suspends observer ticks; a popup that is itself a screen ticks its own
            // observers.
            if (getPopup().update()) {
                getPopup().remove();
                if (getPopup() instanceof ContainerScreen) {
                    ((ContainerScreen) getPopup()).tick();
                }
            }
        } else if (softKeyMenu == null || !softKeyMenu.isSelected()) {
            if (observers != null) {
                UiComponent observer;
                for (int i = 0; i < observers.size(); i++) {
                    if ((observer = (UiComponent) observers.elementAt(i)).update()) {
                        observer.remove();
                    }
                }
             }
        }
    }

    /**
     * Setter for the selected field.
     *
     * @param selected the new selected
     */
    public final void setSelected(boolean selected) {
        if (selected != isSelected()) {
            super.setSelected(selected);
            // A change of selected or enabled state forces a full render on the next paint.
            this.paintAll = true;
        }
    }

    /**
     * Setter for the enabled field.
     *
     * @param enabled the new enabled
     */
    public final void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
            this.paintAll = true;
        }
    }

    /**
     * Notification sent by the given child to its parent to notify its
     * contents have changed. The parent then keeps track of the dirty regions
     * maintained by the sub components.
     *
     * @param item the item
     */
    protected final void notifyChild(UiComponent item) {
        if (!isEnabled()) {
            return;
        }
        Rect region = item.getClip();
        if (region == null) {
            region = new Rect(item.getBounds());
        } else {
            region.setX(item.getX() + region.getX());
            region.setY(item.getY() + region.getY());
        }
        // A menu item or popup adds no region once any region is pending, so the full regions
        // already queued cover it.
        if ((item instanceof ActionItem || item == getPopup()) && dirtyCount > 0) {
            // Only one update region at a time for the child components
            return;
        } else if (!(item instanceof ActionItem) && (item != getPopup())
                || (item.getBackgroundColor() >>> 24) > 0) {
            if (item instanceof ActionItem || item == getPopup()) {
                addDirtyRegion(region, true);
            } else {
                addDirtyRegion(region, false);
                ActionItem menuItem;
                if (softKeyMenu != null && (menuItem = softKeyMenu.getActiveItem()) != null) {
                    do {
                        addDirtyRegion(menuItem.getBounds(), false);
                    } while ((menuItem = menuItem.getNext()) != null);
                }
                if (getPopup() != null) {
                    addDirtyRegion(getPopup().getBounds(), false);
                }
            }
            Display2.getInstance().requestRepaint(this);
        } else {
            // A transparent menu item or popup is repainted on its own
            Display2.getInstance().requestRepaint(item);
        }
    }

    /**
     * Notifies this display object to paint the given rectangle on the next paint
     * request.
     *
     * @param region      the dirty region
     * @param replace the replace
     */
    private void addDirtyRegion(Rect region, boolean replace) {
        // Under the lock that paint swaps the arrays with.
        synchronized (lock) {
            if (region == null) {
                return;
            } else if (dirtyCount < dirtyRegions.length) {
                if (replace) {
                    dirtyRegions[0] = region;
                    dirtyCount = 1;
                } else {
                    for (int i = 0; i < dirtyCount; i++) {
                        // A region already covered is skipped; one that covers an existing region
                        // replaces it, so the list does not grow.
                        if (dirtyRegions[i].contains(region)) {
                            return;
                        } else if (region.contains(dirtyRegions[i])) {
                            dirtyRegions[i] = region;
                            return;
                        }
                    }
                    dirtyRegions[dirtyCount++] = region;
                }
            } else {
                // No room for another region: the next paint renders the whole screen.
                paintAll = true;
            }
        }
    }

    /**
     * Marks this component for painting on the next paint request.
     */
    public void remove() {
        if (getParent() != null) {
            // With a parent, repainting is left to the parent's region tracking.
            getParent().notifyChild(this);
        } else if (isEnabled()) {
            addDirtyRegion(getBounds(), true);
            paintAll = true;
            if (Display2.getInstance().getCurrentScreen() == this) {
               Display2.getInstance().requestRepaint(this);
            }
        }
    }

    /**
     * Removes the given child node.
     *
     * @param item the item
     */
    public final void removeChildNode(ChildNode item) {
        super.removeChild(item);
    }

    /**
     * Clears the observers when this screen is hidden.
     */
    protected void onHide() {
        // Observers are dropped on hide, so animations must register again when the screen is
        // shown.
        if (observers != null) {
            observers.removeAllElements();
        }
        super.onHide();
    }
}
