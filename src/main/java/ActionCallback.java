/**
 * Listener of the download tasks: errors, stops and status changes (1 progress, 5 completed).
 */
public interface ActionCallback {
    void taskError(int reason, DownloadTask task);

    void onTaskStopped(DownloadTask task);

    /**
     * Called with the task's new status code; 1 is progress and 5 completed.
     */
    void onTaskStatusChanged(int code, DownloadTask task);
}
