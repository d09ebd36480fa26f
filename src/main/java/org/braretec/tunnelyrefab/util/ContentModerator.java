package org.braretec.tunnelyrefab.util;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Content moderation for server names and descriptions
 * Implements profanity filtering with Unicode normalization and homoglyph detection
 */
public class ContentModerator {

    // List of blocked words
    private static final List<String> BLOCKED_WORDS = Arrays.asList(
        // N-word variations
        "nigger", "nigg", "n1gg", "nig", "n1g",
        // Slurs
        "fag", "faggot", "f4g",
        "fuck", "shit", "bitch", "cunt", "whore", "slut",
        "hitler", "nazi", "kike",
        "retard", "retarded",
        "rape", "rapist"
    );

    /**
     * Applied after normalizeText, so the input is already lowercase. Stripping spaces and
     * punctuation joins split-up words, so matches may span word boundaries.
     */
    private static final Pattern SPECIAL_CHAR_PATTERN = Pattern.compile("[^a-zA-Z0-9]");

    // Homoglyph map (lookalike characters)
    private static final Map<Character, Character> HOMOGLYPH_MAP = createHomoglyphMap();

    /**
     * Keys are looked up after NFD, mark removal and lowercasing, so a key only takes effect if it
     * survives those steps unchanged. Values must be lowercase ASCII because blocked words pass
     * through the same map.
     */
    private static Map<Character, Character> createHomoglyphMap() {
        Map<Character, Character> map = new HashMap<>();

        // i vs l vs 1 vs | vs !
        map.put('\u0131', 'i');  // Turkish dotless i
        map.put('\u0456', 'i');  // Cyrillic i
        map.put('\u026a', 'i');  // Small capital I
        map.put('\u01d0', 'i');
        map.put('\u00ec', 'i');
        map.put('\u00ed', 'i');
        map.put('\u00ef', 'i');
        map.put('\u012b', 'i');
        map.put('\u0268', 'i');
        // ASCII digits and symbols are mapped here too, so after normalizeText characters such as
        // '1', '!', '|', '@' and '$' are already letters.
        map.put('1', 'i');
        map.put('|', 'i');
        map.put('!', 'i');
        // Plain 'l' becomes 'i' in all text, e.g. "hello" normalises to "heiio"; blocked words are
        // mapped the same way, so comparisons stay consistent.
        map.put('l', 'i');

        // a variations
        map.put('\u0430', 'a');  // Cyrillic a
        map.put('\u0103', 'a');
        map.put('\u03ac', 'a');
        map.put('\u03b1', 'a');  // Greek alpha
        map.put('\u00e0', 'a');
        map.put('\u00e1', 'a');
        map.put('\u00e2', 'a');
        map.put('\u00e4', 'a');
        map.put('@', 'a');
        map.put('4', 'a');

        // e variations
        map.put('\u0435', 'e');  // Cyrillic e
        map.put('\u0117', 'e');
        map.put('\u011b', 'e');
        map.put('\u00e8', 'e');
        map.put('\u00e9', 'e');
        map.put('\u00ea', 'e');
        map.put('\u00eb', 'e');
        map.put('3', 'e');

        // o variations
        map.put('\u043e', 'o');  // Cyrillic o
        map.put('\u03bf', 'o');  // Greek omicron
        map.put('\u00f2', 'o');
        map.put('\u00f3', 'o');
        map.put('\u00f4', 'o');
        map.put('\u00f6', 'o');
        map.put('\u00f8', 'o');
        map.put('0', 'o');

        // g variations
        map.put('\u0121', 'g');
        map.put('\u011f', 'g');
        map.put('\u0123', 'g');
        map.put('9', 'g');
        // Plain 'q' likewise becomes 'g' everywhere.
        map.put('q', 'g');

        // n variations
        map.put('\u0144', 'n');
        map.put('\u00f1', 'n');
        map.put('\u0148', 'n');

        // r variations
        map.put('\u0433', 'r');
        map.put('\u0159', 'r');

        // s variations
        map.put('\u0455', 's');
        map.put('\u0161', 's');
        map.put('\u015b', 's');
        map.put('$', 's');
        map.put('5', 's');

        // u variations
        map.put('\u03c5', 'u');  // Greek upsilon
        map.put('\u00f9', 'u');
        map.put('\u00fa', 'u');
        map.put('\u00fb', 'u');
        map.put('\u00fc', 'u');

        // c variations
        map.put('\u0441', 'c');  // Cyrillic c
        map.put('\u00e7', 'c');
        map.put('\u0107', 'c');
        map.put('\u010d', 'c');

        // k variations
        map.put('\u0137', 'k');

        // t variations
        map.put('\u0442', 't');
        map.put('\u0163', 't');
        map.put('\u0165', 't');

        // w variations
        map.put('\u01b0', 'w');

        // x variations
        map.put('\u0445', 'x');

        // y variations
        map.put('\u0443', 'y');
        map.put('\u00fd', 'y');
        map.put('\u00ff', 'y');

        // z variations
        map.put('\u017e', 'z');
        map.put('\u017a', 'z');
        map.put('\u017c', 'z');

        return map;
    }

    /**
     * Normalize text for better filtering
     * Removes accents, decomposes Unicode, maps homoglyphs to ASCII equivalents
     */
    private static String normalizeText(String text) {
        // Null maps to "", which contains no blocked word.
        if (text == null) return "";

        // Step 1: Unicode decomposition (NFD) - breaks down accented characters
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);

        // Step 2: Remove combining diacritical marks (accents)
        normalized = normalized.replaceAll("\\p{M}", "");

        // Step 3: Apply homoglyph mapping and lowercase
        StringBuilder sb = new StringBuilder(normalized.length());
        // Lowercasing happens before the lookup, which is why the map only needs lowercase keys.
        for (char c : normalized.toLowerCase().toCharArray()) {
            Character replacement = HOMOGLYPH_MAP.get(c);
            sb.append(replacement != null ? replacement : c);
        }

        return sb.toString();
    }

    /**
     * Check if text contains inappropriate content
     * Uses normalization, homoglyph detection, and multiple filtering strategies
     */
    public static boolean isAppropriate(String text) {
        // Null or blank text counts as inappropriate rather than passing.
        if (text == null || text.trim().isEmpty()) {
            return false;
        }

        // Normalize the text for better detection
        String normalized = normalizeText(text);

        // Remove special characters for deeper scanning
        String noSpecialChars = SPECIAL_CHAR_PATTERN.matcher(normalized).replaceAll("");

        // Leetspeak normalization (1=i, 3=e, 4=a, 5=s, 7=t, etc.)
        String leetNormalized = noSpecialChars
            .replace("1", "i")
            .replace("3", "e")
            .replace("4", "a")
            .replace("5", "s")
            .replace("7", "t")
            .replace("8", "b")
            .replace("9", "g")
            .replace("0", "o");

        // Check against blocked words with multiple strategies, each word mapped as the text is (l reads as i)
        for (String word : BLOCKED_WORDS) {
            // Blocked words must get the same normalisation as the text, or a word containing 'l'
            // or 'q' could never match: "slut" is compared as "siut". This runs for every word on
            // every call.
            String blockedWord = normalizeText(word);
            // Check normalized text
            if (normalized.contains(blockedWord)) {
                return false;
            }

            // Check without special characters
            if (noSpecialChars.contains(blockedWord)) {
                return false;
            }

            // Check with leetspeak normalization
            if (leetNormalized.contains(blockedWord)) {
                return false;
            }

            // Check with separators between letters
            // (e.g., n.1.g.g.e.r, n1gg3r, n-i-g-g-e-r)
            if (containsWordWithSeparators(normalized, blockedWord)) {
                // Catches words spelled out with up to 3 non-letters between their letters, such
                // as dots or dashes that survive normalisation.
                return false;
            }

            // Check without special chars for separator bypasses
            if (containsWordWithSeparators(noSpecialChars, blockedWord)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check for blocked words with variable separators between letters
     * Example: "nigger" matches "n1gg3r", "n.i.g.g.e.r", "n-i-g-g-e-r"
     */
    private static boolean containsWordWithSeparators(String text, String word) {
        // Single-character words skip the regex, which would reduce to the same plain search.
        if (word.length() < 2) {
            return text.contains(word);
        }

        // E.g. "cat" builds \Qc\E[^a-z]{0,3}?\Qa\E[^a-z]{0,3}?\Qt\E, matching "c.a-t". Each letter
        // is quoted so regex metacharacters stay literal. The pattern is recompiled on every call.
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            pattern.append(Pattern.quote(String.valueOf(word.charAt(i))));
            if (i < word.length() - 1) {
                // Allow up to 3 separator characters (not letters) between letters
                pattern.append("[^a-z]{0,3}?");
            }
        }

        Pattern regex = Pattern.compile(pattern.toString());
        return regex.matcher(text).find();
    }

    /**
     * Validate server name (3-32 characters, no inappropriate content)
     */
    public static ValidationResult validateServerName(String serverName) {
        // Blank input is rejected here with its own message before isAppropriate, which would also
        // reject it.
        if (serverName == null || serverName.trim().isEmpty()) {
            return new ValidationResult(false, "Server name cannot be empty");
        }

        String trimmed = serverName.trim();

        // Length is counted in UTF-16 units on the trimmed name; 3 to 32 inclusive passes.
        if (trimmed.length() < 3) {
            return new ValidationResult(false, "Server name must be at least 3 characters");
        }

        if (trimmed.length() > 32) {
            return new ValidationResult(false, "Server name must be 32 characters or less");
        }

        // Runs last, so names that fail the length checks are never scanned.
        if (!isAppropriate(trimmed)) {
            return new ValidationResult(false, "Server name contains inappropriate content");
        }

        // A valid result always carries a null errorMessage.
        return new ValidationResult(true, null);
    }

    /**
     * Validation result
     */
    public static class ValidationResult {
        public final boolean valid;
        public final String errorMessage;

        public ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }
}
