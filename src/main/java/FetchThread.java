/**
 * The Class FetchThread.
 */
final class FetchThread extends Thread {

    /**
     * The host.
     */
    private PlaylistScreen host;

    /**
     * Instantiates a new fetch thread.
     *
     * @param host the host
     */
    FetchThread(PlaylistScreen host) {
        this.host = host;
    }

    /**
     * Reads the cached recommendations and applies them to the host. If none
     * could be read, an error is shown in the dialog.
     */
    public final void run() {
        RecommendLoader.current = RecommendLoader.readCached();
        // The error is shown only when nothing is cached and the status is not 2; with status 2 a
        // null result is still passed to applyRecommend.
        if (RecommendLoader.current == null &&
                RecommendLoader.status != 2) {
            // On error the dialog stays open in mode 3 with a message instead of being hidden.
            PlaylistScreen.dialogOf(host).setMode(3);
            PlaylistScreen.dialogOf(host).setMessage(
                    StringTable.strings[259]);
            return;
        }

        PlaylistScreen.applyRecommendFor(host, RecommendLoader.current);

        ((CoverScreen) host.getParent())
            .hidePopup(PlaylistScreen.dialogOf(host), Settings.animate);
        PlaylistScreen.clearDialog(host, null);
    }
}
