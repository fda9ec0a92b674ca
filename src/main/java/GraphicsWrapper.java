import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin wrapper over an LCDUI Graphics that sends text through Font2's bitmap glyphs when
 * Font2.isBitmapFont() is true, and to the native Graphics otherwise.
 */
public final class GraphicsWrapper
{

	/* 对齐方式 */
    public static int ANCHOR_BOTTOM = 32; // 底部对齐
    public static int ANCHOR_HCENTER = 1; // 水平居中对齐
    /**
     * Has the same value as ANCHOR_HCENTER, so a test against either constant matches the other.
     * These constants are non-final statics, so assigning one changes every anchor test that uses
     * it.
     */
    public static int ANCHOR_CENTER = 1; //默认居中对齐
    public static int ANCHOR_LEFT = 4; // 左对齐
    public static int ANCHOR_RIGHT = 8; // 右对齐
    public static int ANCHOR_NONE = 0; // 无对齐方式
    public static int ANCHOR_TOP = 16; // 顶部对齐

	/**
	 * Only the bitmap path of drawString reads this, so setFont must be called before drawing text
	 * with a bitmap font.
	 */
	private Font2 font;
	private Graphics graphics = null;
    public static int ANCHOR_VCENTER = 2; // 垂直居中对齐
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16;
    public static final int ALIGN_HCENTER = 1, ALIGN_VCENTER = 2;

    public GraphicsWrapper(Graphics g)
	{
		graphics = g;
	}
    /**
     * 将当前裁剪区域与指定的矩形区域求交集
     * @param x	指定的矩形区域的左上角的X值
     * @param y	指定的矩形区域的左上角的Y值
     * @param width	指定的矩形区域的宽
     * @param height	指定的矩形区域的高
     */
	public final void clipRect(final int x, final int y, final int width, final int height)
	{
		graphics.clipRect(x, y, width, height);
	}
	/**
	 * 以指定的锚点对齐方式画字符
	 * @param character	指定字符
	 * @param x	X值
	 * @param y	Y值
	 * @param anchor	对齐方式
	 */
	public final void drawChar(final char character, final int x, final int y, final int anchor)
	{
		if(Font2.isBitmapFont())
		{
			Font2.drawChar(graphics, character, x, y, anchor);
		}
		else
		{
			graphics.drawChar(character, x, y, anchor);
		}
	}
	/**
	 * 用指定的对齐方式画指定的图像
	 * @param image	指定图像
	 * @param x	X值
	 * @param y	Y值
	 * @param anchor	对齐方式
	 */
	public final void drawImage(final Image image, final int x, final int y, final int anchor)
	{
			graphics.drawImage(image, x, y, anchor);
	}
	/**
	 * 绘制直线
	 * @param x1	直线的起始X值
	 * @param y1	直线的起始Y值
	 * @param x2	直线的终点X值
	 * @param y2	直线的终点Y值
	 */
	public final void drawLine(final int x1, final int y1, final int x2, final int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}
	/**
	 * 绘制指定的图像区域，区域超出源图像时不绘制
	 * @param src	源图像
	 * @param x_src	X 值
	 * @param y_src	Y 值
	 * @param width	宽
	 * @param height	高
	 * @param transform	翻转方式（未使用，总是不翻转）
	 * @param x_dest	指定图像数据绘制一个的目的 X值
	 * @param y_dest	指定图像数据绘制一个的目的 Y值
	 * @param anchor	对齐方式
	 */
	public final void drawImageRegion(final Image src, final int x_src, final int y_src, final int width, final int height, final int transform, final int x_dest, final int y_dest, final int anchor)
	{
		// A null image or a source region past the right or bottom edge draws nothing and raises
		// no error.
		if ( null == src )
		{
			return;
		}
		// For example, with a 100-pixel-wide image, x_src 90 and width 20 give 110 > 100, so
		// nothing is drawn. Negative x_src or y_src are not checked here.
		if ( src.getWidth() < (x_src + width) ||
			 src.getHeight() < (y_src + height) )
		{
			return;
		}

			// Transform is always passed as 0, whatever the caller gave.
			graphics.drawRegion(src, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);
	}
	/**
	 * 绘制圆角矩形，参数同fillArc
	 * @param arcWidth	水平圆角的直径
	 * @param arcHeight	垂直圆角的直径
	 */
	public final void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth , final int arcHeight)
	{
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);		
	}
	/**
	 * 在指定坐标绘制字符串
	 * @param text	指定字符串
	 * @param x	X坐标值
	 * @param y	Y坐标值
	 * @param anchor	对齐方式
	 */
	public final void drawString(final String text, int x, int y, final int anchor)
	{
		if(Font2.isBitmapFont())
		{
			// The bitmap path positions the text by hand. RIGHT moves x left by the full string
			// width. Otherwise a CENTER bit moves it by half; for example, a width of 40 at x 100
			// starts drawing at 80.
			if ((anchor & ANCHOR_RIGHT) != 0)
			{
				x -= font.stringWidth(text);
			}
			else if ((anchor & ANCHOR_CENTER) != 0)
			{
				x -= (font.stringWidth(text) >> 1);
			}

			// Only BOTTOM is adjusted vertically; any other vertical bit is drawn as top-aligned.
			if ((anchor & ANCHOR_BOTTOM) != 0)
			{
				y -= font.getHeight();
			}
			// text is not null-checked on this path, unlike the native branch. Each drawChar call
			// returns the advance added to x, and characters are drawn with anchor 0 because
			// alignment has already been applied.
			for ( int i = 0; i < text.length(); i++ )
			{
				x += Font2.drawChar( graphics, text.charAt( i ), x, y, 0 );
			}
		
		}
		else
		{
			if ( null != text )
			{
				graphics.drawString(text, x, y, anchor);
			}
		}
	}
	/**
	 * 填充一个扇形或圆形
	 */
	public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
	{
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}
	/**
	 * 填充以(x, y)为左上角和width，high为宽高的矩形
	 */
	public final void fillRect(final int x, final int y, final int width, final int height)

	{
        graphics.fillRect(x, y,width ,height);
	}
	/**
	 * 填充带圆角矩形，参数同drawRoundRect
	 */
	public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight)
	{
		graphics.fillRoundRect(x, y,width ,height,arcWidth,arcHeight);
	}
	/**
	 * 填充以(x1, y1) (x2, y2)和(x3, y3)为顶点的三角形
	 */
	public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3)
	{
		graphics.fillTriangle( x1,  y1,  x2,  y2,  x3,  y3);
	}
	/**
	 * 获得当前裁剪矩形的高
	 */
	public final int getClipHeight()
	{
		return graphics.getClipHeight();
	}
	/**
	 * 获得当前裁剪矩形的宽
	 */
	public final int getClipWidth()
	{
		return graphics.getClipWidth();
	}
	/**
	 * 获得当前裁剪矩形的X值
	 */
	public final int getClipX()
	{
		return graphics.getClipX();
	}
	/**
	 * 获得当前裁剪矩形的Y值
	 */
	public final int getClipY()
	{
		return graphics.getClipY();
	}
	/**
	 * 获得当前画板颜色
	 */
	public final int getColor()
	{
		return graphics.getColor();
	}
	/**
	 * 获得当前使用的字体
	 */
	public final Font2 getFont()
	{
		return font;
	}
	/**
	 * 设置裁剪矩形
	 * @param x	裁剪矩形的左上角X值
	 * @param y	裁剪矩形的左上角Y值
	 * @param width	裁剪矩形的宽
	 * @param height	裁剪矩形的高
	 */
	public final void setClip(int x, int y, int width, int height)
	{
			graphics.setClip(x, y, width, height);
	}
	/**
	 * 设置画图颜色
	 */
	public final void setColor(final int color)
	{
		graphics.setColor(color);
	}
	/**
	 * 设置画图使用的字体
	 * @param f	要使用的字体
	 */
	public final void setFont(final Font2 f)
	{
		// The Font2 is stored before its native font is applied, so getFont returns it on both
		// paths. A null f throws at getNativeFont.
		font = f;
		graphics.setFont(f.getNativeFont());
	}
	/**
	 * 设置画图使用的线型样式
	 * @param strokeStyle	线型样式
	 */
	public final void setStrokeStyle(final int strokeStyle)
	{
		graphics.setStrokeStyle(strokeStyle);
	}
	/**
	 * 移动Graphics实例中当前画板的坐标原点
	 * @param x	X方向的移动量
	 * @param y	Y方向的移动量
	 */
	public final void translate(final int x, final int y)
	{
		graphics.translate(x, y);
	}
}
