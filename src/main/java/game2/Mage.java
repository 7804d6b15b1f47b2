/*
 * Draws and levels a hero whose sprites come from poseImage, walkImage and a two-image attack set.
 * beginAttack loads the attack images, sets frame 0 and state 258. drawAttacking then renders the
 * attack, applies splash damage at frame 4, and from frame 5 calls releaseSkillImages, which drops
 * the images and sets state 256. castSkill instead fills the canvas dialog images and cursor and
 * sets state 259. onLevelUp recomputes health, mana, attack, armor, skill power and move range
 * from the level and the equipped weapon row, and unlocks at most one skill.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Mage extends Hero {
   /**
    * Null except between beginAttack and releaseSkillImages; index 0 is the caster sheet with one
    * 26-pixel column per facing, and index 1 is the effect strip with 16-pixel frames.
    */
   private Image[] frames = null;
   public String[] skillNames = new String[]{"治愈术", "火之猎杀", "祝福术", "地狱烈火"};

   Mage(spook game) {
      this.game = game;
      this.spriteWidth = 22;
      this.spriteHeight = 30;
      this.level = 2;
      this.baseMaxHealth = 76;
      this.baseMaxMp = 32;
      this.exp = 0;
      // column 5 is the level at which the skill gets unlocked
      byte[][] skillTable = new byte[][]{{1, 0, 0, 6, 75, 1}, {1, 1, 0, 10, 75, 2}, {0, 0, 1, 15, 100, 6}, {0, 1, 1, 20, 85, 0}};
      // Copies the four row references into skills; onLevelUp later sets column 0 of these rows.
      System.arraycopy(skillTable, 0, this.skills, 0, 4);
   }

   public void drawPose(Graphics graphics, int deltaX, int deltaY) {
      // The 25-by-28 clip exposes one column of poseImage, and shifting the image left by
      // facing*25 selects that column; deltaX and deltaY move the clip and the image together.
      graphics.setClip(this.posX + deltaX + this.game.gameCanvas.offsetX + 4, this.posY - 18 + deltaY + this.game.gameCanvas.offsetY, 25, 28);
      graphics.drawImage(this.poseImage, this.posX - this.facing * 25 + deltaX + this.game.gameCanvas.offsetX + 4, this.posY - 18 + deltaY + this.game.gameCanvas.offsetY, 4 | 16);
      // Resetting the clip to the full area keeps later drawing on the same Graphics from being
      // cut to this sprite.
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void drawAttacking(Graphics graphics) {
      graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 3, this.posY + this.game.gameCanvas.offsetY - 18, 26, 30);
      graphics.drawImage(this.frames[0], this.posX + this.game.gameCanvas.offsetX - this.facing * 26 + 3, this.posY + this.game.gameCanvas.offsetY - 18, 4 | 16);
      int effectX = 0;
      int effectY = 0;
      // The effect anchor depends on facing; a facing outside 0..3 leaves it at (0, 0) before the
      // canvas offset is added.
      if (this.facing == 0) {
         effectX = this.posX + 20;
         effectY = this.posY - 18;
      } else if (this.facing == 1) {
         effectX = this.posX + 4;
         effectY = this.posY - 12;
      } else if (this.facing == 2) {
         effectX = this.posX - 2;
         effectY = this.posY - 16;
      } else if (this.facing == 3) {
         effectX = this.posX + 12;
         effectY = this.posY - 12;
      }

      graphics.setClip(effectX + this.game.gameCanvas.offsetX, effectY + this.game.gameCanvas.offsetY, 16, 12);
      // Each step of frame moves the effect strip left by 16, so frame 2 with facing 0 shows strip
      // pixels 32..47 at posX + 20 + offsetX.
      graphics.drawImage(this.frames[1], effectX + this.game.gameCanvas.offsetX - this.frame * 16, effectY + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
      // splashDamage receives 3 and a fresh rollDamage result on the draw where frame is 4, one
      // frame before the images are released.
      if (this.frame == 4) {
         this.splashDamage(3, this.rollDamage());
      }

      // After this frames is null, so drawAttacking must not run again before beginAttack.
      if (this.frame >= 5) {
         this.releaseSkillImages();
      }

   }

   public void drawDying(Graphics graphics) {
      graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 4, this.posY - 18 + this.game.gameCanvas.offsetY, 25, 28);
      graphics.drawImage(this.poseImage, this.posX - this.frame % 4 * 25 + this.game.gameCanvas.offsetX + 4, this.posY - 18 + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void drawWalking(Graphics graphics) {
      graphics.setClip(this.posX + this.game.gameCanvas.offsetX + 4, this.posY - 18 + this.game.gameCanvas.offsetY, 23, 30);
      // walkImage has two 23-pixel frames per facing, so the column is facing*2 + frame%2.
      graphics.drawImage(this.walkImage, this.posX - this.frame % 2 * 23 - this.facing * 23 * 2 + this.game.gameCanvas.offsetX + 4, this.posY - 18 + this.game.gameCanvas.offsetY, 4 | 16);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
   }

   public void releaseSkillImages() {
      // The null check lets this be called when no attack images are loaded; System.gc and state
      // 256 run either way.
      if (this.frames != null) {
         for(int i = 0; i < 2; ++i) {
            this.frames[i] = null;
         }

         this.frames = null;
      }

      System.gc();
      this.state = 256;
   }

   public short getMaxHealth() {
      // At level 2 this is 76 + 13 + 297/11 (27) = 116, and the divisor 13 - level requires level
      // below 13.
      return (short)(this.baseMaxHealth + 13 * (this.level - 1) + 297 / (13 - this.level));
   }

   public short getMaxMp() {
      // At level 2 this is 32 + 6 + 69/10 (6) = 44; onLevelUp stores it in mp.
      return (short)(this.baseMaxMp + 3 * this.level + 69 / (12 - this.level));
   }

   public void beginAttack() {
      // Each image re-reads the role2 resource and decodes a different index from it, 0 for the
      // caster and 1 for the effect.
      this.frames = new Image[2];
      this.frames[0] = this.game.loadImageFromBytes(this.game.readBinResource("role2"), 0);
      this.frames[1] = this.game.loadImageFromBytes(this.game.readBinResource("role2"), 1);
      this.frame = 0;
      this.state = 258;
      this.updateFacing();
   }

   public void castSkill(int skillIndex) {
      // dialogImages[0] is always record 3 index 6; only dialogImages[1] and the cursor position
      // vary by skill.
      this.game.gameCanvas.dialogImages = new Image[2];
      this.game.gameCanvas.dialogImages[0] = this.game.loadImageFromBytes(this.game.readRecord(3), 6);
      int imageIndex = 0;
      int cursorX = 0;
      int cursorY = 0;
      // Skills 0 and 2 share image 0 and cursor (37, 33); an index outside 0..3 keeps image 0 and
      // cursor (0, 0).
      if (skillIndex == 0) {
         imageIndex = 0;
         cursorX = 37;
         cursorY = 33;
      } else if (skillIndex == 1) {
         imageIndex = 4;
         cursorX = 24;
         cursorY = 24;
      } else if (skillIndex == 2) {
         imageIndex = 0;
         cursorX = 37;
         cursorY = 33;
      } else if (skillIndex == 3) {
         imageIndex = 3;
         cursorX = 56;
         cursorY = 38;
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
      // Reads weapons row weapon + 4. At level 2 the fixed part is 26 + 2 + 47/11 (4) = 32.
      this.baseAttack = (short)(26 + this.level + 47 / (13 - this.level) + this.game.gameCanvas.weapons[this.weapon + 4][2] + this.game.gameCanvas.weapons[this.weapon + 4][1] * this.game.gameCanvas.weapons[this.weapon + 4][3]);
      // At level 2 armor is 25 + 2 + 53/10 (5) = 32, and unlike attack it does not depend on the
      // weapon.
      this.armor = (short)(25 + this.level + 53 / (12 - this.level));
      // At level 2 the fixed part is 28 + 4 + 69/10 (6) = 38, plus weapon column 1 times column 4.
      this.skillPower = (short)(28 + 2 * this.level + 69 / (12 - this.level) + this.game.gameCanvas.weapons[this.weapon + 4][1] * this.game.gameCanvas.weapons[this.weapon + 4][4]);
      if (this.level < 5) {
         this.moveRange = 3;
      } else {
         this.moveRange = 4;
      }

      // Rows are scanned in order and the break stops at the first one whose unlock level matches,
      // so one skill at most opens per call; with unlock levels 1, 2, 6 and 0, row 2 opens at
      // level 6.
      for(int i = 0; i < 4; ++i) {
         if (this.skills[i][5] == this.level) {
            this.skills[i][0] = 1;
            break;
         }
      }

   }
}
