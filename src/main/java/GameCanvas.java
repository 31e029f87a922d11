/*
 * Drives the whole game from one full-screen canvas. The constructor starts a thread that shows
 * the intro and title pages, then walks loadStep down to load sprites, strings and sounds from
 * packed resource files. After that it calls repaint and serviceRepaints about once every 71 ms.
 * paint computes the new key presses and dispatches on screenState to the menu, loading, play and
 * result screens, so the game logic runs inside paint. Nearly all state is static: a stack of
 * screen and menu states, per-level tile maps built by loadLevelData, actor lists filled by
 * registerActor, a small cutscene bytecode interpreter and a camera drawn through a wrapping
 * offscreen tile buffer. Settings, progress and best scores are kept in one RecordStore record
 * through persistRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores this object in instance. playMusic registers it as the listener of every
 * player it creates, and paint runs the logic of whichever screen is current.
 */
final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable, PlayerListener {

    /**
     * Set by the constructor and passed as the PlayerListener to each Player that playMusic
     * creates.
     */
    static GameCanvas instance;

    /**
     * Shared generator for the intro stars and the snow, spark and smoke positions.
     */
    static Random random = new Random();

    /**
     * Load step 10 overwrites this with the MIDlet-Version application property. updateCreditRoll
     * appends it to credit entry 2.
     */
    static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static String recordStoreName = "POPWW";
    /**
     * Title page strings 164 to 166 of table 1. runLoading fills them and drops them once the
     * three title pages have shown.
     */
    private static String[] labels;
    /**
     * Screen chosen by paint's switch: 1 intro, 2 title, 4 progress bar, 5 start prompt, 6 menu, 7
     * score table, 8 help, 9 about pages, 10 credits, 11 group select, 12 level list, 14 timed
     * load, 15 level load, 16 play, 17 pause menu, 18 ending pages, 19 summary, 20 timed message,
     * 21 message waiting for a key, 22 final unlock. The run loop ends when it becomes 0.
     */
    static int screenState;
    /**
     * Screen that showMessage returns to once the message closes.
     */
    static int returnScreen;
    /**
     * Frame counter for the current screen. Many screens draw their static part into
     * offscreenImage only when it reaches 1, so setting it to 0 or 1 forces that redraw.
     */
    static int frame = 0;
    /**
     * Set by releaseDisplay so that restoreDisplay knows to make this canvas current again.
     */
    static boolean needsRedisplay = false;
    /**
     * While set, run skips all work and paint returns at once. pauseGame sets it and showNotify
     * clears it.
     */
    static boolean paused = false;
    /**
     * Guards paint against re-entry: a nested call returns without touching input or state.
     */
    static boolean painting = false;
    static BitmapFont splashSprite;
    static BitmapFont logoSprite;
    static BitmapFont smallFont;
    static BitmapFont font;
    static BitmapFont[] uiSprites;
    static BitmapFont[] paletteSprites;
    static BitmapFont[] levelSprites;
    /**
     * Eight byte arrays that load step 8 uses to copy image references between the palettes of
     * levelSprites[0]. They are freed at the end of that step.
     */
    byte[][] frameData;
    static Actor camera;
    static Actor hero;
    /**
     * Key sequence that handleMenuInput follows on menus 0 and 5, given as the mapKey bits for
     * KEY_STAR, KEY_POUND, KEY_NUM1 and KEY_NUM3. comboIndex is the next expected entry.
     */
    private static int[] comboKeys = { 0x40000, 0x80000, 2, 8 };
    private static int comboIndex = 0;
    private static long lastComboTime = 0L;
    public static boolean isEnglish = true;
    /**
     * 0 while a stage is in progress. It becomes 1 once hero reaches mode 9 and its animation is
     * done, and 2 when timeLeft runs out in timed mode. Any non-zero value shows the result panel
     * and blocks the pause key.
     */
    static int battleResult = 0;
    /**
     * Multiplies the frame period in run: 1 gives 1000 / 14 = 71 ms per frame and 2 gives 142 ms.
     * resetFlags puts it back to 1.
     */
    static int speedFactor = 1;
    /**
     * When set, updateCamera follows this actor instead of hero and uses the centred horizontal
     * offset.
     */
    static Actor focusActor = null;
    static boolean hintsOn = true;
    /**
     * Bit set of screen parts to repaint; -1 means everything. Each screen reads and clears its
     * own bits.
     */
    static int redrawFlags = -1;
    static boolean hidden = false;
    /**
     * Counts down from 10 in run. Each value above 0 loads one chunk in runLoadStep, and the game
     * loop proper starts when it reaches 0.
     */
    static int loadStep = 10;
    /**
     * Menus indexed by menu id. Entry 0 is the title string, and 41 means no title. Entries 1 to
     * length-3 are items. The last two entries are the actions for key bits 0x8000 and 0x10000,
     * also shown as side labels. In an item, bit 0x10000 greys it out and bit 0x20000 hides it.
     * The low 16 bits are both the label string of table 0 and the handleAction code.
     */
    static int[][] menuTable = {
        { 41, 1, 2, 3, 4, 5, 6, 7, 41, 32 },
        { 1, 9, 8, 31, 32 },
        { 2, 11, 10, 31, 32 },
        { 3, 12, 16, 31, 32 },
        { 5, 18, 19, 20, 31, 32 },
        { 41, 22, 3, 20, 23, 24, 7, 31, 32 },
        { 25, 26, 27, 31, 32 },
        { 28, 29, 30, 41, 32 },
        { 38, 39, 40, 41, 32 }
    };
    /**
     * Path of the packed file whose offset table is loaded. readResource reopens it when the
     * entries are not cached.
     */
    static String currentResource;
    /**
     * Number of offsets in the table. Only resourceCount - 1 entries exist, because entry i ends
     * where offset i + 1 begins.
     */
    static int resourceCount;
    static int[] resourceOffsets;
    /**
     * Entry bytes when loadResource was asked to cache them; null otherwise, or after
     * clearResources.
     */
    static byte[][] resourceCache;
    static boolean musicOn = false;
    /**
     * Five music streams from entries 2 to 6 of /d2. playMusic rewinds and replays them.
     */
    static ByteArrayInputStream[] musicStreams;
    static Player musicPlayer;
    /**
     * playMusic always uses index 2.
     */
    static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
    /**
     * Game tick, advanced in updateActorsTick unless Actor.boosted is set. saveMapState and
     * restoreMapState keep it with a checkpoint.
     */
    static int tick;
    static long lastFrameTime;
    static boolean repaintPending;
    /**
     * Frames since the last forced System.gc in run. The loop collects after 276 frames.
     */
    static int frameCounter = 0;
    /**
     * Graphics of the paint call in progress. It is set at the start of paint and cleared at the
     * end, so drawing helpers that use it are only valid inside paint.
     */
    static Graphics paintGraphics;
    /**
     * Frame number of the intro and title animations in runLoading; -1 before the first frame.
     */
    static int introFrame = -1;
    /**
     * One colour per star layer. drawStars uses the first count entries.
     */
    static int[] starColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    /**
     * 8 layers of 20 rows with two inset values per row: 8 * 20 * 2 = 320.
     */
    static int[] starPositions = new int[320];
    /**
     * Position of the loading bar. -1 turns advanceProgress off, load step 10 sets it to 0, and
     * drawProgressBar treats 190 as full.
     */
    static int loadingProgress = -1;
    static int lastProgress = 0;
    /**
     * Saved screen, menu and cursor, one entry per pushState. stackTop is -1 when the stack is
     * empty, and the arrays hold 8 entries.
     */
    static int[] stateStack = new int[8];
    static int[] menuStack = new int[8];
    static int[] cursorStack = new int[8];
    static int stackTop = -1;
    static int menuId;
    /**
     * Index into menuItems of the highlighted item, from 1 to menuItems.length - 3.
     */
    static int cursorIndex;
    static int[] menuItems;
    /**
     * Count of items that are not hidden. selectableCount also leaves out greyed items.
     */
    static int itemCount;
    static int selectableCount;
    /**
     * Drives the blinking highlight: palette 9 for four frames, then palette 10 for four.
     */
    static int blinkCounter = 0;
    /**
     * Top of the scrolling score image on screen. It starts below the screen at 204 and moves up 4
     * px a frame.
     */
    static int scrollY = 204;
    static Image scrollImage = null;
    static Graphics scrollGraphics = null;
    /**
     * Page range browsed by the help and about screens; menuIndex is the current page.
     */
    static int menuMin = 0;
    static int menuMax = 1;
    static int menuIndex;
    /**
     * False when a help page's skill bit is missing, so the locked text is drawn and the page's
     * scene is not.
     */
    private static boolean pageReadable;
    /**
     * Y offset of each of the 52 credit lines in the roll, or -1 for lines that only add space.
     */
    static int[] creditLineY;
    /**
     * Length of the roll; scrollPos wraps to 0 when it reaches this value.
     */
    static int scrollLimit;
    static int scrollPos;
    /**
     * scrollRow is the 8-px strip of the roll drawn last. scrollRowCount is its slot in the ring
     * of 23 strips in offscreenImage.
     */
    static int scrollRow;
    static int scrollRowCount;
    /**
     * In 1/256 px per frame: 512 moves 2 px and 2048 moves 8 px.
     */
    static int scrollSpeed;
    /**
     * Number of levels. It sizes bestScores and the save record.
     */
    static int slotCount = 10;
    /**
     * Levels open for selection, kept between 1 and slotCount.
     */
    static int unlockedLevels = 1;
    static int selectedLevel = 0;
    static int levelGroupMax;
    static int levelGroup;
    /**
     * Frames spent in a level outside cutscenes. The summary shows elapsedTicks / 10 as seconds
     * and subtracts that from the score.
     */
    static int elapsedTicks;
    /**
     * Each bonusA adds 50 to the summary score and each bonusB adds 100. Each penalty, one per
     * retry, subtracts 500.
     */
    static int bonusA;
    static int bonusB;
    static int penalty;
    static int lifePenalty;
    static int powerPenalty;
    static int score;
    /**
     * Best summary score per level, saved with the record.
     */
    static int[] bestScores = new int[slotCount];
    /**
     * A score below bronzeThresholds[level] grades as string 108, a score below
     * silverThresholds[level] as 109, and any other as 110. Example: level 0 with 400 points gets
     * 109.
     */
    static short[] bronzeThresholds = { 110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750 };
    static short[] silverThresholds = { 610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250 };
    /**
     * True during the staged timed run, where updateGameplay hands control to updateStageResults.
     */
    static boolean timedMode = false;
    /**
     * Highest timed stage allowed. persistRecord keeps it between 1 and 15, and screen 22 raises
     * it to 15.
     */
    static int maxStage = 1;
    /**
     * Timed-run stage being played, from 1 to 15. While it is at most 1, menu 2's first item is
     * greyed out.
     */
    static int currentStage = 0;
    /**
     * Phase of the timed run: 0 stage intro, 1 battle, 2 stage score, 3 final bonus screen.
     * subTimer counts frames within a phase.
     */
    static int subState = 0;
    static int subTimer = 0;
    /**
     * Hero health, energy, time and running score carried from one timed stage to the next and
     * saved with the record.
     */
    static int savedHealth = 0;
    static int savedEnergy = 0;
    static int savedTime = 0;
    static int savedScore = 0;
    /**
     * Timed clock. One unit is taken off each battle frame, and it prints as timeLeft / 10
     * seconds, so 600 shows 1:00.
     */
    static int timeLeft = 0;
    static int totalScore = 0;
    static int bestTotal = 0;
    /**
     * hitCount counts addBonus calls in timed mode. timeBonus and stageScore hold the last stage's
     * figures.
     */
    static int hitCount = 0;
    static int timeBonus = 0;
    static int stageScore = 0;
    /**
     * Makes updateGameplay blank the screen once on the next frame and repaint the HUD.
     */
    static boolean needsClear = false;
    /**
     * tierIndex is the row of the tier tables used by updateEndingPages, and tierPage is the page
     * within that row.
     */
    static int tierIndex = 0;
    static int tierPage = 0;
    /**
     * tierTextIds[t] is the first string of tier t's pages, tierPageCounts[t] is how many pages
     * it has, and tierPictures[t] is the group drawn from uiSprites[3]. Example: tier 0 shows
     * strings 22 to 25.
     */
    static final int[] tierTextIds = { 22, 26, 28, 30, 32, 36, 40 };
    static final int[] tierPageCounts = { 4, 2, 2, 2, 4, 4, 3 };
    static final int[] tierPictures = { 0, 1, 4, 0, 2, 3, 0 };
    /**
     * Set by updateStageSummary when the score beat the stored best.
     */
    static boolean newBest;
    /**
     * Text, duration in ms and start time of the current message. A negative duration means wait
     * for a key, and a start of -1 means the message has not been drawn yet.
     */
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;
    /**
     * HUD repaint bits read by drawHud: 0x1 top frame and icons, 0x2 hint strip, 0x10000 bottom
     * panel, 0x20000 health bar, 0x40000 energy bar, 0x80000 boost icon. Setting 0xFFFF0000
     * repaints the whole bottom panel.
     */
    static int dirtyFlags = -1;
    /**
     * Icon last drawn in each of the three command slots, so unchanged slots are skipped; -1
     * forces a redraw.
     */
    static int[] lastIconStates = { 0, 0, 0 };
    /**
     * Help pages unlocked by completions: bit 2 << level for levels 0 to 6, and 0x100 for the
     * timed run. A set bit stops the matching help page from opening again.
     */
    static int unlockBits = 0;
    /**
     * Table-1 string shown in the top strip for hintTimer frames; -1 hides it. lastHintId detects
     * changes.
     */
    static int hintId = -1;
    static int lastHintId = -1;
    static int hintTimer = 0;
    /**
     * Length in pixels of the health bar last drawn. It is -1 before the first HUD frame, so no
     * flash starts then.
     */
    static int lastHealthBar = -1;
    /**
     * Counts down by one per HUD frame after the bar changes. The white overlay is drawn while the
     * value is odd, so the bar blinks for a few frames.
     */
    static int healthFlash = 0;
    static int healthAnimFrom;
    static int healthAnimTo;
    static int lastEnergyBar = -1;
    static int energyFlash = 0;
    static int energyAnimFrom;
    static int energyAnimTo;
    static boolean lastShield = false;
    /**
     * bannerSlide runs from 0 to 4, and bars of bannerSlide * 8 px cover the top and bottom of the
     * view. bannerState 1 slides in, 2 holds, 3 slides out and 0 is off.
     */
    static int bannerSlide = 0;
    static int bannerState = 0;
    /**
     * Table-3 string shown in the bottom panel in place of the bars; -1 when there is none. The
     * view is cut off at y 139 while it is set.
     */
    static int alertId = -1;
    /**
     * 21 + 43 + 1 = 65 bytes. persistRecord writes 63 of them: 20 bytes of flags and run values, 3
     * of menu position and 4 per best score. The last two bytes stay 0.
     */
    static final int saveSize = 21 + (3 + 4 * slotCount) + 1;
    /**
     * Actor lists chosen by drawLayer in registerActor: inactive (48 slots), background (48),
     * active (128) and effects (128). enemyObjs and doorObjs hold subsets of activeObjs picked by
     * kind.
     */
    static Actor[] inactiveObjects;
    static int inactiveCount;
    static Actor[] backgroundObjs;
    static int backgroundCount;
    static Actor[] activeObjs;
    static int activeCount;
    static Actor[] effectObjs;
    static int effectCount;
    static Actor[] enemyObjs;
    static int enemyCount;
    static int bossCount;
    static Actor[] doorObjs;
    static int doorCount;
    /**
     * Per-tile flag bytes from /d2 entry 1, indexed by tile image id. buildCellImages copies them
     * into cellFlags.
     */
    static byte[] paletteBytes = null;
    /**
     * Map size in 16-px cells; mapCells = mapWidth * mapHeight.
     */
    static int mapWidth = 0;
    static int mapHeight = 0;
    static int mapCells = 0;
    /**
     * Frame id in paletteSprites[0] for each value of tileMapA. buildTileImages skips negative
     * ids.
     */
    static short[] tileFrameIds = null;
    /**
     * One byte per cell of the lower layer, decoded from RLE. The values index tileImages.
     */
    static byte[] tileMapA = null;
    /**
     * Maps tileMapB values to tile ids in paletteSprites[1]. It is freed after buildCellImages.
     */
    static short[] paletteIndices = null;
    static byte[] tileMapB = null;
    /**
     * For each cell, the index into cellImages and cellFlags, or -1 when the cell's upper layer is
     * empty.
     */
    static short[] cellImageIndex = null;
    static byte[] cellFlags = null;
    /**
     * How many entries of cellImages get decoded, at most 256.
     */
    static short imageCount;
    static short[] uniqueImageIds;
    static Image[] cellImages;
    static Image[] tileImages;
    /**
     * Level whose map is loaded, or -1 when none is. Level 11 is the menu backdrop and level 10 is
     * the timed run's map.
     */
    static int loadedLevel = -1;
    /**
     * Checkpoint data: the saved states of active actors, the serials removed so far and the tick.
     * saveMapState takes it and restoreMapState reapplies it for the same level.
     */
    static int[][] savedObjStates;
    static int savedCount;
    /**
     * Level of the checkpoint. -1 means there is none, so resetWorld also resets the map state.
     */
    static int savedLevel = -1;
    static int savedTick;
    /**
     * Hero start point in 1/256 px, with facing and command. -1 in both coordinates means the
     * position comes from the actor records.
     */
    static int startPosX = -1;
    static int startPosY = -1;
    static boolean startFacingLeft = false;
    static int startCommand = 0;
    /**
     * While set, registerActor numbers actors in record order. loadActors turns it on before its
     * loop and off after.
     */
    static boolean trackSerials;
    static int nextSerial;
    static int removedCount;
    /**
     * Serials of record actors removed since the level or checkpoint started, up to 128.
     */
    static int[] removedSerials = new int[128];
    static int savedRemovedCount;
    static int[] savedRemovedSerials = new int[128];
    /**
     * Set to 1 when loadActors meets a type-0 record.
     */
    static int scriptMode = 0;
    static int shadowMode = 0;
    /**
     * Raw actor records of the level from /l0b. loadActors parses them each time the level
     * restarts.
     */
    static byte[] actorRecords = null;
    /**
     * Cutscene bytecode. Byte 0 is skipped. From byte 1 come segments, each a 2-byte little-endian
     * length followed by that many bytes.
     */
    static byte[] scriptCode;
    static boolean inScript = false;
    /**
     * Animation and gate for the cutscene bars. startScript sets 19, drawCutsceneBars lowers it by
     * 2 a frame, runScript only executes once it is below 9, and 0 means the bars are settled.
     */
    static int scriptPhase;
    static int scriptSegment;
    /**
     * scriptPos is the start of the current segment's code, scriptEnd its end and scriptPc the
     * next byte to run.
     */
    static int scriptPos;
    static int scriptEnd;
    static int scriptPc;
    /**
     * Opcodes executed in this segment. Help page 12 waits for more than 30 before drawing sparks.
     */
    static int scriptOps;
    /**
     * Frames left before the interpreter resumes, set by opcode 42.
     */
    static int scriptWait;
    /**
     * Script camera position in negated 1/256 px. It eases toward scriptCamTo over camSteps
     * frames.
     */
    static int scriptCamX;
    static int scriptCamY;
    static int scriptCamToX;
    static int scriptCamToY;
    static int camSteps;
    /**
     * 16 actor slots filled by opcode 21. Slot 0 also makes the scene skippable and sets the
     * hero's position when the scene ends.
     */
    static Actor[] scriptActors;
    /**
     * 32 byte-sized variables, written by opcode 46 and read by opcode 27.
     */
    static int[] scriptVars;
    /**
     * Frames left before the caption disappears. captionId is the table-3 string shown, or -1 when
     * none is.
     */
    static int captionTimer;
    static int captionId;
    /**
     * When set, updateCamera eases toward (-freeCamX, -freeCamY) instead of following an actor.
     */
    static boolean cameraFree = false;
    static int freeCamX;
    static int freeCamY;
    /**
     * Frames each direction has been held. updateCamera uses them to pan further ahead.
     */
    static int holdLeft = 0;
    static int holdRight = 0;
    static int holdUp = 0;
    static int holdDown = 0;
    /**
     * Camera position that updateViewport eases toward, in negated 1/256 px, so 0 is the map's
     * top-left corner.
     */
    static int targetX;
    static int targetY;
    /**
     * Pixel position the tile buffer was last synced to, its first buffered cell, and where that
     * cell sits in the 12 by 13 ring.
     */
    static int viewPixelX = 0;
    static int viewPixelY = 0;
    static int viewTileX = 0;
    static int viewTileY = 0;
    static int viewWrapX = 0;
    static int viewWrapY = 0;
    /**
     * Makes updateTileBuffer redraw the whole buffer on its next call.
     */
    static boolean viewDirty = false;
    /**
     * 192 by 208 px, one 16-px cell more than the 176 by 176 view across and two more down. Play
     * uses it as the wrapping tile buffer. Menus and result screens use it as a back buffer, so
     * leaving them sets viewDirty.
     */
    static Image offscreenImage = Image.createImage(192, 208);
    static Graphics offscreenGraphics = offscreenImage.getGraphics();
    /**
     * Pixels of one 16 by 16 tile, reused by each decodeTileImage call.
     */
    static int[] tileRgb = new int[256];
    /**
     * Frames of vertical camera shake left.
     */
    static int shakeTime = 0;
    /**
     * Camera pixel position last seen, used to tell whether the camera moved this frame.
     */
    static int lastCamPixelX = -1;
    static int lastCamPixelY = -1;
    /**
     * Whether minCamX and minCamY have been worked out for the loaded map. resetWorld clears it.
     */
    static boolean boundsReady = false;
    static int minCamX;
    static int minCamY;
    static boolean cameraMoved = true;
    /**
     * Whether the smoke origin of levels 4 and 7 is close enough to the view to draw, and where it
     * is on screen.
     */
    static boolean effectVisible = false;
    static int effectX = 0;
    static int effectY = 0;
    /**
     * Particle arrays for snow, sparks and smoke. Each Init flag seeds its set once with random
     * values.
     */
    static int[] snowX = new int[32];
    static int[] snowY = new int[32];
    static int snowInit = 0;
    static int[] sparkTimer = new int[40];
    static int[] sparkX = new int[40];
    static int[] sparkY = new int[40];
    static int sparkInit = 0;
    static int[] smokeTimer = new int[40];
    static int[] smokeDx = new int[40];
    static int[] smokeDy = new int[40];
    static int smokeInit = 0;
    /**
     * keys holds the bit of the last key pressed, prevKeys its value at the previous paint, and
     * newKeys the bits pressed since then. releasedKeys marks keys let go before any paint saw
     * them.
     */
    static int prevKeys = 0;
    static int newKeys = 0;
    static int keys = 0;
    static int releasedKeys = 0;
    /**
     * Frames during which keyPressed and keyRepeated ignore input. run counts it down.
     */
    static int inputLock = 0;
    /**
     * Double-tap detector. Odd values 1, 3 and 5 mark a first tap of up, left or right. The next
     * even value is set when the same key comes again within 500 ms.
     */
    static int tapState = 0;
    static long lastTapTime = 0L;

    /**
     * super(false) leaves key events delivered to keyPressed and the related handlers. The canvas
     * makes itself current and starts its own thread, which runs run.
     */
    GameCanvas() {
        super(false);
        instance = this;
        setFullScreenMode(true);
        Display.getDisplay(cMIDlet.instance);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Makes the canvas current again, but only after releaseDisplay gave the screen away.
     */
    public final void restoreDisplay() {
        if (needsRedisplay) {
            needsRedisplay = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
    }

    /**
     * Stops music and marks everything for redraw. During play with no result showing it pushes
     * the pause menu; in the timed run only the battle phase, subState 1, gets one. On menu 6 it
     * moves the cursor to item 2.
     */
    public final void pauseGame() {
        hidden = true;
        paused = true;
        stopMusic();
        redrawFlags = -1;
        dirtyFlags = -1;
        switch (screenState) {
            case 6:
            case 17:
                if (menuId == 6)
                    cursorIndex = 2;
                break;
            case 16:
                if (battleResult != 0)
                    return;
                if (timedMode && subState != 1)
                    return;
                pushState();
                screenState = 17;
                openMenu(5, 1);
                return;
            default:
                break;
        }
    }

    /**
     * Stops music and clears the current displayable; restoreDisplay undoes this.
     */
    public final void releaseDisplay() {
        needsRedisplay = true;
        stopMusic();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    protected final void hideNotify() {}

    /**
     * Clears the hidden flag and forces a full redraw. frame is left alone on screens 14 and 15
     * because it counts their load steps there. Zeroing it would start the load again from
     * resetWorld.
     */
    protected final void showNotify() {
        hidden = false;
        redrawFlags = -1;
        dirtyFlags = -1;
        if (screenState != 15 && screenState != 14)
            frame = 0;
        paused = false;
    }

    // Reads the offset table of a packed resource file and optionally caches all entries.
    private static boolean loadResource(String path, boolean cacheEntries) {
        clearResources();
        currentResource = path;
        try {
            System.gc();
            // String.class loads the resource by its absolute path.
            InputStream is = ("a").getClass().getResourceAsStream(path);
            System.gc();
            // The header is a 2-byte little-endian count followed by that many 4-byte
            // little-endian offsets, measured from the end of the header.
            resourceCount = is.read() & 0xFF;
            resourceCount += (is.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int idx = 0; idx < resourceCount; idx++) {
                resourceOffsets[idx] = is.read() & 0xFF;
                resourceOffsets[idx] += (is.read() & 0xFF) << 8;
                resourceOffsets[idx] += (is.read() & 0xFF) << 16;
                resourceOffsets[idx] += (is.read() & 0xFF) << 24;
            }
            // Caching reads every entry in order straight after the header, so no skip is needed.
            // Entries of size 0 stay null, and the last offset only marks the end of the data.
            if (cacheEntries) {
                resourceCache = new byte[resourceCount][];
                for (int idx = 0; idx < resourceCount - 1; idx++) {
                    int size;
                    if ((size = resourceOffsets[idx + 1] - resourceOffsets[idx]) > 0) {
                        resourceCache[idx] = new byte[size];
                        is.read(resourceCache[idx]);
                    }
                }
            }
            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the loaded file's table and cache, so the next loadResource starts clean.
     */
    private static void clearResources() {
        currentResource = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Lets one cached entry be collected after its bytes have been handed on.
     */
    private static void releaseResource(int id) {
        if (id >= 0 && id < resourceCount - 1 && resourceCache != null) {
            resourceCache[id] = null;
        }
    }

    /**
     * Returns entry id of the current file, or null if the id is out of range or the entry is
     * empty. With copy false the cached array itself is returned and is shared.
     */
    private static byte[] readResource(int id, boolean copy) {
        if (id >= 0 && id < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[id + 1] - resourceOffsets[id]) == 0)
                return null;
            if (resourceCache != null) {
                if (copy) {
                    byte[] result = new byte[size];
                    System.arraycopy(resourceCache[id], 0, result, 0, size);
                    return result;
                }
                return resourceCache[id];
            }
            byte[] buf = null;
            try {
                // Without a cache, the file is reopened and the header is skipped as well. With 5
                // offsets and an entry at offset 100, that is 2 + 20 + 100 = 122 bytes.
                InputStream is;
                (is = ("a").getClass().getResourceAsStream(currentResource)).skip(2 + 4 * resourceCount + resourceOffsets[id]);
                buf = new byte[size];
                is.read(buf);
                is.close();
            } catch (Exception exception) {}
            System.gc();
            return buf;
        }
        return null;
    }

    /**
     * Must run while /d2 is the loaded file. An entry that fails to load leaves its slot null, and
     * playMusic catches the error when it tries to reset that stream.
     */
    static final void loadMusicStreams() {
        musicStreams = new ByteArrayInputStream[5];
        for (int i = 0; i < 5; i++) {
            try {
                musicStreams[i] = new ByteArrayInputStream(readResource(2 + i, false));
            } catch (Exception exception) {}
            System.gc();
        }
    }

    /**
     * 400 is Player.STARTED. Any other state, or an exception, counts as not playing.
     */
    static final boolean isMusicPlaying() {
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() != 400)
                    return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Restarts stream index from its beginning. Callers pass -2 for cue sounds, which the index >=
     * 0 test ignores. Nothing plays while musicOn is false.
     */
    static final void playMusic(int index) {
        if (musicOn && index >= 0) {
            stopMusic();
            try {
                // reset rewinds the shared ByteArrayInputStream so each new player reads the whole
                // song.
                musicStreams[index].reset();
                musicPlayer = Manager.createPlayer(musicStreams[index], mimeTypes[2]);
                musicPlayer.addPlayerListener(instance);
                musicPlayer.realize();
                musicPlayer.prefetch();
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(60);
                musicPlayer.start();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * musicPlayer is only cleared if close succeeds.
     */
    public static final void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception exception) {}
        }
    }

    /**
     * Loads what the intro and title need from /d1. Entry 0 is the character map shared by
     * BitmapFont, 1 the splash, 2 the logo, and 3 and 4 the small and normal fonts. Errors are
     * swallowed.
     */
    private static void loadStartupData() {
        try {
            BitmapFont.pixelBuffer[0] = 0;
            Actor.player = null;
            System.gc();
            Display.getDisplay(cMIDlet.instance).numAlphaLevels();
            loadResource("/d1", true);
            BitmapFont.charMap = readResource(0, false);
            splashSprite = new BitmapFont();
            splashSprite.parseData(readResource(1, false), 0);
            logoSprite = new BitmapFont();
            logoSprite.parseData(readResource(2, false), 0);
            smallFont = new BitmapFont();
            smallFont.parseData(readResource(3, false), 0);
            smallFont.resetLineHeight();
            font = new BitmapFont();
            font.parseData(readResource(4, false), 0);
            font.resetLineHeight();
            clearResources();
        } catch (Exception exception) {}
    }

    /**
     * Picks the string file by locale: locales starting with zh read /strCS and all others read
     * /strEN. It then plays the intro for 40 frames, loads the table-1 strings, and shows three
     * title pages of 14 frames each. Each frame lasts at least 20 ms, and paused time does not
     * advance the frame.
     */
    public final void runLoading() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.startsWith("zh")) {
            isEnglish = false;
        } else {
            isEnglish = true;
        }
        loadStartupData();
        long last = System.currentTimeMillis();
        screenState = 1;
        // Each pass paints once, then waits until 20 ms have passed since the last pass.
        while (introFrame < 39) {
            repaintFrame();
            if (!paused)
                introFrame++;
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - last < 20L);
            last = System.currentTimeMillis();
        }
        splashSprite = null;
        if (isEnglish) {
            loadResource("/strEN", true);
        } else {
            loadResource("/strCS", true);
        }
        // Table 1 holds the strings later read through getString(1, id). Entries 2 and 3 of the
        // string file are released once parsed.
        StringTable.load(1, readResource(2, false), readResource(3, false));
        releaseResource(2);
        releaseResource(3);
        labels = new String[3];
        labels[0] = getString(1, 164);
        labels[1] = getString(1, 165);
        labels[2] = getString(1, 166);
        screenState = 2;
        for (int page = 0; page < 3; page++) {
            last = System.currentTimeMillis();
            menuIndex = page;
            introFrame = -1;
            while (introFrame < 13) {
                repaintFrame();
                if (!paused)
                    introFrame++;
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - last < 20L);
                last = System.currentTimeMillis();
            }
        }
        logoSprite = null;
        labels = null;
        System.gc();
        // Screen 4, with loadStep still at its initial 10, hands over to runLoadStep from run's
        // loop.
        screenState = 4;
        // Filled by load step 8.
        frameData = new byte[8][];
        System.gc();
    }

    /**
     * Runs one loading chunk per call, from step 10 down. Step 8 decrements twice, so step 7 never
     * runs. The order matters: step 3 creates the actor lists and camera before step 2 calls
     * drawSlide, which calls resetWorld. When nothing fails, steps 9, 8, 6, 5, 4, 3 and 2 add 16,
     * 25, 12, 37, 24, 30 and 30 to the progress.
     */
    private void runLoadStep() {
        switch (loadStep) {
            case 1:
                loadStep = 0;
                return;
            case 2: {
                // Draws the menu backdrop while the progress bar is still showing, so level 11 is
                // loaded before the menu opens.
                drawSlide(offscreenGraphics);
                advanceProgress(30);
                loadingProgress = -1;
                lastFrameTime = System.currentTimeMillis();
                System.gc();
                // Opens menu 7 with the cursor on item 1 or 2 according to the saved music
                // setting. musicOn stays off until the player picks one.
                screenState = 6;
                int cursor = musicOn ? 1 : 2;
                musicOn = false;
                openMenu(7, cursor);
                setInputLock(10);
                loadStep--;
                return;
            }
            case 3:
                // These capacities match the limits in registerActor and clearActorLists: 48 for
                // inactive and background, 128 for the other lists.
                inactiveObjects = new Actor[48];
                backgroundObjs = new Actor[48];
                activeObjs = new Actor[128];
                effectObjs = new Actor[128];
                enemyObjs = new Actor[128];
                doorObjs = new Actor[128];
                camera = new Actor();
                Actor.camera = camera;
                // The hero is created once and reused across levels. loadActors registers it and
                // calls reset on it at each load.
                hero = new Actor(262145, 0, 0, 0, null);
                Actor.player = hero;
                resetWorld();
                advanceProgress(30);
                loadStep--;
                return;
            case 4:
                if (isEnglish) {
                    loadResource("/strEN", true);
                } else {
                    loadResource("/strCS", true);
                }
                StringTable.load(0, readResource(0, false), readResource(1, false));
                releaseResource(0);
                releaseResource(1);
                advanceProgress(12);
                advanceProgress(12);
                clearResources();
                loadStep--;
                return;
            case 5: {
                loadResource("/d2", true);
                advanceProgress(1);
                Actor.sinTable = new short[181];
                byte[] src = readResource(0, false);
                // 181 little-endian shorts, low byte first.
                for (int i = 0; i <= 180; i++) {
                    Actor.sinTable[i] = (short) ((src[2 * i + 1] & 0xFF) << 8 | src[2 * i] & 0xFF);
                }
                advanceProgress(30);
                paletteBytes = readResource(1, false);
                loadMusicStreams();
                advanceProgress(6);
                clearResources();
                loadStep--;
                return;
            }
            case 6:
                try {
                    // Builds images for the level sprites parsed in step 8, except sprite 0, which
                    // step 8 builds itself. Each sprite's raw pixel data, offsets and palettes are
                    // freed afterwards.
                    for (int idx = 1; idx < 18; idx++) {
                        if (idx != 7 && idx != 8 && idx != 1 && idx != 13 && idx != 2) {
                            levelSprites[idx].buildImages(0, 0, -1, -1);
                            levelSprites[idx].pixelData = null;
                            levelSprites[idx].pixelOffsets = null;
                            levelSprites[idx].palettes = null;
                            System.gc();
                            advanceProgress(1);
                        }
                    }
                } catch (Exception exception) {}
                advanceProgress(0);
                loadStep--;
                return;
            case 8:
                try {
                    // In /s2, entries 0 to 17 are sprites, with 1, 2, 7, 8 and 13 skipped. Entries
                    // 18 to 25 are the frame data for levelSprites[0].
                    loadResource("/s2", true);
                    levelSprites = new BitmapFont[18];
                    for (int idx = 0; idx < 18; idx++) {
                        if (idx != 7 && idx != 8 && idx != 1 && idx != 13 && idx != 2) {
                            levelSprites[idx] = new BitmapFont();
                            levelSprites[idx].parseData(readResource(idx, false), 0);
                            releaseResource(idx);
                            advanceProgress(1);
                        }
                    }
                    for (int idx = 0; idx < 8; idx++) {
                        frameData[idx] = readResource(18 + idx, false);
                    }
                    clearResources();
                    advanceProgress(2);
                } catch (Exception exception) {}
                loadStep--;
                try {
                    // Sprite 0 gets palettes 1 to 8 as applyColorMode(4) copies of palette 0. Each
                    // palette is built and given frameData's image references.
                    BitmapFont sp;
                    (sp = levelSprites[0]).paletteCount = 9;
                    for (int idx = 1; idx <= 8; idx++) {
                        sp.palettes[idx] = BitmapFont.applyColorMode(4, sp.palettes[0]);
                    }
                    sp.buildImages(0, 0, -1, -1);
                    for (int idx = 0; idx < 8; idx++) {
                        sp.buildImages(idx + 1, 0, -1, 0);
                        sp.copyImageRefs(idx + 1, 0, frameData[idx]);
                        advanceProgress(1);
                    }
                    frameData = null;
                    sp.pixelData = null;
                    sp.pixelOffsets = null;
                    sp.palettes = null;
                    System.gc();
                    advanceProgress(2);
                } catch (Exception exception) {}
                loadStep--;
                return;
            case 9:
                try {
                    // uiSprites[2] is parsed first, then 0 and 1. uiSprites[3] stays null and is
                    // only loaded when an ending or bonus picture is drawn.
                    loadResource("/s0", true);
                    uiSprites = new BitmapFont[4];
                    uiSprites[2] = new BitmapFont();
                    uiSprites[2].parseData(readResource(2, false), 0);
                    for (int idx = 0; idx < 4; idx++) {
                        if (idx != 3 && idx != 2) {
                            uiSprites[idx] = new BitmapFont();
                            uiSprites[idx].parseData(readResource(idx, false), 0);
                            releaseResource(idx);
                            if (idx == 0) {
                                // uiSprites[0] gets a second palette, the applyColorMode(4) copy,
                                // which drawProgressBar uses for the dim logo.
                                uiSprites[0].palettes[1] = BitmapFont.applyColorMode(4, uiSprites[0].palettes[0]);
                                uiSprites[0].paletteCount = 2;
                                redrawFlags = -1;
                            }
                            if (idx == 2) {
                                redrawFlags = -1;
                            }
                            advanceProgress(7);
                        }
                    }
                    clearResources();
                } catch (Exception exception) {}
                advanceProgress(2);
                uiSprites[1].buildImages(0, 1, 1, -1);
                uiSprites[1].buildImages(0, 5, 6, -1);
                loadStep--;
                return;
            case 10:
                // Loads the saved record before anything reads musicOn, the scores or the unlocks.
                persistRecord(false);
                version = cMIDlet.instance.getAppProperty(versionKey);
                System.gc();
                loadingProgress = 0;
                loadStep--;
                return;
            default:
                loadStep = 0;
                return;
        }
    }

    /**
     * Loading runs first, then one frame per pass until screenState becomes 0. Load steps run with
     * no frame pacing. During play, each pass paints once and waits until speedFactor * 1000 / 14
     * ms have passed since its start. The record is saved before the MIDlet is destroyed.
     */
    public final void run() {
        Thread.yield();
        runLoading();
        tick = 0;
        while (screenState != 0) {
            Thread.yield();
            if (frameCounter > 275) {
                frameCounter = 0;
                System.gc();
            }
            // A paused canvas only yields.
            if (paused)
                continue;
            if (loadStep > 0) {
                runLoadStep();
                continue;
            }
            // inputLock counts frames, not milliseconds.
            if (inputLock > 0) {
                inputLock--;
            }
            long now = System.currentTimeMillis();
            if (repaintPending) {
                repaintPending = false;
            }
            lastFrameTime = now;
            repaintFrame();
            while (System.currentTimeMillis() - now < speedFactor * 1000 / 14) {
                Thread.yield();
            }
            frameCounter++;
        }
        persistRecord(true);
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until paint has run, so the game logic inside paint stays in step
     * with this thread.
     */
    private void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Input edges are computed here once per frame: newKeys holds the bits present in keys now but
     * not at the previous paint. The clip is reset to the 176 by 204 screen before the current
     * screen's handler runs.
     */
    public final void paint(Graphics g) {
        if (painting)
            return;
        painting = true;
        newKeys = ~prevKeys & keys;
        prevKeys = keys;
        if (paused) {
            painting = false;
            return;
        }
        paintGraphics = g;
        clipMain(0, 0, 176, 204);
        switch (screenState) {
            case 1:
                drawIntro();
                break;
            case 2:
                drawTitle();
                break;
            case 4:
                drawProgressBar();
                break;
            case 5:
                drawStartPrompt();
                break;
            case 6:
                updateMenu();
                break;
            case 7:
                drawScoreTable();
                break;
            case 8:
                updateHelp();
                break;
            case 9:
                updateAboutPages();
                break;
            case 10:
                updateCreditRoll();
                break;
            case 11:
                updateGroupSelect();
                break;
            case 12:
                updateLevelList();
                break;
            case 14:
                updateTimedLoad();
                break;
            case 15:
                updateLevelLoad();
                break;
            case 16:
                updateGameplay();
                break;
            case 17:
                updatePauseMenu();
                break;
            case 18:
                updateEndingPages();
                break;
            case 19:
                updateStageSummary();
                break;
            case 20:
                updateMessage();
                break;
            case 21:
                updateMessageScreen();
                break;
            case 22:
                // Screen 22. The first time, it raises maxStage to 15 and shows string 70 until a
                // key is pressed, returning here. The second time, it pushes menu state and starts
                // the credit roll.
                if (maxStage < 15) {
                    frame = 0;
                    maxStage = 15;
                    showMessage(getString(1, 70), -1L, 22);
                    break;
                }
                frame = 0;
                screenState = 6;
                pushState();
                initCreditRoll();
                break;
            default:
                break;
        }
        // A key pressed and released between two frames is kept for one frame (see keyReleased)
        // and cleared here.
        if (releasedKeys != 0)
            keys = 0;
        releasedKeys = 0;
        paintGraphics = null;
        painting = false;
        // While hidden, a white screen is painted over whatever the handler drew.
        if (hidden) {
            g.setClip(0, 0, 176, 204);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 176, 204);
        }
    }

    /**
     * Each row's two insets are a random 0 to 49, plus 20 per layer, plus the square of the row's
     * distance from row 10. Example: layer 1, row 0 gives 20 + 100 + 0..49, so 120 to 169.
     */
    private static void initStars() {
        int idx = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 20; c++) {
                int dx;
                if ((dx = c - 10) < 0)
                    dx = -dx;
                int bend = dx * dx;
                starPositions[idx++] = Math.abs(random.nextInt() % 50) + r * 20 + bend;
                starPositions[idx++] = Math.abs(random.nextInt() % 50) + r * 20 + bend;
            }
        }
    }

    /**
     * Draws count layers, each as 20 horizontal lines starting at y 92. A line runs from the left
     * inset to 176 minus the right inset, widened by shift * 10 px on each side. Rows whose ends
     * cross are skipped.
     */
    private static void drawStars(int count, int shift) {
        int idx = 0;
        for (int layer = 0; layer < count; layer++) {
            paintGraphics.setColor(starColors[layer]);
            for (int row = 0; row < 20; row++) {
                int x1 = starPositions[idx++] - shift * 10;
                int x2 = 176 - starPositions[idx++] + shift * 10;
                if (x1 < x2)
                    paintGraphics.drawLine(x1, 92 + row, x2, 92 + row);
            }
        }
    }

    /**
     * introFrame 10 seeds the stars. Values 11-14 and 15-18 draw growing numbers of layers with
     * a shrinking shift, and from 19 on the splash is shown.
     */
    private static void drawIntro() {
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 176, 204);
        if (introFrame == 10)
            initStars();
        if (introFrame >= 11 && introFrame <= 19) {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 82, 176, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            // Frames 11 to 14 add two layers a frame, with shift 14, 10, 6 and 2. Example: frame
            // 12 draws 4 layers widened by 100 px on each side.
            int count = (introFrame - 10) * 2;
            drawStars(count, 2 * (9 - count));
        }
        if (introFrame >= 15 && introFrame <= 18) {
            // Frames 15 to 18 draw 2 to 8 layers with the shift equal to the count.
            int count = (introFrame - 14) * 2;
            drawStars(count, count);
        }
        if (introFrame >= 19)
            splashSprite.drawGroup(paintGraphics, 0, 88, 102, 0, 0, 0);
    }

    /**
     * Title pages 0 and 1 show their label centred. Page 2 shows the logo with its label below.
     */
    private static void drawTitle() {
        paintGraphics.setColor(-16777216);
        paintGraphics.fillRect(0, 0, 176, 204);
        font.setPalette(3);
        if (menuIndex == 2) {
            logoSprite.drawGroup(paintGraphics, 0, 88, 122, 0, 0, 0);
            font.drawMultiLineText(paintGraphics, labels[menuIndex], 88, 144, 17);
            return;
        }
        font.drawMultiLineText(paintGraphics, labels[menuIndex], 88, 102, 3);
    }

    /**
     * Paints a frame at once so the bar moves during long load steps. It does nothing unless
     * loadingProgress is 0 or more.
     */
    final void advanceProgress(int delta) {
        if (loadingProgress >= 0) {
            loadingProgress += delta;
            repaintFrame();
        }
    }

    /**
     * The bar has 31 squares, 5 px apart from x 11, and filled = 31 * progress / 190. Example:
     * progress 95 fills 15 squares. The top 20 * progress / 190 px of the logo are redrawn in full
     * colour over the dim copy.
     */
    private static void drawProgressBar() {
        int filled;
        if ((filled = 31 * loadingProgress / 190) < 0)
            filled = 0;
        if (filled > 31)
            filled = 31;
        // OR-ing in all bits makes both branches below run on every call.
        redrawFlags |= 0xFFFFFFFF;
        if ((redrawFlags & 0x1) != 0) {
            clipMain(0, 0, 176, 204);
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 204);
            if (uiSprites != null) {
                if (uiSprites[2] != null) {
                    uiSprites[2].drawGroup(paintGraphics, 0, 88, 0, 0, 0, 0);
                    uiSprites[2].drawGroup(paintGraphics, 1, 88, 204, 0, 0, 0);
                }
                if (uiSprites[0] == null) {
                    loadResource("/s0", true);
                    uiSprites[0] = new BitmapFont();
                    uiSprites[0].parseData(readResource(0, false), 0);
                    clearResources();
                }
                if (uiSprites[0] != null) {
                    uiSprites[0].setPalette(1);
                    uiSprites[0].drawGroup(paintGraphics, 0, 88, 82, 0, 0, 0);
                    uiSprites[0].setPalette(0);
                }
            }
            paintGraphics.setColor(7798784);
            paintGraphics.drawRect(9, 163, 157, 7);
            paintGraphics.setColor(3342336);
            for (int i = 0; i < 31; i++)
                paintGraphics.fillRect(11 + i * 5, 165, 4, 4);
            // The full redraw leaves every square empty, so the loop below refills them from
            // square 0.
            lastProgress = 0;
        }
        if ((redrawFlags & 0x2) != 0) {
            if (uiSprites != null && uiSprites[0] != null) {
                clipMain(0, 82, 176, 20 * loadingProgress / 190);
                uiSprites[0].drawGroup(paintGraphics, 0, 88, 82, 0, 0, 0);
                clipMain(0, 0, 176, 204);
            }
            paintGraphics.setColor(13369344);
            for (int i = lastProgress; i < filled; i++)
                paintGraphics.fillRect(11 + i * 5, 165, 4, 4);
            lastProgress = filled;
        }
        redrawFlags = 0;
    }

    /**
     * Draws the backdrop once, then the prompt each frame. While any key is down, unless bit
     * 0x100000 or 0x200000 was just pressed, it opens the main menu and locks input for 10 frames.
     */
    private static void drawStartPrompt() {
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 204);
            // uiSprites[0] is loaded again if loadLevelData dropped it for a level other than 11.
            if (uiSprites[0] == null) {
                loadResource("/s0", true);
                uiSprites[0] = new BitmapFont();
                uiSprites[0].parseData(readResource(0, false), 0);
                clearResources();
            }
            if (uiSprites[0] != null)
                uiSprites[0].drawGroup(paintGraphics, 0, 88, 82, 0, 0, 0);
            if (uiSprites[2] != null) {
                uiSprites[2].drawGroup(paintGraphics, 0, 88, 0, 0, 0, 0);
                uiSprites[2].drawGroup(paintGraphics, 1, 88, 204, 0, 0, 0);
            }
        }
        font.setPalette((frame / 5 % 2 == 0) ? 4 : 5);
        font.drawText(paintGraphics, getString(1, 163), 88, 172, 33);
        if (prevKeys != 0 && (newKeys & 0x100000) == 0 && (newKeys & 0x200000) == 0) {
            screenState = 6;
            openMenu(0, 1);
            frame = 0;
            redrawFlags = -1;
            setInputLock(10);
        }
    }

    /**
     * Bottom labels from table 0, the left one anchored at x 2 and the right one at x 174. 41
     * means no label, as in menuTable.
     */
    private static void drawSideLabels(Graphics g, int left, int right) {
        if (left != 41) {
            smallFont.setPalette(3);
            smallFont.drawText(g, getString(0, left), 2, 203, 36);
        }
        if (right != 41) {
            smallFont.setPalette(3);
            smallFont.drawText(g, getString(0, right), 174, 203, 40);
        }
    }

    /**
     * Saves screen, menu and cursor, then resets cursor and frame so the next screen starts fresh.
     * The stack holds 8 entries.
     */
    static final void pushState() {
        stackTop++;
        stateStack[stackTop] = screenState;
        menuStack[stackTop] = menuId;
        cursorStack[stackTop] = cursorIndex;
        cursorIndex = 1;
        frame = 0;
    }

    /**
     * Restores the saved screen and reopens its menu. openMenu recounts the items and moves the
     * cursor off any item greyed out since.
     */
    static final void popState() {
        screenState = stateStack[stackTop];
        openMenu(menuStack[stackTop], cursorStack[stackTop]);
        stackTop--;
        frame = 0;
    }

    private static void pushMenu(int menu) {
        pushState();
        openMenu(menu, 1);
    }

    /**
     * Opens menuTable row menu with the cursor on item cursor, counted from 1 up to length-3.
     * Hidden items are not counted; disabled items count as items but not as selectable. With at
     * least one selectable item, the cursor moves forward, wrapping, to the first one.
     */
    private static void openMenu(int menu, int cursor) {
        menuId = menu;
        cursorIndex = cursor;
        menuItems = menuTable[menu];
        itemCount = 0;
        selectableCount = 0;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                itemCount++;
                if ((menuItems[i] & 0x10000) == 0) {
                    selectableCount++;
                }
            }
        }
        if (selectableCount > 0) {
            // Example: menu 1 with item 1 greyed by updateUnlockFlags opens with cursor 1, which
            // moves on to item 2.
            while ((menuItems[cursorIndex] & 0x30000) != 0) {
                cursorIndex++;
                if (cursorIndex > menuItems.length - 3) {
                    cursorIndex = 1;
                }
            }
        }
    }

    // Some entries show one of two strings depending on the current setting.
    static final String getLabel(int id) {
        if (id == 12) {
            return getString(0, musicOn ? id : id + 1);
        }
        if (id == 14) {
            return getString(0, id + 1);
        }
        if (id == 16) {
            return getString(0, hintsOn ? id : id + 1);
        }
        return getString(0, id);
    }

    /**
     * Draws 16 lines on the same row, each narrower and brighter than the last, so the line fades
     * from bright at the centre to dark at the edges. Example: step 15 has shade 255 and half
     * width 6, covering x 82 to 93.
     */
    private static void drawDivider(Graphics g, int yOffset) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int halfWidth = 88 - (i * 88 >> 4);
            g.drawLine(88 - halfWidth, yOffset, 88 + halfWidth - 1, yOffset);
        }
    }

    /**
     * Rows are 19 px apart and centred on yCenter. A title adds 11 px and sits 22 px above the
     * first row. Example: menu 0 has 7 items and no title, so at yCenter 122 the rows sit at 59,
     * 78 and so on down to 173.
     */
    private static void drawMenuList(Graphics g, int yCenter) {
        clipTo(g, 0, 0, 176, 204);
        int startY = yCenter - itemCount * 19 / 2;
        if ((menuItems[0] & 0xFFFF) != 41) {
            startY += 11;
            font.setPalette(6);
            font.drawText(g, getLabel(menuItems[0] & 0xFFFF), 88, startY - 22, 17);
            drawDivider(g, startY - 4);
        }
        startY -= 16;
        font.setPalette(8);
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if (((item = menuItems[i]) & 0x20000) == 0) {
                if ((item & 0x10000) != 0)
                    font.setPalette(7);
                font.drawText(g, getLabel(item & 0xFFFF), 88, startY + row * 19, 17);
                if ((item & 0x10000) != 0)
                    font.setPalette(8);
                row++;
            }
        }
    }

    /**
     * Redraws the label under the cursor in blinking palette 9 or 10, on top of the list. Hidden
     * items before the cursor are subtracted to find its row.
     */
    private static void drawCursor(Graphics g, int yCenter) {
        if (selectableCount <= 0)
            return;
        int startY = yCenter - itemCount * 19 / 2 - 16;
        if ((menuItems[0] & 0xFFFF) != 41)
            startY += 11;
        int row = cursorIndex;
        for (int i = 1; i < cursorIndex; i++) {
            if ((menuItems[i] & 0x20000) != 0)
                row--;
        }
        font.setPalette((blinkCounter % 8 < 4) ? 9 : 10);
        font.drawText(g, getLabel(menuItems[cursorIndex] & 0xFFFF), 88, startY + row * 19, 17);
        blinkCounter++;
        clipTo(g, 0, 0, 176, 204);
    }

    private static void handleMenuInput() {
        if (selectableCount > 0) {
            // Up is KEY_NUM2 or code -1, and down is KEY_NUM8 or code -6. The cursor wraps and
            // skips greyed and hidden items. playMusic(-2) has no effect because the index is
            // negative.
            if ((newKeys & 0x404) != 0) {
                playMusic(-2);
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0)
                        cursorIndex = menuItems.length - 3;
                } while ((menuItems[cursorIndex] & 0x30000) != 0);
                blinkCounter = 0;
            } else if ((newKeys & 0x900) != 0) {
                playMusic(-2);
                do {
                    cursorIndex++;
                    if (cursorIndex > menuItems.length - 3)
                        cursorIndex = 1;
                } while ((menuItems[cursorIndex] & 0x30000) != 0);
                blinkCounter = 0;
            }
        }
        // Code -21 (bit 0x8000) runs the row's second-to-last entry and code -22 (bit 0x10000) its
        // last entry. KEY_NUM5 or code -20 runs the highlighted item. 41 means no action.
        if ((newKeys & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 41) {
                playMusic(4);
                handleAction(menuItems[menuItems.length - 2]);
            }
        } else if ((newKeys & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] != 41) {
                playMusic(4);
                handleAction(menuItems[menuItems.length - 1]);
            }
        } else if ((newKeys & 0x4020) != 0 && selectableCount > 0) {
            playMusic(4);
            handleAction(menuItems[cursorIndex]);
        }
        // On menus 0 and 5, the comboKeys sequence must be entered with less than 2 s between
        // keys; a wrong key or a longer pause restarts it. Completing it reopens the current menu
        // with the cursor on item 1.
        if (menuId == 0 || menuId == 5) {
            long now;
            if ((now = System.currentTimeMillis()) - lastComboTime > 2000L) {
                lastComboTime = now;
                comboIndex = 0;
            }
            if (newKeys != 0) {
                if ((newKeys & comboKeys[comboIndex]) != 0) {
                    lastComboTime = now;
                    comboIndex++;
                    if (comboIndex == comboKeys.length) {
                        comboIndex = 0;
                        openMenu(menuId, 1);
                        frame = 0;
                        return;
                    }
                } else {
                    lastComboTime = now;
                    comboIndex = 0;
                }
            }
        }
    }

    /**
     * Runs a menu action code. Greyed actions (bit 0x10000) are ignored.
     */
    private static void handleAction(int action) {
        if ((action & 0x10000) != 0)
            return;
        switch (action & 0xFFFF) {
            case 0:
            case 36:
                pushMenu(0);
                return;
            case 1:
                // Greying is refreshed before menus 1 and 2 open, because openMenu reads it.
                updateUnlockFlags();
                pushMenu(1);
                return;
            case 2:
                updateUnlockFlags();
                pushMenu(2);
                return;
            case 3:
                pushMenu(3);
                return;
            case 4:
                pushState();
                screenState = 7;
                return;
            case 5:
                pushMenu(4);
                return;
            case 6:
                pushState();
                initCreditRoll();
                return;
            case 7:
                pushMenu(6);
                // Menu 6 opens on its second item, action 27, which goes back; its first item,
                // action 26, quits.
                cursorIndex = 2;
                return;
            case 8:
                // Actions 8 and 9 start normal play, through the group select or straight into the
                // selected level.
                pushState();
                timedMode = false;
                screenState = 11;
                return;
            case 9:
                pushState();
                timedMode = false;
                screenState = 15;
                return;
            // Action 10 starts a new timed run from stage 1, and action 11 continues the saved
            // one.
            case 10:
                pushState();
                timedMode = true;
                setupTimedRun(1);
                screenState = 14;
                return;
            case 11:
                pushState();
                timedMode = true;
                screenState = 14;
                return;
            case 12:
                // frame = 0 makes the menu redraw, so getLabel shows the other music string.
                musicOn = !musicOn;
                if (musicOn)
                    playMusic(4);
                persistRecord(true);
                frame = 0;
                return;
            case 14:
                return;
            case 16:
                // Turning hints off also removes any alert on screen.
                hintsOn = !hintsOn;
                persistRecord(true);
                frame = 0;
                if (!hintsOn) {
                    clearAlert();
                    return;
                }
                break;
            case 18:
                pushState();
                openHelp(0, -1);
                return;
            case 19:
                pushState();
                openHelp(1, -1);
                return;
            case 20:
                // About pages 0 to 2.
                pushState();
                screenState = 9;
                menuMin = 0;
                menuMax = 2;
                menuIndex = 0;
                return;
            // Resume from the pause menu: pops back to play with the HUD and view fully repainted.
            case 22:
                redrawFlags = -1;
                dirtyFlags = -1;
                popState();
                return;
            // Restart: pops back to play, then redoes every stage of setup with all flag bits. 255
            // resets the map state and lists, reloads the actors and enters play.
            case 23:
                setInputLock(10);
                popState();
                if (timedMode) {
                    setupTimedRun(255);
                    return;
                }
                setupLevel(255);
                return;
            // Quit: drops the level and refreshes the greying, then pops back. With duration 0 the
            // closing message string 75 stays up for a single frame.
            case 24:
                resetWorld();
                updateUnlockFlags();
                // Leaving from screen 17 pops back to menu 0; leaving from play pops one level.
                if (screenState == 17) {
                    while (menuId != 0)
                        popState();
                }
                if (screenState == 16)
                    popState();
                if (screenState == 12 && selectedLevel == 9)
                    popState();
                setInputLock(10);
                showMessage(getString(1, 75), 0L, screenState);
                return;
            case 26:
                // Screen 0 ends run's loop, which saves the record and destroys the app.
                screenState = 0;
                return;
            case 27:
            case 31:
                popState();
                return;
            case 29:
                // Actions 29 and 30 come from menu 7 at start-up. Both save the choice and go to
                // the start prompt.
                musicOn = true;
                playMusic(0);
                persistRecord(true);
                screenState = 5;
                redrawFlags = -1;
                setInputLock(10);
                return;
            case 30:
                musicOn = false;
                persistRecord(true);
                screenState = 5;
                redrawFlags = -1;
                setInputLock(10);
                return;
            case 32:
                // Action 32 runs the highlighted item; with nothing selectable it does nothing.
                if (selectableCount > 0) {
                    handleAction(menuItems[cursorIndex]);
                    return;
                }
                break;
            case 39:
                // Actions 39 and 40 pop back to the main menu; 39 also shows a message for 5 s.
                while (menuId != 0)
                    popState();
                showMessage("DOWNLOADING!", 5000L, screenState);
                redrawFlags = -1;
                setInputLock(10);
                return;
            case 40:
                while (menuId != 0)
                    popState();
                redrawFlags = -1;
                setInputLock(10);
                break;
            default:
                break;
        }
    }

    /**
     * Greys out item 1 of menus 1 and 2 by setting 0x10000 in menuTable. Menu 2's item is greyed
     * while currentStage is at most 1, and menu 1's while only one level is unlocked.
     */
    private static void updateUnlockFlags() {
        if (currentStage <= 1) {
            menuTable[2][1] |= 0x10000;
        } else {
            menuTable[2][1] &= ~0x10000;
        }
        if (unlockedLevels <= 1) {
            menuTable[1][1] |= 0x10000;
            return;
        }
        menuTable[1][1] &= ~0x10000;
    }

    /**
     * Draws the menu backdrop. It shows the whole map of level 11, loading all five steps at once
     * if another level is loaded, adds black bands at the top and bottom, and draws the logo from
     * uiSprites[0].
     */
    private static void drawSlide(Graphics g) {
        clipTo(g, 0, 0, 176, 204);
        if (loadedLevel != 11) {
            resetWorld();
            loadLevelData(11, 0);
            loadLevelData(11, 1);
            loadLevelData(11, 2);
            loadLevelData(11, 3);
            loadLevelData(11, 4);
        }
        if (loadedLevel == 11) {
            for (int row = 0; row < mapHeight; row++) {
                int idx = row * mapWidth;
                int yPos = row * 16;
                for (int col = 0; col < mapWidth; col++) {
                    drawCell(g, idx, col * 16, yPos);
                    idx++;
                }
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 48);
        g.fillRect(0, 194, 176, 10);
        if (uiSprites != null) {
            if (uiSprites[0] == null) {
                loadResource("/s0", true);
                uiSprites[0] = new BitmapFont();
                uiSprites[0].parseData(readResource(0, false), 0);
                clearResources();
            }
            if (uiSprites[0] != null)
                uiSprites[0].drawGroup(g, 0, 88, 4, 0, 0, 0);
        }
    }

    /**
     * The list and side labels are drawn into offscreenImage only on the first frame. Later frames
     * copy that image and draw the cursor. Actions that reset frame to 0 get a fresh redraw.
     */
    private static void updateMenu() {
        frame++;
        if (frame == 1) {
            System.gc();
            drawSlide(offscreenGraphics);
            drawMenuList(offscreenGraphics, 122);
            clipOffscreen(0, 0, 176, 204);
            drawSideLabels(offscreenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }
        clipMain(0, 0, 176, 204);
        paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        drawCursor(paintGraphics, 122);
        handleMenuInput();
    }

    /**
     * Key bit 0x8000 goes back and frees the scroll image. The first frame builds a 300-px image
     * with one row per level (label, grade string, best score) plus the total. The image then
     * scrolls up 4 px a frame inside y 23 to 180 and restarts from 204 once it has passed.
     */
    private static void drawScoreTable() {
        if ((newKeys & 0x8000) != 0) {
            playMusic(4);
            popState();
            redrawFlags = -1;
            scrollImage = null;
            scrollGraphics = null;
            return;
        }
        if (frame == 0) {
            stopMusic();
            scrollImage = Image.createImage(192, 30 + slotCount * 22 + 50);
            scrollGraphics = scrollImage.getGraphics();
            scrollY = 204;
            paintGraphics.setClip(0, 0, 176, 204);
            paintGraphics.setColor(-16777216);
            paintGraphics.fillRect(0, 0, 176, 204);
            drawDivider(paintGraphics, 22);
            font.setPalette(1);
            font.drawText(paintGraphics, getString(0, 4), 88, 3, 17);
            drawDivider(paintGraphics, 182);
            drawSideLabels(paintGraphics, 31, 41);
        }
        frame++;
        scrollY -= 4;
        if (frame == 1) {
            scrollGraphics.setClip(0, 0, 176, 204);
            scrollGraphics.setClip(0, 0, 192, 30 + slotCount * 22 + 50);
            scrollGraphics.setColor(-16777216);
            scrollGraphics.fillRect(0, 0, 176, 30 + slotCount * 22 + 50);
            font.setPalette(0);
            for (int s = 0; s < slotCount; s++) {
                // Level s is labelled s / 3 + 1, a dot, then s % 3 + 1, so index 4 prints 2.2 and
                // index 9 prints 4.1.
                font.drawText(scrollGraphics, (new StringBuffer()).append("").append(s / 3 + 1).append(".").append(s % 3 + 1).toString(), 16, 30 + s * 22, 20);
                int grade;
                if (bestScores[s] < bronzeThresholds[s]) {
                    grade = 108;
                } else if (bestScores[s] < silverThresholds[s]) {
                    grade = 109;
                } else {
                    grade = 110;
                }
                font.drawText(scrollGraphics, getString(1, grade), 88, 30 + s * 22, 17);
                font.drawText(scrollGraphics, (new StringBuffer()).append("").append(bestScores[s]).toString(), 160, 30 + s * 22, 24);
            }
            font.drawText(scrollGraphics, (new StringBuffer()).append(getString(1, 55)).append(bestTotal).toString(), 88, 30 + slotCount * 22, 17);
        }
        paintGraphics.setClip(0, 23, 176, 158);
        paintGraphics.setColor(-16777216);
        paintGraphics.fillRect(0, 23, 176, 158);
        paintGraphics.drawImage(scrollImage, 0, scrollY, 20);
        // Wraps once the total line has moved above the top edge of the screen.
        if (scrollY + 30 + slotCount * 22 < 0)
            scrollY = 204;
    }

    /**
     * Either way, scriptCode ends up as /l0b entry 23, the same entry loadLevelData picks for
     * level 11. The camera is fixed at y -3584, 14 px down. Page set 0 is pages 0 to 6 and set 1
     * is pages 7 to 15; a startPage other than -1 shows that page alone.
     */
    private static void openHelp(int page, int startPage) {
        if (loadedLevel != 11) {
            resetWorld();
            loadResource("/l0b", true);
            scriptCode = readResource(23, false);
            clearResources();
        }
        targetX = 0;
        targetY = -3584;
        camera.posX = targetX;
        camera.posY = targetY;
        if (page == 0) {
            menuMin = 0;
            menuMax = 6;
        } else {
            menuMin = 7;
            menuMax = 15;
        }
        if (startPage != -1) {
            menuMin = startPage;
            menuMax = startPage;
            playMusic(-2);
        }
        menuIndex = menuMin;
        screenState = 8;
        frame = 0;
        startScript(menuIndex);
    }

    /**
     * A single page (menuMin == menuMax) waits for code -22. It then returns to the main menu
     * after page 15, or starts the next level after any other page. Otherwise code -21 goes back,
     * and left (KEY_NUM4 or -2) or right (KEY_NUM6 or -5) change the page, wrapping and restarting
     * that page's scene.
     */
    private static void updateHelp() {
        frame++;
        if (!inScript)
            startScript(menuIndex);
        if (menuMin == menuMax) {
            if ((newKeys & 0x10000) != 0) {
                playMusic(4);
                endScript();
                if (menuMin == 15) {
                    resetWorld();
                    while (menuId != 0)
                        popState();
                } else {
                    selectedLevel++;
                    screenState = 15;
                    frame = 0;
                }
                return;
            }
        } else {
            if ((newKeys & 0x8000) != 0) {
                playMusic(4);
                endScript();
                popState();
                return;
            }
            if ((newKeys & 0x1010) != 0) {
                playMusic(-2);
                endScript();
                menuIndex--;
                if (menuIndex < menuMin)
                    menuIndex = menuMax;
                startScript(menuIndex);
                frame = 1;
            } else if ((newKeys & 0x2040) != 0) {
                playMusic(-2);
                endScript();
                menuIndex++;
                if (menuIndex > menuMax)
                    menuIndex = menuMin;
                startScript(menuIndex);
                frame = 1;
            }
        }
        if (inScript) {
            // Phase 0 skips the bar animation, so the scene runs from its first frame.
            scriptPhase = 0;
            runScript();
        }
        if (frame == 1) {
            pageReadable = true;
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            // Only map rows 4 to mapHeight - 2 are drawn as the page background.
            if (loadedLevel == 11) {
                for (int row = 4; row < mapHeight - 1; row++) {
                    int idx = row * mapWidth;
                    int yPos = row * 16;
                    for (int col = 0; col < mapWidth; col++) {
                        drawCell(offscreenGraphics, idx, col * 16, yPos);
                        idx++;
                    }
                }
            }
            if (uiSprites[2] != null)
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
            drawDivider(offscreenGraphics, 64);
            drawDivider(offscreenGraphics, 192);
            // Pages 0 to 6 always show string 81 + page. Non-English text sits 5 px higher.
            if (menuIndex >= 0 && menuIndex < 7) {
                font.setPalette(0);
                if (isEnglish) {
                    font.drawMultiLineText(offscreenGraphics, getString(1, 81 + menuIndex), 88, 40, 3);
                } else {
                    font.drawMultiLineText(offscreenGraphics, getString(1, 81 + menuIndex), 88, 35, 3);
                }
            } else if (menuIndex >= 7 && menuIndex <= 15) {
                // Pages 7 to 15 need Actor.skillMask bit 1 << (page - 7). Example: page 10 needs
                // 8, which completeLevel grants for level 2.
                int flag = 0;
                switch (menuIndex) {
                    case 7:
                        flag = 1;
                        break;
                    case 8:
                        flag = 2;
                        break;
                    case 9:
                        flag = 4;
                        break;
                    case 10:
                        flag = 8;
                        break;
                    case 11:
                        flag = 16;
                        break;
                    case 12:
                        flag = 32;
                        break;
                    case 13:
                        flag = 64;
                        break;
                    case 14:
                        flag = 128;
                        break;
                    case 15:
                        flag = 256;
                        break;
                    default:
                        break;
                }
                if ((Actor.skillMask & flag) == 0) {
                    pageReadable = false;
                } else {
                    font.setPalette(0);
                    if (isEnglish) {
                        font.drawMultiLineText(offscreenGraphics, getString(1, 97 + menuIndex - 7), 88, 40, 3);
                    } else {
                        font.drawMultiLineText(offscreenGraphics, getString(1, 97 + menuIndex - 7), 88, 35, 3);
                    }
                }
            }
            if (!pageReadable) {
                font.setPalette(2);
                font.drawMultiLineText(offscreenGraphics, getString(1, 106), 88, 40, 3);
            }
        }
        paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        // The scene is drawn only on readable pages, clipped to the band from y 65 to 191 between
        // the dividers.
        if (inScript && pageReadable) {
            clipMain(0, 65, 176, 127);
            drawScriptActors();
            if (menuIndex == 12 && scriptOps > 30) {
                // Page 12 puts the hero at pixel (98, 163), so drawSparks centres its sparks
                // there.
                hero.posX = 25088;
                hero.posY = 41728;
                drawSparks();
            }
            clipMain(0, 0, 176, 204);
        }
        // A single page shows string 107 and a right label in place of the page counter.
        if (menuMin == menuMax) {
            font.setPalette(2);
            font.drawText(paintGraphics, getString(1, 107), 88, 70, 17);
            drawSideLabels(paintGraphics, 41, 34);
            return;
        }
        drawPageIndicator(paintGraphics);
    }

    /**
     * About pages are strings 78 + page, browsed like help pages but without a scene.
     */
    private static void updateAboutPages() {
        frame++;
        if ((newKeys & 0x8000) != 0) {
            playMusic(4);
            popState();
            redrawFlags = -1;
            return;
        }
        if ((newKeys & 0x1010) != 0) {
            playMusic(-2);
            menuIndex--;
            if (menuIndex < menuMin)
                menuIndex = menuMax;
            frame = 1;
        } else if ((newKeys & 0x2040) != 0) {
            playMusic(-2);
            menuIndex++;
            if (menuIndex > menuMax)
                menuIndex = menuMin;
            frame = 1;
        }
        if (frame == 1) {
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            if (uiSprites[2] != null)
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
            font.drawMultiLineText(offscreenGraphics, getString(1, 78 + menuIndex), 88, 15, 17);
            font.resetLineHeight();
            drawPageIndicator(offscreenGraphics);
        }
        paintGraphics.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * Draws arrows from levelSprites[9], blanks the middle, and writes "n / m" for the page within
     * menuMin..menuMax.
     */
    private static void drawPageIndicator(Graphics g) {
        BitmapFont.useCustomRenderer = true;
        levelSprites[9].drawGroup(g, 4, 68, 198, 0, 0, 0);
        levelSprites[9].drawGroup(g, 0, 108, 198, 0, 0, 0);
        g.setColor(-16777216);
        g.fillRect(68, 194, 41, 10);
        smallFont.setPalette(0);
        smallFont.drawText(g, (new StringBuffer()).append("").append(menuIndex - menuMin + 1).append(" / ").append(menuMax - menuMin + 1).toString(), 88, 203, 33);
        BitmapFont.useCustomRenderer = false;
        drawSideLabels(g, 31, 41);
    }

    static final void initCreditRoll() {
        creditLineY = new int[52];
        int offset = 0;
        for (int idx = 0; idx < 52; idx++) {
            creditLineY[idx] = -1;
            String txt;
            if ((txt = getString(1, 111 + idx)).length() == 0) {
                offset += 18;
            } else if (txt.charAt(0) == '*') {
                offset += 48;
            } else if (txt.charAt(0) == '-') {
                offset += 4;
            } else {
                creditLineY[idx] = offset;
                offset += 18;
            }
        }
        scrollLimit = offset + 100 & ~0xF;
        scrollPos = 0;
        scrollRow = -1;
        scrollRowCount = 0;
        scrollSpeed = 512;
        frame = 0;
        redrawFlags = -1;
        screenState = 10;
        // offscreenImage becomes a ring of 23 strips of 8 px each, blanked here.
        clipOffscreen(0, 0, 192, 208);
        offscreenGraphics.setColor(-16777216);
        offscreenGraphics.fillRect(0, 0, 192, 208);
    }

    /**
     * Each frame the speed eases a quarter of the way toward 2 px a frame, or toward 8 px while a
     * key is held. Example: from 512 with a key held, the next speed is (1536 + 2048) / 4 = 896,
     * which moves 3 px.
     */
    private static void updateCreditRoll() {
        frame++;
        if ((newKeys & 0x8000) != 0) {
            creditLineY = null;
            playMusic(4);
            popState();
            return;
        }
        if (redrawFlags != 0) {
            clipMain(0, 0, 176, 204);
            paintGraphics.setColor(-16777216);
            paintGraphics.fillRect(0, 0, 176, 204);
        }
        // The whole roll is drawn 9 px higher; the matching translate below undoes it.
        paintGraphics.translate(0, -9);
        if (redrawFlags != 0) {
            redrawFlags = 0;
            drawDivider(paintGraphics, 13);
            drawDivider(paintGraphics, 190);
        }
        int target = (prevKeys == 0) ? 512 : 2048;
        scrollSpeed = (3 * scrollSpeed + target) / 4;
        int visibleRows = 0;
        scrollPos += scrollSpeed >> 8;
        if (scrollPos >= scrollLimit) {
            scrollRow = -1;
            scrollPos = 0;
        }
        int row = scrollPos / 8;
        int frac = scrollPos % 8;
        // Each time scrollPos enters a new 8-px row, one strip of the ring is blanked and the
        // lines that overlap that row are drawn into it.
        if (row != scrollRow) {
            scrollRow = row;
            scrollRowCount++;
            if (scrollRowCount == 23)
                scrollRowCount = 0;
            int yPos;
            if ((yPos = (scrollRowCount - 1) * 8) < 0)
                yPos += 184;
            clipOffscreen(0, yPos, 176, 8);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, yPos, 176, 8);
            int startLine = row * 8;
            for (int idx = 0; idx < 52; idx++) {
                int lineY;
                // Lines are in y order, so the loop stops at the first line that starts below the
                // strip.
                if ((lineY = creditLineY[idx]) >= 0 && lineY + 18 >= startLine) {
                    if (lineY > startLine + 8)
                        break;
                    String s = font.unescapeUnicode(getString(1, 111 + idx));
                    // Credit entry 2 gets the version appended.
                    if (idx == 2)
                        s = (new StringBuffer()).append(s).append(version).toString();
                    font.setPalette(0);
                    font.drawText(offscreenGraphics, s, 88, yPos + lineY - startLine, 17);
                    visibleRows++;
                }
            }
        }
        if (visibleRows == 0) {
            font.setPalette(0);
            font.drawText(paintGraphics, "Prince of Persia", 88, 102, 17);
        }
        // The ring is copied in two parts, from the current slot to the end of the ring and then
        // from its start, so the strips appear in scroll order inside y 14 to 190.
        int usedRows = scrollRowCount * 8;
        int firstHeight;
        if ((firstHeight = 184 - usedRows - frac) > 0) {
            if (firstHeight > 176)
                firstHeight = 176;
            clipMain(0, 14, 176, firstHeight);
            paintGraphics.drawImage(offscreenImage, 0, 14 - frac - usedRows, 20);
        }
        if (firstHeight < 176) {
            clipMain(0, 14 + firstHeight, 176, 176 - firstHeight);
            paintGraphics.drawImage(offscreenImage, 0, 14 + firstHeight, 20);
        }
        clipMain(0, 0, 176, 204);
        paintGraphics.translate(0, 9);
        clipMain(0, 0, 176, 204);
        drawSideLabels(paintGraphics, 31, 41);
    }

    /**
     * Levels come in groups of three, and levelGroupMax = (unlockedLevels - 1) / 3, so 5 unlocked
     * levels allow groups 0 and 1. With fewer than two levels unlocked, it passes straight to the
     * level list.
     */
    private static void updateGroupSelect() {
        if (frame == 0) {
            levelGroupMax = (unlockedLevels - 1) / 3;
            levelGroup = selectedLevel / 3;
        }
        if (unlockedLevels < 2) {
            screenState = 12;
            updateLevelList();
            return;
        }
        // Code -22, code -20 or KEY_NUM5 picks the group.
        if ((newKeys & 0x14020) != 0) {
            playMusic(4);
            pushState();
            screenState = 12;
            return;
        }
        if ((newKeys & 0x8000) != 0) {
            playMusic(4);
            popState();
            return;
        }
        if ((newKeys & 0x404) != 0) {
            playMusic(-2);
            levelGroup--;
            if (levelGroup < 0)
                levelGroup = levelGroupMax;
        }
        if ((newKeys & 0x900) != 0) {
            playMusic(-2);
            levelGroup++;
            if (levelGroup > levelGroupMax)
                levelGroup = 0;
        }
        frame++;
        if (frame == 1) {
            drawSlide(offscreenGraphics);
            font.setPalette(6);
            font.drawText(offscreenGraphics, getString(1, 0), 88, 51, 17);
            drawDivider(offscreenGraphics, 68);
            // All four group names are drawn; groups beyond levelGroupMax use the greyed palette
            // 7.
            for (int idx = 0; idx < 4; idx++) {
                drawGroupName(offscreenGraphics, 78 + 30 * idx, idx, (idx > levelGroupMax) ? 7 : 8);
            }
        }
        paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        drawGroupName(paintGraphics, 78 + 30 * levelGroup, levelGroup, (blinkCounter % 8 < 4) ? 9 : 10);
        blinkCounter++;
        drawSideLabels(paintGraphics, 31, 32);
    }

    /**
     * English names take two lines, strings 1 + group and 5 + group. Other languages join them
     * with " - " on one line.
     */
    private static void drawGroupName(Graphics g, int yPos, int group, int palette) {
        font.setPalette(palette);
        if (isEnglish) {
            font.drawText(g, getString(1, 1 + group), 88, yPos, 17);
            font.drawText(g, getString(1, 5 + group), 88, yPos + 12, 17);
            return;
        }
        font.drawText(g, (new StringBuffer()).append(getString(1, 1 + group)).append(" - ").append(getString(1, 5 + group)).toString(), 88, yPos, 17);
    }

    /**
     * Shows up to three levels of the current group, greying those beyond the unlocked ones.
     * Example: group 1 with 5 levels unlocked gives first 3 and last 4. Group 3, or fewer than two
     * unlocked levels, skips the list and loads the selected level.
     */
    private static void updateLevelList() {
        timedMode = false;
        int first = levelGroup * 3;
        int last;
        if ((last = (levelGroup + 1) * 3 - 1) > unlockedLevels - 1)
            last = unlockedLevels - 1;
        if (frame == 0) {
            if (selectedLevel < first)
                selectedLevel = first;
            if (selectedLevel > last)
                selectedLevel = last;
        }
        if (levelGroup != 3 && unlockedLevels >= 2) {
            if ((newKeys & 0x14020) != 0) {
                playMusic(4);
                pushState();
                // savedLevel = -1 drops any checkpoint, so resetWorld on the load screen resets
                // the map state.
                savedLevel = -1;
                screenState = 15;
                return;
            }
            if ((newKeys & 0x8000) != 0) {
                playMusic(4);
                popState();
                return;
            }
            if ((newKeys & 0x404) != 0) {
                playMusic(-2);
                selectedLevel--;
                if (selectedLevel < first)
                    selectedLevel = last;
            }
            if ((newKeys & 0x900) != 0) {
                playMusic(-2);
                selectedLevel++;
                if (selectedLevel > last)
                    selectedLevel = first;
            }
            frame++;
            if (frame == 1) {
                drawSlide(offscreenGraphics);
                drawGroupName(offscreenGraphics, 64, levelGroup, 6);
                font.setPalette(6);
                font.drawText(offscreenGraphics, getString(1, 9), 88, 111, 17);
                drawDivider(offscreenGraphics, 128);
                for (int i = 0; i < 3; i++) {
                    font.setPalette((i + first > last) ? 7 : 8);
                    font.drawText(offscreenGraphics, getString(1, 10 + i + first), 88, 134 + 16 * i, 17);
                }
            }
            paintGraphics.drawImage(offscreenImage, 0, 0, 20);
            int row = selectedLevel - first;
            font.setPalette((blinkCounter % 8 < 4) ? 9 : 10);
            font.drawText(paintGraphics, getString(1, 10 + selectedLevel), 88, 134 + 16 * row, 17);
            blinkCounter++;
            drawSideLabels(paintGraphics, 31, 32);
            return;
        }
        savedLevel = -1;
        screenState = 15;
        updateLevelLoad();
    }

    /**
     * Loads the timed run's map, level 10, one step per frame from frame 2 to 6, so the loading
     * text stays on screen. The input locks set along the way clear keys pressed during loading.
     * From frame 7 on, any held key starts the run.
     */
    private static void updateTimedLoad() {
        frame++;
        if (frame == 1) {
            resetWorld();
            System.gc();
        }
        if (frame == 1 || redrawFlags != 0) {
            clipMain(0, 0, 176, 204);
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 204);
            font.setPalette(0);
            font.drawText(paintGraphics, getString(1, 68), 88, 199, 33);
            font.setPalette(8);
            font.drawText(paintGraphics, getString(1, 44), 88, 92, 17);
        }
        if (frame == 2) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(10, 0);
            setInputLock(10);
        }
        if (frame == 3) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(10, 1);
        }
        if (frame == 4) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(10, 2);
            setInputLock(10);
        }
        if (frame == 5) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(10, 3);
            setInputLock(10);
        }
        if (frame == 6) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(10, 4);
            persistRecord(true);
            setInputLock(10);
        }
        if (frame > 6) {
            paintGraphics.setColor(-16777216);
            paintGraphics.fillRect(0, 174, 176, 30);
            if (frame % 8 > 4) {
                font.setPalette(0);
                font.drawText(paintGraphics, getString(1, 163), 88, 199, 33);
            }
            if (prevKeys != 0)
                setupTimedRun(2);
        }
    }

    /**
     * Flag bit 1 starts a fresh run: stage 1, health and energy 100, and 600 on the clock (1:00).
     * Bit 2 enters play at the stage intro with music 3. 255 does both.
     */
    private static void setupTimedRun(int flags) {
        if ((flags & 0x1) != 0) {
            currentStage = 1;
            savedHealth = 100;
            savedEnergy = 100;
            savedTime = 600;
            savedScore = 0;
        }
        if ((flags & 0x2) != 0) {
            setInputLock(10);
            viewDirty = true;
            needsClear = true;
            screenState = 16;
            subState = 0;
            subTimer = 0;
            playMusic(3);
        }
    }

    /**
     * The same five load steps for selectedLevel; frame 6 also loads the actors. The level name,
     * strings 10 + level, is drawn under its group name.
     */
    private static void updateLevelLoad() {
        frame++;
        if (frame == 1) {
            resetWorld();
            System.gc();
        }
        if (frame == 1 || redrawFlags != 0) {
            clipMain(0, 0, 176, 204);
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 204);
            font.setPalette(0);
            font.drawText(paintGraphics, getString(1, 68), 88, 199, 33);
            levelGroup = selectedLevel / 3;
            drawGroupName(paintGraphics, 52, levelGroup, 8);
            font.setPalette(8);
            font.drawText(paintGraphics, getString(1, 10 + selectedLevel), 88, 122, 17);
        }
        if (frame == 2) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(0 + selectedLevel, 0);
            setInputLock(10);
        }
        if (frame == 3) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(0 + selectedLevel, 1);
            setInputLock(10);
        }
        if (frame == 4) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(0 + selectedLevel, 2);
            setInputLock(10);
        }
        if (frame == 5) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(0 + selectedLevel, 3);
            setInputLock(10);
        }
        if (frame == 6) {
            lastFrameTime = System.currentTimeMillis();
            loadLevelData(0 + selectedLevel, 4);
            setupLevel(2);
            persistRecord(true);
            setInputLock(10);
        }
        if (frame > 6) {
            paintGraphics.setColor(-16777216);
            paintGraphics.fillRect(0, 174, 176, 30);
            if (frame % 8 > 4) {
                font.setPalette(0);
                font.drawText(paintGraphics, getString(1, 163), 88, 199, 33);
            }
            if (prevKeys != 0)
                setupLevel(4);
        }
    }

    /**
     * Flag bit 1 clears the checkpoint and the actor lists. Bit 2 loads the actors and zeroes the
     * score counters. Bit 4 enters play with that level's music: 1 for levels 0 and 1, 2 for
     * levels 4 and 7, 3 for the rest.
     */
    private static void setupLevel(int flags) {
        if ((flags & 0x1) != 0) {
            resetMapState();
            clearActorLists();
        }
        if ((flags & 0x2) != 0) {
            loadActors();
            penalty = 0;
            bonusA = 0;
            bonusB = 0;
            elapsedTicks = 0;
        }
        if ((flags & 0x4) != 0) {
            setInputLock(10);
            viewDirty = true;
            needsClear = true;
            screenState = 16;
            switch (selectedLevel) {
                case 0:
                case 1:
                    playMusic(1);
                    return;
                case 4:
                case 7:
                    playMusic(2);
                    return;
                default:
                    playMusic(3);
                    break;
            }
        }
    }

    private static void updateStageResults() {
        switch (subState) {
            case 0:
                updateTimedStageIntro();
                return;
            case 1:
                updateBattle();
                return;
            case 2:
                updateScoreSummary();
                return;
            case 3:
                updateBonusScreen();
                break;
            default:
                break;
        }
    }

    /**
     * On the first frame, restores the carried health, energy, time and score; health of 0 or less
     * becomes 1. It then shows the stage card for 20 frames and string 62 for 10 frames. Code -20
     * or KEY_NUM5 cuts each of them short.
     */
    private static void updateTimedStageIntro() {
        subTimer++;
        if (subTimer == 1) {
            resetMapState();
            clearActorLists();
            int stage = currentStage;
            currentStage = 0;
            loadActors();
            currentStage = stage;
            loadActors();
            if (savedHealth <= 0)
                savedHealth = 1;
            hero.energy = savedHealth;
            hero.params[5] = savedEnergy;
            timeLeft = savedTime;
            totalScore = savedScore;
            persistRecord(true);
        }
        updateCamera();
        updateViewport();
        drawHud();
        if (subTimer < 20) {
            if ((newKeys & 0x4020) != 0)
                subTimer = 20;
            font.setPalette(0);
            font.drawText(paintGraphics, getString(1, 44), 88, 77, 17);
            // The stage line reads as string 45 followed by the stage number and /15, for example
            // 3/15.
            font.drawText(paintGraphics, (new StringBuffer()).append(getString(1, 45)).append(" ").append(currentStage).append("/").append(15).toString(), 88, 97, 17);
            // Example: timeLeft 1234 gives 123 s, shown as 2:03.
            int mins = timeLeft / 10 / 60;
            int secs = timeLeft / 10 % 60;
            font.drawText(paintGraphics, (new StringBuffer()).append(getString(1, 60)).append(mins).append(":").append(secs / 10).append(secs % 10).toString(), 88, 117, 17);
            return;
        }
        if (subTimer < 30) {
            if ((newKeys & 0x4020) != 0)
                subTimer = 30;
            font.setPalette(0);
            font.drawText(paintGraphics, getString(1, 62), 88, 92, 17);
            return;
        }
        subState = 1;
        hitCount = 0;
        timeBonus = 0;
        stageScore = 0;
        battleResult = 0;
        subTimer = 0;
    }

    /**
     * Runs the battle phase. The pause key opens menu 5 as in normal play, the clock counts down,
     * and the actors step, move and draw. battleResult 1 or 2 shows string 63 or 64. Clearing
     * every enemy and boss shows a message for 10 frames, then the score phase starts.
     */
    private static void updateBattle() {
        if (!inScript && battleResult == 0 && (newKeys & 0x10000) != 0) {
            playMusic(4);
            pushState();
            screenState = 17;
            openMenu(5, 1);
            redrawFlags = -1;
            return;
        }
        timeBonus++;
        if (timeLeft > 0)
            timeLeft--;
        updateActorsTick();
        updateCamera();
        updateViewport();
        drawHud();
        updateActors();
        if (battleResult == 0) {
            if (hero.mode == 9 && hero.isAnimDone()) {
                battleResult = 1;
                playMusic(-2);
            }
            if (timeLeft == 0) {
                battleResult = 2;
                playMusic(-2);
            }
        }
        if (battleResult != 0) {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 139, 176, 65);
            paintGraphics.setColor(7829367);
            paintGraphics.drawLine(0, 140, 176, 140);
            paintGraphics.setColor(16777215);
            paintGraphics.drawLine(0, 141, 176, 141);
            font.setPalette(0);
            font.drawMultiLineText(paintGraphics, getString(1, 63 + battleResult - 1), 88, 147, 17);
            drawSideLabels(paintGraphics, 24, 23);
            // Code -21 ends the run: the run values are reset and the level is quit. Code -22
            // restarts the run from stage 1.
            if ((newKeys & 0x8000) != 0) {
                setupTimedRun(1);
                playMusic(4);
                handleAction(24);
                return;
            }
            if ((newKeys & 0x10000) != 0) {
                setupTimedRun(255);
            }
            return;
        }
        // subTimer 0 means no clear message is running; 10 starts one.
        if (subTimer == 0 && enemyCount == 0 && bossCount == 0)
            subTimer = 10;
        if (subTimer > 0) {
            font.setPalette(0);
            font.drawText(paintGraphics, (new StringBuffer()).append(getString(1, 57)).append(currentStage).append(getString(1, 58)).toString(), 88, 92, 17);
            subTimer--;
            if (subTimer == 0) {
                subState = 2;
                setInputLock(10);
            }
        }
    }

    /**
     * On the first frame, scores the stage as 1000 per stage number, 100 per timeLeft / 10 and 100
     * per hit. Example: stage 3, timeLeft 250 and 4 hits give 3000 + 2500 + 400 = 5900. It then
     * adds 400 to the clock (shown as 40), carries the values on to the next stage, and draws the
     * card.
     */
    private static void updateScoreSummary() {
        if (subTimer == 0) {
            subTimer = 1;
            timeBonus = timeLeft / 10;
            stageScore = 1000 * currentStage + 100 * timeBonus + 100 * hitCount;
            timeLeft += 400;
            totalScore += stageScore;
            if (bestTotal < totalScore) {
                bestTotal = totalScore;
                persistRecord(true);
            }
            savedHealth = hero.energy;
            savedEnergy = hero.params[5];
            savedTime = timeLeft;
            savedScore = totalScore;
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            if (uiSprites[2] != null) {
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
                uiSprites[2].drawGroup(offscreenGraphics, 1, 88, 204, 0, 0, 0);
            }
            font.setPalette(12);
            font.drawText(offscreenGraphics, (new StringBuffer()).append(getString(1, 57)).append(currentStage).append(getString(1, 58)).toString(), 88, 26, 17);
            font.setPalette(0);
            drawScoreRow(offscreenGraphics, 51, getString(1, 59), 1000 * currentStage);
            drawScoreRow(offscreenGraphics, 70, (new StringBuffer()).append(getString(1, 49)).append(hitCount).toString(), 100 * hitCount);
            drawScoreRow(offscreenGraphics, 89, (new StringBuffer()).append(getString(1, 60)).append(timeBonus).append(getString(1, 51)).toString(), 100 * timeBonus);
            drawDivider(offscreenGraphics, 108);
            drawScoreRow(offscreenGraphics, 112, getString(1, 53), stageScore);
            font.drawText(offscreenGraphics, (new StringBuffer()).append(getString(1, 61)).append(40).append(getString(1, 51)).toString(), 88, 133, 17);
            font.drawText(offscreenGraphics, (new StringBuffer()).append(getString(1, 56)).append(": ").append(totalScore).toString(), 88, 153, 17);
            if (bestTotal == totalScore) {
                font.setPalette(12);
                font.drawText(offscreenGraphics, getString(1, 54), 88, 170, 17);
            }
            drawSideLabels(offscreenGraphics, 41, 34);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        // Stage 15 leads to the bonus screen. Reaching maxStage before that ends the run with
        // string 69 for 5 s. Otherwise the next stage's intro starts.
        if ((newKeys & 0x14020) != 0) {
            setInputLock(10);
            if (currentStage == 15) {
                setupTimedRun(1);
                subTimer = 0;
                subState = 3;
                return;
            }
            if (currentStage >= maxStage) {
                setupTimedRun(1);
                savedLevel = -1;
                resetWorld();
                while (menuId != 0)
                    popState();
                showMessage(getString(1, 69), 5000L, screenState);
                return;
            }
            currentStage++;
            subState = 0;
            subTimer = 0;
            dirtyFlags = -1;
        }
    }

    /**
     * uiSprites[3] is loaded from /s0 only to draw the picture once, then freed. The first time,
     * this screen also sets unlockBits 0x100 and shows help page 15. Later times return to the
     * main menu.
     */
    private static void updateBonusScreen() {
        if (subTimer == 0) {
            subTimer = 1;
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            loadResource("/s0", false);
            byte[] data = readResource(3, false);
            clearResources();
            uiSprites[3] = new BitmapFont();
            uiSprites[3].parseData(data, 0);
            uiSprites[3].drawGroup(offscreenGraphics, 0, 88, 86, 0, 0, 0);
            uiSprites[3] = null;
            System.gc();
            if (uiSprites[2] != null) {
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
                uiSprites[2].drawGroup(offscreenGraphics, 1, 88, 204, 0, 0, 0);
            }
            font.setPalette(0);
            font.drawMultiLineText(offscreenGraphics, getString(1, 72), 88, 179, 33);
            drawSideLabels(offscreenGraphics, 41, 34);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if ((newKeys & 0x14020) != 0) {
            playMusic(4);
            // Actor.skillMask bit 0x100 makes help page 15 readable.
            Actor.skillMask |= 0x100;
            if ((unlockBits & 0x100) == 0) {
                unlockBits |= 0x100;
                persistRecord(true);
                openHelp(1, 15);
            } else {
                persistRecord(true);
                resetWorld();
                while (menuId != 0)
                    popState();
                showMessage(getString(1, 75), 0L, screenState);
            }
            setInputLock(10);
            redrawFlags = -1;
        }
    }

    /**
     * Normal play, once per frame: step the actors, then the camera, tiles and HUD, then animate.
     * updateActorsTick can leave screen 16, since completeLevel switches to 18; in that case the
     * rest is skipped.
     */
    private static void updateGameplay() {
        if (timedMode) {
            updateStageResults();
            return;
        }
        if (!inScript && battleResult == 0 && (newKeys & 0x10000) != 0) {
            playMusic(4);
            pushState();
            screenState = 17;
            openMenu(5, 1);
            redrawFlags = -1;
            return;
        }
        updateActorsTick();
        if (screenState != 16)
            return;
        updateCamera();
        updateViewport();
        if (inScript) {
            drawCutsceneBars();
        } else {
            drawHud();
            // Time only counts while no result is showing and no scene is running.
            if (battleResult == 0)
                elapsedTicks++;
        }
        updateActors();
        if (needsClear) {
            needsClear = false;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 204);
            dirtyFlags = -1;
        }
        if (battleResult == 0 && hero.mode == 9 && hero.isAnimDone()) {
            battleResult = 1;
            playMusic(-2);
        }
        if (battleResult == 1) {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 139, 176, 65);
            paintGraphics.setColor(7829367);
            paintGraphics.drawLine(0, 140, 176, 140);
            paintGraphics.setColor(16777215);
            paintGraphics.drawLine(0, 141, 176, 141);
            font.setPalette(0);
            font.drawMultiLineText(paintGraphics, getString(1, 76), 88, 147, 17);
            drawSideLabels(paintGraphics, 24, 37);
            if ((newKeys & 0x8000) != 0) {
                playMusic(4);
                handleAction(24);
                return;
            }
            // Code -22 retries from the checkpoint at the cost of one penalty. On the last level,
            // the second retry also starts script segment 1.
            if ((newKeys & 0x10000) != 0) {
                penalty++;
                clearActorLists();
                loadActors();
                setupLevel(4);
                if (selectedLevel == slotCount - 1 && penalty == 2)
                    startScript(1);
            }
        }
    }

    /**
     * While Actor.boosted is set, only the hero animates. Otherwise an object advances when its
     * flag 0x40000000 is set or hasVisibilityFlag(1) holds.
     */
    private static void updateActors() {
        if (Actor.boosted) {
            hero.advanceFrame();
            return;
        }
        for (int idx = 0; idx < backgroundCount; idx++) {
            if (backgroundObjs[idx].hasVisibilityFlag(1))
                backgroundObjs[idx].advanceFrame();
        }
        for (int idx = 0; idx < activeCount; idx++) {
            if ((activeObjs[idx].flags & 0x40000000) != 0 || activeObjs[idx].hasVisibilityFlag(1))
                activeObjs[idx].advanceFrame();
        }
    }

    /**
     * On a full redraw, the game view is repainted once and hatched with black lines every 2 px.
     * The menu panel is drawn into offscreenImage, which overwrites the tile buffer, so viewDirty
     * forces a rebuild when play resumes.
     */
    private static void updatePauseMenu() {
        frame++;
        if (frame == 1 || redrawFlags != 0) {
            System.gc();
            if (redrawFlags != 0) {
                updateViewport();
                if (inScript) {
                    redrawFlags |= 1;
                    redrawFlags |= 2;
                    drawCutsceneBars();
                } else {
                    drawHud();
                }
                clipMain(0, 0, 176, 204);
                paintGraphics.setColor(0);
                for (int x = -204; x < 176; x += 2)
                    paintGraphics.drawLine(x, 0, x + 204, 204);
                if (uiSprites[2] != null)
                    uiSprites[2].drawGroup(paintGraphics, 3, 88, 102, 0, 0, 0);
                drawSideLabels(paintGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
                redrawFlags = 0;
            }
            offscreenGraphics.setColor(2826511);
            offscreenGraphics.fillRect(23, 41, 130, 122);
            drawMenuList(offscreenGraphics, 102);
            offscreenGraphics.setColor(4207126);
            offscreenGraphics.drawRect(23, 41, 129, 121);
            if (uiSprites[2] != null)
                uiSprites[2].drawGroup(offscreenGraphics, 3, 88, 102, 0, 0, 0);
            viewDirty = true;
            dirtyFlags = -1;
        }
        clipMain(23, 41, 130, 122);
        paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        drawCursor(paintGraphics, 102);
        handleMenuInput();
    }

    /**
     * Grants the skill bit of levels 0-6 (2 << level, so level 3 gives 16), saves, and opens the
     * ending pages.
     */
    static final void completeLevel(int value) {
        if (inScript)
            endScript();
        int skillFlag = 0;
        switch (selectedLevel) {
            case 0:
                skillFlag = 2;
                break;
            case 1:
                skillFlag = 4;
                break;
            case 2:
                skillFlag = 8;
                break;
            case 3:
                skillFlag = 16;
                break;
            case 4:
                skillFlag = 32;
                break;
            case 5:
                skillFlag = 64;
                break;
            case 6:
                skillFlag = 128;
                break;
            default:
                break;
        }
        Actor.skillMask |= skillFlag;
        persistRecord(true);
        // frame -1 lets updateEndingPages see 0 on its first call.
        screenState = 18;
        frame = -1;
    }

    /**
     * Only levels 0, 1, 2, 4, 5, 8 and 9 have intro pages; other levels go straight to the
     * summary. Each key press shows the next page until tierPageCounts runs out.
     */
    private static void updateEndingPages() {
        // Maps levels 0, 1, 2, 4, 5, 8 and 9 to rows 0 to 6 of the tier tables.
        frame++;
        if (frame == 0) {
            tierIndex = -1;
            tierPage = 0;
            if (selectedLevel == 0)
                tierIndex = 0;
            if (selectedLevel == 1)
                tierIndex = 1;
            if (selectedLevel == 2)
                tierIndex = 2;
            if (selectedLevel == 4)
                tierIndex = 3;
            if (selectedLevel == 5)
                tierIndex = 4;
            if (selectedLevel == 8)
                tierIndex = 5;
            if (selectedLevel == 9)
                tierIndex = 6;
            if (tierIndex < 0) {
                screenState = 19;
                frame = -1;
                return;
            }
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            resetWorld();
            // The picture is drawn once into offscreenImage from a temporary uiSprites[3], which
            // is freed again afterwards.
            loadResource("/s0", false);
            byte[] data = readResource(3, false);
            clearResources();
            uiSprites[3] = new BitmapFont();
            uiSprites[3].parseData(data, 0);
            uiSprites[3].drawGroup(offscreenGraphics, tierPictures[tierIndex], 88, 86, 0, 0, 0);
            uiSprites[3] = null;
            System.gc();
            if (uiSprites[2] != null) {
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
                uiSprites[2].drawGroup(offscreenGraphics, 1, 88, 204, 0, 0, 0);
            }
        }
        if (frame == 1)
            playMusic(0);
        // Any new key moves to the next page, and the summary follows the last one. Example: tier
        // 1 has 2 pages, strings 26 and 27.
        if (newKeys != 0) {
            tierPage++;
            if (tierPage >= tierPageCounts[tierIndex]) {
                screenState = 19;
                frame = -1;
                return;
            }
            frame = 1;
        }
        if (frame == 1 || redrawFlags != 0) {
            paintGraphics.drawImage(offscreenImage, 0, 0, 20);
            font.setPalette(8);
            font.drawMultiLineText(paintGraphics, getString(1, tierTextIds[tierIndex] + tierPage), 88, 179, 33);
            drawSideLabels(paintGraphics, 41, 34);
        }
    }

    /**
     * Label on the left at x 10, value right-aligned at x 166.
     */
    private static void drawScoreRow(Graphics g, int y, String label, int value) {
        font.drawText(g, label, 10, y, 20);
        font.drawText(g, (new StringBuffer()).append("").append(value).toString(), 166, y, 24);
    }

    /**
     * On the first frame: score = 1000 * (level + 1) + 50 * bonusA + 100 * bonusB - elapsedTicks /
     * 10 - 500 * penalty, floored at 0. Example: level 2 with bonusA 4, bonusB 3, 1200 ticks and 1
     * retry gives 3000 + 200 + 300 - 120 - 500 = 2880. A new best is saved, and the next level is
     * unlocked, capped at slotCount.
     */
    private static void updateStageSummary() {
        frame++;
        if (frame == 0) {
            score = 1000 * (1 + selectedLevel) + 50 * bonusA + 100 * bonusB - elapsedTicks / 10 - 500 * penalty;
            if (score < 0)
                score = 0;
            newBest = false;
            if (score > bestScores[selectedLevel]) {
                bestScores[selectedLevel] = score;
                newBest = true;
                persistRecord(true);
            }
            if (unlockedLevels <= selectedLevel + 1)
                unlockedLevels = selectedLevel + 2;
            if (unlockedLevels > slotCount)
                unlockedLevels = slotCount;
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            if (uiSprites[2] != null) {
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
                uiSprites[2].drawGroup(offscreenGraphics, 1, 88, 204, 0, 0, 0);
            }
            font.setPalette(12);
            font.drawText(offscreenGraphics, getString(1, 46), 88, 25, 17);
            font.setPalette(0);
            drawScoreRow(offscreenGraphics, 50, getString(1, 47), 1000 * (1 + selectedLevel));
            drawScoreRow(offscreenGraphics, 66, (new StringBuffer()).append(getString(1, 48)).append(bonusA).toString(), 50 * bonusA);
            drawScoreRow(offscreenGraphics, 82, (new StringBuffer()).append(getString(1, 49)).append(bonusB).toString(), 100 * bonusB);
            int seconds = elapsedTicks / 10;
            drawScoreRow(offscreenGraphics, 98, (new StringBuffer()).append(getString(1, 50)).append(seconds).append(getString(1, 51)).toString(), -seconds);
            drawScoreRow(offscreenGraphics, 114, (new StringBuffer()).append(getString(1, 52)).append(penalty).toString(), -500 * penalty);
            drawDivider(offscreenGraphics, 132);
            drawScoreRow(offscreenGraphics, 136, getString(1, 53), score);
            font.setPalette(12);
            int gradeY = 160;
            if (newBest) {
                font.drawText(offscreenGraphics, getString(1, 54), 88, 150, 17);
                gradeY = 167;
            }
            int grade;
            if (score < bronzeThresholds[selectedLevel]) {
                grade = 108;
            } else if (score < silverThresholds[selectedLevel]) {
                grade = 109;
            } else {
                grade = 110;
            }
            font.drawText(offscreenGraphics, getString(1, grade), 88, gradeY, 17);
            drawSideLabels(offscreenGraphics, 41, 34);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if ((newKeys & 0x14020) != 0) {
            int bit = 0;
            int helpPage = 0;
            switch (selectedLevel) {
                case 0:
                    bit = 2;
                    helpPage = 8;
                    break;
                case 1:
                    bit = 4;
                    helpPage = 9;
                    break;
                case 2:
                    bit = 8;
                    helpPage = 10;
                    break;
                case 3:
                    bit = 16;
                    helpPage = 11;
                    break;
                case 4:
                    bit = 32;
                    helpPage = 12;
                    break;
                case 5:
                    bit = 64;
                    helpPage = 13;
                    break;
                case 6:
                    bit = 128;
                    helpPage = 14;
                    break;
                default:
                    break;
            }
            // A bit already set means the help page was shown before, so it is not opened again.
            if ((unlockBits & bit) != 0)
                bit = 0;
            unlockBits |= bit;
            persistRecord(true);
            // The help page for level n is 8 + n, matching skill bit 2 << n in updateHelp.
            // Example: level 0 gives page 8 and bit 2.
            if (bit != 0 && selectedLevel != slotCount - 1) {
                openHelp(1, helpPage);
                return;
            }
            // After the last level, the stack returns to the main menu and string 71 waits for a
            // key; screen 22 takes over after that.
            if (selectedLevel == slotCount - 1) {
                while (menuId != 0)
                    popState();
                frame = -1;
                showMessage(getString(1, 71), -1L, 22);
                return;
            }
            // Otherwise play continues on the next level's load screen.
            selectedLevel++;
            screenState = 15;
            frame = 0;
        }
    }

    /**
     * A negative duration uses screen 21, which waits for a select key. Any other duration uses
     * screen 20, which closes after duration ms, or on any key once 1 s has passed; duration 0
     * closes on the first frame. redrawFlags 1 draws the banner without blanking the screen first.
     */
    private static void showMessage(String message, long duration, int returnState) {
        messageText = message;
        messageDuration = duration;
        messageStart = -1L;
        returnScreen = returnState;
        if (duration < 0L) {
            screenState = 21;
            redrawFlags = -1;
            return;
        }
        screenState = 20;
        redrawFlags = 1;
    }

    /**
     * Fills a banner between topY and bottomY with a black line on each edge.
     */
    private static void drawBanner(int topY, int bottomY) {
        paintGraphics.setColor(-61167);
        paintGraphics.fillRect(0, topY, 176, bottomY - topY);
        paintGraphics.setColor(-16777216);
        paintGraphics.drawLine(0, topY, 176, topY);
        paintGraphics.drawLine(0, bottomY, 176, bottomY);
    }

    /**
     * The banner is 40 px tall plus one line height for each backslash followed by n in the text.
     * Example: two such pairs and 12-px lines give a banner from y 70 to 134. The hatch is drawn
     * only before messageStart is set.
     */
    private static void updateMessage() {
        if ((redrawFlags & 0x2) != 0) {
            redrawFlags &= ~2;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 204);
        }
        if (messageStart < 0L) {
            paintGraphics.setColor(11154227);
            for (int x = -204; x < 176; x += 2)
                paintGraphics.drawLine(x, 0, x + 204, 204);
        }
        if ((redrawFlags & 0x1) != 0) {
            redrawFlags &= ~1;
            int lines = 0;
            for (int idx = 0; idx < messageText.length(); idx++) {
                if (messageText.charAt(idx) == '\\' && messageText.charAt(idx + 1) == 'n')
                    lines++;
            }
            drawBanner(102 - lines * font.getLineHeight() / 2 - 20, 102 + lines * font.getLineHeight() / 2 + 20);
            font.setPalette(0);
            font.drawMultiLineText(paintGraphics, messageText, 88, 102, 3);
        }
        long now = System.currentTimeMillis();
        if (messageStart < 0L)
            messageStart = now;
        if ((newKeys != 0 && now - messageStart >= 1000L) || now - messageStart >= messageDuration) {
            screenState = returnScreen;
            redrawFlags = -1;
        }
    }

    /**
     * Full-screen message in palette 12. It returns to returnScreen on code -22, code -20 or
     * KEY_NUM5.
     */
    private static void updateMessageScreen() {
        if (redrawFlags != 0) {
            clipOffscreen(0, 0, 176, 204);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            if (uiSprites[2] != null) {
                uiSprites[2].drawGroup(offscreenGraphics, 0, 88, 0, 0, 0, 0);
                uiSprites[2].drawGroup(offscreenGraphics, 1, 88, 204, 0, 0, 0);
            }
            font.setPalette(12);
            font.drawMultiLineText(offscreenGraphics, messageText, 88, 102, 3);
            drawSideLabels(offscreenGraphics, 41, 34);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if ((newKeys & 0x14020) != 0) {
            playMusic(4);
            screenState = returnScreen;
            redrawFlags = -1;
        }
    }

    /**
     * Counts one bonus, into hitCount in the timed run and into bonusB otherwise, and shows hint
     * for 30 frames.
     */
    static final void addBonus(int hint) {
        if (timedMode) {
            hitCount++;
        } else {
            bonusB++;
        }
        playMusic(-2);
        setHint(hint, 30);
    }

    /**
     * drawHud clears hintId once hintTimer has run out.
     */
    static final void setHint(int id, int duration) {
        hintId = id;
        hintTimer = duration;
    }

    /**
     * Marks the whole bottom panel for repaint, so the alert replaces the bars.
     */
    static final void setAlertId(int id) {
        alertId = id;
        dirtyFlags |= 0xFFFF0000;
    }

    /**
     * Marks the bottom panel for repaint, so the bars come back.
     */
    static final void clearAlert() {
        alertId = -1;
        dirtyFlags |= 0xFFFF0000;
    }

    /**
     * Repaints only the HUD parts marked in dirtyFlags, then clears it. Bars are 104 px long at
     * 100 units, so health 50 gives 52 px. A change starts a short blink of a white overlay up to
     * the new length; the energy bar only blinks for changes of more than 4 px.
     */
    private static void drawHud() {
        if (hintTimer > 0) {
            hintTimer--;
        } else {
            hintId = -1;
        }
        if (lastHintId != hintId)
            dirtyFlags |= 0x3;
        int healthBar;
        if ((healthBar = hero.energy * 104 / 100) < 0)
            healthBar = 0;
        if (healthBar > 104)
            healthBar = 104;
        if (lastHealthBar != healthBar) {
            dirtyFlags |= 0x20000;
            if (lastHealthBar >= 0) {
                if ((healthFlash & 0x1) != 0) {
                    healthFlash = 5;
                } else {
                    healthFlash = 6;
                }
                healthAnimFrom = 0;
                healthAnimTo = healthBar;
            }
        }
        if (healthFlash > 0) {
            healthFlash--;
            dirtyFlags |= 0x20000;
        }
        int energyBar;
        if ((energyBar = hero.params[5] * 104 / 100) < 0)
            energyBar = 0;
        if (energyBar > 104)
            energyBar = 104;
        if (lastEnergyBar != energyBar) {
            dirtyFlags |= 0x40000;
            if (lastEnergyBar >= 0 && Math.abs(lastEnergyBar - energyBar) > 4) {
                if ((energyFlash & 0x1) != 0) {
                    energyFlash = 5;
                } else {
                    energyFlash = 6;
                }
                energyAnimFrom = 0;
                energyAnimTo = energyBar;
            }
        }
        if (energyFlash > 0) {
            energyFlash--;
            dirtyFlags |= 0x40000;
        }
        if (lastShield != Actor.boosted)
            dirtyFlags |= 0x80000;
        clipMain(0, 0, 176, 204);
        // The slide bars grow or shrink 8 px a frame over the top and bottom of the view. With an
        // alert showing, the bottom bar stops at y 139.
        if (bannerState != 0) {
            if (bannerState == 1) {
                bannerSlide++;
                if (bannerSlide >= 4)
                    bannerState = 2;
            }
            if (bannerState == 3) {
                bannerSlide--;
                if (bannerSlide <= 0) {
                    bannerState = 0;
                    dirtyFlags |= 0xFFFF0000;
                }
            }
            if (bannerSlide > 0) {
                int drawHeight = bannerSlide * 8;
                int bannerY = 190 - drawHeight;
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 14, 176, drawHeight);
                if (alertId >= 0)
                    drawHeight = 139 - bannerY;
                if (drawHeight > 0)
                    paintGraphics.fillRect(0, bannerY, 176, drawHeight);
            }
        }
        // Bit 0x1 redraws the top frame and, through lastIconStates, all three icons.
        if ((dirtyFlags & 0x1) != 0)
            uiSprites[1].drawGroup(paintGraphics, 1, 64, 0, 0, 0, 0);
        for (int idx = 0; idx < 3; idx++) {
            int iconId = 0;
            // Three command slots, filled up to Actor.cmdIndex. Icon 1 pulses with tick (frames 0,
            // 1, 2, 1) and is stored as -1, so it redraws every frame.
            if (Actor.cmdIndex >= idx)
                iconId = Actor.inputHistory[idx];
            if ((dirtyFlags & 0x1) != 0)
                lastIconStates[idx] = -1;
            if (iconId != lastIconStates[idx]) {
                // Draws the slot background first, then the icon from levelSprites[9]. Values
                // other than 1, 2, 4, 5, 6, 8, 9 and 10 leave the slot empty.
                uiSprites[1].drawImage(paintGraphics, 1, 4 + idx * 16, 0, 0);
                BitmapFont sp = levelSprites[9];
                switch (iconId) {
                    case 1: {
                        iconId = -1;
                        int pulse;
                        if ((pulse = tick % 4) > 2)
                            pulse = 4 - pulse;
                        levelSprites[15].drawGroup(paintGraphics, pulse, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 2:
                        sp.drawGroup(paintGraphics, 2, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    case 4:
                        sp.drawGroup(paintGraphics, 4, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    case 5:
                        sp.drawGroup(paintGraphics, 8, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    case 6:
                        sp.drawGroup(paintGraphics, 0, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    case 8:
                        sp.drawGroup(paintGraphics, 6, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    case 9:
                        sp.drawGroup(paintGraphics, 3, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    case 10:
                        sp.drawGroup(paintGraphics, 1, 14 + idx * 16, 9, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                lastIconStates[idx] = iconId;
            }
        }
        // Bit 0x2 on its own blanks the hint strip; after a full top redraw the strip is already
        // blank.
        if ((dirtyFlags & 0x2) != 0 && (dirtyFlags & 0x1) == 0) {
            paintGraphics.setColor(2826511);
            paintGraphics.fillRect(66, 0, 102, 11);
        }
        if (hintId >= 0) {
            font.setPalette(13);
            paintGraphics.setClip(0, 0, 176, 204);
            font.drawText(paintGraphics, getString(1, hintId), 117, 1, 17);
        }
        lastHintId = hintId;
        uiSprites[1].drawGroup(paintGraphics, 0, 64, 0, 0, 0, 0);
        // The timed clock uses the platform font (system face, bold, small), right-aligned at x
        // 172.
        if (timedMode) {
            paintGraphics.setFont(Font.getFont(0, 1, 8));
            paintGraphics.setColor(16777215);
            int mins = timeLeft / 10 / 60;
            int secs = timeLeft / 10 % 60;
            paintGraphics.drawString((new StringBuffer()).append("").append(mins).append(":").append(secs / 10).append(secs % 10).toString(), 172, 20, 24);
        }
        // An alert replaces the whole bottom panel with its table-3 text. Without one, the panel
        // frame, bars and boost icon are drawn.
        if (alertId >= 0) {
            if ((dirtyFlags & 0x10000) != 0) {
                paintGraphics.setColor(2826511);
                paintGraphics.fillRect(0, 139, 176, 65);
                paintGraphics.setColor(6112796);
                paintGraphics.drawLine(0, 140, 176, 140);
                paintGraphics.setColor(0);
                paintGraphics.drawLine(0, 139, 176, 139);
                font.setPalette(0);
                font.drawMultiLineText(paintGraphics, getString(3, alertId), 88, 172, 3);
                uiSprites[1].drawImage(paintGraphics, 18, 170, 199, 0);
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0)
                uiSprites[1].drawGroup(paintGraphics, 3, 64, 204, 0, 0, 0);
            // Draws the filled part from x 39, then the empty part out to x 145, then the overlay
            // while the flash count is odd, then an end cap at the edge of the fill.
            if ((dirtyFlags & 0x20000) != 0) {
                if (healthBar > 0) {
                    paintGraphics.setColor(12255232);
                    paintGraphics.drawLine(39, 194, 39 + healthBar, 194);
                    paintGraphics.drawLine(39, 196, 39 + healthBar, 196);
                    paintGraphics.setColor(16056320);
                    paintGraphics.drawLine(39, 195, 39 + healthBar, 195);
                }
                paintGraphics.setColor(5177344);
                paintGraphics.drawLine(39 + healthBar, 194, 145, 194);
                paintGraphics.drawLine(39 + healthBar, 196, 145, 196);
                paintGraphics.setColor(8781824);
                paintGraphics.drawLine(39 + healthBar, 195, 145, 195);
                if (healthFlash % 2 == 1) {
                    paintGraphics.setColor(13421772);
                    paintGraphics.drawLine(39 + healthAnimFrom, 194, 39 + healthAnimTo + 2, 194);
                    paintGraphics.drawLine(39 + healthAnimFrom, 196, 39 + healthAnimTo + 2, 196);
                    paintGraphics.setColor(16777215);
                    paintGraphics.drawLine(39 + healthAnimFrom, 195, 39 + healthAnimTo + 2, 195);
                }
                if (healthBar > 0)
                    uiSprites[1].drawGroup(paintGraphics, 5, 39 + healthBar, 194, 0, 0, 0);
                lastHealthBar = healthBar;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (energyBar > 0) {
                    paintGraphics.setColor(47093);
                    paintGraphics.drawLine(39, 197, 39 + energyBar, 197);
                    paintGraphics.drawLine(39, 199, 39 + energyBar, 199);
                    paintGraphics.setColor(36027);
                    paintGraphics.drawLine(39, 198, 39 + energyBar, 198);
                }
                paintGraphics.setColor(18822);
                paintGraphics.drawLine(39 + energyBar, 197, 145, 197);
                paintGraphics.drawLine(39 + energyBar, 199, 145, 199);
                paintGraphics.setColor(11087);
                paintGraphics.drawLine(39 + energyBar, 198, 145, 198);
                if (energyFlash % 2 == 1) {
                    paintGraphics.setColor(13421772);
                    paintGraphics.drawLine(39 + energyAnimFrom, 197, 39 + energyAnimTo + 2, 197);
                    paintGraphics.drawLine(39 + energyAnimFrom, 199, 39 + energyAnimTo + 2, 199);
                    paintGraphics.setColor(16777215);
                    paintGraphics.drawLine(39 + energyAnimFrom, 198, 39 + energyAnimTo + 2, 198);
                }
                if (energyBar > 0)
                    uiSprites[1].drawGroup(paintGraphics, 7, 39 + energyBar, 197, 0, 0, 0);
                lastEnergyBar = energyBar;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                uiSprites[1].drawGroup(paintGraphics, Actor.boosted ? 8 : 9, 64, 204, 0, 0, 0);
                lastShield = Actor.boosted;
            }
            uiSprites[1].drawGroup(paintGraphics, 2, 64, 204, 0, 0, 0);
        }
        dirtyFlags = 0;
    }

    /**
     * Little-endian helpers. The writers return the offset just after the value.
     */
    private static int writeShort(byte[] buf, int offset, short value) {
        buf[offset++] = (byte) (value & 0xFF);
        buf[offset++] = (byte) (value >>> 8 & 0xFF);
        return offset;
    }

    private static int writeInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xFF);
        buf[offset++] = (byte) (value >>> 8 & 0xFF);
        buf[offset++] = (byte) (value >>> 16 & 0xFF);
        buf[offset++] = (byte) (value >>> 24 & 0xFF);
        return offset;
    }

    /**
     * The result is a signed short, so the bytes FF FF read back as -1.
     */
    private static short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset++] & 0xFF) | (buf[offset] & 0xFF) << 8);
    }

    private static int readInt(byte[] buf, int offset) {
        return (buf[offset++] & 0xFF) | (buf[offset++] & 0xFF) << 8 | (buf[offset++] & 0xFF) << 16 | (buf[offset] & 0xFF) << 24;
    }

    /**
     * Saves or loads the single settings record. Saving overwrites the first record found, or adds
     * one if there is none; loading keeps the defaults when the store is empty. Little-endian
     * layout: music, hints, skillMask (2), unlockBits (2), currentStage, maxStage, savedHealth,
     * savedEnergy, savedTime (2), savedScore (4), bestTotal (4), levelGroup, unlockedLevels,
     * selectedLevel, then one int per best score. Errors are printed and the clamps below still
     * run.
     */
    private static void persistRecord(boolean save) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[saveSize];
                int idx = 0;
                data[idx++] = musicOn ? (byte) 1 : (byte) 0;
                data[idx++] = hintsOn ? (byte) 1 : (byte) 0;
                idx = writeShort(data, idx, (short) Actor.skillMask);
                idx = writeShort(data, idx, (short) unlockBits);
                data[idx++] = (byte) currentStage;
                data[idx++] = (byte) maxStage;
                data[idx++] = (byte) savedHealth;
                data[idx++] = (byte) savedEnergy;
                idx = writeShort(data, idx, (short) savedTime);
                idx = writeInt(data, idx, savedScore);
                idx = writeInt(data, idx, bestTotal);
                data[idx++] = (byte) levelGroup;
                data[idx++] = (byte) unlockedLevels;
                data[idx++] = (byte) selectedLevel;
                for (int slot = 0; slot < slotCount; slot++)
                    idx = writeInt(data, idx, bestScores[slot]);
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else if (re.hasNextElement()) {
                byte[] data = rs.getRecord(re.nextRecordId());
                int idx = 0;
                musicOn = data[idx++] != 0;
                hintsOn = data[idx++] != 0;
                Actor.skillMask = readShort(data, idx);
                idx += 2;
                unlockBits = readShort(data, idx);
                idx += 2;
                currentStage = data[idx++] & 0xFF;
                maxStage = data[idx++] & 0xFF;
                savedHealth = data[idx++] & 0xFF;
                savedEnergy = data[idx++] & 0xFF;
                savedTime = readShort(data, idx);
                idx += 2;
                savedScore = readInt(data, idx);
                idx += 4;
                bestTotal = readInt(data, idx);
                idx += 4;
                levelGroup = data[idx++] & 0xFF;
                unlockedLevels = data[idx++] & 0xFF;
                selectedLevel = data[idx++] & 0xFF;
                for (int slot = 0; slot < slotCount; slot++) {
                    bestScores[slot] = readInt(data, idx);
                    idx += 4;
                }
            }
            re.destroy();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("RecordStore ERROR: ").append(e.toString()).toString());
        }
        // These clamps run after both saving and loading, so stored values outside the ranges are
        // pulled back.
        if (maxStage < 1)
            maxStage = 1;
        if (maxStage > 15)
            maxStage = 15;
        if (unlockedLevels < 1)
            unlockedLevels = 1;
        if (unlockedLevels > slotCount)
            unlockedLevels = slotCount;
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception exception) {}
        System.gc();
    }

    /**
     * Sorts an actor into a list by drawLayer. -1 goes to inactive and 0 to background, 48 slots
     * each. 3 goes to effects and anything else to active, 128 slots each. A full list drops the
     * actor without error.
     */
    static final void registerActor(Actor actor) {
        // Serials are handed out in record order while loadActors runs, so a level loads with the
        // same numbers each time. A serial listed in savedRemovedSerials was removed before the
        // checkpoint, so that actor is not registered again.
        if (trackSerials) {
            actor.serial = nextSerial++;
            for (int idx = 0; idx < savedRemovedCount; idx++) {
                if (actor.serial == savedRemovedSerials[idx])
                    return;
            }
        } else {
            // Actors registered while loadActors is not running get -1 and are never tracked.
            actor.serial = -1;
        }
        if (actor.drawLayer == -1) {
            if (inactiveCount < 48) {
                inactiveObjects[inactiveCount] = actor;
                inactiveCount++;
            }
        } else if (actor.drawLayer == 0) {
            if (backgroundCount < 48) {
                backgroundObjs[backgroundCount] = actor;
                backgroundCount++;
            }
        } else if (actor.drawLayer == 3) {
            if (effectCount < 128) {
                effectObjs[effectCount] = actor;
                effectCount++;
            }
        } else if (activeCount < 128) {
            activeObjs[activeCount] = actor;
            activeCount++;
            // enemyObjs and doorObjs only hold members of activeObjs, so they never exceed its
            // 128 slots. bossCount is only a count.
            if (actor.kind == 458754) {
                enemyObjs[enemyCount] = actor;
                enemyCount++;
            }
            if (actor.kind == 196621)
                bossCount++;
            if (actor.kind == 10) {
                doorObjs[doorCount] = actor;
                doorCount++;
            }
        }
    }

    /**
     * Records the serial of a tracked actor so the removal survives a checkpoint, then removes the
     * actor from the list its drawLayer chose. Null is ignored.
     */
    static final void unregisterActor(Actor actor) {
        if (actor == null)
            return;
        if (actor.serial != -1 && removedCount < removedSerials.length)
            removedSerials[removedCount++] = actor.serial;
        if (actor.drawLayer == -1) {
            inactiveCount = removeActor(actor, inactiveObjects, inactiveCount);
            return;
        }
        if (actor.drawLayer == 0) {
            backgroundCount = removeActor(actor, backgroundObjs, backgroundCount);
            return;
        }
        if (actor.drawLayer == 3) {
            effectCount = removeActor(actor, effectObjs, effectCount);
            return;
        }
        if (actor.kind == 458754) {
            // Swap-with-last removal, so order in enemyObjs and doorObjs is not kept, unlike in
            // the main lists.
            for (int i = 0; i < enemyCount; i++) {
                if (enemyObjs[i] == actor) {
                    enemyObjs[i] = enemyObjs[enemyCount - 1];
                    enemyObjs[enemyCount - 1] = null;
                    enemyCount--;
                    break;
                }
            }
        }
        if (actor.kind == 196621)
            bossCount--;
        if (actor.kind == 10) {
            for (int i = 0; i < doorCount; i++) {
                if (doorObjs[i] == actor) {
                    doorObjs[i] = doorObjs[doorCount - 1];
                    doorObjs[doorCount - 1] = null;
                    doorCount--;
                    break;
                }
            }
        }
        activeCount = removeActor(actor, activeObjs, activeCount);
    }

    /**
     * Removes every occurrence of actor, shifting later entries down to keep the order, and
     * returns the new count. The i-- rechecks the slot that received the shifted entry.
     */
    static final int removeActor(Actor actor, Actor[] container, int count) {
        for (int i = 0; i < count; i++) {
            if (container[i] == actor) {
                container[i] = null;
                for (int j = i + 1; j < count; j++)
                    container[j - 1] = container[j];
                count--;
                container[count] = null;
                i--;
            }
        }
        return count;
    }

    /**
     * Drops the loaded level: camera, tile data, images, script, actor records and the table-3
     * strings. The checkpoint is kept only in normal play when returning to savedLevel. Needs the
     * camera and the actor lists created in load step 3.
     */
    private static void resetWorld() {
        camera.posX = 0;
        camera.posY = 0;
        Actor.cameraX = 0;
        Actor.cameraY = 0;
        targetX = 0;
        targetY = 0;
        boundsReady = false;
        tileFrameIds = null;
        tileMapA = null;
        paletteIndices = null;
        tileMapB = null;
        cellImageIndex = null;
        cellFlags = null;
        uniqueImageIds = null;
        cellImages = null;
        tileImages = null;
        scriptCode = null;
        actorRecords = null;
        StringTable.clear(3);
        loadedLevel = -1;
        if (timedMode || savedLevel != selectedLevel) {
            resetMapState();
        }
        System.gc();
        clearActorLists();
    }

    /**
     * Nulls every slot so old actors can be collected, then resets the per-level flags.
     */
    private static void clearActorLists() {
        for (int idx = 0; idx < 48; idx++)
            inactiveObjects[idx] = null;
        inactiveCount = 0;
        for (int idx = 0; idx < 48; idx++)
            backgroundObjs[idx] = null;
        backgroundCount = 0;
        for (int idx = 0; idx < 128; idx++)
            activeObjs[idx] = null;
        activeCount = 0;
        for (int idx = 0; idx < 128; idx++)
            effectObjs[idx] = null;
        effectCount = 0;
        for (int idx = 0; idx < 128; idx++)
            enemyObjs[idx] = null;
        enemyCount = 0;
        bossCount = 0;
        for (int idx = 0; idx < 128; idx++)
            doorObjs[idx] = null;
        doorCount = 0;
        resetFlags();
    }

    /**
     * Puts the per-level flags back to their idle values. dirtyFlags and viewDirty force a full
     * redraw.
     */
    private static void resetFlags() {
        battleResult = 0;
        speedFactor = 1;
        focusActor = null;
        bannerSlide = 0;
        bannerState = 0;
        dirtyFlags = -1;
        viewDirty = true;
        repaintPending = false;
        inScript = false;
        hintTimer = 0;
        hintId = -1;
        captionId = -1;
        alertId = -1;
        cameraFree = false;
        System.gc();
    }

    /**
     * Loads a level in five steps that must run in order, 0 to 4. Step 0 reads the tile layers,
     * dimensions and frame tables from /l0a, the script and actor records from /l0b, and the level
     * strings into table 3. Steps 1 and 2 load /s1bk and build the upper-layer cell images. Steps
     * 3 and 4 load /s1sk and build the lower-layer tile images.
     */
    private static void loadLevelData(int level, int step) {
        switch (step) {
            case 0: {
                loadedLevel = level;
                // The backdrop level keeps the logo sprite that drawSlide uses.
                if (level != 11)
                    uiSprites[0] = null;
                System.gc();
                // /l0a holds four sets of 12 entries: frame tables at 0 + level, layer A at 12 +
                // level, dimensions and tile ids at 24 + level, and layer B at 36 + level.
                loadResource("/l0a", true);
                tileMapA = readResource(12 + level, false);
                tileMapB = readResource(36 + level, false);
                byte[] metaData = readResource(0 + level, false);
                byte[] dimData = readResource(24 + level, false);
                clearResources();
                mapWidth = dimData[0] & 0xFF;
                mapHeight = dimData[1] & 0xFF;
                mapCells = mapWidth * mapHeight;
                tileMapA = decodeRle(tileMapA, mapCells);
                tileMapB = decodeRle(tileMapB, mapCells);
                loadResource("/l0b", true);
                scriptCode = readResource(12 + level, false);
                actorRecords = readResource(0 + level, false);
                clearResources();
                if (isEnglish) {
                    loadResource("/strEN", true);
                } else {
                    loadResource("/strCS", true);
                }
                // Strings for table 3 come from entries 4 + level and 36 + level of the string
                // file.
                StringTable.load(3, readResource(4 + level, false), readResource(36 + level, false));
                clearResources();
                try {
                    mapWidth = dimData[0] & 0xFF;
                    mapHeight = dimData[1] & 0xFF;
                    mapCells = mapWidth * mapHeight;
                    int frameCount;
                    // metaData byte 2 is the frame count, followed by one little-endian short per
                    // frame from byte 3. In dimData, bytes 0 and 1 are width and height, byte 2 is
                    // the id count, and its shorts also start at byte 3.
                    tileFrameIds = new short[frameCount = metaData[2] & 0xFF];
                    int offset = 3;
                    for (int idx = 0; idx < frameCount; idx++)
                        tileFrameIds[idx] = (short) ((metaData[offset++] & 0xFF) + ((metaData[offset++] & 0xFF) << 8));
                    System.gc();
                    int paletteCount;
                    paletteIndices = new short[paletteCount = dimData[2] & 0xFF];
                    offset = 3;
                    for (int idx = 0; idx < paletteCount; idx++)
                        paletteIndices[idx] = (short) ((dimData[offset++] & 0xFF) + ((dimData[offset++] & 0xFF) << 8));
                    System.gc();
                    System.gc();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            case 1:
                camera.posX = 0;
                camera.posY = 0;
                Actor.cameraX = 0;
                Actor.cameraY = 0;
                if (paletteSprites == null)
                    paletteSprites = new BitmapFont[2];
                loadSpriteSheet1();
                return;
            case 2:
                System.gc();
                buildCellImages();
                return;
            case 3:
                loadSpriteSheet0();
                return;
            case 4:
                buildTileImages();
                break;
            default:
                break;
        }
    }

    // Run-length decoding: a set high bit marks a run of literal bytes, otherwise one byte repeated.
    private static byte[] decodeRle(byte[] data, int total) {
        byte[] out = new byte[total];
        int len = data.length;
        int idx = 0;
        int outIdx = 0;
        while (idx < len) {
            int val = data[idx++] & 0xFF;
            // Example: 83 0A 0B 0C 04 07 decodes to 0A 0B 0C 07 07 07 07. The output is exactly
            // total bytes long, so the data must decode to no more than that.
            if ((val & 0x80) != 0) {
                int count = val & 0x7F;
                while (count-- > 0)
                    out[outIdx++] = data[idx++];
                continue;
            }
            int count = val & 0x7F;
            byte b = data[idx++];
            while (count-- > 0)
                out[outIdx++] = b;
        }
        return out;
    }

    /**
     * /s1sk entry 0 becomes paletteSprites[0], which buildTileImages uses and then frees.
     */
    private static void loadSpriteSheet0() {
        try {
            loadResource("/s1sk", true);
            paletteSprites[0] = new BitmapFont();
            paletteSprites[0].parseData(readResource(0, false), 0);
            clearResources();
        } catch (Exception exception) {}
    }

    /**
     * /s1bk entry 0 becomes paletteSprites[1], which buildCellImages uses and then frees.
     */
    private static void loadSpriteSheet1() {
        try {
            loadResource("/s1bk", true);
            paletteSprites[1] = new BitmapFont();
            paletteSprites[1].parseData(readResource(0, false), 0);
            clearResources();
        } catch (Exception exception) {}
    }

    /**
     * Makes one 16 by 16 image per tileFrameIds entry, and none for negative ids. For level 11,
     * palette 1 is a red-only copy of palette 0, built the same way as in decodeTileImage.
     */
    private static void buildTileImages() {
        try {
            tileImages = new Image[tileFrameIds.length];
            if (loadedLevel == 11) {
                BitmapFont sp;
                (sp = paletteSprites[0]).paletteCount = 2;
                sp.palettes[1] = new int[sp.palettes[0].length];
                for (int idx = 0; idx < sp.palettes[1].length; idx++) {
                    int gray = (((sp.palettes[0][idx] & 0xFF0000) >> 16) + ((sp.palettes[0][idx] & 0xFF00) >> 8) + (sp.palettes[0][idx] & 0xFF)) / 3;
                    sp.palettes[1][idx] = sp.palettes[0][idx] & ~0xFFFFFF | gray << 16;
                }
                sp.setPalette(1);
            }
            for (int idx = 0; idx < tileFrameIds.length; idx++) {
                if (tileFrameIds[idx] >= 0) {
                    tileImages[idx] = Image.createImage(16, 16);
                    paletteSprites[0].drawImage(tileImages[idx].getGraphics(), tileFrameIds[idx], 0, 0, 0);
                }
            }
        } catch (Exception exception) {}
        paletteSprites[0] = null;
        System.gc();
    }

    /**
     * Finds the distinct tile ids used by layer B and counts their cells. The ids are ranked by
     * use, at most 256 are kept for decoding, and those are sorted by id. Each cell then gets the
     * index of its id, and cellFlags gets that id's paletteBytes value. Example: ids 7, 7, 3 rank
     * as 7 (2 cells) then 3, sort to 3, 7, and the cells map to 1, 1, 0.
     */
    private static void buildCellImages() {
        short[] tempIds = new short[mapCells];
        short[] tempCounts = new short[mapCells];
        short uniqueCount = 0;
        for (short row = 0; row < mapHeight; row++) {
            for (short col = 0; col < mapWidth; col++) {
                int cell = col + row * mapWidth;
                short pid = paletteIndices[tileMapB[cell] & 0xFF];
                int found = -1;
                for (int i = 0; i < uniqueCount; i++) {
                    if (tempIds[i] == pid) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    found = uniqueCount;
                    uniqueCount++;
                    tempIds[found] = pid;
                }
                tempCounts[found]++;
            }
        }
        // Selection sort by descending count.
        for (int i = 0; i < uniqueCount; i++) {
            int best = i;
            for (int j = i; j < uniqueCount; j++) {
                if (tempCounts[j] > tempCounts[best])
                    best = j;
            }
            if (best != i) {
                short tmp = tempCounts[i];
                tempCounts[i] = tempCounts[best];
                tempCounts[best] = tmp;
                short tmpId = tempIds[i];
                tempIds[i] = tempIds[best];
                tempIds[best] = tmpId;
            }
        }
        imageCount = uniqueCount;
        // Caps the decoded images at 256.
        for (short i = 0; i < uniqueCount; i++) {
            if (i >= 256) {
                imageCount = i;
                break;
            }
        }
        try {
            System.gc();
            uniqueImageIds = new short[uniqueCount];
            for (int i = 0; i < uniqueCount; i++)
                uniqueImageIds[i] = tempIds[i];
            System.gc();
            // Selection sort of the kept ids, ascending.
            for (int i = 0; i < imageCount; i++) {
                int best = i;
                for (int j = i; j < imageCount; j++) {
                    if (uniqueImageIds[j] < uniqueImageIds[best])
                        best = j;
                }
                if (best != i) {
                    short tmp = uniqueImageIds[i];
                    uniqueImageIds[i] = uniqueImageIds[best];
                    uniqueImageIds[best] = tmp;
                }
            }
            cellImages = new Image[uniqueCount];
        } catch (Exception exception) {}
        try {
            cellImageIndex = new short[mapCells];
            cellFlags = new byte[uniqueCount];
            for (int i = 0; i < mapCells; i++) {
                short pid = paletteIndices[tileMapB[i] & 0xFF];
                int imgIndex = -1;
                int j = 0;
                while (j < uniqueCount) {
                    if (uniqueImageIds[j] != pid) {
                        j++;
                        continue;
                    }
                    imgIndex = j;
                    // Negative ids mark empty cells; their flags stay 0.
                    if (pid >= 0)
                        cellFlags[j] = paletteBytes[pid];
                    break;
                }
                cellImageIndex[i] = (short) imgIndex;
            }
            tileMapB = null;
            paletteIndices = null;
            System.gc();
        } catch (Exception exception) {}
        try {
            for (int i = 0; i < imageCount; i++) {
                short pid;
                if ((pid = uniqueImageIds[i]) < 0) {
                    cellImages[i] = null;
                } else {
                    // Decoding needs paletteSprites[1], which is freed right after this loop.
                    cellImages[i] = decodeTileImage(pid);
                }
            }
            uniqueImageIds = null;
        } catch (Exception exception) {}
        paletteSprites[1] = null;
        System.gc();
    }

    /**
     * Returns the flag byte of the upper-layer tile in a cell: -1 outside the map and 0 for an
     * empty cell.
     */
    static final int getCellType(int cellX, int cellY) {
        if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight) {
            short imgIndex;
            if ((imgIndex = cellImageIndex[cellX + cellY * mapWidth]) < 0)
                return 0;
            return cellFlags[imgIndex];
        }
        return -1;
    }

    /**
     * -1 in both startPosX and startPosY means no saved start point, so the next load starts the
     * hero at its record position.
     */
    static final void resetMapState() {
        startPosX = -1;
        startPosY = -1;
        startFacingLeft = false;
        startCommand = 0;
        savedObjStates = null;
        removedCount = 0;
        savedCount = 0;
        savedRemovedCount = 0;
    }

    /**
     * Takes a checkpoint for the current level. It saves the state of each active actor except
     * kinds 458754 (the enemyObjs kind), 10 (the doorObjs kind), 262145 (the hero's kind) and
     * 196622, plus the serials removed so far and the tick. Actors of those kinds keep the state
     * loadActors gives them.
     */
    static final void saveMapState() {
        savedLevel = selectedLevel;
        savedCount = 0;
        savedObjStates = new int[128][];
        System.gc();
        // At most 128 states, since activeObjs holds at most 128 actors.
        for (int idx = 0; idx < activeCount; idx++) {
            if (activeObjs[idx].kind != 458754 && activeObjs[idx].kind != 10 && activeObjs[idx].kind != 262145 && activeObjs[idx].kind != 196622) {
                savedObjStates[savedCount] = activeObjs[idx].saveState();
                savedCount++;
            }
        }
        for (int idx = 0; idx < removedCount; idx++)
            savedRemovedSerials[idx] = removedSerials[idx];
        savedRemovedCount = removedCount;
        savedTick = tick;
    }

    /**
     * Only applies to the level the checkpoint was taken on. Each active actor whose serial
     * matches the first value of a saved state gets that state back.
     */
    static final void restoreMapState() {
        if (savedLevel != selectedLevel)
            return;
        for (int idx = 0; idx < savedRemovedCount; idx++)
            removedSerials[idx] = savedRemovedSerials[idx];
        removedCount = savedRemovedCount;
        for (int idx = 0; idx < activeCount; idx++) {
            for (int jdx = 0; jdx < savedCount; jdx++) {
                if (savedObjStates[jdx][0] == activeObjs[idx].serial)
                    activeObjs[idx].loadState(savedObjStates[jdx]);
            }
        }
        tick = savedTick;
    }

    /**
     * Sets the start point in 1/256 px from a pixel position and saves the map state.
     * loadActors then puts the hero there instead of at its record position, and runs
     * startCommand as a script command with param 1 when it is not 0.
     */
    static final void setStartPoint(int x, int y, boolean faceLeft, int command) {
        startPosX = x << 8;
        startPosY = y << 8;
        startFacingLeft = faceLeft;
        startCommand = command;
        saveMapState();
    }

    /**
     * Creates every actor of the level from actorRecords. Each record is a field count byte
     * followed by that many little-endian 16-bit fields: type, x, y and up to 14 params. Type 0
     * places the hero, type 17 starts a group, and other types pick an Actor kind and drawLayer.
     * The checkpoint, if any, is then reapplied and the start command run.
     */
    static final void loadActors() {
        nextSerial = 0;
        trackSerials = true;
        int pos = 0;
        int[] fields = new int[17];
        int[] params = new int[14];
        byte[] data = actorRecords;
        scriptMode = 0;
        int group = 0;
        while (pos < data.length) {
            for (int idx = 0; idx < 17; idx++)
                fields[idx] = 0;
            int fieldCount = data[pos++] & 0xFF;
            // The short cast sign-extends, so FF FF becomes -1.
            for (int idx = 0; idx < fieldCount; idx++)
                fields[idx] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            int type = fields[0];
            int x = fields[1];
            int y = fields[2];
            for (int j = 0; j < 14; j++)
                params[j] = fields[j + 3];
            int kind = -1;
            int layer = -1;
            // Timed mode loads one group at a time. Type 17 records switch the group, records
            // before currentStage's group are skipped, and the first later group stops the loop.
            // updateTimedStageIntro calls this once with stage 0 for the shared records, then again
            // with the real stage.
            if (timedMode) {
                if (group < currentStage && type != 17)
                    continue;
                if (group > currentStage)
                    break;
            }
            switch (type) {
                case 0:
                    scriptMode = 1;
                    // The record's position is used only when no start point was set. The hero is
                    // placed and the camera snapped to its target, so the level does not pan in.
                    if (startPosX == -1 && startPosY == -1) {
                        startPosX = x << 8;
                        startPosY = y << 8;
                        startFacingLeft = params[0] != 0;
                    }
                    registerActor(hero);
                    hero.reset(startPosX, startPosY, startFacingLeft);
                    updateCamera();
                    camera.posX = targetX;
                    camera.posY = targetY;
                    Actor.cameraX = camera.posX >> 8;
                    Actor.cameraY = camera.posY >> 8;
                    viewDirty = true;
                    break;
                case 1:
                    kind = 458754;
                    layer = 0;
                    break;
                case 4:
                    kind = 5;
                    layer = -1;
                    break;
                case 5:
                    kind = 131079;
                    layer = 3;
                    break;
                case 6:
                    kind = 6;
                    layer = 4;
                    break;
                case 7:
                    kind = 131080;
                    layer = 5;
                    break;
                case 8:
                    kind = 9;
                    layer = 11;
                    break;
                case 9:
                    kind = 10;
                    layer = 10;
                    break;
                case 10:
                    kind = 11;
                    layer = -1;
                    break;
                case 11:
                    kind = 524304;
                    layer = -1;
                    break;
                case 12:
                    kind = 524305;
                    layer = -1;
                    break;
                case 13:
                    kind = 524306;
                    layer = 9;
                    break;
                case 14:
                    kind = 19;
                    layer = 9;
                    break;
                case 15:
                    kind = 196621;
                    layer = 17;
                    break;
                case 16:
                    kind = 15;
                    layer = 16;
                    break;
                case 17:
                    group = params[0];
                    break;
                default:
                    break;
            }
            // Records of an unknown type make no actor, and the new Actor is not kept here.
            if (kind >= 0)
                new Actor(kind, layer, x, y, params);
        }
        trackSerials = false;
        System.gc();
        restoreMapState();
        if (startCommand != 0)
            runScriptCommand(startCommand, 1);
        System.gc();
    }

    /**
     * Finds segment index by skipping the earlier ones, each a 2-byte length plus that many bytes.
     * Example: if segment 0 has length 10, segment 1's length is at byte 13 and its code starts at
     * byte 15. Also sets hero flag 0x20000000, which endScript clears again.
     */
    static final void startScript(int index) {
        inScript = true;
        scriptPhase = 19;
        scriptSegment = 0;
        scriptPos = 1;
        scriptEnd = (scriptCode[scriptPos] & 0xFF) + ((scriptCode[scriptPos + 1] & 0xFF) << 8);
        while (scriptSegment < index) {
            scriptSegment++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = (scriptCode[scriptPos] & 0xFF) + ((scriptCode[scriptPos + 1] & 0xFF) << 8);
        }
        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptPc = scriptPos;
        scriptOps = 0;
        scriptWait = 0;
        hero.flags |= 0x20000000;
        scriptCamX = camera.posX & ~0xFF;
        scriptCamY = camera.posY & ~0xFF;
        scriptCamToX = 0;
        scriptCamToY = 0;
        camSteps = 0;
        scriptActors = new Actor[16];
        scriptVars = new int[32];
        dirtyFlags = -1;
        // Segment 0 of levels 0, 2 and 8 skips the bar animation: phase 9 does the setup and phase
        // 8 runs the first commands at once.
        if (index == 0 && (loadedLevel == 0 || loadedLevel == 2 || loadedLevel == 8)) {
            scriptPhase = 9;
            runScript();
            scriptPhase = 8;
            runScript();
        }
    }

    /**
     * Ends the scene. It clears the scene flags on hero and enemies and puts the hero back in mode
     * 1. If slot 0 holds an actor, the hero copies its facing bit and moves to its position 8 px
     * higher. If slot 0 ends on animation 63, 107 or 65, the hero is left in mode 27 with sub-mode
     * 63.
     */
    static final void endScript() {
        if (!inScript)
            return;
        inScript = false;
        captionId = -1;
        Actor.cmdIndex = -1;
        hero.flags |= 0x80000000;
        hero.flags &= 0xDFFFFFFF;
        hero.flags &= ~0x800000;
        hero.flags &= ~0x80000;
        hero.mode = 1;
        if ((hero.flags & 0x40000) != 0) {
            hero.setAnimation(47);
        } else {
            hero.setAnimation(0);
        }
        for (int idx = 0; idx < enemyCount; idx++)
            enemyObjs[idx].flags &= ~0x800000;
        if (scriptActors != null && scriptActors[0] != null) {
            if ((scriptActors[0].flags & 0x1) != 0) {
                hero.flags |= 0x1;
            } else {
                hero.flags &= ~0x1;
            }
            hero.posX = scriptActors[0].posX;
            hero.posY = scriptActors[0].posY - 2048;
            int anim;
            if ((anim = scriptActors[0].animId) == 63 || anim == 107 || anim == 65) {
                hero.flags |= 0x80000;
                hero.mode = 27;
                hero.subMode = 63;
                hero.params[7] = -1;
                hero.params[6] = -1;
                hero.params[11] = -1;
                hero.params[12] = -1;
                hero.setAnimation(hero.subMode);
            }
        }
        scriptActors = null;
        scriptVars = null;
    }

    // Interprets the cutscene bytecode until a wait, a blocking check or the segment end.
    static final void runScript() {
        // Phase 9 runs once while the bars close. It clears the hero's flag 0x80000000 and sets
        // 0x800000, sets 0x800000 on each enemy, and zeroes params 2 and 3 of kind-10 actors.
        if (scriptPhase == 9) {
            hero.flags &= 0x7FFFFFFF;
            hero.flags |= 0x800000;
            for (int i = 0; i < enemyCount; i++)
                enemyObjs[i].flags |= 0x800000;
            for (int i = 0; i < activeCount; i++) {
                if (activeObjs[i].kind == 10) {
                    activeObjs[i].params[2] = 0;
                    activeObjs[i].params[3] = 0;
                }
            }
        }
        if (scriptPhase >= 9)
            return;
        // captionTimer, set by command 2, counts frames only at phase 0 and hides the caption when
        // it runs out.
        if (scriptPhase == 0 && captionTimer > 0) {
            captionTimer--;
            if (captionTimer == 0) {
                captionId = -1;
                redrawFlags |= 2;
            }
        }
        // A finished segment ends the scene only after its last wait has run out.
        if (scriptPc == scriptEnd && scriptWait == 0) {
            endScript();
            return;
        }
        // Keys 0x10020 skip the scene once slot 0 exists. For the listed level and segment pairs
        // of a level in play (screen 16; a help page's scene runs on screen 8), skipping also runs
        // command 255, so the stage still starts.
        if ((prevKeys & 0x10020) != 0 && scriptActors[0] != null) {
            endScript();
            if (screenState == 16 && (selectedLevel == 1 && scriptSegment == 0 || selectedLevel == 3 && scriptSegment == 0 || selectedLevel == 4 && scriptSegment == 2 || selectedLevel == 9 && scriptSegment == 0))
                runScriptCommand(255, 0);
            return;
        }
        // Linear camera move: each frame covers 1/camSteps of what is left. Example: from 0 toward
        // 1000 in 4 steps gives 250, 500, 750, then 1000.
        if (camSteps > 0) {
            scriptCamX = ((camSteps - 1) * scriptCamX + scriptCamToX) / camSteps;
            scriptCamY = ((camSteps - 1) * scriptCamY + scriptCamToY) / camSteps;
            camSteps--;
        }
        // Slot actors with flag 0x8000000 apply their velocity once their animation ends. Slots
        // with flag 0x20000000 are frozen.
        for (int i = 0; i < 16; i++) {
            Actor a;
            if ((a = scriptActors[i]) != null && (a.flags & 0x20000000) == 0) {
                if ((a.flags & 0x8000000) != 0 && a.isAnimDone()) {
                    a.applyVelocity();
                    a.deltaX = 0;
                    a.deltaY = 0;
                }
                a.advanceFrame();
            }
        }
        // Runs opcodes until a wait, a blocking opcode 41 or the end of the segment. Operands
        // follow the opcode byte, and 16-bit operands are little-endian.
        do {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPc >= scriptEnd)
                return;
            int opStart = scriptPc;
            byte opCode = scriptCode[scriptPc++];
            scriptOps++;
            switch (opCode) {
                case 11: {
                    // Opcode 11 moves the camera to pixel (x, y) over steps frames, or at once if
                    // steps is 0. The position is stored negated in 1/256 px.
                    int x = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8);
                    int y = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8);
                    int steps = scriptCode[scriptPc++] & 0xFF;
                    scriptCamToX = -(x << 8);
                    scriptCamToY = -(y << 8);
                    if (steps == 0) {
                        scriptCamX = scriptCamToX;
                        scriptCamY = scriptCamToY;
                    }
                    camSteps = steps;
                    break;
                }
                // Opcode 21 puts a new actor in a slot, with type, drawLayer, position and one
                // param. Layer-0 actors get flag 0x4000000.
                case 21: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int type = scriptCode[scriptPc++] & 0xFF;
                    int layer = scriptCode[scriptPc++] & 0xFF;
                    int x = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8);
                    int y = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8);
                    int param = scriptCode[scriptPc++] & 0xFF;
                    scriptActors[slot] = new Actor(type, layer, x, y, param);
                    if (layer == 0)
                        scriptActors[slot].flags |= 0x4000000;
                    break;
                }
                case 22: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    scriptActors[slot] = null;
                    break;
                }
                // Opcodes 23 and 24 set and clear a 32-bit flag mask on a slot.
                case 23: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int mask = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8)
                            + ((scriptCode[scriptPc++] & 0xFF) << 16) + ((scriptCode[scriptPc++] & 0xFF) << 24);
                    scriptActors[slot].flags |= mask;
                    break;
                }
                case 24: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int mask = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8)
                            + ((scriptCode[scriptPc++] & 0xFF) << 16) + ((scriptCode[scriptPc++] & 0xFF) << 24);
                    scriptActors[slot].flags &= ~mask;
                    break;
                }
                // Opcode 25 pins a slot to an animation and frame with frameTick -1. 255 for both
                // sets frameTick to 0 instead.
                case 25: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int anim;
                    if ((anim = scriptCode[scriptPc++] & 0xFF) == 255)
                        anim = -1;
                    int animFrame;
                    if ((animFrame = scriptCode[scriptPc++] & 0xFF) == 255)
                        animFrame = -1;
                    if (anim < 0 && animFrame < 0) {
                        scriptActors[slot].frameTick = 0;
                        break;
                    }
                    scriptActors[slot].animId = anim;
                    scriptActors[slot].frame = animFrame;
                    scriptActors[slot].frameTick = -1;
                    break;
                }
                case 26: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int anim = scriptCode[scriptPc++] & 0xFF;
                    scriptActors[slot].setAnimation(anim);
                    break;
                }
                // Opcode 27 sets an animation number plus a script variable.
                case 27: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int anim = scriptCode[scriptPc++] & 0xFF;
                    int var = scriptCode[scriptPc++] & 0xFF;
                    scriptActors[slot].setAnimation(anim + scriptVars[var]);
                    break;
                }
                case 29: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    scriptActors[slot].applyVelocity();
                    break;
                }
                case 30: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int x = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8);
                    int y = (scriptCode[scriptPc++] & 0xFF) + ((scriptCode[scriptPc++] & 0xFF) << 8);
                    scriptActors[slot].posX = x << 8;
                    scriptActors[slot].posY = y << 8;
                    break;
                }
                case 33: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    int mode = scriptCode[scriptPc++] & 0xFF;
                    scriptActors[slot].subMode = mode;
                    break;
                }
                // Opcode 41 waits for the slot's animation to end. The pc is rewound and the count
                // undone, so the same opcode runs again next frame.
                case 41: {
                    int slot = scriptCode[scriptPc++] & 0xFF;
                    if (!scriptActors[slot].isAnimDone()) {
                        scriptPc = opStart;
                        scriptOps--;
                        return;
                    }
                    break;
                }
                // Opcode 42 waits n frames, 43 runs a command with a one-byte param, and 46 sets a
                // variable. Unknown opcodes use only their own byte.
                case 42:
                    scriptWait = scriptCode[scriptPc++] & 0xFF;
                    break;
                case 43:
                    runScriptCommand(scriptCode[scriptPc++] & 0xFF, scriptCode[scriptPc++] & 0xFF);
                    break;
                case 46: {
                    int var = scriptCode[scriptPc++] & 0xFF;
                    int value = scriptCode[scriptPc++] & 0xFF;
                    scriptVars[var] = value;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPc != scriptEnd);
    }

    /**
     * Slots are drawn from 15 down to 0, so slot 0 ends up on top. Errors from a slot are
     * swallowed.
     */
    static final void drawScriptActors() {
        if (scriptPhase >= 9)
            return;
        try {
            for (int i = 15; i >= 0; i--) {
                if (scriptActors[i] != null)
                    scriptActors[i].draw(paintGraphics);
            }
        } catch (Exception exception) {}
    }

    /**
     * Animates and draws the cutscene bars. The phase drops by 2 a frame from 19. Down to 9, both
     * bars grow from 24 to 88 px and meet at y 102. Below 9, the top bar shrinks to 16 px while
     * the bottom bar stays at 72, leaving the view open from y 30 to 118.
     */
    static final void drawCutsceneBars() {
        clipMain(0, 0, 176, 204);
        int top = 16;
        int bottom = 72;
        if (scriptPhase > 0) {
            scriptPhase -= 2;
            if (scriptPhase < 0)
                scriptPhase = 0;
            int size = (scriptPhase >= 9 ? 20 - scriptPhase : scriptPhase + 2) * 8;
            if (scriptPhase >= 9) {
                top = size;
                bottom = size;
            } else {
                if (size > 16)
                    top = size;
                if (size > 72)
                    bottom = size;
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        if ((redrawFlags & 0x1) != 0) {
            redrawFlags &= ~1;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 176, 14 + top);
            paintGraphics.setColor(-3407872);
            paintGraphics.drawLine(0, 13 + top, 176, 13 + top);
            paintGraphics.setColor(-8978432);
            paintGraphics.fillRect(0, 11 + top, 176, 2);
        }
        if ((redrawFlags & 0x2) != 0) {
            redrawFlags &= ~2;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 190 - bottom, 176, bottom + 14);
            paintGraphics.setColor(-3407872);
            paintGraphics.drawLine(0, 190 - bottom, 176, 190 - bottom);
            paintGraphics.setColor(-8978432);
            paintGraphics.fillRect(0, 191 - bottom, 176, 2);
            if (captionId != -1) {
                smallFont.setPalette(0);
                font.setPalette(2);
                if (screenState != 17)
                    font.drawMultiLineText(paintGraphics, getString(3, captionId), 88, 154, 3);
            }
        }
        // A skippable scene, one with an actor in slot 0, shows a right label.
        if (scriptActors != null && scriptActors[0] != null)
            drawSideLabels(paintGraphics, 41, 35);
    }

    /**
     * Command 1 repaints the bottom bar, 2 sets the caption time and 3 the caption. 100 to 199
     * activate the active and effect actors of that group with param. 241 to 244 lower or raise
     * hero energy or params[5], kept within 0 to 100. 250 plays music param, 251 starts segment
     * param, 254 frees the camera when param is 1, and 255 completes the level. 400 to 450 start
     * segment command - 400, and 500 completes the level.
     */
    static final void runScriptCommand(int command, int param) {
        if (command == 1) {
            redrawFlags |= 2;
        } else if (command == 2) {
            captionTimer = param;
        } else if (command == 3) {
            captionId = param;
            redrawFlags |= 2;
        } else if (command >= 100 && command <= 199) {
            for (int idx = 0; idx < activeCount; idx++) {
                if (activeObjs[idx].groupId == command)
                    activeObjs[idx].activate(param);
            }
            for (int idx = 0; idx < effectCount; idx++) {
                if (effectObjs[idx].groupId == command)
                    effectObjs[idx].activate(param);
            }
        } else if (command == 241) {
            hero.energy -= param;
            if (hero.energy < 0)
                hero.energy = 0;
        } else if (command == 242) {
            hero.energy += param;
            if (hero.energy > 100)
                hero.energy = 100;
        } else if (command == 243) {
            hero.params[5] -= param;
            if (hero.params[5] < 0)
                hero.params[5] = 0;
        } else if (command == 244) {
            hero.params[5] += param;
            if (hero.params[5] > 100)
                hero.params[5] = 100;
        } else if (command == 250) {
            playMusic(param);
        } else if (command == 251) {
            startScript(param);
        } else if (command == 255) {
            completeLevel(param);
        } else if (command == 254) {
            cameraFree = param == 1;
        }
        if (command >= 400 && command <= 450)
            startScript(command - 400);
        if (command == 500)
            completeLevel(0);
    }

    /**
     * Advances the tick unless Actor.boosted is set. During a scene only the script runs.
     * Otherwise the hero's per-tick flag and the params[0] markers are cleared, and each active
     * actor that is flagged 0x40000000 or visible steps once. Errors are swallowed.
     */
    private static void updateActorsTick() {
        try {
            if (!Actor.boosted)
                tick++;
            if (inScript) {
                runScript();
                return;
            }
            hero.flags &= ~0x100000;
            hero.params[0] = 0;
            // params[0] marks a carried actor for this tick only; a falling enemy (mode 7) keeps
            // its fall start there until it lands.
            for (int idx = 0; idx < enemyCount; idx++)
                if (enemyObjs[idx].mode != 7)
                    enemyObjs[idx].params[0] = 0;
            for (int idx = 0; idx < activeCount; idx++) {
                if ((activeObjs[idx].flags & 0x40000000) != 0 || activeObjs[idx].hasVisibilityFlag(1))
                    activeObjs[idx].step();
            }
        } catch (Exception exception) {}
    }

    /**
     * Works out the camera target in negated 1/256 px. Free mode moves it 4 px a frame toward the
     * free point. Otherwise the focus actor is placed 58 or 117 px from the left according to its
     * flag 0x1, and 117 px down. It is centred at 88 px instead when focusActor is set or the hero
     * has flag 0x80000 with both Actor targets present. Flag 0x20000 lifts it 32 px, and a hero
     * with no energy is centred and lifted 48 px.
     */
    static final void updateCamera() {
        if (cameraFree) {
            if (Math.abs(targetX + freeCamX) > 1024) {
                if (targetX < -freeCamX) {
                    targetX += 1024;
                } else {
                    targetX -= 1024;
                }
            } else {
                targetX = -freeCamX;
            }
            if (Math.abs(targetY + freeCamY) > 1024) {
                if (targetY < -freeCamY) {
                    targetY += 1024;
                    return;
                }
                targetY -= 1024;
                return;
            }
            targetY = -freeCamY;
            return;
        }
        Actor focus = hero;
        if (focusActor != null)
            focus = focusActor;
        if (focusActor == null && ((focus.flags & 0x80000) == 0 || Actor.rearTarget == null || Actor.frontTarget == null)) {
            targetX = -focus.posX + (((focus.flags & 0x1) == 0) ? 14848 : 29952);
        } else {
            targetX = -focus.posX + 22528;
        }
        targetY = -focus.posY + 29952;
        if (focusActor == null && (focus.flags & 0x20000) != 0)
            targetY -= 8192;
        if (!cameraFree && hero.energy <= 0) {
            targetX = -focus.posX + 22528;
            targetY -= 12288;
        }
        if ((prevKeys & 0x1010) != 0) {
            holdLeft++;
        } else {
            holdLeft = 0;
        }
        if ((prevKeys & 0x2040) != 0) {
            holdRight++;
        } else {
            holdRight = 0;
        }
        if ((prevKeys & 0x404) != 0) {
            holdUp++;
        } else {
            holdUp = 0;
        }
        if ((prevKeys & 0x900) != 0) {
            holdDown++;
        } else {
            holdDown = 0;
        }
        // Held direction keys add up to 48 px of lead, or 16 px upward, over 6 frames. Example:
        // left held for 3 frames adds 12288 * 3 / 6 = 6144, which is 24 px.
        targetX += (holdLeft < 6) ? (12288 * holdLeft / 6) : 12288;
        targetX -= (holdRight < 6) ? (12288 * holdRight / 6) : 12288;
        targetY += (holdUp < 6) ? (4096 * holdUp / 6) : 4096;
        targetY -= (holdDown < 6) ? (12288 * holdDown / 6) : 12288;
    }

    // Keeps the wrapped tile buffer in sync with the camera, redrawing only the exposed strips.
    static final void updateTileBuffer(int camPx, int camPy) {
        boolean full;
        // camPx and camPy are the view's top-left corner in map pixels. The buffer has 16 px of
        // slack across and 32 down. When the view leaves it, the buffer moves by whole cells and
        // only the cells brought in are drawn. Example: viewTileX 10 and camPx 140 give relPx -20,
        // so 2 columns, 8 and 9, are drawn. A move of a whole buffer or more redraws all of it.
        if (!(full = viewDirty)) {
            int relPx;
            if ((relPx = camPx - (viewTileX << 4)) < 0) {
                int deltaCells;
                if ((deltaCells = -relPx + 15 >> 4) >= 12) {
                    full = true;
                } else {
                    viewTileX -= deltaCells;
                    viewWrapX -= deltaCells;
                    if (viewWrapX < 0)
                        viewWrapX += 12;
                    drawCellRange(viewTileX, viewTileY, deltaCells, 13);
                }
            } else if (relPx > 16) {
                int deltaCells;
                if ((deltaCells = relPx - 1 >> 4) >= 12) {
                    full = true;
                } else {
                    viewTileX += deltaCells;
                    viewWrapX += deltaCells;
                    if (viewWrapX >= 12)
                        viewWrapX -= 12;
                    drawCellRange(viewTileX + 12 - deltaCells, viewTileY, deltaCells, 13);
                }
            }
        }
        if (!full) {
            int relPy;
            if ((relPy = camPy - (viewTileY << 4)) < 0) {
                int deltaCells;
                if ((deltaCells = -relPy + 15 >> 4) >= 13) {
                    full = true;
                } else {
                    viewTileY -= deltaCells;
                    viewWrapY -= deltaCells;
                    if (viewWrapY < 0)
                        viewWrapY += 13;
                    drawCellRange(viewTileX, viewTileY, 12, deltaCells);
                }
            } else if (relPy > 32) {
                int deltaCells;
                if ((deltaCells = relPy - 17 >> 4) >= 13) {
                    full = true;
                } else {
                    viewTileY += deltaCells;
                    viewWrapY += deltaCells;
                    if (viewWrapY >= 13)
                        viewWrapY -= 13;
                    drawCellRange(viewTileX, viewTileY + 13 - deltaCells, 12, deltaCells);
                }
            }
        }
        // A full redraw puts the buffer at the camera's cell, pulled back so it does not pass the
        // map's right or bottom edge. The excess becomes the starting wrap offset.
        if (full) {
            viewTileX = camPx >> 4;
            viewTileY = camPy >> 4;
            viewWrapX = 0;
            viewWrapY = 0;
            if (viewTileX > mapWidth - 12) {
                viewWrapX = viewTileX - (mapWidth - 12);
                viewTileX = mapWidth - 12;
            }
            if (viewTileY > mapHeight - 13) {
                viewWrapY = viewTileY - (mapHeight - 13);
                viewTileY = mapHeight - 13;
            }
            drawCellRange(viewTileX, viewTileY, 12, 13);
        }
        viewDirty = false;
        viewPixelX = camPx;
        viewPixelY = camPy;
    }

    /**
     * Draws a block of map cells into the ring buffer, clamped to the buffered window. Cell column
     * c lands at ((c - viewTileX + viewWrapX) % 12) * 16, and rows work the same way with 13.
     * Positions wrap past 192 and 208.
     */
    static final void drawCellRange(int startCol, int startRow, int cols, int rows) {
        int endCol = startCol + cols;
        int endRow = startRow + rows;
        if (startCol < viewTileX)
            startCol = viewTileX;
        if (endCol > viewTileX + 12)
            endCol = viewTileX + 12;
        if (startRow < viewTileY)
            startRow = viewTileY;
        if (endRow > viewTileY + 13)
            endRow = viewTileY + 13;
        if (startCol < endCol && startRow < endRow) {
            clipOffscreen(0, 0, 192, 208);
            int baseIndex = startRow * mapWidth;
            int baseX = (startCol + (viewWrapX - viewTileX)) % 12 << 4;
            int baseY = (startRow + (viewWrapY - viewTileY)) % 13 << 4;
            if (cols == 1) {
                int yPos = baseY;
                for (int row = startRow; row < endRow; row++) {
                    if (yPos >= 208)
                        yPos -= 208;
                    drawCell(offscreenGraphics, startCol + baseIndex, baseX, yPos);
                    baseIndex += mapWidth;
                    yPos += 16;
                }
            } else if (rows == 1) {
                int xPos = baseX;
                for (int col = startCol; col < endCol; col++) {
                    if (xPos >= 192)
                        xPos -= 192;
                    drawCell(offscreenGraphics, col + baseIndex, xPos, baseY);
                    xPos += 16;
                }
            } else {
                int xPos = baseX;
                for (int col = startCol; col < endCol; col++) {
                    if (xPos >= 192)
                        xPos -= 192;
                    int idx = baseIndex;
                    int yPos = baseY;
                    for (int row = startRow; row < endRow; row++) {
                        if (yPos >= 208)
                            yPos -= 208;
                        drawCell(offscreenGraphics, col + idx, xPos, yPos);
                        idx += mapWidth;
                        yPos += 16;
                    }
                    xPos += 16;
                }
            }
        }
    }

    /**
     * Copies the ring buffer into the 176 by 176 view at y 14. The ring's split point divides the
     * copy into 1, 2 or 4 rectangles.
     */
    static final void drawBackgroundTiles() {
        int baseX = viewWrapX << 4;
        int baseY = viewWrapY << 4;
        int drawX = (viewWrapX - viewTileX << 4) + viewPixelX;
        int drawY = (viewWrapY - viewTileY << 4) + viewPixelY;
        if (drawX > 192)
            drawX -= 192;
        if (drawY > 208)
            drawY -= 208;
        boolean singleCol = !(drawX >= baseX && drawX > 16);
        boolean singleRow = !(drawY >= baseY && drawY > 32);
        if (singleCol) {
            if (singleRow) {
                drawClippedImage(0, 14, 176, 176, 0 - drawX, 14 - drawY);
                return;
            }
            int height = 208 - drawY;
            drawClippedImage(0, 14, 176, height, 0 - drawX, 14 - drawY);
            drawClippedImage(0, 14 + height, 176, 176 - height, 0 - drawX, 14 + height);
            return;
        }
        if (singleRow) {
            int width = 192 - drawX;
            drawClippedImage(0, 14, width, 176, 0 - drawX, 14 - drawY);
            drawClippedImage(0 + width, 14, 176 - width, 176, 0 + width, 14 - drawY);
            return;
        }
        int width = 192 - drawX;
        int height = 208 - drawY;
        drawClippedImage(0, 14, width, height, 0 - drawX, 14 - drawY);
        drawClippedImage(0 + width, 14, 176 - width, height, 0 + width, 14 - drawY);
        drawClippedImage(0, 14 + height, width, 176 - height, 0 - drawX, 14 + height);
        drawClippedImage(0 + width, 14 + height, 176 - width, 176 - height, 0 + width, 14 + height);
    }

    /**
     * Copies one rectangle of the buffer to the screen. It is cut to y 30 to 118 while the scene
     * bars are settled, and to above y 139 while an alert shows.
     */
    static final void drawClippedImage(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY) {
        if (inScript && scriptPhase == 0) {
            if (clipY + clipH < 30)
                return;
            if (clipY < 30) {
                clipH -= 30 - clipY;
                clipY = 30;
            }
            if (clipY > 118)
                return;
            if (clipY + clipH > 118)
                clipH = 118 - clipY;
        }
        if (alertId >= 0) {
            if (clipY > 139)
                return;
            if (clipY + clipH > 139)
                clipH = 139 - clipY;
        }
        clipMain(clipX, clipY, clipW, clipH);
        paintGraphics.drawImage(offscreenImage, drawX, drawY, 0);
    }

    /**
     * Decodes tile tileIndex of paletteSprites[1]. A byte above 127 is a run of (byte - 128)
     * copies of the next byte's colour; any other byte is one pixel of that colour. Example: 83 05
     * gives three pixels of palette[5].
     */
    private static Image decodeTileImage(int tileIndex) {
        byte[] src = paletteSprites[1].pixelData;
        int offset = paletteSprites[1].pixelOffsets[tileIndex] & 0xFFFF;
        int[] palette = paletteSprites[1].palettes[0];
        int idx = 0;
        while (idx < 256) {
            int len;
            if ((len = src[offset++] & 0xFF) > 127) {
                byte val = src[offset++];
                len -= 128;
                while (len-- > 0)
                    tileRgb[idx++] = palette[val & 0xFF];
                continue;
            }
            tileRgb[idx++] = palette[len];
        }
        // Tiles of the menu background (loadedLevel 11) become red monochrome. The average of R, G
        // and B goes into the red byte, green and blue are cleared, and alpha is kept. Example:
        // 0xFF306090 becomes 0xFF600000.
        if (loadedLevel == 11) {
            for (int i = 0; i < 256; i++) {
                int gray = (((tileRgb[i] & 0xFF0000) >> 16) + ((tileRgb[i] & 0xFF00) >> 8) + (tileRgb[i] & 0xFF)) / 3;
                tileRgb[i] = tileRgb[i] & ~0xFFFFFF | gray << 16;
            }
        }
        // The image gets alpha only if some pixel is not fully opaque.
        boolean hasAlpha = false;
        for (int i = 0; i < 256; i++) {
            if ((tileRgb[i] & ~0xFFFFFF) != -16777216) {
                hasAlpha = true;
                break;
            }
        }
        return Image.createRGBImage(tileRgb, 16, 16, hasAlpha);
    }

    /**
     * Draws layer A for one cell, then layer B over it.
     */
    private static void drawCell(Graphics g, int cellIndex, int drawX, int drawY) {
        if (cellIndex >= 0 && cellIndex <= mapCells) {
            Image img;
            if (tileMapA != null && (img = tileImages[tileMapA[cellIndex] & 0xFF]) != null)
                g.drawImage(img, drawX, drawY, 0);
            short imgIndex;
            if ((imgIndex = cellImageIndex[cellIndex]) >= 0 && cellImages[imgIndex] != null)
                g.drawImage(cellImages[imgIndex], drawX, drawY, 0);
        }
    }

    static final void setShake(int duration) {
        shakeTime = duration;
    }

    /**
     * Moves the camera and draws the play view. The bound is minCamX = -((mapWidth * 16 - 176) <<
     * 8), so a map 30 cells wide allows down to -(304 << 8) = -77824. Each frame the camera moves
     * halfway to its target, or follows the script camera during a scene. Shake adds shakeTime / 2
     * px, alternating in sign.
     */
    private static void updateViewport() {
        if (!boundsReady) {
            minCamX = -(mapWidth * 16 - 176 << 8);
            minCamY = -(mapHeight * 16 - 176 << 8);
            boundsReady = true;
        }
        if (inScript) {
            camera.posX = scriptCamX;
            camera.posY = scriptCamY;
        } else {
            if (targetX > 0)
                targetX = 0;
            if (targetX < minCamX)
                targetX = minCamX;
            if (targetY > 0)
                targetY = 0;
            if (targetY < minCamY)
                targetY = minCamY;
            camera.posX = camera.posX + targetX >> 1;
            camera.posY = camera.posY + targetY >> 1;
            if (shakeTime > 0) {
                camera.posY += (shakeTime % 2 == 0) ? (shakeTime << 7) : -(shakeTime << 7);
                shakeTime--;
            }
        }
        if (camera.posX > 0)
            camera.posX = 0;
        if (camera.posX < minCamX)
            camera.posX = minCamX;
        if (camera.posY > 0)
            camera.posY = 0;
        if (camera.posY < minCamY)
            camera.posY = minCamY;
        Actor.cameraX = camera.posX >> 8;
        Actor.cameraY = camera.posY >> 8;
        cameraMoved = camera.posX >> 8 != lastCamPixelX || camera.posY >> 8 != lastCamPixelY;
        if (cameraMoved) {
            lastCamPixelX = camera.posX >> 8;
            lastCamPixelY = camera.posY >> 8;
        }
        if (cameraMoved) {
            for (int i = 0; i < backgroundCount; i++)
                backgroundObjs[i].updateVisibility();
        }
        // Actors of the listed kinds only update their visibility when the camera moves; all other
        // actors update every frame.
        for (int i = 0; i < activeCount; i++) {
            if (activeObjs[i].kind != 11 && activeObjs[i].kind != 15 && activeObjs[i].kind != 6 && activeObjs[i].kind != 131080 && activeObjs[i].kind != 131079
                    && activeObjs[i].kind != 524305 && activeObjs[i].kind != 524306 && activeObjs[i].kind != 19) {
                activeObjs[i].updateVisibility();
            } else if (cameraMoved) {
                activeObjs[i].updateVisibility();
            }
        }
        updateTileBuffer(-(camera.posX >> 8), -(camera.posY >> 8));
        drawBackgroundTiles();
        // The actor clip matches the tile clip used in drawClippedImage.
        int clipY = 14;
        int clipH = 176;
        if (inScript && scriptPhase == 0) {
            clipY = 30;
            clipH = 88;
        }
        if (alertId >= 0 && clipY + clipH > 139)
            clipH = 139 - clipY;
        clipMain(0, clipY, 176, clipH);
        for (int i = 0; i < backgroundCount; i++) {
            if (backgroundObjs[i].hasVisibilityFlag(1))
                backgroundObjs[i].draw(paintGraphics);
        }
        // Active objects draw in two passes, drawLayer 1 then 2, so drawLayer-2 objects appear on
        // top.
        for (int layer = 1; layer <= 2; layer++) {
            for (int i = 0; i < activeCount; i++) {
                if (activeObjs[i].kind != 5 && activeObjs[i].kind != 524304 && activeObjs[i].kind != 524305 && activeObjs[i].kind != 524306 && activeObjs[i].kind != 20
                        && activeObjs[i].drawLayer == layer && ((activeObjs[i].flags & 0x80000000) != 0 || activeObjs[i].hasVisibilityFlag(1))) {
                    activeObjs[i].draw(paintGraphics);
                }
            }
        }
        if (inScript)
            drawScriptActors();
        // Outside the timed run, level 1 draws snow and levels 4 and 7 draw smoke at a fixed map
        // point. Sparks show around the hero while Actor.boosted is set.
        if (!timedMode && selectedLevel == 1)
            drawSnow();
        if (Actor.boosted)
            drawSparks();
        // The smoke point is moved into screen space only when the camera moves. It is drawn while
        // it lies within 176 px of the view in each direction.
        if (!timedMode && (selectedLevel == 4 || selectedLevel == 7)) {
            if (cameraMoved) {
                if (selectedLevel == 4) {
                    effectX = 800;
                    effectY = 110;
                }
                if (selectedLevel == 7) {
                    effectX = 36;
                    effectY = 1154;
                }
                effectX += Actor.cameraX + 0;
                effectY += Actor.cameraY + 14;
                if (effectX >= -176 && effectX <= 352 && effectY >= -162 && effectY <= 366) {
                    effectVisible = true;
                } else {
                    effectVisible = false;
                }
            }
            if (effectVisible)
                drawSmoke(effectX, effectY);
        }
    }

    /**
     * Draws 32 streaks: the first 16 in two short segments, the other 16 in three longer ones.
     * They fall 10 px left and 20 px down a frame and respawn at the top when they leave the view.
     * They freeze while Actor.boosted is set.
     */
    private static void drawSnow() {
        if (snowInit == 0) {
            snowInit = 1;
            for (int i = 0; i < 32; i++) {
                snowX[i] = 0 + Math.abs(random.nextInt()) % 352;
                snowY[i] = 14 + Math.abs(random.nextInt()) % 176;
            }
        }
        paintGraphics.setColor(3355511);
        for (int i = 0; i < 16; i++)
            paintGraphics.drawLine(snowX[i], snowY[i], snowX[i] - 2, snowY[i] + 4);
        paintGraphics.setColor(5592473);
        for (int i = 0; i < 16; i++)
            paintGraphics.drawLine(snowX[i] - 2, snowY[i] + 4, snowX[i] - 4, snowY[i] + 8);
        paintGraphics.setColor(2237030);
        for (int i = 16; i < 32; i++)
            paintGraphics.drawLine(snowX[i], snowY[i], snowX[i] - 6, snowY[i] + 12);
        paintGraphics.setColor(4473992);
        for (int i = 16; i < 32; i++)
            paintGraphics.drawLine(snowX[i] - 6, snowY[i] + 12, snowX[i] - 8, snowY[i] + 16);
        paintGraphics.setColor(6710954);
        for (int i = 16; i < 32; i++)
            paintGraphics.drawLine(snowX[i] - 8, snowY[i] + 16, snowX[i] - 10, snowY[i] + 20);
        if (!Actor.boosted) {
            for (int i = 0; i < 32; i++) {
                snowX[i] -= 10;
                snowY[i] += 20;
                if (snowX[i] < 0 || snowY[i] > 190) {
                    snowX[i] = 0 + Math.abs(random.nextInt()) % 352;
                    snowY[i] = 14 + Math.abs(random.nextInt()) % 16 - 16;
                }
            }
        }
    }

    /**
     * Draws 40 sparks that spiral around a point 16 px above the hero. Each has a random direction
     * and a timer counting down from 200, and its line runs from the timer's spiral position to
     * the next one.
     */
    private static void drawSparks() {
        int originX = 0 + (camera.posX + hero.posX >> 8);
        int originY = 14 + (camera.posY + hero.posY >> 8) - 8 - 8;
        if (sparkInit == 0) {
            sparkInit = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * Actor.cosOf(angle);
                sparkY[i] = 10 * Actor.sinOf(angle);
                sparkTimer[i] = Math.abs(random.nextInt()) % 200;
            }
        }
        for (int i = 0; i < 40; i++) {
            sparkTimer[i]--;
            if (sparkTimer[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * Actor.cosOf(angle);
                sparkY[i] = 10 * Actor.sinOf(angle);
                sparkTimer[i] = 200;
            }
        }
        paintGraphics.setColor(0);
        for (int i = 0; i < 40; i++) {
            int t1 = sparkTimer[i];
            int x1 = sparkX[i] + t1 * Actor.cosOf(t1 * 10) >> 9;
            int y1 = sparkY[i] + t1 * Actor.sinOf(t1 * 10) >> 9;
            int t2 = sparkTimer[i] + 1;
            int x2 = sparkX[i] + t2 * Actor.cosOf(t2 * 10) >> 9;
            int y2 = sparkY[i] + t2 * Actor.sinOf(t2 * 10) >> 9;
            paintGraphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
        }
    }

    /**
     * Draws 40 lines around (originX, originY) in four colour groups of 10. The first two groups
     * move inward as their timers fall and the last two move outward. The timers freeze while
     * Actor.boosted is set.
     */
    private static void drawSmoke(int originX, int originY) {
        if (smokeInit == 0) {
            smokeInit = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                smokeDx[i] = 2 * Actor.cosOf(angle);
                smokeDy[i] = 2 * Actor.sinOf(angle);
                smokeTimer[i] = Math.abs(random.nextInt()) % 20;
            }
        }
        if (!Actor.boosted) {
            for (int i = 0; i < 40; i++) {
                smokeTimer[i]--;
                if (smokeTimer[i] <= 0) {
                    int angle = Math.abs(random.nextInt()) % 360;
                    smokeDx[i] = 2 * Actor.cosOf(angle);
                    smokeDy[i] = 2 * Actor.sinOf(angle);
                    smokeTimer[i] = 20;
                }
            }
        }
        paintGraphics.setColor(0);
        for (int i = 0; i < 10; i++) {
            int t = smokeTimer[i];
            int x1 = t * smokeDx[i] >> 8;
            int y1 = t * smokeDy[i] >> 8;
            paintGraphics.drawLine(originX + x1, originY + y1, originX + x1 + (x1 >> 1), originY + y1 + (y1 >> 1));
        }
        paintGraphics.setColor(51);
        for (int i = 10; i < 20; i++) {
            int t = smokeTimer[i];
            int x1 = t * smokeDx[i] >> 8;
            int y1 = t * smokeDy[i] >> 8;
            paintGraphics.drawLine(originX + x1, originY + y1, originX + x1 + (x1 >> 1), originY + y1 + (y1 >> 1));
        }
        paintGraphics.setColor(13421823);
        for (int i = 20; i < 30; i++) {
            int t = 20 - smokeTimer[i];
            int x1 = t * smokeDx[i] >> 8;
            int y1 = t * smokeDy[i] >> 8;
            paintGraphics.drawLine(originX + x1, originY + y1, originX + x1 + (x1 >> 1), originY + y1 + (y1 >> 1));
        }
        paintGraphics.setColor(16777215);
        for (int i = 30; i < 40; i++) {
            int t = 20 - smokeTimer[i];
            int x1 = t * smokeDx[i] >> 8;
            int y1 = t * smokeDy[i] >> 8;
            paintGraphics.drawLine(originX + x1, originY + y1, originX + x1 + (x1 >> 1), originY + y1 + (y1 >> 1));
        }
    }

    /**
     * Blocks key events for frames frames and clears all held and new keys, so a key held through
     * a screen change does not act on the next screen.
     */
    static final void setInputLock(int frames) {
        inputLock = frames;
        prevKeys = 0;
        newKeys = 0;
        keys = 0;
    }

    /**
     * keys takes the bit of the last key pressed only, replacing any other. Up, left and right
     * presses also feed the double-tap detector.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLock > 0)
            return;
        keys = mapKey(keyCode);
        if ((keys & 0x404) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 1 && now - lastTapTime < 500L) {
                tapState = 2;
                lastTapTime = 0L;
            } else {
                tapState = 1;
                lastTapTime = now;
            }
        }
        if ((keys & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 3 && now - lastTapTime < 500L) {
                tapState = 4;
                lastTapTime = 0L;
            } else {
                tapState = 3;
                lastTapTime = now;
            }
        }
        if ((keys & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - lastTapTime < 500L) {
                tapState = 6;
                lastTapTime = 0L;
                return;
            }
            tapState = 5;
            lastTapTime = now;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLock > 0)
            return;
        keys = mapKey(keyCode);
    }

    /**
     * A key that a paint has already seen is simply cleared. A key released before any paint saw
     * it stays in keys and is flagged in releasedKeys, so the next paint still sees the press
     * once.
     */
    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((prevKeys & key) != 0) {
            keys &= ~key;
            return;
        }
        releasedKeys |= key;
    }

    /**
     * Digit codes 48 to 57 (KEY_NUM0 to KEY_NUM9) map to bits 1 to 512, and KEY_POUND and KEY_STAR
     * get their own bits. Code 11 and each listed negative code map to one bit above those. Any
     * other code maps to 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -25:
                return 1048576;
            case -23:
                return 131072;
            case -22:
                return 65536;
            case -21:
                return 32768;
            case -20:
                return 16384;
            case -6:
                return 2048;
            case -5:
                return 8192;
            case -2:
                return 4096;
            case -1:
                return 1024;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Looks up a string in one of the loaded StringTable tables: 0 and 1 are loaded at start-up
     * and 3 per level.
     */
    static final String getString(int table, int id) {
        return StringTable.get(table, id);
    }

    /**
     * Resets the clip to the full surface of g, offscreen or screen, then narrows it. Calling
     * setClip first keeps an earlier clip from shrinking the new one.
     */
    private static void clipTo(Graphics g, int x, int y, int w, int h) {
        if (g == offscreenGraphics) {
            g.setClip(0, 0, 192, 208);
        } else {
            g.setClip(0, 0, 176, 204);
        }
        g.clipRect(x, y, w, h);
    }

    private static void clipMain(int x, int y, int w, int h) {
        paintGraphics.setClip(0, 0, 176, 204);
        paintGraphics.clipRect(x, y, w, h);
    }

    private static void clipOffscreen(int x, int y, int w, int h) {
        offscreenGraphics.setClip(0, 0, 192, 208);
        offscreenGraphics.clipRect(x, y, w, h);
    }

    /**
     * Closes any player that reports STOPPED.
     */
    public final synchronized void playerUpdate(Player sourcePlayer, String event, Object eventData) {
        if (STOPPED.equals(event))
            sourcePlayer.close();
    }
}
