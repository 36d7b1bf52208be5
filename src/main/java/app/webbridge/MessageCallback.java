/*
 * Single-method callback that is handed one string message.
 */
package app.webbridge;

public interface MessageCallback {
    void onResult(String msg);
}
