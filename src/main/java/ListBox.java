import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Scrollable list of ListItems. Supports plain, single-choice and check modes,
 * item images, key and pointer scrolling, and an optional scrollbar.
 */
public class ListBox extends ChildNode {

	/** List data model. */
	private ViewGroup model = new ViewGroup();
	/** Chosen item in single-choice mode. */
	private ListItem2 focusItem;
	/**
	 * Selection mode: {@code 0} = plain, {@code 1} = single choice,
	 * {@code 2} = check boxes.
	 */
	private int mode;
	/** Fill color of the selection highlight. */
	private int bgColor = 0x000000;
	/** Text color of the selected item. */
	private int fgColor = 0xffffff;
	/**
	 * Gradient end color of the selection highlight (alpha in bits 32-39), or
	 * negative for none.
	 */
	private long bgTint = -1L;
	/** Image drawn behind the selected item. */
	private Image bgImage = null;

	private boolean hasBgImage = false;
	/** Index of the first visible row. */
	private int topIndex;
	/** Number of rows that fit in the visible area. */
	private int visibleCount;
	/**
	 * Starting index for a scroll animation, or {@code -1} when not scrolling.
	 */
	private int dragStart = -1;

	/** Number of rows drawn during a scroll animation, or {@code -1}. */
	private int scrollTarget = -1;
	/** Pixel offset for the current drag-scroll animation. */
	private int scrollOffset;
	/** Pixels-per-frame for the current scroll animation. */
	private int scrollStep = 3;
	/** {@code true} while a scroll animation is in progress. */
	private boolean scrolling = false;
	/** Marquee mode: -1 = stop, 1 = forward, 2 = reverse, other = bounce. */
	private int autoMode = 0;
	/** Overflow width of the selected item's first text line. */
	private int maxScrollX;
	/** Current marquee offset of the first text line. */
	private int scrollX;
	/** Marquee speed in pixels per tick. */
	private int scrollSpeed = 1;
	/** Overflow width of the selected item's second text line. */
	private int maxScrollY;
	/** Current marquee offset of the second text line. */
	private int scrollY;
	/** Timestamp of the last first-line marquee step. */
	private long lastTickX;
	/** Timestamp of the last second-line marquee step. */
	private long lastTickY;
	/** Pause in milliseconds at the ends of the marquee. */
	private long repeatDelay = 5000;
	/** Interval in milliseconds between marquee steps. */
	private long initialDelay = 50;
	/** Marquee direction reversal flag. */
	private boolean reverseX = false;
	private boolean reverseY = false;
	/** {@code true} while the first-line marquee is paused. */
	private boolean pauseX = false;
	/** {@code true} while the second-line marquee is paused. */
	private boolean pauseY;
	/** Scrollbar UI component. */
	private ProgressBar scrollbar = new ProgressBar();
	/** Whether to show the scrollbar. */
	private boolean showScrollbar = true;
	/** Image shown for the chosen or checked item. */
	private Image focusImage;
	/** Image shown for items that are not chosen or checked. */
	private Image otherImage;
	/** Observers of list changes. */
	private Vector observers = new Vector();
	/** Listeners notified of selection changes. */
	private Vector listeners = new Vector();
	/** Whether to prefix each item with its index number. */
	private boolean showIndex = false;
	/** Vertical gap in pixels between rows. */
	private int itemGap = 2;
	/** Whether the selected item shows a second text line. */
	private boolean wrapText = true;
	/** Whether to show the side text of items. */
	private boolean showSecondary = false;
	/** Whether to draw thin separator lines between items. */
	private boolean showDividers = false;
	/** Color of the primary divider line. */
	private int dividerColor = 0x000000;
	/** Color of the secondary divider line. */
	private int dividerColor2 = 0x000000;
	/** Frame color of image items. */
	private int imageFrameColor = 0x019bd5;
	/** Inner fill color of the selected image item. */
	private int imageFillColor = 0xC6EAFD;
	/** Caption text color of image items. */
	private int accentColor = 0x282828;
	/** Font used for image item captions. */
	private Font2 font = Font2.getDefault();
	/** Whether to paint on a plain white background. */
	private boolean clearOnPaint = false;
	/**
	 * Passed to the model when moving the selection by key.
	 */
	private boolean keyRepeat = true;
	/**
	 * Starting pointer position saved on a touch-down; used to compute scroll
	 * delta on drag. {@code null} when not tracking a pointer.
	 */
	private int[] dragAnchor = null;
	/**
	 * {@code true} when the user has dragged the pointer (so the touch-up
	 * should not trigger an item selection).
	 */
	private boolean dragged = false;

	/**
	 * Sets the font used for image item captions.
	 * 
	 * @param f font to apply
	 */
	public final void setFont(Font2 f) {
		font = f;
	}

	/**
	 * Enables or disables painting on a plain white background.
	 * 
	 * @param v {@code true} to use a white background while painting
	 */
	public final void setClearOnPaint(boolean v) {
		clearOnPaint = v;
	}

	/**
	 * Sets the vertical gap in pixels between list rows.
	 * 
	 * @param g gap in pixels (each item gets {@code g >> 1} offset)
	 */
	public final void setItemGap(int g) {
		itemGap = g;
	}

	/**
	 * Enables or disables thin separator lines between list items.
	 * 
	 * @param v {@code true} to show dividers; color set via
	 *          {@link #setDividerColor}
	 */
	public final void setShowDividers(boolean v) {
		showDividers = v;
	}

	/**
	 * Sets the primary divider line color.
	 * 
	 * @param c RGB color value
	 */
	public final void setDividerColor(int c) {
		dividerColor = c;
	}

	/**
	 * Sets the secondary divider line color.
	 * 
	 * @param c RGB color value
	 */
	public final void setDividerColor2(int c) {
		dividerColor2 = c;
	}

	/**
	 * Sets the frame color of image items.
	 * 
	 * @param c RGB color value
	 */
	public final void setImageFrameColor(int c) {
		imageFrameColor = c;
	}

	/**
	 * Sets the inner fill color of the selected image item.
	 * 
	 * @param c RGB color value
	 */
	public final void setImageFillColor(int c) {
		imageFillColor = c;
	}

	/**
	 * Sets the caption text color of image items.
	 * 
	 * @param c RGB color value
	 */

	public final void setAccentColor(int c) {
		accentColor = c;
	}

	/**
	 * Sets the gradient end color of the selection highlight.
	 * 
	 * @param tint color with alpha in bits 32-39, or negative for none
	 */
	public final void setBgTint(long tint) {
		this.bgTint = tint;
	}

	/**
	 * Sets the image drawn behind the selected item.
	 * 
	 * @param image highlight image, or {@code null} to use a solid fill
	 */
	public final void setBgImage(Image image) {
		// hasBgImage records a caller image, so markClean does not replace it with a generated
		// highlight.
		if (image != null) {
			hasBgImage = true;
		} else {
			hasBgImage = false;
		}
		bgImage = image;
	}

	/**
	 * Enables or disables numeric index prefixes on list items.
	 * 
	 * @param v {@code true} to show an index before each item label
	 */
	public final void setShowIndex(boolean v) {
		showIndex = v;
	}

	/**
	 * Adds an item to the end of the list.
	 * 
	 * @param item item to append
	 */
	public final void appendItem(ListItem2 item) {
		// The change event is fired only when the model accepts the item, with the new item count
		// as value.
		if (model.addChild(item)) {

			item.setParent(this);
			fireChange(1, model.getChildCount());
		}
	}

	/**
	 * Inserts an item at the given index.
	 * 
	 * @param item  item to insert
	 * @param index zero-based position to insert at
	 * @return {@code true} if the item was inserted
	 */
	public final boolean insertItem(ListItem2 item, int index) {
		if (model.insertChild(item, index)) {
			item.setParent(this);
			return true;
		}
		return false;
	}

	/**
	 * Enables or disables the built-in scrollbar.
	 * 
	 * @param v {@code true} to show the scrollbar when there are more items than
	 *          visible rows
	 */
	public final void setShowScrollbar(boolean v) {
		showScrollbar = v;
	}

	/**
	 * Sets the fill color of the selection highlight.
	 * 
	 * @param color ARGB color value
	 */

	public final void setBgColor(int color) {
		bgColor = color;
	}

	/**
	 * Sets the text color of the selected item.
	 * 
	 * @param color RGB color value
	 */

	public final void setFgColor(int color) {
		fgColor = color;
	}

	/**
	 * Removes the item at {@code index} and adjusts the scroll position.
	 * 
	 * @param index zero-based item index to remove
	 * @return {@code true} if the item was removed
	 */

	public final boolean removeItemAt(int index) {
		// After a removal the top row is clamped so the last page stays full, and never below 0.
		if (model.removeChildAt(index)) {
			if (index >= topIndex + visibleCount) {
				topIndex = index;
			}
			int maxTop = model.getChildCount() - visibleCount;
			if (topIndex > maxTop) {
				topIndex = (maxTop > 0) ? maxTop : 0;
			}
			fireChange(0, maxTop);
			return true;
		}
		return false;
	}

	/**
	 * Removes the given item from the list.
	 * 
	 * @param item item to remove
	 * @return {@code true} if the item was removed
	 */

	public final boolean removeItem(ListItem2 item) {
		return removeItemAt(model.indexOfChild(item));
	}

	/** Removes all items from the list and resets the selection and scroll position. */
	public final void clear() {
		model.removeAllChildren();
		model.setSelectedIndex(0);
		topIndex = 0;
		fireChange(0, 0);
	}

	/**
	 * Sets the image drawn for the chosen or checked item.
	 * 
	 * @param image check-mark or highlight image
	 */
	public final void setFocusImage(Image image) {
		focusImage = image;
	}

	/**
	 * Sets the image drawn for items that are not chosen or checked.
	 * 
	 * @param image image for unchecked items
	 */
	public final void setOtherImage(Image image) {
		otherImage = image;
	}

	/**
	 * Returns the currently selected item.
	 * 
	 * @return selected {@link ListItem2}
	 */
	public final ListItem2 getSelectedItem() {
		return (ListItem2) model.getSelectedChild();
	}

	/**
	 * Returns the zero-based index of the selected item.
	 * 
	 * @return selected index
	 */

	public final int getSelectedIndex() {
		return model.getSelectedIndex();
	}

	/**
	 * Returns the underlying model {@link ViewGroup}.
	 * 
	 * @return model backing this list
	 */
	public final ViewGroup getModel() {
		return model;
	}

	/**
	 * Returns the item at the given index.
	 * 
	 * @param i zero-based item index
	 * @return the {@link ListItem2} at that position
	 */
	public final ListItem2 getItem(int i) {
		return (ListItem2) model.getChildAt(i);
	}

	/**
	 * Fires a list change event: queues a {@link ScrollTask} when not on the
	 * display thread, otherwise walks the registered observers.
	 * 
	 * @param code             event type code
	 * @param selectedProperty event value (item count or last top index)
	 */

	private void fireChange(int code, int selectedProperty) {
		// Off the display thread the event is queued for it; on it, observers are only walked.
		if (!Display2.getInstance().isEventThread()) {
			Display2.getInstance().callSerially(new ScrollTask(this, code, selectedProperty));
		} else {
			for (int i = 0; i < observers.size(); i++) {
				observers.elementAt(i);
			}
		}
	}

	/**
	 * Notifies all registered {@link PointerListener} listeners of a selection change.
	 * 
	 * @param old the index of the previously selected item
	 * @param sel the index of the currently selected item
	 */

	private void notifyListeners(int old, int sel) {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			PointerListener l = (PointerListener) e.nextElement();
			l.onPointer(old, sel);
		}
	}

	/**
	 * Registers a {@link PointerListener} listeners to be notified on selection changes.
	 * 
	 * @param listener the listener to add
	 */
	public final void addListener(PointerListener listener) {
		listeners.addElement(listener);

	}

	/**
	 * Removes a previously registered {@link PointerListener} listeners.
	 * 
	 * @param listener the listener to remove
	 */

	public final void removeListener(PointerListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Recalculates row counts, the scrollbar and the selection highlight image
	 * before a layout pass.
	 */
	protected final void markClean() {
		Font2 font = getFont();
		if (font == null) {
			font = Font2.getDefault();
		}
		// Rows that fit at the plain row height; one is taken off when the selected row may take a
		// second line.
		visibleCount = getHeight() / (font.getHeight() + itemGap);
		if (wrapText) {
			--visibleCount;
		}
		// Recalculated before the scrollbar size is set, so the marquee width uses the previous
		// scrollbar maximum.
		updateScrollBounds();
		// Without a background image the scrollbar is a 5 pixel wide strip one pixel shorter at
		// each end; otherwise it takes its preferred size or the image size.
		if (scrollbar.getImage() == null) {
			scrollbar.setWidth(5);
			scrollbar.setHeight(getHeight() -  2);
		} else if (scrollbar.getImageRegion() != null) {
			scrollbar.setWidth(scrollbar.getImageRegion().getWidth());
			scrollbar.setHeight(scrollbar.getImageRegion().getHeight());
		} else {
			scrollbar.setWidth(scrollbar.getImage().getWidth());
			scrollbar.setHeight(scrollbar.getImage().getHeight());
		}

		scrollbar.setLocation(getWidth() - scrollbar.getWidth(),
				1);
		int width = getWidth() - 3;
		int height = font.getHeight() + itemGap;

		// The highlight image is rebuilt only when no caller image was given; a caller image is
		// kept as is.
		if (bgImage == null || !hasBgImage) {

			int scrollbarWidth = 1;
			if (showScrollbar
					&& (model.getChildCount() - visibleCount) > 0) {
				scrollbarWidth += scrollbar.getWidth();
			}
			int mediaWidth = width - scrollbarWidth;
			width = mediaWidth;

			if (wrapText) {
				height <<= 1;
			}

			// With no gradient, or an end color equal to the fill, a translucent image is made
			// only for alpha 1 to 254; for opaque or fully clear colors bgImage is left as it was.
			if (bgTint < 0
					|| bgTint == bgColor) {
				if ((bgColor >>> 24) > 0
						&& (bgColor >>> 24) < 255) {

					bgImage = ImageUtil.createFilled(width,
							height, bgColor);

				}

			} else {

				// The low 32 bits are the gradient end color and bits 32 to 39 its alpha.
				bgImage = ImageUtil.createGradient(width, height,
						bgColor,
						(int) bgTint,
						(int) (bgTint >> 32)
								& 0xff);
			}

		}

		super.markClean();
	}

	/**
	 * Renders all visible list items to the graphics wrapper.
	 * 
	 * @param gw graphics wrapper to draw onto
	 */
	protected final void paint(GraphicsWrapper gw) {

		int background = getBackgroundColor();
		Image oldBgImage = getImage();
		// The white background is applied only for this paint; the saved values are put back at
		// the end.
		if (clearOnPaint) {
			setImage(null);
			setBackgroundColor(0xffffff);
		}
		paintBackground(gw);
		int scrollbarWidth = 1;

		scrollbar.setEnabled(false);
		if (showScrollbar) {
			scrollbar.setValue(
					topIndex);

			scrollbar.setMaxValue(
					model.getChildCount() - visibleCount);
			if (scrollbar.getMaxValue() > 0) {
				scrollbar.setEnabled(true);

				scrollbarWidth += scrollbar.getWidth();
			}
		}
		if (scrollbar.isEnabled()) {
			gw.translate(scrollbar.getX(), scrollbar.getY());
			scrollbar.paint(gw);
			gw.translate(-scrollbar.getX(), -scrollbar.getY());
		}

		// Because + binds tighter than >>, this is (2 + itemGap) / 2; with the default gap of 2
		// the first row starts at y 2.
		int startY = 2 + itemGap
				>> 1;

		int textOffset = 0;
		Font2 font = getFont();
		if (font == null) {
			font = Font2.getDefault();
		}
		gw.setFont(font);
		Font2 bold = Font2.getFont(0, Font2.STYLE_BOLD, Font2.SIZE_MEDIUM);
		int maxWidth = getWidth() - 3 - scrollbarWidth;
		int height = font.getHeight() + itemGap;

		int last = getForegroundColor();
		int clipX = gw.getClipX();
		int clipY = gw.getClipY();
		int clipWidth = gw.getClipWidth();
		int clipHeight = gw.getClipHeight();

		// 1 while the current row holds a MediaItem
		int mediaRow = 0;

		// Digit count of the item count, used to pad the index prefix; e.g. 120 items gives 3 and
		// offset 1000.
		int strLen = String.valueOf(model.getChildCount()).length();
		int offset = 1;
		for (int i = 0; i < strLen; i++) {
			offset *= 10;
		}

		// During a page or selection animation more rows than fit are drawn so the rows scrolling
		// in and out are both painted.
		int steps = (scrollTarget > 0) ? scrollTarget : visibleCount;

		int first;
		// While animating, drawing starts at the old top row, shifted up by the rows already
		// scrolled past, so the pixel offset can slide the list from the old position to the new
		// one.
		if (dragStart >= 0) {
			startY -= (topIndex - dragStart)
						* height;
			first = dragStart;
		} else {
			first = topIndex;
		}
		for (int idx = first; idx <= first + steps; idx++) {
			int twoLineRow = 0;
			// Rows wholly above or below the visible area, after the animation offset is applied,
			// are skipped but still advance startY.
			if (startY + scrollOffset + height >= 0
					&& startY + scrollOffset < getHeight()) {
				ListItem2 item = null;
				int imageRow;

				if ((model.getChildAt(idx)) instanceof MediaItem) {

					item = ((MediaItem) model.getChildAt(idx));
					mediaRow = 1;
					imageRow = 0;
					height = font.getHeight() + itemGap;

				} else if ((model.getChildAt(idx)) instanceof ImageItem) {
					item = ((ImageItem) model.getChildAt(idx));
					imageRow = 1;
					mediaRow = 0;
					// Image rows are 10 pixels taller than text rows; height is reset for every
					// row so one row's size never leaks into the next.
					height = font.getHeight() + itemGap + 10;

				} else {
					item = (ListItem2) model.getChildAt(idx);
					mediaRow = 0;
					imageRow = 0;
					height = font.getHeight() + itemGap;

				}
				// An index past the end gives no item, so the row is left empty but its height is
				// still counted.
				if (item == null) {
					startY += height;
					continue;
				}

				item.setBounds(2,
						startY, maxWidth, height);

				if (item == model.getSelectedChild()) {
					// Only plain text rows get the highlight and marquee; media and image rows
					// have their own drawing below.
					if (!(mediaRow == 1)
							&& imageRow == 0) {
						if (wrapText) {
							twoLineRow++;
						}

						// A fully opaque highlight color skips the fill, but the selected text
						// color is still applied.
						if ((bgColor >>> 24) != 255) {

							// With the second line enabled the highlight covers two row heights;
							// e.g. font height 14 and gap 2 give 32 pixels.
							int highlightHeight = height;
							if (wrapText) {
								highlightHeight <<= 1;
							}

							if (bgImage != null) {

								// The highlight image is centered across the row width and the
								// covered height.
								int highlightX = 2 + ((maxWidth
										- bgImage.getWidth())
										>> 1);

								int highlightY = startY
										+ ((highlightHeight - bgImage.getHeight()) >> 1);

								gw.drawImage(bgImage,
										highlightX,
										highlightY + scrollOffset - (itemGap >> 1), 0);

							} else {

								gw.setColor(bgColor);

								gw.fillRect(2,
										startY + scrollOffset
												- (itemGap >> 1),
										maxWidth, highlightHeight);
							}
						}

						gw.setColor(fgColor);
						// The first line of the selected row is drawn shifted by the current
						// marquee offset.
						textOffset = scrollX;
					} else if (imageRow != 0) {

						int frameX = (maxWidth) / 10;

						int width = (maxWidth * 4)
								/ 5;

						int frameHeight = item.getHeight() - 6;

						gw.setColor(imageFrameColor);

						gw.fillRoundRect(frameX + 0, item.getY() + 3, width, frameHeight, 10, 8);
						gw.setColor(0xffffff);

						gw.fillRoundRect(frameX + 2, item.getY() + 5, width - 4, frameHeight - 4, 8, 6);
						gw.setColor(imageFillColor);
						gw.fillRoundRect(frameX + 2, item.getY() + 5, width - 4, frameHeight - 4, 8, 6);

						Image thumbnail;
						if ((thumbnail = ((ImageItem) item)
								.getThumbnail()) != null) {
							gw.drawImage(thumbnail, 0 + frameX + 3, item.getY() + 4, 0);

							gw.setColor(accentColor);
							gw.clipRect(frameX + thumbnail.getWidth() + 3,
									item.getY(),
									width - thumbnail.getWidth() - 3,
									item.getHeight());

							gw.setFont(this.font);
							gw.drawString(item.getText(),
									frameX + thumbnail.getWidth() + 4,
									item.getY() + 4, 0);
							gw.setFont(font);
						}

					} else if (((MediaItem) item).getSelected() == false) {
						textOffset = 5;
						gw.setColor(0x282828);
						gw.drawString(item.getText(), item.getX() + 5, item.getY(),
								0);
					} else if (((MediaItem) item).getSelected() == true) {
						// Drawing a tagged media item as selected turns off the second text line
						// for the whole list from then on.
						wrapText = false;
						gw.setColor(fgColor);

						textOffset = scrollX + 5;

						String title = ((MediaItem) item).getTitle();
						String album = ((MediaItem) item).getAlbum();
						String trackNumber = ((MediaItem) item).getFileName();

						gw.clipRect(item.getX() + 5, item.getY(), item.getWidth() - 5,
									item.getHeight());

						if (album == null) {
							gw.setColor(0x019bd5);
							gw.fillRoundRect(item.getX() + textOffset, item.getY(),
									font.stringWidth(item.getText()),
									font.getHeight(), 5, 5);

							gw.setFont(bold);
							gw.setColor(0xffffff);

							gw.drawString(item.getText(),
									item.getX() + textOffset, item.getY(),
									0);

							gw.setFont(font);

							if (trackNumber != null) {

								gw.setColor(0x0d4d89);
								gw.drawString(trackNumber,
										item.getX() + textOffset + font
												.stringWidth(item.getText()),
										item.getY(), 0);

							}
						} else if (album != null && title != null) {

							int albumWidth = font.stringWidth(album);

							gw.setColor(0x282828);

							gw.drawString(album, item.getX() + textOffset,
									item.getY(), 0);

							gw.setFont(bold);

							gw.setColor(0x08a6ff);
							gw.fillRoundRect(item.getX() + textOffset + albumWidth,
									item.getY(),
									font.stringWidth(title),
									font.getHeight(),
									5, 5);

							gw.setColor(0xffffff);
							gw.drawString(title,
									item.getX() + textOffset
											+ albumWidth,
									item.getY(), 0);
							gw.setFont(font);

						}
						// Each selected-row branch narrows the clip, so it is restored to the area
						// saved before the loop.
						gw.setClip(clipX, clipY, clipWidth, clipHeight);

					}
				} else {
					textOffset = 0;

					gw.setColor(last);
					if (mediaRow == 1) {

						gw.clipRect(item.getX(), item.getY(), item.getWidth(),
								item.getHeight());

						textOffset = 5;

						if (((MediaItem) item).getSelected() == true) {

							String title = ((MediaItem) item).getTitle();

							String album = ((MediaItem) item).getAlbum();

							String trackNumber = ((MediaItem) item)
									.getFileName();

							if (album == null) {
								gw.setFont(bold);

								gw.setColor(0x0d4d89);

								gw.drawString(item.getText(),
										item.getX() + 5, item.getY(),
										0);

								gw.setFont(font);

								if (trackNumber != null) {
									gw.drawString(trackNumber,
											item.getX() + 5 + font
													.stringWidth(item.getText()),
											item.getY(), 0);

								}
							} else if (album != null && title != null) {

								int albumWidth = font.stringWidth(album);

								gw.setColor(0x282828);

								gw.drawString(album, item.getX() + 5,
										item.getY(), 0);

								gw.setFont(bold);

								gw.setColor(0x0d4d89);
								gw.drawString(title,
										item.getX() + 5
												+ albumWidth,
										item.getY(), 0);

								gw.setFont(font);

							}
						} else if (((MediaItem) item).getPlaying() == true) {

							textOffset = 0;

							gw.setFont(Font2.getFont(0,
									Font2.THUMBNAIL,
									0));

							gw.setColor(0xd5dfe5);

							gw.fillRect(0, item.getY(), maxWidth,
									gw.getFont().getHeight() + 2);

							gw.setColor(0x282828);

							if (((MediaItem) item).getHeaderIcon() != null) {
								gw.drawImage(((MediaItem) item).getHeaderIcon(),
										item.getX(), item.getY(), 0);
								textOffset = ((MediaItem) item).getHeaderIcon()
										.getWidth();
							}

							gw.drawString(item.getText(),
									item.getX() + textOffset, item.getY(),
									0);

							gw.setColor(last);
							gw.setFont(font);

						} else {
							gw.setColor(0x282828);

							gw.drawString(item.getText(), item.getX() + 5,
									item.getY(), 0);

						}
					} else if (imageRow != 0) {

						gw.setColor(imageFrameColor);

						int frameX = (maxWidth) / 10;

						int width = (maxWidth * 4)
								/ 5;
						gw.drawRoundRect(frameX, item.getY() + 3, width,
								item.getHeight() - 6, 10, 8);

						Image thumbnail;
						if ((thumbnail = ((ImageItem) item)
								.getThumbnail()) != null) {
							gw.drawImage(thumbnail, frameX + 3,
									item.getY() + 4, 0);

							gw.setColor(accentColor);
							gw.clipRect(frameX + thumbnail.getWidth() + 3,
									item.getY(),
									width - thumbnail.getWidth() - 3,
									item.getHeight());

							gw.setFont(this.font);

							gw.drawString(item.getText(),
									frameX + thumbnail.getWidth() + 3 + 1,
									item.getY() + 4, 0);
							gw.setFont(font);
						}

					}

					// Restores the clip narrowed by media and image drawing before the icon and
					// text pass.
					gw.setClip(clipX, clipY, clipWidth, clipHeight);
				}

				// iconWidth is the width reserved for a leading icon or check image; it drops to 0 when
				// nothing is drawn there so the text starts at the left edge.
				int iconWidth = height;
				int radius = (height)
						>> 1;
				int centerX = 2 + radius;
				// Icons are centered in a square of the row height, moved up by half the gap so
				// they line up with the highlight.
				int centerY = startY + radius - (itemGap >> 1);
				centerY += scrollOffset;
				if (item.isPressed()) {
					// Single choice
					if (mode == 1) {
						if (item == focusItem) {
							if (focusImage != null) {
								gw.drawImage(focusImage,
										centerX, centerY,
										GraphicsWrapper.HCENTER
												| GraphicsWrapper.VCENTER);
							} else {
								// Without a check image a letter is drawn instead, aligned to the
								// row top.
								gw.drawChar('F', centerX,
										startY,
										GraphicsWrapper.HCENTER
												| GraphicsWrapper.TOP);
							}
						} else {
							if (otherImage != null) {
								gw.drawImage(otherImage,
										centerX, centerY,
										GraphicsWrapper.HCENTER
												| GraphicsWrapper.VCENTER);
							}
						}
					} else if (mode == 2) {
						// Checkboxes

						if (item.isDirty()) {

							if (focusImage != null) {
								gw.drawImage(focusImage,
										centerX, centerY,
										GraphicsWrapper.HCENTER
												| GraphicsWrapper.VCENTER);
							} else {
								gw.drawChar('F', centerX,
										startY,
										GraphicsWrapper.HCENTER
												| GraphicsWrapper.TOP);
							}
						} else {
							if (otherImage != null) {
								gw.drawImage(otherImage,
										centerX, centerY,
										GraphicsWrapper.HCENTER
												| GraphicsWrapper.VCENTER);
							}
						}
					} else if (item.getIcon() != null) {

						gw.drawImage(item.getIcon(), centerX,
								centerY, GraphicsWrapper.HCENTER
										| GraphicsWrapper.VCENTER);
					} else {
						iconWidth = 0;
					}

				} else if (item.getIcon() != null) {

					gw.drawImage(item.getIcon(), centerX, centerY,
							GraphicsWrapper.HCENTER
									| GraphicsWrapper.VCENTER);
				} else {
					iconWidth = 0;
				}
				// The numbered layout is used only for checkable rows that are not the selected
				// two-line row.
				if (showIndex && item.isPressed() && (twoLineRow == 0)) {
					item.setBounds(iconWidth + 2,
							startY + scrollOffset, maxWidth - iconWidth - 1,
							height);

					gw.clipRect(item.getX(), item.getY(),
							item.getWidth(), item.getHeight());
					if (showSecondary && item.getLabel() != null) {
						gw.drawString(item.getLabel(),
								maxWidth - 1,
								startY + scrollOffset, GraphicsWrapper.TOP
										| GraphicsWrapper.RIGHT);

						// Clips the label so it ends 10 pixels before the right-aligned side text.
						gw.clipRect(iconWidth + 2, startY + scrollOffset,
								maxWidth - iconWidth - 10 - font
										.stringWidth(item.getLabel()),
								height);
					}
					// the leading digit of the padded number is cut off
					gw.drawString(new StringBuffer().append(offset + idx)
							.append(".").append(item.getText()).toString()
							.substring(1),
							iconWidth + 2 + textOffset,
							startY + scrollOffset, 0);
				} else {
					// The selected row gets double height, with the side text and the
					// marquee-scrolled second line in the lower half.
					if (!(twoLineRow == 0) && wrapText) {
						item.setBounds(iconWidth + 2,
								startY + scrollOffset, maxWidth - iconWidth - 1,
								height << 1);

						gw.clipRect(item.getX(), item.getY(),
								item.getWidth(), item.getHeight());

						if (item.getLabel() != null) {
							gw.drawString(item.getLabel(),
									maxWidth - 1,
									item.getY()
											+ height,
									GraphicsWrapper.TOP
											| GraphicsWrapper.RIGHT);
						}

						if (item.getSubtitle() != null) {
							if (item.getLabel() != null) {
								gw.clipRect(item.getX(), item.getY(),
										item.getWidth() - 10 - font
												.stringWidth(item.getLabel()),
										item.getHeight());
							}
							gw.drawString(item.getSubtitle(),
									item.getX() + scrollY,
									item.getY() + height,
									GraphicsWrapper.TOP
											| GraphicsWrapper.LEFT);
						}
						// The clip narrowed for the side text is reset, then set again to the full
						// row for the first line.
						gw.setClip(clipX, clipY, clipWidth, clipHeight);

						gw.clipRect(item.getX(), item.getY(),
								item.getWidth(), item.getHeight());
					} else {

						item.setBounds(iconWidth + 2,
								startY + scrollOffset, maxWidth - iconWidth - 1,
								height);

						gw.clipRect(item.getX(), item.getY(),
								item.getWidth(), item.getHeight());
						if (showSecondary && item.getLabel() != null) {
							gw.clipRect(item.getX(), item.getY(),
									item.getWidth() - 10 - font
											.stringWidth(item.getLabel()),
									item.getHeight());

						}

					}
					if (!(mediaRow == 1) && imageRow == 0) {
						gw.drawString(item.getText(),
								item.getX() + textOffset,
								item.getY(), 0);

					}

				}
				gw.setClip(clipX, clipY, clipWidth, clipHeight);

			}
			// The selected row takes two row heights when the second line is on, so following rows
			// move down by that amount.
			if (twoLineRow != 0) {
				startY += height << 1;
			} else {
				startY += height;
			}

			// Dividers are drawn as a two-color pair just above the next row start, and not after
			// media rows.
			if (showDividers && mediaRow == 0) {
				int lastColor = gw.getColor();
				gw.setColor(dividerColor);
				gw.drawLine(3,
						startY - itemGap / 2 + scrollOffset,
						getWidth() - scrollbar.getWidth() - 3,
						startY - itemGap / 2 + scrollOffset);
				gw.setColor(dividerColor2);
				gw.drawLine(3,
						startY - itemGap / 2 + scrollOffset - 1,
						getWidth() - scrollbar.getWidth() - 3,
						startY - itemGap / 2 + scrollOffset - 1);
				gw.setColor(lastColor);
			}
		}


		// Restores the background that clearOnPaint replaced for this paint only.
		setBackgroundColor(background);
		setImage(oldBgImage);
	}

	/**
	 * Sets the pause at the ends of the marquee.
	 * 
	 * @param delay pause in milliseconds
	 */
	public final void setRepeatDelay(long delay) {
		repeatDelay = delay;
	}

	/**
	 * Enables or disables the second text line of the selected item.
	 * 
	 * @param w {@code true} to show the second line
	 */
	public final void setWrapText(boolean w) {
		if (w != wrapText) {
			this.wrapText = w;

			setNeedsRepaint(true);
		}
	}

	/**
	 * Enables or disables showing the side text of items.
	 * 
	 * @param w {@code true} to show side text
	 */
	public final void setShowSecondary(boolean w) {
		this.showSecondary = w;
	}

	/**
	 * Called on every frame tick to advance the drag-scroll animation and the
	 * auto-scroll marquee for long item labels.
	 */
	public final boolean update() {
		boolean invalid = false;

		// While the page animation runs, the offset moves toward 0 by scrollStep each tick and is
		// clamped at 0; reaching 0 ends the animation and clears the drawing range and start row.
		if (scrolling) {
			if (scrollOffset > 0) {
				scrollOffset -= scrollStep;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			} else if (scrollOffset < 0) {
				scrollOffset += scrollStep;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			} else {
				scrolling = false;
				scrollTarget = -1;
				dragStart = -1;
			}
			invalid = true;
		} else {
			// After a pause at either end, the marquee waits repeatDelay before stepping again.
			if (pauseX) {
				if (lastTickX + repeatDelay < System.currentTimeMillis()) {
					lastTickX = System.currentTimeMillis();
					pauseX = false;
				}
			} else if (maxScrollX > 0 && lastTickX + initialDelay < System
					.currentTimeMillis()) {
				lastTickX = System.currentTimeMillis();
				invalid = true;
				switch (autoMode) {
				default:
					if (!reverseX) {
						scrollX -= scrollSpeed;
						// Bounce mode reverses and pauses once the text has shifted by its full
						// overflow, and again once it returns past 0.
						if (scrollX <= -maxScrollX) {
							reverseX = true;
							pauseX = true;
						}
					} else {
						scrollX += scrollSpeed;
						if (scrollX > 0) {
							reverseX = false;
							pauseX = true;
						}
					}
					break;
				case (1):
					scrollX -= scrollSpeed;
					// Forward mode jumps back to the start after reaching the end, and pauses
					// there.
					if (scrollX <= -maxScrollX) {
						scrollX = 0;
						pauseX = true;
					}
					break;
				case (2):
					scrollX += scrollSpeed;
					if (scrollX > 0) {
						scrollX = -maxScrollX;
						pauseX = true;
					}
					break;
				// Stop mode unregisters this list from its container's ticks and reports nothing
				// to repaint.
				case (-1):
					invalid = false;
					ContainerScreen s = findContainer();
					if (s != null) {
						s.removeObserver(this);
					}
					break;
				}
			}

			// The second line runs its own marquee, with its own timer and direction, in the same
			// mode.
			if (pauseY) {
				if (lastTickY + repeatDelay < System.currentTimeMillis()) {
					lastTickY = System.currentTimeMillis();
					pauseY = false;
				}
			} else if (maxScrollY > 0 && lastTickY + initialDelay < System
					.currentTimeMillis()) {
				lastTickY = System.currentTimeMillis();
				invalid = true;
				switch (autoMode) {
				default:
					if (!reverseY) {
						scrollY -= scrollSpeed;
						if (scrollY <= -maxScrollY) {
							reverseY = true;
							pauseY = true;
						}
					} else {
						scrollY += scrollSpeed;
						if (scrollY > 0) {
							reverseY = false;
							pauseY = true;
						}
					}
					break;
				case (1):

					scrollY -= scrollSpeed;
					if (scrollY <= -maxScrollY) {
						scrollY = 0;
						pauseY = true;
					}
					break;
				case (2):
					scrollY += scrollSpeed;
					if (scrollY > 0) {
						scrollY = -maxScrollY;
						pauseY = true;
					}
					break;
				case (-1):
					invalid = false;
					ContainerScreen s = findContainer();
					if (s != null) {
						s.removeObserver(this);
					}
					break;
				}
			}
		}
		return invalid;
	}

	/** {@inheritDoc} Also handles key-code navigation. */
	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);

		handleKey(keyCode);

	}

	/**
	 * Translates a key code into a list navigation or page action.
	 * 
	 * @param keyCode the pressed key code
	 */
	private void handleKey(int keyCode) {

		// -202 and -201 move the selection down and up one item, -203 and -204 page.
		if (keyCode == -202) {
			int old = model.getSelectedIndex();
			model.selectNext(keyRepeat);

			if (old != model.getSelectedIndex()) {

				animateToSelection();
				updateScrollBounds();
				repaint();
				notifyListeners(old, model.getSelectedIndex());
			}
		} else if (keyCode == -201) {
			int old = model.getSelectedIndex();
			model.selectPrevious(keyRepeat);

			if (old != model.getSelectedIndex()) {
				animateToSelection();
				updateScrollBounds();
				repaint();
				notifyListeners(old, model.getSelectedIndex());
			} else {
				topIndex = 0;
			}

		} else if (keyCode == -203) {
			pageUp();
		} else if (keyCode == -204) {
			pageDown();

		}
	}

	/**
	 * Handles the select key: marks or toggles the selected item and fires its
	 * action.
	 * 
	 * @param keyCode the key that triggered the action
	 */

	public final void keyReleased(int keyCode) {
		// -205 is the select key; in check mode it toggles the item, in any other mode it makes it
		// the chosen item, then fires the action even for items that cannot be checked.
		if (keyCode == -205) {
			ListItem2 item = getSelectedItem();
			if (item != null) {
				if (item.isEnabled()) {

					if (item.isPressed()) {
						switch (mode) {
						case 2:
							item.setDirty(!item.isDirty());
							repaint();
							break;
						default:
							focusItem = item;
							repaint();
							break;
						}
					}

					dispatchEvent(item);

				}
			}
		}

		super.keyReleased(keyCode);
	}

	/**
	 * {@inheritDoc} Also handles key-code navigation.
	 * 
	 * @param keyCode the key code
	 */
	public final void keyRepeated(int keyCode) {

		handleKey(keyCode);

		super.keyRepeated(keyCode);
	}

	/** Scrolls down one page of visible rows. */
	public final void pageDown() {

		int idx = model.getSelectedIndex();

		// With no visible rows next equals idx and nothing happens.
		int next = idx + visibleCount;

		if (next != idx) {
			// Past the end the selection goes to the last item and the last page is shown without
			// animation.
			if (next > model.getChildCount() - 1) {

				next = model.getChildCount() - 1;
				model.setSelectedIndex(next);

				topIndex = model.getChildCount() - visibleCount;

				if (topIndex < 0) {
					topIndex = 0;

				}

			} else {

				// The selected row keeps its screen position: the top moves by the same count as
				// the selection.
				int old = idx - topIndex;

				dragStart = topIndex;

				model.setSelectedIndex(next);

				int amount = model.getSelectedIndex() - idx;

				int itemHeight = (getFont() == null ? Font2.getDefault() : getFont()).getHeight() + itemGap;

				scrollTarget = visibleCount;
				// Twice the visible rows are drawn so both the old and new pages are covered while
				// sliding.
				scrollTarget <<= 1;

				topIndex = model.getSelectedIndex() - old;

				if (topIndex > model.getChildCount() - visibleCount) {
					topIndex = model.getChildCount() - visibleCount;
				}

				if (topIndex < 0) {
					topIndex = 0;

				}
				// The list starts shifted by the moved distance in pixels and slides back over
				// about four ticks, since the step is a quarter of the offset.
				scrollOffset = amount * itemHeight;
				scrollStep = Math.abs(scrollOffset) >> 2;

				scrolling = true;
			}

			updateScrollBounds();

			repaint();

			notifyListeners(idx, model.getSelectedIndex());
		}
	}

	/** Scrolls up one page of visible rows. */
	public final void pageUp() {
		int idx = model.getSelectedIndex();

		int prev = idx - visibleCount;

		if (prev != idx) {
			// Before the start, the selection goes to the first item with no animation.
			if (prev < 0) {
				model.setSelectedIndex(0);
				topIndex = 0;

			} else {
				int old = idx - topIndex;

				model.setSelectedIndex(prev);

				int amount = model.getSelectedIndex() - idx;

				int itemHeight = (getFont() == null ? Font2.getDefault() : getFont()).getHeight() + itemGap;

				topIndex = model.getSelectedIndex() - old;

				scrollTarget = visibleCount;
				scrollTarget <<= 1;

				if (topIndex < 0) {
					topIndex = 0;

				}
				scrollOffset = amount * itemHeight;
				scrollStep = Math.abs(scrollOffset) >> 2;

				scrolling = true;
			}

			updateScrollBounds();
			repaint();
			notifyListeners(idx, model.getSelectedIndex());

		}
	}

	/** Starts an animated scroll to bring the selected item into view. */
	private void animateToSelection() {
		int fromTop = model.getSelectedIndex() - topIndex;

		// The row height here uses a fixed gap of 2, not itemGap, so the slide distance differs
		// from the real row height when the gap is changed.
		int itemHeight = (getFont() == null ? Font2.getDefault() : getFont()).getHeight() + 2;
		// A selection above the top becomes the new top; one at or below the last full row makes
		// it the last visible row.
		if (fromTop < 0) {
			scrollOffset = (fromTop) * itemHeight;
			topIndex = model.getSelectedIndex();
			scrollTarget = Math.max(visibleCount + 1,
					-fromTop);
		} else if (fromTop >= visibleCount - 1) {
			scrollOffset = ((fromTop - visibleCount + 1)) * itemHeight;
			dragStart = topIndex;
			topIndex = model.getSelectedIndex() - visibleCount + 1;
			scrollTarget = Math.max(visibleCount + 1,
					fromTop);
		}
		// The step equals the full offset, so the slide finishes on the next tick.
		scrollStep = Math.abs(scrollOffset);
		scrolling = true;
	}

	/**
	 * Selects the item at the given index directly, updating the scroll position.
	 * 
	 * @param index zero-based item index to select
	 */

	public final void setSelectedIndex(int index) {
		int oldIndex = model.getSelectedIndex();

		// Out-of-range or unchanged indexes are ignored and nothing is repainted.
		if (index < 0 || index >= model.getChildCount() || index == oldIndex) {
			return;
		}
		model.setSelectedIndex(index);

		if (oldIndex != model.getSelectedIndex()) {
			animateToSelection();

			updateScrollBounds();

			repaint();
			notifyListeners(oldIndex, model.getSelectedIndex());
		}
		repaint();
	}

	/**
	 * Returns the total number of items in the list.
	 * 
	 * @return item count
	 */
	public final int getItemCount() {
		return model.getChildCount();
	}

	/** Recalculates the marquee bounds of the selected item's text lines. */
	public final void updateScrollBounds() {
		ListItem2 item = (ListItem2) model.getSelectedChild();

		if (item != null) {
			int mediaWidth = 1;
			Font2 f = getFont();
			if (f == null) {
				f = Font2.getDefault();
			}
			// The scrollbar width is taken off only when its maximum is positive, matching the
			// check in paint.
			if (showScrollbar
					&& scrollbar.getMaxValue() > 0) {
				mediaWidth += scrollbar.getWidth();
			}

			mediaWidth = getWidth() - 3 - mediaWidth;

			int left = 0;
			// Checkable rows in choice modes and rows with an icon reserve one row height on the
			// left for the image.
			if (mode == 1
					|| mode == 2
					|| item.getIcon() != null) {
				if ((mode == 1
						|| mode == 2) && item.isPressed()) {
					left = f.getHeight() + itemGap;
				} else if (item.getIcon() != null) {
					left = f.getHeight() + itemGap;
				}
			}

			int right = 1;

			int width = mediaWidth - left - right;
			if (width > 0) {
				int firstTextWidth = 0;
				if (item.getText() != null) {
				firstTextWidth = f.stringWidth(item.getText());
				}
				// Positive only when the text is wider than the room; e.g. text 150 and room 120
				// give an overflow of 30, and a value of 0 or less keeps the marquee still.
				int firstStringDiff = firstTextWidth - width;
				maxScrollX = firstStringDiff;

				int last = 0;
				if (wrapText && item.getSubtitle() != null) {
					last = f.stringWidth(item.getSubtitle());
					// leave room for the side text
					if (item.getLabel() != null) {
						// The second line also loses the side text width plus 10 pixels, matching
						// the clip in paint.
						width -= f.stringWidth(item.getLabel()) + 10;
					}
				}
				int lastStringDiff = last - width;
				maxScrollY = lastStringDiff;
			}
		} else {
			maxScrollX = -1;
			maxScrollY = -1;
		}

		// Every recalculation restarts both marquees at offset 0, paused, with fresh timestamps.
		scrollY = 0;
		scrollX = 0;
		reverseY = false;
		reverseX = false;
		pauseY = true;
		pauseX = true;
		lastTickX = lastTickY = System.currentTimeMillis();

	}

	/**
	 * Sets the marquee speed in pixels per tick.
	 * 
	 * @param i pixels per tick
	 */

	public final void setScrollSpeed(int i) {
		scrollSpeed = i;
	}

	/**
	 * Sets the interval between marquee steps.
	 * 
	 * @param l interval in milliseconds
	 */

	public final void setInitialDelay(long l) {
		initialDelay = l;
	}

	/**
	 * Returns the current selection mode.
	 * 
	 * @return {@code 0} = plain, {@code 1} = single choice, {@code 2} = check
	 *         boxes
	 */
	public final int getMode() {

		return mode;
	}

	/**
	 * Sets the selection mode; switching to plain mode unchecks all items.
	 * 
	 * @param newMode {@code 0} = plain, {@code 1} = single choice, {@code 2} =
	 *                check boxes
	 */

	public final void setMode(int newMode) {
		int oldMode = mode;
		if (newMode != oldMode) {
			mode = newMode;
			// Leaving the choice modes for plain mode unchecks every checkable item; the chosen
			// item is kept.
			if (mode == 0) {
				for (Enumeration e = model.getChildren(); e
						.hasMoreElements();) {
					ListItem2 item = (ListItem2) e.nextElement();
					if ((item != null) && item.isPressed()) {
						item.setDirty(false);
					}
				}
			}
		}

		repaint();
	}

	/**
	 * Returns an enumeration over all items in the list model.
	 * 
	 * @return enumeration of {@link ListItem2} objects
	 */
	public final Enumeration getItems() {
		return model.getChildren();
	}

	/**
	 * Sets the marquee mode.
	 * 
	 * @param i -1 = stop, 1 = forward, 2 = reverse, other = bounce
	 */

	public final void setAutoMode(int i) {
		autoMode = i;
	}

	/**
	 * Moves an item within the model.
	 * 
	 * @param to   first index
	 * @param from second index
	 * @return {@code true} if the move succeeded
	 */
	public final boolean swapItems(int to, int from) {
		return model.swapChildren(to, from);
	}

	/**
	 * Returns the scrollbar UI component.
	 * 
	 * @return {@link ProgressBar} used as the scrollbar
	 */

	public final ProgressBar getScrollbar() {
		return scrollbar;
	}

	/**
	 * Replaces the scrollbar UI component.
	 * 
	 * @param progressBar new scrollbar instance; ignored if {@code null}
	 */
	public final void setScrollbar(ProgressBar progressBar) {
		// A null scrollbar is ignored so paint and layout can always use it.
		if (progressBar != null) {
			scrollbar = progressBar;
		}
	}

	/** {@inheritDoc} */
	protected final void onShow() {
		super.onShow();
	}

	/**
	 * Returns the index of the given item in the model.
	 * 
	 * @param item item to locate
	 * @return zero-based index
	 */
	public final int indexOfItem(ListItem2 item) {
		return model.indexOfChild(item);
	}

	/** {@inheritDoc} Saves the touch-down position for drag detection. */
	public void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		dragged = false;
		// The touch-down point is saved so the release can measure the swipe distance.
		dragAnchor = new int[] { x, y };
	}

	/** {@inheritDoc} Marks the pointer as dragged when it moves during a touch. */
	public final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		dragged = true;
	}

	/**  Discards the saved drag anchor position. */
	public final void clearTouchAnchor() {
		dragAnchor = null;
	}

	/**
	 * Handles a pointer release: scrolls by page or selects the item under
	 * the pointer depending on the drag distance.
	 * 
	 * @param x horizontal pointer position
	 * @param y vertical pointer position
	 */
	public void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);

		if (dragAnchor != null) {
			int[] temp = dragAnchor;
			// The anchor is consumed here, so a second release without a new touch-down does
			// nothing.
			dragAnchor = null;

			// A vertical move of more than 40 pixels counts as a page swipe only if the integer
			// quotient of horizontal over vertical distance is 0, i.e. the horizontal move is
			// smaller in magnitude than the vertical one; e.g. dx 30, dy -60 gives 0 and pages
			// down, dx 70, dy -60 gives 1 and selects instead.
			boolean performedScroll = (y - temp[1] != 0 && Math
					.abs((x - temp[0])
							/ (y - temp[1])) <= 0
					&& Math.abs(y - temp[1]) > 40);
			if (performedScroll) {
				// Dragging downward reveals earlier rows, so a positive vertical delta pages up.
				if (y - temp[1] > 0) {
					pageUp();
				} else {
					pageDown();
				}
			} else {
				// Hit testing only covers the rows counted as visible, starting at the top row,
				// and relies on the bounds that paint last assigned to each item.
				for (int i = topIndex, m = i + visibleCount; i < m; i++) {
					ListItem2 item = getItem(i);
					if (item != null) {
						if (x > item.getX()
								&& x < item.getX()
										+ item.getWidth()
								&& y > item.getY()
								&& y < item.getY()
										+ item.getHeight()) {
							// A tap on another row only moves the selection; the item action fires
							// only when the already selected row is tapped without dragging.
							if (i != model.getSelectedIndex()) {
								setSelectedIndex(i);
								repaint();
								return;
							}
						}
					}
				}

				ListItem2 selItem = getSelectedItem();
				// A touch that moved in between is not treated as a tap on the selected item.
				if (!dragged) {
					if (selItem != null
							&& x > selItem.getX()
							&& x < selItem.getX()
									+ selItem.getWidth()
							&& y > selItem.getY()
							&& y < selItem.getY()
									+ selItem.getHeight()) {
						keyReleased(-205);
						return;
					}
				}
			}
		}
	}

	/**
	 * Sets the flag passed to the model when moving the selection by key.
	 * 
	 * @param keyRepeat flag value
	 */

	public final void setKeyRepeat(boolean keyRepeat) {
		this.keyRepeat = keyRepeat;
	}

	/**
	 * Lets a queued scroll task fire the event on the display thread.
	 */
	static void fireScrollEventFor(ListBox listBox, int type, int value) {
		listBox.fireChange(type, value);
	}

}
