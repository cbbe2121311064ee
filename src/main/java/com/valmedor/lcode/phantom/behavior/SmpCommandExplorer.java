/*
 * Builds a list of commands NPCs may run on this server, and makes NPCs run one picked at random.
 * A scan merges allowlisted root commands, optional unpermissioned commands and configured extras
 * into the list, in the order found and without duplicates. The scan also stores the list in the
 * plugin's knowledge. executeRandomFeatureForNpc returns false until scanServerCommands has filled
 * the list.
 */
package com.valmedor.lcode.phantom.behavior;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;

/**
 * Discovers common SMP features and safe player commands on this server, then lets NPCs
 * test them like experienced players would (/sethome, /warp, etc.).
 */
public final class SmpCommandExplorer {
    /**
     * Allowlist of root command names; isCommandSafeForNpc accepts only names in this set.
     */
    private static final Set<String> SAFE_KNOWN_PLAYER_COMMANDS = Set.of(
            "spawn", "warp", "warps", "rtp", "wild", "shop", "ah", "auction", "bal", "balance",
            "jobs", "skills", "quests", "kits", "daily", "crates", "home", "homes", "sethome",
            "sell", "trade", "mcstats", "playtime", "levels", "pets", "clans", "factions",
            "is", "island", "claim", "claims", "bounty", "duel", "rewards", "vote", "rankup"
    );

    // Commands we never run even if a plugin exposes them
    private static final Set<String> FORBIDDEN_PREFIXES = Set.of(
            "op", "deop", "ban", "unban", "pardon", "kick", "stop", "restart", "reload",
            "rl", "gamemode", "gm", "give", "clear", "kill", "tp", "teleport", "tphere",
            "sudo", "lp", "luckperms", "pex", "phantom", "worldedit", "we", "wg", "rg",
            "co", "coreprotect", "whitelist", "save-all", "save-off", "timings", "spark",
            "plugman", "mv", "execute"
    );

    private final LCodePhantomPlugin plugin;
    private final PhantomConfig config;
    /**
     * Rebuilt by each scan; the lists handed out are read-only views of this same list, so they
     * change after a rescan.
     */
    private final List<String> discoveredSafeCommands = new ArrayList<>();

    public SmpCommandExplorer(LCodePhantomPlugin plugin, PhantomConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public static boolean isCommandSafeForNpc(String rawCmd) {
        if (rawCmd == null || rawCmd.isBlank()) return false;
        // Normalizes the input to its root word: "/Essentials:Warp shop" becomes "warp" and
        // passes, while "/minecraft:tp" becomes "tp" and is rejected.
        String base = rawCmd.trim().toLowerCase(Locale.ROOT);
        if (base.startsWith("/")) base = base.substring(1);
        int sp = base.indexOf(' ');
        String root = sp > 0 ? base.substring(0, sp) : base;
        if (root.contains(":")) root = root.substring(root.indexOf(':') + 1);
        if (root.isBlank() || root.startsWith("/")) return false;
        // The forbidden check runs before the allowlist, so a name in both sets is refused.
        if (FORBIDDEN_PREFIXES.contains(root)) return false;
        return SAFE_KNOWN_PLAYER_COMMANDS.contains(root);
    }

    public List<String> scanServerCommands() {
        discoveredSafeCommands.clear();
        Set<String> found = new LinkedHashSet<>();
        try {
            Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
            for (Map.Entry<String, Command> e : known.entrySet()) {
                String name = e.getKey().toLowerCase(Locale.ROOT);
                // Namespaced aliases are skipped, so each command is counted once under its plain
                // name.
                if (name.contains(":")) continue;
                Command cmd = e.getValue();
                if (isCommandSafeForNpc(name)) {
                    found.add(name);
                    continue;
                }
                // Outside the allowlist, a name is added only when auto-discovery is on, the
                // command has no permission, the name is not forbidden, does not start with a
                // server-platform prefix, and is 3 to 18 characters long.
                if (config.smpAutoDiscoverCustomCommands() && cmd != null) {
                    String perm = cmd.getPermission();
                    // Only auto-add commands without a permission gate
                    if ((perm == null || perm.isBlank()) && !FORBIDDEN_PREFIXES.contains(name)
                            && !name.startsWith("minecraft") && !name.startsWith("bukkit")
                            && !name.startsWith("spigot") && !name.startsWith("paper")
                            && name.length() >= 3 && name.length() <= 18) {
                        found.add(name);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Extras keep their arguments; only the first word is checked against the forbidden set,
        // and the allowlist does not apply.
        for (String extra : config.smpExtraCommands()) {
            String clean = extra.trim().replaceFirst("^/", "");
            if (!clean.isBlank() && !FORBIDDEN_PREFIXES.contains(clean.split("\\s+")[0].toLowerCase(Locale.ROOT))) {
                found.add(clean);
            }
        }
        discoveredSafeCommands.addAll(found);
        if (!discoveredSafeCommands.isEmpty()) {
            // Only the first 18 commands go into the knowledge entry, stored with a confidence of
            // 0.90.
            plugin.knowledge().teach("server", "smp_commands",
                    "Player commands on this SMP: /" + String.join(", /", discoveredSafeCommands.stream().limit(18).toList()), 0.90);
        }
        return Collections.unmodifiableList(discoveredSafeCommands);
    }

    public List<String> discoveredCommands() {
        return Collections.unmodifiableList(discoveredSafeCommands);
    }

    public boolean executeRandomFeatureForNpc(PhantomNpc npc, Random rng) {
        if (!config.smpAutonomyEnabled() || discoveredSafeCommands.isEmpty()) return false;
        Player bukkitNpc = plugin.nms().getBukkitPlayer(npc.uuid());
        if (bukkitNpc == null) return false;
        // Picks uniformly from the list and runs the command as the NPC's Bukkit player.
        String cmd = discoveredSafeCommands.get(rng.nextInt(discoveredSafeCommands.size()));
        try {
            boolean ok = Bukkit.dispatchCommand(bukkitNpc, cmd);
            // The outcome is recorded as a quest activity whether or not the command succeeded; an
            // exception skips the record and returns false.
            plugin.knowledge().recordOutcome(npc, NpcActivity.QUEST,
                    ok, "used SMP feature /" + cmd);
            return ok;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
