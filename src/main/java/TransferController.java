/**
 * Runs one DownloadTask through start, retry, stop, cancel and discard, using a static flag shared
 * by all controllers. Status 1 is given only when the flag is clear, and giving it sets the flag;
 * otherwise start and retry set status 0, and retry does nothing for a status-1 task. Stopping the
 * status-1 task sets -1, clears the flag, interrupts its worker and has DownloadQueue start the
 * next; other tasks become -1 unless at -2. cancel dequeues and may delete the file on a helper
 * thread, discard drops the completed entry, and clearActive ignores its argument.
 */
public final class TransferController {
	private DownloadTask engine;
	private static boolean active = false;

	TransferController(DownloadTask engine) {
		this.engine = engine;
	}

	public final void start() {
		if(!active) {
			active = true;
			this.engine.setStatus((byte)1);
		} else if(this.engine.getStatus() != 1) {
			this.engine.setStatus((byte)0);
		}

		this.engine.startTransfer();
	}

	public final void retry() {
		if(this.engine.getStatus() != 1) {
			if(!active) {
				active = true;
				this.engine.setStatus((byte)1);
			} else {
				this.engine.setStatus((byte)0);
			}

			this.engine.startTransfer();
		}
	}


	public final void stop() {
		if(this.engine.getStatus() == 1) {
			this.engine.setStatus((byte)-1);
			active = false;

			try {
				if(this.engine.worker != null && this.engine.worker.isAlive()) {
					this.engine.worker.interrupt();
				}
			} catch (Exception ignored) {
			}

			DownloadQueue.startNext();
		} else if(this.engine.getStatus() != -2) {
			this.engine.setStatus((byte)-1);
		}

	}


	public final void cancel(boolean deleteFile) {
		if(this.engine.getStatus() == 1) {
			this.engine.setStatus((byte)-1);
			active = false;
			DownloadQueue.getInstance();
			DownloadQueue.remove(this.engine);
			DownloadQueue.startNext();
			if(deleteFile) {
				(new StopAndDeleteThread(this)).start();
			} else if(this.engine.worker != null && this.engine.worker.isAlive()) {
				this.engine.worker.interrupt();
			}
		} else {
			// A task in state 2 moves to the completed list and leaves the queue, and its file is
			// never deleted here. Its end already freed the shared flag, which another task may now
			// hold, so the flag is left alone.
			if(this.engine.getStatus() == 2) {
				DownloadQueue.getInstance();
				DownloadQueue.addCompleted(this.engine);
				DownloadQueue.getInstance();
				DownloadQueue.remove(this.engine);
				return;
			}

			DownloadQueue.getInstance();
			DownloadQueue.remove(this.engine);
			if(deleteFile) {
				(new DeleteFileThread(this)).start();
			}
		}

	}

	public final void discard(boolean deleteFile) {
		DownloadQueue.getInstance();
		DownloadQueue.removeCompleted(this.engine);
		if(deleteFile) {
			(new DeleteTempThread(this)).start();
		}

	}

	synchronized static void clearActive(boolean flag) {
		active = false;
	}

	static boolean isActive() {
		return active;
	}

	static DownloadTask engineOf(TransferController controller) {
		return controller.engine;
	}

}
