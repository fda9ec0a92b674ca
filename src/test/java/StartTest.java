import java.util.Properties;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1: start, the main view, the MAIN menu, and exit saving what the next start restores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the start test's exit comes last
public class StartTest {

    /** A child that counts its paints and pointer presses. */
    static final class Counted extends ChildNode {
        int paints, presses;

        protected void paint(GraphicsWrapper g) {
            paints++;
        }

        public void pointerPressed(int x, int y) {
            presses++;
        }
    }

    @Test
    public void screenPaintsEveryRegionDetachesItsOldMenuAndDropsAStalePress() throws Exception {
        Emulator.start();
        final ContainerScreen s = new ContainerScreen();
        // Twelve 10 px children set 20 px apart, so no two dirty regions touch.
        final Counted[] c = new Counted[12];
        final int[] paints = new int[c.length];
        Emulator.onEdt(new Runnable() {
            public void run() {
                s.setBounds(0, 0, 240, 320);
                for (int i = 0; i < c.length; i++) {
                    c[i] = new Counted();
                    c[i].setBounds(i * 20, 0, 10, 10);
                    c[i].setDescription("c" + i);
                    s.addItem(c[i]);
                }
                GraphicsWrapper g = new GraphicsWrapper(Image.createImage(240, 320).getGraphics());
                s.paint(g);
                // Twelve separate regions before the next paint: more than the screen keeps.
                for (int i = 0; i < c.length; i++) {
                    c[i].paints = 0;
                    // Each removal leaves its own region to repaint.
                    c[i].remove();
                }
                s.paint(g);
                for (int i = 0; i < c.length; i++) {
                    paints[i] = c[i].paints;
                }
                s.setEnabled(false); // kept off the display's own repaints
            }
        });
        for (int i = 0; i < c.length; i++) {
            // Each child is painted exactly once: no region is dropped when they overflow, and
            // none is painted twice.
            Assert.assertEquals("child " + i + " painted", 1, paints[i]);
        }

        SoftKeyMenu first = new SoftKeyMenu();
        s.setSoftKeyMenu(first);
        s.setSoftKeyMenu(new SoftKeyMenu());
        // Replacing a soft key menu clears the old menu's parent.
        Assert.assertNull("the replaced menu is detached", first.getParent());

        // A press on a popup that does not take focus is not released by its release.
        Counted popup = new Counted();
        popup.setFocusable(false);
        s.setPopup(popup);
        // The press lands on the popup at (5,5), so presses becomes 1.
        s.pointerPressed(5, 5);
        s.pointerReleased(5, 5);
        // With the popup gone, (100,100) hits no child.
        s.setPopup(null);
        s.pointerPressed(100, 100);
        Assert.assertEquals("a later press on empty space reaches no old target", 1, popup.presses);
    }

    @Test
    public void softKeysAreHitOverEachLabelsOwnWidthAndDrawTheGivenChar() throws Exception {
        Emulator.start();
        ContainerScreen s = new ContainerScreen();
        s.setEnabled(false); // kept off the display's repaints
        SoftKeyMenu bar = new SoftKeyMenu();
        s.setSoftKeyMenu(bar);
        bar.setBounds(0, 300, 240, 20);
        ActionItem left = new ActionItem("Options and more");
        bar.setLeftItem(left);
        bar.setRightItem(new ActionItem("B"));
        final java.util.List<Object> chosen = new java.util.ArrayList<Object>();
        bar.addListener(new ResultListener() {
            public void onResult(Selection selection) {
                chosen.add(selection.getValue());
            }
        });
        // On the left label, past the short right label's width.
        int x = 2 + Font2.getDefault().stringWidth("Options and more") - 3;
        bar.pointerPressed(x, 10);
        // A private flag read by reflection: the pressed look of the left label.
        java.lang.reflect.Field pressed = SoftKeyMenu.class.getDeclaredField("leftPressed");
        pressed.setAccessible(true);
        Assert.assertTrue("the press shows on the left label", pressed.getBoolean(bar));
        bar.pointerReleased(x, 10);
        Assert.assertTrue("the release fires the left soft key", chosen.contains(left));

        // GraphicsWrapper.drawChar is compared against lcdui's own drawChar on blank 20×20 images,
        // 400 pixels each.
        Image drawn = Image.createImage(20, 20), expected = Image.createImage(20, 20);
        new GraphicsWrapper(drawn.getGraphics()).drawChar('W', 2, 2, GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_TOP);
        expected.getGraphics().drawChar('W', 2, 2, GraphicsWrapper.ANCHOR_LEFT | GraphicsWrapper.ANCHOR_TOP);
        int[] a = new int[400], b = new int[400];
        drawn.getRGB(a, 0, 20, 0, 0, 20, 20);
        expected.getRGB(b, 0, 20, 0, 0, 20, 20);
        Assert.assertArrayEquals("drawChar draws the character given", b, a);
    }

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
        // add returns false on a repeat, which fails the assertion.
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
        Assert.assertTrue("the child at its place gains the focus", d.isSelected());
        // Looking back for a focusable child ends when there is none, or no child at all.
        for (UiComponent child : new UiComponent[] { a, b, d }) {
            child.setFocusable(false);
        }
        // This runs off the test thread as a daemon, so an endless loop fails the isAlive check
        // after 2 s instead of hanging the run.
        Thread back = new Thread(() -> {
            group.selectPreviousFocusable();
            group.selectPrevious(true);
        });
        back.setDaemon(true);
        back.start();
        back.join(2000);
        Assert.assertFalse("looking back ends", back.isAlive());
        // With no child at all, the same calls must still return.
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
        // The twelfth argument, 120, is the width.
        GameObject.initialize(moving, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 120, 30);
        Assert.assertEquals(120, moving.width);
        // A slide takes its front component and keeps its image when given it again; a root
        // component without a background of its own is captured as it draws itself (its border).
        SlideTransition slide = new SlideTransition();
        UiComponent root = new UiComponent();
        root.setBounds(0, 0, 10, 10);
        root.setBackgroundColor(0xFF000000);
        root.setBorderColor(0x0000FF);
        slide.setFrontComponent(root);
        slide.setFrontComponent(root);
        Assert.assertSame(root, slide.frontComponent);
        java.lang.reflect.Field front = SlideTransition.class.getDeclaredField("frontImage");
        front.setAccessible(true);
        javax.microedition.lcdui.Image captured = (javax.microedition.lcdui.Image) front.get(slide);
        // The component is captured into its own image, not the display's back buffer.
        Assert.assertNotSame("the same component keeps its image", Display2.getInstance().getBackBuffer(), captured);
        int[] rgb = new int[1];
        // The top-left pixel is the blue border; alpha is masked off.
        captured.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        Assert.assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);

        // exit saves the settings, and the restart reads playMode back.
        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.playMode");
        Assert.assertEquals("1", next.getProperty("Settings.playMode"));
    }
}
