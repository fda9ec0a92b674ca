/*
 * Browses the playing list, the library and its groupings, favourite .m3u lists, the device file
 * system, recently played tracks and online recommendations in one list screen. The position is a
 * URL-like path in currentUrl: "" is the root menu, each '/' ends a level, and "|N" segments carry
 * a row index. confirm must run once the screen sits inside its container; it applies the skin,
 * cuts icons, picks soft-key menus and registers listeners, and it throws when there is no
 * container. onResult handles every selection from rows, menu buttons and dialogs: going down
 * appends a segment to currentUrl, going up cuts one off, and navigate rebuilds the rows for the
 * new path. In the playlist, library, favourite, recent and file views row 0 is rootItem, the back
 * row, so row i of a track list stands for track i - 1. Threads started here reach the private
 * state through the static package-level accessors at the end, and the loading and running flags
 * and pendingDialog keep them in step with the screen.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * List screen that browses the playlist, the library, favourites, the file
 * system, recently played tracks and the online recommendations.
 */
public final class PlaylistScreen extends ListBox implements ResultListener,
    PointerListener, ScreenHandler, CommandListener, ItemCommandListener {

    /**
     * Thread handle stored through setLoadThread; the LOADCANCLE menu interrupts it when the user
     * cancels loading.
     */
    private LoadThread2 loadThread = null;

    /**
     * Cleared when loading is cancelled and read by other classes through isRunning; resetRunning
     * sets it again. It is volatile because a thread other than the UI thread reads it.
     */
    private volatile boolean running = true;

    /**
     * Style passed to setSelection; confirm reads its cells, offsets, flags, altFrames and indices
     * to colour the list, build the scrollbar style and cut the row icons.
     */
    private SpriteData skin;

    /**
     * Comma-separated parts of smsFeeText, parsed lazily by getSmsFees: part 0 is the fee message
     * shown in the TIPFEES dialog, and part 3, when present, sets the download quality.
     */
    private String[] smsFeeParts = null;

    private int feeCode = 0;

    /** 顶部栏高度 */
    private int topOffset = 0;

    /**
     * Static so another screen can request it: when set, confirm rebuilds the playing list's rows
     * on the next showing of the playlist top or the library title view and then clears it.
     */
    public static boolean pendingReset = false;

    /**
     * True between starting a loading thread and its cancel or clearLoading; pointer presses and
     * releases are dropped meanwhile.
     */
    private boolean loading = false;

    /**
     * Track whose tag form is open; the Form branch of commandAction acts on the edit only while
     * it is set, and finishTrackEdit clears it.
     */
    private Track editingTrack = null;

    /**
     * The popup ChoiceDialog, reused by showDialog while shown. Loops in playSelection,
     * deleteTrackFiles and deleteTrackLyrics stop once it is null, which the cancel result of the
     * dialog causes.
     */
    private ChoiceDialog pendingDialog = null;

    /**
     * SelectionDialog shown by showChoiceDialog; its result in onResult queues a download for the
     * chosen line and then drops the reference.
     */
    private SelectionDialog choicePanel = null;

    /**
     * Fourteen icons cut from one skin strip in confirm. By their use here: 0 and 1 are the list's
     * other and focus images, 2 root entries, 3 track rows, 4 artist, 5 album, 6 genre, 7
     * favourite lists, 8 playing, 9 paused, 10 rootItem, 11 file system roots, 12 folders, 13
     * files. They stay null until confirm finds a strip and are cleared by cancel.
     */
    private Image[] icons = new Image[14];

    /**
     * Title for download tasks, built by addPage from the "Title:" and "Artist:" rows of a
     * musicinfo page or set through setTrackTitle.
     */
    private String trackTitle = null;

    /**
     * Five icons for the recommendation views, cut in confirm: 0 for rows with children, 1 for
     * loadinfo rows, 2 for rootItem, 3 for other leaf rows and 4 for the search row.
     */
    private Image[] buttonIcons = new Image[5];

    /**
     * Low byte of the font setting in use, or the skin id when the setting is not flagged for the
     * list; setFontId repaints only when it changes.
     */
    private int fontId;

    private String currentUrl = "";

    /**
     * Path handed in by setPendingUrl; confirm navigates to it once if it differs from currentUrl
     * and then clears it.
     */
    private String pendingUrl = null;

    /**
     * Last text typed into the find box, offered again the next time the box opens.
     */
    private String searchText = null;

    /**
     * Entry rows of the root menu; each row's description is the path it opens, so selecting it
     * appends that path to the empty currentUrl.
     */
    private ListItem2[] rootItems = null;

    /**
     * Back row placed at row 0 of every sublist; selecting it, or itemList, goes up one level.
     */
    private ListItem2 rootItem;

    /**
     * Paging rows created once by showPages and moved to the end of the visible page by
     * showNextPage and the prepage branch.
     */
    private MediaItem prevItem;

    private MediaItem nextItem;

    /**
     * List row after which paged tracks are written: paging overwrites rows from currentIndex + 1.
     * addPage sets it to the page count for musicinfo pages and to 0 for searchlist pages.
     */
    private int currentIndex = 0;

    /**
     * Right soft-key menu of sublists, recreated by confirm and navigate; choosing it is handled
     * like choosing rootItem.
     */
    private ActionItem itemList = new ActionItem(StringTable.strings[4]);

    /**
     * Last online search word; it prefills the search box.
     */
    private String searchKeyword = null;

    /**
     * Track list behind the rows shown, or null in views with no list; row i shows track i - 1.
     */
    private ItemList2 playlist = null;

    /**
     * Row last given the playing icon, so resetPlayingIcon can set it back.
     */
    private ListItem2 playingItem;

    /**
     * Sign of the slide offset in navigate: 1 after going up and at the root, -1 after going down.
     */
    private int navDirection = 0;

    /**
     * Vector kept only for the static accessors setCachedItems and cachedItemsOf.
     */
    private Vector cachedItems = null;

    /**
     * Page that the nextpage and prepage rows move through; addPage sets it for freedownload and
     * searchlist pages.
     */
    private Page currentPage = null;

    /**
     * Zero-based page shown, reset by showPages; row labels show it as pageNo + 1.
     */
    private int pageNo;

    /**
     * Raw fee text such as "smsfee(a,b,c,d)"; getSmsFees replaces it with the text between the
     * brackets on first parse.
     */
    private String smsFeeText = null;

    /**
     * Titles of the first result page's remaining tracks, filled by collectPageTitles.
     */
    private String[] pageTitles;

    /**
     * Result pages from a loading thread; the first page's tracks back the lines of the
     * SelectionDialog.
     */
    private Vector resultPages;

    /**
     * Number of pages, set from outside; the paging rows and their labels read it.
     */
    private int pageCount = 0;

    /**
     * Channel passed to each DownloadTask; zldown rows ask for the fee only when BillingCanvas
     * does not already contain it.
     */
    private String channel = null;

    private String sourceTag = null;

    /**
     * SMS send prepared for a zldown row; it starts only when the TIPFEES dialog is confirmed.
     */
    private SmsSender smsTask;

    /**
     * Search row at the top of the recommendation view, created once and reused; cancel drops it.
     */
    private ImageItem searchItem;

    private String referrer;

    /**
     * Row to select when the recommendation view is rebuilt, taken from the "|N/" segment left
     * behind when going up, or 1 when there is none or it does not parse.
     */
    private int pendingIndex = 0;

    /**
     * Search choices built from the first "search" node of a recommendation response; their order
     * matches the ChoiceGroup in showKeywordPicker.
     */
    private Vector searchKeywords;

    /**
     * Last recommendation node applied; a chosen leaf at row r is looked up as its child r - 1.
     */
    private TagNode lastResponse = null;

    /**
     * Tag edit form, kept so the genre list can return to it and write the genre into its fourth
     * item.
     */
    private Form editForm = null;

    /**
     * The description picks the root entries through setupRootItems, and a fresh ScrollBar is set
     * so confirm can style it.
     */
    public PlaylistScreen(String description) {
        setDescription(description);
        setScrollbar(new ScrollBar());
        setupRootItems(description);
    }

    public final ItemList2 getPlaylist() {
        return playlist;
    }

    public final void showIfActive() {
        if (isNeedsRepaint()) {
            super.markClean();
        }
    }

    /**
     * Only a null description or "PlayList" gets the five root entries; any other, such as
     * "MusicList" or "TTRecommment", leaves the root menu empty. The entry descriptions are both
     * the paths onResult appends and the prefixes navigate and confirm test, so they must stay the
     * same literals.
     */
    public final void setupRootItems(String description) {
        boolean isMusicList = description != null && !description.equals("PlayList");
        if (isMusicList) {
            rootItems = new ListItem2[0];
        } else {
            rootItems = new ListItem2[] {
                    new ListItem2("playlist:///", null, StringTable.strings[57]),
                    new ListItem2("library:///", null, StringTable.strings[59]),
                    new ListItem2("favourite:///", null, StringTable.strings[58]),
                    new ListItem2("file:///", null, StringTable.strings[61]),
                    new ListItem2("recenet:///", null, StringTable.strings[60]) };
        }

        // rootItem has a null description and is recognised by identity in onResult, not by its
        // text.
        rootItem = new ListItem2(null, null, StringTable.strings[4]);
        rootItem.setSubtitle(StringTable.strings[210]);
        rootItem.setPressed(false);
    }

    /**
     * Needs the icons cut by confirm; before that the entries get null icons. In TTRecommment
     * rootItem takes button icon 2 when one was cut.
     */
    public final void applyItemIcons() {
        for (int i = 0; i < rootItems.length; ++i) {
            rootItems[i].setIcon(icons[2]);
        }

        if (getDescription() != null && getDescription().equals("TTRecommment") && buttonIcons[2] != null)
        {
            rootItem.setIcon(buttonIcons[2]);
            return;
        }
        rootItem.setIcon(icons[10]);
    }

    public final SpriteData getSelection() {
        return skin;
    }

    /**
     * For "MusicList" and "TTRecommment" a null style is replaced by a built-in one and the result
     * is also made the AppCore skin; other descriptions only store it. getDescription must not be
     * null here, as equals is called on it.
     */
    public final void setSelection(SpriteData skin) {
        if (getDescription().equals("MusicList") || getDescription().equals("TTRecommment"))
        {
            if (skin == null) {
                SpriteData style = new SpriteData();
                style.id = 16;
                style.name = "musicListBoxStyle";
                for (int i = 0; i < style.cells.length; i++) {
                    style.cells[i] = new int[4];
                }
                // Rows 0 to 3 of cells are read back by confirm in TTRecommment through the
                // AppCore skin as accent, image fill and image frame colours; column 3 holds 256
                // in each row.
                style.cells[0][0] = 1118481;
                style.cells[0][1] = 1118481;
                style.cells[0][3] = 256;
                style.cells[1][0] = 15658734;
                style.cells[1][1] = 15658734;
                style.cells[1][3] = 256;
                style.cells[2][0] = 15658734;
                style.cells[2][1] = 15658734;
                style.cells[2][3] = 256;
                style.cells[3][0] = 15658734;
                style.cells[3][1] = 15658734;
                style.cells[3][3] = 256;
                int barHeight = 22;
                ContainerScreen container;
                // A softkey bar's height is used when present; otherwise 22 pixels are kept below
                // the list.
                if ((container = (CoverScreen) findContainer()) != null && container.getSoftKeyMenu() != null)
                {
                    barHeight = container.getSoftKeyMenu().getHeight();
                }

                // The list area runs from topOffset down to barHeight above the bottom: for a
                // 240x320 display, topOffset 30 and the default bar of 22, the rect is 0, 30, 240,
                // 268.
                style.sprites[0] = new Rect(0, topOffset, Display2.getInstance().getWidth(),
                        Display2.getInstance().getHeight() - (topOffset + barHeight));
                style.sizes[0] = 0;
                style.flags = new boolean[1];
                style.flags[0] = true;
                // Ten offset rows as confirm reads them: row 0 background, row 1 foreground and
                // tint, rows 2 to 5 scrollbar cells, rows 6 and 7 scrollbar offsets, rows 8 and 9
                // divider colours. Rows 5 and 7 keep zeros.
                style.offsets = new int[10][];
                for (int k = 0; k < style.offsets.length; k++) {
                    style.offsets[k] = new int[4];
                }
                style.offsets[0][0] = 1118481;
                style.offsets[0][1] = 1118481;
                style.offsets[0][3] = 256;
                style.offsets[1][0] = 9951999;
                style.offsets[1][1] = 9951999;
                style.offsets[1][3] = 256;
                style.offsets[2][0] = 11202303;
                style.offsets[2][1] = 11202303;
                style.offsets[2][3] = 256;
                style.offsets[3][0] = 11184810;
                style.offsets[3][1] = 11184810;
                style.offsets[3][3] = 256;
                style.offsets[4][0] = 11184810;
                style.offsets[4][1] = 11184810;
                style.offsets[4][3] = 256;
                style.offsets[6][0] = 1118481;
                style.offsets[6][1] = 1118481;
                style.offsets[6][3] = 256;
                style.offsets[8][0] = 13360356;
                style.offsets[8][1] = 13360356;
                style.offsets[8][3] = 256;
                style.offsets[9][0] = 16777215;
                style.offsets[9][1] = 16777215;
                style.offsets[9][3] = 256;

                // Six references let confirm's length checks, which go up to index 5, pass;
                // whether each one yields an image decides the fallbacks there.
                style.altFrames = new BitmapRef[6];
                for (int k = 0; k < style.altFrames.length; k++) {
                    style.altFrames[k] = new BitmapRef();
                }

                // indices as confirm reads them: 0 item gap, 1 to 4 scrollbar indices, 5 auto
                // mode, 6 initial delay, 7 scroll speed, 8 repeat delay; here gap 10, scrollbar 0,
                // 0, 0, 10, auto mode 0, delay 30, speed 2 and repeat 2000.
                style.indices = new int[9];
                style.indices[0] = 10;
                style.indices[4] = 10;
                style.indices[6] = 30;
                style.indices[7] = 2;
                style.indices[8] = 2000;

                skin = style;
            }
            // The AppCore skin is replaced for these two descriptions even when a style was passed
            // in, so confirm in TTRecommment reads the same style.
            AppCore.getInstance().setSkin(skin);
        }
        this.skin = skin;
    }

    /**
     * Must be set before setSelection builds the default style, which reads it for the list's top
     * edge.
     */
    public final void setTopOffset(int topY) {
        topOffset = topY;
    }

    /**
     * Readies the screen for display. Order matters: TTRecommment colours and button icons come
     * first, then the skin styles the list and scrollbar and cuts the row icons, applyItemIcons
     * hands them to rows, a pending path is opened, an empty list falls back to the root menu, the
     * soft-key menus are chosen for currentUrl, and last the screen registers with its container.
     * It throws IllegalArgumentException when findContainer returns null.
     */
    public final void confirm() {
        if (getDescription() != null && getDescription().equals("TTRecommment"))
        {
            SpriteData current;
            // A loaded AppCore skin supplies the colours and font; without one the built-in
            // colours and the default font size apply.
            if ((current = AppCore.getInstance().getSkin()) != null) {
                setImageFillColor(current.cells[1][0]);
                setImageFrameColor(current.cells[2][0]);
                setAccentColor(current.cells[0][0]);
                setFont(SkinLoader.createFont(current.id));
            }
            else {
                setImageFillColor(13036285);
                setImageFrameColor(105429);
                setAccentColor(2631720);
                setFont(Font2.getFont(0, 0, Font2.DEFAULT_SIZE));
            }

            // 加载按钮图标
            Image image;
            // Button icons come from altFrames[5] of the skin when it has an image, else from the
            // musicwin.png resource; with no image at all buttonIcons keep their earlier values.
            if (skin != null)
            {
                if (skin.altFrames != null && skin.altFrames.length > 5 && skin.altFrames[5] != null)
                {
                    if ((image = skin.altFrames[5].getImage()) != null)
                    {
                        if (skin.altFrames[5].getRegion() == null)
                        {
                            image.getWidth();
                            image.getHeight();
                        }
                    }
                    else {
                        image = ImageCache.getImage("resource:///musicwin/musicwin.png", false);
                    }
                }
                else {
                    image = ImageCache.getImage("resource:///musicwin/musicwin.png", false);
                }

                // Dividers are drawn in TTRecommment whenever a skin exists, with offsets rows 8
                // and 9 as their colours.
                setShowDividers(true);
                setDividerColor(skin.offsets[8][0]);
                setDividerColor2(skin.offsets[9][0]);
            }
            else {
                image = ImageCache.getImage("resource:///musicwin/musicwin.png", false);
            }

            if (image != null) {
                // The strip is split into five equal icons side by side: a 100-pixel-wide image
                // gives icons 20 pixels wide starting at x 0, 20, 40, 60 and 80; width left over
                // from an uneven split is dropped.
                int iconWidth = image.getWidth() / buttonIcons.length;
                int iconHeight = image.getHeight();
                for (int i = 0; i < buttonIcons.length; i++) {
                    buttonIcons[i] = Image.createImage(image, 0 + iconWidth * i, 0, iconWidth, iconHeight, 0);
                }
            }
        }

        if (skin != null)
        {
            // barSkin collects the scrollbar's share of the skin and is applied to the scrollbar
            // at the end of this block.
            SpriteData barSkin = new SpriteData();
            // Each index is checked against the array length before use, so a shorter skin leaves
            // the later scrollbar parts unset.
            if (skin.offsets != null && skin.offsets[0] != null) {
                setBgColor(skin.offsets[0][0]);
                if (skin.offsets.length > 1 && skin.offsets[1] != null) {
                    setFgColor(skin.offsets[1][0]);
                    setBgTint(skin.offsets[1][1]);
                }
                if (skin.offsets.length > 2)
                {
                    barSkin.cells[0] = skin.offsets[2];
                }
                if (skin.offsets.length > 3)
                {
                    barSkin.cells[1] = skin.offsets[3];
                }
                if (skin.offsets.length > 4)
                {
                    barSkin.cells[2] = skin.offsets[4];
                }
                if (skin.offsets.length > 5)
                {
                    barSkin.cells[3] = skin.offsets[5];
                }
                barSkin.offsets = new int[2][];
                if (skin.offsets.length > 6)
                {
                    barSkin.offsets[0] = skin.offsets[6];
                }
                if (skin.offsets.length > 7)
                {
                    barSkin.offsets[1] = skin.offsets[7];
                }
            }
            // flags[0] switches the scrollbar on or off.
            if (skin.flags != null)
            {
                setShowScrollbar(skin.flags[0]);
            }

            if (skin.altFrames != null)
            {
                if (skin.altFrames[0] != null)
                {
                    // altFrames[0] is the list background; entries 1 to 4 go to the scrollbar.
                    setBgImage(skin.altFrames[0].getImage());
                }

                if (skin.altFrames.length > 1 && skin.altFrames[1] != null)
                {
                    barSkin.frames[0] = skin.altFrames[1];
                }
                barSkin.altFrames = new BitmapRef[3];
                if (skin.altFrames.length > 2 && skin.altFrames[2] != null)
                {
                    barSkin.altFrames[0] = skin.altFrames[2];
                }
                if (skin.altFrames.length > 3 && skin.altFrames[3] != null)
                {
                    barSkin.altFrames[1] = skin.altFrames[3];
                }
                if (skin.altFrames.length > 4 && skin.altFrames[4] != null)
                {
                    barSkin.altFrames[2] = skin.altFrames[4];
                }
                // 从皮肤图片切出列表图标
                Image bg;
                if (skin.altFrames.length > 5 && skin.altFrames[5] != null && (bg = skin.altFrames[5].getImage()) != null)
                {
                    Rect rect;
                    int stripWidth, stripHeight, left, top;
                    // A region picks the strip out of a larger image; without one the whole image
                    // is the strip.
                    if ((rect = skin.altFrames[5].getRegion()) != null)
                    {
                        stripWidth = rect.getWidth();
                        stripHeight = rect.getHeight();
                        left = rect.getX();
                        top = rect.getY();
                    }
                    else {
                        stripWidth = bg.getWidth();
                        stripHeight = bg.getHeight();
                        top = 0;
                        left = 0;
                    }
                    // Fourteen equal slices: a 280-pixel strip at left 10 gives 20-pixel icons,
                    // icon i starting at x 10 + 20i.
                    int pos = stripWidth / icons.length;
                    for (int i = 0; i < icons.length; i++) {
                        icons[i] = Image.createImage(bg, left + pos * i, top, pos, stripHeight, 0);
                    }

                    setOtherImage(icons[0]);
                    setFocusImage(icons[1]);
                }
            }

            // Reads indices up to 8, so indices must hold at least nine entries.
            if (skin.indices != null)
            {
                setItemGap(skin.indices[0]);
                barSkin.indices = new int[4];
                for (int i = 0; i < 4; i++) {
                    barSkin.indices[i] = skin.indices[i + 1];
                }
                setAutoMode(skin.indices[5]);
                setInitialDelay(skin.indices[6]);
                setScrollSpeed(skin.indices[7]);
                setRepeatDelay(skin.indices[8]);
            }
            ScrollBar scrollbar;
            (scrollbar = (ScrollBar) getScrollbar()).setSelection(barSkin);
            // The scrollbar takes barSkin as its style, and its own confirm applies the settings.
            SkinLoader.applyStyle(barSkin, scrollbar);
            scrollbar.confirm();

            // Example: listFont 0x10003 has 1 in bits 16 to 19, so font 3 is used; any other value
            // in those bits makes the skin id the font id.
            if ((Settings.listFont >> 16 & 0xf) == 1) {
                setFontId(Settings.listFont);
            }
            else {
                fontId = skin.id;
            }
        }

        applyItemIcons();

        // The pending path is opened once; a path equal to the one shown is not reopened and stays
        // pending.
        if (pendingUrl != null && !pendingUrl.equals(currentUrl)) {
            currentUrl = pendingUrl;
            pendingUrl = null;
            navigate(null);
        }

        // A screen never filled shows the root menu.
        if (getItemCount() == 0) {
            showRootMenu();
        }

        // For a path below the root only the soft-key menus are chosen here; rows are kept unless
        // a branch reopens them, and the right soft key gets a fresh back menu.
        if (currentUrl != null && !currentUrl.endsWith("://") && currentUrl != "") {
            itemList = new ActionItem(StringTable.strings[4]);
            detachList(itemList);

            if (currentUrl.endsWith("//")) {
                if (currentUrl.startsWith("playlist:///")) {
                    if (pendingReset) {
                        openPlaylist();
                        pendingReset = false;
                    }
                    showList(MenuRegistry.getMenu("MITM"));
                } else if (currentUrl.startsWith("favourite:///")) {
                    showList(MenuRegistry.getMenu("MLST"));
                } else if (currentUrl.startsWith("library:///")) {
                    showList(MenuRegistry.getMenu("MLIB"));
                } else if (currentUrl.startsWith("recenet:///")) {
                    // The recent view gets its menu only when a list is loaded.
                    if (playlist != null) {
                        showList(MenuRegistry.getMenu("MITM"));
                    }
                } else if (currentUrl.startsWith("file:///")) {
                    showList(MenuRegistry.getMenu("FLST"));
                } else if (currentUrl.startsWith("recomment:///")) {
                    // At the recommendation top the left menu follows the type of the selected
                    // row, and then openRecommend rebuilds the view; getSelectedItem must return a
                    // row here.
                    ListItem2 item;
                    String key = (item = getSelectedItem()).getType();

                    if (item instanceof MediaItem) {
                        // Media rows other than common and the page rows offer download, the
                        // ImageItem is the search row, a loadinfo row also offers download, and
                        // anything else offers open.
                        if (!key.equals("common") && !key.equals("nextpage") && !key.equals("prepage"))
                        {
                            attachList(MenuRegistry.getMenu("DOWNLOAD"));
                        }
                        else
                        {
                            attachList(MenuRegistry.getMenu("OPEN"));
                        }
                    }
                    else if (item instanceof ImageItem) {
                        attachList(MenuRegistry.getMenu("SEARCH"));
                    }
                    else if (key.equals("loadinfo"))
                    {
                        attachList(MenuRegistry.getMenu("DOWNLOAD"));
                    }
                    else
                    {
                        attachList(MenuRegistry.getMenu("OPEN"));
                    }

                    openRecommend();
                }
            } else if (!currentUrl.startsWith("playlist:///")) {
                // Below a section top; the playlist view keeps whatever menus it has.
                if (currentUrl.startsWith("favourite:///")) {
                    if (currentUrl.endsWith("//")) {
                        showList(MenuRegistry.getMenu("MLST"));
                    } else if (currentUrl.endsWith("/")) {
                        int pos;
                        // A '|' inside a favourite path means a list file is open, so the track
                        // menu applies; otherwise the level is a folder of lists.
                        if ((pos = currentUrl.indexOf("|")) > 0) {
                            if (playlist != null) {
                                showList(MenuRegistry.getMenu("MITM"));
                            }
                        } else {
                            showList(MenuRegistry.getMenu("MLST"));
                        }
                    }
                } else if (currentUrl.startsWith("library:///")) {
                    if (currentUrl.endsWith("//")) {
                        showList(MenuRegistry.getMenu("MLIB"));
                    } else if (currentUrl.endsWith("/")) {
                        // TITLE/ shows the whole library as one list.
                        if (currentUrl.endsWith("TITLE/")) {
                            playlist = AppCore.getInstance().getLibrary();
                            if (pendingReset) {
                                openPlaylist();
                                pendingReset = false;
                            }
                            if (playlist != null) {
                                showList(MenuRegistry.getMenu("MITM"));
                            }
                        } else {
                            int icon;
                            // A group level (folder, artist, album or genre) gets the library
                            // menu; a path below a group, icon -1, is a track list and gets the
                            // track menu.
                            if (currentUrl.endsWith("FOLDER/")) {
                                icon = 12;
                            }
                            else if (currentUrl.endsWith("ARTIST/")) {
                                icon = 4;
                            }
                            else if (currentUrl.endsWith("ALBUM/")) {
                                icon = 5;
                            }
                            else if (currentUrl.endsWith("GENRE/")) {
                                icon = 6;
                            }
                            else {
                                icon = -1;
                            }

                            if (icon < 0) {
                                if (playlist != null) {
                                    showList(MenuRegistry.getMenu("MITM"));
                                }
                            } else {
                                showList(MenuRegistry.getMenu("MLIB"));
                            }
                        }
                    }
                } else if (!currentUrl.startsWith("recenet:///")) {
                    if (currentUrl.startsWith("file:///")) {
                        // File browser rows that are pictures get the GRPH menu.
                        showList(MenuRegistry.getMenu(isPicture(getSelectedIndex()) ? "GRPH" : "FLST"));
                    } else if (currentUrl.startsWith("recomment:///")) {
                        ListItem2 item;
                        String key = (item = getSelectedItem()).getType();

                        if (item instanceof MediaItem) {
                            if (!key.equals("common")
                            && !key.equals("nextpage")
                            && !key.equals("prepage"))
                            {
                                attachList(MenuRegistry.getMenu("DOWNLOAD"));
                            }
                            else
                            {
                                attachList(MenuRegistry.getMenu("OPEN"));
                            }
                        }
                        else if (item instanceof ImageItem) {
                            attachList(MenuRegistry.getMenu("SEARCH"));
                        }
                        else if (key.equals("loadinfo"))
                        {
                            attachList(MenuRegistry.getMenu("DOWNLOAD"));
                        }
                        else
                        {
                            attachList(MenuRegistry.getMenu("OPEN"));
                        }

                        // 每次重新进入时清除搜索条目的文本
                        if (searchItem != null) {
                            searchItem.setText(StringTable.strings[307]);
                        }
                    }
                }
            }
        } else {
            // At the root the left menu is empty and the right one is ENTRYMUSICWINDOW.
            showList(null);
            detachList(MenuRegistry.getMenu("ENTRYMUSICWINDOW"));
        }

        ContainerScreen node;
        if ((node = findContainer()) == null) {
            throw new IllegalArgumentException(
                    "This method cannot be called before the Text is fully initialized");
        }

        // The screen registers as observer each time it is confirmed.
        node.addObserver(this);
        // Keys reach only the window's selected child: the list takes them.
        node.selectChild(this);

        ContainerScreen window;
        // The soft-key menu reports its selections to onResult.
        if ((window = (CoverScreen) findContainer()) != null && window.getSoftKeyMenu() != null)
        {
            window.getSoftKeyMenu().addListener((ResultListener) this);
        }
    }

    /**
     * Undoes confirm's per-display state: drops the image, the search row and all cut icons so the
     * next confirm rebuilds them, and stops listening to the soft-key menu. findContainer must
     * return a CoverScreen here.
     */
    public final void cancel() {
        setImage(null);
        searchItem = null;
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        for (int i = 0; i < buttonIcons.length; i++) {
            buttonIcons[i] = null;
        }

        clearTouchAnchor();
        ContainerScreen parent;
        if ((parent = (CoverScreen) findContainer()).getSoftKeyMenu() != null) {
            parent.getSoftKeyMenu().removeListener(this);
        }
    }

    /**
     * Pairs with onRemoved: the screen listens to its own selections and cursor moves only while
     * added.
     */
    protected final void onAdded() {
        addListener((ResultListener) this);
        addListener((PointerListener) this);
    }

    protected final void onRemoved() {
        removeListener((ResultListener) this);
        removeListener((PointerListener) this);
    }

    /**
     * Handles every selection by the type of its value: soft-key ActionItems by description, list
     * rows (online MediaItem rows by type, the ImageItem search row, navigation rows), menu
     * buttons by identity against MenuRegistry.menuItems, and the results of ChoiceDialog and
     * SelectionDialog popups. Several branches call it again with a new Selection to reuse another
     * branch.
     */
    public final void onResult(Selection e) {
        // itemList is the back menu, so it is turned into a rootItem selection.
        if (e.getValue() == itemList) {
            onResult(new Selection(rootItem));
            return;
        }
        if (e.getValue() instanceof ActionItem) {
            // ActionItem descriptions are compared with ==, which matches only the same string
            // literal instances used when the menus were built.
            if (((ActionItem) e.getValue()).getDescription() == "OPEN") {
                // OPEN reuses the list's own key release handling with key code -205.
                keyReleased(-205);
                return;
            }
            // DOWNLOAD re-selects the current row so its type branch below runs; on rootItem
            // nothing happens.
            if (((ActionItem) e.getValue()).getDescription() == "DOWNLOAD")
            {
                if (getSelectedItem() != rootItem) {
                    onResult(new Selection(getSelectedItem()));
                    return;
                }
            } else {
                // Cancelling a load: running false tells polling code to stop, the thread is
                // interrupted, the indicator goes away, and the menus return to what they were
                // before loading.
                if (((ActionItem) e.getValue()).getDescription() == "LOADCANCLE") {
                    // 用户取消加载，停止数据组织
                    running = false;
                    loadThread.interrupt();

                    AppCore.getInstance().getLoadingIndicator().setEnabled(false);
                    AppCore.getInstance().getLoadingIndicator().remove();

                    // Paths ending in "///" are section tops, where the right key returns to the
                    // player; deeper levels get the back menu.
                    if (currentUrl.endsWith("///")) {
                        AppCore.getInstance().getScreenManager().setRightMenu(MenuRegistry.getMenu("PLAYER"));
                    } else {
                        AppCore.getInstance().getScreenManager().setRightMenu(itemList);
                    }

                    ListItem2 item;
                    // The left menu matches the selected row again: search for the search row,
                    // download otherwise.
                    if ((item = getSelectedItem()) instanceof ImageItem) {
                        attachList(MenuRegistry.getMenu("SEARCH"));
                    } else {
                        attachList(MenuRegistry.getMenu("DOWNLOAD"));
                    }

                    // AppCore listens to the soft-key menu again and the loading flag is cleared,
                    // so pointer input reaches the list.
                    AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
                    loading = false;
                    AppCore.getInstance().getScreenManager().remove();
                    return;
                }
                if (((ActionItem) e.getValue()).getDescription() == "SEARCH")
                {
                    onResult(new Selection(searchItem));
                    return;
                }
            }
        } else if (e.getValue() instanceof ListItem2) {
            if (e.getValue() instanceof MediaItem) {
                MediaItem mediaItem;
                // The row's type picks the action, and its artist field holds the URL every branch
                // uses.
                String key = (mediaItem = (MediaItem) e.getValue()).getType();
                String url = mediaItem.getArtist();

                if (key != null)
                {
                    if (key.equals("common"))
                    {
                        // common rows are played directly.
                        AppCore.getInstance().playUrl(url);
                    }
                    else if (key.equals("openxml"))
                    {
                        // openxml and loadxml share the loading sequence: status text, indicator
                        // on, left menu cleared, LOADCANCLE on the right key, loading set so
                        // pointer input is ignored, and the thread started last.
                        AppCore.getInstance().showStatus("Source site is loaded");
                        AppCore.getInstance().getLoadingIndicator().setEnabled(true);
                        AppCore.getInstance().getLoadingIndicator().remove();
                        attachList(null);
                        detachList(MenuRegistry.getMenu("LOADCANCLE"));
                        AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
                        loading = true;
                        AppCore.getInstance().getScreenManager().remove();

                        new DownloadThread(this, url).start();
                    }
                    else if (key.equals("vipdown")) {
                        // vipdown shows a DL dialog; confirming it starts DownloadThread2.
                        showDialog("DL", StringTable.strings[112], new String[] { StringTable.strings[190] }, 0);
                    }
                    else if (key.equals("loadxml")) {
                        AppCore.getInstance().showStatus("Source site is loaded");
                        AppCore.getInstance().getLoadingIndicator().setEnabled(true);
                        AppCore.getInstance().getLoadingIndicator().remove();
                        attachList(null);
                        detachList(MenuRegistry.getMenu("LOADCANCLE"));
                        AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
                        loading = true;
                        AppCore.getInstance().getScreenManager().remove();

                        new SearchThread(this, url).start();
                    }
                    else if (!key.equals("ringdown")) {
                        if (key.equals("zldown")) {
                            // While an SMS is still sending nothing new starts. A channel that
                            // BillingCanvas does not contain needs the fee prompt; otherwise the
                            // download is queued directly, and a task already queued is reported.
                            if (!SmsSender.isSending()) {
                                if (!BillingCanvas.getInstance().containsId(channel)) {
                                    DownloadTask task = new DownloadTask(url, null, trackTitle, channel, (byte) 2, null);
                                    if (getSmsFees()[3] != null) {
                                        // Part 3 is a number with one character on each side:
                                        // "(6400)" gives 6400 / 100 = 64 as the quality byte.
                                        task.setQuality((byte) (Integer.parseInt(getSmsFees()[3].substring(1, getSmsFees()[3].length() - 1)) / 100));
                                    }
                                    // The SmsSender waits; it starts in onResult when the TIPFEES
                                    // dialog is confirmed.
                                    smsTask = new SmsSender(getSmsFees(), task);
                                    // The dialog is shown first: its width, the wrap width, is known once it is.
                                    showDialog("TIPFEES", "Charges to remind", null, 3);
                                    pendingDialog.setItems(TextUtils.wrapText(TextUtils.unquote(getSmsFees()[0]), getFont(), feeCode));
                                }
                                else if (AppCore.getInstance().getDownloadQueue().addTask(new DownloadTask(url, null, trackTitle, channel, (byte) 2, null)))
                                {
                                    AppCore.getInstance().showMessage("Task has been successfully added");
                                }
                                else
                                {
                                    AppCore.getInstance().showMessage("Download the task already exists");
                                }
                            }
                            else
                            {
                                AppCore.getInstance().showMessage("SMS is being sent in...");
                            }
                        }
                        else if (key.equals("nextpage"))
                        {
                            // Loads more when the next page starts past the loaded tracks:
                            // pageSize 5, pageNo 1 and 10 loaded give (1 + 1) * 5 = 10 >= 10, so
                            // LoadMoreThread runs; with 12 loaded showNextPage shows tracks 10 and
                            // 11 from memory.
                            if ((pageNo + 1) * Settings.pageSize >= currentPage.getCount()) {
                                AppCore.getInstance().showStatus("Loading ");
                                AppCore.getInstance().getLoadingIndicator().setEnabled(true);
                                AppCore.getInstance().getLoadingIndicator().remove();
                                attachList(null);
                                detachList(MenuRegistry.getMenu("LOADCANCLE"));
                                AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
                                loading = true;
                                AppCore.getInstance().getScreenManager().remove();

                                new LoadMoreThread(this).start();
                            }
                            else
                            {
                                showNextPage(currentPage, currentIndex + 1);
                            }
                        }
                        else if (key.equals("prepage"))
                        {
                            // Goes back one page by overwriting rows from currentIndex + 1 with
                            // that page's tracks: with pageSize 3, going from pageNo 1 to 0 writes
                            // tracks 0 to 2.
                            Page page = currentPage;
                            int position = currentIndex + 1;
                            pageNo--;
                            Vector tracks = page.getTracks();
                            int step = 0;
                            for (int j = pageNo * Settings.pageSize; j < tracks.size(); j++)
                            {
                                MediaItem track = (MediaItem) tracks.elementAt(j);

                                removeItemAt(position);
                                insertItem(track, position);
                                position++;

                                step++;
                                if (step >= Settings.pageSize) {
                                    break;
                                }
                            }
                            // The paging rows are removed and inserted again after the page, each
                            // labelled with the 1-based page number.
                            removeItem(prevItem);
                            removeItem(nextItem);

                            // prevItem appears only past the first page; on the first page the
                            // cursor lands on the row after the tracks.
                            if (pageNo > 0) {
                                prevItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
                                insertItem(prevItem, position);
                                setSelectedIndex(position);
                                position++;
                            }

                            if (pageNo < pageCount) {
                                nextItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
                                insertItem(nextItem, position);
                            }
                            if (pageNo <= 0) {
                                setSelectedIndex(position);
                            }
                        }
                    }
                }

                // Every media row branch ends with a repaint.
                repaint();
                return;
            }
            if (e.getValue() instanceof ImageItem) {
                // Online search box; commandAction recognises its confirmation by the title.
                TextBox text = new TextBox(StringTable.strings[307], null, 128, TextField.ANY);
                if (searchKeyword != null) {
                    text.insert(searchKeyword, 0);
                }
                text.addCommand(new Command(StringTable.strings[308], Command.OK, 0));
                text.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 3));
                text.setCommandListener(this);

                // Search results page by five rows; this is the global page size that the other
                // paging code also reads.
                Settings.pageSize = 5;

                Display2.getInstance().setDisplayable(text);
                return;
            }

            ListItem2 item;
            // A row of type search opens the keyword form built from searchKeywords.
            if ((item = (ListItem2) e.getValue()).getType().equals("search")) {
                showKeywordPicker();
                return;
            }
            if (item == null || item == rootItem)
            {
                setKeyRepeat(true);
                MenuRegistry.menuItems[56].setEnabled(false);
                MenuRegistry.menuItems[57].setEnabled(false);
                MenuRegistry.menuItems[55].setEnabled(false);

                int pos = currentUrl.lastIndexOf('/', currentUrl.length() - 2) + 1;

                String dest;
                if (currentUrl.endsWith(":///"))
                {
                    dest = currentUrl;
                }
                else
                {
                    dest = currentUrl.substring(pos);
                }

                currentUrl = currentUrl.substring(0, pos);
                setMode(0);
                navDirection = 1;

                // pendingIndex also takes N from "|N/" for the recommendation view; a number that
                // does not parse, or no '|', gives 1.
                if (dest != null)
                {
                    int start;
                    if ((start = dest.indexOf("|") + 1) > 0)
                    {
                        try {
                            pendingIndex = Integer.parseInt(dest.substring(start, dest.length() - 1));
                        } catch (Exception ex) {
                            pendingIndex = 1;
                        }
                    }
                    else
                    {
                        pendingIndex = 1;
                    }
                }

                navigate(dest);
                return;
            }
            // Going down in normal mode; in multi-select mode (2) a row selection does not
            // navigate.
            if (getMode() == 0) {
                if (item.getDescription() != null) {
                    // Descriptions are compared by reference: "PN", "CN" and "PI" are string
                    // literals shared with the ListItem2 constructors, so == works only while those
                    // items are built from the same literals.
                    if (item.getDescription() == "PN") {
                        currentUrl =
                            currentUrl + "|" + indexOfItem(item) + "/";
                    }
                    else if (item.getDescription() == "CN") {
                        currentUrl =
                            currentUrl + "|" + indexOfItem(item);
                    }
                    else if (item.getDescription() == "PI") {
                        currentUrl =
                            currentUrl + "|" + item.getText() + "/";
                    }
                    else {
                        currentUrl =
                            currentUrl + item.getDescription();
                    }
                }
                else {
                    // Rows without a description, such as files, folders and tracks, add their
                    // text: a folder "music/" opens a level, and a name without '/' is a chosen
                    // entry.
                    currentUrl = currentUrl + item.getText();
                }

                // Going down slides in from the other side, and navigate rebuilds for the longer
                // path.
                navDirection = -1;
                navigate(null);
                return;
            }
        } else if (e.getValue() instanceof ButtonPanel) {
            UiComponent button;
            // menuItems[48] acts as back.
            if ((button = (ButtonPanel) e.getValue()) == MenuRegistry.menuItems[48]) {
                onResult(new Selection(rootItem));
                return;
            }
            // Marks or unmarks the selected row and enters mode 2, the multi-select mode in which
            // rows with both isPressed and isDirty set count as marked.
            if (button == MenuRegistry.menuItems[64]) {
                UiComponent rowItem;
                if ((rowItem = getSelectedItem()) != null && rowItem.isPressed()) {
                    rowItem.setDirty(!rowItem.isDirty());
                    setMode(2);
                    return;
                }
            } else {
                // menuItems[65] marks every pressable row and [66] inverts each mark; both stay in
                // mode 2.
                if (button == MenuRegistry.menuItems[65]) {
                    Enumeration menus = getItems();
                    while (menus.hasMoreElements()) {
                        UiComponent rowItem;
                        if ((rowItem = (ListItem2) menus.nextElement()) != null && rowItem.isPressed()) {
                            rowItem.setDirty(true);
                        }
                    }
                    setMode(2);
                    return;
                }
                if (button == MenuRegistry.menuItems[66]) {
                    Enumeration menus = getItems();
                    while (menus.hasMoreElements()) {
                        UiComponent rowItem;
                        if ((rowItem = (ListItem2) menus.nextElement()) != null && rowItem.isPressed()) {
                            rowItem.setDirty(!rowItem.isDirty());
                        }
                    }
                    setMode(2);
                    return;
                }
                if (button == MenuRegistry.menuItems[90]) {
                    // The core's m105 turns the picture on (its toggle makes the fit positive) and saves it.
                    Settings.coverPath = currentUrl + getSelectedItem().getText();
                    Settings.coverSlotStored = -Math.abs(Settings.coverSlotStored);
                    AppCore.getInstance().onResult(new Selection(MenuRegistry.menuItems[105]));
                    return;
                }
                if (button == MenuRegistry.menuItems[95]) {
                    // Resuming runs in ResumeThread behind a GL dialog, only when the parent is a
                    // CoverScreen.
                    if (getParent() instanceof CoverScreen) {
                        showDialog("GL", StringTable.strings[112], new String[] { StringTable.strings[190] }, 0);
                        new ResumeThread(this).start();
                        return;
                    }
                } else {
                    // menuItems[53] and [54] queue the selection through AppCore.enqueueUrls,
                    // passing false and true as its second argument.
                    if (button == MenuRegistry.menuItems[53]) {
                        queueDownloads(false);
                        return;
                    }
                    if (button == MenuRegistry.menuItems[54]) {
                        queueDownloads(true);
                        return;
                    }
                    if (button == MenuRegistry.menuItems[49]) {
                        // 重命名
                        TextBox renameBox;
                        (renameBox = new TextBox(StringTable.strings[69], null, 128, TextField.ANY))
                                .addCommand(new Command(StringTable.strings[1], Command.OK, 0));
                        renameBox.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 3));
                        // A folder name loses its trailing '/' for editing; commandAction adds it
                        // back after a successful rename.
                        String currentName;
                        if ((currentName = getSelectedItem().getText()) != null && currentName.endsWith("/"))
                        {
                            currentName = currentName.substring(0, currentName.length() - 1);
                        }
                        renameBox.setString(currentName);
                        renameBox.setCommandListener(this);
                        Display2.getInstance().setDisplayable(renameBox);
                        return;
                    }
                    if (button == MenuRegistry.menuItems[56]) {
                        // 编辑歌曲信息
                        editingTrack = playlist.getAt(getSelectedIndex() - 1);
                        if (!editingTrack.loaded) {
                            TagReader.readTags(editingTrack, Settings.metaFlags, false);
                        }
                        // Field order matters: commandAction reads title, artist, album and genre
                        // back as items 0 to 3, and the genre list writes into item 3.
                        Form form = new Form(StringTable.strings[76]);
                        String url = editingTrack.tags[1].toLowerCase();
                        TextField ti;
                        (ti = new TextField(StringTable.strings[81], editingTrack.tags[2], 255, TextField.ANY))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(ti);
                        TextField artist;
                        (artist = new TextField(StringTable.strings[66], editingTrack.tags[3], 255, TextField.ANY))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(artist);
                        TextField album;
                        (album = new TextField(StringTable.strings[65], editingTrack.tags[4], 255, TextField.ANY))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(album);

                        TextField genre;
                        // The genre picker is a command of the form (commandAction): MicroEmulator puts no item command
                        // on its soft keys and its text field keeps the fire key, so the field's own command had no key.
                        (genre = new TextField(StringTable.strings[67], editingTrack.tags[5], 255, TextField.ANY))
                                .setItemCommandListener(this);
                        form.addCommand(new Command(StringTable.strings[171], Command.HELP, 1));
                        editForm = form;
                        genre.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(genre);

                        // Stream facts are listed only for .mp3 and .wma names; a negative sample
                        // rate is stored and shown as 44100.
                        if (url.endsWith(".mp3") || url.endsWith(".wma"))
                        {
                            StringItem infoItem;
                            (infoItem = new StringItem(StringTable.strings[197], String.valueOf(editingTrack.channels)))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(infoItem);

                            if (editingTrack.sampleRate < 0) {
                                editingTrack.sampleRate = 44100;
                            }
                            StringItem rate;
                            (rate = new StringItem(StringTable.strings[198], String.valueOf(editingTrack.sampleRate)))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(rate);

                            // The bitrate value indexes TagReader.bitrateLabels directly.
                            StringItem bitrate;
                            (bitrate = new StringItem(StringTable.strings[199], TagReader.bitrateLabels[editingTrack.bitrate]))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(bitrate);
                        }
                        form.addCommand(new Command(StringTable.strings[1], Command.OK, 0));

                        StringItem infoItem;
                        (infoItem = new StringItem(StringTable.strings[83] + ":", editingTrack.tags[1]))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(infoItem);

                        String path;
                        int pos;
                        if ((pos = (path = editingTrack.tags[0]).lastIndexOf('/') + 1) > 8) {
                            StringItem folder;
                            (folder = new StringItem(StringTable.strings[64], toSafePath(path.substring(8, pos))))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(folder);
                        }

                        StringItem length;
                        (length = new StringItem(StringTable.strings[118], TextUtils.formatMinutesSeconds(editingTrack.duration)))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(length);

                        form.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 0));
                        form.setCommandListener(this);
                        Display2.getInstance().setDisplayable(form);
                        return;
                    }
                    if (button == MenuRegistry.menuItems[55]) {
                        showFavouritePicker();
                        return;
                    }
                    if (button == MenuRegistry.menuItems[67]) {
                        setMode(0);
                        return;
                    }
                    // menuItems[100] and [101] lead to the delete confirmation further down; [99]
                    // deletes without asking.
                    if (button != MenuRegistry.menuItems[100] && button != MenuRegistry.menuItems[101]) {
                        if (button == MenuRegistry.menuItems[99]) {
                            deleteSelected();
                            return;
                        }
                        // menuItems[58] runs ActionThread with type 0 and [86] with type 1, behind
                        // a D progress dialog, when the parent is a CoverScreen.
                        if (button == MenuRegistry.menuItems[58] || button == MenuRegistry.menuItems[86]) {
                            ButtonPanel menu = (ButtonPanel) button;
                            int type;
                            if (menu == MenuRegistry.menuItems[58]) {
                                type = 0;
                            }
                            else if (menu == MenuRegistry.menuItems[86])
                            {
                                type = 1;
                            }
                            else {
                                type = -1;
                            }
                            if (getParent() instanceof CoverScreen) {
                                showDialog("D", StringTable.strings[112], new String[] { StringTable.strings[191] }, 2);
                                new ActionThread(this, type).start();
                            }
                            return;
                        }
                        if (button == MenuRegistry.menuItems[59]) {
                            // 上移当前条目
                            int index;
                            // Moving up needs index > 1 so rootItem stays on top. Example at row
                            // 4: swapItems(4, 3) runs with index then 3, playlist.swap(3, 2) swaps
                            // the matching tracks, and row 3 is selected. The list is marked dirty
                            // only when both swaps succeed.
                            if ((index = getSelectedIndex()) > 1 && swapItems(index--, index)
                                    && playlist.swap(index, index - 1)) {
                                playlist.setDirty(true);
                                setSelectedIndex(index);
                                repaint();
                                return;
                            }
                        } else if (button == MenuRegistry.menuItems[60]) {
                            // 下移当前条目
                            int index;
                            // Moving down from row 3 swaps rows 3 and 4 and tracks 2 and 3, then
                            // selects row 4.
                            if ((index = getSelectedIndex()) > 0 && swapItems(index, index + 1)
                                    && playlist.swap(index - 1, index)) {
                                playlist.setDirty(true);
                                setSelectedIndex(index + 1);
                                repaint();
                                return;
                            }
                        } else {
                            if (button == MenuRegistry.menuItems[52]) {
                                // menuItems[52] opens the local find box.
                                showSearchBox();
                                return;
                            }
                            // 排序菜单
                            if ((ActionItem) button.getParent() == MenuRegistry.menuItems[50].getButton()) {
                                // Sort entries are children of menuItems[50]'s button: [63] sets
                                // mode 1, [62] mode 3, [61] mode 2, any other 255. The track under
                                // the cursor is found again after sorting, the rows are rebuilt
                                // from scratch, and the cursor moves to its new row when its index
                                // is above 0.
                                if (button == MenuRegistry.menuItems[63]) {
                                    playlist.setSortMode(1);
                                } else if (button == MenuRegistry.menuItems[62]) {
                                    playlist.setSortMode(3);
                                } else if (button == MenuRegistry.menuItems[61]) {
                                    playlist.setSortMode(2);
                                } else {
                                    playlist.setSortMode(255);
                                }

                                Track current = playlist.getAt(getSelectedIndex() - 1);
                                playlist.sort();
                                int pos = playlist.indexOf(current);

                                clear();
                                appendItem(rootItem);
                                showPlaylist(playlist);

                                if (pos > 0) {
                                    setSelectedIndex(pos + 1);
                                }
                                updateScrollBounds();
                                playlist.setDirty(true);
                                repaint();
                                return;
                            }
                        }
                    } else {
                        // In favourites these entries delete at once; elsewhere a DC dialog asks
                        // first, and its confirmation runs OpenItemThread.
                        if (currentUrl.startsWith("favourite:///")) {
                            deleteSelected();
                            return;
                        }
                        if (getParent() instanceof CoverScreen) {
                            showDialog("DC", StringTable.strings[112],
                                    new String[] { StringTable.strings[200], StringTable.strings[201] + "?" }, 3);
                            return;
                        }
                    }
                }
            }
        }
        else if (e.getValue() instanceof ChoiceDialog) {
            ChoiceDialog dialog;
            // Result 1 is confirm and 2 cancel; other results are ignored.
            if ((dialog = (ChoiceDialog) e.getValue()).getResult() == 1) {
                // DC turns the same popup into a D progress dialog before OpenItemThread starts,
                // so the thread can update it.
                if (dialog.getDescription() == "DC") {
                    dialog.setDescription("D");
                    dialog.setItems(new String[] { StringTable.strings[191] });
                    dialog.setMode(2);
                    new OpenItemThread(this).start();
                    return;
                }
                // DL switches the popup to progress mode before DownloadThread2 starts.
                if (dialog.getDescription() == "DL") {
                    pendingDialog.setMode(2);
                    pendingDialog.setMessage(StringTable.strings[257]);
                    new DownloadThread2(this).start();
                    return;
                }
                if (dialog.getDescription() == "NET") {
                    ((CoverScreen) getParent()).hidePopup(pendingDialog, Settings.animate);
                    return;
                }
                // TIPFEES starts the prepared SMS and reports the acceptance, isok=y with the task
                // id, through RecommendLoader.fetch.
                if (dialog.getDescription() == "TIPFEES") {
                    smsTask.start();
                    if (smsTask.getTask() != null)
                    {
                        RecommendLoader.fetch("stats.example",
                                "yyc/stat/zlcount?isok=y&songid=" + smsTask.getTask().getId());
                    }
                    ((CoverScreen) getParent()).hidePopup(pendingDialog, Settings.animate);
                    return;
                }
                if (dialog.getDescription() == "SEARCHFAILED") {
                    ((CoverScreen) getParent()).hidePopup(pendingDialog, Settings.animate);
                    return;
                }
            } else if (dialog.getResult() == 2) {
                // Cancelling TIPFEES reports isok=n. Clearing pendingDialog is what stops the
                // loops that check it for null.
                if (dialog.getDescription() == "TIPFEES" && smsTask != null && smsTask.getTask() != null)
                {
                    RecommendLoader.fetch("stats.example",
                            "yyc/stat/zlcount?isok=n&songid=" + smsTask.getTask().getId());
                }

                if (getParent() instanceof CoverScreen) {
                    ((CoverScreen) getParent()).hidePopup(pendingDialog, Settings.animate);
                }
                pendingDialog = null;
                return;
            }
        }
        else if (e.getValue() instanceof SelectionDialog) {
            SelectionDialog dialog;
            if ((dialog = (SelectionDialog) e.getValue()).getResult() == 1) {
                // The chosen line indexes the first result page's tracks: the track's artist field
                // is the download source and getUrl the task's extra URL; the stat request carries
                // the line index as its type.
                int selectIndex = dialog.getSelectedLine();

                String artist = resultPages != null && resultPages.size() > 0
                        ? ((MediaItem) ((Page) resultPages.elementAt(0)).getTracks().elementAt(selectIndex)).getArtist()
                        : null;
                String url = null;
                if (resultPages != null && ((Page) resultPages.elementAt(0)).getTracks() != null)
                {
                    url = ((MediaItem) ((Page) resultPages.elementAt(0)).getTracks().elementAt(selectIndex)).getUrl();
                }

                if (artist != null)
                {
                    DownloadTask task = new DownloadTask(artist, null, trackTitle, channel, (byte) 0, url);
                    if (AppCore.getInstance().getDownloadQueue().addTask(task))
                    {
                        RecommendLoader.fetch("stats.example",
                                "yyc/stat/esdowncount?type=" + selectIndex + "&songid=" + task.getId());
                        AppCore.getInstance().showMessage("Task has been successfully added");
                    }
                    else
                    {
                        AppCore.getInstance().showMessage("Download the task already exists");
                    }
                }

                ((CoverScreen) getParent()).hidePanel(choicePanel, Settings.animate);
            }
            else {
                // Results other than 1 and 2 leave the panel up.
                if (dialog.getResult() != 2) {
                    return;
                }
                if (getParent() instanceof CoverScreen) {
                    ((CoverScreen) getParent()).hidePanel(choicePanel, Settings.animate);
                }
            }
            // Dropped so the next showChoiceDialog builds a fresh panel.
            choicePanel = null;
        }
    }

    /**
     * Shown only when search keywords exist. commandAction finds the items by position, item 0 the
     * keyword field and item 1 the exclusive choice whose indexes match searchKeywords, and
     * recognises the form by its title.
     */
    private void showKeywordPicker() {
        if (searchKeywords != null && searchKeywords.size() > 0) {
            String[] keywords = new String[searchKeywords.size()];

            for (int i = 0; i < searchKeywords.size(); i++) {
                keywords[i] = ((SearchOption) searchKeywords.elementAt(i)).getLabel();
            }

            Form searchInput;
            (searchInput = new Form("Please enter a keyword")).append(new TextField(null, null, 160, TextField.ANY));
            searchInput.append(new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, keywords, null));

            searchInput.addCommand(new Command(StringTable.strings[1], Command.OK, 0));
            searchInput.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 3));
            searchInput.setCommandListener(this);

            Display2.getInstance().setDisplayable(searchInput);
        }
    }

    /**
     * Command priorities steer findItem: OK (0) and strings[156] (1) search forward from the
     * selected row, strings[155] (2) searches backward, and CANCEL does nothing.
     */
    public final void showSearchBox() {
        TextBox text = new TextBox(StringTable.strings[72], null, 128, TextField.ANY);
        if (searchText != null) {
            text.setString(searchText);
        }
        text.addCommand(new Command(StringTable.strings[1], Command.OK, 0));
        text.addCommand(new Command(StringTable.strings[156], Command.SCREEN, 1));
        text.addCommand(new Command(StringTable.strings[155], Command.SCREEN, 2));
        text.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 3));
        text.setCommandListener(this);
        Display2.getInstance().setDisplayable(text);
    }

    /**
     * In mode 2 it sends the full paths of all marked rows and leaves mode 2; otherwise only the
     * selected row's path. tracks stays null when no row is selected.
     */
    private void queueDownloads(boolean all) {
        String[] tracks = null;
        if (getMode() == 2) {
            Enumeration menus = getItems();
            Vector items = new Vector();
            while (menus.hasMoreElements()) {
                UiComponent rowItem;
                if ((rowItem = (ListItem2) menus.nextElement()) != null && rowItem.isPressed()
                        && rowItem.isDirty()) {
                    items.addElement(currentUrl + rowItem.getText());
                }
            }
            tracks = new String[items.size()];
            items.copyInto(tracks);
            setMode(0);
        } else {
            UiComponent rowItem;
            if ((rowItem = getSelectedItem()) != null) {
                tracks = new String[] { currentUrl + rowItem.getText() };
            }
        }

        AppCore.getInstance().enqueueUrls(tracks, all);
    }

    /**
     * Adds the folder at path to dest through FileUtil.addFolder; null arguments do nothing.
     */
    private static void importFolder(ItemList2 dest, String path) {
        if (dest != null && path != null) {
            FileUtil fileUtil;
            (fileUtil = new FileUtil()).addFolder(dest, path);
        }
    }

    /**
     * Removes the selected or marked rows according to the section, then saves a changed list and
     * returns to mode 0. Playlist and favourite-list rows leave the list only, favourite folder
     * rows delete their files, library rows leave the library list, file rows go through a DC
     * confirmation, and recent rows leave the recent list.
     */
    private void deleteSelected() {
        boolean dirty = false;
        ItemList2 currentList = AppCore.getInstance().getLibrary();

        if (currentUrl.startsWith("playlist:///"))
        {
            if (getMode() == 2) {
                // The loop starts at row 1, past rootItem. After a removal, --i both maps the row
                // to its track index and re-checks the slot the next row slid into: with rows 2
                // and 3 marked, removing row 2 removes track 1, i becomes 1, and the loop's ++
                // returns to 2, which now holds the old row 3.
                for (int i = 1; i < getItemCount(); i++) {
                    UiComponent rowItem;
                    if ((rowItem = getItem(i)) != null && rowItem.isPressed() && rowItem.isDirty() && removeItemAt(i)) {
                        playlist.removeAt(--i);
                        dirty = true;
                    }
                }
            }
            else
            {
                UiComponent rowItem;
                if ((rowItem = getSelectedItem()) != null && rowItem.isPressed()) {
                    int index = getSelectedIndex();
                    if (removeItemAt(index)) {
                        playlist.removeAt(index - 1);
                        dirty = true;
                    }
                }
            }
        }
        else if (currentUrl.startsWith("favourite:///")) {
            String url;
            // The last level, taken with its trailing '/' skipped, starts with '|' inside a list
            // file, whose rows are tracks; otherwise the rows are list files and folders.
            if ((url = currentUrl.substring(currentUrl.lastIndexOf('/', currentUrl.length() - 2) + 1)).startsWith("|"))
            {
                if (getMode() == 2)
                {
                    for (int i = 1; i < getItemCount(); i++)
                    {
                        UiComponent rowItem;
                        if ((rowItem = getItem(i)) != null && rowItem.isPressed() && rowItem.isDirty() && removeItemAt(i)) {
                            playlist.removeAt(--i);
                            dirty = true;
                        }
                    }
                }
                else
                {
                    UiComponent rowItem;
                    if ((rowItem = getSelectedItem()) != null && rowItem.isPressed()) {
                        int index = getSelectedIndex();
                        if (removeItemAt(index)) {
                            playlist.removeAt(index - 1);
                            dirty = true;
                        }
                    }
                }
            }
            else {
                new FileUtil();
                if (getMode() == 2)
                {
                    for (int i = 1; i < getItemCount(); i++)
                    {
                        UiComponent rowItem;
                        if ((rowItem = getItem(i)) != null && rowItem.isPressed() && rowItem.isDirty() && removeItemAt(i)) {
                            // 删除收藏文件
                            String fileName;
                            // List rows carry names without ".m3u", so it is added back; folder
                            // rows already end in '/'.
                            if (!(fileName = rowItem.getText()).endsWith("/"))
                            {
                                fileName = fileName + ".m3u";
                            }
                            FileUtil.delete(Settings.rootPath + "favorite/" + currentUrl.substring(currentUrl.indexOf("//") + 3) + fileName);
                            // i-- re-checks the slot the next row moved into.
                            i--;
                        }
                    }
                }
                else
                {
                    ListItem2 rowItem;
                    if ((rowItem = getSelectedItem()) != null && rowItem.isPressed() && removeItem(rowItem)) {
                        String fileName;
                        if (!(fileName = rowItem.getText()).endsWith("/"))
                        {
                            fileName = fileName + ".m3u";
                        }
                        FileUtil.delete(Settings.rootPath + "favorite/" + currentUrl.substring(currentUrl.indexOf("//") + 3) + fileName);
                    }
                }
            }
        }
        else if (currentUrl.startsWith("library:///"))
        {
            // 从库中删除只从列表中移除，不删除源文件
            if (getMode() == 2)
            {
                for (int i = 1; i < getItemCount(); i++)
                {
                    UiComponent rowItem;
                    if ((rowItem = getItem(i)) != null && rowItem.isPressed() && rowItem.isDirty() && removeItemAt(i)) {
                        // Track i - 1 is removed from the library list and, when the view is a
                        // group list, from the group too; when the view is the library itself the
                        // library removal already took it from playlist, and only clearProperties
                        // runs.
                        if (currentList.removeItem(playlist.getAt(--i))) {
                            currentList.setDirty(true);
                        }

                        if (playlist != currentList) {
                            playlist.removeAt(i);
                        }
                        else {
                            clearProperties(null);
                        }

                        dirty = true;
                    }
                }
            }
            else
            {
                UiComponent rowItem;
                if ((rowItem = getSelectedItem()) != null && rowItem.isPressed())
                {
                    int index = getSelectedIndex();
                    if (removeItemAt(index))
                    {
                        if (currentList.removeItem(playlist.getAt(--index))) {
                            currentList.setDirty(true);
                        }

                        if (playlist != currentList) {
                            playlist.removeAt(index);
                        }
                        else {
                            clearProperties(null);
                        }

                        dirty = true;
                    }
                }
            }
        }
        else {
            if (currentUrl.startsWith("file:///")) {
                if (getParent() instanceof CoverScreen) {
                    showDialog("DC", StringTable.strings[112],
                            new String[] { StringTable.strings[200], StringTable.strings[201] + "?" }, 3);
                }
                return;
            }
            if (currentUrl.startsWith("recenet:///"))
            {
                // Row r maps to recent index r - 1; the bounds check skips rows with no recent
                // entry.
                ItemList2 recentList = AppCore.getInstance().getRecentList();
                if (getMode() == 2) {
                    for (int i = 1; i < getItemCount(); i++)
                    {
                        ListItem2 rowItem;
                        if ((rowItem = getItem(i)) != null && rowItem.isPressed() && rowItem.isDirty())
                        {
                            if (--i >= 0 && i < recentList.size()) {
                                recentList.removeAt(i);
                            }
                            removeItem(rowItem);
                            dirty = true;
                        }
                    }
                } else {
                    ListItem2 rowItem;
                    if ((rowItem = getSelectedItem()) != null && rowItem.isPressed())
                    {
                        int index;
                        if ((index = getSelectedIndex() - 1) >= 0 && index < recentList.size()) {
                            recentList.removeAt(index);
                        }

                        removeItem(rowItem);
                        dirty = true;
                    }
                }
            }
        }

        // Saves the changed list, and posts LIST_CHANGED when it has the same name as the playing
        // list.
        if (dirty && playlist != null) {
            playlist.setDirty(true);

            ItemList2 playing;
            if ((playing = AppCore.getInstance().getPlayingList()) != null
                    && playing.getName().equals(playlist.getName()))
            {
                AppCore.getInstance().post(AppCore.LIST_CHANGED);
            }

            FileUtil.saveList(playlist);
        }
        setMode(0);
        updateScrollBounds();
    }

    /**
     * Resets to the root: no list, plain rows, cleared properties, the root entries with icon 2,
     * and the root soft-key menus.
     */
    private void showRootMenu() {
        clear();

        playlist = null;
        setShowIndex(false);
        setWrapText(false);
        clearProperties(null);

        for (int i = 0; i < rootItems.length; ++i) {
            rootItems[i].setIcon(icons[2]);
            appendItem(rootItems[i]);
        }
        showList(null);
        detachList(MenuRegistry.getMenu("ENTRYMUSICWINDOW"));
        setMode(0);
        updateScrollBounds();
    }

    /**
     * Sets the left soft-key menu and makes the soft-key menu report to this screen; a null list
     * clears the left key.
     */
    public final void attachList(ActionItem list) {
        CoverScreen container;
        if ((container = (CoverScreen) findContainer()) != null) {
            container.setLeftMenu(list);
            container.getSoftKeyMenu().addListener((ResultListener) this);
        }
    }

    /**
     * Sets the right soft-key menu; a null or empty menu gets no listener.
     */
    private void detachList(ActionItem list) {
        CoverScreen container;
        if ((container = (CoverScreen) findContainer()) != null) {
            container.setRightMenu(list);
            if (list != null && list.getCount() > 0) {
                list.addListener((ResultListener) this);
            }
        }
    }

    /**
     * Sets the container's options menu and listens to it.
     */
    private void showList(ActionItem list) {
        CoverScreen container;
        if ((container = (CoverScreen) findContainer()) != null) {
            container.showMenu(list);
            if (list != null) {
                list.addListener((ResultListener) this);
            }
        }
    }

    /**
     * The playing list is shown with the cursor on the playing row, at its index + 1 because of
     * rootItem.
     */
    private void openPlaylist() {
        resetList("playlist:///");

        AppCore app = AppCore.getInstance();
        playlist = app.getPlayingList();

        showPlaylist(playlist);

        setSelectedIndex(app.getPlayingIndex() + 1);
    }

    /**
     * Top of favourites: the .m3u files and subfolders of the favorite folder, with the
     * list-folder menu.
     */
    private void openFavourites() {
        resetList("favourite:///");
        loadFavoriteFiles(Settings.rootPath + "favorite/");
        setWrapText(false);
        showList(MenuRegistry.getMenu("MLST"));
    }

    /**
     * Lists one favourite folder: .m3u files, matched ignoring case, become PI rows named without
     * the extension; folders become rows with a null description keeping their '/'; other files
     * are skipped. A failed open is logged and adds no rows.
     */
    private void loadFavoriteFiles(String folder) {
        Enumeration files = null;
        try {
            FileConnection fc =
                    (FileConnection) Connector.open(folder, Connector.READ);
            files = fc.list();
            fc.close();
        } catch (Exception e) {
            Logger.log(e.getMessage(), false);
        }

        if (files != null) {
            String suffix = ".m3u";

            while (files.hasMoreElements()) {
                String fileName;
                if ((fileName = (String) files.nextElement()).toLowerCase().endsWith(suffix)) {
                    appendItem(new ListItem2(
                            "PI",
                            icons[7],
                            fileName.substring(0,
                                    fileName.lastIndexOf('.'))));
                    continue;
                }
                if (fileName.endsWith("/")) {
                    appendItem(new ListItem2(null, icons[12], fileName));
                }
            }
        }
    }

    /**
     * Lists the file system roots after rootItem.
     */
    private void openFileRoots() {
        resetList("file:///");

        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            appendItem(new ListItem2(null, icons[11], (String) roots.nextElement()));
        }

        showList(MenuRegistry.getMenu("FLST"));
    }

    /**
     * Adds one page's rows. A page title becomes an unfocusable header row. musicinfo pages add
     * unfocusable text rows and build trackTitle; freedownload and searchlist pages become the
     * paged currentPage and stop after their first page; other pages add all their tracks.
     */
    private void addPage(Page page) {
        if (page != null) {
            // 逐条增加分页内的元素
            int i = 0;

            String desc = page.getName();
            Enumeration items = page.getTracks().elements();

            if (page.getTitle() != null) {
                MediaItem title = new MediaItem(page.getTitle());
                // 设置特定标题图标
                if (page.getIcon() != null) {
                    title.setHeaderIcon(ImageCache.getImage("resource:///musicwin/"
                             + page.getIcon(), false));
                }
                title.setPlaying(true);
                title.setFocusable(false);
                appendItem(title);
            }

            while (items.hasMoreElements()) {
                if ("musicinfo".equals(desc)) {
                    // currentIndex becomes the page count for each musicinfo row.
                    currentIndex = page.getCount();

                    MediaItem info;
                    if ((info = (MediaItem) items.nextElement()).getText() != null) {
                        int k;
                        // Title and artist rows combine into trackTitle: "Title:Song" then
                        // "Artist:Band" gives "Song-Band"; the artist text is appended to whatever
                        // trackTitle holds at that point.
                        if ((k = info.getText().indexOf("Title:")) != -1) {
                            trackTitle = info.getText().substring(k + "Title:".length());
                        } else {
                            int m;
                            if ((m = info.getText().indexOf("Artist:")) != -1) {
                                trackTitle = trackTitle + "-" + info.getText().substring(m + "Artist:".length());
                            }
                        }
                    }

                    info.setPlaying(false);
                    info.setFocusable(false);
                    appendItem(info);
                    continue;
                }
                if (!"freedownload".equals(desc) && !"searchlist".equals(desc)) {
                    MediaItem mediaItem;
                    (mediaItem = (MediaItem) items.nextElement()).setPlaying(false);
                    appendItem(mediaItem);
                    continue;
                }
                // searchlist pages show 5 rows and reset currentIndex; freedownload pages show 3.
                // Settings.pageSize is global, so this affects other paging too.
                if ("searchlist".equals(desc))
                {
                    currentIndex = 0;
                    Settings.pageSize = 5;
                }
                else
                {
                    Settings.pageSize = 3;
                }
                currentPage = page;
                MediaItem mediaItem;
                (mediaItem = (MediaItem) items.nextElement()).setPlaying(false);
                appendItem(mediaItem);

                i++;
                // 如果有多页，显示第1页后提示下一页
                if (i >= Settings.pageSize && pageCount > 1) {
                    // Example: pageSize 3 with 4 pages appends nextItem after the third track, and
                    // the rest stays in currentPage for paging.
                    appendItem(nextItem);
                    return;
                }
            }
        }
    }

    /**
     * Shows the next page in place: pageNo times pageSize, after the increment, is the first
     * track, written over the rows from position. With pageSize 3 going to pageNo 2, tracks 6, 7
     * and 8 fill the rows; if only 7 tracks exist, track 6 fills one row and the two rows after it
     * are removed.
     */
    private void showNextPage(Page page, int position) {
        pageNo++;

        Vector tracks = page.getTracks();
        int i = 0;
        for (int k = pageNo * Settings.pageSize; k < tracks.size(); k++)
        {
            MediaItem mediaItem = (MediaItem) tracks.elementAt(k);

            removeItemAt(position);
            insertItem(mediaItem, position);
            position++;

            i++;
            if (i >= Settings.pageSize)
            {
                break;
            }
        }

        // 数据不够一页时移除多余条目
        if (i < Settings.pageSize)
        {
            for (int k = Settings.pageSize - i; k > 0; k--)
            {
                removeItemAt(position);
            }
        }

        // The paging rows are placed after the page again with the 1-based page label; nextItem is
        // shown only before the last page.
        removeItem(prevItem);
        removeItem(nextItem);

        if (pageNo > 0) {
            prevItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
            insertItem(prevItem, position);
        }

        if (pageNo < pageCount - 1) {
            nextItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
            insertItem(nextItem, position);
            setSelectedIndex(position);
        }

        if (pageNo >= pageCount - 1) {
            // On the last page the cursor goes to the row after the tracks.
            setSelectedIndex(position);
        }
    }

    /**
     * Recent tracks are shown as a track list after rootItem.
     */
    private void openRecent() {
        resetList("recenet:///");
        playlist = AppCore.getInstance().getRecentList();
        showPlaylist(playlist);
    }

    /**
     * Rebuilds the recommendation top with the search row at row 0 and the entries after it; the
     * left menu then follows the type of row pendingIndex, and the right key returns to the
     * player.
     */
    private void openRecommend() {
        clear();

        if (searchItem == null) {
            searchItem = new ImageItem("search", null);
        }
        // 搜索条目添加图标
        searchItem.setThumbnail(buttonIcons[4]);
        searchItem.setText(StringTable.strings[307]);
        appendItem(searchItem);

        currentUrl = "recomment:///";
        setShowIndex(false);

        // The first visit loads recommendations in a thread with animation turned off for the
        // dialog; later visits reuse RecommendLoader.current.
        if (RecommendLoader.current == null)
        {
            boolean animate = Settings.animate;
            Settings.animate = false;
            showDialog("DL", StringTable.strings[112], new String[] { StringTable.strings[190] }, 0);
            Settings.animate = animate;
            new FetchThread(this).start();
        }
        else {
            applyRecommend(RecommendLoader.current);
        }

        setKeyRepeat(true);

        ListItem2 item;
        // pendingIndex is row 1 unless going up set it from the path.
        String key = (item = getItem(pendingIndex)).getType();

        if (item instanceof MediaItem) {
            if (!key.equals("common") && !key.equals("nextpage") && !key.equals("prepage"))
            {
                attachList(MenuRegistry.getMenu("DOWNLOAD"));
            }
            else
            {
                attachList(MenuRegistry.getMenu("OPEN"));
            }
        }
        else if (item instanceof ImageItem) {
            attachList(MenuRegistry.getMenu("SEARCH"));
        }
        else if (key.equals("loadinfo"))
        {
            attachList(MenuRegistry.getMenu("DOWNLOAD"));
        }
        else
        {
            attachList(MenuRegistry.getMenu("OPEN"));
        }

        // 返回主界面
        detachList(MenuRegistry.getMenu("PLAYER"));
    }

    /**
     * Turns a response node's children into rows. A child with children becomes a PN row, entered
     * as a "|N/" level; a loadinfo leaf becomes a CN row offering download; other leaves become CN
     * rows and set hasEntry, which sets the OPEN menu. Each row's type is the child's style. A
     * null node or one without children adds nothing and returns false.
     */
    private boolean applyRecommend(TagNode xml) {
        boolean hasEntry = false;
        setClearOnPaint(false);

        if (xml != null && xml.children != null)
        {
            lastResponse = xml;

            for (int i = 0; i < xml.children.length; i++)
            {
                String name = xml.children[i].style;
                ListItem2 item;

                if (xml.children[i].children != null)
                {
                    item = new ListItem2("PN", buttonIcons[0], xml.children[i].value);

                    if ("search".equals(name))
                    {
                        item.setIcon(null);

                        // Only the first search node seen builds searchKeywords; later ones keep
                        // the earlier choices.
                        if (searchKeywords == null)
                        {
                            searchKeywords = new Vector();

                            if (xml.children[i].children != null)
                            {
                                int len = xml.children[i].children.length;
                                for (int k = 0; k < len; k++)
                                {
                                    searchKeywords.addElement(new SearchOption(
                                        xml.children[i].children[k].name,
                                        xml.children[i].children[k].label,
                                        xml.children[i].children[k].style));
                                }
                            }
                        }
                    }

                    item.setType(name);
                }
                else if (name.equals("loadinfo"))
                {
                    (item = new ListItem2("CN", buttonIcons[1], xml.children[i].name)).setType(name);
                }
                else
                {
                    hasEntry = true;
                    (item = new ListItem2("CN", buttonIcons[3], xml.children[i].name)).setType(name);
                }

                appendItem(item);
            }

            if (hasEntry) {
                attachList(MenuRegistry.getMenu("OPEN"));
            }
            setKeyRepeat(true);

            return true;
        }

        return false;
    }

    /**
     * Starts a section view: rows cleared, rootItem at row 0, and onPointer(-1, 0) sets the
     * commands for a cursor on rootItem.
     */
    private void resetList(String url) {
        clear();

        currentUrl = url;
        appendItem(rootItem);
        onPointer(-1, 0);

        setShowIndex(false);
    }

    /**
     * null stands for the playing list.
     */
    public final void setPendingUrl(String url) {
        if (url == null) {
            pendingUrl = "playlist:///";
            return;
        }
        pendingUrl = url;
    }

    public final ItemList2 findPlaylist(String name) {
        String source = name;
        ItemList2 found = null;
        if (name != null) {
            if (playlist != null && name.equalsIgnoreCase(playlist.getName())) {
                return playlist;
            }

            ItemList2 library = AppCore.getInstance().getLibrary();
            // The library and recent names are compared case-sensitively, the list shown ignoring
            // case.
            if (name.equals(library.getName()))
            {
                return library;
            }

            found = AppCore.getInstance().getRecentList();
            if (name.equals(found.getName()))
            {
                return found;
            }

            if (name.startsWith("file:///")) {
                return new ItemList2(name);
            }
            if (name.startsWith("library:///")) {
                int flag = -1;
                String subUrl;
                if ((subUrl = name.substring("library:///".length())).startsWith("FOLDER/"))
                {
                    flag = 0;
                }
                else if (subUrl.startsWith("ARTIST/"))
                {
                    flag = 1;
                }
                else if (subUrl.startsWith("ALBUM/"))
                {
                    flag = 2;
                }
                else if (subUrl.startsWith("GENRE/"))
                {
                    flag = 3;
                }

                Vector cache;
                if ((cache = groupLibrary(flag)) != null)
                {
                    String key = subUrl.substring(subUrl.indexOf("/") + 1);

                    try {
                        Object[] element =
                                (Object[]) cache.elementAt(Integer.parseInt(key.substring(1, key.indexOf("/"))) - 1);
                        (found = (ItemList2) element[1]).setName(source);
                    } catch (Exception e) {
                        Logger.log(e.getMessage(), false);
                    }
                }
            }
            else if (name.startsWith("recenet:///"))
            {
                // Asking for the recent list by path sets lastListIndex to 1.
                Settings.lastListIndex = 1;
                return AppCore.getInstance().getRecentList();
            }
        }

        return found;
    }

    /**
     * Rebuilds the view for currentUrl and then, when p is given, selects the row p names. Section
     * tops open their section and deeper paths ending in '/' list that level; a last segment
     * without '/' names a chosen entry, which is cut off, and the list is handed to AppCore for
     * playing, or the recommendation is played or loaded.
     */
    public final void navigate(String p) {
        // 进入新层级时的动画
        if (Settings.animate
            && getParent() != null
            && getParent() == Display2.getInstance().getCurrentScreen())
        {
            // The slide starts one parent width to the right when navDirection is 1 and to the
            // left when it is -1.
            int sx = getAbsoluteX();
            int sy = getAbsoluteY();
            SlideTransition slide = new SlideTransition();
            GameObject transition = slide;
            slide.setFrontComponent(this);
            transition.setSourcePosition(sx, sy);
            transition.setSourceOffset(getParent().getX() + navDirection * getParent().getWidth(), sy);
        }

        if (currentUrl != null && !currentUrl.endsWith("://") && currentUrl != "") {
            itemList = new ActionItem(StringTable.strings[4]);
            detachList(itemList);

            // Each level ending in '/' starts from an empty list with rootItem at row 0.
            if (currentUrl.endsWith("/")) {
                clear();
                appendItem(rootItem);
                // The new list starts on rootItem, where the item commands are off.
                onPointer(-1, 0);
            }
            else {
                currentUrl.endsWith("//");
            }

            if (currentUrl.endsWith("//")) {
                if (currentUrl.startsWith("playlist:///")) {
                    openPlaylist();
                } else if (currentUrl.startsWith("favourite:///")) {
                    openFavourites();
                } else if (currentUrl.startsWith("library:///")) {
                    openLibrary();
                } else if (currentUrl.startsWith("recenet:///")) {
                    openRecent();
                } else if (currentUrl.startsWith("file:///")) {
                    openFileRoots();
                } else if (currentUrl.startsWith("recomment:///")) {
                    openRecommend();
                }
            } else if (currentUrl.startsWith("playlist:///")) {
                if (currentUrl.endsWith("//")) {
                    openPlaylist();
                }
                else {
                    // A track was chosen: its segment is cut off, the list becomes AppCore's play
                    // list at the selected row, and the list path and row are kept in Settings.
                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);
                    saveCurrentPlaylist(currentUrl);
                    Settings.lastListName = currentUrl;
                    Settings.lastListIndex = getSelectedIndex();
                }
            }
            else if (currentUrl.startsWith("favourite:///")) {
                if (currentUrl.endsWith("//")) {
                    openFavourites();
                    showList(MenuRegistry.getMenu("MLST"));
                }
                else if (currentUrl.endsWith("/")) {
                    int k = currentUrl.indexOf("|");
                    int j = currentUrl.indexOf("//") + 3;
                    if (k > 0) {
                        // 选中收藏列表时进入
                        String url = Settings.rootPath + "favorite/"
                            + currentUrl.substring(j, k)
                            + currentUrl.substring(k + 1, currentUrl.length() - 1)
                            + ".m3u";
                        // An existing ItemList2 is reused only if it points at the same file,
                        // ignoring case; otherwise a new one is created from the file.
                        if (playlist == null || !url.equalsIgnoreCase(playlist.getName())) {
                            playlist = new ItemList2(url);
                        }
                        showPlaylist(playlist);
                    }
                    else {
                        loadFavoriteFiles(Settings.rootPath + "favorite/"
                                + currentUrl.substring(j));

                        showList(MenuRegistry.getMenu("MLST"));
                    }
                }
                else {
                    // A track inside a favourite list was chosen; it plays from that list.
                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);
                    saveCurrentPlaylist(currentUrl);
                }
            }
            else if (currentUrl.startsWith("library:///")) {
                navigateLibrary();
            }
            else if (currentUrl.startsWith("recenet:///")) {
                if (currentUrl.endsWith("//")) {
                    openRecent();
                }
                else {
                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);
                    saveCurrentPlaylist(currentUrl);
                }
            }
            else if (currentUrl.startsWith("file:///")) {
                openFileBrowser();
            } else if (currentUrl.startsWith("recomment:///")) {
                if (currentUrl.endsWith("//")) {
                    openRecommend();
                }
                else if (currentUrl.endsWith("/")
                        && RecommendLoader.current.children != null)
                {
                    // A "|N/" level of recommendations shows child N - 1 of
                    // RecommendLoader.current, which must be loaded, with row 1 selected.
                    rootItem.setText(StringTable.strings[4]);
                    attachList(MenuRegistry.getMenu("DOWNLOAD"));

                    int pos = -1;
                    try {
                        // Segment is "|N/"; N is 1-based, so subtract 1 to index
                        // RecommendLoader.current.children. Any parse error leaves pos at -1 and
                        // nothing is applied.
                        pos = Integer.parseInt(currentUrl.substring(currentUrl.lastIndexOf('|') + 1, currentUrl.length() - 1)) - 1;
                    } catch (Exception ex) {
                    }
                    if (pos >= 0 && pos < RecommendLoader.current.children.length) {
                        applyRecommend(RecommendLoader.current.children[pos]);
                        setSelectedIndex(1);
                    }
                } else {
                    // A chosen leaf, a "|N" segment without '/', is cut off; the selected row
                    // minus rootItem indexes lastResponse's children, whose label plus the encoded
                    // version forms the URL. loadinfo leaves load it in DownloadThread3, which
                    // also gets previousUrl; other leaves are played.
                    String previousUrl = currentUrl;
                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);

                    int pos;
                    if (lastResponse != null
                            && lastResponse.children != null
                            && (pos = getSelectedIndex() - 1) >= 0
                            && pos < lastResponse.children.length)
                    {
                        String key = lastResponse.children[pos].style;
                        String url = lastResponse.children[pos].label + "&ggv="
                                + TextUtils.urlEncode(Settings.recommendVersion);

                        if (key != null && "loadinfo".equals(key))
                        {
                            AppCore.getInstance().showStatus("Loading ");
                            AppCore.getInstance().getLoadingIndicator().setEnabled(true);
                            AppCore.getInstance().getLoadingIndicator().remove();
                            attachList(null);
                            detachList(MenuRegistry.getMenu("LOADCANCLE"));
                            AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
                            loading = true;
                            AppCore.getInstance().getScreenManager().remove();
                            new DownloadThread3(this, url, previousUrl).start();
                        }
                        else
                        {
                            AppCore.getInstance().playUrl(url);
                        }
                    }
                }
            }
        } else {
            currentUrl = "";
            showRootMenu();
            navDirection = 1;
        }

        // Scroll bounds follow the new row count before a row is selected.
        updateScrollBounds();

        if (p != null) {
            int start;
            boolean unmatched;
            // "|N/" selects row N directly. Otherwise, or when N does not parse, rows are matched
            // in order: PI rows by text against p without its first and last character ("|Mix/"
            // matches "Mix"), rows with a description by description ("TITLE/"), and other rows by
            // text ("music/").
            if ((start = p.indexOf("|") + 1) > 0) {
                try {
                    setSelectedIndex(Integer.parseInt(p.substring(start, p.length() - 1)));
                    unmatched = false;
                } catch (Exception e) {
                    unmatched = true;
                }
            }
            else {
                unmatched = true;
            }

            if (unmatched) {
                int index = 0;

                Enumeration menus = getItems();
                while (menus.hasMoreElements()) {
                    UiComponent menu;
                    if ((menu = (ListItem2) menus.nextElement()).getDescription() == "PI") {
                        if (p.substring(1, p.length() - 1).equals(menu.getText())) {
                            setSelectedIndex(index);
                            break;
                        }
                    }
                    else if (menu.getDescription() != null) {
                        if (p.equals(menu.getDescription()))
                        {
                            setSelectedIndex(index);
                            break;
                        }
                    }
                    else if (p.equals(menu.getText())) {
                        setSelectedIndex(index);
                        break;
                    }

                    index++;
                }
            }
        }

        if (getParent() != null)
        {
            getParent().repaint();
        }
    }

    /**
     * Refreshes the playing row's text and icon when the list shown is the playing list, names
     * compared ignoring case. trackIndex is a track index; a negative one or a missing row changes
     * nothing but the repaint.
     */
    public final void updatePlayingRow(int trackIndex, int playState) {
        ItemList2 currentPlaylist =
            AppCore.getInstance().getPlayingList();

        if (trackIndex >= 0 && playlist != null && currentPlaylist != null
                && playlist.getName().equalsIgnoreCase(currentPlaylist.getName())) {
            // trackIndex is a playlist index; +1 converts it to the list row past rootItem.
            ++trackIndex;
            ListItem2 rowItem;
            if ((rowItem = getItem(trackIndex)) == null)
            {
                return;
            }
            // An inactive row is refilled from the tags: the title or else the file name, the
            // artist or else strings[111], and the duration, and then marked active.
            if (!rowItem.isActive())
            {
                Track track;
                if ((track = playlist.getAt(trackIndex - 1)) == null)
                {
                    return;
                }
                String field;
                // 标题为空时使用文件名
                if ((field = track.tags[2]) == null
                        || field.trim().length() == 0)
                {
                    field = track.tags[1];
                }
                rowItem.setText(toSafeName(field));

                String artist;
                if ((artist = track.tags[3]) == null
                        || artist.trim().length() == 0)
                {
                    artist = StringTable.strings[111];
                }
                rowItem.setSubtitle(artist);
                rowItem.setLabel(TextUtils.formatMinutesSeconds(track.duration));
                rowItem.setActive(true);
            }

            // playState is the play mode; 0, 300 and 400 select the normal, pause and playing icons,
            // and 400 also remembers the row so resetPlayingIcon can restore it later.
            switch (playState) {
            case 0:
                rowItem.setIcon(icons[3]);
                break;
            case 300:
                rowItem.setIcon(icons[9]);
                break;
            case 400:
                rowItem.setIcon(icons[8]);
                playingItem = rowItem;
                break;
            default:
                break;
            }
            updateScrollBounds();
        }

        repaint();
    }

    public final void resetPlayingIcon() {
        if (playingItem != null) {
            playingItem.setIcon(icons[3]);
            playingItem = null;
        }
    }

    /**
     * Adds one row per track after the rows already there, titled from the title tag or else the
     * file name, with the artist or strings[111] below and the duration when above 0. When the
     * list is the playing list the cursor goes to the playing row; the track menu is set.
     */
    private void showPlaylist(ItemList2 list) {
        if (list != null) {
            setShowIndex(true);

            Enumeration tracks = list.getElements();
            while (tracks.hasMoreElements()) {
                Track track;
                String field;
                if ((field = (track = (Track) tracks.nextElement()).tags[2]) == null
                        || field.trim().length() == 0) {
                    field = track.tags[1];
                }

                ListItem2 rowItem = new ListItem2(null, icons[3], toSafeName(field));
                if (track.duration > 0) {
                    rowItem.setLabel(TextUtils.formatMinutesSeconds(track.duration));
                }

                String artist;
                if ((artist = track.tags[3]) == null
                        || artist.trim().length() == 0) {
                    artist = StringTable.strings[111];
                }
                rowItem.setSubtitle(artist);

                appendItem(rowItem);
                // setActive(false) after appendItem lets updatePlayingRow refresh this row's text later.
                rowItem.setActive(false);
            }

            AppCore app = AppCore.getInstance();
            // Called for any list; updatePlayingRow itself checks that the list is the playing
            // one.
            updatePlayingRow(app.getPlayingIndex(), app.getPlayState());

            if (app.getPlayingList() != null
                    && list.getName().equalsIgnoreCase(app.getPlayingList().getName()))
            {
                setSelectedIndex(app.getPlayingIndex() + 1);
            }

            setShowSecondary(true);
            setWrapText(true);

            showList(MenuRegistry.getMenu("MITM"));
        }
    }

    private void openLibrary() {
        resetList("library:///");
        ListItem2 subItem = new ListItem2("TITLE/", icons[3], StringTable.strings[203]);
        ItemList2 currentPlayList;
        if ((currentPlayList = AppCore.getInstance().getLibrary()) != null) {
            subItem.setLabel(currentPlayList.size() + StringTable.strings[206]);
        }
        appendItem(subItem);

        ListItem2[] subItems = {
                new ListItem2("FOLDER/", icons[12], StringTable.strings[64]),
                new ListItem2("ARTIST/", icons[4], StringTable.strings[66]),
                new ListItem2("ALBUM/", icons[5], StringTable.strings[65]),
                new ListItem2("GENRE/", icons[6], StringTable.strings[67]) };
        for (int i = 0; i < subItems.length; ++i) {
            String url = currentUrl + subItems[i].getDescription();
            Vector data;
            if ((data = (Vector) getProperty(url)) == null)
            {
                data = groupLibrary(i);
            }

            if (data != null)
            {
                subItems[i].setLabel(data.size() + StringTable.strings[206]);
                putProperty(url, data);
            }
            else
            {
                subItems[i].setLabel("0" + StringTable.strings[206]);
            }

            appendItem(subItems[i]);
        }

        setWrapText(true);
        setShowSecondary(false);

        showList(MenuRegistry.getMenu("MLIB"));
    }

    /**
     * Opens a library path: the top, a grouping level listing its groups, a group's tracks, or the
     * whole-library list; a path ending in a track segment plays that track from the list.
     */
    private void navigateLibrary() {
        if (currentUrl.endsWith("//")) {
            openLibrary();
            return;
        }
        if (currentUrl.endsWith("/")) {
            if (!currentUrl.endsWith("TITLE/")) {
                // [folder, artist, album, genre] 对应的图标
                int flag;
                if (currentUrl.endsWith("FOLDER/"))
                {
                    flag = 12;
                }
                else if (currentUrl.endsWith("ARTIST/"))
                {
                    flag = 4;
                }
                else if (currentUrl.endsWith("ALBUM/"))
                {
                    flag = 5;
                }
                else if (currentUrl.endsWith("GENRE/"))
                {
                    flag = 6;
                }
                else {
                    flag = -1;
                }

                if (flag < 0) {
                    if (playlist == null || !playlist.getName().equals(currentUrl))
                    {
                        int pos = currentUrl.length() - 2;
                        int parentPos = currentUrl.lastIndexOf('/', pos) + 1;

                        Vector folderList;
                        if ((folderList = (Vector) getProperty(currentUrl.substring(0, parentPos))) != null) {
                            String url = currentUrl.substring(parentPos + 1, pos + 1);
                            try {
                                Object[] element =
                                    (Object[]) folderList.elementAt(Integer.parseInt(url) - 1);
                                ItemList2 group;
                                (group = (ItemList2) element[1]).setName(currentUrl);
                                playlist = group;
                            } catch (Exception ex) {
                                for (int i = 0; i < folderList.size(); i++) {
                                    Object[] element = (Object[]) folderList.elementAt(i);
                                    if (url.equals((String) element[0]))
                                    {
                                        ItemList2 group;
                                        (group = (ItemList2) element[1]).setName(currentUrl);
                                        playlist = group;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    showPlaylist(playlist);
                    return;
                }

                // A grouping level lists its cached groups as PN rows with their sizes; entering
                // one appends "|row/". Without a cached grouping only rootItem shows.
                playlist = null;

                Vector cache;
                if ((cache = (Vector) getProperty(currentUrl)) != null)
                {
                    putProperty(currentUrl, cache);
                    setShowIndex(false);

                    for (int i = 0; i < cache.size(); i++)
                    {
                        Object[] element = (Object[]) cache.elementAt(i);

                        ListItem2 subItem = new ListItem2("PN", icons[flag], (String) element[0]);

                        ItemList2 playList = (ItemList2) element[1];
                        subItem.setLabel(playList.size() + StringTable.strings[206]);
                        appendItem(subItem);
                    }
                }

                setShowSecondary(false);

                showList(MenuRegistry.getMenu("MLIB"));
                return;
            }
            // TITLE/ shows the whole library, with the cursor on the playing row when it is the
            // playing list.
            AppCore app = AppCore.getInstance();
            playlist = app.getLibrary();
            showPlaylist(playlist);
            if (playlist == app.getPlayingList()) {
                setSelectedIndex(app.getPlayingIndex() + 1);
                return;
            }
        } else {
            currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);
            saveCurrentPlaylist(currentUrl);
        }
    }

    // 按文件夹、歌手、专辑、流派分组
    private static Vector groupLibrary(int flag) {
        Vector cache = new Vector();
        ItemList2 list = AppCore.getInstance().getLibrary();
        int field;

        switch (flag) {
        case 0:
            {
                Enumeration tracks = list.getElements();
                while (tracks.hasMoreElements())
                {
                    Track track;
                    String target = toSafePath((track = (Track) tracks.nextElement()).tags[0].substring(
                            8, track.tags[0].lastIndexOf('/') + 1));

                    int i;
                    for (i = 0; i < cache.size(); i++) {
                        Object[] element = (Object[]) cache.elementAt(i);
                        if (target.equalsIgnoreCase((String) element[0]))
                        {
                            ((ItemList2) element[1]).add(track);
                            break;
                        }
                    }

                    if (i == cache.size()) {
                        ItemList2 newList;
                        (newList = new ItemList2()).add(track);
                        cache.addElement(new Object[] { target, newList });
                    }
                }
                return cache;
            }
        case 1:
            field = 3;
            break;
        case 2:
            field = 4;
            break;
        case 3:
            field = 5;
            break;
        default:
            return null;
        }

        Enumeration tracks = list.getElements();
        while (tracks.hasMoreElements())
        {
            Track track;
            // Empty or missing tags become StringTable.strings[111], so those tracks collect into one
            // shared group.
            String target = toSafePath((track = (Track) tracks.nextElement()).tags[field]);

            int i;
            for (i = 0; i < cache.size(); i++) {
                Object[] element = (Object[]) cache.elementAt(i);
                if (target.equalsIgnoreCase((String) element[0]))
                {
                    ((ItemList2) element[1]).add(track);
                    break;
                }
            }

            if (i == cache.size()) {
                ItemList2 newList;
                (newList = new ItemList2()).add(track);
                cache.addElement(new Object[] { target, newList });
            }
        }

        return cache;
    }

    /**
     * Makes the shown list the play list when another list is playing, with playback stopped and
     * no track selected, then sets the play index to the selected row minus rootItem. A null list
     * is replaced by a new one named by url.
     */
    private void saveCurrentPlaylist(String url) {
        AppCore app;
        ItemList2 listPlaying = (app = AppCore.getInstance()).getPlayingList();
        if (playlist == null) {
            playlist = new ItemList2(url);
        }

        String id = playlist.getName();
        if (listPlaying == null
                || !id.equalsIgnoreCase(listPlaying.getName()))
        {
            // 切换播放列表
            playlist.setSelectedIndex(-1);
            app.setPlaylist(playlist);
            app.stop();
        }

        AppCore.getInstance().setPlayIndex(getSelectedIndex() - 1);
    }

    /**
     * A folder path lists its entries with folder or file icons; a file path opens it in
     * LoadFileThread behind a GL dialog. A failed listing is logged and leaves only rootItem.
     */
    private void openFileBrowser() {
        if (currentUrl.endsWith("//")) {
            openFileRoots();
            return;
        }
        if (currentUrl.endsWith("/")) {
            Enumeration files = null;
            try {
                FileConnection fc =
                        (FileConnection) Connector.open(currentUrl, Connector.READ);
                files = fc.list();
                fc.close();
            } catch (Exception e) {
                Logger.log(e.getMessage(), false);
            }

            if (files != null) {
                while (files.hasMoreElements()) {
                    ListItem2 item;
                    if ((item = new ListItem2((String) files.nextElement())).getText().endsWith("/"))
                    {
                        item.setIcon(icons[12]);
                    }
                    else
                    {
                        item.setIcon(icons[13]);
                    }
                    appendItem(item);
                }
            }
        } else {
            showDialog("GL", StringTable.strings[112], new String[] { StringTable.strings[185] + "..." }, 0);
            new LoadFileThread(this).start();
        }
    }

    /**
     * Group names go into paths and rows, so '/' becomes '\' to add no level and '|' becomes '_'
     * since it marks indexes in paths: "e/music/" gives "e\music\". null or blank gives
     * strings[111].
     */
    private static String toSafePath(String s) {
        if (s != null && s.trim().length() != 0) {
            return s.trim().replace('/', '\\').replace('|', '_');
        }
        return StringTable.strings[111];
    }

    /**
     * Row titles: "AC/DC|Live" gives "AC_DC_Live"; null or blank gives strings[111].
     */
    private static String toSafeName(String s) {
        if (s != null && s.trim().length() != 0) {
            return s.trim().replace('/', '_').replace('|', '_');
        }
        return StringTable.strings[111];
    }

    /**
     * Makes a favourite list file name: each of / | * \ : ? " < > becomes '_', so "a:b?" gives
     * "a_b_"; null or blank gives strings[111].
     */
    public static String sanitizeFileName(String s) {
        if (s != null && s.trim().length() != 0)
        {
            return s.trim()
                .replace('/', '_')
                .replace('|', '_')
                .replace('*', '_')
                .replace('\\', '_')
                .replace(':', '_')
                .replace('*', '_')
                .replace('?', '_')
                .replace('"', '_')
                .replace('<', '_')
                .replace('>', '_');
        }

        return StringTable.strings[111];
    }

    public final String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Opens url with no row to select.
     */
    public final void loadUrl(String url) {
        currentUrl = url;
        navigate(null);
    }

    /**
     * Example: 0x10103 gives style 3; the style is set on every call, the repaint happens only
     * when 3 differs from the low byte of the previous fontId.
     */
    public final void setFontId(int fontSetting) {
        // Only the low byte is used as the font style; higher bits of Settings.listFont carry
        // other state, which confirm checks with (>> 16 & 0xf) == 1.
        int target = fontSetting & 0xff;
        this.fontId &= 0xff;

        setStyle(SkinLoader.createFont(target));

        if (this.fontId != target) {
            this.fontId = target;
            repaint();
        }
    }

    /**
     * Paints only while the parent is the screen on display.
     */
    public final void repaint() {
        if (getParent() == Display2.getInstance().getCurrentScreen())
        {
            super.repaint();
        }
    }

    /**
     * Handles the commands of the lcdui screens opened here, telling them apart by kind and by
     * title, compared with == against the StringTable strings used to build them. Unless a branch
     * returns, the edit form reference is dropped and the display is made current again.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d instanceof List) {
            List list;

            if ((list = (List) d).getTitle() == StringTable.strings[67]) {
                // 选择流派
                if (editForm != null) {
                    // The genre field gets "(index)name": choosing index 2 named "X" writes
                    // "(2)X". The form shows again even after CANCEL.
                    if (c.getCommandType() != Command.CANCEL && editForm.get(3) instanceof TextField)
                    {
                        ((TextField) editForm.get(3)).setString("(" + list.getSelectedIndex() + ")"
                                + list.getString(list.getSelectedIndex()));
                    }

                    Display2.getInstance().setDisplayable(editForm);
                    return;
                }
            } else if (c.getCommandType() != Command.CANCEL) {
                // Row 0 of the favourite picker is the new-list entry: a name box titled with its
                // text opens, and its OK adds to a file of that name in the last TextBox branch.
                // Other rows add to the chosen .m3u.
                if (list.isSelected(0)) {
                    TextBox text = new TextBox(list.getString(0), "", 128, TextField.ANY);

                    text.addCommand(new Command(StringTable.strings[1], Command.OK, 0));
                    text.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 3));
                    text.setCommandListener(this);

                    Display2.getInstance().setDisplayable(text);
                    return;
                }
                addToFavourite(Settings.rootPath + "favorite/"
                        + list.getString(list.getSelectedIndex()) + ".m3u");
            }
        } else if (d instanceof TextBox) {
            TextBox textBox;

            // Find box: the command's priority picks the direction.
            if ((textBox = (TextBox) d).getTitle() == StringTable.strings[72]) {
                if (c.getCommandType() != Command.CANCEL) {
                    searchText = textBox.getString();
                    findItem(searchText, c.getPriority());
                }
            } else if (textBox.getTitle() == StringTable.strings[307]) {
                // A non-empty keyword starts SearchThread2 with the usual loading sequence; an
                // empty one resets the search row's text.
                if (c.getCommandType() != Command.CANCEL && searchItem != null) {
                    String keyword;
                    if ((keyword = textBox.getString()) != null && !keyword.equals("")) {
                        searchKeyword = keyword;
                        if (searchItem != null) {
                            searchItem.setText(keyword);

                            AppCore.getInstance().showStatus("Searching ");
                            AppCore.getInstance().getLoadingIndicator().setEnabled(true);
                            AppCore.getInstance().getLoadingIndicator().remove();
                            attachList(null);
                            detachList(MenuRegistry.getMenu("LOADCANCLE"));
                            AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
                            loading = true;

                            new SearchThread2(this).start();
                        }
                    } else {
                        searchItem.setText(StringTable.strings[307]);
                    }
                }
            } else if (textBox.getTitle() == StringTable.strings[69]) {
                // Rename: in favourites the .m3u file is renamed and the row keeps the bare name;
                // elsewhere the file at currentUrl is renamed and the library entry follows its
                // new path. Example: "Mix" to "Party" renames favorite/Mix.m3u to Party.m3u and
                // shows "Party"; a folder "music/" renamed to "songs" shows "songs/". A failed
                // rename shows an error dialog.
                if (c.getCommandType() != Command.CANCEL) {
                    String caption = textBox.getString().trim();
                    boolean localModified = false;
                    String value = caption;
                    String filePath;

                    if (currentUrl.startsWith("favourite:///")) {
                        filePath = Settings.rootPath + "favorite/" + currentUrl.substring(currentUrl.indexOf("//") + 3) + getSelectedItem().getText() + ".m3u";
                        caption = caption + ".m3u";
                    }
                    else {
                        filePath = currentUrl + getSelectedItem().getText();
                        localModified = true;
                    }

                    new FileUtil();
                    if (FileUtil.renameFile(filePath, caption)) {
                        if (localModified) {
                            renameInLibrary(filePath, currentUrl + caption);
                        }

                        if (filePath != null && filePath.endsWith("/")) {
                            caption = caption + "/";
                        }
                        if (currentUrl.startsWith("favourite:///"))
                        {
                            caption = value;
                        }
                        getSelectedItem().setText(caption);
                    } else {
                        showDialog(null, StringTable.strings[113], new String[] { StringTable.strings[202] }, 2);
                    }
                }
            } else if (c.getCommandType() == Command.OK)
            {
                // The new-list name box: the name is sanitized and ".m3u" added.
                addToFavourite(Settings.rootPath + "favorite/"
                            + sanitizeFileName(textBox.getString())
                            + ".m3u");
            }
        } else if (d instanceof Form) {
            Form form;

            // Keyword form: the chosen option's value plus the encoded keyword is played as a URL.
            if ((form = (Form) d).getTitle() != null
                    && form.getTitle().equals("Please enter a keyword")) {
                String keyword;
                if (c.getCommandType() == Command.OK
                        && (keyword = ((TextField) form.get(0)).getString()) != null
                        && !keyword.equals(""))
                {
                    ChoiceGroup keywordChoice = (ChoiceGroup) form.get(1);
                    SearchOption option = (SearchOption) searchKeywords.elementAt(keywordChoice.getSelectedIndex());
                    AppCore.getInstance().playUrl(option.getValue() + TextUtils.encodeUrlComponent(keyword));
                }
            } else if (editingTrack != null) {
                // HELP opens the genre list for the genre field.
                if (c.getCommandType() == Command.HELP) {
                    commandAction(c, form.get(3));
                    return;
                }
                if (c.getCommandType() == Command.OK)
                {
                    String title = ((TextField) form.get(0)).getString();
                    String artist = ((TextField) form.get(1)).getString();
                    String album = ((TextField) form.get(2)).getString();
                    String genre = ((TextField) form.get(3)).getString();

                    String oldTitle = editingTrack.tags[2];
                    String oldArtist = editingTrack.tags[3];
                    String oldAlbum = editingTrack.tags[4];
                    String oldGenre = editingTrack.tags[5];

                    // Old and new values are compared trimmed, with null as "", so tags are
                    // written only on a real change.
                    title = title == null ? "" : title.trim();
                    artist = artist == null ? "" : artist.trim();
                    album = album == null ? "" : album.trim();
                    genre = genre == null ? "" : genre.trim();

                    oldTitle = oldTitle == null ? "" : oldTitle.trim();
                    oldArtist = oldArtist == null ? "" : oldArtist.trim();
                    oldAlbum = oldAlbum == null ? "" : oldAlbum.trim();
                    oldGenre = oldGenre == null ? "" : oldGenre.trim();

                    if (!title.equals(oldTitle) || !artist.equals(oldArtist)
                            || !album.equals(oldAlbum) || !genre.equals(oldGenre))
                    {
                        editingTrack.tags[2] = title;
                        editingTrack.tags[3] = artist;
                        editingTrack.tags[4] = album;
                        editingTrack.tags[5] = genre;

                        String url;
                        // Tags of .mp3, .aac and .wma files are written to the file in
                        // AlertResultThread, with ProgressAlertThread started beside it, and the
                        // playing track is stopped first; other files only get tags[9] set to
                        // "USER".
                        if ((url = editingTrack.tags[1].toLowerCase()).endsWith(".mp3")
                                || url.endsWith(".aac") || url.endsWith(".wma"))
                        {
                            if (editingTrack == AppCore.getInstance().getCurrentTrack())
                            {
                                AppCore.getInstance().stop();
                            }
                            // 在线程中写入标签
                            Thread writer = new AlertResultThread(this, url);
                            new ProgressAlertThread(this).start();
                            writer.start();
                            return;
                        }

                        editingTrack.tags[9] = "USER";
                        finishTrackEdit();
                    }
                } else {
                    c.getCommandType();
                }
            }
        }
        else if (d instanceof Alert && ((Alert) d).getType() == AlertType.INFO) {
            Display2.getInstance().setDisplayable(d);
            return;
        }
        editForm = null;
        Display2.getInstance().ensureDisplayCurrent();
    }

    /**
     * Refreshes the edited track's row, with the current play state when it is the current track,
     * and marks the list dirty; loaded is cleared so the tags are read again.
     */
    private void finishTrackEdit() {
        int j;
        ListItem2 item;
        if ((j = playlist.indexOf(editingTrack)) >= 0 &&
                (item = getItem(j + 1)) != null) {
            item.setActive(false);
            if (editingTrack == AppCore.getInstance().getCurrentTrack()) {
                updatePlayingRow(j, AppCore.getInstance().getPlayState());
            } else {
                updatePlayingRow(j, 0);
            }
            item.setActive(false);
            playlist.setDirty(true);
        }
        editingTrack.loaded = false;
        editingTrack = null;
    }

    private static boolean renameInLibrary(String from, String newPath) {
        ItemList2 playlist;
        if (from != null && (playlist = AppCore.getInstance().getLibrary()) != null)
        {
            // A null newPath goes to renameKey with null, which removeFromLibrary uses for
            // deletions.
            if (newPath == null)
            {
                playlist.renameKey(from, newPath);
                return true;
            }
            Track track;
            int index;
            if ((track = playlist.getByKey(from)) != null && (index = newPath.lastIndexOf('/') + 1) > 0)
            {
                track.tags[1] = newPath.substring(index);
                track.tags[0] = newPath;
                playlist.renameKey(from, newPath);
                return true;
            }
        }

        return false;
    }

    /**
     * "smsfee(a,b,c,d)" becomes "a,b,c,d" and splits into four parts, cached until setSmsFeeText;
     * text of another form gives null.
     */
    private String[] getSmsFees() {
        if (smsFeeParts == null && smsFeeText.startsWith("smsfee(") && smsFeeText.endsWith(")"))
        {
            smsFeeText = smsFeeText.substring(smsFeeText.indexOf("(") + 1, smsFeeText.length() - 1);
            smsFeeParts = TextUtils.split(smsFeeText, ",");
        }
        return smsFeeParts;
    }

    /**
     * Shows the popup dialog, reusing the one already on screen.
     */
    private void showDialog(String title, String message, String[] args, int style) {
        // A slide still painting when a worker thread hides the dialog can leave it enabled, so a
        // dialog is reused only while it is still shown.
        if (pendingDialog != null && pendingDialog.isEnabled() && pendingDialog.getParent() != null) {
            pendingDialog.setDescription(title);
            pendingDialog.setText(message);
            pendingDialog.setItems(args);
            pendingDialog.setMode(style);
            pendingDialog.remove();
        }
        else {
            // A new dialog stays up until closed from onResult, to which it reports.
            pendingDialog = new ChoiceDialog(title, message, args, style);
            pendingDialog.setAutoDismiss(false);
            pendingDialog.addListener((ResultListener) this);
            CoverScreen parent;
            if ((parent = (CoverScreen) getParent()) != null)
            {
                parent.showPopup(pendingDialog, Settings.animate);
            }
        }

        // feeCode holds the dialog's text width and is used as the wrap width for the fee text.
        feeCode = pendingDialog.getWidth() - 4;
    }

    /**
     * Adds the selected or marked tracks, or audio files of the file browser, to the .m3u at dest
     * and saves it; the playing list object is reused when it is the same file. In the browser a
     * file counts when its lowercase extension plus '|', such as ".mp3|", appears past the start
     * of Settings.audioExts and not in Settings.excludedExts.
     */
    private void addToFavourite(String dest) {
        ItemList2 targetList;
        if ((targetList = AppCore.getInstance().getPlayingList()) == null
                || targetList.getName() == null || !targetList.getName().equals(dest)) {
            targetList = new ItemList2(dest);
        }

        if (playlist != null) {
            int i = 0;
            if (getMode() == 2) {
                Enumeration menus = getItems();
                while (menus.hasMoreElements()) {
                    UiComponent rowItem;
                    if ((rowItem = (ListItem2) menus.nextElement()) != null
                            && rowItem.isPressed() && rowItem.isDirty()) {
                        // i counts every row from 0, so row i adds track i - 1.
                        targetList.add(playlist.getAt(i - 1));
                    }
                    i++;
                }

                setMode(0);
            } else {
                int index;
                if ((index = getSelectedIndex() - 1) >= 0) {
                    targetList.add(playlist.getAt(index));
                }
            }
        } else if (getMode() == 2)
        {
            Enumeration menus = getItems();
            while (menus.hasMoreElements())
            {
                UiComponent rowItem;
                String url;
                int dot;
                if ((rowItem = (ListItem2) menus.nextElement()) != null
                        && rowItem.isPressed()
                        && rowItem.isDirty()
                        && (dot = (url = rowItem.getText()).lastIndexOf('.')) > 0)
                {
                    String ext = (url.substring(dot) + '|').toLowerCase();

                    if (Settings.audioExts.indexOf(ext) > 0 &&
                        Settings.excludedExts.indexOf(ext) < 0)
                    {
                        Track track;
                        (track = new Track()).tags[1] = url;
                        track.tags[0] = currentUrl + url;
                        targetList.add(track);
                    }
                }
            }

            setMode(0);
        } else {
            UiComponent rowItem;
            String url;
            int dot;
            if ((rowItem = getSelectedItem()) != null && (dot = (url = rowItem.getText()).lastIndexOf('.')) > 0) {
                String ext = (url.substring(dot) + '|').toLowerCase();

                if (Settings.audioExts.indexOf(ext) > 0 && Settings.excludedExts.indexOf(ext) < 0)
                {
                    Track track;
                    (track = new Track()).tags[1] = url;
                    track.tags[0] = currentUrl + url;
                    targetList.add(track);
                }
            }
        }
        targetList.setDirty(true);
        FileUtil.saveList(targetList);
    }

    /**
     * Finds the next row whose text contains key, ignoring case, and selects it; a blank key does
     * nothing. A negative priority starts from row 0, otherwise from the selected row, and
     * priorities above 1 search backward.
     */
    private void findItem(String key, int priority) {
        if (key != null) {
            String trimmed;
            if ((trimmed = key.trim()).length() == 0) {
                return;
            }

            String lower = trimmed.toLowerCase();

            int pos = 0;
            boolean backward = false;
            if (priority >= 0) {
                pos = getSelectedIndex();
                if (priority > 1) {
                    backward = true;
                }
            }

            if (backward) {
                // Backward wraps to the last row when it reaches row 0, so row 0 is not tested; a
                // missing row stops the search.
                int index = pos - 1;
                while (index != pos) {
                    ListItem2 item;
                    if ((item = getItem(index)) == null) {
                        return;
                    }
                    if (item.getText() != null
                            && item.getText().toLowerCase().indexOf(lower) >= 0) {
                        setSelectedIndex(index);
                        return;
                    }
                    if (--index <= 0) {
                        index = getItemCount() - 1;
                    }
                }
                return;
            }

            ListItem2 item;
            // Forward wraps with the modulo: with 5 rows from row 3 it tests rows 4, 0, 1 and 2
            // and stops at 3.
            for (int index = pos + 1; index != pos
                    && (item = getItem(index)) != null; index = (index + 1) % getItemCount()) {
                if (item.getText() != null
                        && item.getText().toLowerCase().indexOf(lower) >= 0) {
                    setSelectedIndex(index);
                    return;
                }
            }
        }
    }

    /**
     * Called when the cursor moves from previous to current: crossing between picture and other
     * rows switches the browser menu, and row commands are on only off rootItem, with move up off
     * on row 1 and move down off on the last row.
     */
    public final void onPointer(int previous, int current) {
        // In the file browser a picture's options are GRPH: m90 makes it the background picture.
        if (isPicture(current) != isPicture(previous)) {
            showList(MenuRegistry.getMenu(isPicture(current) ? "GRPH" : "FLST"));
        }
        if (current == 0) {
            MenuRegistry.menuItems[59].setEnabled(false);
            MenuRegistry.menuItems[56].setEnabled(false);
            MenuRegistry.menuItems[57].setEnabled(false);
            MenuRegistry.menuItems[58].setEnabled(false);
            MenuRegistry.menuItems[55].setEnabled(false);
            MenuRegistry.menuItems[64].setEnabled(false);
            MenuRegistry.menuItems[49].setEnabled(false);
            MenuRegistry.menuItems[53].setEnabled(false);
            MenuRegistry.menuItems[54].setEnabled(false);
            MenuRegistry.menuItems[60].setEnabled(false);
            MenuRegistry.menuItems[101].setEnabled(false);
            MenuRegistry.menuItems[95].setEnabled(false);
            return;
        }
        if (previous != current) {
            if (previous == 0) {
                MenuRegistry.menuItems[56].setEnabled(true);
                MenuRegistry.menuItems[57].setEnabled(true);
                MenuRegistry.menuItems[55].setEnabled(true);
                MenuRegistry.menuItems[58].setEnabled(true);
                MenuRegistry.menuItems[64].setEnabled(true);
                MenuRegistry.menuItems[49].setEnabled(true);
                MenuRegistry.menuItems[53].setEnabled(true);
                MenuRegistry.menuItems[54].setEnabled(true);
                MenuRegistry.menuItems[60].setEnabled(true);
                MenuRegistry.menuItems[101].setEnabled(true);
                MenuRegistry.menuItems[95].setEnabled(true);
            } else if (previous == 1) {
                MenuRegistry.menuItems[59].setEnabled(true);
            } else if (previous == getItemCount() - 1) {
                MenuRegistry.menuItems[60].setEnabled(true);
            }
            if (current == 1) {
                MenuRegistry.menuItems[59].setEnabled(false);
            }
            if (current == getItemCount() - 1) {
                MenuRegistry.menuItems[60].setEnabled(false);
            }
        }
    }

    // A file of the browser with an image type that lcdui loads.
    private boolean isPicture(int row) {
        String name;
        int dot;
        // Example: "Cover.JPG" gives ".jpg|", found past the leading '|', so it is a picture;
        // rootItem and rows out of range are not.
        return currentUrl.startsWith("file:///") && row > 0 && row < getItemCount()
                && (dot = (name = getItem(row).getText()).lastIndexOf('.')) > 0
                && "|.png|.jpg|.jpeg|.gif|".indexOf((name.substring(dot) + '|').toLowerCase()) > 0;
    }

    /**
     * Opens the genre list; its title, the same string as the genre field's label, routes its
     * commands back to the edit form in commandAction.
     */
    public final void commandAction(Command command, Item item) {
        List list;
        (list = new List(StringTable.strings[67], List.IMPLICIT)).addCommand(new Command(StringTable.strings[1], Command.OK, 0));
        list.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 1));

        for (int i = 0; i < TagReader.genres.length; i++) {
            list.append(TagReader.genres[i], null);
        }

        list.setCommandListener(this);
        Display2.getInstance().setDisplayable(list);
    }

    /**
     * Key -8 deletes the selection. In TTRecommment the left menu is refreshed for the row now
     * selected, as in pointerReleased.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        if (keyCode == -8)
        {
            deleteSelected();
        }

        // 刷新左软键菜单
        String desc;
        ListItem2 item;
        if ((desc = getDescription()) != null
            && desc.equals("TTRecommment")
            && (item = getSelectedItem()) != null)
        {
            if (item instanceof MediaItem) {
                String key;
                if (!(key = ((MediaItem) item).getType()).equals("common")
                        && !key.equals("nextpage")
                        && !key.equals("prepage"))
                {
                    attachList(MenuRegistry.getMenu("DOWNLOAD"));
                }
                else
                {
                    attachList(MenuRegistry.getMenu("OPEN"));
                }
            }
            else if (item instanceof ImageItem) {
                attachList(MenuRegistry.getMenu("SEARCH"));
            }
            else if (item instanceof ListItem2) {
                String key;
                if ((key = item.getType()).equals("loadinfo"))
                {
                    attachList(MenuRegistry.getMenu("DOWNLOAD"));
                }
                else
                {
                    attachList(MenuRegistry.getMenu("OPEN"));
                }
            }

            AppCore.getInstance().getScreenManager().remove();
        }
    }

    /**
     * Presses are dropped while a load runs.
     */
    public final void pointerPressed(int px, int py) {
        // 加载过程中忽略输入
        if (!loading) {
            super.pointerPressed(px, py);
        }
    }

    /**
     * Same refresh as keyPressed, except that the download menu is set only when a left command is
     * already there.
     */
    public final void pointerReleased(int px, int py) {
        if (!loading) {
            super.pointerReleased(px, py);

            // 刷新左软键菜单
            String desc = getDescription();
            boolean hasLeftCommand = false;
            if (findContainer() != null && findContainer().getSoftKeyMenu().getLeftItemAt(0) != null) {
                hasLeftCommand = true;
            }
            ListItem2 item;
            if (desc != null
                && desc.equals("TTRecommment")
                && (item = getSelectedItem()) != null)
            {
                if (item instanceof MediaItem) {
                    String key;
                    if (!(key = ((MediaItem) item).getType()).equals("common")
                            && !key.equals("nextpage")
                            && !key.equals("prepage"))
                    {
                        if (hasLeftCommand) {
                            attachList(MenuRegistry.getMenu("DOWNLOAD"));
                        }
                    }
                    else
                    {
                        attachList(MenuRegistry.getMenu("OPEN"));
                    }
                }
                else if (item instanceof ImageItem) {
                    attachList(MenuRegistry.getMenu("SEARCH"));
                }
                else if (item instanceof ListItem2) {
                    String key;
                    if ((key = item.getType()).equals("loadinfo")) {
                        if (hasLeftCommand) {
                            attachList(MenuRegistry.getMenu("DOWNLOAD"));
                        }
                    }
                    else
                    {
                        attachList(MenuRegistry.getMenu("OPEN"));
                    }
                }

                AppCore.getInstance().getScreenManager().remove();
            }
        }
    }

    /**
     * Row 0 creates a new list; the other rows are the .m3u files of the favorite folder, named
     * without extension. A failed listing leaves only row 0.
     */
    private void showFavouritePicker() {
        List list;
        (list = new List(StringTable.strings[163], List.IMPLICIT)).append(StringTable.strings[63], null);
        Enumeration files = null;
        try {
            FileConnection fc = (FileConnection) Connector.open(Settings.rootPath + "favorite/", Connector.READ);
            files = fc.list();
            fc.close();
        } catch (Exception e) {
        }

        if (files != null) {
            String suffix = ".m3u";
            while (files.hasMoreElements()) {
                String fileName;
                if ((fileName = (String) files.nextElement()).toLowerCase().endsWith(suffix)) {
                    list.append(fileName.substring(0, fileName.lastIndexOf('.')), icons[7]);
                }
            }
        }

        list.addCommand(new Command(StringTable.strings[1], Command.OK, 0));
        list.addCommand(new Command(StringTable.strings[3], Command.CANCEL, 3));
        list.setCommandListener(this);
        Display2.getInstance().setDisplayable(list);
    }

    public final ActionItem getItemList() {
        return itemList;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final void setSmsFeeText(String smsFeeText) {
        this.smsFeeText = smsFeeText;
        // New fee text is parsed again on its first use, not served from the last item's parts.
        this.smsFeeParts = null;
    }

    public final void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public final String getTrackTitle() {
        return trackTitle;
    }

    public final void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public final void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * Package-level accessors for the private state follow; each takes the screen as a parameter.
     */
    static void setLoadThread(PlaylistScreen screen, LoadThread2 thread) {
        screen.loadThread = thread;
    }

    static LoadThread2 loadThreadOf(PlaylistScreen screen) {
        return screen.loadThread;
    }

    static void setResultPages(PlaylistScreen screen, Vector pages) {
        screen.resultPages = pages;
    }

    static Vector resultPagesOf(PlaylistScreen screen) {
        return screen.resultPages;
    }

    // 移除首页中的非常规条目，并记录其余条目的标题
    static String collectPageTitles(PlaylistScreen screen, Vector pages) {
        // Removes the first page's tracks with getPlaying set, returns the text of the last one
        // removed (null when none), and stores the titles of the remaining tracks in pageTitles.
        String removed = null;
        if (pages != null && pages.size() > 0) {
            Vector tracks;
            (tracks = ((Page) pages.elementAt(0)).getTracks()).lastElement();
            for (int i = 0; i < tracks.size(); i++) {
                MediaItem item = (MediaItem) tracks.elementAt(i);
                if (item.getPlaying()) {
                    removed = item.getText();
                    tracks.removeElement(item);
                }
            }
            screen.pageTitles = new String[tracks.size()];
            for (int i = 0; i < tracks.size(); i++) {
                MediaItem item = (MediaItem) tracks.elementAt(i);
                screen.pageTitles[i] = item.getText();
            }
            return removed;
        }
        return removed;
    }

    static ActionItem itemListOf(PlaylistScreen screen) {
        return screen.itemList;
    }

    static void detachListFor(PlaylistScreen screen, ActionItem list) {
        screen.detachList(list);
    }

    /**
     * The boolean is ignored.
     */
    static void clearLoading(PlaylistScreen screen, boolean unused) {
        screen.loading = false;
    }

    static String referrerOf(PlaylistScreen screen) {
        return screen.referrer;
    }

    static String[] pageTitlesOf(PlaylistScreen screen) {
        return screen.pageTitles;
    }

    /**
     * style is ignored; the panel uses mode 3 and cannot be closed. An enabled panel is reused
     * with new text and lines.
     */
    static void showChoiceDialog(PlaylistScreen screen, String title, String message, String[] args,
            String extra, int style) {
        int mode = 3;
        if (screen.choicePanel != null && screen.choicePanel.isEnabled()) {
            screen.choicePanel.setDescription(title);
            screen.choicePanel.setText(message);
            screen.choicePanel.setLines(args);
            screen.choicePanel.setMode(mode);
            screen.choicePanel.remove();
            return;
        }
        screen.choicePanel = new SelectionDialog(title, message, args, extra, mode);
        screen.choicePanel.setClosable(false);
        screen.choicePanel.addListener((ResultListener) screen);
        CoverScreen parent;
        if ((parent = (CoverScreen) screen.getParent()) != null) {
            parent.showPanel(screen.choicePanel, Settings.animate);
        }
    }

    static void showDialogFor(PlaylistScreen screen, String title, String message, String[] args, int style) {
        screen.showDialog(title, message, args, style);
    }

    static boolean isRunning(PlaylistScreen screen) {
        return screen.running;
    }

    /**
     * Resets to page 0, creates the paging rows once, clears the list and adds each page when show
     * is true; the right key gets the back menu. With no pages it returns false and keeps the
     * rows.
     */
    static boolean showPages(PlaylistScreen screen, Vector pages, boolean show) {
        screen.pageNo = 0;
        screen.setClearOnPaint(true);
        if (pages != null && pages.size() > 0) {
            if (screen.prevItem == null) {
                screen.prevItem = new MediaItem("Prev ");
                screen.prevItem.setFocusable(true);
                screen.prevItem.setNavigation(true);
                screen.prevItem.setType("prepage");
            }
            if (screen.nextItem == null) {
                screen.nextItem = new MediaItem("Next ");
                screen.nextItem.setFocusable(true);
                screen.nextItem.setNavigation(true);
                screen.nextItem.setType("nextpage");
            }
            if (screen.pageCount > 1) {
                // With 4 pages nextItem reads "    (1 / 4)".
                screen.nextItem.setFileName("    (1 / " + screen.pageCount + ")");
            }
            screen.clear();
            Enumeration items = pages.elements();
            while (items.hasMoreElements() && show) {
                screen.addPage((Page) items.nextElement());
            }
            screen.setKeyRepeat(false);
            screen.detachList(screen.itemList);
            return true;
        }
        return false;
    }

    static void resetRunning(PlaylistScreen screen, boolean unused) {
        screen.running = true;
    }

    static Page currentPageOf(PlaylistScreen screen) {
        return screen.currentPage;
    }

    static String sourceTagOf(PlaylistScreen screen) {
        return screen.sourceTag;
    }

    static int currentIndexOf(PlaylistScreen screen) {
        return screen.currentIndex;
    }

    static void showNextPageFor(PlaylistScreen screen, Page page, int position) {
        screen.showNextPage(page, position);
    }

    // 将选中的文件组成临时列表并开始播放
    static void playSelection(PlaylistScreen screen) {
        // Plays the selected files: marked rows or the selected row become a temporary list named
        // Default.db in rootPath's data folder, folders are added through FileUtil, and play
        // starts at index 0. A selected .m3u is loaded instead and nothing else happens. The
        // marked-row loop stops once pendingDialog is cleared.
        ItemList2 list;
        (list = new ItemList2()).setName(Settings.rootPath + "data/" + "Default.db");
        if (screen.getMode() == 2) {
            Enumeration menus = screen.getItems();
            while (screen.pendingDialog != null && menus.hasMoreElements()) {
                UiComponent rowItem;
                if ((rowItem = (ListItem2) menus.nextElement()) != null && rowItem.isPressed() && rowItem.isDirty()) {
                    String name = rowItem.getText();
                    String path = screen.currentUrl + name;
                    if (name.endsWith("/")) {
                        importFolder(list, path);
                        continue;
                    }
                    int dot;
                    if ((dot = name.lastIndexOf('.')) > 0) {
                        String ext = (name.substring(dot) + '|').toLowerCase();
                        if (Settings.audioExts.indexOf(ext) > 0 && Settings.excludedExts.indexOf(ext) < 0) {
                            Track track;
                            (track = new Track()).tags[1] = name;
                            track.tags[0] = path;
                            list.add(track);
                        }
                    }
                }
            }
            screen.setMode(0);
        } else {
            UiComponent rowItem;
            if ((rowItem = screen.getSelectedItem()) != null && rowItem != screen.rootItem) {
                // The name is lowercased for the type check and also stored as tags[1].
                String name = rowItem.getText().toLowerCase();
                String path = screen.currentUrl + rowItem.getText();
                if (name.endsWith(".m3u")) {
                    new FileUtil().load(path, null);
                    return;
                }
                if (name.endsWith("/")) {
                    importFolder(list, path);
                } else {
                    Track track;
                    (track = new Track()).tags[1] = name;
                    track.tags[0] = path;
                    list.add(track);
                }
            }
        }
        list.setSelectedIndex(-1);
        // It replaces Default.db, so it is saved with the lists at exit.
        list.setDirty(true);
        AppCore.getInstance().setPlaylist(list);
        AppCore.getInstance().setPlayIndex(0);
        AppCore.getInstance().post(AppCore.POST_CODES[0]);
    }

    static ChoiceDialog dialogOf(PlaylistScreen screen) {
        return screen.pendingDialog;
    }

    static void clearDialog(PlaylistScreen screen, ChoiceDialog unused) {
        screen.pendingDialog = null;
    }

    static String currentUrlOf(PlaylistScreen screen) {
        return screen.currentUrl;
    }

    static ItemList2 playlistOf(PlaylistScreen screen) {
        return screen.playlist;
    }

    /**
     * Calls renameInLibrary with null for newPath.
     */
    static boolean removeFromLibrary(PlaylistScreen screen, String from, String unused) {
        return renameInLibrary(from, null);
    }

    /**
     * When the removed item's index is below the list's selected index, the selection moves up by
     * one: child 2 removed with selected 5 gives 4.
     */
    static void adjustPlayIndex(PlaylistScreen screen, ListItem2 item) {
        // The file browser has no list (OpenItemThread deletes a single file there too).
        if (screen.playlist == null) {
            return;
        }
        if (screen.currentUrl.equals(screen.playlist.getName())
                && screen.getModel().indexOfChild(item) < screen.playlist.getSelectedIndex()) {
            screen.playlist.setSelectedIndex(screen.playlist.getSelectedIndex() - 1);
        }
    }

    static boolean applyRecommendFor(PlaylistScreen screen, TagNode data) {
        return screen.applyRecommend(data);
    }

    /**
     * Deletes the files of the selected or marked tracks; each marked row shows its name in the
     * progress dialog, and cancelling the dialog stops the loop. A deleted current track is marked
     * removed in AppCore.
     */
    static void deleteTrackFiles(PlaylistScreen screen) {
        if (screen.playlist != null) {
            FileUtil store = new FileUtil();
            if (screen.getMode() == 2) {
                for (int i = 1; i < screen.getItemCount(); i++) {
                    UiComponent rowItem = screen.getItem(i);
                    if (screen.pendingDialog == null) {
                        break;
                    }
                    if (rowItem != null && rowItem.isPressed() && rowItem.isDirty()) {
                        screen.pendingDialog.setItems(new String[] { StringTable.strings[191], rowItem.getText() });
                        screen.pendingDialog.remove();
                        Track track = screen.playlist.getAt(i - 1);
                        store.deleteTrackFile(track);
                        if (track == AppCore.getInstance().getCurrentTrack()) {
                            AppCore.getInstance().markCurrentRemoved(true);
                        }
                    }
                }
                screen.setMode(0);
                return;
            }
            UiComponent rowItem;
            if ((rowItem = screen.getSelectedItem()) != null && rowItem.isPressed()) {
                Track track = screen.playlist.getAt(screen.getSelectedIndex() - 1);
                store.deleteTrackFile(track);
                if (track == AppCore.getInstance().getCurrentTrack()) {
                    AppCore.getInstance().markCurrentRemoved(true);
                }
            }
        }
    }

    /**
     * Deletes the lyrics of the selected or marked tracks and clears each track's attachment; when
     * the current track's lyrics are shown, a lyric reset is flagged first.
     */
    static void deleteTrackLyrics(PlaylistScreen screen) {
        if (screen.playlist != null) {
            FileUtil store = new FileUtil();
            if (screen.getMode() == 2) {
                for (int i = 1; i < screen.getItemCount(); i++) {
                    UiComponent rowItem = screen.getItem(i);
                    if (screen.pendingDialog == null) {
                        break;
                    }
                    if (rowItem != null && rowItem.isPressed() && rowItem.isDirty()) {
                        screen.pendingDialog.setItems(new String[] { StringTable.strings[191], rowItem.getText() });
                        screen.pendingDialog.remove();
                        Track track;
                        if ((track = screen.playlist.getAt(i - 1)) == AppCore.getInstance().getCurrentTrack()
                                && Settings.showLyrics && AppCore.getInstance().getLyricsView() != null) {
                            AppCore.getInstance().setLyricResetPending(true);
                        }
                        store.deleteLyrics(track);
                        track.attachment = null;
                    }
                }
                screen.setMode(0);
                return;
            }
            UiComponent rowItem;
            if ((rowItem = screen.getSelectedItem()) != null && rowItem.isPressed()) {
                Track track;
                if ((track = screen.playlist.getAt(screen.getSelectedIndex() - 1)) == AppCore.getInstance().getCurrentTrack()
                        && Settings.showLyrics && AppCore.getInstance().getLyricsView() != null) {
                    AppCore.getInstance().setLyricResetPending(true);
                }
                store.deleteLyrics(track);
                track.attachment = null;
            }
        }
    }

    static void setCurrentUrl(PlaylistScreen screen, String url) {
        screen.currentUrl = url;
    }

    static void setCachedItems(PlaylistScreen screen, Vector items) {
        screen.cachedItems = items;
    }

    static Vector cachedItemsOf(PlaylistScreen screen) {
        return screen.cachedItems;
    }

    static Track editingTrackOf(PlaylistScreen screen) {
        return screen.editingTrack;
    }

    static void finishTrackEditFor(PlaylistScreen screen) {
        screen.finishTrackEdit();
    }

    static ImageItem searchItemOf(PlaylistScreen screen) {
        return screen.searchItem;
    }
}
