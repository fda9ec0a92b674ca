/*
 * Puts a 332-line language file on the emulated card before the start, then chooses it from the
 * settings Language menu. It checks that a menu label and Settings.languagePath change and are
 * loaded again after a restart. The second test loads a short file and a missing file directly
 * through StringTable.loadStrings.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16: a second language on the card chosen from the LANG menu relabels the menus and is
 * loaded again at the next start; StringTable's rules for short and missing files.
 */
public class LanguageTest {

    /**
     * Entry i is the prefix plus i; even entries end with CRLF, odd ones with LF followed by a
     * line of two spaces. Getting T0, T1, T2 in a row therefore shows that whitespace-only lines
     * are skipped.
     */
    static String lines(String prefix, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(prefix).append(i).append(i % 2 == 0 ? "\r\n" : "\n  \n");
        }
        return b.toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("player-home").toFile();
        Emulator.write(new File(home, ".microemulator/filesystem/c/player/lang/Test.lng"), lines("T", 332).getBytes("UTF-8"));
        Emulator.start(home);
    }

    @Test
    public void aCardLanguageChosenFromTheMenuRelabelsTheMenusAndStaysChosen() throws Exception {
        Assert.assertEquals("Skins", MenuRegistry.menuItems[7].getText());

        // MAIN ▸ settings (sixth entry) ▸ Language (second entry) ▸ the card's file.
        Emulator.key(-6);
        for (int i = 0; i < 5; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        ActionItem menu = MenuRegistry.menuItems[6].getButton();
        int at = 0;
        // Finds the index of the Language entry for the card file by its description; the loop
        // relies on that entry being listed.
        while (!menu.getItem(at).getDescription().endsWith("/Test.lng")) {
            at++;
        }
        for (int i = 0; i < at; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.idle();

        Assert.assertEquals("T13", MenuRegistry.menuItems[7].getText());
        Assert.assertEquals("file:///c/player/lang/Test.lng", Settings.languagePath);

        TTPod.getInstance().exit();
        Properties next = Emulator.restart("Settings.languagePath", "StringTable.strings");
        Assert.assertEquals("file:///c/player/lang/Test.lng", next.getProperty("Settings.languagePath"));
        Assert.assertTrue(next.getProperty("StringTable.strings").startsWith("[T0, T1, T2, "));
    }

    @Test
    public void aShortFileFillsTheRestWithUnavailableAndAMissingOneKeepsTheTable() throws Exception {
        // Worked case: ' a ', 'b' and 'c' fill slots 0 to 2, because empty lines are skipped, a
        // lone CR also ends a line, and spaces around text are kept.
        Emulator.write(new File(Emulator.card, "short.lng"), " a \n\n\r\nb\rc".getBytes("UTF-8"));
        Assert.assertTrue(StringTable.loadStrings("file:///c/short.lng"));
        Assert.assertEquals(" a ", StringTable.strings[0]);
        Assert.assertEquals("c", StringTable.strings[2]);
        Assert.assertEquals("UNAVAILABLE", StringTable.strings[3]);
        Assert.assertEquals("UNAVAILABLE", StringTable.strings[331]);

        // A missing file returns false and leaves both the table and the path as set by the last
        // good load.
        Assert.assertFalse(StringTable.loadStrings("file:///c/none.lng"));
        Assert.assertEquals(" a ", StringTable.strings[0]);
        Assert.assertEquals("file:///c/short.lng", Settings.languagePath);
        Assert.assertTrue(StringTable.loadStrings("resource://lang/default.lng"));
    }
}
