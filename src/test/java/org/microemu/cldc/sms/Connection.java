/*
 * Test stand-in for the sms:// connection that MicroEmulator lacks: only tests may accept purchase
 * messages, through this class.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The tests' own sms:// connection, which MicroEmulator finds by this name. It refuses, as the
 * emulator does with none, unless a test sets accepting; then it keeps each text it is sent.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    /**
     * Static, so a test can set it before SaveTask opens a connection. While it is false, opening
     * fails, SaveTask takes its catch branch, and the purchase counts as unpaid.
     */
    public static boolean accepting;
    /**
     * A synchronized Vector, because SaveTask's thread adds to it while the test thread reads it.
     */
    public static final List<String> sent = new Vector<String>();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!accepting) {
            throw new ConnectionNotFoundException(name);
        }
        // One object serves as both the factory and the open connection, so every open shares it.
        return this;
    }

    public Message newMessage(String type) {
        // The type is ignored; every message is a Text.
        return new Text();
    }

    public void send(Message message) {
        // The cast holds because this connection only ever creates Text messages.
        sent.add(((Text) message).text);
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
