/*
 * Produces random NPC personalities and candidate usernames from fixed word pools, drawing every
 * choice from the caller's Random, so a seeded generator repeats its results. randomPersonality
 * picks an archetype and a style, draws numeric traits within fixed ranges, and takes distinct
 * picks from the trait, interest and slang pools through pickDistinct. generateUsername joins a
 * prefix and a suffix and retries until the lower-cased name is absent from the given set.
 */
package com.valmedor.lcode.phantom.ai;

import com.valmedor.lcode.phantom.model.NpcPersonality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/** Builds varied, human-like NPC personalities and usernames. */
public final class PersonalityGenerator {
    private static final String[] ARCHETYPES = {
            "grinder", "chill-builder", "pvp-sweat", "redstone-nerd", "chaotic-explorer",
            "market-trader", "night-owl", "sarcastic-veteran", "curious-newbie", "farmer-main"
    };
    private static final String[] STYLES = {
            "short lowercase banter", "dry sarcasm", "hype gamer slang", "laid-back casual",
            "fast abbreviated texts", "observant and witty", "blunt straight-talker"
    };
    private static final String[] TRAITS = {
            "impatient", "loyal", "competitive", "chill", "sarcastic", "curious",
            "stubborn", "generous", "skeptical", "focused", "talkative", "lowkey"
    };
    private static final String[] INTERESTS = {
            "netherite grinding", "base building", "crystal pvp", "villager trading",
            "enchanting", "fishing", "redstone farms", "exploring caves", "economy flipping", "raids"
    };
    private static final String[] SLANG = {
            "bro", "ngl", "tbh", "fr", "lowkey", "idk", "mb", "gg", "nah", "w", "wild", "bet", "rip", "yo"
    };
    private static final String[] NAME_PREFIXES = {
            "Kael", "Zyn", "Milo", "Dax", "Trey", "Vex", "Niko", "Jett", "Riven",
            "Cade", "Sora", "Bram", "Koda", "Ezra", "Luka", "Owen", "Remy", "Toby", "Zane", "Finn"
    };
    private static final String[] NAME_SUFFIXES = {
            "MC", "PvP", "Plays", "Builds", "Craft", "GG", "XD", "99", "07", "24", "TV", "YT", "_k", "x", ""
    };

    private PersonalityGenerator() {
    }

    public static NpcPersonality randomPersonality(Random rng) {
        String arch = ARCHETYPES[rng.nextInt(ARCHETYPES.length)];
        // nextInt(8) gives 0 to 7, so iq runs from 3 to 10.
        int iq = 3 + rng.nextInt(8);
        // values rounded to two decimals
        double sarcasm = Math.round((0.1 + rng.nextDouble() * 0.75) * 100.0) / 100.0;
        double typo = Math.round((0.02 + rng.nextDouble() * 0.14) * 100.0) / 100.0;
        double chatty = Math.round((0.2 + rng.nextDouble() * 0.75) * 100.0) / 100.0;
        String style = STYLES[rng.nextInt(STYLES.length)];
        return new NpcPersonality(
                arch,
                iq,
                sarcasm,
                typo,
                chatty,
                style,
                pickDistinct(TRAITS, 3, rng),
                pickDistinct(INTERESTS, 3, rng),
                pickDistinct(SLANG, 4, rng)
        );
    }

    /**
     * existingLower must hold lower-case names, since each candidate is lower-cased with
     * Locale.ROOT before the lookup.
     */
    public static String generateUsername(Set<String> existingLower, Random rng) {
        for (int attempt = 0; attempt < 200; attempt++) {
            String candidate = NAME_PREFIXES[rng.nextInt(NAME_PREFIXES.length)]
                    + NAME_SUFFIXES[rng.nextInt(NAME_SUFFIXES.length)];
            // From attempt 31 to 199 a number from 10 to 899 is appended, so "Zyn" with nextInt 5
            // becomes "Zyn15" and repeated collisions stop.
            if (attempt > 30) {
                candidate = candidate + (10 + rng.nextInt(890));
            }
            // Caps the name at 16 characters.
            if (candidate.length() > 16) {
                candidate = candidate.substring(0, 16);
            }
            if (!existingLower.contains(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        // Used only after 200 collisions; the number runs from 1000 to 9998.
        return "Phantom" + (1000 + rng.nextInt(8999));
    }

    private static List<String> pickDistinct(String[] pool, int count, Random rng) {
        // Shuffles a copy so the shared static arrays keep their order.
        List<String> copy = new ArrayList<>(Arrays.asList(pool));
        Collections.shuffle(copy, rng);
        // The result is a view of the shuffled copy, and count is capped at the pool size.
        return copy.subList(0, Math.min(count, copy.size()));
    }
}
