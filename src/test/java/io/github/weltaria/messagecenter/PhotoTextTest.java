/*
 * Robolectric tests for PhotoText, which keeps the text read from a downloaded photo for each
 * message and part, drops it by message, by chat or entirely, and feeds the chat search of
 * PairedStore. photo() writes a small JPEG whose EXIF image description holds the words the tests
 * expect PhotoText.text to return. A "photo_text" flag in the "paired" preferences turns keeping
 * off.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTextTest {
    final Application app = RuntimeEnvironment.getApplication();

    File photo(String description) throws Exception {
        File file = File.createTempFile("photo", ".jpg", app.getCacheDir());
        // ImageIO writes a black 8×8 JPEG, and ExifInterface then stores the description inside
        // it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description);
        exif.saveAttributes();
        return file;
    }

    static JSONObject media(String chat, String message, String mime) throws Exception {
        // Every part is "p1", so a second download for the same message hits a part already known.
        return new JSONObject().put("_chat", chat).put("_message", message).put("_part", "p1").put("mimeType", mime);
    }

    @Test public void keepsAPhotoTextOncePerPartUntilRemoved() throws Exception {
        PhotoText.downloaded(app, media("c1", "m1", "image/jpeg"), photo("Receipt total 42"));
        assertEquals("Receipt total 42", PhotoText.text(app, "m1"));
        // A known part is not read again, even if the file changed.
        PhotoText.downloaded(app, media("c1", "m1", "image/jpeg"), photo("other words"));
        assertEquals("Receipt total 42", PhotoText.text(app, "m1"));
        PhotoText.downloaded(app, media("c1", "m2", "image/jpeg"), photo("boarding pass"));
        PhotoText.downloaded(app, media("c2", "m3", "image/jpeg"), photo("menu"));
        // A video/mp4 mime type is not read, even though the file is a photo with a description.
        PhotoText.downloaded(app, media("c2", "m4", "video/mp4"), photo("not a photo"));
        assertEquals("", PhotoText.text(app, "m4"));
        PhotoText.removeMessage(app, "m2");
        assertEquals("", PhotoText.text(app, "m2"));
        // Removing chat c1 clears m1, while m3 in c2 keeps its text.
        PhotoText.removeChat(app, "c1");
        assertEquals("", PhotoText.text(app, "m1"));
        assertEquals("menu", PhotoText.text(app, "m3"));
        PhotoText.clear(app);
        assertEquals("", PhotoText.text(app, "m3"));
        // An unreadable file is no error.
        PhotoText.downloaded(app, media("c", "m5", "image/png"), new File(app.getCacheDir(), "missing.png"));
    }

    @Test public void chatSearchFindsAPhotoByItsWords() throws Exception {
        try (PairedStore store = new PairedStore(app)) {
            // The message must be stored first so the search has a row to return for m1.
            store.message(new JSONObject().put("messageID", "m1").put("conversationID", "c1").put("timestamp", 1000)
                    .put("messageInfo", new org.json.JSONArray()), store.snapshot(), false);
            PhotoText.downloaded(app, media("c1", "m1", "image/jpeg"), photo("Receipt total 42"));
            // The lower-case query "receipt" finds text stored as "Receipt total 42", so matching
            // ignores case.
            assertEquals("m1", store.search("c1", "receipt", 10).get(0).optString("messageID"));
        }
    }

    @Test public void keepsNothingWhileTheSettingIsOff() throws Exception {
        // commit writes synchronously, so the setting is off before downloaded reads it.
        app.getSharedPreferences("paired", 0).edit().putBoolean("photo_text", false).commit();
        PhotoText.downloaded(app, media("c1", "m1", "image/jpeg"), photo("Receipt"));
        assertEquals("", PhotoText.text(app, "m1"));
    }
}
