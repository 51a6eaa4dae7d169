/*
 * Transcribes a voice message on the device. A single background thread decodes the audio to 16
 * kHz mono 16-bit PCM and splits it into part files, and the main thread then hands the parts to a
 * Job that runs one recognizer session per part. Each session feeds its part through a pipe at a
 * paced speed. The Job restarts a part from a byte offset when the recognizer stops early, or
 * retries it slower when it yields too little text. The static running flag allows only one
 * transcription at a time and is cleared by stopped on every ending path. Finished text is joined
 * by TranscriptText and stored in shared preferences by media id, so later calls return it at
 * once.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

/**
 * Runs on-device speech recognition for one voice message at a time. The decoded
 * audio is split into parts, and a part is resumed from an offset when the
 * recognizer stops early. Results are remembered per message.
 */
final class Transcriber {
  /** An empty result means failure and carries a message. */
  interface Done {
    /**
     * Paths in this class pass either text with an empty error, or empty text with a message meant
     * for the user.
     */
    void done(String text, String error);
  }

  /**
   * One thread, so decoding jobs run one after another.
   */
  private static final ExecutorService decoder = Executors.newSingleThreadExecutor();
  // Cached so a leftover player finishing late doesn't block the next transcription.
  private static final ExecutorService player = Executors.newCachedThreadPool();
  /**
   * The decode result, Job callbacks and the session timers are posted to the main looper.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());

  // Only one speech session runs at a time.
  private static boolean running;

  private Transcriber() {}

  /**
   * Holds finished transcripts keyed by media id, and is also the store handed to Speed.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("transcripts", Context.MODE_PRIVATE);
  }

  /**
   * Returns null for an empty id, so such a message is never served from the cache.
   */
  static String saved(Context context, String mediaId) {
    return mediaId.isEmpty() ? null : prefs(context).getString(mediaId, null);
  }

  static void forget(Context context, String mediaId) {
    if (!mediaId.isEmpty()) prefs(context).edit().remove(mediaId).apply();
  }

  static boolean available(Context context) {
    return SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
  }

  static void transcribe(
      Context context,
      File audio,
      String mediaId,
      List<String> names,
      boolean service,
      Progress progress,
      Done done) {
    // Checks run in order: a cached transcript wins even when recognition is unavailable or busy,
    // then availability, then the single-session guard.
    String cached = saved(context, mediaId);
    if (cached != null) {
      done.done(cached, "");
      return;
    }
    if (!available(context)) {
      done.done(
          "",
          "This phone has no on-device speech recognition. Install or update"
              + " \"Speech Recognition & Synthesis from Google\" in the Play Store, then try again.");
      return;
    }
    if (running) {
      done.done("", "Another voice message is being transcribed. Try again in a moment.");
      return;
    }
    // From here on, every outcome must go through stopped or Job.finish, or running stays set and
    // blocks all later calls.
    running = true;
    if (service) TranscribeService.start(context);

    // Hashing the media id plus the file name maps the same message to the same temporary file
    // under cache/outgoing.
    File pcm =
        new File(
            new File(context.getCacheDir(), "outgoing"),
            MediaCache.hash(mediaId + audio.getName()) + ".pcm");
    decoder.execute(
        () -> {
          List<File> parts;
          String failure;
          try {
            long started = Perf.start();
            decode(audio, pcm);
            Perf.end("decode", started);
            started = Perf.start();
            parts = Pcm.split(pcm, pcm.getParentFile(), pcm.getName());
            Perf.end("split", started);
            failure = null;
          } catch (Exception error) {
            parts = new ArrayList<>();
            failure =
                error.getMessage() == null
                    ? "This audio could not be read for transcription."
                    : error.getMessage();
          } finally {
            // Chunks (if any) are sibling files; the combined file is no longer needed.
            pcm.delete();
          }
          // Effectively final copies, so the main-thread lambda can capture them.
          List<File> chunks = parts;
          String problem = failure;
          main.post(
              () -> {
                if (problem != null) {
                  // Clears running before calling done, so done may start another transcription.
                  stopped(context);
                  timing(1);
                  for (File leftover : chunks) leftover.delete();
                  done.done("", problem);
                } else if (chunks.isEmpty()) {
                  stopped(context);
                  timing(1);
                  done.done("", "No speech was found in this voice message.");
                } else {
                  // The application context is used because the Job outlives many recognizer
                  // sessions.
                  new Job(context.getApplicationContext(), chunks, mediaId, names, progress, done)
                      .next();
                }
              });
        });
  }

  /**
   * Ends the single-session guard; it is called on every failure path and by Job.finish.
   */
  private static void stopped(Context context) {
    running = false;
    TranscribeService.stop(context);
  }

  /** While Perf is on, each transcription's stage times go to the diagnostics journal. */
  private static void timing(int utterances) {
    if (Perf.on) Diagnostics.note("Transcription timing: " + Perf.report(utterances));
    Perf.clear();
  }

  /** Decodes the message audio to 16 kHz mono PCM. Always releases the codec and extractor. */
  private static void decode(File input, File output) throws Exception {
    File folder = output.getParentFile();
    if (folder != null) folder.mkdirs();
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
      extractor.setDataSource(input.getPath());
      MediaFormat format = null;
      // Takes the first track whose MIME type starts with audio/ and ignores the rest.
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat candidate = extractor.getTrackFormat(i);
        String type = candidate.getString(MediaFormat.KEY_MIME);
        if (type != null && type.startsWith("audio/")) {
          extractor.selectTrack(i);
          format = candidate;
          break;
        }
      }
      if (format == null) throw new Exception("This message has no audio Android can read.");
      // The limit is in microseconds: 20 × 60 × 1,000,000 = 1,200,000,000.
      if (format.containsKey(MediaFormat.KEY_DURATION)
          && format.getLong(MediaFormat.KEY_DURATION) > 20L * 60 * 1_000_000)
        throw new Exception("Voice messages over 20 minutes can't be transcribed here.");
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();

      // These values come from the container and are replaced if the decoder reports a different
      // output format.
      int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      Pcm.Resampler resampler = new Pcm.Resampler(rate);
      // high-pass filter against low rumble
      Pcm.HighPass rumbleFilter = new Pcm.HighPass();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      while (true) {
        if (!inputDone) {
          // The 10,000 µs timeouts keep the loop alternating between feeding input and draining
          // output.
          int slot = codec.dequeueInputBuffer(10_000);
          if (slot >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(slot);
            // A null input buffer is treated the same as running out of data.
            int size = inputBuffer == null ? -1 : extractor.readSampleData(inputBuffer, 0);
            if (size < 0) {
              // An empty buffer flagged end-of-stream tells the decoder no more input follows;
              // output keeps draining until the flag comes back.
              codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              codec.queueInputBuffer(slot, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        int outSlot = codec.dequeueOutputBuffer(info, 10_000);
        if (outSlot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // flush what was resampled at the old rate, then continue at the new one
          MediaFormat actual = codec.getOutputFormat();
          rate = actual.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          if (actual.containsKey(MediaFormat.KEY_PCM_ENCODING)
              && actual.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT)
            throw new Exception("This audio format can't be transcribed here.");
          out.write(Pcm.bytes(rumbleFilter.apply(resampler.flush())));
          resampler = new Pcm.Resampler(rate);
        } else if (outSlot >= 0) {
          ByteBuffer buffer = codec.getOutputBuffer(outSlot);
          if (buffer != null && info.size > 0) {
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            // Two bytes per 16-bit sample; integer division drops an odd trailing byte.
            short[] shorts = new short[info.size / 2];
            // Samples are read as little-endian shorts, and the current channel count goes to the
            // resampler with them.
            buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            out.write(Pcm.bytes(rumbleFilter.apply(resampler.feed(shorts, channels))));
          }
          // Every dequeued output slot is handed back to the codec, even an empty one.
          codec.releaseOutputBuffer(outSlot, false);
          // The loop ends only when the end-of-stream flag comes back on output, so every decoded
          // frame is written first.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
      }
      // Pushes the resampler's remaining samples through the filter before the stream closes.
      out.write(Pcm.bytes(rumbleFilter.apply(resampler.flush())));
    } finally {
      if (codec != null) {
        try {
          // A failure in stop is ignored so that release always runs.
          codec.stop();
        } catch (Exception ignored) {
        }
        codec.release();
      }
      extractor.release();
    }
    // 8,000 bytes is a quarter second at 32,000 bytes per second, so shorter output is rejected
    // before normalizing.
    if (output.length() < 8000L)
      throw new Exception("This voice message is too short to transcribe.");
    Pcm.normalize(output);
  }

  /** Errors that end the whole transcription. */
  private static boolean fatal(int code) {
    // These codes end the Job with message(code); other errors let it carry on with whatever was
    // heard.
    return code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
        || code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
        || code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
        || code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
        || code == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS;
  }

  /**
   * Any non-negative code except the permission, no-speech, language and busy codes; the -1 that
   * recognize uses for "text heard" never counts.
   */
  private static boolean retryable(int code) {
    return code >= 0
        && code != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
        && code != SpeechRecognizer.ERROR_NO_MATCH
        && code != SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        && code != SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
        && code != SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
        && code != SpeechRecognizer.ERROR_RECOGNIZER_BUSY
        && code != SpeechRecognizer.ERROR_TOO_MANY_REQUESTS;
  }

  /**
   * Maps a recognizer code to text for the user; unknown codes show the number.
   */
  static String message(int code) {
    return switch (code) {
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
          "Allow Message Center to use the microphone. Android's speech recognizer requires it,"
              + " even for messages.";
      case SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
          "No speech was found in this voice message.";
      case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
              SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
          "Your phone doesn't have offline speech recognition for "
              + Locale.getDefault().getDisplayLanguage()
              + " yet. It may download now; try again in a few minutes.";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
              SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ->
          "The speech recognizer is busy. Try again in a moment.";
      default ->
          "This voice message couldn't be transcribed (speech recognizer error " + code + ").";
    };
  }

  /**
   * Caps the early-stop restarts for one part; the count resets when a part finishes or is retried
   * slower.
   */
  private static final int MAX_RESTARTS = 8;

  /**
   * One second of audio in bytes: 16,000 samples per second × 2 bytes.
   */
  private static final long BACK_UP = 32000L;
  /**
   * 0.2 s of audio (6,400 / 32,000), subtracted along with PADDING when Job estimates a part's
   * length in seconds.
   */
  private static final long LEAD = 6400L;

  /** Silence around each part, in bytes. */
  private static final long PADDING = 32000L;

  /** Receives what one session heard, its error code or -1, and how far the audio was fed. */
  private interface Heard {
    /**
     * stoppedAt is the file offset the feeder reached, or the file length if feeding never
     * started.
     */
    void heard(List<String> pieces, int error, long stoppedAt);
  }

  /** Starts listening at a byte offset and calls back on the main thread with parts heard. */
  private static void recognize(
      Context context,
      File pcm,
      long from,
      float speed,
      List<String> names,
      boolean extras,
      Heard done) {
    long session = Perf.start();
    ParcelFileDescriptor[] pipe;
    try {
      pipe = ParcelFileDescriptor.createPipe();
    } catch (Exception error) {
      // With no pipe, the session reports at the end of the file, so Job never restarts this part
      // from an offset.
      done.heard(new ArrayList<>(), SpeechRecognizer.ERROR_CLIENT, pcm.length());
      return;
    }
    // Each session gets a fresh on-device recognizer, which report destroys.
    SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
    // Audio comes from the pipe's read end in the 16 kHz mono 16-bit format decode produces; the
    // segmented session returns text through onSegmentResults until onEndOfSegmentedSession.
    Intent intent =
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(
                RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                android.media.AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, Pcm.RATE)
            .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Formatting and name biasing are left out on a retry.
    if (extras) {
      intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, "quality");
      intent.putExtra(RecognizerIntent.EXTRA_MASK_OFFENSIVE_WORDS, false);
      if (names != null && !names.isEmpty())
        intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, new ArrayList<>(names));
    }

    // Single-element arrays let the listener and the lambdas share mutable state.
    List<String> heard = new ArrayList<>();
    String[] currentPartial = {""};
    boolean[] reported = {false};
    // Set once the audio starts being fed.
    AtomicBoolean playing = new AtomicBoolean();
    // Tells the feeder thread to stop writing once the session has reported.
    AtomicBoolean playbackStopped = new AtomicBoolean();
    // How far into the file the audio has been fed.
    AtomicLong fed = new AtomicLong(from);
    // Holders let report cancel timers that are defined after it.
    Runnable[] ceiling = new Runnable[1];
    Runnable[] declare = new Runnable[1];
    IntConsumer report =
        error -> {
          // Runs at most once per session, however many callbacks or timers fire.
          if (reported[0]) return;
          reported[0] = true;
          Perf.end("recognize", session);
          playbackStopped.set(true);
          main.removeCallbacks(ceiling[0]);
          main.removeCallbacks(declare[0]);
          try {
            recognizer.destroy();
          } catch (Exception ignored) {
          }
          try {
            pipe[0].close();
            // With no feeder started, nothing else closes the write end.
            if (!playing.get()) pipe[1].close();
          } catch (Exception ignored) {
          }
          // A partial not yet replaced by a segment or final result is kept, so it is not lost.
          if (!currentPartial[0].isEmpty()) heard.add(currentPartial[0]);
          // -1 signals that text was heard; the error code reaches Job only when nothing was
          // heard.
          int code = heard.isEmpty() ? error : -1;
          // If feeding never started, the whole file counts as consumed, which keeps Job from
          // restarting at an offset.
          long at = playing.get() ? fed.get() : pcm.length();
          done.heard(heard, code, at);
        };
    Intent retryIntent = intent;
    Runnable startPlayback =
        () -> {
          // Both onReadyForSpeech and the 1.5 s fallback call this; compareAndSet lets only the
          // first one start a feeder.
          if (!playing.compareAndSet(false, true)) return;
          player.execute(
              () -> {
                // 3,200 bytes is 0.1 s of audio, so pacing is checked ten times per second of
                // sound.
                byte[] buffer = new byte[3200];
                try (RandomAccessFile input = new RandomAccessFile(pcm, "r");
                    OutputStream output =
                        new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                  // a quarter second of silence before the audio
                  output.write(new byte[8_000]);
                  input.seek(from);
                  long pacingStart = SystemClock.elapsedRealtime();
                  long haveSent = 0;
                  while (!playbackStopped.get()) {
                    int n = input.read(buffer);
                    if (n <= 0) break;
                    output.write(buffer, 0, n);
                    fed.addAndGet(n);
                    haveSent += n;
                    // Feed at the chosen speed times real time.
                    long evenAt = Math.round(haveSent * 1000.0 / (speed * 32000.0));
                    // Sleeping only when ahead of schedule lets the feeder catch up after a
                    // stalled write.
                    long wait = pacingStart + evenAt - SystemClock.elapsedRealtime();
                    if (wait > 0) Thread.sleep(wait);
                  }
                } catch (Exception ignored) {
                }
              });
        };
    // Backstop in case the recognizer never reports an end.
    ceiling[0] = () -> report.accept(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    // Fallback that starts feeding if onReadyForSpeech has not come within 1.5 s.
    declare[0] = startPlayback;

    recognizer.setRecognitionListener(
        new RecognitionListener() {
          @Override
          public void onReadyForSpeech(Bundle params) {
            // Cancels the fallback; startPlayback would ignore a second call anyway.
            main.removeCallbacks(declare[0]);
            startPlayback.run();
          }

          @Override
          public void onBeginningOfSpeech() {}

          @Override
          public void onRmsChanged(float rmsdB) {}

          @Override
          public void onBufferReceived(byte[] buffer) {}

          @Override
          public void onEndOfSpeech() {}

          // Keeps only the top match, trimmed and non-blank, and always clears the pending partial
          // because the result replaces it.
          private void add(Bundle results) {
            ArrayList<String> matches =
                results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty() && !matches.get(0).trim().isEmpty())
              heard.add(matches.get(0).trim());
            currentPartial[0] = "";
          }

          @Override
          public void onSegmentResults(Bundle results) {
            add(results);
          }

          @Override
          public void onEndOfSegmentedSession() {
            // This code matters only when nothing was heard, where it reads as no speech.
            report.accept(SpeechRecognizer.ERROR_NO_MATCH);
          }

          @Override
          public void onResults(Bundle results) {
            add(results);
            report.accept(SpeechRecognizer.ERROR_NO_MATCH);
          }

          @Override
          public void onError(int error) {
            if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
              try {
                // Asks for the missing language model; the session still ends with this error,
                // which tells the user to try again later.
                recognizer.triggerModelDownload(retryIntent);
              } catch (Exception ignored) {
              }
            }
            report.accept(error);
          }

          @Override
          public void onPartialResults(Bundle partial) {
            ArrayList<String> partials =
                partial == null
                    ? null
                    : partial.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
            // Keeps only the latest non-blank partial; report adds it if no final result replaces
            // it.
            if (partials != null
                && !partials.isEmpty()
                && !partials.get(0).trim().isEmpty())
              currentPartial[0] = partials.get(0).trim();
          }

          @Override
          public void onEvent(int eventType, Bundle params) {}
        });
    // Give up 20 s after the rest of the audio should have been fed.
    main.postDelayed(ceiling[0], Math.round((pcm.length() - from) * 1000.0
        / (speed * 32000.0)) + 20_000);
    main.postDelayed(declare[0], 1_500);
    try {
      // If startListening throws, the session ends through report with a client error.
      recognizer.startListening(retryIntent);
    } catch (Exception error) {
      report.accept(SpeechRecognizer.ERROR_CLIENT);
    }
  }

  /** Transcribes the parts one after another. */
  private static final class Job {
    private final Context context;
    private final List<File> parts;
    private final String mediaId;
    private final List<String> names;
    private final Progress progress;
    private final Done done;
    /**
     * Feed-speed multiplier that starts at Speed.now and is lowered only when a part yields too
     * little text.
     */
    private float speed;
    /**
     * Set once the speed has been lowered, so that speed is not saved as one that works.
     */
    private boolean slowedDown;
    private final boolean english = Locale.getDefault().getLanguage().equals("en");
    /**
     * Text from finished parts, in order.
     */
    private final List<String> pieces = new ArrayList<>();
    /**
     * Text from the current part's sessions, restarts included; it is discarded if the part is
     * retried slower.
     */
    private final List<String> heardHere = new ArrayList<>();
    /**
     * Index of the part being transcribed.
     */
    private int at;
    /**
     * Byte offset in the current part where the next session starts feeding.
     */
    private long from;
    private int restarts;
    /**
     * Cleared after the first retryable empty failure and never set back, so every later session
     * in this job runs without extras.
     */
    private boolean useExtras = true;

    Job(Context context, List<File> parts, String mediaId, List<String> names, Progress progress, Done done) {
      this.context = context;
      this.parts = parts;
      this.mediaId = mediaId;
      this.names = names;
      this.progress = progress;
      this.done = done;
      this.speed = Speed.now(prefs(context));
    }

    /**
     * Each call runs one session, and its callback either retries without extras, restarts the
     * same part from an offset, retries it slower, or moves on, so the parts run strictly in
     * order.
     */
    void next() {
      if (at >= parts.size()) {
        finish("");
        return;
      }
      if (progress != null) progress.at(at, parts.size());
      TranscribeService.progress(context, at, parts.size());
      File file = parts.get(at);
      recognize(
          context, file, from, speed, names, useExtras,
          (results, error, heard) -> {
            // The error steers the flow only when the session heard nothing; when text was heard
            // it is -1.
            if (results.isEmpty() && error >= 0) {
              // Formatting and bias can be what the recognizer choked on.
              if (useExtras && retryable(error)) {
                // The retry keeps the same part and the same offset.
                useExtras = false;
                next();
                return;
              }
              // Non-fatal errors such as no match fall through and are treated like a session that
              // heard nothing.
              if (fatal(error)) {
                finish(message(error));
                return;
              }
            }
            heardHere.addAll(results);
            // If the recognizer stopped well before the end of the part,
            // restart a little before where it stopped.
            long missed = file.length() - PADDING - heard;
            // Backs up one second before the stop point, but at least half a second past the last
            // start, so each restart moves forward. Example: from 0, heard 160,000 gives
            // max(16,000, 128,000) = 128,000.
            long backUp = Math.max(from + BACK_UP / 2, heard - BACK_UP);
            // Restarts only if more than half a second was missed, restarts remain, and the new
            // start lies before the padding.
            if (missed > BACK_UP / 2 && restarts < MAX_RESTARTS && backUp < file.length() - PADDING) {
              from = backUp;
              restarts++;
              next();
              return;
            }
            // Too little text for the audio's length: retry the part slower.
            double seconds = (file.length() - PADDING - LEAD) / 32000.0;
            // Only a speed above 1 can be lowered; at speed 1, thin text is accepted.
            if (speed > 1f && Speed.thin(heardHere, seconds)) {
              speed = Speed.slower(prefs(context), speed);
              slowedDown = true;
              heardHere.clear();
              // The whole part is redone from its start at the new speed.
              from = 0;
              restarts = 0;
              next();
              return;
            }
            pieces.addAll(heardHere);
            heardHere.clear();
            // A finished part file is deleted at once; finish deletes any parts that remain.
            file.delete();
            at++;
            from = 0;
            restarts = 0;
            next();
          });
    }

    /**
     * The error is empty on normal completion; after a fatal error, any text already gathered from
     * earlier parts is still saved and returned.
     */
    private void finish(String error) {
      stopped(context);
      timing(parts.size());
      // This also removes parts never reached after a fatal error.
      for (File leftover : parts) leftover.delete();
      String text = TranscriptText.join(pieces, english);
      if (!error.isEmpty() && text.isEmpty()) {
        done.done("", error);
        return;
      }
      if (text.isEmpty()) {
        done.done("", "No speech was found in this voice message.");
        return;
      }
      // Stored under the media id, so a later transcribe returns it without decoding.
      prefs(context).edit().putString(mediaId, text).apply();
      // Only remember the speed if it worked without slowing down.
      if (!slowedDown && parts.size() > 0) Speed.worked(prefs(context), speed);
      done.done(text, "");
    }
  }

  interface Progress {
    void at(int finished, int total);
  }
}
