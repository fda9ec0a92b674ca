/**
 * Popup menu of ButtonPanel entries, drawn with a MenuLayout. With no entries it is a bare
 * soft-key command. The open submenu of the selected entry is the next menu of the chain that
 * getNext walks; keys go to the last menu of that chain and a chosen entry reaches the listeners
 * of the root menu.
 */
public final class ActionItem extends ViewGroup {
	public boolean pinned = false;
	private MenuLayout layout;
	private int selectedTextColor = 0xFFFFFF;
	private int highlightColor = 0x3366CC;
	private long padding;
	private long margin;
	private int insets = 2;
	private boolean background;

	public ActionItem() {
	}

	public ActionItem(String text) {
		this.setText(text);
	}

	public ActionItem(String key, String text) {
		this.setDescription(key);
		this.setText(text);
	}

	public final String getKey() {
		return this.getDescription();
	}

	/**
	 * Appends the entry even when another menu holds it; the entry is re-parented to this menu.
	 */
	public final void addItem(ButtonPanel item) {
		// The entry is first detached from any parent it has, then added here, so it ends up under
		// this menu.
		item.setParent(null);
		this.addChild(item);
		this.setNeedsRepaint(true);
	}

	public final ButtonPanel getItem(int index) {
		return (ButtonPanel) this.getChildAt(index);
	}

	public final int getCount() {
		return this.getChildCount();
	}

	public final void select(int index) {
		this.setSelectedIndex(index);
	}

	/**
	 * A menu opened with nothing selected starts at its first entry.
	 */
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled && this.getSelectedIndex() < 0) {
			this.setSelectedIndex(0);
		}
	}

	public final void release() {
		this.removeAllChildren();
	}

	public final boolean hasIcon() {
		return this.getImage() != null;
	}

	/**
	 * The open submenu of the selected entry, or null.
	 */
	public final ActionItem getNext() {
		ButtonPanel entry = (ButtonPanel) this.getSelectedChild();
		// A submenu counts as open only while its entry is marked closable and the submenu is
		// enabled. activate sets the mark and closeAfter and the back keys clear it.
		if (entry != null && entry.getClosable() && entry.getButton() != null && entry.getButton().isEnabled()) {
			return entry.getButton();
		}
		return null;
	}

	public final MenuLayout getLayout() {
		ActionItem root = this.getRoot();
		// A submenu with no layout of its own uses its root's. The root == this test ends the
		// lookup when the root has none either.
		return this.layout != null || root == this ? this.layout : root.getLayout();
	}

	public final void setLayout(MenuLayout layout) {
		this.layout = layout;
	}

	public final void setSelectedTextColor(int color) {
		this.selectedTextColor = color;
	}

	public final void setHighlightColor(int color) {
		this.highlightColor = color;
	}

	public final void setPadding(long padding) {
		this.padding = padding;
	}

	public final void setMargin(long margin) {
		this.margin = margin;
	}

	public final void setInsets(int insets) {
		this.insets = insets;
	}

	public final void setBackground(boolean background) {
		this.background = background;
	}

	private ActionItem getRoot() {
		ActionItem menu = this;
		// Climbs menu, then entry, then parent menu, until a menu is not held by an entry inside a
		// menu, such as one held by the soft-key bar.
		while (menu.getParent() instanceof ButtonPanel && menu.getParent().getParent() instanceof ActionItem) {
			menu = (ActionItem) menu.getParent().getParent();
		}
		return menu;
	}

	/**
	 * A menu's bounds are in the coordinates of the screen whose soft-key bar holds its root
	 * (SoftKeyMenu.positionChild, ContainerScreen.paint), so a menu that Display2 paints on its
	 * own, as ContainerScreen.notifyChild asks for one without an opaque background, is placed
	 * from that screen and not from the bar.
	 */
	public final int getAbsoluteX() {
		UiComponent bar = this.getRoot().getParent();
		return bar instanceof SoftKeyMenu && bar.getParent() != null ? bar.getParent().getAbsoluteX() + this.getX() : super.getAbsoluteX();
	}

	public final int getAbsoluteY() {
		UiComponent bar = this.getRoot().getParent();
		return bar instanceof SoftKeyMenu && bar.getParent() != null ? bar.getParent().getAbsoluteY() + this.getY() : super.getAbsoluteY();
	}

	private ActionItem getLast() {
		ActionItem menu = this;
		while (menu.getNext() != null) {
			menu = menu.getNext();
		}
		return menu;
	}

	/**
	 * Closes every open submenu below this menu, the deepest first.
	 */
	private void closeAfter() {
		ActionItem last;
		// Each pass clears the closable mark of the deepest menu's entry, so getNext of its parent
		// turns null and the chain gets one shorter. The loop ends when this menu is the last.
		while ((last = this.getLast()) != this) {
			((ButtonPanel) last.getParent()).setClosable(false);
			last.setNeedsRepaint(true);
			last.remove();
		}
	}

	private void close() {
		ActionItem root = this.getRoot();
		root.closeAfter();
		root.setEnabled(false);
		root.setNeedsRepaint(true);
		if (root.getParent() instanceof SoftKeyMenu) {
			root.getParent().setSelected(false);
		}
		if (root.getParent() != null && root.getParent().getParent() != null) {
			root.getParent().getParent().remove();
		}
	}

	private int getRowHeight(Font2 font) {
		MenuLayout menuLayout = this.getLayout();
		return font.getHeight() + 2 + (menuLayout != null ? menuLayout.getPaddingTop() + menuLayout.getPaddingBottom() : 0);
	}

	private Font2 getRowFont() {
		return this.getRoot().getStyle();
	}

	public final void keyPressed(int keyCode) {
		this.getLast().navigate(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		this.getLast().navigate(keyCode);
	}

	public final void keyReleased(int keyCode) {
		this.getLast().activate(keyCode);
	}

	private void navigate(int keyCode) {
		int n = this.getChildCount();
		// Up steps by n - 1, which is -1 modulo n but keeps i + step + n from going negative. With
		// n = 4 and row 0 selected, up gives (0 + 3 + 4) % 4 = 3.
		int step = keyCode == -201 ? n - 1 : (keyCode == -202 ? 1 : 0);
		if (step == 0) {
			return;
		}
		int i = this.getSelectedIndex();
		// At most n rows are tried, so a menu with no enabled, focusable entry keeps its selection
		// and an empty one does nothing.
		for (int k = 0; k < n; k++) {
			i = (i + step + n) % n;
			UiComponent child = this.getChildAt(i);
			if (child.isEnabled() && child.isFocusable()) {
				this.setSelectedIndex(i);
				this.remove();
				return;
			}
		}
	}

	/**
	 * Fire, right and the left soft key open the submenu of the selected entry or choose it; left
	 * and the right soft key close one level, at the root the whole menu.
	 */
	private void activate(int keyCode) {
		ButtonPanel entry = (ButtonPanel) this.getSelectedChild();
		// Right (-204) only opens a submenu. On an entry without one it chooses nothing.
		if (keyCode == -205 || keyCode == -204 || keyCode == -6) {
			if (entry == null || !entry.isEnabled()) {
				return;
			}
			ActionItem sub = entry.getButton();
			if (sub != null) {
				entry.setParent(this);
				entry.setClosable(true);
				sub.select(0);
				sub.setNeedsRepaint(true);
				sub.remove();
			} else if (keyCode != -204) {
				// A pressed entry is a check entry: choosing it flips the dirty flag that paint
				// draws as the check mark.
				if (entry.isPressed()) {
					entry.setDirty(!entry.isDirty());
				}
				// The root gets the event once. The loop below then tells each submenu between
				// this one and the root, walking menu, entry, parent menu through the parent
				// links.
				ActionItem root = this.getRoot();
				this.close();
				root.dispatchEvent(entry);
				// A submenu with listeners of its own (LYRC, which LyricScreen listens to) hears its entries too.
				for (ActionItem menu = this; menu != null && menu != root; menu = (ActionItem) menu.getParent().getParent()) {
					menu.dispatchEvent(entry);
				}
			}
		} else if (keyCode == -203 || keyCode == -7) {
			if (this.getRoot() == this) {
				this.close();
			} else {
				((ButtonPanel) this.getParent()).setClosable(false);
				// Clearing the mark of this submenu's entry drops it from the chain that getNext
				// walks, so keys go back to the parent menu.
				this.setNeedsRepaint(true);
				this.remove();
			}
		}
	}

	private int rowAt(int y) {
		// Java division truncates toward zero. With insets 2 and y = 1, (1 - 2) / h is 0, so the y
		// >= insets test is what keeps the top border from hitting row 0.
		int row = (y - this.insets) / this.getRowHeight(this.getRowFont());
		return y >= this.insets && row < this.getChildCount() ? row : -1;
	}

	public final void pointerPressed(int x, int y) {
		int row = this.rowAt(y);
		UiComponent child;
		if (row >= 0 && (child = this.getChildAt(row)).isEnabled() && child.isFocusable()) {
			// Any submenu opened from the old row is closed before another row is selected.
			this.closeAfter();
			this.setSelectedIndex(row);
			this.remove();
		}
	}

	public final void pointerReleased(int x, int y) {
		int row = this.rowAt(y);
		// A release activates only the row its press selected, so press and release on one row
		// choose it.
		if (row >= 0 && row == this.getSelectedIndex()) {
			this.activate(-205);
		}
	}

	/**
	 * Sizes the menu to its widest label plus room for the check mark and the submenu arrow. A
	 * submenu takes the look of its root and a location relative to its parent menu, beside the
	 * row of its entry.
	 */
	protected final void markClean() {
		Font2 font = this.getRowFont();
		MenuLayout menuLayout = this.getLayout();
		int mark = font.getHeight();
		int width = 0;
		for (int i = 0; i < this.getChildCount(); i++) {
			String text = this.getItem(i).getText();
			if (text != null && font.stringWidth(text) > width) {
				width = font.stringWidth(text);
			}
		}
		// Room for the check column and the arrow column, one font height each. With font height
		// 12, widest label 60, insets 2 and padding 3 + 3, the width is 60 + 24 + 4 + 6 = 94.
		width += 2 * mark + 2 * this.insets + (menuLayout != null ? menuLayout.getPaddingLeft() + menuLayout.getPaddingRight() : 0);
		// Each row is font height + 2 + vertical padding high. Three rows of 14 with insets 2 give
		// 3 * 14 + 4 = 46.
		this.setSize(width, this.getChildCount() * this.getRowHeight(font) + 2 * this.insets);
		ActionItem root = this.getRoot();
		if (root != this) {
			this.setBackgroundColor(root.getBackgroundColor());
			this.setBorderColor(root.getBorderColor());
			this.setForegroundColor(root.getForegroundColor());
			this.insets = root.insets;
			this.selectedTextColor = root.selectedTextColor;
			this.highlightColor = root.highlightColor;
			ActionItem parent = (ActionItem) this.getParent().getParent();
			int row = parent.indexOfChild(this.getParent());
			// The submenu starts one mark width inside the parent's right edge, over its arrow
			// column, level with the row of its entry.
			this.setLocation(parent.getWidth() - mark, parent.insets + row * parent.getRowHeight(font));
		}
		super.markClean();
	}

	protected final void paint(GraphicsWrapper g) {
		this.paintBackground(g);
		Font2 font = this.getRowFont();
		MenuLayout menuLayout = this.getLayout();
		int rowHeight = this.getRowHeight(font);
		int mark = font.getHeight();
		int left = this.insets + (menuLayout != null ? menuLayout.getPaddingLeft() : 0);
		int top = menuLayout != null ? menuLayout.getPaddingTop() : 0;
		int y = this.insets;
		g.setFont(font);
		for (int i = 0; i < this.getChildCount(); i++) {
			ButtonPanel entry = this.getItem(i);
			int color = menuLayout != null ? menuLayout.getForegroundColor() : this.getForegroundColor();
			if (i == this.getSelectedIndex()) {
				if (menuLayout != null && menuLayout.getHighlight() != null) {
					g.drawImage(menuLayout.getHighlight(), this.insets, y, GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_TOP);
				} else {
					g.setColor(this.highlightColor);
					g.fillRect(this.insets, y, this.getWidth() - 2 * this.insets, rowHeight);
				}
				// A layout selected colour of -1 means none set, so the menu's own selected text
				// colour applies.
				color = menuLayout != null && menuLayout.getSelectedColor() != -1 ? menuLayout.getSelectedColor() : this.selectedTextColor;
			}
			if (!entry.isEnabled()) {
				// A disabled entry is drawn in the disabled colour even when it is selected.
				color = menuLayout != null ? menuLayout.getDisabledColor() : 0x808080;
			}
			g.setColor(color);
			if (entry.isPressed() && entry.isDirty()) {
				if (menuLayout != null && menuLayout.getIcon(0) != null) {
					g.drawImage(menuLayout.getIcon(0), left, y + (rowHeight >> 1), GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_VCENTER);
				} else {
					// Without icon 0, the check mark is two lines, each a third of the font height
					// in x and y.
					int cy = y + (rowHeight >> 1);
					g.drawLine(left + 1, cy, left + mark / 3, cy + mark / 3);
					g.drawLine(left + mark / 3, cy + mark / 3, left + mark - 3, cy - mark / 3);
				}
			}
			if (entry.getText() != null) {
				g.drawString(entry.getText(), left + mark, y + 1 + top, GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_TOP);
			}
			if (entry.getButton() != null) {
				int ax = this.getWidth() - this.insets - mark / 2 - 2;
				int cy = y + (rowHeight >> 1);
				if (menuLayout != null && menuLayout.getIcon(1) != null) {
					g.drawImage(menuLayout.getIcon(1), ax, cy, GraphicsWrapper.ANCHOR_HCENTER | GraphicsWrapper.ANCHOR_VCENTER);
				} else {
					// Without icon 1, the arrow is mark/4 + 1 vertical lines, each shorter by one
					// pixel at both ends. With mark 12, four lines run from x = ax-3 (cy-4 to
					// cy+4) to x = ax (cy-1 to cy+1), a triangle pointing right.
					for (int d = 0; d < mark / 4 + 1; d++) {
						g.drawLine(ax - mark / 4 + d, cy - mark / 4 - 1 + d, ax - mark / 4 + d, cy + mark / 4 + 1 - d);
					}
				}
			}
			y += rowHeight;
		}
	}
}
