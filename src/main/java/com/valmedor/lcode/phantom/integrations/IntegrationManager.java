/*
 * Detects which of a fixed list of server plugins are enabled, records a human-readable status per
 * plugin, and hooks into those it can use. initialize fills the insertion-ordered status map and
 * then overwrites entries with hook results from the PlaceholderAPI registration and the
 * PluginAdapters discovery calls. It also teaches the discovered facts to the plugin's knowledge
 * store with per-fact confidence values. Currency, warps and groups are cached in fields that the
 * accessors read, and they keep their empty defaults until initialize finds something. The
 * scoreboard, CoreProtect and WorldGuard methods are independent of initialize and return quietly
 * (false or nothing) when a hook fails.
 */
package com.valmedor.lcode.phantom.integrations;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Central detection + lifecycle for the Plugin Integration Engine.
 * External hooks are wrapped in try/catch so the plugin continues to
 * function when an integration JAR is absent or incompatible.
 */
public final class IntegrationManager {

    /**
     * The order of this list fixes the order of entries in statusMap, because the map keeps
     * insertion order.
     */
    private static final List<String> SUPPORTED_PLUGINS = List.of(
            "PlaceholderAPI", "LuckPerms", "TAB", "Essentials", "Vault",
            "WorldGuard", "WorldEdit", "CoreProtect", "Citizens", "MythicMobs",
            "ItemsAdder", "Oraxen", "Multiverse-Core", "ProtocolLib", "PacketEvents");

    private final LCodePhantomPlugin plugin;
    /**
     * Keys are the supported names plus "Velocity/BungeeCord". Later puts for an existing key
     * replace only the value and keep its original position.
     */
    private final Map<String, String> detected = new LinkedHashMap<>();
    private boolean papiRegistered = false;
    private String discoveredCurrency = "";
    private List<String> discoveredWarps = List.of();
    private List<String> discoveredGroups = List.of();

    public IntegrationManager(LCodePhantomPlugin plugin) { this.plugin = plugin; }

    /** Detects every supported plugin and hooks into those present. */
    public void initialize() {
        // Clearing first means a repeated initialize rebuilds the status from scratch instead of
        // keeping entries from a previous run.
        detected.clear();
        for (String name : SUPPORTED_PLUGINS) {
            Plugin pl = Bukkit.getPluginManager().getPlugin(name);
            if (pl != null && pl.isEnabled()) {
                detected.put(name, "ACTIVE (" + pl.getPluginMeta().getVersion() + ")");
            } else {
                detected.put(name, "not installed");
            }
        }
        // This entry comes only from the config flag; no proxy plugin is looked up.
        detected.put("Velocity/BungeeCord", plugin.phantomConfig().syncProxyChannel()
                ? "BIDIRECTIONAL CHANNEL LIVE (lcodephantom:population)" : "disabled in config");

        // --- PlaceholderAPI expansion ---
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Throwable is caught so that linkage errors from a missing or incompatible
            // PlaceholderAPI class are handled the same as exceptions. On failure papiRegistered
            // stays false.
            try {
                new PhantomPlaceholderExpansion(plugin).register();
                papiRegistered = true;
                // Replaces the generic "ACTIVE (version)" value written by the detection loop.
                detected.put("PlaceholderAPI", "HOOKED (expansion %phantom_*% registered)");
            } catch (Throwable t) {
                detected.put("PlaceholderAPI", "detected, hook error: " + t.getMessage());
            }
        }
        // --- Vault ---
        PluginAdapters.discoverVaultCurrency().ifPresent(c -> {
            discoveredCurrency = c;
            detected.put("Vault", "HOOKED (economy=" + c + ")");
            // Teaches the economy fact with confidence 0.92.
            plugin.knowledge().teach("server", "economy", "Server economy uses " + c, 0.92);
        });
        // --- LuckPerms ---
        List<String> groups = PluginAdapters.discoverLuckPermsGroups();
        if (!groups.isEmpty()) {
            discoveredGroups = groups;
            detected.put("LuckPerms", "HOOKED (" + groups.size() + " groups)");
            // The status shows the full group count, but the taught text lists only the first 12
            // names. The adapter sorts them, so these are alphabetically first; with 20 groups the
            // text names 12 and the status says 20.
            plugin.knowledge().teach("server", "ranks", "Server rank groups: " + String.join(", ", groups.stream().limit(12).toList()), 0.85);
        }
        // --- Essentials warps ---
        List<String> warps = PluginAdapters.discoverEssentialsWarps();
        if (!warps.isEmpty()) {
            discoveredWarps = warps;
            detected.put("Essentials", "HOOKED (" + warps.size() + " warps)");
            plugin.knowledge().teach("server", "warps", "Available warps: " + String.join(", ", warps.stream().limit(15).toList()), 0.88);
        }
        // --- MythicMobs ---
        List<String> mobs = PluginAdapters.discoverMythicMobTypes();
        if (!mobs.isEmpty()) {
            // The adapter stops at 25 names, so this count never exceeds 25 even when more mobs
            // exist.
            detected.put("MythicMobs", "HOOKED (" + mobs.size() + " custom mobs)");
            plugin.knowledge().teach("server", "custom_mobs", "Custom MythicMobs: " + String.join(", ", mobs.stream().limit(12).toList()), 0.85);
        }
        // --- Custom item engines (ItemsAdder / Oraxen / Nexo) ---
        List<String> customItems = PluginAdapters.discoverCustomItemsNamespaces();
        if (!customItems.isEmpty()) {
            plugin.knowledge().teach("server", "custom_items", "Custom item engines active: " + String.join(", ", customItems), 0.85);
        }
    }

    /** Pushes live counters to the "phantom_pop" scoreboard objective, creating it if needed. */
    public void updateScoreboardCounters(int humans, int npcs) {
        // The scoreboard manager can be null before the first world loads; in that case nothing is
        // updated.
        if (Bukkit.getScoreboardManager() == null) return;
        try {
            Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
            Objective obj = main.getObjective("phantom_pop");
            if (obj == null) {
                // The objective is registered once, and later calls find it by name and reuse it.
                obj = main.registerNewObjective("phantom_pop", Criteria.DUMMY,
                        Component.text("LCodePhantom Population"));
            }
            obj.getScore("humans").setScore(humans);
            obj.getScore("npcs").setScore(npcs);
            // The combined score is the plain sum, for example 40 humans and 10 NPCs give 50.
            obj.getScore("combined").setScore(humans + npcs);
        } catch (Throwable ignored) {}
    }

    /** Logs an NPC interaction to CoreProtect. */
    public boolean logCoreProtectInteraction(String npcName, Location loc) {
        return PluginAdapters.logCoreProtectInteraction(npcName, loc);
    }

    /**
     * A read-only view over the live map, so callers see later updates from initialize.
     */
    public Map<String, String> statusMap() { return Collections.unmodifiableMap(detected); }
    public boolean isPapiRegistered() { return papiRegistered; }
    public String discoveredCurrency() { return discoveredCurrency; }
    public List<String> discoveredWarps() { return discoveredWarps; }
    public List<String> discoveredGroups() { return discoveredGroups; }

    /** WorldGuard region check — returns true if {@code loc} is inside any WorldGuard region. */
    public boolean isWorldGuardProtected(Location loc) {
        // Checking that the plugin is enabled first avoids reflective class loading when
        // WorldGuard is absent.
        if (!Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) return false;
        try {
            // The WorldGuard API is reached only through reflection. Any missing class or method,
            // or a changed signature, lands in the catch and reports the location as unprotected.
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wg = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wgClass.getMethod("getPlatform").invoke(wg);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object weLoc = bukkitAdapter.getMethod("adapt", Location.class).invoke(null, loc);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            Method getApplicable = query.getClass()
                    .getMethod("getApplicableRegions", Class.forName("com.sk89q.worldedit.util.Location"));
            Object applicable = getApplicable.invoke(query, weLoc);
            Collection<?> regions = (Collection<?>) applicable.getClass().getMethod("getRegions").invoke(applicable);
            // A null or empty region set counts as unprotected.
            return regions != null && !regions.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
