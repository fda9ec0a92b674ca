/*
 * A scrollable list dialog for a CoverScreen. Input lines are word-wrapped into rows and drawn
 * under an optional title, with a footer and a soft-key menu whose items depend on the mode; the
 * user picks a row by key or tap. Soft-key picks come back through onResult, which sets result to
 * 1, 2 or 3 and dispatches an event. Row picks set selectedLine and call remove. confirm applies
 * the theme from setSelection (or a default), so setSelection must come first. The description
 * "SHOWTASKINFORMATION" makes the list read-only text that keys scroll.
 */
import java.util.Vector;

public final class SelectionDialog extends ContainerScreen implements ResultListener, ScreenHandler {

	/**
	 * Per-row tap rectangles {x, y, width, height}, refilled by render and read by
	 * pointerReleased; null while there are no lines.
	 */
	private int[][] itemBounds = null;
	private String caption = null;
	private ActionItem[] buttons;
	/**
	 * Index into the wrapped rows, not into the caller's original array; it survives remove, so
	 * callers read it afterwards through getSelectedLine.
	 */
	private int selectedLine;
	private String footerText;
	/**
	 * Soft-key layout from 0 to 5; setMode turns any other value into 0.
	 */
	private int mode;
	/**
	 * Starts at -1 but the constructor's setMode sets it to 0; it becomes 1, 2 or 3 in onResult
	 * and returns to 0 on each setMode or pointer press.
	 */
	private int result;
	private boolean closable;
	/**
	 * Style read by confirm; confirm puts the default here when none was set.
	 */
	private SpriteData theme;

	private String[] lines;

	private Font2 font;
	/**
	 * Title and footer color, replaced in confirm by the theme's offsets[0][0].
	 */
	private int color;
	private int lineSpacing;
	/**
	 * Index of the top visible row, kept between 0 and lines.length - visibleLines by the key and
	 * drag handlers.
	 */
	private int firstLine;
	/**
	 * Set only by render, so it is 0 until the first render.
	 */
	private int visibleLines;
	private ScrollBar scrollBar;

	/**
	 * Set on press and cleared on release; pointerDragged reads it, so a drag needs a prior press.
	 */
	private int[] pressPoint;

	public SelectionDialog(String description, String text, String[] lines, String footerText, int mode) {
		// Replaced by the three fresh buttons that setMode builds at the end of the constructor.
		this.buttons = new ActionItem[]{new ActionItem(StringTable.strings[1]), new ActionItem(StringTable.strings[3])};
		this.selectedLine = 0;
		this.footerText = null;
		this.mode = 0;
		this.result = -1;
		this.closable = true;
		this.color = 255;
		this.lineSpacing = 2;
		this.scrollBar = new ScrollBar();
		this.pressPoint = null;
		this.setDescription(description);
		this.setText(text);
		// Each non-null entry is wrapped to the screen width minus 20 in the plain font. Null
		// entries are dropped, so row indices can differ from input indices.
		if(lines != null) {
			Vector wrapped = new Vector();
			Font2 lineFont = Font2.getFont(0, Font2.STYLE_PLAIN, Font2.DEFAULT_SIZE);

			for(int i = 0; i < lines.length; ++i) {
				if(lines[i] != null) {
					String[] parts = TextUtils.wrapText(lines[i], lineFont, Display2.getInstance().getWidth() - 20);

					for(int j = 0; j < parts.length; ++j) {
						wrapped.addElement(parts[j]);
					}
				}
			}

			this.lines = new String[wrapped.size()];
			wrapped.copyInto(this.lines);
		} else {
			// lines stays null here, so render draws no list and itemBounds stays null.
			this.lines = lines;
		}

		if(this.lines != null) {
			// One bounds slot per wrapped row, filled in render and used by pointerReleased to hit-test
			// touches.
			this.itemBounds = new int[this.lines.length][4];
		}

		this.footerText = footerText;
		SoftKeyMenu menu = new SoftKeyMenu();
		// The soft-key menu is a 20-pixel strip along the bottom of the dialog's current bounds.
		menu.setBounds(this.getX(), this.getHeight() - 20, this.getWidth(), 20);
		this.setSoftKeyMenu(menu);
		this.setMode(mode);
		this.setStyle(SkinLoader.createFont(16));
	}

	/**
	 * Builds three new buttons (strings 1, 3 and 236) and fills the menu. Mode 1 sets left only, 2
	 * right only, 3 left and right, 4 left plus the third button, and 5 the third button plus
	 * right. Any other mode disables the menu and is stored as 0.
	 */
	public final void setMode(int mode) {
		// onResult compares by identity, so a Selection holding a button from before this call no
		// longer matches any button.
		this.buttons = new ActionItem[]{new ActionItem(StringTable.strings[1]), new ActionItem(StringTable.strings[3]), new ActionItem(StringTable.strings[236])};
		SoftKeyMenu menu;
		(menu = this.getSoftKeyMenu()).setLeftItem(null);
		menu.setRightItem(null);
		// Removing before any add keeps the dialog registered only once, however often setMode
		// runs.
		menu.removeListener(this);
		menu.setEnabled(true);
		this.mode = mode;
		if(mode == 1) {
			menu.setLeftItem(this.buttons[0]);
			menu.addListener(this);
		} else if(mode == 2) {
			menu.setRightItem(this.buttons[1]);
			menu.addListener(this);
		} else if(mode == 3) {
			menu.setLeftItem(this.buttons[0]);
			menu.setRightItem(this.buttons[1]);
			menu.addListener(this);
		} else if(mode == 4) {
			menu.setLeftItem(this.buttons[0]);
			menu.setRightItem(this.buttons[2]);
			menu.addListener(this);
		} else if(mode == 5) {
			menu.setLeftItem(this.buttons[2]);
			menu.setRightItem(this.buttons[1]);
			menu.addListener(this);
		} else {
			menu.setEnabled(false);
			this.mode = 0;
		}

		this.result = 0;
	}

	/**
	 * Draws in order the title, rows, footer and scroll bar. Each shown row's rectangle is
	 * recorded for tapping.
	 */
	public final void render(GraphicsWrapper graphics) {
		Font2 menuFont = null;
		super.render(graphics);
		int top = 2;
		int menuHeight = 0;
		Font2 textFont;
		if(this.getText() != null) {
			if((textFont = this.font) == null) {
				textFont = Font2.getDefault();
			}

			graphics.setColor(this.color);
			graphics.setFont(textFont);
			graphics.drawString(this.getText(), 10, 2, 0);
			top += textFont.getHeight() + this.lineSpacing;
		}

		if(this.getSoftKeyMenu() != null) {
			if((menuFont = this.getSoftKeyMenu().getFont()) == null) {
				menuFont = Font2.getDefault();
			}

			menuHeight = menuFont.getHeight() + 2;
		}

		int lineHeight;
		int shownLines;
		if(this.lines != null) {
			textFont = Font2.getFont(0, Font2.LIST_STYLE, Font2.DEFAULT_SIZE);
			lineHeight = textFont.getHeight() + this.lineSpacing;
			// With a footer, top is taken twice, the second time as room for it. For example,
			// height 200, top 20, menuHeight 16 and lineHeight 18 give (200-40-16)/18 = 8 rows.
			this.visibleLines = (this.getHeight() - top * 2 - menuHeight) / lineHeight;
			if(this.footerText == null) {
				// Without a footer, top is taken once: (200-20-16)/18 = 9 rows for the same sizes.
				this.visibleLines = (this.getHeight() - top - menuHeight) / lineHeight;
			}

			// The bar shows only when rows overflow, and its maximum is the highest valid
			// firstLine: 12 rows with 8 visible gives 4.
			if(this.lines.length - this.visibleLines > 0) {
				this.scrollBar.setEnabled(true);
				this.scrollBar.setBounds(this.getWidth() - this.scrollBar.getWidth() - 2, top, 5, this.getHeight() - menuHeight - top);
				this.scrollBar.setMaxValue(this.lines.length - this.visibleLines);
				this.scrollBar.setValue(this.firstLine);
			} else {
				this.scrollBar.setEnabled(false);
			}

			// Rows left from firstLine, capped at a page; 12 rows from firstLine 10 gives 2.
			shownLines = this.lines.length - this.firstLine;
			if(shownLines > this.visibleLines) {
				shownLines = this.visibleLines;
			}

			// center the visible lines vertically
			int padding = Math.max((this.getHeight() - top * 2 - menuHeight - lineHeight * shownLines) >> 1, 0);
			// The offset is half the unused height, never negative. With 144 pixels for rows, 5
			// rows of 18 add (144-90)>>1 = 27, and a full page of 8 adds 0.
			top += padding;
			graphics.setFont(textFont);
			graphics.setColor(this.getForegroundColor());
			int index;
			// In task-information mode, rows use the plain font with no highlight, and itemBounds
			// is not refilled.
			if ("SHOWTASKINFORMATION".equals(this.getDescription())) {
				graphics.setFont(Font2.getFont(0, Font2.STYLE_PLAIN, Font2.DEFAULT_SIZE));

				for(index = this.firstLine; index < this.firstLine + shownLines && this.lines[index] != null; ++index) {
					graphics.drawString(this.lines[index], 15, top, 0);
					top += lineHeight;
				}

				graphics.setFont(textFont);
			} else {
				// Rows not drawn now keep no bounds, so a tap can only pick a shown row.
				for(index = 0; index < this.itemBounds.length; ++index) {
					this.itemBounds[index] = null;
				}

				for(index = this.firstLine; index < this.firstLine + shownLines && this.lines[index] != null; ++index) {
					// The width is the text's own width, so a tap to the right of a short row
					// misses it.
					this.itemBounds[index] = new int[]{15, top, graphics.getFont().stringWidth(this.lines[index]), lineHeight};
					if(this.selectedLine == index) {
						// The selected row is drawn in a fixed highlight color, then the
						// foreground color is restored for later rows.
						graphics.setColor(567039);
						graphics.drawString(this.lines[index], 15, top, 0);
						graphics.setColor(this.getForegroundColor());
					} else {
						graphics.drawString(this.lines[index], 15, top, 0);
					}

					top += lineHeight;
				}
			}
		}

		if(this.footerText != null) {
			graphics.setFont(Font2.getFont(0, Font2.FOOTER_STYLE, Font2.DEFAULT_SIZE));
			graphics.setColor(this.color);
			// Bottom-centered, 3 pixels above the soft-key strip.
			graphics.drawString(this.footerText, this.getWidth() / 2, this.getHeight() - menuHeight - 3, GraphicsWrapper.ANCHOR_BOTTOM | GraphicsWrapper.ANCHOR_CENTER);
		}

		if(this.scrollBar.isEnabled()) {
			// Saves the clip and moves the origin so the bar paints in its own coordinates.
			// Undoing both afterwards leaves later drawing unshifted.
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.translate(this.scrollBar.getX(), this.scrollBar.getY());
			graphics.clipRect(0, 0, this.scrollBar.getWidth(), this.scrollBar.getHeight());
			this.scrollBar.paint(graphics);
			graphics.translate(-this.scrollBar.getX(), -this.scrollBar.getY());
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	public final void setClosable(boolean closable) {
		this.closable = closable;
	}

	public final int getResult() {
		return this.result;
	}

	/**
	 * Matches the chosen item by identity; an item that is none of the three leaves result
	 * unchanged.
	 */
	public final void onResult(Selection selection) {
		if(selection.getValue() == this.buttons[0]) {
			this.result = 1;
		} else if(selection.getValue() == this.buttons[1]) {
			this.result = 2;
		} else if(selection.getValue() == this.buttons[2]) {
			this.result = 3;
		}

		// Runs only with a positive result and a CoverScreen parent. The panel is hidden unless
		// the third button was chosen or closing is off, and listeners are notified either way.
		if(this.result > 0 && this.getParent() instanceof CoverScreen) {
			if(this.result != 3 && this.closable) {
				((CoverScreen) this.getParent()).hidePanel(this, Settings.animate);
			}

			this.dispatchEvent(this);
		}

	}

	/**
	 * The parent is set before onShow runs.
	 */
	protected final void onAttach(CoverScreen screen) {
		this.setParent(screen);
		this.onShow();
	}

	/**
	 * Once the parent is cleared, remove returns at once.
	 */
	protected final void onDetach() {
		this.setParent(null);
		this.onHide();
	}

	public final SpriteData getSelection() {
		return this.theme;
	}

	/**
	 * Builds the fallback theme for confirm. It has font id 16 in indices[0], zeros in indices 1
	 * to 4 and 10 in indices[5], eight offsets rows, and bounds over the display's lower half
	 * below a 10-pixel margin.
	 */
	public static SpriteData createDefaultStyle() {
		SpriteData style = new SpriteData();

		for(int i = 0; i < style.cells.length; ++i) {
			style.cells[i] = new int[4];
		}

		style.cells[0][0] = 16777215;
		style.cells[1][0] = 6252143;
		style.cells[1][1] = 6252143;
		style.cells[2][2] = 10;
		style.cells[2][1] = 10;
		style.cells[3][0] = -16777216;
		// Eight rows let every length check in confirm pass. Rows 4 to 7 stay zero-filled.
		style.offsets = new int[8][8];
		style.offsets[0][0] = 16777215;
		style.offsets[1][0] = 16777215;
		style.offsets[2][0] = 16777215;
		style.offsets[3][0] = -16777216;
		style.indices = new int[6];
		style.indices[0] = 16;
		style.indices[5] = 10;
		style.id = 16;
		// The bounds end at the display bottom: for height 320 they start at y 170 with height
		// 150.
		style.sprites[0] = new Rect(0, Display2.getInstance().getHeight() / 2 + 10, Display2.getInstance().getWidth(), Display2.getInstance().getHeight() / 2 - 10);
		return style;
	}

	/**
	 * The theme sets text color from offsets[0][0], menu foreground from offsets[1][0], and fonts
	 * from indices 0 and 1. It also gives the bounds from sprites[0], and a new scroll-bar style
	 * from offsets 2 to 7, indices 2 to 5 and altFrames.
	 */
	public final void confirm() {
		this.setMode(this.mode);
		// Rebuilding the mode first recreates the buttons; a missing style falls back to the
		// default so the rest can assume theme is set.
		if(this.theme == null) {
			this.theme = createDefaultStyle();
		}

		if(this.theme != null) {
			SpriteData barStyle = new SpriteData();
			UiComponent menu = this.getSoftKeyMenu();
			menu.setBackgroundColor(-16777216);
			if(this.theme.offsets != null) {
				if(this.theme.offsets[0] != null) {
					this.color = this.theme.offsets[0][0];
				}

				if(this.theme.offsets.length > 1 && this.theme.offsets[1] != null) {
					menu.setForegroundColor(this.theme.offsets[1][0]);
				}
			}

			// indices 0 to 5 are read, so a theme with indices needs at least six entries.
			if(this.theme.indices != null) {
				this.font = SkinLoader.createFont(this.theme.indices[0]);
				menu.setStyle(SkinLoader.createFont(this.theme.indices[1]));
				barStyle.indices = new int[4];

				for(int i = 0; i < 4; ++i) {
					barStyle.indices[i] = this.theme.indices[i + 2];
				}
			}

			// Here the width and height are set as a negative location so the bounds
			// below or the image size decide the final size.
			int width = this.getWidth();
			int height = this.getHeight();
			this.setLocation(-width, -height);
			// With an image, its region, or else the whole image, supplies the size.
			if(this.getImage() != null) {
				if(this.getImageRegion() != null) {
					width = this.getImageRegion().getWidth();
					height = this.getImageRegion().getHeight();
				} else {
					width = this.getImage().getWidth();
					height = this.getImage().getHeight();
				}
			}

			// Theme bounds win; otherwise the dialog is placed at (-width, -height) with that
			// size.
			if(this.theme.sprites[0] != null) {
				this.setBounds(this.theme.sprites[0]);
			} else {
				this.setBounds(-width, -height, width, height);
			}

			// A zero or negative size left by the bounds is replaced by the width and height found
			// above.
			if(this.getWidth() <= 0) {
				this.setWidth(width);
			}

			if(this.getHeight() <= 0) {
				this.setHeight(height);
			}

			if(this.theme.offsets != null) {
				if(this.theme.offsets.length > 2) {
					barStyle.cells[0] = this.theme.offsets[2];
				}

				if(this.theme.offsets.length > 3) {
					barStyle.cells[1] = this.theme.offsets[3];
				}

				if(this.theme.offsets.length > 4) {
					barStyle.cells[2] = this.theme.offsets[4];
				}

				if(this.theme.offsets.length > 5) {
					barStyle.cells[3] = this.theme.offsets[5];
				}

				// Two rows are always made; a row stays null when the theme has no offsets row 6
				// or 7.
				barStyle.offsets = new int[2][];
				if(this.theme.offsets.length > 6) {
					barStyle.offsets[0] = this.theme.offsets[6];
				}

				if(this.theme.offsets.length > 7) {
					barStyle.offsets[1] = this.theme.offsets[7];
				}
			}

			if(this.theme.altFrames != null) {
				barStyle.altFrames = this.theme.altFrames;
			}

			// The style is handed over, applied, and then confirmed by the bar itself, in that
			// order.
			this.scrollBar.setSelection(barStyle);
			SkinLoader.applyStyle(barStyle, this.scrollBar);
			this.scrollBar.confirm();
		}

	}

	public final void cancel() {
		// With no image, the next confirm takes its size from the current bounds.
		this.setImage(null);
	}

	public final void setSelection(SpriteData style) {
		this.theme = style;
	}

	/**
	 * Wraps lines the same way as the constructor and rebuilds itemBounds to match.
	 */
	public final void setLines(String[] lines) {
		if(lines != null) {
			Vector wrapped = new Vector();
			Font2 lineFont = Font2.getFont(0, Font2.STYLE_PLAIN, Font2.DEFAULT_SIZE);

			for(int i = 0; i < lines.length; ++i) {
				if(lines[i] != null) {
					String[] parts = TextUtils.wrapText(lines[i], lineFont, Display2.getInstance().getWidth() - 20);

					for(int j = 0; j < parts.length; ++j) {
						wrapped.addElement(parts[j]);
					}
				}
			}

			this.lines = new String[wrapped.size()];
			wrapped.copyInto(this.lines);
		} else {
			this.lines = lines;
		}

		if(this.lines != null) {
			this.itemBounds = new int[this.lines.length][4];
		}

		// Scrolling returns to the top, but selectedLine keeps its old value.
		this.firstLine = 0;
	}

	public final void keyReleased(int key) {
		boolean isSelectKey = key == -205;
		// The select key answers with the left button (the third in mode 5) unless the mode has no
		// left key (0 or 2).
		if(isSelectKey & this.mode != 0 && this.mode != 2) {
			this.onResult(new Selection(this.buttons[this.mode == 5 ? 2 : 0]));
		} else {
			// Other keys go to the superclass, and so does select in modes 0 and 2.
			super.keyReleased(key);
		}

	}

	public final void remove() {
		// With no parent there is nothing to remove, so the key and pointer handlers can call this
		// freely.
		if(this.getParent() == null) {
			return;
		}
		super.remove();
	}

	public final void pointerPressed(int x, int y) {
		// A new touch clears any earlier soft-key result.
		this.result = 0;
		this.pressPoint = new int[]{x, y};
		super.pointerPressed(x, y);
	}

	public final void pointerDragged(int x, int y) {
		// a vertical swipe of at least 15 pixels pages through the lines
		if(y - this.pressPoint[1] >= 15) {
			// Moves one row less than a page so one row stays in view. With 8 visible rows,
			// firstLine drops by 7 and is clamped at 0.
			this.firstLine -= this.visibleLines - 1;
			if(this.firstLine < 0) {
				this.firstLine = 0;
			}
		} else if(this.lines != null && y - this.pressPoint[1] < -15) {
			// pressPoint is not updated here, so every later drag event past the threshold pages
			// again. With 12 rows and 8 visible, firstLine goes from 0 to 7 and is clamped to 4.
			this.firstLine += this.visibleLines - 1;
			if(this.firstLine > this.lines.length - this.visibleLines) {
				this.firstLine = Math.max(0, this.lines.length - this.visibleLines);
			}
		}

		super.pointerDragged(x, y);
	}

	public final void pointerReleased(int x, int y) {
		int index;
		if(this.itemBounds != null) {
			for(index = 0; index < this.itemBounds.length; ++index) {
				// Edges are inclusive, so a tap on the border between two rows matches both, and
				// the later row ends up selected.
				if(this.itemBounds[index] != null && this.itemBounds[index][0] <= x && x <= this.itemBounds[index][0] + this.itemBounds[index][2] && this.itemBounds[index][1] <= y && y <= this.itemBounds[index][1] + this.itemBounds[index][3]) {
					this.selectedLine = index;
					this.remove();
				}
			}
		}

		// The press is over here; a drag before the next press would find pressPoint null.
		this.pressPoint = null;
		super.pointerReleased(x, y);
	}

	/**
	 * Key -201 decreases and -202 increases the position. In task-information mode the position is
	 * firstLine; otherwise it is selectedLine, and the view follows it.
	 */
	public final void keyPressed(int key) {
		super.keyPressed(key);
		if(this.lines != null && "SHOWTASKINFORMATION".equals(this.getDescription())) {
			if(key == -201) {
				--this.firstLine;
				if(this.firstLine < 0) {
					this.firstLine = 0;
				}

				// In this mode only -201 calls remove.
				this.remove();
				return;
			}

			if(key == -202) {
				++this.firstLine;
				if(this.firstLine > this.lines.length - this.visibleLines) {
					this.firstLine = Math.max(0, this.lines.length - this.visibleLines);
				}
			}
		} else if(this.lines != null) {
			if(key == -201) {
				--this.selectedLine;
				if(this.selectedLine < this.firstLine) {
					this.firstLine = this.selectedLine;
				}

				// From row 0 with firstLine 0, both drop to -1; they are reset to 0 and the method
				// returns without calling remove.
				if(this.selectedLine < 0 && this.firstLine < 0) {
					this.selectedLine = 0;
					this.firstLine = 0;
					return;
				}

				if(this.firstLine < 0) {
					this.firstLine = 0;
				}

				if(this.selectedLine < 0) {
					this.selectedLine = 0;
				}

				this.remove();
				return;
			}

			if(key == -202) {
				++this.selectedLine;
				// The view scrolls one row once the selection passes the last visible row: with
				// firstLine 0 and 8 visible, selecting row 8 makes firstLine 1.
				if(this.selectedLine >= this.firstLine + this.visibleLines) {
					++this.firstLine;
				}

				// With 10 rows, 8 visible, row 9 selected and firstLine 2, the step gives 10 and
				// 3. Both are put back to 9 and 2, and the method returns without calling remove.
				if(this.selectedLine >= this.lines.length && this.firstLine > this.lines.length - this.visibleLines) {
					this.selectedLine = this.lines.length - 1;
					this.firstLine = Math.max(0, this.lines.length - this.visibleLines);
					return;
				}

				if(this.selectedLine >= this.lines.length) {
					this.selectedLine = this.lines.length - 1;
				}

				// firstLine is clamped to the last full page, but never below 0 when the list is
				// shorter than a page.
				if(this.firstLine > this.lines.length - this.visibleLines) {
					this.firstLine = Math.max(0, this.lines.length - this.visibleLines);
				}

				this.remove();
			}
		}
	}

	/**
	 * Counts wrapped rows, so after wrapping or dropped nulls it is not an index into the caller's
	 * array.
	 */
	public final int getSelectedLine() {
		return selectedLine;
	}
}
