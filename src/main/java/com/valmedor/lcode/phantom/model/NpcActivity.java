/*
 * Lists the states an NPC can be in, with a lenient parse from text.
 */
package com.valmedor.lcode.phantom.model;

import java.util.Locale;

/** Everything a PhantomNPC can be doing at a given moment. */
public enum NpcActivity {
    IDLE, WANDER, EXPLORE, FOLLOW, MINE, FARM, FISH, CRAFT, BUILD,
    TRADE, COMBAT, EAT, QUEST, MINIGAME, SOCIALIZE;

    /**
     * Trims and uppercases first, so " mine " gives MINE; null, blank or unknown text returns the
     * fallback.
     */
    public static NpcActivity parseOrDefault(String raw, NpcActivity fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return NpcActivity.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
