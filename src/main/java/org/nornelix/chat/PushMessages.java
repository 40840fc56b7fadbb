/*
 * Receives the notification-enabled state that MessageNotifications reports from prepare and
 * disable.
 */
package org.nornelix.chat;

import android.content.Context;

final class PushMessages {
    private PushMessages() {}
    static void setEnabled(Context context, boolean enabled) {}
}
