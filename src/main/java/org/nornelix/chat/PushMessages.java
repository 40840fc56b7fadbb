/*
 * Receives the notification-enabled state that MessageNotifications reports from prepare and
 * disable, and keeps it with the other message-delivery settings.
 */
package org.nornelix.chat;

import android.content.Context;

final class PushMessages {
    private PushMessages() {}
    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("message_delivery", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", enabled).apply();
    }
}
