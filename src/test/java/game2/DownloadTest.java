package game2;

import static game2.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the resource download from the game's server (its stand-in), its failure and retry. */
public class DownloadTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @After
    public void stopServer() throws Exception {
        stopPackServer();
    }

    private static int records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /** Each test begins at the title of a phone without the packs. */
    @Before
    public void freshTitle() throws Exception {
        canvas.screenState = 0x100;
        set(canvas, "fadeOut", Boolean.FALSE);
        waitScreen(0x100, 10000);
        for (String store : new String[]{"data0", "data1"}) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (RecordStoreNotFoundException e) {
                // not made yet
            }
        }
    }

    @Test
    public void failureOffersRetryAndCancelAndTheRetryDownloadsTheFourPacks() throws Exception {
        key(FIRE);
        waitScreen(0x800, 20000);
        key(RSK);
        waitScreen(0x100, 10000);
        key(FIRE);
        waitScreen(0x800, 20000);

        startPackServer();
        key(LSK);
        waitScreen(0x200, 20000);
        assertEquals("\u5df2\u4e0b\u8f7d99%", get(canvas, "dialogText"));
        assertEquals(2, records("data0"));
        assertEquals(2, records("data1"));
        assertEquals(9235, game.readRecord(3).length);

        // back at the title with the server gone, a new game finds the packs and skips the download
        stopPackServer();
        canvas.screenState = 0x100;
        set(canvas, "fadeOut", Boolean.FALSE);
        waitScreen(0x100, 10000);
        key(FIRE);
        waitScreen(0x200, 20000);
        assertEquals(2, records("data0"));
    }

    @Test
    public void downloadThatOutrunsInitScreenCreatesBothStores() throws Exception {
        startPackServer();
        // the title's new game as the canvas thread can see it: screen 1792, fadeOut still set
        canvas.loadedScreen = 0x200;
        canvas.screenState = 0x700;
        waitScreen(0x200, 20000);
        assertEquals(2, records("data0"));
        assertEquals(2, records("data1"));
    }
}
