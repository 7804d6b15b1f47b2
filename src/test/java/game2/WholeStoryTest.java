package game2;

import static game2.BattleTest.*;
import static game2.Emulator.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 10, 27, 28 and 30 over the whole game: each chapter's story runs to its battle, the battle
 * is won by meeting its goal the way the goal check does (victory 1, state 20), the epilogue
 * and the skipped save prompt lead to the next chapter, and chapter 8 ends in the ending.
 */
public class WholeStoryTest {

    @BeforeClass
    public static void playToTheStatusScreen() throws Exception {
        BattleTest.playToTheStatusScreen();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stopPackServer();
    }

    @Test
    public void everyChapterPlaysItsStoryAndTheEndingLeadsBackToTheTitle() {
        for (int chapter = 0; chapter < 9; chapter++) {
            assertEquals(chapter, canvas.chapter);
            ChapterTest.enterBattle();
            final int next = chapter + 1;
            waitFor("the next chapter", 180000, new Callable<Boolean>() {
                public Boolean call() {
                    // a fire that ends a dialogue may land on the map and open a hero's menu (state 4)
                    if (canvas.screenState == 515 && (canvas.state == 3 || canvas.state == 4) && canvas.scriptMode != 1
                            && !canvas.gliding) {
                        canvas.pendingCode = 3;
                        canvas.victory = 1;
                        canvas.state = 20;
                    }
                    if (canvas.scriptMode == 1 && getInt(canvas, "opcode") == 13) {
                        key(FIRE);
                    }
                    if (canvas.scriptMode == 1 && getInt(canvas, "opcode") == 38) {
                        key(RSK);
                    }
                    return canvas.screenState == 514 && fadeOut() && canvas.chapter == next || canvas.screenState == 516;
                }
            });
        }
        assertEquals(516, canvas.screenState);
        waitFor("the last ending page", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return getInt(canvas, "introPage") == 3;
            }
        });
        waitScreen(0x100, 30000);
    }
}
