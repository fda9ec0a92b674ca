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
     * Downloads (mode 0) or deletes (mode 1) the selected tracks, then hides
     * the dialog.
     */
    public final void run() {
        // Any other mode does neither, but the popup is still hidden.
        if (mode == 0) {
            PlaylistScreen.downloadSelectedTracks(host);
        } else if (mode == 1) {
            PlaylistScreen.deleteSelectedTracks(host);
        }
        ((RootScreen)((UiComponent) host).getParent()).hidePopup(
         PlaylistScreen.getDialog(host), Settings.r);
    }
}
