/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which neither MicroEmulator nor any
 * served package provides: only the members that SaveTask calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The connection that Connector.open returns for an sms:// address.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
