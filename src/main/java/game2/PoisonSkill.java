/*
 * Defines an enemy that fights through the canvas's shared animFrames slot. beginAttack loads both
 * attack images there and sets state 2. drawAttacking then reads them tick by tick, hits the first
 * queued Hero once, and from tick 7 calls releaseImages, which frees the slot and sets state 0. So
 * beginAttack must run before drawAttacking. Each strip is drawn shifted left under a clip window
 * that lets one frame show.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy of kind 6 (巫师), drawn from enemy1: #4 idle and portrait (26x30), #3 the hurt strip and
 * #2 the walk strip (two 30x30 frames per direction each). Its attack uses #0 and #1 through
 * animFrames.
 */
class PoisonSkill extends Monster {
    PoisonSkill(spook game) {
        this.game = game;
        this.kind = 6;
        this.maxHealth = 200;
    }

    public void drawPose(Graphics g, int deltaX, int deltaY) {
        // The hurt strip column is direction*2 + frameTick%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 1 + deltaX, this.posY + game.gameCanvas.offsetY - 18 + deltaY, 30, 30);
        // With direction 2 and frameTick 3 the strip shifts 2*60 + 30 = 150 px left, so column 5
        // fills the 30-wide clip.
        g.drawImage(game.gameCanvas.enemy1Image3, this.posX - this.direction * 2 * 30 - this.frameTick % 2 * 30 + game.gameCanvas.offsetX + 1 + deltaX, this.posY + game.gameCanvas.offsetY - 18 + deltaY, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawAttacking(Graphics g) {
        // animFrames[0] has two 32x32 poses per direction; the second shows from tick 2.
        g.setClip(this.posX + game.gameCanvas.offsetX, this.posY + game.gameCanvas.offsetY - 20, 32, 32);
        if (this.frameTick < 2) {
            // Direction d's first pose starts at d*64 px in the strip, for example 128 px for d =
            // 2.
            g.drawImage(game.gameCanvas.animFrames[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        } else {
            g.drawImage(game.gameCanvas.animFrames[0], this.posX + game.gameCanvas.offsetX - this.direction * 2 * 32 - 32, this.posY + game.gameCanvas.offsetY - 20, 4 | 16);
        }
        // From tick 2 the 24x24 cloud of animFrames[1] for this direction sits on the faced cell.
        if (this.frameTick >= 2) {
            int effectX = 0;
            int effectY = 0;
            if (this.direction == 0) {
                effectX = this.posX + 20;
                effectY = this.posY - 23;
            } else if (this.direction == 1) {
                effectX = this.posX - 12;
                effectY = this.posY - 7;
            } else if (this.direction == 2) {
                effectX = this.posX - 12;
                effectY = this.posY - 23;
            } else if (this.direction == 3) {
                effectX = this.posX + 20;
                effectY = this.posY - 7;
            }
            g.setClip(effectX + game.gameCanvas.offsetX, effectY + game.gameCanvas.offsetY, 24, 24);
            // This strip has one 24 px frame per direction, so d*24 selects it.
            g.drawImage(game.gameCanvas.animFrames[1], effectX + game.gameCanvas.offsetX - this.direction * 24, effectY + game.gameCanvas.offsetY, 4 | 16);
        }
        // The clip is reset before any damage, so nothing after this point is trimmed.
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // The hit lands at tick 3 on the first queued Hero as power²/armor; 260 needs no effect
        // strip on the hero.
        if (this.frameTick == 3 && game.gameCanvas.actionQueue != null) {
            // elementAt(0) needs at least one element in the queue, which it gets only from the
            // caller.
            Hero target = (Hero) game.gameCanvas.actionQueue.elementAt(0);
            // At chapter 1, power is 40, so a hero with armor 40 takes 1600/40 = 40.
            target.takeHit(this.power * this.power / target.armor, (short) 260, this.gridX, this.gridY);
            if (game.gameCanvas.actionQueue != null) {
                game.gameCanvas.actionQueue.removeAllElements();
                game.gameCanvas.actionQueue = null;
            }
            System.gc();
        }
        // This check runs after the hit at tick 3, so the shared frames are never freed before
        // damage lands.
        if (this.frameTick >= 7) {
            releaseImages();
        }
    }

    public void drawDying(Graphics g) {
        // Turns through the four directions.
        g.setClip(this.posX + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 30, 30);
        // frameTick%4*2 steps through columns 0, 2, 4 and 6, the first frame of each direction.
        g.drawImage(game.gameCanvas.enemy1Image3, this.posX - this.frameTick % 4 * 2 * 30 + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawWalking(Graphics g) {
        // The walk strip column is direction*2 + frameTick%2.
        g.setClip(this.posX + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 30, 30);
        g.drawImage(game.gameCanvas.enemy1Image2, this.posX - this.direction * 2 * 30 - this.frameTick % 2 * 30 + game.gameCanvas.offsetX + 1, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawIdle(Graphics g) {
        // There is no clip here, so the whole idle image is drawn 3 px right of posX.
        g.drawImage(game.gameCanvas.enemy1Image4, this.posX + game.gameCanvas.offsetX + 3, this.posY + game.gameCanvas.offsetY - 18, 4 | 16);
    }

    /**
     * After this, animFrames is null, and a later drawAttacking would fail unless beginAttack
     * reloads it.
     */
    public void releaseImages() {
        game.gameCanvas.animFrames[0] = null;
        game.gameCanvas.animFrames[1] = null;
        game.gameCanvas.animFrames = null;
        System.gc();
        this.state = 0;
    }

    public void beginAttack() {
        game.gameCanvas.animFrames = new Image[2];
        game.gameCanvas.animFrames[0] = game.loadImageFromBytes(game.readBinResource("enemy1"), 0);
        // Each call reads the enemy1 resource again and takes frame set #1 for the cloud.
        game.gameCanvas.animFrames[1] = game.loadImageFromBytes(game.readBinResource("enemy1"), 1);
        this.state = 2;
        this.frameTick = 0;
        // The flag is cleared here so the attack plays before the canvas accepts another action.
        game.gameCanvas.actionReady = false;
    }

    public void spawn(int mapX, int mapY, int side) {
        this.gridX = mapX;
        this.gridY = mapY;
        this.direction = side;
        this.health = 200;
        // Chapter 3 gives 38 + 6 = 44, so power rises by 2 for each chapter.
        this.power = (short) (38 + (game.gameCanvas.chapter * 2));
        this.level = 3;
        this.expReward = 180;
    }
}
