import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class DownloadListScreen extends ChildNode implements ActionCallback, ResultListener, PointerListener, ScreenHandler, CommandListener {

    /**
     * These two category headers are static and shared by every instance and by the static
     * helpers. The constructor resets them to collapsed and ownerless, so creating a new screen
     * also affects any earlier one.
     */
    private static ItemList[] categories = new ItemList[]{new ItemList("Downloading", "UnfinishedList"), new ItemList("Download Complete ", "FinishedList")};
    private SpriteData skin3;
    private Vector listeners3 = new Vector();
    private ViewGroup taskQueue = new ViewGroup();
    private int rowSpacing = 5;
    private int scrollOffset;
    private int visibleRows; //可见数目
    private int rowHeight = 0;
    private int headerHeight;
    private int footerHeight;
    // 主题颜色字段
    private int colorProgressBack = 0x08A6FF;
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
    private List deleteConfirmList = null;
    private final static Command[] deleteCommands = new Command[]{
        new Command("OK", Command.OK, 1),
        new Command("Cancel", Command.CANCEL, 2),
    };
    private final static Command okCommand = new Command("OK", Command.OK, 1);
    private SelectionDialog detailsDialog = null;
    private Image[] icons = new Image[10];
    private boolean dragging = false;
    private int[] pressPoint = null;
    private static boolean syncRunning = false;
    private static boolean dbSyncRunning = false;

  
    public DownloadListScreen(String name, boolean worker) {
        setDescription(name);
        // Both sections start collapsed, so the first rebuild lists only the two headers.
        categories[0].setExpanded(false);
        categories[1].setExpanded(false);
        categories[0].setParent(null);
        categories[1].setParent(null);
        if (worker) {
            new InitThread(this).start();
        }
        // This registers the screen for task callbacks such as taskError, onTaskStopped and
        // onTaskStatusChanged.
        DownloadTask.register(this);
    }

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

    protected final void onAdded() {
        addListener(this);
        listeners3.addElement(this);
        // The category contents are refreshed from the queue before rebuilding, so the rows
        // reflect current tasks.
        categories[0].setItems(DownloadQueue.getInstance().getDownloads());
        categories[1].setItems(DownloadQueue.getInstance().getCompleted());
        rebuildItems();
        CoverScreen screenViews = (CoverScreen) findContainer();
        ListItem2 viewList;
        if ((viewList = (ListItem2) taskQueue.getSelectedChild()) instanceof ItemList) {
            if (((ItemList) viewList).getExpanded()) {
                attachTask(MenuRegistry.getMenu("PUCKER"));
            } else {
                attachTask(MenuRegistry.getMenu("UNFOLD"));
            }
        } else if (viewList instanceof DownloadRow) {
            MenuRegistry.menuItems[114].setEnabled(true);
            MenuRegistry.menuItems[113].setEnabled(true);
            MenuRegistry.menuItems[118].setEnabled(true);
            MenuRegistry.menuItems[116].setEnabled(true);
            MenuRegistry.menuItems[119].setEnabled(true);
            MenuRegistry.menuItems[115].setEnabled(true);  //任务详情
            MenuRegistry.menuItems[117].setEnabled(true);
            DownloadRow downManager = (DownloadRow) taskQueue.getSelectedChild();
            // Menu entries are enabled to match the selected task's status. Errored and suspended
            // tasks disable 113, 117 and 118, ready and downloading tasks disable 116, 117 and
            // 118, and completed tasks disable 116 and 113. onPointer applies the same table, so
            // keep the two in step.
            switch (downManager.getItem().getStatus()) {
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
            detachTask(MenuRegistry.getMenu("DOWNLOADAMANAGE"));
        }
        screenViews.getSoftKeyMenu().remove();
    }

    protected final void onRemoved() {
        removeListener(this);
        listeners3.removeElement(this);
    }

    public final void moveInternal(int topY, int bottomY) {
        headerHeight = topY;
        footerHeight = 20;
    }

    public final void confirm() {
        ContainerScreen containerTracks = (CoverScreen) findContainer();
        if (containerTracks != null) {
            footerHeight = containerTracks.getSoftKeyMenu().getHeight();
        }
        if (footerHeight == 0) {
            footerHeight = 20;
        }
        if (headerHeight == 0) {
            headerHeight = 26;
        }
        // When the container or the layout supplies no value, the header and footer default to 26
        // and 20 pixels, and the list fills the screen height between them.
        this.setBounds(0, headerHeight, Display2.getInstance().getWidth(), Display2.getInstance().getHeight() - (footerHeight + headerHeight));
        Image view = null;
        Image thumbnail = null;
        if (skin3 != null) {
            SkinLoader.applyStyle(skin3, this);
            // Each theme colour is read from the first value of a fixed skin offset row, so the
            // skin must provide at least 11 rows.
            colorProgressBack = skin3.offsets[8][0];
            colorSeparatorDark = skin3.offsets[9][0];
            colorSeparatorLight = skin3.offsets[10][0];
            colorRowSelected = skin3.offsets[1][0];
            colorRowFocus = skin3.offsets[3][0];
            colorTextFocus = skin3.offsets[2][0];
            colorProgressFill = skin3.offsets[4][0];
            colorTextPrimary = skin3.offsets[5][0];
            colorTextSecondary = skin3.offsets[6][0];
            colorTextMuted = skin3.offsets[7][0];
            colorTextDefault = skin3.offsets[0][0];
            // Skin frames 5 and 6 replace the item and status icon strips. Missing or short frame
            // arrays fall back to the bundled resources below.
            if (skin3.altFrames != null) {
                if (skin3.altFrames.length > 5 && skin3.altFrames[5] != null) {
                    view = skin3.altFrames[5].getImage();
                }                             
                if (skin3.altFrames.length > 6 && skin3.altFrames[6] != null) {
                    thumbnail = skin3.altFrames[6].getImage();
                }                
            }
        } else {
            this.setBackgroundColor(0xF6F6F6);
            this.setForegroundColor(0x272727);
            this.setStyle(Font2.getFont(0, Font2.STYLE_PLAIN, Font2.SIZE_SMALL));
        }
        if (view == null) {
            view = ImageCache.getImage("resource:///musicwin/ItemIcon.png", false);
        }
        if (view != null) {
            int i = 0;
            // Each strip holds five equal-width icons side by side. The item strip fills icons 0–4
            // (paint uses 0 and 2 as category icons and 3/4 for collapsed/expanded), and the
            // status strip fills icons 5–9 (5 completed, 6 downloading, 7 suspended, 8 error, 9
            // ready). If an image cannot be loaded, its slots stay null and paint falls back to
            // text.
            int iconWidth = view.getWidth() / 5;
            int iconHeight = view.getHeight();
            for (int k = 0; k < 5; k++) {
                icons[k] = Image.createImage(view, i, 0, iconWidth, iconHeight, 0);
                i += iconWidth;
            }
        }
        if (thumbnail == null) {
            String thumbnails = null;
            int screenArea = Display2.getInstance().getWidth() * Display2.getInstance().getHeight();
            // The smaller status icon strip is used on screens of 176x220 (38720 pixels) or
            // smaller.
            if (screenArea <= 38720) {
                thumbnails = "resource:///musicwin/downiconsmall.png";
            } else {
                thumbnails = "resource:///musicwin/downicon.png";
            }
            thumbnail = ImageCache.getImage(thumbnails, false);
        }
        if (thumbnail != null) {
            int i = 0;
            int iconWidth = thumbnail.getWidth() / 5;
            int iconHeight = thumbnail.getHeight();
            for (int k = 5; k < 10; k++) {
                icons[k] = Image.createImage(thumbnail, i, 0, iconWidth, iconHeight, 0);
                i += iconWidth;
            }
        }
         if (isNeedsRepaint()) {
             markClean();
         }
    }

    private void attachTask(ActionItem menu) {
        CoverScreen screenViews = (CoverScreen) findContainer();
        if (screenViews != null) {
            screenViews.setLeftMenu(menu);
            screenViews.getSoftKeyMenu().addListener(this);
        }
    }

    private void detachTask(ActionItem menu) {
        CoverScreen screenViews = (CoverScreen) findContainer();
        if (screenViews != null) {
            screenViews.showMenu(menu);
            if (menu != null) {
                menu.addListener(this);
            }
        }
    }

    public final SpriteData getSelection() {
        return skin3;
    }

    public final void setSelection(SpriteData selection) {
        this.skin3 = selection;
        AppCore.getInstance().setSkin(selection);
    }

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
                    if (item instanceof ItemList) {
                        // A header toggles its section, and the list is rebuilt so the task rows
                        // appear or disappear.
                        ((ItemList) item).setExpanded(!((ItemList) item).getExpanded());
                        rebuildItems();
                    } else if (item instanceof DownloadRow) {
                        DownloadRow selected = (DownloadRow) getSelectedItem();
                        ItemList category = (ItemList) selected.getCategory();
                        // For a downloading task, the click is handed to the row. For a finished
                        // task, the matching playlist entry (keyed by directory plus name) is
                        // selected and saved, if it exists.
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
                        this.onPointer(0, 0);
                    }
                }
                dispatchEvent(item);
            }
            remove();
        }
        super.keyReleased(deltaY);
    }

    public final void keyRepeated(int dir) {
        handleCommand(dir);
        super.keyRepeated(dir);
    }

    public final void pointerDragged(int dx, int dy) {
        super.pointerDragged(dx, dy);
        dragging = true;
    }

    public final void pointerPressed(int px, int py) {
        super.pointerPressed(px, py);
        dragging = false;
        pressPoint = new int[]{px, py};
    }

    /**
     * A release is handled only once per press, because pressPoint is cleared straight away. A
     * vertical swipe pages the selection by visibleRows, and anything else is treated as a tap on
     * a visible row.
     */
    public final void pointerReleased(int px, int py) {
        super.pointerReleased(px, py);
        if (pressPoint != null) {
            int[] scroll = pressPoint;
            pressPoint = null;

            int dy = 0;
            // Integer division makes this ratio 0 whenever |dx| < |dy|, so the test means "mostly
            // vertical and longer than 40 pixels". For example dx=30, dy=50 gives 30/50 = 0 and
            // counts as a swipe, while dx=60, dy=50 gives 1 and does not. The dy != 0 check has to
            // come first, or the division would fail on a purely horizontal move.
            if ((dy = py - scroll[1]) != 0 && Math.abs((px - scroll[0]) / (py - scroll[1])) <= 0 && Math.abs(dy) > 40) {
                // A downward swipe (positive dy) moves the selection back a page, and an upward
                // swipe moves it forward.
                if (dy > 0) {
                    int oldsel = this.taskQueue.getSelectedIndex();
                    int page_up = this.taskQueue.getSelectedIndex() - this.visibleRows;
                    if (page_up != this.taskQueue.getSelectedIndex()) {
                        if (page_up < 0) {
                            this.taskQueue.setSelectedIndex(0);
                            this.scrollOffset = 0;

                        } else {
                            // This keeps the selected row at the same screen offset after paging.
                            // For example, with selection 12, scrollOffset 10 and 5 visible rows,
                            // the selection becomes 7 and scrollOffset becomes 5.
                            int off = oldsel - this.scrollOffset;
                            this.taskQueue.setSelectedIndex(page_up);//前一页
                            this.scrollOffset = this.taskQueue.getSelectedIndex() - off;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;

                            }
                        }
                        this.remove();
                        notifyListeners(oldsel, this.taskQueue.getSelectedIndex());
                    }

                } else {
                    int oldsel = this.taskQueue.getSelectedIndex();
                    int page_down = this.taskQueue.getSelectedIndex() + this.visibleRows;
                    if (page_down != this.taskQueue.getSelectedIndex()) {
                        // Past the end, the selection lands on the last child and the view shows
                        // the last full page. For example, 8 children with 5 visible rows gives
                        // scrollOffset 3, clamped to 0 when there are fewer children than rows.
                        if (page_down > this.taskQueue.getChildCount() - 1) {
                            page_down = this.taskQueue.getChildCount() - 1;
                            this.taskQueue.setSelectedIndex(page_down);
                            this.scrollOffset =this.taskQueue.getChildCount() - this.visibleRows;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;

                            }
                        } else {
                            int off = oldsel - this.scrollOffset;
                            this.taskQueue.setSelectedIndex(page_down);
                            this.scrollOffset = this.taskQueue.getSelectedIndex() - off;
                            // The offset is clamped so the view never scrolls past the final page.
                            if (this.scrollOffset > this.taskQueue.getChildCount() - this.visibleRows) {
                                this.scrollOffset = this.taskQueue.getChildCount() - this.visibleRows;
                            }
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;

                            }
                        }
                        this.remove();
                        notifyListeners(oldsel, this.taskQueue.getSelectedIndex());
                    }
                }
            } else {
                // Only rows currently on screen are hit-tested, using the bounds paint() assigned
                // to each item. Tapping a different row moves the selection to it and returns
                // without activating it.
                for (int i = this.scrollOffset, j = this.scrollOffset + visibleRows; i < j; i++) {
                    ListItem2 item = (ListItem2) taskQueue.getChildAt(i);
                    if (item != null
                            && px > item.getX() && px < item.getX() + item.getWidth()
                            && py > item.getY() && py < item.getY() + item.getHeight()) {
                        if (i != taskQueue.getSelectedIndex()) {
                            int oldSelIndex = i;
                            if (oldSelIndex >= 0 && oldSelIndex < this.taskQueue.getChildCount()) {
                                int o = this.taskQueue.getSelectedIndex();
                                if (oldSelIndex != o) {
                                    this.taskQueue.setSelectedIndex(oldSelIndex);
                                    if (o != this.taskQueue.getSelectedIndex()) {
                                        this.ensureVisible();
                                        this.remove();
                                        notifyListeners(o, this.taskQueue.getSelectedIndex());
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
                ListItem2 item = (ListItem2) getSelectedItem();
                if (!dragging && item != null
                        && px > item.getX() && px < item.getX() + item.getWidth()
                        && py > item.getY() && py < item.getY() + item.getHeight()) {
                    this.keyReleased(-205);
                }
            }
        }
    }

    private void handleCommand(int key) {

        // -202 moves the selection to the next focusable item and -201 to the previous one.
        // Listeners are notified only when the index actually changed.
        if (key == -202) {
            int oldSelIndex = this.taskQueue.getSelectedIndex();
            if (oldSelIndex + 1 < this.taskQueue.getChildCount()) {
                this.taskQueue.selectNextFocusable();
                int o = this.taskQueue.getSelectedIndex();
                if (oldSelIndex != o) {
                    this.ensureVisible();
                    this.remove();
                    notifyListeners(oldSelIndex, this.taskQueue.getSelectedIndex());
                }
            }

        } else if (key == -201) {
            int oldSelIndex = this.taskQueue.getSelectedIndex();
            if (oldSelIndex - 1 >= 0) {
                this.taskQueue.selectPreviousFocusable();
                int o = this.taskQueue.getSelectedIndex();
                if (oldSelIndex != o) {
                    this.ensureVisible();
                    this.remove();
                    notifyListeners(oldSelIndex, this.taskQueue.getSelectedIndex());
                }
            }

        }
    }

    public final boolean addTask(DownloadTask task) {
        // false means the queue refused the task, and in that case nothing is added or synced.
        if (DownloadQueue.getInstance().enqueue(task)) {
            DownloadTask file = task;
            DownloadListScreen self = this;
            if (categories[0].getExpanded()) {
                // A new row is added only when the section is expanded; a collapsed section gets
                // its rows on the next rebuild. It is inserted just before the "Download Complete"
                // header so it stays inside the downloading section.
                if (categories[0].addItem(file)) {
                    DownloadRow downManager = new DownloadRow(file);
                    downManager.setCategory(categories[0]);
                    self.taskQueue.insertChild(downManager, self.taskQueue.indexOfChild(categories[1]));
                }
            }
            startSync(true, false, false);
            return true;
        }
        return false;

    }

    /**
     * The selection is kept inside the window. Moving above it scrolls up to the selection, and
     * reaching the last visible slot scrolls so the selection sits on that slot.
     */
    private void ensureVisible() {
        int point = (this.taskQueue.getSelectedIndex()) - this.scrollOffset;
        if (point < 0) {
            this.scrollOffset = this.taskQueue.getSelectedIndex();

        } else if (point >= this.visibleRows - 1) {
            this.scrollOffset = this.taskQueue.getSelectedIndex() - this.visibleRows + 1;

        }

    }

    private void notifyListeners(int oldIndex, int newIndex) {
        Enumeration e = listeners3.elements();
        while (e.hasMoreElements()) {
            PointerListener listener = (PointerListener) e.nextElement();
            listener.onPointer(oldIndex, newIndex);
        }
    }

    private ListItem2 getSelectedItem() {
        return (ListItem2) this.taskQueue.getSelectedChild();
    }

    /**
     * The selected task is removed from its section. With delete=true, the task also stops being
     * the current source and is dropped from the playlist. The flag is then passed to the
     * queued/done state, and the matching store is resynced.
     */
    private void applyAction(boolean delete) {
        DownloadRow downManager = (DownloadRow) getSelectedItem();
        ItemList category = (ItemList) downManager.getCategory();
        DownloadTask item = downManager.getItem();
        if (delete) {
            AppCore core = AppCore.getInstance();
            Track instance=null;
            if (core != null) {
               instance = core.getCurrentTrack();
            }
            // Paths are compared as directory plus file name, the same key used for playlist
            // entries.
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
        // The row is removed at the selected index. The check that follows keeps the selection
        // index from exceeding the child count.
        this.taskQueue.removeChildAt(taskQueue.getSelectedIndex());
        if (taskQueue.getSelectedIndex() > taskQueue.getChildCount()) {
            taskQueue.setSelectedIndex(taskQueue.getChildCount() - 1);
        }
        onPointer(0, 0);
    }

    // 绘制方法
    public final void paint(GraphicsWrapper g) {
        paintBackground(g);
        int defaultColor = this.getForegroundColor();
        Font2 font = this.getStyle();
        if (font == null) {
            font = Font2.getDefault();
        }
        g.setFont(font);
        int textHeight = font.getHeight();
        int currentY = 2;  
        int startScreen = this.scrollOffset;
        // Painting runs from scrollOffset through visibleRows + 1 rows beyond it, so a partly
        // visible row at the bottom is drawn too. Indexes past the end return null and are
        // skipped.
        int endScreen = startScreen + this.visibleRows + 1;
        for (int i = startScreen; i <= endScreen; i++) {
            ListItem2 item;
            if ((item = (ListItem2) taskQueue.getChildAt(i)) != null) {
                DownloadRow downManager = null;
                // Each drawn item's bounds are recorded here, and pointerReleased() uses them for tap
                // hit-testing. Rows that are not painted keep stale bounds.
                item.setBounds(0, currentY, getWidth(), this.rowHeight);
                if (item == taskQueue.getSelectedChild()) {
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
                        g.drawString(item.getText(), 30, currentY + (rowHeight - textHeight) / 2, 0);

                        if (((ItemList) item).getExpanded()) {
                            if (icons[4] != null) {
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
                        downManager = (DownloadRow) item;
                        g.setColor(colorRowSelected);
                        g.fillRect(0, currentY, this.getWidth(), rowHeight + 4);
                    }
                }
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
                    if (downManager == null) {
                        downManager = (DownloadRow) item;
                    }
                    if (downManager != null) {
                        DownloadTask downloadInfo = downManager.getItem();
                        String text = TextUtils.ellipsize(downManager.getText(), font, this.getWidth() - 70);
                        if (downManager != null && downloadInfo.getStatus() != 2) {
                            g.setColor(colorSeparatorLight);
                            g.drawLine(0, currentY + rowHeight + 5, this.getWidth(), currentY + rowHeight + 5);
                            g.setColor(colorSeparatorDark);
                            g.drawLine(0, currentY + rowHeight + 4, this.getWidth(), currentY + rowHeight + 4);
                            Image view = null;
                            String statusIcons = null;
                            String progessLine = null;
                            switch (downloadInfo.getStatus()) {
                                case -2:
                                    view = icons[8];
                                    statusIcons = "Error...!!!";
                                    break;
                                case -1:
                                    view = icons[7];
                                    statusIcons = "Suspended";
                                    break;
                                case 0:
                                    view = icons[9];
                                    statusIcons = "Ready";
                                    break;
                                case 1:
                                    view = icons[6];
                                    statusIcons = "Download";
                                    progessLine = downManager.getItem().getSpeedText();
                                    break;
                                default:
                                    statusIcons = "";
                                    break;
                            }
                            if (downManager == taskQueue.getSelectedChild()) {
                                g.setColor(colorTextDefault);
                            } else {
                                g.setColor(defaultColor);
                            }
                            if (view != null) {
                                g.drawImage(view, 5, currentY, 0);
                                g.drawString(text, 5 + 5 + view.getWidth(), currentY, 0);
                            } else {
                                g.drawString(statusIcons + "  " + text, 5 + 6, currentY, 0);
                            }
                            // A downloading row is split in two: the name line at the top, then
                            // the progress bar in the lower half.
                            currentY += (rowHeight / 2 + 1);
                            g.setColor(colorTextPrimary);
                            g.fillRoundRect(5, currentY, this.getWidth() - 10, rowHeight / 2,5,5);
                            // The arithmetic runs in long before the division. For example, 50% of
                            // a 250-pixel wide list gives 50 * 240 / 100 = 120 pixels of fill.
                            int progress = (int) (downManager.getPercent() * (this.getWidth() - 10) / 100L);
                            g.setColor(colorProgressFill); 
                            g.fillRoundRect(5, currentY + 1, progress, rowHeight / 2,5,5);                            
                            g.setColor(colorProgressBack);
                            g.drawRoundRect(5, currentY, this.getWidth() - 10, rowHeight / 2,5,5);
                            g.setColor(colorTextSecondary);                           
                            String percent = downManager.getDoneSizeText() + "/" + downManager.getTotalSizeText();
                            g.drawString(percent, this.getWidth() + 10 - 20 - font.stringWidth(percent) - 3, currentY, 0);
                            if (progessLine != null) {
                                g.drawString(progessLine, 5 + 5 + 5, currentY, 0);
                            }
                            currentY += (rowHeight / 2 + rowSpacing + 2);
                        } else {
                            if (downManager == taskQueue.getSelectedChild()) {
                                g.setColor(colorTextDefault);
                            } else {
                                g.setColor(defaultColor);
                            }
                            text = TextUtils.ellipsize(downManager.getText(), font, this.getWidth() - 100);

                            if (icons[5] != null) {
                                g.drawImage(icons[5], 5, currentY + (rowHeight - icons[5].getHeight()) / 2, 0);
                                g.drawString(text, 0 + 5 + icons[5].getWidth() + 5 + 1, currentY + rowHeight / 4, 0);
                            } else {
                                g.drawString(text, 5 + 6, currentY + rowHeight / 4, 0);
                            }
                            String size = downManager.getTotalSizeText();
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

    public final void onResult(Selection s) {
      if(s.getValue() instanceof ActionItem){
            if(((ActionItem)s.getValue()).getKey()=="PUCKER"){
                ListItem2 parent = (ListItem2) taskQueue.getSelectedChild();
                ((ItemList) parent).setExpanded(((ItemList) parent).getExpanded() ? false : true);
                rebuildItems();
                this.remove();
                return;
            }else if(((ActionItem)s.getValue()).getKey()=="UNFOLD") {
                ListItem2 item = (ListItem2) this.taskQueue.getSelectedChild();
                ((ItemList) item).setExpanded(!((ItemList) item).getExpanded());
                rebuildItems();
                this.remove();
                return;
            }
        // 下载管理菜单项处理
        }else if(s.getValue() instanceof ButtonPanel){
            ButtonPanel button = (ButtonPanel) s.getValue();
            if (button == MenuRegistry.menuItems[113]) {
                DownloadRow down = (DownloadRow) this.taskQueue.getSelectedChild();
                down.handleClick();
                this.onPointer(0, 0);
                this.remove();
                return;
            } else if (button == MenuRegistry.menuItems[114]) { // 删除
                deleteConfirmList = new List("Sure to delete the task？", Choice.MULTIPLE);
                deleteConfirmList.append("Delete files", null);
                deleteConfirmList.addCommand(deleteCommands[0]);
                deleteConfirmList.addCommand(deleteCommands[1]);
                deleteConfirmList.setCommandListener(this);                
                Display2.getInstance().setDisplayable(deleteConfirmList);
                return;
            } else if (button == MenuRegistry.menuItems[115]) { // 任务详情
                DownloadRow down = (DownloadRow) this.taskQueue.getSelectedChild();
                DownloadTask downloadInfo = down.getItem();
                // substring(8) drops the first eight characters of the directory, so the directory
                // must be at least that long.
                String[] downInfo = {"File Name：", downloadInfo.getFileName(), "Directory：", downloadInfo.getFolder().substring(8), "File Size：", down.getTotalSizeText(), "Status：", downloadInfo.getStatusText()};
                int mode = 1;
                String description = "SHOWTASKINFORMATION";
                String tip = "Task Details";
                DownloadListScreen self = this;
                // A single details dialog is reused while it is enabled. Otherwise a new one is
                // shown on the parent's default layer.
                if (self.detailsDialog == null || !self.detailsDialog.isEnabled()) {
                    self.detailsDialog = new SelectionDialog(description, tip, downInfo, null, mode);
                    self.detailsDialog.setClosable(false);
                    self.detailsDialog.addListener(self);
                    CoverScreen screenViews;
                    if ((screenViews = (CoverScreen) self.getParent()) != null) {
                        screenViews.showPanel(self.detailsDialog, Settings.animate);
                    }
                } else {
                    self.detailsDialog.setDescription(description);
                    self.detailsDialog.setText(tip);
                    self.detailsDialog.setLines(downInfo);
                    self.detailsDialog.setMode(mode);
                    self.detailsDialog.remove();
                }
                return;
            } else if (button == MenuRegistry.menuItems[116]) {
                DownloadRow down = (DownloadRow) this.taskQueue.getSelectedChild();
                down.onCancel();
                this.onPointer(0, 0);
                this.remove();
                return;
            } else if (button == MenuRegistry.menuItems[117]) {
                this.keyReleased(-205);
                return;
            } else if (button == MenuRegistry.menuItems[118]) { // 清除已完成
                // Completed tasks are cleared from both the queue and the header, and the
                // completed list is then resynced.
                DownloadQueue.getInstance().clearCompleted();
                categories[1].clearItems();
                startSync(false, true, false);
                this.rebuildItems();
                this.remove();
                return;
            } else if (button == MenuRegistry.menuItems[119]) {
                BillingCanvas.getInstance().prepareView();
                return;
            }
        }else if(s.getValue() instanceof ChoiceDialog){
            ChoiceDialog opt = (ChoiceDialog)s.getValue();
            // A ChoiceDialog result other than 1 is ignored.
            if (opt.getResult() != 1) {
                return;
            }
        }else if(s.getValue() instanceof SelectionDialog){
            SelectionDialog dlg = (SelectionDialog)s.getValue();
            if (dlg.getResult() == 1) {
                ((CoverScreen) this.getParent()).hidePanel(detailsDialog, Settings.animate);
                detailsDialog = null;
            }
        }  
    }

    /**
     * The given vector replaces the queue's list for index 0 (downloading) or 1 (completed), and
     * the header is refreshed from the queue. Any other index throws.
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
        } catch (Throwable ouch) {
            // Unchecked failures are rethrown as they are; a checked one is wrapped, so the
            // signature declares no checked exception.
            throw DownloadListScreen.sneakyThrow(ouch);
        }
    }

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
     * All rows are rebuilt from the two headers and their expanded contents. The previous
     * selection index is then restored and clamped to the new child count, and the scroll offset
     * is adjusted so the selection is within the window.
     */
    private void rebuildItems() {
        int oldSelIndex = this.taskQueue.getSelectedIndex();
        this.taskQueue.removeAllChildren();
        this.taskQueue.addChild(categories[0]);
        if (categories[0] != null && categories[0].getExpanded()) {
           
            for (Enumeration e = categories[0].elements();e.hasMoreElements() ;) {
                DownloadTask file = (DownloadTask) e.nextElement();
                DownloadRow downManager = new DownloadRow(file);
                downManager.setCategory(categories[0]);
                this.taskQueue.addChild(downManager);
            }
          
        }
        this.taskQueue.addChild(categories[1]);
        if (categories[1] != null && categories[1].getExpanded()) {
            for (Enumeration e =categories[1].elements();e.hasMoreElements() ;) {
                DownloadTask file = (DownloadTask) e.nextElement();
                DownloadRow downManager = new DownloadRow(file);
                downManager.setCategory(categories[1]);
                taskQueue.addChild(downManager);
            }
         
        }
        
        this.taskQueue.setSelectedIndex(oldSelIndex);
        if (this.taskQueue.getSelectedIndex() < 0) {
            this.taskQueue.setSelectedIndex(0);

        } else if (this.taskQueue.getSelectedIndex() >= this.taskQueue.getChildCount()) {
            this.taskQueue.setSelectedIndex(this.taskQueue.getChildCount() - 1);
        }

        if (this.taskQueue.getSelectedIndex() < this.scrollOffset) {
            this.scrollOffset = this.taskQueue.getSelectedIndex();

        } else if (this.taskQueue.getSelectedIndex() > this.scrollOffset + this.visibleRows) {
            this.scrollOffset += this.taskQueue.getSelectedIndex() - this.scrollOffset - this.visibleRows;

        }
        this.onPointer(0, 0);

    }

    /**
     * The container menu is synced to the current selection. A header gets the collapse or expand
     * action, and a task row gets the download-management menu filtered by task status. Nothing
     * happens until the screen is inside a container.
     */
    public final void onPointer(int oldIndex, int newIndex) {
        CoverScreen screenViews = (CoverScreen) findContainer();
        if (screenViews == null) {
            return;
        }
        ListItem2 selectedItem;
        if ((selectedItem = (ListItem2) taskQueue.getSelectedChild()) instanceof ItemList) {
            if (((ItemList) selectedItem).getExpanded()) {
                attachTask(MenuRegistry.getMenu("PUCKER"));
            } else {
                attachTask(MenuRegistry.getMenu("UNFOLD"));
            }
        } else if (selectedItem instanceof DownloadRow) {
            MenuRegistry.menuItems[114].setEnabled(true);
            MenuRegistry.menuItems[113].setEnabled(true);
            MenuRegistry.menuItems[118].setEnabled(true);
            MenuRegistry.menuItems[119].setEnabled(true);
            MenuRegistry.menuItems[116].setEnabled(true);
            MenuRegistry.menuItems[115].setEnabled(true);  //任务详情
            MenuRegistry.menuItems[117].setEnabled(true);
            DownloadRow down = (DownloadRow) this.taskQueue.getSelectedChild();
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
            detachTask(MenuRegistry.getMenu("DOWNLOADAMANAGE"));
        }
        screenViews.getSoftKeyMenu().remove();
    }

    public final void taskError(int reason, DownloadTask context) {
        // The failure is reported with the elapsed time, or 0 when the task never recorded a start
        // time.
        RecommendLoader.fetch("stats.example", "yyc/stat/filedown?isok=n&dtime=" + ((context.getStartTime()==0L)?0L:(System.currentTimeMillis() - context.getStartTime())) + "&songid=" + context.getId() + "&cptype=" + context.getType());
        this.onPointer(0, 0);
        if (isEnabled()) {

            this.remove();
        }

    }

    public final void onTaskStopped(DownloadTask context) {
       RecommendLoader.fetch("stats.example", "yyc/stat/filedown?isok=n&dtime=" + ((context.getStartTime()==0L)?0L:(System.currentTimeMillis() - context.getStartTime())) + "&songid=" + context.getId() + "&cptype=" + context.getType());
        this.remove();
    }

    public final void onTaskStatusChanged(int prev, DownloadTask context) {
        // A previous status of 5 is treated as completion. It reports success, reloads both
        // sections, resyncs both stores, and adds the file to the default playlist.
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
                DownloadTask t = context;
                ItemList2 favorites = AppCore.getInstance().getDefaultList();
                if (favorites != null) {
                    Track m = new Track();
                    m.tags[1] = t.getFileName();
                    m.tags[0] = t.getFolder() + t.getFileName();
                    favorites.add(m);
                    PlaylistScreen.pendingReset = true;
                    favorites.setDirty(true);
                    // The user is notified by a message when the current menu is not showing, or
                    // by an alert when the default-list menu is the one shown.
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
     * These reset the flags that startSync sets. Until they are reset, later sync requests of that
     * kind are skipped.
     */
    public static void resetSyncFlag(boolean stop) {
        DownloadListScreen.syncRunning = false;
    }

    public static void resetDbSyncFlag(boolean stop) {
        DownloadListScreen.dbSyncRunning = false;
    }

    /**
     * At most one file-sync thread and one list-sync thread run at a time, guarded by the static
     * flags. With sync=true, the caller waits for each started thread to finish. An interrupt
     * while waiting is only printed.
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
        CoverScreen screenViews = (CoverScreen) findContainer();
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        if (screenViews.getSoftKeyMenu() != null) {
            screenViews.getSoftKeyMenu().removeListener(this);
        }
        this.setImage(null);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == deleteCommands[0]) { // OK
            // Item 0 is the "Delete files" checkbox. When it is checked, the files are removed as
            // well as the task.
            boolean delete =((List) d).isSelected(0);
            if (delete) { // 删除文件
                applyAction(true);
            } else { // OK
                applyAction(false);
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
     * This counts tasks in the downloading section whose status is 0 (ready) or 1 (downloading).
     * It returns 0 when that section has no elements.
     */
    public static byte countCompleted() {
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
