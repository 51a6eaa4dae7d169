/*
 * Builds one RemoteViews layout listing up to four chats and pushes it to every placed instance of
 * this widget. update reads chats from PairedStore, puts pinned ones first through InboxOrder,
 * then fills each row with a name, preview, time, avatar and tap action, hiding rows past the chat
 * count. avatar draws a saved photo as a circle, or else an initial on a coloured disc. open
 * builds the PendingIntent that each tap launches.
 */
package io.github.weltaria.messagecenter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class MessagesWidget extends AppWidgetProvider {
  static final String NEW_CHAT = "io.github.weltaria.messagecenter.NEW_CHAT";

  /**
   * ROWS must equal the length of every id array below; index i in each array names a part of the
   * same row.
   */
  private static final int ROWS = 4;
  private static final int[] ROW = {
          R.id.row0, R.id.row1, R.id.row2, R.id.row3,
  };
  private static final int[] AVATAR = {
          R.id.avatar0, R.id.avatar1, R.id.avatar2, R.id.avatar3,
  };
  private static final int[] NAME = {
          R.id.name0, R.id.name1, R.id.name2, R.id.name3,
  };
  private static final int[] PREVIEW = {
          R.id.preview0, R.id.preview1, R.id.preview2, R.id.preview3,
  };
  private static final int[] TIME = {
          R.id.time0, R.id.time1, R.id.time2, R.id.time3,
  };

  @Override
  public void onUpdate(
          Context context, AppWidgetManager manager, int[] identifiers) {
    update(context);
  }

  /**
   * With no widget placed it returns before any layout is built or the store is opened.
   */
  static void update(Context context) {
    Nicknames.load(context);
    var manager = AppWidgetManager.getInstance(context);
    var identifiers = manager.getAppWidgetIds(
            new ComponentName(context, MessagesWidget.class));
    if (identifiers == null || identifiers.length == 0) return;

    var views = new RemoteViews(
            context.getPackageName(), R.layout.widget_messages);
    // An empty conversation leaves the intent without data or extra, so tapping the title only
    // opens the activity.
    views.setOnClickPendingIntent(R.id.widget_title,
            open(context, "", 10));
    views.setOnClickPendingIntent(R.id.widget_new,
            PendingIntent.getActivity(
                    context, 11,
                    new Intent(context, PairedActivity.class)
                            .setAction(NEW_CHAT)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE));

    // Pinned chats come first.
    var settings = new ChatSettings(context);
    List<JSONObject> chats;
    // Any failure opening or reading the store gives an empty list, which shows the empty view
    // instead of aborting the update.
    try (var store = new PairedStore(context)) {
      var all = store.chats("", 1);
      chats = InboxOrder.sort(all, settings::pinned);
    } catch (Exception error) {
      chats = Collections.emptyList();
    }

    views.setViewVisibility(R.id.widget_empty,
            chats.isEmpty() ? View.VISIBLE : View.GONE);
    // Each of the ROWS slots is set on every update, so a row left over from an earlier, longer
    // list is hidden again.
    for (var row = 0; row < ROWS; row++) {
      if (row >= chats.size()) {
        views.setViewVisibility(ROW[row], View.GONE);
        continue;
      }

      var chat = chats.get(row);
      var conversation =
              chat.optString("conversationID");
      var title = PairedProtocol.title(chat);
      CharSequence name = title;
      // Unread chats get a bold span over the whole title; read ones keep the plain string.
      if (settings.unread(chat)) {
        name = new SpannableString(title);
        ((SpannableString) name).setSpan(
                new StyleSpan(
                        android.graphics.Typeface.BOLD),
                0, name.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      var latest =
              chat.optJSONObject("latestMessage");
      var preview = Effects.preview(
              PairedProtocol.string(latest, "displayContent"));
      // The prefix is added only when the newest message is the user's and there is preview text,
      // so an empty preview stays empty.
      if (PairedProtocol.latestFromMe(chat) && !preview.isEmpty()) {
        preview = "You: " + preview;
      }

      views.setViewVisibility(ROW[row], View.VISIBLE);
      views.setTextViewText(NAME[row], name);
      views.setTextViewText(PREVIEW[row], preview);
      var latestDate = PairedProtocol.time(chat);
      // A time of zero or less shows nothing; otherwise formatSameDayTime gives a clock time for
      // today and a date for earlier days.
      views.setTextViewText(TIME[row],
              latestDate <= 0 ? "" : DateUtils.formatSameDayTime(
                      latestDate, System.currentTimeMillis(),
                      java.text.DateFormat.SHORT, java.text.DateFormat.SHORT));
      views.setImageViewBitmap(AVATAR[row],
              avatar(context, chat, title));
      // Row request codes are 20 plus the row, so row 2 uses 22, apart from 10 for the title and
      // 11 for the new-chat button.
      views.setOnClickPendingIntent(ROW[row],
              open(context, conversation, 20 + row));
    }

    manager.updateAppWidget(identifiers, views);
  }

  private static Bitmap avatar(
          Context context, JSONObject chat, String name) {
    var recipient = PairedProtocol.other(chat);
    var id = PairedProtocol.participantID(recipient);
    if (!id.isEmpty()) {
      File saved = Avatars.best(context, id);
      if (saved.isFile()) {
        var bitmap = BitmapFactory.decodeFile(saved.getPath());
        if (bitmap != null) return Avatars.circle(bitmap, 120);
      }
    }

    // The colour comes from the other participant when there is one, else from the chat;
    // Avatars.fallbackColor(name) is used when that colour is not accepted.
    var color = recipient != null
            ? recipient.optString("avatarHexColor", "")
            : chat.optString("avatarHexColor", "");
    return Avatars.initial(PairedProtocol.initial(name),
            PairedProtocol.color(color,
                    Avatars.fallbackColor(name)), 120);
  }

  private static PendingIntent open(
          Context context, String conversation, int code) {
    var intent = new Intent(context, PairedActivity.class)
            .setAction("io.github.weltaria.messagecenter.OPEN_CHAT")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (!conversation.isEmpty()) {
      // The data URI makes each conversation's intent differ under Intent.filterEquals, which
      // ignores extras, so rows do not overwrite one another's PendingIntent.
      intent.setData(Uri.parse("messagecenter://widget/"
                      + Uri.encode(conversation)))
              .putExtra("chat", conversation);
    }
    return PendingIntent.getActivity(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
  }
}
