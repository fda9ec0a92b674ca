/**
 * Writes the finished list through ListStorage on a separate thread.
 */
final class SaveFinishedThread extends Thread {
	public final void run() {
        ListStorage.saveFinishedList();
    }
}
