/*
 * Tracks one enemy's health, position and animation on the shared game canvas. attack() records
 * capped damage, faces the source and returns the proportional exp. draw(), called each tick,
 * shows the damage number and applies it to health when the animation ends. On a kill it updates
 * souls, killCount and actionQueue, and it may switch the canvas to state 20 to end the stage.
 * States are plain ints: 0 idle, 1 walking, 2 attacking, 3 hit reaction, 4 effect, 5 idle with
 * endImage, 6 dying and 7 finished; anything else draws nothing.
 */
package game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for enemies. draw() runs a per-frame state machine and subclasses supply the sprite
 * drawing, beginAttack() and spawn().
 */
abstract class Monster {
    public int pendingDamage;
    public int maxHealth;
    public short power;
    public short expReward;
    public short health;
    public short level;
    /**
     * When set, the idle case draws an animated sleep overlay.
     */
    public boolean asleep;
    public int direction;
    protected short clipHeight = 128;
    protected short clipWidth = 128;
    public int state;
    public short frameTick;
    /**
     * Numeric enemy type; Hero.splashDamage adds it to 40 to scale damage, and chapter 4 checks
     * for kind 8.
     */
    public int kind;
    public int posX;
    public int gridX;
    public int posY;
    public int gridY;
    public spook game;

    public Monster() {
        this.pendingDamage = 0;
        this.asleep = false;
    }

    public void draw(Graphics g) {
        // frameTick advances only while gliding is false. It wraps to 0 before short's 32767
        // limit so the modulo checks and >= thresholds never see a negative tick.
        if (!game.gameCanvas.gliding) {
            this.frameTick++;
            if (this.frameTick >= 32766) {
                this.frameTick = 0;
            }
        }
        byte stepX = 0;
        byte stepY = 0;
        // Directions 0..3 map to a 2-pixel diagonal nudge passed to drawPose; any other
        // direction leaves both steps at 0.
        switch (this.direction) {
            case 0:
                stepX -= 2;
                stepY += 2;
                break;
            case 1:
                stepX += 2;
                stepY -= 2;
                break;
            case 2:
                stepX += 2;
                stepY += 2;
                break;
            case 3:
                stepX -= 2;
                stepY -= 2;
                break;
        }
        switch (this.state) {
            case 0:
                drawIdle(g);
                if (this.asleep) {
                    // The sleep overlay cycles every 12 ticks: one glyph on ticks 0 to 3, two
                    // glyphs on 4 to 7 and none on 8 to 11.
                    if (this.frameTick % 12 < 4) {
                        g.setClip(this.posX + game.gameCanvas.offsetX + 6, this.posY + game.gameCanvas.offsetY - 24, 6, 10);
                        g.drawImage(game.gameCanvas.sleepImage, ((this.posX + game.gameCanvas.offsetX) - 7) + 6, this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
                    } else if (this.frameTick % 12 < 8) {
                        g.setClip(this.posX + game.gameCanvas.offsetX + 6, this.posY + game.gameCanvas.offsetY - 24, 6, 10);
                        g.drawImage(game.gameCanvas.sleepImage, ((this.posX + game.gameCanvas.offsetX) - 7) + 6, this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
                        g.setClip(this.posX + game.gameCanvas.offsetX, this.posY + game.gameCanvas.offsetY - 28, 7, 10);
                        g.drawImage(game.gameCanvas.sleepImage, this.posX + game.gameCanvas.offsetX, this.posY + game.gameCanvas.offsetY - 28, 4 | 16);
                    }
                    g.setClip(0, 0, this.clipWidth, this.clipHeight);
                }
                // The damage number climbs 2 extra pixels per draw on top of the normal tick.
                // Health changes only once the tick reaches 24, so attack() just records the
                // amount.
                if (this.pendingDamage > 0) {
                    this.frameTick = (short) (this.frameTick + 2);
                    game.gameCanvas.drawNumber(g, Math.abs(this.pendingDamage), (this.posX + game.gameCanvas.offsetX) - 2, (this.posY + game.gameCanvas.offsetY) - this.frameTick - 8);
                    if (this.frameTick >= 24) {
                        this.health = (short) (this.health - this.pendingDamage);
                        this.pendingDamage = 0;
                        if (this.health <= 0) {
                            // Each kill adds 100 to both souls and soulsGained, and the dead
                            // monster is queued in actionQueue, which is created on first use.
                            game.gameCanvas.souls += 100;
                            game.gameCanvas.soulsGained += 100;
                            if (game.gameCanvas.actionQueue == null) {
                                game.gameCanvas.actionQueue = new Vector<>();
                            }
                            game.gameCanvas.actionQueue.addElement(this);
                            game.gameCanvas.killCount++;
                            if (game.gameCanvas.chapter == 1) {
                                // In chapter 1 the stage ends once the kill count reaches the
                                // number of zombies: the current state is parked in pendingCode
                                // and state 20 takes over.
                                if (game.gameCanvas.killCount >= game.gameCanvas.zombies.length) {
                                    game.gameCanvas.victory = 1;
                                    game.gameCanvas.pendingCode = game.gameCanvas.state;
                                    game.gameCanvas.state = 20;
                                    return;
                                }
                                return;
                            } else if (game.gameCanvas.chapter == 4) {
                                // Only element 0 is checked, so the stage ends when the first
                                // monster in the queue is kind 8.
                                if (((Monster) game.gameCanvas.actionQueue.elementAt(0)).kind == 8) {
                                    game.gameCanvas.victory = 1;
                                    game.gameCanvas.pendingCode = game.gameCanvas.state;
                                    game.gameCanvas.state = 20;
                                }
                                System.gc();
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                drawWalking(g);
                return;
            case 2:
                drawAttacking(g);
                return;
            case 3:
                drawPose(g, stepX, stepY);
                // hitResult is set by Hero.rollDamage: 0 shows no overlay, 1 shows dialogImages[0],
                // and 2 shows dialogImages[1].
                if (game.gameCanvas.hitResult != 0) {
                    if (game.gameCanvas.hitResult == 1) {
                        g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX + 6, this.posY + game.gameCanvas.offsetY - 32, 4 | 16);
                    } else {
                        g.drawImage(game.gameCanvas.dialogImages[1], this.posX + game.gameCanvas.offsetX + 6, this.posY + game.gameCanvas.offsetY - 32, 4 | 16);
                    }
                }
                // After 4 ticks the reaction ends, and actionReady lets the turn continue.
                if (this.frameTick >= 4) {
                    this.state = 0;
                    this.frameTick = 0;
                    game.gameCanvas.actionReady = true;
                    return;
                }
                return;
            case 4:
                drawPose(g, stepX, stepY);
                byte width = game.gameCanvas.cursorPos[0];
                byte height = game.gameCanvas.cursorPos[1];
                // This is the same centred effect strip as Hero case 5, sized by cursorPos. After
                // 5 ticks it decrements stepCount and sets actionReady, but it always returns to
                // state 0.
                g.setClip(this.posX + game.gameCanvas.offsetX + ((32 - width) / 2), (this.posY + game.gameCanvas.offsetY) - 26 - (height - 32), width, height);
                g.drawImage(game.gameCanvas.dialogImages[1], this.posX + game.gameCanvas.offsetX + ((32 - width) / 2) - (this.frameTick / 2) * width, (this.posY + game.gameCanvas.offsetY) - 26 - (height - 32), 4 | 16);
                g.setClip(0, 0, this.clipWidth, this.clipHeight);
                if (this.frameTick >= 5) {
                    this.frameTick = 0;
                    this.state = 0;
                    game.gameCanvas.stepCount--;
                    game.gameCanvas.actionReady = true;
                    return;
                }
                return;
            case 5:
                drawIdle(g);
                g.drawImage(game.gameCanvas.endImage, this.posX + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 28, 4 | 16);
                return;
            case 6:
                // Dying loads a one-image dialogImages from record 3 when none is loaded. It plays
                // the 38-px burst on ticks 4 and 5, then moves to state 7, which draws nothing.
                if (game.gameCanvas.dialogImages == null) {
                    game.gameCanvas.dialogImages = new Image[1];
                    game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readRecord(3), 2);
                }
                drawDying(g);
                if (this.frameTick >= 4) {
                    g.setClip(this.posX + game.gameCanvas.offsetX + (-3), (this.posY + game.gameCanvas.offsetY) - 24, 38, 38);
                    g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX + (-3) - ((this.frameTick - 4) * 38), this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
                    g.setClip(0, 0, this.clipWidth, this.clipHeight);
                    if (this.frameTick >= 6) {
                        this.state = 7;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    abstract void drawPose(Graphics graphics, int deltaX, int deltaY);

    abstract void drawAttacking(Graphics graphics);

    abstract void drawDying(Graphics graphics);

    abstract void drawWalking(Graphics graphics);

    abstract void drawIdle(Graphics graphics);

    abstract void releaseImages();

    /**
     * Records damage for display, capped at current health; zero or negative dmg records 0. It
     * returns expReward*pendingDamage/maxHealth, so maxHealth must be non-zero. For example, 300*140/280
     * = 150.
     */
    public int attack(int dmg, int newState, int srcX, int srcY) {
        if (dmg > 0) {
            if (this.health >= dmg) {
                this.pendingDamage = dmg;
            } else {
                this.pendingDamage = this.health;
            }
        } else {
            this.pendingDamage = 0;
        }
        this.frameTick = 0;
        this.state = newState;
        // direction turns toward the source cell, which also sets the nudge passed to drawPose.
        this.direction = game.gameCanvas.directionOf(this.gridX, this.gridY, srcX, srcY);
        return (this.expReward * this.pendingDamage) / this.maxHealth;
    }

    /**
     * Called once by updateUnitAction, ten ticks after actionReady; kinds 9 and 10 release their
     * attack art here.
     */
    void endAttack() {
    }

    abstract void beginAttack();

    abstract void spawn(int gridX, int gridY, int direction);
}
