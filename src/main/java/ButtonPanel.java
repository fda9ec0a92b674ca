/**
 * Panel that holds at most one button through its popup link and draws nothing itself.
 */
public final class ButtonPanel extends UiComponent {
	private boolean closable = false;

	private boolean visible = true;

	public ButtonPanel(String text) {
		this.initialize((String) null, text, (ActionItem) null);
	}

	public ButtonPanel(String description, String text, ActionItem button) {
		this.initialize(description, text, button);
	}

	private void initialize(String description, String text, ActionItem button) {
		this.setDescription(description);
		this.setText(text);
		this.addButton(button);
	}

	public final void addButton(ActionItem button) {
		// A button already owned by another parent is ignored, so a panel never takes it over;
		// added buttons start disabled.
		if(button != null && button.getParent() == null) {
			button.setParent(this);
			this.setPopup(button);
			button.onShow();
			button.setEnabled(false);
		}

	}

	/**
	 * Replaces the submenu; null only detaches the current one.
	 */
	public final void setSubmenu(ActionItem button) {
		if(this.getButton() != null) {
			this.getButton().setParent((UiComponent)null);
			this.setPopup((UiComponent)null);
		}

		this.addButton(button);
	}

	public final ActionItem getButton() {
		return (ActionItem) this.getPopup();
	}

	public final ActionItem getSubmenu() {
		return this.getButton();
	}

	public final String getLabel() {
		return this.getText();
	}

	public final boolean getClosable() {
		return this.closable;
	}

	public final void setClosable(boolean closable) {
		this.closable = closable;
	}

	public final boolean getVisible() {
		return this.visible;
	}

	protected final void paint(GraphicsWrapper graphics) {
		// nothing is drawn by the panel itself
	}
}
