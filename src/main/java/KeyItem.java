/*
 * Form item that captures one key and shows its name. Its value holds the key code, with bit 16
 * set when the key repeated. A press stores the code and saves the previous value, a release
 * notifies listeners if the value changed, and commit puts the saved value back. Navigation keys
 * are ignored so focus can still move, but traversal is refused while a captured key is held. The
 * OK command, handled by ItemCommandHandler through the static helpers, clears the value to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class KeyItem extends CustomItem
{
	private int value;
	private int savedValue;
	private int heldKey;
	private boolean noRepeat;
	private boolean enabled;
	private Font font;
	private Command command;
	
	public KeyItem(final String label) {
		super(label);
		this.value = 0;
		this.savedValue = 0;
		this.heldKey = 0;
		this.noRepeat = false;
		this.enabled = true;
		this.command = new Command(StringTable.strings[172], Command.OK, 0);
		this.setup();
	}
	
	public KeyItem(final String label, final boolean singlePress) {
		super(label);
		this.value = 0;
		this.savedValue = 0;
		this.heldKey = 0;
		this.noRepeat = false;
		this.enabled = true;
		this.command = new Command(StringTable.strings[172], Command.OK, 0);
		// This form turns off capture of repeated keys.
		this.noRepeat = true;
		this.setup();
	}
	
	private void setup() {
		super.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
		if (this.font == null) {
			this.font = Font.getDefaultFont();
		}
		super.setDefaultCommand(this.command);
		super.setItemCommandListener(new ItemCommandHandler(this));
	}
	
	protected final int getMinContentHeight() {
		return this.font.getHeight() + 2;
	}
	
	protected final boolean traverse(final int dir, final int viewportWidth, final int viewportHeight, final int[] visRect_inout) {
		// While a non-navigation key is down, returning true keeps focus here, so pressing that
		// key does not move it.
		if (this.heldKey != 0 && !this.isNavKey(this.heldKey)) {
			return true;
		}
		return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
	}
	
	protected final int getMinContentWidth() {
		return 150;
	}
	
	protected final int getPrefContentHeight(final int width) {
		return this.font.getHeight() + 2;
	}
	
	protected final int getPrefContentWidth(final int height) {
		return 150;
	}
	
	protected final void paint(final Graphics g, final int w, final int h) {
		g.setColor(13684944);
		g.fillRect(0, 0, w, h);
		if (this.enabled) {
			g.setColor(0);
		}
		else {
			g.setColor(13947080);
		}
		g.setFont(this.font);
		// The label is drawn centred, from the top edge of the item.
		g.drawString(keyLabel(this.value, true), w >> 1, 0, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final int getValue() {
		return this.value;
	}
	
	public final void setValue(final int value) {
		this.value = value;
	}
	
	private boolean changeValue(final int newValue) {
		if (newValue != this.value) {
			this.value = newValue;
			return true;
		}
		return false;
	}
	
	protected final void keyPressed(final int keyCode) {
		this.heldKey = keyCode;
		// The value before the press is saved so keyReleased can tell whether it changed and
		// commit can restore it.
		this.savedValue = this.value;
		if (this.enabled && !this.isNavKey(keyCode) && this.changeValue(keyCode)) {
			super.repaint();
		}
	}
	
	protected final void keyRepeated(final int keyCode) {
		// bit 16 marks a held (repeated) key
		if (this.enabled && !this.noRepeat && !this.isNavKey(keyCode) && this.changeValue((keyCode & 0xFFFF) | 0x10000)) {
			super.repaint();
		}
	}
	
	private boolean isNavKey(final int keyCode) {
		int gameAction;
		// A game action counts as navigation only when it does not come from the matching number
		// key. So 2, 4, 5, 6 and 8 can still be captured on devices that map them to directions
		// and fire.
		if ((gameAction = super.getGameAction(keyCode)) == Canvas.UP && keyCode != Canvas.KEY_NUM2 || gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 || gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			return true;
		}
		return false;
	}
	
	protected final void keyReleased(final int keyCode) {
		this.heldKey = 0;
		// Listeners hear of a change only once, on release, and only if the final value differs
		// from the one saved at the press.
		if (this.enabled && !this.isNavKey(keyCode) && this.value != this.savedValue) {
			this.notifyStateChanged();
		}
	}
	
	public final void commit() {
		this.value = this.savedValue;
		super.repaint();
	}
	
	protected final void showNotify() {
		super.showNotify();
		super.repaint();
	}
	
	/**
	 * Held values, whose top half is 1, get a marker: fullName adds string 148 in brackets, while
	 * the short form brackets the whole name and adds '.'. So 0x10031 gives "1" plus the bracketed
	 * string in full form and "[1.]" in short form. A value of 0 gives string 149 or an empty
	 * string.
	 */
	public static String keyLabel(final int keyValue, final boolean fullName) {
		String display = null;
		String extra = "";
		if (keyValue != 0) {
			if (keyValue >> 16 == 1) {
				if (fullName) {
					extra = new StringBuffer(String.valueOf('[')).append(StringTable.strings[148]).append(']').toString();
				}
				else {
					extra = ".";
				}
			}
			// the low 16 bits hold the key code, negative for soft and other named keys
			switch ((short)keyValue) {
			case -11: {
				display = StringTable.strings[272];
				break;
			}
			case -10: {
				display = StringTable.strings[271];
				break;
			}
			case -7: {
				display = StringTable.strings[274];
				break;
			}
			case -6: {
				display = StringTable.strings[273];
				break;
			}
			case -205: {
				display = StringTable.strings[275];
				break;
			}
			case -204: {
				display = StringTable.strings[270];
				break;
			}
			case -203: {
				display = StringTable.strings[269];
				break;
			}
			case -202: {
				display = StringTable.strings[268];
				break;
			}
			case -201: {
				display = StringTable.strings[267];
				break;
			}
			default: {
				final int k = keyValue & 0xFFFF;
				// Digit, '#' and '*' key codes equal their characters and are shown as them; any
				// other code is shown in hex, so 65 gives "0x41".
				if ((k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) || k == Canvas.KEY_POUND || k == Canvas.KEY_STAR) {
					display = String.valueOf((char)k);
					break;
				}
				display = new StringBuffer("0x").append(Integer.toHexString(k)).toString();
				break;
			}
			}
		}
		if (display != null) {
			if (fullName) {
				display = new StringBuffer(String.valueOf(display)).append(extra).toString();
			}
			else {
				display = new StringBuffer(String.valueOf('[')).append(display).append(extra).append(']').toString();
			}
		}
		else if (fullName) {
			display = StringTable.strings[149];
		}
		else {
			display = "";
		}
		return display;
	}
	
	static boolean isEnabled(final KeyItem item) {
		return item.enabled;
	}
	
	static Command getCommand(final KeyItem item) {
		return item.command;
	}
	
	/**
	 * True only when the value was not already 0, which is what makes ItemCommandHandler repaint
	 * and notify.
	 */
	static boolean resetValue(final KeyItem item, final int unused) {
		return item.changeValue(0);
	}
	
	static void repaintItem(final KeyItem item) {
		item.repaint();
	}
}
