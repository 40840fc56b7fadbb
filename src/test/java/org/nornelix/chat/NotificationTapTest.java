package org.nornelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    @Test public void tapBringsTheLauncherForwardAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        MessageNotifications.prepare(app, "");
        MessageNotifications.post(app, "ticket-9", 1);
        Intent tap = shadowOf(MessageNotificationsTest.only(
            shadowOf(app.getSystemService(NotificationManager.class))).contentIntent).getSavedIntent();

        NotificationTap activity = Robolectric.buildActivity(NotificationTap.class, tap).setup().get();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.qtproject.qt.android.bindings.QtActivity", launch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, launch.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
