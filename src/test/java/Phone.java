/*
 * Base for the game tests. It starts and stops the suite in MicroEmulator's headless runner, waits
 * for states by polling, and reads and writes GameCanvas's private fields through reflection.
 * Helpers build on one another: toMenu gets to the main menu, enterDay walks through a day's card
 * and texts, and loseAttempt, winDayOne and drop play through the board. Keys run keyPressed on
 * the test thread while the canvas's own thread advances the frames, so each helper waits for a
 * state rather than assuming it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs WaterMid the way the phone does, in MicroEmulator in-process, with record stores kept in
 * files (under target/home) so that a new start reads what the last one wrote. Keys go in through
 * GameCanvas.keyPressed, and GameCanvas's own thread runs the frames.
 */
public abstract class Phone {
    /**
     * These values are the key codes the helpers pass straight to GameCanvas.keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    WaterMid midlet;
    GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * A first start, with no record stores.
     */
    void start() throws Exception {
        // Emptying every suite- folder in the emulator's config path removes the record stores, so
        // the game starts with no progress, no codes and no kept attempt.
        File[] files = Config.getConfigPath().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("suite-")) {
                File[] stores = files[i].listFiles();
                for (int j = 0; j < stores.length; j++) {
                    stores[j].delete();
                }
            }
        }
        restart();
    }

    /**
     * Ends the running game, if any, and starts the suite again with the stores as they are.
     */
    void restart() throws Exception {
        stop();
        // The file RMS keeps stores across restarts, and the system class loader lets tests reach
        // the game's classes and static fields directly.
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "WaterMid"});
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof WaterMid
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (WaterMid) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void stop() throws Exception {
        if (canvas != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            set("stopped", true);
            until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
        canvas = null;
    }

    void until(Condition condition) throws Exception {
        // The two-minute limit leaves room for slow frame timing; the failure message names the
        // state the game stopped in.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not get there; screenState " + (canvas == null ? -1 : canvas.screenState));
            }
            Thread.sleep(5);
        }
    }

    void waitState(int state) throws Exception {
        until(() -> canvas.screenState == state);
    }

    void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    /**
     * Presses the key, then waits for the state it leads to.
     */
    void go(int key, int state) throws Exception {
        press(key);
        waitState(state);
    }

    Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameCanvas itself, not inherited ones.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    int intOf(String name) throws Exception {
        // This unboxes, so it works only for int fields.
        return (Integer) get(name);
    }

    void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    Board board() throws Exception {
        return (Board) get("board");
    }

    /**
     * Writes record 1 of "waterSave" as the game lays it out, for the next start to read.
     */
    void storeProgress(int tier, int maxLevel, int[][] passFlags) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is tier, maxLevel, then 20 pairs of flags, all as 4-byte ints, which makes
        // 168 bytes.
        out.writeInt(tier);
        out.writeInt(maxLevel);
        for (int i = 0; i < 20; i++) {
            out.writeInt(passFlags[i][0]);
            out.writeInt(passFlags[i][1]);
        }
        RecordStore store = RecordStore.openRecordStore("waterSave", true);
        // Record ids start at 1, so an existing store is overwritten in place instead of gaining a
        // second record.
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        } else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    /**
     * Answers the music question (off), leaves the title and waits for the main menu.
     */
    void toMenu() throws Exception {
        waitState(0);
        go(RIGHT_SOFT, 5);
        go(SELECT, 60);
    }

    /**
     * From the main menu: picks the day in day select and pages through its card and prologue
     * (and the help image on day 1) to the screen that follows.
     */
    void enterDay(int day, int next) throws Exception {
        press(SELECT);
        for (int i = 0; i < day; i++) {
            press(DOWN);
        }
        go(SELECT, 15);
        go(SELECT, 20);
        if (day == 0) {
            pageTo(24);
            press(SELECT);
            waitState(next);
        } else {
            pageTo(next);
        }
    }

    /**
     * Pages through a prologue or epilogue to the screen that follows it.
     */
    void pageTo(int next) throws Exception {
        // The loop keys on the state when paging started. Each press can pass through state 10
        // before the next page shows, so the helper waits that state out before testing again.
        int text = canvas.screenState;
        while (canvas.screenState == text) {
            press(SELECT);
            until(() -> canvas.screenState != 10);
        }
        waitState(next);
    }

    /**
     * From the lives screen: plays an attempt that spends every drop on an empty corner, and waits
     * for the screen that follows.
     */
    void loseAttempt() throws Exception {
        go(SELECT, 30);
        // The count is read once at the start, and each drop waits for the board to settle; a lost
        // attempt then moves to another screen.
        for (int drops = canvas.movesLeft; drops > 0; drops--) {
            drop(5, 5);
        }
        // States 10 and 30 are both still part of the attempt; the wait lasts until the game
        // leaves them.
        until(() -> canvas.screenState != 30 && canvas.screenState != 10);
    }

    /**
     * From the lives screen: wins day 1 along its solution.
     */
    void winDayOne() throws Exception {
        go(SELECT, 30);
        for (int[] cell : Board.levels[0]) {
            drop(cell[0], cell[1]);
        }
        until(() -> canvas.screenState != 30 && canvas.screenState != 10);
    }

    /**
     * In a purchase menu: confirms the option under the cursor and waits for its SaveTask to end.
     */
    void buy() throws Exception {
        press(SELECT);
        // Only threads still alive are listed, so the join waits only if the task has started and
        // not finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SaveTask) {
                thread.join();
            }
        }
    }

    /**
     * In play: moves the dropper to (x, y), drops once and waits until the board has settled.
     */
    void drop(int x, int y) throws Exception {
        // The cursor is moved by key presses while the fields are read back, so each press has to
        // take effect before the next comparison.
        until(() -> canvas.canPlace);
        while (intOf("cursorX") < x) press(RIGHT);
        while (intOf("cursorX") > x) press(LEFT);
        while (intOf("cursorY") < y) press(DOWN);
        while (intOf("cursorY") > y) press(UP);
        press(SELECT);
        // On the last drop, the game can leave play (30) without canPlace ever coming back.
        until(() -> canvas.canPlace || canvas.screenState != 30);
    }
}
