/*
 * Starts the MIDlet, confirms the language picker (paint screen 17) with FIRE, and waits for the
 * main menu. The tests then call helpers on a separate GameCanvas: IniFile section reading,
 * parseIntList, wrapText, and the key flags from consumeKeyFlags. The tests share that canvas and
 * the static fontSlot.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the start-up, the picker and the menus rest on: texts, width lists, wrapping, keys. */
public class RulesTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startToTheMenu() throws Exception {
        MidletHarness h = MidletHarness.start();
        MidletHarness.await("language picker", () -> GameCanvas.paintScreen == 17, 40000);
        h.tap(MidletHarness.FIRE, 100);
        MidletHarness.await("main menu", () -> GameCanvas.gameState == 7 && GameCanvas.paintScreen == 5, 20000);
        // A canvas of its own, so the running game loop does not take its keys.
        canvas = new GameCanvas();
    }

    @Test
    public void iniFileReadsCrLfAndLfSectionsAndMarksMissingOnes() throws Exception {
        // The softkeys section has 15 lines. A missing section gives a single line made of "null:
        // " and the section name.
        IniFile ini = new IniFile("/text__en.txt");
        String[] softkeys = ini.getLines("softkeys");
        assertEquals(15, softkeys.length);
        assertEquals("OK", softkeys[0]);
        assertEquals("Back", softkeys[1]);
        assertArrayEquals(new String[]{"null: nosuch"}, ini.getLines("nosuch"));
        assertEquals("8,", new IniFile("/xfont__en.txt").getString("large_width").substring(0, 2));
        // Bare '\n' line ends and a blank line, from src/test/resources/lf.txt
        IniFile lf = new IniFile("/lf.txt");
        // In lf.txt, section a holds "x=1" and "y", and getString("a.x") reads key x of section a.
        // The blank line does not show up in section b.
        assertArrayEquals(new String[]{"x=1", "y"}, lf.getLines("a"));
        assertEquals("1", lf.getString("a.x"));
        assertArrayEquals(new String[]{"z"}, lf.getLines("b"));
    }

    @Test
    public void parseIntListNeedsACommaAfterEveryNumber() {
        // Every number must be followed by a comma. The space in "7, 6," makes the whole parse
        // return null.
        assertArrayEquals(new int[]{7, 6, 5}, canvas.parseIntList("7,6,5,"));
        assertNull(canvas.parseIntList("7, 6,"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndLiteralNewlines() {
        GameCanvas.fontSlot = 0;
        // Large glyphs advance 7 px: seven fit under 50.
        assertArrayEquals(new String[]{"aaaa ", "bbbb ", "cccc"}, canvas.wrapText("aaaa bbbb cccc", 50, null));
        // The two characters backslash and n force a break and are dropped from both lines.
        assertArrayEquals(new String[]{"ab", "cd efgh"}, canvas.wrapText("ab\\ncd efgh", 50, null));
        // Under maxWidth / 20 + 1 characters the text is not measured.
        assertArrayEquals(new String[]{"a\\nb"}, canvas.wrapText("a\\nb", 100, null));
    }

    @Test
    public void softKeysLatchUntilConsumedWhileOtherKeysAreHeld() {
        // A soft key pressed and released before the read is still reported once, and the next
        // read no longer reports it.
        canvas.keyPressed(MidletHarness.SOFT_LEFT);
        canvas.keyReleased(MidletHarness.SOFT_LEFT);
        assertEquals(0x20000, canvas.consumeKeyFlags());
        assertEquals(0, canvas.consumeKeyFlags());

        // FIRE is reported on every read while it is held, and no longer after release.
        canvas.keyPressed(MidletHarness.FIRE);
        assertEquals(0x10000, canvas.consumeKeyFlags());
        assertEquals(0x10000, canvas.consumeKeyFlags());
        canvas.keyReleased(MidletHarness.FIRE);
        assertEquals(0, canvas.consumeKeyFlags());

        canvas.keyPressed(MidletHarness.digit(2));
        assertEquals(4, canvas.consumeKeyFlags());
        canvas.keyReleased(MidletHarness.digit(2));
        // While RIGHT and SOFT_RIGHT are both held, the first read reports both. The second
        // reports only RIGHT, because a soft key is reported once per press.
        canvas.keyPressed(MidletHarness.RIGHT);
        canvas.keyPressed(MidletHarness.SOFT_RIGHT);
        assertEquals(0x4000 | 0x40000, canvas.consumeKeyFlags());
        assertEquals(0x4000, canvas.consumeKeyFlags());
    }
}
