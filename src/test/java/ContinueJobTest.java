/*
 * Plays one career stage in the test's own classes, leaves through the main menu's exit row, then
 * restarts the MIDlet isolated on the same record-store directory. After the restart the game's
 * statics belong to a class loader of its own, so the test reads them only by name through
 * phone.staticField, wrapped in field and is. Keys are sent with tapUntil rather than GamePlayer's
 * methods, because those read the test's GameCanvas directly.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Job 8: a career stage cleared, the MIDlet left and started again (fresh classes, same record
 * store): career offers continue, which opens the stage select of the saved stage with the saved team.
 */
public class ContinueJobTest {

    /**
     * The harness of the restarted, isolated MIDlet; it stays null until the restart.
     */
    MidletHarness phone;

    int field(String name) throws Exception {
        // The value is cast to Integer, so this works only for int statics.
        return (Integer) phone.staticField("GameCanvas", name);
    }

    BooleanSupplier is(String name, int value) {
        return () -> {
            try {
                return field(name) == value;
            } catch (Exception e) {
                // A reflection failure fails the test instead of reading as false and waiting out
                // the timeout.
                throw new AssertionError(e);
            }
        };
    }

    /** Taps until cond holds; the new screen then gets time to set its soft keys (which drops keys). */
    void tapUntil(int keyCode, BooleanSupplier cond) throws Exception {
        // Up to five taps, each followed by up to 6 s of polling, before the test fails.
        for (int i = 0; i < 5; i++) {
            phone.tap(keyCode, 120);
            if (MidletHarness.waitUntil(cond, 6000)) {
                Thread.sleep(400);
                return;
            }
        }
        fail("key " + keyCode + " had no effect (state " + field("gameState") + ")");
    }

    @Test
    public void continueAfterARestartResumesAtTheSavedStageWithTheSavedTeam() throws Exception {
        GamePlayer d = GamePlayer.startAtMainMenu();
        d.newCareer(3);
        d.keyUntil(MidletHarness.FIRE, "race loader", () -> GameCanvas.gameState != 5);
        d.awaitRace();
        d.finishRace();
        d.keyUntil(MidletHarness.SOFT_LEFT, "leaving the result", () -> GameCanvas.gameState != 9);
        d.awaitState(5, 15000);
        d.keyUntil(MidletHarness.SOFT_RIGHT, "back to the menu", () -> GameCanvas.gameState != 5);
        d.awaitState(7, 10000);
        d.menuRow(5);
        d.h.tap(MidletHarness.FIRE, 120);
        // Headless does not end the JVM on notifyDestroyed, so the test can go on and restart the
        // MIDlet.
        assertTrue("exit ends the MIDlet", d.h.waitUntilDestroyed(10000));

        // true loads the classes anew, so the statics start fresh while the record-store files
        // stay.
        phone = d.h.restart(true);
        MidletHarness.await("main menu after the restart", is("gameState", 7), 30000);
        Thread.sleep(800);
        // These values can only have come from the record store, since the statics are fresh.
        assertEquals("progress saved", 1, field("bestStage"));
        assertEquals("team saved", 3, field("chosenTeam"));

        // Career (row 1) opens the continue menu, state 38; its row 1 continues and leads to stage
        // select.
        tapUntil(MidletHarness.DOWN, is("menuIndex", 1));
        tapUntil(MidletHarness.FIRE, is("gameState", 38));
        tapUntil(MidletHarness.DOWN, is("menuIndex", 1));
        tapUntil(MidletHarness.FIRE, is("gameState", 5));
        assertEquals("the saved stage", 1, field("mapIndex"));
        assertEquals("the saved team", 3, ((int[]) phone.staticField("GameCanvas", "characterIds"))[0]);

        tapUntil(MidletHarness.FIRE, is("gameState", 9));
        // Gives the race time to load its road before it is read.
        Thread.sleep(500);
        assertEquals("stage 2's road", 158, ((int[]) phone.staticField("GameCanvas", "roadSlopes")).length);
        assertEquals(3, ((int[]) phone.staticField("GameCanvas", "characterIds"))[0]);
    }
}
