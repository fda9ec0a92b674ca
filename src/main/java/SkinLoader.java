/*
 * Reads a skin described in XML, from a packed ".tsk" archive or from a file or bundled resource,
 * and turns it into the application's screen groups. loadSkin runs first: it picks the XML,
 * requires a Theme root, stores the theme metadata, fills the shared static table that maps Bitmap
 * ids to paths, and records the skin path in Settings. loadViews then reads the same XML again,
 * from skinFile or from Settings.skinPath. It builds one ScreenInfo per Panel, styles each child
 * element with the parse helpers, and passes seven fixed slots to AppCore. parseBitmap resolves
 * ids only through the table that loadSkin filled, so that call must come first. applyStyle and
 * createFont later turn a parsed SpriteData into settings on a UiComponent.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * 从 XML 文件初始化界面
 */
public class SkinLoader {

    // 常量定义
    private static final String ATTR_ID = "ID";
    /**
     * Attribute names read from skin elements. getAttributeValue is always called with a null
     * namespace and the exact, case-sensitive name.
     */
    private static final String ATTR_FILE = "File";
    private static final String ATTR_BACKGROUND = "Background";
    private static final String ATTR_TRANSFORM = "Transform";
    private static final String ATTR_RECT = "Rect";
    private static final String ATTR_PADDING = "Padding";
    private static final String ATTR_BACKGROUND_LAYOUT = "BackgroundLayout";
    private static final String ATTR_FOREGROUND = "Foreground";
    private static final String ATTR_BORDER = "Border";
    private static final String ATTR_SHADOW = "Shadow";
    private static final String ATTR_CURRENT_FRAME = "CurrentFrame";
    private static final String ATTR_FRAME_NUM = "FrameNum";
    private static final String ATTR_FRAME_RATE = "FrameRate";
    private static final String ATTR_REPEAT = "Repeat";
    private static final String ATTR_CURRENT_ICON = "CurrentIcon";
    private static final String ATTR_ICON_NUM = "IconNum";
    private static final String ATTR_STYLE = "Style";

    private static final String ATTR_SLIDE_PIX = "SlidePix";
    private static final String ATTR_STATE_NUM = "StateNum";

    // 字符串常量
    private static final String ATTR_NAME = "Name";
    /**
     * Metadata attributes of the Theme root element, which loadSkin copies into the public static
     * fields below.
     */
    private static final String AUTHOR = "Author";
    private static final String VERSION = "Ver";
    private static final String EMAIL = "EMail";
    private static final String WEB_PAGE = "WebPage";

    // 资源标识
    private static final String RESOURCE_EQ = "resource://eq";

    // 皮肤相关字段
    private static Hashtable bitmapPaths = new Hashtable();
    /**
     * Result of the last loadSkin call. It becomes true only after the scan reaches the Theme end
     * tag, and is reset to false by any exception on the way.
     */
    private static boolean loaded = false;
    /**
     * Set from the Theme root as soon as its tag is accepted. An attribute that is absent gives
     * null, as getAttributeValue does for a missing attribute.
     */
    public static String skinName, author, version, email, webPage;
    /**
     * Non-null while the current skin comes from an archive. loadViews tests it to choose between
     * reading archive entries and opening Settings.skinPath.
     */
    public static PackArchive skinFile = null;
    /**
     * Splits one attribute value into parts. For example "bg|128" splits into a bitmap-or-colour
     * part and a second part that parseColors and parseBitmap read as alpha or as an option.
     */
    private String separator = "|";
    /**
     * Set to true by any View that carries a Background attribute, and only ever set to true here.
     * When true, Panels take the View's style instead of their own.
     */
    private boolean bgExist = false;
    /**
     * View ID values that tie a layout to portrait or to landscape. A View with any other ID is
     * matched through its Transform attribute instead.
     */
    public static String portraitId = "Portait";
    public static String landscapeId = "Landscape";

    // 类装载器
    private static Class loaderClass;

    /**
     * 加载指定路径的皮肤
     */
    public static boolean loadSkin(String path) {
        // 空路径检查
        if (path == null) {
            // A null path fails at once, so the previous skin and archive stay untouched.
            return false;
        }
        // A skin folder (SKIN menu): its XML is picked in the same order as inside an archive.
        if (path.endsWith("/")) {
            // A folder path tries the resolution-specific XML, then the size-specific one, then
            // skin.xml. The short-circuit || stops at the first file that loads, and each attempt
            // is a full recursive loadSkin call.
            return loadSkin(path + "skin" + TTPod.screenResolution + ".xml") || loadSkin(path + "skin" + TTPod.screenSize + ".xml")
                    || loadSkin(path + "skin.xml");
        }

        // Stays null if opening the stream throws. The close at the end is wrapped in its own try,
        // so a null here is ignored.
        BufferedInput is = null;
        // A skin that fails keeps the current one, archive included.
        PackArchive current = SkinLoader.skinFile;
        try {
            KXmlParser in;
            InputStream inStream;
            boolean isArchive = false;

            // Cleared so that a plain-file skin does not keep the old archive. The catch below
            // puts the saved archive back when the load fails.
            SkinLoader.skinFile = null;

            // The suffix test ignores case, so "Blue.TSK" is opened as an archive, and the
            // homePath rule further down then uses the "|" form.
            if (path.toLowerCase().endsWith("tsk")) {
                SkinLoader.skinFile = new PackArchive(path);
                isArchive = true;

                // 1 优先加载与分辨率匹配的xml
                try {
                    // Each missing entry falls through to the next name. If "/skin.xml" is also
                    // missing, that exception reaches the outer catch, which restores the previous
                    // archive.
                    inStream = new ByteArrayInputStream(SkinLoader.skinFile.readEntry("/skin" + TTPod.screenResolution + ".xml"));
                } catch (Exception x) {
                    try {// 2 尝试加载与屏幕尺寸匹配的xml
                        inStream = new ByteArrayInputStream(SkinLoader.skinFile.readEntry("/skin" + TTPod.screenSize + ".xml"));
                    } catch (Exception ex2) {// 3 默认配置
                        inStream = new ByteArrayInputStream(SkinLoader.skinFile.readEntry("/skin.xml"));
                    }
                }
            } else {
                // openResource returns null for a path that is neither "file:" nor "resource:", or
                // that cannot be opened.
                inStream = openResource(path);
            }

            // 初始化皮肤文件读取
            is = new BufferedInput(inStream);
            in = new KXmlParser();
            in.setInput(is);
            in.next();
            // require throws unless the first event is the start tag of Theme. A document with any
            // other root therefore fails before bitmapPaths is cleared.
            in.require(XmlPullParser.START_TAG, null, "Theme");

            // 初始化主题
            bitmapPaths.clear();

            // 从 XML 读取主题信息
            skinName = in.getAttributeValue(null, ATTR_NAME);
            author = in.getAttributeValue(null, AUTHOR);
            version = in.getAttributeValue(null, VERSION);
            email = in.getAttributeValue(null, EMAIL);
            webPage = in.getAttributeValue(null, WEB_PAGE);

            // 解析路径所在文件夹
            String homePath;
            if( isArchive == false ) homePath = path.substring(0, path.lastIndexOf('/')); 
            else homePath = path + '|';

            // 解析 XML 文件, 直到 Theme 结束标签(3)
            while ((in.next() != XmlPullParser.END_TAG) || !"Theme".equals(in.getName())) {

                // The loop runs until the Theme end tag. Only Bitmap elements are read. A Bitmap
                // needs both ID and File to be stored, a repeated ID overwrites the earlier path,
                // and a File not starting with "/" is stored unchanged.
                if ("Bitmap".equals(in.getName())) {
                    String id = in.getAttributeValue(null, ATTR_ID);
                    String file = in.getAttributeValue(null, ATTR_FILE);

                    if ((id != null) && (file != null)) {
                        if (file.startsWith("/")) {
                            file = homePath + file;
                        }

                        bitmapPaths.put(id, file);
                    }
                    
                } else {
                    // Any other start tag is skipped together with its whole subtree, so nested
                    // elements never reach the Bitmap test. Text and end events just pass to the
                    // next iteration.
                    if (in.getEventType() == XmlPullParser.START_TAG) in.skipSubTree();
                }
            }

            // Reached only when the Theme end tag was found without an exception. Only then is the
            // path saved in Settings for loadViews and later runs.
            loaded = true;
            //记录
            Settings.skinPath = path;
            Logger.log(path, true);
        } catch (Exception x) {
            // On any failure the method logs the message, reports false and reinstates the archive
            // that was current before the call.
            Logger.log("init skin" + x.getMessage(), true);
            loaded = false;
            SkinLoader.skinFile = current;
        }
        
        // The stream is closed on success and on failure alike. Errors from closing, or from a
        // stream that was never opened, are dropped.
        try { is.close(); } catch(Exception ex) {}

        return loaded;
    }

    /**
     * 加载主界面皮肤
     * 
     * @param screenMode 屏幕方向
     */
    public final void loadViews(int screenMode) {
        // Seven slots, filled by Panel name at each Panel end tag: CommonBottom 0, CommonTop 1,
        // Main 2, List 3, Lyric 4, Equalizer 5, MusicWin 6. A Panel with any other name is built
        // and then dropped.
        ScreenInfo[] groups;
        Vector groupList;
        boolean hasEqualizer = false;
        groupList = new Vector();
        groups = new ScreenInfo[7];

        // item holds the style of the latest View and is what a Panel uses once bgExist is true.
        // elementStyle is created fresh for every other start tag.
        SpriteData item = new SpriteData(), elementStyle;
        ScreenInfo group = null;
        BufferedInput is;
        InputStream inStream;
        KXmlParser in;
        int type;

        // 初始化皮肤
        if (SkinLoader.skinFile == null) {
        	is = new BufferedInput(openResource(Settings.skinPath));
            
        } else {// 按序使用适合当前分辨率的配置
            // Same entry order as loadSkin. This code sits outside the try below, so if
            // "/skin.xml" is missing too, the exception leaves loadViews to its caller.
            try {
                inStream = new ByteArrayInputStream(SkinLoader.skinFile.readEntry("/skin" + TTPod.screenResolution + ".xml"));
            } catch (Exception x) {
                try {
                    inStream = new ByteArrayInputStream(SkinLoader.skinFile.readEntry("/skin" + TTPod.screenSize + ".xml"));
                } catch (Exception ex2) {
                    inStream = new ByteArrayInputStream(SkinLoader.skinFile.readEntry("/skin.xml"));
                }
            }
            is = new BufferedInput(inStream);
        }

        // 初始化主题
        try {
        	// Reset before every parse. A Text element whose description is AlbumCover or Cover
        	// changes it to -1.
        	Settings.coverMode = 1;
        	
            in = new KXmlParser();
            in.setInput(is);
            in.next();
            in.require(XmlPullParser.START_TAG, null, "Theme");
            // A screenMode of 4 or more counts as landscape. transformValue 1 means landscape and
            // 0 portrait, and is compared with a View's Transform attribute, which defaults to 0.
            boolean isLandscape = ( screenMode >= 4 );//横向转换
            int transformValue = ( isLandscape ? 1 : 0 );

            // 解析 XML 文件 (2: 开始标签, 3: 结束标签, 1: 文档结束)
            do {
                // Start tags build the styles and controls. Panel end tags file the finished
                // group, and the first View end tag that arrives here stops the parse.
                if ((type = in.next()) == XmlPullParser.START_TAG) {
                    String tag = in.getName();
                    String groupName, buttonId;

                    // 创建单个界面
                    if ("View".equals(tag)) {
                    	String id = in.getAttributeValue(null, ATTR_ID);
                        
                        // Checked before the View is accepted or skipped, so even a View of the
                        // other orientation can set bgExist.
                        if (in.getAttributeValue(null, ATTR_BACKGROUND) != null) {
                            bgExist = true;
                        }
                        
                        // skipSubTree also consumes the skipped View's end tag. The break on the
                        // View end tag below therefore fires only for a View that was actually
                        // used.
                        if( portraitId.equals(id) ) { //竖向配置
                            if( isLandscape ) in.skipSubTree();//如果是横向跳过;
                            
                        } else if(landscapeId.equals(id)) {//横向配置
                        	if( !isLandscape ) in.skipSubTree();//如果是竖向跳过;
                        	
                        } else if( transformValue != parseInt(in.getAttributeValue(null, ATTR_TRANSFORM), 0)) {
                        	in.skipSubTree();//非同配置跳过
                        }
                        
                        // A fresh style for every View start tag. Its common attributes come from
                        // the View element, and later Panels keep referring to it.
                        item = new SpriteData();
                        applyCommonAttributes(item, in);
                        
                    } else {
                        // Every non-View start tag, Panel included, gets its common attributes
                        // parsed into a new elementStyle before the tag-specific helper adds to
                        // it.
                        elementStyle = new SpriteData();
                        applyCommonAttributes(elementStyle, in);

                        // 创建界面主体
                        if ("Panel".equals(tag)) {
                            
                            groupName = in.getAttributeValue(null, ATTR_ID);
                            // 非专业版跳过 panelIds[3] 界面
                            if (!AppCore.proEdition && AppCore.VIEW_NAMES[3].equals(groupName)) {
                            	// Outside the pro edition the Panel named VIEW_NAMES[3] is skipped
                            	// whole. In a do-while, continue still evaluates the loop
                            	// condition, and type is START_TAG there, so parsing goes on.
                            	in.skipSubTree();
                                continue;// 跳过界面的配置
                            }

                            // TransRect is parsed separately for each style, so the two styles
                            // never share one Rect object.
                            item.altSprites = new Rect[] { parseRect(in.getAttributeValue(null, "TransRect"), null) };
                            elementStyle.altSprites = new Rect[] { parseRect(in.getAttributeValue(null, "TransRect"), null) };
                            String[] parts;
                            // BackgroundFill becomes one colour entry on both styles. The first
                            // part gives the colours and the optional second part the alpha, as
                            // parseColors describes.
                            if ((parts = TextUtils.split(in.getAttributeValue(null, "BackgroundFill"), separator)) != null) {
                                item.offsets = new int[][] { parseColors(parts, 0, -16777216, 0, 0) };
                                elementStyle.offsets = new int[][] { parseColors(parts, 0, -16777216, 0, 0) };
                            }
                            Logger.log("***" + groupName, true);
                            // The Panel's style is the View's style once any View had a
                            // Background, and the Panel's own common attributes otherwise.
                            group = new ScreenInfo(groupName, !bgExist ? elementStyle : item);
                            
                        } else if (group != null) {
                            
                            // proxy stays null for Menu, MenuBar, Dialog, Event, unknown tags and
                            // a non-pro Equalizer, so none of those adds an item to the group.
                            ChildNode proxy = null;
                            
                            if ("Button".equals(tag)) {// 按钮
                            	buttonId = in.getAttributeValue(null, ATTR_ID);
                                proxy = new ButtonControl(buttonId, null);
                                parseButton(elementStyle, in);
                                
                            } else if ("Text".equals(tag)) {// 文本
                                proxy = new ScrollText(in.getAttributeValue(null, ATTR_ID), null);

                                // Either description switches cover handling to -1 for the whole
                                // load, because nothing in the parse sets it back to 1.
                                if ((proxy.getDescription() != null) && ("AlbumCover".equals(proxy.getDescription()) || "Cover".equals(proxy.getDescription()) ) ) {
                                	Settings.coverMode = -1;
                                }

                                parseText(elementStyle, in);
                                
                            } else if ("Icon".equals(tag)) {// 图标
                                proxy = new FrameIcon(in.getAttributeValue(null, ATTR_ID));
                                // In the non-pro edition an Icon whose description equals
                                // VIEW_NAMES[3] is still created, but its indices and bitmap are
                                // not parsed.
                                if( proxy.getDescription() == null || !proxy.getDescription().equals(AppCore.VIEW_NAMES[3]) || AppCore.proEdition)
                                	parseIcon(elementStyle, in);

                            } else if ("Slide".equals(tag)) {// 滚动条
                                proxy = new SlideControl(in.getAttributeValue(null, ATTR_ID));
                                parseSlide(elementStyle, in);
                                
                            } else if ("Menu".equals(tag)) {// 菜单
                                // The Menu style becomes the group's left command. Rect slot 0 is
                                // then cleared on the same object that was just handed over.
                                parseMenu(elementStyle, in);
                                group.setLeftCommand(elementStyle);
                                elementStyle.sprites[0] = null;
                                
                            } else if ("MenuBar".equals(tag)) {// 菜单水平条
                                // MenuBar keeps only the common attributes, with no tag-specific
                                // parsing.
                                group.setRightCommand(elementStyle);
                                
                            } else if ("ListBox".equals(tag)) {// 播放列表
                                // ListBox and MusicWin build the same control and parse the same
                                // attributes.
                                proxy = new PlaylistScreen(in.getAttributeValue(null, ATTR_ID));
                                parseListBox(elementStyle, in);

                            } else if ("HeadLine".equals(tag)) {// 选单列表(HeadLine)
                                proxy = new TabbedPanel(in.getAttributeValue(null, ATTR_ID));
                                parseHeadLine(elementStyle, in);
                                
                            } else if ("MusicWin".equals(tag)) {// 播放列表
                                proxy = new PlaylistScreen(in.getAttributeValue(null, ATTR_ID));
                                parseListBox(elementStyle, in);

                            } else if ("DownloadManage".equals(tag)) {// 下载列表
                                // The download list reads the HeadLine attribute set, which
                                // includes its two icon bitmaps.
                                proxy = new DownloadListScreen(in.getAttributeValue(null, ATTR_ID), false);
                                parseHeadLine(elementStyle, in);

                            } else if ("Animation".equals(tag)) {// 动画
                                proxy = new AnimatedImage(in.getAttributeValue(null, ATTR_ID));
                                parseAnimation(elementStyle, in);
                                
                            } else if ("Dialog".equals(tag)) {// 对话框
                                // Dialog has no control of its own. Its style is attached as the
                                // group's middle command.
                                parseDialog(elementStyle, in);
                                group.setMiddleCommand(elementStyle);
                                
                            } else if ("Equalizer".equals(tag)) {// 均衡器
                            	// Outside the pro edition an Equalizer element is neither built
                            	// nor skipped.
                            	if (AppCore.proEdition) {
                            		proxy = new EqualizerControl2(in.getAttributeValue(null, ATTR_ID));
                            		parseEqualizer(elementStyle, in);
                            	}

                            } else if ("LyricShow".equals(tag)) {// 歌词
                                proxy = new LyricScreen(in.getAttributeValue(null, ATTR_ID));
                                parseLyricShow(elementStyle, in);

                            } else if ("Analyzer".equals(tag)) {// 频谱分析
                            	proxy = new AnalyzerControl(in.getAttributeValue(null, ATTR_ID));
                                parseAnalyzer(elementStyle, in);

                            } else if ("Event".equals(tag)) {// 事件定义
                                String[] parts;
                                String name;
                                int i, count;
                                // ID may list several ids separated by "|". Every other attribute
                                // becomes an action array, and one shared Hashtable is stored
                                // under "Event_<id>" for each id. For example, ID="a|b" stores
                                // Event_a and Event_b. Hashtable rejects null values, so an
                                // attribute that parseActions turns into null throws, and that
                                // ends in the catch at the bottom.
                                if (((parts = TextUtils.split(in.getAttributeValue(null, ATTR_ID), separator)) != null) && (parts.length > 0)) {
                                    count = in.getAttributeCount();
                                    Hashtable props = new Hashtable();
                                                                        
                                    for ( i = 0; i < count; i++) {
                                        if (((name = in.getAttributeName(i)) != null) && !ATTR_ID.equals(name)) {
                                            props.put(name, parseActions(in.getAttributeValue(i)));
                                        }
                                    }

                                    for (i = 0; i < parts.length; i++) {
                                        group.getProps().put(tag + '_' + parts[i], props);
                                    }
                                }
                                
                            } else {// 自动跳过未识别元素
                                // Unknown elements are skipped with their whole subtree, so their
                                // children are never read as controls.
                                in.skipSubTree();
                            }

                            // Only controls that are also ScreenHandler get the parsed style and
                            // join the group. Any other proxy is dropped here.
                            if (proxy instanceof ScreenHandler) {
                                ((ScreenHandler) proxy).setSelection(elementStyle);
                                group.addItem(proxy);
                            }
                        }
                    }
                    
                } else if (type == XmlPullParser.END_TAG) {
                    String tag = in.getName();

                    // A finished Panel goes into its named slot and group is cleared, so children
                    // after it are ignored until the next Panel. A Panel with an unlisted name
                    // stays as group until another Panel replaces it.
                    if ("Panel".equals(tag)) {

                        if (group != null) {
                            if (group.getName().equals("CommonBottom")) {
                                groups[0] = group;
                                group = null;
                            } else if (group.getName().equals("CommonTop")) {
                                groups[1] = group;
                                group = null;
                            } else if (group.getName().equals("Main")) {
                                groups[2] = group;
                                group = null;
                            } else if (group.getName().equals("List")) {
                                groups[3] = group;
                                group = null;
                            } else if (group.getName().equals("Lyric")) {
                                groups[4] = group;
                                group = null;
                            } else if (group.getName().equals("Equalizer")) {
                                groups[5] = group;
                                group = null;
                                // Tells the code after the loop that the skin defines its own
                                // equalizer, so the bundled one is not loaded.
                                hasEqualizer = true;
                            } else if (group.getName().equals("MusicWin")) {
                                groups[6] = group;
                                group = null;
                            }
                        }
                        
                    } else if ("View".equals(tag)) {
                        // Stops at the first View end tag seen here. Any later View in the
                        // document is never read.
                        break;
                    }
                }
            } while (type != XmlPullParser.END_DOCUMENT);

            // In the pro edition, slot 5 comes from the bundled equalizer resource when the skin
            // has no Equalizer panel.
            if (AppCore.proEdition && !hasEqualizer) {
                groups[5] = loadEqualizerGroup(transformValue);
            }
            
            // Empty slots are added as null elements, so every panel keeps its fixed position in
            // the Vector.
            for (int i = 0; i < groups.length; i++) {
                groupList.addElement(groups[i]);
            }
                        
            AppCore.getInstance().setScreens(groupList);

        } catch (Exception x) {
            x.printStackTrace();
            // Parse errors are logged. Groups built before the error are not passed on, because
            // setScreens is skipped.
            Logger.log("init group" + x.getMessage(), true);
        } finally {
            // Runs whether or not the parse succeeded.
            is.close();
        }
    }

    /**
     * 从内置资源加载均衡器界面
     * 
     * @param transformValue 0 为竖向, 1 为横向
     */
    private ScreenInfo loadEqualizerGroup(int transformValue) {
        // Mirrors loadViews for the bundled equalizer XML. It also registers that resource's
        // Bitmap ids, which is why it handles Bitmap elements here.
        SpriteData item = new SpriteData(), elementStyle;
        ScreenInfo group = null;
        KXmlParser in;
        int type;

        // Only the screen-size file is tried, with no resolution or generic fallback.
        BufferedInput is = new BufferedInput(openResource(RESOURCE_EQ + "/skin" + TTPod.screenSize + ".xml"));

        try {
            in = new KXmlParser();
            in.setInput(is);
            in.next();
            in.require(XmlPullParser.START_TAG, null, "Theme");

            // 解析 XML 文件
            do {
                if ((type = in.next()) == XmlPullParser.START_TAG) {
                    String tag = in.getName();
                    String groupName;

                    // 加载位图引用
                    if ("Bitmap".equals(tag)) {
                        // These ids go into the shared bitmapPaths, and a "/"-relative File is
                        // prefixed with the resource root. An id that the skin also uses is
                        // overwritten by this resource's path.
                        String id = in.getAttributeValue(null, ATTR_ID);
                        String file = in.getAttributeValue(null, ATTR_FILE);

                        if ((id != null) && (file != null)) {
                            if (file.startsWith("/")) {
                                file = RESOURCE_EQ + file;
                            }

                            bitmapPaths.put(id, file);
                        }

                    } else if ("View".equals(tag)) {// 创建单个界面
                        String id = in.getAttributeValue(null, ATTR_ID);

                        // Same orientation rule as loadViews, with transformValue passed in by the
                        // caller.
                        if (portraitId.equals(id)) {
                            if (transformValue != 0) in.skipSubTree();

                        } else if (landscapeId.equals(id)) {
                            if (transformValue == 0) in.skipSubTree();

                        } else if (transformValue != parseInt(in.getAttributeValue(null, ATTR_TRANSFORM), 0)) {
                            in.skipSubTree();
                        }

                        item = new SpriteData();
                        applyCommonAttributes(item, in);

                    } else {
                        elementStyle = new SpriteData();
                        applyCommonAttributes(elementStyle, in);

                        // 创建界面主体
                        if ("Panel".equals(tag)) {

                            groupName = in.getAttributeValue(null, ATTR_ID);
                            if (!AppCore.proEdition && AppCore.VIEW_NAMES[3].equals(groupName)) {
                                in.skipSubTree();
                                continue;
                            }

                            item.altSprites = new Rect[] { parseRect(in.getAttributeValue(null, "TransRect"), null) };
                            elementStyle.altSprites = new Rect[] { parseRect(in.getAttributeValue(null, "TransRect"), null) };
                            String[] parts;
                            if ((parts = TextUtils.split(in.getAttributeValue(null, "BackgroundFill"), separator)) != null) {
                                item.offsets = new int[][] { parseColors(parts, 0, -16777216, 0, 0) };
                                elementStyle.offsets = new int[][] { parseColors(parts, 0, -16777216, 0, 0) };
                            }
                            Logger.log("***" + groupName, true);
                            // item itself is reassigned here, so a later Panel's TransRect and
                            // BackgroundFill are written onto whichever style the previous Panel
                            // used.
                            item = !bgExist ? elementStyle : item;

                            group = new ScreenInfo(groupName, item);

                        } else if (group != null) {

                            ChildNode proxy = null;

                            if ("Button".equals(tag)) {// 按钮
                                proxy = new ButtonControl(in.getAttributeValue(null, ATTR_ID), null);
                                parseButton(elementStyle, in);

                            } else if ("Text".equals(tag)) {// 文本
                                proxy = new ScrollText(in.getAttributeValue(null, ATTR_ID), null);
                                parseText(elementStyle, in);

                            } else if ("Icon".equals(tag)) {// 图标
                                proxy = new FrameIcon(in.getAttributeValue(null, ATTR_ID));
                                if (proxy.getDescription() == null || !proxy.getDescription().equals(AppCore.VIEW_NAMES[3]) || AppCore.proEdition)
                                    parseIcon(elementStyle, in);

                            } else if ("Slide".equals(tag)) {// 滚动条
                                proxy = new SlideControl(in.getAttributeValue(null, ATTR_ID));
                                parseSlide(elementStyle, in);

                            } else if ("Menu".equals(tag)) {// 菜单
                                parseMenu(elementStyle, in);
                                group.setLeftCommand(elementStyle);
                                elementStyle.sprites[0] = null;

                            } else if ("MenuBar".equals(tag)) {// 菜单水平条
                                group.setRightCommand(elementStyle);

                            } else if ("ListBox".equals(tag)) {// 播放列表
                                proxy = new PlaylistScreen(in.getAttributeValue(null, ATTR_ID));
                                parseListBox(elementStyle, in);

                            } else if ("Animation".equals(tag)) {// 动画
                                proxy = new AnimatedImage(in.getAttributeValue(null, ATTR_ID));
                                parseAnimation(elementStyle, in);

                            } else if ("Dialog".equals(tag)) {// 对话框
                                parseDialog(elementStyle, in);
                                group.setMiddleCommand(elementStyle);

                            } else if ("Equalizer".equals(tag)) {// 均衡器
                                if (AppCore.proEdition) {
                                    proxy = new EqualizerControl2(in.getAttributeValue(null, ATTR_ID));
                                    parseEqualizer(elementStyle, in);
                                }

                            } else if ("LyricShow".equals(tag)) {// 歌词
                                proxy = new LyricScreen(in.getAttributeValue(null, ATTR_ID));
                                parseLyricShow(elementStyle, in);

                            } else if ("Analyzer".equals(tag)) {// 频谱分析
                                proxy = new AnalyzerControl(in.getAttributeValue(null, ATTR_ID));
                                parseAnalyzer(elementStyle, in);

                            } else if ("Event".equals(tag)) {// 事件定义
                                String[] parts;
                                String name;
                                int i, count;
                                if (((parts = TextUtils.split(in.getAttributeValue(null, ATTR_ID), separator)) != null) && (parts.length > 0)) {
                                    count = in.getAttributeCount();
                                    Hashtable props = new Hashtable();

                                    for (i = 0; i < count; i++) {
                                        if (((name = in.getAttributeName(i)) != null) && !ATTR_ID.equals(name)) {
                                            props.put(name, parseActions(in.getAttributeValue(i)));
                                        }
                                    }

                                    for (i = 0; i < parts.length; i++) {
                                        group.getProps().put(tag + '_' + parts[i], props);
                                    }
                                }

                            } else {// 自动跳过未识别元素
                                in.skipSubTree();
                            }

                            if (proxy instanceof ScreenHandler) {
                                ((ScreenHandler) proxy).setSelection(elementStyle);
                                group.addItem(proxy);
                            }
                        }
                    }

                } else if (type == XmlPullParser.END_TAG && "View".equals(in.getName())) {
                    // Stops at the first View end tag, after which the equalizer group is
                    // complete.
                    break;
                }
            } while (type != XmlPullParser.END_DOCUMENT);

        } catch (Exception x) {
            x.printStackTrace();
            Logger.log("init group" + x.getMessage(), true);
        } finally {
            is.close();
        }

        // No Panel end tag clears group here, so the last Panel that was built is returned. The
        // result is null if no Panel was reached or the parse failed before one.
        return group;
    }

    /**
     * 应用通用属性到 SpriteData
     */
    private void applyCommonAttributes(SpriteData item, KXmlParser in) {
        // Fills the slots that applyStyle reads: Name into name, Rect and Padding into sprites,
        // the Background bitmap into frames[0], and the layout into sizes[0]. It also sets
        // foreground, background, border and shadow colours into cells[0..3], Enable and Visible
        // into enabled, and the font code into id.
        item.name = in.getAttributeValue(null, ATTR_NAME);

        item.sprites[0] = parseRect(in.getAttributeValue(null, ATTR_RECT), null);
        item.sprites[1] = parseRect(in.getAttributeValue(null, ATTR_PADDING), null);

        String[] colors = TextUtils.split(in.getAttributeValue(null, ATTR_BACKGROUND), separator);
        item.frames[0] = parseBitmap(colors, null);
        // The alpha default is 256 without a background bitmap and 0 with one. 256 & 0xff is 0, so
        // neither default adds alpha bits to the colours.
        item.cells[1] = parseColors(colors, 0, 0, 0, (item.frames[0] == null) ? 256 : 0);
        item.sizes[0] = parseInt(in.getAttributeValue(null, ATTR_BACKGROUND_LAYOUT), 0);
        if (item.frames[0] != null) {
            // With a bitmap, the stored alpha slot takes the bitmap's alpha in place of the value
            // parsed from the attribute.
            item.cells[1][3] = item.frames[0].getAlpha();
        }

        item.cells[0] = parseColors(TextUtils.split(in.getAttributeValue(null, ATTR_FOREGROUND), separator), 255, 255, 0, 256);
        item.cells[2] = parseColors(TextUtils.split(in.getAttributeValue(null, ATTR_BORDER), separator), -16777216, 0, 0, 0);
        item.cells[3] = parseColors(TextUtils.split(in.getAttributeValue(null, ATTR_SHADOW), separator), -16777216, -16777216, 0, 256);

        // A missing or unrecognised value keeps whatever the SpriteData already holds.
        item.enabled[0] = parseBoolean(in.getAttributeValue(null, "Enable"), item.enabled[0]);
        item.enabled[1] = parseBoolean(in.getAttributeValue(null, "Visible"), item.enabled[1]);

        // An explicit Font attribute wins. Otherwise face, style and size are combined as
        // described at parseFont.
        item.id = parseFont(in.getAttributeValue(null, "FontSize"), in.getAttributeValue(null, "FontStyle"), in.getAttributeValue(null, "FontFace"), in.getAttributeValue(null, "Font"), 0);
    }

    /**
     * 处理频谱分析器
     */
    private void parseAnalyzer(SpriteData t, KXmlParser in) {
        // 滚动条外观
        t.indices = new int[] { parseInt(in.getAttributeValue(null, "SlideNum"), 18), parseInt(in.getAttributeValue(null, "SlideWidth"), 5), parseInt(in.getAttributeValue(null, ATTR_STYLE), 0), parseInt(in.getAttributeValue(null, "FadeSize"), 0) };

        // 滚动条色彩
        t.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "SlideBackground"), separator), 0, 0, 0, 255), parseColors(TextUtils.split(in.getAttributeValue(null, "SlideForeground"), separator), 16777215, 16777215, 1, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "SlideFade"), separator), 16777215, 16777215, 1, 256) };

        // 位图引用
        t.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "SlideBackground"), separator), null), parseBitmap(TextUtils.split(in.getAttributeValue(null, "SlideForeground"), separator), null), parseBitmap(TextUtils.split(in.getAttributeValue(null, "SlideFade"), separator), null) };
    }

    /**
     * 处理对话框
     */
    private void parseDialog(SpriteData t, KXmlParser in) {
        // 滚动条外观
        t.indices = new int[] { parseInt(in.getAttributeValue(null, "TitleFont"), 0), parseInt(in.getAttributeValue(null, "CommandFont"), 0), parseInt(in.getAttributeValue(null, "ButtonSize1"), 0), parseInt(in.getAttributeValue(null, "ButtonSize2"), 0), parseInt(in.getAttributeValue(null, "ScrollStyle"), 0), parseInt(in.getAttributeValue(null, ATTR_SLIDE_PIX), 10) };

        // 位图引用
        t.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "SelectBackground"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollHandle"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollButton1"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollButton2"), separator), null) };

        // 色彩数据
        t.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "Title"), separator), 0, 0, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "Command"), separator), 0, 0, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollForeground"), separator), 16777215, 16777215, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollBackground"), separator), -16777216, -16777216, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollBorder"), separator), -16777216, 0, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollShadow"), separator), -16777216, 0, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollButton"), separator), 255, 255, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollHandle"), separator), 65280, 65280, 0, 256) };
    }

    /**
     * 处理动画图像
     */
    private void parseAnimation(SpriteData container, KXmlParser in) {
        // 动画参数
        container.indices = new int[] { parseInt(in.getAttributeValue(null, ATTR_CURRENT_FRAME), 0), parseInt(in.getAttributeValue(null, ATTR_FRAME_NUM), 1), parseInt(in.getAttributeValue(null, ATTR_FRAME_RATE), 5) };

        // 重复标志
        container.flags = new boolean[] { parseBoolean(in.getAttributeValue(null, ATTR_REPEAT), true) };

        // 位图引用
        container.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "Bitmap"), separator), null) };
    }

    /**
     * 处理图标
     */
    private void parseIcon(SpriteData container, KXmlParser in) {
        // 图标参数
        container.indices = new int[] { parseInt(in.getAttributeValue(null, ATTR_CURRENT_ICON), 0), parseInt(in.getAttributeValue(null, ATTR_ICON_NUM), 1) };

        // 位图引用
        container.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "Bitmap"), separator), null) };
    }

    /**
     * 处理文本
     */
    private void parseText(SpriteData t, KXmlParser in) {
        // 滚动参数
        int[] params = new int[5];
        // Scroll settings for moving text, in the slot order the text control expects. Unlike a
        // list, the default step is 1.
        params[0] = parseInt(in.getAttributeValue(null, "ScrollMode"), 0);
        params[1] = parseInt(in.getAttributeValue(null, "ScrollDelay"), 30);
        params[2] = parseInt(in.getAttributeValue(null, "ScrollStep"), 1);

        // 对齐方式: 0 左, 1 居中, 2 右
        String align = in.getAttributeValue(null, "Align");
        // "Left" gives 0, "Center" 1 and "Right" 2. Any other text is read as a number, so "3"
        // gives 3 and "middle" gives 0.
        params[3] = align == null ? 0 : ("Left".equals(align) ? 0 : ("Right".equals(align) ? 2 : ("Center".equals(align) ? 1 : parseInt(align, 0))));

        params[4] = parseInt(in.getAttributeValue(null, "ScrollStartDelay"), 2000);
        t.indices = params;

        // 数字位图
        t.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "DigitalBitmap"), separator), null) };

        // 字体阴影
        t.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "FontShadow"), separator), -16777216, -16777216, 0, 256) };
    }

    /**
     * 处理按钮
     */
    private void parseButton(SpriteData a, KXmlParser in) {
        // 按钮参数
        a.indices = new int[] { parseInt(in.getAttributeValue(null, ATTR_STATE_NUM), 1), parseInt(in.getAttributeValue(null, "CurrentState"), 0) };

        // 按下标志
        a.flags = new boolean[] { parseBoolean(in.getAttributeValue(null, "Pressed"), true) };

        // 位图引用
        a.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "Bitmap"), separator), null) };
    }

    /**
     * 处理菜单
     */
    private void parseMenu(SpriteData a, KXmlParser in) {
        // 位图引用
        a.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "BarSelected"), separator), null), 
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollBackground"), separator), null), 
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollHandle"), separator), null), 
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollButton1"), separator), null), 
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollButton2"), separator), null) };

        // 色彩
        a.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "FontColorSelected"), separator), 16777215, 16777215, 0, 256), parseColors(TextUtils.split(in.getAttributeValue(null, "BarSelected"), separator), 16777215, 16777215, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollForeground"), separator), 16777215, 16777215, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollBackground"), separator), 0, 0, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollBorder"), separator), -16777216, 0, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollShadow"), separator), -16777216, 0, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollButton"), separator), 255, 255, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "ScrollHandle"), separator), 65280, 65280, 0, 256), 
                parseColors(TextUtils.split(in.getAttributeValue(null, "cutLineColor"), separator), 65280, 65280, 0, 256),
                parseColors(TextUtils.split(in.getAttributeValue(null, "cutLineColor2"), separator), 16777215, 16777215, 0, 256) };

        if (a.altFrames[0] != null)// 有选中背景图时取其透明度
        {
            // With a selection bitmap, the selection colour's alpha slot takes the bitmap's alpha.
            a.offsets[1][3] = a.altFrames[0].getAlpha();
        }

        // The scroll bar is drawn unless DrawScrollBar says otherwise.
        a.flags = new boolean[] { parseBoolean(in.getAttributeValue(null, "DrawScrollBar"), true) };

        // 设置菜单滚动条外观
        a.indices = new int[] { parseInt(in.getAttributeValue(null, "ItemSpace"), 2), parseInt(in.getAttributeValue(null, "ButtonSize1"), 0), parseInt(in.getAttributeValue(null, "ButtonSize2"), 0), parseInt(in.getAttributeValue(null, "ScrollStyle"), 0), parseInt(in.getAttributeValue(null, ATTR_SLIDE_PIX), 10) };
    }

    /**
     * 处理滚动条
     */
    private void parseSlide(SpriteData t, KXmlParser in) {
        // "Slide" and "Handle" are each read twice, once as a bitmap id and once as a colour.
        // parseBitmap returns null for an id that is not in bitmapPaths, so one attribute can
        // serve either use.
        int slideColor, handleColor;
        // 滚动条外观
        t.indices = new int[] { parseInt(in.getAttributeValue(null, ATTR_STYLE), 0), parseInt(in.getAttributeValue(null, "HandlePix"), 0) };

        // 位图引用
        t.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "Slide"), separator), null), parseBitmap(TextUtils.split(in.getAttributeValue(null, "Handle"), separator), null) };

        // 色彩
        slideColor = t.altFrames[0] == null ? -16777216 : 0;
        // The colour defaults depend on whether a bitmap was found. With alpha 0, parseColors adds
        // no alpha bits, so the defaults stay as given.
        handleColor = t.altFrames[1] == null ? -16777216 : 0;
        t.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "Slide"), separator), slideColor, slideColor, 0, 0), parseColors(TextUtils.split(in.getAttributeValue(null, "Handle"), separator), handleColor, handleColor, 0, 0) };
    }

    /**
     * 处理播放列表(ListBox)
     */
    private void parseListBox(SpriteData t, KXmlParser in) {// 播放列表
        // Starts from the Menu attribute set: five bitmaps, ten colours, one flag and five
        // indices. The code below widens the arrays.
        parseMenu(t, in);

        BitmapRef[] refs = t.altFrames;
        t.altFrames = new BitmapRef[6];

        if (refs != null) {
            // The five Menu bitmaps keep positions 0 to 4, and position 5 is the icon bitmap.
            System.arraycopy(refs, 0, t.altFrames, 0, Math.min(refs.length, 5));
        }

        // 图标位图
        t.altFrames[5] = parseBitmap(TextUtils.split(in.getAttributeValue(null, "IconBitmap"), separator), null);

        // 设置列表滚动外观
        if (t.indices != null) {
            int[] values;
            int i, l;
            l = t.indices.length;
            values = new int[l + 4];
            // The five Menu indices are copied and four scroll values are appended. The array
            // grows from length 5 to 9, with ScrollMode at 5 and ScrollStartDelay at 8.
            System.arraycopy(t.indices, 0, values, 0, l);
            t.indices = values;
            i = l;
            t.indices[i++] = parseInt(in.getAttributeValue(null, "ScrollMode"), 0);
            t.indices[i++] = parseInt(in.getAttributeValue(null, "ScrollDelay"), 30);
            t.indices[i++] = parseInt(in.getAttributeValue(null, "ScrollStep"), 2);
            t.indices[i] = parseInt(in.getAttributeValue(null, "ScrollStartDelay"), 2000);
        }
    }

    /**
     * 处理选单列表(HeadLine)
     */
    private void parseHeadLine(SpriteData t, KXmlParser in) {// 选单列表(HeadLine)
        // 位图引用
        t.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "BarSelected"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollBackground"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollHandle"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollButton1"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "ScrollButton2"), separator), null) };

        // 列表色彩
        t.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "FontColorSelected"), separator), 16777215, 16777215, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "BarSelected"), separator), 9951999, 9951999, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "BarForeground"), separator), 1193124, 1193124, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "BarBackground"), separator), 13158600, 13158600, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "ProcessColor"), separator), 11656291, 11656291, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "ProcessBackground"), separator), 16777215, 16777215, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "ProcessFontColor"), separator), 4753371, 4753371, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "ItemRectColor"), separator), 10592673, 10592673, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "ProcessRectColor"), separator), 567039, 567039, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "cutLineColor"), separator), 13360356, 13360356, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "cutLineColor2"), separator), 16644601, 16644601, 0, 256) };

        if (t.altFrames[0] != null)// 有选中背景图时取其透明度
        {
            // With a selection bitmap, the selection colour's alpha slot takes the bitmap's alpha.
            t.offsets[1][3] = t.altFrames[0].getAlpha();
        }

        // 设置列表滚动外观
        t.flags = new boolean[] { parseBoolean(in.getAttributeValue(null, "DrawScrollBar"), true) };

        // Same five scroll indices as parseMenu. The block below appends four more, for nine in
        // all.
        t.indices = new int[] { parseInt(in.getAttributeValue(null, "ItemSpace"), 2), parseInt(in.getAttributeValue(null, "ButtonSize1"), 0), parseInt(in.getAttributeValue(null, "ButtonSize2"), 0), parseInt(in.getAttributeValue(null, "ScrollStyle"), 0), parseInt(in.getAttributeValue(null, ATTR_SLIDE_PIX), 10) };

        BitmapRef[] refs = t.altFrames;
        // Seven bitmap slots: the five above, then IconBitmap1 at 5 and IconBitmap2 at 6.
        t.altFrames = new BitmapRef[7];

        if (refs != null) {
            System.arraycopy(refs, 0, t.altFrames, 0, Math.min(refs.length, 5));
        }

        // 图标位图
        t.altFrames[5] = parseBitmap(TextUtils.split(in.getAttributeValue(null, "IconBitmap1"), separator), null);
        t.altFrames[6] = parseBitmap(TextUtils.split(in.getAttributeValue(null, "IconBitmap2"), separator), null);

        if (t.indices != null) {
            int[] values;
            int i, l;
            l = t.indices.length;
            values = new int[l + 4];
            System.arraycopy(t.indices, 0, values, 0, l);
            t.indices = values;
            i = l;
            t.indices[i++] = parseInt(in.getAttributeValue(null, "ScrollMode"), 0);
            t.indices[i++] = parseInt(in.getAttributeValue(null, "ScrollDelay"), 30);
            t.indices[i++] = parseInt(in.getAttributeValue(null, "ScrollStep"), 2);
            t.indices[i] = parseInt(in.getAttributeValue(null, "ScrollStartDelay"), 2000);
        }
    }

    /**
     * 处理歌词
     */
    private void parseLyricShow(SpriteData t, KXmlParser in) {// 歌词
        // 选中字体色彩
        t.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "FontColorSelected"), separator), 16777215, 16777215, 0, 256) };

        // Only one colour is parsed. The lyric layout takes Style and ItemSpace, both defaulting
        // to 0.
        t.indices = new int[] { parseInt(in.getAttributeValue(null, ATTR_STYLE), 0), parseInt(in.getAttributeValue(null, "ItemSpace"), 0) };
    }

    /**
     * 处理均衡器(Equalizer)
     */
    private void parseEqualizer(SpriteData h, KXmlParser in) {// 均衡器(Equalizer)
        // 滚动条外观
        h.indices = new int[] { parseInt(in.getAttributeValue(null, "SlideWidth"), 10) };

        // 位图引用
        h.altFrames = new BitmapRef[] { parseBitmap(TextUtils.split(in.getAttributeValue(null, "SlideSelectBackground"), separator), null), parseBitmap(TextUtils.split(in.getAttributeValue(null, "SlideBackground"), separator), null),
                parseBitmap(TextUtils.split(in.getAttributeValue(null, "Slide"), separator), null), parseBitmap(TextUtils.split(in.getAttributeValue(null, "SlideHandle"), separator), null) };

        // The Slide and SlideHandle colour defaults depend on whether their bitmaps exist, as in
        // parseSlide.
        int slideColor = h.altFrames[2] == null ? -16777216 : 0;
        int handleColor = h.altFrames[3] == null ? -16777216 : 0;

        // 色彩
        h.offsets = new int[][] { parseColors(TextUtils.split(in.getAttributeValue(null, "SlideBackground"), separator), 16777215, 16777215, 0, 256),
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "SlideBorder"), separator), -1, -1, 0, 256), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "Slide"), separator), slideColor, slideColor, 0, 0), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "SlideHandle"), separator), handleColor, handleColor, 0, 0), 
                                  parseColors(TextUtils.split(in.getAttributeValue(null, "SlideSelectBackground"), separator), 16777215, 16777215, 0, 256) };
    }

    /**
     * 解析位图引用
     */
    private BitmapRef parseBitmap(String[] markers, BitmapRef defaultValue) {
        // markers is a split attribute. Part 0 is a bitmap id, and the optional parts 1 to 3 carry
        // region, alpha and scaling. A null array gives null, and so does an id missing from
        // bitmapPaths.
        if (markers == null) {
            return null;
        }

        BitmapRef bitmapRef = new BitmapRef();
        String path = markers[0];

        bitmapRef.setPath((path != null) ? (String) bitmapPaths.get(path) : null);

        if (bitmapRef.getPath() != null) {
            // Part 1 may be a region, an alpha or a scale flag, tried in that order.
            // "bg|0,0,20,10|128|true" gives region 0,0,20,10, alpha 128 and scaled. "bg|200" gives
            // alpha 200. "bg|true" gives alpha 0 and scaled.
            if (markers.length > 1) {
                bitmapRef.setRegion(parseRect(markers[1], null));
                if (bitmapRef.getRegion() == null) {
                    bitmapRef.setAlpha(parseInt(markers[1], -1));
                    if (bitmapRef.getAlpha() < 0) {
                        bitmapRef.setAlpha(0);
                        bitmapRef.setScaled(parseBoolean(markers[1], false));
                    }
                }

                if (markers.length > 2) {
                    // Part 2 is an alpha, or a scale flag when it is not a number. An alpha here
                    // overwrites one taken from part 1.
                    bitmapRef.setAlpha(parseInt(markers[2], -1));
                    if (bitmapRef.getAlpha() < 0) {
                        bitmapRef.setAlpha(0);
                        bitmapRef.setScaled(parseBoolean(markers[2], false));
                    }
                }

                if (markers.length > 3) {
                    bitmapRef.setScaled(parseBoolean(markers[3], false));
                }
            }
        } else {
            bitmapRef = null;
        }

        return bitmapRef;
    }

    /**
     * 解析布尔值
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value != null) {
            // "0" and "1" must match exactly, while "false" and "true" match in any case. Anything
            // else, such as "yes", gives the default.
            if (value.equals("0") || value.toLowerCase().equals("false")) {
                return false;
            } else if (value.equals("1") || value.toLowerCase().equals("true")) {
                return true;
            }
        }
        return defaultValue;
    }

    /**
     * 解析整数值
     */
    private static int parseInt(String value, int defaultValue) {
        // A null value throws at trim and returns the default, like any unparsable text. "#ff"
        // gives 255, "0x10" gives 16 and "12" gives 12.
        try {
            String text = value.trim();

            if (text.startsWith("#")) {
                // Parsing as long and then casting keeps the low 32 bits, so "#FF000000" gives
                // -16777216, which Integer.parseInt would refuse.
                return (int) Long.parseLong(text.substring(1), 0x10);
            } else {
                return ( text.startsWith("0x") || text.startsWith("0X") ) ? (int) Long.parseLong(text.substring(2), 0x10) : (int) Long.parseLong(text);
            }
        } catch (Exception x) {
            return defaultValue;
        }
    }

    /**
     * 解析字体编码: 直接给出 Font, 或按 外观+样式+大小 拼成十六进制
     */
    private int parseFont(String fontSize, String fontStyle, String fontFace, String font, int defaultValue) {
        // Font takes priority as a ready-made code. Otherwise face, style and size are joined as
        // hex digits. For example face "1", style "2" and size "1" give "121", which is 289, and
        // createFont reads that as size 1, style 2, face 1.
        if (font != null) {
            return parseInt(font, 0);
        }
        if (fontSize == null) {
            fontSize = "0";
        }
        if (fontStyle == null) {
            fontStyle = "0";
        }
        if (fontFace == null) {
            fontFace = "0";
        }
        try {
            String size = fontSize.trim();
            String style = fontStyle.trim();
            String face = fontFace.trim();
            return (int) Long.parseLong(face + style + size, 16);
        } catch (Exception x) {
            return 0;
        }
    }

    /**
     * 解析颜色数组
     */
    private int[] parseColors(String[] colors, int primaryColor, int secondaryColor, int defaultValue, int alpha) {
        // The result is {primary, secondary, third value, alpha}. Alpha defaults of 0 and 256 both
        // add nothing to the high byte, because 256 & 0xff is 0.
        primaryColor |= ((alpha & 0xff) << 24);// 主色
        secondaryColor |= ((alpha & 0xff) << 24);// 辅色
        String[] parts;
        int[] result = { primaryColor, secondaryColor, defaultValue, alpha };

        if (colors != null) {
            // 解析色彩
            if ((parts = TextUtils.split(colors[0], ",")) != null) {
                // The first "|" part holds up to three comma-separated values. For example
                // "#FF0000,#0000FF,1|128" gives primary #FF0000, secondary #0000FF, third 1 and
                // alpha 128.
                result[0] = parseInt(parts[0], primaryColor);
                if (parts.length > 1) {
                    result[1] = parseInt(parts[1], secondaryColor);
                    if (parts.length > 2) {
                        result[2] = parseInt(parts[2], defaultValue);
                    }
                } else if (primaryColor == secondaryColor) {
                    // One colour given while the defaults match: the secondary follows the
                    // primary, so applyStyle sees equal values and draws no gradient.
                    result[1] = result[0];
                }
            } else if (primaryColor == secondaryColor) {
                result[1] = result[0];
            }

            // 解析透明度
            if (colors.length > 1) {
                // The second "|" part is the alpha. Only values from 0 to 255 are merged into the
                // top byte. OR cannot clear alpha bits that a colour like "#FF000000" already set.
                result[3] = parseInt(colors[1], alpha);

                if ((result[3] >= 0) && (result[3] < 256)) {
                    result[0] |= ((result[3] & 0xff) << 24);
                    result[1] |= ((result[3] & 0xff) << 24);
                }
            }
        }

        return result;
    }

    /**
     * 解析矩形
     */
    private Rect parseRect(String clip, Rect defaultValue) {
        // Reads "x,y,w,h". Fewer than three commas makes indexOf return -1, and the substring call
        // then throws, so "1,2,3" gives null. A piece that does not parse becomes 0.
        int src, dest;

        try {
            Rect rect = new Rect();
            src = clip.indexOf(',');
            rect.setX(parseInt(clip.substring(0, src).trim(), 0));
            clip = clip.substring(src + 1);

            dest = clip.indexOf(',');
            rect.setY(parseInt(clip.substring(0, dest).trim(), 0));
            clip = clip.substring(dest + 1);

            src = clip.indexOf(',');
            rect.setWidth(parseInt(clip.substring(0, src).trim(), 0));
            // Everything after the third comma is the height, so "1,2,3,4,5" gives height 0
            // because "4,5" does not parse.
            rect.setHeight(parseInt(clip.substring(src + 1).trim(), 0));
            return rect;

        } catch (Exception x) {
            return null;
        }
    }

    /**
     * 解析动作序列
     */
    private int[] parseActions(String actions) {
        // Turns "name(args)|..." into opcodes starting at index 5, leaving the first five slots at
        // 0. show is 1, hide 2, move 3, sleep 4, wait 16, goto 256 and end 65535, each followed by
        // its operands.
        int actionCount, paramCount;
        int result[], param;
        int actionEnd, actionStart, argStart;
        int comma, comma2, comma3;
        String action;

        // Null or blank input gives null, which the Event handling stores as the value.
        if ((actions == null) || (actions.trim().length() <= 0)) {
            return null;
        }

        // The action count is the number of "|" characters plus one. The array leaves five slots
        // per action, which is the most any action uses, as move does.
        for (actionCount = 0, actionEnd = 0; actionEnd < actions.length(); actionEnd++) {
            if (actions.charAt(actionEnd) == '|') {
                actionCount++;
            }
        }
        actionCount++;

        // 5 个头部位置, 每个动作最多占 5 个位置
        result = new int[5 + actionCount + (actionCount << 2)];

        paramCount = 5;

        actionStart = 0;
        actionEnd = 0;

        while (actionEnd < actions.length()) {
            // 检查当前动作
            if ((actionEnd = actions.indexOf('|', actionStart)) < 0) {
                // The last action runs to the end of the string.
                actionEnd = actions.length();
            }

            // actionStart moves past the "|", so the next search begins at the next action.
            action = actions.substring(actionStart, actionEnd).trim();
            actionStart = actionEnd + 1;

            // 得到括号内参数的位置
            if (((argStart = action.indexOf('(')) > 0) && ((param = action.indexOf(')')) > argStart++)) {

                // Only entered when "(" is not the first character and ")" comes after it.
                // argStart then points just past "(". Anything else, such as "hide" without
                // parentheses, is ignored.
                if (action.startsWith("show(")) // show
                {
                    // "show(3,4)" gives 1,3,4. Without a comma, both operands are
                    // Integer.MAX_VALUE.
                    comma = action.indexOf(',');
                    result[paramCount++] = 1;
                    if (comma > argStart) {
                        result[paramCount++] = parseInt(action.substring(argStart, comma++), 0);
                        result[paramCount++] = parseInt(action.substring(comma, param), 0);
                    } else {
                        result[paramCount++] = Integer.MAX_VALUE;
                        result[paramCount++] = Integer.MAX_VALUE;
                    }
                    
                } else if (action.startsWith("hide(")) {// hide
                    result[paramCount++] = 2;
                    
                } else if (action.startsWith("move(")) // move
                {
                    // move always takes five slots, opcode 3 plus four operands, even when the
                    // arguments are missing. The missing operands stay 0, except the third, which
                    // falls back to 5. For example, "move(10)" yields 3,10,0,5,0.
                    comma = action.indexOf(',');
                    result[paramCount++] = 3;
                    if (comma > argStart) {
                        result[paramCount++] = parseInt(action.substring(argStart, comma++), 0);

                        if ((comma2 = action.indexOf(',', comma)) > comma) {
                            result[paramCount++] = parseInt(action.substring(comma, comma2++), 0);
                            if ((comma3 = action.indexOf(',', comma2)) > comma2) {

                                result[paramCount++] = parseInt(action.substring(comma2, comma3++), 5);
                                result[paramCount++] = parseInt(action.substring(comma3, param), 0);
                            } else {
                                result[paramCount++] = parseInt(action.substring(comma2, param), 5);
                                paramCount++;
                            }
                        } else {
                            // With two arguments, the second is parsed, the third operand falls
                            // back to 5 and the fourth stays 0.
                            result[paramCount++] = parseInt(action.substring(comma, param), 0);
                            result[paramCount] = 5;
                            paramCount += 2;
                        }
                    } else {
                        // With one argument or none, it is the first operand, the second and
                        // fourth stay 0 and the third is set to 5.
                        result[paramCount] = parseInt(action.substring(argStart, param), 0);
                        result[paramCount + 2] = 5;
                        paramCount += 4;
                    }
                    
                } else if (action.startsWith("sleep(")) // sleep
                {
                    result[paramCount++] = 4;
                    // A sleep whose argument does not parse waits 100.
                    result[paramCount++] = parseInt(action.substring(argStart, param), 100);
                    
                } else if (action.startsWith("goto(")) // goto
                {
                    result[paramCount++] = 256;
                    result[paramCount++] = parseInt(action.substring(argStart, param), 0);
                    
                } else if (action.startsWith("wait(")) // wait
                {
                    result[paramCount++] = 16;
                    result[paramCount++] = parseInt(action.substring(argStart, param), 0);
                    
                } else if (action.startsWith("end(")) // end
                {
                    result[paramCount++] = 65535;
                }
            }
        }

        // When at least one action was recognised, 65535 is appended if the last slot written is
        // not already 65535 and there is room. "hide()|sleep(50)" gives 2,4,50,65535 from index 5.
        // Input where nothing is recognised, such as "foo()", gives null.
        if (paramCount > 5) {
            if ((result[paramCount - 1] != 65535) && (paramCount < result.length)) {
                result[paramCount] = 65535; // 添加 "end"
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * 创建字体
     */
    public static Font2 createFont(int font) {
        int fontBits, attr, face;

        // Decodes the code that parseFont builds. For example 289 (0x121) gives size nibble 1
        // (medium), style nibble 2 (italic) and face nibble 1 (secondary).
        fontBits = font;
        // Lowest nibble is the size: 2 is secondary, 1 is medium, and anything else is the default
        // size.
        switch (fontBits & 0x000f// 字体大小
        ) {
            case 2:
                attr = Font2.SIZE_SECONDARY;
                break;
            case 1:
                attr = Font2.SIZE_MEDIUM;
                break;
            default:
                attr = Font2.SIZE_DEFAULT;
                break;
        }

        // Second nibble is the style, third nibble is the face, in the same order that parseFont
        // concatenates them.
        fontBits >>= 4;// 字体样式
        // The parameter font is reused to hold the style constant.
        switch (fontBits & 0x000f) {
            case 1:
                font = Font2.STYLE_BOLD;
                break;
            case 2:
                font = Font2.STYLE_ITALIC;
                break;
            case 3:
                font = Font2.STYLE_UNDERLINED;
                break;
            default:
                font = Font2.STYLE_PLAIN;
                break;
        }

        fontBits >>= 4;// 字体外观
        switch (fontBits & 0x000f) {
            case 1:
                face = Font2.FACE_SECONDARY;
                break;
            case 2:
                // Face nibble 2 passes 0 directly as the face value.
                face = 0;
                break;
            default:
                face = Font2.FACE_DEFAULT;
                break;
        }

        return Font2.getFont(face, font, attr);
    }

    /**
     * 打开资源
     */
    public static InputStream openResource(String mark) {
        InputStream result = null;
        try {
            // A "file:" path is opened through Connector as given.
            if (mark.startsWith("file:")) {
                result = Connector.openInputStream(mark);// s=file:///*.*
            } else if (mark.startsWith("resource:")) {
                // The class used for resource lookups is found once and cached in loaderClass.
                Class c = loaderClass;
                if (c == null) {
                    try {
                        c = Class.forName("SkinLoader");
                    } catch (ClassNotFoundException ex) {
                        throw new NoClassDefFoundError(ex.getMessage());
                    }
                    loaderClass = c;
                }

                String name = mark.substring(mark.indexOf(':') + 1);
                while (name.startsWith("//")) name = name.substring(1);
                result = c.getResourceAsStream(name);
            }
        } catch (Exception ex) {
            Logger.log(ex.getMessage() + ":" + mark, true);
        }
        return result;
    }

    /**
     * 将 SpriteData 应用到组件
     */
    public static void applyStyle(SpriteData source, UiComponent target) {
        if ((source == null) || (target == null)) {
            return;
        }
        if (source == null) {
            return;
        }

        // Reads the slots that applyCommonAttributes fills. The font code in id goes through
        // createFont.
        target.setStyle(createFont(source.id));

        if (source.name != null) {
            target.setText(source.name);
        }

        // The Enable flag sets focusability and the Visible flag sets enabled.
        target.setFocusable(source.enabled[0]);
        target.setEnabled(source.enabled[1]);

        target.setForegroundColor(source.cells[0][0]);
        target.setBackgroundColor(source.cells[1][0]);
        target.setBorderColor(source.cells[2][0]);
        // The border entry is reused. Its second and third values become the arc width and height,
        // and its alpha part becomes the border style.
        target.setArcWidth(source.cells[2][1]);
        target.setArcHeight(source.cells[2][2]);
        target.setBorderStyle(source.cells[2][3]);
        target.setFocusColor(source.cells[3][0]);

        // Either Rect may be null when Rect or Padding was missing or malformed.
        target.setBounds(source.sprites[0]);
        target.setClipRegion(source.sprites[1]);
        target.setImageMode(source.sizes[0]);

        if (source.frames[0] != null) {
            // A scaled background bitmap is sized to the target, so setBounds above must run
            // first.
            if (source.frames[0].isScaled()) {
                // Scaled bitmaps are sized to the target's getWidth and getHeight, the values also used
                // below as width and height.
                source.frames[0].setWidth(target.getWidth());
                source.frames[0].setHeight(target.getHeight());
            }

            target.setImage(source.frames[0].getImage());
            target.setImageRegion(source.frames[0].getRegion());

            // A bitmap with positive alpha ORs 0x1000000 into the background colour that the
            // component already holds.
            if( source.frames[0].getAlpha() > 0 ) 
                target.setBackgroundColor(target.getBackgroundColor() | 0x1000000);
            
        } else {
            // Without a background bitmap, the image and region are cleared so that a previous
            // style does not leave them set.
            target.setImage((Image) null);
            target.setImageRegion((Rect) null);
        }

        // 没有背景图时按背景色生成图像
        if ((target.getImage() == null) && (target.getWidth() > 0) && (target.getHeight() > 0)) {
            int w = target.getWidth();
            int h = target.getHeight();

            // Different start and end colours produce a gradient. When their alpha bytes differ,
            // one side is cut to an eighth and mode 2 is used: with direction 0, 240x320 becomes
            // 240x40, otherwise the width is cut. Matching alphas keep full size with mode 0.
            if (source.cells[1][0] != source.cells[1][1]) {
                if ((source.cells[1][0] & 0xff000000) != (source.cells[1][1] & 0xff000000)) {
                    if (source.cells[1][2] == 0) {
                        h >>= 3;
                    } else {
                        w >>= 3;
                    }
                    target.setImageMode(2);
                } else {
                    target.setImageMode(0);
                }
                target.setImage(ImageUtil.createGradient(w, h, source.cells[1][0], source.cells[1][1], source.cells[1][2]));
                return;
            }

            // A single colour with alpha between 1 and 254 gets a filled image with its longer
            // side cut to an eighth, so 240x320 becomes 240x40, drawn in mode 2. A fully opaque or
            // fully clear colour gets no image.
            if( target.getBackgroundColor() >>> 24 > 0 && target.getBackgroundColor() >>> 24 < 255 ) {
                if (w > h) {
                    w >>= 3;
                } else {
                    h >>= 3;
                }
                target.setImage(ImageUtil.createFilled(w, h, source.cells[1][0]));
                target.setImageMode(2);
            }
        }
    }

}
