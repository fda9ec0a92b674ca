/*
 * Shows a full-screen block of wrapped text that scrolls upward, and hands control back to
 * Display2 when the text ends or the user interrupts. The constructor builds and wraps the text to
 * the screen width, then starts a thread that runs run. Every 100 ms, run advances pixelOffset
 * and, after each line height, scrollIndex, then requests a repaint. paint reads those two fields
 * to place the lines. stopScrolling can be reached from the animation thread or from key and
 * pointer input, and it clears running so the loop exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CreditsCanvas extends Canvas implements Runnable {

	/**
	 * One entry per wrapped screen row; it is set once in the constructor and only read
	 * afterwards.
	 */
	private String[] lines;

	/** The font used to draw the text. */
	private Font2 font = Font2.getFont(0, Font2.DEFAULT_STYLE, Font2.DEFAULT_SIZE);

	/** Amount of spacing between lines in pixels. */
	private int lineSpacing = 5;

	/**
	 * The index of the line drawn at y = 0; it starts negative so the text begins partway down the
	 * screen.
	 */
	private int scrollIndex;

	/** Pixels of the current line already scrolled off the top. */
	private int pixelOffset = 0;

	/**
	 * Volatile because input callbacks write it while the animation thread reads it in its loop
	 * condition.
	 */
	private volatile boolean running = true;

	public CreditsCanvas() {
		setFullScreenMode(true);

		// encodedData is declared below, but field initializers run before this constructor body,
		// so it is already filled here; the pieces are joined with '\n' and wrapped to the canvas
		// width.
		lines = TextUtils.wrapText(new StringBuffer().
				append(TextUtils.intsToString(TTPod.activeLangKeys)).
				append('\n').
				append(StringTable.strings[207]).
				append('\n').
				append(TextUtils.removeLastDot(TextUtils.intsToString(TTPod.versionMajor))).
				append(".").
				append(TextUtils.intsToString(TTPod.versionMinor)).
				append('\n').
				append(TextUtils.intsToString(new int[] {
					-11, -63, -64, -65, -66, -67, -68, -69, -70, -71, -72,
					-73, -74, -75, -76, -77, -78, -79, -80, -81, -82, -83,
					-33, -29280, -26437, -36155, -29513, -68, -25519, -21547,
					-20012, -21030, -20841, -21552, -76, -46, -98, -99, -100,
					-101, -102, -103, -104, -105, -106, -107, -108, -109, -110,
					-111, -112, -113, -114, -115, -116, -117, -118, -68 })).
				append(TextUtils.intsToString(encodedData)).
				append('\n').
				append(TextUtils.intsToString(new int[] {
					-120, -121, -122, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122 })).
				append('\n').
				append(TextUtils.intsToString(new int[] {
					-120, -99, -115, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122 })).
				toString(), font, getWidth());
        // Division happens before the shift: height 320, spacing 5 and font height 20 give (325 /
        // 20) >> 1 = 8, so scrollIndex is -8 and the first real line is drawn 8 line heights down.
        scrollIndex = -((getHeight() + lineSpacing) / font.getHeight() >> 1);

		new Thread(this).start();
	}

	protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        GraphicsWrapper gc = new GraphicsWrapper(g);

        gc.setColor(0x000000);
        gc.fillRect(0, 0, w, h);

        gc.setColor(0xFFFFFF);
        gc.setFont(font);

		// The x pos of each line.
		int x = w >> 1;

		// The y pos of each line.
		int y = 0;
		int lineHeight = font.getHeight() + lineSpacing;

		// Negative indexes draw nothing but still advance y, which leaves blank space above the
		// first line.
		for (int i = scrollIndex; i < lines.length; i++) {
			if (i >= 0 && i < lines.length) {
				gc.drawString(lines[i], x, y - pixelOffset, GraphicsWrapper.ANCHOR_TOP | GraphicsWrapper.ANCHOR_CENTER);
			}

			// The check comes after drawing, so one line past the bottom edge is drawn before
			// paint returns.
			if (y > getHeight()) {
				return;
			}

			y += lineHeight;
		}
	}

	/**
	 * Stops the scroll animation when the user releases key -7, -8 or -11.
	 */
	protected final void keyReleased(int keyCode) {
		if (keyCode == -7   ||
		    keyCode == -8    ||
			keyCode == -11)
		{
			stopScrolling();
		}
	}

	/**
	 * Any touch stops scrolling the same way the listed keys do.
	 */
	protected final void pointerPressed(int x, int y) {
		// when a pointer is pressed, it's the same as if key -7 was released
		keyReleased(-7);
	}

	private void stopScrolling() {
		running = false;
		Display2.getInstance().ensureDisplayCurrent();
	}

	/**
	 * Thread for the scrolling animation.
	 */
	public final void run() {
		int lineHeight = font.getHeight() + lineSpacing;

		while (running) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {}

			// The text moves up one pixel per 100 ms tick.
			pixelOffset++;

			// The counter resets only once it exceeds lineHeight, so each line takes lineHeight +
			// 1 ticks; with lineHeight 25, that is 26 ticks, or about 2.6 s.
			if (pixelOffset > lineHeight) {
				pixelOffset = 0;
				scrollIndex++;
			}

			// Scrolling ends on its own once the top index has passed the last line.
			if (scrollIndex >= lines.length) {
				stopScrolling();
				return;
			}

			repaint();
		}
	}

	/** Encoded text appended to the credits. */
	private int[] encodedData = new int[] {
		-22826, -22532, -65309, -26372, -25514, -36823, -31077, -30348, -22329, -26051, -21, -23445,
		-28178, -65320, -36843, -36291, -22816, -22843, -29, -88, -122, -119, -139, -128, -65331, -25697, -28405,
		-40509, -25519, -40, -23598, -21009, -65339, -22859, -22860, -37360, -30377, -23605, -33433, -39804, -51,
		-118, -148, -165, -156, -156, -150, -151, -166, -155, -65357, -39170, -38685, -26134, -38514, -66, -127,
		-132, -126, -65366, -22970, -36878, -21215, -27897, -75, -143, -179, -9382, -65375, -24254, -31190, -30412,
		-147, -139, -161, -141, -87, -21885, -28631, -65386, -33885, -20060, -23650, -33905, -33758
	};
}
