/*
 * Keeps a persistent queue of outgoing media attachments, each a JSON job whose files are moved
 * into their own folder, with all jobs stored together as one JSON array through a Storage that by
 * default writes a file atomically. Every read and write of that array holds one static lock,
 * rereads the whole array, changes it and saves it back, bumping a version counter on each save. A
 * job's "state" runs from waiting through preparing, uploading and submitting to accepted, then to
 * sent or delivered as matching messages are reconciled. Its caption follows a separate
 * "captionState" track. An "attempt" counter, bumped whenever a stage starts, restarts or is
 * retried, lets change reject updates from a worker holding an older attempt.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LOCK and version are static, so every instance in the process shares one lock and one change
 * counter, even instances built over different Storage.
 */
final class MediaOutbox {
    /**
     * read must return the text of a JSON array, and write replaces the whole stored text; read
     * and save both rely on that contract.
     */
    interface Storage { String read(); void write(String value); }
    /**
     * These strings fill both "state" and "captionState". captionState also uses the literals
     * "none" (no caption) and "pending" (caption not yet queued).
     */
    static final String WAITING = "waiting", PREPARING = "preparing", UPLOADING = "uploading", SUBMITTING = "submitting", ACCEPTED = "accepted", SENT = "sent", DELIVERED = "delivered", FAILED = "failed", UNSURE = "unsure";
    /**
     * Caption grace periods are 3 * 60 * 1000 = 180000 ms when no media echo has been seen and
     * 900000 ms once one has.
     */
    static final long CAPTION_UNTRACKED_MS = 3 * 60 * 1000L, CAPTION_STILL_SENDING_MS = 15 * 60 * 1000L;
    private static final Object LOCK = new Object();
    /**
     * Incremented only inside save, under LOCK, and volatile so version() can be polled without
     * taking the lock.
     */
    private static volatile long version;
    static long version() { return version; }
    private final File directory;
    private final Storage storage;
    /**
     * Jobs live in media-outbox/jobs.json under the app's files directory, and each job's files go
     * in a subfolder named after its id.
     */
    MediaOutbox(Context context) {
        directory = new File(context.getFilesDir(), "media-outbox");
        directory.mkdirs();
        AtomicFile file = new AtomicFile(new File(directory, "jobs.json"));
        storage = new Storage() {
            @Override
            public String read() {
                // A missing file reads as an empty queue so the first run starts empty. Any other
                // failure throws instead of returning "[]", so a later save cannot overwrite
                // unread jobs.
                try { return new String(file.readFully(), StandardCharsets.UTF_8); }
                catch (FileNotFoundException missing) { return "[]"; }
                catch (Exception readFailure) { throw new IllegalStateException("The attachment queue couldn't be read.", readFailure); }
            }
            @Override
            public void write(String value) {
                FileOutputStream out = null;
                try {
                    // AtomicFile writes to a side file and commits it in finishWrite. failWrite
                    // discards the partial write so the previous jobs.json stays intact.
                    out = file.startWrite(); out.write(value.getBytes(StandardCharsets.UTF_8)); file.finishWrite(out);
                } catch (Exception writeFailure) {
                    if (out != null) file.failWrite(out);
                    throw new IllegalStateException("The attachment queue couldn't be saved. Check free space.", writeFailure);
                }
            }
        };
    }
    /**
     * With no directory, remove and clear update only the stored list and erase no job folders.
     */
    MediaOutbox(Storage backing) { storage = backing; directory = null; }
    private List<JSONObject> read() {
        try {
            // A parse failure throws rather than yielding an empty list, for the same reason as
            // the file read: saving an empty list would wipe the stored jobs.
            JSONArray array = new JSONArray(storage.read()); List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
            return out;
        } catch (JSONException failure) { throw new IllegalStateException("The attachment queue needs recovery; it was not discarded.", failure); }
    }
    /**
     * version is bumped only after storage.write returns, so a failed write leaves the counter
     * unchanged.
     */
    private void save(List<JSONObject> jobs) { JSONArray array = new JSONArray(); for (JSONObject job : jobs) array.put(job); storage.write(array.toString()); version++; }
    /**
     * Turns the checked JSONException into an unchecked one so it can be called inside Consumer
     * lambdas.
     */
    static void put(JSONObject job, String key, Object value) { try { job.put(key, value); } catch (Exception failure) { throw new IllegalStateException(failure); } }
    /**
     * A serialize-and-parse round trip gives a deep copy, so later edits to the caller's object do
     * not reach the list being saved.
     */
    private static JSONObject copy(JSONObject job) { try { return new JSONObject(job.toString()); } catch (Exception failure) { throw new IllegalStateException(failure); } }
    List<JSONObject> all() { synchronized (LOCK) { return read(); } }
    /**
     * A job without a "chat" key reads as "", so it is kept only when conversationID is "".
     */
    List<JSONObject> forChat(String conversationID) { List<JSONObject> jobs = all(); jobs.removeIf(job -> !conversationID.equals(job.optString("chat"))); return jobs; }
    /**
     * The returned job is freshly parsed, so editing it changes nothing stored; updates must go
     * through change.
     */
    JSONObject get(String id) { synchronized (LOCK) { for (JSONObject job : read()) if (id.equals(job.optString("id"))) return job; return null; } }
    /**
     * Appends without checking for an existing job with the same id.
     */
    void record(JSONObject job) { synchronized (LOCK) { List<JSONObject> jobs = read(); jobs.add(copy(job)); save(jobs); } }
    JSONObject enqueue(String conversationID, File attachment, String mediaName, String mime, String caption, String replyTo, String quality, boolean mms, PhotoPrep.Ready prepared) throws Exception {
        return enqueue(conversationID, attachment, mediaName, mime, caption, replyTo, quality, mms, false, prepared);
    }
    JSONObject enqueue(String conversationID, File attachment, String mediaName, String mime, String caption, String replyTo, String quality, boolean mms, boolean oneOffSize, PhotoPrep.Ready prepared) throws Exception {
        return enqueue(conversationID, attachment, mediaName, mime, caption, replyTo, quality, mms, oneOffSize, prepared, "");
    }
    /**
     * The attachment and any prepared file are moved, not copied, so on success the caller's paths
     * no longer exist. replacedID null is stored as "".
     */
    JSONObject enqueue(String conversationID, File attachment, String mediaName, String mime, String caption, String replyTo, String quality, boolean mms, boolean oneOffSize, PhotoPrep.Ready prepared, String replacedID) throws Exception {
        String id = UUID.randomUUID().toString(); File dir = new File(directory, id);
        // mkdirs also returns false if the folder already exists, which a fresh random UUID makes
        // unlikely.
        if (!dir.mkdirs()) throw new IOException("There isn't room to save this attachment.");
        File original = new File(dir, "original"); boolean originalMoved = false, preparedMoved = false; File preparedFile = null;
        try {
            Files.move(attachment.toPath(), original.toPath()); originalMoved = true;
            JSONObject job = new JSONObject().put("id", id).put("chat", conversationID).put("file", original.getPath())
                    .put("name", mediaName).put("mime", mime).put("caption", caption).put("reply", replyTo)
                    .put("quality", PhotoQuality.normalize(quality)).put("mms", mms).put("forceSmall", oneOffSize).put("created", System.currentTimeMillis()).put("state", WAITING)
                    .put("captionState", caption.isEmpty() ? "none" : "pending").put("attempt", 0).put("replaces", replacedID == null ? "" : replacedID);
            // If prepared.file is the attachment itself, it has already been moved to "original",
            // so "prepared" points at that path and nothing else moves.
            if (prepared != null && prepared.file.isFile()) {
                preparedFile = prepared.file.equals(attachment) ? original : new File(dir, "prepared");
                if (!prepared.file.equals(attachment)) { Files.move(prepared.file.toPath(), preparedFile.toPath()); preparedMoved = true; }
                job.put("prepared", preparedFile.getPath()).put("preparedName", prepared.name).put("preparedMime", prepared.mime);
            } else if (prepared != null && prepared.file.equals(attachment)) job.put("prepared", original.getPath()).put("preparedName", mediaName).put("preparedMime", mime);
            // The job is recorded only after both moves succeed. If record throws, the catch below
            // moves the files back.
            record(job); return job;
        } catch (Exception failure) {
            // Put the moved files back where the caller had them before giving up.
            if (preparedMoved && preparedFile != null) try { Files.move(preparedFile.toPath(), prepared.file.toPath()); } catch (Exception ignored) {}
            if (originalMoved) try { Files.move(original.toPath(), attachment.toPath()); } catch (Exception ignored) {}
            // delete succeeds only on an empty folder, which it is once both files have been moved
            // back.
            dir.delete(); throw failure;
        }
    }
    // A negative attempt applies the update regardless of the job's current attempt.
    boolean change(String id, long attempt, Consumer<JSONObject> update) {
        synchronized (LOCK) {
            List<JSONObject> jobs = read();
            for (JSONObject job : jobs) if (id.equals(job.optString("id"))) {
                // Only the first job with this id is examined. For example, if the stored attempt
                // is 3, an update tagged 2 is dropped and false is returned.
                if (attempt < 0 || attempt == job.optLong("attempt")) { update.accept(job); save(jobs); return true; }
                break;
            }
            return false;
        }
    }
    JSONObject next() { return next(System.currentTimeMillis()); }
    /**
     * Returns the first job in stored order whose media is waiting or whose caption is ready, so
     * older jobs are served first.
     */
    JSONObject next(long now) {
        synchronized (LOCK) {
            for (JSONObject job : read()) if (WAITING.equals(job.optString("state")) || captionReady(job, now)) return job;
            return null;
        }
    }
    /**
     * True when the job is picked for its caption rather than its media, because the media itself
     * is not waiting.
     */
    static boolean captionNext(JSONObject job, long now) { return !WAITING.equals(job.optString("state")) && captionReady(job, now); }
    static boolean captionReady(JSONObject job, long now) {
        String captionState = job.optString("captionState");
        // A caption already set to waiting, by retry or reconcile, is ready at once without the
        // timer.
        if (WAITING.equals(captionState)) return true;
        if (!"pending".equals(captionState) || job.optString("caption").isEmpty() || job.optString("mediaTmpID").isEmpty() || !ACCEPTED.equals(job.optString("state"))) return false;
        long acceptedAt = job.optLong("acceptedAt"); if (acceptedAt <= 0) return false;
        long grace = job.optString("mediaEcho").isEmpty() ? CAPTION_UNTRACKED_MS : CAPTION_STILL_SENDING_MS;
        // Example: accepted at 1000000 with no media echo, so the job is ready from now = 1180000.
        // With an echo it waits until 1900000.
        return now - acceptedAt >= grace;
    }
    /**
     * Returns the time the caption timer expires, or 0 when no timer applies. Unlike captionReady,
     * it does not require a mediaTmpID.
     */
    static long captionDue(JSONObject job) {
        if (!"pending".equals(job.optString("captionState")) || job.optString("caption").isEmpty() || !ACCEPTED.equals(job.optString("state")) || job.optLong("acceptedAt") <= 0) return 0;
        return job.optLong("acceptedAt") + (job.optString("mediaEcho").isEmpty() ? CAPTION_UNTRACKED_MS : CAPTION_STILL_SENDING_MS);
    }
    JSONObject begin(String id, boolean textStage) {
        // The attempt is bumped whatever its current value, and get returns the new attempt for
        // the worker to tag its later updates with.
        change(id, -1, job -> { put(job, "attempt", job.optLong("attempt") + 1); put(job, "finished", false);
            if (textStage) { put(job, "captionState", SUBMITTING); put(job, "captionError", ""); }
            else { put(job, "error", ""); put(job, "bridgeStarted", false); put(job, "submitTmpID", ""); put(job, "state", PREPARING); put(job, "progress", 0); }});
        return get(id);
    }
    void bridgeStarting(String id, long attempt) { change(id, attempt, job -> put(job, "bridgeStarted", true)); }
    boolean progress(String id, long attempt, String state, int progress, String tmpID) { return change(id, attempt, job -> {
        // Once finish or captionAccepted has run for this attempt, further progress is ignored,
        // though change still returns true.
        if (job.optBoolean("finished")) return;
        if (state.equals("media_accepted")) {
            // acceptedAt is kept from the first acceptance so the caption grace period is not
            // restarted by repeated reports.
            put(job, "mediaTmpID", tmpID); if (job.optLong("acceptedAt") <= 0) put(job, "acceptedAt", System.currentTimeMillis());
            if (!SENT.equals(job.optString("state")) && !DELIVERED.equals(job.optString("state"))) put(job, "state", ACCEPTED);
        } else if (state.equals("caption_submitting")) {
            // Any other state is copied into "state" only while no mediaTmpID exists, so late
            // upload reports cannot pull an accepted job backward.
            if (!job.optString("captionState").equals(ACCEPTED)) { put(job, "captionState", SUBMITTING); put(job, "captionSubmitTmpID", tmpID); }
        } else if (job.optString("mediaTmpID").isEmpty()) { put(job, "state", state); put(job, "progress", progress); if (state.equals(SUBMITTING)) put(job, "submitTmpID", tmpID); }
    }); }
    void prepared(String id, long attempt, PhotoPrep.Ready ready) { change(id, attempt, job -> { put(job, "prepared", ready.file.getPath()); put(job, "preparedName", ready.name); put(job, "preparedMime", ready.mime); }); }
    void finish(String id, long attempt, JSONObject result) { change(id, attempt, job -> {
        // Keeps the existing mediaTmpID when the result has none.
        put(job, "finished", true); put(job, "mediaTmpID", result.optString("mediaTmpID", job.optString("mediaTmpID")));
        if (job.optLong("acceptedAt") <= 0) put(job, "acceptedAt", System.currentTimeMillis());
        // Sent, delivered and failed are left as they are, and any other state becomes accepted.
        if (!SENT.equals(job.optString("state")) && !DELIVERED.equals(job.optString("state")) && !FAILED.equals(job.optString("state"))) put(job, "state", ACCEPTED);
        String captionError = result.optString("captionError");
        // A caption error wins over a caption id. When the result has neither, captionState is
        // left unchanged.
        if (!captionError.isEmpty()) { put(job, "captionState", result.optBoolean("captionUncertain") ? UNSURE : FAILED); put(job, "captionError", captionError); }
        else if (!result.optString("captionTmpID").isEmpty()) { put(job, "captionTmpID", result.optString("captionTmpID")); put(job, "captionState", ACCEPTED); put(job, "captionError", ""); }
    }); }
    void captionAccepted(String id, long attempt, String tmpID) { change(id, attempt, job -> { put(job, "finished", true); put(job, "captionTmpID", tmpID); put(job, "captionState", ACCEPTED); put(job, "captionError", ""); }); }
    /**
     * A job that already has a mediaTmpID is past its media stage, so the failure is charged to
     * the caption. A missing job counts as the media stage.
     */
    void failed(String id, long attempt, String error) { JSONObject job = get(id); failed(id, attempt, error, job != null && !job.optString("mediaTmpID").isEmpty()); }
    void failed(String id, long attempt, String error, boolean textStage) { change(id, attempt, job -> {
        // Errors starting with "Send outcome unknown" become unsure rather than failed.
        put(job, "finished", true); String state = error.startsWith("Send outcome unknown") ? UNSURE : FAILED;
        if (!textStage) { put(job, "state", state); put(job, "error", error); } else { put(job, "captionState", state); put(job, "captionError", error); }
    }); }
    // Runs after a restart: anything that may already have reached Google Messages is marked unsure, the rest is requeued.
    void recover() { synchronized (LOCK) {
        List<JSONObject> jobs = read();
        for (JSONObject job : jobs) { String state = job.optString("state");
            // maybeStarted marks a job whose bridge had started, that never finished and that has
            // no mediaTmpID.
            boolean maybeStarted = job.optBoolean("bridgeStarted") && !job.optBoolean("finished") && job.optString("mediaTmpID").isEmpty();
            boolean hasSubmissionID = !job.optString("submitTmpID").isEmpty() || state.equals(SUBMITTING);
            // Example: bridge started, not finished, no mediaTmpID, but a submitTmpID exists, so
            // the job becomes unsure. Without a submitTmpID it is requeued as waiting.
            if (maybeStarted && hasSubmissionID || state.equals(SUBMITTING)) { put(job, "state", UNSURE); put(job, "error", "The app stopped while this was being submitted. Check Google Messages before retrying."); }
            else if (maybeStarted || state.equals(PREPARING) || state.equals(UPLOADING)) { put(job, "state", WAITING); put(job, "bridgeStarted", false); }
            if (job.optString("captionState").equals(SUBMITTING)) { put(job, "captionState", UNSURE); put(job, "captionError", "The app stopped while the text was being sent. Check Google Messages before retrying."); }
            // Bumping every attempt and setting finished makes any update from a worker that ran
            // before recovery fail the attempt check.
            put(job, "attempt", job.optLong("attempt") + 1); put(job, "finished", true); }
        save(jobs); } }
    /**
     * A media retry drops every id and echo, so the next run submits afresh and reconcile cannot
     * match old messages to it.
     */
    void retry(String id, boolean textStage) { change(id, -1, job -> { put(job, "attempt", job.optLong("attempt") + 1); put(job, "finished", true);
        if (textStage) { put(job, "captionState", WAITING); put(job, "captionSubmitTmpID", ""); put(job, "captionError", ""); }
        else { put(job, "state", WAITING); put(job, "mediaTmpID", ""); put(job, "submitTmpID", ""); put(job, "mediaEcho", ""); put(job, "mediaPresent", false); put(job, "error", ""); }}); }
    boolean reconcile(JSONObject message) {
        String tmpID = message.optString("tmpID"), messageID = message.optString("messageID"), chatID = message.optString("conversationID");
        // With neither id there is nothing to match against, so the lock is never taken.
        if (tmpID.isEmpty() && messageID.isEmpty()) return false;
        List<String> tmpAliases = ReplyReferences.identities(message);
        synchronized (LOCK) {
            List<JSONObject> jobs = read(); boolean changed = false;
            for (JSONObject job : jobs) { if (!chatID.equals(job.optString("chat"))) continue;
                String media = job.optString("mediaTmpID"), caption = job.optString("captionTmpID"), status = PairedProtocol.status(message);
                // Until a final id exists, the submission id is matched, so messages echoed during
                // submission can still be tied to the job.
                if (media.isEmpty()) media = job.optString("submitTmpID"); if (caption.isEmpty()) caption = job.optString("captionSubmitTmpID");
                // A media match means one of the message's identities equals the job's id, or its
                // messageID equals a previously seen echo.
                boolean mediaMatch = !media.isEmpty() && (tmpAliases.contains(media) || !messageID.isEmpty() && messageID.equals(job.optString("mediaEcho")));
                if (mediaMatch) {
                    put(job, "mediaTmpID", media); put(job, "mediaEcho", messageID);
                    put(job, "mediaPresent", job.optBoolean("mediaPresent") || !PairedProtocol.media(message).isEmpty());
                    if (PairedProtocol.failed(message)) { put(job, "state", FAILED); put(job, "error", "Google Messages reports that the attachment failed. Tap for options."); }
                    else if (status.equals("OUTGOING_DELIVERED") || status.equals("OUTGOING_DISPLAYED")) put(job, "state", DELIVERED);
                    else if (status.equals("OUTGOING_COMPLETE") && !DELIVERED.equals(job.optString("state"))) put(job, "state", SENT);
                    // Once the media is sent or delivered, a pending caption is released at once
                    // instead of waiting out its grace period.
                    if ((SENT.equals(job.optString("state")) || DELIVERED.equals(job.optString("state"))) && "pending".equals(job.optString("captionState")) && !job.optString("caption").isEmpty()) put(job, "captionState", WAITING);
                    changed = true;
                }
                if (!caption.isEmpty() && (tmpAliases.contains(caption) || !messageID.isEmpty() && messageID.equals(job.optString("captionEcho")))) {
                    put(job, "captionEcho", messageID);
                    if (PairedProtocol.failed(message)) { put(job, "captionState", FAILED); put(job, "captionError", "Google Messages reports that this text failed."); }
                    changed = true;
                }
            }
            // Saves only when a job matched, so unrelated messages do not bump version.
            if (changed) save(jobs); return changed;
        }
    }
    File sentFile(JSONObject message) {
        String messageID = message.optString("messageID"); List<String> tmpAliases = ReplyReferences.identities(message);
        for (JSONObject job : all()) { String media = job.optString("mediaTmpID"); if (media.isEmpty()) media = job.optString("submitTmpID");
            // A job is skipped unless its mediaEcho equals the messageID or one of the message's
            // identities equals its media id.
            if (messageID.isEmpty() || !messageID.equals(job.optString("mediaEcho"))) if (media.isEmpty() || !tmpAliases.contains(media)) continue;
            String prepared = job.optString("prepared");
            if (prepared.isEmpty()) prepared = job.optString("file");
            // Returns for the first matching job only, preferring the prepared file, and null when
            // that path is not an existing file.
            File file = new File(prepared); return prepared.isEmpty() || !file.isFile() ? null : file;
        }
        return null;
    }
    /**
     * The job folder is erased after the list is saved, so a failed save leaves the files in
     * place.
     */
    void remove(String id) { synchronized (LOCK) { List<JSONObject> jobs = read(); jobs.removeIf(job -> id.equals(job.optString("id"))); save(jobs); if (directory != null) erase(new File(directory, id)); } }
    /**
     * Only subfolders are erased, so jobs.json, just rewritten as an empty array, stays.
     */
    void clear() { synchronized (LOCK) { save(new ArrayList<>()); if (directory != null) { File[] files = directory.listFiles(); if (files != null) for (File file : files) if (file.isDirectory()) erase(file); } } }
    /**
     * Deletes depth-first, since File.delete removes only empty folders.
     */
    private static void erase(File path) { File[] children = path.listFiles(); if (children != null) for (File child : children) erase(child); path.delete(); }
    /**
     * A job is retired once its media is present and sent or delivered, and its caption is empty
     * or echoed and neither failed nor unsure. Each remove rereads the list under the lock.
     */
    void retireCompleted() {
        for (JSONObject job : all()) if (job.optBoolean("mediaPresent") && (SENT.equals(job.optString("state")) || DELIVERED.equals(job.optString("state")))
                && (job.optString("caption").isEmpty() || !job.optString("captionEcho").isEmpty() && !FAILED.equals(job.optString("captionState")) && !UNSURE.equals(job.optString("captionState")))) remove(job.optString("id"));
    }
    /**
     * Any state not listed, including waiting, falls to the queued text, which depends on
     * firstQueued.
     */
    static String label(JSONObject job, boolean firstQueued) {
        switch (job.optString("state")) {
            case SUBMITTING: return "Submitting to Google Messages…";
            // Negative progress is shown as 0%.
            case PREPARING: return job.optString("mime").startsWith("video/") ? "Preparing video • " + Math.max(0, job.optInt("progress")) + "%" : "Preparing photo…";
            case UPLOADING: return "Uploading attachment…";
            case ACCEPTED: return "Waiting for your phone to send…";
            case SENT: return "Sent from your phone";
            case DELIVERED: return "Delivered";
            case FAILED: return "Not sent • Tap for options";
            case UNSURE: return "Send unconfirmed • Tap to check";
            default: return firstQueued ? "Queued to send" : "Saved • waiting for connection";
        }
    }
    static String captionLabel(JSONObject job) {
        String state = job.optString("captionState"); switch (state) {
            case WAITING: return "Text queued"; case SUBMITTING: return "Sending text…";
            case ACCEPTED: return "Text submitted • waiting for your phone"; case FAILED: return "Text not sent • Tap to retry";
            // A caption still pending shows as tap-to-send when the media failed or is unsure, and
            // otherwise as following the attachment.
            case UNSURE: return "Text unconfirmed • Tap to check"; default: return job.optString("state").equals(FAILED) || job.optString("state").equals(UNSURE) ? "Text waits for the attachment • Tap to send it now" : "Text will follow the attachment";
        }
    }
    /**
     * True only while the caption has not yet been queued.
     */
    static boolean captionWaiting(JSONObject job) { return "pending".equals(job.optString("captionState")) && !job.optString("caption").isEmpty(); }
}
