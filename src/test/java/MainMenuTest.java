import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3: the main menu's six rows wrap, and fire or soft-left opens each row's screen; back
 * (soft-right) or quit from the pause menu returns to the main menu.
 */
public class MainMenuTest {

    MidletHarness h;

    void toMenu() throws Exception {
        // The menu is painted once its soft keys are set; they clear the keys held before.
        MidletHarness.await("main menu", () -> GameCanvas.gameState == 7 && GameCanvas.paintScreen == 5, 20000);
    }

    /** Picks a row, opens it and waits until its screen is painted (soft keys are set by then). */
    void open(int row, int key, final int state, final int screen) throws Exception {
        while (GameCanvas.menuIndex != row) {
            h.tap(MidletHarness.DOWN, 100);
            // The 150 ms after each tap give the game a tick to move the cursor before menuIndex
            // is read again.
            Thread.sleep(150);
        }
        h.tap(key, 100);
        MidletHarness.await("screen of row " + row,
                () -> GameCanvas.gameState == state && GameCanvas.paintScreen == screen, 20000);
    }

    @Test
    public void rowsWrapAndOpenTheirScreens() throws Exception {
        h = MidletHarness.start();
        // paintScreen 17 is the language picker drawn; FIRE then takes the marked language.
        MidletHarness.await("language picker", () -> GameCanvas.paintScreen == 17, 40000);
        h.tap(MidletHarness.FIRE, 100);
        toMenu();
        assertEquals(0, GameCanvas.menuIndex);
        h.tap(MidletHarness.UP, 100);
        MidletHarness.await("up from the first row wraps", () -> GameCanvas.menuIndex == 5, 3000);
        h.tap(MidletHarness.DOWN, 100);
        MidletHarness.await("down from the last row wraps", () -> GameCanvas.menuIndex == 0, 3000);

        // Career, help, records and settings, each left with back.
        // Row, state, painted screen.
        int[][] screens = {{1, 3, 8}, {2, 42, 3}, {3, 34, 12}, {4, 31, 6}};
        for (int[] screen : screens) {
            // Odd rows open with SOFT_LEFT (career, records) and even rows with FIRE (help,
            // settings), so both keys are covered.
            open(screen[0], screen[0] % 2 == 0 ? MidletHarness.FIRE : MidletHarness.SOFT_LEFT, screen[1], screen[2]);
            h.tap(MidletHarness.SOFT_RIGHT, 100);
            toMenu();
        }

        // Quick race, left through the pause menu's quit row.
        open(0, MidletHarness.FIRE, 9, 2);
        h.tap(MidletHarness.SOFT_LEFT, 100);
        MidletHarness.await("pause menu", () -> GameCanvas.gameState == 13 && GameCanvas.paintScreen == 7, 10000);
        h.tap(MidletHarness.UP, 100);
        // A row change sets the soft key, which clears the keys for 100 ms.
        MidletHarness.await("quit row", () -> GameCanvas.optionIndex == 2, 3000);
        // Waits out the 100 ms in which keys are cleared, so the FIRE is taken.
        Thread.sleep(300);
        h.tap(MidletHarness.FIRE, 100);
        toMenu();
    }
}
