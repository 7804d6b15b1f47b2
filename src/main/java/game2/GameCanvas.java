/*
 * Runs a turn-based isometric tactics game on a fixed 128x128 canvas. run() loops every 50 ms:
 * while fadeOut is false it calls initScreen to load what the high byte of screenState needs, and
 * otherwise it ticks update() on the game screen and repaints. paint() and keyPressed switch on
 * the same byte, and on the game screen the low byte picks the intro, party status, battle map or
 * closing text. On the battle map, cellGrid codes (1 to 4 for heroes, count*10+kind for enemies)
 * tie together drawing, targeting, pathfinding and the enemy turns. Story events run as a byte
 * script through runScript while scriptMode is 1, started by trigger slots that checkTriggers
 * tests on each tick.
 */
package game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏主画布类 - 处理渲染、输入、动画、状态管理
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Values of state while screenState is 515, the battle map. drawMap picks its cell overlay
     * from them, update applies queued cursor moves or walks a hero in them, and handleKey
     * switches on them alongside unnamed values such as 3 (cursor over the map), 4 (action menu),
     * 15 (enemy turn) and 21 (system menu).
     */
    public static final int GAME_STATE_WALK = 6;
    public static final int GAME_STATE_ATTACK = 7;
    public static final int GAME_STATE_ITEM = 13;
    public static final int GAME_STATE_MOVE = 5;
    public static final int GAME_STATE_SKILL = 10;


    /**
     * With this speaker value, drawDialog draws the banner at mid-screen and the whole of
     * dialogText centred on one line, with no portrait. The typed-out substring that other
     * speakers use is not drawn in this case.
     */
    private static final byte DLG_CENTER = 12;

    /**
     * Pixels of vertical lift per elevation level. Elevation is the top nibble of a mapData cell,
     * so a cell of elevation 3 draws its top face, and any unit standing on it, 24 pixels higher.
     */
    private static final byte ELEVATION_STEP = 8;
    public Image endImage;
    public Image bossImage1;
    public Image bossImage2;
    // 数字
    public Image numberImage;
    public Image sleepImage;         // 睡眠标记
    public Image enemy1Image3;
    public Image enemy0Image2;
    public Image enemy0Image1;
    public Image enemy3Image1;
    public Image enemy3Image2;
    /**
     * Soul count shown in the weapons page header and spent by strengthenWeapon. It is a short and
     * is written to and read from the save record.
     */
    public short souls;
    /**
     * Holds the two sound-option images while state is 23, indexed by menuIndex. It is freed when
     * that menu closes and in releaseImages.
     */
    public Image[] animFrames;
    /**
     * The script opcode now running. It keeps its value across calls while a waiting opcode has
     * not set opcodeDone, and paintScreen and handleScriptKey read it to draw and answer that
     * opcode.
     */
    private int opcode;
    /**
     * Slot of the trigger that started the running script. checkTriggers sets it, and script
     * opcode 9 uses it to remove that slot. It is part of the save record.
     */
    private int triggerIndex;
    /**
     * Skill rows of the acting hero, shared by reference through the arraycopy in handleKey. Byte
     * 0 is 1 when the skill is listed. Byte 1 picks the targets (0 heroes, 1 enemies). Byte 2 is 0
     * for a single aimed target and nonzero for everything in range. Byte 3 is the cost compared
     * with mp.
     */
    public byte[][] skills;
    /**
     * Copy of the acting hero's mp, taken when the skill menu opens. The skill list greys out, and
     * state 9 refuses, any skill whose cost is above it.
     */
    private short mp;
    /**
     * offsetY and offsetX are the camera shift in pixels. updateCamera recomputes them before each
     * map draw, and they are added to every tile, wall and overlay position.
     */
    public int offsetY;
    /**
     * Index into game.dialogue of the dialogue line being shown. Opcode 12 sets it and
     * lastDialogLine, and confirm keys in handleScriptKey step it toward lastDialogLine.
     */
    private int dialogLine;
    /**
     * argX, argY and argType hold the operands of script move opcodes 11 and 30 between calls.
     * Those opcodes read their bytes only when arrived is set, and then repeat with the stored
     * values until the unit arrives. Opcodes 33 to 35 reuse the fields for their own operands.
     */
    private int argX;
    boolean paused;
    /**
     * Single kind-10 unit. placeActor writes kindCounts[5]*10+10 for it, a code ending in 0, so
     * addEnemy, drawMap and drawUnitInfo resolve a last digit of 0 to this object.
     */
    public ThunderSkill demonKing;
    public Image enemy0Image3;
    public Image enemy1Image2;
    private int argY;
    private int argType;
    // 尸人
    public Monster[] zombies;
    // 巫师
    public PoisonSkill[] wizards;
    /**
     * Kind-7 units. dispatchAction hands them to updateMinion, which attacks from where they stand
     * and never moves them.
     */
    public Minion[] thunderGods;
    // 河童
    public Monster2[] kappas;
    /**
     * Single kind-9 unit. Its first placement writes cell code 9, since placeActor writes
     * kindCounts[4]*10+9.
     */
    public BurnSkill jiaKun;
    private Font font;
    /**
     * Set to 1 by update's per-chapter win checks. checkTriggers consumes it for a condition-2
     * trigger and resets it to 0.
     */
    public byte victory;
    /**
     * Reward picked when enemies fall: 0 is none, 1 to 7 is an item slot plus one, and 8 and 9 are
     * weapon unlocks. checkTriggers grants it for a condition-3 trigger, paintScreen names it, and
     * a confirm in handleScriptKey resets it to 0.
     */
    public byte dropType;
    private byte moveFlag;          // 光标移动方向
    /**
     * Map cell under the cursor. applyCursorMove keeps it within 0..19, and every targeting test
     * reads it.
     */
    public int cursorX;
    public int cursorY;
    /**
     * cameraX and cameraY are the screen pixel of the centre of the viewPos tile before the camera
     * shift, worked out in updateCamera.
     */
    public int cameraX;
    /**
     * Set to 1 while the event script owns the game. update then runs runScript instead of the
     * battle logic, handleKey forwards keys to handleScriptKey, paint overlays paintScreen, and
     * checkTriggers starts nothing. Opcodes 29 and 100 and the drop message hand control back by
     * setting it to 3.
     */
    public int scriptMode;
    /**
     * fightMenuImages[0] and [1] are drawn over the first two action-menu entries once moved or
     * acted is set.
     */
    private Image[] fightMenuImages;
    /**
     * Last dialogue line of the range opened by opcode 12. A confirm at the end of this line
     * finishes the dialogue.
     */
    private int lastDialogLine;
    // 攻击范围
    public byte[][] attackRange;
    /**
     * screenState to go back to from the sound and help screens; keyPressed restores it on confirm
     * or back. Script opcode 29 also copies it into state.
     */
    public short pendingCode;
    /**
     * True while the view glides cell by cell toward targetX, targetY. update then only moves the
     * view and handleKey ignores battle keys, so a hero action or an enemy step never starts
     * before the camera arrives.
     */
    public boolean gliding;
    /**
     * Cleared when a hero attack or item starts, and waited on by states 8, 11 and 14 and by
     * aiStep 2 of the enemy turns. checkTriggers and script opcode 31 set it.
     */
    public boolean actionReady;
    // 有存档
    private boolean hasSave = false;
    /**
     * moved and acted record what the selected hero has done this turn. The action menu limits its
     * reachable entries by them and draws their marks.
     */
    private boolean moved;
    /**
     * While false on the game screen, paint advances stepFadeOut each frame and draws the overlay
     * until stepFadeOut returns true.
     */
    private boolean fadeDone;
    private boolean acted;
    /**
     * Has two uses. On the battle map it shows the bobbing marker over the cursor cell. On the
     * party status page it means the enter-battle prompt is open.
     */
    public boolean busy = false;
    /**
     * run()'s loop ends once this is set.
     */
    public boolean exiting;
    /**
     * Set by moveUnit and moveTowardTarget when the unit already stands on its target. walkPath,
     * advancePath and the script move opcodes use it to step to the next node or to read new
     * operands.
     */
    private boolean arrived;
    /**
     * The cell an attack or item starts from. buildAttackRange measures height differences from
     * it, and drawMap and the item state compare the cursor with it.
     */
    public byte[] cursorPos;
    /**
     * cellGrid code of the acting unit: 1 to 4 for a hero, count*10+kind for an enemy. Moves write
     * it into the cells they enter, and buildReachableGrid treats a cell holding it as free.
     */
    private int actorCode;
    /**
     * During dialogue, the index of the last typed character of dialogText. While state is 19, it
     * is the index of the level-up message shown.
     */
    private int textIndex;
    /**
     * Compared with enemy array lengths in update's win checks for chapters 0, 1, 3, 5 and 7.
     */
    public byte killCount;
    /**
     * stepY and stepX count sub-steps of the current move, from -4 to 4. At plus or minus 4 the
     * mover's cell changes and both reset to 0.
     */
    public int stepY;
    public Image enemy1Image4;
    private int stepX;
    public Image enemy2Image1;
    /**
     * Index kind - 5 holds the number of placed actors of kinds 5 to 10.
     */
    // 各类单位计数
    public byte[] kindCounts;
    // 横幅
    private Image banner;
    /**
     * Next screen after a step. From the title it is the screenState the download screen moves on
     * to. On the battle map it holds the state to return to once an action ends (4, the action
     * menu).
     */
    public short loadedScreen;
    /**
     * Characters per dialogue page. drawDialog prints a page as two rows of charsPerLine/2
     * characters, so 12 gives rows of six.
     */
    private int charsPerLine;
    /**
     * False means the current screen still needs initScreen: run calls it, paint draws the loading
     * text and keyPressed drops keys. initScreen sets it true at its end, and code that changes
     * screen sets it false.
     */
    private boolean fadeOut;
    /**
     * Page of the intro, prologue or ending text now fading. Each page lasts 51 frames of
     * stateTimer += 5.
     */
    private byte introPage;
    private Image[] wallLeftImages;
    // 地图数据 [y][x]
    public short[][] mapData;
    /**
     * Top-face images by base type 0 to 9. Index 9 is used only as the second frame of type 8.
     */
    private Image[] tileImages;
    public short mapPixelHeight;
    public short mapPixelWidth;
    private short scrollOffset;
    /**
     * Each occupied cell holds a code of count*10 + type, which is decoded by addEnemy.
     */
    // 地图网格
    public byte[][] cellGrid;
    private Image fightMenuImage;
    // 阻挡数据
    private byte[][] blockMap;
    /**
     * Index of the path node being walked by walkPath and advancePath. Skill state 11 also keeps a
     * count of pending targets in it and waits for it to reach 0.
     */
    public int stepCount;
    /**
     * Cell the camera centres on. It follows the cursor directly on cursor moves and glides toward
     * targetX, targetY otherwise.
     */
    public int[] viewPos;
    /**
     * Battle sub-state while screenState is 515; see the GAME_STATE constants.
     */
    public short state;
    public Image enemy3Image3;
    /**
     * Experience and souls earned by the last action. State 18 shows them and zeroes them when
     * confirmed; a positive expGained is what leads state 16 to state 18.
     */
    public int expGained;
    private Image[] buttonImages;
    private Image[] wallRightImages;
    /**
     * x pixel that toScreenPosition uses for column 0, row 0 before its -16 shift. The default 320
     * is half the 640-pixel map width, so the diamond map is centred horizontally.
     */
    public short mapOriginX;
    private Image[] decorationImages;
    /**
     * Counts of the seven item kinds, in the order of game.itemNames and of applyItem's cases.
     */
    private byte[] itemCounts;
    public short screenHeight;
    public byte hitResult;
    public short screenWidth;
    public short soulsGained;
    private Image selectImage;
    private Image selectUpImage;
    /**
     * Chapter 0 to 8. It picks the win check, the objective text, the border images and the
     * unlocks of script opcode 26.
     */
    public byte chapter;
    private Image imgGround;
    /**
     * High byte is the screen: 0 logos, 0x100 title, 0x200 game, 0x300 load, 0x400 sound, 0x500
     * help, 0x600 about, 0x700 download, 0x800 download failure. Within 0x200 the low byte is 0
     * intro, 1 map, 2 party status, 3 battle, and 4 and 5 the closing text pages.
     */
    public short screenState;
    /**
     * Highlighted option of a two-way prompt: 0 is the upper one and 1 the lower.
     */
    private byte choice;
    /**
     * Step of the enemy turn machines in updateUnitPath, updateMinion and updateUnitAction.
     * drawMap also reads it to show the red range at step 2.
     */
    private byte aiStep;
    /**
     * Text for dialogue, prompts, weapon results and the notice screen. drawDialog and
     * handleScriptKey need it non-null while a dialogue runs.
     */
    private String dialogText;
    /**
     * mapOffsetX and mapOffsetY are the map cell of blockMap[0][0]. They keep their values after
     * blockMap is dropped, which walkPath and advancePath rely on to turn path nodes back into map
     * cells.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    public int offsetX;
    /**
     * Eight rows of five bytes, two rows per hero in warlock, archer, mage, healer order. A high
     * nibble of 1 in byte 0 means the weapon is owned and listed, byte 1 is the upgrade level 0 to
     * 4, and the attack shown is byte 2 plus byte 1 times byte 3.
     */
    public byte[][] weapons;
    /**
     * Party status page: 1 party, 2 weapons, 3 items.
     */
    private int partyPage;
    // 状态框
    private Image statusImage;
    public int cameraY;
    /**
     * Battle rounds completed; the round banner shows round+1.
     */
    public int round;
    /**
     * Image set of whichever screen or action is active. Each screen loads its own set and frees
     * it on leaving, so its size and contents depend on screenState and state.
     */
    public Image[] dialogImages;
    private spook game;            // 主游戏类引用
    /**
     * Names of the acting hero's four skills, copied together with the skill rows.
     */
    private String[] skillNames;
    public short animFrame;
    // 路径数据
    public Vector currentPath;
    /**
     * The four heroes, with cellGrid codes 1 warlock, 2 archer, 3 mage, 4 healer. reloadHeroes
     * replaces all four for a new game.
     */
    public Warrior archer;
    public Mage mage;
    public HeroUnit healer;
    public Warlock warlock;
    private byte[] script;          // 脚本数据
    /**
     * Index of the next script byte. It is saved with the game, so a loaded game resumes the
     * script there.
     */
    private int scriptPos;
    /**
     * Kind of the trigger that started the script: 0 runs the bytecode, and anything else shows
     * the drop message until a key is pressed.
     */
    private int eventKind;
    public short sceneId;
    public short sceneStep;
    /**
     * Frame counter reused by every timed screen and state; each user resets it on entry.
     */
    public short stateTimer = 0;
    /**
     * Five trigger slots of five values each: event kind (0 runs the script, 1 shows a drop),
     * condition (1 on the game screen, 2 on victory, 3 on a drop), chapter and two values that are
     * only saved.
     */
    private int[][] triggers;
    // 动作队列
    public Vector actionQueue;
    /**
     * Frame tick of the battle map, used for tile animation and overlay pulses. paint wraps it to
     * 0 at 32766.
     */
    public short mapTick;
    /**
     * Cursor of whichever list or menu is open. Each state that reuses it gives it its own
     * meaning.
     */
    public byte menuIndex;
    /**
     * fadeLevel is the alpha counter stepped by stepFadeIn and stepFadeOut, and fadeColor the
     * 24-bit colour; fadeValue packs them for drawFade.
     */
    private int fadeLevel;
    private int fadeColor;
    private int fadeValue;          // 高8位为透明度，低24位为颜色
    /**
     * Bound of the open list. The weapons page stores the last index, while the item and skill
     * lists store the count.
     */
    private short listSize;
    /**
     * Weapons page prompt: 0 none, 1 the upgrade-or-equip box, 2 the result message.
     */
    private byte weaponPrompt;
    /**
     * True when the running opcode has finished, so runScript fetches the next byte on its next
     * pass.
     */
    boolean opcodeDone;
    /** The cell the view glides toward while gliding is set. */
    public int targetX;
    public int targetY;
    private byte selectionStep;
    /**
     * Set by selectCell when the cursor lands on a cell other than the view cell.
     */
    public boolean cursorMoved;

    // 正常构造函数
    GameCanvas(spook owner) {
        animFrame = 0;
        viewPos = new int[2];
        actionReady = false;
        cellGrid = new byte[20][20];
        blockMap = null;
        attackRange = null;
        mapData = new short[20][20];
        tileImages = new Image[10];
        decorationImages = new Image[12];
        wallRightImages = new Image[5];
        wallLeftImages = new Image[5];
        fightMenuImages = new Image[2];
        buttonImages = new Image[2];
        animFrames = null;
        weapons = new byte[8][5];
        itemCounts = new byte[7];
        kindCounts = new byte[6];
        killCount = 0;
        scrollOffset = 0;
        arrived = true;
        victory = 0;
        dropType = 0;
        moved = true;
        partyPage = 0;
        textIndex = 0;
        stepX = 0;
        charsPerLine = 12;
        dialogText = null;
        currentPath = null;
        actionQueue = null;
        stepCount = 0;
        cursorPos = new byte[2];
        skillNames = new String[4];
        skills = new byte[4][6];
        mp = 0;
        dialogImages = null;
        souls = 0;
        triggers = new int[5][5];
        scriptPos = 0;
        eventKind = 0;
        zombies = null;
        wizards = null;
        thunderGods = null;
        kappas = null;
        jiaKun = null;
        demonKing = null;
        // Event script read by runScript from scriptPos: an opcode byte followed by the operand
        // bytes its case reads. Any field named inside the initializer is read once, here at
        // construction.
        script = new byte[]{9, 14, 16, 17, 27, 10, 1, 15, 19, 0, 10, 2, 15, 14, 1, 20, 18, 19, 11, 1, 15, 15, 12, 0, 3, 13,
                16, 17, 14, 9, 9, 15, 25, 23, 3, 0, 0, 0, 0, 0, 22, 5, 3, 7, 1, 22, 5, 10, 8, 1, 22, 5, 8, 2, 1, 10, 1,
                19, 19, 2, 10, 2, 19, 18, 2, 18, 19, 21, 16, 17, 24, 0, 2, chapter, 0, 0, 24, 1, 3, chapter, 0, 0, 100, 2, 16, 17,
                28, 1, 28, 2, 18, 19, 12, 4, 15, 13, 16, 17, 26, 38, 14, 19, 18, 27, 15, 25, 10, 1, 16, 19, 0, 10, 2,
                17, 19, 0, 23, 5, 0, 0, 0, 0, 0, 22, 5, 1, 12, 0, 22, 5, 3, 2, 3, 22, 5, 5, 11, 0, 22, 5, 16, 13, 0, 22,
                5, 17, 13, 0, 20, 18, 19, 11, 1, 16, 17, 11, 2, 17, 17, 12, 16, 21, 13, 16, 17, 18, 19, 21, 16, 17, 100,
                2, 12, 22, 24, 13, 29, 16, 17, 28, 1, 28, 2, 12, 25, 26, 18, 19, 13, 16, 17, 26, 38, 14, 19, 19, 27, 15,
                25, 10, 1, 15, 19, 0, 10, 2, 16, 19, 0, 10, 3, 15, 16, 0, 23, 1, 0, 0, 0, 0, 0, 22, 5, 15, 12, 0, 20,
                18, 19, 30, 5, 15, 15, 33, 3, 31, 32, 11, 1, 15, 17, 11, 2, 16, 17, 12, 27, 35, 13, 16, 17, 25, 15, 10,
                1, 15, 19, 0, 10, 2, 16, 19, 0, 10, 3, 17, 19, 0, 23, 5, 1, 0, 0, 0, 0, 22, 5, 10, 7, 0, 22, 5, 2, 2, 1,
                22, 5, 15, 9, 1, 22, 5, 9, 2, 3, 22, 5, 2, 9, 3, 22, 6, 2, 12, 1, 18, 19, 21, 16, 17, 100, 2, 16, 17,
                25, 15, 10, 1, 0, 11, 3, 10, 2, 0, 13, 3, 10, 3, 2, 12, 3, 14, 0, 11, 18, 19, 12, 36, 52, 13, 16, 17,
                26, 38, 14, 2, 17, 27, 15, 25, 10, 1, 1, 18, 3, 10, 2, 0, 18, 3, 10, 3, 2, 18, 3, 10, 4, 3, 16, 0, 23,
                7, 1, 0, 0, 0, 0, 22, 6, 2, 2, 1, 22, 5, 2, 15, 1, 22, 5, 3, 15, 1, 22, 5, 2, 9, 1, 22, 5, 8, 2, 1, 22,
                5, 13, 2, 1, 22, 5, 13, 8, 1, 22, 5, 16, 16, 1, 20, 18, 19, 12, 53, 59, 13, 33, 3, 31, 32, 12, 60, 66,
                13, 11, 4, 0, 16, 35, 4, 12, 67, 71, 13, 16, 17, 14, 0, 0, 12, 72, 72, 34, 5, 10, 10, 34, 15, 12, 11,
                18, 19, 13, 16, 17, 14, 2, 17, 12, 73, 74, 18, 19, 13, 16, 17, 18, 19, 21, 16, 17, 100, 2, 16, 17, 26,
                38, 14, 4, 16, 27, 15, 25, 10, 1, 3, 19, 0, 10, 2, 4, 19, 0, 10, 3, 5, 19, 0, 23, 3, 2, 3, 1, 0, 0, 22,
                5, 4, 13, 2, 22, 5, 11, 19, 2, 22, 5, 11, 14, 2, 22, 6, 9, 2, 2, 22, 6, 11, 1, 2, 22, 7, 7, 9, 2, 22, 7,
                14, 10, 2, 22, 7, 10, 7, 2, 22, 8, 6, 0, 2, 12, 75, 79, 20, 18, 19, 13, 16, 17, 14, 6, 0, 18, 19, 21,
                16, 17, 100, 2, 12, 80, 81, 13, 29, 16, 17, 14, 9, 1, 15, 25, 10, 1, 8, 1, 1, 10, 3, 9, 1, 1, 10, 2, 9,
                3, 0, 12, 82, 83, 18, 19, 13, 33, 2, 31, 12, 84, 88, 13, 16, 17, 26, 38, 27, 14, 1, 19, 15, 25, 10, 1,
                1, 18, 3, 10, 2, 0, 18, 3, 10, 3, 1, 19, 0, 23, 3, 3, 2, 1, 0, 0, 22, 5, 4, 16, 2, 22, 5, 6, 16, 2, 22,
                5, 11, 14, 2, 22, 6, 9, 12, 2, 22, 6, 8, 14, 2, 22, 6, 12, 13, 2, 22, 7, 5, 10, 2, 22, 7, 10, 9, 2, 22,
                8, 5, 8, 2, 20, 18, 19, 12, 89, 89, 13, 10, 4, 0, 15, 3, 11, 4, 3, 17, 12, 90, 93, 13, 16, 17, 18, 19,
                21, 16, 17, 100, 2, 16, 17, 15, 25, 14, 16, 0, 10, 1, 16, 0, 1, 10, 2, 17, 0, 1, 10, 3, 16, 2, 0, 10, 4,
                17, 2, 0, 12, 94, 103, 18, 19, 13, 33, 4, 31, 12, 104, 108, 13, 16, 17, 15, 26, 38, 27, 14, 16, 18, 10,
                1, 18, 18, 2, 10, 2, 19, 18, 2, 10, 3, 18, 19, 2, 10, 4, 19, 19, 2, 23, 2, 3, 2, 0, 1, 0, 22, 5, 9, 15,
                3, 22, 5, 10, 15, 3, 22, 6, 3, 5, 3, 22, 6, 5, 3, 3, 22, 6, 5, 5, 3, 22, 7, 10, 11, 3, 22, 7, 6, 11, 3,
                22, 9, 15, 18, 3, 20, 18, 19, 12, 109, 118, 13, 16, 17, 34, 9, 3, 3, 18, 19, 21, 16, 17, 100, 2, 16, 17,
                15, 14, 0, 0, 10, 1, 5, 5, 0, 10, 2, 6, 6, 0, 10, 3, 5, 6, 0, 10, 4, 6, 5, 0, 22, 9, 4, 4, 1, 12, 119,
                -123, 18, 19, 13, 33, 0, 31, 12, -122, -118, 13, 36, 32, 12, -117, -115, 13, 16, 17, 15, 25, 26, 38, 27,
                14, 16, 18, 10, 1, 15, 18, 0, 10, 2, 16, 18, 0, 10, 3, 15, 19, 0, 10, 4, 16, 19, 0, 23, 3, 3, 2, 2, 0,
                0, 22, 5, 11, 15, 1, 22, 5, 12, 15, 1, 22, 5, 4, 15, 1, 22, 6, 6, 9, 1, 22, 6, 10, 9, 1, 22, 6, 13, 9,
                1, 22, 7, 3, 8, 1, 22, 7, 8, 4, 1, 22, 8, 12, 4, 1, 22, 8, 12, 7, 1, 20, 12, -114, -112, 13, 16, 17, 18,
                19, 21, 16, 17, 100, 2, 16, 17, 14, 9, 9, 18, 19, 12, -111, -111, 13, 16, 17, 15, 25, 26, 38, 27, 14,
                10, 19, 10, 1, 9, 18, 0, 10, 2, 8, 19, 0, 10, 3, 9, 19, 0, 10, 4, 10, 19, 0, 23, 2, 2, 2, 4, 0, 1, 22,
                5, 7, 13, 1, 22, 5, 11, 13, 1, 22, 6, 7, 11, 1, 22, 6, 11, 11, 1, 22, 7, 7, 9, 1, 22, 7, 11, 9, 1, 22,
                8, 7, 7, 1, 22, 8, 11, 7, 1, 22, 8, 7, 5, 1, 22, 8, 11, 5, 1, 22, 10, 9, 13, 1, 20, 12, -110, -97, 18,
                19, 30, 10, 9, 16, 13, 30, 10, 9, 1, 16, 17, 18, 19, 21, 16, 17, 100, 2, 16, 17, 15, 14, 10, 3, 10, 1,
                9, 4, 0, 10, 2, 8, 5, 0, 10, 3, 9, 5, 0, 10, 4, 10, 5, 0, 22, 10, 9, 0, 1, 12, -96, -88, 18, 19, 13, 11,
                4, 10, 1, 12, -87, -55, 13, 37, 33, 4, 31, 32, 12, -54, -52, 13, 16, 17, 100, 4};
        this.game = owner;
        // Full-screen mode; drawing still uses the fixed 128x128 size set below rather than the
        // canvas size.
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.exiting = false;
        this.screenWidth = 128;	// 画面宽
        this.screenHeight = 128;	// 画面高
        this.mapPixelWidth = 640;	// 地图宽
        this.mapPixelHeight = 336;	// 地图高
        this.mapOriginX = 320;
        this.stepX = 0;
        this.stepY = 0;
        this.screenState = 0;
        this.fadeOut = false;
        this.chapter = 0;
        // The owner must be assigned before this point, because each hero is built from
        // this.game.
        this.warlock = new Warlock(this.game);
        this.archer = new Warrior(this.game);
        this.mage = new Mage(this.game);
        this.healer = new HeroUnit(this.game);
    }

    /**
     * Fades by drawing one-pixel dots every step pixels. Alpha 12 gives step 2 and alpha 3 gives
     * step 6, while alpha 14 or 15 gives a step of 1 or 0, which falls to a solid fill. The clip
     * is left at the given rectangle.
     */
    private final void fillPattern(Graphics g, int x, int y, int w, int h, int color, int alpha) { // 绘制网格
        int step = (16 - alpha) / 2;
        g.setColor(color);
        g.setClip(x, y, w, h);
        if (step > 1) {
            int dotX;
            int dotY;
            for (dotX = x; dotX < x + w; dotX += step) {
                for (dotY = y; dotY < y + h; dotY += step) {
                    g.drawLine(dotX, dotY, dotX, dotY);
                }
            }
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Codes 0 to 4 map to nothing. For higher codes, the last digit picks the array and the tens
     * pick the index, so 25 means zombies[2] and 38 means kappas[3]. A last digit of 0 or 9 always
     * means the single demonKing or jiaKun object, whatever the tens are.
     */
    private void addEnemy(Vector vector, int code) { // 地图类型码 -> 对应对象
        if (code > 4) {
            switch (code % 10) {
            case 0:
                vector.addElement(this.demonKing);
                break;
            case 5:
                vector.addElement(this.zombies[code / 10]);
                break;
            case 6:
                vector.addElement(this.wizards[code / 10]);
                break;
            case 7:
                vector.addElement(this.thunderGods[code / 10]);
                break;
            case 8:
                vector.addElement(this.kappas[code / 10]);
                break;
            case 9:
                vector.addElement(this.jiaKun);
                break;
            default:
                break;
            }
        }
    }

    public void addHero(Vector vector, int code) { // 编号 -> 英雄
        // Only codes 1 to 4 add a hero. Every other value adds nothing.
        if (code <= 0 || code >= 5) {
            return;
        }
        switch (code) {
        case 2:
            vector.addElement(this.archer);
            break;
        case 1:
            vector.addElement(this.warlock);
            break;
        case 3:
            vector.addElement(this.mage);
            break;
        case 4:
            vector.addElement(this.healer);
            break;
        }
    }

    /**
     * Places an enemy at a grid cell: loads its kind's images, spawns it, writes its cell code and
     * sets its pixel position. Script opcode 23 must have created the object first.
     */
    private void placeActor(Monster actor, int gridX, int gridY, int facing) {
        loadSprites(actor.kind);
        actor.spawn(gridX, gridY, facing);
        // The cell code is this kind's current count times 10 plus the kind, and the count goes up
        // only after it is written, so the first actor of a kind gets index 0. For example, the
        // third actor of kind 6 writes 2*10+6 = 26, which addEnemy resolves to wizards[2].
        setCellType(actor.gridX, actor.gridY, kindCounts[actor.kind - 5] * 10 + actor.kind); // 计数 * 10 + (类型码)
        // posX and posY are map pixels shifted by the screen-minus-map size, the same base drawMap
        // uses before adding the camera offset.
        int[] pos = toScreenPosition(actor.gridX, actor.gridY);
        actor.posX = pos[0] + (this.screenWidth - this.mapPixelWidth); // 绝对位置
        actor.posY = pos[1] + (this.screenHeight - this.mapPixelHeight) - ((this.mapData[actor.gridY][actor.gridX] & 61440) >>> 12) * ELEVATION_STEP;
        actor.state = 0; // 状态
        kindCounts[actor.kind - 5]++;
    }

    /**
     * Puts a hero on a cell with the given code 1 to 4. State 256 gives high byte 1, which the
     * party status page, the round start and the game-over checks test.
     */
    private void placeUnit(Hero hero, int code, int column, int row, int facing) {
        hero.column = column;
        hero.row = row;
        hero.facing = (byte)facing;
        setCellType(hero.column, hero.row, code);
        hero.onLevelUp();
        hero.state = 256;
        int[] pixelPos = toScreenPosition(hero.column, hero.row);
        hero.posX = pixelPos[0] + (this.screenWidth - this.mapPixelWidth);
        hero.posY = pixelPos[1] + (this.screenHeight - this.mapPixelHeight) - ((this.mapData[hero.row][hero.column] & 61440) >>> 12) * ELEVATION_STEP;
    }

    // 放入第一个空闲的事件槽
    private void addTrigger(int kind, int condition, int chapter, int arg3, int arg4) {
        for (int i = 0; i < 5; i++) {
            // A slot counts as free while its condition entry is 0 or less. A trigger added with
            // a non-positive condition therefore leaves its slot looking free. When all five slots
            // are taken, the trigger is dropped.
            if (this.triggers[i][1] > 0) continue;
            this.triggers[i][0] = kind;
            this.triggers[i][1] = condition;
            this.triggers[i][2] = chapter;
            this.triggers[i][3] = arg3;
            this.triggers[i][4] = arg4;
            break;
        }
    }

    private boolean samePosition(int[] position1, int[] position2) {
        return (position1[0] == position2[0] && position1[1] == position2[1]);
    }

    /**
     * Applies the one move queued in moveFlag by mapKeyToMove, clamped to the 20x20 map. The view
     * jumps with the cursor instead of gliding, and the flag is cleared so each key press moves
     * once.
     */
    private void applyCursorMove() {
        switch (moveFlag) {
            case 1: // UP
                if (this.cursorY > 0) {
                    this.cursorY--;
                }
                break; // 以下类似
            case 2:
                if (this.cursorY < 19) {
                    this.cursorY++;
                }
                break;
            case 3:
                if (this.cursorX > 0) {
                    this.cursorX--;
                }
                break;
            case 4:
                if (this.cursorX < 19) {
                    this.cursorX++;
                }
                break;
            default: break;
        }
        this.viewPos[0] = this.cursorX;
        this.viewPos[1] = this.cursorY;
        this.moveFlag = 0;
    }

    /**
     * Keypad 3, 7, 1 and 9 are the corner keys, and each moves the cursor toward the screen
     * diagonal it sits on: row-1 shifts a tile 16 px right and 8 up, row+1 left and down, column-1
     * left and up, column+1 right and down. The negative codes take the same four directions.
     */
    private void mapKeyToMove(int keyCode, int unused) { // 按键 -> 方向
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM3:
                this.moveFlag = 1; break;
            case -2:
            case Canvas.KEY_NUM7:
                this.moveFlag = 2; break;
            case -3:
            case Canvas.KEY_NUM1:
                this.moveFlag = 3; break;
            case -4:
            case Canvas.KEY_NUM9:
                this.moveFlag = 4; break;
            default: break;
        }
    }

    private void releaseEnemies()//释放资源
    {
		// 复位计数 卸载资源
        for (int i = 0; i < 6; i++)
            kindCounts[i] = 0;
        // Kinds 5 to 10 match kindCounts indexes 0 to 5. Zeroing the counts makes the next placed
        // actors start again from index 0 in their cell codes.
        for (int i = 0; i < 6; i++)
            unloadImages(i + 5);

        if (zombies != null) {
            for (int i = 0; i < zombies.length; i++)
                zombies[i] = null;
            zombies = null;   
        }
		
        if (wizards != null) {
            for (int i = 0; i < wizards.length; i++)
                wizards[i] = null;
            wizards = null;
        }
        if (thunderGods != null) {
            for (int i = 0; i < thunderGods.length; i++)
                thunderGods[i] = null;
            thunderGods = null;
        }
        if (kappas != null) {
            for (int i = 0; i < kappas.length; i++)
                kappas[i] = null;
            kappas = null;
        }
		
        if (jiaKun != null) {
            jiaKun = null;
        }
        if (demonKing != null) {
            demonKing = null;
        }
    }

    /**
     * Clears every cell code, heroes included, so units must be placed again before cellGrid is
     * used for drawing or targeting.
     */
    private void clearCellGrid() {
        for (int j = 0; j < 20; j++) {
            for (int i = 0; i < 20; i++) {
                this.cellGrid[i][j] = 0;
            }
        }
    }

    // 相邻格未被阻挡且高度差不超过1时加入可达列表
    private void addReachableTile(Vector vector, int[] startPosition, int dx, int dy) {
        int startX = startPosition[0];
        int startY = startPosition[1];
        int targetX = startPosition[0] + dx;
        int targetY = startPosition[1] + dy;
        // The test uses blockMap.length for both axes because blockMap is square.
        if (targetX >= 0 && targetX < this.blockMap.length && targetY >= 0 && targetY < this.blockMap.length) {
            if (this.blockMap[targetY][targetX] > 0) {
                return;
            }
            // blockMap works in local coordinates, while heightAt takes map coordinates, so
            // both ends are shifted by the map offset. A step may go up or down by at most one
            // level.
            if (Math.abs(heightAt(startX + this.mapOffsetX, startY + this.mapOffsetY) - heightAt(targetX + this.mapOffsetX, targetY + this.mapOffsetY)) > 1) {
                return;
            }
            vector.addElement(new PathNode(targetX, targetY));
        }
    }

    /**
     * Draws the whole 20x20 map in one pass, rows then columns, so cells with a smaller column+row
     * sum, which sit higher on screen, come first and nearer cells paint over them. For each cell
     * it draws wall layers, the top face, decorations, the battle overlay, the select marker and
     * then the unit standing there, so units share the same back-to-front order.
     */
    private void drawMap(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        short tileCol;
        short tileRow;

        int[] screenPos = new int[2];

        for (tileRow = 0; tileRow < 20; tileRow++) {
            for (tileCol = 0; tileCol < 20; tileCol++) {

                screenPos = toScreenPosition(tileCol, tileRow);

                // Nibbles of the cell from the top: elevation, wall height, base type, and
                // decoration plus one.
                short worldElevation = (short) ((this.mapData[tileRow][tileCol] & 0xF000) >>> 12);
                short tileHeight = (short) ((this.mapData[tileRow][tileCol] & 0xF00) >>> 8);    //8
                short baseType = (short) ((this.mapData[tileRow][tileCol] & 0xF0) >>> 4);
                // Content nibble 0 becomes -1 and draws nothing. Nibbles 1..12 select decorationImages
                // 0..11, and 13..15 are never drawn.
                short cellContent = (short) ((this.mapData[tileRow][tileCol] & 0xF) - 1);     //Sottrarre 1 perchè bandiera=0

                if (worldElevation > 0 && tileHeight > 0) {

                    // Stacks the wall from elevation minus height up to one below elevation, each
                    // layer ELEVATION_STEP pixels higher. Elevation 3 with height 2 draws layers 1 and
                    // 2, and the top face then sits at layer 3.
                    for(int layer=worldElevation - tileHeight; layer<worldElevation; layer++) {

                        // Wall style by base type: 0 and 4 use set 1, 1 and 2 use set 2, 3, 5, 6
                        // and 7 use set 3, and 8 or any other type keeps 0, which flickers with
                        // set 4 every three ticks of mapTick.
                        int renderType = 0;

                        if (baseType == 0 || baseType == 4) {
                            renderType = 1;
                        } else if (baseType == 8) {
                            renderType = 0;
                        } else if (baseType == 1 || baseType == 2) {
                            renderType = 2;
                        } else if (baseType == 3 || baseType == 5 || baseType == 6
                                || baseType == 7) {
                            renderType = 3;
                        }

                        int imageIndex = renderType;

                        if (renderType == 0) {

                            if (mapTick % 6 < 3) imageIndex = 0;
                            else imageIndex = 4;

                        }

                            //Disegno della sola base muretto

                            if (screenPos[0] + (screenWidth - mapPixelWidth) + offsetX >= -16 && screenPos[0] + (screenWidth - mapPixelWidth) + offsetX <= screenWidth
                                    && screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * layer) >= -16 && screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * layer) <= screenHeight)
                                g.drawImage(wallLeftImages[imageIndex], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * layer), Graphics.LEFT | Graphics.TOP);

                            // This is the right half of the wall, 16 pixels over. A wall layer is
                            // two 16-pixel halves taken from wallLeftImages and wallRightImages at the
                            // same index.
                            if (screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16 >= -16 && screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16 <= screenWidth
                                    && screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * layer) >= -16 && screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * layer) <= screenHeight)
                                g.drawImage(wallRightImages[imageIndex], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * layer), Graphics.LEFT | Graphics.TOP);



                    }
                }

                // Culls cells whose top face would fall wholly off screen. The x test allows 32
                // pixels to the left, the width of one tile.
                if (screenPos[0] + (screenWidth - mapPixelWidth) + offsetX >= -32 && screenPos[0] + (screenWidth - mapPixelWidth) + offsetX <= screenWidth
                        && screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation) >= -16 && screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation) <= screenHeight) {

                    // Base type 8 flips between tileImages[8] and [9] every two ticks, so
                    // tileImages needs index 9 as well as every base type present.
                    if(baseType==8) {

                        if(mapTick % 4 < 2)
                            g.drawImage(tileImages[baseType], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);
                        else
                            g.drawImage(tileImages[baseType+1], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);

                    } else
                        g.drawImage(tileImages[baseType], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);

                }

                // Decorations 0 to 6 draw at the tile's corner, and 7, 8 and 9 are nudged right by
                // 3, 8 and 6 pixels. 10 and 11 are drawn later, after the overlay and marker.
                if (cellContent >= 0) {
                    if (cellContent < 7) {
                        g.drawImage(decorationImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (cellContent == 7) {
                            g.drawImage(decorationImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 3, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);
                        } else if (cellContent == 8) {
                            g.drawImage(decorationImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 8, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);
                        } else if (cellContent == 9) {
                            g.drawImage(decorationImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 6, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // Overlays are drawn only on the battle screen and before the cell's unit, so a
                // highlight sits under any unit standing there.
                if (this.screenState == 515) {

                    // While a move or skill target is being chosen, every open blockMap cell gets
                    // a pulsing diamond. The two triangles meet at the middle to form a 32x16
                    // shape over the top face.
                    if (this.state == GAME_STATE_MOVE || this.state == GAME_STATE_SKILL) {
                        if (tileRow >= mapOffsetY && tileRow < blockMap.length + mapOffsetY && tileCol >= mapOffsetX && tileCol < blockMap.length + mapOffsetX) {
                            if (blockMap[tileRow - mapOffsetY][tileCol - mapOffsetX] == 0) {

                                // Green pulses through 168..226 and blue through 236..254. If
                                // mapTick wraps negative, the remainders go negative, giving
                                // down to 110 and 218, which are still within 0..255.
                                g.setColor(0, 168 + mapTick * 2 % 60, 236 + mapTick * 2 % 19);

                                g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                                g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 32, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                            }
                        }
                    } else
                    if (this.state == GAME_STATE_WALK) {

                        if (tileCol == this.cursorX && tileRow == this.cursorY) {
                            g.setColor(0, 168 + mapTick * 2 % 60, 236 + mapTick * 2 % 19);

                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 32, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                        }

                    } else if (this.state == GAME_STATE_ATTACK || this.state == GAME_STATE_ITEM) {

                        // attackRange rows are column, row and a flag; only rows whose flag is 0
                        // mark a usable target cell.
                        boolean attackable = false;

                        for (int i = 0; i < this.attackRange.length; i++) {
                            if (tileCol == this.attackRange[i][0] && tileRow == this.attackRange[i][1] && this.attackRange[i][2] == 0) {
                                attackable = true;
                                break;
                            }
                        }

                        // In GAME_STATE_ITEM, the tile at cursorPos is highlighted too, even when it is
                        // outside attackRange.
                        if (attackable || (this.state == GAME_STATE_ITEM && tileCol == this.cursorPos[0] && tileRow == this.cursorPos[1])) {

                            g.setColor(0, 168 + mapTick * 2 % 60, 236 + mapTick * 2 % 19);

                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 32, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));

                        }
                    } else if (this.state == 15 && this.aiStep == 2 && blockMap != null) {

                            // During an enemy's attack wait, the range it scanned, left in
                            // blockMap by buildRangeGrid, is shown in red.
                            if (tileRow >= mapOffsetY && tileRow < blockMap.length + mapOffsetY && tileCol >= mapOffsetX && tileCol < blockMap.length + mapOffsetX) {
                                if (blockMap[tileRow - mapOffsetY][tileCol - mapOffsetX] == 0) {

                                    g.setColor(200, 20, 20);

                                    g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                                    g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 32, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 8 - (ELEVATION_STEP * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 16, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY + 16 - (ELEVATION_STEP * worldElevation));
                                }
                            }

                    }

                }

                // While busy, the marker hovers 40 pixels above the cursor tile and bobs 0..3
                // pixels with mapTick. The shade stays on the tile.
                if (this.busy) {
                    if (tileCol == this.cursorX && tileRow == this.cursorY) {
                        g.drawImage(this.selectUpImage, screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 11, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation) - 40 - (mapTick % 4), Graphics.LEFT | Graphics.TOP);
                        g.drawImage(this.selectImage, screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation), Graphics.LEFT | Graphics.TOP);
                    }
                }

                // Tall decorations 10 and 11 are raised by 14 and 36 pixels and drawn after the
                // overlay, so they cover the highlight of their own cell.
                if (cellContent == 10) {
                    g.drawImage(decorationImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX + 6, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation) - 14, Graphics.LEFT | Graphics.TOP);
                } else if (cellContent == 11) {
                    g.drawImage(decorationImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + offsetX, screenPos[1] + (screenHeight - mapPixelHeight) + offsetY - (ELEVATION_STEP * worldElevation) - 36, Graphics.LEFT | Graphics.TOP);
                }

                // In cellGrid, 0 is empty. The ones digit picks the kind, and for kinds 5..8 the
                // tens digit is the array index, so 35 draws zombies[3]. Because cellGrid holds
                // bytes, a code is at most 127, so the index is at most 12.
                if (this.cellGrid[tileRow][tileCol] > 0) {

                    // Each unit draws itself at its own posX, posY; the cell loop only decides
                    // when in the back-to-front order it is drawn. A code ending in 0 or 9 needs
                    // the matching boss object to exist.
                    switch (this.cellGrid[tileRow][tileCol] % 10) {
                        case 0: {
                            this.demonKing.draw(g);
                            break;
                        }
                        case 1: {
                            this.warlock.draw(g);
                            break;
                        }
                        case 2: {
                            this.archer.draw(g);
                            break;
                        }
                        case 3: {
                            this.mage.draw(g);
                            break;
                        }
                        case 4: {
                            this.healer.draw(g);
                            break;
                        }
                        case 5: {
                            this.zombies[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 6: {
                            this.wizards[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 7: {
                            this.thunderGods[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 8: {
                            this.kappas[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 9: {
                            this.jiaKun.draw(g);
                            break;
                        }
                    }

                }
            }
        }

        // One border piece per chapter, so chapter must be 0..8.
        byte[] renderTypes = {1, 1, 1, 2, 2, 2, 1, 3, 3};

        // Drawn after all tiles, so the edge strips overlap the map. The left edge steps down 8
        // pixels per 16 across from mapOriginX / 2, and the right edge steps up from mapOriginX.
        // No culling is applied here.
        for (int i = 0; i < 20; i++) {

            g.drawImage(this.wallLeftImages[renderTypes[this.chapter]], 0 + i * 16 + (screenWidth - mapPixelWidth) + offsetX, this.mapOriginX / 2 + i * 8 + (screenHeight - mapPixelHeight) + offsetY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.wallLeftImages[renderTypes[this.chapter]], 0 + i * 16 + (screenWidth - mapPixelWidth) + offsetX, this.mapOriginX / 2 + i * 8 + 8 + (screenHeight - mapPixelHeight) + offsetY, Graphics.LEFT | Graphics.TOP);

            g.drawImage(this.wallRightImages[renderTypes[this.chapter]], this.mapPixelWidth / 2 + i * 16 + (screenWidth - mapPixelWidth) + offsetX, this.mapOriginX - i * 8 - 8 + (screenHeight - mapPixelHeight) + offsetY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.wallRightImages[renderTypes[this.chapter]], this.mapPixelWidth / 2 + i * 16 + (screenWidth - mapPixelWidth) + offsetX, this.mapOriginX - i * 8 + (screenHeight - mapPixelHeight) + offsetY, Graphics.LEFT | Graphics.TOP);

        }

    }

    /**
     * Drops the images tied to kind only once kindCounts[kind - 5] is zero, so kind must
     * be at least 5 and within kindCounts. Types 5, 6, 7, 8 and 10 release images; any other value
     * only requests collection. drawDialog speakers 4, 5, 7 and 9 draw enemy0Image1, enemy1Image4,
     * enemy3Image3 and bossImage2, which types 5, 6, 8 and 10 release here. Those speakers must
     * not be shown after the matching unload.
     */
    public void unloadImages(int kind) {

        if(kindCounts[kind - 5] > 0)
            return;
        switch (kind) {
            case 5: {
                if (this.enemy0Image1 != null) {
                    this.enemy0Image1 = null;
                }
                if (this.enemy0Image2 != null) {
                    this.enemy0Image2 = null;
                }
                if (this.enemy0Image3 != null) {
                    this.enemy0Image3 = null;
                }
                break;
            }
            case 6: {
                if (this.enemy1Image4 != null) {
                    this.enemy1Image4 = null;
                }
                if (this.enemy1Image3 != null) {
                    this.enemy1Image3 = null;
                }
                if (this.enemy1Image2 != null) {
                    this.enemy1Image2 = null;
                }
                break;
            }
            case 7: {
                if (this.enemy2Image1 != null) {
                    this.enemy2Image1 = null;
                }
                break;
            }
            case 8: {
                if (this.enemy3Image3 != null) {
                    this.enemy3Image3 = null;
                }
                if (this.enemy3Image2 != null) {
                    this.enemy3Image2 = null;
                }
                if (this.enemy3Image1 != null) {
                    this.enemy3Image1 = null;
                }
                break;
            }
            case 10: {
                if (this.bossImage2 != null) {
                    this.bossImage2 = null;
                }
                if (this.bossImage1 != null) {
                    this.bossImage1 = null;
                }
                break;
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Draws one frame of a dialogue box and types one more character per call, stopping at the end
     * of the page (charsPerLine characters) or of the text; handleScriptKey moves textIndex past a
     * page end. Speakers 0 to 3 show a hero portrait, 4, 5, 7 and 9 an enemy image, and 12 the
     * centred banner.
     */
    private void drawDialog(Graphics g, int speaker) {

        String line = "";

        // Example with charsPerLine 12: textIndex 10 moves to 11 and then stays there, since 11 %
        // 12 is the page's last slot, until a key moves it to 12.
        if (textIndex % charsPerLine < charsPerLine - 1 && textIndex < dialogText.length() - 1) {
            this.textIndex++;
        }

        if(speaker!=DLG_CENTER)
            g.drawImage(banner, 0, 0, Graphics.LEFT | Graphics.TOP);
        else
            g.drawImage(banner, 0, screenHeight / 2 - 24, Graphics.LEFT | Graphics.TOP);

        if(speaker==0) { //Icona personaggi di sinistra

            // Each hero portrait is frame 3 of its idle strip: the image is drawn three sprite
            // widths to the left, inside a clip one sprite wide.
            g.setClip(4, 6, this.warlock.spriteWidth, this.warlock.spriteHeight);
            g.drawImage(this.warlock.idleImage, 4 - (3 * this.warlock.spriteWidth), 6, Graphics.LEFT | Graphics.TOP);

        } else if(speaker==1) {
            g.setClip(4, 6, this.archer.spriteWidth, this.archer.spriteHeight);
            g.drawImage(this.archer.idleImage, 4 - (3 * this.archer.spriteWidth), 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==2) {
            g.setClip(4, 6, this.mage.spriteWidth, this.mage.spriteHeight);
            g.drawImage(this.mage.idleImage, 4 - (3 * this.mage.spriteWidth), 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==3) {
            g.setClip(4, 6, this.healer.spriteWidth, this.healer.spriteHeight);
            g.drawImage(this.healer.idleImage, 4 - (3 * this.healer.spriteWidth), 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==4) {
            g.drawImage(this.enemy0Image1, 4, 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==5) {
            g.drawImage(this.enemy1Image4, 4, 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==7) {
            g.drawImage(this.enemy3Image3, 4, 10, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==9) {
            // The boss portrait is the 25x36 window that starts 75 pixels into bossImage2.
            g.setClip(4, 5,25,36);
            g.drawImage(this.bossImage2, -71, 5, Graphics.LEFT | Graphics.TOP);
        }

        // The clip is restored before the text, so the text rows are not cut to the portrait's
        // rectangle.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        if (this.textIndex >= dialogText.length() - 1) {
            this.textIndex = (dialogText.length() - 1);
        }

        //Stampare fino al suo return, poi ancora dallo stesso indice di partenza.
        line = dialogText.substring((textIndex / charsPerLine) * charsPerLine, textIndex + 1);

        g.setColor(0xDAA505);

        if(speaker!=DLG_CENTER) {

            // With charsPerLine 20 and textIndex 35, line holds characters 20..35. Its first 10
            // go on the row at y 4 and the other 6 on the row at y 23.
            g.drawString(line.substring(0, charsPerLine / 2 <= line.length() ? charsPerLine / 2 : line.length()), 29, 4, Graphics.TOP | Graphics.LEFT);
            if (line.length() > charsPerLine / 2)
                g.drawString(line.substring(charsPerLine / 2, line.length()), 29, 23, Graphics.LEFT | Graphics.TOP);

        } else  {
            g.drawString(dialogText, this.screenWidth / 2, this.screenHeight / 2 - 12, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Draws the party status screen over the tiled background; partyPage picks the party, weapons
     * or items page, and handleKey changes it.
     */
    private void drawState(Graphics g) {
        drawBackground(g);

        // partyPage picks the screen: 1 status, 2 weapons, 3 items. Any other value shows only the
        // background.
        switch (partyPage) {
            //状态显示
            case 1:
                // stateTimer only runs while no prompt is open, so the selected hero's walk frames
                // stop alternating under the prompt.
                if (!busy) {
                    stateTimer += 1;
                    if (stateTimer >= 32766) {
                        stateTimer = 0;
                    }
                }
                g.setColor(100, 79, 0);
                g.drawLine(2, 21, 63, 21);
                g.drawLine(2, screenHeight - 32, 63, screenHeight - 32);
                g.drawLine(64, 3, 64, screenHeight - 2);
                g.setColor(104, 109, 37);
                g.drawLine(2, 22, 63, 22);
                g.drawLine(2, screenHeight - 31, 63, screenHeight - 31);
                g.drawLine(65, 3, 65, screenHeight - 2);
                g.setColor(39, 36, 9);
                g.drawLine(2, 23, 63, 23);
                g.drawLine(2, screenHeight - 30, 63, screenHeight - 30);
                g.drawLine(66, 3, 66, screenHeight - 2);
                g.drawImage(buttonImages[0], 71, 6, 16 | 4);
                g.drawImage(buttonImages[1], 6, screenHeight - 29, 16 | 4);
                
                // The selected hero walks on frames 6 and 7 of its walk strip, alternating with
                // stateTimer, while the others show idle frame 3. For the warlock, 114 is six
                // widths of 19, and -51 is 6 minus three widths of 19.
                if (menuIndex == 0) {
                    g.setClip(6, 28, 19, 28);//裁剪
                    g.drawImage(warlock.walkImage, 6 - (stateTimer % 2) * 19 - 114, 28, 4 | 16);
                } else {
                    g.setClip(6, 26, 19, 30);//裁剪
                    g.drawImage(warlock.idleImage, -51, 26, 4 | 16);
                }
                if (menuIndex == 1) {
                    g.setClip(37, 25, 18, 31);
                    g.drawImage(archer.walkImage, 37 - (stateTimer % 2) * 18 - 108, 25, 4 | 16);
                } else {
                    g.setClip(36, 24, 20, 32);
                    g.drawImage(archer.idleImage, -24, 24, 4 | 16);
                }
                // This portrait is drawn only when the high byte of state is exactly 1; the same test
                // guards the fourth one.
                if ((mage.state & 0xFF00) == 256) {
                    if (menuIndex == 2) {
                        g.setClip(5, 53, 23, 30);
                        g.drawImage(mage.walkImage, 5 - (stateTimer % 2) * 23 - 138, 53, 4 | 16);
                    } else {
                        g.setClip(5, 53, 22, 30);//裁剪
                        g.drawImage(mage.idleImage, -61, 53, 4 | 16);
                    }
                }
                if ((healer.state & 0xFF00) == 256) {
                    if (menuIndex == 3) {
                        g.setClip(35, 58, 22, 25);
                        g.drawImage(healer.walkImage, 35 - (stateTimer % 2) * 22 - 132, 58, 4 | 16);
                    } else {
                        g.setClip(36, 52, 19, 31);//裁剪
                        g.drawImage(healer.idleImage, -21, 52, 4 | 16);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                String name = "";
                short level = 0;
                short health = 0;
                short mp = 0;
                short attack = 0;
                short armor = 0;
                short wisdom = 0;
                short moveRange = 0;
                short exp = 0;
                switch (menuIndex) {
                    case 0:
                        name = game.characterNames[0];

                        level = warlock.level;
                        health = warlock.health;
                        mp = warlock.mp;
                        attack = warlock.baseAttack;
                        armor = warlock.armor;
                        wisdom = warlock.skillPower;
                        moveRange = warlock.moveRange;
                        exp = warlock.exp;
                        break;
                    case 1:
                        name = game.characterNames[1];
                        level = archer.level;
                        health = archer.health;
                        mp = archer.mp;
                        attack = archer.baseAttack;
                        armor = archer.armor;
                        wisdom = archer.skillPower;
                        moveRange = archer.moveRange;
                        exp = archer.exp;
                        break;
                    case 2:
                        name = game.characterNames[2];
                        level = mage.level;
                        health = mage.health;
                        mp = mage.mp;
                        attack = mage.baseAttack;
                        armor = mage.armor;
                        wisdom = mage.skillPower;
                        moveRange = mage.moveRange;
                        exp = mage.exp;
                        break;
                    case 3:
                        name = game.characterNames[3];
                        level = healer.level;
                        health = healer.health;
                        mp = healer.mp;
                        attack = healer.baseAttack;
                        armor = healer.armor;
                        wisdom = healer.skillPower;
                        moveRange = healer.moveRange;
                        exp = healer.exp;
                        break;
                }

                g.setColor(14329093);
                g.drawString(name, 12, 3, 4 | 16);

                // Eight stats at 13-pixel steps down the right column, each as a four-slot number
                // right-aligned by drawNumber.
                drawNumber(g, level, 97, 9);
                drawNumber(g, health, 97, 22);
                drawNumber(g, mp, 97, 35);
                drawNumber(g, attack, 97, 48);
                drawNumber(g, armor, 97, 61);
                drawNumber(g, wisdom, 97, 74);
                drawNumber(g, moveRange, 97, 87);
                drawNumber(g, exp, 97, 100);

                if (busy) {
                    g.setColor(39, 36, 9);
                    g.fillRect(screenWidth / 2 - 45, screenHeight / 2 - 45, 90, 90);
                    g.setColor(100, 79, 0);
                    g.drawRect(screenWidth / 2 - 45, screenHeight / 2 - 45, 90, 90);
                    // choice 0 frames the 是 row at centre-11; 1 moves the frame 24 px down to
                    // the 否 row.
                    g.drawRect(screenWidth / 2 - 15, screenHeight / 2 - 24 + 3 + choice * 24 + 10, 30, 20);
                    g.setColor(14329093);
                    g.drawString("进入战斗？", screenWidth / 2, screenHeight / 2 - 37, 1 | 16);
                    g.drawString("是", screenWidth / 2, screenHeight / 2 - 10, 1 | 16);
                    g.drawString("否", screenWidth / 2, screenHeight / 2 + 14, 1 | 16);
                }


                break;
            case 2:
                g.setColor(100, 79, 0);
                g.drawLine(2, 21, screenWidth - 2, 21);
                g.setColor(104, 109, 37);
                g.drawLine(2, 22, screenWidth - 2, 22);
                g.setColor(39, 36, 9);
                g.drawLine(2, 23, screenWidth - 2, 23);

                g.setColor(14329093);
                // The header shows the soul count that weapon upgrades spend.
                g.drawString("武器(" + souls + ")", screenWidth / 2, 3, 1 | 16);
                g.drawString("名称", 4, 24, 4 | 16);
                g.drawString("攻击", 92, 24, 4 | 16);
                
                drawWeaponList(g);

                // weaponPrompt 1 opens the two-option box and 2 shows dialogText over the banner
                // image; other values draw neither.
                if (weaponPrompt == 1) {
                    g.setColor(39, 36, 9);
                    g.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 30, 60, 60);
                    g.setColor(100, 79, 0);
                    g.drawRect(screenWidth / 2 - 30, screenHeight / 2 - 30, 60, 60);
                    // The same 24 px per option rule applies: choice 0 frames 强化 and 1 frames
                    // 装备.
                    g.drawRect(screenWidth / 2 - 24 + 2, screenHeight / 2 - 24 + 3 + choice * 24, 44, 20);
                    g.setColor(14329093);
                    g.drawString("强化", screenWidth / 2, screenHeight / 2 - 20, 1 | 16);
                    g.drawString("装备", screenWidth / 2, screenHeight / 2 + 4, 1 | 16);
                } else if (weaponPrompt == 2) {
                    g.drawImage(this.banner, 0, screenHeight / 2 - 24, 4 | 16);
                    g.setColor(14329093);
                    g.drawString(dialogText, screenWidth / 2, screenHeight / 2 - 12, 1 | 16);
                }
                break;
            case 3:
                drawItemList(g);
                break;
            default:
                break;
        }
	}


    /**
     * Description: 画状态的背景
     * @param g
     */
    private void drawBackground(Graphics g){
        // Fills the 128x128 screen with 8x8 tiles of the 16-pixel menu ground, then draws three
        // nested one-pixel frames.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                g.drawImage(imgGround, i * 16, j * 16, 4 | 16);
            }
        }

        g.setColor(100, 79, 0);
        g.drawRect(0, 0, screenWidth, screenHeight);

        g.setColor(104, 109, 37);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);

        g.setColor(39, 36, 9);
        g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
    }


    /**
     * numberImage is a strip of 7-px glyphs. Each digit shows through a 7x7 clip with the strip
     * shifted left by digit*7. There are four right-aligned slots and leading zeros are omitted,
     * e.g. 305 draws 3, 0 and 5 in slots 2–4. Values of 10000 or more show only their last four
     * digits.
     */
    public void drawNumber(Graphics g, int value, int x, int y) {
        if (value >= 1000) {
            g.setClip(x, y, 7, 7);
            g.drawImage(numberImage, x - (value / 1000) % 10 * 7, y, 4 | 16);
        }
        if (value >= 100) {
            g.setClip(x + 7, y, 7, 7);
            g.drawImage(numberImage, x + 7 - (value / 100) % 10 * 7, y, 4 | 16);
        }
        if (value >= 10) {
            g.setClip(x + 14, y, 7, 7);
            g.drawImage(numberImage, x + 14 - (value / 10) % 10 * 7, y, 4 | 16);
        }
        g.setClip(x + 21, y, 7, 7);
        g.drawImage(numberImage, x + 21 - (value / 1) % 10 * 7, y, 4 | 16);

        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Lists owned items four to a page. While menuIndex is below 4 the first four owned items are
     * drawn, otherwise the owned items from the fifth on, and the frame sits at menuIndex % 4. The
     * bottom line shows the description of the owned item menuIndex points to.
     */
    private void drawItemList(Graphics g) {
        byte j = 0;
        String[] itemDescriptions = {
            "生命值+100", "生命值+200", "魔法值+20",
            "魔法值+50", "生命和魔法加满", "生命最大值+50", "魔法最大值+10"};
        g.setColor(100, 79, 0);
        g.drawLine(2, 21, screenWidth - 2, 21);
        g.setColor(104, 109, 37);
        g.drawLine(2, 22, screenWidth - 2, 22);
        g.setColor(39, 36, 9);
        g.drawLine(2, 23, screenWidth - 2, 23);
        g.setColor(14329093);
        g.drawString("物品列表", screenWidth / 2, 3, 1 | 16);
        if (listSize > 0) {
            if (listSize < 4) {
                for (short i = 0; i < 7; i++) {
                    if (itemCounts[i] > 0) {
                        g.drawString(game.itemNames[i], 4, 25 + j * 18, 4 | 16);
                        g.setClip(92, 30 + j * 18, 7, 7);
                        // The 7x7 clip at x 92 with the strip drawn from x 15 shows the strip's
                        // slice starting 77 pixels in, ahead of the count.
                        g.drawImage(numberImage, 15, 30 + j * 18, 4 | 16);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawNumber(g, itemCounts[i], 90, 30 + j * 18);
                        j++;
                    }
                }
            } else {
                if (menuIndex < 4) {
                    for (short i = 0; i < 7; i++) {
                        if (itemCounts[i] > 0) {
                            g.drawString(game.itemNames[i], 4, 25 + j * 18, 4 | 16);
                            g.setClip(92, 30 + j * 18, 7, 7);
                            g.drawImage(numberImage, 15, 30 + j * 18, 4 | 16);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawNumber(g, itemCounts[i], 90, 30 + j * 18);
                            j++;
                            if (j >= 4) {
                                break;
                            }
                        }
                    }
                } else {
                    for (short i = 0; i < 7; i++) {
                        if (itemCounts[i] > 0) {
                            if (j < 4) {
                                j++;
                            } else {
                                g.drawString(game.itemNames[i], 4, 25 + (j - 4) * 18, 4 | 16);
                                g.setClip(92, 30 + (j - 4) * 18, 7, 7);
                                g.drawImage(numberImage, 15, 30 + (j - 4) * 18, 4 | 16);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                drawNumber(g, itemCounts[i], 90, 30 + (j - 4) * 18);
                                j++;
                            }
                        }
                    }
                }
            }
        } else {
            g.drawString("没有物品", screenWidth / 2, screenHeight / 2 - 8, 1 | 16);
        }
        if (listSize > 0) {
            g.setColor(104, 109, 37);
            g.drawRect(3, 23 + (menuIndex % 4) * 18, screenWidth - 6, 19);
            g.setColor(100, 79, 0);
            g.drawLine(2, screenHeight - 21, screenWidth - 2, screenHeight - 21);
            g.setColor(104, 109, 37);
            g.drawLine(2, screenHeight - 20, screenWidth - 2, screenHeight - 20);
            g.setColor(14329093);
            j = 0;
            // Walks the owned items again, counting only nonzero slots, to find the one menuIndex
            // points at, and returns once its description is drawn.
            for (short i = 0; i < 7; i++) {
                if (itemCounts[i] > 0) {
                    if (j == menuIndex) {
                        g.drawString(itemDescriptions[i], screenWidth / 2, screenHeight - 19, 1 | 16);
                        return;
                    }
                    j++;
                }
            }
        }
    }

    private void drawUnitInfo(Graphics g) {
        // An empty cell shows nothing, so the panel appears only while the cursor is on a unit.
        if (cellGrid[cursorY][cursorX] <= 0) {
            return;
        }
        g.drawImage(statusImage, 0, 0, 4 | 16);
        // A cell value holds a kind in its last digit and, for kinds 5–8, an array index in the
        // rest, e.g. 35 means zombies[3]. Kind 0 takes name 9.
        byte message = (byte) (cellGrid[cursorY][cursorX] % 10);
        g.setColor(14329093);
        if (message > 0) {
            g.drawString(game.characterNames[message - 1], 7, 7, 4 | 16);
        } else {
            g.drawString(game.characterNames[9], 7, 7, 4 | 16);
        }
        // Enemies show a fixed mp per kind rather than a value read from the unit.
        short health = 0;
        short mp = 0;
        switch (cellGrid[cursorY][cursorX] % 10) {
            case 0:
                health = demonKing.health;
                mp = 100;
                break;
            case 1:
                health = warlock.health;
                mp = warlock.mp;
                break;
            case 2:
                health = archer.health;
                mp = archer.mp;
                break;
            case 3:
                health = mage.health;
                mp = mage.mp;
                break;
            case 4:
                health = healer.health;
                mp = healer.mp;
                break;
            case 5:
                health = zombies[cellGrid[cursorY][cursorX] / 10].health;
                mp = 0;
                break;
            case 6:
                health = wizards[cellGrid[cursorY][cursorX] / 10].health;
                mp = 12;
                break;
            case 7:
                health = thunderGods[cellGrid[cursorY][cursorX] / 10].health;
                mp = 16;
                break;
            case 8:
                health = kappas[cellGrid[cursorY][cursorX] / 10].health;
                mp = 16;
                break;
            case 9:
                health = jiaKun.health;
                mp = 32;
                break;
        }
        drawNumber(g, health, 58, 7);
        drawNumber(g, mp, 58, 19);
    }
    


    /**
     * Lists owned weapon rows, four per page as drawItemList does, naming each by level: level 0
     * the plain name, 1 to 3 the plain name with +level, 4 or more the second name. The attack
     * shown is byte 2 plus level times byte 3, so row {16,0,16,4,0} at level 2 shows +24.
     */
    private void drawWeaponList(Graphics g) {
        byte j = 0;
        String[][] weaponNames = {
            {"虎牙斧", "爆裂虎牙斧"},
            {"迅雷斧", "紫电迅雷斧"},
            {"彩云弓", "灭杀彩云弓"},
            {"飞天弓", "飞天扫魔弓"},
            {"黑砂枪", "黑砂新式枪"},
            {"炎雀枪", "波动炎雀枪"},
            {"寒冰剑", "灵山深寒剑"},
            {"斩魔剑", "斩魔闷绝剑"}};
        // listSize holds the last index here, so up to four owned rows (last index 3) are all
        // drawn by the first branch.
        if (listSize < 4) {
            for (int i = 0; i < 8; i++) {
                if ((weapons[i][0] & 0x00F0) == 16) {
                    if (weapons[i][1] == 0) {
                        g.drawString(weaponNames[i][0], 4, 44 + j * 18, 4 | 16);
                    } else {
                        if (weapons[i][1] < 4) {
                            g.drawString(weaponNames[i][0] + "+" + weapons[i][1], 4, 44 + j * 18, 4 | 16);
                        } else {
                            g.drawString(weaponNames[i][1], 4, 44 + j * 18, 4 | 16);
                        }
                    }
                    g.drawString("+" + (weapons[i][2] + weapons[i][1] * weapons[i][3]), 98, 44 + j * 18, 4 | 16);
                    j++;
                }
            }
        } else {
            if (menuIndex < 4) {
                for (int i = 0; i < 8; i++) {
                    if ((weapons[i][0] & 0x00F0) == 16) {
                        if (weapons[i][1] == 0) {
                            g.drawString(weaponNames[i][0], 4, 44 + j * 18, 4 | 16);
                        } else {
                            if (weapons[i][1] < 4) {
                                g.drawString(weaponNames[i][0] + "+" + weapons[i][1], 4, 44 + j * 18, 4 | 16);
                            } else {
                                g.drawString(weaponNames[i][1], 4, 44 + j * 18, 4 | 16);
                            }
                        }
                        g.drawString("+" + (weapons[i][2] + weapons[i][1] * weapons[i][3]), 98, 44 + j * 18, 4 | 16);
                        j++;
                        if (j >= 4) {
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    if ((weapons[i][0] & 0x00F0) == 16) {
                        if (j < 4) {
                            j++;
                        } else {
                            if (weapons[i][1] == 0) {
                                g.drawString(weaponNames[i][0], 4, 44 + (j - 4) * 18, 4 | 16);
                            } else {
                                if (weapons[i][1] < 4) {
                                    g.drawString(weaponNames[i][0] + "+" + weapons[i][1], 4, 44 + (j - 4) * 18, 4 | 16);
                                } else {
                                    g.drawString(weaponNames[i][1], 4, 44 + (j - 4) * 18, 4 | 16);
                                }
                            }
                            g.drawString("+" + (weapons[i][2] + weapons[i][1] * weapons[i][3]), 98, 44 + (j - 4) * 18, 4 | 16);
                            j++;
                        }
                    }
                }
            }
        }
        g.setColor(104, 109, 37);
        g.drawRect(3, 43 + (menuIndex % 4) * 18, 122, 19);
    }

    // 每次调用向目标格移动一小步，累计4步后更新逻辑格坐标
    private void moveTowardTarget( Monster actor, int direction, int gridX, int gridY) {
        // The x axis is settled fully before y is considered, so actors move in L-shaped legs.
        // Moving toward a higher gridX or gridY marks the next cell with actorCode on every sub-step.
        if (gridX > actor.gridX) {
            stepX++;
            // A column step moves 4 right and 2 down per sub-step; four of them give the 16 by 8
            // pixel shift that toScreenPosition has between neighbouring columns.
            actor.posX += 4;
            actor.posY += 2;
            actor.direction = 3;
            setCellType(actor.gridX + 1, actor.gridY, actorCode);
        } else if (gridX < actor.gridX) {
            stepX--;
            actor.posX -= 4;
            actor.posY -= 2;
            actor.direction = 2;
        } else if (gridY > actor.gridY) {
            stepY++;
            actor.posY += 2;
            actor.posX -= 4;
            actor.direction = 1;
            setCellType(actor.gridX, actor.gridY + 1, actorCode);
        } else if (gridY < actor.gridY) {
            stepY--;
            actor.posY -= 2;
            actor.posX += 4;
            actor.direction = 0;
        } else {
            // Already on the target: this flags arrival for advancePath and clears state.
            arrived = true;
            actor.state = 0;
        }
        // Four sub-steps of 4 px across and 2 px vertically make one cell, so the logical cell
        // changes only on the fourth call. stepX and stepY are fields, so only one actor may
        // be mid-move at a time.
        if (Math.abs(stepX) >= 4 || Math.abs(stepY) >= 4) {
            clearCell(actor.gridX, actor.gridY);
            if (stepX >= 4) {
                actor.gridX++;
            } else if (stepX <= -4) {
                actor.gridX--;
            } else if (stepY >= 4) {
                actor.gridY++;
            } else if (stepY <= -4) {
                actor.gridY--;
            }
            setCellType(actor.gridX, actor.gridY, actorCode);
            //<editor-fold> 当下位置重置
            int[] screenPos = toScreenPosition(actor.gridX, actor.gridY);
            actor.posX = screenPos[0] + (screenWidth - mapPixelWidth);
            actor.posY = screenPos[1] + (screenHeight - mapPixelHeight) - ((mapData[actor.gridY][actor.gridX] & 0xF000) >>> 12) * ELEVATION_STEP;
            //</editor-fold>

            stepY = 0;
            stepX = 0;
        }
    }



    /**
     * Walks an enemy along currentPath one sub-step per call. Node coordinates are local to the
     * blockMap the path came from, so mapOffsetX and mapOffsetY must still hold the values they
     * had when findPath ran. Node 0 is the enemy's own cell, so the first call arrives at once and
     * moves on to node 1.
     */
    private void advancePath( Monster actor, int direction) {
        PathNode node = (PathNode) currentPath.elementAt(stepCount);
        //根据路径信息确定目标格
        moveTowardTarget(actor, direction, mapOffsetX + node.position[0], mapOffsetY + node.position[1]);
        // Set after the move, so it overrides the state = 0 from the arrival branch; only reaching the
        // end of the path resets it.
        actor.state = 1;

        // arrived is set only when a call finds the actor already on the target cell, so the step
        // index advances on that call.
        if (arrived) {
            stepCount++;
            // Stopping at size-1 leaves the last node, the target hero's cell, unwalked, so the
            // enemy ends beside the hero.
            if (stepCount >= currentPath.size() - 1) {
                actor.state = 0;
                blockMap = null;
                System.gc();
                return;
            }
            arrived = false;
        }
    }

	/**
	 * Empty, so hiding the canvas changes nothing in the run loop.
	 */
	protected void hideNotify( ) {
	}

	private void resetFade() {
		// The fade word keeps alpha in the top byte and colour in the low 24 bits. 0xF000000 gives
		// fadeLevel 15 and colour 0 (black), so a fade starts at alpha 15, not 255.
		fadeValue = 0xF000000;
		fadeColor = fadeValue & 0xFFFFFF;
		fadeLevel = fadeValue >> 24;
	}

	/**
	 * Draws only while the alpha byte of fadeValue is above 0. The colour passed is made opaque,
	 * and fillPattern's dot density does the fading.
	 */
	private final void drawFade(Graphics g) {
		int alpha = (fadeValue >> 24) & 255;
		if (alpha > 0) {
			int color = (fadeValue & 0xFFFFFF) | 0xFF000000;
			fillPattern(g, 0, 0, screenWidth, screenHeight, color, alpha);
		}
	}

	private final boolean stepFadeOut() {
		// The current fadeLevel is published before the step, so the level drawn lags the counter by
		// one. From 15 the drawn alphas are 15, 12, 9, 6, 3. The method returns true once fadeLevel
		// drops to 0, after five calls.
		fadeValue = (fadeLevel << 24) | fadeColor;
		fadeLevel -= 3;
		if (fadeLevel < 1)
			return true;
		else
			return false;
	}

	/**
	 * Alpha 0 means drawFade draws nothing, and stepFadeIn will start from level 0.
	 */
	private final void clearFade() {
		fadeValue = 0;
		fadeColor = 0;
		fadeLevel = 0;
	}

	private final boolean stepFadeIn() {
		// From fadeLevel 0 the drawn alphas are 0, 3, 6, 9, 12, 15. The method returns true on the
		// sixth call, when fadeLevel reaches 18.
		fadeValue = (fadeLevel << 24) | fadeColor;
		fadeLevel += 3;
		if (fadeLevel > 15)
			return true;
		else
			return false;
	}

	/**
	 * A* search over blockMap from its centre cell, the unit the grid was built around, to
	 * targetX, targetY in local coordinates. Every step costs 1, the estimate is Manhattan
	 * distance, and neighbours come from addReachableTile, which applies blockMap and the height
	 * rule. It returns the nodes from start to target, or null when the target cannot be reached;
	 * the target must itself be open in blockMap.
	 */
	private Vector findPath(int targetX, int targetY) {
		SortedNodeList openList = new SortedNodeList();
		SortedNodeList closedList = new SortedNodeList();
		int[] end = new int[] { targetX, targetY };
		int startLoc = blockMap.length / 2;
		PathNode startNode = new PathNode(startLoc, startLoc);

		startNode.cost = 0;
		startNode.heuristic = manhattanDistance(startNode.position, end);
		startNode.priority = startNode.heuristic + startNode.cost;
		startNode.parent = null;
		openList.insertSorted(startNode);

		while (openList.size() > 0) {
			// 取得f值最低的邻近结点
			PathNode current = openList.poll();

			if (samePosition(current.position, end)) {
				// 到终点了，取出路径
				return buildPath(current);
			} else {
				closedList.insertSorted(current);
				Vector nextPath = neighbourNodes(current);
				int newCost = 0;

				// 列出与当前节点邻近的可走的点
				for (int i = 0; i < nextPath.size(); i++) {
					PathNode next = (PathNode) nextPath.elementAt(i);
					// A neighbour already in a list is updated only if the new route is cheaper.
					// The cheaper copy goes into the open list even when the old one came from the
					// closed list.
					boolean hasNextInOpen = openList.contains(next);
					boolean hasNextInClose = closedList.contains(next);
					if (hasNextInOpen == false && hasNextInClose == false) {
						// 未处理的节点, 添加到开放集合中
						next.cost = current.cost + 1;
						next.heuristic = manhattanDistance(next.position, end);
						next.priority = next.cost + next.heuristic;
						next.parent = current;
						openList.insertSorted(next);
					} else if (hasNextInOpen) {
						// 如果旧节点的代价更大则用当前节点更新路径
						PathNode oldNode = openList.removeAt(next.position);
						newCost = current.cost + 1;
						next.cost = newCost;
						if (oldNode.cost > newCost) {
							next.heuristic = manhattanDistance(next.position, end);
							next.priority = next.cost + next.heuristic;
							next.parent = current;
							openList.insertSorted(next);
						} else {
							openList.insertSorted(oldNode);
						}
					} else if (hasNextInClose) {
						PathNode oldNode = closedList.removeAt(next.position);
						newCost = current.cost + 1;
						next.cost = newCost;
						if (oldNode.cost > newCost) {
							next.heuristic = manhattanDistance(next.position, end);
							next.priority = next.cost + next.heuristic;
							next.parent = current;
							openList.insertSorted(next);
						} else {
							 closedList.insertSorted(oldNode);
						 }
					}
				}
			}
		}
		return null;
	}

	/**
	 * 释放一大堆图片所占用的内存.
	 */
	public void releaseImages() {
		// Drops every battle and menu image, clears the enemies, the cell grid and the heroes'
		// images, then collects garbage and waits one second. It is called when leaving the game
		// screen for the title.
		int x = 0;
		for (x = 0; x < 10; x++) {
			tileImages[x] = null;
		}
		for (x = 0; x < 12; x++) {
			decorationImages[x] = null;
		}
		for (x = 0; x < 5; x++) {
			wallRightImages[x] = null;
		}
		wallLeftImages[1] = null;
		wallLeftImages[2] = null;
		wallLeftImages[3] = null;
		wallLeftImages[4] = null;
		wallLeftImages[0] = null;
		selectImage = null;
		banner = null;
		selectUpImage = null;

		imgGround = null;
		numberImage = null;
		buttonImages[0] = null;
		buttonImages[1] = null;
		statusImage = null;
		fightMenuImage = null;
		fightMenuImages[0] = null;
		fightMenuImages[1] = null;
		sleepImage = null;
		endImage = null;
		if (dialogImages != null) {
			for (x = 0; x < dialogImages.length; x++) {
				dialogImages[x]= null;
			}
			dialogImages=null;
		}
		if(animFrames!=null){
			for (x = 0; x < animFrames.length; x++) {
				animFrames[x]= null;
			}
			animFrames=null;
		}
		releaseEnemies();
		clearCellGrid();
		warlock.releaseImages();
		archer.releaseImages();
		mage.releaseImages();
		healer.releaseImages();
		System.gc();
		game.sleep(1000);
	}

	/**
	 * 释放数字、角色和计量条的图片。
	 */
	private void releaseTiles() {
		// This frees the same three arrays that loadTileImages fills, so the two calls pair
		// up.
		int x = 0;
		for (x = 0; x < 10; x++) {
			tileImages[x] = null;
		}
		for (x = 0; x < 12; x++) {
			decorationImages[x] = null;
		}
		for (x = 0; x < 5; x++) {
			wallRightImages[x] = null;
		}
		System.gc();
		game.sleep(300);
	}

	/**
	 * 两个空间坐标之间的方向。
	 */
	public short directionOf(int toX, int toY, int fromX, int fromY) {
		// Codes match moveTowardTarget: 3 when from lies at a larger column than to, 2 at a
		// smaller column, 1 at a larger row, 0 at a smaller or equal row. Equal distances take the
		// row branch. Example: to (5,5) and from (7,6) give 3.
		int result = 0;
		if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
			if (fromX > toX) {
				result = 3;// 右
			} else if (fromX < toX) {
				result = 2;// 左
			}
		} else {
			if (fromY > toY) {
				result = 1;// 下
			} else {
				result = 0;// 上
			}
		}
		return (short) result;
	}

	/**
	 * Sum of column and row distances; findPath uses it as its estimate, which never exceeds the
	 * real cost of one per step on this four-neighbour grid.
	 */
	private int manhattanDistance(int[] start, int[] end) {
		return Math.abs(start[0] - end[0]) + Math.abs(start[1] - end[1]);
	}

	/**
	 * 根据主角所在位置更新地图偏移。
	 */
	private void updateCamera() {
		// Worked example: viewPos (10,10) gives cameraX -192, between -448 and 64, so offsetX is
		// 256 and the tile centre lands at x 64; cameraY -40 gives offsetY 104 before the
		// elevation term. Views near the map edge clamp to 0 or to the map size minus the screen
		// size.
		offsetX=0;
		offsetY=0;
		//计算主角的屏幕位置
		int[] teamPosition = toScreenPosition(viewPos[0], viewPos[1]);
		cameraX = teamPosition[0] +(screenWidth-mapPixelWidth)+ 16;
		cameraY = teamPosition[1] +(screenHeight-mapPixelHeight)+8;
		if(cameraX>=screenWidth/2){
			offsetX=0;
		}else if(cameraX<screenWidth/2&&cameraX>3*screenWidth/2-mapPixelWidth){
			offsetX=screenWidth/2-cameraX;
		}else if(cameraX<=3*screenWidth/2-mapPixelWidth){
			offsetX=mapPixelWidth-screenWidth;
		}
		if(cameraY>=screenHeight/2){
			offsetY=0;
		}else if(cameraY<screenHeight/2&&cameraY>3*screenHeight/2-mapPixelHeight){
			offsetY=screenHeight/2-cameraY;
		}else if(cameraY<=3*screenHeight/2-mapPixelHeight){
			offsetY=mapPixelHeight-screenHeight;
		}
		//加上主角所在格子的地形高度
		offsetY+=((mapData[viewPos[1]][viewPos[0]]&61440)>>>12)*ELEVATION_STEP+16;
	}

	/**
	 * Elevation nibble of the map cell at column x, row y, from 0 to 15.
	 */
	private int heightAt(int x, int y) {
		return (mapData[y][x] & 61440) >>> 12;
	}

	/**
	 * Collects the heroes on the four cells beside x, y; enemy codes add nothing. It returns null
	 * instead of an empty list, and the enemy turns test for null to find an adjacent target.
	 */
	private Vector neighbourTiles(int x, int y) {
		Vector tiles = new Vector();
		if (x + 1 <= 19) {
			addHero(tiles, cellGrid[y][x + 1]);
		}
		if (x - 1 >= 0) {
			addHero(tiles, cellGrid[y][x - 1]);
		}
		if (y + 1 <= 19) {
			addHero(tiles, cellGrid[y + 1][x]);
		}
		if (y - 1 >= 0) {
			addHero(tiles, cellGrid[y - 1][x]);
		}
		if (tiles.size() > 0) {
			return tiles;
		} else {
			return null;
		}
	}

	/**
	 * 取得当前节点邻近可以走的节点
	 */
	private Vector neighbourNodes(PathNode node) {
		// Neighbours are offered to findPath in the order column-1, row-1, column+1, row+1.
		Vector nextNodes = new Vector();
		addReachableTile(nextNodes, node.position, -1, 0);
		addReachableTile(nextNodes, node.position, 0, -1);
		addReachableTile(nextNodes, node.position, 1, 0);
		addReachableTile(nextNodes, node.position, 0, 1);
		return nextNodes;
	}

	/**
	 * 按编号载入敌人或界面的图片，已载入的敌人图片不重复载入。
	 */
	public void loadSprites(int kind) {
		// Kinds 5 to 8 load only images that are still null, so placing a second actor of a kind
		// loads nothing. Kind 10 loads both boss images again on each call. Each image call reads
		// its resource anew.
		switch(kind){
		case 5:
			if(enemy0Image3==null)
				enemy0Image3 = game.loadImageFromBytes(game.readBinResource("enemy0"), 3);
			if(enemy0Image2==null)
				enemy0Image2 = game.loadImageFromBytes(game.readBinResource("enemy0"), 2);
			if(enemy0Image1==null)
				enemy0Image1 = game.loadImageFromBytes(game.readBinResource("enemy0"), 1);
			break;
		case 6:
			if(enemy1Image4==null)
				enemy1Image4 = game.loadImageFromBytes(game.readBinResource("enemy1"), 4);
			if(enemy1Image3==null)
				enemy1Image3 = game.loadImageFromBytes(game.readBinResource("enemy1"), 3);
			if(enemy1Image2==null)
				enemy1Image2 = game.loadImageFromBytes(game.readBinResource("enemy1"), 2);
			break;
		case 7:
			if(enemy2Image1==null)
				enemy2Image1 = game.loadImageFromBytes(game.readBinResource("enemy2"), 1);
			break;
		case 8:
			if(enemy3Image3==null)
				enemy3Image3 = game.loadImageFromBytes(game.readBinResource("enemy3"), 3);
			if(enemy3Image2==null)
				enemy3Image2 = game.loadImageFromBytes(game.readBinResource("enemy3"), 2);
			if(enemy3Image1==null)
				enemy3Image1 = game.loadImageFromBytes(game.readBinResource("enemy3"), 1);
			break;
		case 10:
			bossImage2=game.loadImageFromBytes(game.readRecord(4),2);
			bossImage1=game.loadImageFromBytes(game.readRecord(4),1);
			break;
		}
	}

/**
 * True when the cursor is inside blockMap's square and on an open cell; blockMap must not be null.
 */
private boolean isCursorInRange() {
	if (cursorY < mapOffsetY) {//棋盘以上的无效格子
		return false;
	} else if (cursorY >= mapOffsetY + blockMap.length) {//棋盘以下的无效格子
		return false;
	} else if (cursorX < mapOffsetX) {//棋盘以左的无效格子
		return false;
	} else if (cursorX >= mapOffsetX + blockMap.length) {//棋盘以右的无效格子
		return false;
	} else {
		if (blockMap[cursorY - mapOffsetY][cursorX - mapOffsetX] != 0) {
			return false;
		}
	}
	return true;
}

	/**
	 * 绘制开场介绍文字，每段逐渐显现后再逐渐消失。
	 * @param g Graphics对象
	 */
	private void drawIntro(Graphics g) {
		// Each paint adds 5 to stateTimer. The grey rises by 2 per unit up to 250 and then falls,
		// so 200 gives 255-146 = 109 and a page lasts 51 frames. Each page is cut into rows of 8
		// characters, 18 pixels apart. After the third page the screen moves to 0x201, and fadeOut
		// false makes run call initScreen.
		int charsPerLine = 8;// 每行字数
		String[] intro = {
			"很久很久以前，在潮湿又阴暗的地底深处，潜藏着一些不为人知的奇异生物，他们被称作幻魔。",
			"它们在地下构筑起了那诡异的黑暗文明世界。但幻魔们不堪总是在地下生活，它们开始介入地上的人类世界。",
			"为了扩张自己的幻魔帝国，全体幻魔军团开始进攻人类的世界。"
		};
		String before = "";
		stateTimer += 5;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		if(stateTimer<127){
			g.setGrayScale(2*stateTimer);
		}else{
			g.setGrayScale(Math.abs(255-2*(stateTimer-127)));
		}
		for (int k = 0; k <= intro[introPage].length()/ charsPerLine; k++) {
			before = intro[introPage].substring(k * charsPerLine,(k * charsPerLine + charsPerLine) < intro[introPage].length() ? (k * charsPerLine + charsPerLine) : intro[introPage]
					.length());
			g.drawString(before, 0,(4 + k * 18), 4 | 0x10);// 输出字符串
		}
		if (introPage<2&&stateTimer>=255) {
			stateTimer=0;
			introPage++;
			return;
		}
		if(stateTimer>=255){
			screenState=0x201;
			fadeOut=false;
			stateTimer=0;
		}
	}

	/**
	 * 判断这个人物是否能进行行动
	 * @param i 谁的顺序
	 */
	private boolean tryLevelUp(int order) {
		// Order 1 to 4 maps to warlock, archer, mage, healer. Any other value is never ready.
		if (order == 1) {
			return warlock.tryLevelUp();
		} else if (order == 2) {
			return archer.tryLevelUp();
		} else if (order == 3) {
			return mage.tryLevelUp();
		} else if (order == 4) {
			return healer.tryLevelUp();
		} else {
			return false;
		}
	}

/**
 * Routes one key by screen, and drops keys while fadeOut is false, so none act during loading. The
 * title menu wraps around its six entries; confirming an entry sets the next screenState, frees
 * the title images and clears fadeOut so initScreen loads the next screen.
 */
protected void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (keyCode == -6) {//模拟器软按键的设置(左)
			keyCode = -22;
		} else if (keyCode == -7) {//(右)
			keyCode = -21;
		}
		if (!fadeOut) {
			return;
		}
		if((screenState&0xFF00)==0x0100){//标题模式
			if (gameAction == Canvas.UP) {
				if (menuIndex <= 0) {
					menuIndex = 5;
				} else {
					menuIndex--;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (menuIndex >= 5) {
					menuIndex = 0;
				} else {
					menuIndex++;
				}
			} else if (gameAction == Canvas.FIRE || keyCode == 22 || keyCode == -22) {
				switch (menuIndex) {
				case 0:
					// A new game goes through the download screen 0x700 first, which moves on to
					// loadedScreen once game.ensureRecordStore reports both stores or the download
					// has finished.
					loadedScreen = 0x0200;
					screenState = 0x0700;
					break;
				case 1:
					// Entry 1 does nothing unless hasSave is set.
					if (hasSave) {
						loadedScreen = 0x0300;
						screenState = 0x0700;
					}
					break;
				case 2:
					screenState = 0x0400;
					pendingCode = 0x0100;
					break;
				case 3:
					screenState = 0x0500;
					pendingCode = 0x0100;
					break;
				case 4:
					screenState = 0x0600;
					break;
				case 5:
					game.quit();
					break;
				}
				if (dialogImages != null) {
					int x = 0;
					for (x = 0; x < dialogImages.length; x++) {
						dialogImages[x]= null;
					}
					dialogImages=null;
					System.gc();
				}
				fadeOut = false;
			}
		} else
		if ((screenState&0xFF00)==0x0200) {
			handleKey(keyCode, gameAction);
		} else
		if ((screenState&0xFF00)==0x0400) {//系统模式
			// Sound screen: left picks on and right picks off. Confirm applies the choice and
			// calls game.saveGame(0); back leaves the setting unchanged. Both return to
			// pendingCode.
			if (gameAction == Canvas.LEFT) {
				menuIndex = 0;
			} else if (gameAction == Canvas.RIGHT) {
				menuIndex = 1;
			} else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22) {
				if (menuIndex == 0) {
					if (!game.soundEnabled) {
						game.soundEnabled = true;
						game.playMusic("title",-1);
					}
				} else {
					game.soundEnabled = false;
					game.stopMusic();
				}
				game.saveGame(0);
				if (dialogImages != null) {
					int x = 0;
					for (x = 0; x < dialogImages.length; x++) {
						dialogImages[x]= null;
					}
					dialogImages=null;
					System.gc();
				}
				screenState = pendingCode;
				if (pendingCode == 0x0100) {
					fadeOut = false;
				}
			} else if(keyCode==21||keyCode==-21){
				if (dialogImages != null) {
					int x = 0;
					for (x = 0; x < dialogImages.length; x++) {
						dialogImages[x]= null;
					}
					dialogImages=null;
					System.gc();
				}
				screenState = pendingCode;
				if (pendingCode == 0x0100) {
					fadeOut = false;
				}
			}
		} else if (screenState == 0x0500) {
			// Help pages 0 to 3 show dialogImages 1 to 4. When help was opened from the battle's
			// system menu, back reloads the tile images releaseTiles freed and the system menu
			// image, then returns to the battle with state still 21.
			if (gameAction == Canvas.UP) {
				if (menuIndex > 0) {
					menuIndex--;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (menuIndex < 3) {
					menuIndex++;
				}
			} else if (keyCode == 21 || keyCode == -21) {
				int x = 0;
				for (x = 0; x < dialogImages.length; x++) {
					dialogImages[x]= null;
				}
				dialogImages=null;
				System.gc();
				screenState = pendingCode;
				if (pendingCode == 0x0100) {
					fadeOut = false;
					return;
				}
				loadTileImages();
				dialogImages = new Image[1];
				dialogImages[0] = game.loadImage("title/word2.png");
				menuIndex = 0;
				return;
			}
		} else if (screenState == 0x0600) {
			// The about screen has two pages; back returns to the title.
			if (gameAction == Canvas.UP) {
				menuIndex = 0;
			} else if (gameAction == Canvas.DOWN) {
				menuIndex = 1;
			} else if (keyCode == 21 || keyCode == -21) {
				dialogImages[0] = null;
				dialogImages[1] = null;
				dialogImages[2] = null;
				dialogImages = null;
				System.gc();
				screenState = 0x0100;
				fadeOut = false;
			}
		} else if (screenState == 0x0800) {
			// Download failure: confirm retries the download, and back goes to the title.
			if (keyCode == 22 || keyCode == -22) {
				screenState = 0x0700;
				fadeOut = false;
			} else if (keyCode == 21 || keyCode == -21) {
				screenState = 0x0100;
				fadeOut = false;
			}
		}
	}

	/**
	 * 从输入流读取游戏存档。
	 */
	public void readState(DataInputStream dataInputStream) {
		// Reads a save in exactly the order saveGame writes it. An exception is only printed, so
		// fields read before it keep their new values and the rest keep their old ones.
		try {
			chapter=dataInputStream.readByte();
			souls=dataInputStream.readShort();
			triggerIndex=dataInputStream.readInt();
			scriptPos=dataInputStream.readInt();
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 5; k++) {
					weapons[j][k] = dataInputStream.readByte();
				}
			}
			dataInputStream.read(itemCounts,0,7);
			for ( int k = 0; k < 5; k++) {
				for (int l = 0; l < 5; l++) {
					triggers[k][l] = dataInputStream.readInt();
				}
			}
			//每个角色有4个技能，每个技能有6个属性项。
			warlock.level=dataInputStream.readShort();
			warlock.exp=dataInputStream.readShort();
			warlock.weapon=dataInputStream.readShort();
			warlock.baseMaxHealth=dataInputStream.readShort();
			warlock.baseMaxMp=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					warlock.skills[q][r] = dataInputStream.readByte();
				}
			}

			archer.level=dataInputStream.readShort();
			archer.exp=dataInputStream.readShort();
			archer.weapon=dataInputStream.readShort();
			archer.baseMaxHealth=dataInputStream.readShort();
			archer.baseMaxMp=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					archer.skills[q][r] = dataInputStream.readByte();
				}
			}

			mage.level=dataInputStream.readShort();
			mage.exp=dataInputStream.readShort();
			mage.weapon=dataInputStream.readShort();
			mage.baseMaxHealth=dataInputStream.readShort();
			mage.baseMaxMp=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					mage.skills[q][r] = dataInputStream.readByte();
				}
			}

			healer.level=dataInputStream.readShort();
			healer.exp=dataInputStream.readShort();
			healer.weapon=dataInputStream.readShort();
			healer.baseMaxHealth=dataInputStream.readShort();
			healer.baseMaxMp=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					healer.skills[q][r] = dataInputStream.readByte();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTileImages() {
		for (int i = 0; i < 10; i++) {
			// Pack 1 layout: 0 to 9 are tile tops, 10 to 21 are decorations, 22 to 25 are right
			// wall halves 0 to 3, and 30 is right wall half 4.
			tileImages[i] = game.loadImageFromBytes(game.readRecord(1), i);
		}
		for (int i = 0; i < 12; i++) {
			decorationImages[i] = game.loadImageFromBytes(game.readRecord(1), 10 + i);
		}
		for (int i = 0; i < 4; i++) {
			wallRightImages[i] = game.loadImageFromBytes(game.readRecord(1), 22 + i);
		}
		wallRightImages[4] = game.loadImageFromBytes(game.readRecord(1), 22+8);
	}

	/**
	 * 载入各角色及界面所需的图片。
	 */
	public void loadAllImages() {
		// Loads every image the game screens use: the heroes, the tile pack from record 1 and the
		// interface images. releaseImages frees the same set.
		warlock.loadImages(0);
		archer.loadImages(1);
		mage.loadImages(2);
		healer.loadImages(3);
		for (int i = 0; i < 10; i++) {
			tileImages[i] = game.loadImageFromBytes(game.readRecord(1), i);
		}
		for (int i = 0; i < 12; i++) {
			decorationImages[i] = game.loadImageFromBytes(game.readRecord(1), 10 + i);
		}
		for (int i = 0; i < 4; i++) {
			wallRightImages[i] = game.loadImageFromBytes(game.readRecord(1), 22 + i);
		}

		wallRightImages[4] = game.loadImageFromBytes(game.readRecord(1), 22+8);
		// The left wall halves use pack entries 26, 28, 28, 29 and 27. Slots 1 and 2 share entry 28.
		wallLeftImages[0] = game.loadImageFromBytes(game.readRecord(1), 22+4);
		wallLeftImages[1] = game.loadImageFromBytes(game.readRecord(1), 22+6);
		wallLeftImages[2] = game.loadImageFromBytes(game.readRecord(1), 22+6);
		wallLeftImages[3] = game.loadImageFromBytes(game.readRecord(1), 22+7);
		wallLeftImages[4] = game.loadImageFromBytes(game.readRecord(1), 22+5);
		selectImage = game.loadImage("special/select.png");
		banner = game.loadImage("special/wordbar.png");
		selectUpImage = game.loadImage("special/select_up.png");

		imgGround = game.loadImage("special/menu_bg.png");
		numberImage = game.loadImage("special/num.png");
		buttonImages[0] = game.loadImage("special/pro0.png");
		buttonImages[1] = game.loadImage("special/pro1.png");
		statusImage = game.loadImage("special/status.png");
		fightMenuImage=game.loadImage("special/fightMenu.png");
		fightMenuImages[0]=game.loadImage("special/fightMenu0.png");
		fightMenuImages[1]=game.loadImage("special/fightMenu1.png");
		sleepImage=game.loadImage("special/sleep.png");
		endImage=game.loadImage("special/end.png");
	}
	
	/**
	 * Marks open (0) the cells of a diamond of radius range around x, y that lie on the map, hold
	 * no other unit and have walkable terrain: decoration 1 to 7, or no decoration on base type 0
	 * to 5. Everything else stays 1. Height is not tested here; addReachableTile applies it during
	 * the search.
	 */
	private void buildReachableGrid(int x,int y,int range)	//计算可移动范围
	{
		mapOffsetX=x-range;
		mapOffsetY=y-range;
		int size=range*2+1;
		blockMap = null;
		System.gc();
		blockMap = new byte[size][size];
		for(int i=0;i<size;++i)
		{
			for(int j=0;j<size;++j)
				blockMap[i][j]=1;
		}
		for(int i=0;i<size;++i)	//菱形范围
		{
			// Row i of the diamond spans columns range-i to range+i down to the middle and narrows
			// again below it, so with range 2 the rows hold 1, 3, 5, 3 and 1 cells.
			for(int j=i<=range?range-i:i-range;
				j<(i<=range?range+i+1:size-(i-range));++j)
			{
				if(mapOffsetY+i<0 || mapOffsetY+i>19 ||	//超出地图
					mapOffsetX+j<0 || mapOffsetX+j>19)
					continue;
				//其他单位所在的格子跳过
				if(cellGrid[mapOffsetY+i][mapOffsetX+j]!=actorCode && 
					cellGrid[mapOffsetY+i][mapOffsetX+j]!=0)
					continue;
				short mt=(short)(((mapData[mapOffsetY+i][mapOffsetX+j] & 0xf0)>>>4));
				short dt=(short)((mapData[mapOffsetY+i][mapOffsetX+j] & 0x0f)-1);
				if(dt>=0 && dt<7)
					blockMap[i][j]=0;
				else if(dt==-1 && mt<6)
					blockMap[i][j]=0;
			}
		}
	}
	
	/**
	 * Draws the screen named by the high byte of screenState; each branch uses the images
	 * initScreen loaded for that screen.
	 */
	protected void paint(Graphics gc)
	{
        gc.setFont(font);
		if(!fadeOut)		//加载中
		{
			gc.setColor( 0, 0, 0 );
			gc.fillRect( 0, 0, screenWidth, screenHeight);
			gc.setColor( 255, 255, 255 ); 
			gc.drawString("载入中....", screenWidth/2, screenHeight-5, Graphics.HCENTER|Graphics.BOTTOM );
		}
		else if((screenState & 0xff00) == ( 0|0))	//片头画面
		{
			// Logo screen: stateTimer/20 picks logo 0 for the first frames and logo 1 from 20; at
			// 39 the title opens and game.loadGame(0) runs.
			stateTimer++;
			gc.setColor( 255, 255, 255 );
			gc.fillRect( 0, 0, screenWidth, screenHeight);
			
			gc.drawImage(dialogImages[stateTimer/20],screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.VCENTER );	//画出图
			if(stateTimer>=39)
			{
				menuIndex=0;
				dialogImages[0]=null;	//释放了内存
				dialogImages[1]=null;	//释放了内存
				dialogImages=null;
				System.gc();
				screenState = (256|0); //更换状态 为主屏
				fadeOut=false;
				game.loadGame(0);
				if(game.soundEnabled)
				{
					game.playMusic("title", (-1));
				}
			}
		}
		else if((screenState & 0xff00) == (256|0))//主屏
		{
			// Title menu: three clipped rows from the strips, with the previous entry above, the
			// selected one from the highlighted strip in the middle and the next one below, using
			// 11-pixel entries that wrap between 0 and 5.
			gc.drawImage(dialogImages[0], 0, 0, (Graphics.LEFT|Graphics.TOP));	//画出背景图
			gc.setClip((screenWidth-47)/2,screenHeight-53,47,11);	//上一项
			if(menuIndex==0)	
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-53-+11*5, Graphics.LEFT|Graphics.TOP);
			else
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-53-+11*(menuIndex-1), Graphics.LEFT|Graphics.TOP);
			// This holds only when menuIndex is 1 and hasSave is false, so item 1 alternates
			// between the plain and highlighted strips.
			if(menuIndex==1 && (menuIndex!=1 || hasSave==false))
			{
				gc.setClip((screenWidth-47)/2,screenHeight-40,47,11);	//闪
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-40-11, Graphics.LEFT|Graphics.TOP);
			}
			else
			{	//当前选中项
				gc.setClip((screenWidth-50)/2,screenHeight-41,50,13);
				gc.drawImage(dialogImages[1],(screenWidth-50)/2,screenHeight-41-menuIndex*13, Graphics.LEFT|Graphics.TOP);
			}
			gc.setClip((screenWidth-47)/2,screenHeight-27,47,11);	//下一项
			if(menuIndex==5)
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-27,Graphics.LEFT|Graphics.TOP);
			else
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-27-+11*(menuIndex+1),Graphics.LEFT|Graphics.TOP);
			gc.setClip(0,0,screenWidth,screenHeight);
		}
		else if((screenState & 0xff00) == (512|0))	//游戏画面
		{
			switch (screenState & 0xff)	//获得当前状态
			{
				case 0:	//片头
					drawIntro(gc);
					break;
				case 1:
					updateCamera();
					drawMap(gc);
					break;
				case 2: //画状态底布
					drawState(gc);
					break;
				case 3: //战斗地图
					mapTick++;
					if(mapTick>=32766)
						mapTick = 0;
					updateCamera();
					drawMap(gc);
					switch(state)
					{
						// Round banner: for stateTimer 1 to 4 it slides in from the left (4 gives
						// x 16), from 5 to 9 it stays at the centre, and from 10 it slides right
						// 20 pixels a frame. A negative stateTimer keeps it further off screen.
						case 0:	//回合开始
							busy=false;	
							stateTimer++;
							int posX = 0;
							if(stateTimer<5)
							{
								posX = stateTimer*20-screenWidth/2;	//从屏外慢慢移到屏内
							}
							else if(stateTimer<10)
							{
								posX = screenWidth/2;	//停止移动
							}
							else
							{
								posX = screenWidth/2+(stateTimer-10 )*(20);//从屏内移到屏右
							}
							gc.setColor(14329093);
							gc.drawImage(banner,posX,screenHeight/2-24, Graphics.HCENTER|Graphics.TOP);
							gc.drawString("第"+(round+1)+"回合" ,posX,screenHeight/2-12, Graphics.HCENTER|Graphics.TOP);
							if(stateTimer>=15)
							{
								// The cell of the first unit whose state high byte is 256 is
								// selected, checked in this fixed order.
								if((warlock.state& 0xff00) == 256)
								{
									selectCell(warlock.column, warlock.row);	
								}
								else if((archer.state& 0xff00) == 256)
								{
									selectCell(archer.column, archer.row);	
								}
								else if((mage.state& 0xff00) == 256)
								{
									selectCell(mage.column, mage.row);
								}
								else if((healer.state& 0xff00) == 256)
								{
									selectCell(healer.column, healer.row);		
								}
								// The state only moves on once the view has reached the selected
								// hero.
								if(!gliding)
								{
									state = 1;	//更换状态
									stateTimer=0;	//状态计时器
								}
							}
							break;
						// The side banner opens from the middle by 18 pixels a side per frame.
						// Once stateTimer reaches screenWidth+50 (178) the player's turn starts
						// with no unit selected.
						case 1:	//我军攻击
							busy=false;	
							stateTimer+= 18;
							gc.setColor(14329093);
							if(stateTimer < screenWidth)
								gc.setClip(screenWidth/2 - stateTimer, screenHeight/2-24, stateTimer*2, 47);	//由中间展开
							else
								gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							gc.drawString("我军攻击" ,screenWidth/2, screenHeight/2-12,  Graphics.HCENTER|Graphics.TOP);
							if(stateTimer>=screenWidth+50)
							{
								actorCode = 0;
								state = 3;	//更换状态
							}
							break;
						case 2:	//敌军攻击
							busy=false;	
							stateTimer+= 18;
							gc.setColor(14329093);
							if(stateTimer < screenWidth)
								gc.setClip(screenWidth/2 - stateTimer, screenHeight/2-24, stateTimer*2, 47);
							else
								gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							gc.drawString("敌军攻击" ,screenWidth/2, screenHeight/2-12, Graphics.HCENTER|Graphics.TOP);	
							if(stateTimer>=screenWidth+50)
							{
								stateTimer = 0;
								moved=false;
								acted=false;
								// With a target the enemy attacks; otherwise a new round starts,
								// and round+1 is the round number shown at its start.
								if(selectNextEnemy()>0)
								{
									state = 15;//攻击
									aiStep = 0;
								}
								else
								{
									state = 0;	//更换回合
									round++;
								}
							}
							break;
						case 3:	//己方回合
							busy=true;
							drawUnitInfo(gc);
							break;
						case 21:
							drawUnitInfo(gc);
							// System menu image at the bottom left, with a frame stepping 14
							// pixels per entry for menuIndex 0 to 4.
							gc.drawImage(dialogImages[0],0,screenHeight-54-35,Graphics.LEFT|Graphics.TOP);
							gc.setColor(0xf7e300);
							gc.drawRect(9,screenHeight-54-35+8+menuIndex*14,50,14);
							break;
						case 12:
							// The in-battle item picker reuses the status screen's background and
							// list drawing.
							drawBackground(gc);
							drawItemList(gc);
							break;
						case 4:	//行动菜单
							busy=false;										
							drawUnitInfo(gc);
							// Action menu at the top right with entries 15 pixels apart; the two
							// overlays mark the move and attack entries as used.
							gc.drawImage(fightMenuImage,screenWidth-40,0,Graphics.LEFT|Graphics.TOP);
							gc.setColor(0xf7e300);
							gc.drawRect(screenWidth-40+6,10+menuIndex*15,26,13);
							if(moved)
								gc.drawImage(fightMenuImages[0],screenWidth-40+8,11,Graphics.LEFT|Graphics.TOP);
							if(acted)
								gc.drawImage(fightMenuImages[1],screenWidth-40+8,26,Graphics.LEFT|Graphics.TOP);
							break;
						case 9:	//魔法选择
							busy=false;										
							drawBackground(gc);
							gc.setColor( 100, 79, 0 );
							gc.drawLine(2, 21, screenWidth - 2, 21);
							gc.setColor( 104, 109, 37 );
							gc.drawLine(2, 22, screenWidth - 2, 22);
							gc.setColor( 39, 36, 9 );
							gc.drawLine(2, 23, screenWidth - 2, 23);
							gc.setColor(14329093);
							gc.drawString("魔法选择",screenWidth/2,3,Graphics.HCENTER|Graphics.TOP );
							byte row=0;
							// Only slots whose first byte is 1 are listed, packed into consecutive
							// rows, so menuIndex counts shown rows, not slot numbers; byte 3 is
							// the cost checked against mp.
							for(int count = 0;count < 4;count++)
							{
								if(skills[count][0]==1)
								{
									if(skills[count][3] <= mp)	//够用时亮色
										gc.setColor(14329093);
									else
										gc.setColor(0x999999);
									gc.drawString(skillNames[count] ,4,25+row*18 ,Graphics.LEFT|Graphics.TOP );
									drawNumber(gc,skills[count][3],70,30+row*18);
    								gc.setClip(98,30+row*18,7,7);
    								gc.drawImage(numberImage,28,30+row*18,Graphics.LEFT|Graphics.TOP);
    								gc.setClip(0,0,screenWidth,screenHeight);
    								drawNumber(gc,mp,91,30+row*18);
    								gc.setColor( 104, 109, 37 );
    								gc.drawRect(3,24+menuIndex*18, screenWidth - 6, 19);
									row++;
								}
							}
							break;

						case GAME_STATE_ITEM:
							busy=true;										
							drawUnitInfo(gc);
							break;
						case GAME_STATE_SKILL:									
							drawUnitInfo(gc);
							break;
						case GAME_STATE_MOVE:
						case GAME_STATE_ATTACK:
							busy=true;										
							drawUnitInfo(gc);
							break;
						case 18:	//战斗结果
							// The result banner shows only when no drop is pending; with a drop,
							// the condition-3 event draws the drop message instead.
							if(dropType<= 0)
							{
								gc.setColor(14329093);
								gc.drawImage(banner,screenWidth/2,screenHeight/2-24, Graphics.HCENTER|Graphics.TOP);
								if(soulsGained<=0)
									gc.drawString("经验值增加"+expGained ,screenWidth/2,screenHeight/2-12, Graphics.HCENTER|Graphics.TOP );
								else
								{											
									gc.drawString("经验值增加"+expGained ,screenWidth/2,screenHeight/2-20, Graphics.HCENTER|Graphics.TOP );
									gc.drawString("获得敌人魂魄" ,screenWidth/2,screenHeight/2-1, Graphics.HCENTER|Graphics.TOP );										
								}
							}
							break;
						
						case 23:
							// menuIndex 0 or 1 picks which of the two sound images shows.
							gc.drawImage(animFrames[menuIndex],screenWidth/2,screenHeight/2-16, Graphics.HCENTER|Graphics.TOP);
							break;
						case 19:	//提示信息
							gc.setColor(14329093);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							// Message 0 is prefixed with a unit name, so actorCode must be 1..4
							// here.
							if(textIndex==0)
								gc.drawString(game.characterNames[actorCode-1]+game.levelUpMessages[textIndex] ,screenWidth/2, screenHeight/2-12,  Graphics.HCENTER|Graphics.TOP);
							else
								gc.drawString(game.levelUpMessages[textIndex] ,screenWidth/2, screenHeight/2-12,  Graphics.HCENTER|Graphics.TOP);									
							break;
						case 22:	//胜利条件
							String objective = "";
							// Chapters 0, 1, 3, 5 and 7 share objective 0, and 2, 4, 6 and 8 each
							// have their own.
							switch(chapter)
							{
								case 0:
								case 1:
								case 3:
								case 5:
								case 7:
									objective=game.objectiveNames[0];
									break;
								case 2:
									objective=game.objectiveNames[1];
									break;
								case 4:
									objective=game.objectiveNames[2];
									break;
								case 6:
									objective=game.objectiveNames[3];
									break;
								case 8:
									objective=game.objectiveNames[4];
									break;	
							}	
							gc.setColor(14329093);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							gc.drawString("胜利条件" ,screenWidth/2,screenHeight/2-20, Graphics.HCENTER|Graphics.TOP);
							gc.drawString(objective ,screenWidth/2,screenHeight/2-1, Graphics.HCENTER|Graphics.TOP);	
							break;
					}
					break;
				case 4:	//结局
				case 5:	//开场白
					// Two text screens in the style of drawIntro, four pages each. Case 4 is
					// reached through script opcode 100, whose 516 branch resets its counters;
					// case 5 is set by the enemy turns when every hero's state high byte is 0.
					// After the last page the title returns with all game images released.
					int charsPerLine=8;
					String pages[] = new String[4];
					if((screenState & 0xff)==4)
					{
						pages[0]="幻魔王终于被消灭了，世界也恢复了昔日的和平。";
						pages[1]="为了纪念兆伟，在村子里雕了一个兆伟的塑像，";
						pages[2]="在雕像的下面写着五个字：我们是伙伴。";
						pages[3]="Sample Games  2006    demo  "; 
					}
					else
					{
						pages[0]="哈哈哈哈，我就是伟大的幻魔王，世界的主人";
						pages[1]="所有和我做对的人的唯一下场就是灭亡。";
						pages[2]="人类世界太肮脏，我要净化这个世界。";
						pages[3]="我要让所有人都知道只有力量才是万能的。";
					}
					String content="";		
					stateTimer+= 5;
					gc.setColor(0);
					gc.fillRect(0, 0, screenWidth, screenHeight);
					gc.setColor(0xffffff);
					if(stateTimer<127)	//淡入
						gc.setGrayScale(stateTimer*2);
					else	//淡出
						gc.setGrayScale(Math.abs(255-(stateTimer-127)*2));
					int index;
					for(index=0;index<=pages[introPage].length()/charsPerLine;++index)	//按行分段显示
					{
						content=pages[introPage].substring(index*charsPerLine, 
								index*charsPerLine+charsPerLine<pages[introPage].length()?index*charsPerLine+charsPerLine:pages[introPage].length());
						if(introPage<3)
							gc.drawString(content, 0, 20+index*18, Graphics.LEFT|Graphics.TOP);
						else
							gc.drawString(content, screenWidth/2, 20+index*18, Graphics.HCENTER|Graphics.TOP);
					}
					if(introPage<3 && stateTimer>=255)
					{
						stateTimer = 0;
						++introPage;
						return;
					}
					else if(stateTimer>=255)
					{
						update();
						releaseImages();
						game.stopMusic();
						if(game.soundEnabled)
						{
							game.playMusic("title", (-1));
						}
						screenState = (256|0);
						fadeOut=false;
						return;
					}
					break;
			}
			if( scriptMode == 1 )
			{
				// The script layer is painted over the screen while the script runs.
				paintScreen(gc);
			}
			
			if(!fadeDone)
			{
				fadeDone = stepFadeOut();
				drawFade(gc);	//过渡动画
			}
		}
		else if((screenState & 0xff00) == 1280)
		{
			// Help screen: the menu ground tiled 8x8 with the current page image on top.
			for(int i=0;i<8;i++)
				for(int j=0;j<8;j++)
					gc.drawImage(dialogImages[0],i*16,j*16,Graphics.LEFT|Graphics.TOP);
			gc.drawImage(dialogImages[menuIndex+1],0,6,Graphics.LEFT|Graphics.TOP);
		}
		else if((screenState & 0xff00) == 1536)
		{
			for(int i=0;i<8;i++)
				for(int j=0;j<8;j++)
					gc.drawImage(dialogImages[0],i*16,j*16,Graphics.LEFT|Graphics.TOP);
			gc.drawImage(dialogImages[menuIndex+1],0,6,Graphics.LEFT|Graphics.TOP);
		}
		else if((screenState & 0xff00) == 1024)
		{
			gc.drawImage(dialogImages[0],0,0,Graphics.LEFT|Graphics.TOP);
			gc.drawImage(dialogImages[menuIndex+1],screenWidth/2,screenHeight/2-16,Graphics.HCENTER|Graphics.TOP);
		}
		else if((screenState & 0xff00) == 2048)	//连接失败
		{
			gc.setColor( 0, 0, 0 );
			gc.fillRect( 0, 0, screenWidth, screenHeight );
			gc.setColor( 255, 255, 255 );
			gc.drawString("网络连接失败",screenWidth/2, screenHeight/2-20,Graphics.HCENTER|Graphics.TOP);
			gc.drawString("或存储空间不足",screenWidth/2, screenHeight/2,Graphics.HCENTER|Graphics.TOP);
			gc.drawString("重试",0, screenHeight-2,Graphics.LEFT|Graphics.BOTTOM);
			gc.drawString("取消",screenWidth, screenHeight-2,Graphics.RIGHT|Graphics.BOTTOM);
		}
		else if((screenState & 0xff00) == 1792)	//显示提示文字
		{
			gc.setColor( 0, 0, 0 );
			gc.fillRect( 0, 0, screenWidth, screenHeight );
			gc.setColor( 255, 255, 255 );
			gc.drawString(dialogText,screenWidth/2,screenHeight/2-8,Graphics.HCENTER|Graphics.TOP );
		}
	}
	
	/**
	 * Shows a notice from the run thread at once: repaint and then serviceRepaints wait for paint
	 * to draw it before the next download step.
	 */
	private void setMessage(String text)
	{
		dialogText=text;
		repaint();	//刷屏
		serviceRepaints();	//执行paint()
	}
	
	/**
	 * Isometric projection: column 3, row 1 gives x = mapOriginX+16 and y = 32.
	 */
	private int[] toScreenPosition(int gridCol,int gridRow)		//格子坐标转屏幕坐标
	{
		int pos[]=new int[2];
		pos[0]=mapOriginX-16+(gridCol-gridRow)*16;
		pos[1]=(gridCol+gridRow)*8;
		return pos;
	}
	
	/**
	 * Opens every on-map cell of a diamond of radius range centred on the cursor, with no terrain
	 * or unit test. The enemy turns call it after selectNextEnemy has put the cursor on the acting
	 * unit, and skills call it with the cursor on the acting hero; radius 4 gives the 9x9 grid the
	 * area skill loops expect.
	 */
	private void buildRangeGrid(int range)	//以光标为中心的菱形范围
	{	
		blockMap = null;
		Runtime.getRuntime().gc();
		blockMap = new byte[range*2+1][range*2+1];
		mapOffsetX=cursorX-range;
		mapOffsetY=cursorY-range;
		for(int i=0;i<range*2+1;++i)
		{
			for(int j=0;j<range*2+1;++j)
				blockMap[i][j]=1;
		}
		for(int i=0;i<range*2+1;++i)
		{
			for(int j=i<=range?range-i:i-range;
				j<(i<=range?range+i+1:range*2+1-(i-range));++j)
			{
				if(mapOffsetY+i<0 || mapOffsetY+i>19 ||	//超出地图
					mapOffsetX+j<0 || mapOffsetX+j>19)
					continue;
				blockMap[i][j]=0;
			}
		}
	}
	
	/**
	 * Dispatches to the unit chosen by actorCode 1..4; any other value does nothing.
	 */
	private void castSkill()
	{
		if(actorCode==1)
			warlock.castSkill(menuIndex);
		else if(actorCode==2)
		{	
			archer.castSkill(menuIndex);
		}
		else if(actorCode==3)
		{	
			mage.castSkill(menuIndex);
		}
		else if(actorCode==4)
		{	
			healer.castSkill(menuIndex);
		}
	}
	/**
	 * Starts the hero's item animation, loads two effect images and waits in state 14 for
	 * actionReady. Callers fill actionQueue with the target hero first.
	 */
	private void useItem()
	{
		if(actorCode==1)
			warlock.beginItemUse();
		else if(actorCode==2)
			archer.beginItemUse();
		else if(actorCode==3)
			mage.beginItemUse();		
		else if(actorCode==4)
			healer.beginItemUse();
		actionReady=false;
		dialogImages = new Image[2];
		dialogImages[0] = game.loadImageFromBytes(game.readRecord(3),12);
		dialogImages[1] = game.loadImageFromBytes(game.readRecord(3),0);
		cursorPos[0]=37;
		cursorPos[1]=33;
		state = 14;
		selectActor();
	}
	
	/**
	 * Replaces all four heroes with new objects for a new game, so levels, equipment and skills
	 * start from their defaults.
	 */
	private void reloadHeroes()		//重新创建所有单位
	{
		warlock.releaseImages(); 
		warlock=null;
		archer.releaseImages();
		archer=null;
		mage.releaseImages();
		mage=null;	
		healer.releaseImages();
		healer=null;
		System.gc();
		game.sleep(500);
		warlock=new Warlock(game);
		archer=new Warrior(game);
		mage=new Mage(game);
		healer=new HeroUnit(game);
	}

	/**
	 * Prepares the screen named by screenState's high byte, usually by loading its images, and
	 * finally sets fadeOut so run starts ticking and painting it.
	 */
	private void initScreen() {
		switch (screenState & 65280) {
		case 0: {
			dialogImages = new Image[2];
			dialogImages[0] = game.loadImage("title/logo_mobile.png");
			dialogImages[1] = game.loadImage("title/logo_partner_studio.png");
			stateTimer = 0;
			break;
		}
		case 256: {
			menuIndex = 0;
			dialogImages = new Image[3];
			dialogImages[0] = game.loadImage("title/title.png");
			dialogImages[1] = game.loadImage("title/word0.png");
			dialogImages[2] = game.loadImage("title/word1.png");

			try {
				// The store is opened with create set to false, so a missing store throws into the
				// catch and leaves hasSave false. Two or more records set it true.
				RecordStore rs = RecordStore.openRecordStore("sot", false);
				if (rs.getNumRecords() >= 2) {
					this.hasSave = true;
				} else {
					this.hasSave = false;
				}
				rs.closeRecordStore();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
				this.hasSave = false;
			}
			break;
		}
		case 512: {
			switch (screenState & 255) {
			case 0: {
				// New game: resets progress, queues the chapter script trigger (kind 0, condition
				// 1) so it fires once the map screen 513 is up, loads all images, clears items and
				// sets the starting weapons.
				chapter = 0;
				stateTimer = 0;
				mapTick = 0;
				introPage = 0;
				menuIndex = 0;
				this.souls = 0;
				reloadHeroes();
				clearTriggers();
				
				this.scriptPos = 0;
				addTrigger(0, 1, this.chapter, 0, 0);
				loadAllImages();
				
				for (int i = 0; i < this.itemCounts.length; i++) {
					this.itemCounts[i] = 0;
				}
				// Each row holds five entries. arraycopy copies the eight row references into the
				// first eight rows of weapons, so weapons needs at least eight rows, and
				// writes through weapons change these same arrays.
				byte[][] bEnemy = new byte[][] { { 16, 0, 16, 4, 0 }, { 0, 0, 30, 3, 0 }, { 17, 0, 10, 2, 1 },
						{ 1, 0, 19, 2, 3 }, { 2, 0, 10, 2, 1 }, { 2, 0, 17, 2, 2 }, { 3, 0, 15, 4, 0 },
						{ 3, 0, 20, 4, 0 }, };
				System.arraycopy(bEnemy, 0, this.weapons, 0, 8);
				game.stopMusic();
				if (game.soundEnabled) {
					game.playMusic("battle", -1);
				}
				break;
			}
			case 2: {
				stateTimer = 0;
				break;
			}
			case 3: {
				// Battle start: stateTimer -10 keeps the round banner off screen for the first
				// frames, the fade and counters reset, and the view snaps to the warlock because
				// fadeOut is still false here.
				stateTimer = -10;
				mapTick = 0;
				menuIndex = 0;
				choice = 0;
				resetFade();
				fadeDone = false;
				round = 0;
				state = 0;
				actorCode = 0;
				killCount = 0;
				selectCell(warlock.column, warlock.row);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 1280: {
			dialogImages = new Image[5];
			dialogImages[0] = game.loadImage("special/menu_bg.png");
			dialogImages[1] = game.loadImage("title/help0.png");
			dialogImages[2] = game.loadImage("title/help1.png");
			dialogImages[3] = game.loadImage("title/help2.png");
			dialogImages[4] = game.loadImage("title/help3.png");
			menuIndex = 0;
			break;
		}
		case 1536: {
			dialogImages = new Image[3];
			dialogImages[0] = game.loadImage("special/menu_bg.png");
			dialogImages[1] = game.loadImage("title/about0.png");
			dialogImages[2] = game.loadImage("title/about1.png");
			menuIndex = 0;
			break;
		}
		case 768: {
			// Continue: resumes the script from scriptPos as it stands after game.loadGame(1),
			// with scriptMode 1, going straight to map screen 513 and state 20.
			game.loadGame(1);
			eventKind = 0;
			scriptMode = 1;
			fadeOut = true;
			busy = false;
			opcodeDone = true;
			fadeDone = true;
			actionReady = true;
			stateTimer = 0;
			mapTick = 0;
			menuIndex = 0;
			choice = 0;
			loadAllImages();
			screenState = 513;
			state = 20;
			game.stopMusic();
			if (game.soundEnabled) {
				game.playMusic("battle", -1);
			}
			break;
		}
		case 1024: {
			dialogImages = new Image[3];
			dialogImages[1] = game.loadImage("title/sound0.png");
			dialogImages[2] = game.loadImage("title/sound1.png");
			dialogImages[0] = game.loadImage("title/title.png");
			if (game.soundEnabled) {
				this.menuIndex = 0;
			} else {
				this.menuIndex = 1;
			}
			break;
		}
		case 1792: {
			game.ensureRecordStore("data0");
			game.ensureRecordStore("data1");
			break;
		}
		default:
			break;
		}
		// Reached by every case, so even screens with nothing to load leave the loading state.
		fadeOut = true;
	}

	/**
	 * One unit's turn runs as a state machine in aiStep, one state per call. 0 plans the move, 1
	 * faces an adjacent target, 2 waits for actionReady, 3 walks, 4 ends the turn or restarts for
	 * the next unit, and 5 and 6 play and resolve the action on the Heroes in actionQueue.
	 */
	private void updateUnitPath(Monster attacker, int maxSteps) {
		switch (aiStep) {
		case 0: {
			if (attacker.asleep) {
				aiStep = 4;
				break;
			}
			// An adjacent hero skips planning and goes straight to the attack step.
			if (neighbourTiles(attacker.gridX, attacker.gridY) != null) {
				aiStep = 1;
				break;
			}
			// Targets are the heroes within a diamond of radius level+2 around the cursor, which
			// selectNextEnemy left on the attacker.
			this.actionQueue = new Vector();
			buildRangeGrid(attacker.level + 2);

			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addHero(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			// With no hero in range the turn passes straight to step 4.
			if (actionQueue.size() <= 0) {
				aiStep = 4;
				blockMap = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				break;
			}
			int minDistance = -1;
			int bestIndex = -1;
			// Paths use the walkable grid of the same radius. Each target's own cell is opened
			// only for its own search, since a hero's cell is otherwise closed, and the shortest
			// path wins.
			buildReachableGrid(attacker.gridX, attacker.gridY,
					attacker.level + 2);
			Hero cell;
			for (int i = 0; i < actionQueue.size(); i++) {
				cell = (Hero) actionQueue.elementAt(i);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
				currentPath = findPath(cell.column - mapOffsetX,
						cell.row - mapOffsetY);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
				cell = null;
				System.gc();
				if (currentPath != null) {
					if (minDistance == -1) {
						minDistance = currentPath.size();
						bestIndex = i;
					} else if (currentPath.size() < minDistance) {
						minDistance = currentPath.size();
						bestIndex = i;
					}
					if (currentPath != null) {
						currentPath.removeAllElements();
						currentPath = null;
					}
					System.gc();
				}
			}
			if (minDistance == -1) {
				aiStep = 4;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				blockMap = null;
				System.gc();
				break;
			}
			cell = (Hero) actionQueue.elementAt(bestIndex);
			blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
			currentPath = findPath(cell.column - mapOffsetX, cell.row
					- mapOffsetY);
			blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
			cell = null;
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}
			blockMap = null;
			System.gc();
			aiStep = 3;
			fadeDone = false;
			stepCount = 0;

			// walk at most maxSteps nodes, stopping short of the target cell
			PathNode step = (PathNode) currentPath.elementAt(maxSteps - 1 < currentPath
					.size()
					- 2 ? maxSteps - 1 : currentPath.size() - 2);
			// selectCell moves the cursor to the stop cell and starts the view gliding there;
			// update holds the state machine until the glide ends, so the walk starts with the
			// camera in place.
			selectCell(step.position[0] + mapOffsetX,
					step.position[1] + mapOffsetY);
			step = null;
			System.gc();
			break;
		}
		case 1: {
			this.actionQueue = neighbourTiles(attacker.gridX, attacker.gridY);
			Hero cell = (Hero) actionQueue.elementAt(0);
			attacker.direction = directionOf(attacker.gridX, attacker.gridY,
					cell.column, cell.row);
			cell = null;
			Runtime.getRuntime().gc();
			attacker.beginAttack();
			aiStep = 2;
			break;
		}
		case 2: {
			if (actionReady) {
				aiStep = 5;
				stateTimer = 0;
			}
			break;
		}
		case 3: {
			advancePath(attacker, maxSteps);
			// Example: maxSteps 5 on an 8-node path stops when stepCount reaches 5, on node 4, the
			// cell selectCell showed; on a 4-node path it stops at node 2, beside the hero.
			if (stepCount < maxSteps && stepCount < currentPath.size() - 1) {
				break;
			}
			stepCount = 0;
			fadeDone = true;
			attacker.state = 0;
			if (currentPath != null) {
				currentPath.removeAllElements();
				currentPath = null;
			}
			System.gc();
			if (neighbourTiles(attacker.gridX, attacker.gridY) != null) {
				aiStep = 1;
				break;
			}
			aiStep = 4;
			break;
		}
		case 4: {
			// State 5 marks the unit as having acted this round; selectNextEnemy skips it and
			// clearMarks resets it when the round ends.
			attacker.state = 5;
			stateTimer = 0;
			if (selectNextEnemy() > 0) {
				aiStep = 0;
				break;
			}
			state = 0;
			clearMarks();
			round++;
			break;
		}
		case 5: {
			stateTimer++;
			if (stateTimer >= 10) {
				// Heroes hit get state 263 and frame 0. After 8 more ticks, step 6 takes every
				// hero still in actionQueue off the grid.
				if (actionQueue != null && actionQueue.size() > 0) {
					for (int i = 0; i < actionQueue.size(); i++) {
						Hero cell = (Hero) actionQueue.elementAt(i);
						cell.state = 263;
						cell.frame = 0;
						cell = null;
						System.gc();
					}
					aiStep = 6;
					stateTimer = 0;
				} else {
					aiStep = 4;
				}
			}
			break;
		}
		case 6: {
			stateTimer++;
			if (stateTimer >= 8) {
				for (int i = 0; i < actionQueue.size(); i++) {
					removeHero((Hero) actionQueue.elementAt(i));
					System.gc();
				}
				for (int i2 = 0; i2 < dialogImages.length; i2++) {
					dialogImages[i2] = null;
				}
				dialogImages = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				aiStep = 4;
				// 65280 masks the high byte of state. When it is zero for warlock, archer,
				// mage and healer, the game moves to step 5 of the 512 screen.
				if ((this.warlock.state & 65280) == 0
						&& (this.archer.state & 65280) == 0
						&& (this.mage.state & 65280) == 0
						&& (this.healer.state & 65280) == 0) {
					screenState = 512 + 5;
					stateTimer = 0;
					introPage = 0;
				}
			}
			break;
		}
		}
	}

	/**
	 * Turn machine for kind-7 units, with steps 0, 2, 4, 5 and 6 only. It attacks when a hero is
	 * within radius 4 of the cursor and never moves the unit. After beginAttack it rebuilds the
	 * radius-4 grid so drawMap shows the red range during the wait.
	 */
	private void updateMinion(Minion attacker) {
		switch (aiStep) {
		case 0: {
			if (attacker.asleep) {
				aiStep = 4;
				break;
			}
			buildRangeGrid(4);
			this.actionQueue = new Vector();

			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addHero(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				attacker.beginAttack();
				aiStep = 2;
				buildRangeGrid(4);
				break;
			}
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}
			System.gc();
			aiStep = 4;
			break;
		}
		case 2: {
			if (actionReady) {
				aiStep = 5;
				stateTimer = 0;
				blockMap = null;
				System.gc();
			}
			break;
		}
		case 4: {
			attacker.state = 5;
			stateTimer = 0;
			if (selectNextEnemy() > 0) {
				aiStep = 0;
				break;
			}
			state = 0;
			clearMarks();
			round++;
			break;
		}
		case 5: {
			stateTimer++;
			if (stateTimer >= 10) {
				stepCount = 0;
				if (actionQueue != null && actionQueue.size() > 0) {
					for (int i = 0; i < actionQueue.size(); i++) {
						Hero cell = (Hero) actionQueue.elementAt(i);
						cell.state = 263;
						cell.frame = 0;
						cell = null;
						System.gc();
					}
					aiStep = 6;
					stateTimer = 0;
				} else {
					aiStep = 4;
				}
			}
			break;
		}
		case 6: {
			stateTimer++;
			if (stateTimer >= 8) {
				for (int i = 0; i < actionQueue.size(); i++) {
					removeHero((Hero) actionQueue.elementAt(i));
					System.gc();
				}
				for (int i2 = 0; i2 < dialogImages.length; i2++) {
					dialogImages[i2] = null;
				}
				dialogImages = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				aiStep = 4;
				if ((this.warlock.state & 65280) == 0
						&& (this.archer.state & 65280) == 0
						&& (this.mage.state & 65280) == 0
						&& (this.healer.state & 65280) == 0) {
					screenState = 512 + 5;
					stateTimer = 0;
					introPage = 0;
				}
			}
			break;
		}
		}
	}

	/**
	 * Turn machine for the two bosses. Step 0 first looks for heroes within radius 4 and attacks.
	 * Failing that, it looks out to level+3, plans a path over a walkable grid of radius
	 * level+maxSteps-3, and walks up to level*2 nodes. Step 3 then looks again within radius 4,
	 * and step 1 attacks the nearest hero by Manhattan distance.
	 */
	private void updateUnitAction(Monster attacker, int maxSteps) {
		switch (aiStep) {
		case 0: {
			if (attacker.asleep) {
				aiStep = 4;
				break;
			}
			this.actionQueue = new Vector();

			buildRangeGrid(4);
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addHero(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				aiStep = 1;
				buildRangeGrid(4);
				break;
			}
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}

			System.gc();
			// nothing in reach: look further out and move toward the closest target
			this.actionQueue = new Vector();

			buildRangeGrid(attacker.level + 3);
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addHero(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				int minDistance = -1;
				int bestIndex = -1;
				buildReachableGrid(attacker.gridX, attacker.gridY,
						attacker.level + maxSteps - 3);
				Hero cell;
				for (int i = 0; i < actionQueue.size(); i++) {
					cell = (Hero) actionQueue.elementAt(i);
					blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
					currentPath = findPath(cell.column - mapOffsetX,
							cell.row - mapOffsetY);
					blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
					cell = null;
					System.gc();
					if (currentPath != null) {
						if (minDistance == -1) {
							minDistance = currentPath.size();
							bestIndex = i;
						} else if (currentPath.size() < minDistance) {
							minDistance = currentPath.size();
							bestIndex = i;
						}
						if (currentPath != null) {
							currentPath.removeAllElements();
							currentPath = null;
						}
						System.gc();
					}
				}
				if (minDistance == -1) {
					aiStep = 4;
					blockMap = null;
					if (actionQueue != null) {
						actionQueue.removeAllElements();
						actionQueue = null;
					}
					System.gc();
					break;
				}
				cell = (Hero) actionQueue.elementAt(bestIndex);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
				currentPath = findPath(cell.column - mapOffsetX, cell.row
						- mapOffsetY);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
				cell = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				blockMap = null;
				System.gc();
				aiStep = 3;
				fadeDone = false;
				stepCount = 0;

				// The stop index is min(level*2-1, size-3); for example, level 2 on a 10-node path
				// stops at node 3, and step 3's test ends the walk there.
				PathNode step = (PathNode) currentPath.elementAt(attacker.level
						* 2 - 1 < currentPath.size() - 3 ? attacker.level * 2
						- 1 : currentPath.size() - 3);
				selectCell(step.position[0] + mapOffsetX,
						step.position[1] + mapOffsetY);
				step = null;
				System.gc();
			} else {
				aiStep = 4;
			}
			break;
		}
		case 1: {
			// 0 stands for not yet set, so the first hero seeds the minimum and later ones replace
			// it only when strictly nearer.
			int shortestDistance = 0;
			int bestIndex = 0;
			for (int i = 0; i < actionQueue.size(); i++) {
				Hero cell = (Hero) actionQueue.elementAt(i);
				if (shortestDistance == 0) {
					shortestDistance = Math.abs(cell.column
							- attacker.gridX)
							+ Math.abs(cell.row - attacker.gridY);
					bestIndex = i;
				} else if (Math.abs(cell.column - attacker.gridX)
						+ Math.abs(cell.row - attacker.gridY) < shortestDistance) {
					shortestDistance = Math.abs(cell.column
							- attacker.gridX)
							+ Math.abs(cell.row - attacker.gridY);
					bestIndex = i;
				}
				cell = null;
				System.gc();
			}
			Hero cell = (Hero) actionQueue.elementAt(bestIndex);
			attacker.direction = directionOf(attacker.gridX,
					attacker.gridY, cell.column, cell.row);
			cell = null;
			Runtime.getRuntime().gc();
			attacker.beginAttack();
			aiStep = 2;
			buildRangeGrid(4);
			break;
		}
		case 2: {
			if (actionReady) {
				aiStep = 5;
				stateTimer = 0;
				blockMap = null;
				System.gc();
			}
			break;
		}
		case 3: {
			advancePath(attacker, maxSteps);
			if (stepCount < attacker.level * 2
					&& stepCount < currentPath.size() - 2) {
				break;
			}
			stepCount = 0;
			fadeDone = true;
			if (currentPath != null) {
				currentPath.removeAllElements();
				currentPath = null;
			}
			System.gc();
			attacker.state = 0;
			// After walking, it looks again within radius 4 of the cursor, which selectCell left
			// on the walk's end cell.
			this.actionQueue = new Vector();
			buildRangeGrid(4);
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addHero(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				aiStep = 1;
				break;
			}
			aiStep = 4;
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}
			System.gc();
			break;
		}
		case 4: {
			attacker.state = 5;
			stateTimer = 0;
			if (selectNextEnemy() > 0) {
				aiStep = 0;
				break;
			}
			state = 0;
			clearMarks();
			round++;
			break;
		}
		case 5: {
			stateTimer++;
			if (stateTimer >= 10) {
				// Only this boss machine calls endAttack before resolving the hit.
				attacker.endAttack();
				stepCount = 0;
				if (actionQueue != null && actionQueue.size() > 0) {
					for (int i = 0; i < actionQueue.size(); i++) {
						Hero cell = (Hero) actionQueue.elementAt(i);
						cell.state = 263;
						cell.frame = 0;
						cell = null;
						System.gc();
					}
					aiStep = 6;
					stateTimer = 0;
				} else {
					aiStep = 4;
				}
			}
			break;
		}
		case 6: {
			stateTimer++;
			if (stateTimer >= 8) {
				for (int i = 0; i < actionQueue.size(); i++) {
					removeHero((Hero) actionQueue.elementAt(i));
					System.gc();
				}
				for (int i2 = 0; i2 < dialogImages.length; i2++) {
					dialogImages[i2] = null;
				}
				dialogImages = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				aiStep = 4;
				if ((this.warlock.state & 65280) == 0
						&& (this.archer.state & 65280) == 0
						&& (this.mage.state & 65280) == 0
						&& (this.healer.state & 65280) == 0) {
					screenState = 512 + 5;
					stateTimer = 0;
					introPage = 0;
				}
			}
			break;
		}
		}
	}

	// actorCode holds the unit's index times ten plus its kind
	private void dispatchAction() {
		// actorCode / 10 is the unit index and actorCode % 10 its kind, so 25 picks zombies[2].
		// Kinds 0 and 9 use one fixed unit and ignore the index. Any other kind does nothing.
		switch (actorCode % 10) {
		case 0: {
			// maxSteps per kind: 10 and 9 for the bosses, and 5, 6 and 8 for zombies, wizards and
			// kappas.
			updateUnitAction(demonKing, 10);
			break;
		}
		case 5: {
			updateUnitPath(this.zombies[actorCode / 10], 5);
			break;
		}
		case 6: {
			updateUnitPath(this.wizards[actorCode / 10], 6);
			break;
		}
		case 7: {
			updateMinion(this.thunderGods[actorCode / 10]);
			break;
		}
		case 8: {
			updateUnitPath(this.kappas[actorCode / 10], 8);
			break;
		}
		case 9: {
			updateUnitAction(jiaKun, 9);
			break;
		}
		default:
			break;
		}
	}

    /**
     * Runs one tick. checkTriggers always runs first. When scriptMode is 1 the script runs instead of
     * the screen logic.
     */
    private void update() {
        checkTriggers();
        if (this.scriptMode == 1) {
            runScript();
        } else {
            switch (screenState & 0xFF) {
                case 3:
                    if (!gliding) {
                        switch (state) {
                            case 3:
                                // Keys only queue a direction in moveFlag; the move itself happens
                                // here, once per tick.
                                this.applyCursorMove();
                                break;
                            case 4:
                                // Victory condition depends on the chapter
                                if (this.chapter == 0) {
                                    if (this.killCount >= this.zombies.length) {
                                        // Every ending sets victory to 1 together with state
                                        // 20.
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 1) {
                                    if (this.killCount >= this.zombies.length)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 2) {
                                    if (this.wizards[0].state == 7)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 3) {
                                    if (this.killCount >= zombies.length + wizards.length)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 4) {
                                    if (this.kappas[0].state == 7)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 5) {
                                    // killCount is a byte, so this total of array lengths, like
                                    // the single-array checks, must stay at or below 127 or the
                                    // check can never pass.
                                    if (this.killCount >= this.zombies.length + this.wizards.length + this.thunderGods.length + this.kappas.length)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 6) {
                                    if (this.jiaKun.state == 7)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 7) {
                                    if (this.killCount >= this.zombies.length + this.wizards.length + this.thunderGods.length + this.kappas.length)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 8)
                                {
                                    if (this.demonKing.state == 7)
                                    {
                                        this.victory = 1;
                                        this.state = 20;
                                    }
                                }
                                break;
                            case GAME_STATE_MOVE:
                                this.applyCursorMove();
                                break;
                            case GAME_STATE_WALK:
                                busy = false;
                                // Only codes 1 to 4 walk a hero. For any other code nothing
                                // moves and state 6 is left unchanged.
                                switch (this.actorCode) {
                                    case 1:
                                        this.walkPath(this.warlock, 1);
                                        break;
                                    case 2:
                                        this.walkPath(this.archer, 2);
                                        break;
                                    case 3:
                                        this.walkPath(this.mage, 3);
                                        break;
                                    case 4:
                                        this.walkPath(this.healer, 4);
                                        break;
                                }
                                break;
                            case GAME_STATE_ATTACK:
                                this.applyCursorMove();
                                break;
                            case 8:
                                busy = false;
                                // A hero attack whose animation has set actionReady: the image set
                                // is freed and state 16 follows, which finishes off the queued
                                // enemies.
                                if (this.actionReady) {
                                    this.state = 16;
                                    this.stateTimer = 0;
                                    if (this.actionQueue != null) {
                                        this.actionQueue.removeAllElements();
                                        this.actionQueue = null;
                                    }
                                    this.dialogImages[0] = null;
                                    this.dialogImages[1] = null;
                                    this.dialogImages = null;
                                    this.hitResult = 0;
                                    System.gc();
                                    this.loadedScreen = 4;
                                    this.acted = true;
                                    this.selectActor();
                                    // The same menuIndex choice follows every confirmed action in
                                    // states 8, 11 and 14: 4 when moved is set, otherwise
                                    // 0.
                                    if (this.moved)
                                    {
                                        this.menuIndex = 4;
                                    } else {
                                        this.menuIndex = 0;
                                    }
                                }
                                break;
                            case GAME_STATE_SKILL:
                            case GAME_STATE_ITEM:
                                this.applyCursorMove();
                                break;
                            case 11:
                                busy = false;
                                if (this.actionReady && this.stepCount <= 0)
                                {
                                    // Each affected unit gets the skill's effect with a chance of level * 2 in 120
                                    switch (this.actorCode) {
                                        case 1:
                                            // Codes 1 and 4 act only for menuIndex 0 or 2, and
                                            // code 2 only for 1 or 2. Code 3 changes nothing. The
                                            // queue must be non-null here and hold Monster objects
                                            // for code 1 and Hero objects for codes 2 and 4, or
                                            // the cast fails.
                                            if (this.menuIndex == 0 || this.menuIndex == 2) {
                                                for (int i = 0; i < this.actionQueue.size(); i++) {
                                                    Monster actor = (Monster) this.actionQueue.elementAt(i);
                                                    if (game.randomUpTo(120) < this.warlock.level * 2) {
                                                        actor.asleep = true;
                                                    }
                                                    actor = null;
                                                    System.gc();
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (this.menuIndex == 1 || this.menuIndex == 2) {
                                                for (int i = 0; i < this.actionQueue.size(); i++) {
                                                    Hero effect = (Hero) this.actionQueue.elementAt(i);
                                                    if (game.randomUpTo(120) < this.archer.level * 2) {
                                                        effect.moveRange++;
                                                    }
                                                    effect = null;
                                                    System.gc();
                                                }
                                            }
                                            break;
                                        case 4:
                                            if (this.menuIndex == 0 || this.menuIndex == 2) {
                                                for (int i = 0; i < this.actionQueue.size(); i++) {
                                                    Hero effect = (Hero) this.actionQueue.elementAt(i);
                                                    if (game.randomUpTo(120) < this.healer.level * 2) {
                                                        effect.baseAttack += effect.baseAttack * 10 / 100;
                                                    }
                                                    effect = null;
                                                    System.gc();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.loadedScreen = 4;
                                    if (this.dialogImages != null) {
                                        this.dialogImages[0] = null;
                                        this.dialogImages[1] = null;
                                        this.dialogImages = null;
                                        System.gc();
                                    }
                                    if (this.actionQueue != null) {
                                        this.actionQueue.removeAllElements();
                                        this.actionQueue = null;
                                    }
                                    System.gc();
                                    this.acted = true;
                                    this.selectActor();
                                    if (this.moved)
                                    {
                                        this.menuIndex = 4;
                                    } else {
                                        this.menuIndex = 0;
                                    }
                                    this.state = 16;
                                    this.stateTimer = 0;
                                }
                                break;
                            // Item finished: frees the effect images and the queue, and returns
                            // through state 16 to the action menu.
                            case 14:
                                busy = false;
                                if (this.actionReady)
                                {
                                    this.selectActor();
                                    if (this.dialogImages != null) {
                                        this.dialogImages[0] = null;
                                        this.dialogImages[1] = null;
                                        this.dialogImages = null;
                                        System.gc();
                                    }
                                    if (this.actionQueue != null) {
                                        this.actionQueue.removeAllElements();
                                        this.actionQueue = null;
                                    }
                                    System.gc();
                                    this.loadedScreen = 4;
                                    this.stateTimer = 0;
                                    this.acted = true;
                                    this.stepCount = 0;
                                    if (this.moved)
                                    {
                                        this.menuIndex = 4;
                                    } else {
                                        this.menuIndex = 0;
                                    }
                                    this.state = 16;
                                }
                                break;
                            case 15:
                                dispatchAction();
                                break;
                            case 16:
                                this.stateTimer++;
                                if (this.stateTimer >= 10) {
                                    // A non-empty queue leads to state 17 with every queued actor
                                    // restarted at state 6, frameTick 0. Otherwise the state is 18 if
                                    // expGained is positive, or else loadedScreen.
                                    if (this.actionQueue != null && this.actionQueue.size() > 0) {
                                        this.state = 17;
                                        this.stateTimer = 0;
                                        for (int i = 0; i < this.actionQueue.size(); i++) {
                                            Monster actor = (Monster) this.actionQueue.elementAt(i);
                                            actor.state = 6;
                                            actor.frameTick = 0;
                                            actor = null;
                                            System.gc();
                                        }
                                    } else if (this.expGained > 0) {
                                        this.state = 18;
                                    } else {
                                        this.state = this.loadedScreen;
                                    }
                                }
                                break;
                            case 17:
                                {
                                    int maxItemLevel = 0;
                                    stateTimer++;
                                    if (stateTimer >= 8) {
                                        for (int i = 0; i < this.actionQueue.size(); i++) {
                                            Monster actor = (Monster) this.actionQueue.elementAt(i);
                                            // removeEnemy lowers the kind's count, frees its
                                            // images when the count reaches 0, clears its cell and
                                            // sets state 7, which the win checks and
                                            // selectNextEnemy treat as gone.
                                            this.removeEnemy(actor);
                                            // Keeps the highest kind below 9, so kinds 9 and up
                                            // never choose a drop table. For example, kinds 3, 7
                                            // and 9 give 7.
                                            if (actor.kind < 9)
                                            {
                                                if (maxItemLevel == 0) {
                                                    maxItemLevel = actor.kind;
                                                } else if (actor.kind >= maxItemLevel) {
                                                    maxItemLevel = actor.kind;
                                                }
                                            }
                                            actor = null;
                                            System.gc();
                                        }
                                        if (this.actionQueue != null) {
                                            this.actionQueue.removeAllElements();
                                            this.actionQueue = null;
                                        }
                                        this.dialogImages[0] = null;
                                        this.dialogImages = null;
                                        System.gc();
                                        // State 18 follows even when no kind qualified for a drop.
                                        this.state = 18;
                                        // Drop table chosen by the highest kind found
                                        if (maxItemLevel > 0) {
                                            // Each band is a width of the roll. For kind 5, 60 +
                                            // 60 + 20 + 20 values give drops 1 to 4, and higher
                                            // rolls give 0.
                                            int itemRand = this.game.randomUpTo(200);
                                            if (maxItemLevel == 5) {
                                                if (itemRand < 60) {
                                                    this.dropType = 1;
                                                } else if (itemRand < 120) {
                                                    this.dropType = 2;
                                                } else if (itemRand < 140) {
                                                    this.dropType = 3;
                                                } else if (itemRand < 160) {
                                                    this.dropType = 4;
                                                } else {
                                                    this.dropType = 0;
                                                }
                                            } else if (maxItemLevel == 6)
                                            {
                                                if (itemRand < 60) {
                                                    this.dropType = 2;
                                                } else if (itemRand < 100) {
                                                    this.dropType = 4;
                                                } else if (itemRand < 120) {
                                                    this.dropType = 5;
                                                } else if (itemRand < 140) {
                                                    this.dropType = 6;
                                                } else {
                                                    this.dropType = 0;
                                                }
                                            } else if (maxItemLevel == 7)
                                            {
                                                if (itemRand < 60) {
                                                    this.dropType = 2;
                                                } else if (itemRand < 100) {
                                                    this.dropType = 4;
                                                } else if (itemRand < 120) {
                                                    this.dropType = 5;
                                                } else if (itemRand < 140) {
                                                    this.dropType = 7;
                                                } else {
                                                    this.dropType = 0;
                                                }
                                            } else if (maxItemLevel == 8)
                                            {
                                                // At kind 8, chapters 4 and 5 always give a fixed
                                                // drop and ignore the roll.
                                                if (this.chapter == 4)
                                                {
                                                    this.dropType = 8;
                                                } else if (this.chapter == 5)
                                                {
                                                    this.dropType = 9;
                                                } else if (itemRand < 60) {
                                                    this.dropType = 2;
                                                } else if (itemRand < 100) {
                                                    this.dropType = 4;
                                                } else if (itemRand < 120) {
                                                    this.dropType = 5;
                                                } else if (itemRand < 140) {
                                                    this.dropType = 7;
                                                } else {
                                                    this.dropType = 0;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    } else {
                        // Move the view one step per tick toward the target
                        if (this.targetX > this.viewPos[0]) {
                            this.viewPos[0]++;
                        } else if (this.targetX < this.viewPos[0]) {
                            this.viewPos[0]--;
                        }
                        if (this.targetY > this.viewPos[1]) {
                            this.viewPos[1]++;
                        } else if (this.targetY < this.viewPos[1]) {
                            this.viewPos[1]--;
                        }
                        // gliding is cleared on the same tick the last step lands on the
                        // target.
                        if (this.targetX == this.viewPos[0] && this.targetY == this.viewPos[1]) {
                            this.gliding = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
	
	
	/**
	 * Routes one key event by screen and state. keyCode is the raw key code and gameAction the
	 * MIDP game action; 22/-22 confirm and 21/-21 go back.
	 */
	private void handleKey(int keyCode, int gameAction) {
		// Soft keys are mapped to the internal confirm (-22) and back (-21) codes
		if (keyCode == -6) {
			keyCode = -22;
		} else if (keyCode == -7) {
			keyCode = -21;
		}
		// When scriptMode is 1, every key goes to handleScriptKey and none of the screen handling below
		// runs.
		if (scriptMode == 1) {
			handleScriptKey(keyCode, gameAction);
		} else {
			switch (screenState & 0xFF) {
			case 2:
				switch (partyPage) {
				case 1:
					// Enter-battle prompt: the upper option switches to screenState 515 with
					// fadeOut false, so initScreen runs the battle set-up of case 512/3.
					if (busy) {
						if (gameAction == Canvas.UP) {
							choice = 0;
						} else if (gameAction == Canvas.DOWN) {
							choice = 1;
						} else if (gameAction == Canvas.FIRE || keyCode == -22
								|| keyCode == 22) {
							if (choice == 0) {
								screenState = 515;
								fadeOut = false;
							} else if (choice == 1) {
								busy = false;
							}
						} else if (keyCode == -21 || keyCode == 21) {
							busy = false;
						}
					} else {
						// menuIndex walks a 2x2 grid with 0 and 1 on top and 2 and 3 below.
						// Entries 2 and 3 can only be reached when the high byte of mage.state
						// or healer.state is exactly 1.
						if (menuIndex == 0) {
							if (gameAction == Canvas.RIGHT) {
								menuIndex = 1;
							} else if (gameAction == Canvas.DOWN
									&& (mage.state & 0xFF00) == 256) {
								menuIndex = 2;
							}
						} else if (menuIndex == 1) {
							if (gameAction == Canvas.DOWN) {
								if ((healer.state & 0xFF00) == 256)
									menuIndex = 3;
							} else if (gameAction == Canvas.LEFT)
								menuIndex = 0;
						} else if (menuIndex == 2) {
							if (gameAction == Canvas.UP)
								menuIndex = 0;
							else if (gameAction == Canvas.RIGHT
									&& (healer.state & 0xFF00) == 256) {
								menuIndex = 3;
							}
						} else if (menuIndex == 3) {
							if (gameAction == Canvas.UP)
								menuIndex = 1;
							else if (gameAction == Canvas.LEFT)
								menuIndex = 2;
						}
						// Key '1' opens the list of weapons rows whose high nibble is 1.
						if (keyCode == Canvas.KEY_NUM1) {
							menuIndex = 0;
							listSize = 0;
							choice = 0;
							weaponPrompt = 0;
							partyPage = 2;
							for (int i = 0; i < 8; i++)
								if ((weapons[i][0] & 0xF0) == 16)
									listSize = (short) (listSize + 1);
							// listSize holds the last valid index, not the count. With no matching
							// rows it becomes -1, so down can never move the cursor.
							listSize = (short) (listSize - 1);
						} else if (keyCode == Canvas.KEY_NUM3) {
							menuIndex = 0;
							listSize = 0;
							partyPage = 3;
							// Here listSize is the count of nonzero itemCounts, so case 3 bounds
							// the cursor with listSize - 1.
							for (int k = 0; k < 7; k++)
								if (itemCounts[k] > 0)
									listSize = (short) (listSize + 1);
						} else if (gameAction == Canvas.FIRE || keyCode == -22
								|| keyCode == 22) {
							// Confirm opens the prompt with the lower option, the one that only
							// closes it, highlighted.
							busy = true;
							choice = 1;
						}
					}
					break;
				case 2:
					if (weaponPrompt <= 0) {
						if (gameAction == Canvas.UP) {
							if (menuIndex > 0)
								menuIndex--;
						} else if (gameAction == Canvas.DOWN) {
							// Bounded by listSize itself, because case 2 stored the last index
							// rather than the count.
							if (menuIndex < listSize)
								menuIndex++;
						} else if (gameAction == Canvas.FIRE || keyCode == -22
								|| keyCode == 22) {
							weaponPrompt = 1;
							choice = 0;
						} else if (keyCode == -21 || keyCode == 21) {
							menuIndex = 0;
							partyPage = 1;
						}
					} else {
						if (weaponPrompt == 1) {
							if (gameAction == Canvas.UP) {
								choice = 0;
							} else if (gameAction == Canvas.DOWN) {
								choice = 1;
							} else if (gameAction == Canvas.FIRE || keyCode == -22
									|| keyCode == 22) {
								if (choice == 0) {
									// Turns the list position menuIndex into the weapons row
									// index by counting only rows whose high nibble is 1.
									int j = 0;
									for (int i2 = 0; i2 < 8; i2++) {
										if ((weapons[i2][0] & 0xF0) == 16) {
											if (j == menuIndex) {
												j = i2;
												break;
											}
											j++;
										}
									}
									// An upgrade calls onLevelUp on the weapon's owner, picked by
									// row pair: rows 0-1 warlock, 2-3 archer, 4-5 mage, 6-7
									// healer.
									strengthenWeapon(j);
									if (j < 2)
										warlock.onLevelUp();
									else if (j < 4)
										archer.onLevelUp();
									else if (j < 6)
										mage.onLevelUp();
									else
										healer.onLevelUp();
									// weaponPrompt 2 keeps the result shown until the next confirm
									// clears it and dialogText.
									weaponPrompt = 2;
								} else if (choice == 1) {
									int i1 = 0;
									for (short s = 0; s < 8; s = (short) (s + 1)) {
										if ((weapons[s][0] & 0xF0) == 16) {
											if (i1 == menuIndex) {
												// weapons rows come in pairs per unit, so s / 2
												// picks the unit and s % 2 the weapon.
												if (s < 2) {
													warlock.weapon = s;
													warlock.onLevelUp();
												} else if (s < 4) {
													archer.weapon = (short) (s % 2);
													archer.onLevelUp();
												} else if (s < 6) {
													mage.weapon = (short) (s % 2);
													mage.onLevelUp();
												} else if (s < 8) {
													healer.weapon = (short) (s % 2);
													healer.onLevelUp();
												}
												weaponPrompt = 0;
												break;
											}
											i1++;
										}
									}
								}
							} else if (keyCode == -21 || keyCode == 21) {
								weaponPrompt = 0;
							}
						} else if (weaponPrompt == 2
								&& (gameAction == Canvas.FIRE || keyCode == -22
										|| keyCode == 22)) {
							weaponPrompt = 0;
							dialogText = null;
						}
						break;
					}
					break;
				case 3:
					if (gameAction == Canvas.UP) {
						if (menuIndex > 0)
							menuIndex--;
					} else if (gameAction == Canvas.DOWN) {
						if (menuIndex < listSize - 1)
							menuIndex++;
					} else if (keyCode == -21 || keyCode == 21) {
						menuIndex = 0;
						partyPage = 1;
					}
					break;
				}
				break;
			case 3:
				// While gliding is set, every key on this screen is ignored.
				if (gliding)
					break;
				switch (state) {
				case 3:
					mapKeyToMove(keyCode, gameAction);
					if (gameAction == Canvas.FIRE) {
						// 264 marks a unit that has already acted this turn
						if (cellGrid[cursorY][cursorX] > 0
								&& cellGrid[cursorY][cursorX] < 5
								&& (cellGrid[cursorY][cursorX] == 1 && warlock.state != 264
										|| cellGrid[cursorY][cursorX] == 2 && archer.state != 264
										|| cellGrid[cursorY][cursorX] == 3 && mage.state != 264
										|| cellGrid[cursorY][cursorX] == 4 && healer.state != 264)) {
							// The unit's code becomes actorCode and its turn flags reset before
							// the action menu opens.
							actorCode = cellGrid[cursorY][cursorX];
							moved = false;
							acted = false;
							state = 4;
							menuIndex = 0;
						}
					} else if (keyCode == -22 || keyCode == 22) {
						menuIndex = 0;
						// The soft confirm opens the system menu, which draws dialogImages[0].
						dialogImages = new Image[1];
						dialogImages[0] = game.loadImage("title/word2.png");
						state = 21;
					}
					break;
				case 9:
					if (gameAction == Canvas.UP) {
						if (menuIndex > 0) {
							menuIndex--;
						}
					} else if (gameAction == Canvas.DOWN) {
						if (menuIndex < listSize - 1)
							menuIndex++;
					} else if (gameAction == Canvas.FIRE) {
						byte row = 0;
						for (int i1 = 0; i1 < 4; i1++) {
							if (skills[i1][0] == 1) {
								if (row == menuIndex
										&& mp >= skills[i1][3]) {
									if (skills[i1][2] == 0)
										busy = true;
									else
										busy = false;
									buildRangeGrid(4);
									state = GAME_STATE_SKILL;
									// From here on menuIndex holds the raw slot index 0..3, not
									// the list position, because state 10 indexes skills with
									// it.
									menuIndex = (byte) i1;
									break;
								}
								row++;
							}
						}
					} else if (keyCode == -21 || keyCode == 21) {
						if (moved)
							menuIndex = 1;
						else
							menuIndex = 0;
						state = 4;
					}
					break;
				case GAME_STATE_SKILL:
					stepCount = 0;
					// Single-target skills aim with the cursor: the cell must be open in blockMap
					// and hold a hero (byte 1 = 0) or an enemy (byte 1 = 1). stepCount 1 counts
					// the one pending target.
					if (skills[menuIndex][2] == 0) {
						mapKeyToMove(keyCode, gameAction);
						if (gameAction == Canvas.FIRE
								&& isCursorInRange()
								&& ((skills[menuIndex][1] == 0 && cellGrid[cursorY][cursorX] > 0
										&& cellGrid[cursorY][cursorX] < 5) || (skills[menuIndex][1] == 1 && cellGrid[cursorY][cursorX] > 4))) {
							castSkill();
							actionQueue = new Vector();
							addEnemy(actionQueue, cellGrid[cursorY][cursorX]);
							addHero(actionQueue, cellGrid[cursorY][cursorX]);
							blockMap = null;
							System.gc();
							selectActor();
							actionReady = false;
							state = 11;
							stepCount = 1;
						}
					} else if (gameAction == Canvas.FIRE) {
						// Area skills take every matching unit in the 9x9 grid at once; the cast
						// only happens when there is at least one target, and stepCount holds
						// their number.
						byte targetCount = 0;
						for (int i5 = 0; i5 < 9; i5++) {
							for (int i6 = 0; i6 < 9; i6++) {
								if (blockMap[i5][i6] == 0)
									if (skills[menuIndex][1] == 0
											&& cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] > 0
											&& cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] < 5) {
										targetCount = (byte) (targetCount + 1);
									} else if (skills[menuIndex][1] == 1
											&& cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] > 4) {
										targetCount = (byte) (targetCount + 1);
									}
							}
						}
						if (targetCount > 0) {
							stepCount = targetCount;
							for (int i5 = 0; i5 < 9; i5++) {
								for (int i6 = 0; i6 < 9; i6++) {
									if (blockMap[i5][i6] != 0)
										continue;
									// The negated form of the target test above: cells failing
									// both the hero rule and the enemy rule are skipped.
									if ((skills[menuIndex][1] != 0
											|| cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] <= 0 || cellGrid[mapOffsetY
											+ i5][mapOffsetX + i6] >= 5)
											&& (skills[menuIndex][1] != 1 || cellGrid[mapOffsetY
													+ i5][mapOffsetX + i6] <= 4))
										continue;
									if (actionQueue == null)
										actionQueue = new Vector();
									addEnemy(
											actionQueue,
											cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6]);
									addHero(actionQueue,
											cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6]);
								}
							}
							castSkill();
							blockMap = null;
							System.gc();
							state = 11;
						}
					}
					// Back returns to the action menu. Once moved is set (after a move),
					// entry 0 is skipped.
					if (keyCode == -21 || keyCode == 21) {
						if (moved)
							menuIndex = 1;
						else
							menuIndex = 0;
						selectActor();
						blockMap = null;
						if (actionQueue != null) {
							actionQueue.removeAllElements();
							actionQueue = null;
						}
						System.gc();
						state = 4;
					}
					break;
				case GAME_STATE_ITEM:
					mapKeyToMove(keyCode, gameAction);
					if (gameAction == Canvas.FIRE) {
						// Items only go to heroes: the acting hero's own cell, or an adjacent cell
						// that is open in attackRange.
						if (cellGrid[cursorY][cursorX] <= 0
								|| cellGrid[cursorY][cursorX] >= 5)
							break;
						if (cursorPos[0] == cursorX && cursorPos[1] == cursorY) {
							actionQueue = new Vector(1);
							addHero(actionQueue, cellGrid[cursorY][cursorX]);
							useItem();
							attackRange = null;
							System.gc();
							return;
						}
						for (int i3 = 0; i3 < attackRange.length; i3++) {
							if (attackRange[i3][2] == 0
									&& attackRange[i3][0] == cursorX
									&& attackRange[i3][1] == cursorY) {
								actionQueue = new Vector(1);
								addHero(actionQueue, cellGrid[cursorY][cursorX]);
								useItem();
								attackRange = null;
								System.gc();
								break;
							}
						}
						break;
					}
					if (keyCode == -21 || keyCode == 21) {
						if (moved)
							menuIndex = 1;
						else
							menuIndex = 0;
						selectActor();
						attackRange = null;
						System.gc();
						state = 4;
					}
					break;
				case 12:
					if (gameAction == Canvas.UP) {
						if (menuIndex > 0)
							menuIndex--;
					} else if (gameAction == Canvas.DOWN) {
						if (menuIndex < listSize - 1)
							menuIndex++;
					} else if (gameAction == Canvas.FIRE) {
						// With no items (listSize 0), fire just returns to the action menu.
						if (listSize > 0) {
							cursorPos[0] = (byte) cursorX;
							cursorPos[1] = (byte) cursorY;
							buildAttackRange(cursorPos[0], cursorPos[1], 1);
							state = GAME_STATE_ITEM;
						} else {
							if (moved)
								menuIndex = 1;
							else
								menuIndex = 0;
							state = 4;
						}
					} else if (keyCode == -21 || keyCode == 21) {
						if (moved)
							menuIndex = 1;
						else
							menuIndex = 0;
						state = 4;
					}
					break;
				case 4:
					// Action menu entries: 0 move, 1 attack, 2 skills, 3 items, 4 end. After a
					// move, entry 0 is locked out. When acted is set without a move, only 0
					// and 4 can be reached.
					if (!moved && !acted) {
						if (gameAction == Canvas.UP) {
							if (menuIndex > 0)
								menuIndex--;
						} else if (gameAction == Canvas.DOWN) {
							if (menuIndex < 4)
								menuIndex++;
						}
					} else if (moved && !acted) {
						if (gameAction == Canvas.UP) {
							if (menuIndex > 1)
								menuIndex--;
						} else if (gameAction == Canvas.DOWN) {
							if (menuIndex < 4)
								menuIndex++;
						}
					} else if (!moved && acted) {
						if (gameAction == Canvas.UP) {
							menuIndex = 0;
						} else if (gameAction == Canvas.DOWN) {
							menuIndex = 4;
						}
					}
					if (gameAction == Canvas.FIRE) {
						switch (menuIndex) {
						case 0:
							byte moveRange = 0;
							switch (actorCode) {
							case 1:
								moveRange = (byte) warlock.moveRange;
								break;
							case 2:
								moveRange = (byte) archer.moveRange;
								break;
							case 3:
								moveRange = (byte) mage.moveRange;
								break;
							case 4:
								moveRange = (byte) healer.moveRange;
								break;
							}
							// Cells inside the move diamond that the search cannot reach, because
							// of units or height steps, are closed, so drawMap shows and
							// isCursorInRange allows only real destinations.
							buildReachableGrid(cursorX, cursorY, moveRange);
							for (int k = 0; k < moveRange * 2 + 1; k++) {
								for (int i = 0; i < moveRange * 2 + 1; i++) {
									if (blockMap[k][i] == 0
											&& findPath(i, k) == null) {
										blockMap[k][i] = 1;
									}
								}
							}
							state = GAME_STATE_MOVE;
							break;
						case 1:
							cursorPos[0] = (byte) cursorX;
							cursorPos[1] = (byte) cursorY;
							// The warlock and healer strike the four adjacent cells; the others
							// use the ring at distance 2 and 3.
							int reach = 2;
							switch (actorCode) {
							case 1:
							case 4:
								reach = 1;
								break;
							}
							buildAttackRange(cursorPos[0], cursorPos[1], reach);
							state = GAME_STATE_ATTACK;
							break;
						case 3:
							menuIndex = 0;
							listSize = 0;
							for (int i5 = 0; i5 < 7; i5++) {
								if (itemCounts[i5] > 0) {
									listSize++;
								}
							}
							state = 12;
							break;
						case 2:
							menuIndex = 0;
							if (actorCode == 1) {
								// These copy only the row references, so skills rows are the
								// unit's own skills arrays. skillNames and skills need at least 4
								// entries.
								System.arraycopy(warlock.skillNames, 0, skillNames, 0, 4);
								System.arraycopy(warlock.skills, 0, skills, 0, 4);
								mp = warlock.mp;
							}
							if (actorCode == 2) {
								System.arraycopy(archer.skillNames, 0, skillNames, 0, 4);
								System.arraycopy(archer.skills, 0, skills, 0, 4);
								mp = archer.mp;
							}
							if (actorCode == 3) {
								System.arraycopy(mage.skillNames, 0, skillNames, 0, 4);
								System.arraycopy(mage.skills, 0, skills, 0, 4);
								mp = mage.mp;
							}
							if (actorCode == 4) {
								System.arraycopy(healer.skillNames, 0, skillNames, 0, 4);
								System.arraycopy(healer.skills, 0, skills, 0, 4);
								mp = healer.mp;
							}
							state = 9;
							listSize = 0;
							for (int i5 = 0; i5 < 4; i5++) {
								if (skills[i5][0] == 1) {
									listSize++;
								}
							}
							break;
						case 4:
							switch (actorCode) {
							case 1:
								// 264 keeps high byte 1 and marks the hero as done for this turn.
								warlock.state = 264;
								break;
							case 2:
								archer.state = 264;
								break;
							case 3:
								mage.state = 264;
								break;
							case 4:
								healer.state = 264;
								break;
							}
							state = 3;
							// A state of 0 counts as done. Once all four units are 0 or 264, the
							// turn passes to state 2.
							if ((warlock.state == 0 || warlock.state == 264)
									&& (archer.state == 0 || archer.state == 264)
									&& (mage.state == 0 || mage.state == 264)
									&& (healer.state == 0 || healer.state == 264)) {
								// Keeps only bit 0x100: 264 (0x108) becomes 256 and 0 stays 0.
								// Units reset this way then pass the (state & 0xFF00) == 256
								// checks.
								warlock.state = (short) (warlock.state & 0x100);
								archer.state = (short) (archer.state & 0x100);
								mage.state = (short) (mage.state & 0x100);
								healer.state = (short) (healer.state & 0x100);
								state = 2;
								stateTimer = 0;
							}
							break;
						}
					} else if (keyCode == -21 || keyCode == 21) {
						if (!moved && !acted)
							state = 3;
					}
					break;
				case GAME_STATE_MOVE:
					mapKeyToMove(keyCode, gameAction);
					if (gameAction == Canvas.FIRE) {
						if (isCursorInRange()
								&& cellGrid[cursorY][cursorX] <= 0) {
							moved = true;
							// The path must be found before blockMap is dropped, because findPath
							// reads it; walkPath then uses the kept map offsets.
							currentPath = findPath(cursorX - mapOffsetX,
									cursorY - mapOffsetY);
							blockMap = null;
							System.gc();
							state = GAME_STATE_WALK;
							stepCount = 0;
						}
					} else if (keyCode == -21 || keyCode == 21) {
						menuIndex = 0;
						selectActor();
						state = 4;
						blockMap = null;
						System.gc();
					}
					break;
				case GAME_STATE_ATTACK:
					mapKeyToMove(keyCode, gameAction);
					if (gameAction == Canvas.FIRE) {
						// Codes 5 and up are enemies, so an empty or hero cell ends the key
						// handling here.
						if (cellGrid[cursorY][cursorX] <= 4)
							break;
						for (int k = 0; k < attackRange.length; k++) {
							if (cursorX != attackRange[k][0]
									|| cursorY != attackRange[k][1]
									|| attackRange[k][2] != 0)
								continue;
							if (actorCode == 1) {
								warlock.beginAttack();
							} else if (actorCode == 2) {
								archer.beginAttack();
							} else if (actorCode == 3) {
								mage.beginAttack();
							} else if (actorCode == 4) {
								healer.beginAttack();
							}
							dialogImages = new Image[2];
							dialogImages[0] = game.loadImage("special/attack_fail.png");
							dialogImages[1] = game.loadImage("special/attack_d.png");
							actionQueue = new Vector();
							addEnemy(actionQueue, cellGrid[cursorY][cursorX]);
							actionReady = false;
							attackRange = null;
							Runtime.getRuntime().gc();
							state = 8;
							break;
						}
					} else if (keyCode == -21 || keyCode == 21) {
						if (moved)
							menuIndex = 1;
						else
							menuIndex = 0;
						selectActor();
						attackRange = null;
						Runtime.getRuntime().gc();
						state = 4;
					}
					break;
				case 18:
					if (gameAction == Canvas.FIRE) {
						// tryLevelUp decides whether the level-up messages of state 19 follow;
						// otherwise the state goes back to loadedScreen.
						if (tryLevelUp(actorCode)) {
							state = 19;
							textIndex = 0;
						} else {
							state = loadedScreen;
						}
						expGained = 0;
						soulsGained = 0;
					}
					break;
				case 19:
					// Only key events advance this count, so the fourth key after entering returns
					// to loadedScreen.
					if (textIndex >= 3) {
						textIndex = 0;
						state = loadedScreen;
					} else {
						textIndex++;
					}
					break;
				case 21:
					if (gameAction == Canvas.UP) {
						if (menuIndex > 0) {
							menuIndex--;
						}
					} else if (gameAction == Canvas.DOWN) {
						if (menuIndex < 4) {
							menuIndex++;
						}
					} else if (gameAction == Canvas.FIRE || keyCode == -22
							|| keyCode == 22) {
						// System menu entries: 0 objective, 1 back to the map, 2 sound, 3 help, 4
						// return to the title.
						switch (menuIndex) {
						case 0:
							state = 22;
							break;
						case 1:
							menuIndex = 0;
							state = 3;
							dialogImages[0] = null;
							dialogImages = null;
							System.gc();
							break;
						case 2:
							animFrames = new Image[2];
							animFrames[0] = game.loadImage("title/sound0.png");
							animFrames[1] = game.loadImage("title/sound1.png");
							state = 23;
							if (game.soundEnabled)
								menuIndex = 0;
							else
								menuIndex = 1;
							break;
						case 3:
							releaseTiles();
							dialogImages[0] = null;
							dialogImages = null;
							System.gc();
							// Help keeps the battle screen in pendingCode so that its back key can
							// restore it.
							pendingCode = screenState;
							screenState = 1280;
							fadeOut = false;
							break;
						case 4:
							releaseImages();
							game.stopMusic();
							if (game.soundEnabled)
								game.playMusic("title", -1);
							screenState = 256;
							fadeOut = false;
							break;
						}
					} else if (keyCode == -21 || keyCode == 21) {
						menuIndex = 0;
						dialogImages[0] = null;
						dialogImages = null;
						System.gc();
						state = 3;
					}
					break;
				case 22:
					// Any confirm or back key closes the objective and reopens the system menu.
					if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22
							|| keyCode == 21 || keyCode == -21) {
						state = 21;
					}
					break;
				case 23:
					// In-battle sound menu, like the title's sound screen but restarting the
					// battle music and returning to the system menu.
					if (gameAction == Canvas.LEFT) {
						menuIndex = 0;
					} else if (gameAction == Canvas.RIGHT) {
						menuIndex = 1;
					} else if (gameAction == Canvas.FIRE || keyCode == -22
							|| keyCode == 22) {
						if (menuIndex == 0) {
							if (!game.soundEnabled) {
								game.soundEnabled = true;
								game.playMusic("battle", -1);
							}
						} else {
							game.soundEnabled = false;
							game.stopMusic();
						}
						game.saveGame(0);
						if (animFrames != null) {
							for (int k = 0; k < animFrames.length; k++) {
								animFrames[k] = null;
							}
							animFrames = null;
							System.gc();
						}
						state = 21;
						menuIndex = 0;
					} else if (keyCode == -21 || keyCode == 21) {
						if (animFrames != null) {
							for (int k = 0; k < animFrames.length; k++) {
								animFrames[k] = null;
							}
							animFrames = null;
							System.gc();
						}
						state = 21;
						menuIndex = 0;
					}
					break;
				}
				break;
			}
		}
	}

    /**
     * Handles keys while the script runs: dialogue paging for opcode 13, save or skip for opcode
     * 38, and closing the drop message when eventKind is nonzero.
     */
    private void handleScriptKey(int keyCode, int gameAction) {
        // map the soft keys onto the game's own codes
        if (keyCode == -6) {
            keyCode = -22;
        } else if (keyCode == -7) {
            keyCode = -21;
        }
        if (eventKind == 0) {
            if (opcode == 13) {
                if (gameAction == Canvas.FIRE) {
                    if (dialogText == null) {
                        return;
                    }
                    // A confirm at the end of the last line closes the dialogue. dialogLine indexes
                    // the line and textIndex the character within it.
                    if (dialogLine >= lastDialogLine && textIndex == dialogText.length() - 1) {
                        opcodeDone = true;
                    } else {
                        // At the end of a line's text, this moves on to the next dialogue line,
                        // capped at lastDialogLine.
                        if (textIndex >= dialogText.length() - 1) {
                            textIndex = 0;
                            dialogLine++;
                            if (dialogLine >= lastDialogLine) {
                                dialogLine = lastDialogLine;
                            }
                            return;
                        }
                        if (textIndex % charsPerLine == charsPerLine - 1) {
                            textIndex++;
                            if (textIndex >= dialogText.length() - 1) {
                                textIndex = dialogText.length() - 1;
                            }
                            return;
                        }
                        // A confirm in the middle of a page jumps to its end: with charsPerLine 12
                        // and textIndex 5 in a 30-character text, textIndex becomes 11, and the
                        // next confirm moves to 12, the first character of page two.
                        if (textIndex / charsPerLine * charsPerLine + charsPerLine - 1 < dialogText.length() - 1) {
                            textIndex = textIndex / charsPerLine * charsPerLine + charsPerLine - 1;
                        } else {
                            textIndex = dialogText.length() - 1;
                        }
                    }
                }
            } else if (opcode == 38) {
                if (keyCode == -22 || keyCode == 22) {
                    stateTimer = 0;
                    game.saveGame(1);
                    opcodeDone = true;
                } else if (keyCode == -21 || keyCode == 21) {
                    stateTimer = 0;
                    opcodeDone = true;
                }
            }
        } else if (gameAction == Canvas.FIRE) {
            // Closing the drop message ends script mode; checkTriggers has already added the
            // reward.
            dropType = 0;
            scriptMode = 3;
        }
    }

    /**
     * Units in state 5 go back to state 0 and wake up. A group is only scanned when its
     * kindCounts entry is nonzero. Indices 0 to 3 are the arrays, and 4 and 5 are the two single
     * units.
     */
    private void clearMarks() {
        // Called when a round ends, so every enemy that acted this round can act in the next one.
        if (kindCounts[0] > 0) {
            for (int i = 0; i < zombies.length; i++) {
                if (zombies[i].state == 5) {
                    zombies[i].state = 0;
                    zombies[i].asleep = false;
                }
            }
        }
        if (kindCounts[1] > 0) {
            for (int j = 0; j < wizards.length; j++) {
                if (wizards[j].state == 5) {
                    wizards[j].state = 0;
                    wizards[j].asleep = false;
                }

            }
        }
        if (kindCounts[2] > 0) {
            for (int i1 = 0; i1 < thunderGods.length; i1++) {
                if (thunderGods[i1].state == 5) {
                    thunderGods[i1].state = 0;
                    thunderGods[i1].asleep = false;
                }

            }
        }
        if (kindCounts[3] > 0) {
            for (int j1 = 0; j1 < kappas.length; j1++) {
                if (kappas[j1].state == 5) {
                    kappas[j1].state = 0;
                    kappas[j1].asleep = false;
                }

            }
        }
        if (kindCounts[4] > 0 && jiaKun.state == 5) {
            jiaKun.state = 0;
            jiaKun.asleep = false;
        }
        if (kindCounts[5] > 0 && demonKing.state == 5) {
            demonKing.state = 0;
            demonKing.asleep = false;
        }
    }

    /**
     * Only fields 0 to 2 of each trigger are cleared. Fields 3 and 4 keep their values.
     */
    public void clearTriggers() {
        for (int i = 0; i < 5; i++) {
            triggers[i][0] = 0;
            triggers[i][1] = 0;
            triggers[i][2] = 0;
        }

    }

    /**
     * kindCounts is indexed by kind - 5, so kind 5 maps to group 0. kind must be at least 5.
     */
    private void removeEnemy(Monster enemy) {
        kindCounts[enemy.kind - 5]--;
        unloadImages(enemy.kind);
        clearCell(enemy.gridX, enemy.gridY);
        enemy.state = 7;
    }

    private void clearCell(int column, int row) {
        cellGrid[row][column] = 0;
    }

    /**
     * Clears the hero's cell and sets state 0, whose high byte 0 is what the game-over checks
     * count as fallen.
     */
    private void removeHero(Hero hero) {
        clearCell(hero.column, hero.row);
        hero.state = 0;
    }

    /**
     * Removes trigger index by moving the triggers after it up one place. An index outside 0 to 4
     * changes nothing.
     */
    private void removeTrigger(int index) {
        for (int j = 0; j < 5; j++) {
            if (j != index) {
                continue;
            }
            if (j == 4) {
                triggers[j][0] = 0;
                triggers[j][1] = 0;
                triggers[j][2] = 0;
            } else {
                // shift the following triggers up by one
                for (int k = j; k < 4; k++) {
                    triggers[k][0] = triggers[k + 1][0];
                    triggers[k][1] = triggers[k + 1][1];
                    triggers[k][2] = triggers[k + 1][2];
                    triggers[k][3] = triggers[k + 1][3];
                    triggers[k][4] = triggers[k + 1][4];
                    // Only fields 0 to 2 of the vacated slot are zeroed; field 1 being 0 is enough
                    // for addTrigger and checkTriggers to treat it as free.
                    triggers[k + 1][0] = 0;
                    triggers[k + 1][1] = 0;
                    triggers[k + 1][2] = 0;
                }

            }
            break;
        }

    }

    /**
     * Moves the unit one sub-step toward column j, row k, trying columns before rows. Forward
     * moves mark the cell being entered right away. Backward moves mark it only on arrival. When
     * the unit is already on the target, it sets arrived and state 256.
     */
    private void moveUnit(Hero hero, int code, int column, int row) {
        if (column > hero.column) {
            stepX++;
            hero.posX += 4;
            hero.posY += 2;
            hero.facing = 3;
            setCellType(hero.column + 1, hero.row, code);
        } else if (column < hero.column) {
            stepX--;
            hero.posX -= 4;
            hero.posY -= 2;
            hero.facing = 2;
        } else if (row > hero.row) {
            stepY++;
            hero.posY += 2;
            hero.posX -= 4;
            hero.facing = 1;
            setCellType(hero.column, hero.row + 1, code);
        } else if (row < hero.row) {
            stepY--;
            hero.posY -= 2;
            hero.posX += 4;
            hero.facing = 0;
        } else {
            arrived = true;
            hero.state = 256;
        }
        // after four steps the unit has reached the next cell
        if (Math.abs(stepX) >= 4 || Math.abs(stepY) >= 4) {
            clearCell(hero.column, hero.row);
            if (stepX >= 4) {
                hero.column++;
            } else if (stepX <= -4) {
                hero.column--;
            } else if (stepY >= 4) {
                hero.row++;
            } else if (stepY <= -4) {
                hero.row--;
            }
            setCellType(hero.column, hero.row, code);
            int pos[] = toScreenPosition(hero.column, hero.row);
            hero.posX = pos[0] + (screenWidth - mapPixelWidth);
            hero.posY = (pos[1] + (screenHeight - mapPixelHeight)) - ((mapData[hero.row][hero.column] & 0xf000) >>> 12) * ELEVATION_STEP;
            stepY = 0;
            stepX = 0;
        }
    }

    /**
     * Walks a hero along currentPath. Node 0 is the hero's own cell, so the first call arrives and
     * moves on, and unlike advancePath the last node is walked too, since it is the chosen free
     * cell.
     */
    private void walkPath(Hero hero, int code) {
        PathNode node = (PathNode) currentPath.elementAt(stepCount);
        int column = mapOffsetX + node.position[0];
        int row = mapOffsetY + node.position[1];
        moveUnit(hero, code, column, row);
        // This overrides the 256 that moveUnit sets on arrival. The path only counts as
        // finished when the last node is passed below.
        hero.state = 257;
        // arrived means the unit stands on the current node. After the last node it is left true.
        if (arrived) {
            node = null;
            System.gc();
            stepCount++;
            if (stepCount >= currentPath.size()) {
                hero.state = 256;
                if (currentPath != null) {
                    currentPath.removeAllElements();
                    currentPath = null;
                }
                System.gc();
                // Back to the action menu, with the cursor on end turn if the hero already acted
                // and on attack otherwise.
                state = 4;
                if (acted) {
                    menuIndex = 4;
                } else {
                    menuIndex = 1;
                }
            } else {
                arrived = false;
            }
        }
    }

    private void selectActor() {
        // actorCode 1 to 4 picks which unit's cell gets the cursor. Any other value leaves the
        // cursor unchanged.
        if (actorCode == 1) {
            selectCell(warlock.column, warlock.row);
        }
        if (actorCode == 2) {
            selectCell(archer.column, archer.row);
        }
        if (actorCode == 3) {
            selectCell(mage.column, mage.row);
        }
        if (actorCode == 4) {
            selectCell(healer.column, healer.row);
        }
    }

    public void run() {
        while (!exiting) {
            // serviceRepaints first lets paint show the loading text, since fadeOut is false,
            // before initScreen loads.
            if (!fadeOut) {
                serviceRepaints();
                initScreen();
            } else {
                if ((screenState & 0xff00) == 512) {
                    update();
                } else if (screenState == 1792) {
                    // & and not &&: both stores must exist before the download, even when this
                    // thread gets here before initScreen's case 1792 has created them.
                    if (game.ensureRecordStore("data0") & game.ensureRecordStore("data1")) {
                        screenState = loadedScreen;
                        fadeOut = false;
                    } else {
                        setMessage("\u4e0b\u8f7d\u8d44\u6e90\u4e2d..");
                        try {
                            // Four blocks are fetched, two into each record store, with a progress
                            // notice after each. Any exception leads to the failure screen.
                            game.writeRecord(game.fetchBytes("bg", 7801), "data0");
                            setMessage("\u5df2\u4e0b\u8f7d" + (30 + game.randomUpTo(5)) + "%");
                            game.writeRecord(game.fetchBytes("map", 7224), "data0");
                            setMessage("\u5df2\u4e0b\u8f7d" + (60 + game.randomUpTo(5)) + "%");
                            game.writeRecord(game.fetchBytes("effect", 9235), "data1");
                            setMessage("\u5df2\u4e0b\u8f7d" + (90 + game.randomUpTo(5)) + "%");
                            game.writeRecord(game.fetchBytes("boss", 5071), "data1");
                            setMessage("\u5df2\u4e0b\u8f7d99%");
                            screenState = loadedScreen;
                            fadeOut = false;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            game.ensureRecordStore("data0");
                            game.ensureRecordStore("data1");
                            screenState = 0x800;
                        }
                    }
                }
                repaint();
                serviceRepaints();
            }
            // The 50 ms sleep caps the loop, and so the logic tick, at about 20 per second.
            game.sleep(50);
        }
    }

    /**
     * The write order is the save format, and loading must read it back in exactly this order. A
     * full record is 294 bytes: 11 of header, 40 of weapons, 7 of item counts, 100 of triggers, then
     * 34 for each of the four units. An exception is only printed, so the stream may hold part of
     * a record.
     */
    public void saveGame(DataOutputStream dataoutputstream) {
        try {
            dataoutputstream.writeByte(chapter);
            dataoutputstream.writeShort(souls);
            dataoutputstream.writeInt(triggerIndex);
            dataoutputstream.writeInt(scriptPos);
            for (int i = 0; i < 8; i++) {
                for (int k = 0; k < 5; k++) {
                    dataoutputstream.writeByte(weapons[i][k]);
                }

            }

            // Exactly seven item counts are written, so itemCounts needs at least seven entries.
            dataoutputstream.write(itemCounts, 0, 7);
            for (int j = 0; j < 5; j++) {
                for (int l = 0; l < 5; l++) {
                    dataoutputstream.writeInt(triggers[j][l]);
                }

            }

            dataoutputstream.writeShort(warlock.level);
            dataoutputstream.writeShort(warlock.exp);
            dataoutputstream.writeShort(warlock.weapon);
            dataoutputstream.writeShort(warlock.baseMaxHealth);
            dataoutputstream.writeShort(warlock.baseMaxMp);
            for (int i1 = 0; i1 < 4; i1++) {
                for (int l1 = 0; l1 < 6; l1++) {
                    dataoutputstream.writeByte(warlock.skills[i1][l1]);
                }

            }

            dataoutputstream.writeShort(archer.level);
            dataoutputstream.writeShort(archer.exp);
            dataoutputstream.writeShort(archer.weapon);
            dataoutputstream.writeShort(archer.baseMaxHealth);
            dataoutputstream.writeShort(archer.baseMaxMp);
            for (int j1 = 0; j1 < 4; j1++) {
                for (int i2 = 0; i2 < 6; i2++) {
                    dataoutputstream.writeByte(archer.skills[j1][i2]);
                }

            }

            dataoutputstream.writeShort(mage.level);
            dataoutputstream.writeShort(mage.exp);
            dataoutputstream.writeShort(mage.weapon);
            dataoutputstream.writeShort(mage.baseMaxHealth);
            dataoutputstream.writeShort(mage.baseMaxMp);
            for (int k1 = 0; k1 < 4; k1++) {
                for (int j2 = 0; j2 < 6; j2++) {
                    dataoutputstream.writeByte(mage.skills[k1][j2]);
                }

            }

            dataoutputstream.writeShort(healer.level);
            dataoutputstream.writeShort(healer.exp);
            dataoutputstream.writeShort(healer.weapon);
            dataoutputstream.writeShort(healer.baseMaxHealth);
            dataoutputstream.writeShort(healer.baseMaxMp);
            for (int l2 = 0; l2 < 4; l2++) {
                for (int k2 = 0; k2 < 6; k2++) {
                    dataoutputstream.writeByte(healer.skills[l2][k2]);
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the script's overlay for the opcode in progress: 21 the objective banner, 20 the
     * chapter title card, 13 the dialogue box, 38 the save prompt, and 17 and 19 the fade. With
     * eventKind nonzero it shows the reward named by dropType instead.
     */
    private void paintScreen(Graphics g) {
        String s;
        if (eventKind == 0) {
            switch (opcode) {
                case 21:
                    switch (chapter) {
                        case 0:
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                            s = game.objectiveNames[0];
                            break;

                        case 2:
                            s = game.objectiveNames[1];
                            break;

                        case 4:
                            s = game.objectiveNames[2];
                            break;

                        case 6:
                            s = game.objectiveNames[3];
                            break;

                        case 8:
                            s = game.objectiveNames[4];
                            break;

                        case 9:
                        default:
                            s = "";
                            break;
                    }
                    g.setColor(14329093);
                    // The banner slides 13 pixels a frame: stateTimer 9 puts it at x 53, 10 to 14
                    // hold it at the centre, and then it slides off to the right. runScript's
                    // opcode 21 ends it at 25.
                    if (stateTimer < 10) {
                        g.drawImage(banner, stateTimer * 13 - screenWidth / 2, screenHeight / 2 - 24, 0x10 | 1);
                        g.drawString("\u80dc\u5229\u6761\u4ef6", stateTimer * 13 - screenWidth / 2, screenHeight / 2 - 20, 0x10 | 1);
                        g.drawString(s, stateTimer * 13 - screenWidth / 2, screenHeight / 2 - 1, 0x10 | 1);
                    } else if (stateTimer < 15) {
                        g.drawImage(banner, screenWidth / 2, screenHeight / 2 - 24, 0x10 | 1);
                        g.drawString("\u80dc\u5229\u6761\u4ef6", screenWidth / 2, screenHeight / 2 - 20, 0x10 | 1);
                        g.drawString(s, screenWidth / 2, screenHeight / 2 - 1, 0x10 | 1);
                    } else {
                        g.drawImage(banner, screenWidth / 2 + (stateTimer - 15) * 13, screenHeight / 2 - 24, 0x10 | 1);
                        g.drawString("\u80dc\u5229\u6761\u4ef6", screenWidth / 2 + (stateTimer - 15) * 13, screenHeight / 2 - 20, 0x10 | 1);
                        g.drawString(s, screenWidth / 2 + (stateTimer - 15) * 13, screenHeight / 2 - 1, 0x10 | 1);
                    }
                    break;
                case 20:
                    s = (new StringBuffer()).append("\u7b2c").append(chapter + 1).append("\u8bdd").toString();
                    String chapterName = "";
                    if (chapter == 0) {
                        chapterName = "\u4fdd\u536b\u6751\u5e84";
                    } else if (chapter == 1) {
                        chapterName = "\u72ed\u8def\u76f8\u9022";
                    } else if (chapter == 2) {
                        chapterName = "\u6731\u96c0\u9635";
                    } else if (chapter == 3) {
                        chapterName = "\u8def\u89c1\u4e0d\u5e73";
                    } else if (chapter == 4) {
                        chapterName = "\u9752\u9f99\u9635";
                    } else if (chapter == 5) {
                        chapterName = "\u7384\u6b66\u9635";
                    } else if (chapter == 6) {
                        chapterName = "\u767d\u864e\u9635";
                    } else if (chapter == 7) {
                        chapterName = "\u6012\u6c14\u51b2\u5929";
                    } else if (chapter == 8) {
                        chapterName = "\u60c5\u7cfb\u9b54\u754c";
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // Title and chapter name slide in from opposite sides 10 pixels a frame, hold
                    // for stateTimer 5 to 14, then part again. runScript's opcode 20 ends it at
                    // 20.
                    if (stateTimer < 5) {
                        g.drawString(s, stateTimer * 10, screenHeight / 2 - 25, 0x10 | 1);
                        g.drawString(chapterName, screenWidth - stateTimer * 10, screenHeight / 2, 0x10 | 1);
                    } else if (stateTimer < 15) {
                        g.drawString(s, screenWidth / 2, screenHeight / 2 - 25, 0x10 | 1);
                        g.drawString(chapterName, screenWidth / 2, screenHeight / 2, 0x10 | 1);
                    } else if (stateTimer < 20) {
                        g.drawString(s, screenWidth / 2 - (stateTimer - 15) * 10, screenHeight / 2 - 25, 0x10 | 1);
                        g.drawString(chapterName, screenWidth / 2 + (stateTimer - 15) * 10, screenHeight / 2, 0x10 | 1);
                    }
                    break;

                case 13:
                    // Each dialogue row is a speaker number stored as text plus the line; the
                    // speaker picks the portrait in drawDialog.
                    dialogText = game.dialogue[dialogLine][1];
                    drawDialog(g, Integer.parseInt(game.dialogue[dialogLine][0]));
                    break;

                case 38:
                    stateTimer += 20;
                    if (stateTimer > 32700) {
                        stateTimer = 0;
                    }
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    // The bottom-right label pairs with -21 and the bottom-left with -22 in
                    // handleScriptKey.
                    g.drawString("\u53d6\u6d88", screenWidth, screenHeight - 4, 0x20 | 8);
                    g.drawString("\u4fdd\u5b58", 0, screenHeight - 4, 0x20 | 4);
                    // pulse the prompt's gray level
                    if (stateTimer % 255 < 127) {
                        g.setGrayScale((stateTimer % 255) * 2);
                    } else {
                        g.setGrayScale(Math.abs(255 - (stateTimer % 255 - 127) * 2));
                    }
                    g.drawString("\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff1f", screenWidth / 2, screenHeight / 2, 0x20 | 1);
                    break;

                case 17:
                case 19:
                    drawFade(g);
                    break;

                default:
                    break;
            }
        } else {
            g.setColor(14329093);
            g.drawImage(banner, 0, screenHeight / 2 - 24, 4 | 0x10);
            // dropType 1 to 7 names item dropType-1, and 8 and 9 name the two unlocked weapons.
            if (dropType <= 7) {
                g.drawString("\u5f97\u5230" + game.itemNames[dropType - 1], screenWidth / 2, screenHeight / 2 - 12, 0x10 | 1);
            } else if (dropType == 8) {
                g.drawString("\u5f97\u5230\u98de\u5929\u5f13", screenWidth / 2, screenHeight / 2 - 12, 0x10 | 1);
            } else if (dropType == 9) {
                g.drawString("\u5f97\u5230\u65a9\u9b54\u5251", screenWidth / 2, screenHeight / 2 - 12, 0x10 | 1);
            }
        }
    }

    /**
     * Runs the event script, one opcode at a time, from script[scriptPos]. Opcodes that set more
     * run in the same call and flow into the next one. Waiting opcodes leave more false and
     * opcodeDone false. The same opcode then runs again on the next call until its condition is
     * met.
     */
    private void runScript() {
        // Nothing runs while eventKind is nonzero.
        if (this.eventKind == 0) {
            boolean more = true;
            while (more) {
                more = false;
                // opcodeDone means the previous opcode has finished, so the next opcode byte is
                // fetched.
                if (this.opcodeDone) {
                    this.opcodeDone = false;
                    this.opcode = this.script[this.scriptPos++];
                }
                // Opcodes with no case here, 13 and 38, do nothing in this loop; paintScreen draws
                // them, and only handleScriptKey sets opcodeDone to end them.
                switch (this.opcode) {
                    // Removes the slot that started this script, so it cannot fire again after the
                    // script hands back.
                    case 9:
                        /* delete a trigger */
                        this.removeTrigger(this.triggerIndex);
                        this.opcodeDone = true;
                        more = true;
                        break;
                    // Operand bytes: hero code, column, row, facing. A code outside 1 to 4
                    // consumes the bytes and places nothing.
                    case 10:
                        /* show a character */
                        byte heroCode = this.script[this.scriptPos++];
                        byte x = this.script[this.scriptPos++];
                        byte y = this.script[this.scriptPos++];
                        byte facing = this.script[this.scriptPos++];
                        if (heroCode == 1) {
                            this.placeUnit(this.warlock, heroCode, x, y, facing);
                        } else if (heroCode == 2) {
                            this.placeUnit(this.archer, heroCode, x, y, facing);
                        } else if (heroCode == 3) {
                            this.placeUnit(this.mage, heroCode, x, y, facing);
                        } else if (heroCode == 4) {
                            this.placeUnit(this.healer, heroCode, x, y, facing);
                        }
                        this.opcodeDone = true;
                        more = true;
                        break;
                    case 11:
                        /* move a character */
                        if (this.arrived) {
                            this.arrived = false;
                            this.argType = this.script[this.scriptPos++];
                            this.argX = this.script[this.scriptPos++];
                            this.argY = this.script[this.scriptPos++];
                        }
                        if (this.argType == 1) {
                            this.warlock.state = 257;
                            this.moveUnit(this.warlock, this.argType, this.argX, this.argY);
                        } else if (this.argType == 2) {
                            this.archer.state = 257;
                            this.moveUnit(this.archer, this.argType, this.argX, this.argY);
                        } else if (this.argType == 3) {
                            this.mage.state = 257;
                            this.moveUnit(this.mage, this.argType, this.argX, this.argY);
                        } else if (this.argType == 4) {
                            this.healer.state = 257;
                            this.moveUnit(this.healer, this.argType, this.argX, this.argY);
                        }
                        // The script advances only if arrived is true again after moveUnit.
                        // Otherwise opcodeDone stays false and the same move opcode runs again next
                        // call with the stored arguments.
                        if (this.arrived) {
                            this.opcodeDone = true;
                        }
                        break;
                    case 12:
                        /* timing loop */
                        this.textIndex = 0;
                        // <<24>>>24 reads the byte as 0 to 255, so dialogue lines past 127 can be
                        // named; a byte of -1 gives 255.
                        this.dialogLine = this.script[this.scriptPos++] << 24 >>> 24;
                        this.lastDialogLine = this.script[this.scriptPos++] << 24 >>> 24;
                        this.opcodeDone = true;
                        more = true;
                        break;
                    case 14:
                        /* select a map cell */
                        byte cellX = this.script[this.scriptPos++];
                        byte cellY = this.script[this.scriptPos++];
                        // With fadeOut false, selectCell snaps the cursor and view at once instead
                        // of starting a glide.
                        this.fadeOut = false;
                        this.selectCell(cellX, cellY);
                        this.fadeOut = true;
                        this.opcodeDone = true;
                        more = true;
                        break;
                    // Empties cellGrid, so units shown afterwards must be placed again by opcodes
                    // 10, 22 or 28.
                    case 15:
                        /* cancel blocking */
                        this.clearCellGrid();
                        this.opcodeDone = true;
                        more = true;
                        break;
                    // After clearFade, opcode 17's stepFadeIn raises the overlay alpha from 0 to
                    // 15, thickening the dots over six calls. After resetFade, opcode 19's
                    // stepFadeOut thins them from 15 to 0 over five calls.
                    case 16:
                        /* turn off screen brightening */
                        this.clearFade();
                        more = true;
                        this.opcodeDone = true;
                        break;
                    case 17:
                        /* wait for screen to brighten */
                        if (this.stepFadeIn()) {
                            this.opcodeDone = true;
                        }
                        break;
                    case 18:
                        /* turn on screen brightening */
                        this.resetFade();
                        more = true;
                        this.opcodeDone = true;
                        break;
                    case 19:
                        /* wait for screen darkening */
                        if (this.stepFadeOut()) {
                            this.opcodeDone = true;
                        }
                        break;
                    case 20:
                        /* wait a while */
                        this.stateTimer++;
                        if (this.stateTimer >= 20) {
                            this.stateTimer = 0;
                            this.opcodeDone = true;
                        }
                        break;
                    case 21:
                        /* wait a while */
                        this.stateTimer++;
                        if (this.stateTimer >= 25) {
                            this.stateTimer = 0;
                            this.opcodeDone = true;
                        }
                        break;
                    // Operand bytes: kind 5 to 10, column, row, direction. The counters reset so
                    // timed opcodes that follow start from 0.
                    case 22:
                        /* show a character */
                        byte kind = this.script[this.scriptPos++];
                        byte x2 = this.script[this.scriptPos++];
                        byte y2 = this.script[this.scriptPos++];
                        byte direction = this.script[this.scriptPos++];
                        if (kind == 5) {
                            // kindCounts[0] to [3] pick which element of zombies, wizards, thunderGods
                            // and kappas is placed.
                            this.placeActor(this.zombies[this.kindCounts[0]], x2, y2, direction);
                        } else if (kind == 6) {
                            this.placeActor(this.wizards[this.kindCounts[1]], x2, y2, direction);
                        } else if (kind == 7) {
                            this.placeActor(this.thunderGods[this.kindCounts[2]], x2, y2, direction);
                        } else if (kind == 8) {
                            this.placeActor(this.kappas[this.kindCounts[3]], x2, y2, direction);
                        } else if (kind == 9) {
                            this.placeActor(this.jiaKun, x2, y2, direction);
                        } else if (kind == 10) {
                            this.placeActor(this.demonKing, x2, y2, direction);
                        }
                        more = true;
                        this.opcodeDone = true;
                        this.stateTimer = 0;
                        this.mapTick = 0;
                        break;
                    // Operands are the counts of zombies, wizards, thunderGods and kappas, then
                    // flags for jiaKun and demonKing. A zero count or flag leaves the old field as
                    // it is; opcode 25 sets them to null.
                    case 23:
                        /* load the monster pic */
                        byte monsterCount = this.script[this.scriptPos++];
                        if (monsterCount > 0) {
                            this.zombies = new ArrowSkill[monsterCount];
                            for (int i = 0; i < monsterCount; i++) {
                                this.zombies[i] = new ArrowSkill(this.game);
                            }
                        }
                        byte npcCount = this.script[this.scriptPos++];
                        if (npcCount > 0) {
                            this.wizards = new PoisonSkill[npcCount];
                            for (int i = 0; i < npcCount; i++) {
                                this.wizards[i] = new PoisonSkill(this.game);
                            }
                        }
                        byte itemCount = this.script[this.scriptPos++];
                        if (itemCount > 0) {
                            this.thunderGods = new Minion[itemCount];
                            for (int i = 0; i < itemCount; i++) {
                                this.thunderGods[i] = new Minion(this.game);
                            }
                        }
                        byte trapCount = this.script[this.scriptPos++];
                        if (trapCount > 0) {
                            this.kappas = new Monster2[trapCount];
                            for (int i = 0; i < trapCount; i++) {
                                this.kappas[i] = new Monster2(this.game);
                            }
                        }
                        if (this.script[this.scriptPos++] > 0) {
                            this.jiaKun = new BurnSkill(this.game);
                        }
                        if (this.script[this.scriptPos++] > 0) {
                            this.demonKing = new ThunderSkill(this.game);
                        }
                        more = true;
                        this.opcodeDone = true;
                        break;
                    case 24:
                        // Java evaluates the arguments left to right, so the five operand bytes go
                        // to kind, condition, chapter and the two saved values in order.
                        this.addTrigger(this.script[this.scriptPos++], this.script[this.scriptPos++],
                                this.script[this.scriptPos++], this.script[this.scriptPos++],
                                this.script[this.scriptPos++]);
                        more = true;
                        this.opcodeDone = true;
                        break;
                    // Drops all enemy objects and resets kindCounts, so the next opcode 22
                    // placements start at index 0.
                    case 25:
                        /* clear objects from memory */
                        this.releaseEnemies();
                        more = true;
                        this.opcodeDone = true;
                        break;
                    // Each new chapter may unlock a weapon row (values with high nibble 1, such as
                    // 16 to 19, make drawWeaponList list it) or a fourth skill (byte 0 set to 1).
                    case 26:
                        /* increase level by 1 */
                        this.chapter = (byte) (this.chapter + 1);
                        this.round = 0;
                        this.stateTimer = 0;
                        this.mapTick = 0;
                        if (this.chapter == 2) {
                            this.weapons[4][0] = 18;
                        } else if (this.chapter == 3) {
                            this.mage.skills[3][0] = 1;
                        } else if (this.chapter == 5) {
                            this.weapons[6][0] = 19;
                            this.archer.skills[3][0] = 1;
                        } else if (this.chapter == 6) {
                            this.weapons[5][0] = 18;
                            this.healer.skills[3][0] = 1;
                        } else if (this.chapter == 7) {
                            this.weapons[1][0] = 16;
                            // Chapter 7 adds two to item slots 5 and 6, which applyItem spends in
                            // its cases 5 and 6.
                            this.itemCounts[5] += 2;
                            this.itemCounts[6] += 2;
                            this.warlock.skills[3][0] = 1;
                        }
                        more = true;
                        this.opcodeDone = true;
                        break;
                    case 27:
                        /* load a level */
                        this.game.loadMap(this.chapter);
                        more = true;
                        this.opcodeDone = true;
                        break;
                    // Writes the hero's cell code and pixel position again from its stored column,
                    // row and facing, for example after opcode 15 emptied the grid.
                    case 28:
                        /* place a character again at its own position */
                        byte tempType3 = this.script[this.scriptPos++];
                        if (tempType3 == 1) {
                            this.placeUnit(this.warlock, 1, this.warlock.column, this.warlock.row, this.warlock.facing);
                        } else if (tempType3 == 2) {
                            this.placeUnit(this.archer, 2, this.archer.column, this.archer.row, this.archer.facing);
                        } else if (tempType3 == 3) {
                            this.placeUnit(this.mage, 3, this.mage.column, this.mage.row,
                                    this.mage.facing);
                        } else if (tempType3 == 4) {
                            this.placeUnit(this.healer, 4, this.healer.column, this.healer.row, this.healer.facing);
                        }
                        more = true;
                        this.opcodeDone = true;
                        break;
                    case 29:
                        // Hands control to pendingCode and stops the loop. Neither more nor
                        // opcodeDone is set.
                        this.state = this.pendingCode;
                        this.scriptMode = 3;
                        break;
                    case 30:
                        /* move a monster */
                        if (this.arrived) {
                            this.arrived = false;
                            this.argType = this.script[this.scriptPos++];
                            this.argX = this.script[this.scriptPos++];
                            this.argY = this.script[this.scriptPos++];
                        }
                        if (this.argType == 5) {
                            this.zombies[0].state = 1;
                            this.actorCode = 5;
                            this.moveTowardTarget(this.zombies[0], 5, this.argX, this.argY);
                        } else if (this.argType == 10) {
                            this.demonKing.state = 1;
                            this.actorCode = 10;
                            this.moveTowardTarget(this.demonKing, 10, this.argX, this.argY);
                        }
                        // Advances only if arrived is true again after moveTowardTarget. Otherwise the
                        // move repeats next call with the stored arguments.
                        if (this.arrived) {
                            this.opcodeDone = true;
                        }
                        break;
                    // Waits for a scripted skill animation. In chapters 2 and 3 it starts the
                    // zombies' state 4 once the mage's frame reaches 5, and in chapter 8
                    // demonKing's; chapters 4 to 6 wait on a hero's frame to set actionReady.
                    case 31:
                        /* show battle effect frame */
                        if (this.chapter == 2 || this.chapter == 3) {
                            if (this.mage.frame >= 5) {
                                if (this.zombies[0].state != 4) {
                                    this.zombies[0].state = 4;
                                    this.zombies[0].frameTick = 0;
                                }
                                if (this.chapter == 3 && this.zombies[1].state != 4) {
                                    this.zombies[1].state = 4;
                                    this.zombies[1].frameTick = 0;
                                }
                            }
                        } else if (this.chapter == 4) {
                            if (this.archer.frame >= 5) {
                                this.actionReady = true;
                            }
                        } else if (this.chapter == 5) {
                            if (this.healer.frame >= 5) {
                                this.actionReady = true;
                            }
                        } else if (this.chapter == 6) {
                            if (this.warlock.frame >= 5) {
                                this.actionReady = true;
                            }
                        } else if (this.chapter == 8 && this.healer.frame >= 5 && this.demonKing.state != 4) {
                            this.demonKing.state = 4;
                            this.demonKing.frameTick = 0;
                        }
                        // Once actionReady is set, the zombies or demonKing go to state 6 and the
                        // dialog images are released, which completes the opcode.
                        if (this.actionReady) {
                            this.stateTimer = 0;
                            if (this.chapter == 2 || this.chapter == 3) {
                                this.zombies[0].state = 6;
                                this.zombies[0].frameTick = 0;
                                if (this.chapter == 3) {
                                    this.zombies[1].state = 6;
                                    this.zombies[1].frameTick = 0;
                                }
                            } else if (this.chapter == 8) {
                                this.demonKing.state = 6;
                                this.demonKing.frameTick = 0;
                                this.healer.state = 263;
                                this.healer.frame = 0;
                            }
                            if (this.dialogImages != null) {
                                this.dialogImages[0] = null;
                                this.dialogImages[1] = null;
                                this.dialogImages = null;
                            }
                            this.opcodeDone = true;
                        }
                        break;
                    // Chapters 2, 3 and 6 wait until their target has left state 6, then mark it
                    // state 7 and free the effect image; chapter 8 waits for both demonKing and
                    // the healer.
                    case 32:
                        /* wait for death */
                        if (this.chapter == 2) {
                            if (this.zombies[0].state != 6) {
                                this.zombies[0].state = 7;
                                this.dialogImages[0] = null;
                                this.dialogImages = null;
                                this.opcodeDone = true;
                            }
                        } else if (this.chapter == 3) {
                            if (this.zombies[0].state != 6 && this.zombies[1].state != 6) {
                                this.zombies[0].state = 7;
                                this.zombies[1].state = 7;
                                this.dialogImages[0] = null;
                                this.dialogImages = null;
                                this.opcodeDone = true;
                            }
                        } else if (this.chapter == 6) {
                            if (this.jiaKun.state != 6) {
                                this.jiaKun.state = 7;
                                this.dialogImages[0] = null;
                                this.dialogImages = null;
                                this.opcodeDone = true;
                            }
                        } else if (this.chapter == 8 && this.demonKing.state != 6
                                && this.healer.state != 263) {
                            this.dialogImages[0] = null;
                            this.dialogImages = null;
                            this.opcodeDone = true;
                        }
                        break;
                    case 33:
                        /* upgrade a character */
                        this.argType = this.script[this.scriptPos++];
                        // The operand is read but not used for the choice: each chapter plays a
                        // fixed hero skill.
                        if (this.chapter == 2) {
                            this.mage.castSkill(1);
                        } else if (this.chapter == 3) {
                            this.mage.castSkill(3);
                        } else if (this.chapter == 4) {
                            this.archer.castSkill(0);
                        } else if (this.chapter == 5) {
                            this.healer.castSkill(0);
                        } else if (this.chapter == 6) {
                            this.warlock.castSkill(0);
                        } else if (this.chapter == 8) {
                            this.healer.castSkill(3);
                        }
                        this.opcodeDone = true;
                        more = true;
                        break;
                    case 34:// 移动
                        this.argType = this.script[this.scriptPos++];
                        this.argX = this.script[this.scriptPos++];
                        this.argY = this.script[this.scriptPos++];
                        // An argType ending in 5 names a monster by its tens digit: 25 moves
                        // zombies[2]. setCellType stores the full argType, not 5, in the grid.
                        if (this.argType % 10 == 5) {
                            this.clearCell(this.zombies[this.argType / 10].gridX,
                                    this.zombies[this.argType / 10].gridY);
                            this.zombies[this.argType / 10].spawn(this.argX, this.argY, 0);
                            this.setCellType(this.argX, this.argY, this.argType);
                            int[] pos = this.toScreenPosition(this.argX, this.argY);
                            this.zombies[this.argType / 10].posX = pos[0] + (this.screenWidth - this.mapPixelWidth);
                            this.zombies[this.argType / 10].posY = pos[1]
                                    + (this.screenHeight - this.mapPixelHeight)
                                    - ((this.mapData[this.argY][this.argX] & 61440) >>> 12) * ELEVATION_STEP;
                            this.zombies[this.argType / 10].state = 0;
                        } else if (this.argType == 9) {
                            this.clearCell(this.jiaKun.gridX, this.jiaKun.gridY);
                            this.jiaKun.spawn(this.argX, this.argY, 0);
                            this.setCellType(this.argX, this.argY, this.argType);
                            int[] pos = this.toScreenPosition(this.argX, this.argY);
                            this.jiaKun.posX = pos[0] + (this.screenWidth - this.mapPixelWidth);
                            this.jiaKun.posY = pos[1] + (this.screenHeight - this.mapPixelHeight)
                                    - ((this.mapData[this.argY][this.argX] & 61440) >>> 12) * ELEVATION_STEP;
                            this.jiaKun.state = 0;
                        }
                        more = true;
                        this.opcodeDone = true;
                        break;
                    case 35:
                        /* character move */
                        this.argType = this.script[this.scriptPos++];
                        if (this.argType == 4) {
                            // Operand 4 takes the healer off the map; other operands are read and
                            // ignored.
                            this.removeHero(this.healer);
                        }
                        this.opcodeDone = true;
                        more = true;
                        break;
                    // Starts jiaKun's state 6 animation from frame 0 and moves on at once; opcode
                    // 32 waits for it to end.
                    case 36:
                        /* BOSS action */
                        this.jiaKun.state = 6;
                        this.jiaKun.frameTick = 0;
                        this.opcodeDone = true;
                        more = true;
                        break;
                    // beginAttack is called on each pass while dialogImages is null; the finishing
                    // step frees dialogImages, so it must be set by the time actionReady is.
                    case 37:
                        /* Wait for damage to begin */
                        if (this.dialogImages == null) {
                            this.demonKing.beginAttack();
                        }
                        // The check against 261 keeps the healer's frame from being reset to 0 on
                        // every call after demonKing's frameTick reaches 5.
                        if (this.demonKing.frameTick >= 5 && !this.actionReady && this.healer.state != 261) {
                            this.healer.state = 261;
                            this.healer.frame = 0;
                        }
                        if (this.actionReady) {
                            this.dialogImages[0] = null;
                            this.dialogImages[1] = null;
                            this.dialogImages = null;
                            System.gc();
                            this.opcodeDone = true;
                        }
                        break;
                    case 100:
                        // Keeps only bit 512 of screenState and adds the operand, so an operand of
                        // 2 gives 514 and opens the party status page with a fresh fade.
                        this.screenState = (short) ((this.screenState & 512) + this.script[this.scriptPos++]);
                        if (this.screenState == 514) {
                            this.partyPage = 1;
                            this.menuIndex = 0;
                            this.fadeDone = false;
                            this.resetFade();
                            this.busy = false;
                        } else if (this.screenState == 516) {
                            this.stateTimer = 0;
                            this.mapTick = 0;
                            this.introPage = 0;
                        }
                        // Moving scriptMode off 1 lets checkTriggers fire again. This opcode does not
                        // set more, so the loop stops here.
                        this.scriptMode = 3;
                        break;
                }
            }
        }
    }

    /**
     * Selects the first actor not in state 5 or 7, searching zombies, wizards, thunderGods, kappas, jiaKun,
     * then demonKing. It returns the cellGrid code under that actor and leaves the cursor on its
     * cell. It returns 0 when none qualifies.
     */
    private int selectNextEnemy() {
        this.actorCode = 0;
        if (this.kindCounts[0] > 0) {
            for (int i = 0; i < this.zombies.length; i++) {
                if (this.zombies[i].state != 7 && this.zombies[i].state != 5) {
                    this.selectCell(this.zombies[i].gridX, this.zombies[i].gridY);
                    // actorCode is read back from the grid, so the unit's cell must hold its code.
                    this.actorCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actorCode;
                }
            }
        }
        if (this.kindCounts[1] > 0) {
            for (int i = 0; i < this.wizards.length; i++) {
                if (this.wizards[i].state != 7 && this.wizards[i].state != 5) {
                    this.selectCell(this.wizards[i].gridX, this.wizards[i].gridY);
                    this.actorCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actorCode;
                }
            }
        }
        if (this.kindCounts[2] > 0) {
            for (int i = 0; i < this.thunderGods.length; i++) {
                if (this.thunderGods[i].state != 7 && this.thunderGods[i].state != 5) {
                    this.selectCell(this.thunderGods[i].gridX, this.thunderGods[i].gridY);
                    this.actorCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actorCode;
                }
            }
        }
        if (this.kindCounts[3] > 0) {
            for (int i = 0; i < this.kappas.length; i++) {
                if (this.kappas[i].state != 7 && this.kappas[i].state != 5) {
                    this.selectCell(this.kappas[i].gridX, this.kappas[i].gridY);
                    this.actorCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actorCode;
                }
            }
        }
        if (this.kindCounts[4] > 0) {
            if (this.jiaKun.state != 7 && this.jiaKun.state != 5) {
                this.selectCell(this.jiaKun.gridX, this.jiaKun.gridY);
                this.actorCode = this.cellGrid[this.cursorY][this.cursorX];
                return this.actorCode;
            }
        }
        if (this.kindCounts[5] > 0) {
            if (this.demonKing.state != 7 && this.demonKing.state != 5) {
                this.selectCell(this.demonKing.gridX, this.demonKing.gridY);
                this.actorCode = this.cellGrid[this.cursorY][this.cursorX];
                return this.actorCode;
            }
        }
        return this.actorCode;
    }

    /**
     * Moves the cursor to a cell. During loading (fadeOut false) the view snaps there too;
     * otherwise refreshCursor starts a glide from the current view.
     */
    private void selectCell(int cellX, int cellY) {
        if (!this.fadeOut) {
            // remember the cell as the origin of the cursor
            this.cursorX = cellX;
            this.viewPos[0] = cellX;
            this.cursorY = cellY;
            this.viewPos[1] = cellY;
        } else {
            this.cursorX = cellX;
            this.cursorY = cellY;
            if (this.viewPos[0] == this.cursorX && this.viewPos[1] == this.cursorY) {
                this.cursorMoved = false;
            } else {
                this.cursorMoved = true;
            }
        }
        this.refreshCursor();
        this.selectionStep = 0;
    }

    /**
     * Starts the view's glide from the camera tile to the cursor cell when the two differ.
     */
    private void refreshCursor() {
        this.targetX = this.cursorX;
        this.targetY = this.cursorY;
        this.gliding = this.viewPos[0] != this.cursorX || this.viewPos[1] != this.cursorY;
    }

    /**
     * Codes are stored as bytes, so any code above 127 would wrap negative and then read as empty
     * in the > 0 tests.
     */
    private void setCellType(int cellX, int cellY, int cellType) {
        this.cellGrid[cellY][cellX] = (byte) cellType;
    }

    /**
     * Lists candidate target cells around cellX, cellY. Range 1 gives the four neighbours; range 2
     * gives all 20 cells at Manhattan distance 2 or 3. Each row's flag stays 0 unless the cell is
     * off the map or its height differs from the cursorPos cell by more than range.
     */
    private void buildAttackRange(int cellX, int cellY, int range) {
        int i;
        if (range == 1) {
            this.attackRange = new byte[4][3];
            this.attackRange[0][0] = (byte) (cellX + range);
            this.attackRange[0][1] = (byte) cellY;
            this.attackRange[1][0] = (byte) (cellX - range);
            this.attackRange[1][1] = (byte) cellY;
            this.attackRange[2][0] = (byte) cellX;
            this.attackRange[2][1] = (byte) (cellY + range);
            this.attackRange[3][0] = (byte) cellX;
            this.attackRange[3][1] = (byte) (cellY - range);
        } else if (range == 2) {
            this.attackRange = new byte[20][3];
            this.attackRange[0][0] = (byte) cellX;
            this.attackRange[0][1] = (byte) (cellY - 3);
            this.attackRange[1][0] = (byte) cellX;
            this.attackRange[1][1] = (byte) (cellY + 3);
            this.attackRange[2][0] = (byte) (cellX - 3);
            this.attackRange[2][1] = (byte) cellY;
            this.attackRange[3][0] = (byte) (cellX + 3);
            this.attackRange[3][1] = (byte) cellY;
            for (i = -1; i < 2; i++) {
                // Rows 4 to 15: for i = -1, 0 and 1, the cells two rows up and down and two
                // columns left and right.
                this.attackRange[(4 + i) + 1][0] = (byte) (cellX + i);
                this.attackRange[(4 + i) + 1][1] = (byte) (cellY - 2);
                this.attackRange[(7 + i) + 1][0] = (byte) (cellX + i);
                this.attackRange[(7 + i) + 1][1] = (byte) (cellY + 2);
                this.attackRange[(10 + i) + 1][0] = (byte) (cellX - 2);
                this.attackRange[(10 + i) + 1][1] = (byte) (cellY + i);
                this.attackRange[(13 + i) + 1][0] = (byte) (cellX + 2);
                this.attackRange[(13 + i) + 1][1] = (byte) (cellY + i);
            }
            this.attackRange[16][0] = (byte) (cellX - 1);
            this.attackRange[16][1] = (byte) (cellY - 1);
            this.attackRange[17][0] = (byte) (cellX + 1);
            this.attackRange[17][1] = (byte) (cellY - 1);
            this.attackRange[18][0] = (byte) (cellX - 1);
            this.attackRange[18][1] = (byte) (cellY + 1);
            this.attackRange[19][0] = (byte) (cellX + 1);
            this.attackRange[19][1] = (byte) (cellY + 1);
        }
        for (i = 0; i < this.attackRange.length; i++) {
            if (this.attackRange[i][0] < 0 || this.attackRange[i][0] > 19 || this.attackRange[i][1] < 0
                    || this.attackRange[i][1] > 19) {
                this.attackRange[i][2] = 1;
            } else if (Math.abs(this.heightAt(this.cursorPos[0], this.cursorPos[1])
                    - this.heightAt(this.attackRange[i][0], this.attackRange[i][1])) > range) {
                this.attackRange[i][2] = 1;
            }
        }
    }

    /**
     * weapons[row][1] is a level from 0 to 4. Going up costs 200, 250, 400 and 500 souls, so 0
     * to 4 costs 1350 in all. Level 4 and above is refused before any cost is checked.
     */
    private void strengthenWeapon(int row) {
        short oldLevel = (short) this.weapons[row][1];
        if (oldLevel >= 4) {
            this.dialogText = "无法继续强化";
            return;
        }
        switch (this.weapons[row][1]) {
            case 0:
                if (this.souls >= 200) {
                    this.weapons[row][1]++;
                    this.souls = (short) (this.souls - 200);
                }
                break;
            case 1:
                if (this.souls >= 250) {
                    this.souls = (short) (this.souls - 250);
                    this.weapons[row][1]++;
                }
                break;
            case 2:
                if (this.souls >= 400) {
                    this.souls = (short) (this.souls - 400);
                    this.weapons[row][1]++;
                }
                break;
            case 3:
                if (this.souls >= 500) {
                    this.souls = (short) (this.souls - 500);
                    this.weapons[row][1]++;
                }
                break;
        }
        // The message depends on whether the level changed: a rise means it was upgraded, no
        // change means too few souls.
        if (oldLevel != this.weapons[row][1]) {
            this.dialogText = "武器已强化";
        } else {
            this.dialogText = "没有足够魂魄数";
        }
    }

    /**
     * Follows parent links from the target back to the start, inserting at the front, so the
     * result runs start first.
     */
    private Vector buildPath(PathNode node) {
        Vector path = new Vector();
        path.addElement(node);
        while (node.parent != null) {
            node = node.parent;
            path.insertElementAt(node, 0);
        }
        return path;
    }

    /**
     * Starts the first pending event whose condition holds. It does nothing while scriptMode is 1,
     * which is the value set whenever an event starts.
     */
    private void checkTriggers() {
        if (this.scriptMode == 1) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Slots are filled front to back, so the first empty slot ends the scan.
            if (this.triggers[i][1] == 0) {
                return;
            }
            if (this.triggers[i][1] == 1) {
                if (this.screenState != 513) {
                    continue;
                }
                // triggerIndex is kept so script opcode 9 can remove this trigger once it has run.
                this.triggerIndex = i;
                this.eventKind = this.triggers[i][0];
                this.fadeOut = true;
                this.scriptMode = 1;
                this.busy = false;
                this.opcodeDone = true;
                // arrived set true lets the next move opcode, 11 or 30, read its arguments.
                this.arrived = true;
                this.actionReady = true;
                this.stateTimer = 0;
                return;
            } else if (this.triggers[i][1] == 2) {
                // Fires once per nonzero victory, which is reset to 0 here.
                if (this.victory > 0) {
                    this.eventKind = this.triggers[i][0];
                    this.scriptMode = 1;
                    this.busy = false;
                    this.opcodeDone = true;
                    this.arrived = true;
                    this.actionReady = true;
                    this.fadeOut = true;
                    this.stateTimer = 0;
                    this.mapTick = 0;
                    this.victory = 0;
                    return;
                }
            } else if (this.triggers[i][1] == 3 && this.dropType > 0) {
                // The drop is granted here, before the message script shows it.
                this.eventKind = this.triggers[i][0];
                this.scriptMode = 1;
                this.opcodeDone = true;
                // Drop types 1 to 7 add one to itemCounts[dropType - 1]. Types 8 and 9 set a
                // weapons entry instead.
                if (this.dropType <= 7) {
                    this.itemCounts[this.dropType - 1]++;
                } else if (this.dropType == 8) {
                    this.weapons[3][0] = 17;
                } else if (this.dropType == 9) {
                    this.weapons[7][0] = 19;
                }
                return;
            }
        }
    }

    /**
     * index counts only the item slots with a nonzero count. Example: with itemCounts {0, 2, 0, 1,
     * ...}, index 0 applies slot 1 and index 1 applies slot 3. The chosen item is applied once and
     * its count drops by one. An index beyond the available items changes nothing.
     */
    public void applyItem(Hero hero, byte index) {
        byte counter = 0;
        for (short i = 0; i < 7; i++) {
            if (this.itemCounts[i] > 0) {
                if (counter == index) {
                    switch (i) {
                        case 0:
                            hero.health += 100;
                            // health is capped at getMaxHealth() and mp at getMaxMp().
                            // Cases 5 and 6 raise the base values as well and have no cap.
                            if (hero.health >= hero.getMaxHealth()) {
                                hero.health = hero.getMaxHealth();
                            }
                            break;
                        case 1:
                            hero.health += 200;
                            if (hero.health >= hero.getMaxHealth()) {
                                hero.health = hero.getMaxHealth();
                            }
                            break;
                        case 2:
                            hero.mp += 20;
                            if (hero.mp >= hero.getMaxMp()) {
                                hero.mp = hero.getMaxMp();
                            }
                            break;
                        case 3:
                            hero.mp += 50;
                            if (hero.mp >= hero.getMaxMp()) {
                                hero.mp = hero.getMaxMp();
                            }
                            break;
                        case 4:
                            hero.health = hero.getMaxHealth();
                            hero.mp = hero.getMaxMp();
                            break;
                        case 5:
                            hero.health += 50;
                            hero.baseMaxHealth += 50;
                            break;
                        case 6:
                            hero.mp += 10;
                            hero.baseMaxMp += 10;
                            break;
                    }
                    this.itemCounts[i]--;
                    return;
                }
                counter++;
            }
        }
    }
}
