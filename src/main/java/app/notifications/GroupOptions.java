/*
 * Forwards grouping settings (local-only flag, group key, sort key and summary flag) to a caller's
 * Notification.Builder, one builder call per method, with no checks of its own.
 */
package app.notifications;

import android.app.Notification;

public final class GroupOptions {

    public static void setLocalOnly(Notification.Builder builder, boolean localOnly) {
        builder.setLocalOnly(localOnly);
    }

    public static void setGroup(Notification.Builder builder, String groupKey) {
        builder.setGroup(groupKey);
    }

    public static void setSortKey(Notification.Builder builder, String sortKey) {
        builder.setSortKey(sortKey);
    }

    public static void setGroupSummary(Notification.Builder builder, boolean isGroupSummary) {
        builder.setGroupSummary(isGroupSummary);
    }
}
