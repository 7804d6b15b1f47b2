package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy of kind 10 (魔王), drawn from record 4 ("boss") as loadSprites(10) fills it: bossImage2
 * (#2) one 25x36 frame per direction, bossImage1 (#1) the walk strip. Its attack uses #0 and #3.
 */
class ThunderSkill extends Monster {
    ThunderSkill(spook game) {
        this.game = game;
        this.kind = 10;
        this.maxHealth = 1200;
    }

    public void drawPose(Graphics g, int deltaX, int deltaY) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 4 + deltaX, this.posY + game.gameCanvas.offsetY - 24 + deltaY, 25, 36);
        g.drawImage(game.gameCanvas.bossImage2, this.posX - this.direction * 25 + game.gameCanvas.offsetX + 4 + deltaX, this.posY + game.gameCanvas.offsetY - 24 + deltaY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawAttacking(Graphics g) {
        // The art stays loaded until endAttack, but the story drops dialogImages itself once the
        // hero's effect is over, so after tick 8 only the idle pose is drawn.
        if (this.frameTick >= 8) {
            drawIdle(g);
            return;
        }
        // dialogImages[0] has two 32x40 poses per direction; the second shows from tick 2.
        g.setClip(this.posX + game.gameCanvas.offsetX, this.posY + game.gameCanvas.offsetY - 28, 32, 40);
        if (this.frameTick < 2) {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32, this.posY + game.gameCanvas.offsetY - 28, 4 | 16);
        } else {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32 - 32, this.posY + game.gameCanvas.offsetY - 28, 4 | 16);
        }
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // The hit lands at tick 3 on the first queued Hero as power²/armor; the hero's state 5
        // effect then reads dialogImages[1] and cursorPos.
        if (this.frameTick == 3 && game.gameCanvas.actionQueue != null) {
            Hero target = (Hero) game.gameCanvas.actionQueue.elementAt(0);
            target.takeHit(this.power * this.power / target.armor, (short) 261, this.gridX, this.gridY);
            if (game.gameCanvas.actionQueue != null) {
                game.gameCanvas.actionQueue.removeAllElements();
                game.gameCanvas.actionQueue = null;
            }
            System.gc();
        }
    }

    public void drawDying(Graphics g) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 24, 25, 36);
        g.drawImage(game.gameCanvas.bossImage2, this.posX - this.frameTick % 4 * 25 + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawWalking(Graphics g) {
        // The walk strip column is direction*2 + frameTick%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 24, 25, 36);
        g.drawImage(game.gameCanvas.bossImage1, this.posX - this.direction * 2 * 25 - this.frameTick % 2 * 25 + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawIdle(Graphics g) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 24, 25, 36);
        g.drawImage(game.gameCanvas.bossImage2, this.posX - this.direction * 25 + game.gameCanvas.offsetX + 4, this.posY + game.gameCanvas.offsetY - 24, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void releaseImages() {
        game.gameCanvas.dialogImages[0] = null;
        game.gameCanvas.dialogImages[1] = null;
        game.gameCanvas.dialogImages = null;
        this.state = 0;
        System.gc();
    }

    void endAttack() {
        releaseImages();
    }

    public void beginAttack() {
        // dialogImages[1] and cursorPos (40x40) feed the hero's state 5 effect, in battle and in
        // the story's boss scene.
        game.gameCanvas.dialogImages = new Image[2];
        game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readRecord(4), 0);
        game.gameCanvas.dialogImages[1] = game.loadImageFromBytes(game.readRecord(4), 3);
        game.gameCanvas.cursorPos[0] = 40;
        game.gameCanvas.cursorPos[1] = 40;
        this.state = 2;
        this.frameTick = 0;
        game.gameCanvas.actionReady = false;
    }

    public void spawn(int mapX, int mapY, int side) {
        this.gridX = mapX;
        this.gridY = mapY;
        this.direction = side;
        this.health = 1200;
        // power grows by 2 per chapter.
        this.power = (short) (60 + (game.gameCanvas.chapter * 2));
        this.level = 2;
        this.expReward = 1000;
    }
}
