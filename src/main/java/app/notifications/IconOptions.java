/*
 * Sets a bitmap as a Notification.Builder's large icon, passing it through unchanged.
 */
package app.notifications;

import android.app.Notification;
import android.graphics.Bitmap;

public final class IconOptions {

    public static void setLargeIcon(Notification.Builder builder, Bitmap icon) {
        builder.setLargeIcon(icon);
    }
}
