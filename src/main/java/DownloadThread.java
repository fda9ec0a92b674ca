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

    @Override
	public final void run() {
        try {
            PlaylistScreen.setLoadThread(context, new LoadThread2());
            PlaylistScreen.setUrlField(context, PlaylistScreen.getLoadThread(context).request(this.url, 2));
            final String collectTracks = PlaylistScreen.collectTracks(context, PlaylistScreen.getPageList(context));
            AppCore.getInstance().getStatusBar().setEnabled(false);
            AppCore.getInstance().getStatusBar().reset();
            this.context.setMenu(MenuRegistry.getMenu("DOWNLOAD"));
            PlaylistScreen.setPageList(context, PlaylistScreen.getScreenList(context));
            AppCore.getInstance().getWaitDialog().show(AppCore.getInstance());
            PlaylistScreen.clearLoading(context, false);
            // Success needs a live, uncancelled loader with status 2. Otherwise status -1 shows
            // the failure dialog unless the user cancelled, and any other status is set to -1.
            if (PlaylistScreen.getLoadThread(context) == null || PlaylistScreen.getLoadThread(context).cancelled || LoadThread2.status != 2) {
                if (LoadThread2.status == -1) {
                    if (!PlaylistScreen.getLoadThread(context).cancelled) {
                        PlaylistScreen.showDialogSimple(context, "SEARCHFAILED", "Connection failed", new String[] {
                                "No network connection, please search again..."
                        }, 3);
                    }
                } else {
                    LoadThread2.status = -1;
                }
            } else {
                PlaylistScreen.startNetDialog(context, "CHOCIE", PlaylistScreen.getReferrer(context), PlaylistScreen.getFolderNames(context), collectTracks, 3);
            }
            // Cleared after the check so the next request starts with a fresh loader.
            PlaylistScreen.setLoadThread(context, null);
            AppCore.getInstance().getWaitDialog().remove();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
