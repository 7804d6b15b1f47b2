/*
 * Draws a monster and runs its attack, using sprite sheets stored on the shared game canvas. spawn
 * sets the grid position, direction, health 550, level 5 and a power that grows with the canvas
 * round. beginAttack loads the two attack images when they are absent and sets state 2 and
 * frameTick 0. drawAttacking then draws the body and the projectile, deals damage when the tick is
 * 3 and the canvas queue is set, and from tick 7 calls releaseImages, which frees the shared
 * images and returns to state 0.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * animFrames lives on gameCanvas: beginAttack loads it only when null, and releaseImages nulls it.
 */
class Monster2 extends Monster {
   Monster2(spook game) {
      this.game = game;
      this.kind = 8;
      this.maxHealth = 550;
   }

   public void drawPose(Graphics graphics, int deltaX, int deltaY) {
      graphics.setClip(this.posX + deltaX + this.game.gameCanvas.offsetX + 3, this.posY - 10 + deltaY + this.game.gameCanvas.offsetY, 27, 22);
      // The 27-by-22 clip exposes one column of enemy3Image1, and shifting left by direction*27
      // selects the column for the current direction.
      graphics.drawImage(this.game.gameCanvas.enemy3Image1, this.posX - this.direction * 27 + deltaX + this.game.gameCanvas.offsetX + 3, this.posY - 10 + deltaY + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void drawAttacking(Graphics graphics) {
      int screenX = this.game.gameCanvas.offsetX;
      int screenY = this.game.gameCanvas.offsetY;
      // Projectiles for directions 0 and 2 are drawn before the body so the body covers them,
      // while those for directions 1 and 3 are drawn after it, on top.
      if (this.direction == 0) {
         if (this.frameTick >= 2) {
            // Region x 0 of animFrames[1] is the direction-0 projectile (x 15, 30 and 45 serve
            // directions 1, 2 and 3); it slides with the tick, e.g. tick 2 puts it 18 right and 18
            // up of the body origin and tick 7 puts it 23 right and 23 up.
            graphics.drawRegion(this.game.gameCanvas.animFrames[1], 0, 0, 15, 12, 0, this.posX + screenX + 2 + 22 - (8 - this.frameTick), this.posY + screenY - 17 - 7 + (8 - this.frameTick), 4 | 16);
         }
      } else if (this.direction == 2 && this.frameTick >= 2) {
         graphics.drawRegion(this.game.gameCanvas.animFrames[1], 30, 0, 15, 12, 0, this.posX + screenX + 2 - 8, this.posY + screenY - 17 - 3, 4 | 16);
      }

      graphics.setClip(this.posX + screenX + 2, this.posY + screenY - 17, 28, 29);
      // The body sheet holds two 28-pixel columns per direction: the first for ticks 0 and 1, the
      // second from tick 2, when the projectile appears.
      if (this.frameTick < 2) {
         graphics.drawImage(this.game.gameCanvas.animFrames[0], this.posX + screenX + 2 - this.direction * 2 * 28, this.posY + screenY - 17, 4 | 16);
      } else {
         graphics.drawImage(this.game.gameCanvas.animFrames[0], this.posX + screenX + 2 - this.direction * 2 * 28 - 28, this.posY + screenY - 17, 4 | 16);
      }

      if (this.direction == 1) {
         if (this.frameTick >= 2) {
            graphics.setClip(this.posX + screenX - 2, this.posY + screenY - 4, 15, 12);
            graphics.drawRegion(this.game.gameCanvas.animFrames[1], 15, 0, 15, 12, 0, this.posX + screenX - 2, this.posY + screenY - 4, 4 | 16);
         }
      } else if (this.direction == 3) {
         // Direction 3 resets the clip first, then clips the projectile 23 pixels right of the
         // body clip origin and 17 below it.
         graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
         if (this.frameTick >= 2) {
            graphics.setClip(this.posX + screenX + 2 + 23, this.posY + screenY - 17 + 17, 15, 12);
            graphics.drawRegion(this.game.gameCanvas.animFrames[1], 45, 0, 15, 12, 0, this.posX + screenX + 2 + 23, this.posY + screenY - 17 + 17, 4 | 16);
         }
      }

      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
      // Damage is power*power / target.armor; e.g. power 60 against armor 32 gives 3600/32 = 112.
      if (this.frameTick == 3 && this.game.gameCanvas.actionQueue != null) {
         Hero target = (Hero)this.game.gameCanvas.actionQueue.elementAt(0);
         target.takeHit(this.power * this.power / target.armor, (short)260, this.gridX, this.gridY);
         // Emptying the queue before addHero means its first element afterwards comes from the
         // neighbouring cell; the row and column checks keep indices within 0..19.
         this.game.gameCanvas.actionQueue.removeAllElements();
         // the hit also reaches the cell behind the target
         if (target.facing == 0) {
            if (target.row + 1 <= 19) {
               this.game.gameCanvas.addHero(this.game.gameCanvas.actionQueue, this.game.gameCanvas.cellGrid[target.row + 1][target.column]);
            }
         } else if (target.facing == 1) {
            if (target.row - 1 >= 0) {
               this.game.gameCanvas.addHero(this.game.gameCanvas.actionQueue, this.game.gameCanvas.cellGrid[target.row - 1][target.column]);
            }
         } else if (target.facing == 2) {
            if (target.column + 1 <= 19) {
               this.game.gameCanvas.addHero(this.game.gameCanvas.actionQueue, this.game.gameCanvas.cellGrid[target.row][target.column + 1]);
            }
         } else if (target.facing == 3 && target.column - 1 >= 0) {
            this.game.gameCanvas.addHero(this.game.gameCanvas.actionQueue, this.game.gameCanvas.cellGrid[target.row][target.column - 1]);
         }

         target = null;
         System.gc();
         // If addHero put anything in the queue, its first element takes the same damage.
         if (this.game.gameCanvas.actionQueue.size() > 0) {
            target = (Hero)this.game.gameCanvas.actionQueue.elementAt(0);
            target.takeHit(this.power * this.power / target.armor, (short)260, this.gridX, this.gridY);
            target = null;
            System.gc();
         }

         // Nulling actionQueue makes the tick-3 condition false on later draws, so a repeated draw
         // at tick 3 does not deal damage again.
         if (this.game.gameCanvas.actionQueue != null) {
            this.game.gameCanvas.actionQueue.removeAllElements();
            this.game.gameCanvas.actionQueue = null;
         }

         System.gc();
      }

      if (this.frameTick >= 7) {
         this.releaseImages();
      }

   }

   public void drawDying(Graphics graphics) {
      // Ticks 0 to 8 cycle through the four pose columns with frameTick % 4; after tick 8 nothing
      // is drawn.
      if (this.frameTick <= 8) {
         graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 3, this.posY - 10 + this.game.gameCanvas.offsetY, 27, 22);
         graphics.drawImage(this.game.gameCanvas.enemy3Image1, this.posX - this.frameTick % 4 * 27 + this.game.gameCanvas.offsetX + 3, this.posY - 10 + this.game.gameCanvas.offsetY, 4 | 16);
         graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
      }
   }

   public void drawWalking(Graphics graphics) {
      int screenX = this.game.gameCanvas.offsetX;
      int screenY = this.game.gameCanvas.offsetY;
      graphics.setClip(this.posX + screenX + 1, this.posY + screenY - 14, 30, 26);
      // enemy3Image2 has 30-pixel frames, and the column is direction*2 + frameTick%2.
      graphics.drawImage(this.game.gameCanvas.enemy3Image2, this.posX + screenX - this.direction * 2 * 30 - this.frameTick % 2 * 30 + 1, this.posY + screenY - 14, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void drawIdle(Graphics graphics) {
      // The idle image is drawn whole, with no clip, offset (2, -11) from the monster position.
      graphics.drawImage(this.game.gameCanvas.enemy3Image3, this.posX + this.game.gameCanvas.offsetX + 2, this.posY + this.game.gameCanvas.offsetY - 11, 4 | 16);
   }

   public void releaseImages() {
      // Because animFrames is a canvas field, nulling it here is what lets the null check in the
      // next beginAttack reload the images.
      this.game.gameCanvas.animFrames[0] = null;
      this.game.gameCanvas.animFrames[1] = null;
      this.game.gameCanvas.animFrames = null;
      System.gc();
      this.state = 0;
   }

   public void beginAttack() {
      // The null check reuses images already on the canvas; enemy3 indices 0 and 4 become the body
      // sheet and the projectile strip that drawAttacking reads.
      if (this.game.gameCanvas.animFrames == null) {
         this.game.gameCanvas.animFrames = new Image[2];
         this.game.gameCanvas.animFrames[0] = this.game.loadImageFromBytes(this.game.readBinResource("enemy3"), 0);
         this.game.gameCanvas.animFrames[1] = this.game.loadImageFromBytes(this.game.readBinResource("enemy3"), 4);
      }

      this.state = 2;
      this.frameTick = 0;
      this.game.gameCanvas.actionReady = false;
   }

   public void spawn(int x, int y, int dir) {
      this.gridX = x;
      this.gridY = y;
      this.direction = dir;
      // Health is reset to 550, the same value the constructor gives maxHealth.
      this.health = 550;
      // Power grows by one per turn, so round 5 gives 60.
      this.power = (short)(55 + this.game.gameCanvas.round);
      this.level = 5;
      this.expReward = 500;
   }
}
