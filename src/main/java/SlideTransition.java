import javax.microedition.lcdui.Image;

/**
 * Transition that slides a front and a back component across the screen.
 */
public final class SlideTransition extends GameObject
{
	/** Canvas image representing the front image of the transition. */
	private Image frontImage = null;
	/** Canvas image representing the back image of the transition. */
	private Image backImage = null;
	
	/** Transition started flag; it is never read. */
	private boolean started = false;
	/** Animation speed value; it is never read. */
	private int speed = 80;

	/** Animation frame counter; it is never read. */
	private int stepCount = 0;
	
	/** Step for animation on the x-axis of the front image. */
	private int stepX;
	/** Step for animation on the y-axis of the front image. */
	private int stepY;
	
	/** Step for animation on the x-axis of the back image. */
	private int offsetStepX;
	/** Step for animation on the y-axis of the back image. */
	private int offsetStepY;
	
	/** Current x-coordinate of the front image. */
	private int currentX;
	/** Current y-coordinate of the front image. */
	private int currentY;
	
	/** Current x-coordinate of the back image. */
	private int offsetX;
	/** Current y-coordinate of the back image. */
	private int offsetY;
	
	/** Whether the front image still has to be drawn as the first frame. */
	private boolean firstFrame = true;
	
	/**
	 * Sets the size of the transition and resets the animation positions.
	 */
	public final void setSize(int aWidth, int aHeight)
	{
		// The step sizes in resetPosition come from the width and height, so the size must be
		// stored before the positions are reset.
		super.setSize(aWidth, aHeight);
		this.resetPosition();		
	}
	
	/**
	 * Updates the location of the transition images at each step of the animation
	 * to simulate the transition.
	 * @return False once both images have reached their final positions.
	 */
	public final boolean update()
	{
		// Both images must sit at their final positions before the animation reports that it is
		// finished.
		if(offsetX == targetOffsetX && offsetY == targetOffsetY &&
				currentX == sourceOffsetX && currentY == sourceOffsetY) 
		{
			return false;
		}
		
		// Moving a coordinate that already sits at its target would push it past the target, and
		// the clamps below would then snap it straight back.
		if(currentX != sourceOffsetX) currentX -= this.stepX;
		if(currentY != sourceOffsetY) currentY -= this.stepY;
		
		if(offsetX != targetOffsetX) offsetX -= offsetStepX;
		if(offsetY != targetOffsetY) offsetY -= offsetStepY;
		
		// A step larger than the remaining distance overshoots the target; this clamp snaps the
		// coordinate onto it. For example, with a step of 240 and the back image at 100 heading
		// for 0, one step gives -140, which is clamped to 0. A zero step also snaps, so an axis
		// that has no step can never stall the animation.
		if((offsetStepX > 0 && offsetX < targetOffsetX) || (offsetStepX < 0 && offsetX > targetOffsetX) || offsetStepX == 0)
		{
			offsetX = targetOffsetX;
		}
		if((offsetStepY > 0 && offsetY < targetOffsetY) || (offsetStepY < 0 && offsetY > targetOffsetY) || offsetStepY == 0)
		{
			offsetY = targetOffsetY;
		}
		
		// The same overshoot clamp applies to the front image.
		if((stepX > 0 && currentX < sourceOffsetX) || (stepX < 0 && currentX > sourceOffsetX) || stepX == 0)
		{
			currentX = sourceOffsetX;
		}
		if((stepY > 0 && currentY < sourceOffsetY) || (stepY < 0 && currentY > sourceOffsetY) || stepY == 0)
		{
			currentY = sourceOffsetY;
		}
		// The bottom area is flagged as pending so that the frame just moved gets drawn.
		ContainerScreen.bottomPending = true;
		return true;
	}

	/**
	 * Resets all class members representing the state of the transition.
	 */
	public final void reset()
	{
		// Drop the image references so that the memory can be reclaimed.
		this.backImage = null;
		this.frontImage = null;

		this.offsetStepY = 0;
		this.offsetStepX = 0;
		
		this.stepY = 0;
		this.stepX = 0;
		
		this.offsetY = 0;
		this.offsetX = 0;
		
		this.currentY = 0;
		this.currentX = 0;
		
		super.reset();
		
		// Once the transition state is cleared, the core is marked not ready.
		AppCore.getInstance().ready = false;
			
		// The two images can be screen sized, so a collection is requested as soon as their
		// references are dropped.
		System.gc();
	}
	
	/**
	 * Renders both the images involved in the transition onto the canvas at the
	 * specified locations and at their current step in the animation.
	 * @param aGraphics A reference to the graphics context on which to render.
	 */
	public final void paint(GraphicsWrapper aGraphics)
	{
		// Record the clipping parameters to restore them at the end of the painting cycle.
		int xOld = aGraphics.getClipX();
		int yOld = aGraphics.getClipY();
		int widthOld = aGraphics.getClipWidth();
		int heightOld = aGraphics.getClipHeight();
		
		// Restrict the clipping area to the listener's boundaries if there is one.
		if(listener != null)
		{
			// The clip saved above is restored at the end of paint, so narrowing it here does not
			// leak into the caller.
			aGraphics.setClip(listener.getX(), listener.getY(), listener.getWidth(), listener.getHeight());
		}
			
		if(this.mirrored)
		{	
			if(this.frame != null)
			{
				overlay.renderWithContext(aGraphics, this.frame);
			}
			if(this.targetFrame != null)
			{
				// Every translate is undone right after its render, which leaves the graphics
				// origin unchanged for the next draw.
				aGraphics.translate(this.offsetX, this.offsetY);
				overlay.renderWithContext(aGraphics, targetFrame);				
				aGraphics.translate(-this.offsetX, -this.offsetY);
			}
			if(this.hitFrame != null)
			{
				overlay.renderWithContext(aGraphics, this.hitFrame);
			}
		}
		else
		{
			// On the first frame the front image is drawn just left of the clip area;
			// afterwards the front component is rendered at its current position.
			if(frontImage != null && firstFrame)
			{
				// This position is the negative clip width, which places the first frame one full
				// clip width to the left.
				currentX = -aGraphics.getClipWidth();
				aGraphics.drawImage(this.frontImage, currentX, currentY, 0);
				firstFrame = false;
			}
			else if(frontComponent != null)
			{
				boolean backWasEnabled = false;
				// The other component is disabled during this render and then restored, so that
				// only the front component appears. When both references point to the same
				// component, this toggle is skipped so that it is not disabled during its own
				// render.
				if(backComponent != null && backComponent != frontComponent)
				{
					backWasEnabled = backComponent.isEnabled();
					backComponent.setEnabled(false);
				}
				aGraphics.translate(currentX, currentY);
				frontComponent.render(aGraphics);
				aGraphics.translate(-currentX, -currentY);
				if(backComponent != null && backComponent != frontComponent)
				{
					backComponent.setEnabled(backWasEnabled);				
				}
			}
			
			// Draw the back image, or the back component if there is no image of it.
			if(backImage != null)
			{
				// A captured back image is drawn in preference to rendering the live component.
				aGraphics.drawImage(this.backImage, this.offsetX, this.offsetY, 0);
			}
			else if (backComponent != null)
			{
				boolean frontWasEnabled = false;
				if(frontComponent != null && backComponent != frontComponent)
				{
					frontWasEnabled = frontComponent.isEnabled();
					frontComponent.setEnabled(false);
				}
				aGraphics.translate(this.offsetX, this.offsetY);
				backComponent.render(aGraphics);
				aGraphics.translate(-this.offsetX, -this.offsetY);
				if(frontComponent != null && backComponent != frontComponent)
				{
					frontComponent.setEnabled(frontWasEnabled);				
				}				
			}
		}
	
		aGraphics.setClip(xOld, yOld, widthOld, heightOld);
	}

	/**
	 * Starts the animation by setting the initial positions and steps of both images.
	 */
	public final void show()
	{
		// Nothing to animate.
		if(frame == null && (sourceFrame == null || targetFrame == null) 
			&& hitFrame == null)
		{
			// With nothing to draw, the transition stays hidden and no steps are computed.
			this.shown = false;
			return;
		}
		
		// Set the initial locations of the front and the back images.
		this.currentX = this.sourceX;
		this.currentY = this.sourceY;	
		
		this.offsetX = this.targetX;
		this.offsetY = this.targetY;
		
		// The step direction of the front image depends on which side of its
		// final position it starts.
		if(this.currentX > this.sourceOffsetX)
		{
			// Each step has the sign of the direction of travel, because update subtracts it. In
			// this method the steps are one source or target dimension per tick, so a full slide
			// takes about one tick.
			this.stepX = this.sourceWidth;
		}
		else if(this.currentX < this.sourceOffsetX)
		{
			this.stepX = -this.sourceWidth;
		}
		else
		{
			this.stepX = 0;
		}
		
		if(this.currentY > this.sourceOffsetY)
		{
			this.stepY = this.sourceHeight;
		}
		else if(this.currentY < this.sourceOffsetY)
		{
			this.stepY = -this.sourceHeight;
		}
		else
		{
			this.stepY = 0;
		}
		
		// Likewise calculate the steps of the back image.
		if(this.offsetX > this.targetOffsetX)
		{
			this.offsetStepX = this.targetWidth;
		}
		else if(this.offsetX < this.targetOffsetX)
		{
			this.offsetStepX = -this.targetWidth;
		}
		else
		{
			this.offsetStepX = 0;
		}
				
		if(this.offsetY > this.targetOffsetY)
		{
			this.offsetStepY = this.targetHeight;
		}
		else if(this.offsetY < this.targetOffsetY)
		{
			this.offsetStepY = -this.targetHeight;
		}
		else
		{
			this.offsetStepY = 0;
		}
		
		// The parent class is shown only after the positions and steps are valid.
		super.show();
	}

	/**
	 * Resets the positions and creates the front and back images if they are missing.
	 */
	public final void hide()
	{
		// Capturing the images here means the next show can start without rendering the components
		// again.
		this.resetPosition();		
		if(this.frontImage == null)
		{
			this.frontImage = loadImage(frontComponent);
			if (this.frontImage == null)
			{
				// If the component cannot be captured, the current screen image is used as the
				// front image.
				this.frontImage = Display2.getInstance().getBackBuffer();
			}
		}
		if(this.backImage == null)
		{
			this.backImage = loadImage(this.backComponent);
		}
		super.hide();
	}
	
	/**
	 * Resets the animation step parameters so that they will start from their original positions
	 * when show is called next time 
	 */
	private void resetPosition()
	{
		this.currentX = this.sourceX;
		this.currentY = this.sourceY;		
		this.offsetX = this.targetX;
		this.offsetY = this.targetY;
		
		if(this.currentX > this.sourceOffsetX)
		{
			// Unlike show, these steps use the size of this transition rather than the source or
			// target size.
			this.stepX = this.width;
		}
		else if(this.currentX < this.sourceOffsetX)
		{
			this.stepX = -this.width;
		}
		else
		{
			this.stepX = 0;
		}
		if(this.currentY > this.sourceOffsetY)
		{
			this.stepY = this.height;
		}
		else if(this.currentY < this.sourceOffsetY)
		{
			this.stepY = -this.height;
		}
		else
		{
			this.stepY = 0;
		}
		if(this.offsetX > this.targetOffsetX)
		{
			this.offsetStepX = this.width;
		}
		else if(this.offsetX < this.targetOffsetX)
		{
			this.offsetStepX = -this.width;
		}
		else
		{
			this.offsetStepX = 0;
		}
		if(this.offsetY > this.targetOffsetY)
		{
			this.offsetStepY = this.height;
		}
		else if(this.offsetY < this.targetOffsetY)
		{
			this.offsetStepY = -this.height;
		}
		else
		{
			this.offsetStepY = 0;
		}
	}
	
	/**
	 * Overridden to create the back image of the transition from the component
	 * passed as a parameter.
	 * @param aDisplayable The component from which to create the back image.
	 */
	public final void setBackComponent(UiComponent aDisplayable)
	{
		// The back image is captured again only when the component actually changes.
		if(aDisplayable != backComponent)
		{
			this.backImage = loadImage(aDisplayable);
			super.setBackComponent(aDisplayable);
		}
	}
	
	/**
	 * Creates the front image of the transition from the component passed as a
	 * parameter, falling back to the display's image.
	 * @param aDisplayable The component from which to create the front image.
	 */
	public final void setFrontComponent(UiComponent aDisplayable)
	{
		// The front image is captured again only when the component changes; if capturing it
		// fails, the front image falls back to the screen image.
		if(aDisplayable != this.frontComponent)
		{
			this.frontImage = loadImage(aDisplayable);
			super.setFrontComponent(aDisplayable);
		}
		if (this.frontImage == null)
		{
			this.frontImage = Display2.getInstance().getBackBuffer();
		}
	}
		
	/**
	 * Static helper function to get an Image representation of the component
	 * passed as a parameter.
	 * @param aDisplayable The component to draw, may be null.
	 * @return An Image showing the component, or null if it could not be created.
	 */
	private static Image loadImage(UiComponent aDisplayable)
	{	
		Image aImage = null;
		if(aDisplayable != null)
		{
			// Make sure the component is shown and laid out before drawing it.
			if(!aDisplayable.isActive())
			{
				// A component that is not active yet is shown first so that its state is set up
				// before it is drawn.
				aDisplayable.onShow();
			}
	
			if(aDisplayable.isNeedsRepaint())
			{
				aDisplayable.markClean();
			}
	
			try
			{
				// A component with a background of its own, or with no parent, is rendered by
				// itself; otherwise its parent is rendered shifted to the component's position.
				aImage = Image.createImage(aDisplayable.getWidth(), aDisplayable.getHeight());
				// A top byte below 255 means the component paints its background (0xFF means
				// none, see UiComponent). A component without one is captured by rendering its
				// parent, shifted so that the component's area lands at (0,0), so that what lies
				// beneath it shows.
				if((aDisplayable.getBackgroundColor() >>> 24) < 255 || aDisplayable.getParent() == null)
				{
					aDisplayable.render(new GraphicsWrapper(aImage.getGraphics()));
				}
				else if(aDisplayable.getParent() != null)
				{
					GraphicsWrapper aGraphics = new GraphicsWrapper(aImage.getGraphics());
					aGraphics.translate(-aDisplayable.getX(), -aDisplayable.getY());
					aDisplayable.getParent().render(aGraphics);
					aGraphics.translate(aDisplayable.getX(), aDisplayable.getY());
				}
			}
			catch (Throwable e)
			{
				// Any failure, including running out of memory, produces null so that callers fall
				// back to their alternatives.
				aImage = null;
			}
		}
		return aImage;
	}
}
