/*
 * Draws and levels a hero whose attack uses five images: a caster sheet and one effect strip per
 * facing. beginAttack loads them from role0 and sets frame 0 and state 258. drawAttacking draws
 * the caster, adds the effect for the facing from frame 3, applies splash damage at frame 3, and
 * from frame 5 releases the images and sets state 256. castSkill prepares the canvas dialog images
 * and cursor and sets state 259, and onLevelUp recomputes stats from the level and the weapon row,
 * unlocking at most one skill.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * getMaxHealth and the armor formula divide by (12 - level), so level must stay below 12.
 */
class Warlock extends Hero {
   /**
    * Null outside an attack; index 0 holds 32-pixel caster columns, two per facing, and indices 1
    * to 4 hold the effect strips for facings 0 to 3.
    */
   private Image[] frames;
   public String[] skillNames = new String[]{"催眠术", "雷鸣术", "冥想术", "怒雷强击"};

   Warlock(spook game) {
      this.game = game;
      this.spriteWidth = 19;
      this.spriteHeight = 30;
      this.level = 1;
      this.baseMaxHealth = 73;
      this.baseMaxMp = 23;
      this.exp = 0;
      // column 5 is the level at which the skill gets unlocked
      byte[][] skillTable = new byte[][]{{1, 1, 0, 7, 0, 1}, {0, 1, 0, 8, 75, 3}, {0, 1, 1, 15, 0, 6}, {0, 1, 1, 16, 85, 0}};
      System.arraycopy(skillTable, 0, this.skills, 0, 4);
   }

   public void drawPose(Graphics graphics, int deltaX, int deltaY) {
      graphics.setClip(this.posX + deltaX + this.game.gameCanvas.offsetX + 7, this.posY - 20 + deltaY + this.game.gameCanvas.offsetY, 17, 30);
      // Poses are 17 pixels wide, so facing*17 selects the column inside the 17-by-30 clip.
      graphics.drawImage(this.poseImage, this.posX - this.facing * 17 + deltaX + this.game.gameCanvas.offsetX + 7, this.posY - 20 + deltaY + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void drawAttacking(Graphics graphics) {
      graphics.setClip(this.posX + this.game.gameCanvas.offsetX, this.posY + this.game.gameCanvas.offsetY - 20, 32, 32);
      // The column is facing*2 + frame/3, so frames 0 to 2 show the first column and frames 3
      // onward the second; e.g. facing 1 at frame 4 shifts the image left by 64 + 32 = 96.
      graphics.drawImage(this.frames[0], this.posX + this.game.gameCanvas.offsetX - this.facing * 2 * 32 - this.frame / 3 * 32, this.posY + this.game.gameCanvas.offsetY - 20, 4 | 16);
      // The effect appears from frame 3, the same frame as the damage; facings 0 and 2 use
      // 14-by-22 strips and facings 1 and 3 use 26-by-14 strips, each stepped by frame - 3.
      if (this.frame >= 3) {
         if (this.facing == 0) {
            graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 17, this.posY + this.game.gameCanvas.offsetY - 21, 14, 22);
            graphics.drawImage(this.frames[1], this.posX + this.game.gameCanvas.offsetX - (this.frame - 3) * 14 + 17, this.posY + this.game.gameCanvas.offsetY - 21, 4 | 16);
         } else if (this.facing == 1) {
            graphics.setClip(this.posX + this.game.gameCanvas.offsetX, this.posY + this.game.gameCanvas.offsetY - 3, 26, 14);
            graphics.drawImage(this.frames[2], this.posX + this.game.gameCanvas.offsetX - (this.frame - 3) * 26, this.posY + this.game.gameCanvas.offsetY - 3, 4 | 16);
         } else if (this.facing == 2) {
            graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 2, this.posY + this.game.gameCanvas.offsetY - 20, 14, 22);
            graphics.drawImage(this.frames[3], this.posX + this.game.gameCanvas.offsetX - (this.frame - 3) * 14 + 2, this.posY + this.game.gameCanvas.offsetY - 20, 4 | 16);
         } else if (this.facing == 3) {
            graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 8, this.posY + this.game.gameCanvas.offsetY - 4, 26, 14);
            graphics.drawImage(this.frames[4], this.posX + this.game.gameCanvas.offsetX - (this.frame - 3) * 26 + 8, this.posY + this.game.gameCanvas.offsetY - 4, 4 | 16);
         }
      }

      // Restores the full clip before splashDamage and any later drawing.
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
      if (this.frame == 3) {
         this.splashDamage(3, this.rollDamage());
      }

      // Once frames becomes null, beginAttack must run before another attack draw.
      if (this.frame >= 5) {
         this.releaseSkillImages();
      }

   }

   public void drawDying(Graphics graphics) {
      graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 7, this.posY - 20 + this.game.gameCanvas.offsetY, 17, 30);
      // frame % 4 cycles through the four facing columns of poseImage.
      graphics.drawImage(this.poseImage, this.posX - this.frame % 4 * 17 + this.game.gameCanvas.offsetX + 7, this.posY - 20 + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void drawWalking(Graphics graphics) {
      graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 6, this.posY - 16 + this.game.gameCanvas.offsetY, 19, 28);
      // walkImage holds two 19-pixel frames per facing, so the column is facing*2 + frame%2; e.g.
      // facing 3 with frame 1 shifts the image left by 114 + 19 = 133.
      graphics.drawImage(this.walkImage, this.posX - this.frame % 2 * 19 - this.facing * 19 * 2 + this.game.gameCanvas.offsetX + 6, this.posY - 16 + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void releaseSkillImages() {
      if (this.frames != null) {
         // Clears all five entries, matching the five that beginAttack loads, before dropping the
         // array.
         for(int i = 0; i < 5; ++i) {
            this.frames[i] = null;
         }

         this.frames = null;
      }

      System.gc();
      this.state = 256;
   }

   public short getMaxHealth() {
      // At level 1 this is 73 + 0 + 297/11 (27) = 100.
      return (short)(this.baseMaxHealth + 21 * (this.level - 1) + 297 / (12 - this.level));
   }

   public short getMaxMp() {
      // At level 1 this is 23 + 2 + 69/12 (5) = 30; onLevelUp stores it in mp.
      return (short)(this.baseMaxMp + 2 * this.level + 69 / (13 - this.level));
   }

   public void beginAttack() {
      // Each of the five images re-reads the role0 resource and decodes image index i from it.
      this.frames = new Image[5];

      for(int i = 0; i < 5; ++i) {
         this.frames[i] = this.game.loadImageFromBytes(this.game.readBinResource("role0"), i);
      }

      this.frame = 0;
      this.state = 258;
      this.updateFacing();
   }

   public void castSkill(int skillIndex) {
      this.game.gameCanvas.dialogImages = new Image[2];
      this.game.gameCanvas.dialogImages[0] = this.game.loadImageFromBytes(this.game.readRecord(3), 6);
      int imageIndex = 0;
      int cursorX = 0;
      int cursorY = 0;
      // Skills 0 and 2 share image 5 and cursor (22, 24); an index outside 0..3 keeps image 0 and
      // cursor (0, 0).
      if (skillIndex == 0) {
         imageIndex = 5;
         cursorX = 22;
         cursorY = 24;
      } else if (skillIndex == 1) {
         imageIndex = 11;
         cursorX = 20;
         cursorY = 38;
      } else if (skillIndex == 2) {
         imageIndex = 5;
         cursorX = 22;
         cursorY = 24;
      } else if (skillIndex == 3) {
         imageIndex = 10;
         cursorX = 53;
         cursorY = 53;
      }

      this.game.gameCanvas.dialogImages[1] = this.game.loadImageFromBytes(this.game.readRecord(3), imageIndex);
      this.game.gameCanvas.cursorPos[0] = (byte)cursorX;
      this.game.gameCanvas.cursorPos[1] = (byte)cursorY;
      this.state = 259;
      this.frame = 0;
      this.game.gameCanvas.actionReady = false;
      this.updateFacing();
   }

   public void onLevelUp() {
      this.health = this.getMaxHealth();
      this.mp = this.getMaxMp();
      // Reads weapons row weapon, not weapon + 4 as Mage does. At level 1 the fixed part
      // is 46 + 0 + 47/11 (4) = 50.
      this.baseAttack = (short)(46 + 2 * (this.level - 1) + 47 / (12 - this.level) + this.game.gameCanvas.weapons[this.weapon][2] + this.game.gameCanvas.weapons[this.weapon][1] * this.game.gameCanvas.weapons[this.weapon][3]);
      // At level 1 armor is 33 + 1 + 67/11 (6) = 40, and it does not depend on the weapon.
      this.armor = (short)(33 + this.level + 67 / (12 - this.level));
      // At level 1 the fixed part is 21 + 1 + 69/12 (5) = 27, plus weapon column 1 times column 4.
      this.skillPower = (short)(21 + this.level + 69 / (13 - this.level) + this.game.gameCanvas.weapons[this.weapon][1] * this.game.gameCanvas.weapons[this.weapon][4]);
      if (this.level < 5) {
         this.moveRange = 3;
      } else {
         this.moveRange = 4;
      }

      // With unlock levels 1, 3, 6 and 0, level 3 opens row 1 and level 6 opens row 2; the break
      // stops after the first match.
      for(int i = 0; i < 4; ++i) {
         if (this.skills[i][5] == this.level) {
            this.skills[i][0] = 1;
            break;
         }
      }

   }
}
