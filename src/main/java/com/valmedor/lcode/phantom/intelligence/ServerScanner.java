/*
 * Builds a snapshot of the running server from its plugin list and loaded worlds. Plugin names are
 * lowercased into a set that both the gamemode guess and the mechanics tags test by exact name,
 * while the report keeps each plugin as "Name version" in sorted order. detectGamemode is static
 * and reads only its argument, so it can be called with any set of lowercase names.
 */
package com.valmedor.lcode.phantom.intelligence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

/**
 * Scans the live server to learn what it is: which plugins are present, what
 * worlds exist, and (most importantly) what gamemode the server is running by
 * detecting well-known plugin signatures. The brain uses these results to pick
 * appropriate NPC behaviour for that server type.
 */
public final class ServerScanner {

    /**
     * Result of one scan; detectedMechanics always holds at least one tag.
     */
    public record ScanReport(String detectedGamemode,
                             List<String> plugins,
                             List<String> worlds,
                             List<String> detectedMechanics,
                             String serverVersion) { }

    public ScanReport scanLiveServer() {
        List<String> plugins = new ArrayList<>();
        // Matching is on the whole lowercased name, so a plugin named "Essentials" matches
        // "essentials" but a longer name containing it does not.
        Set<String> lower = new HashSet<>();
        for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
            plugins.add(pl.getName() + " " + pl.getPluginMeta().getVersion());
            lower.add(pl.getName().toLowerCase(Locale.ROOT));
        }
        // Sorting gives the same plugin order on every scan, which the first-20 cut in
        // KnowledgeEngine relies on.
        Collections.sort(plugins);
        List<String> worlds = Bukkit.getWorlds().stream().map(WorldInfo::getName).toList();
        String mode = detectGamemode(lower);
        List<String> mech = new ArrayList<>();
        // Tags are independent, so one server can get several; mythicmobs feeds both the
        // custom-items-mobs tag here and the RPG gamemode.
        if (lower.contains("vault") || lower.contains("essentials")) mech.add("economy");
        if (lower.contains("worldguard") || lower.contains("griefprevention") || lower.contains("lands")) mech.add("protections");
        if (lower.contains("quests") || lower.contains("betonquest")) mech.add("quests");
        if (lower.contains("mythicmobs") || lower.contains("itemsadder") || lower.contains("oraxen")) mech.add("custom-items-mobs");
        if (lower.contains("placeholderapi")) mech.add("placeholders");
        if (lower.contains("luckperms")) mech.add("permissions");
        if (lower.contains("multiverse-core")) mech.add("multiworld");
        // "vanilla-survival" appears only when none of the plugins tested above was found.
        if (mech.isEmpty()) mech.add("vanilla-survival");
        return new ScanReport(mode, plugins, worlds, mech, Bukkit.getVersion());
    }

    /** Map a set of installed plugin names to the most likely gamemode. */
    public static String detectGamemode(Set<String> lowerPlugins) {
        // Checks run in a fixed order and the first match wins, e.g. a server with both bentobox
        // and towny reports "Skyblock".
        if (hasAny(lowerPlugins, "bentobox", "superiorskyblock2", "askyblock", "iridiumskyblock")) {
            return "Skyblock";
        }
        if (hasAny(lowerPlugins, "lifesteal", "lifestealz", "lifestealsmp")) {
            return "Lifesteal";
        }
        if (hasAny(lowerPlugins, "xprison", "ezblocks", "prisonranksx", "ultraprisoncore")) {
            return "Prison";
        }
        if (hasAny(lowerPlugins, "factions", "saberfactions", "factionsuuid")) {
            return "Factions";
        }
        if (hasAny(lowerPlugins, "towny")) {
            return "Towny";
        }
        if (hasAny(lowerPlugins, "boxpvp", "minepacks", "duels")) {
            return "BoxPvP";
        }
        if (hasAny(lowerPlugins, "axgens", "litgens", "gens")) {
            return "Gens";
        }
        if (hasAny(lowerPlugins, "mmocore", "mmoitems", "mythicmobs", "aureliumskills", "auraskills")) {
            return "RPG";
        }
        if (hasAny(lowerPlugins, "bedwars1058", "skywarsreloaded", "murdermystery")) {
            return "Minigames";
        }
        // Returned when no signature matches, including for an empty set.
        return "SMP";
    }

    private static boolean hasAny(Set<String> set, String... keys) {
        // With no keys given the loop does not run and the result is false.
        for (String k : keys) if (set.contains(k)) return true;
        return false;
    }
}
