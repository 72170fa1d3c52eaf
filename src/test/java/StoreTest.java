/*
 * Checks that progress and message codes written to record stores are read back by a new start of
 * the suite.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StoreTest extends Phone {
    @Test
    public void progressSavedAtTheEndOfADayIsReadByANewStart() throws Exception {
        start();
        int[][] flags = new int[20][2];
        flags[0][0] = 1;
        storeProgress(1, 0, flags);
        restart();
        toMenu();
        // With flag {1, 0} on day 1, the day opens menu 26, and its skip entry leads to the
        // epilogue and the next day's card.
        enterDay(0, 26);
        press(DOWN);
        go(SELECT, 45);
        pageTo(15);
        restart();
        assertEquals(1, intOf("unlockTier"));
        // Skipping day 1 raises maxLevel to 1, and the new start reads that value.
        assertEquals(1, intOf("maxLevel"));
        assertArrayEquals(new int[]{1, 0}, ((int[][]) get("passFlags"))[0]);
        toMenu();
        press(SELECT, DOWN, DOWN);
        assertEquals(1, intOf("level"));
    }

    @Test
    public void smsCodesAreKeptInStoreSms() throws Exception {
        start();
        canvas.readSmsCodes();
        // With no sms store yet, the codes are {2, 5}.
        assertArrayEquals(new byte[]{2, 5}, canvas.smsCodes);
        canvas.smsCodes = new byte[]{7, 9, 4};
        canvas.writeSmsCodes();
        RecordStore store = RecordStore.openRecordStore("sms", false);
        assertEquals(1, store.getNumRecords());
        // Only the first two code bytes are stored, in a single record.
        assertArrayEquals(new byte[]{7, 9}, store.getRecord(1));
        store.closeRecordStore();
        restart();
        canvas.readSmsCodes();
        assertArrayEquals(new byte[]{7, 9}, canvas.smsCodes);
    }
}
