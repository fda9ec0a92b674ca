/**
 * Downloads the URL to a temporary file under the root data folder, keeping the source extension.
 * When download returns a positive value, the file is opened through the owner. A temporary
 * FileUtil sits on the owner for the whole run and is cleared afterwards. If opening fails, the
 * error is logged; with more than one playlist entry, the next track then plays with play mode
 * forced to 0, restored afterwards. Finally, the message dialog popup is hidden when a screen
 * exists.
 */
final class DownloadThread4 extends Thread {
	private AppCore owner;
	private final String url;

	DownloadThread4(AppCore owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	public final void run() {
		AppCore.setTempFileUtil(this.owner, new FileUtil());
		// In the URL's path, without its query, a dot after
		// the last slash marks an extension, so "a/b.mp3?p=1" gives ".mp3" and "a.b/c" gives none.
		String path = this.url.indexOf('?') < 0 ? this.url : this.url.substring(0, this.url.indexOf('?'));
		int dotIndex = path.lastIndexOf('.');
		int slashIndex = path.lastIndexOf('/');
		String tempPath = (new StringBuffer(String.valueOf(Settings.rootPath))).append("data/").append("_MEDIA_TEMP_OUTPUT").toString();
		// keep the extension of the source file
		if(dotIndex > slashIndex) {
			tempPath = (new StringBuffer(String.valueOf(tempPath))).append(path.substring(dotIndex)).toString();
		}

		if(this.owner.download(this.url, tempPath, true) > 0) {
			try {
				AppCore.openFile(this.owner, tempPath);
			} catch (Exception e) {
				Logger.log((new StringBuffer("OPEN ERROR:")).append(e.getMessage()).toString(), false);
				if(AppCore.getCurrentTrack(this.owner) != null) {
					System.out.println((new StringBuffer("URL: ")).append(AppCore.getCurrentTrack(this.owner).tags[0]).toString());
				}

				if(AppCore.getPlaylist(this.owner) != null && AppCore.getPlaylist(this.owner).size() > 1) {
					int savedRepeatMode = Settings.playMode;
					Settings.playMode = 0;
					this.owner.playNext(true);
					Settings.playMode = savedRepeatMode;
				}
			}
		}

		AppCore.setTempFileUtil(this.owner, null);
		if(AppCore.getScreen(this.owner) != null) {
			AppCore.getScreen(this.owner).hidePopup(AppCore.getMessageDialog(this.owner), Settings.animate);
		}

	}
}
