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

        // The playing track's own picture (ID3v2 APIC) is the cover; it goes with the next track.
        byte[] apic = java.nio.file.Files.readAllBytes(png.toPath());
        int len = 13 + apic.length;
        java.io.ByteArrayOutputStream mp3 = new java.io.ByteArrayOutputStream();
        mp3.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) ((len + 10) >> 7), (byte) ((len + 10) & 127), 'A', 'P', 'I', 'C', 0, 0,
                (byte) (len >> 8), (byte) len, 0, 0 });
        mp3.write("\0image/png\0\3\0".getBytes("ISO-8859-1"));
        mp3.write(apic);
        mp3.write(TagsTest.mp3(false, null, null));
        Emulator.write(new File(Emulator.card, "music/cover.mp3"), mp3.toByteArray());
        final AppCore core = AppCore.getInstance();
        core.getPlayingList().add(FileUtil.trackOf("file:///c/music/cover.mp3"));
        core.getPlayingList().add(FileUtil.trackOf("file:///c/music/Artist A - First Song.wav"));
        core.play(core.getPlayingList().size() - 2);
        Emulator.waitUntil("the cover shows", () -> Emulator.pixel() == 0x20C040);
        core.play(core.getPlayingList().size() - 1);
        Emulator.waitUntil("no cover for a track without one", () -> Emulator.pixel() == 0x101820);

        toggleBackgroundPicture();
        TTPod.getInstance().exit();
        png.delete();
        Properties next = Emulator.restart("Settings.coverPath", "Settings.coverSlotStored");
        Assert.assertEquals("null", next.getProperty("Settings.coverPath"));
        Assert.assertEquals("-1", next.getProperty("Settings.coverSlotStored"));
    }
}
