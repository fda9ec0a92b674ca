/**
 * Starts or tears down the app's media player on a background thread, depending on
 * Settings.mediaMode. In mode 1 it starts the player and may replace it with one from
 * AppCore.createPlayer. When muteVolume is set in that mode, it also sets state 1 and applies the
 * volume. The platform decides the order of those steps. In any other mode it removes the core as
 * listener, closes and clears the player, and marks the core finished. Any exception, including an
 * interrupted sleep, ends the run silently.
 */
final class MediaPlayerThread extends Thread {
   private AppCore core;

   MediaPlayerThread(AppCore core) {
      this.core = core;
   }

   public final void run() {
      try {
         if (Settings.mediaMode == 1) {
            // On a Samsung handset the player starts at once. Otherwise it waits 500ms and
            // prefetches first, and muting sets the level to 0 before start.
            if (Display2.getPlatform() == Display2.SAMSUNG) {
               AppCore.getPlayer(this.core).start();
               if (AppCore.isPending(this.core)) {
                  AppCore.setPlayer(this.core, AppCore.createPlayer(this.core));
                  AppCore.setPending(this.core, false);
               }

               if (Settings.muteVolume) {
                  AppCore.setState(this.core, 1);
                  AppCore.applyVolume(this.core);
               }
            } else {
               Thread.sleep(500L);
               AppCore.getPlayer(this.core).prefetch();
               AppCore.setPlayer(this.core, AppCore.createPlayer(this.core));
               if (Settings.muteVolume) {
                  if (AppCore.getVolumeControl(this.core) != null) {
                     AppCore.getVolumeControl(this.core).setLevel(0);
                  }

                  AppCore.setState(this.core, 1);
                  AppCore.applyVolume(this.core);
               }

               AppCore.getPlayer(this.core).start();
            }
         } else {
            if (AppCore.getPlayer(this.core) != null) {
               AppCore.getPlayer(this.core).removePlayerListener(this.core);
               AppCore.getPlayer(this.core).close();
               AppCore.setPlayer(this.core, null);
            }

            AppCore.setFinished(this.core, true);
         }

      } catch (Exception e) {
      }
   }
}
