/*
 * The start example: Robolectric plays the Android host and this class the host's and the native
 * side's part. It starts the launcher activity as an icon tap would, then calls what the native
 * side calls: MessageNotifications.prepare and post, and WebPage.open.
 * Run with: mvn -B test -Dtest=Launch
 */
package org.nornelix.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornelix.stubs.AndroidKeyStoreStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install(); // as the platform installs its keystore at process start
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started: " + activity.getClass().getName());

        System.out.println("notifications enabled: " + MessageNotifications.prepare(activity, ""));
        MessageNotifications.post(activity, "ticket-1", 3);
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " | count " + shown.number);

        System.out.println("web page opened: " + WebPage.open(activity, "https://example.org/news"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        System.out.println("screen: " + screen.getComponent().getClassName() + " " + screen.getData());
    }
}
