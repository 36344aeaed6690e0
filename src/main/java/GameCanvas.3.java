import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    final int originX, originY;

	public static boolean soundOn = true;

	public static int globalState = 0;
	public static int globalCounter = 0;
	public static int globalIndex = 0;

	public static Image[] markerImages = null;
	public static Image[] cardImages = null;
	public static Image[] enemyImages = null;
	public static Image[] badgeImages2 = null;
	public static Image[] bgImages = null;
	public static Image[] characterImages = null;
	public static Image[] trapImages = null;
	public static Random random = null;
	public static Graphics g;
	public static long frameTime = 0L;
	/**
	 * Rows are racer slots 0..6 with row 0 the player, and each row holds three entries.
	 */
	public static int[][] positions = new int[7][3];
	public static int[][] heights = new int[7][3];
	public static int[][] health = new int[7][3];
	public static int[][] maxHealth = new int[7][3];
	public static int[][] cardY = new int[7][3];
	public static int[][] laneType = new int[7][3];
	public static int[][] laneIndexMap = new int[7][3];
	public static int[] characterIds = new int[7];
	public static int page;
	public static int difficulty;
	public static int[][] lanePosition = new int[7][3];
	public static int[] laneDelay = new int[7];
	public static int[] levels = new int[7];
	public static int baseDistance;
	public static int dilemmaFlag = 0;
	public static int flag = 0;
	public static int phase = 0;
	public static int mapIndex;
	public static int[] keyBindings;
	public static int[] keyDefaults;
	public static int finishLane;
	public static int endIndex;
	public static int stageCode;
	public static int distanceKm;
	public static int alignment;
	public static int[] rewards = new int[3];
	public static int[][] itemSlots;
	public static int state = 0;
	public static int typeCount = 0;
	public static int[] clockValues = new int[7];
	public static int[][] frameTables = new int[7][];
	public static int[] checkpoints = new int[0];
	public static int[] bestScores = new int[10];
	public static int[] speedScores = new int[10];
	public static int[] distanceScores = new int[10];
	public static int[] assistLanes = new int[3];
	public static int assistLevel;
	public static int coin;
	public static int dilemmaState;
	public static int lanePos;
	public static int[] colors = new int[6];
	public static int loadStep = 0;
	public static byte[] paletteData;
	public static int fadeAlpha;
	public static int fadeTarget;
	public static boolean finished;
	public static int waterLimit;
	public static int blinkState;
	public static int time;
	public static int[] effects;
	public static int[] effectDurations;
	public static int keyFlags = 0;
	public static String[] menuLabels = null;

	/**
	 * Steps 1 to 9 only paint the progress bar. The tenth call reads /map<mapIndex+1>.bin
	 * (mapIndex 0 reads /map1.bin) and rebuilds all race state. g, random, paletteData, menuLabels
	 * with at least 8 entries, badgeImages2 with at least 3 entries and a non-null cardImages must
	 * be set beforehand.
	 */
	public final void loadStage()
	{
		loadStep++;
		
        setOffset(0, 0);
        
		if(loadStep <= 3)
		{
			paintProgressBar(g);
		}
		else
		if(loadStep <= 9)
		{
			paintProgressBar(g);
		}
		else
        {			
            long startTime = frameTime;
            try
            {
                DataInputStream dis = openBlobStream("/map" + (mapIndex+1) + ".bin");
                int roadLevel = 0;
                dis.readShort();
                stageCode = dis.readByte();
                // Even stage codes get difficulty 3 and odd ones get 1.
                if (stageCode % 2 == 0)
                {
                    difficulty = 3;
                }
                else
                {
                    difficulty = 1;
                }
                
                Thread.sleep(15);

                gcBeforeScreen();
                
                if (stageCode % 2 == 0)
                {
                    gcAfterScreen();
                }
                badgeImages2[2] = getBankImage("/stage_select.bin", 22);
                fadeTarget = 7;
				
				// Only stage codes 0 and 1 leave finished false, and finished decides the start
				// grid below.
				if(stageCode == 0 || stageCode == 1)
				{
					finished = false;
				}
				else
				{
					finished = true;
				}
                byte roadSpriteSet = dis.readByte();
				
				boolean isInitTrapNewImg = false;
				// Image arrays are allocated only when null, and the flag tells the copy it is
				// filling a fresh array.
				if(trapImages == null)
				{
					isInitTrapNewImg = true;
					trapImages = new Image[9];
				}
				copyImageBankRange("/trap.bin", trapImages, 0, 9, 0, isInitTrapNewImg);
                byte signboardImgId = dis.readByte();
				
				if(trapImages == null)
					trapImages = new Image[9];
				
                // Signboard ids select every second image of bg_obj.bin, so id 3 loads image 6.
                trapImages[8] = getBankImage("/bg_obj.bin", signboardImgId * 2);
                
                System.gc();

                boolean isInitFGNewImg = false;
                if (markerImages == null)
                {
                    markerImages = new Image[1];
                    isInitFGNewImg = true;
                }
                
                markerImages[0]= getBankImage("/bg_obj.bin", 14);
                byte checkPointCount = dis.readByte();
                // checkPointCount is signed, so a count over 127 reads negative and the load drops
                // to the catch. Every frame entry starts at 6000.
                frameTables = new int[7][checkPointCount];
                for (int i = 0; i < 7; i++)
                {
                    for (int j = 0; j < checkPointCount; j++)
                    {
                        frameTables[i][j] = 6000;
                    }
                }
                checkpoints = new int[checkPointCount];
                for (int ii = 0; ii < checkPointCount; ii++)
                {
                    checkpoints[ii] = (int)dis.readShort();
                }
				
				// Zeroed only after the header and checkpoints are read without error.
				loadStep = 0;
				
                paintLoading(g, 0);
                copyImageBank("/cycle.bin", cardImages, 0, cardImages.length, 0);
                
                paintLoading(g, 40);
				boolean isInitCommonNewImg = false;
				if(characterImages == null)
				{
					isInitCommonNewImg = true;
					characterImages = new Image[16];
				}
                characterImages[0] = getBankImage("/bg.bin", roadSpriteSet);
                characterImages[1] = getBankImage("/window.bin", 0);
                paintLoading(g, 45);
                copyImageBankRange("/window.bin", characterImages, 3, 9, 2, isInitCommonNewImg);
                
                paintLoading(g, 55);
                characterImages[14] = getBankImage("/bg.bin", 9);
                paintLoading(g, 65);
                characterImages[13] = getBankImage("/bg.bin", 11);
                paintLoading(g, 75);
				paintLoading(g, 80);

                System.gc();
                boolean isInitToonNewImg = false;
                if (bgImages == null)
                {
                    bgImages = new Image[2];
                    isInitToonNewImg = true;
                }
                bgImages[0] = getBankImage("/bg.bin", 8);
                System.gc();
                paintLoading(g, 90);
                boolean isInitBgObjNewImg = false;
                if (enemyImages == null)
                {
                    enemyImages = new Image[6];
                    isInitBgObjNewImg = true;
                }
                copyImageBank("/sprint_bg.bin", enemyImages, 0, 6, 0);
                System.gc();
                paintLoading(g, 100);                

                // Maps a byte to 0..100. About 68% of draws give level 0, 20% give level 1 and 12%
                // give level 2.
                assistLevel = 100 * (random.nextInt() & 0xff) / 255;
				
                if (assistLevel < 68)
                {
                    assistLevel = 0;
                }
                else if (assistLevel < 88)
                {
                    assistLevel = 1;
                }
                else
                {
                    assistLevel = 2;
                }
				
				colors[0] = rgb(128, 128, 128);
				colors[1] = rgb(128+10, 128+10, 128+10);
				colors[2] = rgb(128-10, 128-10, 128-10);
				colors[3] = rgb(64, 128, 255);
				colors[4] = rgb(64+20, 128+40, 255);
				colors[5] = rgb(64+32, 128+64, 255);

				if (assistLevel != 0)
				{
					colors[0] = rgb(128-15, 128-15, 128-15);
					colors[1] = rgb(128-10, 128-10, 128-10);
					colors[2] = rgb(128-20, 128-20, 128-20);
					colors[3] = rgb(255-63, 255-63, 255-63);
					colors[4] = rgb(255-47, 255-47, 255-47);
					colors[5] = rgb(255-37, 255-37, 255-37);
				}
				
				int usedBrand;
				
				usedBrand = 0;
				
				// give the other racers every id except the player's
				for (int j = 1; j != fadeTarget ; j++)
				{
					if (usedBrand == characterIds[0])
					{
						usedBrand++;
					}
					characterIds[j] = usedBrand++;
				}
				for (int j2 = 0; j2 < 3; j2++)
                {
                    // paletteData holds 12 bytes per character from offset 288, 4 bytes per entry.
                    // Byte 3 times 100 is the max health. Bytes are signed, so values over 127
                    // turn negative.
                    maxHealth[0][j2] = paletteData[288 + characterIds[0] * 3 * 4 + j2 * 4 + 3] * 100;
                    health[0][j2] = maxHealth[0][j2];
                }
                for (int z = 0; z < 7; z++)
                {
                    clockValues[z] = 0;
                }
				
                rewards = new int[3];
                levels = new int[7];
                for (int j = 0; j != fadeTarget; j++)
                {
                    levels[j] = fadeTarget - 1 - j;
                }
                // shuffle the starting order of everyone but the player
                for (int j = 1; j != fadeTarget; j++)
                {
                   
                    // With seven racers this yields 1..6 and never 0, so the player keeps level 6
                    // and the lowest start position.
                    usedBrand = (random.nextInt() & 0xff) * (fadeTarget - 2) / 255 + 1;
                    
                    if (usedBrand > fadeTarget - 1)
                    {
                        usedBrand = fadeTarget - 1;
                    }
                    int tmp = levels[j];
                    levels[j] = levels[usedBrand];
                    levels[usedBrand] = tmp;
                }
                for (int l = 0; l < 3; l++)
                {
                    // rewards was just zeroed, so this is 3400 plus byte 0 scaled by 50. A byte of
                    // 20 gives 4400. Only row 0 is set.
                    lanePosition[0][l] = rewards[l] * 300 + 3400 + paletteData[288 + characterIds[0] * 3 * 4 + l * 4 + 0] * 5000 / 100;
                }
                baseDistance = 1000;
                for (int i2 = 0; i2 != fadeTarget; i2++)
                {
                    laneIndexMap[i2][0] = 0;
                    laneIndexMap[i2][1] = 1;
                    laneIndexMap[i2][2] = 2;
                    heights[i2][laneIndexMap[i2][0]] = 75;
                    heights[i2][laneIndexMap[i2][1]] = 75;
                    heights[i2][laneIndexMap[i2][2]] = 75;
                    if(finished)
                    {
                        positions[i2][laneIndexMap[i2][0]] = 216;
                    }
                    else
                    {
                        // Levels 6..0 give 64..448 in steps of 64. For stageCode 1 they give
                        // 24..216 in steps of 32. From stageCode 2 on, everyone starts at 216.
                        positions[i2][laneIndexMap[i2][0]] = 448 - levels[i2] * 64;

                        if(stageCode % 2 != 0)
                        {
                            positions[i2][laneIndexMap[i2][0]] = 216 - levels[i2] * 32;
                        }
                    }
                    // Each racer's second and third entries trail the first by 26, e.g. 64, 38,
                    // 12.
                    positions[i2][laneIndexMap[i2][1]] = positions[i2][laneIndexMap[i2][0]] - 26;
                    positions[i2][laneIndexMap[i2][2]] = positions[i2][laneIndexMap[i2][1]] - 26;
                    cardY[i2][laneIndexMap[i2][0]] = 0;
                    cardY[i2][laneIndexMap[i2][1]] = 1;
                    cardY[i2][laneIndexMap[i2][2]] = 2;
                    laneType[i2][laneIndexMap[i2][0]] = characterIds[i2];
                    laneType[i2][laneIndexMap[i2][1]] = characterIds[i2];
                    laneType[i2][laneIndexMap[i2][2]] = characterIds[i2];
                    laneDelay[i2] = 1000 * 4;
                }
                keyBindings = null;
                keyDefaults = null;
                keyBindings = new int[((int)dis.readShort())];
                keyDefaults = new int[keyBindings.length];
			
				// each byte packs four 2-bit road codes; 1 raises and 2 lowers the running level
                for (int index = 0; index < keyBindings.length / 4 + keyBindings.length % 4; index++)
                {
				
                    byte b = dis.readByte();
                    int slot = 0;
                    for (int col = 0; col < 8; col += 2)
                    {
                        slot = index * 4 + col / 2;
						if(keyBindings.length <= slot)
						{
							break;
						}
						
                        // Codes are taken from the low bits up. keyDefaults holds the level before
                        // the code applies, so codes 1,1,2,0 give defaults 0,1,2,1.
                        keyBindings[slot] = b >> col & 3;
                        keyDefaults[slot] = roadLevel;
						if (keyBindings[slot] == 1)
                        {
                            roadLevel++;
                        }
                        else if (keyBindings[slot] == 2)
                        {
                            roadLevel--;
                        }
                    }		

				    if(keyBindings.length <= slot)
					{
						break;
					}
                }
                // Each item takes 3 bytes: a short followed by a lane byte.
                itemSlots = new int[(int)dis.readShort()][4];
                
                for (int I = 0; I < itemSlots.length; I++)
                {
			
					short item_type = dis.readShort();
					
					byte item_lanes = dis.readByte();
					
					// item_type packs a 12-bit value over a 4-bit value, so 0x1234 gives 291 and
					// 4. Each lane nibble is offset by 8, giving -8..7, so 0x9A gives 1 and 2.
					itemSlots[I][0] = (short)((item_type >> (4))& (0xfff));
					itemSlots[I][1] = (byte)(((item_lanes >> 4) & 0xf) - 8);
					itemSlots[I][2] = (byte)(((item_lanes & 0xf)) - 8);
					itemSlots[I][3] = (byte)(((item_type)) & (0xf));
                }
                dis.close();
                System.gc();
				
                Thread.sleep(1);
				
				for (int aaaa = 0; aaaa < 3; ++aaaa)
				{
					assistLanes[aaaa] = -1;	
					int maxPlus = 0;
					int[] keyLanesMinus = null;
					 
	                if (aaaa == 0)
                    {
                            keyLanesMinus = distanceScores;
					}
					else if (aaaa == 1)
					{
 						keyLanesMinus = speedScores;
					}
					else if (aaaa == 2)
                    {
                            keyLanesMinus = bestScores;                    
					} 
					
					// the first table ranks lowest first, the others highest first
					for (int bbbb = 1; bbbb < 7; ++bbbb)
                    {
				      // Table 0 picks its smallest entry and the others pick their largest. Ties
				      // keep the lower index, and only the first 7 entries are compared.
				      if (keyLanesMinus[maxPlus] * (aaaa == 0 ? -1 : 1) < keyLanesMinus[bbbb] * (aaaa == 0 ? -1 : 1))
                            {
                                maxPlus = bbbb;
                            }
                    }
					 
                    boolean usedLane = false;
                    for (int cccc = 0; cccc < aaaa; ++cccc)
                    {
                        if (assistLanes[cccc] == assistLanes[aaaa])
                        {
                            usedLane = true;
                        }
                    }
					
					if (usedLane)
					{
						maxPlus = -1;
					}
                    
                    // The entry stays -1 unless the chosen score is positive.
                    if (maxPlus != -1 && keyLanesMinus[maxPlus] > 0)
                    {
                        assistLanes[aaaa] = maxPlus;
                    }
				}
			
                frameTime = System.currentTimeMillis();
                // Keeps the loading screen up for at least 2000 ms, counted from the frameTime
                // held on entry. If 500 ms have elapsed, it sleeps 1500 more.
                if (frameTime - startTime < 2000L)
                {
                    Thread.sleep(2000L - (frameTime - startTime));
                } 
            }
            catch (Exception e)
            {
            }
            // This runs even if reading failed. If the failure came before loadStep was zeroed,
            // loadStep stays above 9 and the next call loads again.
            effects = new int[fadeTarget];
            effectDurations = new int[fadeTarget];
            coin = 0;
            dilemmaState = 0;
            lanePos = 0;
            finishLane = 8;
            // endIndex stops 8 codes before the end of the road data.
            endIndex = keyBindings.length - 8;	
            waterLimit = 0;
            blinkState = 0;
            time = 0;
            keyFlags = 0;
            dilemmaFlag = 0;
            flag = 0;
            state = 0;
            typeCount = 0;
            phase = 1;
            soundOn = true;
            page = 9;
            // A nonzero fade restarts at 3, and zero stays zero.
            if (fadeAlpha != 0)
            {
                fadeAlpha = 3;
            }
            playMusicTrack(4, 1);
            alignment = 0;
			
			// Integer math: 508 codes give 500 * 40 / 100 = 200.
			distanceKm = (keyBindings.length - 8) * 40/ 100;
			setSoftKeyLabel(0, menuLabels[7]);
			setSoftKeyLabel(1, null);
		}


	}
}
