/*
 * Turns a video file into one ready to send by MMS or RCS. prepare reads the tracks with read,
 * asks VideoPlan for a plan, and then calls export up to four times. After each pass whose output
 * is over the byte budget, it calls VideoPlan.smaller and tries again. export runs a Media3
 * Transformer on its own HandlerThread and blocks the caller on a CountDownLatch until the
 * listener reports completion or an error, or 25 minutes pass. A partial wake lock is held across
 * all passes and released in a finally block. prepare returns a PhotoPrep.Ready for either the
 * re-encoded MP4 or the untouched original, or throws IOException when the plan reports a problem
 * or an over-budget original could not be shrunk.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Re-encodes videos to H.264/AAC MP4 so they fit the size the destination allows. The bitrate is
 * planned from that budget, and lowered pass by pass when an export still comes out too big.
 */
final class VideoPrep {

  /** Receives export progress as a percentage. */
  interface Progress {
    /**
     * Called on the export HandlerThread, about every 400 ms, with the percentage Transformer
     * reports while progress is available.
     */
    void at(int percent);
  }

  /**
   * Delegates with the quality key "standard", so callers that don't choose a quality get that
   * one.
   */
  static PhotoPrep.Ready prepare(
      Context context, File file, String filename, String mime, boolean mms, Progress progress)
      throws IOException {
    return prepare(context, file, filename, mime, mms, "standard", progress);
  }

  /**
   * {@code quality} is what the picker asked for — a
   * {@link PhotoQuality} key.
   */
  static PhotoPrep.Ready prepare(
      Context context, File file, String filename, String mime, boolean mms, String quality, Progress progress)
      throws IOException {
    // A null mime becomes empty, which fails the video/ test, so the file passes through
    // unchanged.
    String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    if (!m.startsWith("video/")) return new PhotoPrep.Ready(file, filename, mime);

    // read returns null when the extractor throws, or when it finds no video track with a positive
    // width and height.
    VideoPlan.Source source = read(file, m);
    // Can't read it: send it as it is.
    if (source == null) {
      return new PhotoPrep.Ready(file, filename, mime);
    }
    VideoPlan plan = VideoPlan.of(source, mms, quality);
    if (plan.problem != null) {
      throw new IOException(plan.problem);
    }
    if (plan.asIs) {
      return new PhotoPrep.Ready(file, filename, mime);
    }

    // The limit the output must meet is 950,000 bytes for MMS and 100,000,000 bytes for RCS. The
    // same limit also decides the keep-as-is path and the error path below.
    long budget = mms ? 950000L : 100000000L;
    // Strips one trailing extension, so "clip.MOV" becomes "clip", and the name returned on
    // success is "clip.mp4".
    String outName = filename.replaceAll("\\.[A-Za-z0-9]+$", "");
    // The output sits beside the input, so /x/abc.mov gives /x/abc-send.mp4. export deletes any
    // earlier file there before each pass.
    File output = new File(file.getParentFile(), file.getName().replaceAll("\\.[A-Za-z0-9]+$", "") + "-send.mp4");
    long started = System.currentTimeMillis();
    // Keep the CPU awake while encoding, for at most 30 minutes.
    PowerManager powerManager = null;
    PowerManager.WakeLock wake = null;
    try {
      // A failure to get the service only means the encode runs without a wake lock.
      powerManager = context.getSystemService(PowerManager.class);
    } catch (Exception ignored) {}
    if (powerManager != null) {
      try {
        wake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MessageCenter:video");
      } catch (Exception ignored) {}
    }
    if (wake != null) {
      try {
        // Not reference counted, so the single release in the finally frees it; the 30-minute
        // timeout (1,800,000 ms), restarted by each pass, frees it if that release is never
        // reached.
        wake.setReferenceCounted(false);
        wake.acquire(30L * 60 * 1000);
      } catch (Exception ignored) {
      }
    }

    // Holds the outcome of the most recent pass, which the checks after the loop use to choose the
    // result.
    Outcome last = null;
    try {
      // Each pass that fails to fit drops the bitrate and tries again, up to four passes.
      // HDR is tone-mapped with OpenGL first, and with MediaCodec if that fails.
      int hdrMode = Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL;
      // The HDR retry uses up one of the four passes. An HDR clip that fails under OpenGL
      // therefore gets at most three passes with MediaCodec tone-mapping.
      for (int pass = 0; pass < 4; pass++) {
        // Acquiring again restarts the timeout, so a later pass doesn't run without the lock.
        if (wake != null && pass > 0) {
          try {
            wake.acquire(30L * 60 * 1000);
          } catch (Exception ignored) {
          }
        }
        last = export(context, file, output, plan, hdrMode, mms, progress);
        // Any error ends the loop. The exception is the first failure of an HDR source under
        // OpenGL, which retries the same plan with MediaCodec tone-mapping.
        if (last.error != null) {
          if (source.hdr && hdrMode == Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL) {
            hdrMode = Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC;
            continue;
          }
          break;
        }
        // A pass fits only if the file is non-empty and within budget. A zero-length output is
        // treated like an oversized one and leads to a smaller plan.
        if (output.length() > 0 && output.length() <= budget) break;
        Diagnostics.note(
            "Video came out " + (output.length() / 1024) + " KB at " + plan + "; trying smaller");
        // The measured size goes to smaller along with the source. If the fourth pass still
        // doesn't fit, the loop ends and the checks below decide.
        plan = plan.smaller(source, mms, output.length());
      }
    } finally {
      // Runs even if export throws, so the lock never outlives the passes.
      if (wake != null) {
        try {
          wake.release();
        } catch (Exception ignored) {
        }
      }
    }
    long took = System.currentTimeMillis() - started;
    // Summary of the source for the notes, for example "1920×1080 30 fps HDR video/hevc 48000 KB".
    String input =
        source.width
            + "×"
            + source.height
            + (source.frameRate > 0 ? " " + Math.round(source.frameRate) + " fps" : "")
            + (source.hdr ? " HDR" : "")
            + " "
            + source.video
            + " "
            + (file.length() / 1024)
            + " KB";

    // For RCS, an SDR MP4 that re-encoding didn't make smaller, and that already fits, is sent as it is.
    if (last != null
        && last.error == null
        && output.length() > 0
        && output.length() <= budget
        && !mms
        && output.length() >= file.length()
        && file.length() <= budget
        && source.container.equals("video/mp4")
        && !source.hdr) {
      // For example, an SDR MP4 of 40,000 KB whose re-encode came out at 42,000 KB: both fit
      // within 100 MB, so the re-encode is discarded.
      Diagnostics.note(
          "Video for RCS kept as it is ("
              + input
              + "): re-encoding made it "
              + (output.length() / 1024)
              + " KB");
      output.delete();
      return new PhotoPrep.Ready(file, filename, mime);
    }

    // The fit test is repeated because the loop may also have ended on an error or after four
    // oversized passes.
    boolean ok = last != null && last.error == null && output.length() > 0 && output.length() <= budget;
    if (ok) {
      Diagnostics.note(
          "Video prepared for "
              + (!mms ? "RCS " + PhotoQuality.normalize(quality) : "MMS")
              + ": "
              + input
              + " → "
              + last.width
              + "×"
              + last.height
              + " "
              + (output.length() / 1024)
              + " KB ("
              + plan
              + ") in "
              + took
              + " ms"
              + (last.encoder.isEmpty() ? "" : " with " + last.encoder));
      // The name keeps the stem of the caller's filename, not the input file's name, and the type
      // matches the H.264/AAC MP4 output.
      return new PhotoPrep.Ready(output, outName + ".mp4", "video/mp4");
    }
    // An export error takes priority. Otherwise the reason is the final size that missed the
    // budget.
    String why = last == null ? "not started" : last.error != null ? last.error : "came out " + (output.length() / 1024) + " KB";
    Diagnostics.note(
        "Video couldn't be prepared for "
            + (!mms ? "RCS" : "MMS")
            + " ("
            + input
            + "): "
            + why
            + " after "
            + took
            + " ms");
    // The failed or oversized output is removed before either throwing or falling back to the
    // original.
    output.delete();
    // Only an original that is already over budget is an error. For example, a 2,000,000-byte MMS
    // clip throws, while a 900,000-byte clip whose export failed is sent unchanged.
    if (file.length() > budget) {
      throw new IOException(mms
          ? "This video couldn't be made small enough for a picture message (MMS). Try a shorter clip, or send it in an RCS chat."
          : "This video is over 100 MB and couldn't be made smaller on this phone. Try a shorter clip.");
    }
    // A clip already within the limit is sent as it is.
    return new PhotoPrep.Ready(file, filename, mime);
  }

  /** Everything the planner needs, read without decoding anything. */
  static VideoPlan.Source read(File file, String mime) {
    VideoPlan.Source source = new VideoPlan.Source();
    // Lowercased so the later equals("video/mp4") check ignores case.
    source.container = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    source.bytes = file.length();
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(file.getPath());
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String type = format.getString(MediaFormat.KEY_MIME);
        if (type == null) continue;
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          // Duration is the longest of all the tracks, converted from microseconds to
          // milliseconds, so 12,345,678 µs becomes 12,345 ms.
          source.durationMs = Math.max(source.durationMs, format.getLong(MediaFormat.KEY_DURATION) / 1000);
        }
        // Only the first video track and the first audio track are recorded, because the isEmpty
        // checks skip any later ones.
        if (type.startsWith("video/") && source.video.isEmpty()) {
          source.video = type;
          source.width = format.getInteger(MediaFormat.KEY_WIDTH, 0);
          source.height = format.getInteger(MediaFormat.KEY_HEIGHT, 0);
          if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            Number rate = format.getNumber(MediaFormat.KEY_FRAME_RATE);
            if (rate != null) source.frameRate = rate.floatValue();
          }
          // PQ and HLG transfers, or Dolby Vision, count as HDR.
          int colour = format.getInteger("color-transfer", 0);
          source.hdr =
              colour == MediaFormat.COLOR_TRANSFER_ST2084
                  || colour == MediaFormat.COLOR_TRANSFER_HLG
                  || type.equals("video/dolby-vision");
        } else if (type.startsWith("audio/") && source.audio.isEmpty()) {
          source.audio = type;
          source.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0);
        }
      }
    } catch (Exception e) {
      // Any extractor failure counts as unreadable, and null makes prepare send the file
      // unchanged. The finally block still releases the extractor.
      return null;
    } finally {
      extractor.release();
    }
    // Without a video track of known size there is nothing to plan, so this also returns null.
    if (source.video.isEmpty() || source.width <= 0 || source.height <= 0) return null;

    // Ask the metadata retriever only for what the extractor didn't give; the frame rate is
    // worked out from the frame count and the duration.
    if (source.durationMs <= 0 || source.frameRate <= 0) {
      MediaMetadataRetriever media = new MediaMetadataRetriever();
      try {
        media.setDataSource(file.getPath());
        if (source.durationMs <= 0) {
          // number turns a missing or malformed value into 0, which leaves the duration unknown.
          source.durationMs = number(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        long frames = number(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        if (source.frameRate <= 0 && frames > 0 && source.durationMs > 0) {
          // For example, 900 frames over 30,000 ms gives 900 × 1000 / 30000 = 30 fps.
          source.frameRate = frames * 1000f / source.durationMs;
        }
      } catch (Exception ignored) {
      } finally {
        try {
          media.release();
        } catch (Exception ignored) {
        }
      }
    }
    return source;
  }

  /**
   * Missing or non-numeric metadata reads as 0, which read treats as unknown.
   */
  private static long number(String text) {
    if (text == null) return 0;
    try {
      return Long.parseLong(text.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Written on the export thread by the listener and on the calling thread on timeout or
   * interrupt, then read by the caller, hence volatile. A null error means the export completed.
   */
  private static final class Outcome {
    volatile int width;
    volatile int height;
    volatile String error;
    volatile String encoder = "";
  }

  /**
   * Runs one Transformer export with the given plan and HDR mode, and blocks until it finishes,
   * fails, or times out.
   */
  private static Outcome export(
      Context context, File input, File output, VideoPlan plan, int hdrMode, boolean mms, Progress progress) {
    Outcome outcome = new Outcome();
    // Removes any output from an earlier pass, so a stale file is never measured as this pass's
    // result.
    output.delete();
    HandlerThread thread = new HandlerThread("video-prep");
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    // Counted down by whichever comes first: onCompleted, onError, or a failure to start. Extra
    // countDown calls at zero have no effect.
    CountDownLatch done = new CountDownLatch(1);
    // Set on the thread the Transformer was created on, read back on the calling one to cancel it.
    final Transformer[] ref = new Transformer[1];
    handler.post(
        () -> {
          try {
            List<Effect> video = new ArrayList<>();
            // Each effect is added only when its plan value is positive. A value of zero keeps the
            // source's frame rate or size.
            if (plan.frameRate > 0) video.add(FrameDropEffect.createDefaultFrameDropEffect(plan.frameRate));
            if (plan.shortSide > 0) {
              // Scales the video so its shorter side equals shortSide, with the other side rounded
              // to a multiple of 2.
              video.add(Presentation.createForShortSide(plan.shortSide).copyWithUnsetSideRoundedTo(2));
            }

            List<AudioProcessor> audio = new ArrayList<>();
            if (plan.mono) {
              ChannelMixingAudioProcessor mixer = new ChannelMixingAudioProcessor();
              // Every channel count up to eight is mixed down to one, each channel weighted evenly.
              for (int channels = 1; channels <= 8; channels++) {
                float[] weights = new float[channels];
                Arrays.fill(weights, 1f / channels);
                mixer.putChannelMixingMatrix(new ChannelMixingMatrix(channels, 1, weights));
              }
              audio.add(mixer);
            }

            // Constant bitrate only for MMS, and only where an H.264 encoder supports it.
            VideoEncoderSettings.Builder videoEncodeSettings = new VideoEncoderSettings.Builder().setBitrate(plan.videoBitrate);
            // The codec list is scanned on every pass, because this check runs inside each export.
            if (mms && constantBitrate()) videoEncodeSettings.setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            // With fallback enabled, the factory may adjust the requested settings to ones the
            // device encoder supports instead of failing.
            DefaultEncoderFactory.Builder encoderFactory = new DefaultEncoderFactory.Builder(context)
                .setEnableFallback(true)
                .setRequestedVideoEncoderSettings(videoEncodeSettings.build());
            // An audio bitrate of 0 requests none, leaving the encoder's default.
            if (plan.audioBitrate > 0) {
              encoderFactory.setRequestedAudioEncoderSettings(new AudioEncoderSettings.Builder().setBitrate(plan.audioBitrate).build());
            }

            EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
                .setEffects(new Effects(audio, video))
                .build();
            Composition composition = new Composition.Builder(new EditedMediaItemSequence.Builder(item).build())
                .setHdrMode(hdrMode)
                .build();

            // The Transformer is built with this thread's looper, so its listener callbacks,
            // getProgress and cancel all run on the export thread.
            Transformer transformer = new Transformer.Builder(context)
                .setLooper(thread.getLooper())
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(encoderFactory.build())
                .addListener(
                    new Transformer.Listener() {
                      @Override
                      public void onCompleted(Composition composition, ExportResult exportResult) {
                        outcome.width = exportResult.width;
                        outcome.height = exportResult.height;
                        outcome.encoder = exportResult.videoEncoderName == null ? "" : exportResult.videoEncoderName;
                        done.countDown();
                      }

                      @Override
                      public void onError(Composition composition, ExportResult exportResult, ExportException e) {
                        Log.w("VideoPrep", "Export failed", e);
                        outcome.error = e.getErrorCodeName() + causes(e);
                        done.countDown();
                      }
                    })
                .build();
            // Stored before start, so a cancel posted later by the calling thread finds it.
            ref[0] = transformer;
            transformer.start(composition, output.getPath());

            ProgressHolder reading = new ProgressHolder();
            // Polls every 400 ms on the same looper. It stops rescheduling once the latch reaches
            // zero.
            handler.postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    if (done.getCount() == 0) return;
                    if (transformer.getProgress(reading) == Transformer.PROGRESS_STATE_AVAILABLE
                        && progress != null) {
                      progress.at(reading.progress);
                    }
                    handler.postDelayed(this, 400);
                  }
                },
                400);
          } catch (Exception e) {
            // Covers failures while building or starting the export, which the listener never
            // reports.
            Log.w("VideoPrep", "Export couldn't start", e);
            outcome.error = e.getClass().getSimpleName() + causes(e);
            done.countDown();
          }
        });
    try {
      // The calling thread waits at most 25 minutes. On timeout, cancel is posted to the looper
      // because the Transformer is driven from that thread.
      if (!done.await(25, TimeUnit.MINUTES)) {
        outcome.error = "took over 25 minutes";
        handler.post(
            () -> {
              Transformer running = ref[0];
              if (running != null) running.cancel();
            });
      }
    } catch (InterruptedException e) {
      outcome.error = "stopped";
      handler.post(
          () -> {
            Transformer running = ref[0];
            if (running != null) running.cancel();
          });
      // Restores the interrupt flag so the caller can still see it.
      Thread.currentThread().interrupt();
    } finally {
      // quitSafely still handles messages already due, such as a just-posted cancel, but drops
      // delayed ones such as the next progress poll.
      thread.quitSafely();
    }
    return outcome;
  }

  /**
   * Returns true if any regular H.264 encoder reports CBR support. Any exception during the lookup
   * counts as false.
   */
  private static boolean constantBitrate() {
    try {
      for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        if (!codec.isEncoder()) continue;
        for (String type : codec.getSupportedTypes()) {
          if (!type.equalsIgnoreCase(MimeTypes.VIDEO_H264)) continue;
          if (codec.getCapabilitiesForType(type).getEncoderCapabilities().isBitrateModeSupported(
              MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) return true;
        }
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /** The error alone rarely says why an export was refused; the cause chain usually does. */
  private static String causes(Throwable error) {
    StringBuilder out = new StringBuilder();
    // Appends each cause as " ← Type: message" and stops adding once the text reaches 400
    // characters.
    for (Throwable c = error.getCause(); c != null && out.length() < 400; c = c.getCause()) {
      out.append(" ← ").append(c.getClass().getSimpleName()).append(c.getMessage() == null ? "" : ": " + c.getMessage());
    }
    // A single long message can push past 400 characters, so the result is cut to exactly 400.
    return out.length() > 400 ? out.substring(0, 400) : out.toString();
  }

  /**
   * Only static members exist, so no instances are made.
   */
  private VideoPrep() {}
}
