package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs C3, C5, D4, D5, D6, D7, D8 and D10: what a message offers, and finding messages. */
@RunWith(RobolectricTestRunner.class)
public class PairedMessagesTest extends PairedHost {

    static View root(PairedActivity screen) { return screen.getWindow().getDecorView(); }

    static boolean marked(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (v.isActivated()) return true;
        return false;
    }

    String clip() { return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }

    /** Taps the part of a bubble's text that reads what. */
    static void tapSpan(TextView bubble, String what) {
        Spanned text = (Spanned) bubble.getText();
        int at = text.toString().indexOf(what);
        ClickableSpan[] spans = text.getSpans(at, at + what.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(bubble);
    }

    /** Picks the first emoji that a search in the open picker finds. */
    static void pickEmoji(String search) {
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(picker, EditText.class, null).setText(search);
        GridView grid = find(picker, GridView.class, null);
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void d4_theMessageMenu() throws Exception {
        PairedActivity screen = chat("c1");
        TextView asked = find(root(screen), TextView.class, "Are we still on for tonight?");
        asked.performLongClick();
        pick("React");
        pickEmoji("thumbs up");
        waitFor("the reaction under the bubble", () -> find(root(screen), TextView.class, "👍") != null);

        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Copy");
        assertEquals("Are we still on for tonight?", clip());
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Star");
        assertNotNull(find(root(screen), TextView.class, "★"));
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Pin in chat");
        tap(root(screen), "Pinned messages");
        pick("Are we still on for tonight?");
        assertTrue(marked(find(root(screen), TextView.class, "Are we still on for tonight?")));
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Remind me");
        pick("In 1 hour");
        assertNotNull(Reminders.forMessage(app, "s1"));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Save to note");
        assertEquals("Are we still on for tonight?", new Notes(app).list(Notes.personKey("+16505550101")).get(0).text);
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Details");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Kind: RCS"));

        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the message to go", () -> find(root(screen), TextView.class, "Are we still on for tonight?") == null);
        assertNull(PairedService.sharedStore().message("s1"));
    }

    @Test public void d5_repliesShowTheirOriginalAndFindIt() throws Exception {
        biggerPhone();
        PairedActivity screen = chat("c1");
        drag((View) find(root(screen), TextView.class, "Are we still on for tonight?").getParent().getParent().getParent(), 300, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertNotNull(find(root(screen), TextView.class, "Replying to Alex Morgan: Are we still on for tonight?"));
        find(root(screen), EditText.class, null).setText("Yes, still on");
        tap(root(screen), "Send");
        String quote = "↩ Alex Morgan: Are we still on for tonight?";
        waitFor("the quoted original", () -> find(root(screen), TextView.class, quote) != null);
        tap(root(screen), quote);
        assertTrue(marked(find(root(screen), TextView.class, "Are we still on for tonight?")));
        find(root(screen), TextView.class, "Yes, still on").performLongClick();
        pick("Copy reply diagnostics");
        assertTrue(clip().startsWith("Reply reference diagnostics"));

        // An original on an older page is fetched from the phone.
        PairedActivity older = openAt("x1");
        waitFor("the newest page", () -> find(root(older), TextView.class, "Line 40") != null);
        tap(root(older), "↩ An earlier message · tap to find it");
        waitFor("the original", () -> find(root(older), TextView.class, "Line 2") != null);
        assertTrue(marked(find(root(older), TextView.class, "Line 2")));
    }

    @Test public void d6_richTextOpensWhereItPoints() throws Exception {
        app.getSharedPreferences("paired", 0).edit().putString("maps_app", "com.example.maps").apply();
        PairedActivity screen = chat("c1");
        String url = "https://shop.example/order";
        // The page was fetched before: its card comes from the cache.
        File cache = new File(app.getCacheDir(), "links-v2");
        cache.mkdirs();
        Files.writeString(new File(cache, MediaCache.hash(url) + ".json").toPath(),
                new JSONObject().put("url", url).put("title", "Your order").put("site", "shop.example").toString());
        Phone.otherSide("text", "c1", "Your code is 552314. Track 1Z999AA10123456784 at " + url);
        waitFor("the link's card", () -> find(root(screen), TextView.class, "Your order") != null);
        TextView bubble = find(root(screen), TextView.class, "Your code is 552314. Track 1Z999AA10123456784 at " + url);
        tapSpan(bubble, "1Z999AA10123456784");
        assertEquals("https://www.ups.com/track?tracknum=1Z999AA10123456784", shadowOf(app).getNextStartedActivity().getDataString());
        tapSpan(bubble, url);
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
        tap(root(screen), "Copy code 552314");
        assertEquals("552314", clip());

        TextView address = find(root(screen), TextView.class, "Yes! 7pm at Luigi's, 1600 Amphitheatre Pkwy, Mountain View, CA 94043");
        tapSpan(address, "1600 Amphitheatre Pkwy");
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.maps", maps.getPackage());
        assertTrue(maps.getDataString().startsWith("geo:0,0?q=1600"));
    }

    @Test public void d7_effects() throws Exception {
        PairedActivity screen = chat("c7");
        Phone.otherSide("text", "c7", "Guess what (sent with invisible ink)");
        waitFor("the hidden text", () -> find(root(screen), TextView.class, "Invisible ink · tap to see") != null);
        assertNull(find(root(screen), TextView.class, "Guess what"));
        tap(root(screen), "Invisible ink · tap to see");
        assertNotNull(find(root(screen), TextView.class, "Guess what"));

        Phone.otherSide("text", "c7", "Happy birthday!!");
        waitFor("the balloons", () -> find(root(screen), View.class, "Balloons effect") != null);

        find(root(screen), EditText.class, null).setText("Thank you");
        find(root(screen), View.class, "Send").performLongClick();
        pick("Confetti");
        waitFor("the text with its effect", () -> PairedTest.sent("c7", "Thank you"));
        waitFor("its label", () -> find(root(screen), TextView.class, "Sent with Confetti · Delivered · RCS") != null);
    }

    @Test public void d8_emojiPickerTabsSearchTonesAndRecents() throws Exception {
        PairedActivity screen = chat("c3");
        tap(root(screen), "Emoji");
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        GridView grid = find(picker, GridView.class, null);
        // No recents yet: the first category shows.
        assertEquals("😀", ((EmojiIndex.Emoji) grid.getAdapter().getItem(0)).emoji);
        tap(picker, "Animals & nature");
        assertEquals(3, ((EmojiIndex.Emoji) grid.getAdapter().getItem(0)).category);
        tap(picker, "Skin tone 3");
        find(picker, EditText.class, null).setText("waving hand");
        grid.performItemClick(null, 0, 0);
        assertEquals("👋🏽", find(root(screen), EditText.class, null).getText().toString());
        assertEquals("👋🏽", app.getSharedPreferences("emoji", 0).getString("recent", ""));
        tap(picker, "Recent");
        assertEquals("👋🏽", grid.getAdapter().getItem(0));
    }

    @Test public void c3_searchAcrossChatsWithFiltersAndPhotoWords() throws Exception {
        PairedActivity screen = chat("c1");
        screen.onBackPressed();
        // The photo's own words were read when it arrived.
        app.getSharedPreferences("photo_text", 0).edit()
                .putString("s3", new JSONObject().put("chat", "c1").put("parts", new JSONObject().put("s3.0", "Lasagna 12.50")).toString()).apply();
        EditText box = find(root(screen), EditText.class, null);
        box.setText("from:Jordan");
        assertNotNull(find(root(screen), TextView.class, "I'm in. Flight UA 123 lands at 9am"));
        assertNull(find(root(screen), TextView.class, "Hiking on Saturday?"));
        box.setText("lasagna");
        assertNotNull(find(root(screen), TextView.class, "Photo"));
        box.setText("tonight");
        tap(root(screen), "Are we still on for tonight?");
        assertTrue(marked(find(root(screen), TextView.class, "Are we still on for tonight?")));
    }

    @Test public void c5_d10_starredAndSearchInAChat() throws Exception {
        PairedActivity screen = chat("c2");
        tap(root(screen), "Search in chat");
        View search = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(search, EditText.class, null).setText("flight");
        assertNull(find(search, TextView.class, "Hiking on Saturday?"));
        tap(search, "I'm in. Flight UA 123 lands at 9am");
        assertTrue(marked(find(root(screen), TextView.class, "I'm in. Flight UA 123 lands at 9am")));

        find(root(screen), TextView.class, "Count me in").performLongClick();
        pick("Star");
        screen.onBackPressed();
        tap(root(screen), "Starred");
        pick("Weekend plans: Count me in");
        assertTrue(marked(find(root(screen), TextView.class, "Count me in")));
        assertFalse(new Starred(app).all().isEmpty());
    }
}
