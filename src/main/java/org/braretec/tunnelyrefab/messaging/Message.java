/*
 * Immutable record of one chat message, with helpers for read state, authorship, display time and
 * a conversation key shared by both users.
 */
package org.braretec.tunnelyrefab.messaging;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A chat message between two users.
 */
public class Message {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private final String id;
    private final String senderId;
    private final String recipientId;
    private final String content;
    private final String sentAt;
    private final String readAt;
    private final String conversationId;

    public Message(String id, String senderId, String recipientId, String content, String sentAt, String readAt, String conversationId) {
        this.id = id;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.content = content;
        this.sentAt = sentAt;
        this.readAt = readAt;
        this.conversationId = conversationId;
    }

    public String getId() { return id; }
    public String getSenderId() { return senderId; }
    public String getRecipientId() { return recipientId; }
    public String getContent() { return content; }
    public String getConversationId() { return conversationId; }

    public boolean isRead() {
        // Read means a readAt timestamp exists; its content is not checked.
        return readAt != null;
    }

    public boolean isSentByUser(String userId) {
        // A null sender never matches, even when userId is null.
        return senderId != null && senderId.equals(userId);
    }

    /**
     * Local time the message was sent, as HH:mm ("" if the timestamp can't be read).
     */
    public String getFormattedTime() {
        if (sentAt == null) return "";
        try {
            OffsetDateTime time;
            try {
                // Timestamps with an offset parse here. Text without an offset throws and falls
                // through to the next line, where it is read as UTC.
                time = OffsetDateTime.parse(sentAt);
            } catch (Exception noOffset) {
                time = LocalDateTime.parse(sentAt).atOffset(ZoneOffset.UTC);
            }
            // Converted to the JVM's default zone before formatting as 24-hour HH:mm.
            return time.atZoneSameInstant(ZoneId.systemDefault()).format(TIME_FORMAT);
        } catch (Exception e) {
            // Any text that neither parser accepts gives "" rather than an exception.
            return "";
        }
    }

    /**
     * Both users share one conversation id: the smaller id, "_", the larger.
     */
    public static String createConversationId(String userId1, String userId2) {
        // Uses lexicographic order, so ("b","a") and ("a","b") both give "a_b". Equal ids give
        // "a_a", and a null id throws NullPointerException.
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        }
        return userId2 + "_" + userId1;
    }
}
