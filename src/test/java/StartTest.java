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

        // The UI framework: a container's selection stays on its child when one before it goes or
        // comes, and passes to the child at its place when it goes itself.
        final ViewGroup group = new ViewGroup();
        final UiComponent a = new UiComponent(), b = new UiComponent(), c = new UiComponent(), d = new UiComponent();
        for (UiComponent child : new UiComponent[] { a, b, c, d }) {
            group.addChild(child);
        }
        group.selectChild(c);
        group.removeChild(a);
        Assert.assertSame(c, group.getSelectedChild());
        group.insertChild(a, 0);
        Assert.assertSame(c, group.getSelectedChild());
        group.removeChild(c);
        Assert.assertTrue("the child at its place gains the focus", d.isSelected2());
        // Looking back for a focusable child ends when there is none, or no child at all.
        for (UiComponent child : new UiComponent[] { a, b, d }) {
            child.setFocusable(false);
        }
        Thread back = new Thread(() -> {
            group.selectPreviousFocusable();
            group.selectPrevious(true);
        });
        back.setDaemon(true);
        back.start();
        back.join(2000);
        Assert.assertFalse("looking back ends", back.isAlive());
        group.removeAllChildren();
        group.selectPreviousFocusable();
        group.selectPrevious(true);
        // A task run with mode 1 (errors ignored) catches the error.
        new SyncTask(() -> {
            throw new IllegalStateException();
        }, 1).run();
        // An object set up with a width takes it.
        GameObject moving = new GameObject() {
            public boolean update() {
                return false;
            }

            public void paint(GraphicsWrapper g) {
            }
        };
        GameObject.initialize(moving, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 120, 30);
        Assert.assertEquals(120, moving.width);
        // A slide takes its front component and keeps its image when given it again; a root
        // component without a background of its own is captured as it draws itself (its border).
        SlideTransition slide = new SlideTransition();
        UiComponent root = new UiComponent();
        root.setBounds(0, 0, 10, 10);
        root.setBackgroundColor(0xFF000000);
        root.setBorderColor(0x0000FF);
        slide.setPrimaryImage(root);
        slide.setPrimaryImage(root);
        Assert.assertSame(root, slide.primaryImage);
        java.lang.reflect.Field front = SlideTransition.class.getDeclaredField("frontImage");
        front.setAccessible(true);
        javax.microedition.lcdui.Image captured = (javax.microedition.lcdui.Image) front.get(slide);
        Assert.assertNotSame("the same component keeps its image", Display2.getInstance().getBackBuffer(), captured);
        int[] rgb = new int[1];
        captured.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        Assert.assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);

        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.playMode");
        Assert.assertEquals("1", next.getProperty("Settings.playMode"));
    }
}
