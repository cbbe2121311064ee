/*
 * Drives the per-tick movement and work of spawned NPCs. tick picks a round-robin slice of the
 * spawned population and runs stepNpc on each; the slice shrinks when server TPS or MSPT crosses
 * configured thresholds. stepNpc applies periodic gear, torch and hunger updates, then gives
 * social/AFK handling, greetings, following and move targets the first say, and only then runs an
 * activity-specific branch. Movement uses planPath, which stores an A* waypoint queue per NPC UUID
 * in activePaths, and followPath, which uses up that queue one step per call. stepDirect moves
 * straight toward a point when no queue exists, and each activity switch drops the NPC's queue.
 */
package com.valmedor.lcode.phantom.behavior;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Autonomous NPC behavior simulation engine supporting pathfinding,
 * target-seeking, activity handling and context awareness.
 */
public final class BehaviorEngine {

    /**
     * Block types a MINE NPC walks to, faces and cracks; the type found also becomes the item name
     * credited to its virtual inventory.
     */
    private static final Set<Material> MINE_TARGETS = Set.of(
            Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE, Material.GOLD_ORE,
            Material.DIAMOND_ORE, Material.DEEPSLATE_IRON_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.STONE, Material.DEEPSLATE, Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG);

    private static final Set<Material> FARM_TARGETS = Set.of(
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS, Material.SUGAR_CANE);

    /**
     * Used for CRAFT and also for BUILD, because the target-set choice in stepNpc falls through to
     * this set for any activity other than MINE or FARM.
     */
    private static final Set<Material> CRAFT_TARGETS = Set.of(
            Material.CRAFTING_TABLE, Material.FURNACE, Material.BLAST_FURNACE, Material.ANVIL, Material.CHEST);

    private final LCodePhantomPlugin plugin;
    private final PhantomConfig config;
    private final RealismEngine realism;
    /**
     * Waypoint queue per NPC UUID, with the head as the next waypoint to reach. An absent entry
     * and an empty queue both mean "no path", and that is how hasActivePath and followPath treat
     * them.
     */
    private final Map<UUID, Deque<AStarPathfinder.BlockPos>> activePaths = new ConcurrentHashMap<>();

    /**
     * Index in the spawned list where the next tick's slice starts; it is stored modulo the list
     * size, and the loop applies the modulo again because the list can change size between ticks.
     */
    private int cursor = 0;
    /**
     * volatile so reads from other threads see the value written by the latest tick.
     */
    private volatile boolean throttled = false;
    private volatile double lastTickWorkMs = 0.0;

    public BehaviorEngine(LCodePhantomPlugin plugin, PhantomConfig config, RealismEngine realism) {
        this.plugin = plugin;
        this.config = config;
        this.realism = realism;
    }

    public boolean isThrottled() {
        return throttled;
    }

    public double lastTickWorkMs() {
        return lastTickWorkMs;
    }

    /**
     * Removing the entry makes hasActivePath false, so the next movement branch plans a new path.
     */
    public void clearPath(UUID npcId) {
        activePaths.remove(npcId);
    }

    /**
     * Runs once per scheduler tick and updates throttled and lastTickWorkMs even when no NPCs are
     * spawned.
     */
    public void tick() {
        long startNs = System.nanoTime();
        // First entry of the TPS array, the shortest-window average; MSPT is the server's average
        // tick time.
        double tps = Bukkit.getTPS()[0];
        double mspt = Bukkit.getAverageTickTime();

        // Either signal alone is enough to throttle: low TPS or high milliseconds per tick.
        throttled = tps < config.tpsThrottleThreshold() || mspt > config.msptThrottleThreshold();

        // Copies the population so the list stays fixed while this tick indexes into it.
        List<PhantomNpc> active = new ArrayList<>(plugin.population().spawnedNpcs());
        if (active.isEmpty()) {
            lastTickWorkMs = 0;
            return;
        }

        // Throttled budget is a third of the configured maximum but at least 4, e.g. 30 becomes 10
        // and 9 becomes 4.
        int budget = throttled ? Math.max(4, config.maxActiveBehaviorPerTick() / 3) : config.maxActiveBehaviorPerTick();
        int count = Math.min(budget, active.size());

        Random rng = ThreadLocalRandom.current();
        // Paused or AI-disabled NPCs still use up a slot of the budget.
        for (int i = 0; i < count; i++) {
            // Wraps around the list, e.g. 5 NPCs, cursor 3, count 4 visits indices 3, 4, 0, 1 and
            // leaves the cursor at (3+4)%5 = 2.
            PhantomNpc npc = active.get((cursor + i) % active.size());
            if (npc.isPaused() || !npc.isAiEnabled()) {
                continue;
            }
            stepNpc(npc, rng);
        }
        cursor = (cursor + count) % active.size();
        // Wall time of this tick's work in milliseconds.
        lastTickWorkMs = (System.nanoTime() - startNs) / 1_000_000.0;
    }

    /**
     * Branches run in priority order and most of them return early, so a social/AFK step,
     * greeting, follow or move target suppresses all activity work for that tick.
     */
    private void stepNpc(PhantomNpc npc, Random rng) {
        Location loc = npc.toLocation();
        if (loc == null || loc.getWorld() == null) return;

        World w = loc.getWorld();
        // Floors before shifting so negative coordinates map correctly, e.g. x = -0.3 floors to -1
        // and gives chunk -1, not 0.
        int cx = (int) Math.floor(npc.x()) >> 4;
        int cz = (int) Math.floor(npc.z()) >> 4;

        // Skip the behavior tick if the NPC's chunk is not loaded
        if (!w.isChunkLoaded(cx, cz)) {
            return;
        }

        RealismEngine.NpcRealismState realismState = realism.state(npc.uuid());
        // Ticks spent in the current state; the checks below key off it: gear on tick 1 and every
        // 60th, hunger every 200th, activity re-selection past 42.
        int ticks = npc.incrementTicksInState();

        // Periodic Equipment Progress & Realism Torch Check
        if (ticks == 1 || ticks % 60 == 0) {
            // Runs on the first tick and then every 60 ticks, so gear progression and the night
            // torch are not checked every tick.
            realism.applyStarterAndProgressedGear(npc);
            boolean isNight = RealismEngine.isNightTime(w.getTime());
            // This method only puts a torch in the off hand at night and broadcasts the change; it
            // never takes the torch away.
            if (isNight && npc.equipment().get(EquipmentSlot.OFF_HAND) != Material.TORCH) {
                npc.equipment().put(EquipmentSlot.OFF_HAND, Material.TORCH);
                plugin.nms().broadcastEquipment(npc);
            }
        }

        // Survival's Dynamic Hunger simulation decay
        if (ticks % 200 == 0) {
            // Hunger falls by one only while above 4, so this path never takes it below 4, e.g. 5
            // goes to 4 and then stays.
            if (npc.hunger() > 4) {
                npc.setHunger(npc.hunger() - 1);
            }
        }

        // Run social and AFK sub-state ticks
        if (realism.handleSocialOrAfkStep(npc, rng)) {
            // A true result means the social/AFK logic used this tick, and nothing else runs.
            return;
        }

        // Spontaneous greetings to nearby players
        Player closeHuman = findNearestHuman(w, loc, 5.5);
        // A human within 5.5 blocks gives a 5% chance per tick of a greeting that takes up the
        // whole tick.
        if (closeHuman != null && rng.nextDouble() < 0.05) {
            realism.triggerFriendlyCrouchGreeting(npc, closeHuman);
            return;
        }

        // Behavior & Target chase logic
        if (npc.activity() == NpcActivity.FOLLOW && npc.followTarget() != null) {
            // If the followed player is offline, missing or in another world, control falls
            // through to the move-target and activity logic below.
            Player target = Bukkit.getPlayer(npc.followTarget());
            if (target != null && target.isOnline() && target.getWorld().equals(w)) {
                double distSq = target.getLocation().distanceSquared(loc);
                if (distSq > 9.0) { // Keep a following distance of 3 blocks
                    // Replans on ticks 1, 11, 21 and so on, or when the queue has run out, so a
                    // moving target is tracked; the search is capped at 96 nodes.
                    if (ticks % 10 == 1 || !hasActivePath(npc)) {
                        planPath(npc, w, target.getLocation().getBlockX(), target.getLocation().getBlockY(), target.getLocation().getBlockZ(), 96);
                    }
                    // Run/Sprint to catch up to target
                    followPath(npc, w, 0.31, true, rng);
                } else {
                    // Close enough - face them directly and stand
                    clearPath(npc.uuid());
                    realism.setPose(npc, realismState, false, false);
                    realism.smoothFaceLocation(npc, target.getLocation(), 32.0f);
                    // A zero delta only resends the current position and the new rotation.
                    plugin.nms().updatePosition(npc, 0, 0, 0); // Refresh position & rotation
                }
                return;
            }
        }

        if (npc.hasMoveTarget()) {
            // Arrival is judged horizontally only, so a target reached within 0.95 blocks counts
            // as done at any height.
            double dist = Math.hypot(npc.targetX() - npc.x(), npc.targetZ() - npc.z());
            if (dist < 0.95) {
                npc.clearMoveTarget();
                clearPath(npc.uuid());
                realism.setPose(npc, realismState, false, false);
            } else {
                if (!hasActivePath(npc)) {
                    planPath(npc, w, (int) Math.floor(npc.targetX()), (int) Math.floor(npc.targetY()), (int) Math.floor(npc.targetZ()), 110);
                }
                // followPath returns false only when there is no queue, e.g. when planPath found
                // no path; then the NPC walks straight toward the target instead.
                if (!followPath(npc, w, 0.26, true, rng)) {
                    stepDirect(npc, w, npc.targetX(), npc.targetY(), npc.targetZ(), 0.24);
                }
                return;
            }
        }

        // Past 42 ticks a best activity is chosen on every step; switchActivity clears the path
        // even when the chosen activity equals the current one.
        if (ticks > 42 && npc.activity() != NpcActivity.FOLLOW) {
            realism.clearBlockCrack(npc);
            NpcActivity next = plugin.knowledge().chooseBestActivity(npc, rng);
            switchActivity(npc, next);
        }

        switch (npc.activity()) {
            case MINE, FARM, BUILD, CRAFT -> {
                // Work activities in a protected spot record a failed outcome and turn into
                // wandering.
                if (isProtectedLocation(loc)) {
                    realism.clearBlockCrack(npc);
                    plugin.knowledge().recordOutcome(npc, npc.activity(), false, "respected protected region");
                    switchActivity(npc, NpcActivity.WANDER);
                    return;
                }
                Set<Material> targetSet = npc.activity() == NpcActivity.MINE ? MINE_TARGETS
                        : npc.activity() == NpcActivity.FARM ? FARM_TARGETS : CRAFT_TARGETS;
                Block found = findNearbyBlock(w, loc, targetSet, 6);
                // 6.25 is 2.5 squared; a block farther than 2.5 blocks is walked to, aiming at the
                // position one above it so the NPC stands on top.
                if (found != null && found.getLocation().distanceSquared(loc) > 6.25) {
                    if (!hasActivePath(npc)) {
                        planPath(npc, w, found.getX(), found.getY() + 1, found.getZ(), 64);
                    }
                    followPath(npc, w, 0.23, false, rng);
                    return;
                }
                // Crouch intermittently while building
                realism.setPose(npc, realismState, npc.activity() == NpcActivity.BUILD && ticks % 4 == 0, false);
                // With no block found, the NPC still equips the tool, swings and earns the default
                // item below.
                if (found != null) {
                    realism.smoothFaceLocation(npc, found.getLocation().add(0.5, 0.5, 0.5), 40.0f);
                    plugin.nms().updatePosition(npc, 0, 0, 0);
                    if (npc.activity() == NpcActivity.MINE) {
                        // Only mining advances the break-crack animation on the faced block.
                        realism.advanceBlockCrack(npc, found.getX(), found.getY(), found.getZ());
                    }
                }
                Material tool = switch (npc.activity()) {
                    case MINE -> npc.xpLevel() >= 10 ? Material.DIAMOND_PICKAXE : Material.IRON_PICKAXE;
                    case FARM -> Material.IRON_HOE;
                    case BUILD -> Material.OAK_PLANKS;
                    default -> Material.CRAFTING_TABLE;
                };
                equipMainHand(npc, tool);
                plugin.nms().swingArm(npc);

                // Every 12th tick credits one item, and nextInt(4) == 0 gives a 1-in-4 chance of
                // one extra XP level.
                if (ticks % 12 == 0) {
                    // The credited item is the found block's type name, e.g. COAL_ORE, or a fixed
                    // name per activity when nothing was found.
                    String item = found != null ? found.getType().name() : switch (npc.activity()) {
                        case MINE -> "COBBLESTONE";
                        case FARM -> "WHEAT";
                        case CRAFT -> "BREAD";
                        default -> "OAK_PLANKS";
                    };
                    npc.virtualInventory().merge(item, 1, Integer::sum);
                    npc.setXpLevel(npc.xpLevel() + (rng.nextInt(4) == 0 ? 1 : 0));
                    // Logs at the found block, or at the NPC's own position when there is none.
                    plugin.integrations().logCoreProtectInteraction(npc.name(), found != null ? found.getLocation() : loc);
                    plugin.knowledge().recordOutcome(npc, npc.activity(), true, "interacted " + item);
                }
            }
            case IDLE -> {
                realism.setPose(npc, realismState, false, false);
                // If there are nearby players, make a slight friendly glance
                if (closeHuman != null) {
                    realism.smoothFaceLocation(npc, closeHuman.getLocation(), 24.0f);
                    plugin.nms().updatePosition(npc, 0, 0, 0);
                } else if (ticks % 8 == 0) {
                    // Idle glance adds up to ±14 degrees of yaw and ±6 of pitch, with pitch
                    // clamped to [-25, 25].
                    float newYaw = npc.yaw() + (rng.nextFloat() * 28.0f - 14.0f);
                    float newPitch = Math.max(-25f, Math.min(25f, npc.pitch() + (rng.nextFloat() * 12.0f - 6.0f)));
                    npc.setPosition(npc.worldName(), npc.x(), npc.y(), npc.z(), newYaw, newPitch);
                    plugin.nms().updatePosition(npc, 0, 0, 0);
                }
            }
            case WANDER, EXPLORE -> {
                if (!hasActivePath(npc)) {
                    int range = npc.activity() == NpcActivity.EXPLORE ? 14 : 7;
                    // nextInt(origin, bound) excludes the bound, so offsets run from -range to
                    // range inclusive, e.g. 29 values per axis for EXPLORE.
                    int gx = (int) Math.floor(npc.x()) + rng.nextInt(-range, range + 1);
                    int gz = (int) Math.floor(npc.z()) + rng.nextInt(-range, range + 1);
                    // A goal is planned only in a loaded chunk, and one block above the highest
                    // block so the NPC stands on the surface.
                    if (w.isChunkLoaded(gx >> 4, gz >> 4)) {
                        int gy = w.getHighestBlockYAt(gx, gz) + 1;
                        planPath(npc, w, gx, gy, gz, 80);
                    }
                }
                boolean sprint = npc.activity() == NpcActivity.EXPLORE;
                followPath(npc, w, sprint ? 0.29 : 0.21, sprint, rng);
                // Records a success once, on exactly tick 35 of the state.
                if (ticks == 35) {
                    plugin.knowledge().recordOutcome(npc, npc.activity(), true, "pathfound terrain");
                }
            }
            case EAT -> {
                realism.setPose(npc, realismState, false, false);
                // Eats at most one bread, e.g. hunger 16 becomes min(20, 22) = 20 and health rises
                // by 2 up to 20, then always switches to wandering, with or without bread.
                int food = npc.virtualInventory().getOrDefault("BREAD", 0);
                if (food > 0) {
                    equipMainHand(npc, Material.BREAD);
                    plugin.nms().swingArm(npc);
                    npc.virtualInventory().put("BREAD", food - 1);
                    npc.setHunger(Math.min(20, npc.hunger() + 6));
                    npc.setHealth(Math.min(20.0, npc.health() + 2.0));
                    plugin.knowledge().recordOutcome(npc, NpcActivity.EAT, true, "ate bread");
                }
                switchActivity(npc, NpcActivity.WANDER);
            }
            case FISH -> {
                realism.setPose(npc, realismState, false, false);
                // Searches within 8 blocks for water; the scan steps by two, so it can miss some
                // water.
                Block water = findNearbyBlock(w, loc, Set.of(Material.WATER), 8);
                // Walks toward water farther than 3 blocks (9.0 is 3 squared).
                if (water != null && water.getLocation().distanceSquared(loc) > 9.0) {
                    if (!hasActivePath(npc)) {
                        planPath(npc, w, water.getX(), water.getY() + 1, water.getZ(), 64);
                    }
                    followPath(npc, w, 0.22, false, rng);
                    return;
                }
                if (water != null) {
                    realism.smoothFaceLocation(npc, water.getLocation().add(0.5, 0.5, 0.5), 35.0f);
                    plugin.nms().updatePosition(npc, 0, 0, 0);
                }
                equipMainHand(npc, Material.FISHING_ROD);
                if (ticks % 15 == 0) {
                    plugin.nms().swingArm(npc);
                    // Every 15th tick the NPC casts, and 45% of casts add one cod.
                    if (rng.nextDouble() < 0.45) {
                        npc.virtualInventory().merge("COD", 1, Integer::sum);
                        plugin.knowledge().recordOutcome(npc, NpcActivity.FISH, true, "caught cod");
                    }
                }
            }
            case COMBAT -> {
                equipMainHand(npc, npc.xpLevel() >= 10 ? Material.DIAMOND_SWORD : Material.IRON_SWORD);
                Monster monster = null;
                // Starts at 121 = 11 squared, so monsters in the corners of the 11×4×11 search
                // box, farther than 11 blocks, are ignored.
                double bestD = 121;
                for (Entity e : w.getNearbyEntities(loc, 11, 4, 11)) {
                    if (e instanceof Monster m && !m.isDead()) {
                        double d = m.getLocation().distanceSquared(loc);
                        if (d < bestD) {
                            bestD = d;
                            monster = m;
                        }
                    }
                }
                if (monster != null) {
                    realism.smoothFaceLocation(npc, monster.getLocation(), 55.0f);
                    // Farther than 2.5 blocks it sprints straight at the monster; closer, it
                    // swings every tick and records an outcome every 8th tick.
                    if (bestD > 6.25) {
                        realism.setPose(npc, realismState, false, true); // Chase sprinting
                        stepDirect(npc, w, monster.getLocation().getX(), monster.getLocation().getY(), monster.getLocation().getZ(), 0.30);
                    } else {
                        realism.setPose(npc, realismState, false, false); // Melee stance
                        plugin.nms().swingArm(npc);
                        if (ticks % 8 == 0) {
                            plugin.knowledge().recordOutcome(npc, NpcActivity.COMBAT, true, "engaged " + monster.getType().name());
                        }
                    }
                } else {
                    realism.setPose(npc, realismState, false, false);
                    switchActivity(npc, NpcActivity.WANDER);
                }
            }
            case SOCIALIZE, TRADE, QUEST, MINIGAME -> {
                realism.setPose(npc, realismState, false, false);
                // Face players within social radius
                Player near = findNearestHuman(w, loc, 12.0);
                if (near != null) {
                    realism.smoothFaceLocation(npc, near.getLocation(), 28.0f);
                    plugin.nms().updatePosition(npc, 0, 0, 0);
                    // Starts a chat only on tick 10, with probability chattiness × 0.28, e.g. 0.5
                    // gives 14%; with nobody near, a 10% chance on tick 15.
                    if (ticks == 10 && rng.nextDouble() < npc.personality().chattiness() * 0.28) {
                        plugin.chat().initiateAutonomousChat(npc);
                    }
                } else if (ticks == 15 && rng.nextDouble() < 0.10) {
                    plugin.chat().initiateAutonomousChat(npc);
                }

                if (ticks == 22 && rng.nextDouble() < 0.30) {
                    plugin.smpExplorer().executeRandomFeatureForNpc(npc, rng);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Locates the closest player human not managed by LCodePhantom within the given radius.
     */
    private Player findNearestHuman(World world, Location loc, double radius) {
        // Starting at radius squared keeps only players strictly inside the radius, and players
        // that are managed NPCs are skipped.
        Player best = null;
        double bestSq = radius * radius;
        for (Player p : world.getPlayers()) {
            if (plugin.nms().isManagedNpc(p.getUniqueId())) {
                continue;
            }
            double d = p.getLocation().distanceSquared(loc);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    private boolean hasActivePath(PhantomNpc npc) {
        Deque<AStarPathfinder.BlockPos> queue = activePaths.get(npc.uuid());
        return queue != null && !queue.isEmpty();
    }

    /**
     * Starts from the floored block of the NPC's position and replaces any existing queue; an
     * empty result removes the entry, so followPath then returns false.
     */
    private void planPath(PhantomNpc npc, World world, int gx, int gy, int gz, int maxNodes) {
        AStarPathfinder.BlockPos start = new AStarPathfinder.BlockPos((int) Math.floor(npc.x()), (int) Math.floor(npc.y()), (int) Math.floor(npc.z()));
        AStarPathfinder.BlockPos goal = new AStarPathfinder.BlockPos(gx, gy, gz);
        List<AStarPathfinder.BlockPos> found = AStarPathfinder.findPath(start, goal, AStarPathfinder.worldOracle(world), maxNodes);
        if (!found.isEmpty()) {
            activePaths.put(npc.uuid(), new ArrayDeque<>(found));
        } else {
            activePaths.remove(npc.uuid()); // No path found
        }
    }

    /**
     * Moves one step along the head waypoint and returns true whenever a queue existed, even on
     * the step that empties it.
     */
    private boolean followPath(PhantomNpc npc, World world, double speed, boolean sprinting, Random rng) {
        Deque<AStarPathfinder.BlockPos> queue = activePaths.get(npc.uuid());
        if (queue == null || queue.isEmpty()) {
            return false;
        }

        RealismEngine.NpcRealismState realismState = realism.state(npc.uuid());
        realism.setPose(npc, realismState, false, sprinting);

        AStarPathfinder.BlockPos waypoint = queue.peekFirst();
        // Aims at the centre of the waypoint block horizontally and at its bottom face vertically,
        // where the feet rest.
        double wx = waypoint.x() + 0.5;
        double wy = waypoint.y();
        double wz = waypoint.z() + 0.5;

        double dx = wx - npc.x();
        double dy = wy - npc.y();
        double dz = wz - npc.z();
        double horiz = Math.hypot(dx, dz);

        double extraY = 0.0;
        // Sprint jumps start only on level ground (|dy| < 0.1) with more than 0.35 blocks left and
        // an 18% chance, and then play out across later calls.
        if (config.realismSprintJumping() && sprinting) {
            if (realismState.jumpArcTicksRemaining > 0) {
                extraY = RealismEngine.jumpArcOffset(realismState.jumpArcTicksRemaining);
                realismState.jumpArcTicksRemaining--;
            } else if (Math.abs(dy) < 0.1 && horiz > 0.35 && rng.nextDouble() < 0.18) {
                // Set to 4 and at once decremented, so a jump uses offsets for 4, 3, 2 and 1 over
                // four calls.
                realismState.jumpArcTicksRemaining = 4;
                extraY = RealismEngine.jumpArcOffset(realismState.jumpArcTicksRemaining);
                realismState.jumpArcTicksRemaining--;
            }
        }

        // atan2(-dx, dz) gives the game's yaw, e.g. dx = 1, dz = 0 gives -90 degrees, facing +x;
        // below 0.01 blocks the current yaw is kept.
        float targetYaw = horiz > 0.01 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : npc.yaw();
        float smoothYaw = RealismEngine.smoothAngle(npc.yaw(), targetYaw, 38.0f);

        // Within one step plus 0.1 blocks the NPC snaps onto the waypoint and pops it, e.g. within
        // 0.31 at speed 0.21.
        if (horiz <= speed + 0.1) {
            queue.pollFirst();
            // On a snap only a positive jump offset is added, so the NPC never ends up below the
            // waypoint.
            double ny = wy + Math.max(0, extraY);
            double my = ny - npc.y();
            // On ground only when no jump remains and the NPC rises by no more than 0.05.
            npc.setOnGround(realismState.jumpArcTicksRemaining == 0 && my <= 0.05);
            npc.setPosition(npc.worldName(), wx, ny, wz, smoothYaw, 0);
            plugin.nms().updatePosition(npc, dx, my, dz);
            return true;
        }

        // Moves exactly speed blocks horizontally along the unit direction to the waypoint.
        double nx = npc.x() + (dx / horiz) * speed;
        double nz = npc.z() + (dz / horiz) * speed;
        // Clamp the vertical step to half a block per tick
        double ny = npc.y() + Math.max(-0.5, Math.min(0.5, dy)) + extraY;
        double mx = nx - npc.x();
        double my = ny - npc.y();
        double mz = nz - npc.z();

        npc.setOnGround(realismState.jumpArcTicksRemaining == 0 && my <= 0.05);
        npc.setPosition(npc.worldName(), nx, ny, nz, smoothYaw, 0);
        plugin.nms().updatePosition(npc, mx, my, mz);
        return true;
    }

    /**
     * Moves up to speed blocks straight at a point, with no path. Height snaps to the block level
     * at the feet, one above or one below; if none of these can be stood on, the move target is
     * dropped.
     */
    private void stepDirect(PhantomNpc npc, World world, double tx, double ty, double tz, double speed) {
        double dx = tx - npc.x();
        double dz = tz - npc.z();
        double horiz = Math.hypot(dx, dz);
        // Closer than 0.05 blocks, it does not move or turn.
        if (horiz < 0.05) return;

        double step = Math.min(speed, horiz);
        double nx = npc.x() + (dx / horiz) * step;
        double nz = npc.z() + (dz / horiz) * step;

        int bx = (int) Math.floor(nx);
        int bz = (int) Math.floor(nz);
        int by = (int) Math.floor(npc.y());

        // Checks standability at the destination column, trying the same level first.
        if (!AStarPathfinder.worldOracle(world).canStandAt(bx, by, bz)) {
            if (AStarPathfinder.worldOracle(world).canStandAt(bx, by + 1, bz)) {
                by = by + 1;
            } else if (AStarPathfinder.worldOracle(world).canStandAt(bx, by - 1, bz)) {
                by = by - 1;
            } else {
                // Blocked: drop the move target
                npc.clearMoveTarget();
                return;
            }
        }

        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float smoothYaw = RealismEngine.smoothAngle(npc.yaw(), targetYaw, 40.0f);

        double mx = nx - npc.x();
        double my = by - npc.y();
        double mz = nz - npc.z();
        npc.setOnGround(my <= 0.05);
        npc.setPosition(npc.worldName(), nx, by, nz, smoothYaw, 0);
        plugin.nms().updatePosition(npc, mx, my, mz);
    }

    /**
     * Samples every second column in x and z, e.g. radius 6 gives 7×7 = 49 columns over 5 layers.
     * It returns the first match in scan order from the -x,-z corner, not the nearest one.
     */
    private Block findNearbyBlock(World world, Location center, Set<Material> types, int radius) {
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                // Columns in unloaded chunks are skipped, so the scan never touches them.
                if (world.isChunkLoaded((cx + dx) >> 4, (cz + dz) >> 4)) {
                    for (int dy = -2; dy <= 2; dy++) {
                        Block b = world.getBlockAt(cx + dx, cy + dy, cz + dz);
                        if (types.contains(b.getType())) {
                            return b;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drops the current path, so movement replans, and pre-equips the tool for mining, combat or
     * fishing.
     */
    private void switchActivity(PhantomNpc npc, NpcActivity next) {
        clearPath(npc.uuid());
        npc.setActivity(next);
        if (next == NpcActivity.MINE) {
            equipMainHand(npc, npc.xpLevel() >= 10 ? Material.DIAMOND_PICKAXE : Material.IRON_PICKAXE);
        } else if (next == NpcActivity.COMBAT) {
            equipMainHand(npc, npc.xpLevel() >= 10 ? Material.DIAMOND_SWORD : Material.IRON_SWORD);
        } else if (next == NpcActivity.FISH) {
            equipMainHand(npc, Material.FISHING_ROD);
        }
    }

    /**
     * Broadcasts only when the main-hand item actually changes.
     */
    private void equipMainHand(PhantomNpc npc, Material mat) {
        if (npc.equipment().get(EquipmentSlot.HAND) != mat) {
            npc.equipment().put(EquipmentSlot.HAND, mat);
            plugin.nms().broadcastEquipment(npc);
        }
    }

    /**
     * A null world counts as protected. Otherwise the location is protected if its world is listed
     * in the config, if it lies inside the spawn radius when that check is enabled (e.g. radius 16
     * means closer than 16 blocks to world spawn), or if the region-protection integration reports
     * it.
     */
    private boolean isProtectedLocation(Location loc) {
        if (loc.getWorld() == null) return true;
        if (config.protectedWorlds().contains(loc.getWorld().getName())) return true;
        if (config.respectSpawnProtection()) {
            int spawnRadius = Bukkit.getSpawnRadius();
            if (spawnRadius > 0 && loc.distanceSquared(loc.getWorld().getSpawnLocation()) < spawnRadius * spawnRadius) {
                return true;
            }
        }
        if (config.respectWorldGuard() && plugin.integrations().isWorldGuardProtected(loc)) {
            return true;
        }
        return false;
    }
}
