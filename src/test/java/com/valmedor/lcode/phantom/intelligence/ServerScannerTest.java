/*
 * Checks that detectGamemode names the gamemode of the first group, in a fixed order, holding one
 * of the given plug-in names exactly, with SMP when none matches. The pairs prove these orderings:
 * Skyblock before Towny, Lifesteal and Factions before Towny, Towny before BoxPvP, and BoxPvP and
 * Gens before RPG before Minigames.
 */
package com.valmedor.lcode.phantom.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import org.junit.jupiter.api.Test;

class ServerScannerTest {

    @Test
    void firstMatchingGamemodeGroupWinsOnExactNames() {
        assertEquals("Skyblock", ServerScanner.detectGamemode(Set.of("towny", "bentobox")));
        assertEquals("Lifesteal", ServerScanner.detectGamemode(Set.of("factions", "lifesteal")));
        assertEquals("Prison", ServerScanner.detectGamemode(Set.of("xprison", "factionsuuid")));
        assertEquals("Factions", ServerScanner.detectGamemode(Set.of("towny", "saberfactions")));
        assertEquals("Towny", ServerScanner.detectGamemode(Set.of("duels", "towny")));
        assertEquals("BoxPvP", ServerScanner.detectGamemode(Set.of("mythicmobs", "duels")));
        assertEquals("Gens", ServerScanner.detectGamemode(Set.of("mmocore", "gens")));
        assertEquals("RPG", ServerScanner.detectGamemode(Set.of("murdermystery", "mythicmobs")));
        assertEquals("Minigames", ServerScanner.detectGamemode(Set.of("bedwars1058")));
        // Neither name matches any group, so the result is SMP; gensplus shows that starting with
        // gens is not enough.
        assertEquals("SMP", ServerScanner.detectGamemode(Set.of("gensplus", "essentials")));
    }
}
