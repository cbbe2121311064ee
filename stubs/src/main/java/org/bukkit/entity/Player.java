// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity, CommandSender, OfflinePlayer {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
