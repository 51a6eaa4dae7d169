/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

import android.content.Context;

/** The encoder settings asked for; fallback lets the encoder adjust what it can't meet. */
public final class DefaultEncoderFactory {
    public final VideoEncoderSettings video;
    public final AudioEncoderSettings audio;

    private DefaultEncoderFactory(VideoEncoderSettings video, AudioEncoderSettings audio) {
        this.video = video;
        this.audio = audio;
    }

    public static final class Builder {
        private VideoEncoderSettings video = new VideoEncoderSettings.Builder().build();
        private AudioEncoderSettings audio = new AudioEncoderSettings.Builder().build();

        public Builder(Context context) {}

        public Builder setEnableFallback(boolean enableFallback) { return this; }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) { video = settings; return this; }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) { audio = settings; return this; }

        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(video, audio); }
    }
}
