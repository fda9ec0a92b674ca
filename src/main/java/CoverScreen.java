/*
 * Themes a screen and its children, lays a cover image or a stored cover file under its background
 * with an optional translucent tint, runs a slot for one visible popup with queues for the ones
 * waiting, and steps small scripted animations over named child components. confirm() drives
 * theming: it styles each ScreenHandler child, rebuilds the soft-key bar, themes its menus and
 * then applies the cover background, all between ImageCache.resetCache(1) and resetCache(2).
 * ChoiceDialog popups and SelectionDialog panels share the one popup slot; one shown while the
 * slot is taken waits in pendingPopups or pendingPanels, and hiding the current one promotes the
 * first waiting one. loadAnimation copies int[] scripts from a Hashtable property into animStates,
 * and tick() advances each script by one command, dropping animStates once every script has
 * finished.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CoverScreen extends ContainerScreen implements ResultListener, ScreenHandler {

	/**
	 * Returned by getSelection and applied to this screen itself by applyCoverBg; the
	 * three-argument constructor takes it from a source screen.
	 */
	private SpriteData bgTheme;
	/**
	 * Theme for popups shown while alternate is false.
	 */
	private SpriteData altTheme;
	/**
	 * Theme applied to the left and right soft-key menus; applyTheme changes its id for a moment
	 * and puts it back.
	 */
	private SpriteData alternativeTheme;
	/**
	 * Theme applied to the soft-key bar itself.
	 */
	private SpriteData focusTheme;
	/**
	 * Replaced by a new instance on every rebuild(), so any reference to the old bar held
	 * elsewhere no longer reaches this screen.
	 */
	private SoftKeyMenu softKeys = new SoftKeyMenu();
	/**
	 * In main mode showMenu grafts a view's menu into the MAIN menu through cursor instead of
	 * replacing the left menu.
	 */
	private boolean mainMode = false;
	/**
	 * ARGB tint drawn over the background; -0x1000000 is 0xFF000000, whose alpha byte of 255 makes
	 * paintBackground skip the tint.
	 */
	private int bgColor = -0x1000000;
	private boolean alternate = false;
	/**
	 * Cached tint strip, one sixteenth of the screen height tall, built only while it is null.
	 */
	private Image bgImage = null;
	private Rect bgSprite = null;
	/**
	 * Popups shown while another popup held the slot, in arrival order, without duplicates.
	 */
	private Vector pendingPopups = new Vector();
	/**
	 * Panels shown while the slot was taken, kept like pendingPopups.
	 */
	private Vector pendingPanels = new Vector();
	/**
	 * Entry that opens the current view's menu from index 1 of the main menu; it stays unfocusable
	 * while it is out of that menu.
	 */
	private ButtonPanel cursor = new ButtonPanel(null);
	/**
	 * Set by tick() when a script command wants another frame; once super.tick() has run it
	 * triggers remove().
	 */
	private boolean needsUpdate = false;
	/**
	 * Maps property names to int[] scripts; null while no animation runs, which hasObservers
	 * depends on.
	 */
	private Hashtable animStates;

	/**
	 * Leaves the description null; as in every constructor, cursor starts unfocusable and the bar
	 * is installed.
	 */
	public CoverScreen(String description) {
		this.setDescription(null);
		this.cursor.setFocusable(false);
		this.setSoftKeyMenu(this.softKeys);
	}

	public CoverScreen() {
		this.cursor.setFocusable(false);
		this.setSoftKeyMenu(this.softKeys);
	}

	/**
	 * Copies the four theme references from source, so both screens share the same SpriteData
	 * objects; with a null source they stay null.
	 */
	public CoverScreen(String description, CoverScreen source) {
		this.setDescription(description);
		if(source != null) {
			this.bgTheme = source.bgTheme;
			this.alternativeTheme = source.alternativeTheme;
			this.altTheme = source.altTheme;
			this.focusTheme = source.focusTheme;
		}

		this.cursor.setFocusable(false);
		this.setSoftKeyMenu(this.softKeys);
	}

	public final SpriteData getSelection() {
		return this.bgTheme;
	}

	public final void setSelection(SpriteData theme) {
		this.bgTheme = theme;
	}

	public final SpriteData getPressedTheme() {
		return this.alternativeTheme;
	}

	public final void setPressedTheme(SpriteData theme) {
		this.alternativeTheme = theme;
	}

	public final SpriteData getFocusTheme() {
		return this.focusTheme;
	}

	public final void setFocusTheme(SpriteData theme) {
		this.focusTheme = theme;
	}

	/**
	 * True only when the soft-key menu is not selected and no popup is shown; the key handlers
	 * give the key bindings first refusal only in that state.
	 */
	public final boolean isIdle() {
		return this.softKeys.isSelected() || this.getPopup() != null?false:true;
	}

	public final void setAltTheme(SpriteData theme) {
		this.altTheme = theme;
	}

	public final void setAlternate(boolean alternate) {
		this.alternate = alternate;
	}

	public final boolean isAlternate() {
		return this.alternate;
	}

	/**
	 * The same child pass as confirm(), but without rebuilding menus or the cover; each
	 * ScreenHandler child is restyled from its own selection and then confirms its own children.
	 */
	public final void suspendChildren() {
		ImageCache.resetCache(1);
		Enumeration children = this.getChildren();

		while(children.hasMoreElements()) {
			UiComponent child;
			if((child = (UiComponent)children.nextElement()) instanceof ScreenHandler) {
				ScreenHandler themeable;
				SkinLoader.applyStyle((themeable = (ScreenHandler)child).getSelection(), child);
				themeable.confirm();
			}
		}

		ImageCache.resetCache(2);
	}

	/**
	 * rebuild() must run before applyThemes(), because applyThemes reads the left and right items
	 * of the new bar; the cover background comes last, once this screen's menus are styled.
	 */
	public final void confirm() {
		ImageCache.resetCache(1);
		Enumeration children = this.getChildren();

		while(children.hasMoreElements()) {
			UiComponent child;
			if((child = (UiComponent)children.nextElement()) instanceof ScreenHandler) {
				ScreenHandler themeable;
				SkinLoader.applyStyle((themeable = (ScreenHandler)child).getSelection(), child);
				themeable.confirm();
			}
		}

		this.rebuild();
		this.applyThemes();
		this.applyCoverBg();
		ImageCache.resetCache(2);
	}

	/**
	 * Picks one of three backgrounds: the live cover from AppCore when coverMode is non-negative,
	 * otherwise a stored cover file when the slot is positive and the path is non-blank, otherwise
	 * the theme's own image. Only the live cover fires Event_CoverBgLoaded.
	 */
	public final void applyCoverBg() {
		if(this.bgTheme != null) {
			this.bgColor = -0x1000000;
			if(AppCore.getInstance().getCover() != null && Settings.coverMode >= 0) {
				// The theme's first frame is taken out of the cache and the theme while applyStyle
				// runs, so the cover image set next is not joined by the theme picture, and it is
				// put back afterwards.
				BitmapRef savedImage = this.bgTheme.frames[0];
				if(this.bgTheme.frames[0] != null) {
					ImageCache.removeImage(this.bgTheme.frames[0].getKey());
					this.bgTheme.frames[0] = null;
				}

				SkinLoader.applyStyle(this.bgTheme, this);
				this.setImage(AppCore.getInstance().getCover());
				this.setImageMode(Settings.coverMode);
				if(this.bgTheme.offsets != null && this.bgTheme.offsets[0] != null) {
					this.setBackgroundColor(this.bgTheme.offsets[0][0]);
					// offsets[0] holds background color, tint alpha and tint RGB; alpha 128 with
					// RGB 0x102030 gives bgColor 0x80102030, while alpha 0 takes offsets[0][2]
					// whole as the color.
					this.bgColor = (this.bgTheme.offsets[0][1] & 255) << 24;
					if(this.bgColor != 0) {
						this.bgColor |= this.bgTheme.offsets[0][2] & 16777215;
					} else {
						this.bgColor = this.bgTheme.offsets[0][2];
					}
				}

				this.bgTheme.frames[0] = savedImage;
				this.loadAnimation("Event_CoverBgLoaded");
			} else if(Settings.coverSlotStored > 0 && Settings.coverPath != null && Settings.coverPath.trim().length() > 0) {
				BitmapRef savedImage = null;
				boolean loaded = false;
				if(this.bgTheme.frames[0] != null) {
					ImageCache.removeImage(this.bgTheme.frames[0].getKey());
				}

				if(ImageCache.getImage(Settings.coverPath, false) != null) {
					savedImage = this.bgTheme.frames[0];
					loaded = true;
					// For the stored cover the theme frame becomes an uncached reference to the
					// file path, so applyStyle loads the cover in place of the theme picture.
					this.bgTheme.frames[0] = new BitmapRef();
					this.bgTheme.frames[0].setPath(Settings.coverPath);
					this.bgTheme.frames[0].setCached(false);
				} else {
					// the stored cover can no longer be loaded, so forget it
					Settings.coverPath = null;
					// Flipping the sign keeps the slot number while the > 0 test above fails from
					// now on.
					Settings.coverSlotStored = -Math.abs(Settings.coverSlotStored);
					MenuRegistry.menuItems[105].setDirty(false);
				}

				SkinLoader.applyStyle(this.bgTheme, this);
				if(loaded) {
					// Stored slots count from 1 and image modes from 0, so slot 1 selects mode 0.
					this.setImageMode(Settings.coverSlotStored - 1);
					this.bgTheme.frames[0] = savedImage;
				}

				this.loadAnimation("Event_CoverBgUnloaded");
			} else {
				SkinLoader.applyStyle(this.bgTheme, this);
				this.loadAnimation("Event_CoverBgUnloaded");
			}

			// Each of the three cases ends here: the sprite comes from altSprites[0] and the
			// screen is enabled.
			this.bgSprite = this.bgTheme.altSprites[0];
			this.setEnabled(true);
		}
	}

	public final Rect getBgSprite() {
		return this.bgSprite;
	}

	/**
	 * Reports user activity before normal key handling.
	 */
	public final void keyPressed(int key) {
		TTPod.notifyActivity();
		super.keyPressed(key);
	}

	// A key released while no menu or popup is open goes first to the key bindings (Settings.keyCodes).
	public final void keyReleased(int key) {
		if(!this.isIdle() || !AppCore.getInstance().onKey(key, false)) {
			super.keyReleased(key);
		}
	}

	// A held key, likewise: the bindings of held keys (bit 16) and the seek of the held previous/next keys.
	public final void keyRepeated(int key) {
		if(!this.isIdle() || !AppCore.getInstance().onKey(key, true)) {
			super.keyRepeated(key);
		}
	}

	/**
	 * Reports user activity before normal pointer handling.
	 */
	public final void pointerPressed(int x, int y) {
		TTPod.notifyActivity();
		super.pointerPressed(x, y);
	}

	/**
	 * Goes back to the opaque-alpha default, so paintBackground stops drawing a tint; the argument
	 * is not read.
	 */
	public final void resetBgColor(int unused) {
		this.bgColor = -0x1000000;
	}

	/**
	 * Draws the tint only when the display has more than two alpha levels and the tint's alpha is
	 * below 255. With a height of 320 the strip is 20 px tall and is drawn at y = 0, 20, ... 300.
	 */
	protected final void paintBackground(GraphicsWrapper g) {
		super.paintBackground(g);
		if(Display2.getAlphaLevels() > 2 && this.bgColor >>> 24 < 255) {
			int step;
			if(this.bgImage == null) {
				step = this.getHeight() >> 4;
				this.bgImage = ImageUtil.createFilled(this.getWidth(), step, this.bgColor);
			} else {
				step = this.bgImage.getHeight();
			}

			// tile the translucent strip over the whole height
			for(int y = 0; y < this.getHeight(); y += step) {
				g.drawImage(this.bgImage, 0, y, 0);
			}

		} else {
			// Dropping the strip makes it be built again from bgColor the next time a tint
			// applies.
			this.bgImage = null;
		}
	}

	public final boolean isMainMode() {
		return this.mainMode;
	}

	public final void setMainMode(boolean mainMode) {
		this.mainMode = mainMode;
	}

	/**
	 * Full teardown: stops animations, drops the cover image and menu images, takes cursor out of
	 * the left menu, empties the bar, cancels every ScreenHandler child and finally dismisses all
	 * popups and panels through onHide.
	 */
	public final void cancel() {
		this.animStates = null;
		this.setImage(null);
		this.releaseMenus();
		ActionItem menu;
		if((menu = this.softKeys.getLeftItem()) != null) {
			menu.removeChild(this.cursor);
		}

		this.cursor.setFocusable(false);
		this.softKeys.setLeftItem(null);
		this.softKeys.setImage(null);
		this.softKeys.setSkin(null);
		Enumeration children = this.getChildren();

		while(children.hasMoreElements()) {
			UiComponent child;
			if((child = (UiComponent)children.nextElement()) instanceof ScreenHandler) {
				ScreenHandler themeable;
				(themeable = (ScreenHandler)child).cancel();
			}
		}

		this.onHide();
	}

	/**
	 * A lighter teardown than cancel(): animations, the cover image, the bar's image and the
	 * children are left alone.
	 */
	public final void releaseMain() {
		this.releaseMenus();
		ActionItem menu;
		if((menu = this.softKeys.getLeftItem()) != null) {
			menu.removeChild(this.cursor);
		}

		this.cursor.setFocusable(false);
		this.softKeys.setLeftItem(null);
		this.onHide();
	}

	/**
	 * Drops the images of both menus and all their submenus, and the bar's skin.
	 */
	public final void releaseMenus() {
		if(this.softKeys.getLeftItem() != null) {
			this.releaseImages(this.softKeys.getLeftItem());
		}

		if(this.softKeys.getRightItem() != null) {
			this.releaseImages(this.softKeys.getRightItem());
		}

		this.softKeys.setSkin(null);
	}

	/**
	 * Recurses into every submenu; every child of a menu must be a ButtonPanel, or the cast
	 * throws.
	 */
	private void releaseImages(ActionItem menu) {
		menu.setImage(null);
		menu.setImage(null);
		Enumeration children = menu.getChildren();

		while(children.hasMoreElements()) {
			ButtonPanel item;
			if((item = (ButtonPanel)children.nextElement()).getSubmenu() != null) {
				this.releaseImages(item.getSubmenu());
			}
		}

	}

	/**
	 * The pressed state of the bar is set only when the focus theme has a first sprite. Null menus
	 * are skipped inside applyTheme, and the slide skin is installed only when Settings.animate is
	 * on.
	 */
	public final void applyThemes() {
		if(this.focusTheme != null) {
			SkinLoader.applyStyle(this.focusTheme, this.softKeys);
			if(this.focusTheme.sprites[0] != null) {
				this.softKeys.setPressed(true);
			}

			this.softKeys.setNeedsRepaint(true);
		}

		if(this.alternativeTheme != null) {
			ActionItem[] menus = new ActionItem[]{this.softKeys.getLeftItem(), this.softKeys.getRightItem()};

			for(int i = 0; i < menus.length; ++i) {
				this.applyTheme(this.alternativeTheme, menus[i]);
			}
		}

		if(Settings.animate) {
			this.softKeys.setSkin(new SlideTransition());
		}

	}

	/**
	 * Styles a menu and builds a second theme for its entries from the trailing slots of the menu
	 * theme. When bits 16-19 of Settings.menuFont equal 1, its low byte replaces
	 * alternativeTheme.id during styling, e.g. 0x10012 gives id 18, and the saved id is put back
	 * at the end. The menu's width is saved before applyStyle and set again after it.
	 */
	private void applyTheme(SpriteData theme, ActionItem menu) {
		if(menu != null && theme != null) {
			int width = menu.getWidth();
			menu.setWidth(-1);
			int savedTextSize = this.alternativeTheme.id;
			if((Settings.menuFont >> 16 & 15) == 1) {
				this.alternativeTheme.id = Settings.menuFont & 255;
			}

			SkinLoader.applyStyle(theme, menu);
			menu.setWidth(width);
			MenuLayout layout = new MenuLayout();
			menu.setLayout(layout);
			// All item-theme work, the layout's styling and the disabling of the menu happen only
			// when the theme has offsets.
			if(theme.offsets != null) {
				// theme for the menu entries, built from the trailing parts of the menu theme
				SpriteData itemTheme = new SpriteData();
				if(theme.offsets != null && theme.offsets[0] != null) {
					menu.setSelectedTextColor(theme.offsets[0][0]);
					if(theme.offsets.length > 1 && theme.offsets[1] != null) {
						menu.setHighlightColor(theme.offsets[1][0]);
						// Packs two ints into one long, offsets[1][1] in the low half and
						// offsets[1][2] in the high half; 4 and 6 give 0x0000000600000004.
						menu.setPadding((long)theme.offsets[1][1] & 4294967295L | ((long)theme.offsets[1][2] & 4294967295L) << 32);
					}

					// offsets[2..5] become the entries' cells[0..3] and offsets[6..7] their
					// offsets; slots the array lacks stay null.
					if(theme.offsets.length > 2) {
						itemTheme.cells[0] = theme.offsets[2];
					}

					if(theme.offsets.length > 3) {
						itemTheme.cells[1] = theme.offsets[3];
					}

					if(theme.offsets.length > 4) {
						itemTheme.cells[2] = theme.offsets[4];
					}

					if(theme.offsets.length > 5) {
						itemTheme.cells[3] = theme.offsets[5];
					}

					itemTheme.offsets = new int[2][];
					if(theme.offsets.length > 6) {
						itemTheme.offsets[0] = theme.offsets[6];
					}

					if(theme.offsets.length > 7) {
						itemTheme.offsets[1] = theme.offsets[7];
					}
				}

				if(theme.cells[1] != null) {
					menu.setMargin((long)theme.cells[1][1] & 4294967295L | ((long)theme.cells[1][2] & 4294967295L) << 32);
				}

				// altFrames[0] is the menu's own image; [1] becomes the entries' frame and [2..4]
				// their altFrames.
				if(theme.altFrames != null && theme.altFrames[0] != null) {
					menu.setImage(theme.altFrames[0].getImage());
					if(theme.altFrames.length > 1 && theme.altFrames[1] != null) {
						itemTheme.frames[0] = theme.altFrames[1];
					}

					itemTheme.altFrames = new BitmapRef[3];
					if(theme.altFrames.length > 2 && theme.altFrames[2] != null) {
						itemTheme.altFrames[0] = theme.altFrames[2];
					}

					if(theme.altFrames.length > 3 && theme.altFrames[3] != null) {
						itemTheme.altFrames[1] = theme.altFrames[3];
					}

					if(theme.altFrames.length > 4 && theme.altFrames[4] != null) {
						itemTheme.altFrames[2] = theme.altFrames[4];
					}
				}

				// indices[0] sets the menu insets and indices[1..4] are copied to the entries, so
				// indices must hold at least five values.
				if(theme.indices != null) {
					menu.setInsets(theme.indices[0]);
					itemTheme.indices = new int[4];

					for(int i = 0; i < 4; ++i) {
						itemTheme.indices[i] = theme.indices[i + 1];
					}
				}

				if(theme.flags != null) {
					menu.setBackground(theme.flags[0]);
				}

				layout.setSelection(itemTheme);
				SkinLoader.applyStyle(itemTheme, layout);
				layout.confirm();
				menu.setEnabled(false);
			}

			this.alternativeTheme.id = savedTextSize;
		}
	}

	public final void setLeftMenu(ActionItem menu) {
		this.softKeys.setLeftItem(menu);
		this.applyTheme(this.alternativeTheme, menu);
	}

	/**
	 * In main mode a menu with more than one child is reached through cursor, which takes
	 * MenuRegistry.menuItems[1]'s place at index 1 and carries that menu's text; any other menu
	 * puts menuItems[1] back. The check on getChildAt(1) keeps cursor from being inserted twice.
	 * With a null left item the registered MAIN menu is used.
	 */
	public final void showMenu(ActionItem menu) {
		if(this.mainMode) {
			ActionItem mainMenu;
			if((mainMenu = this.softKeys.getLeftItem()) == null) {
				mainMenu = MenuRegistry.getMenu("MAIN");
			}

			UiComponent second = mainMenu.getChildAt(1);
			if(menu != null && menu.getChildCount() > 1) {
				if(second != this.cursor) {
					mainMenu.insertChild(this.cursor, 1);
					mainMenu.removeChild(MenuRegistry.menuItems[1]);
				}

				this.cursor.setText(menu.getText());
				this.cursor.setSubmenu(menu);
				this.cursor.setFocusable(true);
				mainMenu.setNeedsRepaint(true);
			} else {
				if(mainMenu.removeChild(this.cursor)) {
					mainMenu.insertChild(MenuRegistry.menuItems[1], 1);
					mainMenu.setNeedsRepaint(true);
				}

				this.cursor.setSubmenu(null);
				this.cursor.setFocusable(false);
			}
		} else {
			this.setLeftMenu(menu);
		}
	}

	public final void setRightMenu(ActionItem menu) {
		this.softKeys.setRightItem(menu);
		this.applyTheme(this.alternativeTheme, menu);
	}

	/**
	 * A current ChoiceDialog is hidden first and the slot cleared, so the later SelectionDialog
	 * check sees the slot only if it held a panel; both queues are dismissed and emptied.
	 */
	protected final void onHide() {
		if(this.getPopup() instanceof ChoiceDialog) {
			((ChoiceDialog)this.getPopup()).hide();
			this.setPopup(null);
		}

		Enumeration elements;
		if(this.pendingPopups != null && this.pendingPopups.size() > 0) {
			elements = this.pendingPopups.elements();

			while(elements.hasMoreElements()) {
				Object element;
				if((element = elements.nextElement()) instanceof ChoiceDialog) {
					((ChoiceDialog)element).hide();
				}
			}

			this.pendingPopups.removeAllElements();
		}

		if(this.getPopup() instanceof SelectionDialog) {
			((SelectionDialog)this.getPopup()).onDetach();
			this.setPopup(null);
		}

		if(this.pendingPanels != null && this.pendingPanels.size() > 0) {
			elements = this.pendingPanels.elements();

			while(elements.hasMoreElements()) {
				Object element;
				if((element = elements.nextElement()) instanceof SelectionDialog) {
					((SelectionDialog)element).onDetach();
				}
			}

			this.pendingPanels.removeAllElements();
		}

	}

	/**
	 * Does nothing if popup already holds the slot. The popup is sized to 4/5 of the width and
	 * half the height: 240x320 gives 192x160. An x at or beyond -width counts as unplaced and is
	 * centered, (240 - 192) >> 1 = 24; y likewise. The popup is shown and takes the empty slot, or
	 * else joins the queue.
	 */
	public final void showPopup(ChoiceDialog popup, boolean animate) {
		if(popup != this.getPopup()) {
			popup.setSize(this.getWidth() / 5 << 2, this.getHeight() >> 1);
			if(this.alternate) {
				SkinLoader.applyStyle(this.createDefaultTheme(), popup);
				popup.setSelection(this.createDefaultTheme());
			} else {
				SkinLoader.applyStyle(this.altTheme, popup);
				popup.setSelection(this.altTheme);
			}

			popup.confirm();
			int x = popup.getX();
			int y = popup.getY();
			if(x <= -popup.getWidth()) {
				x = this.getWidth() - popup.getWidth() >> 1;
			}

			if(y <= -popup.getHeight()) {
				y = this.getHeight() - popup.getHeight() >> 1;
			}

			popup.setLocation(x, y);
			popup.show(this);
			if(this.getPopup() == null) {
				if(animate && Display2.getInstance().getCurrentScreen() == this) {
					GameObject transition = new SlideTransition();
					int screenX = this.getAbsoluteX();
					int screenY = this.getAbsoluteY();
					int popupX = popup.getAbsoluteX();
					int popupY;
					int startY;
					// slide in from the screen edge nearer to the popup
					if((popupY = popup.getAbsoluteY()) + popup.getHeight() > screenY + (this.getHeight() >> 1)) {
						startY = screenY + this.getHeight();
					} else {
						startY = screenY - popup.getHeight();
					}

					transition.setListener(this);
					// The slide runs from startY to the popup's place and is given a quarter of
					// that distance: from 320 to 80 it passes 60.
					GameObject.initialize(transition, this, screenX, screenY, screenX, screenY, popup, popupX, startY, popupX, popupY, 0, Math.abs(popupY - startY) >> 2);
				}

				this.setPopup(popup);
				popup.setEnabled(true);
				this.remove();
			} else if(this.getPopup() != popup) {
				synchronized(this.pendingPopups) {
					if(!this.pendingPopups.contains(popup)) {
						this.pendingPopups.addElement(popup);
					}
				}
			}

		}
	}

	/**
	 * Builds a fresh theme on each call, so showPopup's two calls create two separate objects. The
	 * sprite box is the display width less 30, centered, and a quarter of the height plus 10 tall,
	 * with its bottom on the soft-key bar: at 240x320 with a 30 px bar it is x 15, y 200, 210 by
	 * 90.
	 */
	private SpriteData createDefaultTheme() {
		SpriteData theme = new SpriteData();

		for(int i = 0; i < theme.cells.length; ++i) {
			theme.cells[i] = new int[4];
		}

		theme.cells[0][0] = 16777215;
		theme.cells[1][0] = 3092786;
		theme.cells[1][1] = 3092786;
		theme.cells[3][0] = -16777216;
		theme.offsets = new int[8][8];
		theme.offsets[0][0] = 16777215;
		theme.offsets[1][0] = 16777215;
		theme.offsets[2][0] = 16777215;
		theme.offsets[3][0] = -16777216;
		theme.indices = new int[]{16, 0, 0, 0, 0, 10};
		theme.id = 16;
		theme.sprites[0] = new Rect(Display2.getInstance().getWidth() / 2 - (Display2.getInstance().getWidth() - 30) / 2, Display2.getInstance().getHeight() - Display2.getInstance().getHeight() / 4 - 10 - this.softKeys.getHeight(), Display2.getInstance().getWidth() - 30, Display2.getInstance().getHeight() / 4 + 10);
		return theme;
	}

	/**
	 * When popup holds the slot it slides out if asked, is disabled and hidden, and the first
	 * queued popup takes the slot under the queue's lock; a popup that only waits is hidden and
	 * dropped from the queue.
	 */
	public final void hidePopup(ChoiceDialog popup, boolean animate) {
		if(this.getPopup() == popup) {
			if(this.getPopup() instanceof ChoiceDialog) {
				ChoiceDialog current = (ChoiceDialog)this.getPopup();
				if(animate && Display2.getInstance().getCurrentScreen() == this) {
					GameObject transition = new SlideTransition();
					int screenX = this.getAbsoluteX();
					int screenY = this.getAbsoluteY();
					int popupX = current.getAbsoluteX();
					int popupY;
					int endY;
					// slide out towards the screen edge nearer to the popup
					if((popupY = current.getAbsoluteY()) > screenY + (this.getHeight() >> 1)) {
						endY = screenY + this.getHeight();
					} else {
						endY = screenY - current.getHeight();
					}

					transition.setFrontComponent(current);
					current.setImage(null);
					GameObject.initialize(transition, this, screenX, screenY, screenX, screenY, current, popupX, popupY, popupX, endY, 0, Math.abs(endY - popupY) >> 2);
				}

				current.setEnabled(false);
				current.hide();
				synchronized(this.pendingPopups) {
					if(this.pendingPopups.size() > 0) {
						this.setPopup((ChoiceDialog)this.pendingPopups.elementAt(0));
						this.pendingPopups.removeElementAt(0);
					} else {
						this.setPopup(null);
					}
				}

				this.remove();
			}
		} else {
			synchronized(this.pendingPopups) {
				popup.setEnabled(false);
				popup.hide();
				this.pendingPopups.removeElement(popup);
			}
		}

	}

	/**
	 * Builds a new bar labeled with StringTable strings 2 and 3. In main mode the MAIN menu goes
	 * left, with cursor put back at index 1 when it is focusable; for the view VIEW_NAMES[0]
	 * menuItems[1] is then put at index 1, which pushes cursor to index 2. The right menu is kept,
	 * or defaults to ENTRYMUSICWINDOW. Otherwise the old left menu stays and RETN goes right.
	 */
	public final void rebuild() {
		ActionItem mainMenu = null;
		ActionItem sideMenu = null;
		SoftKeyMenu oldSoftKeys = null;
		if(this.softKeys != null) {
			mainMenu = (oldSoftKeys = this.softKeys).getLeftItem();
			sideMenu = oldSoftKeys.getRightItem();
			this.softKeys = null;
		}

		this.softKeys = new SoftKeyMenu();
		this.softKeys.setSoftKeyLabels(new String[]{StringTable.strings[2], StringTable.strings[3]});
		if(this.mainMode) {
			ActionItem menu = MenuRegistry.getMenu("MAIN");
			if(this.cursor.isFocusable()) {
				menu.insertChild(this.cursor, 1);
			}

			if(this.getDescription() != null && this.getDescription().equals(AppCore.VIEW_NAMES[0])) {
				menu.insertChild(MenuRegistry.menuItems[1], 1);
			}

			menu.addListener(AppCore.getInstance());
			this.setLeftMenu(menu);
			if(sideMenu == null) {
				this.setRightMenu(MenuRegistry.getMenu("ENTRYMUSICWINDOW"));
			} else {
				this.setRightMenu(sideMenu);
			}
		} else {
			this.setLeftMenu(mainMenu);
			this.setRightMenu(MenuRegistry.getMenu("RETN"));
		}

		// The old bar's skin and listeners are carried over before AppCore is added as a listener.
		if(oldSoftKeys != null) {
			this.softKeys.setSkin(oldSoftKeys.getSkin());
			// The lists that listen to the bar (PlaylistScreen's Back) go over with it.
			this.softKeys.setListeners(oldSoftKeys.getListeners());
		}

		this.softKeys.addListener(AppCore.getInstance());
		this.setSoftKeyMenu(this.softKeys);
	}

	/**
	 * Any component stored as a property gets this screen as a listener, which routes its results
	 * into onResult.
	 */
	public final void putProperty(String key, Object value) {
		if(value instanceof UiComponent) {
			((UiComponent)value).addListener(this);
		}
		// A control cleared from a view left behind (ScreenInfo.clearFrom) stops telling it, or a
		// click reaches AppCore once for every view built before.
		if(value == null && this.getProperty(key) instanceof UiComponent) {
			((UiComponent)this.getProperty(key)).removeListener(this);
		}

		super.putProperty(key, value);
	}

	/**
	 * Only results whose count is 3, 4 or 5 are passed on to AppCore; all others are dropped.
	 */
	public final void onResult(Selection event) {
		if(event.getCount() == 5 || event.getCount() == 3 || event.getCount() == 4) {
			AppCore.getInstance().onResult(event);
		}

	}

	public final void onEnter() {
		TTPod.notifyActivity();
		super.onEnter();
	}

	/**
	 * A non-empty set of animation scripts counts as observers, alongside whatever the superclass
	 * reports.
	 */
	protected final boolean hasObservers() {
		return this.animStates != null && this.animStates.size() > 0 || super.hasObservers();
	}

	// Runs one step of every animation script registered by loadAnimation.
	// A script keeps its position at [0], scratch values at [1..4] and its commands from [5] on.
	protected final void tick() {
		this.needsUpdate = false;
		boolean finished = true;
		Hashtable states;
		if((states = this.animStates) != null && states.size() > 0) {
			Enumeration keys = states.keys();

			while(keys.hasMoreElements()) {
				Object key;
				Object target;
				Object value;
				if((key = keys.nextElement()) instanceof String && (target = this.getProperty((String)key)) instanceof UiComponent
						&& (value = states.get(key)) instanceof int[]) {
					UiComponent widget = (UiComponent)target;
					int[] script = (int[])value;
					boolean active = false;
					step:
					if(script != null && widget != null && script[0] >= 0 && script.length > 5) {
						if(script[0] < 5) {
							script[0] = 5;
						}

						// A script whose position has run past its end counts as finished.
						if(script[0] >= script.length) {
							break step;
						}

						boolean keepRunning = true;
						boolean resetScratch = true;
						// A command's operands follow it; the position jumps over the command and
						// its operands (show 3, hide 1, move 5, wait 2).
						switch(script[script[0]]) {
						case 1:
							// show, optionally at a position
							if(script[script[0] + 1] != Integer.MAX_VALUE && script[script[0] + 2] != Integer.MAX_VALUE) {
								widget.setLocation(script[script[0] + 1], script[script[0] + 2]);
							}

							widget.setEnabled(true);
							script[0] += 3;
							break;
						case 2:
							// hide
							widget.setEnabled(false);
							script[0]++;
							break;
						case 3:
							// move towards a position with a given speed and delay
							resetScratch = false;
							// The first move tick saves the current spot in [1] and [2], the step
							// in [3] (at least 1) and the start time in [4]; a disabled widget
							// instead goes straight to the target. Later ticks wait out the delay,
							// then step each axis and clamp at the target: from x 0 toward 10 with
							// step 4 it gives 4, 8, 10, and the next tick moves on.
							if(script[3] != 0) {
								// Times are masked to 31 bits so they fit in an int and stay
								// non-negative.
								if((int)(System.currentTimeMillis() & 0x7fffffffL) - script[4] >= script[script[0] + 4]) {
									boolean movedX = true;
									boolean movedY = true;
									int targetX = script[script[0] + 1];
									if(script[1] > targetX) {
										script[1] -= script[3];
										if(script[1] < targetX) {
											script[1] = targetX;
										}
									} else if(script[1] < targetX) {
										script[1] += script[3];
										if(script[1] > targetX) {
											script[1] = targetX;
										}
									} else {
										movedX = false;
									}

									int targetY = script[script[0] + 2];
									if(script[2] > targetY) {
										script[2] -= script[3];
										if(script[2] < targetY) {
											script[2] = targetY;
										}
									} else if(script[2] < targetY) {
										script[2] += script[3];
										if(script[2] > targetY) {
											script[2] = targetY;
										}
									} else {
										movedY = false;
									}

									if(!movedX && !movedY) {
										script[3] = 0;
										script[2] = 0;
										script[1] = 0;
										script[0] += 5;
										resetScratch = true;
										keepRunning = false;
										break;
									}

									widget.setLocation(script[1], script[2]);
									break;
								}

								keepRunning = false;
								break;
							}

							if(!widget.isEnabled()) {
								widget.setLocation(script[script[0] + 1], script[script[0] + 2]);
								script[0] += 5;
								resetScratch = true;
								break;
							}

							script[1] = widget.getX();
							script[2] = widget.getY();
							script[3] = script[script[0] + 3];
							if(script[3] <= 0) {
								script[3] = 1;
							}

							script[4] = (int)(System.currentTimeMillis() & 0x7fffffffL);
							break;
						case 4:
							// wait
							resetScratch = false;
							keepRunning = false;
							// A wait of 500 moves on at the first tick more than 500 ms after it
							// began; a duration of zero or less moves on at once.
							if(script[2] > 0) {
								if((int)(System.currentTimeMillis() & 0x7fffffffL) - script[1] > script[2]) {
									script[0] += 2;
									resetScratch = true;
								}
								break;
							}

							script[1] = (int)(System.currentTimeMillis() & 0x7fffffffL);
							script[2] = script[script[0] + 1];
							if(script[2] <= 0) {
								script[0] += 2;
								resetScratch = true;
							}
							break;
						case 16:
							// wait, timed from when the animation was started
							resetScratch = false;
							keepRunning = false;
							if(script[2] > 0) {
								if((int)(System.currentTimeMillis() & 0x7fffffffL) - script[1] > script[2]) {
									script[0] += 2;
									resetScratch = true;
								}
								break;
							}

							script[2] = script[script[0] + 1];
							if(script[2] > 0) {
								script[1] = (int)(System.currentTimeMillis() & 0x7fffffffL);
								if(script[2] <= 0) {
									script[0] += 2;
									resetScratch = true;
								}
								break;
							}

							// With no positive duration the script pauses on the next command by
							// storing its position negated: position 7 becomes -9, and the next
							// loadAnimation turns it back into 9.
							script[0] = -(script[0] + 2);
							break step;
						case 256:
							// jump
							keepRunning = false;
							// The operand counts from the first command, so 0 loops back to
							// position 5.
							script[0] = script[script[0] + 1] + 5;
							break;
						case 65535:
							// end
							script[0] = script.length;
							break step;
						// An unknown command leaves the position where it is, so the script stays
						// on it and still counts as active each tick.
						default:
							break;
						}

						// Scratch slots are cleared whenever a command ends, so the next command
						// starts from zero.
						if(resetScratch) {
							for(int i = 1; i < 5; ++i) {
								script[i] = 0;
							}
						}

						if(keepRunning) {
							this.needsUpdate = keepRunning;
						}

						active = true;
					}

					if(active) {
						finished = false;
					}
				}
			}

			// animStates is dropped only if loadAnimation has not installed a new table during
			// this pass.
			if(finished && this.animStates == states) {
				this.animStates = null;
			}
		}

		super.tick();
		if(this.needsUpdate) {
			this.remove();
		}

	}

	/**
	 * The named property must be a Hashtable of property names to int[] scripts; entries are
	 * merged into the running table by key. The arrays are stored as the same objects, so progress
	 * is kept inside the property itself.
	 */
	public final synchronized void loadAnimation(String name) {
		Object property;
		if((property = this.getProperty(name)) instanceof Hashtable) {
			Hashtable states = this.animStates;
			// animStates is hidden while the merge runs and set again only at the end.
			this.animStates = null;
			if(states == null) {
				states = new Hashtable();
			}

			Enumeration keys = ((Hashtable)property).keys();
			int now = (int)(System.currentTimeMillis() & 0x7fffffffL);

			while(keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value;
				if((value = ((Hashtable)property).get(key)) instanceof int[]) {
					int[] script;
					if((script = (int[])value).length > 5) {
						// A script standing on a later command keeps its place, and only a 16
						// command is stamped with the start time. One at 0-5 or past its end
						// starts over at the first command with cleared scratch, and a negative
						// one resumes.
						if(script[0] > 5 && script[0] < script.length) {
							if(script[script[0]] == 16) {
								script[1] = now;
							}
						} else if(script[0] >= 0) {
							for(int i = 1; i < 5; ++i) {
								script[i] = 0;
							}

							script[0] = 5;
						} else {
							script[0] = -script[0];
						}
					}

					states.put(key, value);
				}
			}

			this.animStates = states;
		}

	}

	/**
	 * Works like showPopup, but always uses SelectionDialog's default style, attaches with
	 * onAttach and queues in pendingPanels; a panel must wait while a popup of either kind holds
	 * the slot.
	 */
	public final void showPanel(SelectionDialog panel, boolean animate) {
		if(panel != this.getPopup()) {
			panel.setSize(this.getWidth() / 5 << 2, this.getHeight() >> 1);
			SkinLoader.applyStyle(SelectionDialog.createDefaultStyle(), panel);
			panel.setSelection(SelectionDialog.createDefaultStyle());
			panel.confirm();
			int x = panel.getX();
			int y = panel.getY();
			if(x <= -panel.getWidth()) {
				x = this.getWidth() - panel.getWidth() >> 1;
			}

			if(y <= -panel.getHeight()) {
				y = this.getHeight() - panel.getHeight() >> 1;
			}

			panel.setLocation(x, y);
			panel.onAttach(this);
			if(this.getPopup() == null) {
				if(animate && Display2.getInstance().getCurrentScreen() == this) {
					GameObject transition = new SlideTransition();
					int screenX = this.getAbsoluteX();
					int screenY = this.getAbsoluteY();
					int panelX = panel.getAbsoluteX();
					int panelY;
					int startY;
					// slide in from the screen edge nearer to the panel
					if((panelY = panel.getAbsoluteY()) + panel.getHeight() > screenY + (this.getHeight() >> 1)) {
						startY = screenY + this.getHeight();
					} else {
						startY = screenY - panel.getHeight();
					}

					transition.setListener(this);
					GameObject.initialize(transition, this, screenX, screenY, screenX, screenY, panel, panelX, startY, panelX, panelY, 0, Math.abs(panelY - startY) >> 2);
				}

				this.setPopup(panel);
				panel.setEnabled(true);
				this.remove();
			} else if(this.getPopup() != panel) {
				synchronized(this.pendingPanels) {
					if(!this.pendingPanels.contains(panel)) {
						this.pendingPanels.addElement(panel);
					}
				}
			}

		}
	}

	/**
	 * Mirrors hidePopup for panels, detaching with onDetach and promoting the first panel in
	 * pendingPanels.
	 */
	public final void hidePanel(SelectionDialog panel, boolean animate) {
		if(this.getPopup() == panel) {
			if(this.getPopup() instanceof SelectionDialog) {
				SelectionDialog current = (SelectionDialog)this.getPopup();
				if(animate && Display2.getInstance().getCurrentScreen() == this) {
					GameObject transition = new SlideTransition();
					int screenX = this.getAbsoluteX();
					int screenY = this.getAbsoluteY();
					int panelX = current.getAbsoluteX();
					int panelY;
					int endY;
					// slide out towards the screen edge nearer to the panel
					if((panelY = current.getAbsoluteY()) > screenY + (this.getHeight() >> 1)) {
						endY = screenY + this.getHeight();
					} else {
						endY = screenY - current.getHeight();
					}

					transition.setFrontComponent(current);
					current.setImage(null);
					GameObject.initialize(transition, this, screenX, screenY, screenX, screenY, current, panelX, panelY, panelX, endY, 0, Math.abs(endY - panelY) >> 2);
				}

				current.setEnabled(false);
				current.onDetach();
				synchronized(this.pendingPanels) {
					if(this.pendingPanels.size() > 0) {
						this.setPopup((SelectionDialog)this.pendingPanels.elementAt(0));
						this.pendingPanels.removeElementAt(0);
					} else {
						this.setPopup(null);
					}
				}

				this.remove();
			}
		} else {
			synchronized(this.pendingPanels) {
				panel.setEnabled(false);
				panel.onDetach();
				this.pendingPanels.removeElement(panel);
			}
		}

	}
}
