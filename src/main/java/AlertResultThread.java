import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

final class AlertResultThread extends Thread {
   private PlaylistScreen screen;
   private final String fileName;

   AlertResultThread(PlaylistScreen screen, String fileName) {
      this.screen = screen;
      this.fileName = fileName;
   }

   /**
    * Waits half a second before validating the saved file. ".wma" files use their own validator.
    */
   public final void run() {
      try {
         Thread.sleep(500L);
      } catch (Exception e) {
      }

      boolean saved;
      if (this.fileName.endsWith(".wma")) {
         saved = TagReader.writeWmaTags(PlaylistScreen.editingTrackOf(this.screen));
      } else {
         saved = TagReader.writeTags(PlaylistScreen.editingTrackOf(this.screen));
      }

      Displayable current;
      // Only an Alert that is still current is updated. Success auto-dismisses after 2 seconds;
      // failure stays until dismissed (-2 is Alert.FOREVER).
      if ((current = Display2.getDisplay().getCurrent()) instanceof Alert) {
         Alert alert;
         (alert = (Alert)current).setIndicator(null);
         if (saved) {
            alert.setType(AlertType.CONFIRMATION);
            alert.setString(StringTable.strings[204]);
            alert.setTimeout(2000);
         } else {
            alert.setString(StringTable.strings[205]);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(-2);
         }
      }

      PlaylistScreen.finishTrackEditFor(this.screen);
   }
}
