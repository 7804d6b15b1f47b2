/*
 * Defines a single-image enemy whose attack borrows the canvas-wide dialogImages slots.
 * beginAttack loads them when they are empty, sets a 20x38 effect frame in cursorPos, enters state
 * 2 and clears actionReady. Monster.draw then calls drawAttacking each tick. That method hits the
 * first queued Hero at tick 2, clears the queue, and from tick 8 frees the images and returns to
 * state 0 through releaseImages. spawn sets health, power and expReward, and power grows by 2 per
 * chapter.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy of kind 7. Its health and maxHealth are both 280, so full damage yields about expReward (300)
 * exp in total, minus per-hit rounding.
 */
class Minion extends Monster {
    Minion(spook game) {
        this.game = game;
        this.kind = 7;
        this.maxHealth = 280;
    }

    public void drawPose(Graphics g, int deltaX, int deltaY) {
        g.drawImage(game.gameCanvas.enemy2Image1, this.posX + game.gameCanvas.offsetX + 5 + deltaX, this.posY + game.gameCanvas.offsetY - 18 + deltaY, 4 | 16);
    }

    public void drawAttacking(Graphics g) {
        // Odd ticks swap in dialogImages[0], so the sprite alternates with the attack frame.
        if (this.frameTick % 2 == 0) {
            drawIdle(g);
        } else {
            g.drawImage(game.gameCanvas.dialogImages[0], this.posX + game.gameCanvas.offsetX + 5, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
        }
        if (this.frameTick == 2 && game.gameCanvas.actionQueue != null) {
            Hero target = (Hero) game.gameCanvas.actionQueue.elementAt(0);
            // Damage is power squared over the target's armor, so armor must be non-zero. In
            // chapter 1 power is 47, and against armor 35 that gives 2209/35 = 63.
            target.takeHit(this.power * this.power / target.armor, (short) 261, this.gridX, this.gridY);
            if (game.gameCanvas.actionQueue != null) {
                game.gameCanvas.actionQueue.removeAllElements();
                game.gameCanvas.actionQueue = null;
            }
            System.gc();
        }
        if (this.frameTick >= 8) {
            releaseImages();
        }
    }

    public void drawDying(Graphics g) {
        drawIdle(g);
    }

    public void drawWalking(Graphics g) {
    }

    public void drawIdle(Graphics g) {
        g.drawImage(game.gameCanvas.enemy2Image1, this.posX + game.gameCanvas.offsetX + 5, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
    }

    public void releaseImages() {
        // Resetting state to 0 here is what ends the attack, besides freeing the shared images.
        game.gameCanvas.dialogImages[0] = null;
        game.gameCanvas.dialogImages[1] = null;
        game.gameCanvas.dialogImages = null;
        this.state = 0;
        System.gc();
    }

    public void beginAttack() {
        if (game.gameCanvas.dialogImages == null) {
            game.gameCanvas.dialogImages = new Image[2];
            game.gameCanvas.dialogImages[0] = game.loadImageFromBytes(game.readBinResource("enemy2"), 0);
            game.gameCanvas.dialogImages[1] = game.loadImageFromBytes(game.readRecord(3), 11);
            game.gameCanvas.cursorPos[0] = 20;
            game.gameCanvas.cursorPos[1] = 38;
        }
        this.state = 2;
        this.frameTick = 0;
        game.gameCanvas.actionReady = false;
    }

    public void spawn(int mapX, int mapY, int side) {
        this.gridX = mapX;
        this.gridY = mapY;
        this.direction = side;
        this.health = 280;
        this.power = (short) (45 + (game.gameCanvas.chapter * 2));
        this.level = 0;
        this.expReward = 300;
    }
}
