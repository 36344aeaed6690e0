import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the whole game in gameLoop as one state machine, with cursorPos as
 * the current screen. All game state is static, so every instance shares it.
 */
public class GameCanvas extends FullCanvas {
    final int originX;
    final int originY;
    final int areaSize;
    public final int areaWidth;
    public static Font font = null;
    public static boolean soundOn = true;
    public static int frameIndex = 0;
    public static int menuTop;
    public static int textOffset = 0;
    public static int listOffset = 0;
    public static Image splashImage;
    public static int pageIndex = 0;
    public static int animFrame = 0;
    public static int blinkCounter = 0;
    public static boolean big = true;
    public static Image[] 背景 = null;
    public static Image[] bgObjects = null;
    public static Image[] cycleImages = null;
    public static Image[] 大图 = null;
    public static Image[] stageImages = null;
    public static Image[] windowImages = null;
    public static Image[] spriteImages = null;
    public static Image[] effectImages = null;
    public static final int highlightColor = packRgb(249, 183, 15);  // 亮黄色
    public static final int whiteColor = packRgb(255, 255, 255);  // 白色
    public static final int grayColor = packRgb(128, 128, 128);  // 灰色
    public static final int yellowColor = packRgb(255, 255, 100);  // 黄色
    public static final int COLOR_ORANGE = packRgb(255, 190, 0);  // 橙色
    public static final int darkGoldColor = packRgb(190, 150, 0);  // 深金色
    public static final int blackColor = packRgb(0, 0, 0);  // 黑色
    public static byte[][] imageBankData = new byte[bankEntries.length][];
    public static Graphics graphics;
    public static int lineHeight;
    public static long oldTime = 0L;
    public static long curTime = 0L;
    public static int keyState;
    public static int keysPressed;
    public static int previousKeyState = 0;
    /**
     * Entries 0 to 6 are newly pressed keys and entries 7 to 13 are held keys.
     */
    public static boolean[] keyPressed = new boolean[20];
    /**
     * Rows are 7 lanes and columns are 3 slots, read through laneOffsets.
     */
    public static int[][] lanePosX = new int[7][3];
    public static int[][] lanePosH = new int[7][3];
    public static int[][] laneHit = new int[7][3];
    public static int[][] laneState = new int[7][3];
    public static int[][] laneStateX = new int[7][3];
    public static int[][] lanePosY = new int[7][3];
    public static int[][] laneAnimDelay = new int[7][3];
    public static int[][] laneOffsets = new int[7][3];
    public static int[] characterIds = new int[7];
    public static int chosenTeam = 0;
    public static int cursorPos;
    public static boolean hidden = false;
    // 游戏状态控制
    public static boolean isRunning = false;
    public static boolean isGameOver = false;
    public static boolean isMuted = false;
    public static boolean isPlaying = false;
    public static int difficulty;
    public static int[][] lanePos = new int[7][3];
    public static int[] laneCallback = new int[7];
    public static int[] levels = new int[7];
    public static int comboBonus = 0;
    public static int stage;
    public static int bestStage;
    public static int endCount = 0;
    public static int[] stats = new int[4];
    public static int[] pendingStats = new int[4];
    public static int rollCount = 0;
    public static int stoneOffsetY = 0;
    public static int[] laneScrollY = new int[7];
    /**
     * Ranking uses the first 7 entries of each table.
     */
    public static int[] bestScores = new int[10];
    public static int[] speedScores = new int[10];
    public static int[] distanceScores = new int[10];
    public static int[] bonusValues = new int[3];
    public static int[] bonusTimes = new int[3];
    public static int[] bonusCounts = new int[3];
    public static int[] assistLanes = new int[3];
    public static int[] colors = new int[6];
    public static int screenWidth2;
    public static int screenHeight2;
    public static int loadStep = 0;
    public static int difficulty2 = 0;
    public static int optionIndex = 0;
    public static int cursorBlink = 0;
    public static int lastDirection2 = 0;
    public static int stoneFrame = 0;
    public static int stoneAnimCounter = 0;
    public static byte[] paletteData;
    public static int introCounter = 0;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static boolean inGame = false;
    public static int rankAnimCounter = 0;
    public static int[] laneSpeedX;
    public static int dirX2;
    public static int dirY;
    public static int lastMoveDir;
    public static int lastShotDir;
    public static String[] menuLabels = null;
    public static boolean running = true;
    public static int languageIndex = 0;
    public static String[] langNames;
    // 设备屏幕尺寸
    public static int 屏幕W = 0;
    public static int 屏幕H = 0;
    public static SoundPlayer player = null;
    public static int soundDisabled = 0;
    //随机数生成器
    Random r;
    static byte[][] compressedMaps;
    static byte[][] compressedSprites;
    static byte[][] compressedTiles;
    static int loadSteps = 150;
    static byte[][] compressedSounds;

    /**
     * Loads resources, runs the language picker on first start, then loops forever. Each pass
     * reads keys, runs the handler for cursorPos and repaints when asked.
     */
    public final void gameLoop() {
        // Any exception that escapes the inner handlers ends gameLoop silently.
        try {
            loadFonts();
            screenWidth2 = getWidth();
            // screenHeight2 is fixed at 128 whatever the device height; 屏幕H holds the real height.
            screenHeight2 = 128;
            屏幕W = getWidth();
            屏幕H = getHeight();
            if (font == null) {
                font = Font.getDefaultFont();
            }
            // One pixel of spacing is added between lines.
            lineHeight = font.getHeight() + 1;
            try {
                localInit();
                loadMapData();
                Thread.sleep(25);
            } catch (Exception e) { }
            try {
                splashImage = Image.createImage("/in.png");
                Thread.sleep(50);
            } catch (Exception e) { }
            drawSplash(graphics);
            loadMapData2();
            // The splash stays up for 3 s, followed by loadSteps calls to drawCursor at least 1 ms
            // apart.
            Thread.sleep(3000);
            for (int i = 0; i < loadSteps; ++i) {
                drawCursor(graphics, i);
                Thread.sleep(1);
            }
            // 释放资源
            compressedMaps = null;
            compressedTiles = null;
            compressedSprites = null;
            compressedSounds = null;
            splashImage = null;

            System.gc();
            Thread.sleep(25);
            // 加载图片资源库
            loadImageSets();
            // languageIndex 0 means no language is chosen yet. The picker loop runs until running
            // turns false, and then isRunning makes the first main menu load save.
            if (languageIndex == 0) {
                loadXfonts();
                detectLocale();
                setSoftKeyLabel(0, "OK");
                setSoftKeyLabel(1, null);
                while (running) {
                    updateSelection();
                    drawItemList(graphics);
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) { }
                }

                isRunning = true;
            }
            // 加载资源
            loadTexts(languageIndex - 1);
            loadFontForLanguage(languageIndex - 1);

            // 初始状态
            cursorPos = 6;
            // Starting at 19 makes loadStep 20 on the first tick of state 6, which loads at once
            // and skips the progress bars checked against 20 below.
            loadStep = 19;

            while (true) {
                // 按键位掩码定义
                int[] keyCodes = {8208, 4100, 16448, 33024, 131072, 262144, 65568};

                keyState = keysPressed = consumeKeyFlags();
                // keysPressed keeps only the bits that are set now but were clear on the last
                // pass. For example, previous 0x0004 and current 0x0006 give 0x0002, so holding a
                // key fires it once.
                keysPressed = (keysPressed ^ previousKeyState) & keysPressed;
                previousKeyState = keyState;
                int i = 0;
                do {
                    keyPressed[i] = (keysPressed & keyCodes[i]) != 0;
                    // previousKeyState already holds this pass's raw flags, so entries 7 to 13
                    // mean "held now", while entries 0 to 6 mean "newly pressed".
                    keyPressed[i + 7] = (previousKeyState & keyCodes[i]) != 0;
                } while (++i != 7);

                isPlaying = false;
                curTime = System.currentTimeMillis();
                // oldTime 0 means "restart the window". Menu moves clear it, so the next tick
                // comes a full 70 ms after the move.
                if (oldTime == 0) {
                    oldTime = curTime;
                }
                // isPlaying marks a game tick, true at most once per 70 ms. Animation, loaders and
                // update() only advance on ticks; key handling runs on every pass.
                if (curTime - oldTime >= 70) {
                    // cursorBlink is set to 1 by a menu move and cleared on the first tick after
                    // it. It is never toggled while 0, so it acts as a one-shot that forces one
                    // more redraw.
                    if (cursorBlink != 0) {
                        cursorBlink ^= 1;
                        hidden = true;
                    }
                    // This is the same as oldTime = curTime, so lateness is not carried over. A
                    // slow pass delays the following ticks rather than producing two ticks back to
                    // back.
                    oldTime += curTime - oldTime;
                    isPlaying = true;
                }

                if (cursorPos == 14) {
                    if (keyPressed[5]) {
                        // In state 14 the only action is back, which exits the game.
                        cycle.getInstance().exitGame();
                    }
                } else if (cursorPos == 21) {
                    if (isPlaying) {
                        loadStep++;
                        onKeyState(0, 0);
                        // Loader pattern used by every loading state: loadStep 1 to 9 only draws
                        // progress, about 630 ms at 70 ms ticks, and the load runs on step 10. A
                        // state entered with loadStep above 9 loads on its first tick, which is
                        // why transitions reset loadStep to 0.
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            System.gc();
                            gcBeforeScreen();
                            gcAfterScreen();

                            long lastTime = curTime;
                            paintLoading(graphics, 0);
                            windowImages[0] = loadCycleImage(0);
                            paintLoading(graphics, 15);
                            windowImages[1] = loadCycleImage(1);
                            paintLoading(graphics, 30);
                            windowImages[6] = getBankImage("/window.bin", 0);
                            paintLoading(graphics, 45);
                            int j = 0;
                            do {
                                // Slots 8 to 13 take bank entries 3 to 8, so windowImages must
                                // hold at least 14 images.
                                windowImages[8 + j] = getBankImage("/window.bin", 3 + j);
                                // j * 10 / 6 uses integer division, so j 0 to 5 paints 45, 46, 48,
                                // 50, 51 and 53.
                                paintLoading(graphics, 45 + j * 10 / 6);
                            } while (++j != 6);
                            paintLoading(graphics, 70);
                            windowImages[7] = getBankImage("/bg.bin", 9);
                            paintLoading(graphics, 75);
                            windowImages[2] = getBankImage("/trap.bin", 0);
                            paintLoading(graphics, 80);
                            windowImages[3] = getBankImage("/trap.bin", 4);
                            windowImages[4] = getBankImage("/trap.bin", 5);
                            paintLoading(graphics, 100);
                            curTime = System.currentTimeMillis();
                            // Loading screens stay up for at least 2000 ms measured from the start
                            // of the tick, however fast the load itself was.
                            if (curTime - lastTime < 2000) {
                                Thread.sleep(2000 - (curTime - lastTime));
                            }

                            int lane = 0;
                            int lane2;
                            do {
                                laneOffsets[lane][0] = 0;
                                laneOffsets[lane][1] = 1;
                                laneOffsets[lane][2] = 2;
                                // All three slots start at height 90 - 20 * lane (lane 0: 90, lane
                                // 1: 70). Their x is 64, 38 and 12, 26 px apart.
                                lanePosH[lane][laneOffsets[lane][0]] = 90 - 20 * lane;
                                lanePosH[lane][laneOffsets[lane][1]] = 90 - 20 * lane;
                                lanePosH[lane][laneOffsets[lane][2]] = 90 - 20 * lane;
                                lanePosX[lane][laneOffsets[lane][0]] = 64;
                                lanePosX[lane][laneOffsets[lane][1]] = lanePosX[lane][laneOffsets[lane][0]] - 26;
                                lanePosX[lane][laneOffsets[lane][2]] = lanePosX[lane][laneOffsets[lane][1]] - 26;
                                lanePosY[lane][laneOffsets[lane][0]] = 0;
                                lanePosY[lane][laneOffsets[lane][1]] = 1;
                                lanePosY[lane][laneOffsets[lane][2]] = 2;
                                laneCallback[lane] = 4000;
                                ++lane;
                            } while (lane != fadeTarget);

                            lane2 = 0;
                            do {
                                // paletteData holds 12 bytes per character from offset 288: 3
                                // slots of 4 bytes. For character 2, slot 1, byte 3 sits at 288 +
                                // 24 + 4 + 3 = 319. Byte 3 times 100 becomes both the cap and the
                                // starting value of laneState.
                                laneStateX[0][lane2] = paletteData[288 + characterIds[0] * 3 * 4 + lane2 * 4 + 3] * 100;
                                laneState[0][lane2] = laneStateX[0][lane2];
                            } while (++lane2 != 3);

                            int lane3 = 0;
                            do {
                                // Byte 0 of each slot entry gives 3400 + byte * 50; a byte of 20
                                // gives 4400.
                                lanePos[0][lane3] = 3400 + paletteData[288 + characterIds[0] * 3 * 4 + lane3 * 4 + 0] * 5000 / 100;
                            } while (++lane3 != 3);

                            i = 0;
                            do {
                                laneScrollY[i] = 0;
                            } while (++i != 7);

                            colors[0] = packRgb(128, 128, 128);
                            colors[1] = packRgb(138, 138, 138);
                            colors[2] = packRgb(118, 118, 118);
                            colors[3] = packRgb(64, 128, 255);
                            colors[4] = packRgb(84, 168, 255);
                            colors[5] = packRgb(96, 192, 255);

                            laneSpeedX = new int[3];
                            // Both values start off the right edge, 128 and 256 px past the screen
                            // width.
                            laneSpeedX[0] = screenWidth2 + 128;
                            laneSpeedX[1] = screenWidth2 + 256;
                            laneSpeedX[2] = screenWidth2 + 256;

                            comboBonus = 0;
                            dirX2 = 0;
                            dirY = 0;
                            lastMoveDir = 0;

                            // From here only lane 0 is live, and a later setup with fadeTarget 1
                            // initialises lane 0 alone.
                            fadeTarget = 1;
                            cursorPos = 22;
                            hidden = true;
                            setSoftKeyLabel(0, menuLabels[0]);
                            setSoftKeyLabel(1, menuLabels[1]);
                        }
                    }
                } else if (cursorPos == 22) {
                    if (isPlaying) {
                        int laneLook = 4000;

                        // lastMoveDir 0 always gains 100. Modes 1 and 6 and above boost when the
                        // front slot has at least 50 in laneState: +200, cap raised to 7200, and
                        // 50 spent. Mode 2 below that threshold loses 200.
                        if (lastMoveDir == 0) {
                            laneCallback[0] += 100;
                        } else if ((lastMoveDir != 1 && lastMoveDir < 6) || laneState[0][laneOffsets[0][0]] < 50) {
                            if (lastMoveDir == 2) {
                                laneCallback[0] -= 200;
                            }
                        } else {
                            laneCallback[0] += 200;
                            laneLook = 7200;
                            laneState[0][laneOffsets[0][0]] -= 50;
                        }

                        // Outside a combo, heights pass back one slot per tick, so each follower
                        // repeats the height of the one ahead of it one tick later.
                        if (lastMoveDir != 3 && comboBonus == 0) {
                            lanePosH[0][laneOffsets[0][2]] = lanePosH[0][laneOffsets[0][1]];
                            lanePosH[0][laneOffsets[0][1]] = lanePosH[0][laneOffsets[0][0]];
                        } else {
                            // Once lastMoveDir 3 starts it, comboBonus counts one per tick up to
                            // 23 and drops to 0 at 24, about 1.7 s at 70 ms per tick. A running
                            // combo finishes even if lastMoveDir changes. Ticks 3 to 5 take 9 off
                            // the front height, ticks 6 to 18 swap places, ticks 19 to 21 add the
                            // same 9 to the new back slot, and ticks 22 and 23 add speed.
                            comboBonus++;
                            if (comboBonus >= 24) {
                                comboBonus = 0;
                            } else if (comboBonus >= 22) {
                                laneCallback[0] += 100;
                            } else if (comboBonus >= 19) {
                                lanePosH[0][laneOffsets[0][2]] += 3;
                                laneHit[0][laneOffsets[0][2]] = 2;
                            } else if (comboBonus >= 10) {
                                // On tick 10 the three slot indexes rotate one place, so the old
                                // front slot becomes the back one. Every read goes through
                                // laneOffsets, so the lane data itself never moves.
                                if (comboBonus == 10) {
                                    // 轮换三个位置的顺序
                                    int first = laneOffsets[0][0];
                                    laneOffsets[0][0] = laneOffsets[0][1];
                                    laneOffsets[0][1] = laneOffsets[0][2];
                                    laneOffsets[0][2] = first;
                                }

                                // Over ticks 6 to 9 the front slot moves 4 px left and the other
                                // two 2 px right each tick. Over ticks 10 to 18, in the rotated
                                // order, the front two move 2 px right and the back one 4 px left.
                                // Starting from x 64, 38, 12, the old order moves by -52, +26 and
                                // +26 in total. That puts the new order back at 64, 38, 12, so any
                                // change to a step count or a delta leaves the riders off their
                                // spacing.
                                lanePosX[0][laneOffsets[0][0]] = lanePosX[0][laneOffsets[0][0]] + 2;
                                lanePosX[0][laneOffsets[0][1]] = lanePosX[0][laneOffsets[0][1]] + 2;
                                lanePosX[0][laneOffsets[0][2]] = lanePosX[0][laneOffsets[0][2]] - 4;

                                lanePosY[0][laneOffsets[0][0]] = lanePosY[0][laneOffsets[0][0]] + 1;
                                lanePosY[0][laneOffsets[0][0]] %= 3;
                                lanePosY[0][laneOffsets[0][1]] = lanePosY[0][laneOffsets[0][1]] + 1;
                                lanePosY[0][laneOffsets[0][1]] %= 3;

                                laneState[0][laneOffsets[0][0]] -= 20;
                                if (laneState[0][laneOffsets[0][0]] < 0) {
                                    laneState[0][laneOffsets[0][0]] = 0;
                                }

                                laneState[0][laneOffsets[0][1]] -= 20;
                                if (laneState[0][laneOffsets[0][1]] < 0) {
                                    laneState[0][laneOffsets[0][1]] = 0;
                                }

                                laneCallback[0] += 100;
                            } else if (comboBonus >= 6) {
                                lanePosX[0][laneOffsets[0][0]] = lanePosX[0][laneOffsets[0][0]] - 4;
                                lanePosX[0][laneOffsets[0][1]] = lanePosX[0][laneOffsets[0][1]] + 2;
                                lanePosX[0][laneOffsets[0][2]] = lanePosX[0][laneOffsets[0][2]] + 2;

                                lanePosY[0][laneOffsets[0][1]] = lanePosY[0][laneOffsets[0][1]] + 1;
                                lanePosY[0][laneOffsets[0][1]] %= 3;
                                lanePosY[0][laneOffsets[0][2]] = lanePosY[0][laneOffsets[0][2]] + 1;
                                lanePosY[0][laneOffsets[0][2]] %= 3;

                                laneState[0][laneOffsets[0][1]] -= 20;
                                if (laneState[0][laneOffsets[0][1]] < 0) {
                                    laneState[0][laneOffsets[0][1]] = 0;
                                }

                                laneState[0][laneOffsets[0][2]] -= 20;
                                if (laneState[0][laneOffsets[0][2]] < 0) {
                                    laneState[0][laneOffsets[0][2]] = 0;
                                }

                                laneCallback[0] += 100;
                            } else if (comboBonus >= 3) {
                                laneHit[0][laneOffsets[0][2]] = 0;
                                laneHit[0][laneOffsets[0][1]] = 0;
                                lanePosH[0][laneOffsets[0][0]] = lanePosH[0][laneOffsets[0][0]] - 3;
                                laneHit[0][laneOffsets[0][0]] = 1;
                            }
                        }

                        laneState[0][laneOffsets[0][2]] += 50;

                        if (lastMoveDir == 8) {
                            // At 4000 the front moves 10 px per tick, clamped 128 px past the
                            // right edge.
                            lanePosX[0][laneOffsets[0][0]] = lanePosX[0][laneOffsets[0][0]] + laneCallback[0] / 400;
                            if (lanePosX[0][laneOffsets[0][0]] > screenWidth2 + 128) {
                                lanePosX[0][laneOffsets[0][0]] = screenWidth2 + 128;
                            }
                        } else {
                            dirY += laneCallback[0] / 400;
                            // dirY wraps into 0 to 79, so it can be used as a repeating scroll
                            // phase.
                            dirY = dirY % 80;
                        }

                        // Only in mode 4 outside a combo, or in mode 5 while the front height
                        // differs from 90, do laneSpeedX[0] and [1] scroll left at the front's
                        // speed.
                        if ((lastMoveDir == 4 && comboBonus == 0) || (lastMoveDir == 5 && lanePosH[0][laneOffsets[0][0]] != 90)) {
                            laneSpeedX[0] -= laneCallback[0] / 400;
                            laneSpeedX[1] -= laneCallback[0] / 400;

                            if (laneSpeedX[0] < 0) {
                                laneSpeedX[0] = screenWidth2 + 128;
                            }
                            if (laneSpeedX[1] - 10 < lanePosX[0][laneOffsets[0][0]] && lanePosX[0][laneOffsets[0][0]] > laneSpeedX[1] + 10) {
                                laneSpeedX[1] = laneSpeedX[0] + 128;
                            }
                            // The front height loses 3 per tick while laneSpeedX[0] lies 32 to 96
                            // px ahead of it. It gains 3 when that value is more than 96 ahead or
                            // at least 64 behind, and is clamped to 70..90 below.
                            if (laneSpeedX[0] <= lanePosX[0][laneOffsets[0][0]] + 96 && laneSpeedX[0] >= lanePosX[0][laneOffsets[0][0]] + 32) {
                                lanePosH[0][laneOffsets[0][0]] -= 3;
                            } else if (laneSpeedX[0] <= lanePosX[0][laneOffsets[0][0]] - 64 || laneSpeedX[0] >= lanePosX[0][laneOffsets[0][0]] + 32) {
                                lanePosH[0][laneOffsets[0][0]] += 3;
                            }

                            if (lanePosH[0][laneOffsets[0][0]] < 70) {
                                lanePosH[0][laneOffsets[0][0]] = 70;
                            } else if (lanePosH[0][laneOffsets[0][0]] > 90) {
                                lanePosH[0][laneOffsets[0][0]] = 90;
                            }
                        }

                        if (lastMoveDir >= 5) {
                            if (lastMoveDir == 8) {
                                // In mode 8, laneSpeedX[2] crosses to the right once. After
                                // passing the edge it is parked at -128, which stops further
                                // movement.
                                if (laneSpeedX[2] > -128) {
                                    laneSpeedX[2] += laneCallback[0] / 420;
                                    if (laneSpeedX[2] > screenWidth2 + 128) {
                                        laneSpeedX[2] = -128;
                                    }
                                }
                            } else {
                                // In modes 5 to 7 it scrolls left, faster in mode 5, and wraps
                                // back past the right edge when it goes below 0.
                                laneSpeedX[2] -= laneCallback[0] / 1000;
                                if (lastMoveDir == 5) {
                                    laneSpeedX[2] -= laneCallback[0] / 600;
                                }
                                if (laneSpeedX[2] < 0) {
                                    laneSpeedX[2] = screenWidth2 + 128;
                                }
                            }
                        }

                        // Frame pacing: mode 1 advances the frame every tick, mode 2 holds
                        // laneAnimDelay at 1 so the frame never advances, and other modes advance
                        // every second tick. The loop stops on equality, so difficulty must be 1
                        // to 3.
                        int slot = 0;
                        do {
                            if (lastMoveDir == 1) {
                                laneAnimDelay[0][laneOffsets[0][slot]]++;
                                if (laneAnimDelay[0][laneOffsets[0][slot]] >= 1) {
                                    laneAnimDelay[0][laneOffsets[0][slot]] = 0;
                                }
                            } else if (lastMoveDir == 2) {
                                laneAnimDelay[0][laneOffsets[0][slot]] = 1;
                            } else {
                                laneAnimDelay[0][laneOffsets[0][slot]]++;
                                if (laneAnimDelay[0][laneOffsets[0][slot]] >= 2) {
                                    laneAnimDelay[0][laneOffsets[0][slot]] = 0;
                                }
                            }

                            if (laneAnimDelay[0][laneOffsets[0][slot]] == 0) {
                                lanePosY[0][laneOffsets[0][slot]] = lanePosY[0][laneOffsets[0][slot]] + 1;
                                lanePosY[0][laneOffsets[0][slot]] %= 3;
                            }

                            // laneState is clamped into 0 up to the slot's laneStateX cap after
                            // the +50 regain above.
                            if (laneStateX[0][laneOffsets[0][slot]] < laneState[0][laneOffsets[0][slot]]) {
                                laneState[0][laneOffsets[0][slot]] = laneStateX[0][laneOffsets[0][slot]];
                            } else if (laneState[0][laneOffsets[0][slot]] < 0) {
                                laneState[0][laneOffsets[0][slot]] = 0;
                            }

                            slot++;
                        } while (slot != difficulty);

                        // Over the cap the value falls to 95% of the cap, for example 4000 gives
                        // 3800. The floor is 1000, so the per-tick step laneCallback / 400 stays
                        // between 2 and 18 px.
                        if (laneLook < laneCallback[0]) {
                            laneCallback[0] = laneLook * 95 / 100;
                        }
                        if (laneCallback[0] < 1000) {
                            laneCallback[0] = 1000;
                        }
                        hidden = true;
                    }

                    // Each OK press moves lastMoveDir to the next mode. Reaching 6 narrows the
                    // per-slot loop to the front slot only.
                    if (keyPressed[6] || keyPressed[4]) {
                        dirX2 = 0;
                        lastMoveDir++;

                        if (lastMoveDir == 6) {
                            difficulty = 1;
                        }
                        hidden = true;
                        loadStep = 0;
                    }
                    // Back, or stepping past mode 8, returns to the main menu loader.
                    if (keyPressed[5] || lastMoveDir == 9) {
                        setSoftKeyLabel(0, null);
                        setSoftKeyLabel(1, null);
                        loadStep = 0;
                        cursorPos = 6;
                        hidden = true;
                    }
                } else if (cursorPos == 30) {
                    if (isPlaying) {
                        loadStep++;
                        onKeyState(0, 0);
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            optionIndex = 0;
                            cursorPos = 31;
                            hidden = true;
                            loadStep = 0;
                            setSoftKeyLabel(0, menuLabels[8]);
                            setSoftKeyLabel(1, menuLabels[1]);
                        }
                    }
                } else if (cursorPos == 41) {
                    if (isPlaying) {
                        loadStep++;
                        lastShotDir = 0;
                        dirY = 0;
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            difficulty2 = 0;
                            cursorPos = 42;
                            hidden = true;
                            loadStep = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, menuLabels[1]);
                        }
                    }
                } else if (cursorPos == 42) {
                    scroll(keyPressed[1], keyPressed[3]);
                    if (keyPressed[5]) {
                        cursorPos = 6;
                        hidden = true;
                        setSoftKeyLabel(0, null);
                        setSoftKeyLabel(1, null);
                    }
                } else if (cursorPos == 60) {
                    if (isPlaying) {
                        loadStep++;
                        onKeyState(0, 0);
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            // Arriving here after a finished game resets the stats and saves once
                            // before the panel is shown.
                            if (isGameOver) {
                                resetStats(false);
                                saveSaveData();
                            }
                            isGameOver = false;
                            cursorPos = 61;
                            hidden = true;
                            loadStep = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, menuLabels[1]);
                        }
                    }
                } else {
                    if (cursorPos == 61) {
                        scroll(keyPressed[1], keyPressed[3]);
                        if (keyPressed[5]) {
                            loadStep = 0;
                            // isMuted picks where back from state 61 goes: state 9 with soft keys
                            // restored, or this menu's loader.
                            if (isMuted) {
                                setSoftKeyLabel(0, menuLabels[0]);
                                setSoftKeyLabel(1, menuLabels[14]);
                                cursorPos = 9;
                            } else {
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                cursorPos = 33;
                            }

                            hidden = true;
                        }
                    } else if (cursorPos == 62) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                cursorPos = 63;
                                hidden = true;
                                loadStep = 0;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, menuLabels[1]);
                            }
                        }
                    } else if (cursorPos == 63) {
                        scroll(keyPressed[1], keyPressed[3]);
                        if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            cursorPos = 33;
                            hidden = true;
                        }
                    } else if (cursorPos == 64) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                cursorPos = 65;
                                hidden = true;
                                loadStep = 0;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, menuLabels[1]);
                            }
                        }
                    } else if (cursorPos == 65) {
                        scroll(keyPressed[1], keyPressed[3]);
                        if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            cursorPos = 33;
                            hidden = true;
                        }
                    } else if (cursorPos == 33) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                cursorPos = 34;
                                hidden = true;
                                loadStep = 0;
                                if (大图 == null) {
                                    大图 = new Image[10];
                                }
                                copyImageBankRange("/team_select.bin", 大图, 7, 10, 7, true);
                                setSoftKeyLabel(0, menuLabels[3]);
                                setSoftKeyLabel(1, menuLabels[1]);
                            }
                        }
                    } else if (cursorPos == 34) {
                        if (keyPressed[6] || keyPressed[4]) {
                            lastShotDir = 0;
                            dirY = 0;
                            // Items 0 to 2 open the loaders for states 60, 62 and 64. Item 0
                            // clears isMuted so that back from state 61 returns here.
                            switch (difficulty2) {
                                case 0:
                                    isMuted = false;
                                    cursorPos = 60;
                                    break;
                                case 1:
                                    cursorPos = 62;
                                    break;
                                case 2:
                                    cursorPos = 64;
                                    break;
                            }
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[3]) {
                            lastDirection2 = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2++;
                            if (3 <= difficulty2) {
                                difficulty2 = 0;
                            }
                            hidden = true;
                        } else if (keyPressed[1]) {
                            lastDirection2 = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2--;
                            if (difficulty2 < 0) {
                                difficulty2 = 2;
                            }
                            hidden = true;
                        } else if (keyPressed[5]) {
                            difficulty2 = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            cursorPos = 6;
                            hidden = true;
                        }
                    } else if (cursorPos == 37) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                cursorPos = 38;
                                hidden = true;
                                setSoftKeyLabel(0, menuLabels[3]);
                                setSoftKeyLabel(1, menuLabels[1]);
                            }
                        }
                    } else if (cursorPos == 38) {
                        if (keyPressed[6] || keyPressed[4]) {
                            // Item 0 opens team select for a new run. Item 1 continues at
                            // bestStage with chosenTeam and goes straight to the stage select
                            // loader.
                            if (difficulty2 == 0) {
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                loadStep = 0;
                                cursorPos = 2;
                            } else if (difficulty2 == 1) {
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                loadStep = 0;
                                fadeAlpha = 2;
                                cursorPos = 4;
                                difficulty2 = 0;
                                stage = bestStage;
                                characterIds[0] = chosenTeam;
                            }
                        } else if (keyPressed[3]) {
                            lastDirection2 = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2++;
                            if (2 <= difficulty2) {
                                difficulty2 = 0;
                            }
                            hidden = true;
                        } else if (keyPressed[1]) {
                            lastDirection2 = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2--;
                            if (difficulty2 < 0) {
                                difficulty2 = 1;
                            }
                            hidden = true;
                        } else if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            cursorPos = 6;
                            hidden = true;
                        }
                    } else if (cursorPos == 0) {
                        try {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            System.gc();
                            gcBeforeScreen();
                            gcAfterScreen();
                            System.gc();
                            copyImageBank("/title.bin", 背景, 0, 4, 0);
                            playMusicTrack(10, 0);
                            setSoftKeyLabel(1, menuLabels[2]);
                            setSoftKeyLabel(0, menuLabels[0]);
                            cursorPos = 1;
                            hidden = true;
                            stoneOffsetY = 0;
                            loadStep = 0;
                        } catch (Exception e) { }
                    } else if (cursorPos == 1) {
                        if (isPlaying) {
                            // Every 10 ticks, about 700 ms, stoneOffsetY steps through 0 to 2 and
                            // stoneFrame flips.
                            stoneAnimCounter++;
                            if (stoneAnimCounter == 10) {
                                stoneOffsetY = (stoneOffsetY + 1);
                                stoneOffsetY = stoneOffsetY % 3;
                                stoneAnimCounter = 0;
                                stoneFrame ^= 1;
                                hidden = true;
                            }
                        }

                        // The first OK press only sets loadStep to 10 and redraws; a second press
                        // moves on to the main menu loader.
                        if (keyPressed[6] || keyPressed[4]) {
                            if (loadStep != 10) {
                                loadStep = 10;
                                hidden = true;
                            } else {
                                cursorPos = 6;
                                System.gc();
                                loadStep = 0;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                difficulty2 = 0;
                            }
                        } else if (keyPressed[2]) {
                            lastDirection2 = 1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2++;
                            if (2 < difficulty2) {
                                difficulty2 = 0;
                            }
                            hidden = true;
                        } else if (keyPressed[0]) {
                            lastDirection2 = 0;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2--;
                            if (difficulty2 < 0) {
                                difficulty2 = 2;
                            }
                            hidden = true;
                        } else if (keyPressed[5]) {
                            cycle.getInstance().exitGame();
                        }
                    } else if (cursorPos == 6) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                try {
                                    System.gc();
                                    gcBeforeScreen();
                                    gcAfterScreen();
                                    boolean L = false;
                                    if (背景 == null) {
                                        背景 = new Image[4];
                                        L = true;
                                    }
                                    // loadStep is 20 here only on the first entry from startup, so
                                    // that load runs without painting the bar.
                                    if (loadStep != 20) {
                                        paintLoading(graphics, 45);
                                    }
                                    copyImageBankRange("/title.bin", 背景, 0, 4, 0, L);
                                    if (loadStep != 20) {
                                        paintLoading(graphics, 70);
                                    }
                                    // A finished game resets stats and forces a save. isRunning
                                    // also asks for a save, and both flags are cleared so the next
                                    // entry does not save again.
                                    if (isGameOver) {
                                        resetStats(false);
                                        isRunning = true;
                                    }
                                    if (isRunning) {
                                        saveSaveData();
                                    }
                                    isRunning = false;
                                    isGameOver = false;
                                    if (loadStep != 20) {
                                        paintLoading(graphics, 100);
                                    }
                                    cursorPos = 7;
                                    hidden = true;
                                    playMusicTrack(10, 0);
                                    setSoftKeyLabel(0, menuLabels[3]);
                                    setSoftKeyLabel(1, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (cursorPos == 7) {
                        inGame = false;
                        if (keyPressed[6] || keyPressed[4]) {
                            if (difficulty2 == 0) {
                                // x % 7 lies in -6..6 even when r.nextInt() * 3 overflows, so the
                                // abs is 0..6 and Math.abs can never see Integer.MIN_VALUE.
                                stage = Math.abs((r.nextInt() * 3) % 7);
                                characterIds[0] = Math.abs((r.nextInt() * 3) % 7);
                                // fadeAlpha 0 marks a quick game. 1 is a new run from stage 0 and
                                // 2 continues from bestStage; later states branch on it.
                                fadeAlpha = 0;
                                loadStep = 0;
                                introCounter = 0;
                                hidden = true;
                                // pendingStats is set to null so the copy in team select does
                                // nothing for this run.
                                stats = new int[4];
                                pendingStats = null;
                                gcBeforeScreen();
                                gcAfterScreen();
                                curTime = System.currentTimeMillis();
                                cursorPos = 8;
                                hidden = true;
                                inGame = true;
                            } else if (difficulty2 == 1) {
                                // With no stage cleared yet there is nothing to continue, so the
                                // team select opens directly in new-run mode.
                                if (bestStage == 0) {
                                    loadStep = 0;
                                    fadeAlpha = 1;
                                    cursorPos = 2;
                                    difficulty2 = 0;
                                    stage = 0;
                                } else {
                                    difficulty2 = 0;
                                    cursorPos = 37;
                                    hidden = true;
                                }
                            } else if (difficulty2 == 2) {
                                cursorPos = 41;
                                difficulty2 = 0;
                            } else if (difficulty2 == 3) {
                                cursorPos = 33;
                                difficulty2 = 0;
                            } else if (difficulty2 == 4) {
                                cursorPos = 30;
                                difficulty2 = 0;
                            } else if (difficulty2 == 5) {
                                cycle.getInstance().exitGame();
                            }
                            loadStep = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[3]) {
                            lastDirection2 = 1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2++;
                            if (5 < difficulty2) {
                                difficulty2 = 0;
                            }
                            hidden = true;
                        } else if (keyPressed[1]) {
                            lastDirection2 = 0;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2--;
                            if (difficulty2 < 0) {
                                difficulty2 = 5;
                            }
                            hidden = true;
                        }
                    } else if (cursorPos == 31) {
                        if (keyPressed[6] || keyPressed[4] || keyPressed[0] || keyPressed[2]) {
                            if (optionIndex == 0) {
                                if (keyPressed[0]) {
                                    lastDirection2 = 0;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    hidden = true;
                                } else {
                                    lastDirection2 = 1;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    hidden = true;
                                }
                                toggleSound();
                            } else if (optionIndex == 1) {
                                if (keyPressed[0]) {
                                    lastDirection2 = 0;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    hidden = true;
                                    languageIndex--;
                                    // Moving left from the first language wraps to the last, and
                                    // right from the last wraps to the first.
                                    if (languageIndex < 1) {
                                        languageIndex = langNames.length;
                                    }
                                    loadTexts(languageIndex - 1);
                                    loadFontForLanguage(languageIndex - 1);
                                } else {
                                    lastDirection2 = 1;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    hidden = true;
                                    languageIndex++;
                                    if (langNames.length < languageIndex) {
                                        languageIndex = 1;
                                    }
                                    loadTexts(languageIndex - 1);
                                    loadFontForLanguage(languageIndex - 1);
                                }
                                // The soft keys are set again from menuLabels after loadTexts has
                                // run.
                                setSoftKeyLabel(0, menuLabels[8]);
                                setSoftKeyLabel(1, menuLabels[1]);
                            }
                        } else if (keyPressed[3]) {
                            lastDirection2 = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            optionIndex++;
                            if (1 < optionIndex) {
                                optionIndex = 0;
                            }
                            hidden = true;
                        } else if (keyPressed[1]) {
                            lastDirection2 = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = 1;
                            }
                            hidden = true;
                        } else if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            cursorPos = 6;
                            // Leaving the settings asks the main menu loader to save.
                            isRunning = true;
                            hidden = true;
                        }
                    } else if (cursorPos == 2) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                boolean nn = false;
                                if (大图 == null) {
                                    大图 = new Image[10];
                                    nn = true;
                                }
                                long lastTime = curTime;
                                paintLoading(graphics, 20);
                                copyImageBankRange("/team_select.bin", 大图, 0, 10, 0, nn);
                                paintLoading(graphics, 50);
                                animFrame = 0;
                                copyImageBank("/cycle.bin", cycleImages, 0, 7, 0);
                                paintLoading(graphics, 100);
                                curTime = System.currentTimeMillis();
                                if (curTime - lastTime < 2000) {
                                    Thread.sleep(2000 - (curTime - lastTime));
                                }
                                loadStep = 0;
                                introCounter = 0;
                                cursorPos = 3;
                                hidden = true;
                                setSoftKeyLabel(0, menuLabels[3]);
                                setSoftKeyLabel(1, menuLabels[1]);
                                stats = new int[4];
                                pendingStats = null;
                            }
                        }
                    } else if (cursorPos == 3) {
                        if (isPlaying) {
                            // animFrame cycles 0 to 2, one step per tick.
                            animFrame = (animFrame + 1) % 3;
                            hidden = true;
                        }

                        // Redraws are forced for 5 ticks after each change of selection, then
                        // introCounter stops at 5.
                        if (isPlaying && introCounter != 5) {
                            hidden = true;
                            introCounter++;
                        }

                        // Confirming starts a new run at stage 0 and stores the character in
                        // chosenTeam, which the continue path in state 38 reuses.
                        if (keyPressed[6] || keyPressed[4]) {
                            resetStats(true);
                            loadStep = 0;
                            fadeAlpha = 1;
                            cursorPos = 2;
                            stage = 0;
                            characterIds[0] = difficulty2;
                            if (fadeAlpha == 1) {
                                chosenTeam = characterIds[0];
                            }
                            difficulty2 = 0;
                            cursorPos = 4;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[2]) {
                            lastDirection2 = 1;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2++;
                            if (6 < difficulty2) {
                                difficulty2 = 0;
                            }
                            hidden = true;
                            introCounter = 0;
                            // pendingStats is copied into stats at most once and then set to null.
                            if (pendingStats != null) {
                                System.arraycopy(pendingStats, 0, stats, 0, pendingStats.length);
                                pendingStats = null;
                            }
                        } else if (keyPressed[0]) {
                            lastDirection2 = 0;
                            oldTime = 0;
                            cursorBlink = 1;
                            difficulty2--;
                            if (difficulty2 < 0) {
                                difficulty2 = 6;
                            }
                            hidden = true;
                            introCounter = 0;
                            if (pendingStats != null) {
                                System.arraycopy(pendingStats, 0, stats, 0, pendingStats.length);
                                pendingStats = null;
                            }
                        } else if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            // fadeAlpha 1 means team select was entered from the main menu, so
                            // back returns there with the cursor on item 1; otherwise it goes back
                            // to the continue menu.
                            if (fadeAlpha == 1) {
                                cursorPos = 6;
                                difficulty2 = 1;
                            } else {
                                cursorPos = 37;
                                difficulty2 = 0;
                            }
                            hidden = true;
                        }
                    } else if (cursorPos == 4) {
                        try {
                            if (isPlaying) {
                                loadStep++;
                                onKeyState(0, 0);
                                if (loadStep <= 3) {
                                    drawProgress(graphics);
                                } else if (loadStep <= 9) {
                                    drawProgress(graphics);
                                } else {
                                    gcBeforeScreen();
                                    gcAfterScreen();
                                    long lastTime = curTime;
                                    paintLoading(graphics, 5);
                                    stageImages[0] = getBankImage("/stage_select.bin", 0);
                                    if (fadeAlpha != 0) {
                                        // The stage picture comes from entry 1 + stage, so stages
                                        // 0 to 20 use entries 1 to 21. Entry 22 is loaded
                                        // separately below.
                                        stageImages[1] = getBankImage("/stage_select.bin", 1 + stage);
                                    }
                                    stageImages[2] = getBankImage("/stage_select.bin", 22);
                                    if (bgObjects == null) {
                                        bgObjects = new Image[1];
                                    }
                                    bgObjects[0] = getBankImage("/bg_obj.bin", 14);
                                    paintLoading(graphics, 100);
                                    curTime = System.currentTimeMillis();
                                    if (curTime - lastTime < 2000) {
                                        Thread.sleep(2000 - (curTime - lastTime));
                                    }
                                    // A quick game gives the right soft key a different label.
                                    if (fadeAlpha == 1 || fadeAlpha == 2) {
                                        setSoftKeyLabel(0, menuLabels[0]);
                                        setSoftKeyLabel(1, menuLabels[1]);
                                    } else {
                                        setSoftKeyLabel(0, menuLabels[0]);
                                        setSoftKeyLabel(1, menuLabels[4]);
                                    }
                                    loadStep = 0;
                                    cursorPos = 5;
                                    hidden = true;
                                }
                            }
                        } catch (Exception e) { }
                    } else if (cursorPos == 5) {
                        if (isPlaying) {
                            // blinkCounter cycles 0 to 4, so big flips every 5 ticks, about 350
                            // ms.
                            blinkCounter = (blinkCounter + 1) % 5;
                            if (blinkCounter % 5 == 0) {
                                big = !big;
                            }
                            hidden = true;
                        }
                        if (keyPressed[6] || keyPressed[4]) {
                            difficulty2 = 0;
                            cursorPos = 8;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[5]) {
                            // Back returns to where this mode came from: team select with the
                            // cursor on the current character, the continue menu with its second
                            // item selected, or the main menu.
                            if (fadeAlpha == 1) {
                                difficulty2 = characterIds[0];
                                cursorPos = 2;
                            } else if (fadeAlpha == 2) {
                                difficulty2 = 1;
                                cursorPos = 37;
                            } else {
                                cursorPos = 6;
                            }
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            hidden = true;
                        }
                    } else if (cursorPos == 15) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep > 9) {
                                paintLoading(graphics, 0);
                                for (int i2 = 0; i2 < 7; ++i2) {
                                    insertRanked(i2, distanceScores, bonusCounts, true);
                                    insertRanked(i2, speedScores, bonusTimes, false);
                                    insertRanked(i2, bestScores, bonusValues, false);
                                }
                                paintLoading(graphics, 25);
                                // Each of the three tables gets the index of its best entry among
                                // the first 7, or -1.
                                for (int i2 = 0; i2 < 3; ++i2) {
                                    assistLanes[i2] = -1;
                                    int n = 0;
                                    int[] arr = null;
                                    if (i2 == 0) {
                                        arr = distanceScores;
                                    } else if (i2 == 1) {
                                        arr = speedScores;
                                    } else {
                                        arr = bestScores;
                                    }
                                    for (int j = 1; j < 7; ++j) {
                                        // For table 0, both sides are negated, so the lowest value
                                        // wins; tables 1 and 2 keep the highest. For example, with
                                        // 30 and 10, table 0 picks the 10.
                                        if (arr[n] * (i2 == 0 ? -1 : 1) < arr[j] * (i2 == 0 ? -1 : 1)) {
                                            n = j;
                                        }
                                    }
                                    for (int k = 0; k < i2; ++k) {
                                        if (assistLanes[k] == assistLanes[i2]) {
                                            n = -1;
                                        }
                                    }
                                    // A best value of 0 or less leaves the entry at -1.
                                    if (n != -1 && arr[n] > 0) {
                                        assistLanes[i2] = n;
                                    }
                                }
                                // levels[0] counts the entries with a lower distance than entry 0.
                                // With 30 against 10, 50 and 40, one entry is lower, so levels[0]
                                // is 1.
                                levels[0] = 0;
                                for (int i2 = 1; i2 < 7; ++i2) {
                                    if (distanceScores[0] > distanceScores[i2]) {
                                        levels[0]++;
                                    }
                                }
                                paintLoading(graphics, 40);
                                boolean nn = false;
                                if (大图 == null) {
                                    大图 = new Image[10];
                                    nn = true;
                                }
                                paintLoading(graphics, 60);
                                copyImageBankRange("/team_select.bin", 大图, 0, 10, 0, nn);
                                paintLoading(graphics, 100);
                                playMusicTrack(14, 0);
                                loadStep = 0;
                                rankAnimCounter = 0;
                                cursorPos = 16;
                                hidden = true;
                                setSoftKeyLabel(0, menuLabels[4]);
                                setSoftKeyLabel(1, menuLabels[14]);
                            } else {
                                drawProgress(graphics);
                            }
                        }
                    } else if (cursorPos == 16) {
                        if (keyPressed[6] || keyPressed[4]) {
                            isGameOver = true;
                            difficulty2 = 0;
                            loadStep = 0;
                            hidden = true;
                            cursorPos = 6;
                            System.gc();
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[5]) {
                            isGameOver = true;
                            difficulty2 = 0;
                            loadStep = 0;
                            dirY = 0;
                            hidden = true;
                            isMuted = false;
                            cursorPos = 60;
                            System.gc();
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        }
                    } else if (cursorPos == 17) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gcBeforeScreen();
                                gcAfterScreen();
                                lanePosX[0][0] = -21;
                                playMusicTrack(15, 0);
                                loadStep = 0;
                                cursorPos = 18;
                                hidden = true;
                                setSoftKeyLabel(1, menuLabels[4]);
                            }
                        }
                    } else if (cursorPos == 18) {
                        if (isPlaying) {
                            hidden = true;
                            lanePosX[0][0] += 3;
                            // The figure crosses at 3 px per tick and restarts at -21 once it is
                            // 90 px past the screen width.
                            if (lanePosX[0][0] > 屏幕W + 90) {
                                lanePosX[0][0] = -21;
                            }
                            // x runs -21, -18, -15, and so on, so x % 6 is 0 on every second tick
                            // and the frames advance at half the tick rate.
                            if (lanePosX[0][0] % 6 == 0) {
                                int j2 = 0;
                                do {
                                    lanePosY[0][j2]++;
                                    lanePosY[0][j2] %= 3;
                                } while (++j2 != 3);
                            }
                        }
                        if (keyPressed[6] || keyPressed[5]) {
                            difficulty2 = 0;
                            loadStep = 0;
                            hidden = true;
                            cursorPos = 6;
                            System.gc();
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        }
                    } else if (cursorPos == 19) {
                        if (isPlaying) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gcBeforeScreen();
                                gcAfterScreen();
                                difficulty2 = 0;
                                loadStep = 0;
                                cursorPos = 20;
                                hidden = true;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, menuLabels[1]);
                            }
                        }
                    } else if (cursorPos != 20) {
                        if (cursorPos == 12) {
                            cursorPos = 13;
                            hidden = true;
                            // Soft keys are set here only while rollCount is 0.
                            if (rollCount == 0) {
                                setSoftKeyLabel(0, menuLabels[3]);
                                setSoftKeyLabel(1, null);
                            }
                        } else if (cursorPos == 13) {
                            // Item 0 returns to state 9 with sound on, item 1 toggles sound, and
                            // item 2 quits to the main menu loader.
                            if (keyPressed[4] || keyPressed[6]) {
                                hidden = true;
                                if (optionIndex == 0) {
                                    setSoftKeyLabel(0, menuLabels[7]);
                                    setSoftKeyLabel(1, null);
                                    // The current sound is replayed only while soundDisabled is 0.
                                    if (soundDisabled == 0) {
                                        player.replayCurrent();
                                    }
                                    soundOn = true;
                                    cursorPos = 9;
                                } else if (optionIndex == 1) {
                                    toggleSound();
                                } else if (optionIndex == 2) {
                                    setSoftKeyLabel(0, null);
                                    setSoftKeyLabel(1, null);
                                    loadStep = 0;
                                    hidden = true;
                                    cursorPos = 6;
                                }
                            } else if (keyPressed[1]) {
                                hidden = true;
                                optionIndex--;
                                if (optionIndex < 0) {
                                    optionIndex = 2;
                                }
                                if (optionIndex == 1) {
                                    setSoftKeyLabel(0, menuLabels[8]);
                                } else {
                                    setSoftKeyLabel(0, menuLabels[3]);
                                }
                            } else if (keyPressed[3]) {
                                hidden = true;
                                optionIndex++;
                                if (optionIndex > 2) {
                                    optionIndex = 0;
                                }
                                if (optionIndex == 1) {
                                    setSoftKeyLabel(0, menuLabels[8]);
                                } else {
                                    setSoftKeyLabel(0, menuLabels[3]);
                                }
                            } else if (keyPressed[0] || keyPressed[2]) {
                                hidden = true;
                                toggleSound();
                            }
                        } else if (cursorPos == 10) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            if (fadeAlpha != 0) {
                                // Progress is saved only in modes 1 and 2; a quick game leaves
                                // bestStage alone and returns to the main menu.
                                bestStage = ++stage;
                                saveSaveData();
                                // Stages run 0 to 20; clearing stage 20 makes stage 21 and leads
                                // to the final results instead of the next stage select.
                                if (stage == 21) {
                                    cursorPos = 15;
                                } else {
                                    cursorPos = 4;
                                }
                            } else {
                                loadStep = 0;
                                cursorPos = 6;
                                hidden = true;
                            }
                        } else if (cursorPos == 8) {
                            if (isPlaying) {
                                // update() runs once per 70 ms tick, which sets the pace of the
                                // game.
                                update();
                            }
                        } else if (cursorPos == 9) {
                            // drawMenu runs on every pass, not only on ticks.
                            drawMenu();
                        }
                    }
                }

                // Setting hidden asks for a repaint of the current screen at the end of the pass.
                // endCount counts repaints from 0 to 19.
                if (hidden) {
                    if (++endCount >= 20) {
                        endCount = 0;
                    }
                    hidden = false;

                    // Loading states are not listed here because they paint their own progress
                    // while loading.
                    if (cursorPos == 1) {
                        drawFade(graphics);
                    } else if (cursorPos == 3) {
                        paintTeamSelect(graphics);
                    } else if (cursorPos == 5) {
                        paintStageSelect(graphics);
                    } else if (cursorPos == 7) {
                        drawMainMenu(graphics);
                    } else if (cursorPos == 13) {
                        drawHelpMenu(graphics);
                    } else if (cursorPos == 16) {
                        paintResults(graphics);
                    } else if (cursorPos == 18) {
                        paintCards(graphics);
                    } else if (cursorPos == 20) {
                        paintOptions(graphics);
                    } else if (cursorPos == 42) {
                        drawBlank(graphics);
                    } else if (cursorPos == 31) {
                        drawSettingsMenu(graphics);
                    } else if (cursorPos == 34) {
                        paintOptions(graphics);
                    } else if (cursorPos == 38) {
                        paintTwoItems(graphics);
                    } else if (cursorPos == 61) {
                        drawPanelMenu(graphics);
                    } else if (cursorPos == 63) {
                        drawPanelMenuAlt(graphics);
                    } else if (cursorPos == 65) {
                        drawPanelMenuAlt2(graphics);
                    }
                }
            }
        } catch (Exception e) { }
    }

}
