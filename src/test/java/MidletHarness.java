import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet {@code cycle} the way the phone does: MicroEmulator's Headless emulator (its
 * default device, 176x220, no window) creates it and calls startApp on a background thread.
 *
 * <p>{@link #start()} passes {@code --usesystemclassloader}, so the MIDlet's classes are the
 * test's own: a test reads and writes the game's static state (GameCanvas fields) directly.
 * {@link #startIsolated(File)} lets MicroEmulator load the MIDlet's classes in a class loader of
 * their own instead, as it does when it runs the game for a player: fresh static state, as after
 * a restart of the phone's VM; read it with {@link #staticField(String, String)}.
 *
 * <p>Record stores are files (--rms file) in a directory of the harness, a new temporary one
 * unless given, never the user's ~/.microemulator: see {@link #recordStoreFolder()}. MicroEmulator keeps its state in statics, so Surefire runs
 * each test class in a JVM of its own (reuseForks=false).
 *
 * <p>On notifyDestroyed Headless does not call System.exit (that happens only with --quit, which
 * the harness never passes): it destroys the MIDlet and starts its launcher; {@link #isDestroyed()}
 * tells it.
 */
public class MidletHarness {

    /**
     * Loaded by name; launch checks that the current MIDlet has exactly this class name.
     */
    public static final String MIDLET_CLASS = "cycle";

    /** Key codes as MicroEmulator's default device hands them to keyPressed/keyReleased. */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int STAR = Canvas.KEY_STAR;
    public static final int POUND = Canvas.KEY_POUND;

    /** Digit keys: KEY_NUM0 + n, that is '0' + n. */
    public static int digit(int n) {
        // KEY_NUM0 is '0' (48), so digit(5) is '5' (53).
        return Canvas.KEY_NUM0 + n;
    }

    /**
     * Bounds both the return of startApp and the first Displayable.
     */
    public static final long START_TIMEOUT_MS = 20000;

    private final File recordStoreDir;
    private final boolean isolated;
    private MIDlet midlet;

    private MidletHarness(File recordStoreDir, boolean isolated) {
        this.recordStoreDir = recordStoreDir;
        this.isolated = isolated;
    }

    /** Starts the MIDlet with an empty record store in a new temporary directory. */
    public static MidletHarness start() throws Exception {
        return start(newRecordStoreDir());
    }

    /** Starts the MIDlet with the record stores kept in recordStoreDir (made if missing). */
    public static MidletHarness start(File recordStoreDir) throws Exception {
        MidletHarness h = new MidletHarness(recordStoreDir, false);
        h.launch();
        return h;
    }

    /**
     * Starts the MIDlet in MicroEmulator's own class loader: its classes and their statics are new
     * (not the test's GameCanvas). Use {@link #staticField}, {@link #canvas()} and the key methods.
     */
    public static MidletHarness startIsolated(File recordStoreDir) throws Exception {
        MidletHarness h = new MidletHarness(recordStoreDir, true);
        h.launch();
        return h;
    }

    /** A new empty temporary directory for record stores, deleted when the JVM ends. */
    public static File newRecordStoreDir() throws IOException {
        final File dir = Files.createTempDirectory("midlet-rms").toFile();
        // A hook rather than deleteOnExit, which cannot remove a directory that still holds files.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                delete(dir);
            }
        });
        return dir;
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file, so a file goes straight to delete.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * The folder of the MIDlet's record stores: NAME.rs files in recordStoreDir/suite-null (a
     * MIDlet started by class name has no suite name).
     */
    public File recordStoreFolder() {
        return new File(recordStoreDir, "suite-null");
    }

    /**
     * Ends this MIDlet if it still runs (destroyApp(true), as the phone does when the user ends it)
     * and starts it again on the same record stores, in the same JVM. With isolated true its
     * classes are loaded anew (fresh statics, like a restarted phone); with false the test's own
     * classes keep the statics of the first run. Threads the game started itself are not stopped:
     * let the game exit first where it matters.
     */
    public MidletHarness restart(boolean isolated) throws Exception {
        // The old MIDlet is destroyed first, so launch can tell the new MIDlet from it.
        stop();
        MidletHarness h = new MidletHarness(recordStoreDir, isolated);
        h.launch();
        return h;
    }

    private void launch() throws Exception {
        // Made before the start, so MicroEmulator can write record stores there.
        recordStoreDir.mkdirs();
        // MicroEmulator's file record stores live in Config.getConfigPath()/suite-<name>; that path
        // is user.home/.microemulator, read once and cached in Config.meHome. Point it here.
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        // Config.meHome is static, so every harness in the JVM uses the directory of the latest
        // launch.
        meHome.set(null, recordStoreDir);
        // The emulator answers System.getProperty("microedition.locale") only for classes it loads
        // itself; give the test's classes the same answer (unless the test set one).
        if (System.getProperty("microedition.locale") == null) {
            System.setProperty("microedition.locale", MIDletSystemProperties.getProperty("microedition.locale"));
        }

        // Kept so that a start which leaves the old MIDlet current is caught below.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // An array, so the starter thread can hand its failure back to this one.
        final Throwable[] error = new Throwable[1];
        final List<String> params = new ArrayList<String>();
        if (!isolated) {
            params.add("--usesystemclassloader");
        }
        params.add("--rms");
        params.add("file");
        params.add(MIDLET_CLASS);
        Thread starter = new Thread(new Runnable() {
            public void run() {
                try {
                    // What Headless.main does, with a hook to see each frame before the first.
                    Headless headless = new Headless();
                    Field f = Headless.class.getDeclaredField("emulator");
                    f.setAccessible(true);
                    Common emulator = (Common) f.get(headless);
                    DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
                    emulator.initParams(params, device, J2SEDevice.class);
                    // Registered before initMIDlet, so no frame painted during startApp is missed.
                    DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(frames);
                    // Creates the MIDlet and calls startApp, then returns.
                    emulator.initMIDlet(true);
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        }, "midlet-start");
        // Daemon, so a startApp that never returns cannot keep the JVM alive after the timeout.
        starter.setDaemon(true);
        starter.start();
        starter.join(START_TIMEOUT_MS);
        if (starter.isAlive()) {
            throw new AssertionError("startApp of " + MIDLET_CLASS + " did not return within " + START_TIMEOUT_MS + " ms");
        }
        if (error[0] != null) {
            throw new AssertionError("MicroEmulator failed to start " + MIDLET_CLASS, error[0]);
        }
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current == null || current == previous || !current.getClass().getName().equals(MIDLET_CLASS)) {
            throw new AssertionError("MIDlet " + MIDLET_CLASS + " did not start (current: " + current + "); see the log above");
        }
        midlet = current;
        // Display.setCurrent takes effect on the emulator's event thread.
        if (!waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // A MIDlet that ends at once also stops the wait, so it does not count as a
                // timeout.
                return isDestroyed() || current() != null;
            }
        }, START_TIMEOUT_MS)) {
            throw new AssertionError(MIDLET_CLASS + " showed no Displayable within " + START_TIMEOUT_MS + " ms");
        }
    }

    /** Destroys the MIDlet (destroyApp(true)) if it has not ended yet. */
    public void stop() throws Exception {
        if (midlet != null && !isDestroyed()) {
            MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
            access.destroyApp(true);
        }
    }

    public File recordStoreDir() {
        return recordStoreDir;
    }

    /** The MIDlet instance (a cycle unless started isolated, then a cycle of another loader). */
    public MIDlet midlet() {
        return midlet;
    }

    /** True once the MIDlet has called notifyDestroyed (or was destroyed by {@link #stop()}). */
    public boolean isDestroyed() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        // An ended MIDlet has no context left; that alone marks it as destroyed.
        return context == null;
    }

    /** The Displayable the MIDlet shows now, or null. */
    public Displayable current() {
        if (isDestroyed()) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The current Displayable as a Canvas; fails if it is none. */
    public Canvas canvas() {
        Displayable d = current();
        if (!(d instanceof Canvas)) {
            throw new AssertionError("current Displayable is not a Canvas: " + d);
        }
        return (Canvas) d;
    }

    /**
     * Calls the current canvas's keyPressed(keyCode) on this thread, as the device would; fails
     * if the MIDlet has ended.
     */
    public void press(int keyCode) {
        if (isDestroyed()) {
            throw new AssertionError("MIDlet " + MIDLET_CLASS + " has ended: cannot press " + keyCode);
        }
        callKey("keyPressed", keyCode);
    }

    /**
     * Calls the current canvas's keyReleased(keyCode) on this thread; does nothing once the
     * MIDlet has ended (a key that made it exit is still let go).
     */
    public void release(int keyCode) {
        if (!isDestroyed()) {
            callKey("keyReleased", keyCode);
        }
    }

    /** Press, hold for holdMs, release. */
    public void tap(int keyCode, long holdMs) throws InterruptedException {
        press(keyCode);
        Thread.sleep(holdMs);
        release(keyCode);
    }

    private void callKey(String method, int keyCode) {
        Canvas canvas = canvas();
        try {
            // keyPressed and keyReleased are protected in Canvas. They are looked up there and
            // made accessible; invoke still runs the game's override.
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(canvas, Integer.valueOf(keyCode));
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapped, so the failure shows the game's own exception.
            throw new AssertionError(method + "(" + keyCode + ") threw", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls cond every 10 ms until it holds (true) or timeoutMs passes (false). */
    public static boolean waitUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Checked before the deadline, so a condition that already holds passes even with a
            // timeout of 0.
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Like waitUntil, but fails the test with "timed out waiting for: what". */
    public static void await(String what, BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        if (!waitUntil(cond, timeoutMs)) {
            throw new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + what);
        }
    }

    /** Waits until the MIDlet has ended (notifyDestroyed). */
    public boolean waitUntilDestroyed(long timeoutMs) throws InterruptedException {
        return waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return isDestroyed();
            }
        }, timeoutMs);
    }

    /**
     * A static field of one of the MIDlet's classes, read through the MIDlet's class loader (so it
     * works for {@link #startIsolated} too).
     */
    public Object staticField(String className, String fieldName) throws Exception {
        Class<?> c = Class.forName(className, true, midlet.getClass().getClassLoader());
        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Keeps a copy of the screen after each paint the emulator completes. */
    private static class FrameGrabber implements DisplayRepaintListener {
        private BufferedImage last;
        private int count;

        /**
         * Called on the emulator's paint thread. It is synchronized with copy, so a copy never
         * sees a half-drawn frame.
         */
        public synchronized void repaintInvoked(MutableImage image) {
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
            if (last == null) {
                // Allocated once, at the size of the first frame, and reused; every frame is drawn
                // over it.
                last = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            }
            last.getGraphics().drawImage(src, 0, 0, null);
            count++;
        }

        synchronized BufferedImage copy() {
            if (last == null) {
                return null;
            }
            BufferedImage copy = new BufferedImage(last.getWidth(), last.getHeight(), BufferedImage.TYPE_INT_RGB);
            // A new image on each call, so a caller can keep it while painting goes on.
            copy.getGraphics().drawImage(last, 0, 0, null);
            return copy;
        }

        synchronized int count() {
            return count;
        }
    }

    private final FrameGrabber frames = new FrameGrabber();

    /** How many paints the emulator has completed since the start. */
    public int frames() {
        return frames.count();
    }

    /**
     * A copy of the screen after the last completed paint (176x220 on the default device; a
     * full-screen Canvas fills it from 0,0), or null before the first paint.
     */
    public BufferedImage screen() {
        return frames.copy();
    }

    /** The colour 0xRRGGBB at x,y after the last completed paint (-1 before the first paint). */
    public int pixel(int x, int y) {
        BufferedImage s = screen();
        // Alpha is masked off to match the 0xRRGGBB form of the expected colours.
        return s == null ? -1 : s.getRGB(x, y) & 0xFFFFFF;
    }

    /** Writes the screen as a PNG, e.g. into target/ to look at. */
    public void saveScreen(File png) throws IOException {
        BufferedImage s = screen();
        if (s != null) {
            // Made absolute first, because a bare file name has no parent.
            File dir = png.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            ImageIO.write(s, "png", png);
        }
    }
}
