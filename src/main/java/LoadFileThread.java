/**
 * The Class LoadFileThread.
 */
final class LoadFileThread extends Thread {

    /**
     * The host.
     */
    private PlaylistScreen host;

    /**
     * Instantiates a new load file thread.
     *
     * @param host the host
     */
    LoadFileThread(PlaylistScreen host) {
        this.host = host;
    }

    /**
     * Loads the file at the host's url and sets the url to its folder.
     */
    public final void run() {
        FileUtil fileUtil = new FileUtil();
        // The popup is hidden only when the load succeeds; a failed load leaves it up.
        if (fileUtil.load(PlaylistScreen.currentUrlOf(host), PlaylistScreen.dialogOf(host))) {
            ((CoverScreen) host.getParent())
                .hidePopup(PlaylistScreen.dialogOf(host), false);
            PlaylistScreen.clearDialog(host, null);
        }
        // Set the new base url
        PlaylistScreen.setCurrentUrl(host, PlaylistScreen.currentUrlOf(host).substring(
                0, PlaylistScreen.currentUrlOf(host).lastIndexOf('/') + 1));
    }
}
