// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    Messenger getMessenger();
    ScoreboardManager getScoreboardManager();
    CommandMap getCommandMap();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    World getWorld(String name);
    List<World> getWorlds();
    int broadcast(Component message);
    boolean dispatchCommand(CommandSender sender, String line);
    double[] getTPS();
    double getAverageTickTime();
    int getSpawnRadius();
    String getVersion();
    boolean isPrimaryThread();
}
