/*
 * Handles a KeyItem's OK command: if the item is enabled and the command is its own, the value is
 * cleared to 0, and only when that changed it is the item repainted and its listeners notified.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ItemCommandHandler implements ItemCommandListener
{
	private KeyItem owner;
	ItemCommandHandler(final KeyItem item) {
		this.owner = item;
	}
	
	public final void commandAction(final Command c, final Item item) {
		if (KeyItem.isEnabled(this.owner) && c == KeyItem.getCommand(this.owner) && KeyItem.resetValue(this.owner, 0)) {
			KeyItem.repaintItem(this.owner);
			this.owner.notifyStateChanged();
		}
	}
}
