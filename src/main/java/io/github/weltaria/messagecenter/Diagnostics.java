/*
 * Keeps a rolling journal of app problems in diagnostics.txt under the app's files directory and
 * packs it into a report zip. init must run first: until it stores the application context, note
 * does nothing, and it also chains an uncaught-exception handler that journals a crash before
 * passing it on. badFile records the last file that failed to open, and buildReport bundles a
 * description, device details, the journal, recent log output for this process and, if asked, that
 * file.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// What is otherwise invisible - a thrown error, a file that would not open - gets a dated line in
// a small file. A report built by the user carries that file with it.
final class Diagnostics {
    /**
     * Journal length in lines; older lines are dropped on each write.
     */
    private static final int KEEP = 300;
    /**
     * Volatile so a value set on one thread is seen by note and the crash handler on any other.
     */
    private static volatile Context app;
    private static volatile File lastBadFile;

    static void init(Context context) {
        // Only the first call installs the handler, so repeated calls do not stack handlers.
        if (app != null) return;
        app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, died) -> {
            StringWriter trace = new StringWriter();
            died.printStackTrace(new PrintWriter(trace));
            note("CRASH on " + thread.getName() + ": " + trace);
            // The previous handler still runs after the journal write, keeping the platform's
            // normal crash handling.
            if (previous != null) previous.uncaughtException(thread, died);
        });
    }

    /**
     * Synchronized so concurrent calls do not interleave the read, append and rewrite of the whole
     * file.
     */
    static synchronized void note(String line) {
        Context context = app;
        if (context == null) return;
        try {
            File journal = new File(context.getFilesDir(), "diagnostics.txt");
            List<String> lines = new ArrayList<>();
            if (journal.isFile()) lines.addAll(Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8));
            lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date()) + "  " + line.replace('\n', '\u2028'));
            if (lines.size() > KEEP) lines = lines.subList(lines.size() - KEEP, lines.size());
            Files.write(journal.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Failures to write the journal are ignored.
        }
    }

    // Remembers the file so a later report can include it.
    static void badFile(File file, String problem) {
        lastBadFile = file;
        note("Couldn't open " + file.getName() + ": " + problem);
    }

    static File lastBadFile() {
        File file = lastBadFile;
        // Returns null once the recorded path no longer is a regular file.
        return file != null && file.isFile() ? file : null;
    }

    // Writes the report as a zip file in the media cache and returns it.
    static File buildReport(Context context, String what, String shown, boolean offerBadFile)
            throws Exception {
        // Named by the current minute; a second report within that minute reuses the same name.
        File out = new File(MediaCache.dir(context), "message-center-report-"
                + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            put(zip, "about.txt", ("What happened: " + (what.isEmpty() ? "(not described)" : what)
                    + "\n\nMessage Center 1.5.25 (96)"
                    + "\nPhone: " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                    + Build.DISPLAY + "\n" + shown + "\n").getBytes(StandardCharsets.UTF_8));
            File journal = new File(context.getFilesDir(), "diagnostics.txt");
            // With no journal written yet, the zip simply has no journal entry.
            if (journal.isFile()) put(zip, "journal.txt", Files.readAllBytes(journal.toPath()));
            put(zip, "log.txt", log());
            File bad = offerBadFile ? lastBadFile() : null;
            // Only files up to 25 MB are attached.
            if (bad != null && bad.length() <= 25 * 1024 * 1024) {
                put(zip, "file-that-would-not-open-" + bad.getName(), Files.readAllBytes(bad.toPath()));
            }
        }
        return out;
    }

    private static byte[] log() {
        try {
            // -d dumps and exits, -t keeps the last 1500 lines and --pid limits output to this
            // process; stderr is merged into the same stream.
            Process logcat = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "1500",
                    "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
            try (InputStream in = logcat.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            // A failure becomes the entry's text, so the report is still built.
            return ("Couldn't read the log: " + e).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Each entry is written whole from memory, so an attached file is read fully before zipping.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
