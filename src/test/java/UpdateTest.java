import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 12: the update check from the menu (m121): a newer version offers the update, the same version says so, no answer says nothing. */
public class UpdateTest {

    static String status() throws Exception {
        // The private status text, read by reflection.
        Field f = AppCore.class.getDeclaredField("status");
        f.setAccessible(true);
        return (String) f.get(AppCore.getInstance());
    }

    static void check() throws Exception {
        // The check clears manualUpdateCheck when it ends, with or without a reply; idle then lets
        // its result reach the UI.
        Emulator.menu(103, 121);
        Emulator.waitUntil("the check ends", new Emulator.Check() {
            public boolean ok() {
                return !Settings.manualUpdateCheck;
            }
        });
        Emulator.idle();
    }

    @Test
    public void newerSameAndNone() throws Exception {
        final List<String> requests = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text);
            }
        });
        Emulator.start();
        File version = new File(Emulator.serverData, "version.txt");
        // The player's own major.minor, so the second reply below is the same version.
        String mine = TextUtils.intsToString(TTPod.versionMajor) + "." + TextUtils.intsToString(TTPod.versionMinor);

        // Newer: the dialog; OK hands the update URL to the device.
        Emulator.write(version, ("99.0\nhttp://update.example/player.jad\n").getBytes("UTF-8"));
        check();
        ChoiceDialog offer = (ChoiceDialog) AppCore.getInstance().getActivePopup();
        Assert.assertEquals("ID_UPDATE", offer.getDescription());
        // The left soft key accepts the offer.
        Emulator.key(-6);
        Assert.assertTrue(requests.toString(), requests.toString().contains("http://update.example/player.jad"));
        Assert.assertNull("the dialog closed", AppCore.getInstance().getActivePopup());
        Assert.assertSame(Display2.getInstance(), Emulator.current());

        // The same version: no dialog, the "no update" status.
        Emulator.write(version, (mine + "\nhttp://update.example/player.jad\n").getBytes("UTF-8"));
        check();
        Assert.assertNull(AppCore.getInstance().getActivePopup());
        Assert.assertEquals(StringTable.strings[314], status());

        // No update information at all: neither dialog nor answer, only the "checking" status.
        version.delete();
        check();
        Assert.assertNull(AppCore.getInstance().getActivePopup());
        // Only the "checking" text remains: without a reply the status does not change.
        Assert.assertEquals(StringTable.strings[313], status());
    }
}
