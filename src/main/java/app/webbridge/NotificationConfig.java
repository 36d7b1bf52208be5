/*
 * Plain settings record for a service notification: channel, title, storage path, id, importance
 * and flags.
 */
package app.webbridge;

public final class NotificationConfig {
    public String channelId;
    public String storageDir;
    public int importance;
    public boolean ongoing;
    public int notificationId;
    public Class serviceClass;
    public String title;
    public String channelName;
}
