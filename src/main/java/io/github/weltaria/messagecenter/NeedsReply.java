package io.github.weltaria.messagecenter;

import java.util.List;

import org.json.JSONObject;

/**
 * Decides whether a conversation awaits the user's reply. Reactions, deleted
 * messages and one-time codes never count.
 */
final class NeedsReply {
  private NeedsReply() {
  }

  /**
   * Blank, tombstoned or deleted messages, reactions and one-time codes never count.
   */
  static boolean meaningful(JSONObject chat) {
    var status = PairedProtocol.status(chat);
    if (PairedProtocol.body(chat).isEmpty()
            || status.contains("TOMBSTONE")
            || status.contains("DELETED")) return false;

    var text = PairedProtocol.text(chat);
    return ReactionParser.parse(text) == null
            && ChatText.reactionLine("", text) == null
            && ChatText.oneTimeCode(text).isEmpty();
  }

  /**
   * A chat with no recipient is eligible; short-code senders never are.
   */
  static boolean eligible(JSONObject chat) {
    var recipient = PairedProtocol.other(chat);
    return recipient == null
            || !SmartText.shortCodeSender(
            PairedProtocol.number(recipient));
  }

  /**
   * Only completed, delivered or displayed outgoing messages count as a reply; pending or failed
   * sends do not.
   */
  static boolean sent(JSONObject chat) {
    var status = PairedProtocol.status(chat);
    return status.equals("OUTGOING_COMPLETE")
            || status.equals("OUTGOING_DELIVERED")
            || status.equals("OUTGOING_DISPLAYED");
  }

  /**
   * The time of the newest meaningful message received from someone else.
   */
  static long incoming(List<JSONObject> messages, JSONObject chat) {
    long latest = 0;
    for (var message : messages) {
      if (meaningful(message) && !PairedProtocol.outgoing(message, chat))
        latest = Math.max(latest, PairedProtocol.time(message));
    }
    return latest;
  }

  /** Whether the peer is waiting on a reply the user has not sent yet. */
  static boolean pending(
          List<JSONObject> messages, JSONObject chat,
          long readAt, long mutedAt, long now) {
    // A mute time in the future suppresses the reminder.
    if (mutedAt > now || !eligible(chat)) return false;

    var received = incoming(messages, chat);
    var replied = 0L;
    for (var message : messages) {
      if (meaningful(message) && PairedProtocol.outgoing(message, chat)
              && sent(message)) {
        replied = Math.max(replied, PairedProtocol.time(message));
      }
    }
    // The newest incoming message must exist and be newer than both the read mark and the last
    // reply; a tie with the reply counts as answered.
    return received > 0 && received > readAt && received > replied;
  }

}
