/**
 * Scroll bar of the lists, dialogs and the help view: a vertical ProgressBar styled from a
 * SpriteData. The style's offsets give the margin and cursor colours, altFrames[0] the track
 * image and indices[3] the cursor thickness.
 */
public final class ScrollBar extends ProgressBar implements ScreenHandler {
	private SpriteData selection;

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
		if (s.offsets != null) {
			if (s.offsets.length > 0 && s.offsets[0] != null) {
				// offsets[0][0] sets the fill colour and offsets[1][0] the foreground colour.
				this.setFillColor(s.offsets[0][0]);
			}
			if (s.offsets.length > 1 && s.offsets[1] != null) {
				this.setForegroundColor(s.offsets[1][0]);
			}
		}
		if (s.altFrames != null && s.altFrames.length > 0 && s.altFrames[0] != null) {
			this.setImage(s.altFrames[0].getImage());
			this.setImageRegion(s.altFrames[0].getRegion());
		}
		// Zero or less in indices[3] keeps the current thickness.
		if (s.indices != null && s.indices.length > 3 && s.indices[3] > 0) {
			this.setThickness(s.indices[3]);
		}
	}

	public final void layout() {
		// Every layout applies the style again.
		this.confirm();
	}

	public final void cancel() {
		// Only the image is dropped; the colours and thickness stay.
		this.setImage(null);
	}

	public final void setTotal(int total) {
		this.setMaxValue(total);
	}

	public final void setPosition(int position) {
		this.setValue(position);
	}

	public final void setThumbWidth(int width) {
		this.setThickness(width);
	}

	public final void setTrackWidth(int width) {
		this.setWidth(width);
	}

	public final void setThumbColor(int color) {
		this.setFillColor(color);
	}
}
