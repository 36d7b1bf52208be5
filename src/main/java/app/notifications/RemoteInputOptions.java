/*
 * Puts a list of earlier reply texts onto a Notification.Builder unchanged.
 */
package app.notifications;

import android.app.Notification;

public final class RemoteInputOptions {

    public static void setRemoteInputHistory(Notification.Builder builder, CharSequence[] text) {
        builder.setRemoteInputHistory(text);
    }
}
