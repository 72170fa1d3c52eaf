/*
 * Checks the music question, main menu wrapping, the music and help sub-menus, and the exit entry,
 * all through key presses on a fresh start.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends Phone {
    @Test
    public void musicQuestionLeadsThroughTheTitleToTheMainMenu() throws Exception {
        start();
        waitState(0);
        go(LEFT_SOFT, 5);
        // LEFT_SOFT answers the music question with music on; toMenu uses RIGHT_SOFT to answer
        // with music off.
        assertTrue((Boolean) get("musicOn"));
        go(53, 60);
        assertEquals(1, canvas.cursor);
    }

    @Test
    public void mainMenuCursorWrapsOverOneToFourWithoutAKeptAttempt() throws Exception {
        start();
        toMenu();
        press(UP);
        // Without a kept attempt, entry 0 is not offered, so UP from 1 wraps to 4.
        assertEquals(4, canvas.cursor);
        press(DOWN);
        assertEquals(1, canvas.cursor);
        press(RIGHT, 56, 54);
        assertEquals(4, canvas.cursor);
    }

    @Test
    public void musicSubMenuFlipsWithArrowsAndConfirmsBackToTheList() throws Exception {
        start();
        toMenu();
        press(DOWN, SELECT);
        assertEquals(1, intOf("menuMode"));
        press(LEFT);
        assertTrue((Boolean) get("musicOn"));
        press(RIGHT);
        assertFalse((Boolean) get("musicOn"));
        press(SELECT);
        // In the music sub-menu, LEFT and RIGHT only switch musicOn; SELECT returns to the list in
        // mode 0.
        assertEquals(0, intOf("menuMode"));
    }

    @Test
    public void helpPagesWrapBothWays() throws Exception {
        start();
        toMenu();
        press(DOWN, DOWN, SELECT);
        assertEquals(2, intOf("menuMode"));
        press(UP);
        // The four help pages, 0..3, wrap both ways, and RIGHT_SOFT resets the page to 0 on the
        // way out.
        assertEquals(3, intOf("textIndex"));
        press(DOWN);
        assertEquals(0, intOf("textIndex"));
        press(DOWN);
        assertEquals(1, intOf("textIndex"));
        press(RIGHT_SOFT);
        assertEquals(0, intOf("menuMode"));
        assertEquals(0, intOf("textIndex"));
    }

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        start();
        toMenu();
        press(UP, SELECT);
        // The midlet field becoming null is the canvas's own sign of exiting; the bridge check
        // confirms that the emulator let go of the MIDlet.
        until(() -> get("midlet") == null);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
