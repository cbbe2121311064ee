/*
 * Holds the plugin's settings as plain fields. load() fills them from a Bukkit FileConfiguration,
 * and callers read them through one accessor per setting. Each field starts at the same default
 * that load() passes to the configuration, so getters return usable values even before load()
 * runs, and every load() overwrites all fields. load() sets lower bounds with Math.max and keeps
 * chance values in 0..1 with clamp01, so readers can rely on those ranges without checking again.
 * A few setters change debug, the model name and the population numbers at runtime, and the next
 * load() replaces those changes with the file's values.
 */
package com.valmedor.lcode.phantom.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public final class PhantomConfig {

    private String serverId = "default-server";
    private boolean debug = false;

    // Security
    private boolean requireOp = true;
    /**
     * Kept at 5 or more by load(); a configured 0 or a negative number becomes 5.
     */
    private int confirmationWindowSeconds = 30;

    // Disclosure
    private boolean disclosureEnabled = true;
    private String tabPrefix = "[NPC] ";
    private String chatPrefix = "[NPC] ";
    private String motdNote = "Simulated NPCs active";

    // Bridge
    private String groqApiKey = "";
    private String groqModel = "llama-3.3-70b-versatile";
    private String groqBaseUrl = "https://api.groq.com/openai/v1/chat/completions";
    private int groqTimeoutMs = 12000;
    /** Global cap: total completions per minute. */
    private int groqMaxRpm = 30;
    /** Pending GROQ generation jobs across all agents (backpressure). */
    private int groqMaxQueue = 64;
    /** Parallel GROQ round-trips allowed server-wide. */
    private int groqMaxConcurrent = 4;

    private boolean discordBridgeEnabled = true;
    /** Discord incoming-webhook URL. */
    private String discordWebhookUrl = "";

    // SMP autonomy
    private boolean smpAutonomyEnabled = true;

    /** Discover server-specific/custom commands. */
    private boolean smpAutoDiscoverCustomCommands = true;
    /**
     * Starts as an immutable empty list and is replaced on load() by an unmodifiable copy.
     */
    private List<String> smpExtraCommands = List.of();

    // Population
    private boolean registerAsOnlinePlayers = true;
    private boolean announceJoinLeave = true;
    private int popTarget = 0;
    private int popMin = 0;
    private int popMax = 200;
    private boolean popAutomatic = false;
    private int autoIntervalSeconds = 45;
    private boolean showInTab = true;
    private boolean showInServerList = true;
    private boolean syncProxyChannel = true;

    // Realism
    private boolean realismSprintJumping = true;
    private boolean realismCrouchGreetings = true;
    private boolean realismAfkPauses = true;
    private boolean realismGearProgression = true;
    private boolean realismBlockBreakAnim = true;
    private boolean realismDynamicPing = true;
    private boolean realismPvpReact = true;

    // Behavior
    private int tickInterval = 4;
    private int maxActiveBehaviorPerTick = 32;

    /** When server TPS drops below this, behavior/chat tick throughput is reduced. */
    private double tpsThrottleThreshold = 18.0D;
    /** When average MSPT exceeds this, behavior/chat tick throughput is reduced. */
    private double msptThrottleThreshold = 42.0D;

    /** Fetch online skins for NPCs. */
    private boolean fetchOnlineSkins = false;

    // Safety
    private boolean respectWorldGuard = true;
    private boolean respectSpawnProtection = true;
    private List<String> protectedWorlds = List.of();

    // Chat
    private int minReplyDelayTicks = 24;
    private int maxReplyDelayTicks = 110;
    private int autonomousChatIntervalSeconds = 90;
    private double npcToNpcChance = 0.28D;
    private double playerReplyChance = 0.65D;
    private boolean greetJoiningPlayers = true;
    private boolean allowPrivateMessages = true;

    // Storage
    private int autosaveIntervalSeconds = 120;
    private int maxBackups = 10;
    private int retentionMessages = 200;
    private int retentionExperiences = 150;

    /**
     * Reads every setting from its dotted path with a default for missing keys, then clamps it, so
     * each call fully resets this object's state. The order matters in the chat section, where the
     * max delay is computed from the min delay that was just loaded.
     */
    public void load(FileConfiguration cfg) {
        serverId = cfg.getString("server-id", "default-server");
        debug = cfg.getBoolean("debug", false);

        requireOp = cfg.getBoolean("security.require-op", true);
        confirmationWindowSeconds = Math.max(5, cfg.getInt("security.confirmation-window-seconds", 30));

        disclosureEnabled = cfg.getBoolean("disclosure.enabled", true);
        tabPrefix = cfg.getString("disclosure.tab-prefix", "[NPC] ");
        chatPrefix = cfg.getString("disclosure.chat-prefix", "[NPC] ");
        motdNote = cfg.getString("disclosure.motd-note", "Simulated NPCs active");

        // The GROQ_API_KEY environment variable wins when it is set and not blank. Otherwise the
        // file's groq.api-key is used. Both sources are trimmed, and a null file value becomes an
        // empty string, so groqApiKey is never null after load(). A variable holding only spaces
        // falls back to the file key.
        String envKey = System.getenv("GROQ_API_KEY");
        String fileKey = cfg.getString("groq.api-key", "");
        groqApiKey = (envKey != null && !envKey.isBlank()) ? envKey.trim() : (fileKey == null ? "" : fileKey.trim());
        groqModel = cfg.getString("groq.model", "llama-3.3-70b-versatile");
        groqBaseUrl = cfg.getString("groq.base-url", "https://api.groq.com/openai/v1/chat/completions");
        // Timeouts under 2000 ms are raised to 2000; for example, a configured 500 becomes 2000.
        groqTimeoutMs = Math.max(2000, cfg.getInt("groq.timeout-ms", 12000));
        groqMaxRpm = Math.max(1, cfg.getInt("groq.max-requests-per-minute", 30));
        groqMaxQueue = Math.max(4, cfg.getInt("groq.max-queue-size", 64));
        groqMaxConcurrent = Math.max(1, cfg.getInt("groq.max-concurrent", 4));

        discordBridgeEnabled = cfg.getBoolean("discord.bridge-enabled", true);
        discordWebhookUrl = cfg.getString("discord.webhook-url", "");

        smpAutonomyEnabled = cfg.getBoolean("smp-autonomy.enabled", true);
        smpAutoDiscoverCustomCommands = cfg.getBoolean("smp-autonomy.auto-discover-custom-commands", true);
        // List.copyOf stores an unmodifiable snapshot, so the list returned by smpExtraCommands()
        // cannot change the stored setting.
        smpExtraCommands = List.copyOf(cfg.getStringList("smp-autonomy.extra-commands"));

        registerAsOnlinePlayers = cfg.getBoolean("population.register-as-online-players", true);
        announceJoinLeave = cfg.getBoolean("population.announce-join-leave", true);
        // Target and min have a floor of 0 and max has a floor of 1. Here target and min are not
        // capped at popMax, whereas setPopTarget and setPopMin do cap them.
        popTarget = Math.max(0, cfg.getInt("population.target", 0));
        popMin = Math.max(0, cfg.getInt("population.min", 0));
        popMax = Math.max(1, cfg.getInt("population.max", 200));
        popAutomatic = cfg.getBoolean("population.automatic", false);
        // The automatic population interval is at least 10 seconds; a configured 3 becomes 10.
        autoIntervalSeconds = Math.max(10, cfg.getInt("population.auto-interval-seconds", 45));
        showInTab = cfg.getBoolean("population.show-in-tab", true);
        showInServerList = cfg.getBoolean("population.show-in-server-list", true);
        syncProxyChannel = cfg.getBoolean("population.sync-proxy-channel", true);

        realismSprintJumping = cfg.getBoolean("realism.sprint-jumping", true);
        realismCrouchGreetings = cfg.getBoolean("realism.crouch-greetings", true);
        realismAfkPauses = cfg.getBoolean("realism.afk-pauses", true);
        realismGearProgression = cfg.getBoolean("realism.gear-progression", true);
        realismBlockBreakAnim = cfg.getBoolean("realism.block-break-animation", true);
        realismDynamicPing = cfg.getBoolean("realism.dynamic-ping", true);
        realismPvpReact = cfg.getBoolean("realism.pvp-react", true);

        // Floors of 1 keep the tick interval and the per-tick behavior budget positive.
        tickInterval = Math.max(1, cfg.getInt("behavior.tick-interval", 4));
        maxActiveBehaviorPerTick = Math.max(1, cfg.getInt("behavior.max-active-behavior-per-tick", 32));
        // Both throttle thresholds are taken exactly as configured, with no range check.
        tpsThrottleThreshold = cfg.getDouble("behavior.tps-throttle-threshold", 18.0D);
        msptThrottleThreshold = cfg.getDouble("behavior.mspt-throttle-threshold", 42.0D);
        fetchOnlineSkins = cfg.getBoolean("behavior.fetch-online-skins", false);
        respectWorldGuard = cfg.getBoolean("behavior.respect-worldguard", true);
        respectSpawnProtection = cfg.getBoolean("behavior.respect-spawn-protection", true);
        // Copied the same way as smpExtraCommands, so protectedWorlds() returns an unmodifiable
        // list.
        protectedWorlds = List.copyOf(cfg.getStringList("behavior.protected-worlds"));

        // The min delay is at least 5 ticks.
        minReplyDelayTicks = Math.max(5, cfg.getInt("chat.min-reply-delay-ticks", 24));
        // The max delay must be at least min + 1, so max always stays above min. Example: a min of
        // 2 becomes 5, and a max of 3 becomes 6; the defaults give 24 and 110.
        maxReplyDelayTicks = Math.max(minReplyDelayTicks + 1, cfg.getInt("chat.max-reply-delay-ticks", 110));
        // The autonomous chat interval is at least 15 seconds.
        autonomousChatIntervalSeconds = Math.max(15, cfg.getInt("chat.autonomous-chat-interval-seconds", 90));
        // Chance values are clamped into 0..1 by clamp01; a configured 1.4 becomes 1.0 and -0.2
        // becomes 0.0.
        npcToNpcChance = clamp01(cfg.getDouble("chat.npc-to-npc-chance", 0.28D));
        playerReplyChance = clamp01(cfg.getDouble("chat.player-reply-chance", 0.65D));
        greetJoiningPlayers = cfg.getBoolean("chat.greet-joining-players", true);
        allowPrivateMessages = cfg.getBoolean("chat.allow-private-messages", true);

        // Autosave runs every 15 seconds or more, at least one backup is kept, and each memory
        // retention count is at least 20 entries.
        autosaveIntervalSeconds = Math.max(15, cfg.getInt("storage.autosave-interval-seconds", 120));
        maxBackups = Math.max(1, cfg.getInt("storage.max-backups", 10));
        retentionMessages = Math.max(20, cfg.getInt("storage.memory-retention-messages", 200));
        retentionExperiences = Math.max(20, cfg.getInt("storage.memory-retention-experiences", 150));
    }

    /**
     * Limits v to the range 0..1 by taking the min with 1, then the max with 0. A NaN input stays
     * NaN, because Math.min and Math.max pass NaN through.
     */
    private static double clamp01(double v) {
        return Math.max(0D, Math.min(1D, v));
    }

    public String serverId() { return serverId; }
    public boolean debug() { return debug; }
    /**
     * Runtime override that holds until the next load() reads debug from the file again.
     */
    public void setDebug(boolean d) { this.debug = d; }
    public boolean requireOp() { return requireOp; }
    public int confirmationWindowSeconds() { return confirmationWindowSeconds; }
    public boolean disclosureEnabled() { return disclosureEnabled; }
    public String tabPrefix() { return tabPrefix; }
    public String chatPrefix() { return chatPrefix; }
    public String motdNote() { return motdNote; }
    public String groqApiKey() { return groqApiKey; }
    public String groqModel() { return groqModel; }
    /**
     * Stores the given model name without checks; the next load() replaces it with groq.model.
     */
    public void setGroqModel(String m) { this.groqModel = m; }
    public String groqBaseUrl() { return groqBaseUrl; }
    /** Alias for {@link #groqBaseUrl()} (config key groq.base-url). */
    public String groqEndpoint() { return groqBaseUrl; }
    public int groqMaxConcurrent() { return groqMaxConcurrent; }
    public boolean discordBridgeEnabled() { return discordBridgeEnabled; }
    public String discordWebhookUrl() { return discordWebhookUrl; }

    public boolean smpAutonomyEnabled() { return smpAutonomyEnabled; }
    public boolean smpAutoDiscoverCustomCommands() { return smpAutoDiscoverCustomCommands; }
    public List<String> smpExtraCommands() { return smpExtraCommands; }
    public int groqTimeoutMs() { return groqTimeoutMs; }
    public int groqMaxRpm() { return groqMaxRpm; }
    public int groqMaxQueue() { return groqMaxQueue; }
    public boolean registerAsOnlinePlayers() { return registerAsOnlinePlayers; }
    public boolean announceJoinLeave() { return announceJoinLeave; }
    public int popTarget() { return popTarget; }
    /**
     * Caps the value into 0..popMax using the current popMax. With popMax 200, a call with 250
     * stores 200 and a call with -3 stores 0.
     */
    public void setPopTarget(int t) { this.popTarget = Math.max(0, Math.min(popMax, t)); }
    public int popMin() { return popMin; }
    /**
     * Uses the same 0..popMax clamp as setPopTarget, so set popMax first when raising both.
     */
    public void setPopMin(int m) { this.popMin = Math.max(0, Math.min(popMax, m)); }
    public int popMax() { return popMax; }
    /**
     * Only a floor of 1 is applied. An existing target or min above the new max keeps its value
     * until it is set again.
     */
    public void setPopMax(int m) { this.popMax = Math.max(1, m); }
    public boolean popAutomatic() { return popAutomatic; }
    public void setPopAutomatic(boolean a) { this.popAutomatic = a; }
    public int autoIntervalSeconds() { return autoIntervalSeconds; }
    public boolean showInTab() { return showInTab; }
    public boolean showInServerList() { return showInServerList; }
    public boolean syncProxyChannel() { return syncProxyChannel; }
    public boolean realismSprintJumping() { return realismSprintJumping; }
    public boolean realismCrouchGreetings() { return realismCrouchGreetings; }
    public boolean realismAfkPauses() { return realismAfkPauses; }
    public boolean realismGearProgression() { return realismGearProgression; }
    public boolean realismBlockBreakAnim() { return realismBlockBreakAnim; }
    public boolean realismDynamicPing() { return realismDynamicPing; }
    public boolean realismPvpReact() { return realismPvpReact; }
    public int tickInterval() { return tickInterval; }
    public int maxActiveBehaviorPerTick() { return maxActiveBehaviorPerTick; }
    public double tpsThrottleThreshold() { return tpsThrottleThreshold; }
    public double msptThrottleThreshold() { return msptThrottleThreshold; }
    public boolean fetchOnlineSkins() { return fetchOnlineSkins; }
    public boolean respectWorldGuard() { return respectWorldGuard; }
    public boolean respectSpawnProtection() { return respectSpawnProtection; }
    public List<String> protectedWorlds() { return protectedWorlds; }
    public int minReplyDelayTicks() { return minReplyDelayTicks; }
    public int maxReplyDelayTicks() { return maxReplyDelayTicks; }
    public int autonomousChatIntervalSeconds() { return autonomousChatIntervalSeconds; }
    public double npcToNpcChance() { return npcToNpcChance; }
    public double playerReplyChance() { return playerReplyChance; }
    public boolean greetJoiningPlayers() { return greetJoiningPlayers; }
    public boolean allowPrivateMessages() { return allowPrivateMessages; }
    public int autosaveIntervalSeconds() { return autosaveIntervalSeconds; }
    public int maxBackups() { return maxBackups; }
    public int retentionMessages() { return retentionMessages; }
    public int retentionExperiences() { return retentionExperiences; }
}
