/*
 * Plays chapter 0's status screen and battle by sending keys to the emulated canvas and checking
 * its fields after each step. All tests share one game session opened in the class setup, and they
 * run in name order, so each test starts where the previous one stopped. For example, t07 leaves
 * the warlock on 19,16, and t09 attacks from there. The helpers turn targets into key sequences:
 * cursorTo for cells, menu for entries, endHero for finishing a hero, and waitForOurTurn for the
 * next player phase. putMonster places enemies by calling canvas methods through reflection.
 */
package game2;

import static game2.Emulator.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12 to 24 and 26: chapter 0's status screen and the heroes' side of its battle, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * This runs once for the class, and every test continues from the state it leaves: screen 514
     * with its fade finished.
     */
    @BeforeClass
    public static void playToTheStatusScreen() throws Exception {
        startPackServer();
        start();
        key(FIRE);
        playStoryTo(514);
    }

    /** Lets the script play, reading each dialogue with fire, until the screen is reached. */
    static void playStoryTo(final int screen) {
        // The condition is polled until it holds, so fire is pressed only while opcode 13 waits
        // for a reading in script mode. The wait ends only when the screen matches and fadeOut()
        // is also true.
        waitFor("screen " + screen, 90000, new Callable<Boolean>() {
            public Boolean call() {
                if (canvas.scriptMode == 1 && getInt(canvas, "opcode") == 13) {
                    key(FIRE);
                }
                return canvas.screenState == screen && fadeOut();
            }
        });
    }

    /**
     * This runs after the last test, so the server stays up for the whole ordered session.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        stopPackServer();
    }

    static void cursorTo(int x, int y) {
        // X is corrected before Y, one step per key, for at most 60 steps. Going from 19,19 to
        // 17,16 takes LEFT, LEFT, UP, UP, UP. Each key must move the cursor within 2 seconds, or
        // waitFor gives up.
        for (int i = 0; i < 60 && (canvas.cursorX != x || canvas.cursorY != y); i++) {
            final int oldX = canvas.cursorX;
            final int oldY = canvas.cursorY;
            key(canvas.cursorX < x ? RIGHT : canvas.cursorX > x ? LEFT : canvas.cursorY < y ? DOWN : UP);
            waitFor("the cursor in state " + canvas.state + " to " + x + "," + y, 2000, new Callable<Boolean>() {
                public Boolean call() {
                    return canvas.cursorX != oldX || canvas.cursorY != oldY;
                }
            });
        }
    }

    static void menu(int entry) {
        // This takes at most six steps, then asserts that the entry was reached before pressing
        // fire on it.
        for (int i = 0; i < 6 && canvas.menuIndex != entry; i++) {
            key(canvas.menuIndex < entry ? DOWN : UP);
        }
        assertEquals("menu entry in state " + canvas.state, entry, canvas.menuIndex);
        key(FIRE);
    }

    /** Sets monster m down on (x, y), the way script opcode 34 moves one. */
    static void putMonster(Monster m, int x, int y) {
        // The cell code is read before clearCell so it can be written again on the new cell. The
        // screen position adds the screen-minus-map size that the other sprites use.
        int code = canvas.cellGrid[m.gridY][m.gridX];
        call(canvas, "clearCell", Integer.valueOf(m.gridX), Integer.valueOf(m.gridY));
        m.gridX = x;
        m.gridY = y;
        call(canvas, "setCellType", Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(code));
        int[] p = (int[]) call(canvas, "toScreenPosition", Integer.valueOf(x), Integer.valueOf(y));
        m.posX = p[0] + canvas.screenWidth - canvas.mapPixelWidth;
        m.posY = p[1] + canvas.screenHeight - canvas.mapPixelHeight;
    }

    /** Ends the action of the selected hero and, once all have acted, waits for the next round. */
    static void endHero(Hero hero) {
        // This selects the hero's cell, opens its action menu and picks entry 4, which ends its
        // action.
        cursorTo(hero.column, hero.row);
        key(FIRE);
        menu(4);
    }

    static void waitForOurTurn() {
        waitFor("our turn", 60000, new Callable<Boolean>() {
            public Boolean call() {
                // State 3 alone is not enough; the camera glide must also have stopped before keys
                // reach the cursor.
                return canvas.state == 3 && !canvas.gliding;
            }
        });
    }

    @Test
    public void t01_statusScreenShowsThePartyAndAsksBeforeBattle() {
        // RIGHT moves the menu to 1 and DOWN leaves it there. Fire on entry 0 raises a prompt
        // (busy), and DOWN then fire dismisses it without leaving screen 514.
        assertEquals(1, getInt(canvas, "partyPage"));
        key(RIGHT);
        assertEquals(1, canvas.menuIndex);
        key(DOWN);
        assertEquals(1, canvas.menuIndex);
        key(LEFT);
        key(FIRE);
        assertTrue(canvas.busy);
        key(DOWN);
        key(FIRE);
        assertFalse(canvas.busy);
        assertEquals(514, canvas.screenState);
    }

    @Test
    public void t02_weaponsAreStrengthenedForSoulsAndEquipped() {
        // The first strengthen attempt fails for lack of souls. After 200 souls are granted, it
        // spends all of them and adds weapons[0][3] to the warlock's attack.
        key('1');
        assertEquals(2, getInt(canvas, "partyPage"));
        assertEquals(1, getInt(canvas, "listSize"));
        key(FIRE);
        key(FIRE);
        assertEquals("没有足够魂魄数", get(canvas, "dialogText"));
        key(FIRE);
        int attack = canvas.warlock.baseAttack;
        canvas.souls = 200;
        key(FIRE);
        key(FIRE);
        assertEquals("武器已强化", get(canvas, "dialogText"));
        assertEquals(0, canvas.souls);
        assertEquals(attack + canvas.weapons[0][3], canvas.warlock.baseAttack);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(0, canvas.archer.weapon);
        assertEquals(0, getInt(canvas, "weaponPrompt"));
        key(RSK);
        assertEquals(1, getInt(canvas, "partyPage"));
        // A spear (row 4) strengthened raises the mage's attack.
        canvas.weapons[4][0] = 18;
        canvas.souls = 200;
        canvas.mage.onLevelUp();
        int spear = canvas.mage.baseAttack;
        key('1');
        keys(DOWN, 2);
        key(FIRE);
        key(FIRE);
        assertEquals(spear + canvas.weapons[4][3], canvas.mage.baseAttack);
        key(FIRE);
        key(RSK);
        canvas.weapons[4][0] = 2;
    }

    @Test
    public void t03_itemListIsEmptyAtFirst() {
        key('3');
        assertEquals(3, getInt(canvas, "partyPage"));
        assertEquals(0, getInt(canvas, "listSize"));
        key(RSK);
        assertEquals(1, getInt(canvas, "partyPage"));
    }

    @Test
    public void t04_enteringTheBattleShowsTheRoundAndPutsTheCursorOnTheFirstHero() {
        // Fire, UP, fire starts the battle on screen 515, which shows the round banner (state 1)
        // before the warlock's turn at 19,19.
        key(FIRE);
        key(UP);
        key(FIRE);
        waitScreen(515, 10000);
        waitFor("the round banner", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.state == 1;
            }
        });
        waitForOurTurn();
        assertEquals(0, canvas.round);
        assertEquals(19, canvas.cursorX);
        assertEquals(19, canvas.cursorY);
    }

    @Test
    public void t05_theCursorInspectsTheUnitUnderIt() {
        // The corner pixel differs from this value only while a unit lies under the cursor, as on
        // 18,19.
        assertEquals(0x3C321E, pixel(1, 1));
        cursorTo(18, 19);
        assertTrue(pixel(1, 1) != 0x3C321E);
        cursorTo(19, 19);
    }

    @Test
    public void t06_selectingAHeroOpensItsActionMenu() {
        // Fire on the warlock opens its menu (state 4, actor 1), and RSK steps back to cursor
        // state 3.
        key(FIRE);
        assertEquals(4, canvas.state);
        assertEquals(1, getInt(canvas, "actorCode"));
        key(RSK);
        assertEquals(3, canvas.state);
        key(FIRE);
        assertEquals(4, canvas.state);
    }

    @Test
    public void t07_aMoveWalksTheHeroToAReachableCell() {
        // 19,15 is out of reach, so fire keeps state 5. After the walk to 19,16, the grid code
        // moves rows, and the menu sits on entry 1, which UP does not leave.
        menu(0);
        assertEquals(5, canvas.state);
        cursorTo(19, 15);
        key(FIRE);
        assertEquals(5, canvas.state);
        cursorTo(19, 16);
        key(FIRE);
        waitState(4, 20000);
        assertEquals(19, canvas.warlock.column);
        assertEquals(16, canvas.warlock.row);
        assertEquals(1, canvas.cellGrid[16][19]);
        assertEquals(0, canvas.cellGrid[19][19]);
        assertEquals(1, canvas.menuIndex);
        key(UP);
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void t08_endingEveryHeroEndsTheTurn() {
        // An ended hero is marked 264. Once the archer also ends, state 15 runs the enemies' turn,
        // and round 1 restores 256.
        menu(4);
        assertEquals(264, canvas.warlock.state);
        assertEquals(3, canvas.state);
        endHero(canvas.archer);
        waitFor("the enemies' turn", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.state == 15;
            }
        });
        waitForOurTurn();
        assertEquals(1, canvas.round);
        assertEquals(256, canvas.warlock.state);
    }

    @Test
    public void t09_anAttackHitsAnEnemyInReachAndAKillPaysSoulsAndExperience() {
        // The zombie is put beside the warlock with 1 health. Because a try can miss, up to eight
        // attacks are made, and a miss returns to state 4 with health still 1. The heroes are
        // healed before each try so they survive the enemies' turn. 17,16 is refused as a target.
        final Monster enemy = canvas.zombies[0];
        putMonster(enemy, 18, 16);
        enemy.health = 1;
        int souls = canvas.souls;
        for (int tries = 0; tries < 8 && enemy.state != 7; tries++) {
            canvas.warlock.health = 100;
            canvas.archer.health = 100;
            cursorTo(19, 16);
            key(FIRE);
            menu(1);
            assertEquals(7, canvas.state);
            cursorTo(17, 16);
            key(FIRE);
            assertEquals(7, canvas.state);
            cursorTo(18, 16);
            key(FIRE);
            assertEquals(8, canvas.state);
            waitFor("the result", 20000, new Callable<Boolean>() {
                public Boolean call() {
                    return canvas.state == 4 || canvas.state == 18;
                }
            });
            if (canvas.state == 4) {
                assertEquals(1, enemy.health);
                menu(4);
                endHero(canvas.archer);
                waitForOurTurn();
            }
        }
        assertEquals(18, canvas.state);
        assertEquals(1, canvas.killCount);
        assertEquals(souls + 100, canvas.souls);
        assertEquals(0, canvas.cellGrid[16][18]);
        assertEquals(100, canvas.soulsGained);
    }

    @Test
    public void t10_experienceLevelsTheHeroUp() throws Exception {
        // 250 experience takes the warlock to level 2. The pause lets the game notice it, and a
        // pending dialogue is read first.
        canvas.warlock.exp = 250;
        Thread.sleep(300);
        if (canvas.scriptMode == 1) {
            key(FIRE);
        }
        key(FIRE);
        assertEquals(19, canvas.state);
        assertEquals(2, canvas.warlock.level);
        keys(FIRE, 4);
        assertEquals(4, canvas.state);
        menu(4);
    }

    @Test
    public void t11_anItemIsUsedOnTheHeroAndSpent() {
        // The item counts are changed in place through reflection, so the test can give one item
        // and see it spent.
        byte[] items = (byte[]) get(canvas, "itemCounts");
        items[0] = 1;
        canvas.archer.health = 10;
        cursorTo(19, 18);
        key(FIRE);
        menu(3);
        assertEquals(12, canvas.state);
        key(FIRE);
        assertEquals(13, canvas.state);
        key(FIRE);
        waitState(4, 20000);
        assertEquals(0, items[0]);
        waitFor("the heal", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.archer.health == 100;
            }
        });
        menu(4);
        waitForOurTurn();
    }

    @Test
    public void t12_magicCastsAnUnlockedSkillAndSpendsItsCost() {
        // With mp zeroed on both the archer and the canvas copy, the skill menu refuses to cast.
        // Once both are restored, fire goes to targeting (10) and then casting (11), which costs 9
        // mp.
        final Monster enemy = canvas.zombies[1];
        putMonster(enemy, 17, 18);
        int health = enemy.health;
        cursorTo(19, 18);
        key(FIRE);
        menu(2);
        assertEquals(9, canvas.state);
        int mp = canvas.archer.mp;
        canvas.archer.mp = 0;
        set(canvas, "mp", Short.valueOf((short) 0));
        key(FIRE);
        assertEquals(9, canvas.state);
        canvas.archer.mp = (short) mp;
        set(canvas, "mp", Short.valueOf((short) mp));
        key(FIRE);
        assertEquals(10, canvas.state);
        cursorTo(17, 18);
        key(FIRE);
        assertEquals(11, canvas.state);
        final int before = health;
        waitFor("the damage", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return enemy.health < before;
            }
        });
        assertEquals(mp - 9, canvas.archer.mp);
    }

    @Test
    public void t13_thePauseMenuShowsTheGoalSoundHelpAndResumes() {
        // Kill and level-up screens (18, 19) left by the spell are cleared with fire until the
        // action menu shows.
        waitFor("the action menu", 20000, new Callable<Boolean>() {
            public Boolean call() {
                if (canvas.state == 18 || canvas.state == 19) {
                    key(FIRE);
                }
                return canvas.state == 4;
            }
        });
        menu(4);
        waitForOurTurn();
        key(LSK);
        assertEquals(21, canvas.state);
        // The pause menu entries are: 0 goal (22), 2 sound (23), 3 help (screen 0x500), and 1
        // resume, which returns to state 3. RSK on help goes back to 515 with the pause menu still
        // open.
        menu(0);
        assertEquals(22, canvas.state);
        key(FIRE);
        assertEquals(21, canvas.state);
        menu(2);
        assertEquals(23, canvas.state);
        key(RSK);
        menu(3);
        waitScreen(0x500, 10000);
        key(RSK);
        assertEquals(515, canvas.screenState);
        assertEquals(21, canvas.state);
        menu(1);
        assertEquals(3, canvas.state);
    }

    @Test
    public void t14_quitGoesBackToTheTitle() {
        // Pause entry 4 leaves the battle for the title screen 0x100.
        key(LSK);
        menu(4);
        waitScreen(0x100, 10000);
    }
}
