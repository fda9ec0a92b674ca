/**
 * List row for a DownloadTask, labelled with its file name. It derives a percentage and size
 * strings from the task's downloaded and total byte counts, and passes clicks to the task's
 * controller.
 */
public final class DownloadRow extends ListItem2
{
	private DownloadTask item;
	
	private ItemList category;
	
	public DownloadRow(final DownloadTask item) {
		setText(item.getFileName());
		this.item = item;
	}
	
	public final ItemList getCategory() {
		return this.category;
	}
	
	public final void setCategory(final ItemList category) {
		this.category = category;
	}
	
	public final DownloadTask getItem() {
		return this.item;
	}
	
	public final long getPercent() {
		// A size of zero or less gives 0 instead of dividing by zero; 300 of 1200 bytes gives 25.
		if (this.item.getSize() > 0L) {
			return this.item.getDownloaded() * 100L / this.item.getSize();
		}
		return 0L;
	}
	
	public final String getTotalSizeText() {
		String sizeText;
		long byteCount;
		// Above 1024 KB the text is whole megabytes plus one digit, remainder / 105472 (0 to 9),
		// so 1572864 bytes gives "1.4M". Otherwise it is kilobytes with remainder * 11 / 1024, so
		// 1536 bytes gives "1.5K" and exactly 1048576 bytes gives "1024.0K".
		if ((byteCount = this.item.getSize()) / 1024L > 1024L) {
			sizeText = new StringBuffer().append(byteCount / 1048576L).append(".").append(byteCount % 1048576L / 105472L).append("M").toString();
		}
		else {
			sizeText = new StringBuffer().append(byteCount / 1024L).append(".").append(byteCount % 1024L * 11L / 1024L).append("K").toString();
		}
		return sizeText;
	}
	
	public final String getDoneSizeText() {
		String sizeText;
		long byteCount;
		// Same formatting as getTotalSizeText, applied to the downloaded byte count.
		if ((byteCount = this.item.getDownloaded()) / 1024L > 1024L) {
			sizeText = new StringBuffer().append(byteCount / 1048576L).append(".").append(byteCount % 1048576L / 105472L).append("M").toString();
		}
		else {
			sizeText = new StringBuffer().append(byteCount / 1024L).append(".").append(byteCount % 1024L * 11L / 1024L).append("K").toString();
		}
		return sizeText;
	}
	
	public final void handleClick() {
		byte state;
		// Status 0 or 1 stops the task, -1 or -2 asks it to retry, and any other status is left
		// alone.
		if ((state = this.item.getStatus()) == 1 || state == 0) {
			this.item.getController().stop();
		}
		else if (state == -1 || state == -2) {
			this.item.getController().retry();
		}
	}
	
	public final void onCancel() {
		this.item.getController().retry();
	}
}
