/*
 * Shows the download manager as a scrolling list with two collapsible groups, tasks in progress
 * and finished tasks, each a header row followed, when open, by one row per task. The two static
 * group objects mirror the lists held by DownloadQueue; rebuildItems() flattens them into
 * rowGroup, whose selected index, together with scrollOffset and visibleRows, decides what paint()
 * draws. Keys, taps and swipes move the selection, then onPointer() enables or disables softkey
 * menu entries to fit the selected row, and onResult() and commandAction() carry out the chosen
 * entry. Task callbacks refresh the rows, and startSync() launches background save threads, at
 * most one of each kind at a time, guarded by static flags. confirm() sets bounds, skin colours
 * and icons, and markClean() sets visibleRows, which paging, scrolling and painting depend on.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The screen registers itself both as its own key listener and as a PointerListener in
 * pointerListeners, so selection changes reported through notifyListeners() come back to its own
 * onPointer().
 */
public final class DownloadListScreen extends ChildNode implements ActionCallback, ResultListener, PointerListener, ScreenHandler, CommandListener {

    /**
     * Static, so every instance, setTasks() and countActive() share the same two groups. Index 0
     * holds tasks in progress and index 1 finished ones, and code tells a row's group apart by
     * comparing its category to these two objects by identity.
     */
    private static ItemList[] categories = new ItemList[]{new ItemList("Downloading", "UnfinishedList"), new ItemList("Download Complete ", "FinishedList")};
    /**
     * Skin data set through setSelection(). When present, confirm() reads colours from its offsets
     * table and may take the icon strips from its alternate frames; otherwise built-in defaults
     * and resource images are used.
     */
    private SpriteData skinSprite;
    /**
     * Receivers of onPointer(old, new) after each selection change; the screen itself is in here
     * between onAdded() and onRemoved().
     */
    private Vector pointerListeners = new Vector();
    /**
     * Flat list of all rows in display order, group headers and task rows alike. Its selected
     * index is the current selection, and scrollOffset and visibleRows are measured against its
     * indices.
     */
    private ViewGroup rowGroup = new ViewGroup();
    private int rowSpacing = 5;
    /**
     * Index in rowGroup of the first painted row, moved by paging, ensureVisible() and
     * rebuildItems() so the selected row stays on screen.
     */
    private int scrollOffset;
    /**
     * Zero until markClean() has run; then paging steps by nothing and paint() draws only two
     * rows.
     */
    private int visibleRows; //可见数目
    /**
     * Height of one row, two font lines; in-progress rows put the name in the top half and the
     * progress bar in the bottom half.
     */
    private int rowHeight = 0;
    /**
     * Space above and below the list, set by moveInternal() and confirm(); a zero seen in
     * confirm() falls back to 26 pixels for the header and 20 for the footer.
     */
    private int headerHeight;
    private int footerHeight;
    // 主题颜色字段
    private int colorProgressBack = 0x08A6FF;
    /**
     * Each of these colours is replaced in confirm() by an entry of the skin's offsets table when
     * a skin is set; the values here apply otherwise.
     */
    private int colorSeparatorDark = 0xCBDCE4;
    private int colorSeparatorLight = 0xFDF9F9;
    private int colorRowSelected = 0x97DAFF;     // 选中行背景
    private int colorRowFocus = 0xC8C8C8;
    private int colorTextFocus = 0x1234A4;
    private int colorProgressFill = 0xB1DC63;    // 进度填充
    private int colorTextPrimary = 0xFFFFFF;
    private int colorTextSecondary = 0x4887DB;
    private int colorTextMuted = 0xA1A1A1;
    private int colorTextDefault = 0x272727;
    /**
     * Delete confirmation with one multiple-choice entry, built anew each time the delete entry is
     * chosen; commandAction() reads its first entry to decide whether files are removed as well.
     */
    private List deleteConfirmList = null;
    /**
     * Shared OK and Cancel commands; commandAction() identifies them by reference, so these same
     * instances must be the ones added to the list.
     */
    private final static Command[] deleteCommands = new Command[]{
        new Command("OK", Command.OK, 1),
        new Command("Cancel", Command.CANCEL, 2),
    };
    /**
     * commandAction() answers this command only by returning to the main display.
     */
    private final static Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * Task detail dialog; reused and updated in place while it is enabled, and cleared once the
     * dialog reports result 1.
     */
    private SelectionDialog detailsDialog = null;
    /**
     * Ten icons cut by confirm(): slots 0 to 4 from the item strip, slots 5 to 9 from the status
     * strip. paint() uses 0 and 2 for the two group headers, 3 and 4 for the closed and open
     * marks, 5 for finished rows, and 6 to 9 for downloading, suspended, error and ready tasks.
     * Any slot stays null if its image did not load.
     */
    private Image[] icons = new Image[10];
    /**
     * Set by any drag since the last press, so a release that ends a scroll is not taken as a tap
     * on the selected row.
     */
    private boolean dragging = false;
    /**
     * Press position as {x, y}; pointerReleased() consumes it and ignores a release with no press
     * before it.
     */
    private int[] pressPoint = null;
    /**
     * Static guards, one per background job started by startSync(); while set, further requests of
     * that kind are dropped until resetSyncFlag() or resetDbSyncFlag() clears them.
     */
    private static boolean syncRunning = false;
    private static boolean dbSyncRunning = false;

  
    /**
     * Both groups start closed and detached, which also resets state left by an earlier instance,
     * since the groups are static. With worker true an InitThread is started on this screen, and
     * the screen is then passed to DownloadTask.register().
     */
    public DownloadListScreen(String name, boolean worker) {
        setDescription(name);
        categories[0].setExpanded(false);
        categories[1].setExpanded(false);
        categories[0].setParent(null);
        categories[1].setParent(null);
        if (worker) {
            new InitThread(this).start();
        }
        DownloadTask.register(this);
    }

    /**
     * Falls back to the default font when no style is set, the same choice paint() makes, so the
     * measured row height matches the drawn one.
     */
    public final void markClean() {
        Font2 font = this.getStyle();
        if (font == null) {
            font = Font2.getDefault();
        }
        // Each row is two text lines tall. For example, a 14-pixel font gives rowHeight 28, so
        // with spacing 5 each row takes 33 pixels and a height of 200 fits 6 rows. visibleRows
        // drives paging, scrolling and painting, so this must run before any of those.
        rowHeight = font.getHeight() << 1;
        int totalHeight = rowHeight + rowSpacing;
        visibleRows = this.getHeight() / totalHeight;
       
        super.markClean();
    }

    /**
     * Runs when the screen is attached: it listens to itself, reloads both groups from
     * DownloadQueue, rebuilds the rows, then sets the softkey menu for the selected row with the
     * same rules as onPointer(). findContainer() must return a CoverScreen here, since its result
     * is used at the end without a null check.
     */
    protected final void onAdded() {
        addListener(this);
        pointerListeners.addElement(this);
        categories[0].setItems(DownloadQueue.getInstance().getDownloads());
        categories[1].setItems(DownloadQueue.getInstance().getCompleted());
        rebuildItems();
        CoverScreen coverScreen = (CoverScreen) findContainer();
        ListItem2 selectedRow;
        // A header row gets a single softkey entry: PUCKER while its group is open, UNFOLD while
        // closed; onResult() toggles the group for either.
        if ((selectedRow = (ListItem2) rowGroup.getSelectedChild()) instanceof ItemList) {
            if (((ItemList) selectedRow).getExpanded()) {
                attachMenu(MenuRegistry.getMenu("PUCKER"));
            } else {
                attachMenu(MenuRegistry.getMenu("UNFOLD"));
            }
        } else if (selectedRow instanceof DownloadRow) {
            // All seven download entries are enabled first, then the status switch turns off the
            // ones that do not apply; a status outside -2 to 2 leaves all of them enabled.
            MenuRegistry.menuItems[114].setEnabled(true);
            MenuRegistry.menuItems[113].setEnabled(true);
            MenuRegistry.menuItems[118].setEnabled(true);
            MenuRegistry.menuItems[116].setEnabled(true);
            MenuRegistry.menuItems[119].setEnabled(true);
            MenuRegistry.menuItems[115].setEnabled(true);  //任务详情
            MenuRegistry.menuItems[117].setEnabled(true);
            DownloadRow taskRow = (DownloadRow) rowGroup.getSelectedChild();
            // Example: a task with status 1 keeps 113, 114, 115 and 119 enabled and disables 116,
            // 117 and 118; a finished task (2) disables only 113 and 116.
            switch (taskRow.getItem().getStatus()) {
                case -2://出现异常
                    MenuRegistry.menuItems[113].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case -1://暂停下载
                    MenuRegistry.menuItems[113].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case 0://已准备
                    MenuRegistry.menuItems[116].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case 1://下载中
                    MenuRegistry.menuItems[116].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case 2://已下载
                    MenuRegistry.menuItems[116].setEnabled(false);
                    MenuRegistry.menuItems[113].setEnabled(false);
                    break;
            }
            openMenu(MenuRegistry.getMenu("DOWNLOADAMANAGE"));
        }
        coverScreen.getSoftKeyMenu().remove();
    }

    /**
     * Undoes the two registrations made in onAdded(), so a detached screen stops receiving its own
     * selection notices.
     */
    protected final void onRemoved() {
        removeListener(this);
        pointerListeners.removeElement(this);
    }

    /**
     * Only the top edge is taken from the caller; the footer is set to 20 here and replaced by the
     * softkey height in confirm() when a container exists.
     */
    public final void moveInternal(int topY, int bottomY) {
        headerHeight = topY;
        footerHeight = 20;
    }

    /**
     * Lays out the list between header and softkey bar, loads skin colours and icons, and
     * recomputes row metrics when a repaint is pending. Example: on a 240 by 320 display with
     * header 26 and footer 20 the list gets bounds (0, 26, 240, 274).
     */
    public final void confirm() {
        // With no container the footer keeps the value from moveInternal(), and any zero falls
        // back to fixed defaults below.
        ContainerScreen containerScreen = (CoverScreen) findContainer();
        if (containerScreen != null) {
            footerHeight = containerScreen.getSoftKeyMenu().getHeight();
        }
        if (footerHeight == 0) {
            footerHeight = 20;
        }
        if (headerHeight == 0) {
            headerHeight = 26;
        }
        this.setBounds(0, headerHeight, Display2.getInstance().getWidth(), Display2.getInstance().getHeight() - (footerHeight + headerHeight));
        Image view = null;
        Image thumbnail = null;
        // Skin offsets map to colours by index: 0 default text, 1 selected row, 2 header text, 3
        // header fill, 4 progress fill, 5 bar background, 6 size text, 7 header outline, 8
        // progress outline, 9 and 10 the two separator lines.
        if (skinSprite != null) {
            SkinLoader.applyStyle(skinSprite, this);
            colorProgressBack = skinSprite.offsets[8][0];
            colorSeparatorDark = skinSprite.offsets[9][0];
            colorSeparatorLight = skinSprite.offsets[10][0];
            colorRowSelected = skinSprite.offsets[1][0];
            colorRowFocus = skinSprite.offsets[3][0];
            colorTextFocus = skinSprite.offsets[2][0];
            colorProgressFill = skinSprite.offsets[4][0];
            colorTextPrimary = skinSprite.offsets[5][0];
            colorTextSecondary = skinSprite.offsets[6][0];
            colorTextMuted = skinSprite.offsets[7][0];
            colorTextDefault = skinSprite.offsets[0][0];
            // Frames 5 and 6, when present, replace the item and status icon strips; a shorter
            // frame array or a null frame keeps the resource image for that strip.
            if (skinSprite.altFrames != null) {
                if (skinSprite.altFrames.length > 5 && skinSprite.altFrames[5] != null) {
                    view = skinSprite.altFrames[5].getImage();
                }                             
                if (skinSprite.altFrames.length > 6 && skinSprite.altFrames[6] != null) {
                    thumbnail = skinSprite.altFrames[6].getImage();
                }                
            }
        } else {
            // Without a skin, a fixed light background, dark text and the small plain system font
            // are used.
            this.setBackgroundColor(0xF6F6F6);
            this.setForegroundColor(0x272727);
            this.setStyle(Font2.getFont(0, Font2.STYLE_PLAIN, Font2.SIZE_SMALL));
        }
        if (view == null) {
            view = ImageCache.getImage("resource:///musicwin/ItemIcon.png", false);
        }
        // The strip is split into five equal columns from left to right. Example: a 100 by 20
        // strip gives five 20 by 20 icons taken at x 0, 20, 40, 60 and 80; pixels past five column
        // widths are ignored.
        if (view != null) {
            int i = 0;
            int iconWidth = view.getWidth() / 5;
            int iconHeight = view.getHeight();
            for (int k = 0; k < 5; k++) {
                icons[k] = Image.createImage(view, i, 0, iconWidth, iconHeight, 0);
                i += iconWidth;
            }
        }
        if (thumbnail == null) {
            String statusIconPath = null;
            int screenArea = Display2.getInstance().getWidth() * Display2.getInstance().getHeight();
            // Screens of at most 38720 pixels, such as 176 by 220 exactly, get the smaller strip;
            // a 240 by 320 screen (76800) gets the larger one.
            if (screenArea <= 38720) {
                statusIconPath = "resource:///musicwin/downiconsmall.png";
            } else {
                statusIconPath = "resource:///musicwin/downicon.png";
            }
            thumbnail = ImageCache.getImage(statusIconPath, false);
        }
        // Same five-way split as above, stored in slots 5 to 9.
        if (thumbnail != null) {
            int i = 0;
            int iconWidth = thumbnail.getWidth() / 5;
            int iconHeight = thumbnail.getHeight();
            for (int k = 5; k < 10; k++) {
                icons[k] = Image.createImage(thumbnail, i, 0, iconWidth, iconHeight, 0);
                i += iconWidth;
            }
        }
         // Row metrics, and with them visibleRows, are only recomputed when a repaint is pending.
         if (isNeedsRepaint()) {
             markClean();
         }
    }

    /**
     * Places a menu on the left softkey and registers this screen as a listener on the softkey
     * bar; nothing happens outside a CoverScreen.
     */
    private void attachMenu(ActionItem menu) {
        CoverScreen coverScreen = (CoverScreen) findContainer();
        if (coverScreen != null) {
            coverScreen.setLeftMenu(menu);
            coverScreen.getSoftKeyMenu().addListener(this);
        }
    }

    /**
     * Shows a menu in the container and registers this screen as its listener; a null menu is
     * shown but not listened to.
     */
    private void openMenu(ActionItem menu) {
        CoverScreen coverScreen = (CoverScreen) findContainer();
        if (coverScreen != null) {
            coverScreen.showMenu(menu);
            if (menu != null) {
                menu.addListener(this);
            }
        }
    }

    /**
     * Returns the skin data, not a row selection; setSelection() also pushes the same object to
     * AppCore.
     */
    public final SpriteData getSelection() {
        return skinSprite;
    }

    public final void setSelection(SpriteData selection) {
        this.skinSprite = selection;
        AppCore.getInstance().setSkin(selection);
    }

    /**
     * The superclass sees the key first, then -201 and -202 move the selection.
     */
    public final void keyPressed(int dir) {
        super.keyPressed(dir);
        handleCommand(dir);
    }

    public final void keyReleased(int deltaY) {
        // Only the value -205 acts on the selected item. pointerReleased() and menu entry 117 call keyReleased
        // with it. Any other value goes straight to the superclass.
        if (deltaY == -205) {
            ListItem2 item = getSelectedItem();
            if (item != null && item.isEnabled()) {
                if (item.isFocusable()) {
                    // A header row toggles its group and rebuilds, which changes the row count and
                    // can shift later indices.
                    if (item instanceof ItemList) {
                        ((ItemList) item).setExpanded(!((ItemList) item).getExpanded());
                        rebuildItems();
                    } else if (item instanceof DownloadRow) {
                        DownloadRow selected = (DownloadRow) getSelectedItem();
                        ItemList category = selected.getCategory();
                        // An in-progress row is clicked through the row itself. A finished row
                        // selects the default list entry whose key is the task folder plus the row
                        // text and saves the lists; nothing is selected when no such entry exists.
                        if (category == categories[0]) {
                            selected.handleClick();
                        }
                        if (category == categories[1]) {
                            ItemList2 favorites = AppCore.getInstance().getDefaultList();
                            if (favorites != null) {
                                int idx = favorites.indexOfKey(selected.getItem().getFolder() +selected.getText());
                                if (idx >= 0) {
                                    favorites.setSelectedIndex(idx);
                                    AppCore.getInstance().saveLists();
                                }
                            }
                        }
                        // Menu enabling is refreshed, since the click may have changed the task
                        // status.
                        this.onPointer(0, 0);
                    }
                }
                // The item is dispatched whenever it is enabled, focusable or not, and remove()
                // follows for every -205 even with nothing selected.
                dispatchEvent(item);
            }
            remove();
        }
        // The superclass also receives -205 after the selected item has been handled.
        super.keyReleased(deltaY);
    }

    /**
     * Auto-repeat moves the selection like a press, but before the superclass gets the key, the
     * reverse of the order in keyPressed().
     */
    public final void keyRepeated(int dir) {
        handleCommand(dir);
        super.keyRepeated(dir);
    }

    public final void pointerDragged(int dx, int dy) {
        super.pointerDragged(dx, dy);
        dragging = true;
    }

    /**
     * Each press resets the drag flag and stores a fresh start point.
     */
    public final void pointerPressed(int px, int py) {
        super.pointerPressed(px, py);
        dragging = false;
        pressPoint = new int[]{px, py};
    }

    /**
     * A release with mostly vertical travel over 40 pixels pages the list; any other release is a
     * tap tested against the row bounds recorded in paint().
     */
    public final void pointerReleased(int px, int py) {
        super.pointerReleased(px, py);
        if (pressPoint != null) {
            int[] scroll = pressPoint;
            pressPoint = null;

            int dy = 0;
            // The integer quotient of dx by dy is zero only when |dx| is less than |dy|, so this
            // tests for a mostly vertical swipe; testing dy first avoids a division by zero.
            // Example: from (100, 200) to (110, 120) gives dy -80 and 10 / -80 = 0, so it pages
            // forward.
            if ((dy = py - scroll[1]) != 0 && Math.abs((px - scroll[0]) / (py - scroll[1])) <= 0 && Math.abs(dy) > 40) {
                // A downward swipe (dy positive) moves back a page while keeping the selected row
                // at the same place on screen. Example: selection 12, scrollOffset 10, visibleRows
                // 6 gives target 6, on-screen position 2, new scrollOffset 4. A target below 0
                // selects the first row and scrolls to the top.
                if (dy > 0) {
                    int previousIndex = this.rowGroup.getSelectedIndex();
                    int pageUpIndex = this.rowGroup.getSelectedIndex() - this.visibleRows;
                    // Equal only when visibleRows is zero, so no paging happens before markClean()
                    // has run.
                    if (pageUpIndex != this.rowGroup.getSelectedIndex()) {
                        if (pageUpIndex < 0) {
                            this.rowGroup.setSelectedIndex(0);
                            this.scrollOffset = 0;

                        } else {
                            int off = previousIndex - this.scrollOffset;
                            this.rowGroup.setSelectedIndex(pageUpIndex);//前一页
                            this.scrollOffset = this.rowGroup.getSelectedIndex() - off;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;

                            }
                        }
                        this.remove();
                        notifyListeners(previousIndex, this.rowGroup.getSelectedIndex());
                    }

                } else {
                    // An upward swipe moves forward a page. Example: 20 rows, selection 3,
                    // scrollOffset 0, visibleRows 6 gives selection 9 and scrollOffset 6; a target
                    // past the end selects row 19 and shows the final page, scrollOffset 14.
                    int previousIndex = this.rowGroup.getSelectedIndex();
                    int pageDownIndex = this.rowGroup.getSelectedIndex() + this.visibleRows;
                    if (pageDownIndex != this.rowGroup.getSelectedIndex()) {
                        if (pageDownIndex > this.rowGroup.getChildCount() - 1) {
                            pageDownIndex = this.rowGroup.getChildCount() - 1;
                            this.rowGroup.setSelectedIndex(pageDownIndex);
                            this.scrollOffset =this.rowGroup.getChildCount() - this.visibleRows;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;

                            }
                        } else {
                            int off = previousIndex - this.scrollOffset;
                            this.rowGroup.setSelectedIndex(pageDownIndex);
                            this.scrollOffset = this.rowGroup.getSelectedIndex() - off;
                            // The offset is limited so the last page is full, and is held at 0
                            // when there are fewer rows than fit on a page.
                            if (this.scrollOffset > this.rowGroup.getChildCount() - this.visibleRows) {
                                this.scrollOffset = this.rowGroup.getChildCount() - this.visibleRows;
                            }
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;

                            }
                        }
                        this.remove();
                        notifyListeners(previousIndex, this.rowGroup.getSelectedIndex());
                    }
                }
            } else {
                // The visibleRows rows starting at scrollOffset are checked against the bounds
                // paint() stored; a null child past the end is skipped.
                for (int i = this.scrollOffset, j = this.scrollOffset + visibleRows; i < j; i++) {
                    ListItem2 item = (ListItem2) rowGroup.getChildAt(i);
                    if (item != null
                            && px > item.getX() && px < item.getX() + item.getWidth()
                            && py > item.getY() && py < item.getY() + item.getHeight()) {
                        // A tap on a different row only moves the selection and returns, so it
                        // takes a second tap on the selected row to activate it.
                        if (i != rowGroup.getSelectedIndex()) {
                            int tappedIndex = i;
                            if (tappedIndex >= 0 && tappedIndex < this.rowGroup.getChildCount()) {
                                int oldSelIndex = this.rowGroup.getSelectedIndex();
                                if (tappedIndex != oldSelIndex) {
                                    this.rowGroup.setSelectedIndex(tappedIndex);
                                    if (oldSelIndex != this.rowGroup.getSelectedIndex()) {
                                        this.ensureVisible();
                                        this.remove();
                                        notifyListeners(oldSelIndex, this.rowGroup.getSelectedIndex());
                                    }
                                    this.remove();
                                }

                            }
                            this.remove();
                            return;
                        }

                    }
                }
                // A tap on the row that is already selected activates it, unless the gesture was a
                // scroll. This is done through the same keyReleased(-205) path the menu uses.
                ListItem2 item = getSelectedItem();
                if (!dragging && item != null
                        && px > item.getX() && px < item.getX() + item.getWidth()
                        && py > item.getY() && py < item.getY() + item.getHeight()) {
                    this.keyReleased(-205);
                }
            }
        }
    }

    /**
     * -202 moves the selection to the next focusable row and -201 to the previous one; other keys
     * are ignored. The bounds check skips the move at either end, and listeners are told only when
     * the index really changed, after the page is scrolled to show it.
     */
    private void handleCommand(int key) {

        if (key == -202) {
            int oldSelIndex = this.rowGroup.getSelectedIndex();
            if (oldSelIndex + 1 < this.rowGroup.getChildCount()) {
                this.rowGroup.selectNextFocusable();
                int newSelIndex = this.rowGroup.getSelectedIndex();
                if (oldSelIndex != newSelIndex) {
                    this.ensureVisible();
                    this.remove();
                    notifyListeners(oldSelIndex, this.rowGroup.getSelectedIndex());
                }
            }

        } else if (key == -201) {
            int oldSelIndex = this.rowGroup.getSelectedIndex();
            if (oldSelIndex - 1 >= 0) {
                this.rowGroup.selectPreviousFocusable();
                int newSelIndex = this.rowGroup.getSelectedIndex();
                if (oldSelIndex != newSelIndex) {
                    this.ensureVisible();
                    this.remove();
                    notifyListeners(oldSelIndex, this.rowGroup.getSelectedIndex());
                }
            }

        }
    }

    /**
     * Returns false and changes nothing on screen if the queue refuses the task. Otherwise a row
     * is added only when the in-progress group is open and accepts the task, and a file sync is
     * requested in either case.
     */
    public final boolean addTask(DownloadTask task) {
        if (DownloadQueue.getInstance().enqueue(task)) {
            if (categories[0].getExpanded()) {
                if (categories[0].addItem(task)) {
                    DownloadRow taskRow = new DownloadRow(task);
                    taskRow.setCategory(categories[0]);
                    // Inserting just before the finished-group header puts the new row at the end
                    // of the in-progress rows.
                    this.rowGroup.insertChild(taskRow, this.rowGroup.indexOfChild(categories[1]));
                }
            }
            startSync(true, false, false);
            return true;
        }
        return false;

    }

    /**
     * Scrolls only as far as needed to show the selected row. Example with visibleRows 6 and
     * scrollOffset 0: selection 4 leaves the offset, selection 7 gives offset 2 so the row sits on
     * the last line; a selection above the offset becomes the first line.
     */
    private void ensureVisible() {
        int point = (this.rowGroup.getSelectedIndex()) - this.scrollOffset;
        if (point < 0) {
            this.scrollOffset = this.rowGroup.getSelectedIndex();

        } else if (point >= this.visibleRows - 1) {
            this.scrollOffset = this.rowGroup.getSelectedIndex() - this.visibleRows + 1;

        }

    }

    /**
     * Calls onPointer(old, new) on each registered listener in order of registration; in this
     * class the screen registers itself in onAdded().
     */
    private void notifyListeners(int oldIndex, int newIndex) {
        Enumeration e = pointerListeners.elements();
        while (e.hasMoreElements()) {
            PointerListener listener = (PointerListener) e.nextElement();
            listener.onPointer(oldIndex, newIndex);
        }
    }

    /**
     * Null when rowGroup has no selected child; the cast assumes every child is a ListItem2.
     */
    private ListItem2 getSelectedItem() {
        return (ListItem2) this.rowGroup.getSelectedChild();
    }

    /**
     * Removes the selected row, which must be a task row, and its task. With delete true, AppCore
     * is told when the current track is this file, and the matching default list entry is removed;
     * both use folder plus file name as the key. In-progress tasks are cancelled and trigger a
     * file sync; finished ones are discarded and trigger a finished-list sync, each passing delete
     * on.
     */
    private void removeSelectedTask(boolean delete) {
        DownloadRow taskRow = (DownloadRow) getSelectedItem();
        ItemList category = taskRow.getCategory();
        DownloadTask item = taskRow.getItem();
        if (delete) {
            AppCore core = AppCore.getInstance();
            Track instance=null;
            if (core != null) {
               instance = core.getCurrentTrack();
            }
            if (instance != null && instance.tags[0].equals(item.getFolder() + item.getFileName() )) {
                core.markCurrentRemoved(true);
            }
            ItemList2 favorites = core.getDefaultList();
            if (favorites != null) {
                instance = favorites.getAt(favorites.indexOfKey(item.getFolder() + item.getFileName()));
                if (instance != null) {
                    favorites.removeItem(instance);
                }
            }
        }
        if (category == categories[0]) {
            item.getController().cancel(delete);
            startSync(true, false, false);
        } else if (category == categories[1]) {
            item.getController().discard(delete);
            startSync(false, true, false);
        }
        this.rowGroup.removeChildAt(rowGroup.getSelectedIndex());
        if (rowGroup.getSelectedIndex() > rowGroup.getChildCount()) {
            rowGroup.setSelectedIndex(rowGroup.getChildCount() - 1);
        }
        // Menus are refreshed for whatever row is selected after the removal.
        onPointer(0, 0);
    }

    // 绘制方法
    public final void paint(GraphicsWrapper g) {
        // Draws from scrollOffset through scrollOffset plus visibleRows plus one, so up to two
        // extra rows may show below the page; children missing past the end are skipped.
        paintBackground(g);
        int defaultColor = this.getForegroundColor();
        Font2 font = this.getStyle();
        if (font == null) {
            font = Font2.getDefault();
        }
        g.setFont(font);
        int textHeight = font.getHeight();
        // currentY advances by an amount that depends on the row type: with rowHeight 28 and
        // spacing 5, a header takes 33, an in-progress task 15 + 21 = 36, and a finished task 35
        // pixels.
        int currentY = 2;  
        int startScreen = this.scrollOffset;
        int endScreen = startScreen + this.visibleRows + 1;
        for (int i = startScreen; i <= endScreen; i++) {
            ListItem2 item;
            if ((item = (ListItem2) rowGroup.getChildAt(i)) != null) {
                DownloadRow taskRow = null;
                // Each drawn item's bounds are recorded here, and pointerReleased() uses them for tap
                // hit-testing. Rows that are not painted keep stale bounds.
                item.setBounds(0, currentY, getWidth(), this.rowHeight);
                // A selected header is drawn completely here and skips the generic drawing with
                // continue; a selected task row only gets its highlight here and then falls
                // through to the shared task drawing below.
                if (item == rowGroup.getSelectedChild()) {
                    if (item instanceof ItemList) {
                        g.setColor(colorRowSelected);
                        g.fillRoundRect(1, currentY, this.getWidth() - 3, this.rowHeight,5,5);
                        g.setColor(colorTextMuted);
                        g.drawRoundRect(1, currentY, getWidth() - 3, rowHeight,5,5);
                        if (item == categories[0]) {
                            if (icons[0] != null) {
                                g.drawImage(icons[0], 5, currentY + (rowHeight - icons[0].getHeight()) / 2, 0);
                            }
                        } else if (item == categories[1]) {
                            if (icons[2] != null) {
                                g.drawImage(icons[2], 5, currentY + (rowHeight - icons[2].getHeight()) / 2, 0);
                            }
                        }
                        g.setColor(colorTextDefault);
                        // Header text starts at x 30, right of the group icon at x 5, and is
                        // centred vertically in the row.
                        g.drawString(item.getText(), 30, currentY + (rowHeight - textHeight) / 2, 0);

                        if (((ItemList) item).getExpanded()) {
                            if (icons[4] != null) {
                                // The open or closed mark is right-aligned with a 10-pixel margin;
                                // slot 4 marks an open group, slot 3 a closed one.
                                g.drawImage(icons[4], this.getWidth() - 5 - 5 - icons[4].getWidth(), currentY + (rowHeight - icons[4].getHeight()) / 2, 0);
                            }
                        } else {
                            if (icons[3] != null) {
                                g.drawImage(icons[3], this.getWidth() - 5 - 5 - icons[3].getWidth(), currentY + (rowHeight - icons[3].getHeight()) / 2, 0);
                            }
                        }
                        currentY += rowHeight + rowSpacing;
                        continue;
                    } else if (item instanceof DownloadRow) {
                        taskRow = (DownloadRow) item;
                        g.setColor(colorRowSelected);
                        g.fillRect(0, currentY, this.getWidth(), rowHeight + 4);
                    }
                }
                // Unselected headers use the header fill and header text colours, with the same
                // icons and layout as a selected one.
                if (item instanceof ItemList) {
                    g.setColor(colorRowFocus);
                    g.fillRoundRect(1, currentY, this.getWidth() - 3, this.rowHeight,5,5);
                    g.setColor(colorTextMuted);
                    g.drawRoundRect(1, currentY, getWidth() - 3, rowHeight,5,5);
                    if (item == categories[0]) {
                        if (icons[0] != null) {
                            g.drawImage(icons[0], 5, currentY + (rowHeight - icons[0].getHeight()) / 2, 0);
                        }
                    } else if (item == categories[1]) {
                        if (icons[2] != null) {
                            g.drawImage(icons[2], 5, currentY + (rowHeight - icons[2].getHeight()) / 2, 0);
                        }
                    }
                    if (((ItemList) item).getExpanded()) {
                        g.setColor(colorTextFocus);
                        g.drawString(item.getText(), 30, currentY + (rowHeight - textHeight) / 2, 0);
                        if (icons[4] != null) {
                            g.drawImage(icons[4], this.getWidth() - 5 - 5 - icons[4].getWidth(), currentY + (rowHeight - icons[4].getHeight()) / 2, 0);
                        }
                    } else {
                        g.setColor(colorTextFocus);
                        g.drawString(item.getText(), 30, currentY + (rowHeight - textHeight) / 2, 0);
                        if (icons[3] != null) {
                            g.drawImage(icons[3], this.getWidth() - 5 - 5 - icons[3].getWidth(), currentY + (rowHeight - icons[3].getHeight()) / 2, 0);
                        }
                    }
                    currentY += rowHeight + rowSpacing;
                } else if (item instanceof DownloadRow) {
                    // taskRow is already set when the row is selected; otherwise it is taken from
                    // the item here.
                    if (taskRow == null) {
                        taskRow = (DownloadRow) item;
                    }
                    if (taskRow != null) {
                        DownloadTask downloadInfo = taskRow.getItem();
                        // The name is shortened to leave 70 pixels for icon and margins; finished
                        // rows below leave 100 pixels, for the size text as well.
                        String text = TextUtils.ellipsize(taskRow.getText(), font, this.getWidth() - 70);
                        // Any status other than 2 uses the two-line layout: name on top, progress
                        // bar with sizes below.
                        if (taskRow != null && downloadInfo.getStatus() != 2) {
                            g.setColor(colorSeparatorLight);
                            g.drawLine(0, currentY + rowHeight + 5, this.getWidth(), currentY + rowHeight + 5);
                            g.setColor(colorSeparatorDark);
                            g.drawLine(0, currentY + rowHeight + 4, this.getWidth(), currentY + rowHeight + 4);
                            Image view = null;
                            String statusText = null;
                            String speedText = null;
                            // Status picks icon and label: -2 error, -1 suspended, 0 ready, 1
                            // downloading with a speed text; any other value draws no icon and an
                            // empty label.
                            switch (downloadInfo.getStatus()) {
                                case -2:
                                    view = icons[8];
                                    statusText = "Error...!!!";
                                    break;
                                case -1:
                                    view = icons[7];
                                    statusText = "Suspended";
                                    break;
                                case 0:
                                    view = icons[9];
                                    statusText = "Ready";
                                    break;
                                case 1:
                                    view = icons[6];
                                    statusText = "Download";
                                    speedText = taskRow.getItem().getSpeedText();
                                    break;
                                default:
                                    statusText = "";
                                    break;
                            }
                            if (taskRow == rowGroup.getSelectedChild()) {
                                g.setColor(colorTextDefault);
                            } else {
                                g.setColor(defaultColor);
                            }
                            // Without an icon the label is written in front of the name instead.
                            if (view != null) {
                                g.drawImage(view, 5, currentY, 0);
                                g.drawString(text, 5 + 5 + view.getWidth(), currentY, 0);
                            } else {
                                g.drawString(statusText + "  " + text, 5 + 6, currentY, 0);
                            }
                            currentY += (rowHeight / 2 + 1);
                            g.setColor(colorTextPrimary);
                            g.fillRoundRect(5, currentY, this.getWidth() - 10, rowHeight / 2,5,5);
                            // Fill width is the percent share of the bar width, divided as a long.
                            // Example: width 240 gives a 230-pixel bar, and 50 percent fills 115
                            // pixels.
                            int progress = (int) (taskRow.getPercent() * (this.getWidth() - 10) / 100L);
                            g.setColor(colorProgressFill); 
                            g.fillRoundRect(5, currentY + 1, progress, rowHeight / 2,5,5);                            
                            g.setColor(colorProgressBack);
                            g.drawRoundRect(5, currentY, this.getWidth() - 10, rowHeight / 2,5,5);
                            g.setColor(colorTextSecondary);                           
                            String percent = taskRow.getDoneSizeText() + "/" + taskRow.getTotalSizeText();
                            // Done and total sizes end 13 pixels from the right edge, over the
                            // bar; while downloading, the speed text sits at the bar's left end.
                            g.drawString(percent, this.getWidth() + 10 - 20 - font.stringWidth(percent) - 3, currentY, 0);
                            if (speedText != null) {
                                g.drawString(speedText, 5 + 5 + 5, currentY, 0);
                            }
                            currentY += (rowHeight / 2 + rowSpacing + 2);
                        } else {
                            // Finished rows use one line: icon, name and total size, placed a
                            // quarter row down.
                            if (taskRow == rowGroup.getSelectedChild()) {
                                g.setColor(colorTextDefault);
                            } else {
                                g.setColor(defaultColor);
                            }
                            text = TextUtils.ellipsize(taskRow.getText(), font, this.getWidth() - 100);

                            if (icons[5] != null) {
                                g.drawImage(icons[5], 5, currentY + (rowHeight - icons[5].getHeight()) / 2, 0);
                                g.drawString(text, 0 + 5 + icons[5].getWidth() + 5 + 1, currentY + rowHeight / 4, 0);
                            } else {
                                g.drawString(text, 5 + 6, currentY + rowHeight / 4, 0);
                            }
                            String size = taskRow.getTotalSizeText();
                            g.drawString(size, this.getWidth() - 5 - font.stringWidth(size), currentY + rowHeight / 4, 0);
                            g.setColor(colorSeparatorLight);
                            g.drawLine(0, currentY + rowHeight + 4, this.getWidth(), currentY + rowHeight + 4);
                            g.setColor(colorSeparatorDark);
                            g.drawLine(0, currentY + rowHeight + 3, this.getWidth(), currentY + rowHeight + 3);

                            currentY += (rowHeight + rowSpacing + 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes a result by the type of its value: softkey header entries toggle the selected group,
     * download menu buttons act on the selected row, a ChoiceDialog result other than 1 is
     * ignored, and a SelectionDialog result of 1 closes the details panel.
     */
    public final void onResult(Selection s) {
      if(s.getValue() instanceof ActionItem){
            // PUCKER and UNFOLD both flip the selected header's expanded state, so either label
            // works for whichever state the group is in.
            if(((ActionItem)s.getValue()).getKey()=="PUCKER"){
                ListItem2 parent = (ListItem2) rowGroup.getSelectedChild();
                ((ItemList) parent).setExpanded(((ItemList) parent).getExpanded() ? false : true);
                rebuildItems();
                this.remove();
                return;
            }else if(((ActionItem)s.getValue()).getKey()=="UNFOLD") {
                ListItem2 item = (ListItem2) this.rowGroup.getSelectedChild();
                ((ItemList) item).setExpanded(!((ItemList) item).getExpanded());
                rebuildItems();
                this.remove();
                return;
            }
        // 下载管理菜单项处理
        }else if(s.getValue() instanceof ButtonPanel){
            ButtonPanel button = (ButtonPanel) s.getValue();
            if (button == MenuRegistry.menuItems[113]) {
                // Entry 113 clicks the selected task row, as activating an in-progress row does in
                // keyReleased().
                DownloadRow down = (DownloadRow) this.rowGroup.getSelectedChild();
                down.handleClick();
                this.onPointer(0, 0);
                this.remove();
                return;
            } else if (button == MenuRegistry.menuItems[114]) { // 删除
                // Deletion takes two steps: this list only asks, and commandAction() performs the
                // removal once OK is pressed.
                deleteConfirmList = new List("Sure to delete the task？", Choice.MULTIPLE);
                deleteConfirmList.append("Delete files", null);
                deleteConfirmList.addCommand(deleteCommands[0]);
                deleteConfirmList.addCommand(deleteCommands[1]);
                deleteConfirmList.setCommandListener(this);                
                Display2.getInstance().setDisplayable(deleteConfirmList);
                return;
            } else if (button == MenuRegistry.menuItems[115]) { // 任务详情
                DownloadRow down = (DownloadRow) this.rowGroup.getSelectedChild();
                DownloadTask downloadInfo = down.getItem();
                // Label and value pairs shown in the dialog; the folder loses its first eight
                // characters, so a folder shorter than that throws here.
                String[] detailLines = {"File Name：", downloadInfo.getFileName(), "Directory：", downloadInfo.getFolder().substring(8), "File Size：", down.getTotalSizeText(), "Status：", downloadInfo.getStatusText()};
                int mode = 1;
                String description = "SHOWTASKINFORMATION";
                String tip = "Task Details";
                // A new dialog is built and shown only when none is open; an open one gets its
                // contents replaced.
                if (this.detailsDialog == null || !this.detailsDialog.isEnabled()) {
                    this.detailsDialog = new SelectionDialog(description, tip, detailLines, null, mode);
                    this.detailsDialog.setClosable(false);
                    this.detailsDialog.addListener(this);
                    CoverScreen coverScreen;
                    // The direct parent is cast to CoverScreen, and the panel is not shown when it
                    // is null.
                    if ((coverScreen = (CoverScreen) this.getParent()) != null) {
                        coverScreen.showPanel(this.detailsDialog, Settings.animate);
                    }
                } else {
                    this.detailsDialog.setDescription(description);
                    this.detailsDialog.setText(tip);
                    this.detailsDialog.setLines(detailLines);
                    this.detailsDialog.setMode(mode);
                    this.detailsDialog.remove();
                }
                return;
            } else if (button == MenuRegistry.menuItems[116]) {
                DownloadRow down = (DownloadRow) this.rowGroup.getSelectedChild();
                // Entry 116 calls onCancel() on the selected task row, then refreshes the menus.
                down.onCancel();
                this.onPointer(0, 0);
                this.remove();
                return;
            } else if (button == MenuRegistry.menuItems[117]) {
                // Entry 117 reuses the activation path of a tap on the selected row.
                this.keyReleased(-205);
                return;
            } else if (button == MenuRegistry.menuItems[118]) { // 清除已完成
                // Clears finished tasks in both the queue and the group, saves the finished list
                // in the background, and rebuilds the rows so the selection is clamped to the
                // shorter list.
                DownloadQueue.getInstance().clearCompleted();
                categories[1].clearItems();
                startSync(false, true, false);
                this.rebuildItems();
                this.remove();
                return;
            } else if (button == MenuRegistry.menuItems[119]) {
                // Entry 119 only hands over to BillingCanvas.
                BillingCanvas.getInstance().prepareView();
                return;
            }
        }else if(s.getValue() instanceof ChoiceDialog){
            ChoiceDialog choiceDialog = (ChoiceDialog)s.getValue();
            if (choiceDialog.getResult() != 1) {
                return;
            }
        }else if(s.getValue() instanceof SelectionDialog){
            SelectionDialog selectionDialog = (SelectionDialog)s.getValue();
            // Result 1 closes the details panel and drops the dialog, so the next request builds a
            // new one.
            if (selectionDialog.getResult() == 1) {
                ((CoverScreen) this.getParent()).hidePanel(detailsDialog, Settings.animate);
                detailsDialog = null;
            }
        }  
    }

    /**
     * Replaces one of the queue's two lists and points the matching static group at the list the
     * queue then returns; it needs no screen instance. Index 0 is the in-progress list, 1 the
     * finished one, and any other index fails with an unchecked exception through sneakyThrow().
     */
    public static void setTasks(Vector files, int categoryIndex) {
        try {
            if (categoryIndex < 0 || categoryIndex >= categories.length) {
                throw new Exception("array out of bounds");
            }
            if (categoryIndex == 0) {
                DownloadQueue.getInstance().setDownloads(files);
                categories[0].setItems(DownloadQueue.getInstance().getDownloads());
            } else {
                DownloadQueue.getInstance().setCompleted(files);
                categories[1].setItems(DownloadQueue.getInstance().getCompleted());
            }
        } catch (Throwable caught) {
            // Unchecked failures are rethrown as they are; a checked one is wrapped, so the
            // signature declares no checked exception.
            throw DownloadListScreen.sneakyThrow(caught);
        }
    }

    /**
     * Unchecked throwables are rethrown right here, so the method returns only for checked ones,
     * as a new RuntimeException carrying just the message without the original stack trace.
     */
    private static RuntimeException sneakyThrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.getMessage());
    }

    /**
     * Regenerates every row from the two groups: header 0, its tasks if open, header 1, its tasks
     * if open. New DownloadRow objects are made each time, so references to old rows no longer
     * match the selection. The old index is restored and clamped, then scrollOffset moves only as
     * needed. Example: scrollOffset 0, visibleRows 6, selection 9 gives scrollOffset 3.
     */
    private void rebuildItems() {
        int oldSelIndex = this.rowGroup.getSelectedIndex();
        this.rowGroup.removeAllChildren();
        this.rowGroup.addChild(categories[0]);
        if (categories[0] != null && categories[0].getExpanded()) {
           
            for (Enumeration e = categories[0].elements();e.hasMoreElements() ;) {
                DownloadTask file = (DownloadTask) e.nextElement();
                DownloadRow taskRow = new DownloadRow(file);
                taskRow.setCategory(categories[0]);
                this.rowGroup.addChild(taskRow);
            }
          
        }
        this.rowGroup.addChild(categories[1]);
        if (categories[1] != null && categories[1].getExpanded()) {
            for (Enumeration e =categories[1].elements();e.hasMoreElements() ;) {
                DownloadTask file = (DownloadTask) e.nextElement();
                DownloadRow taskRow = new DownloadRow(file);
                taskRow.setCategory(categories[1]);
                rowGroup.addChild(taskRow);
            }
         
        }
        
        // The old position is restored by index, not by row, so after a group opens or closes the
        // selection may land on a different row.
        this.rowGroup.setSelectedIndex(oldSelIndex);
        if (this.rowGroup.getSelectedIndex() < 0) {
            this.rowGroup.setSelectedIndex(0);

        } else if (this.rowGroup.getSelectedIndex() >= this.rowGroup.getChildCount()) {
            this.rowGroup.setSelectedIndex(this.rowGroup.getChildCount() - 1);
        }

        if (this.rowGroup.getSelectedIndex() < this.scrollOffset) {
            this.scrollOffset = this.rowGroup.getSelectedIndex();

        } else if (this.rowGroup.getSelectedIndex() > this.scrollOffset + this.visibleRows) {
            this.scrollOffset += this.rowGroup.getSelectedIndex() - this.scrollOffset - this.visibleRows;

        }
        // Refreshes the softkey menu for the row now selected.
        this.onPointer(0, 0);

    }

    /**
     * Ignores its index arguments and rebuilds the softkey state from the selected row alone, with
     * the same rules as onAdded(). Without a CoverScreen container it does nothing.
     */
    public final void onPointer(int oldIndex, int newIndex) {
        CoverScreen coverScreen = (CoverScreen) findContainer();
        if (coverScreen == null) {
            return;
        }
        ListItem2 selectedItem;
        if ((selectedItem = (ListItem2) rowGroup.getSelectedChild()) instanceof ItemList) {
            if (((ItemList) selectedItem).getExpanded()) {
                attachMenu(MenuRegistry.getMenu("PUCKER"));
            } else {
                attachMenu(MenuRegistry.getMenu("UNFOLD"));
            }
        } else if (selectedItem instanceof DownloadRow) {
            MenuRegistry.menuItems[114].setEnabled(true);
            MenuRegistry.menuItems[113].setEnabled(true);
            MenuRegistry.menuItems[118].setEnabled(true);
            MenuRegistry.menuItems[119].setEnabled(true);
            MenuRegistry.menuItems[116].setEnabled(true);
            MenuRegistry.menuItems[115].setEnabled(true);  //任务详情
            MenuRegistry.menuItems[117].setEnabled(true);
            DownloadRow down = (DownloadRow) this.rowGroup.getSelectedChild();
            switch (down.getItem().getStatus()) {
                case -2://出现异常
                    MenuRegistry.menuItems[113].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case -1://暂停下载
                    MenuRegistry.menuItems[113].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case 0://已准备
                    MenuRegistry.menuItems[116].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case 1://下载中
                    MenuRegistry.menuItems[116].setEnabled(false);
                    MenuRegistry.menuItems[117].setEnabled(false);
                    MenuRegistry.menuItems[118].setEnabled(false);
                    break;
                case 2://已下载
                    MenuRegistry.menuItems[116].setEnabled(false);
                    MenuRegistry.menuItems[113].setEnabled(false);
                    break;
            }
            openMenu(MenuRegistry.getMenu("DOWNLOADAMANAGE"));
        }
        coverScreen.getSoftKeyMenu().remove();
    }

    /**
     * Reports a failed download to the statistics service with the milliseconds since the task
     * started, or 0 when no start time was recorded, plus task id and type, then refreshes menus
     * and calls remove() only while enabled.
     */
    public final void taskError(int reason, DownloadTask context) {
        RecommendLoader.fetch("stats.example", "yyc/stat/filedown?isok=n&dtime=" + ((context.getStartTime()==0L)?0L:(System.currentTimeMillis() - context.getStartTime())) + "&songid=" + context.getId() + "&cptype=" + context.getType());
        this.onPointer(0, 0);
        if (isEnabled()) {

            this.remove();
        }

    }

    /**
     * Sends the same failure report as taskError(), then calls remove() without refreshing the
     * menus.
     */
    public final void onTaskStopped(DownloadTask context) {
       RecommendLoader.fetch("stats.example", "yyc/stat/filedown?isok=n&dtime=" + ((context.getStartTime()==0L)?0L:(System.currentTimeMillis() - context.getStartTime())) + "&songid=" + context.getId() + "&cptype=" + context.getType());
        this.remove();
    }

    /**
     * Acts on two values of prev only. Value 1 just calls remove() while enabled. Value 5 reports
     * a successful download, reloads both groups from the queue, rebuilds rows, saves both lists
     * in the background and appends the finished file to the default list.
     */
    public final void onTaskStatusChanged(int prev, DownloadTask context) {
        switch (prev) {
            case 1:
                if (this.isEnabled()) {

                   this.remove();
                }
                break;
            case 5:
                RecommendLoader.fetch("stats.example", "yyc/stat/filedown?isok=y&dtime=" + ((context.getStartTime()==0L)?0L:(System.currentTimeMillis() - context.getStartTime())) + "&songid=" + context.getId() + "&cptype=" + context.getType());
                categories[0].setItems(DownloadQueue.getInstance().getDownloads());
                categories[1].setItems(DownloadQueue.getInstance().getCompleted());
                rebuildItems();
                startSync(true, true, false);
                ItemList2 favorites = AppCore.getInstance().getDefaultList();
                if (favorites != null) {
                    // The new track's key tags[0] is folder plus file name, the same form of key
                    // removeSelectedTask() looks up.
                    Track m = new Track();
                    m.tags[1] = context.getFileName();
                    m.tags[0] = context.getFolder() + context.getFileName();
                    favorites.add(m);
                    // Flags the playlist screen for reset and the default list as changed.
                    PlaylistScreen.pendingReset = true;
                    favorites.setDirty(true);
                    // The notice is shown when the current view is disabled, or when it is enabled
                    // and named VIEW_NAMES[4].
                    if (AppCore.getInstance().getCurrentView() != null && !AppCore.getInstance().getCurrentView().isEnabled()) {
                        AppCore.getInstance().showMessage("Download the task is completed is added to the default list");
                    }
                    if (AppCore.getInstance().getCurrentView() != null && AppCore.getInstance().getCurrentView().isEnabled() && AppCore.getInstance().getCurrentView().getDescription().equals(AppCore.VIEW_NAMES[4])) {
                        AppCore.getInstance().showMessage("Download the task is completed is added to the default list");
                    }
                }
                this.remove();
                break;
        }

    }

    /**
     * Clears the file sync guard so the next startSync() request with files true starts a new
     * thread.
     */
    public static void resetSyncFlag(boolean stop) {
        DownloadListScreen.syncRunning = false;
    }

    /**
     * Clears the finished-list guard so the next startSync() request with m3u true starts a new
     * thread.
     */
    public static void resetDbSyncFlag(boolean stop) {
        DownloadListScreen.dbSyncRunning = false;
    }

    /**
     * Starts up to two background jobs: files starts a FlagThread and m3u a SaveFinishedThread,
     * each only if its guard is clear. With sync true the caller waits for each started thread; an
     * interrupt during the wait is printed and the method goes on. A request whose guard is
     * already set is dropped, not queued, and then sync does not wait.
     */
    public static void startSync(boolean files, boolean m3u, boolean sync) {
        if (files) {
            if (!DownloadListScreen.syncRunning) {
                DownloadListScreen.syncRunning = true;
                Thread thread = new FlagThread(sync);
                thread.start();
                if (sync) {
                    try {
                        thread.join();
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }

            }
        }
        if (m3u) {
            if (!DownloadListScreen.dbSyncRunning) {
                DownloadListScreen.dbSyncRunning = true;
                Thread thread = new SaveFinishedThread();
                thread.start();
                if (sync) {
                    try {
                        thread.join();
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * The icon images and the listener on the softkey window are released. This expects the screen
     * to still be inside a container.
     */
    public final void cancel() {
        CoverScreen coverScreen = (CoverScreen) findContainer();
        // All ten icon slots are cleared, so confirm() must run again before icons are drawn.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        if (coverScreen.getSoftKeyMenu() != null) {
            coverScreen.getSoftKeyMenu().removeListener(this);
        }
        this.setImage(null);
    }

    /**
     * Handles the delete confirmation list. OK reads the check state of the first entry to decide
     * whether files are deleted too, removes the selected task, returns to the main display and
     * calls remove(); Cancel and okCommand only return to the main display.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == deleteCommands[0]) { // OK
            boolean delete =((List) d).isSelected(0);
            if (delete) { // 删除文件
                removeSelectedTask(true);
            } else { // OK
                removeSelectedTask(false);
            }
            Display2.getInstance().ensureDisplayCurrent();
            this.remove();
        } else if (c == deleteCommands[1]) { // Cancel
            Display2.getInstance().ensureDisplayCurrent();
        } else if (c == okCommand) {
           Display2.getInstance().ensureDisplayCurrent();
        }
    }

    /**
     * Counts in-progress tasks whose status is 0 or 1; suspended and failed ones are not counted.
     * Returns 0 when the group yields no enumeration, and since the count is a byte, more than 127
     * such tasks wrap it negative.
     */
    public static byte countActive() {
        byte count = 0;
        if (categories[0].elements() == null) {
            return 0;
        }
        for (Enumeration e =categories[0].elements() ;e.hasMoreElements() ;) {
            DownloadTask task = (DownloadTask) e.nextElement();
            switch (task.getStatus()) {
                case 0:
                case 1:
                    count++;
            }
        }
        return count;
    }
}
