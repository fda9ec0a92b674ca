import javax.microedition.lcdui.Image;

/**
 * Style of the entries of a menu: the style's offsets give the selected and disabled text
 * colours, frames[0] the highlight image, altFrames the check, arrow and spare icons and indices
 * the left, top, right and bottom row paddings. The font and the text colour come from the
 * common attributes applied to this component.
 */
public final class MenuLayout extends UiComponent implements ScreenHandler {
	private SpriteData selection;
	/**
	 * -1 stays until a style sets a selected colour.
	 */
	private int selectedColor = -1;
	private int disabledColor = 0x808080;
	private Image highlight;
	private Image[] icons = new Image[3];
	private int[] paddings = new int[4];

	public final SpriteData getSelection() {
		return this.selection;
	}

	public final void setSelection(SpriteData selection) {
		this.selection = selection;
	}

	public final void confirm() {
		SpriteData s = this.selection;
		if (s == null) {
			return;
		}
		// Only the first value of each offsets row is used; missing rows keep their previous
		// colour.
		if (s.offsets != null) {
			if (s.offsets.length > 0 && s.offsets[0] != null) {
				this.selectedColor = s.offsets[0][0];
			}
			if (s.offsets.length > 1 && s.offsets[1] != null) {
				this.disabledColor = s.offsets[1][0];
			}
		}
		if (s.frames != null && s.frames[0] != null) {
			this.highlight = s.frames[0].getImage();
		}
		if (s.altFrames != null) {
			// At most three icons are taken; a shorter altFrames leaves the later icons as they
			// were, and a null entry clears its icon.
			for (int i = 0; i < this.icons.length && i < s.altFrames.length; i++) {
				this.icons[i] = s.altFrames[i] != null ? s.altFrames[i].getImage() : null;
			}
		}
		if (s.indices != null) {
			// At most four paddings are copied; the rest keep their values.
			for (int i = 0; i < this.paddings.length && i < s.indices.length; i++) {
				this.paddings[i] = s.indices[i];
			}
		}
	}

	public final void cancel() {
		// Cancel drops the images but keeps the colours and paddings.
		this.highlight = null;
		this.icons = new Image[3];
		this.setImage(null);
	}

	public final int getSelectedColor() {
		return this.selectedColor;
	}

	public final int getDisabledColor() {
		return this.disabledColor;
	}

	public final Image getHighlight() {
		return this.highlight;
	}

	public final Image getIcon(int index) {
		// index is 0 to 2.
		return this.icons[index];
	}

	public final int getPaddingLeft() {
		return this.paddings[0];
	}

	public final int getPaddingTop() {
		return this.paddings[1];
	}

	public final int getPaddingRight() {
		return this.paddings[2];
	}

	public final int getPaddingBottom() {
		return this.paddings[3];
	}
}
