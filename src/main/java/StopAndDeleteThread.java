/*
 * Interrupts the controller's live worker thread and waits for it with join, then deletes the task
 * file if it exists. If waiting is interrupted, the exception skips the delete. All errors are
 * swallowed, and the connection is closed in finally.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class StopAndDeleteThread extends Thread {
	private TransferController controller;

	StopAndDeleteThread(TransferController controller) {
		this.controller = controller;
	}

	public final void run() {
		FileConnection connection = null;

		try {
			// wait for the running transfer to end before deleting its file
			if(TransferController.engineOf(this.controller).worker != null && TransferController.engineOf(this.controller).worker.isAlive()) {
				TransferController.engineOf(this.controller).worker.interrupt();
				TransferController.engineOf(this.controller).worker.join();
			}

			// The path is the folder string followed directly by the file name, with no separator
			// added.
			if((connection = (FileConnection) Connector.open(TransferController.engineOf(this.controller).getFolder() + TransferController.engineOf(this.controller).getFileName())).exists()) {
				connection.delete();
			}
		} catch (Exception e) {
		} finally {
			if(connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}

		}
	}
}
