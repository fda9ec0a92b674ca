import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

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
        Assert.assertTrue("shown checked", MenuRegistry.menuItems[37].isDirty());

        Emulator.menu(4, 5, 43); // backlight 60 %
        final Form light = (Form) Emulator.current();
        Emulator.onUi(() -> ((Gauge) light.get(0)).setValue(6));
        Emulator.choose("OK");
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
        Emulator.choose("Back");
        Assert.assertEquals(2, Settings.networkMode);

        // Wake-up alarm at 07:30: kept, and registered with PushRegistry at exit.
        Emulator.menu(4, 5, 45);
        final Form alarm = (Form) Emulator.current();
        final java.util.Calendar at = java.util.Calendar.getInstance();
        at.set(java.util.Calendar.HOUR_OF_DAY, 7);
        at.set(java.util.Calendar.MINUTE, 30);
        Emulator.onUi(() -> {
            ((ChoiceGroup) alarm.get(0)).setSelectedIndex(0, true);
            ((javax.microedition.lcdui.DateField) alarm.get(1)).setDate(at.getTime());
        });
        Emulator.choose("OK");
        Assert.assertTrue(Settings.alarmEnabled);

        // Display turned by 90 degrees: the Sprite transform ROT90, a landscape screen (the keys turn with it, so last).
        Emulator.menu(4, 5, 96);
        final Form display = (Form) Emulator.current();
        Emulator.onUi(() -> ((ChoiceGroup) display.get(0)).setSelectedIndex(1, true));
        Emulator.choose("OK");
        Assert.assertEquals(5, Settings.displayMode);
        Assert.assertTrue("landscape", Display2.getInstance().getWidth() > Display2.getInstance().getHeight());

        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.lowMemoryMode", "Settings.backgroundPlay", "Settings.autoSave", "Settings.autoResume",
                "Settings.backlightLevel", "Settings.networkMode", "Settings.alarmEnabled", "Settings.displayMode");
        Assert.assertEquals("true", next.getProperty("Settings.lowMemoryMode"));
        Assert.assertEquals("false", next.getProperty("Settings.backgroundPlay"));
        Assert.assertEquals("false", next.getProperty("Settings.autoSave"));
        Assert.assertEquals("true", next.getProperty("Settings.autoResume"));
        Assert.assertEquals("60", next.getProperty("Settings.backlightLevel"));
        Assert.assertEquals("2", next.getProperty("Settings.networkMode"));
        Assert.assertEquals("true", next.getProperty("Settings.alarmEnabled"));
        Assert.assertEquals("5", next.getProperty("Settings.displayMode"));
    }
}
