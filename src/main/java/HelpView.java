import java.io.InputStream;

/**
 * Scrollable view displaying the help text loaded from a resource.
 */
public final class HelpView extends ChildNode
	{
	/** Left and right offset of each line from the window boundaries. */
	private int padding = 5;
	/** Top and bottom margin. */
	private int margin = 5;

	/** Selection offset; it is never read. */
	private int selectedOffset = 0;
	/** Position shown by the scroll bar. */
	private int focusLine = 0;
	/** Index of the help line which is currently at the top of the screen. */
	private int firstLine = 0;
	/** Pixel offset of the text while scrolling. */
	private int dragOffset = 0;
	/** Last scroll key handled. */
	private int lastDirection = -1;
	/** Last pointer y-coordinate while dragging. */
	private int lastPointerY = 0;
	/** Number of lines that fit in the view. */
	private int visibleLines;
	/** Last key code received. */
	private int lastKey;
	
	/** Set on the first animation tick. */
	private boolean keyHeld = false;
	/** Whether the next down-scroll after an up-scroll steps back one line first. */
	private boolean pendingReverse = true;
	/** Whether a pointer drag is in progress. */
	private boolean dragging = false;

	/** Wrapped lines of the help text. */
	private String [] lines = null;
	/** Scroll bar of the view. */
	private ScrollBar scrollBar = null;
	/** Title label shown at the top of the view. */
	private Label titleLabel = null;

	/** Pixels the text moves per tick while a scroll key is active. */
	private int scrollStep = 3;
	/** Position where the pointer was pressed. */
	private int [] pointerDownPos = null;
	
	/**
	 * Default Constructor creating the scroll bar and the title label.
	 */
	public HelpView()
	{
		scrollBar = new ScrollBar();
		
		titleLabel = new Label();
	}

	/**
	 * Assigns the help string to the view. The string is read from a resource;
	 * if the resource is missing a warning text is shown instead.
	 */
	public final void loadHelpText()
	{
		if(getParent() != null)
		{
			if(isNeedsRepaint())
			{
				// The view is inset 5 pixels on each side of its parent, and a CoverScreen parent
				// also has its command bar height left out.
				this.setBounds(5, 5, this.getParent().getWidth() - 10, this.getParent().getHeight()
						- (this.getParent() instanceof CoverScreen?((CoverScreen)this.getParent()).getSoftKeyMenu().getHeight() : 0) - 10);
			}
			
			InputStream aResourceStream = SkinLoader.openResource("resource:///help/zh.txt");
			if (aResourceStream != null)
			{
				BufferedInput aStreamReader = new BufferedInput(aResourceStream);
				try
				{
					// Reads until the end, so a help text longer than this buffer, or one that
					// arrives in several chunks, is kept whole.
					char[] aBuffer = new char[16784];
					int count = 0;
					StringBuffer aText = new StringBuffer();
					while((count = aStreamReader.read(aBuffer)) > 0)
					{
						aText.append(aBuffer, 0, count);
					}
					if(aText.length() > 0)
					{
						setHelpText(aText.toString());
					}
				}
				catch (Throwable ex)
				{
					// A read error shows the same warning text as a missing resource.
					setHelpText(StringTable.strings[278]);
				}
				finally
				{
					try
					{
						aResourceStream.close();
					}
					catch (Exception ex)
					{
					}
					
					try
					{
						aStreamReader.close();
					}
					catch (Exception ex)
					{
					}
				}
			}
			else
			{
				setHelpText(StringTable.strings[278]);
			}
		}
		
		// The title text is set even when the view has no parent and no text was loaded.
		this.titleLabel.setText(StringTable.strings[235]);
	}
	
	/**
	 * Overridden to set the colors, font and skin of the help view.
	 */
	protected final void onShow()
	{
		super.onShow();
		
		this.updateScrollBar();
		
		this.titleLabel.setBackgroundColor(0xAAAAAA);
		this.titleLabel.setStyle(Font2.getFont(0, Font2.DEFAULT_STYLE, Font2.DEFAULT_SIZE));
		this.titleLabel.setForegroundColor(0x00FF00);
		
		// The top byte holds the alpha, so this background is translucent.
		this.setBackgroundColor(0xA0000000);
		
		this.setStyle(SkinLoader.createFont(0));
		this.setForegroundColor(0xFFFFFF);
		this.setArcWidth(2);
		this.setArcHeight(2);
	}

	protected final void onHide()
	{
		super.onHide();
		this.setImage(null);
	}
	
	protected final void paint(GraphicsWrapper aGraphics)
	{
		super.paintBackground(aGraphics);
		
		aGraphics.setFont(this.getFont());
		aGraphics.setColor(this.getForegroundColor());
		
		// Store the clipping parameters to restore them at the end of the painting phase.
		int clipX = aGraphics.getClipX();
		int clipY = aGraphics.getClipY();
		int clipWidth = aGraphics.getClipWidth();
		int clipHeight = aGraphics.getClipHeight();
		
		// Constrain the text to the area below the title.
		aGraphics.setClip(this.getX() + this.padding,
				this.getY() + (this.margin) + this.getFont().getHeight(),
				this.getWidth() - (this.padding << 1), this.getHeight() - (this.margin << 1) - this.getFont().getHeight());
		
		if(lines != null)
		{
			int row = 0;
			// The key code -201 means up. While it is active and before the first tick, nothing is
			// drawn.
			if (lastKey != -201)
			{
				// Five extra lines are drawn beyond the visible count, so text that a drag shifts
				// into view is already painted.
				int loopCount = this.firstLine + visibleLines + 5;
				if(loopCount >= lines.length)
				{
					loopCount = lines.length;
				}
				for(int i = firstLine; i < loopCount; i++)
				{
					aGraphics.drawString(lines[i], this.getX() + this.padding, this.getY() + dragOffset
							+ (row++) * this.getFont().getHeight() + Font2.getDefault().getHeight() + margin, 0);
				}
			}
			else if (keyHeld)
			{
				if(firstLine > 0)
				{
					// Start one line above so that the line scrolling in from the top is drawn.
					row = -1;
					int loopCount = this.firstLine + visibleLines + 5;
					if(loopCount >= lines.length)
					{
						loopCount = lines.length;
					}
					for(int i = firstLine; i < loopCount; i++)
					{
						aGraphics.drawString(lines[i], this.getX() + this.padding, this.getY() + dragOffset
								+ (row++) * this.getFont().getHeight() + Font2.getDefault().getHeight() + margin, 0);
					}
				}
				else
				{
					int loopCount = this.firstLine + visibleLines + 5;
					if(loopCount >= lines.length)
					{
						loopCount = lines.length;
					}
					for(int i = firstLine; i < loopCount; i++)
					{
						aGraphics.drawString(lines[i], this.getX() + this.padding, this.getY() + dragOffset
								+ (row++) * this.getFont().getHeight() + Font2.getDefault().getHeight() + margin, 0);
					}
				}
			}			
		}
		
		// Restore the clip region saved at the start of this method.
		aGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
		
		if(this.scrollBar != null)
		{
			// Translate the graphics object to the location of the child being painted.
			aGraphics.translate(scrollBar.getX(), scrollBar.getY());
			aGraphics.clipRect(0, 0, scrollBar.getWidth(), scrollBar.getHeight());

			scrollBar.paint(aGraphics);
			aGraphics.translate(-scrollBar.getX(), -scrollBar.getY());
			aGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if(this.titleLabel != null)
		{
			aGraphics.translate(this.titleLabel.getX(), this.titleLabel.getY());
			aGraphics.clipRect(0, 0, this.titleLabel.getWidth(), this.titleLabel.getHeight());
			this.titleLabel.paint(aGraphics);
			aGraphics.translate(-this.titleLabel.getX(), -this.titleLabel.getY());
			aGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * Breaks the passed String into lines fitting the width of the view and
	 * recounts the number of visible lines.
	 * @param aText The help text.
	 */
	private void setHelpText(String aText)
	{
		// Each line is allowed its font height plus the margin.
		visibleLines = this.getHeight() / (margin + getFont().getHeight());
		lines = TextUtils.wrapText(aText, getFont(), (this.getWidth() - (padding << 1)));
		updateScrollBar();
	}
	
	/**
	 * Configures the boundaries of the view and of its scroll bar and title label.
	 */
	protected final void markClean()
	{
		super.markClean();
		
		if(this.getParent() != null)
		{
			this.setBounds(5, 5, this.getParent().getWidth() - 10, this.getParent().getHeight()
					- (this.getParent() instanceof CoverScreen?((CoverScreen)this.getParent()).getSoftKeyMenu().getHeight() : 0) - 10);
		}
		
		if(this.scrollBar != null)
		{
			int lineHeight = this.getFont().getHeight();
			this.scrollBar.setBounds(this.getWidth() - 3, (this.margin + ((lineHeight * 3) >> 1)),
					3, (this.getHeight() - this.margin - (lineHeight << 1)));		
		}
		if(this.titleLabel != null)
		{
			this.titleLabel.setBounds(this.padding, this.margin, this.getWidth() - (this.padding << 1),
					this.titleLabel.getFont().getHeight());
			this.titleLabel.setEnabled(true);
		}
		
		// Recreate the background image when the width changed.
		if(this.getImage() == null || this.getImage().getWidth() != this.getWidth())
		{ 
			this.setImage(null);
			this.setImage(ImageUtil.createFilled(this.getWidth(), this.getHeight() >> 2, this.getBackgroundColor()));
		}
	}

	/**
	 * Configures the scroll bar and resets its position.
	 */
	private void updateScrollBar()
	{
		this.scrollBar.setEnabled(false);
		this.scrollBar.setTrackWidth(3);
		this.scrollBar.setThumbWidth(3);
		this.scrollBar.setBackgroundColor(0x777777);
		this.scrollBar.setThumbColor(0x777777);
		this.scrollBar.setEnabled(true);
		
		this.scrollBar.setTotal(lines == null?0 : lines.length);
		this.scrollBar.setPosition(focusLine = 0);
		this.scrollBar.setForegroundColor(0x444444);
	}
	
	/**
	 * Scrolls the text down by one line.
	 */
	private void scrollDown()
	{				
		// The first line is clamped so that at least one line stays on screen. The focus line
		// jumps to the line count near the end so that the scroll bar reaches its end.
		firstLine++;
		if(firstLine > lines.length - 1)
		{
			firstLine = lines.length - 1;
		}
		focusLine++;
		if(focusLine >= lines.length - 1)
		{
			focusLine = lines.length;
		}
		
		scrollBar.setPosition(focusLine);
	
		this.notifyChild(this);		
	}
	
	/**
	 * Scrolls the text up by one line.
	 */
	private void scrollUp()
	{
		firstLine--;
		if (firstLine < 0) {
			firstLine = 0;
		}
		focusLine--;
		// Values of one or less snap to zero, so the top of the scroll bar is reached one step
		// early.
		if (focusLine <= 1)
		{
			focusLine = 0;
		}
		
		scrollBar.setPosition(focusLine);
	
		this.notifyChild(this);
	}
	
	/**
	 * Moves the text by the scroll step while a scroll key is active and no
	 * pointer drag is in progress.
	 */
	public final boolean update()
	{
		keyHeld = true;		
		int characterHeight = this.getFont().getHeight();
		if (!dragging)
		{
			if (lastKey == -202)
			{
				// Text is only nudged by pixels within a single line height; handleKeyAction
				// performs the whole-line move and resets the offset.
				if (firstLine < lines.length - 1 && Math.abs(dragOffset) < characterHeight)
				{
					dragOffset -= scrollStep;
				}
			}
			if (lastKey == -201)
			{
				if (firstLine > 0 && Math.abs(dragOffset) < characterHeight)
				{
					dragOffset += scrollStep;
				}
			}
		}			
		
		return super.update();
	}

	/**
	 * Records the key and scrolls the text accordingly.
	 * @param aKeyCode The key code.
	 */
	public final void keyPressed(int aKeyCode)
	{
		dragging = false;
		lastKey = aKeyCode;
		
		super.keyPressed(aKeyCode);
		
		handleKeyAction(aKeyCode);
	}
	
	private void handleKeyAction(int aKeyCode)
	{
		// One line down.
		if(aKeyCode == -202)
		{
			if (keyHeld)
			{
				dragOffset = 0;					
				// After a tick, a down key first cancels the line advanced by the up path, because
				// scrollDown adds that line back.
				if (pendingReverse)
				{
					firstLine -= 1;
					pendingReverse = false;					
				}
				else if (lastDirection == -201)
				{
					firstLine -= 1;
				}
			}
			scrollDown();			
			lastDirection = -202;			 
		}
		// One line up.
		else if(aKeyCode == -201)
		{
			if (!keyHeld)
			{
				scrollUp();
			}
			else
			{
				if (lastDirection == -202)
				{
					firstLine += 1;
				}
				dragOffset = 0;					
				pendingReverse = true;
				scrollUp();
			}
			
			lastDirection = -201;
		}
		// One page up.
		else if (aKeyCode == -203)
		{
			dragOffset = 0;
			this.firstLine -= visibleLines;
			this.focusLine -= visibleLines;
			
			if(this.firstLine < 0)
			{
				this.firstLine = 0;
			}
			
			// Near the top the focus line follows the first line, so the bar does not go negative.
			if(this.focusLine <= visibleLines)
			{
				if ( this.firstLine > 0 )
				{
					this.focusLine = this.firstLine;
				}
				else
				{
					this.focusLine = 0;
				}
			}			

			this.scrollBar.setPosition(this.focusLine);		
			this.notifyChild(this);
		}
		// One page down.
		else if (aKeyCode == -204)
		{
			dragOffset = 0;
			// A page down happens only while a full page remains below, so the end of the text
			// stays in view.
			if ( firstLine < lines.length - visibleLines)
			{
				this.firstLine += visibleLines;
			}
			
			if(focusLine < lines.length - visibleLines)
			{
				this.focusLine += visibleLines;

				if(focusLine >= lines.length - visibleLines)
				{
					focusLine = lines.length;
				}
			}		

			this.scrollBar.setPosition(this.focusLine);		
			this.notifyChild(this);
		}
	}

	public final void keyReleased(int aKeyCode)
	{
	}
	
	public final void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
		dragOffset = 0;
		lastKey = -1;
		
		pointerDownPos = new int [] {x, y};
		lastPointerY = y;
	    dragging = true;
	}
	
	/**
	 * Scrolls the text by one line for every font height the pointer has moved.
	 */
	public final void pointerDragged(int aPointerX, int aPointerY)
	{
		super.pointerDragged(aPointerX, aPointerY);
		
		if (pointerDownPos != null)
		{
			// Every pixel of drag moves the offset by one, and every font height of drag shifts
			// one whole line, after which the offset is reset.
			if (lastPointerY < aPointerY)
			{
				dragOffset ++;
				if(Math.abs(dragOffset) % Font2.getDefault().getHeight() == 0)
				{	
					firstLine -= 1;	
					focusLine -= 1;
					
					if(firstLine < 0)
					{
						firstLine = 0;
					}
					
					if(focusLine <= 1)
					{
						focusLine = 0;
					}
					
					dragOffset = 0;
					
					scrollBar.setPosition(focusLine);
				}
				notifyChild(this);				
			}
			
			else if (lastPointerY > aPointerY)
			{
				dragOffset --;
				if(Math.abs(dragOffset) % Font2.getDefault().getHeight() == 0)
				{	
					firstLine += 1;
					focusLine += 1;
					if(firstLine > lines.length - 1)
					{
						firstLine = lines.length - 1;
					}
					if(focusLine >= lines.length - 1)
					{
						focusLine = lines.length;
					}
					
					dragOffset = 0;
					
					scrollBar.setPosition(focusLine);
				}				
				notifyChild(this);	
			}
			
			lastPointerY = aPointerY;
		}
	}
	
	public final void pointerReleased(int x, int y)
	{	
		super.pointerReleased(x,y);
		dragOffset = 0;
	    
	    pointerDownPos = null;
	}
	
	public final void keyRepeated(int aKeyCode)
	{		
		dragging = false;
		lastKey = aKeyCode;

		super.keyRepeated(aKeyCode);
		
		handleKeyAction(aKeyCode);
	}
}
