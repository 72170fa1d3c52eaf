import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PurchaseTest extends Phone {
    @Before
    public void unpaid() {
        // The fields are static, so a test that accepted sends would otherwise leave that setting
        // for the next one.
        Connection.accepting = false;
        Connection.sent.clear();
    }

    @Test
    public void unpaidOffersOf91And92GrantNothingInMemoryOrInStore() throws Exception {
        start();
        int[][] flags = new int[20][2];
        storeProgress(0, 1, flags);
        restart();
        toMenu();
        enterDay(0, 28);
        winDayOne();
        // Three presses choose another option; buy then fails, and the menu shows again with
        // nothing granted.
        press(DOWN, DOWN, DOWN);
        buy();
        assertEquals(91, canvas.screenState);
        assertEquals(0, intOf("unlockTier"));
        assertEquals(Arrays.deepToString(flags), Arrays.deepToString((int[][]) get("passFlags")));
        go(RIGHT_SOFT, 45);
        pageTo(15);
        go(SELECT, 20);
        pageTo(28);
        loseAttempt();
        loseAttempt();
        loseAttempt();
        assertEquals(92, canvas.screenState);
        press(DOWN);
        buy();
        assertEquals(92, canvas.screenState);
        assertEquals(1, intOf("maxLevel"));
        assertEquals(Arrays.deepToString(flags), Arrays.deepToString((int[][]) get("passFlags")));
        go(RIGHT_SOFT, 40);
        go(SELECT, 60);
        press(SELECT, DOWN, DOWN);
        assertEquals(1, intOf("level"));
        go(SELECT, 15);
        go(SELECT, 20);
        pageTo(28);
        // With sending refused, no message is ever recorded.
        assertEquals(0, Connection.sent.size());
        restart();
        // Restarting checks the record store as well as memory.
        assertEquals(0, intOf("unlockTier"));
        assertEquals(1, intOf("maxLevel"));
        assertEquals(Arrays.deepToString(flags), Arrays.deepToString((int[][]) get("passFlags")));
    }

    @Test
    public void paidReplayPurchaseSavesTheWinningPlacementsAndPlaysThemBack() throws Exception {
        start();
        Connection.accepting = true;
        toMenu();
        enterDay(0, 28);
        winDayOne();
        buy();
        assertEquals(82, canvas.screenState);
        // One message with codes 2, 5 and option 1.
        assertEquals(Arrays.asList("251"), Connection.sent);
        go(SELECT, 45);
        RecordStore store = RecordStore.openRecordStore("waterRecorder", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // waterRecorder starts with the winning placement on day 1, (1,0), followed by a zero
        // pair.
        assertArrayEquals(Board.levels[0][0], new int[]{in.readInt(), in.readInt()});
        assertArrayEquals(new int[2], new int[]{in.readInt(), in.readInt()});
        restart();
        toMenu();
        enterDay(0, 27);
        go(SELECT, 81);
        press(SELECT);
        waitState(45);
        assertEquals(0, board().result);
    }

    @Test
    public void paidFullUnlockSendsFiveMessagesAndKeepsEverySolutionAcrossStarts() throws Exception {
        start();
        Connection.accepting = true;
        toMenu();
        enterDay(0, 28);
        loseAttempt();
        loseAttempt();
        loseAttempt();
        press(UP);
        // UP from the first option wraps to 8.
        assertEquals(8, canvas.cursor);
        buy();
        assertEquals(40, canvas.screenState);
        // Option 4 goes out as five messages, each ending in 4.
        assertEquals(Arrays.asList("254", "254", "254", "254", "254"), Connection.sent);
        restart();
        assertEquals(2, intOf("unlockTier"));
        for (int[] day : (int[][]) get("passFlags")) {
            assertEquals(1, day[0]);
        }
    }
}
