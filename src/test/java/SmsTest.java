/*
 * Opens the SMS form through MAIN (menu path 103, 40) three times. Send writes the number and text
 * to the emulated SMS connection's record file, and Call raises a MicroEmulator message naming a
 * tel: address. Send to a fee number is refused, which leaves the record unchanged and shows a
 * ChoiceDialog.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 14: Send by SMS (MAIN > help entries > m40): the text reaches the handset's SMS service; Call dials the number. */
public class SmsTest {

    @Test
    public void sendsTheTextAndCallsTheNumber() throws Exception {
        // Collects the text of each MicroEmulator message, which is where the Call request shows
        // up; the listener is added before start so that no message is missed.
        final List<String> requests = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text);
            }
        });
        Emulator.start();
        // Each message the SMS service accepts adds one line to this file: number, tab, text.
        File record = org.microemu.cldc.sms.Connection.record();

        Emulator.menu(103, 40);
        Form form = (Form) Emulator.current();
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("Listen to this song");
        Assert.assertTrue(Emulator.choose(StringTable.strings[214]));
        Assert.assertEquals("5551234\tListen to this song\n", new String(Files.readAllBytes(record.toPath()), "UTF-8"));
        Assert.assertSame("the player shows again", Display2.getInstance(), Emulator.current());

        Emulator.menu(103, 40);
        form = (Form) Emulator.current();
        ((TextField) form.get(0)).setString("5559876");
        Assert.assertTrue(Emulator.choose(StringTable.strings[215]));
        Assert.assertTrue(requests.toString(), requests.toString().contains("tel:5559876"));
        Assert.assertSame(Display2.getInstance(), Emulator.current());
        // Still one line, because Call sends no SMS.
        Assert.assertEquals("nothing more sent", 1, Files.readAllLines(record.toPath()).size());

        // A message the SMS service refuses (a premium number, unpaid) is reported as not sent.
        Emulator.menu(103, 40);
        form = (Form) Emulator.current();
        ((TextField) form.get(0)).setString(server.MusicServer.FEE_NUMBERS);
        Assert.assertTrue(Emulator.choose(StringTable.strings[214]));
        // The refused message adds no line to the record.
        Assert.assertEquals(1, Files.readAllLines(record.toPath()).size());
        Assert.assertSame(Display2.getInstance(), Emulator.current());
        Assert.assertTrue("a failure message shows", AppCore.getInstance().getActivePopup() instanceof ChoiceDialog);
    }
}
