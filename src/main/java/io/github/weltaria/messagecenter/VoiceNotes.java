package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shape of a voice note: one bar per slice of its loudness, so the eye can see where the loud
 * parts are and scrub to them.
 *
 * The numbers come from the platform decoder, streamed rather than buffered.
 *
 * Analysis happens once per message and is kept, so a note scrolled past again is not decoded again.
 */
final class VoiceNotes {
  static final int BARS = 60;

  /**
   * A single thread means only one note is decoded at a time.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static Handler main;
  /**
   * Ids being analysed right now; a second request for the same id meanwhile is dropped, and its
   * callback never runs.
   */
  private static final Set<String> working = new HashSet<>();

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("voice_notes", Context.MODE_PRIVATE);
  }

  /** The waveform stored for a message id, or null if there is none. */
  static Info saved(Context context, String id) {
    // Waveforms are kept under "w:" + id and played flags under "p:" + id; an empty id is never
    // stored.
    String stored = id.isEmpty() ? null : prefs(context).getString("w:" + id, null);
    if (stored == null) return null;
    return parse(stored);
  }

  static void analyze(
      Context context, File file, String id, Ready done) {
    if (id.isEmpty() || !working.add(id)) return;
    // The job keeps only the application context, not the caller's.
    Context app = context.getApplicationContext();
    if (main == null) main = new Handler(Looper.getMainLooper());
    worker.execute(
        () -> {
          Info result = null;
          try {
            result = measure(file);
          } catch (Exception ignored) {
          }
          if (result != null) {
            prefs(app).edit().putString("w:" + id, format(result)).apply();
          }
          Info out = result;
          main.post(
              () -> {
                working.remove(id);
                // The callback runs only on success; a failed or unreadable note gets no call and
                // can be retried later.
                if (out != null) done.ready(out);
              });
        });
  }

  /** Whether a note has already been played. */
  static boolean played(Context context, String id) {
    return prefs(context).getBoolean("p:" + id, false);
  }

  static void markPlayed(Context context, String id) {
    if (!id.isEmpty()) prefs(context).edit().putBoolean("p:" + id, true).apply();
  }

  static final class Info {
    final float[] peaks; // 0..1, one per bar
    final long ms;

    Info(float[] peaks, long ms) {
      this.peaks = peaks;
      this.ms = ms;
    }
  }

  private static Info measure(File file) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    List<Float> frames = new ArrayList<>();
    int sampleRate;
    long frameCount = 0;
    try {
      extractor.setDataSource(file.getPath());
      MediaFormat format = null;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat f = extractor.getTrackFormat(i);
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          extractor.selectTrack(i);
          format = f;
          break;
        }
      }
      if (format == null) return null;
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();

      sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      // One loudness value per ~20 ms, counted in frames whatever the channel count.
      int window = Math.max(1, sampleRate / 50);
      double energy = 0;
      int inWindow = 0;
      boolean inputDone = false;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // When the deadline passes, the windows measured so far are still used.
      long deadline = System.currentTimeMillis() + 20_000; // never decode forever

      while (System.currentTimeMillis() < deadline) {
        if (!inputDone) {
          int in = codec.dequeueInputBuffer(10_000);
          if (in >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(in);
            // A missing input buffer is treated as the end of the input.
            int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
            if (size < 0) {
              inputDone = true;
              codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
              codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        int out = codec.dequeueOutputBuffer(info, 10_000);
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat f = codec.getOutputFormat();
          sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          window = Math.max(1, sampleRate / 50);
          int bits = f.containsKey("pcm-encoding") ? f.getInteger("pcm-encoding") : AudioFormat.ENCODING_PCM_16BIT;
          // Any output that is not 16-bit PCM gives no waveform at all.
          if (bits != AudioFormat.ENCODING_PCM_16BIT) return null; // only 16-bit PCM is measured
        } else if (out >= 0) {
          ByteBuffer output = codec.getOutputBuffer(out);
          if (output != null && info.size > 0) {
            output.position(info.offset);
            output.limit(info.offset + info.size);
            ShortBuffer shorts = output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] samples = new short[info.size / 2];
            shorts.get(samples);
            // Average the channels, then add up the squares for each window's RMS.
            int step = Math.max(1, channels);
            // A trailing partial frame is skipped, and a final window that isn't full is never
            // added.
            for (int i = 0; i + step <= samples.length; i += step) {
              double mixed = 0;
              for (int c = 0; c < step; c++) mixed += samples[i + c];
              // Scales the channel sum so the average sits in -1..1.
              mixed /= (step * 32768.0);
              energy += mixed * mixed;
              inWindow++;
              if (inWindow == window) {
                frames.add((float) Math.sqrt(energy / window));
                energy = 0;
                inWindow = 0;
              }
              frameCount++;
            }
          }
          codec.releaseOutputBuffer(out, false);
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
      }
    } finally {
      if (codec != null) {
        try {
          codec.stop();
        } catch (Exception ignored) {
        }
        codec.release();
      }
      extractor.release();
    }
    // A note shorter than one window has no loudness values and gives null.
    if (sampleRate <= 0 || frames.isEmpty()) return null;

    // For example, 240000 frames at 48000 Hz gives 5000 ms.
    return new Info(bars(frames), frameCount * 1000 / sampleRate);
  }

  /**
   * Collapse the per-window loudness into BARS values and normalise to the loudest, so a whisper and
   * a shout both fill the space they are given.
   */
  static float[] bars(List<Float> frames) {
    float[] out = new float[BARS];
    float loudest = 0;
    for (int i = 0; i < BARS; i++) {
      int from = frames.size() * i / BARS;
      // Each bar takes at least one window, so with fewer than 60 windows some windows fill
      // several bars.
      int to = Math.max(from + 1, frames.size() * (i + 1) / BARS);
      float peak = 0;
      for (int j = from; j < to && j < frames.size(); j++) peak = Math.max(peak, frames.get(j));
      out[i] = peak;
      loudest = Math.max(loudest, peak);
    }
    if (loudest <= 0) return out;
    for (int i = 0; i < BARS; i++) {
      float v = out[i] / loudest;
      // Lift the quiet ones a little, so detail survives next to a single very loud moment.
      out[i] = (float) Math.pow(v, 0.7);
    }
    return out;
  }

  /** Stored as "ms,p0,p1,…" with the peaks as whole percentages. */
  static String format(Info info) {
    StringBuilder out = new StringBuilder().append(info.ms);
    // Rounding to whole percentages means a parsed waveform differs slightly from the one
    // measured.
    for (float p : info.peaks) out.append(',').append(Math.round(p * 100));
    return out.toString();
  }

  static Info parse(String stored) {
    try {
      String[] parts = stored.split(",");
      // A stored value holding only the duration gives zero peaks; malformed text returns null.
      float[] peaks = new float[parts.length - 1];
      for (int i = 1; i < parts.length; i++) peaks[i - 1] = Integer.parseInt(parts[i]) / 100f;
      return new Info(peaks, Long.parseLong(parts[0]));
    } catch (Exception e) {
      return null;
    }
  }

  static String clock(long ms) {
    // Rounds to the nearest second, so 59500 ms shows as "1:00"; negative values show as "0:00".
    long s = Math.max(0, (ms + 500) / 1000);
    return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
  }

  interface Ready {
    void ready(Info info);
  }

  private VoiceNotes() {}
}
