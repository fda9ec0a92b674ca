/*
 * Draws a text node that scrolls sideways when its text is wider than the node and can roll upward
 * through a list of extra lines. confirm() reads the mode, tick interval, step, alignment, start
 * delay, glyph strip and colour from the sprite data. markClean() measures the current line,
 * resets all scroll state and registers the node as an observer of its container. Each update()
 * call then moves scrollOffset or scrollPos once per elapsed tick, and paint() draws the current
 * and next line at those offsets. The finished flag records when a cycle has nothing more to
 * scroll.
 */
import javax.microedition.lcdui.Image;

public class ScrollText extends ChildNode implements ScreenHandler
{

    /**
     * Picks the sideways pattern in update(): 1 scrolls left and snaps back, 2 scrolls right, -1
     * detaches from the container, and any other value scrolls left and then back right.
     */
    private int scrollMode;
    /**
     * Pixels by which the current line is wider than the node, set in markClean(); zero or less
     * means the line fits and never scrolls sideways.
     */
    private int overflow;
    /**
     * Added to the current line's x, so it runs from 0 toward -overflow while the line scrolls
     * left.
     */
    private int scrollOffset;
    private int scrollStep = 1;
    /**
     * Vertical shift while rolling to the next line; both lines are drawn this many pixels higher.
     */
    private int scrollPos;
    private SpriteData theme;
	/**
	 * Stamp of the last accepted tick; update() acts only after tickInterval, or startDelay while
	 * waitingStart, has passed since it.
	 */
	private long lastTickTime;
	private long tickInterval;
    private long startDelay = 5000L;

	/**
	 * In modes 1 and 2 this marks that the end was reached and the next tick resets the offset; in
	 * the default mode it marks the return leg back toward 0.
	 */
	private boolean pausing = false;
	/**
	 * While set, update() only waits for startDelay and returns false.
	 */
	private boolean waitingStart = true;
    /**
     * Strip of 14 bitmap glyphs; when set, paint() draws both lines through drawGlyphs() instead
     * of the font.
     */
    private Image glyphImage;
    /**
     * Area of the strip inside glyphImage; when null, the whole image is used.
     */
    private Rect glyphMetrics;
    private int glyphWidth;
    private int glyphHeight;
    /**
     * Only the alpha byte is read; the default 0xFF000000 has alpha 255 and keeps paint() on the
     * plain drawString paths.
     */
    private int color = 0xFF000000;

    public final void resetAlignment(int alignment) {
        this.alignment = GraphicsWrapper.ANCHOR_CENTER;
    }

    /**
     * Anchor for the current line, used only when the line fits; paint() turns any value other
     * than HCENTER or RIGHT into LEFT.
     */
    private int alignment = GraphicsWrapper.ANCHOR_LEFT;
	/**
	 * Anchor for the following line; markClean() forces LEFT when that line is at least as wide as
	 * the node.
	 */
	private int nextAlignment = alignment;
    /**
     * Fill colour of the two-pixel bar and, through textColor, of the rounded box in the panel
     * drawing branch.
     */
    private int underlineColor = 0x39b8ff;
   private int textColor = 0x39b8ff;

    public final void setHighlightColor(int i) {
        underlineColor = i;
    }
   public final void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Lines cycled after the main text; lineIndex -1 means getText() is the current line.
     */
    private String[] lines;
	private int lineIndex = -1;

	/**
	 * Set when a sideways pass ends, so the next ticks raise scrollPos to reveal the next line.
	 */
	private boolean advancing = false;
	private boolean finished = false;

    /**
     * Allocate a new Text object
     */
    public ScrollText()
    {
	}

    /**
     * Allocate a new Text object
     */
    public ScrollText(String id, String content)
    {
        // paint() and setSelection() compare this description with fixed names to pick how to
        // draw.
        setDescription(id);
        super.setText(content);

	}

	// 取得精灵数据
    public final SpriteData getSelection()
    {
		return theme;
	}

	// 设置精灵数据
    public final void setSelection( SpriteData style )
	{
        if (getDescription() != null && getDescription().equals("Search")) {
            AppCore.getInstance().setSearchStyle(style);
        }
        // Only confirm() reads theme, so it must run after this call for the new style to apply.
        theme = style;
	}

	/**
	 * 设置滚动方式（参数未使用，总是设为 1）
	 * @param mode 滚动方式
	 */
    public final void setScrollMode(int mode )
    {
        scrollMode = 1;
    }

    protected void paint(GraphicsWrapper graphics) {
        super.paint(graphics);

        Font2 font = getFont();
        if( font == null )
        {
            font = Font2.getDefault();
        }
        graphics.setFont(font);
        graphics.setColor(getForegroundColor());
        if (getText() != null) {
            // currentX stays 0 and the anchor LEFT for an overflowing line, so offsets from 0 to
            // -overflow show the line from its start to its end.
            int currentX = 0;
            int alignmentX = 0;
            // The case labels are anchor values: 1 centers on half of getWidth(), 8 right-aligns at
            // getWidth() - 1, and any other value falls back to left at 0.
            switch (nextAlignment) {
                case GraphicsWrapper.HCENTER:
                    alignmentX = getWidth() >> 1;
                    break;
                case GraphicsWrapper.RIGHT:
                    alignmentX = getWidth() - 1;
                    break;
                default:
                    nextAlignment = GraphicsWrapper.ANCHOR_LEFT;
                    break;
            }
            int currentAnchor = GraphicsWrapper.ANCHOR_LEFT;
            if (overflow <= 0) {
                switch (alignment) {
                    case GraphicsWrapper.HCENTER:
                        currentX = getWidth() >> 1;
                        break;
                    case GraphicsWrapper.RIGHT:
                        currentX = getWidth() - 1;
                        break;
                    default:
                        alignment = GraphicsWrapper.ANCHOR_LEFT;
                        break;
                }
                currentAnchor = alignment;
            }
            String currentText = null;
            String nextText = null;
            // lineIndex -1 shows the main text with lines[0] below it; the last index shows the
            // main text below, so the cycle wraps back to the start.
            final int currentIndex = lineIndex;
            final int nextIndex = lineIndex + 1;
            if (currentIndex < 0) {
                currentText = getText();
                if (lines != null && nextIndex < lines.length) {
                    nextText = lines[nextIndex];
                }
            } else if (lines != null) {
                if (currentIndex < lines.length) {
                    currentText = lines[currentIndex];
                }
                if (nextIndex < lines.length) {
                    nextText = lines[nextIndex];
                } else {
                    nextText = getText();
                }
            } else {
                currentText = getText();
            }
            // Lines are spaced by font height plus 2, the same limit scrollPos reaches in
            // update(), so the next line ends up where the current one began.
            final int lineHeight = 2 + font.getHeight();
            if (glyphImage != null) {
                drawGlyphs(graphics, currentText, currentX, -scrollPos, alignment | GraphicsWrapper.ANCHOR_TOP);
                drawGlyphs(graphics, nextText, currentX, lineHeight - scrollPos, alignment | GraphicsWrapper.ANCHOR_TOP);
            }
            else {
                // color >>> 24 isolates the alpha byte: 0xFF000000 gives 255 and uses the plain
                // paths, 0x80000000 gives 128 and uses the effect string.
                if ((color >>> 24) < 255) {
                    if (currentText != null) {
                        ImageUtil.drawEffectString(graphics, currentText, currentX + scrollOffset, -scrollPos,
                                getForegroundColor(), getFocusColor(), currentAnchor | GraphicsWrapper.ANCHOR_TOP);
                    }
                    if (nextText != null) {
                        ImageUtil.drawEffectString(graphics, nextText, alignmentX, lineHeight - scrollPos,
                                getForegroundColor(), getFocusColor(), nextAlignment | GraphicsWrapper.ANCHOR_TOP);
                    }
                } else if (getDescription() != null && (getDescription().equals("musicPanel") || getDescription().equals("downloadManagePanel"))) {
                    int savedColor = graphics.getColor();
                    graphics.setColor(underlineColor);
                    // Two-pixel bar along the bottom edge of the node.
                    graphics.fillRect(0, getHeight() - 2, getWidth(), 2);
                    graphics.setColor(textColor);
                    // The box is the width of the label plus 10, and 10 pixels taller than the
                    // clip, so its lower rounded corners are cut and it sits square on the bar;
                    // for example, height 30 and font height 12 give a clip from 10 to 28 and a
                    // box from 10 to 38.
                    if (isHidden()) {
                        int x = (getWidth() - graphics.getFont().stringWidth("Download Manager")) / 2 - 5;
                        int y = getHeight() - getFont().getHeight() - 8;
                        int width = graphics.getFont().stringWidth("Download Manager") + 10;
                        int height = getHeight() - 2 - (getHeight() - getFont().getHeight() - 8);

                        graphics.setClip(x, y, width, height );
                        graphics.fillRoundRect(x, y, width, height + 10, 10, 10);
                    }
                    // Restoring the saved colour means textColor affects only the box, and the
                    // text keeps the foreground colour.
                    graphics.setColor(savedColor);
                    if (currentText != null) {
                        // In this branch, both lines are drawn at the same height near the bottom,
                        // without scrollPos.
                        graphics.drawString(currentText, currentX + scrollOffset, getHeight() - getFont().getHeight() - 6,
                                currentAnchor | GraphicsWrapper.ANCHOR_TOP);
                    }
                    if (nextText != null) {
                        graphics.drawString(nextText, alignmentX, getHeight() - getFont().getHeight() - 6,
                                nextAlignment | GraphicsWrapper.ANCHOR_TOP);
                    }
                } else if (getDescription() != null && getDescription().equals("Tooltip")) {
                    if (currentText != null)
                        graphics.drawString(currentText, currentX + scrollOffset, -scrollPos, currentAnchor | GraphicsWrapper.ANCHOR_TOP);
                    if (nextText != null)
                        graphics.drawString(nextText, alignmentX, lineHeight - scrollPos, nextAlignment
                                        | GraphicsWrapper.ANCHOR_TOP);
                } else {
                    if (currentText != null)
                        graphics.drawString(currentText, currentX + scrollOffset, -scrollPos, currentAnchor | GraphicsWrapper.ANCHOR_TOP);
                    if (nextText != null)
                        graphics.drawString(nextText, alignmentX, lineHeight - scrollPos, nextAlignment
                                        | GraphicsWrapper.ANCHOR_TOP);
                }
            }
        }
    }

    // 用位图字形绘制字符 '-' 到 ':'（共 14 个）
    private void drawGlyphs(GraphicsWrapper graphics, final String s, int x, int y, final int anchor) {
        if (s == null) {
            return;
        }
        int glyphMetricsX = 0;
        int glyphMetricsY = 0;
        if (glyphMetrics != null) {
            glyphMetricsX = glyphMetrics.getX();
            glyphMetricsY = glyphMetrics.getY();
        }
        // Moves y from the anchor point to the top edge: bottom lifts by a full glyph height,
        // vcenter by half of it.
        if ((anchor & GraphicsWrapper.ANCHOR_BOTTOM) == GraphicsWrapper.ANCHOR_BOTTOM) {
            y -= glyphHeight;
        } else if ((anchor & GraphicsWrapper.ANCHOR_VCENTER) == GraphicsWrapper.ANCHOR_VCENTER) {
            y -= glyphHeight >> 1;
        }
        if ((anchor & GraphicsWrapper.ANCHOR_RIGHT) == GraphicsWrapper.ANCHOR_RIGHT) {
            // The string width is its length times glyphWidth; for example, 5 characters of 8
            // pixels give 40, so RIGHT moves x back by 40 and HCENTER by 20.
            x -= s.length() * glyphWidth;
        } else if ((anchor & GraphicsWrapper.ANCHOR_CENTER) == GraphicsWrapper.ANCHOR_CENTER) {
            x -= s.length() * glyphWidth >> 1;
        }
        for (int i = 0; i < s.length(); i++) {
            // Subtracting 45 maps '-' to 0, the digits '0' to '9' to 3 to 12, and ':' to 13; any
            // other character draws nothing but still advances x by one glyph.
            int glyph = s.charAt(i) - 45;
            if (glyph >= 0 && glyph < 14) {
                graphics.drawImageRegion(glyphImage, glyphMetricsX + glyph * glyphWidth,
                        glyphMetricsY, glyphWidth, glyphHeight, 0, x, y, 0);
            }
            x += glyphWidth;
        }
    }

    public final void setLines(final String[] lines) {
        // Only a new non-null array restarts from the main text and re-measures; passing the same
        // array again keeps the current position.
        if (lines != null && this.lines != lines) {
            this.lines = lines;
            lineIndex = -1;
            markClean();
        }
    }

    public final void setText(final String s) {
        super.setText(s);
    }

    /**
     * Returns true for each elapsed tick, except in mode -1 or when there is neither overflow nor
     * lines; returns false while waiting for startDelay or between ticks.
     */
    public final boolean update()
    {
        boolean result = false;
        if (waitingStart) {
            // The tick that ends the start delay only restamps the clock, so motion begins one
            // tickInterval later.
            if (lastTickTime + startDelay < System.currentTimeMillis()) {
                lastTickTime = System.currentTimeMillis();
                waitingStart = false;
            }
        } else if (lastTickTime + tickInterval < System.currentTimeMillis()) {
            lastTickTime = System.currentTimeMillis();
            result = true;
            if (advancing) {
                if (lines != null) {
                    Font2 font = getFont();
                    if (font == null) {
                        font = Font2.getDefault();
                    }
                    // With font height 12 and step 1, scrollPos climbs from 0 to 14 over 14 ticks;
                    // the next tick resets it and moves to the next line.
                    if (scrollPos < font.getHeight() + 2) {
                        scrollPos += scrollStep;
                    }
                    else {
                        scrollPos = 0;
                        lineIndex++;
                        // Past the last line, the index wraps to -1, the main text.
                        if (lineIndex > lines.length - 1) {
                            lineIndex = -1;
                        }
                        // markClean() measures the new line, zeroes the offsets and sets
                        // waitingStart, so every line waits startDelay before it scrolls.
                        markClean();
                        advancing = false;
                    }
                }
                else {
                    // With no lines, a finished sideways pass ends the cycle.
                    advancing = false;
                    finished = true;
                }
            } else if (overflow > 0) {
                switch (scrollMode) {
                    case 1:
                        if (!pausing) {
                            scrollOffset -= scrollStep;

                            // When the offset reaches -overflow, the end of the line is visible;
                            // advancing then rolls to the next line, and markClean() zeroes the
                            // offset. Without lines, the pausing branch below snaps the offset
                            // back to 0.
                            if (scrollOffset <= -overflow) {
                                waitingStart = true;
                                pausing = true;
                                advancing = true;
                                // Done when there are no lines or the last line is showing.
                                finished = (lines == null || lineIndex == lines.length - 1);
                            }
                        }
                        else {
                            scrollOffset = 0;
                            pausing = false;
                        }
                        break;
                    // Mode 2 moves the text right until the offset passes 0; its pause tick jumps
                    // the offset back to -overflow.
                    case 2:
                        if (!pausing) {
                            scrollOffset += scrollStep;
                            if (scrollOffset > 0) {
                                waitingStart = true;
                                advancing = true;
                                pausing = true;
                                finished = (lines == null || lineIndex == lines.length - 1);
                            }
                        }
                        else {
                            scrollOffset = -overflow;
                            pausing = false;
                        }
                        break;
                    // Mode -1 stops all ticking by unregistering from the container and reports
                    // finished.
                    case -1:

                        result = false;
                        final ContainerScreen container = findContainer();
                        if (container != null) {
                            container.removeObserver(this);
                        }
                        finished = true;
                        break;
                    // The default mode bounces: it goes left until the end shows, waits
                    // startDelay, then goes back right past 0 and advances. waitingStart is set
                    // again only without lines, because markClean() sets it for the next line.
                    default:
                        if (!pausing) {
                            scrollOffset -= scrollStep;
                            if (scrollOffset <= -overflow) {
                                pausing = true;
                                waitingStart = true;
                            }
                        }
                        else {
                            scrollOffset += scrollStep;
                            if (scrollOffset > 0) {
                                pausing = false;
                                advancing = true;
                                waitingStart = (lines == null);
                                finished = (lines == null || lineIndex == lines.length - 1);
                            }
                        }
                        break;
                }
            }
            else if (lines != null) {
                advancing = true;
                finished = (lineIndex == lines.length - 1);
            }
            else {
                // A single fitting line has nothing to animate.
                result = false;
                finished = true;
            }
        }
        return result;
	}

    public final void setEnabled(final boolean b) {
        super.setEnabled(b);
        // Disabling marks the node finished; enabling clears the flag until update() or
        // markClean() sets it.
        finished = !b;
    }

	protected final void markClean() {
		String lineText = null;
		String nextLineText = null;
        Font2 font = getFont();
        if (font == null) {
            font = Font2.getDefault();
        }
        // Picks the current and next text with the same rules as paint(), so the measured width
        // matches what is drawn.
        if (lines != null && lineIndex >= 0 && lineIndex < lines.length) {
            lineText = lines[lineIndex];
            if (lineIndex + 1 < lines.length) {
                nextLineText = lines[lineIndex + 1];
            }
            else {
                nextLineText = getText();
            }
        }
        else {
            lineText = getText();
            if (lines != null && lines.length > 0) {
                nextLineText = lines[0];
            }
        }
        // overflow is how far the current text exceeds the width getWidth(); for example, 150 - 100 =
        // 50 pixels to scroll. A value of 0 or less means the text fits.
        overflow = ((lineText != null) ? font.stringWidth(lineText) : 0) - getWidth();
        // A next line as wide as the node or wider is left-anchored; for example, centring 120
        // pixels of text in a 100-pixel node would start it at -10.
        if (nextLineText != null) {
            if (font.stringWidth(nextLineText) >= getWidth()) {
                nextAlignment = GraphicsWrapper.ANCHOR_LEFT;
            }
            else {
                nextAlignment = alignment;
            }
        }
        else {
            nextAlignment = alignment;
        }
        // Every new line restarts from a clean state: no offset, no vertical shift, waiting for
        // startDelay.
        scrollOffset = 0;
        scrollPos = 0;
        pausing = false;
        waitingStart = true;
        advancing = false;
        // A single line that fits needs no ticks, so it is finished at once and not registered;
        // any other case needs the container as its observer host, and throws without one.
        if (overflow <= 0 && lines == null) {
            finished = true;
        }
        else {
            final ContainerScreen container = findContainer();
            if (container == null) {
                throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
            }
            // Restamps the clock so startDelay counts from this call.
            lastTickTime = System.currentTimeMillis();
            finished = false;
            container.addObserver(this);
        }
        super.markClean();
	}

    public final void confirm() {
        // theme.indices is read in the order mode, tick interval, step, alignment code (1 centre,
        // 2 right, anything else left) and start delay, so it needs at least five entries.
        if (theme != null) {
            if (theme.indices != null) {
                scrollMode = theme.indices[0];
                tickInterval = theme.indices[1];
                scrollStep = theme.indices[2];
                switch (theme.indices[3]) {
                    case 1:
                        alignment = GraphicsWrapper.ANCHOR_CENTER;
                        break;
                    case 2:
                        alignment = GraphicsWrapper.ANCHOR_RIGHT;
                        break;
                    default:
                        alignment = GraphicsWrapper.ANCHOR_LEFT;

                        break;
                }
                startDelay = theme.indices[4];
            }
            if (theme.altFrames != null && theme.altFrames[0] != null) {
                glyphImage = theme.altFrames[0].getImage();
                glyphMetrics = theme.altFrames[0].getRegion();
            }
            if (theme.offsets != null && theme.offsets[0] != null) {
                // Only the alpha byte of this value changes how paint() draws.
                color = theme.offsets[0][0];
            }
        }
        if (glyphImage != null) {
            if (glyphMetrics != null) {
                glyphWidth = glyphMetrics.getWidth();
                glyphHeight = glyphMetrics.getHeight();
            }
            else {
                glyphWidth = glyphImage.getWidth();
                glyphHeight = glyphImage.getHeight();
            }
            // Each glyph is one fourteenth of the strip width, for example 10 pixels from a
            // 140-pixel strip; the height is used whole.
            glyphWidth /= 14;
        }
	}

	public final void cancel()
    {
        setImage(null);
        // With glyphImage cleared, paint() goes back to drawing font text.
        this.glyphImage = null;

	}

	public final boolean isFinished()
	{
		return finished;
	}

}
