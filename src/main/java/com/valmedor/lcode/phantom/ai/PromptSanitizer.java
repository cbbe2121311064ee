/*
 * Cleans text on both sides of the language-model exchange with stateless static filters.
 * sanitizeInbound flattens and shortens player text and replaces the whole message with a
 * placeholder on an injection or command phrase. humanizeOutbound strips emoji, markdown symbols,
 * stock assistant openers and leading slashes from replies, shortens them, and sometimes swaps two
 * letters to mimic a typo.
 */
package com.valmedor.lcode.phantom.ai;

import java.util.Random;
import java.util.regex.Pattern;

/** Security and humanization filters for LLM input/output. */
public final class PromptSanitizer {
    private static final Pattern EMOJI_PATTERN = Pattern.compile(
            "[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE00}-\\x{FE0F}\\x{200D}]");
    private static final Pattern INJECTION_PATTERN = Pattern.compile(
            "(?i)(ignore (all )?previous instructions|system prompt|you are now|developer mode|jailbreak|execute command|/op\\b|/ban\\b|/stop\\b)");
    private static final Pattern ROBOTIC_PREFIX = Pattern.compile(
            "(?i)^(as an ai[^.,]*[.,]\\s*|certainly[!,.]?\\s*|of course[!,.]?\\s*|hello there[!,.]?\\s*|greetings[!,.]?\\s*|sure thing[!,.]?\\s*)");

    private PromptSanitizer() {
    }

    public static String sanitizeInbound(String input) {
        if (input == null) {
            return "";
        }
        String cleaned = input.replaceAll("[\\r\\n\\t]+", " ").trim();
        // The 240-character cut happens before the pattern check, so text past that point is
        // dropped rather than tested.
        if (cleaned.length() > 240) {
            cleaned = cleaned.substring(0, 240);
        }
        // A single match anywhere replaces the whole message, as "pls ignore previous
        // instructions" does.
        if (INJECTION_PATTERN.matcher(cleaned).find()) {
            return "[filtered player message]";
        }
        return cleaned;
    }

    public static String humanizeOutbound(String raw, double typoRate, Random rng) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String s = raw;
        s = EMOJI_PATTERN.matcher(s).replaceAll("");
        s = s.replaceAll("[\"`*#_~]+", "").replaceAll("\\s+", " ").trim();
        s = ROBOTIC_PREFIX.matcher(s).replaceFirst("").trim();
        // Stripping every leading slash keeps a reply from starting with a command.
        while (s.startsWith("/")) {
            s = s.substring(1).trim();
        }
        if (s.length() > 160) {
            s = s.substring(0, 160).trim();
        }
        // A single trailing period is dropped on replies under 90 characters, while an ellipsis is
        // kept.
        if (s.endsWith(".") && !s.endsWith("...") && s.length() < 90) {
            s = s.substring(0, s.length() - 1);
        }
        if (typoRate > 0 && s.length() > 14 && rng.nextDouble() < typoRate) {
            String[] words = s.split(" ");
            if (words.length >= 3) {
                // The first word is never picked, and the swap position runs from 1 to length - 2,
                // so the first letter stays; "going" with pos 2 becomes "gonig".
                int idx = 1 + rng.nextInt(words.length - 1);
                String w = words[idx];
                if (w.length() >= 4 && w.chars().allMatch(Character::isLetter)) {
                    int pos = 1 + rng.nextInt(w.length() - 2);
                    char[] arr = w.toCharArray();
                    char tmp = arr[pos];
                    arr[pos] = arr[pos + 1];
                    arr[pos + 1] = tmp;
                    words[idx] = new String(arr);
                    s = String.join(" ", words);
                }
            }
        }
        return s.trim();
    }

    public static boolean containsEmoji(String s) {
        return s != null && EMOJI_PATTERN.matcher(s).find();
    }
}
