/*
 * Plays a local video file full screen in a VideoView built in code, with a top bar for closing,
 * muting, saving and sharing, and a bottom bar holding the elapsed time, a Scrubber and the total
 * time. Callers start it through open, and onCreate reads the path, type and name plus the start
 * position and mute state from the intent or from saved state. Once the player is prepared, a 250
 * ms tick on the main handler moves the scrubber and elapsed label, and a delayed runnable hides
 * the controls three seconds after playback starts or the user interacts. The fields resumeAt,
 * wasPlaying and muted carry playback state between onPause, onResume and onSaveInstanceState.
 * Saving copies the file into MediaStore on a background thread; sharing and the unplayable-file
 * fallback hand other apps a content URI.
 */
package io.github.weltaria.messagecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Full-screen video player.
 *
 * <p>A single tap toggles the controls, which hide again after a few seconds of
 * playback, and a double tap seeks. The seek bar is a {@link Scrubber}.
 */
public final class VideoPlayerActivity extends Activity {

    private static final String PATH = "path";
    private static final String MIME = "mime";
    private static final String NAME = "name";
    /**
     * Package-visible keys read both as intent extras and as saved-state entries in onCreate, so a
     * caller can open the player at a position or muted.
     */
    static final String AT = "at";
    static final String MUTED = "muted";

    private final Handler ui = new Handler(Looper.getMainLooper());

    private File file;
    private String mime;
    private String name;

    private VideoView video;
    private ProgressBar spinner;
    private ImageView play;
    private Scrubber seek;
    private TextView elapsed;
    private TextView total;
    private View top;
    private View bottom;
    private ImageView sound;

    /** The player's audio, or null until it has been prepared. */
    private MediaPlayer media;
    private boolean muted;

    /**
     * Set only by the prepared listener; the tick, double tap, toggle and lifecycle methods check
     * it before asking the VideoView for position or duration.
     */
    private boolean prepared;
    /**
     * While true, the tick leaves the scrubber and elapsed label alone.
     */
    private boolean dragging;
    /**
     * Position in milliseconds to seek to on prepare or resume, refreshed in onPause and written
     * out in onSaveInstanceState.
     */
    private int resumeAt;
    /**
     * Starts true so a fresh open plays at once; onPause replaces it with the actual playing
     * state.
     */
    private boolean wasPlaying = true;

    /**
     * Stores the path as a string; onCreate rebuilds the File and closes at once if it is not a
     * regular file.
     */
    static Intent open(Context context, File file, String mime, String name) {
        return new Intent(context, VideoPlayerActivity.class)
                .putExtra(PATH, file.getPath())
                .putExtra(MIME, mime)
                .putExtra(NAME, name);
    }

    /**
     * Converts density-independent pixels to whole pixels, e.g. dp(48) on a density of 2.0 gives
     * 96.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Diagnostics.init(this);
        String path = getIntent().getStringExtra(PATH);
        mime = getIntent().getStringExtra(MIME);
        name = getIntent().getStringExtra(NAME);
        file = path == null ? null : new File(path);
        // Returning here leaves video and the other views null, which is why onPause, onResume and
        // onDestroy check video for null.
        if (file == null || !file.isFile()) {
            finish();
            return;
        }
        if (saved != null) {
            resumeAt = saved.getInt(AT, 0);
            wasPlaying = saved.getBoolean("playing", true);
        } else {
            resumeAt = getIntent().getIntExtra(AT, 0);
        }
        // Must be read before buildTopBar runs, since the sound button picks its icon and
        // description from muted.
        muted = saved != null ? saved.getBoolean(MUTED, false) : getIntent().getBooleanExtra(MUTED, false);

        // A video is something you watch, so keep the screen on while it plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));

        top = buildTopBar();
        root.addView(top, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        play = new ImageView(this);
        play.setImageResource(R.drawable.ic_pause);
        play.setPadding(dp(20), dp(20), dp(20), dp(20));
        play.setContentDescription("Pause");
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0x66000000);
        play.setBackground(disc);
        play.setOnClickListener(v -> toggle());
        root.addView(play, new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));

        bottom = buildBottomBar();
        root.addView(bottom, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        // Double-tap seeks; a single tap anywhere toggles the controls.
        GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the down event, so the touch listener returns true and root
            // keeps receiving the rest of the gesture; otherwise taps would never be detected.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes, so a double tap does not also
                // flip the controls.
                boolean shown = top.getVisibility() != View.VISIBLE;
                showControls(shown);
                if (shown) scheduleHide();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!prepared) return false;
                // Left half seeks back, right half forward. On a 1080 px wide root a tap at x=300
                // is back; at position 5000 the target is max(0, -5000) = 0, and forward from
                // 55000 in a 60000 ms video clamps to 60000.
                boolean back = e.getX() < root.getWidth() / 2f;
                int now = video.getCurrentPosition();
                int target = Math.max(0, Math.min(video.getDuration(), now + (back ? -10_000 : 10_000)));
                video.seekTo(target);
                seek.setValue(target);
                elapsed.setText(clock(target));
                Toast.makeText(VideoPlayerActivity.this,
                        back ? "\u2212 10 seconds" : "+ 10 seconds", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // The gesture detector's result is the touch listener's return value, which decides
        // whether root consumes the stream.
        root.setOnTouchListener((v, e) -> taps.onTouchEvent(e));

        setContentView(root);

        // Runs after setContentView because seek is only created inside buildBottomBar. Every
        // reported value updates the label and seeks; the second argument sets dragging, which
        // pauses the tick's updates, and decides whether the hide timer restarts or is cancelled.
        seek.setListener((value, fromUser) -> {
            dragging = !fromUser;
            elapsed.setText(clock(value));
            video.seekTo(value);
            if (fromUser) scheduleHide(); else ui.removeCallbacks(hideControls);
        });

        video.setOnPreparedListener(mp -> {
            prepared = true;
            spinner.setVisibility(View.GONE);
            // Hold on to the player so the sound button can mute it live.
            media = mp;
            // Applies the mute state chosen before prepare; setMuted can only reach the player
            // once media is set here.
            media.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            int duration = video.getDuration();
            // A zero or negative duration still gives the bar a max of 1.
            seek.setMax(Math.max(1, duration));
            total.setText(clock(duration));
            if (resumeAt > 0) video.seekTo(resumeAt);
            if (wasPlaying) {
                video.start();
                scheduleHide();
            }
            updatePlay();
            // Removing first keeps a single tick loop alive if this listener runs again.
            ui.removeCallbacks(tick);
            ui.post(tick);
        });
        video.setOnCompletionListener(mp -> {
            updatePlay();
            showControls(true);
            // Passes the largest int rather than the duration, so the value is not below whatever
            // max was set on prepare.
            seek.setValue(Integer.MAX_VALUE);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            spinner.setVisibility(View.GONE);
            Diagnostics.badFile(file, "video player error " + what + "/" + extra + ", " + mime);
            cantPlay();
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not call the completion listener.
            return true;
        });
        video.setVideoPath(file.getPath());
    }

    private View buildTopBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(36), dp(8), dp(24));
        bar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x99000000, 0x00000000}));

        ImageView close = icon(R.drawable.ic_close, "Close");
        close.setOnClickListener(v -> finish());
        bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // Spacer pushing the remaining buttons to the right.
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        sound = icon(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on,
                muted ? "Turn sound on" : "Turn sound off");
        sound.setOnClickListener(v -> setMuted(!muted));
        bar.addView(sound, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(action("Save", v -> save()));
        bar.addView(action("Share", v -> share()));
        return bar;
    }

    private void setMuted(boolean value) {
        muted = value;
        // Volume changes are best effort; a failure leaves the player as it was but the icon and
        // description still follow the new value.
        try {
            if (media != null) media.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        } catch (Exception ignore) {
        }
        sound.setImageResource(value ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        sound.setContentDescription(value ? "Turn sound on" : "Turn sound off");
    }

    private View buildBottomBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), dp(32), dp(14), dp(30));
        bar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xA6000000, 0x00000000}));

        elapsed = label("0:00");
        bar.addView(elapsed);

        seek = new Scrubber(this, true);
        bar.addView(seek, new LinearLayout.LayoutParams(0, dp(36), 1));

        total = label("0:00");
        bar.addView(total);
        return bar;
    }

    private ImageView icon(int resource, String description) {
        ImageView view = new ImageView(this);
        view.setImageResource(resource);
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setContentDescription(description);
        return view;
    }

    private TextView action(String label, View.OnClickListener listener) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(16);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setOnClickListener(listener);
        return view;
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(12);
        view.setPadding(dp(6), 0, dp(6), 0);
        view.setMinWidth(dp(40));
        view.setGravity(Gravity.CENTER);
        view.setFontFeatureSettings("tnum");
        return view;
    }

    /**
     * Reposts itself every 250 ms from the first prepare until onDestroy clears the handler,
     * including while paused.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (prepared && !dragging) {
                int at = video.getCurrentPosition();
                seek.setValue(at);
                elapsed.setText(clock(at));
            }
            ui.postDelayed(this, 250);
        }
    };

    private void toggle() {
        if (video.isPlaying()) {
            video.pause();
            showControls(true);
            ui.removeCallbacks(hideControls);
        } else {
            // Restarts from the beginning when within 250 ms of the end, e.g. at 29800 in a 30000
            // ms video, since 29800 is at least 29750.
            if (prepared && video.getCurrentPosition() >= video.getDuration() - 250) video.seekTo(0);
            video.start();
            scheduleHide();
        }
        // Refreshes the button from the player's state after the call, rather than assuming the
        // action succeeded.
        updatePlay();
    }

    private void updatePlay() {
        boolean playing = video.isPlaying();
        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        play.setContentDescription(playing ? "Pause" : "Play");
    }

    private void showControls(boolean show) {
        int visible = show ? View.VISIBLE : View.GONE;
        top.setVisibility(visible);
        bottom.setVisibility(visible);
        play.setVisibility(visible);
    }

    /**
     * Paused playback keeps its controls, since this only hides them when the video is playing.
     */
    private final Runnable hideControls = () -> {
        if (video.isPlaying()) showControls(false);
    };

    /**
     * Removing the pending runnable first means each call restarts the full three seconds instead
     * of stacking hides.
     */
    private void scheduleHide() {
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, 3000);
    }

    /**
     * Negative values show as 0:00. For example 65000 gives 1:05, and 3725000 gives 3725 seconds,
     * shown as 1:02:05 because the hour field only appears when non-zero.
     */
    static String clock(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int rest = seconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        return String.format(Locale.US, "%d:%02d", minutes, rest);
    }

    /** A content URI for the file, for handing it to other apps. */
    private Uri uri() {
        return MediaProvider.uri(file, name);
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime == null ? "video/*" : mime)
                .putExtra(Intent.EXTRA_STREAM, uri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in the clip data as well lets the read grant flag cover it for whichever
        // app is picked.
        send.setClipData(ClipData.newRawUri(name, uri()));
        startActivity(Intent.createChooser(send, "Share"));
    }

    private void save() {
        // The copy runs off the main thread; only the final toast is posted back through ui.
        new Thread(() -> {
            String result;
            Uri gallery = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Message Center");
                // Marks the new entry pending so it stays hidden from other apps until the copy
                // finishes and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                gallery = getContentResolver().insert(
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (gallery == null) throw new IOException("insert");
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = getContentResolver().openOutputStream(gallery)) {
                    if (out == null) throw new IOException("open");
                    in.transferTo(out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(gallery, values, null, null);
                result = "Saved to Movies/Message Center";
            } catch (Exception e) {
                // Removes the half-written entry so a failed save leaves nothing behind in the
                // gallery.
                if (gallery != null) getContentResolver().delete(gallery, null, null);
                result = "Could not save it to your phone.";
            }
            // result is assigned in both the try and catch branches, so it is not effectively
            // final; this copy lets the lambda capture it.
            String toast = result;
            ui.post(() -> Toast.makeText(this, toast, Toast.LENGTH_SHORT).show());
        }, "save-video").start();
    }

    /** A file the platform player will not play, handed off rather than left black. */
    private void cantPlay() {
        // Skips the dialog when the activity is already closing, since there would be no window to
        // show it in.
        if (isFinishing()) return;
        new AlertDialog.Builder(this, R.style.AppDialog)
                .setTitle("Can't play this video here")
                .setMessage("Android's video player can't handle this file. "
                        + "Another app on your phone may be able to.")
                .setPositiveButton("Open in another app", (d, w) -> {
                    Intent open = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri(), mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // startActivity throws when no app handles the view intent; the activity
                    // closes either way.
                    try {
                        startActivity(open);
                    } catch (Exception none) {
                        Toast.makeText(this, "No app on this phone can open it. Try Share.",
                                Toast.LENGTH_SHORT).show();
                    }
                    finish();
                })
                .setNegativeButton("Close", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the VideoView re-measure for the new screen size when the activity handles a
        // configuration change itself.
        video.requestLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before prepare the pending resumeAt and wasPlaying are left as set in onCreate, so the
        // prepared listener still applies them.
        if (video != null && prepared) {
            resumeAt = video.getCurrentPosition();
            wasPlaying = video.isPlaying();
            video.pause();
            updatePlay();
            // Shows the controls so the user returns to a visible paused state.
            showControls(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (video != null && prepared) {
            // Only acts on an already prepared player; a first start is handled by the prepared
            // listener instead.
            video.seekTo(resumeAt);
            if (wasPlaying) {
                video.start();
                scheduleHide();
            }
            updatePlay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(AT, resumeAt);
        // The "playing" key is a literal that must match the one read in onCreate.
        out.putBoolean("playing", wasPlaying);
        out.putBoolean(MUTED, muted);
    }

    @Override
    protected void onDestroy() {
        // Clears the tick, the pending hide and any queued save toast so none run after the view
        // stops.
        ui.removeCallbacksAndMessages(null);
        if (video != null) video.stopPlayback();
        super.onDestroy();
    }
}
