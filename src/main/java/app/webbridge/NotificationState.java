/*
 * Mutable snapshot of a number, a timestamp and a messages-shown flag.
 */
package app.webbridge;

public final class NotificationState {
    public int number;
    public long timestamp;
    public boolean messagesShown;
}
