import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2 and 16: the first start runs the loaders and the intro into the language picker;
 * the choice opens the main menu and is saved; exit ends the MIDlet; the next start skips the
 * picker. The methods run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    /**
     * One harness for all methods; b expects a to leave the main menu open.
     */
    static MidletHarness h;

    static int savedLanguage() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        // The record starts with the language index as an int.
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b)).readInt();
    }

    @Test
    public void a_firstStartOpensThePickerAndTheChoiceIsSaved() throws Exception {
        h = MidletHarness.start();
        assertTrue(h.current() instanceof GameCanvas);
        // The picker paints as screen 17 once the loaders and the intro are done.
        MidletHarness.await("language picker", () -> GameCanvas.paintScreen == 17, 40000);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(2, GameCanvas.languageCount);
        assertArrayEquals(new String[]{"English", "Deutsch"}, GameCanvas.langNames);
        // The phone's locale (en) is marked.
        assertEquals(1, GameCanvas.languageIndex);
        assertNotNull("param.bin loaded", GameCanvas.paramData);
        assertNotNull("image banks loaded", GameCanvas.imageBanks[2]);

        // Up from the first of two languages wraps to 2, down from 2 wraps to 1; FIRE then picks
        // English.
        h.tap(MidletHarness.UP, 100);
        MidletHarness.await("up wraps to the last", () -> GameCanvas.languageIndex == 2, 3000);
        h.tap(MidletHarness.DOWN, 100);
        MidletHarness.await("down wraps to the first", () -> GameCanvas.languageIndex == 1, 3000);
        h.tap(MidletHarness.FIRE, 100);

        MidletHarness.await("main menu", () -> GameCanvas.gameState == 7 && GameCanvas.paintScreen == 5, 20000);
        // The main menu shows softkeyLabels[3] on the left soft key.
        assertEquals("Select", GameCanvas.softkeyLabels[3]);
        assertEquals("Select", ((GameCanvas) h.canvas()).leftCommand.getLabel());
        assertEquals(1, savedLanguage());
    }

    @Test
    public void b_exitEndsTheMidletAndTheNextStartOpensTheMenu() throws Exception {
        // From row 0 one up wraps to row 5, exit.
        GameCanvas.menuIndex = 0;
        h.tap(MidletHarness.UP, 100);
        MidletHarness.await("exit row", () -> GameCanvas.menuIndex == 5, 3000);
        h.tap(MidletHarness.FIRE, 100);
        assertTrue("MIDlet ended", h.waitUntilDestroyed(10000));

        final MidletHarness again = h.restart(true);
        MidletHarness.await("main menu after restart", () -> {
            try {
                return ((Integer) again.staticField("GameCanvas", "gameState")) == 7;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 40000);
        // English comes from the record, since the picker was skipped.
        assertEquals(1, again.staticField("GameCanvas", "languageIndex"));
        // The picker loop never ran, so it never cleared its flag.
        assertEquals(Boolean.TRUE, again.staticField("GameCanvas", "running"));
    }
}
