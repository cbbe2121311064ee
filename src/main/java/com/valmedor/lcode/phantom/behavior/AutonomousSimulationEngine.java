package com.valmedor.lcode.phantom.behavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Rule-based simulation engine for Phantom AI agents.
 *
 * - Profession-based routines (mining, farming, building, guarding, trading, exploring).
 * - Hunger, health and night/storm handling.
 * - Progression: equipment tiers, achievements and shared settlement resources.
 * - A tick interval that backs off when TPS drops or MSPT rises.
 * - Occasional contextual chat lines.
 *
 * Every decision here is a deterministic rule apart from the random choice of the next activity.
 */
public final class AutonomousSimulationEngine {

  public enum Profession { MINER, FARMER, BUILDER, GUARD, TRADER, EXPLORER }

  public enum Activity {
    EXPLORE_TERRAIN, MINE_RESOURCES, FARM_CROPS, FISH_WATERS, BUILD_SHELTER,
    CRAFT_GEAR, PATROL_SETTLEMENT, TRADE_MARKET, FORAGE_FOOD, SOCIALIZE, RETREAT_HEAL
  }

  /** Per-agent simulation state. */
  public static final class AgentState {
    public final UUID id;
    public final String name;
    public Profession profession;
    public Activity currentActivity;
    public String personality;
    public double lastX, lastY, lastZ;
    public long lastMovedMs;
    public long activityStartedMs;
    public long lastChatMs;
    public int stuckCounter;
    public int tasksCompleted;
    public int equipmentTier;
    public int foodLevel = 20;
    public double health = 20.0;
    public String settlement = "SpawnHaven";
    public final Map<String, Integer> inventory = new ConcurrentHashMap<>();
    public final Set<String> achievements = ConcurrentHashMap.newKeySet();
    public final List<String> learnedRoutes = Collections.synchronizedList(new ArrayList<>());

    public AgentState(UUID id, String name, Profession prof, String personality) {
      this.id = id; this.name = name; this.profession = prof;
      this.personality = personality; this.currentActivity = defaultActivityFor(prof);
      long now = System.currentTimeMillis();
      this.lastMovedMs = now; this.activityStartedMs = now;
      inventory.put("bread", 4); inventory.put("torch", 8);
    }
  }

  private final Map<UUID, AgentState> agents = new ConcurrentHashMap<>();
  private final Map<String, Integer> settlementResources = new ConcurrentHashMap<>();
  private volatile boolean emergencyStopped = false;
  private volatile double lastTps = 20.0;
  private volatile double lastMspt = 15.0;

  private static final long STUCK_TIMEOUT_MS = 12_000;
  private static final long ACTIVITY_MAX_MS = 90_000;
  private static final long CHAT_COOLDOWN_MS = 45_000;

  // --- Lifecycle / controls ---

  public AgentState registerAgent(UUID id, String name) {
    Profession[] profs = Profession.values();
    String[] traits = {"curious", "industrious", "cautious", "sociable", "methodical"};
    // Profession and trait come from the name hash, so the same name always gets the same pair.
    // Taking the remainder before abs keeps h non-negative even for Integer.MIN_VALUE.
    int h = Math.abs(name.hashCode() % (profs.length * traits.length));
    // computeIfAbsent keeps an existing agent, so registering a known id again returns the old
    // state unchanged, even under another name.
    return agents.computeIfAbsent(id, k -> new AgentState(k, name,
      profs[h % profs.length], traits[h % traits.length]));
  }

  public Collection<AgentState> allAgents() { return Collections.unmodifiableCollection(agents.values()); }
  public AgentState getAgent(UUID id) { return agents.get(id); }

  public void setEmergencyStop(boolean stop) { this.emergencyStopped = stop; }
  public boolean isEmergencyStopped() { return emergencyStopped; }

  /** Records the latest TPS/MSPT readings, clamped to sane ranges. */
  public void updateServerMetrics(double tps, double mspt) {
    // TPS is clamped to 1..20 and MSPT floored at 1, so the thresholds below see bounded readings.
    this.lastTps = Math.max(1.0, Math.min(20.0, tps));
    this.lastMspt = Math.max(1.0, mspt);
  }

  /** Adaptive tick interval (ticks). Heavier servers -> fewer/lighter ticks. */
  public int recommendedTickInterval() {
    // The worst band is checked first. Below 16 TPS or above 45 MSPT gives 40 ticks; for example,
    // TPS 17 with MSPT 20 gives 20.
    if (lastTps < 16.0 || lastMspt > 45.0) return 40;
    if (lastTps < 18.5 || lastMspt > 32.0) return 20;
    return 10;
  }

  public static Activity defaultActivityFor(Profession p) {
    return switch (p) {
      case MINER -> Activity.MINE_RESOURCES;
      case FARMER -> Activity.FARM_CROPS;
      case BUILDER -> Activity.BUILD_SHELTER;
      case GUARD -> Activity.PATROL_SETTLEMENT;
      case TRADER -> Activity.TRADE_MARKET;
      case EXPLORER -> Activity.EXPLORE_TERRAIN;
    };
  }

  /**
   * Core deterministic tick for one agent. Returns the activity it decided on, or null if the agent is
   * unknown or the engine is stopped.
   * Keep this cheap, it runs for every live agent, every tick interval.
   */
  public Activity tickAgent(UUID id, double x, double y, double z, double health, int food,
                            boolean isNight, boolean isStorming, long nowMs) {
    AgentState st = agents.get(id);
    if (st == null || emergencyStopped) return null;

    st.health = health;
    st.foodLevel = food;

    double dx = x - st.lastX, dy = y - st.lastY, dz = z - st.lastZ;
    double movedSq = dx * dx + dy * dy + dz * dz;
    // Moves under 0.5 blocks (0.25 squared) are ignored, so small jitter does not reset the stuck
    // timer.
    if (movedSq > 0.25) { st.lastX = x; st.lastY = y; st.lastZ = z; st.lastMovedMs = nowMs; st.stuckCounter = 0; }

    // Priority 1: maintenance needs.
    if (health < 8.0) {
      st.currentActivity = Activity.RETREAT_HEAL; st.activityStartedMs = nowMs; return st.currentActivity;
    }
    if (food < 12) {
      // Eats one bread on every hungry tick. An existing count never goes below zero.
      st.inventory.merge("bread", -1, (a, b) -> Math.max(0, a + b));
      st.currentActivity = Activity.FORAGE_FOOD; st.activityStartedMs = nowMs; return st.currentActivity;
    }

    // Priority 2: night/storm while exploring -> shelter (guards keep going).
    if ((isNight || isStorming) && st.profession != Profession.GUARD && st.currentActivity == Activity.EXPLORE_TERRAIN) {
      st.currentActivity = Activity.BUILD_SHELTER; st.activityStartedMs = nowMs; return st.currentActivity;
    }

    // Priority 3: currently stuck or task too long -> advance the chain / switch task.
    boolean stuck = nowMs - st.lastMovedMs >= STUCK_TIMEOUT_MS;
    boolean timedOut = nowMs - st.activityStartedMs >= ACTIVITY_MAX_MS;
    if (stuck || timedOut) {
      if (stuck) st.stuckCounter++;
      st.tasksCompleted++;
      // Rewards are credited for the activity being left, so this must run before pickNextActivity
      // replaces it.
      completeStepProgression(st);
      st.currentActivity = pickNextActivity(st);
      st.activityStartedMs = nowMs; st.lastMovedMs = nowMs;
    }

    return st.currentActivity;
  }

  private void completeStepProgression(AgentState st) {
    // Chaining tiers/achievements keeps agents "getting more capable" without player intervention.
    switch (st.currentActivity) {
      case MINE_RESOURCES -> { st.inventory.merge("iron_ore", 2, Integer::sum);
        settlementResources.merge("iron_ore", 2, Integer::sum); }
      case FARM_CROPS -> { st.inventory.merge("wheat", 3, Integer::sum); st.inventory.merge("bread", 1, Integer::sum); }
      case FISH_WATERS -> st.inventory.merge("cod", 1, Integer::sum);
      case BUILD_SHELTER -> { settlementResources.merge("structures", 1, Integer::sum);
        st.achievements.add("Master_Builder"); }
      // The tier caps at 3. Crafting again at tier 3 re-adds Equipped_Tier_3, which changes
      // nothing in the set.
      case CRAFT_GEAR -> { if (st.equipmentTier < 3) st.equipmentTier++;
        st.achievements.add("Equipped_Tier_" + st.equipmentTier); }
      case TRADE_MARKET -> st.inventory.merge("emerald", 1, Integer::sum);
      default -> {}
    }
    // Checked on every completion; adding it again is harmless because achievements is a set.
    if (st.tasksCompleted >= 5) st.achievements.add("Active_Citizen");
  }

  private Activity pickNextActivity(AgentState st) {
    // Random next activity; a repeat or healing falls back to the profession default, or to crafting gear.
    Activity[] pool = Activity.values();
    Activity next = pool[ThreadLocalRandom.current().nextInt(pool.length)];
    // Healing is never chosen at random, only through the health check. A repeat of the profession
    // default turns into CRAFT_GEAR instead.
    if (next == st.currentActivity || next == Activity.RETREAT_HEAL)
      next = st.currentActivity == defaultActivityFor(st.profession) ? Activity.CRAFT_GEAR : defaultActivityFor(st.profession);
    return next;
  }

  /** Low-frequency contextual chat line for the agent's current activity, or null. */
  public String maybeContextualChat(UUID id, long nowMs) {
    AgentState st = agents.get(id);
    // The cooldown is 45 s per agent. lastChatMs is stamped even when the activity has no line, so
    // a null result also starts the cooldown.
    if (st == null || emergencyStopped || nowMs - st.lastChatMs < CHAT_COOLDOWN_MS) return null;
    st.lastChatMs = nowMs;
    return switch (st.currentActivity) {
      case MINE_RESOURCES -> "Found a solid ore vein near " + st.settlement + ", stocking up.";
      case FARM_CROPS -> "Harvest is coming along nicely back at " + st.settlement + ".";
      case BUILD_SHELTER -> "Reinforcing the perimeter shelter before nightfall.";
      case EXPLORE_TERRAIN -> "Scouting a cleaner route out past the ridge.";
      case TRADE_MARKET -> "Anyone looking to swap iron or wheat at " + st.settlement + "?";
      default -> null;
    };
  }

  /** Lightweight diagnostics snapshot. */
  public Map<String, Object> diagnosticsSnapshot() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("version", "2.0.0");
    m.put("agents_tracked", agents.size());
    m.put("emergency_stopped", emergencyStopped);
    m.put("tps", lastTps);
    m.put("mspt", lastMspt);
    m.put("adaptive_tick_interval", recommendedTickInterval());
    m.put("settlement_resources", new LinkedHashMap<>(settlementResources));
    return m;
  }
}
