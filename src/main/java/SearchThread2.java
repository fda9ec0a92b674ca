import java.util.Vector;

/**
 * Runs the search request off the UI thread, then restores the menu, saved state, display and
 * input.
 */
final class SearchThread2 extends Thread {
   private SearchScreen screen;

   SearchThread2(SearchScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      SearchScreen.setRequest(this.screen, new HttpRequest());

      try {
         String url = TextUtils.encodeUrl("http://" + TextUtils.shiftEncode(ServerConfig.encodedHost) + "/" + "yyc/client-data!essearch.action?q=" + SearchScreen.getSearchField(this.screen).getText());
         Vector results = SearchScreen.getRequest(this.screen).fetch(url, 1);
         // Result 2 shows the results one level deep and appends "|0/" to the path.
         if (HttpRequest.result == 2) {
            SearchScreen.setResults(this.screen, results, SearchScreen.isDownloadMode(this.screen));
            SearchScreen.setPath(this.screen, SearchScreen.getPath(this.screen) + "|0/");
            ((ListScreen)this.screen).setDepth(1);
            this.screen.remove();
         } else if (HttpRequest.result == -1) {
            if (!SearchScreen.getRequest(this.screen).connected) {
               SearchScreen.showMessage(this.screen, "SEARCHFAILED", "Connection failed", new String[]{"No network connection, please try again..."}, 3);
            }
         } else {
            // Any other result code is normalised to -1.
            HttpRequest.result = -1;
         }

         AppCore.getCurrentScreen().getStatusBar().setVisible(false);
         AppCore.getCurrentScreen().getStatusBar().update();
         // Which menu comes back depends on whether the screen is in download mode.
         if (!SearchScreen.isDownloadMode(this.screen)) {
            this.screen.notifyChild(MenuRegistry.getMenu("SEARCH"));
         } else {
            this.screen.notifyChild(MenuRegistry.getMenu("DOWNLOAD"));
         }

         SearchScreen.restoreState(this.screen, SearchScreen.getSavedState(this.screen));
         AppCore.getCurrentScreen().getDisplayManager().setCurrent(AppCore.getCurrentScreen());
         SearchScreen.setLoading(this.screen, false);
         AppCore.getCurrentScreen().getDisplayManager().refresh();
         SearchScreen.setInputEnabled(this.screen, true);
         SearchScreen.setRequest(this.screen, (HttpRequest)null);
      } catch (Exception e) {
         Exception error = e;
         e.printStackTrace();
      }
   }
}
