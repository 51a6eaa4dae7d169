/*
 * Turns notification action taps into work: onReceive requires a non-empty "chat" extra, then
 * dispatches on the intent action. Reply and Mark read call goAsync and pass the pending result's
 * finish as a callback to PairedService, which keeps the broadcast alive until that callback runs.
 * Copy code finishes synchronously through copyCode.
 */
package io.github.weltaria.messagecenter;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/** Receives Reply, Copy-code and Mark-Read taps from notifications. */
public final class NotificationActions extends BroadcastReceiver {
    static final String REPLY =
            "io.github.weltaria.messagecenter.REPLY";
    static final String READ =
            "io.github.weltaria.messagecenter.MARK_READ";
    static final String COPY =
            "io.github.weltaria.messagecenter.COPY_CODE";

    @Override public void onReceive(Context context, Intent intent) {
        String chatId = intent.getStringExtra("chat");
        // Checked before the action is read, so even Copy code, which never uses the id, is
        // dropped when the id is missing.
        if (chatId == null || chatId.isEmpty()) return;
        if (REPLY.equals(intent.getAction())) {
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            CharSequence reply = input == null ? null
                    : input.getCharSequence("reply");
            // The RemoteInput result key is "reply". A missing or whitespace-only answer such as "
            // " ends here without sending, and "hi " is sent as "hi".
            if (reply == null || reply.toString().trim().isEmpty()) return;
            PendingResult pending = goAsync();
            PairedService.replyFromNotification(
                    context.getApplicationContext(), chatId,
                    reply.toString().trim(), pending::finish);
        } else if (COPY.equals(intent.getAction())) {
            String code = intent.getStringExtra("code");
            if (code == null || code.isEmpty()) return;
            copyCode(context, code);
        } else if (READ.equals(intent.getAction())) {
            PendingResult pending = goAsync();
            PairedService.markReadFromNotification(
                    context.getApplicationContext(), chatId, pending::finish);
        }
    }

    static void copyCode(Context context, String code) {
        ClipData clip = ClipData.newPlainText("Code", code);
        PersistableBundle extras = new PersistableBundle();
        // Flags the clip as sensitive, so the system clipboard UI may hide its contents.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras);
        context.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    }
}
