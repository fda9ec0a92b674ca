import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.Test;

/** Job 19: the sleep timer set from its form stops playback; the key lock refuses keys until the held unlock key. */
public class TimerTest {

    @Test
    public void sleepTimerFromItsFormStopsPlayback() throws Exception {
        Emulator.start();
        Emulator.menu(2, 25); // repeat one: the track would play on and on
        Emulator.menu(1, 15);
        Emulator.waitUntil("playing", () -> AppCore.getInstance().getMediaTime() > 0);

        // The settings path to the sleep timer form.
        Emulator.menu(4, 5, 44);
        final Form form = (Form) Emulator.current();
        final TextField time = (TextField) form.get(1); // the time as typed: MicroEmulator's DateField keeps the user's edit from getDate()
        Emulator.onUi(() -> {
            ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
            time.setString("0:00"); // 0 h 0 min: the timer ends at once
        });
        Emulator.choose("OK");
        // No longer STARTED; with repeat one it would otherwise keep playing.
        Emulator.waitUntil("the sleep timer stopped playback", () -> AppCore.getInstance().getPlayState() != Player.STARTED);
        // Two seconds more, so repeat one must not have started the track again.
        Thread.sleep(2000);
        Assert.assertEquals("still stopped after the track's length", 0, AppCore.getInstance().getPlayState());
        Assert.assertFalse("the timer is off once it ended", Settings.timerEnabled);
    }

    @Test
    public void boundKeyLocksAndOnlyTheHeldUnlockKeyUnlocks() throws Exception {
        Emulator.start();
        // Key bindings form: the last row is the key lock (keyCodes[17]); hold '*' on it.
        Emulator.menu(4, 5, 41);
        final Form form = (Form) Emulator.current();
        final KeyItem lock = (KeyItem) form.get(form.size() - 1);
        Emulator.onUi(() -> {
            // Press, repeat, release: a held '*'.
            lock.keyPressed(42);
            lock.keyRepeated(42);
            lock.keyReleased(42);
        });
        Emulator.choose("OK");
        // 0x1002A = 0x10000 | 42.
        Assert.assertEquals("held '*' (bit 16)", 0x1002A, Settings.keyCodes[17]);

        // A plain press of '*' does not lock.
        Emulator.key(42);
        Assert.assertSame("a short '*' is not the held binding", Display2.getInstance(), Emulator.current());
        // Held by time, 1.2 s between press and release, with no repeat event.
        Emulator.onUi(() -> Display2.getInstance().keyPressed(42));
        Thread.sleep(1200);
        Emulator.onUi(() -> Display2.getInstance().keyReleased(42));
        Emulator.idle();
        Assert.assertTrue("the held bound key locked the keys", Emulator.current() instanceof NotificationCanvas);
        Assert.assertEquals(1, Settings.keyLockState);
        final NotificationCanvas canvas = (NotificationCanvas) Emulator.current();
        Emulator.onUi(() -> {
            // Fire is refused while the keys are locked.
            canvas.keyPressed(-5);
            canvas.keyReleased(-5);
            canvas.keyPressed(35); // '#' pressed, not held
            canvas.keyReleased(35);
        });
        Emulator.idle();
        Assert.assertSame("other keys and a short press are refused", canvas, Emulator.current());

        Emulator.onUi(() -> {
            // A held '#' unlocks.
            canvas.keyPressed(35);
            canvas.keyRepeated(35);
            canvas.keyReleased(35);
        });
        Emulator.waitUntil("the held '#' unlocked", () -> Emulator.current() == Display2.getInstance());
        Assert.assertEquals(0, Settings.keyLockState);
    }
}
