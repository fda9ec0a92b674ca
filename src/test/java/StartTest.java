import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

/** Job 1: start, the main view, the MAIN menu, and exit saving what the next start restores. */
public class StartTest {

    @Test
    public void startsToMainViewAndExitSavesSettingsForTheNextStart() throws Exception {
        Emulator.start();
        Assert.assertEquals("Main", AppCore.getInstance().getCurrentView().getDescription());
        Assert.assertTrue("the skin's panels are built", AppCore.getInstance().getScreens().size() > 0);

        // MAIN menu, third entry (play mode), its second entry.
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        Assert.assertEquals(1, Settings.playMode);
        java.util.Set<ButtonPanel> windows = new java.util.HashSet<ButtonPanel>();
        for (int i = 0; i < MenuRegistry.menuItems[0].getButton().getCount(); i++) {
            Assert.assertTrue("Windows lists each window once", windows.add(MenuRegistry.menuItems[0].getButton().getItem(i)));
        }

        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.playMode");
        Assert.assertEquals("1", next.getProperty("Settings.playMode"));
    }
}
