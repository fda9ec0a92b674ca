/*
 * Opens Help from the menu, finds the HelpView among the main view's children, reads its private
 * lines by reflection, and closes it with the same entry. It then opens About, checks that the
 * credits canvas text holds string-table entry 207, and ends it with a touch.
 */
import org.junit.Assert;
import org.junit.Test;

/** Job 20: Help (m109) shows the bundled help text over the main view; About (m97) shows the credits. */
public class HelpAboutTest {

    @Test
    public void helpAndAboutOpenFromTheirMenuEntries() throws Exception {
        Emulator.start();
        Emulator.menu(4, 103, 109);
        // Holds the last HelpView child found; it stays null when the view has none, which the
        // assertion below reports.
        final HelpView[] help = { null };
        for (java.util.Enumeration e = AppCore.getInstance().getCurrentView().getChildren(); e.hasMoreElements();) {
            Object c = e.nextElement();
            if (c instanceof HelpView) {
                help[0] = (HelpView) c;
            }
        }
        Assert.assertNotNull("the help view is on the main view", help[0]);
        java.lang.reflect.Field lines = HelpView.class.getDeclaredField("lines");
        lines.setAccessible(true);
        String[] text = (String[]) lines.get(help[0]);
        Assert.assertNotNull("the help text is loaded", text);
        Assert.assertTrue(String.join("\n", text).contains("help"));
        Emulator.menu(4, 103, 109);
        Assert.assertNull("Help again closes it", help[0].getParent());

        Emulator.menu(4, 103, 97);
        Assert.assertTrue("the about page shows", Emulator.current() instanceof CreditsCanvas);
        final CreditsCanvas about = (CreditsCanvas) Emulator.current();
        java.lang.reflect.Field f = CreditsCanvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        Assert.assertTrue("with the version and the product name", String.join("\n", (String[]) f.get(about)).contains(StringTable.strings[207]));
        // The touch is delivered on the UI thread and the player screen comes back after it, so
        // the test polls for the change rather than checking at once.
        Emulator.onUi(() -> about.pointerPressed(1, 1));
        Emulator.waitUntil("a touch ends it", () -> Emulator.current() == Display2.getInstance());
    }
}
