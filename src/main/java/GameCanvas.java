import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: shared game state, colour constants, and start-up loading of the
// font, image and map data.
public class GameCanvas extends FullCanvas {


    public static Image canvasImage;

    public static Font smallFont = null;

    public static Font largeFont = null;

    public static boolean soundOn = true;

    public static int frameCounter2 = 0;

    public static int scrollOffset;

    public static int fadeLevel = 0;

    public static int drawPriority = 0;

    public static Image backgroundImage;

    public static Image hintImageAlt;

    public static Image splashImage;

    public static Image backdropImage;

    public static int blinkPhase3 = 0;

    public static int comboCount = 0;

    public static int bgAnimFrame = 0;

    public static boolean bgFlip = true;

    public static Image overlayImage = null;

    public static Image[] backgroundImages = null;

    public static Image[] markerImages = null;

    public static Image[] cardImages = null;

    public static Image[] enemyImages = null;

    public static Image[] badgeImages = null;

    public static Image[] badgeImages2 = null;

    public static Image[] hudImages = null;

    public static Image[] bgImages = null;

    public static Image[] characterImages = null;

    public static Image[] trapImages = null;

    public static Image[] windowFrames = null;

    public static Image[] loadingImages = null;

    public static Image[] fontImages = null;

    public static Image[] bannerImages = null;

    public static final int pinkColor = packRgb(254, 144, 189);

    public static final int lightPinkColor = packRgb(249, 210, 228);

    public static final int highlightColor = packRgb(249, 183, 15);

    public static final int whiteColor = packRgb(255, 255, 255);

    public static final int grayColor = packRgb(128, 128, 128);

    public static final int yellowColor = packRgb(255, 255, 100);

    public static final int COLOR_ORANGE = packRgb(255, 190, 0);

    public static final int darkGoldColor = packRgb(190, 150, 0);

    public static final int blackColor = packRgb(0, 0, 0);

    /**
     * Built from the same components as whiteColor, so both hold the same value.
     */
    public static final int COLOR_LIGHT = packRgb(255, 255, 255);

    public static int pendingAction = 0;

    /**
     * Order matters: each name's position is its index in imageBanks, filled by loadImageSets.
     */
    static final java.lang.String[] imageFileNames = new String[]{"/bg_obj.bin", "/bg.bin", "/cycle.bin", "/sprint_bg.bin", "/stage_select.bin", "/team_select.bin", "/title.bin", "/trap.bin", "/window.bin", "/loading.bin", "/softkeys.bin", "/xf__en.bin", "/xf__de.bin", "/xf__fr.bin", "/xf__it.bin", "/xf__pt.bin", "/xf__cz.bin", "/xf__es.bin", "/menu_bg.bin"};

    /**
     * One bank per entry of imageFileNames, at the same index. Adding or reordering a file name
     * changes which index every bank is found at. The inner arrays stay null until loadImageSets
     * fills them.
     */
    public static Image[][] imageBanks = new Image[imageFileNames.length][];

    /**
     * The list holds 21 entries, and each one's position is its index in mapData.
     */
    static final java.lang.String[] mapFileNames = new String[]{"/map1.bin", "/map2.bin", "/map3.bin", "/map4.bin", "/map5.bin", "/map6.bin", "/map7.bin", "/map8.bin", "/map9.bin", "/map10.bin", "/map11.bin", "/map12.bin", "/map13.bin", "/map14.bin", "/map15.bin", "/map16.bin", "/map17.bin", "/map18.bin", "/map19.bin", "/map20.bin", "/map21.bin"};

    /**
     * Parallel to mapFileNames: mapData[i] holds the bytes of mapFileNames[i], and it stays null
     * until loadMapData reads it.
     */
    public static byte[][] mapData = new byte[mapFileNames.length][];

    public static Random random = null;

    public static Graphics graphics;

    public static int x;

    public static long lastInputTime = 0L;

    public static long frameTime = 0L;

    public static int y;

    public static int z;

    public static int pendingEvent = 0;

    public static boolean[] keyPressed = new boolean[20];

    public static String[] characterSets;

    public static int[][] glyphWidths;

    public static int currentMenu = 0;

    /**
     * All arrays from here to laneIndexMap share the [7][3] shape, so an index pair valid for one
     * is valid for all. characterIds and the other length-7 arrays below match the first
     * dimension.
     */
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

    public static int[][] laneType = new int[7][3];

    public static int[][] laneIndexMap = new int[7][3];

    public static int[] characterIds = new int[7];

    public static int[] cooldowns = new int[7];

    public static int[] effectTypes = new int[7];

    public static int[] effectCounts = new int[7];

    public static int[] itemTypes = new int[7];

    public static int chosenTeam = 0;

    public static int cursorPos;

    public static boolean hidden = false;

    public static boolean isRunning = false;

    public static boolean isGameOver = false;

    public static boolean isMuted = false;

    public static boolean isPlaying = false;

    public static int difficulty;

    public static int blinkPhase = 0;

    public static int cameraX;

    /**
     * Same [7][3] shape as the per-slot arrays above. laneDelay and levels have length 7.
     */
    public static int[][] lanePosition = new int[7][3];

    public static int[] laneDelay = new int[7];

    public static int[] levels = new int[7];

    public static int baseDistance;

    public static int frameIndex = 0;

    public static int dashState = 0;

    public static int comboBonus = 0;

    public static int phase = 0;

    public static int mapIndex;

    public static int bestStage;

    public static int endCount = 0;

    public static int[] keyCodesFire = new int[]{1, 2, 8, 16, 17};

    public static int[] keyCodesMove = new int[]{9, 10, 11, 13, 14, 15};

    public static int[] keyBindings;

    public static int[] keyDefaults;

    public static int finishLane;

    public static int endIndex;

    public static int rankIndex;

    public static int dashDirection;

    /**
     * These five stat arrays all have length 10, so one index addresses the same entry in each.
     */
    public static int[] hpBars = new int[10];

    public static int[] expBars = new int[10];

    public static int[] mpBars = new int[10];

    public static int[] atkValues = new int[10];

    public static int[] defValues = new int[10];

    public static int[] baseStats = new int[4];

    public static int[] buttonPrev = new int[4];

    public static int cursorSpeed;

    public static int cursorOffset;

    public static int frameCounter = 0;

    public static int musicVolume = 0;

    public static int[] rewards = new int[3];

    public static int[] directionOffsets = new int[]{0, -10, 20, 10, 2, -12, 30, 12, 2, -17, 22, 14, 0, -10, 20, 10, 3, -7, 10, 7, 3, -7, 10, 7, 0, -6, 16, 6, 3, -4, 9, 4, 2, -7, 12, 7};

    public static int[][] routeTable;

    public static int animFrame = 0;

    public static int animTimer = 0;

    public static int animPhase = 0;

    public static int[] itemX = new int[16];

    public static int[] particleY = new int[16];

    public static int[] particleHeight = new int[16];

    public static int[] clockValues = new int[7];

    /**
     * Only the outer length is fixed at 7. Each row stays null until assigned.
     */
    public static int[][] frameTables = new int[7][];

    /**
     * Starts as an empty array rather than null, so reading its length gives 0 before any
     * checkpoints are set.
     */
    public static int[] checkpoints = new int[0];

    /**
     * bestScores, speedScores and distanceScores all have length 10.
     */
    public static int[] bestScores = new int[10];

    public static int[] speedScores = new int[10];

    public static int[] distanceScores = new int[10];

    /**
     * The bonus arrays and assistLanes share length 3.
     */
    public static int[] bonusValues = new int[3];

    public static int[] bonusTimes = new int[3];

    public static int[] bonusCounts = new int[3];

    public static int[] assistLanes = new int[3];

    public static int assistLevel;

    public static int bonusAccum;

    public static int bonusState;

    public static int bonusTimer;

    public static int screenWidth2;

    public static int cameraOffset;

    public static int[] colors = new int[6];

    public static byte[] dataBuffer;

    public static int loadStep = 0;

    public static int characterIndex = 0;

    public static int ammoCount = 0;

    public static int cursorBlink = 0;

    public static int cursorDir = 0;

    public static int energyLevel = 0;

    public static int armorLevel = 0;

    public static int luckFactor = 0;

    public static int animStep = 0;

    public static int fadeAlpha;

    public static int fadeTarget;

    public static boolean finished;

    public static int waitFrames = 0;

    public static int boostActive;

    public static int blinkPhase2;

    public static int effectTimer;

    public static boolean animating = false;

    public static int effectIndex = 0;

    public static int[] effects;

    public static int[] effectDurations;

    public static int animFrame2 = 0;

    public static int[] animOrder;

    public static int cursorDirX;

    public static int cursorDirY;

    public static int lastMoveDir;

    public static int lastShotDir;

    public static java.lang.String[] labelsA = null;

    public static java.lang.String[] countryNames = null;

    public static java.lang.String[] dialogLabels = null;

    public static java.lang.String[] mapDistances = null;

    String[] helpTexts;

    String[][] tipTexts;

    public static java.lang.String[] menuLabels = null;

    public static java.lang.String[] fontTexts = null;

    public static java.lang.String[] itemLabels = null;

    public static java.lang.String[] bgTopics = null;

    public static java.lang.String[] characterNames;

    public static java.lang.String[] memSelect = null;

    public static java.lang.String[] ingameTexts = null;

    public static java.lang.String[] characterDescriptions = null;

    public static java.lang.String[] mapTexts = null;

    public static java.lang.String[] langCodes;

    public static java.lang.String[] langNames;

    public static java.lang.String languageKey = "language";

    public static boolean running = true;

    public static IniFile langLoader = null;

    public static int careerLevel = 0;

    public static int languageCount;

    public static boolean clipPending = false;

    public static int screenWidth = 0;

    public static int screenHeight = 0;

    public static int offsetX = 0;

    public static int offsetY = 0;

    public static boolean showHelp = false;

    public static SoundPlayer audio = null;

    public static int fadeCounter = 0;

    public static int bgOffset = 0;

    public static int pressedKey = -1;

    public static int dirtyFlags = 0;

    public static long startMillis = 0L;

    public static int currentColor = 0;

    /**
     * These final instance fields are fixed per instance and are set before the constructor body
     * runs.
     */
    final int layerCount = 4;

    final int originX = 1;

    final int originY = 2;

    final int bonusLimit = 2;

    public final int bottomMargin = 70;

    static final int[][][] levelGrids = new int[][][]{new int[][]{new int[]{125, 192}, new int[]{126, 192}, new int[]{127, 195}, new int[]{128, 136}, new int[]{129, 136}, new int[]{130, 144}, new int[]{131, 90}, new int[]{132, 29}, new int[]{133, 76}, new int[]{140, 247}, new int[]{141, 12}, new int[]{142, 142}, new int[]{149, 229}, new int[]{150, 229}, new int[]{151, 229}, new int[]{152, 228}, new int[]{153, 22}, new int[]{154, 132}, new int[]{155, 229}, new int[]{156, 229}, new int[]{157, 229}, new int[]{161, 136}, new int[]{162, 136}, new int[]{163, 144}, new int[]{164, 192}, new int[]{165, 192}, new int[]{166, 195}, new int[]{890, 196}, new int[]{891, 151}, new int[]{892, 26}, new int[]{893, 104}}, new int[][]{new int[]{131, 20}, new int[]{132, 60}, new int[]{133, 130}, new int[]{137, 0}, new int[]{139, 100}, new int[]{140, 0}, new int[]{141, 0}, new int[]{142, 255}, new int[]{143, 220}, new int[]{144, 130}, new int[]{145, 80}, new int[]{146, 250}, new int[]{147, 200}, new int[]{149, 150}, new int[]{150, 220}, new int[]{152, 75}, new int[]{153, 150}, new int[]{154, 255}, new int[]{155, 150}, new int[]{156, 220}, new int[]{890, 75}, new int[]{891, 103}, new int[]{892, 214}, new int[]{893, 106}}, new int[][]{new int[]{131, 70}, new int[]{132, 70}, new int[]{133, 120}, new int[]{137, 20}, new int[]{138, 20}, new int[]{139, 60}, new int[]{140, 80}, new int[]{141, 80}, new int[]{142, 120}, new int[]{144, 110}, new int[]{145, 60}, new int[]{146, 240}, new int[]{147, 180}, new int[]{148, 100}, new int[]{149, 220}, new int[]{150, 220}, new int[]{152, 160}, new int[]{153, 160}, new int[]{154, 220}, new int[]{155, 220}, new int[]{156, 220}, new int[]{890, 25}, new int[]{891, 149}, new int[]{892, 223}, new int[]{893, 156}}, new int[][]{new int[]{131, 30}, new int[]{132, 10}, new int[]{133, 0}, new int[]{137, 140}, new int[]{138, 10}, new int[]{139, 0}, new int[]{140, 255}, new int[]{141, 50}, new int[]{142, 0}, new int[]{143, 220}, new int[]{144, 150}, new int[]{145, 80}, new int[]{146, 250}, new int[]{147, 230}, new int[]{148, 150}, new int[]{149, 150}, new int[]{150, 80}, new int[]{151, 20}, new int[]{152, 75}, new int[]{153, 20}, new int[]{154, 0}, new int[]{155, 150}, new int[]{156, 80}, new int[]{157, 20}, new int[]{158, 30}, new int[]{159, 10}, new int[]{161, 75}, new int[]{162, 20}, new int[]{163, 0}, new int[]{164, 150}, new int[]{165, 80}, new int[]{166, 20}, new int[]{890, 173}, new int[]{891, 242}, new int[]{892, 250}, new int[]{893, 20}}, new int[][]{new int[]{131, 130}, new int[]{133, 55}, new int[]{137, 150}, new int[]{139, 50}, new int[]{140, 255}, new int[]{141, 0}, new int[]{142, 100}, new int[]{143, 255}, new int[]{144, 150}, new int[]{145, 90}, new int[]{146, 255}, new int[]{147, 230}, new int[]{148, 150}, new int[]{149, 255}, new int[]{150, 150}, new int[]{151, 220}, new int[]{152, 200}, new int[]{154, 110}, new int[]{155, 255}, new int[]{156, 150}, new int[]{157, 220}, new int[]{158, 130}, new int[]{159, 30}, new int[]{160, 55}, new int[]{161, 200}, new int[]{162, 75}, new int[]{163, 110}, new int[]{164, 255}, new int[]{165, 150}, new int[]{166, 220}, new int[]{890, 50}, new int[]{891, 29}, new int[]{892, 147}, new int[]{893, 75}}, new int[][]{new int[]{131, 15}, new int[]{132, 100}, new int[]{133, 40}, new int[]{137, 150}, new int[]{138, 75}, new int[]{140, 255}, new int[]{141, 150}, new int[]{142, 26}, new int[]{149, 80}, new int[]{150, 255}, new int[]{151, 150}, new int[]{152, 20}, new int[]{153, 160}, new int[]{154, 60}, new int[]{155, 80}, new int[]{156, 255}, new int[]{157, 150}, new int[]{890, 45}, new int[]{891, 5}, new int[]{892, 239}, new int[]{893, 48}}};

    private static java.lang.String[] lastSource = null;

    private static java.lang.String[][] creditLines = null;

    /**
     * routeA and routeB each hold 21 points, the same count as mapFileNames has entries.
     */
    static final int[][] routeA = new int[][]{new int[]{9, 22}, new int[]{12, 25}, new int[]{17, 22}, new int[]{22, 20}, new int[]{26, 18}, new int[]{37, 14}, new int[]{47, 11}, new int[]{50, 13}, new int[]{48, 18}, new int[]{45, 34}, new int[]{47, 33}, new int[]{46, 37}, new int[]{37, 45}, new int[]{29, 48}, new int[]{21, 49}, new int[]{15, 47}, new int[]{18, 46}, new int[]{29, 41}, new int[]{34, 34}, new int[]{37, 33}, new int[]{28, 12}};

    static final int[][] routeB = new int[][]{new int[]{9, 22}, new int[]{13, 26}, new int[]{17, 27}, new int[]{22, 23}, new int[]{26, 22}, new int[]{37, 17}, new int[]{47, 14}, new int[]{55, 13}, new int[]{50, 18}, new int[]{45, 36}, new int[]{49, 33}, new int[]{49, 37}, new int[]{42, 47}, new int[]{35, 48}, new int[]{26, 49}, new int[]{15, 48}, new int[]{18, 47}, new int[]{29, 45}, new int[]{34, 34}, new int[]{38, 34}, new int[]{32, 15}};

    static int headerHeight = 16;

    /**
     * Static fields are initialised in declaration order, so this copies highlightColor's value
     * once, after packRgb has already run for it at its earlier line. Moving this line above
     * highlightColor is an illegal forward reference and will not compile.
     */
    static int menuHighlightColor = highlightColor;

    static int menuBorderColor = highlightColor;

    static int shadowColor = packRgb(0, 0, 0);

    /**
     * menuAccentColor takes a one-time copy of menuBorderColor at class initialisation. Assigning
     * menuBorderColor later does not change menuAccentColor.
     */
    static int menuAccentColor = menuBorderColor;

    static int timeoutMillis = 5000;

    static boolean isDemoMode = false;

    /**
     * Copies headerHeight as it stands at class initialisation (16), so cellSize starts at 16.
     * Later changes to headerHeight do not carry over.
     */
    static int cellSize = headerHeight;

    public final int viewWidth = 0;

    public final int viewHeight = 1;

    protected Command leftCommand;

    protected Command rightCommand;

    protected int keyState;

    protected static Image backButtonImage = null;

    public boolean codeEntered = false;

    /**
     * Has the same length as cheatCode (4); inputIndex selects the slot to write.
     */
    int[] inputBuffer = new int[4];

    int inputIndex = 0;

    int[] cheatCode = new int[]{35, 53, 54, 42};

    int lastKey = 0;

    Random canvasRandom = new Random();

    /**
     * The first three entries are identical, and the fourth, fifth and sixth differ. Indices here
     * must stay within the 6 entries.
     */
    static int[] menuPalette = new int[]{packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84), packArgb(0, 255, 255, 255), packArgb(0, 40, 40, 150), packArgb(0, 255, 153, 0)};

    static int[] labelPalette = new int[]{packArgb(0, 255, 255, 255), packArgb(0, 255, 153, 0)};

    static int[] titlePalette = new int[]{packArgb(0, 255, 255, 255), packArgb(0, 255, 255, 255), packArgb(0, 255, 255, 255), packArgb(0, 255, 153, 0)};

    static int layoutWidth;

    static int layoutHeight;

    static byte[][] layoutData;

    static byte[][] overlayData;

    static int overlayWidth;

    static int overlayHeight;

    static byte[][] fadeData;

    static int fadeDuration = 150;

    static byte[][] effectData;

    /**
     * In MIDP terms, face 64 is FACE_PROPORTIONAL and style 0 is STYLE_PLAIN. Size 8 is SIZE_SMALL
     * and size 0 is SIZE_MEDIUM.
     */
    public void loadFonts() {
        // A single try covers all four steps. If one of them throws, the fields after it keep
        // their earlier values, for example random stays null.
        try {
            smallFont = Font.getFont(64, 0, 8);
            largeFont = Font.getFont(64, 0, 0);
            random = new Random();
            startMillis = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Each call replaces the arrays with new ones whose slots are all null, dropping any images
     * already stored in them.
     */
    public void allocateImageArrays() {
        backgroundImages = new Image[4];
        markerImages = new Image[1];
        cardImages = new Image[30];
        enemyImages = new Image[6];
        badgeImages = new Image[10];
        badgeImages2 = new Image[3];
        hudImages = new Image[4];
        bgImages = new Image[2];
        characterImages = new Image[16];
        trapImages = new Image[9];
        windowFrames = new Image[14];
        loadingImages = new Image[1];
        bannerImages = new Image[10];
    }

    /**
     * Loads every bank in imageFileNames order, then steps drawRevealGrid until it returns true.
     * Any exception ends the method quietly. Banks after the failing one stay null, and the reveal
     * loop is skipped.
     */
    public void loadImageSets() {
        int index = 0;
        try {
            for (; index < imageFileNames.length; ++index) {
                imageBanks[index] = loadImageBank(imageFileNames[index]);
                // A collection and a 1 ms sleep between files give other threads a chance to run
                // during the long load.
                System.gc();
                Thread.sleep(1L);
            }
            // Step the reveal animation until it reports completion.
            boolean done = false;
            while (!done) {
                // imageLoadCount is never reset here, so a second call continues counting from
                // where the first stopped. The loop only ends when drawRevealGrid returns true.
                done = drawRevealGrid(graphics, imageLoadCount++);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads each map in mapFileNames order. The first exception stops the loop silently and leaves
     * that map and every later one null.
     */
    public void loadMapData() {
        int index = 0;
        try {
            for (; index < mapFileNames.length; ++index) {
                mapData[index] = readResourceBytes(mapFileNames[index]);
                System.gc();
                Thread.sleep(1L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Instance field initialisers run before the constructor body, so this reads the canvas width
     * during construction and never updates it. Integer division rounds down: a width of 176 gives
     * 88 and 175 gives 87.
     */
    final int centerX = getWidth() / 2;

    public GameCanvas() {
    }

    int cellWidth = 2;

    int cellPad = 2;

    /**
     * Counts drawRevealGrid steps across calls. It starts at 0 for each new canvas.
     */
    int imageLoadCount = 0;

    int[] particleData = new int[20];
}
