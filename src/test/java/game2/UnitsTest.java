/*
 * Tests the fourth hero and every enemy kind in chapter 8. It gets there by saving a game at that
 * chapter's start and then loading it with Continue. The setup and all five tests share one battle
 * and run in name order. Each test leaves the heroes' turn open for the next one. The helpers
 * drive the battle with keys and check canvas.state along the way: endTurn ends any hero that has
 * not acted yet, attackUntilDead repeats attacks across turns, and cast walks the skill list of
 * the fourth hero (canvas.healer) and checks how much mp the skill cost.
 */
package game2;

import static game2.BattleTest.*;
import static game2.ChapterTest.*;
import static game2.Emulator.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fourth hero and the enemy kinds in chapter 8, reached by continuing a game saved at its
 * start: the fourth hero moves, attacks, casts and levels up; every enemy kind attacks a hero on
 * its turn and dies to an attack.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest {

    @BeforeClass
    public static void continueIntoChapterEight() throws Exception {
        BattleTest.playToTheStatusScreen();
        // The chapter and the private scriptPos are set before saveGame(1), so slot 1 holds a game
        // at the start of chapter 8.
        canvas.chapter = 8;
        set(canvas, "scriptPos", Integer.valueOf(1027));
        game.saveGame(1);
        // The game is left for the title; DOWN and FIRE then pick the second entry, which loads
        // the save just written.
        enterBattle();
        key(LSK);
        menu(4);
        waitScreen(0x100, 10000);
        key(DOWN);
        key(FIRE);
        playStoryTo(514);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stopPackServer();
    }

    static Hero[] heroes() {
        return new Hero[]{canvas.warlock, canvas.archer, canvas.mage, canvas.healer};
    }

    /** Ends every hero that has not acted yet; the last one hands the turn to the enemies. */
    static void endTurn() {
        // Which heroes are waiting (state 256) is recorded before any of them is ended, because
        // ending the last one starts the enemy turn and changes their states.
        boolean[] waiting = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // Every hero is reset to 300 health, so the four together hold 1200 before the enemies
            // act, which t4 relies on.
            heroes()[i].health = 300;
            waiting[i] = heroes()[i].state == 256;
        }
        for (int i = 0; i < 4; i++) {
            if (waiting[i]) {
                endHero(heroes()[i]);
            }
        }
        waitForOurTurn();
    }

    /** Attacks the enemy with the hero, turn after turn, until it dies; the hero's menu may be open. */
    static void attackUntilDead(Hero hero, final Monster enemy) {
        // At most eight rounds are tried, and the loop stops as soon as the enemy reaches state 7.
        for (int tries = 0; tries < 8 && enemy.state != 7; tries++) {
            // In state 3 the hero has to be selected first to open its menu; otherwise the menu is
            // taken to be open already.
            if (canvas.state == 3) {
                cursorTo(hero.column, hero.row);
                key(FIRE);
            }
            menu(1);
            cursorTo(enemy.gridX, enemy.gridY);
            key(FIRE);
            assertEquals(8, canvas.state);
            waitFor("the attack", 30000, new Callable<Boolean>() {
                public Boolean call() {
                    return canvas.state == 18 || canvas.state == 4;
                }
            });
            // A surviving enemy means this hero ends its action and the whole turn passes before
            // the next try.
            if (enemy.state != 7) {
                menu(4);
                endTurn();
            }
        }
        assertEquals(7, enemy.state);
    }

    /** Casts skill slot of the fourth hero on the cell (x, y) and waits for the action menu. */
    static void cast(int slot, int x, int y) {
        HeroUnit healer = canvas.healer;
        cursorTo(healer.column, healer.row);
        key(FIRE);
        menu(2);
        int row = 0;
        // Rows are the sum of skills[i][0] over the earlier slots; for example, slot 2 with slots
        // 0 and 1 both at 1 needs two DOWN presses.
        for (int i = 0; i < slot; i++) {
            row += healer.skills[i][0];
        }
        keys(DOWN, row);
        // mp is read before the skill is confirmed, so the check after fireUntil(4) sees a drop of
        // exactly skills[slot][3].
        int mp = healer.mp;
        key(FIRE);
        assertEquals(10, canvas.state);
        cursorTo(x, y);
        key(FIRE);
        assertEquals(11, canvas.state);
        fireUntil(4);
        assertEquals(mp - healer.skills[slot][3], healer.mp);
        menu(4);
    }

    @Test
    public void t1_theFourthHeroIsOnTheStatusScreen() {
        assertEquals(8, canvas.chapter);
        // Only the high byte of the healer's state is compared.
        assertEquals(256, canvas.healer.state & 0xFF00);
        // RIGHT then DOWN reaches status entry 3, and LEFT then UP put the cursor back.
        key(RIGHT);
        key(DOWN);
        assertEquals(3, canvas.menuIndex);
        key(LEFT);
        key(UP);
    }

    @Test
    public void t2_theFourthHeroMovesAttacksAndLevelsUp() {
        enterBattle();
        HeroUnit healer = canvas.healer;
        cursorTo(healer.column, healer.row);
        key(FIRE);
        menu(0);
        // Menu entry 0 followed by a cell two rows up moves the healer there, and the test then
        // waits for state 4.
        cursorTo(healer.column, healer.row - 2);
        key(FIRE);
        waitState(4, 20000);
        Monster enemy = canvas.zombies[0];
        putMonster(enemy, healer.column + 1, healer.row);
        enemy.health = 1;
        // With exp 450 and an enemy left at 1 health, a single kill is expected to take the healer
        // to level 4 and set skills[1][0] to 1.
        healer.exp = 450;
        attackUntilDead(healer, enemy);
        fireUntil(4);
        assertEquals(4, healer.level);
        assertEquals(1, healer.skills[1][0]);
        menu(4);
        endTurn();
    }

    @Test
    public void t3_theFourthHeroCastsEachSkill() {
        HeroUnit healer = canvas.healer;
        // Slots 2 and 3 are set to 1 so cast counts them, and mp is refilled to 100 before every
        // cast.
        healer.skills[2][0] = 1;
        healer.skills[3][0] = 1;
        healer.mp = 100;
        Hero ally = canvas.mage;
        ally.health = 10;
        cast(0, ally.column, ally.row);
        assertTrue(ally.health > 10);
        endTurn();

        Monster enemy = canvas.wizards[0];
        putMonster(enemy, healer.column, healer.row - 2);
        int health = enemy.health;
        healer.mp = 100;
        cast(1, enemy.gridX, enemy.gridY);
        assertTrue(enemy.health < health);
        endTurn();

        healer.mp = 100;
        ally.health = 10;
        // Slots 2 and 3 are aimed at the healer's own cell, yet they are expected to change the
        // mage's and the wizard's health.
        cast(2, healer.column, healer.row);
        assertTrue(ally.health > 10);
        endTurn();

        health = enemy.health;
        healer.mp = 100;
        cast(3, healer.column, healer.row);
        assertTrue(enemy.health < health);
        // The wizard is moved away to (7, 11) before the enemies act.
        putMonster(enemy, 7, 11);
        endTurn();
    }

    @Test
    public void t4_everyEnemyKindAttacksAHeroOnItsTurn() {
        Monster[] enemies = {canvas.zombies[1], canvas.wizards[1], canvas.thunderGods[0], canvas.kappas[0], canvas.demonKing};
        // Each kind is placed this many rows above the warlock: 1, 1, 2, 1 and 3.
        int[] distance = {1, 1, 2, 1, 3};
        Hero target = canvas.warlock;
        for (int i = 0; i < enemies.length; i++) {
            Monster enemy = enemies[i];
            int x = enemy.gridX;
            int y = enemy.gridY;
            putMonster(enemy, target.column, target.row - distance[i]);
            endTurn();
            int health = 0;
            for (Hero hero : heroes()) {
                health += hero.health;
            }
            // A total below 1200 (4 × 300 from endTurn) shows that at least one hero was hit.
            assertTrue("kind " + enemy.kind, health < 1200);
            putMonster(enemy, x, y);
        }
    }

    @Test
    public void t5_everyEnemyKindDiesToAnAttack() {
        // A BurnSkill actor is created and placed through the private placeActor, so it can be
        // attacked as one more enemy.
        canvas.jiaKun = new BurnSkill(game);
        call(canvas, "placeActor", canvas.jiaKun, Integer.valueOf(3), Integer.valueOf(3), Integer.valueOf(0));
        Monster[] enemies = {canvas.zombies[1], canvas.wizards[1], canvas.thunderGods[0], canvas.kappas[0], canvas.jiaKun, canvas.demonKing};
        Hero hero = canvas.warlock;
        for (int i = 0; i < enemies.length; i++) {
            Monster enemy = enemies[i];
            putMonster(enemy, hero.column + 1, hero.row);
            enemy.health = 1;
            attackUntilDead(hero, enemy);
            if (enemy.kind != 10) {
                fireUntil(4);
                menu(4);
                endTurn();
            }
            // Once an enemy dies, its cell in cellGrid is cleared to 0.
            assertEquals(0, canvas.cellGrid[enemy.gridY][enemy.gridX]);
        }
        waitFor("the ending", 90000, new Callable<Boolean>() {
            public Boolean call() {
                // The wait presses FIRE through states 18 and 19 and through dialogue opcode 13
                // until the ending screen 516 appears.
                if (canvas.state == 18 || canvas.state == 19 || canvas.scriptMode == 1 && getInt(canvas, "opcode") == 13) {
                    key(FIRE);
                }
                return canvas.screenState == 516;
            }
        });
    }
}
