import java.util.Vector;

/**
 * Runs the search request off the UI thread, then restores the menu, saved state, display and
 * input.
 */
final class SearchThread2 extends Thread {
   private PlaylistScreen screen;

   SearchThread2(PlaylistScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      PlaylistScreen.setLoadThread(this.screen, new LoadThread2(this.screen));

      try {
         String url = TextUtils.urlEncode("http://" + TextUtils.intsToString(EncodedData.encodedBlobI) + "/" + "yyc/client-data!essearch.action?q=" + PlaylistScreen.searchItemOf(this.screen).getText());
         Vector results = PlaylistScreen.loadThreadOf(this.screen).load(url, 1);
         // Result 2 shows the results one level deep and appends "|0/" to the path.
         if (LoadThread2.state == 2) {
            PlaylistScreen.showPages(this.screen, results, PlaylistScreen.isRunning(this.screen));
            PlaylistScreen.setCurrentUrl(this.screen, PlaylistScreen.currentUrlOf(this.screen) + "|0/");
            this.screen.setSelectedIndex(1);
            this.screen.remove();
         } else if (LoadThread2.state == -1) {
            if (!PlaylistScreen.loadThreadOf(this.screen).cancelled) {
               PlaylistScreen.showDialogFor(this.screen, "SEARCHFAILED", "Connection failed", new String[]{"No network connection, please try again..."}, 3);
            }
         } else {
            // Any other result code is normalised to -1.
            LoadThread2.state = -1;
         }
      } catch (Exception e) {
         Exception error = e;
         e.printStackTrace();
      } finally {
         // The menu, input and loader are restored even when the search throws.
         AppCore.getInstance().getLoadingIndicator().setEnabled(false);
         AppCore.getInstance().getLoadingIndicator().remove();
         // Which menu comes back depends on whether the screen is in download mode.
         if (!PlaylistScreen.isRunning(this.screen)) {
            this.screen.attachList(MenuRegistry.getMenu("SEARCH"));
         } else {
            this.screen.attachList(MenuRegistry.getMenu("DOWNLOAD"));
         }

         PlaylistScreen.detachListFor(this.screen, PlaylistScreen.itemListOf(this.screen));
         AppCore.getInstance().getScreenManager().getSoftKeyMenu().addListener(AppCore.getInstance());
         PlaylistScreen.clearLoading(this.screen, false);
         AppCore.getInstance().getScreenManager().remove();
         PlaylistScreen.resetRunning(this.screen, true);
         PlaylistScreen.setLoadThread(this.screen, (LoadThread2)null);
      }
   }
}
