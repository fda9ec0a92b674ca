/**
 * Background fetch for a playlist screen. It posts the result or a failure dialog, then clears the
 * loader and wait dialog.
 */
final class DownloadThread extends Thread
{
    private PlaylistScreen context;
    private final String url;

    DownloadThread(final PlaylistScreen context, final String url) {
        this.context = context;
        this.url = url;
    }

	public final void run() {
        try {
            PlaylistScreen.setLoadThread(context, new LoadThread2(context));
            PlaylistScreen.setResultPages(context, PlaylistScreen.loadThreadOf(context).load(this.url, 2));
            final String collectTracks = PlaylistScreen.collectPageTitles(context, PlaylistScreen.resultPagesOf(context));
            AppCore.getInstance().getLoadingIndicator().setEnabled(false);
            AppCore.getInstance().getLoadingIndicator().remove();
            this.context.attachList(MenuRegistry.getMenu("DOWNLOAD"));
            PlaylistScreen.detachListFor(context, PlaylistScreen.itemListOf(context));
            AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
            PlaylistScreen.clearLoading(context, false);
            // Success needs a live, uncancelled loader with status 2. Otherwise status -1 shows
            // the failure dialog unless the user cancelled, and any other status is set to -1.
            if (PlaylistScreen.loadThreadOf(context) == null || PlaylistScreen.loadThreadOf(context).cancelled || LoadThread2.state != 2) {
                if (LoadThread2.state == -1) {
                    if (PlaylistScreen.loadThreadOf(context) != null && !PlaylistScreen.loadThreadOf(context).cancelled) {
                        PlaylistScreen.showDialogFor(context, "SEARCHFAILED", "Connection failed", new String[] {
                                "No network connection, please search again..."
                        }, 3);
                    }
                } else {
                    LoadThread2.state = -1;
                }
            } else {
                PlaylistScreen.showChoiceDialog(context, "CHOCIE", PlaylistScreen.referrerOf(context), PlaylistScreen.pageTitlesOf(context), collectTracks, 3);
            }
            // Cleared after the check so the next request starts with a fresh loader.
            PlaylistScreen.setLoadThread(context, null);
            AppCore.getInstance().getScreenManager().remove();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
