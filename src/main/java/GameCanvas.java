/*
 * Runs the whole game on one full-screen canvas. The constructor shows the canvas and starts a
 * thread whose run loop repaints about every 20 ms. Each paint latches key bits, then switches on
 * the static gameState to draw and update the intro, title, menus, level loading, play, dialogs,
 * pause and exit screens. Where the target state needs menu images, moves go through setGameState.
 * Elsewhere the code assigns gameState directly and relies on images already loaded. Level
 * scripts, tile maps and animation tables are read big-endian from resources. Saves go to the
 * ARPG1 record store, and one MIDI Player holds the music. Nearly all state is static and shared
 * with SceneManager, GameActor, TextRenderer and DialogBox.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can start a frame thread on this same instance. All
 * drawing still happens inside paint, which run forces through repaint followed by
 * serviceRepaints.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Hint arrow drawn by drawStatusBars while arrowState is 0. It is loaded lazily the first time
     * it is needed.
     */
    private Image arrowImage;
    /**
     * Cycles from 0 up past 10 and back to 0. The arrow is visible only on counts 6 to 9, so it
     * blinks.
     */
    private int arrowTimer;
    private Image introImage;
    private Image titleImage;
    /**
     * The public sprite sheets below are loaded lazily by loadGameImages. releaseImages clears
     * most of them between levels, but ceoImage, dongzhuoImage and diaochanImage are not cleared
     * there, so once loaded they stay in memory.
     */
    public static Image drugImage;

    public static Image peopleImage;

    public static Image ceoImage;

    public static Image npc01Image;

    public static Image npc02Image;

    public static Image bishaImage;

    public static Image daoguangImage;

    public static Image dongzhuoImage;

    public static Image diaochanImage;

    /**
     * loadGameImages loads this only when gateId is 6 or 19.
     */
    public static Image bossImage;

    /**
     * Set in the constructor before the frame thread starts, so repaintNow can reach the canvas
     * from static code.
     */
    private static GameCanvas instance;

    /**
     * Logical layout size used by every screen routine. The device's real size is kept separately
     * in screenWidthPx/screenHeightPx and canvasWidth/canvasHeight.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    /**
     * loadLevel sets this to true on every call. The end of dialog 3 reloads gate 1 only when it
     * has become false.
     */
    public static boolean cameraMoving;

    /**
     * Reset to 0 together with cameraSlot at the start of each level load.
     */
    public static int cameraX;

    /**
     * Index of the actor the camera follows. It is reset to 0 per level, set to 8 when dialog 18
     * ends, and set by setSceneMode mode 2.
     */
    public static int cameraSlot;

    private static int startupPhase;

    /**
     * Multi-purpose frame counter. State 3 uses it to clear the screen only once, state 11 counts
     * with it, and it is set to -1 or 0 as a marker on several transitions.
     */
    private static int stateTimer;

    /**
     * Value from 1 to 7 taken from menuOrder. updateMainMenu uses it to pick one of seven equal
     * horizontal strips of menu.png, and to choose the action on confirm.
     */
    private static int menuItem = 1;

    public static Random random = new Random();

    private static SceneManager scene;

    /**
     * The arguments are the MIDP constants FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and SIZE_SMALL
     * (8). paint sets this font on every frame.
     */
    private static Font font =
            Font.getFont(64, 0, 8);
    /**
     * Cached in run before the loop starts. Soft-key labels, dialog layout and credit line spacing
     * are all computed from it.
     */
    private static short fontHeight;

    /**
     * Valid only while paint runs: paint stores the screen Graphics here and clears it at the end.
     * Every static draw helper writes through it, so none of them may be called outside paint.
     */
    public static Graphics graphics;

    /**
     * Off-screen Graphics created at loading step 14. Its image is dropped from tempImage right
     * away, and the Graphics keeps it alive.
     */
    private static Graphics bufferGraphics;

    /**
     * Bits are ORed in by keyPressed and keyRepeated (through mapKey) and removed by keyReleased,
     * all on the event thread, and paint samples them once per frame.
     */
    private static int keyState;
    /**
     * Edge bits: keys whose bits are set now but were not set at the previous paint. A key
     * therefore counts as pressed for exactly one frame, and a repeat event adds no new edge
     * because its bit is already held.
     */
    public static int keysPressed;
    /**
     * Snapshot of keyState taken at the start of the previous paint. keyReleased uses it to tell
     * whether paint has already seen a key.
     */
    public static int keysHeld;
    /**
     * Collects releases of keys that paint had not yet sampled. Their bits stay in keyState so a
     * quick tap still registers for one frame, and then paint clears keyState wholesale.
     */
    private static int keyReleasedBits;
    /**
     * While positive, keyPressed and keyRepeated ignore input. run decrements it once per frame,
     * and showNotify sets it to 2 to swallow keys held across a resume.
     */
    private static int inputLockTimer;

    /**
     * Starts at 888, the logo and intro sequence. The value 0 ends the run loop and destroys the
     * MIDlet, and every other value selects a branch of paint's switch.
     */
    public static int gameState = 888;

    /**
     * While true, run neither repaints nor counts frames, and frameWait spins without painting.
     */
    public static boolean paused;
    /**
     * Set by hideNotify. While set, run skips its per-frame delay.
     */
    private static boolean pausedByHide;

    /**
     * Raw tile map bytes read by loadTileset from a single layer. getTileType reads the first byte
     * of each tile's entry at index (row * columns + column) * 2.
     */
    private static byte[][] tileBytes = new byte[1][];
    /**
     * Map size in tiles, taken from the header of the tile file. getTileType treats any cell at or
     * beyond these bounds as type 1.
     */
    public static int[] mapColumns;
    public static int[] mapRows;
    private static int[] tileBytesLen;
    /**
     * Width of each stage layer in tiles, worked out in loadLevel stage 2 as image width divided
     * by tileWidth.
     */
    private static int[] layerWidths = new int[2];

    private static Image[] stageImages = new Image[3];
    private static Image[] backgroundImages = new Image[2];
    private static Image tempImage;

    /**
     * Slot 0 holds the cover image. setGameState(5) loads it for the main menu, drawCredits loads
     * it when needed, and leaving the menu through the default branch of setGameState frees it.
     */
    private static Image[] screenImages = new Image[4];
    /**
     * Off-screen buffer size, rounded down to whole tiles once two tiles of margin have been
     * added. The values are worked through at loading step 14.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Defaults to 16 but is overwritten by the header of the tile file. The rounding at loading
     * step 14 masks with ~(tileWidth - 1), so that step needs a power-of-two tile size.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;

    private static Image kuangImage;
    private static Image luandouImage;
    private static Image nvzhujiao01Image;
    private static Image nvzhujiao02Image;
    private static Image xiaochoupaoImage;
    private static Image magicHongtaoImage;
    private static Image magicXiaochouImage;
    private static Image bingciImage;
    private static Image itemImage;
    private static Image heitaoguaiImage;
    private static Image guangzhijianImage;
    private static Image huilibiaoImage;
    private static Image heitaoImage;
    private static Image levelUpImage;
    private static Image jianyuImage;
    public static Image numImage;
    private static Image num2Image;

    private static Image[] heroImages = new Image[3];

    /**
     * Character stats addressed as heroIndex * 9 plus an offset. The stats screen and
     * setupPlayerStats use offset 0 for level, 2/3 for HP and max HP, 4/5 for MP and max MP, 6 for
     * attack, 7 for defense, and 11/12 for experience and the experience needed.
     */
    public static int[] playerStats = {1, 1, 500, 500, 500, 500, 30, 10, 0, 10, 10, 0, 100,
            1, 1, 500, 500, 500, 500, 30, 10, 0, 10, 10, 0, 100};

    public static int playerCount = 3;

    /**
     * Spawn data for the next level. Entries 1 and 2 are pixel x and y, and loadLevel shifts them
     * left by 8 into the fixed-point actor coordinates (pixel * 256).
     */
    public static int[] stageSpawn = new int[3];

    public static boolean soundEnabledFlag = false;

    public static boolean loadFlag = false;
    /**
     * Selects one of three key-code tables in mapKey. Mode 1 is the FullCanvas arrow and soft-key
     * codes, and the other two serve devices that report different codes.
     */
    private static int keyMapMode = 1;
    /**
     * Loop counter for frameWait, which starts it at -1 and paints until it reaches 1.
     */
    private static int repaintCounter;
    private long frameStartTime;
    /**
     * Step counter for the state 3 boot loader. It advances once per frame: step 2 creates the
     * SceneManager, step 13 loads animation data, step 14 builds the off-screen buffer, and step
     * 16 moves to the title screen.
     */
    private static int loadingStep;

    /**
     * Current level number. It selects /script<gateId>.bin, indexes levelOfGate for the
     * background, sets the experience per kill, and enables gate-specific cases in loading, the
     * hint arrow and transitions.
     */
    public static int gateId;

    /**
     * Music switch used by every playSound call site. hideNotify saves it in savedSoundOn and
     * forces it to false; the pause screen restores it.
     */
    private static boolean soundOn = true;

    /**
     * True while updatePlay shows a dialog instead of updating the scene. startDialog ignores new
     * requests while it is set.
     */
    public static boolean dialogActive = false;

    private static boolean menuResetFlag;

    public static Image[] hitImages = new Image[1];

    /**
     * Phase of the level loader loadLevel. 0 loads the script and covers the screen, 1 reloads
     * images and the tile map, 2 loads the background and prepares the scene, 3 shows loading
     * text, 7 uncovers the level, and 8 enters play. It starts at 1, so the first load skips the
     * script step until initNewGame or resetToMenu sets it to 0.
     */
    private int loadStage = 1;

    /**
     * Side length, in pixels, of the black squares drawn by drawWipe, one in each 16-pixel cell.
     * Growing it to 16 covers the screen, and shrinking it below 0 reveals the screen.
     */
    private int wipeFrame;

    /**
     * Index into dialogLines. updatePlay also uses it to pick the speaker label and the action run
     * when the dialog ends.
     */
    public static int dialogId;
    /**
     * Counts the pages the player has advanced through in the current dialog. startDialog resets
     * it.
     */
    private static int dialogPage;

    /**
     * Dialog strings indexed by dialogId. The speaker switch and the chaining switch in updatePlay
     * are keyed to these same positions, so inserting or reordering an entry shifts every dialog
     * after it.
     */
    private String[] dialogLines = {"放开她! ",
            "吕哥哥，救我!",
            "小美人，赶紧跟我走吧，哈哈哈哈哈!",
            "任务提示 : 救出貂蝉",
            "新手提示 :方向键上/2键：向上移动，方向键下/8键：向下移动，方向键左/4键：向左移动，方向键右/6键：向右移动，中键/5键：攻击",
            "技能键：7",
            "\u534e\u96c4\uff01\uff1f",
            "\u592a\u5e08\u8463\u5353\u547d\u6211\u5b88\u4f4f\u6b64\u95e8\uff0c\u4e0d\u8bb8\u4efb\u4f55\u4eba\u8fdb\u53bb\uff01",
            "\u5982\u679c\u6211\u8981\u8fdb\u53bb\u5462\uff1f",
            "\u54c8\u54c8\u54c8\uff0c\u90a3\u5c31\u4e0d\u8981\u602a\u5144\u5f1f\u5566\u3002",
            "\u6742\u9c7c\u534e\u96c4\u5feb\u5feb\u7ed9\u6211\u95ea\u5f00\uff01",
            "\u65e9\u5c31\u60f3\u8ddf\u4f60\u4e00\u8f83\u9ad8\u4f4e\u4e86\uff0c\u51fa\u62db\u5427\uff01",
            "\u54fc\uff01\u5c31\u51ed\u4f60\uff01",
            "\u5415\u54e5\u54e5\uff0c\u4f60\u6765\u6551\u6211\u4e86\uff01",
            "\u4f60\u6ca1\u4e8b\u5427\u3002",
            "\u6211\u6ca1\u4e8b\u3002",
            "\u8463\u5353\u54ea\u91cc\u53bb\u4e86\uff1f",
            "\u8463\u5353\u542c\u95fb\u534e\u96c4\u88ab\u4f60\u6253\u8d25\u5c31\u9003\u8dd1\u4e86\u3002",
            "\u4eca\u5929\u6211\u5c31\u5a36\u4f60\u8fc7\u95e8\uff01\u54c8\u54c8\u54c8\u3002",
            "\u5415\u5e03,\u5feb\u4ea4\u51fa\u8c82\u8749!",
            "\u5c31\u51ed\u4f60\u4eec\u3002",
            "\u66f9\u4e1e\u76f8\u547d\u6211\u5c06\u8c82\u8749\u5e26\u5230\u5927\u8425\uff01\u4e1e\u76f8\u5927\u540d\u8c01\u4eba\u4e0d\u77e5\uff0c\u8bc6\u76f8\u7684\u8d76\u7d27\u4ea4\u51fa\u8c82\u8749\u3002\u54c8\u54c8\u54c8\u3002\u3002",
            "\u4e00\u7fa4\u6742\u9c7c\uff01\u4e00\u8d77\u4e0a\u6765\u5427\uff01",
            "\u4efb\u52a1\u63d0\u793a: \u5c06\u8c82\u8749\u5e26\u5230\u5b89\u5168\u5730\u5e26",
            "\u53ef\u7b97\u5b89\u5168\u4e86\u3002",
            "\u5415\u54e5\u54e5\uff0c\u66f9\u64cd\u6015\u662f\u8fd8\u4f1a\u6765\u627e\u6211\u4eec\u9ebb\u70e6\u7684\u3002",
            "\u8749\u59b9\u59b9\u3002\u4f60\u4e14\u5b89\u5fc3\u518d\u6b21\u4fee\u517b\u3002\u5f85\u6211\u53bb\u4f1a\u4f1a\u66f9\u64cd\uff0c\u53eb\u4ed6\u770b\u770b\u6211\u8fd9\u65e0\u53cc\u753b\u621f\u7684\u5a01\u529b\uff01",
            "\u5415\u54e5\u54e5\uff0c\u4f60\u53ef\u8981\u5c0f\u5fc3\u554a\uff01",
            "\u5c31\u51ed\u4f60\u4e00\u4eba\uff0c\u4e5f\u6562\u6765\u6211\u66f9\u8425\uff01",
            "\u53eb\u66f9\u64cd\u5feb\u4e9b\u51fa\u6765\uff01",
            "\u7b11\u8bdd\uff01\u60f3\u89c1\u66f9\u4e1e\u76f8\uff0c\u5148\u8fc7\u6211\u8bb8\u891a\u8fd9\u5173\uff01",
            "\u90a3\u5c31\u6765\u5427\uff0c\u53eb\u6211\u770b\u770b\u6b66\u75f4\u8bb8\u891a\u5230\u5e95\u6709\u591a\u5389\u5bb3\uff01"};

    /**
     * Frames spent in drawLoading. It drives the dot animation, and loadLevel stage 3 waits until
     * it exceeds 36.
     */
    private int loadTimer;

    /**
     * Set by keyPressed while the title screen (state 999) is up, even when input is locked. The
     * title screen checks it and goes to the main menu.
     */
    private boolean titleKeyPressed;

    /**
     * State saved by hideNotify, restored when the pause screen is dismissed.
     */
    private int savedState;
    private static boolean savedSoundOn;

    /**
     * Incremented by run every frame and cleared by loadLevel. updatePlay uses frameCounter / 5 %
     * 2 to switch the draw colour every five frames.
     */
    public static int frameCounter;

    /**
     * Minimum frame period. run busy-waits until 20 ms have passed since the frame started, which
     * caps the loop at about 50 frames per second.
     */
    private long frameDelayMs = 20L;

    /**
     * Script records handed to scene.loadScript. loadScriptBytes replaces the whole array, and a
     * failed load keeps the previous contents.
     */
    private static byte[] scriptData;

    /**
     * Set when continuing a saved game, before the level is loaded.
     */
    public static boolean arriveAtEntrance;

    /**
     * When a mode-3 wipe ends, the next gate is chapterId % 100. Dialog 23 sets it to 7.
     */
    public static int chapterId;

    /**
     * Counts 0 to 3 and wraps around. The title prompt is drawn only at 2 and 3, so it blinks with
     * a four-frame period.
     */
    private int titleBlink;

    /**
     * Selected entry from 0 to 4 on the selection screen (state 102). It indexes unlockFlags,
     * heroCount, levelDescriptions and, doubled, heroStatIndex.
     */
    private static int heroSelect;
    /**
     * A value of 1 stops the selection screen from starting that entry, and a value of 5 draws an
     * extra marker. initNewGame resets entries 0 to 3 to 0 and entry 4 to 1.
     */
    private static int[] unlockFlags = {0, 0, 0, 0, 1};
    /**
     * Number of small 11-pixel icons drawn for each selection entry.
     */
    private static int[] heroCount = {1, 2, 3, 4, 5};
    /**
     * Pairs of numbers per selection entry, read at heroSelect * 2 and heroSelect * 2 + 1. They
     * are drawn either side of a short separator.
     */
    private static int[] heroStatIndex = {1, 10, 15, 20, 25, 30, 35, 40, 50, 50};

    private String[] levelDescriptions = {"这是王国边界方片将军的领地，没有人可以轻易越过王国边境………",
            "王宫花园已被重兵把守，做为最后一个进入古堡的屏障。梅花将军负责终日守卫在王宫花园。",
            "王宫内已危机重重，这里不再是王子熟悉的家，而变成了危机四伏的陷阱……",
            "国王和大臣们商议重要事情的地方。也是现在最危险的地方，因为大魔法师知道通过了这里就能找到他。",
            "这本是国王加冕继承王位的圣地，现却成了大法师的巢穴。赶紧干死BOSS。"};

    /**
     * Indexed by heroIndex on the state 100 screen, which steps heroIndex by 2.
     */
    private String[] heroDescriptions = {"男主角乔伊王子，勇敢的王子擅长剑术。天性善良的他面对邪恶毫不畏惧。也是王国的唯一继承人。",
            "女主角丽莎公主，王子的小妹。从小喜爱箭术，理想成为世界闻名的神射手。",
            "女主角艾达公主，王子的大妹。不居住在王宫中，喜爱法术，常年研究魔法。"};

    /**
     * Chooses between the resume screen and the failure screen in state 9, and hides the play
     * soft-key images in drawStatusBars.
     */
    private static boolean gameOverFlag;

    public static int menuIndex;

    public static boolean helpFlag = false;

    /**
     * When non-zero, updatePlay draws a flash overlay and counts this up to 10, then clears it.
     */
    private static int flashTimer;

    /**
     * Entry 0 is the HUD frame, and entries 1 and 2 are the HP and MP fill images that
     * drawStatusBars clips to the current ratio. They are loaded from Gui_1 to Gui_3.
     */
    private static Image[] hudBars = new Image[4];

    /**
     * Soft-key graphics. Entries 0 and 3 are used during play, and entries 1 and 2 on the
     * menu-style screens. The default branch of setGameState frees entries 1 and 2.
     */
    private static Image[] buttonImages = new Image[4];

    /**
     * While true, updatePlay runs a mode-3 wipe every frame. When the wipe completes, the flag is
     * cleared and the next gate is chosen.
     */
    public static boolean transitionFlag;

    /**
     * Maps each gateId (0 to 37) to a background set: loadLevel loads /Level_<n+1>_0.png for the
     * value n.
     */
    public static int[] levelOfGate =
            {0, 2, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 2, 2, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 2, 2, 2, 0, 0, 0, 1, 1, 1, 2,};

    private int menuSelection = 0;
    private Image menuImage;
    private Image selectImage;
    /**
     * Main-menu cursor from 0 to 6, wrapping at both ends. It is turned into menuItem through
     * menuOrder.
     */
    private int menuCursor;

    /**
     * True for a fresh game. When dialog 4 ends, setupPlayerStats runs only while this is set, so
     * a continued game keeps its loaded stats.
     */
    private boolean newGameFlag = true;

    /**
     * Maps the cursor position to a menu item. It is the identity here, so reordering the menu
     * only requires changing this table.
     */
    private int[] menuOrder = {1, 2, 3, 4, 5, 6, 7};

    private int[] menuCost = {1, 7, 4, 5, 6, 6, 6};

    /**
     * Lazily loaded backdrop and label sheet for the exit and more-games screens. Their pieces are
     * cut out of more.png with clip rectangles.
     */
    private static Image lastImage;

    private static Image moreImage;

    /**
     * Real canvas size, set in initScreenLayout. Unlike screenWidth and screenHeight, the exit
     * screens lay out with it.
     */
    private static int canvasWidth = screenWidth;
    private static int canvasHeight = screenHeight;

    /**
     * Scrolled by drawCredits in state 12.
     */
    private String[] helpTexts = {"为了拯救被夺走灵",
            "魂的男友爱德华，",
            "亚娜将深入世界各",
            "地进行冒险，搜集",
            "时光碎片，希望可",
            "以逆转时间，找回",
            "爱德华的灵魂。"};

    /**
     * Scrolled by drawCredits in state 13. After it, drawCredits returns to the main menu instead
     * of loading a level.
     */
    private String[] endTexts = {"恭喜你通关！",
            "即将返回主菜单",
            "     "};

    /**
     * Frames waited before the text starts scrolling, up to 30. After scrolling it counts back
     * down and doubles as the height of the closing black bars.
     */
    private int creditPause = 0;

    /**
     * Pixels scrolled so far. It grows by creditSpeed each frame until all lines have passed the
     * top.
     */
    private int creditOffset = 0;

    private int creditDone = 0;

    /**
     * 1 normally and 8 while the down-arrow/8 bit (0x900) is held.
     */
    private int creditSpeed = 1;

    /**
     * Selected character. Its stats live at heroIndex * 9 in playerStats. Screens step it by 2,
     * and new games and continues reset it to 0.
     */
    public static int heroIndex = 0;

    /**
     * Copied into skillTable[0] on every new-game path.
     */
    private int[] initialSkills =
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 41, 2, 2, 81, 61, 2, 2, 2, 41, 1, 2, 11, 81, 2, 2, 2, 1, 41, 1, 81, 11, 2, 2, 2, 2, 71, 91, 11, 2, 2, 2, 2, 71, 31, 21, 51, 21, 2, 2, 2, 31, 71, 2, 21, 51, 2, 2, 2, 31, 2, 2, 2, 51, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * One 72-entry row per character, overwritten in row 0 by initialSkills when a new game
     * starts.
     */
    private static int[][] skillTable = {
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 83, 63, 2, 2, 2, 43, 3, 2, 13, 83, 2, 2, 2, 3, 43, 0, 83, 13, 2, 2, 2, 2, 70, 91, 10, 2, 2, 2, 2, 73, 33, 20, 53, 23, 2, 2, 2, 33, 73, 2, 23, 53, 2, 2, 2, 33, 2, 2, 2, 53, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 40, 2, 2, 80, 60, 2, 2, 2, 40, 0, 2, 10, 80, 2, 2, 2, 2, 40, 0, 80, 10, 2, 2, 2, 2, 30, 90, 10, 2, 2, 2, 2, 70, 30, 20, 50, 20, 2, 2, 2, 30, 70, 2, 20, 50, 2, 2, 2, 30, 2, 2, 2, 50, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 73, 63, 2, 2, 2, 43, 3, 2, 13, 63, 2, 2, 2, 3, 43, 0, 63, 13, 2, 2, 2, 2, 80, 91, 10, 2, 2, 2, 2, 83, 53, 20, 33, 23, 2, 2, 2, 53, 83, 2, 23, 33, 2, 2, 2, 53, 2, 2, 2, 30, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}};

    /**
     * Press feedback for the two arrow buttons: 1 for left, 2 for right, then +5 per frame until
     * it passes 20. The button looks pressed while selectHold % 5 matches, so pressing right gives
     * 2, 7, 12, 17 (highlighted) and then 0.
     */
    private int selectHold;

    /**
     * Two blocks of 11 per-character bonuses at heroIndex / 2 * 11. addExperience adds entries 0
     * to 3 to max HP, max MP, attack and defense, and raises entry 4 every third level. New games
     * set entries 6 to 9 to 1.
     */
    private static int[] bonusTable = new int[22];

    /**
     * While false, updatePlay fills the screen with the colour in hudValue after drawing the
     * background and before drawing the scene.
     */
    private static boolean hudHidden = true;
    private static int hudValue;

    /**
     * Five floating experience numbers, four ints each: the value (0 when the slot is free), world
     * x, world y, and the rise in pixels. updatePlay moves each one up 3 pixels per frame and
     * frees it once the rise passes 30.
     */
    private static int[] popupData = new int[20];
    private static boolean popupActive;

    /**
     * Experience needed, indexed by the level before the level-up. Because setupPlayerStats starts
     * level 1 at 132 and addExperience then reads expTable[1], both level 1 and level 2 need 132,
     * and level 3 needs 440.
     */
    private static int[] expTable = {0, 132, 440, 830, 1530, 2450, 3570, 5680, 7350, 9250, 11900, 14900, 17500, 20400, 23450, 26750, 33700, 38600, 43780, 50300, 58350, 64640, 72500, 80750, 89430, 101300, 112350, 122500, 133070, 144100, 162000, 174100, 186650, 204900, 220320, 236250, 256600, 275730, 295500, 315900, 339120, 365310, 392370, 418000, 446700, 483570, 534060, 581202, 648000, 714450, 810000};
    private static int popupPhase;

    /**
     * The only audio player. stopMusic closes it and sets it to null before loadSound creates the
     * next one.
     */
    private static Player player;

    /**
     * Content types for Manager.createPlayer. Every call site passes index 1, which matches the
     * .mid resources loadSound opens.
     */
    private static String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"
    };

    /**
     * Name of the tune now playing. playSound returns early when asked for the same name, so
     * looping music is not restarted when screens are re-entered.
     */
    private static String currentSong = "";

    /**
     * Which of the three storyText parts state 103 shows. Each part scrolls storyTimer and waits
     * for the dialog box before advancing.
     */
    private int storyPart;
    private int storyTimer;

    private String[] storyText = {"扑克王国的大魔法师小丑一直对自己地位十分不爽,自己拥有强大的魔法,凭什么不能做国王？难道只配给国王K王后Q表演节目么？",
            "在这样日渐强大意念下。邪恶的魔法笼罩了扑克王国的天空...王国君主和臣民的安逸生活消失了。扑克臣民被魔法师的黑暗魔法所控制，丧失了意识拥护小丑做了国王.",
            "而他们曾经善良的国王和王后被大魔法师小丑关到了阴暗的地牢……于是我们的J王子，我们可爱的主人公开始了他拯救父母，恢复地位的荣誉之战。目标：解脱丧失意识的扑克臣民们，打败内心和外表一样丑陋却实力强大的敌人大魔法师！"};
    /**
     * Set by setSceneMode and reset to 0 on every new-game path.
     */
    static int sceneMode = 0;

    private static int hitCounter;

    private static int attackCounter;

    private static boolean resetFlagB;

    private static int resetFlagA;

    private static int resetFlagC;

    /**
     * Per-effect counters. markHitFx and markAttackFx start entries 1 and 2 at 1, and updatePlay
     * counts any positive entry up to 30 before resetting it to 0.
     */
    private static int[] effectTimers = new int[5];

    private static Image hitImage;

    private static Image stage2Image;

    /**
     * While 0, drawStatusBars draws the blinking direction arrow.
     */
    public static int arrowState = 0;

    /**
     * Counted by rewardKill only while GameActor.stageCleared is true. New games started from the
     * confirmation screen reset it.
     */
    public static int killCount = 0;

    public static int enemyCount;

    public static int tickCounter;

    /**
     * Pause-menu sheets used by state 14. uiMenu1Image holds five stacked highlight rows. Both are
     * loaded when the menu opens and freed by clearCachedImages when play resumes.
     */
    private static Image uiMenu0Image;
    private static Image uiMenu1Image;
    /**
     * Highlighted pause-menu row from 0 to 4, wrapping at both ends. Resuming play resets it.
     */
    private static int menuCursorIndex;

    /**
     * Set to 30 after a successful save. State 14 draws the notice while the value is from 30 to
     * 60 and then clears it, so the message shows for 31 frames.
     */
    public static int messageTimer = 0;

    /**
     * Set when help was opened from the pause menu, so leaving help returns to state 14 instead of
     * the main menu.
     */
    private boolean helpFromGameMenu;

    private String[] helpLines = {"游戏帮助",
            "方向键上/2键：向上移动",
            "方向键下/8键：向下移动",
            "方向键左/4键：向左移动",
            "方向键右/6键：向右移动",
            "数字键7为技能",
            "左软键：确定",
            "右软键：返回",
            "游戏中右软键：属性",
            "左软键：系统菜单",
    };

    private String[] aboutLines = {"游戏关于",
            "游戏名称："

            ,"热血战魂"

            ,"-暗黑传奇"
            ,"公司名称:示例"
            ,"游戏工作室"
            ,"出品"
            ,"客服邮箱:support_"
            ,"team@mail.example"
            ,"客服电话:"
            ,"01000000000"
            ,""

            ,""};

    /**
     * Set when settings were opened from the pause menu, so leaving settings goes back to state
     * 14.
     */
    private boolean settingsFromGameMenu;

    /**
     * State that was active when settings were opened. The settings toggle uses it to choose
     * between the menu tune and the in-game tune.
     */
    private int savedGameState;

    /**
     * 3x3 frame sheet used by drawMenuFrame. Menu-style states load it in setGameState, and the
     * stats screen clears it when closing.
     */
    private Image uiBackground;

    /**
     * One third of uiBackground's width and height, recomputed on every drawMenuFrame call.
     */
    private static int cellWidth;

    private static int cellHeight;

    /**
     * True when the player accepted sound at the prompt. The intro then waits for the tune to
     * finish before moving on.
     */
    private boolean introSoundFlag;

    /**
     * The large-screen intro runs through these flags in order: showingLogo, then askingSound,
     * then playingIntro, then a closing pause in which all three are false.
     */
    private boolean playingIntro = true;

    private boolean showingLogo = true;

    private boolean askingSound = true;

    /**
     * Frame counter for the intro. On small screens it drives the logo timeline; on larger screens
     * it is reused for each phase.
     */
    private int introCounter;

    private Image logoImage;

    private Image soundAskImage;

    private Image introBackground = null;

    private Image[] logoImages;

    /**
     * Real canvas size, set in initScreenLayout. The intro screens lay out with it instead of the
     * fixed 240x320.
     */
    private static int screenWidthPx;

    private static int screenHeightPx;

    /**
     * Counts intro frames. introStep advances on every second count, so each introScript row lasts
     * two frames.
     */
    private int introTimer = 0;

    /**
     * Horizontal centres of the three intro sprite columns. initScreenLayout recomputes them
     * around the screen centre, except on 128-pixel-wide screens.
     */
    private int[] columnX = {48, 48 + 72,
            48 + 142};

    /**
     * Vertical offsets added to baseY for intro sprites 0 to 4. Together with spriteOffsets they
     * make up the per-row values in introScript.
     */
    private int[] rowOffsets = {16, 14, 5,
            1, -3, -2, 2};

    /**
     * Offsets for sprite 5. drawIntroScene compares against them to choose which of its three pose
     * images to draw.
     */
    private int[] spriteOffsets = {18, 15,
            -2, 0};

    private int baseY = 72;

    /**
     * Stored as the seventh element of most introScript rows; drawIntroScene reads only the first
     * six.
     */
    private static int maxScore = 40;

    /**
     * One row per two-frame step. Elements 0 to 5 are three (sprite, y offset) pairs for the three
     * columns, and sprite -1 hides a column. The intro ends when introStep reaches the last row.
     */
    private int[][] introScript = {{2, rowOffsets[6], 0, rowOffsets[6], 1, rowOffsets[6], 500},
            {2, rowOffsets[2], 0, rowOffsets[2], 1, rowOffsets[2], maxScore},
            {2, rowOffsets[1], 0, rowOffsets[1], 1, rowOffsets[1], maxScore},
            {2, rowOffsets[0], 0, rowOffsets[0], 1, rowOffsets[0], maxScore, 2},
            {-1, spriteOffsets[0], -1, spriteOffsets[0], -1, spriteOffsets[0], maxScore},
            {-1, spriteOffsets[0], 5, spriteOffsets[0], -1, spriteOffsets[0], maxScore},
            {-1, spriteOffsets[0], 5, spriteOffsets[1], -1, spriteOffsets[0], maxScore},
            {-1, spriteOffsets[0], 5, spriteOffsets[2], -1, spriteOffsets[0], maxScore},
            {-1, spriteOffsets[0], 5, spriteOffsets[3], -1, spriteOffsets[0], maxScore},
            {-1, spriteOffsets[0], 5, spriteOffsets[0], -1, spriteOffsets[0], maxScore},
            {-1, spriteOffsets[0], 5, spriteOffsets[1], 5, spriteOffsets[0], maxScore, 1},
            {-1, spriteOffsets[0], 5, spriteOffsets[2], 5, spriteOffsets[1], maxScore},
            {5, spriteOffsets[0], 5, spriteOffsets[3], 5, spriteOffsets[2], maxScore},
            {5, spriteOffsets[1], 5, spriteOffsets[0], 5, spriteOffsets[3], maxScore},
            {5, spriteOffsets[2], 5, spriteOffsets[1], 5, spriteOffsets[0], maxScore},
            {5, spriteOffsets[3], 5, spriteOffsets[2], 5, spriteOffsets[1], maxScore},
            {5, spriteOffsets[0], 5, spriteOffsets[3], 5, spriteOffsets[2], maxScore},
            {5, spriteOffsets[1], 5, spriteOffsets[0], 5, spriteOffsets[3], maxScore},
            {5, spriteOffsets[2], 2, rowOffsets[0], 5, spriteOffsets[0], maxScore},
            {5, spriteOffsets[3], 2, rowOffsets[1], 5, spriteOffsets[1], maxScore},
            {5, spriteOffsets[0], 2, rowOffsets[2], 5, spriteOffsets[2], maxScore},
            {5, spriteOffsets[1], 2, rowOffsets[3], 5, spriteOffsets[3], maxScore},
            {5, spriteOffsets[2], 2, rowOffsets[4], 5, spriteOffsets[0], maxScore},
            {5, spriteOffsets[3], 2, rowOffsets[5], 5, spriteOffsets[1], maxScore},
            {3, rowOffsets[0], 2, rowOffsets[6], 5, spriteOffsets[2], maxScore},
            {3, rowOffsets[1], 2, rowOffsets[6], 5, spriteOffsets[3], maxScore},
            {3, rowOffsets[2], 2, rowOffsets[6], 5, spriteOffsets[0], maxScore},
            {3, rowOffsets[3], 2, rowOffsets[6], 5, spriteOffsets[1], maxScore},
            {3, rowOffsets[4], 2, rowOffsets[6], 5, spriteOffsets[2], maxScore},
            {3, rowOffsets[5], 2, rowOffsets[6], 5, spriteOffsets[3], maxScore},
            {4, rowOffsets[0], 2, rowOffsets[6], 3, rowOffsets[6], maxScore},
            {4, rowOffsets[1], 2, rowOffsets[6], 3, rowOffsets[6], maxScore},
            {4, rowOffsets[2], 2, rowOffsets[6], 3, rowOffsets[6], maxScore},
            {4, rowOffsets[6], 2, rowOffsets[6], 3, rowOffsets[6], 1000}};
    /**
     * Static row index into introScript. Both intro paths reset it to 0 when they hand over to the
     * loader.
     */
    private static int introStep = 0;
    private Image logoImage51 = null;
    private Image logoImage52 = null;
    /**
     * Set for 128-pixel-wide canvases, which get a short three-image logo timeline instead of the
     * animated intro.
     */
    private boolean smallScreenFlag;

    static {
        byte[] stageBytes = {1, 4, 6, 8, 10};
        int[] statsCopy = {1, 1, 500, 500, 500, 500, 30, 10, 0, 10, 10, 0, 100,
                1, 1, 500, 500, 500, 500, 30, 10, 0, 10, 10, 0, 100};
        int[] singleStats = {1, 1, 500, 500, 500, 500, 30, 10, 0, 10, 10, 0, 100};
        int[] costs = {100, 200};
        String[][] titles = {{"\u4eba\u754c\u9886\u4e3b", "\u4e09\u5c71\u4e4b\u738b", "\u4e94\u5cb3\u4e4b\u4e3b",
                "\u5929\u754c\u7edf\u9886", "\u4e09\u754c\u9996\u9886"},
                {"\u521d\u6218\u5996\u9b54", "\u7275\u9b3c\u4e0a\u5251", "\u9b3c\u8bbe\u795e\u4f7f",
                "\u5996\u9b42\u8d85\u5ea6", "\u65a9\u5996\u9664\u9b54"},
                {"\u9a71\u9b54\u5148\u950b", "\u9b54\u9b42\u6740\u624b", "\u4f0f\u9b54\u608d\u5c06",
                "\u8361\u9b54\u5c06\u519b", "\u706d\u9b54\u795e\u5c06"},
                {"\u5c0f\u6709\u6210\u5c31", "\u6218\u573a\u4fee\u7f57", "\u4e07\u592b\u83ab\u654c",
                "\u6a2a\u626b\u56db\u65b9", "\u5929\u4e0b\u65e0\u53cc"},
                {"\u5c01\u795e\u6742\u5f79", "\u5c01\u795e\u5c0f\u5c06", "\u5c01\u795e\u52c7\u58eb",
                "\u5c01\u795e\u5c06\u519b", "\u5c01\u795e\u5e1d\u738b"},
                {"\u5c01\u795e\u5c0f\u867e", "\u5c01\u795e\u5c11\u4fa0", "\u5c01\u795e\u5927\u4fa0",
                "\u5c01\u795e\u5de8\u4fa0", "\u5c01\u795e\u795e\u4fa0"},
                {"\u8d22\u5bcc\u725b\u4eba", "\u8d22\u5bcc\u5f3a\u4eba", "\u8d22\u5bcc\u72c2\u4eba",
                "\u8d22\u5bcc\u8fbe\u4eba", "\u8d22\u5bcc\u8d85\u4eba"},
                {"\u8d25\u5bb6\u5c0f\u5b50", "\u7ea8\u7ed4\u5b50\u5f1f", "\u8c6a\u95e8\u5c11\u7237",
                "\u4e00\u65b9\u8d22\u4e3b", "\u4e09\u754c\u9996\u5bcc"}};
        int[] tripleTen = {10, 10, 10};
        String[] armorNames = {"\u7384\u94c1\u76d4", "\u864e\u8d32\u76d4", "\u4e94\u9041\u76d4", "\u5f52\u5143\u76d4",
                "\u632f\u9706\u76d4", "\u5929\u6cb3\u76d4", "\u960e\u9b54\u76d4", "\u4eba\u738b\u76d4",
                "\u9f99\u9cde\u76d4", "\u6b66\u795e\u76d4", "\u7384\u94c1\u7532", "\u864e\u8d32\u7532",
                "\u4e94\u9041\u7532", "\u5f52\u5143\u7532", "\u632f\u9706\u7532", "\u5929\u6cb3\u7532",
                "\u960e\u9b54\u7532", "\u4eba\u738b\u7532", "\u9f99\u9cde\u7532", "\u6b66\u795e\u7532",
                "\u7384\u94c1\u9774", "\u864e\u8d32\u9774", "\u4e94\u9041\u9774", "\u5f52\u5143\u9774",
                "\u632f\u9706\u9774", "\u5929\u6cb3\u9774", "\u960e\u9b54\u9774", "\u4eba\u738b\u9774",
                "\u9f99\u9cde\u9774", "\u6b66\u795e\u9774"};
        String[] weaponNames = {"\u9177\u5bd2\u957f\u67aa", "\u6025\u51bb\u957f\u67aa", "\u738b\u67aa\u51b0\u68d8\u523a",
                "\u9b54\u67aa\u6781\u971c\u51bb", "\u795e\u67aa\u65ad\u5bd2\u7259", "\u706b\u7130\u957f\u67aa",
                "\u8d64\u70bc\u957f\u67aa", "\u738b\u67aa\u708e\u68d8\u523a", "\u9b54\u67aa\u6781\u79bb\u706b",
                "\u795e\u67aa\u6731\u96c0\u714c", "\u75be\u98ce\u957f\u67aa", "\u51cc\u4e91\u957f\u67aa",
                "\u738b\u67aa\u5929\u96f7\u523a", "\u9b54\u67aa\u6781\u9752\u51a5", "\u795e\u67aa\u96f7\u9706\u7259",
                "\u706b\u708e\u957f\u5f13", "\u661f\u706b\u957f\u5f13", "\u738b\u5f13\u696d\u708e",
                "\u9b54\u5f13\u8d64\u70bc", "\u795e\u5f13\u5929\u706b", "\u51b0\u9aa8\u957f\u5f13",
                "\u51b0\u9525\u957f\u5f13", "\u738b\u5f13\u5bd2\u6676", "\u9b54\u5f13\u51b0\u9b42",
                "\u795e\u5f13\u706d\u7a7a", "\u98ce\u75d5\u957f\u5f13", "\u6392\u4e91\u957f\u5f13",
                "\u738b\u5f13\u70c8\u98a8", "\u9b54\u5f13\u9752\u51a5", "\u795e\u5f13\u5706\u96f7"};
        int[] equipTable = {
                0, 0, 10, 0, 0, 0, 0, 0,
                1, 0, 10, 0, 0, 0, 0, 0,
                2, 0, 10, 0, 0, 0, 0, 0,
                3, 0, 10, 0, 0, 0, 0, 0,
                4, 0, 10, 0, 0, 0, 0, 0,
                5, 0, 10, 0, 0, 0, 0, 0,
                6, 0, 10, 0, 0, 0, 0, 0,
                7, 0, 10, 0, 0, 0, 0, 0,
                8, 0, 10, 0, 0, 0, 0, 0,
                9, 0, 10, 0, 0, 0, 0, 0,
                10, 1, 10, 0, 0, 0, 0, 0,
                11, 1, 10, 0, 0, 0, 0, 0,
                12, 1, 10, 0, 0, 0, 0, 0,
                13, 1, 10, 0, 0, 0, 0, 0,
                14, 1, 10, 0, 0, 0, 0, 0,
                15, 1, 10, 0, 0, 0, 0, 0,
                16, 1, 10, 0, 0, 0, 0, 0,
                17, 1, 10, 0, 0, 0, 0, 0,
                18, 1, 10, 0, 0, 0, 0, 0,
                19, 1, 10, 0, 0, 0, 0, 0,
                20, 2, 10, 0, 0, 0, 0, 0,
                21, 2, 10, 0, 0, 0, 0, 0,
                22, 2, 10, 0, 0, 0, 0, 0,
                23, 2, 10, 0, 0, 0, 0, 0,
                24, 2, 10, 0, 0, 0, 0, 0,
                25, 2, 10, 0, 0, 0, 0, 0,
                26, 2, 10, 0, 0, 0, 0, 0,
                27, 2, 10, 0, 0, 0, 0, 0,
                28, 2, 10, 0, 0, 0, 0, 0,
                29, 2, 10, 0, 0, 0, 0, 0};
        int[] equipCodes = {
                1100, 0, 10, 0, 0, 0, 0, 0,
                101, 0, 10, 0, 0, 0, 0, 0,
                102, 0, 10, 0, 0, 0, 0, 0,
                103, 0, 10, 0, 0, 0, 0, 0,
                104, 0, 10, 0, 0, 0, 0, 0,
                105, 0, 10, 0, 0, 0, 0, 0,
                106, 0, 10, 0, 0, 0, 0, 0,
                107, 0, 10, 0, 0, 0, 0, 0,
                108, 0, 10, 0, 0, 0, 0, 0,
                109, 0, 10, 0, 0, 0, 0, 0,
                110, 0, 10, 0, 0, 0, 0, 0,
                111, 0, 10, 0, 0, 0, 0, 0,
                112, 0, 10, 0, 0, 0, 0, 0,
                113, 0, 10, 0, 0, 0, 0, 0,
                114, 0, 10, 0, 0, 0, 0, 0,
                1215, 0, 10, 0, 0, 0, 0, 0,
                216, 0, 10, 0, 0, 0, 0, 0,
                217, 0, 10, 0, 0, 0, 0, 0,
                218, 0, 10, 0, 0, 0, 0, 0,
                219, 0, 10, 0, 0, 0, 0, 0,
                220, 0, 10, 0, 0, 0, 0, 0,
                221, 0, 10, 0, 0, 0, 0, 0,
                222, 0, 10, 0, 0, 0, 0, 0,
                223, 0, 10, 0, 0, 0, 0, 0,
                224, 0, 10, 0, 0, 0, 0, 0,
                225, 0, 10, 0, 0, 0, 0, 0,
                226, 0, 10, 0, 0, 0, 0, 0,
                227, 0, 10, 0, 0, 0, 0, 0,
                228, 0, 10, 0, 0, 0, 0, 0,
                229, 0, 10, 0, 0, 0, 0, 0};
        String[] materialNames = {"\u6728\u5934", "\u77f3\u6599", "\u9752\u94dc", "\u94f8\u94c1", "\u8840\u7cbe", "\u5492\u6c34",
                "\u70c8\u706b", "\u98ce\u6676", "\u7cbe\u9b42", "\u5bd2\u8749\u51b0\u9ad3", "\u4e09\u5473\u771f\u706b",
                "\u9cb2\u9e4f\u98ce\u7fbd"};
        int[] materialTable = {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0};
        (new String[1])[0] = "\u660e\u7199\uff1a\u86ee\u2026\u725b\u2026\u4f60\u7adf\u7136\u6562^\u2026\u7adf\u6562\u4e0d\u6765\uff01\uff01\u770b\u6211\u4e0d^\u62bd\u6b7b\u4f60\uff01^";
        int[][] info = new int[][]{{39, 1, 2, 3, 4, 5, 39, 36},
                {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36,},
                {3, 19, 21, 35, 36,},
                {39, 1, 2, 3, 4, 5, 35, 36},
                {39, 26, 28, 27,},
                {39, 32, 34, 33,},
                {39, 29, 31, 30,},
        };
        byte[][] groups = {{15, 16}, {6, 7, 9, 11, 12}};
        byte[] defaultScript = {
                8, 1, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 5, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The opening scene's records, used until a gate's script file is loaded
        scriptData = new byte[]{
                0, 0, 12, 0, 0, 0, 0, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 10, 12, 0, 0, 0, 0, 0, -56, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 9, 12, 0, 0, 0, 0, 0, -56, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 10, 12, 0, 0, 0, 0, 0, -56, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 10, 12, 0, 0, 0, 0, 0, -56, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 12, 0, 0, 0, 0, 1, -106, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 12, 0, 0, 0, 0, 2, 4, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 12, 0, 0, 0, 0, 1, -14, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 0, 18, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 0, 36, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 52, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 22, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 18, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 46, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 46, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 84, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 96, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, 96, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0,
                8, 0, 4, 0, 0, 0, 0, 1, -36, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                7, 0, 4, 0, 0, 0, 0, 2, 12, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 2, 32, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, -6, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, -40, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, -62, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, -38, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 1, -8, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 2, 26, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 4, 0, 0, 0, 0, 2, 44, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0};
        String[] menuItems = {"返回游戏",
                "返回主菜单",
                "游戏声音",
                "游戏帮助",
                "退出游戏"};
    }

    public GameCanvas() {
        String[] attackMessages = {"", "", "", ""};
        int[] flags = new int[70];
        flags[1] = 1;
        flags[2] = 1;
        flags[3] = 1;
        flags[4] = 1;
        flags[5] = 1;
        flags[14] = 1;
        flags[15] = 1;
        flags[17] = 1;
        flags[18] = 1;
        flags[19] = 1;
        flags[20] = 1;
        flags[21] = 1;
        flags[22] = 1;
        flags[26] = 1;
        byte[] stageValues = {4, 6, 8, 10, 12, 14, 16, 18, 20, 24, 24, 29, 4, 3, 8, 5, 12, 6, 18, 7, 24, 8, 30, 9, 2, 6, 4, 10,
                6, 14, 8, 18, 10, 24, 12, 29};
        int[] heroOrder = {0, 1, 2};
        String[] mainMenuLabels = {"退出游戏", "新的游戏", "继续游戏", "游戏设置", "游戏帮助", "游戏关于",
                "退出游戏", "更多游戏", ""};
        String[] pauseMenuLabels = {"继续游戏", "返回主菜单", "设置", "帮助", "退出游戏"};
        String[] shortPauseMenuLabels = {"继续游戏", "返回主菜单", "帮助", "退出游戏"};
        int[][] defaultSkillTable = {
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 83, 63, 2, 2, 2, 43, 3, 2, 13, 83, 2, 2, 2, 3, 43, 0, 83, 13, 2, 2, 2, 2, 70, 91, 10, 2, 2, 2, 2, 73, 33, 20, 53, 23, 2, 2, 2, 33, 73, 2, 23, 53, 2, 2, 2, 33, 2, 2, 2, 53, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 40, 2, 2, 80, 60, 2, 2, 2, 40, 0, 2, 10, 80, 2, 2, 2, 2, 40, 0, 80, 10, 2, 2, 2, 2, 30, 90, 10, 2, 2, 2, 2, 70, 30, 20, 50, 20, 2, 2, 2, 30, 70, 2, 20, 50, 2, 2, 2, 30, 2, 2, 2, 50, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 73, 63, 2, 2, 2, 43, 3, 2, 13, 63, 2, 2, 2, 3, 43, 0, 63, 13, 2, 2, 2, 2, 80, 91, 10, 2, 2, 2, 2, 83, 53, 20, 33, 23, 2, 2, 2, 53, 83, 2, 23, 33, 2, 2, 2, 53, 2, 2, 2, 30, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
        String[][] skillHelp = new String[][]{{"生命手册（可增加血槽）",
                "魔法手册（可增加魔法槽）",
                "攻强（可提高一定的攻击力）",
                "投掷回力标（等级越高，投掷距离越远）",
                "弓箭术（等级越高，弓箭的数量越多）",
                "黑桃炸弹（等级越高，炸弹的数量越多）",
                "圣灵盾（可抵消敌人一次攻击伤害）",
                "护甲防护（增加防御率）",
                "格挡躲闪（有一定MISS几率）",
                "增加基本属性5点。",},
                {"生命手册（可增加血槽）",
                        "魔法手册（可增加魔法槽）",
                        "攻强（可提高一定的攻击力）",
                        "投掷回力标（等级越高，投掷距离越远）",
                        "弓箭雨（等级越高，弓箭的数量越多）",
                        "黑桃炸弹（等级越高，炸弹的数量越多）",
                        "圣灵盾（可抵消敌人一次攻击伤害）",
                        "护甲防护（增加防御率）",
                        "格挡躲闪（有一定MISS几率）",
                        "增加基本属性5点。",},
                {"生命手册（可增加血槽）",
                        "魔法手册（可增加魔法槽）",
                        "魔攻强化（可提高一定的攻击力）",
                        "弓箭术（等级越高，弓箭数量越多）",
                        "冰刺（等级越高，冰刺的数量越多）",
                        "黑桃炸弹（等级越高，炸弹的数量越多）",
                        "圣灵盾（可抵消敌人一次攻击伤害）",
                        "复活术（免费复活一次）",
                        "法术躲避（提高MISS几率）",
                        "增加基本属性5点。",},};
        int[] unusedOffsets = {16, 12, 2, -8, -12};

        // Must be assigned before the thread starts, because run calls repaintNow, which goes
        // through this field.
        instance = this;
        // If either title image fails to load, the error is printed and the field stays null.
        try {
            introImage = Image.createImage("/renyi.png");
            titleImage = Image.createImage("/fengmian.png");
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        // Runs before the thread starts, so the logo images and the intro layout exist before
        // state 888 paints its first frame.
        initScreenLayout();
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Frees per-level images so the next level can load its own within a small heap. loadLevel
     * stage 1, resetToMenu and the return-to-menu screen call it, and it ends with System.gc to
     * reclaim the memory at once.
     */
    private static void releaseImages() {
        // Clears all four soft-key images. Menu screens reload entries 1 and 2 through
        // setGameState, and loadGameImages reloads all four.
        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = null;
        }

        for (int i = 0; i < hitImages.length; i++) {
            hitImages[i] = null;
        }

        daoguangImage = null;
        bishaImage = null;
        for (int i = 0; i < hudBars.length; i++) {
            hudBars[i] = null;
        }

        backgroundImages[0] = null;
        backgroundImages[1] = null;
        clearCachedImages();
        npc01Image = null;
        npc02Image = null;

        peopleImage = null;
        bossImage = null;
        drugImage = null;
        stageImages[0] = null;
        stageImages[1] = null;
        stageImages[2] = null;
        // Lets SceneManager free its own resources as part of the same cleanup.
        SceneManager.releaseAll();
        System.gc();
    }

    /**
     * Loads the digit sheets only if missing. An exception returns quietly and leaves that sheet
     * null, so callers drawing numbers must cope with a missing image.
     */
    private static void loadNumImages() {
        try {
            if (numImage == null) {
                numImage = Image.createImage("/num.png");
            }
            // An early return keeps num2.png from being decoded again when it is already in
            // memory.
            if (num2Image != null) {
                return;
            }
            num2Image = Image.createImage("/num2.png");
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads every sprite sheet a level needs, skipping those already in memory. Everything sits in
     * one try, so the first failure skips all the loads after it and only prints a marker.
     */
    private static void loadGameImages() {
        int i;
        try {
            if (stage2Image == null) {
                stage2Image = Image.createImage("/stage2.png");
            }

            if (hitImage == null) {
                hitImage = Image.createImage("/hit.png");
            }

            // Unlike the other images, the hit frames are decoded again on every call, even when
            // already loaded.
            for (i = 0; i < hitImages.length; ++i) {
                hitImages[i] = Image.createImage("/hit0" + (i + 1) + ".png");
            }

            if (daoguangImage == null) {
                daoguangImage = Image.createImage("/daoguang.png");
            }

            if (bishaImage == null) {
                bishaImage = Image.createImage("/bisha.png");
            }

            if (drugImage == null) {
                drugImage = Image.createImage("/drug.png");
            }

            if (peopleImage == null) {
                peopleImage = Image.createImage("/people.png");
            }

            if (ceoImage == null) {
                ceoImage = Image.createImage("/ceo.png");
            }

            if (npc01Image == null) {
                npc01Image = Image.createImage("/npc01.png");
            }

            if (npc02Image == null) {
                npc02Image = Image.createImage("/npc02.png");
            }

            if (dongzhuoImage == null) {
                dongzhuoImage = Image.createImage("/dongzhuo.png");
            }

            if (diaochanImage == null) {
                diaochanImage = Image.createImage("/diaochan.png");
            }

            // The boss sheet is loaded only for gates 6 and 19.
            if (gateId == 6 || gateId == 19) {
                if (bossImage == null) {
                    bossImage = Image.createImage("/BOSS.png");
                }
            }

            // HUD images Gui_1 to Gui_3 become hudBars entries 0 to 2.
            for (i = 0; i < 3; ++i) {
                if (hudBars[i] == null) {
                    hudBars[i] = Image.createImage("/Gui_" + (i + 1) + ".png");
                }
            }

            for (i = 0; i < 4; ++i) {
                if (buttonImages[i] == null) {
                    buttonImages[i] = Image.createImage("/butt" + i + ".png");
                }
            }
        } catch (Exception exception) {
            System.out.println(1111);
        }

    }

    /**
     * Returns false when createImage throws, for example on a missing resource. On success the
     * image is stored in screenImages.
     */
    private static boolean loadImageSlot(int slot, String path) {
        try {
            screenImages[0] = Image.createImage(path);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Makes this canvas the current displayable again.
     */
    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    /**
     * Passing null to setCurrent asks the platform to move the MIDlet to the background.
     */
    public static void hide() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Called synchronously from run through repaintNow, so it acts as both update and render for
     * one frame. Everything in it must use the graphics field, which is set here and cleared again
     * at the end.
     */
    public final void paint(Graphics screen) {
        screen.setFont(font);
        // Edge detection: keys whose bits are in keyState but were not set at the previous frame
        // count as pressed. For example, if keysHeld was 4 and keyState is 4|32, then keysPressed
        // becomes 32.
        keysPressed = ~keysHeld & keyState;
        keysHeld = keyState;

        graphics = screen;
        DirectUtils.getDirectGraphics(screen);

        setClipRect(0, 0, screenWidth, screenHeight);
        System.out.println("游戏状态为 " + gameState + "," + SceneManager.scrollX + "," + gateId);
        try {
            // Each case draws one screen and handles its keys. An exception thrown anywhere inside
            // is caught at the bottom, so that frame is dropped instead of stopping the thread.
            switch (gameState) {
                // The exit screen: the left or confirm mask goes to -6, and the 65536 soft key
                // returns to the main menu.
                case -7:
                    drawExitScreen(graphics);
                    break;
                // The last screen before quitting. The 65536 soft key sets state 0, which makes
                // run end the loop and destroy the MIDlet.
                case -6:
                    drawExitMoreGamesScreen(graphics);
                    break;
                case -5:
                    drawMoreGamesScreen(graphics);
                    break;
                case 1:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 2:
                    loadLevel();
                    break;
                // One-time boot loader. Each frame does one step of work and draws the loading
                // text, so the screen keeps refreshing while SceneManager, the animation tables
                // and the off-screen buffer are created.
                case 3:
                    // Clears the screen only on the first frame of this state, using stateTimer as
                    // a done flag.
                    if (stateTimer <= 0) {
                        fillScreen(0);
                        stateTimer = 1;
                    }

                    if (loadingStep != 0 && loadingStep != 1) {
                        if (loadingStep == 2) {
                            scene = new SceneManager();
                        } else if (loadingStep >= 3 && loadingStep <= 12) {
                        } else if (loadingStep >= 13 && loadingStep <= 14) {
                            if (loadingStep == 13) {
                                loadAnimationData();
                            } else {
                                // Operator precedence makes this (screenWidth + 2 * tileWidth) &
                                // ~(tileWidth - 1). With 240 and 16 that is 272 & ~15 = 272, and
                                // the height line gives (320 - 16 + 32) & ~15 = 336.
                                bufferWidth = screenWidth + (tileWidth << 1) & ~(tileWidth - 1);
                                bufferHeight = screenHeight - 16 + (tileHeight << 1) & ~(tileHeight - 1);
                                bufferGraphics = (tempImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
                                DirectUtils.getDirectGraphics(bufferGraphics);
                                // Only the Graphics is kept. Dropping the Image reference here
                                // does not free the buffer, because the Graphics still draws into
                                // it.
                                tempImage = null;
                            }
                        } else if (loadingStep != 15) {
                            // Step 16 and beyond: reset the new-game data, go to the title screen
                            // (999) and start the menu tune. The break skips the loading text and
                            // the step increment.
                            initNewGame();
                            gameState = 999;
                            if (soundOn) {
                                playSound("soundopen", true, 1);
                            }
                            stateTimer = 1;
                            break;
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16711680);
                    graphics.drawString("正在加载中...", screenWidth - font.stringWidth("正在加载中...") >> 1, screenHeight >> 1, 0);
                    ++loadingStep;
                    break;
                // Plain screen that prints the current gate number.
                case 4:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    fillScreen(0);
                    graphics.setColor(16711680);
                    graphics.drawString("请选择关卡：" + gateId, 0, screenHeight / 2, 0);
                    break;
                case 5:
                    updateMainMenu();
                    break;
                case 7:
                    updatePlay();
                    break;
                // Shared by the failure screen (gameOverFlag true, set by showGameOver) and the
                // resume screen (set by showNotify). The scene is drawn frozen behind the text.
                case 9:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    drawBackground();
                    if (!gameOverFlag) {
                        scene.draw();
                    }

                    if (gameOverFlag) {
                        scene.draw();
                        drawText("游戏失败", -1, screenHeight >> 1, 0, 16777215);
                    }

                    drawStatusBars();
                    if (!gameOverFlag) {
                        drawSoftKeys("确认", null);
                    } else {
                        drawSoftKeys("回主菜单", "继续");
                    }

                    // The 65536 soft key refills HP and MP to their maximums and reloads the
                    // current gate through state 2, on both the failure and the resume screen.
                    if (isKeyDown(65536)) {
                        playerStats[heroIndex * 9 + 2] = playerStats[heroIndex * 9 + 3];
                        playerStats[heroIndex * 9 + 4] = playerStats[heroIndex * 9 + 5];
                        setGameState(2);
                        loadNumImages();
                    } else if (isKeyDown(32768)) {
                        resetToMenu();
                    }
                    break;
                // Black screen until the 65536 soft key goes to the main menu. stateTimer
                // increases only while it is non-zero.
                case 11:
                    if (isKeyDown(65536)) {
                        gameState = 5;
                    } else if (stateTimer == 0) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        ++stateTimer;
                    }
                    break;
                case 12:
                    drawCredits(helpTexts);
                    break;
                case 13:
                    drawCredits(endTexts);
                    break;
                // Pause menu with five rows: resume, save, settings, help, and return to the main
                // menu. The highlight is a 1/5-height slice of uiMenu1Image drawn over
                // uiMenu0Image at the cursor row.
                case 14: {
                    fillScreen(0);
                    drawMenuFrame();

                    graphics.drawImage(buttonImages[1], 0, screenHeight - buttonImages[1].getHeight(), 0);
                    graphics.drawImage(buttonImages[2], screenWidth - buttonImages[2].getWidth(), screenHeight - buttonImages[1].getHeight(), 0);

                    graphics.drawImage(uiMenu0Image,
                            ((screenWidth - uiMenu0Image.getWidth()) >> 1),
                            ((screenHeight - uiMenu0Image.getHeight()) >> 1),0);
                    drawImageRegion(uiMenu1Image,
                            ((screenWidth - uiMenu0Image.getWidth()) >> 1),
                            (((screenHeight - uiMenu0Image.getHeight()) >> 1) + menuCursorIndex * (uiMenu1Image.getHeight()) / 5),
                            uiMenu0Image.getWidth(),
                            uiMenu1Image.getHeight() / 5, 0,
                            menuCursorIndex * uiMenu1Image.getHeight() / 5
                            );
                    // 1028 is the up-arrow bit together with the '2' key bit, and 2304 is the
                    // down-arrow bit together with '8'. Both wrap around the five rows.
                    if (isKeyDown(1028)) {
                        --menuCursorIndex;
                        menuCursorIndex = menuCursorIndex < 0 ? 4 : menuCursorIndex;
                    } else if (isKeyDown(2304)) {
                        ++menuCursorIndex;
                        menuCursorIndex = menuCursorIndex > 4 ? 0 : menuCursorIndex;
                    } else if (isKeyDown(65536)) {
                        messageTimer = 0;
                        menuCursorIndex = 0;
                        gameState = 7;
                        clearCachedImages();
                        break;
                    } else if (isKeyDown(49205)){
                        switch (menuCursorIndex){
                            case 0:
                                gameState = 7;
                                clearCachedImages();
                                break;
                            case 1:
                                // Saving is offered only while GameActor.stageCleared is false. A
                                // successful save starts the 31-frame notice below.
                                if (!GameActor.stageCleared && saveGame()) {
                                    messageTimer = 30;
                                }
                                break;
                            case 2:
                                settingsFromGameMenu = true;
                                // Remembers state 14 so that turning sound on from settings picks
                                // the in-game tune.
                                savedGameState = gameState;
                                setGameState(62);
                                break;
                            case 3:
                                helpFromGameMenu = true;
                                setGameState(60);
                                break;
                            case 4:
                                setGameState(63);
                                break;
                        }
                    }

                    // The notice is drawn over the menu after the rows have been handled, so it
                    // appears on the same frame as the save.
                    if (messageTimer >= 30) {
                        int boxWidth = screenWidth - 10;
                        String message = "保存成功";
                        graphics.setClip(5, 40, boxWidth, 30);
                        graphics.setColor(0);
                        graphics.fillRect(5, 40, boxWidth, 30);
                        graphics.setColor(-1);
                        graphics.drawRect(5, 40, boxWidth, 30);
                        graphics.setColor(-1);
                        graphics.drawString(message, boxWidth >> 1, 30 + font.getHeight(), 17);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        ++messageTimer;
                        if (messageTimer > 60) {
                            messageTimer = 0;
                        }
                    }
                    break;
                }
                // Character stats screen. Every value is read from playerStats at heroIndex * 9
                // plus the offsets listed at that field.
                case 55:
                    fillScreen(0);
                    drawMenuFrame();
                    graphics.drawImage(buttonImages[2], screenWidth - buttonImages[2].getWidth(), screenHeight - buttonImages[1].getHeight(), 0);
                    graphics.drawString("血 量 =" + playerStats[heroIndex * 9 + 2] + "/" + playerStats[heroIndex * 9 + 3], 20, 20, 0);
                    graphics.drawString("法 力 =" + playerStats[heroIndex * 9 + 4] + "/" + playerStats[heroIndex * 9 + 5], 20, 60, 0);
                    graphics.drawString("攻 击 =" + playerStats[heroIndex * 9 + 6], 20, 100, 0);
                    graphics.drawString("防 御 =" + playerStats[heroIndex * 9 + 7], 20, 140, 0);
                    graphics.drawString("经 验 =" + playerStats[heroIndex * 9 + 11] + "/" + playerStats[heroIndex * 9 + 12], 20, 180, 0);
                    graphics.drawString("等 级 =" + playerStats[heroIndex * 9], 20, 220, 0);
                    // Returning to play drops uiBackground. The next menu-style state reloads it
                    // through setGameState.
                    if (isKeyDown(65536)) {
                        uiBackground = null;
                        gameState = 7;
                    }
                    break;
                case 60:
                    drawHelpScreen();
                    break;
                case 61:
                    drawAboutScreen();
                    break;
                // Settings screen. The 32768 soft key toggles music, and the 65536 soft key goes
                // back to where settings were opened.
                case 62:
                    fillScreen(0);
                    drawMenuFrame();
                    graphics.drawImage(buttonImages[1], 0, screenHeight - buttonImages[1].getHeight(), 0);
                    graphics.drawImage(buttonImages[2], screenWidth - buttonImages[2].getWidth(), screenHeight - buttonImages[2].getHeight(), 0);
                    graphics.drawString("设置", screenWidth - font.stringWidth("设置") >> 1, 20, 0);
                    graphics.drawString(soundOn ? "音乐：开启" : "音乐：关闭", screenWidth - font.stringWidth("音乐：开启") >> 1, 60, 0);
                    if (isKeyDown(32768)) {
                        // Turning music on restarts the tune that fits the screen settings came
                        // from: the menu tune when that was state 5, and the in-game tune
                        // otherwise.
                        soundOn = !soundOn;
                        stateTimer = 0;
                        if (!soundOn) {
                            stopMusic();
                        } else if (savedGameState == 5) {
                            playSound("soundopen", true, 1);
                        } else {
                            playSound("soundin", true, 1);
                        }
                    } else if (isKeyDown(65536)) {
                        if (settingsFromGameMenu) {
                            settingsFromGameMenu = false;
                            gameState = 14;
                        } else {
                            setGameState(5);
                        }
                    }
                    break;
                // Confirms abandoning the level. The 32768 soft key frees level images and goes to
                // the main menu with its tune, and the 65536 soft key goes back to the pause menu.
                case 63:
                    fillScreen(0);
                    drawMenuFrame();
                    graphics.drawImage(buttonImages[1], 0, screenHeight - buttonImages[1].getHeight(), 0);
                    graphics.drawImage(buttonImages[2], screenWidth - buttonImages[2].getWidth(), screenHeight - buttonImages[1].getHeight(), 0);
                    graphics.drawString("回主菜单", screenWidth - font.stringWidth("回主菜单") >> 1, screenHeight >> 1, 0);
                    if (isKeyDown(32768)) {
                        releaseImages();
                        setGameState(5);
                        if (soundOn) {
                            playSound("soundopen", true, 1);
                        }
                    } else if (isKeyDown(65536)) {
                        gameState = 14;
                    }
                    break;
                // Character screen reached from level selection. It shows the stat values,
                // portrait and description for heroIndex.
                case 100:
                    drawMenuFrame();
                    drawDigitCell(0, 12, screenHeight / 2 - 9 - 38, selectHold % 5 == 1 ? 1 : 0);
                    drawDigitCell(1, screenWidth - 29, screenHeight / 2 - 9 - 38, selectHold % 5 == 2 ? 1 : 0);
                    drawTiledRect(screenWidth / 2 - screenWidth / 3, (screenHeight / 3 << 1) + 25, screenWidth - (screenWidth / 2 - screenWidth / 3 << 1), 50, 30, 30);
                    drawImageRegion(null, screenWidth / 4, screenHeight / 2 + 30, 29, 42, 35, 0);
                    drawNumber(numImage, playerStats[heroIndex * 9 + 5], screenWidth / 2, screenHeight / 2 + 30, 10, 12, 0);
                    drawNumber(numImage, playerStats[heroIndex * 9 + 6], screenWidth / 2, screenHeight / 2 + 30 + 15, 10, 12, 0);
                    drawNumber(numImage, playerStats[heroIndex * 9 + 4], screenWidth / 2, screenHeight / 2 + 30 + 30, 10, 12, 0);
                    drawImageRegion(null, screenWidth / 2 - 40, screenHeight / 8, 81, 25, 0, 104);
                    drawImageRegion(null, screenWidth / 2 - 40, screenHeight / 8 - 20, 81, 18, 0, 144);
                    drawImageRegion(null, screenWidth / 2 - 40 + 12, screenHeight / 8 + 2, 62, 20, 33 + heroIndex % 2 * 62, 46 + heroIndex / 2 * 20);
                    drawImageRegion(null, screenWidth / 2 - 60, screenHeight / 2 - 60 - 30, 120, 120, 360, 240);
                    drawImageRegion(heroImages[heroIndex], screenWidth / 2 - 20, screenHeight / 2 - 60, 43, 67, 0, 0);
                    graphics.setColor(0);
                    TextRenderer.drawWrapped(graphics, heroDescriptions[heroIndex], screenWidth / 2 - screenWidth / 3 + 12, (screenHeight / 3 << 1) + 12 + 25, screenWidth - (screenWidth / 2 - screenWidth / 3 << 1) - 24, 26, 0, 2, -1);
                    // Advances the pressed-button feedback; selectHold is explained at its field.
                    if (selectHold > 0) {
                        selectHold += 5;
                        if (selectHold > 20) {
                            selectHold = 0;
                        }
                    }

                    // 8256 is the right-arrow bit with '6', and 4112 is the left-arrow bit with
                    // '4'. heroIndex moves only between 0 and 2.
                    if (isKeyDown(8256)) {
                        if (heroIndex < 2) {
                            heroIndex += 2;
                            TextRenderer.resetScroll();
                        }
                        selectHold = 2;
                    }
                    if (isKeyDown(4112)) {
                        selectHold = 1;
                        if (heroIndex > 0) {
                            heroIndex -= 2;
                            TextRenderer.resetScroll();
                        }
                    }

                    // The 65536 soft key goes back to level selection. The 49184 mask (32768 soft
                    // key, select or '5') starts the level, except when heroIndex is 1.
                    if (isKeyDown(65536)) {
                        gameState = 102;
                        loadNumImages();
                    } else if (isKeyDown(49184) && heroIndex != 1) {
                        gameState = 2;
                        TextRenderer.resetScroll();
                    }
                    break;
                // Pause screen entered from hideNotify. Dismissing it restores the saved state and
                // music switch.
                case 101:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("暂停", screenWidth / 2 - 10, screenHeight / 2 - 10, 0);
                    graphics.drawString("返回", screenWidth - 48, screenHeight - 28, 0);
                    if (isKeyDown(65536)) {
                        soundOn = savedSoundOn;
                        gameState = savedState;
                        // Restarts the in-game tune when resuming into play or the pause menu, and
                        // the menu tune for any other state.
                        if (soundOn) {
                            if (gameState != 7 && gameState != 14 && savedGameState != 14) {
                                playSound("soundopen", true, 1);
                            } else {
                                playSound("soundin", true, 1);
                            }
                        }
                    }
                    break;
                case 102:
                    drawHeroSelect();
                    break;
                // Three-part story intro. A 144-pixel window between black bars at y 34 and y 178
                // shows the picture offset by storyTimer, and the story text is drawn underneath.
                case 103:
                    switch (storyPart) {
                        case 0:
                            drawImageRegion(null, 0, 34 - storyTimer, screenWidth, screenHeight, 0, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 34);
                            graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            // Part 0 waits for DialogBox.animate to report the box open, then
                            // starts scrolling storyTimer upward each frame. It advances once the
                            // text has finished and the box has closed.
                            if (storyTimer == 0) {
                                if (DialogBox.animate(graphics, false, 0)) {
                                    storyTimer = 1;
                                }
                            }

                            if (storyTimer >= ((Image) null).getHeight() - 5 - 144) {
                                if (TextRenderer.isFinished()) {
                                    if (DialogBox.animate(graphics, true, 2)) {
                                        storyPart++;
                                        TextRenderer.resetScroll();
                                    }
                                }
                            } else if (storyTimer != 0) {
                                ++storyTimer;
                            }
                            break;
                        case 1:
                            drawImageRegion(null, 0, 34 - storyTimer, screenWidth, screenHeight, 0, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 34);
                            graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            // Part 1 starts from 143 and scrolls back down to 0 before it can
                            // advance.
                            if (storyTimer == 143) {
                                if (DialogBox.animate(graphics, false, 0)) {
                                    storyTimer = 142;
                                }
                            }
                            if (storyTimer == 0) {
                                if (TextRenderer.isFinished()) {
                                    if (DialogBox.animate(graphics, true, 2)) {
                                        storyTimer = 0;
                                        ++storyPart;
                                        TextRenderer.resetScroll();
                                    }
                                }
                            } else if (storyTimer != 143) {
                                --storyTimer;
                            }
                            break;
                        case 2:
                            drawImageRegion(null, 0, 34 - storyTimer, screenWidth, screenHeight, 0, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 34);
                            graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            if (storyTimer == 0) {
                                if (DialogBox.animate(graphics, false, 0)) {
                                    storyTimer = 1;
                                }
                            }

                            if (storyTimer >= ((Image) null).getHeight() - 5 - 190) {
                                if (TextRenderer.isFinished()) {
                                    if (DialogBox.animate(graphics, true, 2)) {
                                        // The end of part 2 starts the first level: gate 17, spawn
                                        // at pixel (144, 527), loaded through state 2.
                                        storyTimer = 0;
                                        gameState = 2;
                                        gateId = 17;
                                        stageSpawn[0] = 0;
                                        stageSpawn[1] = 144;
                                        stageSpawn[2] = 527;
                                        TextRenderer.resetScroll();
                                    }
                                }
                            } else if (storyTimer != 0) {
                                ++storyTimer;
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Text is drawn after the bars every frame, so it stays on top of the window.
                    TextRenderer.drawWrapped(graphics, storyText[storyPart], 20, screenHeight - 130, screenWidth - 40, 120, 16777215, 1, 1);
                    break;
                case 104:
                    drawNewGameConfirm();
                    break;
                case 888:
                    // On 128-pixel-wide screens the logo timeline is fixed: frames 1 to 20 show
                    // the game logo on black, frames 21 to 40 show logo 2 on white, frames 41 to
                    // 70 show logo 4, and then the loader takes over.
                    if (smallScreenFlag) {
                        introCounter++;
                        screen.setClip(0, 0, screenWidthPx, screenHeightPx);
                        System.out.println("sound_index= " + introCounter);
                        // The images are cleared before leaving, so their memory can be reclaimed
                        // before the loader allocates.
                        if (introCounter > 70) {
                            logoImage = null;
                            logoImages[4] = null;
                            logoImages[2] = null;
                            gameState = 3;
                            introStep = 0;
                        } else if (introCounter > 40) {
                            screen.setColor(16777215);
                            screen.fillRect(0, 0, screenWidthPx, screenHeightPx);
                            screen.drawImage(logoImages[4], screenWidthPx / 2, screenHeightPx / 2 - 10, 3);
                        } else if (introCounter > 20) {
                            screen.setColor(16777215);
                            screen.fillRect(0, 0, screenWidthPx, screenHeightPx);
                            screen.drawImage(logoImages[2], screenWidthPx / 2, screenHeightPx / 2 - 10, 3);
                        } else if (introCounter > 0) {
                            screen.setColor(0);
                            screen.fillRect(0, 0, screenWidthPx, screenHeightPx);
                            screen.drawImage(logoImage, screenWidthPx / 2, screenHeightPx / 2 - 20, 3);
                        }
                    } else {
                        screen.setClip(0, 0, screenWidthPx, screenHeightPx);
                        // The game logo stays up for 21 frames, then the sound prompt starts.
                        if (showingLogo) {
                            screen.setColor(0);
                            screen.fillRect(0, 0, screenWidthPx, screenHeightPx);
                            screen.drawImage(logoImage, screenWidthPx / 2, screenHeightPx / 2 - 20, 3);
                            if (showingLogo) {
                                ++introCounter;
                                if (introCounter > 20) {
                                    showingLogo = false;
                                    introCounter = 0;
                                }
                            }
                        } else if (askingSound) {
                            screen.setColor(0);
                            screen.fillRect(0, 0, screenWidthPx, screenHeightPx);
                            screen.drawImage(logoImage, screenWidthPx / 2, screenHeightPx / 2 - 20, 3);
                            ++introCounter;
                            screen.setColor(16711680);
                            screen.drawImage(soundAskImage, 0, screenHeightPx, 36);
                            // The 32768 soft key turns sound on and starts the intro tune without
                            // looping; the 65536 soft key continues silently.
                            if (isKeyDown(32768)) {
                                soundOn = true;
                                introSoundFlag = true;
                                playingIntro = true;
                                askingSound = false;
                                playSound("sound1", false, 1);
                            } else if (isKeyDown(65536)) {
                                soundOn = false;
                                introSoundFlag = false;
                                playingIntro = true;
                                askingSound = false;
                            }
                        } else if (playingIntro) {
                            ++introTimer;
                            if (introTimer % 2 == 0) {
                                ++introStep;
                            }

                            // Playback stops one row before the end, so the closing phase keeps
                            // drawing the final introScript row.
                            if (introStep >= introScript.length - 1) {
                                playingIntro = false;
                                introCounter = 0;
                            }

                            drawIntroScene(screen);
                        } else {
                            screen.setColor(0);
                            screen.fillRect(0, 0, screen.getClipWidth(), screen.getClipHeight());
                            drawIntroScene(screen);
                            ++introCounter;
                            // With sound enabled, wait until the intro tune has stopped playing
                            if (introCounter > 20 && (!introSoundFlag || player == null || player.getState() == 300)) {
                                gameState = 3;
                                logoImage = null;
                                soundAskImage = null;
                                introBackground = null;
                                logoImages = null;
                                logoImage51 = null;
                                logoImage52 = null;
                                introStep = 0;
                            }
                        }
                    }
                    break;
                case 999:
                    // The title prompt blinks; the titleBlink field has the timing.
                    titleBlink = ++titleBlink > 3 ? 0 : titleBlink;
                    screen.drawImage(titleImage, 0, 0, 0);
                    if (titleBlink > 1) {
                        screen.drawImage(introImage, screenWidth - introImage.getWidth() >> 1, screenHeight - 60, 0);
                    }

                    // Any key pressed on this screen (see keyPressed) frees the title images and
                    // opens the main menu.
                    if (titleKeyPressed) {
                        titleKeyPressed = false;
                        introImage = null;
                        titleImage = null;
                        setGameState(5);
                    }
                    break;
                default:
                    break;
            }

            // If a key was released before paint ever saw it, it counted as pressed for this one
            // frame, and now all keys are cleared.
            if (keyReleasedBits != 0) {
                keyState = 0;
            }

            keyReleasedBits = 0;
            // Clears the frame's Graphics so no helper can draw with a stale context outside
            // paint.
            graphics = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws a grid of black squares of side wipeFrame, each centred in a 16-pixel cell. For
     * example, at wipeFrame 8 each square starts 4 pixels into its cell. The mode decides whether
     * the squares grow or shrink and what happens when they finish.
     */
    private void drawWipe(int columns, int mode) {
        graphics.setColor(0);
        setClipRect(0, 0, screenWidth, screenHeight);
        // Mode 1 covers the screen for loading and moves loadLevel to stage 1 once the squares
        // exceed 16.
        if (mode == 1) {
            ++wipeFrame;
            if (wipeFrame > 16) {
                loadStage = 1;
                return;
            }
        } else if (mode == 3) {
            ++wipeFrame;
            if (wipeFrame > 16) {
                if (gateId == 37) {
                    transitionFlag = false;
                    gameState = 13;
                } else {
                    TextRenderer.resetScroll();
                    transitionFlag = false;
                    gateId = chapterId % 100;
                    // Gates 6, 13 and 19 are stepped over to the next number, and 36 is sent back
                    // to 19. For example, chapterId 13 loads gate 14.
                    if (gateId == 6 || gateId == 13 || gateId == 19) {
                        ++gateId;
                    }

                    if (gateId == 36) {
                        gateId = 19;
                    }

                    gameState = 2;
                }
            }
        } else {
            --wipeFrame;
            if (wipeFrame < 0) {
                loadStage = 8;
                return;
            }
        }

        // 15 columns by 21 rows of 16-pixel cells cover the 240x320 layout, the extra row covering
        // the remainder.
        for (int column = 0; column < columns; ++column) {
            for (int row = 0; row < screenHeight / 16 + 1; ++row) {
                graphics.fillRect((column << 4) + (16 - wipeFrame) / 2, (row << 4) + (16 - wipeFrame) / 2, wipeFrame, wipeFrame);
            }
        }

    }

    /**
     * The file format is a big-endian signed 16-bit length followed by that many bytes. The length
     * is signed, so the largest script is 32767 bytes. Any exception, including a missing
     * resource, is swallowed and scriptData keeps its previous records.
     */
    private static void loadScriptBytes(String path) {
        try {
            // The absolute path resolves the same from any class, so the String class serves only
            // as a handle for the resource lookup.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            short length = stream.readShort();
            scriptData = new byte[length];

            for (short i = 0; i < length; ++i) {
                scriptData[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception exception) {
        }

    }

    /**
     * Ignores the request while another dialog is active. Chained dialogs therefore work only
     * because updatePlay clears dialogActive before asking for the next id.
     */
    public static void startDialog(int id) {
        System.out.println("DalgoID=" + id + ",Actrjuqing=" + GameActor.stage);
        if (!dialogActive) {
            dialogPage = 0;
            dialogId = id;
            dialogActive = true;
            TextRenderer.reset(false);
        }

    }

    /**
     * The base text is redrawn every frame, and a version with one to three dots is drawn over it.
     * loadTimer % 12 / 3 cycles through 0, 1, 2 and 3, and the fourth quarter shows no dots.
     */
    private void drawLoading() {
        ++loadTimer;
        fillScreen(0);
        graphics.setColor(16777215);
        // Right-aligned using the width of a longer string, so the label does not shift as dots
        // are added.
        graphics.drawString("加载中", screenWidth - font.stringWidth("加载中啊啊"), screenHeight - 25, 0);
        switch (loadTimer % 12 / 3) {
            case 0:
                graphics.drawString("加载中.", screenWidth - font.stringWidth("加载中啊啊"), screenHeight - 25, 0);
                break;
            case 1:
                graphics.drawString("加载中..", screenWidth - font.stringWidth("加载中啊啊"), screenHeight - 25, 0);
                break;
            case 2:
                graphics.drawString("加载中...", screenWidth - font.stringWidth("加载中啊啊"), screenHeight - 25, 0);
        }
    }

    /**
     * Steps through loadStage over many frames, so the screen keeps animating while scripts,
     * images and the tile map load. The loadStage field describes the phases. cameraMoving is set
     * again on every frame of loading.
     */
    private void loadLevel() {
        frameCounter = 0;
        cameraMoving = true;
        if (loadStage == 0) {
            arrowState = 0;
            loadTimer = 0;
            backgroundImages[1] = null;
            gameOverFlag = false;
            // Stage 0 loads the gate's script and feeds it to the scene from offset 0, with the
            // scene inactive until play begins. It then grows the cover wipe, which on its final
            // frame moves to stage 1.
            loadScriptBytes("/script" + gateId + ".bin");
            SceneManager.scriptOffset = 0;
            scene.loadScript(scriptData, scriptData.length);
            SceneManager.setActive(false);
            if (stateTimer == 0) {
                stateTimer = 1;
            }

            drawWipe(screenWidth / 16, 1);
            return;
        }
        if (loadStage == 1) {
            cameraX = 0;
            cameraSlot = 0;
            SceneManager.scrollX = 0;
            SceneManager.scrollY = 0;
            // All images are freed and then reloaded for the new gate, so nothing from the
            // previous level survives the load.
            releaseImages();
            loadGameImages();
            loadTileset("/p0.bin");
            loadStage = 2;
            drawLoading();
            return;
        }
        if (loadStage == 2) {
            try {
                System.out.println("gate=" + gateId);
                if (backgroundImages[1] == null) {
                    backgroundImages[1] = Image.createImage("/Level_" + (levelOfGate[gateId] + 1) + "_0.png");
                }

                // Layer widths in tiles. Exceptions here are swallowed, so a missing background
                // leaves the previous values in place.
                layerWidths[0] = stageImages[0].getWidth() / tileWidth;
                layerWidths[1] = stageImages[1].getWidth() / tileWidth;
            } catch (Exception exception) {
            }

            // Stage 2 does not return, so it falls straight into stage 3's first loading frame.
            scene.prepare();
            SceneManager.resetState();
            loadStage = 3;
        }
        if (loadStage == 3) {
            drawLoading();
            // Holds the loading text for at least 37 frames, counting from when drawLoading
            // started at stage 1.
            if (loadTimer > 36) {
                loadStage = 7;
            }
            return;
        }

        // Stage 7 draws the level under a shrinking wipe. It repeats every frame until the wipe
        // finishes, which is why the gate-specific set-up below runs more than once.
        if (loadStage == 7) {
            drawBackground();
            scene.draw();
            drawWipe(screenWidth / 16, 2);

            // Gate 0 always spawns the player at pixel (0, 256), overriding any stageSpawn set
            // before.
            if (gateId == 0) {
                stageSpawn[1] = 0;
                stageSpawn[2] = 256;
                SceneManager.actors[0].x = stageSpawn[1] << 8;
                SceneManager.actors[0].y = stageSpawn[2] << 8;
            }

            // Gate 1 opens dialog 4. The repeated calls from later stage 7 frames are ignored by
            // startDialog while that dialog is showing.
            if (gateId == 1) {
                startDialog(4);
            }
            return;
        }
        if (loadStage == 8) {
            loadStage = 0;
            frameCounter = 0;
            stateTimer = 0;
            if (soundOn) {
                playSound("soundin", true, 1);
            }

            gameState = 7;
            return;
        }
        // Reached only when loadStage holds a value outside the handled phases, stepping it toward
        // the next one.
        ++loadStage;
    }

    /**
     * Turns a device key code into this game's key bits. Each arrow bit is combined with the bit
     * for its keypad twin: the up-arrow code gives 1024|4, the same bits as 4 from '2'. Soft keys
     * give 32768 and 65536. Codes not found in the active table fall through to the keypad table,
     * and unknown codes give 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyMapMode) {
            case 1:
                switch (keyCode) {
                    // In FullCanvas terms -6 and -7 are the two soft keys and -1 to -4 are the
                    // arrow keys. -5 is treated here as the centre select key.
                    case -7:
                        return 65536;
                    case -6:
                        return 32768;
                    case -5:
                        return 16416;
                    case -4:
                        return 8256;
                    case -3:
                        return 4112;
                    case -2:
                        return 2304;
                    case -1:
                        return 1028;
                }
                break;
            case 2:
                // Mode 2 matches on the absolute value, so a device reporting positive or negative
                // codes maps the same way.
                switch (Math.abs(keyCode)) {
                    case 1:
                        return 1028;
                    case 2:
                        return 4112;
                    case 5:
                        return 8256;
                    case 6:
                        return 2304;
                    case 20:
                        return 16416;
                    case 21:
                        return 32768;
                    case 22:
                        return 65536;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -22:
                        return 65536;
                    case -21:
                        return 32768;
                    case -5:
                        return 16416;
                    case -4:
                        return 8256;
                    case -3:
                        return 4112;
                    case -2:
                        return 2304;
                    case -1:
                        return 1028;
                }
        }

        // Keypad keys '0' to '9' (codes 48 to 57) map to bits 1 to 512, one per digit; '#' (35)
        // and '*' (42) get their own high bits.
        switch (keyCode) {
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
     * Keys are ignored while inputLockTimer runs, except that a press on the title screen is still
     * recorded.
     */
    public final void keyPressed(int keyCode) {
        if (gameState == 999) {
            titleKeyPressed = true;
        }

        if (inputLockTimer <= 0) {
            keyState |= mapKey(keyCode);
        }
    }

    /**
     * If paint has already seen the key, its bits are simply cleared. Otherwise the release is
     * deferred through keyReleasedBits, so a tap shorter than one frame still registers.
     */
    public final void keyReleased(int keyCode) {
        int bits;
        if ((keysHeld & (bits = mapKey(keyCode))) != 0) {
            keyState &= ~bits;
        } else {
            keyReleasedBits |= bits;
        }
    }

    /**
     * True only on the frame in which a key in mask went down, because keysPressed holds edges. A
     * key that stays held does not trigger again.
     */
    private static boolean isKeyDown(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Repeats OR in bits that are already held, so they create no new edge. Holding a key
     * therefore does not make isKeyDown fire again.
     */
    public final void keyRepeated(int keyCode) {
        if (inputLockTimer <= 0) {
            keyState |= mapKey(keyCode);
        }

    }

    /**
     * When the canvas is hidden, stops the music, pauses the run loop and switches to the pause
     * screen (101). The previous state and music switch are saved first. It does nothing when the
     * game is ending (0) or already paused.
     */
    protected final void hideNotify() {
        if (gameState != 0 && gameState != 101) {
            savedState = gameState;
            savedSoundOn = soundOn;
            soundOn = false;
            stopMusic();
            pausedByHide = true;
            paused = true;
            gameState = 101;
        }
    }

    /**
     * Clears both pause flags so run resumes repainting. The resume branch to state 9, with a
     * two-frame input lock and all keys cleared, runs only if gameState is 7 at this point and no
     * dialog is open.
     */
    protected final void showNotify() {
        paused = false;
        pausedByHide = false;
        if (gameState == 7 && !dialogActive) {
            stateTimer = -1;
            gameState = 9;
            inputLockTimer = 2;
            keysHeld = keysPressed = keyState = 0;
        }
    }

    /**
     * repaint followed by serviceRepaints makes paint run to completion on the calling thread, so
     * each pass of the loop is exactly one frame.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Paints twice, waiting delay milliseconds after each paint, because repaintCounter starts at
     * -1 and the loop runs until it reaches 1. The elapsed >= 0 test ends a wait early if the
     * clock goes backwards. While paused it spins without painting.
     */
    private static void frameWait(int frames, int delay) {
        long start = System.currentTimeMillis();

        repaintCounter = -1;
        while (repaintCounter < 1) {
            Thread.yield();
            if (!paused) {
                repaintNow();
                ++repaintCounter;

                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - start) < delay && elapsed >= 0L);

                start = System.currentTimeMillis();
            }
        }

    }

    /**
     * Frame thread. It paints the intro four times over about 2.8 seconds of start-up delay, then
     * loops one repaint per frame until gameState becomes 0, and finally destroys the MIDlet.
     */
    public final void run() {
        fontHeight = (short) font.getHeight();
        Thread.yield();
        gameState = 888;
        menuSelection = -8;
        startupPhase = 1;
        frameWait(1, 800);
        startupPhase = 2;
        frameWait(1, 600);

        while (gameState != 0) {
            Thread.yield();
            if (!paused) {
                // inputLockTimer is decremented here, before the frame is painted, so a value of 2
                // blocks key input for two frames.
                if (inputLockTimer > 0) {
                    --inputLockTimer;
                }

                frameStartTime = System.currentTimeMillis();
                ++frameCounter;
                repaintNow();
                // When hidden, the frame delay is skipped; paused is then also set, so no frames
                // are painted until showNotify.
                if (!pausedByHide) {
                    long elapsed;
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - frameStartTime) < frameDelayMs && elapsed >= 0L);
                }
            }
        }

        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads a big-endian unsigned 16-bit value: bytes 0x01 and 0x2C give 300. At end of stream
     * read returns -1, which masks to 255, so a truncated file yields 0xFFFF instead of an error.
     */
    public static int readUnsignedShort(InputStream stream) {
        try {
            int high = stream.read();
            int low = stream.read();
            return (high & 255) << 8 | low & 255;
        } catch (Throwable throwable) {
            // rethrowUnchecked lets an IOException escape without a throws clause.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Returns the next byte from 0 to 255, or -1 at end of stream or on an exception.
     */
    static int readByteValue(InputStream stream) {
        try {
            return stream.read();
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Fills buffer from offset one byte at a time. End of stream is not detected: each missing
     * byte is stored as (byte) -1, and the full length is still returned. The result is -1 only
     * when an exception is thrown.
     */
    public static int readBytes(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; ++i) {
                buffer[offset + i] = (byte) stream.read();
            }

            return length;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Reads an unsigned big-endian 16-bit value from an array. Both bytes are corrected from
     * signed: bytes 0x01 and 0xF4 (-12) give 256 + (-12) + 256 = 500.
     */
    static final int readShortAt(byte[] data, int offset) {
        int high = data[offset++];
        if (high < 0) {
            high += 256;
        }

        return (high << 8) + data[offset] + (data[offset] < 0 ? 256 : 0);
    }

    /**
     * Reads a tile map resource. The header is four unsigned shorts (columns, rows, tile width,
     * tile height), followed by rows * columns * 4 data bytes. The result is the number of bytes
     * read, or -1 on failure.
     */
    private int loadTileset(String path) {
        int total = 0;
        try {
            InputStream stream = this.getClass().getResourceAsStream(path);
            tileBytes = new byte[1][];
            mapColumns = new int[1];
            mapRows = new int[1];
            tileBytesLen = new int[1];

            for (int i = 0; i < 1; ++i) {
                mapColumns[0] = readUnsignedShort(stream);
                mapRows[0] = readUnsignedShort(stream);
                // This overwrites the global tile size that the rest of the game uses for layer
                // widths and the map.
                tileWidth = readUnsignedShort(stream);
                tileHeight = readUnsignedShort(stream);
                // For example, 100 columns by 20 rows give cells = 4000, and size = 8000 bytes are
                // read.
                int cells = mapRows[0] * mapColumns[0] << 1;
                int size = cells << 1;
                tileBytesLen[0] = cells;
                tileBytes[0] = new byte[size];
                total = 8 + readBytes(stream, tileBytes[0], 0, size);
            }

            stream.close();
            return total;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Parses /a.bin into one MapLayer per entry, in file order. Each layer holds its image id,
     * 4-byte module rectangles, frames with their 8-byte boxes, and animation sequences with up to
     * four short parameters each. It returns a byte tally, or 0 if anything throws.
     */
    private int loadAnimationData() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/a.bin");
            int count = readUnsignedShort(stream);
            int total = 2;
            SceneManager.layers = new MapLayer[count];

            for (int n = 0; n < count; ++n) {
                MapLayer layer = new MapLayer();
                SceneManager.layers[n] = layer;
                layer.imageId = readUnsignedShort(stream);
                int moduleCount = readUnsignedShort(stream);
                layer.rects = new byte[moduleCount << 2];
                int size = 4 + readBytes(stream, layer.rects, 0, moduleCount << 2);
                int frameCount = readUnsignedShort(stream);
                size += 2;
                layer.boxes = new byte[frameCount << 3];
                layer.frames = new byte[frameCount][];

                for (int f = 0; f < frameCount; ++f) {
                    // The first byte of each frame header is read and discarded; only the part
                    // count that follows is used.
                    readByteValue(stream);
                    int partCount = readByteValue(stream);
                    size += 2;
                    layer.frames[f] = new byte[partCount << 2];
                    // Each frame stores four bytes per part in its own array, and its 8-byte box
                    // lands in the shared boxes array at frame * 8.
                    size = size + readBytes(stream, layer.frames[f], 0, partCount << 2) + readBytes(stream, layer.boxes, f << 3, 8);
                }

                int sequenceCount = readUnsignedShort(stream);
                size += 2;
                layer.frameCounts = new byte[sequenceCount];
                layer.sequences = new byte[sequenceCount][];
                layer.sequenceFlags = new byte[sequenceCount];
                layer.velocities = new short[sequenceCount << 2];

                for (int s = 0; s < sequenceCount; ++s) {
                    int recordLength = readByteValue(stream);
                    int stepCount = readByteValue(stream);
                    size += 2;
                    layer.frameCounts[s] = (byte) stepCount;
                    layer.sequences[s] = new byte[stepCount << 1];
                    size += readBytes(stream, layer.sequences[s], 0, stepCount << 1);
                    layer.sequenceFlags[s] = (byte) readByteValue(stream);
                    size++;
                    // The remaining record bytes are taken as shorts. With recordLength 10 and
                    // stepCount 2, (10 - 1 - 4 - 1) / 2 gives 2 parameters, stored at velocities[s
                    // * 4] and velocities[s * 4 + 1].
                    int paramCount = (recordLength - 1 - (stepCount << 1) - 1) / 2;

                    for (int p = 0; p < paramCount; ++p) {
                        layer.velocities[(s << 2) + p] = (short) readUnsignedShort(stream);
                        size += 2;
                    }
                }

                total += size;
            }

            stream.close();
            return total;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Resets the clip to the full logical screen and paints it in one colour.
     */
    private static void fillScreen(int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets a clip rectangle anchored at the origin with the given width and height.
     */
    private static final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Level selection screen (state 102). Arrows move between the five entries, the 65536 soft key
     * returns to the main menu, and confirm starts the chosen gate's character screen unless the
     * entry is locked.
     */
    private void drawHeroSelect() {
        drawMenuFrame();
        drawDigitCell(0, 12, screenHeight / 2 - 9 - 38, selectHold % 5 == 1 ? 1 : 0);
        drawDigitCell(1, screenWidth - 29, screenHeight / 2 - 9 - 38, selectHold % 5 == 2 ? 1 : 0);
        drawTiledRect(screenWidth / 2 - screenWidth / 3, screenHeight / 3 << 1, screenWidth - (screenWidth / 2 - screenWidth / 3 << 1), 70, 30, 30);
        drawImageRegion(null, screenWidth / 2 - 60, screenHeight / 2 - 60 - 30, 120, 120, heroSelect % 2 * 120 + unlockFlags[heroSelect] % 5 * 240, heroSelect / 2 * 120);
        graphics.setColor(0);
        TextRenderer.drawWrapped(graphics, levelDescriptions[heroSelect], screenWidth / 2 - screenWidth / 3 + 12, (screenHeight / 3 << 1) + 12, screenWidth - (screenWidth / 2 - screenWidth / 3 << 1) - 24, 46, 0, 2, -1);
        drawImageRegion(null, screenWidth / 2 - 40, screenHeight / 8, 81, 25, 0, 104);
        drawImageRegion(null, screenWidth / 2 - 40, screenHeight / 8 - 20, 81, 18, 0, 162);
        drawImageRegion(null, screenWidth / 2 - 40 + 4, screenHeight / 8 + 3, 81, 20, 0, 4 + 20 * heroSelect);

        drawImageRegion(null, 10, 40, 54, 14, 0, 0);
        drawImageRegion(null, screenWidth - screenWidth / 4, 40, 54, 14, 0, 0);
        int count = heroCount[heroSelect];
        for (int i = 0; i < count; i++) {
            drawImageRegion(null, screenWidth - 60 + i * 11, 60, 11, 11, 0, 0);
        }
        // heroStatIndex is read as pairs, entry heroSelect * 2 right-aligned before the separator
        // and the next entry left-aligned after it.
        drawNumber(numImage, heroStatIndex[heroSelect << 1], 26, 60, 10, 12, 1);
        drawImageRegion(null, 25, 65, 15, 4, 0, 0);
        drawNumber(numImage, heroStatIndex[(heroSelect << 1) + 1], 40, 60, 10, 12, 0);
        if (unlockFlags[heroSelect] == 5) {
            drawImageRegion(null, screenWidth - ((Image) null).getWidth() - 10, 10, -1, -1, 0, 0);
        }

        if (selectHold > 0) {
            selectHold += 5;
            if (selectHold > 20) {
                selectHold = 0;
            }
        }

        if (isKeyDown(8256)) {
            if (heroSelect < 4) {
                ++heroSelect;
                TextRenderer.resetScroll();
            }
            selectHold = 2;
        }
        if (isKeyDown(4112)) {
            selectHold = 1;
            if (heroSelect > 0) {
                --heroSelect;
                TextRenderer.resetScroll();
            }
        }

        if (isKeyDown(65536)) {
            resetToMenu();
        } else if (isKeyDown(49184)) {
            // unlockFlags value 1 blocks confirming. After initNewGame only entry 4 is blocked.
            if (unlockFlags[heroSelect] == 1) {
                return;
            }
            gameState = 100;
            // For each of the three character blocks, copies entry 2 into entry 1 and entry 4 into
            // entry 3 before the level starts.
            for (int i = 0; i < 3; ++i) {
                playerStats[i * 9 + 1] = playerStats[i * 9 + 2];
                playerStats[i * 9 + 3] = playerStats[i * 9 + 4];
            }
            TextRenderer.resetScroll();
            // Entries 0 to 3 start gates 0, 5, 9 and 13 with their own spawn points. Entry 4
            // leaves gateId and stageSpawn as they were.
            switch (heroSelect) {
                case 0:
                    gateId = 0;
                    stageSpawn[0] = 0;
                    stageSpawn[1] = 23;
                    stageSpawn[2] = 559;
                    break;
                case 1:
                    gateId = 5;
                    stageSpawn[0] = 0;
                    stageSpawn[1] = 16;
                    stageSpawn[2] = 559;
                    break;
                case 2:
                    gateId = 9;
                    stageSpawn[0] = 0;
                    stageSpawn[1] = 23;
                    stageSpawn[2] = 607;
                    break;
                case 3:
                    gateId = 13;
                    stageSpawn[0] = 0;
                    stageSpawn[1] = 23;
                    stageSpawn[2] = 591;
                    break;
            }
        }

    }

    /**
     * Switches to the failure variant of state 9. stateTimer is set to -1 as on the resume path.
     */
    public static void showGameOver() {
        stateTimer = -1;
        gameOverFlag = true;
        gameState = 9;
    }

    /**
     * One play frame. While a dialog is open, the scene is drawn but not updated and only the
     * dialog reacts to keys. Otherwise keys open the pause or stats screens, the scene is updated
     * and drawn, and the HUD and effect counters run.
     */
    private void updatePlay() {
        if (dialogActive) {
            drawBackground();
            scene.draw();
            if (dialogActive) {
                try {
                    if (kuangImage == null) {
                        kuangImage = Image.createImage("/kuang.png");
                    }
                } catch (Exception exception) {
                }
                int offsetY = 0;
                // Dialogs 3 and 23 draw their box at mid-screen instead of at the bottom, moved up
                // by (320 - 50) / 2 = 135 pixels.
                if (dialogId == 3 || dialogId == 23) {
                    offsetY = -(screenHeight - 50 >> 1);
                }
                drawImageRegion(kuangImage, 0, screenHeight - kuangImage.getHeight() + offsetY, screenWidth, kuangImage.getHeight(), 0, 0);
                // The text area is eight glyph widths wide, measured with a wide CJK character,
                // and two lines tall.
                TextRenderer.drawDialog(graphics, dialogLines[dialogId], 0, 20 + (screenWidth - font.charWidth('哈') * 10 >> 1),
                        (42 - (fontHeight << 1) >> 1) + screenHeight - 50 + offsetY, font.charWidth('哈') << 3, fontHeight << 1);
                int textState = TextRenderer.getState();
                String speaker = "";
                // The speaker label is chosen by dialog id, so it has to stay in step with the
                // order of dialogLines.
                switch (dialogId) {
                    case 0:
                    case 6:
                    case 8:
                    case 10:
                    case 12:
                    case 14:
                    case 16:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 29:
                    case 31:
                        speaker = "吕布:";
                        break;
                    case 1:
                    case 13:
                    case 15:
                    case 17:
                    case 25:
                    case 27:
                        speaker = "貂蝉:";
                        break;
                    case 2:
                        speaker = "董卓:";
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 23:
                        speaker = "";
                        break;
                    case 7:
                    case 9:
                    case 11:
                        speaker = "华雄:";
                        break;
                    case 19:
                    case 21:
                        speaker = "曹兵:";
                        break;
                    case 28:
                    case 30:
                        speaker = "许褚:";
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                // State 13 from TextRenderer hides the speaker label.
                if (textState != 13) {
                    graphics.drawString(speaker, 10, (64 - (fontHeight << 1) >> 1) + screenHeight - 60 + offsetY + 15, 0);
                }
                // Confirm either shows the rest of the current page at once or, if the page is
                // complete, turns to the next page. When no pages are left, the dialog closes and
                // the switch below decides what follows.
                if (isKeyDown(49184)) {
                    if (TextRenderer.isPageComplete()) {
                        dialogPage++;
                        if (!TextRenderer.nextPage()) {
                            dialogActive = false;
                            TextRenderer.reset(false);
                            // Most ids chain to the next dialog. Others end a conversation by
                            // setting GameActor.stage, waking actors, scheduling an event or
                            // starting a stage transition.
                            switch (dialogId) {
                                case 1:
                                    startDialog(2);
                                    break;
                                case 2:
                                    GameActor.stage = 8;
                                    break;
                                case 3:
                                    // Dialog 3 reloads gate 1 only when the camera is not moving.
                                    // Otherwise the dialog just closes.
                                    if (!cameraMoving) {
                                        transitionFlag = false;
                                        gateId = 1;
                                        setGameState(2);
                                        GameActor.stageCleared = false;
                                    }
                                    break;
                                case 4:
                                    startDialog(5);
                                    // Only a fresh game resets the character stats here, so a
                                    // continued game keeps its saved values.
                                    if (newGameFlag) {
                                        setupPlayerStats();
                                    }
                                    break;
                                case 6:
                                    startDialog(7);
                                    break;
                                case 7:
                                    startDialog(8);
                                    break;
                                case 8:
                                    startDialog(9);
                                    break;
                                case 9:
                                    startDialog(10);
                                    break;
                                case 10:
                                    startDialog(11);
                                    break;
                                case 11:
                                    startDialog(12);
                                    break;
                                case 12:
                                    GameActor.eventPending = false;
                                    SceneManager.scheduleEvent(0, 700);
                                    break;
                                case 13:
                                    startDialog(14);
                                    break;
                                case 14:
                                    startDialog(15);
                                    break;
                                case 15:
                                    startDialog(16);
                                    break;
                                case 16:
                                    startDialog(17);
                                    break;
                                case 17:
                                    startDialog(18);
                                    break;
                                case 18:
                                    GameActor.stage = 14;
                                    cameraSlot = 8;
                                    // Activates actors 8 to 11 and sets flag 3 on each. stage
                                    // passes through 14 and ends at 15, and cameraSlot points at
                                    // actor 8.
                                    SceneManager.actors[8].setActive(true);
                                    SceneManager.actors[9].setActive(true);
                                    SceneManager.actors[10].setActive(true);
                                    SceneManager.actors[11].setActive(true);
                                    SceneManager.actors[8].flags[3] = true;
                                    SceneManager.actors[9].flags[3] = true;
                                    SceneManager.actors[10].flags[3] = true;
                                    SceneManager.actors[11].flags[3] = true;
                                    GameActor.stage = 15;
                                    break;
                                case 19:
                                    startDialog(20);
                                    break;
                                case 20:
                                    startDialog(21);
                                    break;
                                case 21:
                                    startDialog(22);
                                    break;
                                case 22:
                                    startDialog(23);
                                    break;
                                case 23:
                                    GameActor.stage = 17;
                                    chapterId = 7;
                                    // Starts the mode-3 wipe; when it finishes, the next gate is
                                    // chapterId % 100 = 7.
                                    transitionFlag = true;
                                    break;
                                case 24:
                                    startDialog(25);
                                    break;
                                case 25:
                                    startDialog(26);
                                    break;
                                case 26:
                                    startDialog(27);
                                    break;
                                case 27:
                                    // Acts only when the story is at stage 17: it clears flag 3 on
                                    // actor 6 and sets it on actors 7 to 19.
                                    if (GameActor.stage == 17) {
                                        GameActor.stage = 18;
                                        SceneManager.actors[6].flags[3] = false;
                                        for (int i = 7; i <= 19; i++) {
                                            SceneManager.actors[i].flags[3] = true;
                                        }
                                    }
                                    break;
                                case 28:
                                    startDialog(29);
                                    break;
                                case 29:
                                    startDialog(30);
                                    break;
                                case 30:
                                    startDialog(31);
                                    break;
                                case 31:
                                    GameActor.finalEventPending = false;
                                    SceneManager.scheduleEvent(0, 700);
                                    break;
                                default:
                                    break;
                            }
                            // If the dialog just ended chained into another, that dialog is
                            // already active and startDialog ignores this call, so the follow-up
                            // only takes effect for ids that end without chaining.
                            if (TextRenderer.hasFollowUp()) {
                                startDialog(++dialogId);
                            }
                            return;
                        }
                    } else {
                        TextRenderer.showAll();
                    }
                }
            }
            return;
        }
        // The 32768 soft key opens the pause menu and loads its two sheets once. Both keys are
        // tested before the scene update, so that update still runs this frame.
        if (isKeyDown(32768)) {
            setGameState(14);
            try {
                if (uiMenu0Image == null) {
                    uiMenu0Image = Image.createImage("/UI_menu0.png");
                }
                if (uiMenu1Image == null) {
                    uiMenu1Image = Image.createImage("/UI_menu1.png");
                }
            } catch (Exception exception) {
            }
        }
        // The 65536 soft key opens the character stats screen.
        if (isKeyDown(65536)) {
            setGameState(55);
        }
        scene.update();
        drawBackground();
        if (!hudHidden) {
            fillScreen(hudValue);
        }
        scene.draw();
        int shown = 0;
        // Draws up to five floating experience numbers. Each rises 3 pixels per frame and is
        // cleared once its rise passes 30, about eleven frames.
        if (popupActive) {
            // Only slot 0's rise value is checked here.
            if (popupData[3] == 1) {
                popupPhase = 1;
            }
            for (int i = 0; i < 5; i++) {
                if (popupData[i << 2] != 0) {
                    shown++;
                    int popupX = popupData[(i << 2) + 1] - SceneManager.scrollX;
                    drawImageRegion(num2Image, popupX - 30, popupData[(i << 2) + 2] - SceneManager.scrollY - popupData[(i << 2) + 3], 30, 12, 102, 0);
                    drawNumber(num2Image, popupData[i << 2], popupData[(i << 2) + 1] - SceneManager.scrollX, popupData[(i << 2) + 2] - SceneManager.scrollY - popupData[(i << 2) + 3], 10, 12, 0);
                    popupData[(i << 2) + 3] += 3;
                    popupPhase += 2;
                    if (popupData[(i << 2) + 3] > 30) {
                        for (int j = 0; j < 4; j++) {
                            popupData[(i << 2) + j] = 0;
                        }
                    }
                } else if (i == 4 && shown == 0) {
                    popupActive = false;
                }
            }
        }
        drawStatusBars();
        if (flashTimer != 0) {
            drawImageRegion(hitImages[2], -1, -1, -1, -1, 0, 0);
            if (++flashTimer == 10) {
                flashTimer = 0;
            }
        }
        // Picks red or white, alternating every five frames, for whatever is drawn next with this
        // colour.
        graphics.setColor(frameCounter / 5 % 2 == 0 ? 16711680 : -1);
        for (int i = 0; i < effectTimers.length; i++) {
            if (effectTimers[i] > 0) {
                effectTimers[i]++;
                if (effectTimers[i] > 30) {
                    effectTimers[i] = 0;
                }
            }
        }
        // The transition wipe is drawn last, over the HUD.
        if (transitionFlag) {
            drawWipe(screenWidth / 16, 3);
        }
    }

    /**
     * The HP bar is clipped to hp * 75 / maxHp + 1 pixels, so 60 of 120 HP shows 38 pixels. The MP
     * bar uses the same ratio without the +1. A zero maximum would throw here.
     */
    private void drawStatusBars() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(hudBars[0], 0, 0, 0);
        graphics.setClip(53, 30, playerStats[heroIndex * 9 + 2] * 75 / playerStats[heroIndex * 9 + 3] + 1, 5);
        graphics.drawImage(hudBars[1], 53, 30, 0);
        graphics.setClip(102, 37, playerStats[heroIndex * 9 + 4] * 75 / playerStats[heroIndex * 9 + 5], 5);
        graphics.drawImage(hudBars[2], 102, 37, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Play soft-key images are hidden on the failure screen, where text labels replace them.
        if (!gameOverFlag) {
            graphics.drawImage(buttonImages[0], 0, screenHeight - buttonImages[0].getHeight(), 0);
            graphics.drawImage(buttonImages[3], screenWidth - buttonImages[3].getWidth(), screenHeight - buttonImages[3].getHeight(), 0);
        }
        if (arrowState == 0) {
            try {
                if (arrowImage == null) {
                    arrowImage = Image.createImage("/jiantou.png");
                }
            } catch (Exception exception) {
            }
            arrowTimer++;
            // The arrow is shown on counts 6 to 9. Gates 7 to 13 draw it mirrored (transform 2 is
            // Sprite.TRANS_MIRROR) at the left edge; all other gates draw it at the right.
            if (arrowTimer > 5 && arrowTimer < 10) {
                if (gateId >= 7 && gateId <= 13) {
                    graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 0, screenHeight - arrowImage.getHeight() - 130, 0);
                    return;
                }
                graphics.drawImage(arrowImage, screenWidth - arrowImage.getWidth() - 3, screenHeight - arrowImage.getHeight() - 130, 0);
                return;
            }
            if (arrowTimer > 10) {
                arrowTimer = 0;
            }
        }
    }

    /**
     * Tiles the background three times side by side, bottom-aligned, scrolling with the camera.
     * With a 200-pixel image and scrollX 450 the copies start at -50, 150 and 350, which covers
     * the 240-pixel screen.
     */
    private void drawBackground() {
        if (gateId <= 37) {
            fillScreen(16777215);
            graphics.drawImage(backgroundImages[1], -SceneManager.scrollX % backgroundImages[1].getWidth(), screenHeight - backgroundImages[1].getHeight(), 20);
            graphics.drawImage(backgroundImages[1], -SceneManager.scrollX % backgroundImages[1].getWidth() + backgroundImages[1].getWidth(), screenHeight - backgroundImages[1].getHeight(), 20);
            graphics.drawImage(backgroundImages[1], -SceneManager.scrollX % backgroundImages[1].getWidth() + (backgroundImages[1].getWidth() << 1), screenHeight - backgroundImages[1].getHeight(), 20);
        }
    }

    /**
     * Collision type of a map cell, taken from bits 1 to 5 of the first byte of its entry. Raw
     * type 2 is reported as 1 and raw type 1 as 3. Cells beyond the right or bottom edge report 1,
     * and negative coordinates report 3.
     */
    public static byte getTileType(int column, int row) {
        if (column < mapColumns[0] && row < mapRows[0]) {
            if (row >= 0 && column >= 0) {
                byte type;
                // For example, a byte of 0x05 masks to 0x04 and shifts to 2, so the method returns
                // 1.
                if ((type = (byte) ((tileBytes[0][row * mapColumns[0] + column << 1] & 0x3e) >> 1)) == 2) {
                    return 1;
                }
                if (type == 1) {
                    return 3;
                }
                return type;
            }
            return 3;
        }
        return 1;
    }

    /**
     * With x == -1 the text is centred. A non-negative outlineColor draws the text four times,
     * offset one pixel in each direction, before drawing it in colour on top. Anchor 20 is
     * TOP|LEFT.
     */
    private static void drawText(String text, int x, int y, int color, int outlineColor) {
        if (x == -1) {
            x = (screenWidth - font.stringWidth(text)) / 2;
        }
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x, y + 1, 20);
            graphics.drawString(text, x, y - 1, 20);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Draws soft-key labels in the bottom corners as black text outlined in white. A null label is
     * skipped.
     */
    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            drawText(left, 3, screenHeight - fontHeight, 0, 16777215);
        }
        if (right != null) {
            drawText(right, screenWidth - font.stringWidth(right) - 2, screenHeight - fontHeight, 0, 16777215);
        }
    }

    /**
     * Leaves a level for the main menu: frees level images, resets the menu cursor and sets
     * loadStage to 0, so the next load starts with its script phase. The menu tune is started when
     * sound is on.
     */
    private void resetToMenu() {
        releaseImages();
        menuItem = 1;
        menuCursor = 0;
        loadStage = 0;
        gameOverFlag = false;
        menuResetFlag = false;
        setGameState(5);
        if (soundOn) {
            playSound("soundopen", true, 1);
        }
    }

    /**
     * Resets progress for a new game: relocks level selection so that only entry 4 is blocked,
     * goes back to gate 0 and story part 0, and makes the next load start with the script phase.
     */
    private void initNewGame() {
        for (int i = 0; i < 4; i++) {
            unlockFlags[i] = 0;
        }
        unlockFlags[4] = 1;
        gateId = 0;
        loadStage = 0;
        heroIndex = 0;
        storyPart = 0;
        storyTimer = 0;
        TextRenderer.resetScroll();
    }

    /**
     * Sets the current character's stats from formulas. With GameActor.stageCleared true, level 49
     * gives max HP 120 + 18 * 48 = 984, max MP 100 + 15 * 48 = 820, attack 30 + 768 + 49 = 847 and
     * defense 50 + 432 + 49 = 531. Otherwise level 1 gives 120, 100, 51 and 6.
     */
    private static void setupPlayerStats() {
        int base = heroIndex * 9;
        if (GameActor.stageCleared) {
            playerStats[base + 11] = 0;
            // The experience needed is read from expTable at the level held before it is set to
            // 49.
            playerStats[base + 12] = expTable[playerStats[base]];
            playerStats[base] = 49;
            playerStats[base + 3] = 120 + 18 * (playerStats[base] - 1);
            playerStats[base + 5] = 100 + 15 * (playerStats[base] - 1);
            playerStats[base + 2] = playerStats[base + 3];
            playerStats[base + 4] = playerStats[base + 5];
            playerStats[base + 6] = 30 + 16 * (playerStats[base] - 1) + playerStats[base];
            playerStats[base + 7] = 50 + 9 * (playerStats[base] - 1) + playerStats[base];
            System.out.println("经验==" + playerStats[base + 11] + "\n经验MAX==" + playerStats[base + 12]
                    + "\n等级 ==" + playerStats[base] + "\n人物MAX血量==" + playerStats[base + 3]
                    + "\n人 物 MAX蓝==" + playerStats[base + 5] + "\n人物血量==" + playerStats[base + 2]
                    + "\n人 物 蓝==" + playerStats[base + 4] + "\n 攻 击 ==" + playerStats[base + 6]
                    + "\n 防 御 ==" + playerStats[base + 7]);
            return;
        }
        playerStats[base + 11] = 0;
        playerStats[base + 12] = 132;
        playerStats[base] = 1;
        playerStats[base + 3] = 120 + 18 * (playerStats[base] - 1);
        playerStats[base + 5] = 100 + 15 * (playerStats[base] - 1);
        playerStats[base + 2] = playerStats[base + 3];
        playerStats[base + 4] = playerStats[base + 5];
        playerStats[base + 6] = 50 + 16 * (playerStats[base] - 1) + playerStats[base];
        playerStats[base + 7] = 5 + 9 * (playerStats[base] - 1) + playerStats[base];
        System.out.println("经验==" + playerStats[base + 11] + "\n经验MAX==" + playerStats[base + 12]
                + "\n等级 ==" + playerStats[base] + "\n人物MAX血量==" + playerStats[base + 3]
                + "\n人 物 MAX蓝==" + playerStats[base + 5] + "\n人物血量==" + playerStats[base + 2]
                + "\n人 物 蓝==" + playerStats[base + 4] + "\n 攻 击 ==" + playerStats[base + 6]
                + "\n 防 御 ==" + playerStats[base + 7]);
    }

    /**
     * Main menu (state 5). It shows the cover image and the strip of the current item between two
     * arrow halves, moves between the seven items with left and right, and runs an item on
     * confirm.
     */
    private void updateMainMenu() {
        fillScreen(0);
        graphics.drawImage(screenImages[0], screenWidth / 2 - screenImages[0].getWidth() / 2, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (menuItem == 7) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        drawImageRegion(menuImage, screenWidth - menuImage.getWidth() >> 1, screenHeight - 50, menuImage.getWidth(), menuImage.getHeight() / 7, 0, (menuItem - 1) * (menuImage.getHeight() / 7));
        drawImageRegion(selectImage, (screenWidth - menuImage.getWidth() >> 1) - 25, screenHeight - 45, selectImage.getWidth() >> 1, selectImage.getHeight(), 0, 0);
        drawImageRegion(selectImage, (screenWidth - menuImage.getWidth() >> 1) + menuImage.getWidth(), screenHeight - 45, selectImage.getWidth() >> 1, selectImage.getHeight(), selectImage.getWidth() >> 1, 0);
        if (isKeyDown(4112)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 6;
            }
            menuItem = menuOrder[menuCursor];
        }
        if (isKeyDown(8256)) {
            menuCursor++;
            if (menuCursor > 6) {
                menuCursor = 0;
            }
            menuItem = menuOrder[menuCursor];
        }
        if (isKeyDown(49184)) {
            switch (menuItem) {
                // Item 1 tries loadGame first. If a save exists, it has already been read into
                // memory, and the confirmation screen (104) asks before overwriting it. Otherwise
                // a fresh game starts at gate 1 with spawn (30, 240).
                case 1:
                    if (loadGame()) {
                        gameState = 104;
                        return;
                    }
                    newGameFlag = true;
                    heroIndex = 0;
                    initNewGame();
                    gateId = 1;
                    stageSpawn[0] = 0;
                    stageSpawn[1] = 30;
                    stageSpawn[2] = 240;
                    setGameState(2);
                    sceneMode = 0;
                    setupPlayerStats();
                    bonusTable[6] = 1;
                    bonusTable[7] = 1;
                    bonusTable[8] = 1;
                    bonusTable[9] = 1;
                    for (int i = 0; i < initialSkills.length; i++) {
                        skillTable[0][i] = initialSkills[i];
                    }
                    TextRenderer.resetScroll();
                    loadNumImages();
                    return;
                case 2:
                    // Item 2 continues from the save and flags arrival at the entrance. Without a
                    // save it starts a fresh game exactly as item 1 does.
                    if (loadGame()) {
                        newGameFlag = false;
                        loadNumImages();
                        arriveAtEntrance = true;
                        setGameState(2);
                        return;
                    }
                    newGameFlag = true;
                    heroIndex = 0;
                    initNewGame();
                    gateId = 1;
                    stageSpawn[0] = 0;
                    stageSpawn[1] = 30;
                    stageSpawn[2] = 240;
                    setGameState(2);
                    sceneMode = 0;
                    setupPlayerStats();
                    bonusTable[6] = 1;
                    bonusTable[7] = 1;
                    bonusTable[8] = 1;
                    bonusTable[9] = 1;
                    for (int i = 0; i < initialSkills.length; i++) {
                        skillTable[0][i] = initialSkills[i];
                    }
                    TextRenderer.resetScroll();
                    loadNumImages();
                    return;
                // Items 3 to 7 open the more-games screen, settings (remembering state 5 for the
                // tune choice), help, about and the exit screen.
                case 3:
                    gameState = -5;
                    return;
                case 4:
                    savedGameState = gameState;
                    setGameState(62);
                    return;
                case 5:
                    setGameState(60);
                    return;
                case 6:
                    setGameState(61);
                    return;
                case 7:
                    gameState = -7;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes gateId, stageCleared, GameActor.stage and all 26 playerStats ints, 113 bytes in all,
     * as one record in store ARPG1. Record 1 is overwritten when it exists. Returns false if the
     * record store fails.
     */
    private static boolean saveGame() {
        byte[] record = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(gateId);
            dataStream.writeBoolean(GameActor.stageCleared);
            dataStream.writeInt(GameActor.stage);
            for (int i = 0; i < playerStats.length; i++) {
                dataStream.writeInt(playerStats[i]);
            }
            record = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
        } catch (Exception exception) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ARPG1", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
            }
            return false;
        }
        System.out.println("存储成功");
        return true;
    }

    /**
     * Reads the record back in the same field order as saveGame, so the two methods must change
     * together. The store is opened with create set to true, so a missing store is created empty
     * and the method returns false.
     */
    private static boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("ARPG1", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                gateId = dataStream.readInt();
                GameActor.stageCleared = dataStream.readBoolean();
                GameActor.stage = dataStream.readInt();
                for (int i = 0; i < playerStats.length; i++) {
                    playerStats[i] = dataStream.readInt();
                }
                dataStream.close();
                return true;
            }
            store.closeRecordStore();
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Exit confirmation (state -6). The left or confirm mask opens the more-games link, and the
     * 65536 soft key sets state 0, which ends the run loop.
     */
    private static void drawExitMoreGamesScreen(Graphics target) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/more.png");
            }
        } catch (Exception exception) {
        }
        target.setClip(0, 0, canvasWidth, canvasHeight);
        target.setColor(0);
        target.fillRect(0, 0, canvasWidth, canvasHeight);
        target.drawImage(lastImage, 0, 0, 0);
        // Each clip rectangle shows one piece of more.png. The image is drawn offset so that the
        // wanted piece lands inside the clip.
        target.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 48);
        target.drawImage(moreImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 36, 0);
        target.setClip(0, canvasHeight - 14, 24, 12);
        target.drawImage(moreImage, 0, canvasHeight - 14 - 90, 0);
        target.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
        target.drawImage(moreImage, canvasWidth - 24 - 48, canvasHeight - 14 - 90, 0);
        if (isKeyDown(49184)) {
            cMIDlet.instance.openMoreGames();
            return;
        }
        if (isKeyDown(65536)) {
            gameState = 0;
        }
    }

    /**
     * First exit screen (state -7). Confirm moves on to the final screen, and the 65536 soft key
     * returns to the main menu.
     */
    private void drawExitScreen(Graphics target) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/more.png");
            }
        } catch (Exception exception) {
        }
        target.setClip(0, 0, canvasWidth, canvasHeight);
        target.setColor(0);
        target.fillRect(0, 0, canvasWidth, canvasHeight);
        target.drawImage(lastImage, 0, 0, 0);
        target.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 12);
        target.drawImage(moreImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 18, 0);
        target.setClip(0, canvasHeight - 14, 12, 12);
        target.drawImage(moreImage, -72, canvasHeight - 14 - 90, 0);
        target.setClip(canvasWidth - 12, canvasHeight - 14, 12, 12);
        target.drawImage(moreImage, canvasWidth - 12 - 84, canvasHeight - 14 - 90, 0);
        if (isKeyDown(49184)) {
            gameState = -6;
            return;
        }
        if (isKeyDown(65536)) {
            gameState = 5;
        }
    }

    /**
     * More-games screen (state -5). Confirm opens the link, and the 65536 soft key returns to the
     * main menu.
     */
    private static void drawMoreGamesScreen(Graphics target) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/more.png");
            }
        } catch (Exception exception) {
        }
        target.setClip(0, 0, canvasWidth, canvasHeight);
        target.setColor(0);
        target.fillRect(0, 0, canvasWidth, canvasHeight);
        target.drawImage(lastImage, 0, 0, 0);
        target.setClip(canvasWidth / 2 - 60, canvasHeight / 2, 120, 12);
        target.drawImage(moreImage, canvasWidth / 2 - 60, canvasHeight / 2, 0);
        target.setClip(canvasWidth / 2 - 40, canvasHeight / 2 + 20, 120, 12);
        target.drawImage(moreImage, canvasWidth / 2 - 40 - 120, canvasHeight / 2 + 20, 0);
        target.setClip(0, canvasHeight - 14, 24, 12);
        target.drawImage(moreImage, 0, canvasHeight - 14 - 90, 0);
        target.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
        target.drawImage(moreImage, canvasWidth - 24 - 24, canvasHeight - 14 - 90, 0);
        if (isKeyDown(49184)) {
            cMIDlet.instance.openMoreGames();
            return;
        }
        if (isKeyDown(65536)) {
            gameState = 5;
        }
    }

    /**
     * Scrolls the given lines up over the cover image after a 30-frame pause, then closes with
     * black bars that shrink as creditPause counts down. After the ending text (state 13) it
     * returns to the main menu; otherwise it loads a level.
     */
    private void drawCredits(String[] lines) {
        try {
            if (screenImages[0] == null) {
                loadImageSlot(0, "/fengmian.png");
            }
        } catch (Exception exception) {
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillScreen(0);
        graphics.drawImage(screenImages[0], screenWidth / 2 - screenImages[0].getWidth() / 2, 0, 20);
        if (creditDone == 0) {
            if (creditPause >= 30) {
                graphics.setClip(0, 30, screenWidth, screenHeight - 60);
                graphics.setFont(font);
                graphics.setColor(16777215);
                for (int i = 0; i < lines.length; i++) {
                    drawText(lines[i], -1, screenHeight - 30 - creditOffset + i * (fontHeight + 3), 16777215, 0);
                }
                creditOffset += creditSpeed;
                // Scrolling ends when the offset passes (lines + 1) * fontHeight + screenHeight -
                // 60. With three lines and a 12-pixel font that is 308 pixels, about 309 frames at
                // speed 1.
                if (creditOffset > (lines.length + 1) * fontHeight + screenHeight - 60) {
                    creditDone = 1;
                }
            } else {
                creditPause++;
            }
        } else if (creditPause > 0) {
            creditPause--;
        } else {
            creditDone = 0;
            creditOffset = 0;
            if (gameState == 13) {
                gameState = 5;
                resetToMenu();
            } else {
                gameState = 2;
            }
        }
        // The 65536 soft key skips straight to the closing bars.
        if ((keysPressed & 0x10000) != 0) {
            creditDone = 1;
        }
        if ((keysHeld & 0x900) != 0) {
            creditSpeed = 8;
        } else {
            creditSpeed = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, creditPause);
        graphics.fillRect(0, screenHeight - creditPause, screenWidth, creditPause);
        if (gateId != 13) {
            drawSoftKeys(null, "跳过");
            return;
        }
        drawSoftKeys(null, "结束");
    }

    /**
     * Draws one 19x19 button cell from the UI sheet. pressed adds a 38-pixel source shift to show
     * the pressed look.
     */
    private static void drawDigitCell(int cell, int x, int y, int pressed) {
        drawImageRegion(null, x, y, 19, 19, cell % 2 * 19 + pressed * 38, cell / 2 * 19);
    }

    /**
     * Fills a box with 30-pixel tiles: middle, edge and corner pieces taken from a 90x90 block of
     * the sheet. Width and height are rounded up to whole tiles after removing one tile for the
     * border. For example, a width of 160 gives (160 - 30) = 130, which rounds up to 5 columns.
     */
    private static void drawTiledRect(int x, int y, int width, int height, int tileSrcX, int tileSrcY) {
        int columns = width - 30;
        int rows = height - 30;
        if (columns > 0) {
            if (columns % 30 != 0) {
                columns = columns / 30 + 1;
            } else {
                columns /= 30;
            }
        }
        if (rows > 0) {
            if (rows % 30 != 0) {
                rows = rows / 30 + 1;
            } else {
                rows /= 30;
            }
        }
        for (int i = 0; i < columns - 1; i++) {
            for (int j = 0; j < rows - 1; j++) {
                drawImageRegion(null, x + i * 30 + 30, y + j * 30 + 30, 30, 30, 30, 30);
            }
        }
        for (int j = 0; j < rows - 1; j++) {
            drawImageRegion(null, x, y + j * 30 + 30, 30, 30, 0, 30);
            drawImageRegion(null, x + width - 30, y + j * 30 + 30, 30, 30, 60, 30);
        }
        for (int i = 0; i < columns - 1; i++) {
            drawImageRegion(null, x + i * 30 + 30, y, 30, 30, 30, 0);
            drawImageRegion(null, x + i * 30 + 30, y + height - 30, 30, 30, 30, 60);
        }
        drawImageRegion(null, x, y, 30, 30, 0, 0);
        drawImageRegion(null, x + width - 30, y, 30, 30, 60, 0);
        drawImageRegion(null, x + width - 30, y + height - 30, 30, 30, 60, 60);
        drawImageRegion(null, x, y + height - 30, 30, 30, 0, 60);
    }

    /**
     * Frees the effect image for id 15; other ids are ignored.
     */
    public static void releaseEffectImage(int id) {
        switch (id) {
            case 15:
                levelUpImage = null;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the effect image for the given id only if it is missing. Unknown ids return at once,
     * and load failures are swallowed, leaving the image null.
     */
    public static void loadEffectImage(int id) {
        try {
            switch (id) {
                case 3:
                    if (heitaoguaiImage == null) {
                        heitaoguaiImage = Image.createImage("/heitaoguai.png");
                    }
                    break;
                case 11:
                    if (jianyuImage == null) {
                        jianyuImage = Image.createImage("/jianyu.png");
                    }
                    break;
                case 12:
                    if (guangzhijianImage == null) {
                        guangzhijianImage = Image.createImage("/guangzhijian.png");
                    }
                    break;
                case 13:
                    if (huilibiaoImage == null) {
                        huilibiaoImage = Image.createImage("/huilibiao.png");
                    }
                    break;
                case 14:
                    if (heitaoImage == null) {
                        heitaoImage = Image.createImage("/heitao.png");
                    }
                    break;
                case 15:
                    if (levelUpImage == null) {
                        levelUpImage = Image.createImage("/levelup.png");
                    }
                    break;
                case 17:
                    if (nvzhujiao01Image == null) {
                        nvzhujiao01Image = Image.createImage("/nvzhujiao01.png");
                    }
                    break;
                case 18:
                    if (nvzhujiao02Image == null) {
                        nvzhujiao02Image = Image.createImage("/nvzhujiao02.png");
                    }
                    break;
                case 26:
                    if (luandouImage == null) {
                        luandouImage = Image.createImage("/luandou.png");
                    }
                    break;
                case 27:
                    if (magicHongtaoImage == null) {
                        magicHongtaoImage = Image.createImage("/magic_hongtao.png");
                    }
                    break;
                case 28:
                    if (magicXiaochouImage == null) {
                        magicXiaochouImage = Image.createImage("/magic_xiaochou.png");
                    }
                    break;
                case 29:
                    if (xiaochoupaoImage == null) {
                        xiaochoupaoImage = Image.createImage("/xiaochoupao.png");
                    }
                    break;
                case 31:
                    if (bingciImage == null) {
                        bingciImage = Image.createImage("/bingci.png");
                    }
                    break;
                case 32:
                    if (itemImage == null) {
                        itemImage = Image.createImage("/item.png");
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Draws the width x height window of image whose top-left is (srcX, srcY) in the image, at (x,
     * y) on screen. The clip is left set to that window. Passing -1 for both sizes draws the whole
     * image.
     */
    public static void drawImageRegion(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        if (width == -1 && height == -1) {
            width = image.getWidth();
            height = image.getHeight();
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * Draws value with a digit strip in which digit d sits at d * digitWidth. Leading zeros are
     * dropped, and values outside 0 to 99999999 show as 0. Align 0 starts at x, align 1 ends at x,
     * and align 2 centres on x.
     */
    public static final void drawNumber(Image image, int value, int x, int y, int digitWidth, int digitHeight, int align) {
        if (value > 99999999 || value < 0) {
            value = 0;
        }
        int top = y;
        int[] digits = new int[8];
        digits[7] = value / 10000000 % 10;
        digits[6] = value / 1000000 % 10;
        digits[5] = value / 100000 % 10;
        digits[4] = value / 10000 % 10;
        digits[3] = value / 1000 % 10;
        digits[2] = value / 100 % 10;
        digits[1] = value / 10 % 10;
        digits[0] = value % 10;
        int count;
        // Counts significant digits, keeping at least one, so 0 still shows a single digit.
        for (count = 8; count > 1 && digits[count - 1] <= 0; count--) {
        }
        if (align == 1) {
            x -= count * digitWidth;
        } else if (align == 2) {
            x -= count * digitWidth / align;
        }
        int startX = x;
        for (int i = 0; i < count; i++) {
            graphics.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
            // Shifting the strip left by the digit's value lines that digit up with the clip cell.
            // For 305, position 0 shows 3 by drawing the strip at startX - 3 * digitWidth.
            graphics.drawImage(image, startX + (i - digits[count - 1 - i]) * digitWidth, top, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Adds experience to the current character and levels up while it reaches the requirement,
     * carrying any surplus into a recursive call. From level 1 (need 132) with 100 experience,
     * gaining 200 reaches level 2 with 168 surplus, which reaches level 3 with 36 left over and a
     * new need of 440.
     */
    private static void addExperience(int amount) {
        int base = heroIndex * 9;
        playerStats[base + 11] += amount;
        if (playerStats[base + 11] >= playerStats[base + 12]) {
            int overflow = playerStats[base + 11] - playerStats[base + 12];
            playerStats[base + 11] = 0;
            playerStats[base + 12] = expTable[playerStats[base]];
            playerStats[base]++;
            // New maximums come from the level formulas plus the character's bonus block, and HP
            // and MP are refilled to them.
            playerStats[base + 3] = 120 + 18 * (playerStats[base] - 1) + bonusTable[heroIndex / 2 * 11];
            playerStats[base + 5] = 100 + 15 * (playerStats[base] - 1) + bonusTable[heroIndex / 2 * 11 + 1];
            playerStats[base + 2] = playerStats[base + 3];
            playerStats[base + 4] = playerStats[base + 5];
            playerStats[base + 6] = 30 + 16 * (playerStats[base] - 1) + playerStats[base] + bonusTable[heroIndex / 2 * 11 + 2];
            playerStats[base + 7] = 5 + 9 * (playerStats[base] - 1) + playerStats[base] + bonusTable[heroIndex / 2 * 11 + 3];
            // Every third level raises bonus entry 4 by one.
            if (playerStats[base] % 3 == 0) {
                bonusTable[heroIndex / 2 * 11 + 4]++;
            }
            if (overflow > 0) {
                addExperience(overflow);
            }
        }
    }

    /**
     * Switches music to the named tune unless it is already playing. The old player is closed
     * first, so only one Player exists at a time. If the resource is missing, nothing plays and
     * currentSong stays cleared.
     */
    private void playSound(String name, boolean loop, int type) {
        if (!currentSong.equals(name)) {
            stopMusic();
            loadSound(name, loop, 1);
            try {
                if (player != null) {
                    player.realize();
                    player.prefetch();
                    player.start();
                    currentSong = name;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Creates a player for /<name>.mid with the MIDI content type. A loop count of -1 makes it
     * repeat forever. A missing resource leaves player null.
     */
    private void loadSound(String name, boolean loop, int type) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/" + name + ".mid");
            if (stream != null) {
                (player = Manager.createPlayer(stream, mimeTypes[type])).realize();
                if (loop) {
                    player.setLoopCount(-1);
                }
            }
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops and releases the current player, then clears currentSong so the next playSound call
     * does not skip a tune of the same name.
     */
    private static void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentSong = "";
                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Applies a scripted arrangement to the actors that follow baseIndex. Modes 0 and 1 put six
     * actors into fixed states. Mode 2 places actor baseIndex + 1 level with the player, 10240
     * fixed-point units (40 pixels) to its left, and makes the camera follow it.
     */
    public static void setSceneMode(int mode, int baseIndex) {
        sceneMode = mode;
        switch (mode) {
            case 0:
            case 1:
                SceneManager.actors[baseIndex + 1].setState(1, 1);
                SceneManager.actors[baseIndex + 2].setState(3, 1);
                SceneManager.actors[baseIndex + 3].setState(1, 1);
                SceneManager.actors[baseIndex + 4].setState(3, 1);
                SceneManager.actors[baseIndex + 5].setState(4, 1);
                SceneManager.actors[baseIndex + 6].setState(5, 1);
                return;
            case 2:
                SceneManager.actors[baseIndex + 1].x = SceneManager.actors[0].x - 10240;
                SceneManager.actors[baseIndex + 1].y = SceneManager.actors[0].y;
                cameraSlot = SceneManager.actors[baseIndex + 1].index;
                break;
            default:
                break;
        }
    }

    /**
     * Confirmation before a new game replaces a save (state 104). The 32768 soft key deletes the
     * ARPG1 store and starts over, and the 65536 soft key returns to the main menu.
     */
    private void drawNewGameConfirm() {
        fillScreen(0);
        graphics.setColor(16777215);
        graphics.setFont(font);
        graphics.drawString("开始新的游戏将会清空", screenWidth >> 1, 2, 17);
        graphics.drawString("以前的游戏记录，包括", screenWidth >> 1, 22, 17);
        graphics.drawString("关卡和等级。是否开始", screenWidth >> 1, 42, 17);
        graphics.drawString("新的游戏？", screenWidth >> 1, 62, 17);
        drawSoftKeys("是", "否");
        if (isKeyDown(32768)) {
            try {
                RecordStore.deleteRecordStore("ARPG1");
            } catch (RecordStoreNotFoundException exception) {
            } catch (RecordStoreException exception) {
            }
            newGameFlag = true;
            heroIndex = 0;
            initNewGame();
            // Because stageCleared is set to true just before setupPlayerStats, the new character
            // takes that method's level-49 branch.
            GameActor.stage = 0;
            GameActor.stageCleared = true;
            killCount = 0;
            stageSpawn[0] = 0;
            stageSpawn[1] = 144;
            stageSpawn[2] = 527;
            setGameState(2);
            sceneMode = 0;
            setupPlayerStats();
            bonusTable[6] = 1;
            bonusTable[7] = 1;
            bonusTable[8] = 1;
            bonusTable[9] = 1;
            for (int i = 0; i < initialSkills.length; i++) {
                skillTable[0][i] = initialSkills[i];
            }
            TextRenderer.resetScroll();
            loadNumImages();
        }
        if ((keysPressed & 0x10000) != 0) {
            gameState = 5;
        }
    }

    /**
     * Counts an attack and restarts effect timer 2.
     */
    public static void markAttackFx() {
        ++attackCounter;
        effectTimers[2] = 1;
    }

    /**
     * Counts a hit and restarts effect timer 1.
     */
    public static void markHitFx() {
        ++hitCounter;
        effectTimers[1] = 1;
    }

    public static void resetFxFlags() {
        resetFlagA = 0;
        resetFlagB = false;
        resetFlagC = 0;
    }

    /**
     * True only when gateId is 99.
     */
    public static boolean isStoryDone() {
        if (gateId == 99) {
            return true;
        }
        return false;
    }

    /**
     * Actors of kind 2 or 3 count as monsters.
     */
    public static boolean isMonster(GameActor actor) {
        if (actor.kind != 2 && actor.kind != 3) {
            return false;
        }

        return true;
    }

    /**
     * Rewards the player for a kill: gateId * 50 + 20 experience (170 on gate 3), shown as a popup
     * 60 pixels above the player. It uses the first free of popup slots 0 to 3, or slot 4 when
     * those are all in use.
     */
    public static void rewardKill() {
        if (GameActor.stageCleared) {
            ++killCount;
        }
        int experience = gateId * 50 + 20;
        int actorX = SceneManager.actors[0].x >> 8;
        int actorY = SceneManager.actors[0].y >> 8;

        popupActive = true;

        int slot = 0;
        for (int i = 0; i < 4 && popupData[i << 2] != 0; ++i) {
            slot++;
        }

        popupData[slot << 2] = experience;
        popupData[(slot << 2) + 1] = actorX;
        popupData[(slot << 2) + 2] = actorY - 60;
        popupData[(slot << 2) + 3] = 0;
        // When the player actor's flag 0 is set, the popup starts with a rise of 1. In slot 0 that
        // also sets popupPhase to 1 in updatePlay.
        if (SceneManager.actors[0].flags[0]) {
            popupData[(slot << 2) + 3] = 1;
        }

        addExperience(experience);
    }

    /**
     * Frees the pause-menu sheets when returning to play; updatePlay reloads them the next time
     * the menu opens.
     */
    private static void clearCachedImages() {
        uiMenu0Image = null;
        uiMenu1Image = null;
        System.gc();
    }

    /**
     * Help screen. The 65536 soft key leaves it, but not on a frame where 32768 was pressed too,
     * returning to the pause menu or the main menu depending on where help was opened.
     */
    private void drawHelpScreen() {
        fillScreen(0);
        drawMenuFrame();
        graphics.drawImage(buttonImages[2], screenWidth - buttonImages[2].getWidth(), screenHeight - buttonImages[1].getHeight(), 0);
        for (int i = 0; i < helpLines.length; ++i) {
            graphics.drawString(helpLines[i], screenWidth - font.stringWidth(helpLines[i]) >> 1, 20 + i * 25, 0);
        }

        if (!isKeyDown(32768) && isKeyDown(65536)) {
            if (helpFromGameMenu) {
                helpFromGameMenu = false;
                gameState = 14;
                return;
            }
            setGameState(5);
        }
    }

    /**
     * About screen; the 65536 soft key returns to the main menu.
     */
    private void drawAboutScreen() {
        fillScreen(0);
        drawMenuFrame();
        graphics.drawImage(buttonImages[2], screenWidth - buttonImages[2].getWidth(), screenHeight - buttonImages[2].getHeight(), 0);
        for (int i = 0; i < aboutLines.length; ++i) {
            graphics.drawString(aboutLines[i], screenWidth - font.stringWidth(aboutLines[i]) >> 1, 20 + i * 25, 0);
        }

        if (!isKeyDown(32768) && isKeyDown(65536)) {
            setGameState(5);
        }
    }

    /**
     * Changes state and manages the images the target needs. The main menu loads its cover and
     * menu strips. Menu-style states (14, 55, 60 to 63) load the two soft-key images and the frame
     * sheet. Every other state frees those menu images to save memory before a level or intro
     * runs.
     */
    private void setGameState(int state) {
        switch (state) {
            case 5:
                try {
                    if (screenImages[0] == null) {
                        screenImages[0] = Image.createImage("/fengmian.png");
                    }

                    if (menuImage == null) {
                        menuImage = Image.createImage("/menu.png");
                    }

                    if (selectImage == null) {
                        selectImage = Image.createImage("/select.png");
                    }
                } catch (Exception exception) {
                }
                break;
            case 14:
            case 55:
            case 60:
            case 61:
            case 62:
            case 63:
                try {
                    if (buttonImages[1] == null) {
                        buttonImages[1] = Image.createImage("/butt1.png");
                    }

                    if (buttonImages[2] == null) {
                        buttonImages[2] = Image.createImage("/butt2.png");
                    }

                    if (uiBackground == null) {
                        uiBackground = Image.createImage("/UI_bg.png");
                    }
                } catch (Exception exception) {
                }
                break;
            default:
                buttonImages[1] = null;
                buttonImages[2] = null;
                menuImage = null;
                selectImage = null;
                screenImages[0] = null;
        }

        gameState = state;
    }

    /**
     * Builds a full-screen frame from uiBackground's 3x3 cells: corners, edges and a filled
     * middle. The loop counts are fixed (columns 1 to 6, rows 1 to 8), so the frame only fills the
     * screen when the cell size times those counts matches the 240x320 layout.
     */
    private void drawMenuFrame() {
        cellWidth = uiBackground.getWidth() / 3;
        cellHeight = uiBackground.getHeight() / 3;
        drawImageRegion(uiBackground, 0, 0, cellWidth, cellHeight, 0, 0);

        for (int r = 1; r < 7; ++r) {
            drawImageRegion(uiBackground, cellWidth * r, 0, cellWidth, cellHeight, cellWidth + 2, 0);
        }

        drawImageRegion(uiBackground, screenWidth - (cellWidth << 1), 0, screenWidth - cellWidth, cellHeight, cellWidth, 0);

        for (int r = 1; r < 9; ++r) {
            drawImageRegion(uiBackground, 0, cellHeight * r, cellWidth, cellHeight, 0, cellHeight);
        }

        for (int r = 1; r < 9; ++r) {
            drawImageRegion(uiBackground, screenWidth - cellWidth, cellHeight * r, cellWidth, cellHeight, cellWidth << 1, cellHeight);
        }

        drawImageRegion(uiBackground, 0, screenHeight - (cellHeight << 1), cellWidth, screenHeight - cellHeight, 0, cellHeight);

        for (int r = 1; r < 7; ++r) {
            drawImageRegion(uiBackground, cellWidth * r, screenHeight - cellHeight, cellWidth, cellHeight, cellWidth - 2, cellHeight << 1);
        }

        drawImageRegion(uiBackground, screenWidth - (cellWidth << 1), screenHeight - cellHeight, cellWidth << 1, cellHeight << 1, cellWidth, cellHeight << 1);

        for (int r = 1; r < 7; ++r) {
            for (int c = 1; c < 9; ++c) {
                drawImageRegion(uiBackground, cellWidth * r, cellHeight * c, cellWidth, cellHeight, cellWidth, cellHeight);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the intro backdrop and the three sprite columns for the current introScript row.
     * Sprites 3 and 4 are pinned to the left and right columns. Sprite 5 uses one of three pose
     * images chosen by its offset. Other sprites are drawn centred at baseY plus the row offset.
     */
    private void drawIntroScene(Graphics target) {
        target.setClip(0, 0, target.getClipWidth(), target.getClipHeight());
        target.setColor(0);
        target.fillRect(0, 0, target.getClipWidth(), target.getClipHeight());
        target.drawImage(introBackground, screenWidthPx / 2, screenHeightPx / 2, 3);

        for (int column = 0; column < 3; column++) {
            int sprite = introScript[introStep][column << 1];
            if (sprite != -1) {
                int x = columnX[column];
                if (sprite == 3) {
                    x = columnX[0];
                } else if (sprite == 4) {
                    x = columnX[2];
                }
                if (sprite == 5) {
                    // A one-pixel left nudge for columns 1 and 2 on the pose images drawn with the
                    // top-centre anchor (17).
                    int[] shift = new int[3];
                    shift[1] = -1;
                    shift[2] = -1;
                    int offset = introScript[introStep][(column << 1) + 1];
                    if (offset == spriteOffsets[0]) {
                        target.drawImage(logoImage51, x + shift[column], baseY + 55, 17);
                    } else if (offset == spriteOffsets[1]) {
                        target.drawImage(logoImages[sprite], x, baseY + 28 + 55, 3);
                    } else if (offset == spriteOffsets[2]) {
                        target.drawImage(logoImage52, x + shift[column], baseY + 55, 17);
                    }
                } else {
                    target.drawImage(logoImages[sprite], x, introScript[introStep][(column << 1) + 1] + baseY + 28 + 55, 3);
                }
            }
        }
    }

    /**
     * Records the real canvas size and loads intro art for it. A 128-pixel width gets only the
     * logos for the short sequence. A 240-pixel width gets the d_ backdrop and prompt, and other
     * widths the z_ set. Column centres and baseY are then laid out around the screen centre.
     */
    private void initScreenLayout() {
        canvasWidth = screenWidthPx = getWidth();
        canvasHeight = screenHeightPx = getHeight();

        if (screenWidthPx == 128) {
            smallScreenFlag = true;
            try {
                logoImages = new Image[6];
                logoImage = Image.createImage("/logo/gameLogo.png");
                logoImages[2] = Image.createImage("/logo/logo2.png");
                logoImages[4] = Image.createImage("/logo/logo4.png");
            } catch (Exception exception) {
            }
        } else {
            try {
                logoImage = Image.createImage("/logo/gameLogo.png");
                if (screenWidthPx == 240) {
                    introBackground = Image.createImage("/logo/d_bg.png");
                    soundAskImage = Image.createImage("/logo/d_soundAsk.png");
                } else {
                    introBackground = Image.createImage("/logo/z_bg.png");
                    soundAskImage = Image.createImage("/logo/z_soundAsk.png");
                }

                logoImages = new Image[6];

                for (int i = 0; i < 6; ++i) {
                    logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
                }

                logoImage51 = Image.createImage("/logo/logo51.png");
                logoImage52 = Image.createImage("/logo/logo52.png");
            } catch (Exception exception) {
                System.out.println("there is a error when init");
            }

            // Column spacing is 70 pixels on 240-wide screens and 53 otherwise. On a 240-wide
            // screen the columns centre at 48, 120 and 190.
            int spacing = screenWidthPx == 240 ? 70 : 53;
            columnX[0] = screenWidthPx / 2 - (spacing + 2);
            columnX[1] = screenWidthPx / 2;
            columnX[2] = screenWidthPx / 2 + spacing;
            baseY = screenHeightPx / 2 - 80;
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is rethrown as is, with no
     * checked-exception declaration. The RuntimeException return type lets callers write throw
     * before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
