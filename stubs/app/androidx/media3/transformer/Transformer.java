/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports H.264/AAC MP4 by handing the work to Debian's ffmpeg: the asked video and audio bit
 * rates, short side, frame rate and channel mix. Listeners are called on the builder's looper.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    private final Handler handler;
    private final String videoMimeType, audioMimeType;
    private final DefaultEncoderFactory encoders;
    private final List<Listener> listeners;
    private volatile Process process;
    private volatile boolean running, cancelled;
    private volatile int percent;

    private Transformer(Builder b) {
        handler = new Handler(b.looper);
        videoMimeType = b.videoMimeType;
        audioMimeType = b.audioMimeType;
        encoders = b.encoders;
        listeners = new ArrayList<>(b.listeners);
    }

    public static final class Builder {
        /**
         * The real builder falls back to the main looper when the calling thread has none. This
         * stub takes Looper.myLooper() as it is.
         */
        private Looper looper = Looper.myLooper();
        private String videoMimeType = "video/avc", audioMimeType = "audio/mp4a-latm";
        private DefaultEncoderFactory encoders;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            encoders = new DefaultEncoderFactory.Builder(context).build();
        }

        public Builder setLooper(Looper looper) { this.looper = looper; return this; }

        public Builder setVideoMimeType(String mimeType) { videoMimeType = mimeType; return this; }

        public Builder setAudioMimeType(String mimeType) { audioMimeType = mimeType; return this; }

        public Builder setEncoderFactory(DefaultEncoderFactory factory) { encoders = factory; return this; }

        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() { return new Transformer(this); }
    }

    public void start(Composition composition, String path) {
        // Only the first item is exported, and its URI is read as a file path. The real
        // Transformer exports every item in the sequence in turn and reads other URI schemes too.
        EditedMediaItem item = composition.sequence.editedMediaItems.get(0);
        String input = item.mediaItem.uri.getPath();
        running = true;
        percent = 0;
        new Thread(() -> export(composition, input, path, item.effects), "ffmpeg-export").start();
    }

    private void export(Composition composition, String input, String output, Effects effects) {
        ExportResult result = new ExportResult();
        try {
            // The stub rejects any type but H.264 and AAC through onError, while the real
            // Transformer can encode other formats.
            if (!"video/avc".equals(videoMimeType) || !"audio/mp4a-latm".equals(audioMimeType))
                throw new IllegalArgumentException("Only H.264 video with AAC audio is supported here");
            double seconds = Double.parseDouble(probe(input, "format=duration", "default=nw=1:nk=1").trim());
            Process p = new ProcessBuilder(command(input, output, effects)).redirectErrorStream(true).start();
            process = p;
            StringBuilder log = new StringBuilder();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                        long micros = Long.parseLong(line.substring(12));
                        percent = (int) Math.max(0, Math.min(99, micros / 10_000.0 / seconds));
                    } else if (!line.contains("=")) {
                        log.append(line).append('\n');
                    }
                }
            }
            int code = p.waitFor();
            if (cancelled) return;
            if (code != 0) throw new IllegalStateException("ffmpeg exited with " + code + ": " + log.toString().trim());
            String[] size = probe(output, "stream=width,height", "csv=s=x:p=0").trim().split("x");
            result.width = Integer.parseInt(size[0]);
            result.height = Integer.parseInt(size[1]);
            // This is a fixed name, unlike the real result, which names the encoder actually used.
            result.videoEncoderName = "libx264";
            percent = 100;
            running = false;
            handler.post(() -> { for (Listener l : listeners) l.onCompleted(composition, result); });
        } catch (Exception failure) {
            running = false;
            if (cancelled) return;
            ExportException error = new ExportException("Export failed", failure,
                    failure instanceof java.io.IOException ? ExportException.ERROR_CODE_IO_UNSPECIFIED
                            : ExportException.ERROR_CODE_ENCODING_FAILED);
            handler.post(() -> { for (Listener l : listeners) l.onError(composition, result, error); });
        }
    }

    private List<String> command(String input, String output, Effects effects) {
        List<String> filters = new ArrayList<>();
        for (Effect effect : effects.videoEffects) {
            if (effect instanceof Presentation) {
                Presentation p = (Presentation) effect;
                // The short side gets the size; the other keeps the aspect, rounded as asked.
                String other = "-" + Math.max(1, p.roundTo);
                filters.add("scale=w='if(lt(iw,ih)," + p.shortSide + "," + other + ")':h='if(lt(iw,ih)," + other + "," + p.shortSide + ")'");
            } else if (effect instanceof FrameDropEffect) {
                filters.add("fps=" + ((FrameDropEffect) effect).targetFrameRate);
            }
        }
        List<String> c = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-v", "error", "-i", input,
                "-map", "0:v:0", "-map", "0:a:0?", "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        if (!filters.isEmpty()) c.addAll(List.of("-vf", String.join(",", filters)));
        VideoEncoderSettings video = encoders.video;
        if (video.bitrate > 0) {
            c.addAll(List.of("-b:v", String.valueOf(video.bitrate)));
            // BITRATE_MODE_CBR (2): hold the rate steady, as MMS size limits need.
            if (video.bitrateMode == 2)
                c.addAll(List.of("-minrate", String.valueOf(video.bitrate), "-maxrate", String.valueOf(video.bitrate),
                        "-bufsize", String.valueOf(video.bitrate)));
        }
        c.addAll(List.of("-c:a", "aac"));
        if (encoders.audio.bitrate > 0) c.addAll(List.of("-b:a", String.valueOf(encoders.audio.bitrate)));
        for (AudioProcessor processor : effects.audioProcessors) {
            if (!(processor instanceof ChannelMixingAudioProcessor)) continue;
            for (ChannelMixingMatrix matrix : ((ChannelMixingAudioProcessor) processor).matrices.values()) {
                // Only the first matrix's output channel count reaches ffmpeg, and its
                // coefficients are ignored. media3 mixes with the given weights.
                c.addAll(List.of("-ac", String.valueOf(matrix.outputChannelCount)));
                break;
            }
        }
        c.addAll(List.of("-movflags", "+faststart", "-progress", "pipe:1", "-nostats", output));
        return c;
    }

    private static String probe(String file, String entries, String format) throws Exception {
        if (!new File(file).isFile()) throw new java.io.FileNotFoundException(file);
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", format, file).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || out.isBlank()) throw new java.io.IOException("ffprobe could not read " + file);
        return out.split("\n")[0];
    }

    /**
     * Unlike the real method, this never reports the waiting or unavailable states.
     */
    public int getProgress(ProgressHolder holder) {
        if (!running) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = percent;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the export without calling a listener. */
    public void cancel() {
        cancelled = true;
        running = false;
        Process p = process;
        if (p != null) p.destroy();
    }
}
