import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas {

	final int originX, originY;

	final int bonusLimit;

	public final int displayMode;

	public static Font smallFont=null, largeFont=null;

	public static boolean soundOn = true;
	public static int frameCounter2 = 0;
	public static int scrollOffset;
	public static int fadeLevel = 0;
	public static int drawPriority = 0;
	public static int blinkPhase3 = 0;
	public static int comboCount = 0;
	public static int bgAnimFrame = 0;
	public static boolean bgFlip = true;
	public static Image[] backgroundImages = null;
	public static Image[] markerImages = null;
	public static Image[] cardImages = null;
	public static Image[] badgeImages = null;
	public static Image[] badgeImages2 = null;
	public static Image[] fontImages = null;
	public static Image[] bannerImages = null;
	public static final int highlightColor = packRgb(249, 183, 15);
	public static final int whiteColor = packRgb(255, 255, 255);
	public static final int grayColor = packRgb(128, 128, 128);
	public static final int yellowColor = packRgb(255, 255, 100);
	public static final int blackColor = packRgb(0, 0, 0);
	public static int currentMenu = 0;
	public static boolean hidden = false;
	public static int mapIndex;
	public static int[] keyCodesFire = {1, 2, 8, 16, 17};
	public static int[] keyCodesMove = {9, 10, 11, 13, 14, 15};
	public static int[] baseStats = new int[4];
	public static int[] buttonPrev = new int[4];
	public static int characterIndex = 0;
	public static int ammoCount = 0;
	public static byte[] paletteData;
	public static int animStep = 0;
	public static int cursorDirY;
	public static int lastShotDir;
	public static String[] labelsA = null;
	public static String[] countryNames = null;
	public static String[] dialogLabels = null;
	public static String[] mapDistances = null;
	public static String[] menuLabels = null;
	public static String[] itemLabels = null;
	public static String[] bgTopics = null;
	public static String[] memSelect = null;
	public static String[] characterDescriptions = null;
	public static String[] mapTexts = null;
	public static boolean running = true;
	public static int careerLevel = 0;
	public static int languageCount;
	public static String[] langNames;
	public static boolean clipPending = false;

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static int offsetX = 0;

	public static int offsetY = 0;

	public static int dirtyFlags = 0;

	private static String[] lastSource = null;
	private static String[][] creditLines = null;


	/**
	 * Moves the cursor one font height per call. Down stops once another step would pass
	 * lastShotDir, and up clamps at 0.
	 */
	public final void scroll(boolean up, boolean down) {
    currentMenu = 0;

    if (down) {

      if (this.cursorDirY + fontHeight() <= this.lastShotDir) {

        this.cursorDirY += fontHeight();
      }
      this.hidden = true;
    }

    if (up) {

      if (0 <= this.cursorDirY - fontHeight()) {

        this.cursorDirY -= fontHeight();
      } else {
        this.cursorDirY = 0;
      }

      this.hidden = true;
    }
  }


	// Draws the wrapped lines with a scrollbar and returns the largest scroll offset.
	public final int drawTextList(Graphics graphics, String[] s, int[] alignFlags, int[] styles, int scrollY) {
    int lineY;


    if (clipPending) {

      clearRegion(graphics, -offsetX, -offsetY, screenWidth, screenHeight);

      clipPending = false;
    }


    currentMenu = 0;

    int textRight = getWidth() - offsetX - bannerImages[7].getWidth() - 3;

    int bottom = screenHeight - offsetY - 25;

    int lineHeight = fontHeight() + 1;

    int firstLineY = fontSpacing(smallFont);

    int margin = 8;

    int top = 5;

    int lineCount = 0;

    final int maxY = bottom - lineHeight;


    try
    {
      setColor(graphics, blackColor);


      // Wrapped lines are stored per entry in creditLines. A source array other than lastSource
      // reallocates the store and rewraps every entry.
      if (lastSource != s) {

        creditLines = new String[s.length][];
      }


      for (int idx = 0; idx < s.length; idx++) {

        if (null != styles) {

          currentMenu = styles[idx];
        }


        String[] lines = null;

        int x = margin;

        if (lastSource != s) {

          lines = wrapText(s[idx], textRight - x, smallFont);

          creditLines[idx] = lines;
        }
        else lines = creditLines[idx];


        // Bit 4, or no flags at all, aligns left at the margin. Bit 8 aligns right against the
        // text edge, and bit 1 centres. Bit 4 wins over 8 and 8 over 1. An entry with none of
        // these bits draws nothing and takes no vertical space.
        if (null == alignFlags || 0 != (alignFlags[idx] & 4)) {

          x = margin;

          for (int line = 0; line < lines.length; line++) {

            // Lines outside 0..maxY are skipped but still counted, so positions and the scroll
            // range stay the same at any scroll offset.
            lineY = firstLineY + lineHeight * lineCount - scrollY;

            if (0 <= lineY && lineY <= maxY) {

              drawTextWithFlag(graphics, lines[line], x, top + lineY, (0x10 | 4), false);
            }

            lineCount++;
          }

          continue;
        }

        if (0 != (alignFlags[idx] & 8)) {

          x = textRight - margin;

          for (int line = 0; line < lines.length; line++) {

            lineY = firstLineY + lineHeight * lineCount - scrollY;

            if (0 <= lineY && lineY <= maxY) {

              drawTextWithFlag(graphics, lines[line], x, top + lineY, (0x10 | 8), false);
            }

            lineCount++;
          }

          continue;
        }

        if (0 != (alignFlags[idx] & 1)) {

          x = textRight / 2;

          for (int line = 0; line < lines.length; line++) {

            lineY = firstLineY + lineHeight * lineCount - scrollY;

            if (0 <= lineY && lineY <= maxY) {

              drawTextWithFlag(graphics, lines[line], x, top + lineY, (0x10 | 1), false);
            }

            lineCount++;
          }

        }

      }


    }
    catch (Exception e) {}


    int thumbY = 0;

    if (0 < scrollY) {

      // Fixed-point step with 8 fractional bits: track length per scroll step, times the steps
      // scrolled. With a track of 80, 20 lines of height 10, maxY 90 and scrollY 30, that is (80
      // << 8) / 11 * 3 >>> 8 = 21. Only computed once scrollY is above zero.
      thumbY = ((bottom - top - bannerImages[7].getHeight() - bannerImages[8].getHeight() - bannerImages[9].getHeight()) << 8) / ((lineHeight * lineCount - maxY) / lineHeight) * (scrollY / lineHeight) >>> 8;
    }


    // The scrollbar pieces appear only when the text is taller than the area above bottom.
    if (bottom < lineHeight * lineCount) {

      drawImageAt(graphics, bannerImages[7], textRight + 4 - bannerImages[7].getWidth() / 2, top, 20, false);

      drawImageAt(graphics, bannerImages[8], textRight + 4 - bannerImages[8].getWidth() / 2, bottom - bannerImages[8].getHeight(), 20, false);

      drawImageAt(graphics, bannerImages[9], textRight + 4 - bannerImages[9].getWidth() / 2, thumbY + top + bannerImages[7].getHeight(), 20, false);
    }


    // Largest useful scroll offset, total text height minus the visible limit. With 20 lines of
    // height 10 and maxY 90 this is 110. It is zero or negative when everything fits.
    return lineHeight * lineCount - maxY;
  }


  public final void drawFrame(Graphics graphics) {


    drawHeading(graphics, false, null);
  }


  public final void drawPanel(Graphics graphics, boolean isPanel) {


    drawHeading(graphics, isPanel, null);
  }


  public final void drawHeading(Graphics graphics, boolean isPanel, String title) {
    try {
      // The offset is reset so the full-screen fill and banners use screen coordinates.
      setOffset(0, 0);

      setColor(graphics, whiteColor);

      graphics.fillRect(0, 0, screenWidth, screenHeight);

      int height = bannerImages[4].getHeight();
      int width = bannerImages[4].getWidth();


      if (clipPending) {

        clearRegion(graphics, -offsetX, -offsetY, screenWidth, screenHeight);

        clipPending = false;
      }


      if (bannerImages != null)
      {
        graphics.drawImage(bannerImages[6], width, 0, 20);
      }


      setColor(graphics, 0);

      graphics.drawLine(0, height - 1, screenWidth, height - 1);

      graphics.drawImage(bannerImages[4], 0, 0, 20);

      graphics.drawImage(bannerImages[2], 0, height, 20);

      if (title == null) {

        graphics.drawImage(bannerImages[5], width + (screenWidth - width) / 2, height / 2, 2 | 1);

      }
      else {

        try {
          drawTextSafe(graphics, title, getHighlightWidth(width + (screenWidth - width) / 2), getHighlightWidth(height - 8), 0, 1 | 0x20);
        } catch (Exception e) {}
      }


      if (clipPending) {

        clearRegion(graphics, -offsetX, -offsetY, screenWidth, screenHeight);

        clipPending = false;
      }


      // Everything drawn after the heading uses this offset, so screens lay out in a
      // 128-pixel-wide area centred on x = 64.
      setOffset(screenWidth - 128, 50);

    } catch (Exception e) {

      e.printStackTrace();
    }
  }


  public void drawItemList(Graphics graphics) {
    int rowH;


    if (!beginScreen(graphics, 17)) {
      return;
    }

    drawPanel(graphics, true);

    this.currentMenu = 0;

    int startY = 0;

    // headerHeight 16 with three languages gives (128 - 16) / 4 = 28. Rows taller than
    // fontHeight() + 20 are cut back to fontHeight() + 6.
    rowH = (128 - this.headerHeight) / (languageCount + 1);

    if (rowH > fontHeight() + 20)
    {
      rowH = fontHeight() + 6;

    }


    if (rowH >= screenHeight / (languageCount + 1)) {
      startY = rowH;

    }
    else if (languageCount < 4) {

      startY = 10;

    } else {

      startY = 1;
    }


    for (int idx = 0; idx < languageCount; idx++) {

      // careerLevel is 1-based, so row careerLevel - 1 is the one highlighted.
      if (idx == careerLevel - 1) {

        setColor(graphics, yellowColor);

        fillRect(graphics, 0, idx * rowH - 1 + startY, screenWidth, getHighlightWidth(fontHeight() + 1));
      }


      setColor(graphics, packRgb(0, 0, 0));

      drawTextSafe(graphics, langNames[idx], 64, idx * rowH + startY, 1, 0x10 | 1);
    }


    finishFrame();
  }


  public void updateSelection() {
    // Selection is 1-based and wraps: up from 1 goes to langNames.length, down from
    // langNames.length goes to 1.
    int lastKeyState = consumeKeyFlags();

    if ((lastKeyState & 0x10000) != 0 || (lastKeyState & 0x20) != 0 || (lastKeyState & 0x20000) != 0)
    {
      // Any of these three bits ends the loop, and they take precedence over the movement bits.
      this.running = false;
    }

    else if ((lastKeyState & 0x1000) != 0 || (lastKeyState & 4) != 0) {

      if (this.careerLevel > 1)
      {
        this.careerLevel--;

      }
      else
      {
        this.careerLevel = this.langNames.length;
      }
    } else if ((lastKeyState & 0x8000) != 0 || (lastKeyState & 0x100) != 0) {

      if (this.careerLevel < this.langNames.length) {
        this.careerLevel++;

      } else {

        this.careerLevel = 1;
      }
    }
    // Key flags are cleared after each poll, so a held key moves the selection once per poll.
    clearKeyState();
  }


  public final void drawBlank(Graphics graphics) {}


  public final void drawMainMenu(Graphics graphics) {
    int rowH;
    try {
      if (!beginScreen(graphics, 5)) {
        return;
      }

      drawPanel(graphics, true);


      if (clipPending) {

        clearRegion(graphics, -offsetX, -offsetY, screenWidth, screenHeight);

        clipPending = false;
      }


      this.currentMenu = 0;

      int startY = 0;

      int itemCount = 6;

      rowH = (128 - this.headerHeight) / (itemCount + 1);

      fontHeight();

      if (rowH > fontHeight() + 20)
      {
        rowH = fontHeight() + 6;

      }


      if (rowH >= screenHeight / (itemCount + 1)) {
        startY = rowH;

      } else {

        startY = 1;
      }


      setColor(graphics, yellowColor);

      // The highlight follows characterIndex, so here it must stay within the six rows 0..5.
      fillRect(graphics, 0, this.characterIndex * rowH - 1 + startY, screenWidth, getHighlightWidth(fontHeight() + 1));


      for (int idx = 0; idx < 6; idx++) {

        // Labels come from itemLabels[1..6], so itemLabels needs at least seven entries.
        drawTextSafe(graphics, itemLabels[1 + idx], 64, idx * rowH + startY, 1, 0x10 | 1);
      }


      finishFrame();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public final void drawSettingsMenu(Graphics graphics) { int rowH;
  int spacing;


    try {


      if (!beginScreen(graphics, 6)) {
        return;
      }

      drawHeading(graphics, true, itemLabels[5]);


      this.currentMenu = 0;

      rowH = fontHeight() + 6;


      int idx = 0;


      setColor(graphics, yellowColor);


      // ammoCount 0 highlights row 1, the toggle row. Any other value highlights row 3, the
      // language name. The arrows at x = 3 and 125 flank the highlighted row.
      if (ammoCount == 0) {

        fillRect(graphics, 0, fontHeight() + rowH, screenWidth, getHighlightWidth(fontHeight() + 1));


        drawImageNoFlip(graphics, bannerImages[0], 3, fontHeight() + fontHeight() / 2 + rowH, 2 | 4);

        drawImageNoFlip(graphics, bannerImages[1], 125, fontHeight() + fontHeight() / 2 + rowH, 8 | 2);

      }
      else {

        spacing = 3;


        fillRect(graphics, 0, fontHeight() + spacing * rowH, screenWidth, getHighlightWidth(fontHeight() + 1));


        drawImageNoFlip(graphics, bannerImages[0], 3, fontHeight() + fontHeight() / 2 + spacing * rowH, 2 | 4);

        drawImageNoFlip(graphics, bannerImages[1], 125, fontHeight() + fontHeight() / 2 + spacing * rowH, 8 | 2);
      }


      setColor(graphics, blackColor);


      drawTextSafe(graphics, itemLabels[7], 64, fontHeight() + rowH * idx++, 0, 0x10 | 1);

      drawTextSafe(graphics, itemLabels[8 + ((this.dirtyFlags == 0) ? 0 : 1)], 64, fontHeight() + rowH * idx++, 0, 0x10 | 1);


      drawTextSafe(graphics, menuLabels[13] + ":", 64, fontHeight() + (idx++) * rowH, 0, 0x10 | 1);


      // Needs careerLevel of at least 1, or the lookup falls before the start of langNames.
      drawTextSafe(graphics, langNames[this.careerLevel - 1], 64, fontHeight() + (idx++) * rowH, 0, 0x10 | 1);


      finishFrame();
    }
    catch (Exception e) {}
  }


  public final void drawHelpMenu(Graphics graphics) {
    try {
      if (!beginScreen(graphics, 7)) {
        return;
      }

      drawPanel(graphics, true);

      setColor(graphics, packRgb(0, 0, 0));

      int rowH = 20;

      this.currentMenu = 0;


      int h = getHighlightWidth(fontHeight() + 1);


      setColor(graphics, yellowColor);

      // Rows sit at 20, 40 and 60, so ammoCount 0..2 picks the highlighted row, which starts one
      // pixel above its text.
      fillRect(graphics, 0, (ammoCount + 1) * rowH - 1, screenWidth, h);


      setColor(graphics, packRgb(0, 0, 0));


      drawTextSafe(graphics, menuLabels[5], 64, 1 * rowH, 1, 0x10 | 0x1);


      drawTextSafe(graphics, menuLabels[9] + " " + menuLabels[10 + (this.dirtyFlags == 0 ? 0 : 1)], 64, 2 * rowH, 1, 0x10 | 0x1);


      drawTextSafe(graphics, menuLabels[4], 64, 3 * rowH, 1, (0x10 | 0x1));


      finishFrame();

    }
    catch (Exception e) {

      e.printStackTrace();
    }
  }

  static int headerHeight = 16;


  public final void drawCharacterStats(Graphics graphics) {
    try {

      // Average the three samples of each stat, then bucket the result into 1..5.
      if (this.buttonPrev == null) {


        this.buttonPrev = new int[4];

        int sampleIdx = 0;


        do {
          // Each character owns 12 bytes from index 288 on: three samples of four stats each.
          // Character 2 uses bytes 312 to 323. Bytes are signed, so stored values above 127 add in
          // as negative numbers.
          buttonPrev[2] += paletteData[288 + this.characterIndex * 3 * 4 + sampleIdx * 4 + 2];

          buttonPrev[1] += paletteData[288 + this.characterIndex * 3 * 4 + sampleIdx * 4 + 1];

          buttonPrev[0] += paletteData[288 + this.characterIndex * 3 * 4 + sampleIdx * 4 + 0];

          buttonPrev[3] += paletteData[288 + this.characterIndex * 3 * 4 + sampleIdx * 4 + 3];

        } while (++sampleIdx != 3);

        int statIdx = 0;

        do {

          this.buttonPrev[statIdx] = this.buttonPrev[statIdx] / 3;


          // Stats 0 and 3 bucket on the thresholds 45/50/60/70, the others on 21/41/61/81. An
          // average of 48 gives 2 for stat 0 but 3 for stat 1.
          if (statIdx == 0 || statIdx == 3) {

            if (this.buttonPrev[statIdx] > 70) {

              this.buttonPrev[statIdx] = 5;
            }
            else if (this.buttonPrev[statIdx] > 60) {

              this.buttonPrev[statIdx] = 4;
            }
            else if (this.buttonPrev[statIdx] > 50) {

              this.buttonPrev[statIdx] = 3;
            }
            else if (this.buttonPrev[statIdx] > 45) {

              this.buttonPrev[statIdx] = 2;
            }
            else {

              this.buttonPrev[statIdx] = 1;

            }

          }
          else if (this.buttonPrev[statIdx] > 81) {

            this.buttonPrev[statIdx] = 5;
          }
          else if (this.buttonPrev[statIdx] > 61) {

            this.buttonPrev[statIdx] = 4;
          }
          else if (this.buttonPrev[statIdx] > 41) {

            this.buttonPrev[statIdx] = 3;
          }
          else if (this.buttonPrev[statIdx] > 21) {

            this.buttonPrev[statIdx] = 2;
          }
          else {

            this.buttonPrev[statIdx] = 1;
          }

          statIdx++;

        } while (statIdx != this.buttonPrev.length);
      }


      // The bucketing above runs only while buttonPrev is null, so the values stay those of
      // whichever character was shown when it last ran.
      if (!beginScreen(graphics, 8)) {
        return;
      }

      drawHeading(graphics, true, bgTopics[0]);


      int topOffset = 0;

      this.currentMenu = 1;


      fontHeight();


      int contentWidth = 128;

      int leftInset = 3;


      setColor(graphics, 0);

      // The separator stops where the badge image begins at the right edge.
      drawLineOffset(graphics, leftInset, 28 + topOffset, contentWidth - badgeImages[this.characterIndex].getWidth(), 28 + topOffset);


      drawImageNoFlip(graphics, badgeImages[this.characterIndex], contentWidth - 3, 32, 8 | 0x20);

      int wrapWidth = contentWidth - 60;


      String[] wrapped = null;

      try {
        wrapped = wrapText(this.characterDescriptions[this.characterIndex], wrapWidth, smallFont);

      } catch (Exception e) {}


      // Description lines are stacked so the last one ends just above y = 23, whatever the line
      // count.
      int textTop = 23 - wrapped.length * fontHeight() + topOffset - 2;

      for (int idx2 = 0; idx2 < wrapped.length; idx2++) {

        drawTextSafe(graphics, wrapped[idx2].trim(), contentWidth - contentWidth / 2, textTop + idx2 * fontHeight(), 0, 0x10 | 0x1);

      }


      drawTextSafe(graphics, this.labelsA[0], 64, 32 + topOffset, 0, (0x10 | 0x1));

      drawTextSafe(graphics, this.labelsA[1 + this.characterIndex], 64, 32 + 1 * fontHeight() + topOffset, 0, (0x10 | 0x1));


      drawTextSafe(graphics, this.countryNames[0], 64, 32 + 2 * fontHeight() + topOffset, 0, (0x10 | 0x1));


      drawTextSafe(graphics, this.countryNames[1 + this.characterIndex], 64, 32 + 3 * fontHeight() + topOffset, 0, (0x10 | 0x1));


      drawSpriteFrame(graphics, cardImages[0], comboCount, 24, 22, 16, 26 + topOffset, 5);


      // Character 0 shows only the base card, and the others add an overlay frame on top.
      if (this.characterIndex != 0) {
        drawSpriteFrame(graphics, cardImages[this.characterIndex], comboCount, 13, 11, 16, 16 + topOffset + 1, 5);
      }


      drawImageNoFlip(graphics, bannerImages[0], leftInset, 32 + 3 * fontHeight(), 4 | 0x10);

      drawImageNoFlip(graphics, bannerImages[1], contentWidth - 3, 32 + 3 * fontHeight(), 8 | 0x10);

      this.currentMenu = 1;


      int textColumnWidth = 0;

      // The widest of the four labels sets where the bars start, so all bars share one left edge.
      for (int idx3 = 0; idx3 < 4; idx3++) {

        if (stringWidth(this.memSelect[idx3]) > textColumnWidth) {
          textColumnWidth = stringWidth(this.memSelect[idx3]);

        }
      }


      int barWidth = 40;

      int x = 3;

      int spacing = 3;

      // 3*3 + labels + 40 + 2: margins on both sides and between column and bars, plus the bar
      // border.
      int boxWidth = 3 * x + textColumnWidth + barWidth + 2;

      int boxHeight = 3 * spacing + 4 * fontHeight();

      int boxX = (contentWidth - boxWidth) / 2;

      int boxY = 77;


      setColor(graphics, packRgb(0, 0, 0));

      fillRect(graphics, boxX, boxY, boxWidth, boxHeight);


      setColor(graphics, packRgb(255, 255, 255));

      fillRect(graphics, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);


      setColor(graphics, packRgb(255, 255, 255));


      drawTextSafe(graphics, this.memSelect[0], boxX + x, boxY + spacing + 0 * fontHeight(), 0, 0x10 | 0x4);


      drawTextSafe(graphics, this.memSelect[3], boxX + x, boxY + spacing + 1 * fontHeight(), 0, 0x10 | 0x4);


      drawTextSafe(graphics, this.memSelect[1], boxX + x, boxY + spacing + 2 * fontHeight(), 0, 0x10 | 0x4);


      drawTextSafe(graphics, this.memSelect[2], boxX + x, boxY + spacing + 3 * fontHeight(), 0, 0x10 | 0x4);


      int statusBarX = boxX + 2 * x + textColumnWidth;

      int statusBarY = boxY + spacing + 3;


      int statusBarStep = fontHeight() - 1;

      int statusBarHeight = fontHeight() - 2;

      int statusBarGap = 1;


      setColor(graphics, packRgb(0, 0, 0));


      // Backgrounds step by statusBarStep + statusBarGap, which equals fontHeight(), so they line
      // up with the fills below, which step by fontHeight().
      fillRect(graphics, statusBarX, statusBarY + 0 * statusBarStep + 0 * statusBarGap, barWidth + 2, statusBarHeight);


      fillRect(graphics, statusBarX, statusBarY + 1 * statusBarStep + 1 * statusBarGap, barWidth + 2, statusBarHeight);


      fillRect(graphics, statusBarX, statusBarY + 2 * statusBarStep + 2 * statusBarGap, barWidth + 2, statusBarHeight);


      fillRect(graphics, statusBarX, statusBarY + 3 * statusBarStep + 3 * statusBarGap, barWidth + 2, statusBarHeight);


      // Bars grow from the base value towards the target as animStep goes from 0 to 5.
      setColor(graphics, 16374929);
      // segmentWidth is 40 / 5 = 8. With base 2, target 5 and animStep 3, a bar is 8*2 + 8*3*3/5 =
      // 16 + 14 = 30 pixels wide.
      int segmentWidth = barWidth / 5;


      // Rows take stats 2, 1, 0, 3 in that order, beside the labels memSelect 0, 3, 1, 2. Keep
      // both orders together when changing one.
      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 0 * fontHeight(), segmentWidth * this.baseStats[2] + segmentWidth * (this.buttonPrev[2] - this.baseStats[2]) * this.animStep / 5, statusBarHeight - 2);


      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 1 * fontHeight(), segmentWidth * this.baseStats[1] + segmentWidth * (this.buttonPrev[1] - this.baseStats[1]) * this.animStep / 5, statusBarHeight - 2);


      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 2 * fontHeight(), segmentWidth * this.baseStats[0] + segmentWidth * (this.buttonPrev[0] - this.baseStats[0]) * this.animStep / 5, statusBarHeight - 2);


      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 3 * fontHeight(), segmentWidth * this.baseStats[3] + segmentWidth * (this.buttonPrev[3] - this.baseStats[3]) * this.animStep / 5, statusBarHeight - 2);


      this.currentMenu = 0;


      finishFrame();


    }
    catch (Exception e) {

      e.printStackTrace();
    }
  }


  public final void drawMapScreen(Graphics graphics) { if (!beginScreen(graphics, 9)) {
    return;
  }

    // Maps are numbered from 1 on screen while mapIndex starts at 0.
    drawHeading(graphics, true, this.bgTopics[1] + " " + (this.mapIndex + 1));


    currentMenu = 1;


    int c = getHighlightWidth(fontHeight()) / 2;

    getHighlightWidth(fontHeight());


    int markerIdx = 0;


    // mapTexts holds two lines per map, at 2*mapIndex and 2*mapIndex + 1.
    drawTextSafe(graphics, this.mapTexts[2 * this.mapIndex].trim(), 64 - 5, c + 0 * fontHeight(), 0, (0x10 | 0x1));


    drawImageNoFlip(graphics, this.badgeImages2[2], 64 + (getHighlightWidth(stringWidth(this.mapTexts[2 * this.mapIndex].trim())) / 2) + 5, c + fontHeight() / 2, 0x2 | 0x1);


    drawTextSafe(graphics, this.mapTexts[2 * this.mapIndex + 1].trim(), 64, c + 1 * fontHeight(), 0, (0x10 | 0x1));


    setColor(graphics, 0);


    int mapBoxY = c + 2 * fontHeight() + fontHeight() / 2;

    int mapBoxX = 64 - getHighlightWidth(this.badgeImages2[0].getWidth()) / 2 - 1;


    // Black rectangle one pixel larger on each side than the map image, leaving a border.
    fillRect(graphics, mapBoxX, mapBoxY - 1, getHighlightWidth(this.badgeImages2[0].getWidth()) + 2, getHighlightWidth(this.badgeImages2[0].getHeight()) + 2);


    drawImageNoFlip(graphics, this.badgeImages2[0], 64, c + 2 * fontHeight() + fontHeight() / 2, (0x10 | 0x1));


    // The marker appears when mapIndex is listed in either array.
    for (int idx = 0; idx < this.keyCodesFire.length; idx++) {

      if (this.mapIndex == this.keyCodesFire[idx]) {

        markerIdx = 1;
      }
    }


    for (int idx = 0; idx < this.keyCodesMove.length; idx++) {

      if (this.mapIndex == this.keyCodesMove[idx]) {

        markerIdx = 1;
      }
    }


    if (markerIdx != 0) {


      drawImageNoFlip

      (graphics, markerImages[0], 64 - this.badgeImages2[0].getWidth() / 2, c + 2 * fontHeight() + fontHeight() / 2 + this.badgeImages2[0].getHeight(), (0x1 | 0x2));

    }


    // One gray dot for every earlier map. routeB offsets are measured from the map image's
    // top-left.
    for (int idx = 0; idx < this.mapIndex; idx++) {


      setColor(graphics, grayColor);


      fillRect

      (graphics, 64 - getHighlightWidth
       (this.badgeImages2[0].getWidth()) / 2 + this.routeB[idx][0], c + 2 * fontHeight() + fontHeight() / 2 + this.routeB[idx][1], 2, 2);

    }


    // The current position is drawn only while bgFlip is set, so it blinks as the flag toggles.
    if (this.bgFlip) {

      drawImageNoFlip

      (graphics, this.badgeImages2[1], 64 - getHighlightWidth
       (this.badgeImages2[0].getWidth()) / 2 + this.routeA[this.mapIndex][0], c + 2 * fontHeight() + fontHeight() / 2 + this.routeA[this.mapIndex][1], (0x10 | 0x4));
    }


    drawTextSafe(graphics, this.dialogLabels[this.mapIndex].trim() + " Km", 64, 100, 0, (0x10 | 0x1));


    drawTextSafe(graphics, this.mapDistances[this.mapIndex], 64, 100 + fontHeight(), 0, (0x10 | 0x1));


    this.currentMenu = 0;


    finishFrame(); }

}
