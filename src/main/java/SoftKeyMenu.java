/**
 * A two-slot soft-key bar kept at the bottom of its parent. Key -6 drives slot 0 and key -7 drives
 * slot 1, and each slot holds an ActionItem that opens as a popup. Key presses and pointer hits
 * both end in keyReleased. That method either forwards the key to the open item or selects a slot,
 * opens its item when it has entries, and dispatches it. An item counts as open while it is
 * enabled, and while either item is open the fixed labels replace the item texts. activeSlot, the
 * two pressed flags and the items' enabled flags are the state that paint, the hit tests and
 * positionChild share.
 */
public final class SoftKeyMenu extends UiComponent {
   /**
    * Fixed labels shown while an item is open; setSoftKeyLabels replaces them only with an array
    * of at least two.
    */
   private String[] labels = new String[]{StringTable.strings[2], StringTable.strings[3]};
   private String caption = null;
   /**
    * Index 0 holds the left soft key's item and index 1 the right one's.
    */
   private ActionItem[] slots = new ActionItem[2];
   /**
    * The slot picked by the last soft key; key forwarding and getActiveItem use it.
    */
   private int activeSlot = 0;
   /**
    * A pressed flag shifts that side's label by one pixel until release.
    */
   private boolean leftPressed = false;
   private boolean rightPressed = false;

   /**
    * Attaching parents the item to the bar, runs onShow and starts it closed. Passing null
    * detaches the previous item before the slot is cleared.
    */
   private void setSlot(ActionItem item, int slot) {
      if (item == null) {
         if (this.slots[slot] != null) {
            this.slots[slot].setParent(null);
         }
      } else {
         item.setParent(this);
         item.onShow();
         item.setEnabled(false);
      }

      this.slots[slot] = item;
   }

   public final ActionItem getLeftItemAt(int index) {
      return this.slots[0];
   }

   public final ActionItem getLeftItem() {
      return this.slots[0];
   }

   public final ActionItem getRightItem() {
      return this.slots[1];
   }

   public final void setLeftItem(ActionItem actionItem) {
      this.setSlot(actionItem, 0);
   }

   public final void setRightItem(ActionItem actionItem) {
      this.setSlot(actionItem, 1);
   }

   /**
    * Returns the active slot's item only while it is open, and null otherwise.
    */
   public final ActionItem getActiveItem() {
      return this.slots[this.activeSlot] != null && this.slots[this.activeSlot].isEnabled() ? this.slots[this.activeSlot] : null;
   }

   public final void keyReleased(int keyCode) {
      // Any release ends a soft-key press, so the shifted label look is cleared.
      if (this.rightPressed || this.leftPressed) {
         this.leftPressed = this.rightPressed = false;
      }

      // While selected, the key goes to the active item. If that closes the item, the bar gives up
      // its selection.
      if (this.isSelected()) {
         if (this.slots[this.activeSlot] != null) {
            this.slots[this.activeSlot].keyReleased(keyCode);
            // The item may have closed itself while handling the key; it is repositioned only when
            // a skin is set.
            if (this.slots[this.activeSlot] != null && !this.slots[this.activeSlot].isEnabled()) {
               if (this.getSkin() != null) {
                  this.positionChild(this.slots[this.activeSlot]);
               }

               this.setSelected(false);
            }
         } else {
            // An empty active slot cannot keep the selection.
            this.setSelected(false);
         }
      } else {
         // -6 and -7 are the left and right soft key codes
         if (keyCode == -6) {
            this.activeSlot = 0;
         } else if (keyCode == -7) {
            this.activeSlot = 1;
         }

         // Any key other than -6 or -7 keeps the previous activeSlot, so it triggers the slot used
         // last.
         if (this.slots[this.activeSlot] != null) {
            // An item with entries is laid out and opened, and the parent's remove() is called; an
            // empty item only calls remove() on the bar. In both cases the item is then
            // dispatched.
            if (this.slots[this.activeSlot].getCount() > 0) {
               this.positionChild(this.slots[this.activeSlot]);
               if (this.getSkin() != null) {
                  this.positionChild(this.slots[this.activeSlot]);
               }

               this.setSelected(true);
               this.slots[this.activeSlot].setEnabled(true);
               this.getParent().remove();
            } else {
               this.remove();
            }

            this.dispatchEvent(this.slots[this.activeSlot]);
         }
      }

   }

   /**
    * Key press. Soft keys only set a pressed flag and repaint so the label is drawn shifted; the
    * action fires on release in keyReleased.
    */
   public final void keyPressed(int keyCode) {
      if (keyCode == -6) {
         this.leftPressed = true;
         this.remove();
      } else if (keyCode == -7) {
         this.rightPressed = true;
         this.remove();
      }

      if (this.isSelected() && this.slots[this.activeSlot] != null) {
         this.slots[this.activeSlot].keyPressed(keyCode);
      }

   }

   /**
    * Repeats go to the active slot's item even when the bar is not selected.
    */
   public final void keyRepeated(int keyCode) {
      if (this.slots[this.activeSlot] != null) {
         this.slots[this.activeSlot].keyRepeated(keyCode);
      }

   }

   public final void setEnabled(boolean valid) {
      // Every enable change marks the bar as needing a repaint.
      super.setEnabled(valid);
      this.setNeedsRepaint(true);
   }

   /**
    * While either slot's item is enabled, the fixed labels are drawn instead of the item texts.
    * The left text is anchored at the left margin and the right text is right-anchored at getWidth()
    * minus the right margin.
    */
   protected final void paint(GraphicsWrapper g) {
      this.paintBackground(g);
      Font2 font;
      if ((font = this.getFont()) == null) {
         font = Font2.getDefault();
      }

      g.setFont(font);
      g.setColor(this.getForegroundColor());
      // Margins default to 2 pixels. A clip region supplies the left x, the top y, and the right
      // margin through its width.
      int x = 2;
      int y = 2;
      int x2 = 2;
      int y2 = 2;
      if (this.getClipRegion() != null) {
         x = this.getClipRegion().getX();
         y = y2 = this.getClipRegion().getY();
         x2 = this.getClipRegion().getWidth();
      }

      // A pressed left label moves one pixel right and down. A pressed right label moves one pixel
      // left and down, because its margin grows from 2 to 3.
      if (this.leftPressed) {
         ++x;
         ++y;
      }

      if (this.rightPressed) {
         ++x2;
         ++y2;
      }

      if (this.slots[0] != null && this.slots[0].isEnabled() || this.slots[1] != null && this.slots[1].isEnabled()) {
         g.drawString(this.labels[0], x, y, GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_TOP);
         g.drawString(this.labels[1], this.getWidth() - x2, y2, GraphicsWrapper.ANCHOR_RIGHT | GraphicsWrapper.ANCHOR_TOP);
      } else {
         // With no item open, each item's own text is drawn, and a missing item or text leaves
         // that side blank.
         if (this.slots[0] != null && this.slots[0].getText() != null) {
            g.drawString(this.slots[0].getText(), x, y, GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_TOP);
         }

         if (this.slots[1] != null && this.slots[1].getText() != null) {
            g.drawString(this.slots[1].getText(), this.getWidth() - x2, y2, GraphicsWrapper.ANCHOR_RIGHT | GraphicsWrapper.ANCHOR_TOP);
         }
      }

   }

   /**
    * Unless pressed, the bar takes its size from the parent's getWidth() and the font height plus 2.
    * It is then placed from the parent's getHeight() minus its own getHeight() minus 1.
    */
   protected final void markClean() {
      Font2 font;
      if ((font = this.getFont()) == null) {
         font = Font2.getDefault();
      }

      if (!this.isPressed()) {
         // A 14-pixel font gives a 16-pixel bar, which on a 320-pixel parent sits at y = 320 - 16
         // - 1 = 303.
         this.setSize(this.getParent().getWidth(), font.getHeight() + 2);
         this.setLocation(0, this.getParent().getHeight() - this.getHeight() - 1);
      }

      super.markClean();
   }

   /**
    * For an ActionItem inside a ButtonPanel, the panel's closable flag is copied onto the item's
    * open state. A closable panel opens a closed item, and a non-closable panel closes an open
    * item; each case calls the parent's remove() and stops. Every other change is passed up to the
    * parent.
    */
   protected final void notifyChild(UiComponent component) {
      if (component instanceof ActionItem) {
         this.positionChild(component);
         if (component.getParent() instanceof ButtonPanel) {
            ButtonPanel p = (ButtonPanel)component.getParent();
            // A pinned item is repositioned only when a skin is set.
            boolean pinned = ((ActionItem)component).pinned && this.getSkin() != null;
            if (p.getClosable() && !component.isEnabled()) {
               if (pinned) {
                  // An opening pinned item takes the icon of the active slot's item.
                  if (this.slots[this.activeSlot] != null && this.slots[this.activeSlot].hasIcon()) {
                     component.setImage(this.slots[this.activeSlot].getImage());
                  }

                  this.positionChild(component);
               }

               component.setEnabled(true);
               this.getParent().remove();
               return;
            }

            if (!p.getClosable() && component.isEnabled()) {
               if (pinned) {
                  this.positionChild(component);
               }

               component.setEnabled(false);
               this.getParent().remove();
               return;
            }
         }
      }

      this.getParent().notifyChild(component);
   }

   /**
    * Lays out a child only while it needs a repaint, after markClean() has sized it. Slot items
    * sit above the bar at its left or right margin, and other items are offset by their container.
    * The result is then clamped into the parent's bounds.
    */
   private void positionChild(UiComponent component) {
      if (component.isNeedsRepaint()) {
         component.markClean();
         if (component instanceof ActionItem) {
            UiComponent p = null;
            int x = 2;
            int y = 2;
            int x2 = 2;
            if (this.getClipRegion() != null) {
               x = this.getClipRegion().getX();
               y = this.getClipRegion().getY();
               x2 = this.getClipRegion().getWidth();
            }

            if (component == this.slots[0]) {
               // The item's bottom lands y pixels below the bar's top: with bar y 303, item height
               // 100 and y 2, it goes to y 205.
               component.setLocation(x, this.getY() - component.getHeight() + y);
            } else if (component == this.slots[1]) {
               // The right-slot item is aligned to the right margin: bar width 240, item width 80
               // and margin 2 give x 158.
               component.setLocation(this.getWidth() - component.getWidth() - x2, this.getY() - component.getHeight() + y);
            } else {
               p = component.getParent();
               // Items inside a ButtonPanel are offset from the panel's parent, not from the panel
               // itself.
               if (p instanceof ButtonPanel) {
                  p = p.getParent();
               }

               if (p != null) {
                  component.setLocation(p.getX() + component.getX(), p.getY() + component.getY());
               }
            }

            if (component.getY() + component.getHeight() > this.getParent().getHeight()) {
               // An item that runs off the bottom is moved up to end above the bar: parent 320,
               // item 100, bar 16 and y 2 give 206.
               component.setBoundsY(this.getParent().getHeight() - component.getHeight() - this.getHeight() + y);
            }

            if (component.getY() < 0) {
               component.setBoundsY(0);
            }

            // An item that runs off the right is right-aligned to the parent when it is a slot
            // item, or placed left of its container otherwise; a negative result falls back to
            // right alignment.
            if (component.getX() + component.getWidth() > this.getParent().getWidth()) {
               if (p == null) {
                  component.setBoundsX(this.getParent().getWidth() - component.getWidth() - x2);
               } else {
                  component.setBoundsX(p.getX() - component.getWidth() - x2);
               }

               if (component.getX() < 0) {
                  component.setBoundsX(this.getParent().getWidth() - component.getWidth() - x2);
               }
            }

            // Finally, an item still past the left edge is pinned to x 0.
            if (component.getX() < 0) {
               component.setBoundsX(0);
            }
         }

      }
   }

   /**
    * Arrays with fewer than two entries are ignored, and the current labels stay.
    */
   public final void setSoftKeyLabels(String[] labels) {
      if (labels != null && labels.length >= 2) {
         this.labels = labels;
      }

   }

   /**
    * Pointer press hit test. The zone runs from the clip y up to getHeight(). The left area starts at
    * the left margin, the right area ends at getWidth() minus the right margin. A hit is forwarded as
    * soft key -6 or -7.
    */
   public final void pointerPressed(int x, int y) {
      super.pointerPressed(x, y);
      Font2 font;
      if ((font = this.getFont()) == null) {
         font = Font2.getDefault();
      }

      int x2 = 2;
      int y2 = 2;
      int x3 = 2;
      if (this.getClipRegion() != null) {
         x2 = this.getClipRegion().getX();
         y2 = this.getClipRegion().getY();
         x3 = this.getClipRegion().getWidth();
      }

      int widthSoft = 0;
      int widthRight = 0;
      int heightSoft = this.getHeight() - y2;
      // Widths come from the same text paint draws: the fixed labels while an item is open, the
      // item texts otherwise. A null text gives width 0 and so no hit area.
      if (this.slots[0] != null && this.slots[0].isEnabled() || this.slots[1] != null && this.slots[1].isEnabled()) {
         if (this.labels[0] != null) {
            widthSoft = font.stringWidth(this.labels[0]);
         }

         if (this.labels[1] != null) {
            widthRight = font.stringWidth(this.labels[1]);
         }
      } else {
         if (this.slots[0] != null && this.slots[0].getText() != null) {
            widthSoft = font.stringWidth(this.slots[0].getText());
         }

         if (this.slots[1] != null && this.slots[1].getText() != null) {
            widthRight = font.stringWidth(this.slots[1].getText());
         }
      }

      // The bounds are strict: with margin 2 and a 30-pixel label, x must be between 3 and 31.
      if (y > y2 && y < y2 + heightSoft) {
         if (x > x2 && x < x2 + widthSoft) {
            this.keyPressed(-6);
         } else if (x < this.getWidth() - x3 && x > this.getWidth() - x3 - widthRight) {
            this.keyPressed(-7);
         }
      }

   }

   /**
    * Pointer release uses the same hit test to fire keyReleased. Releasing outside the zone after a
    * press clears the pressed look without firing.
    */
   public final void pointerReleased(int x, int y) {
      super.pointerReleased(x, y);
      Font2 font;
      if ((font = this.getFont()) == null) {
         font = Font2.getDefault();
      }

      int x2 = 2;
      int y2 = 2;
      int x3 = 2;
      if (this.getClipRegion() != null) {
         x2 = this.getClipRegion().getX();
         y2 = this.getClipRegion().getY();
         x3 = this.getClipRegion().getWidth();
      }

      int widthSoft = 0;
      int widthRight = 0;
      int heightSoft = this.getHeight() - y2;
      if (this.slots[0] != null && this.slots[0].isEnabled() || this.slots[1] != null && this.slots[1].isEnabled()) {
         if (this.labels[0] != null) {
            widthSoft = font.stringWidth(this.labels[0]);
         }

         if (this.labels[1] != null) {
            widthRight = font.stringWidth(this.labels[1]);
         }
      } else {
         if (this.slots[0] != null && this.slots[0].getText() != null) {
            widthSoft = font.stringWidth(this.slots[0].getText());
         }

         if (this.slots[1] != null && this.slots[1].getText() != null) {
            widthRight = font.stringWidth(this.slots[1].getText());
         }
      }

      if (y > y2 && y < y2 + heightSoft) {
         if (x > x2 && x < x2 + widthSoft) {
            this.keyReleased(-6);
         } else if (x < this.getWidth() - x3 && x > this.getWidth() - x3 - widthRight) {
            this.keyReleased(-7);
         }
      } else if (this.leftPressed || this.rightPressed) {
         this.leftPressed = this.rightPressed = false;
         this.remove();
      }

   }
}
