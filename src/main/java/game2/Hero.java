/*
 * Holds one player unit's stats, skill table and sprite images, and drives its on-screen behaviour
 * through draw(), which is called once per tick. draw() picks a case from the low byte of state,
 * while a zero high byte stops it from drawing anything. Actions start in beginItemUse, takeHit or
 * a subclass's beginAttack and castSkill, which set state and reset frame; draw then animates the
 * action and usually returns state to 256. Damage and healing go through takeHit into
 * pendingDamage and reach health only when draw finishes the number animation. Units coordinate
 * through shared fields on game.gameCanvas such as actionQueue, menuIndex, actionReady, hitResult,
 * stepCount, dialogImages and cursorPos.
 */
package game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Hero {
    /**
     * Signed amount waiting to be applied by draw: positive is damage and negative is healing, and
     * health stays unchanged until the number animation ends.
     */
    public int pendingDamage;
    public int spriteHeight;
    public short armor;
    public short mp;
    public Image poseImage;
    public Image walkImage;
    public Image idleImage;
    public short moveRange;
    public short baseAttack;
    public short baseMaxHealth;
    public short baseMaxMp;
    public short exp;
    public short health;
    public short skillPower;
    /**
     * Saved by takeHit so that the case 5 effect in draw can return to the state the unit had
     * before the hit.
     */
    public short previousState;
    /**
     * Per-unit animation counter; draw advances it each tick, and each state case compares it
     * against its own end threshold.
     */
    public short frame;
    public short weapon;
    public int posY;
    public int posX;
    public int row;
    public int column;
    public short level;
    /**
     * Direction 0 to 3; it picks the sprite strip column in the draw methods and the 2-pixel nudge
     * passed to drawPose.
     */
    public byte facing;
    /**
     * One row per skill: column 0 is the unlocked flag, 3 is the mp cost, 4 is the power
     * multiplier, and 5 is the level at which onLevelUp unlocks it.
     */
    public byte[][] skills = new byte[4][6];
    public int spriteWidth;
    /**
     * The high byte must be non-zero for draw to act, and the low byte chooses the case: 256 is
     * idle (case 0), 258 attack, 259 skill cast, 261 hit effect, 262 item use, and 265 has low
     * byte 9, so it falls to default.
     */
    public short state;
    /**
     * Full-screen clip that is restored after every clipped draw, so later drawing is not cut to a
     * sprite frame.
     */
    protected short clipWidth = 128;
    protected short clipHeight = 128;
    protected spook game;

    public Hero() {
        this.pendingDamage = 0;
        this.state = 0;
    }

    /**
     * Drops all three sprite images and requests a collection; loadImages reloads only images that
     * are null, so this must run before a reload can pick up different strips.
     */
    public void releaseImages() {
        if (this.idleImage != null) {
            this.idleImage = null;
        }
        if (this.walkImage != null) {
            this.walkImage = null;
        }
        if (this.poseImage != null) {
            this.poseImage = null;
        }
        Runtime.getRuntime().gc();
    }

    abstract void drawPose(Graphics graphics, int deltaX, int deltaY);

    abstract void drawAttacking(Graphics graphics);

    abstract void drawDying(Graphics graphics);

    abstract void drawWalking(Graphics graphics);

    public void drawIdle(Graphics g) {
        // Frames are spriteWidth wide and picked by facing, centred in a 32-px cell plus 1 and
        // raised by spriteHeight-13. For Warrior (20x32) x gains 7, y is posY-19, and facing 2 shifts
        // the strip 40 px.
        g.setClip(this.posX + game.gameCanvas.offsetX + ((32 - this.spriteWidth) / 2) + 1, (this.posY - (this.spriteHeight - 13)) + game.gameCanvas.offsetY, this.spriteWidth, this.spriteHeight);
        g.drawImage(this.idleImage, (this.posX + game.gameCanvas.offsetX) - (this.facing * this.spriteWidth) + ((32 - this.spriteWidth) / 2) + 1, (this.posY - (this.spriteHeight - 13)) + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public int computeDamage() {
        // Spends the selected skill's cost from mp on every call, so callers invoke it once
        // per cast. With skillPower 50 and multiplier 75, a divisor of 60 gives 62.
        this.mp = (short) (this.mp - this.skills[game.gameCanvas.menuIndex][3]);
        // The multiplier comes from this hero's skills row chosen by menuIndex, so menuIndex must
        // be a valid row index (0 to 3) when this runs.
        return (this.skillPower * this.skills[game.gameCanvas.menuIndex][4]) / (60 + game.randomUpTo(100) % 5);
    }

    /**
     * A roll below 100 misses (0, hitResult 1), below 900 deals 70%+ of baseAttack (hitResult 0),
     * and otherwise deals double (hitResult 2). For example, baseAttack 40 with a 15 gives
     * 40*85/100 = 34.
     */
    public int rollDamage() {
        int slice = 0;
        int roll = game.randomUpTo(1000);
        if (roll < 100) {
            slice = 0;
            game.gameCanvas.hitResult = 1;
        } else if (roll < 900) {
            slice = (this.baseAttack * (70 + game.randomUpTo(30))) / 100;
            game.gameCanvas.hitResult = 0;
        } else {
            slice = this.baseAttack * 2;
            game.gameCanvas.hitResult = 2;
        }
        return slice;
    }

    /**
     * Loads the idle, walk and pose strips for a role from its bin resource: role 0 uses images 7,
     * 6 and 5, and roles 1 to 3 use 4, 3 and 2. Images already loaded are kept, and any other
     * roleIndex loads nothing. An exception from any load is caught and ends the method, so the
     * remaining images keep their old values.
     */
    public void loadImages(int roleIndex) {
        try {
            if (roleIndex == 0) {
                if (this.idleImage == null) {
                    this.idleImage = game.loadImageFromBytes(game.readBinResource("role0"), 7);
                }
                if (this.walkImage == null) {
                    this.walkImage = game.loadImageFromBytes(game.readBinResource("role0"), 6);
                }
                if (this.poseImage == null) {
                    this.poseImage = game.loadImageFromBytes(game.readBinResource("role0"), 5);
                }
            } else if (roleIndex == 1) {
                if (this.idleImage == null) {
                    this.idleImage = game.loadImageFromBytes(game.readBinResource("role1"), 4);
                }
                if (this.walkImage == null) {
                    this.walkImage = game.loadImageFromBytes(game.readBinResource("role1"), 3);
                }
                if (this.poseImage == null) {
                    this.poseImage = game.loadImageFromBytes(game.readBinResource("role1"), 2);
                }
            } else if (roleIndex == 2) {
                if (this.idleImage == null) {
                    this.idleImage = game.loadImageFromBytes(game.readBinResource("role2"), 4);
                }
                if (this.walkImage == null) {
                    this.walkImage = game.loadImageFromBytes(game.readBinResource("role2"), 3);
                }
                if (this.poseImage == null) {
                    this.poseImage = game.loadImageFromBytes(game.readBinResource("role2"), 2);
                }
            } else if (roleIndex == 3) {
                if (this.idleImage == null) {
                    this.idleImage = game.loadImageFromBytes(game.readBinResource("role3"), 4);
                }
                if (this.walkImage == null) {
                    this.walkImage = game.loadImageFromBytes(game.readBinResource("role3"), 3);
                }
                if (this.poseImage == null) {
                    this.poseImage = game.loadImageFromBytes(game.readBinResource("role3"), 2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Spends the experience for one level once exp reaches 50 plus 100 times the next level, then
     * lets onLevelUp recompute stats from the new level. For example, level 1 with exp 300 costs
     * 250 and leaves exp 50 at level 2. Each call gains at most one level, and level 10 is the
     * ceiling.
     */
    public boolean tryLevelUp() {
        if (this.level >= 10) {
            return false;
        }
        if (this.exp >= 50 + (this.level + 1) * 100) {
            this.exp = (short) (this.exp - ((this.level + 1) * 100 + 50));
            if (this.exp < 0) {
                this.exp = 0;
            }
            this.level++;
            onLevelUp();
            return true;
        }
        return false;
    }

    /**
     * Positive dmg is capped at health as in Monster.attack. Negative dmg is a heal that stays
     * negative so draw adds it, limited so health reaches at most getMaxHealth(). For example,
     * health 100, defense 150 and dmg -80 give pending -50, ending at 150.
     */
    public void takeHit(int dmg, short newState, int srcX, int srcY) {
        if (dmg > 0) {
            if (this.health >= dmg) {
                this.pendingDamage = dmg;
            } else {
                this.pendingDamage = this.health;
            }
        } else if (dmg < 0) {
            if (this.health - dmg > getMaxHealth()) {
                this.pendingDamage = this.health - getMaxHealth();
            } else {
                this.pendingDamage = dmg;
            }
        } else {
            this.pendingDamage = 0;
        }
        // Restarting frame and saving the old state let the hit effect in draw run from its first
        // frame and return to the previous state afterwards.
        this.frame = 0;
        this.previousState = this.state;
        this.state = newState;
        // The unit turns toward the source cell given by srcX and srcY.
        this.facing = (byte) game.gameCanvas.directionOf(this.column, this.row, srcX, srcY);
    }

    /**
     * Starts the item-use animation (low byte 6 in draw) facing the cursor; when it ends, draw
     * applies the item to the first Hero in actionQueue.
     */
    public void beginItemUse() {
        this.state = 262;
        this.frame = 0;
        updateFacing();
    }

    public void draw(Graphics g) {
        // A zero high byte means the unit is neither drawn nor advanced.
        if ((this.state & 65280) == 0) {
            return;
        }
        // While the canvas is gliding, the animation freezes, so every frame-based threshold waits
        // until gliding stops.
        if (!game.gameCanvas.gliding) {
            this.frame = (short) (this.frame + 1);
            // Wraps before the short limit, so the counter never turns negative.
            if (this.frame >= 32766) {
                this.frame = 0;
            }
        }
        // deltaX and deltaY give drawPose a 2-pixel diagonal nudge per facing; a facing outside 0
        // to 3 leaves both at 0.
        byte deltaX = 0;
        byte deltaY = 0;
        switch (this.facing) {
            case 0:
                deltaX -= 2;
                deltaY += 2;
                break;
            case 1:
                deltaX += 2;
                deltaY -= 2;
                break;
            case 2:
                deltaX += 2;
                deltaY += 2;
                break;
            case 3:
                deltaX -= 2;
                deltaY -= 2;
                break;
        }
        switch (this.state & 255) {
            case 0:
            case 8:
                drawIdle(g);
                // Low byte 8 draws endImage 4 px right of the unit and 28 px above it, on top of
                // the idle frame.
                if ((this.state & 255) == 8) {
                    g.drawImage(game.gameCanvas.endImage, this.posX + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 28, 4 | 16);
                }
                // Damage numbers start 8 px above the unit and rise 2 extra pixels per tick. At
                // frame 24 the damage is subtracted, and a unit at zero health or below is
                // appended to actionQueue, which is created on first use.
                if (this.pendingDamage > 0) {
                    this.frame = (short) (this.frame + 2);
                    game.gameCanvas.drawNumber(g, Math.abs(this.pendingDamage), (this.posX + game.gameCanvas.offsetX) - 2, (this.posY + game.gameCanvas.offsetY) - this.frame - 8);
                    if (this.frame >= 24) {
                        this.health = (short) (this.health - this.pendingDamage);
                        this.pendingDamage = 0;
                        if (this.health <= 0) {
                            if (game.gameCanvas.actionQueue == null) {
                                game.gameCanvas.actionQueue = new Vector<>();
                            }
                            game.gameCanvas.actionQueue.addElement(this);
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Heal numbers start 32 px above the unit and move down. At frame 24, subtracting
                // the negative amount adds the healing to health.
                if (this.pendingDamage < 0) {
                    this.frame = (short) (this.frame + 2);
                    game.gameCanvas.drawNumber(g, Math.abs(this.pendingDamage), (this.posX + game.gameCanvas.offsetX) - 6, (this.posY + game.gameCanvas.offsetY + this.frame) - 8 - 24);
                    if (this.frame >= 24) {
                        this.health = (short) (this.health - this.pendingDamage);
                        this.pendingDamage = 0;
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
                drawPose(g, deltaX, deltaY);
                // frame/2 selects which 26-px frame of dialogImages[0] shows over the caster
                // during the cast.
                g.setClip(this.posX + game.gameCanvas.offsetX + 3, (this.posY + game.gameCanvas.offsetY) - 20, 26, 26);
                g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX + 3 + (-(this.frame / 2)) * 26, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
                g.setClip(0, 0, this.clipWidth, this.clipHeight);
                // computeDamage is called once per cast, so mp is charged once. When the
                // skill's column 1 is 0 the queue is read as Heroes; otherwise it is read as Monsters
                // through splashDamage mode 4.
                if (this.frame >= 5) {
                    this.state = 256;
                    this.frame = 0;
                    // With no actionQueue the cast ends without effect, and since computeDamage is
                    // not called, no mp is spent.
                    if (game.gameCanvas.actionQueue != null) {
                        if (game.gameCanvas.skills[game.gameCanvas.menuIndex][1] == 0) {
                            int dmg = computeDamage() * -1;
                            for (int index = 0; index < game.gameCanvas.actionQueue.size(); index++) {
                                Hero target = (Hero) game.gameCanvas.actionQueue.elementAt(index);
                                // dmg is negative, so takeHit records a heal.
                                target.takeHit(dmg, (short) 261, this.column, this.row);
                                System.gc();
                            }
                            return;
                        }
                        splashDamage(4, computeDamage());
                        return;
                    }
                    return;
                }
                return;
            case 4:
                drawPose(g, deltaX, deltaY);
                // The pose is held for four ticks; then the unit idles and actionReady is set for
                // the next action.
                if (this.frame >= 4) {
                    this.state = 256;
                    this.frame = 0;
                    game.gameCanvas.actionReady = true;
                    return;
                }
                return;
            case 5:
                drawPose(g, deltaX, deltaY);
                // cursorPos holds the effect frame width and height set by castSkill or
                // Minion.beginAttack. The strip is centred on the 32-px cell, and its bottom edge
                // always sits 6 px below posY. For example, 20x38 starts the clip 6 px right of
                // posX and 32 px above posY.
                byte width = game.gameCanvas.cursorPos[0];
                byte height = game.gameCanvas.cursorPos[1];
                g.setClip(this.posX + game.gameCanvas.offsetX + ((32 - width) / 2), (this.posY + game.gameCanvas.offsetY) - 26 - (height - 32), width, height);
                g.drawImage(game.gameCanvas.dialogImages[1], this.posX + game.gameCanvas.offsetX + ((32 - width) / 2) - (this.frame / 2) * width, (this.posY + game.gameCanvas.offsetY) - 26 - (height - 32), 4 | 16);
                g.setClip(0, 0, this.clipWidth, this.clipHeight);
                // When the effect ends, the saved previousState resumes, stepCount drops by one
                // and actionReady is set. If the resumed low byte is 0 or 8, pendingDamage is
                // shown and applied from then on.
                if (this.frame >= 5) {
                    this.frame = 0;
                    this.state = this.previousState;
                    game.gameCanvas.stepCount--;
                    game.gameCanvas.actionReady = true;
                    return;
                }
                return;
            case 6:
                drawPose(g, deltaX, deltaY);
                g.setClip(this.posX + game.gameCanvas.offsetX + 2, (this.posY + game.gameCanvas.offsetY) - 26, 29, 27);
                g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX + 3 + (-(this.frame / 2)) * 29, this.posY + game.gameCanvas.offsetY - 26, 4 | 16);
                g.setClip(0, 0, this.clipWidth, this.clipHeight);
                if (this.frame >= 5) {
                    this.state = 256;
                    // The item target is element 0 of actionQueue and must be a Hero. Setting it
                    // to 261 makes it play the hit effect before its change is shown.
                    Hero target2 = (Hero) game.gameCanvas.actionQueue.elementAt(0);
                    target2.previousState = target2.state;
                    target2.state = 261;
                    target2.frame = 0;
                    // The change made by applyItem is turned into pendingDamage and health is
                    // put back, so draw shows and applies it later. For example, 100 to 130
                    // gives pending -30, health back at 100, and +30 applied later.
                    short oldHealth = target2.health;
                    game.gameCanvas.applyItem(target2, game.gameCanvas.menuIndex);
                    target2.pendingDamage = oldHealth - target2.health;
                    target2.health = (short) (target2.health + target2.pendingDamage);
                    System.gc();
                    game.gameCanvas.stepCount = 1;
                    return;
                }
                return;
            case 7:
                // Dying loads a one-image dialogImages from record 3 only when none is loaded. It
                // then plays the 38-px burst on frames 4 and 5 and moves to 265, whose low byte 9
                // draws nothing.
                if (game.gameCanvas.dialogImages == null) {
                    game.gameCanvas.dialogImages = new Image[1];
                    game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readRecord(3), 2);
                }
                drawDying(g);
                if (this.frame >= 4) {
                    g.setClip(this.posX + game.gameCanvas.offsetX + (-3), (this.posY + game.gameCanvas.offsetY) - 24, 38, 38);
                    g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX + (-3) - ((this.frame - 4) * 38), this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
                    g.setClip(0, 0, this.clipWidth, this.clipHeight);
                    if (this.frame >= 6) {
                        this.state = 265;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Each queued Monster takes power*(40+kind)/50, so power 34 against kind 7 gives 31. The
     * summed exp from attack() goes to expGained and then to exp. The queue must hold only
     * Monsters.
     */
    public void splashDamage(int mode, int power) {
        if (game.gameCanvas.actionQueue != null) {
            game.gameCanvas.expGained = 0;
            for (int index = 0; index < game.gameCanvas.actionQueue.size(); index++) {
                Monster target = (Monster) game.gameCanvas.actionQueue.elementAt(index);
                game.gameCanvas.expGained += target.attack((power * (40 + target.kind)) / 50, mode, this.column, this.row);
                System.gc();
            }
            // exp can pass the level threshold here, but nothing here levels the hero up;
            // tryLevelUp has to be called to spend it.
            this.exp = (short) (this.exp + game.gameCanvas.expGained);
        }
    }

    public void updateFacing() {
        // Faces the cursor cell unless scriptMode is 1.
        if (game.gameCanvas.scriptMode != 1) {
            this.facing = (byte) game.gameCanvas.directionOf(this.column, this.row, game.gameCanvas.cursorX, game.gameCanvas.cursorY);
        }
    }

    /**
     * takeHit uses this to cap healing.
     */
    abstract short getMaxHealth();

    abstract short getMaxMp();

    /**
     * tryLevelUp calls this after level has been raised, so implementations see the new level.
     */
    abstract void onLevelUp();

    abstract void beginAttack();

    abstract void castSkill(int skillIndex);
}
