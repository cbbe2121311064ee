/*
 * Adds human-like touches to spawned NPCs: gradual head turns, a short jump height curve, night
 * checks, typing delays, AFK pauses, crouch greetings, armor by level, block-crack overlays, hurt
 * reactions and drifting tab ping. Per-NPC mutable state lives in a concurrent map keyed by NPC
 * UUID, created on first use by state() and dropped by remove(). Methods change the NPC model and
 * then send visible changes through plugin.nms(). Pose and crack updates first check the stored
 * state, so unchanged values send nothing.
 */
package com.valmedor.lcode.phantom.behavior;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Realism layer: smoothed head turns, jump arcs, night detection, AFK pauses,
 * friendly crouch greetings, dynamic tab ping, basic gear progression,
 * block-break crack overlay and hurt reaction.
 */
public final class RealismEngine {
    private final LCodePhantomPlugin plugin;
    private final PhantomConfig config;

    /**
     * Mutable per-NPC flags and counters; crackStage -1 means no crack overlay is shown, and
     * lastGreetingMs 0 lets the first greeting through at once.
     */
    public static final class NpcRealismState {
        public int crouchGreetingTapsRemaining = 0;
        public boolean currentlyCrouching = false;
        public boolean currentlySprinting = false;
        public int jumpArcTicksRemaining = 0;
        public int afkTicksRemaining = 0;
        public int crackStage = -1;
        public int crackX;
        public int crackY;
        public int crackZ;
        public long lastGreetingMs = 0L;
    }

    private final Map<UUID, NpcRealismState> states = new ConcurrentHashMap<>();

    public RealismEngine(LCodePhantomPlugin plugin, PhantomConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Creates a default state on first lookup, so callers never get null.
     */
    public NpcRealismState state(UUID npcId) {
        return states.computeIfAbsent(npcId, k -> new NpcRealismState());
    }

    public void remove(UUID npcId) {
        states.remove(npcId);
    }

    // ---------- Smoothed head turn ----------
    public static float smoothAngle(float current, float target, float maxStep) {
        // Wrapping picks the short way round: current 170, target -170 gives diff 20 rather than
        // -340, so a step of 10 yields 180.
        float diff = wrapDegrees(target - current);
        if (Math.abs(diff) <= maxStep) return target;
        return current + Math.copySign(maxStep, diff);
    }

    /**
     * Result lies in [-180, 180); Java's % keeps the sign, so -540 becomes -180 and 190 becomes
     * -170.
     */
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    // ---------- Realistic parabolic jump trajectory ----------
    // 5-tick sample: [0 ticks left] -> 0, then rise then fall.
    public static double jumpArcOffset(int remainingTicks) {
        // The four offsets add up to 0.0 (0.42 + 0.30 - 0.28 - 0.44), so a full arc counted down
        // from 4 lands at the starting height.
        return switch (remainingTicks) {
            case 4 -> 0.42;
            case 3 -> 0.30;
            case 2 -> -0.28;
            case 1 -> -0.44;
            default -> 0.0;
        };
    }

    // ---------- Night time ----------
    public static boolean isNightTime(long worldTimeTicks) {
        // The double modulo keeps negative times in range: -1000 becomes 23000, which counts as
        // night.
        long t = ((worldTimeTicks % 24000L) + 24000L) % 24000L;
        return t >= 12500 && t <= 23500;
    }

    // ---------- Typing ticks ----------
    public static int realisticTypingTicks(String message, Random rng, int minTicks, int maxTicks) {
        // A reading delay of 14..31 ticks plus about 0.90..1.60 ticks per character; a
        // 50-character message with receive 20 and factor 1.2 gives 20 + 60 = 80.
        int receive = 14 + rng.nextInt(18); // 0.7s - 1.6s reading / orientation
        int typing = (int) Math.round((message == null ? 0 : message.length()) * (0.90 + rng.nextDouble() * 0.70));
        int total = receive + typing;
        // The upper bound is never below 140 whatever maxTicks is, and minTicks is applied last,
        // so it wins if it exceeds that bound.
        total = Math.max(minTicks, Math.min(Math.max(maxTicks, 140), total));
        return total;
    }

    // ---------- Gear progression ----------
    public void applyStarterAndProgressedGear(PhantomNpc npc) {
        if (!config.realismGearProgression()) return;

        String arch = npc.personality().archetype();
        int xp = npc.xpLevel();
        boolean changed = false;

        // The off-hand is filled only when empty, so an item already placed there is kept; the
        // armor below is always reset to match the level.
        if (!npc.equipment().containsKey(EquipmentSlot.OFF_HAND)) {
            Material off = switch (arch) {
                case "pvper", "grinder" -> Material.SHIELD;
                case "explorer", "builder" -> Material.TORCH;
                default -> Material.BREAD;
            };
            npc.equipment().put(EquipmentSlot.OFF_HAND, off);
            changed = true;
        }

        // Thresholds step by xpLevel: at level 6 this gives iron helmet, iron chestplate, leather
        // leggings and leather boots.
        Material helm = xp >= 12 ? Material.DIAMOND_HELMET : xp >= 4 ? Material.IRON_HELMET : Material.LEATHER_HELMET;
        Material chest = xp >= 15 ? Material.DIAMOND_CHESTPLATE : xp >= 5 ? Material.IRON_CHESTPLATE : Material.LEATHER_CHESTPLATE;
        Material legs = xp >= 10 ? Material.IRON_LEGGINGS : Material.LEATHER_LEGGINGS;
        Material boots = xp >= 8 ? Material.IRON_BOOTS : Material.LEATHER_BOOTS;

        if (npc.equipment().get(EquipmentSlot.HEAD) != helm) { npc.equipment().put(EquipmentSlot.HEAD, helm); changed = true; }
        if (npc.equipment().get(EquipmentSlot.CHEST) != chest) { npc.equipment().put(EquipmentSlot.CHEST, chest); changed = true; }
        if (npc.equipment().get(EquipmentSlot.LEGS) != legs) { npc.equipment().put(EquipmentSlot.LEGS, legs); changed = true; }
        if (npc.equipment().get(EquipmentSlot.FEET) != boots) { npc.equipment().put(EquipmentSlot.FEET, boots); changed = true; }

        // Sends equipment only when some slot changed and the NPC is in the world.
        if (changed && npc.isSpawned()) plugin.nms().broadcastEquipment(npc);
    }

    // ---------- Friendly crouch greeting ----------
    public void triggerFriendlyCrouchGreeting(PhantomNpc npc, Player nearbyHuman) {
        if (!config.realismCrouchGreetings() || nearbyHuman == null) return;
        NpcRealismState st = state(npc.uuid());
        long now = System.currentTimeMillis();
        // A 25-second cooldown, and no new greeting while taps remain from the last one.
        if (now - st.lastGreetingMs < 25_000L || st.crouchGreetingTapsRemaining > 0) return;
        st.lastGreetingMs = now;
        st.crouchGreetingTapsRemaining = 6; // three crouch-tap cycles
        // Turns toward the player by at most 48 degrees and only updates the model; nothing here
        // sends the new rotation.
        smoothFaceLocation(npc, nearbyHuman.getLocation(), 48f);
    }

    // Progress crouch-greeting frames and AFK pauses. Returns true if the step was consumed.
    public boolean handleSocialOrAfkStep(PhantomNpc npc, Random rng) {
        NpcRealismState st = state(npc.uuid());

        // Greeting frames take priority over AFK handling: the count goes 5..0 after decrementing,
        // odd counts crouch, so the NPC crouches three times and ends standing.
        if (st.crouchGreetingTapsRemaining > 0) {
            st.crouchGreetingTapsRemaining--;
            boolean crouchNow = (st.crouchGreetingTapsRemaining % 2) == 1;
            setPose(npc, st, crouchNow, false);
            return true;
        }

        if (config.realismAfkPauses()) {
            if (st.afkTicksRemaining > 0) {
                st.afkTicksRemaining--;
                setPose(npc, st, false, false);
                if (st.afkTicksRemaining == 0) {
                    // At the end of an AFK pause the pitch resets to 0 and yaw shifts by a random
                    // amount in [-20, 20).
                    npc.setPosition(npc.worldName(), npc.x(), npc.y(), npc.z(),
                            npc.yaw() + (rng.nextFloat() * 40f - 20f), 0f);
                    plugin.nms().updatePosition(npc, 0, 0, 0);
                }
                return true;
            }
            // About a 0.4% chance per step to start a pause of 12..29 steps, looking down at pitch
            // 18.
            if (rng.nextDouble() < 0.004) {
                st.afkTicksRemaining = 12 + rng.nextInt(18);
                setPose(npc, st, false, false);
                npc.setPosition(npc.worldName(), npc.x(), npc.y(), npc.z(), npc.yaw(), 18f);
                plugin.nms().updatePosition(npc, 0, 0, 0);
                return true;
            }
        }
        return false;
    }

    public void setPose(PhantomNpc npc, NpcRealismState st, boolean crouching, boolean sprinting) {
        // Skips the pose packet when neither flag changed.
        if (st.currentlyCrouching == crouching && st.currentlySprinting == sprinting) return;
        st.currentlyCrouching = crouching;
        st.currentlySprinting = sprinting;
        plugin.nms().updatePoseAndFlags(npc, crouching, sprinting);
    }

    // ---------- Smoothed look-at ----------
    public void smoothFaceLocation(PhantomNpc npc, Location target, float maxStepDeg) {
        double dx = target.getX() - npc.x();
        // The +1.5 offsets cancel, so the pitch comes from foot-to-foot height difference alone.
        double dy = (target.getY() + 1.5) - (npc.y() + 1.5);
        double dz = target.getZ() - npc.z();
        double horiz = Math.hypot(dx, dz);
        // With atan2(-dx, dz), yaw 0 faces +Z, and a negative pitch looks up.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The 0.01 floor on horizontal distance keeps a target straight above or below at close to
        // ±90 degrees.
        float targetPitch = (float) Math.toDegrees(-Math.atan2(dy, Math.max(0.01, horiz)));

        float nextYaw = smoothAngle(npc.yaw(), targetYaw, maxStepDeg);
        // Pitch moves at 60% of the yaw step, so vertical turns are slower.
        float nextPitch = smoothAngle(npc.pitch(), targetPitch, maxStepDeg * 0.6f);
        npc.setPosition(npc.worldName(), npc.x(), npc.y(), npc.z(), nextYaw, nextPitch);
    }

    // ---------- Block-break crack overlay ----------
    // stage 0..9; -1 = clear. Call repeatedly to animate/advance a single block.
    public void advanceBlockCrack(PhantomNpc npc, int bx, int by, int bz) {
        if (!config.realismBlockBreakAnim()) return;
        NpcRealismState st = state(npc.uuid());
        // On the same block the stage steps 0, 2, 4, 6, 8 and then wraps to 0; a new block first
        // clears the old overlay and restarts at 0.
        if (st.crackStage >= 0 && st.crackX == bx && st.crackY == by && st.crackZ == bz) {
            st.crackStage = (st.crackStage + 2) % 10;
        } else {
            clearBlockCrack(npc);
            st.crackX = bx; st.crackY = by; st.crackZ = bz;
            st.crackStage = 0;
        }
        plugin.nms().broadcastBlockCrack(npc, bx, by, bz, st.crackStage);
    }

    public void clearBlockCrack(PhantomNpc npc) {
        NpcRealismState st = state(npc.uuid());
        if (st.crackStage >= 0) {
            // Stage -1 is sent to remove the overlay, and the state is then marked clear so the
            // next call does not send it again.
            plugin.nms().broadcastBlockCrack(npc, st.crackX, st.crackY, st.crackZ, -1);
            st.crackStage = -1;
        }
    }

    // ---------- Hurt reaction ----------
    public void handleHurtReaction(PhantomNpc npc, Player attacker) {
        if (!config.realismPvpReact()) return;
        // Without an attacker the hurt animation uses yaw 0.
        float yaw = attacker == null ? 0f : attacker.getLocation().getYaw();
        plugin.nms().playHurt(npc, yaw);
        // Health drops by 2 but never below 2.0: 3.0 becomes 2.0, and 2.0 stays 2.0.
        npc.setHealth(Math.max(2.0, npc.health() - 2.0));

        if (attacker != null) {
            // Unlike the greeting, the turn here is broadcast right away with a zero-movement
            // position update.
            smoothFaceLocation(npc, attacker.getLocation(), 90f);
            plugin.nms().updatePosition(npc, 0, 0, 0);
            plugin.chat().reactToAttack(npc, attacker.getName());
        }
    }

    // ---------- Dynamic tab ping ----------
    public void tickDynamicPing() {
        if (!config.realismDynamicPing()) return;
        Random rng = ThreadLocalRandom.current();
        for (PhantomNpc npc : plugin.population().spawnedNpcs()) {
            // Each spawned NPC has a 35% chance per tick to drift.
            if (rng.nextDouble() >= 0.35) continue;
            int delta = rng.nextInt(-5, 6);
            // A drift of -5..5 ms clamped to 22..130; at 130 with +3 the value stays 130 and no
            // broadcast is sent.
            int next = Math.max(22, Math.min(130, npc.latencyMs() + delta));
            if (next == npc.latencyMs()) continue;
            npc.setLatencyMs(next);
            plugin.nms().broadcastLatency(npc);
        }
    }
}
