/*
 * Plays one local video file inside a frame laid over a still image, with a progress line, time
 * left, a sound toggle and a full-screen button. The constructor builds the views, and attach
 * places them into a host frame. The first surface texture the TextureView provides opens a
 * MediaPlayer with prepareAsync. Once prepared, playback starts if wantPlay is still set, and tick
 * refreshes the line and time left every 200 ms. Audio focus is held only while playing with sound
 * on. Errors and the full-screen button go to the Host, and release frees the player and the kept
 * surface texture.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * One video, playing inline inside a frame.
 *
 * <p>A TextureView over the still, a one-strip progress line, a sound toggle, the time left and a
 * button that hands playback to the host for full screen.
 */
final class InlineVideo implements TextureView.SurfaceTextureListener {
    /**
     * Both calls pass this InlineVideo, so one host can serve several videos.
     */
    interface Host {
        /** Something went wrong opening or playing the video. */
        void failed(InlineVideo video, String problem);
        /** The full screen button was pressed. */
        void fullScreen(InlineVideo video);
    }

    final String key;
    final File file;
    final String mime;

    private final Context context;
    private final Host host;

    private final FrameLayout root;
    private final Scrubber line;
    private final ProgressBar spinner;
    private final ImageView sound;
    private final TextView left;

    private MediaPlayer player;
    private Surface surface;
    private int videoW, videoH;
    private boolean prepared;
    private boolean released;
    /**
     * Starts true so the clip plays as soon as it is prepared; play sets it, while pause and
     * completion clear it.
     */
    private boolean wantPlay = true;
    /**
     * Set by the first rendered frame so the fade-in runs once.
     */
    private boolean shown;
    private boolean muted;
    /**
     * Built on first use and reused, so abandoning gives back the same request that was made.
     */
    private AudioFocusRequest focus;
    private View playBadge;
    /** The first surface texture, reused when the view is attached again. */
    private SurfaceTexture kept;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 200 ms until pause, completion or release removes it; before
     * preparation it only reschedules.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared) {
                int at = player.getCurrentPosition();
                int end = player.getDuration();
                line.setValue(at);
                left.setText(VideoPlayerActivity.clock(Math.max(0, end - at)));
            }
            ui.postDelayed(this, 200);
        }
    };

    private final TextureView texture;

    InlineVideo(Context context, String key, File file, String mime, boolean startMuted,
                Host host) {
        this.context = context;
        this.key = key;
        this.file = file;
        this.mime = mime;
        this.muted = startMuted;
        this.host = host;

        // Density converts the dp sizes below through px.
        float d = context.getResources().getDisplayMetrics().density;
        root = new FrameLayout(context);

        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        // Transparent until the first frame renders, so the still underneath shows while loading.
        texture.setAlpha(0);
        root.addView(texture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        spinner = new ProgressBar(context);
        root.addView(spinner, new FrameLayout.LayoutParams(px(d, 40), px(d, 40), Gravity.CENTER));

        // Dark at the bottom fading to clear over 56 dp, so the white controls stay readable over
        // bright video.
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x8C000000, 0x00000000});
        View shaded = new View(context);
        shaded.setBackground(shade);
        root.addView(shaded, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, px(d, 56), Gravity.BOTTOM));

        // The value of this 3 dp line is the play position in milliseconds, and its max is the
        // duration.
        line = new Scrubber(context, false);
        root.addView(line, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, px(d, 3), Gravity.BOTTOM));

        sound = button(context, d, muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on,
                muted ? "Turn sound on" : "Turn sound off");
        // Reads the field at click time, so each tap flips the current state.
        sound.setOnClickListener(v -> setMuted(!this.muted));
        FrameLayout.LayoutParams soundParams = new FrameLayout.LayoutParams(
                px(d, 36), px(d, 36), Gravity.START | Gravity.BOTTOM);
        soundParams.setMargins(px(d, 8), 0, 0, px(d, 10));
        root.addView(sound, soundParams);

        left = new TextView(context);
        left.setTextColor(Color.WHITE);
        left.setTextSize(12);
        left.setShadowLayer(3, 0, 1, 0x99000000);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        leftParams.setMargins(0, 0, px(d, 12), px(d, 16));
        root.addView(left, leftParams);

        ImageView expand = button(context, d, R.drawable.ic_fullscreen, "Full screen");
        expand.setOnClickListener(v -> host.fullScreen(this));
        FrameLayout.LayoutParams expandParams = new FrameLayout.LayoutParams(
                px(d, 36), px(d, 36), Gravity.END | Gravity.TOP);
        expandParams.setMargins(0, px(d, 8), px(d, 8), 0);
        root.addView(expand, expandParams);
    }

    private static int px(float d, int v) {
        // Converts dp to rounded pixels: 40 dp at density 2.75 is 110 px.
        return Math.round(v * d);
    }

    private static ImageView button(Context context, float d, int icon, String label) {
        ImageView b = new ImageView(context);
        b.setImageResource(icon);
        int inset = px(d, 8);
        b.setPadding(inset, inset, inset, inset);
        // A translucent dark circle sits behind each icon, with 8 dp of padding around it.
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0x73000000);
        b.setBackground(round);
        b.setContentDescription(label);
        return b;
    }

    // ---- placement -------------------------------------------------------------------------------

    /** Places the video view inside {@code host}. {@code play} is brought to the front so it stays
     *  visible above the video. */
    void attach(FrameLayout host, View play) {
        playBadge = play;
        // A view has one parent, so moving to a new host removes the frame first; index 1 leaves
        // the host's first child below, or index 0 is used in an empty host.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != host) {
            if (parent != null) parent.removeView(root);
            // right above the first child
            host.addView(root, Math.min(1, host.getChildCount()),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Raised on every attach, since the frame may just have been added above it.
        if (play != null) play.bringToFront();
        updateBadge();
    }

    boolean playing() {
        // Player state is queried only once preparation has finished.
        return player != null && prepared && player.isPlaying();
    }

    int position() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    boolean muted() {
        return muted;
    }

    // ---- playback --------------------------------------------------------------------------------

    void toggle() {
        if (playing()) pause();
        else play();
    }

    void play() {
        wantPlay = true;
        // Before preparation only the wish is recorded; the prepared listener calls play again.
        if (player == null || !prepared) return;
        if (!muted) requestFocus();
        // a finished clip starts again from the beginning
        if (player.getCurrentPosition() >= player.getDuration() - 200) player.seekTo(0);
        player.start();
        // Removed first so repeated play calls never run two tick loops.
        ui.removeCallbacks(tick);
        ui.post(tick);
        updateBadge();
    }

    void pause() {
        wantPlay = false;
        // Focus loss can call pause before preparation, so the player is touched only when
        // prepared and playing.
        if (player != null && prepared && player.isPlaying()) player.pause();
        ui.removeCallbacks(tick);
        updateBadge();
        abandonFocus();
    }

    void setMuted(boolean mute) {
        muted = mute;
        // Volume applies at once to an existing player, and open sets it again for a new one.
        if (player != null) player.setVolume(mute ? 0 : 1, mute ? 0 : 1);
        sound.setImageResource(mute ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        sound.setContentDescription(mute ? "Turn sound on" : "Turn sound off");
        // Focus follows audibility: it is dropped when muting and taken when unmuting during
        // playback.
        if (mute) abandonFocus();
        else if (playing()) requestFocus();
    }

    void release() {
        // Set first so a surface or prepared callback arriving later does nothing.
        released = true;
        ui.removeCallbacks(tick);
        abandonFocus();
        if (player != null) {
            // Errors from release are ignored; the player is dropped either way.
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // The kept texture is freed here because onSurfaceTextureDestroyed keeps the view from
        // freeing it.
        if (kept != null) {
            kept.release();
            kept = null;
        }
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) parent.removeView(root);
        // Leaves the play badge visible over the still once the video is gone.
        if (playBadge != null) playBadge.setVisibility(View.VISIBLE);
    }

    /** The badge shows while not playing, once the player is prepared or playback isn't wanted. */
    private void updateBadge() {
        // Hidden while loading with play wanted, so only the spinner shows; after completion it is
        // prepared and not playing, so it shows.
        if (playBadge != null) playBadge.setVisibility(
                !playing() && (prepared || !wantPlay) ? View.VISIBLE : View.GONE);
    }

    // ---- surface ---------------------------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
        // After release no player is opened and the view is left alone.
        if (released) return;
        if (kept == null) {
            // the first surface is kept and reused on later attaches
            kept = texture;
            // The player draws into a Surface wrapped around the kept texture, so opening waits
            // for this first callback.
            surface = new Surface(texture);
            open();
        } else if (this.texture.getSurfaceTexture() != kept) {
            // A re-attached view brings a new texture; setting the kept one keeps the view on the
            // texture the player draws into.
            this.texture.setSurfaceTexture(kept);
        }
        fit();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        fit();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // keep our own surface texture; it is released in release()
        return surface != kept;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /** Center-crop the video to the view. */
    private void fit() {
        int vw = texture.getWidth(), vh = texture.getHeight();
        // Nothing is fitted until the view has a size and the video size is known; both callbacks
        // call fit, so whichever arrives last applies.
        if (vw == 0 || vh == 0 || videoW == 0 || videoH == 0) return;
        // The larger ratio fills the view, and the transform undoes TextureView's stretch and
        // crops the overflow: for a 1080x1080 view and 1920x1080 video, scale is 1.0 and x is
        // scaled by about 1.78 around the center, trimming the sides.
        float scale = Math.max((float) vw / videoW, (float) vh / videoH);
        Matrix fit = new Matrix();
        fit.setScale(videoW * scale / vw, videoH * scale / vh, vw / 2f, vh / 2f);
        texture.setTransform(fit);
    }

    private void open() {
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            player.setDataSource(file.getPath());
            // Frames go to the Surface built from the kept texture.
            player.setSurface(surface);
            player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                videoW = w;
                videoH = h;
                fit();
            });
            player.setOnPreparedListener(mp -> {
                // Ignores a preparation that finishes after release.
                if (released) return;
                prepared = true;
                spinner.setVisibility(View.GONE);
                // Milliseconds, the same unit getCurrentPosition gives tick.
                line.setMax(mp.getDuration());
                left.setText(VideoPlayerActivity.clock(mp.getDuration()));
                // Plays only if nothing paused it while it was loading.
                if (wantPlay) play();
                else updateBadge();
            });
            player.setOnInfoListener((mp, what, extra) -> {
                // the texture stays transparent until the first frame is rendered
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !shown) {
                    shown = true;
                    texture.animate().alpha(1).setDuration(150).start();
                }
                return false;
            });
            player.setOnCompletionListener(mp -> {
                wantPlay = false;
                ui.removeCallbacks(tick);
                // The value is raised far beyond any tick position, since the last tick can trail
                // the end by up to 200 ms.
                line.setValue(line.value() + 1000000);
                // Time left shows the full length again, because the next play restarts from the
                // beginning.
                left.setText(VideoPlayerActivity.clock(mp.getDuration()));
                updateBadge();
                abandonFocus();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                spinner.setVisibility(View.GONE);
                host.failed(this, "video error " + what + "/" + extra);
                // Returning true marks the error handled, so the completion listener does not also
                // run.
                return true;
            });
            // Asynchronous, so the caller is not blocked; the spinner shows until the prepared
            // listener hides it.
            player.prepareAsync();
        } catch (Exception e) {
            // Setting the source or surface failed; the host decides what to show.
            spinner.setVisibility(View.GONE);
            host.failed(this, String.valueOf(e));
        }
    }

    private void requestFocus() {
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (focus == null) {
            // A transient gain is requested; a permanent or temporary loss posts pause to the
            // main-thread handler, so it runs on the same thread as the other player calls.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setOnAudioFocusChangeListener(change -> {
                        if (change == AudioManager.AUDIOFOCUS_LOSS
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                            ui.post(this::pause);
                    }).build();
        }
        manager.requestAudioFocus(focus);
    }

    private void abandonFocus() {
        // Nothing to give back if focus was never requested.
        if (focus != null)
            context.getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
    }
}
