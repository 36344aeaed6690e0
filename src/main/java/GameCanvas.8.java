import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas {

    final int originX;
    final int originY;
    final int bonusLimit;
    public final int bottomMargin;
    public static Font smallFont;
    public static Font largeFont;
    public static boolean soundOn = true;
    public static int scrollOffset;
    public static int fadeLevel;
    public static int drawPriority;

    public static Image backgroundImage;
    public static int blinkPhase3;
    public static int comboCount;
    public static int bgAnimFrame;

    public static Image[] backgroundImages;
    public static Image[] markerImages;
    public static Image[] fontImages;
    public static Image[] bannerImages;
    public static final int highlightColor = packRgb(249, 183, 15);
    public static final int whiteColor = packRgb(255, 255, 255);
    public static final int grayColor = packRgb(128, 128, 128);
    public static final int yellowColor = packRgb(255, 255, 100);
    public static final int COLOR_ORANGE = packRgb(255, 190, 0);
    public static final int darkGoldColor = packRgb(190, 150, 0);
    public static final int blackColor = packRgb(0, 0, 0);
    public static final int COLOR_LIGHT = packRgb(255, 255, 255);
    public static Image[][] imageBanks = new Image[imageFileNames.length][];
    public static byte[][] mapData = new byte[mapFileNames.length][];
    public static Random random;
    public static Graphics graphics;
    public static long lastInputTime;
    public static String[] characterSets;
    public static int[][] glyphWidths;
    public static int currentMenu;
    public static int[] characterIds = new int[7];
    public static int chosenTeam;
    public static int cursorPos;
    public static boolean hidden;
    public static int bestStage;
    public static int frameCounter;
    public static int[] bestScores = new int[10];
    public static int[] speedScores = new int[10];
    public static int[] distanceScores = new int[10];
    public static int[] bonusValues = new int[3];
    public static int[] bonusTimes = new int[3];
    public static int[] bonusCounts = new int[3];
    public static int ammoCount;
    public static int effectTimer;
    public static int careerLevel;

    public static boolean clipPending;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;

    public static SoundPlayer audio;
    public static int fadeCounter;
    public static int bgOffset;

    public static int dirtyFlags; // nonzero turns music off
    public static int currentColor;

    static int headerHeight = 16;
    protected Command leftCommand;
    protected Command rightCommand;
    int imageLoadCount;

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (null == g) {
            return;
        }
        if (clipPending) {
            clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
            clipPending = false;
        }
        g.fillRect(offsetX + scaleX(x), offsetY + scaleX(y), scaleX(w), scaleX(h));
    }

    public static void drawLineOffset(Graphics g, int x1, int y1, int x2, int y2) {
        if (null == g) {
            return;
        }

        if (clipPending) {
            clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
            clipPending = false;
        }

        g.drawLine(x1 + offsetX, y1 + offsetY, offsetX + x2, y2 + offsetY);
    }

    private final void drawDoubleLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (null == g) {
            return;
        }

        if (clipPending) {
            clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
            clipPending = false;
        }
        g.drawLine(offsetX + x1, offsetY + y1 - 1, x2 + offsetX, offsetY + y2 - 1);
        g.drawLine(offsetX + x1, offsetY + y1, x2 + offsetX, y2 + offsetY);
    }

    public static int getHighlightWidth(int s) {
        return s;
    }

    public static int scaleX(int s) {
        return s;
    }

    public static int charWidth(int codePoint) {
        int width = 0;

        if (('A' <= codePoint) && (codePoint <= 'Z')) {
            codePoint += 32;
        }

        if (('\u0020' == codePoint) || ('\u0000' == codePoint)) {
            if (0 == currentMenu) {
                width = 7;
            } else if (1 == currentMenu) {
                width = 5;
            }

            return width;
        }

        int i = 0;

        for (i = 0; i < characterSets.length; i++) {
            int idx = characterSets[i].indexOf(codePoint, 0);

            if (-1 != idx) {
                width = (glyphWidths[currentMenu + (i * 2)])[idx] - 1;
            }
        }

        return width;
    }

    public static int stringWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }

        return width;
    }

    public static int fontHeight() {
        return fontImages[currentMenu].getHeight();
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        int destX = x;
        int destY = y - fontHeight();

        if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0) {
                destX -= stringWidth(text) / 2;
            } else if ((anchor & 8) != 0) {
                destX -= stringWidth(text);
            }
        }

        if ((anchor & 64) == 0) {
            if ((anchor & 16) != 0) {
                destY += fontHeight();
            } else if ((anchor & 32) != 0) {
                destY -= fontHeight() - fontHeight();
            } else if ((anchor & 2) != 0) {
                destY += fontHeight() / 2;
            }
        }

        try {
            for (int i = 0; i < text.length(); i++) {
                int sx = 0;
                int sy = 0;
                int codePoint = text.charAt(i);
                if (('A' <= codePoint) && (codePoint <= 'Z')) {
                    codePoint += 32;
                }

                if (('\u0020' == codePoint) || ('\u0000' == codePoint)) {
                    if (0 == currentMenu) {
                        destX += 7;
                    } else if (1 == currentMenu) {
                        destX += 5;
                    }
                } else {
                    int sheet = 0;

                    for (sheet = 0; sheet < characterSets.length; sheet++) {
                        int idx = characterSets[sheet].indexOf(codePoint, 0);

                        if (-1 == idx) {
                            continue;
                        }

                        int charW = (glyphWidths[currentMenu + (sheet * 2)])[idx];

                        int charH = fontImages[currentMenu + (sheet * 2)].getHeight();

                        for (int k = 0; k < idx; k++) {
                            sx += (glyphWidths[currentMenu + (sheet * 2)])[k];
                        }

                        drawSpriteAt(g, fontImages[currentMenu + (sheet * 2)], destX, destY, sx, sy, charW, charH, false);
                        destX += (glyphWidths[currentMenu + (sheet * 2)])[idx] - 1;
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
        }
    }

    public static void drawString(Graphics g, String text, int x, int y, int mode) {
        drawTextWithFlag(g, text, x, y, mode, true);
    }

    public static void drawTextWithFlag(Graphics g, String text, int x, int y, int mode, boolean scale) {
        if (null == g) {
            return;
        }

        if (null == text) {
            return;
        }

        if (scale) {
            x = scaleX(x);
            y = scaleX(y);
        }

        if (clipPending) {
            clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
            clipPending = false;
        }

        drawText(g, text, x, y, mode);
    }

    public static void drawTextSafe(Graphics g, String text, int x, int y, int size, int anchor) {
        try {
            if ((null == g) || (null == text)) {
                return;
            }

            drawString(g, text, x, y, anchor);
        } catch (Exception e) {
        }
    }

    public static void setColor(Graphics g, int color) {
        if (null != g) {
            g.setColor(color);
            currentColor = color;
        }
    }

    public void fillPolygonOffset(Graphics g, int[] x, int[] y) {
        if (clipPending) {
            clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
            clipPending = false;
        }

        for (int i = 0; i < x.length; i++) {
            x[i] = scaleX(x[i]);
            x[i] += offsetX;
        }

        for (int i = 0; i < y.length; i++) {
            y[i] = scaleX(y[i]);
            y[i] += offsetY;
        }

        int color = g.getColor();
        color |= 0xFF000000;
        DirectUtils.getDirectGraphics(g).fillPolygon(x, 0, y, 0, x.length, color);
    }

    public static final void clearRegion(Graphics g, int x, int y, int w, int h) {
        if (null != g) {
            g.setClip(offsetX + x, offsetY + y, w, h);
        }
    }

    public static final boolean rectsIntersect(int[] rect1, int[] rect2) {

        if ((rect1[0] <= rect2[2]) && (rect1[1] <= rect2[3])
                && (rect1[2] >= rect2[0]) && (rect1[3] >= rect2[1])) {
            return true;
        }

        return false;
    }

    public final void gcBeforeScreen() {
        System.gc();
    }

    public final void gcAfterScreen() {
        System.gc();
    }

    public final void playMusicTrack(int index, int mode) {
        try {
            fadeCounter = 0;
            System.gc();
            audio.stopAll();
            Thread.sleep(100L);

            if ((0 == dirtyFlags) && (0 != index)) {
                fadeCounter = mode;

                int sound = 0;
                int[] tunes = {0, 1, 2, 3, 4, 5};

                // indices 1-8 pick one of the first six tunes at random
                switch (index - 1) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        sound = tunes[Math.abs(new Random().nextInt() % tunes.length)];
                        break;
                    case 8:
                        break;
                    case 9:
                        sound = 9;
                        break;
                    case 11:
                        sound = 6;
                        break;
                    case 13:
                        sound = 7;
                        break;
                    case 14:
                        sound = 8;
                        break;
                    default:
                        sound = -1;
                        break;
                }

                if (-1 != sound) {
                    if (0 == fadeCounter) {
                        audio.playSound(sound, 1);
                    } else {
                        audio.playSound(sound, 0);
                    }
                }
            }

            bgOffset = index;
        } catch (Exception e) {
        }
    }

    public void toggleSound() {
        dirtyFlags = (0 == dirtyFlags) ? 1 : 0;
        fadeCounter = 0;

        if (cursorPos != 13) {
            playMusicTrack(10, dirtyFlags);
        }
    }

    public void resetGame() {
        cursorPos = 12;
        frameCounter = 0;
        ammoCount = 0;

        if (null != audio) {
            audio.stopAll();
        }
    }

    public void paint(Graphics g) {
        try {
            if (null == g) {
                return;
            }

            g.setFont(smallFont);

            switch (blinkPhase3) {
                case 0:
                case 1:
                    paintProgressBar(g);
                    break;
                case 2:
                    drawRace(g);
                    break;
                case 3:
                    drawMenu(g);
                    break;
                case 4:
                    drawBlank(g);
                    break;
                case 5:
                    drawMainMenu(g);
                    break;
                case 6:
                    drawSettingsMenu(g);
                    break;
                case 7:
                    drawHelpMenu(g);
                    break;
                case 8:
                    drawCharacterStats(g);
                    break;
                case 9:
                    drawMapScreen(g);
                    break;
                case 10:
                    paintResults(g);
                    break;
                case 11:
                    paintCards(g);
                    break;
                case 12:
                    paintOptions(g);
                    break;
                case 13:
                    paintLoading(g, drawPriority);
                    break;
                case 14:
                    drawCursor(g, drawPriority);
                    break;
                case 15:
                    drawRevealGrid(g, drawPriority);
                    break;
                case 16:
                    drawIndicator(g, drawPriority);
                    break;
                case 17:
                    drawItemList(g);
                    break;
                case 18:
                    paintTwoItems(g);
                    break;
                case 19:
                    paintBgTopics(g);
                    break;
                case 20:
                    paintTopTimes(g);
                    break;
                case 21:
                    paintTopScores(g);
                    break;
                case 22:
                    drawSplash(g);
                    break;
                case 23:
                    drawBackdrop(g);
                    break;
                case 24:
                    drawFade(g);
                    break;
                default:
                    break;
            }

            paintSoftKeys(g);
        } catch (Exception e) {
        }
    }

    protected void showNotify() {
        clearKeyState();
    }

    public void hideNotify() {
        clearKeyState();
        hidden = true;

        if ((9 == cursorPos) && (0 == effectTimer)) {
            resetGame();
        }

        if (null != audio) {
            audio.stopAll();
        }
    }

    public boolean beginScreen(Graphics g, int nextState) {
        if (null != g) {
            return true;
        }

        blinkPhase3 = nextState;
        repaint();
        serviceRepaints();

        return false;
    }

    public void finishFrame() {
    }

    public void paintSoftKeys(Graphics g) {
        try {
            if (null == leftCommand && null == rightCommand) {
                return;
            }

            setOffset(0, 0);

            int softKeyY = screenHeight - headerHeight / 2 + 2;

            int i = 0;

            g.setClip(0, 0, screenWidth, screenHeight);

            if ((null != bannerImages) && (null != bannerImages[3])) {
                int w = bannerImages[3].getWidth();
                for (i = 0; i < screenWidth; i += w) {
                    g.drawImage(bannerImages[3], i, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            currentMenu = 0;
            setColor(g, packRgb(0, 0, 0));

            if (null != leftCommand) {
                drawTextWithFlag(g, leftCommand.getLabel(), 5, softKeyY, Graphics.LEFT | Graphics.VCENTER, false);
            }

            if (null != rightCommand) {
                drawTextWithFlag(g, rightCommand.getLabel(), screenWidth - 5, softKeyY, Graphics.RIGHT | Graphics.VCENTER, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static int fontSpacing(Font font) {
        int s = font.getHeight() - font.getBaselinePosition();

        return 1;
    }

    public Image[] loadImageBank(String fileName) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));

            Image[] images = new Image[dis.readInt()];

            for (int i = 0; i < images.length; i++) {
                int imageSize = dis.readInt();
                byte[] imageBuffer = new byte[imageSize];

                if (imageBuffer.length > 0) {
                    dis.readFully(imageBuffer);

                    images[i] = Image.createImage(imageBuffer, 0, imageBuffer.length);
                }

                drawRevealGrid(graphics, imageLoadCount++);
                Thread.sleep(1L);
            }

            dis.close();

            return images;
        } catch (Exception e) {
            return null;
        }
    }

    public int indexOfImageBank(String fileName) {
        int index = 0;

        for (index = 0; index < imageFileNames.length; index++) {

            if (fileName.equals(imageFileNames[index])) {
                return index;
            }
        }

        return -1;
    }

    public int indexOfBlob(String fileName) {
        int index = 0;

        for (index = 0; index < mapFileNames.length; index++) {
            if (fileName.equals(mapFileNames[index])) {
                return index;
            }
        }

        return -1;
    }

    public Image loadCycleImage(int index) {
        try {
            return getBankImage("/cycle.bin", index);
        } catch (Exception e) {
            return null;
        }
    }

    public void copyImageBank(String fileName, Image[] imageArray, int offset, int count, int startIndex) {
        copyImageBankRange(fileName, imageArray, offset, count, startIndex, true);
    }

    public void copyImageBankRange(String fileName, Image[] imageArray, int offset, int count, int startIndex, boolean 
            flag) {
        try {
            int index = indexOfImageBank(fileName);
            int length = imageBanks[index].length;
            int i = 0;

            for (int src = offset; src < count; src++) {
                imageArray[startIndex + i] = imageBanks[index][offset + i];
                i++;
            }
        } catch (Exception e) {
        }
    }

    public Image getBankImage(String fileName, int index) {
        Image image = null;

        try {
            int bankIndex = indexOfImageBank(fileName);

            image = imageBanks[bankIndex][index];
        } catch (Exception e) {
        }

        return image;
    }

    public DataInputStream openBlobStream(String fileName) {
        DataInputStream resourceStream = null;

        int index = indexOfBlob(fileName);

        try {
            resourceStream = new DataInputStream(new ByteArrayInputStream(mapData[index]));
        } catch (Exception e) {
        }

        return resourceStream;
    }

    public DataInputStream openResource(String fileName) {

        DataInputStream resourceStream = null;

        try {
            resourceStream = new DataInputStream(getClass().getResourceAsStream(fileName));
        } catch (Exception e) {
        }

        return resourceStream;
    }

    public byte[] readResourceBytes(String fileName) {

        byte[] sourceBuffer = null;

        try {

            InputStream sourceStream = getClass().getResourceAsStream(fileName);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            for (int byteRead = sourceStream.read(); 0 <= byteRead; byteRead = sourceStream.read()) {
                byteArrayOutputStream.write(byteRead);
            }

            sourceBuffer = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            sourceStream.close();
            sourceStream = null;
            byteArrayOutputStream = null;
            System.gc();
        } catch (Exception e) {
        }

        return sourceBuffer;
    }

    public static void loadSaveData() {
        try {
            RecordStore rs = null;
            byte[] b = null;

            try {
                rs = openStore("TOURDEFRANCE");

                try {
                    b = rs.getRecord(1);

                    if (null == b || b.length == 0) {
                        throw new IllegalStateException();
                    }
                } catch (Exception e) {
                    b = new byte[500];
                }

                rs.closeRecordStore();
                rs = null;
                System.gc();
            } catch (Exception e) {
            }

            try {
                DataInputStream dais = new DataInputStream(new ByteArrayInputStream(b));

                careerLevel = dais.readInt();
                dirtyFlags = dais.readInt();
                bestStage = dais.readInt();
                chosenTeam = dais.readInt();

                for (int i = 0; i < distanceScores.length; i++) {
                    distanceScores[i] = dais.readInt();
                }

                for (int i = 0; i < speedScores.length; i++) {
                    speedScores[i] = dais.readInt();
                }

                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = dais.readInt();
                }

                for (int i = 0; i < bonusCounts.length; i++) {
                    bonusCounts[i] = dais.readInt();
                }

                for (int i = 0; i < bonusTimes.length; i++) {
                    bonusTimes[i] = dais.readInt();
                }

                for (int i = 0; i < bonusValues.length; i++) {
                    bonusValues[i] = dais.readInt();
                }

                dais.close();
                dais = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    public static void saveSaveData() {
        try {
            RecordStore rs = openStore("TOURDEFRANCE");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(careerLevel);
            dos.writeInt(dirtyFlags);
            dos.writeInt(bestStage);
            dos.writeInt(chosenTeam);

            for (int i = 0; i < distanceScores.length; i++) {
                dos.writeInt(distanceScores[i]);
            }

            for (int i = 0; i < speedScores.length; i++) {
                dos.writeInt(speedScores[i]);
            }

            for (int i = 0; i < bestScores.length; i++) {
                dos.writeInt(bestScores[i]);
            }

            for (int i = 0; i < bonusCounts.length; i++) {
                dos.writeInt(bonusCounts[i]);
            }

            for (int i = 0; i < bonusTimes.length; i++) {
                dos.writeInt(bonusTimes[i]);
            }

            for (int i = 0; i < bonusValues.length; i++) {
                dos.writeInt(bonusValues[i]);
            }

            dos.flush();

            byte[] b = baos.toByteArray();

            try {
                rs.setRecord(1, b, 0, b.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(b, 0, b.length);
            }

            rs.closeRecordStore();
            rs = null;
            dos.close();
            dos = null;
            baos.close();
            baos = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetStats(boolean wipeCareer) {

        bestStage = 0;

        if (wipeCareer) {
            chosenTeam = (characterIds[0] = 0);

            for (int i = 0; i < 7; i++) {
                distanceScores[i] = 0;
            }

            for (int i = 0; i < 7; i++) {
                speedScores[i] = 0;
            }

            for (int i = 0; i < 7; i++) {
                bestScores[i] = 0;
            }
        }
    }
}
