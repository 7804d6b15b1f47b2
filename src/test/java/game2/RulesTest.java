/*
 * Checks battle rules by calling the canvas's pathfinding, attack-range, weapon-strengthening,
 * item, save and chapter-goal code, and hero and monster methods, with hand-set fields, then
 * compares the results with fixed numbers. Private members are reached through Emulator's call,
 * get and set. Before each test the 20 by 20 map and cell grids are zeroed. Other canvas fields
 * carry over between tests, so each test sets the fields it reads.
 */
package game2;

import static game2.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the battle jobs rest on, called on the running MIDlet's canvas and units. The canvas
 * thread is stopped at the title first, so each call runs alone.
 */
public class RulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        canvas.exiting = true;
        Thread.sleep(300);
    }

    @Before
    public void clearBoard() {
        // Zeroing both grids keeps walls, heights and units placed by an earlier test out of the
        // next test's paths and ranges.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                canvas.mapData[y][x] = 0;
                canvas.cellGrid[y][x] = 0;
            }
        }
        set(canvas, "actorCode", Integer.valueOf(1));
    }

    /**
     * Marks the start cell with 1 in cellGrid and builds the reachable grid for the given range.
     * findPath takes coordinates relative to mapOffsetX and mapOffsetY, so the target is shifted
     * by them. The result is a Vector of PathNode, or null when the target cannot be reached.
     */
    private static Vector path(int fromX, int fromY, int range, int toX, int toY) {
        canvas.cellGrid[fromY][fromX] = 1;
        call(canvas, "buildReachableGrid", Integer.valueOf(fromX), Integer.valueOf(fromY), Integer.valueOf(range));
        int offsetX = getInt(canvas, "mapOffsetX");
        int offsetY = getInt(canvas, "mapOffsetY");
        return (Vector) call(canvas, "findPath", Integer.valueOf(toX - offsetX), Integer.valueOf(toY - offsetY));
    }

    @Test
    public void findPathWalksTheShortestWayAroundAWall() {
        // The wall fills column 10 in rows 9 to 11, so the walk from (8,10) to (12,10) must cross
        // at row 8 or 12. That is 4 steps across plus 2 up and 2 down, 8 steps in all, and 9 nodes
        // counting the start.
        for (int y = 9; y <= 11; y++) {
            canvas.mapData[y][10] = 0x0008;
        }
        Vector path = path(8, 10, 6, 12, 10);
        assertEquals(9, path.size());
        int offsetX = getInt(canvas, "mapOffsetX");
        int offsetY = getInt(canvas, "mapOffsetY");
        int[] last = null;
        for (int i = 0; i < path.size(); i++) {
            int[] p = ((PathNode) path.elementAt(i)).position;
            int x = p[0] + offsetX;
            int y = p[1] + offsetY;
            assertFalse(x == 10 && y >= 9 && y <= 11);
            if (last != null) {
                assertEquals(1, Math.abs(x - last[0]) + Math.abs(y - last[1]));
            }
            last = new int[]{x, y};
        }
        assertArrayEquals(new int[]{12, 10}, last);
    }

    @Test
    public void findPathClimbsOneLevelAtMostAndAvoidsUnits() {
        // With 0x1000 on the target cell the path is start plus target, 2 nodes. Both 0x2000 on
        // the target and a cellGrid value of 15 there make findPath return null.
        canvas.mapData[10][9] = 0x1000;
        assertEquals(2, path(8, 10, 1, 9, 10).size());
        canvas.mapData[10][9] = 0x2000;
        assertNull(path(8, 10, 1, 9, 10));
        canvas.mapData[10][9] = 0;
        canvas.cellGrid[10][9] = 15;
        assertNull(path(8, 10, 1, 9, 10));
    }

    @Test
    public void rollDamageMissesHitsOrDoubles() {
        // With baseAttack 40, kind 1 deals 0, kind 0 deals 28 to 40, and kind 2 deals 80. The roll
        // stores the kind in canvas.hitResult. 3000 rolls make it all but certain that each kind
        // appears.
        Warlock hero = new Warlock(game);
        hero.baseAttack = 40;
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3000; i++) {
            int damage = hero.rollDamage();
            int kind = canvas.hitResult;
            seen[kind] = true;
            if (kind == 1) {
                assertEquals(0, damage);
            } else if (kind == 0) {
                assertTrue(damage >= 28 && damage <= 40);
            } else {
                assertEquals(80, damage);
            }
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void levelUpNeedsFiftyPlusAHundredPerLevelAndUnlocksSkills() {
        Warrior hero = new Warrior(game);
        // At level 1, 249 exp is too little and 260 is enough. The 10 left over shows that 250 is
        // taken, and the new level 2 unlocks skills[1][0] and refills health. At level 10 even
        // 5000 exp does not level up.
        hero.exp = 249;
        assertFalse(hero.tryLevelUp());
        hero.exp = 260;
        assertTrue(hero.tryLevelUp());
        assertEquals(2, hero.level);
        assertEquals(10, hero.exp);
        assertEquals(1, hero.skills[1][0]);
        assertEquals(hero.getMaxHealth(), hero.health);
        hero.level = 10;
        hero.exp = 5000;
        assertFalse(hero.tryLevelUp());
    }

    @Test
    public void monsterAttackCapsDamageAtHealthAndPaysExperience() {
        Minion minion = new Minion(game);
        minion.spawn(3, 3, 0);
        // spawn(3,3,0) sets the minion up for the attacks. A 100-point hit returns 300*100/280,
        // which is 107 in integer division, and stores 100 as pending damage. A 999-point hit is
        // capped at 280 and returns the full 300, and a negative hit returns 0.
        assertEquals(300 * 100 / 280, minion.attack(100, 6, 3, 4));
        assertEquals(100, minion.pendingDamage);
        assertEquals(300, minion.attack(999, 6, 3, 4));
        assertEquals(280, minion.pendingDamage);
        assertEquals(0, minion.attack(-5, 6, 3, 4));
    }

    @Test
    public void attackRangeHasReachOneOrTheRangeTwoPatternAndMarksOutsideCells() {
        // With the cursor on column 0 and reach 1, four cells come back as {x, y, flag}. Entry 1
        // is expected flagged 1 and entry 0 flagged 0.
        canvas.cursorPos[0] = 0;
        canvas.cursorPos[1] = 5;
        call(canvas, "buildAttackRange", Integer.valueOf(0), Integer.valueOf(5), Integer.valueOf(1));
        assertEquals(4, canvas.attackRange.length);
        assertEquals(1, canvas.attackRange[1][2]);
        assertEquals(0, canvas.attackRange[0][2]);

        // cursorPos[1] is still 5 from above. Range 2 from (5,5) gives 20 cells, and only (3,5),
        // where 0x3000 was put, is flagged.
        canvas.mapData[5][3] = 0x3000;
        canvas.cursorPos[0] = 5;
        call(canvas, "buildAttackRange", Integer.valueOf(5), Integer.valueOf(5), Integer.valueOf(2));
        assertEquals(20, canvas.attackRange.length);
        int open = 0;
        for (int i = 0; i < 20; i++) {
            if (canvas.attackRange[i][0] == 3 && canvas.attackRange[i][1] == 5) {
                assertEquals(1, canvas.attackRange[i][2]);
            }
            open += canvas.attackRange[i][2] == 0 ? 1 : 0;
        }
        assertEquals(19, open);
    }

    @Test
    public void strengtheningCostsTwoHundredThenMoreAndStopsAtFour() {
        // With 199 souls the attempt fails and leaves the weapon level at 0. From 1350 souls the
        // four upgrades cost 200, 250, 400 and 500, which leaves 0. A fifth attempt is refused and
        // leaves souls unchanged.
        canvas.weapons[0][1] = 0;
        canvas.souls = 199;
        call(canvas, "strengthenWeapon", Integer.valueOf(0));
        assertEquals("没有足够魂魄数", get(canvas, "dialogText"));
        assertEquals(0, canvas.weapons[0][1]);
        canvas.souls = 1350;
        int[] left = {1150, 900, 500, 0};
        for (int level = 0; level < 4; level++) {
            call(canvas, "strengthenWeapon", Integer.valueOf(0));
            assertEquals("武器已强化", get(canvas, "dialogText"));
            assertEquals(level + 1, canvas.weapons[0][1]);
            assertEquals(left[level], canvas.souls);
        }
        canvas.souls = 1000;
        call(canvas, "strengthenWeapon", Integer.valueOf(0));
        assertEquals("无法继续强化", get(canvas, "dialogText"));
        assertEquals(1000, canvas.souls);
    }

    @Test
    public void itemsHealUpToTheMaximumAndAreSpent() {
        // get returns the canvas's own itemCounts array, so the counts copied into it are the ones
        // applyItem spends. Item 0 raises health from 10 to 100 and empties slot 0. Used again
        // with mp 0, it fills mp and takes slot 3 from 2 to 1. Item 1 gives 150 health and 123
        // base max health and empties slot 5.
        Warlock hero = new Warlock(game);
        hero.onLevelUp();
        byte[] items = (byte[]) get(canvas, "itemCounts");
        byte[] counts = {1, 0, 0, 2, 0, 1, 0};
        System.arraycopy(counts, 0, items, 0, 7);
        hero.health = 10;
        canvas.applyItem(hero, (byte) 0);
        assertEquals(100, hero.health);
        assertEquals(0, items[0]);
        hero.mp = 0;
        canvas.applyItem(hero, (byte) 0);
        assertEquals(hero.getMaxMp(), hero.mp);
        assertEquals(1, items[3]);
        canvas.applyItem(hero, (byte) 1);
        assertEquals(150, hero.health);
        assertEquals(123, hero.baseMaxHealth);
        assertEquals(0, items[5]);
    }

    @Test
    public void readStateReadsBackWhatSaveGameWrites() throws Exception {
        // Each field gets a distinct value before saving, then is reset and the mage replaced with
        // a new Mage, so readState must supply every value checked below.
        canvas.chapter = 3;
        canvas.souls = 777;
        set(canvas, "triggerIndex", Integer.valueOf(2));
        set(canvas, "scriptPos", Integer.valueOf(321));
        canvas.weapons[7][4] = 9;
        canvas.mage.level = 4;
        canvas.mage.exp = 120;
        canvas.mage.weapon = 1;
        canvas.mage.skills[3][0] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        canvas.saveGame(new DataOutputStream(bytes));
        assertEquals(294, bytes.size());

        canvas.chapter = 0;
        canvas.souls = 0;
        set(canvas, "triggerIndex", Integer.valueOf(0));
        set(canvas, "scriptPos", Integer.valueOf(0));
        canvas.weapons[7][4] = 0;
        canvas.mage = new Mage(game);
        canvas.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, canvas.chapter);
        assertEquals(777, canvas.souls);
        assertEquals(2, getInt(canvas, "triggerIndex"));
        assertEquals(321, getInt(canvas, "scriptPos"));
        assertEquals(9, canvas.weapons[7][4]);
        assertEquals(4, canvas.mage.level);
        assertEquals(120, canvas.mage.exp);
        assertEquals(1, canvas.mage.weapon);
        assertEquals(1, canvas.mage.skills[3][0]);
    }

    /**
     * Runs update once from state 4 with no victory set. The goal counts as met only if update
     * moves to state 20 with victory 1.
     */
    private static boolean goalMet(int chapter, int kills) {
        canvas.chapter = (byte) chapter;
        canvas.killCount = (byte) kills;
        canvas.state = 4;
        canvas.victory = 0;
        call(canvas, "update");
        return canvas.state == 20 && canvas.victory == 1;
    }

    @Test
    public void eachChapterEndsOnItsGoal() {
        // update runs under screen 515, scriptMode 3 and gliding off, and fresh unit arrays
        // replace any that earlier tests left.
        canvas.screenState = 515;
        canvas.scriptMode = 3;
        canvas.gliding = false;
        canvas.zombies = new Monster[]{new ArrowSkill(game), new ArrowSkill(game)};
        canvas.wizards = new PoisonSkill[]{new PoisonSkill(game)};
        canvas.thunderGods = new Minion[]{new Minion(game)};
        canvas.kappas = new Monster2[]{new Monster2(game)};
        canvas.jiaKun = new BurnSkill(game);
        canvas.demonKing = new ThunderSkill(game);
        // Kill goals: chapter 0 needs 2, chapter 3 needs 3, chapter 5 is not met at 4, and chapter
        // 7 is met at 5. Chapters 2, 4, 6 and 8 ignore kills, even 9, and end once their named
        // unit reaches state 7, even with 0 kills.
        assertFalse(goalMet(0, 1));
        assertTrue(goalMet(0, 2));
        assertFalse(goalMet(3, 2));
        assertTrue(goalMet(3, 3));
        assertFalse(goalMet(5, 4));
        assertTrue(goalMet(7, 5));
        Monster[] named = {canvas.wizards[0], canvas.kappas[0], canvas.jiaKun, canvas.demonKing};
        int[] chapters = {2, 4, 6, 8};
        for (int i = 0; i < 4; i++) {
            assertFalse(goalMet(chapters[i], 9));
            named[i].state = 7;
            assertTrue(goalMet(chapters[i], 0));
        }
    }
}
