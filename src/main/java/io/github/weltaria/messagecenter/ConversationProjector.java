/*
 * Rebuilds each message's displayed state from its stored source text on every call, so apply can
 * be rerun without effects piling up. Messages are walked in list order; each ordinary message is
 * indexed by its cleaned text, and a later reaction whose quote matches exactly one earlier
 * indexed message is applied to that message's reactions, keyed by sender, and hidden. Reactions
 * with no single match stay visible as context rows showing the quoted text and a note.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConversationProjector {

    /**
     * Mutable view row; apply derives every display field from sourceText.
     */
    public static class Message {
        public String id;
        public String status;
        public String sender;
        public boolean outgoing;
        public boolean redacted;
        public boolean hidden;
        public boolean contextOnly;
        public String contextNote;
        public String reactionEvent;
        public long time;
        public String text;
        public String sourceText;
        public final Map<String, String> reactions = new LinkedHashMap<>();
    }

    private ConversationProjector() {}

    public static void apply(List<? extends Message> messages) {
        Map<String, List<Message>> visibleByText = new HashMap<>();
        for (Message message : messages) {
            // The first call saves the original text; later calls restore from it, since apply may
            // overwrite text below.
            if (message.sourceText == null) message.sourceText = message.text;
            message.text = message.sourceText;
            message.hidden = false;
            message.contextOnly = false;
            message.contextNote = null;
            message.reactionEvent = null;
            message.reactions.clear();
            message.redacted = NotificationContent.isRedacted(message.text);
            // Redacted messages are neither indexed nor parsed, so no reaction can target them.
            if (message.redacted) continue;

            ReactionParser.Reaction reaction = ReactionParser.parse(message.text);
            if (reaction == null) {
                String key = ReactionParser.clean(message.text);
                // Indexed before any reply body is stripped, so a quote is matched against the
                // full cleaned text.
                visibleByText.computeIfAbsent(key, ignored -> new ArrayList<>()).add(message);
                String body = NotificationContent.replyBody(message.text);
                if (body != null) {
                    message.text = body;
                    message.contextNote = "Reply · original message not included by Google Messages";
                }
                continue;
            }

            List<Message> quoted = visibleByText.get(ReactionParser.clean(reaction.quote));
            // Only an unambiguous match is applied, and only to a message earlier in the list,
            // since later ones are not indexed yet.
            if (quoted != null && quoted.size() == 1) {
                Message target = quoted.get(0);
                if (reaction.removed) {
                    // A removal clears the sender's reaction only when the stored emoji matches; a
                    // different stored emoji is kept.
                    if (ReactionParser.sameEmoji(target.reactions.get(message.sender), reaction.emoji)) {
                        target.reactions.remove(message.sender);
                    }
                } else {
                    target.reactions.put(message.sender, reaction.emoji);
                }
                message.hidden = true;
                continue;
            }

            // With no target or several, the row shows the quote with a note instead of being
            // hidden.
            message.contextOnly = true;
            message.text = reaction.quote;
            message.contextNote = quoted == null
                    ? "Quoted in a reaction · original message wasn’t captured"
                    : "Quoted in a reaction · more than one original matches";
            if (reaction.removed) {
                message.reactionEvent = message.sender + " removed " + reaction.emoji;
            } else {
                message.reactions.put(message.sender, reaction.emoji);
            }
        }
    }
}
