/*
 * Runs a purchase on its own thread so that sending text messages does not stall the frames. It
 * reads the stored message codes from the canvas, sends smsCount messages to one address, and
 * stores the codes again if all of them went out. It then either keeps the new unlocks by saving
 * progress or discards them by reloading. smsReady is the only signal between the sending step and
 * the outcome, and the canvas's screenState is set last, which ends the wait screen.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a purchase's text messages while GameCanvas shows the wait screen (90), then keeps what
 * was paid for or takes back all that the purchase menu granted.
 */
public final class SaveTask extends Thread {
    /**
     * Where the purchase messages go.
     */
    private static final String ADDRESS = "sms://5550100";
    private final GameCanvas canvas;
    /**
     * 1..4, the purchase menu's options 5..8; it ends each message.
     */
    private final int option;
    /**
     * The purchase menu that started the task, 91 or 92.
     */
    private final int menu;

    public SaveTask(GameCanvas canvas, int option, int menu) {
        this.canvas = canvas;
        this.option = option;
        this.menu = menu;
    }

    /**
     * Sends smsCount messages, each the two smsCodes bytes followed by the option. Paid, the
     * unlocks are stored and menu 91 goes on to the save prompt (82), menu 92 to the failure
     * screen (40); unpaid, the stored progress is read back and the menu is shown again.
     */
    public void run() {
        // Clearing smsReady first means a stale true from an earlier purchase cannot count as
        // payment.
        this.canvas.smsReady = false;
        this.canvas.readSmsCodes();
        try {
            MessageConnection connection = (MessageConnection) Connector.open(ADDRESS);
            for (int i = 0; i < this.canvas.smsCount; i++) {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                // The empty string first makes this string concatenation, so each byte and the
                // option are written as decimal digits rather than added together.
                message.setPayloadText("" + this.canvas.smsCodes[0] + this.canvas.smsCodes[1] + this.option);
                connection.send(message);
            }
            connection.close();
            // This is reached only if open, every send and close all return normally; any
            // exception on the way leaves smsReady false.
            this.canvas.smsReady = true;
            this.canvas.writeSmsCodes();
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (this.canvas.smsReady) {
            this.canvas.saveProgress();
            this.canvas.screenState = this.menu == 91 ? 82 : 40;
        } else {
            // Reloading replaces, in memory, whatever the purchase menu granted before this task
            // ran.
            this.canvas.loadProgress();
            this.canvas.screenState = this.menu;
        }
    }
}
