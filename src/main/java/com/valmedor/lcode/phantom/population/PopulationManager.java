/*
 * Keeps a registry of NPCs, indexed by UUID and by lowercased name, and drives their spawn and
 * despawn lifecycle. Spawn and despawn set the spawned flag and call the realism, NMS and Discord
 * bridge helpers. They then save the NPC asynchronously, fire API events and broadcast the human
 * and NPC counts to the proxy. A target sync spawns or despawns NPCs until the active count
 * matches a clamped target, and two automatic ticks randomly move that target and swap NPCs in and
 * out. Real players take precedence: an NPC sharing an online player's UUID or name is refused a
 * spawn, or is despawned when that player authenticates.
 */
package com.valmedor.lcode.phantom.population;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;
import com.valmedor.lcode.phantom.ai.PersonalityGenerator;
import com.valmedor.lcode.phantom.api.PhantomAPI;
import com.valmedor.lcode.phantom.api.events.PhantomDespawnEvent;
import com.valmedor.lcode.phantom.api.events.PhantomPopulationChangeEvent;
import com.valmedor.lcode.phantom.api.events.PhantomSpawnEvent;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Population engine: proxy count reconciliation, owned NPC lifecycle, and optional
 * session churn.
 */
public final class PopulationManager implements PhantomAPI {

    private final LCodePhantomPlugin plugin;
    private final PhantomConfig config;
    /**
     * Source of truth for all counts: the active count is recomputed from each NPC's spawned flag
     * on every call rather than cached.
     */
    private final Map<UUID, PhantomNpc> npcsById = new ConcurrentHashMap<>();
    /**
     * Makes name lookups and name-taken checks case-insensitive; createNpc, loadExisting and
     * deletePermanent update it together with npcsById so the two indexes stay in step.
     */
    private final Map<String, UUID> idByLowerName = new ConcurrentHashMap<>();

    public PopulationManager(LCodePhantomPlugin plugin, PhantomConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Deterministic UUID derived from the lowercased NPC name. */
    public static UUID deterministicNpcUuid(String name) {
        // The prefix plus lowercased name means "Steve" and "steve" yield the same version-3 UUID,
        // and a given name maps to the same UUID on every run.
        return UUID.nameUUIDFromBytes(("LCodePhantom:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Registers stored NPCs, replacing any entry with the same UUID, then broadcasts the counts
     * once more after any spawns.
     */
    public void loadExisting(List<PhantomNpc> loaded) {
        for (PhantomNpc npc : loaded) {
            npcsById.put(npc.uuid(), npc);
            idByLowerName.put(npc.name().toLowerCase(Locale.ROOT), npc.uuid());
            if (npc.isSpawned()) {
                // Only NPCs stored as spawned are brought back in. One refused for a real player's
                // name stays dormant.
                if (!spawn(npc)) npc.setSpawned(false);
            }
        }
        syncCounts();
    }

    public PhantomNpc createNpc(String desiredName, Location spawnLoc, boolean spawnNow) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // A copy, so the generators can test against it without touching the index; adding online
        // names keeps a new NPC from taking a real player's name in any letter case.
        Set<String> taken = new HashSet<>(idByLowerName.keySet());
        for (Player p : Bukkit.getOnlinePlayers()) {
            taken.add(p.getName().toLowerCase(Locale.ROOT));
        }

        // A null or blank desired name falls through to a generated username.
        String name = desiredName != null && !desiredName.isBlank()
                ? sanitizeName(desiredName, taken, rng)
                : PersonalityGenerator.generateUsername(taken, rng);

        UUID id = deterministicNpcUuid(name);
        // Loops until the derived UUID is unused; each retry draws a fresh generated name,
        // dropping any sanitized desired name.
        while (npcsById.containsKey(id)) {
            name = PersonalityGenerator.generateUsername(taken, rng);
            id = deterministicNpcUuid(name);
        }

        // Runs before anything is registered, so a missing world throws and leaves both indexes
        // untouched.
        Location loc = resolveSpawnLocation(spawnLoc);
        NpcPersonality pers = PersonalityGenerator.randomPersonality(rng);
        PhantomNpc npc = new PhantomNpc(id, name, Instant.now(), loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), pers);

        // Registered and saved before spawning; when spawnNow is false the NPC stays dormant and
        // no counts are broadcast here.
        npcsById.put(id, npc);
        idByLowerName.put(name.toLowerCase(Locale.ROOT), id);
        plugin.saveNpcAsync(npc);
        if (spawnNow) {
            // The result is ignored: if a real player holds the name or UUID, the NPC stays
            // registered but dormant.
            spawn(npc);
        }

        if (config.fetchOnlineSkins()) {
            // The callback may run off the main thread, so the NMS respawn that applies the new
            // skin is scheduled back onto it; a null skin leaves the NPC unchanged and unsaved.
            plugin.skins().resolveAsync(name).thenAccept(skin -> {
                if (skin != null) {
                    npc.setSkinData(skin.username(), skin.value(), skin.signature());
                    if (npc.isSpawned()) {
                        // Checked again on the main thread, as the NPC may be despawned meanwhile.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (npc.isSpawned()) plugin.nms().spawn(npc);
                        });
                    }
                    plugin.saveNpcAsync(npc);
                }
            });
        }
        return npc;
    }

    /**
     * Returns false with no side effects when an online real player shares the NPC's UUID or name.
     */
    public boolean spawn(PhantomNpc npc) {
        if (hasRealPlayerCollision(npc.uuid(), npc.name())) {
            return false;
        }
        // Captured before the flag changes so notifyPopulationChanged can compare, e.g. 4 before
        // and 5 after fires one change event.
        int prev = getActiveNpcCount();
        Bukkit.getPluginManager().callEvent(new PhantomSpawnEvent(npc));
        npc.setSpawned(true);
        plugin.realism().applyStarterAndProgressedGear(npc);
        plugin.nms().spawn(npc);
        plugin.discordBridge().relayJoin(npc.name());
        plugin.saveNpcAsync(npc);
        notifyPopulationChanged(prev, getActiveNpcCount());
        return true;
    }

    /**
     * Returns false for a dormant NPC and does nothing else; the flag is cleared first so every
     * later count excludes this NPC, and the despawn event fires only after the entity is gone.
     */
    public boolean despawn(PhantomNpc npc) {
        if (!npc.isSpawned()) {
            return false;
        }
        int prev = getActiveNpcCount();
        npc.setSpawned(false);
        plugin.realism().clearBlockCrack(npc);
        plugin.realism().remove(npc.uuid());
        plugin.nms().despawn(npc);
        plugin.discordBridge().relayQuit(npc.name());
        plugin.saveNpcAsync(npc);
        Bukkit.getPluginManager().callEvent(new PhantomDespawnEvent(npc));
        notifyPopulationChanged(prev, getActiveNpcCount());
        return true;
    }

    /**
     * Unlike despawn, a dormant NPC is deleted too. The NPC is also removed from both indexes and
     * from storage, and it always returns true.
     */
    public boolean deletePermanent(PhantomNpc npc) {
        int prev = getActiveNpcCount();
        // A dormant NPC was not online, so it gets no quit relay and no despawn event.
        boolean wasSpawned = npc.isSpawned();
        // Cleared and cleaned up even when already dormant; the NMS despawn is called either way.
        npc.setSpawned(false);
        plugin.realism().clearBlockCrack(npc);
        plugin.realism().remove(npc.uuid());
        plugin.nms().despawn(npc);
        if (wasSpawned) plugin.discordBridge().relayQuit(npc.name());
        // Removing both index entries frees the name and UUID for createNpc.
        npcsById.remove(npc.uuid());
        idByLowerName.remove(npc.name().toLowerCase(Locale.ROOT));
        plugin.deleteNpcAsync(npc);
        if (wasSpawned) Bukkit.getPluginManager().callEvent(new PhantomDespawnEvent(npc));
        notifyPopulationChanged(prev, getActiveNpcCount());
        return true;
    }

    /** Despawn a colliding NPC (same UUID or name) when a real player authenticates. */
    public void handleRealPlayerAuth(UUID realUuid, String realName) {
        // An authenticating UUID that belongs to a managed NPC entity is the NPC itself, not a
        // conflict.
        if (plugin.nms().isManagedNpc(realUuid)) {
            return;
        }
        UUID byName = idByLowerName.get(realName.toLowerCase(Locale.ROOT));
        // A UUID match wins; the name index is consulted only when no NPC has the real player's
        // UUID.
        PhantomNpc conflict = npcsById.get(realUuid);
        if (conflict == null && byName != null) {
            conflict = npcsById.get(byName);
        }
        if (conflict != null && conflict.isSpawned()) {
            PhantomNpc toDespawn = conflict;
            // Off the main thread the despawn is deferred to a scheduled task, so the NPC may
            // still be spawned when this method returns.
            if (Bukkit.isPrimaryThread()) {
                despawn(toDespawn);
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> despawn(toDespawn));
            }
        }
    }

    /**
     * Spawns or despawns NPCs until the active count matches the configured target,
     * clamped to {@link PhantomConfig#popMin()} / {@link PhantomConfig#popMax()}.
     */
    public int syncPopulationToTarget() {
        // Clamps the target, e.g. min 5 and max 20 turn a target of 30 into 20 and 2 into 5; if
        // min exceeds max, min wins because it is applied last.
        int tgt = Math.max(config.popMin(), Math.min(config.popMax(), config.popTarget()));
        int cur = getActiveNpcCount();

        if (cur < tgt) {
            int need = tgt - cur;
            // Dormant NPCs are reused before new ones are made; a spawn refused for a real-player
            // collision does not use up the need.
            List<PhantomNpc> dormant = npcsById.values().stream()
                    .filter(n -> !n.isSpawned())
                    .toList();
            for (PhantomNpc d : dormant) {
                if (need <= 0) break;
                if (spawn(d)) {
                    need--;
                }
            }
            // The remaining shortfall is filled with freshly created NPCs spawned at once.
            while (need > 0) {
                createNpc(null, null, true);
                need--;
            }
        } else if (cur > tgt) {
            int drop = cur - tgt;
            // Despawns from the end of the list, whose order follows map iteration rather than
            // join time.
            List<PhantomNpc> active = spawnedNpcs();
            for (int i = active.size() - 1; i >= 0 && drop > 0; i--) {
                if (despawn(active.get(i))) {
                    drop--;
                }
            }
        }
        // Broadcasts even when nothing changed; the returned value is recounted rather than
        // assumed to equal the target.
        syncCounts();
        return getActiveNpcCount();
    }

    /** Moves the population target randomly by -1, 0 or +1 within the configured bounds. */
    public void tickAutomaticPopulation() {
        if (!config.popAutomatic()) {
            return;
        }
        int min = config.popMin();
        // The range is min to popMax; the target set by the last step does not cap the next one.
        int max = config.popMax();
        // Steps from the current active count, e.g. min 3, max 10, count 6 and delta -1 give
        // target 5; count 10 and delta +1 clamp back to 10, so nothing happens.
        int cur = getActiveNpcCount();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // nextInt(3) yields 0, 1 or 2, so each delta of -1, 0 and +1 is equally likely.
        int delta = rng.nextInt(3) - 1;
        int next = Math.max(min, Math.min(max, cur + delta));
        if (next != cur) {
            config.setPopTarget(next);
            syncPopulationToTarget();
        }
    }

    /** Random session churn: one NPC leaves and a dormant one (or a new one) joins. */
    public void tickSessionChurn() {
        if (!config.popAutomatic()) {
            return;
        }
        List<PhantomNpc> active = spawnedNpcs();
        // At least two must be active so one remains after the departure.
        if (active.size() < 2) {
            return;
        }
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // nextDouble is in [0, 1), so the swap goes ahead on roughly 30% of calls.
        if (rng.nextDouble() > 0.30) {
            return;
        }
        PhantomNpc leaving = active.get(rng.nextInt(active.size()));
        despawn(leaving);
        // Excludes the NPC that just left so it cannot rejoin at once; with no dormant NPC the
        // count drops by one unless that falls below popMin.
        List<PhantomNpc> dormant = npcsById.values().stream()
                .filter(n -> !n.isSpawned() && !n.uuid().equals(leaving.uuid()))
                .toList();
        if (!dormant.isEmpty()) {
            spawn(dormant.get(rng.nextInt(dormant.size())));
        } else if (getActiveNpcCount() < config.popMin()) {
            createNpc(null, null, true);
        }
    }

    /**
     * Builds a new list each call, so callers may despawn while iterating it.
     */
    public List<PhantomNpc> spawnedNpcs() {
        return npcsById.values().stream().filter(PhantomNpc::isSpawned).toList();
    }

    /**
     * The change event fires only when the count moved, but counts are broadcast on every call.
     */
    private void notifyPopulationChanged(int prev, int now) {
        if (prev != now) {
            Bukkit.getPluginManager().callEvent(new PhantomPopulationChangeEvent(getHumanCount(), now));
        }
        syncCounts();
    }

    public void syncCounts() {
        plugin.broadcastProxyPopulation(getHumanCount(), getActiveNpcCount());
    }

    /**
     * Online players that are managed NPC entities are skipped so an NPC never collides with
     * itself; matching is by UUID or case-insensitive name.
     */
    private boolean hasRealPlayerCollision(UUID uuid, String name) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.nms().isManagedNpc(p.getUniqueId())) {
                continue;
            }
            if (p.getUniqueId().equals(uuid) || p.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private Location resolveSpawnLocation(Location base) {
        if (base != null && base.getWorld() != null) {
            return base.clone();
        }
        // Falls back to the first loaded world.
        World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) {
            throw new IllegalStateException("No loaded worlds available to spawn NPC.");
        }
        Location sp = w.getSpawnLocation().clone();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // X and Z offsets are drawn from [-24, 24); Y is one above the highest block in that
        // column, yaw is random over 0 to 360 and pitch is level.
        double ox = rng.nextDouble(-24, 24);
        double oz = rng.nextDouble(-24, 24);
        // Math.floor rather than a plain cast, so an X of -0.5 selects block -1 and not 0.
        int hy = w.getHighestBlockYAt((int) Math.floor(sp.getX() + ox), (int) Math.floor(sp.getZ() + oz));
        return new Location(w, sp.getX() + ox, hy + 1, sp.getZ() + oz,
                rng.nextFloat() * 360f, 0f);
    }

    private String sanitizeName(String raw, Set<String> taken, Random rng) {
        // Keeps only letters, digits and underscore, e.g. "Dr. Who!" becomes "DrWho".
        String clean = raw.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.length() < 3) {
            // Under three characters after stripping becomes "Phantom" plus a number from 100 to
            // 998, as the upper bound is exclusive.
            clean = "Phantom" + rng.nextInt(100, 999);
        }
        if (clean.length() > 16) {
            clean = clean.substring(0, 16);
        }
        String cand = clean;
        int n = 1;
        // Appends 1, 2, … until free, e.g. "Alex" with "alex" and "alex1" taken becomes "Alex2";
        // for a 16-character name the suffix replaces its tail so the result stays at 16.
        while (taken.contains(cand.toLowerCase(Locale.ROOT))) {
            String suf = String.valueOf(n++);
            cand = clean.substring(0, Math.min(clean.length(), 16 - suf.length())) + suf;
        }
        return cand;
    }

    @Override
    public Optional<PhantomNpc> getNpc(UUID uuid) {
        return Optional.ofNullable(npcsById.get(uuid));
    }

    @Override
    public Optional<PhantomNpc> getNpc(String name) {
        if (name == null) {
            return Optional.empty();
        }
        UUID id = idByLowerName.get(name.toLowerCase(Locale.ROOT));
        // ofNullable also covers a name entry whose UUID is no longer in npcsById.
        return id == null ? Optional.empty() : Optional.ofNullable(npcsById.get(id));
    }

    @Override
    public Collection<PhantomNpc> getAllNpcs() {
        // A read-only live view: later additions and removals show through it.
        return Collections.unmodifiableCollection(npcsById.values());
    }

    @Override
    public int getActiveNpcCount() {
        int c = 0;
        for (PhantomNpc n : npcsById.values()) {
            if (n.isSpawned()) {
                c++;
            }
        }
        return c;
    }

    @Override
    public int getHumanCount() {
        int humans = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!plugin.nms().isManagedNpc(p.getUniqueId())) {
                humans++;
            }
        }
        return humans;
    }

    @Override
    public int getCombinedPopulation() {
        return getHumanCount() + getActiveNpcCount();
    }

    @Override
    public boolean isPhantomUuid(UUID uuid) {
        // True for dormant NPCs as well, since only registration is checked.
        return npcsById.containsKey(uuid);
    }

    @Override
    public boolean isNpcParticipationDisclosed() {
        return config.disclosureEnabled();
    }

    public boolean isNpc(UUID uuid) {
        return npcsById.containsKey(uuid);
    }

    /**
     * The target is stored as given; clamping happens only inside syncPopulationToTarget.
     */
    public int setTargetPopulation(int target) {
        config.setPopTarget(target);
        return syncPopulationToTarget();
    }
}
