import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    final int originX;
    final int originY;
    final int bonusLimit;

    public final int bottomMargin;

    // --- Shared UI resources ---
    public static Font      largeFont       = null;
    public static Image[]   backgroundImages = null;
    public static Image[]   badgeImages      = null;

    public static final int highlightColor = packRgb(249, 183, 15);
    public static final int yellowColor     = packRgb(255, 255, 100);
    public static final int blackColor      = packRgb(0, 0, 0);

    // --- Menu state ---
    public static int   currentMenu   = 0;
    public static int[] characterIds  = new int[7];
    public static int   cursorPos;
    public static int   loadStep      = 0;
    public static int   characterIndex = 0;
    public static String[] itemLabels  = null;
    public static String[] bgTopics   = null;
    public static boolean clipPending = false;

    // --- Shared screen geometry ---
    public static int screenWidth  = 0;
    public static int screenHeight = 0;
    public static int offsetX     = 0;
    public static int offsetY     = 0;

    // =====================================================================
    //  Insert an entry into a sorted top-3 list held at list[7..9]
    //  (smallest first when highScoresFirst is true, largest first otherwise)
    // =====================================================================

    public final void insertRanked(int newVal, int[] list, int[] ids, boolean highScoresFirst) {
        // Slots list[7..9] are scanned from best to worst, and newVal is used as an index into
        // list and characterIds. On a tie, the existing entry keeps its place, and if no slot
        // qualifies nothing changes.
        for (int i = 0; i < 3; i++) {
            if (highScoresFirst) {
                // A zero slot counts as empty and is always taken, so here a smaller value ranks
                // higher.
                if (list[newVal] >= list[i + 7] && 0 != list[i + 7]) continue;
            } else {
                if (list[i + 7] >= list[newVal]) continue;
            }
            // Entries shift down one slot from the bottom up so nothing is overwritten. The old
            // list[9] and ids[2] are dropped.
            for (int j = 1; j >= i; j--) {
                list[j + 7 + 1] = list[j + 7];
                ids[j + 1]       = ids[j];
            }
            list[i + 7] = list[newVal];
            ids[i]  = characterIds[newVal];
            return;
        }
    }

    /* Three-entry menu screen with an icon per entry */
    public final void paintOptions(Graphics gfx) {
        try {
            Image avatar;
            // If beginScreen fails, finishFrame is never called for this frame.
            if (!beginScreen(gfx, 12)) return;
            drawHeading(gfx, true, bgTopics[5]);

            int spacing      = fontHeight() + 15;
            int startY       = 15;
            int startX       = 10;

            currentMenu = 0;
            for (int i = 0; i < 3; i++) {
                if (i == characterIndex) {
                    setColor(gfx, yellowColor);
                    fillRect(gfx, 0, i * spacing - 1 + startY, screenWidth, getHighlightWidth(fontHeight() + 1));
                }
                setColor(gfx, packRgb(0, 0, 0));
                // Labels are drawn only after the badge images exist, so a screen without images
                // shows only the highlight bar.
                if (badgeImages != null) {
                    avatar = badgeImages[7 + i];
                    drawImageNoFlip(gfx, avatar, 125, i * spacing + startY - 5, 16 | 8);
                    drawTextSafe(gfx, itemLabels[12 + i], startX, i * spacing + startY, 1, 16 | 4);
                }
            }
            finishFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Two-item selector screen */
    public final void paintTwoItems(Graphics gfx) {
        try {
            if (!beginScreen(gfx, 18)) return;
            drawPanel(gfx, true);

            int spacing     = 30;
            int selBarWidth = getHighlightWidth(fontHeight()) + 1;

            currentMenu = 0;
            for (int i = 0; i < 2; i++) {
                if (i == characterIndex) {
                    setColor(gfx, yellowColor);
                    fillRect(gfx, 0, i * spacing + 32 + 4, screenWidth, selBarWidth);
                }
                setColor(gfx, blackColor);
                drawTextSafe(gfx, itemLabels[10 + i], 64, i * spacing + 32 + 5, 1, 16 | 1);
            }
            finishFrame();
        } catch (Exception e) {}
    }

    /* Transition bar: steps 0-3 grow a thin horizontal bar, steps 4-9 grow a centred full-width fill */
    public final void paintProgressBar(Graphics gfx) {
        // Only these cursorPos values show the transition, and every other value paints nothing.
        if (cursorPos == 64 || cursorPos == 62 || cursorPos == 60
                || cursorPos == 41 || cursorPos == 37 || cursorPos == 33
                || cursorPos == 21 || cursorPos == 30
                || cursorPos == 2  || cursorPos == 4 || cursorPos == 6
                || cursorPos == 15 || cursorPos == 17 || cursorPos == 19
                || cursorPos == 8) {
            if (loadStep <= 3) {
                if (!beginScreen(gfx, 0)) return;
                setColor(gfx, highlightColor);
                if (clipPending) {
                    clearRegion(gfx, -offsetX, -offsetY, screenWidth, screenHeight);
                    clipPending = false;
                }
                // Multiplying before dividing keeps small steps visible. For example, width 128 at
                // step 2 gives 85.
                int barWidth     = screenWidth * loadStep / 3;
                int barX         = 0;
                int barY         = (screenHeight - 3) / 2;
                int barHeight    = 3;
                gfx.fillRect(barX, barY, barWidth, barHeight);
                finishFrame();
            } else if (loadStep <= 9) {
                if (!beginScreen(gfx, 1)) return;
                int phase = loadStep - 3;
                setColor(gfx, highlightColor);
                if (clipPending) {
                    clearRegion(gfx, -offsetX, -offsetY, screenWidth, screenHeight);
                    clipPending = false;
                }
                int barWidth  = screenWidth;
                // Phase runs 1 to 6. For example, height 128 at phase 3 gives a 64-pixel bar at y
                // 32, and loadStep above 9 draws nothing.
                int barHeight = screenHeight * phase / 6;
                gfx.fillRect(0, (screenHeight - barHeight) / 2, barWidth, barHeight);
                finishFrame();
            }
        }
    }
}
