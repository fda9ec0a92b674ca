/*
 * Builds small MP3 files byte by byte, puts them on the emulated card and checks what
 * TagReader.readTags stores in a Track, where tags[2] to tags[5] are title, artist, album and
 * genre. ID3v2 frames take precedence, and the trailing ID3v1 block fills only what they leave
 * unset. One test drives the UI from the music folder through the tag form's save, with edt and
 * list running list actions on the event thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.junit.Test;

/** Job 5: TagReader reads ID3v2 and ID3v1 tags; the edit form writes a title back into the file. */
public class TagsTest {

    @Test
    public void titleEditedInTheFormIsWrittenToTheFile() throws Exception {
        Emulator.start();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(mp3(true, "Old Title", "Some Artist"));
        // This ID3v1 block adds album "Coastlines" and genre 8, so the save must rewrite it as
        // well as the ID3v2 frames.
        file.write(id3v1("Old Title", "Some Artist", "Coastlines", 8));
        Emulator.write(new File(Emulator.card, "music/tagged.mp3"), file.toByteArray());
        Emulator.onUi(new Runnable() {
            public void run() {
                AppCore.getInstance().showView(1, false);
            }
        });
        // File browser: the card's music folder, then mark-and-play the mp3 into the now-playing list.
        edt("file:///c/music/", -1);
        final PlaylistScreen list = list();
        for (int i = 0; i < list.getItemCount(); i++) {
            if ("tagged.mp3".equals(list.getItem(i).getText())) {
                list.setSelectedIndex(i);
            }
        }
        edt(null, 95);
        Emulator.waitUntil("the mp3 is the playing list", new Emulator.Check() {
            public boolean ok() {
                return AppCore.getInstance().getPlayingList().size() == 1;
            }
        });
        edt("playlist:///", -1);
        list.setSelectedIndex(1);
        edt(null, 56);
        // As the asserts use them, the form's fields are 0 title, 1 artist, 2 album and 3 genre,
        // filled from the ID3v2 values.
        Form form = (Form) Emulator.current();
        Assert.assertEquals("Old Title", ((TextField) form.get(0)).getString());
        Assert.assertEquals("Some Artist", ((TextField) form.get(1)).getString());

        ((TextField) form.get(0)).setString("New Title");
        ((TextField) form.get(2)).setString("");
        // The genre picker, a command of the form: row 13 becomes "(13)Pop".
        Assert.assertTrue(Emulator.choose(StringTable.strings[171]));
        ((javax.microedition.lcdui.List) Emulator.current()).setSelectedIndex(13, true);
        Emulator.choose(StringTable.strings[1]);
        Assert.assertEquals("(13)Pop", ((TextField) form.get(3)).getString());
        Emulator.onUi(new Runnable() {
            public void run() {
                // Hands the list an OK for the form on the UI thread, as the device would, which
                // starts the save.
                list.commandAction(new Command("OK", Command.OK, 0), Emulator.current());
            }
        });
        Emulator.waitUntil("the save is reported", new Emulator.Check() {
            public boolean ok() {
                return Emulator.current() instanceof Alert && StringTable.strings[204].equals(((Alert) Emulator.current()).getString());
            }
        });
        Track t = read("music/tagged.mp3");
        Assert.assertEquals("New Title", t.tags[2]);
        Assert.assertEquals("Some Artist", t.tags[3]);
        // Had only the ID3v2 frames been rewritten, the old ID3v1 album "Coastlines" would fill
        // tags[4] here.
        Assert.assertNull("the cleared album: the ID3v1 block is written too", t.tags[4]);
        Assert.assertEquals("(13)Pop", t.tags[5]);
        // The bitrate field holds the header's bitrate index, not kbps: header byte 0x90 has 9 in
        // its top four bits, which means 128 kbps for MPEG-1 Layer III.
        Assert.assertEquals("the audio after the tag is kept: 128 kbps", 9, t.bitrate);
    }

    @Test
    public void id3v2FramesComeFirstAndId3v1FillsTheRest() throws Exception {
        Emulator.start();
        byte[] v2 = mp3(true, "V2 Title", "V2 Artist");
        byte[] both = new byte[v2.length + 128];
        System.arraycopy(v2, 0, both, 0, v2.length);
        System.arraycopy(id3v1("V1 Title", "V1 Artist", "V1 Album", 17), 0, both, v2.length, 128);
        Emulator.write(new File(Emulator.card, "music/both.mp3"), both);
        Track t = read("music/both.mp3");
        Assert.assertEquals("V2 Title", t.tags[2]);
        Assert.assertEquals("V2 Artist", t.tags[3]);
        Assert.assertEquals("V1 Album", t.tags[4]);
        // Album and genre come from ID3v1 because the ID3v2 tag has no TALB or TCON frame, and
        // genre byte 17 becomes "(17)Rock".
        Assert.assertEquals("(17)Rock", t.tags[5]);
        // In byte 0x90 the sample rate index is 0, which is 44.1 kHz for MPEG-1, and in byte 0x40
        // the channel mode is 01, joint stereo, giving two channels.
        Assert.assertEquals(44100, t.sampleRate);
        Assert.assertEquals(2, t.channels);

        byte[] plain = mp3(false, null, null);
        byte[] v1 = new byte[plain.length + 128];
        System.arraycopy(plain, 0, v1, 0, plain.length);
        System.arraycopy(id3v1("Only V1", "", "", 0), 0, v1, plain.length, 128);
        Emulator.write(new File(Emulator.card, "music/v1.mp3"), v1);
        t = read("music/v1.mp3");
        Assert.assertEquals("Only V1", t.tags[2]);
        Assert.assertNull("an empty field stays unset", t.tags[3]);
        Assert.assertEquals("(0)Blues", t.tags[5]);
        Assert.assertEquals(9, t.bitrate);
        Assert.assertTrue(t.loaded);

        Emulator.writeWav(new File(Emulator.card, "music/pcm.wav"), 1500);
        Assert.assertEquals("a WAV's samples hold no MPEG frame header", -1, read("music/pcm.wav").sampleRate);
    }

    private static Track read(String name) {
        Track t = new Track();
        t.tags[0] = "file:///c/" + name;
        t.tags[1] = name.substring(name.lastIndexOf('/') + 1);
        TagReader.readTags(t, Settings.metaFlags, false);
        return t;
    }

    /** Runs on Display2's event thread, as key events do: open a URL in the list, or choose menu entry n. */
    private static void edt(final String url, final int entry) throws Exception {
        Emulator.onEdt(new Runnable() {
            public void run() {
                if (url != null) {
                    list().loadUrl("");
                    list().loadUrl(url);
                } else {
                    list().onResult(new Selection(MenuRegistry.menuItems[entry]));
                }
            }
        });
    }

    /**
     * Depth-first search from the current view, where the first PlaylistScreen found wins and
     * elementAt(0) throws ArrayIndexOutOfBoundsException when none is shown.
     */
    static PlaylistScreen list() {
        Vector found = new Vector();
        find(AppCore.getInstance().getCurrentView(), found);
        return (PlaylistScreen) found.elementAt(0);
    }

    private static void find(UiComponent c, Vector found) {
        if (c instanceof PlaylistScreen) {
            found.addElement(c);
        }
        if (c instanceof ViewGroup) {
            for (Enumeration e = ((ViewGroup) c).getChildren(); e.hasMoreElements();) {
                find((UiComponent) e.nextElement(), found);
            }
        }
    }

    /** ID3v2.3 (title and artist, ISO-8859-1) when tagged, then 20 MPEG-1 Layer III frames, 128 kbps, 44.1 kHz. */
    static byte[] mp3(boolean tagged, String title, String artist) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tagged) {
            byte[] tit = frame("TIT2", title);
            byte[] tpe = frame("TPE1", artist);
            int size = tit.length + tpe.length;
            // The header is "ID3", version 3.0, no flags, then a synchsafe size of 7 bits per
            // byte, of which only the last two bytes are written, enough below 16384. For example,
            // "Old Title" and "Some Artist" make frames of 20 and 22 bytes, so size 42 writes 0
            // and 42.
            out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 127) });
            out.write(tit);
            out.write(tpe);
        }
        for (int i = 0; i < 20; i++) {
            // 417 bytes is 144 × 128000 / 44100 rounded down, the length of an unpadded frame; FF
            // FB means sync, MPEG-1, Layer III and no CRC, and the body stays zero.
            byte[] f = new byte[417];
            f[0] = (byte) 0xFF;
            f[1] = (byte) 0xFB;
            f[2] = (byte) 0x90;
            f[3] = 0x40;
            out.write(f);
        }
        return out.toByteArray();
    }

    /**
     * An ID3v2.3 frame holds a four-byte id, a size of which only the low byte is set, two flag
     * bytes, then encoding byte 0 (ISO-8859-1) and the text. For example, "V2 Title" gives size 9
     * in 19 bytes, and texts over 254 bytes overflow the one size byte.
     */
    private static byte[] frame(String id, String text) throws Exception {
        byte[] t = text.getBytes("ISO-8859-1");
        byte[] f = new byte[11 + t.length];
        System.arraycopy(id.getBytes("ISO-8859-1"), 0, f, 0, 4);
        f[7] = (byte) (1 + t.length);
        System.arraycopy(t, 0, f, 11, t.length);
        return f;
    }

    /**
     * The 128-byte block holds "TAG", then zero-padded 30-byte title, artist and album at offsets
     * 3, 33 and 63, and the genre number last. Each text must fit in 30 bytes or it runs into the
     * next field.
     */
    private static byte[] id3v1(String title, String artist, String album, int genre) throws Exception {
        byte[] b = new byte[128];
        b[0] = 'T';
        b[1] = 'A';
        b[2] = 'G';
        String[] s = { title, artist, album };
        for (int k = 0; k < 3; k++) {
            byte[] t = s[k].getBytes("ISO-8859-1");
            System.arraycopy(t, 0, b, 3 + 30 * k, t.length);
        }
        b[127] = (byte) genre;
        return b;
    }
}
