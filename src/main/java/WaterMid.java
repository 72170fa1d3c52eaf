/*
 * Links the phone's MIDlet lifecycle to the single game canvas. Only the first startApp creates
 * the canvas and its thread; later calls just show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it shows the one GameCanvas and starts its frame thread, and ends
 * when GameCanvas.destroy() calls destroyApp after the main menu's exit entry.
 */
public final class WaterMid extends MIDlet {
    private GameCanvas canvas;

    /**
     * The first call creates the canvas and starts its thread; a later one, after pauseApp, shows
     * the same canvas again.
     */
    protected void startApp() {
        // The null check keeps a resume after pauseApp from building a second canvas and starting
        // a second frame thread.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // This reports the end to the platform; the emulator then changes its current MIDlet,
        // which Phone.stop waits for.
        this.notifyDestroyed();
    }
}
