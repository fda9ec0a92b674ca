import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Assert;
import org.microemu.app.Headless;

import server.MusicServer;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless mode with the properties and
 * arguments of README's start command: a temporary home (memory card and record stores), the server
 * stand-in reached through the JVM's proxy settings, and AMMS present. Tests then drive it with
 * Display2's key codes.
 */
final class Emulator {

    static File home;

    /** The memory card's first root, file:///c/. */
    static File card;

    static File serverData;

    static MusicServer server;

    private static boolean started;

    private Emulator() {
    }

    /**
     * The emulator starts only once per JVM; later calls return at once.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            start(Files.createTempDirectory("player-home").toFile());
        }
    }

    static synchronized void start(File folder) throws Exception {
        // Set first, so a start that fails is not tried again in the same JVM.
        started = true;
        home = folder;
        card = new File(home, ".microemulator/filesystem/c");
        // Checked before mkdirs. A restart on the same home finds the card and does not rewrite
        // the sample songs.
        boolean first = !card.exists();
        card.mkdirs();
        serverData = new File(home, "server");
        System.setProperty("user.home", home.getPath());
        System.setProperty("sms.record", new File(home, "sms.txt").getPath());
        server = new MusicServer(serverData, TTPod.class.getName());
        // Port 0 takes a free port. The proxy settings below send the MIDlet's HTTP requests to
        // this server.
        server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // README's start.sh: its fixed -D properties, and MicroEmulator's arguments after the window's Main.
        String line = new String(Files.readAllBytes(new File("start.sh").toPath()), "UTF-8").replace("\\\n", " ");
        // Keeps the text from the start of the line that names org.microemu.app.Main.
        line = line.substring(line.lastIndexOf('\n', line.indexOf("org.microemu.app.Main")));
        List<String> args = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
        for (String a : args) {
            // Properties that use shell variables ('$') are skipped because they cannot be
            // resolved here.
            if (a.startsWith("-D") && a.indexOf('$') < 0) {
                System.setProperty(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            }
        }
        // Only the arguments after the Main class reach Headless.
        args = args.subList(args.indexOf("org.microemu.app.Main") + 1, args.size());
        if (first) {
            writeWav(new File(card, "music/Artist A - First Song.wav"), 1500);
            writeWav(new File(card, "music/Artist B - Second Song.wav"), 1500);
        }
        Headless.main(args.toArray(new String[0]));
        // Waits up to 10 s (200 × 50 ms) for a Form at startup and accepts it with the MIDlet's
        // okCommand.
        for (int i = 0; i < 200 && !(current() instanceof Form); i++) {
            Thread.sleep(50);
        }
        if (current() instanceof Form) {
            command("okCommand");
        }
        // Waits up to 20 s for the main view.
        for (int i = 0; i < 400 && !mainShown(); i++) {
            Thread.sleep(50);
        }
        Assert.assertTrue("the main view shows", mainShown());
        idle();
    }

    /**
     * A restart: the MIDlet run again in another JVM on the same home (card and record stores);
     * answers the values of the named static fields ("Settings.playMode") once its main view shows.
     */
    static Properties restart(String... fields) throws Exception {
        // The child JVM runs this class's main on the same home, followed by the field names.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "Emulator", home.getPath()));
        cmd.addAll(Arrays.asList(fields));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Properties values = new Properties();
        // Reads the child's stdout until it closes; the child's stderr goes to this process.
        values.load(p.getInputStream());
        Assert.assertEquals("the restarted MIDlet ran", 0, p.waitFor());
        return values;
    }

    public static void main(String[] args) throws Exception {
        java.io.PrintStream out = System.out;
        // Standard output is kept for the name=value lines only; everything else printed goes to
        // standard error.
        System.setOut(System.err);
        start(new File(args[0]));
        Thread.sleep(1000); // the start path's last steps after the main view (resume at start opening its Player)
        for (int i = 1; i < args.length; i++) {
            String name = args[i];
            Field f = Class.forName(name.substring(0, name.indexOf('.'))).getDeclaredField(name.substring(name.indexOf('.') + 1));
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof int[]) {
                v = Arrays.toString((int[]) v);
            } else if (v instanceof Object[]) {
                v = Arrays.deepToString((Object[]) v);
            }
            // Backslashes are doubled because Properties.load reads a backslash as an escape.
            out.println(name + "=" + String.valueOf(v).replace("\\", "\\\\"));
        }
        out.flush();
        // Ends the JVM even though emulator threads are still running.
        System.exit(0);
    }

    private static boolean mainShown() {
        return current() == Display2.getInstance() && AppCore.getInstance().getCurrentView() != null;
    }

    static Displayable current() {
        TTPod midlet = TTPod.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Opens the MAIN menu with the left soft key and chooses MenuRegistry.menuItems[n] level by level with down and fire. */
    static void menu(int... path) throws Exception {
        key(-6);
        ActionItem m = MenuRegistry.getMenu("MAIN");
        for (int n : path) {
            // At most getCount() presses of down per level.
            for (int i = 0; i < m.getCount() && m.getSelectedChild() != MenuRegistry.menuItems[n]; i++) {
                key(-2);
            }
            Assert.assertSame("menu entry " + n + " (popup " + AppCore.getInstance().getActivePopup() + ")", MenuRegistry.menuItems[n], m.getSelectedChild());
            key(-5);
            // The next level is the chosen entry's own menu.
            m = MenuRegistry.menuItems[n].getButton();
        }
    }

    /** Chooses the command with this label on the displayed LCDUI screen, as its soft key does; false when it has none. */
    static boolean choose(String label) throws Exception {
        final Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        final javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener) listener.invoke(d);
        for (Object o : (java.util.Vector<?>) commands.invoke(d)) {
            final Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                onUi(new Runnable() {
                    public void run() {
                        l.commandAction(c, d);
                    }
                });
                idle();
                return true;
            }
        }
        return false;
    }

    /** Chooses one of the MIDlet class's own commands on the displayed screen. */
    static void command(String field) throws Exception {
        Field f = TTPod.class.getDeclaredField(field);
        f.setAccessible(true);
        TTPod.getInstance().commandAction((Command) f.get(null), current());
    }

    /** A key pressed and released, as the device's keypad delivers it to Display2. */
    static void key(final int code) throws Exception {
        onUi(new Runnable() {
            public void run() {
                Display2.getInstance().keyPressed(code);
                Display2.getInstance().keyReleased(code);
            }
        });
        idle();
    }

    /** Runs on the display's event thread and waits for it. */
    static void onUi(Runnable task) throws Exception {
        final Object done = new Object();
        // The flag guards against waking without the task having run; each wait lasts 5 s and the
        // loop repeats with no overall limit.
        final boolean[] ran = { false };
        final Runnable inner = task;
        synchronized (done) {
            Display.getDisplay(TTPod.getInstance()).callSerially(new Runnable() {
                public void run() {
                    try {
                        inner.run();
                    } finally {
                        synchronized (done) {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                }
            });
            while (!ran[0]) {
                done.wait(5000);
            }
        }
    }

    /**
     * Runs on Display2's own event thread, where key events are handled (list and menu handlers):
     * run there, not through onUi, code that reaches ListBox, which waits for that thread.
     */
    static void onEdt(Runnable task) throws Exception {
        Display2.getInstance().callSerially(task);
        idle();
    }

    /** Lets pending transitions, repaints and serial calls run. */
    static void idle() throws Exception {
        // After the pause, the empty serial call returns only once the calls queued before it have
        // run.
        Thread.sleep(300);
        onUi(new Runnable() {
            public void run() {
            }
        });
    }

    /** The screen's colour at (2, 160), where the main view shows its background. */
    static int pixel() {
        int[] rgb = new int[1];
        Display2.getInstance().getBackBuffer().getRGB(rgb, 0, 1, 2, 160, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static void waitUntil(String what, Check check) throws Exception {
        // Up to 30 s (600 × 50 ms).
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        Assert.assertTrue(what, check.ok());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** A mono 8 kHz 16-bit PCM WAV file of the given length. */
    static void writeWav(File f, int millis) throws IOException {
        // At 8 kHz there are 8 samples per ms. For example, 1500 ms gives 12000 samples and 24000
        // data bytes.
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // DataOutputStream writes big-endian, so each number is byte-reversed to get WAV's
        // little-endian order.
        d.writeBytes("RIFF");
        // The RIFF size is 36 header bytes plus the data. For example, 36 + 24000 = 24036.
        d.writeInt(Integer.reverseBytes(36 + samples * 2));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        // The byte rate is 8000 samples × 2 bytes; the block size is 2 and there are 16 bits per
        // sample.
        d.writeInt(Integer.reverseBytes(16000));
        d.writeShort(Short.reverseBytes((short) 2));
        d.writeShort(Short.reverseBytes((short) 16));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++) {
            // A sine of i/4 repeats about every 25 samples (about 318 Hz) with an amplitude of
            // 8000.
            d.writeShort(Short.reverseBytes((short) (Math.sin(i / 4.0) * 8000)));
        }
        write(f, out.toByteArray());
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
