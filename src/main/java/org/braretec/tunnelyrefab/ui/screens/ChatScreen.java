/*
 * Shows a one-to-one chat with one friend. History comes from SupabaseClient on a worker thread,
 * new messages arrive through a MessageManager subscription, and each send runs on its own thread;
 * all three hand list changes back through f_96541_.execute. Keys are set up in the background,
 * and once encryptionReady is true, outgoing text goes through
 * EncryptionKeyManager.encryptMessage, while incoming text is decrypted during parsing. The
 * messages list and the scroll fields are shared by loading, receiving, sending, scrolling and
 * drawing. updateScrollBounds must run after every list change and before scrollToBottom.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.Message;
import org.braretec.tunnelyrefab.messaging.MessageManager;

public class ChatScreen extends Screen {
    private final Screen parent;
    private final String friendId;
    private final String friendName;
    private final TunnelConfig config;

    private EditBox messageInput;
    /**
     * Held oldest to newest for drawing. History loading replaces it whole, while sends and live
     * messages append to it, and ids are used to skip duplicates.
     */
    private List<Message> messages = new ArrayList<>();
    private int scrollOffset = 0;
    /**
     * Every message takes a fixed 35-pixel row, so scroll bounds and draw positions are plain
     * multiples of this value.
     */
    private final int MESSAGE_HEIGHT = 35;
    /**
     * The largest allowed scrollOffset; zero means all rows fit and scrolling is turned off.
     */
    private int maxScrollOffset = 0;
    /**
     * True while the view is at, or within 10 pixels of, the bottom. It decides whether a new
     * message pulls the view down or only shows a notice.
     */
    private boolean autoScroll = true;
    private long lastMessageTime = 0;

    private String statusMessage = "";
    private int statusColor = 0xAAAAAA;
    private long statusMessageTime = 0;
    /**
     * The status text fades during its last 500 ms and is cleared once 3000 ms have passed since
     * statusMessageTime.
     */
    private final long STATUS_DISPLAY_DURATION = 3000;

    // E2EE support
    private boolean encryptionReady = false;
    /**
     * Holds the text of the latest key setup result.
     */
    private String encryptionStatus = "Initializing encryption...";

    public ChatScreen(Screen parent, String friendId, String friendName) {
        super(Component.m_237113_("Chat with " + friendName));
        this.parent = parent;
        this.friendId = friendId;
        this.friendName = friendName;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;

        // The input and the Send button share a row 45 pixels above the bottom: the input spans
        // centerX-150 to centerX+100 and the button spans centerX+105 to centerX+150.
        messageInput = new EditBox(this.f_96547_, centerX - 150, this.f_96544_ - 45, 250, 20,
                Component.m_237113_("Message"));
        // Caps raw input at 1000 characters, the same limit sendMessage checks after trimming.
        messageInput.m_94199_(1000);
        messageInput.m_257771_(Component.m_237113_("Type a message..."));
        this.m_142416_(messageInput);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Send"), button -> {
            sendMessage();
        }).m_252987_(centerX + 105, this.f_96544_ - 45, 45, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> {
            // Unsubscribes before switching screens so onNewMessage is no longer called for this
            // screen.
            MessageManager.getInstance().unsubscribeFromConversation(friendId);
            this.f_96541_.m_91152_(parent);
        }).m_252987_(this.f_96543_ / 2 - 50, this.f_96544_ - 25, 100, 20).m_253136_());

        // History load, live subscription and key setup all start here. A live message that
        // arrives before the history finishes is kept by the merge in loadMessages.
        loadMessages();

        // Subscribe to real-time updates
        MessageManager.getInstance().subscribeToConversation(friendId, this::onNewMessage);

        // Initialize E2EE in background
        initializeEncryption();
    }

    /**
     * Fetches up to 50 messages on a worker thread, parses and decrypts each one, and swaps the
     * result into messages via f_96541_.execute. Entries that fail to parse are dropped. If the
     * request fails or throws, the list stays as it was and only a log line is written.
     */
    private void loadMessages() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.MessagesResult result = client.getMessages(friendId, 50);

                if (result.success && result.data != null) {
                    List<Message> loadedMessages = new ArrayList<>();
                    JsonArray messagesArray = JsonParser.parseString(result.data).getAsJsonArray();

                    for (JsonElement element : messagesArray) {
                        JsonObject msgObj = element.getAsJsonObject();
                        Message msg = parseMessage(msgObj);
                        if (msg != null) {
                            loadedMessages.add(msg);
                        }
                    }

                    // Messages are returned newest first, reverse for display
                    Collections.reverse(loadedMessages);

                    f_96541_.execute(() -> {
                        // Keep messages that arrived or were sent while the history was loading
                        for (Message msg : messages) {
                            // Merges by id: a message already on screen but missing from the
                            // fetched page is appended after the history, so a local send or a
                            // live message is not lost.
                            if (loadedMessages.stream().noneMatch(loaded -> loaded.getId().equals(msg.getId()))) {
                                loadedMessages.add(msg);
                            }
                        }
                        // Replaces the list reference, so scroll bounds must be recomputed before
                        // jumping to the bottom.
                        messages = loadedMessages;
                        updateScrollBounds();
                        scrollToBottom();

                        // Mark messages as read
                        markMessagesAsRead();
                    });
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error loading messages: " + e.getMessage());
            }
        }, "Tunnely-LoadMessages").start();
    }

    /**
     * Creates this user's keys and then syncs with friendId on a worker thread; only the final
     * flag and the status text are written through f_96541_.execute. If creating the keys fails,
     * the friend sync is skipped and encryptionReady stays false, so sends go out as plaintext.
     */
    private void initializeEncryption() {
        new Thread(() -> {
            System.out.println("[Tunnely E2EE] Initializing encryption for chat with: " + friendName);

            // Initialize own keys
            boolean initialized = EncryptionKeyManager.initializeKeys();
            if (!initialized) {
                f_96541_.execute(() -> {
                    encryptionReady = false;
                    encryptionStatus = "Failed to initialize your encryption keys";
                    System.err.println("[Tunnely E2EE] Failed to initialize own keys");
                });
                return;
            }

            // Try to synchronize with friend
            EncryptionKeyManager.SyncResult syncResult =
                    EncryptionKeyManager.synchronizeKeysWithFriend(friendId);

            f_96541_.execute(() -> {
                // sendMessage reads this flag, so a message sent before this runs goes out
                // unencrypted.
                encryptionReady = syncResult.success;
                encryptionStatus = syncResult.message;

                if (syncResult.success) {
                    System.out.println("[Tunnely E2EE] ✓ Encryption ready for chat");
                    setStatusMessage("🔒 End-to-end encryption enabled", 0x55FF55);
                } else {
                    System.out.println("[Tunnely E2EE] ⚠ Encryption not available: " + syncResult.message);
                    setStatusMessage("⚠ " + syncResult.message, 0xFFAA00);
                }
            });
        }, "Tunnely-InitE2EE").start();
    }

    /**
     * Checks the trimmed input, clears the box at once, then encrypts if ready and posts on a
     * worker thread. The local list gets the original plaintext, not what was sent, and only after
     * the server returns an id. For example, input "  hi  " becomes "hi" and appears locally with
     * that id and a UTC timestamp.
     */
    private void sendMessage() {
        String content = messageInput.m_94155_().trim();

        // Blank or whitespace-only input does nothing and leaves the box as it is.
        if (content.isEmpty()) {
            return;
        }

        // Keeps the 1000-character limit even if the box's own cap is changed.
        if (content.length() > 1000) {
            setStatusMessage("§cMessage too long (max 1000 chars)", 0xFF5555);
            return;
        }

        // Cleared before the network call, so on failure the typed text is gone and only the
        // status line reports it.
        messageInput.m_94144_("");

        setStatusMessage("§eSending...", 0xFFFF55);

        new Thread(() -> {
            try {
                boolean isEncrypted = false;
                String contentToSend;

                // Try to encrypt if encryption is ready
                if (encryptionReady) {
                    EncryptionKeyManager.EncryptionResult encResult =
                            EncryptionKeyManager.encryptMessage(content, friendId);

                    if (encResult.success) {
                        contentToSend = encResult.encryptedMessage;
                        isEncrypted = true;
                        System.out.println("[Tunnely E2EE] ✓ Message encrypted before sending");
                    } else {
                        // Encryption failed, send unencrypted
                        contentToSend = content;
                        System.err.println("[Tunnely E2EE] ✗ Encryption failed: " + encResult.errorMessage);
                        // This warning is replaced moments later by the status that reports the
                        // send result.
                        f_96541_.execute(() -> {
                            setStatusMessage("⚠ Sending unencrypted (" + encResult.errorMessage + ")", 0xFFAA00);
                        });
                    }
                } else {
                    // No encryption available, send plaintext
                    contentToSend = content;
                    System.out.println("[Tunnely E2EE] Sending unencrypted (encryption not ready)");
                }

                SupabaseClient client = new SupabaseClient();
                String messageId = client.sendMessage(friendId, contentToSend);

                // An effectively final copy is needed because isEncrypted is reassigned and a
                // lambda can only capture final locals.
                boolean finalIsEncrypted = isEncrypted;
                f_96541_.execute(() -> {
                    if (messageId != null) {
                        if (finalIsEncrypted) {
                            setStatusMessage("🔒 Sent (encrypted)", 0x55FF55);
                        } else {
                            setStatusMessage("⚠ Sent unencrypted", 0xFFAA00);
                        }

                        // Add message to list immediately (shows original unencrypted content)
                        String userId = config.getSupabaseUserId();
                        // Built from the two user ids in sorted order, so both participants derive
                        // the same value.
                        String conversationId = generateConversationId(userId, friendId);

                        // Create message with properly formatted timestamp
                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String sentTimestamp = isoFormat.format(new Date());

                        Message sentMessage = new Message(
                                messageId, userId, friendId, content,
                                sentTimestamp, null, conversationId);
                        // If a live copy of this message arrives later, onNewMessage skips it by
                        // id.
                        messages.add(sentMessage);

                        updateScrollBounds();
                        scrollToBottom();
                    } else {
                        setStatusMessage("§cFailed to send", 0xFF5555);
                    }
                });
            } catch (Exception e) {
                // An exception from encrypting or sending shows its message in red, and nothing is
                // added to the list.
                f_96541_.execute(() -> {
                    setStatusMessage("§cError: " + e.getMessage(), 0xFF5555);
                });
                e.printStackTrace();
            }
        }, "Tunnely-SendMessage").start();
    }

    /**
     * Callback for the MessageManager subscription; all list work is moved into f_96541_.execute.
     * Messages whose id is already listed are ignored, which covers ones added by sendMessage or
     * loadMessages. Messages from the friend are marked read at once on a separate thread.
     */
    private void onNewMessage(Message message) {
        f_96541_.execute(() -> {
            // Check if message already exists
            for (Message existingMsg : messages) {
                if (existingMsg.getId().equals(message.getId())) {
                    return;
                }
            }

            messages.add(message);
            lastMessageTime = System.currentTimeMillis();

            updateScrollBounds();
            // If the user has scrolled up, the view stays where it is, and a status line plus the
            // "New messages below" hint signal the arrival.
            if (autoScroll) {
                scrollToBottom();
            } else {
                setStatusMessage("§eNew message received", 0xFFFF55);
            }

            // Mark as read if not from us
            if (!message.isSentByUser(config.getSupabaseUserId())) {
                new Thread(() -> {
                    SupabaseClient client = new SupabaseClient();
                    client.markMessageAsRead(message.getId());
                }, "Tunnely-MarkRead").start();
            }
        });
    }

    /**
     * Iterates over a copy of messages because this runs on a different thread from the one that
     * replaces and appends to the list. It makes one markMessageAsRead call per unread message
     * from the friend; an exception stops the remaining calls and is only logged.
     */
    private void markMessagesAsRead() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                String userId = config.getSupabaseUserId();

                for (Message msg : new ArrayList<>(messages)) {
                    if (!msg.isSentByUser(userId) && !msg.isRead()) {
                        client.markMessageAsRead(msg.getId());
                    }
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error marking messages as read: " + e.getMessage());
            }
        }, "Tunnely-MarkRead").start();
    }

    /**
     * Returns null when a required field is absent or not a string, so the caller skips that row.
     * read_at may be missing or JSON null, which gives an unread message. content goes through
     * decryptMessage before the Message is built.
     */
    private Message parseMessage(JsonObject json) {
        try {
            String id = json.get("id").getAsString();
            String senderId = json.get("sender_id").getAsString();
            String recipientId = json.get("recipient_id").getAsString();
            String content = json.get("content").getAsString();
            String sentAt = json.get("sent_at").getAsString();
            String readAt = json.has("read_at") && !json.get("read_at").isJsonNull() ?
                    json.get("read_at").getAsString() : null;
            String conversationId = json.get("conversation_id").getAsString();

            // Try to decrypt the message
            String decryptedContent = EncryptionKeyManager.decryptMessage(content);

            return new Message(id, senderId, recipientId, decryptedContent, sentAt, readAt, conversationId);
        } catch (Exception e) {
            // Message parsing failed
            return null;
        }
    }

    /**
     * Orders the two ids lexically so either participant gets the same string: ids "b" and "a"
     * give "a_b" in either order. Equal ids take the else branch.
     */
    private String generateConversationId(String userId1, String userId2) {
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        } else {
            return userId2 + "_" + userId1;
        }
    }

    /**
     * The visible height is the screen height minus 110. For example, 10 messages take 350 pixels;
     * on a 300-pixel screen 190 are visible, so maxScrollOffset is 160. When everything fits, the
     * result clamps to 0.
     */
    private void updateScrollBounds() {
        int totalHeight = messages.size() * MESSAGE_HEIGHT;
        int visibleHeight = this.f_96544_ - 110;
        maxScrollOffset = Math.max(0, totalHeight - visibleHeight);
    }

    private void scrollToBottom() {
        // Also turns autoScroll back on, so later messages keep following the bottom.
        scrollOffset = maxScrollOffset;
        autoScroll = true;
    }

    private void setStatusMessage(String message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
        this.statusMessageTime = System.currentTimeMillis();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int centerX = this.f_96543_ / 2;

        graphics.m_280137_(this.f_96547_, "§6§l💬 Chat with " + friendName, centerX, 10, 0xFFFFFF);

        // Widgets are drawn first. The message band then runs from y=30 to 70 pixels above the
        // bottom, and renderMessages is bracketed by m_280588_ with those bounds and m_280618_.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int messagesTop = 30;
        int messagesBottom = this.f_96544_ - 70;
        graphics.m_280588_(0, messagesTop, this.f_96543_, messagesBottom);

        renderMessages(graphics, messagesTop, messagesBottom);

        graphics.m_280618_();

        // No scrollbar is drawn when everything fits. This check also keeps the divisor
        // maxScrollOffset in renderScrollbar above zero.
        if (maxScrollOffset > 0) {
            renderScrollbar(graphics, messagesTop, messagesBottom);
        }

        if (!statusMessage.isEmpty()) {
            long timeSinceStatus = System.currentTimeMillis() - statusMessageTime;
            if (timeSinceStatus < STATUS_DISPLAY_DURATION) {
                float alpha = 1.0f;
                // Fades over the final 500 ms. At 2750 ms elapsed, alpha is 250/500 = 0.5, which
                // gives an alphaInt of 127.
                if (timeSinceStatus > STATUS_DISPLAY_DURATION - 500) {
                    alpha = (STATUS_DISPLAY_DURATION - timeSinceStatus) / 500.0f;
                }
                int alphaInt = (int)(alpha * 255);
                // Keeps the status colour's RGB and puts the computed alpha in the top byte.
                int colorWithAlpha = (alphaInt << 24) | (statusColor & 0x00FFFFFF);
                graphics.m_280137_(this.f_96547_, statusMessage, centerX, this.f_96544_ - 60, colorWithAlpha);
            } else {
                // Clearing the text lets the isEmpty check skip the timing work on later frames.
                statusMessage = "";
            }
        }

        if (!autoScroll && maxScrollOffset > 0) {
            graphics.m_280137_(this.f_96547_, "§e▼ New messages below", centerX, messagesBottom - 15, 0xFFFF55);
        }
    }

    /**
     * The thumb's size is the visible share of the whole content, but at least 20 pixels. For
     * example, a 200-pixel band with maxScrollOffset 200 gives 200*100/400 = 50 percent, a
     * 100-pixel thumb; at scrollOffset 100 it starts (200-100)*0.5 = 50 pixels below the top.
     */
    private void renderScrollbar(GuiGraphics graphics, int top, int bottom) {
        int scrollbarX = this.f_96543_ - 10;
        int scrollbarHeight = bottom - top;
        int scrollbarFillPercent = scrollbarHeight * 100 / (scrollbarHeight + maxScrollOffset);
        int scrollbarFillHeight = Math.max(20, scrollbarHeight * scrollbarFillPercent / 100);
        int scrollbarFillStart = top + (int)((scrollbarHeight - scrollbarFillHeight) * ((float)scrollOffset / maxScrollOffset));

        graphics.m_280509_(scrollbarX, top, scrollbarX + 6, bottom, 0x40FFFFFF);
        graphics.m_280509_(scrollbarX, scrollbarFillStart, scrollbarX + 6, scrollbarFillStart + scrollbarFillHeight, 0xAAFFFFFF);
    }

    /**
     * Lays out rows from the top, starting scrollOffset pixels above the band, and draws only rows
     * that overlap the band. y still advances for skipped rows so positions stay aligned. For
     * example, scrollOffset 70 skips the first two rows, since the second sits at top-35 and the
     * check is strict, and draws the third at top.
     */
    private void renderMessages(GuiGraphics graphics, int top, int bottom) {
        int y = top - scrollOffset;
        int centerX = this.f_96543_ / 2;
        String userId = config.getSupabaseUserId();

        if (messages.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "§7No messages yet", centerX, top + 50, 0xAAAAAA);
            graphics.m_280137_(this.f_96547_, "§7Send a message to start chatting!", centerX, top + 65, 0xAAAAAA);
            return;
        }

        for (Message msg : messages) {
            if (y > top - MESSAGE_HEIGHT && y < bottom) {
                boolean sentByMe = msg.isSentByUser(userId);
                renderMessage(graphics, msg, y, centerX, sentByMe);
            }
            y += MESSAGE_HEIGHT;
        }
    }

    private void renderMessage(GuiGraphics graphics, Message msg, int y, int centerX, boolean sentByMe) {
        int messageWidth = 220;
        // Own messages sit in a 220-pixel box just right of centre and the friend's just left of
        // it, leaving a 20-pixel gap between the two columns.
        int messageX = sentByMe ? centerX + 10 : centerX - 230;

        int bgColor = sentByMe ? 0x804477AA : 0x80555555;
        int borderColor = sentByMe ? 0xFF5588CC : 0xFF777777;

        // The border is drawn first, one pixel larger all round; ending the box short of
        // MESSAGE_HEIGHT leaves a small gap between rows.
        graphics.m_280509_(messageX - 1, y - 1, messageX + messageWidth + 1, y + MESSAGE_HEIGHT - 4, borderColor);
        graphics.m_280509_(messageX, y, messageX + messageWidth, y + MESSAGE_HEIGHT - 5, bgColor);

        if (!sentByMe) {
            graphics.m_280488_(this.f_96547_, "§e" + friendName, messageX + 5, y + 3, 0xFFFF55);
        }

        String content = msg.getContent();
        // The friend's text starts 10 pixels lower to make room for the name line above it.
        int contentY = sentByMe ? y + 5 : y + 15;

        // Timestamp, plus a read receipt on own messages
        String timeStr = msg.getFormattedTime();
        // Own messages show two ticks once read and one tick otherwise; the friend's messages show
        // only the time.
        String readReceipt = sentByMe && msg.isRead() ? " §a✓✓" : (sentByMe ? " §7✓" : "");
        String timeDisplay = "§7" + timeStr + readReceipt;
        int timeWidth = this.f_96547_.m_92895_(timeDisplay);

        int textAreaWidth = messageWidth - 10;
        // Width left for text on a line that shares space with the timestamp. For example, a
        // 40-pixel timestamp leaves 220-40-15 = 165 pixels.
        int textWithTimestampWidth = messageWidth - timeWidth - 15; // Reserve space for timestamp

        // Wrap text, reserving space for the timestamp on the last line
        List<String> lines = wrapTextWithTimestampSpace(content, textAreaWidth, textWithTimestampWidth);
        // At most two lines are drawn, and any further text is cut off so the row keeps its fixed
        // height.
        for (int i = 0; i < Math.min(lines.size(), 2); i++) {
            graphics.m_280488_(this.f_96547_, "§f" + lines.get(i), messageX + 5, contentY + (i * 10), 0xFFFFFF);
        }

        // Draw timestamp at bottom-right
        graphics.m_280488_(this.f_96547_, timeDisplay, messageX + messageWidth - timeWidth - 5, y + MESSAGE_HEIGHT - 15, 0x888888);
    }

    /**
     * Greedy word wrap: a word is added to the current line while the line fits maxWidth, and
     * otherwise starts a new line. A single word wider than maxWidth becomes a line of its own.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (this.f_96547_.m_92895_(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    private List<String> wrapTextWithTimestampSpace(String text, int fullWidth, int widthWithTimestamp) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");

        // split drops trailing empty strings, so text made only of spaces yields no words and an
        // empty list, while an empty text still yields one empty word.
        if (words.length == 0) {
            return lines;
        }

        // First pass: try to fit everything on one line
        StringBuilder line1 = new StringBuilder();
        StringBuilder line2 = new StringBuilder();

        for (String word : words) {
            String testLine = line1.length() == 0 ? word : line1 + " " + word;
            if (this.f_96547_.m_92895_(testLine) <= widthWithTimestamp) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(word);
            } else {
                break;
            }
        }

        // If everything fits on line 1 at the timestamp width, we're done
        if (line1.toString().equals(text) || line1.length() == text.length()) {
            lines.add(line1.toString());
            return lines;
        }

        // Otherwise, redistribute: line 1 can be wider if line 2 is short
        line1 = new StringBuilder();
        line2 = new StringBuilder();
        boolean onLine2 = false;

        for (String word : words) {
            if (!onLine2) {
                String testLine = line1.length() == 0 ? word : line1 + " " + word;
                // Line 1 gets full width since timestamp space is needed for line 2
                if (this.f_96547_.m_92895_(testLine) <= fullWidth) {
                    if (line1.length() > 0) {
                        line1.append(" ");
                    }
                    line1.append(word);
                } else {
                    // Line 1 is full, move to line 2
                    onLine2 = true;
                    line2.append(word);
                }
            } else {
                String testLine = line2.length() == 0 ? word : line2 + " " + word;
                // Line 2 has timestamp on right, so needs reduced width
                if (this.f_96547_.m_92895_(testLine) <= widthWithTimestamp) {
                    if (line2.length() > 0) {
                        line2.append(" ");
                    }
                    line2.append(word);
                } else {
                    // Line 2 is full, stop here
                    break;
                }
            }
        }

        lines.add(line1.toString());
        if (line2.length() > 0) {
            lines.add(line2.toString());
        }

        return lines;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 257 sends the message only while messageInput.m_93696_() is true, and the event
        // is then consumed.
        if (keyCode == 257 && messageInput.m_93696_()) {
            sendMessage();
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Each wheel unit moves 20 pixels, and a positive scrollY moves toward older messages. For
     * example, offset 100 with scrollY 1 gives 80, clamped to the range 0 to maxScrollOffset.
     * Returns false when nothing moved, such as at either end.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (maxScrollOffset == 0) {
            return false;
        }

        int oldOffset = scrollOffset;
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(scrollY * 20)));

        // Being within 10 pixels of the bottom counts as being at the bottom, which turns follow
        // mode back on.
        autoScroll = scrollOffset >= maxScrollOffset - 10;

        return oldOffset != scrollOffset;
    }

    @Override
    public void m_7379_() {
        // Same teardown as the Back button: unsubscribe first, then show parent.
        MessageManager.getInstance().unsubscribeFromConversation(friendId);
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
