/*
 * Tests help and the records menu in one game, started in startGame and stopped in stopGame. Each
 * test goes back to state 7 itself with SOFT_RIGHT and waits for it there. Most checks read the
 * text rows the game laid out, taken from the private static wrappedLines, and the scroll
 * position, rather than screen pixels. Tests set the rank tables and chosenTeam directly before
 * they open a ranking, so every row can be predicted. The last test calls insertRanked on local
 * arrays and restores characterIds afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help (job 10) and records (job 11), played from the main menu; each test ends there too. */
public class HelpRecordsTest {

    static GamePlayer p;

    @BeforeClass
    public static void startGame() throws Exception {
        p = GamePlayer.startAtMainMenu();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        p.h.stop();
    }

    GameCanvas canvas() {
        return (GameCanvas) p.h.canvas();
    }

    /** The rows the last text list (help or ranking) showed, each entry's wrapped lines joined. */
    static String[] shownRows() throws Exception {
        // Read by reflection because the field is private; it holds the list most recently laid
        // out.
        Field f = GameCanvas.class.getDeclaredField("wrappedLines");
        f.setAccessible(true);
        String[][] lines = (String[][]) f.get(null);
        String[] rows = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Joined with spaces, so an entry wrapped onto several lines compares as one string.
            rows[i] = String.join(" ", lines[i]);
        }
        return rows;
    }

    /** One scroll step: a line of the large font (scroll measures with it). */
    static int step() {
        return GameCanvas.fontImages[0].getHeight();
    }

    static String team(int id) {
        return GameCanvas.teamSelectTexts[id];
    }

    static void setTable(int[] table, int... values) {
        // Zeroes the whole table first, so every entry after the given values is 0; values must
        // not be longer than table.
        Arrays.fill(table, 0);
        System.arraycopy(values, 0, table, 0, values.length);
    }

    @Test
    public void helpOpensScrollsAndReturns() throws Exception {
        p.openMenuItem(2);
        p.waitFor(42);
        assertTrue("help text is taller than the screen", GameCanvas.textScrollMax > 0);
        assertEquals(canvas().helpTexts.length, shownRows().length);
        // A copy of the whole 176x220 screen as ints, compared after the scroll.
        int[] top = p.h.screen().getRGB(0, 0, 176, 220, null, 0, 176);
        p.key(MidletHarness.DOWN);
        // One DOWN moves the text by exactly one step.
        assertEquals(step(), GameCanvas.textScrollY);
        assertFalse("the text moved", Arrays.equals(top, p.h.screen().getRGB(0, 0, 176, 220, null, 0, 176)));
        p.key(MidletHarness.UP);
        assertEquals(0, GameCanvas.textScrollY);
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
    }

    @Test
    public void helpScrollStopsAtItsEndAndTop() throws Exception {
        p.openMenuItem(2);
        p.waitFor(42);
        int step = step();
        int end = GameCanvas.textScrollMax;
        // Start three steps before the end rather than tapping through the whole text.
        GameCanvas.textScrollY = (end / step - 3) * step;
        // Five taps, more than the three steps left, so the scroll must stop at its limit.
        for (int i = 0; i < 5; i++) {
            p.key(MidletHarness.DOWN);
        }
        int last = GameCanvas.textScrollY;
        assertTrue("stopped within the text: " + last + " <= " + end, last <= end);
        // With end 130 and step 20 the last stop is 120: 120 <= 130 and 120 + 20 > 130.
        assertTrue("stopped at the last step: " + last + " + " + step + " > " + end, last + step > end);
        p.key(MidletHarness.DOWN);
        assertEquals("no step past the end", last, GameCanvas.textScrollY);
        // One step below the top, so the second UP tests the stop at 0.
        GameCanvas.textScrollY = step;
        p.key(MidletHarness.UP);
        p.key(MidletHarness.UP);
        assertEquals("up stops at the top", 0, GameCanvas.textScrollY);
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
    }

    /** From the records menu, opens ranking item (0 times, 1 points, 2 scores) and waits for its list. */
    void openRanking(int item) throws Exception {
        p.toRow("menuIndex", item);
        p.key(MidletHarness.FIRE);
        // Items 0, 1 and 2 wait for states 61, 63 and 65.
        p.waitFor(61 + 2 * item);
    }

    void backToRecordsMenu() throws Exception {
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(34);
    }

    @Test
    public void recordsMenuOpensEachRankingWhichScrollsAndReturns() throws Exception {
        // Results as a career would leave them: the player's team 1, seven teams, three best tours.
        GameCanvas.chosenTeam = 1;
        int[][] tables = {GameCanvas.rankTimes, GameCanvas.rankPoints, GameCanvas.rankScores};
        for (int[] t : tables) {
            // Ten values for each table: indices 0 to 6 are team slots, 7 to 9 the best tours.
            setTable(t, 700, 600, 500, 400, 300, 200, 100, 800, 900, 950);
        }
        p.openMenuItem(3);
        p.waitFor(34);
        for (int i = 0; i < 3; i++) {
            // each row's icon, right-aligned at x 173, its top 5 px above the row's text (y 65 + row)
            Image icon = GameCanvas.badgeImages[7 + i];
            int[] colour = new int[1];
            icon.getRGB(colour, 0, 1, 0, 0, 1, 1);
            // With a 16 px font and a 10 px icon, row 1 is sampled at y = 60 + 31 + 5 = 96.
            int y = 60 + i * (step() + 15) + icon.getHeight() / 2;
            // The icon's top-left pixel is compared with the screen at the icon's horizontal
            // centre.
            assertEquals("icon " + i, colour[0] & 0xFFFFFF, p.h.pixel(173 - icon.getWidth() / 2, y));
        }
        for (int item = 0; item < 3; item++) {
            openRanking(item);
            String[] rows = shownRows();
            // title, 7 teams (name and value rows), a blank row and the best-three title, 3 best
            assertEquals(1 + 14 + 2 + 6, rows.length);
            assertEquals(GameCanvas.rankingTopics[item], rows[0]);
            int marked = 0;
            // The odd rows 1 to 13 are team name rows; the even rows after them hold the values.
            for (int r = 1; r < 15; r += 2) {
                if (rows[r].endsWith(" *")) {
                    marked++;
                    assertTrue(rows[r], rows[r].contains(team(1)));
                }
            }
            assertEquals("one team marked", 1, marked);
            // Row 15 is the blank row and row 16 the best-three title, taken from rankingTopics 3
            // to 5.
            assertEquals(GameCanvas.rankingTopics[3 + item], rows[16]);
            p.key(MidletHarness.DOWN);
            p.key(MidletHarness.DOWN);
            // Each ranking opens at the top, so two DOWN taps scroll exactly two steps.
            assertEquals("scrolled", 2 * step(), GameCanvas.textScrollY);
            backToRecordsMenu();
        }
        p.key(MidletHarness.DOWN);
        // From item 2 the cursor wraps round to 0.
        assertEquals("three items: down wraps to the first", 0, GameCanvas.menuIndex);
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
    }

    @Test
    public void rankingListsTimesAscendingPointsDescendingAndMarksThePlayer() throws Exception {
        // Row i holds the player's team (2) first, then the other teams in order: 0, 1, 3, 4, 5, 6.
        GameCanvas.chosenTeam = 2;
        // Times ascending: slot 5 (3000, team 5), slot 1 (4000, team 0), slot 3 (4500, team 3),
        // slot 0 (5000, team 2, marked), slot 6, slot 2 (team 1), slot 4 (7000, team 4).
        setTable(GameCanvas.rankTimes, 5000, 4000, 6000, 4500, 7000, 3000, 5500, 9000, 9500, 9800);
        // Best-three team ids, given directly: the tours of 9000, 9500 and 9800 belong to teams 4,
        // 3 and 1.
        setTable(GameCanvas.rankTimeTeams, 4, 3, 1);
        // Points descending: 40 (team 0), 33 (team 5), 20 (team 4), 12 (team 2), 8 (team 1), 1
        // (team 6), 0 (team 3).
        setTable(GameCanvas.rankPoints, 12, 40, 8, 0, 20, 33, 1);
        setTable(GameCanvas.rankScores);
        p.openMenuItem(3);
        p.waitFor(34);

        openRanking(0);
        String[] rows = shownRows();
        assertEquals("Total time", rows[0]);
        assertEquals("1: " + team(5), rows[1]);
        assertEquals(GameCanvas.formatTime(3000), rows[2]);
        assertEquals("2: " + team(0), rows[3]);
        assertEquals(GameCanvas.formatTime(4000), rows[4]);
        assertEquals("3: " + team(3), rows[5]);
        assertEquals("4: " + team(2) + " *", rows[7]);
        assertEquals("5: " + team(6), rows[9]);
        assertEquals("6: " + team(1), rows[11]);
        assertEquals("7: " + team(4), rows[13]);
        assertEquals(GameCanvas.formatTime(7000), rows[14]);
        assertEquals("Best tours", rows[16]);
        assertEquals("1: " + team(4), rows[17]);
        assertEquals(GameCanvas.formatTime(9000), rows[18]);
        assertEquals("2: " + team(3), rows[19]);
        assertEquals(GameCanvas.formatTime(9500), rows[20]);
        assertEquals("3: " + team(1), rows[21]);
        assertEquals(23, rows.length);
        backToRecordsMenu();

        openRanking(1);
        rows = shownRows();
        assertEquals("Sprint points", rows[0]);
        String[] expected = {"1: " + team(0), "40", "2: " + team(5), "33", "3: " + team(4), "20",
            "4: " + team(2) + " *", "12", "5: " + team(1), "8", "6: " + team(6), "1", "7: " + team(3), "0"};
        // Entries 7 to 9 are 0 here, so the list ends after the seventh team, with no best-tours
        // part.
        assertArrayEquals(expected, Arrays.copyOfRange(rows, 1, rows.length));
        backToRecordsMenu();

        openRanking(2);
        assertArrayEquals("empty table: only its no-results title", new String[] {"No results yet"}, shownRows());
        backToRecordsMenu();

        // Two best tours so far, as insertRanked leaves them: the empty third is not shown.
        setTable(GameCanvas.rankTimes, 5000, 4000, 6000, 4500, 7000, 3000, 5500, 9000, 9500, 0);
        setTable(GameCanvas.rankTimeTeams, 4, 3, 0);
        openRanking(0);
        rows = shownRows();
        expected = new String[] {"Best tours", "1: " + team(4), GameCanvas.formatTime(9000), "2: " + team(3), GameCanvas.formatTime(9500)};
        // Only rows 16 onwards are compared; the team rows above them are unchanged.
        assertArrayEquals(expected, Arrays.copyOfRange(rows, 16, rows.length));
        backToRecordsMenu();
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
    }

    @Test
    public void insertRankedKeepsTheBestThree() throws Exception {
        // characterIds is shared game state; this copy is written back in finally.
        int[] saved = GameCanvas.characterIds.clone();
        try {
            // slot i of a table is the team in characterIds[i]
            int[] teams = {4, 0, 1, 2, 3, 5, 6};
            System.arraycopy(teams, 0, GameCanvas.characterIds, 0, 7);
            // Indices 0 to 6 hold this tour's value for each slot; 7 to 9 hold the kept best three
            // and start empty at 0.
            int[] times = {50, 30, 70, 20, 60, 40, 10, 0, 0, 0};
            int[] timeIds = new int[3];
            int[] points = {3, 12, 7, 0, 12, 9, 1, 0, 0, 0};
            int[] pointIds = new int[3];
            int[] none = new int[10];
            int[] noneIds = {-1, -1, -1};
            for (int i = 0; i < 7; i++) {
                // true ranks smaller values first (times); false ranks larger values first
                // (points).
                canvas().insertRanked(i, times, timeIds, true);
                canvas().insertRanked(i, points, pointIds, false);
                canvas().insertRanked(i, none, noneIds, false);
            }
            assertArrayEquals("smallest times", new int[] {10, 20, 30}, Arrays.copyOfRange(times, 7, 10));
            // Times 10, 20 and 30 are slots 6, 3 and 1, which hold teams 6, 2 and 0.
            assertArrayEquals(new int[] {6, 2, 0}, timeIds);
            assertArrayEquals("largest points, first of a tie first", new int[] {12, 12, 9}, Arrays.copyOfRange(points, 7, 10));
            // 12 at slot 1 (team 0) comes before 12 at slot 4 (team 3), then 9 at slot 5 (team 5).
            assertArrayEquals(new int[] {0, 3, 5}, pointIds);
            assertArrayEquals("zero points never rank", new int[10], none);
            assertArrayEquals(new int[] {-1, -1, -1}, noneIds);

            // A second tour: only what beats the kept three gets in; a tie stays behind.
            int[] next = {25, 5, 90, 90, 90, 90, 10};
            System.arraycopy(next, 0, times, 0, 7);
            for (int i = 0; i < 7; i++) {
                canvas().insertRanked(i, times, timeIds, true);
            }
            // 25 first replaces 30, then 5 pushes the rest down to 5, 10, 20, and slot 6's 10 ties
            // the kept 10, lands behind it and drops 20.
            assertArrayEquals(new int[] {5, 10, 10}, Arrays.copyOfRange(times, 7, 10));
            assertArrayEquals(new int[] {0, 6, 6}, timeIds);
        } finally {
            // Puts back the teams overwritten above, even if an assert failed.
            System.arraycopy(saved, 0, GameCanvas.characterIds, 0, 7);
        }
    }
}
