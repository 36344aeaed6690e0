/*
 * Drives a career through the shared GamePlayer. startGame starts one MIDlet for every test, and
 * backToMainMenu after each test returns it to state 7, so each test can begin at the main menu.
 * Each test presses keys through the harness, waits for GameCanvas statics to change, then checks
 * those statics, the soft-key labels and, on team select, the screen's pixels. The final-results
 * test writes the rank tables and mapIndex directly before its race, so it reaches the last stage
 * without playing twenty races.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 (career) and 9 (rankings after a career race), and the end of a career after the 21st
 * stage. One game start for the class; every test starts a new run from the main menu and ends there.
 */
public class CareerJobsTest {

    /** The fill colour of the team-select stat bars. */
    static final int BAR = 0xF9DC91;

    /**
     * Set once in startGame and shared by all tests, so they all work on the same game statics and
     * must leave the game at the main menu.
     */
    static GamePlayer d;

    @BeforeClass
    public static void startGame() throws Exception {
        d = GamePlayer.startAtMainMenu();
    }

    @After
    public void backToMainMenu() throws Exception {
        // Runs after a failed test too, so the next test still starts at the main menu.
        d.backToMainMenu();
    }

    /** The width of the bar colour on each screen row that has it: the four stat bars. */
    static List<Integer> statBars(BufferedImage screen) {
        List<Integer> rows = new ArrayList<Integer>();
        for (int y = 0; y < screen.getHeight(); y++) {
            // Counts the pixels of this row that have the bar colour.
            int n = 0;
            for (int x = 0; x < screen.getWidth(); x++) {
                // The alpha byte is masked off, so only the RGB value is compared with BAR.
                if ((screen.getRGB(x, y) & 0xFFFFFF) == BAR) {
                    n++;
                }
            }
            // Rows without the colour are skipped, so the list holds only bar rows; a bar several
            // pixels tall adds one equal width for each of its rows.
            if (n > 0) {
                rows.add(n);
            }
        }
        return rows;
    }

    static List<Integer> settledStatBars() throws InterruptedException {
        // Waits until statBarStep reaches 5, then 300 ms more so a paint of those bars has been
        // grabbed, not a frame of half-grown bars.
        MidletHarness.await("stat bars grown", () -> GameCanvas.statBarStep == 5, 3000);
        Thread.sleep(300);
        return statBars(d.h.screen());
    }

    @Test
    public void careerGoesTeamSelectStageSelectRaceResultThenTheNextStageSaved() throws Exception {
        d.openTeamSelect();
        assertEquals(0, GameCanvas.menuIndex);
        List<Integer> team0 = settledStatBars();
        d.key(MidletHarness.RIGHT);
        assertEquals("right selects the next team", 1, GameCanvas.menuIndex);
        List<Integer> team1 = settledStatBars();
        assertFalse("no stat bars drawn", team0.isEmpty());
        // The lists are compared width by width, row by row, so any change in a bar's length makes
        // them differ.
        assertNotEquals("stat bars differ between teams", team0, team1);
        d.key(MidletHarness.LEFT);
        d.key(MidletHarness.LEFT);
        // From team 1, the first LEFT gives 0 and the second wraps round to 6.
        assertEquals("left wraps to the last team", 6, GameCanvas.menuIndex);

        // FIRE is repeated until state 3 is left; the loader then has up to 10 s to reach state 5.
        d.keyUntil(MidletHarness.FIRE, "stage select loader", () -> GameCanvas.gameState != 3);
        d.awaitState(5, 10000);
        assertEquals("career starts at the first stage", 0, GameCanvas.mapIndex);
        assertEquals(6, GameCanvas.chosenTeam);
        boolean marker = GameCanvas.markerVisible;
        // The value is read first and the test waits for it to flip, which shows the blink timer
        // is running.
        MidletHarness.await("the stage marker blinks", () -> GameCanvas.markerVisible != marker, 2000);

        d.keyUntil(MidletHarness.FIRE, "race loader", () -> GameCanvas.gameState != 5);
        d.awaitRace();
        // Slot 0 of characterIds holds the player's team, the 6 chosen above.
        assertEquals(6, GameCanvas.characterIds[0]);
        d.finishRace();
        assertEquals(GameCanvas.softkeyLabels[0], d.leftLabel());
        assertEquals("ranking key on a career result", GameCanvas.softkeyLabels[14], d.rightLabel());

        d.keyUntil(MidletHarness.SOFT_LEFT, "leaving the result", () -> GameCanvas.gameState != 9);
        d.awaitState(5, 15000);
        assertEquals("the next stage", 1, GameCanvas.mapIndex);
        // Finishing stage 0 moves mapIndex and bestStage both to 1.
        assertEquals(1, GameCanvas.bestStage);
        // Saved: the record store gives the progress back.
        GameCanvas.bestStage = 0;
        // Both values are cleared in memory first, so the asserts below can pass only if
        // loadSaveData reads them back from the record store.
        GameCanvas.chosenTeam = 0;
        GameCanvas.loadSaveData();
        assertEquals(1, GameCanvas.bestStage);
        assertEquals(6, GameCanvas.chosenTeam);
    }

    @Test
    public void rankingKeyOnACareerResultOpensTheRankingAndBackReturns() throws Exception {
        d.newCareer(2);
        d.keyUntil(MidletHarness.FIRE, "race loader", () -> GameCanvas.gameState != 5);
        d.awaitRace();
        d.finishRace();
        // Kept so the test can show the result is unchanged after visiting the ranking.
        int place = GameCanvas.racePlaces[0];

        d.keyUntil(MidletHarness.SOFT_RIGHT, "ranking loader", () -> GameCanvas.gameState != 9);
        // 61 is also the state that the times ranking of the records menu waits for.
        d.awaitState(61, 10000);
        // Slot 0 is the player's team, so its time must have been recorded by the finished race.
        assertTrue("the player's time is in the ranking", GameCanvas.rankTimes[0] > 0);
        MidletHarness.await("the ranking list drawn", () -> GameCanvas.paintScreen == 19, 2000);

        // On the ranking screen, SOFT_RIGHT leads back to the result.
        d.keyUntil(MidletHarness.SOFT_RIGHT, "back", () -> GameCanvas.gameState != 61);
        d.awaitState(9, 3000);
        // raceEndState is still 1 and the place is kept, so the result was not started again.
        assertEquals("still the result", 1, GameCanvas.raceEndState);
        assertEquals(place, GameCanvas.racePlaces[0]);
        assertEquals(GameCanvas.softkeyLabels[0], d.leftLabel());
        assertEquals(GameCanvas.softkeyLabels[14], d.rightLabel());
    }

    @Test
    public void afterThe21stStageTheFinalResultsComeThenTheMainMenu() throws Exception {
        d.newCareer(0);
        // Slot 2 has the lowest time and the most sprint points, slot 4 the most mountain points.
        Arrays.fill(GameCanvas.rankTimes, 0, 7, 1000000);
        GameCanvas.rankTimes[2] = 1;
        GameCanvas.rankPoints[2] = 1000;
        GameCanvas.rankScores[4] = 1000;
        // Set before FIRE so the race loader loads stage 20, the 21st counting from 0.
        GameCanvas.mapIndex = 20;
        d.keyUntil(MidletHarness.FIRE, "race loader", () -> GameCanvas.gameState != 5);
        d.awaitRace();
        d.finishRace();
        d.keyUntil(MidletHarness.SOFT_LEFT, "leaving the result", () -> GameCanvas.gameState != 9);
        // After the last stage, leaving the result leads to state 16 rather than back to stage
        // select (5).
        d.awaitState(16, 15000);
        assertEquals(21, GameCanvas.bestStage);
        assertArrayEquals("one award a slot: the sprint award stays empty", new int[] {2, -1, 4}, GameCanvas.awardHolders);
        MidletHarness.await("the final results drawn", () -> GameCanvas.paintScreen == 10, 2000);

        d.keyUntil(MidletHarness.SOFT_LEFT, "leaving the final results", () -> GameCanvas.gameState != 16);
        d.awaitState(7, 10000);
        // Leaving the final results sets bestStage back to 0.
        assertEquals("the career is over", 0, GameCanvas.bestStage);
    }
}
