import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

/**
 * Plays the game through {@link MidletHarness} the way a player does: the menu paths, the race keys
 * and the cheat code that the tests share. Most of it reads the game's statics, so it needs
 * {@link MidletHarness#start()} (the test's own classes); get and waitFor also serve isolated runs.
 *
 * <p>Keys are polled by gameLoop every ~25 ms and a tick is 70 ms, so a tap holds a key 120 ms and
 * the next one comes 300 ms later.
 */
public class GamePlayer {

    /**
     * Typed through key, so each key of the code gets its own 120 ms hold and 300 ms gap.
     */
    public static final int[] CHEAT = {MidletHarness.POUND, MidletHarness.digit(5), MidletHarness.digit(6), MidletHarness.STAR};

    /** The start line: racers roll at a flat 10 units a tick before startTile * 40. */
    public static final int START_LINE = 8 * 40;

    public final MidletHarness h;

    public GamePlayer(MidletHarness h) {
        this.h = h;
    }

    /** Starts the MIDlet, chooses the marked language (English) in the picker, waits for the main menu. */
    public static GamePlayer startAtMainMenu() throws Exception {
        GamePlayer d = new GamePlayer(MidletHarness.start());
        // The picker is up once languageIndex leaves 0; FIRE is sent only from then.
        MidletHarness.await("language picker", () -> GameCanvas.languageIndex != 0, 30000);
        // The picker is done when running goes false; the main menu (state 7) can take up to 20 s
        // after that.
        d.keyUntil(MidletHarness.FIRE, "the picker to close", () -> !GameCanvas.running);
        d.awaitState(7, 20000);
        return d;
    }

    /** Taps a key: held 120 ms, then 300 ms until the next key. */
    public void key(int keyCode) throws InterruptedException {
        h.tap(keyCode, 120);
        // 300 ms spans several 25 ms polls and a 70 ms tick, so the game does not take this key
        // and the next as one.
        Thread.sleep(300);
    }

    /** Taps a key until cond holds (a tap can fall into a 100 ms soft-key relabel, which drops keys). */
    public void keyUntil(int keyCode, String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            h.tap(keyCode, 120);
            // Up to five taps, each with 1.5 s to take effect; the condition, not the tap, decides
            // whether the key was taken.
            if (MidletHarness.waitUntil(cond, 1500)) {
                // Let the new screen set its soft keys (each relabel drops the keys held).
                Thread.sleep(400);
                return;
            }
        }
        throw new AssertionError("key " + keyCode + " did not lead to: " + what + " (state " + GameCanvas.gameState + ")");
    }

    public void awaitState(int state, long timeoutMs) throws InterruptedException {
        MidletHarness.await("state " + state + " (now " + GameCanvas.gameState + ")", () -> GameCanvas.gameState == state, timeoutMs);
    }

    /** Moves the main menu cursor down to row (0 quick race, 1 career, ... 5 exit). */
    public void menuRow(int row) throws InterruptedException {
        // At most six taps: the menu has six rows and wraps, so six downs reach any row.
        for (int i = 0; i < 6 && GameCanvas.menuIndex != row; i++) {
            key(MidletHarness.DOWN);
        }
        MidletHarness.await("menu row " + row, () -> GameCanvas.menuIndex == row, 1000);
    }

    /** From the main menu: quick race, on stage map (0-based) if map >= 0, else the game's pick. */
    public void quickRace(int map) throws InterruptedException {
        menuRow(0);
        // Waits for the loader state 8 itself, so mapIndex can be written before the loader reads
        // it.
        keyUntil(MidletHarness.FIRE, "the race loader", () -> GameCanvas.gameState == 8);
        if (map >= 0) {
            // The loader reads mapIndex on its tenth tick (700 ms).
            GameCanvas.mapIndex = map;
        }
        awaitRace();
        // Catches a mapIndex write that came after the loader had already read it.
        if (map >= 0 && GameCanvas.mapIndex != map) {
            throw new AssertionError("the race loaded stage " + GameCanvas.mapIndex + ", not " + map);
        }
    }

    /** Waits until the loader has started the race and set its soft keys. */
    public void awaitRace() throws InterruptedException {
        awaitState(9, 15000);
        // The extra 500 ms cover the soft-key setup, during which keys are dropped.
        Thread.sleep(500);
    }

    /** The leading rider of the player's team. */
    public static int leader() {
        return GameCanvas.positions[0][GameCanvas.laneIndexMap[0][0]];
    }

    public void awaitPastStartLine() throws InterruptedException {
        // One tile (40 units) beyond the line, so the leader has clearly left the flat-speed
        // stretch.
        MidletHarness.await("leader past the start line", () -> leader() > START_LINE + 40, 10000);
    }

    public void typeCheat() throws InterruptedException {
        for (int k : CHEAT) {
            key(k);
        }
    }

    /** Types # 5 6 * and pedals until the result shows. */
    public void finishRace() throws InterruptedException {
        typeCheat();
        // RIGHT is held, not tapped, until the race ends. The finally lets it go even on a
        // timeout, so no key stays down for the next test.
        h.press(MidletHarness.RIGHT);
        try {
            MidletHarness.await("the race to finish", () -> GameCanvas.raceEndState != 0, 20000);
        } finally {
            h.release(MidletHarness.RIGHT);
        }
        Thread.sleep(300);
    }

    /** Pause (soft-left), then the third item, quit, back to the main menu. */
    public void quitRace() throws InterruptedException {
        keyUntil(MidletHarness.SOFT_LEFT, "the pause menu", () -> GameCanvas.gameState == 13);
        quitFromPause();
    }

    private void quitFromPause() throws InterruptedException {
        // UP from the first pause item wraps to quit, the third (index 2).
        keyUntil(MidletHarness.UP, "the quit item", () -> GameCanvas.optionIndex == 2);
        keyUntil(MidletHarness.FIRE, "leaving the pause menu", () -> GameCanvas.gameState != 13);
        awaitState(7, 10000);
    }

    /** Back to the main menu from a race (running, paused or finished), team or stage select or the final results. */
    public void backToMainMenu() throws InterruptedException {
        // Order matters. Each step turns one state into one handled below it: pause to quit,
        // running race to pause, result to menu, stage select or final results, and state 2 to
        // team select. The select screens and the final results are then left with their own key.
        if (GameCanvas.gameState == 13) {
            quitFromPause();
        } else if (GameCanvas.gameState == 9 && GameCanvas.raceEndState == 0) {
            quitRace();
        }
        if (GameCanvas.gameState == 9) {
            keyUntil(MidletHarness.SOFT_LEFT, "leaving the result", () -> GameCanvas.gameState != 9);
            MidletHarness.await("menu, stage select or final results", () -> GameCanvas.gameState == 7 || GameCanvas.gameState == 5 || GameCanvas.gameState == 16, 15000);
        }
        // State 2 turns into team select (3) by itself; waiting lets the next step leave 3 with
        // back.
        if (GameCanvas.gameState == 2) {
            awaitState(3, 10000);
        }
        if (GameCanvas.gameState == 3 || GameCanvas.gameState == 5) {
            // Copied so the lambda compares with the screen being left, not with the live field.
            int screen = GameCanvas.gameState;
            keyUntil(MidletHarness.SOFT_RIGHT, "leaving team or stage select", () -> GameCanvas.gameState != screen);
        } else if (GameCanvas.gameState == 16) {
            keyUntil(MidletHarness.SOFT_LEFT, "leaving the final results", () -> GameCanvas.gameState != 16);
        }
        awaitState(7, 10000);
    }

    /** From the main menu: career, and new run if the continue menu comes: team select. */
    public void openTeamSelect() throws InterruptedException {
        menuRow(1);
        keyUntil(MidletHarness.FIRE, "career", () -> GameCanvas.gameState != 7);
        // A saved career puts the continue menu (38) in between; its first row starts a new run.
        MidletHarness.await("team select or continue menu", () -> GameCanvas.gameState == 3 || GameCanvas.gameState == 38, 10000);
        if (GameCanvas.gameState == 38) {
            keyUntil(MidletHarness.FIRE, "new run", () -> GameCanvas.gameState != 38);
            awaitState(3, 10000);
        }
    }

    /** From the main menu: a new career run with the team, up to the stage select of stage 1. */
    public void newCareer(int team) throws InterruptedException {
        openTeamSelect();
        // At most seven RIGHTs: seven teams that wrap, so any team is reached.
        for (int i = 0; i < 7 && GameCanvas.menuIndex != team; i++) {
            key(MidletHarness.RIGHT);
        }
        keyUntil(MidletHarness.FIRE, "stage select loader", () -> GameCanvas.gameState != 3);
        awaitState(5, 10000);
    }

    /** An int static of GameCanvas, read through the MIDlet's class loader (isolated runs too). */
    public int get(String field) throws Exception {
        return ((Integer) h.staticField("GameCanvas", field)).intValue();
    }

    /** Waits until the game is in state gameState (isolated runs too), then lets the screen settle. */
    public void waitFor(final int gameState) throws Exception {
        MidletHarness.await("gameState " + gameState, new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return get("gameState") == gameState;
                } catch (Exception e) {
                    // A failed read counts as not yet, so the wait goes on until its timeout.
                    return false;
                }
            }
        }, 20000);
        // Gives the new screen time to draw and set its soft keys before the next key.
        Thread.sleep(700);
    }

    /** Taps DOWN until the menu row held in rowField is row. */
    public void toRow(String rowField, int row) throws Exception {
        for (int i = 0; i < 8 && get(rowField) != row; i++) {
            key(MidletHarness.DOWN);
        }
        // Reported here, because the loop above ends silently after eight taps.
        if (get(rowField) != row) {
            throw new AssertionError(rowField + " did not reach row " + row);
        }
    }

    /** On the main menu: moves to row (0 quick race .. 5 exit) and opens it with FIRE. */
    public void openMenuItem(int row) throws Exception {
        toRow("menuIndex", row);
        key(MidletHarness.FIRE);
    }

    public String leftLabel() {
        return label(((GameCanvas) h.canvas()).leftCommand);
    }

    public String rightLabel() {
        return label(((GameCanvas) h.canvas()).rightCommand);
    }

    private static String label(Command c) {
        // null when no command is set on that side.
        return c == null ? null : c.getLabel();
    }
}
