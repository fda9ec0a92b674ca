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
public final class PlaylistScreen extends ListView implements ResultListener,
    SelectionListener, PlaybackListener, CommandListener, ItemCommandListener {

    private WorkerThread loadThread = null;

    private volatile boolean running = true;

    private Skin skin;

    private String[] smsFeeParts = null;

    private int feeCode = 0;

    /** 顶部栏高度 */
    private int topOffset = 0;

    public static boolean pendingReset = false;

    private boolean loading = false;

    private Track editingTrack = null;

    private Dialog pendingDialog = null;

    private ChoiceDialog pendingNetTask = null;

    private Image[] icons = new Image[14];

    private String trackTitle = null;

    private Image[] buttonIcons = new Image[5];

    private int mode2;

    private String currentUrl = "";

    private String pendingUrl = null;

    private String searchText = null;

    private ListItem[] rootItems = null;

    private ListItem rootItem;

    private LinkItem prevItem;

    private LinkItem nextItem;

    private int currentIndex = 0;

    private Menu itemList = new Menu(Strings.text[4]);

    private String searchKeyword = null;

    private Playlist playlist = null;

    private ListItem playingItem;

    private int navDirection = 0;

    private Vector cachedItems = null;

    private Page currentPage = null;

    private int pageNo;

    private String smsFeeText = null;

    private String[] pageTitles;

    private Vector resultPages;

    private int pageCount = 0;

    private String channel = null;

    private String sourceTag = null;

    private SmsSender smsTask;

    private SearchItem searchItem;

    private String referrer;

    private int pendingIndex = 0;

    private Vector searchKeywords;

    private RecommendData lastResponse = null;

    private Form editForm = null;

    public PlaylistScreen(String description) {
        setDescription(description);
        setScrollbar(new ScrollBar());
        setupRootItems(description);
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    public final void showIfActive() {
        if (isNeedsRepaint()) {
            super.markClean();
        }
    }

    public final void setupRootItems(String description) {
        boolean isMusicList = description != null && !description.equals("PlayList");
        if (isMusicList) {
            rootItems = new ListItem[0];
        } else {
            rootItems = new ListItem[] {
                    new ListItem("playlist:///", null, Strings.text[57]),
                    new ListItem("library:///", null, Strings.text[59]),
                    new ListItem("favourite:///", null, Strings.text[58]),
                    new ListItem("file:///", null, Strings.text[61]),
                    new ListItem("recenet:///", null, Strings.text[60]) };
        }

        rootItem = new ListItem(null, null, Strings.text[4]);
        rootItem.setHint(Strings.text[210]);
        rootItem.setSelectable(false);
    }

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

    public final Skin getSelection() {
        return skin;
    }

    public final void setSelection(Skin skin) {
        if (getDescription().equals("MusicList") || getDescription().equals("TTRecommment"))
        {
            if (skin == null) {
                Skin style = new Skin();
                style.fontStyle = 16;
                style.name = "musicListBoxStyle";
                for (int i = 0; i < style.colors.length; i++) {
                    style.colors[i] = new int[4];
                }
                style.colors[0][0] = 1118481;
                style.colors[0][1] = 1118481;
                style.colors[0][3] = 256;
                style.colors[1][0] = 15658734;
                style.colors[1][1] = 15658734;
                style.colors[1][3] = 256;
                style.colors[2][0] = 15658734;
                style.colors[2][1] = 15658734;
                style.colors[2][3] = 256;
                style.colors[3][0] = 15658734;
                style.colors[3][1] = 15658734;
                style.colors[3][3] = 256;
                int barHeight = 22;
                WindowBase container;
                // A focused bar's height is used when present; otherwise 22 pixels are kept below
                // the list.
                if ((container = (MainWindow) findContainer()) != null && container.getFocused() != null)
                {
                    barHeight = container.getFocused().getBarHeight();
                }

                // The list fills the canvas below topOffset and above the bar.
                style.bounds[0] = new Rect(0, topOffset, AppCanvas.getInstance().getWidth(),
                        AppCanvas.getInstance().getHeight() - (topOffset + barHeight));
                style.margins[0] = 0;
                style.flags = new boolean[1];
                style.flags[0] = true;
                style.itemColors = new int[10][];
                for (int k = 0; k < style.itemColors.length; k++) {
                    style.itemColors[k] = new int[4];
                }
                style.itemColors[0][0] = 1118481;
                style.itemColors[0][1] = 1118481;
                style.itemColors[0][3] = 256;
                style.itemColors[1][0] = 9951999;
                style.itemColors[1][1] = 9951999;
                style.itemColors[1][3] = 256;
                style.itemColors[2][0] = 11202303;
                style.itemColors[2][1] = 11202303;
                style.itemColors[2][3] = 256;
                style.itemColors[3][0] = 11184810;
                style.itemColors[3][1] = 11184810;
                style.itemColors[3][3] = 256;
                style.itemColors[4][0] = 11184810;
                style.itemColors[4][1] = 11184810;
                style.itemColors[4][3] = 256;
                style.itemColors[6][0] = 1118481;
                style.itemColors[6][1] = 1118481;
                style.itemColors[6][3] = 256;
                style.itemColors[8][0] = 13360356;
                style.itemColors[8][1] = 13360356;
                style.itemColors[8][3] = 256;
                style.itemColors[9][0] = 16777215;
                style.itemColors[9][1] = 16777215;
                style.itemColors[9][3] = 256;

                style.images = new SkinImage[6];
                for (int k = 0; k < style.images.length; k++) {
                    style.images[k] = new SkinImage();
                }

                style.params = new int[9];
                style.params[0] = 10;
                style.params[4] = 10;
                style.params[6] = 30;
                style.params[7] = 2;
                style.params[8] = 2000;

                skin = style;
            }
            PlayerCore.getInstance().setSkin(skin);
        }
        this.skin = skin;
    }

    public final void setHandleKey(int key) {
        topOffset = key;
    }

    public final void confirm() {
        if (getDescription() != null && getDescription().equals("TTRecommment"))
        {
            Skin current;
            if ((current = PlayerCore.getInstance().getSkin()) != null) {
                setBorderColor(current.colors[1][0]);
                setFocusColor(current.colors[2][0]);
                setAccentColor(current.colors[0][0]);
                setItemFont(SkinLoader.createFont(current.fontStyle));
            }
            else {
                setBorderColor(13036285);
                setFocusColor(105429);
                setAccentColor(2631720);
                setItemFont(Fonts.getFont(0, 0, Fonts.defaultFace));
            }

            // 加载按钮图标
            Image image;
            if (skin != null)
            {
                if (skin.images != null && skin.images.length > 5 && skin.images[5] != null)
                {
                    if ((image = skin.images[5].getImage()) != null)
                    {
                        if (skin.images[5].getRect() == null)
                        {
                            image.getWidth();
                            image.getHeight();
                        }
                    }
                    else {
                        image = ImageLoader.getImage("resource:///musicwin/musicwin.png", false);
                    }
                }
                else {
                    image = ImageLoader.getImage("resource:///musicwin/musicwin.png", false);
                }

                setAutoMode(true);
                setScrollbarColor(skin.itemColors[8][0]);
                setScrollbarTagColor(skin.itemColors[9][0]);
            }
            else {
                image = ImageLoader.getImage("resource:///musicwin/musicwin.png", false);
            }

            if (image != null) {
                // The strip is cut into buttonIcons.length equal slices; e.g. 250 pixels wide
                // gives five 50-pixel icons and drops any remainder.
                int wd = image.getWidth() / buttonIcons.length;
                int ht = image.getHeight();
                for (int i = 0; i < buttonIcons.length; i++) {
                    buttonIcons[i] = Image.createImage(image, 0 + wd * i, 0, wd, ht, 0);
                }
            }
        }

        if (skin != null)
        {
            Skin barSkin = new Skin();
            if (skin.itemColors != null && skin.itemColors[0] != null) {
                setBgColor(skin.itemColors[0][0]);
                if (skin.itemColors.length > 1 && skin.itemColors[1] != null) {
                    setFgColor(skin.itemColors[1][0]);
                    setBgTint((long) skin.itemColors[1][1]);
                }
                if (skin.itemColors.length > 2)
                {
                    barSkin.colors[0] = skin.itemColors[2];
                }
                if (skin.itemColors.length > 3)
                {
                    barSkin.colors[1] = skin.itemColors[3];
                }
                if (skin.itemColors.length > 4)
                {
                    barSkin.colors[2] = skin.itemColors[4];
                }
                if (skin.itemColors.length > 5)
                {
                    barSkin.colors[3] = skin.itemColors[5];
                }
                barSkin.itemColors = new int[2][];
                if (skin.itemColors.length > 6)
                {
                    barSkin.itemColors[0] = skin.itemColors[6];
                }
                if (skin.itemColors.length > 7)
                {
                    barSkin.itemColors[1] = skin.itemColors[7];
                }
            }
            if (skin.flags != null)
            {
                setShowBackground(skin.flags[0]);
            }

            if (skin.images != null)
            {
                if (skin.images[0] != null)
                {
                    setBgImage(skin.images[0].getImage());
                }

                if (skin.images.length > 1 && skin.images[1] != null)
                {
                    barSkin.frames[0] = skin.images[1];
                }
                barSkin.images = new SkinImage[3];
                if (skin.images.length > 2 && skin.images[2] != null)
                {
                    barSkin.images[0] = skin.images[2];
                }
                if (skin.images.length > 3 && skin.images[3] != null)
                {
                    barSkin.images[1] = skin.images[3];
                }
                if (skin.images.length > 4 && skin.images[4] != null)
                {
                    barSkin.images[2] = skin.images[4];
                }
                // 从皮肤图片切出列表图标
                Image bg;
                if (skin.images.length > 5 && skin.images[5] != null && (bg = skin.images[5].getImage()) != null)
                {
                    Rect rect;
                    int wd, ht, left, top;
                    if ((rect = skin.images[5].getRect()) != null)
                    {
                        wd = rect.getWidth();
                        ht = rect.getHeight();
                        left = rect.getX();
                        top = rect.getY();
                    }
                    else {
                        wd = bg.getWidth();
                        ht = bg.getHeight();
                        top = 0;
                        left = 0;
                    }
                    // The icon strip, or its rect, is split into icons.length (14) equal cells;
                    // e.g. 280 pixels wide gives 20-pixel icons.
                    int pos = wd / icons.length;
                    for (int i = 0; i < icons.length; i++) {
                        icons[i] = Image.createImage(bg, left + pos * i, top, pos, ht, 0);
                    }

                    setOtherImage(icons[0]);
                    setFocusImage(icons[1]);
                }
            }

            if (skin.params != null)
            {
                setMargin(skin.params[0]);
                // params 1..4 go to the scroll bar; 0 is the margin and 5..8 set scrolling.
                barSkin.params = new int[4];
                for (int i = 0; i < 4; i++) {
                    barSkin.params[i] = skin.params[i + 1];
                }
                setScrollMode(skin.params[5]);
                setScrollDelay((long) skin.params[6]);
                setScrollStep(skin.params[7]);
                setScrollInterval((long) skin.params[8]);
            }
            ScrollBar scrollbar;
            (scrollbar = (ScrollBar) getScrollbar()).setData(barSkin);
            SkinLoader.applyCommonAttributes(barSkin, scrollbar);
            scrollbar.layout();

            // Bits 16..19 equal to 1 mean a saved font overrides the skin font.
            if ((Config.savedFlags >> 16 & 0xf) == 1) {
                setMode2(Config.savedFlags);
            }
            else {
                mode2 = skin.fontStyle;
            }
        }

        applyItemIcons();

        // A queued URL is opened once; it is cleared before navigate so re-entering does not load
        // it again.
        if (pendingUrl != null && !pendingUrl.equals(currentUrl)) {
            currentUrl = pendingUrl;
            pendingUrl = null;
            navigate((String) null);
        }

        if (getItemCount() == 0) {
            showRootMenu();
        }

        // Reference != on "" is used here; a URL equal to "" but not the same object passes the
        // check.
        if (currentUrl != null && !currentUrl.endsWith("://") && currentUrl != "") {
            itemList = new Menu(Strings.text[4]);
            detachList(itemList);

            if (currentUrl.endsWith("//")) {
                if (currentUrl.startsWith("playlist:///")) {
                    if (pendingReset) {
                        openPlaylist();
                        pendingReset = false;
                    }
                    showList(Menus.getMenu("MITM"));
                } else if (currentUrl.startsWith("favourite:///")) {
                    showList(Menus.getMenu("MLST"));
                } else if (currentUrl.startsWith("library:///")) {
                    showList(Menus.getMenu("MLIB"));
                } else if (currentUrl.startsWith("recenet:///")) {
                    if (playlist != null) {
                        showList(Menus.getMenu("MITM"));
                    }
                } else if (currentUrl.startsWith("file:///")) {
                    showList(Menus.getMenu("FLST"));
                } else if (currentUrl.startsWith("recomment:///")) {
                    ListItem item;
                    String key = (item = getSelectedItem()).getKey();

                    if (item instanceof LinkItem) {
                        if (!key.equals("common") && !key.equals("nextpage") && !key.equals("prepage"))
                        {
                            attachList(Menus.getMenu("DOWNLOAD"));
                        }
                        else
                        {
                            attachList(Menus.getMenu("OPEN"));
                        }
                    }
                    else if (item instanceof SearchItem) {
                        attachList(Menus.getMenu("SEARCH"));
                    }
                    else if (key.equals("loadinfo"))
                    {
                        attachList(Menus.getMenu("DOWNLOAD"));
                    }
                    else
                    {
                        attachList(Menus.getMenu("OPEN"));
                    }

                    openRecommend();
                }
            } else if (!currentUrl.startsWith("playlist:///")) {
                if (currentUrl.startsWith("favourite:///")) {
                    if (currentUrl.endsWith("//")) {
                        showList(Menus.getMenu("MLST"));
                    } else if (currentUrl.endsWith("/")) {
                        int pos;
                        if ((pos = currentUrl.indexOf("|")) > 0) {
                            if (playlist != null) {
                                showList(Menus.getMenu("MITM"));
                            }
                        } else {
                            showList(Menus.getMenu("MLST"));
                        }
                    }
                } else if (currentUrl.startsWith("library:///")) {
                    if (currentUrl.endsWith("//")) {
                        showList(Menus.getMenu("MLIB"));
                    } else if (currentUrl.endsWith("/")) {
                        if (currentUrl.endsWith("TITLE/")) {
                            playlist = PlayerCore.getInstance().getCurrentPlaylist();
                            if (pendingReset) {
                                openPlaylist();
                                pendingReset = false;
                            }
                            if (playlist != null) {
                                showList(Menus.getMenu("MITM"));
                            }
                        } else {
                            int icon;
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
                                    showList(Menus.getMenu("MITM"));
                                }
                            } else {
                                showList(Menus.getMenu("MLIB"));
                            }
                        }
                    }
                } else if (!currentUrl.startsWith("recenet:///")) {
                    if (currentUrl.startsWith("file:///")) {
                        showList(Menus.getMenu("FLST"));
                    } else if (currentUrl.startsWith("recomment:///")) {
                        ListItem item;
                        String key = (item = getSelectedItem()).getKey();

                        if (item instanceof LinkItem) {
                            if (!key.equals("common")
                            && !key.equals("nextpage")
                            && !key.equals("prepage"))
                            {
                                attachList(Menus.getMenu("DOWNLOAD"));
                            }
                            else
                            {
                                attachList(Menus.getMenu("OPEN"));
                            }
                        }
                        else if (item instanceof SearchItem) {
                            attachList(Menus.getMenu("SEARCH"));
                        }
                        else if (key.equals("loadinfo"))
                        {
                            attachList(Menus.getMenu("DOWNLOAD"));
                        }
                        else
                        {
                            attachList(Menus.getMenu("OPEN"));
                        }

                        // 每次重新进入时清除搜索条目的文本
                        if (searchItem != null) {
                            searchItem.setText(Strings.text[307]);
                        }
                    }
                }
            }
        } else {
            showList((Menu) null);
            detachList(Menus.getMenu("ENTRYMUSICWINDOW"));
        }

        WindowBase node;
        if ((node = findContainer()) == null) {
            // Observers are only registered once the screen sits inside a window.
            throw new IllegalArgumentException(
                    "This method cannot be called before the Text is fully initialized");
        }

        node.addObserver(this);

        WindowBase window;
        if ((window = (MainWindow) findContainer()) != null && window.getFocused() != null)
        {
            window.getFocused().addListener((ResultListener) this);
        }
    }

    public final void cancel() {
        setImage((Image) null);
        searchItem = null;
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        for (int i = 0; i < buttonIcons.length; i++) {
            buttonIcons[i] = null;
        }

        clearTouchAnchor();
        WindowBase parent;
        if ((parent = (MainWindow) findContainer()).getFocused() != null) {
            parent.getFocused().removeListener(this);
        }
    }

    protected final void onPress() {
        addListener((ResultListener) this);
        addSelectionListener((SelectionListener) this);
    }

    protected final void onRelease() {
        removeListener(this);
        removeSelectionListener((SelectionListener) this);
    }

    public final void onResult(ResultEvent e) {
        if (e.getValue() == itemList) {
            onResult(new ResultEvent(rootItem));
            return;
        }
        if (e.getValue() instanceof Menu) {
            if (((Menu) e.getValue()).getDescription() == "OPEN") {
                handleKey(-205);
                return;
            }
            if (((Menu) e.getValue()).getDescription() == "DOWNLOAD")
            {
                if (getSelectedItem() != rootItem) {
                    onResult(new ResultEvent(getSelectedItem()));
                    return;
                }
            } else {
                if (((Menu) e.getValue()).getDescription() == "LOADCANCLE") {
                    // 用户取消加载，停止数据组织
                    running = false;
                    // loadThread must be set when LOADCANCLE is shown, or this throws.
                    loadThread.interrupt();

                    PlayerCore.getInstance().getLoadingIndicator().setLoading(false);
                    PlayerCore.getInstance().getLoadingIndicator().hide();

                    // A URL still at a ":///" root goes back to the player page; deeper URLs
                    // return to the item list.
                    if (currentUrl.endsWith("///")) {
                        PlayerCore.getInstance().getScreenManager().showPage(Menus.getMenu("PLAYER"));
                    } else {
                        PlayerCore.getInstance().getScreenManager().showPage(itemList);
                    }

                    ListItem item;
                    if ((item = getSelectedItem()) instanceof SearchItem) {
                        attachList(Menus.getMenu("SEARCH"));
                    } else {
                        attachList(Menus.getMenu("DOWNLOAD"));
                    }

                    PlayerCore.getInstance().getScreenManager().setCurrentPage(PlayerCore.getInstance());
                    loading = false;
                    PlayerCore.getInstance().getScreenManager().refresh();
                    return;
                }
                if (((Menu) e.getValue()).getDescription() == "SEARCH")
                {
                    onResult(new ResultEvent(searchItem));
                    return;
                }
            }
        } else if (e.getValue() instanceof ListItem) {
            if (e.getValue() instanceof LinkItem) {
                LinkItem fl;
                String key = (fl = (LinkItem) e.getValue()).getKey();
                String url = fl.getArtist();

                if (key != null)
                {
                    if (key.equals("common"))
                    {
                        PlayerCore.getInstance().playUrl(url);
                    }
                    else if (key.equals("openxml"))
                    {
                        PlayerCore.getInstance().showTip("Source site is loaded");
                        PlayerCore.getInstance().getLoadingIndicator().setLoading(true);
                        PlayerCore.getInstance().getLoadingIndicator().show();
                        attachList((Menu) null);
                        detachList(Menus.getMenu("LOADCANCLE"));
                        PlayerCore.getInstance().getScreenManager().pushPage(PlayerCore.getInstance());
                        loading = true;
                        PlayerCore.getInstance().getScreenManager().refresh();

                        OpenXmlThread loader;
                        (loader = new OpenXmlThread(this, url)).start();
                    }
                    else if (key.equals("vipdown")) {
                        showDialog("DL", Strings.text[112], new String[] { Strings.text[190] }, 0);
                    }
                    else if (key.equals("loadxml")) {
                        PlayerCore.getInstance().showTip("Source site is loaded");
                        PlayerCore.getInstance().getLoadingIndicator().setLoading(true);
                        PlayerCore.getInstance().getLoadingIndicator().show();
                        attachList((Menu) null);
                        detachList(Menus.getMenu("LOADCANCLE"));
                        PlayerCore.getInstance().getScreenManager().pushPage(PlayerCore.getInstance());
                        loading = true;
                        PlayerCore.getInstance().getScreenManager().refresh();

                        LoadXmlThread searchLoader;
                        (searchLoader = new LoadXmlThread(this, url)).start();
                    }
                    else if (!key.equals("ringdown")) {
                        if (key.equals("zldown")) {
                            if (!SmsSender.isSending()) {
                                if (!PaidChannels.getInstance().contains(channel)) {
                                    DownloadTask task = new DownloadTask(url, null, trackTitle, channel, (byte) 2, null);
                                    if (getSmsFees()[3] != null) {
                                        // Part 3 is wrapped in one character at each end; the
                                        // number inside is divided by 100 to give the quality
                                        // byte.
                                        task.setQuality((byte) (Integer.parseInt(getSmsFees()[3].substring(1, getSmsFees()[3].length() - 1)) / 100));
                                    }
                                    smsTask = new SmsSender(getSmsFees(), task);
                                    showDialog("TIPFEES", "Charges to remind",
                                            TextUtil.wrapText(TextUtil.unquote(getSmsFees()[0]), getFont(), feeCode),
                                            3);
                                }
                                else if (PlayerCore.getInstance().getDownloadQueue()
                                        .addTask(new DownloadTask(url, null, trackTitle, channel, (byte) 2, null)))
                                {
                                    PlayerCore.getInstance().showInfo("Task has been successfully added");
                                }
                                else
                                {
                                    PlayerCore.getInstance().showInfo("Download the task already exists");
                                }
                            }
                            else
                            {
                                PlayerCore.getInstance().showInfo("SMS is being sent in...");
                            }
                        }
                        else if (key.equals("nextpage"))
                        {
                            // When the next page would go past the rows loaded so far, more are
                            // fetched in a thread; otherwise the next slice is swapped in place.
                            if ((pageNo + 1) * Config.pageSize >= currentPage.getCount()) {
                                PlayerCore.getInstance().showTip("Loading ");
                                PlayerCore.getInstance().getLoadingIndicator().setLoading(true);
                                PlayerCore.getInstance().getLoadingIndicator().show();
                                attachList((Menu) null);
                                detachList(Menus.getMenu("LOADCANCLE"));
                                PlayerCore.getInstance().getScreenManager().pushPage(PlayerCore.getInstance());
                                loading = true;
                                PlayerCore.getInstance().getScreenManager().refresh();

                                NextPageThread loadMore;
                                (loadMore = new NextPageThread(this)).start();
                            }
                            else
                            {
                                showNextPage(currentPage, currentIndex + 1);
                            }
                        }
                        else if (key.equals("prepage"))
                        {
                            Page page = currentPage;
                            int position = currentIndex + 1;
                            pageNo--;
                            Vector tracks = page.getTracks();
                            int step = 0;
                            // Rows are replaced in place starting after the page title; at most
                            // pageSize rows are copied.
                            for (int j = pageNo * Config.pageSize; j < tracks.size(); j++)
                            {
                                LinkItem track = (LinkItem) tracks.elementAt(j);

                                removeItemAt(position);
                                insertItem(track, position);
                                position++;

                                step++;
                                if (step >= Config.pageSize) {
                                    break;
                                }
                            }
                            removeItem(prevItem);
                            removeItem(nextItem);

                            if (pageNo > 0) {
                                prevItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
                                insertItem(prevItem, position);
                                setSelectedIndex(position);
                                position++;
                            }

                            // pageCount is compared without -1 here, unlike in showNextPage.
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

                repaint();
                return;
            }
            if (e.getValue() instanceof SearchItem) {
                TextBox text = new TextBox(Strings.text[307], null, 128, TextField.ANY);
                if (searchKeyword != null) {
                    text.insert(searchKeyword, 0);
                }
                text.addCommand(new Command(Strings.text[308], Command.OK, 0));
                text.addCommand(new Command(Strings.text[3], Command.CANCEL, 3));
                text.setCommandListener(this);

                Config.pageSize = 5;

                AppCanvas.getInstance().show(text);
                return;
            }

            ListItem item;
            if ((item = (ListItem) e.getValue()).getKey().equals("search")) {
                showKeywordPicker();
                return;
            }
            if (item == null || item == rootItem)
            {
                setKeyRepeat(true);
                Menus.menuItems[56].setEnabled(false);
                Menus.menuItems[57].setEnabled(false);
                Menus.menuItems[55].setEnabled(false);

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

                if (dest != null)
                {
                    int start;
                    // dest looks like "|N/": the number between '|' and the trailing slash is the
                    // 1-based row to restore, e.g. "|4/" gives 4. A parse failure falls back to
                    // row 1.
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
            if (getMode() == 0) {
                if (item.getDescription() != null) {
                    // Descriptions are compared by reference: "PN", "CN" and "PI" are string
                    // literals shared with the ListItem constructors, so == works only while those
                    // items are built from the same literals.
                    if (item.getDescription() == "PN") {
                        // "PN" items add "|row/" so the path names a folder level; "CN" adds
                        // "|row" with no slash, which navigate treats as a leaf to play or load.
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
                    currentUrl = currentUrl + item.getText();
                }

                navDirection = -1;
                navigate((String) null);
                return;
            }
        } else if (e.getValue() instanceof MenuItem) {
            Widget foli;
            if ((foli = (MenuItem) e.getValue()) == Menus.menuItems[48]) {
                onResult(new ResultEvent(rootItem));
                return;
            }
            if (foli == Menus.menuItems[64]) {
                Widget mitem;
                if ((mitem = getSelectedItem()) != null && mitem.isPressed()) {
                    mitem.setDirty(!mitem.isDirty());
                    setMode(2);
                    return;
                }
            } else {
                if (foli == Menus.menuItems[65]) {
                    Enumeration menus = getItems();
                    while (menus.hasMoreElements()) {
                        Widget mitem;
                        if ((mitem = (ListItem) menus.nextElement()) != null && mitem.isPressed()) {
                            mitem.setDirty(true);
                        }
                    }
                    setMode(2);
                    return;
                }
                if (foli == Menus.menuItems[66]) {
                    Enumeration menus = getItems();
                    while (menus.hasMoreElements()) {
                        Widget mitem;
                        if ((mitem = (ListItem) menus.nextElement()) != null && mitem.isPressed()) {
                            mitem.setDirty(!mitem.isDirty());
                        }
                    }
                    setMode(2);
                    return;
                }
                if (foli == Menus.menuItems[95]) {
                    if (getParent() instanceof MainWindow) {
                        showDialog("GL", Strings.text[112], new String[] { Strings.text[190] }, 0);
                        LibraryScanThread scanner;
                        (scanner = new LibraryScanThread(this)).start();
                        return;
                    }
                } else {
                    if (foli == Menus.menuItems[53]) {
                        queueDownloads(false);
                        return;
                    }
                    if (foli == Menus.menuItems[54]) {
                        queueDownloads(true);
                        return;
                    }
                    if (foli == Menus.menuItems[49]) {
                        // 重命名
                        TextBox renameBox;
                        (renameBox = new TextBox(Strings.text[69], null, 128, TextField.ANY))
                                .addCommand(new Command(Strings.text[1], Command.OK, 0));
                        renameBox.addCommand(new Command(Strings.text[3], Command.CANCEL, 3));
                        String currentName;
                        if ((currentName = getSelectedItem().getText()) != null && currentName.endsWith("/"))
                        {
                            currentName = currentName.substring(0, currentName.length() - 1);
                        }
                        renameBox.setString(currentName);
                        renameBox.setCommandListener(this);
                        AppCanvas.getInstance().show(renameBox);
                        return;
                    }
                    if (foli == Menus.menuItems[56]) {
                        // 编辑歌曲信息
                        editingTrack = playlist.get(getSelectedIndex() - 1);
                        if (!editingTrack.loaded) {
                            TagReader.readTags(editingTrack, Config.metaFlags, false);
                        }
                        Form form = new Form(Strings.text[76]);
                        String url = editingTrack.tags[1].toLowerCase();
                        TextField ti;
                        (ti = new TextField(Strings.text[81], editingTrack.tags[2], 255, TextField.ANY))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(ti);
                        TextField artist;
                        (artist = new TextField(Strings.text[66], editingTrack.tags[3], 255, TextField.ANY))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(artist);
                        TextField album;
                        (album = new TextField(Strings.text[65], editingTrack.tags[4], 255, TextField.ANY))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(album);

                        TextField genre;
                        (genre = new TextField(Strings.text[67], editingTrack.tags[5], 255, TextField.ANY))
                                .setDefaultCommand(new Command(Strings.text[171], Command.HELP, 0));
                        genre.setItemCommandListener(this);
                        editForm = form;
                        genre.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(genre);

                        if (url.endsWith(".mp3") || url.endsWith(".wma"))
                        {
                            StringItem si;
                            (si = new StringItem(Strings.text[197], String.valueOf(editingTrack.channels)))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(si);

                            // A negative sample rate means it is unknown; 44100 is shown as the
                            // default.
                            if (editingTrack.sampleRate < 0) {
                                editingTrack.sampleRate = 44100;
                            }
                            StringItem rate;
                            (rate = new StringItem(Strings.text[198], String.valueOf(editingTrack.sampleRate)))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(rate);

                            StringItem bitrate;
                            (bitrate = new StringItem(Strings.text[199], TagReader.bitrateLabels[editingTrack.bitrate]))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(bitrate);
                        }
                        form.addCommand(new Command(Strings.text[1], Command.OK, 0));

                        StringItem si;
                        (si = new StringItem(Strings.text[83] + ":", editingTrack.tags[1]))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(si);

                        String path;
                        int pos;
                        if ((pos = (path = editingTrack.tags[0]).lastIndexOf('/') + 1) > 8) {
                            StringItem folder;
                            (folder = new StringItem(Strings.text[64], toSafePath(path.substring(8, pos))))
                                    .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                            form.append(folder);
                        }

                        StringItem length;
                        (length = new StringItem(Strings.text[118], TextUtil.formatMinutesSeconds(editingTrack.duration)))
                                .setLayout(Item.LAYOUT_NEWLINE_AFTER);
                        form.append(length);

                        form.addCommand(new Command(Strings.text[3], Command.CANCEL, 0));
                        form.setCommandListener(this);
                        AppCanvas.getInstance().show(form);
                        return;
                    }
                    if (foli == Menus.menuItems[55]) {
                        showFavouritePicker();
                        return;
                    }
                    if (foli == Menus.menuItems[67]) {
                        setMode(0);
                        return;
                    }
                    if (foli != Menus.menuItems[100] && foli != Menus.menuItems[101]) {
                        if (foli == Menus.menuItems[99]) {
                            deleteSelected();
                            return;
                        }
                        if (foli == Menus.menuItems[58] || foli == Menus.menuItems[86]) {
                            MenuItem menu = (MenuItem) foli;
                            int type;
                            if (menu == Menus.menuItems[58]) {
                                type = 0;
                            }
                            else if (menu == Menus.menuItems[86])
                            {
                                type = 1;
                            }
                            else {
                                type = -1;
                            }
                            if (getParent() instanceof MainWindow) {
                                showDialog("D", Strings.text[112], new String[] { Strings.text[191] }, 2);
                                RemoveTracksThread remover;
                                (remover = new RemoveTracksThread(this, type)).start();
                            }
                            return;
                        }
                        if (foli == Menus.menuItems[59]) {
                            // 上移当前条目
                            int index;
                            // index-- passes the old index to moveItem and then holds index - 1;
                            // the playlist swap uses list positions minus one, so list rows
                            // (index, index+1) map to playlist (index-1, index).
                            if ((index = getSelectedIndex()) > 1 && moveItem(index--, index)
                                    && playlist.swap(index, index - 1)) {
                                playlist.setDirty(true);
                                setSelectedIndex(index);
                                repaint();
                                return;
                            }
                        } else if (foli == Menus.menuItems[60]) {
                            // 下移当前条目
                            int index;
                            // Row 0 is rootItem, so moving down needs index > 0; playlist indices
                            // are again the list indices minus one.
                            if ((index = getSelectedIndex()) > 0 && moveItem(index, index + 1)
                                    && playlist.swap(index - 1, index)) {
                                playlist.setDirty(true);
                                setSelectedIndex(index + 1);
                                repaint();
                                return;
                            }
                        } else {
                            if (foli == Menus.menuItems[52]) {
                                showSearchBox();
                                return;
                            }
                            // 排序菜单
                            if ((Menu) foli.getParent() == Menus.menuItems[50].getOwner()) {
                                if (foli == Menus.menuItems[63]) {
                                    playlist.setSortMode(1);
                                } else if (foli == Menus.menuItems[62]) {
                                    playlist.setSortMode(3);
                                } else if (foli == Menus.menuItems[61]) {
                                    playlist.setSortMode(2);
                                } else {
                                    playlist.setSortMode(255);
                                }

                                // The selected track is looked up before sorting so the cursor can
                                // follow it to its new position; +1 restores the rootItem offset.
                                Track current = playlist.get(getSelectedIndex() - 1);
                                playlist.sort();
                                int pos = playlist.indexOf(current);

                                clear();
                                appendItem(rootItem);
                                showPlaylist(playlist);

                                // pos 0 is excluded, so a track that sorts to the top does not get
                                // its selection restored.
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
                        if (currentUrl.startsWith("favourite:///")) {
                            deleteSelected();
                            return;
                        }
                        if (getParent() instanceof MainWindow) {
                            showDialog("DC", Strings.text[112],
                                    new String[] { Strings.text[200], Strings.text[201] + "?" }, 3);
                            return;
                        }
                    }
                }
            }
        }
        else if (e.getValue() instanceof Dialog) {
            Dialog dialog;
            // Result 1 is confirm and 2 is cancel; the dialog's description string chooses the
            // action.
            if ((dialog = (Dialog) e.getValue()).getResult() == 1) {
                if (dialog.getDescription() == "DC") {
                    // The same dialog is reused as the progress dialog while files are deleted.
                    dialog.setDescription("D");
                    dialog.setItems(new String[] { Strings.text[191] });
                    dialog.setMode(2);
                    DeleteFilesThread deleter;
                    (deleter = new DeleteFilesThread(this)).start();
                    return;
                }
                if (dialog.getDescription() == "DL") {
                    pendingDialog.setMode(2);
                    pendingDialog.setMessage(Strings.text[257]);
                    DownloadListThread downloader;
                    (downloader = new DownloadListThread(this)).start();
                    return;
                }
                if (dialog.getDescription() == "NET") {
                    ((MainWindow) getParent()).hidePopup(pendingDialog, Config.animate);
                    return;
                }
                if (dialog.getDescription() == "TIPFEES") {
                    smsTask.start();
                    if (smsTask.getTask() != null)
                    {
                        RecommendService.fetch("stats.example",
                                "yyc/stat/zlcount?isok=y&songid=" + smsTask.getTask().getSongId());
                    }
                    ((MainWindow) getParent()).hidePopup(pendingDialog, Config.animate);
                    return;
                }
                if (dialog.getDescription() == "SEARCHFAILED") {
                    ((MainWindow) getParent()).hidePopup(pendingDialog, Config.animate);
                    return;
                }
            } else if (dialog.getResult() == 2) {
                if (dialog.getDescription() == "TIPFEES" && smsTask != null && smsTask.getTask() != null)
                {
                    RecommendService.fetch("stats.example",
                            "yyc/stat/zlcount?isok=n&songid=" + smsTask.getTask().getSongId());
                }

                if (getParent() instanceof MainWindow) {
                    MainWindow parent;
                    (parent = (MainWindow) getParent()).hidePopup(pendingDialog, Config.animate);
                }
                pendingDialog = null;
                return;
            }
        }
        else if (e.getValue() instanceof ChoiceDialog) {
            ChoiceDialog dialog;
            if ((dialog = (ChoiceDialog) e.getValue()).getState() == 1) {
                int selectIndex = dialog.getChosenIndex();

                String artist = resultPages != null && resultPages.size() > 0
                        ? ((LinkItem) ((Page) resultPages.elementAt(0)).getTracks().elementAt(selectIndex)).getArtist()
                        : null;
                String url = null;
                if (resultPages != null && ((Page) resultPages.elementAt(0)).getTracks() != null)
                {
                    url = ((LinkItem) ((Page) resultPages.elementAt(0)).getTracks().elementAt(selectIndex)).getUrl();
                }

                if (artist != null)
                {
                    DownloadTask task = new DownloadTask(artist, null, trackTitle, channel, (byte) 0, url);
                    if (PlayerCore.getInstance().getDownloadQueue().addTask(task))
                    {
                        RecommendService.fetch("stats.example",
                                "yyc/stat/esdowncount?type=" + selectIndex + "&songid=" + task.getSongId());
                        // A stats request is sent only when the task is new.
                        PlayerCore.getInstance().showInfo("Task has been successfully added");
                    }
                    else
                    {
                        PlayerCore.getInstance().showInfo("Download the task already exists");
                    }
                }

                ((MainWindow) getParent()).hidePopup(pendingNetTask, Config.animate);
            }
            else {
                if (dialog.getState() != 2) {
                    return;
                }
                if (getParent() instanceof MainWindow) {
                    MainWindow parent;
                    (parent = (MainWindow) getParent()).hidePopup(pendingNetTask, Config.animate);
                }
            }
            pendingNetTask = null;
        }
    }

    private void showKeywordPicker() {
        if (searchKeywords != null && searchKeywords.size() > 0) {
            String[] keywords = new String[searchKeywords.size()];

            for (int i = 0; i < searchKeywords.size(); i++) {
                keywords[i] = ((SearchOption) searchKeywords.elementAt(i)).getLabel();
            }

            Form searchInput;
            (searchInput = new Form("Please enter a keyword")).append(new TextField(null, null, 160, TextField.ANY));
            searchInput.append(new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, keywords, null));

            searchInput.addCommand(new Command(Strings.text[1], Command.OK, 0));
            searchInput.addCommand(new Command(Strings.text[3], Command.CANCEL, 3));
            searchInput.setCommandListener(this);

            AppCanvas.getInstance().show(searchInput);
        }
    }

    public final void showSearchBox() {
        TextBox text = new TextBox(Strings.text[72], null, 128, TextField.ANY);
        if (searchText != null) {
            text.setString(searchText);
        }
        text.addCommand(new Command(Strings.text[1], Command.OK, 0));
        text.addCommand(new Command(Strings.text[156], Command.SCREEN, 1));
        text.addCommand(new Command(Strings.text[155], Command.SCREEN, 2));
        text.addCommand(new Command(Strings.text[3], Command.CANCEL, 3));
        text.setCommandListener(this);
        AppCanvas.getInstance().show(text);
    }

    private void queueDownloads(boolean all) {
        String[] tracks = null;
        if (getMode() == 2) {
            Enumeration menus = getItems();
            Vector items = new Vector();
            while (menus.hasMoreElements()) {
                Widget mitem;
                if ((mitem = (ListItem) menus.nextElement()) != null && mitem.isPressed()
                        && mitem.isDirty()) {
                    items.addElement(currentUrl + mitem.getText());
                }
            }
            tracks = new String[items.size()];
            items.copyInto(tracks);
            setMode(0);
        } else {
            Widget mitem;
            if ((mitem = getSelectedItem()) != null) {
                tracks = new String[] { currentUrl + mitem.getText() };
            }
        }

        PlayerCore.getInstance().enqueueUrls(tracks, all);
    }

    private static void importFolder(Playlist dest, String path) {
        if (dest != null && path != null) {
            PlaylistStore fileUtil;
            (fileUtil = new PlaylistStore()).addFolder(dest, path);
        }
    }

    private void deleteSelected() {
        boolean dirty = false;
        Playlist currentList = PlayerCore.getInstance().getCurrentPlaylist();

        if (currentUrl.startsWith("playlist:///"))
        {
            if (getMode() == 2) {
                // Loop starts at 1 to skip rootItem; after a removal the list shifts left, so --i
                // both maps to the playlist index and re-examines the slot that just moved into
                // position i.
                for (int i = 1; i < getItemCount(); i++) {
                    Widget mitem;
                    if ((mitem = getItem(i)) != null && mitem.isPressed() && mitem.isDirty() && removeItemAt(i)) {
                        // i was already decremented for the playlist offset, and the loop's ++i
                        // brings it back to the same list slot, which now holds the next item.
                        playlist.remove(--i);
                        // dirty is set once any row is removed, so the list is saved below.
                        dirty = true;
                    }
                }
            }
            else
            {
                Widget mitem;
                if ((mitem = getSelectedItem()) != null && mitem.isPressed()) {
                    int index = getSelectedIndex();
                    if (removeItemAt(index)) {
                        playlist.remove(index - 1);
                        dirty = true;
                    }
                }
            }
        }
        else if (currentUrl.startsWith("favourite:///")) {
            String url;
            if ((url = currentUrl.substring(currentUrl.lastIndexOf('/', currentUrl.length() - 2) + 1)).startsWith("|"))
            {
                if (getMode() == 2)
                {
                    for (int i = 1; i < getItemCount(); i++)
                    {
                        Widget mitem;
                        if ((mitem = getItem(i)) != null && mitem.isPressed() && mitem.isDirty() && removeItemAt(i)) {
                            playlist.remove(--i);
                            dirty = true;
                        }
                    }
                }
                else
                {
                    Widget mitem;
                    if ((mitem = getSelectedItem()) != null && mitem.isPressed()) {
                        int index = getSelectedIndex();
                        if (removeItemAt(index)) {
                            playlist.remove(index - 1);
                            dirty = true;
                        }
                    }
                }
            }
            else {
                new PlaylistStore();
                if (getMode() == 2)
                {
                    for (int i = 1; i < getItemCount(); i++)
                    {
                        Widget mitem;
                        if ((mitem = getItem(i)) != null && mitem.isPressed() && mitem.isDirty() && removeItemAt(i)) {
                            // 删除收藏文件
                            String fileName;
                            if (!(fileName = mitem.getText()).endsWith("/"))
                            {
                                fileName = fileName + ".m3u";
                            }
                            PlaylistStore.delete(Config.rootPath + "favorite/" + fileName);
                            i--;
                        }
                    }
                }
                else
                {
                    ListItem mitem;
                    if ((mitem = getSelectedItem()) != null && mitem.isPressed() && removeItem(mitem)) {
                        String fileName;
                        if (!(fileName = mitem.getText()).endsWith("/"))
                        {
                            fileName = fileName + ".m3u";
                        }
                        PlaylistStore.delete(Config.rootPath + "favorite/" + fileName);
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
                    Widget mitem;
                    if ((mitem = getItem(i)) != null && mitem.isPressed() && mitem.isDirty() && removeItemAt(i)) {
                        // Pre-decrement turns the list index into the playlist index and also
                        // keeps the loop on the shifted slot after removal.
                        if (currentList.removeTrack(playlist.get(--i))) {
                            currentList.setDirty(true);
                        }

                        // When browsing the library's own list, removeTrack has already taken the
                        // track out, so removing again would drop a second entry; the cached
                        // grouping properties are cleared instead so they get rebuilt.
                        if (playlist != currentList) {
                            playlist.remove(i);
                        }
                        else {
                            setProperties((Hashtable) null);
                        }

                        dirty = true;
                    }
                }
            }
            else
            {
                Widget mitem;
                if ((mitem = getSelectedItem()) != null && mitem.isPressed())
                {
                    int index = getSelectedIndex();
                    if (removeItemAt(index))
                    {
                        if (currentList.removeTrack(playlist.get(--index))) {
                            currentList.setDirty(true);
                        }

                        if (playlist != currentList) {
                            playlist.remove(index);
                        }
                        else {
                            setProperties((Hashtable) null);
                        }

                        dirty = true;
                    }
                }
            }
        }
        else {
            if (currentUrl.startsWith("file:///")) {
                if (getParent() instanceof MainWindow) {
                    showDialog("DC", Strings.text[112],
                            new String[] { Strings.text[200], Strings.text[201] + "?" }, 3);
                }
                return;
            }
            if (currentUrl.startsWith("recenet:///"))
            {
                Playlist recentList = PlayerCore.getInstance().getRecentPlaylist();
                if (getMode() == 2) {
                    for (int i = 1; i < getItemCount(); i++)
                    {
                        ListItem mitem;
                        if ((mitem = getItem(i)) != null && mitem.isPressed() && mitem.isDirty())
                        {
                            // Recent list has no rootItem offset check beyond this; the bounds
                            // test keeps a stale selection from removing past the end.
                            if (--i >= 0 && i < recentList.size()) {
                                recentList.remove(i);
                            }
                            removeItem(mitem);
                            dirty = true;
                        }
                    }
                } else {
                    ListItem mitem;
                    if ((mitem = getSelectedItem()) != null && mitem.isPressed())
                    {
                        int index;
                        if ((index = getSelectedIndex() - 1) >= 0 && index < recentList.size()) {
                            recentList.remove(index);
                        }

                        removeItem(mitem);
                        dirty = true;
                    }
                }
            }
        }

        if (dirty && playlist != null) {
            playlist.setDirty(true);

            Playlist playing;
            if ((playing = PlayerCore.getInstance().getPlayingPlaylist()) != null
                    && playing.getPath().equals(playlist.getPath()))
            {
                // Editing the list that is playing resets the play mode to the default.
                PlayerCore.getInstance().setPlayMode(Config.defaultPlayMode);
            }

            PlaylistStore.saveList(playlist);
        }
        setMode(0);
        updateScrollBounds();
    }

    private void showRootMenu() {
        clear();

        playlist = null;
        setShowIndex(false);
        setWrapText(false);
        setProperties((Hashtable) null);

        for (int i = 0; i < rootItems.length; ++i) {
            rootItems[i].setIcon(icons[2]);
            appendItem(rootItems[i]);
        }
        showList((Menu) null);
        detachList(Menus.getMenu("ENTRYMUSICWINDOW"));
        setMode(0);
        updateScrollBounds();
    }

    public final void attachList(Menu list) {
        MainWindow container;
        if ((container = (MainWindow) findContainer()) != null) {
            container.setLeftMenu(list);
            container.getFocused().addListener((ResultListener) this);
        }
    }

    private void detachList(Menu list) {
        MainWindow container;
        if ((container = (MainWindow) findContainer()) != null) {
            container.setRightMenu(list);
            if (list != null && list.size() > 0) {
                list.addListener((ResultListener) this);
            }
        }
    }

    private void showList(Menu list) {
        MainWindow container;
        if ((container = (MainWindow) findContainer()) != null) {
            container.setOptionsMenu(list);
            if (list != null) {
                list.addListener((ResultListener) this);
            }
        }
    }

    private void openPlaylist() {
        resetList("playlist:///");

        PlayerCore app = PlayerCore.getInstance();
        playlist = app.getPlayingPlaylist();

        showPlaylist(playlist);

        setSelectedIndex(app.getPlayingIndex() + 1);
    }

    private void openFavourites() {
        resetList("favourite:///");
        loadFavoriteFiles(Config.rootPath + "favorite/");
        setWrapText(false);
        showList(Menus.getMenu("MLST"));
    }

    private void loadFavoriteFiles(String folder) {
        Enumeration files = null;
        try {
            FileConnection fc =
                    (FileConnection) Connector.open(folder, Connector.READ);
            files = fc.list();
            fc.close();
        } catch (Exception e) {
            Log.log(e.getMessage(), false);
        }

        if (files != null) {
            String suffix = ".m3u";

            while (files.hasMoreElements()) {
                String fileName;
                if ((fileName = (String) files.nextElement()).toLowerCase().endsWith(suffix)) {
                    appendItem(new ListItem(
                            "PI",
                            icons[7],
                            fileName.substring(0,
                                    fileName.lastIndexOf('.'))));
                    continue;
                }
                if (fileName.endsWith("/")) {
                    appendItem(new ListItem(null, icons[12], fileName));
                }
            }
        }
    }

    private void openFileRoots() {
        resetList("file:///");

        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            appendItem(new ListItem(null, icons[11], (String) roots.nextElement()));
        }

        showList(Menus.getMenu("FLST"));
    }

    private void addPage(Page page) {
        if (page != null) {
            // 逐条增加分页内的元素
            int i = 0;

            String desc = page.getName();
            Enumeration items = page.getTracks().elements();

            if (page.getTitle() != null) {
                LinkItem title = new LinkItem(page.getTitle());
                // 设置特定标题图标
                if (page.getIcon() != null) {
                    title.setLeadingImage(ImageLoader.getImage("resource:///musicwin/"
                             + page.getIcon(), false));
                }
                title.setPlaying(true);
                title.setFocusable(false);
                appendItem(title);
            }

            while (items.hasMoreElements()) {
                if ("musicinfo".equals(desc)) {
                    // For musicinfo pages, currentIndex holds the page count, and showNextPage
                    // uses it to place rows.
                    currentIndex = page.getCount();

                    LinkItem info;
                    if ((info = (LinkItem) items.nextElement()).getText() != null) {
                        int k;
                        if ((k = info.getText().indexOf("Title:")) != -1) {
                            trackTitle = info.getText().substring(k + "Title:".length());
                        } else {
                            int m;
                            if ((m = info.getText().indexOf("Artist:")) != -1) {
                                // An Artist line is appended to the title seen before it as
                                // "title-artist"; if no title came first this gives "null-artist".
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
                    LinkItem fl;
                    (fl = (LinkItem) items.nextElement()).setPlaying(false);
                    appendItem(fl);
                    continue;
                }
                // searchlist pages show 5 rows and reset currentIndex; freedownload pages show 3.
                // Config.pageSize is global, so this affects other paging too.
                if ("searchlist".equals(desc))
                {
                    currentIndex = 0;
                    Config.pageSize = 5;
                }
                else
                {
                    Config.pageSize = 3;
                }
                currentPage = page;
                LinkItem fl;
                (fl = (LinkItem) items.nextElement()).setPlaying(false);
                appendItem(fl);

                i++;
                // 如果有多页，显示第1页后提示下一页
                if (i >= Config.pageSize && pageCount > 1) {
                    appendItem(nextItem);
                    return;
                }
            }
        }
    }

    private void showNextPage(Page page, int position) {
        pageNo++;

        Vector tracks = page.getTracks();
        int i = 0;
        for (int k = pageNo * Config.pageSize; k < tracks.size(); k++)
        {
            LinkItem fl = (LinkItem) tracks.elementAt(k);

            removeItemAt(position);
            insertItem(fl, position);
            position++;

            i++;
            if (i >= Config.pageSize)
            {
                break;
            }
        }

        // 数据不够一页时移除多余条目
        if (i < Config.pageSize)
        {
            for (int k = Config.pageSize - i; k > 0; k--)
            {
                removeItemAt(position);
            }
        }

        removeItem(prevItem);
        removeItem(nextItem);

        if (pageNo > 0) {
            prevItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
            insertItem(prevItem, position);
        }

        // "Next" is shown only before the last page; on the last page the selection goes to the
        // row after the entries.
        if (pageNo < pageCount - 1) {
            nextItem.setFileName("    (" + (pageNo + 1) + " / " + pageCount + ")");
            insertItem(nextItem, position);
            setSelectedIndex(position);
        }

        if (pageNo >= pageCount - 1) {
            setSelectedIndex(position);
        }
    }

    private void openRecent() {
        resetList("recenet:///");
        playlist = PlayerCore.getInstance().getRecentPlaylist();
        showPlaylist(playlist);
    }

    private void openRecommend() {
        clear();

        if (searchItem == null) {
            searchItem = new SearchItem("search", null);
        }
        // 搜索条目添加图标
        searchItem.setLeadingImage(buttonIcons[4]);
        searchItem.setText(Strings.text[307]);
        appendItem(searchItem);

        currentUrl = "recomment:///";
        setShowIndex(false);

        // The first visit loads recommendations in a thread with animation turned off for the
        // dialog; later visits reuse RecommendService.current.
        if (RecommendService.current == null)
        {
            boolean animate = Config.animate;
            // Animation is turned off just for this dialog and then restored.
            Config.animate = false;
            showDialog("DL", Strings.text[112], new String[] { Strings.text[190] }, 0);
            Config.animate = animate;
            RecommendLoadThread loader;
            (loader = new RecommendLoadThread(this)).start();
        }
        else {
            applyRecommend(RecommendService.current);
        }

        setKeyRepeat(true);

        ListItem item;
        // pendingIndex must be a valid row after the list is rebuilt, or getItem returns null and
        // getKey throws.
        String key = (item = getItem(pendingIndex)).getKey();

        if (item instanceof LinkItem) {
            if (!key.equals("common") && !key.equals("nextpage") && !key.equals("prepage"))
            {
                attachList(Menus.getMenu("DOWNLOAD"));
            }
            else
            {
                attachList(Menus.getMenu("OPEN"));
            }
        }
        else if (item instanceof SearchItem) {
            attachList(Menus.getMenu("SEARCH"));
        }
        else if (key.equals("loadinfo"))
        {
            attachList(Menus.getMenu("DOWNLOAD"));
        }
        else
        {
            attachList(Menus.getMenu("OPEN"));
        }

        // 返回主界面
        detachList(Menus.getMenu("PLAYER"));
    }

    private boolean applyRecommend(RecommendData xml) {
        boolean hasEntry = false;
        setFlatMode(false);

        if (xml != null && xml.children != null)
        {
            lastResponse = xml;

            for (int i = 0; i < xml.children.length; i++)
            {
                String name = xml.children[i].type;
                ListItem item;

                if (xml.children[i].children != null)
                {
                    // Entries with children are folders ("PN"); leaves are "CN". Only non-loadinfo
                    // leaves count as playable entries and enable the OPEN menu.
                    item = new ListItem("PN", buttonIcons[0], xml.children[i].caption);

                    if ("search".equals(name))
                    {
                        item.setIcon((Image) null);

                        // Search options are collected once, from the first response that has
                        // them.
                        if (searchKeywords == null)
                        {
                            searchKeywords = new Vector();

                            if (xml.children[i].children != null)
                            {
                                int len = xml.children[i].children.length;
                                for (int k = 0; k < len; k++)
                                {
                                    searchKeywords.addElement(new SearchOption(
                                        xml.children[i].children[k].label,
                                        xml.children[i].children[k].url,
                                        xml.children[i].children[k].type));
                                }
                            }
                        }
                    }

                    item.setKey(name);
                }
                else if (name.equals("loadinfo"))
                {
                    (item = new ListItem("CN", buttonIcons[1], xml.children[i].label)).setKey(name);
                }
                else
                {
                    hasEntry = true;
                    (item = new ListItem("CN", buttonIcons[3], xml.children[i].label)).setKey(name);
                }

                appendItem(item);
            }

            if (hasEntry) {
                attachList(Menus.getMenu("OPEN"));
            }
            setKeyRepeat(true);

            return true;
        }

        return false;
    }

    private void resetList(String url) {
        clear();

        currentUrl = url;
        appendItem(rootItem);

        setShowIndex(false);
    }

    public final void setPendingUrl(String url) {
        if (url == null) {
            pendingUrl = "playlist:///";
            return;
        }
        pendingUrl = url;
    }

    public final Playlist findPlaylist(String name) {
        String source = name;
        Playlist found = null;
        if (name != null) {
            // The open list is matched ignoring case, but the library and recent lists need an
            // exact path match.
            if (playlist != null && name.equalsIgnoreCase(playlist.getPath())) {
                return playlist;
            }

            Playlist library = PlayerCore.getInstance().getCurrentPlaylist();
            if (name.equals(library.getPath()))
            {
                return library;
            }

            found = PlayerCore.getInstance().getRecentPlaylist();
            if (name.equals(found.getPath()))
            {
                return found;
            }

            if (name.startsWith("file:///")) {
                return new Playlist(name);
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
                        (found = (Playlist) element[1]).setName(source);
                    } catch (Exception e) {
                        Log.log(e.getMessage(), false);
                    }
                }
            }
            else if (name.startsWith("recenet:///"))
            {
                // Opening the recent list resets the saved index to 1.
                Config.lastIndex = 1;
                return PlayerCore.getInstance().getRecentPlaylist();
            }
        }

        return found;
    }

    public final void navigate(String p) {
        // 进入新层级时的动画
        if (Config.animate
            && getParent() != null
            && getParent() == AppCanvas.getInstance().getCurrent())
        {
            int sx = getAbsoluteX();
            int sy = getAbsoluteY();
            SlideTransition slide = new SlideTransition();
            Transition transition = slide;
            slide.setSource(this);
            transition.setStart(sx, sy);
            transition.setEnd(getParent().getX() + navDirection * getParent().getWidth(), sy);
        }

        if (currentUrl != null && !currentUrl.endsWith("://") && currentUrl != "") {
            itemList = new Menu(Strings.text[4]);
            detachList(itemList);

            if (currentUrl.endsWith("/")) {
                clear();
                appendItem(rootItem);
            }
            else {
                // The result of this call is discarded.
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
                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);
                    saveCurrentPlaylist(currentUrl);
                    Config.lastUrl = currentUrl;
                    Config.lastIndex = getSelectedIndex();
                }
            }
            else if (currentUrl.startsWith("favourite:///")) {
                if (currentUrl.endsWith("//")) {
                    openFavourites();
                    showList(Menus.getMenu("MLST"));
                }
                else if (currentUrl.endsWith("/")) {
                    int k = currentUrl.indexOf("|");
                    int j = currentUrl.indexOf("//") + 3;
                    // A '|' marks a chosen .m3u list: the folder text before it and the name after
                    // it (minus the trailing slash) rebuild the file path under favorite/.
                    if (k > 0) {
                        // 选中收藏列表时进入
                        String url = Config.rootPath + "favorite/"
                            + currentUrl.substring(j, k)
                            + currentUrl.substring(k + 1, currentUrl.length() - 1)
                            + ".m3u";
                        // An existing Playlist is reused only if it points at the same file,
                        // ignoring case; otherwise a new one is created from the file.
                        if (playlist == null || !url.equalsIgnoreCase(playlist.getPath())) {
                            playlist = new Playlist(url);
                        }
                        showPlaylist(playlist);
                    }
                    else {
                        loadFavoriteFiles(Config.rootPath + "favorite/"
                                + currentUrl.substring(j));

                        showList(Menus.getMenu("MLST"));
                    }
                }
                else {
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
                        && RecommendService.current.children != null)
                {
                    rootItem.setText(Strings.text[4]);
                    attachList(Menus.getMenu("DOWNLOAD"));

                    int pos = -1;
                    try {
                        // Segment is "|N/"; N is 1-based, so subtract 1 to index
                        // RecommendService.current.children. Any parse error leaves pos at -1 and
                        // nothing is applied.
                        pos = Integer.parseInt(currentUrl.substring(currentUrl.lastIndexOf('|') + 1, currentUrl.length() - 1)) - 1;
                    } catch (Exception ex) {
                    }
                    if (pos >= 0 && pos < RecommendService.current.children.length) {
                        applyRecommend(RecommendService.current.children[pos]);
                        setSelectedIndex(1);
                    }
                } else {
                    String previousUrl = currentUrl;
                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1);

                    int pos;
                    if (lastResponse != null
                            && lastResponse.children != null
                            && (pos = getSelectedIndex() - 1) >= 0
                            && pos < lastResponse.children.length)
                    {
                        String key = lastResponse.children[pos].type;
                        // The client version is URL-encoded and appended to every recommend URL
                        // before it is loaded or played.
                        String url = lastResponse.children[pos].url + "&ggv="
                                + TextUtil.urlEncode(Config.clientVersion);

                        if (key != null && "loadinfo".equals(key))
                        {
                            PlayerCore.getInstance().showTip("Loading ");
                            PlayerCore.getInstance().getLoadingIndicator().setLoading(true);
                            PlayerCore.getInstance().getLoadingIndicator().show();
                            attachList((Menu) null);
                            detachList(Menus.getMenu("LOADCANCLE"));
                            PlayerCore.getInstance().getScreenManager().pushPage(PlayerCore.getInstance());
                            loading = true;
                            PlayerCore.getInstance().getScreenManager().refresh();
                            LoadInfoThread booter;
                            (booter = new LoadInfoThread(this, url, previousUrl)).start();
                        }
                        else
                        {
                            PlayerCore.getInstance().playUrl(url);
                        }
                    }
                }
            }
        } else {
            currentUrl = "";
            showRootMenu();
            navDirection = 1;
        }

        updateScrollBounds();

        if (p != null) {
            int start;
            boolean unmatched;
            // p is either "|N/" (restore row N directly) or a name/description matched against the
            // rows below.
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
                    Widget menu;
                    if ((menu = (ListItem) menus.nextElement()).getDescription() == "PI") {
                        // "PI" rows hold a favourite list name; p is "|name/", so the wrapper
                        // characters are stripped before comparing.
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

    public final void onPointer2(int pos1, int pos2) {
        Playlist currentPlaylist =
            PlayerCore.getInstance().getPlayingPlaylist();

        if (pos1 >= 0 && playlist != null && currentPlaylist != null
                && playlist.getPath().equalsIgnoreCase(currentPlaylist.getPath())) {
            // pos1 is a playlist index; +1 converts it to the list row past rootItem.
            ++pos1;
            ListItem mitem;
            if ((mitem = getItem(pos1)) == null)
            {
                return;
            }
            // Rows are filled in lazily: showPlaylist marks them inactive, and the full
            // title/artist/duration is set the first time the row is touched here.
            if (!mitem.isActive())
            {
                Track track;
                if ((track = playlist.get(pos1 - 1)) == null)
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
                mitem.setText(toSafeName(field));

                String artist;
                if ((artist = track.tags[3]) == null
                        || artist.trim().length() == 0)
                {
                    artist = Strings.text[111];
                }
                mitem.setHint(artist);
                mitem.setSubtext(TextUtil.formatMinutesSeconds(track.duration));
                mitem.setActive(true);
            }

            // pos2 is the play mode; 0, 300 and 400 select the normal, pause and playing icons,
            // and 400 also remembers the row so resetPlayingIcon can restore it later.
            switch (pos2) {
            case 0:
                mitem.setIcon(icons[3]);
                break;
            case 300:
                mitem.setIcon(icons[9]);
                break;
            case 400:
                mitem.setIcon(icons[8]);
                playingItem = mitem;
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

    private void showPlaylist(Playlist list) {
        if (list != null) {
            setShowIndex(true);

            Enumeration tracks = list.elements();
            while (tracks.hasMoreElements()) {
                Track track;
                String field;
                if ((field = (track = (Track) tracks.nextElement()).tags[2]) == null
                        || field.trim().length() == 0) {
                    field = track.tags[1];
                }

                ListItem mitem = new ListItem(null, icons[3], toSafeName(field));
                if (track.duration > 0) {
                    mitem.setSubtext(TextUtil.formatMinutesSeconds(track.duration));
                }

                String artist;
                if ((artist = track.tags[3]) == null
                        || artist.trim().length() == 0) {
                    artist = Strings.text[111];
                }
                mitem.setHint(artist);

                appendItem(mitem);
                // setActive(false) after appendItem lets onPointer2 refresh this row's text later.
                mitem.setActive(false);
            }

            PlayerCore app = PlayerCore.getInstance();
            onPointer2(app.getPlayingIndex(), app.getPlayMode());

            if (app.getPlayingPlaylist() != null
                    && list.getPath().equalsIgnoreCase(app.getPlayingPlaylist().getPath()))
            {
                setSelectedIndex(app.getPlayingIndex() + 1);
            }

            setShowSecondary(true);
            setWrapText(true);

            showList(Menus.getMenu("MITM"));
        }
    }

    private void openLibrary() {
        resetList("library:///");
        ListItem subItem = new ListItem("TITLE/", icons[3], Strings.text[203]);
        Playlist currentPlayList;
        if ((currentPlayList = PlayerCore.getInstance().getCurrentPlaylist()) != null) {
            subItem.setSubtext(currentPlayList.size() + Strings.text[206]);
        }
        appendItem(subItem);

        ListItem[] subItems = {
                new ListItem("FOLDER/", icons[12], Strings.text[64]),
                new ListItem("ARTIST/", icons[4], Strings.text[66]),
                new ListItem("ALBUM/", icons[5], Strings.text[65]),
                new ListItem("GENRE/", icons[6], Strings.text[67]) };
        for (int i = 0; i < subItems.length; ++i) {
            String url = currentUrl + subItems[i].getDescription();
            Vector data;
            if ((data = (Vector) getProperty(url)) == null)
            {
                data = groupLibrary(i);
            }

            if (data != null)
            {
                subItems[i].setSubtext(data.size() + Strings.text[206]);
                putProperty(url, data);
            }
            else
            {
                subItems[i].setSubtext("0" + Strings.text[206]);
            }

            appendItem(subItems[i]);
        }

        setWrapText(true);
        setShowSecondary(false);

        showList(Menus.getMenu("MLIB"));
    }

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
                    // Cached group playlists are reused unless the URL has changed.
                    if (playlist == null || !playlist.getPath().equals(currentUrl))
                    {
                        int pos = currentUrl.length() - 2;
                        int parentPos = currentUrl.lastIndexOf('/', pos) + 1;

                        Vector folderList;
                        if ((folderList = (Vector) getProperty(currentUrl.substring(0, parentPos))) != null) {
                            // parentPos + 1 skips the '|', leaving "3"; the number is 1-based into
                            // the cached groups.
                            String url = currentUrl.substring(parentPos + 1, pos + 1);
                            try {
                                Object[] element =
                                    (Object[]) folderList.elementAt(Integer.parseInt(url) - 1);
                                Playlist group;
                                (group = (Playlist) element[1]).setName(currentUrl);
                                playlist = group;
                            } catch (Exception ex) {
                                for (int i = 0; i < folderList.size(); i++) {
                                    Object[] element = (Object[]) folderList.elementAt(i);
                                    if (url.equals((String) element[0]))
                                    {
                                        Playlist group;
                                        (group = (Playlist) element[1]).setName(currentUrl);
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

                playlist = null;

                Vector cache;
                if ((cache = (Vector) getProperty(currentUrl)) != null)
                {
                    // Writing the same vector back has no effect on the cache.
                    putProperty(currentUrl, cache);
                    setShowIndex(false);

                    for (int i = 0; i < cache.size(); i++)
                    {
                        Object[] element = (Object[]) cache.elementAt(i);

                        ListItem subItem = new ListItem("PN", icons[flag], (String) element[0]);

                        Playlist playList = (Playlist) element[1];
                        subItem.setSubtext(playList.size() + Strings.text[206]);
                        appendItem(subItem);
                    }
                }

                setShowSecondary(false);

                showList(Menus.getMenu("MLIB"));
                return;
            }
            PlayerCore app = PlayerCore.getInstance();
            playlist = app.getCurrentPlaylist();
            showPlaylist(playlist);
            if (playlist == app.getPlayingPlaylist()) {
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
        Playlist list = PlayerCore.getInstance().getCurrentPlaylist();
        int field;

        switch (flag) {
        case 0:
            {
                Enumeration tracks = list.elements();
                while (tracks.hasMoreElements())
                {
                    Track track;
                    // Folders are grouped by the path between the 8-character scheme prefix and
                    // the last '/', made safe with toSafePath.
                    String target = toSafePath((track = (Track) tracks.nextElement()).tags[0].substring(
                            8, track.tags[0].lastIndexOf('/') + 1));

                    int i;
                    for (i = 0; i < cache.size(); i++) {
                        Object[] element = (Object[]) cache.elementAt(i);
                        // Group matching ignores case, so folders or artists that differ only in
                        // case share one group; the first spelling seen becomes the label.
                        if (target.equalsIgnoreCase((String) element[0]))
                        {
                            ((Playlist) element[1]).add(track);
                            break;
                        }
                    }

                    if (i == cache.size()) {
                        Playlist newList;
                        (newList = new Playlist()).add(track);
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

        Enumeration tracks = list.elements();
        while (tracks.hasMoreElements())
        {
            Track track;
            // Empty or missing tags become Strings.text[111], so those tracks collect into one
            // shared group.
            String target = toSafePath((track = (Track) tracks.nextElement()).tags[field]);

            int i;
            for (i = 0; i < cache.size(); i++) {
                Object[] element = (Object[]) cache.elementAt(i);
                if (target.equalsIgnoreCase((String) element[0]))
                {
                    ((Playlist) element[1]).add(track);
                    break;
                }
            }

            if (i == cache.size()) {
                Playlist newList;
                (newList = new Playlist()).add(track);
                cache.addElement(new Object[] { target, newList });
            }
        }

        return cache;
    }

    private void saveCurrentPlaylist(String url) {
        PlayerCore app;
        Playlist listPlaying = (app = PlayerCore.getInstance()).getPlayingPlaylist();
        if (playlist == null) {
            playlist = new Playlist(url);
        }

        String id = playlist.getPath();
        // Playback switches to this list only when it differs from the one playing (paths compared
        // ignoring case); the index is reset first so the player does not resume from the old
        // position.
        if (listPlaying == null
                || !id.equalsIgnoreCase(listPlaying.getPath()))
        {
            // 切换播放列表
            playlist.setCurrentIndex(-1);
            app.setPlaylist(playlist);
            app.stopPlayback();
        }

        // The selected row minus rootItem becomes the play index.
        PlayerCore.getInstance().setPlayIndex(getSelectedIndex() - 1);
    }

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
                Log.log(e.getMessage(), false);
            }

            if (files != null) {
                while (files.hasMoreElements()) {
                    ListItem item;
                    if ((item = new ListItem((String) files.nextElement())).getText().endsWith("/"))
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
            showDialog("GL", Strings.text[112], new String[] { Strings.text[185] + "..." }, 0);
            FolderLoadThread fileLoader;
            (fileLoader = new FolderLoadThread(this)).start();
        }
    }

    private static String toSafePath(String s) {
        if (s != null && s.trim().length() != 0) {
            // '/' becomes '\' and '|' becomes '_' because '/' and '|' act as separators in the
            // navigation URLs built from these labels.
            return s.trim().replace('/', '\\').replace('|', '_');
        }
        return Strings.text[111];
    }

    private static String toSafeName(String s) {
        if (s != null && s.trim().length() != 0) {
            return s.trim().replace('/', '_').replace('|', '_');
        }
        return Strings.text[111];
    }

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

        return Strings.text[111];
    }

    public final String getCurrentUrl() {
        return currentUrl;
    }

    public final void loadUrl(String p) {
        currentUrl = p;
        navigate((String) null);
    }

    public final void setMode2(int mode2) {
        // Only the low byte is used as the font style; higher bits of Config.savedFlags carry
        // other state, which confirm checks with (>> 16 & 0xf) == 1.
        int target = mode2 & 0xff;
        // The high bits are dropped first so the comparison below only sees the font byte.
        this.mode2 &= 0xff;

        setFont(SkinLoader.createFont(target));

        if (this.mode2 != target) {
            this.mode2 = target;
            repaint();
        }
    }

    public final void repaint() {
        // Painting is skipped unless this screen's parent is the one on display.
        if (getParent() == AppCanvas.getInstance().getCurrent())
        {
            super.repaint();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d instanceof List) {
            List list;

            // Screen titles are compared by reference to Strings.text entries, so this only works
            // while the screens are built with those same string objects.
            if ((list = (List) d).getTitle() == Strings.text[67]) {
                // 选择流派
                if (editForm != null) {
                    if (c.getCommandType() != Command.CANCEL && editForm.get(3) instanceof TextField)
                    {
                        ((TextField) editForm.get(3)).setString("(" + list.getSelectedIndex() + ")"
                                + list.getString(list.getSelectedIndex()));
                    }

                    AppCanvas.getInstance().show(editForm);
                    return;
                }
            } else if (c.getCommandType() != Command.CANCEL) {
                // Row 0 of the favourite picker is the "new list" entry, which asks for a name;
                // other rows name an existing .m3u.
                if (list.isSelected(0)) {
                    TextBox text = new TextBox(list.getString(0), "", 128, TextField.ANY);

                    text.addCommand(new Command(Strings.text[1], Command.OK, 0));
                    text.addCommand(new Command(Strings.text[3], Command.CANCEL, 3));
                    text.setCommandListener(this);

                    AppCanvas.getInstance().show(text);
                    return;
                }
                addToFavourite(Config.rootPath + "favorite/"
                        + list.getString(list.getSelectedIndex()) + ".m3u");
            }
        } else if (d instanceof TextBox) {
            TextBox tb;

            if ((tb = (TextBox) d).getTitle() == Strings.text[72]) {
                if (c.getCommandType() != Command.CANCEL) {
                    searchText = tb.getString();
                    findItem(searchText, c.getPriority());
                }
            } else if (tb.getTitle() == Strings.text[307]) {
                if (c.getCommandType() != Command.CANCEL && searchItem != null) {
                    String keyword;
                    if ((keyword = tb.getString()) != null && !keyword.equals("")) {
                        searchKeyword = keyword;
                        if (searchItem != null) {
                            searchItem.setText(keyword);

                            PlayerCore.getInstance().showTip("Searching ");
                            PlayerCore.getInstance().getLoadingIndicator().setLoading(true);
                            PlayerCore.getInstance().getLoadingIndicator().show();
                            attachList((Menu) null);
                            detachList(Menus.getMenu("LOADCANCLE"));
                            PlayerCore.getInstance().getScreenManager().pushPage(PlayerCore.getInstance());
                            loading = true;

                            SearchThread sloop;
                            (sloop = new SearchThread(this)).start();
                        }
                    } else {
                        searchItem.setText(Strings.text[307]);
                    }
                }
            } else if (tb.getTitle() == Strings.text[69]) {
                if (c.getCommandType() != Command.CANCEL) {
                    String caption = tb.getString().trim();
                    boolean localModified = false;
                    String value = caption;
                    String filePath;

                    if (currentUrl.startsWith("favourite:///")) {
                        filePath = Config.rootPath + "favorite/" + getSelectedItem().getText() + ".m3u";
                        // Favourite rows show names without ".m3u", so the extension is added back
                        // to both the old and the new file name.
                        caption = caption + ".m3u";
                    }
                    else {
                        filePath = currentUrl + getSelectedItem().getText();
                        localModified = true;
                    }

                    new PlaylistStore();
                    if (PlaylistStore.renameFile(filePath, caption)) {
                        if (localModified) {
                            // A library file renamed on disk has its library entry updated as
                            // well, so its paths stay valid.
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
                        showDialog(null, Strings.text[113], new String[] { Strings.text[202] }, 2);
                    }
                }
            } else if (c.getCommandType() == Command.OK)
            {
                addToFavourite(Config.rootPath + "favorite/"
                            + sanitizeFileName(tb.getString())
                            + ".m3u");
            }
        } else if (d instanceof Form) {
            Form form;

            if ((form = (Form) d).getTitle() != null
                    && form.getTitle().equals("Please enter a keyword")) {
                String keyword;
                if (c.getCommandType() == Command.OK
                        && (keyword = ((TextField) form.get(0)).getString()) != null
                        && !keyword.equals(""))
                {
                    ChoiceGroup cg = (ChoiceGroup) form.get(1);
                    SearchOption option = (SearchOption) searchKeywords.elementAt(cg.getSelectedIndex());
                    PlayerCore.getInstance().playUrl(option.getValue() + TextUtil.encodeUrlComponent(keyword));
                }
            } else if (editingTrack != null) {
                if (c.getCommandType() == Command.OK)
                {
                    String title = ((TextField) form.get(0)).getString();
                    String artist = ((TextField) form.get(1)).getString();
                    String album = ((TextField) form.get(2)).getString();
                    String genre = ((TextField) form.get(3)).getString();

                    String t0 = editingTrack.tags[2];
                    String a0 = editingTrack.tags[3];
                    String l0 = editingTrack.tags[4];
                    String g0 = editingTrack.tags[5];

                    title = title == null ? "" : title.trim();
                    artist = artist == null ? "" : artist.trim();
                    album = album == null ? "" : album.trim();
                    genre = genre == null ? "" : genre.trim();

                    t0 = t0 == null ? "" : t0.trim();
                    a0 = a0 == null ? "" : a0.trim();
                    l0 = l0 == null ? "" : l0.trim();
                    g0 = g0 == null ? "" : g0.trim();

                    if (!title.equals(t0) || !artist.equals(a0)
                            || !album.equals(l0) || !genre.equals(g0))
                    {
                        editingTrack.tags[2] = title;
                        editingTrack.tags[3] = artist;
                        editingTrack.tags[4] = album;
                        editingTrack.tags[5] = genre;

                        String url;
                        if ((url = editingTrack.tags[1].toLowerCase()).endsWith(".mp3")
                                || url.endsWith(".aac") || url.endsWith(".wma"))
                        {
                            if (editingTrack == PlayerCore.getInstance().getCurrentItem())
                            {
                                PlayerCore.getInstance().stopPlayback();
                            }
                            // 在线程中写入标签
                            Thread writer = new TagWriteThread(this, url);
                            TagProgressThread sloop;
                            (sloop = new TagProgressThread(this)).start();
                            writer.start();
                            return;
                        }

                        // Other formats keep their changes only in memory; tags[9] is marked
                        // "USER" for them.
                        editingTrack.tags[9] = "USER";
                        finishTrackEdit();
                    }
                } else {
                    c.getCommandType();
                }
            }
        }
        else if (d instanceof Alert && ((Alert) d).getType() == AlertType.INFO) {
            AppCanvas.getInstance().show(d);
            return;
        }
        // Every path that does not return early comes here, clears the edit form and closes the
        // top screen.
        editForm = null;
        AppCanvas.getInstance().popScreen();
    }

    private void finishTrackEdit() {
        int j;
        ListItem item;
        // playlist index j maps to list row j + 1 because of rootItem.
        if ((j = playlist.indexOf(editingTrack)) >= 0 &&
                (item = getItem(j + 1)) != null) {
            item.setActive(false);
            if (editingTrack == PlayerCore.getInstance().getCurrentItem()) {
                onPointer2(j, PlayerCore.getInstance().getPlayMode());
            } else {
                onPointer2(j, 0);
            }
            item.setActive(false);
            playlist.setDirty(true);
        }
        // loaded is cleared so the tags are read again the next time the track is edited.
        editingTrack.loaded = false;
        editingTrack = null;
    }

    private static boolean renameInLibrary(String from, String newPath) {
        Playlist playlist;
        if (from != null && (playlist = PlayerCore.getInstance().getCurrentPlaylist()) != null)
        {
            // A null newPath goes to replacePath with null, which removeFromLibrary uses for
            // deletions.
            if (newPath == null)
            {
                playlist.replacePath(from, newPath);
                return true;
            }
            Track track;
            int index;
            if ((track = playlist.findByPath(from)) != null && (index = newPath.lastIndexOf('/') + 1) > 0)
            {
                track.tags[1] = newPath.substring(index);
                track.tags[0] = newPath;
                playlist.replacePath(from, newPath);
                return true;
            }
        }

        return false;
    }

    private String[] getSmsFees() {
        // The text has the form "smsfee(a,b,...)": the wrapper is stripped once and the
        // comma-separated parts are cached. smsFeeText must be set before the first call, or this
        // throws.
        if (smsFeeParts == null && smsFeeText.startsWith("smsfee(") && smsFeeText.endsWith(")"))
        {
            smsFeeText = smsFeeText.substring(smsFeeText.indexOf("(") + 1, smsFeeText.length() - 1);
            smsFeeParts = TextUtil.split(smsFeeText, ",");
        }
        return smsFeeParts;
    }

    /**
     * Shows the popup dialog, reusing the one already on screen.
     */
    private void showDialog(String title, String message, String[] args, int style) {
        if (pendingDialog != null && pendingDialog.isShown()) {
            pendingDialog.setDescription(title);
            pendingDialog.setText(message);
            pendingDialog.setItems(args);
            pendingDialog.setMode(style);
            pendingDialog.repaint();
        }
        else {
            pendingDialog = new Dialog(title, message, args, style);
            pendingDialog.setAutoDismiss(false);
            pendingDialog.addListener((ResultListener) this);
            MainWindow parent;
            if ((parent = (MainWindow) getParent()) != null)
            {
                parent.showPopup(pendingDialog, Config.animate);
            }
        }

        // feeCode holds the dialog timeout and is used as the wrap width for the fee text.
        feeCode = pendingDialog.getTimeout();
    }

    private void addToFavourite(String dest) {
        Playlist targetList;
        if ((targetList = PlayerCore.getInstance().getPlayingPlaylist()) == null
                || targetList.getPath() == null || !targetList.getPath().equals(dest)) {
            targetList = new Playlist(dest);
        }

        if (playlist != null) {
            int i = 0;
            if (getMode() == 2) {
                Enumeration menus = getItems();
                while (menus.hasMoreElements()) {
                    Widget mitem;
                    if ((mitem = (ListItem) menus.nextElement()) != null
                            && mitem.isPressed() && mitem.isDirty()) {
                        // i counts rows including rootItem, so i - 1 is the playlist index.
                        targetList.add(playlist.get(i - 1));
                    }
                    i++;
                }

                setMode(0);
            } else {
                int index;
                if ((index = getSelectedIndex() - 1) >= 0) {
                    targetList.add(playlist.get(index));
                }
            }
        } else if (getMode() == 2)
        {
            Enumeration menus = getItems();
            while (menus.hasMoreElements())
            {
                Widget mitem;
                String url;
                int dot;
                if ((mitem = (ListItem) menus.nextElement()) != null
                        && mitem.isPressed()
                        && mitem.isDirty()
                        && (dot = (url = mitem.getText()).lastIndexOf('.')) > 0)
                {
                    // Extensions are tested as ".ext|" inside the Config lists, so ".mp" cannot
                    // match ".mp3|". indexOf > 0 requires the match not to start at position 0.
                    String ext = (url.substring(dot) + '|').toLowerCase();

                    // A file is added only if it is a known audio type and not in the excluded
                    // list.
                    if (Config.audioExts.indexOf(ext) > 0 &&
                        Config.excludedExts.indexOf(ext) < 0)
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
            Widget mitem;
            String url;
            int dot;
            if ((mitem = getSelectedItem()) != null && (dot = (url = mitem.getText()).lastIndexOf('.')) > 0) {
                String ext = (url.substring(dot) + '|').toLowerCase();

                if (Config.audioExts.indexOf(ext) > 0 && Config.excludedExts.indexOf(ext) < 0)
                {
                    Track track;
                    (track = new Track()).tags[1] = url;
                    track.tags[0] = currentUrl + url;
                    targetList.add(track);
                }
            }
        }
        targetList.setDirty(true);
        PlaylistStore.saveList(targetList);
    }

    private void findItem(String key, int priority) {
        if (key != null) {
            String trimmed;
            if ((trimmed = key.trim()).length() == 0) {
                return;
            }

            String lower = trimmed.toLowerCase();

            int pos = 0;
            boolean backward = false;
            // A negative priority searches from the top; 0 or 1 searches forward from the
            // selection; above 1 searches backward.
            if (priority >= 0) {
                pos = getSelectedIndex();
                if (priority > 1) {
                    backward = true;
                }
            }

            if (backward) {
                int index = pos - 1;
                while (index != pos) {
                    ListItem item;
                    if ((item = getItem(index)) == null) {
                        return;
                    }
                    if (item.getText() != null
                            && item.getText().toLowerCase().indexOf(lower) >= 0) {
                        setSelectedIndex(index);
                        return;
                    }
                    // Going backward wraps from row 1 to the last row, skipping rootItem at row 0,
                    // and stops after it comes back to the start.
                    if (--index <= 0) {
                        index = getItemCount() - 1;
                    }
                }
                return;
            }

            ListItem item;
            // Going forward wraps with modulo and stops on reaching the start row or on a null
            // item.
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

    public final void onSelectionChanged(int previous, int current) {
        // Row 0 is rootItem: no item commands apply to it.
        if (current == 0) {
            Menus.menuItems[59].setEnabled(false);
            Menus.menuItems[56].setEnabled(false);
            Menus.menuItems[57].setEnabled(false);
            Menus.menuItems[58].setEnabled(false);
            Menus.menuItems[55].setEnabled(false);
            Menus.menuItems[64].setEnabled(false);
            Menus.menuItems[49].setEnabled(false);
            Menus.menuItems[53].setEnabled(false);
            Menus.menuItems[54].setEnabled(false);
            Menus.menuItems[60].setEnabled(false);
            Menus.menuItems[101].setEnabled(false);
            Menus.menuItems[95].setEnabled(false);
            return;
        }
        if (previous != current) {
            // Leaving row 0 turns the item commands back on; move up (59) and move down (60) stay
            // off at the first and last rows.
            if (previous == 0) {
                Menus.menuItems[56].setEnabled(true);
                Menus.menuItems[57].setEnabled(true);
                Menus.menuItems[55].setEnabled(true);
                Menus.menuItems[58].setEnabled(true);
                Menus.menuItems[64].setEnabled(true);
                Menus.menuItems[49].setEnabled(true);
                Menus.menuItems[53].setEnabled(true);
                Menus.menuItems[54].setEnabled(true);
                Menus.menuItems[60].setEnabled(true);
                Menus.menuItems[101].setEnabled(true);
                Menus.menuItems[95].setEnabled(true);
            } else if (previous == 1) {
                Menus.menuItems[59].setEnabled(true);
            } else if (previous == getItemCount() - 1) {
                Menus.menuItems[60].setEnabled(true);
            }
            if (current == 1) {
                Menus.menuItems[59].setEnabled(false);
            }
            if (current == getItemCount() - 1) {
                Menus.menuItems[60].setEnabled(false);
            }
        }
    }

    public final void commandAction(Command command, Item item) {
        List list;
        (list = new List(Strings.text[67], List.IMPLICIT)).addCommand(new Command(Strings.text[1], Command.OK, 0));
        list.addCommand(new Command(Strings.text[3], Command.CANCEL, 1));

        for (int i = 0; i < TagReader.genres.length; i++) {
            list.append(TagReader.genres[i], null);
        }

        list.setCommandListener(this);
        AppCanvas.getInstance().show(list);
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        // -8 is handled as a delete key.
        if (keyCode == -8)
        {
            deleteSelected();
        }

        // 刷新左软键菜单
        String desc;
        ListItem item;
        if ((desc = getDescription()) != null
            && desc.equals("TTRecommment")
            && (item = getSelectedItem()) != null)
        {
            if (item instanceof LinkItem) {
                String key;
                if (!(key = ((LinkItem) item).getKey()).equals("common")
                        && !key.equals("nextpage")
                        && !key.equals("prepage"))
                {
                    attachList(Menus.getMenu("DOWNLOAD"));
                }
                else
                {
                    attachList(Menus.getMenu("OPEN"));
                }
            }
            else if (item instanceof SearchItem) {
                attachList(Menus.getMenu("SEARCH"));
            }
            else if (item instanceof ListItem) {
                String key;
                if ((key = item.getKey()).equals("loadinfo"))
                {
                    attachList(Menus.getMenu("DOWNLOAD"));
                }
                else
                {
                    attachList(Menus.getMenu("OPEN"));
                }
            }

            PlayerCore.getInstance().getScreenManager().refresh();
        }
    }

    public final void handlePress(int pos1, int pos2) {
        // 加载过程中忽略输入
        if (!loading) {
            super.handlePress(pos1, pos2);
        }
    }

    public final void handleRelease(int pos1, int pos2) {
        if (!loading) {
            super.handleRelease(pos1, pos2);

            // 刷新左软键菜单
            String desc = getDescription();
            boolean recom = false;
            // A command at slot 0 must be present before the download menu is attached on pointer
            // release.
            if (findContainer() != null && findContainer().getFocused().getCommandAt(0) != null) {
                recom = true;
            }
            ListItem item;
            if (desc != null
                && desc.equals("TTRecommment")
                && (item = getSelectedItem()) != null)
            {
                if (item instanceof LinkItem) {
                    String key;
                    if (!(key = ((LinkItem) item).getKey()).equals("common")
                            && !key.equals("nextpage")
                            && !key.equals("prepage"))
                    {
                        if (recom) {
                            attachList(Menus.getMenu("DOWNLOAD"));
                        }
                    }
                    else
                    {
                        attachList(Menus.getMenu("OPEN"));
                    }
                }
                else if (item instanceof SearchItem) {
                    attachList(Menus.getMenu("SEARCH"));
                }
                else if (item instanceof ListItem) {
                    String key;
                    if ((key = item.getKey()).equals("loadinfo")) {
                        if (recom) {
                            attachList(Menus.getMenu("DOWNLOAD"));
                        }
                    }
                    else
                    {
                        attachList(Menus.getMenu("OPEN"));
                    }
                }

                PlayerCore.getInstance().getScreenManager().refresh();
            }
        }
    }

    private void showFavouritePicker() {
        List list;
        (list = new List(Strings.text[163], List.IMPLICIT)).append(Strings.text[63], null);
        Enumeration files = null;
        try {
            FileConnection fc = (FileConnection) Connector.open(Config.rootPath + "favorite/", Connector.READ);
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

        list.addCommand(new Command(Strings.text[1], Command.OK, 0));
        list.addCommand(new Command(Strings.text[3], Command.CANCEL, 3));
        list.setCommandListener(this);
        AppCanvas.getInstance().show(list);
    }

    public final Menu getItemList() {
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

    static void setLoadThread(PlaylistScreen screen, WorkerThread thread) {
        screen.loadThread = thread;
    }

    static WorkerThread loadThreadOf(PlaylistScreen screen) {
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
        String removed = null;
        if (pages != null && pages.size() > 0) {
            Vector tracks;
            (tracks = ((Page) pages.elementAt(0)).getTracks()).lastElement();
            // Removing while moving forward shifts the next element into i, so an irregular item
            // right after another one is skipped.
            for (int i = 0; i < tracks.size(); i++) {
                LinkItem item = (LinkItem) tracks.elementAt(i);
                if (!item.isRegular()) {
                    removed = item.getText();
                    tracks.removeElement(item);
                }
            }
            screen.pageTitles = new String[tracks.size()];
            for (int i = 0; i < tracks.size(); i++) {
                LinkItem item = (LinkItem) tracks.elementAt(i);
                screen.pageTitles[i] = item.getText();
            }
            return removed;
        }
        return removed;
    }

    static Menu itemListOf(PlaylistScreen screen) {
        return screen.itemList;
    }

    static void detachListFor(PlaylistScreen screen, Menu list) {
        screen.detachList(list);
    }

    static void clearLoading(PlaylistScreen screen, boolean unused) {
        screen.loading = false;
    }

    static String referrerOf(PlaylistScreen screen) {
        return screen.referrer;
    }

    static String[] pageTitlesOf(PlaylistScreen screen) {
        return screen.pageTitles;
    }

    static void showChoiceDialog(PlaylistScreen screen, String title, String message, String[] args,
            String extra, int style) {
        // style is ignored; the choice dialog always uses mode 3.
        int mode = 3;
        if (screen.pendingNetTask != null && screen.pendingNetTask.isShown()) {
            screen.pendingNetTask.setDescription(title);
            screen.pendingNetTask.setText(message);
            screen.pendingNetTask.setItems(args);
            screen.pendingNetTask.setMode(mode);
            screen.pendingNetTask.repaint();
            return;
        }
        screen.pendingNetTask = new ChoiceDialog(title, message, args, extra, mode);
        screen.pendingNetTask.setAutoDismiss(false);
        screen.pendingNetTask.addListener((ResultListener) screen);
        MainWindow parent;
        if ((parent = (MainWindow) screen.getParent()) != null) {
            parent.showPopup(screen.pendingNetTask, Config.animate);
        }
    }

    static void showDialogFor(PlaylistScreen screen, String title, String message, String[] args, int style) {
        screen.showDialog(title, message, args, style);
    }

    static boolean isRunning(PlaylistScreen screen) {
        return screen.running;
    }

    static boolean showPages(PlaylistScreen screen, Vector pages, boolean show) {
        // Each new result set starts at page 0; "Next" shows page 1 of pageCount when there is
        // more than one page.
        screen.pageNo = 0;
        screen.setFlatMode(true);
        if (pages != null && pages.size() > 0) {
            if (screen.prevItem == null) {
                screen.prevItem = new LinkItem("Prev ");
                screen.prevItem.setFocusable(true);
                screen.prevItem.setNavigation(true);
                screen.prevItem.setKey("prepage");
            }
            if (screen.nextItem == null) {
                screen.nextItem = new LinkItem("Next ");
                screen.nextItem.setFocusable(true);
                screen.nextItem.setNavigation(true);
                screen.nextItem.setKey("nextpage");
            }
            if (screen.pageCount > 1) {
                screen.nextItem.setFileName("    (1 / " + screen.pageCount + ")");
            }
            screen.clear();
            Enumeration items = pages.elements();
            // With show false the list is cleared but no pages are added.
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
        Playlist list;
        (list = new Playlist()).setName(Config.rootPath + "data/" + "Default.db");
        if (screen.getMode() == 2) {
            Enumeration menus = screen.getItems();
            // Stops early once pendingDialog is cleared, which ends the import when the dialog is
            // cancelled.
            while (screen.pendingDialog != null && menus.hasMoreElements()) {
                Widget mitem;
                if ((mitem = (ListItem) menus.nextElement()) != null && mitem.isPressed() && mitem.isDirty()) {
                    String name = mitem.getText();
                    String path = screen.currentUrl + name;
                    if (name.endsWith("/")) {
                        importFolder(list, path);
                        continue;
                    }
                    int dot;
                    if ((dot = name.lastIndexOf('.')) > 0) {
                        String ext = (name.substring(dot) + '|').toLowerCase();
                        if (Config.audioExts.indexOf(ext) > 0 && Config.excludedExts.indexOf(ext) < 0) {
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
            Widget mitem;
            if ((mitem = screen.getSelectedItem()) != null && mitem != screen.rootItem) {
                String name = mitem.getText().toLowerCase();
                String path = screen.currentUrl + mitem.getText();
                // An .m3u selection is opened as its own list and returns before the temporary
                // list replaces the current one.
                if (name.endsWith(".m3u")) {
                    new PlaylistStore().openList(path, (Dialog) null);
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
        // Index -1 followed by setPlayIndex(0) starts the new temporary list from its first entry.
        list.setCurrentIndex(-1);
        PlayerCore.getInstance().setPlaylist(list);
        PlayerCore.getInstance().setPlayIndex(0);
        PlayerCore.getInstance().setPlayMode(PlayerCore.playModes[0]);
    }

    static Dialog dialogOf(PlaylistScreen screen) {
        return screen.pendingDialog;
    }

    static void clearDialog(PlaylistScreen screen, Dialog unused) {
        screen.pendingDialog = null;
    }

    static String currentUrlOf(PlaylistScreen screen) {
        return screen.currentUrl;
    }

    static Playlist playlistOf(PlaylistScreen screen) {
        return screen.playlist;
    }

    static boolean removeFromLibrary(PlaylistScreen screen, String from, String unused) {
        return renameInLibrary(from, null);
    }

    static void adjustPlayIndex(PlaylistScreen screen, ListItem item) {
        // Removing a row above the playing track shifts the current index down by one so the same
        // track stays current.
        if (screen.currentUrl.equals(screen.playlist.getPath())
                && screen.getModel().indexOf(item) < screen.playlist.getCurrentIndex()) {
            screen.playlist.setCurrentIndex(screen.playlist.getCurrentIndex() - 1);
        }
    }

    static boolean applyRecommendFor(PlaylistScreen screen, RecommendData data) {
        return screen.applyRecommend(data);
    }

    static void deleteTrackFiles(PlaylistScreen screen) {
        if (screen.playlist != null) {
            PlaylistStore store = new PlaylistStore();
            if (screen.getMode() == 2) {
                for (int i = 1; i < screen.getItemCount(); i++) {
                    Widget mitem = screen.getItem(i);
                    // A cleared dialog stops the delete loop.
                    if (screen.pendingDialog == null) {
                        break;
                    }
                    if (mitem != null && mitem.isPressed() && mitem.isDirty()) {
                        screen.pendingDialog.setItems(new String[] { Strings.text[191], mitem.getText() });
                        screen.pendingDialog.repaint();
                        // Files are deleted but rows and playlist entries stay in place, so i - 1
                        // is still the right playlist index.
                        Track track = screen.playlist.get(i - 1);
                        store.deleteTrackFile(track);
                        if (track == PlayerCore.getInstance().getCurrentItem()) {
                            PlayerCore.getInstance().markCurrentRemoved(true);
                        }
                    }
                }
                screen.setMode(0);
                return;
            }
            Widget mitem;
            if ((mitem = screen.getSelectedItem()) != null && mitem.isPressed()) {
                Track track = screen.playlist.get(screen.getSelectedIndex() - 1);
                store.deleteTrackFile(track);
                if (track == PlayerCore.getInstance().getCurrentItem()) {
                    PlayerCore.getInstance().markCurrentRemoved(true);
                }
            }
        }
    }

    static void deleteTrackLyrics(PlaylistScreen screen) {
        if (screen.playlist != null) {
            PlaylistStore store = new PlaylistStore();
            if (screen.getMode() == 2) {
                for (int i = 1; i < screen.getItemCount(); i++) {
                    Widget mitem = screen.getItem(i);
                    if (screen.pendingDialog == null) {
                        break;
                    }
                    if (mitem != null && mitem.isPressed() && mitem.isDirty()) {
                        screen.pendingDialog.setItems(new String[] { Strings.text[191], mitem.getText() });
                        screen.pendingDialog.repaint();
                        Track track;
                        if ((track = screen.playlist.get(i - 1)) == PlayerCore.getInstance().getCurrentItem()
                                && Config.showLyrics && PlayerCore.getInstance().getLyricsView() != null) {
                            PlayerCore.getInstance().markLyricsRemoved(true);
                        }
                        store.deleteLyrics(track);
                        track.attachment = null;
                    }
                }
                screen.setMode(0);
                return;
            }
            Widget mitem;
            if ((mitem = screen.getSelectedItem()) != null && mitem.isPressed()) {
                Track track;
                if ((track = screen.playlist.get(screen.getSelectedIndex() - 1)) == PlayerCore.getInstance().getCurrentItem()
                        && Config.showLyrics && PlayerCore.getInstance().getLyricsView() != null) {
                    PlayerCore.getInstance().markLyricsRemoved(true);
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

    static SearchItem searchItemOf(PlaylistScreen screen) {
        return screen.searchItem;
    }
}
