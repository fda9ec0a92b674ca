/*
 * Holds one screen's description: its name, six layout numbers, child nodes, a property table and
 * optional menu and command sprite sets. applyTo copies the name, mode, sprites and properties
 * onto a CoverScreen. clearFrom cancels and removes handler children, releases the main area and
 * sets each property key to null. Screens named Main, List or Lyric are marked special.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScreenInfo
{
	private String name;
	private Vector items;
	private Hashtable props;
	private int left;
	private int scrollLeft;
	private int top;
	private int scrollTop;
	private int height;
	private int width;
	private boolean special;
	private SpriteData menu;
	private SpriteData leftCommand;
	private SpriteData rightCommand;
	private SpriteData middleCommand;
	
	public ScreenInfo() {
		this.items = new Vector();
		this.props = new Hashtable();
		this.leftCommand = null;
		this.rightCommand = null;
		this.middleCommand = null;
	}
	
	/**
	 * The name must not be null, since equals is called on it directly.
	 */
	private ScreenInfo(final String name) {
		this.items = new Vector();
		this.props = new Hashtable();
		this.leftCommand = null;
		this.rightCommand = null;
		this.middleCommand = null;
		this.name = name;
		if (name.equals("Main") || name.equals("List") || name.equals("Lyric")) {
			this.special = true;
		}
		else {
			this.special = false;
		}
	}
	
	public ScreenInfo(final String name, final SpriteData menu) {
		this(name);
		this.menu = menu;
	}
	
	public final String getName() {
		return this.name;
	}

	public final void setLayout(final int left, final int scrollLeft, final int top, final int scrollTop, final int height, final int width) {
		this.left = left;
		this.scrollLeft = scrollLeft;
		this.top = top;
		this.scrollTop = scrollTop;
		this.height = height;
		this.width = width;
	}

	public final Vector getItems() {
		return this.items;
	}
	
	public final Hashtable getProps() {
		return this.props;
	}
	
	public final void addItem(final ChildNode info) {
		this.items.addElement(info);
	}

	public final int getLeft() {
		return this.left;
	}
	
	public final int getScrollLeft() {
		return this.scrollLeft;
	}
	
	public final int getTop() {
		return this.top;
	}
	
	public final int getScrollTop() {
		return this.scrollTop;
	}
	
	public final int getHeight() {
		return this.height;
	}
	
	public final int getWidth() {
		return this.width;
	}
	
	public static void applyTo(final CoverScreen dest, final ScreenInfo val) {
		if (dest == null || val == null) {
			return;
		}
		String name;
		// The CommonTop and CommonBottom screens do not set the destination's description; every
		// other name does.
		if (!(name = val.name).equals("CommonBottom") && !name.equals("CommonTop")) {
			dest.setDescription(name);
		}
		// The special flag is always pushed, while each sprite set is passed on only when present;
		// otherwise its setter is not called.
		dest.setMainMode(val.special);
		if (val.menu != null) {
			dest.setSelection(val.menu);
		}
		String key;
		// Left, right and middle command sprites go to the pressed, focus and alternate themes in
		// that order.
		if (val.leftCommand != null) {
			dest.setPressedTheme(val.leftCommand);
		}
		if (val.rightCommand != null) {
			dest.setFocusTheme(val.rightCommand);
		}
		if (val.middleCommand != null) {
			dest.setAltTheme(val.middleCommand);
		}
		final Hashtable items = val.props;
		for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
			key = (String)keys.nextElement();
			dest.putProperty(key, items.get(key));
		}
	}
	
	public static void clearFrom(final CoverScreen dest, final ScreenInfo val) {
		if (val == null || dest == null) {
			return;
		}
		ChildNode info;
		for (Enumeration iter = val.items.elements(); iter.hasMoreElements();) {
			info = (ChildNode)iter.nextElement();
			// Only ScreenHandler children are cancelled and removed; other nodes stay on the
			// destination. A handler's description also serves as a property key, which is
			// cleared.
			if (info instanceof ScreenHandler) {
				((ScreenHandler) info).cancel();
				if (info.getDescription() != null) {
					dest.putProperty(info.getDescription(), null);
				}
				dest.removeItem(info);
			}
		}
		// After the release, each key in this screen's property table is put back as null,
		// whatever value it holds now.
		dest.releaseMain();
		String key;
		Hashtable items = val.props;
		for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
			key = (String)keys.nextElement();
			dest.putProperty(key, null);
		}
	}
	
	public final boolean isSpecial() {
		return this.special;
	}

	public final void setLeftCommand(final SpriteData leftCommand) {
		this.leftCommand = leftCommand;
	}
	
	public final void setRightCommand(final SpriteData rightCommand) {
		this.rightCommand = rightCommand;
	}
	
	public final void setMiddleCommand(final SpriteData middleCommand) {
		this.middleCommand = middleCommand;
	}

}
