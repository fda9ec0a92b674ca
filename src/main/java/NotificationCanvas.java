/*
 * Shows a full-screen black canvas with a white message and hint. While a key or touch is active,
 * both are replaced by a standard prompt. isFinished turns true once the user leaves: after any
 * press, when the cancel key repeats, or when tick sees a touch held over two seconds. tick must
 * be called regularly: it counts down the value each press sets, and at zero it clears the message
 * and the key state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NotificationCanvas extends Canvas {
	private String message;
	private String hint;
	private boolean finished = false;

	private int countdown = 0;
	private int cancelKey = Canvas.KEY_POUND;
	private boolean armed = false;
	private long pressTime = 0L;

	private boolean keyDown = false;

	public NotificationCanvas() {
		setFullScreenMode(true);

		// A nonzero keyCodes[8] replaces the pound key; only its low 8 bits are kept, and paint
		// draws them as a character.
		if (Settings.keyCodes[8] != 0) {
			cancelKey = Settings.keyCodes[8] & 255;
		}
	}

	public final void keyRepeated(int keyCode) {
		if ((armed) && (keyCode == cancelKey)) {
			finished = true;
		}
	}

	public final void keyPressed(int keyCode) {
		keyDown = true;
		armed = true;
		countdown = 50;
		repaint();
	}

	public final void tick() {
		if (countdown > 0) {
			countdown -= 1;
		} else {
			keyDown = false;
			message = null;
		}

		// pressTime is set on a touch press and reset to -1 on release.
		if ((pressTime > 0L) && (System.currentTimeMillis() - pressTime > 2000L)) {
			finished = true;
		}
	}

	public final void keyReleased(int keyCode) {
		keyDown = false;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String val) {
		message = val;
	}

	public final void setHint(String val) {
		hint = val;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void paint(Graphics g) {
		GraphicsWrapper wrapper;
		(wrapper = new GraphicsWrapper(g)).setColor(0);

		int w = getWidth();
		int h = getHeight();

		wrapper.fillRect(0, 0, w, h);

		Font2 f = Font2.getFont(0, Font2.DEFAULT_STYLE, Font2.TITLE_SIZE);
		wrapper.setFont(f);
		wrapper.setColor(16777215);

		String status;
		if ((!keyDown) && (message != null)) {
			status = message;
		} else {
			status = StringTable.strings[150];
		}

		// Two font lines tall; h - textHeight >> 1 parses as (h - textHeight) >> 1, so h=320 with
		// a 20-pixel font gives y=140 and the hint at 180.
		int textHeight = f.getHeight() << 1;
		int x = w >> 1;
		int y = h - textHeight >> 1;

		wrapper.drawString(status, x, y, GraphicsWrapper.TOP | GraphicsWrapper.HCENTER);

		y += textHeight;

		if ((!keyDown) && (hint != null))
			status = hint;
		else {
			// Touch screens get a prompt without a key name; other devices name the cancel key.
			if (hasPointerEvents())
				status = new StringBuffer().append(StringTable.strings[148]).append(StringTable.strings[276]).append(StringTable.strings[151]).toString();
			else {
				status = new StringBuffer().append(StringTable.strings[148]).append(' ').append((char) cancelKey).append(' ').append(StringTable.strings[151]).toString();
			}

		}

		wrapper.setFont(Font2.getFont(0, Font2.DEFAULT_STYLE, Font2.SIZE_MEDIUM));
		wrapper.drawString(status, x, y, GraphicsWrapper.TOP | GraphicsWrapper.HCENTER);
	}

	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		pressTime = System.currentTimeMillis();

		keyDown = true;
		armed = true;
		// A touch keeps the prompt for 2000 ticks; release cuts this to 50.
		countdown = 2000;
		repaint();
	}

	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		// A drag keeps the time of its press, so a touch dragged past two seconds finishes too.
		if (pressTime <= 0L) {
			pressTime = System.currentTimeMillis();
		}
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		pressTime = -1L;
		countdown = 50;
	}
}
