/*
 * Posts one chat-message notification on a high-importance channel, with text in a language stored
 * in shared preferences. prepare must run first: it stores the language, creates the channel and
 * may ask once per process for permission to post. post shows the notification and remembers its
 * ticket, badge updates the count on that same notification, and clear removes it. These three are
 * synchronized so activeTicket and the shown notification stay in step.
 */
package org.nornelix.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class MessageNotifications {
    private static final String CHANNEL = "messages";
    /**
     * Fixed notification id, so each post replaces the previous notification instead of adding
     * another.
     */
    private static final int MESSAGE = 1;
    /**
     * Set once the permission request has been posted, so later prepare calls in this process
     * never ask again.
     */
    private static boolean requested;
    /**
     * Ticket of the notification now shown; clear sets it to null, which stops badge from
     * reposting.
     */
    private static String activeTicket;
    private MessageNotifications() {}
    /**
     * Finds a string resource by name and returns it in the stored language, e.g. a stored tag
     * "fr" gives the French text; an empty stored value keeps the device locale.
     */
    private static String label(Context context, String key) {
        String language =
            context.getSharedPreferences("message_delivery", Context.MODE_PRIVATE).getString("language", "");
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (!language.isEmpty()) configuration.setLocale(Locale.forLanguageTag(language));
        Context localized = context.createConfigurationContext(configuration);
        return localized.getString(localized.getResources().getIdentifier(key, "string", context.getPackageName()));
    }

    private static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Stores the language before the channel is built so the channel name from label is already
     * localized. The return value is the current state; a permission request started here finishes
     * later and is not reflected.
     */
    public static boolean prepare(Context context, String language) {
        context.getSharedPreferences("message_delivery", Context.MODE_PRIVATE)
            .edit().putString("language", language).apply();
        NotificationChannel channel =
            new NotificationChannel(CHANNEL, label(context, "message_channel"),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager(context).createNotificationChannel(channel);
        PushMessages.setEnabled(context, manager(context).areNotificationsEnabled());
        // The runtime permission exists only from API 33 and can only be requested from an
        // Activity, on its UI thread.
        if (Build.VERSION.SDK_INT >= 33 && context instanceof Activity
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                if (!requested) {
                    requested = true;
                    activity.requestPermissions(
                        new String[] { Manifest.permission.POST_NOTIFICATIONS }, 943);
                }
            });
        }
        return manager(context).areNotificationsEnabled();
    }

    public static void disable(Context context) {
        PushMessages.setEnabled(context, false);
    }

    /**
     * Returns without posting when notifications are off. quiet sets only-alert-once so an update
     * to a shown notification does not alert again.
     */
    private static void publish(Context context, String ticket, int count, boolean quiet) {
        NotificationManager manager = manager(context);
        if (!manager.areNotificationsEnabled()) return;
        Intent tap = new Intent(context, NotificationTap.class); tap.putExtra("ticket", ticket);
        // Putting the ticket in the data URI makes each tap intent distinct, so a new ticket never
        // reuses an older PendingIntent.
        tap.setData(new Uri.Builder().scheme("nornelix-notice").opaquePart(ticket).build());
        PendingIntent action = PendingIntent.getActivity(context, 0, tap,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getResources().getIdentifier(
            "ic_chat_notification", "drawable", context.getPackageName());
        manager.notify(MESSAGE, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(icon).setContentTitle("NorneLix")
            .setContentText(label(context, "message_notice")).setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(action).setVisibility(Notification.VISIBILITY_PUBLIC).setNumber(count)
            .setAutoCancel(true).setOnlyAlertOnce(quiet).build());
    }

    public static synchronized void post(Context context, String ticket, int count) {
        activeTicket = ticket; publish(context, ticket, count, false);
    }

    public static synchronized void badge(Context context, int count) {
        // Zero removes the notification; any other count is reposted quietly only when a ticket is
        // set and the app still has a notification showing, so one the user swiped away is not
        // brought back.
        if (count == 0) clear(context);
        else if (activeTicket != null && manager(context).getActiveNotifications().length > 0)
            publish(context, activeTicket, count, true);
    }

    public static synchronized void clear(Context context) {
        activeTicket = null; manager(context).cancel(MESSAGE);
    }
}
