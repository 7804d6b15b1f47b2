/*
 * Runs the game from its logos to the title menu and opens each menu entry in name order, t1 to
 * t6, on one running game. Every test except t6 returns to the title screen (0x100) with the
 * cursor on entry 0, which the choose helper relies on. t6 destroys the MIDlet, so it has to run
 * last. The sound setting is checked both on the game object and in record 1 of the "sot" record
 * store.
 */
package game2;

import static game2.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 6 to 9: logos, the title menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * Assumes the cursor is on entry 0 when the title appears; for example, choose(2) presses DOWN
     * twice and then FIRE.
     */
    private static void choose(int entry) {
        waitScreen(0x100, 10000);
        keys(DOWN, entry);
        key(FIRE);
    }

    @Test
    public void t1_logosLeadToTheTitleWithItsMusicAndTheStoredSoundFlag() throws Exception {
        // The title is reached with the cursor on the first entry.
        assertEquals(0, canvas.menuIndex);
        assertEquals("/res/sound/title.mid", game.musicPath);
        // loadGame(0) found no "sot" store and wrote the sound flag as record 1
        RecordStore rs = RecordStore.openRecordStore("sot", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void t2_menuWrapsAndContinueIsGreyedWithoutASave() {
        // From entry 0, UP wraps to entry 5 and DOWN wraps back, so the menu has six entries.
        key(UP);
        assertEquals(5, canvas.menuIndex);
        key(DOWN);
        assertEquals(0, canvas.menuIndex);
        // FIRE on entry 1 does nothing without a save, so the screen stays on the title, and the
        // final UP puts the cursor back on entry 0.
        key(DOWN);
        key(FIRE);
        assertEquals(0x100, canvas.screenState);
        key(UP);
    }

    @Test
    public void t3_soundOffIsStoredInRecordOne() throws Exception {
        choose(2);
        waitScreen(0x400, 10000);
        assertEquals(0, canvas.menuIndex);
        key(RIGHT);
        key(FIRE);
        assertFalse(game.soundEnabled);
        RecordStore rs = RecordStore.openRecordStore("sot", false);
        // Record 1 begins with a boolean that is now false.
        assertFalse(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readBoolean());
        rs.closeRecordStore();
        waitScreen(0x100, 10000);
        choose(2);
        waitScreen(0x400, 10000);
        // On reopening, the cursor starts on 1, the stored "off" choice; LEFT and LSK switch sound
        // back on for the rest of the class.
        assertEquals(1, canvas.menuIndex);
        key(LEFT);
        key(LSK);
        assertTrue(game.soundEnabled);
    }

    @Test
    public void t4_helpHasFourPagesAndGoesBackToTheTitle() {
        choose(3);
        waitScreen(0x500, 10000);
        // Five DOWN presses stop at page 3 and four UP presses stop at page 0, so help pages do
        // not wrap the way the title menu does.
        keys(DOWN, 5);
        assertEquals(3, canvas.menuIndex);
        keys(UP, 4);
        assertEquals(0, canvas.menuIndex);
        key(RSK);
        waitScreen(0x100, 10000);
    }

    @Test
    public void t5_aboutHasTwoPages() {
        choose(4);
        waitScreen(0x600, 10000);
        // Two DOWN presses still give page 1, since about has only pages 0 and 1.
        key(DOWN);
        key(DOWN);
        assertEquals(1, canvas.menuIndex);
        key(UP);
        assertEquals(0, canvas.menuIndex);
        key(RSK);
        waitScreen(0x100, 10000);
    }

    @Test
    public void t6_exitEndsTheMidlet() {
        waitScreen(0x100, 10000);
        // Five DOWN presses move from entry 0 to the last entry, Exit.
        keys(DOWN, 5);
        // Exit destroys the MIDlet, so this key does not wait on its Display.
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(FIRE);
        waitFor("the exit", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.exiting;
            }
        });
    }
}
