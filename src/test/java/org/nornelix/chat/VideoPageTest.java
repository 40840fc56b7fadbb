package org.nornelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void playsInAFullScreenDialogShowsErrorsAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPage.open(activity, "/data/local/clip.mp4", "Close", "Cannot play", "Volume");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(VideoPage.visible());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        View content = dialog.getWindow().getDecorView();
        VideoView video = find(content, VideoView.class);
        assertEquals("file:///data/local/clip.mp4", shadowOf(video).getVideoURIString());

        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        TextView failure = (TextView) ((ViewGroup) video.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, failure.getVisibility());
        assertEquals("Cannot play", failure.getText().toString());

        VideoPage.dismiss(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(VideoPage.visible());
    }
}
