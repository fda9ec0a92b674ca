/**
 * Sends the fee SMS of a paid download. Parts of the fee text: 0 reminder, 1 number, 2 message
 * body, 3 price. Only a sent message records the purchase and queues the download.
 */
final class SmsSender extends Thread {
    private static boolean sending = false;
    private final String[] feeParts;
    private final DownloadTask task;

    SmsSender(String[] feeParts, DownloadTask task) {
        this.feeParts = feeParts;
        this.task = task;
    }

    static boolean isSending() {
        return sending;
    }

    final DownloadTask getTask() {
        return task;
    }

    public final void run() {
        // One flag serves all senders; the finally clears it even when sending or queueing throws.
        sending = true;
        try {
            if (SmsForm.sendSms(TextUtils.unquote(feeParts[1]), TextUtils.unquote(feeParts[2]))) {
                // The purchase is recorded before queueing, and startSync runs only when enqueue
                // returns true.
                BillingCanvas.getInstance().addItem(task);
                if (DownloadQueue.enqueue(task)) {
                    DownloadListScreen.startSync(true, false, false);
                }
                AppCore.getInstance().showMessage("Task has been successfully added");
            } else {
                AppCore.getInstance().showMessage("SMS sending failed, the task was not added");
            }
        } finally {
            sending = false;
        }
    }
}
