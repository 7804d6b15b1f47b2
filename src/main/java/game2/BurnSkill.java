package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy of kind 9 (佳坤). loadSprites has no case for it, so it draws from role0, his brother
 * 佳乾's pack: #7 idle, #5 one 17x30 frame per direction, #6 the 19x28 walk strip, #0 the attack.
 */
class BurnSkill extends Monster {
    private Image idleImage;
    private Image poseImage;
    private Image walkImage;

    BurnSkill(spook game) {
        this.game = game;
        this.kind = 9;
        this.maxHealth = 600;
        // role0 ships in the jar, so the sprites are loaded once here.
        this.idleImage = game.loadImageFromBytes(game.readBinResource("role0"), 7);
        this.poseImage = game.loadImageFromBytes(game.readBinResource("role0"), 5);
        this.walkImage = game.loadImageFromBytes(game.readBinResource("role0"), 6);
    }

    public void drawPose(Graphics g, int deltaX, int deltaY) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 7 + deltaX, this.posY + game.gameCanvas.offsetY - 20 + deltaY, 17, 30);
        g.drawImage(this.poseImage, this.posX - this.direction * 17 + game.gameCanvas.offsetX + 7 + deltaX, this.posY + game.gameCanvas.offsetY - 20 + deltaY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawAttacking(Graphics g) {
        // From tick 8 the idle pose is drawn until endAttack releases the art.
        if (this.frameTick >= 8) {
            drawIdle(g);
            return;
        }
        // dialogImages[0] has two 32x32 poses per direction; the second shows from tick 3.
        g.setClip(this.posX + game.gameCanvas.offsetX, this.posY + game.gameCanvas.offsetY - 20, 32, 32);
        if (this.frameTick < 3) {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        } else {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32 - 32, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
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
        g.setClip(this.posX + game.gameCanvas.offsetX + 7, this.posY + game.gameCanvas.offsetY - 20, 17, 30);
        g.drawImage(this.poseImage, this.posX - this.frameTick % 4 * 17 + game.gameCanvas.offsetX + 7, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawWalking(Graphics g) {
        // The walk strip column is direction*2 + frameTick%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 6, this.posY + game.gameCanvas.offsetY - 16, 19, 28);
        g.drawImage(this.walkImage, this.posX - this.direction * 2 * 19 - this.frameTick % 2 * 19 + game.gameCanvas.offsetX + 6, this.posY + game.gameCanvas.offsetY - 16, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawIdle(Graphics g) {
        g.setClip(this.posX + game.gameCanvas.offsetX + 7, this.posY + game.gameCanvas.offsetY - 17, 19, 30);
        g.drawImage(this.idleImage, this.posX - this.direction * 19 + game.gameCanvas.offsetX + 7, this.posY + game.gameCanvas.offsetY - 17, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Drops only the attack art; its own sprites stay.
     */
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
        // dialogImages[1] and cursorPos (24x24) feed the hero's state 5 effect.
        game.gameCanvas.dialogImages = new Image[2];
        game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readBinResource("role0"), 0);
        game.gameCanvas.dialogImages[1] = game.loadImageFromBytes(game.readRecord(3), 4);
        game.gameCanvas.cursorPos[0] = 24;
        game.gameCanvas.cursorPos[1] = 24;
        this.state = 2;
        this.frameTick = 0;
        game.gameCanvas.actionReady = false;
    }

    public void spawn(int mapX, int mapY, int side) {
        this.gridX = mapX;
        this.gridY = mapY;
        this.direction = side;
        this.health = 600;
        // power grows by 2 per chapter.
        this.power = (short) (55 + (game.gameCanvas.chapter * 2));
        this.level = 2;
        this.expReward = 600;
    }
}
