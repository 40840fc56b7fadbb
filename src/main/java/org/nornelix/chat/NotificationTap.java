/*
 * Opened from a tapped message notification: brings the app's launch activity forward with
 * clear-top and single-top flags, passes the intent's ticket to native code, then finishes at
 * once.
 */
package org.nornelix.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class NotificationTap extends Activity {
    private static native void activated(String ticket);
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch); String ticket = getIntent().getStringExtra("ticket");
            // A link error from the native method is ignored, so the tap still only opens the app.
            try { if (ticket != null) activated(ticket); } catch (UnsatisfiedLinkError ignored) {}
        }
        finish();
    }
}
