import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 15, pictures: the background picture (Settings.coverPath) switched on from the settings
 * menu (m105) is drawn behind the main view; a picture that can no longer be read
 * at the next start is switched off.
 */
public class PictureTest {

    static void toggleBackgroundPicture() throws Exception {
        // MAIN ▸ settings (sixth entry; the menu opens where it was left) ▸ fourth entry (m104) ▸ first (m105).
        Emulator.key(-6);
        while (((ActionItem) MenuRegistry.menuItems[4].getParent()).getSelectedIndex() != 5) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        for (int i = 0; i < 3; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.key(-5);
        Emulator.idle();
    }

    @Test
    public void theBackgroundPictureShowsWhenSwitchedOnAndAMissingOneIsSwitchedOff() throws Exception {
        Emulator.start();
        BufferedImage img = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                img.setRGB(x, y, 0x20C040);
            }
        }
        File png = new File(Emulator.card, "bg.png");
        ImageIO.write(img, "png", png);
        Settings.coverPath = "file:///c/bg.png";
        Settings.coverSlotStored = -1;

        toggleBackgroundPicture();
        Assert.assertEquals(1, Settings.coverSlotStored);
        Assert.assertTrue(MenuRegistry.menuItems[105].isDirty());
        Assert.assertEquals(0x20C040, Emulator.pixel());

        toggleBackgroundPicture();
        Assert.assertEquals(-1, Settings.coverSlotStored);
        Assert.assertEquals(0x101820, Emulator.pixel());

        toggleBackgroundPicture();
        TTPod.getInstance().exit();
        png.delete();
        Properties next = Emulator.restart("Settings.coverPath", "Settings.coverSlotStored");
        Assert.assertEquals("null", next.getProperty("Settings.coverPath"));
        Assert.assertEquals("-1", next.getProperty("Settings.coverSlotStored"));
    }
}
