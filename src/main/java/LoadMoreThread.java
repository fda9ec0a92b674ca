import java.util.Enumeration;
import java.util.Vector;

/**
 * The Class LoadMoreThread.
 */
final class LoadMoreThread extends Thread {

    /**
     * The host.
     */
    private PlaylistScreen host;

    /**
     * Instantiates a new load more thread.
     *
     * @param host the host
     */
    LoadMoreThread(PlaylistScreen host) {
        this.host = host;
    }

    /**
     * Loads the next page of results and appends its tracks to the current page.
     */
    public final void run() {
        // Current page count
        int pages = PlaylistScreen.currentPageOf(host).size() / 15 + 1;
        if (pages < 2) {
            pages = 2;
        }
        // Load next page
        String query = TextUtils.urlEncode(PlaylistScreen.sourceTagOf(host) + pages);
        PlaylistScreen.setLoadThread(host, new LoadThread2(host));
        try {
            Vector page = PlaylistScreen.loadThreadOf(host).load(query, 1);
            if (!PlaylistScreen.loadThreadOf(host).cancelled && LoadThread2.state == 2) {
                if (page != null && page.size() > 0) {
                    // Append the items to the Page
                    Page trackPage = (Page) page.elementAt(0);
                    Enumeration tracks = trackPage.getTracks().elements();
                    while (tracks.hasMoreElements()) {
                        PlaylistScreen.currentPageOf(host).add((MediaItem) tracks.nextElement());
                    }
                }
                // The list rows are added only while the host is marked running; otherwise only
                // the page data grows.
                if (PlaylistScreen.isRunning(host)) {
                    // Add the items to the list
                    PlaylistScreen.showNextPageFor(host, PlaylistScreen.currentPageOf(host), PlaylistScreen.currentIndexOf(host) + 1);
                }
            } else if (LoadThread2.state == -1) {
                if (!PlaylistScreen.loadThreadOf(host).cancelled) {
                    PlaylistScreen.showDialogFor(host, "SEARCHFAILED",
                        "Connection failed",
                        new String[] { "No network connection, please " +
                                "search again..." },
                        3);
                }
            } else {
              LoadThread2.state = -1;
            }
        } catch (Exception e) {
            // Returning here still runs the finally block, so the downloader, menu and player are
            // restored even on an exception.
            return;
        } finally {
            AppCore.getInstance().getLoadingIndicator().setEnabled(false);
            AppCore.getInstance().getLoadingIndicator().remove();
            // This ends with the "OPEN" menu, where SearchThread sets "DOWNLOAD".
            host.attachList(MenuRegistry.getMenu("OPEN"));
            PlaylistScreen.detachListFor(host, PlaylistScreen.itemListOf(host));
            AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
            PlaylistScreen.clearLoading(host, false);
            AppCore.getInstance().getScreenManager().remove();
            PlaylistScreen.resetRunning(host, true);
            PlaylistScreen.setLoadThread(host, (LoadThread2) null);
        }
    }
}
