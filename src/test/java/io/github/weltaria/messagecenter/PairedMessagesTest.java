/*
 * Drives the paired client's chat screen under Robolectric. It checks what a long-pressed message
 * offers, how replies lead back to their originals, and how links, codes, addresses and times in a
 * bubble open. It also covers message effects, the emoji picker, and search across and within
 * chats. Each test opens a chat with the inherited chat helper and acts on views found by their
 * text, then checks the screen and the stores behind it: the shared message store, notes,
 * reminders, starred messages and preferences. Menus and pickers are answered through
 * Robolectric's latest-dialog shadow, so each step opens its menu before it picks. Background work
 * is settled by idling the main looper or by waitFor conditions.
 */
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs C3, C5, D4, D5, D6, D7, D8 and D10: what a message offers, and finding messages. */
@RunWith(RobolectricTestRunner.class)
public class PairedMessagesTest extends PairedHost {

    /**
     * Every view search in these tests starts from the window's decor view, the top of the
     * screen's view tree.
     */
    static View root(PairedActivity screen) { return screen.getWindow().getDecorView(); }

    /**
     * Reports whether the view or any ancestor is activated; the tests treat this as the sign that
     * a jump to a message highlighted it. A text view therefore counts as marked when the bubble
     * row around it is activated, even if the text view itself is not.
     */
    static boolean marked(View v) {
        // Climbs parent by parent while the parent is itself a View, so the walk ends at the view
        // root, and returns true at the first activated view on the way up.
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (v.isActivated()) return true;
        return false;
    }

    /**
     * Reads the text of the clipboard's first clip item; a copy step must have run first, because
     * the primary clip is used without a null check.
     */
    String clip() { return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }

    /** Taps the part of a bubble's text that reads what. */
    static void tapSpan(TextView bubble, String what) {
        // The cast holds only once the bubble's text carries spans, as it does after links and
        // codes are found in it.
        Spanned text = (Spanned) bubble.getText();
        // Uses the first occurrence of the substring, so the range checked is the first place that
        // text appears in the bubble.
        int at = text.toString().indexOf(what);
        // Exactly one clickable span must cover the range, so a range with no link, or with two
        // overlapping links, fails here rather than tapping the wrong one.
        ClickableSpan[] spans = text.getSpans(at, at + what.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // Calls the span's click handler directly with the bubble as the view, which is what a tap
        // on that range would trigger.
        spans[0].onClick(bubble);
    }

    /**
     * A web page with a picture, served over HTTPS on this machine under a key made for the run,
     * which this process's connections trust.
     */
    static com.sun.net.httpserver.HttpsServer pageWithPicture() throws Exception {
        // Runs the JDK's keytool to write a fresh RSA key pair and self-signed certificate for
        // localhost into a PKCS12 store in a temporary folder; waitFor blocks until the store
        // exists before it is loaded.
        File keys = new File(Files.createTempDirectory("tls").toFile(), "keys.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-storepass", "secret", "-keystore", keys.getPath(), "-storetype", "PKCS12").start().waitFor();
        // The one store serves as both the server's key material and the client's trust anchors,
        // so the server's own certificate is exactly what connections accept.
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12", "SUN");
        try (java.io.InputStream in = new java.io.FileInputStream(keys)) { store.load(in, "secret".toCharArray()); }
        javax.net.ssl.KeyManagerFactory mine = javax.net.ssl.KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        mine.init(store, "secret".toCharArray());
        javax.net.ssl.TrustManagerFactory trusted = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trusted.init(store);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(mine.getKeyManagers(), trusted.getTrustManagers(), null);
        // Sets the process-wide default socket factory for HttpsURLConnection, so every later
        // HTTPS connection in this process trusts this run's certificate; the default is not
        // restored afterwards.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free port on the loopback address; callers read it back
        // through getAddress.
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Path /order answers an HTML page whose Open Graph tags give a title and a relative
            // image path; any other path, /box.png included, answers the sticker PNG from test
            // resources.
            boolean page = exchange.getRequestURI().getPath().equals("/order");
            byte[] body = page ? "<html><head><meta property=\"og:title\" content=\"Your order\"><meta property=\"og:image\" content=\"/box.png\"></head></html>"
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8) : Files.readAllBytes(new File("src/test/resources/media/sticker.png").toPath());
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "image/png");
            // The body is fully built before the headers go out, so its exact length is sent
            // rather than chunked output.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Picks the first emoji that a search in the open picker finds. */
    static void pickEmoji(String search) {
        // Needs the emoji picker to be the latest dialog; the search text narrows the grid, the
        // click takes cell 0, and the idle lets the pick's handling run before the caller checks
        // the screen.
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(picker, EditText.class, null).setText(search);
        GridView grid = find(picker, GridView.class, null);
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Native graphics are needed because the React step opens the emoji picker, which offers only
     * glyphs the font can draw.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void d4_theMessageMenu() throws Exception {
        // Each step finds the bubble again by its text and long-presses it to reopen the message
        // menu, so the menu always acts on the bubble currently shown.
        PairedActivity screen = chat("c1");
        TextView asked = find(root(screen), TextView.class, "Are we still on for tonight?");
        asked.performLongClick();
        pick("React");
        pickEmoji("thumbs up");
        // The reaction appears on screen as its own text view, found by the emoji alone.
        waitFor("the reaction under the bubble", () -> find(root(screen), TextView.class, "👍") != null);

        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Copy");
        assertEquals("Are we still on for tonight?", clip());
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Star");
        assertNotNull(find(root(screen), TextView.class, "★"));
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Pin in chat");
        // Pinning adds an entry under Pinned messages; picking that entry jumps back to the
        // message and marks its bubble.
        tap(root(screen), "Pinned messages");
        pick("Are we still on for tonight?");
        assertTrue(marked(find(root(screen), TextView.class, "Are we still on for tonight?")));
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Remind me");
        pick("In 1 hour");
        // Remind me must both store a reminder for message s1 and schedule an alarm with the alarm
        // manager.
        assertNotNull(Reminders.forMessage(app, "s1"));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Save to note");
        // The note is filed under the sender's person key, and this text is the first note in that
        // person's list.
        assertEquals("Are we still on for tonight?", new Notes(app).list(Notes.personKey("+16505550101")).get(0).text);
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        pick("Details");
        // The details are read as the message of the latest dialog.
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details.contains("Kind: RCS"));
        // The whole year, as in "Dec 16, 2026".
        assertTrue(details, details.matches("(?s).*Time: \\w{3} \\d{1,2}, \\d{4} .*"));

        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        // Delete asks first; only the positive button commits it, after which the message is gone
        // from both the screen and the shared store.
        pick("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the message to go", () -> find(root(screen), TextView.class, "Are we still on for tonight?") == null);
        assertNull(PairedService.sharedStore().message("s1"));
    }

    @Test public void d5_repliesShowTheirOriginalAndFindIt() throws Exception {
        // Switches to the larger fixture phone, whose chats x1, x2 and x3 the later parts of this
        // test open.
        biggerPhone();
        // Person 2's text answers one that is gone from the phone.
        phone(data -> {
            // Makes x2's first message reply to an id that no stored message has.
            data.getJSONObject("messages").getJSONArray("x2").getJSONObject(0).put("replyMessage", new JSONObject().put("messageID", "gone"));
            // Person 3's second text answers one that it doesn't name.
            org.json.JSONArray x3 = data.getJSONObject("messages").getJSONArray("x3");
            // Copies x3's first message as x3-2, older by a minutesAgo of 3000, with an empty
            // replyMessage and its own text, so the reply names no original.
            x3.put(new JSONObject(x3.getJSONObject(0).toString()).put("messageID", "x3-2").put("minutesAgo", 3000).put("replyMessage", new JSONObject())
                    .put("messageInfo", new org.json.JSONArray().put(new JSONObject().put("messageContent", new JSONObject().put("content", "Which one?")))));
        });
        PairedActivity screen = chat("c1");
        // Drags the row three parents above the bubble's text to start a reply; the 200 ms idle
        // lets the gesture settle before the reply bar is checked.
        drag((View) find(root(screen), TextView.class, "Are we still on for tonight?").getParent().getParent().getParent(), 300, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertNotNull(find(root(screen), TextView.class, "Replying to Alex Morgan: Are we still on for tonight?"));
        find(root(screen), EditText.class, null).setText("Yes, still on");
        tap(root(screen), "Send");
        String quote = "↩ Alex Morgan: Are we still on for tonight?";
        waitFor("the quoted original", () -> find(root(screen), TextView.class, quote) != null);
        // Tapping the quote above the sent reply jumps to the original and marks its bubble.
        tap(root(screen), quote);
        assertTrue(marked(find(root(screen), TextView.class, "Are we still on for tonight?")));
        find(root(screen), TextView.class, "Yes, still on").performLongClick();
        pick("Copy reply diagnostics");
        // The copied diagnostics are checked only by their heading line.
        assertTrue(clip().startsWith("Reply reference diagnostics"));

        // An original on an older page is fetched from the phone.
        PairedActivity older = openAt("x1");
        waitFor("the newest page", () -> find(root(older), TextView.class, "Line 40") != null);
        tap(root(older), "↩ An earlier message · tap to find it");
        waitFor("the original", () -> find(root(older), TextView.class, "Line 2") != null);
        assertTrue(marked(find(root(older), TextView.class, "Line 2")));

        // A hand-picked original would not be read while the reply names its own: none is offered.
        PairedActivity gone = openAt("x2");
        tap(root(gone), "↩ An earlier message · tap to find it");
        // The reply in x2 names an original that is gone, so the answer is a toast rather than a
        // chooser.
        waitFor("the answer", () -> "The original isn't on your phone.".equals(ShadowToast.getTextOfLatestToast()));

        // An original picked by hand can be picked again.
        PairedActivity unnamed = openAt("x3");
        tap(root(unnamed), "↩ An earlier message · tap to find it");
        // Picks the first candidate in the chooser; the placeholder quote then goes, and the
        // long-press menu still offers to choose again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(root(unnamed), TextView.class, "↩ An earlier message · tap to find it"));
        find(root(unnamed), TextView.class, "Which one?").performLongClick();
        pick("Choose the original");
        assertEquals("Which message does this answer?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // The JDK's own TLS serves the page: Robolectric's Conscrypt can't stand in for its curves.
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test public void d6_richTextOpensWhereItPoints() throws Exception {
        // A stored maps_app package forces the address tap to target that package, which the
        // intent check below relies on.
        app.getSharedPreferences("paired", 0).edit().putString("maps_app", "com.example.maps").apply();
        PairedActivity screen = chat("c1");
        // The page server starts after the chat opens and is stopped once the link's card shows;
        // the picture must already be saved by then for the image check to pass.
        com.sun.net.httpserver.HttpsServer shop = pageWithPicture();
        String url = "https://localhost:" + shop.getAddress().getPort() + "/order";
        // The first preview after install: its picture is kept with it.
        Phone.otherSide("text", "c1", "Your code is 552314. Track 1Z999AA10123456784 at " + url);
        try {
            waitFor("the link's card", () -> find(root(screen), TextView.class, "Your order") != null);
        } finally {
            shop.stop(0);
        }
        // The card's parent must hold an image view, which shows the preview's picture was kept
        // with it.
        assertNotNull(find((View) find(root(screen), TextView.class, "Your order").getParent(), android.widget.ImageView.class, null));
        TextView bubble = find(root(screen), TextView.class, "Your code is 552314. Track 1Z999AA10123456784 at " + url);
        // The tracking number opens a carrier's tracking page with the number as the tracknum
        // query value.
        tapSpan(bubble, "1Z999AA10123456784");
        assertEquals("https://www.ups.com/track?tracknum=1Z999AA10123456784", shadowOf(app).getNextStartedActivity().getDataString());
        // The page link opens exactly the URL it shows.
        tapSpan(bubble, url);
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
        // The code chip is found by its label and copies only the digits.
        tap(root(screen), "Copy code 552314");
        assertEquals("552314", clip());

        // This address text is already in the chat c1 fixture, so no new message is needed.
        TextView address = find(root(screen), TextView.class, "Yes! 7pm at Luigi's, 1600 Amphitheatre Pkwy, Mountain View, CA 94043");
        tapSpan(address, "1600 Amphitheatre Pkwy");
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.maps", maps.getPackage());
        // The maps intent uses a geo URI at 0,0 with the address as its query.
        assertTrue(maps.getDataString().startsWith("geo:0,0?q=1600"));

        // A time marked AM stays in the morning, tonight too: 12am is midnight, not noon.
        Phone.otherSide("text", "c1", "Home tonight at 12am");
        waitFor("the late text", () -> find(root(screen), TextView.class, "Home tonight at 12am") != null);
        tapSpan(find(root(screen), TextView.class, "Home tonight at 12am"), "tonight at 12am");
        java.util.Calendar begin = java.util.Calendar.getInstance();
        // The begin time comes from the calendar intent's EXTRA_EVENT_BEGIN_TIME extra, with 0 if
        // missing; it is read in the default time zone.
        begin.setTimeInMillis(shadowOf(app).getNextStartedActivity().getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // Hour of day 0 means midnight: the AM marker was kept rather than read as noon.
        assertEquals(0, begin.get(java.util.Calendar.HOUR_OF_DAY));
    }

    @Test public void d7_effects() throws Exception {
        PairedActivity screen = chat("c7");
        // The invisible-ink marker in the text makes the bubble hide its words until tapped.
        Phone.otherSide("text", "c7", "Guess what: the code is 4471 (sent with invisible ink)");
        waitFor("the hidden text", () -> find(root(screen), TextView.class, "Invisible ink · tap to see") != null);
        // While hidden, neither the words nor the copy-code chip for 4471 are on screen.
        assertNull(find(root(screen), TextView.class, "Guess what: the code is 4471"));
        assertNull(find(root(screen), TextView.class, "Copy code 4471"));
        // One tap reveals both the text and the code chip.
        tap(root(screen), "Invisible ink · tap to see");
        assertNotNull(find(root(screen), TextView.class, "Guess what: the code is 4471"));
        assertNotNull(find(root(screen), TextView.class, "Copy code 4471"));

        Phone.otherSide("text", "c7", "Happy birthday!!");
        // A birthday greeting brings a view labelled Balloons effect.
        waitFor("the balloons", () -> find(root(screen), View.class, "Balloons effect") != null);

        find(root(screen), EditText.class, null).setText("Thank you");
        // A long press on Send offers send effects instead of sending at once.
        find(root(screen), View.class, "Send").performLongClick();
        pick("Confetti");
        // The text must reach the store as an outgoing message, and its status label must name the
        // effect.
        waitFor("the text with its effect", () -> PairedTest.sent("c7", "Thank you"));
        waitFor("its label", () -> find(root(screen), TextView.class, "Sent with Confetti · Delivered · RCS") != null);
    }

    // The picker offers what the font draws: the host draws glyphs only with native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void d8_emojiPickerTabsSearchTonesAndRecents() throws Exception {
        // Chat c3 is used so the picker opens with no recent emoji from other tests in this class.
        PairedActivity screen = chat("c3");
        tap(root(screen), "Emoji");
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        GridView grid = find(picker, GridView.class, null);
        // No recents yet: the first category shows.
        assertEquals("😀", ((EmojiIndex.Emoji) grid.getAdapter().getItem(0)).emoji);
        tap(picker, "Animals & nature");
        // After the tab is chosen, the first item's category number must be 3.
        assertEquals(3, ((EmojiIndex.Emoji) grid.getAdapter().getItem(0)).category);
        // Only what this device's font draws is offered.
        tap(picker, "Food & drink");
        android.graphics.Paint paint = new android.graphics.Paint();
        // Every item offered in the tab must have a glyph in a default Paint, so nothing
        // undrawable is listed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) assertTrue(paint.hasGlyph(((EmojiIndex.Emoji) grid.getAdapter().getItem(i)).emoji));
        // Skin tone 3 stays chosen for the searches below.
        tap(picker, "Skin tone 3");
        // Handshake's tones are newer than the font: it shows plain.
        find(picker, EditText.class, null).setText("handshake");
        // Renders cell 0 through the adapter to read the text actually shown, which must be the
        // plain handshake without a tone.
        assertEquals("🤝", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
        find(picker, EditText.class, null).setText("waving hand");
        // A waving hand click puts the toned form into the composer and saves it, alone, as the
        // recent string.
        grid.performItemClick(null, 0, 0);
        assertEquals("👋🏽", find(root(screen), EditText.class, null).getText().toString());
        assertEquals("👋🏽", app.getSharedPreferences("emoji", 0).getString("recent", ""));
        tap(picker, "Recent");
        // The recent tab's item is the stored string itself rather than an EmojiIndex.Emoji entry.
        assertEquals("👋🏽", grid.getAdapter().getItem(0));
    }

    @Test public void c3_searchAcrossChatsWithFiltersAndPhotoWords() throws Exception {
        // Adds to chat c2 a participant-joined tombstone n1 and an incoming text n2 from
        // participant 4 whose content holds a slash.
        phone(data -> data.getJSONObject("messages").getJSONArray("c2").put(new JSONObject().put("messageID", "n1").put("participantID", "4")
                .put("minutesAgo", 295).put("messageStatus", new JSONObject().put("status", "TOMBSTONE_PARTICIPANT_JOINED")))
                // Stored JSON writes its slash escaped.
                .put(new JSONObject().put("messageID", "n2").put("participantID", "4").put("minutesAgo", 294).put("type", 4)
                        .put("messageStatus", new JSONObject().put("status", "INCOMING_DISPLAYED"))
                        .put("messageInfo", new org.json.JSONArray().put(new JSONObject().put("messageContent", new JSONObject().put("content", "Split it 50/50?"))))));
        PairedActivity screen = chat("c1");
        // Going back from the open chat leaves the chat list, whose search box the rest of the
        // test types into.
        screen.onBackPressed();
        // The photo's own words were read when it arrived.
        app.getSharedPreferences("photo_text", 0).edit()
                .putString("s3", new JSONObject().put("chat", "c1").put("parts", new JSONObject().put("s3.0", "Lasagna 12.50")).toString()).apply();
        EditText box = find(root(screen), EditText.class, null);
        // The from: filter keeps only that sender's items, including the join event, and drops
        // other people's messages.
        box.setText("from:Jordan");
        assertNotNull(find(root(screen), TextView.class, "Jordan Lee joined"));
        assertNotNull(find(root(screen), TextView.class, "I'm in. Flight UA 123 lands at 9am"));
        assertNull(find(root(screen), TextView.class, "Hiking on Saturday?"));
        // The typed slash still matches the text stored with an escaped slash.
        box.setText("50/50");
        assertNotNull(find(root(screen), TextView.class, "Split it 50/50?"));
        // Lowercase lasagna matches the photo's words, and the hit is listed as Photo.
        box.setText("lasagna");
        assertNotNull(find(root(screen), TextView.class, "Photo"));
        box.setText("tonight");
        // Tapping a search result opens its chat scrolled to the message, with its bubble marked.
        tap(root(screen), "Are we still on for tonight?");
        assertTrue(marked(find(root(screen), TextView.class, "Are we still on for tonight?")));
    }

    @Test public void c5_d10_starredAndSearchInAChat() throws Exception {
        PairedActivity screen = chat("c2");
        // In-chat search opens as a dialog whose list narrows as text is typed.
        tap(root(screen), "Search in chat");
        View search = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(search, EditText.class, null).setText("flight");
        assertNull(find(search, TextView.class, "Hiking on Saturday?"));
        // Tapping a hit closes the search on the chat with that message marked.
        tap(search, "I'm in. Flight UA 123 lands at 9am");
        assertTrue(marked(find(root(screen), TextView.class, "I'm in. Flight UA 123 lands at 9am")));

        find(root(screen), TextView.class, "Count me in").performLongClick();
        pick("Star");
        screen.onBackPressed();
        tap(root(screen), "Starred");
        // Entries in the Starred list read as the chat name, a colon and the message text; picking
        // one opens that chat marked.
        pick("Weekend plans: Count me in");
        assertTrue(marked(find(root(screen), TextView.class, "Count me in")));
        // Starring also writes to the Starred store, not just the screen.
        assertFalse(new Starred(app).all().isEmpty());
    }
}
