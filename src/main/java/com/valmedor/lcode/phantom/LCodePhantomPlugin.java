/*
 * Boots, runs and shuts down a plugin that manages simulated NPC players, wiring storage, NPC
 * subsystems, repeating tasks and event listeners together. onEnable loads the config, starts one
 * IO thread and the storage objects (disabling the plugin if they fail), then builds the
 * subsystems, registers the PopulationManager as the PhantomAPI service, restores saved NPCs after
 * a delay and starts the repeating loops. Async persistence methods queue work on that single IO
 * thread, so saves and deletes run in submission order, while saveAllSync writes on the caller's
 * thread during shutdown. The event handlers skip events for UUIDs the NMS bridge manages and feed
 * human joins, chat, sneaks, private messages and server-list pings into the subsystems.
 */
package com.valmedor.lcode.phantom;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.valmedor.lcode.phantom.ai.ChatEngine;
import com.valmedor.lcode.phantom.ai.GroqClient;
import com.valmedor.lcode.phantom.api.PhantomAPI;
import com.valmedor.lcode.phantom.behavior.AutonomousSimulationEngine;
import com.valmedor.lcode.phantom.behavior.BehaviorEngine;
import com.valmedor.lcode.phantom.behavior.RealismEngine;
import com.valmedor.lcode.phantom.behavior.SmpCommandExplorer;
import com.valmedor.lcode.phantom.command.PhantomCommand;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.integrations.DiscordBridgeRelay;
import com.valmedor.lcode.phantom.integrations.IntegrationManager;
import com.valmedor.lcode.phantom.intelligence.KnowledgeEngine;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.valmedor.lcode.phantom.nms.NmsPhantomBridge;
import com.valmedor.lcode.phantom.nms.SkinResolver;
import com.valmedor.lcode.phantom.population.PopulationManager;
import com.valmedor.lcode.phantom.proxy.ProxyPopulationMessenger;
import com.valmedor.lcode.phantom.storage.BackupManager;
import com.valmedor.lcode.phantom.storage.MemoryFileStore;
import com.valmedor.lcode.phantom.storage.SqliteStore;
import com.valmedor.lcode.phantom.util.RconLogSilencer;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class LCodePhantomPlugin extends JavaPlugin implements Listener {

    /**
     * Matched against the first token of a command after lowercasing; the lookup is an exact set
     * match, so a namespaced form such as minecraft:msg does not match.
     */
    private static final Set<String> DM_COMMANDS = Set.of("msg", "tell", "w", "whisper");

    // Core config + storage
    private final PhantomConfig phantomConfig = new PhantomConfig();
    /**
     * A single-thread executor, so a save queued before a delete for the same NPC always runs
     * first. It stays null until onEnable, which is why every async method checks it.
     */
    private ExecutorService ioPool;
    private SqliteStore sqlite;
    private MemoryFileStore memoryStore;
    private BackupManager backupManager;

    // Engines + managers
    private SkinResolver skinResolver;
    private NmsPhantomBridge nmsBridge;
    private GroqClient groqClient;
    private KnowledgeEngine knowledgeEngine;
    private PopulationManager populationManager;
    private ChatEngine chatEngine;
    private RealismEngine realismEngine;
    private SmpCommandExplorer smpCommandExplorer;
    private DiscordBridgeRelay discordBridgeRelay;
    private BehaviorEngine behaviorEngine;
    /**
     * Created with the plugin instance rather than in onEnable, so autonomy() is non-null even
     * when storage setup fails.
     */
    private final AutonomousSimulationEngine autonomyEngine = new AutonomousSimulationEngine();
    private IntegrationManager integrationManager;
    private ProxyPopulationMessenger proxyMessenger;

    /**
     * Volatile because it is read on the async chat and login threads and written through
     * setGlobalPaused. It gates the loops and handlers but not autosave or the persistence
     * methods.
     */
    private volatile boolean globalPaused = false;

    @Override
    public void onEnable() {
        // Saves the bundled config.yml only if it doesn't already exist on disk.
        saveDefaultConfig();
        // Loaded before any subsystem is constructed, so each constructor sees the configured
        // values; subsystems keep this same object, which reloadPluginConfig refills in place.
        phantomConfig.load(getConfig());
        // The setting defaults to true when the key is missing from config.yml.
        if (getConfig().getBoolean("behavior.silence-rcon-spam", true)) {
            RconLogSilencer.install();
        }

        // Single daemon IO thread for all persistence work.
        ioPool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LCodePhantom-IO");
            t.setDaemon(true);
            return t;
        });

        // On failure the plugin disables itself and returns before any subsystem exists; the
        // remaining fields stay null, which the null checks in onDisable allow for.
        try {
            Path dataDir = getDataFolder().toPath();
            this.memoryStore = new MemoryFileStore(dataDir);
            this.backupManager = new BackupManager(dataDir);
            this.sqlite = new SqliteStore(dataDir.resolve("phantom.db"));
        } catch (Exception e) {
            getLogger().severe("Failed to initialize storage: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // --- Subsystems ---
        this.skinResolver = new SkinResolver(phantomConfig.fetchOnlineSkins());
        this.nmsBridge = new NmsPhantomBridge(phantomConfig);
        this.groqClient = new GroqClient(phantomConfig);
        this.knowledgeEngine = new KnowledgeEngine(phantomConfig, sqlite);
        this.realismEngine = new RealismEngine(this, phantomConfig);
        this.smpCommandExplorer = new SmpCommandExplorer(this, phantomConfig);
        this.discordBridgeRelay = new DiscordBridgeRelay(phantomConfig);
        // The constructor order matters: groqClient and knowledgeEngine must exist before
        // ChatEngine, and realismEngine before BehaviorEngine, because they are passed in.
        this.populationManager = new PopulationManager(this, phantomConfig);
        this.chatEngine = new ChatEngine(this, phantomConfig, groqClient, knowledgeEngine);
        this.behaviorEngine = new BehaviorEngine(this, phantomConfig, realismEngine);
        this.integrationManager = new IntegrationManager(this);
        this.proxyMessenger = new ProxyPopulationMessenger(this);

        // Expose the population manager as the PhantomAPI service.
        getServer().getServicesManager().register(
                PhantomAPI.class, populationManager, this, ServicePriority.Normal);

        getServer().getPluginManager().registerEvents(this, this);
        proxyMessenger.register();
        PluginCommand cmd = getCommand("phantom");
        if (cmd != null) {
            PhantomCommand executor = new PhantomCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        integrationManager.initialize();

        // Initial knowledge scan + server command scan.
        knowledgeEngine.scanAndAdapt();
        smpCommandExplorer.scanServerCommands();

        // Restore the saved population after a short delay, then top up to the target.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                List<PhantomNpc> loaded = sqlite.loadAllNpcs();
                populationManager.loadExisting(loaded);
                getLogger().info("Restored " + loaded.size() + " NPCs ("
                        + populationManager.getActiveNpcCount() + " active).");
            } catch (Exception e) {
                getLogger().warning("Could not restore NPCs: " + e.getMessage());
            }
            if (phantomConfig.popTarget() > 0
                    && populationManager.getActiveNpcCount() < phantomConfig.popTarget()) {
                populationManager.syncPopulationToTarget();
            }
        }, 40L);

        // --- Scheduled loops ---
        // Behavior tick at the configured interval.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (globalPaused) return;
            behaviorEngine.tick();
        }, 20L, phantomConfig.tickInterval());

        // Dynamic ping refresh.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (globalPaused) return;
            realismEngine.tickDynamicPing();
        }, 160L, 160L);

        // Auto-population manager.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (globalPaused) return;
            populationManager.tickAutomaticPopulation();
        }, 200L, phantomConfig.autoIntervalSeconds() * 20L);

        // Session churn. Runs every minute.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (globalPaused) return;
            populationManager.tickSessionChurn();
        }, 20L * 60, 20L * 60);

        // Autonomous chat timer.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (globalPaused) return;
            chatEngine.tickAutonomousConversations();
        }, 300L, phantomConfig.autonomousChatIntervalSeconds() * 20L);

        // Autosave.
        Bukkit.getScheduler().runTaskTimer(this,
                this::saveAllAsync,
                phantomConfig.autosaveIntervalSeconds() * 20L,
                phantomConfig.autosaveIntervalSeconds() * 20L);

        getLogger().info("LCode Phantom v1.3.0 enabled (Example Studio) | gamemode="
                + knowledgeEngine.detectedGamemode()
                + " | onlineRegistrar=" + nmsBridge.isOnlineRegistrarAvailable()
                + " | groqKey=" + (groqClient.hasApiKey() ? "configured" : "not-set"));
    }

    @Override
    public void onDisable() {
        // The order matters: the proxy channel closes first, then NPCs are saved synchronously
        // before they are despawned, then the IO queue drains so pending async saves can finish
        // before the database is closed.
        if (proxyMessenger != null) proxyMessenger.unregister();
        if (populationManager != null && nmsBridge != null) {
            saveAllSync();
            nmsBridge.despawnAll(populationManager.getAllNpcs());
        }
        if (groqClient != null) groqClient.close();
        if (ioPool != null) {
            ioPool.shutdown();
            try { ioPool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        if (sqlite != null) {
            try { sqlite.close(); } catch (Exception ignored) {}
        }
        getLogger().info("LCode Phantom v1.3.0 disabled cleanly.");
    }

    /** Reloads config.yml and reinitializes integrations. Population untouched. */
    public void reloadPluginConfig() {
        reloadConfig();
        phantomConfig.load(getConfig());
        integrationManager.initialize();
    }

    // --- Async persistence ---

    public void saveNpcAsync(PhantomNpc npc) {
        // Requests made before enable or after shutdown are dropped silently. SQLite is written
        // first, so if it throws, the memory file is skipped for that NPC; failures are logged
        // only in debug mode.
        if (ioPool == null || ioPool.isShutdown()) return;
        ioPool.submit(() -> {
            try {
                sqlite.saveNpc(npc);
                memoryStore.save(npc);
            } catch (Exception e) {
                if (phantomConfig.debug()) getLogger().warning("Save failed for " + npc.name() + ": " + e.getMessage());
            }
        });
    }

    /** Saves only the memory file, not the SQLite row. */
    public void saveMemoryFileAsync(PhantomNpc npc) {
        if (ioPool == null || ioPool.isShutdown()) return;
        ioPool.submit(() -> {
            // Any failure here is swallowed without logging.
            try { memoryStore.save(npc); } catch (Exception ignored) {}
        });
    }

    public void deleteNpcAsync(PhantomNpc npc) {
        if (ioPool == null || ioPool.isShutdown()) return;
        ioPool.submit(() -> {
            try {
                // Delete failures are always logged, unlike save failures. If the SQLite delete
                // throws, the memory files are left in place.
                sqlite.deleteNpc(npc.uuid());
                memoryStore.deleteFiles(npc);
            } catch (Exception e) {
                getLogger().warning("Delete failed for " + npc.name() + ": " + e.getMessage());
            }
        });
    }

    public void saveAllAsync() {
        // The NPC list is read on the calling thread, and each NPC is queued as its own task, so
        // one failure does not stop the others.
        for (PhantomNpc npc : populationManager.getAllNpcs()) saveNpcAsync(npc);
    }

    /**
     * Blocks the calling thread. Each failed NPC is logged and skipped, and the rest are still
     * saved.
     */
    public void saveAllSync() {
        // Called from onDisable on the main thread; it writes the SQLite row and then the memory
        // file for each NPC.
        if (populationManager == null) return;
        for (PhantomNpc npc : populationManager.getAllNpcs()) {
            try {
                sqlite.saveNpc(npc);
                memoryStore.save(npc);
            } catch (Exception e) {
                getLogger().warning("Save failed for " + npc.name() + ": " + e.getMessage());
            }
        }
    }

    public void broadcastProxyPopulation(int humans, int npcs) {
        // Either target may be null before or after a failed enable, so each is checked
        // separately.
        if (integrationManager != null) integrationManager.updateScoreboardCounters(humans, npcs);
        if (proxyMessenger != null) proxyMessenger.broadcast(humans, npcs);
    }

    // --- Events ---

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        populationManager.handleRealPlayerAuth(event.getUniqueId(), event.getName());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Join events for bridge-managed UUIDs are ignored, so they get no sync or greeting.
        if (nmsBridge.isManagedNpc(p.getUniqueId())) return;
        // Waits 12 ticks, then re-checks isOnline because the player may leave before the task
        // runs. It sends the spawned NPCs to the new viewer, broadcasts the updated counts and
        // greets the player.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (p.isOnline()) {
                nmsBridge.syncViewerJoin(p, populationManager.spawnedNpcs());
                broadcastProxyPopulation(populationManager.getHumanCount(), populationManager.getActiveNpcCount());
                chatEngine.greetJoiningPlayer(p.getName());
            }
        }, 12L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (nmsBridge.isManagedNpc(event.getPlayer().getUniqueId())) return;
        nmsBridge.handleViewerQuit(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (nmsBridge.isManagedNpc(event.getPlayer().getUniqueId())) return;
        // A world change resends the spawned NPCs to the player, the same as on join.
        nmsBridge.syncViewerJoin(event.getPlayer(), populationManager.spawnedNpcs());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        // Only the press (isSneaking true) triggers greetings; releasing sneak does nothing.
        if (globalPaused || !event.isSneaking()) return;
        Player human = event.getPlayer();
        if (nmsBridge.isManagedNpc(human.getUniqueId())) return;
        for (PhantomNpc npc : populationManager.spawnedNpcs()) {
            // The world name is compared first because Location.distanceSquared throws for
            // locations in different worlds.
            if (!npc.worldName().equals(human.getWorld().getName())) continue;
            // A squared distance of 36 means a radius of 6 blocks; each NPC within it greets
            // separately.
            if (npc.toLocation().distanceSquared(human.getLocation()) <= 36.0) {
                realismEngine.triggerFriendlyCrouchGreeting(npc, human);
            }
        }
    }

    /**
     * Optional private-message support. When enabled and a player runs e.g.
     * {@code /msg NpcName message} at a spawned NPC, cancel the command and
     * route the message through ChatEngine.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!phantomConfig.allowPrivateMessages() || globalPaused) return;
        String msg = event.getMessage().trim();
        if (!msg.startsWith("/")) return;
        // A limit of 3 keeps spaces in the message body: "/msg Bob hi there" gives ["msg", "Bob",
        // "hi there"]. A command with no message body has fewer than 3 parts and is left to the
        // server.
        String[] parts = msg.substring(1).split("\\s+", 3);
        if (parts.length < 3) return;
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        if (!DM_COMMANDS.contains(cmd)) return;
        PhantomNpc target = populationManager.getNpc(parts[1]).orElse(null);
        // Unknown or unspawned targets fall through to the normal command handling.
        if (target == null || !target.isSpawned()) return;
        // Cancelling stops the real whisper command from running and reporting an offline target.
        event.setCancelled(true);
        chatEngine.handlePrivateMessage(event.getPlayer(), target, parts[2]);
    }

    /**
     * Counts NPCs in the server list, adds spawned NPCs to the player sample
     * (up to 12 entries) and, when disclosure is enabled, a line showing the
     * human/NPC split.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(PaperServerListPingEvent event) {
        if (!phantomConfig.showInServerList()) return;
        int humans = populationManager.getHumanCount();
        int npcs = populationManager.getActiveNpcCount();
        // The reported count includes active NPCs; for example, 5 humans and 20 NPCs report 25.
        event.setNumPlayers(humans + npcs);

        // Removes null entries and entries named "Anonymous Player" before NPCs are added.
        event.getListedPlayers().removeIf(listed ->
                listed == null || "Anonymous Player".equalsIgnoreCase(listed.name()));

        // The seen set prevents an NPC whose UUID is already listed from being added twice.
        Set<UUID> seen = new HashSet<>();
        for (PaperServerListPingEvent.ListedPlayerInfo info : event.getListedPlayers()) {
            seen.add(info.id());
        }
        for (PhantomNpc npc : populationManager.spawnedNpcs()) {
            // The cap counts existing human entries too; if 12 or more are already listed, no NPC
            // is added.
            if (event.getListedPlayers().size() >= 12) break;
            if (seen.add(npc.uuid())) {
                event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(npc.name(), npc.uuid()));
            }
        }

        // Disclosure line (only when disclosure is on and there are NPCs).
        if (phantomConfig.disclosureEnabled() && npcs > 0 && phantomConfig.motdNote() != null
                && !phantomConfig.motdNote().isBlank()) {
            event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(
                    phantomConfig.motdNote() + " (" + humans + " humans + " + npcs + " NPCs)",
                    PopulationManager.deterministicNpcUuid("disclosure-line")));
        }
    }

    /** Forwards real player chat to ChatEngine on the main thread. */
    @EventHandler(ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        if (globalPaused) return;
        if (nmsBridge.isManagedNpc(event.getPlayer().getUniqueId())) return;
        // The text is flattened to plain text on the async chat thread, and handleIncomingChat is
        // then scheduled with runTask so it runs on the main thread.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        String sender = event.getPlayer().getName();
        Bukkit.getScheduler().runTask(this,
                () -> chatEngine.handleIncomingChat(sender, text, false, 0));
    }

    // --- Accessors ---
    public PhantomConfig phantomConfig() { return phantomConfig; }
    /**
     * These accessors return null for any field not yet set, including every storage and subsystem
     * field when storage setup failed.
     */
    public SqliteStore sqlite() { return sqlite; }
    public MemoryFileStore memoryStore() { return memoryStore; }
    public BackupManager backupManager() { return backupManager; }
    public SkinResolver skins() { return skinResolver; }
    public NmsPhantomBridge nms() { return nmsBridge; }
    public GroqClient groq() { return groqClient; }
    public KnowledgeEngine knowledge() { return knowledgeEngine; }
    public RealismEngine realism() { return realismEngine; }
    public SmpCommandExplorer smpExplorer() { return smpCommandExplorer; }
    public DiscordBridgeRelay discordBridge() { return discordBridgeRelay; }
    public PopulationManager population() { return populationManager; }
    public ChatEngine chat() { return chatEngine; }
    public BehaviorEngine behavior() { return behaviorEngine; }
    public AutonomousSimulationEngine autonomy() { return autonomyEngine; }
    public IntegrationManager integrations() { return integrationManager; }
    public boolean isGlobalPaused() { return globalPaused; }
    public void setGlobalPaused(boolean p) { this.globalPaused = p; }
}
