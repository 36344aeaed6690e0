/*
 * Checks that the record store carries sound, language, career progress and rankings across an
 * exit and a new start, and that a missing or empty record starts from zero. The first test writes
 * into the game's static fields, changes settings through the menu, exits, restarts and reads
 * everything back. The second starts on a new store directory, then adds an empty record between
 * two starts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saved state (job 13): what the record store keeps when the MIDlet is left and started again. */
public class SavedStateTest {

    static final String[] TABLES = {"rankTimes", "rankPoints", "rankScores", "rankTimeTeams", "rankPointTeams", "rankScoreTeams"};

    @Test
    public void leavingAndRestartingKeepsLanguageSoundCareerAndRankings() throws Exception {
        GamePlayer p = GamePlayer.startAtMainMenu();
        // As if a career had cleared five stages with team 3: stage, team and every ranking slot.
        GameCanvas.bestStage = 5;
        GameCanvas.chosenTeam = 3;
        int[][] tables = new int[TABLES.length][];
        for (int t = 0; t < TABLES.length; t++) {
            // getField returns the live static array, so writing into tables[t] fills the game's
            // own ranking table.
            tables[t] = (int[]) GameCanvas.class.getField(TABLES[t]).get(null);
            for (int i = 0; i < tables[t].length; i++) {
                // Each slot gets a distinct nonzero value, e.g. table 2 slot 0 holds 201, so a
                // reload that left zeros or mixed up tables would fail.
                tables[t][i] = 100 * t + i + 1;
            }
        }
        // In the settings, RIGHT on the first row toggles sound, RIGHT on row 1 moves to the
        // second language, and the right soft key returns to the main menu, state 7.
        p.openMenuItem(4);
        p.waitFor(31);
        p.key(MidletHarness.RIGHT);
        p.toRow("optionIndex", 1);
        p.key(MidletHarness.RIGHT);
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
        p.openMenuItem(5);
        assertTrue("exit ends the MIDlet", p.h.waitUntilDestroyed(10000));

        GamePlayer q = new GamePlayer(p.h.restart(true));
        q.waitFor(7);
        // waitFor(7) passed without a picker step, so the language came from the saved record.
        assertEquals("no language picker: German kept", 2, q.get("languageIndex"));
        assertEquals("Schnelles Rennen", ((String[]) q.h.staticField("GameCanvas", "menuTexts"))[1]);
        assertEquals("sound stays off", 1, q.get("soundDisabled"));
        assertEquals(5, q.get("bestStage"));
        assertEquals(3, q.get("chosenTeam"));
        for (int t = 0; t < TABLES.length; t++) {
            assertArrayEquals(TABLES[t], tables[t], (int[]) q.h.staticField("GameCanvas", TABLES[t]));
        }
        // The career continues at the saved stage with the saved team.
        q.openMenuItem(1);
        q.waitFor(38);
        q.toRow("menuIndex", 1);
        q.key(MidletHarness.FIRE);
        q.waitFor(5);
        // The career resumes on the saved stage 5, and the first character id equals the saved
        // team 3.
        assertEquals(5, q.get("mapIndex"));
        assertEquals(3, ((int[]) q.h.staticField("GameCanvas", "characterIds"))[0]);
        q.h.stop();
    }

    /** Waits for the language picker: its left soft key is the literal OK. */
    static void awaitPicker(final MidletHarness h) throws Exception {
        // Any exception or assertion error while the canvas is not ready counts as not yet;
        // polling stops after 30000 ms.
        MidletHarness.await("language picker", () -> {
            try {
                Field f = h.canvas().getClass().getDeclaredField("leftCommand");
                f.setAccessible(true);
                Command c = (Command) f.get(h.canvas());
                return c != null && "OK".equals(c.getLabel());
            } catch (Exception | AssertionError e) {
                return false;
            }
        }, 30000);
    }

    static void assertClean(MidletHarness h) throws Exception {
        GamePlayer p = new GamePlayer(h);
        // After a second's wait, a start that had moved past the picker would show a gameState
        // other than 0.
        Thread.sleep(1000);
        assertEquals("still choosing a language", 0, p.get("gameState"));
        assertEquals(0, p.get("soundDisabled"));
        assertEquals(0, p.get("bestStage"));
        assertEquals(0, p.get("chosenTeam"));
        for (String table : TABLES) {
            int[] values = (int[]) h.staticField("GameCanvas", table);
            // A new int array of the same length is all zeros, so every ranking slot must be
            // empty.
            assertArrayEquals(table, new int[values.length], values);
        }
    }

    @Test
    public void missingOrEmptyRecordStartsClean() throws Exception {
        MidletHarness h = MidletHarness.startIsolated(MidletHarness.newRecordStoreDir());
        awaitPicker(h);
        assertClean(h);

        // The store now exists without a record; give it an empty one.
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        assertEquals(0, rs.getNumRecords());
        // Record 1 now exists with zero bytes, and the next start must treat it like no record.
        rs.addRecord(new byte[0], 0, 0);
        rs.closeRecordStore();
        MidletHarness h2 = h.restart(true);
        awaitPicker(h2);
        assertClean(h2);
        h2.stop();
    }
}
