import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that owns the back buffer and a single event dispatch thread (EDT).
 * <p>
 * The EDT runs queued runnables, plays transitions, dispatches queued key and pointer
 * events to the current screen, repaints dirty components and ticks the current screen.
 * <br><br>
 * 全屏画布，持有后台缓存图像和唯一的事件线程(EDT)。
 */
public final class Display2 extends Canvas implements Runnable, CommandListener {

    /* The following platform constants identify various handset manufacturers */
    public static final int SUN_J2ME = 0;
    /**
     * Values stored in platform; if no property match or class probe succeeds, platform keeps its
     * default 0, which is SUN_J2ME.
     */
    public static final int SIEMENS_M55 = 1;
    public static final int MOTOROLA_YES = 2;
    public static final int NOKIA_SERIES_60 = 3;
    public static final int BLACKBERRY_JAVA = 4;
    public static final int LG_GDC = 5;
    public static final int SONYERICSSON_COMMON = 6;
    public static final int SAMSUNG = 7;
    public static final int INTENT = 8;

    private static boolean initialized = false;

    /**
     * Milliseconds the EDT waits on the lock after each transition step.
     * <br><br>译文: 每次处理过渡效果后线程等待的时间, 单位: 毫秒.
     */
    private static int idleWaitMillis = 1;       /*ms*/

    /**
     * The transform (a Sprite TRANS_* value) used when the back buffer is drawn to the screen.
     * <br><br>译文: 绘制缓存图像时使用的变换方式.
     */
    private int orientation;

    /**
     * The current drawing width in pixels.
     * <br><br>
     * 当前绘制区域的宽度，单位:像素
     */
    private int width;

    /**
     * The current drawing height in pixels.
     * <br><br>
     * 当前绘制区域的高度，单位:像素
     */
    private int height;

    /**
     * The detected handset platform.
     *
     * <br><br>译文: 当前平台.
     */
    private static int platform;

    /**
     * The back buffer that is used as an intermediate canvas on which all drawing takes place.
     * <br><br>译文: 这个缓存的图像用于所有的绘制功能。
     */
    private Image backBuffer;

    /**
     * True while another Displayable is shown instead of this canvas.
     */
    private boolean displayableShown = false;

    /**
     * The single lock used to synchronize the queues of this class and to wake up the EDT.
     * <br><br>译文: 线程锁.
     */
    static final Object lock = new Object();

    /**
     * Represents the time interval in milliseconds between each rendering call.
     * <br><br>
     * 代表渲染时间间隔. 单位: 毫秒.
     */
    private int frameInterval = 30;

    /**
     * The EDT thread running all game logic and drawing.
     * <br><br>译文: 在这个线程中执行所有游戏的逻辑和绘制.
     */
    private Thread eventThread;

    /**
     * The current (active) game screen.
     * <br><br>
     * 译文: 当前的游戏屏幕.
     */
    private ContainerScreen currentScreen;

    /**
     * Runnables queued for execution on the EDT.
     * <br><br>译文: 等待在EDT中执行的任务.
     */
    private Vector pendingRunnables = new Vector();
    /**
     * Both queues hold GameObject objects; each EDT pass advances only the head of one of them by
     * a single step.
     */
    private Vector pendingEvents = new Vector();
    private Vector pendingOverlays = new Vector();
    /**
     * Holds int arrays of the form {type, args...}: 1 pointer pressed, 2 pointer released, 3 drag,
     * 4 key pressed, 5 key released, 7 size change.
     */
    private Vector pendingKeyEvents = new Vector();

    /**
     * All items that will need to be repainted on the next repaint call.
     * <br><br>译文: 下一次重绘时需要重新绘制的项.
     */
    private UiComponent[] dirtyItems = new UiComponent[50];

    /* The items being painted; swapped with dirtyItems on each flush */
    private UiComponent[] paintingItems = new UiComponent[50];

    /**
     * The index of the next free item in the array.
     * <br><br>译文：用来追加新的项.
     */
    private int dirtyCount = 0;

    /**
     * While true, the EDT calls keyRepeated(repeatKeyCode) each time nextRepeatTime has passed;
     * cleared on key release, hideNotify and setDisplayable.
     */
    private boolean repeatingKey;

    /**
     * keyHeld keeps isIdle false while a key is down; pressSeen must be set by a press before
     * releases are accepted.
     */
    private boolean keyHeld;
    private boolean pressSeen = false;

    private int keyRepeatTimeout = 1000;        /* ms */
    private long nextRepeatTime;
    private int repeatKeyCode;
    /**
     * Example: a press at t=0 gives the first repeat at t>=800 ms, then one every 10 ms. Because
     * each non-transition pass waits about frameInterval, in practice repeats come at most once
     * per pass.
     */
    private int keyRepeatDelay = 800;           /* ms */
    private int keyRepeatInterval = 10;         /* ms */

    /**
     * Set when a transition is queued and cleared when one finishes; while set, input callbacks
     * return early and queued key events are not dispatched.
     */
    private boolean busy = false;

    /**
     * Counts drag callbacks since the last accepted pointer release.
     */
    private int dragCount = 0;

    static {
        AlertType[] types = {AlertType.ALARM, AlertType.CONFIRMATION, AlertType.ERROR, AlertType.INFO,
                AlertType.WARNING};
    }

    /**
     * The singleton display instance used to host all drawing and eventing.
     *
     * <br><br>译文: 单例
     */
    private final static Display2 instance = new Display2();

    /**
     * The Display of the MIDlet, set during initialisation.
     */
    private static Display display;

    /**
     * The MIDlet passed during initialisation.
     */
    private static MIDlet midlet;

    /**
     * The translated key code of the last key pressed.
     * <br><br>
     * It is set in keyPressed() and checked in keyReleased() so that only the release of the same key is reported.
     */
    private int lastKeyCode;

    /**
     * Runs while the class initialises the singleton, before init, so display and midlet are
     * still null here.
     */
    private Display2() {
        super();

        // Full-screen mode is set before reading the size so that width and height cover the whole
        // screen.
        setFullScreenMode(true);

        width = super.getWidth();
        height = super.getHeight();

        try {
            // First, try the platform property
            String abstractPlatform = System.getProperty("microedition.platform");
            // First match wins, so the order of these checks matters; the match is case-sensitive.
            // A null property makes indexOf throw, and the catch below falls through to class
            // probing.
            if (abstractPlatform.indexOf("Nokia") >= 0) {
                platform = NOKIA_SERIES_60;
                return;
            } else if (abstractPlatform.indexOf("SonyEricsson") >= 0) {
                platform = SONYERICSSON_COMMON;
                return;
            } else if (abstractPlatform.indexOf("SunMicrosystems") >= 0) {
                platform = SUN_J2ME;
                return;
            } else if (abstractPlatform.indexOf("Samsung") >= 0) {
                platform = SAMSUNG;
                return;
            } else if (abstractPlatform.indexOf("intent") >= 0) {
                platform = INTENT;
                return;
            } else if (abstractPlatform.indexOf("Motorola") >= 0) {
                platform = MOTOROLA_YES;
                return;
            } else if (abstractPlatform.indexOf("LG") >= 0) {
                platform = LG_GDC;
                return;
            } else if (abstractPlatform.indexOf("Siemens") >= 0) {
                platform = SIEMENS_M55;
                return;
            } else if (abstractPlatform.indexOf("j2me") >= 0) {
                platform = MOTOROLA_YES;
                return;
            }
        } catch (Exception ex) {
        	// Try to find in Class
        }

        // Class probes run only if no property matched; each is tried only when the previous class
        // is missing, so the first class found decides.
        try {
            Class.forName("com.siemens.mp.game.Light");
            platform = SIEMENS_M55;
            return;
        } catch (ClassNotFoundException ex) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                platform = MOTOROLA_YES;
                return;
            } catch (ClassNotFoundException exe) {
                try {
                    Class.forName("com.nokia.mid.ui.FullCanvas");
                    platform = NOKIA_SERIES_60;
                    return;
                } catch (ClassNotFoundException e) {
                    try {
                        Class.forName("net.rim.device.api.system.Application");
                        platform = BLACKBERRY_JAVA;
                        return;
                    } catch (ClassNotFoundException except) {
                        try {
                            Class.forName("com.mot.iden.util.Base64");
                            platform = LG_GDC;
                            return;
                        } catch (Throwable t) {
                            try {
                                // Last probe; if it fails, platform keeps its default value.
                                Class.forName("com.samsung.util.Vibration");
                                platform = SAMSUNG;
                                return;
                            } catch (Throwable exept) {
                                // 识别不了, 保持默认值
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the single Display2 instance.
     */
    public static Display2 getInstance() {
        return instance;
    }

    /**
     * Binds the display to the MIDlet, creates the back buffer and starts the EDT
     * if it is not running yet.
     *
     * @param parent the midlet this program is bound to
     */
    public final static void init(MIDlet parent) {
        // May be called again: the back buffer is recreated each time, but the EDT is started only
        // once.
        midlet = parent;
        display = Display.getDisplay(midlet);

        /* Create the back buffer image */
        instance.createBackBuffer();

        /* start the drawing and eventing thread */
        if (instance.eventThread == null) {
            // Started after display and the back buffer exist, because the EDT paints into
            // backBuffer.
            instance.eventThread = new Thread(instance, "EDT");
            instance.eventThread.start();
        }
    }

    /**
     * Creates the back buffer with the current drawing width and height.
     * <br><br>译文: 按当前绘制区域的宽度和高度创建缓存图像.
     */
    private void createBackBuffer() {
        /* Synchronize on the lock to prevent corruption during change */
        synchronized (lock) {
            backBuffer = null; // will need a new one
            backBuffer = Image.createImage(width, height); // create back buffer image based on draw area size
        }
    }

    /**
     * Sets the current game screen.
     * <br><br>
     * When called from another thread the change is queued and performed on the EDT.
     * <br><br>译文: 设置显示的屏幕，在非事件线程中调用时会放到事件线程中执行.
     */
    public final void setScreen(ContainerScreen screen) {
        /* clear any pending paint requests */
        dirtyCount = 0;

        // Calling this before init throws.
        if (eventThread == null) {
            throw new IllegalStateException("本操作之前需要先初始化(init()方法)");
        }

        // From other threads the change is queued and this returns at once; the caller does not
        // wait for it.
        if (!isEventThread()) {
            queueRunnable(new SetScreenTask(this,
            screen));

            return;
        }

        // The old screen is deselected and hidden before the new one is shown.
        if (currentScreen != null) {
            currentScreen.setSelected(false);

            if (currentScreen.isActive()) {
                currentScreen.onHide();
            }
        }

        if (screen != null) {
            if (screen.isScreenActive()) {
                /* Place the screen at (0,0) with the size of the drawing area */
                screen.setLocation(0, 0);
                screen.setSize(width, height);
            }

            if (!screen.isActive()) {
                screen.onShow();
            }

            screen.setNeedsRepaint(true);
        }

        // The notify wakes the EDT from its first loop, but the EDT can only re-check
        // currentScreen after this block releases the lock, so it sees the new screen.
        synchronized (lock) {
            lock.notifyAll();

            // If the canvas was not current, this calls remove() on the old screen, because
            // currentScreen is only replaced on the next line.
            ensureDisplayCurrent();
            currentScreen = screen;

            if (currentScreen != null) {
                currentScreen.setSelected(true);

                // Reset so that releasing a key pressed on the previous screen is not reported to
                // this one.
                lastKeyCode = 0;

                /* Size our new screen appropriately */
                if (isEventThread() && currentScreen.isScreenActive() && (currentScreen.getWidth() != getWidth() || currentScreen.getHeight() != getHeight()) ) {
                    currentScreen.setBounds(0, 0, getWidth(), getHeight());
                    currentScreen.setNeedsRepaint(true);
                }

                requestRepaint(currentScreen);
            }
        }
    }

    /**
     * Setting busy blocks key and pointer input until a transition finishes.
     */
    public final void addPendingEvent(GameObject l) {
        synchronized (lock) {
            pendingEvents.addElement(l);
            busy = true;
            lock.notifyAll();
        }
    }

    public final void addPendingOverlay(GameObject l) {
        synchronized (lock) {
            pendingOverlays.addElement(l);
            busy = true;
            lock.notifyAll();
        }
    }

    /**
     * Makes this Canvas the current displayable.
     *
     * <br><br>译文: 确保本Canvas是当前显示的对象.
     */
    public final void ensureDisplayCurrent() {
        if (display == null) {
            throw new IllegalStateException("Display is null");
        }
        // Switching back clears displayableShown so requestRepaint accepts requests again;
        // full-screen mode is reapplied after setCurrent.
        if (display.getCurrent() != this) {
            displayableShown = false;
            display.setCurrent(this);
            setFullScreenMode(true);

            if (currentScreen != null) {
                currentScreen.remove();
            }
        }
    }

    public final void setDisplayable(Displayable item) {
        if (display == null) {
            throw new IllegalStateException("Display is null");
        }

        // Key and pointer state is cleared because this canvas gets no release events while
        // another Displayable is current.
        if (display.getCurrent() != item) {
            repeatingKey = false;
            keyHeld = false;
            nextRepeatTime = 0;
            repeatKeyCode = 0;
            pressSeen = false;
            display.setCurrent(item);

            // While true, every requestRepaint call is dropped, not deferred.
            displayableShown = true;
        }
    }

    public final boolean isDisplayableShown() {
        return displayableShown;
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * Marks a component as dirty so that it is painted on the next flush.
     *
     * <br><br>译文:标识为脏的数据,并保存,便于重新绘制.
     */
    public final void requestRepaint(UiComponent component) {
        // Requests made while another Displayable is shown are lost, not saved for later.
        if ((component == null) || displayableShown) {
            return;
        }

        synchronized (lock) {
            /* Do not queue the same component twice */
            for (int i = 0; i < dirtyCount; i ++) {
                if (dirtyItems[i] == component) {
                    return;
                }
            }

            // When all 50 slots are taken the request is dropped; the component is not painted
            // until it is requested again.
            if (dirtyCount >= dirtyItems.length) {
                System.out.println("绘制请求过多！Drawing too many requests!!");
                return;
            }

            dirtyItems[dirtyCount] = component;
            dirtyCount++;

            lock.notifyAll();
        }
    }

    /**
     * Returns true if the current thread happens to be the event dispatch thread
     *
     * <br><br>译文: 如果当前是事件线程，就返回true.
     */
    public final boolean isEventThread() {
        if (eventThread == Thread.currentThread()) {
            return true;
        }

        return false;
    }

    /**
     * Queues the Runnable for execution on the EDT and wakes the EDT up.
     * <br><br>
     * Must not be called from the EDT, otherwise an IllegalStateException is thrown.
     *
     * @param r the Runnable to queue
     */
    private void queueRunnable(Runnable r) {
        // callSerially waits for the EDT to run the task, so a call from the EDT itself would wait
        // forever.
        if (isEventThread()) {
            throw new IllegalStateException("Call serially must never be invoked from the EDT");
        }

        synchronized (lock) {
            pendingRunnables.addElement(r);
            lock.notifyAll(); // wake the event thread
        }
    }

    /**
     * Runs the Runnable on the EDT and blocks the calling thread until it has finished.
     *
     * <br><br>译文: 在事件线程中执行，并等待执行完毕
     * @param r Runnable
     * @see #queueRunnable
     */
    public final void callSerially(final Runnable r) {
        // Blocks until the task reports finished; runQueuedRunnables notifies the lock after each
        // batch to end this wait.
        SyncTask lSyncOrCall = new SyncTask(r, 0);

        queueRunnable(lSyncOrCall);

        synchronized (lock) {
            // The loop re-checks because the lock is shared and notify may come for other reasons;
            // interrupts are ignored.
            while (!lSyncOrCall.isFinished()) {
                try {
                    lock.wait(); // wait and can lock again when wait returns
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Whether the EDT has nothing to do and may wait for a notification.
     * @see #run
     */
    private boolean isIdle() {
        // Called with the lock held; the EDT waits only when this is true, and every queueing
        // method notifies the lock to end that wait.
        if ((currentScreen == null || !currentScreen.hasObservers()) && (pendingEvents == null || pendingEvents.size() == 0) && (pendingOverlays == null || pendingOverlays.size() == 0) && pendingKeyEvents.size() == 0 && (dirtyCount != 0 ? false : true) && pendingRunnables.size() == 0 && !repeatingKey && !keyHeld) {
            return true;
        }

        return false;
    }

    /**
     * The EDT's main run method. It is executed upon thread start.
     */
    public final void run() {

        /* This initial code block is executed until the first screen is set. */
        try {
            // The lock stays held here except while waiting, so runnables and transition steps in
            // this phase run under it. A SetScreenTask queued by setScreen sets currentScreen and
            // ends this loop. Any Throwable ends this phase and the main loop starts.
            synchronized (lock) {
                while (currentScreen == null) {
                    if (isIdle()) {
                        lock.wait();
                    }

                    if (pendingEvents != null && pendingEvents.size() > 0) {
                        processEvent();
                    } else if (pendingOverlays != null && pendingOverlays.size() > 0) {
                        processOverlay();
                    } else {
                        runQueuedRunnables();
                    }
                }
            }

        } catch (final Throwable t) {
        }

        /* The main loop after a screen has been set. */
        while (true) {
            try {
                synchronized (lock) {
                    // wait until there is something to do
                    if (isIdle()) {
                        lock.wait();
                    }
                }

                long frameStartTime = System.currentTimeMillis();

                try {
                    // Transitions take the whole pass: continue skips input dispatch, flushing,
                    // tick and runnables. Overlays run before events.
                    if ((pendingEvents != null && pendingEvents.size() != 0) || (pendingOverlays != null && pendingOverlays.size() != 0)) {
                        /* A running transition takes the whole step */
                        if (pendingOverlays != null && pendingOverlays.size() != 0) {
                            processOverlay();
                            continue;
                        } else if (pendingEvents != null && pendingEvents.size() != 0) {
                            processEvent();
                            continue;
                        }
                    } else {
                        // Example with frameInterval 30: start 1000, now 1010 gives end 1011, so
                        // the first wait is 19 ms; the loop ends once about 29 ms have passed.
                        long frameEndTime = System.currentTimeMillis() + 1;

                        while (frameEndTime - frameStartTime < frameInterval) {
                            synchronized (lock) {
                                // Math.max keeps the timeout at least 1, since wait(0) would block
                                // until notified. A notify ends a wait early, but the loop waits
                                // again until the interval is over.
                                lock.wait(Math.max(1, frameInterval - (frameEndTime - frameStartTime)));
                            }

                            frameEndTime = System.currentTimeMillis() + 1;
                        }
                    }
                } catch (Exception ignored) {
                }

                /* While not busy, dispatch the queued key and pointer events. */
                while (pendingKeyEvents.size() > 0 && !busy) {
                    // Read without the lock; Vector's own synchronisation keeps each call atomic
                    // while other threads append.
                    int[] inputEvent = (int[]) pendingKeyEvents.elementAt(0);
                    pendingKeyEvents.removeElementAt(0);

                    // Mapping: 1 pointerPressed, 2 pointerReleased, 3 pointerDragged, 4 keyPressed, 5 keyReleased. A type with no
                    // case here is removed without a call.
                    switch (inputEvent[0]) {
                        case 1:
                            currentScreen.pointerPressed(inputEvent[1], inputEvent[2]);
                            break;
                        case 2:
                            currentScreen.pointerReleased(inputEvent[1], inputEvent[2]);
                            break;
                        case 3:
                            currentScreen.pointerDragged(inputEvent[1], inputEvent[2]);
                            break;
                        case 4:
                            currentScreen.keyPressed(inputEvent[1]);
                            break;
                        case 5:
                            currentScreen.keyReleased(inputEvent[1]);
                            break;
                    }
                }

                // A transition queued during dispatch postpones flushing and tick to a later pass.
                if ((pendingEvents == null || pendingEvents.size() == 0) && (pendingOverlays == null || pendingOverlays.size() == 0)) {
                    flushDirtyItems();
                    currentScreen.tick();
                }

                if (!busy) {
                    // repeat any held key
                    long now = System.currentTimeMillis();

                    if (repeatingKey) {
                        if (nextRepeatTime <= now) {
                            currentScreen.keyRepeated(repeatKeyCode);
                            // The next repeat time comes from a fresh clock read, not from
                            // nextRepeatTime, so delays do not pile up into bursts.
                            nextRepeatTime = System.currentTimeMillis() + keyRepeatInterval;
                        }
                    }

                    if (keyHeld) {
                        if (keyRepeatTimeout <= now) {
                            keyHeld = false;
                        }
                    }
                }

                // Runnables run last in each pass, after tick.
                runQueuedRunnables();

            } catch (Throwable t) {
                // should not stop the EDT, although problems exist in the current tick
                t.printStackTrace();
            }
        }
    }

    /**
     * Paints all dirty components into the back buffer and repaints the canvas.
     * <br><br>
     * 将需要绘制的对象绘制到缓存图像中.
     */
    private void flushDirtyItems() {
        int count;
        UiComponent[] temp;

        /* Swap the arrays atomically */
        synchronized (lock) {
            count = dirtyCount;
            temp = dirtyItems;
            dirtyItems = paintingItems;
            paintingItems = temp;
            dirtyCount = 0;
        }

        if (count > 0) {
            GraphicsWrapper g = new GraphicsWrapper(backBuffer.getGraphics());

            for (int i = 0; i < count; i ++) {
                UiComponent dirtyItem = paintingItems[i];

                if (dirtyItem != null && dirtyItem.isEnabled()) {
                    if (dirtyItem.isNeedsRepaint()) {
                        dirtyItem.markClean();
                    }

                    // Cleared so that no stale reference is left when this array becomes
                    // dirtyItems again.
                    paintingItems[i] = null; // only draw the object at most once this tick

                    Rect clip = dirtyItem.getClip();
                    int absX = dirtyItem.getAbsoluteX();
                    int absY = dirtyItem.getAbsoluteY();
                    dirtyItem.clearClip(null);

                    if (clip == null) {
                        g.setClip(absX, absY, dirtyItem.getWidth(), dirtyItem.getHeight());
                    } else {
                        g.setClip(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight());
                    }

                    // The clip is set before translating, so it is in absolute coordinates;
                    // translating back keeps the next component's clip absolute as well.
                    g.translate(absX, absY);
                    dirtyItem.paint(g); // to paint the objects on the graphics
                    g.translate(-absX, -absY);
                }
            }

            repaint();
            // serviceRepaints blocks until paint has run, so the back buffer reaches the screen
            // before the next pass draws into it again.
            serviceRepaints();
        }
    }

    /**
     * Draws the back buffer with the current orientation transform.
     * On LG_GDC a transformed copy of the image is drawn instead of using drawRegion.
     */
    protected final void paint(Graphics g) {
        // A local copy, so a createBackBuffer call replacing the field cannot change the image
        // during this call; null before init.
        Image b = backBuffer;

        if (b != null) {
            if (platform == LG_GDC) {
                // This branch builds a transformed full-size copy of the buffer on every paint.
                g.drawImage(
                        Image.createImage(b,
                        0,
                        0,
                        b.getWidth(),
                        b.getHeight(),
                        orientation),
                        0,
                        0,
                        0);
            } else {
                g.drawRegion(b,
                        0,
                        0,
                        b.getWidth(),
                        b.getHeight(),
                        orientation,
                        0,
                        0,
                        0);
            }
        }
    }

    /**
     * Advances the first pending overlay by one step.
     * <p>
     * The overlay is shown if needed; when it reports that it is done it is removed,
     * reset, the queued key events are dropped and the busy state is cleared,
     * otherwise it is painted into the back buffer.
     */
    private void processOverlay() {
        GameObject l;
        // Callers check that the queue is non-empty first; elementAt(0) on an empty Vector throws.
        if ((l = (GameObject) pendingOverlays.elementAt(0)) != null) {

            if (!l.isShown()) {
                l.show();
            }

            if (!l.update()) { // the overlay is done
                pendingOverlays.removeElementAt(0);
                l.reset();
                // Input collected during the transition is discarded rather than dispatched
                // afterwards.
                pendingKeyEvents.removeAllElements();
                busy = false;
            } else {
                l.paint(new GraphicsWrapper(backBuffer.getGraphics()));
            }

            this.repaint();
            serviceRepaints();
        }

        // A notify ends this wait early; the wait paces the transition steps.
        if (idleWaitMillis > 0) {
            try {
                synchronized (lock) {
                    lock.wait(idleWaitMillis);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Advances the first pending event by one step.
     * <p>
     * The event is hidden if needed; when it reports that it is done it is removed,
     * reset, the queued key events are dropped and the busy state is cleared,
     * otherwise it is painted into the back buffer.
     */
    private void processEvent() {
        GameObject evt;
        if ((evt = (GameObject) pendingEvents.elementAt(0)) != null) {
            if (!evt.isHidden()) {
                evt.hide();
            }

            if (!evt.update()) { // the event is done
            	pendingEvents.removeElementAt(0);
                evt.reset();
                // Input collected during the transition is discarded rather than dispatched
                // afterwards.
                pendingKeyEvents.removeAllElements();
                busy = false;
            } else {
                evt.paint(new GraphicsWrapper(backBuffer.getGraphics()));
            }

            this.repaint();
            serviceRepaints();
        }

        if (idleWaitMillis > 0) {
            try {
                synchronized (lock) {
                    lock.wait(idleWaitMillis);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs all queued runnables on the EDT and then notifies waiting threads.
     * <br><br>译文: 在事件线程中执行队列中的任务.
     */
    private void runQueuedRunnables() {
        int size;

        // The queue is copied and cleared before running, so runnables queued by other threads
        // while these run are kept for the next pass.
        if ((size = pendingRunnables.size()) > 0) {
            Runnable[] runnables = new Runnable[size];

            for (int i = 0; i < size; i ++) {
                runnables[i] = (Runnable) pendingRunnables.elementAt(i);
            }

            pendingRunnables.removeAllElements();

            /* execute postponed tasks because we are now in the EDT */
            for (int i = 0; i < size; i ++) {
                runnables[i].run();
            }

            // wake up anything that was asleep on the lock
            synchronized (lock) {
                // Wakes every thread blocked in callSerially so each can re-check its task.
                lock.notifyAll();
            }
        }
    }

    /**
     * Translates the key code and queues a key-pressed event for the EDT.
     * Also starts the key repeat state.
     */
    protected final void keyPressed(int i) {
        // Called on the platform's event thread; the event is only queued here and dispatched on
        // the EDT.
        if (busy || currentScreen == null) {
            return;
        }

        // Marks that a press was seen so the matching release is accepted.
        pressSeen = true;

        int keyCode = translateKey(i);
        queueKeyEvent(keyEvent(keyCode, true));
        repeatingKey = true;
        keyHeld = true;
        repeatKeyCode = keyCode;
        nextRepeatTime = System.currentTimeMillis() + keyRepeatDelay;
        lastKeyCode = keyCode;
    }

    /**
     * Stops key repeat and queues a key-released event for the EDT,
     * only if the key is the one that was last pressed.
     */
    protected final void keyReleased(int i) {
        if (!pressSeen) {
            return;
        }

        // Repeat stops before the busy check, so a key held when a transition starts does not keep
        // repeating.
        repeatingKey = false;
        keyHeld = false;

        if (busy || currentScreen == null) {
            return;
        }

        int keyCode = translateKey(i);

        // only the release of the key last pressed is reported
        if (keyCode != lastKeyCode) {
            return;
        }

        queueKeyEvent(keyEvent(keyCode, false));
    }

    /**
     * Queues a drag event for the EDT; the first drag events after a release are skipped.
     */
    protected final void pointerDragged(int x, int y) {
        if (busy || currentScreen == null) {
            return;
        }

        // The first 6 drags after an accepted release are dropped and the 7th onward is queued;
        // the counter only resets in pointerReleased.
        dragCount++;

        if (dragCount < 7) {
            return;
        }

        int[] mappedCoordinates = translatePointer(x, y);
        x = mappedCoordinates[0];
        y = mappedCoordinates[1];

        int[] dragEvent = {3, x, y};
        queueKeyEvent(dragEvent);
    }

    /**
     * Queues a pointer-pressed event with coordinates translated for the current orientation.
     */
    protected final void pointerPressed(int x, int y) {
        if (busy || currentScreen == null) {
            return;
        }

        pressSeen = true;

        int[] mappedCoordinates = translatePointer(x, y);
        x = mappedCoordinates[0];
        y = mappedCoordinates[1];

        queueKeyEvent(pointerEvent(x, y, true));
    }

    /**
     * Queues a pointer-released event with coordinates translated for the current orientation.
     */
    protected final void pointerReleased(int x, int y) {
        if (busy || currentScreen == null) {
            return;
        }

        // A release without an accepted press is ignored and leaves dragCount unchanged.
        if (!pressSeen) {
            return;
        }

        // reset the drag counter
        dragCount = 0;

        if (busy || currentScreen == null) {
            return;
        }

        int[] mappedCoordinates = translatePointer(x, y);
        x = mappedCoordinates[0];
        y = mappedCoordinates[1];

        queueKeyEvent(pointerEvent(x, y, false));
    }

    /**
     * Queues a size-change event if the new size differs from the current screen's size.
     */
    protected final void sizeChanged(int iWidth, int iHeight) {
        // The platform may call this before any screen is set; such calls are ignored.
        if (currentScreen == null) {
            return;
        }

        if (iWidth == currentScreen.getWidth() && iHeight == currentScreen.getHeight()) {
            return;
        }

        int[] sizeChange = {
        7, iWidth, iHeight};

        queueKeyEvent(sizeChange);
    }

    /**
     * Queues a key or pointer event for the EDT.
     *
     * @param event an int-array whose first value is the event type,
     * followed by its parameters.
     */
    private void queueKeyEvent(int[] event) {
        synchronized (lock) {
        	pendingKeyEvents.addElement(event);
            lock.notifyAll();
        }
    }

    private static int[] pointerEvent(int x, int y, boolean pressed) {
        if (pressed) {
            return new int[] { 1, x, y };
        } else {
            return new int[] { 2, x, y };
        }
    }

    private static int[] keyEvent(int keyCode, boolean pressed) {
        if (pressed) {
            return new int[] { 4, keyCode };
        } else {
            return new int[] { 5, keyCode };
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    public final ContainerScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Overrides Canvas: returns the drawing area, which is swapped for rotated orientations, while
     * super.getWidth() stays the physical width.
     */
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * @return the transform currently used for drawing the back buffer
     */
    public final int getOrientation() {
        return orientation;
    }

    /**
     * Example: a 240x320 screen with orientation 5 gives width 320 and height 240.
     */
    public final void setOrientation(int newOrientation) {
        orientation = newOrientation;
        boolean changed = false;

        switch (newOrientation) {
            case Sprite.TRANS_MIRROR_ROT270:
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_ROT270:
            case Sprite.TRANS_MIRROR_ROT90:
                /* rotated by 90 or 270 degrees: width and height are swapped */
                if (width != super.getHeight() || height != super.getWidth()) {
                    width = super.getHeight();
                    height = super.getWidth();
                    changed = true;
                    createBackBuffer();
                }
                break;
            default:
                if (width != super.getWidth() || height != super.getHeight()) {
                    width = super.getWidth();
                    height = super.getHeight();
                    changed = true;
                }
                break;
        }

        if (changed) {
            createBackBuffer();

            // The current screen is resized to the new drawing area.
            if (currentScreen != null && currentScreen.isScreenActive()) {
                currentScreen.setLocation(0, 0);
                currentScreen.setSize(width, height);
            }
        }
    }

    protected final void showNotify() {
        // Notifies the screen each time the canvas becomes visible again.
        if (currentScreen != null) {
            currentScreen.onEnter();
        }

        super.showNotify();
    }

    /**
     * Clears the held key state when the canvas is hidden.
     */
    protected final void hideNotify() {
        // A release may never arrive while hidden, so the held state is cleared here; resumeSeek
        // is called only when a key was held or repeating.
        if (repeatingKey || keyHeld) {
            repeatingKey = false;
            keyHeld = false;

            AppCore.getInstance().resumeSeek();
        }

        super.hideNotify();
    }

    /**
     * Returns one of the platform constants.
     */
    public static int getPlatform() {
        return platform;
    }

    public static int getAlphaLevels() {
        // Calling this before init throws.
        if (display == null) {
            throw new IllegalStateException("本操作之前需要先初始化(init()方法)");
        }

        return display.numAlphaLevels();
    }

    public final Image getBackBuffer() {
        return backBuffer;
    }

    /**
     * Translates platform-dependent key codes to a standardised format
     * and then adjusts direction keys to the current orientation.
     */
    private int translateKey(int keyCode) {
        try {
            // Direction actions map to -201 up, -202 down, -203 left, -204 right and -205 fire,
            // except the matching number keys (and -10 for fire), which keep their codes.
            // getGameAction can throw for an invalid code; the code is then passed on untranslated
            // but still adjusted for orientation.
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case UP:
                    if (keyCode != KEY_NUM2)
                        keyCode = -201;
                    break;
                case LEFT:
                    if (keyCode != KEY_NUM4)
                        keyCode = -203;
                    break;
                case RIGHT:
                    if (keyCode != KEY_NUM6)
                        keyCode = -204;
                    break;
                case DOWN:
                    if (keyCode != KEY_NUM8)
                        keyCode = -202;
                    break;
                case FIRE:
                    if (keyCode != KEY_NUM5 && keyCode != -10)
                        keyCode = -205;
                    break;
                default:
                    // Platform remapping applies only to keys that are not direction or fire
                    // actions.
                    switch (platform) {
                        case SIEMENS_M55: {
                            switch (keyCode) {
                                case -12:
                                    keyCode = -11;
                                    break;
                                case -11:
                                    keyCode = -10;
                                    break;
                                case -4:
                                    keyCode = -7;
                                    break;
                                case -1:
                                    keyCode = -6;
                                    break;
                            }
                            break;
                        }
                        case MOTOROLA_YES: {
                            switch (keyCode) {
                                case -10:
                                    keyCode = -10;
                                    break;
                                case -11:
                                    keyCode = -11;
                                    break;
                                case -21:
                                    keyCode = -6;
                                    break;
                                case -22:
                                    keyCode = -7;
                                    break;
                            }
                            break;
                        }
                        case NOKIA_SERIES_60: {
                            switch (keyCode) {
                                case -20:
                                    keyCode = -23;
                                    break;
                            }
                            break;
                        }
                        case BLACKBERRY_JAVA: {
                            switch (keyCode) {
                                case -12:
                                    keyCode = -11;
                                    break;
                                case -11:
                                    keyCode = -10;
                                    break;
                                case -4:
                                    keyCode = -7;
                                    break;
                                case -1:
                                    keyCode = -6;
                                    break;
                            }
                            break;
                        }
                        case LG_GDC: {
                            switch (keyCode) {
                                case -20:
                                    keyCode = -6;
                                    break;
                                case -21:
                                    keyCode = -7;
                                    break;
                                case -11:
                                    keyCode = -10;
                                    break;
                                case -12:
                                    keyCode = -11;
                                    break;
                            }
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // ignore failures while retrieving the game action
        }

        // Remaps direction codes so a key moves in its visual direction on the transformed screen;
        // number keys are never remapped. Orientation 3 swaps up/down and left/right, 7 and 0
        // change nothing, and 2 also swaps -6 and -7.
        switch (orientation) {
            case Sprite.TRANS_MIRROR_ROT180:
                switch (keyCode) {
                    case -202:
                        keyCode = -201;
                        break;
                    case -201:
                        keyCode = -202;
                        break;
                }
                break;
            case Sprite.TRANS_MIRROR:
                switch (keyCode) {
                    case -204:
                        keyCode = -203;
                        break;
                    case -203:
                        keyCode = -204;
                        break;
                    case -6:
                        keyCode = -7;
                        break;
                    case -7:
                        keyCode = -6;
                        break;
                }
                break;
            case Sprite.TRANS_ROT180:
                switch (keyCode) {
                    case -204:
                        keyCode = -203;
                        break;
                    case -203:
                        keyCode = -204;
                        break;
                    case -202:
                        keyCode = -201;
                        break;
                    case -201:
                        keyCode = -202;
                        break;
                }
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                switch (keyCode) {
                    case -204:
                        keyCode = -202;
                        break;
                    case -203:
                        keyCode = -201;
                        break;
                    case -202:
                        keyCode = -204;
                        break;
                    case -201:
                        keyCode = -203;
                        break;
                }
                break;
            case Sprite.TRANS_ROT90:
                switch (keyCode) {
                    case -204:
                        keyCode = -201;
                        break;
                    case -203:
                        keyCode = -202;
                        break;
                    case -202:
                        keyCode = -204;
                        break;
                    case -201:
                        keyCode = -203;
                        break;
                }
                break;
            case Sprite.TRANS_ROT270:
                switch (keyCode) {
                    case -204:
                        keyCode = -202;
                        break;
                    case -203:
                        keyCode = -201;
                        break;
                    case -202:
                        keyCode = -203;
                        break;
                    case -201:
                        keyCode = -204;
                        break;
                }
                break;
        }
        return keyCode;
    }

    /**
     * Translates screen coordinates to coordinates of the unrotated drawing area.
     * <p>
     * Translated coordinates are returned as a 2-element integer array.
     */
    private int[] translatePointer(int x, int y) {
        int[] c = new int[] { x, y };
        // Only orientations 3, 5 and 6 are mapped; other values return the coordinates unchanged.
        // Example: with orientation 5, width 320 and height 240, a touch at (100, 50) becomes (50,
        // 140).
        switch (orientation) {
        case Sprite.TRANS_ROT180:
            // 180
            c[0] = width - x;
            c[1] = height - y;
            break;
        case Sprite.TRANS_ROT90:
            // 90
            c[0] = y;
            c[1] = height - x;
            break;
        case Sprite.TRANS_ROT270:
            // 270
            c[0] = width - y;
            c[1] = x;
            break;
        }
        return c;
    }
}
