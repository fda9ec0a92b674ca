/**
 * Progress bar showing progression of a task.
 */
public class ProgressBar extends ChildNode
	{
	/** Orientation of the bar. */
	private int orientation = 0;
	/** Sizes of the two end margins of the bar. */
	private int [] margins = new int [] {5, 5};
	/** Color set before the cursor is drawn; the foreground color replaces it. */
	private int cursorColor = 0xFFFFFF;
	/** Color of the two end margins. */
	private int fillColor = 0x00FF00;
	/** Thickness of the cursor representing the progress. */
	private int thickness = 5;
	/** Current value of the bar. */
	private int value = 0;
	/** Maximum value of the bar. */
	private int maxValue = 0;

	/**
	 * Constructor setting the offset of the component.
	 */
	public ProgressBar()
	{
		// The offset is fixed at 5 when the bar is built.
		this.setArcWidth(5);
		this.setArcHeight(5);
	}
	
	/**
	 * Getter for the orientation of the bar.
	 * @return Orientation of the current bar.
	 */
	public final int getOrientation()
	{
		return this.orientation;
	}
	
	/**
	 * Setter for the orientation of the bar.
	 * @param aOrientation Orientation of the bar.
	 */
	public final void setOrientation(int aOrientation)
	{
		this.orientation = aOrientation;
	}
	
	/**
	 * Paints the component.
	 * @param aGraphics Graphics resource on which the component is to be painted.
	 */
	protected void paint(GraphicsWrapper aGraphics)
	{
		this.paintBackground(aGraphics);
		
		int width = 0;
		if(this.orientation == 0)
		{
			aGraphics.setColor(fillColor);
			aGraphics.fillRect(0, 0, this.getWidth(), margins[0]);
			aGraphics.fillRect(0, this.getHeight() - 1 - margins[1], getWidth(), margins[1]);
			
			aGraphics.setColor(cursorColor);
			// The foreground color replaces cursorColor at once, so the cursor is always drawn in
			// the foreground color.
			aGraphics.setColor(this.getForegroundColor());
			// Orientation 0 runs vertically. The track is the height minus both margins and the
			// cursor thickness. For example, with a height of 100, margins of 5 and 5, and a
			// thickness of 5, the track is 85 and a value of 50 out of 100 places the cursor 42
			// pixels below the first margin.
			width = this.getHeight() - margins[0] - margins[1] - thickness;
			// A zero maximum skips the division, which leaves the cursor at the far end of the
			// track.
			if(maxValue != 0)
			{
				width = (width * value) / maxValue;
			}
			aGraphics.fillRect(0, margins[0] + width, this.getWidth(), thickness);
		}
		else if(this.orientation == 1)
		{
			aGraphics.setColor(fillColor);
			aGraphics.fillRect(0, 0, margins[0], this.getHeight());
			aGraphics.fillRect(this.getWidth() - margins[1] - 1, 0, margins[1], this.getHeight());
			
			aGraphics.setColor(cursorColor);
			aGraphics.setColor(this.getForegroundColor());
			// Orientation 1 runs horizontally and uses the same formula along the width.
			width = this.getWidth() - margins[0] - margins[1] - thickness;
			if(maxValue != 0)
			{
				width = (width * value) / maxValue;
			}
			aGraphics.fillRect(margins[0] + width, 0, thickness, this.getHeight());
		}
	}

	/**
	 * Getter for the progress level of the bar.
	 * @return The actual value of the bar.
	 */
	public final int getValue()
	{
		return value;
	}
	
	/**
	 * Setter for the progress level of the bar.
	 * @param aValue The actual value of the bar.
	 */
	public void setValue(int aValue)
	{
		value = aValue;
	}

	/**
	 * Getter for the maximum level of progression for the current progress bar.
	 * @return The maximum value of the progress.
	 */
	public final int getMaxValue()
	{
		return maxValue;
	}
	
	/**
	 * Setter for the maximum level of progression for the current progress bar.
	 * @param aMaxValue The maximum value of the progress.
	 */
	public final void setMaxValue(int aMaxValue)
	{
		maxValue = aMaxValue;
	}
	
	/**
	 * Getter for the margins used in the current progress bar.
	 * @return The margins array of the progress bar.
	 */
	public final int [] getMargins()
	{
		return margins;
	}
	
	/**
	 * Setter for the two margins of the progress bar.
	 * @param aTopMargin The first margin inside the progress bar.
	 * @param aBottomMargin The second margin inside the progress bar.
	 */
	public final void setMargins(int aTopMargin, int aBottomMargin)
	{
		// A new array is created, so an array returned earlier by getMargins no longer reflects
		// the margins.
		margins = new int [] {aTopMargin, aBottomMargin};
	}
	
	/**
	 * Setter for the color of the margins.
	 * @param aColor RGB color value.
	 */
	public final void setFillColor(int aColor)
	{
		fillColor = aColor;
	}
	
	/**
	 * Getter for the thickness of the cursor.
	 * @return The cursor thickness.
	 */
	public final int getThickness()
	{
		return thickness;
	}
	
	/**
	 * Setter for the thickness of the cursor.
	 * @param aValue The cursor thickness.
	 */
	public final void setThickness(int aValue)
	{
		thickness = aValue;
	}
	
	/**
	 * Sizes the margins and the cursor from the width or height of this component.
	 */
	protected final void markClean()
	{
		// In orientation 0 the margins take the width of the component, in
		// orientation 1 its height.
		if(this.orientation == 0)
		{
			// Both margins are set from the component size, and the thickness becomes twice the
			// margin. This replaces any values set through setMargins or setThickness.
			margins[0] = margins[1] = this.getWidth();
		}
		else if(this.orientation == 1)
		{
			margins[0] = margins[1] = this.getHeight();
		}
		thickness = margins[0] << 1;
		super.markClean();		
	}
	
	/**
	 * Setter for the color set before the cursor is drawn.
	 * @param aColor RGB color value.
	 */
	public final void setCursorColor(int aColor)
	{
		cursorColor = aColor;
	}
}
