/**
 * Loads each URL into the owner's playlist on a background thread, stopping after the load during
 * which the owner reports cancellation. Outside quiet mode the playlist index is rebuilt before
 * and after. Afterwards the playlist is marked dirty, Settings takes the playlist size with index
 * 0, loading finishes, and the message dialog is removed.
 */
final class BatchLoadThread extends Thread {
	private AppCore owner;
	private final boolean quiet;
	private final String[] urls;

	BatchLoadThread(AppCore owner, boolean quiet, String[] urls) {
		this.owner = owner;
		this.quiet = quiet;
		this.urls = urls;
	}

	public final void run() {
		if(!this.quiet) {
			AppCore.getPlaylist(this.owner).rebuildIndex();
		}

		for(int i = 0; i < this.urls.length; ++i) {
			AppCore.loadPlaylist(this.owner, this.urls[i], this.quiet);
			if(AppCore.isCancelled(this.owner)) {
				break;
			}
		}

		AppCore.getPlaylist(this.owner).setDirty(true);
		if(!this.quiet) {
			AppCore.getPlaylist(this.owner).rebuildIndex();
		}

		AppCore.getMessageDialog(this.owner).setText(StringTable.strings[110]);
		AppCore.getMessageDialog(this.owner).setMode(1);
		Settings.itemCount = AppCore.getPlaylist(this.owner).size();
		Settings.itemIndex = 0;
		AppCore.finishLoading(this.owner);
		AppCore.getMessageDialog(this.owner).remove();
	}
}
