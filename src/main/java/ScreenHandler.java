/**
 * Screen callbacks for confirm, cancel, and getting or setting the selected SpriteData.
 */
public interface ScreenHandler {
	public void confirm();

	public void cancel();

	public SpriteData getSelection();

	public void setSelection(final SpriteData selection);
}
