/*
 * Drives whole quick races through GamePlayer and checks the game's static fields as the race goes
 * on. The tests cover stage choice and loading, the result screen, the roll to the start line, the
 * clock, steering, the pause menu and the cheat code. Positions are read as GamePlayer.leader()
 * values in the same units as endIndex * 40, which the tests use as the finish distance.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4 (quick race), 5 (the race), 6 (pause) and 15 (cheat code), played from the main menu.
 * One game start for the class; every test starts and ends at the main menu.
 */
public class RaceJobsTest {

    static GamePlayer d;

    @BeforeClass
    public static void startGame() throws Exception {
        d = GamePlayer.startAtMainMenu();
    }

    @After
    public void backToMainMenu() throws Exception {
        d.backToMainMenu();
    }

    @Test
    public void quickRaceRunsARandomStageToTheResultAndOkReturnsToTheMenu() throws Exception {
        // Saved so the test can check that finishing a quick race leaves bestStage unchanged.
        int bestStage = GameCanvas.bestStage;
        // With -1 the game chooses the stage itself. The test only requires an index in 0..6 and a
        // team in 0..6.
        d.quickRace(-1);
        assertTrue("stage 0..6: " + GameCanvas.mapIndex, GameCanvas.mapIndex >= 0 && GameCanvas.mapIndex <= 6);
        assertTrue("team 0..6: " + GameCanvas.characterIds[0], GameCanvas.characterIds[0] >= 0 && GameCanvas.characterIds[0] <= 6);
        // The stage file of that stage is loaded: its road length is the file's.
        byte[] file = GameCanvas.mapData[GameCanvas.mapIndex];
        // The road length sits after a 6-byte header and 2 bytes per checkpoint, where byte 5
        // holds the checkpoint count. For two checkpoints that gives 6 + 4 = 10, so the length is
        // in bytes 10 and 11.
        int codes = 6 + 2 * file[5];
        // Reads the two bytes as an unsigned big-endian short and compares it with
        // roadSlopes.length, which shows the loaded road came from this file.
        assertEquals((file[codes] & 0xff) << 8 | file[codes + 1] & 0xff, GameCanvas.roadSlopes.length);
        assertEquals(0, GameCanvas.raceEndState);

        d.finishRace();
        // The result is drawn in race state 9. There the left soft key carries softkeyLabels[0]
        // and there is no right soft key, because a quick race has no ranking.
        assertEquals("result shows in the race screen", 9, GameCanvas.gameState);
        assertEquals(GameCanvas.softkeyLabels[0], d.leftLabel());
        assertNull("no ranking key in a quick race", d.rightLabel());

        // Presses SOFT_LEFT until state 9 is left, then allows up to 10 seconds to reach main menu
        // state 7.
        d.keyUntil(MidletHarness.SOFT_LEFT, "leaving the result", () -> GameCanvas.gameState != 9);
        d.awaitState(7, 10000);
        assertEquals("a quick race saves no career progress", bestStage, GameCanvas.bestStage);
    }

    @Test
    public void theRaceRollsToTheStartThenRunsTheClockAndRespondsToSteering() throws Exception {
        d.quickRace(-1);
        // Frame count taken before the roll, so more than 10 new frames must be drawn by the time
        // the riders pass the start line.
        int frames = d.h.frames();
        d.awaitPastStartLine();
        assertTrue("race frames are drawn", d.h.frames() > frames + 10);
        MidletHarness.await("the clock runs", () -> GameCanvas.clockValues[0] > 5, 3000);
        int km = GameCanvas.distanceKm;
        // The upper bound is the finish distance endIndex * 40 divided by 100. For endIndex 56
        // that is 2240 / 100 = 22.
        assertTrue("km left is shown: " + km, km > 0 && km <= GameCanvas.endIndex * 40 / 100);
        // racePlaces is zero-based, so places 1..7 are stored as 0..6.
        assertTrue("a place 1..7", GameCanvas.racePlaces[0] >= 0 && GameCanvas.racePlaces[0] <= 6);

        // laneIndexMap[0][0] is the rider in team 0's front slot, so this reads the leader's
        // height. A smaller value is further up the road.
        int height = GameCanvas.heights[0][GameCanvas.laneIndexMap[0][0]];
        d.h.tap(MidletHarness.UP, 400);
        int up = GameCanvas.heights[0][GameCanvas.laneIndexMap[0][0]];
        assertTrue("up moves the leader up the road: " + height + " -> " + up, up < height);
        d.h.tap(MidletHarness.DOWN, 800);
        int down = GameCanvas.heights[0][GameCanvas.laneIndexMap[0][0]];
        assertTrue("down moves it down: " + up + " -> " + down, down > up);

        // Half a second later the leader's position must have grown, which shows the race keeps
        // running with no keys pressed.
        int leader = GamePlayer.leader();
        Thread.sleep(500);
        assertTrue("riders keep moving", GamePlayer.leader() > leader);
    }

    @Test
    public void pauseFreezesTheRaceTogglesSoundResumesAndQuits() throws Exception {
        d.quickRace(-1);
        d.awaitPastStartLine();
        // State 13 is the pause menu. The leader's position must stay the same over 500 ms while
        // it is open.
        d.keyUntil(MidletHarness.SOFT_LEFT, "the pause menu", () -> GameCanvas.gameState == 13);
        assertEquals("resume is the first item", 0, GameCanvas.optionIndex);
        int leader = GamePlayer.leader();
        Thread.sleep(500);
        assertEquals("the race stands still", leader, GamePlayer.leader());

        // soundDisabled is 0 or 1, so 1 - sound is the other value. Each FIRE on row 1 flips it,
        // and the menu stays open.
        int sound = GameCanvas.soundDisabled;
        d.key(MidletHarness.DOWN);
        d.key(MidletHarness.FIRE);
        assertEquals("sound toggled", 1 - sound, GameCanvas.soundDisabled);
        d.key(MidletHarness.FIRE);
        assertEquals("and back", sound, GameCanvas.soundDisabled);
        assertEquals(13, GameCanvas.gameState);

        // UP returns to row 0, resume. FIRE then brings back state 9, and the position must grow
        // within 2 seconds.
        d.key(MidletHarness.UP);
        d.keyUntil(MidletHarness.FIRE, "resume", () -> GameCanvas.gameState == 9);
        MidletHarness.await("the race goes on", () -> GamePlayer.leader() > leader, 2000);

        d.quitRace();
        assertEquals(7, GameCanvas.gameState);
    }

    @Test
    public void cheatCodeMovesTheLeaderNearTheFinish() throws Exception {
        d.quickRace(-1);
        d.awaitPastStartLine();
        // Finish distance in position units. Before the code the leader must be short of half of
        // it.
        int finish = GameCanvas.endIndex * 40;
        assertTrue(GamePlayer.leader() < finish / 2);
        d.typeCheat();
        int leader = GamePlayer.leader();
        // After the code the leader must be within 250 units of the finish, without passing it,
        // and the race must still be unfinished.
        assertTrue("leader " + leader + " near the finish " + finish, leader >= finish - 250 && leader <= finish);
        assertEquals("not finished by the code itself", 0, GameCanvas.raceEndState);
    }
}
