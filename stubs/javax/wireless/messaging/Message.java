/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which neither MicroEmulator nor any
 * served package provides: only the members that SaveTask calls.
 */
package javax.wireless.messaging;

/**
 * One message that a MessageConnection sends.
 */
public interface Message {
}
