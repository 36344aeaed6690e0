import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Plays the MIDlet through a {@link MidletHarness} the way a person does: short key taps with a
 * pause after each, and a wait for each screen to settle. The game polls keys every ~25 ms and
 * drops the keys held while it changes soft-key labels, so taps are spaced out.
 */
public class MenuPlayer {

    public final MidletHarness h;

    public MenuPlayer(MidletHarness h) {
        this.h = h;
    }

    /** Starts the MIDlet on the record stores in dir, picks the marked language and waits for the main menu. */
    public static MenuPlayer startAtMenu(File dir) throws Exception {
        final MenuPlayer p = new MenuPlayer(MidletHarness.start(dir));
        MidletHarness.await("language picker", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.languageIndex != 0 && GameCanvas.langNames != null;
            }
        }, 30000);
        Thread.sleep(1500);
        p.tap(MidletHarness.FIRE);
        p.waitFor(7);
        return p;
    }

    /** An int static of GameCanvas, read through the MIDlet's class loader (isolated runs too). */
    public int get(String field) throws Exception {
        return ((Integer) h.staticField("GameCanvas", field)).intValue();
    }

    /** Press, hold 120 ms, release, wait 300 ms. */
    public void tap(int key) throws InterruptedException {
        h.tap(key, 120);
        Thread.sleep(300);
    }

    /** Waits until the game is in state cursorPos, then lets the screen settle. */
    public void waitFor(final int cursorPos) throws Exception {
        MidletHarness.await("cursorPos " + cursorPos, new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return get("cursorPos") == cursorPos;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
        Thread.sleep(700);
    }

    /** Taps DOWN until the menu row held in rowField is row. */
    public void toRow(String rowField, int row) throws Exception {
        for (int i = 0; i < 8 && get(rowField) != row; i++) {
            tap(MidletHarness.DOWN);
        }
        if (get(rowField) != row) {
            throw new AssertionError(rowField + " did not reach row " + row);
        }
    }

    /** On the main menu: moves to row (0 quick race .. 5 exit) and opens it with FIRE. */
    public void openMenuItem(int row) throws Exception {
        toRow("difficulty2", row);
        tap(MidletHarness.FIRE);
    }
}
