/*
 * Mutable state of one NPC: identity and skin, position, a simulated body, current behaviour,
 * personality, and several collections that other code reads and edits in place through the
 * returned references. Body setters clamp to fixed ranges, and the conversation and experience
 * lists are trimmed to a caller-given size on each add. Collections are concurrent types and
 * several cross-thread flags are volatile, while position and movement-target fields are plain. A
 * new NPC starts with an iron pickaxe in hand, eight bread, sixteen cobblestone and one objective.
 */
package com.valmedor.lcode.phantom.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Full NPC state: identity, personality, profile, simulated body, inventory,
 * relationships, objectives, and short/medium-term memory. This is what the
 * brain reads and mutates.
 */
public final class PhantomNpc {
    // identity
    private final UUID uuid;
    private String name;
    private final Instant createdAt;
    private String skinName;
    private String skinValue;     // texture value
    private String skinSignature; // signature

    // transform
    private String worldName;
    private double x, y, z;
    private float yaw, pitch;
    private boolean onGround = true;

    // simulated body
    private double health = 20.0;
    /**
     * KnowledgeEngine.chooseBestActivity forces EAT at 8 or below when bread is held.
     */
    private int hunger = 20;       // 0..20
    private int xpLevel = 0;
    private int latencyMs = 48;
    /**
     * The volatile flags and behaviour fields give readers on other threads the latest written
     * value.
     */
    private volatile boolean spawned = false;
    private volatile boolean aiEnabled = true;
    private volatile boolean paused = false;

    // behavioural state
    private volatile NpcActivity activity = NpcActivity.WANDER;
    private volatile UUID followTarget = null;
    private volatile String scheduleRule = "always";
    /**
     * Stays -1 until setEntityId is called.
     */
    private volatile int entityId = -1;

    private NpcPersonality personality;
    private final Map<EquipmentSlot, Material> equipment = new ConcurrentHashMap<>();
    private final Map<String, Integer> virtualInventory = new ConcurrentHashMap<>();
    private final Map<String, Integer> relationships = new ConcurrentHashMap<>();
    private final List<String> objectives = new CopyOnWriteArrayList<>();
    private final List<String> conversations = new CopyOnWriteArrayList<>();
    private final List<String> experiences = new CopyOnWriteArrayList<>();
    /**
     * Keyed "gamemode:activity" and updated by KnowledgeEngine.recordOutcome as a moving average
     * between 0 and 1.
     */
    private final Map<String, Double> learnedScores = new ConcurrentHashMap<>();

    // runtime scratch
    private double targetX, targetY, targetZ;
    private boolean hasMoveTarget = false;
    private long lastChatEpochMs = 0;
    /**
     * Reset to 0 by setActivity and counted up by incrementTicksInState.
     */
    private int ticksInState = 0;

    public PhantomNpc(UUID uuid, String name, Instant createdAt, String worldName,
                      double x, double y, double z, float yaw, float pitch,
                      NpcPersonality personality) {
        this.uuid = uuid;
        this.name = name;
        this.createdAt = createdAt;
        this.worldName = worldName;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch;
        this.personality = personality;
        // Skin name defaults to the NPC name; value and signature stay null until setSkinData.
        this.skinName = name;
        // starter gear
        equipment.put(EquipmentSlot.HAND, Material.IRON_PICKAXE);
        // BREAD is the item KnowledgeEngine checks before forcing EAT.
        virtualInventory.put("BREAD", 8);
        virtualInventory.put("COBBLESTONE", 16);
        objectives.add("explore the server and meet players");
    }

    // --- identity ---
    public UUID uuid() {
        return uuid;
    }
    public String name() {
        return name;
    }
    public void setName(String n) {
        name = n;
    }
    public Instant createdAt() {
        return createdAt;
    }
    public String skinName() {
        return skinName;
    }
    public void setSkinName(String s) {
        skinName = s;
    }
    public String skinValue() {
        return skinValue;
    }
    public String skinSignature() {
        return skinSignature;
    }
    public void setSkinData(String name, String value, String sig) {
        skinName = name;
        skinValue = value;
        skinSignature = sig;
    }

    // --- transform ---
    public String worldName() {
        return worldName;
    }
    public double x() {
        return x;
    }
    public double y() {
        return y;
    }
    public double z() {
        return z;
    }
    public float yaw() {
        return yaw;
    }
    public float pitch() {
        return pitch;
    }
    public boolean onGround() {
        return onGround;
    }
    public void setOnGround(boolean g) {
        onGround = g;
    }
    public void setPosition(String world, double x, double y, double z, float yaw, float pitch) {
        this.worldName = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Location toLocation() {
        World w = Bukkit.getWorld(worldName);
        // If the stored world is not loaded, falls back to the first loaded world and rewrites
        // worldName, so later calls keep using that world; returns null only when no world is
        // loaded.
        if (w == null && !Bukkit.getWorlds().isEmpty()) {
            w = Bukkit.getWorlds().get(0);
            worldName = w.getName();
        }
        if (w == null) return null;
        return new Location(w, x, y, z, yaw, pitch);
    }

    // --- body ---
    public double health() {
        return health;
    }
    public void setHealth(double h) {
        // Clamped to 0..20, so setHealth(25) stores 20 and setHealth(-3) stores 0.
        health = Math.max(0, Math.min(20, h));
    }
    public int hunger() {
        return hunger;
    }
    public void setHunger(int h) {
        hunger = Math.max(0, Math.min(20, h));
    }
    public int xpLevel() {
        return xpLevel;
    }
    public void setXpLevel(int xp) {
        // Negative levels become 0.
        xpLevel = Math.max(0, xp);
    }
    public int latencyMs() {
        return latencyMs;
    }
    public void setLatencyMs(int ms) {
        // Values below 1 become 1.
        latencyMs = Math.max(1, ms);
    }
    public boolean isSpawned() {
        return spawned;
    }
    public void setSpawned(boolean s) {
        spawned = s;
    }
    public boolean isAiEnabled() {
        return aiEnabled;
    }
    public void setAiEnabled(boolean a) {
        aiEnabled = a;
    }
    public boolean isPaused() {
        return paused;
    }
    public void setPaused(boolean p) {
        paused = p;
    }

    // --- behaviour ---
    public NpcActivity activity() {
        return activity;
    }
    public void setActivity(NpcActivity a) {
        activity = a;
        // Resetting the counter here makes ticksInState measure time spent in the current
        // activity.
        ticksInState = 0;
    }
    public UUID followTarget() {
        return followTarget;
    }
    public void setFollowTarget(UUID t) {
        followTarget = t;
    }
    public String scheduleRule() {
        return scheduleRule;
    }
    public void setScheduleRule(String r) {
        scheduleRule = r;
    }
    public int entityId() {
        return entityId;
    }
    public void setEntityId(int id) {
        entityId = id;
    }

    // --- personality & collections ---
    public NpcPersonality personality() {
        return personality;
    }
    public void setPersonality(NpcPersonality p) {
        personality = p;
    }
    public Map<EquipmentSlot, Material> equipment() {
        return equipment;
    }
    public Map<String, Integer> virtualInventory() {
        return virtualInventory;
    }
    public Map<String, Integer> relationships() {
        return relationships;
    }
    public List<String> objectives() {
        return objectives;
    }
    public List<String> conversations() {
        return conversations;
    }
    public List<String> experiences() {
        return experiences;
    }
    public Map<String, Double> learnedScores() {
        return learnedScores;
    }

    public void addConversation(String line, int maxRetention) {
        // Oldest lines are dropped from the front after adding, so with retention 3 a fourth line
        // removes the first; retention 0 leaves the list empty.
        conversations.add(line);
        // prune oldest so it never grows unbounded
        while (conversations.size() > maxRetention) conversations.remove(0);
    }

    public void addExperience(String exp, int maxRetention) {
        // Same trimming as conversations, with the limit supplied by the caller.
        experiences.add(exp);
        while (experiences.size() > maxRetention) experiences.remove(0);
    }

    public void adjustRelationship(String peer, int delta) {
        // The -100..100 clamp runs only when the peer already has a value; a first delta is stored
        // as given, so adjustRelationship("p", 150) stores 150 and a later +1 gives 100.
        relationships.merge(peer, delta, (a, b) -> Math.max(-100, Math.min(100, a + b)));
    }

    // --- runtime scratch ---
    public void setMoveTarget(double tx, double ty, double tz) {
        targetX = tx;
        targetY = ty;
        targetZ = tz;
        // The flag, not the coordinates, tells callers whether a target exists.
        hasMoveTarget = true;
    }
    public void clearMoveTarget() {
        // Only the flag is cleared; the old coordinates stay until the next setMoveTarget.
        hasMoveTarget = false;
    }
    public boolean hasMoveTarget() {
        return hasMoveTarget;
    }
    public double targetX() {
        return targetX;
    }
    public double targetY() {
        return targetY;
    }
    public double targetZ() {
        return targetZ;
    }
    public long lastChatEpochMs() {
        return lastChatEpochMs;
    }
    public void setLastChatEpochMs(long t) {
        lastChatEpochMs = t;
    }
    public int ticksInState() {
        return ticksInState;
    }
    public int incrementTicksInState() {
        // Pre-increment returns the new count, e.g. 1 on the first call after setActivity.
        return ++ticksInState;
    }

    public ItemStack itemFor(EquipmentSlot slot) {
        Material m = equipment.get(slot);
        // An empty slot yields an AIR stack rather than null; each call builds a new stack of one
        // item.
        return m == null ? new ItemStack(Material.AIR) : new ItemStack(m);
    }
}
