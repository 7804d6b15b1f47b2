package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy of kind 5 (尸人), drawn from enemy0: #1 idle and portrait (26x30), #3 the hurt strip and
 * #2 the walk strip (two 30x30 frames per direction each), #0 the attack poses.
 */
class ArrowSkill extends Monster {
    ArrowSkill(spook game) {
        this.game = game;
        this.kind = 5;
        this.maxHealth = 160;
    }

    public void drawPose(Graphics g, int deltaX, int deltaY) {
        // The hurt strip column is direction*2 + frameTick%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 1 + deltaX, this.posY + game.gameCanvas.offsetY - 18 + deltaY, 30, 30);
        g.drawImage(game.gameCanvas.enemy0Image3, this.posX - this.direction * 2 * 30 - this.frameTick % 2 * 30 + game.gameCanvas.offsetX + 1 + deltaX, this.posY + game.gameCanvas.offsetY - 18 + deltaY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawAttacking(Graphics g) {
        // dialogImages[0] has two 32x32 poses per direction; the second shows from tick 2.
        g.setClip(this.posX + game.gameCanvas.offsetX, this.posY + game.gameCanvas.offsetY - 20, 32, 32);
        if (this.frameTick < 2) {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        } else {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32 - 32, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        }
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // The hit lands at tick 2 on the first queued Hero as power²/armor; clearing the queue
        // keeps it from repeating.
        if (this.frameTick == 2 && game.gameCanvas.actionQueue != null) {
            Hero target = (Hero) game.gameCanvas.actionQueue.elementAt(0);
            target.takeHit(this.power * this.power / target.armor, (short) 261, this.gridX, this.gridY);
            if (game.gameCanvas.actionQueue != null) {
                game.gameCanvas.actionQueue.removeAllElements();
                game.gameCanvas.actionQueue = null;
            }
            System.gc();
        }
        // From tick 8, after the hero's state 5 effect, the shared images are released.
        if (this.frameTick >= 8) {
            releaseImages();
        }
    }

    public void drawDying(Graphics g) {
        // Turns through the four directions.
        g.setClip(this.posX + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 30, 30);
        g.drawImage(game.gameCanvas.enemy0Image3, this.posX - this.frameTick % 4 * 2 * 30 + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawWalking(Graphics g) {
        // The walk strip column is direction*2 + frameTick%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 30, 30);
        g.drawImage(game.gameCanvas.enemy0Image2, this.posX - this.direction * 2 * 30 - this.frameTick % 2 * 30 + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawIdle(Graphics g) {
        g.drawImage(game.gameCanvas.enemy0Image1, this.posX + game.gameCanvas.offsetX + 3, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
    }

    public void releaseImages() {
        game.gameCanvas.dialogImages[0] = null;
        game.gameCanvas.dialogImages[1] = null;
        game.gameCanvas.dialogImages = null;
        this.state = 0;
        System.gc();
    }

    public void beginAttack() {
        // dialogImages[1] and cursorPos (24x36) feed the hero's state 5 effect.
        game.gameCanvas.dialogImages = new Image[2];
        game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readBinResource("enemy0"), 0);
        game.gameCanvas.dialogImages[1] = game.loadImageFromBytes(game.readRecord(3), 14);
        game.gameCanvas.cursorPos[0] = 24;
        game.gameCanvas.cursorPos[1] = 36;
        this.state = 2;
        this.frameTick = 0;
        game.gameCanvas.actionReady = false;
    }

    public void spawn(int mapX, int mapY, int side) {
        this.gridX = mapX;
        this.gridY = mapY;
        this.direction = side;
        this.health = 160;
        // power grows by 2 per chapter.
        this.power = (short) (32 + (game.gameCanvas.chapter * 2));
        this.level = 2;
        this.expReward = 120;
    }
}
