/*
 * Plays the running game through one chapter's battle and what follows it. The tests run in name
 * order and share one game, so each one starts where the previous one left off. The class setup
 * plays to the status screen and enters the battle once, which t1 uses. t2 wins that battle and
 * answers the save prompt, t3 enters the next battle, makes a drop happen and continues from the
 * save, and t4 enters a battle and lets both heroes fall. Tests set canvas fields directly, read
 * private ones through Emulator's reflection helpers, and press keys to move the game on.
 */
package game2;

import static game2.BattleTest.*;
import static game2.Emulator.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 25, 27, 28, 5 and 29: the enemies' turn, victory, the save prompt, continue and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {

    /**
     * Runs once for the class, so only t1 gets a freshly entered battle; later tests call
     * enterBattle themselves.
     */
    @BeforeClass
    public static void playIntoTheBattle() throws Exception {
        playToTheStatusScreen();
        enterBattle();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stopPackServer();
    }

    /**
     * Presses fire, up and fire, then waits up to ten seconds for screen 515 and then for the
     * heroes' turn, so callers can move units straight away.
     */
    static void enterBattle() {
        key(FIRE);
        key(UP);
        key(FIRE);
        waitScreen(515, 10000);
        waitForOurTurn();
    }

    /** Presses fire through results, drops and dialogue until the battle waits in the given state. */
    static void fireUntil(final int state) {
        // Each poll presses fire while the battle is in state 18 or 19 or a script event is
        // pending, so results and messages move on. It succeeds only when the state matches, no
        // mode-1 script runs and no drop shows, and it fails after 60 seconds.
        waitFor("state " + state, 60000, new Callable<Boolean>() {
            public Boolean call() {
                // Because && binds tighter than ||, eventKind is checked only when scriptMode is
                // 1.
                if (canvas.state == 18 || canvas.state == 19 || canvas.scriptMode == 1 && getInt(canvas, "eventKind") != 0) {
                    key(FIRE);
                }
                return canvas.state == state && canvas.scriptMode != 1 && canvas.dropType == 0;
            }
        });
    }

    @Test
    public void t1_enemiesApproachTheNearestHeroAndAttackOnTheirTurn() {
        // Both heroes end their turns with the zombies placed here, and the test then expects
        // zombie 1 to have walked from (15,18) to (18,18) and zombie 2, not moved by the test, to
        // stand at column 8.
        putMonster(canvas.zombies[0], 18, 19);
        putMonster(canvas.zombies[1], 15, 18);
        endHero(canvas.warlock);
        endHero(canvas.archer);
        // Waiting for state 15 first keeps the later wait for our turn from passing before the
        // enemies have acted.
        waitFor("the enemies' turn", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.state == 15;
            }
        });
        waitForOurTurn();
        assertEquals(1, canvas.round);
        assertTrue(canvas.warlock.health < 100);
        assertEquals(18, canvas.zombies[1].gridX);
        assertEquals(18, canvas.zombies[1].gridY);
        assertTrue(canvas.archer.health < 100);
        assertEquals(8, canvas.zombies[2].gridX);
    }

    @Test
    public void t2_victoryPlaysTheEpilogueAndThePromptSavesTheGame() throws Exception {
        // Each of the three zombies is moved to (18,19) with 1 health and attacked from the hero
        // at (19,19). Up to eight tries are allowed because an attack can miss, as
        // rollDamageMissesHitsOrDoubles shows.
        for (int i = 0; i < 3; i++) {
            Monster enemy = canvas.zombies[i];
            putMonster(enemy, 18, 19);
            enemy.health = 1;
            for (int tries = 0; tries < 8 && enemy.state != 7; tries++) {
                // Both heroes are refilled on each try so the enemy turns between tries cannot end
                // the battle in a loss.
                canvas.warlock.health = 100;
                canvas.archer.health = 100;
                cursorTo(19, 19);
                key(FIRE);
                menu(1);
                cursorTo(18, 19);
                key(FIRE);
                fireUntil(4);
                // Once the last zombie reaches state 7, no more keys are pressed. Otherwise menu 4
                // and ending the archer's turn hand the turn to the enemies again.
                if (i == 2 && enemy.state == 7) {
                    break;
                }
                menu(4);
                endHero(canvas.archer);
                waitForOurTurn();
            }
        }
        // Fire is pressed past script opcode 13 until the script stops on opcode 38.
        waitFor("the save prompt", 60000, new Callable<Boolean>() {
            public Boolean call() {
                if (canvas.scriptMode == 1 && getInt(canvas, "opcode") == 13) {
                    key(FIRE);
                }
                return canvas.scriptMode == 1 && getInt(canvas, "opcode") == 38;
            }
        });
        assertEquals(1, canvas.chapter);
        // After LSK, record 2 of store "sot" must hold 294 bytes, the same size saveGame writes in
        // RulesTest.
        key(LSK);
        RecordStore rs = RecordStore.openRecordStore("sot", false);
        assertEquals(294, rs.getRecord(2).length);
        rs.closeRecordStore();
        playStoryTo(514);
    }

    @Test
    public void t3_continueRestoresTheSavedGameAfterADrop() {
        // The level is read before the battle, so the check after Continue compares against the
        // saved value and not the 9 written below.
        int level = canvas.warlock.level;
        enterBattle();
        // A drop's message leaves eventKind set: Continue must still play the script.
        Hero hero = canvas.warlock;
        for (int tries = 0; tries < 12 && getInt(canvas, "eventKind") == 0; tries++) {
            Monster enemy = null;
            for (Monster m : canvas.zombies) {
                // Keeps the first zombie not in state 7, and replaces it with any later one that
                // already stands directly above the hero.
                if (m.state != 7 && (enemy == null || m.gridX == hero.column && m.gridY == hero.row - 1)) {
                    enemy = m;
                }
            }
            if (enemy.gridX != hero.column || enemy.gridY != hero.row - 1) {
                putMonster(enemy, hero.column, hero.row - 1);
            }
            enemy.health = 1;
            hero.health = 100;
            canvas.archer.health = 100;
            cursorTo(hero.column, hero.row);
            key(FIRE);
            menu(1);
            cursorTo(enemy.gridX, enemy.gridY);
            key(FIRE);
            fireUntil(4);
            if (getInt(canvas, "eventKind") == 0) {
                menu(4);
                endHero(canvas.archer);
                waitForOurTurn();
            }
        }
        assertTrue(getInt(canvas, "eventKind") != 0);
        menu(4);
        key(LSK);
        menu(4);
        waitScreen(0x100, 10000);
        assertTrue(((Boolean) get(canvas, "hasSave")).booleanValue());
        // Chapter and level are overwritten so that the assertions after Down and Fire on the
        // title can only pass if the values come from the save.
        canvas.chapter = 0;
        canvas.warlock.level = 9;
        key(DOWN);
        key(FIRE);
        waitFor("the restored chapter", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.screenState == 513;
            }
        });
        assertEquals(1, canvas.chapter);
        // The restored script position must lie in 100 to 192.
        assertTrue(getInt(canvas, "scriptPos") >= 100 && getInt(canvas, "scriptPos") < 193);
        assertEquals(level, canvas.warlock.level);
        playStoryTo(514);
    }

    @Test
    public void t4_whenAllHeroesFallTheGameIsOver() {
        // Each zombie is put directly above a hero, and both heroes have 1 health when they end
        // their turns. The test expects screen 517, then intro page 3, then the title at 0x100.
        enterBattle();
        putMonster(canvas.zombies[0], canvas.warlock.column, canvas.warlock.row - 1);
        putMonster(canvas.zombies[1], canvas.archer.column, canvas.archer.row - 1);
        canvas.warlock.health = 1;
        canvas.archer.health = 1;
        endHero(canvas.warlock);
        endHero(canvas.archer);
        waitScreen(517, 60000);
        waitFor("the last taunt page", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return getInt(canvas, "introPage") == 3;
            }
        });
        waitScreen(0x100, 30000);
    }
}
