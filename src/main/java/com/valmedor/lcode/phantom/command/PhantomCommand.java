/*
 * Implements the /phantom admin command and its tab completion. onCommand lowercases the first
 * argument and dispatches it to one private handler. Each handler reads or changes the plugin's
 * NPC population, personalities, knowledge store, backups or config. The plugin writes each
 * dispatched call's outcome, or a non-op denial, to the SQLite audit log. Destructive handlers
 * share the pendingConfirms map, so they need a second "confirm" run from the same sender within a
 * configured window. Handlers that wait on skin lookups or API calls hop back to the server thread
 * before they touch NPCs or message the sender.
 */
package com.valmedor.lcode.phantom.command;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;
import com.valmedor.lcode.phantom.ai.PersonalityGenerator;
import com.valmedor.lcode.phantom.intelligence.ServerScanner;
import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.valmedor.lcode.phantom.storage.SqliteStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * The full {@code /phantom} command tree. All outcomes (including unauthorized)
 * are written to the SQLite audit log.
 */
public final class PhantomCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for first-argument tab completion. A subcommand added to the onCommand switch is
     * not suggested unless it is also listed here.
     */
    private static final List<String> SUBS = List.of(
            "add", "addrandom", "remove", "removeamount", "removeall", "delete",
            "spawn", "despawn", "list", "count", "info",
            "skin", "personality", "memory", "chat", "ai", "move", "teleport",
            "summon", "follow", "stop", "activity", "inventory", "schedule",
            "population", "learn", "learnall", "knowledge", "scanserver",
            "scanplugins", "teach", "forget", "intelligence", "resetlearning",
            "exportknowledge", "importknowledge", "adapt", "pause", "resume",
            "save", "reload", "debug", "backup", "restore", "performance",
            "status", "integrations", "model", "testgroq", "help");

    /**
     * Tab suggestions for the second argument of "population". They match the actions handled in
     * cmdPopulation.
     */
    private static final List<String> POP_SUBS = List.of(
            "set", "add", "remove", "min", "max", "automatic", "sync", "reset");

    private final LCodePhantomPlugin plugin;
    /**
     * Keyed by "<senderName>:<actionKey>", so each sender has its own pending confirmations. A
     * concurrent map is used because entries are read and written per call.
     */
    private final Map<String, PendingConfirm> pendingConfirms = new ConcurrentHashMap<>();

    /**
     * actionKey is carried for reference, but lookups go through the map key, which already
     * contains it.
     */
    private record PendingConfirm(String actionKey, long expiresAtMs) { }

    public PhantomCommand(LCodePhantomPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage line. Each error path sends
     * its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The op gate runs before anything else and logs DENIED_NON_OP itself, because it returns
        // before the shared audit write at the end of this method.
        if (plugin.phantomConfig().requireOp() && !sender.isOp()) {
            sender.sendMessage("[LCodePhantom] OP permission required.");
            plugin.sqlite().logAudit(sender.getName(), "/phantom " + String.join(" ", args), "DENIED_NON_OP");
            return true;
        }
        // A bare /phantom only shows help and returns before the audit write, so it leaves no
        // audit row.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Locale.ROOT keeps case folding independent of the server's default locale. For example,
        // "INFO" still matches "info" under a Turkish locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        String outcome = "OK";
        // Any exception from a handler, such as a NumberFormatException from parsePositiveInt or a
        // failed backup, is caught below. It becomes an "ERR:<SimpleName>" outcome, so the command
        // still reaches the audit write.
        try {
            switch (sub) {
                case "help" -> sendHelp(sender);
                case "add" -> cmdAdd(sender, args);
                case "addrandom" -> cmdAddRandom(sender, args);
                case "remove" -> cmdRemove(sender, args);
                case "removeamount" -> cmdRemoveAmount(sender, args);
                case "removeall" -> cmdRemoveAll(sender, args);
                case "delete" -> cmdDelete(sender, args);
                case "spawn" -> cmdSpawn(sender, args);
                case "despawn" -> cmdDespawn(sender, args);
                case "list" -> cmdList(sender);
                case "count" -> cmdCount(sender);
                case "info" -> cmdInfo(sender, args);
                case "skin" -> cmdSkin(sender, args);
                case "personality" -> cmdPersonality(sender, args);
                case "memory" -> cmdMemory(sender, args);
                case "chat" -> cmdChat(sender, args);
                case "ai" -> cmdAi(sender, args);
                case "move" -> cmdMove(sender, args);
                case "teleport" -> cmdTeleport(sender, args);
                case "summon" -> cmdSummon(sender, args);
                case "follow" -> cmdFollow(sender, args);
                case "stop" -> cmdStop(sender, args);
                case "activity" -> cmdActivity(sender, args);
                case "inventory" -> cmdInventory(sender, args);
                case "schedule" -> cmdSchedule(sender, args);
                case "population" -> cmdPopulation(sender, args);
                case "learn" -> cmdLearn(sender, args);
                case "learnall" -> cmdLearnAll(sender);
                case "knowledge" -> cmdKnowledge(sender, args);
                case "scanserver" -> cmdScanServer(sender);
                case "scanplugins" -> cmdScanPlugins(sender);
                case "teach" -> cmdTeach(sender, args);
                case "forget" -> cmdForget(sender, args);
                case "intelligence" -> cmdIntelligence(sender, args);
                case "resetlearning" -> cmdResetLearning(sender, args);
                case "exportknowledge" -> cmdExportKnowledge(sender, args);
                case "importknowledge" -> cmdImportKnowledge(sender, args);
                case "adapt" -> cmdAdapt(sender);
                case "pause" -> cmdPause(sender, args, true);
                case "resume" -> cmdPause(sender, args, false);
                case "save" -> {
                    // Writes synchronously on the calling thread. The reported count is every
                    // stored NPC, not only spawned ones.
                    plugin.saveAllSync();
                    sender.sendMessage("[Phantom] Saved all " + plugin.population().getAllNpcs().size() + " NPCs & memory files.");
                }
                case "reload" -> {
                    plugin.reloadPluginConfig();
                    sender.sendMessage("[Phantom] Configuration & integrations reloaded.");
                }
                case "debug" -> {
                    // Flips the current flag rather than taking an argument, so two runs return it
                    // to where it started.
                    boolean next = !plugin.phantomConfig().debug();
                    plugin.phantomConfig().setDebug(next);
                    sender.sendMessage("[Phantom] Debug mode: " + (next ? "ON" : "OFF"));
                }
                case "backup" -> cmdBackup(sender);
                case "restore" -> cmdRestore(sender, args);
                case "performance" -> cmdPerformance(sender);
                case "status" -> cmdStatus(sender);
                case "integrations" -> cmdIntegrations(sender);
                case "model" -> cmdModel(sender, args);
                case "testgroq" -> cmdTestGroq(sender);
                // Unknown subcommands are still audited, with outcome UNKNOWN_SUB instead of OK.
                default -> {
                    outcome = "UNKNOWN_SUB";
                    sender.sendMessage("[Phantom] Unknown subcommand '" + sub + "'. Run /phantom help.");
                }
            }
        } catch (Exception ex) {
            // Only the exception's simple class name goes to the audit log. The sender sees the
            // exception message.
            outcome = "ERR:" + ex.getClass().getSimpleName();
            sender.sendMessage("[Phantom] Error: " + ex.getMessage());
        }
        // Runs after handlers such as backup and restore have reopened SQLite in their finally
        // blocks, so the store is open again when this row is written.
        plugin.sqlite().logAudit(sender.getName(), "/phantom " + String.join(" ", args), outcome);
        // The audit row stores the raw arguments joined by spaces, including any trailing
        // "confirm".
        return true;
    }

    // ---- Confirmation flow -----------------------------------------------------

    /** Require a second invocation within the confirmation window. Returns true if confirmed. */
    private boolean requireConfirmation(CommandSender sender, String actionKey, String[] args, String warning) {
        // args[0] is always the subcommand, so "confirm" has to come after it. For example,
        // "delete Bob confirm" and "removeall confirm" both set the flag.
        boolean hasFlag = args.length >= 2
                && "confirm".equalsIgnoreCase(args[args.length - 1]);
        // The sender name is part of the key, so one admin cannot confirm an action another admin
        // started.
        String key = sender.getName() + ":" + actionKey;
        PendingConfirm pc = pendingConfirms.get(key);
        long now = System.currentTimeMillis();
        // Confirmation passes only if a matching entry already exists and has not expired. A first
        // run that already ends in "confirm" still only arms the entry and asks again. Example
        // with a 30-second window: a run at t=0 stores expiry t+30000 ms, a "confirm" run at t=20
        // s succeeds, and one at t=31 s re-arms instead.
        if (hasFlag && pc != null && pc.expiresAtMs() >= now) {
            pendingConfirms.remove(key);
            return true;
        }
        // Every failed attempt, expired or not, overwrites the entry with a fresh expiry. The
        // window is converted from seconds to milliseconds using long arithmetic.
        pendingConfirms.put(key, new PendingConfirm(actionKey,
                now + plugin.phantomConfig().confirmationWindowSeconds() * 1000L));
        sender.sendMessage("[Phantom] CONFIRM REQUIRED: " + warning
                + " Re-run with 'confirm' within " + plugin.phantomConfig().confirmationWindowSeconds() + "s.");
        return false;
    }

    /**
     * Returns null for any non-player sender, such as the console. Callers pass that null on to
     * createNpc, or skip the random offsets.
     */
    private Location senderLocation(CommandSender sender) {
        return sender instanceof Player p ? p.getLocation() : null;
    }

    /**
     * Reports a missing name or an unknown NPC to the sender and returns null. Every caller must
     * return straight away when the result is null.
     */
    private PhantomNpc needNpc(CommandSender sender, String[] args, int idx) {
        if (args.length <= idx) {
            sender.sendMessage("[Phantom] Missing NPC name.");
            return null;
        }
        PhantomNpc npc = plugin.population().getNpc(args[idx]).orElse(null);
        if (npc == null) {
            sender.sendMessage("[Phantom] NPC not found: " + args[idx]);
        }
        return npc;
    }

    // ---- Subcommands -----------------------------------------------------------

    private void cmdAdd(CommandSender sender, String[] args) {
        String name = args.length >= 2 ? args[1] : null;
        // A missing name argument is passed as null, which leaves naming to createNpc. The third
        // argument asks for the new NPC to be spawned as well as created.
        PhantomNpc npc = plugin.population().createNpc(name, senderLocation(sender), true);
        sender.sendMessage("[Phantom] Created & spawned " + npc.name() + " (" + npc.uuid() + ") | "
                + npc.personality().summary());
    }

    /**
     * The count is clamped to 1–200. A non-numeric count throws, and onCommand reports and audits
     * the exception.
     */
    private void cmdAddRandom(CommandSender sender, String[] args) {
        int count = args.length >= 2 ? parsePositiveInt(args[1], 1, 200) : 1;
        Location base = senderLocation(sender);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each NPC gets its own random X and Z offset in [-4, 4) around the sender, with Y
            // kept, so a batch spreads over roughly an 8×8 block area. clone() keeps the shared
            // base location from drifting across iterations.
            Location loc = base == null ? null : base.clone().add(
                    ThreadLocalRandom.current().nextDouble(-4, 4), 0,
                    ThreadLocalRandom.current().nextDouble(-4, 4));
            names.add(plugin.population().createNpc(null, loc, true).name());
        }
        // Only the first 10 names are printed, with " ..." appended when more were created. The
        // count reflects all of them.
        sender.sendMessage("[Phantom] Added " + names.size() + " random NPC(s): "
                + String.join(", ", names.stream().limit(10).toList()) + (names.size() > 10 ? " ..." : ""));
    }

    /**
     * Same effect as despawn, only the wording differs. Stored data stays until /phantom delete.
     */
    private void cmdRemove(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        plugin.population().despawn(npc);
        sender.sendMessage("[Phantom] Removed (despawned) " + npc.name() + " — memory preserved. Use /phantom delete to erase permanently.");
    }

    /**
     * Takes NPCs from the front of the spawned list, clamped to 1–500. It stops early if fewer are
     * active. Only despawns that return true are counted, so the reported number can be lower than
     * requested.
     */
    private void cmdRemoveAmount(CommandSender sender, String[] args) {
        int count = args.length >= 2 ? parsePositiveInt(args[1], 1, 500) : 1;
        List<PhantomNpc> active = plugin.population().spawnedNpcs();
        int removed = 0;
        for (int i = 0; i < count && i < active.size(); i++) {
            if (plugin.population().despawn(active.get(i))) removed++;
        }
        sender.sendMessage("[Phantom] Despawned " + removed + " NPC(s) (memory preserved).");
    }

    private void cmdRemoveAll(CommandSender sender, String[] args) {
        if (!requireConfirmation(sender, "removeall", args, "Despawn all active NPCs?")) return;
        int count = 0;
        // Iterates over a copy, so the loop is unaffected if despawning changes the collection
        // returned by spawnedNpcs().
        for (PhantomNpc npc : new ArrayList<>(plugin.population().spawnedNpcs())) {
            if (plugin.population().despawn(npc)) count++;
        }
        sender.sendMessage("[Phantom] Despawned all " + count + " active NPCs (memories preserved).");
    }

    private void cmdDelete(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        // The NPC's UUID is part of the confirmation key. Confirming "delete" for a different NPC
        // starts a new confirmation instead of reusing this one.
        if (!requireConfirmation(sender, "delete:" + npc.uuid(), args, "Permanently delete " + npc.name() + " and its .txt memory?")) return;
        plugin.population().deletePermanent(npc);
        sender.sendMessage("[Phantom] Permanently deleted " + npc.name() + " and its memory files.");
    }

    /**
     * A player sender moves the NPC to their own position and facing before spawning. A console
     * sender spawns it at its stored position.
     */
    private void cmdSpawn(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        if (sender instanceof Player p) {
            Location l = p.getLocation();
            npc.setPosition(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        }
        // The failure message assumes a name clash with an online player, since spawn only reports
        // true or false.
        boolean ok = plugin.population().spawn(npc);
        sender.sendMessage(ok ? "[Phantom] Spawned " + npc.name() : "[Phantom] Could not spawn " + npc.name()
                + " (name collision with online player).");
    }

    private void cmdDespawn(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        plugin.population().despawn(npc);
        sender.sendMessage("[Phantom] Despawned " + npc.name() + " (memory preserved).");
    }

    private void cmdList(CommandSender sender) {
        Collection<PhantomNpc> all = plugin.population().getAllNpcs();
        sender.sendMessage("[Phantom] NPCs total=" + all.size()
                + ", active=" + plugin.population().getActiveNpcCount()
                + ", humans=" + plugin.population().getHumanCount()
                + ", combined=" + plugin.population().getCombinedPopulation());
        // Lists at most 25 NPCs, with a trailing line counting the rest. The totals line above
        // always covers the whole stored set.
        all.stream().limit(25).forEach(n -> sender.sendMessage(" - " + n.name()
                + " [" + (n.isSpawned() ? "ACTIVE" : "DESPAWNED") + "] "
                + n.activity() + " ping=" + n.latencyMs() + "ms world=" + n.worldName()));
        if (all.size() > 25) sender.sendMessage(" ... and " + (all.size() - 25) + " more.");
    }

    /**
     * "Disclosed" reflects the config flag only. The numbers come straight from the population
     * service's counters.
     */
    private void cmdCount(CommandSender sender) {
        sender.sendMessage("[Phantom] Humans=" + plugin.population().getHumanCount()
                + " | Active NPCs=" + plugin.population().getActiveNpcCount()
                + " | Stored NPCs=" + plugin.population().getAllNpcs().size()
                + " | Combined Displayed=" + plugin.population().getCombinedPopulation()
                + " | Disclosed=" + plugin.phantomConfig().disclosureEnabled());
    }

    private void cmdInfo(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        sender.sendMessage("[Phantom] " + npc.name() + " (" + npc.uuid() + ")");
        sender.sendMessage(" State: spawned=" + npc.isSpawned() + " ai=" + npc.isAiEnabled()
                + " paused=" + npc.isPaused() + " act=" + npc.activity());
        sender.sendMessage(" Pos: " + npc.worldName() + String.format(Locale.ROOT, " (%.1f, %.1f, %.1f)", npc.x(), npc.y(), npc.z()));
        sender.sendMessage(" Stats: hp=" + npc.health() + " hunger=" + npc.hunger() + " xp=" + npc.xpLevel()
                + " ping=" + npc.latencyMs() + "ms skin=" + npc.skinName());
        sender.sendMessage(" Personality: " + npc.personality().summary());
        // fileFor only resolves the memory file's path here. The conversation and experience
        // counts come from the in-memory NPC object, not from the file.
        sender.sendMessage(" Memory file: " + plugin.memoryStore().fileFor(npc).getFileName()
                + " | convs=" + npc.conversations().size() + " exps=" + npc.experiences().size());
    }

    /**
     * A missing NPC and a missing username both end in this usage line. For an unknown NPC,
     * needNpc's not-found message is sent first.
     */
    private void cmdSkin(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null || args.length < 3) {
            sender.sendMessage("Usage: /phantom skin <npc> <username>");
            return;
        }
        String skinUser = args[2];
        sender.sendMessage("[Phantom] Fetching skin '" + skinUser + "' for " + npc.name() + "...");
        // The skin lookup completes off the server thread. runTask moves the callback back onto
        // the main thread before it changes the NPC or sends packets, as the Bukkit API requires.
        // A null result means the username could not be resolved.
        plugin.skins().resolveAsync(skinUser).thenAccept(sk -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (sk == null) {
                sender.sendMessage("[Phantom] Could not resolve skin for '" + skinUser + "'.");
                return;
            }
            npc.setSkinData(sk.username(), sk.value(), sk.signature());
            // Only NPCs already spawned are respawned so viewers see the new skin. Despawned ones
            // pick up the skin data on their next spawn.
            if (npc.isSpawned()) plugin.nms().spawn(npc); // re-spawn with new skin layer
            plugin.saveNpcAsync(npc);
            sender.sendMessage("[Phantom] Applied skin '" + sk.username() + "' to " + npc.name() + ".");
        }));
    }

    /**
     * With no third argument nothing changes and the current summary is just shown. "randomize"
     * replaces the whole personality. Any other text becomes the style string.
     */
    private void cmdPersonality(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        // Matched case-insensitively, so "Randomize" also counts as the keyword and is never
        // stored as a literal style.
        if (args.length >= 3 && "randomize".equalsIgnoreCase(args[2])) {
            npc.setPersonality(PersonalityGenerator.randomPersonality(ThreadLocalRandom.current()));
        } else if (args.length >= 3) {
            npc.personality().setStyle(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        }
        plugin.saveNpcAsync(npc);
        sender.sendMessage("[Phantom] Personality for " + npc.name() + ": " + npc.personality().summary());
    }

    /**
     * readWithRecovery may throw. The exception propagates to onCommand and is reported as an ERR
     * outcome.
     */
    private void cmdMemory(CommandSender sender, String[] args) throws Exception {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        String text = plugin.memoryStore().readWithRecovery(npc);
        // \R splits on any line-break sequence, so files saved with CRLF or LF give the same line
        // count.
        String[] lines = text.split("\\R");
        sender.sendMessage("[Phantom] Memory file " + plugin.memoryStore().fileFor(npc).getFileName()
                + " (" + lines.length + " lines):");
        // Shows at most the first 18 lines. The header still reports the full line count.
        for (int i = 0; i < Math.min(18, lines.length); i++) sender.sendMessage("  " + lines[i]);
    }

    /**
     * Text after the NPC name is spoken verbatim through forceSpeak. With no text, the chat
     * service generates the message itself.
     */
    private void cmdChat(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        if (args.length >= 3) {
            plugin.chat().forceSpeak(npc, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        } else {
            plugin.chat().initiateAutonomousChat(npc);
        }
        sender.sendMessage("[Phantom] Triggered chat for " + npc.name() + ".");
    }

    private void cmdAi(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        // An explicit argument sets the state: only "on" or "true" (any case) enables, and
        // anything else, such as "yes", disables. With no argument the current state is toggled.
        boolean next = args.length >= 3
                ? ("on".equalsIgnoreCase(args[2]) || "true".equalsIgnoreCase(args[2]))
                : !npc.isAiEnabled();
        npc.setAiEnabled(next);
        plugin.saveNpcAsync(npc);
        sender.sendMessage("[Phantom] AI for " + npc.name() + ": " + (next ? "ON" : "OFF"));
    }

    /**
     * Needs all three coordinates. A non-numeric coordinate throws NumberFormatException, which
     * onCommand reports. This only sets a target and does not save the NPC.
     */
    private void cmdMove(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null || args.length < 5) {
            sender.sendMessage("Usage: /phantom move <npc> <x> <y> <z>");
            return;
        }
        // Only a move target is set. The NPC keeps its current world.
        npc.setMoveTarget(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
        sender.sendMessage("[Phantom] " + npc.name() + " moving to (" + args[2] + ", " + args[3] + ", " + args[4] + ").");
    }

    /**
     * Five or more args teleport within the NPC's current world and keep its yaw and pitch.
     * Exactly three copy an online player's full location, world included. Four args, or fewer
     * than three, print usage.
     */
    private void cmdTeleport(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        if (args.length >= 5) {
            npc.setPosition(npc.worldName(), Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                    Double.parseDouble(args[4]), npc.yaw(), npc.pitch());
        } else if (args.length == 3) {
            // getPlayerExact needs the exact full name, case-insensitively, and finds only online
            // players.
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage("[Phantom] Player not online: " + args[2]);
                return;
            }
            Location l = target.getLocation();
            npc.setPosition(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        } else {
            sender.sendMessage("Usage: /phantom teleport <npc> <x y z | player>");
            return;
        }
        if (npc.isSpawned()) plugin.nms().updatePosition(npc, 99, 99, 99);
        plugin.saveNpcAsync(npc);
        sender.sendMessage("[Phantom] Teleported " + npc.name() + ".");
    }

    /**
     * Refused for non-player senders, because the target is the sender's own location.
     */
    private void cmdSummon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("[Phantom] Only a player can summon to themselves.");
            return;
        }
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        Location l = p.getLocation();
        npc.setPosition(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        // A despawned NPC is spawned at the new position. An active one only has its position
        // pushed to clients. Unlike teleport, this path does not save the NPC.
        if (!npc.isSpawned()) {
            plugin.population().spawn(npc);
        } else {
            plugin.nms().updatePosition(npc, 99, 99, 99);
        }
        sender.sendMessage("[Phantom] Summoned " + npc.name() + " to your location.");
    }

    private void cmdFollow(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        // Without a third argument a player sender follows themselves. A console sender, or a
        // named player who is offline, ends in the usage message.
        Player target = args.length >= 3 ? Bukkit.getPlayerExact(args[2]) : (sender instanceof Player p ? p : null);
        if (target == null) {
            sender.sendMessage("Usage: /phantom follow <npc> <onlinePlayer>");
            return;
        }
        npc.setFollowTarget(target.getUniqueId());
        npc.setActivity(NpcActivity.FOLLOW);
        sender.sendMessage("[Phantom] " + npc.name() + " is now following " + target.getName() + ".");
    }

    /**
     * Clears both the follow target and the move target, then forces IDLE, so whatever command set
     * the NPC in motion is cancelled.
     */
    private void cmdStop(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        npc.setFollowTarget(null);
        npc.clearMoveTarget();
        npc.setActivity(NpcActivity.IDLE);
        sender.sendMessage("[Phantom] Stopped " + npc.name() + " (IDLE).");
    }

    private void cmdActivity(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null || args.length < 3) {
            sender.sendMessage("Usage: /phantom activity <npc> <" + Arrays.toString(NpcActivity.values()) + ">");
            return;
        }
        // Passing null as the default lets an unrecognised name be told apart from a valid
        // activity.
        NpcActivity act = NpcActivity.parseOrDefault(args[2], null);
        if (act == null) {
            sender.sendMessage("[Phantom] Invalid activity: " + args[2]);
            return;
        }
        npc.setActivity(act);
        plugin.saveNpcAsync(npc);
        sender.sendMessage("[Phantom] Set " + npc.name() + " activity -> " + act);
    }

    /**
     * Only "equip <material>" changes anything, and it writes the HAND slot alone. Any other
     * argument just prints the equipment map and virtual bag.
     */
    private void cmdInventory(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        if (args.length >= 4 && "equip".equalsIgnoreCase(args[2])) {
            // matchMaterial accepts names such as "diamond_sword" or "DIAMOND_SWORD". An unknown
            // name returns null and is rejected before anything changes.
            Material m = Material.matchMaterial(args[3]);
            if (m == null) {
                sender.sendMessage("[Phantom] Unknown material: " + args[3]);
                return;
            }
            // The new item is broadcast to viewers first and then saved, so clients and stored
            // data both show it.
            npc.equipment().put(EquipmentSlot.HAND, m);
            plugin.nms().broadcastEquipment(npc);
            plugin.saveNpcAsync(npc);
            sender.sendMessage("[Phantom] Equipped " + m + " on " + npc.name());
            return;
        }
        sender.sendMessage("[Phantom] Inventory of " + npc.name() + ": equip=" + npc.equipment()
                + " | bag=" + npc.virtualInventory());
    }

    /**
     * Everything after the NPC name is joined with spaces and stored as the rule. With no text,
     * the current rule is only displayed.
     */
    private void cmdSchedule(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        if (args.length >= 3) {
            npc.setScheduleRule(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            plugin.saveNpcAsync(npc);
        }
        sender.sendMessage("[Phantom] Schedule for " + npc.name() + ": " + npc.scheduleRule());
    }

    /**
     * Each action reports the active NPC count that setTargetPopulation or syncPopulationToTarget
     * returns, so the reply shows the result, not just the request.
     */
    private void cmdPopulation(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /phantom population <set|add|remove|min|max|automatic|sync|reset> [value]");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "set" -> {
                // Clamped to 0 up to the configured maximum. Example: with popMax 200, "set 350"
                // targets 200. A missing value defaults to 0.
                int v = parsePositiveInt(args.length >= 3 ? args[2] : "0", 0, plugin.phantomConfig().popMax());
                int now = plugin.population().setTargetPopulation(v);
                sender.sendMessage("[Phantom] Population target=" + v + " -> active NPCs=" + now
                        + " (combined=" + plugin.population().getCombinedPopulation() + ")");
            }
            case "add" -> {
                int d = parsePositiveInt(args.length >= 3 ? args[2] : "1", 1, 200);
                // Relative to the current active count, not the previous target. Example: 12
                // active and "add 5" targets 17. The step is clamped to 1–200.
                int now = plugin.population().setTargetPopulation(plugin.population().getActiveNpcCount() + d);
                sender.sendMessage("[Phantom] Added +" + d + " -> active NPCs=" + now);
            }
            case "remove" -> {
                int d = parsePositiveInt(args.length >= 3 ? args[2] : "1", 1, 200);
                // Floored at zero. Example: 5 active and "remove 8" targets 0 instead of -3.
                int now = plugin.population().setTargetPopulation(Math.max(0, plugin.population().getActiveNpcCount() - d));
                sender.sendMessage("[Phantom] Removed -" + d + " -> active NPCs=" + now);
            }
            case "min" -> {
                // The minimum is clamped to the current maximum and then applied right away
                // through a sync.
                int v = parsePositiveInt(args.length >= 3 ? args[2] : "0", 0, plugin.phantomConfig().popMax());
                plugin.phantomConfig().setPopMin(v);
                int now = plugin.population().syncPopulationToTarget();
                sender.sendMessage("[Phantom] Population min=" + v + " -> active NPCs=" + now);
            }
            case "max" -> {
                // Defaults to 200 when no value is given, clamped to 0–500, and applied right away
                // through a sync.
                int v = parsePositiveInt(args.length >= 3 ? args[2] : "200", 0, 500);
                plugin.phantomConfig().setPopMax(v);
                int now = plugin.population().syncPopulationToTarget();
                sender.sendMessage("[Phantom] Population max=" + v + " -> active NPCs=" + now);
            }
            case "automatic" -> {
                // Same rule as cmdAi: only "on" or "true" enables, any other value disables, and
                // no value toggles.
                boolean on = args.length >= 3 ? ("on".equalsIgnoreCase(args[2]) || "true".equalsIgnoreCase(args[2]))
                        : !plugin.phantomConfig().popAutomatic();
                plugin.phantomConfig().setPopAutomatic(on);
                sender.sendMessage("[Phantom] Automatic population: " + (on ? "ON" : "OFF"));
            }
            case "sync" -> {
                int now = plugin.population().syncPopulationToTarget();
                sender.sendMessage("[Phantom] Synced physical NPCs=" + now
                        + " | combined=" + plugin.population().getCombinedPopulation());
            }
            // Automatic mode is turned off first, so it is not active while the target drops to 0
            // and the minimum to 0.
            case "reset" -> {
                plugin.phantomConfig().setPopAutomatic(false);
                plugin.phantomConfig().setPopMin(0);
                int now = plugin.population().setTargetPopulation(0);
                sender.sendMessage("[Phantom] Population reset -> active NPCs=" + now);
            }
            default -> sender.sendMessage("Usage: /phantom population <set|add|remove|min|max|automatic|sync|reset> [value]");
        }
    }

    /**
     * Records a successful outcome for the NPC's current activity and reports the resulting score
     * to three decimals.
     */
    private void cmdLearn(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        // The returned score comes from the knowledge service and is saved together with the NPC.
        double score = plugin.knowledge().recordOutcome(npc, npc.activity(), true, "manual learning pass");
        plugin.saveNpcAsync(npc);
        sender.sendMessage(String.format(Locale.ROOT, "[Phantom] %s reinforced %s -> score=%.3f",
                npc.name(), npc.activity(), score));
    }

    /**
     * Runs the same successful-outcome record for every stored NPC, spawned or not, and queues a
     * save for each.
     */
    private void cmdLearnAll(CommandSender sender) {
        int n = 0;
        for (PhantomNpc npc : plugin.population().getAllNpcs()) {
            plugin.knowledge().recordOutcome(npc, npc.activity(), true, "collective learning pass");
            plugin.saveNpcAsync(npc);
            n++;
        }
        sender.sendMessage("[Phantom] Ran collective learning pass across " + n + " NPCs.");
    }

    /**
     * Shows at most 15 rows. The header reports the full count and the configured server id.
     */
    private void cmdKnowledge(CommandSender sender, String[] args) {
        List<SqliteStore.KnowledgeRow> rows = plugin.knowledge().allKnowledge();
        sender.sendMessage("[Phantom] Knowledge entries (" + rows.size() + ") for server '"
                + plugin.phantomConfig().serverId() + "':");
        rows.stream().limit(15).forEach(r -> sender.sendMessage(String.format(Locale.ROOT,
                " - [%s] %s (%.2f, uses=%d): %s", r.scope(), r.topic(), r.score(), r.uses(), r.content())));
    }

    /**
     * Runs a full scan and adaptation on each call. scanplugins and adapt run the same scan and
     * differ only in what they print.
     */
    private void cmdScanServer(CommandSender sender) {
        ServerScanner.ScanReport r = plugin.knowledge().scanAndAdapt();
        sender.sendMessage("[Phantom] Server scan: gamemode=" + r.detectedGamemode()
                + " | worlds=" + r.worlds() + " | mechanics=" + r.detectedMechanics()
                + " | plugins=" + r.plugins().size());
    }

    private void cmdScanPlugins(CommandSender sender) {
        ServerScanner.ScanReport r = plugin.knowledge().scanAndAdapt();
        sender.sendMessage("[Phantom] Installed plugins (" + r.plugins().size() + "): "
                + String.join(", ", r.plugins()));
    }

    /**
     * The first argument is the topic, and every following word becomes the fact text. It is
     * stored under scope "server" with a fixed score of 0.9.
     */
    private void cmdTeach(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("Usage: /phantom teach <topic> <fact...>");
            return;
        }
        String topic = args[1];
        String content = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        plugin.knowledge().teach("server", topic, content, 0.9);
        sender.sendMessage("[Phantom] Taught server knowledge '" + topic + "'.");
    }

    private void cmdForget(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /phantom forget <topic>");
            return;
        }
        // forget reports whether the topic existed, which picks the reply.
        boolean ok = plugin.knowledge().forget(args[1]);
        sender.sendMessage(ok ? "[Phantom] Forgot topic '" + args[1] + "'." : "[Phantom] Topic not found: " + args[1]);
    }

    /**
     * A value given is clamped to 1–10, so "15" becomes 10 and "0" becomes 1. With no value, the
     * current level and learned scores are only displayed.
     */
    private void cmdIntelligence(CommandSender sender, String[] args) {
        PhantomNpc npc = needNpc(sender, args, 1);
        if (npc == null) return;
        if (args.length >= 3) {
            npc.personality().setIntelligence(parsePositiveInt(args[2], 1, 10));
            plugin.saveNpcAsync(npc);
        }
        sender.sendMessage("[Phantom] " + npc.name() + " intelligence=" + npc.personality().intelligence()
                + "/10 | learned=" + npc.learnedScores());
    }

    /**
     * Guarded by confirmation. The reply states that only server-scoped knowledge is cleared.
     */
    private void cmdResetLearning(CommandSender sender, String[] args) {
        if (!requireConfirmation(sender, "resetlearning", args, "Reset server-scoped learned knowledge?")) return;
        plugin.knowledge().resetServerLearning();
        sender.sendMessage("[Phantom] Reset server-scoped learning (general cross-server knowledge preserved).");
    }

    private void cmdExportKnowledge(CommandSender sender, String[] args) throws Exception {
        // getFileName drops any directory parts of the argument, so the file is always written
        // directly in the plugin's data folder. For example, "../x.json" becomes "x.json".
        String fn = args.length >= 2 ? Path.of(args[1]).getFileName().toString() : "knowledge-export.json";
        Path out = plugin.knowledge().exportKnowledge(plugin.getDataFolder().toPath().resolve(fn));
        sender.sendMessage("[Phantom] Exported knowledge -> " + out.getFileName());
    }

    /**
     * Uses the same directory stripping and default name as export, so a plain import reads back
     * the default export file.
     */
    private void cmdImportKnowledge(CommandSender sender, String[] args) throws Exception {
        String fn = args.length >= 2 ? Path.of(args[1]).getFileName().toString() : "knowledge-export.json";
        int count = plugin.knowledge().importKnowledge(plugin.getDataFolder().toPath().resolve(fn));
        sender.sendMessage("[Phantom] Imported " + count + " knowledge entries from " + fn);
    }

    private void cmdAdapt(CommandSender sender) {
        ServerScanner.ScanReport r = plugin.knowledge().scanAndAdapt();
        sender.sendMessage("[Phantom] Adapted NPCs to " + r.detectedGamemode()
                + " (" + r.detectedMechanics() + ").");
    }

    /**
     * With an NPC name only that NPC's paused flag changes. With no argument the plugin-wide pause
     * flag is set. Both are used by pause and resume.
     */
    private void cmdPause(CommandSender sender, String[] args, boolean pause) {
        if (args.length >= 2) {
            PhantomNpc npc = needNpc(sender, args, 1);
            if (npc == null) return;
            npc.setPaused(pause);
            sender.sendMessage("[Phantom] " + npc.name() + (pause ? " paused." : " resumed."));
        } else {
            plugin.setGlobalPaused(pause);
            sender.sendMessage("[Phantom] Global simulation " + (pause ? "PAUSED." : "RESUMED."));
        }
    }

    private void cmdBackup(CommandSender sender) throws Exception {
        // Flushes all NPC and memory data first, so the backup includes the latest in-memory
        // state.
        plugin.saveAllSync();
        Path zip;
        // Closed while its file is copied (see SqliteStore.reopen).
        plugin.sqlite().close();
        // The finally block reopens SQLite even if the backup throws, so the audit write and later
        // commands still have a working store.
        try {
            zip = plugin.backupManager().createBackup(plugin.phantomConfig().maxBackups());
        } finally {
            // Runs before onCommand's audit write, which needs the store open again.
            plugin.sqlite().reopen();
        }
        sender.sendMessage("[Phantom] Backup created: " + zip.getFileName());
    }

    /**
     * With no backup name it only lists the backups available.
     */
    private void cmdRestore(CommandSender sender, String[] args) throws Exception {
        if (args.length < 2) {
            sender.sendMessage("[Phantom] Available backups: " + plugin.backupManager().listBackups());
            return;
        }
        // The backup name is part of the key, so confirming a different backup starts a new
        // confirmation.
        if (!requireConfirmation(sender, "restore:" + args[1], args, "Restore backup " + args[1] + "?")) return;
        boolean ok;
        // Closed while its file is replaced (see SqliteStore.reopen).
        plugin.sqlite().close();
        // As in cmdBackup, the store is reopened in finally whatever restoreBackup does. A false
        // result means the named backup was not found.
        try {
            ok = plugin.backupManager().restoreBackup(args[1]);
        } finally {
            plugin.sqlite().reopen();
        }
        sender.sendMessage(ok ? "[Phantom] Restored " + args[1] + ". Restart or /phantom reload to apply." : "[Phantom] Backup not found.");
    }

    private void cmdPerformance(CommandSender sender) {
        // getTPS returns the 1-, 5- and 15-minute averages. Only the 1-minute value is shown.
        double[] tps = Bukkit.getTPS();
        sender.sendMessage(String.format(Locale.ROOT,
                "[Phantom] TPS=%.2f | MSPT=%.2fms | BehaviorTick=%.3fms | Throttled=%s | ActiveNPCs=%d | GroqQueue=%d (reqs=%d, 429=%d)",
                tps[0], Bukkit.getAverageTickTime(), plugin.behavior().lastTickWorkMs(),
                plugin.behavior().isThrottled(), plugin.population().getActiveNpcCount(),
                plugin.groq().queueSize(), plugin.groq().totalRequests(), plugin.groq().rateLimits()));
    }

    /**
     * Only reports whether an API key is present, never its value.
     */
    private void cmdStatus(CommandSender sender) {
        sender.sendMessage("[LCode Phantom v1.3.0 — Acme Studio]");
        sender.sendMessage(" State: " + (plugin.isGlobalPaused() ? "PAUSED" : "RUNNING")
                + " | Gamemode: " + plugin.knowledge().detectedGamemode()
                + " | Population: " + plugin.population().getHumanCount() + " humans + "
                + plugin.population().getActiveNpcCount() + " NPCs = "
                + plugin.population().getCombinedPopulation()
                + " (disclosed=" + plugin.phantomConfig().disclosureEnabled() + ")");
        sender.sendMessage(" Groq: model=" + plugin.phantomConfig().groqModel()
                + " | key=" + (plugin.groq().hasApiKey() ? "configured" : "NOT SET (offline fallback)")
                + " | SkinCache=" + plugin.skins().cacheSize());
    }

    /**
     * Prints each integration's status entry in the order the map yields them.
     */
    private void cmdIntegrations(CommandSender sender) {
        sender.sendMessage("[Phantom] Integrations:");
        plugin.integrations().statusMap().forEach((k, v) -> sender.sendMessage(" - " + k + ": " + v));
    }

    /**
     * With an argument the model name is stored unchecked. Without one the current model is shown.
     */
    private void cmdModel(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            plugin.phantomConfig().setGroqModel(args[1]);
            sender.sendMessage("[Phantom] Groq model set -> " + args[1]);
        } else {
            sender.sendMessage("[Phantom] Current Groq model: " + plugin.phantomConfig().groqModel());
        }
    }

    /**
     * Checks for a key first, so no request is sent when none is configured.
     */
    private void cmdTestGroq(CommandSender sender) {
        if (!plugin.groq().hasApiKey()) {
            sender.sendMessage("[Phantom] GROQ_API_KEY is not set (checked env GROQ_API_KEY and config.yml).");
            return;
        }
        sender.sendMessage("[Phantom] Testing Groq API (" + plugin.phantomConfig().groqModel() + ")...");
        // The test call completes asynchronously, and its reply is sent from the main thread via
        // runTask. A failure shows the HTTP status and error text instead of the response.
        plugin.groq().testConnection().thenAccept(res -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (res.ok()) {
                sender.sendMessage("[Phantom] Groq OK (" + res.latencyMs() + "ms): " + res.text());
            } else {
                sender.sendMessage("[Phantom] Groq FAILED (status=" + res.httpStatus() + "): " + res.error());
            }
        }));
    }

    /**
     * Lists the same subcommands as SUBS, grouped by area.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("[LCode Phantom v1.3.0] OP-only commands (/phantom <subcommand>):");
        sender.sendMessage(" NPCs: add, addrandom, remove, removeamount, removeall, delete, spawn, despawn, list, count, info");
        sender.sendMessage(" Behavior/AI: skin, personality, memory, chat, ai, move, teleport, summon, follow, stop, activity, inventory, schedule");
        sender.sendMessage(" Population: population <set|add|remove|min|max|automatic|sync|reset>");
        sender.sendMessage(" Learning: learn, learnall, knowledge, scanserver, scanplugins, teach, forget, intelligence, resetlearning, exportknowledge, importknowledge, adapt");
        sender.sendMessage(" Admin: pause, resume, save, reload, debug, backup, restore, performance, status, integrations, model, testgroq, help");
    }

    /**
     * Clamps the parsed value into [min, max]. Example: "250" with 1–200 gives 200, and "-5" gives
     * 1. Non-numeric input throws NumberFormatException instead of clamping.
     */
    private static int parsePositiveInt(String raw, int min, int max) {
        int v = Integer.parseInt(raw);
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Suggests nothing to non-ops when op is required, matching the gate in onCommand.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (plugin.phantomConfig().requireOp() && !sender.isOp()) return List.of();
        // Completes subcommands by lowercase prefix.
        if (args.length == 1) {
            return SUBS.stream().filter(x -> x.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // Must come before the generic second-argument branch, or "population" would be offered
        // NPC names instead of its actions.
        if (args.length == 2 && "population".equalsIgnoreCase(args[0])) {
            return POP_SUBS.stream().filter(x -> x.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        // For every other subcommand, the second argument is offered as an NPC name, up to 20
        // matches by case-insensitive prefix.
        if (args.length == 2) {
            String pref = args[1].toLowerCase(Locale.ROOT);
            return plugin.population().getAllNpcs().stream()
                    .map(PhantomNpc::name)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(pref))
                    .limit(20).toList();
        }
        // Activity names are offered in their enum spelling and matched case-insensitively against
        // what has been typed.
        if (args.length == 3 && "activity".equalsIgnoreCase(args[0])) {
            return Arrays.stream(NpcActivity.values()).map(Enum::name)
                    .filter(x -> x.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }
}
