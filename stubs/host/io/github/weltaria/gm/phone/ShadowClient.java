/*
 * Holds the sink and paired device that ShadowBridge.newClient sets, and forwards each data call
 * to the shared Phone through ready(), which refuses calls after close() or before pairing. Events
 * from Phone reach the sink through send(), which drops them once the client is closed; start()
 * reopens the client and registers it with Phone again.
 */
package io.github.weltaria.gm.phone;

import io.github.weltaria.gm.bridge.Client;
import io.github.weltaria.gm.bridge.Sink;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native client (README, "Stand-ins"): each native method of Client runs here
 * against the in-memory Phone. Errors carry a message meant for the user, as the bridge's do.
 */
@Implements(value = Client.class, isInAndroidSdk = false)
public class ShadowClient {
    Sink sink;
    /** The paired device, "" until pairing succeeds. */
    volatile String device = "";
    private volatile boolean closed;

    void send(String kind, JSONObject payload) {
        if (!closed) sink.onEvent(kind, payload.toString());
    }

    @Implementation protected void pair(String code) throws Exception { device = Phone.get().pair(this, code); }

    @Implementation protected void start() throws Exception { closed = false; Phone.get().start(this); }

    @Implementation protected String exportSession() throws Exception { return Phone.get().export(device); }

    @Implementation protected void close() { closed = true; Phone.get().close(this); }

    @Implementation protected void reactivate() throws Exception { ready(); }

    private Phone ready() throws Exception {
        if (closed || device.isEmpty()) throw new Exception("Connect to Google Messages first.");
        return Phone.get();
    }

    @Implementation protected String chats(String cursor, long folder) throws Exception { return ready().chats(cursor, folder); }

    @Implementation protected String latest(long count) throws Exception { return ready().latest(count); }

    @Implementation protected String chat(String chatId) throws Exception { return ready().chat(chatId).toString(); }

    @Implementation protected String messages(String chatId, String cursor) throws Exception { return ready().messages(chatId, cursor); }

    @Implementation protected String sendText(String conversation, String text, String replyTo) throws Exception {
        return ready().sendText(conversation, text, replyTo);
    }

    // Called as (conversation, file path, name, mime, caption, replyTo, "<outbox id>|<attempt>").
    @Implementation protected String sendMediaTracked(String conversation, String path, String name, String mime,
                                                      String caption, String replyTo, String job) throws Exception {
        return ready().sendMedia(conversation, path, name, mime, caption, replyTo, job);
    }

    // Called as (media id, decryption key, target path).
    @Implementation protected void downloadMedia(String mediaID, String key, String path) throws Exception {
        ready().download(mediaID, key, path);
    }

    // Called as (message id, the part's actionMessageID).
    @Implementation protected void requestFullMedia(String messageID, String part) throws Exception {
        ready().requestFull(messageID, part);
    }

    // Called with the participant ids joined by ",".
    @Implementation protected String thumbnails(String ids) throws Exception { return ready().thumbnails(ids); }

    @Implementation protected void markRead(String chatId, String messageId) throws Exception { ready().markRead(chatId, messageId); }

    @Implementation protected void setTyping(String chatId) throws Exception { ready().typing(chatId); }

    @Implementation protected void react(String chatId, String messageId, String emoji, String action) throws Exception {
        ready().react(chatId, messageId, emoji, action);
    }

    @Implementation protected void deleteMessage(String messageId) throws Exception { ready().deleteMessage(messageId); }

    @Implementation protected void deleteChat(String chatId) throws Exception { ready().status(chatId, "DELETED"); }

    @Implementation protected void archiveChat(String chatId, boolean archived) throws Exception {
        ready().status(chatId, archived ? "ARCHIVED" : "ACTIVE");
    }

    @Implementation protected void muteChat(String chatId, boolean muted) throws Exception { ready().change(chatId, "muted", muted); }

    @Implementation protected String contacts() throws Exception { return ready().contacts(); }

    @Implementation protected void blockChat(String chatId, String number) throws Exception { ready().status(chatId, "BLOCKED_FOLDER"); }

    // numbers: joined by ",".
    @Implementation protected String createGroup(String name, String numbers) throws Exception {
        return ready().create(name, Arrays.asList(numbers.split("\\s*,\\s*")));
    }

    @Implementation protected void renameGroup(String chatId, String name) throws Exception { ready().change(chatId, "name", name); }

    @Implementation protected String createChat(String number) throws Exception { return ready().create(null, Arrays.asList(number)); }
}
