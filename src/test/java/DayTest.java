/*
 * Checks day select, the per-day option menus, and the solution replay through key presses in the
 * emulator. Each test begins from deleted stores, and some tests then write progress and start
 * again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DayTest extends Phone {
    @Test
    public void daySelectStaysWithinMaxLevelAndDayOneLeadsThroughTheHelpImageToTheLives() throws Exception {
        start();
        toMenu();
        press(SELECT, DOWN);
        // With maxLevel 0, DOWN cannot move past day 1, and UP does not wrap.
        assertEquals(0, intOf("level"));
        press(UP);
        assertEquals(0, intOf("level"));
        go(SELECT, 15);
        go(SELECT, 20);
        press(SELECT, SELECT);
        // Two presses on the prologue move from page 0 to page 2.
        assertEquals(2, intOf("textIndex"));
        go(SELECT, 24);
        go(SELECT, 28);
        assertEquals(3, canvas.lives);
    }

    @Test
    public void optionMenusFollowStoredFlagsAndEachSkipsToTheEpilogueAndTheNextDay() throws Exception {
        start();
        int[][] flags = new int[20][2];
        flags[0] = new int[]{1, 1};
        flags[1] = new int[]{1, 0};
        flags[2] = new int[]{0, 1};
        // The flag pairs decide which option menu a day opens: {1,1} opens 25 on day 1, {1,0}
        // opens 26 on day 2, and {0,1} opens 27 on day 3.
        storeProgress(0, 2, flags);
        restart();
        toMenu();
        enterDay(0, 25);
        press(DOWN, DOWN);
        go(SELECT, 45);
        pageTo(15);
        assertEquals(1, intOf("level"));
        go(SELECT, 20);
        pageTo(26);
        press(DOWN);
        go(SELECT, 45);
        pageTo(15);
        go(SELECT, 20);
        pageTo(27);
        press(UP);
        go(SELECT, 45);
        press(SELECT);
        assertEquals(1, intOf("textIndex"));
        pageTo(15);
        assertEquals(3, intOf("level"));
        // Skipping to day 4 does not raise the stored maxLevel of 2.
        assertEquals(2, intOf("maxLevel"));
    }

    @Test
    public void solutionReplayOfTheLastDayClearsItAndEndsWithYouWin() throws Exception {
        start();
        int[][] flags = new int[20][2];
        flags[19][0] = 1;
        storeProgress(0, 19, flags);
        restart();
        toMenu();
        enterDay(19, 26);
        press(DOWN);
        // On menu 26, the replay entry is cursor 5.
        assertEquals(5, canvas.cursor);
        go(SELECT, 80);
        press(SELECT);
        waitState(45);
        // The replay follows Board.levels[19] and must empty the grid before the epilogue.
        assertEquals(0, board().result);
        pageTo(50);
        waitState(60);
    }
}
