import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

final class ProgressAlertThread extends Thread {
   private SearchScreen screen;

   ProgressAlertThread(SearchScreen screen) {
      this.screen = screen;
   }

   /**
    * Shows a modal progress alert and polls MediaFiles progress until the pending file is cleared,
    * then fills the gauge to 100.
    */
   public final void run() {
      Alert alert;
      (alert = new Alert(Texts.strings[112], Texts.strings[192], null, AlertType.INFO)).setTimeout(-2);
      Gauge gauge = new Gauge(null, false, 100, 0);
      alert.setIndicator(gauge);
      alert.setCommandListener(this.screen);
      MidletMain.getScreens().show(alert);

      while(SearchScreen.getPendingFile(this.screen) != null) {
         gauge.setValue(MediaFiles.getProgress());
      }

      gauge.setValue(100);
   }
}
