package org.braretec.tunnelyrefab.worlds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Content moderation system to filter profanity, hate speech, and spam
 *
 * Features:
 * - Advanced profanity detection with slur patterns
 * - URL spam detection
 * - Excessive caps/punctuation detection
 * - Character obfuscation detection (l33tsp34k, homoglyphs)
 * - Repeated character detection
 */
public class ContentModerator {

    // Profanity and offensive words (non-slur profanity)
    private static final Set<String> BLOCKED_WORDS = new HashSet<>(Arrays.asList(
        "fuck", "shit", "bitch", "ass", "damn", "hell", "crap", "piss",
        "bastard", "whore", "slut", "dick", "cock", "pussy", "cunt",
        "motherfucker", "asshole", "douche", "twat", "wanker", "bollocks"
    ));

    // Hate speech and dangerous patterns
    private static final Set<String> HATE_PATTERNS = new HashSet<>(Arrays.asList(
        // Violence
        "kill yourself", "kys", "end yourself", "hang yourself", "jump off",
        "slit your wrists", "drink bleach", "overdose", "shoot up",
        "mass shooting", "bomb", "blow up", "kill them", "murder",
        "genocide", "ethnic cleansing", "gas chamber",

        // Discrimination phrases
        "lynch", "nazi", "hitler", "heil hitler", "white power",
        "white supremacy", "kkk", "ku klux klan", "master race",
        "race war", "day of the rope",

        // Dangerous content
        "rape", "molest", "pedophile", "pedo", "child abuse",
        "groom", "subhuman", "untermensch", "vermin",
        "infestation", "plague"
    ));

    // Slur patterns with character substitution detection
    private static final Map<Pattern, String> SLUR_PATTERNS = new HashMap<>();
    static {
        // Racial slurs (with various spellings/l33t speak)
        SLUR_PATTERNS.put(Pattern.compile("n+[i1!l|]++[g9]++[e3a@]+r*[sz]*"), "racial slur");
        // Only the pattern text of each key is used; matchesWholeWords compiles it again against
        // normalized words, so patterns must be lowercase and stay valid inside a group. Pattern
        // keys compare by identity, so two entries with the same text both stay in the map and
        // both add to the score.
        SLUR_PATTERNS.put(Pattern.compile("n+[i1!l|]++[g9]++[ae@]+"), "racial slur");
        SLUR_PATTERNS.put(Pattern.compile("ch++[i1!]++n+[kc]++"), "racial slur");
        SLUR_PATTERNS.put(Pattern.compile("sp++[i1!]++[ck]++"), "racial slur");
        SLUR_PATTERNS.put(Pattern.compile("wetb++[ae@]++[ck]++"), "racial slur");
        SLUR_PATTERNS.put(Pattern.compile("be++[ae@]++n+[e3]++r+"), "racial slur");
        SLUR_PATTERNS.put(Pattern.compile("[ck]++[i1!y]++[ck]++[e3]++"), "racial slur");
        SLUR_PATTERNS.put(Pattern.compile("r+[ae@]++g++h++[e3]++[ae@]++d++"), "racial slur");

        // Homophobic slurs
        SLUR_PATTERNS.put(Pattern.compile("f++[ae@]++[g9]++[goeat]*[sz]*"), "homophobic slur");
        SLUR_PATTERNS.put(Pattern.compile("d++[y]++[ck]++[e3]++"), "homophobic slur");
        SLUR_PATTERNS.put(Pattern.compile("tr++[ae@]++nn++[y]++"), "transphobic slur");

        // Ableist slurs
        SLUR_PATTERNS.put(Pattern.compile("r++[e3]++t++[ae@]++r++d++[sz]*"), "ableist slur");
        SLUR_PATTERNS.put(Pattern.compile("m++[o0]++ng++[o0]++l++[o0]++[i1!]++d++"), "ableist slur");
        SLUR_PATTERNS.put(Pattern.compile("cr++[i1!]++ppl++[e3]++"), "ableist slur");

        // Religious slurs
        SLUR_PATTERNS.put(Pattern.compile("[ck]++[i1!y]++[ck]++[e3]++"), "religious slur");
        SLUR_PATTERNS.put(Pattern.compile("s++[ae@]++nd++n++[i1!]++g++g++[e3]++r+"), "religious slur");
    }

    // Spam patterns
    private static final Pattern EXCESSIVE_CAPS = Pattern.compile("[A-Z]{10,}");
    /**
     * Any mix of the two marks counts, so "!?!?!" is rejected while four marks pass. Checked on
     * the raw content.
     */
    private static final Pattern EXCESSIVE_PUNCTUATION = Pattern.compile("[!?]{5,}");
    private static final Pattern URL_PATTERN = Pattern.compile(
        "(?i)\\b(https?://|www\\.|discord\\.gg|bit\\.ly|tinyurl\\.com|t\\.co|goo\\.gl)"
    );
    /**
     * The backreference matches any character, spaces and punctuation included: six in a row
     * ("aaaaaa", "......") reject, five pass.
     */
    private static final Pattern REPEATED_CHARS = Pattern.compile("(.)\\1{5,}"); // 6+ repeated characters

    // Obfuscation detection
    private static final Pattern OBFUSCATION_PATTERN = Pattern.compile(
        "[^a-z0-9\\s]{2,}"  // Multiple special chars in a row
    );

    /**
     * Moderation result containing decision and details
     */
    public static class ModerationResult {
        private final boolean approved;
        private final String reason;
        /**
         * The list passed in is stored as is, not copied.
         */
        private final List<String> flaggedWords;
        private final String sanitizedContent;
        private final int severityScore;

        /**
         * On rejection sanitizedContent holds the original content unchanged; only empty input
         * gets "".
         */
        public ModerationResult(boolean approved, String reason, List<String> flaggedWords,
                               String sanitizedContent, int severityScore) {
            this.approved = approved;
            this.reason = reason;
            this.flaggedWords = flaggedWords;
            this.sanitizedContent = sanitizedContent;
            this.severityScore = severityScore;
        }

        public boolean isApproved() { return approved; }
        public String getReason() { return reason; }
        public List<String> getFlaggedWords() { return flaggedWords; }
        public String getSanitizedContent() { return sanitizedContent; }
        public int getSeverityScore() { return severityScore; }
    }

    /**
     * Moderate a comment's content
     *
     * @param content The comment text to moderate
     * @return ModerationResult with approval decision and details
     */
    public static ModerationResult moderate(String content) {
        // Null and blank input are rejected before any normalizing, with severity 0.
        if (content == null || content.trim().isEmpty()) {
            return new ModerationResult(false, "Empty content", Collections.emptyList(), "", 0);
        }

        // Normalize text for checking
        String normalized = normalizeText(content);
        // Each word is normalized separately and prefixed with a space, so phrase and slur matches
        // cannot run across word boundaries.
        String words = normalizeWords(content);
        List<String> flaggedWords = new ArrayList<>();
        int severityScore = 0;

        // 1. Check content length
        if (content.length() > 500) {
            // The limit counts UTF-16 units of the raw, untrimmed content.
            return new ModerationResult(false, "Comment too long (max 500 characters)",
                flaggedWords, content, 0);
        }

        // Uses the trimmed length, so " a " is too short.
        if (content.trim().length() < 2) {
            return new ModerationResult(false, "Comment too short", flaggedWords, content, 0);
        }

        // 2. Check hate speech patterns (highest severity)
        for (String pattern : HATE_PATTERNS) {
            // Every phrase is tested before returning, so all matching phrases are listed; each
            // adds 100.
            if (matchesWholeWords(words, phraseRegex(pattern))) {
                flaggedWords.add(pattern);
                severityScore += 100; // Automatic rejection
            }
        }
        // Returning on any hit means flaggedWords is still empty when the slur stage starts.
        if (severityScore >= 100) {
            return new ModerationResult(false, "Hate speech detected", flaggedWords,
                content, severityScore);
        }

        // 3. Check racial slurs and hateful patterns
        for (Map.Entry<Pattern, String> entry : SLUR_PATTERNS.entrySet()) {
            // HashMap order is not fixed, so the order of labels in flaggedWords can vary; a label
            // appears once per matching pattern, so the same label can repeat.
            if (matchesWholeWords(words, entry.getKey().pattern())) {
                flaggedWords.add(entry.getValue());
                severityScore += 100;
            }
        }
        if (severityScore >= 100) {
            return new ModerationResult(false, "Hateful slur detected", flaggedWords,
                content, severityScore);
        }

        // 4. Check profanity (moderate severity)
        for (String word : BLOCKED_WORDS) {
            // Whole-word matching means "hello" does not trigger "hell", but "hells" does through
            // the plural rule.
            if (matchesWholeWords(words, Pattern.quote(word))) {
                flaggedWords.add(word);
                severityScore += 10;
            }
        }
        // Earlier stages return on any hit, so the list holds profanity only here. Each adds 10:
        // three words reject with 30, two words reach "Approved with warnings" with 20.
        if (flaggedWords.size() >= 3) {
            return new ModerationResult(false, "Excessive profanity", flaggedWords,
                content, severityScore);
        }

        // 5. Check for spam patterns
        if (EXCESSIVE_CAPS.matcher(content).find()) {
            // The caps run is case-sensitive on raw text and broken by spaces: "HELLO WORLD"
            // passes, "HELLOWORLD" (ten capitals) is rejected.
            return new ModerationResult(false, "Excessive caps (spam)", flaggedWords,
                content, severityScore);
        }

        if (EXCESSIVE_PUNCTUATION.matcher(content).find()) {
            return new ModerationResult(false, "Excessive punctuation (spam)", flaggedWords,
                content, severityScore);
        }

        // Case-insensitive on raw content; the \b needs a non-word character or the start before
        // the prefix.
        if (URL_PATTERN.matcher(content).find()) {
            return new ModerationResult(false, "URLs not allowed", flaggedWords,
                content, severityScore);
        }

        if (REPEATED_CHARS.matcher(content).find()) {
            return new ModerationResult(false, "Repeated characters (spam)", flaggedWords,
                content, severityScore);
        }

        // 6. Check for zero-width/invisible characters
        if (containsInvisibleCharacters(content)) {
            return new ModerationResult(false, "Invalid characters detected", flaggedWords,
                content, severityScore);
        }

        // 7. Check for Unicode text mixing (homoglyph attacks)
        if (containsSuspiciousUnicode(content)) {
            // Runs on raw content: Cyrillic or Greek letters mixed with Latin are rejected here
            // even though normalizeHomoglyphs already mapped them for the word checks.
            return new ModerationResult(false, "Suspicious characters detected", flaggedWords,
                content, severityScore);
        }

        // 8. Check for obfuscation
        if (detectObfuscation(content, normalized)) {
            // The normalized form is normalizeText of the whole content, with spaces and
            // punctuation removed.
            return new ModerationResult(false, "Suspicious character patterns", flaggedWords,
                content, severityScore);
        }

        // Sanitize content (remove excess whitespace, etc.)
        String sanitized = sanitizeContent(content);

        // Content approved
        if (!flaggedWords.isEmpty() && severityScore < 30) {
            // Only reached with one or two profanity hits (at most 20), so the < 30 test always
            // holds when the list is not empty.
            return new ModerationResult(true, "Approved with warnings", flaggedWords,
                sanitized, severityScore);
        }

        return new ModerationResult(true, "Approved", flaggedWords, sanitized, severityScore);
    }

    /**
     * Normalize text by:
     * - Converting to lowercase
     * - Replacing leet speak (0 -> o, 1 -> i, etc.)
     * - Normalizing homoglyphs (Cyrillic, Greek lookalikes)
     * - Removing spaces and special characters
     * - Collapsing repeated characters (3+ -> 2)
     */
    private static String normalizeText(String text) {
        // First pass: Normalize Unicode homoglyphs
        String normalized = normalizeHomoglyphs(text);

        // Convert to lowercase
        normalized = normalized.toLowerCase();

        // Replace common leet speak
        normalized = normalized.replace("0", "o")
                               .replace("1", "i")
                               .replace("3", "e")
                               .replace("4", "a")
                               .replace("5", "s")
                               .replace("7", "t")
                               .replace("8", "b")
                               .replace("@", "a")
                               .replace("$", "s")
                               .replace("!", "i")
                               .replace("|", "i")
                               .replace("()", "o")
                               .replace("[]", "o")
                               .replace("ph", "f")
                               .replace("&", "and");

        // Remove spaces, punctuation, and special characters for bypass detection
        normalized = normalized.replaceAll("[^a-z0-9]", "");

        // Collapse repeated characters to detect "aaaaapple" -> "aapple"
        normalized = normalized.replaceAll("(.)\\1{2,}", "$1$1");

        // Homoglyphs map before lowercasing, and leet replacement runs before stripping, else "@",
        // "$", "!" and "|" would be removed instead of read as letters. Example: "H3lllo!!"
        // becomes "helllo" + "ii", then the collapse gives "helloii".
        return normalized;
    }

    /**
     * Normalize text word by word, each word after a space, so that listed words match whole words only.
     * Punctuation ending a word is dropped first, so that it is not read as leet speak.
     */
    private static String normalizeWords(String text) {
        StringBuilder words = new StringBuilder();
        // Splits on whitespace runs after trimming; a word that normalizes to nothing leaves a
        // lone space, which still acts as a boundary.
        for (String word : text.trim().split("\\s+")) {
            // Example: "Hello, w0rld!" becomes " hello world"; the trailing "!" is dropped before
            // it could turn into "i".
            words.append(' ').append(normalizeText(word.replaceAll("[!?.,]+$", "")));
        }
        return words.toString();
    }

    /**
     * A hate phrase as written, or with its words joined
     */
    private static String phraseRegex(String phrase) {
        // Phrases are lowercase ASCII; "blow up" matches " blow up" or "blowup". A phrase without
        // spaces yields the same alternative twice.
        return Pattern.quote(phrase) + "|" + Pattern.quote(phrase.replaceAll("[^a-z0-9]", ""));
    }

    /**
     * Check whether a pattern matches whole words of normalized words (a plural "s" may follow)
     */
    private static boolean matchesWholeWords(String words, String regex) {
        // Lookarounds are used instead of \b so that only letters and digits count as word
        // characters. "bombs" matches "bomb", "bombastic" does not. The regex is compiled anew on
        // every call.
        return Pattern.compile("(?<![a-z0-9])(?:" + regex + ")s?(?![a-z0-9])").matcher(words).find();
    }

    /**
     * Detect character obfuscation patterns
     */
    private static boolean detectObfuscation(String original, String normalized) {
        // If original is significantly different from normalized (more than 50% reduction),
        // likely obfuscated
        double compressionRatio = (double) normalized.length() / original.length();
        // Spaces and punctuation count as removed: 20 characters normalizing to 9 give 0.45 and
        // are flagged. Text of 10 characters or fewer skips this test; the caller rejects blank
        // input, so the length is never 0.
        if (compressionRatio < 0.5 && original.length() > 10) {
            return true;
        }

        // Check for suspicious special character patterns
        int specialCharCount = 0;
        int letterCount = 0;
        // Letters of any script count as letters; digits and whitespace count as neither;
        // everything else counts as special.
        for (char c : original.toCharArray()) {
            if (Character.isLetter(c)) {
                letterCount++;
            } else if (!Character.isWhitespace(c) && !Character.isDigit(c)) {
                specialCharCount++;
            }
        }

        // If special chars exceed 40% of the letters, likely obfuscation
        if (letterCount > 0 && (double) specialCharCount / letterCount > 0.4) {
            // "ok?" gives 1 special over 2 letters = 0.5 and is flagged; "hello, world" gives 1/10
            // and passes. Text with no letters skips this test.
            return true;
        }

        return false;
    }

    /**
     * Sanitize content (clean up formatting)
     */
    private static String sanitizeContent(String content) {
        // After the whitespace collapse, newlines become spaces, so the result is a single line.
        String sanitized = content.trim();

        // Collapse each whitespace run into a single space
        sanitized = sanitized.replaceAll("\\s+", " ");

        // Trim leading/trailing whitespace from lines
        sanitized = sanitized.replaceAll("(?m)^\\s+|\\s+$", "");

        return sanitized;
    }

    /**
     * Check for invisible/zero-width characters
     */
    private static boolean containsInvisibleCharacters(String text) {
        // Characters are checked as UTF-16 units; every listed character lies in the Basic
        // Multilingual Plane.
        for (char c : text.toCharArray()) {
            // Common invisible characters
            if (c == '\u200B' ||  // Zero-width space
                c == '\u200C' ||  // Zero-width non-joiner
                c == '\u200D' ||  // Zero-width joiner
                c == '\uFEFF' ||  // Zero-width no-break space
                c == '\u00AD' ||  // Soft hyphen
                c == '\u180E' ||  // Mongolian vowel separator
                c == '\u2060' ||  // Word joiner
                c == '\u2061' ||  // Function application
                c == '\u2062' ||  // Invisible times
                c == '\u2063' ||  // Invisible separator
                c == '\u2064') {  // Invisible plus
                return true;
            }
        }
        return false;
    }

    /**
     * Normalize common Unicode homoglyphs to ASCII equivalents
     * Cyrillic and Greek lookalike character mapping
     */
    private static String normalizeHomoglyphs(String text) {
        // Only the listed characters are mapped, one for one; all others are copied, so the length
        // is unchanged.
        StringBuilder normalized = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                // Cyrillic lowercase lookalikes
                case '\u0430': normalized.append('a'); break; // Cyrillic а -> Latin a
                case '\u0435': normalized.append('e'); break; // Cyrillic е -> Latin e
                case '\u043E': normalized.append('o'); break; // Cyrillic о -> Latin o
                case '\u0440': normalized.append('p'); break; // Cyrillic р -> Latin p
                case '\u0441': normalized.append('c'); break; // Cyrillic с -> Latin c
                case '\u0443': normalized.append('y'); break; // Cyrillic у -> Latin y (visually similar)
                case '\u0445': normalized.append('x'); break; // Cyrillic х -> Latin x
                case '\u0456': normalized.append('i'); break; // Cyrillic і -> Latin i

                // Cyrillic uppercase lookalikes
                case '\u0406': normalized.append('i'); break; // Cyrillic І -> Latin i
                case '\u0410': normalized.append('a'); break; // Cyrillic А -> Latin a
                case '\u0415': normalized.append('e'); break; // Cyrillic Е -> Latin e
                case '\u041E': normalized.append('o'); break; // Cyrillic О -> Latin o
                case '\u0420': normalized.append('p'); break; // Cyrillic Р -> Latin p
                case '\u0421': normalized.append('c'); break; // Cyrillic С -> Latin c
                case '\u0425': normalized.append('x'); break; // Cyrillic Х -> Latin x

                // Greek lookalikes lowercase
                case '\u03B1': normalized.append('a'); break; // Greek α -> Latin a
                case '\u03B5': normalized.append('e'); break; // Greek ε -> Latin e
                case '\u03B9': normalized.append('i'); break; // Greek ι -> Latin i
                case '\u03BF': normalized.append('o'); break; // Greek ο -> Latin o
                case '\u03C1': normalized.append('p'); break; // Greek ρ -> Latin p
                case '\u03C5': normalized.append('y'); break; // Greek υ -> Latin y
                case '\u03C7': normalized.append('x'); break; // Greek χ -> Latin x
                case '\u03F2': normalized.append('c'); break; // Greek ϲ -> Latin c (lunate sigma)

                // Greek lookalikes uppercase
                case '\u0391': normalized.append('a'); break; // Greek Α -> Latin a
                case '\u0392': normalized.append('b'); break; // Greek Β -> Latin b
                case '\u0395': normalized.append('e'); break; // Greek Ε -> Latin e
                case '\u0396': normalized.append('z'); break; // Greek Ζ -> Latin z
                case '\u0397': normalized.append('h'); break; // Greek Η -> Latin h
                case '\u0399': normalized.append('i'); break; // Greek Ι -> Latin i
                case '\u039A': normalized.append('k'); break; // Greek Κ -> Latin k
                case '\u039C': normalized.append('m'); break; // Greek Μ -> Latin m
                case '\u039D': normalized.append('n'); break; // Greek Ν -> Latin n
                case '\u039F': normalized.append('o'); break; // Greek Ο -> Latin o
                case '\u03A1': normalized.append('p'); break; // Greek Ρ -> Latin p
                case '\u03A4': normalized.append('t'); break; // Greek Τ -> Latin t
                case '\u03A5': normalized.append('y'); break; // Greek Υ -> Latin y
                case '\u03A7': normalized.append('x'); break; // Greek Χ -> Latin x

                // Turkish/Latin special characters
                case '\u0131': normalized.append('i'); break; // Turkish ı -> i
                case '\u013F': normalized.append('l'); break; // Latin Ŀ -> l
                case '\u0140': normalized.append('l'); break; // Latin ŀ -> l

                default: normalized.append(c); break;
            }
        }
        return normalized.toString();
    }

    /**
     * Check for suspicious Unicode character mixing (homoglyph attacks)
     */
    private static boolean containsSuspiciousUnicode(String text) {
        // BASIC_LATIN covers ASCII only, so accented letters such as "é" count as non-Latin.
        int totalLetters = 0;
        int nonLatinLetters = 0;
        boolean hasLatin = false;
        boolean hasCyrillic = false;
        boolean hasGreek = false;

        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                totalLetters++;
                Character.UnicodeBlock block = Character.UnicodeBlock.of(c);

                if (block == Character.UnicodeBlock.BASIC_LATIN) {
                    hasLatin = true;
                } else if (block == Character.UnicodeBlock.CYRILLIC) {
                    hasCyrillic = true;
                    nonLatinLetters++;
                } else if (block == Character.UnicodeBlock.GREEK) {
                    hasGreek = true;
                    nonLatinLetters++;
                } else {
                    nonLatinLetters++;
                }
            }
        }

        // Flag if Latin is mixed with Cyrillic or Greek (common homoglyph attack)
        if (hasLatin && (hasCyrillic || hasGreek)) {
            return true;
        }

        // Flag if more than 30% non-Latin in mostly Latin text
        if (totalLetters > 0 && hasLatin && nonLatinLetters > 0) {
            // Example: 10 letters with 4 accented gives 0.4 > 0.3 and is flagged. Text with no
            // ASCII letters never reaches this test.
            double nonLatinRatio = (double) nonLatinLetters / totalLetters;
            if (nonLatinRatio > 0.3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Quick check if content is likely safe (fast pre-check)
     */
    public static boolean quickCheck(String content) {
        // Covers only length, hate phrases, slurs and URLs; true does not mean moderate approves,
        // since profanity, spam and character checks are skipped.
        if (content == null || content.trim().isEmpty()) {
            return false;
        }

        if (content.length() > 500 || content.trim().length() < 2) {
            return false;
        }

        String words = normalizeWords(content);

        // Quick hate speech check
        for (String pattern : HATE_PATTERNS) {
            if (matchesWholeWords(words, phraseRegex(pattern))) {
                return false;
            }
        }

        // Quick slur check
        for (Pattern slurPattern : SLUR_PATTERNS.keySet()) {
            if (matchesWholeWords(words, slurPattern.pattern())) {
                return false;
            }
        }

        // Quick URL check
        if (URL_PATTERN.matcher(content).find()) {
            return false;
        }

        return true;
    }
}
