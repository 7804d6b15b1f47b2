/*
 * Plays a new game from the title through its intro and into chapter 0's scripted story, up to the
 * party status screen. One pack server and one game are started for the whole class, and the tests
 * run in name order. Each test picks up where the previous one stopped, so t1 to t4 must run in
 * sequence. The two helpers poll canvas fields (some of them private, read through getInt) until
 * the script reaches a given opcode or the dialogue reaches a given position.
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

/** Jobs 4, 10 and 11: a new game, its intro and chapter 0's story up to the party status screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * The pack server is started before the game, so it is already listening when the game starts.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        startPackServer();
        start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stopPackServer();
    }

    /**
     * Both conditions are required, so an opcode value left over while scriptMode is not 1 never
     * satisfies the wait.
     */
    private static void waitOpcode(final int opcode) {
        waitFor("script opcode " + opcode, 60000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.scriptMode == 1 && getInt(canvas, "opcode") == opcode;
            }
        });
    }

    /**
     * Passes only when both the dialogue line and the textIndex match exactly, so a test can tell
     * a finished row apart from the start of the next one.
     */
    private static void waitLine(final int line, final int index) {
        waitFor("line " + line + " at " + index, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return getInt(canvas, "dialogLine") == line && getInt(canvas, "textIndex") == index;
            }
        });
    }

    @Test
    public void t1_newGameSetsUpChapterZeroAndPlaysTheIntro() {
        // The title cursor starts on entry 0, so this FIRE starts a new game.
        key(FIRE);
        waitScreen(0x200, 20000);
        assertEquals(0, canvas.chapter);
        assertEquals("/res/sound/battle.mid", game.musicPath);
        // The first trigger row holds 1 in column 1 right after a new game.
        assertEquals(1, ((int[][]) get(canvas, "triggers"))[0][1]);
        // introPage counts from 0, so 2 is the third page.
        waitFor("the third intro page", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return getInt(canvas, "introPage") == 2;
            }
        });
        waitScreen(0x201, 20000);
        waitFor("the script", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.scriptMode == 1;
            }
        });
    }

    @Test
    public void t2_chapterTitleIsShown() {
        waitOpcode(20);
        // the chapter title paints a black screen
        assertEquals(0, pixel(2, 2));
    }

    @Test
    public void t3_fireCompletesTheRowThenShowsTheNextRowThenTheNextLine() {
        waitOpcode(13);
        assertEquals(3, getInt(canvas, "lastDialogLine"));
        waitLine(0, 2);
        key(FIRE);
        waitLine(1, 11);
        key(FIRE);
        waitLine(1, 18);
        assertEquals(game.dialogue[1][1], get(canvas, "dialogText"));
        key(FIRE);
        waitLine(2, 11);
        key(FIRE);
        waitLine(2, 15);
        key(FIRE);
        waitLine(3, 1);
        key(FIRE);
        waitFor("the script to go on", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return getInt(canvas, "opcode") != 13;
            }
        });
    }

    @Test
    public void t4_victoryConditionThenThePartyStatusScreen() {
        waitOpcode(21);
        // The pixel is sampled only while stateTimer is between 10 and 13, when the banner is on
        // screen.
        waitFor("the banner", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.stateTimer >= 10 && canvas.stateTimer < 14;
            }
        });
        // the banner (special/wordbar.png) covers the middle of the screen
        assertEquals(0x5A461E, pixel(2, 86));
        waitScreen(514, 20000);
        // On the status screen the battle map holds three zombies, all counted under kind 0, and
        // the cells at row 19, column 19 and row 18, column 19 hold 1 and 2.
        assertEquals(3, canvas.zombies.length);
        assertEquals(3, canvas.kindCounts[0]);
        assertEquals(1, canvas.cellGrid[19][19]);
        assertEquals(2, canvas.cellGrid[18][19]);
    }
}
