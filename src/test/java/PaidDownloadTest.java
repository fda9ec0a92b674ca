import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 10: a paid ("zldown") download from a song's catalogue list: the fee dialog, the fee SMS
 * through the handset's SMS service, and only a sent SMS records the purchase and queues the task.
 * The SMS stand-in answers unpaid unless this test itself sets it paid.
 */
public class PaidDownloadTest {

    static void chooseHighQuality() throws Exception {
        // There is no cap here: a list without a zldown row never ends this loop.
        while (!"zldown".equals(RecommendTest.online().getSelectedItem().getType())) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
    }

    static ChoiceDialog popup() {
        return (ChoiceDialog) AppCore.getInstance().getActivePopup();
    }

    /** A dialog (the fee dialog's ChoiceDialog) in mode 5: fire answers its left key, command 2 (result 3). */
    @Test
    public void fireInMode5AnswersTheLeftKey() throws Exception {
        Emulator.start();
        ChoiceDialog d = new ChoiceDialog("TIPFEES", "Charges to remind", new String[] { "This download costs" }, 5);
        // A release with no press before it is enough to answer the dialog.
        d.keyReleased(-205);
        Assert.assertEquals(3, d.getResult());
    }

    @Test
    public void unpaidQueuesNothingAndPaidQueuesAndRecords() throws Exception {
        Emulator.start();
        Emulator.writeWav(new File(Emulator.serverData, "Artist C - Third Song.wav"), 500);
        // Each SMS the handset service accepts is written to this file as one line: the number, a
        // tab and the text.
        File sms = org.microemu.cldc.sms.Connection.record();
        File stats = new File(Emulator.serverData, "stats.txt");

        // The online window's first visit shows its loading dialog. Choosing the skin again builds a
        // new window, which reuses the loaded list: no dialog comes before its fee dialog.
        OnlineMusicTest.search("third");
        Emulator.key(-7); // back to the window's first list
        Emulator.key(-7); // the player view
        SkinTest.chooseSkin("default/");
        OnlineMusicTest.search("third");
        // A second build must reuse the loaded list, so no popup may be up before the fee dialog.
        Assert.assertNull(popup());
        OnlineMusicTest.choose("Artist C - Third Song");
        Emulator.waitUntil("the song's catalogue list", new Emulator.Check() {
            public boolean ok() {
                return RecommendTest.rows().indexOf("High quality download") >= 0;
            }
        });

        // Unpaid: the fee SMS is refused; no purchase record, no task.
        chooseHighQuality();
        Assert.assertEquals("TIPFEES", popup().getDescription());
        Assert.assertTrue("the fee text, unquoted", popup().getItems()[0].startsWith("This download costs"));
        Emulator.key(-6);
        Emulator.waitUntil("the fee statistic", new Emulator.Check() {
            public boolean ok() {
                return stats.isFile();
            }
        });
        String line = new String(Files.readAllBytes(stats.toPath()), "UTF-8");
        Assert.assertTrue(line, line.startsWith("zlcount?isok=y&songid="));
        // "zlcount?isok=y&songid=" is 22 characters long, so the song id runs from index 22 up to
        // the next '&'.
        String songId = line.substring(22, line.indexOf('&', 22));
        Emulator.waitUntil("the refusal is shown", new Emulator.Check() {
            public boolean ok() {
                // The refusal or success notice is a popup with no description. Waiting for the
                // send to end keeps it from being taken for the fee dialog.
                return !SmsSender.isSending() && popup() != null && popup().getDescription() == null;
            }
        });
        Emulator.key(-6);
        Assert.assertFalse(sms.exists());
        Assert.assertFalse(BillingCanvas.getInstance().containsId(songId));
        Assert.assertEquals(0, DownloadQueue.getDownloads().size());

        // Paid: the SMS goes to the fee number, the purchase is recorded and the task queued.
        org.microemu.cldc.sms.Connection.setPaid(true);
        chooseHighQuality();
        Assert.assertEquals("TIPFEES", popup().getDescription());
        Emulator.key(-6);
        Emulator.waitUntil("the task is queued", new Emulator.Check() {
            public boolean ok() {
                // The task may already have finished, so the queued and completed counts are
                // added.
                return DownloadQueue.getDownloads().size() + DownloadQueue.getCompleted().size() == 1;
            }
        });
        // A single line: the fee number, a tab and DL.
        Assert.assertEquals(server.MusicServer.FEE_NUMBERS + "\tDL\n", new String(Files.readAllBytes(sms.toPath()), "UTF-8"));
        Assert.assertTrue(BillingCanvas.getInstance().containsId(songId));
        Emulator.waitUntil("the success is shown", new Emulator.Check() {
            public boolean ok() {
                return !SmsSender.isSending() && popup() != null && popup().getDescription() == null;
            }
        });
        Emulator.key(-6);

        // Bought already: no fee dialog and no second SMS.
        chooseHighQuality();
        // Either no popup or one with no description; no TIPFEES dialog may show.
        Assert.assertNull(popup() == null ? null : popup().getDescription());
        Assert.assertEquals(1, Files.readAllLines(sms.toPath()).size());

        // Another song whose list names another fee number: its own fee SMS goes there.
        Emulator.writeWav(new File(Emulator.serverData, "Artist D - Fourth Song.wav"), 500);
        // This property changes the fee number the server names in its list. An assertion failing
        // before the clear leaves it set.
        System.setProperty("fee.numbers", "10669002");
        OnlineMusicTest.search("fourth");
        OnlineMusicTest.choose("Artist D - Fourth Song");
        Emulator.waitUntil("the song's catalogue list", new Emulator.Check() {
            public boolean ok() {
                return RecommendTest.rows().indexOf("Title:Fourth Song") >= 0;
            }
        });
        chooseHighQuality();
        Assert.assertEquals("TIPFEES", popup().getDescription());
        Emulator.key(-6);
        Emulator.waitUntil("the second fee SMS is sent", new Emulator.Check() {
            public boolean ok() throws Exception {
                return !SmsSender.isSending() && Files.readAllLines(sms.toPath()).size() == 2;
            }
        });
        Assert.assertEquals("10669002\tDL", Files.readAllLines(sms.toPath()).get(1));
        System.clearProperty("fee.numbers");
    }
}
