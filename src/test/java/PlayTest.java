/*
 * Plays days and drives Board directly to check winning, losing, settling drops, pausing, and
 * resuming a kept attempt. Several tests call Board.place and update by hand rather than waiting
 * for frames.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest extends Phone {
    /**
     * Paints one frame into a 128x160 image and returns its pixels, so two screens can be
     * compared.
     */
    int[] screen() {
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[128 * 160];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        return pixels;
    }

    @Test
    public void winningDayOneGoesToPurchaseMenu91OrAtTierTwoToTheSavePrompt() throws Exception {
        start();
        toMenu();
        enterDay(0, 28);
        winDayOne();
        assertEquals(91, canvas.screenState);
        int[] winOffer = screen();
        canvas.screenState = 92;
        assertFalse(java.util.Arrays.equals(winOffer, screen()));
        // With tier 2 stored, the same win skips the offer and goes straight to the save prompt.
        storeProgress(2, 0, new int[20][2]);
        restart();
        toMenu();
        enterDay(0, 28);
        winDayOne();
        assertEquals(82, canvas.screenState);
    }

    @Test
    public void runningOutOfDropsCostsALifeAndTheLastOneLeadsToMenu92ThenTheFailureScreen() throws Exception {
        start();
        toMenu();
        enterDay(0, 28);
        // Each lost attempt costs one of the 3 lives; after the third, the game offers menu 92.
        for (int life = 3; life > 0; life--) {
            assertEquals(life, canvas.lives);
            loseAttempt();
        }
        assertEquals(92, canvas.screenState);
        go(RIGHT_SOFT, 40);
        go(SELECT, 60);
    }

    @Test
    public void everySolutionClearsItsDayWithinItsDrops() throws Exception {
        start();
        toMenu();
        Board board = board();
        for (int level = 0; level < 20; level++) {
            board.prepare(level, false);
            int drops = canvas.movesLeft;
            assertTrue(Board.levels[level].length <= drops);
            for (int[] cell : Board.levels[level]) {
                assertTrue(board.result > 0);
                board.place(cell[0], cell[1]);
                // Updates repeat until nothing flies, which is the same condition that lets the
                // game take the next placement.
                do {
                    board.update();
                } while (!canvas.canPlace);
            }
            assertEquals("day " + (level + 1), 0, board.result);
        }
    }

    @Test
    public void dropsGrowBurstChainAndLeaveTheGrid() throws Exception {
        start();
        toMenu();
        Board board = board();
        board.prepare(0, false);
        board.cells = new int[6][6];
        board.cells[2][2] = 4;
        board.cells[3][2] = 4;
        // Traced: bursting (2,2) empties it and result falls from 3 to 2. The next update bursts
        // (3,2), and result falls to 1. A drop from (3,2) crosses (4,2) and grows (5,2) from 2 to
        // 3, while the other drops leave the grid.
        board.cells[5][2] = 1;
        board.result = 3;
        // A drop on an empty cell changes nothing, yet placement still waits for one update.
        board.place(0, 0);
        assertFalse(canvas.canPlace);
        board.update();
        assertTrue(canvas.canPlace);
        assertEquals(3, board.result);
        board.place(5, 2);
        assertEquals(2, board.cells[5][2]);
        board.update();
        board.place(2, 2);
        assertEquals(0, board.cells[2][2]);
        assertEquals(2, board.result);
        board.update();
        assertEquals(0, board.cells[3][2]);
        assertEquals(1, board.result);
        assertFalse(canvas.canPlace);
        for (int i = 0; i < 5; i++) {
            board.update();
        }
        assertTrue(canvas.canPlace);
        assertEquals(3, board.cells[5][2]);
        assertArrayEquals(new int[6], board.cells[2]);
    }

    @Test
    public void pauseAndResumeWithTheRightSoftKeyAndWhenHidden() throws Exception {
        start();
        toMenu();
        enterDay(0, 28);
        go(SELECT, 30);
        go(RIGHT_SOFT, 70);
        go(RIGHT_SOFT, 30);
        canvas.hideNotify();
        assertEquals(70, canvas.screenState);
        canvas.showNotify();
        assertEquals(70, canvas.screenState);
        go(RIGHT_SOFT, 30);
    }

    @Test
    public void keptAttemptResumesFromEntryZeroAsItWasLeftEvenAfterBackingOutOfDaySelect() throws Exception {
        start();
        storeProgress(0, 1, new int[20][2]);
        restart();
        toMenu();
        enterDay(1, 28);
        go(SELECT, 30);
        // Day 2 starts with 5 bacteria. The drop on (1,0) grows it from 3 to 4, and the drop on
        // (5,5) is lost, so 2 of the 4 drops are spent.
        drop(1, 0);
        drop(5, 5);
        go(LEFT_SOFT, 60);
        int timeLeft = canvas.timeLeft;
        assertEquals(0, canvas.cursor);
        // The cursor steps off the kept attempt, enters day select, backs out with RIGHT_SOFT, and
        // returns to entry 0, all of which must leave the kept attempt untouched.
        press(DOWN, SELECT, RIGHT_SOFT, UP);
        go(SELECT, 30);
        assertEquals(1, intOf("level"));
        assertEquals(4, board().cells[1][0]);
        assertEquals(5, board().result);
        assertEquals(2, canvas.movesLeft);
        assertEquals(2, canvas.placedCount);
        assertEquals(5, intOf("cursorX"));
        assertTrue(canvas.timeLeft <= timeLeft);
    }
}
