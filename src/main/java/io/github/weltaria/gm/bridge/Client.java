/*
 * Java handle to a native messaging client, known only by an integer reference number that Seq
 * tracks against this object. The public constructor asks native code to create a client from a
 * session string and a Sink that receives its events. The package-private constructor wraps a
 * number the native side already holds. Every other method is a native call on that reference, and
 * the query and send methods return their results as strings.
 */
package io.github.weltaria.gm.bridge;

import go.Seq;

import java.util.Arrays;

public final class Client implements Seq.Proxy {
    private final int refnum;

    static {
        // Loading Bridge runs its static initializer, which sets up Seq and the native library
        // before any native method of this class is called.
        Bridge.touch();
    }
    
    @Override
    public final int incRefnum() {
        // Adds one native-side reference for this number and returns the same number, so native
        // code can keep using the object it stands for.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }
    
    public Client(final String s, final Sink sink) {
        // The native side builds the client and returns its reference number; trackGoRef then
        // links that number to this Java object.
        Seq.trackGoRef(this.refnum = __NewClient(s, sink), this);
    }
    
    /**
     * Used when native code hands back an existing client, so no new one is created here.
     */
    Client(final int refnum) {
        Seq.trackGoRef(this.refnum = refnum, this);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof Client) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Client").append("{");
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Native constructor behind the public constructor; its int result is the reference number
     * stored in refnum.
     */
    private static native int __NewClient(final String session, final Sink sink);
    
    public native void start() throws Exception;

    public native void pair(final String code) throws Exception;
    
    public native boolean isConnected();
    
    public native String chats(final String cursor, final long limit) throws Exception;
    
    public native String messages(final String chatId, final String cursor) throws Exception;
    
    public native String latest(final long since) throws Exception;
    
    public native String chat(final String chatId) throws Exception;
    
    public native String sendText(final String chatId, final String text, final String replyTo) throws Exception;
    
    public native String sendMedia(final String chatId, final String filePath, final String filename, final String mimeType, final String caption, final String replyTo) throws Exception;
    
    public native String sendMediaTracked(final String chatId, final String filePath, final String thumbnailPath, final String durationSeconds, final String filename, final String mediaUploadType, final String mimeType) throws Exception;

    public native void downloadMedia(final String chatId, final String messageId, final String path) throws Exception;
    
    public native void requestFullMedia(final String chatId, final String messageId) throws Exception;
    
    public native String thumbnails(final String chatId) throws Exception;
    
    public native void markRead(final String chatId, final String messageId) throws Exception;
    
    public native void setTyping(final String chatId) throws Exception;

    public native void react(final String chatId, final String messageId, final String emoji, final String action) throws Exception;
    
    public native void deleteMessage(final String messageId) throws Exception;
    
    public native void deleteChat(final String chatId) throws Exception;
    
    public native void archiveChat(final String chatId, final boolean archived) throws Exception;
    
    public native void muteChat(final String chatId, final boolean muted) throws Exception;

    public native String contacts() throws Exception;

    public native void blockChat(final String chatId, final String number) throws Exception;

    public native String createGroup(final String name, final String numbers) throws Exception;

    public native void renameGroup(final String chatId, final String name) throws Exception;

    public native String createChat(final String number) throws Exception;

    public native String exportSession() throws Exception;

    public native void reactivate() throws Exception;

    /**
     * Declared without throws, unlike most calls here, so callers need no exception handling to
     * shut the client down.
     */
    public native void close();
}
