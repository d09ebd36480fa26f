/*
 * Checks the world comment moderator: moderate returns a ModerationResult with an approval flag
 * and a reason that names the broken rule, while quickCheck gives only yes or no. The tests cover
 * length, capitals, links, repeated letters, listed words, and sentences whose words contain other
 * words inside them.
 */
package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentModeratorTest {

    @Test
    void approvesAPlainCommentAndSanitizesIt() {
        // Runs of spaces do not count against a comment, and the result is still Approved.
        ContentModerator.ModerationResult result = ContentModerator.moderate("Great   world, lovely builds");
        assertTrue(result.isApproved());
        assertEquals("Approved", result.getReason());
        assertTrue(ContentModerator.quickCheck("Great world"));
    }

    @Test
    void rejectsSpamLengthAndEmptyComments() {
        // A single space counts as empty rather than too short, so blank input is caught before
        // the length rules.
        assertEquals("Empty content", ContentModerator.moderate(" ").getReason());
        assertEquals("Comment too short", ContentModerator.moderate("a").getReason());
        // Three hundred "a " pairs make 600 characters, over the 500 limit.
        assertEquals("Comment too long (max 500 characters)", ContentModerator.moderate("a ".repeat(300)).getReason());
        // 12 of the 17 letters are capitals.
        assertEquals("Excessive caps (spam)", ContentModerator.moderate("THISISSOLOUD world").getReason());
        assertEquals("URLs not allowed", ContentModerator.moderate("visit https://spam.example now").getReason());
        assertEquals("Repeated characters (spam)", ContentModerator.moderate("nooooooo way").getReason());
        assertFalse(ContentModerator.moderate("fuck this shit bitch").isApproved());
        assertFalse(ContentModerator.quickCheck(""));
    }

    @Test
    void listedWordsMatchWholeWordsOnly() {
        // These sentences are built from longer words with other words inside them, and all of
        // them must pass.
        assertTrue(ContentModerator.moderate("Hello class, we scrapped the suspicious spicy wall").isApproved());
        assertTrue(ContentModerator.moderate("Great skill: the bridegroom got kicked by a torpedo").isApproved());
        assertTrue(ContentModerator.moderate("Tell me if a good farm fits here").isApproved());
        assertTrue(ContentModerator.quickCheck("A spicy torpedo"));
        // The trailing exclamation mark does not stop the phrase from matching.
        assertEquals("Hate speech detected", ContentModerator.moderate("just kill yourself!").getReason());
    }
}
