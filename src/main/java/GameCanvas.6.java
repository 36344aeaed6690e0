import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the race view and the help menu. Nearly all race state is static
 * and sized for at most 7 teams of 3 members.
 */
public class GameCanvas extends FullCanvas
{

  public static Image digitImage;
  public static Font largeFont = null;
  public static boolean soundOn = true;
  public static int scrollOffset;

  public final void drawRace(Graphics graphics)
  {
    // Only draws while cursorPos is 9. Any other value leaves the screen untouched.
    if(cursorPos != 9)
      return;
    try {
      if(!beginScreen(graphics, 2))
        return;
      // Smaller screens push the scene further down. For example, screenHeight 208 and
      // cameraOffset 128 give an offset of 80 * 2 / 3 = 53.
      if(screenHeight >= 260)
        setOffset(0, (screenHeight - cameraOffset) / 2);
      else
      if(screenHeight >= 200)
        setOffset(0, (screenHeight - cameraOffset) * 2 / 3);
      else
      if(screenHeight > 140)
        setOffset(0, (screenHeight - cameraOffset) * 3 / 5);
      else
        setOffset(0, (screenHeight - cameraOffset) / 2);
      // The three sky bands start at -offsetY so they reach the top edge. For example, offsetY 40
      // gives bands 20 px tall.
      int bandHeight = (20 + offsetY) / 3;
      setColor(graphics, colors[3]);
      fillRect(graphics, 0, -offsetY, screenWidth, bandHeight);
      setColor(graphics, colors[4]);
      fillRect(graphics, 0, -offsetY + bandHeight, screenWidth2, bandHeight);
      setColor(graphics, colors[5]);
      fillRect(graphics, 0, -offsetY + bandHeight * 2, screenWidth2, bandHeight + 30);
      setColor(graphics, colors[1]);
      fillRect(graphics, 0, 40, screenWidth2, screenHeight - 40);
      // scrolling background scenery
      int bgFrame = (scrollOffset / 120) % 3;
      // Starts at or left of x 0 so the first 120 px tile covers the left edge. For example,
      // scrollOffset 250 gives -10.
      int bgX = -scrollOffset % 120;
      do
      {
        int bgY = tileHeights[positions[0][laneIndexMap[0][0]] / 40] / 3;
        drawImageNoFlip(graphics, characterImages[0], bgX, bgY, 0x10 | 4);
        bgX += 120;
        bgFrame++;
        bgFrame %= 3;
      } while(bgX < screenWidth2);

      // road tiles: 0 = flat, 1 = uphill, 2 = downhill
      int tile = cameraX / 40;
      // The first tile may start partly off screen. For example, cameraX 130 gives tile 3 at x
      // -10.
      int tileX = -(cameraX % 40);
      if(tick % 2 != 0)
        frameIndex = tile % 3;
      int stripe = tile % 2;
      try {
      do
      {
        // Each height unit lifts a tile 7 px. The player's own offset is subtracted so the view
        // follows the player.
        int tileY = -tileHeights[tile] * 7 - offsets[0][laneIndexMap[0][0]];
        if(keyBindings[tile] == 0)
        {
          // The last 20 tiles draw enemyImages[4] in place of the bgImages[0] frame.
          if(tile >= keyBindings.length - 20)
            drawImageNoFlip(graphics, enemyImages[4], tileX, tileY, 0x10 | 4);
          setColor(graphics, colors[0]);
          fillRect(graphics, tileX, tileY + 40, 40, 60);
          setColor(graphics, packRgb(255, 255, 255));
          drawDoubleLine(graphics, tileX, tileY + 46, tileX + 40, tileY + 46);
          if(tile < keyBindings.length - 20)
            drawSpriteFrame(graphics, bgImages[0], 0, 40, 15, tileX, tileY + 43, 4);
          if(stripe != 0)
          {
            setColor(graphics, packRgb(255, 255, 255));
            drawDoubleLine(graphics, tileX, tileY + 69, tileX + 40, tileY + 69);
          }
          drawDoubleLine(graphics, tileX, tileY + 106, tileX + 40, tileY + 106);
        } else
        if(keyBindings[tile] == 1)
        {
          setColor(graphics, colors[1]);
          // Uphill: the right edge is 7 px higher, matching one height unit.
          fillPolygonOffset(graphics, new int[] {
            tileX, tileX + 40, tileX + 40, tileX
          }, new int[] {
            tileY + 40, (tileY + 40) - 7, (tileY + 100) - 7, tileY + 100
          });
          setColor(graphics, packRgb(255, 255, 255));
          drawDoubleLine(graphics, tileX, tileY + 46, tileX + 40, (tileY + 46) - 7);
          drawSpriteFrame(graphics, bgImages[0], 1, 40, 15, tileX, tileY + 43, 4);
          if(stripe != 0)
            drawDoubleLine(graphics, tileX, tileY + 69, tileX + 40, (tileY + 69) - 7);
          drawDoubleLine(graphics, tileX, tileY + 106, tileX + 40, (tileY + 106) - 7);
        } else
        if(keyBindings[tile] == 2)
        {
          setColor(graphics, colors[2]);
          fillPolygonOffset(graphics, new int[] {
            tileX, tileX + 40, tileX + 40, tileX
          }, new int[] {
            tileY + 40, (tileY + 40) + 7, (tileY + 100) + 7, tileY + 100
          });
          setColor(graphics, packRgb(255, 255, 255));
          drawDoubleLine(graphics, tileX, tileY + 46, tileX + 40, (tileY + 46) + 7);
          drawSpriteFrame(graphics, bgImages[0], 2, 40, 15, tileX, tileY + 50, 4);
          if(stripe != 0)
            drawDoubleLine(graphics, tileX, tileY + 69, tileX + 40, (tileY + 69) + 7);
          drawDoubleLine(graphics, tileX, tileY + 106, tileX + 40, (tileY + 106) + 7);
        }
        // A white post marks endIndex and finishLane.
        if(endIndex == tile || finishLane == tile)
        {
          setColor(graphics, packRgb(255, 255, 255));
          fillRect(graphics, tileX, tileY + 45, 3, 60);
        }
        // A failing checkpoint lookup is ignored and the tile is still counted.
        try {
        for(int cp = 0; cp < checkpoints.length; cp++)
          if(checkpoints[cp] == tile)
            drawImageNoFlip(graphics, markerImages[0], tileX, tileY + 105, 1 | 0x20);

        } catch(Exception exception) { }
        // If tile runs past keyBindings or tileHeights, the exception caught below ends this loop.
        tileX += 40;
        frameIndex++;
        frameIndex %= 3;
        stripe ^= 1;
        tile++;
      } while(tileX < screenWidth2);

      } catch(Exception exception1) { }
      // Holds at most 50 depth-sorted items per frame.
      int items[] = new int[50];
      int rowX[] = new int[50];
      int rowY[] = new int[50];
      int rowZ[] = new int[50];
      int itemCount = 0;
      // types 1 and 2 are drawn at once, the rest are depth-sorted with the racers
      int slot = 0;
      do
      {
        if(itemSlots[slot][3] != -1)
        {
          // directionOffsets holds four entries per item type: entry 0 shifts the start and entry
          // 2 is the width. For example, type 1 at tile 5, sub 2 starts at 200 + 20 + 2 = 222 and
          // is visible while cameraX < 252.
          int itemStart = (itemSlots[slot][0] * 40 + itemSlots[slot][1] * 10) + directionOffsets[itemSlots[slot][3] * 4 + 0];
          if(cameraX < itemStart + directionOffsets[itemSlots[slot][3] * 4 + 2] && cameraX + screenWidth2 > itemStart && itemSlots[slot][3] != -1)
          {
            int slotX = (itemSlots[slot][0] - cameraX / 40) * 40 - cameraX % 40;
            int slotY = -tileHeights[itemSlots[slot][0]] * 7;
            slotY -= offsets[0][laneIndexMap[0][0]];
            if(itemSlots[slot][3] == 1 || itemSlots[slot][3] == 2)
            {
              // On a slope the trap shifts by sub * 100 / 52 px. For example, sub 2 shifts it 3
              // px.
              int trapY = (slotY + 10 * itemSlots[slot][2] + 55) - getHighlightWidth(trapImages[0 + itemSlots[slot][3]].getHeight());
              if(keyBindings[itemSlots[slot][0]] == 1)
                trapY -= (10 * itemSlots[slot][1] * 10) / 52;
              else
              if(keyBindings[itemSlots[slot][0]] == 2)
                trapY += (10 * itemSlots[slot][1] * 10) / 52;
              drawImageNoFlip(graphics, trapImages[0 + itemSlots[slot][3]], slotX + 10 * itemSlots[slot][1], trapY, 0x10 | 4);
            } else
            {
              items[itemCount] = itemSlots[slot][3];
              rowX[itemCount] = slotX + 10 * itemSlots[slot][1];
              // rowY is the sort depth. rowZ keeps the tile's screen offset, which is added back
              // when drawing.
              rowY[itemCount] = 10 * itemSlots[slot][2] + 55;
              rowZ[itemCount] = slotY;
              if(keyBindings[itemSlots[slot][0]] == 1)
                rowZ[itemCount] -= (10 * itemSlots[slot][1] * 10) / 52;
              else
              if(keyBindings[itemSlots[slot][0]] == 2)
                rowZ[itemCount] += (10 * itemSlots[slot][1] * 10) / 52;
              itemCount++;
            }
          }
        }
        slot++;
      } while(slot != itemSlots.length);

      // keys below 100 are racers (team * difficulty + member), 100 and above are items
      int drawCount = 0;
      // Sized for every racer plus every collected item, so it never overflows.
      int keys[] = new int[teamCount * difficulty + itemCount];
      int vals[] = new int[teamCount * difficulty + itemCount];
      int teamNo = 0;
      do
      {
        int memberNo = 0;
        do
        {
          int screenX = (positions[teamNo][memberNo] - cameraX) - 4 - 7;
          // A racer sprite spans 22 px starting 11 px left of its position, and is skipped when
          // wholly off screen.
          if(screenX < screenWidth2 && screenX + 22 > 0)
          {
            // Decoded at the draw step by / and % difficulty. This stays below 100 because
            // teamCount * difficulty is at most 21.
            keys[drawCount] = teamNo * difficulty + memberNo;
            vals[drawCount] = heights[teamNo][memberNo];
            drawCount++;
          }
          memberNo++;
        } while(memberNo != difficulty);
        teamNo++;
      } while(teamNo != teamCount);

      for(int n = 0; n < itemCount; n++)
      {
        keys[drawCount] = 100 + n;
        vals[drawCount] = rowY[n];
        drawCount++;
      }

      // order the sprites by their vertical position
      int order[] = new int[drawCount];
      // Insertion sort into ascending vals, so higher values are drawn later and on top. An equal
      // value is placed before existing ones.
      for(int n = 0; n < order.length; n++)
      {
        order[n] = n;
        for(int m = 0; m <= n; m++)
          if(vals[order[m]] >= vals[n])
          {
            int swap = order[n];
            order[n] = order[m];
            order[m] = swap;
          }

      }

      for(int n = 0; n < order.length; n++)
      {
        if(keys[order[n]] >= 100)
        {
          int itemIndex = keys[order[n]] - 100;
          drawImageNoFlip(graphics, trapImages[0 + items[itemIndex]], rowX[itemIndex], rowY[itemIndex] + rowZ[itemIndex] - getHighlightWidth(trapImages[0 + items[itemIndex]].getHeight()), 0x10 | 4);
        } else
        {
          int team = keys[order[n]] / difficulty;
          int member = keys[order[n]] % difficulty;
          // After the finish only the player's team is drawn.
          if(!finished || team == 0)
          {
            int spriteX = positions[team][laneIndexMap[team][member]] - cameraX;
            int spriteY = offsets[team][laneIndexMap[team][member]] - offsets[0][laneIndexMap[0][0]];
            boolean markerDrawn = false;
            drawSpriteFrame(graphics, cardImages[terrainTypes[team][laneIndexMap[team][member]] * 10], cardY[team][laneIndexMap[team][member]], 24, 22, spriteX, (spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]], 5);
            // An assist marker replaces the laneType marker for lane 0.
            if(fadeAlpha != 0 && laneIndexMap[team][member] == 0)
            {
              for(int lane = 0; lane < 3; lane++)
              {
                if(assistLanes[lane] != team)
                  continue;
                // The small 13 by 11 marker sits 1 px left of and 10 px above the racer sprite.
                drawSpriteFrame(graphics, cardImages[7 + lane + terrainTypes[team][laneIndexMap[team][member]] * 10], cardY[team][laneIndexMap[team][member]], 13, 11, spriteX + 5 + 6 - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) + 1 + 11 - 22, 4 | 1);
                markerDrawn = true;
                break;
              }

            }
            if(laneType[team][laneIndexMap[team][member]] != 0 && !markerDrawn)
              drawSpriteFrame(graphics, cardImages[laneType[team][laneIndexMap[team][member]] + terrainTypes[team][laneIndexMap[team][member]] * 10], cardY[team][laneIndexMap[team][member]], 13, 11, spriteX + 5 + 6 - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) + 1 + 11 - 22, 4 | 1);
            if(assistLevel == 2)
              drawImageRegion(graphics, characterImages[14], spriteX + -24, (spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]] - 7, 14 * energyLevel, 22, 14, 6);
            if(effectCounts[team] != 0)
              if(effectTypes[team] == 2 && member == 0)
                drawImageRegion(graphics, characterImages[14], spriteX - 6, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24 - 12, 24, 53, 12, 12);
              else
              if(effectTypes[team] == 1 && member == 0 && effectCounts[team] > 7)
                drawImageRegion(graphics, characterImages[14], spriteX - 8, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24, 16 * (effectCounts[team] % 3), 37, 16, 16);
              else
              if(effectTypes[team] == 4)
                drawImageRegion(graphics, characterImages[14], (spriteX - 6) - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 21, 12 * (effectCounts[team] % 2), 54, 12, 20);
              else
              if(effectTypes[team] == 32)
                drawImageRegion(graphics, characterImages[14], (spriteX - 8) - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 16, 12 * (effectCounts[team] % 3), 10, 12, 12);
            if(team == 0)
            {
              boolean lowHealth = false;
              // Low health means below a quarter of max, using integer division. For example, max
              // 10 flags health below 2.
              if(health[team][laneIndexMap[team][member]] < maxHealth[team][laneIndexMap[team][member]] / 4)
                lowHealth = true;
              if(lowHealth)
                drawImageRegion(graphics, characterImages[14], spriteX - 6, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24 - 12, 36, 53, 12, 12);
              if(boostActive != 0)
                if(member == 0)
                  drawImageRegion(graphics, characterImages[14], spriteX + -12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24, 52, 24 * (blinkPhase2 % 2), 26, 24);
            }
          }
        }
      }

      tile = cameraX / 40;
      tileX = -(cameraX % 40);
      do
      {
        if(tick % 2 != 0)
          if(tile == keyBindings.length - 20)
          {
            int finishY = -tileHeights[tile] * 7;
            finishY -= offsets[0][laneIndexMap[0][0]];
          }
        tileX += 40;
        tile++;
      } while(tileX < screenWidth2);
      // rain streaks
      if(assistLevel != 0)
      {
        setColor(graphics, packRgb(192, 192, 192));
        int drop = 0;
        do
        {
          // Drops that fall past y 100 are respawned above the screen, between y -137 and -10.
          if(particleY[drop] >= 100)
          {
            particleY[drop] = -10 - (random.nextInt() & 0x7f);
            particleHeight[drop] = 20;
            // The random x spans 0 to screenWidth2. It is then pushed right in proportion to the
            // start height, because each step moves the drop left by laneDelay / 400.
            itemX[drop] = ((random.nextInt() & 0xff) * screenWidth2) / 255 + ((-particleY[drop]) / 20) * (laneDelay[0] / 400);
          }
          drawLineOffset(graphics, itemX[drop], particleY[drop], itemX[drop] - laneDelay[0] / 400, particleY[drop] + particleHeight[drop]);
          particleY[drop] += 40;
          itemX[drop] -= laneDelay[0] / 400;
          drop++;
        } while(drop != 4 + (assistLevel / 2) * 12);
      }
      int topY = offsetY > 10 ? offsetY - 5 : 0;
      // Falls back to -3 when the space left under the road is 10 px or less.
      int hudY = getHighlightWidth(screenHeight - offsetY) - cameraOffset - headerHeight > 10 ? (getHighlightWidth(screenHeight - offsetY) - cameraOffset - headerHeight) - 5 : -3;
      int member = 0;
      do
      {
        // The first member's icon is taken three entries further along.
        if(member == 0)
          drawImageNoFlip(graphics, characterImages[2 + laneIndexMap[0][member] + 3], 2, 107 + hudY + member * 7, 0x10 | 4);
        else
          drawImageNoFlip(graphics, characterImages[2 + laneIndexMap[0][member]], 2, 107 + hudY + member * 7, 0x10 | 4);
        drawImageNoFlip(graphics, characterImages[1], 26, 107 + hudY + member * 7, 0x10 | 4);
        setColor(graphics, packRgb(128, 128, 128));
        // Grey covers the missing share of a 42 px bar, growing left from x 69. For example,
        // health 75 of 100 gives 10 px. maxHealth must not be zero.
        int barWidth = 42 * (maxHealth[0][laneIndexMap[0][member]] - health[0][laneIndexMap[0][member]]) / maxHealth[0][laneIndexMap[0][member]];
        fillRect(graphics, 69 - barWidth, 108 + hudY + member * 7, barWidth, 4);
        member++;
      } while(member != difficulty);
      if(fadeLevel != 0)
        drawImageRegion(graphics, characterImages[14], screenWidth2 - 20, fadeLevel - 16, 36, 0, 16, 16);
      if(!finished)
      {
        // Set to 1 while drawing the level text and the HUD numbers, then restored to 0 below.
        currentMenu = 1;
        setColor(graphics, 0);
        drawTextSafe(graphics, ingameTexts[0] + ": " + (levels[0] + 1), screenWidth2 - 2, 2 - offsetY, 0, 8 | 0x10);
      }
      drawNumber(graphics, laneDelay[0] / 100, (screenWidth2 - 5) - 13, 120 + hudY, 1);
      drawImageRegion(graphics, digitImage, (screenWidth2 - 5) - 13, 120 + hudY, 0, 7, 17, 7);
      // clockValues counts tenths of a second. For example, 1234 is shown as 2:03.4. Only one
      // minute digit is drawn.
      drawNumber(graphics, clockValues[0] % 10, screenWidth2 - 1, 112 + hudY, 1);
      drawSpriteFrame(graphics, digitImage, clockValues[0] % 10, 6, 7, screenWidth2 - 7, 112 + hudY, 0);
      drawImageRegion(graphics, digitImage, screenWidth2 - 13, 112 + hudY, 60, 0, 6, 7);
      drawSpriteFrame(graphics, digitImage, (clockValues[0] / 10) % 60 % 10, 6, 7, screenWidth2 - 19, 112 + hudY, 0);
      drawSpriteFrame(graphics, digitImage, (clockValues[0] / 10) % 60 / 10, 6, 7, screenWidth2 - 25, 112 + hudY, 0);
      drawImageRegion(graphics, digitImage, screenWidth2 - 31, 112 + hudY, 60, 0, 6, 7);
      drawSpriteFrame(graphics, digitImage, clockValues[0] / 600, 6, 7, screenWidth2 - 37, 112 + hudY, 0);
      currentMenu = 0;
      if(cursorOffset != 0)
      {
        // Shown counting from 1.
        int km = distanceKm + 1;
        setColor(graphics, 0);
        drawTextSafe(graphics, ingameTexts[1] + " " + km + " km", screenWidth2 / 2, 20, 0, 1 | 0x10);
      }
      if(effectTimer != 0)
      {
        int panelX = (screenWidth2 - 128) / 2 + offsetX;
        int textY = 10;
        drawTextSafe(graphics, mapTexts[2 * mapIndex], screenWidth2 / 2 - 5, textY + 0 * fontHeight(), 0, 0x10 | 1);
        // The badge sits 5 px right of the centred title, using its trimmed width.
        drawImageNoFlip(graphics, badgeImages2[2], screenWidth2 / 2 + getHighlightWidth(stringWidth(mapTexts[2 * mapIndex].trim())) / 2 + 5, textY + fontHeight() / 2, 2 | 1);
        drawTextSafe(graphics, mapTexts[2 * mapIndex + 1].trim(), screenWidth2 / 2, textY + 1 * fontHeight(), 0, 0x10 | 1);
        drawTextSafe(graphics, fontTexts[2], screenWidth2 / 2, 60, 0, 0x20 | 1);
        drawTextSafe(graphics, ingameTexts[0] + ": " + (levels[0] + 1), screenWidth2 / 2, 85, 0, 0x20 | 1);
        // Cleared on every frame while effectTimer is non-zero.
        baseDistance = 0;
        drawTimeText(graphics, clockValues[0], screenWidth2 / 2, 90);
      } else
      if(finishLane * 40 > positions[0][laneIndexMap[0][0]])
        drawTextSafe(graphics, fontTexts[0], screenWidth2 / 2, 64, 0, 0x20 | 1);
      else
      if(finishLane * 40 + 100 > positions[0][laneIndexMap[0][0]])
        drawTextSafe(graphics, fontTexts[1], screenWidth2 / 2, 64, 0, 0x20 | 1);
      // Clears the vertical shift before finishing the frame.
      setOffset(0, 0);
      finishFrame();
    }
    catch(Exception exception2)
    {
      // Any failure skips finishFrame for this frame.
      exception2.printStackTrace();
    }
  }
  public static int frameIndex = 0;
  final int originX;
  final int originY;
  final int bonusLimit;

  public static int[][] positions = new int[7][3];
  public static int[][] heights = new int[7][3];
  public static int[][] offsets = new int[7][3];
  public static int[][] terrainTypes = new int[7][3];
  public static int[][] extraOffsets = new int[7][3];
  public static int[][] health = new int[7][3];
  public static int[][] maxHealth = new int[7][3];
  public static int[][] cardY = new int[7][3];
  public static int[][] laneType = new int[7][3];
  /**
   * Maps a team and draw slot to the lane index used by the other [7][3] arrays.
   */
  public static int[][] laneIndexMap = new int[7][3];
  public static int[] effectTypes = new int[7];
  public static int[] effectCounts = new int[7];
  public static int cursorPos;
  public static int difficulty;
  public static int cameraX;
  public static int[] laneDelay = new int[7];
  public static int[] levels = new int[7];
  public static int baseDistance;
  public static int mapIndex;
  public static int[] keyBindings;
  public static int[] tileHeights;
  public static int finishLane;
  public static int endIndex;
  public static int tick;
  public static int distanceKm;
  public static int cursorOffset;
  /**
   * Four entries per item type, indexed as type * 4.
   */
  public static int[] directionOffsets = {0, -10, 20, 10, 2, -12, 30, 12, 2, -17, 22, 14, 0, -10, 20, 10, 3, -7, 10, 
    7, 3, -7, 10, 7, 0, -6, 16, 6, 3, -4, 9, 4, 2, -7, 12, 7};
  public static int[][] itemSlots;
  /**
   * Rain uses up to 16 drops, sharing the index across these three arrays.
   */
  public static int[] itemX = new int[16];
  public static int[] particleY = new int[16];
  public static int[] particleHeight = new int[16];
  public static int[] clockValues = new int[7];
  public static int[] checkpoints = new int[0];
  public static int[] assistLanes = new int[3];
  public static int assistLevel;
  public static int[] colors = new int[6];
  public static int screenWidth2;
  static int headerHeight = 16;
  public static int cameraOffset;
  public static int energyLevel = 0;
  public static int fadeLevel = 0;
  public static int fadeAlpha;
  public static int teamCount;
  public static Image backgroundImages[] = null;
  public static Image markerImages[] = null;
  public static Image cardImages[] = null;
  public static Image enemyImages[] = null;
  public static Image badgeImages2[] = null;
  public static Image bgImages[] = null;
  public static Image characterImages[] = null;
  public static Image trapImages[] = null;
  public static boolean finished;
  public static int boostActive;
  public static int blinkPhase2;
  public static int effectTimer;
  public static final int COLOR_HIGHLIGHT = packRgb(249, 183, 15);
  public static Random random = null;
  public static int currentMenu = 0;
  public static int cursorDirY;
  String helpTexts[];
  public static String fontTexts[] = null;
  public static String bgTopics[] = null;
  public static String ingameTexts[] = null;
  public static String mapTexts[] = null;
  public final int bottomMargin;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int offsetX = 0;
  public static int offsetY = 0;

  public final void drawMenu(Graphics graphics)
  {
    if(!beginScreen(graphics, 3))
      return;
    drawHeading(graphics, true, bgTopics[6]);
    lastShotDir = drawTextList(graphics, helpTexts, null, null, cursorDirY);
    finishFrame();
  }

  public static int lastShotDir;

}
