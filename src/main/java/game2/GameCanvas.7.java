package game2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public Image backBuffer;
    public Image backImage;
    public int bonusCount;
    private int elapsedTicks;
    private int frameCount;
    public Leader hero2;
    public Monster[] monsters;
    public Npc[] npcs;
    public Pickup[] items2;
    public Item[] items;
    public Hero hero;
    public byte difficulty;
    /** Reward picked after the result screen; 0 means none. */
    public byte dropType;
    public int targetX;
    public int targetY;
    public byte cursorRow;
    public boolean actionReady;
    /** True while the view glides toward targetX/targetY. */
    public boolean hasMoreTurns;
    private boolean confirmed;
    private boolean hasFirstTarget;
    public boolean busy = false;
    private int actionCode;
    /** Number of defeated units, compared against the unit array lengths. */
    public byte cursorState;
    public int totalBonus;
    public short state;
    public int stepCount;
    public int[] viewPos;
    /** State entered once the result sequence has finished. */
    public short loadedScreen;
    public short cellSize;
    public byte menuIndex;
    public int cameraY;
    public byte chapter;
    public short screenState;
    private int hitFlashTimer;
    public Image[] dialogImages;
    private spook random;
    public SkillPanel archer;
    public AbilityPanel archer2;
    public SummonPanel healer;
    public ItemPanel itemMenu;
    public short stateTimer = 0;
    public Vector actionQueue;

    /**
     * Runs one tick. checkTriggers always runs first. When cameraY is 1 the script runs instead of
     * the screen logic.
     */
    private void update() {
        checkTriggers();
        if (this.cameraY == 1) {
            runScript();
        } else {
            // Only the low 8 bits of screenState select the screen. Any value whose low byte is 3
            // runs this logic.
            switch (screenState & 0xFF) {
                case 3:
                    // While the view glides, the whole state machine is paused. State handling
                    // resumes on the tick after viewPos reaches the target.
                    if (!hasMoreTurns) {
                        switch (state) {
                            case 3:
                                this.applyCursorMove();
                                break;
                            case 4:
                                // Victory condition depends on the chapter
                                if (this.chapter == 0) {
                                    if (this.cursorState >= this.monsters.length) {
                                        // Every ending sets difficulty to 1 together with state
                                        // 20.
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 1) {
                                    if (this.cursorState >= this.monsters.length)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 2) {
                                    if (this.npcs[0].state == 7)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 3) {
                                    if (this.cursorState >= monsters.length + npcs.length)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 4) {
                                    if (this.items[0].state == 7)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 5) {
                                    // cursorState is a byte, so this total of array lengths, like
                                    // the single-array checks, must stay at or below 127 or the
                                    // check can never pass.
                                    if (this.cursorState >= this.monsters.length + this.npcs.length + this.items2.length + this.items.length)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 6) {
                                    if (this.hero.state == 7)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 7) {
                                    if (this.cursorState >= this.monsters.length + this.npcs.length + this.items2.length + this.items.length)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                } else if (this.chapter == 8)
                                {
                                    if (this.hero2.state == 7)
                                    {
                                        this.difficulty = 1;
                                        this.state = 20;
                                    }
                                }
                                break;
                            case 5:
                                this.applyCursorMove();
                                break;
                            case 6:
                                // Cleared on every tick in this state, whether or not anything
                                // else happens.
                                busy = false;
                                // Only codes 1 to 4 open a panel. For any other code nothing is
                                // added and state 6 is left unchanged.
                                switch (this.actionCode) {
                                    case 1:
                                        this.addPanel(this.itemMenu, 1);
                                        break;
                                    case 2:
                                        this.addPanel(this.archer, 2);
                                        break;
                                    case 3:
                                        this.addPanel(this.archer2, 3);
                                        break;
                                    case 4:
                                        this.addPanel(this.healer, 4);
                                        break;
                                }
                                break;
                            case 7:
                                this.applyCursorMove();
                                break;
                            case 8:
                                busy = false;
                                // Nothing happens until actionReady is set. The queue is then set
                                // to null, so state 16 skips state 17 and goes to 18 or to
                                // loadedScreen.
                                if (this.actionReady) {
                                    this.state = 16;
                                    this.stateTimer = 0;
                                    if (this.actionQueue != null) {
                                        this.actionQueue.removeAllElements();
                                        this.actionQueue = null;
                                    }
                                    // Indexes 0 and 1 are written without a null check, so
                                    // dialogImages must exist with at least two slots when this
                                    // branch runs.
                                    this.dialogImages[0] = null;
                                    this.dialogImages[1] = null;
                                    this.dialogImages = null;
                                    this.cursorRow = 0;
                                    System.gc();
                                    this.loadedScreen = 4;
                                    this.confirmed = true;
                                    this.highlightCursor();
                                    // The same menuIndex choice follows every confirmed action in
                                    // states 8, 11 and 14: 4 when hasFirstTarget is set, otherwise
                                    // 0.
                                    if (this.hasFirstTarget)
                                    {
                                        this.menuIndex = 4;
                                    } else {
                                        this.menuIndex = 0;
                                    }
                                }
                                break;
                            case 10:
                            case 13:
                                this.applyCursorMove();
                                break;
                            case 11:
                                busy = false;
                                // Waits until both actionReady is set and stepCount has run down
                                // to 0 or below.
                                if (this.actionReady && this.stepCount <= 0)
                                {
                                    // Each affected unit gets the panel's effect with a chance of level * 2 in 120
                                    switch (this.actionCode) {
                                        case 1:
                                            // Codes 1 and 4 act only for menuIndex 0 or 2, and
                                            // code 2 only for 1 or 2. Code 3 changes nothing. The
                                            // queue must be non-null here and hold Actor objects
                                            // for code 1 and Effect objects for codes 2 and 4, or
                                            // the cast fails.
                                            if (this.menuIndex == 0 || this.menuIndex == 2) {
                                                for (int i = 0; i < this.actionQueue.size(); i++) {
                                                    Actor actor = (Actor) this.actionQueue.elementAt(i);
                                                    // With level 10 the roll must be below 20 to mark
                                                    // the actor.
                                                    if (random.randomUpTo(120) < this.itemMenu.level * 2) {
                                                        actor.marked = true;
                                                    }
                                                    actor = null;
                                                    System.gc();
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (this.menuIndex == 1 || this.menuIndex == 2) {
                                                for (int i = 0; i < this.actionQueue.size(); i++) {
                                                    Effect effect = (Effect) this.actionQueue.elementAt(i);
                                                    if (random.randomUpTo(120) < this.archer.level * 2) {
                                                        effect.bonus++;
                                                    }
                                                    effect = null;
                                                    System.gc();
                                                }
                                            }
                                            break;
                                        case 4:
                                            if (this.menuIndex == 0 || this.menuIndex == 2) {
                                                for (int i = 0; i < this.actionQueue.size(); i++) {
                                                    Effect effect = (Effect) this.actionQueue.elementAt(i);
                                                    if (random.randomUpTo(120) < this.healer.level * 2) {
                                                        // Integer division rounds the gain down. Power 25
                                                        // becomes 25 + 250 / 100 = 27, and power below 10
                                                        // gains nothing.
                                                        effect.power += effect.power * 10 / 100;
                                                    }
                                                    effect = null;
                                                    System.gc();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Clean-up runs after the effects, so the queue is still
                                    // filled while they are applied.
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
                                    this.confirmed = true;
                                    this.highlightCursor();
                                    if (this.hasFirstTarget)
                                    {
                                        this.menuIndex = 4;
                                    } else {
                                        this.menuIndex = 0;
                                    }
                                    this.state = 16;
                                    this.stateTimer = 0;
                                }
                                break;
                            case 14:
                                busy = false;
                                if (this.actionReady)
                                {
                                    this.highlightCursor();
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
                                    this.confirmed = true;
                                    // Unlike states 8 and 11, this path also resets stepCount.
                                    this.stepCount = 0;
                                    if (this.hasFirstTarget)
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
                                // State 16 waits 10 ticks, counted from the reset on entry.
                                this.stateTimer++;
                                if (this.stateTimer >= 10) {
                                    // A non-empty queue leads to state 17 with every queued actor
                                    // restarted at state 6, frame 0. Otherwise the state is 18 if
                                    // bonusCount is positive, or else loadedScreen.
                                    if (this.actionQueue != null && this.actionQueue.size() > 0) {
                                        this.state = 17;
                                        this.stateTimer = 0;
                                        for (int i = 0; i < this.actionQueue.size(); i++) {
                                            Actor actor = (Actor) this.actionQueue.elementAt(i);
                                            actor.state = 6;
                                            actor.frame = 0;
                                            actor = null;
                                            System.gc();
                                        }
                                    } else if (this.bonusCount > 0) {
                                        this.state = 18;
                                    } else {
                                        // After states 8, 11 and 14 this is 4, set before they
                                        // enter state 16.
                                        this.state = this.loadedScreen;
                                    }
                                }
                                break;
                            case 17:
                                {
                                    // Reset on every tick, so it only means something on the tick
                                    // the timer reaches 8.
                                    int maxItemLevel = 0;
                                    stateTimer++;
                                    // State 17 lasts 8 ticks from its entry reset; on that tick
                                    // every queued actor is released. Both actionQueue and
                                    // dialogImages must still be non-null here, because they are
                                    // read before any null check.
                                    if (stateTimer >= 8) {
                                        for (int i = 0; i < this.actionQueue.size(); i++) {
                                            Actor actor = (Actor) this.actionQueue.elementAt(i);
                                            this.releaseItem(actor);
                                            // Keeps the highest rank below 9, so ranks 9 and up
                                            // never choose a drop table. For example, ranks 3, 7
                                            // and 9 give 7.
                                            if (actor.rank < 9)
                                            {
                                                if (maxItemLevel == 0) {
                                                    maxItemLevel = actor.rank;
                                                } else if (actor.rank >= maxItemLevel) {
                                                    maxItemLevel = actor.rank;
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
                                        // State 18 follows even when no rank qualified for a drop.
                                        this.state = 18;
                                        // Drop table chosen by the highest rank found
                                        if (maxItemLevel > 0) {
                                            // Each band is a width of the roll. For rank 5, 60 +
                                            // 60 + 20 + 20 values give drops 1 to 4, and higher
                                            // rolls give 0.
                                            int itemRand = this.random.randomUpTo(200);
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
                                                // At rank 8, chapters 4 and 5 always give a fixed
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
                        // hasMoreTurns is cleared on the same tick the last step lands on the
                        // target.
                        if (this.targetX == this.viewPos[0] && this.targetY == this.viewPos[1]) {
                            this.hasMoreTurns = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
