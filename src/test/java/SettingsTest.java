import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import org.junit.Assert;
import org.junit.Test;

/** Job 18: the MAIN menu's settings entries set their Settings fields, the backlight reaches DeviceControl, and all survive a restart. */
public class SettingsTest {

    @Test
    public void settingsEntriesAreAppliedSavedAndKeptOverARestart() throws Exception {
        Emulator.start();
        Emulator.menu(4, 104, 37); // low memory on
        Emulator.menu(4, 104, 35); // background play off
        Emulator.menu(4, 104, 98); // auto save off
        Emulator.menu(4, 38); // resume at start on
        Assert.assertTrue(Settings.lowMemoryMode);
        Assert.assertFalse(Settings.backgroundPlay);
        Assert.assertFalse(Settings.autoSave);
        Assert.assertTrue(Settings.autoResume);
        // IsDirty() is how a menu entry shows it is checked.
        Assert.assertTrue("shown checked", MenuRegistry.menuItems[37].isDirty());

        // Key bindings: the form's rows take focus and keys from the keypad; '3' on the fourth row, Next (keyCodes[3]).
        Emulator.menu(4, 5, 41);
        // Three downs reach the fourth row, then '3' binds that row's key.
        for (int k : new int[] { -2, -2, -2, '3' }) {
            formKey(k);
        }
        Emulator.choose("OK");
        Assert.assertEquals('3', Settings.keyCodes[3]);
        // A soft key bound, pressed or held, shows its name.
        Assert.assertEquals("[" + StringTable.strings[273] + "]", KeyItem.keyLabel(-6, false));
        // -7 is kept in the low 16 bits, 0xFFF9, and bit 16 is set: 0x1FFF9. With the second
        // argument true, the label gains strings[274] in front.
        Assert.assertEquals(StringTable.strings[274] + "[" + StringTable.strings[148] + "]", KeyItem.keyLabel((-7 & 0xFFFF) | 0x10000, true));

        Emulator.menu(4, 5, 43); // backlight 60 %
        Assert.assertTrue("resume at start checked in the menu built again", MenuRegistry.menuItems[38].isDirty());
        final Form light = (Form) Emulator.current();
        Emulator.onUi(() -> ((Gauge) light.get(0)).setValue(6));
        Emulator.choose("OK");
        // Gauge value 6 gives level 60, ten per step.
        Assert.assertEquals(60, Settings.backlightLevel);
        Assert.assertEquals("DeviceControl got the level", 60, com.nokia.mid.ui.DeviceControl.getLights());

        Emulator.menu(4, 5, 46); // network mode: proxy
        final Form net = (Form) Emulator.current();
        Emulator.onUi(() -> ((ChoiceGroup) net.get(0)).setSelectedIndex(2, true));
        Emulator.choose("OK");
        Assert.assertEquals(2, Settings.networkMode);
        Assert.assertSame(Display2.getInstance(), Emulator.current());

        // Back leaves the form without a change.
        Emulator.menu(4, 5, 46);
        final Form again = (Form) Emulator.current();
        Emulator.onUi(() -> ((ChoiceGroup) again.get(0)).setSelectedIndex(1, true));
        // Index 1 was chosen, but Back leaves networkMode at the 2 set before.
        Emulator.choose("Back");
        Assert.assertEquals(2, Settings.networkMode);

        // Wake-up alarm at 7:30 in its time field: kept, and registered with PushRegistry at exit.
        Emulator.menu(4, 5, 45);
        // Row 0 of the choice enables the alarm, and the time is typed into row 1.
        final Form alarm = (Form) Emulator.current();
        final TextField time = (TextField) alarm.get(1);
        Emulator.onUi(() -> {
            ((ChoiceGroup) alarm.get(0)).setSelectedIndex(0, true);
            time.setString("7:30");
        });
        Emulator.choose("OK");
        Assert.assertTrue(Settings.alarmEnabled);
        final java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTime(new java.util.Date(Settings.alarmTime));
        // 7:30 is 7 * 60 + 30 = 450 minutes. Only hour and minute are compared, so the date inside
        // alarmTime does not matter.
        Assert.assertEquals(7 * 60 + 30, at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE));

        // Display turned by 90 degrees: the Sprite transform ROT90, a landscape screen (the keys turn with it, so last).
        Emulator.menu(4, 5, 96);
        // The keys turn with the display, so this comes after every step that presses keys.
        final Form display = (Form) Emulator.current();
        Emulator.onUi(() -> ((ChoiceGroup) display.get(0)).setSelectedIndex(1, true));
        Emulator.choose("OK");
        Assert.assertEquals(5, Settings.displayMode);
        Assert.assertTrue("landscape", Display2.getInstance().getWidth() > Display2.getInstance().getHeight());
        Assert.assertEquals("the landscape view's soft-key bar at (2, 160)", 0x203040, Emulator.pixel());

        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.lowMemoryMode", "Settings.backgroundPlay", "Settings.autoSave", "Settings.autoResume",
                "Settings.backlightLevel", "Settings.networkMode", "Settings.alarmEnabled", "Settings.displayMode", "Settings.keyCodes");
        Assert.assertEquals("true", next.getProperty("Settings.lowMemoryMode"));
        Assert.assertEquals("false", next.getProperty("Settings.backgroundPlay"));
        Assert.assertEquals("false", next.getProperty("Settings.autoSave"));
        Assert.assertEquals("true", next.getProperty("Settings.autoResume"));
        Assert.assertEquals("60", next.getProperty("Settings.backlightLevel"));
        Assert.assertEquals("2", next.getProperty("Settings.networkMode"));
        Assert.assertEquals("true", next.getProperty("Settings.alarmEnabled"));
        Assert.assertEquals("5", next.getProperty("Settings.displayMode"));
        // The key codes come back as a comma-space list. Entry 3 is 51, the char code of '3'.
        Assert.assertEquals("51", next.getProperty("Settings.keyCodes").split(", ")[3]);
    }

    /** A key pressed and released on the displayed LCDUI screen, as MicroEmulator's keypad hands it over. */
    static void formKey(int code) throws Exception {
        // The key reaches the LCDUI screen the way MicroEmulator's keypad delivers it. The release
        // follows so the item sees a whole key press.
        DisplayAccess d = MIDletBridge.getMIDletAccess(TTPod.getInstance()).getDisplayAccess();
        d.keyPressed(code);
        d.keyReleased(code);
        Emulator.idle();
    }
}
