import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 15, pictures: the background picture (Settings.coverPath) chosen in the file browser (GRPH's
 * m90) and switched on and off from the settings menu (m105) is drawn behind the main view as its
 * fit (m91-m93) says; a picture that can no longer be read at the next start is switched off.
 */
public class PictureTest {

    static void toggleBackgroundPicture() throws Exception {
        // MAIN ▸ settings (sixth entry; the menu opens where it was left) ▸ fourth entry (m104) ▸ first (m105).
        Emulator.key(-6);
        // Unbounded: the loop relies on the settings entry being reachable by moving down.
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
        // The picture is narrow and one solid colour, so a single pixel tells whether it is drawn.
        BufferedImage img = new BufferedImage(20, 220, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 20; x++) {
                img.setRGB(x, y, 0x20C040);
            }
        }
        File png = new File(Emulator.card, "bg.png");
        ImageIO.write(img, "png", png);

        pictureMenu(90);
        Assert.assertEquals("file:///c/bg.png", Settings.coverPath);
        // 1 once a picture is chosen; the toggle below turns it to -1.
        Assert.assertEquals(1, Settings.coverSlotStored);
        Assert.assertTrue(MenuRegistry.menuItems[105].isDirty());
        Assert.assertEquals(0x20C040, Emulator.pixel());

        toggleBackgroundPicture();
        Assert.assertEquals(-1, Settings.coverSlotStored);
        Assert.assertEquals(0x101820, Emulator.pixel());

        // The playing track's own picture (ID3v2 APIC) is the cover; it goes with the next track.
        byte[] apic = java.nio.file.Files.readAllBytes(png.toPath());
        // The APIC body is 13 bytes ("\0image/png\0\3\0") plus the PNG. The tag size is that plus
        // the 10-byte frame header, written as two 7-bit bytes, so it only fits while len + 10 <
        // 16384.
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
        // The two tracks just added are at size - 2 (with a cover) and size - 1 (without).
        core.play(core.getPlayingList().size() - 2);
        Emulator.waitUntil("the cover shows", () -> middle() == 0x20C040);
        core.play(core.getPlayingList().size() - 1);
        Emulator.waitUntil("no cover for a track without one", () -> middle() == 0x101820);

        toggleBackgroundPicture();
        pictureMenu(89, 92);
        // Centred, the 20-pixel-wide picture leaves the background colour at the left edge.
        Assert.assertEquals("centred, the narrow picture leaves the left edge", 0x101820, Emulator.pixel());
        Assert.assertEquals("for the middle", 0x20C040, middle());
        TTPod.getInstance().exit();
        // The picture is deleted after exit, so only the next start finds it unreadable.
        png.delete();
        Properties next = Emulator.restart("Settings.coverPath", "Settings.coverSlotStored");
        // The switched-off path is stored as the text "null".
        Assert.assertEquals("null", next.getProperty("Settings.coverPath"));
        Assert.assertEquals("the fit kept", "-2", next.getProperty("Settings.coverSlotStored"));
    }

    /** The screen's colour in its middle, between the artist and the analyzer, where a centred picture shows. */
    private static int middle() {
        int[] rgb = new int[1];
        Display2.getInstance().getBackBuffer().getRGB(rgb, 0, 1, 88, 73, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** In the list view's file browser on c/bg.png, its options (GRPH) and the entries given; then the main view. */
    private static void pictureMenu(int... path) throws Exception {
        Emulator.menu(0, 12);
        if (!PlaylistScreen.currentUrlOf(LibraryTest.listView()).startsWith("file:///c/")) {
            Emulator.key(-2);
            Emulator.key(-2);
            Emulator.key(-2);
            Emulator.key(-5); // File browser
            Emulator.key(-2);
            Emulator.key(-5); // c/
        }
        for (int i = 0; i < 5 && !"bg.png".equals(LibraryTest.listView().getSelectedItem().getText()); i++) {
            Emulator.key(-2);
        }
        LyricsTest.viewMenu((ActionItem) MenuRegistry.menuItems[90].getParent(), path);
        Emulator.menu(0, 11);
    }
}
