import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordStoreException;


// Main game canvas: shared game state, colour constants, and start-up loading of the
// font, image and map data.
public class GameCanvas extends FullCanvas {



    public static Image canvasImage;

    public static Font smallFont = null;

    public static Font largeFont = null;

    public static boolean soundOn = true;

    public static int frameCounter2 = 0;

    public static int scrollOffset;

    public static int itemWarningY = 0;

    public static int loadingProgress = 0;

    public static Image logoImage;

    public static Image logoWipeImage;

    public static Image splashImage;

    public static Image backdropImage;

    public static int paintScreen = 0;

    public static int teamSelectFrame = 0;

    public static int bgAnimFrame = 0;

    public static boolean markerVisible = true;

    public static Image overlayImage = null;

    public static Image[] backgroundImages = null;

    public static Image[] markerImages = null;

    public static Image[] cycleImages = null;

    public static Image[] sprintBgImages = null;

    public static Image[] badgeImages = null;

    public static Image[] stageImages = null;

    public static Image[] hudImages = null;

    public static Image[] bgImages = null;

    public static Image[] raceImages = null;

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
    static final String[] imageFileNames = new String[]{"/bg_obj.bin", "/bg.bin", "/cycle.bin", "/sprint_bg.bin", "/stage_select.bin", "/team_select.bin", "/title.bin", "/trap.bin", "/window.bin", "/loading.bin", "/softkeys.bin", "/xf__en.bin", "/xf__de.bin", "/xf__fr.bin", "/xf__it.bin", "/xf__pt.bin", "/xf__cz.bin", "/xf__es.bin", "/menu_bg.bin"};

    /**
     * One bank per entry of imageFileNames, at the same index. Adding or reordering a file name
     * changes which index every bank is found at. The inner arrays stay null until loadImageSets
     * fills them.
     */
    public static Image[][] imageBanks = new Image[imageFileNames.length][];

    /**
     * The list holds 21 entries, and each one's position is its index in mapData.
     */
    static final String[] mapFileNames = new String[]{"/map1.bin", "/map2.bin", "/map3.bin", "/map4.bin", "/map5.bin", "/map6.bin", "/map7.bin", "/map8.bin", "/map9.bin", "/map10.bin", "/map11.bin", "/map12.bin", "/map13.bin", "/map14.bin", "/map15.bin", "/map16.bin", "/map17.bin", "/map18.bin", "/map19.bin", "/map20.bin", "/map21.bin"};

    /**
     * Parallel to mapFileNames: mapData[i] holds the bytes of mapFileNames[i], and it stays null
     * until loadMapData reads it.
     */
    public static byte[][] mapData = new byte[mapFileNames.length][];

    public static Random random = null;

    public static Graphics graphics;

    public static int x;

    public static long lastInputTime = 0L;

    public static long curTime = 0L;

    public static int currentKeyFlags;

    public static int z;

    public static int pendingEvent = 0;

    public static boolean[] keyPressed = new boolean[20];

    public static String[] fontCharacters;

    public static int[][] fontWidths;

    public static int fontSlot = 0;

    /**
     * All arrays from here to laneIndexMap share the [7][3] shape, so an index pair valid for one
     * is valid for all. characterIds and the other length-7 arrays below match the first
     * dimension.
     */
    public static int[][] positions = new int[7][3];

    public static int[][] heights = new int[7][3];

    public static int[][] elevationOffsets = new int[7][3];

    public static int[][] moveStates = new int[7][3];

    public static int[][] terrainTypes = new int[7][3];

    public static int[][] extraOffsets = new int[7][3];

    public static int[][] health = new int[7][3];

    public static int[][] maxHealth = new int[7][3];

    public static int[][] pedalFrames = new int[7][3];

    public static int[][] pedalTicks = new int[7][3];

    public static int[][] riderTeamIds = new int[7][3];

    public static int[][] laneIndexMap = new int[7][3];

    public static int[] characterIds = new int[7];

    public static int[] cooldowns = new int[7];

    public static int[] effectTypes = new int[7];

    public static int[] effectCounts = new int[7];

    public static int[] itemTypes = new int[7];

    public static int chosenTeam = 0;

    public static int gameState;

    public static boolean needsRepaint = false;

    public static boolean savePending = false;

    public static boolean careerFinished = false;

    public static boolean rankingFromRace = false;

    public static boolean isTick = false;

    public static int ridersPerTeam;

    public static int blinkPhase = 0;

    public static int cameraX;

    /**
     * Same [7][3] shape as the per-slot arrays above. teamSpeeds and racePlaces have length 7.
     */
    public static int[][] speedCaps = new int[7][3];

    public static int[] teamSpeeds = new int[7];

    public static int[] racePlaces = new int[7];

    public static int minSpeed;

    public static int frameIndex = 0;

    public static int dashState = 0;

    public static int dashTicks = 0;

    public static int phase = 0;

    public static int mapIndex;

    public static int bestStage;

    public static int endCount = 0;

    public static int[] sprintStages = new int[]{1, 2, 8, 16, 17};

    public static int[] mountainStages = new int[]{9, 10, 11, 13, 14, 15};

    public static int[] roadSlopes;

    public static int[] tileHeights;

    public static int startTile;

    public static int endIndex;

    public static int stageCode;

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

    public static int[] pendingStats = new int[4];

    public static int cursorSpeed;

    public static int kmBannerTimer;

    public static int frameCounter = 0;

    public static int musicVolume = 0;

    public static int[] rewards = new int[3];

    public static int[] itemHitBoxes = new int[]{0, -10, 20, 10, 2, -12, 30, 12, 2, -17, 22, 14, 0, -10, 20, 10, 3, -7, 10, 7, 3, -7, 10, 7, 0, -6, 16, 6, 3, -4, 9, 4, 2, -7, 12, 7};

    public static int[][] routeTable;

    public static int animFrame = 0;

    public static int animTimer = 0;

    public static int animPhase = 0;

    public static int[] particleX = new int[16];

    public static int[] particleY = new int[16];

    public static int[] particleHeight = new int[16];

    public static int[] clockValues = new int[7];

    /**
     * Only the outer length is fixed at 7. Each row stays null until assigned.
     */
    public static int[][] splitTimes = new int[7][];

    /**
     * Starts as an empty array rather than null, so reading its length gives 0 before any
     * checkpoints are set.
     */
    public static int[] checkpoints = new int[0];

    /**
     * rankScores, rankPoints and rankTimes all have length 10.
     */
    public static int[] rankScores = new int[10];

    public static int[] rankPoints = new int[10];

    public static int[] rankTimes = new int[10];

    /**
     * The ranking team arrays and awardHolders share length 3.
     */
    public static int[] rankScoreTeams = new int[3];

    public static int[] rankPointTeams = new int[3];

    public static int[] rankTimeTeams = new int[3];

    public static int[] awardHolders = new int[3];

    public static int weather;

    public static int bonusAccum;

    public static int bonusState;

    public static int bonusTimer;

    public static int raceViewWidth;

    public static int raceViewHeight;

    public static int[] colors = new int[6];

    public static byte[] paramData;

    public static int loadStep = 0;

    public static int menuIndex = 0;

    public static int optionIndex = 0;

    public static int cursorBlink = 0;

    public static int cursorDir = 0;

    public static int splashFrame = 0;

    public static int armorLevel = 0;

    public static int luckFactor = 0;

    public static int statBarStep = 0;

    public static int runMode;

    public static int teamCount;

    public static boolean finished;

    public static int waitFrames = 0;

    public static int boostActive;

    public static int draftTimer;

    public static int raceEndState;

    public static boolean isQuickRace = false;

    public static int steerModeIndex = 0;

    public static int[] steerModes;

    public static int[] steerModeTicks;

    public static int animFrame2 = 0;

    public static int[] animOrder;

    public static int cursorDirX;

    public static int textScrollY;

    public static int demoStep;

    public static int textScrollMax;

    public static String[] teamLeaderNames = null;

    public static String[] countryNames = null;

    public static String[] stageKm = null;

    public static String[] stageTypes = null;

    String[] helpTexts;

    String[][] tipTexts;

    public static String[] softkeyLabels = null;

    public static String[] fontTexts = null;

    public static String[] menuTexts = null;

    public static String[] bgTopics = null;

    public static String[] characterNames;

    public static String[] memSelect = null;

    public static String[] ingameTexts = null;

    public static String[] teamSelectTexts = null;

    public static String[] mapTexts = null;

    public static String[] langCodes;

    public static String[] langNames;

    public static String languageKey = "language";

    public static boolean running = true;

    public static IniFile langLoader = null;

    public static int languageIndex = 0;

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

    public static int soundDisabled = 0;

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

    private static String[] lastSource = null;

    private static String[][] wrappedLines = null;

    /**
     * stageMarkerPoints and stageDotPoints each hold 21 points, the same count as mapFileNames has entries.
     */
    static final int[][] stageMarkerPoints = new int[][]{new int[]{9, 22}, new int[]{12, 25}, new int[]{17, 22}, new int[]{22, 20}, new int[]{26, 18}, new int[]{37, 14}, new int[]{47, 11}, new int[]{50, 13}, new int[]{48, 18}, new int[]{45, 34}, new int[]{47, 33}, new int[]{46, 37}, new int[]{37, 45}, new int[]{29, 48}, new int[]{21, 49}, new int[]{15, 47}, new int[]{18, 46}, new int[]{29, 41}, new int[]{34, 34}, new int[]{37, 33}, new int[]{28, 12}};

    static final int[][] stageDotPoints = new int[][]{new int[]{9, 22}, new int[]{13, 26}, new int[]{17, 27}, new int[]{22, 23}, new int[]{26, 22}, new int[]{37, 17}, new int[]{47, 14}, new int[]{55, 13}, new int[]{50, 18}, new int[]{45, 36}, new int[]{49, 33}, new int[]{49, 37}, new int[]{42, 47}, new int[]{35, 48}, new int[]{26, 49}, new int[]{15, 48}, new int[]{18, 47}, new int[]{29, 45}, new int[]{34, 34}, new int[]{38, 34}, new int[]{32, 15}};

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

    static int logoWidth;

    static int logoHeight;

    static byte[][] logoData;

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
        cycleImages = new Image[30];
        sprintBgImages = new Image[6];
        badgeImages = new Image[10];
        stageImages = new Image[3];
        hudImages = new Image[4];
        bgImages = new Image[2];
        raceImages = new Image[16];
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
    final int barColumns = getWidth() / 2;

    public GameCanvas() {
    }

    /**
     * Start-up loaders: the language list, the saved state, then param.bin, images and sounds.
     */
    public void localInit() {
        loadLanguages();
        loadSaveData();
        loadAssets();
    }

    int blockSize = 2;

    int blockGap = 2;

    /**
     * Counts drawRevealGrid steps across calls. It starts at 0 for each new canvas.
     */
    int imageLoadCount = 0;

    int[] particleData = new int[20];

    /**
     * Full-screen canvas that runs the whole game in gameLoop as one state machine, with gameState as
     * the current screen. All game state is static, so every instance shares it.
     */

    public static Font font = null;
    public static int menuTop;
    public static int textOffset = 0;
    public static int listOffset = 0;
    public static int pageIndex = 0;
    public static int blinkCounter = 0;
    public static Image[] titleImages = null;
    public static Image[] windowImages = null;
    public static Image[] spriteImages = null;
    public static Image[] effectImages = null;
    public static int lineHeight;
    public static long oldTime = 0L;
    public static int keysPressed;
    public static int previousKeyState = 0;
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
    public static int[][] lanePos = new int[7][3];
    public static int[] laneCallback = new int[7];
    public static int rollCount = 0;
    public static int stoneOffsetY = 0;
    public static int[] laneScrollY = new int[7];
    public static int lastMenuStep = 0;
    public static int stoneFrame = 0;
    public static int stoneAnimCounter = 0;
    public static int rankAnimCounter = 0;
    public static int[] laneSpeedX;
    public static int dirX2;
    static byte[][] compressedMaps;
    static byte[][] compressedSprites;
    static byte[][] compressedTiles;
    static int loadSteps = 150;
    static byte[][] compressedSounds;

    /**
     * Loads resources, runs the language picker on first start, then loops forever. Each pass
     * reads keys, runs the handler for gameState and repaints when asked.
     */
    public final void gameLoop() {
        // Any exception that escapes the inner handlers ends gameLoop silently.
        try {
            loadFonts();
            raceViewWidth = getWidth();
            // raceViewHeight is fixed at 128 whatever the device height; screenHeight holds the real height.
            raceViewHeight = 128;
            screenWidth = getWidth();
            screenHeight = getHeight();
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
            loadIntroData();
            // The splash stays up for 3 s, followed by loadSteps calls to drawIntro at least 1 ms
            // apart.
            Thread.sleep(3000);
            for (int i = 0; i < loadSteps; ++i) {
                drawIntro(graphics, i);
                Thread.sleep(1);
            }
            // Release resources
            compressedMaps = null;
            compressedTiles = null;
            compressedSprites = null;
            compressedSounds = null;
            splashImage = null;

            System.gc();
            Thread.sleep(25);
            // Load the image banks
            loadImageSets();
            // languageIndex 0 means no language is chosen yet. The picker loop runs until running
            // turns false, and then savePending makes the first main menu load save.
            if (languageIndex == 0) {
                loadXfonts();
                detectLanguage();
                setSoftKeyLabel(0, "OK");
                setSoftKeyLabel(1, null);
                while (running) {
                    updateSelection();
                    drawLanguagePicker(graphics);
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) { }
                }

                savePending = true;
            }
            // Load resources
            loadTexts(languageIndex - 1);
            loadFontForLanguage(languageIndex - 1);

            // Initial state
            gameState = 6;
            // Starting at 19 makes loadStep 20 on the first tick of state 6, which loads at once
            // and skips the progress bars checked against 20 below.
            loadStep = 19;

            while (true) {
                // Key bit masks
                int[] keyCodes = {8208, 4100, 16448, 33024, 131072, 262144, 65568};

                currentKeyFlags = keysPressed = consumeKeyFlags();
                // keysPressed keeps only the bits that are set now but were clear on the last
                // pass. For example, previous 0x0004 and current 0x0006 give 0x0002, so holding a
                // key fires it once.
                keysPressed = (keysPressed ^ previousKeyState) & keysPressed;
                previousKeyState = currentKeyFlags;
                int i = 0;
                do {
                    keyPressed[i] = (keysPressed & keyCodes[i]) != 0;
                    // previousKeyState already holds this pass's raw flags, so entries 7 to 13
                    // mean "held now", while entries 0 to 6 mean "newly pressed".
                    keyPressed[i + 7] = (previousKeyState & keyCodes[i]) != 0;
                } while (++i != 7);

                isTick = false;
                curTime = System.currentTimeMillis();
                // oldTime 0 means "restart the window". Menu moves clear it, so the next tick
                // comes a full 70 ms after the move.
                if (oldTime == 0) {
                    oldTime = curTime;
                }
                // isTick marks a game tick, true at most once per 70 ms. Animation, loaders and
                // update() only advance on ticks; key handling runs on every pass.
                if (curTime - oldTime >= 70) {
                    // cursorBlink is set to 1 by a menu move and cleared on the first tick after
                    // it. It is never toggled while 0, so it acts as a one-shot that forces one
                    // more redraw.
                    if (cursorBlink != 0) {
                        cursorBlink ^= 1;
                        needsRepaint = true;
                    }
                    // This is the same as oldTime = curTime, so lateness is not carried over. A
                    // slow pass delays the following ticks rather than producing two ticks back to
                    // back.
                    oldTime += curTime - oldTime;
                    isTick = true;
                }

                if (gameState == 14) {
                    if (keyPressed[5]) {
                        // In state 14 the only action is back, which exits the game.
                        cycle.getInstance().exitGame();
                    }
                } else if (gameState == 21) {
                    if (isTick) {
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
                            } while (lane != teamCount);

                            lane2 = 0;
                            do {
                                // paramData holds 12 bytes per character from offset 288: 3
                                // slots of 4 bytes. For character 2, slot 1, byte 3 sits at 288 +
                                // 24 + 4 + 3 = 319. Byte 3 times 100 becomes both the cap and the
                                // starting value of laneState.
                                laneStateX[0][lane2] = paramData[288 + characterIds[0] * 3 * 4 + lane2 * 4 + 3] * 100;
                                laneState[0][lane2] = laneStateX[0][lane2];
                            } while (++lane2 != 3);

                            int lane3 = 0;
                            do {
                                // Byte 0 of each slot entry gives 3400 + byte * 50; a byte of 20
                                // gives 4400.
                                lanePos[0][lane3] = 3400 + paramData[288 + characterIds[0] * 3 * 4 + lane3 * 4 + 0] * 5000 / 100;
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
                            laneSpeedX[0] = raceViewWidth + 128;
                            laneSpeedX[1] = raceViewWidth + 256;
                            laneSpeedX[2] = raceViewWidth + 256;

                            dashTicks = 0;
                            dirX2 = 0;
                            textScrollY = 0;
                            demoStep = 0;

                            // From here only lane 0 is live, and a later setup with teamCount 1
                            // initialises lane 0 alone.
                            teamCount = 1;
                            gameState = 22;
                            needsRepaint = true;
                            setSoftKeyLabel(0, softkeyLabels[0]);
                            setSoftKeyLabel(1, softkeyLabels[1]);
                        }
                    }
                } else if (gameState == 22) {
                    if (isTick) {
                        int laneLook = 4000;

                        // demoStep 0 always gains 100. Modes 1 and 6 and above boost when the
                        // front slot has at least 50 in laneState: +200, cap raised to 7200, and
                        // 50 spent. Mode 2 below that threshold loses 200.
                        if (demoStep == 0) {
                            laneCallback[0] += 100;
                        } else if ((demoStep != 1 && demoStep < 6) || laneState[0][laneOffsets[0][0]] < 50) {
                            if (demoStep == 2) {
                                laneCallback[0] -= 200;
                            }
                        } else {
                            laneCallback[0] += 200;
                            laneLook = 7200;
                            laneState[0][laneOffsets[0][0]] -= 50;
                        }

                        // Outside a combo, heights pass back one slot per tick, so each follower
                        // repeats the height of the one ahead of it one tick later.
                        if (demoStep != 3 && dashTicks == 0) {
                            lanePosH[0][laneOffsets[0][2]] = lanePosH[0][laneOffsets[0][1]];
                            lanePosH[0][laneOffsets[0][1]] = lanePosH[0][laneOffsets[0][0]];
                        } else {
                            // Once demoStep 3 starts it, dashTicks counts one per tick up to
                            // 23 and drops to 0 at 24, about 1.7 s at 70 ms per tick. A running
                            // combo finishes even if demoStep changes. Ticks 3 to 5 take 9 off
                            // the front height, ticks 6 to 18 swap places, ticks 19 to 21 add the
                            // same 9 to the new back slot, and ticks 22 and 23 add speed.
                            dashTicks++;
                            if (dashTicks >= 24) {
                                dashTicks = 0;
                            } else if (dashTicks >= 22) {
                                laneCallback[0] += 100;
                            } else if (dashTicks >= 19) {
                                lanePosH[0][laneOffsets[0][2]] += 3;
                                laneHit[0][laneOffsets[0][2]] = 2;
                            } else if (dashTicks >= 10) {
                                // On tick 10 the three slot indexes rotate one place, so the old
                                // front slot becomes the back one. Every read goes through
                                // laneOffsets, so the lane data itself never moves.
                                if (dashTicks == 10) {
                                    // Rotate the order of the three positions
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
                            } else if (dashTicks >= 6) {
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
                            } else if (dashTicks >= 3) {
                                laneHit[0][laneOffsets[0][2]] = 0;
                                laneHit[0][laneOffsets[0][1]] = 0;
                                lanePosH[0][laneOffsets[0][0]] = lanePosH[0][laneOffsets[0][0]] - 3;
                                laneHit[0][laneOffsets[0][0]] = 1;
                            }
                        }

                        laneState[0][laneOffsets[0][2]] += 50;

                        if (demoStep == 8) {
                            // At 4000 the front moves 10 px per tick, clamped 128 px past the
                            // right edge.
                            lanePosX[0][laneOffsets[0][0]] = lanePosX[0][laneOffsets[0][0]] + laneCallback[0] / 400;
                            if (lanePosX[0][laneOffsets[0][0]] > raceViewWidth + 128) {
                                lanePosX[0][laneOffsets[0][0]] = raceViewWidth + 128;
                            }
                        } else {
                            textScrollY += laneCallback[0] / 400;
                            // textScrollY wraps into 0 to 79, so it can be used as a repeating scroll
                            // phase.
                            textScrollY = textScrollY % 80;
                        }

                        // Only in mode 4 outside a combo, or in mode 5 while the front height
                        // differs from 90, do laneSpeedX[0] and [1] scroll left at the front's
                        // speed.
                        if ((demoStep == 4 && dashTicks == 0) || (demoStep == 5 && lanePosH[0][laneOffsets[0][0]] != 90)) {
                            laneSpeedX[0] -= laneCallback[0] / 400;
                            laneSpeedX[1] -= laneCallback[0] / 400;

                            if (laneSpeedX[0] < 0) {
                                laneSpeedX[0] = raceViewWidth + 128;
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

                        if (demoStep >= 5) {
                            if (demoStep == 8) {
                                // In mode 8, laneSpeedX[2] crosses to the right once. After
                                // passing the edge it is parked at -128, which stops further
                                // movement.
                                if (laneSpeedX[2] > -128) {
                                    laneSpeedX[2] += laneCallback[0] / 420;
                                    if (laneSpeedX[2] > raceViewWidth + 128) {
                                        laneSpeedX[2] = -128;
                                    }
                                }
                            } else {
                                // In modes 5 to 7 it scrolls left, faster in mode 5, and wraps
                                // back past the right edge when it goes below 0.
                                laneSpeedX[2] -= laneCallback[0] / 1000;
                                if (demoStep == 5) {
                                    laneSpeedX[2] -= laneCallback[0] / 600;
                                }
                                if (laneSpeedX[2] < 0) {
                                    laneSpeedX[2] = raceViewWidth + 128;
                                }
                            }
                        }

                        // Frame pacing: mode 1 advances the frame every tick, mode 2 holds
                        // laneAnimDelay at 1 so the frame never advances, and other modes advance
                        // every second tick. The loop stops on equality, so ridersPerTeam must be 1
                        // to 3.
                        int slot = 0;
                        do {
                            if (demoStep == 1) {
                                laneAnimDelay[0][laneOffsets[0][slot]]++;
                                if (laneAnimDelay[0][laneOffsets[0][slot]] >= 1) {
                                    laneAnimDelay[0][laneOffsets[0][slot]] = 0;
                                }
                            } else if (demoStep == 2) {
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
                        } while (slot != ridersPerTeam);

                        // Over the cap the value falls to 95% of the cap, for example 4000 gives
                        // 3800. The floor is 1000, so the per-tick step laneCallback / 400 stays
                        // between 2 and 18 px.
                        if (laneLook < laneCallback[0]) {
                            laneCallback[0] = laneLook * 95 / 100;
                        }
                        if (laneCallback[0] < 1000) {
                            laneCallback[0] = 1000;
                        }
                        needsRepaint = true;
                    }

                    // Each OK press moves demoStep to the next mode. Reaching 6 narrows the
                    // per-slot loop to the front slot only.
                    if (keyPressed[6] || keyPressed[4]) {
                        dirX2 = 0;
                        demoStep++;

                        if (demoStep == 6) {
                            ridersPerTeam = 1;
                        }
                        needsRepaint = true;
                        loadStep = 0;
                    }
                    // Back, or stepping past mode 8, returns to the main menu loader.
                    if (keyPressed[5] || demoStep == 9) {
                        setSoftKeyLabel(0, null);
                        setSoftKeyLabel(1, null);
                        loadStep = 0;
                        gameState = 6;
                        needsRepaint = true;
                    }
                } else if (gameState == 30) {
                    if (isTick) {
                        loadStep++;
                        onKeyState(0, 0);
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            optionIndex = 0;
                            gameState = 31;
                            needsRepaint = true;
                            loadStep = 0;
                            setSoftKeyLabel(0, softkeyLabels[8]);
                            setSoftKeyLabel(1, softkeyLabels[1]);
                        }
                    }
                } else if (gameState == 41) {
                    if (isTick) {
                        loadStep++;
                        textScrollMax = 0;
                        textScrollY = 0;
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            menuIndex = 0;
                            gameState = 42;
                            needsRepaint = true;
                            loadStep = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, softkeyLabels[1]);
                        }
                    }
                } else if (gameState == 42) {
                    scroll(keyPressed[1], keyPressed[3]);
                    if (keyPressed[5]) {
                        gameState = 6;
                        needsRepaint = true;
                        setSoftKeyLabel(0, null);
                        setSoftKeyLabel(1, null);
                    }
                } else if (gameState == 60) {
                    if (isTick) {
                        loadStep++;
                        onKeyState(0, 0);
                        if (loadStep <= 3) {
                            drawProgress(graphics);
                        } else if (loadStep <= 9) {
                            drawProgress(graphics);
                        } else {
                            // Arriving here after a finished game resets the stats and saves once
                            // before the panel is shown.
                            if (careerFinished) {
                                resetStats(false);
                                saveSaveData();
                            }
                            careerFinished = false;
                            gameState = 61;
                            needsRepaint = true;
                            loadStep = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, softkeyLabels[1]);
                        }
                    }
                } else {
                    if (gameState == 61) {
                        scroll(keyPressed[1], keyPressed[3]);
                        if (keyPressed[5]) {
                            loadStep = 0;
                            // rankingFromRace picks where back from state 61 goes: state 9 with soft keys
                            // restored, or this menu's loader.
                            if (rankingFromRace) {
                                setSoftKeyLabel(0, softkeyLabels[0]);
                                setSoftKeyLabel(1, softkeyLabels[14]);
                                gameState = 9;
                            } else {
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                gameState = 33;
                            }

                            needsRepaint = true;
                        }
                    } else if (gameState == 62) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gameState = 63;
                                needsRepaint = true;
                                loadStep = 0;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                            }
                        }
                    } else if (gameState == 63) {
                        scroll(keyPressed[1], keyPressed[3]);
                        if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            gameState = 33;
                            needsRepaint = true;
                        }
                    } else if (gameState == 64) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gameState = 65;
                                needsRepaint = true;
                                loadStep = 0;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                            }
                        }
                    } else if (gameState == 65) {
                        scroll(keyPressed[1], keyPressed[3]);
                        if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            gameState = 33;
                            needsRepaint = true;
                        }
                    } else if (gameState == 33) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gameState = 34;
                                needsRepaint = true;
                                loadStep = 0;
                                if (badgeImages == null) {
                                    badgeImages = new Image[10];
                                }
                                copyImageBankRange("/team_select.bin", badgeImages, 7, 10, 7, true);
                                setSoftKeyLabel(0, softkeyLabels[3]);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                            }
                        }
                    } else if (gameState == 34) {
                        if (keyPressed[6] || keyPressed[4]) {
                            textScrollMax = 0;
                            textScrollY = 0;
                            // Items 0 to 2 open the loaders for states 60, 62 and 64. Item 0
                            // clears rankingFromRace so that back from state 61 returns here.
                            switch (menuIndex) {
                                case 0:
                                    rankingFromRace = false;
                                    gameState = 60;
                                    break;
                                case 1:
                                    gameState = 62;
                                    break;
                                case 2:
                                    gameState = 64;
                                    break;
                            }
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[3]) {
                            lastMenuStep = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex++;
                            if (3 <= menuIndex) {
                                menuIndex = 0;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[1]) {
                            lastMenuStep = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 2;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[5]) {
                            menuIndex = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            gameState = 6;
                            needsRepaint = true;
                        }
                    } else if (gameState == 37) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gameState = 38;
                                needsRepaint = true;
                                setSoftKeyLabel(0, softkeyLabels[3]);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                            }
                        }
                    } else if (gameState == 38) {
                        if (keyPressed[6] || keyPressed[4]) {
                            // Item 0 opens team select for a new run. Item 1 continues at
                            // bestStage with chosenTeam and goes straight to the stage select
                            // loader.
                            if (menuIndex == 0) {
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                loadStep = 0;
                                gameState = 2;
                            } else if (menuIndex == 1) {
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                loadStep = 0;
                                runMode = 2;
                                gameState = 4;
                                menuIndex = 0;
                                mapIndex = bestStage;
                                characterIds[0] = chosenTeam;
                            }
                        } else if (keyPressed[3]) {
                            lastMenuStep = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex++;
                            if (2 <= menuIndex) {
                                menuIndex = 0;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[1]) {
                            lastMenuStep = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 1;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            gameState = 6;
                            needsRepaint = true;
                        }
                    } else if (gameState == 0) {
                        try {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            System.gc();
                            gcBeforeScreen();
                            gcAfterScreen();
                            System.gc();
                            copyImageBank("/title.bin", titleImages, 0, 4, 0);
                            playMusicTrack(10, 0);
                            setSoftKeyLabel(1, softkeyLabels[2]);
                            setSoftKeyLabel(0, softkeyLabels[0]);
                            gameState = 1;
                            needsRepaint = true;
                            stoneOffsetY = 0;
                            loadStep = 0;
                        } catch (Exception e) { }
                    } else if (gameState == 1) {
                        if (isTick) {
                            // Every 10 ticks, about 700 ms, stoneOffsetY steps through 0 to 2 and
                            // stoneFrame flips.
                            stoneAnimCounter++;
                            if (stoneAnimCounter == 10) {
                                stoneOffsetY = (stoneOffsetY + 1);
                                stoneOffsetY = stoneOffsetY % 3;
                                stoneAnimCounter = 0;
                                stoneFrame ^= 1;
                                needsRepaint = true;
                            }
                        }

                        // The first OK press only sets loadStep to 10 and redraws; a second press
                        // moves on to the main menu loader.
                        if (keyPressed[6] || keyPressed[4]) {
                            if (loadStep != 10) {
                                loadStep = 10;
                                needsRepaint = true;
                            } else {
                                gameState = 6;
                                System.gc();
                                loadStep = 0;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, null);
                                menuIndex = 0;
                            }
                        } else if (keyPressed[2]) {
                            lastMenuStep = 1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex++;
                            if (2 < menuIndex) {
                                menuIndex = 0;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[0]) {
                            lastMenuStep = 0;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 2;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[5]) {
                            cycle.getInstance().exitGame();
                        }
                    } else if (gameState == 6) {
                        if (isTick) {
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
                                    boolean newArray = false;
                                    if (titleImages == null) {
                                        titleImages = new Image[4];
                                        newArray = true;
                                    }
                                    // loadStep is 20 here only on the first entry from startup, so
                                    // that load runs without painting the bar.
                                    if (loadStep != 20) {
                                        paintLoading(graphics, 45);
                                    }
                                    copyImageBankRange("/title.bin", titleImages, 0, 4, 0, newArray);
                                    if (loadStep != 20) {
                                        paintLoading(graphics, 70);
                                    }
                                    // A finished game resets stats and forces a save. savePending
                                    // also asks for a save, and both flags are cleared so the next
                                    // entry does not save again.
                                    if (careerFinished) {
                                        resetStats(false);
                                        savePending = true;
                                    }
                                    if (savePending) {
                                        saveSaveData();
                                    }
                                    savePending = false;
                                    careerFinished = false;
                                    if (loadStep != 20) {
                                        paintLoading(graphics, 100);
                                    }
                                    gameState = 7;
                                    needsRepaint = true;
                                    playMusicTrack(10, 0);
                                    setSoftKeyLabel(0, softkeyLabels[3]);
                                    setSoftKeyLabel(1, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (gameState == 7) {
                        isQuickRace = false;
                        if (keyPressed[6] || keyPressed[4]) {
                            if (menuIndex == 0) {
                                // x % 7 lies in -6..6 even when canvasRandom.nextInt() * 3 overflows, so the
                                // abs is 0..6 and Math.abs can never see Integer.MIN_VALUE.
                                mapIndex = Math.abs((canvasRandom.nextInt() * 3) % 7);
                                characterIds[0] = Math.abs((canvasRandom.nextInt() * 3) % 7);
                                // runMode 0 marks a quick game. 1 is a new run from stage 0 and
                                // 2 continues from bestStage; later states branch on it.
                                runMode = 0;
                                loadStep = 0;
                                statBarStep = 0;
                                needsRepaint = true;
                                // pendingStats is set to null so the copy in team select does
                                // nothing for this run.
                                baseStats = new int[4];
                                pendingStats = null;
                                gcBeforeScreen();
                                gcAfterScreen();
                                curTime = System.currentTimeMillis();
                                gameState = 8;
                                needsRepaint = true;
                                isQuickRace = true;
                            } else if (menuIndex == 1) {
                                // With no stage cleared yet there is nothing to continue, so the
                                // team select opens directly in new-run mode.
                                if (bestStage == 0) {
                                    loadStep = 0;
                                    runMode = 1;
                                    gameState = 2;
                                    menuIndex = 0;
                                    mapIndex = 0;
                                } else {
                                    menuIndex = 0;
                                    gameState = 37;
                                    needsRepaint = true;
                                }
                            } else if (menuIndex == 2) {
                                gameState = 41;
                                menuIndex = 0;
                            } else if (menuIndex == 3) {
                                gameState = 33;
                                menuIndex = 0;
                            } else if (menuIndex == 4) {
                                gameState = 30;
                                menuIndex = 0;
                            } else if (menuIndex == 5) {
                                cycle.getInstance().exitGame();
                            }
                            loadStep = 0;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[3]) {
                            lastMenuStep = 1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex++;
                            if (5 < menuIndex) {
                                menuIndex = 0;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[1]) {
                            lastMenuStep = 0;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 5;
                            }
                            needsRepaint = true;
                        }
                    } else if (gameState == 31) {
                        if (keyPressed[6] || keyPressed[4] || keyPressed[0] || keyPressed[2]) {
                            if (optionIndex == 0) {
                                if (keyPressed[0]) {
                                    lastMenuStep = 0;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    needsRepaint = true;
                                } else {
                                    lastMenuStep = 1;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    needsRepaint = true;
                                }
                                toggleSound();
                            } else if (optionIndex == 1) {
                                if (keyPressed[0]) {
                                    lastMenuStep = 0;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    needsRepaint = true;
                                    languageIndex--;
                                    // Moving left from the first language wraps to the last, and
                                    // right from the last wraps to the first.
                                    if (languageIndex < 1) {
                                        languageIndex = langNames.length;
                                    }
                                    loadTexts(languageIndex - 1);
                                    loadFontForLanguage(languageIndex - 1);
                                } else {
                                    lastMenuStep = 1;
                                    oldTime = 0;
                                    cursorBlink = 1;
                                    needsRepaint = true;
                                    languageIndex++;
                                    if (langNames.length < languageIndex) {
                                        languageIndex = 1;
                                    }
                                    loadTexts(languageIndex - 1);
                                    loadFontForLanguage(languageIndex - 1);
                                }
                                // The soft keys are set again from softkeyLabels after loadTexts has
                                // run.
                                setSoftKeyLabel(0, softkeyLabels[8]);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                            }
                        } else if (keyPressed[3]) {
                            lastMenuStep = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            optionIndex++;
                            if (1 < optionIndex) {
                                optionIndex = 0;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[1]) {
                            lastMenuStep = -1;
                            oldTime = 0;
                            cursorBlink = 1;
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = 1;
                            }
                            needsRepaint = true;
                        } else if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            loadStep = 0;
                            gameState = 6;
                            // Leaving the settings asks the main menu loader to save.
                            savePending = true;
                            needsRepaint = true;
                        }
                    } else if (gameState == 2) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                boolean newArray = false;
                                if (badgeImages == null) {
                                    badgeImages = new Image[10];
                                    newArray = true;
                                }
                                long lastTime = curTime;
                                paintLoading(graphics, 20);
                                copyImageBankRange("/team_select.bin", badgeImages, 0, 10, 0, newArray);
                                paintLoading(graphics, 50);
                                teamSelectFrame = 0;
                                copyImageBank("/cycle.bin", cycleImages, 0, 7, 0);
                                paintLoading(graphics, 100);
                                curTime = System.currentTimeMillis();
                                if (curTime - lastTime < 2000) {
                                    Thread.sleep(2000 - (curTime - lastTime));
                                }
                                loadStep = 0;
                                statBarStep = 0;
                                gameState = 3;
                                needsRepaint = true;
                                setSoftKeyLabel(0, softkeyLabels[3]);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                                baseStats = new int[4];
                                pendingStats = null;
                            }
                        }
                    } else if (gameState == 3) {
                        if (isTick) {
                            // teamSelectFrame cycles 0 to 2, one step per tick.
                            teamSelectFrame = (teamSelectFrame + 1) % 3;
                            needsRepaint = true;
                        }

                        // Redraws are forced for 5 ticks after each change of selection, then
                        // statBarStep stops at 5.
                        if (isTick && statBarStep != 5) {
                            needsRepaint = true;
                            statBarStep++;
                        }

                        // Confirming starts a new run at stage 0 and stores the character in
                        // chosenTeam, which the continue path in state 38 reuses.
                        if (keyPressed[6] || keyPressed[4]) {
                            resetStats(true);
                            loadStep = 0;
                            runMode = 1;
                            gameState = 2;
                            mapIndex = 0;
                            characterIds[0] = menuIndex;
                            if (runMode == 1) {
                                chosenTeam = characterIds[0];
                            }
                            menuIndex = 0;
                            gameState = 4;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[2]) {
                            lastMenuStep = 1;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex++;
                            if (6 < menuIndex) {
                                menuIndex = 0;
                            }
                            needsRepaint = true;
                            statBarStep = 0;
                            // pendingStats is copied into baseStats at most once and then set to null.
                            if (pendingStats != null) {
                                System.arraycopy(pendingStats, 0, baseStats, 0, pendingStats.length);
                                pendingStats = null;
                            }
                        } else if (keyPressed[0]) {
                            lastMenuStep = 0;
                            oldTime = 0;
                            cursorBlink = 1;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 6;
                            }
                            needsRepaint = true;
                            statBarStep = 0;
                            if (pendingStats != null) {
                                System.arraycopy(pendingStats, 0, baseStats, 0, pendingStats.length);
                                pendingStats = null;
                            }
                        } else if (keyPressed[5]) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            // runMode 1 means team select was entered from the main menu, so
                            // back returns there with the cursor on item 1; otherwise it goes back
                            // to the continue menu.
                            if (runMode == 1) {
                                gameState = 6;
                                menuIndex = 1;
                            } else {
                                gameState = 37;
                                menuIndex = 0;
                            }
                            needsRepaint = true;
                        }
                    } else if (gameState == 4) {
                        try {
                            if (isTick) {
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
                                    if (runMode != 0) {
                                        // The stage picture comes from entry 1 + stage, so stages
                                        // 0 to 20 use entries 1 to 21. Entry 22 is loaded
                                        // separately below.
                                        stageImages[1] = getBankImage("/stage_select.bin", 1 + mapIndex);
                                    }
                                    stageImages[2] = getBankImage("/stage_select.bin", 22);
                                    if (markerImages == null) {
                                        markerImages = new Image[1];
                                    }
                                    markerImages[0] = getBankImage("/bg_obj.bin", 14);
                                    paintLoading(graphics, 100);
                                    curTime = System.currentTimeMillis();
                                    if (curTime - lastTime < 2000) {
                                        Thread.sleep(2000 - (curTime - lastTime));
                                    }
                                    // A quick game gives the right soft key a different label.
                                    if (runMode == 1 || runMode == 2) {
                                        setSoftKeyLabel(0, softkeyLabels[0]);
                                        setSoftKeyLabel(1, softkeyLabels[1]);
                                    } else {
                                        setSoftKeyLabel(0, softkeyLabels[0]);
                                        setSoftKeyLabel(1, softkeyLabels[4]);
                                    }
                                    loadStep = 0;
                                    gameState = 5;
                                    needsRepaint = true;
                                }
                            }
                        } catch (Exception e) { }
                    } else if (gameState == 5) {
                        if (isTick) {
                            // blinkCounter cycles 0 to 4, so markerVisible flips every 5 ticks, about 350
                            // ms.
                            blinkCounter = (blinkCounter + 1) % 5;
                            if (blinkCounter % 5 == 0) {
                                markerVisible = !markerVisible;
                            }
                            needsRepaint = true;
                        }
                        if (keyPressed[6] || keyPressed[4]) {
                            menuIndex = 0;
                            gameState = 8;
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[5]) {
                            // Back returns to where this mode came from: team select with the
                            // cursor on the current character, the continue menu with its second
                            // item selected, or the main menu.
                            if (runMode == 1) {
                                menuIndex = characterIds[0];
                                gameState = 2;
                            } else if (runMode == 2) {
                                menuIndex = 1;
                                gameState = 37;
                            } else {
                                gameState = 6;
                            }
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            needsRepaint = true;
                        }
                    } else if (gameState == 15) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep > 9) {
                                paintLoading(graphics, 0);
                                for (int i2 = 0; i2 < 7; ++i2) {
                                    insertRanked(i2, rankTimes, rankTimeTeams, true);
                                    insertRanked(i2, rankPoints, rankPointTeams, false);
                                    insertRanked(i2, rankScores, rankScoreTeams, false);
                                }
                                paintLoading(graphics, 25);
                                // Each of the three tables gets the index of its best entry among
                                // the first 7, or -1.
                                for (int i2 = 0; i2 < 3; ++i2) {
                                    awardHolders[i2] = -1;
                                    int n = 0;
                                    int[] arr = null;
                                    if (i2 == 0) {
                                        arr = rankTimes;
                                    } else if (i2 == 1) {
                                        arr = rankPoints;
                                    } else {
                                        arr = rankScores;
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
                                        if (awardHolders[k] == n) {
                                            n = -1;
                                        }
                                    }
                                    // A best value of 0 or less leaves the entry at -1.
                                    if (n != -1 && arr[n] > 0) {
                                        awardHolders[i2] = n;
                                    }
                                }
                                // racePlaces[0] counts the entries with a lower distance than entry 0.
                                // With 30 against 10, 50 and 40, one entry is lower, so racePlaces[0]
                                // is 1.
                                racePlaces[0] = 0;
                                for (int i2 = 1; i2 < 7; ++i2) {
                                    if (rankTimes[0] > rankTimes[i2]) {
                                        racePlaces[0]++;
                                    }
                                }
                                paintLoading(graphics, 40);
                                boolean newArray = false;
                                if (badgeImages == null) {
                                    badgeImages = new Image[10];
                                    newArray = true;
                                }
                                paintLoading(graphics, 60);
                                copyImageBankRange("/team_select.bin", badgeImages, 0, 10, 0, newArray);
                                paintLoading(graphics, 100);
                                playMusicTrack(14, 0);
                                loadStep = 0;
                                rankAnimCounter = 0;
                                gameState = 16;
                                needsRepaint = true;
                                setSoftKeyLabel(0, softkeyLabels[4]);
                                setSoftKeyLabel(1, softkeyLabels[14]);
                            } else {
                                drawProgress(graphics);
                            }
                        }
                    } else if (gameState == 16) {
                        if (keyPressed[6] || keyPressed[4]) {
                            careerFinished = true;
                            menuIndex = 0;
                            loadStep = 0;
                            needsRepaint = true;
                            gameState = 6;
                            System.gc();
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        } else if (keyPressed[5]) {
                            careerFinished = true;
                            menuIndex = 0;
                            loadStep = 0;
                            textScrollY = 0;
                            needsRepaint = true;
                            rankingFromRace = false;
                            gameState = 60;
                            System.gc();
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        }
                    } else if (gameState == 17) {
                        if (isTick) {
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
                                gameState = 18;
                                needsRepaint = true;
                                setSoftKeyLabel(1, softkeyLabels[4]);
                            }
                        }
                    } else if (gameState == 18) {
                        if (isTick) {
                            needsRepaint = true;
                            lanePosX[0][0] += 3;
                            // The figure crosses at 3 px per tick and restarts at -21 once it is
                            // 90 px past the screen width.
                            if (lanePosX[0][0] > screenWidth + 90) {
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
                            menuIndex = 0;
                            loadStep = 0;
                            needsRepaint = true;
                            gameState = 6;
                            System.gc();
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                        }
                    } else if (gameState == 19) {
                        if (isTick) {
                            loadStep++;
                            onKeyState(0, 0);
                            if (loadStep <= 3) {
                                drawProgress(graphics);
                            } else if (loadStep <= 9) {
                                drawProgress(graphics);
                            } else {
                                gcBeforeScreen();
                                gcAfterScreen();
                                menuIndex = 0;
                                loadStep = 0;
                                gameState = 20;
                                needsRepaint = true;
                                setSoftKeyLabel(0, null);
                                setSoftKeyLabel(1, softkeyLabels[1]);
                            }
                        }
                    } else if (gameState != 20) {
                        if (gameState == 12) {
                            gameState = 13;
                            needsRepaint = true;
                            // Soft keys are set here only while rollCount is 0.
                            if (rollCount == 0) {
                                setSoftKeyLabel(0, softkeyLabels[3]);
                                setSoftKeyLabel(1, null);
                            }
                        } else if (gameState == 13) {
                            // Item 0 returns to state 9 with sound on, item 1 toggles sound, and
                            // item 2 quits to the main menu loader.
                            if (keyPressed[4] || keyPressed[6]) {
                                needsRepaint = true;
                                if (optionIndex == 0) {
                                    setSoftKeyLabel(0, softkeyLabels[7]);
                                    setSoftKeyLabel(1, null);
                                    // The current sound is replayed only while soundDisabled is 0.
                                    if (soundDisabled == 0) {
                                        audio.replayCurrent();
                                    }
                                    soundOn = true;
                                    gameState = 9;
                                } else if (optionIndex == 1) {
                                    toggleSound();
                                } else if (optionIndex == 2) {
                                    setSoftKeyLabel(0, null);
                                    setSoftKeyLabel(1, null);
                                    loadStep = 0;
                                    needsRepaint = true;
                                    gameState = 6;
                                }
                            } else if (keyPressed[1]) {
                                needsRepaint = true;
                                optionIndex--;
                                if (optionIndex < 0) {
                                    optionIndex = 2;
                                }
                                if (optionIndex == 1) {
                                    setSoftKeyLabel(0, softkeyLabels[8]);
                                } else {
                                    setSoftKeyLabel(0, softkeyLabels[3]);
                                }
                            } else if (keyPressed[3]) {
                                needsRepaint = true;
                                optionIndex++;
                                if (optionIndex > 2) {
                                    optionIndex = 0;
                                }
                                if (optionIndex == 1) {
                                    setSoftKeyLabel(0, softkeyLabels[8]);
                                } else {
                                    setSoftKeyLabel(0, softkeyLabels[3]);
                                }
                            } else if (keyPressed[0] || keyPressed[2]) {
                                needsRepaint = true;
                                toggleSound();
                            }
                        } else if (gameState == 10) {
                            setSoftKeyLabel(0, null);
                            setSoftKeyLabel(1, null);
                            if (runMode != 0) {
                                // Progress is saved only in modes 1 and 2; a quick game leaves
                                // bestStage alone and returns to the main menu.
                                bestStage = ++mapIndex;
                                saveSaveData();
                                // Stages run 0 to 20; clearing stage 20 makes stage 21 and leads
                                // to the final results instead of the next stage select.
                                if (mapIndex == 21) {
                                    gameState = 15;
                                } else {
                                    gameState = 4;
                                }
                            } else {
                                loadStep = 0;
                                gameState = 6;
                                needsRepaint = true;
                            }
                        } else if (gameState == 8) {
                            if (isTick) {
                                // update() runs once per 70 ms tick, which sets the pace of the
                                // game.
                                loadStage();
                            }
                        } else if (gameState == 9) {
                            // update runs on every pass, not only on ticks.
                            update();
                        }
                    }
                }

                // Setting needsRepaint asks for a repaint of the current screen at the end of the pass.
                // endCount counts repaints from 0 to 19.
                if (needsRepaint) {
                    if (++endCount >= 20) {
                        endCount = 0;
                    }
                    needsRepaint = false;

                    // Loading states are not listed here because they paint their own progress
                    // while loading.
                    if (gameState == 1) {
                        drawFade(graphics);
                    } else if (gameState == 3) {
                        drawTeamSelect(graphics);
                    } else if (gameState == 5) {
                        drawStageSelect(graphics);
                    } else if (gameState == 7) {
                        drawMainMenu(graphics);
                    } else if (gameState == 13) {
                        drawPauseMenu(graphics);
                    } else if (gameState == 16) {
                        paintResults(graphics);
                    } else if (gameState == 18) {
                        paintCards(graphics);
                    } else if (gameState == 20) {
                        paintRecordsMenu(graphics);
                    } else if (gameState == 42) {
                        drawHelp(graphics);
                    } else if (gameState == 31) {
                        drawSettingsMenu(graphics);
                    } else if (gameState == 34) {
                        paintRecordsMenu(graphics);
                    } else if (gameState == 38) {
                        paintContinueMenu(graphics);
                    } else if (gameState == 61) {
                        paintTimeRanking(graphics);
                    } else if (gameState == 63) {
                        paintPointRanking(graphics);
                    } else if (gameState == 65) {
                        paintScoreRanking(graphics);
                    }
                }
            }
        } catch (Exception e) { }
    }

	public static int globalState = 0;
	public static int globalCounter = 0;
	public static int globalIndex = 0;
	public static Graphics g;
	public static int distanceKm;
	public static int[][] itemSlots;
	public static int state = 0;
	public static int typeCount = 0;
	public static int keyFlags = 0;

	/**
	 * Steps 1 to 9 only paint the progress bar. The tenth call reads /map<mapIndex+1>.bin
	 * (mapIndex 0 reads /map1.bin) and rebuilds all race state. g, random, paramData, softkeyLabels
	 * with at least 8 entries, stageImages with at least 3 entries and a non-null cycleImages must
	 * be set beforehand.
	 */
	public final void loadStage()
	{
		loadStep++;
		
        setOffset(0, 0);
        
		if(loadStep <= 3)
		{
			drawProgress(g);
		}
		else
		if(loadStep <= 9)
		{
			drawProgress(g);
		}
		else
        {			
            long startTime = curTime;
            try
            {
                DataInputStream dis = openBlobStream("/map" + (mapIndex+1) + ".bin");
                int roadLevel = 0;
                dis.readShort();
                stageCode = dis.readByte();
                // Even stage codes get ridersPerTeam 3 and odd ones get 1.
                if (stageCode % 2 == 0)
                {
                    ridersPerTeam = 3;
                }
                else
                {
                    ridersPerTeam = 1;
                }
                
                Thread.sleep(15);

                gcBeforeScreen();
                
                if (stageCode % 2 == 0)
                {
                    gcAfterScreen();
                }
                stageImages[2] = getBankImage("/stage_select.bin", 22);
                teamCount = 7;
				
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
                splitTimes = new int[7][checkPointCount];
                for (int i = 0; i < 7; i++)
                {
                    for (int j = 0; j < checkPointCount; j++)
                    {
                        splitTimes[i][j] = 6000;
                    }
                }
                checkpoints = new int[checkPointCount];
                for (int ii = 0; ii < checkPointCount; ii++)
                {
                    checkpoints[ii] = dis.readShort();
                }
				
				// Zeroed only after the header and checkpoints are read without error.
				loadStep = 0;
				
                paintLoading(g, 0);
                copyImageBank("/cycle.bin", cycleImages, 0, cycleImages.length, 0);
                
                paintLoading(g, 40);
				boolean isInitCommonNewImg = false;
				if(raceImages == null)
				{
					isInitCommonNewImg = true;
					raceImages = new Image[16];
				}
                raceImages[0] = getBankImage("/bg.bin", roadSpriteSet);
                raceImages[1] = getBankImage("/window.bin", 0);
                paintLoading(g, 45);
                copyImageBankRange("/window.bin", raceImages, 3, 9, 2, isInitCommonNewImg);
                
                paintLoading(g, 55);
                raceImages[14] = getBankImage("/bg.bin", 9);
                paintLoading(g, 65);
                raceImages[13] = getBankImage("/bg.bin", 11);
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
                if (sprintBgImages == null)
                {
                    sprintBgImages = new Image[6];
                    isInitBgObjNewImg = true;
                }
                copyImageBank("/sprint_bg.bin", sprintBgImages, 0, 6, 0);
                System.gc();
                paintLoading(g, 100);                

                // Maps a byte to 0..100. About 68% of draws give level 0, 20% give level 1 and 12%
                // give level 2.
                weather = 100 * (random.nextInt() & 0xff) / 255;
				
                if (weather < 68)
                {
                    weather = 0;
                }
                else if (weather < 88)
                {
                    weather = 1;
                }
                else
                {
                    weather = 2;
                }
				
				colors[0] = packRgb(128, 128, 128);
				colors[1] = packRgb(128+10, 128+10, 128+10);
				colors[2] = packRgb(128-10, 128-10, 128-10);
				colors[3] = packRgb(64, 128, 255);
				colors[4] = packRgb(64+20, 128+40, 255);
				colors[5] = packRgb(64+32, 128+64, 255);

				if (weather != 0)
				{
					colors[0] = packRgb(128-15, 128-15, 128-15);
					colors[1] = packRgb(128-10, 128-10, 128-10);
					colors[2] = packRgb(128-20, 128-20, 128-20);
					colors[3] = packRgb(255-63, 255-63, 255-63);
					colors[4] = packRgb(255-47, 255-47, 255-47);
					colors[5] = packRgb(255-37, 255-37, 255-37);
				}
				
				int usedBrand;
				
				usedBrand = 0;
				
				// give the other racers every id except the player's
				for (int j = 1; j != teamCount ; j++)
				{
					if (usedBrand == characterIds[0])
					{
						usedBrand++;
					}
					characterIds[j] = usedBrand++;
				}
				for (int j2 = 0; j2 < 3; j2++)
                {
                    // paramData holds 12 bytes per character from offset 288, 4 bytes per entry.
                    // Byte 3 times 100 is the max health. Bytes are signed, so values over 127
                    // turn negative.
                    maxHealth[0][j2] = paramData[288 + characterIds[0] * 3 * 4 + j2 * 4 + 3] * 100;
                    health[0][j2] = maxHealth[0][j2];
                }
                for (int z = 0; z < 7; z++)
                {
                    clockValues[z] = 0;
                }
				
                rewards = new int[3];
                racePlaces = new int[7];
                for (int j = 0; j != teamCount; j++)
                {
                    racePlaces[j] = teamCount - 1 - j;
                }
                // shuffle the starting order of everyone but the player
                for (int j = 1; j != teamCount; j++)
                {
                   
                    // With seven racers this yields 1..6 and never 0, so the player keeps level 6
                    // and the lowest start position.
                    usedBrand = (random.nextInt() & 0xff) * (teamCount - 2) / 255 + 1;
                    
                    if (usedBrand > teamCount - 1)
                    {
                        usedBrand = teamCount - 1;
                    }
                    int tmp = racePlaces[j];
                    racePlaces[j] = racePlaces[usedBrand];
                    racePlaces[usedBrand] = tmp;
                }
                for (int l = 0; l < 3; l++)
                {
                    // rewards was just zeroed, so this is 3400 plus byte 0 scaled by 50. A byte of
                    // 20 gives 4400. Only row 0 is set.
                    speedCaps[0][l] = rewards[l] * 300 + 3400 + paramData[288 + characterIds[0] * 3 * 4 + l * 4 + 0] * 5000 / 100;
                }
                minSpeed = 1000;
                for (int i2 = 0; i2 != teamCount; i2++)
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
                        positions[i2][laneIndexMap[i2][0]] = 448 - racePlaces[i2] * 64;

                        if(stageCode % 2 != 0)
                        {
                            positions[i2][laneIndexMap[i2][0]] = 216 - racePlaces[i2] * 32;
                        }
                    }
                    // Each racer's second and third entries trail the first by 26, e.g. 64, 38,
                    // 12.
                    positions[i2][laneIndexMap[i2][1]] = positions[i2][laneIndexMap[i2][0]] - 26;
                    positions[i2][laneIndexMap[i2][2]] = positions[i2][laneIndexMap[i2][1]] - 26;
                    pedalFrames[i2][laneIndexMap[i2][0]] = 0;
                    pedalFrames[i2][laneIndexMap[i2][1]] = 1;
                    pedalFrames[i2][laneIndexMap[i2][2]] = 2;
                    riderTeamIds[i2][laneIndexMap[i2][0]] = characterIds[i2];
                    riderTeamIds[i2][laneIndexMap[i2][1]] = characterIds[i2];
                    riderTeamIds[i2][laneIndexMap[i2][2]] = characterIds[i2];
                    teamSpeeds[i2] = 1000 * 4;
                }
                roadSlopes = null;
                tileHeights = null;
                roadSlopes = new int[dis.readShort()];
                tileHeights = new int[roadSlopes.length];
			
				// each byte packs four 2-bit road codes; 1 raises and 2 lowers the running level
                for (int index = 0; index < roadSlopes.length / 4 + roadSlopes.length % 4; index++)
                {
				
                    byte b = dis.readByte();
                    int slot = 0;
                    for (int col = 0; col < 8; col += 2)
                    {
                        slot = index * 4 + col / 2;
						if(roadSlopes.length <= slot)
						{
							break;
						}
						
                        // Codes are taken from the low bits up. tileHeights holds the level before
                        // the code applies, so codes 1,1,2,0 give defaults 0,1,2,1.
                        roadSlopes[slot] = b >> col & 3;
                        tileHeights[slot] = roadLevel;
						if (roadSlopes[slot] == 1)
                        {
                            roadLevel++;
                        }
                        else if (roadSlopes[slot] == 2)
                        {
                            roadLevel--;
                        }
                    }		

				    if(roadSlopes.length <= slot)
					{
						break;
					}
                }
                // Each item takes 3 bytes: a short followed by a lane byte.
                itemSlots = new int[dis.readShort()][4];
                
                for (int I = 0; I < itemSlots.length; I++)
                {
			
					short item_type = dis.readShort();
					
					byte item_lanes = dis.readByte();
					
					// item_type packs a 12-bit value over a 4-bit value, so 0x1234 gives 291 and
					// 4. Each lane nibble is offset by 8, giving -8..7, so 0x9A gives 1 and 2.
					itemSlots[I][0] = (item_type >> 4) & 0xfff;
					itemSlots[I][1] = ((item_lanes >> 4) & 0xf) - 8;
					itemSlots[I][2] = (item_lanes & 0xf) - 8;
					itemSlots[I][3] = item_type & 0xf;
                }
                dis.close();
                System.gc();
				
                Thread.sleep(1);
				
				for (int table = 0; table < 3; ++table)
				{
					awardHolders[table] = -1;	
					int best = 0;
					int[] scores = null;
					 
	                if (table == 0)
                    {
                            scores = rankTimes;
					}
					else if (table == 1)
					{
 						scores = rankPoints;
					}
					else if (table == 2)
                    {
                            scores = rankScores;                    
					} 
					
					// the first table ranks lowest first, the others highest first
					for (int team = 1; team < 7; ++team)
                    {
				      // Table 0 picks its smallest entry and the others pick their largest. Ties
				      // keep the lower index, and only the first 7 entries are compared.
				      if (scores[best] * (table == 0 ? -1 : 1) < scores[team] * (table == 0 ? -1 : 1))
                            {
                                best = team;
                            }
                    }
					 
                    boolean taken = false;
                    for (int earlier = 0; earlier < table; ++earlier)
                    {
                        if (awardHolders[earlier] == best)
                        {
                            taken = true;
                        }
                    }
					
					if (taken)
					{
						best = -1;
					}
                    
                    // The entry stays -1 unless the chosen score is positive.
                    if (best != -1 && scores[best] > 0)
                    {
                        awardHolders[table] = best;
                    }
				}
			
                curTime = System.currentTimeMillis();
                // Keeps the loading screen up for at least 2000 ms, counted from the curTime
                // held on entry. If 500 ms have elapsed, it sleeps 1500 more.
                if (curTime - startTime < 2000L)
                {
                    Thread.sleep(2000L - (curTime - startTime));
                } 
            }
            catch (Exception e)
            {
            }
            // This runs even if reading failed. If the failure came before loadStep was zeroed,
            // loadStep stays above 9 and the next call loads again.
            steerModes = new int[teamCount];
            steerModeTicks = new int[teamCount];
            bonusAccum = 0;
            bonusState = 0;
            bonusTimer = 0;
            startTile = 8;
            // endIndex stops 8 codes before the end of the road data.
            endIndex = roadSlopes.length - 8;	
            boostActive = 0;
            draftTimer = 0;
            raceEndState = 0;
            keyFlags = 0;
            dashState = 0;
            dashTicks = 0;
            state = 0;
            typeCount = 0;
            phase = 1;
            soundOn = true;
            gameState = 9;
            // A nonzero fade restarts at 3, and zero stays zero.
            if (runMode != 0)
            {
                runMode = 3;
            }
            playMusicTrack(4, 1);
            kmBannerTimer = 0;
			
			// Integer math: 508 codes give 500 * 40 / 100 = 200.
			distanceKm = (roadSlopes.length - 8) * 40/ 100;
			setSoftKeyLabel(0, softkeyLabels[7]);
			setSoftKeyLabel(1, null);
		}


	}
    /**
     * Race screen. State sits in static arrays indexed [racer][column]: racer 0 is driven by keys and
     * laneIndexMap orders each racer's three columns, slot 0 leading. Positions use 40 units per
     * roadSlopes entry.
     */


    /**
     * Per-frame step. Key handling runs every frame; the race logic runs only while isTick with
     * gameState 9. Any exception ends the frame silently and skips the endCount tick.
     */
    public final void update() {
        try {
            // One-shot jump: puts the player's lead column raceViewWidth before endIndex*40 and
            // snaps the camera there.
            if (this.codeEntered) {
                positions[0][laneIndexMap[0][0]] = endIndex * 40 - raceViewWidth;
                cameraX = positions[0][laneIndexMap[0][0]] - 64;
                this.codeEntered = false;
            }
            // Once a result is showing, keys 4/6 or 5 move gameState off 9, so the race block
            // below is skipped in that same frame.
            if (this.keyPressed[4] && raceEndState == 0) {
                this.resetGame();
            } else if (raceEndState != 0 && (this.keyPressed[6] || this.keyPressed[4])) {
                gameState = 10;
            } else if (raceEndState != 0 && this.keyPressed[5] && !isQuickRace) {
                this.setSoftKeyLabel(0, null);
                this.setSoftKeyLabel(1, null);
                textScrollY = 0;
                rankingFromRace = true;
                gameState = 60;
            }
            if (isTick) {
                switch (gameState) {
                    case 9:
                        if (dashState == 0 && startTile * 40 <= positions[0][laneIndexMap[0][0]] && endIndex * 40 >= positions[0][laneIndexMap[0][0]] && raceEndState == 0) {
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
                                    // Each character owns 36 bytes of paramData, 18 per value of
                                    // phase % 2. Bytes 0-5 are picked by which sixth of the track
                                    // the position is past, 6/7 by roadSlopes type 1/2, 8 +
                                    // weather and 11 + racePlaces after that. With 30 entries
                                    // (length 1200), position 900 is past 800 but not 1000, so
                                    // byte 4 is used.
                                    int trackLength = roadSlopes.length * 40;
                                    if (trackLength * 5 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 0 + 5];
                                    } else if (trackLength * 4 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 0 + 4];
                                    } else if (trackLength * 3 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 0 + 3];
                                    } else if (trackLength * 2 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 0 + 2];
                                    } else if (trackLength * 1 / 6 < positions[0][laneIndexMap[0][0]]) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 0 + 1];
                                    } else {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 0];
                                    }

                                    if (roadSlopes[positions[0][laneIndexMap[0][0]] / 40] == 1) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 6];
                                    } else if (roadSlopes[positions[0][laneIndexMap[0][0]] / 40] == 2) {
                                        base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 7];
                                    }

                                    // weather above 2 reaches the bytes read through racePlaces,
                                    // and racePlaces above 6 reaches the next row.
                                    base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 8 + weather];
                                    base += paramData[characterIds[0] * 18 * 2 + 18 * (stageCode % 2) + 11 + racePlaces[0]];
                                    teamSpeeds[0] += base * 10;
                                    // Runs for slots 0..ridersPerTeam-1, so ridersPerTeam must be 1 to
                                    // 3; the do-while always runs once.
                                    int i = 0;
                                    do {
                                        // Pedal frames cycle faster the closer teamSpeeds is to the cap:
                                        // at half the cap the counter resets every frame, so pedalFrames
                                        // advances every frame; at a quarter, every 2nd frame;
                                        // from 100, every 3rd. Below that the counter is pinned at
                                        // 1, so pedalFrames stays put.
                                        if (teamSpeeds[0] >= speedCaps[0][laneIndexMap[0][0]] / 2) {
                                            pedalTicks[0][laneIndexMap[0][i]] = pedalTicks[0][laneIndexMap[0][i]] + 1;
                                            if (pedalTicks[0][laneIndexMap[0][i]] >= 1) {
                                                pedalTicks[0][laneIndexMap[0][i]] = 0;
                                            }
                                        } else if (teamSpeeds[0] >= speedCaps[0][laneIndexMap[0][0]] / 4) {
                                            pedalTicks[0][laneIndexMap[0][i]] = pedalTicks[0][laneIndexMap[0][i]] + 1;
                                            if (pedalTicks[0][laneIndexMap[0][i]] >= 2) {
                                                pedalTicks[0][laneIndexMap[0][i]] = 0;
                                            }
                                        } else if (teamSpeeds[0] >= 100) {
                                            pedalTicks[0][laneIndexMap[0][i]] = pedalTicks[0][laneIndexMap[0][i]] + 1;
                                            if (pedalTicks[0][laneIndexMap[0][i]] >= 3) {
                                                pedalTicks[0][laneIndexMap[0][i]] = 0;
                                            }
                                        } else {
                                            pedalTicks[0][laneIndexMap[0][i]] = 1;
                                        }

                                        if (pedalTicks[0][laneIndexMap[0][i]] == 0) {
                                            pedalFrames[0][laneIndexMap[0][i]]++;
                                            pedalFrames[0][laneIndexMap[0][i]] %= 3;
                                        }
                                        ++i;
                                    } while (i != ridersPerTeam);

                                    health[0][laneIndexMap[0][0]] -= 70;
                                    if (health[0][laneIndexMap[0][0]] < 0) {
                                        health[0][laneIndexMap[0][0]] = 0;
                                    }
                                }
                            } else if (this.keyPressed[7]) {
                                // The braking is floored at minSpeed once past startTile*40.
                                teamSpeeds[0] -= 200;
                            } else if (stageCode % 2 == 0) {
                                int i = 0;
                                do {
                                    if (teamSpeeds[0] >= speedCaps[0][laneIndexMap[0][0]] / 4) {
                                        pedalTicks[0][laneIndexMap[0][i]] = pedalTicks[0][laneIndexMap[0][i]] + 1;
                                        if (pedalTicks[0][laneIndexMap[0][i]] >= 2) {
                                            pedalTicks[0][laneIndexMap[0][i]] = 0;
                                        }

                                        if (pedalTicks[0][laneIndexMap[0][i]] == 0) {
                                            pedalFrames[0][laneIndexMap[0][i]]++;
                                            pedalFrames[0][laneIndexMap[0][i]] %= 3;
                                        }
                                    } else if (teamSpeeds[0] != 0) {
                                        pedalTicks[0][laneIndexMap[0][i]] = pedalTicks[0][laneIndexMap[0][i]] + 1;
                                        if (pedalTicks[0][laneIndexMap[0][i]] >= 3) {
                                            pedalTicks[0][laneIndexMap[0][i]] = 0;
                                        }

                                        if (pedalTicks[0][laneIndexMap[0][i]] == 0) {
                                            pedalFrames[0][laneIndexMap[0][i]]++;
                                            pedalFrames[0][laneIndexMap[0][i]] %= 3;
                                        }
                                    }
                                    ++i;
                                } while (i != ridersPerTeam);
                            } else {
                                health[0][laneIndexMap[0][0]] += maxHealth[0][laneIndexMap[0][0]] / 100;
                                if (health[0][laneIndexMap[0][0]] > maxHealth[0][laneIndexMap[0][0]]) {
                                    health[0][laneIndexMap[0][0]] = maxHealth[0][laneIndexMap[0][0]];
                                }
                            }

                            if (this.keyPressed[13] && stageCode % 2 == 0) {
                                dashState = 1;
                                dashTicks = 0;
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
                                int step = paramData[288 + characterIds[0] * 3 * 4 + laneIndexMap[0][0] * 4 + 2] / 20 + 1;
                                moveStates[0][laneIndexMap[0][0]] = 1;
                                heights[0][laneIndexMap[0][0]] -= step;
                                // Heights are held between 46 and 106 everywhere they change.
                                if (heights[0][laneIndexMap[0][0]] < 46) {
                                    heights[0][laneIndexMap[0][0]] = 46;
                                }
                            } else if (this.keyPressed[10]) {
                                int step = paramData[288 + characterIds[0] * 3 * 4 + laneIndexMap[0][0] * 4 + 2] / 20 + 1;
                                moveStates[0][laneIndexMap[0][0]] = 2;
                                heights[0][laneIndexMap[0][0]] += step;
                                if (heights[0][laneIndexMap[0][0]] > 106) {
                                    heights[0][laneIndexMap[0][0]] = 106;
                                }
                            }
                        } else if (dashState == 1) {
                            // dashTicks counts dash frames. Frames 3-5 move the leader 3 in
                            // height per frame, 6-9 pull it back while slots 1 and 2 advance and
                            // take damage, frame 10 rotates the columns, 10-18 move the new front
                            // pair ahead, 19-21 let the followers close a third of the height gap
                            // per frame, and 22 ends the dash.
                            ++dashTicks;
                            int tmp;
                            int delta;
                            if (dashTicks >= 22) {
                                dashTicks = 0;
                                dashState = 0;
                            } else if (dashTicks >= 19) {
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
                            } else if (dashTicks >= 10) {
                                if (dashTicks == 10) {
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
                                pedalFrames[0][laneIndexMap[0][0]]++;
                                pedalFrames[0][laneIndexMap[0][0]] %= 3;
                                pedalFrames[0][laneIndexMap[0][1]]++;
                                pedalFrames[0][laneIndexMap[0][1]] %= 3;
                                health[0][laneIndexMap[0][0]] -= 20;
                                if (health[0][laneIndexMap[0][0]] < 0) {
                                    health[0][laneIndexMap[0][0]] = 0;
                                }

                                health[0][laneIndexMap[0][1]] -= 20;
                                if (health[0][laneIndexMap[0][1]] < 0) {
                                    health[0][laneIndexMap[0][1]] = 0;
                                }

                                teamSpeeds[0] += 100;
                            } else if (dashTicks >= 6) {
                                positions[0][laneIndexMap[0][0]] -= 4;
                                positions[0][laneIndexMap[0][1]] += 2;
                                positions[0][laneIndexMap[0][2]] += 2;
                                pedalFrames[0][laneIndexMap[0][1]]++;
                                pedalFrames[0][laneIndexMap[0][1]] %= 3;
                                pedalFrames[0][laneIndexMap[0][2]]++;
                                pedalFrames[0][laneIndexMap[0][2]] %= 3;
                                health[0][laneIndexMap[0][1]] -= 20;
                                if (health[0][laneIndexMap[0][1]] < 0) {
                                    health[0][laneIndexMap[0][1]] = 0;
                                }

                                health[0][laneIndexMap[0][2]] -= 20;
                                if (health[0][laneIndexMap[0][2]] < 0) {
                                    health[0][laneIndexMap[0][2]] = 0;
                                }

                                teamSpeeds[0] += 100;
                            } else if (dashTicks >= 3) {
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
                            if (--draftTimer == 0) {
                                boostActive = 0;
                            }

                            speedCaps[0][laneIndexMap[0][0]] += 10;
                        }
                        // Clamping to the last unit keeps position / 40 inside roadSlopes.
                        if (positions[0][laneIndexMap[0][0]] >= roadSlopes.length * 40) {
                            positions[0][laneIndexMap[0][0]] = roadSlopes.length * 40 - 1;
                        }
                        if (startTile * 40 <= positions[0][laneIndexMap[0][0]]) {
                            if (roadSlopes[positions[0][laneIndexMap[0][0]] / 40] == 1) {
                                // Type 1 ground costs 3% and type 2 adds 100, then the 1% drag
                                // applies. 5000 on type 1 gives 4850, then 4801.
                                teamSpeeds[0] = teamSpeeds[0] * 97 / 100;
                            } else if (roadSlopes[positions[0][laneIndexMap[0][0]] / 40] == 2) {
                                teamSpeeds[0] += 100;
                            }
                            // Natural slowdown of 1% per frame
                            teamSpeeds[0] = teamSpeeds[0] * 99 / 100;

                            // An over-cap value drops to 95% of the cap rather than to the cap
                            // itself. The floor applies only inside this check, so before
                            // startTile*40 teamSpeeds is not limited.
                            if (teamSpeeds[0] > speedCaps[0][laneIndexMap[0][0]]) {
                                teamSpeeds[0] = speedCaps[0][laneIndexMap[0][0]] * 95 / 100;
                            } else if (teamSpeeds[0] < minSpeed) {
                                teamSpeeds[0] = minSpeed;
                            }
                        }

                        // Opponents are racers 1..teamCount-1; the do-while needs teamCount of
                        // at least 2.
                        int opponent = 1;
                        do {
                            moveStates[opponent][laneIndexMap[opponent][2]] = moveStates[opponent][laneIndexMap[opponent][1]];
                            moveStates[opponent][laneIndexMap[opponent][1]] = moveStates[opponent][laneIndexMap[opponent][0]];
                            moveStates[opponent][laneIndexMap[opponent][0]] = 0;
                            heights[opponent][2] = heights[opponent][1];
                            heights[opponent][1] = heights[opponent][0];
                            if (startTile * 40 <= positions[opponent][laneIndexMap[opponent][0]] && endIndex * 40 >= positions[opponent][laneIndexMap[opponent][0]]) {
                                // steerModeIndex is shared by all opponents, so new picks rotate
                                // 1,2,3,4,0 across them. A pick lasts 40 frames, or 20/step for
                                // the climb and descend modes (step 3 gives 6 frames).
                                if (steerModeTicks[opponent] == 0) {
                                    ++steerModeIndex;
                                    steerModeIndex %= 5;
                                    steerModes[opponent] = steerModeIndex;
                                    steerModeTicks[opponent] = 40;
                                    if (steerModes[opponent] == 2 || steerModes[opponent] == 3) {
                                        steerModeTicks[opponent] = 20 / (paramData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1);
                                    }
                                } else {
                                    --steerModeTicks[opponent];
                                }

                                // Effect 1 tracks the player's height with a 6-unit band above it;
                                // 2 and 3 sweep to the 46 or 106 limit and flip direction, halving
                                // what is left of the duration. Effects 0 and 4 leave the height
                                // alone.
                                if (steerModes[opponent] != 0) {
                                    if (steerModes[opponent] == 1) {
                                        int step;
                                        if (heights[opponent][laneIndexMap[opponent][0]] - 6 > heights[0][laneIndexMap[0][0]]) {
                                            step = paramData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                            moveStates[opponent][laneIndexMap[opponent][0]] = 1;
                                            heights[opponent][laneIndexMap[opponent][0]] -= step;
                                            if (heights[opponent][laneIndexMap[opponent][0]] < 46) {
                                                heights[opponent][laneIndexMap[opponent][0]] = 46;
                                            }
                                        } else if (heights[opponent][laneIndexMap[opponent][0]] < heights[0][laneIndexMap[0][0]]) {
                                            step = paramData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                            moveStates[opponent][laneIndexMap[opponent][0]] = 2;
                                            heights[opponent][laneIndexMap[opponent][0]] += step;
                                            if (heights[opponent][laneIndexMap[opponent][0]] > 106) {
                                                heights[opponent][laneIndexMap[opponent][0]] = 106;
                                            }
                                        }
                                    } else if (steerModes[opponent] == 2) {
                                        int step = paramData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                        moveStates[opponent][laneIndexMap[opponent][0]] = 1;
                                        heights[opponent][laneIndexMap[opponent][0]] -= step;
                                        if (heights[opponent][laneIndexMap[opponent][0]] < 46) {
                                            heights[opponent][laneIndexMap[opponent][0]] = 46;
                                            steerModes[opponent] = 3;
                                            steerModeTicks[opponent] /= 2;
                                        }
                                    } else if (steerModes[opponent] == 3) {
                                        int step = paramData[288 + characterIds[opponent] * 3 * 4 + laneIndexMap[opponent][0] * 4 + 2] / 20 + 1;
                                        moveStates[opponent][laneIndexMap[opponent][0]] = 2;
                                        heights[opponent][laneIndexMap[opponent][0]] += step;
                                        if (heights[opponent][laneIndexMap[opponent][0]] > 106) {
                                            heights[opponent][laneIndexMap[opponent][0]] = 106;
                                            steerModes[opponent] = 2;
                                            steerModeTicks[opponent] /= 2;
                                        }
                                    } else if (steerModes[opponent] == 4) {
                                    }
                                }
                            }

                            // Speed gain from the character's stats table for the current track section
                            int baseGain = 10;
                            int trackLen = roadSlopes.length * 40;

                            int laneBonus;
                            if (trackLen * 5 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 0 + 5];
                            } else if (trackLen * 4 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 0 + 4];
                            } else if (trackLen * 3 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 0 + 3];
                            } else if (trackLen * 2 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 0 + 2];
                            } else if (trackLen * 1 / 6 < positions[opponent][0]) {
                                laneBonus = baseGain + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 0 + 1];
                            } else {
                                laneBonus = baseGain + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 0];
                            }
                            if (roadSlopes[positions[opponent][0] / 40] == 1) {
                                laneBonus += paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 6];
                            } else if (roadSlopes[positions[opponent][0] / 40] == 2) {
                                laneBonus += paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 7];
                            }
                            laneBonus += paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 8 + weather] + paramData[characterIds[opponent] * 18 * 2 + 18 * (stageCode % 2) + 11 + racePlaces[opponent]];
                            if (startTile * 40 <= positions[opponent][0] && endIndex * 40 >= positions[opponent][0]) {
                                teamSpeeds[opponent] += laneBonus * 10;
                            }
                            speedCaps[opponent][0] = (laneBonus + 35) * 100;
                            speedCaps[opponent][0] = (speedCaps[opponent][0] * 95 + (random.nextInt()  & 0x7f) * speedCaps[opponent][0] * 15 / 12700) / 100;

                            if (positions[opponent][0] >= roadSlopes.length * 40) {
                                positions[opponent][0] = roadSlopes.length * 40 - 1;
                            }

                            if (startTile * 40 <= positions[opponent][0]) {
                                if (roadSlopes[positions[opponent][0] / 40] == 1) {
                                    teamSpeeds[opponent] = teamSpeeds[opponent] * 97 / 100;
                                } else if (roadSlopes[positions[opponent][0] / 40] == 2) {
                                    teamSpeeds[opponent] += 100;
                                }

                                teamSpeeds[opponent] = teamSpeeds[opponent] * 99 / 100;
                                if (teamSpeeds[opponent] > speedCaps[opponent][0]) {
                                    teamSpeeds[opponent] = speedCaps[opponent][0] * 95 / 100;
                                } else if (teamSpeeds[opponent] < minSpeed) {
                                    teamSpeeds[opponent] = minSpeed;
                                }
                            }

                            // Opponent cards turn every frame in odd phases and every second frame
                            // in even ones.
                            int lane = 0;
                            do {
                                if (stageCode % 2 == 1) {
                                    pedalTicks[opponent][lane] = pedalTicks[opponent][lane] + 1;
                                    if (pedalTicks[opponent][lane] >= 1) {
                                        pedalTicks[opponent][lane] = 0;
                                    }
                                } else {
                                    pedalTicks[opponent][lane] = pedalTicks[opponent][lane] + 1;
                                    if (pedalTicks[opponent][lane] >= 2) {
                                        pedalTicks[opponent][lane] = 0;
                                    }
                                }

                                if (pedalTicks[opponent][lane] == 0) {
                                    pedalFrames[opponent][lane]++;
                                    pedalFrames[opponent][lane] %= 3;
                                }
                                ++lane;
                            } while (lane != ridersPerTeam);
                            ++opponent;
                        } while (opponent != teamCount);

                        if (1 == ridersPerTeam) {
                            if (racePlaces[0] == 0 && bonusState == 0) {
                                bonusTimer = 0;
                                bonusState = 1;
                            }

                            // While the player leads (racePlaces[0] == 0) bonusTimer ramps to 50 and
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
                                if (racePlaces[0] == 0) {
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
                                if (racer != 0 && lane == 0 && 1 == ridersPerTeam) {
                                    int baseBoost;
                                    if (mapIndex < 15) {
                                        baseBoost = 400;
                                    } else {
                                        baseBoost = 800;
                                    }

                                    teamSpeeds[racer] += baseBoost + bonusAccum;
                                }

                                if (positions[racer][laneIndexMap[racer][0]] < startTile * 40) {
                                    positions[racer][laneIndexMap[racer][lane]] += 10;
                                } else {
                                    // teamSpeeds is in 1/400 of a unit per frame: 6000 moves each
                                    // column 15 units, and before startTile*40 every column moves
                                    // a flat 10.
                                    positions[racer][laneIndexMap[racer][lane]] += teamSpeeds[racer] / 400;
                                }

                                if (positions[racer][laneIndexMap[racer][lane]] >= roadSlopes.length * 40) {
                                    positions[racer][laneIndexMap[racer][lane]] = roadSlopes.length * 40 - 1;
                                }

                                extraOffsets[racer][laneIndexMap[racer][lane]] = 0;
                                // Type 1 subtracts and type 2 adds up to 7 (10 * 39 / 52) across
                                // one 40-unit entry.
                                elevationOffsets[racer][laneIndexMap[racer][lane]] = -tileHeights[positions[racer][laneIndexMap[racer][lane]] / 40] * 7;
                                if (roadSlopes[positions[racer][laneIndexMap[racer][lane]] / 40] == 0) {
                                    terrainTypes[racer][laneIndexMap[racer][lane]] = 0;
                                } else if (roadSlopes[positions[racer][laneIndexMap[racer][lane]] / 40] == 1) {
                                    terrainTypes[racer][laneIndexMap[racer][lane]] = 1;
                                    elevationOffsets[racer][laneIndexMap[racer][lane]] -= 10 * (positions[racer][laneIndexMap[racer][lane]] % 40) / 52;
                                } else if (roadSlopes[positions[racer][laneIndexMap[racer][lane]] / 40] == 2) {
                                    terrainTypes[racer][laneIndexMap[racer][lane]] = 2;
                                    elevationOffsets[racer][laneIndexMap[racer][lane]] += 10 * (positions[racer][laneIndexMap[racer][lane]] % 40) / 52;
                                    extraOffsets[racer][laneIndexMap[racer][lane]] = 3;
                                }
                                ++lane;
                            } while (lane != ridersPerTeam);
                            ++racer;
                        } while (racer != teamCount);

                        // blinkPhase flips every 10 frames, splashFrame every frame.
                        ++animFrame;
                        if (animFrame == 10) {
                            animFrame = 0;
                            blinkPhase ^= 1;
                        }

                        splashFrame ^= 1;
                        if (raceEndState == 0) {
                            int runner = 0;

                            while (true) {
                                // The clock runs while the player is past the start and this racer
                                // has not reached endIndex*40. It covers all seven slots
                                // regardless of teamCount.
                                if (startTile * 40 <= positions[0][laneIndexMap[0][0]] && endIndex * 40 >= positions[runner][laneIndexMap[runner][0]]) {
                                    ++clockValues[runner];
                                }

                                for (int checkpointIndex = 0; checkpointIndex < checkpoints.length; ++checkpointIndex) {
                                    // 6000 marks an unrecorded split, so splitTimes[runner] must
                                    // be pre-filled with 6000 and hold checkpoints.length entries;
                                    // the first frame at or past the checkpoint stores the clock.
                                    if (positions[runner][laneIndexMap[runner][0]] >= checkpoints[checkpointIndex] * 40 && splitTimes[runner][checkpointIndex] == 6000) {
                                        splitTimes[runner][checkpointIndex] = clockValues[runner];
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
                                                // teamSpeeds 8000 (step 20) adds 10 frames.
                                                int gap = endIndex * 40 - positions[other][laneIndexMap[other][0]];
                                                int speedStep = teamSpeeds[0] / 400;
                                                clockValues[other] += gap / speedStep;
                                                // Times are held at 5999 so they stay below the 6000
                                                // sentinel and limit.
                                                if (clockValues[other] >= 6000) {
                                                    clockValues[other] = 5999;
                                                }
                                            }
                                        }

                                        raceEndState = 1;
                                        if (runMode != 0) {
                                            int[] avgValues = null;
                                            int[][] progressValues = null;

                                            // The map decides which table is credited. If mapIndex
                                            // is in both lists the second loop wins, and a map in
                                            // neither scores no checkpoint points.
                                            for (int entry = 0; entry < sprintStages.length; ++entry) {
                                                if (mapIndex == sprintStages[entry]) {
                                                    avgValues = rankPoints;
                                                    progressValues = new int[][]{{12, 8, 4, 0, 0, 0, 0}, {20, 15, 10, 0, 0, 0, 0}};
                                                    break;
                                                }
                                            }

                                            for (int entry = 0; entry < mountainStages.length; ++entry) {
                                                if (mapIndex == mountainStages[entry]) {
                                                    avgValues = rankScores;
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
                                                            // last on sprint stages.
                                                            if (rival != scorer && (splitTimes[scorer][checkpoint] > splitTimes[rival][checkpoint] || splitTimes[scorer][checkpoint] == splitTimes[rival][checkpoint] && scorer > rival)) {
                                                                ++place;
                                                            }
                                                        }

                                                        avgValues[scorer] += progressValues[checkpoint == checkpoints.length - 1 ? 1 : 0][place];
                                                    }
                                                }
                                            }

                                            // Clock totals add to rankTimes even when the map
                                            // earns no checkpoint points.
                                            for (int entry = 0; entry < clockValues.length; ++entry) {
                                                rankTimes[entry] += clockValues[entry];
                                            }
                                        }
                                        playMusicTrack(12, 0);
                                    } else if (clockValues[0] >= 6000) {
                                        // raceEndState 1 means the player finished; 2 means the
                                        // clock reached 6000 frames first.
                                        raceEndState = 2;
                                        clockValues[0] = 5999;
                                    }

                                    if (raceEndState != 0) {
                                        this.setSoftKeyLabel(0, softkeyLabels[0]);
                                        if (!isQuickRace) {
                                            this.setSoftKeyLabel(1, softkeyLabels[14]);
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // The camera puts the player 64 units from the left edge in even phases
                        // and 24 in odd ones.
                        if (stageCode % 2 == 0) {
                            cameraX = positions[0][laneIndexMap[0][0]] - 64;
                        } else {
                            cameraX = positions[0][laneIndexMap[0][0]] - 24;
                        }

                        // The camera is held between 64 before the start and 32 before
                        // endIndex*40.
                        if (cameraX < startTile * 40 - 64) {
                            cameraX = startTile * 40 - 64;
                        } else if (cameraX > endIndex * 40 - 32) {
                            cameraX = endIndex * 40 - 32;
                        }

                        itemWarningY = 0;
                        int nearestGap = 10240;

                        int i = 0;
                        do {
                            int other;
                            // Drafting: the player gains only while no boost is running and inside
                            // the race window, so draftTimer is the drafting count here and the
                            // boost countdown while boostActive is set.
                            if (i == 0 && boostActive == 0 && startTile * 40 <= positions[i][laneIndexMap[i][0]] && endIndex * 40 >= positions[i][laneIndexMap[i][0]]) {
                                other = i + 1;

                                while (!finished) {
                                    int rearOffset = 24;
                                    if (stageCode % 2 == 0) {
                                        rearOffset = -12;
                                    }

                                    // Hit when the opponent's last column is 24..46 units ahead of
                                    // the player (odd phase) or between 12 behind and 46 ahead
                                    // (even phase), and its height is within 3 of the player's.
                                    if (positions[other][laneIndexMap[other][ridersPerTeam - 1]] - rearOffset >= positions[i][laneIndexMap[i][0]] && positions[other][laneIndexMap[other][ridersPerTeam - 1]] - 46 <= positions[i][laneIndexMap[i][0]] && heights[other][laneIndexMap[other][ridersPerTeam - 1]] + 3 >= heights[i][laneIndexMap[i][0]] && heights[other][laneIndexMap[other][ridersPerTeam - 1]] - 3 <= heights[i][laneIndexMap[i][0]]) {
                                        ++draftTimer;
                                        // Eight frames of drafting start a boost that lasts 50
                                        // frames.
                                        if (draftTimer >= 8) {
                                            draftTimer = 50;
                                            boostActive = 1;
                                        }
                                        break;
                                    }

                                    ++other;
                                    if (other == teamCount) {
                                        break;
                                    }
                                }

                                // The count resets only when no opponent matched; one matching
                                // opponent keeps it growing.
                                if (other == teamCount) {
                                    draftTimer = 0;
                                }
                            }

                            // Collisions, cooldowns and item pickups run only for racers within 20
                            // units of the visible span, so off-screen cooldowns do not tick. Each
                            // pair is checked once because the inner loop starts at i + 1.
                            if (cameraX - 20 < positions[i][laneIndexMap[i][0]] && cameraX + 20 + raceViewWidth > positions[i][laneIndexMap[i][0]]) {
                                int[] ownBox = new int[]{positions[i][laneIndexMap[i][0]] - 10, heights[i][laneIndexMap[i][0]] - 4, positions[i][laneIndexMap[i][0]] + 10, heights[i][laneIndexMap[i][0]] + 1};
                                other = i + 1;

                                while (!finished) {
                                    if (cameraX - 20 < positions[other][laneIndexMap[other][0]] && cameraX + 20 + raceViewWidth > positions[other][laneIndexMap[other][0]]) {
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
                                            if (paramData[288 + characterIds[i] * 3 * 4 + laneIndexMap[i][0] * 4 + 1] < paramData[288 + characterIds[other] * 3 * 4 + laneIndexMap[other][0] * 4 + 1]) {
                                                teamSpeeds[i] = teamSpeeds[i] * 90 / 100;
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
                                                teamSpeeds[other] = teamSpeeds[other] * 90 / 100;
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
                                    if (other == teamCount) {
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
                                        // kind; a kind of -1 marks a taken item. itemHitBoxes
                                        // gives dx, dy, width and height per kind, so kind 1 in
                                        // row 2 sits at y = 20 + 55 - 12 = 63, 30 by 12.
                                        int itemX = itemSlots[slot][0] * 40 + itemSlots[slot][1] * 10 + itemHitBoxes[itemSlots[slot][3] * 4 + 0];
                                        // itemWarningY ends up as the y of the nearest item up to 320
                                        // units ahead of the player; nearestGap starts at 10240 as
                                        // "none found".
                                        if (i == 0 && itemX > positions[0][laneIndexMap[0][0]] && itemX - positions[0][laneIndexMap[0][0]] < 320 && itemX - positions[0][laneIndexMap[0][0]] < nearestGap) {
                                            nearestGap = itemX - positions[0][laneIndexMap[0][0]];
                                            itemWarningY = itemSlots[slot][2] * 10 + 55 + itemHitBoxes[itemSlots[slot][3] * 4 + 1];
                                        }

                                        if (cameraX < itemX + itemHitBoxes[itemSlots[slot][3] * 4 + 2] && cameraX + raceViewWidth > itemX) {
                                            int itemY = itemSlots[slot][2] * 10 + 55 + itemHitBoxes[itemSlots[slot][3] * 4 + 1];
                                            int itemWidth = itemHitBoxes[itemSlots[slot][3] * 4 + 2];
                                            int itemHeight = itemHitBoxes[itemSlots[slot][3] * 4 + 3];
                                            if (rectsIntersect(ownBox, new int[]{itemX, itemY, itemX + itemWidth, itemY + itemHeight})) {
                                                // Hazard kinds stay on the track and can hit again
                                                // once the 10-frame cooldown ends; kinds 4 and 5 are
                                                // taken only by the player and removed.
                                                if (itemSlots[slot][3] == 0 && cooldowns[i] == 0) {
                                                    effectTypes[i] = 1;
                                                    effectCounts[i] = 10;
                                                    teamSpeeds[i] /= 2;
                                                    if (i == 0) {
                                                        health[i][laneIndexMap[i][0]] /= 2;
                                                    }

                                                    cooldowns[i] = 10;
                                                } else if (itemSlots[slot][3] == 8 && cooldowns[i] == 0) {
                                                    effectTypes[i] = 1;
                                                    effectCounts[i] = 10;
                                                    teamSpeeds[i] /= 2;
                                                    cooldowns[i] = 10;
                                                } else if (itemSlots[slot][3] == 6 && cooldowns[i] == 0) {
                                                    effectTypes[i] = 1;
                                                    effectCounts[i] = 10;
                                                    teamSpeeds[i] /= 2;
                                                    cooldowns[i] = 10;
                                                } else if (itemSlots[slot][3] == 3 && cooldowns[i] == 0) {
                                                    teamSpeeds[i] = teamSpeeds[i] * 80 / 100;
                                                    cooldowns[i] = 10;
                                                    effectTypes[i] = 32;
                                                    effectCounts[i] = 10;
                                                } else if (itemSlots[slot][3] == 1 && cooldowns[i] == 0) {
                                                    teamSpeeds[i] = teamSpeeds[i] * 70 / 100;
                                                    cooldowns[i] = 10;
                                                    effectTypes[i] = 8;
                                                    effectCounts[i] = 10;
                                                } else if (itemSlots[slot][3] == 2 && cooldowns[i] == 0) {
                                                    itemTypes[i] = itemSlots[slot][3];
                                                    teamSpeeds[i] = teamSpeeds[i] * 98 / 100;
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
                                                    speedCaps[i][laneIndexMap[i][0]] += 300;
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
                        } while (i != teamCount - 1);

                        // Scroll repeats every 120: cameraX 1000 gives 80.
                        scrollOffset = cameraX / 5;
                        scrollOffset %= 120;
                        ++animTimer;
                        if (animTimer == 10) {
                            animTimer = 0;
                            if (stageCode % 2 != 0) {
                                animPhase ^= 1;
                            }
                        }

                        for (i = 0; i < teamCount; ++i) {
                            if (positions[i][laneIndexMap[i][0]] < endIndex * 40) {
                                // racePlaces counts racers strictly ahead, so ties share a place. It
                                // freezes once a racer passes endIndex*40, which keeps finishing
                                // places fixed.
                                racePlaces[i] = 0;

                                for (int other = 0; other < teamCount; ++other) {
                                    if (i != other && positions[i][laneIndexMap[i][0]] < positions[other][laneIndexMap[other][0]]) {
                                        ++racePlaces[i];
                                    }
                                }
                            }
                        }

                        if (kmBannerTimer != 0) {
                            --kmBannerTimer;
                        } else if (distanceKm / 10 != ((roadSlopes.length - 8) * 40 - positions[0][laneIndexMap[0][0]]) / 1000) {
                            kmBannerTimer = 20;
                            distanceKm = ((roadSlopes.length - 8) * 40 - positions[0][laneIndexMap[0][0]]) / 100;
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
    public final void paintRecordsMenu(Graphics gfx) {
        try {
            Image avatar;
            // If beginScreen fails, finishFrame is never called for this frame.
            if (!beginScreen(gfx, 12)) return;
            drawHeading(gfx, true, bgTopics[5]);

            int spacing      = fontHeight() + 15;
            int startY       = 15;
            int startX       = 10;

            fontSlot = 0;
            for (int i = 0; i < 3; i++) {
                if (i == menuIndex) {
                    setColor(gfx, yellowColor);
                    fillRect(gfx, 0, i * spacing - 1 + startY, screenWidth, getHighlightWidth(fontHeight() + 1));
                }
                setColor(gfx, packRgb(0, 0, 0));
                // Labels are drawn only after the badge images exist, so a screen without images
                // shows only the highlight bar.
                if (badgeImages != null) {
                    avatar = badgeImages[7 + i];
                    drawImageNoFlip(gfx, avatar, 125, i * spacing + startY - 5, 16 | 8);
                    drawTextSafe(gfx, menuTexts[12 + i], startX, i * spacing + startY, 1, 16 | 4);
                }
            }
            finishFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Two-item selector screen */
    public final void paintContinueMenu(Graphics gfx) {
        try {
            if (!beginScreen(gfx, 18)) return;
            drawPanel(gfx, true);

            int spacing     = 30;
            int selBarWidth = getHighlightWidth(fontHeight()) + 1;

            fontSlot = 0;
            for (int i = 0; i < 2; i++) {
                if (i == menuIndex) {
                    setColor(gfx, yellowColor);
                    fillRect(gfx, 0, i * spacing + 32 + 4, screenWidth, selBarWidth);
                }
                setColor(gfx, blackColor);
                drawTextSafe(gfx, menuTexts[10 + i], 64, i * spacing + 32 + 5, 1, 16 | 1);
            }
            finishFrame();
        } catch (Exception e) {}
    }

    /* Transition bar: steps 0-3 grow a thin horizontal bar, steps 4-9 grow a centred full-width fill */
    public final void drawProgress(Graphics gfx) {
        // Only these gameState values show the transition, and every other value paints nothing.
        if (gameState == 64 || gameState == 62 || gameState == 60
                || gameState == 41 || gameState == 37 || gameState == 33
                || gameState == 21 || gameState == 30
                || gameState == 2  || gameState == 4 || gameState == 6
                || gameState == 15 || gameState == 17 || gameState == 19
                || gameState == 8) {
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
    /**
     * Full-screen canvas that draws the race view and the help menu. Nearly all race state is static
     * and sized for at most 7 teams of 3 members.
     */


  public static Image digitImage;

  public final void drawRace(Graphics graphics)
  {
    // Only draws while gameState is 9. Any other value leaves the screen untouched.
    if(gameState != 9)
      return;
    try {
      if(!beginScreen(graphics, 2))
        return;
      // Smaller screens push the scene further down. For example, screenHeight 208 and
      // raceViewHeight 128 give an offset of 80 * 2 / 3 = 53.
      if(screenHeight >= 260)
        setOffset(0, (screenHeight - raceViewHeight) / 2);
      else
      if(screenHeight >= 200)
        setOffset(0, (screenHeight - raceViewHeight) * 2 / 3);
      else
      if(screenHeight > 140)
        setOffset(0, (screenHeight - raceViewHeight) * 3 / 5);
      else
        setOffset(0, (screenHeight - raceViewHeight) / 2);
      // The three sky bands start at -offsetY so they reach the top edge. For example, offsetY 40
      // gives bands 20 px tall.
      int bandHeight = (20 + offsetY) / 3;
      setColor(graphics, colors[3]);
      fillRect(graphics, 0, -offsetY, screenWidth, bandHeight);
      setColor(graphics, colors[4]);
      fillRect(graphics, 0, -offsetY + bandHeight, raceViewWidth, bandHeight);
      setColor(graphics, colors[5]);
      fillRect(graphics, 0, -offsetY + bandHeight * 2, raceViewWidth, bandHeight + 30);
      setColor(graphics, colors[1]);
      fillRect(graphics, 0, 40, raceViewWidth, screenHeight - 40);
      // scrolling background scenery
      int bgFrame = (scrollOffset / 120) % 3;
      // Starts at or left of x 0 so the first 120 px tile covers the left edge. For example,
      // scrollOffset 250 gives -10.
      int bgX = -scrollOffset % 120;
      do
      {
        int bgY = tileHeights[positions[0][laneIndexMap[0][0]] / 40] / 3;
        drawImageNoFlip(graphics, raceImages[0], bgX, bgY, 0x10 | 4);
        bgX += 120;
        bgFrame++;
        bgFrame %= 3;
      } while(bgX < raceViewWidth);

      // road tiles: 0 = flat, 1 = uphill, 2 = downhill
      int tile = cameraX / 40;
      // The first tile may start partly off screen. For example, cameraX 130 gives tile 3 at x
      // -10.
      int tileX = -(cameraX % 40);
      if(stageCode % 2 != 0)
        frameIndex = tile % 3;
      int stripe = tile % 2;
      try {
      do
      {
        // Each height unit lifts a tile 7 px. The player's own offset is subtracted so the view
        // follows the player.
        int tileY = -tileHeights[tile] * 7 - elevationOffsets[0][laneIndexMap[0][0]];
        if(roadSlopes[tile] == 0)
        {
          // The last 20 tiles draw sprintBgImages[4] in place of the bgImages[0] frame.
          if(tile >= roadSlopes.length - 20)
            drawImageNoFlip(graphics, sprintBgImages[4], tileX, tileY, 0x10 | 4);
          setColor(graphics, colors[0]);
          fillRect(graphics, tileX, tileY + 40, 40, 60);
          setColor(graphics, packRgb(255, 255, 255));
          drawDoubleLine(graphics, tileX, tileY + 46, tileX + 40, tileY + 46);
          if(tile < roadSlopes.length - 20)
            drawSpriteFrame(graphics, bgImages[0], 0, 40, 15, tileX, tileY + 43, 4);
          if(stripe != 0)
          {
            setColor(graphics, packRgb(255, 255, 255));
            drawDoubleLine(graphics, tileX, tileY + 69, tileX + 40, tileY + 69);
          }
          drawDoubleLine(graphics, tileX, tileY + 106, tileX + 40, tileY + 106);
        } else
        if(roadSlopes[tile] == 1)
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
        if(roadSlopes[tile] == 2)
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
        // A white post marks endIndex and startTile.
        if(endIndex == tile || startTile == tile)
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
        // If tile runs past roadSlopes or tileHeights, the exception caught below ends this loop.
        tileX += 40;
        frameIndex++;
        frameIndex %= 3;
        stripe ^= 1;
        tile++;
      } while(tileX < raceViewWidth);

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
          // itemHitBoxes holds four entries per item type: entry 0 shifts the start and entry
          // 2 is the width. For example, type 1 at tile 5, sub 2 starts at 200 + 20 + 2 = 222 and
          // is visible while cameraX < 252.
          int itemStart = (itemSlots[slot][0] * 40 + itemSlots[slot][1] * 10) + itemHitBoxes[itemSlots[slot][3] * 4 + 0];
          if(cameraX < itemStart + itemHitBoxes[itemSlots[slot][3] * 4 + 2] && cameraX + raceViewWidth > itemStart && itemSlots[slot][3] != -1)
          {
            int slotX = (itemSlots[slot][0] - cameraX / 40) * 40 - cameraX % 40;
            int slotY = -tileHeights[itemSlots[slot][0]] * 7;
            slotY -= elevationOffsets[0][laneIndexMap[0][0]];
            if(itemSlots[slot][3] == 1 || itemSlots[slot][3] == 2)
            {
              // On a slope the trap shifts by sub * 100 / 52 px. For example, sub 2 shifts it 3
              // px.
              int trapY = (slotY + 10 * itemSlots[slot][2] + 55) - getHighlightWidth(trapImages[0 + itemSlots[slot][3]].getHeight());
              if(roadSlopes[itemSlots[slot][0]] == 1)
                trapY -= (10 * itemSlots[slot][1] * 10) / 52;
              else
              if(roadSlopes[itemSlots[slot][0]] == 2)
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
              if(roadSlopes[itemSlots[slot][0]] == 1)
                rowZ[itemCount] -= (10 * itemSlots[slot][1] * 10) / 52;
              else
              if(roadSlopes[itemSlots[slot][0]] == 2)
                rowZ[itemCount] += (10 * itemSlots[slot][1] * 10) / 52;
              itemCount++;
            }
          }
        }
        slot++;
      } while(slot != itemSlots.length);

      // keys below 100 are racers (team * ridersPerTeam + member), 100 and above are items
      int drawCount = 0;
      // Sized for every racer plus every collected item, so it never overflows.
      int keys[] = new int[teamCount * ridersPerTeam + itemCount];
      int vals[] = new int[teamCount * ridersPerTeam + itemCount];
      int teamNo = 0;
      do
      {
        int memberNo = 0;
        do
        {
          int screenX = (positions[teamNo][laneIndexMap[teamNo][memberNo]] - cameraX) - 4 - 7;
          // A racer sprite spans 22 px starting 11 px left of its position, and is skipped when
          // wholly off screen.
          if(screenX < raceViewWidth && screenX + 22 > 0)
          {
            // Decoded at the draw step by / and % ridersPerTeam. This stays below 100 because
            // teamCount * ridersPerTeam is at most 21.
            keys[drawCount] = teamNo * ridersPerTeam + memberNo;
            vals[drawCount] = heights[teamNo][laneIndexMap[teamNo][memberNo]];
            drawCount++;
          }
          memberNo++;
        } while(memberNo != ridersPerTeam);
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
          int team = keys[order[n]] / ridersPerTeam;
          int member = keys[order[n]] % ridersPerTeam;
          // After the finish only the player's team is drawn.
          if(!finished || team == 0)
          {
            int spriteX = positions[team][laneIndexMap[team][member]] - cameraX;
            int spriteY = elevationOffsets[team][laneIndexMap[team][member]] - elevationOffsets[0][laneIndexMap[0][0]];
            boolean markerDrawn = false;
            drawSpriteFrame(graphics, cycleImages[terrainTypes[team][laneIndexMap[team][member]] * 10], pedalFrames[team][laneIndexMap[team][member]], 24, 22, spriteX, (spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]], 5);
            // An award marker replaces the riderTeamIds marker for lane 0.
            if(runMode != 0 && laneIndexMap[team][member] == 0)
            {
              for(int lane = 0; lane < 3; lane++)
              {
                if(awardHolders[lane] != team)
                  continue;
                // The small 13 by 11 marker sits 1 px left of and 10 px above the racer sprite.
                drawSpriteFrame(graphics, cycleImages[7 + lane + terrainTypes[team][laneIndexMap[team][member]] * 10], pedalFrames[team][laneIndexMap[team][member]], 13, 11, spriteX + 5 + 6 - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) + 1 + 11 - 22, 4 | 1);
                markerDrawn = true;
                break;
              }

            }
            if(riderTeamIds[team][laneIndexMap[team][member]] != 0 && !markerDrawn)
              drawSpriteFrame(graphics, cycleImages[riderTeamIds[team][laneIndexMap[team][member]] + terrainTypes[team][laneIndexMap[team][member]] * 10], pedalFrames[team][laneIndexMap[team][member]], 13, 11, spriteX + 5 + 6 - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) + 1 + 11 - 22, 4 | 1);
            if(weather == 2)
              drawImageRegion(graphics, raceImages[14], spriteX + -24, (spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]] - 7, 14 * splashFrame, 22, 14, 6);
            if(effectCounts[team] != 0)
              if(effectTypes[team] == 2 && member == 0)
                drawImageRegion(graphics, raceImages[14], spriteX - 6, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24 - 12, 24, 53, 12, 12);
              else
              if(effectTypes[team] == 1 && member == 0 && effectCounts[team] > 7)
                drawImageRegion(graphics, raceImages[14], spriteX - 8, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24, 16 * (effectCounts[team] % 3), 37, 16, 16);
              else
              if(effectTypes[team] == 4)
                drawImageRegion(graphics, raceImages[14], (spriteX - 6) - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 21, 12 * (effectCounts[team] % 2), 54, 12, 20);
              else
              if(effectTypes[team] == 32)
                drawImageRegion(graphics, raceImages[14], (spriteX - 8) - 12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 16, 12 * (effectCounts[team] % 3), 10, 12, 12);
            if(team == 0)
            {
              boolean lowHealth = false;
              // Low health means below a quarter of max, using integer division. For example, max
              // 10 flags health below 2.
              if(health[team][laneIndexMap[team][member]] < maxHealth[team][laneIndexMap[team][member]] / 4)
                lowHealth = true;
              if(lowHealth)
                drawImageRegion(graphics, raceImages[14], spriteX - 6, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24 - 12, 36, 53, 12, 12);
              if(boostActive != 0)
                if(member == 0)
                  drawImageRegion(graphics, raceImages[14], spriteX + -12, ((spriteY + heights[team][laneIndexMap[team][member]]) + extraOffsets[team][laneIndexMap[team][member]]) - 24, 52, 24 * (draftTimer % 2), 26, 24);
            }
          }
        }
      }

      tile = cameraX / 40;
      tileX = -(cameraX % 40);
      do
      {
        if(stageCode % 2 != 0)
          if(tile == roadSlopes.length - 20)
          {
            int finishY = -tileHeights[tile] * 7;
            finishY -= elevationOffsets[0][laneIndexMap[0][0]];
          }
        tileX += 40;
        tile++;
      } while(tileX < raceViewWidth);
      // rain streaks
      if(weather != 0)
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
            // The random x spans 0 to raceViewWidth. It is then pushed right in proportion to the
            // start height, because each step moves the drop left by teamSpeeds / 400.
            particleX[drop] = ((random.nextInt() & 0xff) * raceViewWidth) / 255 + ((-particleY[drop]) / 20) * (teamSpeeds[0] / 400);
          }
          drawLineOffset(graphics, particleX[drop], particleY[drop], particleX[drop] - teamSpeeds[0] / 400, particleY[drop] + particleHeight[drop]);
          particleY[drop] += 40;
          particleX[drop] -= teamSpeeds[0] / 400;
          drop++;
        } while(drop != 4 + (weather / 2) * 12);
      }
      int topY = offsetY > 10 ? offsetY - 5 : 0;
      // Falls back to -3 when the space left under the road is 10 px or less.
      int hudY = getHighlightWidth(screenHeight - offsetY) - raceViewHeight - headerHeight > 10 ? (getHighlightWidth(screenHeight - offsetY) - raceViewHeight - headerHeight) - 5 : -3;
      int member = 0;
      do
      {
        // The first member's icon is taken three entries further along.
        if(member == 0)
          drawImageNoFlip(graphics, raceImages[2 + laneIndexMap[0][member] + 3], 2, 107 + hudY + member * 7, 0x10 | 4);
        else
          drawImageNoFlip(graphics, raceImages[2 + laneIndexMap[0][member]], 2, 107 + hudY + member * 7, 0x10 | 4);
        drawImageNoFlip(graphics, raceImages[1], 26, 107 + hudY + member * 7, 0x10 | 4);
        setColor(graphics, packRgb(128, 128, 128));
        // Grey covers the missing share of a 42 px bar, growing left from x 69. For example,
        // health 75 of 100 gives 10 px. maxHealth must not be zero.
        int barWidth = 42 * (maxHealth[0][laneIndexMap[0][member]] - health[0][laneIndexMap[0][member]]) / maxHealth[0][laneIndexMap[0][member]];
        fillRect(graphics, 69 - barWidth, 108 + hudY + member * 7, barWidth, 4);
        member++;
      } while(member != ridersPerTeam);
      if(itemWarningY != 0)
        drawImageRegion(graphics, raceImages[14], raceViewWidth - 20, itemWarningY - 16, 36, 0, 16, 16);
      if(!finished)
      {
        // Set to 1 while drawing the level text and the HUD numbers, then restored to 0 below.
        fontSlot = 1;
        setColor(graphics, 0);
        drawTextSafe(graphics, ingameTexts[0] + ": " + (racePlaces[0] + 1), raceViewWidth - 2, 2 - offsetY, 0, 8 | 0x10);
      }
      drawNumber(graphics, teamSpeeds[0] / 100, (raceViewWidth - 5) - 13, 120 + hudY, 1);
      drawImageRegion(graphics, digitImage, (raceViewWidth - 5) - 13, 120 + hudY, 0, 7, 17, 7);
      // clockValues counts tenths of a second. For example, 1234 is shown as 2:03.4. Only one
      // minute digit is drawn.
      drawNumber(graphics, clockValues[0] % 10, raceViewWidth - 1, 112 + hudY, 1);
      drawSpriteFrame(graphics, digitImage, clockValues[0] % 10, 6, 7, raceViewWidth - 7, 112 + hudY, 0);
      drawImageRegion(graphics, digitImage, raceViewWidth - 13, 112 + hudY, 60, 0, 6, 7);
      drawSpriteFrame(graphics, digitImage, (clockValues[0] / 10) % 60 % 10, 6, 7, raceViewWidth - 19, 112 + hudY, 0);
      drawSpriteFrame(graphics, digitImage, (clockValues[0] / 10) % 60 / 10, 6, 7, raceViewWidth - 25, 112 + hudY, 0);
      drawImageRegion(graphics, digitImage, raceViewWidth - 31, 112 + hudY, 60, 0, 6, 7);
      drawSpriteFrame(graphics, digitImage, clockValues[0] / 600, 6, 7, raceViewWidth - 37, 112 + hudY, 0);
      fontSlot = 0;
      if(kmBannerTimer != 0)
      {
        // Shown counting from 1.
        int km = distanceKm + 1;
        setColor(graphics, 0);
        drawTextSafe(graphics, ingameTexts[1] + " " + km + " km", raceViewWidth / 2, 20, 0, 1 | 0x10);
      }
      if(raceEndState != 0)
      {
        int panelX = (raceViewWidth - 128) / 2 + offsetX;
        int textY = 10;
        drawTextSafe(graphics, mapTexts[2 * mapIndex], raceViewWidth / 2 - 5, textY + 0 * fontHeight(), 0, 0x10 | 1);
        // The badge sits 5 px right of the centred title, using its trimmed width.
        drawImageNoFlip(graphics, stageImages[2], raceViewWidth / 2 + getHighlightWidth(stringWidth(mapTexts[2 * mapIndex].trim())) / 2 + 5, textY + fontHeight() / 2, 2 | 1);
        drawTextSafe(graphics, mapTexts[2 * mapIndex + 1].trim(), raceViewWidth / 2, textY + 1 * fontHeight(), 0, 0x10 | 1);
        drawTextSafe(graphics, fontTexts[2], raceViewWidth / 2, 60, 0, 0x20 | 1);
        drawTextSafe(graphics, ingameTexts[0] + ": " + (racePlaces[0] + 1), raceViewWidth / 2, 85, 0, 0x20 | 1);
        // Cleared on every frame while raceEndState is non-zero.
        minSpeed = 0;
        drawTimeText(graphics, clockValues[0], raceViewWidth / 2, 90);
      } else
      if(startTile * 40 > positions[0][laneIndexMap[0][0]])
        drawTextSafe(graphics, fontTexts[0], raceViewWidth / 2, 64, 0, 0x20 | 1);
      else
      if(startTile * 40 + 100 > positions[0][laneIndexMap[0][0]])
        drawTextSafe(graphics, fontTexts[1], raceViewWidth / 2, 64, 0, 0x20 | 1);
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
  public static final int COLOR_HIGHLIGHT = packRgb(249, 183, 15);

  public final void drawHelp(Graphics graphics)
  {
    if(!beginScreen(graphics, 3))
      return;
    drawHeading(graphics, true, bgTopics[6]);
    textScrollMax = drawTextList(graphics, helpTexts, null, null, textScrollY);
    finishFrame();
  }
	public static Font altFont = null;
	public static int gameMode = 0;
	public static int frameTick = 0;
	public static Image[] miscImages = null;
	public static final int COLOR_GLOW = packRgb(249, 183, 15);
	public static final int COLOR_WHITE = packRgb(255, 255, 255);
	public static final int COLOR_GRAY = packRgb(128, 128, 128);
	public static final int COLOR_YELLOW = packRgb(255, 255, 100);
	public static final int COLOR_WHITE_ALT = packRgb(255, 255, 255);
	public static int[][] teamCardX = new int[7][3];
	public static int[][] teamCardFrames = new int[7][3];
	public static int loadPhase;
	public static String[] rankingTopics;
	public static String[] languageCodes;
	
	public final void paintResults(Graphics g)
	{
		try {
			if (!beginScreen(g, 10)) {
				return;
			}
			drawFrame(g);
			fontSlot = 1;
			g.setColor(0);
			drawString(g, ingameTexts[2], 64, 5, 0x11);
			int y = 30;

			// Only the first award whose holder is 0 shows its icon from badgeImages[7..9], and the
			// text is pushed down to y 60 to make room for it.
			for (int idx = 0; idx < awardHolders.length; idx++) {
				if (awardHolders[idx] == 0) {
					drawImageNoFlip(g, badgeImages[7+idx], 64, 25, 0x11);
					y = 60;
					break;
				}
			}

			fontSlot = 0;
			// Same full-screen reset as in drawImageNoFlip, needed before text follows the award
			// icon.
			if (clipPending) {
				clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
				clipPending = false;
			}
			g.setColor(0);
			drawString(g, (fontTexts[4] + ": "), 64, y, 0x11);

			drawTimeText(g, rankTimes[0], 64, y + fontHeight());
			if (clipPending) {
				clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
				clipPending = false;
			}
			g.setColor(0);
			drawString(g, (ingameTexts[0] + ": " + (racePlaces[0] + 1)), 64, y + 2 * fontHeight(), 0x11);

			finishFrame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paintCards(Graphics g)
	{
		if (!beginScreen(g, 11)) {
			return;
		}
		drawFrame(g);
		setColor(g, packRgb(234, 36, 36));
		drawTextSafe(g, fontTexts[5], 64, 64, 0,
					 0x20 | 1);
		for (int i = 0; i < 3; i++) {
			// The three cards of team 0 are drawn right to left, 26 pixels apart, as 24 by 22
			// frames. Anchor 5 centres each card horizontally and aligns its bottom edge.
			drawSpriteFrame(g, spriteImages[0], teamCardFrames[0][i], 24, 22, teamCardX[0][0] - 26 * i, 100, 5);
		}
		finishFrame();
	}

	public final void paintRankingList(Graphics g, int[] table, int[] teams, int mode)
	{
		try {
			int teamRows = 0;
			int bestRows = 0;
			int row = 0;
			int headerRows = 0;
			int teamIndex = 0;
			int length;
			int i2 = 1;

			// order maps each ranking row to a team index. With chosenTeam 2 it starts as
			// {2,0,1,3,4,5,6}, and the sorts below permute it together with values.
			int[] order = new int[7];
			int[] values = new int[10];

			// The player's team comes first, the other teams follow in index order.
			order[0] = chosenTeam;
		
			do {
				if (teamIndex == order[0]) {
					teamIndex++;
				}
				order[i2] = teamIndex;
				teamIndex++;
			} while (++i2 != 7);

			// If any of the first seven times is positive, all seven teams get rows. Entries 7..9
			// each count only when they are positive.
			for (i2 = 0; i2 < 7; i2++) {
				if (0 < table[i2]) {
					teamRows = 7;
				}
				values[i2] = table[i2];
			}
			for (i2 = 7; i2 < 10; i2++) {
				if (0 < table[i2]) {
					bestRows++;
				}
				values[i2] = table[i2];
			}
			if (0 < bestRows) {
				headerRows = 2;
			}
			// This gives one title row, two rows per team, two rows per extra entry, and two
			// header rows when there are any extras. For example, teamRows 7 and bestRows 2 give 1 + 14 +
			// 4 + 2 = 21 rows.
			length = teamRows * 2 + bestRows * 2 + headerRows + 1;
			String[] list = new String[length];
			int[] colors = new int[length];
			int[] anchor = new int[length];
			for (i2 = 0; i2 < list.length; i2++) {
				list[i2] = "";
				colors[i2] = 4;
				anchor[i2] = 0;
			}
			list[row] = rankingTopics[mode];
			colors[row] = 1;
			anchor[row] = 0;
			row++;
		
			// Mode 0 ranks ascending (times), the other modes descending.
			for (i2 = 0; i2 < 7; i2++) {
				// This compares every pair and swaps, which leaves ascending order when the test
				// is values[i2] < values[k2] and descending order for the mirrored test.
				for (int k2 = 0; k2 < 7; k2++) {
					int tmp;
					if (0 == mode) {
						if (values[i2] < values[k2]) {
							tmp = values[i2];
							values[i2] = values[k2];
							values[k2] = tmp;
							tmp = order[i2];
							order[i2] = order[k2];
							order[k2] = tmp;
						}
					} else if (values[k2] < values[i2]) {
						tmp = values[k2];
						values[k2] = values[i2];
						values[i2] = tmp;
						tmp = order[k2];
						order[k2] = order[i2];
						order[i2] = tmp;
					}
				}
			}

			// This sorts the caller's teams array in place alongside values 7..9. rankTimeTeams,
			// rankPointTeams and rankScoreTeams keep the sorted order after painting. In mode 0 an empty
			// (zero) entry sorts after every time, as the rows shown are the first bestRows.
			for (i2 = 0; i2 < 3; i2++) {
				for (int k2 = 0; k2 < 3; k2++) {
					int tmp;
					if (0 == mode) {
						if (values[7 + i2] != 0 && (values[7 + k2] == 0 || values[7 + i2] < values[7 + k2])) {
							tmp = values[7 + i2];
							values[7 + i2] = values[7 + k2];
							values[7 + k2] = tmp;
							tmp = teams[i2];
							teams[i2] = teams[k2];
							teams[k2] = tmp;
						}
					} else if (values[7 + k2] < values[7 + i2]) {
						tmp = values[7 + k2];
						values[7 + k2] = values[7 + i2];
						values[7 + i2] = tmp;
						tmp = teams[k2];
						teams[k2] = teams[i2];
						teams[i2] = tmp;
					}
				}
			}
			int rank = 1;
			for (i2 = 0; i2 < 7; i2++) {
				if (0 < teamRows) {
					if (chosenTeam == order[i2]) {
						list[row] = (rank + ": " + teamSelectTexts[order[i2]] + " *");
					} else {
						list[row] = (rank + ": " + teamSelectTexts[order[i2]]);
					}
					anchor[row] = 1;
					row++;
					rank++;
					if (0 == mode) {
						list[row] = formatTime(values[i2]);
					} else {
						list[row] = String.valueOf(values[i2]);
					}
					colors[row] = 8;
					anchor[row] = 1;
					row++;
				}
			}
			if (0 < headerRows) {
				list[row] = "";
				row++;
				list[row] = rankingTopics[mode+3];
				colors[row] = 1;
				anchor[row] = 0;
				row++;
			}
			int bestRank = 1;
			for (i2 = 0; i2 < bestRows; i2++) {
				list[row] = (bestRank + ": " + teamSelectTexts[teams[i2]]);
				anchor[row] = 1;
				row++;
				bestRank++;
				if (0 == mode) {
					list[row] = formatTime(values[7 + i2]);
				} else {
					list[row] = String.valueOf(values[7 + i2]);
				}
				colors[row] = 8;
				anchor[row] = 1;
				row++;
			}
			// With no team results, the title row is replaced by rankingTopics[mode+6] and
			// centred. rankingTopics holds the titles at 0..2, the extra-section headers at 3..5
			// and these texts at 6..8.
			if (teamRows <= 0) {
				list[0] = rankingTopics[mode+6];
				colors[0] = 1;
				anchor[0] = 1;
			}
			textScrollMax = drawTextList(g, list, colors, anchor, textScrollY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void paintTimeRanking(Graphics g)
	{
		if (!beginScreen(g, 19)) {
			return;
		}
		drawHeading(g, true, bgTopics[2]);
		paintRankingList(g, rankTimes, rankTimeTeams, 0);
		finishFrame();
	}

	public final void paintPointRanking(Graphics g)
	{
		if (!beginScreen(g, 20)) {
			return;
		}

		drawHeading(g, true, bgTopics[3]);
		paintRankingList(g, rankPoints, rankPointTeams, 1);
		finishFrame();
	}

	public final void paintScoreRanking(Graphics g)
	{
		if (!beginScreen(g, 21)) {
			return;
		}
		drawHeading(g, true, bgTopics[4]);
		paintRankingList(g, rankScores, rankScoreTeams, 2);
		finishFrame();
	}

	public final void drawNumber(Graphics g, int value, int x, int y, int anchor)
	{
		int v = value;
		int div = 1;
		int len = 0;
		// Each digit cell is 6 by 7 pixels.
		if (0 != (anchor & 4)
			&& 0 != (anchor & 1)) { 
			x -= 6 * 1 + 5;
		} else if (0 != (anchor & 1)) { 
			x -= 6;
		}
		// div becomes the highest power of ten not above value, and len becomes the digit count
		// minus one. For example, 305 gives div 100 and len 2, so it draws 3, 0 and 5. A value of
		// 0 draws a single digit.
		while (v >= 10) {
			v /= 10;
			div *= 10;
			len++;
		}
		int idx = 0;
		do {
			int digit = value / div;
			value %= div;
			// With anchor bit 1 the digits are laid out leftwards, so the last digit ends at x.
			if (0 != (anchor & 1)) { 
				drawSpriteFrame(g, digitImage, digit, 6, 7, x - (len - idx)
								* 6, y, 0);
			} else {
				drawSpriteFrame(g, digitImage, digit, 6, 7, x + idx * 6, y, 0);
			}
			div /= 10;
		} while (idx++ != len);
	}

	/**
	 * langId indexes languageCodes. If reading fails, sections assigned before the failure keep
	 * their new values and the rest keep their old ones.
	 */
	public final void loadTexts(int langId)
	{
		try {
			String lang = languageCodes[langId];
			IniFile ini = new IniFile("/text__" + lang + ".txt");

			softkeyLabels = ini.getLines("softkeys");
			helpTexts = ini.getLines("help");
			bgTopics = ini.getLines("bg_topics");
			rankingTopics = ini.getLines("ranking_topics");
			teamLeaderNames = ini.getLines("team_leader_names");
			countryNames = ini.getLines("country_names");
			fontTexts = ini.getLines("font");
			menuTexts = ini.getLines("menu");
			stageKm = ini.getLines("stage_km");
			stageTypes = ini.getLines("stage_type");
			memSelect = ini.getLines("mem_select");
			teamSelectTexts = ini.getLines("team_select");
			ingameTexts = ini.getLines("ingame");
			mapTexts = ini.getLines("stage_select");
			// The parsed file is dropped and collected before the caller goes on loading.
			ini.sections.clear();
			ini = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public final int[] parseIntList(String text)
	{
		// Every number, including the last, must be followed by a comma. For example, "3,4,5,"
		// yields {3,4,5}. At most 100 values are read, and a non-numeric entry returns null.
		int cursor = 0;
		int spare = 0;
		int count = 0;
		int[] parseInts = new int[100];
		int[] array = null;

		try {
			for (int i = 0; i < parseInts.length; i++) {
				int idx = text.indexOf(',', cursor);
				parseInts[i] = Integer.parseInt(text.substring(cursor, idx), 10);
				cursor = idx + 1;
				count++;
				if (text.length() <= cursor) {
					break;
				}
			}
			array = new int[count];
			System.arraycopy(parseInts, 0, array, 0, count);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return array;
	}

	public final void loadXfonts()
	{
		try {
			String lang;
			int langId = languageCount;
			// Each language takes two slots: 2*i for the large font and 2*i+1 for the small one.
			fontImages = new Image[langId * 2];
			fontWidths = new int[langId * 2][];
			fontCharacters = new String[langId];
			for (int i = 0; i < langId; i++) {
				lang = (languageCodes[i]);
				IniFile ini = new IniFile("/xfont__" + lang + ".txt");
				fontWidths[i * 2] = parseIntList(ini.getString("large_width"));
				fontWidths[i * 2 + 1] = parseIntList(ini.getString("small_width"));
				fontCharacters[i] = (ini.getString("character"));
				ini.sections.clear();
				ini = null;
				System.gc();
				fontImages[i * 2] = getBankImage(("/xf__"
										 + lang + ".bin"), 0);

				fontImages[i * 2 + 1] = getBankImage(("/xf__"
							+ lang + ".bin"), 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void loadFontForLanguage(int langId)
	{
		try {
			String lang = (languageCodes[langId]);
			if (0 == "en".compareTo(lang)) {
				fontImages = new Image[2];
				fontCharacters = new String[1];
				fontWidths = new int[2][];
			} else {
				fontImages = new Image[4];
				fontCharacters = new String[2];
				fontWidths = new int[4][];
			}
			// English is always loaded into slots 0 and 1, and any other language goes into slots
			// 2 and 3.
			IniFile ini = new IniFile("/xfont__en.txt");
			fontWidths[0] = parseIntList(ini.getString("large_width"));
			fontWidths[1] = parseIntList(ini.getString("small_width"));
			fontCharacters[0] = (ini.getString("character"));
			ini.sections.clear();
			ini = null;
			System.gc();
			fontImages[0] = getBankImage(("/xf__en.bin"), 0);
			fontImages[1] = getBankImage(("/xf__en.bin"), 1);

			if (0 != "en".compareTo(lang)) {
				IniFile iniLang = new IniFile(("/xfont__" + lang + ".txt"));
				fontWidths[2] = parseIntList(iniLang.getString("large_width"));
				fontWidths[3] = parseIntList(iniLang.getString("small_width"));
				fontCharacters[1] = iniLang.getString("character");
				iniLang.sections.clear();
				iniLang = null;
				System.gc();
				fontImages[2] = getBankImage(("/xf__"
									+ lang + ".bin"), 0);
				fontImages[3] = getBankImage(("/xf__"
					+ lang + ".bin"), 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void loadAssets()
	{
		try {
			setSoftKeyLabel(0, null);
			setSoftKeyLabel(1, null);
			loadPhase = 0;
			if (loadPhase == 0) {
				DataInputStream dis = openResource("/param.bin");
				// param.bin starts with a short giving the number of bytes that follow.
				dis.readFully(paramData = new byte[dis.readShort()]);
				dis.close();
				System.gc();
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
				allocateImageArrays();

				loadImageSets();
				if (loadingImages == null) {
					loadingImages = new Image[1];
				}
				copyImageBank("/loading.bin", loadingImages,
							  0, 1, 0);
				logoImage = Image.createImage("/h.png");
				logoWipeImage = Image.createImage("/h2.png");
				// The intro indicator runs one step per screen column, pausing 1 ms for each.
				for (int step = 0; step < screenWidth; step++) {
					drawLogoWipe(graphics, step);
					Thread.sleep(1);
				}
				// The splash images are released once shown to free heap before the map data
				// loads.
				logoImage = null;
				logoWipeImage = null;

				loadMapData();

				Thread.sleep(1000);
				try {
					// If the sound player cannot be created, audio stays null.
					audio = SoundPlayer.getInstance();
				} catch (Exception e) {}
				digitImage = getBankImage("/window.bin", 1);
				bannerImages = new Image[10];
				copyImageBank("/menu_bg.bin",
							  bannerImages,
							  0, 10, 0);
										  
				try {
					backdropImage = Image.createImage("/tdf.png");
					Thread.sleep(50);
				} catch (Exception e) {
				}
				drawBackdrop(graphics);
				Thread.sleep(3000);
				backdropImage = null;
				
			}
		} catch (Exception e) {
		}
		// This runs even when loading throws, so the next paintLoading call is not held back by an
		// old progress value.
		loadingProgress = 0;
	}
	
	public final void paintLoading(Graphics g, int progress)
	{
		// The bar never moves backwards; 100 always draws and then resets it.
		if ((progress != 100) && progress < loadingProgress) {
			return;
		}
		loadingProgress = (progress);
		if (!beginScreen(g, 13)) {
			return;
		}
		int clamped = progress;

		setOffset(0, 0);
		setColor(g, COLOR_GLOW);
		fillRect(g, 0, 0, screenWidth, screenHeight);
		setColor(g, packRgb(255, 255, 255));

		fillRect(g, 0, getHighlightWidth((screenHeight) / 3), getHighlightWidth(screenWidth), getHighlightWidth((screenHeight) / 3));
		// release is set only when the array had to be created here.
		boolean release = false;
		if (loadingImages == null) {
			loadingImages = new Image[1];
			release = true;
		}
		copyImageBankRange("/loading.bin", loadingImages,
					  0, 1, 0, release);
		int startX = 0;
		int startY = 0;
		int centerY = (screenHeight) / 2;
		int margin = 0;
		int barWidth = screenWidth - 2 * margin;
		int barHeight = 0;
		// Only the bar width is clamped; loadingProgress keeps the raw value. At 128 pixels wide,
		// progress 50 draws 64-pixel bars.
		if (clamped > 100) {
			clamped = 100;
		}
		if (loadingImages != null) {
			g.drawImage(loadingImages[0],
						(screenWidth - loadingImages[0].getWidth()) / 2,
						centerY, 2 | 4);
			setColor(g, COLOR_GLOW);

			// These are 1-pixel bars: one grows from the left under the image, the other from the
			// right above it.
			g.fillRect(margin, centerY + loadingImages[0].getHeight() / 2 - 2, barWidth * clamped / 100,
					   barHeight + 1);
			g.fillRect(screenWidth - barWidth * clamped / 100, centerY - loadingImages[0].getHeight() / 2 + 2,
					   barWidth * clamped / 100,
					   barHeight + 1);
		}
		setColor(g, packRgb(0, 0, 0));

		fontSlot = 1;
		drawString(g, softkeyLabels[12], 
				   getHighlightWidth((screenWidth) / 2),
				   getHighlightWidth(centerY - getHighlightWidth(smallFont.getHeight()) / 2), 0x11);
		fontSlot = 0;

		finishFrame();
		try {
			Thread.sleep(1);
		} catch (Exception e) {
		}
		System.gc();

		// Reaching 100 resets the guard so the next loading sequence can start from 0.
		if (progress == 100) {
			loadingProgress = (0);
		} else {
			loadingProgress = (progress);
		}
	}

	public static final void drawTimeText(Graphics g, int time, int x, int y)
	{
		fontSlot = 0;
		drawString(g, formatTime(time), x, y, 0x11);
	}

	// time is counted in tenths of a second
	public static String formatTime(int time)
	{
		StringBuffer timeStr = new StringBuffer();
		if (time / 36000 != 0) {
			timeStr.append(time / 36000);
			timeStr.append(':');
			time = time % 36000;
		}

		if (time / 600 % 60 < 10) {
			timeStr.append('0');
		}
		timeStr.append(time / 600 % 60);
		timeStr.append(':');
		if (time / 10 % 60 < 10) {
			timeStr.append('0');
		}
		timeStr.append(time / 10 % 60);
		timeStr.append(':');

		timeStr.append(time % 10);
		return timeStr.toString();

	}

	// Draws one cell of a sprite sheet laid out in rows of equally sized frames.
	public static void drawSpriteFrame(Graphics g, Image image, int frame,
								 int iconW, int iconH, int x, int y, int anchor)
	{
		try {
			int sheetWidth = (image).getWidth();
			sheetWidth = getHighlightWidth(sheetWidth);
			// cw is the number of frames per sheet row. For example, a 60-pixel sheet with 6-pixel
			// frames holds 10 per row, so frame 13 is cut from (18, 7).
			int cw = sheetWidth / iconW;
			// Anchor bit 1 centres horizontally, bit 2 centres vertically and bit 4 aligns the
			// bottom edge.
			if ((anchor & 1) != 0) {
				x -= iconW / 2;
			}
			if ((anchor & 2) != 0) {
				y -= iconH / 2;
			} else if((anchor & 4) != 0) {
				y -= iconH;
			}
			if(x < raceViewWidth || x+iconW> 0||  y+iconH>0 || y<iconH)
			{
				drawImageRegion(g, (image), x, y, frame % cw * iconW,
								frame / cw * iconH, iconW, iconH);
			}
		} catch (Exception e) {
		}
	}

	public static void drawSpriteAt(Graphics g, Image image, int x, int y, int sx, int sy,
							  int w, int h, boolean flip)
	{
		try {
			if (offsetX + x < screenWidth && offsetX + x > 0 - (image).getWidth())
			{
				clearRegion(g, x, y, w, h);

				// The sheet is shifted by -sx, -sy so that the wanted cell lands at x, y.
				g.drawImage((image),
						offsetX + x - sx, offsetY + y - sy,
							0x10 | 4);
				// This leaves clipPending set so that the next whole-image or text draw first
				// calls clearRegion over the full screen.
				clipPending = true;
			}
		} catch (Exception e) {
		}
	}
	public static void drawImageRegion(Graphics g , Image image, int x,
								int y, int sx, int sy, int w, int h)
	{
		try {
			if (offsetX + x < screenWidth && offsetX + x > 0 - (image).getWidth()) {
				clearRegion(g, x, y, w, h);
				g.drawImage((image),
						offsetX + x - sx, offsetY + y - sy,
							0x10 | 4);
				clipPending = true;
			}
		} catch (Exception e) {
		}
	}
	public static void drawImageAt(Graphics g , Image image, int x, int y, int anchor, boolean clip)
	{
		if (g == null || image == null) {
			return;
		}
		
		// This resets the full-screen region left by an earlier region draw. Without it the image
		// could be cut to the last sprite's bounds.
		if (clipPending) {
			clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
			clipPending = false;
		}
		g.drawImage((image), offsetX + x, offsetY + y, anchor);
	}

	public static void drawImageNoFlip(Graphics g , Image image, int x, int y, int anchor)
	{
		if (g == null || image == null) {
			return;
		}
		
		if (clipPending) {
			clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
			clipPending = false;
		}
		g.drawImage((image), offsetX + x, offsetY + y, anchor);
	}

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
            if (0 == fontSlot) {
                width = 7;
            } else if (1 == fontSlot) {
                width = 5;
            }

            return width;
        }

        int i = 0;

        for (i = 0; i < fontCharacters.length; i++) {
            int idx = fontCharacters[i].indexOf(codePoint, 0);

            if (-1 != idx) {
                width = (fontWidths[fontSlot + (i * 2)])[idx] - 1;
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
        return fontImages[fontSlot].getHeight();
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
                    if (0 == fontSlot) {
                        destX += 7;
                    } else if (1 == fontSlot) {
                        destX += 5;
                    }
                } else {
                    int sheet = 0;

                    for (sheet = 0; sheet < fontCharacters.length; sheet++) {
                        int idx = fontCharacters[sheet].indexOf(codePoint, 0);

                        if (-1 == idx) {
                            continue;
                        }

                        int charW = (fontWidths[fontSlot + (sheet * 2)])[idx];

                        int charH = fontImages[fontSlot + (sheet * 2)].getHeight();

                        for (int k = 0; k < idx; k++) {
                            sx += (fontWidths[fontSlot + (sheet * 2)])[k];
                        }

                        drawSpriteAt(g, fontImages[fontSlot + (sheet * 2)], destX, destY, sx, sy, charW, charH, false);
                        destX += (fontWidths[fontSlot + (sheet * 2)])[idx] - 1;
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

            if ((0 == soundDisabled) && (0 != index)) {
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
        soundDisabled = (0 == soundDisabled) ? 1 : 0;
        fadeCounter = 0;

        if (gameState != 13) {
            playMusicTrack(10, soundDisabled);
        }
    }

    public void resetGame() {
        gameState = 12;
        frameCounter = 0;
        optionIndex = 0;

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

            switch (paintScreen) {
                case 0:
                case 1:
                    drawProgress(g);
                    break;
                case 2:
                    drawRace(g);
                    break;
                case 3:
                    drawHelp(g);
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
                    drawPauseMenu(g);
                    break;
                case 8:
                    drawTeamSelect(g);
                    break;
                case 9:
                    drawStageSelect(g);
                    break;
                case 10:
                    paintResults(g);
                    break;
                case 11:
                    paintCards(g);
                    break;
                case 12:
                    paintRecordsMenu(g);
                    break;
                case 13:
                    paintLoading(g, loadingProgress);
                    break;
                case 14:
                    drawIntro(g, loadingProgress);
                    break;
                case 15:
                    drawRevealGrid(g, loadingProgress);
                    break;
                case 16:
                    drawLogoWipe(g, loadingProgress);
                    break;
                case 17:
                    drawLanguagePicker(g);
                    break;
                case 18:
                    paintContinueMenu(g);
                    break;
                case 19:
                    paintTimeRanking(g);
                    break;
                case 20:
                    paintPointRanking(g);
                    break;
                case 21:
                    paintScoreRanking(g);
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
        needsRepaint = true;

        if ((9 == gameState) && (0 == raceEndState)) {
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

        paintScreen = nextState;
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

            fontSlot = 0;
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

                languageIndex = dais.readInt();
                soundDisabled = dais.readInt();
                bestStage = dais.readInt();
                chosenTeam = dais.readInt();

                for (int i = 0; i < rankTimes.length; i++) {
                    rankTimes[i] = dais.readInt();
                }

                for (int i = 0; i < rankPoints.length; i++) {
                    rankPoints[i] = dais.readInt();
                }

                for (int i = 0; i < rankScores.length; i++) {
                    rankScores[i] = dais.readInt();
                }

                for (int i = 0; i < rankTimeTeams.length; i++) {
                    rankTimeTeams[i] = dais.readInt();
                }

                for (int i = 0; i < rankPointTeams.length; i++) {
                    rankPointTeams[i] = dais.readInt();
                }

                for (int i = 0; i < rankScoreTeams.length; i++) {
                    rankScoreTeams[i] = dais.readInt();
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

            dos.writeInt(languageIndex);
            dos.writeInt(soundDisabled);
            dos.writeInt(bestStage);
            dos.writeInt(chosenTeam);

            for (int i = 0; i < rankTimes.length; i++) {
                dos.writeInt(rankTimes[i]);
            }

            for (int i = 0; i < rankPoints.length; i++) {
                dos.writeInt(rankPoints[i]);
            }

            for (int i = 0; i < rankScores.length; i++) {
                dos.writeInt(rankScores[i]);
            }

            for (int i = 0; i < rankTimeTeams.length; i++) {
                dos.writeInt(rankTimeTeams[i]);
            }

            for (int i = 0; i < rankPointTeams.length; i++) {
                dos.writeInt(rankPointTeams[i]);
            }

            for (int i = 0; i < rankScoreTeams.length; i++) {
                dos.writeInt(rankScoreTeams[i]);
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
                rankTimes[i] = 0;
            }

            for (int i = 0; i < 7; i++) {
                rankPoints[i] = 0;
            }

            for (int i = 0; i < 7; i++) {
                rankScores[i] = 0;
            }
        }
    }

  public static boolean scrollingWithMarkers = true;

  public static final int CLR_HIGHLIGHT_GOLD = packRgb(249, 183, 15);
  public static final int CLR_TEXT_YELLOW = packRgb(0xff,
          0xff, 0x64);
  public static final int CLR_ORANGE = packRgb(0xff, 0xbe, 0x00);
  public static final int CLR_BEZEL_GOLD = packRgb(0xbe, 0x96, 0);
  public static final int CLR_BLACK = packRgb(0, 0, 0);
  public static final int CLR_WHITE = packRgb(0xff, 0xff, 0xff);

  public static IniFile langFile = null;
  protected int keys;

  static int[] logoPalette = {packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84),
          packArgb(0, 255, 255, 255), packArgb(0, 40, 40, 150), packArgb(0, 255, 153, 0)};
  static int[] barPalette = {packArgb(0, 255, 255, 255), packArgb(0, 255, 153, 0)};
  static int[] urlPalette = {packArgb(0, 255, 255, 255), packArgb(0, 255, 255, 255), packArgb(0, 255, 255, 255),
          packArgb(0, 255, 153, 0)};
  static byte[][] barData;
  static int urlWidth;
  static int urlHeight;
  static byte[][] urlData;
  static int introFrameCount = 150;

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
        inputBuffer[inputIndex] = keyCode;
        if (inputBuffer[inputIndex] == cheatCode[inputIndex]) {
          inputIndex++;
          if (inputIndex >= cheatCode.length) {
            codeEntered = true;
            inputIndex = 0;
          }
        } else {
          inputIndex = 0;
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

  public void loadIntroData() {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
      // The first two bytes are width and height, each 0..255. A read past the end returns -1, the
      // array allocation then throws, and the catch leaves the fields partly set.
      logoWidth = in.read();
      logoHeight = in.read();
      logoData = new byte[logoHeight][logoWidth];
      for (int y = 0; y < logoHeight; ++y) {
        in.readFully(logoData[y]);
      }
      in.close();

      // All zeros, palette index 0, so the bars start fully in their start colour.
      barData = new byte[5][barColumns];

      DataInputStream urlIn = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
      urlWidth = urlIn.read();
      urlHeight = urlIn.read();
      urlData = new byte[urlHeight][urlWidth];
      for (int y = 0; y < urlHeight; ++y) {
        urlIn.readFully(urlData[y]);
      }
      urlIn.close();
      return;
    } catch (Exception e) {}
  }

  public void drawIntro(Graphics g, int frame) {
    int showUrl = 1;
    loadingProgress = frame;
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
      replaceRandomly(logoData, (byte) 0, (byte) 3, percent);
      replaceRandomly(logoData, (byte) 1, (byte) 4, percent);
      replaceRandomly(logoData, (byte) 2, (byte) 5, percent);
      replaceRandomly(barData, (byte) 0, (byte) 1, percent);
      if (showUrl != 0) {
        replaceRandomly(urlData, (byte) 0, (byte) 2, percent);
      }
      if (showUrl != 0) {
        replaceRandomly(urlData, (byte) 1, (byte) 3, percent);
      }
      drawPixelMap(g, logoData, (screenWidth - 160) / 2, (screenHeight - 20 - (showUrl != 0 ? 10 : 0)) / 2 - offsetY, 1, 1,
              logoPalette, frame == 0, true);
      // The top bar is not cleared, so its converted cells are redrawn every frame. The bottom bar
      // draws each one once.
      drawPixelMap(g, barData, 0, 0, 1, 1, barPalette, drawAll, false);
      drawPixelMap(g, barData, 0, getHeight() - 10, 1, 1, barPalette, drawAll, true);
      if (showUrl != 0) {
        drawPixelMap(g, urlData, (screenWidth - urlWidth) / 2, (screenHeight + 30 - 10) / 2 + offsetY, 1, 0,
                urlPalette, drawAll, true);
      }
    }
    finishFrame();
  }

  public boolean drawRevealGrid(Graphics g, int frame) {
    loadingProgress = frame;
    int showUrl = 1;
    int columns = (screenWidth - 20) / (blockSize + blockGap);
    int x = (screenWidth - columns * (blockSize + blockGap)) / 2;
    int offsetY = screenHeight / 60;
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
    // Graphics.setColor rejects components above 255, so loadingProgress must stay within 0..25 here: 25
    // gives 250.
    g.setColor(10 * loadingProgress, 10 * loadingProgress, 10 * loadingProgress);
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
    loadingProgress = frame;
    if (!beginScreen(g, 16)) {
      return;
    }
    setColor(g, packRgb(255, 255, 255));
    int x = (screenWidth - logoImage.getWidth()) / 2;
    int y = (screenHeight - logoImage.getHeight()) / 2;
    int step = 4;
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(logoImage, x, (screenHeight - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    // logoWipeImage slides right 4 px per frame from just left of logoImage. The white fills hide it
    // to the right of its own right edge and outside the logoImage box, giving a left-to-right
    // reveal.
    g.drawImage(logoWipeImage, x - logoWipeImage.getWidth() + frame * 4, y, Graphics.TOP | Graphics.LEFT);
    g.fillRect(x + frame * 4, y, screenWidth + 10, logoImage.getHeight());
    g.fillRect(0, y, x, logoImage.getHeight());
    g.fillRect(screenWidth - x, y, x, logoImage.getHeight());
    g.fillRect(0, y + logoImage.getHeight(), screenWidth, screenHeight - y);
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
          if (cells[row][col] == from && Math.abs(canvasRandom.nextInt() % 100) < percent) {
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
      languageIndex = 1;
      // languageIndex is 1-based. Codes match by prefix, so "en-US" selects "en", and the first
      // match wins. No match or no locale falls back to 1.
      while (languageIndex <= languageCount && !locale.startsWith(languageCodes[languageIndex - 1])) {
        languageIndex++;
      }
      if (languageIndex >= languageCount + 1) {
        languageIndex = 1;
      }
      return;
    }
    languageIndex = 1;
  }

  public void loadLanguages() {
    try {
      try {
        langFile = new IniFile("lang.txt");
      } catch (Exception e) {}
      String[] lines = langFile.getLines("lang");
      // The language list is read first and the resource released before probing each text file.
      langFile.sections.clear();
      langFile = null;
      System.gc();
      languageCodes = new String[lines.length];
      langNames = new String[lines.length];
      int found = 0;
      Object discarded = null;
      Vector names = new Vector();
      // keep only the languages whose text file is present
      for (int idx = 0; idx < lines.length; idx++) {
        int comma = lines[idx].indexOf(",");
        languageCodes[found] = lines[idx].substring(0, comma);
        langNames[found] = lines[idx].substring(comma + 1, lines[idx].length());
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
        names.addElement(langNames[found]);
        found++;
      }
      languageCount = found;
      langNames = new String[languageCount];
      int idx = 0;
      Enumeration enumeration = names.elements();
      while (enumeration.hasMoreElements()) {
        langNames[idx] = (String) enumeration.nextElement();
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


	/**
	 * Moves the cursor one font height per call. Down stops once another step would pass
	 * textScrollMax, and up clamps at 0.
	 */
	public final void scroll(boolean up, boolean down) {
    fontSlot = 0;

    if (down) {

      if (this.textScrollY + fontHeight() <= this.textScrollMax) {

        this.textScrollY += fontHeight();
      }
      this.needsRepaint = true;
    }

    if (up) {

      if (0 <= this.textScrollY - fontHeight()) {

        this.textScrollY -= fontHeight();
      } else {
        this.textScrollY = 0;
      }

      this.needsRepaint = true;
    }
  }


	// Draws the wrapped lines with a scrollbar and returns the largest scroll offset.
	public final int drawTextList(Graphics graphics, String[] s, int[] alignFlags, int[] styles, int scrollY) {
    int lineY;


    if (clipPending) {

      clearRegion(graphics, -offsetX, -offsetY, screenWidth, screenHeight);

      clipPending = false;
    }


    fontSlot = 0;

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


      // Wrapped lines are stored per entry in wrappedLines. A source array other than lastSource
      // reallocates the store and rewraps every entry.
      if (lastSource != s) {

        wrappedLines = new String[s.length][];
      }


      for (int idx = 0; idx < s.length; idx++) {

        if (null != styles) {

          fontSlot = styles[idx];
        }


        String[] lines = null;

        int x = margin;

        if (lastSource != s) {

          lines = wrapText(s[idx], textRight - x, smallFont);

          wrappedLines[idx] = lines;
        }
        else lines = wrappedLines[idx];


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

    if (0 < scrollY && bottom < lineHeight * lineCount) {

      // Fixed-point step with 8 fractional bits: track length per scroll step, times the steps
      // scrolled. With a track of 80, 20 lines of height 10, maxY 90 and scrollY 30, that is (80
      // << 8) / 11 * 3 >>> 8 = 21. Only computed once scrollY is above zero and the scrollbar
      // shows, so the text overflows by more than a line and the divisor is at least 1.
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


  public void drawLanguagePicker(Graphics graphics) {
    int rowH;


    if (!beginScreen(graphics, 17)) {
      return;
    }

    drawPanel(graphics, true);

    this.fontSlot = 0;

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

      // languageIndex is 1-based, so row languageIndex - 1 is the one highlighted.
      if (idx == languageIndex - 1) {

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

      if (this.languageIndex > 1)
      {
        this.languageIndex--;

      }
      else
      {
        this.languageIndex = this.langNames.length;
      }
    } else if ((lastKeyState & 0x8000) != 0 || (lastKeyState & 0x100) != 0) {

      if (this.languageIndex < this.langNames.length) {
        this.languageIndex++;

      } else {

        this.languageIndex = 1;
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


      this.fontSlot = 0;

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

      // The highlight follows menuIndex, so here it must stay within the six rows 0..5.
      fillRect(graphics, 0, this.menuIndex * rowH - 1 + startY, screenWidth, getHighlightWidth(fontHeight() + 1));


      for (int idx = 0; idx < 6; idx++) {

        // Labels come from menuTexts[1..6], so menuTexts needs at least seven entries.
        drawTextSafe(graphics, menuTexts[1 + idx], 64, idx * rowH + startY, 1, 0x10 | 1);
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

      drawHeading(graphics, true, menuTexts[5]);


      this.fontSlot = 0;

      rowH = fontHeight() + 6;


      int idx = 0;


      setColor(graphics, yellowColor);


      // optionIndex 0 highlights row 1, the toggle row. Any other value highlights row 3, the
      // language name. The arrows at x = 3 and 125 flank the highlighted row.
      if (optionIndex == 0) {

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


      drawTextSafe(graphics, menuTexts[7], 64, fontHeight() + rowH * idx++, 0, 0x10 | 1);

      drawTextSafe(graphics, menuTexts[8 + ((this.soundDisabled == 0) ? 0 : 1)], 64, fontHeight() + rowH * idx++, 0, 0x10 | 1);


      drawTextSafe(graphics, softkeyLabels[13] + ":", 64, fontHeight() + (idx++) * rowH, 0, 0x10 | 1);


      // Needs languageIndex of at least 1, or the lookup falls before the start of langNames.
      drawTextSafe(graphics, langNames[this.languageIndex - 1], 64, fontHeight() + (idx++) * rowH, 0, 0x10 | 1);


      finishFrame();
    }
    catch (Exception e) {}
  }


  public final void drawPauseMenu(Graphics graphics) {
    try {
      if (!beginScreen(graphics, 7)) {
        return;
      }

      drawPanel(graphics, true);

      setColor(graphics, packRgb(0, 0, 0));

      int rowH = 20;

      this.fontSlot = 0;


      int h = getHighlightWidth(fontHeight() + 1);


      setColor(graphics, yellowColor);

      // Rows sit at 20, 40 and 60, so optionIndex 0..2 picks the highlighted row, which starts one
      // pixel above its text.
      fillRect(graphics, 0, (optionIndex + 1) * rowH - 1, screenWidth, h);


      setColor(graphics, packRgb(0, 0, 0));


      drawTextSafe(graphics, softkeyLabels[5], 64, 1 * rowH, 1, 0x10 | 0x1);


      drawTextSafe(graphics, softkeyLabels[9] + " " + softkeyLabels[10 + (this.soundDisabled == 0 ? 0 : 1)], 64, 2 * rowH, 1, 0x10 | 0x1);


      drawTextSafe(graphics, softkeyLabels[4], 64, 3 * rowH, 1, (0x10 | 0x1));


      finishFrame();

    }
    catch (Exception e) {

      e.printStackTrace();
    }
  }


  public final void drawTeamSelect(Graphics graphics) {
    try {

      // Average the three samples of each stat, then bucket the result into 1..5.
      if (this.pendingStats == null) {


        this.pendingStats = new int[4];

        int sampleIdx = 0;


        do {
          // Each character owns 12 bytes from index 288 on: three samples of four stats each.
          // Character 2 uses bytes 312 to 323. Bytes are signed, so stored values above 127 add in
          // as negative numbers.
          pendingStats[2] += paramData[288 + this.menuIndex * 3 * 4 + sampleIdx * 4 + 2];

          pendingStats[1] += paramData[288 + this.menuIndex * 3 * 4 + sampleIdx * 4 + 1];

          pendingStats[0] += paramData[288 + this.menuIndex * 3 * 4 + sampleIdx * 4 + 0];

          pendingStats[3] += paramData[288 + this.menuIndex * 3 * 4 + sampleIdx * 4 + 3];

        } while (++sampleIdx != 3);

        int statIdx = 0;

        do {

          this.pendingStats[statIdx] = this.pendingStats[statIdx] / 3;


          // Stats 0 and 3 bucket on the thresholds 45/50/60/70, the others on 21/41/61/81. An
          // average of 48 gives 2 for stat 0 but 3 for stat 1.
          if (statIdx == 0 || statIdx == 3) {

            if (this.pendingStats[statIdx] > 70) {

              this.pendingStats[statIdx] = 5;
            }
            else if (this.pendingStats[statIdx] > 60) {

              this.pendingStats[statIdx] = 4;
            }
            else if (this.pendingStats[statIdx] > 50) {

              this.pendingStats[statIdx] = 3;
            }
            else if (this.pendingStats[statIdx] > 45) {

              this.pendingStats[statIdx] = 2;
            }
            else {

              this.pendingStats[statIdx] = 1;

            }

          }
          else if (this.pendingStats[statIdx] > 81) {

            this.pendingStats[statIdx] = 5;
          }
          else if (this.pendingStats[statIdx] > 61) {

            this.pendingStats[statIdx] = 4;
          }
          else if (this.pendingStats[statIdx] > 41) {

            this.pendingStats[statIdx] = 3;
          }
          else if (this.pendingStats[statIdx] > 21) {

            this.pendingStats[statIdx] = 2;
          }
          else {

            this.pendingStats[statIdx] = 1;
          }

          statIdx++;

        } while (statIdx != this.pendingStats.length);
      }


      // The bucketing above runs only while pendingStats is null, so the values stay those of
      // whichever character was shown when it last ran.
      if (!beginScreen(graphics, 8)) {
        return;
      }

      drawHeading(graphics, true, bgTopics[0]);


      int topOffset = 0;

      this.fontSlot = 1;


      fontHeight();


      int contentWidth = 128;

      int leftInset = 3;


      setColor(graphics, 0);

      // The separator stops where the badge image begins at the right edge.
      drawLineOffset(graphics, leftInset, 28 + topOffset, contentWidth - badgeImages[this.menuIndex].getWidth(), 28 + topOffset);


      drawImageNoFlip(graphics, badgeImages[this.menuIndex], contentWidth - 3, 32, 8 | 0x20);

      int wrapWidth = contentWidth - 60;


      String[] wrapped = null;

      try {
        wrapped = wrapText(this.teamSelectTexts[this.menuIndex], wrapWidth, smallFont);

      } catch (Exception e) {}


      // Description lines are stacked so the last one ends just above y = 23, whatever the line
      // count.
      int textTop = 23 - wrapped.length * fontHeight() + topOffset - 2;

      for (int idx2 = 0; idx2 < wrapped.length; idx2++) {

        drawTextSafe(graphics, wrapped[idx2].trim(), contentWidth - contentWidth / 2, textTop + idx2 * fontHeight(), 0, 0x10 | 0x1);

      }


      drawTextSafe(graphics, this.teamLeaderNames[0], 64, 32 + topOffset, 0, (0x10 | 0x1));

      drawTextSafe(graphics, this.teamLeaderNames[1 + this.menuIndex], 64, 32 + 1 * fontHeight() + topOffset, 0, (0x10 | 0x1));


      drawTextSafe(graphics, this.countryNames[0], 64, 32 + 2 * fontHeight() + topOffset, 0, (0x10 | 0x1));


      drawTextSafe(graphics, this.countryNames[1 + this.menuIndex], 64, 32 + 3 * fontHeight() + topOffset, 0, (0x10 | 0x1));


      drawSpriteFrame(graphics, cycleImages[0], teamSelectFrame, 24, 22, 16, 26 + topOffset, 5);


      // Character 0 shows only the base card, and the others add an overlay frame on top.
      if (this.menuIndex != 0) {
        drawSpriteFrame(graphics, cycleImages[this.menuIndex], teamSelectFrame, 13, 11, 16, 16 + topOffset + 1, 5);
      }


      drawImageNoFlip(graphics, bannerImages[0], leftInset, 32 + 3 * fontHeight(), 4 | 0x10);

      drawImageNoFlip(graphics, bannerImages[1], contentWidth - 3, 32 + 3 * fontHeight(), 8 | 0x10);

      this.fontSlot = 1;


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


      // Bars grow from the base value towards the target as statBarStep goes from 0 to 5.
      setColor(graphics, 16374929);
      // segmentWidth is 40 / 5 = 8. With base 2, target 5 and statBarStep 3, a bar is 8*2 + 8*3*3/5 =
      // 16 + 14 = 30 pixels wide.
      int segmentWidth = barWidth / 5;


      // Rows take stats 2, 1, 0, 3 in that order, beside the labels memSelect 0, 3, 1, 2. Keep
      // both orders together when changing one.
      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 0 * fontHeight(), segmentWidth * this.baseStats[2] + segmentWidth * (this.pendingStats[2] - this.baseStats[2]) * this.statBarStep / 5, statusBarHeight - 2);


      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 1 * fontHeight(), segmentWidth * this.baseStats[1] + segmentWidth * (this.pendingStats[1] - this.baseStats[1]) * this.statBarStep / 5, statusBarHeight - 2);


      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 2 * fontHeight(), segmentWidth * this.baseStats[0] + segmentWidth * (this.pendingStats[0] - this.baseStats[0]) * this.statBarStep / 5, statusBarHeight - 2);


      fillRect(graphics, statusBarX + 1, statusBarY + 1 + 3 * fontHeight(), segmentWidth * this.baseStats[3] + segmentWidth * (this.pendingStats[3] - this.baseStats[3]) * this.statBarStep / 5, statusBarHeight - 2);


      this.fontSlot = 0;


      finishFrame();


    }
    catch (Exception e) {

      e.printStackTrace();
    }
  }


  public final void drawStageSelect(Graphics graphics) { if (!beginScreen(graphics, 9)) {
    return;
  }

    // Maps are numbered from 1 on screen while mapIndex starts at 0.
    drawHeading(graphics, true, this.bgTopics[1] + " " + (this.mapIndex + 1));


    fontSlot = 1;


    int c = getHighlightWidth(fontHeight()) / 2;

    getHighlightWidth(fontHeight());


    int markerIdx = 0;


    // mapTexts holds two lines per map, at 2*mapIndex and 2*mapIndex + 1.
    drawTextSafe(graphics, this.mapTexts[2 * this.mapIndex].trim(), 64 - 5, c + 0 * fontHeight(), 0, (0x10 | 0x1));


    drawImageNoFlip(graphics, this.stageImages[2], 64 + (getHighlightWidth(stringWidth(this.mapTexts[2 * this.mapIndex].trim())) / 2) + 5, c + fontHeight() / 2, 0x2 | 0x1);


    drawTextSafe(graphics, this.mapTexts[2 * this.mapIndex + 1].trim(), 64, c + 1 * fontHeight(), 0, (0x10 | 0x1));


    setColor(graphics, 0);


    int mapBoxY = c + 2 * fontHeight() + fontHeight() / 2;

    int mapBoxX = 64 - getHighlightWidth(this.stageImages[0].getWidth()) / 2 - 1;


    // Black rectangle one pixel larger on each side than the map image, leaving a border.
    fillRect(graphics, mapBoxX, mapBoxY - 1, getHighlightWidth(this.stageImages[0].getWidth()) + 2, getHighlightWidth(this.stageImages[0].getHeight()) + 2);


    drawImageNoFlip(graphics, this.stageImages[0], 64, c + 2 * fontHeight() + fontHeight() / 2, (0x10 | 0x1));


    // The marker appears when mapIndex is listed in either array.
    for (int idx = 0; idx < this.sprintStages.length; idx++) {

      if (this.mapIndex == this.sprintStages[idx]) {

        markerIdx = 1;
      }
    }


    for (int idx = 0; idx < this.mountainStages.length; idx++) {

      if (this.mapIndex == this.mountainStages[idx]) {

        markerIdx = 1;
      }
    }


    if (markerIdx != 0) {


      drawImageNoFlip

      (graphics, markerImages[0], 64 - this.stageImages[0].getWidth() / 2, c + 2 * fontHeight() + fontHeight() / 2 + this.stageImages[0].getHeight(), (0x1 | 0x2));

    }


    // One gray dot for every earlier map. stageDotPoints offsets are measured from the map image's
    // top-left.
    for (int idx = 0; idx < this.mapIndex; idx++) {


      setColor(graphics, grayColor);


      fillRect

      (graphics, 64 - getHighlightWidth
       (this.stageImages[0].getWidth()) / 2 + this.stageDotPoints[idx][0], c + 2 * fontHeight() + fontHeight() / 2 + this.stageDotPoints[idx][1], 2, 2);

    }


    // The current position is drawn only while markerVisible is set, so it blinks as the flag toggles.
    if (this.markerVisible) {

      drawImageNoFlip

      (graphics, this.stageImages[1], 64 - getHighlightWidth
       (this.stageImages[0].getWidth()) / 2 + this.stageMarkerPoints[this.mapIndex][0], c + 2 * fontHeight() + fontHeight() / 2 + this.stageMarkerPoints[this.mapIndex][1], (0x10 | 0x4));
    }


    drawTextSafe(graphics, this.stageKm[this.mapIndex].trim() + " Km", 64, 100, 0, (0x10 | 0x1));


    drawTextSafe(graphics, this.stageTypes[this.mapIndex], 64, 100 + fontHeight(), 0, (0x10 | 0x1));


    this.fontSlot = 0;


    finishFrame(); }
}
