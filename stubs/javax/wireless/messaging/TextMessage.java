/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which neither MicroEmulator nor any
 * served package provides: only the members that SaveTask calls.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
