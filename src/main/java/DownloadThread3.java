final class DownloadThread3 extends Thread {
   private SearchScreen screen;
   private final String url;
   private final String path;

   DownloadThread3(SearchScreen screen, String url, String path) {
      this.screen = screen;
      this.url = url;
      this.path = path;
   }

   /**
    * Fetches a folder listing. On result 2 the depth goes up by one and the stored path always
    * ends with "/".
    */
   public final void run() {
      SearchScreen.setRequest(this.screen, new HttpRequest());

      try {
         SearchScreen.setItems(this.screen, SearchScreen.getRequest(this.screen).fetch(this.url, 1));
         if (HttpRequest.result == 2) {
            SearchScreen.setResults(this.screen, SearchScreen.getItems(this.screen), SearchScreen.isDownloadMode(this.screen));
            ((ListScreen)this.screen).setDepth(SearchScreen.getDepth(this.screen) + 1);
            if (!this.path.endsWith("/")) {
               SearchScreen.setPath(this.screen, this.path + '/');
            } else {
               SearchScreen.setPath(this.screen, this.path);
            }

            this.screen.remove();
         } else if (HttpRequest.result == -1) {
            if (!SearchScreen.getRequest(this.screen).connected) {
               SearchScreen.showMessage(this.screen, "SEARCHFAILED", "Connection failed", new String[]{"No network connection, please search again..."}, 3);
            }
         } else {
            HttpRequest.result = -1;
         }
      } catch (Exception e) {
      }

      // These restore steps sit after the empty catch, so they run even when the fetch throws. The
      // DOWNLOAD menu is always restored.
      AppCore.getCurrentScreen().getStatusBar().setVisible(false);
      AppCore.getCurrentScreen().getStatusBar().update();
      this.screen.notifyChild(MenuRegistry.getMenu("DOWNLOAD"));
      SearchScreen.restoreState(this.screen, SearchScreen.getSavedState(this.screen));
      AppCore.getCurrentScreen().getDisplayManager().setCurrent(AppCore.getCurrentScreen());
      SearchScreen.setLoading(this.screen, false);
      AppCore.getCurrentScreen().getDisplayManager().refresh();
      SearchScreen.setInputEnabled(this.screen, true);
      SearchScreen.setRequest(this.screen, (HttpRequest)null);
   }
}
