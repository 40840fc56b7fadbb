package org.nornelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shown =
        shadowOf(app.getSystemService(NotificationManager.class));

    @Before public void noTicket() { MessageNotifications.clear(app); }

    private boolean enabledSetting() {
        return app.getSharedPreferences("message_delivery", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    static Notification only(ShadowNotificationManager shown) {
        assertEquals(1, shown.size());
        return shown.getAllNotifications().get(0);
    }

    @Test public void preparesTheChannelAndPostsInTheStoredLanguage() {
        assertTrue(MessageNotifications.prepare(app, "zh"));
        assertTrue(enabledSetting());
        assertEquals("消息", app.getSystemService(NotificationManager.class).getNotificationChannel("messages").getName().toString());
        MessageNotifications.post(app, "ticket-1", 4);
        Notification notice = only(shown);
        assertEquals("你有新消息", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, notice.number);
        assertEquals(R.drawable.ic_chat_notification, notice.getSmallIcon().getResId());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("ticket-1", tap.getStringExtra("ticket"));

        MessageNotifications.prepare(app, "");
        MessageNotifications.post(app, "ticket-2", 1);
        assertEquals("You have new messages",
            only(shown).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void badgeRepostsOnlyWhileShownAndZeroOrClearRemoves() {
        MessageNotifications.prepare(app, "");
        MessageNotifications.post(app, "ticket-3", 1);
        MessageNotifications.badge(app, 5);
        assertEquals(5, only(shown).number);
        assertEquals("ticket-3", shadowOf(only(shown).contentIntent).getSavedIntent().getStringExtra("ticket"));

        app.getSystemService(NotificationManager.class).cancelAll(); // the user swipes it away
        MessageNotifications.badge(app, 6);
        assertEquals(0, shown.size());

        MessageNotifications.post(app, "ticket-4", 1);
        MessageNotifications.badge(app, 0);
        assertEquals(0, shown.size());
        MessageNotifications.post(app, "ticket-5", 1);
        MessageNotifications.clear(app);
        assertEquals(0, shown.size());
        MessageNotifications.badge(app, 2);
        assertEquals(0, shown.size());
    }

    @Test public void disableStoresOff() {
        MessageNotifications.prepare(app, "");
        assertTrue(enabledSetting());
        MessageNotifications.disable(app);
        assertFalse(enabledSetting());
    }
}
