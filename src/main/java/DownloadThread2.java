/**
 * The Class DownloadThread2.
 */
final class DownloadThread2 extends Thread {

    /**
     * Instantiates a new download thread.
     *
     * @param host the host
     */
    DownloadThread2(PlaylistScreen host) {
        this.host = host;
    }

    /**
     * The host.
     */
    private PlaylistScreen host;

    /**
     * Loads the recommendations. If the call fails, an error is displayed.
     */
    public final void run() {
        RecommendLoader loader = new RecommendLoader();
        // The call blocks this thread, not the UI, until the load returns.
        loader.load(true);

        ChoiceDialog dialog = PlaylistScreen.dialogOf(host);
        // The string is compared by reference, so only a dialog whose description is that same
        // string instance is updated; a dialog replaced or closed meanwhile is left alone.
        if (dialog != null && dialog.getDescription() == "DL") {
            dialog.setMode(0);
            RecommendLoader.current = RecommendLoader.readCached();
            if (PlaylistScreen.applyRecommendFor(host, RecommendLoader.current)) {
                ((CoverScreen) host.getParent()).hidePopup(PlaylistScreen
                        .dialogOf(host), Settings.animate);
            } else {
                // The failure dialog takes the place of the hidden popup.
                PlaylistScreen.showDialogFor(host, null, StringTable.strings[113],
                        new String[] { StringTable.strings[258] }, 2);
            }
        }
    }
}
