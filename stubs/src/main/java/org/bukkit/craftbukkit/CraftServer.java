// Stand-in for CraftBukkit (not served here): only what LCodePhantom calls.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.Host;

/** The Bukkit server over the stand-in Minecraft server; the host owns its running parts. */
public final class CraftServer implements Server {
    private final Host host;
    private final MinecraftServer console = new MinecraftServer();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, CraftWorld> worlds = new ConcurrentHashMap<>();
    private final List<World> worldOrder = new ArrayList<>();

    public CraftServer(Host host, PluginManager pluginManager, BukkitScheduler scheduler) {
        this.host = host;
        this.pluginManager = pluginManager;
        this.scheduler = scheduler;
    }

    public MinecraftServer getServer() { return console; }

    public void addWorld(CraftWorld world) {
        worlds.put(world.getName(), world);
        worldOrder.add(world);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    /**
     * The lookup is case-sensitive and a null name gives null, where CraftBukkit lowercases the
     * name and rejects null.
     */
    @Override public World getWorld(String name) { return name == null ? null : worlds.get(name); }
    /**
     * Gives an unmodifiable copy, where CraftBukkit returns a new ArrayList the caller may change.
     */
    @Override public List<World> getWorlds() { return List.copyOf(worldOrder); }
    @Override public double[] getTPS() { return host.tps(); }
    @Override public double getAverageTickTime() { return host.averageTickMillis(); }
    @Override public int getSpawnRadius() { return 16; }
    @Override public String getVersion() { return "StandIn-Paper (MC: 1.21.10)"; }
    @Override public boolean isPrimaryThread() { return host.isMainThread(); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot taken at the call, where CraftBukkit returns a live, unmodifiable view of the
        // player list.
        return console.getPlayerList().getPlayers().stream().map(ServerPlayer::getBukkitEntity).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        ServerPlayer p = console.getPlayerList().getPlayer(id);
        return p == null ? null : p.getBukkitEntity();
    }

    @Override
    public Player getPlayerExact(String name) {
        ServerPlayer p = console.getPlayerList().getPlayerByName(name);
        return p == null ? null : p.getBukkitEntity();
    }

    /** Shown at the console and sent to every online player. */
    @Override
    public int broadcast(Component message) {
        // Every online player gets the message here, with no check of the user broadcast
        // permission as Bukkit makes.
        host.out(PlainTextComponentSerializer.plainText().serialize(message));
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player p : online) p.sendMessage(message);
        return online.size();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (commandMap.dispatch(sender, line)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }
}
