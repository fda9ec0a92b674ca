import java.util.Vector;

/**
 * The Class SearchThread.
 */
final class SearchThread extends Thread {

    /**
     * The host.
     */
    private PlaylistScreen host;

    /**
     * The query.
     */
    private final String query;

    /**
     * The results.
     */
    private Vector results;

    /**
     * Instantiates a new search thread.
     *
     * @param host  the host
     * @param query the query
     */
    SearchThread(PlaylistScreen host, final String query) {
        this.host = host;
        this.query = query;
        results = null;
    }

    /**
     * Runs the query and fills the list with the results; shows an error
     * dialog when the connection failed.
     */
    public final void run() {
        // The load thread is stored on the host so other code can reach it while the query runs;
        // it is cleared at the end.
        PlaylistScreen.setLoadThread(host, new LoadThread2(host));
        try {
            Logger.log(query, false);
            results = PlaylistScreen.loadThreadOf(host).load(query, 1);
            // State 2 is success; -1 is a failure reported by the loader; any other value is
            // forced to -1 here.
            if (LoadThread2.state == 2) {
                PlaylistScreen.showPages(host, results,  PlaylistScreen.isRunning(host));
                host.setSelectedIndex(1);
                host.remove();
            } else if (LoadThread2.state == -1) {
                // The connection dialog is shown only when the failed flag is unset, so a failure
                // already flagged shows no second dialog.
                if (!PlaylistScreen.loadThreadOf(host).cancelled) {
                    PlaylistScreen.showDialogFor(host, "SEARCHFAILED",
                            "Connection failed",
                            new String[] { "No network connection, please try again..." },
                            3);
                }
                results = null;
            } else {
                results = null;
                LoadThread2.state = -1;
            }
        } catch (Exception e) {
            // An exception is only logged; the restore steps below still run.
            e.printStackTrace();
        }

        // The downloader and player are restored on every path, whatever the query result.
        AppCore.getInstance().getLoadingIndicator().setEnabled(false);
        AppCore.getInstance().getLoadingIndicator().remove();

        host.attachList(MenuRegistry.getMenu("DOWNLOAD"));

        PlaylistScreen.detachListFor(host, PlaylistScreen.itemListOf(host));
        AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
        PlaylistScreen.clearLoading(host, false);
        AppCore.getInstance().getScreenManager().remove();
        PlaylistScreen.resetRunning(host, true);
        PlaylistScreen.setLoadThread(host, (LoadThread2) null);
    }
}
