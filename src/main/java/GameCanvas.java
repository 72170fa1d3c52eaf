/*
 * Runs the whole game on one full-screen canvas as a state machine keyed by screenState, with
 * three switches on it: paint draws the current screen, keyPressed reacts to keys, and run steps
 * timers once per frame on its own thread. To change screens, code sets returnState to the screen
 * being left, targetState to the screen wanted and screenState to 10. On its next tick, run frees
 * the old screen's resources, loads the new screen's, and only then sets screenState, so paint
 * never sees half-loaded images. Progress (unlockTier, maxLevel, passFlags) is kept in the
 * "waterSave" record store, each day's placements in "waterRecorder", and a two-byte array in
 * "sms". The shared Board is prepared, fed placements, updated and drawn from here, and its result
 * field decides whether a day is cleared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The same instance is a Canvas, painted and given key events on the UI thread, and a Runnable,
 * stepped by the thread created in startThread. Both sides read and write the fields below. A
 * screen change set in keyPressed takes effect on the next loop pass of run.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owning MIDlet: destroy calls destroyApp on it, and it is handed to SpriteSheet before a
     * SaveTask starts.
     */
    private WaterMid midlet;
    /**
     * Set by startThread and cleared in destroy. The game loop does not test it; the loop ends
     * through stopped.
     */
    private Thread thread;
    /**
     * Set only by the exit entry of the main menu (cursor 4). run checks it once per frame, leaves
     * its loop and then calls destroy.
     */
    private boolean stopped = false;
    /**
     * Screen codes: 0 music prompt, 5 title, 10 loading, 15 day card, 20 prologue, 24 help
     * picture, 25 to 28 pre-play screens, 30 play, 40 failure, 45 epilogue, 50 win, 60 menu, 70
     * pause, 80 and 81 replays, 82 save prompt, 90 wait screen, and 91 and 92 four-option screens
     * reached after a clear or after the last life is lost.
     */
    public int screenState;
    /**
     * Screen being left during a load. run's loading branch uses it only to decide what to
     * release; values with no branch there, such as 25, 28, 82, 91 and 92, release nothing.
     */
    private int returnState;
    /**
     * Screen to enter once loading finishes. run's loading branch loads its resources and then
     * copies this value into screenState.
     */
    private int targetState;
    /**
     * Zero-based day, 0 to 19. It indexes dayLabels, prologueText, epilogueText, passFlags and
     * Board.levels. Finishing the last epilogue raises it to 20, which routes to the win screen
     * instead of another day card.
     */
    private int level;
    /**
     * The day that was current when day select was entered; backing out of day select restores
     * it, so a kept attempt resumes on its own day.
     */
    private int levelBeforeSelect;
    /**
     * Sub-page of menu screen 60: 0 main list, 1 music toggle, 2 help pages, 3 day select. The
     * loading branch resets it to 0 each time the menu is entered.
     */
    private int menuMode;
    /**
     * Highlighted entry. On the main menu it runs 0 to 4, and 0 is reachable only in retry mode.
     * On screens 25 to 27, 91 and 92 the entries are numbered from 5, so 5 is always the top row
     * and the action switches test 5, 6, 7 and 8.
     */
    public int cursor;
    /**
     * Set on the Graphics at the start of every paint, so all drawString calls use this small
     * proportional face.
     */
    public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Four help pages of four lines each, shown in menu mode 2; textIndex picks the page and the
     * counter shows it as n/4.
     */
    private final String[][] helpText = {{"\u80cc\u666f\u6545\u4e8b\uff1a", "\u9ebb\u539f\u7701\u533b\u9662\u4e3a\u4e86", "\u7814\u7a76\u6d3b\u6027\u7ec6\u83cc\uff0c", "\u4ece\u7701\u533b\u5b66\u9662\u8c03\u4e86"}, {"\u4e00\u4e2a\u5b9e\u4e60\u62a4\u58eb\u6765", "\u534f\u52a9\u5de5\u4f5c\u3002", "\u64cd\u4f5c\u8bf4\u660e\uff1a", "\u6570\u5b57\u952e2 8 4 6"}, {"\u6216\u8005\u5bfc\u822a\u65b9\u5411\u952e", "\u63a7\u5236\u6ef4\u7ba1\u79fb\u52a8\uff0c", "5\u952e\u6216\u8005\u5bfc\u822a\u952e", "\u4e2d\u952e\u4e3a\u6ef4\u57f9\u517b\u6db2"}, {"\u5de6\u8f6f\u952e\uff1a", "\u786e\u5b9a/\u4e3b\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a", "\u8fd4\u56de/\u6682\u505c"}};
    /**
     * Twenty rows, one per day, each of three lines drawn one under another on the day card,
     * screen 15.
     */
    private final String[][] dayLabels = {{"\u7b2c\u4e00\u5929", "1\u67081\u65e5", "\u661f\u671f\u4e00"}, {"\u7b2c\u4e8c\u5929", "1\u67082\u65e5", "\u661f\u671f\u4e8c"}, {"\u7b2c\u4e09\u5929", "1\u67083\u65e5", "\u661f\u671f\u4e09"}, {"\u7b2c\u56db\u5929", "1\u67084\u65e5", "\u661f\u671f\u56db"}, {"\u7b2c\u4e94\u5929", "1\u67085\u65e5", "\u661f\u671f\u4e94"}, {"\u7b2c\u516d\u5929", "1\u67088\u65e5", "\u661f\u671f\u4e00"}, {"\u7b2c\u4e03\u5929", "1\u67089\u65e5", "\u661f\u671f\u4e8c"}, {"\u7b2c\u516b\u5929", "1\u670810\u65e5", "\u661f\u671f\u4e09"}, {"\u7b2c\u4e5d\u5929", "1\u670811\u65e5", "\u661f\u671f\u56db"}, {"\u7b2c\u5341\u5929", "1\u670812\u65e5", "\u661f\u671f\u4e94"}, {"\u7b2c\u5341\u4e00\u5929", "1\u670815\u65e5", "\u661f\u671f\u4e00"}, {"\u7b2c\u5341\u4e8c\u5929", "1\u670816\u65e5", "\u661f\u671f\u4e8c"}, {"\u7b2c\u5341\u4e09\u5929", "1\u670817\u65e5", "\u661f\u671f\u4e09"}, {"\u7b2c\u5341\u56db\u5929", "1\u670818\u65e5", "\u661f\u671f\u56db"}, {"\u7b2c\u5341\u4e94\u5929", "1\u670819\u65e5", "\u661f\u671f\u4e94"}, {"\u7b2c\u5341\u516d\u5929", "1\u670822\u65e5", "\u661f\u671f\u4e00"}, {"\u7b2c\u5341\u4e03\u5929", "1\u670823\u65e5", "\u661f\u671f\u4e8c"}, {"\u7b2c\u5341\u516b\u5929", "1\u670824\u65e5", "\u661f\u671f\u4e09"}, {"\u7b2c\u5341\u4e5d\u5929", "1\u670825\u65e5", "\u661f\u671f\u56db"}, {"\u7b2c\u4e8c\u5341\u5929", "1\u670826\u65e5", "\u661f\u671f\u4e94"}};
    /**
     * Per day, a list of pages, and each page holds one or two lines. Screen 20 draws page
     * textIndex in the band at the bottom, and the select keys step through the pages. The page
     * count varies by day; day 0 has three.
     */
    private final String[][][] prologueText = {{{"\u533b\u751f\uff0c\u6211\u662f\u65b0\u8c03\u6765\u7684", "\u60a8\u7684\u52a9\u624b\u7f8e\u60e0\uff0c\u8bf7\u591a"}, {"\u5173\u7167\uff01\u8bd5\u9a8c\u7ec6\u83cc\u51c6\u5907", "\u597d\u4e86\uff0c\u60a8\u53ef\u4ee5\u5f00\u59cb\u5de5"}, {"\u4f5c\u4e86\u3002"}}, {{"\u65b0\u7684\u83cc\u79cd\u5df2\u7ecf\u51c6\u5907\u597d", "\u4e86\uff0c\u60a8\u53ef\u4ee5\u7ee7\u7eed\u8bd5\u9a8c"}, {"\u4e86\u3002"}}, {{"\u65e9\u4e0a\u597d\uff0c\u53c8\u8981\u5f00\u59cb\u4e00", "\u5929\u7d27\u5f20\u7684\u5de5\u4f5c\u4e86\uff0c\u52a0"}, {"\u6cb9\u54e6\u3002"}}, {{"\u4eca\u5929\u5348\u9910\u6211\u4f1a\u7279\u610f\u53eb", "\u9910\u9986\u4e3a\u60a8\u5b9a\u505a\uff0c\u5e0c\u671b"}, {"\u60a8\u80fd\u559c\u6b22\u3002\u563b\u563b\uff0c\u7ee7", "\u7eed\u5de5\u4f5c\u5427\u2026"}}, {{"\u6628\u5929\u7684\u996d\u83dc\u60a8\u559c\u6b22\u5417", "\uff1f\u5176\u5b9e\u6211\u4e5f\u662f\u4e2a\u53a8\u623f"}, {"\u9ad8\u624b\u5462\uff01"}}, {{"\u7d27\u5f20\u4e00\u5468\u7684\u5de5\u4f5c\u53c8\u5f00", "\u59cb\u4e86\uff0c\u795d\u6211\u4eec\u4e00\u5207\u987a"}, {"\u5229\uff01"}}, {{"\u65e9\u4e0a\u597d\uff0c\u6628\u5929\u4f11\u606f\u7684", "\u8fd8\u597d\u5427\uff0c\u8981\u5f00\u59cb\u5de5\u4f5c"}, {"\u4e86\u54e6\uff01"}}, {{"\u5e0c\u671b\u4eca\u5929\u4e00\u5207\u987a\u5229\uff0c", "\u83cc\u79cd\u5df2\u7ecf\u51c6\u5907\u597d\u4e86\uff0c"}, {"\u8bf7\u5f00\u59cb\u5427\uff01"}}, {{"\u80fd\u4e0e\u4f60\u4e00\u8d77\u5de5\u4f5c\u597d\u9ad8", "\u5174\uff0c\u8bf7\u7ee7\u7eed\u5de5\u4f5c"}}, {{"\u4eca\u5929\u662f\u5468\u672b\uff0c\u5e0c\u671b\u80fd", "\u65e9\u4e9b\u5b8c\u6210\u5de5\u4f5c\u3002"}}, {{"\u65b0\u7684\u4e00\u5468\u5f00\u59cb\u4e86\uff0c\u52a0", "\u6cb9\u2026"}}, {{"\u5468\u4e8c\u597d\u5440\uff0c\u4eca\u5929\u4e0b\u73ed", "\u540e\u6211\u4eec\u53bb\u6e38\u6cf3\u597d\u5417\uff1f"}}, {{"\u6628\u5929\u73a9\u7684\u597d\u9ad8\u5174\u3002\u73b0", "\u5728\u8bd5\u9a8c\u8fdb\u5165\u5173\u952e\u9636\u6bb5"}, {"\u4e86\uff0c\u5e0c\u671b\u60a8\u80fd\u7a81\u7834\u96be", "\u5173\uff0c\u6211\u76f8\u4fe1\u4f60\u4e00\u5b9a\u884c"}, {"\u7684!"}}, {{"\u4eca\u5929\u7684\u8bd5\u9a8c\u66f4\u5177\u6311\u6218", "\u6027\u4e86\uff0c\u52a0\u6cb9\u554a\uff01"}}, {{"\u8bd5\u9a8c\u51c6\u5907\u597d\u4e86\uff0c\u60a8\u51c6", "\u5907\u597d\u8fce\u63a5\u6311\u6218\u4e86\u5417\uff1f"}}, {{"\u6700\u540e\u8fd9\u4e94\u5929\uff0c\u662f\u8bd5\u9a8c", "\u6210\u529f\u7684\u5173\u952e\uff0c\u4e00\u5b9a\u8981"}, {"\u6210\u529f\u554a\uff01"}}, {{"\u8fd8\u6709\u56db\u5929\uff0c\u8bd5\u9a8c\u5c31\u80fd", "\u6210\u529f\u4e86\uff0c\u6211\u4e3a\u4f60\u52a0\u6cb9!"}}, {{"\u8bd5\u9a8c\u6700\u540e\u4e09\u5929\uff0c\u4e00\u5207", "\u5c31\u770b\u4f60\u7684\u4e86\uff01"}}, {{"\u8fd8\u67092\u5929\u5c31\u6210\u529f\u4e86\uff0c", "\u4f60\u8981\u575a\u6301\u4f4f\u5440\u3002"}}, {{"\u80dc\u8d25\u5c31\u5728\u4eca\u5929\u4e86\uff0c\u6211", "\u7b49\u7740\u4f60\u6210\u529f\u7684\u6d88\u606f\u3002"}}};
    /**
     * Same shape as prologueText, read by the epilogue screen 45. The page count per day decides
     * when the day advances.
     */
    private final String[][][] epilogueText = {{{"\u6069\uff0c\u770b\u6765\u662f\u4e2a\u597d\u7684\u5f00", "\u59cb\uff0c\u7ee7\u7eed\u52aa\u529b\u54e6\uff01"}}, {{"\u563b\u563b\uff0c\u770b\u6765\u60a8\u662f\u4e2a\u5f88", "\u806a\u660e\u7684\u533b\u751f\u5462\u3002"}}, {{"\u770b\u6765\u53c8\u53d6\u5f97\u4e86\u8fdb\u5c55\uff0c", "\u5f88\u9ad8\u5174\u80fd\u4e0e\u60a8\u4e00\u8d77\u5de5"}, {"\u4f5c\u3002"}}, {{"\u60a8\u53c8\u901a\u8fc7\u4e86\uff0c\u771f\u662f\u5e74", "\u8f7b\u6709\u4e3a\u554a!"}}, {{"\u592a\u597d\u4e86\u53c8\u641e\u5b9a\u4e86\uff0c\u5468", "\u672b\u5feb\u4e50!"}}, {{"\u4eca\u5929\u8bd5\u9a8c\u987a\u5229\u5b8c\u6210\uff0c", "\u6211\u76f8\u4fe1\u6211\u4eec\u7684\u8bd5\u9a8c\u4e00"}, {"\u5b9a\u4f1a\u53d6\u5f97\u6210\u529f!"}}, {{"\u4eca\u5929\u8bd5\u9a8c\u987a\u5229\u5b8c\u6210\uff0c", "\u6211\u76f8\u4fe1\u60a8\u7684\u8bd5\u9a8c\u4e00\u5b9a"}, {"\u4f1a\u53d6\u5f97\u6210\u529f!"}}, {{"\u4eca\u5929\u4efb\u52a1\u5b8c\u6210\uff0c\u771f\u7d2f", "\u554a\uff0c\u8981\u662f\u80fd\u7f8e\u9910\u4e00\u987f"}, {"\u5c31\u597d\u4e86!"}}, {{"\u4f60\u771f\u5389\u5bb3\u554a\uff01\u4ec0\u4e48\uff0c", "\u8bf7\u6211\u5403\u996d\uff1f\u4e0d\u8fc7\uff0c\u4eca"}, {"\u5929\u4e0d\u884c\u5440\u2026"}}, {{"\u592a\u597d\u4e86\uff0c\u53ef\u4ee5\u4e0b\u73ed\u4e86", "\uff01\u597d\u5427\uff0c\u4eca\u5929\u6211\u4eec\u4e00"}, {"\u8d77\u53bb\u5403\u751f\u9c7c"}}, {{"\u4e0a\u6b21\u7684\u665a\u9910\u771f\u7684\u5f88\u597d", "\u5403\uff0c\u6709\u65f6\u95f4\u6211\u518d\u8bf7\u4f60"}, {"\u53bb\u5427\u3002"}}, {{"\u592a\u597d\u4e86\uff0c\u5feb\u8d70\u5427\uff0c\u563b", "\u563b..."}}, {{"\u4f60\u592a\u51fa\u8272\u4e86\uff0c\u8fd9\u4e48\u96be", "\u7684\u8bd5\u9a8c\u90fd\u6210\u529f\u4e86\uff01"}}, {{"\u592a\u68d2\u4e86\uff0c\u4f60\u771f\u662f\u5389\u5bb3", "\u5440\uff0c\u602a\u4e0d\u5f97\u90a3\u4e48\u591a\u5973"}, {"\u5b69\u5b50\u559c\u6b22\u4f60\u5462"}}, {{"\u8036\uff0c\u6210\u529f\u8fc7\u5173\uff0c\u6211\u771f", "\u7684\u6709\u70b9\u559c\u6b22\u4f60\u4e86\u5462\u3002"}}, {{"\u771f\u4e3a\u4f60\u9ad8\u5174\uff0c\u4eca\u5929\u53bb", "\u6211\u5bb6\u7528\u9910\u5427\uff0c\u6211\u7684\u624b"}, {"\u827a\u4e0d\u9519\u7684\u54e6\uff01"}}, {{"\u4eca\u5929\u8bd5\u9a8c\u6bd4\u8f83\u987a\u5229\u5427", "\u6211\u8d8a\u6765\u8d8a\u4f69\u670d\u4f60\u4e86\uff01"}}, {{"\u771f\u7684\u53c8\u901a\u8fc7\u4e86\u8036\uff0c\u4eca", "\u5929\u4e0d\u8bf7\u6211\u53bb\u9152\u5427\u5417\uff1f"}}, {{"\u4f60\u592a\u51fa\u8272\u4e86\uff0c\u6211\u4e00\u76f4", "\u6709\u53e5\u8bdd\u60f3\u5bf9\u4f60\u8bf4\uff0c"}, {"\u55ef\u2026"}}, {{"\u8036\uff0c\u7ec8\u4e8e\u6210\u529f\u4e86\uff01\u6211", "\u60f3\u5bf9\u4f60\u8bf4\uff0c\u6211\u53d1\u73b0\u6211"}, {"\u5df2\u7ecf\u7231\u4e0a\u4f60\u4e86\u2026!"}}};
    /**
     * Title picture, loaded by loadTitle and dropped by unloadTitle.
     */
    private Image menuImage;
    /**
     * Soft-key label images drawn at the bottom-left corner (confirmImage) and bottom-right corner
     * (backImage) of the menu pages.
     */
    private Image confirmImage;
    private Image backImage;
    /**
     * Strip of menu words; the menu pages clip a small window and shift this strip so only the
     * wanted word shows through.
     */
    private Image wordImage;
    /**
     * Two menu backgrounds loaded from /menu0.png and /menu1.png: index 0 for the main list, index
     * 1 for the music and help pages.
     */
    private Image[] menuImages;
    /**
     * One slot reused for the play background, the day pictures for prologue and epilogue, and the
     * help picture. Each load replaces it and the loading branch nulls it when leaving those
     * screens.
     */
    private Image sceneImage;
    /**
     * Horizontal strip of 17-pixel-wide marker frames; drawTarget shows the frame numbered by
     * frameTimer.
     */
    private Image targetImage;
    /**
     * Digit strip with 7-pixel cells, digit d starting at x = d * 7, used by drawNumber.
     */
    private Image numImage;
    private Image poisonImage;
    /**
     * Grid column and row of the placement cursor, each kept in 0..5 by the arrow handlers on the
     * play screen. Fresh attempts start at (0, 0).
     */
    private int cursorX;
    private int cursorY;
    /**
     * Top-left screen pixel of the marker. It is recomputed every play frame from the cursor in
     * resolveShot, or from the last replayed cell in advanceReplay.
     */
    private int targetPixelX;
    private int targetPixelY;
    /**
     * Page index shared by prologue, epilogue and help pages. The loading branch resets it after
     * screens 20 and 45, and leaving help resets it too.
     */
    private int textIndex = 0;
    /**
     * Count shown on wait screen 90, set by the chosen option on screens 91 and 92: 1 for options
     * 5 and 6, 3 for option 7, 5 for option 8.
     */
    int smsCount = 0;
    /**
     * Multi-use frame counter: title and menu idle tick, timeout for the day card (30), failure
     * screen (40) and win screen (20), and marker frame index in drawTarget. On the timed screens
     * a select key jumps it straight to the threshold to skip ahead.
     */
    public int frameTimer;
    /**
     * Bumped before each repaint during loading so the loading screen's dot count (redrawTick % 4)
     * changes with each loaded item. It is reset to 0 when a load finishes.
     */
    public int redrawTick;
    /**
     * Index of the next stored placement to feed the board during a replay; set to 0 when a replay
     * screen is loaded.
     */
    public int replayStep;
    /**
     * Decremented once per placement, both in play and in replays. Reaching 0 ends the attempt in
     * resolveShot. It is not otherwise assigned in this class.
     */
    public int movesLeft;
    /**
     * Attempts left for the current day. Day select, a cleared day and the loss of the last life
     * all set it back to 3.
     */
    public int lives;
    /**
     * Play time in frames. loadGame sets 500 on a fresh attempt and resolveShot takes one per
     * frame. The HUD shows timeLeft / 10 as seconds, matching the loop's 100 ms minimum frame: 500
     * frames show as 50.
     */
    public int timeLeft;
    /**
     * Number of placements recorded this attempt, which is also the next free row of placedCells.
     */
    public int placedCount;
    /**
     * True when play was left for the menu with the left-hand soft key; the menu then offers
     * entry 0, and loadGame keeps the placed cells, cursor and clock instead of resetting them.
     */
    private boolean retryMode = false;
    /**
     * Chosen on the first screen and flipped on menu page 1. playMusic does nothing while it is
     * false.
     */
    private boolean musicOn = true;
    /**
     * Gates placing on the play screen and gates the cleared-or-lost checks in resolveShot and
     * advanceReplay. A fresh loadGame sets it true; it is not cleared anywhere in this class.
     */
    public boolean canPlace = true;
    /**
     * The one current MIDI player. playTrack replaces it and closePlayer releases it and sets it
     * to null.
     */
    private Player player;
    private Board board;
    /**
     * Held only while a persistence method runs; each one opens, uses and closes the store, then
     * sets this back to null.
     */
    private RecordStore recordStore;
    /**
     * False when a replay screen loads. Any key sets it, and run advances the replay only while it
     * is true, so the board stays still behind the hint text until then.
     */
    private boolean replayReady;
    /**
     * Persisted purchase level, 0, 1 or 2. Option 7 sets 1 and option 8 sets 2. Any value above 0
     * makes finishing an epilogue save the new maxLevel. Level 1 hides option 7 on screens 91 and
     * 92. Level 2 sends a clear to save prompt 82 instead of 91, and a lost last life to screens
     * 25 to 27 instead of 92.
     */
    private int unlockTier = 0;
    /**
     * Twenty rows, one per day, each [answer flag, recording flag] holding 0 or 1. Flag 0 offers a
     * replay of Board.levels for that day (screen 80); flag 1 offers the saved recording (screen
     * 81). Together they pick screen 25 (both), 26 (answer only), 27 (recording only) or 28
     * (neither).
     */
    private int[][] passFlags = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * One [column, row] pair per placement, 15 rows. In play it is filled from the cursor. For
     * screen 80 it is pointed at Board.levels[level]; for screen 81 it is filled from the record
     * store.
     */
    private int[][] placedCells;
    /**
     * Highest day that day select allows. saveProgress caps it at 19 before writing it.
     */
    private int maxLevel = 0;
    /**
     * Created from /game.png just before a SaveTask is started on screens 91 and 92.
     */
    SpriteSheet gameImage;
    /**
     * Two bytes that readSmsCodes replaces from the "sms" store and writeSmsCodes writes back.
     */
    byte[] smsCodes = {2, 5};
    boolean smsReady;

    /**
     * Starts at the music prompt (state 0). Saved progress is read before the Board is built, and
     * the Board is given this canvas. The game loop does not run until startThread is called.
     */
    public GameCanvas(final WaterMid midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenState = 0;
        this.returnState = 0;
        this.targetState = 0;
        this.frameTimer = 0;
        this.redrawTick = 0;
        this.loadProgress();
        this.board = new Board(this);
    }

    /**
     * Draws the text four times, shifted one pixel left, up, right and down, in the outline
     * colour, then once unshifted in the fill colour on top. This gives a one-pixel border. The
     * Graphics colour is left at the fill colour.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Call once after construction. Each call creates a new thread running the same loop on the
     * same fields.
     */
    public final void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Leaving the play screen for pause (70) when the canvas is hidden means showNotify will not
     * restart the music. Play resumes only when the right soft key is pressed on the pause screen.
     * stopMusic also rewinds the track to 0.
     */
    protected final void hideNotify() {
        if (this.screenState == 30) {
            this.screenState = 70;
        }
        if (this.musicOn) {
            this.stopMusic();
        }
    }

    /**
     * Music restarts on reappearing, except while paused. playMusic itself does nothing unless the
     * player is in the PREFETCHED state, which is where stopMusic leaves it.
     */
    protected final void showNotify() {
        if (this.screenState != 70 && this.musicOn) {
            this.playMusic();
        }
    }

    /**
     * Called only by run after its loop ends. If destroyApp throws MIDletStateChangeException, the
     * trace is printed and midlet stays set.
     */
    private void destroy() {
        this.thread = null;
        try {
            this.midlet.destroyApp(true);
            this.midlet = null;
        } catch (MIDletStateChangeException err) {
            err.printStackTrace();
        }
    }

    /**
     * Loads the title picture, then prepares track 0 without starting it. Only the music-on branch
     * of the prompt follows this with playMusic.
     */
    private void loadTitle() {
        try {
            this.menuImage = Image.createImage("/menu0.png");
            this.redrawTick++;
            this.repaint();
        } catch (IOException err) {
            err.printStackTrace();
        }
        this.playTrack(0);
    }

    /**
     * Releases the title track and picture; the repaint moves the loading animation on by one
     * step.
     */
    private void unloadTitle() {
        this.closePlayer();
        this.menuImage = null;
        this.redrawTick++;
        this.repaint();
    }

    /**
     * Prepares the menu track, then loads both backgrounds, the word strip and the two soft-key
     * images. Each load bumps redrawTick and repaints, so the loading dots advance item by item.
     * If a load throws IOException, the images after it stay null.
     */
    private void loadMenu() {
        this.playTrack(0);
        this.redrawTick++;
        this.repaint();
        this.frameTimer = 0;
        this.menuImages = new Image[2];
        int i = 0;
        try {
            while (i < this.menuImages.length) {
                this.menuImages[i] = Image.createImage("/menu" + i + ".png");
                this.redrawTick++;
                this.repaint();
                i++;
            }
            this.confirmImage = Image.createImage("/confirm.png");
            this.redrawTick++;
            this.repaint();
            this.backImage = Image.createImage("/back.png");
            this.redrawTick++;
            this.repaint();
            this.wordImage = Image.createImage("/word.png");
            this.redrawTick++;
            this.repaint();
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Each dropped image is followed by a repaint so the loading screen keeps changing while the
     * menu is torn down.
     */
    private void unloadMenu() {
        this.closePlayer();
        this.menuImages = null;
        this.redrawTick++;
        this.repaint();
        this.confirmImage = null;
        this.redrawTick++;
        this.repaint();
        this.backImage = null;
        this.redrawTick++;
        this.repaint();
        this.wordImage = null;
        this.redrawTick++;
        this.repaint();
    }

    /**
     * Track 1 is the menu file with endless looping. The four play images load before the board is
     * prepared.
     */
    private void loadGame() {
        this.playTrack(1);
        try {
            this.sceneImage = Image.createImage("/scene.png");
            this.redrawTick++;
            this.repaint();
            this.targetImage = Image.createImage("/target.png");
            this.redrawTick++;
            this.repaint();
            this.poisonImage = Image.createImage("/posion.png");
            this.redrawTick++;
            this.repaint();
            this.numImage = Image.createImage("/num.png");
            this.redrawTick++;
            this.repaint();
        } catch (IOException err) {
            err.printStackTrace();
        }
        // The board is prepared with the same retryMode flag, before the local placement state
        // below is kept or reset.
        this.board.prepare(this.level, this.retryMode);
        // In retry mode the placements, cursor, marker, clock and placedCount survive, so
        // continuing from the menu resumes the attempt. Otherwise all of them start over, with the
        // clock at 500 frames.
        if (!this.retryMode) {
            this.placedCells = null;
            // Fifteen rows of zeros. saveRecord writes all fifteen rows whether or not they were
            // used.
            this.placedCells = new int[15][2];
            for (int i = 0; i < this.placedCells.length; i++) {
                for (int j = 0; j < this.placedCells[i].length; j++) {
                    this.placedCells[i][j] = 0;
                }
            }
            this.canPlace = true;
            this.cursorX = 0;
            this.cursorY = 0;
            this.targetPixelX = 0;
            this.targetPixelY = 0;
            this.timeLeft = 500;
            this.placedCount = 0;
        }
        // Zeroed on every load so the marker starts on frame 0.
        this.frameTimer = 0;
    }

    /**
     * Also used when leaving the replay screens 80 and 81, which load the same resources through
     * loadGame.
     */
    private void unloadGame() {
        this.closePlayer();
        this.board.reset();
        this.sceneImage = null;
        this.redrawTick++;
        this.repaint();
        this.targetImage = null;
        this.redrawTick++;
        this.repaint();
        this.poisonImage = null;
        this.redrawTick++;
        this.repaint();
        this.numImage = null;
        this.redrawTick++;
        this.repaint();
    }

    /**
     * Works on a fixed 128 by 160 area and clears it to white before each screen. Anchors are
     * standard Graphics sums: 33 = BOTTOM|HCENTER, 36 = BOTTOM|LEFT, 40 = BOTTOM|RIGHT, 20 =
     * TOP|LEFT, 17 = TOP|HCENTER, 24 = TOP|RIGHT, 3 = VCENTER|HCENTER. Colours are RGB: 16777215
     * white, 16776960 yellow, 16711680 red, 11184810 grey.
     */
    protected final void paint(Graphics g) {
        g.setFont(this.font);
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
        switch (this.screenState) {
            // Question centred on a black screen, with labels in the bottom-left and bottom-right
            // corners. keyPressed maps the left soft key or star to music on, and the right soft
            // key or pound to music off.
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 64, 80, 33);
                g.drawString("\u662f", 0, 160, 36);
                g.drawString("\u5426", 128, 160, 40);
                break;
            case 5:
                g.drawImage(this.menuImage, 64, 80, 3);
                break;
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                // Dots grow from three to six as redrawTick % 4 goes 0 to 3, so each load step
                // visibly changes the line.
                switch (this.redrawTick % 4) {
                    case 0:
                        g.drawString("\u8bfb\u53d6\u4e2d...", 25, 50, 20);
                        return;
                    case 1:
                        g.drawString("\u8bfb\u53d6\u4e2d....", 25, 50, 20);
                        return;
                    case 2:
                        g.drawString("\u8bfb\u53d6\u4e2d.....", 25, 50, 20);
                        return;
                    case 3:
                        g.drawString("\u8bfb\u53d6\u4e2d......", 25, 50, 20);
                        return;
                    default:
                        return;
                }
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                // Three lines of the current day's row, centred at x 64 with their bottoms at y
                // 40, 60 and 80.
                g.drawString(this.dayLabels[this.level][0], 64, 40, 33);
                g.drawString(this.dayLabels[this.level][1], 64, 60, 33);
                g.drawString(this.dayLabels[this.level][2], 64, 80, 33);
                break;
            // The picture fills the top, and a black band from y 128 holds up to two lines at y
            // 130 and 145, so a page longer than two lines would not fit.
            case 20:
                g.drawImage(this.sceneImage, 0, 0, 20);
                g.setColor(0);
                g.fillRect(0, 128, 128, 32);
                g.setColor(16776960);
                for (int i = 0; i < this.prologueText[this.level][this.textIndex].length; i++) {
                    g.drawString(this.prologueText[this.level][this.textIndex][i], 5, 130 + (i * 15), 20);
                }
                break;
            case 24:
                g.drawImage(this.sceneImage, 0, 0, 20);
                break;
            // Three entries at y 40, 60 and 80, with the third hidden on the last day (level 19).
            // The highlighted entry is drawn again in yellow over its white copy, matching cursor
            // values 5, 6 and 7 to rows.
            case 25:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("\u67e5\u770b\u7b54\u6848", 64, 40, 17);
                g.drawString("\u67e5\u770b\u5f55\u50cf", 64, 60, 17);
                if (this.level != 19) {
                    g.drawString("\u8df3\u8fc7\u6b64\u5173", 64, 80, 17);
                }
                g.drawString("\u786e\u5b9a", 0, 160, 36);
                g.drawString("\u8fdb\u5165\u672c\u5173", 128, 160, 40);
                g.setColor(16776960);
                switch (this.cursor) {
                    case 5:
                        g.drawString("\u67e5\u770b\u7b54\u6848", 64, 40, 17);
                        return;
                    case 6:
                        g.drawString("\u67e5\u770b\u5f55\u50cf", 64, 60, 17);
                        return;
                    case 7:
                        g.drawString("\u8df3\u8fc7\u6b64\u5173", 64, 80, 17);
                        return;
                    default:
                        return;
                }
            // Two-entry version used when only the answer flag is set; the second entry is hidden
            // on the last day, where keyPressed also keeps the cursor on 5.
            case 26:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("\u67e5\u770b\u7b54\u6848", 64, 40, 17);
                if (this.level != 19) {
                    g.drawString("\u8df3\u8fc7\u6b64\u5173", 64, 60, 17);
                }
                g.drawString("\u786e\u5b9a", 0, 160, 36);
                g.drawString("\u8fdb\u5165\u672c\u5173", 128, 160, 40);
                g.setColor(16776960);
                switch (this.cursor) {
                    case 5:
                        g.drawString("\u67e5\u770b\u7b54\u6848", 64, 40, 17);
                        return;
                    case 6:
                        g.drawString("\u8df3\u8fc7\u6b64\u5173", 64, 60, 17);
                        return;
                    default:
                        return;
                }
            // Same layout as screen 26, with the recording entry on top.
            case 27:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("\u67e5\u770b\u5f55\u50cf", 64, 40, 17);
                if (this.level != 19) {
                    g.drawString("\u8df3\u8fc7\u6b64\u5173", 64, 60, 17);
                }
                g.drawString("\u786e\u5b9a", 0, 160, 36);
                g.drawString("\u8fdb\u5165\u672c\u5173", 128, 160, 40);
                g.setColor(16776960);
                switch (this.cursor) {
                    case 5:
                        g.drawString("\u67e5\u770b\u5f55\u50cf", 64, 40, 17);
                        return;
                    case 6:
                        g.drawString("\u8df3\u8fc7\u6b64\u5173", 64, 60, 17);
                        return;
                    default:
                        return;
                }
            // The number of attempts left is built into a centred yellow line.
            case 28:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16776960);
                g.drawString("\u60a8\u8fd8\u6709" + this.lives + "\u6b21\u673a\u4f1a", 64, 80, 33);
                break;
            // Returns early, so nothing else is drawn over the board and marker.
            case 30:
                this.drawHud(g);
                this.board.draw(g);
                this.drawTarget(g);
                return;
            case 40:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16776960);
                g.drawString("\u54ce\u5440\uff01\u8bd5\u9a8c\u5931\u8d25\u4e86\uff0c\u6211", 64, 30, 33);
                g.drawString("\u5c31\u8981\u88ab\u8c03\u8d70\u4e86\uff0c\u6211\u4f1a\u60f3", 64, 45, 33);
                g.drawString("\u4f60\u7684\uff0c\u5e0c\u671b\u4f60\u80fd\u91cd\u65b0\u632f", 64, 60, 33);
                g.drawString("\u4f5c\uff0c\u90a3\u6837\u6211\u4eec\u5c31\u80fd\u518d\u5728", 64, 75, 33);
                g.drawString("\u4e00\u8d77\u4e86\u54e6\uff01", 64, 90, 33);
                break;
            // Same band layout as the prologue, reading epilogueText.
            case 45:
                g.drawImage(this.sceneImage, 0, 0, 20);
                g.setColor(0);
                g.fillRect(0, 128, 128, 32);
                g.setColor(16776960);
                for (int i = 0; i < this.epilogueText[this.level][this.textIndex].length; i++) {
                    g.drawString(this.epilogueText[this.level][this.textIndex][i], 5, 130 + (i * 15), 20);
                }
                break;
            case 50:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16776960);
                g.drawString("YOU WIN", 64, 80, 33);
                break;
            case 60:
                switch (this.menuMode) {
                    case 0:
                        this.drawMenu(g);
                        return;
                    // Each setClip opens an 18-pixel window and the strip is drawn shifted so one
                    // word lands inside it. The two 18 by 18 boxes at x 34 and x 76 take different
                    // strip offsets depending on musicOn, so the toggle state shows there. The
                    // clip is reset to the full screen before the soft-key images.
                    case 1:
                        g.drawImage(this.menuImages[1], 0, 0, 20);
                        g.setClip(0, 10, 128, 18);
                        g.drawImage(this.wordImage, 64, -26, 17);
                        g.setClip(0, 50, 128, 18);
                        g.drawImage(this.wordImage, 64, -58, 17);
                        if (!this.musicOn) {
                            g.setClip(34, 80, 18, 18);
                            g.drawImage(this.wordImage, -2, -46, 20);
                            g.setClip(76, 80, 18, 18);
                            g.drawImage(this.wordImage, 58, -46, 20);
                        } else {
                            g.setClip(34, 80, 18, 18);
                            g.drawImage(this.wordImage, 34, -46, 20);
                            g.setClip(76, 80, 18, 18);
                            g.drawImage(this.wordImage, 22, -46, 20);
                        }
                        g.setClip(0, 0, 128, 160);
                        g.drawImage(this.confirmImage, 0, 160, 36);
                        g.drawImage(this.backImage, 128, 160, 40);
                        return;
                    case 2:
                        g.drawImage(this.menuImages[1], 0, 0, 20);
                        g.setClip(0, 10, 128, 18);
                        g.drawImage(this.wordImage, 64, -62, 17);
                        g.setClip(0, 0, 128, 160);
                        g.setColor(16776960);
                        for (int i = 0; i < this.helpText[this.textIndex].length; i++) {
                            g.drawString(this.helpText[this.textIndex][i], 19, 46 + (i * 15), 20);
                        }
                        g.drawString((this.textIndex + 1) + "/" + this.helpText.length, 110, 122, 40);
                        g.fillTriangle(64, 122, 61, 119, 67, 119);
                        g.drawImage(this.confirmImage, 0, 160, 36);
                        g.drawImage(this.backImage, 128, 160, 40);
                        return;
                    case 3:
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                        // Two columns of ten days. Days 1 to 10 are right-aligned to x 59 and days
                        // 11 to 20 are left-aligned from x 69, with row i at y = i * 15. Days
                        // beyond maxLevel are grey.
                        for (int i = 0; i < 10; i++) {
                            if (i > this.maxLevel) {
                                g.setColor(11184810);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString("\u7b2c" + (i + 1) + "\u5929", 59, i * 15, 24);
                            if (i + 10 > this.maxLevel) {
                                g.setColor(11184810);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString("\u7b2c" + ((i + 1) + 10) + "\u5929", 69, i * 15, 20);
                        }
                        g.setColor(16776960);
                        // The selected day is redrawn in yellow in its column. For level 12 that
                        // is the right column at y (12 - 10) * 15 = 30, labelled day 13.
                        if (this.level < 10) {
                            g.drawString("\u7b2c" + (this.level + 1) + "\u5929", 59, this.level * 15, 24);
                            return;
                        }
                        g.drawString("\u7b2c" + (this.level + 1) + "\u5929", 69, (this.level - 10) * 15, 20);
                        return;
                    default:
                        return;
                }
            // The pause screen shows the HUD and outlined text but not the board or marker.
            case 70:
                this.drawHud(g);
                drawOutlinedText(g, "\u6e38\u620f\u6682\u505c\u4e2d", 64, 80, 33, 16776960, 16711680);
                break;
            case 80:
                this.drawHud(g);
                this.board.draw(g);
                this.drawTarget(g);
                // Until replayReady is set, outlined hint text covers the board.
                if (!this.replayReady) {
                    drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb\u64ad\u653e", 64, 80, 33, 16776960, 16711680);
                    return;
                }
                break;
            case 81:
                this.drawHud(g);
                this.board.draw(g);
                this.drawTarget(g);
                if (!this.replayReady) {
                    drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb\u64ad\u653e", 64, 80, 33, 16776960, 16711680);
                    return;
                }
                break;
            case 82:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                // Left-hand keys save the recording and the right soft key skips; both continue to
                // the epilogue.
                g.drawString("\u662f\u5426\u4fdd\u5b58\u672c\u6b21\u5f55\u50cf\uff1f", 64, 80, 33);
                g.drawString("\u662f", 0, 160, 36);
                g.drawString("\u5426", 128, 160, 40);
                break;
            case 90:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                // smsCount is appended to the first line.
                g.drawString("\u7cfb\u7edf\u5c06\u53d1\u9001\u6587\u5b57\u77ed\u4fe1" + this.smsCount, 64, 50, 17);
                g.drawString("\u6b21,\u8bf7\u8fde\u7eed\u6309'\u786e\u5b9a'\u952e\uff0c", 64, 70, 17);
                g.drawString("\u5373\u53ef\u5f00\u59cb\u7cbe\u5f69\u6e38\u620f\uff0c\u8981", 64, 90, 17);
                g.drawString("\u6709\u8010\u5fc3\u54e6\uff01", 64, 110, 17);
                return;
            case 91:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("\u606d\u559c\u8fc7\u5173\uff01", 5, 0, 20);
                g.drawString("\u4fdd\u5b58\u60a8\u7684\u8fc7\u5173\u5f55\u50cf1\u5143", 5, 15, 20);
                g.drawString("\u53ef\u4ee5\u7ed9\u670b\u53cb\u70ab\u8000\u54e6\uff01", 5, 30, 20);
                g.drawString("\u4fdd\u5b58\u60a8\u7684\u672c\u5173\u5f55\u50cf\u5e76", 5, 45, 20);
                g.drawString("\u5b58\u76d8\u5230\u6b64\u51731.5\u5143\uff01", 5, 60, 20);
                // With unlockTier 1 the third option's two lines are left out and the fourth
                // option moves up to y 75; otherwise the third option fills y 75 and 90 and the
                // fourth is at y 105.
                if (this.unlockTier == 1) {
                    g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 75, 20);
                } else {
                    g.drawString("\u4fdd\u5b58\u60a8\u7684\u672c\u5173\u5f55\u50cf\u5e76", 5, 75, 20);
                    g.drawString("\u5f00\u542f\u81ea\u52a8\u5b58\u76d84.5\u5143", 5, 90, 20);
                    g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 105, 20);
                }
                g.drawString("\u786e\u5b9a", 0, 160, 36);
                g.drawString("\u7ee7\u7eed", 128, 160, 40);
                g.setColor(16776960);
                // The highlighted option's lines are redrawn in yellow; case 8 picks y 75 or 105
                // by the same unlockTier test as above.
                switch (this.cursor) {
                    case 5:
                        g.drawString("\u4fdd\u5b58\u60a8\u7684\u8fc7\u5173\u5f55\u50cf1\u5143", 5, 15, 20);
                        g.drawString("\u53ef\u4ee5\u7ed9\u670b\u53cb\u70ab\u8000\u54e6\uff01", 5, 30, 20);
                        break;
                    case 6:
                        g.drawString("\u4fdd\u5b58\u60a8\u7684\u672c\u5173\u5f55\u50cf\u5e76", 5, 45, 20);
                        g.drawString("\u5b58\u76d8\u5230\u6b64\u51731.5\u5143\uff01", 5, 60, 20);
                        break;
                    case 7:
                        g.drawString("\u4fdd\u5b58\u60a8\u7684\u672c\u5173\u5f55\u50cf\u5e76", 5, 75, 20);
                        g.drawString("\u5f00\u542f\u81ea\u52a8\u5b58\u76d84.5\u5143", 5, 90, 20);
                        break;
                    case 8:
                        if (this.unlockTier == 1) {
                            g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 75, 20);
                            return;
                        }
                        g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 105, 20);
                        return;
                    default:
                        return;
                }
                break;
            // Same layout and highlighting as screen 91, with its own texts and labels.
            case 92:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("\u54ce\u5440\uff0c\u60f3\u7684\u90fd\u5934\u75bc\u4e86!", 5, 0, 20);
                g.drawString("1\u5143\u9a6c\u4e0a\u77e5\u6653\u7b54\u6848\u5e76", 5, 15, 20);
                g.drawString("\u4fdd\u5b58", 5, 30, 20);
                g.drawString("\u83b7\u5f97\u7b54\u6848\u5e76\u5b58\u76d8\u81f3\u6b64", 5, 45, 20);
                g.drawString("\u51731.5\u5143", 5, 60, 20);
                if (this.unlockTier == 1) {
                    g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 75, 20);
                } else {
                    g.drawString("\u83b7\u5f97\u7b54\u6848\u5e76\u5f00\u542f\u81ea\u52a8", 5, 75, 20);
                    g.drawString("\u5b58\u76d8\u529f\u80fd4.5\u5143", 5, 90, 20);
                    g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 105, 20);
                }
                g.drawString("\u786e\u5b9a", 0, 160, 36);
                g.drawString("\u8fd4\u56de", 128, 160, 40);
                g.setColor(16776960);
                switch (this.cursor) {
                    case 5:
                        g.drawString("1\u5143\u9a6c\u4e0a\u77e5\u6653\u7b54\u6848\u5e76", 5, 15, 20);
                        g.drawString("\u4fdd\u5b58", 5, 30, 20);
                        break;
                    case 6:
                        g.drawString("\u83b7\u5f97\u7b54\u6848\u5e76\u5b58\u76d8\u81f3\u6b64", 5, 45, 20);
                        g.drawString("\u51731.5\u5143", 5, 60, 20);
                        break;
                    case 7:
                        g.drawString("\u83b7\u5f97\u7b54\u6848\u5e76\u5f00\u542f\u81ea\u52a8", 5, 75, 20);
                        g.drawString("\u5b58\u76d8\u529f\u80fd4.5\u5143", 5, 90, 20);
                        break;
                    case 8:
                        if (this.unlockTier == 1) {
                            g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 75, 20);
                            return;
                        }
                        g.drawString("\u5f00\u542f\u6e38\u620f\u5168\u90e8\u529f\u80fd7\u5143", 5, 105, 20);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // Draws the number right-aligned at x, one 7px digit cell of the digit strip per digit.
    private void drawNumber(Graphics g, int number, int x, int y) {
        int digit = 0;
        int temp = number;
        int index = 0;
        do {
            digit = temp % 10;
            temp /= 10;
            g.setClip(x - (index * 7), y, 7, 10);
            g.drawImage(this.numImage, (x - (index * 7)) - (digit * 7), y, 20);
            index++;
        } while (temp > 0);
        // The clip is restored so later drawing is not confined to the last digit cell.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * The clip window is a 72 by 18 box at (28, 134), and the strip's vertical offset per cursor
     * value decides which word shows in it. Entry 0 appears only when retryMode lets the cursor
     * reach it.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(this.menuImages[0], 0, 0, 20);
        g.setClip(28, 134, 72, 18);
        switch (this.cursor) {
            case 0:
                g.drawImage(this.wordImage, 28, 116, 20);
                return;
            case 1:
                g.drawImage(this.wordImage, 28, 134, 20);
                return;
            case 2:
                g.drawImage(this.wordImage, 28, 98, 20);
                return;
            case 3:
                g.drawImage(this.wordImage, 28, 62, 20);
                return;
            case 4:
                g.drawImage(this.wordImage, 28, 44, 20);
                return;
            default:
                return;
        }
    }

    /**
     * The moves count is right-aligned with its last digit cell at x 25. The text shows the
     * one-based day and whole seconds, so timeLeft 347 shows as 34.
     */
    private void drawHud(Graphics g) {
        g.drawImage(this.sceneImage, 0, 0, 20);
        g.drawImage(this.poisonImage, 5, 4, 20);
        this.drawNumber(g, this.movesLeft, 25, 5);
        g.setColor(0);
        g.drawString("\u7b2c" + (this.level + 1) + "\u5929  \u5269\u4f59" + (this.timeLeft / 10) + "\u79d2", 40, 5, 20);
    }

    /**
     * Clips to one 17 by 18 frame and shifts the strip by frameTimer * 17. frameTimer counts down
     * by one per paint, not per tick, so a placement's frame 1 shows for a single paint before
     * returning to frame 0.
     */
    private void drawTarget(Graphics g) {
        g.setClip(this.targetPixelX, this.targetPixelY, 17, 18);
        g.drawImage(this.targetImage, this.targetPixelX - (this.frameTimer * 17), this.targetPixelY, 20);
        if (this.frameTimer > 0) {
            this.frameTimer--;
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * The negative key codes are device-specific; this code treats -1/-2/-3/-4 as
     * up/down/left/right, -5 as select, -6 as left soft key and -7 as right soft key.
     */
    protected final void keyPressed(int key) {
        // Keys are read per screen. Most actions do no loading here; they set returnState,
        // targetState and screenState 10 and let run do the work on its next tick.
        switch (this.screenState) {
            case 0:
                switch (key) {
                    case -7:
                    case Canvas.KEY_POUND:
                        this.musicOn = false;
                        this.loadTitle();
                        this.screenState = 5;
                        return;
                    case -6:
                    case Canvas.KEY_STAR:
                        this.musicOn = true;
                        this.loadTitle();
                        this.playMusic();
                        this.screenState = 5;
                        return;
                    default:
                        return;
                }
            case 5:
                // Any key other than 0 leaves the title for the menu through the loading screen,
                // which then unloads the title.
                if (key != 0) {
                    this.returnState = 5;
                    this.screenState = 10;
                    this.targetState = 60;
                    this.frameTimer = 0;
                    return;
                }
                return;
            // Keys are ignored while loading, so a transition cannot be interrupted or doubled.
            case 10:
                return;
            case 15:
                // Setting 30 lets run's day-card branch pass its threshold on the next tick,
                // skipping the rest of the wait.
                if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) {
                    this.frameTimer = 30;
                    return;
                }
                return;
            case 20:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Advances a page. Past the last page, day 0 goes to the help picture (24)
                        // first; other days pick the pre-play screen from the two passFlags.
                        this.textIndex++;
                        if (this.textIndex >= this.prologueText[this.level].length) {
                            if (this.level == 0) {
                                this.returnState = 20;
                                this.screenState = 10;
                                this.targetState = 24;
                                return;
                            } else {
                                this.returnState = 20;
                                this.screenState = 10;
                                if (this.passFlags[this.level][0] == 1 && this.passFlags[this.level][1] == 1) {
                                    this.targetState = 25;
                                    return;
                                } else if (this.passFlags[this.level][0] == 1) {
                                    this.targetState = 26;
                                    return;
                                } else if (this.passFlags[this.level][1] == 1) {
                                    this.targetState = 27;
                                    return;
                                } else {
                                    this.targetState = 28;
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 24:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.returnState = 24;
                        this.screenState = 10;
                        // Same flag-based choice as at the end of a prologue, made once the help
                        // picture on day 0 is dismissed.
                        if (this.passFlags[this.level][0] == 1 && this.passFlags[this.level][1] == 1) {
                            this.targetState = 25;
                            return;
                        } else if (this.passFlags[this.level][0] == 1) {
                            this.targetState = 26;
                            return;
                        } else if (this.passFlags[this.level][1] == 1) {
                            this.targetState = 27;
                            return;
                        } else {
                            this.targetState = 28;
                            return;
                        }
                    default:
                        return;
                }
            case 25:
                switch (key) {
                    // The right soft key skips the offers and goes straight to the lives screen
                    // and then play. The returnState of 25 has no cleanup branch in run.
                    case -7:
                        this.returnState = 25;
                        this.screenState = 10;
                        this.targetState = 28;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Option 5 plays the answer replay (80), 6 the saved recording (81), and 7
                        // skips to the epilogue, whose last page moves on to the next day.
                        switch (this.cursor) {
                            case 5:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 80;
                                return;
                            case 6:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 81;
                                return;
                            case 7:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 45;
                                return;
                            default:
                                return;
                        }
                    // Down wraps within 5..7, or within 5..6 on the last day where the skip entry
                    // is hidden. From 7 on an earlier day: 8, which wraps to 5.
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.cursor++;
                        if (this.level != 19) {
                            if (this.cursor > 7) {
                                this.cursor = 5;
                                return;
                            }
                            return;
                        } else if (this.cursor > 6) {
                            this.cursor = 5;
                            return;
                        } else {
                            return;
                        }
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Up wraps to the bottom entry: 7 on earlier days, 6 on the last day.
                        this.cursor--;
                        if (this.cursor < 5) {
                            if (this.level != 19) {
                                this.cursor = 7;
                                return;
                            } else {
                                this.cursor = 6;
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 26:
                switch (key) {
                    case -7:
                        this.returnState = 25;
                        this.screenState = 10;
                        this.targetState = 28;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch (this.cursor) {
                            case 5:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 80;
                                return;
                            case 6:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 45;
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case Canvas.KEY_NUM8:
                        // On the last day only the top entry is shown, so up and down leave the
                        // cursor on 5.
                        if (this.level != 19) {
                            this.cursor++;
                            if (this.cursor > 6) {
                                this.cursor = 5;
                                return;
                            }
                            return;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.level != 19) {
                            this.cursor--;
                            if (this.cursor < 5) {
                                this.cursor = 6;
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 27:
                switch (key) {
                    case -7:
                        this.returnState = 25;
                        this.screenState = 10;
                        this.targetState = 28;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch (this.cursor) {
                            case 5:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 81;
                                return;
                            case 6:
                                this.returnState = 25;
                                this.screenState = 10;
                                this.targetState = 45;
                                return;
                            default:
                                return;
                        }
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.level != 19) {
                            this.cursor++;
                            if (this.cursor > 6) {
                                this.cursor = 5;
                                return;
                            }
                            return;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.level != 19) {
                            this.cursor--;
                            if (this.cursor < 5) {
                                this.cursor = 6;
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 28:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The select keys leave the lives screen for play; the load runs loadGame
                        // with retryMode as the choice screens left it.
                        this.returnState = 28;
                        this.screenState = 10;
                        this.targetState = 30;
                        return;
                    default:
                        return;
                }
            case 30:
                switch (key) {
                    // The right soft key pauses, and the music is stopped and rewound.
                    case -7:
                        this.screenState = 70;
                        if (this.musicOn) {
                            this.stopMusic();
                            return;
                        }
                        return;
                    // The left soft key leaves for the menu while keeping the attempt. retryMode
                    // makes the menu offer entry 0 and makes the next loadGame keep placements,
                    // cursor and clock.
                    case -6:
                        this.retryMode = true;
                        this.returnState = 30;
                        this.screenState = 10;
                        this.targetState = 60;
                        return;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The placement is recorded in the next row before the board gets it, so a
                        // saved recording replays the same cells in the same order. frameTimer 1
                        // flashes the marker's second frame.
                        if (this.canPlace) {
                            this.placedCells[this.placedCount][0] = this.cursorX;
                            this.placedCells[this.placedCount][1] = this.cursorY;
                            this.movesLeft--;
                            this.placedCount++;
                            this.frameTimer = 1;
                            this.board.place(this.cursorX, this.cursorY);
                            return;
                        }
                        return;
                    // The cursor moves on a 6 by 6 grid and stops at the edges instead of
                    // wrapping.
                    case -4:
                    case Canvas.KEY_NUM6:
                        if (this.cursorX < 5) {
                            this.cursorX++;
                            return;
                        }
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (this.cursorX > 0) {
                            this.cursorX--;
                            return;
                        }
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.cursorY < 5) {
                            this.cursorY++;
                            return;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.cursorY > 0) {
                            this.cursorY--;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 40:
                // Setting 40 lets run's failure branch reach its threshold on the next tick and
                // return to the menu.
                if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) {
                    this.frameTimer = 40;
                    return;
                }
                return;
            case 45:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // After the last epilogue page the day advances. With unlockTier above 0,
                        // a new highest day is saved at once. Past day 20 (level above 19) the win
                        // screen follows; otherwise the next day card.
                        this.textIndex++;
                        if (this.textIndex >= this.epilogueText[this.level].length) {
                            this.level++;
                            if (this.unlockTier > 0 && this.maxLevel < this.level) {
                                this.maxLevel = this.level;
                                this.saveProgress();
                            }
                            if (this.level > 19) {
                                this.returnState = 45;
                                this.screenState = 10;
                                this.targetState = 50;
                                return;
                            } else {
                                this.returnState = 45;
                                this.screenState = 10;
                                this.targetState = 15;
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 50:
                // Setting 20 makes run leave the win screen for the menu on its next tick.
                if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) {
                    this.frameTimer = 20;
                    return;
                }
                return;
            case 60:
                switch (this.menuMode) {
                    case 0:
                        switch (key) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                switch (this.cursor) {
                                    // Entry 0 continues the kept attempt. Entry 1 remembers the
                                    // current day and opens day select at day 1. Entries 2 and 3
                                    // open the music and help pages, and entry 4 releases the
                                    // player and stops the loop.
                                    case 0:
                                        this.returnState = 60;
                                        this.screenState = 10;
                                        this.targetState = 30;
                                        return;
                                    case 1:
                                        this.levelBeforeSelect = this.level;
                                        this.level = 0;
                                        this.menuMode = 3;
                                        return;
                                    case 2:
                                        this.menuMode = 1;
                                        return;
                                    case 3:
                                        this.menuMode = 2;
                                        return;
                                    case 4:
                                        this.closePlayer();
                                        this.stopped = true;
                                        return;
                                    default:
                                        return;
                                }
                            case -4:
                            case -2:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM8:
                                // The list wraps over 0..4 in retry mode and over 1..4 otherwise.
                                // From 4 without retry: 5, which wraps to 1.
                                this.cursor++;
                                if (this.retryMode) {
                                    if (this.cursor > 4) {
                                        this.cursor = 0;
                                        return;
                                    }
                                    return;
                                } else if (this.cursor > 4) {
                                    this.cursor = 1;
                                    return;
                                } else {
                                    return;
                                }
                            case -3:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM4:
                                // Moving up from 1 without retry gives 0, which is below 1, so the
                                // cursor wraps to 4.
                                this.cursor--;
                                if (this.retryMode) {
                                    if (this.cursor < 0) {
                                        this.cursor = 4;
                                        return;
                                    }
                                    return;
                                } else if (this.cursor < 1) {
                                    this.cursor = 4;
                                    return;
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                    case 1:
                        switch (key) {
                            case -7:
                                this.menuMode = 0;
                                return;
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Confirming applies the current flag to the prepared menu track,
                                // starting it or stopping and rewinding it.
                                if (this.musicOn) {
                                    this.playMusic();
                                } else {
                                    this.stopMusic();
                                }
                                this.menuMode = 0;
                                return;
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM4:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM8:
                                // Arrow keys only flip the flag; nothing plays or stops until
                                // confirm.
                                this.musicOn = !this.musicOn;
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (key) {
                            // Either soft key leaves help and resets the page, so the next visit
                            // starts on page 1.
                            case -7:
                            case -6:
                                this.menuMode = 0;
                                this.textIndex = 0;
                                return;
                            case -4:
                            case -2:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM8:
                                // Pages wrap both ways over the four help pages.
                                this.textIndex++;
                                if (this.textIndex > this.helpText.length - 1) {
                                    this.textIndex = 0;
                                    return;
                                }
                                return;
                            case -3:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM4:
                                this.textIndex--;
                                if (this.textIndex < 0) {
                                    this.textIndex = this.helpText.length - 1;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (key) {
                            case -7:
                                // Backing out restores the day that was current before selection.
                                this.level = this.levelBeforeSelect;
                                this.menuMode = 0;
                                return;
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Starting a chosen day drops any kept attempt and restores three
                                // lives before the day card.
                                this.retryMode = false;
                                this.lives = 3;
                                this.returnState = 60;
                                this.screenState = 10;
                                this.targetState = 15;
                                return;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // Selection is limited to days 0..maxLevel.
                                if (this.level < this.maxLevel) {
                                    this.level++;
                                    return;
                                }
                                return;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (this.level > 0) {
                                    this.level--;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 70:
                // Only the right soft key resumes from pause, and the music restarts if it is on.
                if (key == -7) {
                    this.screenState = 30;
                    if (this.musicOn) {
                        this.playMusic();
                        return;
                    }
                    return;
                }
                return;
            case 80:
                // Any key other than 0 starts the replay stepping.
                if (key != 0) {
                    this.replayReady = true;
                    return;
                }
                return;
            case 81:
                if (key != 0) {
                    this.replayReady = true;
                    return;
                }
                return;
            case 82:
                switch (key) {
                    case -7:
                        this.returnState = 82;
                        this.screenState = 10;
                        this.targetState = 45;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Saving marks the day's recording flag, stores progress, then writes
                        // placedCells as this day's record. Both save and skip go on to the
                        // epilogue.
                        this.passFlags[this.level][1] = 1;
                        this.saveProgress();
                        this.saveRecord(this.level);
                        this.returnState = 82;
                        this.screenState = 10;
                        this.targetState = 45;
                        return;
                    default:
                        return;
                }
            case 90:
                return;
            case 91:
                switch (key) {
                    // The right soft key skips the offer and goes to the epilogue.
                    case -7:
                        this.returnState = 91;
                        this.screenState = 10;
                        this.targetState = 45;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Option 5 sets this day's recording flag. Option 6 also unlocks the next
                        // day. Option 7 also sets unlockTier 1. Option 8 sets the answer flag on
                        // every day, unlocks the next day and sets unlockTier 2. The count shown
                        // on the wait screen is 1, 1, 3 or 5.
                        switch (this.cursor) {
                            case 5:
                                this.passFlags[this.level][1] = 1;
                                this.smsCount = 1;
                                break;
                            case 6:
                                this.passFlags[this.level][1] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }
                                this.smsCount = 1;
                                break;
                            case 7:
                                this.passFlags[this.level][1] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }
                                this.unlockTier = 1;
                                this.smsCount = 3;
                                break;
                            case 8:
                                for (int i = 0; i < this.passFlags.length; i++) {
                                    this.passFlags[i][0] = 1;
                                }
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }
                                this.unlockTier = 2;
                                this.smsCount = 5;
                                break;
                        }
                        // The SaveTask is given cursor - 4, so options 5..8 arrive as 1..4, plus
                        // the code of the screen it was started from. The wait screen is shown
                        // before the task starts.
                        this.gameImage = new SpriteSheet(this.midlet, "/game.png");
                        SaveTask save = new SaveTask(this, this.cursor - 4, 91);
                        this.screenState = 90;
                        this.frameTimer = 0;
                        save.start();
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // With unlockTier 1 the hidden option 7 is stepped over: 6 goes to 7 and
                        // then 8. Past 8 the cursor wraps to 5.
                        this.cursor++;
                        if (this.unlockTier == 1 && this.cursor == 7) {
                            this.cursor++;
                        }
                        if (this.cursor > 8) {
                            this.cursor = 5;
                            return;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Moving up, 8 steps over 7 to 6 when unlockTier is 1, and 5 wraps to 8.
                        this.cursor--;
                        if (this.unlockTier == 1 && this.cursor == 7) {
                            this.cursor--;
                        }
                        if (this.cursor < 5) {
                            this.cursor = 8;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 92:
                switch (key) {
                    // On this screen the right soft key leads to the failure screen (40), which
                    // returns to the menu.
                    case -7:
                        this.returnState = 92;
                        this.screenState = 10;
                        this.targetState = 40;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Same option effects as screen 91, except that options 5 to 7 set this
                        // day's answer flag instead of its recording flag.
                        switch (this.cursor) {
                            case 5:
                                this.passFlags[this.level][0] = 1;
                                this.smsCount = 1;
                                break;
                            case 6:
                                this.passFlags[this.level][0] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }
                                this.smsCount = 1;
                                break;
                            case 7:
                                this.passFlags[this.level][0] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }
                                this.unlockTier = 1;
                                this.smsCount = 3;
                                break;
                            case 8:
                                for (int i = 0; i < this.passFlags.length; i++) {
                                    this.passFlags[i][0] = 1;
                                }
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }
                                this.unlockTier = 2;
                                this.smsCount = 5;
                                break;
                        }
                        this.gameImage = new SpriteSheet(this.midlet, "/game.png");
                        // The task receives the option number 1..4 and 92 as the screen it came
                        // from.
                        SaveTask save = new SaveTask(this, this.cursor - 4, 92);
                        this.screenState = 90;
                        this.frameTimer = 0;
                        save.start();
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.cursor++;
                        if (this.unlockTier == 1 && this.cursor == 7) {
                            this.cursor++;
                        }
                        if (this.cursor > 8) {
                            this.cursor = 5;
                            return;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.cursor--;
                        if (this.unlockTier == 1 && this.cursor == 7) {
                            this.cursor--;
                        }
                        if (this.cursor < 5) {
                            this.cursor = 8;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Key releases are ignored; all input is handled on press.
     */
    protected final void keyReleased(int key) {
    }

    /**
     * Runs once per play frame. It places the marker over the cursor cell, updates the board, and
     * while canPlace is true either ends the day as cleared or ends the attempt when moves or time
     * run out. The clock drops by one frame on every call.
     */
    private void resolveShot() {
        // Grid cells are 17px; the board is drawn with a fixed screen offset.
        this.targetPixelX = this.cursorX * 17 + 8 + 14;
        // For cursor (2, 0): x = 2 * 17 + 8 + 14 = 56 and y = 0 * 17 - 9 + 55 = 46.
        this.targetPixelY = this.cursorY * 17 - 9 + 55;
        this.board.update();
        if (this.canPlace) {
            // A board result of 0 is treated as the day cleared. Lives and retry state reset, then
            // tier 2 goes to the save prompt and other tiers to screen 91.
            if (this.board.result == 0) {
                this.frameTimer = 0;
                this.retryMode = false;
                this.lives = 3;
                if (this.unlockTier == 2) {
                    this.returnState = 30;
                    this.screenState = 10;
                    this.targetState = 82;
                } else {
                    this.returnState = 30;
                    this.screenState = 10;
                    this.targetState = 91;
                }
            } else if (this.movesLeft == 0 || this.timeLeft <= 0) {
                this.frameTimer = 0;
                this.lives--;
                if (this.lives > 0) {
                    this.returnState = 30;
                    this.screenState = 10;
                    this.targetState = 28;
                } else {
                    // With the last life gone, lives reset to 3. Tier 2 goes back to a pre-play
                    // screen chosen from the flags; other tiers go to screen 92.
                    this.lives = 3;
                    if (this.unlockTier == 2) {
                        this.returnState = 30;
                        this.screenState = 10;
                        if (this.passFlags[this.level][0] == 1 && this.passFlags[this.level][1] == 1) {
                            this.targetState = 25;
                        } else if (this.passFlags[this.level][0] == 1) {
                            this.targetState = 26;
                        } else if (this.passFlags[this.level][1] == 1) {
                            this.targetState = 27;
                        }
                    } else {
                        this.returnState = 30;
                        this.screenState = 10;
                        this.targetState = 92;
                    }
                }
            }
        }
        this.timeLeft--;
    }

    /**
     * Runs once per replay frame after a key is pressed. Each frame updates the board, then either
     * ends the replay on a cleared board or feeds it the next stored cell.
     */
    private void advanceReplay() {
        this.board.update();
        if (this.canPlace) {
            // A cleared board leads to the epilogue, so finishing either replay moves on the same
            // way as clearing the day in play.
            if (this.board.result == 0) {
                this.returnState = 80;
                this.screenState = 10;
                this.targetState = 45;
                return;
            } else {
                this.movesLeft--;
                this.board.place(this.placedCells[this.replayStep][0], this.placedCells[this.replayStep][1]);
                this.replayStep++;
            }
        }
        // The marker follows the most recently replayed cell, using the same pixel formula as
        // resolveShot.
        this.targetPixelX = this.placedCells[this.replayStep - 1][0] * 17 + 8 + 14;
        this.targetPixelY = this.placedCells[this.replayStep - 1][1] * 17 - 9 + 55;
    }

    /**
     * Each pass steps the current screen, repaints, and sleeps so a pass lasts at least 100 ms.
     * The per-frame counts used elsewhere (30, 40, 500) are frames of that length.
     */
    public final void run() {
        while (!this.stopped) {
            long start = System.currentTimeMillis();
            switch (this.screenState) {
                case 5:
                    // On the title screen the tick counts up to 60 and starts again from 0.
                    if (this.frameTimer >= 60) {
                        this.frameTimer = 0;
                        break;
                    }
                    this.frameTimer++;
                    break;
                case 10:
                    // First phase of a transition: release what the screen being left held. The
                    // prologue and epilogue also reset the page index here so the next text screen
                    // starts on page 1.
                    switch (this.returnState) {
                        case 5:
                            this.unloadTitle();
                            break;
                        case 20:
                            this.sceneImage = null;
                            this.textIndex = 0;
                            break;
                        case 24:
                            this.sceneImage = null;
                            break;
                        case 30:
                            this.unloadGame();
                            break;
                        case 40:
                            this.closePlayer();
                            this.redrawTick++;
                            this.repaint();
                            break;
                        case 45:
                            this.sceneImage = null;
                            this.textIndex = 0;
                            break;
                        case 50:
                            this.closePlayer();
                            this.redrawTick++;
                            this.repaint();
                            break;
                        case 60:
                            this.unloadMenu();
                            break;
                        case 80:
                        case 81:
                            this.unloadGame();
                            break;
                    }
                    // Second phase: load what the target needs, then switch to it. The target
                    // screen does not appear until this finishes, and paint draws the loading
                    // animation meanwhile.
                    switch (this.targetState) {
                        case 15:
                            try {
                                // The day card does not draw this picture; it is loaded here for
                                // the prologue that follows. Day 0 gets its own picture and other
                                // days share /menu1.png.
                                if (this.level == 0) {
                                    this.sceneImage = Image.createImage("/pic0.png");
                                } else {
                                    this.sceneImage = Image.createImage("/menu1.png");
                                }
                            } catch (IOException err) {
                                err.printStackTrace();
                            }
                            this.frameTimer = 0;
                            this.screenState = 15;
                            break;
                        case 24:
                            try {
                                this.sceneImage = Image.createImage("/gamehelp.png");
                            } catch (IOException err) {
                                err.printStackTrace();
                            }
                            this.frameTimer = 0;
                            this.screenState = 24;
                            break;
                        case 25:
                            // Entering a pre-play screen ends any kept attempt and puts the cursor
                            // on the top entry.
                            this.retryMode = false;
                            this.cursor = 5;
                            this.screenState = 25;
                            break;
                        case 26:
                            this.retryMode = false;
                            this.cursor = 5;
                            this.screenState = 26;
                            break;
                        case 27:
                            this.retryMode = false;
                            this.cursor = 5;
                            this.screenState = 27;
                            break;
                        case 28:
                            this.retryMode = false;
                            this.screenState = 28;
                            break;
                        case 30:
                            // The play track is prepared by loadGame and started here if music is
                            // on.
                            this.loadGame();
                            this.playMusic();
                            this.screenState = 30;
                            break;
                        case 40:
                            // Track 3 plays once, not looping.
                            this.playTrack(3);
                            this.playMusic();
                            this.retryMode = false;
                            this.screenState = 40;
                            break;
                        case 45:
                            try {
                                // Days 5, 10, 12, 14, 15, 17, 19 and 20 (levels 4, 9, 11, 13, 14,
                                // 16, 18, 19) have their own epilogue pictures; other days use
                                // /menu1.png.
                                switch (this.level) {
                                    case 4:
                                        this.sceneImage = Image.createImage("/pic1.png");
                                        break;
                                    case 9:
                                        this.sceneImage = Image.createImage("/pic2.png");
                                        break;
                                    case 11:
                                        this.sceneImage = Image.createImage("/pic3.png");
                                        break;
                                    case 13:
                                        this.sceneImage = Image.createImage("/pic4.png");
                                        break;
                                    case 14:
                                        this.sceneImage = Image.createImage("/pic5.png");
                                        break;
                                    case 16:
                                        this.sceneImage = Image.createImage("/pic6.png");
                                        break;
                                    case 18:
                                        this.sceneImage = Image.createImage("/pic7.png");
                                        break;
                                    case 19:
                                        this.sceneImage = Image.createImage("/pic8.png");
                                        break;
                                    default:
                                        this.sceneImage = Image.createImage("/menu1.png");
                                        break;
                                }
                            } catch (IOException err) {
                                err.printStackTrace();
                            }
                            this.frameTimer = 0;
                            this.screenState = 45;
                            break;
                        case 50:
                            this.playTrack(2);
                            this.playMusic();
                            this.retryMode = false;
                            this.screenState = 50;
                            break;
                        case 60:
                            this.loadMenu();
                            this.playMusic();
                            this.screenState = 60;
                            this.menuMode = 0;
                            // The menu opens on entry 1, or on entry 0 when an attempt is being
                            // kept.
                            if (!this.retryMode) {
                                this.cursor = 1;
                                break;
                            } else {
                                this.cursor = 0;
                                break;
                            }
                        case 80:
                            // loadGame runs first with retryMode false, so its fresh placedCells
                            // is then replaced by a reference to Board.levels[level]. The answer
                            // replay reads that array directly.
                            this.replayReady = false;
                            this.replayStep = 0;
                            this.loadGame();
                            this.placedCells = Board.levels[this.level];
                            this.screenState = 80;
                            break;
                        case 81:
                            // Here the fresh zero array from loadGame is kept and filled from the
                            // day's stored record.
                            this.replayReady = false;
                            this.replayStep = 0;
                            this.loadGame();
                            this.loadRecord(this.level);
                            this.screenState = 81;
                            break;
                        case 82:
                            this.screenState = 82;
                            break;
                        case 91:
                            this.cursor = 5;
                            this.screenState = 91;
                            break;
                        case 92:
                            this.cursor = 5;
                            this.screenState = 92;
                            break;
                    }
                    // Resetting here starts the next load's dot animation at three dots.
                    this.redrawTick = 0;
                    break;
                case 15:
                    // The day card lasts 30 frames, at least 3 s, unless a select key jumps the
                    // counter.
                    this.frameTimer++;
                    if (this.frameTimer >= 30) {
                        this.frameTimer = 0;
                        this.screenState = 20;
                        break;
                    }
                    break;
                case 30:
                    this.resolveShot();
                    break;
                case 40:
                    // After 40 frames the failure screen goes to the menu; loadMenu resets
                    // frameTimer.
                    this.frameTimer++;
                    if (this.frameTimer >= 40) {
                        this.returnState = 40;
                        this.screenState = 10;
                        this.targetState = 60;
                        break;
                    }
                    break;
                case 50:
                    this.frameTimer++;
                    if (this.frameTimer >= 20) {
                        this.frameTimer = 0;
                        this.returnState = 50;
                        this.screenState = 10;
                        this.targetState = 60;
                        break;
                    }
                    break;
                case 60:
                    // On the menu the tick counts to 120 and wraps to 0.
                    this.frameTimer++;
                    if (this.frameTimer == 120) {
                        this.frameTimer = 0;
                        break;
                    }
                    break;
                case 80:
                    if (this.replayReady) {
                        this.advanceReplay();
                        break;
                    }
                    break;
                case 81:
                    if (this.replayReady) {
                        this.advanceReplay();
                        break;
                    }
                    break;
            }
            // Repainted every frame, in addition to the repaints made while loading.
            this.repaint();
            // Keep each frame at least 100 ms long.
            long elapsed = System.currentTimeMillis() - start;
            // A pass that took 30 ms sleeps 70 ms; a pass of 100 ms or more does not sleep.
            if (elapsed < 100) {
                try {
                    Thread.sleep(100 - elapsed);
                } catch (InterruptedException err) {
                    err.printStackTrace();
                }
            }
        }
        // Reached only after the exit entry sets stopped.
        this.destroy();
    }

    /**
     * Writes record 1 of "waterSave" as unlockTier, maxLevel, then the forty passFlags ints row by
     * row: 42 ints, 168 bytes. loadProgress reads the same order, so both must change together.
     */
    void saveProgress() {
        try {
            this.recordStore = RecordStore.openRecordStore("waterSave", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.unlockTier);
            // The cap also changes the field itself, so after the last epilogue (level 20) the
            // stored and in-memory maximum are both 19, the highest selectable day.
            if (this.maxLevel > 19) {
                this.maxLevel = 19;
            }
            dos.writeInt(this.maxLevel);
            for (int i = 0; i < this.passFlags.length; i++) {
                for (int j = 0; j < this.passFlags[i].length; j++) {
                    dos.writeInt(this.passFlags[i][j]);
                }
            }
            byte[] datas = baos.toByteArray();
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite id 1.
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(datas, 0, datas.length);
            } else {
                this.recordStore.setRecord(1, datas, 0, datas.length);
            }
            dos.close();
            this.recordStore.closeRecordStore();
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * Reads the layout saveProgress writes. An empty store means a first run, and every field gets
     * its default of 0.
     */
    void loadProgress() {
        try {
            this.recordStore = RecordStore.openRecordStore("waterSave", true);
            if (this.recordStore.getNumRecords() == 0) {
                this.unlockTier = 0;
                this.maxLevel = 0;
                for (int i = 0; i < this.passFlags.length; i++) {
                    for (int j = 0; j < this.passFlags[i].length; j++) {
                        this.passFlags[i][j] = 0;
                    }
                }
            } else {
                // If the record is shorter than 168 bytes, readInt throws partway. The values read
                // before that are kept and the trace is printed.
                byte[] datas = this.recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(datas));
                this.unlockTier = dis.readInt();
                this.maxLevel = dis.readInt();
                for (int k = 0; k < this.passFlags.length; k++) {
                    for (int l = 0; l < this.passFlags[k].length; l++) {
                        this.passFlags[k][l] = dis.readInt();
                    }
                }
                dis.close();
            }
            this.recordStore.closeRecordStore();
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * "waterRecorder" holds one record per day, with ids 1..20 for levels 0..19. On first use all
     * twenty are created, so setRecord(level + 1) always has a record to replace.
     */
    private void saveRecord(int level) {
        try {
            this.recordStore = RecordStore.openRecordStore("waterRecorder", true);
            if (this.recordStore.getNumRecords() == 0) {
                for (int k = 0; k < 20; k++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Each placeholder is 15 * 2 ints = 120 bytes, as long as a real recording.
                    for (int m = 0; m < 15; m++) {
                        for (int n = 0; n < 2; n++) {
                            dos.writeInt(0);
                        }
                    }
                    byte[] datas = baos.toByteArray();
                    this.recordStore.addRecord(datas, 0, datas.length);
                    dos.close();
                }
            }
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(baos2);
            // All fifteen [column, row] pairs are written row by row, unused rows included: 30
            // ints, 120 bytes.
            for (int i = 0; i < this.placedCells.length; i++) {
                for (int j = 0; j < this.placedCells[i].length; j++) {
                    dos2.writeInt(this.placedCells[i][j]);
                }
            }
            byte[] datas2 = baos2.toByteArray();
            this.recordStore.setRecord(level + 1, datas2, 0, datas2.length);
            dos2.close();
            this.recordStore.closeRecordStore();
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * Fills the current placedCells from the day's record, reading 30 ints in the order saveRecord
     * wrote them. If the store holds no record with that id, getRecord throws, the trace is
     * printed and placedCells keeps the zeros loadGame set.
     */
    private void loadRecord(int level) {
        try {
            this.recordStore = RecordStore.openRecordStore("waterRecorder", true);
            byte[] datas = this.recordStore.getRecord(level + 1);
            this.recordStore.closeRecordStore();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(datas));
            for (int i = 0; i < this.placedCells.length; i++) {
                for (int j = 0; j < this.placedCells[i].length; j++) {
                    this.placedCells[i][j] = dis.readInt();
                }
            }
            dis.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.recordStore = null;
    }

    private void playMusic() {
        // Starts only a player that was prefetched and is not already started.
        if (this.musicOn && this.player != null && this.player.getState() == Player.PREFETCHED) {
            try {
                // Called after playTrack has prepared a player. While musicOn is false the
                // prefetched track waits until a later call finds the flag set.
                this.player.start();
            } catch (MediaException err) {
                err.printStackTrace();
            }
        }
    }

    private void stopMusic() {
        // After stopping, the media time is rewound to 0 so the next start plays from the
        // beginning.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                // Stopping returns a started player to the PREFETCHED state, which playMusic
                // checks before starting it again.
                this.player.stop();
                this.player.setMediaTime(0);
            } catch (MediaException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Builds and prepares a player for a track number without starting it: 0 and 1 both use
     * /menu.mid, 2 /win.mid, 3 /over.mid. The previous player in the field is replaced without
     * being closed here.
     */
    private void playTrack(int index) {
        String midiPath = "";
        switch (index) {
            case 0:
                midiPath = "/menu.mid";
                break;
            case 1:
                midiPath = "/menu.mid";
                break;
            case 2:
                midiPath = "/win.mid";
                break;
            case 3:
                midiPath = "/over.mid";
                break;
        }
        InputStream audioStream = this.getClass().getResourceAsStream(midiPath);
        try {
            // realize and prefetch run now, so playMusic later only has to call start.
            this.player = Manager.createPlayer(audioStream, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // Menu and play music loop without end (-1); the win and failure tracks play once.
            if (index == 0 || index == 1) {
                this.player.setLoopCount(-1);
            } else {
                this.player.setLoopCount(1);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Safe to call with no player. Clearing the field turns later playMusic and stopMusic calls
     * into no-ops until playTrack runs again.
     */
    private void closePlayer() {
        if (this.player == null) {
            return;
        }
        this.player.close();
        this.player = null;
    }

    /**
     * If the "sms" store has a record 1, its bytes replace smsCodes; otherwise the two starting
     * values stay. It synchronizes on this canvas, as writeSmsCodes does.
     */
    public final synchronized void readSmsCodes() {
        byte[] stored;
        if ((stored = storeRecord(true, null, "sms")) != null) {
            this.smsCodes = stored;
        }
    }

    public final synchronized void writeSmsCodes() {
        // A new two-byte array of the current values is written.
        storeRecord(false, new byte[]{this.smsCodes[0],
                this.smsCodes[1]}, "sms");
    }

    // Reads record 1 of the named store, or replaces the store's content with writeData.
    private static byte[] storeRecord(boolean reading, byte[] writeData, String name) {
        // A write with no data returns at once. Reads return record 1, or null when the store is
        // empty or any step fails, since every exception here is swallowed.
        byte[] result = null;
        if (writeData == null && !reading) {
            return null;
        }
        // Writing first deletes the whole store, so the reopened store is empty and the data goes
        // in through addRecord as record 1. If the delete fails, the setRecord branch overwrites
        // record 1 instead.
        if (!reading) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {

            }
        }
        try {
            RecordStore localRecordStore = RecordStore.openRecordStore(name, true);
            // An empty store yields null on a read; on a write it takes the data as its first
            // record.
            if (localRecordStore.getNumRecords() == 0) {
                if (!reading) {
                    localRecordStore.addRecord(writeData, 0, writeData.length);
                }
            } else if (reading) {
                result = localRecordStore.getRecord(1);
            } else {
                localRecordStore.setRecord(1, writeData, 0, writeData.length);
            }
            localRecordStore.closeRecordStore();
        } catch (Exception ex) {

        }
        return result;
    }
}
