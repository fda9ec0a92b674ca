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
      (alert = new Alert(StringTable.strings[112], StringTable.strings[192], null, AlertType.INFO)).setTimeout(Alert.FOREVER);
      Gauge gauge = new Gauge(null, false, 100, 0);
      // MicroEmulator 2.0.4 refuses every Gauge as an Alert indicator; the alert then shows without it.
      try {
      alert.setIndicator(gauge);
      } catch (IllegalArgumentException e) {
      }
      alert.setCommandListener(this.screen);
      Display2.getInstance().setDisplayable(alert);

      while(PlaylistScreen.editingTrackOf(this.screen) != null) {
         gauge.setValue(TagReader.getProgress());
      }

      gauge.setValue(100);
   }
}
