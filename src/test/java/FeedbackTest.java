/*
 * Drives the Feedback form through the emulator. Submit is not offered for an empty text or a
 * three-letter text. A longer text and a number are then sent, and the player view returns. The
 * test waits first for the request body stored by the server and then for a result dialog.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.junit.Test;

/** Job 13: Feedback (MAIN > help entries > m120) posts the text to the server and says so; a short text offers no Submit. */
public class FeedbackTest {

    @Test
    public void postsTheTextAndRefusesAnEmptyOne() throws Exception {
        Emulator.start();
        File feedback = new File(Emulator.serverData, "feedback.txt");

        Emulator.menu(103, 120);
        Form form = (Form) Emulator.current();
        TextField message = (TextField) form.get(0);
        // Emulator.choose reports whether a command with that label was offered, so false means
        // the form shows no Submit for this text.
        Assert.assertFalse("no Submit for an empty text", Emulator.choose("Submit"));
        message.setString("Hey");
        message.notifyStateChanged();
        Assert.assertFalse("nor for less than five characters", Emulator.choose("Submit"));

        message.setString("  Lyrics & skins = 100% great+  ");
        message.notifyStateChanged();
        ((TextField) form.get(1)).setString("12345");
        Assert.assertTrue(Emulator.choose("Submit"));
        Assert.assertSame("the player shows again", Display2.getInstance(), Emulator.current());
        Emulator.waitUntil("the server got the feedback", new Emulator.Check() {
            public boolean ok() {
                return feedback.isFile();
            }
        });
        // The stored body shows the text trimmed and escaped, with '&' as %26, '=' as %3D, '%' as
        // %25 and '+' as %2B, and inner spaces kept; qqNum follows from the second field, and
        // phoneNum is empty.
        Assert.assertEquals("&proposalContent=Lyrics %26 skins %3D 100%25 great%2B&qqNum=12345&phoneNum=\n",
                new String(Files.readAllBytes(feedback.toPath()), "UTF-8"));
        Emulator.waitUntil("the result is shown", new Emulator.Check() {
            public boolean ok() {
                return AppCore.getInstance().getActivePopup() instanceof ChoiceDialog;
            }
        });
    }
}
