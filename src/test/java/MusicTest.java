/*
 * Checks which tunes SoundPlayer marks as playing on each screen of one running game, which is
 * started once for the class and stopped after both tests. The first test walks from the main menu
 * through the sound toggle, a race, pause and resume, and back to the menu. The second test calls
 * SoundPlayer and playMusicTrack directly. Both tests read the same static playState table. Each
 * test ends with the title tune playing on the main menu, which is the state the other test
 * expects at its start.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Music (job 14): the tunes SoundPlayer plays, seen in the play state it keeps. */
public class MusicTest {

    /**
     * The row of playState the main menu plays. The finally block of the second test also relies
     * on playMusicTrack(10, 0) leaving this row marked.
     */
    static final int TITLE = 9;

    static GamePlayer p;

    @BeforeClass
    public static void startGame() throws Exception {
        p = GamePlayer.startAtMainMenu();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        p.h.stop();
    }

    /** The indexes of the tunes SoundPlayer marks playing (its Sounds' listener calls keep the marks). */
    static List<Integer> playing() throws Exception {
        // Each row is one tune, and its PLAYING_SLOT column holds 1 while that tune is marked
        // playing. The result lists the marked rows in index order.
        int[][] playState = GameCanvas.audio.playState;
        List<Integer> on = new ArrayList<Integer>();
        for (int i = 0; i < playState.length; i++) {
            if (playState[i][SoundPlayer.PLAYING_SLOT] == 1) {
                on.add(i);
            }
        }
        // The last marked row must also be the player's currentIndex, so the marks and the current
        // tune are checked against each other on every read.
        if (!on.isEmpty()) {
            assertEquals("the current tune", on.get(on.size() - 1).intValue(), GameCanvas.audio.currentIndex);
        }
        return on;
    }

    @Test
    public void eachScreenPlaysItsTuneSoundOffAndPauseStopIt() throws Exception {
        assertEquals("main menu: title tune", Arrays.asList(TITLE), playing());

        // In the screen reached from menu item 4, each RIGHT flips soundDisabled. The first press
        // sets it to 1 and clears every mark; the second press brings the title tune back.
        p.openMenuItem(4);
        p.waitFor(31);
        p.key(MidletHarness.RIGHT);
        assertEquals("sound off", 1, GameCanvas.soundDisabled);
        assertEquals("sound off stops it", Arrays.asList(), playing());
        p.key(MidletHarness.RIGHT);
        assertEquals("sound on plays it again", Arrays.asList(TITLE), playing());
        // Leaving with SOFT_RIGHT must not restart or change the tune.
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
        assertEquals(Arrays.asList(TITLE), playing());

        // Menu item 0 starts a race. Exactly one tune must be marked, and its row must be below 6.
        p.openMenuItem(0);
        p.waitFor(9);
        List<Integer> race = playing();
        assertEquals("one race tune", 1, race.size());
        assertTrue("a race tune: " + race, race.get(0) < 6);
        // SOFT_LEFT pauses and clears the marks. FIRE resumes, and the same row must be marked
        // again.
        p.key(MidletHarness.SOFT_LEFT);
        p.waitFor(13);
        assertEquals("pause stops it", Arrays.asList(), playing());
        p.key(MidletHarness.FIRE);
        p.waitFor(9);
        assertEquals("resume plays it again", race, playing());

        // Pauses again and chooses row 2 of the pause menu to quit. The main menu must then play
        // the title tune again.
        p.key(MidletHarness.SOFT_LEFT);
        p.waitFor(13);
        p.toRow("optionIndex", 2);
        p.key(MidletHarness.FIRE);
        p.waitFor(7);
        assertEquals("back on the main menu", Arrays.asList(TITLE), playing());
    }

    @Test
    public void oneTuneAtATimeStopAllAndSoundOffPlaysNothing() throws Exception {
        SoundPlayer audio = GameCanvas.audio;
        GameCanvas canvas = (GameCanvas) p.h.canvas();
        try {
            // A second playSound replaces the first, so only row 3 stays marked and becomes
            // currentIndex.
            audio.playSound(0, 0);
            audio.playSound(3, 0);
            assertEquals(Arrays.asList(3), playing());
            assertEquals(3, audio.currentIndex);
            audio.playSound(7, 1);
            assertEquals(Arrays.asList(7), playing());
            // stopAll must clear the PLAYING_SLOT column in every row, not just in the current
            // tune's row.
            audio.stopAll();
            assertEquals(Arrays.asList(), playing());
            for (int[] state : audio.playState) {
                assertEquals(0, state[SoundPlayer.PLAYING_SLOT]);
            }

            // With soundDisabled at 1, playMusicTrack must mark nothing, whichever track and
            // second argument it gets.
            GameCanvas.soundDisabled = 1;
            canvas.playMusicTrack(10, 0);
            canvas.playMusicTrack(4, 1);
            assertEquals("sound off plays nothing", Arrays.asList(), playing());
        } finally {
            // Runs even when an assertion fails, so the shared game goes back to sound on with the
            // title tune.
            GameCanvas.soundDisabled = 0;
            canvas.playMusicTrack(10, 0);
        }
        assertEquals(Arrays.asList(TITLE), playing());
    }
}
