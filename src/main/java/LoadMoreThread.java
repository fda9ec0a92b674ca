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
        int pages = PlaylistScreen.getCurrentPage(host).size() / 15 + 1;
        if (pages < 2) {
            pages = 2;
        }
        // Load next page
        String query = TextUtil.urlEncode(PlaylistScreen.getSourceTagOf(host) + pages);
        PlaylistScreen.setLoadThread(host, new LoadThread2());
        try {
            Vector page = PlaylistScreen.getLoadThread(host).load(query, 1);
            if (!PlaylistScreen.getLoadThread(host).failed && LoadThread2.state == 2) {
                if (page != null && page.size() > 0) {
                    // Append the items to the TrackPage
                    TrackPage trackPage = (TrackPage) page.elementAt(0);
                    Enumeration tracks = trackPage.getTracks().elements();
                    while (tracks.hasMoreElements()) {
                        PlaylistScreen.getCurrentPage(host).add((MediaItem) tracks.nextElement());
                    }
                }
                // The list rows are added only while the host is marked running; otherwise only
                // the page data grows.
                if (PlaylistScreen.isRunning(host)) {
                    // Add the items to the list
                    PlaylistScreen.appendPageItems(host, PlaylistScreen.getCurrentPage(host), PlaylistScreen.getCurrentIndex(host) + 1);
                }
            } else if (LoadThread2.state == -1) {
                if (!PlaylistScreen.getLoadThread(host).failed) {
                    PlaylistScreen.showDialogSimple(host, "SEARCHFAILED",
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
            AppCore.getInstance().getDownloader().setBusy(false);
            AppCore.getInstance().getDownloader().start();
            // This ends with the "OPEN" menu, where SearchThread sets "DOWNLOAD".
            host.setMenu(MenuRegistry.getMenu("OPEN"));
            PlaylistScreen.setPageList(host, PlaylistScreen.getScreenList(host));
            AppCore.getInstance().getPlayer().attach(AppCore.getInstance());
            PlaylistScreen.clearLoading(host, false);
            AppCore.getInstance().getPlayer().remove();
            PlaylistScreen.setRunning(host, true);
            PlaylistScreen.setLoadThread(host, (LoadThread2) null);
        }
    }
}
