/**
 * Screen that loads the lyrics of the current track and renders them either as
 * plain text or time synced.
 * 
 * {@link LyricScreen} shares most of its settings via the {@link Settings}
 * class.
 */
public final class LyricScreen extends ChildNode implements ResultListener,
        ScreenHandler {

    /**
     * Thread that loads the lyrics of the current track.
     */
    public static LoadThread syncThread = null;

    /** Set when the screen needs a repaint */
    private boolean repaintNeeded = false;

    /** Thread that drives the synced lyric updates. */
    private TickerThread ticker = null;

    /** Holds the colors and flags of the lyric screen */
    private SpriteData config;

    /** Index of the current synced line, -1 if none */
    private int currentLine = -1;

    /**
     * Optional timing table: per line an index adjustment followed by the
     * start times of its parts.
     */
    private int[][] lineTiming = null;

    /** Previous synced line */
    private int previousLine = -1;

    /** Next synced line */
    private int nextLine = -1;

    /** Line offset */
    private int lineOffset = 0;

    /** Color of unsynced lines and text. */
    private int normalColor = 65280;

    /** Number of lines per screen. */
    private int linesPerPage = 0;

    /** Scroll offset of synced line */
    private int scrollOffset = 0;

    /** scroll step */
    private int scrollStep = 1;

    /** Duration of the current line */
    private int scrollDuration = 1;

    /** Time at which the current line started */
    private long scrollStart = 0;

    /** Highlighted width of each row of the current line */
    private int[] highlightWidths = null;

    /** Combined row widths of the current line */
    private int totalRowWidth = 0;

    /** Last progress position */
    private int lastProgress = 0;

    /** fade step */
    private int fadeStep = 0;

    /** fade increment */
    private int fadeIncrement = 1;

    /** Time of the last fade step */
    private long fadeTimestamp = 0;

    /** Fade step maximum */
    private int fadeMax = 20;

    /** Color of the previously synced line */
    private int previousLineColor = 0;

    /** Highlight color of the current synced line */
    private int currentLineColor = 0;

    /** Synced lyric file */
    public LyricsFile lyrics;

    /** Unsynced lyrics, one array of lines per verse */
    public String[][] plainLyrics = null;

    /** Synced lyrics, first dimension is line index second is screen row */
    public String[][] syncedLyrics = null;

    /** Pixel widths of the rows of each synced line */
    public int[][] rowWidths = null;

    /**
     * Current state of lyric screen : -1 > lyrics not found, 0 > doing nothing,
     * 1> loading, 2 > processing, 3 > time synced, 4 > time synced & lock
     * thread, 5 > lyrics ready
     */
    private int state = 0;
    /** Line height including the line offset */
    private int lineHeight = 0;
    /** Lock for synchronization */
    private static final Object lock = new Object();

    /** Current color index */
    private int paletteIndex = 0;
    /** Current flags for color */
    private int flags = 0x1;

    /** Section names between each verse. */
    private String[] sectionLabels = {StringTable.strings[66],
            StringTable.strings[81], StringTable.strings[65], StringTable.strings[160]};

    /** Scroll distance from the previous line to the current line */
    private int lineOffsetPx = 0;

    /**
     * Creates the lyric screen.
     * 
     * @param styleName
     *            style name of the node
     */
    public LyricScreen(String styleName) {
        this.setDescription(styleName);
    }

    /**
     * {@inheritDoc}
     */
    public SpriteData getSelection() {
        return this.config;
    }

    /**
     * {@inheritDoc}
     */
    public void confirm() {
        if (this.config != null) {
            if (config.offsets != null && config.offsets[0] != null) {
                this.normalColor = config.offsets[0][0];
            }
            if (config.indices != null) {
                this.flags = config.indices[0];
                if (config.indices.length > 1) {
                    this.lineOffset = config.indices[1];
                }
            }
        }
        if (AppCore.getInstance().getCurrentTrack() == null) {
            reset();
        }

        if (AppCore.getInstance().isLyricResetPending()) {
            reset();
            AppCore.getInstance().setLyricResetPending(false);
        }
        // call lyric source selection window
        if (getParent() != null
                && AppCore.VIEW_NAMES[2].equals(getParent().getDescription())) {

            // Color index given in the settings
            if (((Settings.lyricFont >> 16) & 0xf) == 1) {
                setColorIndex(Settings.lyricFont);
            } else {
                paletteIndex = this.config.id;
            }
            ActionItem lyricItem = MenuRegistry
                    .getMenu("LYRC");
            lyricItem.addListener(this);
            CoverScreen cover = ((CoverScreen) getParent());
            lyricItem.setParent(null);
            cover.showMenu(lyricItem);
            // Keys reach only the view's selected child: the offset and delete keys in keyPressed.
            cover.selectChild(this);
            this.flags &= 0xff;
        }
        LoadThread syncThread = LyricScreen.syncThread;
        // Take over the state of the loader thread
        if (syncThread != null && syncThread.status != 3
                && this.state != 4) {
            this.state = syncThread.status;
        }
        this.previousLine = -1;
    }

    /**
     * {@inheritDoc}
     */
    public void setColorIndex(int colorIndex) {
        // Only the low 8 bits hold the color index.
        colorIndex &= 0xff;
        paletteIndex &= 0xff;
        setStyle(SkinLoader.createFont(colorIndex));
        // A palette change drops the synced file and moves an active screen to state 3, so the
        // lyrics are processed again.
        if (paletteIndex != colorIndex) {
            paletteIndex = colorIndex;
            // Drop the synced lyric file after a palette change.
            synchronized (LyricScreen.lock) {
                if (this.state != 0) {
                    this.state = 3;
                }
                this.lyrics = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void cancel() {
        setImage(null);
    }

    /**
     * Stops the loader thread, saves a changed time offset and drops the
     * loaded lyrics.
     */
    public void reset() {
        synchronized (LyricScreen.lock) {
            if (syncThread != null) {
                // Save a changed time offset before dropping the lyrics.
                if (syncThread.status == 3 && syncThread.lyricStore != null) {
                    if (syncThread.lyricStore.getOffset() != syncThread.lyricStore
                            .getDefaultOffset()) {
                        try {
                            syncThread.lyricStore.save();
                        } catch (Exception ex) {
                        }
                    }
                }
                syncThread.interrupt();
            }
            syncThread = null;
            this.lyrics = null;
            this.state = 0;
            this.plainLyrics = null;
            this.syncedLyrics = null;
            this.rowWidths = null;
            stopTicker();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setSelection(SpriteData config) {
        this.config = config;

    }

    /**
     * Renders the state message, the plain lyrics or the synced lyrics.
     * 
     * @see Node#paint(GraphicsWrapper)
     * @see GraphicsWrapper
     * @see LyricsFile
     */
    protected void paint(GraphicsWrapper g) {
        super.paint(g);

        Font2 font = getFont();
        if (font == null) {
            font = Font2.getDefault();
        }
        g.setFont(font);
        int centerX = getWidth() >> 1;
        g.setColor(this.normalColor);
        if (state == 0) {
            // Generic message
            g.drawString(TextUtils.intsToString(TTPod.activeLangKeys),
                    centerX, (getHeight() - this.lineHeight) >> 1, g.ANCHOR_TOP
                            | g.ANCHOR_CENTER);
            return;
        } else if (state == -1) {
            int startY = ((getHeight() - (this.lineHeight << 1)) >> 1);
            if (AppCore.VIEW_NAMES[2].equals(getParent().getDescription())
                    && !Settings.extendedSearch) {
                // Also offer reload button
                g.setColor(getForegroundColor());
                g.drawString(StringTable.strings[242], centerX, startY
                        + this.lineHeight, g.ANCHOR_TOP | g.ANCHOR_CENTER);
                g.setColor(this.normalColor);
            } else {
                startY = (getHeight() - this.lineHeight) >> 1;
            }
            // Not found message
            g.drawString(StringTable.strings[162], centerX, startY, g.ANCHOR_TOP
                    | g.ANCHOR_CENTER);
            return;
        } else if (state == 1) {
            // loading file
            g.drawString(StringTable.strings[161], centerX, (getHeight() - this.lineHeight) >> 1,
                    g.ANCHOR_TOP | g.ANCHOR_CENTER);
            return;
        } else if (state == 2) {
            g.drawString(StringTable.strings[243], centerX, (getHeight() - this.lineHeight) >> 1,
                    g.ANCHOR_TOP | g.ANCHOR_CENTER);
            return;
        } else if (state == 4) {
            g.drawString(StringTable.strings[244], centerX, (getHeight() - this.lineHeight) >> 1,
                    g.ANCHOR_TOP | g.ANCHOR_CENTER);
            return;
        } else if (state == 5) {
            String[] lines;
            if (currentLine < 0) {
                // Plain text
                if (this.plainLyrics != null) {
                    // Show only the first verse
                    if ((this.flags & 0x1) > 0) {
                        lines = plainLyrics[0];
                        // Centers the block vertically; the subtraction happens before the shift,
                        // e.g. height 200, 4 lines of 20 gives 60.
                        int startY = getHeight() - lines.length * this.lineHeight >> 1;
                        g.setColor(this.normalColor);
                        for (int j = 0; j < lines.length; j++) {
                            g.drawString(lines[j], centerX, startY + j
                                    * this.lineHeight, g.ANCHOR_TOP | Settings.lyricAlign);
                        }
                    } else if ((this.flags & 0x10) == 0) {
                        int totalLines = this.plainLyrics.length
                                + this.sectionLabels.length;
                        int startY = getHeight() - totalLines * this.lineHeight >> 1;

                        // Show section names above each verse
                        int verseCount = this.sectionLabels.length > this.plainLyrics.length ? this.plainLyrics.length
                                : this.sectionLabels.length;
                        for (int j = 0; j < verseCount; j++) {
                            g.setColor(getForegroundColor());
                            g.drawString(this.sectionLabels[j], centerX, startY,
                                    g.ANCHOR_TOP | g.ANCHOR_CENTER);
                            startY += this.lineHeight;
                            g.setColor(this.normalColor);
                            lines = plainLyrics[j];
                            for (int i = 0; i < lines.length; i++) {
                                g.drawString(lines[i], centerX, startY,
                                        g.ANCHOR_TOP | g.ANCHOR_CENTER);
                                startY += this.lineHeight;
                            }
                        }
                    }
                    return;
                }
            } else if (this.syncedLyrics != null) {
                // Karaoke rendering clip size will be changed during printing
                // line, thats why we store clip bounds.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int scrollY = this.scrollOffset;
                // Get the synced line that will be drawn at first
                lines = this.syncedLyrics[currentLine];

                int startY = ((getHeight() - lines.length * this.lineHeight) 
                        + this.lineOffset) >> 1;

                if (Settings.lyricAlign == g.ANCHOR_LEFT) {
                    centerX = 0;
                } else if (Settings.lyricAlign == g.ANCHOR_RIGHT) {
                    centerX = getWidth();
                }

                // draw only current line
                if ((this.flags & 0x1) != 0) {
                    g.setColor(getForegroundColor());
                    for (int j = 0; j < lines.length; j++) {

                        g.drawString(lines[j], centerX, startY + scrollY
                                + j * this.lineHeight, g.ANCHOR_TOP | Settings.lyricAlign);
                    }
                    g.setColor(currentLineColor);
                    for (int j = 0; j < lines.length; j++) {
                        if (Settings.karaokeHighlight && this.highlightWidths != null) {
                            int startX = 0;
                            if (Settings.lyricAlign == g.ANCHOR_CENTER) {
                                startX = centerX
                                        - ((this.rowWidths[currentLine][j]) >> 1);
                            } else if (Settings.lyricAlign == g.ANCHOR_RIGHT) {
                                startX = centerX
                                        - ((this.rowWidths[currentLine][j]));
                            }
                            // Only the highlighted part of the row is painted in the highlight
                            // color, starting at the row's left edge for the chosen alignment.
                            g.clipRect(startX, clipY, this.highlightWidths[j], clipHeight);
                        }
                        g.drawString(lines[j], centerX, startY + scrollY,
                                g.ANCHOR_TOP | Settings.lyricAlign);
                        startY += this.lineHeight;
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    return;
                }
                // Draw the synced line and surrounding lines
                int halfLines = linesPerPage >> 1;
                // Two extra lines on each side keep scrolling lines visible at the screen edges.
                int startLine = Math.max(0, currentLine - halfLines - 2);
                int endLine = Math.min(currentLine + halfLines + 2,
                        syncedLyrics.length);

                int drawY = startY;
                int indexY;
                g.setColor(getForegroundColor());
                String rows[] = this.syncedLyrics[currentLine];
                // First the synced line itself
                for (int j = 0; j < rows.length
                        && (indexY = drawY + scrollY + this.lineHeight * j) < getHeight(); j++) {
                    g.drawString(rows[j], centerX, indexY, g.ANCHOR_TOP
                            | Settings.lyricAlign);
                }
                int accY = drawY + (rows.length) * this.lineHeight;

                // Lines below the synced line
                for (int h = currentLine + 1; h < endLine; h++) {
                    if (h == this.previousLine) {
                        g.setColor(this.previousLineColor);
                    } else {
                        g.setColor(getForegroundColor());
                    }
                    rows = this.syncedLyrics[h];
                    int index = 0;
                    for (int j = 0; j < rows.length; j++) {
                        if ((index = accY + scrollY + this.lineHeight * j) >= getHeight()) {
                            // Once a row falls below the screen, the outer loop is ended as well,
                            // since all later lines lie further down.
                            h = endLine;
                            break;
                        }
                        g.drawString(rows[j], centerX, index, g.ANCHOR_TOP
                                | Settings.lyricAlign);
                    }
                    accY += rows.length * this.lineHeight;
                }
                // Lines above the synced line
                accY = drawY;
                for (int h = currentLine - 1; h >= startLine; h--) {
                    if (h == this.previousLine) {
                        g.setColor(this.previousLineColor);
                    } else {
                        g.setColor(getForegroundColor());
                    }
                    rows = this.syncedLyrics[h];
                    accY -= rows.length * this.lineHeight;
                    int index = 0;
                    for (int j = 0; j < rows.length; j++) {
                        // Rows fully above the top edge are skipped.
                        if ((index = (accY + scrollY + this.lineHeight * j))
                                + this.lineHeight >= 0) {
                            g.drawString(rows[j], centerX, accY + scrollY
                                    + this.lineHeight * j, g.ANCHOR_TOP | Settings.lyricAlign);
                        }
                    }
                }

                g.setColor(currentLineColor);
                rows = this.syncedLyrics[currentLine];
                for (int j = 0; j < rows.length; j++) {

                    if (Settings.karaokeHighlight && this.highlightWidths != null) {
                        int startX = 0;
                        if (Settings.lyricAlign == g.ANCHOR_CENTER) {
                            startX = centerX
                                    - ((this.rowWidths[currentLine][j]) >> 1);
                        } else if (Settings.lyricAlign == g.ANCHOR_RIGHT) {
                            startX = centerX
                                    - ((this.rowWidths[currentLine][j]));
                        }
                        g.clipRect(startX, clipY, this.highlightWidths[j], clipHeight);
                    }
                    g.drawString(rows[j], centerX, startY + scrollY,
                            g.ANCHOR_TOP | Settings.lyricAlign);
                    startY += this.lineHeight;
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    /**
     * Updates the synced line, the karaoke highlight, the fading and the
     * scrolling for the given playback time, or follows the state of the
     * loader thread while the lyrics are not ready.
     * 
     * @see LyricsFile
     * @see LyricsFile#getOffset()
     * @see LyricsFile#setOffset(int)
     * 
     * @param playTime
     *            current playback time
     */
    public void updatePosition(int playTime) {
        // A track opened while the view is shown drops its lyrics, as confirm() does.
        if (AppCore.getInstance().isLyricResetPending()) {
            reset();
            AppCore.getInstance().setLyricResetPending(false);
        }
        if (state == 5) {
            int syncTarget = this.lyrics.findLineIndex(playTime);
            int nextLineTime = 0;
            if (lineTiming != null) {
                if (syncTarget >= 0 && syncTarget < this.lineTiming.length) {
                    int start = syncTarget;
                    // A negative value refers to the start time of a line
                    nextLineTime = -syncTarget - 1;
                    // The first entry of a timing row is an index adjustment; the remaining
                    // entries are part start times, before the file offset is added.
                    syncTarget += this.lineTiming[start][0];
                    for (int j = 1; j < this.lineTiming[start].length; j++) {
                        nextLineTime = this.lineTiming[start][j]
                                + this.lyrics.getOffset();
                        // Stops at the first part that has not started yet, or at the last part;
                        // for example with parts at 1000 and 2000 ms and time 1500 the target
                        // moves by one.
                        if (playTime < (nextLineTime)
                                || j == this.lineTiming[start].length - 1) {
                            syncTarget += j - 1;
                            break;
                        }
                    }
                }
            }
            // The synced line changed
            if (syncTarget >= 0 && syncTarget != this.currentLine) {
                this.previousLine = this.currentLine;
                this.currentLine = syncTarget;
                this.nextLine = Math.min(syncTarget + 1,
                        this.syncedLyrics.length);
                // A positive value is an absolute part time, a negative value marks a line whose
                // start time comes from the file, and zero falls back to the start of the next
                // line.
                if (nextLineTime > 0) {
                    this.scrollDuration = nextLineTime - playTime;
                } else if (nextLineTime < 0) {
                    this.scrollDuration = this.lyrics.getTime(-nextLineTime)
                            - playTime;
                } else {
                    this.scrollDuration = lyrics.getTime(nextLine) - playTime;
                }
                this.nextLine = Math.min(syncTarget + 1,
                        this.syncedLyrics.length);
                this.scrollStart = playTime;
                int scrollToY;
                int previousRows = 1;
                if (previousLine < 0) {
                    scrollToY = (getHeight() - lineHeight + lineOffset) >> 1;
                    scrollToY += this.lineHeight;
                } else {
                    // Scrolling to line position
                    String[] lines = syncedLyrics[previousLine];
                    scrollToY = (getHeight() - lines.length * lineHeight + lineOffset) >> 1;
                    scrollToY += lines.length * this.lineHeight;
                    previousRows = lines.length;
                }
                String[] nextLines = syncedLyrics[currentLine];
                // Scrolling from line position
                int scrollFromY = (getHeight() - nextLines.length * lineHeight + lineOffset) >> 1;
                // The new line starts displaced by the distance between the old and new line
                // positions and scrolls back to zero over the line duration.
                this.lineOffsetPx = scrollToY - scrollFromY;
                this.scrollOffset = this.lineOffsetPx;

                // The step grows with the difference in row count between the old and the new
                // line, so taller jumps still finish in time.
                this.scrollStep = 2 + Math.abs(nextLines.length - previousRows);
                // Scroll faster if scrolling time is short
                if (this.scrollDuration < 20) {
                    this.scrollStep += 2;
                }

                // Reset the karaoke highlight of the new line
                int[] lineRowWidths = this.rowWidths[currentLine];
                this.highlightWidths = new int[lineRowWidths.length];
                this.totalRowWidth = 0;

                for (int i = 0; i < lineRowWidths.length; i++) {
                    totalRowWidth += lineRowWidths[i];
                }

                if (Settings.fadeColors) {
                    this.previousLineColor = this.normalColor;
                    this.currentLineColor = getForegroundColor();
                    this.fadeStep = 0;
                    this.fadeTimestamp = System.currentTimeMillis();
                    this.fadeIncrement = 1;
                } else {
                    this.previousLineColor = getForegroundColor();
                    this.currentLineColor = this.normalColor;
                }
                this.repaintNeeded = true;
                // Called after every change that needs a new frame, here after the synced line
                // changed.
                this.remove();
            } else {
                CoverScreen cover;
                // Animate only while the cover screen is idle
                if (AppCore.getInstance().isMenuShown()
                        || ((!(cover = ((CoverScreen) getParent())).isIdle()))) {
                    this.scrollOffset = 0;
                    this.previousLineColor = getForegroundColor();
                    this.currentLineColor = this.normalColor;
                } else {
                    // Rerender karaoke style
                    int width;
                    int offset;
                    if (Settings.karaokeHighlight && currentLine >= 0
                            && lastProgress != (width = (int) (((playTime - this.scrollStart) * totalRowWidth) / Math
                                    .max(scrollDuration, 1)))) {
                        lastProgress = width;
                        for (int j = 0; j < this.rowWidths[currentLine].length; j++) {
                            // The width is spread over the rows in order: earlier rows fill
                            // completely before the next row gets the remainder.
                            if (width <= this.rowWidths[currentLine][j]) {
                                highlightWidths[j] = width;
                                break;
                            } else {
                                highlightWidths[j] = this.rowWidths[currentLine][j];
                                width -= highlightWidths[j];
                            }
                        }
                        this.repaintNeeded = true;
                    }
                    // Rerender fading color style
                    if (Settings.fadeColors
                            && (System.currentTimeMillis() - fadeTimestamp > fadeMax)
                            && fadeStep < fadeMax) {
                        fadeStep = Math.min(fadeStep + fadeIncrement, fadeMax);
                        // The previous line fades from the normal color to the alpha color, the
                        // new line from alpha to the normal color; a blend that lands on the start
                        // color jumps to the end color.
                        if (previousLineColor != getForegroundColor()) {
                            previousLineColor = ImageUtil.blendColor(normalColor,
                                    getForegroundColor(), fadeMax, fadeStep);
                            if (previousLineColor == this.normalColor) {
                                previousLineColor = getForegroundColor();
                            }
                            repaintNeeded = true;
                        }
                        if (currentLineColor != this.normalColor) {
                            currentLineColor = ImageUtil.blendColor(getForegroundColor(), this.normalColor,
                                    fadeMax, fadeStep);
                            if (currentLineColor == getForegroundColor()) {
                                currentLineColor = this.normalColor;
                            }
                            repaintNeeded = true;
                        }
                        this.fadeTimestamp = System.currentTimeMillis();

                    }
                    // Scroll towards the current line
                    if (Settings.scrollLines && (this.flags >> 8) == 0) {
                        // Offset shrinks linearly from the full scroll distance to zero over the
                        // line duration; values outside that range are ignored.
                        offset = (lineOffsetPx - (int) (((playTime - this.scrollStart) * lineOffsetPx) / Math
                                .max(scrollDuration, 1)));
                        if ((offset != scrollOffset && offset >= 0)
                                && offset <= this.lineOffsetPx) {
                            repaintNeeded = true;
                            scrollOffset = offset;
                        }
                    } else if (scrollOffset > 0) {
                        repaintNeeded = true;
                        scrollOffset = Math.max(0, scrollOffset
                                - this.scrollStep);
                    }
                }
            }

            if (!repaintNeeded) {
                return;
            }
            repaintNeeded = false;
        } else {
            // With no loader yet (new view or new track) the current track's lyrics are looked up.
            if (LyricScreen.syncThread == null) {
                loadCurrent();
            }
            LoadThread syncThread = LyricScreen.syncThread;
            // While lyrics are not ready the screen mirrors the loader status; once both report
            // status 3 the ticker takes over.
            if (state != 3 || syncThread == null || syncThread.status != 3) {
                if (state != 4 && syncThread != null
                        && state != syncThread.status) {
                    state = syncThread.status;
                    // The not-found notice appears only once, because its bit in the shown notices
                    // is set right after.
                    if (state == -1 && !Settings.extendedSearch
                            && ((Settings.shownNotices & 0x4) == 0)) {
                        String title = StringTable.strings[112];
                        String text = StringTable.strings[245];
                        ChoiceDialog choice;
                        CoverScreen cover;
                        if ((cover = ((CoverScreen) getParent())) != null) {
                            (choice = new ChoiceDialog(null, title, null,
                                    3)).setAutoDismiss(true);
                            choice.addListener(this);
                            cover.showPopup(choice, Settings.animate);
                            choice.setMessage(text);
                        }
                        Settings.shownNotices |= 0x4;
                        return;
                    }
                } else {
                    return;
                }
            } else {
                startTicker();
                return;
            }
        }
        this.remove();
    }

    /**
     * Handles the offset and delete keys while synced lyrics are shown.
     * 
     * @param keyCode
     *            key code
     */
    public void keyPressed(int keyCode) {
        if (this.state == 5) {
            // Key codes map to the offset and delete menu actions, and only while synced lyrics
            // are shown.
            if (keyCode == -201) {
                onResult(new Selection(MenuRegistry.menuItems[69]));
            } else if (keyCode == -202) {
                onResult(new Selection(MenuRegistry.menuItems[68]));
            } else if (keyCode == -8) {
                onResult(new Selection(
                        MenuRegistry.menuItems[73]));
            }
        } else if (this.state == -1 && keyCode == -205) {
            // Fire on "not found" (the reload offer) searches again as the user asked: a new
            // loader, online too.
            syncThread = null;
            loadLyrics(AppCore.getInstance().getCurrentTrack(), true, true);
        }
        super.keyPressed(keyCode);
    }

    /**
     * Toggles the search mode menu item and shows its new state.
     */
    public void toggleMode() {
        if (!Settings.extendedSearch) {
            MenuRegistry.menuItems[74].setDirty(true);
            AppCore.getInstance().showMessage(
                    StringTable.strings[89]
                            + StringTable.strings[126]);
        } else {
            MenuRegistry.menuItems[74].setDirty(false);
            AppCore.getInstance().showMessage(
                    StringTable.strings[89]
                            + StringTable.strings[127]);
        }
        // Update status of menu items
        onResult(new Selection(MenuRegistry.menuItems[74]));

    }

    /**
     * {@inheritDoc}
     */
    protected void markClean() {
        Font2 font = getFont();
        if (font == null) {
            font = Font2.getDefault();
        }
        lineHeight = font.getHeight() + lineOffset;
        int lines;
        // The line height includes the line offset, so pages count fewer lines when the offset
        // grows.
        if ((lines = getHeight() / this.lineHeight) != this.linesPerPage) {
            this.linesPerPage = lines;
        }
        super.markClean();
    }

    /**
     * {@inheritDoc}
     */
    public void onResult(Selection result) {
        UiComponent menu;
        if (result.getValue() instanceof ButtonPanel) {
            menu = (ButtonPanel) result.getValue();
            // Realign left
            if (menu == MenuRegistry.menuItems[78]) {
                Settings.lyricAlign = GraphicsWrapper.ANCHOR_LEFT;
                MenuRegistry.menuItems[78].setDirty(true);
                MenuRegistry.menuItems[79].setDirty(false);
                MenuRegistry.menuItems[77].setDirty(false);
            }
            // Realign right
            else if (menu == MenuRegistry.menuItems[79]) {
                Settings.lyricAlign = GraphicsWrapper.ANCHOR_RIGHT;
                MenuRegistry.menuItems[78].setDirty(false);
                MenuRegistry.menuItems[79].setDirty(true);
                MenuRegistry.menuItems[77].setDirty(false);
            }
            // Realign center
            else if (menu == MenuRegistry.menuItems[77]) {
                Settings.lyricAlign = GraphicsWrapper.ANCHOR_CENTER;
                MenuRegistry.menuItems[78].setDirty(false);
                MenuRegistry.menuItems[79].setDirty(false);
                MenuRegistry.menuItems[77].setDirty(true);
            }
            // scrolling above
            else if (menu == MenuRegistry.menuItems[75]) {
                Settings.scrollLines = menu.isDirty();
            }
            // karaoke scrolling
            else if (menu == MenuRegistry.menuItems[76]) {
                Settings.karaokeHighlight = menu.isDirty();
            }
            // fading color
            else if (menu == MenuRegistry.menuItems[85]) {
                Settings.fadeColors = menu.isDirty();
            } else if (menu == MenuRegistry.menuItems[68]) {
                LyricsFile lyricsFile;
                if (state == 5 && (lyricsFile = this.lyrics) != null
                        && lyricsFile.isLoaded()) {
                    // Subtract offset
                    this.lyrics.setOffset(this.lyrics.getOffset() - 500);
                    // Show the offset in seconds
                    float offsetSeconds = this.lyrics.getOffset() / 1000f;
                    if (offsetSeconds != 0) {
                        offsetSeconds = -offsetSeconds;
                    }

                    AppCore.getInstance().showMessage(
                            offsetSeconds + StringTable.strings[121]);
                    scrollOffset = 0;
                }
            } else if (menu == MenuRegistry.menuItems[69]) {
                if (state == 5 && this.lyrics != null && this.lyrics.isLoaded()) {
                    // Add offset
                    this.lyrics.setOffset(this.lyrics.getOffset() + 500);
                    // Show the offset in seconds
                    float offsetSeconds = this.lyrics.getOffset() / 1000f;
                    if (offsetSeconds != 0) {
                        offsetSeconds = -offsetSeconds;
                    }
                    AppCore.getInstance().showMessage(
                            offsetSeconds + StringTable.strings[121]);
                    scrollOffset = 0;
                }
            } // reset offset
            else if (menu == MenuRegistry.menuItems[70]) {
                if (state == 5) {
                    this.lyrics.resetOffset();
                    // offset text in seconds
                    AppCore.getInstance().showMessage(
                            (this.lyrics.getOffset() / 1000f) + StringTable.strings[121]);
                }
            } else if (menu == MenuRegistry.menuItems[74]) {
                if (menu.isDirty()) {
                    Settings.extendedSearch = true;
                    // Reload when nothing is shown yet
                    if (this.state == -1 || this.state == 0) {
                        // Clearing the loader forces a new load even for the same source.
                        syncThread = null;
                        loadCurrent();
                    }

                } else {
                    Settings.extendedSearch = false;
                }
            } else if (menu == MenuRegistry.menuItems[73]) {
                if (state == 5) {
                    if (syncThread != null) {
                        new FileUtil().deleteLyrics(syncThread.songInfo);
                        // Reset
                        this.reset();
                    }
                }
            } else if (menu == MenuRegistry.menuItems[72]) {
                if (menu.isDirty()) {
                    Settings.lyricOptions |= 0x1;
                } else {
                    Settings.lyricOptions &= ~0x1;
                }
            }
            remove();

        } // ok resulted on no lyric message
        else if (result.getValue() instanceof ChoiceDialog) {
            ChoiceDialog choice;
            if ((choice = (ChoiceDialog) result.getValue()).getResult() == 1) {
                MenuRegistry.menuItems[74].setDirty(true);
                onResult(new Selection(MenuRegistry.menuItems[74]));
            }
        }
    }

    /**
     * Loads the lyrics of the current track.
     * 
     * @see LyricScreen#loadLyrics(Track, boolean, boolean)
     */
    public void loadCurrent() {
        loadLyrics(AppCore.getInstance().getCurrentTrack(), false, false);
    }

    /**
     * Starts loading the lyrics of the given source unless they are already
     * loaded.
     * 
     * @param track
     *            {@link Track} that should be parsed and loaded
     * @param repair
     *            passed to the loader thread
     * @param manual
     *            passed to the loader thread
     */
    public void loadLyrics(Track track, boolean repair, boolean manual) {
        if (track != null) {
            synchronized (LyricScreen.lock) {
                // Same source is already loaded
                if (syncThread != null
                        && (track == syncThread.songInfo || track != null
                                && syncThread.songInfo != null
                                && track.tags[0] != null && track.tags[0]
                                .equals(syncThread.songInfo.tags[0]))) {
                    // Status 3 means the loader finished; its lyrics replace the current file
                    // after saving a changed offset of the old one.
                    if (syncThread.status == 3
                            && syncThread.lyricStore != this.lyrics) {
                        if (this.lyrics != null
                                && this.lyrics.isLoaded()
                                && (this.lyrics.getOffset() != this.lyrics
                                        .getDefaultOffset())) {
                            try {
                                this.lyrics.save();
                                Logger.log("time offset saved", true);
                            } catch (Exception ex) {
                            }
                        }
                        this.lyrics = syncThread.lyricStore;
                        this.state = 3;
                        startTicker();
                    }
                    // Lyrics were not found
                    else if (syncThread.status == -1) {
                        this.lyrics = null;
                        this.plainLyrics = null;
                        this.syncedLyrics = null;
                        this.rowWidths = null;
                        this.ticker = null;
                        this.state = -1;

                    }
                } else {
                    this.state = 0;
                    this.lyrics = null;
                    boolean needToKeepTicker = false;
                    if (syncThread != null) {
                        // The ticker is kept only when the old loader was between loading and
                        // finished.
                        needToKeepTicker = syncThread.status > 1
                                && syncThread.status < 3;
                        syncThread.interrupt();
                        syncThread = null;
                    }
                    syncThread = new LoadThread(track, needToKeepTicker,
                            manual);
                    syncThread.refreshRequested = repair;
                    syncThread.start();
                }
            }
        }
    }

    /**
     * Start ticker thread for time synced lyrics
     */
    private void startTicker() {
        // The ticker starts only in state 3, and any running ticker is stopped first so only one
        // drives the screen.
        if (state == 3) {
            // Stop it if currently running
            stopTicker();
            TickerThread newTicker = new TickerThread(this);
            newTicker.setPriority(Thread.MIN_PRIORITY);
            newTicker.start();
            ticker = newTicker;
        }
    }

    /**
     * Stop ticker thread
     */
    public void stopTicker() {
        synchronized (LyricScreen.lock) {
            if (ticker != null) {
                ticker.stopRequested = true;
                ticker = null;
                // State 4 returns to 3 once the ticker stops.
                if (state == 4) {
                    state = 3;
                }
            }
        }
    }

    final void setState(int state) {
        this.currentLine = this.previousLine = this.nextLine = -1;
        this.state = state;
    }

    /**
     * @return State of lyric screen processing and loading
     */
    public int getState() {
        return this.state;
    }
}
