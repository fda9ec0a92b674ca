/**
 * The Class ActionThread.
 */
final class ActionThread extends Thread {

    /**
     * The host.
     */
    private PlaylistScreen host;

    /**
     * The mode.
     */
    private final int mode;

    /**
     * Instantiates a new action thread.
     *
     * @param host the host
     * @param mode the mode
     */
    ActionThread(PlaylistScreen host, final int mode) {
        this.host = host;
        this.mode = mode;
    }

    /**
     * Deletes the lyrics (mode 0) or the files (mode 1) of the selected tracks,
     * then hides the dialog.
     */
    public final void run() {
        // Any other mode does neither, but the popup is still hidden.
        if (mode == 0) {
            PlaylistScreen.deleteTrackLyrics(host);
        } else if (mode == 1) {
            PlaylistScreen.deleteTrackFiles(host);
        }
        ((CoverScreen)host.getParent()).hidePopup(
         PlaylistScreen.dialogOf(host), Settings.animate);
    }
}
