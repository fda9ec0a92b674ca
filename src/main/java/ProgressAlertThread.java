import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

final class ProgressAlertThread extends Thread {
   private PlaylistScreen screen;

   ProgressAlertThread(PlaylistScreen screen) {
      this.screen = screen;
   }

   /**
    * Shows a modal progress alert and polls TagReader progress until the pending file is cleared,
    * then fills the gauge to 100.
    */
   public final void run() {
      Alert alert;
      (alert = new Alert(StringTable.strings[112], StringTable.strings[192], null, AlertType.INFO)).setTimeout(-2);
      Gauge gauge = new Gauge(null, false, 100, 0);
      alert.setIndicator(gauge);
      alert.setCommandListener(this.screen);
      Display2.getInstance().setDisplayable(alert);

      while(PlaylistScreen.editingTrackOf(this.screen) != null) {
         gauge.setValue(TagReader.getProgress());
      }

      gauge.setValue(100);
   }
}
