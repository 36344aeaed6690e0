/*
 * Drives the settings screen of one MIDlet that both tests share, started at the main menu before
 * the class and stopped after it. Each test opens menu item 4 (state 31), changes the sound or
 * language row and leaves by the right soft key back to state 7. Checks cover the toggled values,
 * redrawn pixels, the saved record, and every text section and font sheet of the new language.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings (job 12): the sound and language rows; each test starts and ends at the main menu. */
public class SettingsTest {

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

    static int[] pixels(MidletHarness h) {
        // Reads the whole 176 by 220 screen row by row; comparing two reads shows whether anything
        // was redrawn.
        return h.screen().getRGB(0, 0, 176, 220, null, 0, 176);
    }

    @Test
    public void settingsToggleSoundSwitchLanguageAndBackSaves() throws Exception {
        p.openMenuItem(4);
        p.waitFor(31);
        assertEquals("Change", p.leftLabel());
        assertEquals("Back", p.rightLabel());
        // Kept because which way the toggle goes depends on the setting the shared MIDlet already
        // has.
        int sound = GameCanvas.soundDisabled;
        int[] before = pixels(p.h);
        p.key(MidletHarness.RIGHT);
        assertEquals("sound row toggles", sound == 0 ? 1 : 0, GameCanvas.soundDisabled);
        assertFalse("the row shows it", Arrays.equals(before, pixels(p.h)));

        p.toRow("optionIndex", 1);
        // The other test ends on the language it started with, so in either test order this point
        // is reached at index 1.
        assertEquals(1, GameCanvas.languageIndex);
        p.key(MidletHarness.RIGHT);
        assertEquals(2, GameCanvas.languageIndex);
        assertEquals("Deutsch", GameCanvas.langNames[1]);
        assertEquals("Optionen", GameCanvas.menuTexts[5]);
        assertEquals("Aendern", p.leftLabel());
        assertEquals("Zurueck", p.rightLabel());

        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
        assertEquals("Schnelles Rennen", GameCanvas.menuTexts[1]);
        assertEquals("Waehlen", p.leftLabel());
        // Record 1 of the first store holds the language index as an int, then the sound flag.
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals("saved language", 2, saved.readInt());
        assertEquals("saved sound setting", GameCanvas.soundDisabled, saved.readInt());
    }

    /** Every text section of the current language, and its soft keys and font, are loaded. */
    void assertLanguageLoaded() throws Exception {
        // languageIndex counts from 1, so index 2 picks the second code.
        String code = GameCanvas.languageCodes[GameCanvas.languageIndex - 1];
        IniFile texts = new IniFile("/text__" + code + ".txt");
        assertArrayEquals(texts.getLines("softkeys"), GameCanvas.softkeyLabels);
        assertArrayEquals(texts.getLines("help"), canvas().helpTexts);
        assertArrayEquals(texts.getLines("bg_topics"), GameCanvas.bgTopics);
        assertArrayEquals(texts.getLines("ranking_topics"), GameCanvas.rankingTopics);
        assertArrayEquals(texts.getLines("team_leader_names"), GameCanvas.teamLeaderNames);
        assertArrayEquals(texts.getLines("country_names"), GameCanvas.countryNames);
        assertArrayEquals(texts.getLines("font"), GameCanvas.fontTexts);
        assertArrayEquals(texts.getLines("menu"), GameCanvas.menuTexts);
        assertArrayEquals(texts.getLines("stage_km"), GameCanvas.stageKm);
        assertArrayEquals(texts.getLines("stage_type"), GameCanvas.stageTypes);
        assertArrayEquals(texts.getLines("mem_select"), GameCanvas.memSelect);
        assertArrayEquals(texts.getLines("team_select"), GameCanvas.teamSelectTexts);
        assertArrayEquals(texts.getLines("ingame"), GameCanvas.ingameTexts);
        assertArrayEquals(texts.getLines("stage_select"), GameCanvas.mapTexts);
        // Soft key texts 8 and 1 are the settings screen's left and right labels.
        assertEquals(GameCanvas.softkeyLabels[8], p.leftLabel());
        assertEquals(GameCanvas.softkeyLabels[1], p.rightLabel());
        // English always fills font slots 0 and 1; another language adds its sheets as 2 and 3.
        int slots = code.equals("en") ? 2 : 4;
        assertEquals(slots, GameCanvas.fontImages.length);
        for (int s = 0; s < slots; s++) {
            int width = 0;
            // The glyph widths of a slot must add up to the width of its sheet image.
            for (int w : GameCanvas.fontWidths[s]) {
                width += w;
            }
            assertEquals(code + " sheet " + s + " is as wide as its glyphs", width, GameCanvas.fontImages[s].getWidth());
            // Slots 0 and 1 share character string 0 and slots 2 and 3 share string 1, so each
            // slot needs one width per character of its string.
            assertEquals(GameCanvas.fontCharacters[s / 2].length(), GameCanvas.fontWidths[s].length);
        }
    }

    @Test
    public void languageChangeReloadsTextsFontAndSoftKeysAtOnce() throws Exception {
        p.openMenuItem(4);
        p.waitFor(31);
        p.toRow("optionIndex", 1);
        int first = GameCanvas.languageIndex;
        int[] keys = {MidletHarness.RIGHT, MidletHarness.LEFT, MidletHarness.LEFT};
        for (int key : keys) {
            int before = GameCanvas.languageIndex;
            int[] screen = pixels(p.h);
            p.key(key);
            // Waits until the index has changed and the right label matches the current soft key
            // texts, for at most 2000 ms.
            MidletHarness.await("the other language", () -> GameCanvas.languageIndex != before
                    && GameCanvas.softkeyLabels[1].equals(p.rightLabel()), 2000);
            assertEquals("still in the settings", 31, GameCanvas.gameState);
            assertLanguageLoaded();
            assertFalse("the screen is drawn again", Arrays.equals(screen, pixels(p.h)));
        }
        // With two languages each key wraps: from 1, RIGHT gives 2, LEFT 1 and LEFT again 2, the
        // language other than the first.
        assertEquals("two languages: left wraps", first == 1 ? 2 : 1, GameCanvas.languageIndex);
        // One more RIGHT returns to the first language before Back, so the test leaves the
        // language as it found it.
        p.key(MidletHarness.RIGHT);
        p.key(MidletHarness.SOFT_RIGHT);
        p.waitFor(7);
    }
}
