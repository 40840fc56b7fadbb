/*
 * Plays a local video file in a full-screen dialog with a close button, media controls and a
 * volume slider, built on the UI thread. visible and rendered are volatile so other threads can
 * poll whether the page is open and whether a first frame was drawn. Closing by button or by
 * dismiss stops playback and clears page and visible.
 */
package org.nornelix.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

public final class VideoPage {
    private static Dialog page;
    private static volatile boolean visible;
    private static volatile boolean rendered;
    private VideoPage() {}

    public static void open(Activity activity, String path, String close, String error, String volume) {
        // Set before posting so a poll right after open already sees an open page with nothing
        // rendered.
        visible = true; rendered = false;
        activity.runOnUiThread(() -> {
            // A finishing or destroyed activity cannot show the dialog, so visible is reset and
            // nothing is built.
            if (activity.isFinishing() || activity.isDestroyed()) { visible = false; return; }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
            page = dialog;
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            Button done = new Button(activity); done.setText(close);
            done.setOnClickListener(v -> dialog.dismiss()); layout.addView(done);
            FrameLayout frame = new FrameLayout(activity); frame.setBackgroundColor(Color.BLACK);
            // Full width, height 0 with weight 1, so the video frame fills all space between the
            // button and the slider.
            layout.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            VideoView video = new VideoView(activity); frame.addView(video,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            TextView failure = new TextView(activity); failure.setTextColor(Color.WHITE);
            failure.setGravity(Gravity.CENTER); failure.setVisibility(View.GONE);
            frame.addView(failure, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            SeekBar gain = new SeekBar(activity); gain.setMax(100); gain.setProgress(100);
            gain.setContentDescription(volume); layout.addView(gain);
            MediaController controls = new MediaController(activity); video.setMediaController(controls);
            controls.setAnchorView(frame);
            video.setOnInfoListener((player, what, extra) -> { if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) rendered = true; return false; });
            video.setOnPreparedListener(player -> {
                // Wired only after preparation because it needs the MediaPlayer; a value of 40
                // sets both channels to 0.4. The slider starts at 100 but changes volume only once
                // moved.
                gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                        float level = value / 100f; player.setVolume(level, level);
                    }
                    @Override public void onStartTrackingTouch(SeekBar bar) {}
                    @Override public void onStopTrackingTouch(SeekBar bar) {}
                });
                video.start(); controls.show(3500);
            });
            // Timeout 0 keeps the controls showing after playback ends.
            video.setOnCompletionListener(player -> controls.show(0));
            // Returning true marks the error handled, so VideoView shows no dialog of its own; the
            // message covers the frame instead.
            video.setOnErrorListener((player, what, extra) -> { failure.setText(error); failure.setVisibility(View.VISIBLE); return true; });
            dialog.setOnDismissListener(item -> { controls.hide(); video.stopPlayback(); page = null; visible = false; });
            dialog.setContentView(layout); dialog.show();
            Window window = dialog.getWindow();
            // Stretched after show so the dialog covers the whole screen.
            if (window != null) window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
            // The source is set last, once every listener is attached.
            video.setVideoURI(Uri.fromFile(new File(path)));
        });
    }

    public static boolean visible() { return visible; }
    public static boolean rendered() { return rendered; }
    public static void dismiss(Activity activity) {
        activity.runOnUiThread(() -> { if (page != null) page.dismiss(); });
    }
}
