/*
 * Robolectric tests for attachments in a chat, run with native graphics so image bytes really
 * decode. Each test seeds the phone fixture through attachment(...) with bytes read from files
 * under the test resources, opens the chat, and then uses settle to wait on decoding and the
 * phone's answers before checking image views, dialogs, started intents, the clipboard or the
 * stores. HTML bytes labelled as a JPEG take the cannot-open path, and removing a media- entry
 * from the fixture leaves a message whose media the phone can no longer return.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs E1–E7: attachments shown, viewed, played and sent; HEIC photos; contact cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairedMediaTest extends PairedHost {

    /**
     * The path is relative to the working directory, so these tests only find their media when run
     * from the module's root.
     */
    static byte[] media(String name) throws Exception { return Files.readAllBytes(Path.of("src/test/resources/media", name)); }

    /**
     * Two overloads let the same lookups run over an activity or a dialog such as the viewer or
     * the media list.
     */
    static View root(Activity screen) { return screen.getWindow().getDecorView(); }

    static View root(Dialog dialog) { return dialog.getWindow().getDecorView(); }

    /**
     * True only when an ImageView found by that name has a drawable, so both a missing view and
     * one still decoding count as not shown.
     */
    static boolean shows(View root, String name) {
        ImageView image = find(root, ImageView.class, name);
        return image != null && image.getDrawable() != null;
    }

    /** Lets the decoding thread and the phone answer until done. */
    static void settle(java.util.function.BooleanSupplier done) throws Exception { waitFor("the pictures", done); }

    /**
     * Seeds a photo, a sticker, an undecodable file, a GIF, a shared place and a photo the phone
     * has lost, then checks how each bubble shows and that asking for a full photo fetches it.
     */
    @Test public void e1_bubblesShowPicturesStickersAndWhatThePhoneStillHas() throws Exception {
        phone(data -> {
            attachment(data, "c1", "p1", 3, "beach.jpg", "image/jpeg", media("photo.jpg"));
            attachment(data, "c1", "p2", 2, "sticker.png", "image/png", media("sticker.png"));
            attachment(data, "c1", "p3", 1, "broken.jpg", "image/jpeg", "<html>gone</html>".getBytes());
            attachment(data, "c1", "p4", 1, "wave.gif", "image/gif", media("wave.gif"));
            // A shared place whose map came without a preview.
            attachment(data, "c1", "p5", 1, "map.jpg", "image/jpeg", media("photo.jpg"));
            org.json.JSONArray chat = data.getJSONObject("messages").getJSONArray("c1");
            // The newest message in the chat is the place just added; its media is moved inside a
            // locationContent with its own text, making it a shared place.
            JSONObject place = chat.getJSONObject(chat.length() - 1).getJSONArray("messageInfo").getJSONObject(0);
            place.put("locationContent", new JSONObject().put("messageContent", new JSONObject().put("content", "Pier 39"))
                    .put("mediaContent", place.remove("mediaContent")));
            // One the phone no longer has.
            attachment(data, "c1", "p6", 1, "lost.jpg", "image/jpeg", media("photo.jpg"));
            data.getJSONObject("media").remove("media-p6");
        });
        // Full photos are turned on before the chat opens.
        app.getSharedPreferences("paired", 0).edit().putBoolean("full_photos", true).apply();
        PairedActivity screen = chat("c1");
        // All four conditions are waited on together, since each resolves on its own thread or
        // phone reply; lastBadFile being set shows the broken file was recorded.
        settle(() -> shows(root(screen), "beach.jpg") && shows(root(screen), "sticker.png") && Diagnostics.lastBadFile() != null
                && find((View) find(root(screen), TextView.class, "📍 Pier 39").getParent(), ImageView.class, null).getDrawable() != null);
        // Checking the parent's background separates a bubbled photo, which has one, from the
        // sticker, which has none.
        assertNotNull(((View) find(root(screen), ImageView.class, "beach.jpg").getParent()).getBackground());
        // A sticker stands without a bubble.
        assertNull(((View) find(root(screen), ImageView.class, "sticker.png").getParent()).getBackground());
        assertTrue(texts(root(screen)).stream().anyMatch(t -> t.getText().toString().startsWith("This file couldn't be opened (")));
        settle(() -> find(root(screen), TextView.class, "This attachment isn't available anymore.") != null);
        // A GIF moves, and keeps moving when the chat fills again.
        Phone.otherSide("text", "c1", "Nice one");
        // The incoming text refills the list; the GIF must still hold an AnimatedImageDrawable
        // afterwards.
        settle(() -> find(root(screen), TextView.class, "Nice one") != null
                && find(root(screen), ImageView.class, "wave.gif").getDrawable() instanceof android.graphics.drawable.AnimatedImageDrawable);

        // The menu photo came as a thumbnail only: the phone sends the full one when asked.
        tap(root(screen), "Ask your phone for the full photo");
        // Waits until message s3's first media has a cache file as MediaCache.file names it with
        // false, then checks the ask button is gone.
        settle(() -> MediaCache.file(app, PairedProtocol.media(PairedService.sharedStore().message("s3")).get(0), false).isFile());
        assertNull(find(root(screen), TextView.class, "Ask your phone for the full photo"));
    }

    /**
     * Walks the viewer from the photo to a lost one, a HEIC and an undecodable file, checking
     * copy, share, the swipe and the HEIC size.
     */
    @Test public void e2_e4_theViewerSwipesSharesCopiesAndDecodesHeic() throws Exception {
        // Android's part: the HEVC sandbox service, bound as the system would bind it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HevcDecoderService.class),
                Robolectric.buildService(HevcDecoderService.class).create().get().onBind(null));
        phone(data -> {
            attachment(data, "c1", "p1", 4, "beach.jpg", "image/jpeg", media("photo.jpg"));
            attachment(data, "c1", "p4", 3, "lost.jpg", "image/jpeg", media("photo.jpg"));
            data.getJSONObject("media").remove("media-p4");
            attachment(data, "c1", "p2", 2, "photo.heic", "image/heic", media("photo.heic"));
            attachment(data, "c1", "p3", 1, "broken.jpg", "image/jpeg", "<html>gone</html>".getBytes());
        });
        PairedActivity screen = chat("c1");
        tap(root(screen), "beach.jpg");
        // Tapping the photo opens the viewer at position 2 of 5, and the wait lasts until its
        // image has decoded.
        settle(() -> ShadowDialog.getLatestDialog() != null && find(root(ShadowDialog.getLatestDialog()), TextView.class, "2 of 5") != null
                && find(root(ShadowDialog.getLatestDialog()), ZoomImageView.class, null).getDrawable() != null);
        Dialog viewer = ShadowDialog.getLatestDialog();
        tap(root(viewer), "Copy text");
        assertEquals("Sunset pier", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tap(root(viewer), "Share");
        // Share starts a chooser; the wrapped intent carries the photo as a content URI.
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("content", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getScheme());

        // The next one is gone from the phone: the beach stays neither on screen nor in Share.
        ZoomImageView zoom = find(root(viewer), ZoomImageView.class, null);
        // Laying the view out at 720 by 1280 gives the drag a width to measure against, so a
        // 400-pixel drag counts as a swipe to the next item.
        zoom.layout(0, 0, 720, 1280);
        drag(zoom, -400, true);
        // A finger that lands while the photo flies off doesn't stop the move.
        long now = android.os.SystemClock.uptimeMillis();
        // A down and then a cancel arrive mid-swipe; the settle below still reaches the next item,
        // with the view back at zero translation and no drawable.
        zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 360, 10, 0));
        zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_CANCEL, 360, 10, 0));
        settle(() -> find(root(viewer), TextView.class, "This attachment isn't available anymore.") != null);
        assertEquals(0f, zoom.getTranslationX(), 0f);
        assertNull(zoom.getDrawable());
        tap(root(viewer), "Share");
        // With nothing shown, Share starts no activity, so the previous photo cannot leak out.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The next photo is a HEIC: it decodes through the sandbox to its own size.
        drag(zoom, -400, true);
        // The HEIC fixture decodes to 96 by 64, its own size, through the sandbox service.
        settle(() -> find(root(viewer), TextView.class, "4 of 5") != null && zoom.getDrawable() != null
                && ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth() == 96);
        assertEquals(64, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getHeight());
        // The last one won't open: the viewer says so, as its bubble does.
        drag(zoom, -400, true);
        settle(() -> texts(root(viewer)).stream().anyMatch(t -> t.getText().toString().startsWith("This file couldn't be opened (")));
        assertNull(zoom.getDrawable());
        // The beach came without a preview: its bubble keeps the photo the tap loaded.
        viewer.dismiss();
        // After the viewer closes, the photo's bubble shows the picture that opening it loaded.
        settle(() -> shows(root(screen), "beach.jpg"));
    }

    /**
     * Plays a clip inline, then checks the full-screen intent carries muted, a position of 0 and
     * the file name.
     */
    @Test public void e3_aVideoPlaysInlineThenFullScreen() throws Exception {
        phone(data -> attachment(data, "c1", "p1", 3, "clip.mp4", "video/mp4", media("clip.mp4")));
        PairedActivity screen = chat("c1");
        tap(root(screen), "Play video");
        settle(() -> find(root(screen), View.class, "Full screen") != null);
        tap(root(screen), "Full screen");
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getBooleanExtra(VideoPlayerActivity.MUTED, false));
        assertEquals(0, full.getIntExtra(VideoPlayerActivity.AT, -1));
        // Shared or saved from there under its own name.
        assertEquals("clip.mp4", full.getStringExtra("name"));
    }

    /**
     * A contact card's call button builds a tel URI with the plus sign percent-encoded as %2B, and
     * its text button opens the chat with that number.
     */
    @Test public void e5_aContactCardCallsAndTexts() throws Exception {
        PairedActivity screen = chat("c3");
        settle(() -> find(root(screen), TextView.class, "👤 Dr. Priya Shah") != null);
        tap(root(screen), "Call +16505550177");
        assertEquals("tel:%2B16505550177", shadowOf(app).getNextStartedActivity().getDataString());
        tap(root(screen), "Text +16505550177");
        settle(() -> find(root(screen), TextView.class, "Bright Smiles Dental") != null);
    }

    /**
     * Sends a picked photo at the Standard tier, sends a shared video through the same dialog,
     * then fails an attachment whose saved copy is gone and removes it.
     */
    @Test public void e6_c8_sendingPhotosAndVideosWithRetryAndRemove() throws Exception {
        // The host's Os.link makes no file, so the sent copy is fetched back rather than kept.
        app.getSharedPreferences("paired", 0).edit().putBoolean("full_photos", true).apply();
        PairedActivity screen = chat("c3");
        // The picked file is written into the media cache directory and handed back as a
        // MediaProvider URI, as a picker result would be.
        File picked = new File(MediaCache.dir(app), "picked.jpg");
        Files.write(picked.toPath(), media("photo.jpg"));
        tap(root(screen), "Attach");
        pick("Photo or video");
        // receiveResult answers the picker intent the Attach flow started, after which the tier
        // dialog is awaited.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(MediaProvider.uri(picked, "beach.jpg")));
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Sam's is an SMS chat: every tier keeps to MMS's budget.
        pick("Send · Standard (up to 950 KB)");
        settle(() -> PairedService.sharedStore().messages("c3", 10).toString().contains("beach.jpg"));
        // The send finishes once the bubble shows the photo and no job for this chat is left in
        // MediaOutbox.
        settle(() -> shows(root(screen), "beach.jpg") && new MediaOutbox(app).forChat("c3").isEmpty());

        // A video shared from another app goes through VideoPrep on its way out.
        File clip = new File(MediaCache.dir(app), "clip.mp4");
        Files.write(clip.toPath(), media("clip.mp4"));
        PairedActivity shared = open(new Intent(app, PairedActivity.class).setAction(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, MediaProvider.uri(clip, "clip.mp4")).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-c3")).get();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pick("Send · Standard");
        settle(() -> PairedService.sharedStore().messages("c3", 10).toString().contains("clip.mp4"));
        assertTrue(shared.getWindow() != null);

        // An attachment whose saved file is gone fails, and Remove takes it away.
        File lost = File.createTempFile("lost", ".jpg");
        // enqueue returns the job with the path of the outbox's own copy in "file"; deleting that
        // copy, not the temp file, is what triggers the missing-attachment error on flush.
        JSONObject job = new MediaOutbox(app).enqueue("c3", lost, "lost.jpg", "image/jpeg", "", "", "standard", false, null);
        new File(job.getString("file")).delete();
        PairedService.flushAttachments(app);
        settle(() -> find(root(screen), TextView.class, "Not sent • Tap for options: The saved attachment is missing. Choose it again.") != null);
        tap(root(screen), "📎 lost.jpg");
        pick("Remove");
        assertNull(find(root(screen), TextView.class, "📎 lost.jpg"));
    }

    /**
     * Opens the Media and links list for a chat holding a photo, a file whose bundled preview is
     * not a picture, and a link, then checks a tap there marks the message in the chat.
     */
    @Test public void e7_aChatsMediaAndLinksOpenTheirMessage() throws Exception {
        phone(data -> {
            attachment(data, "c1", "p1", 3, "beach.jpg", "image/jpeg", media("photo.jpg"));
            // Its preview came with the message but is no picture.
            attachment(data, "c1", "p2", 2, "broken.jpg", "image/jpeg", "<html>gone</html>".getBytes());
            org.json.JSONArray chat = data.getJSONObject("messages").getJSONArray("c1");
            // The base64 preview decodes to HTML, so the list has to fall back to loading the file
            // itself before it can show this item.
            chat.getJSONObject(chat.length() - 1).getJSONArray("messageInfo").getJSONObject(0).getJSONObject("mediaContent")
                    .put("mediaData", java.util.Base64.getEncoder().encodeToString("<html>gone</html>".getBytes()));
        });
        PairedActivity screen = chat("c1");
        Phone.otherSide("text", "c1", "Menu at https://luigis.example/menu");
        settle(() -> find(root(screen), TextView.class, "Menu at https://luigis.example/menu") != null);
        // The photo came without a preview: its bubble and its cell say what it is.
        assertNotNull(find(root(screen), TextView.class, "Photo · Tap to load"));
        tap(root(screen), "Media and links");
        View list = root(ShadowDialog.getLatestDialog());
        assertTrue(shows(list, "beach.jpg"));
        settle(() -> shows(list, "broken.jpg"));
        assertNotNull(find(list, TextView.class, "Menu at https://luigis.example/menu"));
        find(list, ImageView.class, "beach.jpg").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the jump back to the chat, where the photo's message must now be marked.
        assertTrue(PairedMessagesTest.marked(find(root(screen), ImageView.class, "beach.jpg")));
    }
}
