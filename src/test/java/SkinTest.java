/*
 * Writes three folder skins and one packed .tsk skin into a temporary emulator home, starts the
 * player there and picks each one through the SKIN submenu, checking the sampled pixel,
 * SkinLoader's name and Settings.skinPath after each choice and again after a restart. tsk and le
 * build the archive bytes by hand, and chooseSkin drives the keypad from the main view. A separate
 * test reaches SkinLoader's private parseActions by reflection to check the defaults of move's
 * arguments.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 15: a second skin on the card, as a folder with skin.xml and packed as .tsk, chosen from
 * the SKIN menu, repaints the main view in its colours and is loaded again at the next start; a
 * broken one keeps the current skin.
 */
public class SkinTest {

    /**
     * A minimal theme with a red view background, a Main panel with a title text and a
     * CommonBottom menu bar in #203040; the other skins are made from this string by text
     * replacement, so those replace calls depend on its exact attribute spelling.
     */
    static final String RED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Theme Name=\"Red\" Author=\"test\" Ver=\"1\">\n"
            + " <View Rect=\"0,0,176,220\" Background=\"#A01010\" Foreground=\"#FFFFFF\">\n"
            + "  <Panel ID=\"Main\"><Text ID=\"Title\" Rect=\"4,30,168,20\" Background=\"#FF000000\" Foreground=\"#FFFFFF\"/></Panel>\n"
            + "  <Panel ID=\"CommonBottom\"><MenuBar Rect=\"0,202,176,18\" Background=\"#203040\" Foreground=\"#FFFFFF\"/>\n"
            + "   <Menu Background=\"#303030\" Foreground=\"#FFFFFF\"/><Dialog Background=\"#303030\" Foreground=\"#FFFFFF\"/></Panel>\n"
            + " </View>\n</Theme>\n";

    /** A .tsk in PackArchive's layout: TPAK, title, the offset table, the name records, the data. */
    static byte[] tsk(String title, String[] names, byte[][] data) throws Exception {
        // Name records are built first because the header needs their total size before it can
        // place the data; each record is a little-endian length followed by the UTF-8 name.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int[] nameAt = new int[names.length + 1];
        for (int i = 0; i < names.length; i++) {
            nameAt[i] = records.size();
            byte[] n = names[i].getBytes("UTF-8");
            records.write(le(n.length));
            records.write(n);
        }
        // An extra sentinel entry points past the last record and past the last data block, so
        // each entry ends where the next one begins.
        nameAt[names.length] = records.size();
        byte[] t = title.getBytes("UTF-8");
        int tableSize = (names.length + 1) * 8;
        // Data starts after 24 header bytes (magic, 12 zero bytes, block size, title length), the
        // title, the table's length field, the table and the records; for title Green with
        // /skin.xml and /bg.png this is 24 + 5 + 4 + 24 + 24 = 81.
        int dataAt = 24 + t.length + 4 + tableSize + records.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("TPAK".getBytes("US-ASCII"));
        out.write(new byte[12]);
        out.write(le(4 + t.length));
        out.write(le(t.length));
        out.write(t);
        out.write(le(tableSize));
        for (int i = 0; i <= names.length; i++) {
            out.write(le(nameAt[i]));
            out.write(le(dataAt));
            // Steps past entry i's data; the sentinel row has no data, so the offset it wrote is
            // the end of all data.
            dataAt += i < names.length ? data[i].length : 0;
        }
        out.write(records.toByteArray());
        for (byte[] d : data) {
            out.write(d);
        }
        return out.toByteArray();
    }

    /**
     * A 32-bit int, low byte first: le(300) gives {0x2C, 0x01, 0, 0}.
     */
    static byte[] le(int v) {
        return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }

    /** MAIN ▸ Skins (fifth entry) ▸ the entry whose path ends with the given name. */
    static void chooseSkin(final String ending) throws Exception {
        // Opens the MAIN menu with the left soft key and steps down four times to its fifth entry
        // before selecting it.
        Emulator.key(-6);
        for (int i = 0; i < 4; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        ActionItem menu = MenuRegistry.menuItems[7].getButton();
        int at = -1;
        // There is no break, so when several entries end with the name the last one is chosen; the
        // down presses below then step to it from the list's first entry.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItem(i).getDescription().endsWith(ending)) {
                at = i;
            }
        }
        Assert.assertTrue("the SKIN menu lists " + ending, at >= 0);
        for (int i = 0; i < at; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.idle();
    }

    @Test
    public void aFolderSkinAndATskChosenFromTheMenuRepaintTheViewAndStayChosen() throws Exception {
        File home = Files.createTempDirectory("player-home").toFile();
        File skins = new File(home, ".microemulator/filesystem/c/player/skin");
        Emulator.write(new File(skins, "Red/skin.xml"), RED.getBytes("UTF-8"));
        Emulator.write(new File(skins, "Broken/skin.xml"), "<Theme".getBytes("UTF-8"));
        // No View background: each panel is its own background, with its own TransRect.
        Emulator.write(new File(skins, "Panels/skin.xml"), RED.replace("Red", "Panels").replace(" Background=\"#A01010\"", "")
                .replace("<Panel ID=\"Main\"", "<Panel ID=\"Main\" TransRect=\"1,2,3,4\"")
                .replace("<Panel ID=\"CommonBottom\"", "<Panel ID=\"CommonBottom\" TransRect=\"5,6,7,8\"").getBytes("UTF-8"));
        // The packed skin's background is a picture inside the archive.
        BufferedImage green = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        Graphics g = green.getGraphics();
        g.setColor(new Color(0x10A010));
        g.fillRect(0, 0, 176, 220);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(green, "png", png);
        String xml = RED.replace("Red", "Green").replace("Background=\"#A01010\"", "Background=\"bg\"")
                .replace("<View", "<Bitmap ID=\"bg\" File=\"/bg.png\"/>\n <View");
        Emulator.write(new File(skins, "Green.tsk"), tsk("Green", new String[] { "/skin.xml", "/bg.png" },
                new byte[][] { xml.getBytes("UTF-8"), png.toByteArray() }));
        Emulator.start(home);
        Assert.assertEquals(0x101820, Emulator.pixel());

        chooseSkin("Panels/");
        // The field named menu of the third screen holds the Main panel's sprite data; its first
        // alternate sprite must have x 1, from TransRect 1,2,3,4, and not 5, from CommonBottom's
        // 5,6,7,8.
        java.lang.reflect.Field background = ScreenInfo.class.getDeclaredField("menu");
        background.setAccessible(true);
        SpriteData main = (SpriteData) background.get(AppCore.getInstance().getScreens().elementAt(2));
        Assert.assertEquals("Main keeps its own TransRect", 1, main.altSprites[0].getX());

        // A pack extracts each entry into its folder, also one named without a leading '/'.
        Emulator.write(new File(Emulator.card, "packs/Blue.tsk"), tsk("Blue", new String[] { "skin.xml" }, new byte[][] { RED.getBytes("UTF-8") }));
        // extractFiles returns the number of entries written, here 1; the entry named skin.xml has
        // no leading slash and still lands in packs/Blue/, the folder named after the archive.
        Assert.assertEquals(1, new PackArchive("file:///c/packs/Blue.tsk").extractFiles("file:///c/packs/"));
        Assert.assertEquals(RED, new String(Files.readAllBytes(new File(Emulator.card, "packs/Blue/skin.xml").toPath()), "UTF-8"));

        chooseSkin("Red/");
        Assert.assertEquals("Red", SkinLoader.skinName);
        Assert.assertEquals(0xA01010, Emulator.pixel());

        chooseSkin("Green.tsk");
        Assert.assertEquals("Green", SkinLoader.skinName);
        Assert.assertEquals(0x10A010, Emulator.pixel());

        // A skin that fails to load keeps the current one, its archive included.
        chooseSkin("Broken/");
        // The broken skin.xml stops at <Theme, so loading fails, and the name, the saved path, the
        // open archive and the pixel all stay those of Green.
        Assert.assertEquals("Green", SkinLoader.skinName);
        Assert.assertEquals("file:///c/player/skin/Green.tsk", Settings.skinPath);
        Assert.assertNotNull(SkinLoader.skinFile);
        Assert.assertEquals(0x10A010, Emulator.pixel());
        // isDirty marks the checked entry, and only the Green.tsk row may carry it.
        ActionItem menu = MenuRegistry.getMenu("SKIN");
        for (int i = 0; i < menu.getCount(); i++) {
            Assert.assertEquals("checked: the current skin only", menu.getItem(i).getDescription().endsWith("Green.tsk"), menu.getItem(i).isDirty());
        }

        TTPod.getInstance().exit();
        // restart returns the named values as the next start reads them, which shows that the
        // chosen packed skin was saved at exit.
        Properties next = Emulator.restart("SkinLoader.skinName", "Settings.skinPath");
        Assert.assertEquals("Green", next.getProperty("SkinLoader.skinName"));
        Assert.assertEquals("file:///c/player/skin/Green.tsk", next.getProperty("Settings.skinPath"));
        // A two-character delimiter must be consumed whole, comma and space together, giving 1 and
        // 2 rather than 1 and " 2".
        Assert.assertArrayEquals("a longer delimiter is skipped whole", new String[] { "1", "2" }, TextUtils.split("1, 2", ", "));
    }

    /** An Event's move(x,y,speed,delay) takes the arguments given; a missing speed is 5, any other missing one 0. */
    @Test
    public void moveTakesEachGivenArgument() throws Exception {
        java.lang.reflect.Method parse = SkinLoader.class.getDeclaredMethod("parseActions", String.class);
        parse.setAccessible(true);
        // Each expected string lists r[5] to r[9]: 3 for every move, then x, y, speed and delay;
        // move(10) gives 3,10,0,5,0 because a missing y and a missing delay are 0 and a missing
        // speed is 5.
        String[][] cases = { { "move(10)", "3,10,0,5,0" }, { "move(10,20)", "3,10,20,5,0" }, { "move(10,20,3)", "3,10,20,3,0" },
                { "move(10,20,3,40)", "3,10,20,3,40" }, { "move()", "3,0,0,5,0" } };
        for (String[] c : cases) {
            int[] r = (int[]) parse.invoke(new SkinLoader(), c[0]);
            Assert.assertEquals(c[0], c[1], r[5] + "," + r[6] + "," + r[7] + "," + r[8] + "," + r[9]);
        }
    }
}
