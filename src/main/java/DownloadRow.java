public final class DownloadRow extends ListItem
{
	private DownloadTask item;
	
	public DownloadRow(final DownloadTask item) {
		setLabel(item.getFileName());
		this.item = item;
	}
	
	public final DownloadTask getItem() {
		return this.item;
	}
	
	public final long getPercent() {
		if (this.item.getTotalSize() > 0L) {
			return this.item.getReceivedSize() * 100L / this.item.getTotalSize();
		}
		return 0L;
	}
	
	public final String getTotalSizeText() {
		String szTmp;
		long iSize;
		if ((iSize = this.item.getTotalSize()) / 1024L > 1024L) {
			szTmp = new StringBuffer().append(iSize / 1048576L).append(".").append(iSize % 1048576L / 105472L).append("M").toString();
		}
		else {
			szTmp = new StringBuffer().append(iSize / 1024L).append(".").append(iSize % 1024L * 11L / 1024L).append("K").toString();
		}
		return szTmp;
	}
	
	public final String getDoneSizeText() {
		String szTmp;
		long iSize;
		if ((iSize = this.item.getReceivedSize()) / 1024L > 1024L) {
			szTmp = new StringBuffer().append(iSize / 1048576L).append(".").append(iSize % 1048576L / 105472L).append("M").toString();
		}
		else {
			szTmp = new StringBuffer().append(iSize / 1024L).append(".").append(iSize % 1024L * 11L / 1024L).append("K").toString();
		}
		return szTmp;
	}
	
	public final void handleClick() {
		byte state;
		if ((state = this.item.getState()) == 1 || state == 0) {
			this.item.getController().pause();
		}
		else if (state == -1 || state == -2) {
			this.item.getController().resume();
		}
	}
	
	public final void onCancel() {
		this.item.getController().cancel();
	}
}
