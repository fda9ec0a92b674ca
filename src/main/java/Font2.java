/*
 * Wraps MIDP fonts so the rest of the program measures and draws text through one type, without
 * bitmap fonts. getFont gives back one shared wrapper per face, style and size from a static
 * cache. getDefault builds one wrapper for the device default font on first use. The instance
 * methods hand each call to the wrapped Font.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 应用字体: 包装系统字体
 */
public final class Font2 {

    public static final int STYLE_PLAIN = Font.STYLE_PLAIN;
    public static final int STYLE_BOLD = Font.STYLE_BOLD;
    public static final int STYLE_ITALIC = Font.STYLE_ITALIC;
    public static final int STYLE_UNDERLINED = Font.STYLE_UNDERLINED;
    public static final int SIZE_SMALL = Font.SIZE_SMALL;
    public static final int SIZE_MEDIUM = Font.SIZE_MEDIUM;

    /**
     * The named faces, sizes and styles below are presets picked from the MIDP constants, and
     * several of them share one value.
     */
    public static final int SIZE_DEFAULT = Font.SIZE_SMALL;
    public static final int SIZE_SECONDARY = Font.SIZE_LARGE;
    public static final int FACE_DEFAULT = Font.FACE_PROPORTIONAL;
    public static final int FACE_SECONDARY = Font.FACE_MONOSPACE;

    public static final int DEFAULT_STYLE = Font.STYLE_BOLD;
    public static final int LIST_STYLE = Font.STYLE_BOLD;
    public static final int FOOTER_STYLE = Font.STYLE_BOLD;
    public static final int THUMBNAIL = Font.STYLE_BOLD;
    public static final int DEFAULT_SIZE = Font.SIZE_SMALL;
    public static final int PANEL_SIZE = Font.SIZE_SMALL;
    public static final int TITLE_SIZE = Font.SIZE_LARGE;

    /**
     * Cache keyed by the packed face, style and size. Entries are never removed.
     */
    private static Hashtable fonts = new Hashtable();
    private static Font2 defaultFont;

    private Font font;

    public Font2(Font f) {
        font = f;
    }

    public static Font2 getFont(int face, int style, int size) {
        // Packs the three values into one int, with one byte each for style and size. For example,
        // proportional face 64, bold style 1 and small size 8 give 0x400108.
        Integer key = new Integer((face << 16) | (style << 8) | size);
        Font2 f = (Font2) fonts.get(key);
        if (f == null) {
            f = new Font2(Font.getFont(face, style, size));
            fonts.put(key, f);
        }
        return f;
    }

    public static Font2 getDefault() {
        if (defaultFont == null) {
            // Kept apart from the cache, so it is a different object from any wrapper that getFont
            // returns.
            defaultFont = new Font2(Font.getDefaultFont());
        }
        return defaultFont;
    }

    /**
     * 位图字体: 没有字体文件格式, 始终使用系统字体
     */
    public static boolean isBitmapFont() {
        return false;
    }

    public static int load(InputStream in, int byteCount) {
        // No font file is read: the method returns -1 whatever the stream holds.
        return -1;
    }

    public static int drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.drawChar(c, x, y, anchor);
        // The returned advance is measured with the Graphics' current font, not with any Font2.
        return g.getFont().charWidth(c);
    }

    public Font getNativeFont() {
        return font;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getFace() {
        return font.getFace();
    }

    public int getStyle() {
        return font.getStyle();
    }

    public int getSize() {
        return font.getSize();
    }
}
