/*
 * Forwards two settings straight to a caller's Notification.Builder: bubble metadata, and whether
 * the system may add contextual actions of its own.
 */
package app.notifications;

import android.app.Notification;

/**
 * Notification.Builder calls that exist from API 29.
 */
public final class BubbleOptions {

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        builder.setBubbleMetadata(data);
    }
}
