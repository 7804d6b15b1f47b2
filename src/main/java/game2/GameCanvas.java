package game2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布类 - 处理渲染、输入、动画、状态管理
public class GameCanvas extends Canvas implements Runnable {
    public Image bannerImage;
    public Image bannerImage1;
    public Image bannerImage2;
    public Image imgMask;          // 遮罩
    public Image imgPanel;         // 面板
    public Image backImage;
    public Image backImage2;
    public Image backBuffer;
    public Image cursorImage;
    public Image cursorGlow;
    public int bonus;
    public Image[] animFrames;
    private int menuSelection;
    private int activeIndex;
    public byte[][] cardSlots;
    private short energy;
    private int level;
    private int killCount;
    private int argX;
    boolean paused;
    public MapLayer hero2;
    public Image enemy0Frame1;
    public Image enemy1Frame2;
    private int argY;
    private int argType;
    public Monster[] monsters;      // 怪物
    public Npc[] npcs;              // NPC
    public Item[] items2;
    public Trap[] items;            // 道具
    public BattleMap hero;
    private Font font;
    public byte difficulty;
    public byte dropType;
    private byte moveFlag;          // 光标移动方向
    public int cursorX;
    public int cursorY;
    public int cameraX;
    public int cameraY;
    private Image[] fightMenuImages;
    private int lastTick;
    public byte[][] attackRange;    // 攻击范围
    public byte pendingCode;
    public boolean hasMoreTurns;
    public boolean actionReady;
    private boolean flashing = false;  // 闪烁标记
    private boolean hasFirstTarget;
    private boolean battleStarted;
    private boolean confirmed;
    public boolean busy = false;
    public boolean exiting;
    private boolean canSave;
    public short continueState;
    public byte[] cursorPos;
    private int actionCode;
    private int elapsedTicks;
    public byte cursorState;
    public int moveY;
    public int moveX;
    public Image enemy1Frame4;
    private int frameCount;
    public Image enemy2Frame1;
    /**
     * Index kind - 5 holds the number of placed actors of kinds 5 to 10.
     */
    public byte[] itemCounts;       // 各类单位计数
    private Image banner;           // 横幅
    public short loadedScreen;
    private int charsPerLine;
    private boolean fadeOut;
    private byte introPage;
    private Image[] cursorImages;
    public short[][] mapData;       // 地图数据 [y][x]
    private Image[] imgNumbers;
    public short mapPixelHeight;
    public short mapPixelWidth;
    private short scrollOffset;
    /**
     * Each occupied cell holds a code of count*10 + type, which is decoded by addMappedObject.
     */
    public byte[][] cellGrid;       // 地图网格
    private Image fightMenuImage;
    private byte[][] blockMap;      // 阻挡数据
    public int stepCount;
    public int[] cursorCoords;
    public short state;
    public Image enemy3Frame3;
    private int bonusCount;
    private Image[] buttonImages;
    private Image[] gaugeImages;
    public short displayWidth;
    private Image[] charaImages;
    private byte[] buffCounts;
    public short screenHeight;
    public byte mapIndex;
    public short screenWidth;
    public int bonusKills;
    private Image imgShop;
    private Image imgCards;
    public byte chapter;
    private Image imgGround;
    public short screenState;
    private byte confirmFlag;
    private byte maxSaves;
    private String dialogText;
    private int mapOffsetX;
    private int mapOffsetY;
    private int itemCount;
    public byte[][] unitStats;
    private int animTick;
    private Image imgTextbox;       // 对话框
    public int cameraY2;
    public int turnCount;
    public Image[] dialogImages;
    private spook owner;            // 主游戏类引用
    private String[] labels;
    public short animFrame;
    public Vector currentPath;      // 路径数据
    public Knight archer;
    public Archer archer2;
    public HelpPanel healer;
    public InventoryPanel itemMenu;
    private byte[] script;          // 脚本数据
    private int routeLength;
    private int frameCounter;
    public short sceneId;
    public short sceneStep;
    public short stateTimer = 0;
    /**
     * Five action slots of five values each: type, direction, speed, range and damage.
     */
    private int[][] eventValues;
    public Vector actionQueue;      // 动作队列

    // 正常构造函数
    GameCanvas(spook owner) {
        animFrame = 0;
        cursorCoords = new int[2];
        actionReady = false;
        cellGrid = new byte[20][20];
        blockMap = null;
        attackRange = null;
        mapData = new short[20][20];
        imgNumbers = new Image[10];
        charaImages = new Image[12];
        gaugeImages = new Image[5];
        cursorImages = new Image[5];
        fightMenuImages = new Image[2];
        buttonImages = new Image[2];
        animFrames = null;
        unitStats = new byte[8][5];
        buffCounts = new byte[7];
        itemCounts = new byte[6];
        cursorState = 0;
        scrollOffset = 0;
        canSave = true;
        difficulty = 0;
        dropType = 0;
        hasFirstTarget = true;
        animTick = 0;
        elapsedTicks = 0;
        frameCount = 0;
        charsPerLine = 12;
        dialogText = null;
        currentPath = null;
        actionQueue = null;
        stepCount = 0;
        cursorPos = new byte[2];
        labels = new String[4];
        cardSlots = new byte[4][6];
        energy = 0;
        dialogImages = null;
        bonus = 0;
        eventValues = new int[5][5];
        routeLength = 0;
        frameCounter = 0;
        monsters = null;
        npcs = null;
        items2 = null;
        items = null;
        hero = null;
        hero2 = null;
        // This array is built while chapter still holds its default 0, so the entries written from
        // chapter are fixed at 0. Setting chapter later does not change them.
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
        this.owner = owner;
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.exiting = false;
        this.screenWidth = 128;	// 画面宽
        this.screenHeight = 128;	// 画面高
        this.mapPixelWidth = 640;	// 地图宽
        this.mapPixelHeight = 336;	// 地图高
        this.displayWidth = 320;
        this.moveX = 0;
        this.moveY = 0;
        this.screenState = 0;
        this.fadeOut = false;
        this.chapter = 0;
        // The owner must be assigned before this point, because each panel is built from
        // this.owner.
        this.itemMenu = new InventoryPanel(this.owner);
        this.archer = new Knight(this.owner);
        this.archer2 = new Archer(this.owner);
        this.healer = new HelpPanel(this.owner);
    }

    private final void fillPattern(Graphics g, int x, int y, int w, int h, int color, int alpha) { // 绘制网格
        // The step between dots grows as alpha falls. Alpha 10 gives a step of 3, so one pixel is
        // drawn every 3 in each direction. Alpha 14 or more, including any value above 16, gives a
        // step of 1 or less and falls back to a solid fill.
        int n = (16 - alpha) / 2;
        int n2 = color;
        g.setColor(n2);
        // The clip stays set after this returns, so later drawing on g is limited to this
        // rectangle unless the caller resets it.
        g.setClip(x, y, w, h);
        int n3 = n;
        if (n3 > 1) {
            int n4;
            int j;
            for (n4 = x; n4 < x + w; n4 += n) {
                for (j = y; j < y + h; j += n) {
                    n3 = n4;
                    int n5 = j;
                    g.drawLine(n3, n5, n3, n5);
                }
            }
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Codes 0 to 4 map to nothing. For higher codes, the last digit picks the array and the tens
     * pick the index, so 25 means monsters[2] and 38 means items[3]. A last digit of 0 or 9 always
     * means the single hero2 or hero object, whatever the tens are.
     */
    private void addMappedObject(Vector vector, int mapType) { // 地图类型码 -> 对应对象
        if (mapType > 4) {
            switch (mapType % 10) {
            case 0:
                vector.addElement(this.hero2);
                break;
            case 5:
                vector.addElement(this.monsters[mapType / 10]);
                break;
            case 6:
                vector.addElement(this.npcs[mapType / 10]);
                break;
            case 7:
                vector.addElement(this.items2[mapType / 10]);
                break;
            case 8:
                vector.addElement(this.items[mapType / 10]);
                break;
            case 9:
                vector.addElement(this.hero);
                break;
            default:
                break;
            }
        }
    }

    public void addPanel(Vector vector, int n) { // 显示面板
        // Only codes 1 to 4 add a panel. Every other value adds nothing.
        if (n <= 0 || n >= 5) {
            return;
        }
        switch (n) {
        case 2:
            vector.addElement(this.archer);
            break;
        case 1:
            vector.addElement(this.itemMenu);
            break;
        case 3:
            vector.addElement(this.archer2);
            break;
        case 4:
            vector.addElement(this.healer);
            break;
        }
    }

    private void placeActor(Actor actor, int gridX, int gridY, int facing) {
        loadSprites(actor.kind);
        actor.setTarget(gridX, gridY, facing);
        // The cell code is this kind's current count times 10 plus the kind, and the count goes up
        // only after it is written, so the first actor of a kind gets index 0. For example, the
        // third actor of kind 6 writes 2*10+6 = 26, which addMappedObject resolves to npcs[2].
        setCellType(actor.gridX, actor.gridY, itemCounts[actor.kind - 5] * 10 + actor.kind); // 计数 * 10 + (类型码)
        int[] pos = toScreenPosition(actor.gridX, actor.gridY);
        // With the constructor sizes, 128 - 640 shifts map pixels by -512 into screen space. posY
        // uses the same shift with 128 - 336.
        actor.posX = pos[0] + (this.screenWidth - this.mapPixelWidth); // 绝对位置
        // The top four bits of the map cell (mask 0xF000) give a height level, and each level
        // raises the sprite 8 pixels. A cell value of 0x3000 lifts it 24 pixels.
        actor.posY = pos[1] + (this.screenHeight - this.mapPixelHeight) - ((this.mapData[actor.gridY][actor.gridX] & 61440) >>> 12) * 8;
        actor.state = 0; // 状态
        itemCounts[actor.kind - 5]++;
    }

    private void placeUnit(Effect entity, int mapType, int x, int y, int kind) {
        entity.gridX = x;
        entity.gridY = y;
        entity.kind = (byte)kind;
        setCellType(entity.gridX, entity.gridY, mapType);
        entity.onLevelUp();
        // The state is set after onLevelUp, so it replaces any state that call may have set.
        entity.state = 256;
        int[] pixelPos = toScreenPosition(entity.gridX, entity.gridY);
        entity.posX = pixelPos[0] + (this.screenWidth - this.mapPixelWidth);
        entity.posY = pixelPos[1] + (this.screenHeight - this.mapPixelHeight) - ((this.mapData[entity.gridY][entity.gridX] & 61440) >>> 12) * 8;
    }

    // 放入第一个空闲的事件槽
    private void queueAction(int type, int direction, int speed, int range, int damage) {
        for (int i = 0; i < 5; i++) {
            // A slot counts as free while its direction entry is 0 or less. An action queued with
            // a non-positive direction therefore leaves its slot looking free. When all five slots
            // are taken, the action is dropped.
            if (this.eventValues[i][1] > 0) continue;
            this.eventValues[i][0] = type;
            this.eventValues[i][1] = direction;
            this.eventValues[i][2] = speed;
            this.eventValues[i][3] = range;
            this.eventValues[i][4] = damage;
            break;
        }
    }

    /**
     * Only the first two entries, x and y, are compared.
     */
    private boolean samePosition(int[] position1, int[] position2) {
        return (position1[0] == position2[0] && position1[1] == position2[1]);
    }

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
        // The cursor is kept within 0 to 19 on both axes to match the 20x20 grids.
        this.cursorCoords[0] = this.cursorX;
        this.cursorCoords[1] = this.cursorY;
        // Clearing the flag makes each key press move the cursor one cell at most.
        this.moveFlag = 0;
    }

    /**
     * The second argument is ignored. Flags 1 to 4 are read by applyCursorMove as up, down, left
     * and right, and any other key leaves the flag as it was.
     */
    private void mapKeyToMove(int keyCode, int unused) { // 按键 -> 方向
        switch (keyCode) {
            case -1:
            case 51: // '3'
                this.moveFlag = 1; break;
            case -2:
            case 55: // '7'
                this.moveFlag = 2; break;
            case -3:
            case 49: // '1'
                this.moveFlag = 3; break;
            case -4:
            case 57: // '9'
                this.moveFlag = 4; break;
            default: break;
        }
    }

    private void releaseResources()//释放资源
    {
		// 复位计数 卸载资源
        for (int i = 0; i < 6; i++)
            itemCounts[i] = 0;
        // Kinds 5 to 10 match itemCounts indexes 0 to 5. Zeroing the counts makes the next placed
        // actors start again from index 0 in their cell codes.
        for (int i = 0; i < 6; i++)
            unloadImages(i + 5);

        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++)
                monsters[i] = null;
            monsters = null;   
        }
		
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++)
                npcs[i] = null;
            npcs = null;
        }
        if (items2 != null) {
            for (int i = 0; i < items2.length; i++)
                items2[i] = null;
            items2 = null;
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++)
                items[i] = null;
            items = null;
        }
		
        if (hero != null) {
            hero = null;
        }
        if (hero2 != null) {
            hero2 = null;
        }
    }

    private void clearWalkable() {
        for (int j = 0; j < 20; j++) {
            for (int i = 0; i < 20; i++) {
                // The whole fixed 20x20 grid is cleared, so the swapped index order has no effect
                // on the result.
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
        // Both coordinates are bounded by the row count, so blockMap is taken to be square.
        if (targetX >= 0 && targetX < this.blockMap.length && targetY >= 0 && targetY < this.blockMap.length) {
            // Any positive block value stops movement, whatever its size.
            if (this.blockMap[targetY][targetX] > 0) {
                return;
            }
            // blockMap works in local coordinates, while terrainCost takes map coordinates, so
            // both ends are shifted by the map offset. A step may go up or down by at most one
            // level.
            if (Math.abs(terrainCost(startX + this.mapOffsetX, startY + this.mapOffsetY) - terrainCost(targetX + this.mapOffsetX, targetY + this.mapOffsetY)) > 1) {
                return;
            }
            vector.addElement(new PathNode(targetX, targetY));
        }
    }
}
