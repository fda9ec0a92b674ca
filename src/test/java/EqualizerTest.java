import java.util.Properties;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.junit.Test;

/** Job 17: the EQ panel and the EQ menu on the AMMS stand-in (presets, custom slots saved, named and deleted), and a custom slot kept over a restart. */
public class EqualizerTest {

    /** From the open MAIN menu's current level, down to the entry and fire. */
    private static void pick(ActionItem menu, UiComponent entry) throws Exception {
        for (int i = 0; i < menu.getCount() && menu.getSelectedChild() != entry; i++) {
            Emulator.key(-2);
        }
        Assert.assertSame(entry, menu.getSelectedChild());
        Emulator.key(-5);
    }

    /** The EQ menu: the left soft key's menu while the Equalizer panel shows. */
    private static ActionItem openEqMenu() throws Exception {
        Emulator.key(-6);
        return MenuRegistry.getMenu("EQ");
    }

    @Test
    public void panelMovesBandPresetAppliesAndCustomSlotSurvivesRestart() throws Exception {
        Emulator.start();
        EqualizerControl eq = EqualizerControl2.equalizer;
        Assert.assertNotNull("AMMS present: initEqualizer set the equalizer", eq);
        // A saved built-in preset past the device's list applies none and stops nothing.
        Settings.eqPreset = 9;
        java.lang.reflect.Method init = TTPod.class.getDeclaredMethod("initEqualizer");
        init.setAccessible(true);
        init.invoke(TTPod.getInstance());
        // Back to 0, the value still expected after the band is moved.
        Settings.eqPreset = 0;

        Emulator.menu(0, 14);
        Assert.assertEquals("Equalizer", AppCore.getInstance().getCurrentView().getDescription());
        // Select band 1, then raise it two steps, giving 240; row 0 of eqBandLevels follows the
        // live equalizer.
        Emulator.key(-4);
        Emulator.key(-1);
        Emulator.key(-1);
        Assert.assertEquals("band 1 moved up two steps", 240, eq.getBandLevel(1));
        Assert.assertEquals(240, Settings.eqBandLevels[0][1]);
        Assert.assertEquals(0, Settings.eqPreset);

        // Save it into custom slots 0 and 1 (m83), naming slot 0 in the form that follows; delete slot 1 (m84).
        ActionItem menu;
        // Slot s is stored in row s + 1 of eqBandLevels: slot 1 in row 2 and slot 0 in row 1, as
        // the checks below expect.
        for (int slot = 0; slot < 2; slot++) {
            menu = openEqMenu();
            pick(menu, MenuRegistry.menuItems[83]);
            pick(MenuRegistry.menuItems[83].getButton(), MenuRegistry.menuItems[83].getButton().getItem(slot));
            final TextField name = (TextField) ((Form) Emulator.current()).get(0);
            // The name is set on the UI thread before OK reads it.
            Emulator.onUi(() -> name.setString("Mine"));
            Emulator.choose("OK");
        }
        Assert.assertEquals("Mine", Settings.customEqNames[0]);
        Assert.assertEquals(240, Settings.eqBandLevels[2][1]);
        menu = openEqMenu();
        // Deleting slot 1 clears its name and row 2, and leaves row 1 as it was.
        pick(menu, MenuRegistry.menuItems[84]);
        pick(MenuRegistry.menuItems[84].getButton(), MenuRegistry.menuItems[84].getButton().getItem(1));
        Assert.assertNull(Settings.customEqNames[1]);
        Assert.assertNull(Settings.eqBandLevels[2]);
        Assert.assertEquals("the slot in use is gone", 0, Settings.eqPreset);
        Assert.assertEquals(240, Settings.eqBandLevels[1][1]);

        // A built-in preset from the presets submenu (m82) applies its levels.
        menu = openEqMenu();
        pick(menu, MenuRegistry.menuItems[82]);
        ActionItem presets = MenuRegistry.menuItems[82].getButton();
        // Here item 1 of the presets list sets eqPreset to 2.
        pick(presets, presets.getItem(1));
        Assert.assertEquals(2, Settings.eqPreset);
        Assert.assertEquals(eq.getBandLevel(2), Settings.eqBandLevels[0][2]);
        Assert.assertEquals(500, eq.getBandLevel(2));

        // The custom slot, listed after the presets, brings the saved levels back.
        menu = openEqMenu();
        pick(menu, MenuRegistry.menuItems[82]);
        presets = MenuRegistry.menuItems[82].getButton();
        Assert.assertEquals("Mine", presets.getItem(presets.getCount() - 1).getText());
        pick(presets, presets.getItem(presets.getCount() - 1));
        // A custom slot in use is marked by -1; its levels come from that slot's row, not from a
        // built-in preset.
        Assert.assertEquals(-1, Settings.eqPreset);
        Assert.assertEquals(240, eq.getBandLevel(1));

        Emulator.key(-7);
        Assert.assertEquals("Back returns to the main view", "Main", AppCore.getInstance().getCurrentView().getDescription());

        // The main view's spectrum bars move while a track plays.
        Emulator.menu(1, 15);
        final java.lang.reflect.Field levels = AnalyzerControl.class.getDeclaredField("levels");
        levels.setAccessible(true);
        final Object analyzer = AppCore.getInstance().getCurrentView().getProperty("Analyzer");
        // levels is private; a sum above 0 means at least one bar has height.
        Emulator.waitUntil("the analyzer animates while playing", () -> java.util.Arrays.stream((int[]) levels.get(analyzer)).sum() > 0);
        Emulator.menu(1, 16);

        TTPod.getInstance().exit();
        // restart returns the named fields as they read after the next start, printed in list
        // form.
        Properties next = Emulator.restart("Settings.eqPreset", "Settings.eqBandLevels", "Settings.customEqNames");
        Assert.assertEquals("-1", next.getProperty("Settings.eqPreset"));
        // Rows 0 and 1 both hold slot 0's levels, so the start with preset -1 copied slot 0 into
        // the live row 0.
        Assert.assertTrue("initEqualizer applied slot 0 on the stand-in: " + next, next.getProperty("Settings.eqBandLevels").startsWith("[[0, 240, 0, 0, 0], [0, 240, 0, 0, 0]"));
    }
}
