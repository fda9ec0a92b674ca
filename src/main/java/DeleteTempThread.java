/*
 * Deletes, on its own thread, the controller's task file if it exists. Errors from opening or
 * deleting are swallowed, and the connection is closed in finally.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DeleteTempThread extends Thread {
	private TransferController controller;

	DeleteTempThread(TransferController controller) {
		this.controller = controller;
	}

	public final void run() {
		FileConnection connection = null;

		try {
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
