import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas {
  final int crosshairWorldW;
  final int halfMarkerSize;
  final int drawCellStridePx;
  public final int cellSizePx;

  public static int animFrame = 0;

  public static Image searchEml;
  public static Image emailsImage;
  public static Image splashImage;
  public static Image backdropImage;

  public static boolean scrollingWithMarkers = true;

  public static Image[] markerImages = null;

  public static final int CLR_HIGHLIGHT_GOLD = packRgb(249, 183, 15);
  public static final int CLR_TEXT_YELLOW = packRgb(0xff,
          0xff, 0x64);
  public static final int CLR_ORANGE = packRgb(0xff, 0xbe, 0x00);
  public static final int CLR_BEZEL_GOLD = packRgb(0xbe, 0x96, 0);
  public static final int CLR_BLACK = packRgb(0, 0, 0);
  public static final int CLR_WHITE = packRgb(0xff, 0xff, 0xff);

  public static long lastInputTime = 0;

  public static TextResource langFile = null;
  public static int selLanguage = 0;
  public static int languageCount;
  public static String[] languageCodes;
  public static String[] languageNames;
  public static int screenWidth = 0;
  public static int screenHeight = 0;

  protected Command leftCommand;
  protected Command rightCommand;
  protected int keys;
  public boolean cheatEntered;
  int[] tmp;
  int tmpLen;
  int[] key;
  int lastKey;
  Random r;

  static int[] logoPalette = {packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84),
          packArgb(0, 255, 255, 255), packArgb(0, 40, 40, 150), packArgb(0, 255, 153, 0)};
  static int[] barPalette = {packArgb(0, 255, 255, 255), packArgb(0, 255, 153, 0)};
  static int[] urlPalette = {packArgb(0, 255, 255, 255), packArgb(0, 255, 255, 255), packArgb(0, 255, 255, 255),
          packArgb(0, 255, 153, 0)};
  static int mapWidth;
  static int mapHeight;
  static byte[][] mapData;
  final int yellowCursorPic;
  static byte[][] yellowCursorData;
  static int cursorPic;
  static int cursorSprite;
  static byte[][] cursorData;
  static int introFrameCount = 150;
  int blockSize;
  int blockGap;

  private static final int KEY_SOFT_L_ID = 17;
  private static final int KEY_SOFT_R_ID = 18;
  private static final int KEY_B_ID = 10;
  private static final int KEY_A_ID = 11;

  private static final int KEY_SOFT_L_PRESSED = 0x20000;
  private static final int KEY_SOFT_R_PRESSED = 0x40000;
  private static final int KEY_B_PRESSED = 0x400;
  private static final int KEY_A_PRESSED = 0x800;

  /**
   * Creates the store when it does not exist.
   */
  public static RecordStore openStore(String s1) throws RecordStoreException {
    return (RecordStore.openRecordStore(s1, true));
  }

  public final void setSoftKeyLabel(int key, String label) {
    if (key == 0) {
      if (label == null) {
        if (leftCommand != null) {
          leftCommand = null;
        }
      } else {
        if (leftCommand == null) {
          leftCommand = new Command(label, Command.SCREEN, 1);
        } else {
          // A Command is recreated only when the label changes. Keys other than 0 and 1 are
          // ignored.
          if (!leftCommand.getLabel().equals(label)) {
            leftCommand = new Command(label, Command.SCREEN, 1);
          }
        }
      }
    } else if (key == 1) {
      if (label == null) {
        if (rightCommand != null) {
          rightCommand = null;
        }
      } else {
        if (rightCommand == null) {
          rightCommand = new Command(label, Command.SCREEN, 2);
        } else {
          if (!rightCommand.getLabel().equals(label)) {
            rightCommand = new Command(label, Command.SCREEN, 2);
          }
        }
      }
    }
    System.gc();
    try {
      Thread.sleep(100);
    } catch (Exception e) {
      ;
    }
    // Drops every held and latched flag, so the press that led to the label change is not read
    // again.
    clearKeyState();
  }

  /**
   * Returns the flags as they were before the soft-key bits are cleared. Soft keys latch on press
   * and are released only here, so each soft-key press is seen once and its release event fires on
   * consumption, not on the physical key-up.
   */
  public final int consumeKeyFlags() {
    int keyFlags = keys;
    if ((keys & KEY_SOFT_L_PRESSED) != 0) {
      keys &= ~KEY_SOFT_L_PRESSED;
      onKeyState(1, KEY_SOFT_L_ID);
    }
    if ((keys & KEY_SOFT_R_PRESSED) != 0) {
      keys &= ~KEY_SOFT_R_PRESSED;
      onKeyState(1, KEY_SOFT_R_ID);
    }
    return keyFlags;
  }

  public final void clearKeyState() {
    keys = 0;
  }

  public void keyPressed(int keyCode) {
    try {
      // compare the typed keys against the secret key sequence
      if (lastKey != keyCode) {
        lastKey = keyCode;
        tmp[tmpLen] = keyCode;
        if (tmp[tmpLen] == key[tmpLen]) {
          tmpLen++;
          if (tmpLen >= key.length) {
            cheatEntered = true;
            tmpLen = 0;
          }
        } else {
          tmpLen = 0;
        }
      }
      handleKey(keyCode, true);
    } catch (Exception e) {
      ;
    }
  }

  public void keyReleased(int keyCode) {
    try {
      handleKey(keyCode, false);
    } catch (Exception e) {
      ;
    }
  }

  private void handleKey(int keyCode, boolean isPressed) {
    // -6 and -7 are the left and right soft keys. Their key-up is ignored because consumeKeyFlags
    // clears them.
    switch (keyCode) {
      case -7:
        if (isPressed) {
          keys |= KEY_SOFT_R_PRESSED;
          onKeyState(0, KEY_SOFT_R_ID);
        }
        return;
      case -6:
        if (isPressed) {
          keys |= KEY_SOFT_L_PRESSED;
          onKeyState(0, KEY_SOFT_L_ID);
        }
        return;
      case KEY_POUND:
        if (isPressed) {
          keys |= KEY_A_PRESSED;
          onKeyState(0, KEY_A_ID);
        } else {
          keys &= ~KEY_A_PRESSED;
          onKeyState(1, KEY_A_ID);
        }
        return;
      case KEY_STAR:
        if (isPressed) {
          keys |= KEY_B_PRESSED;
          onKeyState(0, KEY_B_ID);
        } else {
          keys &= ~KEY_B_PRESSED;
          onKeyState(1, KEY_B_ID);
        }
        return;
      case KEY_NUM0:
        if (isPressed) {
          keys |= 1;
          onKeyState(0, 0);
        } else {
          keys &= ~1;
          onKeyState(1, 0);
        }
        return;
      // Keys 1 and 3 set the key-2 bit plus the key-4 or key-6 bit, acting as diagonals.
      case KEY_NUM1:
        if (isPressed) {
          keys |= 4;
          keys |= 0x10;
          onKeyState(0, 1);
        } else {
          keys &= ~4;
          keys &= ~0x10;
          onKeyState(1, 1);
        }
        return;
      case KEY_NUM2:
        if (isPressed) {
          keys |= 4;
          onKeyState(0, 2);
        } else {
          keys &= ~4;
          onKeyState(1, 2);
        }
        return;
      case KEY_NUM3:
        if (isPressed) {
          keys |= 4;
          keys |= 0x40;
          onKeyState(0, 3);
        } else {
          keys &= ~4;
          keys &= ~0x40;
          onKeyState(1, 3);
        }
        return;
      case KEY_NUM4:
        if (isPressed) {
          keys |= 0x10;
          onKeyState(0, 4);
        } else {
          keys &= ~0x10;
          onKeyState(1, 4);
        }
        return;
      case KEY_NUM5:
        if (isPressed) {
          keys |= 0x20;
          onKeyState(0, 5);
        } else {
          keys &= ~0x20;
          onKeyState(1, 5);
        }
        return;
      case KEY_NUM6:
        if (isPressed) {
          keys |= 0x40;
          onKeyState(0, 6);
        } else {
          keys &= ~0x40;
          onKeyState(1, 6);
        }
        return;
      case KEY_NUM7:
        if (isPressed) {
          keys |= 0x80;
          onKeyState(0, 7);
        } else {
          keys &= ~0x80;
          onKeyState(1, 7);
        }
        return;
      case KEY_NUM8:
        if (isPressed) {
          keys |= 0x100;
          onKeyState(0, 8);
        } else {
          keys &= ~0x100;
          onKeyState(1, 8);
        }
        return;
      case KEY_NUM9:
        if (isPressed) {
          keys |= 0x200;
          onKeyState(0, 9);
        } else {
          keys &= ~0x200;
          onKeyState(1, 9);
        }
        return;
      // Game actions are mapped only for codes that are not digit, star or pound keys, so a digit
      // never sets the 0x1000..0x10000 bits. getGameAction throws for codes it does not know,
      // hence the catch.
      default:
        try {
          switch (getGameAction(keyCode)) {
            case UP:
              if (isPressed) {
                keys |= 0x1000;
                onKeyState(0, 12);
              } else {
                keys &= ~0x1000;
                onKeyState(1, 12);
              }
              break;
            case LEFT:
              if (isPressed) {
                keys |= 0x2000;
                onKeyState(0, 13);
              } else {
                keys &= ~0x2000;
                onKeyState(1, 13);
              }
              break;
            case RIGHT:
              if (isPressed) {
                keys |= 0x4000;
                onKeyState(0, 14);
              } else {
                keys &= ~0x4000;
                onKeyState(1, 14);
              }
              break;
            case DOWN:
              if (isPressed) {
                keys |= 0x8000;
                onKeyState(0, 15);
              } else {
                keys &= ~0x8000;
                onKeyState(1, 15);
              }
              break;
            case FIRE:
              if (isPressed) {
                keys |= 0x10000;
                onKeyState(0, 16);
              } else {
                keys &= ~0x10000;
                onKeyState(1, 16);
              }
              break;
          }
        } catch (Exception e) {
        }
    }
  }

  public void onKeyState(int state, int key) {}

  public void loadMapData2() {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
      // The first two bytes are width and height, each 0..255. A read past the end returns -1, the
      // array allocation then throws, and the catch leaves the fields partly set.
      mapWidth = in.read();
      mapHeight = in.read();
      mapData = new byte[mapHeight][mapWidth];
      for (int y = 0; y < mapHeight; ++y) {
        in.readFully(mapData[y]);
      }
      in.close();

      // All zeros, palette index 0, so the bars start fully in their start colour.
      yellowCursorData = new byte[5][yellowCursorPic];

      DataInputStream urlIn = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
      cursorPic = urlIn.read();
      cursorSprite = urlIn.read();
      cursorData = new byte[cursorSprite][cursorPic];
      for (int y = 0; y < cursorSprite; ++y) {
        urlIn.readFully(cursorData[y]);
      }
      urlIn.close();
      return;
    } catch (Exception e) {}
  }

  public void drawIntro(Graphics g, int frame) {
    int showUrl = 1;
    animFrame = frame;
    if (!beginScreen(g, 14)) {
      return;
    }
    if (frame < introFrameCount) {
      boolean drawAll = false;
      int offsetY = screenHeight / 60;
      // The first frame clears to white and draws the logo with drawAll, so its start colours are
      // painted once and later frames add only end colours.
      if (frame == 0) {
        setColor(g, packRgb(255, 255, 255));
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
      // frame < introFrameCount keeps percent within 0..99.
      int percent = frame * 100 / introFrameCount;
      replaceRandomly(mapData, (byte) 0, (byte) 3, percent);
      replaceRandomly(mapData, (byte) 1, (byte) 4, percent);
      replaceRandomly(mapData, (byte) 2, (byte) 5, percent);
      replaceRandomly(yellowCursorData, (byte) 0, (byte) 1, percent);
      if (showUrl != 0) {
        replaceRandomly(cursorData, (byte) 0, (byte) 2, percent);
      }
      if (showUrl != 0) {
        replaceRandomly(cursorData, (byte) 1, (byte) 3, percent);
      }
      drawPixelMap(g, mapData, (screenWidth - 160) / 2, (screenHeight - 20 - (showUrl != 0 ? 10 : 0)) / 2 - offsetY, 1, 1,
              logoPalette, frame == 0, true);
      // The top bar is not cleared, so its converted cells are redrawn every frame. The bottom bar
      // draws each one once.
      drawPixelMap(g, yellowCursorData, 0, 0, 1, 1, barPalette, drawAll, false);
      drawPixelMap(g, yellowCursorData, 0, getHeight() - 10, 1, 1, barPalette, drawAll, true);
      if (showUrl != 0) {
        drawPixelMap(g, cursorData, (screenWidth - cursorPic) / 2, (screenHeight + 30 - 10) / 2 + offsetY, 1, 0,
                urlPalette, drawAll, true);
      }
    }
    finishFrame();
  }

  public boolean drawBlocks(Graphics g, int frame) {
    animFrame = frame;
    int showUrl = 1;
    int columns = (screenWidth - 20) / (blockSize + blockGap);
    int x = (screenWidth - columns * (blockSize + blockGap)) / 2;
    int offsetY = screenWidth / 60;
    int top = (screenWidth + 30 - 10) / 2 + offsetY + 10;
    int startY = top + (screenHeight - 15 - top - (blockSize + blockGap) * 4) / 2;
    int rowWidth = columns * (blockSize + blockGap);
    // Block n (1-based) appears on frame n. With screenWidth 128, blockSize 6 and blockGap 2 there
    // are 108 / 8 = 13 columns starting at x = 12, so 52 blocks, and frame 53 returns true.
    if (frame > columns * 4) {
      return true;
    }
    if (!beginScreen(g, 15)) {
      return false;
    }
    setColor(g, 16750848);
    // one block per frame, filled column by column, four blocks high
    for (int col = 0; col <= frame / 4; col++) {
      int blocksTop = (screenHeight + 30 - 10) / 2 + offsetY + 10;
      int y = blocksTop + (screenHeight - 15 - blocksTop - (blockSize + blockGap) * 4) / 2;
      for (int row = 0; row < 4; row++) {
        g.fillRect(x, y, blockSize, blockSize);
        y += blockGap + blockSize;
        // Frame 0 still draws the first block.
        if (col * 4 + row + 1 >= frame) {
          finishFrame();
          return false;
        }
      }
      x += blockGap + blockSize;
    }
    finishFrame();
    return false;
  }

  public void drawSplash(Graphics g) {
    try {
      if (!beginScreen(g, 22)) {
        return;
      }
      g.setColor(packRgb(255, 255, 255));
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (splashImage != null) {
        g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      finishFrame();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void drawFade(Graphics g) {
    if (!beginScreen(g, 24)) {
      return;
    }
    // Graphics.setColor rejects components above 255, so animFrame must stay within 0..25 here: 25
    // gives 250.
    g.setColor(10 * animFrame, 10 * animFrame, 10 * animFrame);
    g.fillRect(0, 0, screenWidth, screenHeight);
    finishFrame();
  }

  public void drawBackdrop(Graphics g) {
    try {
      if (!beginScreen(g, 23)) {
        return;
      }
      g.setColor(packRgb(0, 0, 0));
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (backdropImage != null) {
        g.drawImage(backdropImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      finishFrame();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void drawLogoWipe(Graphics g, int frame) {
    animFrame = frame;
    if (!beginScreen(g, 16)) {
      return;
    }
    setColor(g, packRgb(255, 255, 255));
    int x = (screenWidth - searchEml.getWidth()) / 2;
    int y = (screenHeight - searchEml.getHeight()) / 2;
    int step = 4;
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(searchEml, x, (screenHeight - searchEml.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    // emailsImage slides right 4 px per frame from just left of searchEml. The white fills hide it
    // to the right of its own right edge and outside the searchEml box, giving a left-to-right
    // reveal.
    g.drawImage(emailsImage, x - emailsImage.getWidth() + frame * 4, y, Graphics.TOP | Graphics.LEFT);
    g.fillRect(x + frame * 4, y, screenWidth + 10, searchEml.getHeight());
    g.fillRect(0, y, x, searchEml.getHeight());
    g.fillRect(screenWidth - x, y, x, searchEml.getHeight());
    g.fillRect(0, y + searchEml.getHeight(), screenWidth, screenHeight - y);
    finishFrame();
  }

  /**
   * Called once per frame with a rising percent, so each remaining 'from' cell has percent-in-100
   * odds of turning per call and the change speeds up towards the end. cells must be rectangular,
   * since the width comes from row 0.
   */
  public void replaceRandomly(byte[][] cells, byte from, byte to, int percent) {
    try {
      for (int row = 0; row < cells.length; row++) {
        for (int col = 0; col < cells[0].length; col++) {
          if (cells[row][col] == from && Math.abs(r.nextInt() % 100) < percent) {
            cells[row][col] = to;
          }
        }
      }
      return;
    } catch (Exception e) {}
  }

  /**
   * Palettes are split in halves: a cell value in the lower half is a start colour, drawn only
   * when drawAll is set, and value + half is its end colour. logoPalette has 6 entries, so 0..2
   * change into 3..5, matching the replaceRandomly pairs in drawIntro. Negative cells are skipped.
   */
  public void drawPixelMap(Graphics g, byte[][] cells, int x, int y, int size, int gap, int[] palette, boolean drawAll,
          boolean clearDrawn) {
    for (int row = 0; row < cells.length; row++) {
      for (int col = 0; col < cells[0].length; col++) {
        if (cells[row][col] >= 0 && (drawAll || cells[row][col] >= palette.length / 2)) {
          setColor(g, palette[cells[row][col]]);
          g.fillRect(x + col * (size + gap), y + row * (size + gap), size, size);
          // Marking a drawn end-colour cell -1 paints it exactly once, so later frames rely on the
          // screen keeping earlier pixels rather than being cleared.
          if (clearDrawn && cells[row][col] >= palette.length / 2) {
            cells[row][col] = -1;
          }
        }
      }
    }
  }

  public static int packRgb(int red, int green, int blue) {
    return ((red & 0xff) << 16) + ((green & 0xff) << 8) + (blue & 0xff);
  }

  // the alpha value is ignored
  public static int packArgb(int alpha, int red, int green, int blue) {
    return ((red & 0xff) << 16) + ((green & 0xff) << 8) + (blue & 0xff);
  }

  public void detectLanguage() {
    String locale = System.getProperty("microedition.locale");
    if (locale != null) {
      selLanguage = 1;
      // selLanguage is 1-based. Codes match by prefix, so "en-US" selects "en", and the first
      // match wins. No match or no locale falls back to 1.
      while (selLanguage <= languageCount && !locale.startsWith(languageCodes[selLanguage - 1])) {
        selLanguage++;
      }
      if (selLanguage >= languageCount + 1) {
        selLanguage = 1;
      }
      return;
    }
    selLanguage = 1;
  }

  public void loadLanguages() {
    try {
      try {
        langFile = new TextResource("lang.txt");
      } catch (Exception e) {}
      String[] lines = langFile.getStrings("lang");
      // The language list is read first and the resource released before probing each text file.
      langFile.entries.clear();
      langFile = null;
      System.gc();
      languageCodes = new String[lines.length];
      languageNames = new String[lines.length];
      int found = 0;
      Object discarded = null;
      Vector names = new Vector();
      // keep only the languages whose text file is present
      for (int idx = 0; idx < lines.length; idx++) {
        int comma = lines[idx].indexOf(",");
        languageCodes[found] = lines[idx].substring(0, comma);
        languageNames[found] = lines[idx].substring(comma + 1, lines[idx].length());
        try {
          // A missing file gives a null stream, and closing the wrapper then throws, which skips
          // the language.
          new DataInputStream(getClass()
                  .getResourceAsStream(new StringBuffer().append("/text__").append(languageCodes[found]).append(".txt")
                  .toString())).close();
          Object released = null;
          System.gc();
        } catch (Exception e) {
          continue;
        }
        names.addElement(languageNames[found]);
        found++;
      }
      languageCount = found;
      languageNames = new String[languageCount];
      int idx = 0;
      Enumeration enumeration = names.elements();
      while (enumeration.hasMoreElements()) {
        languageNames[idx] = (String) enumeration.nextElement();
        idx++;
      }
      Object released = null;
      System.gc();
      return;
    } catch (Exception e) {}
  }

  String[] wrapText(String text, int maxWidth, Font font) {
    // Skips measuring when the text is under maxWidth / 20 + 1 characters, for example fewer than
    // 7 characters at maxWidth 120, which assumes glyphs at most 20 px wide.
    if (text.length() < maxWidth / 20 + 1) {
      return new String[]{text};
    }
    int pos = 0;
    int last = text.length() - 1;
    Vector lines = new Vector(10);
    while (pos <= last) {
      StringBuffer buffer = new StringBuffer();
      int width = 0;
      int lastSpace = 0;
      char ch;
      do {
        ch = text.charAt(pos);
        width += charWidth(ch);
        // a literal "\n" in the text forces a line break
        if (ch == '\\' && text.charAt(pos + 1) == 'n') {
          ch = ' ';
          pos += 2;
          break;
        }
        // The overflowing character is not appended and pos does not advance, so it starts the
        // next line.
        if (width >= maxWidth) {
          break;
        }
        if (ch == ' ') {
          lastSpace = buffer.length();
        }
        buffer.append(ch);
      } while (++pos <= last);
      String line = buffer.toString();
      // A break in mid-word moves the partial word to the next line. For "hello world", breaking
      // at index 9 with buffer "hello wor" and lastSpace 5 keeps "hello " and backs pos up by 9 -
      // 5 - 1 = 3 to index 6, the 'w'.
      if (pos <= last && ch != ' ' && text.charAt(pos - 1) != ' ' && lastSpace > 0) {
        line = line.substring(0, lastSpace + 1);
        pos -= buffer.length() - lastSpace - 1;
      }
      // A line that begins right after a breaking space drops that space.
      if (line.length() > 0 && line.charAt(0) == ' ') {
        lines.addElement(line.substring(1, line.length()));
      } else {
        lines.addElement(line);
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

}
