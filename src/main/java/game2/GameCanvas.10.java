package game2;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Image backgroundImage;
    public Image mapImage;
    public Image cursorImage;
    private int phase;
    private int argX;
    private int argY;
    private int argType;
    boolean animating;
    public MapLayer mapLayer;
    private int menuSelection;
    private int activeIndex;
    public Monster[] monsters;
    public Npc[] npcs;
    public Item[] items2;
    public Trap[] items;
    public BattleMap hero;
    public byte difficulty;
    public byte dropType;
    private byte selectionStep;
    public int cursorX;
    public int cursorY;
    /**
     * Each row is {x, y, flag}. A flag of 1 marks a cell outside the attack range.
     */
    public byte[][] attackRange;
    public boolean actionReady;
    public boolean cursorMoved;
    private boolean flashing = false;
    private boolean battleStarted;
    public boolean busy = false;
    private boolean canSave;
    public short pendingCode;
    public byte[] cursorPos;
    private int actionCode;
    private int killCount;
    public int currentIndex;
    public Image panelImage;
    private int lastTick;
    public byte[] itemCounts;
    public short state;
    private boolean fadeOut;
    private byte introPage;
    /**
     * Indexed [y][x]. Bits 12 to 15 of each value give a height in 8 pixel steps.
     */
    public short[][] mapData;
    public short mapPixelHeight;
    public short mapPixelWidth;
    private short cellSize;
    public byte[][] cellGrid;
    public int[] cursorOrigin;
    private int animTick;
    /**
     * The first 7 entries are counts of the buffs that applyBuff spends.
     */
    private byte[] buffCounts;
    public short screenHeight;
    public byte menuIndex;
    public short screenWidth;
    public int cameraY;
    public byte chapter;
    public short screenState;
    private String dialogText;
    private int moveTimer;
    public byte[][] unitStats;
    private int elapsedTicks;
    public int level;
    public Image[] dialogImages;
    private spook game;
    public short animTick2;
    public Archer archer;
    public Ranger archer2;
    public Healer healer;
    public Leader itemMenu;
    private byte[] script;
    private int routeLength;
    private int frameCounter;
    public short bonus;
    public short stateTimer = 0;
    private int[][] eventValues;

    /**
     * Runs the event script, one opcode at a time, from script[routeLength]. Opcodes that set more
     * run in the same call and flow into the next one. Waiting opcodes leave more false and
     * animating false. The same opcode then runs again on the next call until its condition is
     * met.
     */
    private void runScript() {
        // Nothing runs while frameCounter is nonzero.
        if (this.frameCounter == 0) {
            boolean more = true;
            while (more) {
                more = false;
                // animating means the previous opcode has finished, so the next opcode byte is
                // fetched.
                if (this.animating) {
                    this.animating = false;
                    this.menuSelection = this.script[this.routeLength++];
                }
                switch (this.menuSelection) {
                    case 9:
                        /* delete a trigger */
                        this.removeRecord(this.activeIndex);
                        this.animating = true;
                        more = true;
                        break;
                    case 10:
                        /* show a character */
                        byte tempType = this.script[this.routeLength++];
                        byte x = this.script[this.routeLength++];
                        byte y = this.script[this.routeLength++];
                        byte state = this.script[this.routeLength++];
                        if (tempType == 1) {
                            this.placeUnit(this.itemMenu, tempType, x, y, state);
                        } else if (tempType == 2) {
                            this.placeUnit(this.archer, tempType, x, y, state);
                        } else if (tempType == 3) {
                            this.placeUnit(this.archer2, tempType, x, y, state);
                        } else if (tempType == 4) {
                            this.placeUnit(this.healer, tempType, x, y, state);
                        }
                        this.animating = true;
                        more = true;
                        break;
                    case 11:
                        /* move a character */
                        if (this.canSave) {
                            this.canSave = false;
                            this.argType = this.script[this.routeLength++];
                            this.argX = this.script[this.routeLength++];
                            this.argY = this.script[this.routeLength++];
                        }
                        if (this.argType == 1) {
                            this.itemMenu.stateCode = 257;
                            this.moveUnit(this.itemMenu, this.argType, this.argX, this.argY);
                        } else if (this.argType == 2) {
                            this.archer.stateCode = 257;
                            this.moveUnit(this.archer, this.argType, this.argX, this.argY);
                        } else if (this.argType == 3) {
                            this.archer2.stateCode = 257;
                            this.moveUnit(this.archer2, this.argType, this.argX, this.argY);
                        } else if (this.argType == 4) {
                            this.healer.stateCode = 257;
                            this.moveUnit(this.healer, this.argType, this.argX, this.argY);
                        }
                        // The script advances only if canSave is true again after moveUnit.
                        // Otherwise animating stays false and the same move opcode runs again next
                        // call with the stored arguments.
                        if (this.canSave) {
                            this.animating = true;
                        }
                        break;
                    case 12:
                        /* timing loop */
                        this.elapsedTicks = 0;
                        // Shifting left 24 and then unsigned right 24 reads the script byte as 0
                        // to 255 instead of -128 to 127. A byte of -56 becomes 200.
                        this.killCount = this.script[this.routeLength++] << 24 >>> 24;
                        this.lastTick = this.script[this.routeLength++] << 24 >>> 24;
                        this.animating = true;
                        more = true;
                        break;
                    case 14:
                        /* select a map cell */
                        byte cellX = this.script[this.routeLength++];
                        byte cellY = this.script[this.routeLength++];
                        // With fadeOut false, selectCell records the cell as the cursor origin.
                        // fadeOut is set back to true afterwards so later selections are compared
                        // against that origin.
                        this.fadeOut = false;
                        this.selectCell(cellX, cellY);
                        this.fadeOut = true;
                        this.animating = true;
                        more = true;
                        break;
                    case 15:
                        /* cancel blocking */
                        this.clearWalkable();
                        this.animating = true;
                        more = true;
                        break;
                    case 16:
                        /* turn off screen brightening */
                        this.clearFade();
                        more = true;
                        this.animating = true;
                        break;
                    case 17:
                        /* wait for screen to brighten */
                        if (this.stepFadeIn()) {
                            this.animating = true;
                        }
                        break;
                    case 18:
                        /* turn on screen brightening */
                        this.resetFade();
                        more = true;
                        this.animating = true;
                        break;
                    case 19:
                        /* wait for screen darkening */
                        if (this.stepFadeOut()) {
                            this.animating = true;
                        }
                        break;
                    case 20:
                        /* wait a while */
                        this.stateTimer++;
                        if (this.stateTimer >= 20) {
                            this.stateTimer = 0;
                            this.animating = true;
                        }
                        break;
                    case 21:
                        /* wait a while */
                        this.stateTimer++;
                        if (this.stateTimer >= 25) {
                            this.stateTimer = 0;
                            this.animating = true;
                        }
                        break;
                    case 22:
                        /* show a character */
                        byte tempType2 = this.script[this.routeLength++];
                        byte x2 = this.script[this.routeLength++];
                        byte y2 = this.script[this.routeLength++];
                        byte state2 = this.script[this.routeLength++];
                        if (tempType2 == 5) {
                            // itemCounts[0] to [3] pick which element of monsters, npcs, items2
                            // and items is placed.
                            this.placeActor(this.monsters[this.itemCounts[0]], x2, y2, state2);
                        } else if (tempType2 == 6) {
                            this.placeActor(this.npcs[this.itemCounts[1]], x2, y2, state2);
                        } else if (tempType2 == 7) {
                            this.placeActor(this.items2[this.itemCounts[2]], x2, y2, state2);
                        } else if (tempType2 == 8) {
                            this.placeActor(this.items[this.itemCounts[3]], x2, y2, state2);
                        } else if (tempType2 == 9) {
                            this.placeActor(this.hero, x2, y2, state2);
                        } else if (tempType2 == 10) {
                            this.placeActor(this.mapLayer, x2, y2, state2);
                        }
                        more = true;
                        this.animating = true;
                        // Both timers restart so a following wait opcode counts from zero.
                        this.stateTimer = 0;
                        this.animTick2 = 0;
                        break;
                    case 23:
                        /* load the monster pic */
                        byte monsterCount = this.script[this.routeLength++];
                        // A count of zero or less keeps the existing array. All six bytes are
                        // consumed either way, so this opcode always has the same length.
                        if (monsterCount > 0) {
                            this.monsters = new Monster[monsterCount];
                            for (int i = 0; i < monsterCount; i++) {
                                this.monsters[i] = new Monster(this.game);
                            }
                        }
                        byte npcCount = this.script[this.routeLength++];
                        if (npcCount > 0) {
                            this.npcs = new Npc[npcCount];
                            for (int i = 0; i < npcCount; i++) {
                                this.npcs[i] = new Npc(this.game);
                            }
                        }
                        byte itemCount = this.script[this.routeLength++];
                        if (itemCount > 0) {
                            this.items2 = new Item[itemCount];
                            for (int i = 0; i < itemCount; i++) {
                                this.items2[i] = new Item(this.game);
                            }
                        }
                        byte trapCount = this.script[this.routeLength++];
                        if (trapCount > 0) {
                            this.items = new Trap[trapCount];
                            for (int i = 0; i < trapCount; i++) {
                                this.items[i] = new Trap(this.game);
                            }
                        }
                        if (this.script[this.routeLength++] > 0) {
                            this.hero = new BattleMap(this.game);
                        }
                        if (this.script[this.routeLength++] > 0) {
                            this.mapLayer = new MapLayer(this.game);
                        }
                        more = true;
                        this.animating = true;
                        break;
                    case 24:
                        // Java evaluates arguments left to right, so the five bytes are taken from
                        // the script in this order. Reordering these expressions would change
                        // which byte each parameter gets.
                        this.queueAction(this.script[this.routeLength++], this.script[this.routeLength++],
                                this.script[this.routeLength++], this.script[this.routeLength++],
                                this.script[this.routeLength++]);
                        more = true;
                        this.animating = true;
                        break;
                    case 25:
                        /* clear objects from memory */
                        this.releaseResources();
                        more = true;
                        this.animating = true;
                        break;
                    case 26:
                        /* increase level by 1 */
                        this.chapter = (byte) (this.chapter + 1);
                        this.moveTimer = 0;
                        this.stateTimer = 0;
                        this.animTick2 = 0;
                        if (this.chapter == 2) {
                            this.unitStats[4][0] = 18;
                        } else if (this.chapter == 3) {
                            this.archer2.flags[3][0] = 1;
                        } else if (this.chapter == 5) {
                            this.unitStats[6][0] = 19;
                            this.archer.flags[3][0] = 1;
                        } else if (this.chapter == 6) {
                            this.unitStats[5][0] = 18;
                            this.healer.flags[3][0] = 1;
                        } else if (this.chapter == 7) {
                            this.unitStats[1][0] = 16;
                            // Chapter 7 adds two to buff slots 5 and 6, which applyBuff spends in
                            // its cases 5 and 6.
                            byte[] arr = this.buffCounts;
                            arr[5] = (byte) (arr[5] + 2);
                            byte[] arr2 = this.buffCounts;
                            arr2[6] = (byte) (arr2[6] + 2);
                            this.itemMenu.flags[3][0] = 1;
                        }
                        more = true;
                        this.animating = true;
                        break;
                    case 27:
                        /* load a level */
                        this.game.loadMap(this.chapter);
                        more = true;
                        this.animating = true;
                        break;
                    case 28:
                        /* place a character again at its own position */
                        byte tempType3 = this.script[this.routeLength++];
                        if (tempType3 == 1) {
                            this.placeUnit(this.itemMenu, 1, this.itemMenu.column, this.itemMenu.row, this.itemMenu.posY);
                        } else if (tempType3 == 2) {
                            this.placeUnit(this.archer, 2, this.archer.column, this.archer.row, this.archer.posY);
                        } else if (tempType3 == 3) {
                            this.placeUnit(this.archer2, 3, this.archer2.column, this.archer2.row,
                                    this.archer2.posY);
                        } else if (tempType3 == 4) {
                            this.placeUnit(this.healer, 4, this.healer.column, this.healer.row, this.healer.posY);
                        }
                        more = true;
                        this.animating = true;
                        break;
                    case 29:
                        // Hands control to pendingCode and stops the loop. Neither more nor
                        // animating is set.
                        this.state = this.pendingCode;
                        this.cameraY = 3;
                        break;
                    case 30:
                        /* move a monster */
                        if (this.canSave) {
                            this.canSave = false;
                            this.argType = this.script[this.routeLength++];
                            this.argX = this.script[this.routeLength++];
                            this.argY = this.script[this.routeLength++];
                        }
                        if (this.argType == 5) {
                            this.monsters[0].state = 1;
                            this.actionCode = 5;
                            this.moveActor(this.monsters[0], 5, this.argX, this.argY);
                        } else if (this.argType == 10) {
                            this.mapLayer.state = 1;
                            this.actionCode = 10;
                            this.moveActor(this.mapLayer, 10, this.argX, this.argY);
                        }
                        // Advances only if canSave is true again after moveActor. Otherwise the
                        // move repeats next call with the stored arguments.
                        if (this.canSave) {
                            this.animating = true;
                        }
                        break;
                    case 31:
                        /* show battle effect frame */
                        if (this.chapter == 2 || this.chapter == 3) {
                            if (this.archer2.frame >= 5) {
                                if (this.monsters[0].state != 4) {
                                    this.monsters[0].state = 4;
                                    this.monsters[0].frameTick = 0;
                                }
                                if (this.chapter == 3 && this.monsters[1].state != 4) {
                                    this.monsters[1].state = 4;
                                    this.monsters[1].frameTick = 0;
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
                            if (this.itemMenu.frame >= 5) {
                                this.actionReady = true;
                            }
                        } else if (this.chapter == 8 && this.healer.frame >= 5 && this.mapLayer.state != 4) {
                            this.mapLayer.state = 4;
                            this.mapLayer.frameTick = 0;
                        }
                        // Once actionReady is set, the monsters or mapLayer go to state 6 and the
                        // dialog images are released, which completes the opcode.
                        if (this.actionReady) {
                            this.stateTimer = 0;
                            if (this.chapter == 2 || this.chapter == 3) {
                                this.monsters[0].state = 6;
                                this.monsters[0].frameTick = 0;
                                if (this.chapter == 3) {
                                    this.monsters[1].state = 6;
                                    this.monsters[1].frameTick = 0;
                                }
                            } else if (this.chapter == 8) {
                                this.mapLayer.state = 6;
                                this.mapLayer.frameTick = 0;
                                this.healer.stateCode = 263;
                                this.healer.frame = 0;
                            }
                            if (this.dialogImages != null) {
                                this.dialogImages[0] = null;
                                this.dialogImages[1] = null;
                                this.dialogImages = null;
                            }
                            this.animating = true;
                        }
                        break;
                    case 32:
                        /* wait for death */
                        if (this.chapter == 2) {
                            if (this.monsters[0].state != 6) {
                                this.monsters[0].state = 7;
                                this.dialogImages[0] = null;
                                this.dialogImages = null;
                                this.animating = true;
                            }
                        } else if (this.chapter == 3) {
                            if (this.monsters[0].state != 6 && this.monsters[1].state != 6) {
                                this.monsters[0].state = 7;
                                this.monsters[1].state = 7;
                                this.dialogImages[0] = null;
                                this.dialogImages = null;
                                this.animating = true;
                            }
                        } else if (this.chapter == 6) {
                            if (this.hero.state != 6) {
                                this.hero.state = 7;
                                this.dialogImages[0] = null;
                                this.dialogImages = null;
                                this.animating = true;
                            }
                        } else if (this.chapter == 8 && this.mapLayer.state != 6
                                && this.healer.stateCode != 263) {
                            this.dialogImages[0] = null;
                            this.dialogImages = null;
                            this.animating = true;
                        }
                        break;
                    case 33:
                        /* upgrade a character */
                        this.argType = this.script[this.routeLength++];
                        if (this.chapter == 2) {
                            this.archer2.applyLevel(1);
                        } else if (this.chapter == 3) {
                            this.archer2.applyLevel(3);
                        } else if (this.chapter == 4) {
                            this.archer.setRoleLevel(0);
                        } else if (this.chapter == 5) {
                            this.healer.useSkill(0);
                        } else if (this.chapter == 6) {
                            this.itemMenu.applyLevel(0);
                        } else if (this.chapter == 8) {
                            this.healer.useSkill(3);
                        }
                        this.animating = true;
                        more = true;
                        break;
                    case 34:// 移动
                        this.argType = this.script[this.routeLength++];
                        this.argX = this.script[this.routeLength++];
                        this.argY = this.script[this.routeLength++];
                        // An argType ending in 5 names a monster by its tens digit: 25 moves
                        // monsters[2]. setCellType stores the full argType, not 5, in the grid.
                        if (this.argType % 10 == 5) {
                            // The old cell is cleared before the new one is written, so the unit
                            // does not end up in two grid cells.
                            this.clearCell(this.monsters[this.argType / 10].gridX,
                                    this.monsters[this.argType / 10].gridY);
                            this.monsters[this.argType / 10].setTarget(this.argX, this.argY, 0);
                            this.setCellType(this.argX, this.argY, this.argType);
                            int[] arr = this.toScreenPosition(this.argX, this.argY);
                            // The screen position is shifted by screenWidth minus mapPixelWidth.
                            // The y position below is shifted the same way by the height
                            // difference.
                            this.monsters[this.argType / 10].posX = arr[0] + (this.screenWidth - this.mapPixelWidth);
                            // Bits 12 to 15 of a map cell hold a height of 0 to 15, and each step
                            // lifts the sprite 8 pixels. A cell value of 0x3000 raises it by 24.
                            this.monsters[this.argType / 10].posY = arr[1]
                                    + (this.screenHeight - this.mapPixelHeight)
                                    - ((this.mapData[this.argY][this.argX] & 61440) >>> 12) * 8;
                            this.monsters[this.argType / 10].state = 0;
                        } else if (this.argType == 9) {
                            this.clearCell(this.hero.gridX, this.hero.gridY);
                            this.hero.setTarget(this.argX, this.argY, 0);
                            this.setCellType(this.argX, this.argY, this.argType);
                            int[] arr = this.toScreenPosition(this.argX, this.argY);
                            this.hero.posX = arr[0] + (this.screenWidth - this.mapPixelWidth);
                            this.hero.posY = arr[1] + (this.screenHeight - this.mapPixelHeight)
                                    - ((this.mapData[this.argY][this.argX] & 61440) >>> 12) * 8;
                            this.hero.state = 0;
                        }
                        more = true;
                        this.animating = true;
                        break;
                    case 35:
                        /* character move */
                        this.argType = this.script[this.routeLength++];
                        if (this.argType == 4) {
                            this.finishMove(this.healer);
                        }
                        this.animating = true;
                        more = true;
                        break;
                    case 36:
                        /* BOSS action */
                        this.hero.state = 6;
                        this.hero.frameTick = 0;
                        this.animating = true;
                        more = true;
                        break;
                    case 37:
                        /* Wait for damage to begin */
                        if (this.dialogImages == null) {
                            this.mapLayer.reset();
                        }
                        // The check against 261 keeps the healer's frame from being reset to 0 on
                        // every call after mapLayer's frameTick reaches 5.
                        if (this.mapLayer.frameTick >= 5 && !this.actionReady && this.healer.stateCode != 261) {
                            this.healer.stateCode = 261;
                            this.healer.frame = 0;
                        }
                        if (this.actionReady) {
                            this.dialogImages[0] = null;
                            this.dialogImages[1] = null;
                            this.dialogImages = null;
                            // Requested right after dropping the last references to both dialog
                            // images.
                            System.gc();
                            this.animating = true;
                        }
                        break;
                    case 100:
                        // Bit 512 of screenState is kept and the script byte is added to it. A
                        // screenState of 513 with a byte of 3 becomes 515.
                        this.screenState = (short) ((this.screenState & 512) + this.script[this.routeLength++]);
                        if (this.screenState == 514) {
                            this.animTick = 1;
                            this.menuIndex = 0;
                            this.battleStarted = false;
                            this.resetFade();
                            this.busy = false;
                        } else if (this.screenState == 516) {
                            this.stateTimer = 0;
                            this.animTick2 = 0;
                            this.introPage = 0;
                        }
                        // Moving cameraY off 1 lets checkTriggers fire again. This opcode does not
                        // set more, so the loop stops here.
                        this.cameraY = 3;
                        break;
                }
            }
        }
    }

    /**
     * Selects the first actor not in state 5 or 7, searching monsters, npcs, items2, items, hero,
     * then mapLayer. It returns the cellGrid code under that actor and leaves the cursor on its
     * cell. It returns 0 when none qualifies.
     */
    private int findTarget() {
        this.actionCode = 0;
        if (this.itemCounts[0] > 0) {
            for (int i = 0; i < this.monsters.length; i++) {
                if (this.monsters[i].state != 7 && this.monsters[i].state != 5) {
                    this.selectCell(this.monsters[i].gridX, this.monsters[i].gridY);
                    // cellGrid is indexed [y][x].
                    this.actionCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actionCode;
                }
            }
        }
        if (this.itemCounts[1] > 0) {
            for (int i = 0; i < this.npcs.length; i++) {
                if (this.npcs[i].state != 7 && this.npcs[i].state != 5) {
                    this.selectCell(this.npcs[i].gridX, this.npcs[i].gridY);
                    this.actionCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actionCode;
                }
            }
        }
        if (this.itemCounts[2] > 0) {
            for (int i = 0; i < this.items2.length; i++) {
                if (this.items2[i].state != 7 && this.items2[i].state != 5) {
                    this.selectCell(this.items2[i].gridX, this.items2[i].gridY);
                    this.actionCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actionCode;
                }
            }
        }
        if (this.itemCounts[3] > 0) {
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i].state != 7 && this.items[i].state != 5) {
                    this.selectCell(this.items[i].gridX, this.items[i].gridY);
                    this.actionCode = this.cellGrid[this.cursorY][this.cursorX];
                    return this.actionCode;
                }
            }
        }
        if (this.itemCounts[4] > 0) {
            if (this.hero.state != 7 && this.hero.state != 5) {
                this.selectCell(this.hero.gridX, this.hero.gridY);
                this.actionCode = this.cellGrid[this.cursorY][this.cursorX];
                return this.actionCode;
            }
        }
        if (this.itemCounts[5] > 0) {
            if (this.mapLayer.state != 7 && this.mapLayer.state != 5) {
                this.selectCell(this.mapLayer.gridX, this.mapLayer.gridY);
                this.actionCode = this.cellGrid[this.cursorY][this.cursorX];
                return this.actionCode;
            }
        }
        return this.actionCode;
    }

    /**
     * With fadeOut false, the cell becomes the new cursor origin. Otherwise cursorMoved records
     * whether the cursor left that origin. The selection step always restarts at 0.
     */
    private void selectCell(int cellX, int cellY) {
        if (!this.fadeOut) {
            // remember the cell as the origin of the cursor
            int[] origin = this.cursorOrigin;
            this.cursorX = cellX;
            origin[0] = cellX;
            int[] origin2 = this.cursorOrigin;
            this.cursorY = cellY;
            origin2[1] = cellY;
        } else {
            this.cursorX = cellX;
            this.cursorY = cellY;
            if (this.cursorOrigin[0] == this.cursorX && this.cursorOrigin[1] == this.cursorY) {
                this.cursorMoved = false;
            } else {
                this.cursorMoved = true;
            }
        }
        this.refreshCursor();
        this.selectionStep = 0;
    }

    private void setCellType(int cellX, int cellY, int cellType) {
        this.cellGrid[cellY][cellX] = (byte) cellType;
    }

    /**
     * Fills attackRange with rows of {x, y, excluded}. Range 1 gives the 4 orthogonal neighbours.
     * Range 2 gives 20 cells: 4 straight at distance 3, 12 in the lines at distance 2, and 4
     * diagonals.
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
            // i runs from -1 to 1, so the indices are 4 to 6 for row y-2, 7 to 9 for row y+2, 10
            // to 12 for column x-2 and 13 to 15 for column x+2.
            for (i = -1; i < 2; i++) {
                this.attackRange[(4 + i) + 1][0] = (byte) (cellX + i);
                this.attackRange[(4 + i) + 1][1] = (byte) (cellY - 2);
                this.attackRange[(7 + i) + 1][0] = (byte) (cellX + i);
                this.attackRange[(7 + i) + 1][1] = (byte) (cellY + 2);
                this.attackRange[(10 + i) + 1][0] = (byte) (cellX - 2);
                this.attackRange[(10 + i) + 1][1] = (byte) (cellY + i);
                this.attackRange[(13 + i) + 1][0] = (byte) (cellX + 2);
                this.attackRange[(13 + i) + 1][1] = (byte) (cellY + i);
            }
            // The four diagonal neighbours.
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
            // A flag of 1 excludes cells outside the 20 by 20 grid, coordinates 0 to 19.
            if (this.attackRange[i][0] < 0 || this.attackRange[i][0] > 19 || this.attackRange[i][1] < 0
                    || this.attackRange[i][1] > 19) {
                this.attackRange[i][2] = 1;
            } else if (Math.abs(this.cellIndex(this.cursorPos[0], this.cursorPos[1])
                    - this.cellIndex(this.attackRange[i][0], this.attackRange[i][1])) > range) {
                this.attackRange[i][2] = 1;
            }
        }
    }

    /**
     * unitStats[num][1] is a level from 0 to 4. Going up costs 200, 250, 400 and 500 bonus, so 0
     * to 4 costs 1350 in all. Level 4 and above is refused before any cost is checked.
     */
    private void strengthenUnit(int num) {
        short tempLevel = (short) this.unitStats[num][1];
        if (tempLevel >= 4) {
            this.dialogText = "无法继续强化";
            return;
        }
        switch (this.unitStats[num][1]) {
            case 0:
                if (this.bonus >= 200) {
                    this.unitStats[num][1]++;
                    this.bonus = (short) (this.bonus - 200);
                }
                break;
            case 1:
                if (this.bonus >= 250) {
                    this.bonus = (short) (this.bonus - 250);
                    this.unitStats[num][1]++;
                }
                break;
            case 2:
                if (this.bonus >= 400) {
                    this.bonus = (short) (this.bonus - 400);
                    this.unitStats[num][1]++;
                }
                break;
            case 3:
                if (this.bonus >= 500) {
                    this.bonus = (short) (this.bonus - 500);
                    this.unitStats[num][1]++;
                }
                break;
        }
        // The message depends on whether the level changed: a rise means it was upgraded, no
        // change means too little bonus.
        if (tempLevel != this.unitStats[num][1]) {
            this.dialogText = "武器已强化";
        } else {
            this.dialogText = "没有足够魂魄数";
        }
    }

    /**
     * Follows parent links back to the root. Inserting each parent at index 0 makes the vector run
     * from the first node to the given node.
     */
    private Vector buildPath(PathNode node) {
        Vector tempVector = new Vector();
        tempVector.addElement(node);
        while (node.parent != null) {
            node = node.parent;
            tempVector.insertElementAt(node, 0);
        }
        return tempVector;
    }

    /**
     * Starts the first pending event whose condition holds. It does nothing while cameraY is 1,
     * which is the value set whenever an event starts.
     */
    private void checkTriggers() {
        if (this.cameraY == 1) {
            return;
        }
        // At most 5 slots. A slot type of 0 ends the scan, so active slots must sit at the front.
        for (int i = 0; i < 5; i++) {
            if (this.eventValues[i][1] == 0) {
                return;
            }
            if (this.eventValues[i][1] == 1) {
                if (this.screenState != 513) {
                    continue;
                }
                // activeIndex is kept so script opcode 9 can remove this trigger once it has run.
                this.activeIndex = i;
                this.frameCounter = this.eventValues[i][0];
                this.fadeOut = true;
                this.cameraY = 1;
                this.busy = false;
                this.animating = true;
                // canSave set true lets the next move opcode, 11 or 30, read its arguments.
                this.canSave = true;
                this.actionReady = true;
                this.stateTimer = 0;
                return;
            } else if (this.eventValues[i][1] == 2) {
                // Fires once per nonzero difficulty, which is reset to 0 here.
                if (this.difficulty > 0) {
                    this.frameCounter = this.eventValues[i][0];
                    this.cameraY = 1;
                    this.busy = false;
                    this.animating = true;
                    this.canSave = true;
                    this.actionReady = true;
                    this.fadeOut = true;
                    this.stateTimer = 0;
                    this.animTick2 = 0;
                    this.difficulty = 0;
                    return;
                }
            } else if (this.eventValues[i][1] == 3 && this.dropType > 0) {
                this.frameCounter = this.eventValues[i][0];
                this.cameraY = 1;
                this.animating = true;
                // Drop types 1 to 7 add one to buffCounts[dropType - 1]. Types 8 and 9 set a
                // unitStats entry instead.
                if (this.dropType <= 7) {
                    byte[] arr = this.buffCounts;
                    int i2 = this.dropType - 1;
                    arr[i2] = (byte) (arr[i2] + 1);
                } else if (this.dropType == 8) {
                    this.unitStats[3][0] = 17;
                } else if (this.dropType == 9) {
                    this.unitStats[7][0] = 19;
                }
                return;
            }
        }
    }

    /**
     * index counts only the buff slots with a nonzero count. Example: with buffCounts {0, 2, 0, 1,
     * ...}, index 0 applies slot 1 and index 1 applies slot 3. The chosen buff is applied once and
     * its count drops by one. An index beyond the available buffs changes nothing.
     */
    public void applyBuff(Effect effect, byte index) {
        byte counter = 0;
        for (short i = 0; i < 7; i++) {
            if (this.buffCounts[i] > 0) {
                if (counter == index) {
                    switch (i) {
                        case 0:
                            effect.health += 100;
                            // health is capped at getDefense() and cooldown at getHealthBonus().
                            // Cases 5 and 6 raise the base values as well and have no cap.
                            if (effect.health >= effect.getDefense()) {
                                effect.health = effect.getDefense();
                            }
                            break;
                        case 1:
                            effect.health += 200;
                            if (effect.health >= effect.getDefense()) {
                                effect.health = effect.getDefense();
                            }
                            break;
                        case 2:
                            effect.cooldown += 20;
                            if (effect.cooldown >= effect.getHealthBonus()) {
                                effect.cooldown = effect.getHealthBonus();
                            }
                            break;
                        case 3:
                            effect.cooldown += 50;
                            if (effect.cooldown >= effect.getHealthBonus()) {
                                effect.cooldown = effect.getHealthBonus();
                            }
                            break;
                        case 4:
                            effect.health = effect.getDefense();
                            effect.cooldown = effect.getHealthBonus();
                            break;
                        case 5:
                            effect.health += 50;
                            effect.baseDefense += 50;
                            break;
                        case 6:
                            effect.cooldown += 10;
                            effect.baseHealth += 10;
                            break;
                    }
                    byte[] arr = this.buffCounts;
                    arr[i] = (byte) (arr[i] - 1);
                    return;
                }
                counter++;
            }
        }
    }
}
