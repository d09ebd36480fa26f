/*
 * Checks ContentModerator's text screening. isAppropriate rejects blank text and listed words
 * hidden by digit swaps or separators. validateServerName returns a result whose valid flag and
 * errorMessage report emptiness, a length outside 3 to 32, or inappropriate content.
 */
package org.braretec.tunnelyrefab.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentModeratorTest {

    @Test
    void blocksDisguisedWordsAndAcceptsCleanText() {
        assertTrue(ContentModerator.isAppropriate("Friendly Survival World"));
        assertFalse(ContentModerator.isAppropriate("sh1t happens"));     // leetspeak
        assertFalse(ContentModerator.isAppropriate("f.u.c.k this"));     // separators
        // Whitespace-only input counts as inappropriate, not as clean text.
        assertFalse(ContentModerator.isAppropriate("   "));
        assertFalse(ContentModerator.isAppropriate("Hitler Bunker"));  // a listed word with an l
        assertTrue(ContentModerator.isAppropriate("Nothing Fancy"));  // no letters between a short word's
    }

    @Test
    void serverNamesAreThreeToThirtyTwoCleanCharacters() {
        // Padded with spaces the name is 13 characters, within 3 to 32, so it passes whether or
        // not it is trimmed.
        assertTrue(ContentModerator.validateServerName("  Cozy Base  ").valid);
        assertEquals("Server name cannot be empty", ContentModerator.validateServerName("").errorMessage);
        assertEquals("Server name must be at least 3 characters", ContentModerator.validateServerName("ab").errorMessage);
        // 33 characters is one past the 32 limit.
        assertEquals("Server name must be 32 characters or less", ContentModerator.validateServerName("x".repeat(33)).errorMessage);
        assertEquals("Server name contains inappropriate content", ContentModerator.validateServerName("Shit Server").errorMessage);
    }
}
