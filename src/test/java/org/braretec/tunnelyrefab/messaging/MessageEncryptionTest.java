/*
 * Checks message encryption and the Message helpers. A text encrypted with one key pair's public
 * key, passed as a string, decrypts only with the same pair's private key string. Message builds
 * conversation ids that ignore argument order and turns ISO timestamps into hours and minutes.
 */
package org.braretec.tunnelyrefab.messaging;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

class MessageEncryptionTest {

    @Test
    void aLongMessageRoundTripsAndAnotherKeyIsRejected() throws Exception {
        KeyPair mine = MessageEncryption.generateKeyPair();
        KeyPair theirs = MessageEncryption.generateKeyPair();
        // Each repeat is 11 bytes in UTF-8, since é takes 2 and ✓ takes 3, so 1375 bytes in all;
        // this covers multibyte characters and a long payload.
        String text = "héllo ✓ ".repeat(125); // 1000 characters
        String cipher = MessageEncryption.encryptWithKey(text, MessageEncryption.publicKeyToString(mine.getPublic()));

        assertTrue(MessageEncryption.isEncrypted(cipher));
        assertFalse(MessageEncryption.isEncrypted(text));
        assertEquals(text, MessageEncryption.decryptWithKey(cipher, MessageEncryption.privateKeyToString(mine.getPrivate())));
        // Decrypting with another pair's private key is expected to throw BadPaddingException, not
        // to return a string.
        assertThrows(BadPaddingException.class,
                () -> MessageEncryption.decryptWithKey(cipher, MessageEncryption.privateKeyToString(theirs.getPrivate())));
        assertThrows(Exception.class, () -> MessageEncryption.stringToPublicKey("not a key"));
    }

    @Test
    void conversationIdIsTheSameFromBothSidesAndTimesReadAsHoursAndMinutes() {
        String a = "1b0e9d2c-0000-4000-8000-00000000000a";
        String b = "9f4e8a1d-0000-4000-8000-00000000000b";
        // The expected id puts a, which sorts first, before the underscore, and the next line
        // checks that swapping the arguments gives the same string.
        assertEquals(a + "_" + b, Message.createConversationId(a, b));
        assertEquals(Message.createConversationId(a, b), Message.createConversationId(b, a));

        Message message = new Message("m1", a, b, "hi", "2026-12-10T15:04:05.123456Z", null, a + "_" + b);
        assertTrue(message.getFormattedTime().matches("\\d\\d:\\d\\d"));
        // An unparseable timestamp yields an empty string rather than an exception.
        assertEquals("", new Message("m2", a, b, "hi", "yesterday", null, null).getFormattedTime());
    }
}
