/**
 * A modal choice dialog that shows an optional centred title, then a scrollable list of text
 * lines, and offers up to three soft-key commands chosen by a numeric mode. Text from setMessage
 * is wrapped into lines only on the next render, and render also recomputes how many lines fit,
 * which keyPressed later uses to clamp scrolling. A command choice, whether from the soft-key menu
 * or from key -205, goes through onResult. onResult stores a result code, may hide the dialog from
 * its CoverScreen parent, and dispatches an event. confirm re-applies the mode and, when a theme
 * is set, restyles the dialog, its menu and its scroll bar from that theme.
 */
public final class ChoiceDialog extends ContainerScreen implements ResultListener, ScreenHandler {

   private String pendingText = null;
   /**
    * Replaced on every setMode call, and onResult matches commands by identity, so only items from
    * the latest array count as choices.
    */
   private ActionItem[] commands = new ActionItem[]{ new ActionItem(StringTable.strings[1]), new ActionItem(StringTable.strings[3])};
   private int mode = 0;
   private int result = -1;
   private boolean autoDismiss = true;
   private SpriteData theme;
   private String[] items;
   private Font2 font;
   private int textColor = 255;
   private int itemSpacing = 2;
   private int alignment;
   private int scrollOffset;
   private int visibleCount;
   private ScrollBar scrollBar;


   public ChoiceDialog(String description, String text, String[] items, int mode) {
      this.alignment = GraphicsWrapper.ANCHOR_CENTER;
      this.scrollBar = new ScrollBar();
      this.setDescription(description);
      this.setText(text);
      this.items = items;
      this.setSoftKeyMenu(new SoftKeyMenu());
      this.setMode(mode);
      this.setStyle(SkinLoader.createFont(16));
   }

   /**
    * Modes 1 to 5 place commands 0, 1 and 2 on the left and right soft keys. Any other value
    * disables the menu and is stored as 0, so keyReleased and the scroll keys see a known mode.
    */
   public final void setMode(int mode) {
      this.commands = new ActionItem[]{ new ActionItem(StringTable.strings[1]), new ActionItem(StringTable.strings[3]), new ActionItem(StringTable.strings[236])};
      SoftKeyMenu menu;
      (menu = this.getSoftKeyMenu()).setLeftItem(null);
      menu.setRightItem(null);
      // The listener is removed before it is conditionally re-added, so repeated setMode calls do
      // not register it twice.
      menu.removeListener(this);
      menu.setEnabled(true);
      this.mode = mode;
      if(mode == 1) {
         menu.setLeftItem(this.commands[0]);
         menu.addListener(this);
      } else if(mode == 2) {
         menu.setRightItem(this.commands[1]);
         menu.addListener(this);
      } else if(mode == 3) {
         menu.setLeftItem(this.commands[0]);
         menu.setRightItem(this.commands[1]);
         menu.addListener(this);
      } else if(mode == 4) {
         menu.setLeftItem(this.commands[0]);
         menu.setRightItem(this.commands[2]);
         menu.addListener(this);
      } else if(mode == 5) {
         menu.setLeftItem(this.commands[2]);
         menu.setRightItem(this.commands[1]);
         menu.addListener(this);
      } else {
         menu.setEnabled(false);
         this.mode = 0;
      }

      // Resetting to 0 means a stale choice from an earlier mode is never reported.
      this.result = 0;
   }

   public final void render(GraphicsWrapper graphics) {
      // Text given through setMessage is wrapped lazily here because the font and width are only
      // reliable at paint time; wrapping uses getWidth() minus 4 as the line width.
      if(this.items == null && this.pendingText != null) {
         this.items = TextUtils.wrapText(this.pendingText, this.getFont(), this.getWidth() - 4);
         this.pendingText = null;
      }

      super.render(graphics);
      // itemY is where the list starts: 2 without a title, or below the title plus itemSpacing.
      int itemY = 2;
      Font2 font;
      if(this.getText() != null) {
         if((font = this.font) == null) {
            font = Font2.getDefault();
         }

         graphics.setColor(this.textColor);
         // Half the dialog width is the horizontal centre.
         int centerX = this.getWidth() >> 1;
         graphics.setFont(font);
         graphics.drawString(this.getText(), centerX, 2, GraphicsWrapper.ANCHOR_TOP | GraphicsWrapper.ANCHOR_CENTER);
         itemY = 2 + (font.getHeight() + this.itemSpacing);
      }

      int startOffset = 0;
      if(this.getSoftKeyMenu() != null) {
         if((font = this.getSoftKeyMenu().getFont()) == null) {
            font = Font2.getDefault();
         }

         // startOffset reserves room at the bottom for the soft-key labels.
         startOffset = font.getHeight() + 2;
      }

      if(this.items != null) {
         // visibleCount here is the value stored by the previous render, because it is only
         // recomputed further down; on the first paint it is 0.
         if(this.items.length - this.visibleCount > 0) {
            this.scrollBar.setEnabled(true);
            this.scrollBar.setBounds(this.getWidth() - this.scrollBar.getWidth() - 2, itemY, 5, this.getHeight() - startOffset - itemY);
            this.scrollBar.setMaxValue(this.items.length - this.visibleCount);
            this.scrollBar.setValue(this.scrollOffset);
         } else {
            this.scrollBar.setEnabled(false);
         }

         int itemCount;
         // itemCount is min(lines left after scrollOffset, visibleCount).
         if((itemCount = this.items.length - this.scrollOffset) > this.visibleCount) {
            itemCount = this.visibleCount;
         }

         if((font = this.getFont()) == null) {
            font = Font2.getDefault();
         }

         int itemHeight = font.getHeight() + this.itemSpacing;
         this.visibleCount = (this.getHeight() - itemY - startOffset) / itemHeight;
         // The subtraction is shifted as a whole, centring the block vertically. For example,
         // height 100, itemY 2, startOffset 14, itemHeight 12 and 3 items give (100-2-14-36)>>1 =
         // 24, so drawing starts at y 26.
         int currentY = itemY + Math.max(this.getHeight() - itemY - startOffset - itemHeight * itemCount >> 1, 0);
         graphics.setFont(font);
         graphics.setColor(this.getForegroundColor());
         int baseX = 2;
         if(this.alignment == GraphicsWrapper.ANCHOR_CENTER) {
            baseX = this.getWidth() >> 1;
         } else if(this.alignment == GraphicsWrapper.ANCHOR_RIGHT) {
            baseX = this.getWidth() - 2;
         } else {
            // Any alignment other than centre or right is normalised to left, drawn from x 2.
            this.alignment = GraphicsWrapper.ANCHOR_LEFT;
         }

         // Drawing stops early at the first null entry, so a partly filled array is allowed.
         for(int i = this.scrollOffset; i < this.scrollOffset + itemCount && this.items[i] != null; ++i) {
            graphics.drawString(this.items[i], baseX, currentY, GraphicsWrapper.ANCHOR_TOP | this.alignment);
            currentY += itemHeight;
         }
      }

      if(this.scrollBar.isEnabled()) {
         // The clip is saved so the scroll bar can paint in its own coordinates under a clip
         // limited to its size. The translation and clip are then undone so later painting is
         // unaffected.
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

   public final boolean getAutoDismiss() {
      return this.autoDismiss;
   }

   public final void setAlignment(int align) {
      this.alignment = align;
   }

   public final void setAutoDismiss(boolean autoDismiss) {
      this.autoDismiss = autoDismiss;
   }

   public final int getResult() {
      return this.result;
   }

   /**
    * Command 0 maps to result 1, command 1 to 2 and command 2 to 3. Any other selection leaves
    * result as it was.
    */
   public final void onResult(Selection selection) {
      if(selection.getValue() == this.commands[0]) {
         this.result = 1;
      } else if(selection.getValue() == this.commands[1]) {
         this.result = 2;
      } else if(selection.getValue() == this.commands[2]) {
         this.result = 3;
      }

      if(this.result > 0) {
         // Without a CoverScreen parent, the result is recorded but nothing is hidden or
         // dispatched.
         if(!(this.getParent() instanceof CoverScreen)) {
            return;
         }

         // Result 3 (command 2) never auto-hides the dialog, so it stays visible while listeners
         // handle the event.
         if(this.result != 3 && this.autoDismiss) {
            ((CoverScreen)this.getParent()).hidePopup(this, Settings.animate);
         }

         this.dispatchEvent(this);
      }

   }

   protected final void show(CoverScreen cover) {
      this.setParent(cover);
      this.onShow();
   }

   protected final void hide() {
      this.setParent(null);
      this.onHide();
   }

   public final SpriteData getSelection() {
      return this.theme;
   }

   /**
    * setMode runs first so the soft-key commands are rebuilt even when no theme is set.
    */
   public final void confirm() {
      this.setMode(this.mode);
      if(this.theme != null) {
         SpriteData newStyle = new SpriteData();
         UiComponent menu;
         (menu = this.getSoftKeyMenu()).setBackgroundColor(-16777216);
         // offsets[0][0] becomes the title colour and offsets[1][0] the menu text colour.
         if(this.theme.offsets != null) {
            if(this.theme.offsets[0] != null) {
               this.textColor = this.theme.offsets[0][0];
            }

            if(this.theme.offsets.length > 1 && this.theme.offsets[1] != null) {
               menu.setForegroundColor(this.theme.offsets[1][0]);
            }
         }

         // indices[0] and indices[1] are font ids for the title and the menu, and indices[2..5]
         // are copied into the scroll bar's style. The theme therefore needs at least 6 indices.
         if(this.theme.indices != null) {
            this.font = SkinLoader.createFont(this.theme.indices[0]);
            menu.setStyle(SkinLoader.createFont(this.theme.indices[1]));
            newStyle.indices = new int[4];

            for(int i = 0; i < 4; ++i) {
               newStyle.indices[i] = this.theme.indices[i + 2];
            }
         }

         int w = this.getWidth();
         int h = this.getHeight();
         // The dialog is moved off-screen using its current size before the size is taken from the
         // image or image region, if any.
         this.setLocation(-w, -h);
         if(this.getImage() != null) {
            if(this.getImageRegion() != null) {
               w = this.getImageRegion().getWidth();
               h = this.getImageRegion().getHeight();
            } else {
               w = this.getImage().getWidth();
               h = this.getImage().getHeight();
            }
         }

         if(this.theme.sprites[0] != null) {
            this.setBounds(this.theme.sprites[0]);
         } else {
            this.setBounds(-w, -h, w, h);
         }

         // When the theme bounds give no positive width or height, the size falls back to the
         // image or earlier size.
         if(this.getWidth() <= 0) {
            this.setWidth(w);
         }

         if(this.getHeight() <= 0) {
            this.setHeight(h);
         }

         // offsets[2..5] become the scroll bar's cells and offsets[6..7] its offsets; each entry
         // is copied only if the theme array is long enough.
         if(this.theme.offsets != null) {
            if(this.theme.offsets.length > 2) {
               newStyle.cells[0] = this.theme.offsets[2];
            }

            if(this.theme.offsets.length > 3) {
               newStyle.cells[1] = this.theme.offsets[3];
            }

            if(this.theme.offsets.length > 4) {
               newStyle.cells[2] = this.theme.offsets[4];
            }

            if(this.theme.offsets.length > 5) {
               newStyle.cells[3] = this.theme.offsets[5];
            }

            newStyle.offsets = new int[2][];
            if(this.theme.offsets.length > 6) {
               newStyle.offsets[0] = this.theme.offsets[6];
            }

            if(this.theme.offsets.length > 7) {
               newStyle.offsets[1] = this.theme.offsets[7];
            }
         }

         if(this.theme.altFrames != null) {
            newStyle.altFrames = this.theme.altFrames;
         }

         // The assembled style is handed to the scroll bar, applied, and then confirmed, in that
         // order.
         this.scrollBar.setSelection(newStyle);
         SkinLoader.applyStyle(newStyle, this.scrollBar);
         this.scrollBar.confirm();
      }

   }

   public final void cancel() {
      this.setImage(null);
   }

   public final void setSelection(SpriteData theme) {
      this.theme = theme;
   }

   public final String[] getItems() {
      return this.items;
   }

   public final void setItems(String[] items) {
      this.items = items;
      this.scrollOffset = 0;
   }

   /**
    * The text is not wrapped yet; clearing items makes the next render wrap it at the current
    * width.
    */
   public final void setMessage(String text) {
      this.pendingText = text;
      this.items = null;
      this.scrollOffset = 0;
   }

   public final void keyReleased(int keyCode) {
      // The key -205 chooses the left command (command 2 in mode 5) unless the mode has none (0 or 2).
      if(keyCode == -205 & this.mode != 0 && this.mode != 2) {
         // Going through onResult gives the key the same dismissal and dispatch rules as a
         // soft-key choice.
         this.onResult(new Selection(this.commands[this.mode == 5 ? 2 : 0]));
      } else {
         super.keyReleased(keyCode);
      }

   }

   /**
    * Removal is skipped when the dialog has no parent.
    */
   public final void remove() {
      if(this.getParent() == null) {
         return;
      }

      super.remove();
   }

   public final void pointerPressed(int x, int y) {
      // Clearing result first means a tap that does not hit a command leaves result at 0, so
      // onResult dispatches nothing.
      this.result = 0;
      super.pointerPressed(x, y);
   }

   public final void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
      if(this.items != null) {
         if(keyCode == -201) {
            // Key -201 scrolls up; below 0 the offset is clamped back to 0, and otherwise remove()
            // is called.
            --this.scrollOffset;
            if(this.scrollOffset >= 0) {
               this.remove();
            } else {
               this.scrollOffset = 0;
            }
         } else if(keyCode == -202) {
            // Key -202 scrolls down, capped at items.length minus visibleCount. For example, with
            // 10 items and 4 visible the offset stops at 6, so a press at 6 returns to 6.
            ++this.scrollOffset;
            if(this.scrollOffset > this.items.length - this.visibleCount) {
               this.scrollOffset = Math.max(0, this.items.length - this.visibleCount);
            } else {
               this.remove();
            }
         }
      }

   }
}
