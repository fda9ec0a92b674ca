final class DownloadThread3 extends Thread {
   private PlaylistScreen screen;
   private final String url;
   private final String path;

   DownloadThread3(PlaylistScreen screen, String url, String path) {
      this.screen = screen;
      this.url = url;
      this.path = path;
   }

   /**
    * Fetches a folder listing. On result 2 the depth goes up by one and the stored path always
    * ends with "/".
    */
   public final void run() {
      PlaylistScreen.setLoadThread(this.screen, new LoadThread2(this.screen));

      try {
         PlaylistScreen.setCachedItems(this.screen, PlaylistScreen.loadThreadOf(this.screen).load(this.url, 1));
         if (LoadThread2.state == 2) {
            PlaylistScreen.showPages(this.screen, PlaylistScreen.cachedItemsOf(this.screen), PlaylistScreen.isRunning(this.screen));
            this.screen.setSelectedIndex(PlaylistScreen.currentIndexOf(this.screen) + 1);
            if (!this.path.endsWith("/")) {
               PlaylistScreen.setCurrentUrl(this.screen, this.path + '/');
            } else {
               PlaylistScreen.setCurrentUrl(this.screen, this.path);
            }

            this.screen.remove();
         } else if (LoadThread2.state == -1) {
            if (!PlaylistScreen.loadThreadOf(this.screen).cancelled) {
               PlaylistScreen.showDialogFor(this.screen, "SEARCHFAILED", "Connection failed", new String[]{"No network connection, please search again..."}, 3);
            }
         } else {
            LoadThread2.state = -1;
         }
      } catch (Exception e) {
      }

      // These restore steps sit after the empty catch, so they run even when the fetch throws. The
      // DOWNLOAD menu is always restored.
      AppCore.getInstance().getLoadingIndicator().setEnabled(false);
      AppCore.getInstance().getLoadingIndicator().remove();
      this.screen.attachList(MenuRegistry.getMenu("DOWNLOAD"));
      PlaylistScreen.detachListFor(this.screen, PlaylistScreen.itemListOf(this.screen));
      AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
      PlaylistScreen.clearLoading(this.screen, false);
      AppCore.getInstance().getScreenManager().remove();
      PlaylistScreen.resetRunning(this.screen, true);
      PlaylistScreen.setLoadThread(this.screen, (LoadThread2)null);
   }
}
