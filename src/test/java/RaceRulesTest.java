/*
 * Builds stage files in memory in the layout the loader reads, and puts them in
 * GameCanvas.mapData[0] so that quickRace(0) loads them. The tests then check what the loader sets
 * up and the rules of the race. These cover pedalling and braking, the item of kind 0, the relay
 * dash, the award marks, how a race ends, and checkpoint points. After each test the real first
 * stage file goes back into mapData[0] and the game returns to the main menu. Later races, and the
 * career test, which plays the game's own stages 2 and 10, therefore load real files.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the races rest on. Most tests race a stage written here (put in place of /map1.bin,
 * which the quick race is then told to load): a flat road of 64 tiles with two climbs and one
 * descent at tiles 40..50, checkpoints at tiles 30 and 56, an item on tile 6, row 2 (the line the
 * riders start on, met before the start line at tile 8) and a decoration on tile 35.
 */
public class RaceRulesTest {

    /**
     * One 2-bit slope code per tile. The level test shows that 1 raises the next tile's level by
     * one and 2 lowers it. The length must be a multiple of 4 because the codes are packed four to
     * a byte.
     */
    static final int[] ROAD = new int[64];
    static {
        ROAD[40] = 1;
        ROAD[41] = 1;
        ROAD[42] = 2;
        ROAD[50] = 2;
    }
    /**
     * Checkpoint tiles. Tile 56 is also where the loader puts the finish, 8 tiles before the end
     * of the road.
     */
    static final int[] CHECKPOINTS = {30, 56};

    /**
     * Stage codes written into byte 2 of the file. The tests show that code 3 gives one rider per
     * team and code 2 gives three.
     */
    static final int SOLO_MASS_START = 1;
    static final int TEAM_TIME_TRIAL = 2;
    static final int SOLO_TIME_TRIAL = 3;
    static final int CRASH = 0;
    static final int DECORATION = 7;

    static GamePlayer d;
    static byte[] map1;

    @BeforeClass
    public static void startGame() throws Exception {
        d = GamePlayer.startAtMainMenu();
        map1 = GameCanvas.mapData[0];
    }

    @After
    public void backToMainMenu() throws Exception {
        GameCanvas.mapData[0] = map1;
        d.backToMainMenu();
    }

    /** A stage file as loadStage reads it; items are {tile, sub, row, kind}. */
    static byte[] stage(int code, int itemKind) throws IOException {
        // The decoration has a negative sub and row. Each is stored as value + 8 in a 4-bit field,
        // so both must lie in -8..7.
        int[][] items = {{6, 0, 2, itemKind}, {35, -2, -1, DECORATION}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: a zero short, the stage code, two zero bytes, and in byte 5 the checkpoint
        // count.
        out.writeShort(0);
        out.writeByte(code);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(CHECKPOINTS.length);
        for (int cp : CHECKPOINTS) {
            out.writeShort(cp);
        }
        // Road length as a short, then the codes packed lowest bits first. Tiles 40..43 hold 1, 1,
        // 2, 0, which gives 1 | 4 | 32 = 37.
        out.writeShort(ROAD.length);
        for (int i = 0; i < ROAD.length; i += 4) {
            out.writeByte(ROAD[i] | ROAD[i + 1] << 2 | ROAD[i + 2] << 4 | ROAD[i + 3] << 6);
        }
        out.writeShort(items.length);
        for (int[] item : items) {
            // The tile goes in the upper 12 bits and the kind in the low 4. Tile 6, kind 0 gives
            // 96, and tile 35, kind 7 gives 567. The next byte holds (sub + 8) << 4 | (row + 8),
            // which is 138 for the first item.
            out.writeShort(item[0] << 4 | item[3]);
            out.writeByte((item[1] + 8) << 4 | (item[2] + 8));
        }
        return bytes.toByteArray();
    }

    static void raceOn(int code, int itemKind) throws Exception {
        // quickRace(0) loads map index 0, which now holds the file built here.
        GameCanvas.mapData[0] = stage(code, itemKind);
        d.quickRace(0);
    }

    static int leaderHealth() {
        // Stamina of the rider in team 0's front slot, the rider that laneIndexMap places first.
        return GameCanvas.health[0][GameCanvas.laneIndexMap[0][0]];
    }

    @Test
    public void loadStageReadsRoadCodesLevelsCheckpointsAndItems() throws Exception {
        raceOn(SOLO_TIME_TRIAL, CRASH);
        assertEquals(SOLO_TIME_TRIAL, GameCanvas.stageCode);
        assertEquals("one rider on a solo stage", 1, GameCanvas.ridersPerTeam);
        assertArrayEquals(ROAD, GameCanvas.roadSlopes);
        assertEquals(ROAD.length, GameCanvas.tileHeights.length);
        // The level before each tile's code: up, up, down lift tiles 41, 42, 43 to 1, 2, 1.
        int[] levels = {0, 0, 1, 2, 1, 1, 0, 0};
        int[] tiles = {0, 40, 41, 42, 43, 50, 51, 63};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals("level of tile " + tiles[i], levels[i], GameCanvas.tileHeights[tiles[i]]);
        }
        assertEquals("finish 8 tiles before the end", 56, GameCanvas.endIndex);
        assertArrayEquals(CHECKPOINTS, GameCanvas.checkpoints);
        assertEquals(7, GameCanvas.splitTimes.length);
        // Each of the 7 rows has one entry per checkpoint, and every entry starts at 6000.
        assertArrayEquals("no split taken yet", new int[] {6000, 6000}, GameCanvas.splitTimes[3]);
        assertEquals(2, GameCanvas.itemSlots.length);
        assertArrayEquals(new int[] {6, 0, 2, CRASH}, GameCanvas.itemSlots[0]);
        assertArrayEquals(new int[] {35, -2, -1, DECORATION}, GameCanvas.itemSlots[1]);
    }

    @Test
    public void pedalRaisesTheSpeedAndSpendsStaminaBrakeLowersIt() throws Exception {
        raceOn(SOLO_TIME_TRIAL, DECORATION);
        d.awaitPastStartLine();
        int speed = GameCanvas.teamSpeeds[0];
        int stamina = leaderHealth();
        d.h.tap(MidletHarness.RIGHT, 700);
        int pedalled = GameCanvas.teamSpeeds[0];
        assertTrue("pedal: speed " + speed + " -> " + pedalled, pedalled > speed + 500);
        assertTrue("pedal spends stamina: " + stamina + " -> " + leaderHealth(), leaderHealth() < stamina);
        d.h.tap(MidletHarness.LEFT, 700);
        int braked = GameCanvas.teamSpeeds[0];
        assertTrue("brake: speed " + pedalled + " -> " + braked, braked < pedalled - 1000);
    }

    @Test
    public void anItemOfKind0HalvesTheSpeed() throws Exception {
        GameCanvas.cooldowns[0] = 0;
        // A mass start: the player's team starts last, at 24, and meets the item at 244. Before
        // the start line the speed stays at the 4000 the loader sets.
        raceOn(SOLO_MASS_START, CRASH);
        // The leader must be past the item at 244 but still before the start line. This way the
        // halving of the 4000 start speed to 2000 is not changed by pedalling.
        MidletHarness.await("the leader past the item", () -> GamePlayer.leader() >= 250, 5000);
        assertTrue(GamePlayer.leader() < GamePlayer.START_LINE);
        assertEquals(2000, GameCanvas.teamSpeeds[0]);
        assertEquals("and halves the leader's stamina", GameCanvas.maxHealth[0][0] / 2, leaderHealth());
    }

    @Test
    public void theRelayDashRotatesTheRidersOnATeamStage() throws Exception {
        raceOn(TEAM_TIME_TRIAL, DECORATION);
        assertEquals("three riders on a team stage", 3, GameCanvas.ridersPerTeam);
        d.awaitPastStartLine();
        // A short FIRE press starts the dash, with dashState going to 1 and back to 0. The lane
        // map then rotates left, from {0, 1, 2} to {1, 2, 0}.
        d.h.tap(MidletHarness.FIRE, 150);
        MidletHarness.await("the dash", () -> GameCanvas.dashState == 1, 1000);
        MidletHarness.await("the dash to end", () -> GameCanvas.dashState == 0, 3000);
        assertArrayEquals("the second rider leads, the leader goes to the back", new int[] {1, 2, 0}, GameCanvas.laneIndexMap[0]);
    }

    @Test
    public void theLoaderMarksEachTablesLeaderAfterAnEmptyTable() throws Exception {
        // No times yet; slot 3 leads both the sprint and the mountain points.
        int[][] tables = {GameCanvas.rankTimes, GameCanvas.rankPoints, GameCanvas.rankScores};
        for (int[] t : tables) {
            // Only the first 7 entries of each table are cleared, the same range that sum adds up.
            Arrays.fill(t, 0, 7, 0);
        }
        GameCanvas.rankPoints[3] = 10;
        GameCanvas.rankScores[3] = 10;
        raceOn(SOLO_TIME_TRIAL, DECORATION);
        // One mark per table, with -1 for none. Only the rankPoints mark goes to slot 3, though
        // slot 3 also leads rankScores.
        assertArrayEquals("the sprint mark only", new int[] {-1, 3, -1}, GameCanvas.awardHolders);
    }

    @Test
    public void theRelayDashIsRefusedOnASoloStage() throws Exception {
        raceOn(SOLO_TIME_TRIAL, DECORATION);
        d.awaitPastStartLine();
        d.h.tap(MidletHarness.FIRE, 300);
        Thread.sleep(1000);
        // On a one-rider stage FIRE leaves dashState at 0 and the lane map unchanged.
        assertEquals(0, GameCanvas.dashState);
        assertArrayEquals(new int[] {0, 1, 2}, GameCanvas.laneIndexMap[0]);
    }

    @Test
    public void aFinishedRaceShowsTheResultAndTheNextRaceStartsUnfinished() throws Exception {
        raceOn(SOLO_TIME_TRIAL, DECORATION);
        d.finishRace();
        // raceEndState 1 means the line was crossed, and 2 means the clock ran out. Either way the
        // result stays in state 9.
        assertEquals("finished by crossing the line", 1, GameCanvas.raceEndState);
        assertEquals("the result stays in the race screen", 9, GameCanvas.gameState);
        assertEquals(GameCanvas.softkeyLabels[0], d.leftLabel());
        d.backToMainMenu();

        raceOn(SOLO_TIME_TRIAL, DECORATION);
        assertEquals(0, GameCanvas.raceEndState);
        // During a race the left soft key carries softkeyLabels[7], the pause key, rather than the
        // result's softkeyLabels[0].
        assertEquals("the pause key again", GameCanvas.softkeyLabels[7], d.leftLabel());
        d.awaitPastStartLine();
        int clock = GameCanvas.clockValues[0];
        MidletHarness.await("the clock runs", () -> GameCanvas.clockValues[0] > clock, 1000);
        d.keyUntil(MidletHarness.SOFT_LEFT, "the pause menu", () -> GameCanvas.gameState == 13);
    }

    @Test
    public void theClockLimitEndsTheRace() throws Exception {
        raceOn(SOLO_TIME_TRIAL, DECORATION);
        d.awaitPastStartLine();
        d.keyUntil(MidletHarness.SOFT_LEFT, "the pause menu", () -> GameCanvas.gameState == 13);
        // Set while paused, so after resuming the clock reaches its limit within 3 seconds. It
        // stops at 5999 with raceEndState 2, while the leader is short of the finish.
        GameCanvas.clockValues[0] = 5990;
        d.keyUntil(MidletHarness.FIRE, "resume", () -> GameCanvas.gameState == 9);
        MidletHarness.await("the race to end", () -> GameCanvas.raceEndState != 0, 3000);
        assertEquals("ended by the clock", 2, GameCanvas.raceEndState);
        assertEquals(5999, GameCanvas.clockValues[0]);
        assertTrue("short of the finish", GamePlayer.leader() < GameCanvas.endIndex * 40);
        Thread.sleep(300);
        assertEquals(GameCanvas.softkeyLabels[0], d.leftLabel());
    }

    /**
     * Adds entries 0..6, so any entries past index 6 are ignored.
     */
    static int sum(int[] table) {
        int s = 0;
        for (int i = 0; i < 7; i++) {
            s += table[i];
        }
        return s;
    }

    @Test
    public void checkpointPointsGoToTheTableOfTheStagesKind() throws Exception {
        // A new career starts both point tables at zero.
        d.newCareer(0);
        assertEquals(0, sum(GameCanvas.rankPoints));
        assertEquals(0, sum(GameCanvas.rankScores));
        // Stage 2 is a sprint stage (sprintStages) with two checkpoints: 12+8+4 and 20+15+10.
        GameCanvas.mapIndex = 1;
        d.keyUntil(MidletHarness.FIRE, "race loader", () -> GameCanvas.gameState != 5);
        d.awaitRace();
        d.finishRace();
        assertEquals(69, sum(GameCanvas.rankPoints));
        assertEquals(0, sum(GameCanvas.rankScores));

        d.keyUntil(MidletHarness.SOFT_LEFT, "leaving the result", () -> GameCanvas.gameState != 9);
        // State 5 is the screen the career race starts from with FIRE. The test waits up to 15
        // seconds to get back there after the result.
        d.awaitState(5, 15000);
        // Stage 10 is a mountain stage (mountainStages) with three: 6+4+2 twice and 15+10+5.
        GameCanvas.mapIndex = 9;
        d.keyUntil(MidletHarness.FIRE, "race loader", () -> GameCanvas.gameState != 5);
        d.awaitRace();
        d.finishRace();
        assertEquals(69, sum(GameCanvas.rankPoints));
        assertEquals(54, sum(GameCanvas.rankScores));
    }
}
