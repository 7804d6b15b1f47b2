package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fourth hero (hero code 4, speaker 3), drawn from role3: #4 idle 19x31 frames, #2 one 25x32
 * frame per facing and #3 a walk strip of eight 22x25 frames. Its attack uses #0 and #1.
 */
class HeroUnit extends Hero {
    private Image[] frames = null;
    public String[] skillNames = {"回春术", "圣光击", "神佑术", "天罚"};

    HeroUnit(spook game) {
        this.game = game;
        this.spriteWidth = 19;
        this.spriteHeight = 31;
        this.level = 3;
        this.baseMaxHealth = 70;
        this.baseMaxMp = 36;
        this.exp = 0;
        // Rows 0 and 2 target allies (column 1 is 0). Row 3 has unlock level 0, so only the story
        // unlocks it.
        System.arraycopy(new byte[][]{new byte[]{1, 0, 0, 8, 75, 3}, new byte[]{0, 1, 0, 10, 75, 4}, new byte[]{0, 0, 1, 16, 90, 7}, new byte[]{0, 1, 1, 18, 85, 0}}, 0, this.skills, 0, 4);
    }

    public void drawPose(Graphics g, int deltaX, int deltaY) {
        // poseImage holds one 25x32 frame per facing.
        g.setClip(this.posX + deltaX + game.gameCanvas.offsetX + 4, (this.posY - 19) + deltaY + game.gameCanvas.offsetY, 25, 32);
        g.drawImage(this.poseImage, (this.posX - (this.facing * 25)) + deltaX + game.gameCanvas.offsetX + 4, (this.posY - 19) + deltaY + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawAttacking(Graphics g) {
        // frames[0] has two 25x32 poses per facing; frame/3 picks the second from frame 3.
        g.setClip(this.posX + game.gameCanvas.offsetX + 4, (this.posY + game.gameCanvas.offsetY) - 19, 25, 32);
        g.drawImage(this.frames[0], this.posX + game.gameCanvas.offsetX + 4 - this.facing * 2 * 25 - (this.frame / 3) * 25, this.posY + game.gameCanvas.offsetY - 19, 4 | 16);
        // frames[1] holds six 16x16 impact frames, picked by frame and drawn on the faced cell.
        int effectX = 0;
        int effectY = 0;
        if (this.facing == 0) {
            effectX = this.posX + 24;
            effectY = this.posY - 19;
        } else if (this.facing == 1) {
            effectX = this.posX - 8;
            effectY = this.posY - 3;
        } else if (this.facing == 2) {
            effectX = this.posX - 8;
            effectY = this.posY - 19;
        } else if (this.facing == 3) {
            effectX = this.posX + 24;
            effectY = this.posY - 3;
        }
        g.setClip(effectX + game.gameCanvas.offsetX, effectY + game.gameCanvas.offsetY, 16, 16);
        g.drawImage(this.frames[1], effectX + game.gameCanvas.offsetX - this.frame * 16, effectY + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // Damage lands only on frame 3.
        if (this.frame == 3) {
            splashDamage(3, rollDamage());
        }
        // From frame 5 the attack images are dropped and state returns to 256.
        if (this.frame >= 5) {
            releaseSkillImages();
        }
    }

    public void drawDying(Graphics g) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 4, (this.posY - 19) + game.gameCanvas.offsetY, 25, 32);
        g.drawImage(this.poseImage, (this.posX + game.gameCanvas.offsetX) - (this.frame % 4 * 25) + 4, (this.posY - 19) + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawWalking(Graphics g) {
        // walkImage has two 22x25 frames per facing: the column is facing*2 + frame%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 5, (this.posY - 13) + game.gameCanvas.offsetY, 22, 25);
        g.drawImage(this.walkImage, (this.posX - (this.frame % 2 * 22)) - this.facing * 22 * 2 + game.gameCanvas.offsetX + 5, (this.posY - 13) + game.gameCanvas.offsetY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void releaseSkillImages() {
        if (this.frames != null) {
            for (int index = 0; index < 2; index++) {
                this.frames[index] = null;
            }
            this.frames = null;
        }
        System.gc();
        this.state = 256;
    }

    public short getMaxHealth() {
        // Level 3 gives 70+30+297/10 = 129.
        return (short) (this.baseMaxHealth + ((this.level - 1) * 15) + (297 / (13 - this.level)));
    }

    public short getMaxMp() {
        // Level 3 gives 36+9+69/9 = 52.
        return (short) (this.baseMaxMp + (this.level * 3) + (69 / (12 - this.level)));
    }

    public void beginAttack() {
        this.frames = new Image[2];
        this.frames[0] = game.loadImageFromBytes(game.readBinResource("role3"), 0);
        this.frames[1] = game.loadImageFromBytes(game.readBinResource("role3"), 1);
        this.frame = 0;
        // 258 is 0x100|2, the attacking case.
        this.state = 258;
        updateFacing();
    }

    /**
     * Prepares the case 3 cast (259): dialogImages[1] is the effect strip on the targets and
     * cursorPos its frame size.
     */
    public void castSkill(int skillIndex) {
        game.gameCanvas.dialogImages = new Image[2];
        game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readRecord(3), 6);
        int resourceId = 0;
        int cursorWidth = 0;
        int cursorHeight = 0;
        if (skillIndex == 0) {
            resourceId = 1;
            cursorWidth = 26;
            cursorHeight = 30;
        } else if (skillIndex == 1) {
            resourceId = 8;
            cursorWidth = 26;
            cursorHeight = 30;
        } else if (skillIndex == 2) {
            resourceId = 1;
            cursorWidth = 26;
            cursorHeight = 30;
        } else if (skillIndex == 3) {
            resourceId = 9;
            cursorWidth = 26;
            cursorHeight = 30;
        }
        game.gameCanvas.dialogImages[1] = game.loadImageFromBytes(game.readRecord(3), resourceId);
        game.gameCanvas.cursorPos[0] = (byte) cursorWidth;
        game.gameCanvas.cursorPos[1] = (byte) cursorHeight;
        this.state = 259;
        this.frame = 0;
        game.gameCanvas.actionReady = false;
        updateFacing();
    }

    public void onLevelUp() {
        this.health = getMaxHealth();
        this.mp = getMaxMp();
        // Reads weapons row 6 + weapon. At level 3 the fixed part is 30+4+47/10 = 38.
        this.baseAttack = (short) (30 + (2 * (this.level - 1)) + (47 / (13 - this.level)) + game.gameCanvas.weapons[6 + this.weapon][2] + (game.gameCanvas.weapons[6 + this.weapon][1] * game.gameCanvas.weapons[6 + this.weapon][3]));
        // Level 3 gives 32+3+53/9 = 40.
        this.armor = (short) (32 + this.level + (53 / (12 - this.level)));
        this.skillPower = (short) (30 + (this.level * 2) + (69 / (12 - this.level)) + (game.gameCanvas.weapons[6 + this.weapon][1] * game.gameCanvas.weapons[6 + this.weapon][4]));
        if (this.level < 5) {
            this.moveRange = 3;
        } else {
            this.moveRange = 4;
        }
        // Unlocks only the first skill whose unlock level matches the new level.
        for (int index = 0; index < 4; index++) {
            if (this.skills[index][5] == this.level) {
                this.skills[index][0] = 1;
                return;
            }
        }
    }
}
