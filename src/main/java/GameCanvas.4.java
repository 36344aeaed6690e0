import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen. State sits in static arrays indexed [racer][column]: racer 0 is driven by keys and
 * laneIndexMap orders each racer's three columns, slot 0 leading. Positions use 40 units per
 * keyBindings entry.
 */
public class GameCanvas extends FullCanvas {
    final int canvasWidth;
    final int canvasHeight;
    public static int scrollOffset;
    public static int fadeLevel = 0;
    public static Image[] bannerImages = null;
    public static Random random = null;
    public static Graphics graphics;
    public static boolean[] keyPressed = new boolean[20];
    public static int[][] positions = new int[7][3];
    public static int[][] heights = new int[7][3];
    public static int[][] offsets = new int[7][3];
    public static int[][] moveStates = new int[7][3];
    public static int[][] terrainTypes = new int[7][3];
    public static int[][] extraOffsets = new int[7][3];
    public static int[][] health = new int[7][3];
    public static int[][] maxHealth = new int[7][3];
    public static int[][] cardY = new int[7][3];
    public static int[][] hitCounters = new int[7][3];
    public static int[][] laneIndexMap = new int[7][3];
    public static int[] characterIds = new int[7];
    public static int[] cooldowns = new int[7];
    public static int[] effectTypes = new int[7];
    public static int[] effectCounts = new int[7];
    public static int[] itemTypes = new int[7];
    public static int cursorPos;
    public static boolean isMuted = false;
    public static boolean isPlaying = false;
    public static int difficulty;
    public static int blinkPhase = 0;
    public static int cameraX;
    public static int[][] lanePosition = new int[7][3];
    public static int[] laneDelay = new int[7];
    public static int[] levels = new int[7];
    public static int baseDistance;
    public static int dashState = 0;
    public static int comboBonus = 0;
    public static int mapIndex;
    public static int endCount = 0;
    public static int[] keyCodesFire = {1, 2, 8, 16, 17};
    public static int[] keyCodesMove = {9, 10, 11, 13, 14, 15};
    public static int[] keyBindings;
    public static int[] keyDefaults;
    public static int finishLane;
    public static int endIndex;
    public static int phase;
    public static int dashDirection;
    public static int distanceKm;
    public static int cursorOffset;
    public static int[] rewards = new int[3];
    /**
     * Four values per item kind, indexed kind * 4; 36 entries cover kinds 0-8.
     */
    public static int[] directionOffsets = {
        0, -10, 20, 10, 2, -12, 30, 12, 2, -17, 22, 14, 0, -10, 20, 10, 3, -7, 10, 7, 3, -7, 10, 7, 0, -6, 16, 6, 3, -4, 9, 4, 2, -7, 12, 7
    };
    public static int[][] itemSlots;
    public static int animFrame = 0;
    public static int animTimer = 0;
    public static int animPhase = 0;
    public static int[] clockValues = new int[7];
    public static int[][] frameTables = new int[7][];
    /**
     * Empty by default, so no splits are taken and no checkpoint points are given.
     */
    public static int[] checkpoints = new int[0];
    public static int[] bestScores = new int[10];
    public static int[] speedScores = new int[10];
    public static int[] distanceScores = new int[10];
    public static int assistLevel;
    public static int bonusAccum;
    public static int bonusState;
    public static int bonusTimer;
    public static int screenWidth2;
    public static int energyLevel = 0;
    public static byte[] paletteData;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static boolean finished;
    public static int boostActive;
    public static int blinkPhase2;
    public static int effectTimer;
    public boolean codeEntered;
    public static boolean animating = false;
    public static int effectIndex = 0;
    public static int[] effects;
    public static int[] effectDurations;
    public static int cursorDirY;
    public static String[] menuLabels = null;

    /**
     * Per-frame step. Key handling runs every frame; the race logic runs only while isPlaying with
     * cursorPos 9. Any exception ends the frame silently and skips the endCount tick.
     */
    public final void update() {
        try {
            // One-shot jump: puts the player's lead column screenWidth2 before endIndex*40 and
            // snaps the camera there.
            if (this.codeEntered) {
                positions[0][laneIndexMap[0][0]] = endIndex * 40 - screenWidth2;
                cameraX = positions[0][laneIndexMap[0][0]] - 64;
                this.codeEntered = false;
            }
            // Once a result is showing, keys 4/6 or 5 move cursorPos off 9, so the race block
            // below is skipped in that same frame.
            if (this.keyPressed[4] && effectTimer == 0) {
                this.resetGame();
            } else if (effectTimer != 0 && (this.keyPressed[6] || this.keyPressed[4])) {
                cursorPos = 10;
            } else if (effectTimer != 0 && this.keyPressed[5] && !animating) {
                this.setSoftKeyLabel(0, null);
                this.setSoftKeyLabel(1, null);
                cursorDirY = 0;
                isMuted = true;
                cursorPos = 60;
            }
            if (isPlaying) {
                switch (cursorPos) {
                    case 9:
                        if (dashState == 0 && finishLane * 40 <= positions[0][laneIndexMap[0][0]] && endIndex * 40 >= positions[0][laneIndexMap[0][0]] && effectTimer == 0) {
                            // The trail shifts back one slot per frame, so the trailing columns
                            // repeat the leader's height and move state one and two frames late.
                            // Slot 2 must be copied from slot 1 before slot 1 is overwritten, or
                            // all three end up equal.
                            heights[0][laneIndexMap[0][2]] = heights[0][laneIndexMap[0][1]];
                            heights[0][laneIndexMap[0][1]] = heights[0][laneIndexMap[0][0]];
                            moveStates[0][laneIndexMap[0][2]] = moveStates[0][laneIndexMap[0][1]];
                            moveStates[0][laneIndexMap[0][1]] = moveStates[0][laneIndexMap[0][0]];
                            moveStates[0][laneIndexMap[0][0]] = 0;
                            // Slot 2 regains 1% of its maximum each frame, capped. A maximum under
                            // 100 gains nothing through the integer division.
                            health[0][laneIndexMap[0][2]] += maxHealth[0][laneIndexMap[0][2]] / 100;
                            if (health[0][laneIndexMap[0][2]] > maxHealth[0][laneIndexMap[0][2]]) {
                                health[0][laneIndexMap[0][2]] = maxHealth[0][laneIndexMap[0][2]];
                            }

                            // The key-9 burst needs 70 health and spends exactly 70.
                            if (this.keyPressed[9]) {
                                if (health[0][laneIndexMap[0][0]] >= 70) {
                                    int base = 10;
                                    // Each character owns 36 bytes of paletteData, 18 per value of
                                    // phase % 2. Bytes 0-5 are picked by which sixth of the track
                                    // the position is past, 6/7 by keyBindings type 1/2, 8 +
                                    // assistLevel and 11 + levels after that. With 30 entries
                                    // (length 1200), position 900 is past 800 but not 1000, so
                                    // byte 4 is used.
                                    int trackLength = keyBindings.length * 40;
                                    if (trackLength * 5 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 0 + 5];
                                    } else if (trackLength * 4 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 0 + 4];
                                    } else if (trackLength * 3 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 0 + 3];
                                    } else if (trackLength * 2 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 0 + 2];
                                    } else if (trackLength * 1 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 0 + 1];
                                    } else {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 0];
                                    }

                                    if (keyBindings[positions[0][laneIndexMap[0][0]] / 40] == 1) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 6];
                                    } else if (keyBindings[positions[0][laneIndexMap[0][0]] / 40] == 2) {
                                        base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 7];
                                    }

                                    // assistLevel above 2 reaches the bytes read through levels,
                                    // and levels above 6 reaches the next row.
                                    base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 8 + assistLevel];
                                    base += paletteData[characterIds[0] * 18 * 2 + 18 * (phase % 2) + 11 + levels[0]];
                                    laneDelay[0] += base * 10;
                                    // Runs for slots 0..difficulty-1, so difficulty must be 1 to
                                    // 3; the do-while always runs once.
                                    int i = 0;
                                    do {
                                        // Cards cycle faster the closer laneDelay is to the cap:
                                        // at half the cap the counter resets every frame, so cardY
                                        // advances every frame; at a quarter, every 2nd frame;
                                        // from 100, every 3rd. Below that the counter is pinned at
                                        // 1, so cardY stays put.
                                        if (laneDelay[0] >= lanePosition[0][laneIndexMap[0][0]] / 2) {
                                            hitCounters[0][laneIndexMap[0][i]] = hitCounters[0][laneIndexMap[0][i]] + 1;
                                            if (hitCounters[0][laneIndexMap[0][i]] >= 1) {
                                                hitCounters[0][laneIndexMap[0][i]] = 0;
                                            }
                                        } else if (laneDelay[0] >= lanePosition[0][laneIndexMap[0][0]] / 4) {
                                            hitCounters[0][laneIndexMap[0][i]] = hitCounters[0][laneIndexMap[0][i]] + 1;
                                            if (hitCounters[0][laneIndexMap[0][i]] >= 2) {
                                                hitCounters[0][laneIndexMap[0][i]] = 0;
                                            }
                                        } else if (laneDelay[0] >= 100) {
                                            hitCounters[0][laneIndexMap[0][i]] = hitCounters[0][laneIndexMap[0][i]] + 1;
                                            if (hitCounters[0][laneIndexMap[0][i]] >= 3) {
                                                hitCounters[0][laneIndexMap[0][i]] = 0;
                                            }
                                        } else {
                                            hitCounters[0][laneIndexMap[0][i]] = 1;
                                        }

                                        if (hitCounters[0][laneIndexMap[0][i]] == 0) {
                                            cardY[0][laneIndexMap[0][i]]++;
                                            cardY[0][laneIndexMap[0][i]] %= 3;
                                        }
                                        ++i;
                                    } while (i != difficulty);

                                    health[0][laneIndexMap[0][0]] -= 70;
                                    if (health[0][laneIndexMap[0][0]] < 0) {
                                        health[0][laneIndexMap[0][0]] = 0;
                                    }
                                }
                            } else if (this.keyPressed[7]) {
                                // The braking is floored at baseDistance once past finishLane*40.
                                laneDelay[0] -= 200;
                            } else if (phase % 2 == 0) {
                                int i = 0;
                                do {
                                    if (laneDelay[0] >= lanePosition[0][laneIndexMap[0][0]] / 4) {
                                        hitCounters[0][laneIndexMap[0][i]] = hitCounters[0][laneIndexMap[0][i]] + 1;
                                        if (hitCounters[0][laneIndexMap[0][i]] >= 2) {
                                            hitCounters[0][laneIndexMap[0][i]] = 0;
                                        }

                                        if (hitCounters[0][laneIndexMap[0][i]] == 0) {
                                            cardY[0][laneIndexMap[0][i]]++;
                                            cardY[0][laneIndexMap[0][i]] %= 3;
                                        }
                                    } else if (laneDelay[0] != 0) {
                                        hitCounters[0][laneIndexMap[0][i]] = hitCounters[0][laneIndexMap[0][i]] + 1;
                                        if (hitCounters[0][laneIndexMap[0][i]] >= 3) {
                                            hitCounters[0][laneIndexMap[0][i]] = 0;
                                        }

                                        if (hitCounters[0][laneIndexMap[0][i]] == 0) {
                                            cardY[0][laneIndexMap[0][i]]++;
                                            cardY[0][laneIndexMap[0][i]] %= 3;
                                        }
                                    }
                                    ++i;
                                } while (i != difficulty);
                            } else {
                                health[0][laneIndexMap[0][0]] += maxHealth[0][laneIndexMap[0][0]] / 100;
                                if (health[0][laneIndexMap[0][0]] > maxHealth[0][laneIndexMap[0][0]]) {
                                    health[0][laneIndexMap[0][0]] = maxHealth[0][laneIndexMap[0][0]];
                                }
                            }

                            if (this.keyPressed[13] && phase % 2 == 0) {
                                dashState = 1;
                                comboBonus = 0;
                                dashDirection = 1;
                                // The dash direction comes from the height at the moment of the
                                // key press: below 75 gives -1.
                                if (heights[0][laneIndexMap[0][0]] < 75) {
                                    dashDirection = -1;
                                }
                            }

                            if (this.keyPressed[8]) {
                                // The step is byte 2 of a 4-byte record per character and column,
                                // starting at byte 288 (12 bytes per character), divided by 20
                                // plus 1. Java bytes are signed, so 0-19 gives 1 and 40 gives 3.
                                int step = paletteData[288 + characterIds[0] * 3 * 4 + laneIndexMap[0][0] * 4 + 2] / 20 + 1;
                                moveStates[0][laneIndexMap[0][0]] = 1;
                                heights[0][laneIndexMap[0][0]] -= step;
                                // Heights are held between 46 and 106 everywhere they change.
                                if (heights[0][laneIndexMap[0][0]] < 46) {
                                    heights[0][laneIndexMap[0][0]] = 46;
                                }
                            } else if (this.keyPressed[10]) {
                                int step = paletteData[288 + characterIds[0] * 3 * 4 + laneIndexMap[0][0] * 4 + 2] / 20 + 1;
                                moveStates[0][laneIndexMap[0][0]] = 2;
                                heights[0][laneIndexMap[0][0]] += step;
                                if (heights[0][laneIndexMap[0][0]] > 106) {
                                    heights[0][laneIndexMap[0][0]] = 106;
                                }
                            }
                        } else if (dashState == 1) {
                            // comboBonus counts dash frames. Frames 3-5 move the leader 3 in
                            // height per frame, 6-9 pull it back while slots 1 and 2 advance and
                            // take damage, frame 10 rotates the columns, 10-18 move the new front
                            // pair ahead, 19-21 let the followers close a third of the height gap
                            // per frame, and 22 ends the dash.
                            ++comboBonus;
                            int tmp;
                            int delta;
                            if (comboBonus >= 22) {
                                comboBonus = 0;
                                dashState = 0;
                            } else if (comboBonus >= 19) {
                                delta = (heights[0][laneIndexMap[0][0]] - heights[0][laneIndexMap[0][1]]) / 3;
                                moveStates[0][laneIndexMap[0][1]] = 0;
                                if (delta < 0) {
                                    moveStates[0][laneIndexMap[0][1]] = 1;
                                } else if (delta > 0) {
                                    moveStates[0][laneIndexMap[0][1]] = 2;
                                }

                                heights[0][laneIndexMap[0][1]] += delta;
                                delta = (heights[0][laneIndexMap[0][1]] - heights[0][laneIndexMap[0][2]]) / 3;
                                moveStates[0][laneIndexMap[0][2]] = 0;
                                if (delta < 0) {
                                    moveStates[0][laneIndexMap[0][2]] = 1;
                                } else if (delta > 0) {
                                    moveStates[0][laneIndexMap[0][2]] = 2;
                                }

                                heights[0][laneIndexMap[0][2]] += delta;
                            } else if (comboBonus >= 10) {
                                if (comboBonus == 10) {
                                    // Rotation happens exactly once, on frame 10. The old slot 1
                                    // becomes the leader and the old leader moves to the back, so
                                    // everything that reads slot 0 switches column from here on.
                                    tmp = laneIndexMap[0][0];
                                    laneIndexMap[0][0] = laneIndexMap[0][1];
                                    laneIndexMap[0][1] = laneIndexMap[0][2];
                                    laneIndexMap[0][2] = tmp;
                                }

                                positions[0][laneIndexMap[0][0]] += 2;
                                positions[0][laneIndexMap[0][1]] += 2;
                                positions[0][laneIndexMap[0][2]] -= 4;
                                cardY[0][laneIndexMap[0][0]]++;
                                cardY[0][laneIndexMap[0][0]] %= 3;
                                cardY[0][laneIndexMap[0][1]]++;
                                cardY[0][laneIndexMap[0][1]] %= 3;
                                health[0][laneIndexMap[0][0]] -= 20;
                                if (health[0][laneIndexMap[0][0]] < 0) {
                                    health[0][laneIndexMap[0][0]] = 0;
                                }

                                health[0][laneIndexMap[0][1]] -= 20;
                                if (health[0][laneIndexMap[0][1]] < 0) {
                                    health[0][laneIndexMap[0][1]] = 0;
                                }

                                laneDelay[0] += 100;
                            } else if (comboBonus >= 6) {
                                positions[0][laneIndexMap[0][0]] -= 4;
                                positions[0][laneIndexMap[0][1]] += 2;
                                positions[0][laneIndexMap[0][2]] += 2;
                                cardY[0][laneIndexMap[0][1]]++;
                                cardY[0][laneIndexMap[0][1]] %= 3;
                                cardY[0][laneIndexMap[0][2]]++;
                                cardY[0][laneIndexMap[0][2]] %= 3;
                                health[0][laneIndexMap[0][1]] -= 20;
                                if (health[0][laneIndexMap[0][1]] < 0) {
                                    health[0][laneIndexMap[0][1]] = 0;
                                }

                                health[0][laneIndexMap[0][2]] -= 20;
                                if (health[0][laneIndexMap[0][2]] < 0) {
                                    health[0][laneIndexMap[0][2]] = 0;
                                }

                                laneDelay[0] += 100;
                            } else if (comboBonus >= 3) {
                                moveStates[0][laneIndexMap[0][2]] = 0;
                                moveStates[0][laneIndexMap[0][1]] = 0;
                                heights[0][laneIndexMap[0][0]] -= 3 * dashDirection;
                                moveStates[0][laneIndexMap[0][0]] = 2;
                                if (dashDirection == 1) {
                                    moveStates[0][laneIndexMap[0][0]] = 1;
                                }
                            }
                        }

                        // While boosting, the player's cap rises by 10 every frame and is never
                        // reduced here, so a full 50-frame boost adds 500 for good.
                        if (boostActive != 0) {
                            if (--blinkPhase2 == 0) {
                                boostActive = 0;
                            }

                            lanePosition[0][laneIndexMap[0][0]] += 10;
                        }
                        // Clamping to the last unit keeps position / 40 inside keyBindings.
                        if (positions[0][laneIndexMap[0][0]] >= keyBindings.length * 40) {
                            positions[0][laneIndexMap[0][0]] = keyBindings.length * 40 - 1;
                        }
                        if (finishLane * 40 <= positions[0][laneIndexMap[0][0]]) {
                            if (keyBindings[positions[0][laneIndexMap[0][0]] / 40] == 1) {
                                // Type 1 ground costs 3% and type 2 adds 100, then the 1% drag
                                // applies. 5000 on type 1 gives 4850, then 4801.
                                laneDelay[0] = laneDelay[0] * 97 / 100;
                            } else if (keyBindings[positions[0][laneIndexMap[0][0]] / 40] == 2) {
                                laneDelay[0] += 100;
                            }
                            // 每帧自然减速1%
                            laneDelay[0] = laneDelay[0] * 99 / 100;

                            // An over-cap value drops to 95% of the cap rather than to the cap
                            // itself. The floor applies only inside this check, so before
                            // finishLane*40 laneDelay is not limited.
                            if (laneDelay[0] > lanePosition[0][laneIndexMap[0][0]]) {
                                laneDelay[0] = lanePosition[0][laneIndexMap[0][0]] * 95 / 100;
                            } else if (laneDelay[0] < baseDistance) {
                                laneDelay[0] = baseDistance;
                            }
                        }

                        // Opponents are racers 1..fadeTarget-1; the do-while needs fadeTarget of
                        // at least 2.
                        int opponent = 1;
                        do {
                            moveStates[opponent][laneIndexMap[opponent][2]] = moveStates[opponent][laneIndexMap[opponent][1]];
                            moveStates[opponent][laneIndexMap[opponent][1]] = moveStates[opponent][laneIndexMap[opponent][0]];
                            moveStates[opponent][laneIndexMap[opponent][0]] = 0;
                            heights[opponent][2] = heights[opponent][1];
                            heights[opponent][1] = heights[opponent][0];
                            if (finishLane * 40 <= positions[opponent][laneIndexMap[opponent][0]] && endIndex * 40 >= positions[opponent][laneIndexMap[opponent][0]]) {
                                // effectIndex is shared by all opponents, so new picks rotate
                                // 1,2,3,4,0 across them. A pick lasts 40 frames, or 20/step for
                                // the climb and descend effects (step 3 gives 6 frames).
                                if (effectDurations[opponent] == 0) {
                                    ++effectIndex;
                                    effectIndex %= 5;
                                    effects[opponent] = effectIndex;
                                    effectDurations[opponent] = 40;
                                    if (effects[opponent] == 2 || effects[opponent] == 3) {
                                        effectDurations[opponent] = 20 / (paletteData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1);
                                    }
                                } else {
                                    --effectDurations[opponent];
                                }

                                // Effect 1 tracks the player's height with a 6-unit band above it;
                                // 2 and 3 sweep to the 46 or 106 limit and flip direction, halving
                                // what is left of the duration. Effects 0 and 4 leave the height
                                // alone.
                                if (effects[opponent] != 0) {
                                    if (effects[opponent] == 1) {
                                        int step;
                                        if (heights[opponent][laneIndexMap[opponent][0]] - 6 > heights[0][laneIndexMap[0][0]]) {
                                            step = paletteData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                            moveStates[opponent][laneIndexMap[opponent][0]] = 1;
                                            heights[opponent][laneIndexMap[opponent][0]] -= step;
                                            if (heights[opponent][laneIndexMap[opponent][0]] < 46) {
                                                heights[opponent][laneIndexMap[opponent][0]] = 46;
                                            }
                                        } else if (heights[opponent][laneIndexMap[opponent][0]] < heights[0][laneIndexMap[0][0]]) {
                                            step = paletteData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                            moveStates[opponent][laneIndexMap[opponent][0]] = 2;
                                            heights[opponent][laneIndexMap[opponent][0]] += step;
                                            if (heights[opponent][laneIndexMap[opponent][0]] > 106) {
                                                heights[opponent][laneIndexMap[opponent][0]] = 106;
                                            }
                                        }
                                    } else if (effects[opponent] == 2) {
                                        int step = paletteData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                        moveStates[opponent][laneIndexMap[opponent][0]] = 1;
                                        heights[opponent][laneIndexMap[opponent][0]] -= step;
                                        if (heights[opponent][laneIndexMap[opponent][0]] < 46) {
                                            heights[opponent][laneIndexMap[opponent][0]] = 46;
                                            effects[opponent] = 3;
                                            effectDurations[opponent] /= 2;
                                        }
                                    } else if (effects[opponent] == 3) {
                                        int step = paletteData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                        moveStates[opponent][laneIndexMap[opponent][0]] = 2;
                                        heights[opponent][laneIndexMap[opponent][0]] += step;
                                        if (heights[opponent][laneIndexMap[opponent][0]] > 106) {
                                            heights[opponent][laneIndexMap[opponent][0]] = 106;
                                            effects[opponent] = 2;
                                            effectDurations[opponent] /= 2;
                                        }
                                    } else if (effects[opponent] == 4) {
                                    }
                                }
                            }

                            // Speed gain from the character's stats table for the current track section
                            int baseGain = 10;
                            int trackLen = keyBindings.length * 40;

                            int laneBonus;
                            if (trackLen * 5 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 0 + 5];
                            } else if (trackLen * 4 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 0 + 4];
                            } else if (trackLen * 3 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 0 + 3];
                            } else if (trackLen * 2 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 0 + 2];
                            } else if (trackLen * 1 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 0 + 1];
                            } else {
                                laneBonus = baseGain + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 0];
                            }
                            if (keyBindings[positions[opponent][0] / 40] == 1) {
                                laneBonus += paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 6];
                            } else if (keyBindings[positions[opponent][0] / 40] == 2) {
                                laneBonus += paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 7];
                            }
                            laneBonus += paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 8 + assistLevel] + paletteData[characterIds[opponent] * 18 * 2 + 18 * (phase % 2) + 11 + levels[opponent]];
                            if (finishLane * 40 <= positions[opponent][0] && endIndex * 40 >= positions[opponent][0]) {
                                laneDelay[opponent] += laneBonus * 10;
                            }
                            lanePosition[opponent][0] = (laneBonus + 35) * 100;
                            lanePosition[opponent][0] = (lanePosition[opponent][0] * 95 + (random.nextInt()  & 0x7f) * lanePosition[opponent][0] * 15 / 12700) / 100;

                            if (positions[opponent][0] >= keyBindings.length * 40) {
                                positions[opponent][0] = keyBindings.length * 40 - 1;
                            }

                            if (finishLane * 40 <= positions[opponent][0]) {
                                if (keyBindings[positions[opponent][0] / 40] == 1) {
                                    laneDelay[opponent] = laneDelay[opponent] * 97 / 100;
                                } else if (keyBindings[positions[opponent][0] / 40] == 2) {
                                    laneDelay[opponent] += 100;
                                }

                                laneDelay[opponent] = laneDelay[opponent] * 99 / 100;
                                if (laneDelay[opponent] > lanePosition[opponent][0]) {
                                    laneDelay[opponent] = lanePosition[opponent][0] * 95 / 100;
                                } else if (laneDelay[opponent] < baseDistance) {
                                    laneDelay[opponent] = baseDistance;
                                }
                            }

                            // Opponent cards turn every frame in odd phases and every second frame
                            // in even ones.
                            int lane = 0;
                            do {
                                if (phase % 2 == 1) {
                                    hitCounters[opponent][lane] = hitCounters[opponent][lane] + 1;
                                    if (hitCounters[opponent][lane] >= 1) {
                                        hitCounters[opponent][lane] = 0;
                                    }
                                } else {
                                    hitCounters[opponent][lane] = hitCounters[opponent][lane] + 1;
                                    if (hitCounters[opponent][lane] >= 2) {
                                        hitCounters[opponent][lane] = 0;
                                    }
                                }

                                if (hitCounters[opponent][lane] == 0) {
                                    cardY[opponent][lane]++;
                                    cardY[opponent][lane] %= 3;
                                }
                                ++lane;
                            } while (lane != difficulty);
                            ++opponent;
                        } while (opponent != fadeTarget);

                        if (1 == difficulty) {
                            if (levels[0] == 0 && bonusState == 0) {
                                bonusTimer = 0;
                                bonusState = 1;
                            }

                            // While the player leads (levels[0] == 0) bonusTimer ramps to 50 and
                            // bonusAccum adds it each frame, 1+2+...+50 = 1275. It then grows by
                            // 51 per frame until the lead is lost, and drains 40 per frame back to
                            // 0 before it can re-arm.
                            if (bonusState == 1) {
                                ++bonusTimer;
                                if (bonusTimer > 50) {
                                    bonusState = 2;
                                } else {
                                    bonusAccum += bonusTimer;
                                }
                            } else if (bonusState == 2) {
                                if (levels[0] == 0) {
                                    bonusAccum += bonusTimer;
                                } else {
                                    bonusState = 3;
                                }
                            } else if (bonusState == 3) {
                                bonusAccum -= 40;
                                if (bonusAccum < 0) {
                                    bonusAccum = 0;
                                    bonusState = 0;
                                }
                            }
                        }

                        int racer = 0;
                        do {
                            int lane = 0;
                            do {
                                // Difficulty 1 only: each opponent gets 400 (800 from map 15 on)
                                // plus bonusAccum once per frame, before it moves, so the boost
                                // can push past the cap until the next clamp.
                                if (racer != 0 && lane == 0 && 1 == difficulty) {
                                    int baseBoost;
                                    if (mapIndex < 15) {
                                        baseBoost = 400;
                                    } else {
                                        baseBoost = 800;
                                    }

                                    laneDelay[racer] += baseBoost + bonusAccum;
                                }

                                if (positions[racer][laneIndexMap[racer][0]] < finishLane * 40) {
                                    positions[racer][laneIndexMap[racer][lane]] += 10;
                                } else {
                                    // laneDelay is in 1/400 of a unit per frame: 6000 moves each
                                    // column 15 units, and before finishLane*40 every column moves
                                    // a flat 10.
                                    positions[racer][laneIndexMap[racer][lane]] += laneDelay[racer] / 400;
                                }

                                if (positions[racer][laneIndexMap[racer][lane]] >= keyBindings.length * 40) {
                                    positions[racer][laneIndexMap[racer][lane]] = keyBindings.length * 40 - 1;
                                }

                                extraOffsets[racer][laneIndexMap[racer][lane]] = 0;
                                // Type 1 subtracts and type 2 adds up to 7 (10 * 39 / 52) across
                                // one 40-unit entry.
                                offsets[racer][laneIndexMap[racer][lane]] = -keyDefaults[positions[racer][laneIndexMap[racer][lane]] / 40] * 7;
                                if (keyBindings[positions[racer][laneIndexMap[racer][lane]] / 40] == 0) {
                                    terrainTypes[racer][laneIndexMap[racer][lane]] = 0;
                                } else if (keyBindings[positions[racer][laneIndexMap[racer][lane]] / 40] == 1) {
                                    terrainTypes[racer][laneIndexMap[racer][lane]] = 1;
                                    offsets[racer][laneIndexMap[racer][lane]] -= 10 * (positions[racer][laneIndexMap[racer][lane]] % 40) / 52;
                                } else if (keyBindings[positions[racer][laneIndexMap[racer][lane]] / 40] == 2) {
                                    terrainTypes[racer][laneIndexMap[racer][lane]] = 2;
                                    offsets[racer][laneIndexMap[racer][lane]] += 10 * (positions[racer][laneIndexMap[racer][lane]] % 40) / 52;
                                    extraOffsets[racer][laneIndexMap[racer][lane]] = 3;
                                }
                                ++lane;
                            } while (lane != difficulty);
                            ++racer;
                        } while (racer != fadeTarget);

                        // blinkPhase flips every 10 frames, energyLevel every frame.
                        ++animFrame;
                        if (animFrame == 10) {
                            animFrame = 0;
                            blinkPhase ^= 1;
                        }

                        energyLevel ^= 1;
                        if (effectTimer == 0) {
                            int runner = 0;

                            while (true) {
                                // The clock runs while the player is past the start and this racer
                                // has not reached endIndex*40. It covers all seven slots
                                // regardless of fadeTarget.
                                if (finishLane * 40 <= positions[0][laneIndexMap[0][0]] && endIndex * 40 >= positions[runner][laneIndexMap[runner][0]]) {
                                    ++clockValues[runner];
                                }

                                for (int checkpointIndex = 0; checkpointIndex < checkpoints.length; ++checkpointIndex) {
                                    // 6000 marks an unrecorded split, so frameTables[runner] must
                                    // be pre-filled with 6000 and hold checkpoints.length entries;
                                    // the first frame at or past the checkpoint stores the clock.
                                    if (positions[runner][laneIndexMap[runner][0]] >= checkpoints[checkpointIndex] * 40 && frameTables[runner][checkpointIndex] == 6000) {
                                        frameTables[runner][checkpointIndex] = clockValues[runner];
                                    }
                                }

                                ++runner;
                                if (runner == 7) {
                                    if (endIndex * 40 < positions[0][laneIndexMap[0][0]]) {
                                        // Estimate the finishing time of racers still behind the line
                                        for (int other = 1; other < clockValues.length; ++other) {
                                            if (endIndex * 40 > positions[other][laneIndexMap[other][0]]) {
                                                // Racers still behind get the remaining gap divided
                                                // by the player's own per-frame step: gap 200 at
                                                // laneDelay 8000 (step 20) adds 10 frames.
                                                int gap = endIndex * 40 - positions[other][laneIndexMap[other][0]];
                                                int speedStep = laneDelay[0] / 400;
                                                clockValues[other] += gap / speedStep;
                                                // Times are held at 5999 so they stay below the 6000
                                                // sentinel and limit.
                                                if (clockValues[other] >= 6000) {
                                                    clockValues[other] = 5999;
                                                }
                                            }
                                        }

                                        effectTimer = 1;
                                        if (fadeAlpha != 0) {
                                            int[] avgValues = null;
                                            int[][] progressValues = null;

                                            // The map decides which table is credited. If mapIndex
                                            // is in both lists the second loop wins, and a map in
                                            // neither scores no checkpoint points.
                                            for (int entry = 0; entry < keyCodesFire.length; ++entry) {
                                                if (mapIndex == keyCodesFire[entry]) {
                                                    avgValues = speedScores;
                                                    progressValues = new int[][]{{12, 8, 4, 0, 0, 0, 0}, {20, 15, 10, 0, 0, 0, 0}};
                                                    break;
                                                }
                                            }

                                            for (int entry = 0; entry < keyCodesMove.length; ++entry) {
                                                if (mapIndex == keyCodesMove[entry]) {
                                                    avgValues = bestScores;
                                                    progressValues = new int[][]{{6, 4, 2, 0, 0, 0, 0}, {15, 10, 5, 0, 0, 0, 0}};
                                                    break;
                                                }
                                            }

                                            if (avgValues != null) {
                                                for (int checkpoint = 0; checkpoint < checkpoints.length; ++checkpoint) {
                                                    for (int scorer = 0; scorer < clockValues.length; ++scorer) {
                                                        int place = 0;

                                                        for (int rival = 0; rival < clockValues.length; ++rival) {
                                                            // place counts rivals with a smaller split; ties go
                                                            // to the lower index. Only places 0-2 score: 12/8/4
                                                            // at intermediate checkpoints and 20/15/10 at the
                                                            // last on speedScores maps.
                                                            if (rival != scorer && (frameTables[scorer][checkpoint] > frameTables[rival][checkpoint] || frameTables[scorer][checkpoint] == frameTables[rival][checkpoint] && scorer > rival)) {
                                                                ++place;
                                                            }
                                                        }

                                                        avgValues[scorer] += progressValues[checkpoint == checkpoints.length - 1 ? 1 : 0][place];
                                                    }
                                                }
                                            }

                                            // Clock totals add to distanceScores even when the map
                                            // earns no checkpoint points.
                                            for (int entry = 0; entry < clockValues.length; ++entry) {
                                                distanceScores[entry] += clockValues[entry];
                                            }
                                        }
                                        playMusicTrack(12, 0);
                                    } else if (clockValues[0] >= 6000) {
                                        // effectTimer 1 means the player finished; 2 means the
                                        // clock reached 6000 frames first.
                                        effectTimer = 2;
                                        clockValues[0] = 5999;
                                    }

                                    if (effectTimer != 0) {
                                        this.setSoftKeyLabel(0, menuLabels[0]);
                                        if (!animating) {
                                            this.setSoftKeyLabel(1, menuLabels[14]);
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // The camera puts the player 64 units from the left edge in even phases
                        // and 24 in odd ones.
                        if (phase % 2 == 0) {
                            cameraX = positions[0][laneIndexMap[0][0]] - 64;
                        } else {
                            cameraX = positions[0][laneIndexMap[0][0]] - 24;
                        }

                        // The camera is held between 64 before the start and 32 before
                        // endIndex*40.
                        if (cameraX < finishLane * 40 - 64) {
                            cameraX = finishLane * 40 - 64;
                        } else if (cameraX > endIndex * 40 - 32) {
                            cameraX = endIndex * 40 - 32;
                        }

                        fadeLevel = 0;
                        int nearestGap = 10240;

                        int i = 0;
                        do {
                            int other;
                            // Drafting: the player gains only while no boost is running and inside
                            // the race window, so blinkPhase2 is the drafting count here and the
                            // boost countdown while boostActive is set.
                            if (i == 0 && boostActive == 0 && finishLane * 40 <= positions[i][laneIndexMap[i][0]] && endIndex * 40 >= positions[i][laneIndexMap[i][0]]) {
                                other = i + 1;

                                while (!finished) {
                                    int rearOffset = 24;
                                    if (phase % 2 == 0) {
                                        rearOffset = -12;
                                    }

                                    // Hit when the opponent's last column is 24..46 units ahead of
                                    // the player (odd phase) or between 12 behind and 46 ahead
                                    // (even phase), and its height is within 3 of the player's.
                                    if (positions[other][laneIndexMap[other][difficulty - 1]] - rearOffset >= positions[i][laneIndexMap[i][0]] && positions[other][laneIndexMap[other][difficulty - 1]] - 46 <= positions[i][laneIndexMap[i][0]] && heights[other][laneIndexMap[other][difficulty - 1]] + 3 >= heights[i][laneIndexMap[i][0]] && heights[other][laneIndexMap[other][difficulty - 1]] - 3 <= heights[i][laneIndexMap[i][0]]) {
                                        ++blinkPhase2;
                                        // Eight frames of drafting start a boost that lasts 50
                                        // frames.
                                        if (blinkPhase2 >= 8) {
                                            blinkPhase2 = 50;
                                            boostActive = 1;
                                        }
                                        break;
                                    }

                                    ++other;
                                    if (other == fadeTarget) {
                                        break;
                                    }
                                }

                                // The count resets only when no opponent matched; one matching
                                // opponent keeps it growing.
                                if (other == fadeTarget) {
                                    blinkPhase2 = 0;
                                }
                            }

                            // Collisions, cooldowns and item pickups run only for racers within 20
                            // units of the visible span, so off-screen cooldowns do not tick. Each
                            // pair is checked once because the inner loop starts at i + 1.
                            if (cameraX - 20 < positions[i][laneIndexMap[i][0]] && cameraX + 20 + screenWidth2 > positions[i][laneIndexMap[i][0]]) {
                                int[] ownBox = new int[]{positions[i][laneIndexMap[i][0]] - 10, heights[i][laneIndexMap[i][0]] - 4, positions[i][laneIndexMap[i][0]] + 10, heights[i][laneIndexMap[i][0]] + 1};
                                other = i + 1;

                                while (!finished) {
                                    if (cameraX - 20 < positions[other][laneIndexMap[other][0]] && cameraX + 20 + screenWidth2 > positions[other][laneIndexMap[other][0]]) {
                                        int[] otherBox = new int[]{positions[other][laneIndexMap[other][0]] - 11, heights[other][laneIndexMap[other][0]] - 4, positions[other][laneIndexMap[other][0]] + 11, heights[other][laneIndexMap[other][0]] + 1};
                                        // Only the first overlapping racer is handled per frame
                                        // (break below). The own box is 20 wide and the other 22,
                                        // both 5 tall.
                                        if (rectsIntersect(ownBox, otherBox)) {
                                            int overlapBelow = ownBox[3] - otherBox[1];
                                            int overlapAbove = otherBox[3] - ownBox[1];
                                            boolean[] contact = new boolean[4];
                                            if (otherBox[1] <= ownBox[1] && ownBox[1] <= otherBox[3]) {
                                                contact[1] = true;
                                            }

                                            if (otherBox[1] <= ownBox[3] && ownBox[3] <= otherBox[3]) {
                                                contact[3] = true;
                                            }

                                            // The lighter racer is slowed down and pushed aside
                                            if (paletteData[288 + characterIds[i] * 3 * 4 + laneIndexMap[i][0] * 4 + 1] < paletteData[288 + characterIds[other] * 3 * 4 + laneIndexMap[other][0] * 4 + 1]) {
                                                laneDelay[i] = laneDelay[i] * 90 / 100;
                                                if (contact[1]) {
                                                    heights[i][laneIndexMap[i][0]] = heights[i][laneIndexMap[i][0]] + 1 + overlapAbove;
                                                    if (heights[i][laneIndexMap[i][0]] > 106) {
                                                        heights[i][laneIndexMap[i][0]] = 106;
                                                    }
                                                } else if (contact[3]) {
                                                    heights[i][laneIndexMap[i][0]] = heights[i][laneIndexMap[i][0]] - 1 - overlapBelow;
                                                    if (heights[i][laneIndexMap[i][0]] < 46) {
                                                        heights[i][laneIndexMap[i][0]] = 46;
                                                    }
                                                }
                                            } else {
                                                laneDelay[other] = laneDelay[other] * 90 / 100;
                                                if (contact[1]) {
                                                    heights[other][laneIndexMap[other][0]] = heights[other][laneIndexMap[other][0]] - 1 - overlapBelow;
                                                    if (heights[other][laneIndexMap[other][0]] < 46) {
                                                        heights[other][laneIndexMap[other][0]] = 46;
                                                    }
                                                } else if (contact[3]) {
                                                    heights[other][laneIndexMap[other][0]] = heights[other][laneIndexMap[other][0]] + 1 + overlapAbove;
                                                    if (heights[other][laneIndexMap[other][0]] > 106) {
                                                        heights[other][laneIndexMap[other][0]] = 106;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    ++other;
                                    if (other == fadeTarget) {
                                        break;
                                    }
                                }

                                if (cooldowns[i] != 0) {
                                    cooldowns[i]--;
                                }

                                if (effectCounts[i] != 0) {
                                    --effectCounts[i];
                                }

                                int slot = 0;
                                do {
                                    if (itemSlots[slot][3] != -1) {
                                        // itemSlots rows hold entry, 10-unit sub-offset, row and
                                        // kind; a kind of -1 marks a taken item. directionOffsets
                                        // gives dx, dy, width and height per kind, so kind 1 in
                                        // row 2 sits at y = 20 + 55 - 12 = 63, 30 by 12.
                                        int itemX = itemSlots[slot][0] * 40 + itemSlots[slot][1] * 10 + directionOffsets[itemSlots[slot][3] * 4 + 0];
                                        // fadeLevel ends up as the y of the nearest item up to 320
                                        // units ahead of the player; nearestGap starts at 10240 as
                                        // "none found".
                                        if (i == 0 && itemX > positions[0][laneIndexMap[0][0]] && itemX - positions[0][laneIndexMap[0][0]] < 320 && itemX - positions[0][laneIndexMap[0][0]] < nearestGap) {
                                            nearestGap = itemX - positions[0][laneIndexMap[0][0]];
                                            fadeLevel = itemSlots[slot][2] * 10 + 55 + directionOffsets[itemSlots[slot][3] * 4 + 1];
                                        }

                                        if (cameraX < itemX + directionOffsets[itemSlots[slot][3] * 4 + 2] && cameraX + screenWidth2 > itemX) {
                                            int itemY = itemSlots[slot][2] * 10 + 55 + directionOffsets[itemSlots[slot][3] * 4 + 1];
                                            int itemWidth = directionOffsets[itemSlots[slot][3] * 4 + 2];
                                            int itemHeight = directionOffsets[itemSlots[slot][3] * 4 + 3];
                                            if (rectsIntersect(ownBox, new int[]{itemX, itemY, itemX + itemWidth, itemY + itemHeight})) {
                                                // Hazard kinds stay on the track and can hit again
                                                // once the 10-frame cooldown ends; kinds 4 and 5 are
                                                // taken only by the player and removed.
                                                if (itemSlots[slot][3] == 0 && cooldowns[i] == 0) {
                                                    effectTypes[i] = 1;
                                                    effectCounts[i] = 10;
                                                    laneDelay[i] /= 2;
                                                    if (i == 0) {
                                                        health[i][laneIndexMap[i][0]] /= 2;
                                                    }

                                                    cooldowns[i] = 10;
                                                } else if (itemSlots[slot][3] == 8 && cooldowns[i] == 0) {
                                                    effectTypes[i] = 1;
                                                    effectCounts[i] = 10;
                                                    laneDelay[i] /= 2;
                                                    cooldowns[i] = 10;
                                                } else if (itemSlots[slot][3] == 6 && cooldowns[i] == 0) {
                                                    effectTypes[i] = 1;
                                                    effectCounts[i] = 10;
                                                    laneDelay[i] /= 2;
                                                    cooldowns[i] = 10;
                                                } else if (itemSlots[slot][3] == 3 && cooldowns[i] == 0) {
                                                    laneDelay[i] = laneDelay[i] * 80 / 100;
                                                    cooldowns[i] = 10;
                                                    effectTypes[i] = 32;
                                                    effectCounts[i] = 10;
                                                } else if (itemSlots[slot][3] == 1 && cooldowns[i] == 0) {
                                                    laneDelay[i] = laneDelay[i] * 70 / 100;
                                                    cooldowns[i] = 10;
                                                    effectTypes[i] = 8;
                                                    effectCounts[i] = 10;
                                                } else if (itemSlots[slot][3] == 2 && cooldowns[i] == 0) {
                                                    itemTypes[i] = itemSlots[slot][3];
                                                    laneDelay[i] = laneDelay[i] * 98 / 100;
                                                    cooldowns[i] = 10;
                                                    effectTypes[i] = 16;
                                                    effectCounts[i] = 5;
                                                } else if (itemSlots[slot][3] == 4 && i == 0) {
                                                    itemTypes[i] = itemSlots[slot][3];
                                                    itemSlots[slot][3] = -1;
                                                    health[i][laneIndexMap[i][0]] += maxHealth[i][laneIndexMap[i][0]] * 70 / 100;
                                                    if (health[i][laneIndexMap[i][0]] > maxHealth[i][laneIndexMap[i][0]]) {
                                                        health[i][laneIndexMap[i][0]] = maxHealth[i][laneIndexMap[i][0]];
                                                    }

                                                    effectTypes[i] = 2;
                                                    effectCounts[i] = 10;
                                                } else if (itemSlots[slot][3] == 5 && i == 0) {
                                                    itemTypes[i] = itemSlots[slot][3];
                                                    itemSlots[slot][3] = -1;
                                                    lanePosition[i][laneIndexMap[i][0]] += 300;
                                                    effectTypes[i] = 4;
                                                    effectCounts[i] = 10;
                                                    // rewards is indexed by the column number 0..2, not
                                                    // by racer.
                                                    ++rewards[laneIndexMap[i][0]];
                                                }
                                            }
                                        }
                                    }
                                    ++slot;
                                } while (slot != itemSlots.length);
                            }
                            ++i;
                        } while (i != fadeTarget - 1);

                        // Scroll repeats every 120: cameraX 1000 gives 80.
                        scrollOffset = cameraX / 5;
                        scrollOffset %= 120;
                        ++animTimer;
                        if (animTimer == 10) {
                            animTimer = 0;
                            if (phase % 2 != 0) {
                                animPhase ^= 1;
                            }
                        }

                        for (i = 0; i < fadeTarget; ++i) {
                            if (positions[i][laneIndexMap[i][0]] < endIndex * 40) {
                                // levels counts racers strictly ahead, so ties share a place. It
                                // freezes once a racer passes endIndex*40, which keeps finishing
                                // places fixed.
                                levels[i] = 0;

                                for (int other = 0; other < fadeTarget; ++other) {
                                    if (i != other && positions[i][laneIndexMap[i][0]] < positions[other][laneIndexMap[other][0]]) {
                                        ++levels[i];
                                    }
                                }
                            }
                        }

                        if (cursorOffset != 0) {
                            --cursorOffset;
                        } else if (distanceKm / 10 != ((keyBindings.length - 8) * 40 - positions[0][laneIndexMap[0][0]]) / 1000) {
                            cursorOffset = 20;
                            distanceKm = ((keyBindings.length - 8) * 40 - positions[0][laneIndexMap[0][0]]) / 100;
                        }

                        drawRace(graphics);
                }
            }

            // endCount cycles 0..19.
            if (++endCount >= 20) {
                endCount = 0;
            }
        } catch (Exception e) {
        }

    }
}
