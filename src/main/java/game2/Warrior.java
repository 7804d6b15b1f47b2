/*
 * Defines the melee hero: 20x32 sprites, starting stats, the skill table and the formulas that set
 * stats per level. beginAttack loads two role1 attack strips and enters state 258. Hero.draw then
 * calls drawAttacking each tick, which rolls damage at frame 4 and splashes it onto queued
 * Monsters, then frees the strips at frame 5 and returns to 256. castSkill loads the effect images
 * and enters 259 for the cast path in Hero.draw. health, mp, baseAttack, armor and skillPower are
 * set only in onLevelUp, so they stay 0 until it runs.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Warrior extends Hero {
    private Image[] skillImages = null;
    /**
     * Display names in the same order as the skills rows.
     */
    public String[] skillNames = {"狂风骤雨", "加速术", "全速术", "龙卷风"};

    Warrior(spook game) {
        this.game = game;
        this.spriteWidth = 20;
        this.spriteHeight = 32;
        this.level = 1;
        this.baseMaxHealth = 76;
        this.baseMaxMp = 32;
        this.exp = 0;
        // Row 0 starts unlocked with cost 9 and multiplier 75. Rows 1 and 2 cost 5 and 10 and
        // unlock at levels 2 and 6. Row 3 costs 18 with multiplier 85.
        System.arraycopy(new byte[][]{new byte[]{1, 1, 0, 9, 75, 1}, new byte[]{0, 0, 0, 5, 0, 2}, new byte[]{0, 0, 1, 10, 0, 6}, new byte[]{0, 1, 1, 18, 85, 0}}, 0, this.skills, 0, 4);
    }

    @Override // game2.Hero
    public void drawPose(Graphics g, int deltaX, int deltaY) {
        g.setClip(this.posX + deltaX + game.gameCanvas.offsetX + 4, (this.posY - 20) + deltaY + game.gameCanvas.offsetY, 24, 32);
        g.drawImage(this.poseImage, ((this.posX - (this.facing * 24)) + deltaX + game.gameCanvas.offsetX) + 4, (this.posY - 20) + deltaY + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    @Override // game2.Hero
    public void drawAttacking(Graphics g) {
        // For the first three frames, a 16x13 overlay from skillImages[1] steps one frame per tick
        // at a per-facing offset. Facing 0 draws it before the body, so it sits behind the body.
        if (this.frame < 3 && this.facing == 0) {
            g.setClip(this.posX + game.gameCanvas.offsetX + 16, (this.posY + game.gameCanvas.offsetY) - 16, 16, 13);
            g.drawImage(this.skillImages[1], this.posX + game.gameCanvas.offsetX + 16 + (-this.frame) * 16, this.posY + game.gameCanvas.offsetY - 16, 4 | 16);
        }
        g.setClip(this.posX + game.gameCanvas.offsetX + 6, (this.posY + game.gameCanvas.offsetY) - 20, 25, 32);
        // The body strip has 25-px frames, two per facing: facing selects the pair, and frame/4
        // switches to the second frame from frame 4 on.
        g.drawImage(this.skillImages[0], this.posX + game.gameCanvas.offsetX + 6 + ((-this.facing) * 2 * 25) + (-(this.frame / 4)) * 25, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        if (this.frame < 3) {
            if (this.facing == 1) {
                g.setClip(this.posX + game.gameCanvas.offsetX + 6, (this.posY + game.gameCanvas.offsetY) - 9, 16, 13);
                g.drawImage(this.skillImages[1], (this.posX + game.gameCanvas.offsetX + 6) + (-this.frame) * 16, this.posY + game.gameCanvas.offsetY - 9, 4 | 16);
            } else if (this.facing == 2) {
                g.setClip(this.posX + game.gameCanvas.offsetX + 2, (this.posY + game.gameCanvas.offsetY) - 14, 16, 13);
                g.drawImage(this.skillImages[1], (this.posX + game.gameCanvas.offsetX + 2) + (-this.frame) * 16, this.posY + game.gameCanvas.offsetY - 14, 4 | 16);
            } else if (this.facing == 3) {
                g.setClip(this.posX + game.gameCanvas.offsetX + 14, (this.posY + game.gameCanvas.offsetY) - 6, 16, 13);
                g.drawImage(this.skillImages[1], (this.posX + game.gameCanvas.offsetX + 14) + (-this.frame) * 16, this.posY + game.gameCanvas.offsetY - 6, 4 | 16);
            }
        }
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        if (this.frame == 4) {
            // Mode 3 becomes each Monster's new state in attack(), so the struck monsters play
            // their hit reaction.
            splashDamage(3, rollDamage());
        }
        if (this.frame >= 5) {
            releaseSkillImages();
        }
    }

    @Override // game2.Hero
    public void drawDying(Graphics g) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 4, (this.posY - 20) + game.gameCanvas.offsetY, 24, 32);
        // Cycles four 24-px pose frames using frame % 4.
        g.drawImage(this.poseImage, (this.posX + game.gameCanvas.offsetX) - (this.frame % 4 * 24) + 4, (this.posY - 20) + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    @Override // game2.Hero
    public void drawWalking(Graphics g) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 7, (this.posY - 19) + game.gameCanvas.offsetY, 18, 31);
        // Walking uses 18-px frames, two per facing, alternating every tick.
        g.drawImage(this.walkImage, (this.posX - (this.frame % 2 * 18)) + ((-this.facing) * 18 * 2) + game.gameCanvas.offsetX + 7, (this.posY - 19) + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void releaseSkillImages() {
        if (this.skillImages != null) {
            for (int index = 0; index < 2; index++) {
                this.skillImages[index] = null;
            }
            this.skillImages = null;
        }
        System.gc();
        // Resetting to 256 ends the attack and returns the hero to idle.
        this.state = 256;
    }

    @Override // game2.Hero
    public short getMaxHealth() {
        // At level 1 this is 76 + 0 + 297/12 = 100; the last term grows as level nears 13.
        return (short) (this.baseMaxHealth + ((this.level - 1) * 17) + (297 / (13 - this.level)));
    }

    @Override // game2.Hero
    public short getMaxMp() {
        // At level 1 this is 32 + 2 + 69/11 = 40.
        return (short) (this.baseMaxMp + (this.level * 2) + (69 / (12 - this.level)));
    }

    public void beginAttack() {
        this.skillImages = new Image[2];
        this.skillImages[0] = game.loadImageFromBytes(game.readBinResource("role1"), 0);
        this.skillImages[1] = game.loadImageFromBytes(game.readBinResource("role1"), 1);
        this.frame = 0;
        this.state = 258;
        updateFacing();
    }

    /**
     * Prepares the case 3 cast (259). skillIndex picks the dialogImages[1] strip and its frame size
     * in cursorPos, which the state 5 effect reads; an unknown skillIndex loads resource 0 with a
     * 0x0 frame.
     */
    public void castSkill(int skillIndex) {
        game.gameCanvas.dialogImages = new Image[2];
        game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readRecord(3), 6);
        int resourceId = 0;
        int cursorWidth = 0;
        int cursorHeight = 0;
        if (skillIndex == 0) {
            resourceId = 14;
            cursorWidth = 24;
            cursorHeight = 36;
        } else if (skillIndex == 1) {
            resourceId = 7;
            cursorWidth = 26;
            cursorHeight = 30;
        } else if (skillIndex == 2) {
            resourceId = 7;
            cursorWidth = 26;
            cursorHeight = 30;
        } else if (skillIndex == 3) {
            resourceId = 13;
            cursorWidth = 40;
            cursorHeight = 40;
        }
        game.gameCanvas.dialogImages[1] = game.loadImageFromBytes(game.readRecord(3), resourceId);
        game.gameCanvas.cursorPos[0] = (byte) cursorWidth;
        game.gameCanvas.cursorPos[1] = (byte) cursorHeight;
        this.state = 259;
        this.frame = 0;
        game.gameCanvas.actionReady = false;
        updateFacing();
    }

    @Override // game2.Hero
    public void onLevelUp() {
        // A level-up refills health to getMaxHealth() and mp to getMaxMp(). Level 1
        // armor is 30+1+53/11 = 35.
        this.health = getMaxHealth();
        this.mp = getMaxMp();
        // At level 1 with zero weapon values this gives 32 + 0 + 47/12 = 35. Weapon row 2+weapon
        // adds column 2, plus column 1 times column 3.
        this.baseAttack = (short) (32 + (2 * (this.level - 1)) + (47 / (13 - this.level)) + game.gameCanvas.weapons[2 + this.weapon][2] + (game.gameCanvas.weapons[2 + this.weapon][1] * game.gameCanvas.weapons[2 + this.weapon][3]));
        this.armor = (short) (30 + this.level + (53 / (12 - this.level)));
        this.skillPower = (short) (25 + (this.level * 2) + (69 / (12 - this.level)) + (game.gameCanvas.weapons[2 + this.weapon][1] * game.gameCanvas.weapons[2 + this.weapon][4]));
        if (this.level < 4) {
            this.moveRange = 3;
        } else {
            this.moveRange = 4;
        }
        for (int index = 0; index < 4; index++) {
            // Only the first row whose unlock level equals the new level is unlocked, and then the
            // method returns.
            if (this.skills[index][5] == this.level) {
                this.skills[index][0] = 1;
                return;
            }
        }
    }
}
