import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

final class AlertResultThread extends Thread {
   private SearchScreen screen;
   private final String fileName;

   AlertResultThread(SearchScreen screen, String fileName) {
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
         saved = MediaFiles.validateWmaFile(SearchScreen.getPendingFile(this.screen));
      } else {
         saved = MediaFiles.validateFile(SearchScreen.getPendingFile(this.screen));
      }

      Displayable current;
      // Only an Alert that is still current is updated. Success auto-dismisses after 2 seconds;
      // failure stays until dismissed (-2 is Alert.FOREVER).
      if ((current = MidletMain.getDisplay().getCurrent()) instanceof Alert) {
         Alert alert;
         (alert = (Alert)current).setIndicator(null);
         if (saved) {
            alert.setType(AlertType.CONFIRMATION);
            alert.setString(Texts.strings[204]);
            alert.setTimeout(2000);
         } else {
            alert.setString(Texts.strings[205]);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(-2);
         }
      }

      SearchScreen.finishSaving(this.screen);
   }
}
