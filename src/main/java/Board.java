/*
 * Keeps the puzzle grid and its drops in flight, and moves them on one frame at a time. prepare
 * loads a day's grid from its digit string and sets the canvas's drop count. place applies one
 * drop through hit and blocks further placements. Each update moves every drop one cell, lets hit
 * grow or burst what a drop reaches, and allows placement again once nothing flies. The public
 * methods are synchronized on the board, so calls to them from different threads run one at a
 * time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The 6x6 grid of bacteria. A drop of culture fluid grows a bacterium one size (1 to 4); a size-4
 * one bursts instead, its cell empties and four drops fly out of it, up, down, left and right, one
 * cell a frame. A flying drop that reaches a bacterium is taken in and grows it, so bursts chain;
 * one that leaves the grid is gone. The day is cleared when no bacterium is left.
 */
public final class Board {
    /**
     * Each day's solution as {x, y} placements in order; the solution replay (state 80) plays a row
     * as it is, so each clears its day from the start within the day's drops.
     */
    public static int[][][] levels = {
            {{1, 0}},
            {{1, 0}, {1, 0}},
            {{1, 0}, {0, 3}},
            {{2, 4}, {0, 5}, {0, 5}},
            {{3, 0}, {0, 1}, {2, 2}},
            {{3, 2}, {3, 2}, {1, 5}},
            {{3, 0}, {2, 1}, {2, 3}, {4, 4}},
            {{4, 0}, {5, 1}, {3, 3}, {3, 3}},
            {{3, 0}, {2, 2}, {4, 3}, {4, 3}},
            {{0, 0}, {0, 0}, {0, 1}, {2, 3}, {4, 4}},
            {{1, 0}, {3, 1}, {2, 2}, {4, 3}, {5, 3}},
            {{1, 0}, {0, 2}, {0, 2}, {1, 3}, {4, 3}},
            {{0, 0}, {1, 2}, {1, 2}, {1, 2}, {2, 5}, {2, 5}},
            {{0, 0}, {4, 1}, {1, 2}, {1, 2}, {0, 3}, {1, 3}},
            {{0, 1}, {3, 1}, {2, 2}, {1, 3}, {4, 3}, {1, 4}},
            {{1, 1}, {2, 1}, {4, 2}, {2, 3}, {1, 4}, {1, 4}, {1, 1}},
            {{1, 0}, {3, 0}, {2, 3}, {2, 3}, {2, 3}, {3, 4}, {5, 4}},
            {{2, 0}, {2, 0}, {4, 1}, {3, 3}, {3, 3}, {4, 4}, {4, 4}},
            {{2, 0}, {3, 0}, {3, 1}, {3, 1}, {3, 2}, {5, 3}, {5, 3}, {1, 4}},
            {{0, 0}, {0, 0}, {3, 1}, {0, 3}, {1, 3}, {3, 3}, {3, 3}, {0, 5}}};
    /**
     * Each day's start grid, row by row from the top: one digit a cell, 0 empty, 1..4 the size of
     * the bacterium there.
     */
    private static final String[] starts = {
            "440300000000000000400000000000000000",
            "030400000040000000000440000000000000",
            "344000000000000000300000000000400004",
            "000000000000040400000000004004104400",
            "000400432000004000000000034040000000",
            "300300000000300343000340000000040000",
            "002200004200000000003400000030004340",
            "003044000003000000404100004033004000",
            "000403000000004020000033000303400344",
            "300030140000000000003000043040340433",
            "044030000400333033400012300040000000",
            "023023003044300000014244003000040000",
            "120013040000320040000400230403023030",
            "404230200010323340240020000000220030",
            "322202400300302000030043230303000404",
            "120004121303000420044300310000014044",
            "330140000300320330031302034401042002",
            "203204442012300103400330040020120042",
            "004240033310000200000003040002430003",
            "200000003304003003330302030330202003"};
    /**
     * The drops each day allows: the fewest that clear it, and two to spare on the first five
     * days, one on the others.
     */
    private static final int[] drops = {3, 4, 4, 5, 5, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9};
    /**
     * The board writes movesLeft and canPlace on this canvas; it reads nothing else from it.
     */
    private final GameCanvas canvas;
    /**
     * The number of bacteria on the grid; 0 means the day is cleared.
     */
    public int result;
    /**
     * Size of the bacterium in cell [x][y], 0 for an empty cell.
     */
    int[][] cells = new int[6][6];
    /**
     * Drops in flight, each {x, y, dx, dy}.
     */
    private Vector flying = new Vector();

    public Board(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets up the day's start grid and drops, unless retry keeps the grid of the attempt that was
     * left for the menu.
     */
    public synchronized void prepare(int level, boolean retry) {
        // A retry leaves cells, result, movesLeft and any drops exactly as they were.
        if (retry) {
            return;
        }
        this.result = 0;
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                // Cell (x, y) is character y * 6 + x, so x walks along a row. On day 1 ("440300…")
                // this gives sizes 4, 4 and 3 at (0,0), (1,0) and (3,0), and result becomes 3.
                this.cells[x][y] = starts[level].charAt(y * 6 + x) - '0';
                if (this.cells[x][y] > 0) {
                    this.result++;
                }
            }
        }
        // movesLeft is set only here. The drops table is indexed by the same level as starts, so
        // both need 20 entries.
        this.canvas.movesLeft = drops[level];
        // Drops left from an earlier day would otherwise keep flying into the new grid.
        this.flying.removeAllElements();
    }

    public synchronized void reset() {
        this.flying.removeAllElements();
    }

    /**
     * One drop on cell (x, y). No placement is taken until the next update has settled it.
     */
    public synchronized void place(int x, int y) {
        this.hit(x, y);
        // canPlace stays false even when hit only grows a bacterium; the next update sets it true
        // again because nothing flies.
        this.canvas.canPlace = false;
    }

    /**
     * Moves each drop in flight one cell on; placements are allowed again once none is left.
     */
    public synchronized void update() {
        // Drops born from bursts during this pass go into the new vector. They first move on the
        // next update, so a chain spreads one cell a frame and never runs through the whole grid
        // at once.
        Vector moving = this.flying;
        this.flying = new Vector();
        for (int i = 0; i < moving.size(); i++) {
            int[] drop = (int[]) moving.elementAt(i);
            drop[0] += drop[2];
            drop[1] += drop[3];
            // A drop that leaves the 0..5 range is simply not carried over, which drops it.
            if (drop[0] < 0 || drop[0] > 5 || drop[1] < 0 || drop[1] > 5) {
                continue;
            }
            if (this.cells[drop[0]][drop[1]] > 0) {
                // The drop that reaches a bacterium is used up: hit may add four new drops, but
                // this one is not re-added.
                this.hit(drop[0], drop[1]);
            } else {
                // An empty cell lets the drop pass through, including a cell emptied by an earlier
                // burst.
                this.flying.addElement(drop);
            }
        }
        // This is the only place that allows placement again, so settling takes as many updates as
        // the longest chain of flights.
        this.canvas.canPlace = this.flying.isEmpty();
    }

    /**
     * A bacterium is drawn as a green disc that grows with its size, a drop in flight as a small
     * blue one; cell (x, y) is the 17x17 square at (22 + 17x, 46 + 17y).
     */
    public synchronized void draw(Graphics g) {
        g.setColor(32768);
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                if (this.cells[x][y] > 0) {
                    // The diameter is 3 * size + 3. For example, size 1 gives 6 px and size 4
                    // gives 15 px, which still fits inside a 17 px cell. Centring at (30 + 17x, 54
                    // + 17y) puts the disc in the middle of the cell.
                    int size = this.cells[x][y] * 3 + 3;
                    g.fillArc(30 + x * 17 - size / 2, 54 + y * 17 - size / 2, size, size, 0, 360);
                }
            }
        }
        g.setColor(255);
        for (int i = 0; i < this.flying.size(); i++) {
            int[] drop = (int[]) this.flying.elementAt(i);
            // The 5x5 drop has its top-left corner 6 px into the cell, which puts it near the
            // centre.
            g.fillArc(28 + drop[0] * 17, 52 + drop[1] * 17, 5, 5, 0, 360);
        }
    }

    /**
     * A drop taken in by cell (x, y): a size-4 bacterium bursts, a smaller one grows, and on an
     * empty cell the drop is lost.
     */
    private void hit(int x, int y) {
        // Day 1 traced: a drop on (1,0) bursts it and result drops from 3 to 2. One frame later
        // its left drop bursts (0,0), and result becomes 1. The right drop passes the empty (2,0)
        // and grows (3,0) to 4. Two frames after that, the right drop from (0,0) crosses the
        // emptied cells and bursts (3,0), so result reaches 0.
        if (this.cells[x][y] == 4) {
            this.cells[x][y] = 0;
            this.result--;
            // The four new drops start on the burst cell itself; update moves them off it before
            // they are checked.
            this.flying.addElement(new int[]{x, y, 0, -1});
            this.flying.addElement(new int[]{x, y, 0, 1});
            this.flying.addElement(new int[]{x, y, -1, 0});
            this.flying.addElement(new int[]{x, y, 1, 0});
        } else if (this.cells[x][y] > 0) {
            // This covers sizes 1..3 only, so a size never goes past 4. A drop on an empty cell
            // falls through both branches and changes nothing.
            this.cells[x][y]++;
        }
    }
}
