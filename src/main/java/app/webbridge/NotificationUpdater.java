/*
 * Runnable that refreshes the service's daily kafizma notification and then reschedules through
 * the service. It returns at once if its requestId no longer matches the service's generation.
 * Otherwise it syncs the number and messages flag with the Kafizma SharedPreferences and derives
 * the day's kafizma from the local date. It rebuilds the notification only when the shown kafizma
 * or the flag changed, and foreground state follows the flag. A shared counter decides whether a
 * non-foreground run reschedules.
 */
package app.webbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import app.channels.ChannelFactory;
import app.notifications.BubbleOptions;
import app.notifications.ChannelOptions;
import app.notifications.GroupOptions;
import app.notifications.IconOptions;
import app.notifications.PresentationOptions;
import app.notifications.RemoteInputOptions;
import app.support.StringUtil;

import evp.android.books.R;
import evp.android.memorial.MemorialBasicService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationUpdater implements Runnable {
    public final MemorialBasicService service;
    /**
     * Generation this run was created for; any mismatch with service.generation marks the run
     * stale, both on entry and before rescheduling.
     */
    public final int requestId;
    /**
     * When false, rescheduling at the end is gated by counter.
     */
    public final boolean foreground;
    /**
     * Shared across updaters; a non-foreground run reschedules only when this is already above
     * zero.
     */
    public final AtomicInteger counter;

    public NotificationUpdater(MemorialBasicService service, int requestId, boolean foreground, AtomicInteger counter) {
        this.service = service;
        this.requestId = requestId;
        this.foreground = foreground;
        this.counter = counter;
    }

    @Override
    public final void run() {
        CharSequence tickerText;
        Notification builtNotification;
        MemorialBasicService memorialBasicService = this.service;
        // A stale run returns before touching preferences, the notification or the schedule.
        if (this.requestId != memorialBasicService.generation) {
            return;
        }
        int kafizmaNumber = memorialBasicService.notificationState.number;
        boolean showMessages = memorialBasicService.notificationState.messagesShown;
        // A negative number means none is held in memory, so both values are loaded from the
        // Kafizma preferences; the stored number may itself still be -1.
        if (kafizmaNumber < 0) {
            SharedPreferences sharedPreferences = memorialBasicService.getApplicationContext().getSharedPreferences("Kafizma", Context.MODE_PRIVATE);
            kafizmaNumber = sharedPreferences.getInt("KafizmaNumber", -1);
            SharedPreferences sharedPreferences2 = memorialBasicService.getApplicationContext().getSharedPreferences("Kafizma", Context.MODE_PRIVATE);
            // Messages show only if the config is ongoing and the stored flag, which defaults to
            // true, is also set.
            showMessages = memorialBasicService.config.ongoing && sharedPreferences2.getBoolean("MessagesShow", true);
        } else {
            SharedPreferences sharedPreferences = memorialBasicService.getApplicationContext().getSharedPreferences("Kafizma", Context.MODE_PRIVATE);
            // Otherwise memory wins: the preferences are rewritten only when the stored number or
            // flag differs, and commit() writes them synchronously before the notification is
            // built.
            boolean numberChanged = sharedPreferences.getInt("KafizmaNumber", -1) != kafizmaNumber && kafizmaNumber >= 0;
            // Here the stored flag defaults to config.ongoing, not to the true used when loading.
            if (sharedPreferences.getBoolean("MessagesShow", memorialBasicService.config.ongoing) != showMessages || numberChanged) {
                sharedPreferences.edit().putInt("KafizmaNumber", kafizmaNumber).putBoolean("MessagesShow", showMessages).commit();
            }
        }

        // Local days since the epoch, shifted by the stored number, pick one of 20 kafizmas
        Date date = new Date();
        // getTimezoneOffset is UTC minus local time in minutes; at UTC+3 it is -180, so 10,800,000
        // ms are added and day boundaries fall on local midnight.
        long localTime = date.getTime() - (date.getTimezoneOffset() * 60000);
        // The nested floors amount to localTime / 86,400,000 rounded down, the count of whole
        // local days since the epoch.
        long days = (long) (Math.floor(Math.floor(Math.floor(Math.floor((double) localTime) / 1000.0d) / 60.0d) / 60.0d) / 24.0d);
        // Example: number 5 on day 19,003 gives (5 + 19003 % 20) % 20 = (5 + 3) % 20 = 8, shown as
        // label 9.
        long kafizmaIndex = ((long) (kafizmaNumber + Math.floor(days % 20))) % 20;
        // Known numbers give labels 1 to 20; with no number the label is a question mark.
        String kafizmaLabel = kafizmaNumber < 0 ? "?" : kafizmaIndex + 1 + "";
        long dayOfMonth = new Date().getDate();
        // shift is chosen so that day of month plus shift matches the label modulo 20. For label 9
        // on day 14, 9 - 14 = -5 wraps to 15, and 14 + 15 = 29, which is 9 modulo 20.
        long shift = (kafizmaIndex + 1) - (dayOfMonth % 20);
        if (shift < 0) {
            shift += 20;
        }

        // Nothing is rebuilt when both the index and the messages flag match what was last shown,
        // so repeated runs within a day only reach the rescheduling step.
        boolean changed = (memorialBasicService.shownKafizma == (kafizmaIndex + 1) && memorialBasicService.shownMessages == showMessages) ? false : true;
        if (changed) {
            memorialBasicService.shownKafizma = (int) (kafizmaIndex + 1);
            long timestamp = memorialBasicService.notificationState.timestamp;
            memorialBasicService.shownMessages = showMessages;
            final String title = memorialBasicService.config.title;
            final String kafizmaTitle = "Кафизма " + kafizmaLabel;
            CharSequence contentTitle = kafizmaTitle;
            final String details;
            // Without a number, the details line shows the formula with no values filled in.
            if (kafizmaNumber < 0) {
                details = "День + Сдвиг => Кафизма";
            } else {
                details = "День " + dayOfMonth + " + Сдвиг " + shift + " => Кафизма " + kafizmaLabel;
            }
            CharSequence contentText = details;
            NotificationConfig config = memorialBasicService.config;
            String id = config.channelId;
            final int sdkInt = Build.VERSION.SDK_INT;
            // Channels exist only from API 26; creating one again with the same id is allowed and
            // updates its name and description.
            if (sdkInt >= Build.VERSION_CODES.O) {
                final String name = config.channelName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final String description = StringUtil.concat(name, " description");
                    NotificationChannel channel = ChannelFactory.create(id, name);
                    channel.setDescription(description);
                    memorialBasicService.notificationManager.createNotificationChannel(channel);
                }
            }
            PendingIntent contentIntent = null;
            Intent intent = new Intent(memorialBasicService, config.serviceClass);
            // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is used
            // there and FLAG_UPDATE_CURRENT below it.
            if (sdkInt >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(memorialBasicService.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(memorialBasicService.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            final List actions = new ArrayList();
            final List personList = new ArrayList();
            final List invisibleActions = new ArrayList();
            // This bare Notification only serves as a template whose fields are copied into the
            // builder; it is never posted itself.
            final Notification notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.audioStreamType = -1;
            List people = new ArrayList();
            // The builder below reads this flag back through setOngoing.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Ticker, title and details are each cut to their first 5120 characters when longer.
            if (title != null && title.length() > 5120) {
                tickerText = title.subSequence(0, 5120);
            } else {
                tickerText = title;
            }
            notification.tickerText = tickerText;
            if (contentTitle != null && kafizmaTitle.length() > 5120) {
                contentTitle = kafizmaTitle.subSequence(0, 5120);
            }
            if (contentText != null && details.length() > 5120) {
                contentText = details.subSequence(0, 5120);
            }
            notification.icon = R.mipmap.ic_launcher;
            notification.when = System.currentTimeMillis();
            Bundle bundle = new Bundle();
            // On API 26 and later the builder is bound to the channel id, so the notification
            // belongs to the channel created above.
            Notification.Builder builder = sdkInt >= Build.VERSION_CODES.O ? ChannelOptions.newBuilder(memorialBasicService, id) : new Notification.Builder(memorialBasicService);
            // Most values come from the template, so its zero lights, null vibration and no
            // full-screen intent pass through; only title, text and content intent carry this
            // run's data.
            Notification.Builder notificationBuilder = builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
            IconOptions.setLargeIcon(notificationBuilder, null);
            notificationBuilder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
            Iterator actionIterator = actions.iterator();
            if (actionIterator.hasNext()) {
                actionIterator.next().getClass();
                throw new ClassCastException();
            }
            notificationBuilder.setShowWhen(true);
            GroupOptions.setLocalOnly(notificationBuilder, false);
            GroupOptions.setGroup(notificationBuilder, null);
            GroupOptions.setSortKey(notificationBuilder, null);
            GroupOptions.setGroupSummary(notificationBuilder, false);
            PresentationOptions.setCategory(notificationBuilder, null);
            PresentationOptions.setColor(notificationBuilder, Notification.COLOR_DEFAULT);
            // VISIBILITY_PRIVATE hides the content on a secure lock screen.
            PresentationOptions.setVisibility(notificationBuilder, Notification.VISIBILITY_PRIVATE);
            PresentationOptions.setPublicVersion(notificationBuilder, null);
            PresentationOptions.setSound(notificationBuilder, notification.sound, notification.audioAttributes);
            if (sdkInt < Build.VERSION_CODES.P) {
                int size = personList.size();
                ArrayList personNames = new ArrayList(size);
                Iterator personIterator = personList.iterator();
                if (personIterator.hasNext()) {
                    personIterator.next().getClass();
                    throw new ClassCastException();
                }
                int nameCount = personNames.size();
                int capacity = people.size() + nameCount;
                ArraySet merged = new ArraySet(capacity);
                merged.addAll(personNames);
                merged.addAll(people);
                people = new ArrayList(merged);
            }
            if (!people.isEmpty()) {
                Iterator peopleIterator = people.iterator();
                while (peopleIterator.hasNext()) {
                    PresentationOptions.addPerson(notificationBuilder, (String) peopleIterator.next());
                }
            }
            Bundle extras;
            if (invisibleActions.size() > 0) {
                extras = new Bundle();
                Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
                if (carExtensions == null) {
                    carExtensions = new Bundle();
                }
                Bundle carExtensionsCopy = new Bundle(carExtensions);
                Bundle invisibleActionsBundle = new Bundle();
                if (invisibleActions.size() > 0) {
                    Integer.toString(0);
                    if (invisibleActions.get(0) == null) {
                        new Bundle();
                        throw null;
                    }
                    throw new ClassCastException();
                }
                carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
                carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
                extras.putBundle("android.car.EXTENSIONS", carExtensions);
                bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
            } else {
                extras = null;
            }
            int sdk = Build.VERSION.SDK_INT;
            notificationBuilder.setExtras(extras);
            RemoteInputOptions.setRemoteInputHistory(notificationBuilder, null);
            if (sdk >= Build.VERSION_CODES.O) {
                ChannelOptions.setBadgeIconType(notificationBuilder, Notification.BADGE_ICON_NONE);
                ChannelOptions.setSettingsText(notificationBuilder, null);
                ChannelOptions.setShortcutId(notificationBuilder, null);
                ChannelOptions.setTimeoutAfter(notificationBuilder, 0L);
                ChannelOptions.setGroupAlertBehavior(notificationBuilder, Notification.GROUP_ALERT_ALL);
                // With a channel id present, alerting comes from the channel, so the builder's own
                // sound, defaults, lights and vibration are cleared.
                if (!TextUtils.isEmpty(id)) {
                    notificationBuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
                }
            }
            if (sdk >= Build.VERSION_CODES.P) {
                Iterator personIterator = personList.iterator();
                if (personIterator.hasNext()) {
                    personIterator.next().getClass();
                    throw new ClassCastException();
                }
            }
            // From API 29 system-generated contextual actions are allowed, and no bubble is
            // attached.
            if (sdk >= Build.VERSION_CODES.Q) {
                BubbleOptions.setAllowSystemGeneratedContextualActions(notificationBuilder, true);
                BubbleOptions.setBubbleMetadata(notificationBuilder, null);
            }
            if (sdk >= Build.VERSION_CODES.O) {
                builtNotification = notificationBuilder.build();
            } else {
                builtNotification = notificationBuilder.build();
            }
            Notification shownNotification = builtNotification;
            // Foreground handling runs only once the service has a non-zero start time; otherwise
            // the built notification is not posted.
            if (memorialBasicService.startTime != 0) {
                if (!memorialBasicService.inForeground) {
                    // Entering the foreground needs messages on; with messages off and no
                    // foreground nothing is posted.
                    if (showMessages) {
                        memorialBasicService.startForeground(config.notificationId, shownNotification);
                        memorialBasicService.inForeground = true;
                    }
                } else if (!showMessages) {
                    // The int overload exists from API 24; STOP_FOREGROUND_REMOVE removes the
                    // notification, as true does.
                    if (sdkInt <= Build.VERSION_CODES.N) {
                        memorialBasicService.stopForeground(true);
                    } else {
                        memorialBasicService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    }
                    // Out of the foreground now, so messages switched on again re-enter it.
                    memorialBasicService.inForeground = false;
                } else {
                    ((NotificationManager) memorialBasicService.getSystemService(Context.NOTIFICATION_SERVICE)).notify(config.notificationId, shownNotification);
                }
            }
        }
        // Rechecked after the work above, so a run superseded in the meantime ends without
        // rescheduling.
        if (this.requestId == memorialBasicService.generation) {
            if (!this.foreground) {
                AtomicInteger counter = this.counter;
                // Example: with counter at 0, a non-foreground run raises it to 1 and stops; the
                // next such run sees 1 and reschedules.
                if (counter.get() <= 0) {
                    counter.incrementAndGet();
                    return;
                }
            }
            // A current foreground run always reaches this call.
            memorialBasicService.reschedule(true);
        }
    }
}
